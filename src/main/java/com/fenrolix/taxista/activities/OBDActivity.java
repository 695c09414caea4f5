/*
 * Lets the driver pick the OBD adapter and watch its link. Picking a paired device saves its
 * address and starts a connect attempt. The attempt runs on a ThreadOBD kept in a static field of
 * MainActivity, which is created here if it does not exist. The thread reports the end of each
 * attempt to connectionHandler. A one-second refresh runs only while the screen is resumed and
 * reads the state, speed and distance straight from that thread. The connecting flag and the saved
 * address decide whether Connect does anything.
 */
package com.fenrolix.taxista.activities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.fenrolix.taxista.R;
import com.fenrolix.taxista.Utils.Tags;
import com.fenrolix.taxista.Utils.ThemeUtils;
import com.fenrolix.taxista.obd.BTOBDConnectTask;
import com.fenrolix.taxista.obd.ThreadOBD;

import java.util.ArrayList;
import java.util.Locale;

/**
 * OBD adapter screen. Lists the paired Bluetooth devices; picking one stores its address in the
 * default preferences (Tags.KEY_OBD_MAC) and connects MainActivity._obdThread to it (Connect
 * retries the stored one). Shows the link state, speed and distance read by the thread, refreshed
 * every second. Always returns RESULT_OK; MainActivity then checks the link itself.
 */
public class OBDActivity extends AppCompatActivity {

    /**
     * Only this request code is handled in onActivityResult.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    private static final long REFRESH_MS = 1000;

    /**
     * Paired lists indexed together: a row shows the name, and the same index in deviceMacs holds
     * its address.
     */
    private final ArrayList<String> deviceNames = new ArrayList<>();
    private final ArrayList<String> deviceMacs = new ArrayList<>();
    private ArrayAdapter<String> devicesAdapter;
    private BluetoothAdapter btAdapter;
    private TextView tvDevice, tvStatus, tvSpeed, tvDistance;
    private Button btnConnect;
    /**
     * Empty means no device is chosen. connect then does nothing and the button stays disabled.
     */
    private String obdMac;
    /**
     * Blocks a second attempt until the thread's message comes back.
     */
    private boolean connecting;
    /** Whether this screen put its own handler on the thread (and so must take it off). */
    private boolean handlerSet;

    /**
     * Runs on the main thread, so refresh may touch the views.
     */
    private final Handler refreshHandler = new Handler(Looper.getMainLooper());

