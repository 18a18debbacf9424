/*
 * Lets the user pick a connected instrument for an energy check and then opens EnergyCheckActivity
 * for it. Once GPS is on, initBleManager builds a connection driver that polls devices with *IDN?.
 * taskCompleted feeds the replies, RSSI readings and permission results back into the device list.
 * Tapping a device runs the permission check, then checkDevice, which matches the device against
 * the passed MeasurementData and switches the driver to :HOK:STAT? for that one device. The STAT
 * reply either shows a busy alert or starts the energy-check screen, and in every case polling
 * returns to *IDN?.
 */
package com.syverel.dpm.func.energycheck;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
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
import com.syverel.dpm.fragment.PermissionConfirmDialogFragment;
import com.syverel.dpm.view.DynamicListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EnergyCheckSelectDeviceActivity extends FunctionSelectDeviceActivity {

    /**
     * The logs guarded by debug > 2 all run at the value 3.
     */
    private int debug = 3;

    /**
     * Measurement passed in as EXTRA_MEASUREMENT. When it is null, checkDevice skips the
     * model/serial match and any qualifying device may be chosen.
     */
    protected MeasurementData measurementData = null;
    /**
     * Created anew by each initBleManager call. It holds the one management key that the STAT
     * query targets and the command currently polled.
     */
    protected EnergyCheckSelectDeviceConnectionDriver connectionDriver = null;

    @Override
    protected void initActivityResultLauncher() {
        // Only the Bluetooth-enable request gets a launcher here. Its result reaches
        // onMyActivityResult, which rebuilds the BLE manager.
        activityResultLauncherMap.put(AppUtil.REQUEST_ENABLE_BLUETOOTH, getActivityResultLauncher(AppUtil.REQUEST_ENABLE_BLUETOOTH));

    }

    @Override
    protected void initView() {
        super.initView();

        deviceListView = (DynamicListView) findViewById(R.id.DeviceListView);
        deviceListView.setDragEnabled(false);

        Intent intent = getIntent();

        if (intent != null) measurementData = intent.getParcelableExtra("EXTRA_MEASUREMENT");

    }

    private void showLocationConfirmDialog() {
        // Denying closes the screen. Permitting opens the system location settings, and on return
        // onResume checks GPS again.
        new AlertDialog.Builder(this)
                .setTitle(R.string.function_energycheck_location_confirm_dialog_title)
                .setMessage(R.string.function_energycheck_location_confirm_dialog_message)
                .setPositiveButton(R.string.common_permit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);

                    }
                })
                .setNegativeButton(R.string.common_deny, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                })
                .show();
    }

    /**
     * Shows which instrument the measurement expects: the message, then model (the model#serial
     * text from checkDevice), then the instrument name only if it is non-empty and differs from
     * model. Example: model "A#12" with instrument "A" adds two lines after the message, while
     * instrument "A#12" adds only one.
     */
    private void showCanNotSelectDeviceConfirmDialog(String model, String instrument) {
        // Without a measurement there is nothing to compare against, so no dialog is shown.
        if (measurementData == null) return;

        StringBuilder sb = new StringBuilder();
        sb.append(getResources().getString(R.string.function_energycheck_can_not_select_device_dialog_message));
        sb.append("\n");
        sb.append(model);
        if (!FenvaDorUtil.isNullOrNone(instrument)) {
            if (!instrument.equals(model)) {
                sb.append("\n");
                sb.append(instrument);
            }
        }

        new AlertDialog.Builder(this)
                .setTitle(R.string.common_confirm)
                .setMessage(sb.toString())
                .setPositiveButton(R.string.common_ok, null)
                .show();
    }

    @Override
    public void onResume() {
        super.onResume();

        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // GPS must be on before any BLE work starts. Otherwise the dialog appears on every resume
        // until GPS is enabled or the screen is closed.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) == false) {
            // GPSが有効になっていない場合は、メッセージの表示
            showLocationConfirmDialog();
        } else {
            // Guarded so that returning to the screen keeps the existing manager and driver
            // instead of building new ones.
            if (bleManager == null) initBleManager();
        }
    }

    //////////////////////////////////////////////////////////////////////////////////
    //  デバイス選択通知受信用
    //////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void deviceSelected(KeyValueEntry entry, String uri) {
        if (debug > 2) {
            Log.v("HOGE", "entry=" + entry.key + ":" + entry.value + "@" + uri);
        }

        // Only a "selected" notification moves on to permission and device checks. Any other URI
        // only shows a toast.
        if ("selected".equals(uri)) {             // 選択状態の場合と未選択状態の場合の処理
            checkFunctionPermission(entry);
        } else {
            FenvaDorAndroidUtil.showToast(getApplicationContext(), "developing : " + uri);
        }
    }

    /**
     * Remembered so that the device check can continue after the asynchronous permission result
     * arrives.
     */
    protected KeyValueEntry selectedDeviceEntry = null;

    //////////////////////////////////////////////////////////////////////////////////
    //  Permission Check
    //////////////////////////////////////////////////////////////////////////////////
    private void checkFunctionPermission(KeyValueEntry entry) {
        selectedDeviceEntry = entry;

        // An empty list means every permission the energy check needs is already held.
        List<String> requestPermissions = AppUtil.getRequestPermissions(this, "PERMISSION_TYPE_ENERGY_CHECK");
        if (requestPermissions.isEmpty()) {
            checkDevice(selectedDeviceEntry);
        } else {
            // Only the permissions still missing are passed on.
            requestCameraPermission(requestPermissions.toArray(new String[0]));
        }
    }

    private void requestCameraPermission(final String[] requestPermissions) {
        // Both branches show the same confirmation fragment. Only the second passes the
        // requestPermissions action and REQUEST_PERMISSION_LOCATION, which is the code
        // onRequestPermissionsResult waits for.
        if (AppUtil.shouldShowRequestPermissionRationale(this, requestPermissions)) {
            String title = getString(R.string.permission_evergy_check_request_message);
            PermissionConfirmDialogFragment.newInstance("PERMISSION_TYPE_ENERGY_CHECK", title, "", null, 0).show(getSupportFragmentManager(), "DrawingSetLuxModeDialog");
        } else {
            String title = getString(R.string.permission_evergy_check_request_message);
            PermissionConfirmDialogFragment.newInstance("PERMISSION_TYPE_ENERGY_CHECK", title, "requestPermissions", null, AppUtil.REQUEST_PERMISSION_LOCATION).show(getSupportFragmentManager(), "DrawingSetLuxModeDialog");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (debug > 2)
            Log.v("HOGE", "onRequestPermissionsResult(" + requestCode + ", " + FenvaDorUtil.getDebugText(permissions, ";") + ", " + FenvaDorUtil.getDebugText(grantResults, ";") + ")");

        // Collects every permission that was not granted. An empty list after a non-empty result
        // means all were granted.
        List<String> retryRequestPermissionsList = new ArrayList<>();
        for (int index = 0; index < grantResults.length; index++) {
            if (grantResults[index] != PackageManager.PERMISSION_GRANTED) retryRequestPermissionsList.add(permissions[index]);
        }

        // Continues to checkDevice only for a non-empty result with nothing denied. A cancelled
        // request (empty arrays) or any denial leaves the selection pending.
        if (requestCode == AppUtil.REQUEST_PERMISSION_LOCATION) {
            if (grantResults.length > 0 && retryRequestPermissionsList.isEmpty()) {
                checkDevice(selectedDeviceEntry);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void checkDevice(KeyValueEntry entry) {
        // Entries that are disconnected or timed out are ignored on tap.
        String status = (String) entry.optionMap.get("DEVICE_STATUS");
        if ("DEVICE_STATUS_DISCONNECTED".equals(status) || "DEVICE_STATUS_TIMEOUT".equals(status)) {
            //何もしない。
        } else {
            String strength = (String) entry.optionMap.get("rf_strength");
            // A device qualifies only after it has answered *IDN? (IDN is "yes") and an RSSI
            // reading in taskCompleted has set rf_strength.
            if ("yes".equals((String) entry.optionMap.get("IDN")) && !FenvaDorUtil.isNullOrNone(strength)) {
                if (measurementData != null) {
                    StringBuilder sb = new StringBuilder();
                    // Builds model#serial from the measurement, with null parts becoming empty.
                    // Example: model "M1" with serial null gives "M1#", which never matches a
                    // device reporting serial "005".
                    sb.append(FenvaDorUtil.replaceIfTxt((String) measurementData.get("energycheck_model"), null, ""));
                    sb.append("#");
                    sb.append(FenvaDorUtil.replaceIfTxt((String) measurementData.get("energycheck_serial"), null, ""));
                    String mdmid = sb.toString();

                    String model = (String) entry.optionMap.get("model");
                    String serial = (String) entry.optionMap.get("serial");
                    // String concatenation turns a missing device model or serial into the text
                    // "null".
                    String bymid = model + "#" + serial;

                    if (!mdmid.equals(bymid)) {
                        sb = new StringBuilder();
                        sb.append(FenvaDorUtil.replaceIfTxt((String) measurementData.get("energycheck_instrument"), null, ""));

                        showCanNotSelectDeviceConfirmDialog(mdmid, sb.toString());
                        return;
                    }
                }
                // The screen is not opened directly here. Instead the driver switches to the STAT
                // query, aimed at this device only, and the reply arrives in taskCompleted.
                connectionDriver.setTargetManagementKey(BluetoothLeManager.createManagementKey(entry.optionMap));
                connectionDriver.setCommand(":HOK:STAT?\r\n");
            }
        }
    }

    private void startEnergyCheckActivity(KeyValueEntry entry) {
        // Returns if this activity is already finishing, for example after an earlier call has
        // finished it.
        if (isFinishing() == true) return;

        // Marks the shared connection manager before this screen hands over to the next one.
        bleManager.isFinishing = true;
        Intent intent = new Intent(getApplicationContext(), EnergyCheckActivity.class);
        intent.putExtra("EXTRA_REFERRER", "function_energycheck");
        if (measurementData != null) {
            intent.putExtra("EXTRA_MEASUREMENT", measurementData);
        }
        intent.putExtra("EXTRA_ENTRY", entry);
        startActivity(intent);
        // Finishing removes this screen, so going back from the energy-check screen does not
        // return here.
        finish();

        // Called after startActivity and finish so that the slide-left transition applies to this
        // switch.
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    /////////////////////////////////////////////////////////////////////
    //for between Activity
    /////////////////////////////////////////////////////////////////////
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Routes results delivered through this callback to the same handler the result launchers
        // use.
        onMyActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onMyActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (debug > 2) Log.v("HOGE", "onActivityResult(" + requestCode + " : " + resultCode + ")");

        if (requestCode == AppUtil.REQUEST_ENABLE_BLUETOOTH) {
            // Rebuilds the manager once the Bluetooth-enable request returns, whatever the
            // resultCode.
            initBleManager();
        }
    }


    /////////////////////////////////////////////////////////////////////
    // ConnectionDriverのinterface用
    //  非同期の処理の終了をまつためのもの
    /////////////////////////////////////////////////////////////////////
    @Override
    @SuppressWarnings("unchecked")
    public void taskCompleted(Map<String, ?> resultMap) {
        // Dispatches on TASK_MODE. Modes not matched here go to the superclass.
        String taskMode = (String) resultMap.get("TASK_MODE");
        if (debug > 2)
        Log.v("HOGE", "taskMode=" + taskMode + "@" + getClass().getSimpleName());

        if ("TASK_MODE_PERMISSION_SET_OR_NOT".equals(taskMode)) {
            Boolean bln = (Boolean) resultMap.get("RESULT");
            String uri = (String) resultMap.get("URI");
            if (debug > 2) Log.v("HOGE", "permissionType : " + uri + " : " + bln);

            // A RESULT of true for the energy-check permission opens the app settings, where
            // denied permissions can be granted.
            if ("PERMISSION_TYPE_ENERGY_CHECK".equals(uri)) {
                if (bln == true) {
                    AppUtil.startAppSettingsConfigActivity(this);
                }
            }

        } else if ("TASK_MODE_BLE_DATA_RECEIVED".equals(taskMode)) {
            Map<String, Object> result = (Map<String, Object>) resultMap.get("RESULT");
            if (result != null) {
                // TIME is removed so the loop sees only pairs of management key and reply. This
                // changes the map passed in by the driver.
                Long time = (Long) result.remove("TIME");
                if (debug > 2) Log.v("HOGE", "time : " + time);

                for (Map.Entry<String, Object> entry : result.entrySet()) {
                    String managementKey = entry.getKey();
                    String text = (entry.getValue() instanceof String)? (String) entry.getValue() : null;
                    // Non-string values are skipped. A null or empty reply marks the device as
                    // timed out, and a valid IDN reply adds the device.
                    if (text == null && entry.getValue() != null) continue;

                    Log.v("HOGE", "result=" + text);
                    if (FenvaDorUtil.isNullOrNone(text)) {
                        KeyValueEntry device = getDeviceEntry(managementKey);
                        if (device != null) {
                            device.optionMap.put("DEVICE_STATUS", "DEVICE_STATUS_TIMEOUT");
                        }
                    } else {
                        if (AppUtil.isValidIdnResult(text)) {
                            addDevice(managementKey, AppUtil.getDevice(null, text));
                        }
                    }
                }
                // The list is refreshed once, after all replies are applied.
                deviceListAdapter.notifyDataSetChanged();
                deviceListView.invalidate();
            }
        } else if (":HOK:STAT?\r\n".equals(taskMode)) {
            // The driver delivers this mode only when a device's last result matches the STAT
            // command. The reply is looked up under the key chosen in checkDevice.
            String targetKey = connectionDriver.getTargetManagementKey();
            Map<String,String> map = (Map<String,String>) resultMap.get("RESULT");
            Log.v("HOGE", "resultMap=" + map);
            String result = map.get(targetKey);
            // With no reply from the target, the target is cleared, so the driver's getCommand
            // sends STAT to no device.
            if (result == null) {
                connectionDriver.setTargetManagementKey(null);
            } else {
                // The device reports BUSY. The alert says the function is unavailable during event
                // recording, and no screen is opened.
                if ("BUSY".equals(result.trim())) {
                    FenvaDorAndroidUtil.showAlertDialog(this, null, getString(R.string.function_not_available_with_event_recording_message));

                } else {
                    KeyValueEntry entry = getDeviceEntry(targetKey);
                    if (entry != null) {
                        startEnergyCheckActivity(entry);
                    }
                }
            }
            // Whatever the outcome, polling returns to *IDN?, so a later tap can send STAT again.
            connectionDriver.setCommand("*IDN?\r\n");       //再設定

        } else if ("com.syverel.dpm.ble.ACTION_BLE_READ_REMOTE_RSSI".equals(taskMode)) {
            BluetoothDevice bluetoothDevice = (BluetoothDevice) resultMap.get("RESULT");
            // This mode carries the BluetoothDevice in RESULT and the RSSI value in URI.
            int rssi = (int) resultMap.get("URI");
            String address = bluetoothDevice.getAddress();
            if (debug > 2)
            Log.v("HOGE", rssi + " @ " + address);

            BluetoothLeManager bluetoothLeManager = bleManager.getBluetoothLeManager(address);
            if (bluetoothLeManager != null) {
                KeyValueEntry entry = getDeviceEntry(bluetoothLeManager.managementKey);
                if (debug > 2) Log.v("HOGE", "entry=" + entry);
                if (entry != null) {
                    // Stores the converted strength, which checkDevice requires before a device
                    // can be chosen.
                    entry.optionMap.put("rf_strength", AppUtil.rssi2strength(rssi));
                    if (debug > 2) Log.v("HOGE", "rf_strength=" + entry.optionMap.get("rf_strength"));
                    DynamicListView listView = (DynamicListView) findViewById(R.id.DeviceListView);
                    listView.invalidateViews();

                }
            }
        } else {
            super.taskCompleted(resultMap);
        }

    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //// GennectCrossConnectionManagerのメソッド用
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void initBleManager() {
        List<KeyValueEntry> entries = deviceListAdapter.getItems();

        // The shared manager comes from getInstance and is given the adapter's current entries.
        bleManager = GennectCrossConnectionManager.getInstance(getApplicationContext(), this, entries);
        connectionDriver = new EnergyCheckSelectDeviceConnectionDriver(bleManager);
        connectionDriver.initBluetoothLeList(entries);
        // Starts with identification polling. checkDevice later swaps in :HOK:STAT?, and
        // taskCompleted restores *IDN?.
        connectionDriver.setCommand("*IDN?\r\n");
        bleManager.setGennectCrossConnectionDriver(connectionDriver);
        // Turns on RSSI reads. taskCompleted turns their results into rf_strength.
        bleManager.readRssi = true;

        setConnectionDriver(connectionDriver);
    }

    // KEYCODE_BACK の実行
    @Override
    public void onBackPressed() {
        // Do something when the BACK key is pressed.
        super.onBackPressed();

        // Reverse of the slide used when opening the energy-check screen.
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getFunction() {
        // The same text is sent as EXTRA_REFERRER when EnergyCheckActivity is started.
        return "function_energycheck";
    }

}
