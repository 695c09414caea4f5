package com.fenrolix.taxista.alerts.create;

import com.fenrolix.taxista.alerts.create.model.AlertResponse;

/**
 * Raises a panic alert (POST alert).
 */
public interface CreateAlertInteractor {

    void createAlert(OnCreateAlertListener listener, String token);

    /**
     * Receives the outcome of the request.
     */
    interface OnCreateAlertListener {

        void onCreateAlertSuccess(AlertResponse response);

        void onCreateAlertError(String error);
    }
}
