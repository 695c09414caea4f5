package com.fenrolix.taxista.obd;

import android.os.AsyncTask;

import com.fenrolix.taxista.activities.MainActivity;

/**
 * Connects MainActivity._obdThread to the OBD adapter whose MAC address is the first argument, off
 * the main thread; the thread reports the result to its connected handler.
 */
public class BTOBDConnectTask extends AsyncTask<String, Void, Void> {

    @Override
    protected Void doInBackground(String... params) {
        ThreadOBD thread = MainActivity._obdThread;
        if (thread != null) {
            thread.connect(params[0]);
        }
        return null;
    }
}
