package com.syverel.dpm;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.adapter.DeviceListAdapter;
import com.syverel.dpm.ble.BluetoothLeManager;
import com.syverel.dpm.ble.DeviceListConnectionDriver;
import com.syverel.dpm.ble.GennectCrossConnectionManager;
import com.syverel.dpm.cloud.CloudUtil;
import com.syverel.dpm.device.DeviceBlackListActivity;
import com.syverel.dpm.device.DeviceDeleteConfirmDialogFragment;
import com.syverel.dpm.device.DeviceDownloadListActivity;
import com.syverel.dpm.device.DeviceUploadListActivity;
import com.syverel.dpm.firmware.DeviceFirmwareUpdateActivity;
import com.syverel.dpm.firmware.DeviceHprgUpdateActivity;
import com.syverel.dpm.func.hidset.HidSetSelectDeviceActivity;
import com.syverel.dpm.view.DynamicListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Device list: the registered meters with their state. A scan finds meters; each one that answers
 * *IDN? is registered (unless it is on the black list), and the DeviceListConnectionDriver then
 * walks its update queries, so that a newer firmware on the phone shows a badge. A row opens the
 * name edit, its buttons delete (optionally black-listing) or disconnect the meter, and the badge
 * starts the firmware update. The order is changed by dragging; the list is saved as it changes.
 */
public class DeviceListActivity extends AppCompatActivity implements TaskCompleteListener {
	protected int debug = 1;

	/** Prefix of the firmware file of the meters' Bluetooth module (see RecoveryDeviceListActivity). */
	protected static final String BLE_FIRMWARE_TARGET = "Z3210V";

