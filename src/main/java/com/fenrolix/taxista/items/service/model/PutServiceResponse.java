package com.fenrolix.taxista.items.service.model;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of the plain state changes (waiting for passenger, absent, on board, amounts, call
 * passenger, alert stop, message read): the server's result message.
 */
public class PutServiceResponse {

    @SerializedName("message")
    private String message;

    public String getMessage() {
        return message;
    }
}
