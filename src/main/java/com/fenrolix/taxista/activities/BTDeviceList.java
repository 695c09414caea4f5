/*
 * Lists the paired Bluetooth devices as "name - address" and returns the chosen device's MAC
 * address to the caller. Two parallel lists share positions: one holds the display text and the
 * other the addresses, so a tapped row's position indexes its address directly. The result is the
 * launching intent with a "MAC" extra and RESULT_OK.
 */
package com.fenrolix.taxista.activities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.fenrolix.taxista.R;
import com.fenrolix.taxista.Utils.Log;

import java.util.ArrayList;
import java.util.Set;

public class BTDeviceList extends AppCompatActivity {
	
	private ArrayList<String> _listItemsDisplay;
	private ArrayList<String> _listItems;
	private BluetoothAdapter _btAdapter;
	private ListView _btDeviceList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_btdevice_list);
		
		_btAdapter = BluetoothAdapter.getDefaultAdapter();
		_btDeviceList = findViewById(R.id.bt_device_list);
		// Only bonded devices are listed; no discovery is run. With none paired the list is empty
		// and nothing can be picked.
		Set<BluetoothDevice> pairedDevices = _btAdapter.getBondedDevices();
		
		_listItemsDisplay = new ArrayList<>();
		_listItems = new ArrayList<>();
		
        if(pairedDevices.size() > 0)
        {
          for(BluetoothDevice bt : pairedDevices)
          {
        	  _listItemsDisplay.add(bt.getName()+" - "+bt.getAddress());
        	  _listItems.add(bt.getAddress());
        	  Log.d("BT", bt.getName() + "\n" + bt.getAddress());
          }
        }

        ArrayAdapter adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, _listItemsDisplay);
        _btDeviceList.setAdapter(adapter); 
        _btDeviceList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String mac = _listItems.get(position);
				Log.d("BT", "Item choosen: " + mac);
				
				// Reuses the launching intent as the result, so its original extras go back
				// together with MAC.
				Intent resultIntent = getIntent();
				resultIntent.putExtra("MAC", mac);
				setResult(RESULT_OK, resultIntent);
				finish();
			}
        	
        });
	}
}
