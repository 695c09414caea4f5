package com.fenrolix.taxista.services.new_service;

import com.fenrolix.taxista.items.Service;
import com.fenrolix.taxista.items.service.new_service.NewServiceWrapper;

/**
 * Creates a service through the interactor and relays both outcomes to the view.
 */
public class NewServicePresenter implements NewServiceInteractor.OnNewServiceListener {

    /* VARIABLES */
    private NewServiceContract.NewServiceView view;
    private NewServiceInteractor interactor;

    /* CONSTRUCTOR */
    public NewServicePresenter(NewServiceContract.NewServiceView view) {
        this.view = view;
        this.interactor = new NewServiceInteractorImpl();
    }

    /**
     * Creates a service.
     *
     * @param token             User token (authentication goes in the request header).
     * @param newServiceWrapper Request body.
     */
    public void newService(String token, NewServiceWrapper newServiceWrapper) {
        // The result arrives later through the callbacks below, not as a return value.
        interactor.postNewService(this, token, newServiceWrapper);
    }

    @Override
    public void onNewServiceSuccess(Service response) {
        view.onNewServiceSuccess(response);
    }

    @Override
    public void onNewServiceError(String error) {
        view.onNewServiceError(error);
    }

}
