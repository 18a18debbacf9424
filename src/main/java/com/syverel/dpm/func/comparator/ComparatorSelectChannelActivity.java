/*
 * Shows only the paired devices whose model supports the comparator function, and lets the user
 * pick one channel before setting comparator criteria. Each device's optionMap holds its row view
 * ("$VIEW"), its channel values ("$VALUES") and its signal strength, and deviceList is handed to
 * the BLE manager and driver. BLE and checkbox events come back through taskCompleted, which
 * refreshes rows or the selection. The checked channel goes to ComparatorCriteriaEditActivity, and
 * an OK result with data starts ComparatorActivity; when that returns, this screen finishes.
 */
package com.syverel.dpm.func.comparator;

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

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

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

public class ComparatorSelectChannelActivity extends AppCompatActivity
        implements TaskCompleteListener {

    /**
     * Verbose logs are written when this is above 2, the destroy log when above 1, so 3 turns all
     * of them on.
     */
    private int debug = 3;

    /**
     * Holds only comparator-capable devices, filled in onCreate; the same list object is passed to
     * the BLE manager and driver.
     */
    List<KeyValueEntry> deviceList = new ArrayList<KeyValueEntry>();

    protected DeviceManager deviceManager = null;
    //BLE
    protected GennectCrossConnectionManager bleManager;

    protected LayoutInflater mInflater;

    /**
     * Launchers keyed by request code; they are registered in onCreate because
     * registerForActivityResult must be called before the activity is started.
     */
    protected Map<Integer, ActivityResultLauncher<Intent>> activityResultLauncherMap = new HashMap<>();

    @Override
    public void onCreate(Bundle icicle) {

        super.onCreate(icicle);
        setContentView(R.layout.function_comparator_select_channel);

        mInflater = LayoutInflater.from(this);

        // Registered before the possible early finish below, so both launchers exist whenever a
        // button can be pressed.
        initActivityResultLauncher();

        // ACTION BAR
        View bar_back_iv = AppUtil.initActionBar(this, null).getCustomView().findViewById(R.id.ActionBarBackImageView);
        bar_back_iv.setVisibility(View.VISIBLE);

        try {
            deviceManager = new DeviceManager(getApplicationContext());
        } catch (Exception e) {
        }

        ScrollView sv = (ScrollView) findViewById(R.id.FunctionScrollView);

        ///////////////////////////////////////////////////////////////////
        //CHECK("電流比較器"の実装確認)
        ///////////////////////////////////////////////////////////////////
        List<KeyValueEntry> deviceList_ = AppUtil.getDevices(getApplicationContext(), false);

        // Keeps a device only if its upper-cased "model" option supports "function_comparator".
        for (int i = 0; i < deviceList_.size(); i++) {

            KeyValueEntry device = deviceList_.get(i);

            String model = (String) device.optionMap.get("model");

            boolean mounted = deviceManager.isSupportFunction(model.toUpperCase(), "function_comparator");

            if (mounted == true) {
                deviceList.add(device);
            }
        }

        // With no capable device the screen closes at once, before any BLE manager is created or
        // rows are built.
        if (deviceList.size() == 0) {
            finish();
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            return;
        }

        // Runs after filtering, so the BLE manager and driver only see comparator-capable devices.
        initBleManager();

        DragLinearLayout mDragLayout = (DragLinearLayout) findViewById(R.id.DeviceDragLinearLayout);
        // Dragging is switched off, so rows stay in deviceList order even though each is
        // registered as draggable below.
        mDragLayout.setDragEnabled(false);
        for (int i = 0; i < deviceList.size(); i++) {

            KeyValueEntry device = deviceList.get(i);

            View data_view = mInflater.inflate(R.layout.function_device_view, null);
            // Stored under "$VIEW" so initDeviceView and later refreshes can find this device's
            // row.
            device.optionMap.put("$VIEW", data_view);

            //Gone GROUP ICON
            View group_iv = data_view.findViewById(R.id.GroupImageView);
            group_iv.setVisibility(View.GONE);

            //TEXT
            TextView text_tv = (TextView) data_view.findViewById(R.id.DeviceTitleTextView);
            text_tv.setText(device.value);

            //INIT
            initDeviceView(device);

            LinearLayout.LayoutParams options = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            mDragLayout.addView(data_view, options);

            // the whole view acts as its own drag handle
            mDragLayout.setViewDraggable(data_view, data_view);

        }

        //COMPARATOR BUTTON
        checkCount(null);

        if (debug > 2) Log.v("HOGE", "scrollView=" + sv);
        // Lets the drag layout scroll the surrounding ScrollView.
        mDragLayout.setContainerScrollView(sv);
        mDragLayout.setTag("MENU LIST");

        //COMPARATOR
        View comparator_ll = findViewById(R.id.ComparatorActionLinearLayout);
        // The tap does nothing unless some channel is checked; see
        // showComparatorCriteriaEditDialog.
        comparator_ll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                showComparatorCriteriaEditDialog();
            }
        });

    }

    /**
     * Each launcher's callback carries its own request code into onMyActivityResult.
     */
    protected void initActivityResultLauncher() {

        //REQUEST_COMPARATOR_CRETERIA_EDIT
        activityResultLauncherMap.put(AppUtil.REQUEST_COMPARATOR_CRETERIA_EDIT, getActivityResultLauncher(AppUtil.REQUEST_COMPARATOR_CRETERIA_EDIT));

        //REQUEST_MEASUREMENT_START
        activityResultLauncherMap.put(AppUtil.REQUEST_MEASUREMENT_START, getActivityResultLauncher(AppUtil.REQUEST_MEASUREMENT_START));

    }

    private void logDestroy() {
        if (debug > 1) Log.v("HOGE", "destroy()");
    }

    @Override
    protected void onDestroy() {
        logDestroy();

        super.onDestroy();
    }

    /**
     * Needs "$VIEW" to be set already. When "rf_strength" has no value yet, rf_strength_4 is
     * passed as the fallback icon.
     */
    protected void initDeviceView(KeyValueEntry keyValueEntry) {

        //Draw Signal Strength
        View data_view = (View) keyValueEntry.optionMap.get("$VIEW");
        ImageView rf_strength_iv = (ImageView) data_view.findViewById(R.id.DeviceSignalStrengthImageView);
        int res_id = AppUtil.getSignalStrengthResourceId((String) keyValueEntry.optionMap.get("rf_strength"), R.drawable.rf_strength_4);
        rf_strength_iv.setImageResource(res_id);

        //Draw Battery Strength
        ImageView data_battery_iv = (ImageView) data_view.findViewById(R.id.DeviceBatteryStrengthImageView);
        res_id = AppUtil.getBatteryStrengthResourceId((String) keyValueEntry.optionMap.get("battery_level"));
        data_battery_iv.setImageResource(res_id);

    }


    /**
     * Joins every device's "$VALUES" list in deviceList order and skips devices with none. The
     * ChannelData objects are not copied, so setChecked on them changes the device data itself.
     */
    private List<ChannelData> getChannelDataList() {

        List<ChannelData> channelDataList = new ArrayList<ChannelData>();

        for (int i = 0; i < deviceList.size(); i++) {
            KeyValueEntry info = deviceList.get(i);

            ArrayList<ChannelData> values = (ArrayList<ChannelData>) info.optionMap.get("$VALUES");
            if (values == null) continue;

            channelDataList.addAll(values);
        }

        return channelDataList;
    }


    /**
     * Keeps at least one channel checked. With a clicked channel, every other channel that is not
     * equal to it is unchecked; if nothing is then checked, the clicked channel (or the first one
     * when null) is checked again. Example: A, B, C with B checked; the user ticks C, so A and B
     * are cleared and the count is 1; if the user unticks C, the count is 0, so C is checked
     * again.
     */
    private void checkCount(ChannelData checkedChannelData) {

        //Channel-Data(Model-Channel-Digits-Measurement)List
        List<ChannelData> channelDataList = getChannelDataList();

        int size = channelDataList.size();
        if (debug > 2) Log.v("HOGE", "size=" + size);

        int check_count = 0;
        for (int i = 0; i < size; i++) {

            ChannelData data = channelDataList.get(i);

            if (debug > 2) Log.v("HOGE", data + "(" + i + ")=" + data.isChecked() + " : " + data.equals(checkedChannelData) + " @ " + checkedChannelData);

            if (checkedChannelData != null) {

                if (data.equals(checkedChannelData) == false) {
                    data.setChecked(false);
                }
            }

            if (data.isChecked() == true) {
                check_count++;
            }

        }

        //ONE FIRST SELECTED
        if (check_count == 0 && size > 0) {
            // A null argument comes from startup or data refresh, so the first channel becomes the
            // default.
            if (checkedChannelData == null) {
                ChannelData data = channelDataList.get(0);
                data.setChecked(true);
            } else {
                checkedChannelData.setChecked(true);
            }
            check_count++;
        }

        //COMPARATORボタン
        View actMsmntButton = findViewById(R.id.ComparatorActionLinearLayout);
        // Since a channel is forced on above, the button is disabled only when there are no
        // channels at all.
        if (check_count == 0) {
            actMsmntButton.setEnabled(false);
        } else {
            actMsmntButton.setEnabled(true);
        }

    }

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
     * Returns the last checked channel in list order, or null when none is checked; checkCount
     * keeps this to one.
     */
    private ChannelData getChannelData() {

        //CHECKED-INDEX
        List<ChannelData> channelDataList = getChannelDataList();

        ChannelData ret_channelData = null;

        for (int i = 0; i < channelDataList.size(); i++) {

            ChannelData channelData = channelDataList.get(i);

            if (channelData.isChecked() == true) {
                ret_channelData = channelData;
            }
        }

        return ret_channelData;
    }

    private void showComparatorCriteriaEditDialog() {

        ChannelData channelData = getChannelData();

        Intent intent;

        // With no checked channel, no editor is launched.
        if (channelData != null) {

            intent = new Intent(getApplicationContext(), ComparatorCriteriaEditActivity.class);

            intent.putExtra("EXTRA_CHANNEL", channelData);

            activityResultLauncherMap.get(AppUtil.REQUEST_COMPARATOR_CRETERIA_EDIT).launch(intent);
        }

    }

    /**
     * Rebuilds each device entry from the reading that the BLE map holds under the device's
     * management key. Units cycle through AppUtil.UNIT by row index: with three units, the fourth
     * device (i=3) gets UNIT[0]. Checkboxes start unticked, so checkCount(null) then re-applies a
     * selection.
     */
    private void addData(Map dataMap) {

        Log.v("HOGE", "addData(" + dataMap + ")");

        for (int i = 0; i < deviceList.size(); i++) {

            //DATAVIEW
            KeyValueEntry deviceInfo = deviceList.get(i);
            Map options = new HashMap();
            options.put("INDEX", String.valueOf(i));
            options.put("unit", AppUtil.UNIT[i % AppUtil.UNIT.length]);
            //CHECKBOX
            options.put("DataCheckBox<Boolean>", false);

            //BLE
            String data = (String) dataMap.get(BluetoothLeManager.createManagementKey(deviceInfo.optionMap));
            Log.v("HOGE", "addData(" + data + ") : " + deviceInfo.optionMap.get("address"));
            AppUtil.initDeviceEntry(mInflater, deviceManager, deviceInfo, data, options, ComparatorSelectChannelActivity.this);

        }

        //COMPARATOR BUTTON
        checkCount(null);

    }


    //////////////////////////////////////////////////////////
    // TaskCompleteListener Function.
    //////////////////////////////////////////////////////////
    @Override
    public void taskCompleted(Map<String, ?> taskParam) {

        // Callbacks can still arrive after finish(); they are ignored.
        if (isFinishing() == true) return;

        String taskMode = (String) taskParam.get("TASK_MODE");
        if (debug > 2) Log.v("HOGE", "taskMode=" + taskMode + " @ " + getClass().getSimpleName());

        ///////////////////////////////////////////////////////////////////
        // CHECKBOX TASK-COMPLETE
        ///////////////////////////////////////////////////////////////////
        if ("TASK_MODE_DATA_CHECKBOX_CHECKED".equals(taskMode) == true) {

            // RESULT carries the channel whose checkbox changed, which checkCount keeps as the
            // single selection.
            ChannelData channelData = (ChannelData) taskParam.get("RESULT");

            checkCount(channelData);

        } else

            ///////////////////////////////////////////////////////////////////
            // ACTION_BLE_DATA_RECEIVED
            ///////////////////////////////////////////////////////////////////
            if ("TASK_MODE_BLE_DATA_RECEIVED".equals(taskMode) == true) {

                addData((Map) taskParam.get("RESULT"));

            } else

                ///////////////////////////////////////////////////////////////////
                // ACTION_BLE_READ_REMOTE_RSSI
                ///////////////////////////////////////////////////////////////////
                if ("com.syverel.dpm.ble.ACTION_BLE_READ_REMOTE_RSSI".equals(taskMode) == true) {

                    // For RSSI events, RESULT holds the BluetoothDevice and the "URI" entry holds
                    // the RSSI as an Integer.
                    BluetoothDevice device = (BluetoothDevice) taskParam.get("RESULT");
                    String address = device.getAddress();
                    int rssi = (Integer) taskParam.get("URI");
                    if (debug > 2) Log.v("HOGE", rssi + " @ " + address);

                    //GET BLE INSTANCE
                    BluetoothLeManager ble = bleManager.getBluetoothLeManager(address);
                    // Addresses the manager does not track are ignored.
                    if (ble == null) return;

                    for (int i = 0; i < deviceList.size(); i++) {

                        KeyValueEntry deviceInfo = deviceList.get(i);

                        // Only the first device whose management key matches the manager's key
                        // gets the new strength.
                        if (ble.managementKey.equals(BluetoothLeManager.createManagementKey(deviceInfo.optionMap)) == false) continue;

                        //RF-STRENGTH
                        deviceInfo.optionMap.put("rf_strength", AppUtil.rssi2strength(rssi));
                        if (debug > 2) Log.v("HOGE", "rf_strength=" + deviceInfo.optionMap.get("rf_strength"));

                        break;
                    }

                } else

                    ///////////////////////////////////////////////////////////////////
                    // ACTION_BLE_RESET
                    ///////////////////////////////////////////////////////////////////
                    if ("com.syverel.dpm.ble.ACTION_BLE_RESET".equals(taskMode) == true) {

                        // A BLE reset rebuilds the manager and driver with the current deviceList.
                        initBleManager();

                    }

    }


    /**
     * Gets the shared manager with this activity as its listener, then builds a driver that holds
     * the device list and the query command, and attaches the driver last.
     */
    public void initBleManager() {

        //Get Singleton
        bleManager = GennectCrossConnectionManager.getInstance(getApplicationContext(), this, deviceList);

        //Set the use drivers.
        GennectCrossConnectionDriver bleDriver = new GennectCrossConnectionDriver(bleManager);
        //Set the Scaned Devices
        bleDriver.initBluetoothLeList(deviceList);
        //Set the Command
        bleDriver.setCommand(":BLE:QMEAS?\r\n");
        bleManager.setGennectCrossConnectionDriver(bleDriver);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

    protected ActivityResultLauncher<Intent> getActivityResultLauncher(int requestCode) {

        // requestCode is captured by the callback, so one method can serve every launcher.
        ActivityResultLauncher<Intent> resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        onMyActivityResult(requestCode, result.getResultCode(), result.getData());
                    }
                });

        return resultLauncher;
    }

    /**
     * Results delivered through the older callback go through the same handler.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        onMyActivityResult(requestCode, resultCode, data);
    }

    /**
     * After the criteria editor returns OK with data, the currently checked channel and the
     * editor's EXTRA_DATA are passed to ComparatorActivity. When the measurement screen returns,
     * this activity finishes whatever the result code.
     */
    protected void onMyActivityResult(int requestCode, int resultCode, Intent data) {
        if (debug > 2) Log.v("HOGE", "onActivityResult(" + requestCode + " : " + resultCode + ")");

        if (requestCode == AppUtil.REQUEST_COMPARATOR_CRETERIA_EDIT) {

            // The checked channel is read again here rather than carried from the launch.
            ChannelData channelData = getChannelData();
            if (resultCode == RESULT_OK && channelData != null && data != null) {

                // The BLE manager is marked as finishing before the measurement screen takes over.
                bleManager.isFinishing = true;

                if (debug > 2) Log.v("HOGE", "channelData=" + channelData);
                if (debug > 2) Log.v("HOGE", "EXTRA_DATA=" + data.getStringExtra("EXTRA_DATA"));

                Intent intent = new Intent(getApplicationContext(), ComparatorActivity.class);
                intent.putExtra("EXTRA_CHANNEL", channelData);
                intent.putExtra("EXTRA_DATA", data.getStringExtra("EXTRA_DATA"));
                activityResultLauncherMap.get(AppUtil.REQUEST_MEASUREMENT_START).launch(intent);

                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }

        } else

            if (requestCode == AppUtil.REQUEST_MEASUREMENT_START) {

                //BACK
                finish();

            }

    }

}
