package com.fenrolix.taxista.items.message;

import com.google.gson.annotations.SerializedName;

/**
 * An operator message to the driver (GET /message/{id}, items of GET messages, reply of POST
 * messages). Date and time come as separate display strings; "reply" tells whether the driver
 * may answer it.
 */
public class Message {

    @SerializedName("id")
    private Integer id;
    @SerializedName("subject")
    private String subject;
    @SerializedName("body")
    private String body;
    @SerializedName("date")
    private String date;
    @SerializedName("time")
    private String time;
    @SerializedName("sender")
    private String sender;
    @SerializedName("reply")
    private boolean reply;

    public Integer getId() {
        return id;
    }

    public String getSubject() {
        return subject;
    }

    public String getBody() {
        return body;
    }

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }

    public String getSender() {
        return sender;
    }

    public boolean canReply() {
        return reply;
    }
}
