package com.fenrolix.taxista.tarificador;

import com.fenrolix.taxista.tarificador.model.TarificadorResponse;

/**
 * What the fare calculator screen is told about fare estimates.
 */
public interface TarificadorContract {

    interface TarificadorView {

        void onGetNewFaresSuccess(TarificadorResponse response);

        void onGetFaresSuccess(TarificadorResponse response);

        void onGetFaresError(String error);
    }
}
