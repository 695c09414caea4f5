package com.fenrolix.taxista.items.service.detail;

import com.fenrolix.taxista.items.Service;
import com.google.gson.annotations.SerializedName;

/**
 * Reply of GET service/{id}/detail: the full service with its amounts and payment state.
 */
public class ServiceStats {

    @SerializedName("service")
    private Service service;

    public Service getService() {
        return service;
    }
}
