/*
 * Shows a camera QR scanner and returns the first code it reads to the calling activity. onCreate
 * inflates the layout holding the QRCodeReaderView and registers this activity as its read
 * listener. onResume and onPause start and stop the camera. onQRCodeRead vibrates, stores the text
 * under RESULT_EXTRA_STR as a RESULT_OK result and finishes. If the layout cannot be inflated,
 * cameraNotFound shows an error dialog instead.
 */
package id.telepon.android.scanner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;

import id.telepon.android.R;
import id.telepon.android.util.Log;

import roboguice.activity.RoboActionBarActivity;
import roboguice.inject.InjectView;

public class ScanQrActivity extends RoboActionBarActivity implements QRCodeReaderView.OnQRCodeReadListener {

    private static final String TAG = ScanQrActivity.class.getSimpleName();

    /**
     * Filled from the layout by RoboGuice after setContentView. It stays null when inflation
     * fails, which is why onResume and onPause check it.
     */
    @InjectView(R.id.qr_scanner)
    private QRCodeReaderView mydecoderview;

    /**
     * Extra key from which the caller reads the scanned text.
     */
    public static final String RESULT_EXTRA_STR = "data";

    /** Handle item selection */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the scanner without setting a result, so the caller gets
        // RESULT_CANCELED. Returning true marks every menu item as handled.
        switch (item.getItemId())
        {
            case android.R.id.home: {
                finish();
                break;
            }
            default:
                break;
        }
        return true;
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The camera preview runs only while the activity is in the foreground. onPause stops it
        // again. Without a camera there is no reader view.
        if (mydecoderview != null) {
            mydecoderview.startCamera();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mydecoderview != null) {
            mydecoderview.stopCamera();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_scanqr);
        } catch (RuntimeException e) {
            // QRCodeReaderView's constructor throws when the phone has no camera.
            cameraNotFound();
            // Returning here skips the toolbar and listener setup, both of which need the view
            // that failed to inflate.
            return;
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mydecoderview.setOnQRCodeReadListener(this);
    }

    @Override
    public void onQRCodeRead(String text, PointF[] points) {
        Log.d(TAG, "QR Code found " + text);
        // The pattern below waits 0 ms, vibrates 300 ms, pauses 500 ms and vibrates 300 ms again;
        // -1 means it does not repeat.
        Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrate twice briefly
        v.vibrate(new long[]{0, 300, 500, 300}, -1);
        Intent res = new Intent();
        res.putExtra(RESULT_EXTRA_STR, text);
        // Set the resultdata
        setResult(Activity.RESULT_OK, res);

        // Finishing right after the first read hands the result back to the caller immediately.
        finish();
    }

    public void QRCodeNotFoundOnCamImage() {

    }

    /**
     * The activity stays open behind the dialog but has no scanner view; nothing is returned to
     * the caller.
     */
    public void cameraNotFound() {
        Log.e(TAG, "An error has occurred when trying to scan QR code.");
        new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
                .setTitleText("Scan QR Code")
                .setContentText("An error has occurred when trying to scan QR code.")
                .show();
    }
}
