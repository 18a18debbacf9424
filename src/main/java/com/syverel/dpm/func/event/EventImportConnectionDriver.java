/*
 * Drives the event-import exchange with connected devices on top of GennectCrossConnectionDriver.
 * The cancel command and the extract, threshold and data-info queries are routed only to the
 * device whose management key equals importManagementKey, while the idle identification poll
 * alternates with an event status query. After each round, setResultMap gathers every target
 * device's last result entry and picks which command the round answered. It then either reports
 * the data to the manager or hands the command and results to the task-complete listener, whose
 * reply decides the return value. Timeouts reach the listener only while this driver is the
 * manager's current driver.
 */
package com.syverel.dpm.func.event;

import android.util.Log;

import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.syverel.dpm.ble.BluetoothLeManager;
import com.syverel.dpm.ble.GennectCrossConnectionDriver;
import com.syverel.dpm.ble.GennectCrossConnectionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventImportConnectionDriver extends GennectCrossConnectionDriver {
    /**
     * With the default of 3, logs guarded by debug > 1 or debug > 2 are written and the one
     * guarded by debug > 3 is not.
     */
    protected int debug = 3;
    /**
     * Counts getCommand calls made while the idle command is the identification query; its parity
     * picks which query is sent.
     */
    private int counter = 0;
    /**
     * Management key of the device taking part in the import; while it is null no device matches,
     * so the cancel and the three import queries go to none.
     */
    private String importManagementKey = null;

    public EventImportConnectionDriver(GennectCrossConnectionManager obj) {
        super(obj);
    }

    public void setImportManagementKey(String importManagementKey) {
        this.importManagementKey = importManagementKey;
    }

    public String getImportManagementKey() {
        return importManagementKey;
    }

    public String getCommand() {
        // Alternate the identification query with the event status query
        if ("*IDN?\r\n".equals(command)) {
            // Post-increment tests the old value, so calls with counter 0, 1 and 2 return
            // identification, status and identification.
            if (counter++ % 2 == 0) {
                return "*IDN?\r\n";
            } else {
                return ":BLE:EVT:STAT?\r\n";
            }
        }

        return command;
    }

    @Override
    public void sendCommand(String text, boolean isOmittable) {
        // The cancel goes only to listed devices whose management key is non-empty and equal to
        // importManagementKey; null entries and null addresses are skipped, and every other
        // command takes the base path.
        if (":BLE:DLCANCEL\r\n".equals(text)) {
            List<BluetoothLeManager> list = manager.getBleList();

            for (int i = 0; i < list.size(); i++) {
                BluetoothLeManager b = list.get(i);
                if (b == null || b.address == null) {
                    continue;
                }

                if (!FenvaDorUtil.isNullOrNone(b.managementKey) &&
                        b.managementKey.equals(importManagementKey)) {
                    sendData(b.address, text, isOmittable);
                }
            }
        } else {
            super.sendCommand(text, isOmittable);
        }
    }

    @Override
    public String getCommand(BluetoothLeManager b, String text) {
        // The three import queries are kept for the import device and return null for every other
        // device; all other commands pass through unchanged.
        if (":BLE:EVT:EXTRACT?\r\n".equals(text)) {
            return (b.managementKey.equals(importManagementKey)) ? text : null;
        } else if (":BLE:EVT:THRESH?\r\n".equals(text)) {
            return (b.managementKey.equals(importManagementKey)) ? text : null;
        } else if (":BLE:EVT:DATAINFO?\r\n".equals(text)) {
            return (b.managementKey.equals(importManagementKey)) ? text : null;
        }

        return text;
    }

    @Override
    protected String setResultMap(List<BluetoothLeManager> activeBleList, Long time) {
        if (debug > 2) Log.v("HOGE", "setResultMap(" + activeBleList + ") @ " + this.getClass().getSimpleName());

        String result = null;

        int snt = manager.getCommandTargetAddressSize();

        if (debug > 3) Log.v("HOGE", "commandTargetAddress.size()=" + snt + " @setResultMap");

        // l collects each target's last command so the import queries below can take precedence;
        // otherwise lc keeps the value from the last target that had an entry.
        List<String> l = new ArrayList<String>();
        Map<String, Object> resultMap = new HashMap<String, Object>();
        KeyValueEntry kve = null;
        String lc = "";
        for (int i = 0; i < snt; i++) {
            String address = manager.getCommandTargetAddress(i);
            BluetoothLeManager b = manager.getBluetoothLeManager(address);
            if (b == null) {
                continue;
            }
            if (!b.isTarget()) {
                continue;
            }
            kve = b.getLastCommandResultEntry();
            if (kve != null) {
                lc = kve.value;
                l.add(lc);
            }
            // Stored under the management key even when kve is null, so the listener sees a key
            // for every target device.
            resultMap.put(b.managementKey, kve);
        }

        resultMap.put("TIME", time);

        String command = ":BLE:EVT:EXTRACT?\r\n";
        // Priority is extract, then threshold, then data-info: with one target last on *IDN? and
        // another on THRESH?, lc becomes THRESH? whatever their order.
        if (l.contains(":BLE:EVT:EXTRACT?\r\n")) {
            lc = ":BLE:EVT:EXTRACT?\r\n";
        } else if (l.contains(":BLE:EVT:THRESH?\r\n")) {
            lc = ":BLE:EVT:THRESH?\r\n";
        } else if (l.contains(":BLE:EVT:DATAINFO?\r\n")) {
            lc = ":BLE:EVT:DATAINFO?\r\n";
        }

        if (debug > 2) Log.v("HOGE", "lastCommand=" + lc);

        // Identification and status answers are reported as received data unless the manager is
        // holding, and they end with a null result.
        if ("*IDN?\r\n".equals(lc)) {
            if (!manager.isHolding) {
                manager.taskCompleted("TASK_MODE_BLE_DATA_RECEIVED", resultMap);
            }
            command = null;
        } else if (":BLE:EVT:STAT?\r\n".equals(lc)) {
            if (!manager.isHolding) {
                manager.taskCompleted("TASK_MODE_BLE_DATA_RECEIVED", resultMap);
            }
            command = null;
        } else if (":BLE:EMEAS?\r\n".equals(lc)) {
            if (!manager.isHolding) {
                manager.taskCompleted("TASK_MODE_BLE_DATA_RECEIVED", resultMap);
            }
            // Measurement answers are reported the same way but return the measurement query.
            return ":BLE:EMEAS?\r\n";
        } else if (":BLE:EVT:EXTRACT?\r\n".equals(lc)) {
            command = ":BLE:EVT:EXTRACT?\r\n";
        } else if (":BLE:EVT:THRESH?\r\n".equals(lc)) {
            command = ":BLE:EVT:THRESH?\r\n";
        } else if (":BLE:EVT:DATAINFO?\r\n".equals(lc)) {
            command = ":BLE:EVT:DATAINFO?\r\n";
        } else if (":BLE:DLCANCEL\r\n".equals(lc)) {
            command = ":BLE:DLCANCEL\r\n";
        } else {
            // No target had a result entry, so null is returned at once; an unrecognised value
            // also ends with null because command is cleared.
            if (FenvaDorUtil.isNullOrNone(lc)) {
                return null;
            }
            command = null;
        }

        // The listener gets the command as TASK_MODE along with the results; a "yes" it puts under
        // $CLEAR_TASK_MODE makes the result an empty string, otherwise the command is returned,
        // and with no listener the result stays null.
        if (command != null) {
            if (manager.getTaskCompleteListener() != null) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("TASK_MODE", command);
                map.put("RESULT", resultMap);

                manager.getTaskCompleteListener().taskCompleted(map);
                String key = "$CLEAR_TASK_MODE";
                Object flg = map.remove(key);
                if (!"yes".equals(flg)) {
                    result = command;
                } else {
                    result = "";
                }
            }
        }

        return result;
    }

    @Override
    protected void sendAfterHandler(List<BluetoothLeManager> activeBleList, String command) {
        if (debug > 1) Log.v("HOGE", "sendAfterHandler(" + activeBleList + ", " + command + ")");
    }

    @Override
    protected void timeOutHandler(List<BluetoothLeManager> activeBleList, Long time) {
        // Timeouts from a driver that is no longer the manager's current driver are dropped before
        // the base handling runs.
        if (!this.equals(manager.getDriver())) {
            if (debug > 2) Log.v("HOGE", "timeOutHandler(" + activeBleList + ", " + time + ") : is invalid");
            return;
        }

        super.timeOutHandler(activeBleList, time);

        // After the base handling, the listener receives TASK_MODE_BLE_TIME_OUT with the time.
        if (manager.getTaskCompleteListener() != null) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("TIME", time);
            map.put("TASK_MODE", "TASK_MODE_BLE_TIME_OUT");

            manager.getTaskCompleteListener().taskCompleted(map);
        }
    }

    @Override
    public void setConectingTimeout(String address) {
        if (debug > 2)
            Log.v("HOGE", "setConectingTimeout(" + address + ") @ " + this.getClass().getSimpleName());

        // A connection timeout only adds the address to the skip list; the base method is not
        // called.
        setSkipAddressList(address);
    }

    @Override
    protected void setTimeoutReactionCount(String command, boolean timeout) {
        // Extraction may take long, so timeouts are disabled for it
        if (this.command.startsWith(":BLE:EVT:EXTRACT?\r\n")) {
            // The test reads the driver's command field, not the command argument; the -1 values
            // go to both the manager's timeout and its timeoutReactionCount.
            manager.setBluetoothLeManagerTimeOut(-1L, true);
            manager.timeoutReactionCount = -1;
        } else {
            super.setTimeoutReactionCount(command, timeout);
        }

        if (debug > 2) Log.v("HOGE", "timeoutReactionCount(" + command + ")="
                + manager.timeoutReactionCount + " : " + manager.reactionCount);
    }
}
