package com.fenrolix.taxista.items;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of the driver's prepaid (deferred payment) balance, item of the list returned by
 * GET services/prepaid_balance. The balance is formatted text, like the Amounts strings.
 */
public class Saldo {

    @SerializedName("name")
    private String name;
    @SerializedName("balance")
    private String balance;

    public String getName() {
        return name;
    }

    public String getBalance() {
        return balance;
    }
}
