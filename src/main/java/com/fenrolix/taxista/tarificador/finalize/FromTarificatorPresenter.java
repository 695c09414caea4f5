package com.fenrolix.taxista.tarificador.finalize;

import com.fenrolix.taxista.items.service.from_tarificator.FromStreetFoot;
import com.fenrolix.taxista.items.service.from_tarificator.FromTarificatorResponse;
import com.fenrolix.taxista.services.in_process.model.ServiceInProcessResponse;

/**
 * Creates services from the fare calculator through the interactor and relays the outcomes to the
 * view.
 */
public class FromTarificatorPresenter implements FromTarificatorInteractor.OnFromTarificatorListener {

    /* VARIABLES */
    private FromTarificatorContract.FromTarificatorView view;
    private FromTarificatorInteractor interactor;

    /* CONSTRUCTOR */
    public FromTarificatorPresenter(FromTarificatorContract.FromTarificatorView view) {
        this.view = view;
        this.interactor = new FromTarificatorInteractorImpl();
    }

    /**
     * Creates a service from a fare estimate.
     *
     * @param name        Not sent.
     * @param tarificator Estimate to turn into a service.
     */
    public void sendTarificator(String name, FromTarificatorResponse tarificator) {
        // The result arrives later through the callbacks below, not as a return value.
        interactor.sendTarificator(this, name, tarificator);
    }

    /**
     * Registers a street-hail service.
     *
     * @param streetFoot Request body.
     */
    public void sendStreetFoot(FromStreetFoot streetFoot) {
        interactor.sendStreetFoot(this, streetFoot);
    }

    @Override
    public void onFromTarificatorSuccess(FromTarificatorResponse response) {
        view.onFromTarificatorSuccess(response);
    }

    @Override
    public void onFromTarificatorError(String error) {
        view.onFromTarificatorError(error);
    }

    @Override
    public void onFromStreetFootSuccess(ServiceInProcessResponse response) {
        view.onFromStreetFootSuccess(response);
    }

    @Override
    public void onFromStreetFootError(String error) {
        view.onFromStreetFootError(error);
    }

}
