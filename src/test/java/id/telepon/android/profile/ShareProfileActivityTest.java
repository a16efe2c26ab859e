/*
 * Tests ShareProfileActivity's nearby broadcast and share intent, and ShowProfileQrActivity's QR
 * image. Two activities built in one test share the app's preferences, so broadcast commits the
 * profile id and name just before building each one. After each start or toggle, the main looper
 * is advanced by hand so posted work runs. found reads the names shown in the nearby RecyclerView,
 * and the assertions compare them across both screens.
 */
package id.telepon.android.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import id.telepon.android.R;
import id.telepon.android.TestHost;
import id.telepon.android.util.VCardHelper;

/** Sharing one's profile: the share text, the QR code and the nearby broadcast. */
@RunWith(RobolectricTestRunner.class)
public class ShareProfileActivityTest {

    @Before
    public void setUp() {
        // No server is started here; these tests use only the preferences and local files.
        TestHost.prepare();
    }

    private static ActivityController<ShareProfileActivity> broadcast(String id, String name) {
        // The id and name must be committed before the activity is built, because each screen
        // broadcasts whatever is stored when it starts.
        TestHost.prefs().edit().putBoolean("nearby_permission_asked", true)
                .putString("profile_id", id).putString("profile_full_name", name).commit();
        ActivityController<ShareProfileActivity> controller = Robolectric.buildActivity(ShareProfileActivity.class).setup();
        // Advancing the main looper 300 ms lets work posted during start run before the caller
        // inspects the list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return controller;
    }

    private static String found(ShareProfileActivity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.nearby_contact);
        StringBuilder names = new StringBuilder();
        // Joins the shown row names with ';', giving "A;B;" for rows A and B, or an empty string
        // when no adapter is set.
        for (int i = 0; list.getAdapter() != null && i < list.getChildCount(); i++) {
            names.append(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText()).append(";");
        }
        return names.toString();
    }

    @Test
    public void twoProfilesBroadcastingFindEachOtherOnce() {
        ActivityController<ShareProfileActivity> rina = broadcast("aaaa1111", "Rina");
        ActivityController<ShareProfileActivity> budi = broadcast("bbbb2222", "Budi");
        // Each screen lists the other exactly once, and a toast announced each find.
        assertEquals("Budi;", found(rina.get()));
        assertEquals("Rina;", found(budi.get()));
        assertTrue(ShadowToast.showedToast("Found person Rina") && ShadowToast.showedToast("Found person Budi"));
        ShadowToast.reset();
        // Both screens share this app's preferences: Rina's are put back before she restarts.
        TestHost.prefs().edit().putString("profile_id", "aaaa1111").putString("profile_full_name", "Rina").commit();
        // Two clicks toggle the broadcast off and on again. The lists still hold one entry each
        // and no new toast appears, so a rediscovered profile is neither added nor announced
        // twice.
        rina.get().findViewById(R.id.centerImage).performClick();
        rina.get().findViewById(R.id.centerImage).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("Budi;", found(rina.get()));
        assertEquals("Rina;", found(budi.get()));
        assertEquals(null, ShadowToast.getTextOfLatestToast());

        RecyclerView list = (RecyclerView) budi.get().findViewById(R.id.nearby_contact);
        // Clicking a found name opens that peer's profile with its id as the profileId extra.
        list.getChildAt(0).findViewById(R.id.name).performClick();
        Intent open = shadowOf(budi.get()).getNextStartedActivityForResult().intent;
        assertEquals("aaaa1111", open.getStringExtra("profileId"));

        // Stopping the activity resets the status text to its idle prompt.
        budi.stop();
        assertEquals("Click to broadcast your profile", ((TextView) budi.get().findViewById(R.id.nearby_status)).getText().toString());
    }

    @Test
    public void aProfileWithoutAnIdIsBroadcastToo() {
        // An empty profile_id is still broadcast, and the other screen lists the profile by name.
        ActivityController<ShareProfileActivity> rina = broadcast("", "Rina");
        ActivityController<ShareProfileActivity> budi = broadcast("bbbb2222", "Budi");
        assertEquals("Rina;", found(budi.get()));
        rina.stop();
        budi.stop();
    }

    @Test
    public void qrScreenShowsTheStoredVcard() throws Exception {
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        // Writes vcard.vcf into the profile directory, where the QR screen reads it; the rendered
        // QR bitmap must be 512 pixels wide.
        VCardHelper.generateVcard("aaaa1111", "Rina", "Architect", "rina@mail.example", "+62811", null,
                new File(app.getDir("profile", Context.MODE_PRIVATE), "vcard.vcf"), false);
        ShowProfileQrActivity activity = Robolectric.buildActivity(ShowProfileQrActivity.class).setup().get();
        ImageView qr = (ImageView) activity.findViewById(R.id.qrcode);
        TestHost.waitFor(() -> qr.getDrawable() instanceof BitmapDrawable);
        assertEquals(512, ((BitmapDrawable) qr.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void shareTextCarriesTheProfileLinkAndBeamIsHiddenWithoutNfc() {
        TestHost.prefs().edit().putBoolean("nearby_permission_asked", true).putString("profile_id", "aaaa1111").commit();
        ShareProfileActivity activity = Robolectric.buildActivity(ShareProfileActivity.class).setup().get();
        // With no NFC in the test environment, the beam button is GONE.
        assertEquals(android.view.View.GONE, activity.findViewById(R.id.beam_button).getVisibility());
        activity.findViewById(R.id.share_profile_button).performClick();
        // The share button starts a chooser. The real share intent is its EXTRA_INTENT, whose text
        // must end with the profile link built from profile_id.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://contacts.example/p/aaaa1111"));
    }
}
