package com.fenrolix.taxista.items;

import com.fenrolix.taxista.tarificador.model.Origin;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Reply of GET /geocode/search: the candidate addresses found for the searched text, each with
 * its coordinates (an Origin: address text, latitude, longitude).
 */
public class Addresses {

    @SerializedName("addresses")
    private List<Origin> addresses;

    public List<Origin> getAddresses() {
        return addresses;
    }
}
