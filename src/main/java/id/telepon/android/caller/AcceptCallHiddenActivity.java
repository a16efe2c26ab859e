/*
 * Answers the ringing call through TelecomManager as soon as it is created, then finishes at once,
 * whether or not answering was allowed.
 */
package id.telepon.android.caller;

import android.app.Activity;
import android.os.Bundle;
import android.telecom.TelecomManager;

import id.telepon.android.util.Log;

/**
 * An invisible activity that answers the ringing call and closes.
 */
public class AcceptCallHiddenActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing permission raises SecurityException, which is only logged.
        try {
            ((TelecomManager) getSystemService(TELECOM_SERVICE)).acceptRingingCall();
        } catch (SecurityException e) {
            Log.e("AcceptCallHiddenActivity", "Answering not permitted: " + e.getMessage());
        }
        finish();
    }
}
