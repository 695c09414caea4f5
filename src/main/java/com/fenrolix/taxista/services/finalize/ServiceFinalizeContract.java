package com.fenrolix.taxista.services.finalize;

import com.fenrolix.taxista.items.service.finalize.FinalizeResponse;

/**
 * What the trip screen is told about the finish request.
 */
public interface ServiceFinalizeContract {

    interface ServiceFinalizeView {

        void onServiceFinalizeSuccess(FinalizeResponse response);

        void onServiceFinalizeError(String error);
    }
}
