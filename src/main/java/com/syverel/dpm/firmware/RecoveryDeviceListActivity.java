/*
 * Lists nearby Bluetooth LE devices, with the device-name filter set to "OTA", and lets the user
 * pick one to flash with a bundled firmware file. onCreate resets the connection manager obtained
 * from getInstance, attaches a RecoveryConnectionDriver and starts scanning into the devices list.
 * The manager, the driver and the list adapter all receive that same list. Scan results, RSSI
 * reads, scan start/stop and row taps all come back through taskCompleted, which adds rows,
 * updates signal strength and status, toggles the re-search button or asks for confirmation.
 * Confirming opens the firmware update screen; when it returns, the list is cleared and scanning
 * restarts, and onDestroy detaches the driver again.
 */
package com.syverel.dpm.firmware;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;
import com.syverel.dpm.ble.BluetoothLeManager;
import com.syverel.dpm.ble.DeviceListConnectionDriver;
import com.syverel.dpm.ble.GennectCrossConnectionManager;
import com.syverel.dpm.view.DynamicListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RecoveryDeviceListActivity extends AppCompatActivity implements TaskCompleteListener {

    /**
     * Log level; values above 2 turn on most of the verbose logging below, though a few Log.v
     * calls run unconditionally.
     */
    private int debug = 3;

    /**
     * Row most recently tapped in the list, recorded in taskCompleted before any confirmation
     * dialog is shown.
     */
    protected KeyValueEntry lastDeviceEntry = null;

    /**
     * The same list instance goes to the manager, the driver and the adapter, so it is only ever
     * cleared in place and never replaced; replacing it would leave those three holding a stale
     * list. Entries are keyed by device address.
     */
    protected  List<KeyValueEntry> devices = new ArrayList<KeyValueEntry>();
    protected RecoveryDeviceListAdapter deviceListAdapter = null;
    protected DynamicListView deviceListView = null;
    protected DeviceListConnectionDriver connectionDriver;
    protected GennectCrossConnectionManager bleManager;
    private String otaControlUuid;
    /**
     * Number of Bluetooth-enable prompts; onResume only prompts while this is 0, so returning from
     * the system dialog with Bluetooth still off does not prompt again.
     */
    private int confirmCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);

        // Keeps the display on while scanning and updating; the flag is cleared in onDestroy.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // 画面の消灯を抑制

        setContentView(R.layout.recovery_device_list);

        // Back Button を表示
        View customBarView = AppUtil.initActionBar(this, null).getCustomView();
        View backImageView = customBarView.findViewById(R.id.ActionBarBackImageView);
        backImageView.setVisibility(View.VISIBLE);

        otaControlUuid = getResources().getString(R.string.ota_control_characteristic_uuid);

        // The manager comes from getInstance rather than a constructor, so its list,
        // removed-address list and running scan are reset here before this screen's driver is
        // attached.
        bleManager = GennectCrossConnectionManager.getInstance(getApplicationContext(), this, devices);
        bleManager.setDevice(devices);

        bleManager.clearRemovedAddressList();

        bleManager.stopScan(-1L);

        // Recovery driver: empty service UUID, writes go to the OTA control characteristic, and
        // the scanning interval is 30 * 1000L = 30000 ms. The same driver object is re-initialised
        // and reattached after the update screen returns.
        connectionDriver = new RecoveryConnectionDriver(bleManager); // 選択したデバイスと接続する接続ドライバ → バージョンアップ画面へ
        connectionDriver.setServiceUuid("");
        connectionDriver.setWriteUuid(otaControlUuid);
        connectionDriver.setFilterDeviceName("OTA");
        connectionDriver.setScanningInterval(30 * 1000L);
        connectionDriver.setRestartInterval(-1L);
        connectionDriver.initBluetoothLeList(devices);
        connectionDriver.setCommand("");

        // The driver is attached before initBluetoothScan; onDestroy reverses this by detaching it
        // first and then calling initBluetoothScan again.
        bleManager.setGennectCrossConnectionDriver(connectionDriver);

        // Scanning start
        bleManager.initBluetoothScan();

        // リストアダプタ設定
        deviceListAdapter = new RecoveryDeviceListAdapter(this,
                                                         R.layout.recovery_device_list_view,
                                                         devices,
                                                         this);
        // リストビュー設定
        deviceListView = (DynamicListView) findViewById(R.id.DeviceListView);
        deviceListView.setAdapter(deviceListAdapter);
        // Rows keep scan order; the adapter still checks dragItemId, but with dragging off it
        // should not match a row.
        deviceListView.setDragEnabled(false); // 並び替えは無効にする

        // デバイス再サーチボタン
        Button reSearchButton = (Button) findViewById(R.id.ReSearchButton);
        if(reSearchButton != null) {
            // Stays disabled until a TASK_MODE_BLE_SCAN_STOP event enables it, and each
            // TASK_MODE_BLE_SCAN_START disables it, so a re-search can only be started between
            // scans.
            reSearchButton.setEnabled(false);
            reSearchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    bleManager.startScan();
                }
            });
        }

    } // onCreate

    @Override
    protected void onResume() {
        super.onResume();

        // BluetoothがOFFの場合、起動
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        final BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        // Prompts only once per activity instance: confirmCount goes from 0 to 1 before the
        // permission check, so even a skipped prompt counts.
        if(!bluetoothAdapter.isEnabled() && (confirmCount == 0)) {
            confirmCount++;

            // From Android 12 (API 31) the enable request needs BLUETOOTH_CONNECT; without it the
            // method returns silently and, with confirmCount already 1, never retries.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivity(enableBTIntent);
        }

    }

    @Override
    protected void onDestroy() {

        if(bleManager != null) {
            // Detaches this screen's driver from the manager before the activity is destroyed,
            // then reinitialises scanning without it.
            bleManager.setGennectCrossConnectionDriver(null);

            bleManager.initBluetoothScan();
        }

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // 画面の消灯抑制を解除

        super.onDestroy();

    }


    // バージョンアップ開始
    private ActivityResultLauncher<Intent> activityResultLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                // Runs whenever the update screen finishes, whatever its result code (only
                // logged). It repeats the onCreate setup: clear the shared list, register this
                // activity as listener, reattach the re-initialised driver and start a fresh scan,
                // so devices appear as if newly found.
                @Override
                public void onActivityResult(ActivityResult result) {

                    if(debug > 2) Log.v("HOGE", "onActivityResult : " + result.getResultCode() + " : " + result.getData());

                    // リストをクリア
                    devices.clear();
                    // Both the backing list and the adapter are cleared so getDeviceEntry, which
                    // reads devices, and the displayed rows agree.
                    deviceListAdapter.clear();

                    // リスナ設定
                    bleManager.setTaskCompleteListener(RecoveryDeviceListActivity.this);

                    bleManager.setDevice(devices);

                    bleManager.clearRemovedAddressList();

                    // スキャンを開始する
                    connectionDriver.initBluetoothLeList(devices);
                    connectionDriver.setCommand("");
                    bleManager.setGennectCrossConnectionDriver(connectionDriver);
                    bleManager.startScan();
                }
            });

    /**
     * Stops scanning, then opens the update screen with the path of the "Z3210V0.gbl" file, the
     * chosen entry and the referrer "recovery" as extras. Launching through activityResultLauncher
     * is what triggers the rescan callback above on return.
     */
    public void showVersionUpProgressDialog(KeyValueEntry entry) {

        bleManager.stopScan(-1L);

        // バージョンアップ画面を開く
        String filePath = AppUtil.getDeviceFirmwareUpdateFilePath(this, "Z3210V0.gbl"); // .gbl ファイルのパス
        Intent intent = new Intent(getApplicationContext(), DeviceFirmwareUpdateActivity.class);
        intent.putExtra("EXTRA_DATA", filePath);
        intent.putExtra("EXTRA_DEVICE", entry);
        intent.putExtra("EXTRA_REFERRER", "recovery");
        activityResultLauncher.launch(intent);

    } // showVersionUpProgressDialog

    // Device entry を検索する
    // 未登録の場合、null を戻す
    public KeyValueEntry getDeviceEntry(String address) {

        // Linear search by address; returns the first entry whose key equals it, or null. equals
        // is called on entry.key, so each listed entry needs a non-null key; rows added in
        // taskCompleted use the device address.
        KeyValueEntry entry = null;

        int len = devices.size();
        for(int i = 0; i < len; i++) {
            entry = devices.get(i);

            if(entry.key.equals(address)) {
                return entry;
            }
        }

        return null;

    } // getDeviceEntry

    /**
     * OK goes on to showVersionUpProgressDialog; Cancel only dismisses, so the scan keeps running
     * and the list is unchanged.
     */
    private void showConfirmVesionUpDialog(final KeyValueEntry entry) {

        new AlertDialog.Builder(this)
                .setTitle(R.string.common_confirm)
                .setMessage(getResources().getString(R.string.z3210_recovery_confirm_dialog_message))
                .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showVersionUpProgressDialog(entry);
                    }
                })
                .setNegativeButton(R.string.common_cancel, null)
                .show();

    } // showConfirmVesionUpDialog

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            // Closing from the action bar's home item ends the activity; onDestroy then detaches
            // the driver.
            case android.R.id.home:
                // 画面を閉じる
                this.finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void taskCompleted(Map<String, ?> param) {

        // Dispatches on the TASK_MODE string; modes not matched below are ignored.
        String taskMode = (String)param.get("TASK_MODE");

        if(debug > 2) Log.v("HOGE", "taskMode=" + taskMode + " @ " + this.getClass().getSimpleName());

        // データ受信
        if("TASK_MODE_BLE_DATA_RECEIVED".equals(taskMode)) {

            // Only the "TIME" key is removed, which changes the map the caller passed in; the list
            // is then redrawn with no entry changed.
            Map<String, Object> objs = (Map<String, Object>) param.get("RESULT");

            if(objs != null) {
                Long time = (Long) objs.remove("TIME"); // 時刻を除去

                if(debug > 2) Log.v("HOGE", "time : " + time);

                deviceListAdapter.notifyDataSetChanged();
                deviceListView.invalidate();

            }

        // デバイスサーチ
        } else if("com.syverel.dpm.ble.ACTION_BLE_FOUNDED".equals(taskMode)) {

            // found
            BluetoothDevice device = (BluetoothDevice)param.get("RESULT");
            String address = device.getAddress();
            int rssi = (int)param.get("URI");
            String bleStatus = (String)param.get("MESSAGE");

            if(debug > 2) Log.v("HOGE", "FOUNDED : " + rssi + " @ " + address + " : " + bleStatus + " : " + device.getName());

            KeyValueEntry entry = getDeviceEntry(address); // すでに取得済みかチェック

            if(debug > 2) Log.v("HOGE", "entry=" + entry);

            // A device address seen again is ignored here, so its strength is only refreshed by
            // the RSSI branch. For a new device, the row is appended first and rf_strength is set
            // afterwards, so it shows on the next redraw.
            if(entry == null) {
                entry = new KeyValueEntry(address, device.getName());

                // entryをリスト追加
                deviceListAdapter.add(entry);
                deviceListAdapter.notifyDataSetChanged();
                deviceListView.invalidate();

                entry.optionMap.put("rf_strength", AppUtil.rssi2strength(rssi));

                if(debug > 2) Log.v("HOGE", "rf_strength=" + entry.optionMap.get("rf_strength"));
            }


        }
        // RSSI
        else if("com.syverel.dpm.ble.ACTION_BLE_READ_REMOTE_RSSI".equals(taskMode)) {

            BluetoothDevice device = (BluetoothDevice)param.get("RESULT");
            String address = device.getAddress();
            int rssi = (int)param.get("URI");
            String bleStatus = (String)param.get("MESSAGE");

            if(debug > 2) Log.v("HOGE", "RSSI : " + rssi + " @ " + address + " : " + bleStatus + " : " + device.getName());

            KeyValueEntry entry = getDeviceEntry(address); // すでに取得済みかチェック

            if(debug > 2) Log.v("HOGE", "entry=" + entry);

            // RSSI event: only devices already listed are updated. The status comes from that
            // address's BluetoothLeManager and goes under "$STATUS", and rf_strength is refreshed.
            // No notifyDataSetChanged runs here, so the change shows on the next redraw.
            if(entry != null) { // 登録済みが基本
                // 状態マークを変更
                BluetoothLeManager manager = bleManager.getBluetoothLeManager(address);
                if(manager != null) {
                    String status = manager.getStatus();
                    Log.v("HOGE", "ble.status=" + status);

                    entry.optionMap.put("$STATUS", status);
                }
            }

            if(entry != null) {

                entry.optionMap.put("rf_strength", AppUtil.rssi2strength(rssi));

                if(debug > 2) Log.v("HOGE", "rf_strength=" + entry.optionMap.get("rf_strength"));
            }

        }
        // Device list - 'VERSION UP'ボタン
        else if("TASK_MODE_LIST_ITEM_SELECTED".equals(taskMode)) {

            // Entry comes from the adapter's version-up button tag; only URI "selected" leads to
            // the confirmation dialog.
            KeyValueEntry entry = (KeyValueEntry)param.get("RESULT"); // 選択された行のKeyValueEntry
            String uri = (String)param.get("URI");
            Log.v("HOGE", "entry=" + entry.key + ":" + entry.value + "@" + uri);

            lastDeviceEntry = entry;

            if("selected".equals(uri)) {

                // 確認ダイアログを表示
                showConfirmVesionUpDialog(entry);
            }
        }
        else if("TASK_MODE_BLE_SCAN_START".equals(taskMode)) {

            // 再サーチボタンdisable

            findViewById(R.id.ReSearchButton).setEnabled(false);

        }
        else if("TASK_MODE_BLE_SCAN_STOP".equals(taskMode)) {

            // 再サーチボタンenable

            findViewById(R.id.ReSearchButton).setEnabled(true);

        }
    } // taskCompleted

} // class RecoveryDeviceListActivity
