/*
 * Registers the device with GCM and keeps the result in shared preferences. The constructor
 * injects the preferences and obtains the GCM client. While "dev_registered" is false, it starts a
 * background task that calls register and saves the flag together with the returned token as
 * "dev_token". A failed registration leaves the flag false, so the next construction tries again.
 */
package id.telepon.android.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.inject.Inject;

import id.telepon.android.util.Log;

import java.io.IOException;

import roboguice.RoboGuice;

public class PushRegistration {
    @Inject
    SharedPreferences sharedPreferences;

    private static final String TAG = PushRegistration.class.getSimpleName();
    private GoogleCloudMessaging gcm;

    public PushRegistration(Context context) {
        // Injection must run first, because sharedPreferences is null until injectMembers fills
        // it.
        RoboGuice.getInjector(context).injectMembers(this);
        gcm = GoogleCloudMessaging.getInstance(context);
        if (!sharedPreferences.getBoolean("dev_registered", false)) {
            Log.d(TAG, "Registering Device to GCM");
            registerDevice();
        } else {
            // Once registered, this only logs whether a non-empty token is saved; no new
            // registration is made.
            Log.d(TAG, "Device registered = " + !sharedPreferences.getString("dev_token", "").isEmpty());
        }
    }


    private void registerDevice() {
        // Register this application with GCM in the background.
        new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                try {
                    if (gcm != null) {
                        // register blocks on the network, which is why it runs in doInBackground
                        // rather than on the calling thread.
                        String token = gcm.register("YOUR_GCM_SENDER_ID");
                        Log.i(TAG, "Registration ID obtained");

                        SharedPreferences.Editor editor = sharedPreferences.edit();

                        editor.putBoolean("dev_registered", true);
                        editor.putString("dev_token", token);
                        // commit writes synchronously, which is acceptable here because this runs
                        // on the background thread.
                        editor.commit();
                    } else
                        Log.e(TAG, "GCM is null");

                } catch (IOException ex) {
                    Log.e(TAG, "Registration Error: " + ex.getMessage());
                }
                return true;
            }
        }.execute(null, null, null);
    }
}
