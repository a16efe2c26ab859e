/*
 * Shows a floating bubble during an outgoing call with the dialed number, then swaps in the
 * looked-up name and picture. init inflates the bubble layout, wires a tap on the name to open
 * OutgoingContextActivity, and hands the view to FreeView to display. updateInfo stores the
 * profile id and posts the view changes to the main looper, and deinit dismisses the FreeView.
 * init must run before updateInfo, because updateInfo writes to the views that init creates. A tap
 * only launches the activity once updateInfo has set a non-empty profile id.
 */
package id.telepon.android.outgoing;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import id.telepon.android.CallerIDResult;
import id.telepon.android.R;
import id.telepon.android.caller.ICallerIdVisualizer;
import id.telepon.android.popup.FreeView;
import id.telepon.android.util.Log;

public class OutgoingBubbleVisualizer implements ICallerIdVisualizer {


    private static final String TAG = OutgoingBubbleVisualizer.class.getSimpleName();
    /**
     * Kept from init for use by the click handler and by Picasso in updateInfo.
     */
    private Context context;
    private Service service;

    private CircleImageView imageView;
    private TextView tvName;

    /**
     * Written by updateInfo and read by the name click handler; it stays null until a lookup
     * result supplies one.
     */
    private String profileId;
    ICallerIdVisualizer visualizer;

    @Override
    public void init(final Service service, Context ctx, CallerIDResult info) {
        this.context = ctx;
        this.service = service;

        LayoutInflater inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // No parent is passed; the inflated view is handed to FreeView below instead of a layout.
        View contentView = inflater.inflate(R.layout.popup_caller_outgoing_bubble, null);

        imageView = (CircleImageView) contentView.findViewById(R.id.profile_picture);
        tvName = (TextView) contentView.findViewById(R.id.name);

        // The dialed number is shown until updateInfo replaces it with a name.
        tvName.setText(info.getPhoneNumber());

        tvName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final Intent dialogIntent = new Intent(context, OutgoingContextActivity.class);
                dialogIntent.setAction(Intent.ACTION_VIEW);
                // Without a profile id there is nothing to open, so the tap is only logged.
                if (profileId != null && !profileId.isEmpty()) {
                    Log.d(TAG, "Launching action activity: " + profileId);
                    dialogIntent.putExtra("profileId", profileId);
                    // NEW_TASK is required because the activity is started from the service's
                    // application and not from an activity.
                    dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    service.getApplication().startActivity(dialogIntent);
                } else {
                    Log.e(TAG, "profileId not found");
                }
            }
        });

        // FreeView is driven through static calls in this order: options, init with the context,
        // the view, then show.
        FreeView.dismissOnBackground(false);
        FreeView.init(ctx);
        FreeView.withView(contentView);
        FreeView.showFreeView(new FreeView.FreeViewListener() {
            @Override public void onShow() { }
            @Override public void onDismiss() {}
            @Override
            public void onClick() {

            }
        });
    }

    @Override
    public void preview(Context context, CallerIDResult callerIDResult) {

    }

    @Override
    public void updateInfo(final CallerIDResult callerIdInfo) {
        profileId = callerIdInfo.getProfileId();
        // A Handler on the main looper moves the view updates onto the UI thread, since the
        // service calls this from its lookup task's background thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Falls back to the phone number when the name is null or empty; for example, a
                // result with name "" keeps showing the dialed number.
                tvName.setText((callerIdInfo.getName() != null && !callerIdInfo.getName().isEmpty())?callerIdInfo.getName():callerIdInfo.getPhoneNumber());

                // Picasso loads the picture asynchronously, and the default profile drawable shows
                // while loading and when loading fails.
                Picasso.with(context)
                        .load(callerIdInfo.getPicture())
                        .placeholder(R.drawable.default_profile)
                        .error(R.drawable.default_profile)
                        .into(imageView);

            }
        });
    }

    @Override
    public void deinit() {
        FreeView.get();
        FreeView.dismissFreeView();
    }

}
