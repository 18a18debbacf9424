/*
 * Keeps one shared manager that holds a list of BluetoothLeManager entries, one per configured
 * device address, and drives their BLE connections through the bound GennectCrossBleService. The
 * constructor registers a broadcast receiver and binds the service. Once the service connects, a
 * ReactionManager is created with this manager as its listener, and taskCompleted(Map) handles its
 * TASK_MODE_REACTION results. On each of those ticks, updateBluetoothLeManager syncs the local
 * list with the service's state and starts at most one connection. The tick then hands ready
 * devices to the BleConnectionDriver to send, to collect results or to handle a timeout.
 * Broadcasts are forwarded to the TaskCompleteListener as maps with TASK_MODE and RESULT keys.
 */
package com.syverel.dpm.test;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.R;
import com.syverel.dpm.ble.BluetoothLeManager;
import com.syverel.dpm.ble.GennectCrossBleService;
import com.syverel.dpm.ble.ReactionManager;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 複数のBLEの同時接続を管理するクラス
 */
public class BleConnectionManager implements TaskCompleteListener {

	/**
	 * Shared instance; it stays null until the four-argument getInstance runs and again after
	 * clear() or destroy().
	 */
	private static BleConnectionManager instance;

	protected String mode;

	/**
	 * Log calls gated on debug > 2 are skipped at the value 2, while the one gated on debug > 1 in
	 * foundDevice runs.
	 */
	private int debug = 2;

	private Context context;
	protected BluetoothAdapter mBluetoothAdapter = null;
	protected GennectCrossBleService gennectCrossBleService = null;
	private TaskCompleteListener task;
	protected BleConnectionDriver driver = null;
	protected List<BluetoothLeManager> bleList = new ArrayList<BluetoothLeManager>();
	/**
	 * Counts reaction ticks handled in taskCompleted(Map); the timeout and send branches compare
	 * against it.
	 */
	public int reactionCount = 0;
	protected ReactionManager reactionManager = null;
	/**
	 * Send period in ticks, used as a modulus, so it must not be zero.
	 */
	public int commandInterval = 9;
	/**
	 * Multiplied by 250 to give each BluetoothLeManager.timeOutTime, so the value 30 yields 7500.
	 */
	public int timeoutInterval = 30;
	/**
	 * Tick number at which pending commands time out; -1 never matches because reactionCount
	 * starts at 0 and only grows.
	 */
	public int timeoutReactionCount = -1;
	public boolean readRssi = true;
	protected Handler mHandler = null;
	public boolean isHolding = false;
	/**
	 * Addresses that foundDevice refuses to connect.
	 */
	protected List<String> skipAddressList = new ArrayList<String>();
	/**
	 * Once true, taskCompleted(Map) ignores every tick, so ticks already queued after destroy() do
	 * nothing.
	 */
	public boolean isFinishing = false;
	
	public static BleConnectionManager getInstance() {
		
		return instance;
	}
	
	/**
	 * Builds the instance only on the first call, so a later deviceList is ignored; each call
	 * swaps in the listener and resets commandInterval to 9 and both flags.
	 */
	public static BleConnectionManager getInstance(Context context, TaskCompleteListener task, List<KeyValueEntry> deviceList) {
		if(instance==null) {
			instance = new BleConnectionManager(context, task, deviceList);
		} else {
			instance.setTaskCompleteListener(task);
		}
		instance.setCommandInterval(9);
		
		instance.isHolding = false;
		instance.isFinishing = false;
		return instance;
	}
	
	public static void clear() {
		
		instance = null;
	}
	
	private BleConnectionManager(Context context, TaskCompleteListener task, List<KeyValueEntry> deviceList) {
		
		this(context, task, deviceList, 9);
	}
	
