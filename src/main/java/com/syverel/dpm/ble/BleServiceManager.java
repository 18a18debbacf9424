/*
 * Keeps a map from device address to BluetoothLeManager and turns device and GATT events into
 * broadcast Intents that carry the device under EXTRA_DEVICE. getBluetoothLeManager creates
 * managers on demand when force is true and reuses them by address afterwards. As a result,
 * broadcastUpdate, setClearCommandEntry and unbind all act on the same bleMap passed in by the
 * caller. The service, characteristic and config UUID strings are read from resources at
 * construction. Characteristic data reaches a device's manager only when its UUID equals the
 * configured characteristic.
 */
package com.syverel.dpm.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.syverel.dpm.R;

import java.util.Map;
import java.util.UUID;

public class BleServiceManager {
	private static final String TAG = "BleServiceManager";
	/**
	 * Log verbosity; verbose messages are written only when this is above 2.
	 */
	protected int debug = 0;

	protected Context context;
	/** Handler */
	protected Handler mHandler = null;
	/** BluetoothManager */
	protected BluetoothManager mBluetoothManager;
	/** BluetoothAdapter */
	protected BluetoothAdapter mBluetoothAdapter;
    /**
     * Held by reference from the constructor argument and keyed by device address.
     */
    Map<String, BluetoothLeManager> bleMap;

    protected String serviceUuid;
    protected String characteristicUuid;
    protected String characteristicConfigUuid;

	/**
	 * コンストラクタ
	 */
    public BleServiceManager(Context context,
    		BluetoothManager mBluetoothManager, BluetoothAdapter mBluetoothAdapter,
    		Map<String, BluetoothLeManager> bleMap,
    		Handler mHandler) {
        this.context = context;
        this.mBluetoothManager = mBluetoothManager;
        this.mBluetoothAdapter = mBluetoothAdapter;
        this.bleMap = bleMap;
        this.mHandler = mHandler;
    	this.serviceUuid = context.getResources().getString(R.string.service_uuid);
    	this.characteristicUuid = context.getResources().getString(R.string.characteristic_uuid);
    	this.characteristicConfigUuid = context.getResources().getString(R.string.characteristic_config_uuid);
    }

    /**
     * 指定アクションのIntentにデバイス情報を付けてブロードキャストします。
     */
	protected void broadcastUpdate(final String action, final BluetoothDevice device) {
		final Intent intent = new Intent(action);
		intent.putExtra("EXTRA_DEVICE", device);
		context.sendBroadcast(intent);
	}

	/**
	 * Same as the two-argument form, plus the signal strength under EXTRA_RSSI and a status string
	 * under EXTRA_RESULT.
	 */
	protected void broadcastUpdate(final String action, final BluetoothDevice device, final int  rssi, final String status) {
		final Intent intent = new Intent(action);
		intent.putExtra("EXTRA_DEVICE", device);
		intent.putExtra("EXTRA_RSSI", rssi );
		intent.putExtra("EXTRA_RESULT", status );
		context.sendBroadcast(intent);
	}

	protected void broadcastUpdate(final String action, final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic ) {

		final Intent intent = new Intent(action);
		BluetoothDevice device = gatt.getDevice();
		// force=true makes sure a manager exists for this address, so the gatt handle is recorded
		// even for a device not seen before.
		BluetoothLeManager ble = getBluetoothLeManager(device.getAddress(), true);
		ble.gatt = gatt;
		intent.putExtra("EXTRA_DEVICE", device);
		if (debug > 2)
			Log.v(TAG, "broadcastUpdate(" + action + ", " + characteristic + ")");
		// Only the configured characteristic's value is passed to ble.read and attached as
		// EXTRA_DATA. For other characteristics, or a null or empty value, the intent carries just
		// the device.
		if (UUID.fromString(characteristicUuid).equals(characteristic.getUuid())) {
			final byte[] data = characteristic.getValue();
			if (data != null && data.length > 0) {
				if (debug > 2)
					Log.v(TAG, "ble.read(" + data.length + ")");
				ble.read(data, characteristic);
				intent.putExtra("EXTRA_DATA", data);
			}
		}
		context.sendBroadcast(intent);

	}


	public synchronized boolean connect(final BluetoothDevice device, final BluetoothLeManager ble) {
		return true;
	}

	public synchronized void disconnect(String address) {
	}

	public BluetoothLeManager getBluetoothLeManager(String address, boolean force) {
		return getBluetoothLeManager(address, force, null);
	}

	/**
	 * Returns null for a null address, and also for an unknown address when force is false. With
	 * force=true, the given ble or else a new manager for the address is stored and returned. An
	 * existing map entry always takes precedence over the passed ble.
	 */
	public BluetoothLeManager getBluetoothLeManager(String address, boolean force, BluetoothLeManager ble) {
		BluetoothLeManager bluetooth = null;
		if (null == address)
			return bluetooth;

		bluetooth = bleMap.get(address);
		if (force && bluetooth == null) {
			if (ble != null)
				bluetooth = ble;
			else
				bluetooth = new BluetoothLeManager(address);
			if (debug > 2)
				Log.v("HOGE", "bleMap.put(" + address + ", " + bluetooth + ")");
			bleMap.put(address, bluetooth);
		}
		return bluetooth;
	}

	/**
	 * Applies the flag to every stored manager; null values are skipped and any exception from the
	 * loop is swallowed.
	 */
	public void setClearCommandEntry(boolean clear) {
		try {
		    for (Map.Entry<String, BluetoothLeManager> entry : bleMap.entrySet()) {
		    	BluetoothLeManager ble = entry.getValue();
		    	if (ble != null)
		    		ble.setClearCommandEntry(clear);
		    }
		} catch(Exception e) {
		}
	}
	public void setClearCommandEntry(String address, boolean clear) {
		// force=false, so an unknown address does nothing rather than adding an entry.
		BluetoothLeManager ble = getBluetoothLeManager(address, false);
		if (ble != null)
			ble.setClearCommandEntry(clear);
	}


	/**
	 * Only empties the map; closing gatt handles is done in unbind, which works from this map.
	 */
	public void resetDevice() {
		// デバイス情報のクリア
		bleMap.clear();
	}


	public void unbind() {
		try {
		    for (Map.Entry<String, BluetoothLeManager> entry : bleMap.entrySet()) {
		    	BluetoothLeManager ble = entry.getValue();
				// Each device is handled in its own try, so one failing close does not stop the
				// rest; entries stay in the map with gatt set to null.
				try {
					if (ble.gatt != null) {
						if (debug > 2)
							Log.v(TAG, "onUnbind : ble.gatt is going to disconnect" + " (" + ble.address + ", " + ble.gatt.getDevice().getAddress() + ")");
						ble.isReadyToReadRssi = false;
						ble.setStatus("onUnbind", "BLE_STATUS_DISCONNECTED");
						ble.gatt.close();
						ble.gatt = null;
					}
				} catch (Exception e) {
				}
		    }
		} catch(Exception e) {
		}
	}

	public void destroy() {
	}

	public void readRemoteRssi() {
	}

	public boolean sendData(String address, byte[] data, String strData, String serviceUuid, String characteristicUuid) {
		return true;
	}

}
