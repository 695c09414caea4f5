package com.fenrolix.taxista.standin;

import android.bluetooth.BluetoothSocket;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Stands in for the Pulsar taximeter device at the far end of the Bluetooth socket the app opened
 * (Robolectric's socket pipes). It reads the app's frames (STX CMD LEN DATA BCC ETX, BCC the XOR of
 * the bytes before it) and answers them from its own state: enable/disable (0x47) and
 * configuration (0x67) are kept and acknowledged (0x5A), a trip-data request (0x44) gets the trip
 * report (0x4B) of the last trip, a status request (0x49) the status report (0x4A). The driver's
 * buttons on the meter send state changes (0x41).
 */
public final class StandInPulsarMeter {
    private final OutputStream toApp;
    private final DataInputStream fromApp;
    private volatile boolean enabled;
    private volatile String configuration = "";
    private double fare, tax, extras, distance;
    /** Acknowledgements received from the app. */
    private int acks;

    private StandInPulsarMeter(BluetoothSocket socket) {
        ShadowBluetoothSocket pipes = Shadow.extract(socket);
        toApp = pipes.getInputStreamFeeder();
        fromApp = new DataInputStream(pipes.getOutputStreamSink());
        Thread serving = new Thread(this::serve, "stand-in pulsar meter");
        serving.setDaemon(true);
        serving.start();
    }

    /** The meter at the end of the socket that connection (the app's AndroidPulsarTaximeter) opened. */
    public static StandInPulsarMeter on(Object connection) {
        return new StandInPulsarMeter(socketOf(connection));
    }

    /** The Bluetooth socket a device connection object of the app holds. */
    static BluetoothSocket socketOf(Object connection) {
        for (Field field : connection.getClass().getDeclaredFields()) {
            if (field.getType() == BluetoothSocket.class) {
                field.setAccessible(true);
                try {
                    return (BluetoothSocket) field.get(connection);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("No Bluetooth socket in " + connection);
    }

    public boolean enabled() {
        return enabled;
    }

    /** The configuration data last set (measure unit and decimal position, as ASCII digits). */
    public String configuration() {
        return configuration;
    }

    /** The driver hires the meter (state '1'): a new trip starts. */
    public synchronized void hire() throws IOException {
        fare = tax = extras = distance = 0;
        sendUntilAcked(0x41, new byte[]{'1'});
    }

    /** The meter runs: the amounts it has computed so far. */
    public synchronized void meter(double fare, double tax, double extras, double distanceKm) {
        this.fare = fare;
        this.tax = tax;
        this.extras = extras;
        this.distance = distanceKm;
    }

    /** The driver frees the meter (state '0'): the trip ends. */
    public synchronized void free() throws IOException {
        sendUntilAcked(0x41, new byte[]{'0'});
    }

    /** Like the meter, a state change goes out again until the app acknowledges it. */
    private void sendUntilAcked(int cmd, byte[] data) throws IOException {
        int before = acks;
        for (int tries = 0; acks == before && tries < 10; tries++) {
            send(cmd, data);
            try {
                wait(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private void serve() {
        try {
            while (true) {
                if (fromApp.readUnsignedByte() != 0x02) continue;
                int cmd = fromApp.readUnsignedByte();
                byte[] data = new byte[fromApp.readUnsignedByte()];
                fromApp.readFully(data);
                fromApp.readUnsignedByte();
                fromApp.readUnsignedByte();
                answer(cmd, data);
            }
        } catch (IOException e) {
            // The app closed the link.
        }
    }

    private synchronized void answer(int cmd, byte[] data) throws IOException {
        switch (cmd) {
            case 0x5A:
                acks++;
                notifyAll();
                return;
            case 0x44:
                send(0x4B, (field(fare, 8) + field(tax, 8) + field(extras, 4) + field(fare + tax + extras, 8)
                        + field(distance, 8)).getBytes(StandardCharsets.US_ASCII));
                return;
            case 0x49:
                send(0x4A, new byte[]{'0', '0', '0'});
                return;
            case 0x47:
                enabled = data[0] == 1;
                break;
            case 0x67:
                configuration = new String(data, StandardCharsets.US_ASCII);
                break;
            default:
                break;
        }
        send(0x5A, new byte[]{0});
    }

    /** A number as the meter prints it: right-aligned in width characters, two decimals (one in a 4-wide field). */
    private static String field(double value, int width) {
        return String.format(Locale.US, "%" + width + "." + (width > 4 ? 2 : 1) + "f", value);
    }

    private void send(int cmd, byte[] data) throws IOException {
        byte[] frame = new byte[data.length + 5];
        frame[0] = 0x02;
        frame[1] = (byte) cmd;
        frame[2] = (byte) data.length;
        System.arraycopy(data, 0, frame, 3, data.length);
        int bcc = 0;
        for (int i = 0; i < data.length + 3; i++) bcc ^= frame[i];
        frame[data.length + 3] = (byte) bcc;
        frame[data.length + 4] = 0x03;
        toApp.write(frame);
        toApp.flush();
    }
}
