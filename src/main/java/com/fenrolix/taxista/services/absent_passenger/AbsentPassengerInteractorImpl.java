/*
 * Tells the server that a service's passenger is absent, sending only the service id, and relays
 * the result to the caller's listener. The call is queued, so putServiceAbsentPassenger returns at
 * once and one listener callback runs later.
 */
package com.fenrolix.taxista.services.absent_passenger;

import com.fenrolix.taxista.ApplicationClass;
import com.fenrolix.taxista.R;
import com.fenrolix.taxista.api.ServiceFactory;
import com.fenrolix.taxista.items.service.model.PutServiceResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AbsentPassengerInteractorImpl implements AbsentPassengerInteractor {

    @Override
    public void putServiceAbsentPassenger(final OnServiceAbsentPassengerListener serviceAbsentPassengerListener, String token, String idService) {
        ServiceFactory.getInstance().getApiService().putServiceAbsentPassengerService(idService).enqueue(new Callback<PutServiceResponse>() {
            @Override
            public void onResponse(Call<PutServiceResponse> call, Response<PutServiceResponse> response) {
                // isSuccessful means an HTTP status from 200 to 299; a 500, for example, goes to
                // the error branch with the same text as a network failure.
                if (response.isSuccessful()){
                    serviceAbsentPassengerListener.onServiceAbsentPassengerSuccess(response.body());
                }else {
                    serviceAbsentPassengerListener.onServiceAbsentPassengerError(ApplicationClass.getInstance().getString(R.string.error_ws_absent));
                }
            }

            @Override
            public void onFailure(Call<PutServiceResponse> call, Throwable t) {
                serviceAbsentPassengerListener.onServiceAbsentPassengerError(ApplicationClass.getInstance().getString(R.string.error_ws_absent));
            }
        });

    }
}
