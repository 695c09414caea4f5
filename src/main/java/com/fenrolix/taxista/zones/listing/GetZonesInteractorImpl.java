/*
 * Fetches the zone list asynchronously through the shared Retrofit API service and reports the
 * result to the given listener, passing includeCoords straight into the request.
 */
package com.fenrolix.taxista.zones.listing;

import com.fenrolix.taxista.ApplicationClass;
import com.fenrolix.taxista.R;
import com.fenrolix.taxista.api.ServiceFactory;
import com.fenrolix.taxista.zones.listing.model.GetZonesResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GetZonesInteractorImpl implements GetZonesInteractor {
    @Override
    public void getZones(final OnGetZonesListener onGetZonesListener, boolean includeCoords) {

        Call<GetZonesResponse> getZonesCall = ServiceFactory.getInstance().getApiService().getZones(includeCoords);

        // enqueue returns at once; the listener is called later from this callback.
        getZonesCall.enqueue(new Callback<GetZonesResponse>() {
            @Override
            public void onResponse(Call<GetZonesResponse> call, Response<GetZonesResponse> response) {

                // Any non-2xx status gets the same localized getzones error text, with no detail
                // taken from the response.
                if (response.isSuccessful()) {
                    onGetZonesListener.onGetZonesSuccess(response.body());
                } else {
                    onGetZonesListener.onGetZonesError(ApplicationClass.getInstance().getString(R.string.error_ws_getzones));
                }
            }

            @Override
            public void onFailure(Call<GetZonesResponse> call, Throwable t) {
                // On a network or conversion failure the listener is told only if the application
                // instance exists; otherwise it gets no callback at all.
                if (ApplicationClass.getInstance() != null)
                    onGetZonesListener.onGetZonesError(ApplicationClass.getInstance().getString(R.string.error_ws_getzones));
            }
        });
    }
}
