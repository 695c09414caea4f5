package com.fenrolix.taxista.alerts.stop;

import com.fenrolix.taxista.items.service.model.PutServiceResponse;

/**
 * Stops the panic alert through the interactor and relays both outcomes to the view.
 */
public class StopAlertPresenter implements StopAlertInteractor.OnStopAlertListener {

    /* VARIABLES */
    private StopAlertContract.StopAlertView view;
    private StopAlertInteractor interactor;

    /* CONSTRUCTOR */
    public StopAlertPresenter(StopAlertContract.StopAlertView view) {
        this.view = view;
        this.interactor = new StopAlertInteractorImpl();
    }

    /**
     * Stops the running panic alert.
     *
     * @param token User token (authentication goes in the request header).
     */
    public void stopAlert(String token) {
        // The result arrives later through the callbacks below, not as a return value.
        interactor.stopAlert(this, token);
    }

    @Override
    public void onStopAlertSuccess(PutServiceResponse response) {
        view.onStopAlertSuccess(response);
    }

    @Override
    public void onStopAlertError(String error) {
        view.onStopAlertError(error);
    }

}
