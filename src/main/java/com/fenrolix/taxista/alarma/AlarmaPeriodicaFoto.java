package com.fenrolix.taxista.alarma;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Repeating alarm that starts FotoService to take a photo every few seconds: one for a running
 * alert (url "alert/photo") and one per service in progress (url "service/" with its id). The
 * two use different request codes, so each can be cancelled without touching the other.
 * The photos are uploaded with the session token, so the licence and PIN are not needed here.
 */
public class AlarmaPeriodicaFoto {

    private static final int REQUEST_ALERT = 0;
    private static final int REQUEST_SERVICE = 1;

    private final Context context;
    private final String url;
    private final String serviceId;

    public AlarmaPeriodicaFoto(Context context, String licencia, String pin, String url) {
        this(context, licencia, pin, url, null);
    }

    public AlarmaPeriodicaFoto(Context context, String licencia, String pin, String url, String serviceId) {
        this.context = context.getApplicationContext();
        this.url = url;
        this.serviceId = serviceId;
    }

    /** Takes a photo now and then every {@code seconds} seconds, until cancelAlarm. */
    public void setAlarm(int seconds) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
                seconds * 1000L, pendingIntent());
    }

    public void cancelAlarm() {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = pendingIntent();
        alarmManager.cancel(pendingIntent);
        pendingIntent.cancel();
    }

    private PendingIntent pendingIntent() {
        Intent intent = new Intent(context, FotoService.class);
        intent.putExtra(FotoService.EXTRA_URL, url);
        intent.putExtra(FotoService.EXTRA_SERVICE_ID, serviceId);
        return PendingIntent.getService(context, serviceId == null ? REQUEST_ALERT : REQUEST_SERVICE,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
