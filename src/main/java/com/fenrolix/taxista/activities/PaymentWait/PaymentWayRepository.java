/*
 * Wraps two Retrofit requests for the payment wait screen: fetching a service's detail and
 * reporting a cash payment. Each method enqueues its call asynchronously and returns a new
 * MutableLiveData at once, before any answer exists. The callbacks fill it with postValue, which
 * works from any thread, and null stands for any failure, so callers check for null instead of
 * catching errors. Nothing is cached between calls; each request gets its own LiveData.
 */
package com.fenrolix.taxista.activities.PaymentWait;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.fenrolix.taxista.api.ServiceFactory;
import com.fenrolix.taxista.items.service.detail.ServiceStats;
import com.fenrolix.taxista.items.service.reject.RejectResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PaymentWayRepository {


    /**
     * Returns a new LiveData for each call. A successful response posts its body; HTTP errors and
     * network failures post null.
     */
    public LiveData<ServiceStats> getServiceDetail(String idService) {
        final MutableLiveData<ServiceStats> serviceStatsLiveData = new MutableLiveData<>();

        ServiceFactory.getInstance().getApiService().getDetailService(idService).enqueue(new Callback<ServiceStats>() {
            @Override
            public void onResponse(Call<ServiceStats> call, Response<ServiceStats> response) {
                if (response.isSuccessful()) {
                    serviceStatsLiveData.postValue(response.body());
                } else {
                    // An error status yields null just like a network failure, so callers cannot
                    // tell the two apart.
                    serviceStatsLiveData.postValue(null);
                }
            }

            @Override
            public void onFailure(Call<ServiceStats> call, Throwable t) {
                serviceStatsLiveData.postValue(null);
            }
        });

        return serviceStatsLiveData;
    }

    /**
     * On success it posts the body. Unsuccessful codes and network failures post null.
     */
    public LiveData<RejectResponse> serviceCashPayment(String idService) {
        final MutableLiveData<RejectResponse> cashPaymentLiveData = new MutableLiveData<>();

        ServiceFactory.getInstance().getApiService().cashPay(idService).enqueue(new Callback<RejectResponse>() {
            @Override
            public void onResponse(Call<RejectResponse> call, Response<RejectResponse> response) {
                // Same contract as getServiceDetail: the body on a successful status, null
                // otherwise.
                if (response.isSuccessful()) cashPaymentLiveData.postValue(response.body());
                else cashPaymentLiveData.postValue(null);

            }

            @Override
            public void onFailure(Call<RejectResponse> call, Throwable t) {
                cashPaymentLiveData.postValue(null);
            }
        });

        return cashPaymentLiveData;
    }

}
