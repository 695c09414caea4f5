package com.fenrolix.taxista.obd;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.SystemClock;

import com.fenrolix.taxista.Utils.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Link to an ELM327-style OBD-II Bluetooth adapter over an RFCOMM Serial Port Profile socket.
 * connect(mac) opens the socket, sends the adapter's init commands and then sends one empty
 * Message to the connected handler (the receiver reads isConnected()). While connected, run() asks
 * the vehicle speed (PID 010D) every second, keeps it in km/h (-1 when a read fails) and adds up
 * the distance travelled since the connection.
 */
public class ThreadOBD extends Thread {

    private static final String TAG = "OBD";
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /** Reset, echo off, linefeeds off, spaces off, headers off, automatic protocol. */
    private static final String[] INIT_COMMANDS = {"ATZ", "ATE0", "ATL0", "ATS0", "ATH0", "ATSP0"};
    private static final String CMD_SPEED = "010D";
    private static final String SPEED_REPLY = "410D";
    private static final char PROMPT = '>';
    private static final long POLL_INTERVAL_MS = 1000;
    /** Waits for a reply are counted in steps, not read off the clock. */
    private static final long WAIT_STEP_MS = 10;
    private static final int WAIT_STEPS = 500;

    private final Object lock = new Object();
    private volatile Handler handlerConnected;
    private volatile BluetoothSocket socket;
    private InputStream in;
    private OutputStream out;
    private volatile boolean connected;
    private volatile double speed = -1;
    private volatile double distance;
    private double lastSpeed;
    private long lastReadTime;

    public void setHandlerConnected(Handler handler) {
        handlerConnected = handler;
    }

    /**
     * Connects to the adapter with this MAC address, dropping any earlier link. Blocks: call it off
     * the main thread (BTOBDConnectTask).
     */
    public void connect(String mac) {
        synchronized (lock) {
            closeSocket();
            connected = false;
            speed = -1;
            distance = 0;
            lastReadTime = 0;
            try {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter != null) {
                    BluetoothDevice device = adapter.getRemoteDevice(mac);
                    adapter.cancelDiscovery();
                    socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                    socket.connect();
                    in = socket.getInputStream();
                    out = socket.getOutputStream();
                    connected = initAdapter();
                }
            } catch (IOException | IllegalArgumentException | SecurityException e) {
                Log.e(TAG, "Could not connect to " + mac + ": " + e.getMessage());
            }
            if (!connected) {
                closeSocket();
            }
        }
        Handler handler = handlerConnected;
        if (handler != null) {
            handler.sendEmptyMessage(0);
        }
    }

    public boolean isConnected() {
        return connected;
    }

    /** Vehicle speed in km/h from the last read; -1 when it failed or there is no link. */
    public double getSpeed() {
        return speed;
    }

    /** Metres travelled since the last successful connect. */
    public double getDistance() {
        return distance;
    }

    public void disconnect() {
        connected = false;
        speed = -1;
        closeSocket();
    }

    @Override
    public void run() {
        while (!isInterrupted()) {
            if (connected) {
                readSpeed();
            }
            try {
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    private boolean initAdapter() throws IOException {
        for (String command : INIT_COMMANDS) {
            if (sendCommand(command) == null) {
                Log.e(TAG, "No reply to " + command);
                return false;
            }
        }
        return true;
    }

    /**
     * One speed read. The distance grows by the mean of this speed and the previous one over the
     * time between them; a failed read breaks the chain, so its gap adds nothing.
     */
    private void readSpeed() {
        synchronized (lock) {
            if (!connected) {
                return;
            }
            String reply;
            try {
                reply = sendCommand(CMD_SPEED);
            } catch (IOException e) {
                Log.e(TAG, "Link lost: " + e.getMessage());
                disconnect();
                return;
            }
            int kmh = parseSpeed(reply);
            if (kmh < 0) {
                speed = -1;
                lastReadTime = 0;
                return;
            }
            long now = SystemClock.elapsedRealtime();
            if (lastReadTime > 0) {
                distance += (lastSpeed + kmh) / 2.0 / 3.6 * (now - lastReadTime) / 1000.0;
            }
            lastSpeed = kmh;
            lastReadTime = now;
            speed = kmh;
        }
    }

    /**
     * Speed byte after "41 0D" in the reply (spaces and "SEARCHING..." lines allowed), or -1 when
     * the reply holds none ("NO DATA", "UNABLE TO CONNECT", "?"...).
     */
    private static int parseSpeed(String reply) {
        if (reply == null) {
            return -1;
        }
        String compact = reply.replaceAll("\\s", "").toUpperCase();
        int index = compact.indexOf(SPEED_REPLY);
        if (index < 0 || compact.length() < index + SPEED_REPLY.length() + 2) {
            return -1;
        }
        try {
            return Integer.parseInt(compact.substring(index + SPEED_REPLY.length(),
                    index + SPEED_REPLY.length() + 2), 16);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Sends one command and returns the reply up to the '>' prompt, or null when the prompt does
     * not come within WAIT_STEPS * WAIT_STEP_MS. Bytes left from an earlier late reply are dropped
     * first.
     */
    private String sendCommand(String command) throws IOException {
        while (in.available() > 0) {
            if (in.read() < 0) {
                throw new IOException("Stream closed");
            }
        }
        out.write((command + "\r").getBytes(StandardCharsets.US_ASCII));
        out.flush();

        StringBuilder reply = new StringBuilder();
        byte[] buffer = new byte[64];
        int steps = 0;
        while (steps < WAIT_STEPS) {
            int available = in.available();
            if (available > 0) {
                int count = in.read(buffer, 0, Math.min(available, buffer.length));
                if (count < 0) {
                    throw new IOException("Stream closed");
                }
                for (int i = 0; i < count; i++) {
                    char c = (char) (buffer[i] & 0xff);
                    if (c == PROMPT) {
                        return reply.toString();
                    }
                    reply.append(c);
                }
            } else {
                try {
                    Thread.sleep(WAIT_STEP_MS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException("Interrupted waiting for " + command);
                }
                steps++;
            }
        }
        return null;
    }

    private void closeSocket() {
        BluetoothSocket current = socket;
        socket = null;
        if (current != null) {
            try {
                current.close();
            } catch (IOException e) {
                Log.e(TAG, "Close: " + e.getMessage());
            }
        }
    }
}
