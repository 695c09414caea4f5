/*
 * Sends fare data and street-pickup data to the backend through Retrofit's asynchronous enqueue,
 * and reports each outcome through a pair of callbacks on the listener passed in. A success passes
 * the parsed body on. An HTTP error code or a transport failure passes a message string taken from
 * the app's resources instead. sendTarificator uses the same generic message for every error,
 * while sendStreetFoot lets ErrorUtils pick the message for HTTP errors.
 */
package com.fenrolix.taxista.tarificador.finalize;

import com.fenrolix.taxista.ApplicationClass;
import com.fenrolix.taxista.R;
import com.fenrolix.taxista.api.ErrorUtils;
import com.fenrolix.taxista.api.ServiceFactory;
import com.fenrolix.taxista.items.service.from_tarificator.FromStreetFoot;
import com.fenrolix.taxista.items.service.from_tarificator.FromTarificatorResponse;
import com.fenrolix.taxista.services.in_process.model.ServiceInProcessResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FromTarificatorInteractorImpl implements FromTarificatorInteractor {
    @Override
    public void sendTarificator(final OnFromTarificatorListener onFromTarificatorListener, String name, FromTarificatorResponse tarificator) {
        // enqueue returns at once and runs the call in the background; the listener hears back
        // only through onResponse or onFailure, never from this method.
        ServiceFactory.getInstance().getApiService().sendTarificator(tarificator).enqueue(new Callback<FromTarificatorResponse>() {
            @Override
            public void onResponse(Call<FromTarificatorResponse> call, Response<FromTarificatorResponse> response) {
                // isSuccessful covers codes 200 to 299, and the body handed on can be null when
                // the server sent none.
                if (response.isSuccessful())
                    onFromTarificatorListener.onFromTarificatorSuccess(response.body());
                else {
                    // The error body is ignored here, so a 400 and a 500 reach the listener as the
                    // same message.
                    onFromTarificatorListener.onFromTarificatorError(ApplicationClass.getInstance().getString(R.string.error_ws_detail_service));
                }
            }

            @Override
            public void onFailure(Call<FromTarificatorResponse> call, Throwable t) {
                // onFailure also covers a body that could not be converted; the Throwable is
                // dropped and only the generic string goes out.
                onFromTarificatorListener.onFromTarificatorError(ApplicationClass.getInstance().getString(R.string.error_ws_detail_service));
            }
        });
    }

    @Override
    public void sendStreetFoot(final OnFromTarificatorListener onFromTarificatorListener, FromStreetFoot streetFoot) {
        // Unlike sendTarificator, a non-success code reaches the listener with a message that
        // ErrorUtils chooses, the generic string as its fallback.
        ServiceFactory.getInstance().getApiService().sendStreetFoot(streetFoot).enqueue(new Callback<ServiceInProcessResponse>() {
            @Override
            public void onResponse(Call<ServiceInProcessResponse> call, Response<ServiceInProcessResponse> response) {
                if (response.isSuccessful())
                    onFromTarificatorListener.onFromStreetFootSuccess(response.body());
                else {
                    String strError = ErrorUtils.validateError(response, ApplicationClass.getInstance().getString(R.string.error_ws_detail_service));
                    onFromTarificatorListener.onFromStreetFootError(strError);
                }
            }

            @Override
            public void onFailure(Call<ServiceInProcessResponse> call, Throwable t) {
                // With no response to inspect, ErrorUtils is bypassed and the generic message is
                // used.
                onFromTarificatorListener.onFromStreetFootError(ApplicationClass.getInstance().getString(R.string.error_ws_detail_service));
            }
        });
    }
}
