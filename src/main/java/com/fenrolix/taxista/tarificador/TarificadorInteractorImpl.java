package com.fenrolix.taxista.tarificador;

import com.fenrolix.taxista.ApplicationClass;
import com.fenrolix.taxista.R;
import com.fenrolix.taxista.api.ServiceFactory;
import com.fenrolix.taxista.tarificador.model.TarificadorResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Both fare lookups call the same getFares endpoint. They differ in whether max or
 * redirect_service_id is sent and in which success callback fires; errors share onGetFaresError.
 */
public class TarificadorInteractorImpl implements TarificadorInteractor {
    @Override
    public void getNewFares(final OnGetFaresListener getFaresListener, String token, final int agrupationId, boolean doorToDoor, Double originLatitude, Double originLongitude,
                            Double destinationLatitude, Double destinationLongitude, Integer max, Integer storeInService) {
        // Here max is the eighth argument to getFares, while the seventh and ninth stay null.
        // The token is not sent.
        ServiceFactory.getInstance()
                .getApiService().getFares(agrupationId, doorToDoor, originLatitude, originLongitude, destinationLatitude, destinationLongitude,
                null, max, null, storeInService)
                .enqueue(new Callback<TarificadorResponse>() {
                    @Override
                    public void onResponse(Call<TarificadorResponse> call, Response<TarificadorResponse> response) {
                        // Prints the full request to standard output on every response, whether it
                        // succeeds or not.
                        System.out.println("+++ call" + call.request());
                        // Success goes to onGetNewFaresSuccess, any other code to onGetFaresError.
                        if (response.isSuccessful()) {
                            getFaresListener.onGetNewFaresSuccess(response.body());
                        } else {
                            getFaresListener.onGetFaresError(ApplicationClass.getInstance().getString(R.string.error_ws_getfares));
                        }
                    }

                    @Override
                    public void onFailure(Call<TarificadorResponse> call, Throwable t) {
                        getFaresListener.onGetFaresError(ApplicationClass.getInstance().getString(R.string.error_ws_getfares));
                    }
                });
    }

    @Override
    public void getFares(final OnGetFaresListener getFaresListener, String token, int agrupationId, boolean doorToDoor, Double originLatitude, Double originLongitude,
                         Double destinationLatitude, Double destinationLongitude, Integer redirectServiceId, Integer storeInService) {
        // Same request as getNewFares, except redirectServiceId goes in the ninth argument and the
        // eighth is null.
        ServiceFactory
                .getInstance()
                .getApiService()
                .getFares(agrupationId, doorToDoor, originLatitude, originLongitude, destinationLatitude, destinationLongitude, null, null, redirectServiceId, storeInService)
                .enqueue(new Callback<TarificadorResponse>() {
                    @Override
                    public void onResponse(Call<TarificadorResponse> call, Response<TarificadorResponse> response) {
                        if (response.isSuccessful()) {
                            // This method uses a different success callback from getNewFares, so
                            // the listener can tell the two results apart.
                            getFaresListener.onGetFaresSuccess(response.body());
                        } else {
                            getFaresListener.onGetFaresError(ApplicationClass.getInstance().getString(R.string.error_ws_getfares));
                        }
                    }

                    @Override
                    public void onFailure(Call<TarificadorResponse> call, Throwable t) {
                        getFaresListener.onGetFaresError(ApplicationClass.getInstance().getString(R.string.error_ws_getfares));
                    }
                });
    }
}
