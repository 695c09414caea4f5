package com.fenrolix.taxista.services.in_process;

import com.fenrolix.taxista.services.in_process.model.ServiceInProcessResponse;

/**
 * Fetches the services in process through the interactor and relays both outcomes to the view.
 */
public class InProcessPresenter implements InProcessInteractor.OnServiceInProcessListener {

    /* VARIABLES */
    private InProcessContract.InProcessView view;
    private InProcessInteractor interactor;

    /* CONSTRUCTOR */
    public InProcessPresenter(InProcessContract.InProcessView view) {
        this.view = view;
        this.interactor = new InProcessInteractorImpl();
    }

    /**
     * Fetches the services in process.
     *
     * @param token User token (authentication goes in the request header).
     */
    public void getServiceInProcess(String token) {
        // The result arrives later through the callbacks below, not as a return value.
        interactor.getServiceInProcess(this, token);
    }

    @Override
    public void onServiceInProcessSuccess(ServiceInProcessResponse response) {
        view.onServiceInProcessSuccess(response);
    }

    @Override
    public void onServiceInProcessError(String error) {
        view.onServiceInProcessError(error);
    }

}
