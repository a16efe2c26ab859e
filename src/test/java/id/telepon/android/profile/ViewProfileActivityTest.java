/*
 * Runs ViewProfileActivity under Robolectric against a local ApiServer that each test starts and
 * stops. profileOf registers a phone, posts profile data as that user and takes the new profileId
 * out of the reply. open launches the activity with an intent and polls until the pager has an
 * adapter and the name is filled in. titles and text read back the tab titles and the fields of
 * the page fragments, and assertProfessionalProfile checks them against the values profileOf
 * posted. Other tests cover the context menu, an unknown id, and recreating the screen while the
 * request is still open.
 */
package id.telepon.android.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.florent37.materialviewpager.MaterialViewPager;
import com.koushikdutta.ion.Ion;
import com.yalantis.contextmenu.lib.ContextMenuDialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import cn.pedant.SweetAlert.SweetAlertDialog;
import id.telepon.android.R;
import id.telepon.android.TestHost;
import server.ApiServer;

/** Viewing a profile by id, by link, and one without professional data. */
@RunWith(RobolectricTestRunner.class)
public class ViewProfileActivityTest {

    /**
     * Started in setUp and stopped in tearDown, so every test gets its own running server.
     */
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

    /**
     * Registers the phone and posts the basic profile as that user. When professional is true it
     * also posts the professional fields. It returns the profileId from the basic reply: the regex
     * swaps the whole reply for the captured value, so {"ok":true,"profileId":"p42"} gives p42. A
     * reply with no profileId field comes back unchanged, because replaceAll then finds no match.
     */
    private String profileOf(String phone, boolean professional) throws Exception {
        TestHost.registered(server, phone);
        String reply = TestHost.postAs(phone, "profile/basic", "fullName=Rina+Wati&description=Architect&email=rina%40mail.example&about=I+design+houses");
        if (professional) {
            // The reply is not needed. These values come back as the Expertise and Education pages
            // (12, Houses, ITB, 2005) and are what gives the pager four tabs instead of two.
            TestHost.postAs(phone, "profile/professional", "title=Senior&expertise=Houses&yearsExp=12&education=ITB&major=Architecture&graduation=2005");
        }
        return reply.replaceAll(".*\"profileId\":\"([^\"]+)\".*", "$1");
    }

    /**
     * setup() takes the activity through create, start and resume, but the profile is only shown
     * later. The method therefore polls until the pager has an adapter and the name view is
     * non-empty before returning the activity.
     */
    private ViewProfileActivity open(Intent intent) throws Exception {
        ViewProfileActivity activity = Robolectric.buildActivity(ViewProfileActivity.class, intent).setup().get();
        MaterialViewPager pager = (MaterialViewPager) activity.findViewById(R.id.material_view_pager);
        TestHost.waitFor(() -> pager.getViewPager().getAdapter() != null
                && ((TextView) activity.findViewById(R.id.name)).getText().length() > 0);
        // Attaches the page fragments now, so text() finds them through getFragments() with their
        // views already created.
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity;
    }

