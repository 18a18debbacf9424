/*
 * Supplies the activity's polled command to each device and packages the devices' replies for the
 * activity. getCommand limits :HOK:STAT? to the device whose management key the activity set, and
 * passes every other command through unchanged. setResultMap gathers each target device's last
 * reply by management key, plus TIME. It then either hands them to the listener as the STAT task,
 * or, when no STAT result is present and the manager is not holding, reports them as BLE data
 * received.
 */
package com.syverel.dpm.func.energycheck;

import android.util.Log;

import com.fenvador.android.util.KeyValueEntry;
import com.syverel.dpm.ble.BluetoothLeManager;
import com.syverel.dpm.ble.GennectCrossConnectionDriver;
import com.syverel.dpm.ble.GennectCrossConnectionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EnergyCheckSelectDeviceConnectionDriver extends GennectCrossConnectionDriver {

    /**
     * Null means there is no STAT target, so getCommand returns null for the STAT command on every
     * device.
     */
    private String targetManagementKey = null;

    public EnergyCheckSelectDeviceConnectionDriver(GennectCrossConnectionManager bleManager) {
        super(bleManager);
    }

    public void setTargetManagementKey(String str) {
        targetManagementKey = str;
    }

    public String getTargetManagementKey() {
        return targetManagementKey;
    }

    @Override
    public String getCommand(BluetoothLeManager bluetoothLeManager, String command) {
        if (":HOK:STAT?\r\n".equals(command)) {
            if (bluetoothLeManager.managementKey.equals(targetManagementKey)) {
                return command;
            } else {
                return null;
            }
        } else {
            return command;
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected String setResultMap(List<BluetoothLeManager> commandTargetList, Long time) {
        if (debug > 2)
        Log.v("HOGE", "setResultMap(" + commandTargetList + ") @ " + getClass().getSimpleName());

        int size = manager.getCommandTargetAddressSize();
        if (debug > 3) Log.v("HOGE", "commandTargetAddress.size()=" + size + " @setResultMap");

        List<String> resultList = new ArrayList<String>();
        Map<String, Object> resultMap = new HashMap<String, Object>();
        for (int i = 0; i < size; i++) {
            String address = manager.getCommandTargetAddress(i);

            BluetoothLeManager bluetoothLeManager = manager.getBluetoothLeManager(address);
            // Addresses with no manager, or whose manager is not a target, are left out of both
            // the list and the map.
            if (bluetoothLeManager == null || !bluetoothLeManager.isTarget()) continue;

            KeyValueEntry entry = bluetoothLeManager.getLastCommandResultEntry();
            // resultList serves only to detect whether any device's last result entry value equals
            // the STAT command.
            if (entry != null) resultList.add(entry.value);
            resultMap.put(bluetoothLeManager.managementKey, bluetoothLeManager.getLastCommandResultText());
        }
        resultMap.put("TIME", time);

        String taskMode = ":HOK:STAT?\r\n";
        if (resultList.contains(taskMode)) {
            if (manager.getTaskCompleteListener() != null) {
                Map<String,Object> map = new HashMap<String, Object>();
                map.put("TASK_MODE", taskMode);
                map.put("RESULT", resultMap);
                manager.getTaskCompleteListener().taskCompleted(map);
                // The listener can put "yes" under $CLEAR_TASK_MODE to get an empty string back
                // instead of the task mode.
                return "yes" .equals(map.remove("$CLEAR_TASK_MODE"))? "" : taskMode;
            }
        } else {
            if (!manager.isHolding) {
                manager.taskCompleted("TASK_MODE_BLE_DATA_RECEIVED", resultMap);
            }
        }
        // Null is also returned when a STAT result is present but no listener is registered, in
        // which case nothing is delivered.
        return null;
    }

}
