/*
 * Sets up the Robolectric host and talks to the local API server over real HTTP. prepare
 * configures service bindings and media before an activity starts. registered drives the server's
 * token and register calls, then writes the app's sign-in preferences, and send carries every
 * request. stop and holdTasks order work on AsyncTask's serial executor, whose tasks run one at a
 * time in the order they were queued, and waitFor drives the main looper while other threads
 * finish.
 */
package id.telepon.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.android.vending.billing.InAppBillingStandIn;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import server.ApiServer;

/**
 * What the host phone offers the app in tests: the store's billing service (the unpaid stand-in),
 * no Google Play services, and the API server stand-in on the port the app's end point names.
 */
public class TestHost {

    public static void prepare() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Binding to the ad identifier service fails, as it does on a phone without Play services.
        app.declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        // Bind requests for the store's billing action are answered with the binder of
        // InAppBillingStandIn.
        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        app.setComponentNameAndServiceForBindServiceForIntent(billing,
                new ComponentName("com.android.vending", "InAppBillingService"), new InAppBillingStandIn());
        // Sounds play for a second.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** A user who has signed up under the phone number, on the server and in the app. */
    public static void registered(ApiServer server, String phone) throws Exception {
        // The server records each text message in its outbox, and the newest one carries the code
        // for this phone.
        post("token", "phone=" + URLEncoder.encode(phone, "UTF-8"));
        String sms = server.outbox().get(server.outbox().size() - 1);
        // Takes the four digits that follow ": " and come before a space; if the message does not
        // match, the whole text is sent as the code.
        String code = sms.replaceAll(".*: (\\d{4}) .*", "$1");
        post("register", "phone=" + URLEncoder.encode(phone, "UTF-8") + "&code=" + code + "&country=ID");
        // commit writes synchronously, so an activity built right after this sees the user as
        // registered.
        prefs().edit().putBoolean("registered", true).putString("profile_phone_no", phone)
                .putString("country", "ID").commit();
    }

    /** Sends a form to the server stand-in, as the app would, and returns its reply. */
    public static String post(String path, String form) throws Exception {
        return postAs("", path, form);
    }

    public static String postAs(String phone, String path, String form) throws Exception {
        return send(phone, path, "application/x-www-form-urlencoded", form.getBytes("UTF-8"));
    }

    public static String getAs(String phone, String path) throws Exception {
        return send(phone, path, null, null);
    }

    public static String uploadPictureAs(String phone, byte[] jpeg) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // A single-part multipart body with boundary "b", carrying one field named picture.
        body.write(("--b\r\nContent-Disposition: form-data; name=\"picture\"; filename=\"p.jpg\"\r\n"
                + "Content-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
        body.write(jpeg);
        body.write("\r\n--b--\r\n".getBytes("UTF-8"));
        return send(phone, "profile/picture", "multipart/form-data; boundary=b", body.toByteArray());
    }

    /** A small real JPEG picture. */
    public static byte[] jpeg() throws Exception {
        // An 8×8 RGB image that is never drawn on, so it is all black, encoded as JPEG by ImageIO.
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private static String send(String phone, String path, String type, byte[] body) throws Exception {
        // The path is relative to /api/ on loopback at the server's default port, so "token"
        // becomes /api/token.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + ApiServer.DEFAULT_PORT + "/api/" + path).openConnection();
        // The header is sent even when phone is empty, which is how post makes anonymous calls.
        c.setRequestProperty("X-Phone", phone);
        // A body turns the request into a POST; without one it stays a GET.
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            c.getOutputStream().write(body);
        }
        // A reply with an error status makes getInputStream throw. The \A delimiter reads the
        // whole reply as one token, and an empty reply makes next throw.
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
            return in.useDelimiter("\\A").next();
        }
    }

    /**
     * Stops the server once the app's background tasks that are already queued have run, so that
     * none is left waiting for an answer that never comes (which would hold up every later task).
     */
    public static void stop(ApiServer server) throws Exception {
        CountDownLatch drained = new CountDownLatch(1);
        // This countdown runs only after every task queued before it, so an open latch means those
        // tasks are done.
        AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
        // The main looper keeps running while waiting, so the results those tasks post are
        // delivered.
        waitFor(() -> drained.getCount() == 0);
        server.stop();
    }

    /**
     * Keeps the app's background tasks queued. The returned action lets them run and waits until
     * they have, without running the main looper, so the answers they ask for stay unhandled.
     */
    public static Runnable holdTasks() {
        CountDownLatch hold = new CountDownLatch(1);
        // This task blocks the serial executor, so every task queued after it waits.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> await(hold));
        return () -> {
            CountDownLatch ran = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(ran::countDown);
            // The marker is queued before the hold is released, so by the time it runs every task
            // queued during the hold has run.
            hold.countDown();
            await(ran);
        };
    }

    private static void await(CountDownLatch latch) {
        try {
            // Gives up after 10 seconds and fails the test; an interrupt becomes an
            // IllegalStateException.
            if (!latch.await(10, java.util.concurrent.TimeUnit.SECONDS)) {
                fail("tasks still held");
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    public static ApiServer startServer() throws Exception {
        // Loads the directory from stubs/directory.csv and listens on the port that send uses.
        return new ApiServer("stubs/directory.csv").start(ApiServer.DEFAULT_PORT);
    }

    /**
     * Runs the main looper, its clock following the real time, until the condition holds; Ion's
     * and Picasso's callbacks arrive from other threads.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Runs up to 500 rounds of 20 ms looper time plus a 20 ms sleep, about 10 s of real time,
        // before failing. The condition is checked only after each idle, so the looper always
        // idles at least once.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not reached");
    }
}
