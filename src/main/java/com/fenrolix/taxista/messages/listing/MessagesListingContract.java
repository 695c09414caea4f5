package com.fenrolix.taxista.messages.listing;

import com.fenrolix.taxista.messages.listing.model.MessageListingResponse;

/**
 * What the message list and the reply form are told.
 */
public interface MessagesListingContract {

    interface MessagesListingView {

        void onGetMessagesListingSuccess(MessageListingResponse response);

        void onGetMessagesListingError(String error);

        void onReplySuccess();

        void onReplyFailed(String error);
    }
}