	protected List<KeyValueEntry> devices = new ArrayList<KeyValueEntry>();
	protected DeviceListAdapter deviceListAdapter = null;
	protected DynamicListView deviceListView = null;
	protected GennectCrossConnectionManager bleManager = null;
	protected DeviceListConnectionDriver connectionDriver = null;
	protected KeyValueEntry lastDeviceEntry = null;
	protected List<KeyValueEntry> menuList = new ArrayList<KeyValueEntry>();
	protected Map<Integer, ActivityResultLauncher<Intent>> activityResultLauncherMap = new HashMap<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);
		initActivityResultLauncher();
		AppUtil.initActionBar(this, null).getCustomView().findViewById(R.id.ActionBarBackImageView).setVisibility(View.VISIBLE);

		deviceListAdapter = new DeviceListAdapter(this, R.layout.device_list_view, devices, this);
		deviceListView = (DynamicListView) findViewById(R.id.DeviceListView);
		deviceListView.setTaskCompleteListener(this);
		deviceListView.setItemList(devices);
		deviceListView.setAdapter(deviceListAdapter);

		Button reSearchButton = (Button) findViewById(R.id.ReSearchButton);
		reSearchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Meters disconnected by hand may be found again.
				bleManager.clearRemovedAddressList();
				bleManager.startScan();
			}
		});
	}

	protected void initActivityResultLauncher() {
		activityResultLauncherMap.put(AppUtil.REQUEST_DEVICE_EDIT, getActivityResultLauncher(AppUtil.REQUEST_DEVICE_EDIT));
		activityResultLauncherMap.put(AppUtil.REQUEST_DEVICE_BLACK_LIST, getActivityResultLauncher(AppUtil.REQUEST_DEVICE_BLACK_LIST));
		activityResultLauncherMap.put(AppUtil.REQUEST_DEVICE_LIST_DOWNLOAD, getActivityResultLauncher(AppUtil.REQUEST_DEVICE_LIST_DOWNLOAD));
		activityResultLauncherMap.put(AppUtil.REQUEST_FIRMWARE_VERSION_UP, getActivityResultLauncher(AppUtil.REQUEST_FIRMWARE_VERSION_UP));
		activityResultLauncherMap.put(AppUtil.REQUEST_CLOUD_LOGIN, getActivityResultLauncher(AppUtil.REQUEST_CLOUD_LOGIN));
	}

	protected ActivityResultLauncher<Intent> getActivityResultLauncher(final int requestCode) {
		return registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
			@Override
			public void onActivityResult(ActivityResult result) {
				onMyActivityResult(requestCode, result.getResultCode(), result.getData());
			}
		});
	}

	/**
	 * The stored list may have changed on another screen (download, upload, update), so it is read
	 * again and the manager is pointed at it with this screen's driver.
	 */
	@Override
	public void onResume() {
		super.onResume();
		initDeviceList();
		initBleManager();
		confirmBluetoothPermission();
	}

	/**
	 * On the first start, when the Bluetooth permission was refused, the list offers once to open
	 * the app's settings, since no meter can be found without it.
	 */
	protected void confirmBluetoothPermission() {
		if (!FenvaDorAndroidUtil.getPreferenceValue(this, AppUtil.PREF_BLUETOOTH_PERMISSON_CONFIRM_AT_DEVICE_LIST, false)
				|| AppUtil.getRequestPermissions(this, "PERMISSION_TYPE_BLUETOOTH").isEmpty()) {
			return;
		}
		FenvaDorAndroidUtil.setPreferenceValue(this, AppUtil.PREF_BLUETOOTH_PERMISSON_CONFIRM_AT_DEVICE_LIST, false);
		new AlertDialog.Builder(this)
				.setTitle(R.string.common_confirm)
				.setMessage(R.string.permission_bluetooth_request_message)
				.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AppUtil.startAppSettingsConfigActivity(DeviceListActivity.this);
					}
				})
				.setNegativeButton(R.string.common_cancel, null)
				.show();
	}

	@Override
	protected void onDestroy() {
		// Another screen may already have put its own driver on the shared manager.
		if (bleManager != null && bleManager.getDriver() == connectionDriver) {
			bleManager.setGennectCrossConnectionDriver(null);
		}
		super.onDestroy();
	}

	protected void initDeviceList() {
		deviceListAdapter.setAutoSave(false);
		deviceListAdapter.clear();
		List<KeyValueEntry> list = AppUtil.getDevices(getApplicationContext(), false);
		for (int i = 0; i < list.size(); i++) {
			deviceListAdapter.add(list.get(i));
		}
		deviceListAdapter.notifyDataSetChanged();
		deviceListAdapter.setAutoSave(true);
		findViewById(R.id.NoDeviceTextView).setVisibility(devices.isEmpty() ? View.VISIBLE : View.GONE);
	}

	/**
	 * The manager gets the stored list padded with empty slots, which meters found by the scan
	 * fill (GennectCrossConnectionManager.addBluetoothLeManager).
	 */
	protected void initBleManager() {
		List<KeyValueEntry> slots = AppUtil.getDevices(getApplicationContext(), true);
		bleManager = GennectCrossConnectionManager.getInstance(getApplicationContext(), this, slots);
		bleManager.setDevice(slots);
		bleManager.clearRemovedAddressList();
		connectionDriver = new DeviceListConnectionDriver(bleManager, "*IDN?\r\n");
		connectionDriver.initBluetoothLeList(slots);
		bleManager.setGennectCrossConnectionDriver(connectionDriver);
		bleManager.setTaskCompleteListener(this);
		bleManager.initBluetoothScan();
	}

	/**
	 * Returns the shown entry of the meter at this address, or null.
	 */
	protected KeyValueEntry getDeviceEntryByAddress(String address) {
		for (int i = 0; i < devices.size(); i++) {
			if (address != null && address.equals(devices.get(i).optionMap.get("address"))) {
				return devices.get(i);
			}
		}
		return null;
	}

	protected KeyValueEntry getDeviceEntryByManagementKey(String managementKey) {
		for (int i = 0; i < devices.size(); i++) {
			if (managementKey.equals(BluetoothLeManager.createManagementKey(devices.get(i).optionMap))) {
				return devices.get(i);
			}
		}
		return null;
	}

	/**
	 * A valid *IDN? reply ("maker,model,serial,version") marks the meter identified; a meter not
	 * yet listed is registered at the end of the list, unless it is black-listed.
	 */
	protected void registerDevice(String address, String idn) {
		if (!AppUtil.isValidIdnResult(idn)) {
			return;
		}
		Map device = AppUtil.getDevice(address, idn);
		String managementKey = BluetoothLeManager.createManagementKey(device);
		if (bleManager.isBlackList(managementKey)) {
			return;
		}
		KeyValueEntry entry = getDeviceEntryByManagementKey(managementKey);
		if (entry == null) {
			entry = new KeyValueEntry(String.valueOf(devices.size()), managementKey);
			deviceListAdapter.add(entry);
			if (debug > 0) Log.v("HOGE", "registered " + managementKey + " @ " + address);
		}
		entry.optionMap.putAll(device);
		entry.optionMap.put("IDN", "yes");
		entry.optionMap.remove("DEVICE_STATUS");
		bleManager.setManagementKeyList();
		findViewById(R.id.NoDeviceTextView).setVisibility(View.GONE);
	}

	/**
	 * Keeps each reply for the driver's query walk and follows its answers: identification,
	 * then the update checks against the firmware files on the phone.
	 */
	protected void onCommandResult(String address, KeyValueEntry result) {
		String command = result.value;
		String text = result.optionText == null ? "" : result.optionText.trim();
		connectionDriver.setDeviceCommandResult(address, command, text);
		if ("*IDN?\r\n".equals(command)) {
			registerDevice(address, text);
			KeyValueEntry entry = getDeviceEntryByAddress(address);
			if (entry != null && result.optionMap.get("rf_strength") != null) {
				entry.optionMap.put("rf_strength", result.optionMap.get("rf_strength"));
			}
		} else if (":HOK:UPDATE:IDN?\r\n".equals(command)) {
			// The reply names the running firmware, e.g. "ABCV1.23"; a newer "ABCV124.." file on
			// the phone is the update.
			String path = AppUtil.getDeviceFirmwareUpdateFilePath(this, text.replace(".", ""));
			connectionDriver.setDeviceCommandResult(address, "$DEVICE_UPDATE_FILE_PATH", path);
		} else if (":HOK:UPDATE:LEVEL?\r\n".equals(command)) {
			setDeviceUpdate(address, "hprg", connectionDriver.getDeviceCommandResult(address, "$DEVICE_UPDATE_FILE_PATH"));
		} else if (":BLE:FIRM:VER?\r\n".equals(command)) {
			KeyValueEntry entry = getDeviceEntryByAddress(address);
			if (entry != null && !"hprg".equals(entry.optionMap.get("$DEVICE_UPDATE"))) {
				setDeviceUpdate(address, "ble", AppUtil.getDeviceFirmwareUpdateFilePath(this, BLE_FIRMWARE_TARGET + text.replace(".", "")));
			}
		}
	}

	/**
	 * Shows the update badge of the meter when a firmware file newer than its own is on the phone.
	 */
	protected void setDeviceUpdate(String address, String type, String path) {
		KeyValueEntry entry = getDeviceEntryByAddress(address);
		if (entry == null || FenvaDorUtil.isNullOrNone(path)) {
			return;
		}
		entry.optionMap.put("$DEVICE_UPDATE", type);
		entry.optionMap.put("$DEVICE_UPDATE_FILE_PATH", path);
	}

	protected void deviceSelected(final KeyValueEntry entry, String uri) {
		lastDeviceEntry = entry;
		if ("selected".equals(uri)) {
			Intent intent = new Intent(getApplicationContext(), DeviceTitleEditActivity.class);
			intent.putExtra(Intent.EXTRA_TEXT, (String) entry.optionMap.get("instrument"));
			intent.putExtra("EXTRA_DATA", BluetoothLeManager.createManagementKey(entry.optionMap));
			activityResultLauncherMap.get(AppUtil.REQUEST_DEVICE_EDIT).launch(intent);
		} else if ("delete".equals(uri)) {
			DeviceDeleteConfirmDialogFragment.newInstance(getString(R.string.common_confirm), "delete",
					getString(R.string.device_list_delete_confirm_dialog_message, entry.value), false)
					.show(getSupportFragmentManager(), "DeviceDeleteConfirmDialogFragment");
		} else if ("disconnect".equals(uri)) {
			disconnectDevice(entry);
		} else if ("icon".equals(uri)) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.common_confirm)
					.setMessage(R.string.device_list_version_up_confirm_dialog_message)
					.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							startDeviceUpdate(entry);
						}
					})
					.setNegativeButton(R.string.common_cancel, null)
					.show();
		}
	}

	/**
	 * Disconnects the meter; it stays disconnected until the next search.
	 */
	protected void disconnectDevice(KeyValueEntry entry) {
		String address = (String) entry.optionMap.get("address");
		bleManager.setRemovedAddressList(address);
		bleManager.disconnect(address);
		entry.optionMap.put("DEVICE_STATUS", AppUtil.DEVICE_STATUS_DISCONNECTED);
		entry.optionMap.remove("IDN");
		deviceListView.invalidateViews();
	}

	/**
	 * Removes the meter from the list (which saves it); with blackList it is not registered again
	 * when found.
	 */
	protected void deleteDevice(KeyValueEntry entry, boolean blackList) {
		String address = (String) entry.optionMap.get("address");
		String managementKey = BluetoothLeManager.createManagementKey(entry.optionMap);
		if (blackList && !FenvaDorUtil.isNullOrNone(managementKey)) {
			List<KeyValueEntry> blackListEntries = AppUtil.getBlackList(this);
			List<String> keys = new ArrayList<String>();
			for (int i = 0; i < blackListEntries.size(); i++) {
				keys.add(blackListEntries.get(i).key);
			}
			if (!keys.contains(managementKey)) {
				keys.add(managementKey);
			}
			AppUtil.setBlackList(this, keys);
			bleManager.setBlackList();
		}
		deviceListAdapter.remove(entry);
		deviceListAdapter.notifyDataSetChanged();
		bleManager.removeManagementKey(entry);
		bleManager.setRemovedAddressList(address);
		bleManager.disconnect(address);
		connectionDriver.clearCommandResult(address);
		bleManager.setManagementKeyList();
		findViewById(R.id.NoDeviceTextView).setVisibility(devices.isEmpty() ? View.VISIBLE : View.GONE);
	}

	/**
	 * The Bluetooth module's firmware goes over the OTA service; the meter's own firmware by its
	 * update commands.
	 */
	protected void startDeviceUpdate(KeyValueEntry entry) {
		bleManager.stopScan(-1L);
		KeyValueEntry deviceEntry = new KeyValueEntry((String) entry.optionMap.get("address"), entry.value);
		try {
			deviceEntry.optionText = AppUtil.map2text(AppUtil.getDeviceMapList(java.util.Collections.singletonList(entry)).get(0));
		} catch (Exception e) {
		}
		Class<?> updateClass = "ble".equals(entry.optionMap.get("$DEVICE_UPDATE")) ? DeviceFirmwareUpdateActivity.class : DeviceHprgUpdateActivity.class;
		Intent intent = new Intent(getApplicationContext(), updateClass);
		intent.putExtra("EXTRA_DEVICE", deviceEntry);
		intent.putExtra("EXTRA_DATA", (String) entry.optionMap.get("$DEVICE_UPDATE_FILE_PATH"));
		intent.putExtra("EXTRA_REFERRER", "device_list");
		activityResultLauncherMap.get(AppUtil.REQUEST_FIRMWARE_VERSION_UP).launch(intent);
	}

	protected void onMyActivityResult(int requestCode, int resultCode, Intent data) {
		if (debug > 2) Log.v("HOGE", "onActivityResult(" + requestCode + " : " + resultCode + ")");
		if (requestCode == AppUtil.REQUEST_DEVICE_EDIT && resultCode == RESULT_OK && data != null) {
			KeyValueEntry entry = getDeviceEntryByManagementKey(FenvaDorUtil.replaceIfTxt(data.getStringExtra("EXTRA_DATA"), null, ""));
			if (entry != null) {
				String instrument = FenvaDorUtil.replaceIfTxt(data.getStringExtra(Intent.EXTRA_TEXT), null, "").trim();
				entry.optionMap.put("instrument", instrument);
				entry.value = FenvaDorUtil.isNullOrNone(instrument) ? BluetoothLeManager.createManagementKey(entry.optionMap) : instrument;
				deviceListAdapter.notifyDataSetChanged();
			}
		}
		// Firmware updates reset their meters: their answers are asked again.
		if (requestCode == AppUtil.REQUEST_FIRMWARE_VERSION_UP && lastDeviceEntry != null) {
			connectionDriver.clearCommandResult((String) lastDeviceEntry.optionMap.get("address"));
			lastDeviceEntry.optionMap.remove("$DEVICE_UPDATE");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		try {
			menuList = KeyValueEntry.getList(this, "device_list_menu");
		} catch (Exception e) {
			menuList = new ArrayList<KeyValueEntry>();
		}
		FenvaDorAndroidUtil.createOptionsMenu(this, menu, menuList);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			finish();
			return true;
		}
		if (itemId >= 0 && itemId < menuList.size()) {
			onMenuSelected(menuList.get(itemId).key);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * "black_list" edits the black list; "upload" and "download" exchange the list with the
	 * cloud (a session is needed); "hidset" opens the HID settings of a meter.
	 */
	protected void onMenuSelected(String key) {
		if ("black_list".equals(key)) {
			activityResultLauncherMap.get(AppUtil.REQUEST_DEVICE_BLACK_LIST).launch(new Intent(getApplicationContext(), DeviceBlackListActivity.class));
		} else if ("upload".equals(key) || "download".equals(key)) {
			String responseCode = CloudUtil.isSessionAvailable(this, true, activityResultLauncherMap);
			if ("OK".equals(responseCode)) {
				Class<?> listClass = "upload".equals(key) ? DeviceUploadListActivity.class : DeviceDownloadListActivity.class;
				activityResultLauncherMap.get(AppUtil.REQUEST_DEVICE_LIST_DOWNLOAD).launch(new Intent(getApplicationContext(), listClass));
			} else if ("SESSION_STATUS_ERROR_NO_TOKEN".equals(responseCode) || "SESSION_STATUS_ERROR".equals(responseCode)) {
				CloudUtil.showConfirmLaunchCloudLoginPage(this, getString(R.string.function_cloudmonitor_confirm_dialog_launch_message), activityResultLauncherMap);
			}
		} else if ("hidset".equals(key)) {
			// The HID screens reopen this list when they close.
			Intent intent = new Intent(getApplicationContext(), HidSetSelectDeviceActivity.class);
			intent.putExtra("EXTRA_REFERRER", "device_list");
			startActivity(intent);
			finish();
		}
	}

	@Override
	public void taskCompleted(Map<String, ?> param) {
		String taskMode = (String) param.get("TASK_MODE");
		if (debug > 2) Log.v("HOGE", "taskMode=" + taskMode + " @ " + getClass().getSimpleName());
		if ("TASK_MODE_BLE_DATA_RECEIVED".equals(taskMode)) {
			Map<String, Object> results = (Map<String, Object>) param.get("RESULT");
			if (results == null) {
				return;
			}
			results.remove("TIME");
			for (Map.Entry<String, Object> result : results.entrySet()) {
				if (result.getValue() instanceof KeyValueEntry) {
					onCommandResult(result.getKey(), (KeyValueEntry) result.getValue());
				} else {
					// No reply in time.
					KeyValueEntry entry = getDeviceEntryByAddress(result.getKey());
					if (entry != null) {
						entry.optionMap.put("DEVICE_STATUS", AppUtil.DEVICE_STATUS_TIMEOUT);
					}
				}
			}
			deviceListAdapter.notifyDataSetChanged();
		} else if ("com.syverel.dpm.ble.ACTION_BLE_READ_REMOTE_RSSI".equals(taskMode)) {
			BluetoothDevice device = (BluetoothDevice) param.get("RESULT");
			Object rssi = param.get("URI");
			KeyValueEntry entry = device == null ? null : getDeviceEntryByAddress(device.getAddress());
			if (entry != null && rssi instanceof Integer) {
				entry.optionMap.put("rf_strength", AppUtil.rssi2strength((Integer) rssi));
				deviceListView.invalidateViews();
			}
		} else if ("com.syverel.dpm.ble.ACTION_BLE_GATT_DISCONNECTED".equals(taskMode)) {
			BluetoothDevice device = (BluetoothDevice) param.get("RESULT");
			KeyValueEntry entry = device == null ? null : getDeviceEntryByAddress(device.getAddress());
			if (entry != null) {
				entry.optionMap.put("DEVICE_STATUS", AppUtil.DEVICE_STATUS_DISCONNECTED);
				entry.optionMap.remove("IDN");
				connectionDriver.clearCommandResult(device.getAddress());
				deviceListView.invalidateViews();
			}
		} else if ("TASK_MODE_LIST_ITEM_SELECTED".equals(taskMode)) {
			deviceSelected((KeyValueEntry) param.get("RESULT"), (String) param.get("URI"));
		} else if ("TASK_MODE_CONFIRM_COMPLETED".equals(taskMode)) {
			if ("delete".equals(param.get("URI")) && lastDeviceEntry != null) {
				deleteDevice(lastDeviceEntry, Boolean.TRUE.equals(param.get("RESULT")));
			}
		} else if ("TASK_MODE_BLE_SCAN_START".equals(taskMode)) {
			findViewById(R.id.ReSearchButton).setEnabled(false);
		} else if ("TASK_MODE_BLE_SCAN_STOP".equals(taskMode)) {
			findViewById(R.id.ReSearchButton).setEnabled(true);
		}
	}
}
