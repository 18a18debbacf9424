/*
 * Lets the user pick Bluetooth LE instruments for the HIDSET function and passes the picked
 * entries to HidSetListActivity. initView reads the referrer and calls initBleManager.
 * initBleManager connects the connection manager to a HidSetSelectDeviceConnectionDriver that
 * shares bleFirmVerMap with this screen. Poll results come back through taskCompleted, which sends
 * identification replies to addDevice. addDevice copies a matching entry from connectionDeviceList
 * into the adapter's list only after the driver has stored that device's firmware version, and
 * marks the entry as supported or not. RSSI readings, the first-run dialog result and action-bar
 * back also come in through taskCompleted.
 */
package com.syverel.dpm.func.hidset;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.activity.result.ActivityResultLauncher;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.DeviceListActivity;
import com.syverel.dpm.FunctionSelectDeviceActivity;
import com.syverel.dpm.R;
import com.syverel.dpm.ble.BluetoothLeManager;
import com.syverel.dpm.ble.GennectCrossConnectionManager;
import com.syverel.dpm.view.DynamicListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * HIDSET 機能用機器選択
 */
public class HidSetSelectDeviceActivity extends FunctionSelectDeviceActivity {
	/**
	 * Log threshold: a value above 2 turns on the verbose logs in this class, and a value above 1
	 * turns on the dump of the selected list in onClickActionButton.
	 */
	private int debug = 3;
	
	/** 接続コネクションドライバインスタンス */
	protected HidSetSelectDeviceConnectionDriver connectionDriver = null;

	/** ファームウエアバージョン保管 */
	protected Map<String, String> bleFirmVerMap = new HashMap<String, String>();

	/** プログレスBLE接続用機器リスト */
	protected List<KeyValueEntry> connectionDeviceList = new ArrayList<KeyValueEntry>();
	
	/** 選択合格機器リスト */
	protected List<KeyValueEntry> hidsetDeviceList = new ArrayList<KeyValueEntry>();
	
	/** リファラー */
	protected String referrer = null;
	
	/**
	 * Makes the back arrow visible in the custom view returned by AppUtil.initActionBar, and
	 * returns true so the bar counts as set up.
	 */
	@Override
	protected boolean initActionBar() {
		// 戻る
		View mCustomView = AppUtil.initActionBar(this, null, this).getCustomView();
		mCustomView.findViewById(R.id.ActionBarBackImageView).setVisibility(View.VISIBLE);
		return true;
	}
	
	@Override
	protected void initView() {
		super.initView();
		
		Intent intent = getIntent();
		if (intent != null) {
			// The referrer decides what happens on leaving: only "device_list" makes this screen
			// start DeviceListActivity again, both on action-bar back and on return from the list
			// screen.
			referrer = intent.getStringExtra("EXTRA_REFERRER");
		}
		
		// Fills connectionDeviceList and creates the driver; addDevice later looks up new rows in
		// that list by management key.
		initBleManager();
		
		deviceListView = (DynamicListView) findViewById(R.id.DeviceListView);
		deviceListView.setDragEnabled(false);
		
		findViewById(R.id.DeviceActionLinearLayout).setVisibility(View.VISIBLE);
		((Button) findViewById(R.id.ActionButton)).setText(R.string.function_hidset_button_select);
		
		// The first-run dialog keeps appearing until the user confirms it with its hide-next-time
		// box checked; taskCompleted stores this flag on TASK_MODE_CONFIRM_COMPLETED.
		boolean isConfirmed = FenvaDorAndroidUtil.getPreferenceValue(this, "PREF_FUNCTION_HIDSET_SELECT_CONFIRMED", false);
		if (!isConfirmed) {
			// 初回実行時のメッセージ
			HidSetSelectDialogFragment.newInstance(getString(R.string.function_hidset_select_confirm_dialog_message))
										.show(getSupportFragmentManager(), "DrawingSetLuxModeDialog");
		}
	}
	
