/*
 * Shows caller info in a floating bubble through FreeView's static calls, which hold the shown
 * view between calls. init inflates the bubble, shows the phone number and sets a click handler.
 * updateInfo later fills in the name, picture and profile id on the main thread, and deinit
 * dismisses the bubble. preview shows the same layout from info already known, and a click on it
 * only dismisses it. The init bubble opens a profile only if updateInfo has set profileId before
 * the click.
 */
package id.telepon.android.caller;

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
import id.telepon.android.popup.FreeView;
import id.telepon.android.profile.ViewProfileActivity;
import id.telepon.android.util.Log;

import java.io.File;

/**
 * Caller ID visualizer which uses bubble style popup notification
 */

public class BubbleVisualizer implements ICallerIdVisualizer {

    private static final String TAG = BubbleVisualizer.class.getSimpleName();

    /**
     * tvName and imageView are replaced by each init or preview, so updateInfo writes into the
     * bubble inflated last.
     */
    private TextView tvName;
    private CircleImageView imageView;
    private Context context;
    private Service service;
    /**
     * Set only by updateInfo and read when the init bubble is clicked; null until then.
     */
    private String profileId;

    @Override
    public void init(final Service service, final Context context, final CallerIDResult info) {

        this.context = context;
        this.service = service;

        LayoutInflater inflater = (LayoutInflater)
                context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because the view is handed to FreeView, not attached to a layout
        // here.
        View view = inflater.inflate(R.layout.popup_caller_bubble, null);
        imageView = (CircleImageView) view.findViewById(R.id.profile_picture);
        tvName = (TextView) view.findViewById(R.id.name);
        // Only the number is known at this point; updateInfo may replace it with a name.
        tvName.setText(info.getPhoneNumber());

        // init, withView and showFreeView act on FreeView's shared state and are called in this
        // order.
        FreeView.init(context);
        FreeView.withView(view);
        FreeView.showFreeView(new FreeView.FreeViewListener() {
            @Override
            public void onShow() {

            }

            @Override
            public void onDismiss() {

            }

            @Override
            public void onClick() {
                Intent dialogIntent = new Intent(context, ViewProfileActivity.class);
                dialogIntent.setAction(Intent.ACTION_VIEW);
                // A null or empty profileId only logs an error, and the bubble stays on screen.
                if (profileId != null && !profileId.isEmpty()) {
                    Log.d(TAG, "Launching profile activity: " + profileId);
                    dialogIntent.putExtra("profileId", profileId);
                    // NEW_TASK is needed because the activity is started from the application, not
                    // from an activity.
                    dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    service.getApplication().startActivity(dialogIntent);

                    FreeView.get();
                    FreeView.dismissFreeView();
                } else {
                    Log.e(TAG, "profileId not found");
                }

            }
        });

    }

    @Override
    public void preview(final Context context, final CallerIDResult info) {

        LayoutInflater inflater = (LayoutInflater)
                context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.popup_caller_bubble, null);
        imageView = (CircleImageView) view.findViewById(R.id.profile_picture);
        tvName = (TextView) view.findViewById(R.id.name);
        tvName.setText(info.getName());

        // getPicture is treated as a local file path here; a missing file falls back to a fixed
        // remote portrait.
        File file = new File(info.getPicture());
        if (file.exists()) {
            // resize with onlyScaleDown shrinks larger images to fit 100x100 and leaves smaller
            // ones at their size.
            Picasso.with(context).load(file).resize(100, 100).onlyScaleDown().into(imageView);
        } else {
            Picasso.with(context).load("https://randomuser.me/api/portraits/med/men/73.jpg").resize(100, 100).onlyScaleDown().into(imageView);
        }

        FreeView.init(context);
        FreeView.withView(view);
        FreeView.showFreeView(new FreeView.FreeViewListener() {
            @Override
            public void onShow() {

            }

            @Override
            public void onDismiss() {

            }

            @Override
            public void onClick() {
                FreeView.get();
                FreeView.dismissFreeView();
            }
        });
    }

    @Override
    public void updateInfo(final CallerIDResult info) {
        // Assigned on the calling thread before the post, so a click handled after this call
        // already sees the new id.
        profileId = info.getProfileId();

        // View changes are posted to the main looper, so this method may be called from a
        // background thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {

                // A null or empty name falls back to the phone number, so the bubble never shows
                // blank text.
                String displayName = info.getName()!=null && !info.getName().isEmpty()?info.getName():info.getPhoneNumber();
                tvName.setText(displayName);

                // Unlike preview, the picture is handed to Picasso as given, and default_profile
                // covers both loading and failure.
                Picasso.with(context)
                        .load(info.getPicture())
                        .placeholder(R.drawable.default_profile)
                        .error(R.drawable.default_profile)
                        .into(imageView);

            }
        });

    }

    @Override
    public void deinit() {
        // Dismisses whichever bubble FreeView holds, whether init or preview showed it.
        FreeView.get();
        FreeView.dismissFreeView();
    }


}
