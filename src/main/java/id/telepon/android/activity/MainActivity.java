/*
 * Runs the app's main screen: a navigation drawer whose entries either swap a section fragment
 * into the main container or open another activity. onCreate checks for an upgrade and recreates
 * the phone book database when the version code rises, sends unregistered users to registration,
 * and builds the drawer header from profile values in the injected SharedPreferences. It then
 * registers a sensor gesture listener, binds the billing service, shows the dashboard, records the
 * connection type and starts the lock screen service. onResume turns launching-intent extras into
 * popups or stored notifications, and on the first registered resume pulls the profile from the
 * server into preferences, downloads the picture, rebuilds two vCards and reloads the dashboard.
 * currentItem is shared state: switchFragment and reloadDashboard both read it to know which
 * section is visible.
 */
package id.telepon.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.vending.billing.IInAppBillingService;
import com.crashlytics.android.Crashlytics;
import com.facebook.appevents.AppEventsLogger;
import com.google.gson.JsonObject;
import com.google.inject.Inject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem;
import com.mikepenz.materialdrawer.model.SectionDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.nispok.snackbar.Snackbar;

import id.telepon.android.AppConsts;
import id.telepon.android.R;
import id.telepon.android.api.ApiManager;
import id.telepon.android.card.DocumentGridActivity;
import id.telepon.android.contacts.ContactActivity;
import id.telepon.android.directory.PhoneBookDbHelper;
import id.telepon.android.lock.LockScreenService;
import id.telepon.android.onboarding.RegisterActivity;
import id.telepon.android.popup.EventPopupHelper;
import id.telepon.android.push.PushDatabaseHelper;
import id.telepon.android.search.SearchActivity;
import id.telepon.android.util.Connectivity;
import id.telepon.android.util.GestureDetectedListener;
import id.telepon.android.util.GestureDetector;
import id.telepon.android.util.Log;
import id.telepon.android.util.VCardHelper;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.IOException;

import roboguice.activity.RoboActionBarActivity;

/**
 * Also acts as the GestureDetectedListener that the sensor gesture detector calls back, so
 * detected gestures arrive in onGestureDetected.
 */
public class MainActivity extends RoboActionBarActivity implements GestureDetectedListener {

    /**
     * Holds the registration flags, the cached profile fields, the stored version code and the
     * wallet balance that every part of this activity reads or writes.
     */
    @Inject SharedPreferences preferences;

    private static final String TAG = MainActivity.class.getSimpleName();

    private CharSequence mTitle;
    /**
     * Identifier of the section fragment now shown; -1 means none yet, so the first switchFragment
     * call always passes its "same section" check.
     */
    private int currentItem = -1;

    /**
     * Built in onCreate before the first switchFragment call, because switchFragment asks it
     * whether the drawer is open.
     */
    public Drawer result = null;

    private SensorManager mSensorManager;
    private Sensor accelerometerSensor;
    private Sensor proximitySensor;
    private Sensor lightSensor;

    /**
     * Each flag records whether registering the gesture listener on that sensor succeeded; it is
     * false when the device has no such sensor.
     */
    private boolean accelSupported;
    private SensorEventListener gestureDetector;
    private boolean proximitySupported;
    private boolean lightSupported;

    /**
     * Second listener with its own register and unregister helpers, separate from gestureDetector.
     */
    private SensorEventListener silenceGestureDetector;

    /**
     * Request code for the registration activity started from onCreate, matched again in
     * onActivityResult.
     */
    public static final int REGISTER = 1001;

