/*
 * Sends the message-listing and reply requests through the shared ServiceFactory API service. Each
 * Retrofit outcome becomes exactly one call on the listener passed in. Both methods return right
 * after enqueue, and the anonymous callback holds the listener until the reply or failure arrives.
 * Nothing is kept between calls, so overlapping requests each report to their own listener.
 */
package com.fenrolix.taxista.messages.listing;

import com.fenrolix.taxista.ApplicationClass;
import com.fenrolix.taxista.R;
import com.fenrolix.taxista.api.ServiceFactory;
import com.fenrolix.taxista.items.message.Message;
import com.fenrolix.taxista.items.message.Reply;
import com.fenrolix.taxista.messages.listing.model.MessageListingResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Loads message pages and sends replies. Every reply that is not a 2xx (and a listing without a
 * body) is an error, so the screens always get an answer.
 */
public class MessagesListingInteractorImpl implements MessagesListingInteractor {

    @Override
    public void getMessagesListing(final OnMessagesListingListener messagesListingListener, String offset) {
        ServiceFactory.getInstance().getApiService().getMessagesListing(offset).enqueue(new Callback<MessageListingResponse>() {
            @Override
            public void onResponse(Call<MessageListingResponse> call, Response<MessageListingResponse> response) {
                // Both checks are needed: a 2xx reply with an empty body would otherwise pass null
                // to the success callback, which the presenter hands straight to the view.
                if (response.isSuccessful() && response.body() != null) {
                    messagesListingListener.onGetMessagesListingSuccess(response.body());
                } else {
                    // Non-2xx codes and missing bodies give the same fixed text, and the status
                    // code and error body are not passed on.
                    messagesListingListener.onGetMessagesListingError(ApplicationClass.getInstance().getString(R.string.error_ws_messages));
                }
            }

            @Override
            public void onFailure(Call<MessageListingResponse> call, Throwable t) {
                // Reached when no HTTP reply arrives or the body cannot be converted. The
                // Throwable is dropped, so the listener cannot tell this from a bad status.
                messagesListingListener.onGetMessagesListingError(ApplicationClass.getInstance().getString(R.string.error_ws_messages));
            }
        });
    }

    @Override
    public void replyMessage(final OnMessagesListingListener messagesListingListener, Reply reply) {
        ServiceFactory.getInstance().getApiService().replyMessage(reply).enqueue(new Callback<Message>() {
            @Override
            public void onResponse(Call<Message> call, Response<Message> response) {
                // Only the status is checked here: the returned Message is never read, so a 2xx
                // reply without a body still counts as a sent reply.
                if (response.isSuccessful()) {
                    messagesListingListener.onReplySuccess();
                } else {
                    messagesListingListener.onReplyFailed(ApplicationClass.getInstance().getString(R.string.error_ws_reply_message));
                }
            }

            @Override
            public void onFailure(Call<Message> call, Throwable t) {
                // Gives the same text as a non-2xx reply, so the view sees one kind of reply
                // failure whatever the cause.
                messagesListingListener.onReplyFailed(ApplicationClass.getInstance().getString(R.string.error_ws_reply_message));
            }
        });
    }
}
