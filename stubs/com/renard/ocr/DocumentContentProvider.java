// Stand-in for Text Fairy's document store (not served by any registry): the scanned documents in
// one SQLite table (_id, title, ocr_text, photo_path, created), one row per document, served under
// CONTENT_URI and CONTENT_URI/<id>.
package com.renard.ocr;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class DocumentContentProvider extends ContentProvider {
    public static final String AUTHORITY = "id.telepon.android.documents";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/documents");

    public static final String TABLE = "documents";
    public static final String ID = "_id";
    public static final String TITLE = "title";
    public static final String OCR_TEXT = "ocr_text";
    public static final String PHOTO_PATH = "photo_path";
    public static final String CREATED = "created";

    private static final int DOCUMENTS = 1;
    private static final int DOCUMENT = 2;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "documents", DOCUMENTS);
        MATCHER.addURI(AUTHORITY, "documents/#", DOCUMENT);
    }

    private SQLiteOpenHelper helper;

    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, "documents.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + TITLE + " TEXT, " + OCR_TEXT + " TEXT, " + PHOTO_PATH + " TEXT, " + CREATED + " INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        helper = new Helper(getContext());
        com.renard.util.Util.init(getContext());
        return true;
    }

    private String where(Uri uri, String selection) {
        if (MATCHER.match(uri) == DOCUMENT) {
            String byId = ID + "=" + ContentUris.parseId(uri);
            return selection == null ? byId : byId + " AND (" + selection + ")";
        }
        return selection;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor c = helper.getReadableDatabase().query(TABLE, projection, where(uri, selection), selectionArgs, null, null,
                sortOrder == null ? CREATED + " DESC" : sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), CONTENT_URI);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return MATCHER.match(uri) == DOCUMENT ? "vnd.android.cursor.item/document" : "vnd.android.cursor.dir/document";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (!values.containsKey(CREATED)) {
            values.put(CREATED, System.currentTimeMillis());
        }
        long id = helper.getWritableDatabase().insert(TABLE, null, values);
        getContext().getContentResolver().notifyChange(CONTENT_URI, null);
        return ContentUris.withAppendedId(CONTENT_URI, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int n = helper.getWritableDatabase().delete(TABLE, where(uri, selection), selectionArgs);
        getContext().getContentResolver().notifyChange(CONTENT_URI, null);
        return n;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int n = helper.getWritableDatabase().update(TABLE, values, where(uri, selection), selectionArgs);
        getContext().getContentResolver().notifyChange(CONTENT_URI, null);
        return n;
    }
}
