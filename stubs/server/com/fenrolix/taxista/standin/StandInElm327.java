package com.fenrolix.taxista.standin;

import android.bluetooth.BluetoothSocket;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Stands in for an ELM327 OBD-II Bluetooth adapter at the far end of a Bluetooth socket
 * (Robolectric's socket pipes). Commands end with CR; every reply ends with CR CR and the '>'
 * prompt. ATZ answers the adapter's name, other AT commands "OK", mode 01 PID 0D (vehicle speed)
 * "41 0D xx" with the speed of the vehicle it is plugged into.
 */
public final class StandInElm327 {
    private final OutputStream toApp;
    private final InputStream fromApp;
    private volatile int speedKmh;

    private StandInElm327(BluetoothSocket socket) {
        ShadowBluetoothSocket pipes = Shadow.extract(socket);
        toApp = pipes.getInputStreamFeeder();
        fromApp = pipes.getOutputStreamSink();
        Thread serving = new Thread(this::serve, "stand-in ELM327");
        serving.setDaemon(true);
        serving.start();
    }

    /** The adapter at the far end of that socket. */
    public static StandInElm327 on(BluetoothSocket socket) {
        return new StandInElm327(socket);
    }

    /** The vehicle runs at that speed. */
    public void drive(int kmh) {
        speedKmh = kmh;
    }

    private void serve() {
        StringBuilder command = new StringBuilder();
        while (true) {
            int c;
            try {
                c = fromApp.read();
            } catch (IOException e) {
                // No writer alive for now (the thread that wrote last has ended): wait for the next.
                pause();
                continue;
            }
            if (c < 0) return;
            if (c != '\r') {
                command.append((char) c);
                continue;
            }
            try {
                toApp.write((reply(command.toString().trim().toUpperCase(Locale.US)) + "\r\r>").getBytes(StandardCharsets.US_ASCII));
                toApp.flush();
            } catch (IOException e) {
                return;
            }
            command.setLength(0);
        }
    }

    private String reply(String command) {
        if (command.equals("ATZ")) return "ELM327 v1.5";
        if (command.startsWith("AT")) return "OK";
        if (command.equals("010D")) return String.format(Locale.US, "41 0D %02X", speedKmh);
        return "?";
    }

    private static void pause() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
