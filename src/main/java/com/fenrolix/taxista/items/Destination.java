package com.fenrolix.taxista.items;

import com.google.gson.annotations.SerializedName;

/**
 * Position sent as the JSON body of a service event (PUT service/{id}/event/{message}), e.g. the
 * taxi position for "stop" or "recalculate_fare".
 */
public class Destination {

    @SerializedName("latitude")
    private final double latitude;
    @SerializedName("longitude")
    private final double longitude;

    public Destination(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
