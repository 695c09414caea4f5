/*
 * Connects the taximeter thread held by MainActivity to this screen. onCreate registers two
 * main-looper handlers on that thread: one carries state bytes and one carries a parceled
 * TripData. onPause clears both once the screen is finishing. A hired state starts a trip and
 * records the origin. Any other state ends a running trip and requests its data, and arriving data
 * records the destination and enables Finish. The trip flag, the trip data and the four
 * coordinates are this screen's whole trip state, and they are saved and restored across
 * recreation.
 */
package com.fenrolix.taxista.activities;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fenrolix.taxista.R;
import com.fenrolix.taxista.Utils.Tags;
import com.fenrolix.taxista.Utils.ThemeUtils;
import com.fenrolix.taxista.Utils.Utility;
import com.fenrolix.taxista.Utils.ValoresEstaticos;
import com.fenrolix.taxista.position.TaxiLocation;
import com.fenrolix.taxista.pulsar_taximeter.PulsarTaximeterThread;
import com.fenrolix.taxista.pulsar_taximeter.TripData;

import java.util.Locale;

/**
 * Follows a trip on the Pulsar taximeter through MainActivity._pulsarTaximeterThread. The meter's
 * state changes arrive here while the screen is open; when the meter leaves the hired state the
 * trip data is asked for (it can also be asked for by hand). Finish returns RESULT_OK with
 * "pulsar_taximeter_trip_data" (TripData) and the taxi's position at the start and at the end of
 * the trip ("orig_lat", "orig_lng", "destination_latitude", "destination_longitude"). Back returns
 * no data.
 */
public class PulsarTaximeterActivity extends AppCompatActivity {

    /** Meter states, as the raw ASCII byte of a 0x41 report. */
    private static final byte STATE_FREE = 0x30;
    /**
     * Any byte other than these two is shown as stopped and, like free, ends a running trip.
     */
    private static final byte STATE_HIRED = 0x31;

    /**
     * Keys for the saved instance state; the coordinate keys match the names of the result extras.
     */
    private static final String STATE_TRIP_RUNNING = "trip_running";
    private static final String STATE_ORIG_LAT = "orig_lat";
    private static final String STATE_ORIG_LNG = "orig_lng";
    private static final String STATE_DEST_LAT = "destination_latitude";
    private static final String STATE_DEST_LNG = "destination_longitude";

    private TextView tvState, tvFare, tvExtras, tvTax, tvTotal;
    private Button btnFinish;

    /**
     * True from a hired state until the next non-hired one, so the same trip is never started or
     * ended twice.
     */
    private boolean tripRunning;
    /**
     * Null until the meter reports the trip's data, and Finish stays disabled while it is null.
     */
    private TripData tripData;
    /**
     * The origin is taken when a trip starts or the screen first opens, and the destination when
     * trip data arrives; each is 0 until then.
     */
    private double origLat, origLng, destLat, destLng;

