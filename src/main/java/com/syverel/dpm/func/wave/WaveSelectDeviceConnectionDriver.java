/*
 * Chooses the command the BLE manager sends to each device while a device is being picked, and
 * turns each round of replies into a result map. getCommand sends "*IDN?" to devices that are not
 * yet initialised, and sends ":HOK:STAT?" only to the device whose management key the activity set
 * as the target. setResultMap collects each target device's last result by management key, adds
 * TIME, and reports the map either as a status task or as received data.
 */
package com.syverel.dpm.func.wave;

import android.util.Log;

import com.fenvador.android.util.KeyValueEntry;
import com.syverel.dpm.ble.BluetoothLeManager;
import com.syverel.dpm.ble.GennectCrossConnectionDriver;
import com.syverel.dpm.ble.GennectCrossConnectionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WaveSelectDeviceConnectionDriver extends GennectCrossConnectionDriver {
	
	/**
	 * The activity sets this when a device is tapped and clears it when the status reply has no
	 * entry for it. While it is null, no device receives the status query.
	 */
	private String targetManagementKey = null;
	
	public WaveSelectDeviceConnectionDriver(GennectCrossConnectionManager manager) {
		super(manager);
	}

	
	public void setTargetManagementKey(String targetManagementKey) {
		this.targetManagementKey = targetManagementKey;
	}
	
	public String getTargetManagementKey() {
		return this.targetManagementKey;
	}
	
	@Override
	public String getCommand(BluetoothLeManager bluetoothLeManager, String command) {

		if (!bluetoothLeManager.isInitilized()) { 
			return "*IDN?\r\n";
		}
		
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
	
	@Override
	protected String setResultMap(List<BluetoothLeManager> activeBleList, Long time) {

		String command = null;

		if (debug > 2) Log.v("HOGE", "setResultMap(" + activeBleList + ") @ " + this.getClass().getSimpleName());
		
		int commandTargetSize = manager.getCommandTargetAddressSize();

		if (debug > 3) Log.v("HOGE", "commandTargetAddress.size()=" + commandTargetSize + " @setResultMap");
		
		List<String> resultList = new ArrayList<String>();
		Map<String,Object> resultMap = new HashMap<String,Object>();
		
		for (int i = 0; i < commandTargetSize; i++) {
			
			String deviceAddress = manager.getCommandTargetAddress(i);
			
			BluetoothLeManager bluetoothLeManager = manager.getBluetoothLeManager(deviceAddress);
			
			if (bluetoothLeManager == null) continue;
			if (!bluetoothLeManager.isTarget()) continue;
			
			KeyValueEntry lastCommandResultEntry = bluetoothLeManager.getLastCommandResultEntry();
			
			if (lastCommandResultEntry != null) 
				resultList.add(lastCommandResultEntry.value);
			
			// Devices with no last result are still added with a null value, and the activity
			// marks them as timed out.
			resultMap.put(bluetoothLeManager.managementKey, lastCommandResultEntry);
			
		}
		
		resultMap.put("TIME", time);
	
		// A status round is recognised when one of the collected result values equals the status
		// command string.
		if (resultList.contains(":HOK:STAT?\r\n")) {
		
			if (manager.getTaskCompleteListener() != null) {
				
				Map<String,Object> taskMap = new HashMap<String,Object>();
				taskMap.put("TASK_MODE", ":HOK:STAT?\r\n");
				taskMap.put("RESULT", resultMap);
				
				manager.getTaskCompleteListener().taskCompleted(taskMap);
				
				command = ":HOK:STAT?\r\n";
				
				// The listener can put "$CLEAR_TASK_MODE" = "yes" into the task map, and this
				// method then returns an empty command instead of repeating the status query.
				Object clearTaskFlag = taskMap.remove("$CLEAR_TASK_MODE");
				if (("yes").equals(clearTaskFlag)) {
					command = "";
				}
				
			}
		} else {
			// Data results are not reported while the manager is holding.
			if (!manager.isHolding) {
				manager.taskCompleted("TASK_MODE_BLE_DATA_RECEIVED", resultMap);
			}
		}
		
		return command;
	}
	
}
