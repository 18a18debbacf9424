/*
 * Drives a harmonic measurement session through the shared connection manager. Around stop and
 * waveform commands it adjusts the manager's reaction and timeout counters. setResultMap turns
 * each round of device replies into a canonical task mode for the screen's listener.
 * sendAfterHandler then decides which commands keep the send loop going. timeOutHandler reports
 * timeouts only while this driver is the manager's current driver. The reaction counters live on
 * the manager, so changes here also affect the base driver's counting.
 */
package com.syverel.dpm.func.harmonic;

import android.os.Handler;
import android.util.Log;

import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.syverel.dpm.ble.BluetoothLeManager;
import com.syverel.dpm.ble.GennectCrossConnectionDriver;
import com.syverel.dpm.ble.GennectCrossConnectionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 高調波ドライバ
 */
public class HarmonicConnectionDriver extends GennectCrossConnectionDriver {
	/**
	 * Log verbosity; at 3, both the debug > 1 and the debug > 2 traces are written.
	 */
	private int debug = 3;
	/**
	 * Waveform sample count sent with the waveform info request in getCommand; it stays -1 until
	 * setDataNum is called.
	 */
	private int dataNum = -1;

	public HarmonicConnectionDriver(GennectCrossConnectionManager connectionManager) {
		super(connectionManager);
	}

	public HarmonicConnectionDriver(GennectCrossConnectionManager connectionManager, String command) {
		super(connectionManager, command);
	}

	public void setDataNum(int dataNum) {
		this.dataNum = dataNum;
	}

	@Override
	protected void setTimeoutReactionCount(String cmd, boolean timeout) {
		// This tests the driver's command field, not cmd, so a driver set up for a waveform
		// request always gets the longer timeout; every other command keeps the base driver's
		// counting.
		if (":HARM:BWAVE?\r\n".equals(command) || ":BLE:HARM:BWAVE?\r\n".equals(command)) {
			manager.setBluetoothLeManagerTimeOut(12500L, true);// 12.5秒
			// Allows 100 more reactions before a timeout, e.g. reactionCount 7 gives
			// timeoutReactionCount 107.
			manager.timeoutReactionCount = manager.reactionCount+100;
		} else {
			super.setTimeoutReactionCount(cmd, timeout);
		}
		if (debug > 2) Log.v("HOGE", "timeoutReactionCount(" + cmd + ")=" + manager.timeoutReactionCount + " : " + manager.reactionCount);
	}

	@Override
	public String getCommand(BluetoothLeManager bluetoothLeManager, String command) {
		if (":HARM:BWAVE?\r\n".equals(command) || ":BLE:HARM:BWAVE?\r\n".equals(command)) {
			// Before a waveform request, the manager gets an extra entry that maps the waveform
			// info command to dataNum, so the count (or -1 if it was never set) travels with the
			// request.
			Map<String, String> map = new HashMap<String, String>();
			map.put(":BLE:HARM:WAVE:INFO?\r\n", String.valueOf(dataNum));
			manager.setExtraMap(map);
		}
		return super.getCommand(bluetoothLeManager, command);
	}

