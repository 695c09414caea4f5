package com.fenrolix.taxista.services.finalize;

import com.fenrolix.taxista.items.service.finalize.FinalizeResponse;

/**
 * Finishes the trip of a service (PUT service/{id}/finalize).
 */
public interface ServiceFinalizeInteractor {

    void putServiceFinalize(OnServiceFinalizeListener listener, String token, String idService);

    /**
     * Receives the outcome of the request.
     */
    interface OnServiceFinalizeListener {

        void onServiceFinalizeSuccess(FinalizeResponse response);

        void onServiceFinalizeError(String error);
    }
}
