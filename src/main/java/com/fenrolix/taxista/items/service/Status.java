/*
 * Holds a service's status as decoded by Gson from JSON: a numeric code, a name, the cancellation
 * reason given by each side, and an attached Chat object.
 */
package com.fenrolix.taxista.items.service;

import com.fenrolix.taxista.items.Chat;
import com.google.gson.annotations.SerializedName;

public class Status {

    /**
     * Boxed so that an absent status_code stays null instead of becoming 0.
     */
    @SerializedName("status_code")
    private Integer statusCode;

    @SerializedName("status_name")
    private String statusName;

    @SerializedName("customer_cancellation_reason")
    private String customerCancellationReason;

    @SerializedName("taxidriver_cancellation_reason")
    private String taxidriverCancellationReason;

    /**
     * Has no SerializedName, so Gson matches it against the JSON key spelled exactly "chat"; it
     * has a getter but no setter, so only deserialization fills it.
     */
    private Chat chat;

    public Integer getStatusCode() {
        return statusCode;
    }

    public Chat getChat() {
        return chat;
    }

    public void setStatusCode(Integer statusCode) {
        this.statusCode = statusCode;
    }

    public String getStatusName() {
        return statusName;
    }

    public void setStatusName(String statusName) {
        this.statusName = statusName;
    }

    public String getCustomerCancellationReason() {
        return customerCancellationReason;
    }

    public void setCustomerCancellationReason(String customerCancellationReason) {
        this.customerCancellationReason = customerCancellationReason;
    }

    public String getTaxidriverCancellationReason() {
        return taxidriverCancellationReason;
    }

    public void setTaxidriverCancellationReason(String taxidriverCancellationReason) {
        this.taxidriverCancellationReason = taxidriverCancellationReason;
    }
}
