package com.fenrolix.taxista.services.accept;

import com.fenrolix.taxista.items.service.accept.AcceptResponse;

/**
 * Accepts a service offer (PUT service/{id}/accept).
 */
public interface ServiceAcceptInteractor {

    void putServiceAccept(OnServiceAcceptListener listener, String token, String idRequest);

    /**
     * Receives the outcome of the request. Errors carry the HTTP status, or 0 when no reply
     * arrived.
     */
    interface OnServiceAcceptListener {

        void onServiceAcceptSuccess(AcceptResponse response);

        void onServiceAcceptError(String msg, int code);
    }
}
