/*
 * Lists nearby Bluetooth LE instruments for the lux function and hands the chosen one to
 * LuxActivity. initBleManager wires a shared connection manager to a driver that sends an
 * identification query to each device, and the answers come back through taskCompleted. Valid
 * answers add devices to the list, empty answers mark a device as timed out, and RSSI reads write
 * a signal strength into the matching entry's option map. A tap acts only on an entry that has
 * both an IDN answer and a signal strength. The action button instead opens a manual edit dialog,
 * and its completed result also leads to LuxActivity, carrying along any MeasurementData from the
 * launching intent.
 */
package com.syverel.dpm.func.lux;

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
import com.syverel.dpm.ble.GennectCrossConnectionDriver;
import com.syverel.dpm.ble.GennectCrossConnectionManager;
import com.syverel.dpm.dao.MeasurementData;
import com.syverel.dpm.view.DynamicListView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LuxSelectDeviceActivity extends FunctionSelectDeviceActivity {
    /**
     * Logging level: every Log.v call guarded by debug > 2 runs while this stays 3.
     */
    private int debug = 3;
    /**
     * Read from the launching intent's EXTRA_MEASUREMENT and null when absent; it is forwarded to
     * LuxActivity and used to prefill the edit dialog.
     */
    protected MeasurementData measurementData = null;

    @Override
    protected int getContentViewResourceId() {
        return R.layout.function_lux_select_device;
    }

    @Override
    protected String getFunction() {
        return "function_lux";
    }

    @Override
    protected void initView() {
        super.initView();

        // initBleManager reads deviceListAdapter's items, so that adapter must already exist at
        // this point.
        initBleManager();

        Intent intent = getIntent();
        if (intent != null) {
            this.measurementData = intent.getParcelableExtra("EXTRA_MEASUREMENT");
        }

        this.deviceListView = (DynamicListView) findViewById(R.id.DeviceListView);
        // Entries cannot be reordered by dragging on this screen.
        this.deviceListView.setDragEnabled(false);
    }

    @Override
    protected void deviceSelected(KeyValueEntry entry, final String uri) {
        if (debug > 2)
            Log.v("HOGE", "entry=" + entry.key + ":" + entry.value + "@" + uri);
        if ("selected".equals(uri)) {
            // Prevents a second LuxActivity launch when a tap arrives after this screen has
            // already started to finish.
            if (isFinishing()) return;

            final String deviceStatus = (String) entry.optionMap.get("DEVICE_STATUS");
            if ("DEVICE_STATUS_DISCONNECTED".equals(deviceStatus)
                    || "DEVICE_STATUS_TIMEOUT".equals(deviceStatus)) {
                // 切断やタイムアウトの場合はなにもしない
                return;
            }

            final String rfStrength = (String) entry.optionMap.get("rf_strength");
            // Both conditions must hold: the IDN flag is "yes" and rf_strength, which is filled in
            // by the RSSI branch of taskCompleted, passes isNullOrNone; otherwise the tap is
            // silently ignored.
            if ("yes".equals((String) entry.optionMap.get("IDN")) && !FenvaDorUtil.isNullOrNone(rfStrength)) {
                // The shared manager's flag is raised before this screen hands off to LuxActivity.
                bleManager.isFinishing = true;

                Intent intent = new Intent(getApplicationContext(), LuxActivity.class);
                if (this.measurementData != null)
                    intent.putExtra("EXTRA_MEASUREMENT", this.measurementData);
                if (debug > 2)
                    Log.v("HOGE", "entry.optionMap=" + entry.optionMap);
                if (debug > 2)
                    Log.v("HOGE", "entry.optionText=" + entry.optionText);
                try {
                    // optionText is rebuilt from the live optionMap, so LuxActivity gets the
                    // current status and rf_strength; if conversion throws, the previous
                    // optionText is sent unchanged.
                    entry.optionText = AppUtil.map2json2text(entry.optionMap);
                } catch (Exception e) {
                }
                intent.putExtra("EXTRA_ENTRY", entry);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }
        } else {
            // URIs other than "selected" only show a toast.
            FenvaDorAndroidUtil.showToast(getApplicationContext(), "developing : " + uri);
        }
    }

    /**
     * Dispatches on TASK_MODE; any mode not handled here goes to the base class.
     */
    @Override
    public void taskCompleted(Map<String, ?> dataBundle) {
        String taskMode = (String) dataBundle.get("TASK_MODE");
        if (debug > 2)
            Log.v("HOGE", "taskMode=" + taskMode + "@" + getClass().getSimpleName());

        if ("TASK_MODE_EDIT_TEXT_COMPLETED".equals( taskMode )) {
            // Looked up by the tag that onClickActionButton uses when showing the dialog; if the
            // dialog is gone the text result is dropped.
            LuxDeviceEditFragment deviceEditFragment = (LuxDeviceEditFragment) getSupportFragmentManager().findFragmentByTag("DeviceEditFragment");
            if (deviceEditFragment != null)
                deviceEditFragment.taskCompleted(dataBundle);
        } else if ("TASK_MODE_EDIT_COMPLETED".equals( taskMode )) {
            Map<String, String> resultMap = (Map<String, String>) dataBundle.get("RESULT");
            if (resultMap != null) {
                try {
                    if (isFinishing()) return;

                    // The manual entry has an empty key and the instrument name as its value, and
                    // optionText carries the whole edited map as JSON; any exception here leaves
                    // the screen open and unchanged.
                    KeyValueEntry entry = new KeyValueEntry("", resultMap.get("instrument"));
                    entry.optionText = AppUtil.map2json2text(resultMap);
                    Intent intent = new Intent(getApplicationContext(), LuxActivity.class);
                    if (this.measurementData != null)
                        intent.putExtra("EXTRA_MEASUREMENT", this.measurementData);
                    intent.putExtra("EXTRA_ENTRY", entry);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                } catch(Exception e) {
                }
            }
        } else if ("TASK_MODE_BLE_DATA_RECEIVED".equals(taskMode)) {
            // Driverから受け取った機器ごとの結果
            Map<String, Object> results = (Map<String, Object>) dataBundle.get("RESULT");

            if (results != null) {
                // TIME is removed first so that the loop below sees only device tags as keys.
                final Long time = (Long) results.remove("TIME");
                if (debug > 2)
                    Log.v("HOEG", "time : " + time);

                for(final Map.Entry<String, Object> entry : results.entrySet()) {
                    final String tag = entry.getKey();
                    // Non-String values are skipped; a null one, from a device with no answer, is not.
                    if (entry.getValue() == null || entry.getValue() instanceof String) {
                        final String result = (String) entry.getValue();
                        Log.v("HOGE", "result="+result);

                        // An empty answer turns the device into DEVICE_STATUS_TIMEOUT, which
                        // deviceSelected then refuses to act on.
                        if (FenvaDorUtil.isNullOrNone(result)) {
                            // 結果が空の場合は status を timeout に置き換える
                            KeyValueEntry deviceEntry = getDeviceEntry( tag );
                            if (deviceEntry != null) {
                                deviceEntry.optionMap.put("DEVICE_STATUS", "DEVICE_STATUS_TIMEOUT");
                            }

                            continue;
                        }

                        // Only answers that pass the IDN check become list entries, keyed by the
                        // driver's tag.
                        if (AppUtil.isValidIdnResult(result)) {
                            // 型番,識別名,製造者,製造番号

                            Map entry0 = AppUtil.getDevice(null, result);
                            addDevice(tag, entry0);
                        }
                    }
                }

                // The list is refreshed once after all results in the bundle have been applied.
                deviceListAdapter.notifyDataSetChanged();
                deviceListView.invalidate();
            }

        } else if ("com.syverel.dpm.ble.ACTION_BLE_READ_REMOTE_RSSI".equals(taskMode)) {
            // RSSIを受け取る
            BluetoothDevice device = (BluetoothDevice) dataBundle.get("RESULT");
            // For this mode RESULT holds the BluetoothDevice and URI holds the RSSI as an Integer,
            // which is unboxed here.
            final String hitAddress = device.getAddress();
            int rssi = (Integer) dataBundle.get("URI");
            if (debug > 2)
                Log.v("HOGE", rssi+" @ "+hitAddress);

            //デバイスリストに表示するデータの更新を行う
            BluetoothLeManager bluetoothLeManager = this.bleManager.getBluetoothLeManager(hitAddress);
            if (bluetoothLeManager != null) {
                final KeyValueEntry entry = this.getDeviceEntry( bluetoothLeManager.managementKey );
                if (debug > 2)
                    Log.v("HOGE", "entry=" + entry);
                if (entry != null) {
                    // This is the value that deviceSelected requires before it will open
                    // LuxActivity.
                    entry.optionMap.put("rf_strength", AppUtil.rssi2strength(rssi));
                    if (debug > 2)
                        Log.v("HOGE", "rf_strength=" + entry.optionMap.get("rf_strength"));
                    ((DynamicListView) findViewById(R.id.DeviceListView)).invalidateViews();
                }
            }
        } else {
            super.taskCompleted(dataBundle);
        }
    }

    @Override
    public void initBleManager() {
        List<KeyValueEntry> list = deviceListAdapter.getItems();

        // The manager receives the adapter's own list, so the devices it reports land in the
        // entries that the list shows.
        bleManager = GennectCrossConnectionManager.getInstance(getApplicationContext(), this, list);

        // IDN問い合わせを行うDriverを設定する
        GennectCrossConnectionDriver gennectCrossConnectionDriver = new GennectCrossConnectionDriver(bleManager);
        gennectCrossConnectionDriver.initBluetoothLeList(list);
        // Each device is sent the standard instrument identification query, ending in CR LF; its
        // reply reaches taskCompleted as TASK_MODE_BLE_DATA_RECEIVED.
        gennectCrossConnectionDriver.setCommand("*IDN?\r\n");
        bleManager.setGennectCrossConnectionDriver(gennectCrossConnectionDriver);
        // Turns on RSSI reads, which arrive as ACTION_BLE_READ_REMOTE_RSSI.
        bleManager.readRssi = true;
        setConnectionDriver(gennectCrossConnectionDriver);
    }

    @Override
    protected void onClickActionButton() {
        // Builds the initial values of the edit dialog: hint strings when there is no measurement,
        // otherwise the lux_ fields stored in it.
        Map<String, String> resultMap = new HashMap<String, String>();
        if (this.measurementData == null) {
            // 機器名
            resultMap.put("instrument", getResources().getString(R.string.function_lux_device_name_hint));
            // 型番
            resultMap.put("model", getResources().getString(R.string.function_lux_device_model_hint));
            // 製造者
            resultMap.put("maker", getResources().getString(R.string.function_lux_device_maker_hint));
            // 製造番号
            resultMap.put("serial", getResources().getString(R.string.function_lux_device_serial_hint));
        } else {
            String model = (String) this.measurementData.get("lux_model");
            String serial = (String) this.measurementData.get("lux_serial");
            String instrument = (String) this.measurementData.get("lux_instrument");
            String maker = (String) this.measurementData.get("lux_maker");
            // A missing instrument name is derived from model and serial, e.g. "LX1" and "7" give
            // "LX1#7"; when both are empty or both are null, the result "#" or "null#null" becomes
            // "".
            if (FenvaDorUtil.isNullOrNone(instrument)) {
                instrument = model + "#" + serial;
                if ("#".equals(instrument) || "null#null".equals(instrument))
                    instrument = "";
            }
            resultMap.put("instrument", instrument);
            resultMap.put("model", model);
            resultMap.put("maker", maker);
            resultMap.put("serial", serial);
        }
        // The tag "DeviceEditFragment" is what taskCompleted uses to find this dialog again.
        LuxDeviceEditFragment deviceEditFragment = LuxDeviceEditFragment.newInstance(resultMap);
        deviceEditFragment.show(getSupportFragmentManager(), "DeviceEditFragment");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The reverse slide mirrors the animation used when moving forward to LuxActivity.
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }
}
