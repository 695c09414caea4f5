package com.fenrolix.taxista.alerts.get;

import com.fenrolix.taxista.maps.taxis.model.ObtainTaxisResponse;

/**
 * What the alert map is told.
 */
public interface GetAlertContract {

    interface GetAlertView {

        void onGetAlertSuccess(ObtainTaxisResponse response);

        void onGetAlertError(String error);
    }
}
