package com.fenrolix.taxista.items;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of GET /geocode/reverse: the street address found for a coordinate.
 */
public class StringAddress {

    @SerializedName("address")
    private String adress;

    public String getAdress() {
        return adress;
    }
}
