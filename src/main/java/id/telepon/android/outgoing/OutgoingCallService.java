/*
 * Runs as a started service for an outgoing call. Each start intent carries the dialed number,
 * plus a location that is only logged. The number is shown at once in an OutgoingBubbleVisualizer
 * and then looked up on the server in a background task. The lookup result, or the number-only
 * result when nothing is found, is pushed to the visualizer with updateInfo. The visualizer is
 * created once in onCreate, reused for every start, and torn down in onDestroy.
 */
package id.telepon.android.outgoing;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;

import com.google.inject.Inject;

import id.telepon.android.CallerIDResult;
import id.telepon.android.TeleponApp;
import id.telepon.android.api.ApiManager;
import id.telepon.android.caller.ICallerIdVisualizer;
import id.telepon.android.inject.CountryDetector;
import id.telepon.android.util.Log;

import roboguice.service.RoboService;

public class OutgoingCallService extends RoboService {

    private static final String TAG = OutgoingCallService.class.getSimpleName();

    /**
     * Intent extra keys the starter of this service must set.
     */
    public static String EXTRA_PHONE_NO = "phone_no";
    public static String EXTRA_LOCATION = "location";

    /**
     * Replaced by the server result when the lookup finds the number; otherwise it holds only the
     * dialed number.
     */
    CallerIDResult callerIdInfo;
    ICallerIdVisualizer visualizer;

    @Inject
    CountryDetector countryDetector;

    @Inject
    SharedPreferences sharedPreferences;

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(TAG, "onCreate");
        visualizer = new OutgoingBubbleVisualizer();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");

        if (intent != null) {

            final String phoneNo = intent.getStringExtra(EXTRA_PHONE_NO);
            String location = intent.getStringExtra(EXTRA_LOCATION);

            Log.d(TAG, "Location : " + location);
            Log.d(TAG, "Callee : " + phoneNo);

            callerIdInfo = new CallerIDResult();
            callerIdInfo.setPhoneNumber(phoneNo);

            // The bubble is shown with just the number before the network lookup starts, so
            // something appears immediately.
            visualizer.init(this, getApplicationContext(), callerIdInfo);

            new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {

                    ApiManager apiManager = new ApiManager(TeleponApp.getContext());
                    CallerIDResult res = null;

                    try {
                        // Runs in the AsyncTask's background thread because it is a network call;
                        // an exception is caught and logged, and the bubble then keeps the plain
                        // number.
                        res = apiManager.lookupNumber(phoneNo, countryDetector.getCountry());

                        if (res.isFound()) {
                            callerIdInfo = res;
                            Log.d(TAG, callerIdInfo.toString());
                            visualizer.updateInfo(callerIdInfo);
                        } else {
                            // When the number is not found, updateInfo still runs so the name
                            // falls back to the number and the default picture loads.
                            visualizer.updateInfo(callerIdInfo);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Log.e(TAG, "Lookup number failed: " + ex.getMessage());
                    }

                    return true;
                }
            }.execute(null, null, null);
        }

        // The superclass supplies the return value, which tells Android how to treat the service
        // if it is killed.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");

        visualizer.deinit();
        super.onDestroy();
    }
}
