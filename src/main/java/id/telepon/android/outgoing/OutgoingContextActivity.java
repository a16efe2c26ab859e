/*
 * Shows a full-screen action screen opened from the outgoing-call bubble, keyed by the profile id
 * passed as an intent extra. A profile button opens ViewProfileActivity for that id. A buzz button
 * sends a "buzz" action to the server in a background task and also triggers ActionHelper.buzz
 * locally. When a profile id is present, onCreate also requests the profile from the API in a
 * background task and shows an error dialog on the UI thread if that fails. The profile id is read
 * once in onCreate and shared by all three paths.
 */
package id.telepon.android.outgoing;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;

import id.telepon.android.R;
import id.telepon.android.TeleponApp;
import id.telepon.android.api.ApiManager;
import id.telepon.android.profile.ViewProfileActivity;
import id.telepon.android.util.ActionHelper;
import id.telepon.android.util.InAppPurchaseHelper;
import id.telepon.android.util.Log;

import mehdi.sakout.fancybuttons.FancyButton;

import roboguice.activity.RoboActionBarActivity;

public class OutgoingContextActivity extends RoboActionBarActivity {

    /**
     * Request code passed to startActivityForResult when the profile screen is opened.
     */
    public static final int SHOW_PROFILE_ACTIVITY = 20001;
    private static final String TAG = OutgoingContextActivity.class.getSimpleName();

    /**
     * Stays null unless the intent has no data URI and carries a "profileId" extra.
     */
    private String profileId = null;

    FancyButton btnProfile;
    FancyButton btnBuzz;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before any content is set, so this comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_outgoing_action);

        Intent intent = getIntent();
        if (intent != null) {

            Uri data = intent.getData();

            // The extra is read only from an intent without a data URI; an intent with a data URI
            // leaves profileId null, which also skips the profile request below.
            if (data == null) {
                profileId = intent.getStringExtra("profileId");
                Log.d(TAG, "Passed profileId=" + profileId);
            }
        }

        btnProfile = (FancyButton) findViewById(R.id.profile_button);
        btnProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent dialogIntent = new Intent(OutgoingContextActivity.this, ViewProfileActivity.class);
                dialogIntent.setAction(Intent.ACTION_VIEW);
                // Same guard as in the bubble: a missing or empty id is only logged.
                if (profileId != null && !profileId.isEmpty()) {
                    Log.d(TAG, "Launching profile activity: " + profileId);
                    dialogIntent.putExtra("profileId", profileId);
                    dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    OutgoingContextActivity.this.startActivityForResult(dialogIntent, SHOW_PROFILE_ACTIVITY);
                } else {
                    Log.e(TAG, "profileId not found");
                }
            }
        });

        btnBuzz = (FancyButton) findViewById(R.id.buzz_button);
        btnBuzz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The server call runs in the background while ActionHelper.buzz runs right away
                // on the UI thread without waiting for it; a failed server call is only logged.
                new AsyncTask() {
                    @Override
                    protected Object doInBackground(Object[] params) {
                        try {
                            ApiManager apiManager = new ApiManager(TeleponApp.getContext());
                            apiManager.sendAction("buzz", profileId);
                        } catch (Exception ex) {
                            Log.e(TAG, "Error update event " + ex.getMessage());
                        }

                        return true;
                    }
                    }.execute(null, null, null);
                    ActionHelper.buzz(OutgoingContextActivity.this);
                }
        });

        // Adds a badge to the buzz button through InAppPurchaseHelper.
        InAppPurchaseHelper.showBadge(this, 1, btnBuzz);

        // Get profile info if profile id is passed
        if (profileId != null) {
            // getProfile takes a callback, so this task only starts the request; errors delivered
            // to the callback and exceptions thrown while starting the request are both reported
            // in a dialog.
            new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {
                    try {
                        ApiManager api = new ApiManager(OutgoingContextActivity.this);
                        api.getProfile(profileId, new FutureCallback<JsonObject>() {
                            @Override
                            public void onCompleted(Exception e, JsonObject result) {
                                if (e != null) {
                                    final String errorMessage = e.getMessage();
                                    Log.e(TAG, "View profile error "+ errorMessage);
                                    // The dialog is posted with runOnUiThread so that it is built
                                    // on the UI thread, whichever thread delivers the callback.
                                    OutgoingContextActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            new SweetAlertDialog(OutgoingContextActivity.this, SweetAlertDialog.ERROR_TYPE)
                                                    .setTitleText("View profile")
                                                    .setContentText("An error has occurred when trying to view profile: "+errorMessage).show();


                                        }
                                    });
                                } else {
                                    // The response's "status" field is compared with "success"
                                    // ignoring case, and any other value is only logged.
                                    String status = result.get("status").getAsString();
                                    Log.d(TAG, "Get profile status: " +status);
                                    if (status.equalsIgnoreCase("success")) {
                                    }
                                }
                            }
                        });

                    } catch (Exception ex) {
                        Log.e(TAG, "Get profile error: " + ex.getMessage());
                        final String message = ex.getMessage();

                        // Same UI-thread hand-off for an exception thrown while starting the
                        // request, shown with a different title.
                        OutgoingContextActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new SweetAlertDialog(OutgoingContextActivity.this, SweetAlertDialog.ERROR_TYPE)
                                        .setTitleText("User Profile")
                                        .setContentText("Fatal error has occurred: " + message).show();
                            }
                        });
                    }

                    return true;
                }
            }.execute(null, null, null);
        }
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
