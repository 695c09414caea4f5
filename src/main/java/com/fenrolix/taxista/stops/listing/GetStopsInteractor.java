package com.fenrolix.taxista.stops.listing;

import com.fenrolix.taxista.items.stops.StopsResponse;

/**
 * Fetches the taxi stops of the map (GET stops).
 */
public interface GetStopsInteractor {

    void getStops(OnGetStopsListener listener);

    /**
     * Receives the outcome of the request.
     */
    interface OnGetStopsListener {

        void onGetStopsSuccess(StopsResponse response);

        void onGetStopsError(String error);
    }
}
