package com.fenrolix.taxista.services.reject;

import com.fenrolix.taxista.items.service.reject.RejectResponse;

/**
 * Rejects a service offer through the interactor and relays both outcomes to the view.
 */
public class ServiceRejectPresenter implements ServiceRejectInteractor.OnServiceRejectListener {

    /* VARIABLES */
    private ServiceRejectContract.ServiceRejectView view;
    private ServiceRejectInteractor interactor;

    /* CONSTRUCTOR */
    public ServiceRejectPresenter(ServiceRejectContract.ServiceRejectView view) {
        this.view = view;
        this.interactor = new ServiceRejectInteractorImpl();
    }

    /**
     * Rejects the offered service.
     *
     * @param token     User token (authentication goes in the request header).
     * @param idService Service id.
     */
    public void rejectService(String token, String idService) {
        // The result arrives later through the callbacks below, not as a return value.
        interactor.putServiceReject(this, token, idService);
    }

    @Override
    public void onServiceRejectSuccess(RejectResponse response) {
        view.onServiceRejectSuccess(response);
    }

    @Override
    public void onServiceRejectError(String error) {
        view.onServiceRejectError(error);
    }

}
