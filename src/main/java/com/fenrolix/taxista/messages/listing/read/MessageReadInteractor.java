package com.fenrolix.taxista.messages.listing.read;

import com.fenrolix.taxista.items.message.Message;
import com.fenrolix.taxista.items.service.model.PutServiceResponse;

/**
 * Marks an operator message read (PUT /message/{id}/readed) and fetches one message
 * (GET /message/{id}).
 */
public interface MessageReadInteractor {

    void readMessage(OnMessageReadListener listener, String token, String idMessage);

    void getMessageDetails(OnMessageReadListener listener, String token, String idMessage);

    /**
     * Receives the outcome of both requests.
     */
    interface OnMessageReadListener {

        void onMessageReadSuccess(PutServiceResponse response);

        void onMessageReadError(String error);

        void onMessageDetailSuccess(Message message);

        void onMessageDetailFailed(String error);
    }
}
