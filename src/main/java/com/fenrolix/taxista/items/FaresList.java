package com.fenrolix.taxista.items;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Body of GET /software_taximeter/fares/{agrupation_id}: the fares of one agrupation.
 */
public class FaresList {

    @SerializedName("fares")
    private List<Fare> fares;

    public List<Fare> getFares() {
        return fares;
    }
}
