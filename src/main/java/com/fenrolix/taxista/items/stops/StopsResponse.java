/*
 * Gson fills the list from the reply's "stops" array; it stays null when that key is missing.
 */
package com.fenrolix.taxista.items.stops;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Body of GET stops.
 */
public class StopsResponse {

    @SerializedName("stops")
    private List<Stop> stops;

    public List<Stop> getStops() {
        return stops;
    }
}
