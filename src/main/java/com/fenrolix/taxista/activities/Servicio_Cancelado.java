package com.fenrolix.taxista.activities;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fenrolix.taxista.R;
import com.fenrolix.taxista.Utils.Tags;
import com.fenrolix.taxista.Utils.ThemeUtils;
import com.fenrolix.taxista.Utils.Utility;
import com.fenrolix.taxista.Utils.ValoresEstaticos;
import com.fenrolix.taxista.items.Service;

/**
 * The client cancelled the service (status 4 seen by a trip screen, which forwards its extras).
 * The trip is over: the taxi is free again. Plays the cancel sound; OK goes back to the main
 * screen.
 */
public class Servicio_Cancelado extends AppCompatActivity {

    private MediaPlayer mPlayer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.onActivityCreateSetTheme(this);
        setContentView(R.layout.servicio_cancelado);
        Utility.setKeepScreen(this);

        ValoresEstaticos.freeTaxi();

        ((TextView) findViewById(R.id.sc_titulo)).setText(title());

        TextView datos = findViewById(R.id.sc_datos);
        Service service = getIntent().getParcelableExtra(Tags.KEY_SERVICE_OBJECT);
        if (service != null && service.getCliente() != null && service.getDireccion() != null) {
            String calle = TextUtils.isEmpty(service.getDireccion().getCalle()) ? getString(R.string.pending_address) : service.getDireccion().getCalle();
            if (!TextUtils.isEmpty(service.getDireccion().getNumero())) {
                calle += "," + service.getDireccion().getNumero();
            }
            datos.setText(service.getCliente().getNombre() + "\n" + calle);
        } else {
            datos.setVisibility(View.GONE);
        }

        Button ok = findViewById(R.id.sc_Boton_Ok);
        ok.setOnClickListener(v -> finish());

        if (announced()) {
            // The cancel sound chosen in the settings, or the default one.
            mPlayer = Utility.playChosenSound(this, Tags.KEY_SOUND_CANCEL, R.raw.cancel_locution);
        }
    }

    protected int title() {
        return R.string.trip_cancelado_cliente;
    }

    /** Whether the cancellation is announced with the cancel sound (the client's is). */
    protected boolean announced() {
        return true;
    }

    @Override
    protected void onDestroy() {
        Utility.stopSound(mPlayer);
        super.onDestroy();
    }
}
