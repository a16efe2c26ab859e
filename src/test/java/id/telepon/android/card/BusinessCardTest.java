/*
 * Covers business cards from capture to search: scan() plays a picked image back into
 * DocumentGridActivity, then fills in and saves the DocumentActivity it opens, and returns that
 * card's Uri. Browsing builds the grid again and checks the saved card's title and thumbnail, and
 * searching goes through MainActivity's drawer section 4, matching words in the typed card text.
 * Each test starts from TestHost.prepare() and a fresh server.
 */
package id.telepon.android.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import id.telepon.android.R;
import id.telepon.android.TestHost;
import id.telepon.android.activity.MainActivity;
import server.ApiServer;

/** Business cards: scanning one, browsing them, and searching their text. */
@RunWith(RobolectricTestRunner.class)
public class BusinessCardTest {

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

    /** Scans a picture of a card and types the card's text on the screen that opens. */
    private Uri scan(String text) throws Exception {
        // The "SCAN" action makes the grid ask for a picture for a result at once, and that
        // request is captured below.
        DocumentGridActivity grid = Robolectric.buildActivity(DocumentGridActivity.class, new Intent("SCAN")).setup().get();
        ShadowActivity.IntentForResult pick = shadowOf(grid).getNextStartedActivityForResult();
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "card.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(TestHost.jpeg());
        }
        // A JPEG written to the cache is returned as a file Uri, as a picker would, so the grid
        // goes on to open the card screen.
        shadowOf(grid).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Intent open = shadowOf(grid).getNextStartedActivity();
        assertEquals(DocumentActivity.class.getName(), open.getComponent().getClassName());
        DocumentActivity card = Robolectric.buildActivity(DocumentActivity.class, open).setup().get();
        ((EditText) card.findViewById(R.id.description)).setText(text);
        card.findViewById(R.id.action_save).performClick();
        // The Uri the card was opened with identifies it, and is later compared with the one a
        // search result opens.
        return open.getData();
    }

    @Test
    public void scannedImageBecomesACardThatBrowseListsWithItsThumbnail() throws Exception {
        scan("");
        DocumentGridActivity browse = Robolectric.buildActivity(DocumentGridActivity.class).setup().get();
        GridView grid = (GridView) browse.findViewById(R.id.gridview);
        assertEquals(1, grid.getAdapter().getCount());
        // The cell is drawn straight from the adapter, so no layout pass is needed to read its
        // title and image.
        View cell = grid.getAdapter().getView(0, null, grid);
        assertTrue(((TextView) cell.findViewById(R.id.title)).getText().toString().startsWith("Business card "));
        assertEquals(8, ((ImageView) cell.findViewById(R.id.thumbnail)).getDrawable().getIntrinsicWidth());
    }

    private GridView search(MainActivity main, String word) {
        ((EditText) main.findViewById(R.id.search_query)).setText(word);
        main.findViewById(R.id.perform_lookup).performClick();
        // Results are delivered through the main looper, so it is idled before the grid is read.
        shadowOf(Looper.getMainLooper()).idle();
        return (GridView) main.findViewById(R.id.gridview);
    }

    @Test
    public void searchingAWordFindsTheCardsThatHoldItAndOpensThem() throws Exception {
        Uri card = scan("Andi Wijaya\nPT Maju Jaya\nandi@majujaya.example");
        scan("Rina Wati\nArchitect");
        TestHost.registered(server, "+6281234567");
        TestHost.prefs().edit().putBoolean("synced_profile", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Section 4 is the cards search; pending fragment transactions are run so its views exist
        // before they are used.
        main.result.setSelection(4, true);
        main.getSupportFragmentManager().executePendingTransactions();

        // "Maju" appears only in the first card's text, so it is the single result and opens that
        // card's Uri.
        GridView found = search(main, "Maju");
        assertEquals(1, found.getAdapter().getCount());
        shadowOf(found).performItemClick(0);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(DocumentActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(card, open.getData());

        // A word found in no card gives an empty grid.
        assertEquals(0, search(main, "Surabaya").getAdapter().getCount());
    }
}
