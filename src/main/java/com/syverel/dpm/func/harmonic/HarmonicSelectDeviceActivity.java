/*
 * Lets the user pick a BLE instrument for the harmonic function, then checks the instrument's
 * state before opening the harmonic screen. initView builds the shared BLE manager and the
 * connection driver, which starts polling with "*IDN?". Replies arrive in taskCompleted, which
 * marks silent devices as timed out, adds devices that give valid IDN answers, and stores a
 * strength value derived from RSSI. Selecting a row sets the driver's target key and switches the
 * command to a status query for that device. The status reply either shows an alert or starts
 * HarmonicActivity, and the command then goes back to "*IDN?". When measurementData carries an id,
 * only the model and serial it was saved with can be chosen.
 */
package com.syverel.dpm.func.harmonic;

import android.app.AlertDialog;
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

import java.util.List;
import java.util.Map;
import java.util.Set;

public class HarmonicSelectDeviceActivity extends FunctionSelectDeviceActivity {

	/**
	 * Values above 2 turn on the verbose logging checks below; at 3 they are all on.
	 */
	private int debug = 3;

	protected MeasurementData measurementData = null;
	protected HarmonicSelectDeviceConnectionDriver connectionDriver = null;

	/**
	 * 画面初期化<br/>
	 */
	@Override
	protected void initView() {
		super.initView();

        // initBleManager reads deviceListAdapter's items, so the adapter must already exist when
        // this runs.
        initBleManager();

        deviceListView = (DynamicListView)findViewById(R.id.DeviceListView);
        deviceListView.setDragEnabled(false);
        
		Intent intent = getIntent();
		if(intent != null){
			// Stays null when the extra is absent; every later use checks for null first.
			measurementData = intent.getParcelableExtra("EXTRA_MEASUREMENT");			
		}
	}

	/**
	 * 選択出来ない装置の選択時ダイアログ
	 */
	private void showCanNotSelectDeviceConfirmDialog(String model, String instrument){
		// Without measurement data that has an id there is nothing to compare against, so no
		// dialog is shown.
		if(measurementData == null){
			return;
		}
		if(FenvaDorUtil.isNullOrNone(measurementData.getMeasurementId())){
			return;
		}

		StringBuilder message = new StringBuilder();
		message.append(getResources().getString(R.string.function_harmonic_can_not_select_device_dialog_message));
		message.append("\n");
		message.append(model);
		// The instrument name gets its own line only when it is non-empty and differs from the
		// model text. If both are "X#1", the message has a single device line.
		if(!FenvaDorUtil.isNullOrNone(instrument)){
			if(!instrument.equals(model)){
				message.append("\n");
				message.append(instrument);
			}
		}

		new AlertDialog.Builder(this)
		.setTitle(R.string.common_confirm)
		.setMessage(message.toString())
		.setPositiveButton(R.string.common_ok, null)
		.show();
	}


	/**
	 * デバイスの選択時処理<br/>
	 * 切断中、タイムアウトの装置は選択不可<br/>
	 * IDNを確認済みで電波強度を取得出来た装置のみ選択可能とする
	 */
	@Override
	protected void deviceSelected(KeyValueEntry entry, String uri) {
		if(debug > 2){
			Log.v("HOGE", "entry="+entry.key+":"+entry.value+"@"+uri);
		}
		// Only the "selected" URI selects a device; any other value falls to the toast branch.
		if("selected".equals(uri)){
			String deviceStatus = (String)entry.optionMap.get("DEVICE_STATUS");
			// Rows marked disconnected, or marked timed out by taskCompleted, ignore taps.
			if("DEVICE_STATUS_DISCONNECTED".equals(deviceStatus)
			|| "DEVICE_STATUS_TIMEOUT".equals(deviceStatus)){
				return;
			}

			String rfStrength = (String)entry.optionMap.get("rf_strength");

			// IDNチェック
			String idn = (String)entry.optionMap.get("IDN");
			// rf_strength is filled only by the RSSI callback in taskCompleted, so a device cannot
			// be chosen until its IDN check passed and its signal was read.
			if(!"yes".equals(idn) || FenvaDorUtil.isNullOrNone(rfStrength)){
				return;
			}

			// 計測データ設定時に選択出来る装置を制限
			if(measurementData != null && !FenvaDorUtil.isNullOrNone(measurementData.getMeasurementId())){
				// Builds "model#serial" from the saved data, with null parts as "", and compares
				// it with the row's model and serial joined the same way. For example, saved "A"
				// and "7" give "A#7".
				StringBuilder model = new StringBuilder();
				model.append(FenvaDorUtil.replaceIfTxt((String)measurementData.get("harmonic_model"), null, ""));
				model.append("#");
				model.append(FenvaDorUtil.replaceIfTxt((String)measurementData.get("harmonic_serial"), null, ""));
				String deviceModel = (String)entry.optionMap.get("model");
				String deviceSerial = (String)entry.optionMap.get("serial");
				if(!model.toString().equals(deviceModel + "#" + deviceSerial)){
					// 該当計測データを保存した装置と選択装置が異なる時は選択不可とする
					String instrument = FenvaDorUtil.replaceIfTxt((String)measurementData.get("harmonic_instrument"), null, "");
					showCanNotSelectDeviceConfirmDialog(model.toString(), instrument);
					return;
				}
			}

			// 詳細タスクへ遷移する
			if(HarmonicUtil.isCM4001((String)entry.optionMap.get("model"))){
				connectionDriver.setTargetManagementKey(BluetoothLeManager.createManagementKey(entry.optionMap));
				connectionDriver.setCommand(":BLE:EVT:STAT?\r\n");
			}else{
				connectionDriver.setTargetManagementKey(BluetoothLeManager.createManagementKey(entry.optionMap));
				connectionDriver.setCommand(":HOK:STAT?\r\n");
			}
		}
		else{
			// Any URI other than "selected" only shows a toast.
			FenvaDorAndroidUtil.showToast(getApplicationContext(), "developing : " + uri);
		}
	}

