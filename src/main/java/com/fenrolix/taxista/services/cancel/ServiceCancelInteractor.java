package com.fenrolix.taxista.services.cancel;

import com.fenrolix.taxista.items.service.cancel.CancelResponse;

/**
 * Hands a service back (PUT service/{id}/cancel).
 */
public interface ServiceCancelInteractor {

    void putServiceCancel(OnServiceCancelListener listener, String token, String idService);

    /**
     * Receives the outcome of the request.
     */
    interface OnServiceCancelListener {

        void onServiceCancelSuccess(CancelResponse response);

        void onServiceCancelError(String error);
    }
}
