package com.fenrolix.taxista.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.fenrolix.taxista.R;
import com.fenrolix.taxista.Utils.SessionManager;
import com.fenrolix.taxista.Utils.Tags;
import com.fenrolix.taxista.Utils.ThemeUtils;
import com.fenrolix.taxista.Utils.Utility;
import com.fenrolix.taxista.items.Destination;
import com.fenrolix.taxista.items.Resource;
import com.fenrolix.taxista.items.Service;
import com.fenrolix.taxista.position.TaxiLocation;

import java.util.Locale;

/**
 * A stop requested during the trip (opened by Pasajero_Abordo for result). Counts the stop time
 * from the seconds the server already counted (SessionManager stop_time, saved when the stop was
 * sent). Resuming sends the "resume" event and returns RESULT_OK with the stop's time and amount
 * as Strings ("stop_time", "stop_amount").
 */
public class ParadaSolicitadaActivity extends AppCompatActivity {

    private Service service;
    private StatusServiceModelView modelView;
    private Chronometer chronometer;
    private ProgressDialog pDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.onActivityCreateSetTheme(this);
        setContentView(layout());
        Utility.setKeepScreen(this);

        service = getIntent().getParcelableExtra(Tags.KEY_SERVICE_OBJECT);
        modelView = new ViewModelProvider(this).get(StatusServiceModelView.class);

        TextView client = findViewById(R.id.ps_cliente);
        if (service.getCliente() != null) {
            client.setText(service.getCliente().getNombre());
        }

        chronometer = findViewById(R.id.ps_tiempo);
        chronometer.setBase(SystemClock.elapsedRealtime() - countedSeconds() * 1000);
        chronometer.start();

        Button resume = findViewById(R.id.ps_Boton_Reanudar);
        resume.setOnClickListener(v -> resumeTrip());
    }

    private void resumeTrip() {
        pDialog = Utility.progressDialog(this, R.string.trip_progress_resuming);
        Destination destination = new Destination(TaxiLocation.getTaxiLocation().getLatitude(),
                TaxiLocation.getTaxiLocation().getLongitude());
        modelView.sendEvent(this, service.getId(), "resume", destination).observe(this, resource -> {
            dismissProgressDialog();
            if (resource != null && resource.getStatus() == Resource.Status.SUCCESS && resource.getData() != null) {
                resumed(resource.getData().getService());
            } else if (resource != null && resource.getError() != null) {
                Utility.longToast(this, resource.getError().getMessage());
            }
        });
    }

    protected int layout() {
        return R.layout.parada_solicitada;
    }

    /**
     * Seconds already counted when the screen opens.
     */
    protected long countedSeconds() {
        return SessionManager.getInstance(this).getStopTime();
    }

    /**
     * The trip goes on: returns the server's texts for the stop when the reply has them, otherwise
     * the time counted here.
     */
    protected void resumed(Service stopped) {
        chronometer.stop();
        String stopTime = Utility.formatTime(SystemClock.elapsedRealtime() - chronometer.getBase());
        String stopAmount = "";
        if (stopped != null) {
            if (!TextUtils.isEmpty(stopped.getStopTimeString())) stopTime = stopped.getStopTimeString();
            stopAmount = !TextUtils.isEmpty(stopped.getStopAmountString()) ? stopped.getStopAmountString()
                    : String.format(Locale.getDefault(), "%.2f", stopped.getStopAmount());
        }
        Intent result = new Intent();
        result.putExtra(Tags.KEY_STOP_TIME, stopTime);
        result.putExtra(Tags.KEY_STOP_AMOUNT, stopAmount);
        setResult(RESULT_OK, result);
        finish();
    }

    private void dismissProgressDialog() {
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The stop (or pause) ends only by resuming the trip.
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
