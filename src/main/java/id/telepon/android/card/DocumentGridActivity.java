/*
 * Shows every business card in a grid and opens DocumentActivity with the tapped card's URI.
 * refresh installs a BusinessCardSearchAdapter with an empty query, loads each thumbnail during
 * bind and sizes the columns. A SCAN start opens a picture chooser once. Its result goes through
 * addCard, which copies the picture, checks that it decodes, inserts a row and makes its
 * thumbnail; then the new card opens and the grid reloads.
 */
package id.telepon.android.card;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.google.inject.Inject;
import com.renard.ocr.DocumentContentProvider;
import com.renard.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.Date;

import id.telepon.android.AppConsts;
import id.telepon.android.R;
import id.telepon.android.adapter.BusinessCardSearchAdapter;
import id.telepon.android.util.Log;
import roboguice.activity.RoboActivity;

/**
 * Every business card in a grid; a tap opens the card. Started with the action "SCAN", it first
 * asks for a picture of a card, which becomes a new card.
 */
public class DocumentGridActivity extends RoboActivity {

    private static final String TAG = DocumentGridActivity.class.getSimpleName();
    /**
     * Ties the chooser's result back to onActivityResult.
     */
    public static final int REQUEST_PICTURE = 2001;

    @Inject SharedPreferences preferences;

    private GridView grid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_document_grid);
        grid = (GridView) findViewById(R.id.gridview);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The grid's item id is the card's row id, appended to the provider URI.
                open(ContentUris.withAppendedId(DocumentContentProvider.CONTENT_URI, id));
            }
        });
        refresh();
        // Skipped when state is being restored, so a rotation does not open the chooser again.
        if (savedInstanceState == null && "SCAN".equals(getIntent().getAction())) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            startActivityForResult(Intent.createChooser(pick, "Scan business card"), REQUEST_PICTURE);
        }
    }

    private void refresh() {
        // The empty query becomes the pattern %%, which matches every card with a non-null title
        // or text.
        grid.setAdapter(new BusinessCardSearchAdapter(this, R.layout.document_element, "") {
            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                super.bindView(view, context, cursor);
                // Browse shows each card's thumbnail at once.
                DocumentViewHolder holder = (DocumentViewHolder) view.getTag();
                holder.gridElement.setImage(Util.getDocumentThumbnail(holder.documentId));
            }
        });
        final int[] outNum = new int[1];
        // Returns the column width and writes the column count into outNum[0].
        grid.setColumnWidth(Util.determineThumbnailSize(this, outNum));
        grid.setNumColumns(outNum[0]);
    }

    private void open(Uri uri) {
        startActivity(new Intent(this, DocumentActivity.class).setData(uri));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or empty pick is ignored.
        if (requestCode == REQUEST_PICTURE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            try {
                // The card opens first and the grid reloads behind it. Any failure in copying,
                // decoding or inserting is only logged.
                open(addCard(data.getData()));
                refresh();
            } catch (Exception e) {
                Log.e(TAG, "Unable to add business card", e);
            }
        }
    }

    /**
     * Keeps a copy of the picture and its thumbnail, and adds the card with a dated title and no
     * text yet.
     */
    Uri addCard(Uri picture) throws Exception {
        // Pictures are kept under the app's private files directory; mkdirs does nothing when the
        // directory already exists.
        File dir = new File(getFilesDir(), AppConsts.IMAGE_DIRECTORY);
        dir.mkdirs();
        // Named by the current time in milliseconds, so picks made at different moments get
        // different files.
        File copy = new File(dir, System.currentTimeMillis() + ".jpg");
        InputStream in = getContentResolver().openInputStream(picture);
        OutputStream out = new FileOutputStream(copy);
        try {
            byte[] buf = new byte[8192];
            int n;
            // Copies in 8 KB chunks until read returns no more bytes; both streams close even when
            // copying throws.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
        // Decoding the copy checks that it is a picture before any row is added.
        Bitmap bitmap = BitmapFactory.decodeFile(copy.getPath());
        if (bitmap == null) {
            throw new IllegalArgumentException("Not a picture: " + picture);
        }
        ContentValues values = new ContentValues();
        // The title uses the default locale's date and time format, and the text starts empty for
        // later editing.
        values.put(DocumentContentProvider.TITLE, "Business card " + DateFormat.getDateTimeInstance().format(new Date()));
        values.put(DocumentContentProvider.OCR_TEXT, "");
        values.put(DocumentContentProvider.PHOTO_PATH, copy.getPath());
        Uri uri = getContentResolver().insert(DocumentContentProvider.CONTENT_URI, values);
        // The thumbnail is keyed by the new row's id, parsed from the URI that insert returns.
        Util.createThumbnail((int) ContentUris.parseId(uri), bitmap);
        return uri;
    }
}
