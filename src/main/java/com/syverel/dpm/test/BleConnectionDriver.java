/*
 * Sends text commands to BLE devices through manager.gennectCrossBleService, using service and
 * write-characteristic UUIDs read from string resources. sendHandler records each target address
 * in manager.commandTargetAddress, sends the command and sets a timeout count. timeOutHandler
 * gathers each target's last result through setResultMap, reports them as
 * "TASK_MODE_BLE_DATA_RECEIVED", then resets the counters and sends again. State is shared through
 * manager fields such as isHolding, isFinishing, skipAddressList, commandTargetAddress and the
 * reaction counters. Several protected hooks do nothing here, so subclasses can override them.
 */
package com.syverel.dpm.test;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;
import com.syverel.dpm.ble.BluetoothLeManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BleConnectionDriver{
	/**
	 * Gates Log.v output: with 3, messages checked with > 1 and > 2 are logged but those checked
	 * with > 3 are not.
	 */
	private int debug = 3;

	/**
	 * The default command is the SCPI identification query, ending in carriage return and line
	 * feed.
	 */
	protected String command = "*IDN?\r\n";
	protected String serviceUuid;
	protected String writeUuid;

	protected BleConnectionManager manager;

	public BleConnectionDriver(BleConnectionManager manager){
		this.manager = manager;
		initUuid();
	}

	public BleConnectionDriver(BleConnectionManager manager, String command){
		this.manager = manager;
		this.command = command;
		initUuid();
	}

	protected void initUuid(){
		setServiceUuid(manager.getContext().getResources().getString(R.string.service_uuid));
		setWriteUuid(manager.getContext().getResources().getString(R.string.characteristic_uuid));
	}

	public void setServiceUuid(String serviceUuid){
		this.serviceUuid = serviceUuid;
	}

	public void setWriteUuid(String writeUuid){
		this.writeUuid = writeUuid;
	}

	public void stop(){
		// doNothing
	}

	public void initDriver(){
		// doNothing
		if(debug > 2){Log.v("HOGE", "initDriver(none) @ " + getClass().getSimpleName());}
	}

	/**
	 * First clears every device's target flag, then sets it again only for listed items whose
	 * "address" maps to a known BluetoothLeManager. An item with an unknown address stays a
	 * non-target and its row is left unchanged.
	 */
	public void initBluetoothLeList(List<KeyValueEntry> items){
		manager.clearBluetoothLeManagerTarget();

		for(int i=0; i<items.size(); i++){
			KeyValueEntry item = items.get(i);
			if(item == null){continue;}

			BluetoothLeManager deviceManager = manager.getBluetoothLeManager((String)item.optionMap.get("address"));
			if(deviceManager != null){
				// An rssi of -1 removes "rf_strength", so strength is null when the icon is chosen
				// and rf_strength_4 is passed as the second argument.
				if(deviceManager.rssi == -1){
					item.optionMap.remove("rf_strength");
				}else{
					item.optionMap.put("rf_strength", AppUtil.rssi2strength(deviceManager.rssi));
				}

				// "$VIEW" holds the item's row view, if one has been stored, so its signal icon
				// can be updated in place.
				View itemView = (View)item.optionMap.get("$VIEW");
				if(itemView != null){
					ImageView signalImageView = (ImageView)itemView.findViewById(R.id.DeviceSignalStrengthImageView);
					if(signalImageView != null){
						String strength = (String)item.optionMap.get("rf_strength");

						if(debug > 2){Log.v("HOGE", item.optionMap.get("rf_strength") + "@" + item.optionMap.get("address"));}
						signalImageView.setImageResource(AppUtil.getSignalStrengthResourceId(strength, R.drawable.rf_strength_4));
					}
				}
				deviceManager.setTarget(true);
			}
		}
	}

	public boolean isAutoCommand(){
		return false;
	}

	public void setCommand(String command){
		this.command = command;
	}

	public String getCommand(){
		return this.command;
	}

	/**
	 * The base version ignores both arguments and returns the stored command; overriding it gives
	 * per-device commands.
	 */
	public String getCommand(BluetoothLeManager target, String command){
		return this.command;
	}

	/**
	 * Sends to every device in bleList whatever its target flag, and passes fromActivity on so the
	 * hold check can be bypassed.
	 */
	public void sendCommand(String command, boolean fromActivity){
		for(int i=0; i<manager.bleList.size(); i++){
			sendData(manager.bleList.get(i).address, command, fromActivity);
		}
	}

	public boolean sendData(String address, String command){
		return sendData(address, command, false);
	}

	/**
	 * Returns false when holding (unless fromActivity), when finishing, when the command is empty,
	 * when the address is skipped or when the service is absent. Otherwise it returns the
	 * service's result; any exception is printed and also gives false.
	 */
	public boolean sendData(String address, String command, boolean fromActivity){
		if(manager.isHolding && !fromActivity){return false;}
		if(manager.isFinishing){return false;}
		if(command == null || command.isEmpty()){return false;}
		if(manager.skipAddressList.contains(address)){return false;}

		try {
			if(debug > 1){Log.v("HOGE", command + " @ " + address);}
			byte[] sendData = command.getBytes("UTF-8");
			if(manager.gennectCrossBleService == null){return false;}
			return manager.gennectCrossBleService.sendData(address, sendData, null, serviceUuid, writeUuid);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * targetList is only logged; the map is built from commandTargetAddress. For example,
	 * addresses [A, B] with B not a target give {A: result text, TIME: time}. It is reported only
	 * when not holding, and the method always returns null.
	 */
	protected String setResultMap(List<BluetoothLeManager> targetList, Long time){
		if(debug > 2){Log.v("HOGE", "setResultMap(" + targetList + ") @ " + getClass().getSimpleName());}

		int commandTargetCount = manager.commandTargetAddress.size();
		if(debug > 3){Log.v("HOGE", "commandTargetAddress.size()=" + commandTargetCount + " @setResultMap");}

		Map<String, Object> resultMap = new HashMap<String, Object>();
		int i=0;
		for(i=0; i<commandTargetCount; i++){
			String address = manager.commandTargetAddress.get(i);
			BluetoothLeManager target = manager.getBluetoothLeManager(address);

			if(target != null && (target.isTarget())){
				resultMap.put(address, target.getLastCommandResultText());
			}
		}
		resultMap.put("TIME", time);

		if(!manager.isHolding){manager.taskCompleted("TASK_MODE_BLE_DATA_RECEIVED", resultMap);}
		return null;
	}

	protected void sendHandler(List<BluetoothLeManager> targetList){
		if(debug > 2){Log.v("HOGE", "sendHandler(" + targetList + ") @ " + getClass().getSimpleName());}
		// An empty list returns before commandTargetAddress is cleared, so the earlier addresses
		// stay in place.
		if(targetList.size() == 0){return;}

		manager.commandTargetAddress.clear();
		if(debug > 2){Log.v("HOGE", "commandTargetAddress.clear @sendHandler");}
		// The command is read once and handed to the per-target getCommand for each device.
		String command = getCommand();
		if(!FenvaDorUtil.isNullOrNone(command)){
			for(int i=0; i<targetList.size(); i++){
				BluetoothLeManager target = targetList.get(i);
				manager.commandTargetAddress.add(target.address);
				sendData(target.address, getCommand(target, command));
			}
			setTimeoutReactionCount(command, false);
		}
		if(debug > 2){Log.v("HOGE", "commandTargetAddress.size()=" + manager.commandTargetAddress.size() + " @sendHandler");}
	}

	protected void setTimeoutReactionCount(String command, boolean isTimeout){
		// The deadline is reactionCount plus timeoutInterval, e.g. 10 + 5 = 15; both arguments are
		// ignored here.
		manager.timeoutReactionCount = manager.reactionCount + manager.timeoutInterval;
	}

	protected void timeOutHandler(List<BluetoothLeManager> targetList, Long time){
		if(debug > 2){Log.v("HOGE", "timeOutHandler(" + targetList + ") @ " + getClass().getSimpleName());}
		// Results must be collected before commandTargetAddress is cleared below, because
		// setResultMap reads it.
		setResultMap(targetList, time);

		manager.reactionCount = manager.commandInterval;
		manager.commandTargetAddress.clear();
		String command = getCommand();
		if(FenvaDorUtil.isNullOrNone(command)){return;}
		// Unlike sendHandler, an empty list does not return early: nothing is sent, but the
		// timeout count is still set.
		for(int i=0; i<targetList.size(); i++){
			BluetoothLeManager target = targetList.get(i);
			manager.commandTargetAddress.add(target.address);
			sendData(target.address, getCommand(target, command));
		}
		setTimeoutReactionCount(null, true);
	}

	protected void sendAfterHandler(List<BluetoothLeManager> targetList, String command){
		// doNothing
	}

}
