/*
 * Serves contact and call-log rows through content providers registered under the platform's
 * authorities, so the app's resolver queries reach these lists. The rows live in static lists
 * shared by every test in the JVM, which is why reset exists. Each query builds a MatrixCursor
 * from those lists, filling the requested columns it knows and null elsewhere.
 */
package id.telepon.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** The phone's own data in tests: its contacts and its call log, each a small content provider. */
public class TestDevice {

    /** Makes these the phone's contacts: name, number, name, number, ... */
    public static void contacts(String... nameAndNumber) {
        // Replaces the rows rather than appending. Arguments must come in pairs: an odd count
        // throws on the missing number.
        Contacts.rows.clear();
        for (int i = 0; i < nameAndNumber.length; i += 2) {
            Contacts.rows.add(new Object[]{nameAndNumber[i], nameAndNumber[i + 1]});
        }
        // The provider reads the static list on every query, so it serves the rows added above.
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
    }

    /** Adds a call to the phone's call log. */
    public static void call(String number, int type, int presentation) {
        // Each added call is dated a minute before the previous one: the first at now, the third
        // at now minus 120000 ms. The row layout is number, type, date, presentation.
        CallLogProvider.rows.add(new Object[]{number, type, System.currentTimeMillis() - CallLogProvider.rows.size() * 60000L, presentation});
        Robolectric.buildContentProvider(CallLogProvider.class).create(CallLog.AUTHORITY);
    }

    /**
     * Clears both static lists, which otherwise carry over from one test to the next.
     */
    public static void reset() {
        Contacts.rows.clear();
        CallLogProvider.rows.clear();
    }

    /**
     * Serves queries only; every write throws UnsupportedOperationException.
     */
    private abstract static class ReadOnly extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException();
        }
    }

    public static class Contacts extends ReadOnly {
        static final List<Object[]> rows = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The first path segment picks the mode. With phone_lookup, only rows whose number
            // PhoneNumberUtils.compare matches to the last segment are returned; any other path
            // returns every row. The URI must have a path and projection must be non-null.
            boolean lookup = uri.getPathSegments().get(0).equals("phone_lookup");
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 0; i < rows.size(); i++) {
                Object[] row = rows.get(i);
                if (lookup && !PhoneNumberUtils.compare((String) row[1], uri.getLastPathSegment())) {
                    continue;
                }
                Object[] values = new Object[projection.length];
                for (int c = 0; c < projection.length; c++) {
                    String column = projection[c];
                    // display_name maps to the name, data1 or number to the number, and _id to the
                    // row index as a long; any other column gets null.
                    values[c] = column.equals("display_name") ? row[0]
                            : column.equals("data1") || column.equals("number") ? row[1]
                            : column.equals("_id") ? (Object) (long) i : null;
                }
                cursor.addRow(values);
            }
            return cursor;
        }
    }

    public static class CallLogProvider extends ReadOnly {
        static final List<Object[]> rows = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // Selection and sort order are ignored, so rows come back in the order they were
            // added, which the dates in call make newest first.
            for (Object[] row : rows) {
                Object[] values = new Object[projection.length];
                for (int c = 0; c < projection.length; c++) {
                    String column = projection[c];
                    values[c] = column.equals(CallLog.Calls.NUMBER) ? row[0] : column.equals(CallLog.Calls.TYPE) ? row[1]
                            : column.equals(CallLog.Calls.DATE) ? row[2] : column.equals(CallLog.Calls.NUMBER_PRESENTATION) ? row[3] : null;
                }
                cursor.addRow(values);
            }
            return cursor;
        }
    }
}
