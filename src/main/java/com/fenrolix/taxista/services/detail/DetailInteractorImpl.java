package com.fenrolix.taxista.services.detail;

import com.fenrolix.taxista.ApplicationClass;
import com.fenrolix.taxista.R;
import com.fenrolix.taxista.api.ServiceFactory;
import com.fenrolix.taxista.items.service.accept.AcceptResponse;
import com.fenrolix.taxista.items.service.detail.ServiceStats;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fetches a service's detail and uploads its proof. Any reply that is not a 2xx, and a detail
 * reply without a body, is reported as an error, so the waiting screens always get an answer.
 */
public class DetailInteractorImpl implements DetailInteractor {

    @Override
    public void getServiceDetail(final OnDetailListener detailListener, String token, String idService) {
        ServiceFactory.getInstance().getApiService().getDetailService(idService).enqueue(new Callback<ServiceStats>() {
            @Override
            public void onResponse(Call<ServiceStats> call, Response<ServiceStats> response) {
                // The screens read the service out of the body, so an empty body is an error.
                if (response.isSuccessful() && response.body() != null) {
                    detailListener.onGetServiceDetailSuccess(response.body());
                } else {
                    detailListener.onGetServiceDetailError(ApplicationClass.getInstance().getString(R.string.error_ws_detail_service));
                }
            }

            @Override
            public void onFailure(Call<ServiceStats> call, Throwable t) {
                detailListener.onGetServiceDetailError(ApplicationClass.getInstance().getString(R.string.error_ws_detail_service));
            }
        });
    }

    @Override
    public void sendPhotos(final OnDetailListener detailListener, String idService, RequestBody comment, MultipartBody.Part[] images) {
        ServiceFactory.getInstance().getApiService().uploadPhotoAndComment(idService, comment, images).enqueue(new Callback<AcceptResponse>() {
            @Override
            public void onResponse(Call<AcceptResponse> call, Response<AcceptResponse> response) {
                if (response.isSuccessful()) {
                    detailListener.onUploadSuccess();
                } else {
                    detailListener.onUploadFailed(ApplicationClass.getInstance().getString(R.string.error_ws_upload_proof));
                }
            }

            @Override
            public void onFailure(Call<AcceptResponse> call, Throwable t) {
                detailListener.onUploadFailed(ApplicationClass.getInstance().getString(R.string.error_ws_upload_proof));
            }
        });
    }
}
