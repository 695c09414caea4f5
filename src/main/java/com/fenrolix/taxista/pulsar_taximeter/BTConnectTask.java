package com.fenrolix.taxista.pulsar_taximeter;

import android.os.AsyncTask;

import com.fenrolix.taxista.activities.MainActivity;

/**
 * Connects MainActivity._pulsarTaximeterThread to the taximeter whose MAC address is the first
 * argument, off the main thread; the thread reports the result to its connection handler.
 */
public class BTConnectTask extends AsyncTask<String, Void, Void> {

    @Override
    protected Void doInBackground(String... params) {
        PulsarTaximeterThread thread = MainActivity._pulsarTaximeterThread;
        if (thread != null) {
            thread.connect(params[0]);
        }
        return null;
    }
}
