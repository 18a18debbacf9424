/*
 * Keeps one shared manager that binds to GennectCrossBleService, receives its GATT broadcasts,
 * runs a repeating on/off BLE scan, and reconciles the configured meter list with the service's
 * live connection map. Scan results go to the driver, and a connection is requested through
 * foundDevice. Once the service connects, a ReactionManager is created with this object as its
 * listener; each TASK_MODE_REACTION event counts link states in updateBluetoothLeManager, lets the
 * driver send commands every commandInterval ticks, and finishes or times out the round tracked in
 * commandTargetAddress. Events reach the TaskCompleteListener as maps keyed by TASK_MODE and
 * RESULT. getInstance with a context must run before the no-argument getInstance returns anything,
 * and destroy ends the instance.
 */
package com.syverel.dpm.ble;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.AppUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class GennectCrossConnectionManager implements TaskCompleteListener {

	protected String mode;
	/**
	 * Log verbosity: above 2 logs every step, above 1 logs the connection decisions in foundDevice
	 * and the tick summary.
	 */
	private int debug = 0;

	// BLE
	protected BluetoothAdapter mBluetoothAdapter = null;
	/**
	 * Set only in onServiceConnected when initialize() succeeds, and nulled on service loss and in
	 * destroy; most methods return early or return empty results while it is null.
	 */
	protected GennectCrossBleService gennectCrossBleService = null;
	/**
	 * Decides which meters are targets, which command is sent, and the scan filter and timing;
	 * replaced through setGennectCrossConnectionDriver.
	 */
	protected GennectCrossConnectionDriver driver = null;
	
	/**
	 * Configured meters, capped at 100 entries by addBluetoothLeManager in append mode. Slots are
	 * looked up with indexOf, so matching follows BluetoothLeManager.equals.
	 * updateBluetoothLeManager and checkNoTargetBle overwrite slots with the service's live
	 * objects.
	 */
	protected List<BluetoothLeManager> bleList = new ArrayList<>();
	/**
	 * Entries for dummy addresses. getBluetoothLeManager answers dummy addresses from this list.
	 * It is rebuilt on a tick whose driver command contains the *IDN? query.
	 */
	public List<BluetoothLeManager> dummyDeviceList = new ArrayList<>();

	/**
	 * Tick counter, incremented once at the end of each TASK_MODE_REACTION. Its remainder modulo
	 * commandInterval selects the phase of the tick.
	 */
	public int reactionCount = 0;
	protected ReactionManager reactionManager = null;
	/**
	 * Ticks per command cycle; it is used as a modulo divisor, so it must not be zero. With 9,
	 * sends happen on ticks 0, 9, 18 and target checks on ticks 1, 10, 19.
	 */
	public int commandInterval = 9;
	/**
	 * Converted to milliseconds as 250L * timeoutInterval, so the default of 60 gives each device
	 * a 15000 ms time-out.
	 */
	public int timeoutInterval = 60;// N x 0.25sec
	/**
	 * Tick number at which a pending command round is timed out; -1 means none. This class only
	 * resets it to -1, when a round completes.
	 */
	public int timeoutReactionCount = -1;
	/**
	 * When true, every send tick also asks the service to read the remote RSSI of its links.
	 */
	public boolean readRssi = true;
	/**
	 * Main-thread handler: connects, disconnects and scan restarts are posted through it.
	 */
	protected Handler mHandler = null;
	public boolean isHolding = false;
	/**
	 * Addresses that foundDevice and replace-mode adds refuse. checkNoTargetBle removes them from
	 * the service map, and only clearRemovedAddressList empties this list.
	 */
	protected List<String> removedAddressList = new ArrayList<String>();
	/**
	 * When true, taskCompleted(Map) ignores every event. destroy sets it, and getInstance clears
	 * it.
	 */
	public boolean isFinishing = false;

	private ScanCallback scanCallback = null;
	private BluetoothLeScanner mLEScanner = null;
	private ScanSettings settings = null;
	private List<ScanFilter> filters = null;
	private Context context;

	/**
	 * Management keys of the saved devices. These drive dummy-device creation and keep saved
	 * meters from being rebooted in checkNoTargetBle.
	 */
	private List<String> managementKeyList = new ArrayList<>();
	/**
	 * Management keys loaded from the black-list file. A matching meter is rebooted, disconnected
	 * and put on removedAddressList.
	 */
	private List<String> blackList = new ArrayList<>();

	private static GennectCrossConnectionManager instance = null;

	/**
	 * Returns null before the first getInstance(Context, ...) call and after destroy or clear.
	 */
	public static GennectCrossConnectionManager getInstance() {
		return instance;
	}
	
	/**
	 * The first call constructs the manager and starts scanning. Later calls only swap the
	 * listener and ignore context and deviceList. Every call resets the command interval to 9,
	 * clears both flags, and reloads the saved keys and the black list.
	 */
	@SuppressWarnings("rawtypes")
	public static GennectCrossConnectionManager getInstance(Context context, TaskCompleteListener taskListener, List<KeyValueEntry> deviceList) {
		if (instance == null) {
			instance = new GennectCrossConnectionManager(context, taskListener, deviceList);
			instance.initBluetoothScan();
		} else {
			instance.setTaskCompleteListener(taskListener);
		}
		instance.setCommandInterval(9);
		instance.isHolding = false;
		instance.isFinishing = false;
		instance.setManagementKeyList();
		instance.setBlackList();
		return instance;
	}
	
	/**
	 * Drops the shared reference without stopping anything; destroy calls it after its teardown.
	 */
	public static void clear() {
		instance = null;
	}
	
	private GennectCrossConnectionManager(Context context, TaskCompleteListener taskListener, List<KeyValueEntry> deviceList) {
		this(context, taskListener, deviceList, 9);
	}
	
	/**
	 * Steps run in a fixed order: the driver and device list first, then the main-thread handler,
	 * then the receiver and the service bind. onServiceConnected arrives later, so
	 * gennectCrossBleService is still null when the constructor returns.
	 */
	@SuppressWarnings("rawtypes")
	private GennectCrossConnectionManager(Context context, TaskCompleteListener taskListener, List<KeyValueEntry> deviceList, int commandInterval) {
		this.context = context;
		this.task = taskListener;

		this.commandInterval = commandInterval;
		
		this.driver = new GennectCrossConnectionDriver(this);

		setDevice(deviceList);
		driver.initBluetoothLeList(deviceList);

		mHandler = new Handler(Looper.getMainLooper());

		final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();

		// GATTイベントのブロードキャストを受信する
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.syverel.dpm.ble.ACTION_BLE_GATT_CONNECTED");
		intentFilter.addAction("com.syverel.dpm.ble.ACTION_BLE_GATT_DISCONNECTED");
		intentFilter.addAction("com.syverel.dpm.ble.ACTION_BLE_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.syverel.dpm.ble.ACTION_BLE_DATA_AVAILABLE");
		intentFilter.addAction("com.syverel.dpm.ble.ACTION_BLE_DESCRIPTOR_WRITE");
		intentFilter.addAction("com.syverel.dpm.ble.ACTION_BLE_READ_REMOTE_RSSI");
		// RECEIVER_NOT_EXPORTED limits the receiver to broadcasts from this app.
		context.registerReceiver(mGattUpdateReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);

		// GennectCrossBleServiceに接続
		final Intent gattServiceIntent = new Intent(context, GennectCrossBleService.class);
		// The bind result is only logged; if binding fails, the service reference stays null and
		// no ticks ever start.
		final boolean bindServiceRet = context.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
		if (debug > 2) Log.v("HOGE", "bindService(" + mServiceConnection + ") = " + bindServiceRet);
	}

	public List<BluetoothLeManager> getBleList() {
		return bleList;
	}

	/** Hands the map to every device's extraMap (e.g. the sample count that ends a waveform reply). */
	public void setExtraMap(Map npMap) {
		for (BluetoothLeManager ble : bleList) ble.setExtraMap(npMap);
	}

	/**
	 * Builds the new key list first and then refills the existing field, so code holding this list
	 * sees the update. Entries whose key is null or none are skipped.
	 */
	public void setManagementKeyList() {
		List<String> managementKeyList = new ArrayList<>();
		List<KeyValueEntry> deviceList = AppUtil.getDevices(context, false);
		for (int i=0; i<deviceList.size(); i++) {
			KeyValueEntry deviceEntry = deviceList.get(i);
			String managementKey = BluetoothLeManager.createManagementKey(deviceEntry.optionMap);
			if (!FenvaDorUtil.isNullOrNone(managementKey)) {
				managementKeyList.add(managementKey);
			}
		}
		this.managementKeyList.clear();
		this.managementKeyList.addAll(managementKeyList);
	}

	/**
	 * A null result from the file leaves the black list empty.
	 */
	public void setBlackList() {
		String blackListFilePath = AppUtil.getDeviceBlackListFilePath(context);
		List<String> blackList = AppUtil.getListString(blackListFilePath, "devices");
		this.blackList.clear();
		if (blackList != null) {
			this.blackList.addAll(blackList);
		}
	}

	@SuppressWarnings("rawtypes")
	public void setDevice(List<KeyValueEntry> deviceList) {
		bleList.clear();
		
		for (int i=0; i<deviceList.size(); i++) {
			KeyValueEntry deviceEntry = deviceList.get(i);
			if (deviceEntry == null) continue;
			
			deviceEntry.optionMap.remove("rf_strength");
			
			BluetoothLeManager ble = new BluetoothLeManager(deviceEntry);
			if (debug > 2) Log.v("HOGE", "setDevice ble.managementKey = " + ble.managementKey);
			addBluetoothLeManager(ble, false);
			
			if (debug > 2) Log.v("HOGE", "setDevice deviceEntry.optionText(" + i + ")=" + deviceEntry.optionText);
		}
	}
	
	/**
	 * Returns a new list of the non-empty addresses in bleList order; changing it does not affect
	 * bleList.
	 */
	public List<String> getAddressList() {
		List<String> addressList = new ArrayList<>();
		for (int i=0; i<bleList.size(); i++) {
			BluetoothLeManager ble = bleList.get(i);
			if (!FenvaDorUtil.isNullOrNone(ble.address)) {
				addressList.add(ble.address);
			}
		}
		return addressList;
	}
	
	/**
	 * Same as getAddressList, but collects management keys.
	 */
	public List<String> getManagementKeyList() {
		List<String> managementKeyList = new ArrayList<>();
		for (int i=0; i<bleList.size(); i++) {
			BluetoothLeManager ble = bleList.get(i);
			if (!FenvaDorUtil.isNullOrNone(ble.managementKey)) {
				managementKeyList.add(ble.managementKey);
			}
		}
		return managementKeyList;
	}
	
	/**
	 * Empties the configured list and the service map, so every meter must be found again by
	 * scanning.
	 */
	public void resetDevice() {
		bleList.clear();
		if (gennectCrossBleService != null) {
			// A meter whose link is forgotten but still up does not advertise: it would never be found again.
			for (String address : new ArrayList<>(gennectCrossBleService.bleMap.keySet())) disconnect(address);
			gennectCrossBleService.bleMap.clear();
		}
	}
	
	/**
	 * The old driver is cleared first. A null argument also drops the listener and installs a
	 * default driver whose targets are the current management keys of bleList.
	 */
	public void setGennectCrossConnectionDriver(GennectCrossConnectionDriver driver) {
		if (debug > 2) Log.v("HOGE", "setGennectCrossConnectionDriver(" + driver + ")");
		
		if (this.driver != null) this.driver.clear();

		if (driver == null) {
			setTaskCompleteListener(null);
			// 指定されたドライバが無い場合はGennectCrossConnectionDriverだけを入れる。
			driver = new GennectCrossConnectionDriver(this);
			driver.setTargetManagementKeyList(getManagementKeyList());
		}
		this.driver = driver;
	}
	
	private TaskCompleteListener task = null;
	public void setTaskCompleteListener(TaskCompleteListener task) {
		this.task = task;
	}
	public TaskCompleteListener getTaskCompleteListener() {
		return task;
	}
	
	public GennectCrossBleService getGennectCrossBleService() {
		return gennectCrossBleService;
	}
	public Map<String, BluetoothLeManager> getBleMap() {
		return gennectCrossBleService.bleMap;
	}
	
	public void setCommandInterval(int commandInterval) {
		this.commandInterval = commandInterval;
	}
	/**
	 * Pushes the new time-out to every device without restarting its write clock; for example, 40
	 * gives 10000 ms.
	 */
	public void setTimeoutInterval(int timeoutInterval) {
		this.timeoutInterval = timeoutInterval;
		setBluetoothLeManagerTimeOut(250L * timeoutInterval, false);
	}
	public GennectCrossConnectionDriver getDriver() {
		return driver;
	}
	public Context getContext() {
		return context;
	}

	public boolean isEnabled() {
		if (mBluetoothAdapter == null) return false;
		return mBluetoothAdapter.isEnabled();
	}

	/**
	 * Builds a temporary manager from the entry only to find the equal slot. Returns the removed
	 * index, or -1 when nothing matched.
	 */
	public int removeManagementKey(KeyValueEntry device) {
		BluetoothLeManager ble = new BluetoothLeManager(device);
		int deviceNo = bleList.indexOf(ble);
		if (deviceNo != -1) {
			bleList.remove(deviceNo);
		}
		return deviceNo;
	}

	public void setRemovedAddressList(String address) {
		if (!removedAddressList.contains(address)) removedAddressList.add(address);
	}
	
	public void clearRemovedAddressList() {
		removedAddressList.clear();
	}

	/**
	 * In replace mode, a removed address is refused, and the first slot with an empty management
	 * key (see checkNoTargetBle) is overwritten, so the list size stays the same. In append mode,
	 * the entry is added while fewer than 100 exist. Either way the entry is marked non-target,
	 * its command entry is cleared, and it gets the current time-out. Returns false when nothing
	 * was stored.
	 */
	public boolean addBluetoothLeManager(BluetoothLeManager ble, boolean replace) {
		if (debug > 2) Log.v("HOGE", "addBluetoothLeManager(" + ble + " : " + ble.managementKey + ", " + replace + ") : " + bleList.size() + " > 100 : " + removedAddressList);
		if (replace) {
			if (removedAddressList.contains(ble.address)) return false;
			for (int i=0; i<bleList.size(); i++) {
				BluetoothLeManager srcBle = bleList.get(i);
				if (FenvaDorUtil.isNullOrNone(srcBle.managementKey)) {
					ble.setClearCommandEntry(true);
					ble.timeOutTime = 250L * timeoutInterval;
					ble.setTarget(false);
					bleList.set(i, ble);
					return true;
				}
			}
		} else {
			if (bleList.size() < 100) {// 上限は100件
				ble.setClearCommandEntry(true);
				ble.timeOutTime = 250L * timeoutInterval;
				ble.setTarget(false);
				bleList.add(ble);
				return true;
			}
		}
		return false;
	}

	/**
	 * Null, none and dummy addresses are rejected. getRemoteDevice throws on a malformed address;
	 * that exception is caught and reported as false.
	 */
	public boolean foundDevice(String address, BluetoothLeManager ble) {
		if (FenvaDorUtil.isNullOrNone(address)) return false;
		if (AppUtil.isDummyAddress(address)) return false;

		try {
			BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
			return foundDevice(device, ble);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * A DISCONNECTED status is never stored here: if a GATT is open, a disconnect is posted to the
	 * main thread and the service updates the state. Any other status is stored directly. Returns
	 * the matched manager or null.
	 */
	public BluetoothLeManager setBluetoothLeManagerStatus(final String address, String status) {
		final BluetoothLeManager ble = getBluetoothLeManager(address);
		if (ble != null) {
			if ("BLE_STATUS_DISCONNECTED".equals(status)) {
				if (ble.gatt != null) {
					mHandler.post(new Runnable() {
						public void run() {
							if (gennectCrossBleService != null) gennectCrossBleService.disconnect(address);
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
	 * Matches by equals against a manager built from the entry; returns null when no slot is
	 * equal.
	 */
	public BluetoothLeManager getBluetoothLeManager(KeyValueEntry deviceEntry) {
		BluetoothLeManager ble = new BluetoothLeManager(deviceEntry);
		int index = bleList.indexOf(ble);
		if (index == -1) return null;
		return bleList.get(index);
	}
	
	/**
	 * Unlike getBluetoothLeManager(String), this matches a bleList slot by its address string
	 * rather than by equals with the service's object. A real address must still be present in the
	 * service map.
	 */
	public BluetoothLeManager getBluetoothLeManagerByAddress(String address) {
		if (getGennectCrossBleService() == null) return null;
		if (FenvaDorUtil.isNullOrNone(address)) return null;
		if (getGennectCrossBleService().bleMap == null) {
			if (!AppUtil.isDummyAddress(address)) return null;
		}

		BluetoothLeManager srcBle = getGennectCrossBleService().bleMap == null ? null : getGennectCrossBleService().bleMap.get(address);

		// Dummy addresses are answered from dummyDeviceList, even when the service map is null.
		if (AppUtil.isDummyAddress(address)) {
			for (int i=0; i<dummyDeviceList.size(); i++) {
				if (dummyDeviceList.get(i).address == null) continue;
				else if (dummyDeviceList.get(i).address.equals(address)) {
					return dummyDeviceList.get(i);
				}
			}
		}

		// A real address that is absent from the service map gives null, even when a bleList slot
		// holds it.
		if (srcBle == null) return null;

		for (int i=0; i<bleList.size(); i++) {
			BluetoothLeManager destBle = bleList.get(i);
			if (address.equals(destBle.address)) return destBle;
		}

		return null;
	}

	/**
	 * Returns the bleList slot equal to the service's manager for this address; dummy addresses
	 * are resolved from dummyDeviceList first.
	 */
	public BluetoothLeManager getBluetoothLeManager(String address) {
		if (getGennectCrossBleService() == null) return null;
		if (FenvaDorUtil.isNullOrNone(address)) return null;
		if (getGennectCrossBleService().bleMap == null) {// 最初のコネクションが無い場合が有るので null だけチェックする。
			if (!AppUtil.isDummyAddress(address)) return null;
		}

		BluetoothLeManager srcBle = getGennectCrossBleService().bleMap == null ? null : getGennectCrossBleService().bleMap.get(address);

		if (AppUtil.isDummyAddress(address)) {
			for (int i=0; i<dummyDeviceList.size(); i++) {
				if (dummyDeviceList.get(i).address == null) continue;
				else if (dummyDeviceList.get(i).address.equals(address)) {
					return dummyDeviceList.get(i);
				}
			}
		}

		if (srcBle == null) return null;

		int index = bleList.indexOf(srcBle);
		if (index == -1) return null;

		return bleList.get(index);
	}
	
	/**
	 * Checks the gates in order: service bound, address not a dummy, not removed, not skipped by
	 * the driver, fewer than 8 live links, a manager given, that manager DISCONNECTED, and no
	 * other link CONNECTING. Only then does it stamp the start time and post the connect. So only
	 * one attempt runs at a time, and true means the attempt was queued, not that the link is up.
	 */
	public boolean foundDevice(final BluetoothDevice device, BluetoothLeManager ble) {
		if (debug > 2) Log.v("HOGE", "foundDevice(" + device.getAddress() + ") : " + gennectCrossBleService);
		if (gennectCrossBleService == null) return false;
		String address = device.getAddress();
		if (AppUtil.isDummyAddress(address)) return false;
		if (removedAddressList.contains(address)) {
			if (debug > 1) Log.v("HOGE", "remove address[" + address + "]");
			return false;
		}
		if (driver != null && driver.getSkipAddressList().contains(address)) {
			if (debug > 1) Log.v("HOGE", "Skip Driver[" + address + "]");
			return false;
		}
		// getNoDisconnectCount counts CONNECTING and other non-disconnected links, so a ninth find
		// is ignored while 8 links are active.
		if (getNoDisconnectCount() >= 8) {
			if (debug > 1) Log.v("HOGE", "Skip Driver[" + address + "]");
			return false;
		}
		
		if (ble == null) return false;
		
		if (debug > 1) Log.v("HOGE", "ble.getStatus()=" + ble.getStatus());

		if (ble.getStatus().equals("BLE_STATUS_DISCONNECTED")) {
			boolean isConnecting = isConnecting();
			if (debug > 1) Log.v("HOGE", "isConnecting=" + isConnecting);

			if (!isConnecting) {
				ble.setConnectStartTime();
				mHandler.post(new Runnable() {
					public void run() {
						if (gennectCrossBleService != null) {
							gennectCrossBleService.connect(device, ble);
							return;
						}
					}
				});
				return true;
			}
		}
		return false;
	}
	
	public void clearBluetoothLeManagerTarget() {
		for (int i=0; i<bleList.size(); i++) {
			BluetoothLeManager destBle = bleList.get(i);
			destBle.setTarget(false);
		}
	}
	/**
	 * With reset true, each device's last write time is also restarted, so its time-out counts
	 * from now.
	 */
	public void setBluetoothLeManagerTimeOut(long timeOutTime, boolean reset) {
		for (int i=0; i<bleList.size();i++) {
			BluetoothLeManager destBle = bleList.get(i);

			if (reset) destBle.resetLastWriteTime();
			destBle.timeOutTime = timeOutTime;
		}
	}
	
	// 全ての接続を切る
	public void disconnect() {
		if (gennectCrossBleService == null) return;
		for (int i=0; i<bleList.size(); i++) {
			BluetoothLeManager srcBle = bleList.get(i);
			if (!FenvaDorUtil.isNullOrNone(srcBle.address)) gennectCrossBleService.disconnect(srcBle.address);
		}
	}
	
	public void disconnect(String address) {
		if (gennectCrossBleService != null) gennectCrossBleService.disconnect(address);
	}

	/**
	 * Acts only on TASK_MODE_REACTION ticks, whose RESULT carries the round's start time. The tick
	 * refreshes the counters first, then either times out the round, sends on phase 0, or on other
	 * phases checks targets and finishes the round once every target reports done.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	@Override
	public void taskCompleted(Map<String, ?> finalParamsMap) {
		String taskMode = (String) finalParamsMap.get("TASK_MODE");
		if (debug > 2) Log.v("HOGE", "taskMode=" + taskMode + " @ " + getClass().getSimpleName());
		if (debug > 2 && task != null) Log.v("HOGE", "task = " + task.getClass().getSimpleName());
		if (debug > 2 && driver != null) Log.v("HOGE", "connectionDriver = " + driver.getClass().getSimpleName());
		if (isFinishing) return;

		if ("TASK_MODE_REACTION".equals(taskMode)) {
			Long startTime = (Long) finalParamsMap.get("RESULT");
			// This local list shadows the field: it holds only the ready, non-timed-out devices
			// returned by updateBluetoothLeManager. The field is reached through this.bleList.
			List<BluetoothLeManager> bleList = updateBluetoothLeManager();
			if (debug > 2) Log.v("HOGE", "updateBluetoothLeManager.list = " + bleList);

			// For the *IDN? query, dummyDeviceList becomes the configured dummy-address entries
			// plus a made-up device for each saved key DUMMY#00000000i, with i from 1 to 4. For
			// example, i=2 uses address FF:FF:FF:FF:FF:F2 and is added only if that address is not
			// already listed.
			if (driver != null && driver.command != null && driver.command.contains("*IDN?\r\n")) {
				if (this.bleList != null && !this.bleList.isEmpty()) {
					dummyDeviceList.clear();
					for (int i=0; i<this.bleList.size(); i++) {
						if (AppUtil.isDummyAddress(this.bleList.get(i).address)) {
							dummyDeviceList.add(this.bleList.get(i));
						}
					}
				}
				if (managementKeyList != null && !managementKeyList.isEmpty()) {
					for (int i=1; i<5; i++) {
						if (managementKeyList.contains("DUMMY#00000000" + String.valueOf(i))) {
							String address = "FF:FF:FF:FF:FF:F" + String.valueOf(i);
							if (getBluetoothLeManager(address) == null) {
								Map deviceMap = AppUtil.getDummyDevice(address);
								// The entry's name is the dummy map's model and serial joined by
								// #.
								String deviceName = deviceMap.get("model").toString() + "#" + deviceMap.get("serial").toString();
								KeyValueEntry deviceEntry = new KeyValueEntry(String.valueOf(i), deviceName);
								deviceEntry.optionMap = AppUtil.getDummyDevice(address);
								BluetoothLeManager ble = new BluetoothLeManager(deviceEntry);
								dummyDeviceList.add(ble);
							}
						}
					}
				}
			}

			if (debug > 1) Log.v("HOGE", "TASK_MODE_REACTION : " + reactionCount + "%" + commandInterval + " else " + commandTargetAddress.size() + " == " + bleCommandResultIsFinishedCount + " : " + timeoutReactionCount + " : " + commandTargetAddress);

			// Captured before any branch can clear commandTargetAddress, so the completion check
			// uses the round's size.
			int targetSize = commandTargetAddress.size();
			// A due time-out takes priority over the phase logic on that tick.
			if (reactionCount == timeoutReactionCount && commandTargetAddress.size() > 0) {
				if (driver != null) {
					driver.timeOutHandler(bleList, startTime);
				}
			} else {
				// Phase 0 sends only when no round is pending; the RSSI read happens on every
				// phase-0 tick.
				if ((reactionCount % commandInterval) == 0) {
					if (commandTargetAddress.size() == 0) {
						if (driver != null) {
							driver.sendHandler(bleList);
						}
					}
					if (readRssi) {
						if (gennectCrossBleService != null) {
							gennectCrossBleService.readRemoteRssi();
						}
					}
				} else {
					// Phase 1 runs the black-list and target check. With no ready device and no
					// pending round, a dummy-supported command is answered from dummy data; the
					// clear only empties the local list.
					if ((reactionCount % commandInterval) == 1) {
						checkNoTargetBle();

						// モデル情報を要求している場合は、ダミーデータも読む
						if (bleList.isEmpty() && commandTargetAddress.isEmpty()) {
							if (driver != null && AppUtil.isDummySupportCommand(driver.command)) {
								String command = driver.setResultMap(bleList, startTime);
								driver.sendAfterHandler(bleList, command);
							}
							bleList.clear();
						}
					}
					// 接続中のコマンドがすべて実行完了した。
					if (targetSize > 0 && bleCommandResultIsFinishedCount > 0 && bleCommandResultIsFinishedCount >= targetSize) {
						timeoutReactionCount = -1;
						if (driver == null) {
							commandTargetAddress.clear();
						} else {
							String command = driver.setResultMap(bleList, startTime);
							commandTargetAddress.clear();
							driver.sendAfterHandler(bleList, command);
						}
					}
				}
			}
			reactionCount++;
		}
	}

	/**
	 * Collects two kinds of SERVICE_READY links from the service map. The first is keyless,
	 * uninitialized links not already in the given list as the same object. The second is keyed,
	 * initialized links that no entry equals; these are also appended to the field list so later
	 * ticks treat them as configured. An exception stops the scan and returns what was gathered.
	 */
	private List<BluetoothLeManager> getNoManagementBleList(List<BluetoothLeManager> bleList) {
		List<BluetoothLeManager> noManagementBleList = new ArrayList<>();
		try {
			for (Map.Entry<String, BluetoothLeManager> e : gennectCrossBleService.bleMap.entrySet()) {
				BluetoothLeManager srcBle = e.getValue();
				if (AppUtil.isDummyAddress(srcBle.address)) continue;

				if (srcBle.getStatus().equals("BLE_STATUS_SERVICE_READY") && FenvaDorUtil.isNullOrNone(srcBle.managementKey)) {// managementKeyが無い場合のみ追加する。
					boolean isFound = false;
					if (!srcBle.isInitilized()) {// 初期化された場合は、ここにいれない。
						for (int j=0; j<bleList.size(); j++) {
							BluetoothLeManager destBle = bleList.get(j);
							if (srcBle.address.equals(destBle.address)) {
								// An equal address is not enough; only the very same object counts
								// as already present.
								if (srcBle == destBle) {
									isFound = true;
									break;
								}
							}
						}
						if (!isFound) noManagementBleList.add(srcBle);
					}
				} else if (srcBle.getStatus().equals("BLE_STATUS_SERVICE_READY") && !FenvaDorUtil.isNullOrNone(srcBle.managementKey) && srcBle.isInitilized()) {

					// 既に一覧に存在するか？
					int aIndex = bleList.indexOf(srcBle);
					if (aIndex != -1) continue;

					// 無い時は、登録する。
					noManagementBleList.add(srcBle);
					int bIndex = this.bleList.indexOf(srcBle);
					if (bIndex == -1) this.bleList.add(srcBle);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return noManagementBleList;
	}

	public boolean isBlackList(String managementKey) {
		return blackList.contains(managementKey);
	}

	@SuppressWarnings("rawtypes")
	private void checkNoTargetBle() {
		if (driver == null) return;

		try {
			for (Map.Entry<String, BluetoothLeManager> e : gennectCrossBleService.bleMap.entrySet()) {
				BluetoothLeManager srcBle = e.getValue();
				if (AppUtil.isDummyAddress(srcBle.address)) continue;
				if (FenvaDorUtil.isNullOrNone(srcBle.managementKey)) continue;

				int index = bleList.indexOf(srcBle);

				// BlackList
				if (isBlackList(srcBle.managementKey)) {
					getDriver().sendData(srcBle.address, ":BLE:REBOOT\r\n");
					disconnect(srcBle.address);
					if (debug > 2) Log.v("HOGE", "checkNoTargetBle() DISCONNECTIONG is delete (3) [" + srcBle.address + "] : " + index);
					setRemovedAddressList(srcBle.address);
					if (index != -1) {
						BluetoothLeManager destBle = bleList.get(index);
						destBle.address = "";
						destBle.managementKey = "";
						if (debug > 2) Log.v("HOGE","removing ble : "+destBle);
					}
					continue;// ブラックリスト登録された物はドライバにセットしない。
				}

				// mapとlistのアドレスが違う場合は、map優先で
				if (index != -1) {
					BluetoothLeManager destBle = bleList.get(index);
					if (!destBle.address.equals(srcBle.address)) {
						List<KeyValueEntry> deviceList = AppUtil.getDevices(context, true);
						int lastAddressIndex = -1;
						for (int i=0;i<deviceList.size();i++) {
							if (!FenvaDorUtil.isNullOrNone((String) deviceList.get(i).optionMap.get("address"))) {
								lastAddressIndex = i;
							}
						}

						List<KeyValueEntry> newDeviceList = new ArrayList<>();
						for (int i=0; i<=lastAddressIndex; i++) {
							KeyValueEntry deviceEntry = deviceList.get(i);
							if (srcBle.managementKey.equals(BluetoothLeManager.createManagementKey(deviceEntry.optionMap))) {
								deviceEntry.optionMap.put("address", srcBle.address);
							}
							newDeviceList.add(deviceEntry);
						}

						List<Map> deviceMapList = AppUtil.getDeviceMapList(newDeviceList);
						if (lastAddressIndex >= 0) AppUtil.setDeviceList(context, deviceMapList);
					}
					bleList.set(index, srcBle);// コネクションが取れた場合は、取得結果をlistに上書きしておく。
				}

				// Saved keys are kept connected even when the current driver does not target them.
				if (!driver.checkTargetManagementKey(srcBle.managementKey)) {
					if (srcBle.getStatus().equals("BLE_STATUS_SERVICE_READY")) {// コネクションを切断する
						if (!managementKeyList.contains(srcBle.managementKey)) {
							getDriver().sendData(srcBle.address, ":BLE:REBOOT\r\n");
							disconnect(srcBle.address);
							if (debug > 2) Log.v("HOGE", "checkNoTargetBle() DISCONNECTIONG is delete (3) [" + srcBle.address + "]");
							setRemovedAddressList(srcBle.address);
						}
					}
				}
			}
			// Removed addresses are taken out of the service map only after the loop over its
			// entries, so the map is not changed while it is being iterated. A command still waiting
			// on a dropped meter no longer waits for its answer (it would end in a time-out).
			for (int i=0; i<removedAddressList.size(); i++) {
				gennectCrossBleService.bleMap.remove(removedAddressList.get(i));
				commandTargetAddress.remove(removedAddressList.get(i));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Counts configured real devices whose status is DISCONNECTED.
	 */
	protected int getDisconnectCount() {
		int disconnectCount = 0;
		for (int i=0; i<bleList.size(); i++) {
			BluetoothLeManager destBle = bleList.get(i);
			if (AppUtil.isDummyAddress(destBle.address)) continue;
			if ("BLE_STATUS_DISCONNECTED".equals(destBle.getStatus())) disconnectCount++;
		}
		return disconnectCount;
	}

	/**
	 * Counts live links in the service map that are not DISCONNECTED, skipping dummies;
	 * foundDevice stops at 8.
	 */
	protected int getNoDisconnectCount() {
		int disconnectCount = 0;
		for (Map.Entry<String, BluetoothLeManager> e : gennectCrossBleService.bleMap.entrySet()) {
			BluetoothLeManager destBle = e.getValue();
			if (AppUtil.isDummyAddress(destBle.address)) continue;
			if (!"BLE_STATUS_DISCONNECTED".equals(destBle.getStatus())) disconnectCount++;
		}
		return disconnectCount;
	}

	/**
	 * Deduplicates bleList through a HashSet, then returns true as soon as any address's service
	 * manager is CONNECTING.
	 */
	protected boolean isConnecting() {
		List<BluetoothLeManager> bleTmpList = new ArrayList<BluetoothLeManager>(new HashSet<BluetoothLeManager>(bleList));
		BluetoothLeManager srcBle = null;
		boolean isConnecting = false;
		for (int i=0; i<bleTmpList.size(); i++) {
			srcBle = bleTmpList.get(i);
			BluetoothLeManager distBle = gennectCrossBleService.getBluetoothLeManager(srcBle.address, false);
			if (distBle != null && "BLE_STATUS_CONNECTING".equals(distBle.getStatus())) {
				isConnecting = true;
				break;
			}
		}
		
		return isConnecting;
	}

	/**
	 * Resets every counter, then builds the working list: bleList deduplicated, entries without an
	 * address dropped, and unmanaged ready links added. Each entry is then compared with the
	 * service's object for its address, the configured settings are carried onto the live object,
	 * that object is swapped into bleList, and it is counted by status. Returns the ready devices
	 * that have not timed out, which are the ones commands are sent to.
	 */
	public List<BluetoothLeManager> updateBluetoothLeManager() {
		// コネクション数を取得する。
		bleDisconnectedCount = 0;
		bleConnectingCount = 0;
		bleConnectedCount = 0;
		bleServiceDiscoveredCount = 0;
		bleServiceReadyCount = 0;
		bleDisconnectingCount = 0;
		bleServiceTimeoutCount = 0;
		bleCommandResultIsFinishedCount = 0;
		
		List<BluetoothLeManager> resultList = new ArrayList<>();// for command Send
		
		if (gennectCrossBleService == null) return resultList;
		if (debug > 2) Log.v("HOGE", "bleList=" + bleList);

		List<BluetoothLeManager> bleTmpList = new ArrayList<BluetoothLeManager>(new HashSet<BluetoothLeManager>(bleList));

		// アドレスが無いものは除外する。
		List<BluetoothLeManager> bleTmpList2 = new ArrayList<BluetoothLeManager>();// distination list
		for (int i=0; i<bleTmpList.size(); i++) {
			BluetoothLeManager bleTmp = bleTmpList.get(i);
			if (FenvaDorUtil.isNullOrNone(bleTmp.address)) continue;
			bleTmpList2.add(bleTmp);
		}
		bleTmpList = bleTmpList2;

		if (debug > 2) Log.v("HOGE", "bleList2=" + bleTmpList);
		
		bleTmpList.addAll(getNoManagementBleList(bleTmpList));
		if (debug > 2) Log.v("HOGE", "bleList3=" + bleTmpList);

		int size = bleTmpList.size();
		
		isConnecting();
		
		for (int i=0;i<size;i++) {
			// Walks the list in a rotated order starting at updateIndex; with updateIndex 0 and
			// size 3, the order is 0, 1, 2.
			int index = (updateIndex + i) % size;
			BluetoothLeManager destBle = bleTmpList.get(index);
			BluetoothLeManager srcBle = gennectCrossBleService.getBluetoothLeManager(destBle.address, false);
			if (AppUtil.isDummyAddress(destBle.address)) {
				srcBle = null;
			}

			if (debug > 2 ) Log.v("HOGE", "updateBluetoothLeManager destBle(" + index + ") = " + destBle + " : " + destBle.address);
			if (debug > 2 && srcBle != null) Log.v("HOGE", "updateBluetoothLeManager srcBle(" + index + ") = " + srcBle);
			if (debug > 2 && srcBle != null) Log.v("HOGE", "updateBluetoothLeManager managementKey = " + srcBle.managementKey + " : " + destBle.managementKey);
			if (debug > 2 && srcBle != null) Log.v("HOGE", "updateBluetoothLeManager destBle == srcBle = " + (srcBle == destBle));
			
			if (srcBle != null) {
				// When the objects differ and the configured entry has a key, the live link
				// belongs to another meter, so it is treated as absent. A keyless placeholder
				// adopts whatever link is live at its address.
				if (!srcBle.equals(destBle)) {// managementKeyが空の場合に整合性をとる。
					if (srcBle != destBle) {
						if (!FenvaDorUtil.isNullOrNone(destBle.managementKey)) {
							srcBle = null;
						}
					}
				}
			}

			// Dummies and entries without a live link are forced to DISCONNECTED, and RSSI reads
			// for them are stopped.
			if (srcBle == null) {
				destBle.isReadyToReadRssi = false;
				destBle.setStatus("updateBluetoothLeManager no src", "BLE_STATUS_DISCONNECTED");
				bleDisconnectedCount++;
			} else {
				if (debug > 2) Log.v("HOGE", "srcBle.getStatus(" + index + ")=" + srcBle.getStatus());
				srcBle.channelText = destBle.channelText;
				srcBle.timeOutTime = destBle.timeOutTime;
				srcBle.setTarget(destBle.isTarget());
				// A non-target entry asks the driver whether it is a target.
				if (!srcBle.isTarget()) srcBle.setTarget(driver.isTarget(srcBle));
				int distIndex = bleList.indexOf(destBle);
				if (distIndex != -1) bleList.set(distIndex, srcBle);

				if (debug > 2) Log.v("HOGE", "srcBle.isTarget(" + index + ")=" + srcBle.isTarget());

				if (!srcBle.isTarget()) {
					bleDisconnectedCount++;
				} else if (srcBle.getStatus().equals("BLE_STATUS_DISCONNECTED")) {
					bleDisconnectedCount++;
				} else if (srcBle.getStatus().equals("BLE_STATUS_CONNECTING")) {
					// A connect that has run too long is reported to the driver and counted as
					// disconnected.
					if (srcBle.isConnectingTimeout()) {
						if (driver != null) driver.setConectingTimeout(srcBle.address);
						bleDisconnectedCount++;
					} else {
						bleConnectingCount++;
					}
				} else if (srcBle.getStatus().equals("BLE_STATUS_CONNECTED")) {
					// A link connected without discovered services counts as disconnected.
					if (srcBle.isServiceDiscoveredAfterConnected()) {
						bleConnectedCount++;
					} else {
						bleDisconnectedCount++;
					}
				} else if (srcBle.getStatus().equals("BLE_STATUS_SERVICE_DISCOVERED")) {
					bleServiceDiscoveredCount++;
				} else if (srcBle.getStatus().equals("BLE_STATUS_SERVICE_READY")) {
					// Timed-out ready devices get no command, but their finished flags still count
					// toward completing the round.
					if (srcBle.isTimeout()) {
						bleServiceTimeoutCount++;
					} else {
						resultList.add(srcBle);
						bleServiceReadyCount++;
					}
					if (srcBle.isCommandResultIsFinished) {
						bleCommandResultIsFinishedCount++;
					}
				} else if (srcBle.getStatus().equals("BLE_STATUS_DISCONNECTING")) {
					if (srcBle.isDisconnectingTimeout()) {
						bleDisconnectedCount++;
					} else {
						bleDisconnectingCount++;
					}
				}
			}
		}
		if (debug > 2) Log.v("HOGE", bleServiceReadyCount + " : " + bleServiceTimeoutCount + " : " + bleCommandResultIsFinishedCount + " : " + commandTargetAddress.size() + " @ " + context.getClass().getSimpleName());
		if (debug > 2 && task != null) Log.v("HOGE", "task = " + task.getClass().getSimpleName());

		return resultList;
	}

	@SuppressWarnings("rawtypes")
	public void taskCompleted(String taskMode, Map resultMap) {
		if (debug > 2) Log.v("HOGE", "taskCompleted(" + taskMode + ", " + resultMap + ")@" + getClass().getSimpleName() + " : " + task);
		if (task != null) {
			Map<String, Object> finalResultMap = new HashMap<>();
			finalResultMap.put("TASK_MODE", taskMode);
			finalResultMap.put("RESULT", resultMap);

			task.taskCompleted(finalResultMap);
		}
	}

	// ==========[ 以下BLEの状態更新用コードになります。]================================
	protected int bleDisconnectedCount = 0;
	protected int bleConnectingCount = 0;
	protected int bleConnectedCount = 0;
	protected int bleServiceDiscoveredCount = 0;
	protected int bleServiceReadyCount = 0;
	protected int bleDisconnectingCount = 0;
	protected int bleServiceTimeoutCount = 0;
	protected int bleCommandResultIsFinishedCount = 0;
	
	/**
	 * Addresses whose answer the current round still waits for. Adds skip duplicates; the list is
	 * emptied on completion or by clearCommandTargetAddress, and removed meters are taken out in
	 * checkNoTargetBle.
	 */
	private List<String> commandTargetAddress = new ArrayList<>();
	
	/**
	 * If initialize() fails, the reference is nulled and no ReactionManager is created, so ticks
	 * never start.
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			if (debug > 2) Log.v("HOGE", "onServiceConnected(" + componentName + ", " + service + ") @ " + context.getClass().getSimpleName());

			// The binder is cast to the service's LocalBinder to reach the service object.
			gennectCrossBleService = ((GennectCrossBleService.LocalBinder) service).getService();
			if (!gennectCrossBleService.initialize()) {
				gennectCrossBleService = null;
				return;
			}
			// バインドが成功した場合
			taskCompleted("com.syverel.dpm.ble.ACTION_BLE_SERVICE_CONNECTED", null, null);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			if (debug > 2) Log.v("HOGE", "onServiceDisconnected(" + componentName + ")");
			gennectCrossBleService = null;
		}
	};
	
	private int updateIndex = 0;
	
	/**
	 * Matches actions by prefix. Data bytes go under URI. An RSSI reading goes under URI, or -1
	 * when the extra is missing, and the result text under MESSAGE. Other actions carry only the
	 * device.
	 */
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@SuppressWarnings("unchecked")
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (debug > 2) Log.v("HOGE", "onReceive(" + context + ", " + intent + ", " + action + ")");
			
			final BluetoothDevice device = intent.getParcelableExtra("EXTRA_DEVICE");
			
			// Broadcast コネクション状態送信
			if (action.startsWith("com.syverel.dpm.ble.ACTION_BLE_DATA_AVAILABLE")) {
				byte[] data = intent.getByteArrayExtra("EXTRA_DATA");
				Map<String, Object> paramsMap = new HashMap<>();
				paramsMap.put("URI", data);
				taskCompleted(action, device, paramsMap);
			} else if (action.startsWith("com.syverel.dpm.ble.ACTION_BLE_READ_REMOTE_RSSI")) {
				Map<String, Object> paramsMap = new HashMap<>();
				int rssi = intent.getIntExtra("EXTRA_RSSI", -1);
				String result = intent.getStringExtra("EXTRA_RESULT");
				paramsMap.put("URI", rssi);
				paramsMap.put("MESSAGE", result);
				taskCompleted(action, device, paramsMap);
			} else {
				taskCompleted(action, device, null);
			}
		}
	};
	
	// ==========[ 以下リアクションマネージャ用コードになります。]==========
	protected synchronized void taskCompleted(String taskMode, BluetoothDevice device, Map<String, Object> resultMap) {
		if ("com.syverel.dpm.ble.ACTION_BLE_SERVICE_CONNECTED".equals(taskMode)) {
			if (reactionManager != null) {
				reactionManager.stop();
				reactionManager = null;
			}
			reactionManager = new ReactionManager(ReactionManager.REACTION_MANAGER_TYPE_EXEUTOR, this, 100);
		}
		if (task != null) {
			Map<String, Object> finalResultMap = new HashMap<>();
			finalResultMap.put("TASK_MODE", taskMode);
			finalResultMap.put("RESULT", device);
			if (resultMap != null) finalResultMap.putAll(resultMap);

			task.taskCompleted(finalResultMap);
		}
	}

	/**
	 * Halts the ticks but keeps the manager; only a new SERVICE_CONNECTED starts another.
	 * Exceptions from stop are ignored.
	 */
	public void stop() {
		if (reactionManager != null) {
			try {
				reactionManager.stop();
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Exceptions are swallowed, so calling this a second time, or before registration, is
	 * harmless.
	 */
	public void unregisterReceiver() {
		try {
			context.unregisterReceiver(mGattUpdateReceiver);
		} catch (Exception e) {
		}
	}

	/**
	 * The scanner is stopped only while Bluetooth is enabled; the rest of the teardown always runs,
	 * and isFinishing stops further ticks. clear() drops the singleton so the next getInstance
	 * builds afresh.
	 */
	public void destroy() {
		// Set first, so ticks arriving during teardown are ignored.
		isFinishing = true;

		if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
			if (mLEScanner != null) {
				mLEScanner.stopScan(scanCallback);
			}
			mLEScanner = null;
		}
			
		if (reactionManager != null) {
			try {
				reactionManager.stop();
			} catch (Exception e) {
			}
			reactionManager = null;
		}
		if (driver != null) {
			driver.clear();
		}
		unregisterReceiver();
		unbindService();
		// Nulled by hand, because an explicit unbind does not trigger onServiceDisconnected.
		gennectCrossBleService = null;
		clear();
	}

	private void unbindService() {
		try {
			context.unbindService(mServiceConnection);
		} catch (Exception e) {
		}
	}
	
	// ==========[ 以下ブルートゥーススキャン用コードになります。]==========
	public boolean checkFilterDeviceName(String deviceName) {
		String filterDeviceName = driver.getFilterDeviceName();
		if (FenvaDorUtil.isNullOrNone(filterDeviceName)) return true;

		if (FenvaDorUtil.isNullOrNone(deviceName)) return false;

		if (filterDeviceName.contains(deviceName)) return true;

		return false;
	}

	/**
	 * Stops the previous callback before replacing it. Scanning uses low-latency mode, with a
	 * service-UUID filter only when the driver supplies one, and then the start/stop cycle begins.
	 * With Bluetooth off the scanner is null, and startScan returns without scanning.
	 */
	public void initBluetoothScan() {
		if (debug > 2) Log.v("HOGE", "initDriver(none) @ " + getClass().getSimpleName());
		if (mLEScanner != null && scanCallback != null) mLEScanner.stopScan(scanCallback);

		if (debug > 2) Log.v("HOGE", "initDriver() new api");
		scanCallback = new ScanCallback() {
			@Override
			public void onScanResult(int callbackType, ScanResult result) {
				if (debug > 2) Log.v("HOGE", "callbackType=" + callbackType + " : " + result);
				BluetoothDevice device = result.getDevice();
				// スキャンされた場合の処理
				if (debug > 2) Log.v("HOGE", "BluetoothDevice=" + device.getAddress() + " : " + device.getName());
				if (!checkFilterDeviceName(device.getName())) return;
				driver.foundDevice(device, result.getRssi());
			}
			
			@Override
			public void onBatchScanResults(List<ScanResult> results) {
				if (debug > 2) {
					for (ScanResult sr : results) {
						Log.v("HOGE", "Scan Item: " + sr.toString());
					}
				}
			}
			
			@Override
			public void onScanFailed(int errorCode) {
				super.onScanFailed(errorCode);
				if (debug > 2) Log.v("HOGE", "onScanFailed(" + errorCode + ")");
			}
		};
		
		mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
		if (debug > 2) Log.v("HOGE", "mLEScanner=" + mLEScanner);
		
		settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

		filters = new ArrayList<>();

		if (!FenvaDorUtil.isNullOrNone(driver.getServiceUuid())) {
			ScanFilter filter = new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(driver.getServiceUuid())).build();
			filters.add(filter);
		}

		startScan(driver.getScanningInterval());
	}
	
	public void startScan() {
		startScan(driver.getScanningInterval());
	}
	
	/**
	 * Returns at once when Bluetooth is off or there is no scanner. Missing permissions, location
	 * off below Android 12, a driver that cannot scan, or a missing BLUETOOTH_SCAN grant each
	 * retry after the driver's restart interval. After a successful start, listeners get
	 * SCAN_START, and a non-negative period schedules stopScan.
	 */
	public void startScan(long period) {
		if (debug > 2) Log.v("HOGE", "startScan : new api : " + mLEScanner + ", " + settings + ", " + scanCallback);
		if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
			if (debug > 2) Log.v("HOGE", "mBluetoothAdapter.isEnabled() : " + mBluetoothAdapter.isEnabled());
			return;
		}
		
		if (mLEScanner == null) return;
		
		// 権限チェック
		String permissionType = "PERMISSION_TYPE_BLUETOOTH";
		List<String> listPermissionsNeeded = AppUtil.getRequestPermissions(context, permissionType);
		if (!listPermissionsNeeded.isEmpty()) {
			if (debug > 2) Log.v("HOGE", "listPermissionsNeeded is not empty");
			mHandler.postDelayed(new Runnable() {
				public void run() {
					startScan();
				}
			}, driver.getRestartInterval());
			return;
		}

		// Android 12未満は位置情報(GPS)が有効か確認する。
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			if (locationManager == null || !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				if (debug > 2) Log.v("HOGE", "locationManager is not ready");
				mHandler.postDelayed(new Runnable() {
					public void run() {
						startScan();
					}
				}, driver.getRestartInterval());
				return;
			}
		}
		
		if (!driver.isScanable()) {
			if (debug > 2) Log.v("HOGE", "startScan is not scanable. retry");
			mHandler.postDelayed(new Runnable() {
				public void run() {
					startScan();
				}
			}, driver.getRestartInterval());
			return;
		}
		
		// Android 12以降はBLUETOOTH_SCANの権限を確認する。
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			final int resultScan = ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN);
			if (resultScan != PackageManager.PERMISSION_GRANTED) {
				if (debug > 2) Log.v("HOGE", "BLUETOOTH_SCAN is not PERMISSION_GRANTED");
				mHandler.postDelayed(new Runnable() {
					public void run() {
						startScan();
					}
				}, driver.getRestartInterval());
				return;
			}
		}

		// Bluetoothスキャンの処理をまわす。
		if (debug > 2) Log.v("HOGE", "startScan!!! (all) NO BACK / FINE");
		
		mLEScanner.startScan(filters, settings, scanCallback);
		// スキャン開始
		if (task != null) {
			Map<String, Object> finalResultMap = new HashMap<>();
			finalResultMap.put("TASK_MODE", "TASK_MODE_BLE_SCAN_START");
			task.taskCompleted(finalResultMap);
		}
		// For example, a 10000 ms period and a 5000 ms restart interval give 10 s of scanning and
		// 5 s of pause, repeating. A negative period scans until stopped.
		if (period >= 0) {
			mHandler.postDelayed(new Runnable() {
				public void run() {
					stopScan(driver.getRestartInterval());
				}
			}, period);
		}
	}
	
	/**
	 * Does nothing while Bluetooth is off or no scanner exists. Otherwise it notifies SCAN_STOP,
	 * and a non-negative period schedules the next scan with the driver's scanning interval.
	 */
	public void stopScan(long period) {
		if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) return;
		if (mLEScanner == null) return;

		mLEScanner.stopScan(scanCallback);
		// スキャン停止
		if (task != null) {
			Map<String, Object> finalResultMap = new HashMap<>();
			finalResultMap.put("TASK_MODE", "TASK_MODE_BLE_SCAN_STOP");
			task.taskCompleted(finalResultMap);
		}
		if (period >= 0) {
			mHandler.postDelayed(new Runnable() {
				public void run() {
					startScan(driver.getScanningInterval());
				}
			}, period);
		}
	}

	public void clearCommandTargetAddress() {
		commandTargetAddress.clear();
	}
	public int getCommandTargetAddressSize() {
		return commandTargetAddress.size();
	}
	public String getCommandTargetAddress(int index) {
		return commandTargetAddress.get(index);
	}
	/**
	 * Adds skip duplicates, so each meter is waited on once per round.
	 */
	public void addCommandTargetAddress(String address) {
		if (!commandTargetAddress.contains(address)) commandTargetAddress.add(address);
	}
}
