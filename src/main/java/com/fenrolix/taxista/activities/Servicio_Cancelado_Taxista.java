package com.fenrolix.taxista.activities;

import com.fenrolix.taxista.R;

/**
 * The driver cancelled the service, or returned it (extra "returned"). Callers forward their
 * extras; TaximetroActivity sends none. The same screen as the client's cancellation (the taxi is
 * free again, OK goes back to the main screen), with its own title and no sound.
 */
public class Servicio_Cancelado_Taxista extends Servicio_Cancelado {

    @Override
    protected int title() {
        return getIntent().getBooleanExtra("returned", false) ? R.string.trip_devuelto : R.string.trip_cancelado_taxista;
    }

    @Override
    protected boolean announced() {
        return false;
    }
}
