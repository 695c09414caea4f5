package com.fenrolix.taxista.services.accept;

import com.fenrolix.taxista.ApplicationClass;
import com.fenrolix.taxista.R;
import com.fenrolix.taxista.api.ErrorUtils;
import com.fenrolix.taxista.api.ServiceFactory;
import com.fenrolix.taxista.items.service.accept.AcceptResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Accepts one service offer and reports the outcome to the listener. Every non-2xx reply is an
 * error that carries its HTTP status, so the offer screen can tell a refused accept from a
 * network failure (code 0).
 */
public class ServiceAcceptInteractorImpl implements ServiceAcceptInteractor {

    @Override
    public void putServiceAccept(final OnServiceAcceptListener serviceAcceptListener, String token, String idRequest) {
        ServiceFactory.getInstance().getApiService().putServiceAccept(idRequest).enqueue(new Callback<AcceptResponse>() {
            @Override
            public void onResponse(Call<AcceptResponse> call, Response<AcceptResponse> response) {
                if (response.isSuccessful()) {
                    serviceAcceptListener.onServiceAcceptSuccess(response.body());
                } else {
                    // The server's own message when it sent one, the generic text otherwise.
                    String error = ErrorUtils.validateError(response, ApplicationClass.getInstance().getString(R.string.error_ws_acceptservice));
                    serviceAcceptListener.onServiceAcceptError(error, response.code());
                }
            }

            @Override
            public void onFailure(Call<AcceptResponse> call, Throwable t) {
                serviceAcceptListener.onServiceAcceptError(ApplicationClass.getInstance().getString(R.string.error_ws_acceptservice), 0);
            }
        });
    }
}
