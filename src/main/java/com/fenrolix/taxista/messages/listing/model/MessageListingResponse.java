package com.fenrolix.taxista.messages.listing.model;

import com.fenrolix.taxista.items.message.Message;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Reply of GET messages?offset=: one page of the driver's messages, newest first. An empty page
 * means there are no more.
 */
public class MessageListingResponse {

    @SerializedName("messages")
    private List<Message> messages;

    public List<Message> getMessages() {
        return messages;
    }
}
