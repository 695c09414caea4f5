/*
 * Gson fills zones from the reply's "zones" array, and getZones returns that same list, which is
 * null when the key is absent.
 */
package com.fenrolix.taxista.zones.listing.model;

import com.fenrolix.taxista.items.Zone;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Body of GET zones.
 */
public class GetZonesResponse {

    @SerializedName("zones")
    private List<Zone> zones;

    public List<Zone> getZones() {
        return zones;
    }
}
