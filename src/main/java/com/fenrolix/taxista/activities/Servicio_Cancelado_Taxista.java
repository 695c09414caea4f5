package com.fenrolix.taxista.activities;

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
 * The driver cancelled the service, or returned it (extra "returned"). Callers forward their
 * extras; TaximetroActivity sends none. The trip is over: the taxi is free again. OK goes back to
 * the main screen.
 */
public class Servicio_Cancelado_Taxista extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.onActivityCreateSetTheme(this);
        setContentView(R.layout.servicio_cancelado);
        Utility.setKeepScreen(this);

        ValoresEstaticos.IN_SERVICE = false;
        ValoresEstaticos.ID_SERVICE = "";
        ValoresEstaticos.ESTADO_TAXISTA = Tags.LIBRE;

        boolean returned = getIntent().getBooleanExtra("returned", false);
        ((TextView) findViewById(R.id.sc_titulo)).setText(returned ? R.string.trip_devuelto : R.string.trip_cancelado_taxista);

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
    }
}
