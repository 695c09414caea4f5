/*
 * Fetches the prepaid balance as a list of Saldo from the API asynchronously and hands either that
 * list or an error message from the app's resources to the listener supplied by the caller.
 * Retrofit invokes exactly one of the two callbacks, so each request leads to one listener call.
 */
package com.fenrolix.taxista.services.prepaid_balance;

import com.fenrolix.taxista.ApplicationClass;
import com.fenrolix.taxista.R;
import com.fenrolix.taxista.api.ServiceFactory;
import com.fenrolix.taxista.items.Saldo;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PrepaidBalanceInteractorImpl implements PrepaidBalanceInteractor {
    @Override
    public void getPrepaidBalance(final OnPrepaidBalanceListener prepaidBalanceListener, String authToken) {
        // The call returns immediately, and the listener fires later from Retrofit's callback.
        ServiceFactory
                .getInstance()
                .getApiService()
                .getPrepaidBalanceServices()
                .enqueue(new Callback<List<Saldo>>() {
                    @Override
                    public void onResponse(Call<List<Saldo>> call, Response<List<Saldo>> response) {
                        // The list is passed straight through, so the listener must handle a null
                        // or empty list. Any non-2xx code reports an error.
                        if (response.isSuccessful()) {
                            prepaidBalanceListener.onPrepaidBalanceSuccess(response.body());
                        } else {
                            prepaidBalanceListener.onPrepaidBalanceError(ApplicationClass.getInstance().getString(R.string.error_ws_balance));
                        }
                    }

                    @Override
                    public void onFailure(Call<List<Saldo>> call, Throwable t) {
                        // Network errors and failures while reading the body report the same
                        // error_ws_balance message as a non-2xx reply.
                        prepaidBalanceListener.onPrepaidBalanceError(ApplicationClass.getInstance().getString(R.string.error_ws_balance));
                    }
                });
    }
}
