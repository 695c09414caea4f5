package com.fenrolix.taxista.items.service.cancel;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of PUT service/{id}/cancel and service/{id}/cancel_permanently. Callers only need a
 * successful reply; the message is the server's text.
 */
public class CancelResponse {

    @SerializedName("message")
    private String message;
}
