// Stand-in for the device's Google Play services (not on Robolectric's device): the fused
// location provider behind the served FusedLocationProviderClient. It passes on every fix of the
// device's LocationManager (the application's; a test sets fixes with
// shadowOf(application.getSystemService(LocationManager.class)).simulateLocation(location)),
// each as it comes, to the callbacks, on their looper; getLastLocation answers the last fix.
package com.fenrolix.taxista.standin.gms;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@Implements(FusedLocationProviderClient.class)
public class ShadowFusedLocationProviderClient {
    @RealObject
    private FusedLocationProviderClient client;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    @Implementation
    protected Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        LocationListener listener = location -> callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        listeners.put(callback, listener);
        // The passive provider hears every provider's fixes; none is held back for the request's intervals.
        locationManager(client.getApplicationContext()).requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0,
                listener, looper != null ? looper : Looper.myLooper());
        return Tasks.forResult(null);
    }

    @Implementation
    protected Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            locationManager(client.getApplicationContext()).removeUpdates(listener);
        }
        return Tasks.forResult(null);
    }

    @Implementation
    protected Task<Location> getLastLocation() {
        return Tasks.forResult(lastFix(client.getApplicationContext()));
    }

    /** The device's last fix from any provider, or null. */
    static Location lastFix(Context context) {
        return locationManager(context).getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
    }

    private static LocationManager locationManager(Context context) {
        return context.getApplicationContext().getSystemService(LocationManager.class);
    }
}
