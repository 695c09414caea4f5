package com.fenrolix.taxista.items.service.model;

import com.fenrolix.taxista.tarificador.model.FareResponse;
import com.google.gson.annotations.SerializedName;

/**
 * Reply of PUT /service/{id}/set_new_destination: the server's result message and the fare
 * recalculated for the new destination.
 */
public class SetNewDestinationResponse {

    @SerializedName("message")
    private String message;
    @SerializedName("calculated_fare")
    private FareResponse calculatedFare;

    public String getMessage() {
        return message;
    }

    public FareResponse getCalculatedFare() {
        return calculatedFare;
    }
}
