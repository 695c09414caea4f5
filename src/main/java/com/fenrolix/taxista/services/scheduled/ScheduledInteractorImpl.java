/*
 * Loads the scheduled services from the API and delivers either the parsed
 * ServiceScheduledResponse or an error string from the app's resources to the listener passed in.
 * The request is sent asynchronously, and Retrofit calls exactly one of onResponse or onFailure
 * for it, so the listener is notified once per call.
 */
package com.fenrolix.taxista.services.scheduled;

import com.fenrolix.taxista.ApplicationClass;
import com.fenrolix.taxista.R;
import com.fenrolix.taxista.api.ServiceFactory;
import com.fenrolix.taxista.items.service.model.ServiceScheduledResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ScheduledInteractorImpl implements ScheduledInteractor {
    @Override
    public void getServicesScheduled(final OnGetServiceScheduledListener serviceScheduledListener) {
        // The request takes no arguments and returns at once; results arrive only through the
        // listener.
        ServiceFactory
                .getInstance()
                .getApiService()
                .getScheduledServices()
                .enqueue(new Callback<ServiceScheduledResponse>() {
                    @Override
                    public void onResponse(Call<ServiceScheduledResponse> call, Response<ServiceScheduledResponse> response) {
                        // A 2xx body is passed through and may be null. Any non-2xx code reports
                        // an error.
                        if (response.isSuccessful()) {
                            serviceScheduledListener.onGetServiceScheduledSuccess(response.body());
                        } else {
                            serviceScheduledListener.onGetServiceScheduledError(ApplicationClass.getInstance().getString(R.string.error_ws_scheduleservices));
                        }
                    }

                    @Override
                    public void onFailure(Call<ServiceScheduledResponse> call, Throwable t) {
                        // Connection and parsing failures end here with the same
                        // error_ws_scheduleservices text as a non-2xx reply.
                        serviceScheduledListener.onGetServiceScheduledError(ApplicationClass.getInstance().getString(R.string.error_ws_scheduleservices));
                    }
                });
    }
}
