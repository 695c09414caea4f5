package com.fenrolix.taxista.services.prepaid_balance;

import com.fenrolix.taxista.items.Saldo;

import java.util.List;

/**
 * Fetches the prepaid balance list (GET services/prepaid_balance).
 */
public interface PrepaidBalanceInteractor {

    void getPrepaidBalance(OnPrepaidBalanceListener listener, String authToken);

    /**
     * Receives the outcome of the request.
     */
    interface OnPrepaidBalanceListener {

        void onPrepaidBalanceSuccess(List<Saldo> response);

        void onPrepaidBalanceError(String error);
    }
}
