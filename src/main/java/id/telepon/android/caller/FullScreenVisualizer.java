/*
 * Shows caller info full screen through the static layout and lifecycle calls of
 * IncomingCallActivity. init gets the activity's layout, fills in the number and location, wires
 * the block, accept and reject buttons and shows the screen. updateInfo later hides the progress
 * bar and fills in name, number, location and picture on the main thread, and deinit finishes the
 * activity. preview fills the layout from known info and starts the activity directly, and a tap
 * on the layout closes it. Views are looked up again on each init or preview, so updateInfo writes
 * into the layout fetched last.
 */
package id.telepon.android.caller;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jpardogo.android.googleprogressbar.library.GoogleProgressBar;
import com.squareup.picasso.Picasso;

import id.telepon.android.CallerIDResult;
import id.telepon.android.R;
import id.telepon.android.blocker.CallBlockHelper;
import id.telepon.android.util.Log;

import info.hoang8f.widget.FButton;

import java.io.File;

/**
 * Caller ID visualizer which uses fullscreen style notification
 */

public class FullScreenVisualizer implements ICallerIdVisualizer {

    private static final String TAG = FullScreenVisualizer.class.getSimpleName();

    private GoogleProgressBar progress;
    private TextView text;
    private TextView phoneNo;
    private TextView location;
    private ImageView circleProfile;
    private ViewGroup mainLayout;
    private FButton blockButton;
    private FButton acceptButton;
    private FButton rejectButton;
    private Service service;
    private String profileId;
    private Context context;


    @Override
    public void init(final Service service, final Context context, final CallerIDResult info) {

        this.context = context;
        this.service = service;

        // Must come before getMainLayout: with no running activity, init inflates the layout that
        // getMainLayout then returns; otherwise the running activity's layout is returned.
        IncomingCallActivity.init(context, false);
        mainLayout = IncomingCallActivity.getMainLayout();

        // Initializing views
        circleProfile = (ImageView) mainLayout.findViewById(R.id.profile_picture);

        text = (TextView) mainLayout.findViewById(R.id.name);
        phoneNo = (TextView) mainLayout.findViewById(R.id.phone_no);
        location = (TextView) mainLayout.findViewById(R.id.location);
        // The name field shows the number until updateInfo supplies a name.
        text.setText(info.getPhoneNumber());
        location.setText(info.getLocation());


        blockButton = (FButton) mainLayout.findViewById(R.id.block_button);

        // Captured as a final local so the block handler keeps this call's number after later init
        // calls replace the fields.
        final String phoneNumberContext = info.getPhoneNumber();
        blockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "Block button pressed");
                CallBlockHelper callBlockHelper = new CallBlockHelper();
                // The number is blocked and the toast shown before hanging up, so a failed hangup
                // is only logged and leaves the block in place.
                callBlockHelper.block(view.getContext(),phoneNumberContext);
                Toast.makeText(context, phoneNumberContext +" has been included in blacklist", Toast.LENGTH_SHORT).show();
                try {
                    CallerIdHelper.hangupPhoneCall(context);
                } catch (Exception ex) {
                    Log.e(TAG, "Hangup error", ex);
                }
            }
        });

        acceptButton = (FButton) mainLayout.findViewById(R.id.accept_button);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "Accept button pressed");
                try {
                    // hide and cleanUp run only when answerPhoneCall does not throw; after a
                    // failure the screen stays up.
                    CallerIdHelper.answerPhoneCall(context);
                    IncomingCallActivity.hide();
                    IncomingCallActivity.cleanUp();
                } catch (Exception ex) {
                    Log.e(TAG, "Answering call error", ex);
                }
            }
        });


        rejectButton = (FButton) mainLayout.findViewById(R.id.reject_button);
        rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "Reject button pressed");
                try {
                    // Rejecting only ends the call and leaves this screen as it is.
                    CallerIdHelper.hangupPhoneCall(context);
                } catch (Exception ex) {
                    Log.e(TAG, "Rejecting call error", ex);
                }
            }
        });

        progress = (GoogleProgressBar) mainLayout.findViewById(R.id.indeterminate_progress);

        // Shows the layout at once if the activity is running; otherwise IncomingCallActivity
        // starts it after its delay.
        IncomingCallActivity.show();

    }

    @Override
    public void preview(final Context context, final CallerIDResult info) {

        // true puts the activity in preview mode, where the back button also runs cleanUp.
        IncomingCallActivity.init(context, true);
        mainLayout = IncomingCallActivity.getMainLayout();

        // Initializing views
        circleProfile = (ImageView) mainLayout.findViewById(R.id.profile_picture);

        text = (TextView) mainLayout.findViewById(R.id.name);
        phoneNo = (TextView) mainLayout.findViewById(R.id.phone_no);
        location = (TextView) mainLayout.findViewById(R.id.location);
        text.setText(info.getName());
        phoneNo.setText(info.getPhoneNumber());
        location.setText(info.getLocation());


        progress = (GoogleProgressBar) mainLayout.findViewById(R.id.indeterminate_progress);
        // Preview has all its info already, so the loading indicator is hidden from the start.
        progress.setVisibility(View.GONE);

        // getPicture is treated as a local file path; a missing file falls back to a fixed remote
        // portrait.
        File file = new File(info.getPicture());
        if (file.exists()) {
            Picasso.with(context).load(file).into(circleProfile);
        } else {
            Picasso.with(context).load("https://randomuser.me/api/portraits/med/men/73.jpg").into(circleProfile);
        }

        // Made visible here because preview starts the activity itself and does not go through
        // IncomingCallActivity.show.
        mainLayout.setVisibility(View.VISIBLE);
        mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IncomingCallActivity.cleanUp();
            }
        });

        Intent i = new Intent(context, IncomingCallActivity.class);
        // SINGLE_TOP reuses the activity when it is already on top, and NEW_TASK allows starting
        // it from a context that is not an activity.
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);

    }

    @Override
    public void updateInfo(final CallerIDResult info) {
        profileId = info.getProfileId();

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Exceptions from the view updates, such as a NullPointerException when init or
                // preview never set the views, are only logged so the main thread is not crashed.
                try {
                    progress.setVisibility(View.GONE);
                    text.setText(info.getName());
                    phoneNo.setText(info.getPhoneNumber());
                    location.setText(info.getLocation());
                    Picasso.with(context)
                            .load(info.getPicture())
                            .placeholder(R.drawable.default_profile)
                            .error(R.drawable.default_profile)
                            .into(circleProfile);
                } catch (Exception ex) {
                    Log.e(TAG, "Update info error", ex);
                }
            }
        });

    }

    @Override
    public void deinit() {
        // Finishes the running activity; with none running it does nothing.
        IncomingCallActivity.cleanUp();
    }


}