	/**
	 * 高調波の測定画面を起動します
	 * @param entry 接続装置
	 */
	private void startHarmonicActivity(KeyValueEntry entry){
		// Prevents a second launch once this screen is already closing.
		if(this.isFinishing()){
			return;
		}
		bleManager.isFinishing = true;
		Intent intent = new Intent(getApplicationContext(), HarmonicActivity.class);
		intent.putExtra("EXTRA_REFERRER", "function_harmonic");
		if(measurementData != null){
			intent.putExtra("EXTRA_MEASUREMENT", measurementData);	
		}
		intent.putExtra("EXTRA_DEVICE", entry);	
		startActivity(intent);
		// Finishing here keeps this selection screen out of the back stack behind the harmonic
		// screen.
		finish();
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}


	/**
	 * タスク完了時のコールバック<br/>
	 * IDN、状態確認コマンドの結果やRSSIの取得結果が入ってくる<br/>
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void taskCompleted(Map<String, ?> map) {
		String taskMode = (String)map.get("TASK_MODE");
		if(debug > 2){
			Log.v("HOGE","taskMode="+taskMode+"@"+this.getClass().getSimpleName());
		}

		KeyValueEntry kve = null;
		// Carries the per-device IDN replies collected by the driver's setResultMap.
		if("TASK_MODE_BLE_DATA_RECEIVED".equals(taskMode)){
			Map<String,Object> resultMap = (Map<String,Object>)map.get("RESULT");
			if(resultMap != null){

				// 取得時刻
				Long time = (Long)resultMap.remove("TIME");
				if(debug > 2){
					Log.v("HOEG", "time : " + time);
				}

				// 結果行のループ
				Set<Map.Entry<String,Object>> entrySet = resultMap.entrySet();
				for(Map.Entry<String,Object> entry : entrySet){
					String managementKey = entry.getKey();
					Object value = entry.getValue();
					// Non-entry values are skipped, but null values pass through and count as "no
					// result".
					if(value != null && !(value instanceof KeyValueEntry)){
						continue;
					}

					kve = (KeyValueEntry)entry.getValue();
					String result = null;
					if(kve != null){
						result = kve.optionText.trim();
					}
					Log.v("HOGE", "result="+result);
					// An empty reply marks the device timed out, and a valid IDN adds it. Any
					// other text leaves the list unchanged.
					if(FenvaDorUtil.isNullOrNone(result)){
						// 結果がない
						KeyValueEntry deviceEntry = getDeviceEntry(managementKey);
						if(deviceEntry != null){
							deviceEntry.optionMap.put("DEVICE_STATUS", "DEVICE_STATUS_TIMEOUT");
						}
					}else if(AppUtil.isValidIdnResult(result)){
						// idnチェックでOKが返った時のみ追加する
						addDevice(managementKey, AppUtil.getDevice(null, result));						
					}
				}

				// Status changes made in place and added rows become visible only after this
				// refresh.
				deviceListAdapter.notifyDataSetChanged();
				deviceListView.invalidate();
			}

		}else if(":BLE:EVT:STAT?\r\n".equals(taskMode)){

			String managementKey = connectionDriver.getTargetManagementKey(); 

			@SuppressWarnings("unchecked")
			Map<String, KeyValueEntry> resultMap = (Map<String, KeyValueEntry>)map.get("RESULT");
			Log.v("HOGE", "resultMap="+resultMap);

			// No entry for the target means the chosen device gave no reply, so the selection is
			// dropped.
			kve = resultMap.get(managementKey);

			if(kve == null){
				connectionDriver.setTargetManagementKey(null);
			}else{
				// イベント記録中は高調波機能を利用出来ない
				String answer = kve.optionText.trim();
				// Any answer other than "3" opens the harmonic screen.
				if("3".equals(answer)){
					FenvaDorAndroidUtil.showAlertDialog(HarmonicSelectDeviceActivity.this, null
							, getString(R.string.function_not_available_with_event_recording_message));
				}else{

					KeyValueEntry deviceEntry = getDeviceEntry(managementKey);
					if(deviceEntry != null){
						startHarmonicActivity(deviceEntry);
					}
				}
			}

			// Polling always returns to IDN queries afterwards, whether or not the screen was
			// started.
			connectionDriver.setCommand("*IDN?\r\n");
			
		}else if(":HOK:STAT?\r\n".equals(taskMode)){

			String managementKey = connectionDriver.getTargetManagementKey(); 

			@SuppressWarnings("unchecked")
			Map<String, KeyValueEntry> resultMap = (Map<String, KeyValueEntry>)map.get("RESULT");
			Log.v("HOGE", "resultMap="+resultMap);

			kve = resultMap.get(managementKey);

			if(kve == null){
				connectionDriver.setTargetManagementKey(null);
			}else{
				// 測定中の時は高調波機能を利用出来ない
				String status = kve.optionText.trim();
				// A BUSY status reuses the same unavailable message as the event-recording case.
				if("BUSY".equals(status)){
					FenvaDorAndroidUtil.showAlertDialog(HarmonicSelectDeviceActivity.this, null
							, getString(R.string.function_not_available_with_event_recording_message));
				}else{

					KeyValueEntry deviceEntry = getDeviceEntry(managementKey);
					if(deviceEntry != null){
						startHarmonicActivity(deviceEntry);
					}
				}
			}

			connectionDriver.setCommand("*IDN?\r\n");

		}else if("com.syverel.dpm.ble.ACTION_BLE_READ_REMOTE_RSSI".equals(taskMode)){
			BluetoothDevice device = (BluetoothDevice)map.get("RESULT");
			String deviceAddress = device.getAddress();
			// URI holds the RSSI reading as an Integer; rssi2strength turns it into the
			// rf_strength text that deviceSelected requires.
			int uri = (Integer)map.get("URI");
			if(debug > 2){
				Log.v("HOGE", uri + " @ " + deviceAddress);
			}
			BluetoothLeManager bluetoothLeManager = bleManager.getBluetoothLeManager(deviceAddress);
			if(bluetoothLeManager != null){
				// The device address is mapped to its manager to find the management key that
				// identifies the list row.
				KeyValueEntry deviceEntry = getDeviceEntry(bluetoothLeManager.managementKey);
				if(debug > 2){
					Log.v("HOGE", "entry=" + deviceEntry);
				}
				if(deviceEntry != null){
					deviceEntry.optionMap.put("rf_strength", AppUtil.rssi2strength(uri));
					if(debug > 2){
						Log.v("HOGE", "rf_strength=" + deviceEntry.optionMap.get("rf_strength"));
					}
					DynamicListView deviceListView = (DynamicListView)findViewById(R.id.DeviceListView); 
					// Rows are redrawn so the new strength is shown.
					deviceListView.invalidateViews();
				}
			}
		}else{
			// All other task modes are handled by the base screen.
			super.taskCompleted(map);
		}
	}

	/**
	 * コネクションドライバ設定処理
	 */
	@Override
	public void initBleManager(){

		// The adapter's item list is handed to both the manager and the driver as their device
		// list.
		List<KeyValueEntry> bluetoothLeList = deviceListAdapter.getItems();

        bleManager = GennectCrossConnectionManager.getInstance(getApplicationContext(), this, bluetoothLeList);

        connectionDriver = new HarmonicSelectDeviceConnectionDriver(bleManager);
        connectionDriver.initBluetoothLeList(bluetoothLeList);
        // The first command is the IDN query that discovers and validates devices.
        connectionDriver.setCommand("*IDN?\r\n");

        bleManager.setGennectCrossConnectionDriver(connectionDriver);

        // RSSIの取得有無
        bleManager.readRssi = true;

        // Registers the driver with the base screen as well as with the manager.
        setConnectionDriver(connectionDriver);
	}

	/**
	 * 戻る時の画面遷移アニメーションを設定する
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();

		// Set after super.onBackPressed so the return slides in the opposite direction to
		// startHarmonicActivity.
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}

	@Override
	protected String getFunction() {
		// Same key that startHarmonicActivity passes as EXTRA_REFERRER.
		return "function_harmonic";
	}
	
}
