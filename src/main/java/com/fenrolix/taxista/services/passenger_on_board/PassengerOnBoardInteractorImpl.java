/*
 * Tells the server that a service's passenger is on board and forwards the outcome to the listener
 * passed in. The request is built from ServiceFactory's shared API service and sent
 * asynchronously. Retrofit later invokes exactly one of onResponse or onFailure, and each ends in
 * one listener call carrying either the PutServiceResponse body or an error string read from the
 * app's resources.
 */
package com.fenrolix.taxista.services.passenger_on_board;

import com.fenrolix.taxista.ApplicationClass;
import com.fenrolix.taxista.R;
import com.fenrolix.taxista.api.ServiceFactory;
import com.fenrolix.taxista.items.service.model.PutServiceResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Marks a service as passenger on board: idService goes in the path, customerIdentification in the form.
 */
public class PassengerOnBoardInteractorImpl implements PassengerOnBoardInteractor {
    @Override
    public void putServicePassengerOnBoard(final OnServicePassengerOnBoardListener servicePassengerOnBoardListener, String idService, String customerIdentification) {
        // Neither argument is checked for null or emptiness before the request is built, and
        // enqueue returns before any reply arrives.
        ServiceFactory
                .getInstance()
                .getApiService()
                .putServicePassengerOnBoardService(idService, customerIdentification)
                .enqueue(new Callback<PutServiceResponse>() {
                    @Override
                    public void onResponse(Call<PutServiceResponse> call, Response<PutServiceResponse> response) {
                        // Success is any 2xx code, passed on even if the body is null; any other
                        // code reports an error.
                        if (response.isSuccessful()) {
                            servicePassengerOnBoardListener.onServicePassengerOnBoardSuccess(response.body());
                        } else {
                            servicePassengerOnBoardListener.onServicePassengerOnBoardError(ApplicationClass.getInstance().getString(R.string.error_ws_passengeronboar));
                        }
                    }

                    @Override
                    public void onFailure(Call<PutServiceResponse> call, Throwable t) {
                        // A transport or processing failure yields the same
                        // error_ws_passengeronboar text as a non-2xx reply.
                        servicePassengerOnBoardListener.onServicePassengerOnBoardError(ApplicationClass.getInstance().getString(R.string.error_ws_passengeronboar));
                    }
                });
    }
}