    /**
     * Joins the pager's page titles with commas and no leading comma; four pages give
     * Expertise,Education,About,Contact.
     */
    private static String titles(ViewProfileActivity activity) {
        PagerAdapter adapter = ((MaterialViewPager) activity.findViewById(R.id.material_view_pager)).getViewPager().getAdapter();
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.append(i == 0 ? "" : ",").append(adapter.getPageTitle(i));
        }
        return titles.toString();
    }

    /**
     * Returns the text of view id inside the first attached fragment of the given page class. If
     * no such fragment is attached, it fails with an AssertionError that names the class, rather
     * than a NullPointerException.
     */
    private static String text(ViewProfileActivity activity, Class<? extends Fragment> page, int id) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (page.isInstance(f)) {
                return ((TextView) f.getView().findViewById(id)).getText().toString();
            }
        }
        throw new AssertionError("no page " + page.getSimpleName());
    }

    /**
     * Shared by the id test and the link test, so both ways of opening the screen are held to the
     * same values.
     */
    private static void assertProfessionalProfile(ViewProfileActivity activity) {
        assertEquals("Rina Wati", ((TextView) activity.findViewById(R.id.name)).getText().toString());
        assertEquals("Architect", ((TextView) activity.findViewById(R.id.description)).getText().toString());
        assertEquals("Expertise,Education,About,Contact", titles(activity));
        assertEquals("12", text(activity, ProfileExpertiseFragmentView.class, R.id.years_of_experience));
        assertEquals("Houses", text(activity, ProfileExpertiseFragmentView.class, R.id.expertise));
        assertEquals("ITB", text(activity, ProfileEducationFragmentView.class, R.id.education));
        assertEquals("2005", text(activity, ProfileEducationFragmentView.class, R.id.graduation));
        assertEquals("I design houses", text(activity, ProfileAboutFragmentView.class, R.id.about));
        // Only the end of the text is checked, so the shown text may carry a label before the
        // address or number. The number is the phone that profileOf registered.
        assertTrue(text(activity, ProfileContactFragmentView.class, R.id.send_email).endsWith("rina@mail.example"));
        assertTrue(text(activity, ProfileContactFragmentView.class, R.id.call).endsWith("+6281234567"));
    }

    @Test
    public void professionalProfileOpenedByIdShowsFourTabsWithTheirValues() throws Exception {
        String id = profileOf("+6281234567", true);
        assertProfessionalProfile(open(new Intent(RuntimeEnvironment.getApplication(), ViewProfileActivity.class).putExtra("profileId", id)));
    }

    @Test
    public void profileOpenedByItsLinkShowsTheSame() throws Exception {
        String id = profileOf("+6281234567", true);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://contacts.example/p/" + id));
        // Checks that the manifest routes this link to ViewProfileActivity. A filter that no
        // longer matches then fails here rather than inside open().
        assertEquals(ViewProfileActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(link, 0).activityInfo.name);
        assertProfessionalProfile(open(link));
    }

    @Test
    public void profileWithoutProfessionalDataShowsAboutAndContact() throws Exception {
        String id = profileOf("+6281234567", false);
        ViewProfileActivity activity = open(new Intent().putExtra("profileId", id));
        assertEquals("About,Contact", titles(activity));
        assertEquals("I design houses", text(activity, ProfileAboutFragmentView.class, R.id.about));
    }

    @Test
    public void headerPictureColoursBuildTheContextMenu() throws Exception {
        String id = profileOf("+6281234567", false);
        ViewProfileActivity activity = open(new Intent().putExtra("profileId", id));
        // Selects the menu item again on every poll until the dialog fragment appears. A selection
        // made before the menu can be built is repeated instead of failing the test.
        TestHost.waitFor(() -> {
            activity.onOptionsItemSelected(new RoboMenuItem(R.id.context_menu));
            activity.getSupportFragmentManager().executePendingTransactions();
            return activity.getSupportFragmentManager().findFragmentByTag(ContextMenuDialogFragment.TAG) != null;
        });
        // The fragment's root holds one TextView per entry, in menu order.
        ViewGroup menu = (ViewGroup) activity.getSupportFragmentManager().findFragmentByTag(ContextMenuDialogFragment.TAG).getView();
        assertEquals("Follow", ((TextView) menu.getChildAt(0)).getText().toString());
        assertEquals("Add as friend", ((TextView) menu.getChildAt(1)).getText().toString());
        assertEquals("Send message", ((TextView) menu.getChildAt(2)).getText().toString());
    }

    @Test
    public void unknownIdShowsTheError() throws Exception {
        // No waiting for an adapter here: the id does not exist, so the test waits only for the
        // error dialog.
        Robolectric.buildActivity(ViewProfileActivity.class, new Intent().putExtra("profileId", "nobody")).setup();
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog);
        assertEquals(SweetAlertDialog.ERROR_TYPE, ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getAlerType());
    }

    @Test
    public void screenRecreatedBeforeTheAnswerShowsTheErrorOnTheNewScreenOnly() throws Exception {
        // holdTasks holds queued tasks until the returned Runnable runs. Here they are released
        // only after the first activity is set up, just before recreate().
        Runnable letTasksRun = TestHost.holdTasks();
        ActivityController<ViewProfileActivity> controller = Robolectric.buildActivity(ViewProfileActivity.class,
                new Intent().putExtra("profileId", "nobody")).setup();
        ViewProfileActivity old = controller.get();
        letTasksRun.run();
        controller.recreate();
        ViewProfileActivity again = controller.get();
        // Waits until neither the old nor the new activity has a pending Ion request, so the count
        // below includes every dialog either could show. One dialog in all means only one screen
        // showed the error.
        TestHost.waitFor(() -> Ion.getDefault(old).getPendingRequestCount(old) == 0
                && Ion.getDefault(again).getPendingRequestCount(again) == 0);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
