package com.fenrolix.taxista.services.absent_passenger;

import com.fenrolix.taxista.items.service.model.PutServiceResponse;

/**
 * Sends the absent-passenger report through the interactor and relays both outcomes to the view, acting as the
 * interactor's listener itself.
 */
public class AbsentPassengerPresenter implements AbsentPassengerInteractor.OnServiceAbsentPassengerListener {

    /* VARIABLES */
    private AbsentPassengerContract.ServiceAbsentPassengerView view;
    private AbsentPassengerInteractor interactor;

    /* CONSTRUCTOR */
    public AbsentPassengerPresenter(AbsentPassengerContract.ServiceAbsentPassengerView view) {
        this.view = view;
        this.interactor = new AbsentPassengerInteractorImpl();
    }

    /**
     * Marks the passenger of the service as absent.
     *
     * @param token     User token (authentication goes in the request header).
     * @param idService Service id.
     */
    public void setPassengerAbsent(String token, String idService) {
        // The result arrives later through the callbacks below, not as a return value.
        interactor.putServiceAbsentPassenger(this, token, idService);
    }

    @Override
    public void onServiceAbsentPassengerSuccess(PutServiceResponse response) {
        view.onServiceAbsentPassengerSuccess(response);
    }

    @Override
    public void onServiceAbsentPassengerError(String error) {
        view.onServiceAbsentPassengerError(error);
    }

}
