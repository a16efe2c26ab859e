/*
 * Uses a single SQLite table. store inserts a message together with its arrival time and returns
 * the new row id, and retrieve reads the text back by that id.
 */
package id.telepon.android.push;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Keeps the text of each received push message under the row id that its notification carries.
 */
public class PushDatabaseHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "push";
    private static final int DB_VERSION = 1;

    public PushDatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet. With AUTOINCREMENT, SQLite never
        // reuses an id, even after rows are deleted.
        db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, message TEXT, received INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Returns the new row's id.
     */
    public int store(String message) {
        ContentValues values = new ContentValues();
        values.put("message", message);
        // Wall-clock milliseconds at the moment of insertion.
        values.put("received", System.currentTimeMillis());
        // SQLiteDatabase.insert returns the id as a long, which is narrowed here to int.
        return (int) getWritableDatabase().insert("messages", null, values);
    }

    /**
     * Returns the stored text, or null for an unknown id.
     */
    public String retrieve(int id) {
        // The id is bound as a selection argument. Since _id is the primary key, at most one row
        // matches, and the finally block closes the cursor on both outcomes.
        Cursor c = getReadableDatabase().query("messages", new String[]{"message"}, "_id = ?",
                new String[]{String.valueOf(id)}, null, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }
}
