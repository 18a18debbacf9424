/*
 * Driver variant that never scans: isScanable is false, found devices are only logged, and
 * checkTargetManagementKey accepts every key while the key list copied from the manager is
 * emptied.
 */
package com.syverel.dpm.ble;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

public class GennectCrossNoScanDriver extends GennectCrossConnectionDriver {

	public GennectCrossNoScanDriver( GennectCrossConnectionManager manager) {
		super( manager);
		targetManagementKeyList.clear();
	}

	@Override
	public boolean checkTargetManagementKey( String managementKey) {
		return true;
	}

	@Override
	public void foundDevice(final BluetoothDevice device, int rssi) {
		if ( debug > 2) Log.v( "HOGE", "foundDevice(" + device.getAddress() + ", " + rssi + ")@" + this.getClass().getSimpleName());

	}


	@Override
	protected boolean isScanable() {
		return false;
	}
}
