package com.fenrolix.taxista.items.message;

import com.google.gson.annotations.SerializedName;

/**
 * JSON body of POST messages: the driver's answer to the message with the given id.
 */
public class Reply {

    @SerializedName("id")
    private final Integer id;
    @SerializedName("subject")
    private final String subject;
    @SerializedName("body")
    private final String body;

    public Reply(Integer id, String subject, String body) {
        this.id = id;
        this.subject = subject;
        this.body = body;
    }
}
