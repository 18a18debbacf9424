/*
 * Manages Bluetooth LE GATT connections to several devices at once, keyed by address, with one
 * BluetoothLeManager per device held in the inherited bleMap. connect either reuses a device's
 * existing GATT handle or opens a new one, and the callback then drives a fixed chain of steps. On
 * connect it reads RSSI and requests an MTU of 512, onMtuChanged starts service discovery, and
 * onServicesDiscovered enables indications. A successful descriptor write sets
 * BLE_STATUS_SERVICE_READY, the only status sendData accepts. Each chained step is posted to
 * mHandler with a 100 ms delay, and results go out as broadcast actions under com.syverel.dpm.ble.
 */
package com.syverel.dpm.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;

import com.fenvador.android.util.FenvaDorUtil;
import com.syverel.dpm.AppUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GennectBleServiceManager extends BleServiceManager {

    private static final String TAG = "GennectBleServiceManager";
    /**
     * Verbosity switch. Most logging runs only above 2, sendData's payload log runs above 0, and
     * the characteristic listing runs above 3.
     */
    protected int debug = 0;

    /**
     * Time in ms of the most recent STATE_CONNECTED for each address, read and replaced on every
     * such event. The constructor assigns it again, so each instance starts with an empty map.
     */
    Map<String, Long> connectedTimeMap = new ConcurrentHashMap<>();
    /**
     * Delay in ms before every step posted to mHandler, so that the next GATT request is issued
     * outside the callback that triggered it.
     */
    private final int gattDelay = 100;

    public GennectBleServiceManager(Context context
            , BluetoothManager bluetoothManager
            , BluetoothAdapter bluetoothAdapter
            , Map<String, BluetoothLeManager> bleMap, Handler handler) {
        super(context, bluetoothManager, bluetoothAdapter, bleMap, handler);
        connectedTimeMap = new ConcurrentHashMap<>();
    }

    /******************************************************************************************/

    private List<String> connectList = Collections.synchronizedList(new ArrayList<String>());
    // Implements callback methods for GATT events that the app cares about.  For example,
    // connection change and services discovered.
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            if(debug > 2) Log.v(TAG, "onConnectionStateChange(" + gatt + ", " + status + ", " + newState + ")");
            super.onConnectionStateChange(gatt, status, newState);
            // The address leaves connectList on any state change, success or failure. This ends
            // the wait loop in connect, which pauses new connectGatt calls while this list is
            // non-empty.
            connectList.remove(gatt.getDevice().getAddress());

            // Status 0x85 is checked before newState, so on this error the entry is dropped from
            // bleMap and the handle closed whatever state is reported. The other branches are
            // never reached for it.
            if(status == 0x85){   //GATT_ERROR = 0x0085
                if(debug > 2) Log.v("HOGE", "device is going to close");

                String address = gatt.getDevice().getAddress();
                bleMap.remove(address);
                gatt.close();

                // The lookup uses false and runs after the removal. If it still yields a manager,
                // that manager is cleared of its closed handle.
                BluetoothLeManager ble = getBluetoothLeManager(address, false);
                if(ble != null){
                    ble.gatt = null;
                }
            }
            else if (newState == BluetoothProfile.STATE_CONNECTED) {
                final BluetoothDevice device = gatt.getDevice();
                String address = device.getAddress();

                // remember
                Long connectedTime = connectedTimeMap.remove(address);
                // Reconnections are timed against this stamp. A second CONNECTED within 500 ms of
                // the last one is logged and the rest of this branch is skipped.
                Long now = System.currentTimeMillis();
                connectedTimeMap.put(address, now);

                // Worked case: a CONNECTED at t=1000 ms followed by one at t=1300 ms gives 300 <
                // 500, so the second only refreshes the stamp. The RSSI read, the MTU request and
                // the broadcast are skipped for it.
                if(connectedTime != null && (now - connectedTime) < 500){
                    if(debug > 2) Log.v(TAG, "call same state with connected [" + address + "]. so skip");
                    return;
                }

                // The RSSI read and the MTU request below are posted with the same delay, so they
                // are queued in posting order: RSSI first, then MTU.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        boolean rssiStatus = gatt.readRemoteRssi();
                        if(debug > 2) Log.v("HOGE", "rssiStatus : " + rssiStatus);
                    }}, gattDelay);

                // The result is dereferenced without a null check, so a lookup with the flag true
                // must return an entry. Every callback that writes to the manager relies on this.
                BluetoothLeManager ble = getBluetoothLeManager(address, true);
                ble.gatt = gatt;
                // Setting this flag lets the periodic readRemoteRssi include the device from now
                // on.
                ble.isReadyToReadRssi = true;
                ble.setStatus("onConnectionStateChange STATE_CONNECTED", "BLE_STATUS_CONNECTED");
                broadcastUpdate("com.syverel.dpm.ble.ACTION_BLE_GATT_CONNECTED", device);
	            Log.i(TAG, "Connected to GATT server.");

                // This lookup is only logged. Indications are set up later, from
                // onServicesDiscovered.
                BluetoothGattService bluetoothGattService = gatt.getService(UUID.fromString(serviceUuid));
	            Log.i(TAG, "BluetoothGattService1 (" + bluetoothGattService + ")");

                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The answer to this request arrives in onMtuChanged, which starts service
                        // discovery. Discovery is therefore chained after MTU negotiation rather
                        // than started here.
                        boolean mtuRequested = gatt.requestMtu(512);
                        Log.i(TAG, "Attempting to start request mtu(512):" + mtuRequested);
                    }}, gattDelay);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                final BluetoothDevice device = gatt.getDevice();
                Log.i(TAG, "Disconnected from GATT server. ("+device.getAddress()+")");
                if(status == 0x85 /*GATT_ERROR*/){
                    gatt.disconnect();
                }
                // Closing releases the handle, and the manager's gatt is cleared. The next connect
                // therefore skips the reuse path and calls connectGatt.
                gatt.close();

                String address = device.getAddress();
                BluetoothLeManager ble = getBluetoothLeManager(address, false);

                if(ble != null){
                    ble.gatt = null;
                    ble.isReadyToReadRssi = false;
                    ble.setStatus("onConnectionStateChange STATE_DISCONNECTED", "BLE_STATUS_DISCONNECTED");
                }
                // The entry is removed after its status is set, so readRemoteRssi and destroy no
                // longer visit this device.
                bleMap.remove(address);
	            Log.i(TAG, "Disconnected from GATT server.");
                broadcastUpdate("com.syverel.dpm.ble.ACTION_BLE_GATT_DISCONNECTED", device);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);

            if(debug > 2) Log.v(TAG, "onServicesDiscovered(" + gatt + ", " + status + ")");

            final BluetoothDevice device = gatt.getDevice();

            final BluetoothLeManager ble = getBluetoothLeManager(device.getAddress(),true);
            // Handle refreshed from the callback argument, so startIndication below always works
            // on the handle that ran discovery.
            ble.gatt = gatt;

            try {
                // Only a successful discovery schedules startIndication. The status change and
                // broadcast below happen in either case.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startIndication(ble);
                        }}, gattDelay);
                } else {
                    Log.w(TAG, "onServicesDiscovered received: " + status);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // This status tells onMtuChanged not to start discovery again if the MTU changes later
            // on this connection.
            ble.setStatus("onServicesDiscovered", "BLE_STATUS_SERVICE_DISCOVERED");
            broadcastUpdate("com.syverel.dpm.ble.ACTION_BLE_GATT_SERVICES_DISCOVERED", device);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            if(debug > 2) Log.v(TAG, "onCharacteristicRead(" + gatt + ", " + characteristic + ", " + status + ")");

            String address = gatt.getDevice().getAddress();
            BluetoothLeManager ble = getBluetoothLeManager(address, true);

            // Data is broadcast only on success, but the read time is recorded together with the
            // status either way.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate("com.syverel.dpm.ble.ACTION_BLE_DATA_AVAILABLE", gatt, characteristic);
            }

            ble.setLastCharacteristicReadTime(
                    characteristic.getUuid().toString(),
                    System.currentTimeMillis(),
                    status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            if(debug > 2) Log.v(TAG, "onCharacteristicWrite(" + gatt + ", " + characteristic + ", " + status + ")");

            String address = gatt.getDevice().getAddress();
            BluetoothLeManager ble = getBluetoothLeManager(address, true);

            // The write time and status are recorded per characteristic UUID; writes produce no
            // broadcast.
            ble.setLastCharacteristicWriteTime(
                    characteristic.getUuid().toString(),
                    System.currentTimeMillis(),
                    status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                               BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            if(debug > 2) Log.v(TAG, "onCharacteristicChanged(" + gatt + ", " + characteristic + ")");

            // Each notification or indication is broadcast as available data, with no status check
            // and no manager update.
            broadcastUpdate("com.syverel.dpm.ble.ACTION_BLE_DATA_AVAILABLE", gatt, characteristic);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            if(debug > 2) Log.v(TAG, "onDescriptorWrite(" + gatt + ", " + descriptor + ", " + status + ")");

            final BluetoothDevice device = gatt.getDevice();
            String address = device.getAddress();
            BluetoothLeManager ble = getBluetoothLeManager(address, true);
            ble.gatt = gatt;
            // BLE_STATUS_SERVICE_READY is what sendData requires, so writes become possible only
            // after this descriptor write succeeds.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                ble.setStatus("onDescriptorWrite", "BLE_STATUS_SERVICE_READY");
            } else {
                // Indications are off: the link is dropped, so that it is connected again.
                ble.setStatus("onDescriptorWrite", "BLE_STATUS_DISCONNECTING");
                gatt.disconnect();
            }

            // When the manager reports it is not initialised, its managementKey is reset to an
            // empty string on every descriptor write.
            if (!ble.isInitilized()) {
                ble.managementKey = "";
            }
            broadcastUpdate("com.syverel.dpm.ble.ACTION_BLE_DESCRIPTOR_WRITE", device);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            if(debug > 2) Log.v(TAG, "onReadRemoteRssi(" + gatt + ", " + rssi + ", " + status + ")");

            final BluetoothDevice device = gatt.getDevice();
            String address = device.getAddress();
            BluetoothLeManager ble = getBluetoothLeManager(address, true);
            ble.gatt = gatt;
            // disconnect sets rssi to -1, and that value is always replaced. Worked case: with
            // rssi -1 a reading of -60 stores -60. With rssi 127 the same reading leaves 127 in
            // place, and any other stored value is overwritten. The broadcast carries the new
            // reading in all cases.
            if(ble.rssi == -1) {
                ble.rssi = rssi;
            }
            else if(ble.rssi != 127){
                ble.rssi = rssi;
            }
            broadcastUpdate("com.syverel.dpm.ble.ACTION_BLE_READ_REMOTE_RSSI", device, rssi, ble.getStatus());
        }

        @Override
        public void onMtuChanged(final BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            if(debug > 2) Log.v("HOGE", "onMtuChanged: " + mtu);
            String address = gatt.getDevice().getAddress();

            if(gatt != null){
                BluetoothLeManager ble = getBluetoothLeManager(address, true);
                if (ble.gatt == null) {
                    ble.gatt = gatt;
                }
                // The MTU is stored for every change. The handle is filled in only if the manager
                // has none.
                ble.mtu = mtu;

                if(debug > 2) Log.v("HOGE", "ble.getStatus()=" + ble.getStatus());
                // Discovery is skipped only when the status is exactly
                // BLE_STATUS_SERVICE_DISCOVERED, so getStatus must not return null here.
                if(!ble.getStatus().equals("BLE_STATUS_SERVICE_DISCOVERED")){
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            boolean discoveryStarted = gatt.discoverServices();
                            Log.i(TAG, "Attempting to start service discovery:" + discoveryStarted);
                        }}, gattDelay);
                }
            }
        }
    };

    /**
     * GATTの記述子に値を書き込む
     * --------------------------------------------
     * Write a value to the GATT descriptor
     * @param ble BLE management class
     */
    private void startIndication(BluetoothLeManager ble) {

        // Without a handle nothing happens, and no callback will follow.
        if (ble == null || ble.gatt == null) {
            return;
        }

        BluetoothGattService service = ble.gatt.getService(UUID.fromString(serviceUuid));
        if (service != null) {
            // serviceUuid, characteristicUuid and characteristicConfigUuid are the inherited
            // fields, not sendData's parameters. Indications are enabled in two steps: local
            // delivery through setCharacteristicNotification, then the config descriptor write
            // below.
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(characteristicUuid));
            boolean indicationStatus = ble.gatt.setCharacteristicNotification(characteristic, true);
            if(debug > 2) Log.v("HOGE", "setCharacteristicNotification : " + indicationStatus);

            BluetoothGattDescriptor gattDescriptor = characteristic.getDescriptor(UUID.fromString(characteristicConfigUuid));
            gattDescriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            // The result is only logged. If the write cannot be queued, onDescriptorWrite never
            // runs and the status stays BLE_STATUS_SERVICE_DISCOVERED, so sendData keeps refusing.
            boolean writeDescriptor = ble.gatt.writeDescriptor(gattDescriptor);
            if(debug > 2) Log.v(TAG, "writeDescriptor=" + writeDescriptor);
        }
    }

    /**
     * 指定されたデバイスへ接続
     * -------------------------------------------
     * Connect to the specified device
     * @param device Device to connect to
     * @param bluetoothLeManager BLE management class to use for the device
     * @return Returns true if connection is successful
     */
    @Override
    public synchronized boolean connect(final BluetoothDevice device, BluetoothLeManager bluetoothLeManager) {

        if (device == null) {
	        Log.w("HOGE", "Device not found.  Unable to connect.");
            return false;
        }
        String address = device.getAddress();

        // Addresses that AppUtil.isDummyAddress accepts are never connected, and sendData and
        // readRemoteRssi skip them too.
        if(AppUtil.isDummyAddress(address)){
            return false;
        }
        if(debug > 2) Log.v(TAG, "connect(" + address + ")@BluetoothLeService");
        if (mBluetoothAdapter == null || FenvaDorUtil.isNullOrNone(address)) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // The supplied manager is passed with the flag true, and the result is used without a null
        // check from here on.
        BluetoothLeManager ble = getBluetoothLeManager(address, true, bluetoothLeManager);
        android.util.Log.v("TEST_CODE", "BLE.2 : " + ble.hashCode());
        // An existing handle is reused first. If gatt.connect() succeeds and discovery starts, the
        // method returns without a new connectGatt. If connect() fails, the handle is torn down
        // and false is returned, so the next call opens a fresh one. If discovery fails to start,
        // the handle is closed and execution falls through to a new connectGatt.
        if (ble.gatt != null) {
            try {
                if (ble.gatt.connect()) {
                    if(debug > 2) Log.v(TAG, "connect : ble.gatt is already connect (" + ble.gatt.getDevice() + ")");
                    if(debug > 2) {
                        if(ble.gatt.getDevice() != null){
                            Log.v(TAG, "address : " + ble.gatt.getDevice().getAddress());
                        }
                    }
                    // The status is set here directly, because on this path the handle is reused
                    // and service discovery is requested again at once.
                    if(ble.gatt.discoverServices()){
                        ble.isReadyToReadRssi = true;
                        ble.setStatus("connect with discoverServices", "BLE_STATUS_CONNECTED");
                        return true;
                    }
                    ble.gatt.disconnect();
                    ble.gatt.close();
                    ble.gatt = null;
                } else {
                    if(debug > 2) Log.v(TAG, "connect : ble.gatt is going to disconnect (" + ble.gatt.getDevice() + ")");
                    if(debug > 2) {
                        if(ble.gatt.getDevice() != null){
                            Log.v(TAG, "address : " + ble.gatt.getDevice().getAddress());
                        }
                    }
                    ble.isReadyToReadRssi = false;
                    ble.setStatus("connect with no connect", "BLE_STATUS_DISCONNECTING");
                    ble.gatt.disconnect();
                    ble.gatt.close();
                    ble.gatt = null;
                    return false;
                }
            } catch (Exception e) {
                if(debug > 2) Log.v(TAG, "connect exception : ble.gatt is going to disconnect (" + ble.gatt + ") : " + e.toString());

                // RemoteException and DeadObjectException only drop the map entry and leave the
                // handle unclosed. Other exceptions mark the device as disconnecting and close the
                // handle. In both cases the handle is cleared and execution falls through to
                // connectGatt.
                if(e instanceof RemoteException || e instanceof DeadObjectException){
                    bleMap.remove(address);
                }
                else{
                    ble.isReadyToReadRssi = false;
                    ble.setStatus("connect with exception", "BLE_STATUS_DISCONNECTING");
                    if(ble.gatt != null){
                        ble.gatt.disconnect();
                        ble.gatt.close();
                    }
                }
                ble.gatt = null;
            }
        }

        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.

        // wait up to about 3 seconds for pending connections to finish
        int count = 0;
        // Worked case: with one attempt still pending, the loop sleeps in 200 ms steps, and after
        // 16 sleeps count is 3200 > 3000, so it gives up. The method is synchronized, so connect
        // and disconnect calls from other threads wait throughout, and interrupts are ignored.
        while (true){
            if(connectList.size() == 0){
                break;
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }

            count += 200;

            if(count > 3000){
                break;
            }
        }

        // The address is added before connectGatt and removed by the next onConnectionStateChange
        // for it, which lets later connect calls wait on this attempt.
        connectList.add(address);
        ble.isReadyToReadRssi = false;
        ble.setStatus("connect with connectGatt", "BLE_STATUS_CONNECTING");
        // Every branch uses autoConnect false. Above API 26 the callbacks are delivered on
        // mHandler, and at API 26 the PHY is set without a handler. From API 23 the LE transport
        // is forced, and older versions use the plain three-argument call.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.O){
            ble.gatt = device.connectGatt(context, false, mGattCallback, BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_1M_MASK, mHandler);
        }
        else if(Build.VERSION.SDK_INT == Build.VERSION_CODES.O){
            ble.gatt = device.connectGatt(context, false, mGattCallback, BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_1M_MASK);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		    Log.v(TAG,"gatt = device.connectGatt(autoConnect = false, TRANSPORT_LE)");
            ble.gatt = device.connectGatt(context, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
		    Log.v(TAG,"gatt = device.connectGatt(autoConnect = false)");
            ble.gatt = device.connectGatt(context, false, mGattCallback);
        }

        // A fixed 200 ms pause follows each connectGatt. The true result means only that an
        // attempt was started; the outcome arrives in onConnectionStateChange.
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
        }
        return true;
    }

    /**
     * Disconnects an existing connection or cancel a pending connection.
     * The disconnection result is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    @Override
    public synchronized void disconnect(String address) {

        // The lookup uses false, and disconnect returns quietly if there is no manager or no open
        // handle.
        BluetoothLeManager ble = getBluetoothLeManager(address, false);
        if (mBluetoothAdapter == null || ble == null || ble.gatt == null) {
            if(debug > 2) Log.v(TAG, "BluetoothAdapter not initialized");
            return;
        }

        // communicate disconnect
        if(debug > 2) Log.v(TAG, "disconnect : ble.gatt is going to disconnect (" + ble.gatt.getDevice().getAddress() + ")");

        try{
            ble.isReadyToReadRssi = false;
            // Resetting rssi to -1 makes onReadRemoteRssi accept the next reading even when the
            // stored value was 127.
            ble.rssi = -1;
            ble.setStatus("disconnect", "BLE_STATUS_DISCONNECTING");
            // The handle is closed right after disconnect, and the status and map entry are
            // settled here rather than left to onConnectionStateChange.
            ble.gatt.disconnect();
            ble.gatt.close();
            ble.gatt = null;
            ble.setStatus("disconnect", "BLE_STATUS_DISCONNECTED");
            bleMap.remove(address);
        }
        catch(Exception e){
            e.printStackTrace();
            // Only DeadObjectException gets this cleanup. Other exceptions leave the manager in
            // whatever state it had reached.
            if(e instanceof DeadObjectException){
                ble.isReadyToReadRssi = false;
                ble.rssi = -1;
                ble.setStatus("disconnect exception", "BLE_STATUS_DISCONNECTED");
                ble.gatt = null;
                bleMap.remove(address);
            }
        }
    }

    /**
     * Check if it can Read RSSI and if so, Read RSSI
     * ------------------------------------------------------------
     * 利用可能なデバイスのRSSIを確認し、利用可能な場合はデバイスのRSSIへアクセスをする
     */
    @Override
    public void readRemoteRssi() {
        if(debug > 2) Log.v("HOGE", "readRemoteRssi()");

        // Each call creates a one-thread executor, and shutdown lets the queued task finish before
        // the thread ends. Entries are visited one at a time with a 100 ms pause after each, so
        // three devices take about 300 ms.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    for (Map.Entry<String, BluetoothLeManager> entry : bleMap.entrySet()) {
                        BluetoothLeManager ble = entry.getValue();
                        if (AppUtil.isDummyAddress(ble.address)) {
                            continue;
                        }
                        if(debug > 2) Log.v("HOGE", "readRemoteRssi ble : " + ble.address + ", " + ble.gatt + " : " + ble.isReadyToReadRssi);
                        // Only devices with an open handle and the ready flag are read. The flag
                        // is set on STATE_CONNECTED or a reused connect and cleared by disconnects
                        // and failed connects.
                        if (ble.gatt != null && ble.isReadyToReadRssi) {
                            try {
                                boolean rssiStatus = ble.gatt.readRemoteRssi();
                                if(rssiStatus && debug > 2) Log.v("HOGE", "readRemoteRssi readRemoteRssi is true");
                            }
                            catch(Exception e){
                                e.printStackTrace();
                                if(e instanceof DeadObjectException){
                                    ble.isReadyToReadRssi = false;
                                    ble.setStatus("readRemoteRssi exception", "BLE_STATUS_DISCONNECTED");
                                    ble.gatt = null;
                                }
                                else{
                                    ble.gatt.disconnect();
                                    ble.gatt.close();
                                }
                                // After any failure the device is removed from the map, so it is
                                // skipped in later rounds until connected again.
                                bleMap.remove(ble.address);
                            }
                        }
                        Thread.sleep(100);
                    }
                } catch (Exception e) {
                }
            }
        });
        executor.shutdown();
    }

    /**
     * Send data to the device
     * ------------------------------------
     * データをデバイスに送信
     * @return Returns true if data delivery request was successful
     */
    @Override
    public boolean sendData(String address, byte[] data, String strData, String serviceUuid, String characteristicUuid) {
        if (AppUtil.isDummyAddress(address)) {
            return false;
        }
        try {
            // The payload is logged decoded as UTF-8 only when debug is above 0. Decoding or
            // logging errors are ignored so they never stop the send.
            if(debug>0) {
                if(data == null){
                    Log.v(TAG, "sendData#" + address + " : [null][" + strData + "]");
                }
                else {
                    Log.v(TAG, "sendData#" + address + " : [" + new String(data, "UTF-8") + "][" + strData + "]");
                }
            }
        } catch (Exception e) {
        }

        // The guards below run in order and each returns false: no manager, no handle, not a
        // target, not BLE_STATUS_SERVICE_READY, then no service or characteristic.
        BluetoothLeManager ble = getBluetoothLeManager(address, false);
        if(debug > 2) Log.v("HOGE", "ble=" + ble);
        if (ble == null) {
            return false;
        }

        if(debug > 2) Log.v("HOGE", "ble=" + ble +  " : " + ble.gatt);
        if (ble.gatt == null) {
            return false;
        }

        if(debug > 2) Log.v("HOGE", "ble.isTarget=" + ble.isTarget());
        if (!ble.isTarget()) {
            return false;
        }

        if(debug > 2) Log.v("HOGE", "ble.status=" + ble.getStatus());
        if (!"BLE_STATUS_SERVICE_READY".equals(ble.getStatus())) {
            return false;
        }

        // The UUID parameters here shadow the inherited fields, so sendData can write to a
        // characteristic other than the one used for indications.
        BluetoothGattService service = ble.gatt.getService(UUID.fromString(serviceUuid));
        if(debug > 2) Log.v(TAG, "myService=" + service);
        if (service == null) {
            return false;
        }
        if(debug > 3){
            List<BluetoothGattCharacteristic> characteristicList = service.getCharacteristics();
            if(characteristicList == null){
                Log.v("HOGE", "myService.getCharacteristics is null");
            }
            else{
                for(int i = 0; i < characteristicList.size(); i++){
                    Log.v("HOGE", "myService.getCharacteristics(" + i + ")=" + characteristicList.get(i).getUuid().toString());
                }
            }
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(characteristicUuid));
        if(debug > 2) Log.v(TAG, "characteristic=" + characteristic);
        if (characteristic == null) {
            return false;
        }

        // The properties are only logged; no write is refused because of them.
        int charaProp = characteristic.getProperties();
        if(debug > 2) {
            if ((charaProp & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
                Log.v("HOGE", "PROPERTY_READ enabled");
            }
            if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                Log.v("HOGE", "PROPERTY_NOTIFY enabled");
            }
        }
        // With strData null or empty, data is written at once and automatic commands are turned
        // off. Otherwise strData is recorded and the last write time reset. If data is null, no
        // GATT write happens and automatic commands are turned on. If data is present, it is
        // written at once as well.
        if (FenvaDorUtil.isNullOrNone(strData)) {
            characteristic.setValue(data);

            ble.setAutoCommand(false);
            ble.write(data);

            // The write result is only logged, and in the other branch it is not read at all. A
            // true return therefore means the guards passed, not that the write was delivered.
            boolean writeStatus = ble.gatt.writeCharacteristic(characteristic);
            if(debug > 2) Log.v(TAG, "writeCharacteristic result : " + writeStatus);

        } else {
            if (data != null) {
                characteristic.setValue(data);
            }
            ble.write(strData);
            ble.resetLastWriteTime();
            if (data == null) {
                ble.setAutoCommand(true);
            } else {
                ble.gatt.writeCharacteristic(characteristic);
            }
        }
        return true;
    }

    /******************************************************************************************/

    @Override
    public void destroy() {

        // Each handle is closed without a disconnect call and its status set to
        // BLE_STATUS_DISCONNECTED. An exception on one entry is swallowed so the remaining handles
        // are still closed.
        try {
            for (Map.Entry<String, BluetoothLeManager> entry : bleMap.entrySet()) {
                BluetoothLeManager ble = entry.getValue();
                try {

                    if (ble.gatt != null) {
                        if(debug > 2) Log.v(TAG, "onDestroy : ble.gatt is going to disconnect (" + ble.gatt.getDevice().getAddress() + ")");
                        ble.setStatus("onDestroy", "BLE_STATUS_DISCONNECTED");
                        ble.gatt.close();
                    }

                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
        // The map is cleared after the loop. The managers keep their closed handles, but this
        // class no longer reaches them.
        bleMap.clear();
    }

}
