/*
 * Reads one row from the intent's URI into two edit fields and an image. On save, it writes the
 * edited title and text back to that same URI and closes. A missing or empty row closes the
 * activity before the save button is wired.
 */
package id.telepon.android.card;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.renard.ocr.DocumentContentProvider;

import id.telepon.android.R;
import roboguice.activity.RoboActivity;

/**
 * One business card, opened by its content URI: its picture, and its title and text, which the
 * user can correct and save.
 */
public class DocumentActivity extends RoboActivity {

    @Inject SharedPreferences sharedPreferences;

    private EditText title;
    private EditText text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_document);
        title = (EditText) findViewById(R.id.title);
        text = (EditText) findViewById(R.id.description);
        // The intent's data URI selects the single card; passing no projection returns all
        // columns.
        Cursor c = getContentResolver().query(getIntent().getData(), null, null, null, null);
        try {
            // A null cursor or an empty result finishes at once, and the finally block still
            // closes the cursor.
            if (c == null || !c.moveToFirst()) {
                finish();
                return;
            }
            title.setText(c.getString(c.getColumnIndex(DocumentContentProvider.TITLE)));
            text.setText(c.getString(c.getColumnIndex(DocumentContentProvider.OCR_TEXT)));
            String photo = c.getString(c.getColumnIndex(DocumentContentProvider.PHOTO_PATH));
            // The picture is decoded at full size from the stored path; without a path, the image
            // view keeps whatever its layout gives it.
            if (photo != null) {
                ((ImageView) findViewById(R.id.thumbnail)).setImageBitmap(BitmapFactory.decodeFile(photo));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        findViewById(R.id.action_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only title and text are written; the photo path stays as stored.
                ContentValues values = new ContentValues();
                values.put(DocumentContentProvider.TITLE, title.getText().toString());
                values.put(DocumentContentProvider.OCR_TEXT, text.getText().toString());
                // No selection is given, so the URI alone picks the row to update.
                getContentResolver().update(getIntent().getData(), values, null, null);
                Toast.makeText(DocumentActivity.this, "Business card saved", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }
}
