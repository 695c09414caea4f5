package com.fenrolix.taxista.services.waiting_for_passenger;

import com.fenrolix.taxista.items.service.model.PutServiceResponse;

/**
 * What the pickup screen is told about the arrival request.
 */
public interface ServiceWaitingForPassengerContract {

    interface ServiceWaitingForPassengerView {

        void onServiceWaitingForPassengerSuccess(PutServiceResponse response);

        void onServiceWaitingForPassengerError(String error);
    }
}