	/**
	 * Handle device acting
	 *
	 * @param entry
	 * @param uri
	 */
	@Override
	protected void deviceSelected(KeyValueEntry entry, String uri) {
		if (debug > 2) Log.v("HOGE", "entry=" + entry.key + ":" + entry.value + "@" + uri);
		// Only a "selected" tap on a row that addDevice flagged "ok" toggles that row. Rows
		// flagged "ng", or not yet flagged, stay as they are, which matches the disabled look the
		// adapter gives them.
		if ("selected".equals(uri)) {
			// 機器の選択
			if ("ok".equals(entry.optionMap.get(":BLE:FIRM:VER?\r\n"))) {
				// HIDSET 対応機器
				entry.isSelected = !entry.isSelected;
			}
		} else {
			// other
			FenvaDorAndroidUtil.showToast(getApplicationContext(), "developing : " + uri);
		}
	}

	/**
	 * ボタンクリック
	 */
	@Override
	protected void onClickActionButton() {
		// Collects only the checked rows of hidsetDeviceList, the list the adapter was built on.
		// An empty selection still opens the list screen, with an empty list.
		ArrayList<KeyValueEntry> deviceList = new ArrayList<KeyValueEntry>();
		for (int i = 0; i < hidsetDeviceList.size(); i++) {
			KeyValueEntry device = hidsetDeviceList.get(i);
			if (device.isSelected) {
				deviceList.add(device);
			}
		}
		
		if (debug > 1) HidSetUtil.debugDeviceList(deviceList);
		
		Intent newIntent = new Intent(getApplicationContext(), HidSetListActivity.class);
		
		newIntent.putExtra("EXTRA_REFERRER", "select_device");
		newIntent.putExtra("EXTRA_DEVICE", deviceList);

		// Uses the launcher that initActivityResultLauncher registered under REQUEST_HIDSET_LIST.
		ActivityResultLauncher<Intent> activityResultLauncher = activityResultLauncherMap.get(AppUtil.REQUEST_HIDSET_LIST);
		activityResultLauncher.launch(newIntent);
	}
	
	/**
	 * register an ActivityResultLauncher
	 */
	@Override
	protected void initActivityResultLauncher() {
		activityResultLauncherMap.put(AppUtil.REQUEST_HIDSET_LIST, getActivityResultLauncher(AppUtil.REQUEST_HIDSET_LIST));
	}
	
