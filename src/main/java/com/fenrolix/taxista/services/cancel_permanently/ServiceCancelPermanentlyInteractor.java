package com.fenrolix.taxista.services.cancel_permanently;

import com.fenrolix.taxista.items.service.cancel.CancelResponse;

/**
 * Cancels a service for good (PUT service/{id}/cancel_permanently).
 */
public interface ServiceCancelPermanentlyInteractor {

    void putServiceCancelPermanently(OnServiceCancelPermanentlyListener listener, String token, String idService);

    /**
     * Receives the outcome of the request.
     */
    interface OnServiceCancelPermanentlyListener {

        void onServiceCancelPermanentlySuccess(CancelResponse response);

        void onServiceCancelPermanentlyError(String error);
    }
}
