/*
 * Lists nearby BLE devices for the vector function and starts VectorActivity for the device the
 * user taps. initView builds a connection manager whose driver sends the identification query to
 * every listed device. Responses come back through taskCompleted. A valid answer adds the device
 * to the list, a missing answer marks the device as timed out, and RSSI callbacks store an
 * rf_strength on the device's entry. A tap starts the function only for a device that has neither
 * disconnected nor timed out, answered the query, and already has a signal strength. The
 * connectionDriver field is reinstalled on the manager whenever the manager is found using another
 * driver.
 */
package com.syverel.dpm.func.vector;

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
import com.syverel.dpm.dao.MeasurementData;
import com.syverel.dpm.view.DynamicListView;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VectorSelectDeviceActivity extends FunctionSelectDeviceActivity {

	/**
	 * Log output in this class is gated on debug > 2, so the value 3 enables it.
	 */
	private int debug = 3;

	/**
	 * Measurement received from the launching intent. It is forwarded to VectorActivity only when
	 * it is not null.
	 */
	protected MeasurementData measurementData = null;
	protected VectorSelectDeviceConnectionDriver connectionDriver = null;

	/**
	 * initView.
	 */
	@Override
	protected void initView() {

		super.initView();

		// 接続情報初期化
		initBleManager();

		deviceListView = (DynamicListView) findViewById(R.id.DeviceListView);
		// Dragging is turned off, so the device list only supports taps.
		deviceListView.setDragEnabled(false);

		Intent intent = getIntent();
		if (intent != null) {
			measurementData = (MeasurementData) intent.getParcelableExtra("EXTRA_MEASUREMENT");
		}

	} // protected void initView()

	/**
	 * deviceSelected.
	 * 
	 * @param entry KeyValueEntry
	 * @param uri String
	 */
	@Override
	protected void deviceSelected(KeyValueEntry entry, String uri) {

		if (debug > 2) Log.v("HOGE", "entry=" + entry.key + ":" + entry.value + "@" + uri);

		// Only the URI "selected" starts the function; any other URI just shows a toast.
		if ("selected".equals(uri)) {

			// Example: an entry whose status is DEVICE_STATUS_TIMEOUT or
			// DEVICE_STATUS_DISCONNECTED ignores the tap completely.
			String connectionStatus = (String) entry.optionMap.get("DEVICE_STATUS");
			if ("DEVICE_STATUS_DISCONNECTED".equals(connectionStatus)
				|| "DEVICE_STATUS_TIMEOUT".equals(connectionStatus)) {
				return;
			}

			// *IDN? の応答があり、電波強度が取得済みのデバイスのみ開始する
			String rfStrength = (String) entry.optionMap.get("rf_strength");
			String idn = (String) entry.optionMap.get("IDN");
			// Example: IDN "yes" with rf_strength set starts the function. IDN "yes" with no
			// strength yet does nothing, and the tap must be repeated after an RSSI reading
			// arrives.
			if ("yes".equals(idn) && !FenvaDorUtil.isNullOrNone(rfStrength)) {

				startVectorActivity(entry);

			}

		}
		else {
			FenvaDorAndroidUtil.showToast(getApplicationContext(), "developing : " + uri);
		}

	} // protected void deviceSelected(KeyValueEntry entry, String uri)

	/**
	 * startVectorActivity
	 * 
	 * @param deviceEntry
	 */
	private void startVectorActivity(KeyValueEntry deviceEntry) {

		// If the activity is already finishing, a second start is skipped.
		if (isFinishing()) return;

		// The shared manager is flagged before the screen hands over to VectorActivity.
		bleManager.isFinishing = true;

		Intent intent = new Intent(getApplicationContext(), VectorActivity.class);
		intent.putExtra("EXTRA_REFERRER", "function_vector");
		if (measurementData != null) {
			intent.putExtra("EXTRA_MEASUREMENT", measurementData);
		}
		intent.putExtra("EXTRA_DEVICE", deviceEntry);

		this.startActivity(intent);

		// This screen finishes after the new activity starts, so going back from VectorActivity
		// does not return here.
		finish();
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);

	} // private void startVectorActivity(KeyValueEntry deviceEntry)

	//-----------------------------------------------------------------------
	// Callback function from ConnectionManager
	//-----------------------------------------------------------------------

	@Override
	public void taskCompleted(Map<String, ?> paraMap) {

		String taskMode = (String) paraMap.get("TASK_MODE");

		if (debug > 2) Log.v("HOGE", "taskMode=" + taskMode + "@" + getClass().getSimpleName());


		if ("TASK_MODE_BLE_DATA_RECEIVED".equals(taskMode)) {

			// If the manager currently holds a different driver, this screen's driver is put back
			// on both the manager and the activity before the results are read.
			if (!bleManager.getDriver().equals(connectionDriver)) {
				bleManager.setGennectCrossConnectionDriver(connectionDriver);
				setConnectionDriver(connectionDriver);
			}

			Map resultMap = (Map) paraMap.get("RESULT"); // managementKey:KeyValueEntry

			if (resultMap != null) {

				// TIME is taken out first so the loop sees only management keys.
				Long time = (Long) resultMap.remove("TIME");
				if (debug > 2) Log.v("HOGE", "time : " + time);

				// Each remaining entry maps a management key to that device's last response entry,
				// or to null when the device gave no response.
				Iterator iterator = resultMap.entrySet().iterator(); // データでループ

				for (Iterator iter = iterator; iter.hasNext();) {

					Map.Entry entry = (Map.Entry) iter.next();

					String managementKey = (String) entry.getKey();
					
					try {
						
						// A management key with no stored result has a null value and is marked as timed
						// out below.
						if (entry.getValue() == null || entry.getValue() instanceof KeyValueEntry) {

							KeyValueEntry resultEntry = (KeyValueEntry) entry.getValue();
							
							// The response text is trimmed. A null or empty result marks the
							// device as timed out. A valid identification answer adds the device.
							// Any other text leaves the list unchanged.
							String result = resultEntry != null ? resultEntry.optionText.trim() : null;
							Log.v("HOGE", "result=" + result);
							if(FenvaDorUtil.isNullOrNone(result)) {
								// *IDN? コマンドの応答なし
								KeyValueEntry deviceEntry = getDeviceEntry(managementKey);
								if (deviceEntry != null)
									deviceEntry.optionMap.put("DEVICE_STATUS", "DEVICE_STATUS_TIMEOUT");
							}
							else {
								if(AppUtil.isValidIdnResult(result)) {
									// Device details are derived from the response text and stored
									// under the same management key.
									Map device = AppUtil.getDevice(null, result);
									addDevice(managementKey, device);
								}
							}

						}

					} catch (Exception ex) {
						// If one management key fails, the driver is reinstalled and the loop moves on to
						// the next one.
						bleManager.setGennectCrossConnectionDriver(connectionDriver);
						ex.printStackTrace();
					}

				} // for
								
				// The list is refreshed once, after every key has been processed.
				deviceListAdapter.notifyDataSetChanged();
				deviceListView.invalidate();

			}

		}
		else if ("com.syverel.dpm.ble.ACTION_BLE_READ_REMOTE_RSSI".equals(taskMode)) {

			// For RSSI events, RESULT carries the BluetoothDevice and URI carries the integer RSSI
			// value.
			BluetoothDevice result = (BluetoothDevice) paraMap.get("RESULT");
			String address = result.getAddress();
			int rssi = (Integer) paraMap.get("URI");
			if (debug > 2) Log.v("HOGE", rssi + " @ " + address);

			// The path runs from address to per-device manager to management key to list entry. An
			// unknown address or entry is ignored.
			BluetoothLeManager btLeManager = bleManager.getBluetoothLeManager(address);

			if (btLeManager != null) {

				KeyValueEntry entry = getDeviceEntry(btLeManager.managementKey);
				if (debug > 2) Log.v("HOGE", "entry=" + entry);
				if (entry != null) {

					// The converted strength is the rf_strength value that deviceSelected requires
					// before it starts the function.
					entry.optionMap.put("rf_strength", AppUtil.rssi2strength(rssi));
					if (debug > 2) Log.v("HOGE", "rf_strength=" + entry.optionMap.get("rf_strength"));

					DynamicListView deviceListView = (DynamicListView) findViewById(R.id.DeviceListView);
					deviceListView.invalidateViews(); // 表示更新

				}

			}

		}
		else {
			super.taskCompleted(paraMap);
		}

	} // public void taskCompleted(Map<String, ?> paraMap)

	/**
	 * initBleManager.
	 */
	@Override
	public void initBleManager() {

		Log.v("HOGE", "initBleManager()");

		// The adapter's item list is passed to both the manager and the driver.
		List<KeyValueEntry> deviceList = deviceListAdapter.getItems();

		// BLE系の初期化
		bleManager = GennectCrossConnectionManager.getInstance(getApplicationContext(), this, deviceList);
		connectionDriver = new VectorSelectDeviceConnectionDriver(bleManager);
		connectionDriver.initBluetoothLeList(deviceList);
		// The identification query sent to each device; its trimmed reply is checked in
		// taskCompleted.
		connectionDriver.setCommand("*IDN?\r\n");
		bleManager.setGennectCrossConnectionDriver(connectionDriver);
		// RSSI reads are turned on so that the ACTION_BLE_READ_REMOTE_RSSI callbacks arrive and
		// fill in rf_strength.
		bleManager.readRssi = true;

		setConnectionDriver(connectionDriver);

	} // public void initBleManager()

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Back navigation uses the reverse of the slide animation used when the function starts.
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}

	@Override
	protected String getFunction()
	{
		// Same string as the EXTRA_REFERRER that startVectorActivity sets.
		return "function_vector";
	}
} // VectorSelectDeviceActivity
