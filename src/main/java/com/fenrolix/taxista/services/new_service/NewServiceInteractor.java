package com.fenrolix.taxista.services.new_service;

import com.fenrolix.taxista.items.Service;
import com.fenrolix.taxista.items.service.new_service.NewServiceWrapper;

/**
 * Creates a service from the app (POST services).
 */
public interface NewServiceInteractor {

    void postNewService(OnNewServiceListener listener, String authToken, NewServiceWrapper newServiceWrapper);

    /**
     * Receives the outcome of the request.
     */
    interface OnNewServiceListener {

        void onNewServiceSuccess(Service response);

        void onNewServiceError(String error);
    }
}
