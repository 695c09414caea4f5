package com.fenrolix.taxista.services;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import com.fenrolix.taxista.Utils.Log;
import com.fenrolix.taxista.position.TaxiLocation;

/**
 * Distance source of the software taximeter (TaximetroActivity), fed by the GPS provider.
 * <p>
 * Every GPS fix updates {@link TaxiLocation} (position and accuracy). While the counter runs, each
 * fix is sent to the activity through the PendingIntent of the bind intent (extra "pendingIntent")
 * with result code {@link #RESULT_LOCATION}: "distance" (double, metres since the last send),
 * "taximetro_speed" (double, km/h) and "gps_status" (boolean, true: the fix is a GPS fix). GPS
 * provider changes are sent with result code {@link #RESULT_GPS_STATUS} and "gps_status" as an int:
 * {@link #GPS_STATUS_LOST} when the provider is turned off (the activity then meters with OBD when
 * it is connected), {@link LocationProvider#AVAILABLE} when it is turned on again.
 * <p>
 * Counting and the accumulated-distance counter: see {@link TaximeterDistanceService}.
 */
public class TaximetroLocationService extends TaximeterDistanceService implements LocationListener {

    public static final int RESULT_LOCATION = 333;
    public static final int RESULT_GPS_STATUS = 335;
    /** gps_status of a RESULT_GPS_STATUS result: GPS lost, meter with OBD if it is connected. */
    public static final int GPS_STATUS_LOST = 5;

    private static final String TAG = "TaximetroLocationService";
    private static final long MIN_TIME_MS = 1000L;

    private LocationManager locationManager;

    /** Last fix counted; distances are measured from it. Null until the first fix after start. */
    private Location lastLocation;
    private long lastFixElapsedMs;

    public class LocalBinder extends Binder {
        public TaximetroLocationService getService() {
            return TaximetroLocationService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        requestLocationUpdates();
    }

    @Override
    protected IBinder binder() {
        return new LocalBinder();
    }

    @Override
    public void onDestroy() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        super.onDestroy();
    }

    private void requestLocationUpdates() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "ACCESS_FINE_LOCATION not granted");
            return;
        }
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null && locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_MS, 0, this);
        }
    }

    /**
     * Starts counting distance from the next fix.
     */
    @Override
    public void startCounter() {
        if (locationManager == null) {
            // The permission may have been granted after the bind.
            requestLocationUpdates();
        }
        lastLocation = null;
        super.startCounter();
    }

    @Override
    public void stopCounter() {
        lastLocation = null;
        super.stopCounter();
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location == null) {
            return;
        }
        Location taxiLocation = TaxiLocation.getTaxiLocation();
        taxiLocation.setLatitude(location.getLatitude());
        taxiLocation.setLongitude(location.getLongitude());
        taxiLocation.setAccuracy(location.getAccuracy());

        long nowMs = SystemClock.elapsedRealtime();
        if (!counting) {
            return;
        }
        if (lastLocation == null) {
            lastLocation = location;
            lastFixElapsedMs = nowMs;
            return;
        }
        double distance = lastLocation.distanceTo(location);
        double speedKmh;
        if (location.hasSpeed()) {
            speedKmh = location.getSpeed() * 3.6;
        } else {
            long elapsedMs = location.getTime() - lastLocation.getTime();
            if (elapsedMs <= 0) {
                elapsedMs = nowMs - lastFixElapsedMs;
            }
            speedKmh = elapsedMs > 0 ? distance / (elapsedMs / 1000.0) * 3.6 : 0;
        }
        lastLocation = location;
        lastFixElapsedMs = nowMs;

        Intent fillIn = new Intent();
        fillIn.putExtra("distance", distance);
        fillIn.putExtra("taximetro_speed", speedKmh);
        fillIn.putExtra("gps_status", true);
        deliver(RESULT_LOCATION, fillIn, true);
    }

    @Override
    public void onProviderDisabled(String provider) {
        if (LocationManager.GPS_PROVIDER.equals(provider)) {
            lastLocation = null;
            sendGpsStatus(GPS_STATUS_LOST);
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        if (LocationManager.GPS_PROVIDER.equals(provider)) {
            sendGpsStatus(LocationProvider.AVAILABLE);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    private void sendGpsStatus(int gpsStatus) {
        Intent fillIn = new Intent();
        fillIn.putExtra("gps_status", gpsStatus);
        send(RESULT_GPS_STATUS, fillIn);
    }
}
