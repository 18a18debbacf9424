/*
 * Tracks one BLE device link: a status string with the time of each change, the commands written
 * to it, and the bytes read back. write and writeCommand append a KeyValueEntry keyed by the write
 * time to commandList. read appends incoming bytes to the newest entry's "BYTE[]" and asks AppUtil
 * whether the reply is complete; that flag gates the getLastCommand accessors. The check methods
 * compare lastWriteTime, lastReadTime and lastStatusChangeTime with the clock on each call and
 * move status toward disconnecting or disconnected, disconnecting or closing gatt. equals and
 * hashCode rest on managementKey, built from model and serial.
 */
package com.syverel.dpm.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.syverel.dpm.AppUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BluetoothLeManager {
    /***********************************************************************/
    //　BluetoothLeクラス
    /***********************************************************************/
	private int debug = 0;
	
	/**
	 * Becomes true once a complete, valid reply to "*IDN?\r\n" has produced a management key; read
	 * skips that step afterwards, and isInitilized reports this flag.
	 */
	private boolean isIdn = false;
	
	public String address;
	/**
	 * Milliseconds isTimeout allows from write to read, or since the last read while the reply is
	 * unfinished; a negative value turns that check off.
	 */
	public long timeOutTime = 7500L;
	/**
	 * Holds "model#serial", or an empty string when either part is missing; equals treats an empty
	 * key as equal to nothing.
	 */
	public String managementKey = "";
	public BluetoothGatt gatt = null;					// BluetoothGattクラス

	public boolean isReadyToReadRssi = false;		// RSSIを読み出すフラグ
	public int rssi = -1;							// RSSIの値

	private long lastConnectStartTime = 0;			// 接続を開始した時間(Millisec)
	private long lastWriteTime = 0;					// 最後にwriteされた日時(既に読み出しが終わったかどうかの判定や、タイムアウト判定に使用)
	private long lastReadTime = 0;					// 最後にreadした時の日時(既に読み出しが終わったかどうかの判定や、タイムアウト判定に使用)
	private long lastStatusChangeTime;				// 最後にstatusが変更された時の日時
	private String status = "BLE_STATUS_DISCONNECTED";	// 現在のステータス

	/**
	 * Set by read from AppUtil and cleared by each write; with autoCommand on, every result getter
	 * clears it, so one result is handed out once.
	 */
	public boolean isCommandResultIsFinished = false;	// readした時のByte配列が完結しているかどうか
	public List<String> commands = new ArrayList<String>();

	public String channelText = "";					/** ユーザーが入力するテキスト ex.) CH10 */
	
	private boolean isTarget = true;				/** スキャンされた時に、保持すべきかどうか */

	private Map extraMap = new HashMap();			/** Scanning 時から保持する必要があるMAPを格納しておく */
	
	public int mtu = 20;
    
    public List<KeyValueEntry> commandList;
    
    /**
     * Keys are "read#time@", "read#status@", "write#time@" or "write#status@" followed by a
     * characteristic UUID; read status values hold accumulated byte counts.
     */
    private Map<String,Long> lastCharacteristicTimeMap;	// Keyは、read#time@***** などの形式
    
	
	public String command = "*IDN?\r\n";			// デバイスからすぐに返事のある短いコマンド(Readを発生させる)
	private boolean autoCommand = false;			// setAutoCommand で自動でコマンドを使うフラグ

	private boolean clearCommandEntry = false;		// 新しいコマンド送信時に履歴を消すフラグ
	
	//　constructor
	public BluetoothLeManager(KeyValueEntry npDeviceEntry){
		// The address comes from the entry's optionMap, and the key comes from its "model" and
		// "serial" values.
		address = (String) npDeviceEntry.optionMap.get("address");
		setManagementKey(npDeviceEntry.optionMap);
		channelText = npDeviceEntry.optionText;
		lastStatusChangeTime = System.currentTimeMillis();	// ステータス変更時間をセット
		commandList = new ArrayList<>();
		lastCharacteristicTimeMap = new HashMap<>();
	}
	
	//　constructor
	public BluetoothLeManager(String npAddress){
		address = npAddress;
		lastStatusChangeTime = System.currentTimeMillis();	// ステータス変更時間をセット
		commandList = new ArrayList<>();
		lastCharacteristicTimeMap = new HashMap<>();
	}
	
	/** ManagementKeyを作成  */
	public static String createManagementKey(Map npMap) {
		// For model "A1" and serial "77" the key is "A1#77"; if FenvaDorUtil.isNullOrNone holds
		// for either value, the result is "".
		String lpModel = (String) npMap.get("model");
		String lpSerial = (String) npMap.get("serial");
		if (
				FenvaDorUtil.isNullOrNone(lpModel)
				||
				FenvaDorUtil.isNullOrNone(lpSerial)
		){	return "";	}
		else {	return lpModel + "#" + lpSerial;	}
	}
	
	/** ManagementKeyをセット */
	public String setManagementKey(Map npMap) {
		managementKey = createManagementKey(npMap);
		return managementKey;
	}
	
	/** スキャンされた時に保持すべきMapをここで保持 */
	public void setExtraMap(Map npMap) {
		// Merges into the existing map, replacing equal keys; read later passes this map to
		// AppUtil to judge whether a reply is complete.
		extraMap.putAll(npMap);
	}
	
	/***********************************************************************/
	//　ステータス設定
	/***********************************************************************/
	public void setStatus(String from, String npStatus) { 
		if(debug>2) Log.v("HOGE", from + " : setStatus(" + npStatus + " @ " + address + ")" );
		// Returning on an unchanged status keeps lastStatusChangeTime from moving, so repeating
		// the same status does not restart the 5000 ms timers in the check methods.
		if (status.equals(npStatus)) { return; } 
		lastStatusChangeTime = System.currentTimeMillis();
		status = npStatus; 
	}
	
	/***********************************************************************/
	//　接続開始時間設定(+ 読み書き時間をリセット)
	/***********************************************************************/
	// 物理デバイスへのConnect を試みる
	public void setConnectStartTime() { 
		// Zeroing both times makes isTimeout return false until the next write, and shouldConnect
		// waits 5000 ms from this moment before allowing another attempt.
		lastConnectStartTime = System.currentTimeMillis();
		lastWriteTime = 0;
		lastReadTime = 0;
	}
	
	/** 最後のコマンド結果をByte配列で読み出す */
	public byte[] getLastCommandResultByte() {
		// The bytes are the ones read accumulated in the newest entry; an empty array means the
		// reply is not complete yet.
		if (isCommandResultIsFinished) { 
			if (autoCommand) { isCommandResultIsFinished = false; }
			return (byte[]) commandList.get(commandList.size() - 1).optionMap.get("BYTE[]"); 
		}
		return new byte[0];
	}

	/** 最後の Entry をそのまま読み出す */
	public KeyValueEntry getLastCommandListEntry() {
		if(commandList.size() == 0) { return null; }
		return commandList.get(commandList.size() - 1); 
	}

	/** Read 完了した Command entry を読み出す */
	public KeyValueEntry getLastCommandResultEntry() { return getLastCommandResultEntry(0); }
	/**
	 * n counts back from the newest entry: with three entries, n=0 gives the third and n=2 the
	 * first; an index out of range is caught and gives null, though the flag is still cleared
	 * under autoCommand.
	 */
	public KeyValueEntry getLastCommandResultEntry(int n) {
		if (isCommandResultIsFinished) { 
			if (autoCommand) { isCommandResultIsFinished = false; }
			try {
				return commandList.get(commandList.size() - 1 - n); 
			}
			catch (Exception e) {}
		}
		return null;
	}
	
	/** 最後のコマンド結果を String で読み出す */
	public String getLastCommandResultText() {
		if (isCommandResultIsFinished) { 
			if (autoCommand) { isCommandResultIsFinished = false; }
			return commandList.get(commandList.size() - 1).optionText; 
		}
		return null;
	}
	
	/** getLastCommand */
	public String getLastCommand() {
		if (isCommandResultIsFinished) { 
			if (autoCommand) { isCommandResultIsFinished = false; }
			// Returns the command text of the newest entry, the same field read matches against.
			return commandList.get(commandList.size() - 1).value; 
		}
		return null;
	}
	
	/***********************************************************************/
	//　readした時のByte配列を格納(値が変わったことを通知しないバージョン)
	/***********************************************************************/
	public void read(byte[] bytes, BluetoothGattCharacteristic npCharacteristic) {
		if(debug>2) Log.v("HOGE", "read() : " + isCommandResultIsFinished + " : " + autoCommand);
		// Stamped before any processing, so isTimeout sees this read even when the steps below
		// throw.
		lastReadTime = System.currentTimeMillis();	// 最終read時間を保存
		// Both branches break, so the loop body runs exactly once; break lets the catch leave as
		// well.
		do {
			try {
				// With no command written, get(-1) throws and the catch drops these bytes, though
				// lastReadTime has already moved.
				KeyValueEntry lpFinalEntry = commandList.get(commandList.size() - 1);
				
				// For the firmware version query the chunk is cut at its first zero byte: five
				// bytes with a zero at index 2 keep only the first two.
				if (lpFinalEntry.value.contains(":BLE:FIRM:VER?")) {
					for (int i = 0; i < bytes.length; i++) {
						if (bytes[i] != 0) { continue; }
						bytes = Arrays.copyOfRange(bytes, 0, i);
						break;
					}
				}
				// Replies may arrive over several calls, so each chunk is appended: 20 stored
				// bytes plus 7 new give a 27-byte array.
				byte[] lpCurrentReadBytes = (byte[]) lpFinalEntry.optionMap.get("BYTE[]");
				if (lpCurrentReadBytes != null) {
					byte[] lpNewBytes = new byte[lpCurrentReadBytes.length + bytes.length];
			        System.arraycopy(lpCurrentReadBytes, 0, lpNewBytes, 0, lpCurrentReadBytes.length);
			        System.arraycopy(bytes, 0, lpNewBytes, lpCurrentReadBytes.length, bytes.length);
			        bytes = lpNewBytes;
				}
				lpFinalEntry.optionMap.put("BYTE[]", bytes);
				isCommandResultIsFinished = AppUtil.isCommandResultIsFinished(lpFinalEntry, extraMap);
				
				//
				// ManagementKey をセット
				//
				if (
						isCommandResultIsFinished
						&&
						(!isIdn)
						&&
						(lpFinalEntry.value.equals("*IDN?\r\n"))
						&&
						AppUtil.isValidIdnResult(lpFinalEntry.optionText)
				){
					// The key comes from the map AppUtil.getDevice builds from the address and the
					// reply text, and is set only once because isIdn becomes true.
					setManagementKey(AppUtil.getDevice(address, lpFinalEntry.optionText));
					isIdn = true;
				}
				
				//////////////////////////////////////////////////////////////////////
				//　最後にRead した時間を保存する
				//////////////////////////////////////////////////////////////////////
				setLastCharacteristicReadTime(npCharacteristic.getUuid().toString(), System.currentTimeMillis(), bytes.length);
				break;
			}
			catch (Exception e) {
				// Any failure, such as an empty list or a null characteristic, leaves the stored
				// bytes and flag as they were.
				break;
			}
		} while(true);
	}
	
	public boolean isInitilized() {
		return isIdn;
	}

	/** 最後に Read した時の時間を取得（msec） */
	public Long getLastCharacteristicReadTime(String npCharacteristicUuid) {
		return lastCharacteristicTimeMap.get("read#time@" + npCharacteristicUuid);
	}
	
	/** 最後に Read した時の結果を取得（Bytes 数） */
	public Long getLastCharacteristicReadStatus(String npCharacteristicUuid) {
		return lastCharacteristicTimeMap.get("read#status@" + npCharacteristicUuid);
	}
	
	/** 最後に Write した時の時間を取得（msec） */
	public Long getLastCharacteristicWriteTime(String npCharacteristicUuid) {
		return lastCharacteristicTimeMap.get("write#time@" + npCharacteristicUuid);
	}
	
	/** 最後に Write した時の結果を取得 */
	public Long getLastCharacteristicWriteStatus(String npCharacteristicUuid) {
		return lastCharacteristicTimeMap.get("write#status@" + npCharacteristicUuid);
	}
	
	
	/** Read した時間を記録（BluetoothGattCharacteristic 毎） */
	public void setLastCharacteristicReadTime(String npCharacteristicUuid, long npTime, int npStatus) {
		lastCharacteristicTimeMap.put("read#time@" + npCharacteristicUuid, npTime);
		lastCharacteristicTimeMap.put("read#status@" + npCharacteristicUuid, (long)npStatus);
	}
	
	/** Write した時間を記録（BluetoothGattCharacteristic 毎） */
	public void setLastCharacteristicWriteTime(String npCharacteristicUuid, long npTime, int npStatus) {
		lastCharacteristicTimeMap.put("write#time@" + npCharacteristicUuid, npTime);
		lastCharacteristicTimeMap.put("write#status@" + npCharacteristicUuid, (long)npStatus);
	}
	
	// 最後にReadされた日時を取得する
	public long getLastReadTime() { return lastReadTime; }
	
	// 最後にWriteされた日時を取得する
	public long getLastWriteTime() { return lastWriteTime; }
	
	// 最後にWriteされた日時をリセットする
	public void resetLastWriteTime() { lastWriteTime = 0; }

	public void setAutoCommand(boolean npFlag) {
		autoCommand = npFlag;
	}
	
	// write(bytes[])を送信している日時を格納(既に読み出しが終わったかどうかの判定や、タイムアウト判定に使用)
	public void write(byte[] bytes) {
		// Under autoCommand every write is ignored, so the list, the flag and lastWriteTime stay
		// unchanged.
		if (autoCommand) { return; }	// 既にAutoCommand 仕掛けた場合は何もしない
		isCommandResultIsFinished = false;	// 読み書きの状況をリセット
		lastWriteTime = System.currentTimeMillis();
		try {
			// The command is decoded as UTF-8 and keyed by the write time in milliseconds, so two
			// writes in the same millisecond share a key.
			String lpCommandString = new String(bytes,"UTF-8");
			KeyValueEntry lpCommandEntry = new KeyValueEntry(String.valueOf(lastWriteTime), lpCommandString);

			// フラグが立っている場合は履歴をクリアする
			if (clearCommandEntry) { commandList.clear(); }
			// The new entry is always last, which is the entry read fills and the getters inspect.
			commandList.add(lpCommandEntry);
		}
		catch (Exception e) {}
	}
		
	//　String用
	public void write(String npCommandString) {
		if (autoCommand) { return; }	// 既にAutoCommand 仕掛けた場合は何もしない
		// The same autoCommand guard as the byte version applies before the shared body runs.
		writeCommand(npCommandString);
	}
	//　String用
	private void writeCommand(String npCommandString) {
		isCommandResultIsFinished = false;	// 読み書きの状況をリセット
		lastWriteTime = System.currentTimeMillis();
		try {
			String lpKey = String.valueOf(lastWriteTime);
			KeyValueEntry lpCommandEntry = new KeyValueEntry(lpKey, npCommandString);

			// フラグが立っている場合は履歴をクリアする
			if (clearCommandEntry) { commandList.clear(); }
			commandList.add(lpCommandEntry);

		}
		catch (Exception e) {}
	}

	public String getStatus() { 
		return status; 
	}
	
	public long getLastStatusChangeTime() {
		return lastStatusChangeTime;
	}
	
	/***********************************************************************/
	//　Status 条件判定
	/***********************************************************************/
	// 実端末とのConnect が必要なstatus か？
	public boolean shouldConnect() {
		// True only while disconnected and more than 5000 ms after the last connect start; since
		// that time starts at 0, the first call returns true.
		if (!status.equals("BLE_STATUS_DISCONNECTED")) { return false; }
		if (System.currentTimeMillis() - lastConnectStartTime > 5000L) {
			return true;
		}
		return false;
	}
	
	public boolean isConnectingTimeout() {
		if (!status.equals("BLE_STATUS_CONNECTING")) { return false; }
		// Measured from lastStatusChangeTime, which setStatus moves only on a real change of
		// status.
		if (System.currentTimeMillis() - lastStatusChangeTime > 5000L) {
			if(debug>2) Log.v("HOGE", "CONNECTING_TIME_OUT(" + gatt + ")");
			setStatus("isConnectingTimeout", "BLE_STATUS_DISCONNECTED");
			if (gatt != null) {
				try {
					gatt.close();
				}
				catch(Exception e) {}
			}
			return true;
		}
		return false;
	}
	/**
	 * Returns true only while disconnecting within 5000 ms of the change; after that it forces
	 * disconnected, closes gatt and returns false, and any other status gives false.
	 */
	public boolean isDisconnectingTimeout() {
		if (!status.equals("BLE_STATUS_DISCONNECTING")) { return false; }
		if (System.currentTimeMillis() - lastStatusChangeTime > 5000L) {
			if(debug>2) Log.v("HOGE", "DISCONNECTING_TIME_OUT(" + gatt + ")");
			setStatus("isDisconnectingTimeout", "BLE_STATUS_DISCONNECTED");
			if (gatt != null) {
				try {
					gatt.close();
				}
				catch(Exception e) {}
			}
			return false;
		}
		return true;
	}
	public boolean isServiceDiscoveredAfterConnected() {
		// True for every status other than connected; false only after more than 5000 ms connected
		// without moving on, when it starts a disconnect.
		if (!status.equals("BLE_STATUS_CONNECTED")) { return true; }
		if (System.currentTimeMillis() - lastStatusChangeTime > 5000L) {
			if(debug>2) Log.v("HOGE", "SERVICE_DISCOVERED_TIME_OUT(" + gatt + ")");
			setStatus("isServiceDiscoveredAfterConnected", "BLE_STATUS_DISCONNECTING");
			if (gatt != null) {
				gatt.disconnect();
			}
			return false;
		}
		return true;
	}

	/** 最後のWriteより、timeOutTime以上時間がたってコマンドが終了していない場合は、切断すべきと判断する */
	public boolean isTimeout() {
		// writeしていないもののタイムアウト要素はない
		if (lastWriteTime == 0) { return false; }
		// After a write, any status other than service ready counts as a timeout at once, without
		// touching gatt.
		if (!status.equals("BLE_STATUS_SERVICE_READY")) { return true; }	// Serviceが開始になっていない場合はtimeoutにする(繋ぎなおさせる)
		// timeOutTime が負の場合はタイムアウトを返さない
		if (timeOutTime < 0) { return  false; }
		
		// With timeOutTime 7500, a write at 1000 and a read at 9000 give 8000 > 7500, a timeout; a
		// read at 3000 on an unfinished reply times out once the clock passes 10500. Equal times
		// fall through to false.
		if (lastReadTime > lastWriteTime) {
			// Writeより後にread しているということは、write, read ともに終了 → 最後にread した時間からtimeout 判定
			if (lastReadTime - lastWriteTime > timeOutTime
					|| (!isCommandResultIsFinished && System.currentTimeMillis() - lastReadTime > timeOutTime)) {
				setStatus("isTimeout", "BLE_STATUS_DISCONNECTING");
				if (gatt != null) { 
					gatt.disconnect();
				}
				return true;
			}
		}
		else if (lastReadTime < lastWriteTime) {	// まだwriteの方が大きい時 (送信後、read 前)
			if (System.currentTimeMillis() - lastWriteTime > timeOutTime) {
				setStatus("isTimeout", "BLE_STATUS_DISCONNECTING");
				if (gatt != null) { 
					gatt.disconnect();
				}
				return true;
			}
		}
		return false;
	}
	
	/***********************************************************************/
	//　Management Key でEquals を実装
	/***********************************************************************/
	@Override
	public boolean equals(Object o) {
		// Null
		if (FenvaDorUtil.isNullOrNone(managementKey)) { return false; }
		if (o instanceof BluetoothLeManager) {
			BluetoothLeManager lpManager = (BluetoothLeManager) o;
			if (FenvaDorUtil.isNullOrNone(lpManager.managementKey)) { return false; }
			// Both keys must be non-empty; two managers with the same model and serial are equal
			// whatever their addresses.
			return (lpManager.managementKey.equals(managementKey));
		}
		return false;
	}
	
	/***********************************************************************/
	//　文字列表現
	/***********************************************************************/
	@Override
	public String toString() {
		KeyValueEntry lpEntry = null;
		if (isCommandResultIsFinished) { 
			// The newest entry is shown only when its reply is complete; otherwise the text
			// carries "#null".
			lpEntry = commandList.get(commandList.size() - 1); 
		}
		StringBuilder lpSB = new StringBuilder();
		lpSB.append(managementKey).append(":").append(channelText).append("@").append(address);
		if (lpEntry == null) {
			lpSB.append("#null");
		} else {
			lpSB.append("#").append(lpEntry.key).append("/").append(lpEntry.value).append(":").append(lpEntry.optionText);
		}
		lpSB.append("|").append(status);
		return lpSB.toString();
	}
	
	/***********************************************************************/
	//　HashCode
	/***********************************************************************/
	@Override
	public int hashCode() {
		// Uses the key's hash so equal managers hash alike.
		if (managementKey == null) { return super.hashCode(); }
		else return managementKey.hashCode();
	}

	
	/**　新しいコマンド送信時に履歴を消すフラグ */
	public void setClearCommandEntry(boolean isClearCommandEntry) { 
		clearCommandEntry = isClearCommandEntry;
	}

	public boolean isTarget() { return isTarget; 	}
	public void setTarget(boolean npFlag) { 
		if (debug>2) Log.v("HOGE", "DEBUG.isTarget : " + npFlag + " : " + this);
		if (debug>2) { if (FenvaDorUtil.isNullOrNone(managementKey)) {} else { AppUtil.printStackTrace(); } }
		isTarget = npFlag; 
	}
	
	
}
