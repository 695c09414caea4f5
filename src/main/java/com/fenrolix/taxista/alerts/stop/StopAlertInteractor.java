package com.fenrolix.taxista.alerts.stop;

import com.fenrolix.taxista.items.service.model.PutServiceResponse;

/**
 * Stops the running panic alert (PUT alert/stop).
 */
public interface StopAlertInteractor {

    void stopAlert(OnStopAlertListener listener, String token);

    /**
     * Receives the outcome of the request.
     */
    interface OnStopAlertListener {

        void onStopAlertSuccess(PutServiceResponse response);

        void onStopAlertError(String error);
    }
}
