package com.fenrolix.taxista.notifications.token_update;

import com.fenrolix.taxista.ApplicationClass;
import com.fenrolix.taxista.R;
import com.fenrolix.taxista.api.ServiceFactory;
import com.fenrolix.taxista.notifications.token_update.model.NotificationResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Sends the device's push token. The session token is not sent: the request carries it in the
 * Authorization header. The caller reads the reply code, so a reply without a body is an error.
 */
public class TokenUpdateInteractorImpl implements TokenUpdateInteractor {

    @Override
    public void tokenUpdate(final OnTokenUpdateListener tokenUpdateListener, String sessionToken, String fcmToken) {
        ServiceFactory.getInstance().getApiService().tokenUpdate(fcmToken).enqueue(new Callback<NotificationResponse>() {
            @Override
            public void onResponse(Call<NotificationResponse> call, Response<NotificationResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    tokenUpdateListener.onTokenUpdateSuccess(response.body());
                } else {
                    tokenUpdateListener.onTokenUpdateError(ApplicationClass.getInstance().getString(R.string.error_ws_token_update));
                }
            }

            @Override
            public void onFailure(Call<NotificationResponse> call, Throwable t) {
                tokenUpdateListener.onTokenUpdateError(ApplicationClass.getInstance().getString(R.string.error_ws_token_update));
            }
        });
    }
}
