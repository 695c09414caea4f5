package com.fenrolix.taxista.services.cancel_permanently;

import com.fenrolix.taxista.items.service.cancel.CancelResponse;

/**
 * What the pickup screen is told about a permanent cancellation.
 */
public interface ServiceCancelPermanentlyContract {

    interface ServiceCancelPermanentlyView {

        void onServiceCancelPermanentlySuccess(CancelResponse response);

        void onServiceCancelPermanentlyError(String error);
    }
}
