package com.fenrolix.taxista.services.amounts;

import com.fenrolix.taxista.items.service.amounts.FillAmounts;
import com.fenrolix.taxista.items.service.model.PutServiceResponse;

/**
 * Sends the amounts of a finished service (PUT service/{id}/amounts).
 */
public interface ServiceFillAmountsInteractor {

    void putServiceFillAmounts(OnServiceFillAmountsListener listener, String token, String idService, FillAmounts fillAmounts);

    /**
     * Receives the outcome of the request.
     */
    interface OnServiceFillAmountsListener {

        void onServiceFillAmountsSuccess(PutServiceResponse response);

        void onServiceFillAmountsError(String error);
    }
}
