package com.fenrolix.taxista.stops.listing;

import com.fenrolix.taxista.items.stops.StopsResponse;

/**
 * What the map is told about the stops.
 */
public interface GetStopsContract {

    interface StopsView {

        void onGetStopsSuccess(StopsResponse response);

        void onGetStopsError(String error);
    }
}
