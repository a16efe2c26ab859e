/*
 * Checks the drawer's Recent Calls section, the contacts list and the Lookup section against a
 * local server on which "+6281234567" is registered as Budi Santoso. TestDevice fills the device's
 * contacts and call log before an activity is built, and it is reset after each test along with
 * the server. Each section is opened by selecting it in MainActivity's drawer, and rows are read
 * by drawing them from the list adapter. Names that come from a server lookup arrive
 * asynchronously, so those checks poll with TestHost.waitFor.
 */
package id.telepon.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.CallLog;
import android.telephony.PhoneNumberUtils;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.List;

import id.telepon.android.R;
import id.telepon.android.TestDevice;
import id.telepon.android.TestHost;
import id.telepon.android.activity.MainActivity;
import id.telepon.android.contacts.ContactActivity;
import server.ApiServer;

/** The drawer's Recent Calls and Lookup sections. */
@RunWith(RobolectricTestRunner.class)
public class CallsAndLookupTest {

    private ApiServer server;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        TestHost.prepare();
        server = TestHost.startServer();
        TestHost.registered(server, "+6281234567");
        TestHost.postAs("+6281234567", "profile/basic", "fullName=Budi+Santoso");
        TestHost.prefs().edit().putBoolean("synced_profile", true).commit();
        // Siti Aminah is a device contact, so her number must be shown by contact name without a
        // lookup.
        TestDevice.contacts("Siti Aminah", "0812999000");
    }

    @After
    public void tearDown() throws Exception {
        TestDevice.reset();
        TestHost.stop(server);
    }

    private void open(int section) {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Selecting with true runs the drawer's selection handling, and the pending transactions
        // are run so the section's fragment is attached before its views are read.
        main.result.setSelection(section, true);
        main.getSupportFragmentManager().executePendingTransactions();
    }

    private List<String> shownCallers() {
        ListView list = (ListView) main.findViewById(android.R.id.list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built by the adapter with no parent layout, so hidden rows are read too.
            ViewGroup row = (ViewGroup) list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    @Test
    public void recentCallsShowContactNamesLookedUpNamesAndPrivateLabels() throws Exception {
        TestDevice.call("0812999000", CallLog.Calls.INCOMING_TYPE, CallLog.Calls.PRESENTATION_ALLOWED);
        TestDevice.call("081234567", CallLog.Calls.MISSED_TYPE, CallLog.Calls.PRESENTATION_ALLOWED);
        // A restricted presentation with an empty number is the call log's form of a private call,
        // shown as "Private number".
        TestDevice.call("", CallLog.Calls.INCOMING_TYPE, CallLog.Calls.PRESENTATION_RESTRICTED);
        open(2);
        // Row 1 is the missed call from the registered number, whose name comes from the server
        // after the list first appears.
        TestHost.waitFor(() -> shownCallers().get(1).equals("Budi Santoso"));
        // The full list keeps the order in which the calls were added to the log.
        assertEquals("[Siti Aminah, Budi Santoso, Private number]", shownCallers().toString());
    }

    @Test
    public void contactsListFormatsNumbersAndLooksThemUp() throws Exception {
        // Contacts are given as name and number pairs, so Budi with "081234567" is item 1.
        TestDevice.contacts("Siti Aminah", "0812999000", "Budi", "081234567");
        ContactActivity contacts = Robolectric.buildActivity(ContactActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) contacts.findViewById(android.R.id.content)).getChildAt(0);
        // An item is the name and, on the next line, the number formatted for ID.
        assertEquals("Budi\n" + PhoneNumberUtils.formatNumber("081234567", "ID"), list.getAdapter().getItem(1));
        shadowOf(list).performItemClick(1);
        MaterialDialog actions = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Idling lets the action dialog lay out its list, so getChildAt(1) returns a row.
        shadowOf(Looper.getMainLooper()).idle();
        actions.getListView().performItemClick(actions.getListView().getChildAt(1), 1, 1);
        // Action 1 opens a new dialog once the lookup returns, and it shows the server's name
        // "Budi Santoso", not the contact's "Budi".
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() != actions);
        assertEquals("Budi Santoso", ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
    }

    @Test
    public void lookupOfANumberNobodyHasShowsNoResult() throws Exception {
        open(3);
        ((TextView) main.findViewById(R.id.phone)).setText("0219999999");
        main.findViewById(R.id.perform_lookup).performClick();
        ViewGroup result = (ViewGroup) main.findViewById(R.id.lookup_result);
        // A number unknown to the server produces a result view whose first child reads "Unknown
        // caller".
        TestHost.waitFor(() -> ((TextView) result.getChildAt(0)).getText().toString().equals("Unknown caller"));
    }
}
