package com.fenrolix.taxista.services.waiting_for_passenger;

import com.fenrolix.taxista.items.service.model.PutServiceResponse;

/**
 * Reports the taxi waiting at the pickup door (PUT service/{id}/waiting_for_passenger).
 */
public interface ServiceWaitingForPassengerInteractor {

    void putServiceWaitingForPassenger(OnServiceWaitingForPassengerListener listener, String authToken, String idService);

    /**
     * Receives the outcome of the request.
     */
    interface OnServiceWaitingForPassengerListener {

        void onServiceWaitingForPassengerSuccess(PutServiceResponse response);

        void onServiceWaitingForPassengerError(String error);
    }
}
