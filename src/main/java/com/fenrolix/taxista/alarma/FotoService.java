package com.fenrolix.taxista.alarma;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.fenrolix.taxista.Utils.Log;

/**
 * Started by the periodic photo alarm (AlarmaPeriodicaFoto). Each start asks the registered
 * handler (the alert button's) for one photo: what = the service id (> 0) for a service photo,
 * 0 for an alert photo; obj = the upload URL. With no handler registered nothing is taken.
 */
public class FotoService extends Service {

    static final String EXTRA_URL = "url";
    static final String EXTRA_SERVICE_ID = "service_id";

    private static Handler handlerPhoto;

    /** Registers the handler that takes the photos; null clears it. */
    public static void setHandlerPhoto(Handler handler) {
        handlerPhoto = handler;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Handler handler = handlerPhoto;
        if (handler != null && intent != null) {
            String url = intent.getStringExtra(EXTRA_URL);
            Message message = handler.obtainMessage(serviceIdOf(intent.getStringExtra(EXTRA_SERVICE_ID)),
                    url != null ? url : "");
            handler.sendMessage(message);
        } else {
            Log.i("FotoService", "no photo handler registered");
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private static int serviceIdOf(String serviceId) {
        if (serviceId == null) {
            return 0;
        }
        try {
            return Math.max(Integer.parseInt(serviceId), 0);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
