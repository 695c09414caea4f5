package com.fenrolix.taxista.maps.taxis;

import com.fenrolix.taxista.maps.taxis.model.ObtainTaxisResponse;

/**
 * What the map is told about the taxis.
 */
public interface ObtainTaxisContract {

    interface ObtainTaxisView {

        void onObtainTaxisSuccess(ObtainTaxisResponse response);

        void onObtainTaxisError(String error);
    }
}
