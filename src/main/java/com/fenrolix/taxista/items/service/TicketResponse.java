package com.fenrolix.taxista.items.service;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of POST support_ticket: the id of the support ticket created for the report.
 */
public class TicketResponse {

    @SerializedName("id")
    private String id;
}
