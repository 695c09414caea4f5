/*
 * Sends a new service request to the API asynchronously and reports the outcome through the
 * listener passed in, as either the created Service or an error message from the app's resources.
 * ServiceFactory's shared API service builds the call, and Retrofit then invokes exactly one of
 * the two callbacks below.
 */
package com.fenrolix.taxista.services.new_service;

import com.fenrolix.taxista.ApplicationClass;
import com.fenrolix.taxista.R;
import com.fenrolix.taxista.api.ServiceFactory;
import com.fenrolix.taxista.items.Service;
import com.fenrolix.taxista.items.service.new_service.NewServiceWrapper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NewServiceInteractorImpl implements NewServiceInteractor {
    @Override
    public void postNewService(final OnNewServiceListener onNewServiceListener, String authToken, NewServiceWrapper newServiceWrapper) {
        // enqueue returns at once, so no result exists yet when postNewService returns; the
        // listener is notified later from a Retrofit callback.
        ServiceFactory
                .getInstance()
                .getApiService()
                .newService(newServiceWrapper)
                .enqueue(new Callback<Service>() {
                    @Override
                    public void onResponse(Call<Service> call, Response<Service> response) {
                        // Any 2xx code counts as success and its body may be null; any other
                        // code reports an error.
                        if (response.isSuccessful()) {
                            onNewServiceListener.onNewServiceSuccess(response.body());
                        } else {
                            onNewServiceListener.onNewServiceError(ApplicationClass.getInstance().getString(R.string.errro_ws_newservice));
                        }
                    }

                    @Override
                    public void onFailure(Call<Service> call, Throwable t) {
                        // Network failures and errors while building the request or reading the
                        // reply give the same message as a non-2xx code, so the listener cannot
                        // tell them apart.
                        onNewServiceListener.onNewServiceError(ApplicationClass.getInstance().getString(R.string.errro_ws_newservice));
                    }
                });
    }
}
