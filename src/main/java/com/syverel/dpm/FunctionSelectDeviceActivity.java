/*
 * An activity base class that lists the user's registered devices whose model supports one
 * function and passes list selections and Bluetooth LE events to hooks that subclasses override.
 * onCreate sets the layout, hides the keyboard, lets subclasses register result launchers, creates
 * the DeviceManager, and then builds the action bar and the device list. getDeviceList filters the
 * devices from AppUtil by the function that getFunction returns. taskCompleted routes list
 * selections to deviceSelected and BLE resets to initBleManager. onResume attaches this activity
 * to bleManager as its listener after a delay, and onDestroy detaches it only if it is still the
 * registered listener.
 */
package com.syverel.dpm;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.adapter.DeviceListAdapter;
import com.syverel.dpm.ble.BluetoothLeManager;
import com.syverel.dpm.ble.GennectCrossConnectionDriver;
import com.syverel.dpm.ble.GennectCrossConnectionManager;
import com.syverel.dpm.dao.DeviceManager;
import com.syverel.dpm.view.DynamicListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FunctionSelectDeviceActivity extends AppCompatActivity implements TaskCompleteListener {

    /**
     * Any value above 2 turns on the verbose logging in taskCompleted, deviceSelected and
     * onMyActivityResult, so at 3 all of them log.
     */
    private int debug = 3;

    /**
     * Set in onPause and cleared in onResume; the delayed runnable in onResume reads it so the
     * listener is not attached while the activity is paused.
     */
    private boolean isPausing = false;

    /**
     * Never assigned in this class; subclasses supply it, and every use here checks it for null
     * first.
     */
    protected GennectCrossConnectionManager bleManager;

    protected Handler mHandler = new Handler();

    protected DeviceListAdapter deviceListAdapter = null;

    protected DynamicListView deviceListView = null;

    protected DeviceManager deviceManager = null;

    /**
     * Stored by setConnectionDriver and handed to bleManager on each onResume when both are
     * non-null.
     */
    private GennectCrossConnectionDriver mConnectionDriver = null;

    /**
     * Keyed by request code and empty here; subclasses can fill it from
     * initActivityResultLauncher.
     */
    protected Map<Integer, ActivityResultLauncher<Intent>> activityResultLauncherMap = new HashMap<>();


    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(getContentViewResourceId());
        //キーボードを非表示にする
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Runs inside onCreate because AndroidX result launchers must be registered before the
        // activity reaches the started state.
        initActivityResultLauncher();

        // A construction failure is swallowed, which leaves deviceManager null.
        try {
            deviceManager = new DeviceManager(getApplicationContext());
        } catch (Exception e) {
            // do nothing
        }

        initActionBar();
        // Must come after deviceManager is created, because initView calls getDeviceList, which
        // queries it.
        initView();
    }

    protected int getContentViewResourceId() {
        return R.layout.function_select_device;
    }


    protected void initActivityResultLauncher() {
        // do nothing
    }

    protected void setConnectionDriver(GennectCrossConnectionDriver connectionDriver) {
        mConnectionDriver = connectionDriver;
    }

    @Override
    protected void onDestroy() {
        destroyResources();
        super.onDestroy();
    }

    protected boolean initActionBar() {
        View backView = AppUtil.initActionBar(this, getResources().getString(R.string.home_title))
                .getCustomView().findViewById(R.id.ActionBarBackImageView);
        backView.setVisibility(View.VISIBLE);

        return true;

    }


    /**
     * Keeps the entries from AppUtil.getDevices whose upper-cased "model" option is supported for
     * getFunction(), in their original order. For example, a model stored as "ab12" is checked as
     * "AB12".
     */
    protected List<KeyValueEntry> getDeviceList() {
        List<KeyValueEntry> acceptList = new ArrayList<>();
        List<KeyValueEntry> list = AppUtil.getDevices(getApplicationContext(), false);

        for (int i = 0; i < list.size(); i++) {
            KeyValueEntry entry = list.get(i);
            String model = (String) entry.optionMap.get("model");
            if (deviceManager.isSupportFunction(model.toUpperCase(), getFunction())) {
                acceptList.add(entry);
            }
        }

        return acceptList;
    }

    /**
     * Returns null by default; subclasses return the function name that getDeviceList checks each
     * model against.
     */
    protected String getFunction() {
        return null;
    }


    /**
     * Finds the first adapter entry whose management key, built from its optionMap, equals
     * managementKey. Entries whose key is null or none never match. If nothing matches it returns
     * false and leaves every entry unchanged. It is synchronized on the activity, so concurrent
     * callers update entries one at a time.
     */
    public synchronized boolean addDevice(String managementKey, Map deviceInfo) {

        List<KeyValueEntry> entryList = deviceListAdapter.getItems();
        int size = entryList.size();
        for (int i = 0; i < size; i++) {
            KeyValueEntry entry = entryList.get(i);

            String entryManagementKey = BluetoothLeManager.createManagementKey(entry.optionMap);
            if ((!FenvaDorUtil.isNullOrNone(entryManagementKey)) && entryManagementKey.equals(managementKey)) {

                entry.isSelected = true;
                // Entries in deviceInfo overwrite existing keys. The entry is then flagged with
                // IDN "yes" and its DEVICE_STATUS is cleared.
                entry.optionMap.putAll(deviceInfo);
                entry.optionMap.put("IDN", "yes");
                entry.optionMap.remove("DEVICE_STATUS");

                return true;
            }
        }
        return false;
    }

    protected void initView() {
        List<KeyValueEntry> deviceList = getDeviceList();

        // The same list instance is passed to both the adapter and the list view, so they share
        // one backing list.
        initDeviceListAdapter(deviceList);

        DynamicListView listView = (DynamicListView) findViewById(R.id.DeviceListView);
        listView.setTaskCompleteListener(this);
        listView.setItemList(deviceList);
        listView.setAdapter(deviceListAdapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        View actionButton = (View) findViewById(R.id.ActionButton);
        if (actionButton != null) {
            actionButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onClickActionButton();
                }
            });
        }
    }

    protected void initDeviceListAdapter(List<KeyValueEntry> deviceList) {
        // The activity serves as both the adapter's context and its TaskCompleteListener.
        deviceListAdapter = new DeviceListAdapter(this, R.layout.device_list_view, deviceList, this, "MODE_NO_BUTTON");
        deviceListAdapter.setAutoSave(false);
    }

    protected void onClickActionButton() {
    }

    public void initBleManager() {
    }

    /**
     * Uses the same key matching as addDevice but changes nothing, and returns null when no entry
     * matches.
     */
    public KeyValueEntry getDeviceEntry(String managementKey) {
        List<KeyValueEntry> entryList = deviceListAdapter.getItems();
        int size = entryList.size();
        for (int i = 0; i < size; i++) {
            KeyValueEntry entry = entryList.get(i);

            String entryManagementKey = BluetoothLeManager.createManagementKey(entry.optionMap);
            if ((!FenvaDorUtil.isNullOrNone(entryManagementKey)) && entryManagementKey.equals(managementKey)) {
                return entry;
            }
        }
        return null;
    }


    @Override
    public void taskCompleted(Map<String, ?> param) {

        String taskMode = (String) param.get("TASK_MODE");

        if (debug > 2) {
            Log.v("HOGE", "taskMode=" + taskMode + "@" + getClass().getSimpleName());
        }

        if ("TASK_MODE_LIST_ITEM_SELECTED".equals(taskMode)) {
            deviceSelected((KeyValueEntry) param.get("RESULT"), (String) param.get("URI"));
        } else if ("com.syverel.dpm.ble.ACTION_BLE_RESET".equals(taskMode)) {
            // BLE reset is handled by subclasses overriding initBleManager()
            initBleManager();
        }
    }


    /**
     * The default only logs, and it reads entry.key, so it expects a non-null entry.
     */
    protected void deviceSelected(KeyValueEntry entry, String uri) {
        if (debug > 2) {
            Log.v("HOGE", "entry=" + entry.key + ":" + entry.value + "@" + uri);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        isPausing = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        isPausing = false;

        // After 500 ms the runnable checks isFinishing and isPausing again, because the activity
        // may have paused or finished during the delay.
        mHandler.postDelayed(new Runnable() {
            public void run() {
                if (isFinishing() || isPausing) {
                    //Do nothing
                } else if (bleManager != null) {
                    bleManager.setTaskCompleteListener(FunctionSelectDeviceActivity.this);
                }
            }
        }, 500);

        // The connection driver is applied again on every resume, not only the first.
        if (bleManager != null && mConnectionDriver != null) {
            bleManager.setGennectCrossConnectionDriver(mConnectionDriver);
        }
    }


    /**
     * Each call registers a new launcher. The callback captures requestCode and forwards the
     * result to onMyActivityResult in the older three-argument form.
     */
    protected ActivityResultLauncher<Intent> getActivityResultLauncher(final int requestCode) {
        return registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    public void onActivityResult(ActivityResult result) {
                        onMyActivityResult(requestCode, result.getResultCode(), result.getData());
                    }
                }
        );
    }

    protected void onMyActivityResult(int requestCode, int resultCode, Intent data) {
        if (debug > 2) {
            Log.i("HOGE", "onActivityResult(" + requestCode + " : " + resultCode + ")");
        }
    }

    /**
     * Clears the listener only while it is still this activity, so a listener set by another
     * screen is kept.
     */
    private void destroyResources() {
        if (bleManager != null && bleManager.getTaskCompleteListener() == this) bleManager.setTaskCompleteListener(null);
    }
}
