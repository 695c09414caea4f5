package com.fenrolix.taxista.services.call_passenger;

import com.fenrolix.taxista.items.service.model.PutServiceResponse;

/**
 * Asks the server to phone the passenger of a service (POST service/{id}/call_passenger).
 */
public interface CallPassengerInteractor {

    void callPassenger(OnCallPassengerListener listener, String token, String idService);

    /**
     * Receives the outcome of the request.
     */
    interface OnCallPassengerListener {

        void onCallPassengerSuccess(PutServiceResponse response);

        void onCallPassengerError(String error);
    }
}
