package com.fenrolix.taxista.api;

import com.google.gson.annotations.SerializedName;

/**
 * JSON body of PUT /service/{id}/finalize_with_destination and /set_new_destination with the
 * taximeter amount: the same fields as the form-encoded finaliceWithNewDestination
 * (destination latitude and longitude, amount).
 */
public class ParametersTaximeter extends ParametersSetNewDestination {

    @SerializedName("amount")
    private final double amount;

    public ParametersTaximeter(double latitude, double longitude, double amount) {
        super(latitude, longitude);
        this.amount = amount;
    }
}
