/*
 * Turns collected BLE command responses into notifications for the drawing function. setResultMap
 * gathers each target device's last response entry by management key, together with the time and
 * any dummy-device responses. It then chooses a mode from the last command seen. A measurement
 * query goes to the manager's own taskCompleted unless the manager is holding. Version, display
 * and beep commands go to the manager's listener under TASK_MODE and RESULT. The string returned
 * reports which command was handled. Timeouts are passed to the parent handler first and then
 * reported to the listener as a separate mode.
 */
package com.syverel.dpm.func.drawing;

import android.util.Log;

import com.fenvador.android.util.KeyValueEntry;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.ble.BluetoothLeManager;
import com.syverel.dpm.ble.GennectCrossConnectionDriver;
import com.syverel.dpm.ble.GennectCrossConnectionManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DrawingConnectionDriver extends GennectCrossConnectionDriver {

	/** 余りデバッグレベル */
	private int debug = 0;

	// --------------------------------------------------------------------------------    	
	// コンストラクタ
	// --------------------------------------------------------------------------------        
	public DrawingConnectionDriver(GennectCrossConnectionManager manager) {
		super(manager);
	}
	
	public DrawingConnectionDriver(GennectCrossConnectionManager manager, String command) {
		super(manager, command);
	}

	/* ********************************************************************************
	 * setResultMap()
	 * 結果がすべて出たら、指定されたmodeに基づきManagerへの結果登録を行う
	 * 変換ルーチンの上書き
	 * ******************************************************************************** */
	@Override
	protected String setResultMap(List<BluetoothLeManager> deviceList, Long time) {
		if( debug>2 ) Log.v("HOGE","setResultMap("+deviceList+") @ "+getClass().getSimpleName());

		// lastCommand starts empty, so when no device has a response none of the prefix checks
		// match and the method returns null.
		String lastCommand = "";
		String mode = null;
		Map<String,Object> resultMap = new HashMap<String,Object>();

		// --------------------------------------------------------------------------    	
   		// 全ターゲットデバイス（接続しているデバイスではない）からデータを取得
   		// --------------------------------------------------------------------------    	
		for( int i = 0 ; i < manager.getCommandTargetAddressSize() ; i++ ) {
			// --------------------------------------------------------------------------    	
			// 管理キーを取得して、対象のデバイスマネージャを取得
			// --------------------------------------------------------------------------    	
			String managementKey = manager.getCommandTargetAddress(i);
			// Devices that are missing or not marked as targets are skipped and leave no entry in
			// the map.
			BluetoothLeManager m = manager.getBluetoothLeManager(managementKey);
			// --------------------------------------------------------------------------    	
			// 接続対象デバイスでなければスキップ
			// --------------------------------------------------------------------------    	
			if( m==null || !m.isTarget() ) continue;
			
			// --------------------------------------------------------------------------    	
			// 実機
			// --------------------------------------------------------------------------    	
			// 最後にセットされたレスポンスデータを取得
    		KeyValueEntry entry = m.getLastCommandResultEntry();
			// results に追加
    		if( entry != null ) lastCommand = entry.value;
    		// A device with no response is still put into the map, with a null value.
    		resultMap.put(m.managementKey, entry);
		}
		resultMap.put("TIME", time);

		// ========================================================================    	
		// サンプルデータ
		// ========================================================================    	
   		// --------------------------------------------------------------------------    	
   		// ダミーデバイスのレスポンスデータを追加する
   		// --------------------------------------------------------------------------    	
		List<BluetoothLeManager> dummyDeviceList = manager.dummyDeviceList;
		// Dummy responses are built from the driver's current command, which also overwrites
		// lastCommand, so a dummy device decides the mode over real devices.
		if( dummyDeviceList!=null && !dummyDeviceList.isEmpty() ) for( int i = 0 ; i < dummyDeviceList.size() ; i++ ) {
			if( dummyDeviceList.get(i).address == null ) continue;
			// 指定されたアドレスがダミーだった場合のみのデータを追加
			String address = dummyDeviceList.get(i).address;
			if( !AppUtil.isDummyAddress(address) ) continue;
			// 最後のコマンド情報を取得
			lastCommand = getCommand();
			// A dummy address replaces any real entry stored under the same management key.
			resultMap.put(dummyDeviceList.get(i).managementKey, AppUtil.getDummyCommandResultEntry(address, lastCommand));
		}
    		
		// コマンド送信に対する結果を返す
		if( debug>2 ) Log.v("HOGE","lastCommand=["+lastCommand+"]");
		// The measurement query must match exactly, while the other commands are matched by
		// prefix; for example ":BLE:DISP:CHAR ABC" selects the display mode.
		if( ":BLE:QMEAS?\r\n".equals(lastCommand) ) {
			// リアルタイム測定値受信時（ホールド中は通知しない）
			if( !manager.isHolding ) {
				manager.taskCompleted("TASK_MODE_BLE_DATA_RECEIVED", resultMap);
			}
			// The query command is returned even while holding, when no notification is sent.
			return ":BLE:QMEAS?\r\n";
		} else
		if( lastCommand.startsWith(":BLE:CMD:VER?\r\n") ) {
			// バージョン情報取得時
			mode = ":BLE:CMD:VER?\r\n";
		} else if( lastCommand.startsWith(":BLE:DISP:CHAR ") ) {
			// 画面表示
			mode = ":BLE:DISP:CHAR ";
		} else if( lastCommand.startsWith(":BLE:BEEP\r\n") ) {
			// ビーブ音
			mode = ":BLE:BEEP\r\n";
		}
		
		// --------------------------------------------------------------------------    	
		// 結果を呼び出し元に転送
		// --------------------------------------------------------------------------    	
		if( mode!=null && manager.getTaskCompleteListener()!=null ) {
			Map<String,Object> map = new HashMap<String,Object>();
			map.put("TASK_MODE", mode);
			// The listener may put "$CLEAR_TASK_MODE" = "yes" into this map; the method then
			// returns "" instead of the mode.
			map.put("RESULT", resultMap);
			// 登録先ライスナーのタスク完了ルーチンを発動させる
			manager.getTaskCompleteListener().taskCompleted(map);
			// 使用されたことを確認
			return "yes".equals(map.remove("$CLEAR_TASK_MODE")) ? "" : mode;
		}
		// Returned when no mode was recognised or no listener is registered.
		return null;
	}
	/* ********************************************************************************
	 * timeOutHandler()
	 * タイムアウト時に、呼び出し元へタイムアウトを通知する
	 * ******************************************************************************** */
	@Override
	protected void timeOutHandler(List<BluetoothLeManager> activeBleList, Long time) {
		if( debug>2 ) Log.v("HOGE","timeOutHandler("+activeBleList+", "+time+")");
		
		// 実機・サンプルデータを渡す
		super.timeOutHandler(activeBleList, time);

		// --------------------------------------------------------------------------    	
		// 結果を呼び出し元に転送
		// --------------------------------------------------------------------------    	
		if( manager.getTaskCompleteListener()!=null ) {
			// The parent timeout handling has already run; the listener then gets only TIME and
			// the timeout mode, with no RESULT entry.
			Map<String,Object> map = new HashMap<String,Object>();

			map.put("TIME", time);
			map.put("TASK_MODE", "TASK_MODE_BLE_TIME_OUT");
			// 登録先ライスナーのタスク完了ルーチンを発動させる
			manager.getTaskCompleteListener().taskCompleted(map);
		}		
	}

	/* ********************************************************************************
	 * ただいまコネクト中のデバイスのタイムアウトリスト（バージョンチェック、デバイスタイプのチェック時に利用します）
	 * スペースで区切られています(IntentプロパティとDialog開閉で情報を連携します）
	 * ******************************************************************************** */
	@Override
	public void setConectingTimeout(String listStr) {
		// The list string is passed on unchanged to setSkipAddressList.
		if( debug>2 ) Log.v("HOGE","setConectingTimeout("+listStr+") @ "+getClass().getSimpleName());
		
		// リストを設定
		setSkipAddressList(listStr);
	}
}
