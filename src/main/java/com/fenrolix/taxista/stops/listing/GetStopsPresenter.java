package com.fenrolix.taxista.stops.listing;

import com.fenrolix.taxista.items.stops.StopsResponse;

/**
 * Fetches the stops through the interactor and relays both outcomes to the view.
 */
public class GetStopsPresenter implements GetStopsInteractor.OnGetStopsListener {

    /* VARIABLES */
    private GetStopsContract.StopsView view;
    private GetStopsInteractor interactor;

    /* CONSTRUCTOR */
    public GetStopsPresenter(GetStopsContract.StopsView view) {
        this.view = view;
        this.interactor = new GetStopsInteractorImpl();
    }

    /**
     * Fetches the stops.
     */
    public void getStops() {
        // The result arrives later through the callbacks below, not as a return value.
        interactor.getStops(this);
    }

    @Override
    public void onGetStopsSuccess(StopsResponse response) {
        view.onGetStopsSuccess(response);
    }

    @Override
    public void onGetStopsError(String error) {
        view.onGetStopsError(error);
    }

}
