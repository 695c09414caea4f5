/*
 * Handles one service offer from the moment it reaches the taxi until the driver answers or time
 * runs out. onCreate reads the service and its arrival time, sends the delivery ack, fills the
 * texts, then starts the sound and the countdown. Accept and reject each stop the sound and show a
 * progress dialog until the presenter calls back. The sound, the timer and the dialog are shared
 * fields, and every exit path releases them. A successful accept sets the static driver state
 * before the trip screen opens.
 */
package com.fenrolix.taxista.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.fenrolix.taxista.R;
import com.fenrolix.taxista.Utils.SessionManager;
import com.fenrolix.taxista.Utils.Tags;
import com.fenrolix.taxista.Utils.ThemeUtils;
import com.fenrolix.taxista.Utils.Utility;
import com.fenrolix.taxista.Utils.ValoresEstaticos;
import com.fenrolix.taxista.items.DistanceInformation;
import com.fenrolix.taxista.items.Service;
import com.fenrolix.taxista.items.TimesAndDistances;
import com.fenrolix.taxista.items.service.accept.AcceptResponse;
import com.fenrolix.taxista.items.service.reject.RejectResponse;
import com.fenrolix.taxista.services.accept.ServiceAcceptContract;
import com.fenrolix.taxista.services.accept.ServiceAcceptPresenter;
import com.fenrolix.taxista.services.reject.ServiceRejectContract;
import com.fenrolix.taxista.services.reject.ServiceRejectPresenter;

/**
 * Service offer (position reply code 2). Shows the offer with the new-service sound and, when the
 * service carries a response time, a countdown that closes the offer when it runs out. Accept opens
 * Servicio_en_Curso with the accepted service; reject returns to the main screen.
 */
