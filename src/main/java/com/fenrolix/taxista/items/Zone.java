package com.fenrolix.taxista.items;

import com.fenrolix.taxista.maps.taxis.model.Taxi;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A zone drawn as a polygon on the map, with its taxi and service counts.
 */
public class Zone {

    @SerializedName("id")
    private String id;
    @SerializedName("name")
    private String name;
    /** Polygon vertices as [latitude, longitude] pairs; sent only with include_coords. */
    @SerializedName("coordinates")
    private List<List<Double>> coordinates;
    @SerializedName("number_taxis")
    private Integer numberTaxis;
    @SerializedName("number_services")
    private Integer numberServices;
    @SerializedName("taxis")
    private List<Taxi> taxis;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<List<Double>> getCoordinates() {
        return coordinates;
    }

    public Integer getNumberTaxis() {
        return numberTaxis;
    }

    public Integer getNumberServices() {
        return numberServices;
    }

    public List<Taxi> getTaxis() {
        return taxis;
    }
}
