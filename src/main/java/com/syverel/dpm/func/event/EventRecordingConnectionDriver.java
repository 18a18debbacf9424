/*
 * Drives the event-recording exchange on top of GennectCrossConnectionDriver. After each round,
 * setResultMap takes the last result entry among the target devices and reports measurement
 * answers to the manager. It hands threshold, start-time, stop, stop-count and status answers to
 * the task-complete listener, whose reply decides the returned command. sendAfterHandler follows
 * four of those commands with sendHandler, and timeouts reach the listener only while this driver
 * is the manager's current driver.
 */
package com.syverel.dpm.func.event;

import android.util.Log;

import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.syverel.dpm.ble.BluetoothLeManager;
import com.syverel.dpm.ble.GennectCrossConnectionDriver;
import com.syverel.dpm.ble.GennectCrossConnectionManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventRecordingConnectionDriver extends GennectCrossConnectionDriver{

	public EventRecordingConnectionDriver(GennectCrossConnectionManager obj) {
		super(obj);
	}

    @Override
    protected String setResultMap(List<BluetoothLeManager> activeBleList, Long time) {
        if (debug > 2) Log.v("HOGE", "setResultMap(" + activeBleList + ") @ " + this.getClass().getSimpleName());

        String result = null;

        Map<String, Object> resultMap = new HashMap<String, Object>();
        KeyValueEntry kve = null;
        String lc = "";
        // lc ends with the value of the last target, in address order, that has an entry;
        // resultMap gets every target's entry under its management key, null entries included.
        for(int i = 0; i < manager.getCommandTargetAddressSize(); i++){
        	String address = manager.getCommandTargetAddress(i);
            BluetoothLeManager b = manager.getBluetoothLeManager(address);
            if(b == null){
            	continue;
            }
            if(!b.isTarget()){
            	continue;
            }
            kve = b.getLastCommandResultEntry();
            if(kve != null){
            	lc = kve.value;
            }
            resultMap.put(b.managementKey, kve);
        }

        resultMap.put("TIME", time);

        if (debug > 2) Log.v("HOGE", "lastCommand=[" + lc + "]");

        String command = ":BLE:EVT:THRESH?\r\n";

        // Measurement answers are reported as received data unless the manager is holding, and the
        // measurement query is returned.
        if(":BLE:EMEAS?\r\n".equals(lc)){
        	if(!manager.isHolding){
        		manager.taskCompleted("TASK_MODE_BLE_DATA_RECEIVED", resultMap);
        	}
        	return ":BLE:EMEAS?\r\n";
        } else if(lc.startsWith(":BLE:EVT:THRESH?\r\n")){
        	command = ":BLE:EVT:THRESH?\r\n";
        } else if(lc.startsWith(":BLE:EVT:STARTTIME?\r\n")){
        	command = ":BLE:EVT:STARTTIME?\r\n";
        } else if(lc.startsWith(":BLE:EVT:STOP\r\n")){
        	command = ":BLE:EVT:STOP\r\n";
        } else if(lc.startsWith(":BLE:EVT:STOPCOUNT?\r\n")){
        	command = ":BLE:EVT:STOPCOUNT?\r\n";
        } else if(lc.startsWith(":BLE:EVT:STAT?\r\n")){
        	command = ":BLE:EVT:STAT?\r\n";
        } else {
        	// An empty or missing lc returns null at once; any other unknown value leaves command
        	// null and so also returns null.
        	if(FenvaDorUtil.isNullOrNone(lc)){
        		return null;
        	}
        	command = null;
        }

        // A "yes" that the listener puts under $CLEAR_TASK_MODE makes the result an empty string;
        // otherwise the command is returned, and with no listener the result is null.
        if(command != null){
            if (manager.getTaskCompleteListener() != null) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("TASK_MODE", command);
                map.put("RESULT", resultMap);

                manager.getTaskCompleteListener().taskCompleted(map);
                Object flg = map.remove("$CLEAR_TASK_MODE");
                if(!"yes".equals(flg)){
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
    	if(debug > 1) Log.v("HOGE", "sendAfterHandler(" + activeBleList + ", " + command + ")" );

    	// Only the threshold, start-time, stop-count and stop commands call sendHandler on the
    	// active list after sending; any other command is only logged.
    	if(":BLE:EVT:THRESH?\r\n".equals(command)) {
    		sendHandler(activeBleList);
    	} else if(":BLE:EVT:STARTTIME?\r\n".equals(command)) {
    		sendHandler(activeBleList);
    	} else if(":BLE:EVT:STOPCOUNT?\r\n".equals(command)) {
    		sendHandler(activeBleList);
    	} else if(":BLE:EVT:STOP\r\n".equals(command)) {
    		sendHandler(activeBleList);
    	}
    }

    @Override
    protected void timeOutHandler(List<BluetoothLeManager> activeBleList, Long time) {
    	// Dropped when another driver is the manager's current one; otherwise the base handling
    	// runs and the listener gets TASK_MODE_BLE_TIME_OUT with the time.
    	if(!this.equals(manager.getDriver())) {
        	if(debug > 2) Log.v("HOGE", "timeOutHandler(" + activeBleList + ", " + time + ") : is invalid");
    		return;
    	}

    	super.timeOutHandler(activeBleList, time);

        if (manager.getTaskCompleteListener() != null) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("TIME", time);
            map.put("TASK_MODE", "TASK_MODE_BLE_TIME_OUT");

            manager.getTaskCompleteListener().taskCompleted(map);
        }
    }

	@Override
	public void setConectingTimeout(String address) {
		if(debug > 2) Log.v("HOGE", "setConectingTimeout(" + address + ") @ " + this.getClass().getSimpleName());

		// A connection timeout only adds the address to the skip list, without calling the base
		// method.
		setSkipAddressList(address);
	}
}
