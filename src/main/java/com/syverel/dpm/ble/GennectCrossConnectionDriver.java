/*
 * Drives BLE traffic for the connection manager: it keeps a list of management keys to target,
 * marks found or listed devices as targets, and writes a text command to each one's write
 * characteristic through the manager's bound service. sendHandler records the command target
 * addresses and sends the command. timeOutHandler collects each target's last result, adds
 * generated results for dummy addresses, reports the map to the manager unless it is holding, and
 * sends again. Reaction counts, target addresses, device lists and the holding and finishing flags
 * live on the manager and are shared with it.
 */
package com.syverel.dpm.ble;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GennectCrossConnectionDriver {


	/**
	 * Verbosity level: logging is gated at levels above 1, 2 and 3, with higher levels adding more
	 * output.
	 */
	protected int debug = 0;
	protected GennectCrossConnectionManager manager;
	protected String serviceUuid;
	protected String writeUuid;
	/**
	 * Built without a Looper argument, so it posts to the looper of the thread that constructs the
	 * driver.
	 */
	protected Handler mHandler = new Handler();
	/**
	 * Throttle for foundDevice: it is set on entry and cleared 1500 ms later, and reports arriving
	 * inside that window are dropped.
	 */
	protected boolean isFounding = false;

	/**
	 * Default command; getCommand(ble, …) uses this same query for devices that are not yet
	 * initialized.
	 */
	protected String command = "*IDN?\r\n";

	protected List<String> skipAddressList = new ArrayList<>();
	/**
	 * Compared with ble.managementKey by isTarget; seeded from the manager in both constructors
	 * and rebuilt by initBluetoothLeList.
	 */
	protected List<String> targetManagementKeyList = new ArrayList<>();
	private String filterDeviceName = null;
	/**
	 * This interval and the next are only stored and returned here; nothing in this class reads
	 * them.
	 */
	private long scanningInterval = 20000;
	private long restartInterval = 5000;

	public GennectCrossConnectionDriver( GennectCrossConnectionManager manager) {
		this.manager = manager;
		this.targetManagementKeyList.addAll(manager.getManagementKeyList());
		// Runs after manager is assigned because the UUID strings are read through the manager's
		// context.
		initUuid();
	}

	public GennectCrossConnectionDriver( GennectCrossConnectionManager manager, String command) {
		this.manager = manager;
		this.command = command;
		this.targetManagementKeyList.addAll(manager.getManagementKeyList());
		initUuid();
	}
	protected void initUuid() {
		setServiceUuid( manager.getContext().getResources().getString( R.string.service_uuid));
		// The write UUID names the characteristic that sendData passes to the service together
		// with the service UUID.
		setWriteUuid( manager.getContext().getResources().getString( R.string.characteristic_uuid));
	}

	public void setServiceUuid(String serviceUuid) {
		this.serviceUuid = serviceUuid;
	}

	public String getServiceUuid() {
		return serviceUuid;
	}

	public void setWriteUuid(String writeUuid) {
		this.writeUuid = writeUuid;
	}

	public String getWriteUuid() {
		return writeUuid;
	}


	public void setDebug( int debug) {
		this.debug = debug;
	}


	/**
	 * Scanning is allowed only after the manager has counted at least one disconnect.
	 */
	protected boolean isScanable() {
		return manager.getDisconnectCount() > 0;
	}

	public void setScanningInterval( long interval) {
		this.scanningInterval = interval;
	}
	public long getScanningInterval() {
		return this.scanningInterval;
	}

	public void setRestartInterval( long interval) {
		this.restartInterval = interval;
	}
	public long getRestartInterval() {
		return this.restartInterval;
	}

	public void setFilterDeviceName(String deviceName) {
		this.filterDeviceName = deviceName;
	}
	public String getFilterDeviceName() {
		return this.filterDeviceName;
	}


	public boolean checkTargetManagementKey( String managementKey) {
		return this.targetManagementKeyList.contains( managementKey);
	}

	public void foundDevice( final BluetoothDevice device, int rssi) {
		// Handles a scan hit: it registers the device with the manager, stores its RSSI, marks it
		// as a target and reports it to the manager's listener.
		if ( debug > 2) Log.v( "HOGE", "foundDevice(" + device.getAddress() + ", " + rssi + ")@" + this.getClass().getSimpleName());
		if ( isFounding) {
			if ( debug > 2) Log.v( "HOGE", "foundDevice is skipping");
			return ;
		}
		isFounding = true;
		// Re-opens the throttle after 1500 ms; e.g. three hits at 0, 500 and 1600 ms process only
		// the first and the third.
		mHandler.postDelayed( new Runnable() {
			@Override
			public void run() {
				isFounding = false;
			}
		}, 1500);

		// Dummy addresses return here after the throttle is armed, so they still use up the
		// window.
		if ( device.getAddress() != null && AppUtil.isDummyAddress(device.getAddress())) return ;

		BluetoothLeManager ble = manager.getBluetoothLeManager(device);
		if ( debug > 2) Log.v( "HOGE", "ble=" + ble);
		if ( debug > 2) Log.v( "HOGE", "targetManagementKeyList=" + targetManagementKeyList);
		// Reuses the manager's existing object for the device, or creates one keyed by its
		// address, before handing it to the manager.
		if ( ble == null) {
			ble = new BluetoothLeManager(device.getAddress());
		}
		manager.foundDevice( device, ble);

		ble.rssi = rssi;

		ble.setTarget(true);
		if ( manager.getTaskCompleteListener() != null) {
			if ( ble != null) {
				Map resultMap = new HashMap();
				// The listener receives the device under RESULT, the RSSI under URI and the device
				// status under MESSAGE.
				resultMap.put( "TASK_MODE", "com.syverel.dpm.ble.ACTION_BLE_READ_REMOTE_RSSI");
				resultMap.put( "RESULT", device);
				resultMap.put( "URI", rssi);
				resultMap.put( "MESSAGE", ble.getStatus());
				manager.getTaskCompleteListener().taskCompleted( resultMap);
			}
		}
	}

	public List<String> getSkipAddressList() {
		return skipAddressList;
	}


	/**
	 * Adds the address only if it is absent, so the list holds no duplicates.
	 */
	public void setSkipAddressList(String address) {
		if ( !skipAddressList.contains( address)) {
			skipAddressList.add( address);
		}
	}

	public void clearSkipAddressList() {
		skipAddressList.clear();
	}

	/**
	 * Only logs; no timeout is scheduled here.
	 */
	public void setConectingTimeout( String deviceAddress) {
		if ( debug > 2) Log.v( "HOGE", "setConectingTimeout(" + deviceAddress + ") @ " + this.getClass().getSimpleName());
	}

	/**
	 * Copies the entries into the driver's own list, so later changes to the argument list do not
	 * reach it.
	 */
	public void setTargetManagementKeyList( List<String> targetManagementKeyList) {
		this.targetManagementKeyList.clear();
		this.targetManagementKeyList.addAll( targetManagementKeyList);
	}

	public boolean isTarget( BluetoothLeManager ble) {
		Log.v( "HOGE", "DEBUG.isTarget driver : " + targetManagementKeyList.contains( ble.managementKey) + " : " + ble + " : " + targetManagementKeyList);

		return targetManagementKeyList.contains( ble.managementKey);
	}

	/**
	 * Rebuilds targeting from the device entries: it clears the manager's command targets and
	 * target flags, collects keys, writes each entry's rf_strength option and refreshes the signal
	 * image in its row view.
	 */
	public void initBluetoothLeList( List<KeyValueEntry> deviceList) {
		if ( debug > 2) Log.v("HOGE", "initBluetoothLeList(" + deviceList + ")");
		manager.clearCommandTargetAddress();
		// Puts reactionCount two short of commandInterval; e.g. an interval of 10 gives 8.
		manager.reactionCount = manager.commandInterval - 2;
		manager.clearBluetoothLeManagerTarget();
		targetManagementKeyList.clear();
		for (int i = 0; i < deviceList.size(); i++) {
			KeyValueEntry deviceEntry = deviceList.get(i);
			if ( deviceEntry == null) continue;
			BluetoothLeManager ble = manager.getBluetoothLeManager(deviceEntry);
			if (ble != null) {
				String managementKey = ble.setManagementKey(deviceEntry.optionMap);
				// Blank or null keys are not collected, but the device is still marked as a target
				// below.
				if( !FenvaDorUtil.isNullOrNone(managementKey)) targetManagementKeyList.add(managementKey);
				// Dummy devices get RSSI 127 so they keep an rf_strength value instead of hitting
				// the -1 removal branch.
				if ( AppUtil.isDummyAddress(ble.address)) {
					ble.rssi = 127;
				}

				// -1 means no reading: the option is removed, and the image lookup then gets a
				// null strength along with the rf_strength_4 default.
				if (ble.rssi == -1) {
					deviceEntry.optionMap.remove( "rf_strength");
				} else {
					deviceEntry.optionMap.put( "rf_strength", AppUtil.rssi2strength(ble.rssi));
				}
				// "$VIEW" holds the list row's view when one is attached; rows without it skip the
				// image update.
				View view  = (View) deviceEntry.optionMap.get( "$VIEW");
				if ( view != null) {
					ImageView img = (ImageView) view.findViewById( R.id.DeviceSignalStrengthImageView);
					if ( img != null) {
						String strength = (String) deviceEntry.optionMap.get( "rf_strength");
						if ( debug > 2) Log.v( "HOGE", deviceEntry.optionMap.get( "rf_strength") + "@" + deviceEntry.optionMap.get( "address"));
						img.setImageResource( AppUtil.getSignalStrengthResourceId( strength, R.drawable.rf_strength_4));
					}
				}

				ble.setTarget(true);
			}
		}
	}


	public void setCommand( String command) {
		this.command = command;
	}

	public String getCommand() {
		return this.command;
	}

	/**
	 * Uninitialized devices always receive the identification query whatever command is
	 * configured; currentCommand is not used.
	 */
	public String getCommand( BluetoothLeManager ble, String currentCommand) {
		if ( !ble.isInitilized()) {
			return "*IDN?\r\n";
		} else {
			return this.command;
		}
	}


	/**
	 * Sends to every device in manager.bleList and ignores the per-device results.
	 */
	public void sendCommand( String command, boolean isOmittable) {
		for ( int i = 0; i < manager.bleList.size(); i++) {
			sendData( manager.bleList.get(i).address, command, isOmittable);
		}
	}

	public boolean sendData(String address, String data) {
		return sendData( address, data, false);
	}

	public boolean sendData(String address, String data, boolean isOmittable) {
		// Rejects dummy addresses and null or empty text, then sends the UTF-8 bytes along with
		// getDummyCommand(data), which is null here; any exception is logged and gives false.
		if ( AppUtil.isDummyAddress(address)) return false;
		if ( debug > 2) Log.v( "HOGE", "sendData(" + address + ", " + data + ", " + isOmittable + ")");
		if (data == null) return false;
		if ( data.isEmpty()) return false;

		try {
			return sendData( address, data.getBytes( "UTF-8"), getDummyCommand( data), isOmittable);
		} catch ( Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Hook for subclasses; the base driver passes no dummy command.
	 */
	protected String getDummyCommand(String data) {
		return null;
	}

	public boolean isAutoCommand(){
		return false;
	}

	/**
	 * Sends marked omittable still go out while the manager is holding; nothing goes out while it
	 * is finishing. Returns false when the service is not bound.
	 */
	public boolean sendData( String address, byte[] bytes, String dummyCommand, boolean isOmittable) {
		if ( debug > 2) Log.v( "HOGE", "sendData(" + address + ", " + bytes + ", " + dummyCommand + ", " + isOmittable + ")");
		if ( AppUtil.isDummyAddress(address)) return false;
		if ( manager.isHolding && !isOmittable) return false;
		if ( manager.isFinishing) {
			return false;
		}
		if ( bytes == null || bytes.length == 0) {
			return false;
		}
		// Addresses the manager has removed are refused even while the service is bound.
		if ( manager.removedAddressList.contains( address)) {
			return false;
		}

		try {
			if ( debug > 1) Log.v("HOGE", "sendData check gennectCrossBleService : " + bytes + " @ " + address +  " : " + manager.gennectCrossBleService);
			if ( manager.gennectCrossBleService == null) return false;
			return manager.gennectCrossBleService.sendData(address, bytes, dummyCommand, serviceUuid, writeUuid);
		} catch ( Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * Builds the result map from the manager's command target addresses. E.g. targets with keys A
	 * and B plus a dummy device with key C give {A: A's last result, B: B's last result, TIME:
	 * time, C: generated text}. activeBleList is only logged, and the return value is always null.
	 */
	protected String setResultMap( List<BluetoothLeManager> activeBleList, Long time) {
		if ( debug > 2) Log.v( "HOGE", "setResultMap(" + activeBleList + ") @ " + this.getClass().getSimpleName());
		final int count = manager.getCommandTargetAddressSize();
		if ( debug > 3) Log.v( "HOGE", "commandTargetAddress.size()=" + count + " @setResultMap");
		if ( debug > 2) Log.v( "HOGE", "setResultMap targetManagementKeyList=" + targetManagementKeyList);
		Map resultMap = new HashMap();

		for ( int i = 0; i < count; i++) {
			String address = manager.getCommandTargetAddress(i);
			BluetoothLeManager ble = manager.getBluetoothLeManager( address);
			if ( ble == null) continue;
			// Devices no longer marked as targets are left out of the map.
			if ( ble.isTarget()) {
				resultMap.put( ble.managementKey, ble.getLastCommandResultText());
			}
		}
		resultMap.put( "TIME", time);
		List<BluetoothLeManager>dummyDeviceList = manager.dummyDeviceList;
		if ( dummyDeviceList != null && !dummyDeviceList.isEmpty()) {
			for ( int i = 0; i < dummyDeviceList.size(); i++) {
				if ( dummyDeviceList.get(i).address == null) continue;
				String ddress = dummyDeviceList.get(i).address;
				// Dummy devices never receive data, so their entry is generated from the address
				// and the current command.
				if ( AppUtil.isDummyAddress(ddress)) {
					String command = getCommand();
					resultMap.put( dummyDeviceList.get(i).managementKey, AppUtil.getDummyCommandResultText(ddress, command));
				}
			}
		}
		// While the manager is holding, the map is built but not delivered.
		if ( !manager.isHolding) {
			manager.taskCompleted( "TASK_MODE_BLE_DATA_RECEIVED", resultMap);
		}
		return null;
	}

	/**
	 * Starts a round: it replaces the command targets with the non-dummy active devices, sends
	 * each one its command and arms the timeout count.
	 */
	protected void sendHandler( List<BluetoothLeManager> activeBleList) {
		if ( debug > 2) Log.v("HOGE", "sendHandler(" + activeBleList + ") @ " + this.getClass().getSimpleName());
		// Returning before the clear leaves the previous round's targets in place.
		if( activeBleList.isEmpty()) return ;

		manager.clearCommandTargetAddress();
		if ( debug > 2) Log.v("HOGE", "sendHandler clearCommandTargetAddress");
		String cmd = getCommand();
		if ( debug > 2) Log.v("HOGE", "sendHandler cmd : " + cmd);
		if ( !FenvaDorUtil.isNullOrNone(cmd)) {
			if ( debug > 2) Log.v("HOGE", "sendHandler list : " + activeBleList);

			for (int i = 0; i < activeBleList.size(); i++) {
				BluetoothLeManager ble = activeBleList.get(i);
				if ( debug > 2) Log.v("HOGE", "sendHandler ble(" + i + ") : " + ble.managementKey + " : " + ble);
				// Dummy devices are neither recorded as targets nor sent anything.
				if ( AppUtil.isDummyAddress( ble.address)) {
					continue;
				}
				manager.addCommandTargetAddress(ble.address);
				sendData(ble.address, getCommand(ble,cmd));

			}
			setTimeoutReactionCount( cmd, false);
		}

		if ( debug > 2) Log.v("HOGE", "sendHandler commandTargetAddress.size()=" + manager.getCommandTargetAddressSize());
	}

	protected void setTimeoutReactionCount(String cmd, boolean timeout) {
		// Example: reactionCount 8 and timeoutInterval 3 give 11; neither argument changes the
		// result.
		manager.timeoutReactionCount = manager.reactionCount + manager.timeoutInterval;
	}

	/**
	 * Ends a round: it reports results, resets reactionCount to commandInterval, then re-sends to
	 * every active device. Unlike sendHandler it records dummy addresses as targets, and sendData
	 * refuses those sends.
	 */
	protected void timeOutHandler( List<BluetoothLeManager> activeBleList, Long time) {
		if ( debug > 2) Log.v( "HOGE", "timeOutHandler(" + activeBleList + ") @ " + this.getClass().getSimpleName());

		setResultMap( activeBleList, time);

		manager.reactionCount = manager.commandInterval;
		manager.clearCommandTargetAddress();
		String cmd = getCommand();
		if ( FenvaDorUtil.isNullOrNone(cmd)) return ;
		for ( int i = 0; i < activeBleList.size(); i++) {
			BluetoothLeManager ble = activeBleList.get(i);
			manager.addCommandTargetAddress(ble.address);
			sendData(ble.address, getCommand(ble, cmd));
		}
		// The arguments passed here have no effect on the computed count.
		setTimeoutReactionCount( null, true);
	}

	/**
	 * Empty hook for subclasses.
	 */
	protected void sendAfterHandler( List<BluetoothLeManager> activeBleList, String cmd) {

	}


	public void clear() {
		if ( reactionManager != null) reactionManager.stop();
	}

	protected ReactionManager reactionManager = null;
	/**
	 * Replaces any running reaction with a handler-based ReactionManager that drives a
	 * DummyConnectionTask at the given interval; constructing the manager starts it at once.
	 */
	public void setDummyReaction( int interval, TaskCompleteListener task, List<KeyValueEntry> devenceMapList) {
		DummyConnectionTask dummy = new DummyConnectionTask(task, devenceMapList);
		if ( reactionManager != null) reactionManager.stop();
		reactionManager = new ReactionManager( ReactionManager.REACTION_MANAGER_TYPE_HANDLER, dummy, interval);
	}

}
