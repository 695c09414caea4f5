package com.fenrolix.taxista.maps.taxis;

import com.fenrolix.taxista.maps.taxis.model.ObtainTaxisResponse;

/**
 * Fetches the taxis shown on the map (GET map/taxis).
 */
public interface ObtainTaxisInteractor {

    void obtainTaxis(OnObtainTaxisListener listener);

    /**
     * Receives the outcome of the request.
     */
    interface OnObtainTaxisListener {

        void onObtainTaxisSuccess(ObtainTaxisResponse response);

        void onObtainTaxisError(String error);
    }
}
