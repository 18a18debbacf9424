/*
 * Device picker for the drawing function, built on FunctionSelectDeviceActivity. initView runs the
 * base setup and then initBleManager, which wires a connection driver that sends an identification
 * query to every listed device. taskCompleted turns the replies into list entries or timeout marks
 * and turns RSSI reports into each entry's rf_strength. A device can be picked only once it has
 * answered and has a signal value, and it is then returned with RESULT_OK. The action button
 * instead returns an entry built by hand from the measurement data.
 */
package com.syverel.dpm.func.drawing;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.FunctionSelectDeviceActivity;
import com.syverel.dpm.R;
import com.syverel.dpm.ble.BluetoothLeManager;
import com.syverel.dpm.ble.GennectCrossConnectionDriver;
import com.syverel.dpm.ble.GennectCrossConnectionManager;
import com.syverel.dpm.dao.MeasurementData;
import com.syverel.dpm.view.DynamicListView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DrawingSelectDeviceActivity extends FunctionSelectDeviceActivity {

	private int debug = 3;

	/**
	 * Measurement passed in by the caller; it is handed back with every result and supplies the
	 * names for the manual entry.
	 */
	protected MeasurementData measurementData = null;

	@Override
	protected void initView() {
		super.initView();
		initBleManager();

		Intent intent = getIntent();
		if (intent != null) {
			measurementData = intent.getParcelableExtra("EXTRA_MEASUREMENT");
		}

		deviceListView = findViewById(R.id.DeviceListView);
		// The device order cannot be changed on this screen.
		deviceListView.setDragEnabled(false); // ドラッグはしない
	}

	@Override
	protected boolean initActionBar() {
		// タイトルバーとカスタムタイトルの設定 固定解除
		View actionBarView = AppUtil.initActionBar(DrawingSelectDeviceActivity.this, null).getCustomView();
		actionBarView.findViewById(R.id.ActionBarBackImageView).setVisibility(View.VISIBLE);
		return true;
	}

	/**
	 * A "selected" tap is ignored silently for devices marked disconnected or timed out; otherwise
	 * the device is returned only if its IDN option is "yes" and its rf_strength passes the
	 * null-or-none check.
	 */
	@Override
	protected void deviceSelected(KeyValueEntry entry, String uri) {
		if (debug>2) Log.v("HOGE", "entry="+entry.key+":"+entry.value+"@"+uri);
		// Only the URI "selected" acts on the device. Any other URI just shows a toast.
		if("selected".equals(uri)){
			String status = (String) entry.optionMap.get("DEVICE_STATUS");
			if ("DEVICE_STATUS_DISCONNECTED".equals(status)
					|| "DEVICE_STATUS_TIMEOUT".equals(status)) {
				return;
			}
			String rfStrength = (String) entry.optionMap.get("rf_strength");
			String idn = (String) entry.optionMap.get("IDN");
			if ("yes".equals(idn) && !FenvaDorUtil.isNullOrNone(rfStrength)) {
				deviceSelected(entry);
			}
		}
		else {
			FenvaDorAndroidUtil.showToast(getApplicationContext(), "developing : "+uri);
		}
	}

	private void deviceSelected(KeyValueEntry entry) {
		bleManager.isFinishing = true;

		Intent intent = getIntent();
		Log.v("HOGE", "entry01"+measurementData);
		if (measurementData!=null) {
			intent.putExtra("EXTRA_MEASUREMENT", measurementData);
		}
		if (debug>2) Log.v("HOGE", "entry.optionMap="+ entry.optionMap);
		if (debug>2) Log.v("HOGE", "entry.optionText="+ entry.optionText);

		// 通信ステータス 0
		try {
			// The returned entry always carries rf_strength "0". If serialising fails the error is
			// ignored and the entry is returned with the changed map but its old optionText.
			entry.optionMap.put("rf_strength", "0");
			entry.optionText = AppUtil.map2json2text(entry.optionMap);
		} catch (Exception e) {}

		intent.putExtra("EXTRA_ENTRY", entry);
		setResult(RESULT_OK, intent);

		Log.v("HOGE", "entry04"+intent);

		finish();
		// Slide-in transition played when this screen closes.
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}
		

	@SuppressWarnings("unchecked")
	@Override
	public void taskCompleted(Map<String, ?> resultMap){
		
		// 実行
		String taskMode = (String) resultMap.get("TASK_MODE");
		if (debug>2) Log.v("HOGE", "taskMode="+taskMode+"@"+getClass().getSimpleName());

		// 処理
		if("TASK_MODE_BLE_DATA_RECEIVED".equals(taskMode)) {

			// RESULT maps device keys to reply strings; the "TIME" entry is removed first so the
			// loop below sees only device keys.
			Map<String, Object> resultsMap = (Map<String, Object>) resultMap.get("RESULT");
			if (resultsMap!=null) {
				Long startTime = (Long) resultsMap.remove("TIME");
				if (debug>2) Log.v("HOEG", "time : "+startTime);

				Iterator<Map.Entry<String, Object>> iterator = resultsMap.entrySet().iterator(); 
				while (iterator.hasNext()) {
					Map.Entry<String, Object> entry = iterator.next();
					String key = entry.getKey();

					// Values that are neither null nor String are skipped.
					if (entry.getValue() == null || entry.getValue() instanceof String) {

						String val = (String) entry.getValue();

						// An empty reply is treated as a timeout: the existing entry is marked
						// DEVICE_STATUS_TIMEOUT, which makes deviceSelected ignore it.
						if (FenvaDorUtil.isNullOrNone(val)) {
							// タイムアウト時の処理
							KeyValueEntry deviceEntry = getDeviceEntry(key);
							if (deviceEntry!=null) {
								deviceEntry.optionMap.put("DEVICE_STATUS", "DEVICE_STATUS_TIMEOUT");
							}
						}
						else {
							// Dummy keys add a dummy device built from the address derived from
							// the key; real devices are added only for a reply that passes the IDN
							// check.
							if (AppUtil.isDummyManagementKey(key)) {
								addDevice(key, AppUtil.getDummyDevice(AppUtil.getDummyAddressByManagementKey(key)));
							}
							else {
								if (AppUtil.isValidIdnResult(val)) {
									addDevice(key, AppUtil.getDevice(null, val));
								}
							}
						}
					}
				}

				// The adapter is notified once, after all keys have been handled.
				deviceListAdapter.notifyDataSetChanged();
				deviceListView.invalidate();
			}
		}

		else if("com.syverel.dpm.ble.ACTION_BLE_READ_REMOTE_RSSI".equals(taskMode)) {
			// For RSSI reports RESULT holds the BluetoothDevice and URI holds the int RSSI. The
			// address finds the per-device manager, whose managementKey finds the list entry, and
			// the converted strength is stored there.
			BluetoothDevice bluetoothDevice = (BluetoothDevice) resultMap.get("RESULT");
			String address = bluetoothDevice.getAddress();
			int rssi = (Integer) resultMap.get("URI");
			if (debug>2) Log.v("HOGE", ""+rssi+" @ "+address);
			BluetoothLeManager bluetoothLeManager = bleManager.getBluetoothLeManager(address);
			if (bluetoothLeManager!=null) {
				KeyValueEntry entry = getDeviceEntry(bluetoothLeManager.managementKey);
				if (debug>2) Log.v("HOGE", "entry="+entry);
				if (entry!=null) {
					entry.optionMap.put("rf_strength", AppUtil.rssi2strength(rssi));
					if (debug>2) Log.v("HOGE", "rf_strength="+entry.optionMap.get("rf_strength"));
					((DynamicListView) findViewById(R.id.DeviceListView)).invalidateViews();
				}
			}
		}

		else {
			// Every other task mode is left to the base class.
			super.taskCompleted(resultMap);
		}
	}

	@Override
	public void initBleManager() {

		// The adapter's own item list is passed to the manager and to the driver.
		final List<KeyValueEntry> deviceList = deviceListAdapter.getItems();

		// マネージャ初期化
		bleManager = GennectCrossConnectionManager.getInstance(getApplicationContext(), this, deviceList);

		GennectCrossConnectionDriver connectionDriver = new GennectCrossConnectionDriver(bleManager);
		connectionDriver.initBluetoothLeList(deviceList);
		// The SCPI identification query, ended with CR LF; taskCompleted checks the replies with
		// isValidIdnResult.
		connectionDriver.setCommand("*IDN?\r\n");

		// マネージャに紐づけ
		bleManager.setGennectCrossConnectionDriver(connectionDriver);
		// Turns on RSSI reading, which feeds the rf_strength values that device selection
		// requires.
		bleManager.readRssi = true;

		// 接続ドライバに紐づけ
		setConnectionDriver(connectionDriver);

	}
	
	/**
	 * Returns a manual entry that needs no connected device.
	 */
	@Override
	protected void onClickActionButton() {
		
		Map deviceMap = new HashMap();
		// Without a measurement the entry is named "" with model "manual" and an empty serial.
		if (measurementData==null) {
			deviceMap.put("instrument", "");
			deviceMap.put("model", "manual");
			deviceMap.put("serial", "");
		}
		else {
			String drawing_model = (String) measurementData.get("drawing_model");
			String drawing_serial = (String) measurementData.get("drawing_serial");
			String drawing_instrument = (String) measurementData.get("drawing_instrument");
			String drawing_maker = (String) measurementData.get("drawing_maker");
			String drawing_name = null;
			// With no instrument name the name is model#serial, e.g. "A1" and "7" give "A1#7".
			// Both empty ("#") or both null ("null#null") give "", while one missing value stays
			// in the name, as in "A1#null".
			if (FenvaDorUtil.isNullOrNone(drawing_instrument)) {
				drawing_name = drawing_model+"#"+drawing_serial;
				if ("#".equals(drawing_name) || "null#null".equals(drawing_name)) {
					drawing_name = "";
				}
			}
			else {
				drawing_name = drawing_instrument;
			}
			deviceMap.put("instrument", drawing_name);
			deviceMap.put("model", drawing_model);
			deviceMap.put("maker", drawing_maker);
			deviceMap.put("serial", drawing_serial);
		}

		try {
			// The key is "" and the value is the built name; if building the entry throws, the
			// screen stays open and no result is set.
			KeyValueEntry entry = new KeyValueEntry("", (String) deviceMap.get("instrument"));
			entry.optionText = AppUtil.map2json2text(deviceMap);
			Intent intent = getIntent();
			intent.putExtra("EXTRA_ENTRY", entry);
			if (measurementData!=null) {
				intent.putExtra("EXTRA_MEASUREMENT", measurementData);
			}
			setResult(RESULT_OK, intent);
			finish();
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			
		} catch (Exception e) {
		}
	}

	@Override
	protected int getContentViewResourceId() {
		return R.layout.function_drawing_select_device;
	}

	@Override
	protected String getFunction() {
		return "function_drawing";
	}
	
}
