/*
 * Exercises CreateProfileActivity's pager tabs against a local ApiServer with a registered number.
 * It checks what lands in the preferences, in the private profile directory, and on the server as
 * read back through TestHost.getAs. The start helper builds the activity, moves the pager and runs
 * pending fragment transactions, so the chosen page's fragment exists before tab looks it up.
 * Saves and uploads finish asynchronously, so results are awaited through TestHost.waitFor and the
 * latest SweetAlertDialog. One test stops the server itself and nulls the field, which tearDown
 * checks for.
 */
package id.telepon.android.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.koushikdutta.ion.Ion;
import com.soundcloud.android.crop.Crop;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import cn.pedant.SweetAlert.SweetAlertDialog;
import id.telepon.android.R;
import id.telepon.android.TestHost;
import id.telepon.android.shop.SelectWallpaperActivity;
import server.ApiServer;

/** Editing one's profile: the basic, professional and background tabs. */
@RunWith(RobolectricTestRunner.class)
public class CreateProfileActivityTest {

    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        TestHost.prepare();
        server = TestHost.startServer();
        TestHost.registered(server, "+6281234567");
    }

    @After
    public void tearDown() throws Exception {
        // The field is null when a test has already stopped the server, so it is not stopped
        // twice.
        if (server != null) {
            TestHost.stop(server);
        }
    }

    /**
     * The tab argument is the pager index: these tests use 0 for the basic form, 1 for the
     * professional one and 2 for the background picker. executePendingTransactions attaches that
     * page's fragment now rather than on a later pass.
     */
    private CreateProfileActivity start(int tab) {
        CreateProfileActivity activity = Robolectric.buildActivity(CreateProfileActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(tab);
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity;
    }

    /**
     * Returns the first attached fragment of the type, or fails the test with an AssertionError.
     * Tests also call it on its own, as an assertion that the fragment is shown.
     */
    private static <T extends Fragment> T tab(CreateProfileActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /**
     * Waits until the newest dialog is a SweetAlertDialog, so a confirmation MaterialDialog shown
     * earlier does not count. An alert left over from earlier would count, which is why
     * ShadowDialog is reset between saves.
     */
    private static SweetAlertDialog awaitAlert() throws Exception {
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog);
        return (SweetAlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void savingTheBasicProfileStoresItEverywhereAndReturnsOk() throws Exception {
        CreateProfileActivity activity = start(0);
        type(activity, R.id.full_name, "Rina Wati");
        type(activity, R.id.description, "Architect");
        type(activity, R.id.location, "Bandung");
        type(activity, R.id.email_address, "rina@mail.example");
        type(activity, R.id.about, "I design houses");
        // Saving from the menu writes the profile to the preferences, to two vCard files in the
        // profile directory, and to the server's profile/basic record, all checked below.
        shadowOf(activity).clickMenuItem(R.id.action_save);
        SweetAlertDialog done = awaitAlert();
        assertEquals(SweetAlertDialog.SUCCESS_TYPE, done.getAlerType());
        String profileId = TestHost.prefs().getString("profile_id", "");
        assertFalse(profileId.isEmpty());
        assertEquals("Rina Wati", TestHost.prefs().getString("profile_full_name", null));
        assertEquals("Bandung", TestHost.prefs().getString("profile_location", null));
        File dir = activity.getDir("profile", Context.MODE_PRIVATE);
        String vcard = new String(Files.readAllBytes(new File(dir, "vcard.vcf").toPath()), "UTF-8");
        // The vCard must carry both the name and the profile_id that the save assigned.
        assertTrue(vcard.contains("Rina Wati") && vcard.contains(profileId));
        assertTrue(new File(dir, "vcard-full.vcf").exists());
        assertTrue(TestHost.getAs("+6281234567", "profile/basic").contains("\"about\":\"I design houses\""));
        done.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    /**
     * Writes a JPEG into the cache and delivers it as a successful Crop result, the same way a
     * finished crop enters onActivityResult.
     */
    private static void crop(CreateProfileActivity activity) throws Exception {
        File cropped = new File(activity.getCacheDir(), "cropped.jpg");
        Files.write(cropped.toPath(), TestHost.jpeg());
        activity.onActivityResult(Crop.REQUEST_CROP, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cropped)));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the legacy graphics can't decode a picture from a file URI
    public void croppedPhotoBecomesTheProfilePictureAndIsUploaded() throws Exception {
        CreateProfileActivity activity = start(0);
        crop(activity);
        // The upload counts as done once the server's basic profile holds an http picture URL; the
        // local profile.jpg must also be non-empty.
        TestHost.waitFor(() -> TestHost.getAs("+6281234567", "profile/basic").contains("\"profilePicture\":\"http"));
        assertTrue(new File(activity.getDir("profile", Context.MODE_PRIVATE), "profile.jpg").length() > 0);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photoUploadThatCannotReachTheServerSaysItFailed() throws Exception {
        CreateProfileActivity activity = start(0);
        // Stopping the server before the crop makes the upload fail; the field is nulled so that
        // tearDown skips it.
        TestHost.stop(server);
        server = null;
        crop(activity);
        TestHost.waitFor(() -> {
            // The failure is reported in a Snackbar whose text view may not exist until it is
            // shown, hence the null check.
            TextView message = (TextView) activity.findViewById(com.nispok.snackbar.R.id.sb__text);
            return message != null && message.getText().toString().equals("Profile picture cannot be uploaded.");
        });
    }

    @Test
    public void pickedWallpaperIsStoredAndShown() throws Exception {
        CreateProfileActivity activity = start(2);
        ImageButton picker = (ImageButton) activity.findViewById(R.id.background_picker);
        picker.performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SelectWallpaperActivity.class.getName(), pick.intent.getComponent().getClassName());
        SelectWallpaperActivity wallpapers = Robolectric.buildActivity(SelectWallpaperActivity.class, pick.intent).setup().get();
        // The wallpaper list is the first child of the content view. Item 1 is clicked and its
        // result is passed back to the profile screen by hand.
        ListView list = (ListView) ((android.view.ViewGroup) wallpapers.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(list).performItemClick(1);
        shadowOf(activity).receiveResult(pick.intent, shadowOf(wallpapers).getResultCode(), shadowOf(wallpapers).getResultIntent());
        // The chosen URL is stored in profile_background_url at once; the picker then shows the
        // downloaded bitmap, which must be 64 pixels wide.
        String url = TestHost.prefs().getString("profile_background_url", "");
        assertTrue(url.endsWith("/wallpapers/blue_sea.png"));
        TestHost.waitFor(() -> picker.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) picker.getDrawable()).getBitmap().getWidth() == 64);
    }

    @Test
    public void subscribedUserSavesTheProfessionalProfileAndNonNumbersFail() throws Exception {
        // With subscription_professional set, tab 1 is the editable professional form; without it,
        // the locked fragment is shown, as the last test checks.
        TestHost.prefs().edit().putBoolean("subscription_professional", true).commit();
        CreateProfileActivity activity = start(1);
        ProfessionalProfileFragment professional = tab(activity, ProfessionalProfileFragment.class);
        type(activity, R.id.prof_title, "Senior Architect");
        type(activity, R.id.expertise, "Houses");
        // "twelve" is not a number, so the first save must end in an error alert. With 12 the same
        // form saves, and the server stores yearsExp as the number 12.
        type(activity, R.id.years_of_experience, "twelve");
        type(activity, R.id.education, "ITB");
        type(activity, R.id.major, "Architecture");
        type(activity, R.id.graduation, "2005");
        // The save is delivered to the fragment's own onOptionsItemSelected.
        professional.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_save));
        assertEquals(SweetAlertDialog.ERROR_TYPE, awaitAlert().getAlerType());
        // Cleared so that awaitAlert does not return the earlier error alert again.
        ShadowDialog.reset();
        type(activity, R.id.years_of_experience, "12");
        professional.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_save));
        assertEquals(SweetAlertDialog.SUCCESS_TYPE, awaitAlert().getAlerType());
        assertTrue(TestHost.getAs("+6281234567", "profile/professional").contains("\"yearsExp\":12"));
    }

    @Test
    public void professionalTabRecreatedWhileItsLoadAndSaveAreUnderwayLoadsAgain() throws Exception {
        TestHost.prefs().edit().putBoolean("subscription_professional", true).commit();
        // The server already holds a professional profile, so the recreated tab has something to
        // load.
        TestHost.postAs("+6281234567", "profile/professional", "title=Senior&expertise=Houses&yearsExp=12&education=ITB&major=Architecture&graduation=2005");
        // Background tasks are held from here until the returned Runnable runs. The tab's load and
        // the save begun below are therefore released just before recreate and are still underway
        // while the activity is rebuilt.
        Runnable letTasksRun = TestHost.holdTasks();
        ActivityController<CreateProfileActivity> controller = Robolectric.buildActivity(CreateProfileActivity.class).setup();
        CreateProfileActivity old = controller.get();
        type(old, R.id.prof_title, "Senior");
        type(old, R.id.expertise, "Houses");
        type(old, R.id.years_of_experience, "12");
        type(old, R.id.education, "ITB");
        type(old, R.id.major, "Architecture");
        type(old, R.id.graduation, "2005");
        tab(old, ProfessionalProfileFragment.class).onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_save));
        letTasksRun.run();
        // recreate replaces the activity: controller.get now returns the new instance, while old
        // still refers to the replaced one.
        controller.recreate();
        TextView title = (TextView) controller.get().findViewById(R.id.prof_title);
        // Passes only once Ion has no pending requests for the old activity and the new title
        // field shows the stored title, so the rebuilt tab must load again.
        TestHost.waitFor(() -> Ion.getDefault(old).getPendingRequestCount(old) == 0 && title.getText().toString().equals("Senior"));
    }

    @Test
    public void unlockingWhileUnpaidLeavesTheProfessionalTabLocked() throws Exception {
        // Without the subscription flag, tab 1 must hold the locked fragment; tab throws if it
        // does not.
        CreateProfileActivity activity = start(1);
        tab(activity, LockedProfessionalProfileFragment.class);
        activity.findViewById(R.id.unlock).performClick();
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Confirming the unlock without payment must end in an error alert, and the subscription
        // flag stays false.
        confirm.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(SweetAlertDialog.ERROR_TYPE, awaitAlert().getAlerType());
        assertFalse(TestHost.prefs().getBoolean("subscription_professional", false));
        // reloadActivity starts a new CreateProfileActivity. Its intent is built and tab 1 checked
        // again, to show that the lock persists.
        activity.reloadActivity();
        CreateProfileActivity again = Robolectric.buildActivity(CreateProfileActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        ((ViewPager) again.findViewById(R.id.pager)).setCurrentItem(1);
        again.getSupportFragmentManager().executePendingTransactions();
        tab(again, LockedProfessionalProfileFragment.class);
    }
}
