package com.fenrolix.taxista.alarma;

import android.content.Intent;
import android.telephony.PhoneStateListener;

import com.fenrolix.taxista.ApplicationClass;
import com.fenrolix.taxista.Utils.Connector;
import com.fenrolix.taxista.Utils.Log;
import com.fenrolix.taxista.activities.MainActivity;
import com.fenrolix.taxista.views.LedSrvView;

/**
 * Follows the mobile data connection while the main screen is up. Each change re-reads the
 * connection and sets the server LED through the same broadcast the position service uses:
 * green when connected, red when not.
 */
public class DataConnectionStateListener extends PhoneStateListener {

    @Override
    public void onDataConnectionStateChanged(int state) {
        Log.d("DataConnectionStateListener", "data connection state " + state);
        boolean connected = Connector.isConnected(ApplicationClass.getInstance());
        Intent intent = new Intent(PositionTaxiService.LED_CONFIGUTARION);
        intent.putExtra("LED", MainActivity.LED_SRV);
        intent.putExtra("COLOR", connected ? LedSrvView.VERDE : LedSrvView.ROJO);
        ApplicationClass.getInstance().sendBroadcast(intent);
    }
}
