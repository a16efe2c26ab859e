/*
 * Shows caller information as an overlay window drawn above other apps and the lock screen. init,
 * used for a live call, and preview each inflate and attach a new window through initWindow, bind
 * its text and picture views, and make it visible. updateInfo later fills in lookup results on the
 * main thread, and deinit detaches the window. The view fields are set by init or preview, so one
 * of them must run before updateInfo or deinit. Window placement comes from gravity preferences,
 * with resource values as defaults.
 */
package id.telepon.android.caller;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jpardogo.android.googleprogressbar.library.GoogleProgressBar;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import id.telepon.android.CallerIDResult;
import id.telepon.android.R;
import id.telepon.android.blocker.CallBlockHelper;
import id.telepon.android.profile.ViewProfileActivity;
import id.telepon.android.util.Log;

import info.hoang8f.widget.FButton;

import java.io.File;

/**
 * This class will shows caller information via popup on the screen.
 */
public class PopupVisualizer implements ICallerIdVisualizer {

    private final static String TAG = PopupVisualizer.class.getSimpleName();

    /**
     * Root of the overlay; attached in initWindow and detached by deinit, or by a tap in preview
     * mode.
     */
    private ViewGroup mainLayout;

    private WindowManager windowManager;

    private GoogleProgressBar progress;

    /**
     * caller name or phone number
     */
    private TextView text;

    /**
     * caller location
     */
    private TextView location;

    private Context context;

    private Service service;

    /**
     * profile picture
     */
    private CircleImageView circleProfile;

    /**
     * Set by updateInfo from the lookup result; stays null until then, so a tap on the picture
     * before the lookup does nothing.
     */
    private String profileId;

    private SharedPreferences prefs;

    /**
     * Default value for vertical gravity of popup
     */
    int defaultPopupVerticalGravity;

    /**
     * Default value for horizontal gravity of popup
     */
    int defaultPopupHorizontalGravity;

    /**
     * block button
     */
    private FButton blockButton;

    /**
     * Prepare window
     */
    private void initWindow() {
        // Inflated with no parent because the window manager, not a view group, becomes its
        // parent.
        mainLayout = (ViewGroup) ((LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.popup_caller_pane, null);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        defaultPopupHorizontalGravity = context.getResources().getInteger(R.integer.default_popup_horizontal_gravity);
        defaultPopupVerticalGravity = context.getResources().getInteger(R.integer.default_popup_vertical_gravity);

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // The overlay spans the full width above other windows. Not focusable plus not touch modal
        // lets touches outside it reach the call screen below. The lock-screen flags let it appear
        // and wake the display while the phone is locked.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PRIORITY_PHONE,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);

        // The final gravity is the bitwise OR of a vertical and a horizontal value; for example
        // stored strings "48" (TOP) and "1" (CENTER_HORIZONTAL) give 49. Non-numeric strings make
        // parseInt throw.
        params.gravity = Gravity.NO_GRAVITY;

        String popupVerticalGravity = prefs.getString("popup_vertical_gravity", null);

        if (popupVerticalGravity == null) {
            params.gravity |= defaultPopupVerticalGravity;
        } else {
            params.gravity |= Integer.parseInt(popupVerticalGravity);
        }

        String popupHorizontalGravity = prefs.getString("popup_horizontal_gravity", null);

        if (popupHorizontalGravity == null) {
            params.gravity |= defaultPopupHorizontalGravity;
        } else {
            params.gravity |= Integer.parseInt(popupHorizontalGravity);
        }
        // The view stays hidden until init or preview finishes binding it and sets it visible.
        mainLayout.setVisibility(View.GONE);
        // A fixed height of 400 pixels overrides the WRAP_CONTENT passed above.
        params.height = 400;
        windowManager.addView(mainLayout, params);

        //screen-sized, translucent background
        DisplayMetrics displaymetrics = new DisplayMetrics();
        // The background bitmap is scaled to the whole display size, even though the window is
        // only 400 pixels tall.
        windowManager.getDefaultDisplay().getMetrics(displaymetrics);
        int height = displaymetrics.heightPixels;
        int width = displaymetrics.widthPixels;
        Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.background);

        Bitmap scaledBmp = Bitmap.createScaledBitmap(bmp, width, height, true);
        ImageView imageBackground = (ImageView) mainLayout.findViewById(R.id.main_background);
        imageBackground.setImageBitmap(scaledBmp);
        // An alpha of 200 out of 255 leaves the background about 78 percent opaque.
        imageBackground.getDrawable().setAlpha(200);
    }

