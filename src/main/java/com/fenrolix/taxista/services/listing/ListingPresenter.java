package com.fenrolix.taxista.services.listing;

import com.fenrolix.taxista.items.listing.ListingServices;

/**
 * Fetches the service history through the interactor and relays both outcomes to the view.
 */
public class ListingPresenter implements ListingInteractor.OnGetServiceListingListener {

    /* VARIABLES */
    private ListingContract.ListingView view;
    private ListingInteractor interactor;

    /* CONSTRUCTOR */
    public ListingPresenter(ListingContract.ListingView view) {
        this.view = view;
        this.interactor = new ListingInteractorImpl();
    }

    /**
     * Fetches one page of the service history.
     *
     * @param token User token (authentication goes in the request header).
     * @param month Month sent as the "month" query value.
     * @param year  Year sent as the "year" query value.
     * @param page  Page sent as the "page" query value.
     */
    public void getServicesListing(String token, String month, String year, String page) {
        // The result arrives later through the callbacks below, not as a return value.
        interactor.getServicesListing(this, token, month, year, page);
    }

    @Override
    public void onGetServiceListingSuccess(ListingServices response) {
        view.onGetServiceListingSuccess(response);
    }

    @Override
    public void onGetServiceListingError(String error) {
        view.onGetServiceListingError(error);
    }

}
