package com.fenrolix.taxista.services.passenger_on_board;

import com.fenrolix.taxista.items.service.model.PutServiceResponse;

/**
 * What the waiting-at-the-door screen is told about the on-board request.
 */
public interface PassengerOnBoardContract {

    interface ServicePassengerOnBoardView {

        void onServicePassengerOnBoardSuccess(PutServiceResponse response);

        void onServicePassengerOnBoardError(String error);
    }
}
