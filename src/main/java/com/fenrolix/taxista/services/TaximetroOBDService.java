package com.fenrolix.taxista.services;

import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import com.fenrolix.taxista.activities.MainActivity;
import com.fenrolix.taxista.obd.ThreadOBD;

/**
 * OBD distance source of the software taximeter (TaximetroActivity). Once a second it reads the
 * vehicle speed from the connected OBD adapter ({@link MainActivity#_obdThread}) and sends it to
 * the activity through the PendingIntent of the bind intent (extra "pendingIntent"):
 * "taximetro_speed" (double, km/h; -1 when the read failed), "distance" (double, metres driven
 * since the last send, from the adapter's distance; 0 while the counter is stopped) and
 * "gps_status" (boolean, always false: the reading is not a GPS fix).
 * <p>
 * While no activity is bound, only distance driven faster than the minimum charging speed goes to
 * the accumulated-distance counter (see {@link TaximeterDistanceService}).
 */
public class TaximetroOBDService extends TaximeterDistanceService {

    public static final int RESULT_OBD = 334;

    private static final String TAG = "TaximetroOBDService";
    private static final long READ_PERIOD_MS = 1000L;

    private HandlerThread readThread;
    private Handler readHandler;

    /** Adapter distance at the last read; -1 until the first read after start. */
    private volatile double lastObdDistance = -1;
    private volatile double minimumSpeed;

    public class LocalBinder extends Binder {
        public TaximetroOBDService getService() {
            return TaximetroOBDService.this;
        }
    }

    private final Runnable readSpeed = new Runnable() {
        @Override
        public void run() {
            readAndSend();
            readHandler.postDelayed(this, READ_PERIOD_MS);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        readThread = new HandlerThread(TAG);
        readThread.start();
        readHandler = new Handler(readThread.getLooper());
        readHandler.postDelayed(readSpeed, READ_PERIOD_MS);
    }

    @Override
    protected IBinder binder() {
        return new LocalBinder();
    }

    @Override
    public void onDestroy() {
        readHandler.removeCallbacks(readSpeed);
        readThread.quit();
        super.onDestroy();
    }

    /**
     * Minimum charging speed of the current fare (km/h); 0 means none.
     */
    public void setMinimumSpeed(double minimumSpeed) {
        this.minimumSpeed = minimumSpeed;
    }

    @Override
    public void startCounter() {
        lastObdDistance = -1;
        super.startCounter();
    }

    /**
     * Runs on the read thread. Nothing is sent while the adapter is not connected.
     */
    private void readAndSend() {
        ThreadOBD obdThread = MainActivity._obdThread;
        if (obdThread == null || !obdThread.isConnected()) {
            return;
        }
        double speed = obdThread.getSpeed();
        double obdDistance = obdThread.getDistance();
        double distance = 0;
        if (counting) {
            // The first read after start only sets the reference. The adapter's distance starts
            // again from 0 when it reconnects.
            if (lastObdDistance >= 0) {
                distance = obdDistance >= lastObdDistance ? obdDistance - lastObdDistance : obdDistance;
            }
            lastObdDistance = obdDistance;
        }
        Intent fillIn = new Intent();
        fillIn.putExtra("taximetro_speed", speed);
        fillIn.putExtra("distance", distance);
        fillIn.putExtra("gps_status", false);
        deliver(RESULT_OBD, fillIn, minimumSpeed <= 0 || speed > minimumSpeed);
    }
}
