package com.fenrolix.taxista.alerts.stop;

import com.fenrolix.taxista.items.service.model.PutServiceResponse;

/**
 * What the alert button is told about the stop request.
 */
public interface StopAlertContract {

    interface StopAlertView {

        void onStopAlertSuccess(PutServiceResponse response);

        void onStopAlertError(String error);
    }
}
