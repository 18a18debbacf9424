/*
 * Picks the query sent to each device and collects the replies for HidSetSelectDeviceActivity. A
 * device is sent "*IDN?" until its manager is initialized. It is then sent the firmware-version
 * query until a version is stored for its address, and after that the given command. setResultMap
 * records firmware replies in the map shared with the activity. It then forwards the batch either
 * as a firmware notification or as TASK_MODE_BLE_DATA_RECEIVED.
 */
package com.syverel.dpm.func.hidset;

import android.util.Log;

import com.fenvador.android.util.KeyValueEntry;
import com.syverel.dpm.ble.BluetoothLeManager;
import com.syverel.dpm.ble.GennectCrossConnectionDriver;
import com.syverel.dpm.ble.GennectCrossConnectionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * HIDSET 機器選択用コネクションドライバ
 */
public class HidSetSelectDeviceConnectionDriver extends GennectCrossConnectionDriver {
	
	/** 機器ファームバージョン情報保管クラス */
	protected Map<String, String> bleFirmVerMap;

	/**
	 * Constructor :
	 *
	 * @param manager
	 * @param bleFirmVerMap
	 */
	public HidSetSelectDeviceConnectionDriver(GennectCrossConnectionManager manager, Map<String, String> bleFirmVerMap) {
		super(manager);
		// The map is kept by reference, so the activity's addDevice sees the versions written
		// here.
		this.bleFirmVerMap = bleFirmVerMap;
	}
	
	/**
	 * BLEコマンド設定
	 *
	 * @param manager
	 * @param cmd
	 */
	@Override
	public String getCommand(BluetoothLeManager manager, String cmd) {
		// ステータス検索
		String target = null;
		
		if (!manager.isInitilized()) {
			// 初期化
			target = "*IDN?\r\n";
		} else {
			Log.v("HOGE", "***** bleFirmVerMap : " + bleFirmVerMap);
			// Example: an address with a stored version gets cmd; a new address gets the firmware
			// query on every poll until its reply is recorded.
			if (bleFirmVerMap.containsKey(manager.address)) {
				target = cmd;
			} else {
				target = ":BLE:FIRM:VER?\r\n";
			}
		}
		
		return target;
	}
	
	/**
	 * 結果を設定
	 * 
	 * @param managers
	 * @param readTime
	 * @return String
	 */
	@Override
	protected String setResultMap(List<BluetoothLeManager> managers, Long readTime) {
		if (debug > 2) Log.v("HOGE", "setResultMap(" + managers + ") @ " + this.getClass().getSimpleName());
		
		int size = manager.getCommandTargetAddressSize();
		if (debug > 3) Log.v("HOGE", "commandTargetAddress.size()=" + size + " @setResultMap");
		List<String> values = new ArrayList<String>();
		
		Map<String, Object> resultMap = new HashMap<String, Object>();
		for (int i = 0; i < size; i++) {
			String targetAddress = manager.getCommandTargetAddress(i);
			
			BluetoothLeManager bleManager = manager.getBluetoothLeManager(targetAddress);
			// Missing or non-target managers are left out of the result map. A target with no
			// reply is stored as null, which the activity treats as a timeout.
			if (bleManager == null || !bleManager.isTarget()) {
				// 次
				continue;
			}

			KeyValueEntry resultEntry = bleManager.getLastCommandResultEntry();
			if (resultEntry != null) {
				values.add(resultEntry.value);
				// The reply's value holds the command it answered. A firmware reply stores its
				// trimmed text under the device address.
				if (":BLE:FIRM:VER?\r\n".equals(resultEntry.value)) {
					Log.v("HOGE", "**** " + targetAddress + " : " + resultEntry.optionText);
					bleFirmVerMap.put(targetAddress, resultEntry.optionText.trim());
				}
			}
			
			resultMap.put(bleManager.managementKey, resultEntry);
		}

		resultMap.put("TIME", readTime);
		// ファームウエアバージョンの場合
		if (values.contains(":BLE:FIRM:VER?\r\n")) {
			if (manager.getTaskCompleteListener() != null) {
				Map<String, Object> fireResult = new HashMap<String, Object>();
				fireResult.put("TASK_MODE", ":BLE:FIRM:VER?\r\n");
				fireResult.put("RESULT", resultMap);
				manager.getTaskCompleteListener().taskCompleted(fireResult);
				
				if ("yes".equals(fireResult.remove("$CLEAR_TASK_MODE"))) {
					return "";
				}
				
				return ":BLE:FIRM:VER?\r\n";
			}
		} else {
			if (!manager.isHolding) {
				manager.taskCompleted("TASK_MODE_BLE_DATA_RECEIVED", resultMap);
			}
		}
		
		return null;
	}
}
