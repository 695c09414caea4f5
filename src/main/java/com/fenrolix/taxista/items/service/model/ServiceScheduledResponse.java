package com.fenrolix.taxista.items.service.model;

import com.fenrolix.taxista.items.Service;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Reply of GET services/scheduled: the scheduled services the driver may see, each with its
 * schedule ("programacion") and whether it can be assigned or resigned.
 */
public class ServiceScheduledResponse {

    @SerializedName("services")
    private List<Service> services;

    public List<Service> getServices() {
        return services;
    }
}
