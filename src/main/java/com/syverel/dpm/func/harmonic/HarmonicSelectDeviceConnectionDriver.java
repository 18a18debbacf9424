/*
 * Connection driver that limits the two status queries to one chosen device and routes the
 * collected replies back to the screen. getCommand sends those queries only to the manager whose
 * key equals targetManagementKey and passes every other command through. setResultMap gathers the
 * last result of each target device, keyed by management key, plus "TIME". If a status query
 * appears among the results, it calls the listener directly and returns the next command.
 * Otherwise, unless the manager is holding, it posts the map as TASK_MODE_BLE_DATA_RECEIVED.
 */
package com.syverel.dpm.func.harmonic;

import android.util.Log;

import com.fenvador.android.util.KeyValueEntry;
import com.syverel.dpm.ble.BluetoothLeManager;
import com.syverel.dpm.ble.GennectCrossConnectionDriver;
import com.syverel.dpm.ble.GennectCrossConnectionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HarmonicSelectDeviceConnectionDriver extends GennectCrossConnectionDriver {

	/**
	 * Null means no device is chosen; the status queries then go to no device.
	 */
	private String targetManagementKey = null;

	public HarmonicSelectDeviceConnectionDriver(GennectCrossConnectionManager manager) {
		super(manager);
	}

	/**
	 * 接続処理を行う対象を設定
	 * @param targetManagementKey 対象装置
	 */
	public void setTargetManagementKey(String targetManagementKey){
		this.targetManagementKey = targetManagementKey;
	}
	
	public String getTargetManagementKey(){
		return this.targetManagementKey;
	}
	
	/**
	 * 実行コマンド取得<br/>
	 * 詳細遷移をするコマンドは選択された装置だけを通信対象とする
	 * 
	 */
	@Override
	public String getCommand(BluetoothLeManager bluetoothLeManager, String command) {
		if(":BLE:EVT:STAT?\r\n".equals(command)){
			// managementKey.equals(null) is false, so an unset target returns null for every
			// device.
			if(bluetoothLeManager.managementKey.equals(targetManagementKey)){
				return command;				
			}else{
				return null;				
			}
		}else if(":HOK:STAT?\r\n".equals(command)){
			if(bluetoothLeManager.managementKey.equals(targetManagementKey)){
				return command;				
			}else{
				return null;				
			}
		}else{
			return command;
		}
	}
	
	/**
	 * 計測データ取得
	 * 
	 */
	@Override
	protected String setResultMap(List<BluetoothLeManager> bluetoothLeList, Long time){
		if(debug > 2){
			Log.v("HOGE", "setResultMap(" + bluetoothLeList + ") @ " + this.getClass().getSimpleName());
		}

		int iMax = manager.getCommandTargetAddressSize();
		if(debug > 3){
			Log.v("HOGE", "commandTargetAddress.size()=" + iMax + " @setResultMap");
		}

		String nextTask = null;

		List<Object> commandList = new ArrayList<Object>();
		Map<String, Object> idnMap = new HashMap<String, Object>();

		// Walks the manager's current command targets by index and skips any without a manager or
		// not marked as a target.
		for(int i=0; i<iMax; i++){
			String deviceAddress = manager.getCommandTargetAddress(i);
			BluetoothLeManager bluetoothLeManager = manager.getBluetoothLeManager(deviceAddress);

			if(bluetoothLeManager != null && bluetoothLeManager.isTarget()){
				KeyValueEntry kve = bluetoothLeManager.getLastCommandResultEntry();
				if(kve != null){
					// Only non-null results feed commandList, but the key is stored even for null.
					// The activity then sees a missing reply and marks that device timed out.
					commandList.add(kve.value);				
				}
				idnMap.put(bluetoothLeManager.managementKey, kve);
			}
		}
		// The activity removes this TIME key before looping over the device keys.
		idnMap.put("TIME",time);
		

    	// コマンドに応じて分岐
		if(commandList.contains(":BLE:EVT:STAT?\r\n")){
			// 測定画面起動
			if(manager.getTaskCompleteListener() != null){
	           	// The listener is called synchronously, so taskMap can be read right afterwards
	           	// for a "$CLEAR_TASK_MODE" flag the listener may have set.
	           	Map<String, Object> taskMap = new HashMap<String, Object>();
	           	taskMap.put("TASK_MODE", ":BLE:EVT:STAT?\r\n");
	           	taskMap.put("RESULT", idnMap);
	           	manager.getTaskCompleteListener().taskCompleted(taskMap);

	           	if("yes".equals(taskMap.remove("$CLEAR_TASK_MODE"))){
	           		// その場で画面を遷移させるのでコマンドは空で良い
	           		nextTask = "";
	           	}else{
	           		// コールバックで画面遷移しない場合を想定してコマンドを返す
	           		nextTask = ":BLE:EVT:STAT?\r\n";
	           	}
			}
		}else if(commandList.contains(":HOK:STAT?\r\n")){
			// 測定画面起動
			if(manager.getTaskCompleteListener() != null){
	           	Map<String, Object> taskMap = new HashMap<String, Object>();
	           	taskMap.put("TASK_MODE", ":HOK:STAT?\r\n");
	           	taskMap.put("RESULT", idnMap);
	           	manager.getTaskCompleteListener().taskCompleted(taskMap);

	           	if("yes".equals(taskMap.remove("$CLEAR_TASK_MODE"))){
	           		// その場で画面を遷移させるのでコマンドは空で良い
	           		nextTask = "";
	           	}else{
	           		// コールバックで画面遷移しない場合を想定してコマンドを返す
	           		nextTask = ":HOK:STAT?\r\n";
	           	}
			}
		}else if(!manager.isHolding){
           	// 取得結果を表示する
           	manager.taskCompleted("TASK_MODE_BLE_DATA_RECEIVED", idnMap);
		}
		
		// Stays null on the IDN-data path and when no listener is registered.
		return nextTask;
	}

}
