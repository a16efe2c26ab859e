/*
 * Builds popup dialogs for call events from a Bundle that holds the caller's number under
 * "phoneNumber". The three show methods differ only in title, header colour and icon, and each
 * delegates to showCallEvent. showCallEvent builds a MaterialDialog with a custom layout, draws
 * the icon on a coloured header, shows the number as text, and offers OK or Call Back. The class
 * is abstract and has only static methods.
 */
package id.telepon.android.popup;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.IIcon;

import id.telepon.android.R;
import id.telepon.android.util.Log;

public abstract class EventPopupHelper {

    private static final String TAG = EventPopupHelper.class.getSimpleName();

    public static void showMissedCall(Context context, Bundle extras) {
        showCallEvent(context, extras, "Missed Call", "#3498db", GoogleMaterial.Icon.gmd_phone_missed);
    }

    public static void showImportantCall(Context context, Bundle extras) {
        showCallEvent(context, extras, "Important Call", "#f39c12", GoogleMaterial.Icon.gmd_call);
    }

    public static void showUrgentCall(Context context, Bundle extras) {
        showCallEvent(context, extras, "Urgent Call", "#d14233", GoogleMaterial.Icon.gmd_call);
    }


    /**
     * Show call event in popup
     */
    public static void showCallEvent(final Context context, final Bundle extras, String title, String color, IIcon icon) {
        // The number is used both for the call URI and for the displayed text.
        String phoneNumber = extras.getString("phoneNumber");
        // ACTION_CALL places the call directly rather than opening the dialer, which requires the
        // CALL_PHONE permission.
        final Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
        Log.d(TAG, "Phone Number " + phoneNumber);

        // The dialog is built but not shown yet, so its custom view can be filled in first; show()
        // comes last.
        MaterialDialog dialog = new MaterialDialog.Builder(context)
                .title(title)
                .customView(R.layout.popup_call_event, true)
                .positiveText("OK")
                .neutralText("Call Back")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNeutral(MaterialDialog dialog) {
                        super.onNeutral(dialog);
                        // Call Back starts the call and then dismisses the dialog, while OK only
                        // dismisses it.
                        context.startActivity(callIntent);
                        dialog.dismiss();
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        dialog.dismiss();
                    }
                })
                .build();


        View view = dialog.getCustomView();
        ImageView header = (ImageView)view.findViewById(R.id.header);
        TextView txtTitle = (TextView)view.findViewById(R.id.title);
        TextView txtDescription = (TextView)view.findViewById(R.id.description);

        // Color.parseColor reads the "#rrggbb" strings passed by the show methods, such as
        // "#3498db"; the drawable is 600 by 200 dp with 32 dp padding and a white icon.
        header.setImageDrawable(new IconicsDrawable(context, icon)
                        .paddingDp(32)
                        .backgroundColor(Color.parseColor(color))
                        .color(Color.WHITE)
                        .sizeDpX(600)
                        .sizeDpY(200)
        );

        // The number goes into the title text view, and the description view is looked up but left
        // as the layout defines it.
        txtTitle.setText(phoneNumber);
        dialog.show();
    }
}
