/*
 * Handles outgoing-call broadcasts and phone-state changes, injecting its dependencies on each
 * receive. Outgoing calls go straight to OutgoingCallService. State changes drive a small state
 * machine on the static ringingNumber: RINGING sets it and starts IncomingCallService, and OFFHOOK
 * clears it. IDLE stops both services and turns a number that is still set into a missed-call
 * notification.
 */
package id.telepon.android.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import com.google.inject.Inject;

import id.telepon.android.CallerIDResult;
import id.telepon.android.blocker.CallBlockHelper;
import id.telepon.android.caller.CallerIdHelper;
import id.telepon.android.caller.IncomingCallService;
import id.telepon.android.contacts.ContactsHelper;
import id.telepon.android.inject.CountryDetector;
import id.telepon.android.outgoing.OutgoingCallService;
import id.telepon.android.util.Log;
import roboguice.RoboGuice;

/**
 * Follows the phone's calls: a ringing call starts caller ID (a blocked number is hung up
 * instead), an outgoing call starts the outgoing bubble, and the end of a call stops both. A
 * ringing call that ends without being answered leaves a missed-call notification.
 */
public class PhoneCallReceiver extends BroadcastReceiver {

    private static final String TAG = PhoneCallReceiver.class.getSimpleName();

    @Inject ContactsHelper contactsHelper;
    @Inject CountryDetector countryDetector;
    @Inject SharedPreferences sharedPreferences;

    /** The number of the call that is ringing and not yet answered, if any. */
    private static String ringingNumber;

    @Override
    public void onReceive(Context context, Intent intent) {
        Context app = context.getApplicationContext();
        // Injected on every broadcast, because each broadcast may arrive at a new receiver object.
        RoboGuice.getInjector(app).injectMembers(this);

        // Handled and returned early, so the state branches below see only phone-state broadcasts.
        if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
            String number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            Log.d(TAG, "Outgoing call to " + number + " (" + countryDetector.getCountry() + ")");
            app.startService(new Intent(app, OutgoingCallService.class)
                    .putExtra(OutgoingCallService.EXTRA_PHONE_NO, number));
            return;
        }

        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            // A blocked call returns before ringingNumber is set, so hanging it up leaves no
            // missed-call notification.
            if (new CallBlockHelper().isBlocked(app, number)) {
                Log.d(TAG, "Hanging up blocked number " + number);
                try {
                    // A failed hang-up is only logged, and the call goes on ringing without caller
                    // ID.
                    CallerIdHelper.hangupPhoneCall(app);
                } catch (Exception e) {
                    Log.e(TAG, "Hangup error", e);
                }
                return;
            }
            ringingNumber = number;
            app.startService(new Intent(app, IncomingCallService.class)
                    .putExtra(IncomingCallService.EXTRA_PHONE_NO, number)
                    .putExtra(IncomingCallService.EXTRA_STATE, IncomingCallService.STATE_RINGING));
        } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            // Answering clears the number, so an answered call ends without a missed-call
            // notification.
            ringingNumber = null;
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            app.stopService(new Intent(app, IncomingCallService.class));
            app.stopService(new Intent(app, OutgoingCallService.class));
            // Still set only for a call that rang and was never answered, for example RINGING
            // followed directly by IDLE.
            if (ringingNumber != null) {
                CallerIDResult contact = contactsHelper.getContact(ringingNumber);
                // The device contact's name is passed when the contact is found; otherwise null is
                // passed.
                CallerIdHelper.showMissedCallNotification(app, app, ringingNumber, contact.isFound() ? contact.getName() : null);
                ringingNumber = null;
            }
        }
    }
}
