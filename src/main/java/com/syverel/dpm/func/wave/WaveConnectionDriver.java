/*
 * Adapts the shared BLE cross-connection driver to waveform commands. It sets per-command timeouts
 * on the manager, collects each targeted device's last result into one map, and sends that map on
 * according to which command produced it. A DLINRUSH reply is forwarded, and then the pending
 * command is switched to WQMEAS so live polling resumes after the download. On timeout, the
 * superclass runs first and then a TASK_MODE_BLE_TIME_OUT notice is sent.
 */
package com.syverel.dpm.func.wave;

import android.util.Log;

import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.syverel.dpm.ble.BluetoothLeManager;
import com.syverel.dpm.ble.GennectCrossConnectionDriver;
import com.syverel.dpm.ble.GennectCrossConnectionManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 波形機能用のクロス接続ドライバ
 */
public class WaveConnectionDriver extends GennectCrossConnectionDriver {
	
	/**
	 * Logs guarded by debug>2 print only when this is above 2.
	 */
	private int debug = 3;
	
	public WaveConnectionDriver(GennectCrossConnectionManager manager){
		super(manager);
	}
	
	public WaveConnectionDriver(GennectCrossConnectionManager manager,String command){
		super(manager,command);
	}
	
	/**
	 * The branch tests the driver's command field, and cmd is only logged. DLINRUSH gets a fixed
	 * count of 50, so the timer gets 50*250 = 12500. Other commands use timeoutInterval, so 4
	 * gives 1000. The timer and the reaction-count limit come from the same count, which keeps
	 * them in step.
	 */
	@Override
    protected void setTimeoutReactionCount(String cmd,boolean timeout){
		//マネージャのタイムアウト割り込みインターバル
		if(command.startsWith(":BLE:DLINRUSH?")){
			manager.setBluetoothLeManagerTimeOut(50 * 250l, true);
			//レスポンスのタイムアウトカウントセット
			manager.timeoutReactionCount = manager.reactionCount + 50;
		}else{
			manager.setBluetoothLeManagerTimeOut(manager.timeoutInterval * 250l, true);
			//レスポンスのタイムアウトカウントセット 
			manager.timeoutReactionCount = manager.reactionCount + manager.timeoutInterval;
		}

		if(debug>2)Log.v("HOGE","timeoutReactionCount("+cmd+")="+manager.timeoutReactionCount+" : "+manager.reactionCount);
	}	
	
	@Override
	protected String setResultMap(List<BluetoothLeManager> managers ,Long eventTime){
		if(debug>2)Log.v("HOGE","setResultMap("+managers+") @ "+this.getClass().getSimpleName());

		Map<String,Object> resultMap = new HashMap<String,Object>();
		String resultCommand = "";
		// Only devices marked as targets contribute. A null entry is still stored under the
		// device's managementKey. resultCommand ends as the value of the last non-null entry, so
		// with several devices the last one decides the dispatch.
		for(int index =0;index<manager.getCommandTargetAddressSize();index++){
			String addressStr = manager.getCommandTargetAddress(index);
			BluetoothLeManager target = manager.getBluetoothLeManager(addressStr);
			if(target.isTarget()){
				KeyValueEntry entry = target.getLastCommandResultEntry();
				if(entry != null){
					resultCommand = entry.value;
				}
				resultMap.put(target.managementKey, entry);
			}
		}		

		resultMap.put("TIME", eventTime);

		// WQMEAS data is dropped while the manager is holding, which freezes the display.
		if(":BLE:WQMEAS?\r\n".equals(resultCommand)){
			if(!manager.isHolding){
				manager.taskCompleted("TASK_MODE_BLE_DATA_RECEIVED", resultMap);
			}
		}else if(":BLE:INRUSH?\r\n".equals(resultCommand)){
			if(manager.getTaskCompleteListener()!=null){						
				Map<String,Object> recordingResultMap = new HashMap<String,Object>();
				// The mode is the full command string, line ending included.
				recordingResultMap.put("TASK_MODE", resultCommand);
				recordingResultMap.put("RESULT",resultMap);
				manager.getTaskCompleteListener().taskCompleted(recordingResultMap);
			}
		}else if(FenvaDorUtil.isNullOrNone(resultCommand)){
			// 結果コマンドが無い場合は何もしない
			return null;
		}else if(resultCommand.startsWith(":BLE:DLINRUSH?")){
			if(manager.getTaskCompleteListener()!=null){						
				Map<String,Object> recordingResultMap = new HashMap<String,Object>();
				recordingResultMap.put("TASK_MODE", ":BLE:DLINRUSH?");
				recordingResultMap.put("RESULT",resultMap);
				manager.getTaskCompleteListener().taskCompleted(recordingResultMap);
			}
			//次のコマンドをセットしておく
			setCommand(":BLE:WQMEAS?\r\n");
		}
		
		// Commands that match no branch are ignored. The method returns null on every path.
		return null;
	}
	
	@Override
	protected void timeOutHandler(List<BluetoothLeManager> managers,Long eventTime){
		super.timeOutHandler(managers, eventTime);

		if(manager.getTaskCompleteListener()!=null){		
			Map<String,Object> resultMap = new HashMap<String,Object>() ;			
			resultMap.put("TIME",eventTime);
			resultMap.put("TASK_MODE","TASK_MODE_BLE_TIME_OUT");
			manager.getTaskCompleteListener().taskCompleted(resultMap);
		}
	}
		
	@Override
	public void setConectingTimeout(String address){
		if(debug>2)Log.v("HOGE","setConectingTimeout("+address+") @ "+this.getClass().getSimpleName());
		// A device that fails to connect is only added to the skip list, and no listener is told.
		this.setSkipAddressList(address);
	}
}
