/*
 * Lets the user pick a device for the battery function from a BLE device list. initView hands the
 * list's items to the shared connection manager and to a driver that is given an identification
 * command and RSSI reading. taskCompleted writes each reply and each signal reading into the
 * matching list entry's option map, and passes other task modes to the base class. deviceSelected
 * opens BatteryActivity with the entry only when that entry is not disconnected or timed out, has
 * IDN set to "yes" and has an rf_strength value. The action button opens the same activity with no
 * entry.
 */
package com.syverel.dpm.func.battery;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.FunctionSelectDeviceActivity;
import com.syverel.dpm.R;
import com.syverel.dpm.ble.BluetoothLeManager;
import com.syverel.dpm.ble.GennectCrossConnectionDriver;
import com.syverel.dpm.ble.GennectCrossConnectionManager;
import com.syverel.dpm.view.DynamicListView;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BatterySelectDeviceActivity extends FunctionSelectDeviceActivity {
    private int debug = 3;

    protected void initView() {
        super.initView();
        // Called after the base view setup; initBleManager passes deviceListAdapter's item list to
        // both the manager and the driver.
        initBleManager();
        deviceListView = this.findViewById(R.id.DeviceListView);
        deviceListView.setDragEnabled(false);
        ((Button)this.findViewById(R.id.ActionButton)).setText(R.string.function_battery_button_offline_start);
        findViewById(R.id.DeviceActionLinearLayout).setVisibility(View.VISIBLE);
    };

    protected String getFunction() {
        return "function_battery";
    };

    protected void onClickActionButton() {
        if (this.isFinishing()) {return;}

        Intent intent = new Intent(this.getApplicationContext(), BatteryActivity.class);
        // Referrer 0 marks a start with no EXTRA_ENTRY; deviceSelected sends referrer 1 together
        // with the chosen entry.
        intent.putExtra("EXTRA_REFERRER", 0);
        startActivity(intent);
    };

    protected void deviceSelected(KeyValueEntry entry, String uri) {
        if (debug > 2) {Log.v("HOGE", "entry=" + entry.key + ":" + entry.value + "@" + uri);}
        // Only the "selected" uri acts; any other uri is only logged.
        if ("selected".equals(uri)) {
            if (this.isFinishing()) {return;}
            String deviceStatus = (String) entry.optionMap.get("DEVICE_STATUS");
            // Every condition must hold before navigating. For example, an entry that
            // taskCompleted marked DEVICE_STATUS_TIMEOUT is ignored even with a strong signal, and
            // so is a connected entry whose rf_strength has not been filled in yet.
            if (!"DEVICE_STATUS_DISCONNECTED".equals(deviceStatus)
              && !"DEVICE_STATUS_TIMEOUT".equals(deviceStatus)) {
                String rfStrength = (String)entry.optionMap.get("rf_strength");
                if ("yes".equals((String)entry.optionMap.get("IDN"))
                  && !FenvaDorUtil.isNullOrNone(rfStrength)) {
                    // The manager is flagged before leaving, and finish() removes this screen from
                    // the back stack, so Back from BatteryActivity does not return here.
                    bleManager.isFinishing = true;

                    Intent intent = new Intent(this.getApplicationContext(), BatteryActivity.class);
                    intent.putExtra("EXTRA_REFERRER", 1);
                    intent.putExtra("EXTRA_ENTRY", entry);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                }

            }
        }
    };

    public void taskCompleted(Map<String, ?> keyValueMap) {
        String taskMode = (String)keyValueMap.get("TASK_MODE");
        if (debug > 2) {Log.v("HOGE", "taskMode=" + taskMode + "@" + this.getClass().getSimpleName());}
        if ("TASK_MODE_BLE_DATA_RECEIVED".equals(taskMode)) {
            Map receivedData = (Map)keyValueMap.get("RESULT");
            if (receivedData != null) {
                // TIME is taken out first so that every key left in the map is treated as a device
                // key by getDeviceEntry and addDevice.
                Long time = (Long)receivedData.remove("TIME");
                if (debug > 2) {Log.v("HOEG", "time : " + time);}

                Set<Map.Entry> entrySet = receivedData.entrySet();
                Iterator<Map.Entry> iter = entrySet.iterator();
                while (iter.hasNext()) {
                    Map.Entry receivedEntry = iter.next();
                    String key = (String)receivedEntry.getKey();
                    // Non-string values are skipped. A null or none reply marks an existing entry
                    // as timed out, and a reply that passes isValidIdnResult is turned into a
                    // device and added under its key.
                    if (receivedEntry.getValue() == null || receivedEntry.getValue() instanceof String) {
                        String result = (String)receivedEntry.getValue();
                        Log.v("HOGE", "result=" + result);
                        if (FenvaDorUtil.isNullOrNone(result)) {
                            KeyValueEntry entry = this.getDeviceEntry(key);
                            if (entry != null) {
                                entry.optionMap.put("DEVICE_STATUS", "DEVICE_STATUS_TIMEOUT");
                            }
                        } else {
                            if (AppUtil.isValidIdnResult(result)) {
                                this.addDevice(key, AppUtil.getDevice(null, result));
                            }
                        }
                    }
                }
                // The list is refreshed once, after every reply in the batch has been applied.
                deviceListAdapter.notifyDataSetChanged();
                deviceListView.invalidate();
            }
        } else if ("com.syverel.dpm.ble.ACTION_BLE_READ_REMOTE_RSSI".equals(taskMode)) {
            // For RSSI results, RESULT holds the BluetoothDevice and URI holds the integer RSSI.
            // The MAC address finds its BluetoothLeManager, whose managementKey finds the list
            // entry.
            String macAddress = ((BluetoothDevice)keyValueMap.get("RESULT")).getAddress();
            int readRssi = (Integer)keyValueMap.get("URI");
            if (debug > 2) {Log.v("HOGE", readRssi + " @ " + macAddress);}
            BluetoothLeManager bluetoothLeManager = bleManager.getBluetoothLeManager(macAddress);
            if (bluetoothLeManager != null) {
                KeyValueEntry entry = getDeviceEntry(bluetoothLeManager.managementKey);
                if (debug > 2) {Log.v("HOGE", "entry=" + entry);}
                if (entry != null) {
                    // This converted strength is the value that deviceSelected requires to be
                    // present.
                    entry.optionMap.put("rf_strength", AppUtil.rssi2strength(readRssi));
                    if (debug > 2) {Log.v("HOGE", "rf_strength=" + entry.optionMap.get("rf_strength"));}
                    DynamicListView deviceListView = this.findViewById(R.id.DeviceListView);
                    deviceListView.invalidateViews();
                }
            }
        } else {
            super.taskCompleted(keyValueMap);
        }
    };

    public void initBleManager() {
        List<KeyValueEntry> dataList = deviceListAdapter.getItems();
        bleManager = GennectCrossConnectionManager.getInstance(getApplicationContext(), this, dataList);
        GennectCrossConnectionDriver connectionDriver = new GennectCrossConnectionDriver(bleManager);
        connectionDriver.initBluetoothLeList(dataList);
        // Identification query ending in CR LF. Replies handled in taskCompleted are accepted only
        // if isValidIdnResult passes.
        connectionDriver.setCommand("*IDN?\r\n");
        bleManager.setGennectCrossConnectionDriver(connectionDriver);
        // Turns on RSSI reading in the manager; taskCompleted stores ACTION_BLE_READ_REMOTE_RSSI
        // results as rf_strength.
        bleManager.readRssi = true;

        setConnectionDriver(connectionDriver);
    }

    public void onBackPressed() {
        super.onBackPressed();

        // Mirror of the forward slide used in deviceSelected.
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    };
}
