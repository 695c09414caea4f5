package com.fenrolix.taxista.services.amounts;

import com.fenrolix.taxista.items.service.model.PutServiceResponse;

/**
 * What the amounts screen is told about the request.
 */
public interface ServiceFillAmountsContract {

    interface ServiceFillAmountsView {

        void onServiceFillAmountsSuccess(PutServiceResponse response);

        void onServiceFillAmountsError(String error);
    }
}
