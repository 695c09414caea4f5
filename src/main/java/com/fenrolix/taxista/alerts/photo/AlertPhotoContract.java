package com.fenrolix.taxista.alerts.photo;

import com.fenrolix.taxista.alerts.create.model.AlertResponse;

import okhttp3.MultipartBody;

/**
 * What the photo uploader is told; both uploads report through the same two methods.
 */
public interface AlertPhotoContract {

    interface AlertPhotoView {

        void onAlertPhotoSuccess(AlertResponse response);

        void onAlertPhotoError(String error);
    }
}
