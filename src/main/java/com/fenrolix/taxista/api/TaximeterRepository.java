/*
 * Fetches taximeter data from the API and exposes each result as LiveData. Both methods get the
 * shared ApiFenroLix from ServiceFactory, enqueue the call and return an empty MutableLiveData at
 * once. The Retrofit callback fills it later.
 */
package com.fenrolix.taxista.api;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.fenrolix.taxista.items.FaresList;
import com.fenrolix.taxista.items.RecoverTaximeter;
import com.fenrolix.taxista.items.Resource;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TaximeterRepository {

    /**
     * Posts only on a successful status; on an error status or a failed call nothing is posted,
     * and observers get no value.
     */
    public LiveData<Resource<RecoverTaximeter>> getServiceRecoverTaximeter(){
        final MutableLiveData<Resource<RecoverTaximeter>> serviceRecover = new MutableLiveData<>();
        ApiFenroLix api = ServiceFactory.getInstance().getApiService();
        api.getRecoverService().enqueue(new Callback<RecoverTaximeter>() {
            @Override
            public void onResponse(Call<RecoverTaximeter> call, Response<RecoverTaximeter> response) {
                if(response.isSuccessful()){
                    serviceRecover.postValue(Resource.Companion.success(response.body()));
                }
            }

            @Override
            public void onFailure(Call<RecoverTaximeter> call, Throwable t) {

            }
        });

        return serviceRecover;
    }

    /**
     * Unlike the other repository methods, the error message here comes straight from the HTTP
     * status message, not from ErrorUtils.
     */
    public LiveData<Resource<FaresList>> getTaximeterFares(int agrupationId) {

        final MutableLiveData<Resource<FaresList>> fares = new MutableLiveData<>();

        ApiFenroLix api = ServiceFactory.getInstance().getApiService();
        api.getSoftwareTaximeterFares(agrupationId).enqueue(new Callback<FaresList>() {
            @Override
            public void onResponse(Call<FaresList> call, Response<FaresList> response) {
                if(response.isSuccessful()){
                    // Retrofit's body() is null for a 204 or 205 reply, so a success may carry
                    // null.
                    fares.postValue(Resource.Companion.success(response.body()));
                }else{
                    // Any other code posts an error with the status message.
                    fares.postValue(Resource.Companion.error(new Resource.Error(response.message(), response.code())));
                }
            }

            @Override
            public void onFailure(Call<FaresList> call, Throwable t) {
                // With no response there is no status, so the throwable's hashCode stands in the
                // code field.
                fares.postValue(Resource.Companion.error(new Resource.Error(t.getMessage(), t.hashCode())));
            }
        });
        return fares;
    }
}
