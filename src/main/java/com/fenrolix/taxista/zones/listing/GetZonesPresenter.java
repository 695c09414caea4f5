package com.fenrolix.taxista.zones.listing;

import com.fenrolix.taxista.zones.listing.model.GetZonesResponse;

/**
 * Fetches the zones through the interactor and relays both outcomes to the view.
 */
public class GetZonesPresenter implements GetZonesInteractor.OnGetZonesListener {

    /* VARIABLES */
    private GetZonesContract.ZonesView view;
    private GetZonesInteractor interactor;

    /* CONSTRUCTOR */
    public GetZonesPresenter(GetZonesContract.ZonesView view) {
        this.view = view;
        this.interactor = new GetZonesInteractorImpl();
    }

    /**
     * Fetches the zones.
     *
     * @param includeCoords Sent as include_coords: true asks for the zone polygons too.
     */
    public void getZones(boolean includeCoords) {
        // The result arrives later through the callbacks below, not as a return value.
        interactor.getZones(this, includeCoords);
    }

    @Override
    public void onGetZonesSuccess(GetZonesResponse response) {
        view.onGetZonesSuccess(response);
    }

    @Override
    public void onGetZonesError(String error) {
        view.onGetZonesError(error);
    }

}
