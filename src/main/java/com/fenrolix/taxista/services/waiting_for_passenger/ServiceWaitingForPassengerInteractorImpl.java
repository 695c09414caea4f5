/*
 * Tells the server that the service with the given id is waiting for its passenger, then reports
 * the server's answer to the listener supplied by the caller. The request is queued through
 * ServiceFactory's shared API service. Retrofit then calls exactly one callback, which turns into
 * one listener call carrying either a PutServiceResponse or an error message from the app's
 * resources.
 */
package com.fenrolix.taxista.services.waiting_for_passenger;

import com.fenrolix.taxista.ApplicationClass;
import com.fenrolix.taxista.R;
import com.fenrolix.taxista.api.ServiceFactory;
import com.fenrolix.taxista.items.service.model.PutServiceResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ServiceWaitingForPassengerInteractorImpl implements ServiceWaitingForPassengerInteractor {
    @Override
    public void putServiceWaitingForPassenger(final OnServiceWaitingForPassengerListener serviceWaitingForPassengerListener, String authToken, String idService) {
        // idService goes to the API method without any check, and enqueue returns at once, so the
        // outcome arrives only through the listener.
        ServiceFactory
                .getInstance()
                .getApiService()
                .putServiceWaitingForPassengerService(idService)
                .enqueue(new Callback<PutServiceResponse>() {
                    @Override
                    public void onResponse(Call<PutServiceResponse> call, Response<PutServiceResponse> response) {
                        // Any 2xx code is success, even with a null body; any other code reports
                        // an error.
                        if (response.isSuccessful()) {
                            serviceWaitingForPassengerListener.onServiceWaitingForPassengerSuccess(response.body());
                        } else {
                            serviceWaitingForPassengerListener.onServiceWaitingForPassengerError(ApplicationClass.getInstance().getString(R.string.error_ws_waitingservice));
                        }
                    }

                    @Override
                    public void onFailure(Call<PutServiceResponse> call, Throwable t) {
                        // A network or processing failure gives the same error_ws_waitingservice
                        // text as a non-2xx reply.
                        serviceWaitingForPassengerListener.onServiceWaitingForPassengerError(ApplicationClass.getInstance().getString(R.string.error_ws_waitingservice));
                    }
                });
    }
}
