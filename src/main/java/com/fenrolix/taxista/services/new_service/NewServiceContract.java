package com.fenrolix.taxista.services.new_service;

import com.fenrolix.taxista.items.Service;

/**
 * What the new-service screen is told.
 */
public interface NewServiceContract {

    interface NewServiceView {

        void onNewServiceSuccess(Service response);

        void onNewServiceError(String error);
    }
}
