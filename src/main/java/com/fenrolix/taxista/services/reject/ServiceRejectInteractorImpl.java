/*
 * Asks the server to reject a service by its id and reports the outcome to the listener passed in.
 * The call is queued on Retrofit. A 2xx reply passes the RejectResponse body, which may be null,
 * to the success callback.
 */
package com.fenrolix.taxista.services.reject;

import com.fenrolix.taxista.ApplicationClass;
import com.fenrolix.taxista.R;
import com.fenrolix.taxista.api.ErrorUtils;
import com.fenrolix.taxista.api.ServiceFactory;
import com.fenrolix.taxista.items.service.reject.RejectResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ServiceRejectInteractorImpl implements ServiceRejectInteractor {
    @Override
    public void putServiceReject(final OnServiceRejectListener serviceRejectListener, String authToken, String idService) {
        ServiceFactory
                .getInstance()
                .getApiService()
                .putServiceReject(idService)
                .enqueue(new Callback<RejectResponse>() {
                    @Override
                    public void onResponse(Call<RejectResponse> call, Response<RejectResponse> response) {
                        if (response.isSuccessful()) {
                            serviceRejectListener.onServiceRejectSuccess(response.body());
                        } else {
                            // Unlike a transport failure, a non-2xx reply takes its error text
                            // from ErrorUtils.validateError, with "Error" passed as the second
                            // argument.
                            String error = ErrorUtils.validateError(response, "Error");
                            serviceRejectListener.onServiceRejectError(error);
                        }
                    }

                    @Override
                    public void onFailure(Call<RejectResponse> call, Throwable t) {
                        // With no HTTP response to inspect, a failure falls back to the fixed
                        // error_ws_rejectservice string.
                        serviceRejectListener.onServiceRejectError(ApplicationClass.getInstance().getString(R.string.error_ws_rejectservice));
                    }
                });
    }
}
