package com.fenrolix.taxista.alarma;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.annotation.RequiresApi;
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
     * Creates (or gets back, when it already exists) the app's channel and registers it.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static NotificationChannel createChannel(Context context) {
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                context.getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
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
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel(context);
        }
        notificationManager.notify(id, builder.build());
    }

    public void cancel(int id) {
        notificationManager.cancel(id);
    }

    /**
     * Whether the app may change volumes under Do Not Disturb (always so before Android 6).
     */
    public boolean isNotificationPolicyAccessGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return notificationManager.isNotificationPolicyAccessGranted();
        }
        return true;
    }
}
