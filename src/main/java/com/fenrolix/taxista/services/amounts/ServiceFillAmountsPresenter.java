package com.fenrolix.taxista.services.amounts;

import com.fenrolix.taxista.items.service.amounts.FillAmounts;
import com.fenrolix.taxista.items.service.model.PutServiceResponse;

/**
 * Sends the amounts of a service through the interactor and relays both outcomes to the view.
 */
public class ServiceFillAmountsPresenter implements ServiceFillAmountsInteractor.OnServiceFillAmountsListener {

    /* VARIABLES */
    private ServiceFillAmountsContract.ServiceFillAmountsView view;
    private ServiceFillAmountsInteractor interactor;

    /* CONSTRUCTOR */
    public ServiceFillAmountsPresenter(ServiceFillAmountsContract.ServiceFillAmountsView view) {
        this.view = view;
        this.interactor = new ServiceFillAmountsInteractorImpl();
    }

    /**
     * Sends the amounts of the service.
     *
     * @param token       User token (authentication goes in the request header).
     * @param idService   Service id.
     * @param fillAmounts Amounts to store.
     */
    public void fillAmounts(String token, String idService, FillAmounts fillAmounts) {
        // The result arrives later through the callbacks below, not as a return value.
        interactor.putServiceFillAmounts(this, token, idService, fillAmounts);
    }

    @Override
    public void onServiceFillAmountsSuccess(PutServiceResponse response) {
        view.onServiceFillAmountsSuccess(response);
    }

    @Override
    public void onServiceFillAmountsError(String error) {
        view.onServiceFillAmountsError(error);
    }

}
