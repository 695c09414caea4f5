/*
 * Asks the server to call the passenger of a service, identified only by its id, and reports back
 * through the listener once the queued request completes.
 */
package com.fenrolix.taxista.services.call_passenger;

import com.fenrolix.taxista.ApplicationClass;
import com.fenrolix.taxista.R;
import com.fenrolix.taxista.api.ServiceFactory;
import com.fenrolix.taxista.items.service.model.PutServiceResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CallPassengerInteractorImpl implements CallPassengerInteractor {

    @Override
    public void callPassenger(final OnCallPassengerListener callPassengerListener, String token, String idService) {
        ServiceFactory.getInstance().getApiService().callPassenger(idService).enqueue(new Callback<PutServiceResponse>() {
            @Override
            public void onResponse(Call<PutServiceResponse> call, Response<PutServiceResponse> response) {
                // A 2xx status passes the parsed body on; any other status uses the localized
                // erro_ws_callpassenger text.
                if (response.isSuccessful()){
                    callPassengerListener.onCallPassengerSuccess(response.body());
                }else {
                    callPassengerListener.onCallPassengerError(ApplicationClass.getInstance().getString(R.string.erro_ws_callpassenger));
                }
            }

            @Override
            public void onFailure(Call<PutServiceResponse> call, Throwable t) {
                // Failures such as a lost connection reuse that same text, so the listener sees
                // one message for every kind of error.
                callPassengerListener.onCallPassengerError(ApplicationClass.getInstance().getString(R.string.erro_ws_callpassenger));
            }
        });
    }

}
