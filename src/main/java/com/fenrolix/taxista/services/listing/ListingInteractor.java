package com.fenrolix.taxista.services.listing;

import com.fenrolix.taxista.items.listing.ListingServices;

/**
 * Fetches one page of the service history (GET services?month=&year=&page=).
 */
public interface ListingInteractor {

    /**
     * The three values go, in this order, to the month, year and page query parameters.
     */
    void getServicesListing(OnGetServiceListingListener listener, String token, String month, String year, String page);

    /**
     * Receives the outcome of the request.
     */
    interface OnGetServiceListingListener {

        void onGetServiceListingSuccess(ListingServices response);

        void onGetServiceListingError(String error);
    }
}
