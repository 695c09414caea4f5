package com.fenrolix.taxista.notifications.token_update;

import com.fenrolix.taxista.notifications.token_update.model.NotificationResponse;

/**
 * Registers the push (FCM) token of this device for the session (POST taxi/fcm_token).
 */
public interface TokenUpdateInteractor {

    void tokenUpdate(OnTokenUpdateListener listener, String sessionToken, String fcmToken);

    /**
     * Receives the outcome of the request.
     */
    interface OnTokenUpdateListener {

        void onTokenUpdateSuccess(NotificationResponse response);

        void onTokenUpdateError(String error);
    }
}
