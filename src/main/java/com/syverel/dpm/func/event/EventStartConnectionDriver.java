/*
 * BLE driver for the event start flow. After each round it gathers the last result from every
 * targeted device, keyed by managementKey, and reports the set under a task mode chosen from the
 * last command sent. Results for ":BLE:EMEAS?\r\n" go to manager.taskCompleted as
 * TASK_MODE_BLE_DATA_RECEIVED, unless the manager is holding. Results for the threshold, status
 * and start commands go to the task-complete listener, with the command prefix itself used as the
 * task mode. sendAfterHandler starts another send only for those three prefixes.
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

public class EventStartConnectionDriver extends GennectCrossConnectionDriver {

	public EventStartConnectionDriver(GennectCrossConnectionManager bleManager) {
		super(bleManager);
	}

	@Override
	public void setConectingTimeout(String address) {
		if (debug > 2)
			Log.v("HOGE","setConectingTimeout(" + address + ") @ " + getClass().getSimpleName());
		setSkipAddressList(address);
	}
	
	@Override
	protected void timeOutHandler(List<BluetoothLeManager> bleManagers, Long time) {
		// Only the driver currently installed on the manager reacts to a timeout, so a late timer
		// callback from a replaced driver is ignored. The active driver runs the base handling and
		// then reports TASK_MODE_BLE_TIME_OUT together with the time.
		if(!this.equals(manager.getDriver())) {
			if(debug > 2) Log.v("HOGE", "timeOutHandler(" + bleManagers + ", " + time + ") : is invalid");
			return;
		}
		super.timeOutHandler(bleManagers, time);
		if(manager.getTaskCompleteListener() != null) {
			Map<String, Object> resultMap = new HashMap<String, Object>();
			resultMap.put("TIME", time);
			resultMap.put("TASK_MODE", "TASK_MODE_BLE_TIME_OUT");
			manager.getTaskCompleteListener().taskCompleted(resultMap);
		}
	}
	
	@Override
	protected String setResultMap(List<BluetoothLeManager> bleManagers, Long time) {
		if(debug > 2) Log.v("HOGE", "setResultMap(" + bleManagers + ") @ " + getClass().getSimpleName());
		Map<String, Object> resultMap = new HashMap<String, Object>();
		String lastCommand = "";
		// Skips devices that are not targets and addresses with no manager. lastCommand ends up as
		// the value of the last non-null result in address order. With three targets where the
		// third has no result, the second device's command decides the mode.
		for (int i = 0; i < manager.getCommandTargetAddressSize(); i++) {
			String address = manager.getCommandTargetAddress(i);
			BluetoothLeManager bleManager = manager.getBluetoothLeManager(address);
			if (bleManager != null && !bleManager.isTarget()) {
			} else if (bleManager != null) {
				KeyValueEntry keyValueEntry = bleManager.getLastCommandResultEntry();
				if(keyValueEntry != null)lastCommand = keyValueEntry.value;
				resultMap.put(bleManager.managementKey, keyValueEntry);
			}
		}
		resultMap.put("TIME", time);
		if(debug > 2) Log.v("HOGE", "lastCommand=[" + lastCommand + "]");
		if(":BLE:EMEAS?\r\n".equals(lastCommand)) {
			if(!manager.isHolding) {
				manager.taskCompleted("TASK_MODE_BLE_DATA_RECEIVED", resultMap);
			}
			return ":BLE:EMEAS?\r\n";
		} else {
			String taskMode = null;
			// Matched by prefix, so any text after the threshold or start prefix is accepted. Any
			// other non-empty command falls to the null return below.
			if(lastCommand.startsWith(":BLE:EVT:THRESH ")) {
				taskMode = ":BLE:EVT:THRESH ";
			} else if (lastCommand.startsWith(":BLE:EVT:STAT?\r\n")) {
				taskMode = ":BLE:EVT:STAT?\r\n";
			} else if(lastCommand.startsWith(":BLE:EVT:START ")) {
				taskMode = ":BLE:EVT:START ";				
			} else if(FenvaDorUtil.isNullOrNone(lastCommand)) {
				return null;
			}
			if(taskMode != null) {
				if(manager.getTaskCompleteListener() != null) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("TASK_MODE", taskMode);
					map.put("RESULT", resultMap);
					manager.getTaskCompleteListener().taskCompleted(map);
					// The listener may put "$CLEAR_TASK_MODE" = "yes" into the map it received,
					// and then "" is returned instead of the mode. Without a listener, the method
					// returns null.
					if(!"yes".equals(map.remove("$CLEAR_TASK_MODE"))) {
						return taskMode;
					}
					return "";
				}
			} else {
				return null;
			}
		}
		return null;
	}

	@Override
	protected void sendAfterHandler(List<BluetoothLeManager> bleManagers, String command) {
		if (debug > 1)
			Log.v("HOGE", "sendAfterHandler(" + bleManagers + ", " + command
					+ ")");
		// The comparisons are exact, so the bare prefixes returned by setResultMap match here and
		// full command strings do not.
		if (":BLE:EVT:THRESH ".equals(command)) {
			sendHandler(bleManagers);
		} else if (":BLE:EVT:STAT?\r\n".equals(command)) {
			sendHandler(bleManagers);
		} else if (":BLE:EVT:START ".equals(command)) {
			sendHandler(bleManagers);
		}
	}
}
