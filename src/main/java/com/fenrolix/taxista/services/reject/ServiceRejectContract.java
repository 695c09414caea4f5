package com.fenrolix.taxista.services.reject;

import com.fenrolix.taxista.items.service.reject.RejectResponse;

/**
 * What the offer screen is told about a rejection.
 */
public interface ServiceRejectContract {

    interface ServiceRejectView {

        void onServiceRejectSuccess(RejectResponse response);

        void onServiceRejectError(String error);
    }
}