    /**
     * Reposts itself every second. onPause removes it, so it runs only while the screen is
     * resumed.
     */
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            showObdData();
            refreshHandler.postDelayed(this, REFRESH_MS);
        }
    };

    /** Gets the thread's message after each connect attempt started here. */
    private final Handler connectionHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Any message ends the attempt. Success is read from the thread itself, not from the
            // message.
            connecting = false;
            ThreadOBD thread = MainActivity._obdThread;
            boolean connected = thread != null && thread.isConnected();
            Toast.makeText(OBDActivity.this,
                    connected ? R.string.connected_to_obd : R.string.error_connecting_to_obd,
                    Toast.LENGTH_SHORT).show();
            showObdData();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.onActivityCreateSetTheme(this);
        setContentView(R.layout.activity_obd);
        // Set before anything else, so every way out returns RESULT_OK.
        setResult(RESULT_OK);

        tvDevice = findViewById(R.id.tvObdDevice);
        tvStatus = findViewById(R.id.tvObdStatus);
        tvSpeed = findViewById(R.id.tvObdSpeed);
        tvDistance = findViewById(R.id.tvObdDistance);
        btnConnect = findViewById(R.id.btnObdConnect);
        ListView deviceList = findViewById(R.id.obd_device_list);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        obdMac = prefs.getString(Tags.KEY_OBD_MAC, "");

        devicesAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, deviceNames);
        deviceList.setAdapter(devicesAdapter);
        deviceList.setOnItemClickListener((parent, view, position, id) -> selectDevice(position));
        btnConnect.setOnClickListener(v -> connect());

        btAdapter = BluetoothAdapter.getDefaultAdapter();
        // With no adapter, no devices load and no enable request is made. showDevice then shows
        // that Bluetooth is unavailable.
        if (btAdapter != null && btAdapter.isEnabled()) {
            loadPairedDevices();
        } else if (btAdapter != null) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
        }
        showDevice();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshHandler.post(refresh);
    }

    @Override
    protected void onPause() {
        super.onPause();
        refreshHandler.removeCallbacks(refresh);
    }

    @Override
    protected void onDestroy() {
        ThreadOBD thread = MainActivity._obdThread;
        // Clears the handler only when this screen set it, so the thread is not left pointing at a
        // screen that is gone.
        if (handlerSet && thread != null) {
            thread.setHandlerConnected(null);
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // If the user refuses to turn Bluetooth on, the list stays empty and the button stays
        // disabled.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_OK) {
            loadPairedDevices();
            showDevice();
        }
    }

    private void loadPairedDevices() {
        // Cleared first, so a reload after enabling does not add duplicate rows.
        deviceNames.clear();
        deviceMacs.clear();
        for (BluetoothDevice device : btAdapter.getBondedDevices()) {
            deviceNames.add(device.getName() + " - " + device.getAddress());
            deviceMacs.add(device.getAddress());
        }
        devicesAdapter.notifyDataSetChanged();
    }

    private void selectDevice(int position) {
        // The clicked row's index also selects the address, because both lists are filled in the
        // same order.
        obdMac = deviceMacs.get(position);
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString(Tags.KEY_OBD_MAC, obdMac).apply();
        showDevice();
        connect();
    }

    private void connect() {
        // Returns quietly when there is no address or an attempt is already running.
        if (obdMac.isEmpty() || connecting) {
            return;
        }
        // Created and started on first use and then shared through MainActivity, so it lives on
        // after this screen closes.
        if (MainActivity._obdThread == null) {
            MainActivity._obdThread = new ThreadOBD();
            MainActivity._obdThread.start();
        }
        // Set before the task starts, so the result of this attempt reaches this screen.
        MainActivity._obdThread.setHandlerConnected(connectionHandler);
        handlerSet = true;
        connecting = true;
        // Shows the connecting state right away, before the first refresh.
        showObdData();
        // Started with the saved address.
        new BTOBDConnectTask().execute(obdMac);
    }

    private void showDevice() {
        boolean bluetoothOn = btAdapter != null && btAdapter.isEnabled();
        if (btAdapter == null) {
            tvDevice.setText(R.string.obd_bluetooth_unavailable);
        } else if (obdMac.isEmpty()) {
            tvDevice.setText(R.string.obd_no_device);
        } else {
            tvDevice.setText(getString(R.string.obd_device, obdMac));
        }
        // Connect is enabled only when Bluetooth is on and an address is saved.
        btnConnect.setEnabled(bluetoothOn && !obdMac.isEmpty());
    }

    private void showObdData() {
        ThreadOBD thread = MainActivity._obdThread;
        boolean connected = thread != null && thread.isConnected();
        if (connecting) {
            tvStatus.setText(R.string.obd_status_connecting);
        } else {
            tvStatus.setText(connected ? R.string.obd_status_connected : R.string.obd_status_disconnected);
        }
        String speed = getString(R.string.obd_no_value);
        String distance = getString(R.string.obd_no_value);
        if (connected) {
            // A negative speed keeps the no-value text. For example, 47.6 is shown as "48".
            if (thread.getSpeed() >= 0) {
                speed = String.format(Locale.getDefault(), "%.0f", thread.getSpeed());
            }
            // Divided by 1000 and shown with two decimals. For example, 12340 becomes "12.34".
            distance = String.format(Locale.getDefault(), "%.2f", thread.getDistance() / 1000.0);
        }
        tvSpeed.setText(getString(R.string.obd_screen_speed, speed));
        tvDistance.setText(getString(R.string.obd_screen_distance, distance));
    }
}
