/*
 * Walks each BLE device through a chain of query commands and reports scan and reply results to
 * the manager. getCommand and getFirmwareConfirmCommand pick the next command for a device from
 * the replies stored per address in deviceCommandResultMap. The order is *IDN?, then
 * :HOK:CMD:VER?, then optionally the :HOK:UPDATE queries, then the :BLE version queries. Replies
 * must be stored through setDeviceCommandResult under the exact command text they answer, or the
 * chain keeps resending the same query. setResultMap gathers each command target's last reply for
 * the manager, and foundDevice registers scanned devices and raises listener events.
 */
package com.syverel.dpm.ble;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.syverel.dpm.AppUtil;

import java.io.File;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceListConnectionDriver extends GennectCrossConnectionDriver {

	/**
	 * Verbose logging runs while this exceeds 2, so the default of 3 turns it on.
	 */
	protected int debug = 3;

	/**
	 * Override replies keyed by command text. A present key replaces the device's real reply in
	 * getCommand, and a non-empty map also changes how the firmware version is built.
	 */
	private Map<String, String> dummyResultMap;

	/**
	 * Maps address to (command text to trimmed reply). An empty inner map means *IDN? has been
	 * issued but not yet answered.
	 */
	private Map<String, Map<String, String>> deviceCommandResultMap;

	/**
	 * When set, getCommand returns null for every other address, so only this device gets
	 * commands.
	 */
	private String targetAddress;

	/**
	 * Both constructors set the same command interval on the manager, start with empty maps and
	 * clear the target address.
	 */
	public DeviceListConnectionDriver(GennectCrossConnectionManager manager) {
		super(manager);
		manager.setCommandInterval(9);
		targetAddress = null;
		dummyResultMap = new HashMap<String, String>();
		deviceCommandResultMap = new HashMap<String, Map<String, String>>();
	}

	public DeviceListConnectionDriver(GennectCrossConnectionManager manager, String command) {
		super(manager, command);
		manager.setCommandInterval(9);
		targetAddress = null;
		dummyResultMap = new HashMap<String, String>();
		deviceCommandResultMap = new HashMap<String, Map<String, String>>();
	}

	@Override
	public boolean checkTargetManagementKey(String managementKey) {
		// Accepts any management key.
		return true;
	}

	public void setTargetAddress(String address) {
		this.targetAddress = address;
	}

	/**
	 * Holds the caller's map object itself, so later changes to it affect getCommand.
	 */
	public void setDummyResultMap(Map map) {
		dummyResultMap = map;
	}

	public void clearCommandResult() {
		deviceCommandResultMap.clear();
	}

	public void clearCommandResult(String address) {
		if (deviceCommandResultMap != null) {
			deviceCommandResultMap.remove(address);
		}
	}

	public String getDeviceCommandResult(String address, String command) {
		Map<String, String> resultMap = deviceCommandResultMap.get(address);
		if (resultMap != null) {
			return resultMap.get(command);
		}
		return null;
	}

	/**
	 * A null reply is stored as an empty string and every reply is trimmed, so a trailing CRLF
	 * does not break exact comparisons such as "OK". The inner map is created on first use and put
	 * back under the address.
	 */
	public void setDeviceCommandResult(String address, String command, String result) {
		if (deviceCommandResultMap == null) return;
		Map<String, String> resultMap = deviceCommandResultMap.get(address);
		if (resultMap == null) resultMap = new HashMap<String, String>();

		if (result == null) result = "";
		result = result.trim();
		resultMap.put(command, result);

		deviceCommandResultMap.put(address, resultMap);
	}

	@Override
	public String getCommand(BluetoothLeManager ble, String command) {
		if (!FenvaDorUtil.isNullOrNone(targetAddress) && !ble.address.equals(targetAddress)) {
			return null;
		}
		if (debug > 2) Log.v("HOGE", "getCommand(" + ble + ", " + command + ")");
		if ("*IDN?\r\n".equals(command)) {
			if (deviceCommandResultMap == null) {
				return null;
			}
			// *IDNを実行した結果を取得する
			Map<String, String> resultMap = deviceCommandResultMap.get(ble.address);
			// First visit for this address: registers an empty map and sends *IDN? itself.
			if (resultMap == null) {
				// *IDNを未実行、まずは実行する
				resultMap = new HashMap<String,String>();
				deviceCommandResultMap.put(ble.address, resultMap);
				if (debug > 2) Log.v("HOGE", "getCommand : " + command);
				return command;
			}

			String idnResult = resultMap.get("*IDN?\r\n");
			// *IDN? was sent but no reply has been stored yet, so it is sent again.
			if (FenvaDorUtil.isNullOrNone(idnResult)) {
				//*IDNを実行したが、まだ結果が格納されていない状態であればリターンする（レスポンスが未だ無しと 判断)
				if (debug > 2) Log.v("HOGE", "getCommand : " + command);
				return command;
			}
			// HKコマンドが実行されているかチェックする
			String hokCmdVerResult = resultMap.get(":HOK:CMD:VER?\r\n");
			if (FenvaDorUtil.isNullOrNone(hokCmdVerResult)) {
				// まだhk結果が格納されていない
				if (debug > 2) Log.v("HOGE", "getCommand : " + ":HOK:CMD:VER?\r\n");
				return ":HOK:CMD:VER?\r\n";
			}

			// hk対応機種
			String deviceCmdVer = "";
			if (dummyResultMap.containsKey(":HOK:CMD:VER?\r\n")) {
				deviceCmdVer = dummyResultMap.get(":HOK:CMD:VER?\r\n");
			}else {
				deviceCmdVer = hokCmdVerResult;
			}
			// BigDecimal.ZERO is passed as the fallback when the version text is converted.
			BigDecimal deviceCmdVerValue = AppUtil.getBigDecimal(deviceCmdVer, BigDecimal.ZERO);
			// A command version below CHECK_HOK_CMD_VER skips all :HOK:UPDATE queries and goes
			// straight to the BLE checks.
			if (deviceCmdVerValue.compareTo(AppUtil.CHECK_HOK_CMD_VER) < 0) {
				// ファームアップデートをしない場合
				return getFirmwareConfirmCommand(resultMap);
			}
			// ファームアップデート
			// *IDNコマンドを実行後、hkコマンドを実行する
			String updateTypeResult = resultMap.get(":HOK:UPDATE?\r\n");
			if (FenvaDorUtil.isNullOrNone(updateTypeResult)) {
				// まだhk結果が格納されていない
				if (debug > 2) Log.v("HOGE", "getCommand : " + ":HOK:UPDATE?\r\n");
				return ":HOK:UPDATE?\r\n";
			}
			String hokUpdateTypeResultText = updateTypeResult;
			if (dummyResultMap.containsKey(":HOK:UPDATE?\r\n")) {
				hokUpdateTypeResultText = dummyResultMap.get(":HOK:UPDATE?\r\n");
			}
			// Only an exact "OK" (after any override) goes on to ask the update method.
			if (!"OK".equals(hokUpdateTypeResultText)) return getFirmwareConfirmCommand(resultMap);

			String updateMethodResult = resultMap.get(":HOK:UPDATE:METHOD?\r\n");
			if (FenvaDorUtil.isNullOrNone(updateMethodResult)) {
				if (debug > 2) Log.v("HOGE", "getCommand : " + ":HOK:UPDATE:METHOD?\r\n");
				return ":HOK:UPDATE:METHOD?\r\n";
			}
			String hokUpdateMethodResultText = updateMethodResult;
			if (dummyResultMap.containsKey(":HOK:UPDATE:METHOD?\r\n")) {
				hokUpdateMethodResultText = dummyResultMap.get(":HOK:UPDATE:METHOD?\r\n");
			}
			if (debug > 2) Log.v("HOGE", "hokUpdateTypeResultText : " + hokUpdateMethodResultText);

			// 応答が[COMMAND][COMMANDS][COMMAND,COMMANDS]の場合はIDNをみる、他の場合はリターンする
			if ("COMMAND".equals(hokUpdateMethodResultText) ||
					"COMMANDS".equals(hokUpdateMethodResultText) ||
					"COMMAND,COMMANDS".equals(hokUpdateMethodResultText)) {
				// 3. :HOK:UPDATE:IDN?(回路アップデートIDN)
				String updateIdnResult = resultMap.get(":HOK:UPDATE:IDN?\r\n");
				// Reached only when the update method is COMMAND, COMMANDS or COMMAND,COMMANDS;
				// any other method goes to the BLE checks.
				if (FenvaDorUtil.isNullOrNone(updateIdnResult)) {
					if (debug > 2)
						Log.v("HOGE", "getCommand : " + ":HOK:UPDATE:IDN?\r\n");
					return ":HOK:UPDATE:IDN?\r\n";
				}
				// Dots are removed before parsing, e.g. "1.23" becomes "123".
				String deviceFirmVersion = updateIdnResult.replace(".", "");
				// アップデートファイルのパスを取得する
				String deviceFirmwareUpdateFilePath = resultMap.get("$DEVICE_UPDATE_FILE_PATH");
				if (debug > 2) Log.v("HOGE", "deviceFirmwareUpdateFilePath=" + deviceFirmwareUpdateFilePath);
				if (FenvaDorUtil.isNullOrNone(deviceFirmwareUpdateFilePath)) {
					return getFirmwareConfirmCommand(resultMap);
				}

				// While any override is set, the version is rebuilt from the target that
				// getDeviceFirmwareTarget returns plus "0.***".
				if (!dummyResultMap.isEmpty()) {
					String deviceFirmwareTarget = AppUtil.getDeviceFirmwareTarget(deviceFirmVersion);
					deviceFirmVersion = deviceFirmwareTarget + "0.***";
				}


				int deviceFirmVersionInt = AppUtil.getDeviceFirmwareVersion(deviceFirmVersion);
				// The skip applies only when the number starts with 9 and is above 100. For
				// example, 912 skips, 95 does not (not above 100), and 123 does not.
				boolean isDoubleDigitNum = (String.valueOf(deviceFirmVersionInt).charAt(0) == '9');
				boolean isTripleDigitNum = deviceFirmVersionInt > 100;
				isDoubleDigitNum = isDoubleDigitNum && isTripleDigitNum;
				if (isDoubleDigitNum) {
					return getFirmwareConfirmCommand(resultMap);
				}
				// The newer version is read from the update file's name. Only a newer file leads
				// to asking :HOK:UPDATE:LEVEL?.
				File checkFile = new File(deviceFirmwareUpdateFilePath);
				String fileName = checkFile.getName();
				int newerVersionInt = AppUtil.getDeviceFirmwareVersion(fileName);
				if (newerVersionInt > deviceFirmVersionInt) {
					// 新ファイルが存在する場合
					// 4. :HOK:UPDATE:LEVEL?(回路アップデートレベル)
					String hokUpdateLevelResult = resultMap.get(":HOK:UPDATE:LEVEL?\r\n");
					if (FenvaDorUtil.isNullOrNone(hokUpdateLevelResult)) {
						if (debug > 2)
							Log.v("HOGE", "getCommand : " + ":HOK:UPDATE:LEVEL?\r\n");
						return ":HOK:UPDATE:LEVEL?\r\n";
					}
				}
				// Every branch of the update chain ends in the BLE checks.
				return getFirmwareConfirmCommand(resultMap);
			}else {
				return getFirmwareConfirmCommand(resultMap);
			}
		}else {
			return command;
		}
	}

	/**
	 * Asks :BLE:CMD:VER? first. If that version is below CHECK_BLE_CMD_VER, it returns *IDN?
	 * without asking :BLE:FIRM:VER?. Otherwise it asks :BLE:FIRM:VER? and, once that is answered,
	 * returns *IDN?, which is also the steady result after every query is stored.
	 */
	public String getFirmwareConfirmCommand(Map<String, String> resultMap) {
		if (debug > 2) Log.v("HOGE", "getFirmwareConfirmCommand(" + resultMap + ")");
		// BLEファームアップデートを確定する
		// 6. :BLE:CMD:VER?(BLEコマンドバージョン)
		String bleCmdVerResult = resultMap.get(":BLE:CMD:VER?\r\n");
		if (FenvaDorUtil.isNullOrNone(bleCmdVerResult)) {
			if (debug > 2) Log.v("HOGE", "getCommand : " + ":BLE:CMD:VER?\r\n");
			return ":BLE:CMD:VER?\r\n";
		}
		// 必要なコマンドバージョンと比較
		BigDecimal deviceBleCmdVerValue = AppUtil.getBigDecimal(bleCmdVerResult, BigDecimal.ZERO);
		if (deviceBleCmdVerValue.compareTo(AppUtil.CHECK_BLE_CMD_VER) < 0) {
			if (debug > 2) Log.v("HOGE", "getCommand : " + "*IDN?\r\n");
			return "*IDN?\r\n";
		}
		// 7. :BLE:FIRM:VER?(BLEファームウェアバージョン)
		String bleFirmVerResult = resultMap.get(":BLE:FIRM:VER?\r\n");
		if (FenvaDorUtil.isNullOrNone(bleFirmVerResult)) {
			if (debug > 2) Log.v("HOGE", "getCommand : " + ":BLE:FIRM:VER?\r\n");
			return ":BLE:FIRM:VER?\r\n";
		}
		// 8. *IDN?(最後に*IDN?)
		if (debug > 2) Log.v("HOGE", "getCommand : " + "*IDN?\r\n");
		return "*IDN?\r\n";
	}

	@Override
	protected String setResultMap(List<BluetoothLeManager> bleList, Long time) {
		if (debug > 2) Log.v("HOGE", "setResultMap(" + bleList + ") @ " + this.getClass().getSimpleName());
		Map<String, Object> resultMap = new HashMap<String, Object>();

		// Fallback lookup for target addresses the manager has no BluetoothLeManager for.
		Map<String, BluetoothLeManager> activeAddressMap = new HashMap<String, BluetoothLeManager>();
		for (int j=0; j<bleList.size(); j++) {
			BluetoothLeManager ble = bleList.get(j);
			activeAddressMap.put(ble.address, ble);
		}
		for (int i=0; i<this.manager.getCommandTargetAddressSize(); i++) {
			// マネージャーに無い場合は、渡されたリストのエントリを使う
			String commandTargetAddress = this.manager.getCommandTargetAddress(i);
			BluetoothLeManager target = this.manager.getBluetoothLeManager(commandTargetAddress);
			if (target == null) {
				target = activeAddressMap.get(commandTargetAddress);
			}
			if (target != null) {
				KeyValueEntry entry = target.getLastCommandResultEntry();

				// A target with no result is left out only while it is service-ready and has not
				// yet written (lastWriteTime 0). Otherwise its address is added with a null entry.
				if (entry == null) {
					if (target.getStatus().equals("BLE_STATUS_SERVICE_READY")) {
						long lastWriteTime = target.getLastWriteTime();
						if (lastWriteTime != 0) {
							resultMap.put(commandTargetAddress, entry);
						}
					} else {
						resultMap.put(commandTargetAddress, entry);
					}
				} else {
					resultMap.put(commandTargetAddress, entry);
				}
			}
		}
		// TIME shares the map with the address keys, so readers must skip it when iterating
		// devices.
		resultMap.put("TIME", time);
		// dummyList
		List<BluetoothLeManager> dummyList = manager.dummyDeviceList;
		if (dummyList != null && !dummyList.isEmpty()) {
			for (int i=0; i<dummyList.size(); i++) {
				BluetoothLeManager dummy = dummyList.get(i);
				if (dummy.address != null) {
					String address = dummy.address;

					// Dummy addresses get synthetic results built for this driver's current
					// command.
					if (AppUtil.isDummyAddress(address)) {
						KeyValueEntry entry = AppUtil.getDummyCommandResultEntry(address, getCommand());
						resultMap.put(address, entry);
					}
				}
			}
		}
		manager.taskCompleted("TASK_MODE_BLE_DATA_RECEIVED", resultMap);

		return null;
	}

	@Override
	public void foundDevice(final BluetoothDevice device, int rssi) {
		if (debug > 2) Log.v("HOGE",  "foundDevice(" + device.getAddress() + ", " + rssi + ")@" + this.getClass().getSimpleName());
		if (isFounding) {
			if (debug > 2) Log.v("HOGE", "foundDevice is skipping");
			return;
		}
		isFounding = true;
		// 1.5秒間は次の検出をスキップする
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				isFounding = false;
			}
		}, 1500);
		// Dummy addresses still start the 1.5-second window but are not registered.
		if (device.getAddress() != null && AppUtil.isDummyAddress(device.getAddress())) {
			return;
		}
		BluetoothLeManager info = manager.getBluetoothLeManager(device);
		if (debug > 2) Log.v("HOGE", "driver ble=" + info);
        // If the manager refuses to add a new device, it returns with no events. An accepted new
        // device gets ACTION_BLE_FOUNDED followed by the RSSI event below, so it produces two
        // events.
        if (info == null) {
			info = new BluetoothLeManager(device.getAddress());
			info.rssi = rssi;
			if (debug > 2) Log.v("HOGE", "driver ble=" + info);
			if (!manager.addBluetoothLeManager(info, true)) {
				return;
			}
			info.setTarget(true);
        	manager.foundDevice(device, info);
			if (manager.getTaskCompleteListener() != null) {
				Map<String, Object> result = new HashMap<String, Object>();
				result.put("TASK_MODE", "com.syverel.dpm.ble.ACTION_BLE_FOUNDED");
				result.put("RESULT", device);
				// The URI key carries the RSSI value.
				result.put("URI", rssi);
				result.put("MESSAGE", info.getStatus());
				manager.getTaskCompleteListener().taskCompleted(result);
			}
		}else {
			manager.foundDevice(device, info);
			info.rssi = rssi;
			info.setTarget(true);
		}
		// Every accepted real detection, new or known, reports its RSSI and status.
		if (manager.getTaskCompleteListener() != null) {
			Map<String, Object> result = new HashMap<String, Object>();
			result.put("TASK_MODE", "com.syverel.dpm.ble.ACTION_BLE_READ_REMOTE_RSSI");
			result.put("RESULT", device);
			result.put("URI", rssi);
			result.put("MESSAGE", info.getStatus());
			manager.getTaskCompleteListener().taskCompleted(result);
		}
	}
}
