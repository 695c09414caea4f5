package com.fenrolix.taxista.services.reject;

import com.fenrolix.taxista.items.service.reject.RejectResponse;

/**
 * Rejects a service offer (PUT service/{id}/reject).
 */
public interface ServiceRejectInteractor {

    void putServiceReject(OnServiceRejectListener listener, String authToken, String idService);

    /**
     * Receives the outcome of the request.
     */
    interface OnServiceRejectListener {

        void onServiceRejectSuccess(RejectResponse response);

        void onServiceRejectError(String error);
    }
}
