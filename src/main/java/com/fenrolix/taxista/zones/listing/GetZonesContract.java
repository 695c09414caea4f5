package com.fenrolix.taxista.zones.listing;

import com.fenrolix.taxista.zones.listing.model.GetZonesResponse;

/**
 * What the map is told about the zones.
 */
public interface GetZonesContract {

    interface ZonesView {

        void onGetZonesSuccess(GetZonesResponse response);

        void onGetZonesError(String error);
    }
}
