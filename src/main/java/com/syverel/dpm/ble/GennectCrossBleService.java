package com.syverel.dpm.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service for managing connection and data communication with a GATT server hosted on a
 * given Bluetooth LE device.
 */
public class GennectCrossBleService extends Service {
	private final static String TAG = "GennectCrossBleService";

	private int debug = 0;

	/**
	 * Concurrent map shared with the service manager. It is cleared only when the BluetoothManager
	 * is first obtained.
	 */
	Map<String, BluetoothLeManager> bleMap = new ConcurrentHashMap<String, BluetoothLeManager>();

	private BluetoothManager mBluetoothManager;

	private BleServiceManager mBleServiceManager;

	//==========================================================================================
	// Interface
	//==========================================================================================
	/**
	 * GennectCrossBleServiceクラスのコンストラクタ
	 */
	public GennectCrossBleService() {
	}
	/**
	 * このサービスをバインドするためのIBinderインスタンスを、サービスとのクライアントインターフェースとして返します。
	 * @param intent　サービスにバインドするために使用される Intent。
	 * @return サービスとのクライアントインターフェースを返します。
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	/**
	 * このサービスがすべてのクライアントからアンバインドされるときに呼び出されます。
	 * @param intent Intent このサービスをアンバインドするために使用された Intent。
	 * @return super.onUnbind(intent) の戻り値。
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		if (debug > 2) Log.v(TAG, "onUnbind("+intent+")");
		// The manager is null until a successful initialize().
		if (mBleServiceManager != null) {
			mBleServiceManager.unbind();
		}
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		// Exceptions from destroy are dropped so that super.onDestroy() always runs.
		try {
			mBleServiceManager.destroy();
		}catch(Exception e) {
		}
		super.onDestroy();
	}

	/**
	 * Retrieves a reference to this service.
	 */
	public class LocalBinder extends Binder {
		/**
		 * ゲンネクロスBLEサービスクラスのインスタンスを返します
		 * @return ゲンネクロスBLEサービスクラスのインスタンス
		 */
		public GennectCrossBleService getService() {
			return GennectCrossBleService.this;
		}
	}

	private final IBinder mBinder = new LocalBinder();

	/**
	 * Initializes a reference to the local Bluetooth adapter.
	 *
	 * @return Return true if the initialization is successful.
	 */
	public boolean initialize() {
		// For API level 18 and above, get a reference to BluetoothAdapter through
		// BluetoothManager.
		if (mBluetoothManager == null) {
			// Runs only while no BluetoothManager is held, so repeated initialize() calls keep the
			// existing entries.
			bleMap.clear();
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				if (debug > 2) Log.v(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}

		// The adapter is fetched on every call. Returns false when the device has no Bluetooth
		// adapter.
		BluetoothAdapter mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			if (debug > 2) Log.v(TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}

		Handler handler = new Handler(Looper.getMainLooper());
		// Created once. Later calls keep the first manager with its original adapter and handler.
		if (mBleServiceManager == null) {
			mBleServiceManager = new GennectBleServiceManager(getApplicationContext(), mBluetoothManager, mBluetoothAdapter,
					bleMap, handler);
		}
		return true;
	}

	/**
	 * This and the other delegating methods require initialize() to have returned true.
	 */
	public void resetDevice() {
		mBleServiceManager.resetDevice();
	}

	/**
	 * Only connect and disconnect are synchronized on the service. The other delegations are not.
	 */
	public synchronized boolean connect(final BluetoothDevice device, final BluetoothLeManager bleDevice) {
		return mBleServiceManager.connect(device, bleDevice);
	}

	/**
	 * Disconnects an existing connection or cancel a pending connection.
	 */
	public synchronized void disconnect(String address) {
		mBleServiceManager.disconnect(address);
	}

	/**
	 * Request to read out the remote device RSSI information.
	 */
	public void readRemoteRssi() {
		mBleServiceManager.readRemoteRssi();
	}

	/**
	 * Write data to the BLE device.
	 *
	 * @param address アドレス
	 * @param data 送信データ
	 * @param strData command text to record for the reply, or null
	 * @param serviceUuid サービスUUID
	 * @param characteristicUuid キャラクタリスティックUUID
	 */
	public boolean sendData(String address, byte[] data, String strData, String serviceUuid, String characteristicUuid) {
		return mBleServiceManager.sendData(address, data, strData, serviceUuid, characteristicUuid);
	}

	public void setClearCommandEntry(boolean clear) {
		mBleServiceManager.setClearCommandEntry(clear);
	}

	public void setClearCommandEntry(String address, boolean clear) {
		mBleServiceManager.setClearCommandEntry(address, clear);
	}

	public BluetoothLeManager getBluetoothLeManager(String address, boolean createNew) {
		return mBleServiceManager.getBluetoothLeManager(address, createNew);
	}

	public BluetoothLeManager getBluetoothLeManager(String address, boolean createNew, BluetoothLeManager bleManager) {
		return mBleServiceManager.getBluetoothLeManager(address, createNew, bleManager);
	}
}
