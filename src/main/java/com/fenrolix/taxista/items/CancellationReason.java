package com.fenrolix.taxista.items;

import com.google.gson.annotations.SerializedName;

/**
 * A reason the driver can pick when handing back a service, item of the taxi configuration's
 * cancellation reasons.
 */
public class CancellationReason {

    @SerializedName("description")
    private String description;

    public String getDescription() {
        return description;
    }
}
