/*
 * Finishes a service on the server by its id and reports the result to the listener once the
 * queued request completes. Unlike the other interactors here, it checks that the application
 * instance exists before reading a string resource.
 */
package com.fenrolix.taxista.services.finalize;

import com.fenrolix.taxista.ApplicationClass;
import com.fenrolix.taxista.R;
import com.fenrolix.taxista.api.ServiceFactory;
import com.fenrolix.taxista.items.service.finalize.FinalizeResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ServiceFinalizeInteractorImpl implements ServiceFinalizeInteractor {

    @Override
    public void putServiceFinalize(final OnServiceFinalizeListener serviceFinalizeListener, String token, String idService) {
       ServiceFactory.getInstance().getApiService().putServiceFinalize(idService).enqueue(new Callback<FinalizeResponse>() {
           @Override
           public void onResponse(Call<FinalizeResponse> call, Response<FinalizeResponse> response) {
               if (response.isSuccessful()){
                   serviceFinalizeListener.onServiceFinalizeSuccess(response.body());
               }else {
                   // When the application instance is null, a fixed English text is used instead;
                   // "Server error" marks a non-2xx reply.
                   String msg = (ApplicationClass.getInstance() != null) ? ApplicationClass.getInstance().getString(R.string.error_ws_finishservice)  : "Server error";
                   serviceFinalizeListener.onServiceFinalizeError(msg);
               }
           }

           @Override
           public void onFailure(Call<FinalizeResponse> call, Throwable t) {
               // The fallback here is "Network error", so even without resources the listener can
               // tell a failed request from a rejected one.
               String msg = (ApplicationClass.getInstance() != null) ? ApplicationClass.getInstance().getString(R.string.error_ws_finishservice)  : "Network error";
               serviceFinalizeListener.onServiceFinalizeError(msg);
           }
       });
    }

}