	/** 
	 * BLEマネージャー結果取得
	 */
	@Override
	public void taskCompleted(Map<String, ?> result) {
		String mode = (String) result.get("TASK_MODE");
		if (debug > 2) Log.v("HOGE", "taskMode=" + mode + "@" + getClass().getSimpleName());

		// Closes this screen with the slide-right animation. DeviceListActivity is reopened only
		// when this screen was entered with the referrer "device_list".
		if ("TASK_MODE_BACK_FROM_ACTION_BAR".equals(mode)) {
			// 戻る：ホーム
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			
			if ("device_list".equals(referrer)) {
				// デバイス・リスト
				Intent newIntent = new Intent(getApplicationContext(), DeviceListActivity.class);
				startActivity(newIntent);
			}
		} else if ("TASK_MODE_CONFIRM_COMPLETED".equals(mode)) {
			// ダイアログ終了
			String resultTag = (String) result.get("URI");
			Boolean isChecked = (Boolean) result.get("RESULT");

			// Only a checked box stores the flag. Leaving the box unchecked writes nothing, so the
			// dialog appears again on the next visit.
			if ("hide_at_nexttime".equals(resultTag)) {
				if ((isChecked != null) && (isChecked == true)) {
					FenvaDorAndroidUtil.setPreferenceValue(this, "PREF_FUNCTION_HIDSET_SELECT_CONFIRMED", true);
				}
			}
		} else if ("TASK_MODE_BLE_DATA_RECEIVED".equals(mode)) {
			// Values are keyed by each device's management key, as the driver's setResultMap
			// builds them.
			Map<String, Object> resultMap = (Map<String, Object>) result.get("RESULT");
			if (resultMap != null) {
				// TIME is taken out so the loop sees only per-device entries; devices with no
				// result were stored as null and are marked as timed out below.
				Long readTime = (Long) resultMap.remove("TIME");
				if (debug > 2) Log.v("HOGE", "time : " + readTime);
							
				Set<Map.Entry<String, Object>> tmpEntrys = resultMap.entrySet();
				for (Map.Entry<String, Object> tmpEntry : tmpEntrys) {
					String key = tmpEntry.getKey();
					// Values that are neither null nor a KeyValueEntry are skipped. A null value
					// passes through so that it can count as a timeout.
					if (tmpEntry.getValue() != null && !(tmpEntry.getValue() instanceof KeyValueEntry)) {
						// 次
						continue;
					}
					
					KeyValueEntry entry = (KeyValueEntry) tmpEntry.getValue();
					String resultValue = entry != null ? entry.optionText.trim() : null;
					Log.v("HOGE", "result=" + resultValue);
					Log.v("HOGE", "bleFirmVerMap=" + bleFirmVerMap);
					
					// A reply that isNullOrNone accepts marks the listed device as timed out, and
					// the adapter then shows the rf_strength_4 icon. A reply that fails
					// isValidIdnResult changes nothing.
					if (FenvaDorUtil.isNullOrNone(resultValue)) {
						// 機器タイムアウト
						KeyValueEntry deviceEntry = getDeviceEntry(key);
						if (deviceEntry != null) {
							deviceEntry.optionMap.put("DEVICE_STATUS", "DEVICE_STATUS_TIMEOUT");
						}
					} else if (AppUtil.isValidIdnResult(resultValue)) {
						// product identification
						Map<String, String> deviceInfo = AppUtil.getDevice(null, resultValue);
						addDevice(key, deviceInfo);
					}
				}

				// Refreshes once after the whole batch, so new rows and timeout marks appear
				// together.
				deviceListAdapter.notifyDataSetChanged();
				deviceListView.invalidate();
			}
		} else if ("com.syverel.dpm.ble.ACTION_BLE_READ_REMOTE_RSSI".equals(mode)) {
			// In this mode RESULT holds the BluetoothDevice and URI holds the RSSI as an Integer.
			BluetoothDevice device = (BluetoothDevice) result.get("RESULT");
			String address =device.getAddress();
			int rssi = (Integer) result.get("URI");
			
			if (debug > 2) Log.v("HOGE", rssi + " @ " + address);
	
			// Maps the address back to its manager, whose managementKey finds the row. Readings
			// for devices with no manager or no row are dropped.
			BluetoothLeManager bleManager = this.bleManager.getBluetoothLeManager(address);
			if (bleManager != null) {
				KeyValueEntry entry = getDeviceEntry(bleManager.managementKey);
				if (debug > 2) Log.v("HOGE", "entry=" + entry);
				if (entry != null) {
					// The adapter draws this strength only for rows whose IDN is "yes" and that
					// are not disconnected or timed out.
					entry.optionMap.put("rf_strength", AppUtil.rssi2strength(rssi));
					
					if (debug > 2) Log.v("HOGE", "rf_strength=" + entry.optionMap.get("rf_strength"));
					((DynamicListView) findViewById(R.id.DeviceListView)).invalidateViews();
				}
			}
		} else {
			// Every other mode goes to the base class, including the driver's firmware-version
			// notification, whose mode is the firmware query string.
			super.taskCompleted(result);
		}
	}
	
