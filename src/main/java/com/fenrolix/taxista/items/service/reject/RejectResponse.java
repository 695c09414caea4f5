package com.fenrolix.taxista.items.service.reject;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of PUT service/{id}/reject and POST service/{id}/paid_in_cash. Callers only check that a
 * reply arrived; the message is the server's text.
 */
public class RejectResponse {

    @SerializedName("message")
    private String message;
}