    /**
     * Bound to the main looper, so onMeterState updates views on the UI thread whichever thread
     * sends the message; the state byte sits under the "STATUS" key.
     */
    private final Handler stateChangeHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            onMeterState(msg.getData().getByte("STATUS"));
        }
    };

    private final Handler tripDataHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The trip-data message reuses the "STATUS" key, here holding a TripData; a message
            // without one is ignored.
            TripData data = msg.getData().getParcelable("STATUS");
            if (data != null) {
                onTripData(data);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.onActivityCreateSetTheme(this);
        setContentView(R.layout.activity_pulsar_taximeter);
        Utility.setKeepScreen(this);

        tvState = findViewById(R.id.tvPulsarState);
        tvFare = findViewById(R.id.tvPulsarFare);
        tvExtras = findViewById(R.id.tvPulsarExtras);
        tvTax = findViewById(R.id.tvPulsarTax);
        tvTotal = findViewById(R.id.tvPulsarTotal);
        Button btnTripData = findViewById(R.id.btnPulsarTripData);
        btnFinish = findViewById(R.id.btnPulsarFinish);

        // After recreation the trip state comes from the bundle, so the current position does not
        // overwrite the stored origin.
        if (savedInstanceState != null) {
            tripRunning = savedInstanceState.getBoolean(STATE_TRIP_RUNNING);
            tripData = savedInstanceState.getParcelable(Tags.KEY_PULSAR_TAXIMETER_TRIP_DATA);
            origLat = savedInstanceState.getDouble(STATE_ORIG_LAT);
            origLng = savedInstanceState.getDouble(STATE_ORIG_LNG);
            destLat = savedInstanceState.getDouble(STATE_DEST_LAT);
            destLng = savedInstanceState.getDouble(STATE_DEST_LNG);
        } else {
            // From MainActivity the meter has just been hired; from a service it has not.
            tripRunning = getIntent().getBooleanExtra(Tags.KEY_PULSAR_TAXIMETER_STARTED_TRIP, false);
            // The origin is the position when the screen opens, even if the trip starts later; a
            // later hired state records it again.
            storeOrigin();
        }

        PulsarTaximeterThread thread = MainActivity._pulsarTaximeterThread;
        // Handlers are registered only on a connected thread. Otherwise no meter events arrive and
        // Finish stays disabled, unless a restored tripData exists.
        if (thread != null && thread.isConnected()) {
            thread.setStateChangeHandler(stateChangeHandler);
            thread.setReportTripDataHandler(tripDataHandler);
            tvState.setText(tripRunning ? R.string.pulsar_state_hired : R.string.pulsar_waiting_start);
        } else {
            tvState.setText(R.string.pulsar_not_connected);
            btnTripData.setEnabled(false);
        }

        btnTripData.setOnClickListener(v -> requestTripData());
        btnFinish.setOnClickListener(v -> finishTrip());
        // Sets the amounts and Finish's enabled state from tripData, which may have been restored
        // from the bundle.
        showAmounts();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_TRIP_RUNNING, tripRunning);
        outState.putParcelable(Tags.KEY_PULSAR_TAXIMETER_TRIP_DATA, tripData);
        outState.putDouble(STATE_ORIG_LAT, origLat);
        outState.putDouble(STATE_ORIG_LNG, origLng);
        outState.putDouble(STATE_DEST_LAT, destLat);
        outState.putDouble(STATE_DEST_LNG, destLng);
    }

    /**
     * Handlers are released in onPause, not onDestroy: the caller's onActivityResult (where
     * MainActivity puts its own state handler back) runs between the two.
     */
    @Override
    protected void onPause() {
        super.onPause();
        PulsarTaximeterThread thread = MainActivity._pulsarTaximeterThread;
        // isFinishing limits this to the screen closing for good. A pause for rotation or for
        // another screen keeps the handlers, and a recreated screen registers them again.
        if (isFinishing() && thread != null) {
            thread.setStateChangeHandler(null);
            thread.setReportTripDataHandler(null);
        }
    }

    /** Same free/busy rule as MainActivity's state handler, which is replaced while this is open. */
    private void onMeterState(byte state) {
        // Every state except free marks the driver busy, stopped included.
        ValoresEstaticos.ESTADO_TAXISTA = state == STATE_FREE ? Tags.LIBRE : Tags.OCUPADO;
        if (state == STATE_HIRED) {
            // Repeated hired reports during one trip change nothing. A new trip drops the previous
            // trip's data, which disables Finish until its own data arrives.
            if (!tripRunning) {
                tripRunning = true;
                tripData = null;
                storeOrigin();
                showAmounts();
            }
            tvState.setText(R.string.pulsar_state_hired);
        } else {
            tvState.setText(state == STATE_FREE ? R.string.pulsar_state_free : R.string.pulsar_state_stopped);
            // Only the first non-hired state after a trip requests the data. For example, hired
            // then stopped then free requests once, at stopped.
            if (tripRunning) {
                tripRunning = false;
                requestTripData();
            }
        }
    }

    private void requestTripData() {
        // No connection check here; the manual button was disabled if the thread was not connected
        // when the screen was created.
        PulsarTaximeterThread thread = MainActivity._pulsarTaximeterThread;
        if (thread != null) {
            thread.requestTripData();
        }
    }

    private void onTripData(TripData data) {
        tripData = data;
        // The destination is the position when the data arrives, not when the meter changed state,
        // and a second report moves it again.
        Location location = TaxiLocation.getTaxiLocation();
        destLat = location.getLatitude();
        destLng = location.getLongitude();
        showAmounts();
    }

    private void storeOrigin() {
        Location location = TaxiLocation.getTaxiLocation();
        origLat = location.getLatitude();
        origLng = location.getLongitude();
    }

    private void showAmounts() {
        // Finish is usable only once trip data exists, so the result it sends always carries a
        // TripData.
        btnFinish.setEnabled(tripData != null);
        if (tripData == null) {
            tvFare.setText(R.string.pulsar_no_amount);
            tvExtras.setText(R.string.pulsar_no_amount);
            tvTax.setText(R.string.pulsar_no_amount);
            tvTotal.setText(R.string.pulsar_no_amount);
            return;
        }
        tvFare.setText(formatAmount(tripData.getFare()));
        tvExtras.setText(formatAmount(tripData.getExtras()));
        tvTax.setText(formatAmount(tripData.getTotalTax()));
        // The total line shows the net total.
        tvTotal.setText(formatAmount(tripData.getNetTotal()));
    }

    private static String formatAmount(double amount) {
        // Two decimals with the default locale's grouping; for example, 1234.5 shows as "1,234.50"
        // in an English locale.
        return String.format(Locale.getDefault(), "%1$,.2f", amount);
    }

    private void finishTrip() {
        Intent result = new Intent();
        result.putExtra(Tags.KEY_PULSAR_TAXIMETER_TRIP_DATA, tripData);
        result.putExtra("orig_lat", origLat);
        result.putExtra("orig_lng", origLng);
        result.putExtra("destination_latitude", destLat);
        result.putExtra("destination_longitude", destLng);
        // Only this path returns RESULT_OK, and it is reachable only through the enabled Finish
        // button.
        setResult(RESULT_OK, result);
        finish();
    }
}
