/*
 * Cancels a service permanently on the server by its id and relays the result to the listener. It
 * follows the same queued-call pattern as the plain cancel and receives the same CancelResponse
 * type, but uses its own endpoint and listener.
 */
package com.fenrolix.taxista.services.cancel_permanently;

import com.fenrolix.taxista.ApplicationClass;
import com.fenrolix.taxista.R;
import com.fenrolix.taxista.api.ServiceFactory;
import com.fenrolix.taxista.items.service.cancel.CancelResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ServiceCancelPermanentlyInteractorImpl implements ServiceCancelPermanentlyInteractor {

    @Override
    public void putServiceCancelPermanently(final OnServiceCancelPermanentlyListener serviceCancelPermanentlyListener, String token, String idService) {
        ServiceFactory.getInstance().getApiService().putServiceCancelPermanently(idService).enqueue(new Callback<CancelResponse>() {
            @Override
            public void onResponse(Call<CancelResponse> call, Response<CancelResponse> response) {
                // The success callback gets the body of any 2xx reply; other statuses and the
                // failure path below report error_ws_cancelservice, the same text the plain cancel
                // shows.
                if (response.isSuccessful()){
                    serviceCancelPermanentlyListener.onServiceCancelPermanentlySuccess(response.body());
                }else {
                    serviceCancelPermanentlyListener.onServiceCancelPermanentlyError(ApplicationClass.getInstance().getString(R.string.error_ws_cancelservice));
                }
            }

            @Override
            public void onFailure(Call<CancelResponse> call, Throwable t) {
                serviceCancelPermanentlyListener.onServiceCancelPermanentlyError(ApplicationClass.getInstance().getString(R.string.error_ws_cancelservice));
            }
        });
    }
}
