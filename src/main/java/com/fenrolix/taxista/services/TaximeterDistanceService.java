package com.fenrolix.taxista.services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.fenrolix.taxista.Utils.Log;

/**
 * What the two distance sources of the software taximeter (TaximetroActivity) share. The activity
 * binds with a PendingIntent (extra "pendingIntent") that receives each reading.
 * <p>
 * Between startCounter and stopCounter the service is also started, so it outlives the unbind of
 * an activity that is being recreated. While no activity is bound and the accumulated-distance
 * counter is on (the activity turns it on when it saves its state), distance goes to that counter;
 * the new activity collects it when it binds again.
 */
public abstract class TaximeterDistanceService extends Service {

    private volatile PendingIntent pendingIntent;
    private volatile boolean clientBound;
    protected volatile boolean counting;

    private volatile boolean accumulatedDistanceCounterEnabled;
    private volatile double accumulatedDistanceCounter;

    /**
     * The binder the activity gets, whose getService() gives this service.
     */
    protected abstract IBinder binder();

    @Override
    public IBinder onBind(Intent intent) {
        onRebind(intent);
        return binder();
    }

    /**
     * A recreated activity binds with an equal intent, so onBind is not called again; its new
     * PendingIntent arrives here.
     */
    @Override
    public void onRebind(Intent intent) {
        pendingIntent = intent.getParcelableExtra("pendingIntent");
        clientBound = true;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        clientBound = false;
        return true;
    }

    public void startCounter() {
        counting = true;
        startService(new Intent(this, getClass()));
    }

    public void stopCounter() {
        counting = false;
        accumulatedDistanceCounterEnabled = false;
        accumulatedDistanceCounter = 0;
        stopSelf();
    }

    public boolean isAccumulatedDistanceCounterEnabled() {
        return accumulatedDistanceCounterEnabled;
    }

    public double getAccumulatedDistanceCounter() {
        return accumulatedDistanceCounter;
    }

    public void startAccumulatedDistanceCounter() {
        accumulatedDistanceCounterEnabled = true;
    }

    public void stopAccumulatedDistanceCounter() {
        accumulatedDistanceCounterEnabled = false;
    }

    public void resetAccumulatedDistanceCounter() {
        accumulatedDistanceCounter = 0;
    }

    /**
     * Sends a reading ("distance" in metres) to the bound activity; while none is bound, adds its
     * distance to the accumulated-distance counter when that is on and the reading counts.
     */
    protected void deliver(int resultCode, Intent fillIn, boolean counts) {
        if (clientBound) {
            send(resultCode, fillIn);
        } else if (accumulatedDistanceCounterEnabled && counts) {
            accumulatedDistanceCounter += fillIn.getDoubleExtra("distance", 0);
        }
    }

    protected void send(int resultCode, Intent fillIn) {
        if (pendingIntent == null) {
            return;
        }
        try {
            pendingIntent.send(this, resultCode, fillIn);
        } catch (PendingIntent.CanceledException e) {
            Log.e(getClass().getSimpleName(), e.getMessage());
        }
    }
}
