/*
 * A full-screen incoming call screen driven through static state that it shares with its callers.
 * While no activity is running, init stores the context and preview mode and inflates a layout
 * ahead of time, so views can be filled before the activity exists. onCreate adopts that layout or
 * inflates its own, and records itself in instance. show, hide and cleanUp act on instance, and
 * show starts the activity after a delay when none is running. onCreate also lifts the keyguard
 * and sets window flags so the screen appears over the lock screen and keeps the display on.
 */
package id.telepon.android.caller;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.google.inject.Inject;

import id.telepon.android.R;
import id.telepon.android.util.Log;

import roboguice.activity.RoboActivity;

public class IncomingCallActivity extends RoboActivity {
    private static final String TAG = IncomingCallActivity.class.getSimpleName();
    static boolean isPreview;
    static Context currentContext;
    /**
     * Consumed by onCreate, which sets it back to null, so each pre-inflated layout is shown by
     * only one activity.
     */
    static ViewGroup preCreatedLayout;
    /**
     * Set in onCreate and cleared only by cleanUp; while it is null, the static methods treat the
     * activity as not running.
     */
    public static IncomingCallActivity instance;
    @Inject
    LayoutInflater layoutInflater;
    ViewGroup toastLayout;
    /**
     * The lock lifted in onCreate; onDestroy lets it return once the call screen is gone.
     */
    KeyguardManager.KeyguardLock keyguardlock;

    public static void init(Context ctx, boolean pIsPreview) {
        currentContext = ctx;
        isPreview = pIsPreview;
        if (instance == null) {
            // While an activity is running, no layout is inflated, and getMainLayout returns that
            // activity's own layout.
            preCreatedLayout = (ViewGroup) LayoutInflater.from(ctx).inflate(R.layout.activity_incoming_call, null);
        } else {
            Log.d(TAG, "Rejected activity init, instance is not null!");
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super.onBackPressed already finishes the activity; in preview mode cleanUp also clears
        // instance.
        if (isPreview) {
            cleanUp();
        }
    }

    public static void cleanUp() {
        if (instance != null) {
            Log.d(TAG, "Cleanup");
            instance.finish();
            // Cleared right after finish so later show, hide or getMainLayout calls no longer
            // reach the finishing activity.
            instance = null;
        }


    }

    /**
     * Returns the running activity's layout, otherwise the pre-inflated one, which is null if init
     * has not inflated one.
     */
    public static ViewGroup getMainLayout() {
        ViewGroup toastLayout;

        if (instance != null) {
            Log.d(TAG, "getMainLayout");
            toastLayout = instance.toastLayout;
        } else {
            Log.d(TAG, "getMainLayout returns pre created layout, instance not found");
            toastLayout = preCreatedLayout;
        }
        return toastLayout;
    }

    // delay before starting the activity when no instance exists yet
    private static final int activity_start_timeout = 2000;

    public static void show() {
        if (instance != null) {
            Log.d(TAG, "show");
            instance.toastLayout.setVisibility(View.VISIBLE);
        } else {
            // No running instance: start the activity after a delay

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    Intent i = new Intent(currentContext, IncomingCallActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    currentContext.startActivity(i);
                    Log.d(TAG, "Activity started");
                }
            }, activity_start_timeout);

        }

    }

    public static void hide() {
        if (instance != null) {
            Log.d(TAG, "hide");
            instance.toastLayout.setVisibility(View.GONE);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        try {

            Log.d(TAG, "Initializing");


            super.onCreate(savedInstanceState);


            KeyguardManager keyMgr = (KeyguardManager) this.getSystemService(Context.KEYGUARD_SERVICE);
            keyguardlock = keyMgr.newKeyguardLock("Removing guard");
            // The keyguard is lifted only while it restricts input, and only until onDestroy.
            if (keyMgr.inKeyguardRestrictedInputMode()) {
                // Passing null skips any result callback; the lock is then disabled until
                // onDestroy re-enables it.
                keyMgr.exitKeyguardSecurely(null);
                keyguardlock.disableKeyguard();
            }

            // Set before the window and content are set up, so a later exception in this block
            // still leaves instance pointing here.
            instance = this;

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

            // requestWindowFeature must come before setContentView, which is why the content is
            // set only after it.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

            // preCreatedLayout is null when init was not called, or when it ran while an activity
            // was already running.
            if (preCreatedLayout == null) {
                toastLayout = (ViewGroup) layoutInflater.inflate(R.layout.activity_incoming_call, null);
                setContentView(toastLayout);
            } else {
                toastLayout = preCreatedLayout;
                setContentView(preCreatedLayout);
                preCreatedLayout = null;
            }

            Display display = this.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.background);
            // Stretched to the display size in pixels, so the image's aspect ratio is not kept.
            bmp = Bitmap.createScaledBitmap(bmp, size.x, size.y, true);

            ImageView iv_background = (ImageView) findViewById(R.id.main_background);
            iv_background.setImageBitmap(bmp);

            Log.d(TAG, "Done");


        } catch (Exception e) {
            // Failures in any step are only logged, and the activity stays open with whatever was
            // set up before the failure.
            Log.d(TAG, e.toString());
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // keyguardlock is null only if onCreate threw before creating it.
        if (keyguardlock != null) {
            keyguardlock.reenableKeyguard();
        }
        super.onDestroy();
    }
}
