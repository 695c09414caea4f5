package com.fenrolix.taxista.services.scheduled;

import com.fenrolix.taxista.items.service.model.ServiceScheduledResponse;

/**
 * Fetches the scheduled services (GET services/scheduled).
 */
public interface ScheduledInteractor {

    void getServicesScheduled(OnGetServiceScheduledListener listener);

    /**
     * Receives the outcome of the request.
     */
    interface OnGetServiceScheduledListener {

        void onGetServiceScheduledSuccess(ServiceScheduledResponse response);

        void onGetServiceScheduledError(String error);
    }
}
