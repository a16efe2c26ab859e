/*
 * Shows the user's own vCard as a QR code. Each time the screen becomes visible, a background task
 * reads the vCard file from the app's private "profile" directory and turns its text into a bitmap
 * with QrCodeUtil. The task then posts the bitmap to the image view on the main thread. A progress
 * dialog covers the wait and is dismissed on both success and failure; a failure shows an error
 * dialog with the exception message.
 */
package id.telepon.android.profile;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ImageView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import id.telepon.android.R;
import id.telepon.android.util.Log;
import id.telepon.android.util.QrCodeUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import roboguice.activity.RoboActionBarActivity;
import roboguice.inject.InjectView;

public class ShowProfileQrActivity extends RoboActionBarActivity {

    private static final String TAG = CreateProfileActivity.class.getSimpleName();

    @InjectView(R.id.qrcode)
    ImageView qrCode;

    /**
     * The ProgressDialog is created and shown on the calling main thread. The anonymous AsyncTask
     * does the file and QR work off that thread and reaches the view and dialogs only through
     * runOnUiThread.
     */
    private void generateProfileQr() {

        final ProgressDialog progress = new ProgressDialog(this);
        progress.setTitle("QR Code");
        progress.setMessage("Preparing QR code");
        progress.show();

        AsyncTask myTask = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {

                try {
                    File vcardFile = new File(getDir
                            ("profile", Context.MODE_PRIVATE), "vcard.vcf");
                    StringBuilder text = new StringBuilder();
                    try {
                        BufferedReader br = new BufferedReader(new FileReader
                                (vcardFile));
                        String line;

                        // Every line read gets a '\n' added, so the text always ends in a newline
                        // even if the file did not; a file holding "A" and "B" on two lines
                        // becomes "A\nB\n".
                        while ((line = br.readLine()) != null) {
                            text.append(line);
                            text.append('\n');
                        }
                        br.close();
                    } catch (IOException e) {
                        // A missing or unreadable vCard ends in the error dialog below.
                        throw e;
                    }

                    Log.d(TAG, "Vcard = " + text.toString());

                    final Bitmap qr = QrCodeUtil.generateQrCode(text
                            .toString());

                    // doInBackground runs on a worker thread, and views may only be changed on the
                    // main thread, so the bitmap and the dismissal are posted there.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            qrCode.setImageBitmap(qr);
                            progress.dismiss();
                        }
                    });
                } catch (Exception ex) {
                    // Catches any failure from opening, reading or encoding, including a missing
                    // vCard file, so the progress dialog is never left open.
                    Log.e(TAG, "Error generating QR " + ex.getMessage());
                    final String message = ex.getMessage();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.dismiss();
                            new SweetAlertDialog(ShowProfileQrActivity.this, SweetAlertDialog
                                    .ERROR_TYPE)
                                    .setTitleText("QR Code")
                                    .setContentText("Cannot generate " +
                                            "QR: " + message)
                                    .show();
                        }
                    });
                }

                return true;
            }
        };
        // The three null arguments reach doInBackground as its params array, which the task never
        // reads.
        myTask.execute(null, null, null);
    }

    /**
     * onStart runs every time the activity becomes visible, so the QR code is rebuilt after
     * returning from another screen, and any vCard change shows up.
     */
    @Override
    protected void onStart() {
        super.onStart();
        generateProfileQr();
    }

    /**
     * The Up arrow closes the screen. Every item is reported as handled, because the method always
     * returns true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_showqr);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The null check guards the Up arrow setup in case no action bar was installed.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }
}
