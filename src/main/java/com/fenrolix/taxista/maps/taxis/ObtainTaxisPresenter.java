package com.fenrolix.taxista.maps.taxis;

import com.fenrolix.taxista.maps.taxis.model.ObtainTaxisResponse;

/**
 * Fetches the map taxis through the interactor and relays both outcomes to the view.
 */
public class ObtainTaxisPresenter implements ObtainTaxisInteractor.OnObtainTaxisListener {

    /* VARIABLES */
    private ObtainTaxisContract.ObtainTaxisView view;
    private ObtainTaxisInteractor interactor;

    /* CONSTRUCTOR */
    public ObtainTaxisPresenter(ObtainTaxisContract.ObtainTaxisView view) {
        this.view = view;
        this.interactor = new ObtainTaxisInteractorImpl();
    }

    /**
     * Fetches the taxis of the map.
     */
    public void obtainTaxis() {
        // The result arrives later through the callbacks below, not as a return value.
        interactor.obtainTaxis(this);
    }

    @Override
    public void onObtainTaxisSuccess(ObtainTaxisResponse response) {
        view.onObtainTaxisSuccess(response);
    }

    @Override
    public void onObtainTaxisError(String error) {
        view.onObtainTaxisError(error);
    }

}
