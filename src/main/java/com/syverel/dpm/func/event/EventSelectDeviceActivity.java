/*
 * Shows the device list for the event function, polls each listed device over BLE, and sends the
 * user to the next screen based on the event status that device reports. initBleManager puts an
 * EventStatConnectionDriver on the connection manager from
 * GennectCrossConnectionManager.getInstance. The driver's results come back through taskCompleted,
 * which writes them into each entry's optionMap under DEVICE_STATUS, EVENT_STAT and rf_strength.
 * deviceSelected reads that same map to choose between channel selection, a start/import dialog,
 * or the event view. The dialog's answer returns through taskCompleted, which uses the entry kept
 * in deviceEntry.
 */
package com.syverel.dpm.func.event;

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
import com.syverel.dpm.fragment.RadioGroupSelectorDialogFragment;
import com.syverel.dpm.view.DynamicListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EventSelectDeviceActivity extends FunctionSelectDeviceActivity {
	/**
	 * Logging threshold. Every message guarded by debug > 2 prints at the value 3 set here.
	 */
	protected int debug = 3;

	@Override
	protected int getContentViewResourceId() {
		return R.layout.function_event_select_device;
	}

	@Override
	protected String getFunction() {
		return "function_event";
	}

	/**
	 * Entry from the most recent "selected" tap in deviceSelected, or null before any tap. The
	 * start/import dialog result in taskCompleted acts on this entry, so it must not change
	 * between showing the dialog and handling its answer.
	 */
	private KeyValueEntry deviceEntry = null;

	@Override
	protected void initView() {
		super.initView();
		findViewById(R.id.ActionLinearLayout).setVisibility(View.GONE);
		findViewById(R.id.ImportButton).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Collects the adapter items whose EVENT_STAT is "1" or "2" for bulk
						// import. Before adding an entry, its optionMap is serialised into
						// optionText through getJsonWrapMap and map2text. Entries with "3", with
						// any other value or with no value are left out.
						List<KeyValueEntry> devices = deviceListAdapter.getItems();
						List<KeyValueEntry> list = new ArrayList<KeyValueEntry>();
						Log.v("HOGE", "devices=" + devices);
						for (int i = 0; i < devices.size(); i++) {
							KeyValueEntry entry = devices.get(i);
							Log.v("HOGE", "entry.optionMap=" + entry.optionMap);
							// An exception while handling one entry is printed, that entry is not
							// added, and the loop continues with the next one.
							try {
								if ("1".equals(entry.optionMap
										.get("EVENT_STAT"))) {
									entry.optionText = AppUtil
											.map2text(AppUtil
													.getJsonWrapMap(entry.optionMap));
									list.add(entry);
								} else if ("2".equals(entry.optionMap
										.get("EVENT_STAT"))) {
									entry.optionText = AppUtil
											.map2text(AppUtil
													.getJsonWrapMap(entry.optionMap));
									list.add(entry);
								} else if ("3".equals(entry.optionMap
										.get("EVENT_STAT"))) {
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						Log.v("HOGE", "list=" + list);
						// With nothing to import, the button does nothing and this screen stays
						// open.
						if (list.size() == 0)
							return;
						
						if(isFinishing()) return;
						Intent intent = new Intent(getApplicationContext(),
								com.syverel.dpm.func.event.EventBulkImportActivity.class);
						intent.putExtra("EXTRA_DEVICE", (ArrayList<KeyValueEntry>)list);
						startActivity(intent);
						// finish runs after startActivity so this screen leaves the back stack.
						// overridePendingTransition then picks the slide-from-right animation for
						// the switch.
						finish();
						overridePendingTransition(R.anim.in_from_right,
								R.anim.out_to_left);
					}
				});
		// initBleManager reads deviceListAdapter.getItems(), so the adapter must already exist
		// when this line runs.
		initBleManager();
		deviceListView = (DynamicListView) findViewById(R.id.DeviceListView);
		deviceListView.setDragEnabled(false);
		findViewById(R.id.MenuLinearLayout).setVisibility(View.VISIBLE);
	}

	@Override
	protected boolean initActionBar() {
		View cv = AppUtil.initActionBar(this, getResources()
				.getString(R.string.home_title), this).getCustomView();
		View backImageView = (View) cv
				.findViewById(R.id.ActionBarBackImageView);
		backImageView.setVisibility(View.VISIBLE);
		return true;
	}

	@Override
	protected void initDeviceListAdapter(List<KeyValueEntry> list) {
		deviceListAdapter = new EventDeviceListAdapter(this,
				R.layout.function_event_device_list_view, list, this ,false);
		deviceListAdapter.setAutoSave(false);
	}

	@Override
	protected void deviceSelected(KeyValueEntry entry, String uri) {
		if (debug > 2)
			Log.v("HOGE", "entry=" + entry.key + ":" + entry.value + "@"
					+ uri);
		// Only the "selected" uri is handled. Any other uri just shows a toast containing that
		// uri.
		if ("selected".equals(uri)) {
			deviceEntry = entry;
			String deviceStatus = (String) deviceEntry.optionMap
					.get("DEVICE_STATUS");
			if (debug > 2)
				Log.v("HOGE", "entry.optionMap=" + entry.optionMap);
			// Taps are ignored silently for devices marked disconnected or timed out.
			// taskCompleted sets DEVICE_STATUS_TIMEOUT when a device returns a null or empty
			// reply.
			if ("DEVICE_STATUS_DISCONNECTED".equals(deviceStatus)
					|| "DEVICE_STATUS_TIMEOUT".equals(deviceStatus)) {
				return;
			}
			String rfStrength = (String) deviceEntry.optionMap
					.get("rf_strength");
			// A device can be opened only when IDN is "yes" in its map and rf_strength has a
			// value. rf_strength is written by the RSSI branch of taskCompleted, so a device stays
			// unselectable until at least one RSSI reading for it has arrived.
			if (!"yes".equals((String) deviceEntry.optionMap.get("IDN"))
					|| FenvaDorUtil.isNullOrNone(rfStrength)) {
				return;
			}
			// EVENT_STAT "0" goes straight to channel selection. The manager's isFinishing flag is
			// raised before this screen leaves.
			if ("0".equals(deviceEntry.optionMap.get("EVENT_STAT"))) {
				bleManager.isFinishing = true;
				Intent intent = new Intent(getApplicationContext(),
						com.syverel.dpm.func.event.EventSelectChannelActivity.class);
				intent.putExtra("EXTRA_ENTRY", deviceEntry);
				startActivity(intent);

				finish();
				overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
				return;
			} else if ("1".equals(deviceEntry.optionMap
					.get("EVENT_STAT"))) {
				// EVENT_STAT "1" opens a dialog with "start" preselected. The chosen item comes
				// back in taskCompleted with uri "confirm".
				String title = getString(R.string.common_confirm);
				List<KeyValueEntry> list = new ArrayList<KeyValueEntry>();
				KeyValueEntry entryStart = new KeyValueEntry("start", getString(
						R.string.function_event_confirm_dialog_start_selector));
				KeyValueEntry entryImport = new KeyValueEntry("import",
						getString(R.string.function_event_confirm_dialog_import_selector));
				entryStart.isSelected = true;
				list.add(entryStart);
				list.add(entryImport);
				RadioGroupSelectorDialogFragment dialogFragment = RadioGroupSelectorDialogFragment
						.newInstance(
								title,
								"confirm",
								getString(R.string.function_event_confirm_dialog_operation_hint),
								list, null);
				dialogFragment.show(getSupportFragmentManager(),
						"RadioGruopSelectorDialogFragment");
				return;
			} else if ("2".equals(deviceEntry.optionMap
					.get("EVENT_STAT"))) {
				// EVENT_STAT "2" shows the same dialog, but with "import" preselected and the
				// no_extract hint.
				String title = getString(R.string.common_confirm);
				List<KeyValueEntry> list = new ArrayList<KeyValueEntry>();
				KeyValueEntry entryStart = new KeyValueEntry("start", getString(
						R.string.function_event_confirm_dialog_start_selector));
				KeyValueEntry entryImport = new KeyValueEntry("import",
						getString(R.string.function_event_confirm_dialog_import_selector));
				entryImport.isSelected = true;
				list.add(entryStart);
				list.add(entryImport);
				RadioGroupSelectorDialogFragment dialogFragment = RadioGroupSelectorDialogFragment
						.newInstance(
								title,
								"confirm",
								getString(R.string.function_event_confirm_dialog_operation_hint_no_extract),
								list, null);
				dialogFragment.show(getSupportFragmentManager(),
						"RadioGruopSelectorDialogFragment");
				return;
			} else if ("3".equals(deviceEntry.optionMap
					.get("EVENT_STAT"))) {
				// EVENT_STAT "3" serialises the optionMap into optionText and opens EventActivity
				// with the referrer extra. If serialising or starting throws, this screen stays
				// open. Other EVENT_STAT values do nothing.
				bleManager.isFinishing = true;

				try {
					Intent intent = new Intent(getApplicationContext(),
							com.syverel.dpm.func.event.EventActivity.class);
					deviceEntry.optionText = AppUtil.map2text(AppUtil.getJsonWrapMap(deviceEntry.optionMap));
					intent.putExtra("EXTRA_ENTRY", deviceEntry);
					intent.putExtra("EXTRA_REFERRER",
							"EVENT_VIEW_STATUS_WITH_ACTION");
					startActivity(intent);

					finish();
					overridePendingTransition(R.anim.in_from_right,
							R.anim.out_to_left);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return;

			}
		} else {
			FenvaDorAndroidUtil.showToast(getApplicationContext(), "developing : "
					+ uri);
		}
	}

	@Override
	public void taskCompleted(Map<String, ?> results) {
		// Dispatches on TASK_MODE. Modes not handled here fall through to the superclass.
		String taskMode = (String) results.get("TASK_MODE");
		if (debug > 2)
			Log.v("HOGE", "taskMode=" + taskMode + "@"
					+ getClass().getSimpleName());
		if ("TASK_MODE_BACK_FROM_ACTION_BAR".equals(taskMode)) {
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		} else if ("TASK_MODE_BLE_DATA_RECEIVED"
				.equals(taskMode)) {
			Map<String, Object> resultMap = (Map<String, Object>) results
					.get("RESULT");
			if (resultMap == null) {
				return;
			}
			// The drivers store TIME next to the per-device entries. It is removed here, which
			// also changes the caller's map, so the loop sees only device keys.
			resultMap.remove("TIME");
			if (debug > 2)
				Log.v("HOGE", "resultMap : " + resultMap);
			for (Map.Entry<String, ?> entry : resultMap.entrySet()) {
				String deviceKey = entry.getKey();
				// Values that are neither null nor KeyValueEntry are skipped. A null value means a
				// targeted device produced no result, so its entry is marked
				// DEVICE_STATUS_TIMEOUT.
				if (entry.getValue() != null
						&& !(entry.getValue() instanceof KeyValueEntry)) {
					continue;
				}
				KeyValueEntry resultEntry = (KeyValueEntry) entry.getValue();
				if (resultEntry == null) {
					KeyValueEntry deviceEntry = getDeviceEntry(deviceKey);
					if (deviceEntry != null) {
						deviceEntry.optionMap.put("DEVICE_STATUS",
								"DEVICE_STATUS_TIMEOUT");
					}
				} else {
					Log.v("HOGE", "entry.optionText=" + resultEntry.optionText);
					if (FenvaDorUtil.isNullOrNone(resultEntry.optionText)) {
						KeyValueEntry deviceEntry = getDeviceEntry(deviceKey);
						if (deviceEntry != null) {
							deviceEntry.optionMap.put("DEVICE_STATUS",
									"DEVICE_STATUS_TIMEOUT");
						}
					} else if (resultEntry.value
							.startsWith(":BLE:EVT:STAT?\r\n")) {
						KeyValueEntry deviceEntry = getDeviceEntry(deviceKey);
						if (deviceEntry != null) {
							deviceEntry.optionMap.put("EVENT_STAT",
									resultEntry.optionText.trim());
						}
					} else if (AppUtil
							.isValidIdnResult(resultEntry.optionText)) {
						addDevice(deviceKey,
								AppUtil.getDevice(null, resultEntry.optionText));
					}
				}
			}
			// Refreshes the list so status changes made above show up.
			deviceListAdapter.notifyDataSetChanged();
			deviceListView.invalidate();
		} else if ("com.syverel.dpm.ble.ACTION_BLE_READ_REMOTE_RSSI"
				.equals(taskMode)) {
			// Here RESULT holds the BluetoothDevice and URI holds the RSSI as an Integer.
			BluetoothDevice device = (BluetoothDevice) results
					.get("RESULT");
			String deviceKey = device.getAddress();
			int rssi = (Integer) results.get("URI");
			if (debug > 2)
				Log.v("HOGE", rssi + " @ " + deviceKey);
			BluetoothLeManager bluetoothLeManager = bleManager
					.getBluetoothLeManager(deviceKey);
			if (bluetoothLeManager != null) {
				// The list is keyed by the manager's managementKey rather than the radio address,
				// so the key is replaced before the lookup. RSSI for addresses without a manager,
				// or with no list entry, is dropped.
				deviceKey = bluetoothLeManager.managementKey;
				KeyValueEntry entry = getDeviceEntry(deviceKey);
				if (debug > 2)
					Log.v("HOGE", "entry=" + entry);
				if (entry != null) {
					entry.optionMap.put("rf_strength",
							AppUtil.rssi2strength(rssi));
					if (debug > 2)
						Log.v("HOGE", "rf_strength="
								+ entry.optionMap.get("rf_strength"));
					((DynamicListView) findViewById(R.id.DeviceListView))
							.invalidateViews();
				}
			}
		} else if ("TASK_MODE_RADIO_GROUP_SELECTOR_COMPLETED"
				.equals(taskMode)) {
			// Answer from the start/import dialog. Only uri "confirm" is acted on, and nothing
			// happens while deviceEntry is null.
			String uri = (String) results.get("URI");
			if ("confirm".equals(uri)) {
				KeyValueEntry selectedItem = (KeyValueEntry) results.get("RESULT");
				// "import" opens EventBulkImportActivity with the single deviceEntry as
				// EXTRA_ENTRY. The import button instead passes a list as EXTRA_DEVICE. On an
				// exception this screen stays open.
				if ("import".equals(selectedItem.key)) {

					if (deviceEntry != null) {
						try {
							Intent intent = new Intent(
									getApplicationContext(),
									com.syverel.dpm.func.event.EventBulkImportActivity.class);
							deviceEntry.optionText = AppUtil
									.map2text(AppUtil
											.getJsonWrapMap(deviceEntry.optionMap));
							intent.putExtra("EXTRA_ENTRY", deviceEntry);
							startActivity(intent);

							finish();
							overridePendingTransition(R.anim.in_from_right,
									R.anim.out_to_left);
							return;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} else if ("start".equals(selectedItem.key)) {
					// "start" raises isFinishing before checking deviceEntry, then opens channel
					// selection with the serialised entry.
					bleManager.isFinishing = true;
					if (deviceEntry != null) {
						try {
							Intent intent = new Intent(getApplicationContext(),
									com.syverel.dpm.func.event.EventSelectChannelActivity.class);
							deviceEntry.optionText = AppUtil
									.map2text(AppUtil
											.getJsonWrapMap(deviceEntry.optionMap));
							intent.putExtra("EXTRA_ENTRY", deviceEntry);
							startActivity(intent);

							finish();
							overridePendingTransition(R.anim.in_from_right,
									R.anim.out_to_left);
							return;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		} else {
			super.taskCompleted(results);
			return;
		}
	}

	@Override
	public void initBleManager() {
		// The manager and the driver both receive the adapter's current item list. The adapter
		// must therefore be set up before this runs, and devices added to that list later go
		// through addDevice.
		List<KeyValueEntry> deviceEntryList = deviceListAdapter.getItems();
		bleManager = GennectCrossConnectionManager.getInstance(
				getApplicationContext(), this, deviceEntryList);

		GennectCrossConnectionDriver driver = new EventStatConnectionDriver(
				bleManager);
		driver.setDebug(3);
		driver.initBluetoothLeList(deviceEntryList);
		// setCommand stores the identification query on the driver, while the driver's own
		// getCommand() alternates between queries independently of this value.
		driver.setCommand("*IDN?\r\n");
		bleManager.setGennectCrossConnectionDriver(driver);

		bleManager.readRssi = true;
		setConnectionDriver(driver);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Uses the reverse slide animation to match the forward transitions used elsewhere on this
		// screen.
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}
}
