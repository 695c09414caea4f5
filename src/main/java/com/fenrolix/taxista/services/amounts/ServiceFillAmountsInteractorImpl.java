/*
 * Sends the amounts entered for a service, together with its id, to the server and hands the
 * outcome to the listener. The call is queued, so putServiceFillAmounts returns before the answer
 * arrives.
 */
package com.fenrolix.taxista.services.amounts;

import com.fenrolix.taxista.ApplicationClass;
import com.fenrolix.taxista.R;
import com.fenrolix.taxista.api.ServiceFactory;
import com.fenrolix.taxista.items.service.amounts.FillAmounts;
import com.fenrolix.taxista.items.service.model.PutServiceResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ServiceFillAmountsInteractorImpl implements ServiceFillAmountsInteractor {

    @Override
    public void putServiceFillAmounts(final OnServiceFillAmountsListener serviceFillAmountsListener, String token, String idService, FillAmounts request) {
        ServiceFactory.getInstance().getApiService().putServiceAmounts(idService,request).enqueue(new Callback<PutServiceResponse>() {
            @Override
            public void onResponse(Call<PutServiceResponse> call, Response<PutServiceResponse> response) {
                // Only a 2xx status reaches the success callback, whose body Retrofit may leave
                // null when the reply has no content.
                if (response.isSuccessful()){
                    serviceFillAmountsListener.onServiceFillAmountsSuccess(response.body());
                }else {
                    serviceFillAmountsListener.onServiceFillAmountsError(ApplicationClass.getInstance().getString(R.string.error_ws_servicefillamount));
                }
            }

            @Override
            public void onFailure(Call<PutServiceResponse> call, Throwable t) {
                // Network or conversion failures end here and get the same localized message as a
                // rejected request, so the listener cannot tell them apart.
                serviceFillAmountsListener.onServiceFillAmountsError(ApplicationClass.getInstance().getString(R.string.error_ws_servicefillamount));
            }
        });
    }
}
