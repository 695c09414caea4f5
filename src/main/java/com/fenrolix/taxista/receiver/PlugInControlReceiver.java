package com.fenrolix.taxista.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenrolix.taxista.activities.AlertCountDown;

import com.fenrolix.taxista.Utils.Log;
import com.fenrolix.taxista.Utils.SessionManager;

/**
 * Charger plug/unplug, registered by the position service. When the driver turned on "alert on
 * unplug", pulling the charger opens the PIN countdown (AlertCountDown) that raises the alert
 * unless the PIN is entered; plugging it back in changes nothing (only the PIN stops it).
 */
public class PlugInControlReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.i("PlugInControlReceiver", action);
        if (Intent.ACTION_POWER_DISCONNECTED.equals(action)
                && SessionManager.getInstance(context).isAlertOnUnplug()) {
            Intent countDown = new Intent(context, AlertCountDown.class);
            // A second unplug while the countdown is on screen does not open another one.
            countDown.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(countDown);
        }
    }
}
