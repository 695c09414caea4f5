package com.fenrolix.taxista.tarificador;

import com.fenrolix.taxista.tarificador.model.TarificadorResponse;

/**
 * Asks for fare estimates through the interactor and relays the outcomes to the view. The
 * parameters are named after the query values they are sent as.
 */
public class TarificadorPresenter implements TarificadorInteractor.OnGetFaresListener {

    /* VARIABLES */
    private TarificadorContract.TarificadorView view;
    private TarificadorInteractor interactor;

    /* CONSTRUCTOR */
    public TarificadorPresenter(TarificadorContract.TarificadorView view) {
        this.view = view;
        this.interactor = new TarificadorInteractorImpl();
    }

    /**
     * Estimates the fares, answered by onGetNewFaresSuccess.
     *
     * @param token          User token (authentication goes in the request header).
     * @param agrupationId   agrupacion_id.
     * @param doorToDoor     door_to_door.
     * @param max            max, or null.
     * @param storeInService store_in_service, or null.
     */
    public void getNewFares(String token, int agrupationId, boolean doorToDoor, Double originLatitude, Double originLongitude,
                            Double destinationLatitude, Double destinationLongitude, Integer max, Integer storeInService) {
        // The result arrives later through the callbacks below, not as a return value.
        interactor.getNewFares(this, token, agrupationId, doorToDoor, originLatitude, originLongitude,
                destinationLatitude, destinationLongitude, max, storeInService);
    }

    /**
     * Estimates the fares, answered by onGetFaresSuccess.
     *
     * @param token             User token (authentication goes in the request header).
     * @param agrupationId      agrupacion_id.
     * @param doorToDoor        door_to_door.
     * @param redirectServiceId redirect_service_id, or null.
     * @param storeInService    store_in_service, or null.
     */
    public void getFares(String token, int agrupationId, boolean doorToDoor, Double originLatitude, Double originLongitude,
                         Double destinationLatitude, Double destinationLongitude, Integer redirectServiceId, Integer storeInService) {
        interactor.getFares(this, token, agrupationId, doorToDoor, originLatitude, originLongitude,
                destinationLatitude, destinationLongitude, redirectServiceId, storeInService);
    }

    @Override
    public void onGetNewFaresSuccess(TarificadorResponse response) {
        view.onGetNewFaresSuccess(response);
    }

    @Override
    public void onGetFaresSuccess(TarificadorResponse response) {
        view.onGetFaresSuccess(response);
    }

    @Override
    public void onGetFaresError(String error) {
        view.onGetFaresError(error);
    }

}
