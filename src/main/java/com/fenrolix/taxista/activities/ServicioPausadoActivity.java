package com.fenrolix.taxista.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.fenrolix.taxista.R;
import com.fenrolix.taxista.Utils.Tags;
import com.fenrolix.taxista.Utils.ThemeUtils;
import com.fenrolix.taxista.Utils.Utility;
import com.fenrolix.taxista.items.Destination;
import com.fenrolix.taxista.items.Resource;
import com.fenrolix.taxista.items.Service;
import com.fenrolix.taxista.position.TaxiLocation;

/**
 * The trip is paused (opened by Pasajero_Abordo after the "pause" event, or when the service
 * arrives paused). Shows how long the pause lasts; resuming sends the "resume" event with the
 * taxi's position and goes back to the trip.
 */
public class ServicioPausadoActivity extends AppCompatActivity {

    private Service service;
    private StatusServiceModelView modelView;
    private ProgressDialog pDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.onActivityCreateSetTheme(this);
        setContentView(R.layout.servicio_pausado);
        Utility.setKeepScreen(this);

        service = getIntent().getParcelableExtra(Tags.KEY_SERVICE_OBJECT);
        modelView = new ViewModelProvider(this).get(StatusServiceModelView.class);

        TextView client = findViewById(R.id.sp_cliente);
        if (service.getCliente() != null) {
            client.setText(service.getCliente().getNombre());
        }

        Chronometer chronometer = findViewById(R.id.sp_tiempo);
        chronometer.setBase(SystemClock.elapsedRealtime());
        chronometer.start();

        Button resume = findViewById(R.id.sp_Boton_Reanudar);
        resume.setOnClickListener(v -> resumeTrip());
    }

    private void resumeTrip() {
        pDialog = Utility.progressDialog(this, R.string.trip_progress_resuming);
        Destination destination = new Destination(TaxiLocation.getTaxiLocation().getLatitude(),
                TaxiLocation.getTaxiLocation().getLongitude());
        modelView.sendEvent(this, service.getId(), "resume", destination).observe(this, resource -> {
            dismissProgressDialog();
            if (resource != null && resource.getStatus() == Resource.Status.SUCCESS && resource.getData() != null) {
                finish();
            } else if (resource != null && resource.getError() != null) {
                Utility.longToast(this, resource.getError().getMessage());
            }
        });
    }

    private void dismissProgressDialog() {
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The pause ends only by resuming the trip.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        dismissProgressDialog();
        super.onDestroy();
    }
}
