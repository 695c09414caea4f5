/*
 * Callbacks for the two ways of creating a service, each with a success and an error method;
 * FromTarificatorPresenter passes each interactor outcome to the view method of the same name.
 */
package com.fenrolix.taxista.tarificador.finalize;

import com.fenrolix.taxista.items.service.from_tarificator.FromTarificatorResponse;
import com.fenrolix.taxista.services.in_process.model.ServiceInProcessResponse;

/**
 * What the fare calculator screen is told about creating a service.
 */
public interface FromTarificatorContract {

    interface FromTarificatorView {

        void onFromTarificatorSuccess(FromTarificatorResponse response);

        void onFromTarificatorError(String error);

        void onFromStreetFootSuccess(ServiceInProcessResponse response);

        void onFromStreetFootError(String error);
    }
}
