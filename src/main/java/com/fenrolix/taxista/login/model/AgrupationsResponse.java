package com.fenrolix.taxista.login.model;

import com.fenrolix.taxista.items.Agrupacion;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Answer of {@code GET taxi/agrupations}: the agrupations (groups of taxis) the driver belongs to.
 */
public class AgrupationsResponse {

    @SerializedName("agrupations")
    private List<Agrupacion> agrupations;

    public List<Agrupacion> getAgrupations() {
        return agrupations;
    }
}
