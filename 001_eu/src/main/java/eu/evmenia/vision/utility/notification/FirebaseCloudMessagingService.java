/*
 * Receives Firebase Cloud Messaging pushes and turns each one that carries a notification payload
 * into a system notification that opens CoreActivity with the sender's installation id. Received
 * messages go from onMessageReceived to processNotification, which builds a per-message tag, and
 * then to sendNotification, which posts the notification. Before posting, sendNotification cancels
 * the oldest active notification once the cap is reached. Registration tokens, whether refreshed
 * by Firebase or fetched on request by enableFirebaseCloudMessaging or updateCurrentToken, all
 * pass through sendRegistrationToServer into the native updatePushToken.
 */
package eu.evmenia.vision.utility.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import eu.evmenia.vision.R;
import eu.evmenia.vision.utility.CoreActivity;
import eu.evmenia.vision.utility.Utility;

import java.util.Arrays;
import java.util.Comparator;

public class FirebaseCloudMessagingService extends FirebaseMessagingService
{
    //region LIFECYCLE
    private static final String TAG = "FirebaseCloudMessagingService";
    private static final int MAX_NOTIFICATION_NUMBER = 24; // active notifications kept before the oldest is cleared

    @Override
    public void onCreate()
    {
        super.onCreate();
        Utility.L_DEBUG("Created " + TAG + " service");
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Utility.L_DEBUG("Destroyed " + TAG + " service");
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        Utility.L_DEBUG("Unbind " + TAG + " service");
        // Returning true asks the system to call onRebind, rather than onBind, when clients bind
        // again after all of them have unbound.
        return true;
    }

    @Override
    public void onRebind(Intent intent)
    {
        Utility.L_DEBUG("Rebind " + TAG + " service");
    }
    //endregion

