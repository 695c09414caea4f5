/*
 * Tells the server to stop the current alert with a PUT that carries no body or identifier, then
 * reports the outcome to a listener. The request is queued asynchronously; success passes the
 * parsed PutServiceResponse on, and any failure passes a fixed localized message.
 */
package com.fenrolix.taxista.alerts.stop;

import com.fenrolix.taxista.ApplicationClass;
import com.fenrolix.taxista.R;
import com.fenrolix.taxista.api.ServiceFactory;
import com.fenrolix.taxista.items.service.model.PutServiceResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Metodo que ejecuta el WS de detener la búsqueda de taxistas
 */
public class StopAlertInteractorImpl implements StopAlertInteractor {

    @Override
    public void stopAlert(final OnStopAlertListener onStopAlertListener, String token) {

        Call<PutServiceResponse> call = ServiceFactory.getInstance().getApiService().putAlertsStop();
        call.enqueue(new Callback<PutServiceResponse>() {
            @Override
            public void onResponse(Call<PutServiceResponse> call, Response<PutServiceResponse> response) {
                // Respuesta del servidor
                if(response.isSuccessful()){
                    //Alerta detenida
                    onStopAlertListener.onStopAlertSuccess(response.body());
                }else{
                    // The error text is the same string resource the create interactor uses.
                    // Non-2xx replies and transport failures both map to it, so the listener sees
                    // one message for every kind of failure.
                    onStopAlertListener.onStopAlertError(ApplicationClass.getInstance().
                            getString(R.string.error_ws_create_alert));
                }
            }

            @Override
            public void onFailure(Call<PutServiceResponse> call, Throwable t) {
                //Error de conexión
                onStopAlertListener.onStopAlertError(ApplicationClass.getInstance().
                        getString(R.string.error_ws_create_alert));

            }
        });
    }

}
