package com.fenrolix.taxista.services.in_process;

import com.fenrolix.taxista.services.in_process.model.ServiceInProcessResponse;

/**
 * What a screen asking for the services in process is told.
 */
public interface InProcessContract {

    interface InProcessView {

        void onServiceInProcessSuccess(ServiceInProcessResponse response);

        void onServiceInProcessError(String error);
    }
}