    //region FIREBASE CALLBACKS
    public static final String NOTIFY_PAYLOAD_KEY_INSTALLATION_ID = "installation_id";
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        // Data-only messages have no notification part, so they are only logged and nothing is
        // shown.
        if (remoteMessage.getNotification() != null) {
            processNotification(remoteMessage);
        } else {
            Utility.L_WARNING("Received invalid message: missing notification payload");
        }
    }

    @Override
    public void onNewToken(String token)
    {
        Utility.L_INFO("Refreshed registration token: " + token);
        sendRegistrationToServer(token);
    }
    //endregion

    //region NOTIFICATIONS
    private void processNotification(@NonNull RemoteMessage remoteMessage)
    {
        String title = remoteMessage.getNotification().getTitle();
        String body = remoteMessage.getNotification().getBody();
        String messageId = remoteMessage.getMessageId();
        // The installation id comes from the data payload; an empty data map gives "", so the tag
        // then starts with "_".
        String installationId = remoteMessage.getData().size() > 0 ?
                remoteMessage.getData().get(NOTIFY_PAYLOAD_KEY_INSTALLATION_ID) : "";

        // The notification id is always 0, so the tag alone tells notifications apart. For
        // example, installation id "abc" and message id "m1" give the tag "abc_m1". An empty
        // message id falls back to the current time in milliseconds, giving a tag such as
        // "abc_123456".
        sendNotification(title, body,
                installationId,
                0,
                installationId + "_" + (messageId.length() == 0 ?
                        Long.toString(System.currentTimeMillis()) :
                        messageId)
        );
    }
    //endregion

    //region JNI
    public static native void updatePushToken(String token);
    //endregion

    //region TOKEN

    private void sendRegistrationToServer(String token)
    {
        // Both failures are only logged, so the token stays unreported until the next refresh or
        // the next explicit fetch.
        try {
            updatePushToken(token);
        } catch (java.lang.UnsatisfiedLinkError e) {
            Log.e(e.getClass().getName(), e.getMessage(), e.getCause());
        } catch (Exception e) {
            Utility.L_ERROR("Failed to send push token to server:" + e.getMessage() + " " + e.getCause());
        }
    }
    //endregion

    //region UTILS
    public void enableFirebaseCloudMessaging(boolean enabled)
    {
        // The token fetch is asynchronous, so this listener may run after the auto-init and delete
        // steps below have already been issued.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {

            @Override
            public void onComplete(@NonNull Task<String> task)
            {
                if (!task.isSuccessful()) {
                    String errString = "Fetching FCM registration token failed: " + task.getException().toString();
                    Utility.L_ERROR(errString);
                    return;
                }

                // Get new FCM registration token
                String token = task.getResult();

                // send token to server
                sendRegistrationToServer(token);
            }
        });

        // to unsubscribe from receiving FCMs the token is deleted
        FirebaseMessaging.getInstance().setAutoInitEnabled(enabled);

        // Deleting the token stops delivery to this install, and disabling auto-init keeps
        // Firebase from generating a new token on its own.
        if (!enabled) {
            FirebaseMessaging.getInstance().deleteToken();
            Utility.L_INFO("FCM service disabled");
        } else {
            Utility.L_INFO("FCM service enabled");
        }
    }

    /**
     * Fetches the current token and sends it on, as enableFirebaseCloudMessaging does, but leaves
     * auto-init and the token unchanged.
     */
    public void updateCurrentToken()
    {
        // always retrieve the latest FCM token
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {

            @Override
            public void onComplete(@NonNull Task<String> task)
            {
                if (!task.isSuccessful()) {
                    String errString = "Fetching FCM registration token failed: " + task.getException().toString();
                    Utility.L_ERROR(errString);
                    return;
                }

                String token = task.getResult();

                // send token to server
                sendRegistrationToServer(token);
            }
        });
    }


    /**
     * The tag and id passed here are used for the notify call, and the tag also makes the content
     * intent unique, so every message is posted and opened on its own.
     */
    private void sendNotification(String title, String body, String installationId, int id, String tag)
    {
        Context context = getApplicationContext();
        String channelName = context.getString(R.string.default_notification_channel_name);

        // CLEAR_TOP reuses a running CoreActivity and removes any activities stacked above it,
        // instead of opening a second copy.
        Intent intent = new Intent(context, CoreActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(CoreActivity.INSTALLATION_ID_KEY, installationId);
        // The tag as data gives each notification its own pending intent; extras alone would reuse
        // the first one. FLAG_IMMUTABLE is required when targeting Android 12 or later.
        // FLAG_ONE_SHOT lets the intent fire only once.
        intent.setData(Uri.fromParts("notification", tag, null));
        // The request code is always 0 here, so without the per-tag data URI every notification
        // would share one pending intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT);

        String channelId = context.getString(R.string.default_notification_channel_id);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Clear the oldest notification when the limit is reached
        StatusBarNotification sbNotifications[] = null;
        // Any throwable from the query is treated as no list, so the limit step is skipped and
        // posting still goes ahead.
        try {
            sbNotifications = notificationManager.getActiveNotifications();
        } catch (Throwable e) {
            sbNotifications = null;
        }

        // With 24 active notifications, the list is sorted oldest first, the first entry is
        // cancelled and the new one is posted, which leaves 24 again. Only one notification is
        // removed per call.
        if (sbNotifications != null && sbNotifications.length >= MAX_NOTIFICATION_NUMBER) {
            Arrays.sort(sbNotifications, new Comparator<StatusBarNotification>() {
                @Override
                public int compare(StatusBarNotification statusBarNotification, StatusBarNotification t1) {
                    // Long.compare avoids the overflow that subtracting two post times could
                    // cause.
                    return Long.compare(statusBarNotification.getPostTime(), t1.getPostTime());
                }
            });

            StatusBarNotification sbn = sbNotifications[0];
            // Cancels by the same tag and id pair that notify used to post it.
            notificationManager.cancel(sbn.getTag(), sbn.getId());
        }

        // Auto-cancel dismisses the notification when it is tapped. Private visibility hides its
        // content on a secure lock screen. Max priority governs how it is shown before Oreo, where
        // channels do not exist.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, channelId)
                    .setSmallIcon(R.drawable.icon_notification) // needed for android
                        .setContentTitle(title)
                        .setContentText(body)
                        .setAutoCancel(true)
                        .setOngoing(false)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                        .setWhen(System.currentTimeMillis())
                        .setShowWhen(true)
                        .setCategory(Notification.CATEGORY_CALL)
                        .setContentIntent(pendingIntent);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists does not reset the user's settings for it, so
            // this runs safely on every post.
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }

        // Posting with a tag and id pair that is already shown replaces that notification instead
        // of adding another one.
        notificationManager.notify(tag, id, notificationBuilder.build());
    }
    //endregion
}
