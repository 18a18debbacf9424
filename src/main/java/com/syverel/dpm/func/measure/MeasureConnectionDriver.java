/*
 * Measurement connection driver that decides per device which command to send and collects the
 * replies of one round for the manager. getCommand sends an identification query to devices that
 * are not initialised yet, and sends hold on or off only to devices whose management key is in the
 * hold list. setResultMap reads the last result of each target device, adds built replies for
 * dummy addresses and a "TIME" entry, and passes the map to manager.taskCompleted. The mode it
 * passes depends on whether any reply was a hold reply, and nothing is reported while
 * manager.isHolding is set.
 */
package com.syverel.dpm.func.measure;

import android.util.Log;

import com.fenvador.android.util.KeyValueEntry;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.ble.BluetoothLeManager;
import com.syverel.dpm.ble.GennectCrossConnectionDriver;
import com.syverel.dpm.ble.GennectCrossConnectionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MeasureConnectionDriver extends GennectCrossConnectionDriver {
	private int debug = 3;
	
	/**
	 * Management keys of the devices that may receive hold on or hold off; it is filled only
	 * through setHoldTargetManagementKey.
	 */
	private List<String> holdTargetManagementKeyList = new ArrayList<>();

	public MeasureConnectionDriver(GennectCrossConnectionManager parentManager) {
		super(parentManager);
	}

	public MeasureConnectionDriver(
			GennectCrossConnectionManager parentManager, String command) {
		super(parentManager, command);
	}

	/**
	 * Replaces the whole list rather than adding to it, so keys from an earlier call are dropped.
	 */
	public void setHoldTargetManagementKey(List<String> holdTargetManagementKeyList) {
		this.holdTargetManagementKeyList.clear();
		this.holdTargetManagementKeyList.addAll(holdTargetManagementKeyList);
	}

	// HOLDの設定・解除は特定のデバイスだけに適用
	@Override
	public String getCommand(BluetoothLeManager ble, String defaultCommand) {
		// A device that is not initialised always gets the SCPI identification query "*IDN?",
		// whatever command is due.
		if (!ble.isInitilized())
			return "*IDN?\r\n";
		
		// Hold on and hold off return null for devices outside the hold list. Any other command
		// returns this driver's command field, not defaultCommand.
		if (":BLE:HOLD 1\r\n".equals(defaultCommand)) {
			if (!holdTargetManagementKeyList.contains(ble.managementKey))
				return null;
		} else if (":BLE:HOLD 0\r\n".equals(defaultCommand)) {
			if (!holdTargetManagementKeyList.contains(ble.managementKey))
				return null;
		}
		
		return command;
	}
	
	@Override
	public void setConectingTimeout(String address) {
		if (debug > 2) Log.v("HOGE", "setConectingTimeout(" + address + ") @ " + getClass().getSimpleName());

		// A device that times out while connecting is added to the skip list.
		this.setSkipAddressList(address);
	}

	@Override
	protected String setResultMap(List<BluetoothLeManager> deviceList, Long connectedTime) {
		if (debug > 2) Log.v("HOGE", "setResultMap(" + deviceList + ") @ " + getClass().getSimpleName());

		int commandDeviceCount = this.manager.getCommandTargetAddressSize();
		if (debug > 3) Log.v("HOGE", "commandTargetAddress.size()=" + commandDeviceCount + " @setResultMap");

		List<Object> resultList = new ArrayList<>();

		Map resultMap = new HashMap<>();

		// 開始済みのデバイスを取得
		for (int i = 0; i < commandDeviceCount; i++) {
			String tempAddress = this.manager.getCommandTargetAddress(i);
			BluetoothLeManager ble = this.manager.getBluetoothLeManager(tempAddress);

			Log.v("HOGE", "setResultMap ble=" + ble);

			// targetのデバイスのみ取得
			if (ble != null && ble.isTarget()) {
				KeyValueEntry kve = ble.getLastCommandResultEntry();

				// ResultがあればresultListに追加
				if(kve != null)
					resultList.add(kve.value);
				resultMap.put(ble.managementKey, ble.getLastCommandResultText());
			}
			
		}

		resultMap.put("TIME", connectedTime);

		// ダミーデバイスの返答を作成
		List<BluetoothLeManager> dummyDeviceList = this.manager.dummyDeviceList;// GennectCrossConnectionManagerクラスのdummyDeviceList
		// Each dummy whose address passes AppUtil.isDummyAddress gets a built reply to the current
		// command, keyed by its management key.
		if (dummyDeviceList != null && !dummyDeviceList.isEmpty()) {
			for (int index = 0; index < dummyDeviceList.size(); index++) {
				if (dummyDeviceList.get(index).address != null) {
					String address = dummyDeviceList.get(index).address;
					if (AppUtil.isDummyAddress(address)) {
						// コマンドテキストを取得
						String commandText = getCommand();
						resultMap.put(dummyDeviceList.get(index).managementKey, AppUtil.getDummyCommandResultText(address, commandText));
					}
				}
			}
		}

		// Hold on is checked before hold off, so a round that holds both is reported as hold on.
		// Any other round is reported as TASK_MODE_BLE_DATA_RECEIVED.
		if (resultList.contains(":BLE:HOLD 1\r\n")) {
			if (!this.manager.isHolding) {
				this.manager.taskCompleted(":BLE:HOLD 1\r\n", resultMap);
			}
		} else if (resultList.contains(":BLE:HOLD 0\r\n")) {
			if (!this.manager.isHolding) {
				this.manager.taskCompleted(":BLE:HOLD 0\r\n", resultMap);
			}
		} else {
			if (!this.manager.isHolding) {
				this.manager.taskCompleted("TASK_MODE_BLE_DATA_RECEIVED", resultMap);
			}
		}

		return null;
	}

}
