package com.fenrolix.taxista.services.prepaid_balance;

import com.fenrolix.taxista.items.Saldo;

import java.util.List;

/**
 * Fetches the prepaid balance through the interactor and relays both outcomes to the view.
 */
public class PrepaidBalancePresenter implements PrepaidBalanceInteractor.OnPrepaidBalanceListener {

    /* VARIABLES */
    private PrepaidBalanceContract.PrepaidBalanceView view;
    private PrepaidBalanceInteractor interactor;

    /* CONSTRUCTOR */
    public PrepaidBalancePresenter(PrepaidBalanceContract.PrepaidBalanceView view) {
        this.view = view;
        this.interactor = new PrepaidBalanceInteractorImpl();
    }

    /**
     * Fetches the prepaid balance.
     *
     * @param token User token (authentication goes in the request header).
     */
    public void getPrepaidBalance(String token) {
        // The result arrives later through the callbacks below, not as a return value.
        interactor.getPrepaidBalance(this, token);
    }

    @Override
    public void onPrepaidBalanceSuccess(List<Saldo> response) {
        view.onPrepaidBalanceSuccess(response);
    }

    @Override
    public void onPrepaidBalanceError(String error) {
        view.onPrepaidBalanceError(error);
    }

}
