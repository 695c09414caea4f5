package com.fenrolix.taxista.items;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Reply of GET /geocode/search: the candidate addresses found for the searched text, each with
 * its coordinates.
 */
public class Addresses {

    @SerializedName("addresses")
    private List<Address> addresses;

    public List<Address> getAddresses() {
        return addresses;
    }

    /**
     * One geocoding candidate.
     */
    public static class Address {

        @SerializedName("address")
        private String address;
        @SerializedName("latitude")
        private double latitude;
        @SerializedName("longitude")
        private double longitude;

        public String getAddress() {
            return address;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }
    }
}
