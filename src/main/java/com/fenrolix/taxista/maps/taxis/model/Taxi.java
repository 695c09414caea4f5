package com.fenrolix.taxista.maps.taxis.model;

import com.google.gson.annotations.SerializedName;

/**
 * A taxi on the map, in a zone or at a stop.
 */
public class Taxi {

    @SerializedName("latitude")
    private double latitude;
    @SerializedName("longitude")
    private double longitude;
    @SerializedName("license")
    private String license;
    @SerializedName("telephone")
    private String telephone;
    /** True when the taxi is free. */
    @SerializedName("free")
    private boolean free;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getLicense() {
        return license;
    }

    public String getTelephone() {
        return telephone;
    }

    public boolean getFree() {
        return free;
    }
}
