package com.fenrolix.taxista.services.absent_passenger;

import com.fenrolix.taxista.items.service.model.PutServiceResponse;

/**
 * Reports that the passenger of a service did not show up (PUT service/{id}/absent_passenger).
 */
public interface AbsentPassengerInteractor {

    void putServiceAbsentPassenger(OnServiceAbsentPassengerListener listener, String token, String idService);

    /**
     * Receives the outcome of the request.
     */
    interface OnServiceAbsentPassengerListener {

        void onServiceAbsentPassengerSuccess(PutServiceResponse response);

        void onServiceAbsentPassengerError(String error);
    }
}
