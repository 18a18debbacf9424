/*
 * Stand-in for the meters, on Robolectric's Bluetooth shadows, for the tests and the start
 * command; it is no part of the app. It switches the phone's Bluetooth LE on, advertises the
 * stand-in meters to the app's LE scan (name, address, the service UUID of the app's resources),
 * and on connectGatt serves their GATT table: the connection, MTU, service discovery and
 * indication steps run through the app's own BluetoothGattCallback, and each write to the command
 * characteristic is answered by the Meter as indications on it.
 */
package standin.meter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowPackageManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class MeterStandIn {

    /** Advertisements go out one meter at a time, further apart than the app's 1.5 s scan window. */
    private static final long ADVERTISING_INTERVAL = 1600;
    /** A meter confirms a write over the air a moment after it was made, not within the call. */
    private static final long WRITE_CONFIRMATION = 5;
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BluetoothAdapter adapter;
    private final UUID service, characteristic, config, otaService, otaControl, otaData;
    private final List<Meter> meters = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int next;
    private boolean stopped;

    /**
     * Switches Bluetooth LE on and brings up one meter of each stand-in model, with the UUIDs of
     * the app's string resources service_uuid, characteristic_uuid, characteristic_config_uuid and
     * (when present) ota_service_uuid, ota_control_characteristic_uuid, ota_data_characteristic_uuid.
     * Call it before the app's connection manager is created (before StartActivity starts).
     */
    public static MeterStandIn install(Context context) {
        MeterStandIn standIn = new MeterStandIn(context, uuid(context, "service_uuid"), uuid(context, "characteristic_uuid"),
                uuid(context, "characteristic_config_uuid"), uuid(context, "ota_service_uuid"),
                uuid(context, "ota_control_characteristic_uuid"), uuid(context, "ota_data_characteristic_uuid"));
        String[] models = {"CM3286-01", "CM4001", "FT3425", "BT3554", "SV1001", "SV2001", "SV3001"};
        for (int i = 0; i < models.length; i++) {
            standIn.add(new Meter(models[i], String.format("%09d", 240100001 + i), String.format("C0:FF:EE:00:00:%02X", i + 1)));
        }
        return standIn;
    }

    private static UUID uuid(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        try {
            return id == 0 ? null : UUID.fromString(context.getString(id));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public MeterStandIn(Context context, UUID service, UUID characteristic, UUID config, UUID otaService, UUID otaControl, UUID otaData) {
        if (service == null || characteristic == null) {
            throw new IllegalStateException("service_uuid and characteristic_uuid must be UUIDs");
        }
        this.service = service;
        this.characteristic = characteristic;
        this.config = config != null ? config : CCCD;
        this.otaService = otaService;
        this.otaControl = otaControl;
        this.otaData = otaData;
        adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        ((ShadowBluetoothAdapter) Shadow.extract(adapter)).setEnabled(true);
        ((ShadowPackageManager) Shadow.extract(context.getPackageManager())).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        handler.postDelayed(this::advertise, ADVERTISING_INTERVAL);
    }

    public Meter add(final Meter meter) {
        meters.add(meter);
        BluetoothDevice device = adapter.getRemoteDevice(meter.address);
        ((ShadowBluetoothDevice) Shadow.extract(device)).setGattConnectionInterceptor(gatt -> serve(meter, gatt));
        return meter;
    }

    public List<Meter> meters() {
        return meters;
    }

    public Meter meter(String model) {
        for (Meter m : meters) if (m.model.equals(model)) return m;
        return null;
    }

    /** Stops advertising; links that are up or coming up stay until the app drops them. */
    public void stop() {
        stopped = true;
    }

    // ---------------------------------------------------------------- scan

    private void advertise() {
        if (stopped) return;
        handler.postDelayed(this::advertise, ADVERTISING_INTERVAL);
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null || meters.isEmpty()) return;
        for (int tried = 0; tried < meters.size(); tried++) {
            Meter meter = meters.get(next++ % meters.size());
            if (meter.isConnected()) continue;
            BluetoothDevice device = adapter.getRemoteDevice(meter.address);
            ((ShadowBluetoothDevice) Shadow.extract(device)).setName(meter.name);
            ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement(meter)),
                    -50 - (next % 20), SystemClock.elapsedRealtimeNanos());
            for (ShadowBluetoothLeScanner.ScanParams scan : ((ShadowBluetoothLeScanner) Shadow.extract(scanner)).getActiveScans()) {
                if (scan.scanCallback() != null && matches(scan.scanFilters(), result)) {
                    scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }
            return;
        }
    }

    private static boolean matches(List<ScanFilter> filters, ScanResult result) {
        if (filters == null || filters.isEmpty()) return true;
        for (ScanFilter f : filters) if (f.matches(result)) return true;
        return false;
    }

    /** Flags, the complete list of 128-bit service UUIDs, and the complete local name. */
    private byte[] advertisement(Meter meter) {
        UUID uuid = meter.recovery && otaService != null ? otaService : service;
        byte[] name = meter.name.getBytes(StandardCharsets.UTF_8);
        ByteBuffer b = ByteBuffer.allocate(3 + 18 + 2 + name.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 2).put((byte) 0x01).put((byte) 0x06);
        b.put((byte) 17).put((byte) 0x07).putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits());
        b.put((byte) (name.length + 1)).put((byte) 0x09).put(name);
        return b.array();
    }

    // ---------------------------------------------------------------- GATT

    /** Runs inside the app's connectGatt: the link comes up, and then the meter's table can be discovered. */
    private void serve(Meter meter, BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        Relay relay = new Relay(meter, gatt, shadow.getGattCallback());
        shadow.setGattCallback(relay);
        List<BluetoothGattService> table = new ArrayList<>();
        if (!meter.recovery) {
            BluetoothGattService commands = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic c = characteristic(characteristic,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE);
            c.addDescriptor(new BluetoothGattDescriptor(config,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            commands.addCharacteristic(c);
            table.add(commands);
            shadow.allowCharacteristicNotification(c);
        }
        if (otaService != null && otaControl != null && otaData != null) {
            BluetoothGattService ota = new BluetoothGattService(otaService, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            ota.addCharacteristic(characteristic(otaControl, 0));
            ota.addCharacteristic(characteristic(otaData, 0));
            table.add(ota);
        }
        shadow.setRssi(-55);
        handler.postDelayed(() -> {
            for (BluetoothGattService s : table) shadow.addDiscoverableService(s);
            shadow.notifyConnection(meter.address);
        }, 50);
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        return new BluetoothGattCharacteristic(uuid, properties | BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
    }

    /** Sits between the shadow and the app's callback: passes every event on, feeds the meter. */
    private final class Relay extends BluetoothGattCallback implements Meter.Link {
        private final Meter meter;
        private final BluetoothGatt gatt;
        private final BluetoothGattCallback app;
        private int mtu = 23;

        Relay(Meter meter, BluetoothGatt gatt, BluetoothGattCallback app) {
            this.meter = meter;
            this.gatt = gatt;
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                meter.connected(this);
            } else {
                meter.disconnected();
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            this.mtu = Math.min(mtu, 517);
            app.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            app.onReadRemoteRssi(g, rssi, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            app.onCharacteristicChanged(g, c);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] written = c.getValue() == null ? new byte[0] : c.getValue().clone();
            UUID uuid = c.getUuid();
            long made = System.currentTimeMillis();
            handler.postDelayed(() -> {
                if (!alive()) return;
                // the looper's 5 ms may take no time on the clock that the app stamps the
                // confirmation with, while over the air it always does: the app's update tasks
                // wait for a write time later than the one they read before writing
                while (System.currentTimeMillis() <= made) Thread.yield();
                app.onCharacteristicWrite(g, c, status);
                if (uuid.equals(characteristic)) {
                    byte[] reply = meter.answer(written);
                    if (reply != null) send(reply);
                } else if (uuid.equals(otaControl) || uuid.equals(otaData)) {
                    meter.ota(uuid.equals(otaControl), written);
                }
            }, WRITE_CONFIRMATION);
        }

        /** Indications of at most MTU − 3 bytes each, shortly after the write that asked. */
        @Override
        public void send(byte[] bytes) {
            int size = Math.max(20, mtu - 3);
            for (int from = 0, i = 0; from < bytes.length; from += size, i++) {
                byte[] chunk = Arrays.copyOfRange(bytes, from, Math.min(bytes.length, from + size));
                handler.postDelayed(() -> {
                    if (!alive()) return;
                    BluetoothGattCharacteristic c = characteristic(characteristic, BluetoothGattCharacteristic.PROPERTY_INDICATE);
                    c.setValue(chunk);
                    app.onCharacteristicChanged(gatt, c);
                }, 20 + i);
            }
        }

        @Override
        public boolean alive() {
            ShadowBluetoothGatt shadow = Shadow.extract(gatt);
            return shadow.isConnected() && !shadow.isClosed();
        }

        /** The meter ends the link itself (reboot). */
        @Override
        public void drop(long delayMs) {
            handler.postDelayed(() -> {
                ShadowBluetoothGatt shadow = Shadow.extract(gatt);
                if (shadow.isConnected()) {
                    shadow.notifyDisconnection(meter.address);
                } else {
                    meter.disconnected();
                }
            }, delayMs);
        }
    }
}
