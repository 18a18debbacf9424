/*
 * Shows the paired devices that support the ground fault function, lets the user check one voltage
 * channel, and opens GroundFaultActivity with it. onCreate filters the device list, then
 * initBleManager hands that same deviceList to the shared BLE manager, whose results come back
 * through taskCompleted: data batches go to addData, and checkbox and RSSI events update the
 * entries. Each device's KeyValueEntry.optionMap is the shared state: "$VIEW" holds its row view
 * and "$VALUES" its channels. checkCount keeps at most one eligible channel checked and enables
 * the start button to match.
 */
package com.syverel.dpm.func.groundfault;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;
import com.syverel.dpm.ble.BluetoothLeManager;
import com.syverel.dpm.ble.GennectCrossConnectionDriver;
import com.syverel.dpm.ble.GennectCrossConnectionManager;
import com.syverel.dpm.dao.ChannelData;
import com.syverel.dpm.dao.DeviceManager;
import com.jmedeisis.draglinearlayout.DragLinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroundFaultSelectChannelActivity extends AppCompatActivity implements TaskCompleteListener {

    /**
     * Each log call below tests debug > 1 or debug > 2, so the value 3 turns all of them on.
     */
    private int debug = 3;
    /**
     * End of the window, in epoch milliseconds, during which checkCount leaves every channel
     * unchecked; -1 means no window, since currentTimeMillis is never below it.
     */
    private long skipCheckTime = -1;
    /**
     * Devices shown here, in display order; the same list object is passed to the BLE manager and
     * driver, so it must be filled before initBleManager runs.
     */
    List<KeyValueEntry> deviceList = new ArrayList<KeyValueEntry>();
    protected LayoutInflater mInflater;
    protected GennectCrossConnectionManager bleManager;
    protected DeviceManager deviceManager = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.function_groundfault_select_channel);
        mInflater = LayoutInflater.from(this);
        View backImageView = AppUtil.initActionBar(this, null).getCustomView().findViewById(R.id.ActionBarBackImageView);
        backImageView.setVisibility(View.VISIBLE);
        try {
            deviceManager = new DeviceManager(getApplicationContext());
        } catch (Exception e) {
        }
        ScrollView functionScrollView = findViewById(R.id.FunctionScrollView);
        List<KeyValueEntry> deviceList0 = AppUtil.getDevices(getApplicationContext()
                , false);
        // keep only the devices that support the ground fault function
        for (int i=0;i<deviceList0.size();i++) {
            KeyValueEntry deviceEntry = deviceList0.get(i);
            String model = (String) deviceEntry.optionMap.get("model");
            // The model is uppercased before the lookup, so a lower-case model string still
            // matches.
            if (deviceManager.isSupportFunction(model.toUpperCase(), "function_groundfault")) {
                deviceList.add(deviceEntry);

            }
        }
        // Runs after filtering so the manager and driver see the final deviceList, the same list
        // the rows below are drawn from.
        initBleManager();
        DragLinearLayout deviceDragLinearLayout = findViewById(R.id.DeviceDragLinearLayout);
        // Dragging stays off, so the rows keep deviceList order even though each is registered as
        // draggable.
        deviceDragLinearLayout.setDragEnabled(false);
        for (int i=0;i<deviceList.size();i++) {
            KeyValueEntry deviceEntry = deviceList.get(i);
            View view = mInflater.inflate(R.layout.function_device_view, null);
            // The row view is stored in the entry so initDeviceView can reach it from the entry
            // alone; it must be set before that call.
            deviceEntry.optionMap.put("$VIEW", view);
            View groupImageView = view.findViewById(R.id.GroupImageView);
            groupImageView.setVisibility(View.GONE);
            TextView deviceTitleTextView = view.findViewById(R.id.DeviceTitleTextView);
            deviceTitleTextView.setText(deviceEntry.value);
            initDeviceView(deviceEntry);
            deviceDragLinearLayout.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT
                    , LinearLayout.LayoutParams.WRAP_CONTENT));
            deviceDragLinearLayout.setViewDraggable(view, view);
        }
        skipCheckTime = System.currentTimeMillis() + 1500; // skip checkCount() next 1.5 sec
        // With the window just set, this call unchecks every channel and leaves the start button
        // disabled.
        checkCount(null);
        if (debug > 2) Log.v("HOGE", "scrollView=" + functionScrollView);
        deviceDragLinearLayout.setContainerScrollView(functionScrollView);
        deviceDragLinearLayout.setTag("MENU LIST");
        View groundFaultManualStartButton = findViewById(R.id.GroundFaultManualStartButton);
        // Manual start opens the measurement screen with a null channel extra, bypassing the
        // selection.
        groundFaultManualStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startGroundFaultActivity(null);
            }
        });
        View groundFaultStartButton = findViewById(R.id.GroundFaultStartButton);
        groundFaultStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ChannelData channelData = getChannelData();
                // Nothing checked: warn and stay on this screen.
                if (channelData == null) {
                    FenvaDorAndroidUtil.showAlertDialog(GroundFaultSelectChannelActivity.this
                            , getString(R.string.common_confirm)
                            , getString(R.string.common_select_channel_alert_message_no_channel)
                    );
                    return;
                }
                startGroundFaultActivity(channelData);
            }
        });
        Intent intent = getIntent();
        String referer = intent != null ? intent.getStringExtra("EXTRA_REFERRER") : null;
        // The start confirmation is shown unless EXTRA_REFERRER is exactly "measurement"; a
        // missing intent or extra also shows it.
        if (!"measurement".equals(referer)) {
            FenvaDorAndroidUtil.showAlertDialog(this
                    , getString(R.string.common_confirm)
                    , getString(R.string.function_groundfault_start_confirm_dialog_message)
            );
        }
    }

    /**
     * Opens GroundFaultActivity with the given channel, null for manual start, then closes this
     * screen with a forward slide; isFinishing is set on the shared BLE manager before the
     * hand-off.
     */
    private void startGroundFaultActivity(ChannelData channelData) {
        bleManager.isFinishing = true;
        if (debug > 2) Log.v("HOGE", "channelData=" + channelData);
        Intent intent = new Intent(getApplicationContext(), GroundFaultActivity.class);
        intent.putExtra("EXTRA_CHANNEL", channelData);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    private void destroyResources() {
        if (debug > 1) Log.v("HOGE", "destroy()");
    }

    @Override
    protected void onDestroy() {
        destroyResources();
        super.onDestroy();
    }

    /**
     * Sets the signal and battery icons of the entry's stored row from its "rf_strength" and
     * "battery_level" options.
     */
    protected void initDeviceView(KeyValueEntry deviceEntry) {
        View view = (View) deviceEntry.optionMap.get("$VIEW");
        ImageView deviceSignalStrengthImageView = view.findViewById(R.id.DeviceSignalStrengthImageView);
        String rfStrength = (String) deviceEntry.optionMap.get("rf_strength");
        int signalStrengthResourceId = AppUtil.getSignalStrengthResourceId(rfStrength, R.drawable.rf_strength_4);
        deviceSignalStrengthImageView.setImageResource(signalStrengthResourceId);
        String batteryLevel = (String) deviceEntry.optionMap.get("battery_level");
        int batteryStrengthResourceId = AppUtil.getBatteryStrengthResourceId(batteryLevel);
        ((ImageView)view.findViewById(R.id.DeviceBatteryStrengthImageView)).setImageResource(batteryStrengthResourceId);
    }

    /**
     * Flattens the channels of every device, in deviceList order, from each entry's "$VALUES"
     * option; entries without it add nothing, so the list is empty until data has arrived.
     */
    private List<ChannelData> getChannelDataList() {
        List<ChannelData> channelDataList = new ArrayList<>();
        for (int i=0;i<deviceList.size();i++) {
            KeyValueEntry deviceEntry = deviceList.get(i);
            ArrayList<ChannelData> cdl = (ArrayList<ChannelData>) deviceEntry.optionMap.get("$VALUES");
            if (cdl != null) {
                channelDataList.addAll(cdl);
            }
        }
        return channelDataList;
    }

    /**
     * Keeps a single checked channel among those that qualify for ground fault. The choice is
     * channelData if given and eligible, else the last eligible channel already checked, else the
     * first eligible one. Example: channels A (not eligible), B, C (checked) with null give
     * defaultIndex 1 and index 2, so only C ends up checked and the start button is enabled.
     */
    private void checkCount(ChannelData channelData) {
        List<ChannelData> channelDataList = getChannelDataList();
        int size = channelDataList.size();
        if (debug > 2) Log.v("HOGE", "size=" + size);
        int index = -1;
        int defaultIndex = -1;
        for (int i=0;i<size;i++) {
            ChannelData checkBoxChannelData = channelDataList.get(i);
            if (GroundFaultUtil.isGroundFaultChannel(checkBoxChannelData)) {
                // Only eligible channels show a checkbox; INVISIBLE keeps the hidden one's space
                // in the layout.
                checkBoxChannelData.setCheckBoxVisibility(View.VISIBLE);
                if (defaultIndex == -1) defaultIndex = i;
                if (channelData == null) {
                    if (checkBoxChannelData.isChecked()) index = i;
                } else {
                    if (checkBoxChannelData.equals(channelData)) index = i;
                }
            } else {
                checkBoxChannelData.setCheckBoxVisibility(View.INVISIBLE);
            }
            // Every channel is cleared here, so the one chosen below is the only one checked.
            checkBoxChannelData.setChecked(false);
        }
        if (index == -1 && defaultIndex != -1) index = defaultIndex;
        // Inside the startup window no channel is chosen, whatever was found.
        if (System.currentTimeMillis() < skipCheckTime) {
            index = -1;
        }
        if (index != -1) channelDataList.get(index).setChecked(true);
        View groundFaultStartButton = findViewById(R.id.GroundFaultStartButton);
        if (index == -1) {
            groundFaultStartButton.setEnabled(false);
        } else {
            groundFaultStartButton.setEnabled(true);
        }
    }

    /**
     * The action bar home item closes this screen with the same reverse slide as onBackPressed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the last checked channel in list order, or null when none is checked.
     */
    private ChannelData getChannelData() {
        ChannelData result = null;
        List<ChannelData> channelDataList = getChannelDataList();
        for (int i = 0; i < channelDataList.size(); i++) {
            ChannelData checkBoxChannelData = channelDataList.get(i);
            if (checkBoxChannelData.isChecked()) {
                result = checkBoxChannelData;
            }
        }
        return result;
    }

    /**
     * Applies one batch of BLE readings, keyed by each device's management key, to every device
     * entry, then re-runs checkCount so the selection and start button match the refreshed
     * entries.
     */
    private void addData(Map<String, Object> map) {

        Log.v("HOGE", "addData(" + map + ")");
        for (int i=0;i<deviceList.size();i++) {
            KeyValueEntry deviceEntry = deviceList.get(i);
            Map optionMap = new HashMap<>();
            optionMap.put("INDEX", String.valueOf(i));
            // Units cycle by position: with n entries in AppUtil.UNIT, the device at index n gets
            // the same unit as index 0.
            String unit = AppUtil.UNIT[i%AppUtil.UNIT.length];
            optionMap.put("unit", unit);
            optionMap.put("DataCheckBox<Boolean>", false);
            String value = (String) map.get(BluetoothLeManager.createManagementKey(deviceEntry.optionMap));

            Log.v("HOGE", "addData(" + value + ") : " + deviceEntry.optionMap.get("address"));

            AppUtil.initDeviceEntry(mInflater
                    , deviceManager
                    , deviceEntry
                    , value
                    , optionMap
                    , this);
        }
        checkCount(null);
    }

    @Override
    public void taskCompleted(Map<String, ?> result) {
        // Results that arrive after this screen started closing are dropped.
        if (isFinishing()) return;
        String taskMode = (String) result.get("TASK_MODE");
        if (debug > 2) Log.v("HOGE", "taskMode=" + taskMode + " @ " + getClass().getSimpleName());
        if ("TASK_MODE_DATA_CHECKBOX_CHECKED".equals(taskMode)) {
            ChannelData channelData = (ChannelData) result.get("RESULT");
            // A checkbox event on a channel that does not qualify is ignored, so the current
            // selection stands.
            if (!GroundFaultUtil.isGroundFaultChannel(channelData)) return;
            checkCount(channelData);
        } else
        if ("TASK_MODE_BLE_DATA_RECEIVED".equals(taskMode)) {
            addData((Map<String, Object>) result.get("RESULT"));
        } else
        if ("com.syverel.dpm.ble.ACTION_BLE_READ_REMOTE_RSSI".equals(taskMode)) {
            // For RSSI events RESULT holds the BluetoothDevice and URI holds the RSSI as an
            // Integer.
            BluetoothDevice device = (BluetoothDevice) result.get("RESULT");
            String address = device.getAddress();
            int rssi = (Integer) result.get("URI");
            if (debug > 2) Log.v("HOGE", rssi + " @ " + address);
            BluetoothLeManager bluetoothLeManager = bleManager.getBluetoothLeManager(address);
            if (bluetoothLeManager != null) {
                for (int i=0;i<deviceList.size();i++) {
                    KeyValueEntry deviceEntry = deviceList.get(i);
                    String managementKey = bluetoothLeManager.managementKey;
                    // Only the first device whose management key matches gets the converted
                    // strength; the value is stored in the entry only.
                    if (managementKey.equals(BluetoothLeManager.createManagementKey(deviceEntry.optionMap))) {
                        deviceEntry.optionMap.put("rf_strength", AppUtil.rssi2strength(rssi));
                        if (debug > 2) Log.v("HOGE", "rf_strength=" + deviceEntry.optionMap.get("rf_strength"));
                        return;
                    }
                }
            }
        } else
        if ("com.syverel.dpm.ble.ACTION_BLE_RESET".equals(taskMode)) {
            // After a BLE reset the manager and driver are rebuilt from the current deviceList.
            initBleManager();
        }
    }

    /**
     * Gets the shared manager with this activity as listener and deviceList as its devices, then
     * attaches a new driver built over the same list with the command string below.
     */
    public void initBleManager() {
        bleManager = GennectCrossConnectionManager.getInstance(getApplicationContext()
                , this
                , deviceList
        );
        GennectCrossConnectionDriver driver = new GennectCrossConnectionDriver(bleManager);
        driver.initBluetoothLeList(deviceList);
        driver.setCommand(":BLE:QMEAS?\r\n");
        bleManager.setGennectCrossConnectionDriver(driver);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }
}
