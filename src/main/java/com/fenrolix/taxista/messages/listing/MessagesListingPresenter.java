package com.fenrolix.taxista.messages.listing;

import com.fenrolix.taxista.items.message.Reply;
import com.fenrolix.taxista.messages.listing.model.MessageListingResponse;

/**
 * Lists messages and sends replies through the interactor, and relays the outcomes to the view.
 */
public class MessagesListingPresenter implements MessagesListingInteractor.OnMessagesListingListener {

    /* VARIABLES */
    private MessagesListingContract.MessagesListingView view;
    private MessagesListingInteractor interactor;

    /* CONSTRUCTOR */
    public MessagesListingPresenter(MessagesListingContract.MessagesListingView view) {
        this.view = view;
        this.interactor = new MessagesListingInteractorImpl();
    }

    /**
     * Fetches one page of messages.
     *
     * @param offset Sent as the "offset" query value.
     */
    public void getMessagesListing(String offset) {
        // The result arrives later through the callbacks below, not as a return value.
        interactor.getMessagesListing(this, offset);
    }

    /**
     * Replies to a message.
     *
     * @param reply Message id, subject and body.
     */
    public void replyMessage(Reply reply) {
        interactor.replyMessage(this, reply);
    }

    @Override
    public void onGetMessagesListingSuccess(MessageListingResponse response) {
        view.onGetMessagesListingSuccess(response);
    }

    @Override
    public void onGetMessagesListingError(String error) {
        view.onGetMessagesListingError(error);
    }

    @Override
    public void onReplySuccess() {
        view.onReplySuccess();
    }

    @Override
    public void onReplyFailed(String error) {
        view.onReplyFailed(error);
    }

}
