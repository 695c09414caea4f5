package com.fenrolix.taxista.messages.listing.read;

import com.fenrolix.taxista.items.message.Message;
import com.fenrolix.taxista.items.service.model.PutServiceResponse;

/**
 * What the message screens are told about reading a message.
 */
public interface MessageReadContract {

    interface MessageReadView {

        void onMessageReadSuccess(PutServiceResponse response);

        void onMessageReadError(String error);

        void onMessageDetailSuccess(Message message);

        void onMessageDetailFailed(String error);
    }
}
