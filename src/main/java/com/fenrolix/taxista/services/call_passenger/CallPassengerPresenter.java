package com.fenrolix.taxista.services.call_passenger;

import com.fenrolix.taxista.items.service.model.PutServiceResponse;

/**
 * Asks the server to call the passenger through the interactor and relays both outcomes to the view.
 */
public class CallPassengerPresenter implements CallPassengerInteractor.OnCallPassengerListener {

    /* VARIABLES */
    private CallPassengerContract.CallPassengerView view;
    private CallPassengerInteractor interactor;

    /* CONSTRUCTOR */
    public CallPassengerPresenter(CallPassengerContract.CallPassengerView view) {
        this.view = view;
        this.interactor = new CallPassengerInteractorImpl();
    }

    /**
     * Asks the server to call the passenger of the service.
     *
     * @param token     User token (authentication goes in the request header).
     * @param idService Service id.
     */
    public void callPassenger(String token, String idService) {
        // The result arrives later through the callbacks below, not as a return value.
        interactor.callPassenger(this, token, idService);
    }

    @Override
    public void onCallPassengerSuccess(PutServiceResponse response) {
        view.onCallPassengerSuccess(response);
    }

    @Override
    public void onCallPassengerError(String error) {
        view.onCallPassengerError(error);
    }

}
