/*
 * Sends the mark-read and message-detail requests through the shared ServiceFactory API service.
 * Each outcome becomes exactly one callback on the listener passed in. Only idMessage reaches the
 * API calls. Both methods return right after enqueue and keep no state. A read and a detail
 * request for the same id can therefore be in flight together, and their callbacks may arrive in
 * either order.
 */
package com.fenrolix.taxista.messages.listing.read;

import com.fenrolix.taxista.ApplicationClass;
import com.fenrolix.taxista.R;
import com.fenrolix.taxista.api.ServiceFactory;
import com.fenrolix.taxista.items.message.Message;
import com.fenrolix.taxista.items.service.model.PutServiceResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Marks messages read and fetches single messages. The token is not sent: the request carries it
 * in the Authorization header. The callers read the bodies, so a reply that is not a 2xx with a
 * body is an error.
 */
public class MessageReadInteractorImpl implements MessageReadInteractor {

    @Override
    public void readMessage(final OnMessageReadListener messageReadListener, String token, String idMessage) {
        ServiceFactory.getInstance().getApiService().putMessageReaded(idMessage).enqueue(new Callback<PutServiceResponse>() {
            @Override
            public void onResponse(Call<PutServiceResponse> call, Response<PutServiceResponse> response) {
                // For example, a 204 No Content reply counts as successful in Retrofit but has a
                // null body, so it goes to onMessageReadError rather than to the success callback.
                if (response.isSuccessful() && response.body() != null) {
                    messageReadListener.onMessageReadSuccess(response.body());
                } else {
                    // Each request type uses its own string resource, so the view can tell read
                    // failures and detail failures apart by their text.
                    messageReadListener.onMessageReadError(ApplicationClass.getInstance().getString(R.string.error_ws_read_message));
                }
            }

            @Override
            public void onFailure(Call<PutServiceResponse> call, Throwable t) {
                // Network failures and failed body conversion end here with the same text as a bad
                // status. The Throwable is not passed on.
                messageReadListener.onMessageReadError(ApplicationClass.getInstance().getString(R.string.error_ws_read_message));
            }
        });
    }

    @Override
    public void getMessageDetails(final OnMessageReadListener messageReadListener, String token, String idMessage) {
        ServiceFactory.getInstance().getApiService().getMessageDetails(idMessage).enqueue(new Callback<Message>() {
            @Override
            public void onResponse(Call<Message> call, Response<Message> response) {
                // The same rule applies as for the read request: the Message is handed to the
                // view, so a null body is reported as a failed detail instead.
                if (response.isSuccessful() && response.body() != null) {
                    messageReadListener.onMessageDetailSuccess(response.body());
                } else {
                    messageReadListener.onMessageDetailFailed(ApplicationClass.getInstance().getString(R.string.error_ws_message_detail));
                }
            }

            @Override
            public void onFailure(Call<Message> call, Throwable t) {
                // Failures with no HTTP reply or with an unreadable body get the same fixed
                // detail-error text as a non-2xx reply.
                messageReadListener.onMessageDetailFailed(ApplicationClass.getInstance().getString(R.string.error_ws_message_detail));
            }
        });
    }
}
