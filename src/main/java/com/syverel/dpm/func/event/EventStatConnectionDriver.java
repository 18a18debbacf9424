/*
 * BLE polling driver used on the event device selection screen. It alternates the command between
 * the identification query and the event status query, and sends each device the command
 * unchanged. After each round it reports every targeted device's last result, or null when there
 * is none, keyed by managementKey and joined by TIME, as TASK_MODE_BLE_DATA_RECEIVED.
 */
package com.syverel.dpm.func.event;

import android.util.Log;

import com.syverel.dpm.ble.BluetoothLeManager;
import com.syverel.dpm.ble.GennectCrossConnectionDriver;
import com.syverel.dpm.ble.GennectCrossConnectionManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventStatConnectionDriver extends GennectCrossConnectionDriver {
	/**
	 * Counts getCommand() calls: even values give the identification query, odd values the status
	 * query. After overflow, MIN_VALUE % 2 is 0 and the next value gives -1, so the alternation
	 * continues without a break.
	 */
	private int counter = 0;

	public EventStatConnectionDriver(GennectCrossConnectionManager bleManager) {
		super(bleManager);
	}

	// alternates between the IDN query and the event status query
	@Override
	public String getCommand() {
		if (counter++%2==0) {
			return "*IDN?\r\n";
		} else {
			return ":BLE:EVT:STAT?\r\n";
		}
	}
	
	@Override
	public String getCommand(BluetoothLeManager bleManager,
			String command) {
		// Every device receives the same command string, with nothing changed per device.
		return command;
	}

	@Override
	protected String setResultMap(List<BluetoothLeManager> activeBleList, Long time) {
		if (debug > 2)
			Log.v("HOGE", "setResultMap(" + activeBleList + ") @ "
					+ getClass()
							.getSimpleName());
		int size = manager.getCommandTargetAddressSize();
		if (debug > 3)
			Log.v("HOGE", "commandTargetAddress.size()=" + size
					+ " @setResultMap");
		Map<String, Object> resultMap = new HashMap<String, Object>();
		for (int i = 0; i < size; i++) {
			String address = manager.getCommandTargetAddress(i);
			BluetoothLeManager bleManager = manager.getBluetoothLeManager(address);
			// Non-target devices are skipped. Targets with no result are stored as null, which the
			// activity treats as a timeout.
			if (bleManager != null && !bleManager.isTarget()) {
			} else if (bleManager != null) {
				resultMap.put(bleManager.managementKey,
						bleManager.getLastCommandResultEntry());
			}
		}
		resultMap.put("TIME", time);
		// Nothing is reported while the manager is holding, and that round's results are dropped.
		if(!manager.isHolding) manager.taskCompleted("TASK_MODE_BLE_DATA_RECEIVED", resultMap);
		return null;
	}
	
}
