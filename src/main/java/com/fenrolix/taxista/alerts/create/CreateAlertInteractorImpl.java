/*
 * Asks the server to create an alert and reports the outcome to a listener supplied by the caller.
 * The call is queued with enqueue, so createAlert returns at once, and exactly one listener method
 * runs later from Retrofit's callback.
 */
package com.fenrolix.taxista.alerts.create;

import com.fenrolix.taxista.ApplicationClass;
import com.fenrolix.taxista.R;
import com.fenrolix.taxista.alerts.create.model.AlertResponse;
import com.fenrolix.taxista.api.ServiceFactory;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Metodo que ejecuta el WS de creación de una alerta.
 */
public class CreateAlertInteractorImpl implements CreateAlertInteractor{

    @Override
    public void createAlert(final OnCreateAlertListener onCreateAlertListener, String token) {

        Call<AlertResponse> call = ServiceFactory.getInstance().getApiService().createAlert();
        call.enqueue(new Callback<AlertResponse>() {
            @Override
            public void onResponse(Call<AlertResponse> call, Response<AlertResponse> response) {
                // Respuesta del servidor
                if(response.isSuccessful()){
                    //Alerta creada
                    onCreateAlertListener.onCreateAlertSuccess(response.body());
                }else{
                    // Non-2xx replies and the connection failure in onFailure both resolve to the
                    // same string resource. The listener therefore receives one message for any
                    // failure and never sees the HTTP code or the exception.
                    onCreateAlertListener.onCreateAlertError(ApplicationClass.getInstance().
                            getString(R.string.error_ws_create_alert));
                }
            }

            @Override
            public void onFailure(Call<AlertResponse> call, Throwable t) {
                //Error de conexión
                onCreateAlertListener.onCreateAlertError(ApplicationClass.getInstance().
                        getString(R.string.error_ws_create_alert));

            }
        });
    }

}
