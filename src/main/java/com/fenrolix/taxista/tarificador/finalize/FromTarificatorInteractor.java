package com.fenrolix.taxista.tarificador.finalize;

import com.fenrolix.taxista.items.service.from_tarificator.FromStreetFoot;
import com.fenrolix.taxista.items.service.from_tarificator.FromTarificatorResponse;
import com.fenrolix.taxista.services.in_process.model.ServiceInProcessResponse;

/**
 * Creates a service from a fare estimate (POST service/from_tarificator) or from a street hail
 * (POST /service/from_dispatch_at_street).
 */
public interface FromTarificatorInteractor {

    /**
     * The name is not sent; the request body is the estimate as given.
     */
    void sendTarificator(OnFromTarificatorListener listener, String name, FromTarificatorResponse tarificator);

    void sendStreetFoot(OnFromTarificatorListener listener, FromStreetFoot streetFoot);

    /**
     * Receives the outcome of both requests.
     */
    interface OnFromTarificatorListener {

        void onFromTarificatorSuccess(FromTarificatorResponse response);

        void onFromTarificatorError(String error);

        void onFromStreetFootSuccess(ServiceInProcessResponse response);

        void onFromStreetFootError(String error);
    }
}
