package com.fenrolix.taxista.services.absent_passenger;

import com.fenrolix.taxista.items.service.model.PutServiceResponse;

/**
 * What the absent-passenger screen is told about the request.
 */
public interface AbsentPassengerContract {

    interface ServiceAbsentPassengerView {

        void onServiceAbsentPassengerSuccess(PutServiceResponse response);

        void onServiceAbsentPassengerError(String error);
    }
}
