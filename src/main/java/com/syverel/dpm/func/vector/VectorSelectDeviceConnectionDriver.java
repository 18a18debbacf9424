/*
 * Connection driver for the vector device-selection screen. getCommand lets the status-event query
 * reach only the device at targetAddress and passes every other command unchanged. setResultMap
 * collects each target device's last response under its management key, adds a TIME entry, and
 * then takes one of two paths. If any response value equals the status-event query, it goes
 * straight to the task listener. Otherwise the manager reports it as TASK_MODE_BLE_DATA_RECEIVED,
 * unless the manager is holding.
 */
package com.syverel.dpm.func.vector;

import android.util.Log;

import com.fenvador.android.util.KeyValueEntry;
import com.syverel.dpm.ble.BluetoothLeManager;
import com.syverel.dpm.ble.GennectCrossConnectionDriver;
import com.syverel.dpm.ble.GennectCrossConnectionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VectorSelectDeviceConnectionDriver extends GennectCrossConnectionDriver {

	/**
	 * Address that alone may receive the status-event query. While it is null, no device matches,
	 * so getCommand returns null for that query.
	 */
	private String targetAddress = null;

	/**
	 * コンストラクタ
	 * @param manager
	 */
	public VectorSelectDeviceConnectionDriver(GennectCrossConnectionManager manager) {
		super(manager);
	}

	public void setTargetAddress(String address) {
		this.targetAddress = address;
	}

	public String getTargetAddress() {
		return this.targetAddress;
	}

	/**
	 * getCommand(Override published method)
	 * 
	 * :BLE:EVT:STAT? は targetAddress のデバイスにのみ送信し、それ以外のコマンドはそのまま返す。
	 * 
	 * @param blem
	 * @param command
	 * @return
	 */
	@Override
	public String getCommand(BluetoothLeManager blem, String command) {

		// Example: with targetAddress set to device A, the status query returns the command for A
		// and null for device B. The identification query returns the command for both.
		if (":BLE:EVT:STAT?\r\n".equals(command)) {
			if(blem.address.equals(targetAddress)) {
				return command;
			}
			else {
				return null;
			}
		}

		return command;

	} // String getCommand(BluetoothLeManager blem, String command)

	/**
	 * setResultMap（Override published method）
	 * 
	 * 取得値をMapにまとめ、taskCompletedへ通知する。
	 * 
	 * @param btLeList List of BluetoothLeManager, 
	 * @param time Long, 
	 * @return String
	 */
	@Override
	protected String setResultMap(List<BluetoothLeManager> btLeList, Long time) {

		if (debug > 2) Log.v("HOGE", "setResultMap(" + btLeList + ") @ " + getClass().getSimpleName());

		// Results are gathered by index over the manager's command target addresses.
		int size = manager.getCommandTargetAddressSize();
		if (debug > 3) Log.v("HOGE", "commandTargetAddress.size()=" + size + " @setResultMap");

		BluetoothLeManager btLeManager = null; 
		String address = null;
		KeyValueEntry lastEntry = null;
		List values = new ArrayList(); // 取得した応答の値
		Map retMap = new HashMap(); // managementKey:KeyValueEntry

		for (int i=0;i<size;i++) {

			address = manager.getCommandTargetAddress(i);
			btLeManager = manager.getBluetoothLeManager(address);
			// Addresses with no manager, or whose manager is not a target, add no key to the map.
			if (btLeManager == null || !btLeManager.isTarget()) continue;

			lastEntry = btLeManager.getLastCommandResultEntry();
			if (lastEntry != null) {
				values.add(lastEntry.value);
			}
			// The key is stored even when lastEntry is null; taskCompleted in the activity treats
			// that null as a timed-out device.
			retMap.put(btLeManager.managementKey, lastEntry);

		}

		// TIME is added after the loop; the receiving activity removes it before walking the
		// management keys.
		retMap.put("TIME", time);

		// Values come only from non-null entries. A single status-query value among them sends the
		// whole map through the status path.
		if (values.contains(":BLE:EVT:STAT?\r\n")) {
			if (manager.getTaskCompleteListener() != null) {

				Map paraMap = new HashMap();
				paraMap.put("TASK_MODE", ":BLE:EVT:STAT?\r\n");
				paraMap.put("RESULT", retMap);
				manager.getTaskCompleteListener().taskCompleted(paraMap);

				// The listener may put "yes" under $CLEAR_TASK_MODE in paraMap. In that case "" is
				// returned; otherwise the status command string is returned.
				if ("yes".equals(paraMap.remove("$CLEAR_TASK_MODE"))) {
					return "";
				}
				else {
					return ":BLE:EVT:STAT?\r\n";
				}
			}
		}
		else {      // データレスポンスがある場合
			// taskCompletedへの通知
			if (!manager.isHolding) { // 一時停止中は通知しない
				manager.taskCompleted("TASK_MODE_BLE_DATA_RECEIVED", retMap);	
			}
		}

		// Reached after the data path, while holding, or when the status path has no listener.
		return null;

	} // protected String setResultMap()

} // VectorSelectDeviceConnectionDriver
