package com.fenrolix.taxista.services.in_process.model;

import com.fenrolix.taxista.items.Service;
import com.google.gson.annotations.SerializedName;

/**
 * Reply of GET services/in_process and of POST /service/from_dispatch_at_street: the driver's
 * service in process, or null when there is none.
 */
public class ServiceInProcessResponse {

    @SerializedName("service")
    private Service service;

    public Service getService() {
        return service;
    }
}
