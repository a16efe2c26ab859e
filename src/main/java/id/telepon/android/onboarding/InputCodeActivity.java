/*
 * Runs the phone-number verification step of onboarding and registers the device once a code is
 * known. A 90-second countdown thread and an SMS broadcast receiver wait for the code, while the
 * user can also type it into the PIN view or press resend. Every code, whether typed, parsed from
 * a server SMS or taken from the offline token, goes through register, which waits up to about 30
 * seconds for "info_collected" before doRegistration and registerToken call the API. On success
 * registerToken creates an account with contact sync, marks the preferences as registered and
 * finishes with RESULT_OK. The methods share receiverRegistered, bgThread, codeParsed, retryCount
 * and uuid, and the views and smsReceiver must exist before init runs.
 */
package id.telepon.android.onboarding;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v7.widget.Toolbar;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.dpizarro.pinview.library.PinView;
import com.google.gson.JsonObject;
import com.google.inject.Inject;
import com.koushikdutta.async.future.FutureCallback;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.nispok.snackbar.Snackbar;

import id.telepon.android.AppConsts;
import id.telepon.android.R;
import id.telepon.android.api.ApiManager;
import id.telepon.android.util.Log;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import roboguice.activity.RoboActionBarActivity;
import roboguice.inject.InjectView;

public class InputCodeActivity extends RoboActionBarActivity {
    private static final String TAG = InputCodeActivity.class.getSimpleName();

    /**
     * Length of the countdown in initThread. Each second advances the progress bar by one step,
     * and after the last step the view switcher moves on to the manual input and resend controls.
     */
    public static final int SMS_WAIT_SECS = 90;

    /**
     * Guards smsReceiver so that it is registered at most once, and so that unregisterReceiver is
     * called only while it is registered.
     */
    private boolean receiverRegistered = false;
    /**
     * Set by the first verification code parsed from a server SMS, so that later matching messages
     * do not start a second registration. Nothing in this class resets it.
     */
    private boolean codeParsed = false;
    private boolean selfSending = false;
    /**
     * Counts resend presses. While it is 0, the next press sends the self-addressed SMS. Any later
     * press asks the server for a token instead.
     */
    private int retryCount = 0;
    /**
     * Created in onCreate before init, because startBackgroundThread registers it.
     */
    private BroadcastReceiver smsReceiver;
    /**
     * Assigned together with deliveredReceiver on the first requestLocalSms call. Both stay null
     * otherwise, which onDestroy checks.
     */
    private BroadcastReceiver sentReceiver;
    private BroadcastReceiver deliveredReceiver;
    /**
     * The current countdown thread. startBackgroundThread replaces it each time, so only the
     * newest countdown is meant to run.
     */
    private Thread bgThread;

    @InjectView(R.id.resend_view)
    ViewSwitcher viewSwitcher;
    @InjectView(R.id.time_progress)
    ProgressBar progress;
    @InjectView(R.id.resend_sms)
    Button btnResend;
    @InjectView(R.id.status)
    TextView status;

    @InjectView(R.id.pin_view)
    PinView pinView;

    @Inject
    SharedPreferences preferences;

    private MixpanelAPI mixpanel;

    /**
     * Persisted under "uuid" and put in the body of the self-sent SMS. smsReceiver recognises that
     * message by finding this value in an incoming body.
     */
    private String uuid;

    /**
     * Called from onPause. It only unregisters smsReceiver, and the countdown thread keeps
     * running. If unregistering throws, the flag stays true, so a later call will try again.
     */
    public void stopBackgroundReceiver() {
        Log.d(TAG, "Stopping background receiver");
        try {
            if (receiverRegistered)
                unregisterReceiver(smsReceiver);
            receiverRegistered = false;
        } catch (Exception ex) {
            Log.e(TAG, "Failed to unregister receiver");
        }
    }

