/*
 * Turns an incoming push bundle into a stored message and a status-bar notification.
 * onStartCommand passes the start intent's extras to processPushMessage, which accepts only
 * bundles carrying a "message" extra and hands them to postNotification. That method picks the
 * title, large icon and text from the "notification_type" extra. For "important_call", and for
 * "action" messages whose action type is "buzz", it also looks up a contact name. It then stores
 * the final text through PushDatabaseHelper and posts a notification whose tap opens MainActivity
 * with the stored id. onCreate records the running service in a static field that getInstance
 * returns.
 */
package id.telepon.android.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.google.inject.Inject;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import id.telepon.android.AppConsts;
import id.telepon.android.CallerIDResult;
import id.telepon.android.R;
import id.telepon.android.activity.MainActivity;
import id.telepon.android.contacts.ContactsHelper;
import id.telepon.android.util.ActionHelper;
import id.telepon.android.util.Log;
import id.telepon.android.util.NotificationHelper;

import java.text.MessageFormat;

import roboguice.service.RoboService;

public class PushMessageService extends RoboService {

    private static final String TAG = PushMessageService.class.getSimpleName();
    /**
     * Null until onCreate first runs; getInstance returns whatever was stored here last.
     */
    private static PushMessageService instance;

    @Inject
    ContactsHelper contactsHelper;

    /**
     * Extra key under which MainActivity receives the stored message id when the notification is
     * tapped.
     */
    public static final String PUSH_MSG_PAYLOAD_KEY = "msgId";

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "Starting");
        instance = this;
    }

    public static PushMessageService getInstance() {
        return instance;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is reached only through start intents and the
        // static instance.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started by PushReceiver with a push message that arrived while the service wasn't running.
        if (intent != null && intent.getExtras() != null) {
            processPushMessage(intent.getExtras(), getApplicationContext());
        }
        // With START_NOT_STICKY, the system does not recreate a killed service unless new start
        // intents are pending.
        return START_NOT_STICKY;
    }

    /**
     * extras must be non-null, because containsKey is called on it directly. A bundle without
     * "message" is only logged, so nothing is stored or shown.
     */
    public void processPushMessage(Bundle extras, Context appContext) {
        if (extras.containsKey("message")) {
            postNotification(extras, appContext);
        } else {
            Log.d(TAG, "Unknown push message format.");
        }
    }

    private void postNotification(Bundle extras, Context appContext) {
        NotificationManager mNotificationManager =
                (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        String msg = extras.getString("message");
        // Default title; only the "important_call" type changes it.
        String noticationTitle = "Telepon";
        // Default large icon is the app's notification drawable; "important_call" replaces it.
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.notification);
        Log.d(TAG, "Push notifiation type: " + extras.getString("notification_type", "Unknown"));
        // Types are matched case-insensitively. A missing type keeps the defaults and the raw
        // message text.
        if (extras.get("notification_type") != null) {
            String notificationType = extras.get("notification_type").toString();
            if (notificationType.equalsIgnoreCase("important_call")) {
                        // Draws a 64dp navigation icon in white on a green background with 16dp
                        // padding, then crops it to a circle.
                        icon = NotificationHelper.getCircleBitmap(new IconicsDrawable(this, GoogleMaterial.Icon.gmd_navigation)
                                .paddingDp(16)
                                .backgroundColor(Color.parseColor("#2cc36b"))
                                .color(Color.WHITE)
                                .sizeDp(64).toBitmap());
                noticationTitle = "Important call";
                try {
                    // The "context" extra is the key passed to getContact. A non-empty name
                    // replaces msg by formatting "message_template" with the name as argument {0}.
                    // For example, the template "{0} is calling" with the name "Ana" gives "Ana is
                    // calling".
                    CallerIDResult result = this.contactsHelper.getContact(extras.get("context").toString());
                    Log.d(TAG, "Name from contact " + result.getName());
                    if (result.getName() != null && !result.getName().isEmpty())
                        msg = MessageFormat.format(extras.getString("message_template"), result.getName());
                } catch (Exception ex)
                {
                    // Any failure here, such as a missing "context" extra or a null result, is
                    // logged and the unmodified message text is kept.
                    Log.e(TAG, "Error resolving contact", ex);
                }
            } else if (notificationType.equalsIgnoreCase("action"))
            {
                String actionType = extras.getString("action_type");
                // Only the "buzz" action is acted on; other action types keep the default title,
                // icon and text. The buzz runs before the contact lookup, so it still happens when
                // the lookup fails.
                if ("buzz".equalsIgnoreCase(actionType))
                {
                    // Buzz the phone
                    ActionHelper.buzz(appContext);

                    try {
                        CallerIDResult result = this.contactsHelper.getContact(extras.get("context").toString());
                        Log.d(TAG, "Name from contact " + result.getName());
                        if (result.getName() != null && !result.getName().isEmpty())
                            msg = MessageFormat.format(extras.getString("message_template"), result.getName());
                    } catch (Exception ex)
                    {
                        Log.e(TAG, "Error resolving contact", ex);
                    }
                }
            } else
            {
                Log.d(TAG, "Unknown notification type: " + notificationType);
            }
        }
        // Every accepted bundle is stored whatever its type, after any name substitution. The id
        // returned by store is what the notification carries to MainActivity.
        PushDatabaseHelper dbHelper = new PushDatabaseHelper(appContext);
        int id = dbHelper.store(msg);

        Intent intentAction = new Intent(appContext, MainActivity.class);
        intentAction.putExtra(PUSH_MSG_PAYLOAD_KEY, id);

        // FLAG_ONE_SHOT lets this pending intent fire only once; FLAG_UPDATE_CURRENT gives it this message's id.
        PendingIntent contentIntent = PendingIntent.getActivity(appContext, 0, intentAction, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        // getNotification builds the Notification; auto-cancel removes it from the status bar once
        // it is tapped.
        Notification notification = new NotificationCompat.Builder(appContext)
                .setSmallIcon(R.drawable.notification)
                .setContentTitle(noticationTitle)
                .setLargeIcon(icon)
                .setContentText(msg)
                .setContentIntent(contentIntent)
                .setAutoCancel(true).getNotification();
        // The fixed id makes each new push replace the previous notification instead of stacking.
        mNotificationManager.notify(AppConsts.NOTIFICATION_PUSH_MSG_ID, notification);
    }
}