    @Override
    public void init(final Service serviceContext, final Context context, final CallerIDResult info) {

        // Stored before initWindow, which reads this context to inflate views and get the window
        // manager.
        this.context = context;
        this.service = serviceContext;

        initWindow();

        //inner paneCall
        progress = (GoogleProgressBar) mainLayout.findViewById(R.id.indeterminate_progress);
        text = (TextView) mainLayout.findViewById(R.id.name);
        location = (TextView) mainLayout.findViewById(R.id.location);
        circleProfile = (CircleImageView) mainLayout.findViewById(R.id.profile_picture);
        // Tapping the picture opens the profile screen once a profile id is known. NEW_TASK is
        // needed because the start comes from a service rather than an activity. The popup is then
        // made invisible but stays attached.
        circleProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent dialogIntent = new Intent(context, ViewProfileActivity.class);
                dialogIntent.setAction(Intent.ACTION_VIEW);
                if (profileId == null || profileId.isEmpty()) {
                    Log.e(TAG, "profileId not found");
                    return;
                }
                Log.d(TAG, "Launching profile activity: " + profileId);
                dialogIntent.putExtra("profileId",
                        profileId);
                dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                serviceContext.getApplication().startActivity(dialogIntent);
                mainLayout.setVisibility(View.INVISIBLE);
            }
        });
        blockButton = (FButton)mainLayout.findViewById(R.id.block_button);
        // The number is captured at init time, so blocking uses the original number even after
        // updateInfo replaces the caller record.
        final String phoneNumberContext = info.getPhoneNumber();
        blockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "Block button pressed");
                // Blocks the number, confirms with a toast, then tries to hang up; a hangup
                // failure is only logged.
                new CallBlockHelper().block(view.getContext(),phoneNumberContext);
                Toast.makeText(context,phoneNumberContext+" has been included in blacklist",Toast.LENGTH_SHORT).show();
                try {
                    CallerIdHelper.hangupPhoneCall(context);
                } catch (Exception ex) {
                    Log.e(TAG, "Hangup error", ex);
                }

            }
        });
        //inisialisasikan disini
        text.setText(info.getPhoneNumber());
        location.setText(info.getLocation());
        // Shown only after the listeners and initial text are bound.
        mainLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void preview(Context context, final CallerIDResult info) {
        // Preview mode for settings: there is no service, the spinner is hidden and a tap removes
        // the window. getPicture must be non-null because it is passed straight to File; when no
        // such local file exists, a fixed remote portrait is loaded instead.
        this.context = context;
        initWindow();

        //inner paneCall
        progress = (GoogleProgressBar) mainLayout.findViewById(R.id.indeterminate_progress);
        progress.setVisibility(View.GONE);
        text = (TextView) mainLayout.findViewById(R.id.name);
        location = (TextView) mainLayout.findViewById(R.id.location);
        circleProfile = (CircleImageView) mainLayout.findViewById(R.id.profile_picture);
        File file = new File(info.getPicture());
        if (file.exists()) {
            Picasso.with(context).load(file).resize(100, 100).onlyScaleDown().into(circleProfile);
        } else {
            Picasso.with(context).load("https://randomuser.me/api/portraits/med/men/73.jpg").resize(100, 100).onlyScaleDown().into(circleProfile);
        }

        //inisialisasikan disini
        text.setText(info.getName());
        location.setText(info.getLocation());
        mainLayout.setVisibility(View.VISIBLE);
        mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the window directly, since preview has no deinit caller.
                windowManager.removeView(mainLayout);
            }
        });
    }

    @Override
    public void updateInfo(final CallerIDResult info) {

        // Assigned on the calling thread, the lookup's background thread, before posting; all view
        // changes run later on the main thread through the handler.
        profileId = info.getProfileId();
        //inisialisasikan disini
        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The name falls back to the phone number when it is null or empty. The
                    // picture shows default_profile while loading and if loading fails.
                    progress.setVisibility(View.GONE);
                    //Inflate UI Details
                    text.setText((info.getName() != null && !info.getName().isEmpty())
                            ? info.getName() : info.getPhoneNumber());
                    location.setText(info.getLocation());
                    //Populate pic

                    Picasso.with(context).load(info.getPicture())
                            .placeholder(R.drawable.default_profile)
                            .error(R.drawable.default_profile)
                            .into(circleProfile);
                } catch (Exception ex) {
                    // Any failure while binding is logged rather than thrown, so a bad field
                    // cannot crash the main thread.
                    Log.e(TAG, "Update info error", ex);
                }

            }
        });


    }

    @Override
    public void deinit() {

        // Detaches the overlay that initWindow added; windowManager and mainLayout are set only
        // there, so init must have run first.
        windowManager.removeView(mainLayout);
    }
}
