package com.fenrolix.taxista.items.listing;

import com.fenrolix.taxista.items.Service;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Reply of GET services?month=&year=&page=: one page of the driver's service history. Each
 * service is what P_Estadistica shows (extra "ServiceDetail"). An empty page means there are no
 * more.
 */
public class ListingServices {

    @SerializedName("services")
    private List<Service> services;

    public List<Service> getServices() {
        return services;
    }
}
