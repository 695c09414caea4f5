package com.fenrolix.taxista.services.listing;

import com.fenrolix.taxista.items.listing.ListingServices;

/**
 * What the service history screen is told.
 */
public interface ListingContract {

    interface ListingView {

        void onGetServiceListingSuccess(ListingServices response);

        void onGetServiceListingError(String error);
    }
}