public class Nuevo_Servicio extends AppCompatActivity implements
        ServiceAcceptContract.ServiceAcceptView,
        ServiceRejectContract.ServiceRejectView {

    /**
     * Read from the intent and used at once without a null check, so the caller must always supply
     * it.
     */
    private Service service;
    /**
     * When the offer reached the taxi, in ms. Without the extra it falls back to now, so the whole
     * response time is counted.
     */
    private long currentTime;
    private ServiceAcceptPresenter acceptPresenter;
    private ServiceRejectPresenter rejectPresenter;
    private ProgressDialog pDialog;
    private MediaPlayer mPlayer;
    /**
     * Null while no countdown runs. cancelCountDown puts it back to null.
     */
    private CountDownTimer countDownTimer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.onActivityCreateSetTheme(this);
        setContentView(R.layout.nuevo_servicio);
        Utility.setKeepScreen(this);

        acceptPresenter = new ServiceAcceptPresenter(this);
        rejectPresenter = new ServiceRejectPresenter(this);

        service = getIntent().getParcelableExtra(Tags.KEY_SERVICE_OBJECT);
        currentTime = getIntent().getLongExtra(Tags.KEY_CURRENT_TIME, System.currentTimeMillis());

        // Tells the server the offer reached the taxi.
        StatusServiceModelView modelView = new ViewModelProvider(this).get(StatusServiceModelView.class);
        // The id must be set before sendAck, since the ack is for this service.
        modelView.serviceId = service.getId();
        modelView.sendAck();

        showService();

        Button accept = findViewById(R.id.ns_Boton_Aceptar);
        accept.setOnClickListener(v -> acceptService());
        Button reject = findViewById(R.id.ns_Boton_Rechazar);
        reject.setOnClickListener(v -> rejectService());

        // The sound chosen in the settings, or the default new-service sound.
        mPlayer = Utility.playChosenSound(this, Tags.KEY_SOUND, R.raw.nuevo_servicio);
        // Started after the texts are filled, because it may hide the countdown view.
        startCountDown();
    }

    private void showService() {
        TextView agrupation = findViewById(R.id.ns_agrupation);
        // An empty group name hides the line instead of leaving a blank gap.
        if (TextUtils.isEmpty(service.getAgrupationName())) {
            agrupation.setVisibility(View.GONE);
        } else {
            agrupation.setText(service.getAgrupationName());
        }

        TextView cliente = findViewById(R.id.ns_cliente_dato);
        if (service.getCliente() != null) {
            cliente.setText(service.getCliente().getNombre());
        }

        ((TextView) findViewById(R.id.ns_direccion_dato)).setText(getAddress());
        ((TextView) findViewById(R.id.ns_tiempos)).setText(getTimes());

        TextView paymentOption = findViewById(R.id.ns_pay_method);
        if (service.getPaymentMethod() != null && service.getPaymentMethod().isElectronicPayment()) {
            paymentOption.setText(R.string.pago_electronico);
        } else {
            paymentOption.setText(R.string.pago_en_efectivo);
        }

        TextView extraOptionsText = findViewById(R.id.text_extras);
        if (TextUtils.isEmpty(service.getCharacteristics())) {
            extraOptionsText.setVisibility(View.GONE);
        } else {
            extraOptionsText.setText(getString(R.string.new_service_extra_options).concat(service.getCharacteristics()));
        }
    }

    /**
     * Pickup address as the trip screens compose it. An undisclosed address shows only the
     * origin zone until the service is accepted.
     */
    private String getAddress() {
        String address;
        // Hidden or missing street data falls back to the origin zone. When that is empty too, the
        // pending-address text is used.
        if (service.getUndisclosedAddress() || service.getDireccion() == null) {
            address = TextUtils.isEmpty(service.getOriginZone()) ? getString(R.string.pending_address) : service.getOriginZone();
        } else {
            address = TextUtils.isEmpty(service.getDireccion().getCalle()) ? getString(R.string.pending_address) : service.getDireccion().getCalle();
            if (!TextUtils.isEmpty(service.getDireccion().getNumero())) {
                // For example, street "Mayor", number "5" and floor "2B" become "Mayor,5, 2B".
                // Extra data follows on its own line in brackets.
                address += "," + service.getDireccion().getNumero();
            }
            if (!TextUtils.isEmpty(service.getDireccion().getPiso())) {
                address += ", " + service.getDireccion().getPiso();
            }
            if (!TextUtils.isEmpty(service.getDireccion().getDatosExtra())) {
                address += "\n( " + service.getDireccion().getDatosExtra() + " )";
            }
        }
        String destination = service.getDestinationAddress();
        // The literal text "null" counts as empty, so the destination zone is tried. That zone
        // passes the same test before it is shown.
        if (TextUtils.isEmpty(destination) || destination.equals("null")) {
            destination = service.getDestinatioZone();
        }
        if (!TextUtils.isEmpty(destination) && !destination.equals("null")) {
            address += "\n" + getString(R.string.destination) + ": " + destination;
        }
        if (service.getShowServiceType() && !TextUtils.isEmpty(service.getType())) {
            // Added only when the service says to show its type and the type is not empty.
            address += "\nTipo: " + service.getType();
        }
        return address;
    }

    /**
     * Scheduled time (or start time), then time and distance to the pickup and to the destination.
     */
    private String getTimes() {
        StringBuilder times = new StringBuilder();
        // A scheduled time wins over a start time, so at most one of the two lines is written.
        if (service.getProgramacion() != null && !TextUtils.isEmpty(service.getProgramacion().getHora())) {
            times.append(getString(R.string.trip_programado)).append(": ")
                    .append(service.getProgramacion().getFecha()).append(" ").append(service.getProgramacion().getHora());
        } else if (service.getComienzo() != null && !TextUtils.isEmpty(service.getComienzo().getHoraComienzo())) {
            times.append(getString(R.string.trip_comienzo)).append(": ")
                    .append(service.getComienzo().getFechaComienzo()).append(" ").append(service.getComienzo().getHoraComienzo());
        }
        TimesAndDistances timesAndDistances = service.getTimesAndDistances();
        if (timesAndDistances != null) {
            appendDistance(times, R.string.trip_hasta_recogida, timesAndDistances.getToOrigin());
            appendDistance(times, R.string.trip_hasta_destino, timesAndDistances.getToDestination());
        }
        return times.toString();
    }

    private void appendDistance(StringBuilder times, int label, DistanceInformation information) {
        // When neither time nor distance is known, no label is written.
        if (information == null || (TextUtils.isEmpty(information.getTime()) && TextUtils.isEmpty(information.getDistance()))) {
            return;
        }
        // Adds a newline only between entries, so the text never starts with a blank line. A full
        // entry reads "label: 5 min (2 km)".
        if (times.length() > 0) times.append("\n");
        times.append(getString(label)).append(":");
        if (!TextUtils.isEmpty(information.getTime())) times.append(" ").append(information.getTime());
        if (!TextUtils.isEmpty(information.getDistance())) times.append(" (").append(information.getDistance()).append(")");
    }

    private void stopSound() {
        Utility.stopSound(mPlayer);
        // Drops the reference once the sound is stopped. A later stopSound, such as the one in
        // onDestroy, passes null.
        mPlayer = null;
    }

    /**
     * The response time counts from when the offer arrived (current_time); when it runs out the
     * offer is gone and the screen closes.
     */
    private void startCountDown() {
        TextView countDownText = findViewById(R.id.ns_countdown);
        Integer seconds = service.getTiempoEsperaRespuestaTaxiSegundos();
        // Without a positive response time there is no countdown, and the offer stays until it is
        // answered.
        if (seconds == null || seconds <= 0) {
            countDownText.setVisibility(View.GONE);
            return;
        }
        // For example, 30 s with an arrival 12 s ago leaves 18000 ms. If the time has already
        // passed, the value is zero or less and the timer finishes at once.
        long remaining = seconds * 1000L - (System.currentTimeMillis() - currentTime);
        // Ticks every 1000 ms, and each tick shows the time left as formatted by Utility.
        countDownTimer = new CountDownTimer(remaining, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                countDownText.setText(Utility.convertCurrentDuration(millisUntilFinished));
            }

            @Override
            public void onFinish() {
                countDownText.setText("00:00");
                Toast.makeText(Nuevo_Servicio.this, R.string.trip_oferta_caducada, Toast.LENGTH_SHORT).show();
                // Closes the screen without sending any reply to the server.
                finish();
            }
        }.start();
    }

    /**
     * Safe to call with no timer running, so the accept path and onDestroy can both call it.
     */
    private void cancelCountDown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    private void acceptService() {
        stopSound();
        // Cancelled so expiry cannot close the screen while the accept is in flight.
        cancelCountDown();
        pDialog = Utility.progressDialog(this, R.string.trip_accepting_service);
        acceptPresenter.acceptService(SessionManager.getInstance(this).getToken(), service.getId());
    }

    private void rejectService() {
        stopSound();
        // The dialog stays up until a reject callback arrives.
        pDialog = Utility.progressDialog(this, R.string.trip_rejecting_service);
        rejectPresenter.rejectService(SessionManager.getInstance(this).getToken(), service.getId());
    }

    private void dismissProgressDialog() {
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }

    @Override
    public void onServiceAcceptSuccess(AcceptResponse response) {
        dismissProgressDialog();
        // The trip opens with the offered service, as the position reply gave it in full (the
        // reply's service may carry only part of it).
        ValoresEstaticos.ID_SERVICE = service.getId();
        // The trip state is static and app-wide, so other screens see this driver as busy on this
        // service.
        ValoresEstaticos.IN_SERVICE = true;
        ValoresEstaticos.ESTADO_TAXISTA = Tags.OCUPADO;

        Intent intent = new Intent(this, Servicio_en_Curso.class);
        intent.putExtra(Tags.KEY_SERVICE_OBJECT, service);
        // The original arrival time goes on to the trip screen.
        intent.putExtra(Tags.KEY_CURRENT_TIME, currentTime);
        startActivity(intent);
        finish();
    }

    @Override
    public void onServiceAcceptError(String msg, int code) {
        dismissProgressDialog();
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        // No reply (code 0): the offer stays, with what is left of its time, so the driver may
        // try again. A refused accept ends the offer.
        if (code == 0) {
            // The time left is computed again from currentTime, so this resumes the original
            // countdown rather than restarting it. For example, 30 s with 25 s gone gives 5 s.
            startCountDown();
        } else {
            finish();
        }
    }

    @Override
    public void onServiceRejectSuccess(RejectResponse response) {
        dismissProgressDialog();
        finish();
    }

    @Override
    public void onServiceRejectError(String error) {
        dismissProgressDialog();
        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The offer is answered with the buttons or left to expire.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning true consumes back presses, so back never closes the offer.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Every exit path passes here, releasing the sound, the timer and the dialog whether or
        // not the offer was answered.
        stopSound();
        cancelCountDown();
        dismissProgressDialog();
        super.onDestroy();
    }
}
