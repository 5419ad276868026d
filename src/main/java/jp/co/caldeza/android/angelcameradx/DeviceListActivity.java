/*
 * Lists the bonded Bluetooth devices by name and address and returns the tapped device's address
 * to the caller as EXTRA_DEVICE_ADDRESS with RESULT_OK. Backing out keeps the RESULT_CANCELED that
 * is set at the start. names and addresses are filled in the same loop, so a row's position is
 * also the index of its address.
 */
package jp.co.caldeza.android.angelcameradx;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * ペアリング済みの端末を一覧し、選ばれた端末のアドレスを返す
 */
public class DeviceListActivity extends Activity {
	public static final String EXTRA_DEVICE_ADDRESS = "device_address";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.select_device);
		// Set first so that leaving without a choice reports a cancel.
		setResult(Activity.RESULT_CANCELED);

		final List<String> addresses = new ArrayList<String>();
		List<String> names = new ArrayList<String>();
		// With no bonded devices the list is simply empty.
		for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
			names.add(device.getName() + "\n" + device.getAddress());
			addresses.add(device.getAddress());
		}

		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				intent.putExtra(EXTRA_DEVICE_ADDRESS, addresses.get(position));
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});
		setContentView(list);
	}
}
