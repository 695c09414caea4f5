package com.fenrolix.taxista.items.service.accept;

import com.fenrolix.taxista.items.Service;
import com.google.gson.annotations.SerializedName;

/**
 * Reply of the service actions (accept, ack, event, assign, resign, proof, log, privacy): a
 * result message and, where the action changes it, the updated service (e.g. its stop time).
 */
public class AcceptResponse {

    @SerializedName("message")
    private String message;
    @SerializedName("service")
    private Service service;

    public AcceptResponse(String message) {
        this.message = message;
    }

    public Service getService() {
        return service;
    }
}
