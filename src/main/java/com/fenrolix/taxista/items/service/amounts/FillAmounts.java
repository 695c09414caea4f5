package com.fenrolix.taxista.items.service.amounts;

import com.google.gson.annotations.SerializedName;

/**
 * JSON body of PUT service/{id}/amounts: the amounts the driver confirms for a finished service
 * (same names as the server's "amounts"), and the agrupation chosen for it.
 */
public class FillAmounts {

    @SerializedName("amount")
    private final float amount;
    @SerializedName("gateway")
    private final float gateway;
    @SerializedName("toll")
    private final float toll;
    @SerializedName("other_amount")
    private final float otherAmount;
    @SerializedName("tip")
    private final float tip;
    @SerializedName("agrupation_id")
    private final String agrupationId;

    public FillAmounts(float amount, float gateway, float toll, float otherAmount, float tip,
                       String agrupationId) {
        this.amount = amount;
        this.gateway = gateway;
        this.toll = toll;
        this.otherAmount = otherAmount;
        this.tip = tip;
        this.agrupationId = agrupationId;
    }
}
