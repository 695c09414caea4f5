package com.fenrolix.taxista.services.passenger_on_board;

import com.fenrolix.taxista.items.service.model.PutServiceResponse;

/**
 * Reports the passenger on board through the interactor and relays both outcomes to the view.
 */
public class PassengerOnBoardPresenter implements PassengerOnBoardInteractor.OnServicePassengerOnBoardListener {

    /* VARIABLES */
    private PassengerOnBoardContract.ServicePassengerOnBoardView view;
    private PassengerOnBoardInteractor interactor;

    /* CONSTRUCTOR */
    public PassengerOnBoardPresenter(PassengerOnBoardContract.ServicePassengerOnBoardView view) {
        this.view = view;
        this.interactor = new PassengerOnBoardInteractorImpl();
    }

    /**
     * Reports the passenger of the service on board.
     *
     * @param idService              Service id.
     * @param customerIdentification Passenger ID typed by the driver, or "" when none is required.
     */
    public void setPassengerOnBoard(String idService, String customerIdentification) {
        // The result arrives later through the callbacks below, not as a return value.
        interactor.putServicePassengerOnBoard(this, idService, customerIdentification);
    }

    @Override
    public void onServicePassengerOnBoardSuccess(PutServiceResponse response) {
        view.onServicePassengerOnBoardSuccess(response);
    }

    @Override
    public void onServicePassengerOnBoardError(String error) {
        view.onServicePassengerOnBoardError(error);
    }

}
