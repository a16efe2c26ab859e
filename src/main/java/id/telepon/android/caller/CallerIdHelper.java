/*
 * Static helpers for calls: notifications for priority and missed calls, muting the ringer, and
 * ending or answering a ringing call. Both notification methods build a MainActivity intent tagged
 * with an "event" extra and the phone number, wrap it in a PendingIntent and post it under a fixed
 * id from AppConsts. hangupPhoneCall and answerPhoneCall first try the TelecomManager from
 * TeleponApp and fall back to simulated headset key broadcasts when that throws. silencePhone
 * applies the same muting twice, one second apart.
 */
package id.telepon.android.caller;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.view.KeyEvent;

import android.telecom.TelecomManager;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import id.telepon.android.AppConsts;
import id.telepon.android.R;
import id.telepon.android.TeleponApp;
import id.telepon.android.activity.MainActivity;
import id.telepon.android.util.Log;
import id.telepon.android.util.NotificationHelper;

import java.io.IOException;
import java.text.MessageFormat;

/**
 * Abstract and with only static members, so it is used without instances.
 */
public abstract class CallerIdHelper {

    private static final String TAG = CallerIdHelper.class.getSimpleName();

    /**
     * appContext is the target of the content intent, while context builds the PendingIntents,
     * icon and notification; priorityLevel 1 selects one background color and any other value the
     * second one.
     */
    public static void showPriorityCallNotification(Context appContext, Context context, String phoneNumber, String notificationTitle, String notifContent, int priorityLevel) {
        Intent notificationIntent = new Intent(appContext, MainActivity.class);

        // CLEAR_TOP brings a MainActivity already in the task to the front, dropping activities
        // above it, rather than stacking a new one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        notificationIntent.putExtra("event", "important_call");
        notificationIntent.putExtra("priority", priorityLevel);
        notificationIntent.putExtra("phoneNumber", phoneNumber);

        // Request code 2000 here and 1000 for missed calls keep the two content intents apart.
        // FLAG_UPDATE_CURRENT puts this call's extras into a matching PendingIntent that exists.
        PendingIntent pendingContentIntent = PendingIntent.getActivity(context, 2000, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // A 64dp call icon with 16dp padding on a colored background, turned into a round bitmap
        // for the large icon.
        Bitmap icon = NotificationHelper.getCircleBitmap(new IconicsDrawable(context, GoogleMaterial.Icon.gmd_call)
                .paddingDp(16)
                .backgroundColor(priorityLevel == 1 ? Color.parseColor("#f39c12") : Color.parseColor("#d14233"))
                .color(Color.WHITE)
                .sizeDp(64)
                .toBitmap());

        // The Call Back action dials straight away with ACTION_CALL, which needs the CALL_PHONE
        // permission when it fires.
        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
        // Request code 0 and no flags; the tel: URI takes part in intent matching, so each number
        // gets its own PendingIntent.
        PendingIntent pCallIntent = PendingIntent.getActivity(context, 0, callIntent, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.notification)
                .setContentTitle(notificationTitle)
                .setContentText(notifContent)
                .setContentIntent(pendingContentIntent)
                .setLargeIcon(icon)
                .setColor(context.getResources().getColor(R.color.telepon_color))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setWhen(0)
                .setAutoCancel(true)
                .addAction(R.drawable.call, "Call Back", pCallIntent);

        Notification notification = builder.build();

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Fixed ids, one for priority calls and one for missed calls, so each kind shows at most
        // one notification and a newer one replaces it.
        manager.notify(AppConsts.NOTIFICATION_PRIORITY_CALL_ID, notification);
    }

    public static void showMissedCallNotification(Context appContext, Context context, String phoneNo, String name) {
        Intent notificationIntent = new Intent(appContext, MainActivity.class);

        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        notificationIntent.putExtra("event", "missed_call");
        notificationIntent.putExtra("phoneNumber", phoneNo);

        PendingIntent pendingContentIntent = PendingIntent.getActivity(context, 1000, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap icon = NotificationHelper.getCircleBitmap(new IconicsDrawable(context, GoogleMaterial.Icon.gmd_phone_missed)
                .paddingDp(16)
                .backgroundColor(Color.DKGRAY)
                .color(Color.WHITE)
                .sizeDp(64)
                .toBitmap());

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.notification)
                .setContentTitle(name != null ? MessageFormat.format(context.getString(R.string.missed_call_from_known), name) : context.getString(R.string.missed_call_from_unknown))
                .setContentText(phoneNo)
                .setContentIntent(pendingContentIntent)
                .setLargeIcon(icon)
                .setSmallIcon(R.drawable.notification)
                .setColor(context.getResources().getColor(R.color.telepon_color))
                .setAutoCancel(true);

        Notification notification = builder.build();

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(AppConsts.NOTIFICATION_MISSED_CALL_ID, notification);
    }

    /**
     * Mutes now and again after one second, so a ringer turned back up within that second ends up
     * silent again.
     */
    public static void silencePhone(final Context context) {
        setPriorityAndSilence(context);

        // silence once more after a second, off the calling thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignored) {

                }
                setPriorityAndSilence(context);
            }
        }).start();

    }

    /**
     * Sets the ringer mode to silent and the ring and notification volumes to 0; flag 0 shows no
     * volume UI.
     */
    private static void setPriorityAndSilence(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        audioManager.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
        audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0);
    }

    /**
     * Any exception from the telecom path leads to the fallback, including a NullPointerException
     * when getTelephony returns null. Only an IOException from starting the shell command reaches
     * the caller.
     */
    public static void hangupPhoneCall(Context context) throws Exception {
        try {
            TelecomManager telephonyService = TeleponApp.getInstance().getTelephony();
            telephonyService.endCall();
        } catch (Exception e) {
            // Fall back to a headset button press, then to the phone service command
            Intent buttonDown = new Intent(Intent.ACTION_MEDIA_BUTTON);
            buttonDown.putExtra(
                    Intent.EXTRA_KEY_EVENT,
                    new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
            // An ordered broadcast of a headset hook press, delivered only to receivers holding
            // CALL_PRIVILEGED.
            context.sendOrderedBroadcast(buttonDown, "android.permission.CALL_PRIVILEGED");

            Runtime runtime = Runtime.getRuntime();

            try {
                // Runs the command as a separate process; its result is not checked, and only a
                // failure to start it is thrown.
                runtime.exec("service call phone 5");
            } catch (IOException ioe) {
                throw ioe;
            }
        }

    }

    public static void answerPhoneCall(Context context) throws Exception {
        // On Lollipop and newer, answering is handed to AcceptCallHiddenActivity, started in a new
        // task and kept out of recents.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent answerCalintent = new Intent(context, AcceptCallHiddenActivity.class);
            answerCalintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            context.startActivity(answerCalintent);

        } else {
            TelecomManager telephonyService = TeleponApp.getInstance().getTelephony();
            // When TelecomManager is null, nothing is tried and the method returns quietly.
            if (telephonyService != null) {
                try {
                    telephonyService.acceptRingingCall();
                } catch (Exception e) {
                    Log.e(TAG, "Telephony telephonyService.answerRingingCall failed");
                    Intent buttonUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
                    buttonUp.putExtra(Intent.EXTRA_KEY_EVENT
                            , new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
                    // The fallback sends a headset hook key release, then a headset unplug event.
                    context.sendOrderedBroadcast(buttonUp, "android.permission.CALL_PRIVILEGED");

                    Intent headSetUnPluggedintent = new Intent(Intent.ACTION_HEADSET_PLUG);
                    // REGISTERED_ONLY reaches only receivers registered at runtime, not those
                    // declared in a manifest; state 0 marks the headset as unplugged.
                    headSetUnPluggedintent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                    headSetUnPluggedintent.putExtra("state", 0);
                    headSetUnPluggedintent.putExtra("name", "Headset");
                    try {
                        context.sendOrderedBroadcast(headSetUnPluggedintent, null);
                    } catch (Exception e1) {
                        Log.e(TAG, "Headset simulation failed");
                    }
                }
            }
        }
    }


}
