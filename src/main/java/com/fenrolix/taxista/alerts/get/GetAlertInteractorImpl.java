/*
 * Fetches the map data tied to one alert, identified by idAlert in the URL path, and passes it to
 * a listener. The reply is parsed as the same ObtainTaxisResponse type used for the taxi map, and
 * the request runs asynchronously through enqueue.
 */
package com.fenrolix.taxista.alerts.get;

import com.fenrolix.taxista.ApplicationClass;
import com.fenrolix.taxista.R;
import com.fenrolix.taxista.api.ServiceFactory;
import com.fenrolix.taxista.maps.taxis.model.ObtainTaxisResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Clase que implementa la intracción con WebService para obtener los valores
 * de una alerta.
 */
public class GetAlertInteractorImpl implements GetAlertInteractor {

    @Override
    public void getAlert(final OnGetAlertListener onGetAlertListener, String token, String idAlert) {
        Call<ObtainTaxisResponse> call = ServiceFactory.getInstance().getApiService().getAlert(idAlert);
        call.enqueue(new Callback<ObtainTaxisResponse>() {
            @Override
            public void onResponse(Call<ObtainTaxisResponse> call, Response<ObtainTaxisResponse> response) {
                // Respuesta del servidor
                if(response.isSuccessful()){
                    //WS funcionando
                    onGetAlertListener.onGetAlertSuccess(response.body());
                }else{
                    // Any non-2xx status and any transport failure in onFailure yield the same
                    // localized message. The status code and the Throwable are dropped, so callers
                    // only learn that the request failed.
                    onGetAlertListener.onGetAlertError(ApplicationClass.getInstance().
                            getString(R.string.error_ws_gettaxis));
                }
            }

            @Override
            public void onFailure(Call<ObtainTaxisResponse> call, Throwable t) {
                onGetAlertListener.onGetAlertError(ApplicationClass.getInstance().
                        getString(R.string.error_ws_gettaxis));
            }
        });


    }
}
