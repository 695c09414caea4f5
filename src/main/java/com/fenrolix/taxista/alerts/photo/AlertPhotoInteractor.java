package com.fenrolix.taxista.alerts.photo;

import com.fenrolix.taxista.alerts.create.model.AlertResponse;

import okhttp3.MultipartBody;

/**
 * Uploads photos taken by the camera during an alert or a service.
 */
public interface AlertPhotoInteractor {

    /**
     * Uploads a photo of the running alert (POST /alert/photo).
     */
    void uploadPhoto(OnAlertPhotoListener listener, MultipartBody.Part file);

    /**
     * Uploads a photo taken during a service (POST /service/{id}/photo).
     */
    void uploadPhotoService(OnAlertPhotoListener listener, String idService, MultipartBody.Part file);

    /**
     * Receives the outcome of the request.
     */
    interface OnAlertPhotoListener {

        void onAlertPhotoSuccess(AlertResponse response);

        void onAlertPhotoError(String error);
    }
}
