/*
 * Lets the user share their own profile: a QR screen, a share intent carrying a profile link, an
 * NFC Beam push of a vCard file, and Google Nearby messages. The Nearby flow goes through
 * GoogleApiManager, using a token from init. startNearbyBroadcast connects, onConnected checks the
 * permission status, and on success publishAndSubscribe publishes the profile as JSON and
 * subscribes. Each message found is de-duplicated by teleponId and shown in a list.
 * stopNearbyBroadcast undoes this on the centre-image toggle and in onStop. A failed status that
 * carries a resolution opens the system resolution screen, and its result comes back through
 * onActivityResult, which tries publishing again.
 */
package id.telepon.android.profile;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.nearby.messages.Message;
import com.google.android.gms.nearby.messages.MessageListener;
import com.google.gson.Gson;
import com.google.inject.Inject;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.skyfishjy.library.RippleBackground;

import id.telepon.android.AppConsts;
import id.telepon.android.R;
import id.telepon.android.api.GoogleApiManager;
import id.telepon.android.nearby.NearbyPerson;
import id.telepon.android.util.AudioPlayer;
import id.telepon.android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import roboguice.activity.RoboActionBarActivity;
import roboguice.inject.InjectView;

public class ShareProfileActivity extends RoboActionBarActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Passed to startResolutionForResult in ErrorCheckingCallback and matched in onActivityResult
     * to tell resolution results apart from the QR screen's result.
     */
    public static final int REQUEST_CODE_RESOLVE_ERROR = 20004;
    public static final int SHOW_PROFILE_QR = 9001;
    public static final int SHOW_OTHERS_PROFILE = 10001;
    private static final String TAG = ShareProfileActivity.class.getSimpleName();

    @Inject
    SharedPreferences preferences;
    @Inject
    GoogleApiManager googleApiManager;

    private NfcAdapter nfcAdapter;
    @InjectView(R.id.profile_picture)
    private ImageView profilePicture;
    @InjectView(R.id.profile_name)
    private TextView txtProfileName;
    @InjectView(R.id.profile_description)
    private TextView txtProfileDescription;
    @InjectView(R.id.beam_button)
    private TextView txtBeam;
    @InjectView(R.id.share_profile_button)
    private TextView txtShare;
    @InjectView(R.id.show_qr_button)
    private TextView txtShowQr;
    // nearby related status
    @InjectView(R.id.nearby_status)
    private TextView txtNearbyStatus;
    @InjectView(R.id.nearby_contact)
    private RecyclerView mRecyclerView;
    private static final long TIMEOUT_DISCOVER = 0L;
    private static final Gson GSON = new Gson();
    @InjectView(R.id.content)
    RippleBackground rippleBackground;
    /**
     * nearbyBroadcasting becomes true once a connect is requested and false after stop.
     * nearbyBroadcastingApproved becomes true only after publishAndSubscribe has run, so stop only
     * unpublishes and unsubscribes what was actually set up.
     */
    private boolean nearbyBroadcasting = false;
    private boolean nearbyBroadcastingApproved = false;
    private MixpanelAPI mixpanel;
    /**
     * The published message is kept because unpublish must be given the same Message object.
     */
    private Message message;

    private NearbyPersonRecycleAdapter adapter;
    /**
     * These two lists run in parallel. teleponIdList holds the ids already seen and is only used
     * to de-duplicate. Both are created together on the first found message.
     */
    private List<NearbyPerson> nearbyPersonList;
    private List<String> teleponIdList;

    /**
     * The handle returned by googleApiManager.init. Every later connect, publish, subscribe and
     * destroy call passes it back.
     */
    private String googleApiClientToken;
    /**
     * Runs the delayed broadcast start posted in onStart. onStop clears it so a pending start
     * cannot fire after the activity stops.
     */
    private final Handler handler = new Handler();

    private static int NETWORK_TYPES[] = {
            ConnectivityManager.TYPE_WIFI,
            ConnectivityManager.TYPE_ETHERNET
    };

    /**
     * Returns true at the first listed type that is connected or connecting. A null NetworkInfo,
     * meaning the device lacks that type, is skipped. Mobile data is not among the types checked.
     */
    private boolean isConnectedToNetwork() {
        ConnectivityManager connManager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int networkType : NETWORK_TYPES) {
            NetworkInfo info = connManager.getNetworkInfo(networkType);
            if (info != null && info.isConnectedOrConnecting()) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only resolution results are handled here. Clearing resolvingError lets a later failure
        // open a resolution again, and RESULT_OK retries the whole publish and subscribe.
        if (requestCode == REQUEST_CODE_RESOLVE_ERROR) {
            resolvingError = false;
            if (resultCode == RESULT_OK) {
                publishAndSubscribe();
            } else {
                Log.w(TAG, "Failed to resolve error with code " + resultCode);
            }
        }
    }

    /**
     * Beam needs both NFC hardware and API level 16 (Jelly Bean) or higher. Each failed check
     * shows its own toast and hides the beam button in onCreate.
     */
    private boolean checkNfcFeature() {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
            Toast.makeText(this, "The device does not has NFC hardware.", Toast.LENGTH_SHORT)
                    .show();
            return false;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            Toast.makeText(this, "Android Beam is not supported.", Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d(TAG, "Nearby Connected");
        // The permission status is checked before anything is published. The callback runs
        // publishAndSubscribe only on a successful status, and otherwise goes down the
        // error-resolution path.
        googleApiManager.getPermissionStatus(googleApiClientToken, new ErrorCheckingCallback(new Runnable() {
            @Override
            public void run() {
                publishAndSubscribe();
            }
        }));
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.d(TAG, "Nearby Connection Suspended: " + cause);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d(TAG, "Nearby Connection Failed: " + connectionResult.getErrorCode());
    }

    /**
     * The list bookkeeping happens in the callback itself, while the adapter swap, sound and toast
     * are posted with runOnUiThread.
     */
    private MessageListener messageListener = new MessageListener() {
        @Override
        public void onFound(Message message) {
            // The bytes are decoded with the platform default charset, matching the plain
            // getBytes() used when publishing.
            String json = new String(message.getContent());
            final NearbyPerson person = GSON.fromJson(json, NearbyPerson.class);

            if (nearbyPersonList == null) {
                nearbyPersonList = new ArrayList<NearbyPerson>();
                teleponIdList = new ArrayList<>();
            }

            // A message whose teleponId has already been seen is ignored. For example, with ids
            // ["a"] a second "a" gives indexOf 0, and nothing is added, played or shown.
            if (teleponIdList.indexOf(person.teleponId) == -1) {
                nearbyPersonList.add(person);
                teleponIdList.add(person.teleponId);

                ShareProfileActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A new adapter is built over the whole shared list each time a new person
                        // arrives, so the view shows every person found so far.
                        adapter = new NearbyPersonRecycleAdapter(ShareProfileActivity.this, nearbyPersonList);
                        mRecyclerView.setAdapter(adapter);
                        mixpanel.track("nearby share found person");
                        AudioPlayer mp = new AudioPlayer();
                        mp.play(ShareProfileActivity.this, R.raw.nearby_found);

                        Log.d(TAG, "Found person " + person.displayName + " " + person.teleponId);
                        Toast.makeText(
                                ShareProfileActivity.this,
                                "Found person " + person.displayName,
                                Toast.LENGTH_SHORT
                        ).show();
                    }
                });
            }
        }
    };

    private void publishAndSubscribe() {
        // The display name falls back to the stored phone number, and then to "Telepon User" if
        // neither value is stored.
        String displayName = preferences.getString("profile_full_name", preferences.getString("profile_phone_no", "Telepon User"));
        String description = preferences.getString("profile_description", "");
        // With no stored id this is "", which makes substring(0, 0) give an empty folder in the
        // picture path below.
        String id = preferences.getString("profile_id", "");

        // The folder is the id's first 4 characters, or all of a shorter id. For example, id
        // "abcd1234" gives ".../abcd/abcd1234.jpg".
        NearbyPerson person = new NearbyPerson(id, null, displayName, description, "http://profile-img.contacts.example/" + id.substring(0, Math.min(4, id.length())) + "/" + id + ".jpg");
        Log.d(TAG, "Publishing profile " + person);
        // The profile is serialized with Gson as NearbyPerson, the same class onFound parses
        // incoming messages into.
        byte[] data = GSON.toJson(person).getBytes();
        // Publish and subscribe share the plain callback, which does nothing on success and only
        // handles failures.
        message = googleApiManager.publish(googleApiClientToken, data, callback);

        googleApiManager.subscribe(googleApiClientToken, messageListener, callback);

        rippleBackground.startRippleAnimation();
        txtNearbyStatus.setText("Broadcasting your profile");
        // Marks that publish and subscribe were issued, so stopNearbyBroadcast knows to undo them.
        nearbyBroadcastingApproved = true;
    }

    /**
     * Copies in 1024-byte chunks until read returns -1 at end of file, then closes both streams.
     */
    public void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);

        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }

    /**
     * If NFC or Beam is off, opens the matching settings screen instead of sharing. Otherwise it
     * copies the private vCard to a file on external storage that anyone can read, and registers
     * that file's URI for the next Beam push.
     */
    public void beamProfile() {
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (!nfcAdapter.isEnabled()) {
            Toast.makeText(this, "Please enable NFC.", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
        } else if (!nfcAdapter.isNdefPushEnabled()) {
            Toast.makeText(this, "Please enable Android Beam.", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(Settings.ACTION_NFCSHARING_SETTINGS));
        } else {
            try {
                // The target is a folder named after the app's package at the root of external
                // storage. It is created once and reused.
                String Fpath = Environment.getExternalStorageDirectory().toString();
                File mFolder = new File(Fpath + "/" + this.getPackageName() + "/");
                if (!mFolder.exists()) {
                    mFolder.mkdir();
                }
                File beamFile = new File(mFolder, "contact.vcf");
                if (!beamFile.exists()) {
                    beamFile.createNewFile();
                }
                // The Beam push reads the file by its file URI, which would fail for the
                // app-private original. That is why a copy marked readable by all users is pushed.
                beamFile.setReadable(true, false);

                File vcardFile = new File(getDir("profile", Context.MODE_PRIVATE), "vcard.vcf");
                copy(vcardFile, beamFile);

                Log.d(TAG, "vcard file " + beamFile.getAbsolutePath() + " " + beamFile.exists());
                // The URI is only registered here. The transfer itself happens when another NFC
                // device is held against the phone.
                nfcAdapter.setBeamPushUris(new Uri[]{Uri.fromFile(beamFile)}, this);

                Toast.makeText(this, "Please put NFC enabled device on the back of your phone to beam profile", Toast.LENGTH_LONG).show();
                mixpanel.track("share profile with beam");
            } catch (Exception ex) {
                Log.e(TAG, "Unable to initialize android beam ", ex);
                Toast.makeText(this, "Unable to initialize android beam", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The name and description are only filled in when the profile picture file exists. Without
     * it, the views keep their layout text.
     */
    private void refreshProfile() {
        File profilePictureFile = new File(getDir("profile", Context.MODE_PRIVATE), "profile.jpg");
        if (profilePictureFile.exists()) {
            Log.d(TAG, "Profile found");
            Log.d(TAG, "Picture profile found = " + profilePictureFile.getAbsolutePath());
            Drawable profile = Drawable.createFromPath(profilePictureFile.getAbsolutePath());
            profilePicture.setImageDrawable(profile);

            txtProfileName.setText(preferences.getString("profile_full_name", ""));
            txtProfileDescription.setText(preferences.getString("profile_description", ""));
        } else {
            Log.d(TAG, "Profile not found");
        }
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // The content view must be set first, because RoboGuice injects the @InjectView fields
        // when the content changes, and the listeners below use them.
        setContentView(R.layout.activity_share_profile);

        txtShowQr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ShareProfileActivity.this, ShowProfileQrActivity.class);
                startActivityForResult(intent, ShareProfileActivity.SHOW_PROFILE_QR);
            }
        });

        // On devices that cannot Beam, the button is hidden instead of getting a listener.
        if (checkNfcFeature()) {
            txtBeam.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    beamProfile();
                }
            });
        } else {
            Log.d(TAG, "NFC not available");
            txtBeam.setVisibility(View.GONE);
        }

        txtShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mixpanel.track("share profile with intent");
                String profileId = preferences.getString("profile_id", "");
                // Sharing needs a stored profile id to build the link. Without one, the click only
                // records the analytics event.
                if (profileId != null && !profileId.isEmpty()) {
                    String shareBody = "Please check out my telepon profile: http://contacts.example/p/" + profileId;
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");

                    String title = preferences.getString("profile_full_name", "My Telepon Profile");
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                    startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.dashboard_share_profile_label)));
                }
            }
        });

        mRecyclerView = (RecyclerView) findViewById(R.id.nearby_contact);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        refreshProfile();

        // The analytics instance is created here. The click listeners, the dialog callbacks and
        // messageListener all use it, so they rely on onCreate having run.
        mixpanel = MixpanelAPI.getInstance(this, AppConsts.MIXPANEL_TOKEN);

        // init registers this activity for connection callbacks, so onConnected and
        // onConnectionFailed arrive here after a later connect.
        googleApiClientToken = googleApiManager.init(this, this, this);

        ImageView imageView = (ImageView) findViewById(R.id.centerImage);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The centre image toggles Nearby broadcasting on nearbyBroadcasting, whose guards
                // in start and stop make repeated taps harmless.
                if (nearbyBroadcasting) {
                    mixpanel.track("Stop nearby broadcast");
                    stopNearbyBroadcast();
                } else {
                    mixpanel.track("Start nearby broadcast");
                    startNearbyBroadcast();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Releases the client behind the token. No googleApiManager call after this uses it.
        googleApiManager.destroy(googleApiClientToken);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
        // Only the positive button stores the flag. Choosing "Not right now" means the dialog is
        // shown again on the next onStart.
        if(!preferences.getBoolean("nearby_permission_asked", false)){
            Log.d(TAG, "Initiating nearby permission dialog");
            new MaterialDialog.Builder(ShareProfileActivity.this)
                    .title("Nearby Share")
                    .content("Would you like to enable nearby share on your device? Nearby share enables Telepon to broadcast your profile to nearby friends.")
                    .positiveText("OK")
                    .negativeText("Not right now")
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            super.onNegative(dialog);
                            mixpanel.track("nearby permission denied");
                        }

                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            super.onPositive(dialog);
                            mixpanel.track("nearby permission accepted");
                            preferences.edit().putBoolean("nearby_permission_asked", true).commit();
                            startNearbyBroadcast();
                        }
                    })
                    .show();
        }else{
            // Once permission was accepted before, broadcasting starts automatically 250 ms after
            // each onStart, unless onStop comes first.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startNearbyBroadcast();
                }
            }, 250);
        }
    }

    /**
     * This only requests a connection. Publishing waits for onConnected, then a successful
     * permission check, then publishAndSubscribe. The guard keeps a second start from connecting
     * twice.
     */
    private void startNearbyBroadcast() {
        if (!nearbyBroadcasting) {
            Log.d(TAG, "Starting nearby");
            googleApiManager.connect(googleApiClientToken);

            nearbyBroadcasting = true;
        }
    }

    /**
     * Unpublishes and unsubscribes only when they were set up, then disconnects, stops the ripple
     * and resets the status text.
     */
    private void stopNearbyBroadcast() {
        if (nearbyBroadcasting) {
            Log.d(TAG, "Stopping nearby");

            if (nearbyBroadcastingApproved) {
                googleApiManager.unpublish(googleApiClientToken, message, callback);
                googleApiManager.unsubscribe(googleApiClientToken, messageListener, callback);
                nearbyBroadcastingApproved = false;
            }

            googleApiManager.disconnect(googleApiClientToken);
            rippleBackground.stopRippleAnimation();
            txtNearbyStatus.setText("Click to broadcast your profile");
            nearbyBroadcasting = false;
        }
    }

    @Override
    public void onStop() {
        // Cancels any pending delayed start first, so it cannot restart broadcasting after the
        // stop below.
        handler.removeCallbacksAndMessages(null);
        stopNearbyBroadcast();
        super.onStop();
    }

    /**
     * True while a resolution screen is open, so that a second failure does not launch another one
     * until onActivityResult clears it.
     */
    private boolean resolvingError;

    /**
     * The shared callback has no success action and only handles failures for publish, subscribe,
     * unpublish and unsubscribe.
     */
    private ErrorCheckingCallback callback = new ErrorCheckingCallback();

    /**
     * On success it runs the optional runnable. On failure it starts the status's resolution when
     * there is one and none is in progress, and otherwise only logs.
     */
    private class ErrorCheckingCallback implements ResultCallback<Status> {

        private final Runnable runOnSuccess;

        private ErrorCheckingCallback() {
            this(null);
        }

        private ErrorCheckingCallback(@Nullable Runnable runOnSuccess) {
            this.runOnSuccess = runOnSuccess;
        }

        @Override
        public void onResult(@NonNull Status status) {
            if (status.isSuccess()) {
                Log.d(TAG, "succeeded.");
                if (runOnSuccess != null) {
                    runOnSuccess.run();
                }
                return;
            }

            if (status.hasResolution()) {
                if (!resolvingError) {
                    try {
                        status.startResolutionForResult(ShareProfileActivity.this, REQUEST_CODE_RESOLVE_ERROR);
                        // The flag is set only after the resolution started. If
                        // SendIntentException is thrown, it stays false and a later failure may
                        // try again.
                        resolvingError = true;
                    } catch (IntentSender.SendIntentException e) {
                        Log.e(TAG, "failed with exception: " + e);
                    }
                } else {
                    Log.e(TAG, "failed with status: " + status + " while resolving error.");
                }
            } else {
                Log.e(TAG, "failed with : " + status + " resolving error: " + resolvingError);
            }
        }

    }

}
