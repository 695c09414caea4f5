package com.fenrolix.taxista.services.scheduled;

import com.fenrolix.taxista.items.service.model.ServiceScheduledResponse;

/**
 * Fetches the scheduled services through the interactor and relays both outcomes to the view.
 */
public class ScheduledPresenter implements ScheduledInteractor.OnGetServiceScheduledListener {

    /* VARIABLES */
    private ScheduledContract.ScheduledView view;
    private ScheduledInteractor interactor;

    /* CONSTRUCTOR */
    public ScheduledPresenter(ScheduledContract.ScheduledView view) {
        this.view = view;
        this.interactor = new ScheduledInteractorImpl();
    }

    /**
     * Fetches the scheduled services.
     */
    public void getServicesScheduled() {
        // The result arrives later through the callbacks below, not as a return value.
        interactor.getServicesScheduled(this);
    }

    @Override
    public void onGetServiceScheduledSuccess(ServiceScheduledResponse response) {
        view.onGetServiceScheduledSuccess(response);
    }

    @Override
    public void onGetServiceScheduledError(String error) {
        view.onGetServiceScheduledError(error);
    }

}
