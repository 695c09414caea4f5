package com.fenrolix.taxista.messages.listing;

import com.fenrolix.taxista.items.message.Reply;
import com.fenrolix.taxista.messages.listing.model.MessageListingResponse;

/**
 * Lists the operator messages (GET messages?offset=) and replies to one (POST messages).
 */
public interface MessagesListingInteractor {

    void getMessagesListing(OnMessagesListingListener listener, String offset);

    void replyMessage(OnMessagesListingListener listener, Reply reply);

    /**
     * Receives the outcome of both requests.
     */
    interface OnMessagesListingListener {

        void onGetMessagesListingSuccess(MessageListingResponse response);

        void onGetMessagesListingError(String error);

        void onReplySuccess();

        void onReplyFailed(String error);
    }
}
