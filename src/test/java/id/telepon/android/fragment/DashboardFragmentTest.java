/*
 * Drives the dashboard inside a fully set-up MainActivity against a local ApiServer that has one
 * number registered. Each test clicks a dashboard button, plays the started activity's part by
 * hand, then feeds its result back through receiveResult. The scan helper builds the real
 * ScanQrActivity from the intent MainActivity started, so both sides of the result hand-off are
 * exercised. Dialogs are read from ShadowDialog, which setUp resets after MainActivity starts. A
 * fresh server is started in each setUp and stopped in tearDown.
 */
package id.telepon.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import cn.pedant.SweetAlert.SweetAlertDialog;
import id.telepon.android.R;
import id.telepon.android.TestHost;
import id.telepon.android.activity.MainActivity;
import id.telepon.android.profile.CreateProfileActivity;
import id.telepon.android.profile.ViewProfileActivity;
import id.telepon.android.scanner.ScanQrActivity;
import server.ApiServer;

/** The dashboard's actions as MainActivity shows them. */
@RunWith(RobolectricTestRunner.class)
public class DashboardFragmentTest {

    /**
     * Started in setUp and stopped in tearDown, once per test.
     */
    private ApiServer server;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        TestHost.prepare();
        server = TestHost.startServer();
        TestHost.registered(server, "+6281234567");
        // Committed before MainActivity is built, so the activity sees the flag from its first
        // start.
        TestHost.prefs().edit().putBoolean("synced_profile", true).commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Cleared after setup so getLatestDialog returns only dialogs opened by the test, not any
        // shown while MainActivity started.
        ShadowDialog.reset();
    }

    @After
    public void tearDown() throws Exception {
        TestHost.stop(server);
    }

    /** Scans the text with ScanQrActivity and hands its result back to the dashboard. */
    private void scan(String text) {
        main.findViewById(R.id.action_scan_qr_code).performClick();
        ShadowActivity.IntentForResult scanIntent = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ScanQrActivity.class.getName(), scanIntent.intent.getComponent().getClassName());
        // The camera feature is switched on only after MainActivity has asked for the scan and
        // before ScanQrActivity is built. The no-camera test never reaches this line, so it gets
        // the error dialog instead.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ScanQrActivity scanner = Robolectric.buildActivity(ScanQrActivity.class, scanIntent.intent).setup().get();
        // Calls the scanner's read callback directly with the text, which must make it finish with
        // a result; the next line checks that it finished.
        scanner.onQRCodeRead(text, null);
        assertTrue(scanner.isFinishing());
        // Hands the scanner's result code and intent back to MainActivity under the original
        // request intent, as Android does when the scanner closes.
        shadowOf(main).receiveResult(scanIntent.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    }

    /**
     * Reads a TextView in the dialog by id; a missing id or a different view type makes the cast
     * or getText throw.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void scannedVcardWithTeleponIdShowsTheContactAndOpensTheProfile() {
        // The vCard lines end in CRLF and include a telepon-id property, whose value must later
        // reach ViewProfileActivity as the profileId extra.
        scan("BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Rina Wati\r\nTITLE:Architect\r\nEMAIL:rina@mail.example\r\n"
                + "TEL:+62811000\r\ntelepon-id:abcd1234\r\nEND:VCARD\r\n");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Rina Wati", text(dialog, R.id.name));
        assertEquals("Architect", text(dialog, R.id.title));
        assertEquals("rina@mail.example", text(dialog, R.id.email_address));
        assertEquals("+62811000", text(dialog, R.id.phone));
        View viewProfile = dialog.findViewById(R.id.view_profile);
        assertEquals(View.VISIBLE, viewProfile.getVisibility());
        viewProfile.performClick();
        Intent opened = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ViewProfileActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("abcd1234", opened.getStringExtra("profileId"));
    }

    @Test
    public void vcardWithoutTeleponIdHidesViewProfileAndTextIsUnsupported() {
        scan("BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Andi\r\nEND:VCARD\r\n");
        // A vCard with no telepon-id line still opens the contact dialog, but its view-profile
        // button is GONE.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.view_profile).getVisibility());
        // A second scan in the same test reuses the helper; text that is not a vCard yields a
        // SweetAlertDialog error instead of the contact dialog.
        scan("just some text");
        SweetAlertDialog error = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Unsupported QR code format", text(error, cn.pedant.SweetAlert.R.id.content_text));
    }

    @Test
    public void scanOnAPhoneWithoutACameraShowsTheErrorDialog() {
        main.findViewById(R.id.action_scan_qr_code).performClick();
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        // The camera feature was never enabled here, so building ScanQrActivity shows the error.
        // The size check proves that the pause and resume cycle did not stack a second dialog.
        Robolectric.buildActivity(ScanQrActivity.class, scan).setup().pause().resume();
        SweetAlertDialog error = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Scan QR Code", text(error, cn.pedant.SweetAlert.R.id.title_text));
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void okEditRefreshesTheProfileCard() throws Exception {
        View card = main.findViewById(R.id.profile);
        // The card is INVISIBLE before any profile has been saved.
        assertEquals(View.INVISIBLE, card.getVisibility());
        main.findViewById(R.id.edit_profile_button).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CreateProfileActivity.class.getName(), edit.intent.getComponent().getClassName());
        // Writes the picture, name and description where the dashboard reads them, playing the
        // part of CreateProfileActivity's save, before the RESULT_OK arrives.
        try (FileOutputStream out = new FileOutputStream(new File(main.getDir("profile", Context.MODE_PRIVATE), "profile.jpg"))) {
            out.write(TestHost.jpeg());
        }
        TestHost.prefs().edit().putString("profile_full_name", "Rina Wati").putString("profile_description", "Architect").commit();
        // Only an OK result with no data intent is delivered. The card turning VISIBLE with the
        // new text shows that the dashboard reloads from storage on that result.
        shadowOf(main).receiveResult(edit.intent, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, card.getVisibility());
        assertEquals("Rina Wati", ((TextView) main.findViewById(R.id.profile_name)).getText().toString());
        assertEquals("Architect", ((TextView) main.findViewById(R.id.profile_description)).getText().toString());
    }
}
