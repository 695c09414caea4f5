package com.fenrolix.taxista.alerts.get;

import com.fenrolix.taxista.maps.taxis.model.ObtainTaxisResponse;

/**
 * Fetches the map of an alert: the taxis around it (GET alert/{id}/map).
 */
public interface GetAlertInteractor {

    void getAlert(OnGetAlertListener listener, String token, String idAlert);

    /**
     * Receives the outcome of the request.
     */
    interface OnGetAlertListener {

        void onGetAlertSuccess(ObtainTaxisResponse response);

        void onGetAlertError(String error);
    }
}
