/*
 * Wraps two asynchronous API calls, assigning and resigning a service by its id, as LiveData that
 * observers read once the call finishes. Each method takes the shared API from ServiceFactory,
 * enqueues the call and returns its own new MutableLiveData at once. The Retrofit callback later
 * posts either a success holding the response body or an error holding a message and a code.
 */
package com.fenrolix.taxista.api;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.fenrolix.taxista.ApplicationClass;
import com.fenrolix.taxista.R;
import com.fenrolix.taxista.items.Resource;
import com.fenrolix.taxista.items.service.accept.AcceptResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ScheduleRepository {

    /**
     * Returns before the request completes, so the LiveData holds no value until the callback
     * posts one; postValue lets that update come from any thread.
     */
    public LiveData<Resource<AcceptResponse>> assignService(final String idService) {
        final MutableLiveData<Resource<AcceptResponse>> acceptMl = new MutableLiveData<>();
        ServiceFactory.getInstance().getApiService().assignService(idService).enqueue(new Callback<AcceptResponse>() {
            @Override
            public void onResponse(Call<AcceptResponse> call, Response<AcceptResponse> response) {
                if(response.isSuccessful()){
                    acceptMl.postValue(Resource.Companion.success(response.body()));
                }else{
                    // For a non-2xx status, ErrorUtils.validateError receives the response and the
                    // connection_error string to build the message, and the HTTP status (for
                    // example 404) becomes the error code.
                    acceptMl.postValue(Resource.Companion.error(new Resource.Error(ErrorUtils.validateError(response, ApplicationClass.getInstance().getString(R.string.connection_error)), response.code())));
                }

            }

            @Override
            public void onFailure(Call<AcceptResponse> call, Throwable t) {
                // A call that fails without any response has no HTTP status, so the throwable's
                // message and hashCode fill the error and the code is not a status.
                acceptMl.postValue(Resource.Companion.error(new Resource.Error(t.getMessage(), t.hashCode())));
            }
        });

        return acceptMl;
    }

    /**
     * Same flow as assignService but calls resignService; the result goes into a separate
     * LiveData, so each call is observed on its own.
     */
    public LiveData<Resource<AcceptResponse>> resignService(final String idService) {
        final MutableLiveData<Resource<AcceptResponse>> resignMl = new MutableLiveData<>();
        ServiceFactory.getInstance().getApiService().resignService(idService).enqueue(new Callback<AcceptResponse>() {
            @Override
            public void onResponse(Call<AcceptResponse> call, Response<AcceptResponse> response) {
                if(response.isSuccessful()){
                    resignMl.postValue(Resource.Companion.success(response.body()));
                }else{
                    resignMl.postValue(Resource.Companion.error(new Resource.Error(ErrorUtils.validateError(response, ApplicationClass.getInstance().getString(R.string.connection_error)), response.code())));
                }

            }

            @Override
            public void onFailure(Call<AcceptResponse> call, Throwable t) {
                resignMl.postValue(Resource.Companion.error(new Resource.Error(t.getMessage(), t.hashCode())));
            }
        });

        return resignMl;
    }
}
