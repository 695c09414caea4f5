package com.fenrolix.taxista.services.new_service;

import com.fenrolix.taxista.items.Service;
import com.fenrolix.taxista.items.service.new_service.NewServiceWrapper;

/**
 * What the new-service screen is told.
 */
public interface NewServiceContract {

    interface NewServiceView {

        void onNewServiceSuccess(Service response);

        void onNewServiceError(String error);
    }
}
