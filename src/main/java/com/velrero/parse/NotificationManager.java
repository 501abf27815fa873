/*
 * Posts a system notification titled with the app name that opens MainActivity and passes the
 * notification id under KEY_ID, and cancels a posted notification by that id.
 */
package com.velrero.parse;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.velrero.R;
import com.velrero.ui.activities.MainActivity;

public class NotificationManager {

    /**
     * Used by DataManager both as the notification id and as the pending-intent request code.
     */
    public final static int TOURNAMENT_ID = 100;
    public static final String KEY_ID = "notification_key_id";

    public static final void showNotification(Context context, String message, int id) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra(KEY_ID, id);
        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity and closes activities above it
        // instead of stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // One-shot: the pending intent can be sent only once. The id as request code keeps each
        // notification's pending intent, and so its KEY_ID, apart from the others.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_ONE_SHOT);

        // Auto-cancel removes the notification when tapped; the defaults add the system sound,
        // vibration and lights.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(context.getString(R.string.cs_app_name))
                .setContentText(message)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                .setContentIntent(pendingIntent);

        android.app.NotificationManager notificationManager =
                (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Posting again with the same id replaces the earlier notification instead of adding a
        // second one.
        notificationManager.notify(id, notificationBuilder.build());
    }

    /**
     * Removes the notification posted under the same id, such as TOURNAMENT_ID.
     */
    public static final void cancelNotification(Context context, int id) {
        android.app.NotificationManager notificationManager =
                (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.cancel(id);

    }


}
