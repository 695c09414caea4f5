/*
 * Uploads a multipart photo part either to the alert photo endpoint or to the photo endpoint of
 * one service, depending on which method is called. Both methods enqueue the request
 * asynchronously and share one reporting scheme: the parsed AlertResponse goes to
 * onAlertPhotoSuccess, and every failure goes to onAlertPhotoError with one fixed message. Because
 * both uploads report through the same listener methods, a caller running both at once cannot tell
 * from the callback which one finished.
 */
package com.fenrolix.taxista.alerts.photo;

import com.fenrolix.taxista.ApplicationClass;
import com.fenrolix.taxista.R;
import com.fenrolix.taxista.alerts.create.model.AlertResponse;
import com.fenrolix.taxista.api.ServiceFactory;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AlertPhotoInteractorImpl implements AlertPhotoInteractor{

    @Override
    public void uploadPhoto(final OnAlertPhotoListener onAlertPhotoListener, MultipartBody.Part file) {

        Call<AlertResponse> call = ServiceFactory.getInstance().getApiService().uploadFoto(file);
        call.enqueue(new Callback<AlertResponse>() {
            @Override
            public void onResponse(Call<AlertResponse> call, Response<AlertResponse> response) {
                // Respuesta del servidor
                if(response.isSuccessful()){
                    onAlertPhotoListener.onAlertPhotoSuccess(response.body());
                }else{
                    onAlertPhotoListener.onAlertPhotoError(ApplicationClass.getInstance().
                            getString(R.string.error_ws_loadphoto));
                }
            }

            @Override
            public void onFailure(Call<AlertResponse> call, Throwable t) {
                onAlertPhotoListener.onAlertPhotoError(ApplicationClass.getInstance().
                        getString(R.string.error_ws_loadphoto));
            }
        });
    }

    /**
     * WebService para enviar la foto al servicio.
     */

    @Override
    public void uploadPhotoService(final OnAlertPhotoListener onAlertPhotoListener, String idService, MultipartBody.Part file) {

        // idService is substituted into the URL path, so the upload goes to that one service's
        // photo resource; the part itself is passed through as given.
        Call<AlertResponse> call = ServiceFactory.getInstance().getApiService().uploadFotoToService(idService, file);
        call.enqueue(new Callback<AlertResponse>() {
            @Override
            public void onResponse(Call<AlertResponse> call, Response<AlertResponse> response) {
                // Respuesta del servidor
                if(response.isSuccessful()){
                    onAlertPhotoListener.onAlertPhotoSuccess(response.body());
                }else{
                    // As in uploadPhoto, non-2xx replies and connection failures yield the same
                    // text, so code reacting to the error cannot separate a server rejection from
                    // a network loss.
                    onAlertPhotoListener.onAlertPhotoError(ApplicationClass.getInstance().
                            getString(R.string.error_ws_loadphoto));
                }
            }

            @Override
            public void onFailure(Call<AlertResponse> call, Throwable t) {
                onAlertPhotoListener.onAlertPhotoError(ApplicationClass.getInstance().
                        getString(R.string.error_ws_loadphoto));
            }
        });
    }

}
