package com.fenrolix.taxista.services.waiting_for_passenger;

import com.fenrolix.taxista.items.service.model.PutServiceResponse;

/**
 * Reports the arrival at the door through the interactor and relays both outcomes to the view.
 */
public class ServiceWaitingForPassengerPresenter implements ServiceWaitingForPassengerInteractor.OnServiceWaitingForPassengerListener {

    /* VARIABLES */
    private ServiceWaitingForPassengerContract.ServiceWaitingForPassengerView view;
    private ServiceWaitingForPassengerInteractor interactor;

    /* CONSTRUCTOR */
    public ServiceWaitingForPassengerPresenter(ServiceWaitingForPassengerContract.ServiceWaitingForPassengerView view) {
        this.view = view;
        this.interactor = new ServiceWaitingForPassengerInteractorImpl();
    }

    /**
     * Reports that the taxi is waiting for the passenger.
     *
     * @param token     User token (authentication goes in the request header).
     * @param idService Service id.
     */
    public void setPassengerWaiting(String token, String idService) {
        // The result arrives later through the callbacks below, not as a return value.
        interactor.putServiceWaitingForPassenger(this, token, idService);
    }

    @Override
    public void onServiceWaitingForPassengerSuccess(PutServiceResponse response) {
        view.onServiceWaitingForPassengerSuccess(response);
    }

    @Override
    public void onServiceWaitingForPassengerError(String error) {
        view.onServiceWaitingForPassengerError(error);
    }

}