	/**
	 * Setup order matters: the device entries and the driver exist before the receiver is
	 * registered and the service is bound, because broadcasts and the service callback use them.
	 */
	private BleConnectionManager(Context context, TaskCompleteListener task, List<KeyValueEntry> deviceList, int commandInterval) {
		this.context = context;
		this.task = task;
		this.commandInterval = commandInterval;
		
		driver = new BleConnectionDriver(this);
		
		for(int i = 0; i < deviceList.size(); i ++) {
			KeyValueEntry deviceEntry = deviceList.get(i);
			// Entries that are null or have an empty optionText get no manager, so the list can be
			// shorter than deviceList.
			if(deviceEntry==null || FenvaDorUtil.isNullOrNone(deviceEntry.optionText)) {
				continue;
			}
			// Drops any stored signal strength from the caller's entry, so the entry is changed in
			// place.
			deviceEntry.optionMap.remove("rf_strength");
			addBluetoothLeManager(new BluetoothLeManager(deviceEntry.optionText));
			if(debug > 2) {
				Log.v("HOGE", "deviceEntry.optionText(" + i + "#A)=" + deviceEntry.optionText);
			}
		}
		// The driver receives the full list, skipped entries included.
		driver.initBluetoothLeList(deviceList);
		
		// Connect and disconnect requests are posted to this main-thread handler.
		mHandler = new Handler(Looper.getMainLooper());
		
		final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();

		final IntentFilter gattUpdateFilter = new IntentFilter();
		gattUpdateFilter.addAction("com.syverel.dpm.ble.ACTION_BLE_GATT_CONNECTED");
		gattUpdateFilter.addAction("com.syverel.dpm.ble.ACTION_BLE_GATT_DISCONNECTED");
		gattUpdateFilter.addAction("com.syverel.dpm.ble.ACTION_BLE_GATT_SERVICES_DISCOVERED");
		gattUpdateFilter.addAction("com.syverel.dpm.ble.ACTION_BLE_DATA_AVAILABLE");
		gattUpdateFilter.addAction("com.syverel.dpm.ble.ACTION_BLE_DESCRIPTOR_WRITE");
		gattUpdateFilter.addAction("com.syverel.dpm.ble.ACTION_BLE_READ_REMOTE_RSSI");
		// From TIRAMISU on, the receiver is registered as not exported, so only broadcasts sent by
		// this app reach it.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(mGattUpdateReceiver, gattUpdateFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(mGattUpdateReceiver, gattUpdateFilter);
		}
		
