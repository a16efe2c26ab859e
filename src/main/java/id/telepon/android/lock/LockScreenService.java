/*
 * Checks the lock-screen flag on every start command. When the flag is off, the service stops
 * itself and returns START_NOT_STICKY, so the system does not recreate it. When it is on,
 * START_STICKY asks the system to restart the service if it is killed. Binding is not supported.
 */
package id.telepon.android.lock;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import id.telepon.android.AppConsts;
import id.telepon.android.util.Log;

/**
 * Runs the lock screen while AppConsts.ENABLE_LOCK_SCREEN is on; otherwise it stops at once.
 */
public class LockScreenService extends Service {

    private static final String TAG = LockScreenService.class.getSimpleName();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!AppConsts.ENABLE_LOCK_SCREEN) {
            Log.d(TAG, "Lock screen disabled");
            stopSelf();
            return START_NOT_STICKY;
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
