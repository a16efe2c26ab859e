/*
 * Drives PushMessageService the way a delivered push does, then checks the posted notification,
 * the bell sound, and the message that opening the notification shows in MainActivity. push()
 * broadcasts the payload, lets the receiver run on the main looper, and then runs the service it
 * started, because Robolectric only records started services. Sounds are counted through the media
 * player's info provider. One device contact lets the service name the sender.
 */
package id.telepon.android.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.concurrent.atomic.AtomicInteger;

import id.telepon.android.TestDevice;
import id.telepon.android.TestHost;
import id.telepon.android.activity.MainActivity;
import server.ApiServer;

/** A push message from the push service to the notification and the stored message. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private Application app;
    private NotificationManager notifications;
    /**
     * Counts each media source the player is set up with. The provider describes each one as a
     * 1000 ms clip with no preparation delay.
     */
    private final AtomicInteger soundsPlayed = new AtomicInteger();

    @Before
    public void setUp() {
        TestHost.prepare();
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            soundsPlayed.incrementAndGet();
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        TestDevice.contacts("Siti Aminah", "0812999000");
    }

    @After
    public void tearDown() throws Exception {
        TestDevice.reset();
    }

    /** The push service delivers a message; the service is started as the system would. */
    private void push(Intent message) {
        app.sendBroadcast(message.setAction("com.google.android.c2dm.intent.RECEIVE"));
        // Runs the broadcast receiver now, so its service start is recorded before
        // getNextStartedService reads it.
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(app).getNextStartedService();
        Robolectric.buildService(PushMessageService.class, start).create().startCommand(0, 1);
    }

    @Test
    public void buzzFromAContactPostsTheNamedNotificationPlaysTheBellAndTheNextPushOpensItsOwnMessage() throws Exception {
        // The context +62812999000 and the contact's 0812999000 are one number in international
        // and national form. The text asserted below shows the contact's name put in place of {0}.
        push(new Intent().putExtra("message", "Someone buzzed you").putExtra("notification_type", "action")
                .putExtra("action_type", "buzz").putExtra("context", "+62812999000").putExtra("message_template", "{0} buzzed you"));
        // Both pushes post under id 10001, so the second notification replaces the first; that is
        // why posted is read again after it.
        Notification posted = shadowOf(notifications).getNotification(10001);
        assertEquals("Siti Aminah buzzed you", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(1, soundsPlayed.get());
        push(new Intent().putExtra("message", "Jadwal servis mobil besok pukul 09.00"));
        posted = shadowOf(notifications).getNotification(10001);

        // The server runs only while a user is registered and is stopped before the tap. The
        // dialog below therefore cannot come from a server reply.
        ApiServer server = TestHost.startServer();
        try {
            TestHost.registered(server, "+6281111111");
        } finally {
            TestHost.stop(server);
        }
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        Robolectric.buildActivity(MainActivity.class, tap).setup();
        AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Jadwal servis mobil besok pukul 09.00", shadowOf(shown).getMessage().toString());
    }

    @Test
    public void payloadWithoutMessagePostsNothing() {
        // No message extra, so nothing may be posted and no sound played.
        push(new Intent().putExtra("notification_type", "action").putExtra("action_type", "buzz"));
        assertNull(shadowOf(notifications).getNotification(10001));
        assertEquals(0, soundsPlayed.get());
    }
}
