/*
 * Tests SearchActivity against a local ApiServer with one registered user. search() finds the
 * EditText inside the search view, types a phrase, fires the keyboard's search action, and returns
 * the dialog shown at that moment, which the tests treat as the progress dialog. The tests then
 * poll until the result list turns visible or the progress closes. Results are read back through
 * SearchResultAdapter, taps are made with raw touch events, and the phone book suggestions come
 * from a database the test creates.
 */
package id.telepon.android.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import id.telepon.android.R;
import id.telepon.android.TestHost;
import id.telepon.android.directory.PhoneBookDbHelper;
import server.ApiServer;

/** Searching the directory and looking numbers up from the search bar. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    /**
     * Set to null by the test that stops the server itself, which is why tearDown checks it first.
     */
    private ApiServer server;
    private SearchActivity activity;
    private RecyclerView results;

    @Before
    public void setUp() throws Exception {
        TestHost.prepare();
        server = TestHost.startServer();
        TestHost.registered(server, "+6281234567");
        activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        results = (RecyclerView) activity.findViewById(R.id.recyclerview_search_result);
    }

    @After
    public void tearDown() throws Exception {
        if (server != null) {
            TestHost.stop(server);
        }
    }

    /**
     * Depth-first search of the view tree for the first EditText, returning null when there is
     * none. The loop condition tests instanceof before casting, so a plain view ends the loop at
     * once.
     */
    private static EditText field(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = field(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Types the phrase into the search bar and presses the keyboard's search key. */
    private Dialog search(String phrase) {
        EditText text = field(activity.findViewById(R.id.searchview));
        text.requestFocus();
        text.setText(phrase);
        // onEditorAction calls the editor-action listener directly, so the dialog read next is the
        // one that action showed, if it shows one straight away.
        text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        return ShadowDialog.getLatestDialog();
    }

    private SearchResultAdapter adapter() {
        return (SearchResultAdapter) results.getAdapter();
    }

    @Test
    public void generalSearchListsMatchingEntriesInTheServersOrder() throws Exception {
        Dialog progress = search("jakarta");
        // The list turns visible only when results arrive, and by then the progress must already
        // be closed.
        TestHost.waitFor(() -> results.getVisibility() == View.VISIBLE);
        assertFalse(progress.isShowing());
        assertEquals(3, adapter().getItemCount());
        assertEquals("Rumah Sakit Harapan Sehat", adapter().get(0).getTitle());
        assertEquals("Apotek Sentosa", adapter().get(1).getTitle());
        assertEquals("Rumah Makan Padang Raya", adapter().get(2).getTitle());
        // An entry can carry several phones; index 1 is the first entry's second number.
        assertEquals("0215551002", adapter().get(0).getPhones().get(1));
    }

    @Test
    public void numberOfARegisteredUserListsThatPersonWithShowProfile() throws Exception {
        TestHost.postAs("+6281234567", "profile/basic", "fullName=Budi+Santoso&location=Jakarta");
        // The phrase holds 081234567, the registered +6281234567 written in national form.
        search("$081234567");
        TestHost.waitFor(() -> results.getVisibility() == View.VISIBLE && results.getChildCount() == 1);
        assertEquals("Budi Santoso", adapter().get(0).getTitle());
        View row = results.getChildAt(0);
        // A tap is a DOWN and an UP 50 ms apart at the centre of the first row. Both are sent
        // through the RecyclerView so its item touch handling sees them.
        long now = SystemClock.uptimeMillis();
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        results.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        results.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        MaterialDialog actions = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Budi Santoso", actions.getTitleView().getText().toString());
        MaterialSimpleListAdapter items = (MaterialSimpleListAdapter) actions.getListView().getAdapter();
        // Item 1 is the second action in the dialog's list.
        assertEquals("Show Profile", items.getItem(1).getContent().toString());
    }

    @Test
    public void typingSuggestsTheCountrysPhoneBookEntriesAndASuggestionSearches() throws Exception {
        // Fills the phone book database that the suggestions are read from.
        new PhoneBookDbHelper(activity).createDataBase(true);
        EditText text = field(activity.findViewById(R.id.searchview));
        text.requestFocus();
        text.setText("pol");
        // The suggestion list is the search view's second child; typing pol yields exactly one
        // entry.
        ViewGroup suggestions = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.searchview)).getChildAt(1);
        assertEquals(1, suggestions.getChildCount());
        assertEquals("Polisi", ((TextView) suggestions.getChildAt(0)).getText().toString());
        // Clicking a suggestion starts a search at once, so the latest dialog is its progress
        // dialog.
        suggestions.getChildAt(0).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertEquals("Performing search", shadowOf((android.app.ProgressDialog) progress).getMessage().toString());
        TestHost.waitFor(() -> !progress.isShowing());
    }

    @Test
    public void searchTheServerCannotAnswerClosesTheProgressAndListsNothing() throws Exception {
        // Stopped and set to null so tearDown does not stop it a second time; the search can then
        // only fail.
        server.stop();
        server = null;
        Dialog progress = search("jakarta");
        // The progress is already showing before the failure closes it.
        assertTrue(progress.isShowing());
        TestHost.waitFor(() -> !progress.isShowing());
        assertEquals(View.GONE, results.getVisibility());
    }
}
