package com.fenrolix.taxista.items.service.from_tarificator;

import com.fenrolix.taxista.tarificador.model.Origin;
import com.google.gson.annotations.SerializedName;

/**
 * JSON body of POST /service/from_dispatch_at_street: a passenger picked up in the street, with
 * the pickup point and the passenger's name and identification (either may be empty).
 */
public class FromStreetFoot {

    @SerializedName("origin")
    private final Origin origin;
    @SerializedName("customer_name")
    private final String customerName;
    @SerializedName("customer_identification")
    private final String customerIdentification;

    public FromStreetFoot(Origin origin, String customerName, String customerIdentification) {
        this.origin = origin;
        this.customerName = customerName;
        this.customerIdentification = customerIdentification;
    }
}
