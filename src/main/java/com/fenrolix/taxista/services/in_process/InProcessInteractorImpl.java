/*
 * Fetches from the server the services currently in process and passes the parsed response or a
 * localized error to the listener. The request takes no parameters, and because it is queued the
 * caller learns the result only through the listener callbacks.
 */
package com.fenrolix.taxista.services.in_process;

import com.fenrolix.taxista.ApplicationClass;
import com.fenrolix.taxista.R;
import com.fenrolix.taxista.api.ServiceFactory;
import com.fenrolix.taxista.services.in_process.model.ServiceInProcessResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class InProcessInteractorImpl implements InProcessInteractor {

    /**
     * Get services in process.
     * @param serviceInProcessListener Service listener.
     * @param token User token.
     */
    @Override
    public void getServiceInProcess(final OnServiceInProcessListener serviceInProcessListener, String token) {

        ServiceFactory.getInstance().getApiService().getServicesInProcess().enqueue(new Callback<ServiceInProcessResponse>() {
            @Override
            public void onResponse(Call<ServiceInProcessResponse> call, Response<ServiceInProcessResponse> response) {
                // Any 2xx status counts as success and hands over the body as is; other statuses
                // and failures such as a lost connection both report error_ws_getservice.
                if (response.isSuccessful()){
                    serviceInProcessListener.onServiceInProcessSuccess(response.body());
                }else {
                    serviceInProcessListener.onServiceInProcessError(ApplicationClass.getInstance().getString(R.string.error_ws_getservice));
                }
            }

            @Override
            public void onFailure(Call<ServiceInProcessResponse> call, Throwable t) {
                serviceInProcessListener.onServiceInProcessError(ApplicationClass.getInstance().getString(R.string.error_ws_getservice));
            }
        });
    }
}
