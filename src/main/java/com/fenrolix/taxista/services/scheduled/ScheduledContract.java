/*
 * Declares the two callbacks through which ScheduledPresenter passes the scheduled services
 * request's success response or error message to the screen.
 */
package com.fenrolix.taxista.services.scheduled;

import com.fenrolix.taxista.items.service.model.ServiceScheduledResponse;

/**
 * What the scheduled services list is told.
 */
public interface ScheduledContract {

    interface ScheduledView {

        void onGetServiceScheduledSuccess(ServiceScheduledResponse response);

        void onGetServiceScheduledError(String error);
    }
}
