package com.fenrolix.taxista.services.detail;

import com.fenrolix.taxista.items.service.detail.ServiceStats;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Reads the detail of a past service (GET service/{id}/detail) and sends its proof: comment and
 * photos (POST service/{id}/proof).
 */
public interface DetailInteractor {

    void getServiceDetail(OnDetailListener listener, String token, String idService);

    void sendPhotos(OnDetailListener listener, String idService, RequestBody comment, MultipartBody.Part[] images);

    /**
     * Receives the outcome of both requests.
     */
    interface OnDetailListener {

        void onGetServiceDetailSuccess(ServiceStats response);

        void onGetServiceDetailError(String error);

        void onUploadSuccess();

        void onUploadFailed(String error);
    }
}
