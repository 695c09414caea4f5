package com.fenrolix.taxista.zones.listing;

import com.fenrolix.taxista.zones.listing.model.GetZonesResponse;

/**
 * Fetches the zones of the map (GET zones?include_coords=).
 */
public interface GetZonesInteractor {

    void getZones(OnGetZonesListener listener, boolean includeCoords);

    /**
     * Receives the outcome of the request.
     */
    interface OnGetZonesListener {

        void onGetZonesSuccess(GetZonesResponse response);

        void onGetZonesError(String error);
    }
}