		final Intent gattServiceIntent = new Intent(context, GennectCrossBleService.class);
        // Binding with BIND_AUTO_CREATE starts the service if needed; gennectCrossBleService stays
        // null until onServiceConnected runs.
        boolean bindResult = context.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        if(debug > 2) {
        	Log.v("HOGE", "bindService(" + mServiceConnection + ") = " + bindResult);
        }
	}
	
	
	/**
	 * Passing null clears the listener and installs a new default driver built on this manager.
	 */
	public void setBleConnectionDriver(BleConnectionDriver driver) {
		
		if(driver==null) {
			setTaskCompleteListener(null);
			driver = new BleConnectionDriver(this);
		}
		this.driver = driver;
		
	}
	
	public void setTaskCompleteListener(TaskCompleteListener task) {
		this.task = task;
	}
	
	public TaskCompleteListener getTaskCompleteListener() {
		
		return task;
	}
	
	public GennectCrossBleService getGennectCrossBleService() {
		
		return gennectCrossBleService;
	}
	
	public void setCommandInterval(int commandInterval) {
		
		this.commandInterval = commandInterval;
	}
	
	public void setTimeoutInterval(int timeoutInterval) {
		
		this.timeoutInterval = timeoutInterval;
		
		// Applies the new timeout to every existing entry without resetting their last write
		// times.
		setBluetoothLeManagerTimeOut(timeoutInterval * 250L, false);
	}
	
	public BleConnectionDriver getDriver() {
		
		return driver;
	}
	
	public Context getContext() {
		
		return context;
	}
	
	public boolean isEnabled() {
		if(mBluetoothAdapter==null) {
			return false;
		}
		
		return mBluetoothAdapter.isEnabled();
	}
	
	public int removeAddress(String address) {
		
		// Finds the entry whose equals matches a probe built from the address and returns its
		// former index, or -1 when none matched.
		int index = bleList.indexOf(new BluetoothLeManager(address));
		if(index!=-1) {
			bleList.remove(index);
		}
		return index;
	}
	
	public void setSkipAddressList(String address) {
		if(skipAddressList.contains(address)==false) {
			skipAddressList.add(address);
		}
	}
	public void clearSkipAddressList() {
		
		skipAddressList.clear();
	}
	
	/**
	 * Each added entry gets the current timeout and starts as a non-target; changing
	 * timeoutInterval later only reaches it through setTimeoutInterval.
	 */
	public void addBluetoothLeManager(BluetoothLeManager ble) {
		
		ble.setClearCommandEntry(true);
		ble.timeOutTime = timeoutInterval * 250L;
		ble.setTarget(false);
		bleList.add(ble);
	}
	
	public boolean foundDevice(String address) {
		if(FenvaDorUtil.isNullOrNone(address)) {
			return false;
		}
		// Resolves the address through the adapter; an empty or null address returns false before
		// the adapter is used.
		return foundDevice(mBluetoothAdapter.getRemoteDevice(address));
	}
	
	/**
	 * A DISCONNECTED request does not set the status: it posts a service disconnect when the entry
	 * has a gatt and otherwise does nothing. Any other status is set directly. Returns null for an
	 * unknown address.
	 */
	public BluetoothLeManager setBluetoothLeManagerStatus(String address, String status) {
		
		BluetoothLeManager ble = getBluetoothLeManager(address);
		if(ble!=null) {
			if("BLE_STATUS_DISCONNECTED".equals(status)) {
				if(ble.gatt != null) {
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							if(gennectCrossBleService!=null) {
								gennectCrossBleService.disconnect(address);
							}
						}
					});
				}
			} else {
				ble.setStatus("setBluetoothLeManagerStatus", status);
			}
		}
		return ble;
	}
	
	public BluetoothLeManager getBluetoothLeManager(BluetoothDevice device) {
		
		return getBluetoothLeManager(device.getAddress());
	}
	
	/**
	 * Lookup by equals against a fresh probe, as in removeAddress.
	 */
	public BluetoothLeManager getBluetoothLeManager(String address) {
		
		int index = bleList.indexOf(new BluetoothLeManager(address));
		if(index==-1) {
			return null;
		}
		return bleList.get(index);
	}
	
	/**
	 * Starts a connection only when the service is bound, the address is not skipped, the address
	 * is managed and its status is DISCONNECTED.
	 */
	public boolean foundDevice(final BluetoothDevice device) {
		if(debug > 2) {
			Log.v("HOGE", "foundDevice(" + device.getAddress() + ") : " + gennectCrossBleService);
		}
		if(gennectCrossBleService == null) {
			return false;
		}
		
		String address = device.getAddress();
		if(skipAddressList.contains(address)) {
			return false;
		}
		
		BluetoothLeManager ble = getBluetoothLeManager(address);
		if(ble==null) {
			return false;
		}
		if(debug > 1) {
			Log.v("HOGE", "ble.getStatus()=" + ble.getStatus());
		}
		if(ble.getStatus().equals("BLE_STATUS_DISCONNECTED")) {
			ble.setConnectStartTime();
			// The connect runs later on the main looper and checks again that the service still
			// exists.
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					if(gennectCrossBleService!=null) {
						gennectCrossBleService.connect(device, ble);
					}
				}
			});
			
			// True means the connect was queued, not that it succeeded.
			return true;
		}
		return false;
	}
	
	public void clearBluetoothLeManagerTarget() {
		for(int i = 0; i < bleList.size(); i ++) {
			bleList.get(i).setTarget(false);
		}
	}
	/**
	 * With resetWriteTime true, each entry's last write time is also reset before the new timeout
	 * is stored.
	 */
	public void setBluetoothLeManagerTimeOut(long timeOutTime, boolean resetWriteTime) {
		for(int i = 0; i < bleList.size(); i ++) {
			final BluetoothLeManager ble = bleList.get(i);
			if(resetWriteTime) {
				ble.resetLastWriteTime();
			}
			ble.timeOutTime = timeOutTime;
		}
	}
	/**
	 * Asks the service to disconnect every managed entry that has a non-empty address; it does
	 * nothing while the service is unbound.
	 */
	public void disconnect() {
		if(gennectCrossBleService == null) {
			return;
		}
		
		for(int i = 0; i < bleList.size(); i ++) {
			final BluetoothLeManager ble = bleList.get(i);
			
			if(FenvaDorUtil.isNullOrNone(ble.address) == false) {
				gennectCrossBleService.disconnect(ble.address);
			}
		}
	}
	public void disconnect(String address) {
		if(gennectCrossBleService != null) {
			gennectCrossBleService.disconnect(address);
		}
	}
	
	/**
	 * Handles reaction ticks, whose RESULT is taken as the tick time. Per tick, the first matching
	 * branch wins: the timeout tick with pending targets, then every commandInterval-th tick (with
	 * 9, ticks 0, 9, 18 and so on), otherwise result collection.
	 */
	@Override
	public void taskCompleted(Map<String, ?> resultMap) {
		final String taskMode = (String) resultMap.get("TASK_MODE");
		if(debug > 2) {
			Log.v("HOGE", "taskMode=" + taskMode + " @ " + getClass().getSimpleName());
		}
		if(isFinishing) {
			return;
		}
		
		if("TASK_MODE_REACTION".equals(taskMode)) {
			
			Long currentTime = (Long) resultMap.get("RESULT");
			
			List<BluetoothLeManager> bleList = updateBluetoothLeManager();
			
			String result = "";
			if(reactionCount == timeoutReactionCount && commandTargetAddress.size() > 0) {
				//タイムアウト
				driver.timeOutHandler(bleList, currentTime);
			} else if((reactionCount % commandInterval)==0) {
				//通常
				if(commandTargetAddress.size() == 0) {
					// A new send starts only when no command targets are pending, so one round of
					// commands completes before the next.
					driver.sendHandler(bleList);
				}
				// RSSI is requested on every send tick, even when a round is still pending.
				if(readRssi && gennectCrossBleService != null) {
					gennectCrossBleService.readRemoteRssi();
				}
			} else {
				// Results are collected only when every pending target has finished, for example 3
				// finished out of 3 targets. Clearing commandTargetAddress afterwards lets the
				// next send tick start a new round.
				if(bleCommandResultIsFinishedCount > 0 && commandTargetAddress.size() == bleCommandResultIsFinishedCount) {
					timeoutReactionCount = -1;
					result = driver.setResultMap(bleList, currentTime);
					commandTargetAddress.clear();
					driver.sendAfterHandler(bleList, result);
				}
			}
			// Incremented on every REACTION tick that was not skipped by isFinishing.
			reactionCount ++;
		}
	}
	protected int bleDisconnectedCount = 0;
	protected int bleConnectingCount = 0;
	protected int bleConnectedCount = 0;
	protected int bleServiceDiscoveredCount = 0;
	protected int bleServiceReadyCount = 0;
	protected int bleDisconnectingCount = 0;
	protected int bleServiceTimeoutCount = 0;
	protected int bleCommandResultIsFinishedCount = 0;
	/**
	 * Addresses that still owe a command result; the send branch waits for this list to be empty.
	 */
	public List<String> commandTargetAddress = new ArrayList<String>();
	private int updateIndex = 0;
	/**
	 * Recounts every status counter from zero and returns the SERVICE_READY entries that have not
	 * timed out. Returns an empty list with zero counts when the service is unbound.
	 */
	public List<BluetoothLeManager> updateBluetoothLeManager() {
		bleDisconnectedCount = 0;
		bleConnectingCount = 0;
		bleConnectedCount = 0;
		bleServiceDiscoveredCount = 0;
		bleServiceReadyCount = 0;
		bleDisconnectingCount = 0;
		bleServiceTimeoutCount = 0;
		bleCommandResultIsFinishedCount = 0;
		
		List<BluetoothLeManager> readyList = new ArrayList<BluetoothLeManager>();
		if(gennectCrossBleService == null) {
			return readyList;
		}
		
		// 接続処理中のBLEがあれば新たな接続は開始しない
		boolean connecting = false;
		// First pass: if the service reports any managed device as CONNECTING, no new connection
		// starts during this tick.
		int max = bleList.size();
		for(int i = 0; i < max; i ++) {
			final BluetoothLeManager dstBle = bleList.get(i);
			BluetoothLeManager srcBle = gennectCrossBleService.getBluetoothLeManager(dstBle.address, false);
			if(srcBle!=null) {
				if("BLE_STATUS_CONNECTING".equals(srcBle.getStatus())) {
					connecting = true;
					break;
				}
			}
		}
		// Second pass starts at updateIndex, so the device that gets the single connection attempt
		// rotates. For example, with max 3 and updateIndex 1 the order is 1, 2, 0.
		for(int i = 0; i < max; i ++) {
			
			// With an empty list, max is 0 and the loop body never runs, so no modulus by zero
			// happens.
			int targetIndex = (updateIndex + i) % max;
			final BluetoothLeManager dstBle = bleList.get(targetIndex);
			final BluetoothLeManager srcBle = gennectCrossBleService.getBluetoothLeManager(dstBle.address, false);
			// The service has no entry for this address: it is marked disconnected locally and
			// connected if it should be.
			if(srcBle==null) {
				dstBle.isReadyToReadRssi = false;
				dstBle.setStatus("updateBluetoothLeManager no src", "BLE_STATUS_DISCONNECTED");
				
				if(dstBle.shouldConnect()) {
					if(connecting == false) {
						foundDevice(dstBle.address);
						connecting = true;
						updateIndex ++;
					}
				}
				bleDisconnectedCount ++;
				continue;
			}
			if(debug > 2) {
				Log.v("HOGE", "srcBle.getStatus(" + targetIndex + ")=" + srcBle.getStatus());
			}
			
			// Carries the local channel text and timeout over to the service's instance before it
			// replaces the local entry.
			srcBle.channelText = dstBle.channelText;
			srcBle.timeOutTime = dstBle.timeOutTime;
			
			// After this, the list holds the service's own object, so later status changes made by
			// the service show up here.
			bleList.set(targetIndex, srcBle);
			
			if(srcBle.getStatus().equals("BLE_STATUS_DISCONNECTED")) {
				if(srcBle.shouldConnect()) {
					if(connecting == false) {
						foundDevice(srcBle.address);
						connecting = true;
						updateIndex ++;
					}
				}
				bleDisconnectedCount ++;
			} else if(srcBle.getStatus().equals("BLE_STATUS_CONNECTING")) {
				// A connection attempt that timed out counts as disconnected rather than
				// connecting.
				if(srcBle.isConnectingTimeout()) {
					bleDisconnectedCount ++;
				} else {
					bleConnectingCount ++;
				}
			} else if(srcBle.getStatus().equals("BLE_STATUS_CONNECTED")) {
				// A connection whose services have not been discovered counts as disconnected.
				if(srcBle.isServiceDiscoveredAfterConnected()) {
					bleConnectedCount ++;
				} else {
					bleDisconnectedCount ++;
				}
			} else if(srcBle.getStatus().equals("BLE_STATUS_SERVICE_DISCOVERED")) {
				bleServiceDiscoveredCount ++;
			} else if(srcBle.getStatus().equals("BLE_STATUS_SERVICE_READY")) {
				// A ready device that timed out is counted as timed out and is left out of the
				// returned list.
				if(srcBle.isTimeout()) {
					bleServiceTimeoutCount ++;
				} else {
					readyList.add(srcBle);
					bleServiceReadyCount ++;
				}
				// The finished flag is counted whether or not the device timed out; the tick
				// handler compares this count with the pending targets.
				if(srcBle.isCommandResultIsFinished) {
					bleCommandResultIsFinishedCount ++;
				}
			} else if(srcBle.getStatus().equals("BLE_STATUS_DISCONNECTING")) {
				if(srcBle.isDisconnectingTimeout()) {
					bleDisconnectedCount ++;
				} else {
					bleDisconnectingCount ++;
				}
			}
		}
		if(debug > 2) {
			Log.v("HOGE", "" + bleServiceReadyCount
					+ " : " + bleServiceTimeoutCount
					+ " : " + bleCommandResultIsFinishedCount
					+ " : " + commandTargetAddress.size() + " @ " + context.getClass().getSimpleName());
		}
		return readyList;
	}
	
	/**
	 * Wraps the driver's result map under RESULT, so the listener receives a nested map.
	 */
	public void taskCompleted(String taskMode, Map resultMap) {
		if(task!=null) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("TASK_MODE", taskMode);
			map.put("RESULT", resultMap);
			task.taskCompleted(map);
		}
	}
	
	/**
	 * Synchronized so that broadcast callbacks and the service callback do not create or replace
	 * the ReactionManager at the same time.
	 */
	protected synchronized void taskCompleted(String taskMode, BluetoothDevice device, Map<String, Object> resultMap) {
		if("com.syverel.dpm.ble.ACTION_BLE_SERVICE_CONNECTED".equals(taskMode)) {
			if(reactionManager!=null) {
				reactionManager.stop();
				reactionManager = null;
			}
			// A service connection restarts ticking: any previous ReactionManager is stopped
			// first, so only one feeds ticks to this manager.
			reactionManager = new ReactionManager(ReactionManager.REACTION_MANAGER_TYPE_EXEUTOR, this, 100);
		}
		
		if(task!=null) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("TASK_MODE", taskMode);
			map.put("RESULT", device);
			// Extra entries such as URI are merged into the same map, next to TASK_MODE and
			// RESULT.
			if(resultMap != null) {
				map.putAll(resultMap);
			}
			task.taskCompleted(map);
		}
	}
	
	public void stop() {
		if(reactionManager!=null) {
			try {
				reactionManager.stop();
			} catch(Exception ex) {}
		}
	}
	
	public void unregisterReceiver() {
		try {
			context.unregisterReceiver(mGattUpdateReceiver);
		} catch(Exception ex) {}
	}
	/**
	 * Tear-down: stops ticks, unregisters the receiver, unbinds the service and drops the
	 * singleton, so the next getInstance builds a new manager.
	 */
	public void destroy() {
		// Set first, so ticks still queued are ignored while the rest is torn down.
		isFinishing = true;
		if(reactionManager!=null) {
			try {
				reactionManager.stop();
			} catch(Exception ex) {}
			reactionManager = null;
		}
		unregisterReceiver();
		unbindService();
		gennectCrossBleService = null;
		
		clear();
	}
	private void unbindService() {
		try {
			context.unbindService(mServiceConnection);
		} catch(Exception ex) {}
	}
	
	/**
	 * BLEサービスに接続
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			if(debug > 2) {
				Log.v("HOGE", "onServiceConnected(" + componentName + ", " + service + ") @ " + context.getClass().getSimpleName());
			}
			// The binder is cast to the service's LocalBinder, so the service must run in this
			// process.
			gennectCrossBleService = ((GennectCrossBleService.LocalBinder) service).getService();
			// If initialize fails, the reference is dropped, so every method that checks for the
			// service treats it as absent.
			if (!gennectCrossBleService.initialize()) {
				gennectCrossBleService = null;
				return;
			}
			
			taskCompleted("com.syverel.dpm.ble.ACTION_BLE_SERVICE_CONNECTED", null, null);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			if(debug > 2) {
				Log.v("HOGE", "onServiceDisconnected(" + componentName + ")");
			}
			gennectCrossBleService = null;
		}
	};
	
	/**
	 * BLEからのブロードキャストを受け取るリスナー
	 */
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if(debug > 2) {
				Log.v("HOGE", "onReceive(" + context + ", " + intent + ", " + action + ")");
			}
			// The device may be null when the broadcast carries no EXTRA_DEVICE.
			BluetoothDevice device = intent.getParcelableExtra("EXTRA_DEVICE");
			// Data broadcasts forward the raw bytes under URI.
			if (action.startsWith("com.syverel.dpm.ble.ACTION_BLE_DATA_AVAILABLE")) {
				
				byte[] data = intent.getByteArrayExtra("EXTRA_DATA");
				
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("URI", data);
				
				taskCompleted(action, device, map);
			} else if(action.startsWith("com.syverel.dpm.ble.ACTION_BLE_READ_REMOTE_RSSI")) {
				
				// RSSI broadcasts forward the value under URI, or -1 when the extra is missing.
				int rssi = intent.getIntExtra("EXTRA_RSSI", -1);
				
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("URI", rssi);
				
				taskCompleted(action, device, map);
			} else {
				taskCompleted(action, device, null);
			}
		}
	};
	
	
	/**
	 * Test helpers call the service directly and assume it is bound. This one returns an empty
	 * string for an address the service does not know.
	 */
	public String testGetStatus(String address) {
		BluetoothLeManager ble = gennectCrossBleService.getBluetoothLeManager(address, false);
		if(ble==null) {
			return "";
		}
		return ble.getStatus();
	}
	
	/**
	 * Connects right away on the calling thread, skipping the skip list and status checks that
	 * foundDevice applies.
	 */
	public void testConnect(String address) {
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		gennectCrossBleService.connect(device, getBluetoothLeManager(address));
	}
	
	public void testDisconnect(String address) {
		
		gennectCrossBleService.disconnect(address);
	}
	/**
	 * Sends the fixed query text as UTF-8 to the service and characteristic whose UUIDs are stored
	 * in the string resources.
	 */
	public void testSend(String address) {
		
		byte[] sendValue;
		try {
			sendValue = "*IDN?\r\n".getBytes("UTF-8");
			gennectCrossBleService.sendData(address, sendValue, null, 
					getContext().getResources().getString(R.string.service_uuid),
					getContext().getResources().getString(R.string.characteristic_uuid));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
	}
}
