package com.fenrolix.taxista.alerts.get;

import com.fenrolix.taxista.maps.taxis.model.ObtainTaxisResponse;

/**
 * Fetches an alert's map through the interactor and relays both outcomes to the view.
 */
public class GetAlertPresenter implements GetAlertInteractor.OnGetAlertListener {

    /* VARIABLES */
    private GetAlertContract.GetAlertView view;
    private GetAlertInteractor interactor;

    /* CONSTRUCTOR */
    public GetAlertPresenter(GetAlertContract.GetAlertView view) {
        this.view = view;
        this.interactor = new GetAlertInteractorImpl();
    }

    /**
     * Fetches the map of an alert.
     *
     * @param token   User token (authentication goes in the request header).
     * @param idAlert Alert id.
     */
    public void getAlert(String token, String idAlert) {
        // The result arrives later through the callbacks below, not as a return value.
        interactor.getAlert(this, token, idAlert);
    }

    @Override
    public void onGetAlertSuccess(ObtainTaxisResponse response) {
        view.onGetAlertSuccess(response);
    }

    @Override
    public void onGetAlertError(String error) {
        view.onGetAlertError(error);
    }

}
