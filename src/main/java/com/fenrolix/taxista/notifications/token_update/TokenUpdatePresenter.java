package com.fenrolix.taxista.notifications.token_update;

import com.fenrolix.taxista.notifications.token_update.model.NotificationResponse;

/**
 * Registers the push token through the interactor and relays both outcomes to the view.
 */
public class TokenUpdatePresenter implements TokenUpdateInteractor.OnTokenUpdateListener {

    /* VARIABLES */
    private TokenUpdateContract.TokenUpdateView view;
    private TokenUpdateInteractor interactor;

    /* CONSTRUCTOR */
    public TokenUpdatePresenter(TokenUpdateContract.TokenUpdateView view) {
        this.view = view;
        this.interactor = new TokenUpdateInteractorImpl();
    }

    /**
     * Registers the push token.
     *
     * @param sessionToken User token (authentication goes in the request header).
     * @param fcmToken     Push token of this device.
     */
    public void tokenUpdate(String sessionToken, String fcmToken) {
        // The result arrives later through the callbacks below, not as a return value.
        interactor.tokenUpdate(this, sessionToken, fcmToken);
    }

    @Override
    public void onTokenUpdateSuccess(NotificationResponse response) {
        view.onTokenUpdateeSuccess(response);
    }

    @Override
    public void onTokenUpdateError(String error) {
        view.onTokenUpdateError(error);
    }

}
