package com.fenrolix.taxista.services.passenger_on_board;

import com.fenrolix.taxista.items.service.model.PutServiceResponse;

/**
 * Reports the passenger on board (PUT service/{id}/passenger_on_board).
 */
public interface PassengerOnBoardInteractor {

    /**
     * The implementation sends the first string as the service id in the path and the second as the form field
     * customer_identification. No token is sent: authentication goes in the request header.
     */
    void putServicePassengerOnBoard(OnServicePassengerOnBoardListener listener, String idService, String customerIdentification);

    /**
     * Receives the outcome of the request.
     */
    interface OnServicePassengerOnBoardListener {

        void onServicePassengerOnBoardSuccess(PutServiceResponse response);

        void onServicePassengerOnBoardError(String error);
    }
}