    /**
     * Resets the switcher to child 0 (the countdown), restarts the countdown from zero and starts
     * listening for SMS. It is reached from init, onRestart, a successful self-SMS send and a
     * successful remote token request.
     */
    public void startBackgroundThread() {
        viewSwitcher.setDisplayedChild(0);

        String phoneNo = preferences.getString("reg_phone_no", "");
        status.setText("Waiting for SMS on " + phoneNo);

        Log.d(TAG, "Starting background thread");
        // The old countdown is interrupted first, so two threads do not both post progress updates
        // and call showNext on the switcher.
        if (bgThread != null) {
            forceStopBackgroundThread();
        }
        bgThread = initThread();
        bgThread.start();

        // Repeated calls, such as a restart after a resend, must not register the same receiver
        // twice. The flag set here is what stopBackgroundReceiver checks.
        if (!receiverRegistered) {
            receiverRegistered = true;
            registerReceiver(smsReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
        }
    }

    /**
     * A null or empty code shows an error dialog and makes no network call. Otherwise it reads the
     * reg_* values saved earlier, with missing entries becoming empty strings, and passes them to
     * registerToken.
     */
    private void doRegistration(final String verificationCode) {
        if (!(verificationCode == null || verificationCode.isEmpty())) {
            mixpanel.track("User registration");

            // registerToken builds an AsyncTask and a ProgressDialog, which belong on the UI
            // thread. runOnUiThread runs the block at once when the caller is already on that
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String phoneNo = preferences.getString("reg_phone_no", "");
                    String contacts = preferences.getString("reg_contacts", "");
                    String network = preferences.getString("reg_network", "");
                    String device = preferences.getString("reg_device", "");
                    String country = preferences.getString("reg_country", "");

                    registerToken(phoneNo, verificationCode, contacts, network, device, country);
                }
            });
        } else {
            // Alert user
            mixpanel.track("Empty verification code");
            SweetAlertDialog dialog = new SweetAlertDialog(InputCodeActivity.this, SweetAlertDialog.ERROR_TYPE);
            dialog.setTitleText("Sign-up").setContentText("Please enter verification code.").show();
        }
    }

    /**
     * Waits until info has been collected from user
     */
    private void register(final String verificationCode, int counter) {
        // The wait ends as soon as info_collected is true or the counter reaches 6. Example with
        // the flag never set: calls with counters 0 through 5 each schedule the next one 5 seconds
        // later, and the call with counter 6, about 30 seconds in, registers anyway.
        boolean infoCollected = preferences.getBoolean("info_collected", false);

        if (infoCollected || counter >= 6) {
            // Do registration
            if (counter > 0) {
                Log.d(TAG, "Counter #: " + counter);
            }

            doRegistration(verificationCode);
        } else {
            // delay
            final int nextCounter = counter + 1;
            Log.d(TAG, "Initiating delayed registration #: " + counter);
            mixpanel.track("Delayed registration");

            // The Handler binds to the looper of the calling thread. register is only called on
            // the UI thread here, so each delayed retry also runs there.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    register(verificationCode, nextCounter);
                }
            }, 5 * 1000);
        }
    }

    /**
     * Sends an SMS to the user's own registered number, with uuid in the body. If that message
     * comes back to this phone, smsReceiver finds uuid in it and registers using the stored
     * offline_token, without a server-sent code.
     */
    private void requestLocalSms() {
        final String SENT = "SMS_SENT";
        final String DELIVERED = "SMS_DELIVERED";

        final String phoneNumber = preferences.getString("reg_phone_no", "");

        // Create SMS intents
        PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, new Intent(SENT), 0);
        PendingIntent deliveredPI = PendingIntent.getBroadcast(this, 0, new Intent(DELIVERED), 0);

        //---when the SMS has been sent---
        registerReceiver(sentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent arg1) {
                // RESULT_OK means the radio accepted the message, so the countdown restarts and
                // the app listens for it to arrive. The four radio errors fall back to asking the
                // server for a token. Any other code is ignored.
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        Log.d(TAG, "Send SMS success");

                        selfSending = true;
                        Snackbar.with(InputCodeActivity.this)
                                .text("Retrying phone verification.")
                                .show(InputCodeActivity.this);

                        startBackgroundThread();

                        break;

                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        Log.d(TAG, "Send SMS error: " + getResultCode());
                        requestRemoteToken();
                        break;
                }
            }
        }, new IntentFilter(SENT));

        //---when the SMS has been delivered---
        registerReceiver(deliveredReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent arg1) {
                // The delivery report is only logged. Verification depends on smsReceiver seeing
                // the message, not on this callback.
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        Log.d(TAG, "SMS delivered");
                        break;
                    case Activity.RESULT_CANCELED:
                        Log.d(TAG, "SMS not delivered");
                        break;
                }
            }
        }, new IntentFilter(DELIVERED));

        SmsManager sms = SmsManager.getDefault();
        // The fixed prefix is not checked on receipt. Only the uuid substring is matched in
        // smsReceiver.
        sms.sendTextMessage(phoneNumber, null, "Telepon verification: " + uuid, sentPI, deliveredPI);
    }


    /**
     * ApiManager.registerDevice is started from doInBackground, and the FutureCallback handles the
     * outcome. A transport exception shows a dialog whose confirm button exits the process. A
     * response with status "success" (compared ignoring case) creates the account, enables contact
     * sync, commits the profile preferences and then shows a dialog that finishes with RESULT_OK.
     * Any other status shows the server's "message" field and leaves the user on this screen.
     */
    private void registerToken(final String phoneNumber, final String token, final String contacts,
                               final String network, final String device, final String country) {
        new AsyncTask<Object, Object, Object>() {
            ProgressDialog progress = new ProgressDialog(InputCodeActivity.this);

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progress.setTitle("Sign-up");
                progress.setMessage("Registering your device, please wait");
                progress.show();
            }

            @Override
            protected Object doInBackground(Object... params) {
                try {
                    ApiManager apiManager = new ApiManager(InputCodeActivity.this);
                    apiManager.registerDevice(phoneNumber, token, contacts, network, device, country,
                            new FutureCallback<JsonObject>() {
                                @Override
                                public void onCompleted(Exception e, JsonObject result) {
                                    // The dialog stays up until the request completes.
                                    if (progress.isShowing())
                                        progress.dismiss();
                                    mixpanel.track("Register");
                                    if (e != null) {
                                        Log.e(TAG, "Network error: " + e.getMessage());

                                        mixpanel.track("Registration failed");
                                        final String message = e.getMessage();
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                new SweetAlertDialog(InputCodeActivity.this, SweetAlertDialog.ERROR_TYPE)
                                                        .setTitleText("Sign-up")
                                                        .setContentText("Fatal error has occurred: " + message)
                                                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                            @Override
                                                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                                System.exit(0);
                                                            }
                                                        })
                                                        .show();
                                            }
                                        });

                                    } else {

                                        // Both values are captured as finals so the UI-thread
                                        // runnable below can pick the dialog and read "message"
                                        // from the same response.
                                        final String status = result.get("status").getAsString();
                                        final JsonObject registerResult = result;

                                        if (status.equalsIgnoreCase("success")) {
                                            mixpanel.track("Registration success");

                                            String username = phoneNumber;
                                            mixpanel.identify(phoneNumber);
                                            String password = result.get("secretToken").getAsString();
                                            final String accountType = "id.telepon.android";

                                            final AccountManager manager = AccountManager.get(InputCodeActivity.this);
                                            final Account account = new Account(username, accountType);
                                            // The account name is the phone number and its
                                            // password is the server's secretToken, under the
                                            // app's own account type.
                                            manager.addAccountExplicitly(account, password, null);
                                            ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1);
                                            ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
                                            // The poll frequency is in seconds, so contacts for
                                            // this account sync every 720 s, which is 12 minutes,
                                            // in addition to automatic sync.
                                            ContentResolver.addPeriodicSync(account, ContactsContract.AUTHORITY, new Bundle(),
                                                    720);

                                            // Commit preferences
                                            SharedPreferences.Editor editor = preferences.edit();
                                            editor.putString("profile_phone_no", phoneNumber);
                                            editor.putString("country", country);
                                            editor.putBoolean("registered", true);
                                            // commit writes synchronously, so "registered" is
                                            // already stored before the success dialog can finish
                                            // the activity.
                                            editor.commit();
                                        }

                                        // Alert user
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (status.equalsIgnoreCase("success")) {
                                                    Log.d(TAG, "Register device success");

                                                    new SweetAlertDialog(InputCodeActivity.this, SweetAlertDialog.SUCCESS_TYPE)
                                                            .setTitleText("Sign-up")
                                                            .setContentText("Your account " + phoneNumber + " has been successfully created.")
                                                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                                @Override
                                                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                                    sweetAlertDialog.dismiss();

                                                                    setResult(Activity.RESULT_OK);
                                                                    finish();
                                                                }
                                                            }).show();
                                                } else {
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            new SweetAlertDialog(InputCodeActivity.this, SweetAlertDialog.ERROR_TYPE)
                                                                    .setTitleText("Sign-up")
                                                                    .setContentText(registerResult.get("message").getAsString())
                                                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                                        @Override
                                                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                                            sweetAlertDialog.dismissWithAnimation();
                                                                        }
                                                                    }).show();
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                    );

                } catch (Exception ex) {
                    // This catch only covers exceptions thrown while starting the request.
                    // Failures reported later arrive through onCompleted with a non-null
                    // exception.
                    Log.e(TAG, "Register device error: " + ex.getMessage());
                    final String message = ex.getMessage();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.dismiss();
                            new SweetAlertDialog(InputCodeActivity.this, SweetAlertDialog.ERROR_TYPE)
                                    .setTitleText("Sign-up")
                                    .setContentText("Fatal error has occurred: " + message)
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                            sweetAlertDialog.dismiss();
                                            System.exit(0);
                                        }
                                    })
                                    .show();
                        }
                    });
                }

                // There is no onPostExecute here, so the progress dialog is dismissed only by the
                // callback or by this catch block.
                return true;
            }
        }.execute(null, null, null);
    }


    /**
     * The first press tries the self-addressed SMS, and later presses go to the server. Example:
     * retryCount 0 leads to requestLocalSms and becomes 1, and the second press calls
     * requestRemoteToken. A failed local send falls back to the remote request without changing
     * the count.
     */
    private void requestSmsToken() {
        // Calling first time... request local SMS
        Log.d(TAG, "Resend registration token: " + retryCount);
        mixpanel.track("Resend registration token");

        if (retryCount == 0) {
            requestLocalSms();
        } else {
            requestRemoteToken();
        }

        retryCount++;
    }

    /**
     * Asks the server to send a verification code to the registered number. A "success" status
     * restarts the countdown so the incoming SMS can be caught. A failure or any other status only
     * shows a snackbar.
     */
    private void requestRemoteToken() {
        mixpanel.track("Resend registration token");

        final String phoneNumber = preferences.getString("reg_phone_no", "");
        new AsyncTask<Object, Object, Object>() {
            ProgressDialog progress = new ProgressDialog(InputCodeActivity.this);

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progress.setTitle("Sign-up");
                progress.setMessage("Please wait");
                progress.show();
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                // This runs as soon as doInBackground returns. The request outcome is reported
                // separately through the callback below.
                progress.dismiss();
            }

            @Override
            protected Object doInBackground(Object... params) {
                ApiManager apiManager = new ApiManager(InputCodeActivity.this);
                apiManager.requestToken(phoneNumber,
                        new FutureCallback<JsonObject>() {
                            @Override
                            public void onCompleted(Exception e, JsonObject result) {
                                if (e != null) {
                                    mixpanel.track("Resend registration token failed");

                                    final String errorMessage = e.getMessage();
                                    Log.e(TAG, "Request token network error: " + errorMessage, e);

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Snackbar.with(InputCodeActivity.this)
                                                    .text("Verification code request failed.")
                                                    .show(InputCodeActivity.this);
                                        }
                                    });
                                } else {
                                    mixpanel.track("Resend registration token success");

                                    final String status = result.get("status").getAsString();
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Log.d(TAG, "Send token status = " + status);
                                            if (status.equalsIgnoreCase("success")) {

                                                // Retry logic
                                                Snackbar.with(InputCodeActivity.this)
                                                        .text("Verification code successfully requested.")
                                                        .show(InputCodeActivity.this);
                                                startBackgroundThread();
                                            } else {
                                                Snackbar.with(InputCodeActivity.this)
                                                        .text("Verification code request failed.")
                                                        .show(InputCodeActivity.this);
                                            }
                                        }
                                    });
                                }
                            }
                        }
                );

                return true;
            }
        }.execute(null, null, null);
    }

    /**
     * mixpanel must be assigned here before any register call, because register and doRegistration
     * track events. The PIN listener and the resend button can only fire after this method has
     * wired them up.
     */
    private void init() {
        btnResend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestSmsToken();
            }
        });

        this.mixpanel = MixpanelAPI.getInstance(this, AppConsts.MIXPANEL_TOKEN);

        // Pin capture
        pinView.setOnCompleteListener(new PinView.OnCompleteListener() {
            @Override
            public void onComplete(boolean completed, final String pinResults) {
                // Only a completed entry starts registration. Counter 0 starts the info_collected
                // wait from the beginning.
                if (completed) {
                    register(pinResults, 0);
                }
            }
        });

        startBackgroundThread();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input_code);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The keyboard stays hidden at first, and the screen stays on through the 90-second wait.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        smsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
                    // Only the first PDU's body and sender are inspected below, so a message split
                    // across several PDUs is matched on its first part alone.
                    Object[] pdus = (Object[]) intent.getExtras().get("pdus");
                    final SmsMessage[] smsMessage = new SmsMessage[pdus.length];

                    for (int i = 0; i < pdus.length; i++) {
                        smsMessage[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                    }

                    String sms = smsMessage[0].getMessageBody();
                    // This branch handles the self-sent message. It registers with the stored
                    // offline_token only when the sender string equals reg_phone_no ignoring case.
                    // A sender formatted differently from the saved number takes the warning
                    // branch instead.
                    if (sms.contains(uuid)) {
                        Log.d(TAG, "Local SMS parsed.");
                        final String offlineToken = preferences.getString("offline_token", "");

                        if (!offlineToken.isEmpty()) {
                            mixpanel.track("Offline verification");
                            String phoneNo = preferences.getString("reg_phone_no", "");

                            if (smsMessage[0].getOriginatingAddress().equalsIgnoreCase(phoneNo)) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        register(offlineToken, 0);
                                    }
                                });
                            } else {
                                Log.w(TAG, "Invalid local SMS sender: " + smsMessage[0].getOriginatingAddress() + "/" + phoneNo);
                            }

                        } else {
                            Log.w(TAG, "Offline token not found!");
                        }

                    } else if (sms.contains("@telepon.id")) {
                        Log.d(TAG, "Received verification SMS");
                        Pattern pattern = Pattern.compile("(\\d{4})");
                        Matcher matcher = pattern.matcher(sms);

                        if (matcher.find()) {
                            Log.d(TAG, "PIN found");
                            if (!codeParsed) {
                                codeParsed = true;
                                mixpanel.track("Verification code parsed");
                                final String value = matcher.group(1);

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        register(value, 0);
                                    }
                                });
                            } else {
                                Log.d(TAG, "Verification code already parsed.");
                            }
                        }
                    }
                }
            }
        };

        // uuid is generated only once and then persisted, so a self-sent SMS from an earlier run
        // of the activity still matches after a restart.
        uuid = preferences.getString("uuid", "");
        if (uuid == null || uuid.isEmpty()) {
            Log.d(TAG, "Generating new UUID: " + uuid);
            uuid = UUID.randomUUID().toString();
            preferences.edit().putString("uuid", uuid).commit();
        }

        init();
    }

    /**
     * Builds the countdown without starting it. It resets the bar to 0, then sleeps one second
     * SMS_WAIT_SECS times and posts i + 1 after each sleep. Example: after 89 seconds the bar
     * shows 89, and at 90 the value is not below SMS_WAIT_SECS, so showNext runs and the bar never
     * reaches 90. An interrupt during sleep ends the thread without switching views.
     */
    private Thread initThread() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                int i = 0;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress.setProgress(0);
                    }
                });

                for (; i < SMS_WAIT_SECS; i++) {
                    try {
                        Thread.sleep(1000);
                    } catch (Exception ex) {
                        // Interrupted: stop counting
                        return;
                    }

                    final int currentProgress = i + 1;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if (currentProgress < SMS_WAIT_SECS) {

                                progress.setProgress(currentProgress);
                            } else {

                                viewSwitcher.showNext();
                                Log.d(TAG, "SMS has not received, switching to manual input.");
                            }
                        }
                    });

                }
            }
        };
        return thread;
    }


    @Override
    protected void onPause() {
        super.onPause();

        stopBackgroundReceiver();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d(TAG, "onRestart");

        startBackgroundThread();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Only a live thread is interrupted and cleared. A finished thread stays referenced until
     * startBackgroundThread replaces it. The interrupt lands in Thread.sleep, which makes the
     * countdown return.
     */
    private void forceStopBackgroundThread() {
        Log.d(TAG, "forceStopBackgroundThread");

        try {
            if (bgThread != null && bgThread.isAlive()) {
                bgThread.interrupt();
                bgThread = null;
            }
        } catch (Exception ex) {
            Log.e(TAG, "Stopping background thread failed", ex);
        }
    }

    @Override
    protected void onDestroy() {
        forceStopBackgroundThread();
        if (sentReceiver != null) {
            unregisterReceiver(sentReceiver);
            unregisterReceiver(deliveredReceiver);
        }
        super.onDestroy();
    }
}