	/**
	 * 装置追加（機能選択装置用）
	 * 
	 * @param key : 管理キー
	 * @param deviceInfo : 装置情報
	 * @return true:追加完了 <br/>
	 */
	@Override
	public synchronized boolean addDevice(String key, Map deviceInfo) {
		// First pass: if the device is already in the adapter list, only its status is cleared, so
		// repeated identification replies never add a duplicate row.
		List<KeyValueEntry> deviceList = deviceListAdapter.getItems();
		int size = deviceList.size();
		boolean isLoaded = false;
		// 認証済みデバイスに存在する場合登録済みとする
		for (int i = 0; i < size; i++) {
			KeyValueEntry entry = deviceList.get(i);
			String entryManagementKey = BluetoothLeManager.createManagementKey(entry.optionMap);
			if (!FenvaDorUtil.isNullOrNone(entryManagementKey)) {
				if (entryManagementKey.equals(key)) {
					isLoaded = true;
					entry.optionMap.remove("DEVICE_STATUS");
					break;
				}
			}
		}
		
		if (isLoaded) {
			return true;
		}
		
		// Second pass: the new row must be one of the entries handed to the connection manager; an
		// unknown key returns false and nothing is added.
		KeyValueEntry deviceEntry = null;
		for (int index = 0; index < connectionDeviceList.size(); index++) {
			KeyValueEntry entry = connectionDeviceList.get(index);
			String entryManagementKey = BluetoothLeManager.createManagementKey(entry.optionMap);
			if (FenvaDorUtil.isNullOrNone(entryManagementKey)) {
				// 次
				continue;
			}
			
			if (entryManagementKey.equals(key)) {
				deviceEntry = entry;
				break;
			}
		}
		
		Log.v("HOGE", "******* deviceEntry : " + deviceEntry);
		Log.v("HOGE", "******* bleFirmVerMap : " + bleFirmVerMap);
		
		if (deviceEntry == null) {
			return false;
		}
		
		Log.v("HOGE", "******* deviceEntry : " + deviceEntry);
		String address = (String)deviceEntry.optionMap.get("address");
		// Returns false until the driver has stored this address's firmware version. The device is
		// then added on a later identification reply instead.
		if (!bleFirmVerMap.containsKey(address)) {
			return false;
		}
		
		String firmVer = bleFirmVerMap.get(address);
		
		// New rows start unchecked. IDN "yes" lets the adapter show signal strength, and the
		// "ok"/"ng" value under the firmware-query key decides whether the row can be selected.
		deviceEntry.isSelected = false;
		deviceEntry.optionMap.putAll(deviceInfo);
		deviceEntry.optionMap.put("IDN", "yes");
		if (HidSetUtil.isHidSetSupported(firmVer)) {
			deviceEntry.optionMap.put(":BLE:FIRM:VER?\r\n", "ok");
		} else {
			deviceEntry.optionMap.put(":BLE:FIRM:VER?\r\n", "ng");
		}
		deviceEntry.optionMap.remove("DEVICE_STATUS");
		
		deviceList.add(deviceEntry);
		return true;
	}
	
	/**
	 * アダプター初期化
	 */
	@Override
	protected void initDeviceListAdapter(List<KeyValueEntry> list) {
		// The list argument is ignored: the adapter is always built on hidsetDeviceList, which
		// starts empty, and the row layout is the checkbox layout.
		deviceListAdapter = new HidSetSelectDeviceAdapter(this, R.layout.device_check_list_view, hidsetDeviceList, null);
		deviceListAdapter.setAutoSave(false);
	}
	
	/**
	 * マネージャー初期化
	 */
	@Override
	public void initBleManager() {
		// The entries from getDeviceList are the devices passed to the connection manager. The
		// driver and this screen share bleFirmVerMap, so addDevice can see the versions the driver
		// records.
		connectionDeviceList.addAll(getDeviceList());
		
		bleManager = GennectCrossConnectionManager.getInstance(getApplicationContext(), this, connectionDeviceList);
		connectionDriver = new HidSetSelectDeviceConnectionDriver(bleManager, bleFirmVerMap);
		connectionDriver.initBluetoothLeList(connectionDeviceList);
		connectionDriver.setCommand("*IDN?\r\n");
		bleManager.setGennectCrossConnectionDriver(connectionDriver);
		bleManager.readRssi = true;
		setConnectionDriver(connectionDriver);
	}

	/**
	 * 戻る
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
		// Plays the same slide-right animation as action-bar back.
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}
	
	/**
	 * 画面復帰
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		onMyActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * 画面復帰
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	@Override
	protected void onMyActivityResult(int requestCode, int resultCode, Intent data) {
		if (debug > 2) Log.v("HOGE", "onActivityResult(" + requestCode + " : " + resultCode + ")");

		// On return from the HIDSET list, HidSetUtil.shouldFinish is called. For the "device_list"
		// referrer, DeviceListActivity is reopened, as on action-bar back.
		if (requestCode == AppUtil.REQUEST_HIDSET_LIST) {
			// HIDSET リストからの復帰
			HidSetUtil.shouldFinish(this, true);
			if ("device_list".equals(referrer)) {
				Intent newIntent = new Intent(getApplicationContext(), DeviceListActivity.class);
				startActivity(newIntent);
			}
		}
	}
	
	/**
	 * get current Function
	 * 
	 * @return
	 */
	@Override
	protected String getFunction() {
		// Function id reported to the base class for this screen.
		return "function_hidset";
	}
}
