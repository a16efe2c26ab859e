/*
 * Decides for each broadcast whether to call the live service directly or to start it.
 */
package id.telepon.android.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands each push message that the push service delivers to PushMessageService, starting the
 * service with the message when it isn't running.
 */
public class PushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        PushMessageService service = PushMessageService.getInstance();
        if (service != null && intent.getExtras() != null) {
            // Passes the application context, which outlives this receiver call.
            service.processPushMessage(intent.getExtras(), context.getApplicationContext());
        } else {
            // This branch is also taken when the service runs but the broadcast has no extras.
            // replaceExtras copies the broadcast's extras onto the start intent.
            context.startService(new Intent(context, PushMessageService.class).replaceExtras(intent));
        }
    }
}
