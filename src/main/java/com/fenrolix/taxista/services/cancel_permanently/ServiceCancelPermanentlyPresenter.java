package com.fenrolix.taxista.services.cancel_permanently;

import com.fenrolix.taxista.items.service.cancel.CancelResponse;

/**
 * Cancels a service for good through the interactor and relays both outcomes to the view.
 */
public class ServiceCancelPermanentlyPresenter implements ServiceCancelPermanentlyInteractor.OnServiceCancelPermanentlyListener {

    /* VARIABLES */
    private ServiceCancelPermanentlyContract.ServiceCancelPermanentlyView view;
    private ServiceCancelPermanentlyInteractor interactor;

    /* CONSTRUCTOR */
    public ServiceCancelPermanentlyPresenter(ServiceCancelPermanentlyContract.ServiceCancelPermanentlyView view) {
        this.view = view;
        this.interactor = new ServiceCancelPermanentlyInteractorImpl();
    }

    /**
     * Cancels the service permanently.
     *
     * @param token     User token (authentication goes in the request header).
     * @param idService Service id.
     */
    public void cancelServicePermanently(String token, String idService) {
        // The result arrives later through the callbacks below, not as a return value.
        interactor.putServiceCancelPermanently(this, token, idService);
    }

    @Override
    public void onServiceCancelPermanentlySuccess(CancelResponse response) {
        view.onServiceCancelPermanentlySuccess(response);
    }

    @Override
    public void onServiceCancelPermanentlyError(String error) {
        view.onServiceCancelPermanentlyError(error);
    }

}