    /**
     * Non-null only between onServiceConnected and onServiceDisconnected; releaseInAppPurchase
     * uses this to decide whether to unbind.
     */
    IInAppBillingService mService;

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {

        // When registration comes back with anything but RESULT_OK (for example the user backs
        // out), the main screen closes instead of staying usable without an account; every other
        // result goes to the default handling.
        if (requestCode == REGISTER && resultCode != Activity.RESULT_OK) {
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onGestureDetected(int gesture, Context ctx) {
        // Only logs the gesture code; the detector is set up in initGestureDetector to report the
        // on-ear gesture here.
        Log.d(TAG, "Gesture detected: " + gesture);
    }

    @Override
    protected void onPause() {
        super.onPause();

        AppEventsLogger.deactivateApp(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "onResume");

        AppEventsLogger.activateApp(this);

        // getIntent keeps returning the launching intent, so the event and message extras are
        // removed once read, and a later resume of this instance does not show them again.
        Intent intent = getIntent();

        if(intent != null) {
            Log.d(TAG, "Receiving intent "  + intent.toString());

            Bundle extras = intent.getExtras();
            // Removal happens on the intent itself, while the event and message values are then
            // read from the extras bundle taken just before.
            intent.removeExtra("event");
            intent.removeExtra("msgId");

            if(extras != null) {
                // A missed or important call event wins over a stored message when both keys are
                // present, because msgId is only checked in the else branch.
                if(extras.containsKey("event")) {

                    String event = extras.getString("event");

                    Log.d(TAG, "Event received " + event);

                    // Matching ignores case, so "MISSED_CALL" and "missed_call" both open the
                    // missed call popup; an event string matching neither name shows nothing.
                    if(event.equalsIgnoreCase("missed_call")) {

                        EventPopupHelper.showMissedCall(this, extras);

                    } else if(event.equalsIgnoreCase("important_call")) {
                        // Bundle.getInt gives 0 when the key is absent, so only priority 1 counts
                        // as important; 2, 0 or a missing priority all open the urgent popup.
                        int priority = extras.getInt("priority");

                        if(priority == 1) {
                            EventPopupHelper.showImportantCall(this, extras);
                        } else {
                            EventPopupHelper.showUrgentCall(this, extras);
                        }
                    }
                } else if(extras.containsKey("msgId")) {

                    // The push payload is not carried in the intent; only its id is, and the text
                    // is looked up from the local push database.
                    PushDatabaseHelper helper = new PushDatabaseHelper(this);
                    int msgId = extras.getInt("msgId");
                    String message = helper.retrieve(msgId);

                    // A null or empty stored message (for example an id of 0 from a missing key
                    // that matches nothing) is only logged, with no dialog.
                    if(message != null && !message.isEmpty()) {
                        AlertDialog alrtDlg = new AlertDialog.Builder(this).create();
                        alrtDlg.setTitle("Notification");
                        alrtDlg.setMessage(message);
                        alrtDlg.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alrtDlg.show();
                    } else {
                        Log.d(TAG, "Empty notification!");
                    }

                } else {
                    Log.d(TAG, "Unknown extras.");

                    // Unrecognised extras are dumped key by key to the log so an unexpected
                    // launching intent can be inspected.
                    for(String key : extras.keySet()) {

                        Object value = extras.get(key);

                        Log.d(TAG, "-> " + key + " "  + value);
                    }
                }
            } else {
                Log.d(TAG, "No extras found.");
            }
        }

        // The profile sync runs at most once per registration, on the first resume after the
        // registered flag is set.
        if(preferences.getBoolean("registered", false)) {
            Log.d(TAG, "Sync'ed profile " + preferences.getBoolean("synced_profile", false));

            if(!preferences.getBoolean("synced_profile", false)) {
                syncProfileFromServer();

                // The flag is written with a synchronous commit as soon as the sync is started,
                // without waiting for its outcome, so later resumes skip the sync whatever it
                // returned.
                preferences.edit().putBoolean("synced_profile",true).commit();
            }
        }

    }

    /**
     * Called from the profile picture download callback once the vCards are rebuilt, so the
     * dashboard fragment is recreated and picks up the fresh profile data.
     */
    private void reloadDashboard()   {

        try {
            // Replaces the dashboard only while it is the section shown, so currentItem and the
            // toolbar title stay true.
            if (currentItem != 1) {
                return;
            }
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.main,
                            Fragment.instantiate(this, "id.telepon.android.fragment.DashboardFragment"))
                    .commit();
        } catch (Exception ex) {
            // Any failure while replacing the fragment is only logged, so a reload problem never
            // takes the activity down.
            Log.e(TAG, "Unable to reload dashboard", ex);
        }

    }

    /**
     * Writes a vCard from the cached profile fields into the app's private "profile" directory
     * under the given name; a field missing from preferences is passed as an empty string.
     * includeProfilePicture lets the same data produce both the plain and the picture-bearing
     * card.
     */
    private void buildVcard(String fileName, boolean includeProfilePicture) {

        VCardHelper.generateVcard(preferences.getString("profile_id", ""),
                preferences.getString("profile_full_name",""),
                preferences.getString("profile_description", ""),
                preferences.getString("profile_email_address", ""),
                preferences.getString("profile_phone_no", ""), getProfilePictureFile(), new File(getDir("profile", Context.MODE_PRIVATE), fileName),
                includeProfilePicture);
    }

    /**
     * Starts the profile request from a background task; the callback then moves onto the UI
     * thread to update preferences and start the picture download. The task's own return value is
     * never used.
     */
    private void syncProfileFromServer()    {

        new AsyncTask<Object, Object, Object>() {

            @Override
            protected Object doInBackground(Object... params) {

                try {
                    ApiManager api = new ApiManager(MainActivity.this);

                    api.getBasicProfile(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, final JsonObject result) {

                            // A request failure is only logged; nothing in preferences changes.
                            if (e != null) {

                                final String errorMessage = e.getMessage();

                                Log.e(TAG, "Sync profile error " + errorMessage);

                            } else {

                                // The status is read before switching threads, so a response
                                // without a "status" field throws here in the callback rather than
                                // inside the UI runnable.
                                final String status = result.get("status").getAsString();

                                Log.d(TAG, "Sync profile status: " + status);

                                // Preference edits, the download and the dashboard fragment
                                // transaction are all done on the UI thread from here.
                                MainActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        if (status.equalsIgnoreCase("success")) {

                                            // A successful status with "found" false means the
                                            // server has no profile for this user; only a log line
                                            // results.
                                            if (result.get("found").getAsBoolean()) {

                                                JsonObject data = result.getAsJsonObject("data");

                                                SharedPreferences.Editor ed = preferences.edit();

                                                // Each field is copied only when it is present and
                                                // not JSON null, so a field the server leaves out
                                                // keeps its earlier cached value instead of being
                                                // cleared.
                                                if(data.has("profileId") && !data.get("profileId").isJsonNull()) {
                                                    ed.putString("profile_id", data.get("profileId").getAsString());
                                                }

                                                if(data.has("fullName") && !data.get("fullName").isJsonNull()) {
                                                    ed.putString("profile_full_name", data.get("fullName").getAsString());
                                                }

                                                if(data.has("description") && !data.get("description").isJsonNull()) {
                                                    ed.putString("profile_description", data.get("description").getAsString());
                                                }

                                                if(data.has("location") && !data.get("location").isJsonNull()) {
                                                    ed.putString("profile_location", data.get("location").getAsString());
                                                }

                                                if(data.has("email") && !data.get("email").isJsonNull()) {
                                                    ed.putString("profile_email_address", data.get("email").getAsString());
                                                }

                                                if(data.has("about") && !data.get("about").isJsonNull()) {
                                                    ed.putString("profile_about", data.get("about").getAsString());
                                                }

                                                // apply writes asynchronously, so the values are
                                                // visible to readers of this preferences object
                                                // right away while the disk write finishes later.
                                                ed.apply();

                                                // The vCards and the dashboard are refreshed only
                                                // inside this download's callback, so a profile
                                                // without a "profilePicture" value updates
                                                // preferences but rebuilds neither.
                                                if(data.has("profilePicture") && !data.get("profilePicture").isJsonNull()) {

                                                    Log.d(TAG, "Downloading profile picture " + data.get("profilePicture").getAsString());

                                                    // Ion streams the picture straight into profile.jpg,
                                                    // the same file onCreate reads for the drawer header
                                                    // and buildVcard embeds.
                                                    Ion.with(MainActivity.this)
                                                            .load(data.get("profilePicture").getAsString())
                                                            .progress(new ProgressCallback() {
                                                                // Progress is received but not shown.
                                                                @Override
                                                                public void onProgress(long downloaded, long total) {
                                                                }
                                                            })
                                                            .write(getProfilePictureFile())
                                                            .setCallback(new FutureCallback<File>() {
                                                                @Override
                                                                public void onCompleted(Exception e, File result) {

                                                                    // The callback also runs when the download fails, so
                                                                    // the cards and dashboard are rebuilt either way, in
                                                                    // that case with whatever profile.jpg already held.
                                                                    if(e != null) {

                                                                        Log.d(TAG, "Profile picture download completed with error " + e.getMessage());
                                                                    } else {
                                                                        Log.d(TAG, "Profile picture download completed");
                                                                    }


                                                                    // Two cards are produced from the same data:
                                                                    // vcard.vcf without the picture and vcard-full.vcf
                                                                    // with it.
                                                                    buildVcard("vcard.vcf", false);
                                                                    buildVcard("vcard-full.vcf", true);

                                                                    reloadDashboard();
                                                                }
                                                            });
                                                }
                                            } else {
                                                Log.d(TAG, "No Basic profile found for this user");
                                            }
                                        } else {
                                            Log.e(TAG, "Sync profile error");
                                        }
                                    }
                                });

                            }
                        }
                    });

                } catch (Exception ex) {
                    // Covers failures while building the ApiManager or issuing the request; they
                    // are only logged.
                    Log.e(TAG, "Sync profile error: " + ex.getMessage());
                }

                return true;
            }

        }.execute(null, null, null);

    }

    /**
     * Single definition of the profile picture location, profile.jpg in the private "profile"
     * directory, shared by the sync download and vCard generation.
     */
    private File getProfilePictureFile()    {
        return new File(getDir("profile", Context.MODE_PRIVATE), "profile.jpg");
    }

    //Gesture detection on the accelerometer, proximity and light sensors
    private void initGestureDetector() {

        // getDefaultSensor gives null when the device lacks that sensor type, which the register
        // helpers turn into a false support flag.
        mSensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);

        accelerometerSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        proximitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        lightSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);

        //Init gesture detectors
        gestureDetector = new GestureDetector(this);

        // The same listener object is registered on all three sensors, so it receives
        // accelerometer, proximity and light readings together to judge the gesture.
        accelSupported = registerGestureDetectorForSensor(accelerometerSensor);
        proximitySupported = registerGestureDetectorForSensor(proximitySensor);
        lightSupported = registerGestureDetectorForSensor(lightSensor);

        if(gestureDetector != null) {
            Log.d(TAG, "Initializing gesture detector");

            ((GestureDetector) gestureDetector).setGestureToDetect(GestureDetector.GESTURE_ON_EAR, this);
        }
    }

    private boolean registerGestureDetectorForSensor(Sensor sensor)    {
        // Returns false without touching the sensor manager when the sensor or listener is null;
        // otherwise returns whatever registerListener reports, with events delivered at the UI
        // rate.
        return (sensor != null && gestureDetector != null) ? mSensorManager.registerListener(gestureDetector, sensor, SensorManager.SENSOR_DELAY_UI) : false;
    }

    private void unregisterGestureDetectorForSensor(Sensor sensor)    {
        // Unregisters only this listener from the one sensor, and skips absent sensors so devices
        // lacking one do not fail here.
        if(sensor != null && gestureDetector != null) {
            mSensorManager.unregisterListener(gestureDetector, sensor);
        }
    }

    private boolean registerSilenceGestureDetectorForSensor(Sensor sensor)    {
        // Same rule as the main detector: false when either the sensor or the silence listener is
        // null.
        return (sensor != null && silenceGestureDetector != null) ? mSensorManager.registerListener(silenceGestureDetector, sensor, SensorManager.SENSOR_DELAY_UI) : false;
    }

    private void unregisterSilenceGestureDetectorForSensor(Sensor sensor)    {
        if(sensor != null && silenceGestureDetector != null) {
            mSensorManager.unregisterListener(silenceGestureDetector, sensor);
        }
    }

    /**
     * Compares the installed version code with the one stored in preferences and rebuilds the
     * phone book database when the installed one is higher. Example: stored 12, installed 13, so
     * the database is recreated and 13 is stored; on first run the stored default 0 makes any
     * positive version code trigger it.
     */
    private void detectUpgrade()    {

        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            int versionNumber = pinfo.versionCode;

            int curVersion = preferences.getInt("current_version", 0);

            if(curVersion < versionNumber)  {

                Log.d(TAG, "Initiating upgrade");

                PhoneBookDbHelper dbHelper = new PhoneBookDbHelper(this);
                try {
                    // The true argument is passed on every upgrade, so the database is recreated
                    // at each version increase, not only on first install.
                    dbHelper.createDataBase(true);
                } catch (IOException e) {
                    // Error is not an Exception, so this escapes the catch below and out of
                    // onCreate, and the new version is not recorded.
                    throw new Error("Unable to create database");
                }

                // Stored only after the database step returns, so a run that fails before this
                // point tries again on the next launch.
                preferences.edit().putInt("current_version", versionNumber).commit();
            }

        } catch (Exception ex) {
            // Other failures, such as package lookup errors, are logged and leave the stored
            // version as it was.
            Log.e(TAG, "Detect Upgrade failed " + ex.getMessage());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Crash reporting starts before any other setup so failures later in onCreate are
        // captured.
        Fabric.with(this, new Crashlytics());

        // Runs before any screen is built, so the database is current before fragments query it.
        detectUpgrade();

        boolean registered = preferences.getBoolean("registered", false);

        // Registration opens on top while this activity keeps building its screen underneath;
        // onActivityResult closes it if registration is not completed.
        if(!registered) {
            Intent intent = new Intent(this, RegisterActivity.class);
            startActivityForResult(intent, REGISTER);
        }

        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        // Falls back to "User" and "0000" until the profile sync has stored real values.
        String ownerName = preferences.getString("profile_full_name", "User");

        String phoneNumber = preferences.getString("profile_phone_no", "0000");

        Drawable pictureProfileDrawable = null;

        File pictureProfile = new File(getDir("profile", Context.MODE_PRIVATE), "profile.jpg");
        // Without a downloaded picture the header uses the bundled default drawable.
        if(pictureProfile.exists()) {
            Log.d(TAG, "Picture profile found = " + pictureProfile.getAbsolutePath());

            pictureProfileDrawable = Drawable.createFromPath(pictureProfile.getAbsolutePath());
        }


        AccountHeader headerResult = new AccountHeaderBuilder()
                .withActivity(this)
                .withHeaderBackground(R.drawable.drawer_background)
                .withSelectionFirstLine(getResources().getString(R.string.app_name))
                .withSelectionSecondLine("Beta Version")
                .withSavedInstance(savedInstanceState)
                .addProfiles(
                        new ProfileDrawerItem()
                                .withName(ownerName).withEmail(phoneNumber)
                                .withIcon((pictureProfileDrawable != null) ?
                                        pictureProfileDrawable : getResources().getDrawable(R.drawable.default_profile))
                )
                .withOnAccountHeaderListener(new AccountHeader.OnAccountHeaderListener() {
                    @Override
                    public boolean onProfileChanged(View view, IProfile profile, boolean current) {
                        // Returning false leaves profile switching to the drawer library's default
                        // handling.
                        return false;
                    }
                })
                .build();

        result = new DrawerBuilder()
                .withAccountHeader(headerResult)
                .withActivity(this)
                .withToolbar(toolbar)
                .addDrawerItems(
                        new PrimaryDrawerItem().withName(R.string.title_dashboard).withIdentifier(1),
                        new SectionDrawerItem().withName("Phone Calls"),
                        new SecondaryDrawerItem().withName(R.string.title_recent_calls).withIdentifier(2).withIcon(FontAwesome.Icon.faw_phone),
                        new SecondaryDrawerItem().withName(R.string.title_lookup).withIdentifier(3).withIcon(FontAwesome.Icon.faw_user_secret),
                        new SectionDrawerItem().withName("Contact"),
                        new SecondaryDrawerItem().withName("Browse Contact").withIdentifier(6).withIcon(FontAwesome.Icon.faw_book),
                        new SectionDrawerItem().withName(R.string.title_business_card),
                        new SecondaryDrawerItem().withName("Search").withIdentifier(4).withIcon(FontAwesome.Icon.faw_search),
                        new SecondaryDrawerItem().withName("Browse").withIdentifier(5).withIcon(FontAwesome.Icon.faw_folder_open)
                )
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {

                        boolean consumed = false;

                        // Any non-null item counts as consumed, including one whose identifier
                        // matches no case.
                        if (drawerItem != null) {

                            consumed = true;

                            switch (drawerItem.getIdentifier()) {
                                case 1:

                                    // Section titles and fragment names here must match the
                                    // fragment classes resolved by switchFragment.
                                    switchFragment(1, "Dashboard", "Dashboard");

                                    break;

                                case 2:
                                    switchFragment(2, "Recent Calls", "RecentCalls");
                                    break;
                                case 3:
                                    switchFragment(3, "Lookup", "Lookup");
                                    break;
                                case 4:
                                    switchFragment(4, "Business Card", "BusinessCard");
                                    break;
                                case 5:

                                    // The document browser and contact list open as their own
                                    // activities, so currentItem and the toolbar title stay as
                                    // they were.
                                    Intent intent = new Intent(MainActivity.this, DocumentGridActivity.class);
                                    startActivity(intent);

                                    break;
                                case 6:

                                    Intent intent2 = new Intent(MainActivity.this, ContactActivity.class);
                                    startActivity(intent2);
                                    break;
                            }
                        }

                        return consumed;
                    }
                })
                .withSavedInstance(savedInstanceState)
                .build();

        // The gesture listener registered here stays active until onDestroy, not only while the
        // activity is in the foreground.
        initGestureDetector();
        initInAppPurchase();



        // currentItem is still -1, so this first call always installs the dashboard.
        switchFragment(1, "Dashboard", "Dashboard");

        // Tracking calls below only record events; none of them change what the screen shows.
        MixpanelAPI mixpanel = MixpanelAPI.getInstance(this, AppConsts.MIXPANEL_TOKEN);
        mixpanel.track("Open Dashboard");

        //Check if internet available or not
        try {
            Log.d(TAG, "Checking network connection");

            // The no-connection case shows a snackbar; the connected branch only records the
            // network type.
            if(!Connectivity.isConnected(this)) {

                Log.d(TAG, "No internet connection");

                Snackbar.with(this)
                        .text("No internet connection detected.")
                        .show(this);

                mixpanel.track("No internet connection");

            } else {

                // Wifi is checked before mobile, so a device reporting both is recorded as wifi.
                if(Connectivity.isConnectedWifi(this)) {

                    Log.d(TAG, "Connected to wifi");

                    mixpanel.track("Connected to wifi");

                } else if(Connectivity.isConnectedMobile(this)) {
                    Log.d(TAG, "Connected to mobile network");

                    mixpanel.track("Connected to mobile network");
                } else {
                    Log.d(TAG, "Not connected to mobile network/wifi");

                    mixpanel.track("Not connected to mobile network/wifi");
                }

                if(Connectivity.isConnectedFast(this)) {
                    mixpanel.track("Fast connection");
                }

                TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

                // Roaming is recorded only when a connection exists.
                if(telMgr.isNetworkRoaming()) {
                    mixpanel.track("Network Roaming");
                }

            }

        } catch (Exception ex) {
            // Any failure in these checks is logged, so onCreate still reaches the service start
            // below.
            Log.e(TAG, "Connection detection error ", ex);
        }

        Intent intent = new Intent(this, LockScreenService.class);
        // The lock screen service is started on every creation of this activity.
        startService(intent);
    }

    @Override
    public void onDestroy()    {
        // Billing is released first, then the main gesture listener is removed from each of the
        // three sensors.
        releaseInAppPurchase();
        unregisterGestureDetectorForSensor(accelerometerSensor);
        unregisterGestureDetectorForSensor(proximitySensor);
        unregisterGestureDetectorForSensor(lightSensor);

        super.onDestroy();
    }

    private void releaseInAppPurchase()    {
        // A null mService means the connection never came up or was lost, and then no unbind is
        // attempted.
        if (mService != null) {
            unbindService(mServiceConn);
        }
    }

    private void initInAppPurchase() {
        // The explicit package restricts the bind to the Play Store billing service;
        // BIND_AUTO_CREATE starts it if it is not running.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    /**
     * Keeps mService in step with the billing binding: set when the binder arrives, cleared on
     * disconnect.
     */
    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
        }
    };

    /**
     * Replaces the main container with the fragment class built from fragmentName and sets the
     * toolbar title; asking again for the section already shown does nothing. Example: (2, "Recent
     * Calls", "RecentCalls") loads id.telepon.android.fragment.RecentCallsFragment.
     */
    public void switchFragment(int sectionNumber, String sectionTitle, String fragmentName) {

        if(currentItem != sectionNumber) {

            // Updated before the transaction, so reloadDashboard sees the new section at once.
            currentItem = sectionNumber;

            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(sectionTitle);
            }

            getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                    .replace(R.id.main,
                            Fragment.instantiate(this, "id.telepon.android.fragment." + fragmentName + "Fragment"))
                    .commit();

            // The drawer is closed after a switch so the new section is visible.
            if (result.isDrawerOpen()) {
                result.closeDrawer();
            }

        }
    }

    /**
     * Maps section numbers 1 to 4 to their title strings; any other number leaves mTitle
     * unchanged.
     */
    public void onSectionAttached(int number) {
        switch (number) {
            case 1:
                mTitle = getString(R.string.title_dashboard);
                break;
            case 2:
                mTitle = getString(R.string.title_recent_calls);
                break;
            case 3:
                mTitle = getString(R.string.title_lookup);
                break;
            case 4:
                mTitle = getString(R.string.title_business_card);
                break;

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        // The menu resource must contain action_search, since the item found here is used without
        // a null check.
        MenuItem searchItem = menu.findItem(R.id.action_search);

        // The search icon is drawn from an icon font at action bar size in dark grey, replacing
        // whatever the menu resource set.
        searchItem.setIcon(new IconicsDrawable(this, GoogleMaterial.Icon.gmd_search)
                .color(Color.DKGRAY)
                .actionBarSize());

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Shows a spinner, fetches the wallet in a background task and, on the UI thread, dismisses
     * the spinner before showing either the coin count or an error; each failure path also
     * dismisses it.
     */
    private void showWallet()   {

        final MaterialDialog progress = new MaterialDialog.Builder(this)
                .title("Wallet")
                .content("Checking your wallet, please wait")
                .progress(true, 0)
                .show();

        new AsyncTask<Object, Object, Object>() {

            @Override
            protected Object doInBackground(Object... params) {

                try {
                    ApiManager api = new ApiManager(MainActivity.this);

                    api.getWalletInfo(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, final JsonObject result) {

                            // A request failure shows the exception message in an error dialog.
                            if (e != null) {

                                final String errorMessage = e.getMessage();

                                Log.e(TAG, "Get wallet error " + errorMessage);

                                MainActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        progress.dismiss();

                                        new SweetAlertDialog(MainActivity.this, SweetAlertDialog.ERROR_TYPE)
                                                .setTitleText("Wallet")
                                                .setContentText("Fatal error has occurred: " + errorMessage)
                                                .show();
                                    }
                                });

                            } else {

                                // The status is read off the UI thread; the dialogs that follow
                                // are created inside runOnUiThread.
                                final String status = result.get("status").getAsString();

                                MainActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        progress.dismiss();

                                        if (status.equalsIgnoreCase("success")) {

                                            // The balance is saved as wallet_coin with a
                                            // synchronous commit before the dialog shows the same
                                            // number.
                                            preferences.edit().putInt("wallet_coin",result.get("coin").getAsInt()).commit();

                                            new MaterialDialog.Builder(MainActivity.this)
                                                    .title("Wallet")
                                                    .content("Coin: " + result.get("coin").getAsInt())
                                                    .positiveText("OK")
                                                    .show();

                                        } else {
                                            // Any status other than "success", in any case, gives
                                            // a generic error dialog with no stored change.
                                            new SweetAlertDialog(MainActivity.this, SweetAlertDialog.ERROR_TYPE)
                                                    .setTitleText("Wallet")
                                                    .setContentText("Unable to retrieve your wallet")
                                                    .show();
                                        }
                                    }
                                });
                            }
                        }
                    });

                } catch (Exception ex) {
                    // Failures thrown while issuing the request are shown the same way as callback
                    // errors.
                    Log.e(TAG, "Wallet info error: " + ex.getMessage());

                    final String message = ex.getMessage();

                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            progress.dismiss();

                            new SweetAlertDialog(MainActivity.this, SweetAlertDialog.ERROR_TYPE)
                                    .setTitleText("Wallet")
                                    .setContentText("Fatal error has occurred: " + message)
                                    .show();
                        }
                    });

                }

                return true;
            }

        }.execute(null, null, null);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_settings:
                // Settings, wallet and help fall through to the shared return true; search returns
                // at once; unknown items go to the superclass.
                startActivity(new Intent(this, PreferencesActivity.class));
                break;
            case R.id.action_search:
                Intent intent = new Intent(this, SearchActivity.class);
                startActivity(intent);

                return true;

            case R.id.action_wallet:

                showWallet();

                break;

            case R.id.action_help:

                // Help is opened in whatever app handles a web link.
                Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.dialer-help.example/"));
                startActivity(webIntent);

                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
