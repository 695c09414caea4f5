package com.fenrolix.taxista.messages.listing.read;

import com.fenrolix.taxista.items.message.Message;
import com.fenrolix.taxista.items.service.model.PutServiceResponse;

/**
 * Marks messages read and fetches single messages through the interactor, and relays the outcomes
 * to the view.
 */
public class MessageReadPresenter implements MessageReadInteractor.OnMessageReadListener {

    /* VARIABLES */
    private MessageReadContract.MessageReadView view;
    private MessageReadInteractor interactor;

    /* CONSTRUCTOR */
    public MessageReadPresenter(MessageReadContract.MessageReadView view) {
        this.view = view;
        this.interactor = new MessageReadInteractorImpl();
    }

    /**
     * Marks a message read.
     *
     * @param token     User token (authentication goes in the request header).
     * @param idMessage Message id.
     */
    public void readMessage(String token, String idMessage) {
        // The result arrives later through the callbacks below, not as a return value.
        interactor.readMessage(this, token, idMessage);
    }

    /**
     * Fetches one message.
     *
     * @param token     User token (authentication goes in the request header).
     * @param idMessage Message id.
     */
    public void getMessageDetails(String token, String idMessage) {
        interactor.getMessageDetails(this, token, idMessage);
    }

    @Override
    public void onMessageReadSuccess(PutServiceResponse response) {
        view.onMessageReadSuccess(response);
    }

    @Override
    public void onMessageReadError(String error) {
        view.onMessageReadError(error);
    }

    @Override
    public void onMessageDetailSuccess(Message message) {
        view.onMessageDetailSuccess(message);
    }

    @Override
    public void onMessageDetailFailed(String error) {
        view.onMessageDetailFailed(error);
    }

}
