/*
 * Exercises MainActivity under Robolectric, with the local API server running for each test. It
 * covers start-up with and without registration, drawer and menu navigation, services and sensor
 * listeners tied to the lifecycle, the gesture detector on its own, and the popups that launch
 * extras open. Most tests go through launchRegistered, which signs a phone in on the server and in
 * the preferences, then creates, starts and resumes the activity through setup. The tests then
 * read fragments, dialogs and started intents from Robolectric's shadows.
 */
package id.telepon.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.mikepenz.materialdrawer.DrawerAccess;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;

import id.telepon.android.R;
import id.telepon.android.TestHost;
import id.telepon.android.card.DocumentGridActivity;
import id.telepon.android.contacts.ContactActivity;
import id.telepon.android.directory.PhoneBookDbHelper;
import id.telepon.android.fragment.BusinessCardFragment;
import id.telepon.android.fragment.DashboardFragment;
import id.telepon.android.fragment.LookupFragment;
import id.telepon.android.fragment.RecentCallsFragment;
import id.telepon.android.lock.LockScreenService;
import id.telepon.android.onboarding.RegisterActivity;
import id.telepon.android.push.PushDatabaseHelper;
import id.telepon.android.search.SearchActivity;
import id.telepon.android.util.GestureDetector;
import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        TestHost.prepare();
        server = TestHost.startServer();
    }

    @After
    public void tearDown() throws Exception {
        TestHost.stop(server);
    }

    private MainActivity startRegistered(Intent intent) throws Exception {
        return launchRegistered(intent).get();
    }

    private ActivityController<MainActivity> launchRegistered(Intent intent) throws Exception {
        // Registers again on every call, so a test that launches twice signs the same phone up
        // twice.
        TestHost.registered(server, "+6281234567");
        // Marks the profile as synced and presets the name that the drawer header is expected to
        // show.
        TestHost.prefs().edit().putBoolean("synced_profile", true).putString("profile_full_name", "Budi").commit();
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private static Class<?> shown(MainActivity activity) {
        // Fragment commits may still be pending after a click, so they run first; null means no
        // fragment sits in R.id.main.
        activity.getSupportFragmentManager().executePendingTransactions();
        Fragment main = activity.getSupportFragmentManager().findFragmentById(R.id.main);
        return main == null ? null : main.getClass();
    }

    private static void clickDrawerItem(MainActivity activity, int identifier) {
        // Passing true runs the item's click handling, as a tap would.
        activity.result.setSelection(identifier, true);
    }

    @Test
    public void firstStartAsksToRegisterAndClosesWithoutIt() {
        // No registration preferences are set, so the activity must send the user to
        // RegisterActivity.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RegisterActivity.class.getName(), started.getComponent().getClassName());
        // Cancelling registration must close the main screen.
        shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void registeredStartShowsToolbarDrawerHeaderAndDashboard() throws Exception {
        MainActivity activity = startRegistered(null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Some start-up intent may be queued, but it must not be the register screen; getComponent
        // assumes that intent is explicit.
        assertTrue(next == null || !RegisterActivity.class.getName().equals(next.getComponent().getClassName()));
        assertEquals("Dashboard", activity.getSupportActionBar().getTitle());
        assertEquals(DashboardFragment.class, shown(activity));
        // The active profile's email slot carries the phone number.
        IProfile owner = DrawerAccess.accountHeader(activity.result).getActiveProfile();
        assertEquals("Budi", owner.getName().getText());
        assertEquals("+6281234567", owner.getEmail().getText());
    }

    @Test
    public void drawerItemsSwitchSectionsAndOpenScreens() throws Exception {
        MainActivity activity = startRegistered(null);
        // Identifiers 1 to 4 swap fragments in place, while 5 and 6 start other activities
        // instead.
        clickDrawerItem(activity, 2);
        assertEquals(RecentCallsFragment.class, shown(activity));
        assertEquals("Recent Calls", activity.getSupportActionBar().getTitle());
        clickDrawerItem(activity, 3);
        assertEquals(LookupFragment.class, shown(activity));
        clickDrawerItem(activity, 4);
        assertEquals(BusinessCardFragment.class, shown(activity));
        clickDrawerItem(activity, 1);
        assertEquals(DashboardFragment.class, shown(activity));
        clickDrawerItem(activity, 5);
        assertEquals(DocumentGridActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        clickDrawerItem(activity, 6);
        assertEquals(ContactActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void optionsMenuOpensSearchSettingsAndHelp() throws Exception {
        MainActivity activity = startRegistered(null);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
        assertEquals(SearchActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreferencesActivity.class.getName(), settings.getComponent().getClassName());
        // The settings activity is built from the captured intent, and each key below must be a
        // preference on it.
        PreferencesActivity prefs = Robolectric.buildActivity(PreferencesActivity.class, settings).setup().get();
        for (String key : new String[]{"callerid_screen_type", "tts_enabled", "play_urgent_ringtone", "popup_vertical_gravity", "popup_horizontal_gravity"}) {
            assertNotNull(key, prefs.findPreference(key));
        }
        // Reads the stored vertical gravity from the app's preferences once the settings screen
        // exists.
        assertEquals("48", TestHost.prefs().getString("popup_vertical_gravity", null));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_help));
        Intent help = shadowOf(activity).getNextStartedActivity();
        // Help opens a plain view intent rather than a screen of the app.
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("http://www.dialer-help.example/", help.getDataString());
    }

    @Test
    public void startUpBuildsPhoneBookStartsLockServiceBindsBillingAndRegistersGestures() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer must exist before launch, or there would be no listener to check.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ActivityController<MainActivity> controller = launchRegistered(null);
        MainActivity activity = controller.get();
        // Start-up records the app's version in the preferences.
        assertEquals(187, TestHost.prefs().getInt("current_version", 0));
        // The bundled phone book is built at start-up, so a search in country ID finds entries.
        assertFalse(new PhoneBookDbHelper(activity).findEntries("ID", "Polisi", 5).isEmpty());
        boolean lockServiceStarted = false;
        // Drains every started service, since the lock service may be any of them.
        for (Intent started; (started = shadowOf(activity).getNextStartedService()) != null; ) {
            lockServiceStarted |= started.getComponent() != null && started.getComponent().getClassName().equals(LockScreenService.class.getName());
        }
        assertTrue(lockServiceStarted);
        // Non-null once the billing bind set up in TestHost.prepare has connected.
        assertNotNull(activity.mService);
        assertFalse(shadowOf(sensors).getListeners().isEmpty());
        // Tearing the activity down must unregister every sensor listener.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    private static SensorEvent reading(int type, float... values) {
        // Builds a reading from a new sensor of the given type, carrying the given values.
        return SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(type)).setValues(values).build();
    }

    @Test
    public void closeProximityIsJudgedOnProximityReadingsAlone() {
        GestureDetector detector = new GestureDetector(RuntimeEnvironment.getApplication());
        int[] fired = {0};
        detector.setGestureToDetect(GestureDetector.GESTURE_CLOSE_PROXIMITY, (gesture, ctx) -> fired[0]++);
        // Near, then an accelerometer reading, then near again does not fire: no far proximity
        // reading came between, and the accelerometer reading does not count as one.
        detector.onSensorChanged(reading(Sensor.TYPE_PROXIMITY, 0));
        detector.onSensorChanged(reading(Sensor.TYPE_ACCELEROMETER, 5, 8, 2));
        detector.onSensorChanged(reading(Sensor.TYPE_PROXIMITY, 0));
        assertEquals(0, fired[0]);
        // Far (5) followed by near (0) fires exactly once.
        detector.onSensorChanged(reading(Sensor.TYPE_PROXIMITY, 5));
        detector.onSensorChanged(reading(Sensor.TYPE_PROXIMITY, 0));
        assertEquals(1, fired[0]);
    }

    @Test
    public void missedCallEventShowsPopupWithTheNumber() throws Exception {
        // The extras act as a push event: event names the kind, and phoneNumber fills the popup.
        MainActivity activity = startRegistered(new Intent().putExtra("event", "missed_call").putExtra("phoneNumber", "0215551001"));
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Missed Call", dialog.getTitleView().getText().toString());
        // The number shows in the custom view's title field, not in the dialog's title.
        assertEquals("0215551001", ((TextView) dialog.getCustomView().findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void importantCallEventPicksImportantOrUrgentByPriority() throws Exception {
        // priority 1 gives the Important title; the same event with no priority is Urgent.
        startRegistered(new Intent().putExtra("event", "important_call").putExtra("priority", 1).putExtra("phoneNumber", "1"));
        assertEquals("Important Call", ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());
        // This second launch uses the same server, and the latest dialog belongs to the new
        // activity.
        startRegistered(new Intent().putExtra("event", "important_call").putExtra("phoneNumber", "1"));
        assertEquals("Urgent Call", ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());
    }

    @Test
    public void pushMessageIdShowsTheStoredMessageAndUnknownIdShowsNothing() throws Exception {
        // store returns the id that the launch extra refers to.
        int id = new PushDatabaseHelper(RuntimeEnvironment.getApplication()).store("Meeting moved to 3pm");
        ActivityController<MainActivity> controller = launchRegistered(new Intent().putExtra("msgId", id));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Meeting moved to 3pm", shadowOf((android.app.AlertDialog) dialog).getMessage().toString());
        ShadowDialog.reset();
        // After the recorded dialogs are cleared, pausing and resuming must not show the message
        // again, so it is shown once per launch and not on resume.
        controller.pause().resume();
        assertNull(ShadowDialog.getLatestDialog());
        // An id with no stored message opens no dialog.
        startRegistered(new Intent().putExtra("msgId", id + 100));
        assertNull(ShadowDialog.getLatestDialog());
    }
}
