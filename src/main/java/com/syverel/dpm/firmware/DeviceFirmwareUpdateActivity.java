/*
 * Runs a firmware update over the device's BLE OTA service. initBleManager sets up the connection
 * manager and a firmware driver aimed at the OTA service, its control characteristic and the
 * target address. checkStart is polled until the device reports connected, service ready or
 * service discovered, and then calls startUpdate. On its first call, startUpdate writes one 0x00
 * byte to the control characteristic, sets isWrite00, and after 4 s reconnects and polls once a
 * second. When the device is found or ready, it marks progress "start" and calls itself again.
 * That call, or an RSSI read in checkBluetoothDevice, removes the mark and launches
 * DeviceFirmwareUpdateTask, so each mark starts at most one task.
 */
package com.syverel.dpm.firmware;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.fenvador.android.util.KeyValueEntry;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;
import com.syverel.dpm.ble.BluetoothLeManager;
import com.syverel.dpm.ble.GennectCrossConnectionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class DeviceFirmwareUpdateActivity extends DeviceUpdateActivity {
    /**
     * Both UUIDs are loaded in initBleManager and are null until it runs; startUpdate and the
     * tasks need them.
     */
    private String otaControlUuid;
    private String otaDataUuid;

    @Override
    protected boolean checkStart() {
        // The method returns true in every case except a device that is not ready while under the
        // attempt limit, which returns false.
        if (isFinishing())
            return true;

        Log.v("HOGE", "check ble status");
        BluetoothLeManager ble = bleManager.getBleMap().get(deviceEntry.key);
        if (ble != null && debug > 2) Log.v("HOGE", "ble status : " + ble.getStatus());

        // Any of these three statuses counts as ready enough to start the update.
        if (ble != null && (ble.getStatus().equals("BLE_STATUS_CONNECTED") || ble.getStatus().equals("BLE_STATUS_SERVICE_READY") || ble.getStatus().equals("BLE_STATUS_SERVICE_DISCOVERED"))) {
            startUpdate(ble);
        } else {
            checkCounter++;

            // The first 99 failed checks return false; the 100th shows the failure dialog instead.
            if (checkCounter < 100) {
                return false;
            } else {
                AppUtil.showFinishDialog(this, "", getString(R.string.device_firmware_version_up_failed_dialog_message), 4);
            }

        }
        return true;
    }

    @Override
    protected boolean initBleManager(List<KeyValueEntry> deviceList) {
        otaControlUuid = getString(R.string.ota_control_characteristic_uuid);
        otaDataUuid = getString(R.string.ota_data_characteristic_uuid);

        bleManager = GennectCrossConnectionManager.getInstance(this.getApplicationContext(), this, deviceList);
        // The manager is a shared instance, so its device list is set again here explicitly.
        bleManager.setDevice(deviceList);

        bleManager.setTaskCompleteListener(this);
        connectionDriver = new DeviceFirmwareUpdateConnectionDriver(bleManager);
        connectionDriver.setServiceUuid(getString(R.string.ota_service_uuid));
        connectionDriver.setWriteUuid(otaControlUuid);
        connectionDriver.setTargetAddress(deviceEntry.key);
        connectionDriver.initBluetoothLeList(deviceList);
        // No command is queued here; startUpdate sends the 0x00 write directly through sendData.
        connectionDriver.setCommand(null);
        bleManager.setGennectCrossConnectionDriver(connectionDriver);

        return true;
    }

    // 開始待ち用フラグ
    protected boolean isWrite00 = false;

    @Override
    protected void startUpdate(final BluetoothLeManager ble) {
        Log.v("HOGE", "startUpdate(" + ble + ") : " + referrer + ", " + isWrite00);

        // The "___recovery" path skips the 0x00 handshake, reconnects only this device and
        // launches the transfer task at once.
        if ("___recovery".equals(referrer)) {
            ble.setTarget(true);

            // Clearing the referrer sends any later call into the isWrite00 or handshake branches
            // instead.
            referrer = "";

            // 再接続
            bleManager.resetDevice();
            List<KeyValueEntry> deviceList = new ArrayList<KeyValueEntry>();
            deviceList.add(deviceEntry);
            bleManager.setDevice(deviceList);

            // Removing the progress mark stops checkBluetoothDevice from launching a second task.
            deviceEntry.optionMap.remove("progress");
            DeviceFirmwareUpdateTask deviceUpdateTask = new DeviceFirmwareUpdateTask(this, bleManager, ble.address, updateFilePath, getString(R.string.ota_service_uuid), otaControlUuid, otaDataUuid);
            deviceUpdateTask.setTaskMode("DeviceUpdateTask");
            deviceUpdateTask.execute();
        } else if (isWrite00) {
            // Re-entry after the handshake launches the task only while the "start" mark is
            // present, and removing it makes the launch one-shot.
            if ("start".equals(deviceEntry.optionMap.get("progress"))) {
                deviceEntry.optionMap.remove("progress");
                DeviceFirmwareUpdateTask fileUpdateTask = new DeviceFirmwareUpdateTask(this, bleManager, deviceEntry.key, updateFilePath, getString(R.string.ota_service_uuid), otaControlUuid, otaDataUuid);
                fileUpdateTask.setTaskMode("DeviceUpdateTask");
                fileUpdateTask.execute();
            }
        } else {
            // The flag is set before the write so that the recursive call from the delayed
            // runnable takes the branch above.
            isWrite00 = true;

            ble.setTarget(true);

            connectionDriver.setServiceUuid(getString(R.string.ota_service_uuid));
            connectionDriver.setWriteUuid(otaControlUuid);

            // A plain "recovery" referrer skips only the 0x00 write; the delayed reconnect below
            // still runs. The service and characteristic lookups are just logged, and ble.gatt
            // must be non-null here.
            if (!"recovery".equals(referrer)) {
                BluetoothGattService otaService = ble.gatt.getService(UUID.fromString(getString(R.string.ota_service_uuid)));
                if (debug > 2) Log.v("HOGE", "myService=" + otaService);
                if (otaService != null) {
                    BluetoothGattCharacteristic otaControlCharacteristic = otaService.getCharacteristic(UUID.fromString(otaControlUuid));
                    if (debug > 2) Log.v("HOGE", "characteristic=" + otaControlCharacteristic);
                }

                // A single zero byte on the OTA control characteristic begins the firmware update
                // mode.
                boolean result = connectionDriver.sendData(deviceEntry.key, new byte[]{0}, "COMMAND_DEVICE_FIRMWARE_UPDATE", true);
                Log.v("HOGE", "sendData=" + result);
            }

            // After 4 s, the runnable tries foundDevice and otherwise re-checks the status once a
            // second. It has no retry limit; it reschedules itself for as long as the status stays
            // outside the three ready values.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.v("HOGE", "start connect with foundDevice(" + deviceEntry.key + ")");

                    List<KeyValueEntry> deviceList = new ArrayList<KeyValueEntry>();
                    deviceList.add(deviceEntry);
                    bleManager.setDevice(deviceList);

                    boolean foundDevice = bleManager.foundDevice(deviceEntry.key, ble);
                    Log.v("HOGE", "foundDevice=" + foundDevice);
                    if (foundDevice) {
                        deviceEntry.optionMap.put("progress", "start");
                        startUpdate(ble);
                    } else {
                        // 定期接続完了待ち
                        if (ble.getStatus().equals("BLE_STATUS_CONNECTED") || ble.getStatus().equals("BLE_STATUS_SERVICE_READY") || ble.getStatus().equals("BLE_STATUS_SERVICE_DISCOVERED")) {
                            deviceEntry.optionMap.put("progress", "start");
                            startUpdate(ble);
                        } else {
                            // this is the runnable itself, so it polls again in 1 s.
                            mHandler.postDelayed(this, 1 * 1000);
                        }
                    }
                }
            }, 4 * 1000);
        }
    }

    @Override
    protected void checkBluetoothDevice(String taskMode, BluetoothLeManager ble, KeyValueEntry resultEntry) {
        if ("com.syverel.dpm.ble.ACTION_BLE_READ_REMOTE_RSSI".equals(taskMode)) {
            Log.v("HOGE", "ble(last entry)=" + ble);
            if (ble != null)
                Log.v("HOGE", "ble.gatt=" + ble.gatt);

            // This is a second way into the transfer: an RSSI read result with a live GATT
            // connection and a pending "start" mark launches the task.
            if (ble != null && ble.gatt != null && "start".equals(deviceEntry.optionMap.get("progress"))) {
                deviceEntry.optionMap.remove("progress");
                DeviceFirmwareUpdateTask fileUpdateTask = new DeviceFirmwareUpdateTask(this, bleManager, ble.address, updateFilePath, getString(R.string.ota_service_uuid), otaControlUuid, otaDataUuid);
                fileUpdateTask.setTaskMode("DeviceUpdateTask");
                fileUpdateTask.execute();
            }
        }
    }

}
