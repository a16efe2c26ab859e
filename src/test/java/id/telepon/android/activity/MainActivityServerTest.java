/*
 * Each test starts the local API server, registers one phone through it and starts MainActivity
 * against it. It then waits with TestHost.waitFor for the replies that arrive from other threads.
 * The wallet tests follow the dialogs the wallet shows. The sync test seeds a profile and a
 * picture on the server and checks what the app stores.
 */
package id.telepon.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import cn.pedant.SweetAlert.SweetAlertDialog;
import id.telepon.android.R;
import id.telepon.android.TestHost;
import server.ApiServer;

/** The main screen's jobs that talk to the server: the wallet and the profile sync. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityServerTest {

    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        TestHost.prepare();
        server = TestHost.startServer();
        // Registers both on the server and in the preferences, so MainActivity starts without the
        // register screen.
        TestHost.registered(server, "+6281111111");
    }

    @After
    public void tearDown() throws Exception {
        // Null when a test has already stopped the server itself.
        if (server != null) {
            TestHost.stop(server);
        }
    }

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void walletShowsTheServersCoinsAndCachesThem() throws Exception {
        // Marks the profile as synced, the flag the sync test expects the app to set after its
        // first sync.
        TestHost.prefs().edit().putBoolean("synced_profile", true).commit();
        MainActivity activity = start();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_wallet));
        // Kept so the progress dialog can be told apart from the dialog that replaces it.
        final Dialog progress = ShadowDialog.getLatestDialog();
        assertEquals("Checking your wallet, please wait", ((MaterialDialog) progress).getContentView().getText().toString());
        // A newer latest dialog means the server's reply has been handled.
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() != progress);
        assertFalse(progress.isShowing());
        assertEquals("Coin: 10", ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
        assertEquals(10, TestHost.prefs().getInt("wallet_coin", 0));
    }

    @Test
    public void walletShowsErrorWhenServerCannotBeReached() throws Exception {
        TestHost.prefs().edit().putBoolean("synced_profile", true).commit();
        // Stopping the server here and nulling the field keeps tearDown from stopping it a second
        // time.
        server.stop();
        server = null;
        MainActivity activity = start();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_wallet));
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog);
        assertEquals(SweetAlertDialog.ERROR_TYPE, ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getAlerType());
    }

    @Test
    public void resumeSyncsTheProfileFromTheServerOnce() throws Exception {
        // Uses the server's form API as this phone to create the profile the app should pull.
        String reply = TestHost.postAs("+6281111111", "profile/basic", "fullName=Siti+Aminah&description=Designer&location=Bandung&email=siti%40mail.example&about=Hi");
        // Pulls the profileId value out of the JSON reply with a pattern rather than a parser.
        String profileId = reply.replaceAll(".*\"profileId\":\"([^\"]+)\".*", "$1");
        byte[] picture = TestHost.jpeg();
        TestHost.uploadPictureAs("+6281111111", picture);
        MainActivity activity = start();
        File dir = activity.getDir("profile", Context.MODE_PRIVATE);
        // Waits for vcard-full.vcf as the sign that the sync has written its files.
        TestHost.waitFor(() -> new File(dir, "vcard-full.vcf").exists());
        assertTrue(TestHost.prefs().getBoolean("synced_profile", false));
        assertEquals(profileId, TestHost.prefs().getString("profile_id", null));
        assertEquals("Siti Aminah", TestHost.prefs().getString("profile_full_name", null));
        assertEquals("Bandung", TestHost.prefs().getString("profile_location", null));
        // Compares sizes only: the stored picture must be as long as the uploaded one.
        assertEquals(picture.length, new File(dir, "profile.jpg").length());
        assertTrue(new String(Files.readAllBytes(new File(dir, "vcard.vcf").toPath()), "UTF-8").contains("Siti Aminah"));
    }
}
