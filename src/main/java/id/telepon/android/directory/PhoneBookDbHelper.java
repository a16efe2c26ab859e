/*
 * Keeps a local SQLite table of directory entries, each tagged with a country, and fills it from a
 * CSV asset. The constructor also stores the directory that holds the database file in
 * AppConsts.PHONEBOOK_DB_PATH, so that path is set as soon as any helper is created.
 * createDataBase fills the table once, or refills it on request, inside a single transaction.
 * findEntries then searches the table by country and part of a name.
 */
package id.telepon.android.directory;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import id.telepon.android.AppConsts;

/**
 * The phone book shipped with the app (assets/phonebook.csv: country ISO code, name, phone number
 * per line), loaded into a database where the host keeps the app's databases.
 */
public class PhoneBookDbHelper extends SQLiteOpenHelper {

    private static final String ASSET = "phonebook.csv";

    private final Context context;

    public PhoneBookDbHelper(Context context) {
        super(context, AppConsts.PHONEBOOK_DB_NAME, null, AppConsts.PHONEBOOK_DB_VERSION);
        this.context = context;
        // getParent drops the file name, and the trailing slash lets a file name be appended
        // directly.
        AppConsts.PHONEBOOK_DB_PATH = context.getDatabasePath(AppConsts.PHONEBOOK_DB_NAME).getParent() + "/";
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE phonebook (_id INTEGER PRIMARY KEY AUTOINCREMENT, country TEXT, name TEXT, phone TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change discards every row, and the table comes back empty. The next
        // createDataBase then sees a count of zero and reloads it even without overwrite.
        db.execSQL("DROP TABLE IF EXISTS phonebook");
        onCreate(db);
    }

    /**
     * Loads the shipped phone book; with overwrite, the entries already there are replaced.
     */
    public void createDataBase(boolean overwrite) throws IOException {
        SQLiteDatabase db = getWritableDatabase();
        // Without overwrite, a table that already holds at least one row is left as it is; an
        // empty table is always loaded.
        if (!overwrite && count(db) > 0) {
            return;
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(ASSET), "UTF-8"));
        // The delete and all the inserts share one transaction. If reading the asset fails midway,
        // endTransaction runs without setTransactionSuccessful, the whole load rolls back and the
        // old rows stay.
        db.beginTransaction();
        try {
            db.delete("phonebook", null, null);
            String line;
            while ((line = reader.readLine()) != null) {
                // The limit of 3 keeps any commas inside the phone field: "ID, Kantor Pos,
                // 021,555" gives the phone "021,555". A line with fewer than two commas is skipped
                // silently.
                String[] fields = line.split(",", 3);
                if (fields.length < 3) {
                    continue;
                }
                ContentValues values = new ContentValues();
                values.put("country", fields[0].trim());
                values.put("name", fields[1].trim());
                values.put("phone", fields[2].trim());
                db.insert("phonebook", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            reader.close();
        }
    }

    private static long count(SQLiteDatabase db) {
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM phonebook", null);
        try {
            // Returns 0 when the query yields no row.
            return c.moveToFirst() ? c.getLong(0) : 0;
        } finally {
            c.close();
        }
    }

    /**
     * The names of the country's entries that contain the text (all of them for an empty text),
     * at most limit of them, in name order.
     */
    public List<String[]> findEntries(String country, String text, int limit) {
        List<String[]> entries = new ArrayList<>();
        // Each returned array is {name, phone}, not just the name. An empty text becomes "%%",
        // which matches every name. SQLite's LIKE ignores ASCII case by default, so "ani" matches
        // "Ani", while country must match exactly.
        Cursor c = getReadableDatabase().query("phonebook", new String[]{"name", "phone"},
                "country = ? AND name LIKE ?", new String[]{country, "%" + text + "%"},
                null, null, "name", String.valueOf(limit));
        try {
            while (c.moveToNext()) {
                entries.add(new String[]{c.getString(0), c.getString(1)});
            }
        } finally {
            c.close();
        }
        return entries;
    }
}
