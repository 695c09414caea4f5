package com.fenrolix.taxista.services.cancel;

import com.fenrolix.taxista.items.service.cancel.CancelResponse;

/**
 * What the trip screens are told about a hand-back request.
 */
public interface ServiceCancelContract {

    interface ServiceCancelView {

        void onServiceCancelSuccess(CancelResponse response);

        void onServiceCancelError(String error);
    }
}
