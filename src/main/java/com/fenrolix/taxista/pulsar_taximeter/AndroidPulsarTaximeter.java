/*
 * Connects to a taximeter over a Bluetooth RFCOMM link and carries raw protocol bytes for the
 * framing and command logic inherited from PulsarTaximeter. connect(String) gets the default
 * adapter, resolves the device by address, builds a socket through createBluetoothSocket,
 * connects, caches both socket streams and only then sets _connected. readPacket and writePacket
 * work on those cached streams, so they need a successful connect first. disconnect clears the
 * flag and closes the socket.
 */
package com.fenrolix.taxista.pulsar_taximeter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;

import com.fenrolix.taxista.Utils.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.UUID;

public class AndroidPulsarTaximeter extends PulsarTaximeter {

    private BluetoothAdapter _btAdapter = null;
    private BluetoothSocket _btSocket = null;
    private BluetoothDevice _device;

    /**
     * The well-known Serial Port Profile UUID, which selects the RFCOMM service on the remote
     * device for both socket variants.
     */
    private final UUID MY_UUID = UUID
            .fromString("00001101-0000-1000-8000-00805F9B34FB");

    private InputStream _mmInStream;
    private OutputStream _mmOutStream;

    private byte[] _buf = new byte[100];
    private int _bufpos;

    boolean _connected = false;

    /**
     * Looks up createInsecureRfcommSocketToServiceRecord by reflection. If the lookup or the call
     * throws for any reason, the exception is logged and the secure socket is created instead, so
     * only the secure path can throw IOException to connect.
     */
    private BluetoothSocket createBluetoothSocket() throws IOException {

        // Try an insecure RFCOMM socket first, fall back to the secure one
        if (Build.VERSION.SDK_INT >= 10) {
            try {
                final Method m = _device.getClass().getMethod(
                        "createInsecureRfcommSocketToServiceRecord",
                        new Class[]{UUID.class});
                return (BluetoothSocket) m
                        .invoke(_device, new Object[]{MY_UUID});
            } catch (Exception e) {
                Log.e("BT: could not create Insecure RFComm Connection");
            }
        }
        return _device.createRfcommSocketToServiceRecord(MY_UUID);
    }

    public void disconnect() {

        _connected = false;
        try {
            if (_btSocket != null) {
                _btSocket.close();
            }
        } catch (IOException e1) {
        }
    }

    private boolean checkState() {
        if (_btAdapter != null) {
            if (_btAdapter.isEnabled())
                Log.d("BT", "...Bluetooth ON...");
            return true;
        }

        return false;
    }

    public boolean connect(String macAdress) {
        _btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (_btAdapter == null) {
            return false;
        }
        _device = _btAdapter.getRemoteDevice(macAdress);
        if (_device == null)
            return false;

        try {
            _btSocket = createBluetoothSocket();
        } catch (IOException e) {
            return false;
        }

        // Make sure discovery isn't going on while connecting
        _btAdapter.cancelDiscovery();
        // Establish the connection.
        Log.d("BT", "...Connecting...");
        // If connect throws, the socket is closed and execution continues, and the isConnected
        // check below turns the failure into false. Only a failure of close itself returns false
        // here.
        try {
            _btSocket.connect();
            Log.d("BT", "....Connection ok...");
        } catch (IOException e) {
            try {
                _btSocket.close();
            } catch (IOException e2) {
                return false;
            }
        }

        if (!_btSocket.isConnected()) {
            return false;
        }
        InputStream tmpIn = null;
        OutputStream tmpOut = null;

        try {
            tmpIn = _btSocket.getInputStream();
            tmpOut = _btSocket.getOutputStream();
        } catch (IOException e) {
            return false;
        }

        _mmInStream = tmpIn;
        _mmOutStream = tmpOut;

        // Set only once both streams are obtained; disconnect clears it.
        _connected = true;
        return true;
    }

    public boolean isConnected() {
        return _connected;
    }

    @Override
    public byte[] readPacket() {

        // A fresh 256-byte buffer is made on each call. Only the first count bytes come from the
        // stream and the rest stay zero, so callers find where a frame ends from its length byte
        // at index 2, not from the array length.
        byte[] buffer = new byte[256];

        int count;

        try {
            // available() keeps this call from blocking. With nothing buffered it returns null at
            // once, which lets the polling loop in PulsarTaximeterThread sleep and try again.
            count = _mmInStream.available();
        } catch (IOException e) {
            return null;
        }

        if (count == 0) {
            return null;
        }

        // Read from the InputStream

        try {
            count = _mmInStream.read(buffer);
        } catch (Exception e) {
            return null;
        }

        if (count == 0) {

            return null;
        }

        return buffer;
    }

    @Override
    public int writePacket(byte[] data) {

        Log.d("BT", "...Data to send: " + data + "...");

        try {
            _mmOutStream.write(data);
        } catch (IOException e) {
            Log.d("BT", "...Error data send: " + e.getMessage() + "...");
            return 0;
        }

        // Every successful write is followed by a pause of about 25 ms on this object's monitor
        // before returning.
        try {
            synchronized (this) {
                wait(25);
            }
        } catch (InterruptedException e) {
        }

        // 1 once written; a failed write returned 0 above, so sendCommand reports it.
        return 1;
    }

    /**
     * Meets the abstract hook without doing any work; the link itself is opened only by
     * connect(String).
     */
    @Override
    public boolean connect() {
        return true;
    }
}
