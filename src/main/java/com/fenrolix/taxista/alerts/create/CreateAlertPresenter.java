package com.fenrolix.taxista.alerts.create;

import com.fenrolix.taxista.alerts.create.model.AlertResponse;

/**
 * Raises a panic alert through the interactor and relays both outcomes to the view.
 */
public class CreateAlertPresenter implements CreateAlertInteractor.OnCreateAlertListener {

    /* VARIABLES */
    private CreateAlertContract.CreateAlertView view;
    private CreateAlertInteractor interactor;

    /* CONSTRUCTOR */
    public CreateAlertPresenter(CreateAlertContract.CreateAlertView view) {
        this.view = view;
        this.interactor = new CreateAlertInteractorImpl();
    }

    /**
     * Raises a panic alert.
     *
     * @param token User token (authentication goes in the request header).
     */
    public void createAlert(String token) {
        // The result arrives later through the callbacks below, not as a return value.
        interactor.createAlert(this, token);
    }

    @Override
    public void onCreateAlertSuccess(AlertResponse response) {
        view.onCreateAlertSuccess(response);
    }

    @Override
    public void onCreateAlertError(String error) {
        view.onCreateAlertError(error);
    }

}
