package com.fenrolix.taxista.services.detail;

import com.fenrolix.taxista.items.service.detail.ServiceStats;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Fetches a service's detail and sends its proof through the interactor, and relays the outcomes
 * to the view.
 */
public class DetailPresenter implements DetailInteractor.OnDetailListener {

    /* VARIABLES */
    private DetailContract.DetailView view;
    private DetailInteractor interactor;

    /* CONSTRUCTOR */
    public DetailPresenter(DetailContract.DetailView view) {
        this.view = view;
        this.interactor = new DetailInteractorImpl();
    }

    /**
     * Fetches the detail of a service.
     *
     * @param token     User token (authentication goes in the request header).
     * @param idService Service id.
     */
    public void getServiceDetail(String token, String idService) {
        // The result arrives later through the callbacks below, not as a return value.
        interactor.getServiceDetail(this, token, idService);
    }

    /**
     * Sends the proof of a service.
     *
     * @param idService Service id.
     * @param comment   Comment part ("comment").
     * @param images    Photo parts, each named "images[]".
     */
    public void sendPhotos(String idService, RequestBody comment, MultipartBody.Part[] images) {
        interactor.sendPhotos(this, idService, comment, images);
    }

    @Override
    public void onGetServiceDetailSuccess(ServiceStats response) {
        view.onGetServiceDetailSuccess(response);
    }

    @Override
    public void onGetServiceDetailError(String error) {
        view.onGetServiceDetailError(error);
    }

    @Override
    public void onUploadSuccess() {
        view.onUploadSuccess();
    }

    @Override
    public void onUploadFailed(String error) {
        view.onUploadFailed(error);
    }

}
