package com.fenrolix.taxista.position;

import android.location.Location;

/**
 * Process-wide holder of the taxi's last known location. Location sources write into the held
 * object (latitude, longitude and, when they know it, accuracy); screens read it. Until a fix
 * arrives it reads 0, 0 with accuracy 0.
 */
public final class TaxiLocation {

    private static final Location taxiLocation = new Location("taxi");

    private TaxiLocation() {
    }

    public static Location getTaxiLocation() {
        return taxiLocation;
    }

    /** Accuracy in metres of the held location. */
    public static float getAccuracy() {
        return taxiLocation.getAccuracy();
    }
}
