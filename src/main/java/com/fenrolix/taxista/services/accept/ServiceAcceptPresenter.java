package com.fenrolix.taxista.services.accept;

import com.fenrolix.taxista.items.service.accept.AcceptResponse;

/**
 * Sends accept requests to the interactor and relays both outcomes to the view, acting as the
 * interactor's listener itself.
 */
public class ServiceAcceptPresenter implements ServiceAcceptInteractor.OnServiceAcceptListener {

    /* VARIABLES */
    private ServiceAcceptContract.ServiceAcceptView view;
    private ServiceAcceptInteractor interactor;

    /* CONSTRUCTOR */
    public ServiceAcceptPresenter(ServiceAcceptContract.ServiceAcceptView view) {
        this.view = view;
        this.interactor = new ServiceAcceptInteractorImpl();
    }

    /**
     * Accept service.
     *
     * @param token     User token.
     * @param idRequest Selected service.
     */
    public void acceptService(String token, String idRequest) {
        // The result arrives later through the callbacks below, not as a return value.
        interactor.putServiceAccept(this, token, idRequest);
    }

    /**
     * Operation is executed.
     * When service accept it is executed successfully.
     *
     * @param serviceAcceptResponse Response of service.
     */
    @Override
    public void onServiceAcceptSuccess(AcceptResponse serviceAcceptResponse) {
        view.onServiceAcceptSuccess(serviceAcceptResponse);
    }

    /**
     * Operation is executed.
     * When some kind of error occur when service is executed.
     *
     * @param msg Error message.
     */
    @Override
    public void onServiceAcceptError(String msg, int code) {
        // This error carries a status code as well as the message through to the view.
        view.onServiceAcceptError(msg,code);
    }

}
