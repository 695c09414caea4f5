package com.fenrolix.taxista.tarificador;

import com.fenrolix.taxista.tarificador.model.TarificadorResponse;

/**
 * Estimates fares between two points (GET fares/get). Both methods send the same request and
 * differ in where typeId goes and in which success method answers.
 */
public interface TarificadorInteractor {

    /**
     * orderType goes to agrupacion_id, advanced to door_to_door, typeId to max and stationId to
     * store_in_service. Answers with onGetNewFaresSuccess.
     */
    void getNewFares(OnGetFaresListener listener, String token, int orderType, boolean advanced, Double originLatitude, Double originLongitude,
                     Double destinationLatitude, Double destinationLongitude, Integer typeId, Integer stationId);

    /**
     * orderType goes to agrupacion_id, advanced to door_to_door, typeId to redirect_service_id and
     * stationId to store_in_service. Answers with onGetFaresSuccess.
     */
    void getFares(OnGetFaresListener listener, String token, int orderType, boolean advanced, Double originLatitude, Double originLongitude,
                  Double destinationLatitude, Double destinationLongitude, Integer typeId, Integer stationId);

    /**
     * Receives the outcome of both requests; errors of either go to onGetFaresError.
     */
    interface OnGetFaresListener {

        void onGetNewFaresSuccess(TarificadorResponse response);

        void onGetFaresSuccess(TarificadorResponse response);

        void onGetFaresError(String error);
    }
}
