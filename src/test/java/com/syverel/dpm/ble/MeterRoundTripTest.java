package com.syverel.dpm.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;
import com.syverel.dpm.dao.ChannelValue;
import com.syverel.dpm.dao.DeviceManager;
import com.syverel.dpm.firmware.DeviceHprgUpdateTask;
import com.syverel.dpm.firmware.DeviceUpdateConnectionDriver;
import com.syverel.dpm.func.StandInMeters;
import com.syverel.dpm.func.event.EventStartConnectionDriver;
import com.syverel.dpm.func.hidset.HidSetGetSyncTask;
import com.syverel.dpm.func.hidset.HidSetUtil;
import com.syverel.dpm.func.logging.LoggingConnectionDriver;
import com.syverel.dpm.func.measure.MeasureConnectionDriver;
import com.syverel.dpm.func.memorydownload.MemoryDownloadConnectionDriver;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.meter.Meter;

/**
 * Round trips through the app's own connection manager to a stand-in meter: each command goes out
 * through a function's connection driver as its screen sets it, and the reply is checked by what the
 * app's parsing makes of it. Harmonic, wave, vector, energy check, battery and event recording run
 * on the stand-in in their function tests and are left out here.
 */
@RunWith(RobolectricTestRunner.class)
public class MeterRoundTripTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /** What the manager hands its listener, each with the command last written to the meter. */
    private final List<Object[]> heard = Collections.synchronizedList(new ArrayList<>());
    private GennectCrossConnectionManager manager;
    private GennectCrossConnectionDriver driver;
    private Meter meter;
    private String key;

    /** The registered meter of this model and the manager as a function screen gets it. */
    private List<KeyValueEntry> connect(String model) {
        meter = StandInMeters.register(model);
        key = meter.model + "#" + meter.serial;
        List<KeyValueEntry> devices = AppUtil.getDevices(app, false);
        manager = GennectCrossConnectionManager.getInstance(app, this::listen, devices);
        return devices;
    }

    private void listen(Map<String, ?> report) {
        BluetoothLeManager ble = manager == null ? null : manager.getBluetoothLeManager(meter.address);
        KeyValueEntry last = ble == null ? null : ble.getLastCommandListEntry();
        heard.add(new Object[]{report, last == null ? "" : last.value});
    }

    /** Hands the manager this driver, as the screens do. */
    private void use(GennectCrossConnectionDriver driver, List<KeyValueEntry> devices) {
        this.driver = driver;
        driver.initBluetoothLeList(devices);
        manager.setGennectCrossConnectionDriver(driver);
    }

    /**
     * Sets the driver's command and runs the manager until the driver reports the meter's reply to
     * it under the given task mode; returns what it reports for the meter (text or entry).
     */
    private Object ask(String command, String taskMode) {
        driver.setCommand(command);
        heard.clear();
        for (int waited = 0; waited < 60000; waited += 100) {
            StandInMeters.run(100);
            for (Object[] h : heard.toArray(new Object[0][])) {
                Map<?, ?> report = (Map<?, ?>) h[0];
                String sent = (String) h[1];
                Map<?, ?> result = report.get("RESULT") instanceof Map ? (Map<?, ?>) report.get("RESULT") : Map.of();
                // the update drivers key their results by address, the others by the meter's key
                Object reply = result.containsKey(key) ? result.get(key) : result.get(meter.address);
                if (taskMode.equals(report.get("TASK_MODE")) && reply != null && (sent.equals(command) || sent.startsWith(command + " "))) {
                    return reply;
                }
            }
        }
        throw new AssertionError("no " + taskMode + " for " + command.trim());
    }

    private static String text(Object reply) {
        return reply instanceof KeyValueEntry ? ((KeyValueEntry) reply).optionText : (String) reply;
    }

    /** The channels of a measurement reply as the app reads them (AppUtil.initDeviceEntry). */
    private static List<ChannelValue> channels(Object reply) {
        List<String[]> rows = AppUtil.parseMeasurementText(text(reply));
        int count = FenvaDorUtil.s2i(rows.remove(0)[0], 0);
        List<ChannelValue> values = new ArrayList<>();
        for (int i = 0; i < count; i++) values.add(new ChannelValue(rows.get(i)));
        return values;
    }

    private static String segment(Object reply) {
        return AppUtil.parseMeasurementText(text(reply)).get(0)[1];
    }

    private static List<String> units(List<ChannelValue> values) {
        List<String> units = new ArrayList<>();
        for (ChannelValue v : values) units.add(v.unit);
        return units;
    }

    /** Identification, readings with and without channels, the HOLD command, and logging. */
    @Test
    public void identifiesMeasuresHoldsAndLogs() throws Exception {
        List<KeyValueEntry> devices = connect("CM3286-01");
        MeasureConnectionDriver measure = new MeasureConnectionDriver(manager);
        use(measure, devices);

        List<ChannelValue> all = channels(ask(":BLE:QMEAS?\r\n", "TASK_MODE_BLE_DATA_RECEIVED"));
        assertEquals(List.of("V", "A", "Hz", "W"), units(all));
        assertEquals(230, all.get(0).actualValue.doubleValue(), 4);
        assertEquals(3300, all.get(3).actualValue.doubleValue(), 1000);
        // the meter's *IDN? reply gave the connection its key
        BluetoothLeManager ble = manager.getBluetoothLeManager(meter.address);
        assertTrue(ble.isInitilized());
        assertEquals(key, ble.managementKey);
        assertEquals(List.of("A"), units(channels(ask(":BLE:QMEAS? 2\r\n", "TASK_MODE_BLE_DATA_RECEIVED"))));

        DeviceManager catalogue = new DeviceManager(app);
        measure.setHoldTargetManagementKey(List.of(key));
        assertEquals("OK", text(ask(":BLE:HOLD 1\r\n", ":BLE:HOLD 1\r\n")).trim());
        Object held = ask(":BLE:QMEAS?\r\n", "TASK_MODE_BLE_DATA_RECEIVED");
        assertTrue(catalogue.hasHoldSegment(meter.model, segment(held)));
        StandInMeters.run(3000);
        assertEquals(channels(held).get(0).value, channels(ask(":BLE:QMEAS?\r\n", "TASK_MODE_BLE_DATA_RECEIVED")).get(0).value);
        assertEquals("OK", text(ask(":BLE:HOLD 0\r\n", ":BLE:HOLD 0\r\n")).trim());
        assertFalse(catalogue.hasHoldSegment(meter.model, segment(ask(":BLE:QMEAS?\r\n", "TASK_MODE_BLE_DATA_RECEIVED"))));

        // the logging screen hands each meter its channels and starts it with :BLE:LSTART
        devices.get(0).optionText = "1,3";
        use(new LoggingConnectionDriver(manager), devices);
        assertEquals(List.of("V", "Hz"), units(channels(ask(":BLE:LMEAS?", "TASK_MODE_BLE_DATA_RECEIVED"))));
        driver.sendCommand(":BLE:LSTOP\r\n", true);
        StandInMeters.run(1000);
        assertEquals("0,", text(ask(":BLE:LMEAS?", "TASK_MODE_BLE_DATA_RECEIVED")).trim());

        use(new GennectCrossConnectionDriver(manager), devices);
        String commandVersion = text(ask(":BLE:CMD:VER?\r\n", "TASK_MODE_BLE_DATA_RECEIVED")).trim();
        assertTrue(AppUtil.getBigDecimal(commandVersion, BigDecimal.ZERO).compareTo(AppUtil.CHECK_BLE_CMD_VER) >= 0);
        assertTrue(HidSetUtil.isHidSetSupported(text(ask(":BLE:FIRM:VER?\r\n", "TASK_MODE_BLE_DATA_RECEIVED")).trim()));
    }

    /**
     * The meter's memory, downloaded as one list of records, and refused while the meter records
     * events. Event recording and its import run on the stand-in in EventRecordingTest.
     */
    @Test
    public void downloadsTheMemoryButNotWhileRecordingEvents() {
        List<KeyValueEntry> devices = connect("CM4001");
        MemoryDownloadConnectionDriver memory = new MemoryDownloadConnectionDriver(manager);
        memory.setTargetManagementKey(key);
        use(memory, devices);
        // the screen asks *IDN? first: a meter answers the memory commands once its key is known again
        Map<?, ?> identity = AppUtil.getDevice(meter.address, text(ask("*IDN?\r\n", "TASK_MODE_BLE_DATA_RECEIVED")));
        assertEquals(key, BluetoothLeManager.createManagementKey(identity));
        assertEquals("READY", text(ask(":HOK:STAT?\r\n", ":HOK:STAT?\r\n")).trim());
        meter.storeMemory();
        int size = FenvaDorUtil.s2i(text(ask(":BLE:MEM:SIZE?\r\n", ":BLE:MEM:SIZE?\r\n")).trim(), -1);
        assertEquals(4, size);
        memory.setMemSize(size);
        // three lines a record, as MemoryDownloadSelectDeviceActivity reads them
        String[] lines = FenvaDorUtil.getStrings(text(ask(":BLE:MEM:DL?\r\n", ":BLE:MEM:DL?\r\n")).trim(), "\r\n");
        assertEquals(3 * size, lines.length);
        for (int i = 0; i < lines.length; i += 3) {
            assertEquals(List.of("A", "Hz"), units(channels(lines[i] + "\r\n" + lines[i + 1])));
            assertEquals(14, FenvaDorUtil.getStrings(lines[i + 2], ",")[1].length());
        }
        assertEquals("OK", text(ask(":BLE:DLCANCEL\r\n", ":BLE:DLCANCEL\r\n")).trim());

        use(new EventStartConnectionDriver(manager), devices);
        assertEquals("OK", text(ask(":BLE:EVT:THRESH 20,,A,>,1\r\n", ":BLE:EVT:THRESH ")).trim());
        assertEquals("OK", text(ask(":BLE:EVT:START 0\r\n", ":BLE:EVT:START ")).trim());
        use(memory, devices);
        assertEquals("BUSY", text(ask(":HOK:STAT?\r\n", ":HOK:STAT?\r\n")).trim());
    }

    /**
     * The HID module's setting read back, and the meter's firmware written block by block with its
     * checksums: written once, the meter then tells the update to skip it.
     */
    @Test
    public void readsTheHidSettingAndUpdatesTheFirmware() throws Exception {
        List<KeyValueEntry> devices = connect("CM3286-01");
        DeviceUpdateConnectionDriver update = new DeviceUpdateConnectionDriver(manager);
        update.setTargetAddress(meter.address);
        use(update, devices);
        ask("*IDN?\r\n", "TASK_MODE_BLE_DATA_RECEIVED");
        BluetoothLeManager ble = manager.getBluetoothLeManager(meter.address);

        new HidSetGetSyncTask(this::listen, manager, ble).execute();
        Map<?, ?> hid = await(r -> HidSetGetSyncTask.MY_TASK_MODE.equals(r.get("TASK_MODE")) && "".equals(r.get("URI")));
        assertEquals("TASK_COMPLETED", hid.get("RESULT"));
        Map<String, String> setting = HidSetUtil.parseHidSetResult((String) ((Map<?, ?>) hid.get("EXTRA")).get("#HIDSET?\r\n"));
        assertEquals("yes", setting.get("value_unit"));
        assertEquals("2C", setting.get("value_separator"));
        manager.setTaskCompleteListener(this::listen);

        // an .hprg file of one block (name at 80, type at 96) of four 256-byte pages (page size at
        // 100-101) from byte 128 (at 102-105) to byte 1151 (at 106-109)
        byte[] file = new byte[128 + 1024];
        System.arraycopy("CM3286V103".getBytes(StandardCharsets.US_ASCII), 0, file, 48, 10);
        file[64] = 1;
        System.arraycopy("MAIN".getBytes(StandardCharsets.US_ASCII), 0, file, 80, 4);
        file[96] = 2;
        file[100] = 1;
        file[105] = (byte) 128;
        file[108] = 4;
        file[109] = 127;
        for (int i = 128; i < file.length; i++) file[i] = (byte) (i * 7);
        File hprg = new File(app.getFilesDir(), "CM3286V103.hprg");
        Files.write(hprg.toPath(), file);
        update.setCommand("COMMAND_DEVICE_FIRMWARE_UPDATE");
        String service = app.getString(R.string.service_uuid), characteristic = app.getString(R.string.characteristic_uuid);
        new DeviceHprgUpdateTask(this::listen, manager, meter.address, hprg.getPath(), service, characteristic, "device_list").execute();
        // after the last page's checksum and the end byte are acknowledged the task reports -1
        Map<?, ?> written = await(r -> "WRITING_DATA".equals(r.get("RESULT")) && String.valueOf(r.get("URI")).startsWith("-1/")
                || "TASK_ERROR".equals(r.get("RESULT")));
        assertEquals(String.valueOf(written.get("ERROR")), "WRITING_DATA", written.get("RESULT"));
        assertEquals(1024, meter.firmwareBytes());

        heard.clear();
        new DeviceHprgUpdateTask(this::listen, manager, meter.address, hprg.getPath(), service, characteristic, "device_list").execute();
        Map<?, ?> again = await(r -> DeviceHprgUpdateTask.MY_TASK_MODE.equals(r.get("TASK_MODE")) && r.get("RESULT").toString().startsWith("TASK_"));
        assertEquals("TASK_COMPLETED", again.get("RESULT"));
        assertEquals(1024, meter.firmwareBytes());
    }

    /** A registered meter that answers from another address stays in the device list, at that address. */
    @Test
    public void keepsARegisteredMeterThatAnswersFromANewAddress() {
        meter = StandInMeters.register("CM4001");
        key = meter.model + "#" + meter.serial;
        AppUtil.setDeviceList(app, new ArrayList<>(List.of(AppUtil.getDevice("C0:FF:EE:00:01:09", "SYVEREL," + meter.model + "," + meter.serial + ",V1.02"))));
        List<KeyValueEntry> devices = AppUtil.getDevices(app, false);
        manager = GennectCrossConnectionManager.getInstance(app, this::listen, devices);
        use(new GennectCrossConnectionDriver(manager), devices);
        ask("*IDN?\r\n", "TASK_MODE_BLE_DATA_RECEIVED");
        StandInMeters.run(1000);

        List<KeyValueEntry> saved = AppUtil.getDevices(app, false);
        assertEquals(1, saved.size());
        assertEquals(meter.address, saved.get(0).optionMap.get("address"));
    }

    /** Runs the looper, with real time passing for the app's own worker threads, until a wanted report arrives. */
    private Map<?, ?> await(Predicate<Map<?, ?>> wanted) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            StandInMeters.run(100);
            for (Object[] h : heard.toArray(new Object[0][])) {
                if (wanted.test((Map<?, ?>) h[0])) return (Map<?, ?>) h[0];
            }
        }
        throw new AssertionError("timed out");
    }
}
