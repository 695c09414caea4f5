package com.fenrolix.taxista.items.stops;

import com.fenrolix.taxista.maps.taxis.model.Taxi;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A taxi stop: a circle on the map with the taxis waiting in it. Also sent inside the taxi log
 * (items.LogTaxi).
 */
public class Stop {

    @SerializedName("name")
    private String name;
    /** Coordinates as text; callers parse them. */
    @SerializedName("latitude")
    private String latitude;
    @SerializedName("longitude")
    private String longitude;
    /** Radius in meters; null for a stop without a circle. */
    @SerializedName("radius")
    private Double radius;
    @SerializedName("num_taxis")
    private Integer numTaxis;
    @SerializedName("taxis")
    private List<Taxi> taxis;

    public String getName() {
        return name;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public Double getRadius() {
        return radius;
    }

    public Integer getNumTaxis() {
        return numTaxis;
    }

    public List<Taxi> getTaxis() {
        return taxis;
    }
}
