package com.fenrolix.taxista.services.cancel;

import com.fenrolix.taxista.items.service.cancel.CancelResponse;

/**
 * Hands a service back through the interactor and relays both outcomes to the view.
 */
public class ServiceCancelPresenter implements ServiceCancelInteractor.OnServiceCancelListener {

    /* VARIABLES */
    private ServiceCancelContract.ServiceCancelView view;
    private ServiceCancelInteractor interactor;

    /* CONSTRUCTOR */
    public ServiceCancelPresenter(ServiceCancelContract.ServiceCancelView view) {
        this.view = view;
        this.interactor = new ServiceCancelInteractorImpl();
    }

    /**
     * Hands the service back.
     *
     * @param token     User token (authentication goes in the request header).
     * @param idService Service id.
     */
    public void cancelService(String token, String idService) {
        // The result arrives later through the callbacks below, not as a return value.
        interactor.putServiceCancel(this, token, idService);
    }

    @Override
    public void onServiceCancelSuccess(CancelResponse response) {
        view.onServiceCancelSuccess(response);
    }

    @Override
    public void onServiceCancelError(String error) {
        view.onServiceCancelError(error);
    }

}
