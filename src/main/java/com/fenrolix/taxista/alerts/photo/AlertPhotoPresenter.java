package com.fenrolix.taxista.alerts.photo;

import com.fenrolix.taxista.alerts.create.model.AlertResponse;

import okhttp3.MultipartBody;

/**
 * Uploads alert and service photos through the interactor and relays both outcomes to the view.
 */
public class AlertPhotoPresenter implements AlertPhotoInteractor.OnAlertPhotoListener {

    /* VARIABLES */
    private AlertPhotoContract.AlertPhotoView view;
    private AlertPhotoInteractor interactor;

    /* CONSTRUCTOR */
    public AlertPhotoPresenter(AlertPhotoContract.AlertPhotoView view) {
        this.view = view;
        this.interactor = new AlertPhotoInteractorImpl();
    }

    /**
     * Uploads a photo of the running alert (POST /alert/photo).
     *
     * @param file Photo part, carrying its own form name and file name.
     */
    public void uploadPhoto(MultipartBody.Part file) {
        // The result arrives later through the callbacks below, not as a return value.
        interactor.uploadPhoto(this, file);
    }

    /**
     * Uploads a photo taken during a service (POST /service/{id}/photo).
     *
     * @param idService Service id.
     * @param file      Photo part, carrying its own form name and file name.
     */
    public void uploadPhotoService(String idService, MultipartBody.Part file) {
        // The result arrives later through the callbacks below, not as a return value.
        interactor.uploadPhotoService(this, idService, file);
    }

    @Override
    public void onAlertPhotoSuccess(AlertResponse response) {
        view.onAlertPhotoSuccess(response);
    }

    @Override
    public void onAlertPhotoError(String error) {
        view.onAlertPhotoError(error);
    }

}
