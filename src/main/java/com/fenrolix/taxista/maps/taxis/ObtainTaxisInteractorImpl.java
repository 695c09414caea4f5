package com.fenrolix.taxista.maps.taxis;

import com.fenrolix.taxista.ApplicationClass;
import com.fenrolix.taxista.R;
import com.fenrolix.taxista.api.ServiceFactory;
import com.fenrolix.taxista.maps.taxis.model.ObtainTaxisResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Loads the taxis of the map. The map draws the list out of the body, so a reply that is not a
 * 2xx with a body is reported as an error.
 */
public class ObtainTaxisInteractorImpl implements ObtainTaxisInteractor {

    @Override
    public void obtainTaxis(final OnObtainTaxisListener obtainTaxisListener) {
        ServiceFactory.getInstance().getApiService().obtainTaxis().enqueue(new Callback<ObtainTaxisResponse>() {
            @Override
            public void onResponse(Call<ObtainTaxisResponse> call, Response<ObtainTaxisResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    obtainTaxisListener.onObtainTaxisSuccess(response.body());
                } else {
                    obtainTaxisListener.onObtainTaxisError(ApplicationClass.getInstance().getString(R.string.error_ws_gettaxis));
                }
            }

            @Override
            public void onFailure(Call<ObtainTaxisResponse> call, Throwable t) {
                obtainTaxisListener.onObtainTaxisError(ApplicationClass.getInstance().getString(R.string.error_ws_gettaxis));
            }
        });
    }
}
