/*
 * Runs the logging BLE exchange across several devices through the shared connection manager.
 * isScanable chooses, among the registered addresses that should connect, the one whose last
 * attempt is oldest and passes it to the manager. It also sends a stop-logging task once no device
 * has been ready for 30 seconds. The first getCommand call returns the logging start command and
 * later calls return the base command, while the per-device overload appends channel text to the
 * measurement query. setResultMap gathers each target's last reply and adds replies for dummy
 * devices, then either returns the start command, when every device echoed it, or reports the
 * collected map as received data.
 */
package com.syverel.dpm.func.logging;

import android.util.Log;

import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.ble.BluetoothLeManager;
import com.syverel.dpm.ble.GennectCrossConnectionDriver;
import com.syverel.dpm.ble.GennectCrossConnectionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoggingConnectionDriver extends GennectCrossConnectionDriver {
	private int debug = 3;
	private boolean sendLstart = false;
	private long lastNoReadyTime = -1L;
	/**
	 * addressTimeMap maps an address to the time of its last connect attempt, with 0 for never
	 * tried. channelMap maps an address to its channel text, and the first value stored for an
	 * address wins.
	 */
	private Map<String, Long> addressTimeMap = new HashMap<String, Long>();
	private Map<String, String> channelMap = new HashMap<String, String>();
	public LoggingConnectionDriver(GennectCrossConnectionManager manager) {
		super(manager);
	}
	protected void setAddress(String address, String channelText) {
		if(!channelMap.containsKey(address)) channelMap.put(address, channelText);
		Log.v("HOGE", "channelMap="+channelMap);
	}
	@Override
	public boolean isScanable() {
		List<String> targetManagementKeyList = new ArrayList<String>(channelMap.keySet());
		Log.v("HOGE", "targetManagementKeyList="+targetManagementKeyList+" : "+super.targetManagementKeyList);
		// The oldest time starts at now, so any device with an earlier recorded time can become
		// the target. Because the comparison is strict, ties keep the first device in list order.
		long oldConnectTime = System.currentTimeMillis();
		BluetoothLeManager target = null;
		int counter = 0;
		int size = targetManagementKeyList.size();
		for(int i = 0; i < size; i++){
			String targetManagementKey = targetManagementKeyList.get(i);
			BluetoothLeManager ble = manager.getBluetoothLeManager(targetManagementKey);
			Log.v("HOGE", "isScannable() : "+i+" : "+ble+" : "+targetManagementKey);
			// A key the manager does not know gets a fresh BluetoothLeManager, used here only to
			// read its address and status.
			if(ble == null) ble = new BluetoothLeManager(targetManagementKey);
			// Dummy addresses count as ready and are never chosen for a connection.
			if(AppUtil.isDummyAddress(ble.address)){
				counter++;
				continue;
			}

			Log.v("HOGE", "TARGET : "+ble.address);
			if("BLE_STATUS_SERVICE_READY".equals(ble.getStatus())) counter++;
			if(ble.shouldConnect()){
				Long lastConnectTime = addressTimeMap.get(ble.address);
				if(lastConnectTime == null) lastConnectTime = 0L;
				Log.v("HOGE", "TARGET should connect : "+lastConnectTime);
				addressTimeMap.put(ble.address, lastConnectTime);
				// Example: if A was never tried (0) and B was tried at 5000, A is chosen. A's time
				// then becomes now, so the next call picks B.
				if(lastConnectTime < oldConnectTime){
					oldConnectTime = lastConnectTime;
					target = ble;
					Log.v("HOGE", "TARGET is : "+ble.address);
				}
			}
		}
		if(target != null){
			// Stamping the chosen device with now moves it to the back of the rotation.
			addressTimeMap.put(target.address, System.currentTimeMillis());
			Log.v("HOGE", "TARGET start to connect : "+target.address);
			manager.foundDevice(target.address, target);
		}
		// Each device adds at most one to counter. Once all of them, dummies included, count as
		// ready, the attempt history is reset.
		if(counter == size) addressTimeMap.clear();
		// stop logging when no device has been ready for 30 seconds
		if(counter == 0){
			// The first call with no ready device only starts the clock. From 30 seconds on, every
			// call sends the stop message while none is ready, and any ready device resets the
			// clock.
			if(lastNoReadyTime == -1L){
				lastNoReadyTime = System.currentTimeMillis();
			}else if(System.currentTimeMillis()-lastNoReadyTime >= 1000L*30 && manager.getTaskCompleteListener() != null) {
				Map<String, Object> messageMap = new HashMap<String, Object>();
				messageMap.put("TASK_MODE", "TASK_MODE_STOP_LOGGING");
				manager.getTaskCompleteListener().taskCompleted(messageMap);
			}
		}else{
			lastNoReadyTime = -1L;
		}
		
		return false;
	}
	@Override
	public void setConectingTimeout(String address) {
		if(debug > 2) Log.v("HOGE", "setConectingTimeout("+address+") @ "+this.getClass().getSimpleName());
	}
	
	@Override
	public void initBluetoothLeList(List<KeyValueEntry> deviceEntryList) {
		super.initBluetoothLeList(deviceEntryList);
		for(int i = 0; i < deviceEntryList.size(); i++){
			KeyValueEntry deviceEntry = deviceEntryList.get(i);
			if(deviceEntry != null) {
				BluetoothLeManager ble = manager.getBluetoothLeManager((String)deviceEntry.optionMap.get("address"));
				if(ble != null){
					ble.channelText = deviceEntry.optionText;
					Log.v("HOGE", "deviceEntry.optionText("+i+")="+deviceEntry.optionText);
					setAddress(ble.address, deviceEntry.optionText);
				}
			}
		}
	}
	
	@Override
	public String getCommand() {
		// Nothing in this class sets sendLstart back to false, so the start command is returned
		// only once per driver instance.
		if(!sendLstart){
			sendLstart = true;
			if(debug > 2) Log.v("HOGE", "getCommand : "+":BLE:LSTART\r\n");
			return ":BLE:LSTART\r\n";
		}else{
			if(debug > 2) Log.v("HOGE", "getCommand : "+command);
			return command;
		}
	}
	
	@Override
	public String getCommand(BluetoothLeManager ble, String original) {
		// A device without a management key is asked to identify itself instead of receiving the
		// requested command.
		if(FenvaDorUtil.isNullOrNone(ble.managementKey)){
			return "*IDN?\r\n";
		}else if(":BLE:LMEAS?".equals(original)){
			// Falls back to the channel text stored for the address. Example: ":BLE:LMEAS?" with
			// channel "1" becomes ":BLE:LMEAS? 1\r\n".
			if(FenvaDorUtil.isNullOrNone(ble.channelText)) ble.channelText = channelMap.get(ble.address);
			StringBuilder command = new StringBuilder();
			command.append(original).append(" ").append(ble.channelText).append("\r\n");
			if(debug > 2) Log.v("HOGE", "getCommand : "+command.toString());
			return command.toString();
		}else{
			return original;
		}
	}
	@Override
	protected void timeOutHandler(List<BluetoothLeManager> activeBleList, Long time) {
		if(debug > 2) Log.v("HOGE", "timeOutHandler("+activeBleList+") @ "+this.getClass().getSimpleName());
		// The result is reported first, while the target list still names the devices queried, and
		// only then is the list cleared.
		setResultMap(activeBleList, time);
		//do timeout handling
		manager.reactionCount = manager.commandInterval;
		manager.clearCommandTargetAddress();
		if(debug > 2) Log.v("HOGE", "commandTargetAddress.clear @timeOutHandler");
	}
	@Override
	protected String setResultMap(List<BluetoothLeManager> activeBleList, Long time) {
		if(debug > 2) Log.v("HOGE", "setResultMap("+activeBleList+") @ "+this.getClass().getSimpleName());
		String originaltext = null;
		// startcount counts targets whose last reply is the start command echo. If it matches
		// size, the round was only an acknowledgment.
		int startcount = 0;
		int size = manager.getCommandTargetAddressSize();
		if(debug > 2) Log.v("HOGE", "commandTargetAddress.size()="+size+" @setResultMap");
		Map<String, Object> resultMap = new HashMap<String, Object>();
		for(int i = 0; i < size; i++){
			String address = manager.getCommandTargetAddress(i);
			BluetoothLeManager ble = manager.getBluetoothLeManager(address);
			if(ble != null && ble.isTarget()){
				KeyValueEntry data = ble.getLastCommandResultEntry();
				if(data != null){
					originaltext = data.value;
					if(":BLE:LSTART\r\n".equals(originaltext)) startcount++;
				}
				// A target with no reply still gets an entry, mapped to null.
				resultMap.put(ble.managementKey, data);
			}
		}
		
		if(debug > 2) Log.v("HOGE", "startCount="+startcount);
		
		/*dummy device*/
		if(manager.dummyDeviceList != null && !manager.dummyDeviceList.isEmpty()){
			// This call has a side effect: if the start command has not been returned yet, it is
			// returned now and sendLstart flips.
			String command = getCommand();
			for(int i = 0; i < manager.dummyDeviceList.size(); i++){
				BluetoothLeManager dummy = manager.dummyDeviceList.get(i);
				String address = dummy.address;
				if(AppUtil.isDummyAddress(address)){
					if(":BLE:LSTART\r\n".equals(command)){
						resultMap.put(manager.dummyDeviceList.get(i).managementKey, AppUtil.getDummyCommandResultEntry(address, command));
						// A dummy's start echo counts like a real device's, so it is not reported as data.
						size++; startcount++;
					}else if(":BLE:LMEAS?".equals(command)){
						// A dummy's reply is built from the command after its channel text is
						// appended. Commands containing "{" or "null" are skipped, so a dummy
						// without usable channel text adds no entry.
						String dummyCommand = getCommand(manager.dummyDeviceList.get(i), command);
						if(!dummyCommand.contains("{") && !dummyCommand.contains("null")) resultMap.put(manager.dummyDeviceList.get(i).managementKey, AppUtil.getDummyCommandResultEntry(address, dummyCommand));
					}
				}
			}
		}
		
		resultMap.put("TIME", time);
		// Example: two targets that both echo the start command give size 2 and startcount 2, so
		// the start command is returned. If one of them returned data instead, the map is
		// reported. With no targets and no dummies, a map holding only TIME is reported.
		if(size != 0 && size == startcount){
			return ":BLE:LSTART\r\n";
		}else{
			manager.taskCompleted("TASK_MODE_BLE_DATA_RECEIVED", resultMap);
			return null;
		}
	}
	@Override
	protected void sendAfterHandler(List<BluetoothLeManager> activeBleList, String command) {
		// Only the start command triggers an immediate follow-up send. After any other command,
		// nothing happens here.
		if(":BLE:LSTART\r\n".equals(command)){
			manager.reactionCount = manager.commandInterval-1;
			sendHandler(activeBleList);
		}
	}
}
