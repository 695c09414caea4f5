package com.fenrolix.taxista.services.prepaid_balance;

import com.fenrolix.taxista.items.Saldo;

import java.util.List;

/**
 * What the prepaid balance screen is told.
 */
public interface PrepaidBalanceContract {

    interface PrepaidBalanceView {

        void onPrepaidBalanceSuccess(List<Saldo> response);

        void onPrepaidBalanceError(String error);
    }
}
