package com.fenrolix.taxista.services.call_passenger;

import com.fenrolix.taxista.items.service.model.PutServiceResponse;

/**
 * What the screen that calls the passenger is told about the request.
 */
public interface CallPassengerContract {

    interface CallPassengerView {

        void onCallPassengerSuccess(PutServiceResponse response);

        void onCallPassengerError(String error);
    }
}
