package com.fenrolix.taxista.alarma;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.RingtoneManager;

import androidx.core.app.NotificationCompat;

import com.fenrolix.taxista.R;

/**
 * The app's notifications: the single channel every notification is posted on, the new-message
 * notification shown by the message pop-up, and cancelling notifications by id.
 */
public class Notificaciones {

    public static final String CHANNEL_ID = "taxista_channel";

    private static Notificaciones instance;

    private final NotificationManager notificationManager;

    private Notificaciones(Context context) {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static synchronized Notificaciones getInstance(Context context) {
        if (instance == null) {
            instance = new Notificaciones(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Registers the app's channel (registering it again keeps its settings) and returns it. Its
     * notifications put no badge on the app's icon: a registered channel no longer takes that
     * setting, so it is set here.
     */
    public static NotificationChannel createChannel(Context context) {
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                context.getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
        channel.setShowBadge(false);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(channel);
        return channel;
    }

    /**
     * Shows the new-message notification under the given id, with the notification sound.
     */
    public void show(int id, Context context) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_taxi)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.notification_new_message))
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setAutoCancel(true);
        createChannel(context);
        notificationManager.notify(id, builder.build());
    }

    public void cancel(int id) {
        notificationManager.cancel(id);
    }

    /**
     * Whether the app may change volumes under Do Not Disturb.
     */
    public boolean isNotificationPolicyAccessGranted() {
        return notificationManager.isNotificationPolicyAccessGranted();
    }
}
