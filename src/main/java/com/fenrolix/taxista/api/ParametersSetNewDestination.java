/*
 * Gson writes an instance as one top-level destination key holding a private Coordinates pair, so
 * the body nests latitude and longitude under it; ParametersTaximeter adds its amount beside
 * destination.
 */
package com.fenrolix.taxista.api;

import com.google.gson.annotations.SerializedName;

/**
 * JSON body of PUT /service/{id}/set_new_destination: {"destination":{"latitude","longitude"}},
 * the nested form of the destination[latitude] / destination[longitude] fields.
 */
public class ParametersSetNewDestination {

    @SerializedName("destination")
    private final Coordinates destination;

    public ParametersSetNewDestination(double latitude, double longitude) {
        this.destination = new Coordinates(latitude, longitude);
    }

    /**
     * Private, so callers only pass two plain doubles and never build or see the nested object.
     */
    private static class Coordinates {
        @SerializedName("latitude")
        private final double latitude;
        @SerializedName("longitude")
        private final double longitude;

        Coordinates(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }
}
