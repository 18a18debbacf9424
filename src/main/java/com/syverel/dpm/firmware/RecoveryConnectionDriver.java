/*
 * Handles scan results by registering each newly seen device with the connection manager, marking
 * it as a target and reporting it to the manager's listener. foundDevice ignores further callbacks
 * for five seconds after accepting one, and isScanable always allows scanning.
 */
package com.syverel.dpm.firmware;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.syverel.dpm.AppUtil;
import com.syverel.dpm.ble.BluetoothLeManager;
import com.syverel.dpm.ble.DeviceListConnectionDriver;
import com.syverel.dpm.ble.GennectCrossConnectionManager;

import java.util.HashMap;
import java.util.Map;

public class RecoveryConnectionDriver extends DeviceListConnectionDriver {

    public RecoveryConnectionDriver(GennectCrossConnectionManager manager) {
        super(manager);
    }

    @Override
    public void foundDevice(BluetoothDevice device, int rssi) {

        if(debug > 2)Log.v("HOGE", "foundDevice(" + device.getAddress() + ", " + rssi + ")@" + getClass().getSimpleName());

        // Any callback within 5 s of the previous accepted one is dropped, whichever device it is;
        // the timer starts before the dummy-address check, so a dummy address also opens the
        // window.
        if(isFounding) {
            if(debug > 2)Log.v("HOGE", "foundDevice is skipping");
            return;
        }
        isFounding = true;

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                isFounding = false;
            }
        }, 5000);

        if(device.getAddress() != null) {
            if(AppUtil.isDummyAddress(device.getAddress())) {
                return;
            }
        }

        BluetoothLeManager ble = manager.getBluetoothLeManager(device);
        if(debug>2)Log.v("HOGE", "driver ble=" + ble);

        if(ble == null) {

            ble = new BluetoothLeManager(device.getAddress());
            ble.rssi = rssi;
            if(debug>2)Log.v("HOGE", "driver ble=" + ble);
            // If the manager refuses the new entry, neither the found nor the RSSI event is sent.
            if(manager.addBluetoothLeManager(ble, false) == false) {
                return;
            }
            ble.setTarget(true);
            manager.foundDevice(device, ble);

            if(manager.getTaskCompleteListener() != null) {

                Map<String, Object> map = new HashMap<String, Object>();
                map.put("TASK_MODE", "com.syverel.dpm.ble.ACTION_BLE_FOUNDED");
                map.put("RESULT", device);
                map.put("URI", rssi);
                map.put("MESSAGE", ble.getStatus());

                manager.getTaskCompleteListener().taskCompleted(map);

            }

        }else {
            manager.foundDevice(device, ble);
            ble.rssi = rssi;
            ble.setTarget(true);
        }

        // Sent for both new and known devices, after the found event in the case of a new one.
        if(manager.getTaskCompleteListener() != null) {

            Map<String, Object> map = new HashMap<String, Object>();
            map.put("TASK_MODE", "com.syverel.dpm.ble.ACTION_BLE_READ_REMOTE_RSSI");
            map.put("RESULT", device);
            map.put("URI", rssi);
            map.put("MESSAGE", ble.getStatus());

            manager.getTaskCompleteListener().taskCompleted(map);

        }

    }

    /**
     * Returns true unconditionally, so this driver never blocks scanning.
     */
    @Override
    protected boolean isScanable() {
        return true;
    }
}
