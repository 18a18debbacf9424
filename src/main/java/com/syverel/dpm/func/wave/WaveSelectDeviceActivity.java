/*
 * Runs the device picker for the wave function. initBleManager wires a
 * GennectCrossConnectionManager to a WaveSelectDeviceConnectionDriver that polls the listed
 * devices with "*IDN?", and replies come back through taskCompleted, which adds devices, marks
 * silent ones timed out and stores RSSI as rf_strength. Tapping a ready entry points the driver at
 * that one device with ":HOK:STAT?". A BUSY reply shows an alert, any other reply opens
 * WaveActivity, and polling then returns to "*IDN?".
 */
package com.syverel.dpm.func.wave;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.util.Log;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.FunctionSelectDeviceActivity;
import com.syverel.dpm.R;
import com.syverel.dpm.ble.BluetoothLeManager;
import com.syverel.dpm.ble.GennectCrossConnectionManager;
import com.syverel.dpm.view.DynamicListView;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class WaveSelectDeviceActivity extends FunctionSelectDeviceActivity {
	
	private int debug = 3;
	
	/**
	 * Created in initBleManager. deviceSelected and taskCompleted dereference it, so they depend
	 * on that call having run first.
	 */
	protected WaveSelectDeviceConnectionDriver connectionDriver = null;
	
	@Override
	protected void initView() {
		
		super.initView();
		
		// initBleManager reads deviceListAdapter, so the adapter must already exist when this
		// runs.
		initBleManager();
		
		deviceListView = (DynamicListView) findViewById(R.id.DeviceListView);
		deviceListView.setDragEnabled(false);
		
	}
	
	
	@Override
	protected String getFunction() {
		return "function_wave";
	}

	
	@Override
	protected void deviceSelected(KeyValueEntry entry, String uri) {
		if (debug > 2) Log.v("HOGE", "entry=" + entry.key + ":" + entry.value + "@" + uri);
		
		if (("selected").equals(uri)) {
			
			String deviceStatus = (String) entry.optionMap.get("DEVICE_STATUS");
			// Entries that taskCompleted marked as timed out, or that are marked disconnected,
			// cannot be chosen.
			if (("DEVICE_STATUS_DISCONNECTED").equals(deviceStatus) || ("DEVICE_STATUS_TIMEOUT").equals(deviceStatus)) return;
			
			
			String strength = (String) entry.optionMap.get("rf_strength");
			String idn = (String) entry.optionMap.get("IDN");
			// An IDN flag of "yes" and a non-empty rf_strength are both required. In this class
			// rf_strength is written by the RSSI branch of taskCompleted, so a tap is ignored
			// until a reading has arrived for that device.
			if (!("yes").equals(idn) || FenvaDorUtil.isNullOrNone(strength)) return;
			
			String targetManagementKey = BluetoothLeManager.createManagementKey(entry.optionMap);
			// From here on the driver sends the status query only to the device with this key. The
			// reply is handled in the ":HOK:STAT?" branch of taskCompleted.
			connectionDriver.setTargetManagementKey(targetManagementKey);
			connectionDriver.setCommand(":HOK:STAT?\r\n");
			
		} else {
			FenvaDorAndroidUtil.showToast(this.getApplicationContext(), "developing : " + uri);
		}
	}
	
	private void startWaveActivity(KeyValueEntry entry) {
		
		// Returns early once finish() has been called, so a second status reply cannot start a
		// second WaveActivity.
		if (this.isFinishing()) return;
		bleManager.isFinishing = true;
		
		Intent nextActivity = new Intent(this.getApplicationContext(), WaveActivity.class);
		nextActivity.putExtra("EXTRA_ENTRY", entry);
		
		startActivity(nextActivity);
		finish();
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);		
		
	}
	
	@Override
	public void taskCompleted(Map<String,?> resultMap) {
		
		String taskCode = (String) resultMap.get("TASK_MODE");
		if (debug > 2) Log.v("HOGE", "taskMode=" + taskCode + "@" + this.getClass().getSimpleName());
		
		if (("TASK_MODE_BLE_DATA_RECEIVED").equals(taskCode)) {
			Map<String,Object> result = (Map<String,Object>) resultMap.get("RESULT");
			
			if (result != null){
				// TIME is taken out first so that the loop sees only the management-key entries
				// the driver put into this map.
				Long time = (Long) result.remove("TIME");
				if (debug > 2) Log.v("HOGE", "time : " + time);
				

				Iterator<Map.Entry<String,Object>> itr = result.entrySet().iterator();
				while (itr.hasNext()) {
			    	Map.Entry<String,Object> entry = itr.next();
					String key = entry.getKey();
					
			    	// Null values, from devices with no last result, are marked as timed out below.
			    	if (entry.getValue() != null && !(entry.getValue() instanceof KeyValueEntry))  continue;
			    	
					KeyValueEntry resultEntry = (KeyValueEntry) entry.getValue();
			    	String value = (resultEntry != null)? resultEntry.optionText.trim() : null;
			    	
			    	Log.v("HOGE", "result=" + value);
			    	
					if (FenvaDorUtil.isNullOrNone(value)) {
						// The timeout status makes deviceSelected ignore taps on this device.
						KeyValueEntry deviceEntry = getDeviceEntry(key);
						if (deviceEntry != null) {
							deviceEntry.optionMap.put("DEVICE_STATUS", "DEVICE_STATUS_TIMEOUT");
						};
						continue;
					}
					
					// Only replies that AppUtil accepts as IDN results reach addDevice under the
					// management key. Other replies change nothing.
					if (AppUtil.isValidIdnResult(value)) {
						addDevice(key, AppUtil.getDevice(null, value));
				    }
					
					
			    }	
				
				deviceListAdapter.notifyDataSetChanged();
				deviceListView.invalidate();
				
			}
			
			
			
		} else if ((":HOK:STAT?\r\n").equals(taskCode)) {
			
			String targetManagementKey = connectionDriver.getTargetManagementKey();
			// This map is keyed by management key, as built by the driver's setResultMap. If it
			// has no entry for the target, the target is cleared, so getCommand no longer sends
			// the status query to any device.
			Map<String,KeyValueEntry> result = (Map<String,KeyValueEntry>)resultMap.get("RESULT"); 
			
			Log.v("HOGE", "resultMap=" + result);
			
			KeyValueEntry entry = result.get(targetManagementKey);
			
			if (entry == null) {
				connectionDriver.setTargetManagementKey(null);
			
			} else {
				
				if (debug > 2) Log.v("HOGE", "resultEntry.optionText : [" + entry.optionText + "]");
				
				// A trimmed reply of exactly BUSY shows the alert instead of opening WaveActivity,
				// and the target key stays set.
				if (("BUSY").equals(entry.optionText.trim())) {
					FenvaDorAndroidUtil.showAlertDialog(this, null,
							getString(R.string.function_not_available_with_event_recording_message));
				} else {
					KeyValueEntry deviceEntry = getDeviceEntry(targetManagementKey);
					if (deviceEntry != null) {
						startWaveActivity(deviceEntry);
					}
				}
			}
			
			// Whatever the reply was, polling goes back to the IDN query.
			connectionDriver.setCommand("*IDN?\r\n");
			
		} else if (("com.syverel.dpm.ble.ACTION_BLE_READ_REMOTE_RSSI").equals(taskCode)) {
			BluetoothDevice device = (BluetoothDevice) resultMap.get("RESULT");
			String deviceAddress = device.getAddress();
			int rssi = (Integer) resultMap.get("URI"); 
			
			if (debug > 2) Log.v("HOGE", rssi + " @ " + deviceAddress);
			
			BluetoothLeManager bluetoothLeManager = bleManager.getBluetoothLeManager(deviceAddress);
			
			if (bluetoothLeManager != null) {
				
				KeyValueEntry entry = getDeviceEntry(bluetoothLeManager.managementKey);
				
				if (debug > 2) Log.v("HOGE", "entry=" + entry);
				
				if (entry != null) {
					
					// deviceSelected requires this converted strength before a device can be
					// chosen.
					entry.optionMap.put("rf_strength", AppUtil.rssi2strength(rssi));
					if (debug > 2) Log.v("HOGE", "rf_strength=" + entry.optionMap.get("rf_strength"));
					
					DynamicListView listview = (DynamicListView)findViewById(R.id.DeviceListView);
					listview.invalidateViews();
					
				}
			}
			
		} else {
			super.taskCompleted(resultMap);		
		}
		
	}


	@Override
	public void initBleManager() {
		List<KeyValueEntry> list = deviceListAdapter.getItems();

		super.bleManager = GennectCrossConnectionManager.getInstance(this.getApplicationContext(), this, list);
		connectionDriver = new WaveSelectDeviceConnectionDriver(bleManager);
		
		connectionDriver.initBluetoothLeList(list);
		// Devices are first polled with the IDN query. deviceSelected later switches the command
		// to ":HOK:STAT?".
		connectionDriver.setCommand("*IDN?\r\n");
		
		bleManager.setGennectCrossConnectionDriver(connectionDriver);
		// RSSI results are handled in the ACTION_BLE_READ_REMOTE_RSSI branch of taskCompleted.
		bleManager.readRssi = true;
		
		setConnectionDriver(connectionDriver);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);		
	}

}