	@Override
	public void setCommand(String command) {
		if (":REMOTE:HARM STOP\r\n".equals(command) || ":BLE:HARM STOP\r\n".equals(command)) {
			// Stopping sets the interval to 9 and puts reactionCount at that interval; the delayed
			// runnable then forces a timeout pass 10 seconds later with an empty device list.
			manager.setCommandInterval(9);
			manager.reactionCount = manager.commandInterval;
			Runnable stopSignExecute = new Runnable() {
				@Override
				public void run() {
					if (debug > 2) Log.v("HOGE", "10 sec");
					// timeOutHandler ignores this call if another driver has become the manager's
					// driver by then.
					timeOutHandler(new ArrayList<BluetoothLeManager>(), System.currentTimeMillis());
				}
			};
			// The no-argument Handler binds to the calling thread's Looper, so setCommand must run
			// on a thread that has one.
			Handler handler = new Handler();
			// 10秒後にタイムアウト処理を実行する
			handler.postDelayed(stopSignExecute, 10000L);
		} else if (":HARM:BWAVE?\r\n".equals(command) || ":BLE:HARM:BWAVE?\r\n".equals(command)) {
			// Keeps reactionCount within one interval and puts the timeout 100 beyond it, e.g.
			// reactionCount 23 with interval 9 becomes 5 and timeoutReactionCount becomes 105.
			manager.reactionCount = (manager.reactionCount % manager.commandInterval);
			manager.timeoutReactionCount = manager.reactionCount+100;
		}
		super.setCommand(command);
	}
	/**
	 * 結果Mapを生成
	 *
	 * @param bluetoothLeManagerList 機器リスト
	 * @param time 時刻
	 *
	 * @return 実行するタスクのコマンド
	 */
	@Override
	protected String setResultMap(List<BluetoothLeManager> bluetoothLeManagerList, Long time) {
		if (debug > 2) Log.v("HOGE", "setResultMap(" + bluetoothLeManagerList + ") @ " + this.getClass().getSimpleName());

		Map<String, Object> map = new HashMap<String, Object>();
		String command = "";
		// Scans the command targets in order. Each target is put into the map under its
		// managementKey, even with a null entry. The command comes from the last target whose last
		// result is non-null.
		for(int i=0;i<manager.getCommandTargetAddressSize();i++){
			String address = manager.getCommandTargetAddress(i);
			BluetoothLeManager bluetoothLeManager = manager.getBluetoothLeManager(address);
			if(bluetoothLeManager!=null && bluetoothLeManager.isTarget()){
				KeyValueEntry kve = bluetoothLeManager.getLastCommandResultEntry();
				if (kve != null) {
					command = kve.value;
				}
				map.put(bluetoothLeManager.managementKey, kve);
			}
		}
		map.put("TIME", time);
		// A quick measurement reply is pushed directly as received data unless the manager is
		// holding, and the quick command is always returned so polling continues.
		if (":BLE:QMEAS?\r\n".equals(command)) {
			if (!manager.isHolding) {// ホールド中は通知しない
				manager.taskCompleted("TASK_MODE_BLE_DATA_RECEIVED", map);// 受信処理
			}
			return ":BLE:QMEAS?\r\n";
		} else if (command.startsWith(":BLE:HARM?\r\n")) {
			command = ":BLE:HARM?\r\n";
		} else if (command.startsWith(":BLE:HARM START\r\n")) {
			command = ":BLE:HARM START\r\n";
		} else if (command.startsWith(":REMOTE:HARM START\r\n")) {
			command = ":REMOTE:HARM START\r\n";
		} else if (command.startsWith(":BLE:HARM STOP\r\n")) {
			command = ":BLE:HARM STOP\r\n";
		} else if (command.startsWith(":REMOTE:HARM STOP\r\n")) {
			command = ":REMOTE:HARM STOP\r\n";
		} else if (command.startsWith(":CONF:CT?\r\n")) {
			command = ":CONF:CT?\r\n";
		} else if (command.startsWith(":CONF:RANGE:AUTO ON\r\n")) {
			command = ":CONF:RANGE:AUTO ON\r\n";
		} else if (command.startsWith(":BLE:HARM:MEAS ")) {
			command = ":BLE:HARM:MEAS ";
		} else if (command.startsWith(":HARM:MEAS ")) {
			command = ":HARM:MEAS ";
		} else if (command.startsWith(":BLE:HARM:WAVE:INFO?\r\n")) {
			command = ":BLE:HARM:WAVE:INFO?\r\n";
		} else if (command.startsWith(":HARM:WAVE:INFO?\r\n")) {
			command = ":HARM:WAVE:INFO?\r\n";
		} else if(command.startsWith(":BLE:HARM:BWAVE?\r\n")) {// 受信処理
			// While holding, waveform replies yield null, so nothing reaches the listener.
			command = (!manager.isHolding)?":BLE:HARM:BWAVE?\r\n":null;
		} else if(command.startsWith(":HARM:BWAVE?\r\n")) {// 受信処理
			command = (!manager.isHolding)?":HARM:BWAVE?\r\n":null;
		} else if (command.startsWith(":FUNC VHARM\r\n")) {
			command = ":FUNC VHARM\r\n";
		} else if (command.startsWith(":FUNC IHARM\r\n")) {
			command = ":FUNC IHARM\r\n";
		} else if (command.startsWith(":CONF:RANGE:AUTO OFF\r\n")) {
			command = ":CONF:RANGE:AUTO OFF\r\n";
		} else if (command.startsWith(":CONF:RANGE x100\r\n")) {
			command = ":CONF:RANGE x100\r\n";
		} else if (command.startsWith(":CONF:RANGE x10\r\n")) {
			command = ":CONF:RANGE x10\r\n";
		} else if (command.startsWith(":CONF:RANGE x1\r\n")) {
			command = ":CONF:RANGE x1\r\n";
		} else if (!FenvaDorUtil.isNullOrNone(command)) {
			// それ以外のコマンドは無視
			return null;
		} else {
			// NONEは無視
			return null;
		}
		if (command == null) {
			return null;
		} if (manager.getTaskCompleteListener() == null) {// 画面がない
			return null;
		} else {
			Map<String, Object> resultMap = new HashMap<String, Object>();
			// The listener gets the canonical command as TASK_MODE and the per-device map as
			// RESULT. It may put $CLEAR_TASK_MODE = yes into the same map, and then an empty
			// string is returned instead of the command.
			resultMap.put("TASK_MODE", command);
			resultMap.put("RESULT", map);
			manager.getTaskCompleteListener().taskCompleted(resultMap);
			String task_mode_key = "$CLEAR_TASK_MODE";
			if ("yes".equals(resultMap.remove(task_mode_key))) {
				// TASK_MODEを解除する
				return "";
			}
			return command;
		}
	}

