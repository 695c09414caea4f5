package com.fenrolix.taxista.activities;

import com.fenrolix.taxista.R;
import com.fenrolix.taxista.items.Service;

/**
 * The trip is paused (opened by Pasajero_Abordo after the "pause" event, or when the service
 * arrives paused). Shows how long the pause lasts; resuming sends the "resume" event with the
 * taxi's position and goes back to the trip. The stop screen, with no time counted before and no
 * result.
 */
public class ServicioPausadoActivity extends ParadaSolicitadaActivity {

    @Override
    protected int layout() {
        return R.layout.servicio_pausado;
    }

    @Override
    protected long countedSeconds() {
        return 0;
    }

    @Override
    protected void resumed(Service service) {
        finish();
    }
}
