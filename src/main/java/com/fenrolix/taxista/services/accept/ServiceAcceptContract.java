package com.fenrolix.taxista.services.accept;

import com.fenrolix.taxista.items.service.accept.AcceptResponse;

/**
 * What the service offer screen is told about the accept request.
 */
public interface ServiceAcceptContract {

    interface ServiceAcceptView {

        void onServiceAcceptSuccess(AcceptResponse response);

        /**
         * @param msg  Error text.
         * @param code HTTP status of the reply, or 0 when no reply arrived.
         */
        void onServiceAcceptError(String msg, int code);
    }
}
