/*
 * Cancels a service on the server by its id and passes the cancel response or a localized error to
 * the listener. putServiceCancel only queues the request; the result arrives later through exactly
 * one listener callback.
 */
package com.fenrolix.taxista.services.cancel;

import com.fenrolix.taxista.ApplicationClass;
import com.fenrolix.taxista.R;
import com.fenrolix.taxista.api.ServiceFactory;
import com.fenrolix.taxista.items.service.cancel.CancelResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ServiceCancelInteractorImpl implements ServiceCancelInteractor {

    @Override
    public void putServiceCancel(final OnServiceCancelListener serviceCancelListener, String token, String idService) {
        ServiceFactory.getInstance().getApiService().putServiceCancel(idService).enqueue(new Callback<CancelResponse>() {
            @Override
            public void onResponse(Call<CancelResponse> call, Response<CancelResponse> response) {
                // Non-2xx replies and the onFailure path below both yield error_ws_cancelservice,
                // a text shared with the permanent cancel interactor.
                if (response.isSuccessful()){
                    serviceCancelListener.onServiceCancelSuccess(response.body());
                }else {
                    serviceCancelListener.onServiceCancelError(ApplicationClass.getInstance().getString(R.string.error_ws_cancelservice));
                }
            }

            @Override
            public void onFailure(Call<CancelResponse> call, Throwable t) {
                serviceCancelListener.onServiceCancelError(ApplicationClass.getInstance().getString(R.string.error_ws_cancelservice));
            }
        });
    }

}
