package com.fenrolix.taxista.services.finalize;

import com.fenrolix.taxista.items.service.finalize.FinalizeResponse;

/**
 * Finishes a trip through the interactor and relays both outcomes to the view.
 */
public class ServiceFinalizePresenter implements ServiceFinalizeInteractor.OnServiceFinalizeListener {

    /* VARIABLES */
    private ServiceFinalizeContract.ServiceFinalizeView view;
    private ServiceFinalizeInteractor interactor;

    /* CONSTRUCTOR */
    public ServiceFinalizePresenter(ServiceFinalizeContract.ServiceFinalizeView view) {
        this.view = view;
        this.interactor = new ServiceFinalizeInteractorImpl();
    }

    /**
     * Finishes the trip.
     *
     * @param token     User token (authentication goes in the request header).
     * @param idService Service id.
     */
    public void finalizeService(String token, String idService) {
        // The result arrives later through the callbacks below, not as a return value.
        interactor.putServiceFinalize(this, token, idService);
    }

    @Override
    public void onServiceFinalizeSuccess(FinalizeResponse response) {
        view.onServiceFinalizeSuccess(response);
    }

    @Override
    public void onServiceFinalizeError(String error) {
        view.onServiceFinalizeError(error);
    }

}
