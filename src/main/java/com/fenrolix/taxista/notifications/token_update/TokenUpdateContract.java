package com.fenrolix.taxista.notifications.token_update;

import com.fenrolix.taxista.notifications.token_update.model.NotificationResponse;

/**
 * What the main screen is told about the push token registration.
 */
public interface TokenUpdateContract {

    interface TokenUpdateView {

        void onTokenUpdateeSuccess(NotificationResponse response);

        void onTokenUpdateError(String error);
    }
}
