package com.fenrolix.taxista.tarificador;

import com.fenrolix.taxista.tarificador.model.TarificadorResponse;

/**
 * Estimates fares between two points (GET fares/get). Both methods send the same request and
 * differ in max or redirect_service_id and in which success method answers.
 */
public interface TarificadorInteractor {

    /**
     * Answers with onGetNewFaresSuccess.
     */
    void getNewFares(OnGetFaresListener listener, String token, int agrupationId, boolean doorToDoor, Double originLatitude, Double originLongitude,
                     Double destinationLatitude, Double destinationLongitude, Integer max, Integer storeInService);

    /**
     * Answers with onGetFaresSuccess.
     */
    void getFares(OnGetFaresListener listener, String token, int agrupationId, boolean doorToDoor, Double originLatitude, Double originLongitude,
                  Double destinationLatitude, Double destinationLongitude, Integer redirectServiceId, Integer storeInService);

    /**
     * Receives the outcome of both requests; errors of either go to onGetFaresError.
     */
    interface OnGetFaresListener {

        void onGetNewFaresSuccess(TarificadorResponse response);

        void onGetFaresSuccess(TarificadorResponse response);

        void onGetFaresError(String error);
    }
}
