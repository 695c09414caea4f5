/*
 * Fetches the list of stops from the API and passes either the StopsResponse body or an error
 * message from the app's resources to the listener passed in. The request is sent asynchronously,
 * and Retrofit calls exactly one of the two callbacks for it.
 */
package com.fenrolix.taxista.stops.listing;

import com.fenrolix.taxista.ApplicationClass;
import com.fenrolix.taxista.R;
import com.fenrolix.taxista.api.ServiceFactory;
import com.fenrolix.taxista.items.stops.StopsResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GetStopsInteractorImpl implements GetStopsInteractor {
    @Override
    public void getStops(final OnGetStopsListener onGetStopsListener) {
        // The call returns before the reply arrives, so callers must wait for the listener.
        ServiceFactory
                .getInstance()
                .getApiService()
                .getStops()
                .enqueue(new Callback<StopsResponse>() {
                    @Override
                    public void onResponse(Call<StopsResponse> call, Response<StopsResponse> response) {
                        // A 2xx body may be null. Any non-2xx code reports an error.
                        if (response.isSuccessful()) {
                            onGetStopsListener.onGetStopsSuccess(response.body());
                        } else {
                            onGetStopsListener.onGetStopsError(ApplicationClass.getInstance().getString(R.string.error_ws_getstop));
                        }
                    }

                    @Override
                    public void onFailure(Call<StopsResponse> call, Throwable t) {
                        // Network and parsing failures report the same error_ws_getstop text as a
                        // non-2xx reply.
                        onGetStopsListener.onGetStopsError(ApplicationClass.getInstance().getString(R.string.error_ws_getstop));
                    }
                });
    }
}
