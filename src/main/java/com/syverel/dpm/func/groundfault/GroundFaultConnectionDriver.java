/*
 * Connection driver for the ground-fault screen that changes how BLE timeouts are handled. A
 * connecting timeout adds the address to the skip list. A general timeout first runs the base
 * handling, then reports TASK_MODE_BLE_TIME_OUT and the time to the manager's task-complete
 * listener.
 */
package com.syverel.dpm.func.groundfault;

import android.util.Log;

import com.syverel.dpm.ble.BluetoothLeManager;
import com.syverel.dpm.ble.GennectCrossConnectionDriver;
import com.syverel.dpm.ble.GennectCrossConnectionManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroundFaultConnectionDriver extends GennectCrossConnectionDriver {
    private int mDebug = 3;

    public GroundFaultConnectionDriver(GennectCrossConnectionManager manager) {
        super(manager);
    }

    @Override
    public void setConectingTimeout(String address) {
        if (mDebug > 2) {
            Log.v("HOGE", "setConectingTimeout(" + address + ") @ " + this.getClass().getSimpleName());
        }

        // The timed-out address goes onto the skip list through setSkipAddressList, and nothing
        // else is done here.
        this.setSkipAddressList(address);
    }

    @Override
    protected void timeOutHandler(List<BluetoothLeManager> gmList, Long time) {
        if (mDebug > 2) {
            Log.v("HOGE", "timeOutHandler(" + gmList + ") @ " + this.getClass().getSimpleName());
        }

        // Base timeout handling finishes before the listener is told. If the manager has no
        // listener, no notification is sent.
        super.timeOutHandler(gmList, time);
        if (this.manager.getTaskCompleteListener() != null) {
            Map<String, Object> param = new HashMap();
            param.put("TASK_MODE", "TASK_MODE_BLE_TIME_OUT");
            param.put("TIME", time);
            this.manager.getTaskCompleteListener().taskCompleted(param);
        }
    }
}
