package com.fenrolix.taxista.maps.taxis.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Body of GET map/taxis and of GET alert/{id}/map: the taxis to draw.
 */
public class ObtainTaxisResponse {

    @SerializedName("taxis")
    private List<Taxi> taxis;

    public List<Taxi> getTaxis() {
        return taxis;
    }
}
