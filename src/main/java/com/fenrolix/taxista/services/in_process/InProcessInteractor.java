package com.fenrolix.taxista.services.in_process;

import com.fenrolix.taxista.services.in_process.model.ServiceInProcessResponse;

/**
 * Fetches the services the taxi has in process (GET services/in_process).
 */
public interface InProcessInteractor {

    void getServiceInProcess(OnServiceInProcessListener listener, String token);

    /**
     * Receives the outcome of the request.
     */
    interface OnServiceInProcessListener {

        void onServiceInProcessSuccess(ServiceInProcessResponse response);

        void onServiceInProcessError(String error);
    }
}
