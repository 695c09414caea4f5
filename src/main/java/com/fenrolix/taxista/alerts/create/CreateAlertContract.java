package com.fenrolix.taxista.alerts.create;

import com.fenrolix.taxista.alerts.create.model.AlertResponse;

/**
 * What the alert button and the alert countdown are told.
 */
public interface CreateAlertContract {

    interface CreateAlertView {

        void onCreateAlertSuccess(AlertResponse response);

        void onCreateAlertError(String error);
    }
}
