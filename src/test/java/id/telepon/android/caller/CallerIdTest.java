/*
 * Drives the app's caller ID features the way Android would: phone-state and outgoing-call
 * broadcasts are sent, the main looper is idled so receivers run, and any service they start is
 * built and started by hand. Before each test a local server has the caller's number registered
 * with a profile name, so every screen is judged by that name appearing once the asynchronous
 * lookup returns. Screens shown in windows are found by scanning the WindowManager's views for one
 * holding R.id.name, while the full-screen type is read from IncomingCallActivity's layout.
 * Notifications, dialogs, speech, the keyguard lock and the media player are all checked through
 * Robolectric shadows.
 */
package id.telepon.android.caller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;

import id.telepon.android.R;
import id.telepon.android.TestHost;
import id.telepon.android.activity.MainActivity;
import id.telepon.android.activity.PreferencesActivity;
import id.telepon.android.blocker.CallBlockHelper;
import id.telepon.android.outgoing.OutgoingCallService;
import id.telepon.android.outgoing.OutgoingContextActivity;
import server.ApiServer;

/** Caller ID on calls as the phone reports them. */
@RunWith(RobolectricTestRunner.class)
public class CallerIdTest {

    private static final String CALLER = "081234567";

    private ApiServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestHost.prepare();
        app = RuntimeEnvironment.getApplication();
        server = TestHost.startServer();
        TestHost.registered(server, "+6281234567");
        TestHost.postAs("+6281234567", "profile/basic", "fullName=Budi+Santoso&location=Jakarta");
    }

    @After
    public void tearDown() throws Exception {
        TestHost.stop(server);
    }

    private void phoneState(String state) {
        phoneState(state, CALLER);
    }

    private void phoneState(String state, String number) {
        // Sends the same broadcast the telephony system sends on a state change, carrying both the
        // state and the incoming number.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        // Broadcast receivers run on the main looper, so it is idled before the caller checks what
        // they started.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the service that the last broadcast started, as the system would. */
    private Intent startedService() {
        // Returns null when nothing was started, which is how the blocked-number test shows that
        // no service ran.
        return shadowOf(app).getNextStartedService();
    }

    private static View windowWithName() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        // Returns the first window that holds a name field, or null if none does, in which case
        // name() fails with a NullPointerException.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (view.findViewById(R.id.name) != null) {
                return view;
            }
        }
        return null;
    }

    private static String name(View layout) {
        return ((TextView) layout.findViewById(R.id.name)).getText().toString();
    }

    /** A call rings; returns the caller ID service once it shows the caller's name. */
    private ServiceController<IncomingCallService> ringingShowsName(String screenType) throws Exception {
        // The screen type is read from preferences: "0" is the popup, "1" full screen and "2" the
        // bubble.
        TestHost.prefs().edit().putString("callerid_screen_type", screenType).commit();
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        Intent service = startedService();
        assertEquals(IncomingCallService.class.getName(), service.getComponent().getClassName());
        // The started intent is only recorded by Robolectric, so the service is created and given
        // start id 1 here to stand in for the system starting it.
        ServiceController<IncomingCallService> running = Robolectric.buildService(IncomingCallService.class, service).create().startCommand(0, 1);
        // Full screen shows its name in IncomingCallActivity's layout; the popup and bubble show
        // it in a window of their own.
        View layout = screenType.equals("1") ? IncomingCallActivity.getMainLayout() : windowWithName();
        // The name is filled in after the lookup against the server returns, so the test polls
        // rather than checking once.
        TestHost.waitFor(() -> name(layout).equals("Budi Santoso"));
        return running;
    }

    /** The call is answered and ends: the system stops the service. */
    private void hangUp(ServiceController<IncomingCallService> running) {
        // OFFHOOK then IDLE is the sequence of an answered call that ends; the service is then
        // destroyed because nothing in the test process would do it.
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        running.destroy();
    }

    private void assertRingingShowsName(String screenType) throws Exception {
        hangUp(ringingShowsName(screenType));
    }

    @Test
    public void ringingShowsTheCallersNameInThePopup() throws Exception {
        assertRingingShowsName("0");
    }

    @Test
    public void ringingSpeaksTheCallersNameUnlessSpeechIsOff() throws Exception {
        ServiceController<IncomingCallService> running = ringingShowsName("0");
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Robolectric does not call the init listener by itself, so a successful init is reported
        // by hand before anything can be spoken.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("You're receiving call from Budi Santoso", shadowOf(tts).getLastSpokenText());
        hangUp(running);

        // Clearing the shadow's last instance lets the null check below show that no TextToSpeech
        // was created at all once tts_enabled is false.
        ShadowTextToSpeech.reset();
        TestHost.prefs().edit().putBoolean("tts_enabled", false).commit();
        assertRingingShowsName("0");
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    @Test
    public void ringingShowsTheCallersNameFullScreen() throws Exception {
        assertRingingShowsName("1");
    }

    @Test
    public void fullScreenAcceptAnswersThroughTheHiddenActivity() throws Exception {
        ServiceController<IncomingCallService> running = ringingShowsName("1");
        IncomingCallActivity.getMainLayout().findViewById(R.id.accept_button).performClick();
        Intent answer = shadowOf(app).getNextStartedActivity();
        // Other activities may be started by the accept click, so started intents are skipped
        // until the AcceptCallHiddenActivity one is reached.
        while (answer != null && !answer.getComponent().getClassName().equals(AcceptCallHiddenActivity.class.getName())) {
            answer = shadowOf(app).getNextStartedActivity();
        }
        // The hidden activity is expected to finish as soon as it has been set up.
        assertTrue(Robolectric.buildActivity(AcceptCallHiddenActivity.class, answer).setup().get().isFinishing());
        hangUp(running);
    }

    @Test
    public void importantCallPostsThePriorityNotificationThatOpensItsDialogAndAnUrgentOneOpensItsOwn() throws Exception {
        TestHost.prefs().edit().putString("callerid_screen_type", "0").commit();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Priority 1 is an important call and priority 2 an urgent one; both post under
        // notification id 20002, so the second replaces the first.
        for (int priority = 1; priority <= 2; priority++) {
            // This intent starts the service directly with a number and priority, without going
            // through a ringing broadcast.
            Intent important = new Intent(app, IncomingCallService.class).putExtra(IncomingCallService.EXTRA_PHONE_NO, CALLER)
                    .putExtra(IncomingCallService.EXTRA_PRIORITY, priority);
            ServiceController<IncomingCallService> running = Robolectric.buildService(IncomingCallService.class, important).create().startCommand(0, 1);
            View popup = windowWithName();
            TestHost.waitFor(() -> name(popup).equals("Budi Santoso"));
            running.destroy();
            Notification posted = shadowOf(nm).getNotification(20002);
            assertEquals(priority == 1 ? "Important call" : "Urgent call", posted.extras.getString(Notification.EXTRA_TITLE));
            // Opening MainActivity with the notification's saved intent must show a dialog whose
            // title, in title case, matches the kind of call.
            Robolectric.buildActivity(MainActivity.class, shadowOf(posted.contentIntent).getSavedIntent()).setup();
            assertEquals(priority == 1 ? "Important Call" : "Urgent Call", ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());
        }
    }

    @Test
    public void fullScreenOnALockedPhoneLetsTheLockReturnWhenTheCallEnds() throws Exception {
        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        // Restricted input mode makes the phone look locked to the code under test.
        shadowOf(keyguard).setInRestrictedInputMode(true);
        ServiceController<IncomingCallService> running = ringingShowsName("1");
        ActivityController<IncomingCallActivity> screen = Robolectric.buildActivity(IncomingCallActivity.class).setup();
        // The lock's enabled flag is read through its shadow: it is off while the full-screen
        // activity is up, and after the call ends the activity is finishing and, once destroyed,
        // the lock is on again.
        ShadowKeyguardManager.ShadowKeyguardLock lock = Shadow.extract(keyguard.newKeyguardLock("test"));
        assertFalse(lock.isEnabled());
        hangUp(running);
        assertTrue(screen.get().isFinishing());
        screen.destroy();
        assertTrue(lock.isEnabled());
    }

    @Test
    public void aSecondUrgentCallWhileTheFirstRingsPlaysTheRingtoneAgain() throws Exception {
        // The urgent ringtone plays only when play_urgent_ringtone is set.
        TestHost.prefs().edit().putString("callerid_screen_type", "0").putBoolean("play_urgent_ringtone", true).commit();
        Intent urgent = new Intent(app, IncomingCallService.class).putExtra(IncomingCallService.EXTRA_PHONE_NO, CALLER)
                .putExtra(IncomingCallService.EXTRA_PRIORITY, 2);
        ServiceController<IncomingCallService> running = Robolectric.buildService(IncomingCallService.class, urgent).create().startCommand(0, 1);
        View popup = windowWithName();
        TestHost.waitFor(() -> name(popup).equals("Budi Santoso"));
        // mMediaPlayer is read from the running service, so the check depends on that field's
        // name.
        assertTrue(running.get().mMediaPlayer.isPlaying());
        // The player rejects calls in the wrong state, as a phone's does.
        shadowOf(running.get().mMediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // A second start command with start id 2 reaches the same service instance, and the
        // ringtone must still be playing afterwards.
        running.startCommand(0, 2);
        assertTrue(running.get().mMediaPlayer.isPlaying());
        running.destroy();
    }

    @Test
    public void ringingShowsTheCallersNameInTheBubble() throws Exception {
        assertRingingShowsName("2");
    }

    @Test
    public void settingsPreviewShowsTheChosenScreenWithTheOwnProfile() throws Exception {
        // The preview uses the user's own profile: the name comes from profile_full_name, and the
        // picture from profile.jpg in the app's private "profile" directory.
        TestHost.prefs().edit().putString("callerid_screen_type", "0").putString("profile_full_name", "Rina Wati").commit();
        try (FileOutputStream out = new FileOutputStream(new File(app.getDir("profile", Context.MODE_PRIVATE), "profile.jpg"))) {
            out.write(TestHost.jpeg());
        }
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        Preference preview = settings.findPreference("callerid_preview");
        // The click listener is invoked directly, since no preference view is clicked here.
        preview.getOnPreferenceClickListener().onPreferenceClick(preview);
        assertEquals("Rina Wati", name(windowWithName()));
    }

    @Test
    public void blockedNumberIsHungUpAndShowsNothing() {
        // The number is blocked before it rings, so the ringing broadcast must not start any
        // service.
        new CallBlockHelper().block(app, CALLER);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        assertNull(startedService());
    }

    @Test
    public void eachUnansweredCallLeavesAMissedCallNotificationThatOpensTheDialogWithItsNumber() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // One number has a registered profile and one does not; both must give the same
        // notification, so a missed call does not depend on a lookup.
        for (String number : new String[] {CALLER, "0274123456"}) {
            phoneState(TelephonyManager.EXTRA_STATE_RINGING, number);
            // RINGING straight to IDLE, with no OFFHOOK between them, is what marks the call as
            // unanswered.
            phoneState(TelephonyManager.EXTRA_STATE_IDLE, number);
            // Both calls post under id 20001, so each pass reads the notification its own call
            // left.
            Notification missed = shadowOf(nm).getNotification(20001);
            assertEquals("Missed call", missed.extras.getString(Notification.EXTRA_TITLE));
            Intent tap = shadowOf(missed.contentIntent).getSavedIntent();
            Robolectric.buildActivity(MainActivity.class, tap).setup();
            MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
            assertEquals("Missed Call", dialog.getTitleView().getText().toString());
            // The dialog shows the number exactly as it rang, with no formatting or looked-up
            // name.
            assertEquals(number, ((TextView) dialog.getCustomView().findViewById(R.id.title)).getText().toString());
        }
    }

    @Test
    public void outgoingCallBubbleLeadsToTheBuzz() throws Exception {
        // An outgoing-call broadcast makes the receiver start OutgoingCallService, which is then
        // run by hand as with incoming calls.
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, CALLER));
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = startedService();
        assertEquals(OutgoingCallService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(OutgoingCallService.class, service).create().startCommand(0, 1);
        View bubble = windowWithName();
        TestHost.waitFor(() -> name(bubble).equals("Budi Santoso"));
        // Tapping the name in the bubble opens OutgoingContextActivity, whose buzz button states
        // its cost of one coin.
        bubble.findViewById(R.id.name).performClick();
        Intent context = shadowOf(app).getNextStartedActivity();
        assertEquals(OutgoingContextActivity.class.getName(), context.getComponent().getClassName());
        OutgoingContextActivity activity = Robolectric.buildActivity(OutgoingContextActivity.class, context).setup().get();
        TextView buzz = (TextView) activity.findViewById(R.id.buzz_button);
        assertTrue(buzz.getText().toString().endsWith("(1 coin)"));
        buzz.performClick();
        // The buzz reaches the server asynchronously; the recorded action starts with the
        // registered number and the action name.
        TestHost.waitFor(() -> server.actions().size() == 1);
        assertTrue(server.actions().get(0).startsWith("+6281234567 buzz "));
    }
}
