/*
 * Connection driver for the comparator that changes two behaviours of its base driver. A
 * connecting timeout only records the address to skip. A BLE timeout, after the base handling, is
 * also reported to the manager's task-complete listener if one is set.
 */
package com.syverel.dpm.func.comparator;

import android.util.Log;

import com.syverel.dpm.ble.BluetoothLeManager;
import com.syverel.dpm.ble.GennectCrossConnectionDriver;
import com.syverel.dpm.ble.GennectCrossConnectionManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ComparatorConnectionDriver extends GennectCrossConnectionDriver {
    private int debug = 3;

    public ComparatorConnectionDriver(GennectCrossConnectionManager connectionManager) {
        super(connectionManager);
    }

    public ComparatorConnectionDriver(GennectCrossConnectionManager connectionManager, String command) {
        super(connectionManager, command);
    }

    @Override
    public void setConectingTimeout(String connectingSkipAddress) {
        if (debug > 2)
            Log.v("HOGE", "setConectingTimeout(" + connectingSkipAddress + ") @ " + this.getClass().getSimpleName());
        setSkipAddressList(connectingSkipAddress);
    }

    @Override
    protected void timeOutHandler(List<BluetoothLeManager> activeBleList, Long time) {
        if (debug > 2)
            Log.v("HOGE", "timeOutHandler(" + activeBleList + ") @ " + this.getClass().getSimpleName());
        // Base timeout handling runs before the listener is told, so the listener sees its
        // effects.
        super.timeOutHandler(activeBleList, time);
        if (manager.getTaskCompleteListener() != null) {
            // The listener tells this event apart by TASK_MODE. TIME carries the time exactly as
            // passed, which may be null.
            Map resultMap = new HashMap();
            resultMap.put("TASK_MODE", "TASK_MODE_BLE_TIME_OUT");
            resultMap.put("TIME", time);
            manager.getTaskCompleteListener().taskCompleted(resultMap);
        }
    }
}