	/**
	 * タスク終了後
	 * 
	 * @param executeList 実行した機器
	 * @param command 実行したタスクのコマンド
	 */
	@Override
	protected void sendAfterHandler(List<BluetoothLeManager> executeList, final String command) {
		if (debug > 1) Log.v("HOGE", "sendAfterHandler(" + executeList + ", " + command + ")");

		// Each listed command continues the send loop by calling sendHandler on the same devices;
		// the stop commands, :BLE:HARM? and the waveform requests are not resent here.
		if (":BLE:HARM START\r\n".equals(command)) {
			// 測定開始
			sendHandler(executeList);
		} else if (":REMOTE:HARM START\r\n".equals(command)) {
			// 測定開始
			sendHandler(executeList);
		} else if (":CONF:CT?\r\n".equals(command)) {// CTスケール取得
			sendHandler(executeList);
		} else if (":BLE:HARM:MEAS ".equals(command)) {
			sendHandler(executeList);
		} else if (":HARM:MEAS ".equals(command)) {
			sendHandler(executeList);
		} else if (":BLE:HARM:WAVE:INFO?\r\n".equals(command)) {// 波形情報
			sendHandler(executeList);
		} else if (":HARM:WAVE:INFO?\r\n".equals(command)) {// 波形情報
			sendHandler(executeList);
		} else if (":FUNC VHARM\r\n".equals(command)) {// 電圧スイッチ
			sendHandler(executeList);
		} else if (":FUNC IHARM\r\n".equals(command)) {// 電流スイッチ
			sendHandler(executeList);
		} else if (":CONF:RANGE:AUTO ON\r\n".equals(command)) {// オートレンジON
			sendHandler(executeList);
		} else if (":CONF:RANGE:AUTO OFF\r\n".equals(command)) {// オートレンジOFF
			sendHandler(executeList);
		} else if (":CONF:RANGE x100\r\n".equals(command)) {// レンジx100
			sendHandler(executeList);
		} else if (":CONF:RANGE x10\r\n".equals(command)) {// レンジx10
			sendHandler(executeList);
		} else if (":CONF:RANGE x1\r\n".equals(command)) {// レンジx1
			sendHandler(executeList);
		} else if (":BLE:QMEAS?\r\n".equals(command)) {
			sendHandler(executeList);
		}
		if(":HARM:BWAVE?\r\n".equals(command) || ":BLE:HARM:BWAVE?\r\n".equals(command)) {// 波形データ
			// After a waveform request the timeout is pushed one interval plus 100 reactions
			// ahead, e.g. reactionCount 5 with interval 9 gives 114.
			manager.timeoutReactionCount = manager.reactionCount + manager.commandInterval + 100;
		}
	}

	/**
	 * タイムアウトする機器発生時
	 *
	 * @param executeList 実行した機器
	 * @param time 時刻
	 */
	@Override
	protected void timeOutHandler(List<BluetoothLeManager> executeList, Long time) {
		// A timeout for a driver that the manager has since replaced, such as one from the delayed
		// stop runnable, is dropped before the base handler runs.
		if (!equals(manager.getDriver())) {
			if (debug > 2) Log.v("HOGE", "timeOutHandler(" + executeList + ", " + time + ") : is invalid");
			return;
		}
		super.timeOutHandler(executeList, time);

		// After the base handling, a screen listener is told of the timeout through
		// TASK_MODE_BLE_TIME_OUT together with the time.
		if (manager.getTaskCompleteListener() == null) {// 画面がない
			// nothing to do.
		} else {
			final Map<String, Object> map = new HashMap<String, Object>();
			map.put("TIME", time);
			map.put("TASK_MODE", "TASK_MODE_BLE_TIME_OUT");
			manager.getTaskCompleteListener().taskCompleted(map);
		}
	}

	/**
	 * 機器拒絶処理
	 * 
	 * @param address アドレス
	 */
	@Override
	public void setConectingTimeout(String address) {
		if (debug > 2) Log.v("HOGE", "setConectingTimeout(" + address + ") @ " + this.getClass().getSimpleName());
		// A device that fails to connect is only added to the skip list; nothing else is done
		// here.
		setSkipAddressList(address);
	}
}
