/*
 * Stand-in for one Bluetooth LE electrical meter, for the tests and the start command; it is no
 * part of the app. MeterStandIn puts it on Robolectric's Bluetooth shadows. It keeps the state a
 * meter has (readings that change with time, HOLD, logging, memory, event recording, harmonic and
 * wave capture, energy integration, battery tester memory and tables, HID settings, firmware
 * blocks) and computes the answer to every text or binary command from that state, in the formats
 * the app's parsing code reads.
 */
package standin.meter;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class Meter {

    /** Where a connected meter's answers go; MeterStandIn provides it while a link is up. */
    interface Link {
        void send(byte[] bytes);

        void drop(long delayMs);

        boolean alive();
    }

    /** Memory units of the battery tester, in the order the app uses. */
    static final String UNITS = "ABCDEFGHJLNP";

    public final String model;
    public final String serial;
    public final String address;
    String name;
    String version = "V1.02";
    String firmware = "1.02";
    String bleFirmware = "2.20";

    private final Channel[] channels;
    private final int shown;
    private final long born = System.currentTimeMillis();
    private final long bornUptime = SystemClock.uptimeMillis();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Link link;
    private int reads;

    // display and keys
    private boolean held;
    private double[] heldValues;
    private boolean holdPressed;
    private boolean logging;
    private long clockOffset;

    // memory: simple records (SIZE?/DL?) or numbered memories (LIST?/QDL/LDL)
    private final List<long[]> records = new ArrayList<>();
    private final TreeMap<Integer, long[]> memories = new TreeMap<>();

    // event recording
    private int eventStat;
    private String[] thresh = {"30.0", "", "A", ">", "0", "1", "0", "", ""};
    private long eventStart;
    private int eventSeconds;
    private int evaluated;
    private final List<int[]> events = new ArrayList<>();
    private int[] openEvent;

    // harmonic and wave
    private boolean harmonic;
    private String harmonicFunction = "IHARM";
    private String range = "x1";
    private int inrushCount = 2;

    // energy check
    private final int[][] meterParams = new int[11][];
    private int meterNumber = 1;
    private long energyStart;
    private long energyStop;

    // HID module
    private boolean hidCommandMode;
    private String hidSet = "0,2C,0D";

    // battery tester
    private boolean memOn;
    private String measAuto = "0";
    private int pushCount;
    private int unit;
    private final Map<String, long[]> batteryMemory = new TreeMap<>();
    private final Map<Integer, byte[]> compTables = new TreeMap<>();
    private final Map<Integer, byte[]> profileTables = new TreeMap<>();
    private final Map<Integer, byte[]> profileData = new TreeMap<>();
    private Map<Integer, byte[]> receiving;
    private int receiveNumber;
    /** The comparator table selected on the tester: each measurement is judged by it. */
    private int compTable = 1;
    private int guide;
    private int guideBattery;
    private final Runnable push = new Runnable() {
        public void run() {
            pushBattery();
        }
    };

    // firmware update
    private boolean updating;
    private boolean blockData;
    private long blockSum;
    private long received;
    private final Map<String, String> installed = new HashMap<>();
    private final Map<String, String> asked = new HashMap<>();
    private String target;
    /** Bytes of a block as the meter checksums it: its :HOK:UPDATE:PARAM? size, or a target's flash page. */
    private static final int BLOCK = 2048, TARGET_PAGE = 256;
    private int blockSize, blockBytes;
    boolean recovery;
    long otaBytes;
    private final ByteArrayOutputStream otaImage = new ByteArrayOutputStream();

    public Meter(String model, String serial, String address) {
        this.model = model;
        this.serial = serial;
        this.address = address;
        this.name = model;
        switch (model) {
            case "CM3286-01": // clamp power meter: remote harmonic, wave, numbered memories
                channels = new Channel[]{ch(230, 3, 17, 1, "", "V", "4"), ch(15, 4, 23, 2, "", "A", "4"),
                        ch(50, 0.05, 13, 2, "", "Hz", "0"), ch(3.3, 0.9, 23, 3, "k", "W", "0")};
                memories.put(1, new long[]{1, 3, born - 3600_000L});
                memories.put(2, new long[]{2, 6, born - 7200_000L, 10});
                break;
            case "CM4001": // AC clamp: event recording, harmonic over BLE, simple memory
                channels = new Channel[]{ch(12, 3, 23, 2, "", "A", "1"), ch(50, 0.05, 13, 2, "", "Hz", "0")};
                for (int i = 3; i > 0; i--) records.add(new long[]{born - i * 600_000L});
                bleFirmware = "2.20";
                break;
            case "FT3425": // lux meter
                channels = new Channel[]{ch(500, 40, 19, 0, "", "lx", "0")};
                bleFirmware = "2.10";
                break;
            case "SV1001": // PV multimeter with its own comparator
                channels = new Channel[]{ch(600, 15, 29, 1, "", "V", "5"), ch(8, 1, 31, 2, "", "A", "5")};
                channels[0].status2 = "1000<";
                break;
            case "SV2001": // phase sequence meter; the phase angles follow the line voltages (angles())
                channels = new Channel[]{ch(200, 2, 17, 1, "", "V", "4"), ch(201, 2, 19, 1, "", "V", "4"),
                        ch(199, 2, 23, 1, "", "V", "4"), ch(50, 0.05, 13, 2, "", "Hz", "0"), ch(0.8, 0.2, 29, 1, "", "%", "0")};
                String[] phases = {"RS", "ST", "TR", "FREQ", "Vunb"};
                for (int i = 0; i < phases.length; i++) channels[i].status1 = phases[i];
                break;
            case "SV3001": // energy check clamp
                channels = new Channel[]{ch(10, 2, 23, 2, "", "A", "4"), ch(2.2, 0.3, 23, 3, "k", "W", "0"),
                        ch(0, 0, 1, 2, "", "Wh", "0"), ch(0, 0, 1, 1, "", "s", "0")};
                for (int n = 1; n <= 10; n++) meterParams[n] = new int[]{300 * n, 1};
                break;
            case "BT3554": // battery tester; channels 4.. are filled per measurement
                channels = new Channel[]{ch(2.45, 0.2, 37, 2, "m", "\u03A9", "0"), ch(3.85, 0.05, 41, 3, "", "V", "0"),
                        ch(25, 1, 61, 1, "", "\u00B0C", "0")};
                channels[0].status2 = "30m\u03A9";
                channels[1].status2 = "6V";
                compTables.put(1, pack(new long[][]{{1, 2}, {250, 15}, {280, 15}, {0, 2}, {3600, 14}, {0, 8}}, 7));
                for (int n = 1; n <= 3; n++) batteryMemory.put("A" + n, batteryRecord(born - n * 60_000L));
                break;
            default:
                throw new IllegalArgumentException("no stand-in for model " + model);
        }
        shown = channels.length;
    }

    /** A reading that follows base + amp·sin(2πt/period), shown with the given decimals. */
    static final class Channel {
        double base, amp, period;
        int decimals;
        String si, unit, function, status1 = "", status2 = "";
    }

    private static Channel ch(double base, double amp, double period, int decimals, String si, String unit, String function) {
        Channel c = new Channel();
        c.base = base;
        c.amp = amp;
        c.period = period;
        c.decimals = decimals;
        c.si = si;
        c.unit = unit;
        c.function = function;
        return c;
    }

    // ---------------------------------------------------------------- keys a person presses

    /** HOLD key: freezes or releases the display; the next reading reports the press. */
    public synchronized void pressHold() {
        setHeld(!held);
        holdPressed = true;
    }

    /** MEMORY key: stores the present reading in the meter's memory. */
    public synchronized void storeMemory() {
        records.add(new long[]{now()});
        int no = memories.isEmpty() ? 1 : memories.lastKey() + 1;
        memories.put(no, new long[]{1, 1, now()});
        if (model.equals("BT3554")) batteryMemory.put(UNITS.charAt(unit) + String.valueOf(nextSlot(unit)), batteryRecord(now()));
    }

    /** Restarts the meter in its Bluetooth module's OTA (recovery) mode, named "OTA". */
    public synchronized void recoveryMode() {
        recovery = true;
        name = "OTA";
        if (link != null) link.drop(0);
    }

    public synchronized int eventCount() {
        evaluateEvents();
        return events.size() + (openEvent == null ? 0 : 1);
    }

    // ---------------------------------------------------------------- the link

    synchronized void connected(Link link) {
        this.link = link;
        hidCommandMode = false;
    }

    synchronized void disconnected() {
        link = null;
        handler.removeCallbacks(push);
    }

    synchronized boolean isConnected() {
        return link != null && link.alive();
    }

    /** Answers one write to the command characteristic; null when the meter says nothing. */
    synchronized byte[] answer(byte[] data) {
        String text = new String(data, StandardCharsets.UTF_8);
        boolean command = (text.startsWith(":") || text.startsWith("*") || text.startsWith("#")) && text.endsWith("\r\n");
        if (!command && text.equals("+++")) {
            hidCommandMode = true;
            return null;
        }
        if (!command && receiving != null) {
            // thresholds come in the order of their numbers; a profile carries its number in bits 1-8
            receiving.put(receiving == compTables ? receiveNumber++ : (data[0] & 0x7f) << 1 | (data[1] & 0xff) >> 7, data.clone());
            return ascii("OK");
        }
        if (!command && updating) {
            return firmwareData(data);
        }
        if (!command) {
            return null;
        }
        receiving = null;
        String line = text.substring(0, text.length() - 2);
        int space = line.indexOf(' ');
        String head = space < 0 ? line : line.substring(0, space);
        String arg = space < 0 ? "" : line.substring(space + 1);
        try {
            return reply(head, arg);
        } catch (RuntimeException badParameter) {
            return ascii("EXE ERR");
        }
    }

    /**
     * A write to the OTA service. Running its application, the meter takes control 0x00 as the
     * order to restart in OTA mode; in OTA mode control 0x00 starts an image, data is taken, 0x03
     * ends it and 0x04 restarts the meter in its application, of the image's version.
     */
    synchronized void ota(boolean control, byte[] data) {
        if (!control) {
            otaBytes += data.length;
            otaImage.write(data, 0, data.length);
        } else if (data.length == 1 && data[0] == 0x00) {
            if (!recovery) recoveryMode();
            otaBytes = 0;
            otaImage.reset();
        } else if (data.length == 1 && data[0] == 0x04 && link != null) {
            recovery = false;
            name = model;
            bleFirmware = imageVersion(otaImage.toByteArray(), bleFirmware);
            link.drop(300);
        }
    }

    /**
     * The version a GBL image carries in its application tag (F4 0A 0A F4, length, type, then the
     * version as a little-endian word, 230 for 2.30); an image without one leaves it as it was.
     */
    private static String imageVersion(byte[] image, String old) {
        for (int i = 0; i + 16 <= image.length; i++) {
            if ((image[i] & 0xff) == 0xF4 && image[i + 1] == 0x0A && image[i + 2] == 0x0A && (image[i + 3] & 0xff) == 0xF4) {
                int v = (image[i + 12] & 0xff) | (image[i + 13] & 0xff) << 8 | (image[i + 14] & 0xff) << 16 | (image[i + 15] & 0xff) << 24;
                return String.format(Locale.US, "%d.%02d", v / 100, v % 100);
            }
        }
        return old;
    }

    private byte[] reply(String head, String arg) {
        switch (head) {
            case "*IDN?":
                return ascii("SYVEREL," + model + "," + serial + "," + version);
            case ":HOK:CMD:VER?":
                return ascii("1.03");
            case ":HOK:UPDATE?":
            case ":HOK:UPDATE:STAT?":
                return ascii("OK");
            case ":HOK:UPDATE:METHOD?":
                return ascii("COMMAND");
            case ":HOK:UPDATE:IDN?":
                return ascii(updateIdn());
            case ":HOK:UPDATE:LEVEL?":
                return ascii("1");
            case ":HOK:UPDATE:PARAM?":
                return ascii("0," + BLOCK);
            case ":HOK:UPDATE:SKIP?":
                asked.put(type(arg), arg);
                return ascii(arg.equals(installed.get(type(arg))) ? "SKIP" : "WRITE");
            case ":HOK:UPDATE:START":
            case ":HOK:UPDATE:TARGET:START":
                updating = true;
                target = head.endsWith("TARGET:START") ? type(arg) : null;
                blockSize = target == null ? BLOCK : TARGET_PAGE;
                return new byte[]{(byte) 0xAA, 0x55};
            case ":HOK:UPDATE:TARGET:BOOT":
                if (link != null) link.drop(300);
                return ascii("OK");
            case ":HOK:STAT?":
                return ascii(eventStat == 3 ? "BUSY" : "READY");
            case ":BLE:CMD:VER?":
                return ascii("1.01");
            case ":BLE:FIRM:VER?":
                return ascii(bleFirmware);
            case ":BLE:REBOOT":
                if (link != null) link.drop(300);
                return ascii("OK");
            case ":BLE:BEEP":
            case ":BLE:DISP:CHAR":
            case ":TIME":
                if (head.equals(":TIME")) setClock(arg);
                return ascii("OK");
            case ":BLE:QMEAS?":
                return qmeas(arg, false);
            case ":BLE:EMEAS?":
                return qmeas("", true);
            case ":BLE:HOLD":
            case ":MEAS:HOLD":
                setHeld(arg.equals("1") || arg.equals("ON"));
                return ascii("OK");
            case ":MEAS:HOLD?":
                return ascii(held ? "ON" : "OFF");
            case ":BLE:LSTART":
                logging = true;
                return ascii("OK");
            case ":BLE:LSTOP":
                logging = false;
                return ascii("OK");
            case ":BLE:LMEAS?":
                return logging ? lmeas(arg) : ascii("0,");
            default:
                break;
        }
        if (head.startsWith(":BLE:MEM:") || head.equals(":BLE:DLCANCEL")) return memory(head, arg);
        if (head.startsWith(":BLE:EVT:")) return event(head, arg);
        if (head.contains("HARM") || head.startsWith(":CONF:") || head.equals(":FUNC") && arg.endsWith("HARM")) {
            return harmonic(head, arg);
        }
        if (head.startsWith(":BLE:WQMEAS?") || head.contains("INRUSH")) return wave(head, arg);
        if (head.startsWith(":SET:METER:") || head.startsWith(":MEAS:ENERGY") || head.equals(":REMOTE:TOUDEN") || head.equals(":FUNC")) {
            return energy(head, arg);
        }
        if (head.startsWith("#")) return hid(head, arg);
        if (model.equals("BT3554")) return battery(head, arg);
        return ascii("CMD ERR");
    }

    // ---------------------------------------------------------------- readings

    /** Wall time that runs with the looper's clock, so tests move it with idleFor. */
    private long clock() {
        return born + SystemClock.uptimeMillis() - bornUptime;
    }

    private long now() {
        return clock() + clockOffset;
    }

    private double[] values() {
        if (held && heldValues != null) return heldValues;
        return valuesAt(clock(), reads++);
    }

    private double[] valuesAt(long time, int jitter) {
        double t = (time - born) / 1000.0;
        double[] v = new double[channels.length];
        for (int i = 0; i < v.length; i++) {
            Channel c = channels[i];
            v[i] = c.base + c.amp * Math.sin(2 * Math.PI * t / c.period) + (jitter % 3) * Math.pow(10, -c.decimals);
        }
        if (model.equals("CM4001")) v[0] = current((long) t);
        if (model.equals("SV3001")) {
            long end = energyStop != 0 ? energyStop : time;
            double seconds = energyStart == 0 ? 0 : (end - energyStart) / 1000.0;
            v[2] = v[1] * 1000 * seconds / 3600;
            v[3] = seconds;
        }
        return v;
    }

    /** The clamp current of the event meter: a 5 s surge of 30 A every 40 s. */
    private double current(long second) {
        double base = 12 + 3 * Math.sin(2 * Math.PI * second / 23.0);
        return (second % 40) >= 20 && (second % 40) < 25 ? base + 30 : base;
    }

    private void setHeld(boolean hold) {
        if (hold && !held) heldValues = valuesAt(clock(), reads);
        held = hold;
    }

    private String field(int i, double[] v) {
        Channel c = channels[i];
        String value = String.format(Locale.US, "%." + c.decimals + "f", v[i]);
        String status2 = c.status2;
        if (model.equals("SV1001") && i == 0) {
            double limit = Double.parseDouble(status2.substring(0, status2.length() - 1));
            status2 = "(" + (v[0] < limit ? 1 : 2) + ":" + status2 + ")";
        }
        if (model.equals("SV2001") && i < 3) status2 = String.format(Locale.US, "%.1f", angles(v)[i]);
        return "[" + value + "," + c.si + "," + c.unit + "," + c.function + ",0," + c.status1 + "," + status2 + "]";
    }

    private String header(int count, String extra) {
        String hold = holdPressed ? "1" : "0";
        holdPressed = false;
        // segment bits as the device catalogue lists them: HOLD, and on SV2001 POS or REV
        int segment = held ? 1 : 0;
        if (model.equals("SV2001")) {
            double[] a = angles(held ? heldValues : valuesAt(clock(), reads));
            segment |= (360 + a[0] - a[1]) % 360 < 180 ? 8 : 16; // ST lags RS: positive sequence
        }
        return count + "," + Integer.toHexString(segment) + ",3,0,0," + hold + extra;
    }

    /** Phase angles (degrees) of the line voltages RS, ST, TR: the three close a triangle, so their sizes set the angles. */
    private static double[] angles(double[] v) {
        double st = Math.toDegrees(Math.acos((v[0] * v[0] + v[1] * v[1] - v[2] * v[2]) / (2 * v[0] * v[1])));
        double tr = Math.toDegrees(Math.acos((v[1] * v[1] + v[2] * v[2] - v[0] * v[0]) / (2 * v[1] * v[2])));
        return new double[]{0, 180 + st, st + tr};
    }

    private byte[] qmeas(String arg, boolean eventCount) {
        double[] v = values();
        if (model.equals("BT3554") && !arg.isEmpty()) {
            return ascii(batteryLines(arg, v));
        }
        StringBuilder body = new StringBuilder();
        int count = 0;
        if (arg.isEmpty()) {
            for (int i = 0; i < shown; i++, count++) body.append(field(i, v));
        } else {
            for (String n : arg.split(",")) {
                int i = Integer.parseInt(n.trim()) - 1;
                if (i >= 0 && i < channels.length) {
                    body.append(field(i, v));
                    count++;
                }
            }
        }
        String extra = eventCount ? "," + eventCount() : "";
        return ascii(header(count, extra) + "\r\n" + body);
    }

    private byte[] lmeas(String arg) {
        double[] v = values();
        StringBuilder body = new StringBuilder();
        int count = 0;
        for (String n : arg.split(",")) {
            int i = Integer.parseInt(n.trim()) - 1;
            if (i >= 0 && i < channels.length) {
                body.append(field(i, v));
                count++;
            }
        }
        return ascii(count + ",3\r\n" + body);
    }

    private String recordLines(double[] v) {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < shown; i++) body.append(field(i, v));
        return shown + ",0,3,0,0,0\r\n" + body;
    }

    // ---------------------------------------------------------------- memory

    private byte[] memory(String head, String arg) {
        switch (head) {
            case ":BLE:MEM:SIZE?":
                return model.equals("CM4001") ? ascii(String.valueOf(records.size())) : ascii("CMD ERR");
            case ":BLE:MEM:DL?": {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < records.size(); i++) {
                    long time = records.get(i)[0];
                    sb.append(recordLines(valuesAt(time, i))).append("\r\n").append(i + 1).append(',').append(stamp(time)).append("\r\n");
                }
                return bytes(sb.toString());
            }
            case ":BLE:MEM:LIST?": {
                StringBuilder sb = new StringBuilder().append(memories.size()).append("\r\n");
                for (Map.Entry<Integer, long[]> e : memories.entrySet()) {
                    sb.append('[').append(e.getKey()).append(',').append(e.getValue()[1]).append(',').append(e.getValue()[0]).append(']');
                }
                return ascii(sb.toString());
            }
            case ":BLE:MEM:STAT?":
                return ascii(eventStat == 3 ? "ERR2" : "OK");
            case ":BLE:MEM:QDL:LIST?":
            case ":BLE:MEM:LDL:LIST?": {
                long[] m = memories.get(Integer.parseInt(arg.trim()));
                if (m == null) return ascii("0");
                StringBuilder sb = new StringBuilder().append(m[1]).append("\r\n");
                if (m[0] == 1) {
                    for (int i = 0; i < m[1]; i++) {
                        long time = m[2] + i * 60_000L;
                        sb.append(recordLines(valuesAt(time, i))).append("\r\n").append(i + 1).append(',').append(stamp(time)).append("\r\n");
                    }
                } else {
                    sb.append(m[3]).append("\r\n").append(stamp(m[2])).append("\r\nLOG").append(arg.trim()).append("\r\n");
                    for (int i = 0; i < m[1]; i++) {
                        double[] v = valuesAt(m[2] + i * m[3] * 1000L, i);
                        StringBuilder row = new StringBuilder();
                        for (int c = 0; c < shown; c++) row.append(field(c, v));
                        sb.append(row).append("\r\n").append(i + 1).append("\r\n");
                    }
                }
                return bytes(sb.toString());
            }
            default: // :BLE:DLCANCEL
                return ascii("OK");
        }
    }

    private static String stamp(long time) {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date(time));
    }

    // ---------------------------------------------------------------- event recording

    private byte[] event(String head, String arg) {
        evaluateEvents();
        switch (head) {
            case ":BLE:EVT:STAT?":
                return ascii(String.valueOf(eventStat));
            case ":BLE:EVT:THRESH":
                String[] given = arg.split(",", -1);
                System.arraycopy(given, 0, thresh, 0, Math.min(given.length, thresh.length));
                return ascii("OK");
            case ":BLE:EVT:THRESH?":
                return ascii(String.join(",", thresh));
            case ":BLE:EVT:START":
                if (eventStat == 3) return ascii("EXE ERR");
                eventSeconds = arg.isEmpty() ? 0 : Integer.parseInt(arg.trim());
                eventStart = clock();
                evaluated = 0;
                events.clear();
                openEvent = null;
                eventStat = 3;
                return ascii("OK");
            case ":BLE:EVT:STOP":
                if (eventStat == 3) stopEvents();
                return ascii("OK");
            case ":BLE:EVT:STARTTIME?":
                return ascii(eventStat == 0 ? "ERR" : stamp(eventStart + clockOffset));
            case ":BLE:EVT:STOPCOUNT?":
                return ascii(eventStat == 0 ? "ERR" : String.valueOf(eventSeconds));
            case ":BLE:EVT:DATAINFO?":
                return ascii(stamp(eventStart + clockOffset) + "," + evaluated + "," + events.size() + ",0.01");
            case ":BLE:EVT:EXTRACT?": {
                if (eventStat == 0 || eventStat == 3) return ascii("EXE ERR");
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(0x23);
                out.write(0x30);
                little(out, events.size(), 2);
                for (int[] e : events) {
                    little(out, e[0], 4);
                    little(out, e[1], 4);
                    little(out, e[2], 2);
                    little(out, e[3], 4);
                    out.write(e[4]);
                    out.write(0);
                }
                byte[] b = out.toByteArray();
                long sum = 0;
                for (int i = 2; i < b.length; i++) sum += b[i] & 0xff;
                little(out, (int) (sum & 0xffff), 2);
                eventStat = 1;
                return out.toByteArray();
            }
            default:
                return ascii("CMD ERR");
        }
    }

    /** Runs the recording over every whole second since it was last looked at. */
    private void evaluateEvents() {
        if (eventStat != 3) return;
        int upTo = (int) ((clock() - eventStart) / 1000);
        if (eventSeconds > 0) upTo = Math.min(upTo, eventSeconds);
        double limit = Double.parseDouble(thresh[0]);
        boolean above = !thresh[3].contains("<");
        long offset = (eventStart - born) / 1000;
        for (; evaluated < upTo; evaluated++) {
            double v = current(offset + evaluated);
            boolean out = above ? v > limit : v < limit;
            int raw = (int) Math.round(v / 0.01);
            if (out && openEvent == null) {
                openEvent = new int[]{evaluated, evaluated, raw, evaluated, above ? 1 : 2};
            } else if (out) {
                if (above ? raw > openEvent[2] : raw < openEvent[2]) {
                    openEvent[2] = raw;
                    openEvent[3] = evaluated;
                }
            } else if (openEvent != null) {
                openEvent[1] = evaluated;
                events.add(openEvent);
                openEvent = null;
            }
        }
        if (eventSeconds > 0 && evaluated >= eventSeconds) stopEvents();
    }

    private void stopEvents() {
        if (openEvent != null) {
            openEvent[1] = evaluated;
            events.add(openEvent);
            openEvent = null;
        }
        eventStat = 2;
    }

    // ---------------------------------------------------------------- harmonic and wave

    private byte[] harmonic(String head, String arg) {
        boolean remote = model.startsWith("CM3286");
        switch (head) {
            case ":BLE:HARM?":
                return ascii("0,1");
            case ":BLE:HARM":
            case ":REMOTE:HARM":
                harmonic = arg.equals("START");
                return ascii("OK");
            case ":CONF:CT?":
                return ascii("1_1");
            case ":CONF:RANGE:AUTO":
                return ascii("OK");
            case ":CONF:RANGE":
                range = arg;
                return ascii("OK");
            case ":FUNC":
                harmonicFunction = arg;
                return ascii("OK");
            case ":BLE:HARM:MEAS":
            case ":HARM:MEAS":
                return ascii(harmonic ? "OK" : "EXE ERR");
            case ":BLE:HARM:WAVE:INFO?":
            case ":HARM:WAVE:INFO?": {
                if (!harmonic) return ascii("NONE");
                String frequency = frequency() + "Hz";
                if (remote) {
                    return ascii("256," + (harmonicFunction.equals("VHARM") ? "V" : range) + "," + frequency + "," + harmonicScale());
                }
                return ascii("256," + frequency + "," + harmonicScale() + ",50.00,A,0.01");
            }
            case ":BLE:HARM:BWAVE?":
            case ":HARM:BWAVE?":
                return harmonicWave();
            default:
                return ascii("CMD ERR");
        }
    }

    private int frequency() {
        return (int) Math.round(channels[index("Hz")].base);
    }

    private int index(String unit) {
        for (int i = 0; i < channels.length; i++) if (channels[i].unit.equals(unit)) return i;
        return 0;
    }

    /** Value of one count of the harmonic samples: 0.1 V for voltage, 0.01 A for current. */
    private String harmonicScale() {
        return harmonicFunction.equals("VHARM") ? "0.1" : "0.01";
    }

    /** The reading the display shows in this unit, as a person reads it off the meter (frozen while HOLD is on). */
    public synchronized String display(String unit) {
        int i = index(unit);
        return String.format(Locale.US, "%." + channels[i].decimals + "f", (held ? heldValues : valuesAt(clock(), reads))[i]);
    }

    /** One cycle in 256 signed 16-bit samples with 3rd and 5th harmonics, scaled to RMS as the app reads them. */
    private byte[] harmonicWave() {
        double rms = values()[index(harmonicFunction.equals("VHARM") ? "V" : "A")];
        double scale = Double.parseDouble(harmonicScale());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        little(out, 256, 2);
        long sum = 0;
        for (int i = 0; i < 256; i++) {
            double x = 2 * Math.PI * i / 256;
            double y = rms * (Math.sin(x) + 0.1 * Math.sin(3 * x) + 0.05 * Math.sin(5 * x));
            int s = (int) Math.round(y / scale);
            sum += (s & 0xff) + ((s >> 8) & 0xff);
            little(out, s, 2);
        }
        little(out, (int) (sum % 65536), 2);
        return out.toByteArray();
    }

    private byte[] wave(String head, String arg) {
        switch (head) {
            case ":BLE:INRUSH?":
                return ascii(String.valueOf(inrushCount));
            case ":BLE:DLINRUSH?":
                if (Integer.parseInt(arg.trim()) >= inrushCount) return ascii("EXE ERR");
                return waveFrame(2 + Integer.parseInt(arg.trim()));
            default: // :BLE:WQMEAS?
                return waveFrame(0);
        }
    }

    /** Readings, then 256 signed 8-bit samples of two cycles; an inrush decays from a peak. */
    private byte[] waveFrame(int inrush) {
        double[] v = values();
        int f = frequency();
        double amps = v[index("A")];
        double peak = amps * Math.sqrt(2) * (inrush > 0 ? inrush * 3 : 1);
        double scale = Math.max(0.001, Math.ceil(peak / 120 * 1000) / 1000);
        String text = recordLines(v) + "\r\n[" + (int) Math.ceil(peak * 1.2) + ",-" + (int) Math.ceil(peak * 1.2) + ",A,"
                + (2000 / f) + "," + String.format(Locale.US, "%.3f", scale) + "," + (f * 128) + ",256,";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(text.getBytes(StandardCharsets.US_ASCII), 0, text.length());
        for (int i = 0; i < 256; i++) {
            double decay = inrush > 0 ? Math.exp(-i / 80.0) * (inrush * 3 - 1) + 1 : 1;
            double y = amps * Math.sqrt(2) * decay * Math.sin(2 * Math.PI * i / 128);
            out.write((byte) Math.max(-128, Math.min(127, Math.round(y / scale))));
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- energy check

    private byte[] energy(String head, String arg) {
        switch (head) {
            case ":SET:METER:PARAM?": {
                int[] p = meterParams[Integer.parseInt(arg.trim())];
                return ascii(p[0] + "," + p[1]);
            }
            case ":SET:METER:PARAM": {
                String[] a = arg.split(",");
                meterParams[Integer.parseInt(a[0].trim())] = new int[]{Integer.parseInt(a[1].trim()), Integer.parseInt(a[2].trim())};
                return ascii("OK");
            }
            case ":SET:METER:NUMBER?":
                return ascii(String.valueOf(meterNumber));
            case ":SET:METER:NUMBER":
                meterNumber = Integer.parseInt(arg.trim());
                return ascii("OK");
            case ":MEAS:ENERGY":
                if (arg.equals("START")) {
                    energyStart = clock();
                    energyStop = 0;
                } else if (energyStart != 0 && energyStop == 0) {
                    energyStop = clock();
                }
                return ascii("OK");
            case ":MEAS:ENERGY:TIME?": {
                long end = energyStop != 0 ? energyStop : clock();
                return ascii(String.format(Locale.US, "%.1f", energyStart == 0 ? 0.0 : (end - energyStart) / 1000.0));
            }
            default: // :SET:METER:EXPMULT, :REMOTE:TOUDEN, :FUNC A|CMP
                return ascii("OK");
        }
    }

    // ---------------------------------------------------------------- HID module

    private byte[] hid(String head, String arg) {
        if (!hidCommandMode) return ascii("#ERR");
        switch (head) {
            case "#HIDSET?":
                return ascii(hidSet);
            case "#HIDSET":
                hidSet = arg;
                return ascii("#OK");
            case "#HIDEND":
                hidCommandMode = false;
                return ascii("#OK");
            default: // #SPPTOHID
                return ascii("#OK");
        }
    }

    // ---------------------------------------------------------------- firmware blocks

    /** 0x11 opens a block, 0xAA ends the transfer, other bytes are block data. */
    private byte[] firmwareData(byte[] data) {
        if (!blockData && data.length == 1 && data[0] == 0x11) {
            blockData = true;
            blockSum = 0;
            blockBytes = 0;
            return new byte[]{0x55};
        }
        if (!blockData && data.length == 1 && data[0] == (byte) 0xAA) {
            updating = false;
            if (target != null && asked.containsKey(target)) install(asked.get(target));
            return new byte[]{(byte) 0xA5};
        }
        for (byte b : data) blockSum += b & 0xff;
        received += data.length;
        blockBytes += data.length;
        // the block's checksum follows its last byte
        if (blockBytes >= blockSize) endBlock();
        return null;
    }

    private void endBlock() {
        blockData = false;
        int sum = (int) (blockSum % 65536);
        if (link != null) link.send(new byte[]{(byte) sum, (byte) (sum >> 8), 0x55});
    }

    /** Keeps the block (type,"name") as written; a block named <model>V<digits> is the meter's new firmware. */
    private void install(String block) {
        installed.put(type(block), block);
        String name = block.substring(block.indexOf(',') + 1).replace("\"", "");
        if (name.matches(java.util.regex.Pattern.quote(model) + "V\\d{2,}")) {
            String digits = name.substring(model.length() + 1);
            firmware = digits.charAt(0) + "." + digits.substring(1);
            version = "V" + firmware;
        }
    }

    /** The meter's answer to :HOK:UPDATE:IDN?: its target and firmware version, as its firmware files are named. */
    public synchronized String updateIdn() {
        return model + "V" + firmware;
    }

    private static String type(String skipArg) {
        int comma = skipArg.indexOf(',');
        return comma < 0 ? skipArg : skipArg.substring(0, comma);
    }

    /** Bytes of firmware the meter has taken: update blocks, and the image of its Bluetooth module's last OTA. */
    public synchronized long firmwareBytes() {
        return received + otaBytes;
    }

    // ---------------------------------------------------------------- battery tester

    private byte[] battery(String head, String arg) {
        switch (head) {
            case ":MEM?":
                return ascii(memOn ? "ON" : "OFF");
            case ":MEM":
                memOn = arg.equals("ON");
                return ascii("OK");
            case ":MEAS:AUTO?":
                return ascii(measAuto);
            case ":MEAS:AUTO":
                measAuto = arg;
                return ascii("OK");
            case ":BLE:SET:QMEAS":
                handler.removeCallbacks(push);
                pushCount = arg.equals("0") ? 0 : arg.split(",").length - 1;
                if (pushCount > 0) handler.postDelayed(push, 3000);
                return ascii("OK");
            case ":MEM:CHECK?": {
                StringBuilder sb = new StringBuilder();
                for (int u = 0; u < UNITS.length(); u++) {
                    char c = UNITS.charAt(u);
                    sb.append(batteryMemory.keySet().stream().anyMatch(k -> k.charAt(0) == c) ? '1' : '0');
                }
                return ascii(sb.toString());
            }
            case ":MEM:UNIT:CHECK?":
            case ":MEM:UNIT:PROFILE:CHECK?": {
                byte[] map = new byte[63];
                for (String key : batteryMemory.keySet()) {
                    if (key.charAt(0) != arg.trim().charAt(0)) continue;
                    int slot = Integer.parseInt(key.substring(1)) - 1;
                    map[slot / 8] |= (byte) (1 << (slot % 8));
                }
                return map;
            }
            case ":MEM:DATA:START":
            case ":MEM:DATA:END":
            case ":COMP:DATA:START":
            case ":COMP:DATA:END":
            case ":PROFILE:DATA:START":
            case ":PROFILE:DATA:END":
            case ":GUIDE:STOP":
                if (head.equals(":GUIDE:STOP")) guide = 0;
                return ascii("OK");
            case ":MEM:DATA:BIN?": {
                String[] a = arg.split(",");
                long[] r = batteryMemory.get(a[0].trim() + Integer.parseInt(a[1].trim()));
                return r == null ? new byte[16] : packBattery(r);
            }
            case ":MEM:CLEAR":
            case ":MEM:CLEAR:RANGE": {
                String[] a = (arg + ",1,999").split(",");
                int from = Integer.parseInt(a[1].trim()), to = Integer.parseInt(a[2].trim());
                batteryMemory.keySet().removeIf(k -> k.charAt(0) == a[0].charAt(0)
                        && Integer.parseInt(k.substring(1)) >= from && Integer.parseInt(k.substring(1)) <= to);
                return ascii("OK");
            }
            case ":MEM:CLEAR:PROFILE":
                profileTables.clear();
                profileData.clear();
                return ascii("OK");
            case ":COMP:TABLE:CHECK?":
                return bitmap(compTables, 25);
            case ":PROFILE:TABLE:CHECK?": {
                byte[] t = new byte[100];
                // a profile that exists: its memory unit (bits 27-30) in the high nibble, bit 0 set
                for (Map.Entry<Integer, byte[]> p : profileTables.entrySet()) {
                    if (p.getKey() >= 1 && p.getKey() <= 100 && p.getValue()[0] < 0) t[p.getKey() - 1] = (byte) ((p.getValue()[3] >> 1 & 0xf) << 4 | 1);
                }
                return t;
            }
            case ":PROFILE:CHECK?":
                return ascii(String.valueOf(profileTables.size()));
            case ":COMP:DATA:BIN?":
                return table(compTables, arg, 7);
            case ":PROFILE:DATA:BIN?":
                return table(profileData.isEmpty() ? profileTables : profileData, arg, 149);
            case ":PROFILE:DATA:BINSHORT?":
                return table(profileTables, arg, 5);
            case ":COMP:TABLE:TRANS":
            case ":PROFILE:TABLE:TRANS":
            case ":PROFILE:DATA:TRANS":
                receiving = head.startsWith(":COMP") ? compTables : head.contains("TABLE") ? profileTables : profileData;
                receiveNumber = 1;
                return ascii("OK");
            case ":PROFILE:CLEAR":
                profileTables.remove(Integer.parseInt(arg.trim()));
                profileData.remove(Integer.parseInt(arg.trim()));
                return ascii("OK");
            case ":GUIDE:START":
                guide = Integer.parseInt(arg.trim());
                guideBattery = profileHead(guide)[0];
                return ascii("OK");
            case ":GUIDE?":
                return ascii(String.valueOf(guide == 0 ? 0 : 1));
            default:
                return ascii("CMD ERR");
        }
    }

    private int nextSlot(int u) {
        int slot = 1;
        while (batteryMemory.containsKey(UNITS.charAt(u) + String.valueOf(slot))) slot++;
        return slot;
    }

    /**
     * Readings of one battery measurement: time, R in µΩ·10, V in mV, T in 0.1 °C, and the warning
     * and fail R and warning V of the table selected when it was measured (all 0 without a table).
     */
    private long[] batteryRecord(long time) {
        double[] v = valuesAt(time, (int) (time / 1000));
        byte[] t = compTables.get(compTable);
        long bits = 0;
        for (int i = 0; i < 6; i++) bits = bits << 8 | (t == null ? 0 : t[i] & 0xff);
        // as the app packs a table: R range (3mΩ..3Ω), R warning, R fail (15 bits each), V range (6V, 60V), V warning
        double r = Math.pow(10, (bits >> 46) - 1), u = (bits >> 14 & 3) == 0 ? 1 : 10;
        return new long[]{time, Math.round(v[0] * 100), Math.round(v[1] * 1000), Math.round(v[2] * 10),
                Math.round((bits >> 31 & 0x7fff) * r), Math.round((bits >> 16 & 0x7fff) * r), Math.round((bits & 0x3fff) * u)};
    }

    private String judge(long[] r) {
        if (r[4] == 0 && r[5] == 0 && r[6] == 0) return "OFF";
        return r[1] > r[5] ? "FAIL" : r[1] > r[4] ? "WARNING" : "PASS";
    }

    /** The 12 channels of a stored measurement, as the tester sends them while pushing. */
    private String batteryLines(String arg, double[] v) {
        long[] r = batteryMemory.get(UNITS.charAt(unit) + String.valueOf(nextSlot(unit) - 1));
        if (r == null) r = batteryRecord(clock());
        String[] all = batteryChannels(r, unit, nextSlot(unit) - 1);
        StringBuilder body = new StringBuilder();
        int count = 0;
        for (String n : arg.split(",")) {
            int i = Integer.parseInt(n.trim()) - 1;
            if (i < 0 || i >= all.length) continue;
            if (i < 3) {
                body.append(field(i, v));
            } else {
                body.append(all[i]);
            }
            count++;
        }
        return header(count, "") + "\r\n" + body;
    }

    private String[] batteryChannels(long[] r, int u, int slot) {
        Date d = new Date(r[0]);
        String mem = UNITS.charAt(u) + "." + String.format(Locale.US, "%03d", Math.max(slot, 0));
        return new String[]{
                "[" + String.format(Locale.US, "%.2f", r[1] / 100.0) + ",m,\u03A9,0,0,,30m\u03A9]",
                "[" + String.format(Locale.US, "%.3f", r[2] / 1000.0) + ",,V,0,0,,6V]",
                "[" + String.format(Locale.US, "%.1f", r[3] / 10.0) + ",,\u00B0C,0,0,,]",
                "[" + mem + ",,,0,0,,]",
                "[" + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(d) + ",,,0,0,,]",
                "[" + new SimpleDateFormat("HH:mm:ss", Locale.US).format(d) + ",,,0,0,,]",
                "[" + judge(r) + ",,,0,0,,]",
                "[" + String.format(Locale.US, "%.2f", r[4] / 100.0) + ",m,\u03A9,0,0,,]",
                "[" + String.format(Locale.US, "%.2f", r[5] / 100.0) + ",m,\u03A9,0,0,,]",
                "[" + String.format(Locale.US, "%.3f", r[6] / 1000.0) + ",,V,0,0,,0]",
                "[OFF,,,0,0,,]",
                "[" + Math.max(slot, 0) + ",,,0,0,,]"};
    }

    /**
     * While pushing is on, each new measurement is stored (memory on) and sent unasked. In a guide
     * the tester measures the profile's batteries in turn, stores each at its memory number, and
     * its battery number channel names the next memory and battery ("B.006:2"), none after the last.
     */
    private synchronized void pushBattery() {
        if (pushCount == 0 || link == null) return;
        long[] r = batteryRecord(now());
        boolean guided = guide != 0;
        int u = unit, slot = nextSlot(unit), battery = guideBattery;
        String next = "";
        if (guided) {
            int[] head = profileHead(guide);
            u = head[2];
            slot = head[3] + guideBattery++ - head[0];
            if (battery < head[1]) next = UNITS.charAt(u) + "." + String.format(Locale.US, "%03d", slot + 1) + ":" + guideBattery;
            else guide = 0;
        }
        if (memOn || guided) batteryMemory.put(UNITS.charAt(u) + String.valueOf(slot), r);
        String[] all = batteryChannels(r, u, slot);
        if (guided) all[11] = "[" + battery + ",,,0,0,," + next + "]";
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < pushCount && i < all.length; i++) body.append(all[i]);
        link.send(bytes(header(pushCount, "") + "\r\n" + body + "\r\n"));
        handler.postDelayed(push, 5000);
    }

    /** First and last battery, memory unit and first memory number: the 40-bit head of a profile. */
    private int[] profileHead(int number) {
        long bits = 0;
        for (byte b : table(profileData.isEmpty() ? profileTables : profileData, String.valueOf(number), 5)) bits = bits << 8 | (b & 0xff);
        return new int[]{(int) (bits >> 22) & 0x1ff, (int) (bits >> 13) & 0x1ff, (int) (bits >> 9) & 0xf, (int) bits & 0x1ff};
    }

    /** The 16-byte record of :MEM:DATA:BIN?, most significant bit first. */
    private byte[] packBattery(long[] r) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTimeInMillis(r[0]);
        String j = judge(r);
        long[][] fields = {{1, 1}, {c.get(java.util.Calendar.YEAR) - 2020, 5}, {c.get(java.util.Calendar.MONTH) + 1, 4},
                {c.get(java.util.Calendar.DAY_OF_MONTH), 5}, {c.get(java.util.Calendar.HOUR_OF_DAY), 5},
                {c.get(java.util.Calendar.MINUTE), 6}, {c.get(java.util.Calendar.SECOND), 6},
                {1, 2}, {r[1], 15}, {0, 2}, {r[2] + 10000, 15}, {r[3] * 2 + 200, 11}, {0, 1},
                {j.equals("PASS") ? 1 : j.equals("WARNING") ? 2 : j.equals("FAIL") ? 3 : 0, 2}, {r[4], 15}, {r[5], 15}, {r[6], 14}, {0, 2}, {0, 1}};
        return pack(fields, 16);
    }

    /** The fields {value, bits} in the given number of bytes, most significant bit first. */
    private static byte[] pack(long[][] fields, int length) {
        byte[] out = new byte[length];
        int bit = 0;
        for (long[] f : fields) {
            for (int i = (int) f[1] - 1; i >= 0; i--, bit++) {
                if (((f[0] >> i) & 1) != 0) out[bit / 8] |= (byte) (0x80 >> (bit % 8));
            }
        }
        return out;
    }

    private static byte[] bitmap(Map<Integer, byte[]> tables, int size) {
        byte[] map = new byte[size];
        for (int n : tables.keySet()) {
            if (n >= 1 && n <= size * 8) map[(n - 1) / 8] |= (byte) (1 << ((n - 1) % 8));
        }
        return map;
    }

    private static byte[] table(Map<Integer, byte[]> tables, String arg, int length) {
        byte[] t = tables.get(Integer.parseInt(arg.trim()));
        byte[] out = new byte[length];
        if (t != null) System.arraycopy(t, 0, out, 0, Math.min(t.length, length));
        return out;
    }

    private void setClock(String arg) {
        String[] a = arg.split(",");
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.set(Integer.parseInt(a[0]), Integer.parseInt(a[1]) - 1, Integer.parseInt(a[2]),
                Integer.parseInt(a[3]), Integer.parseInt(a[4]), Integer.parseInt(a[5]));
        clockOffset = c.getTimeInMillis() - clock();
    }

    // ---------------------------------------------------------------- encoding

    private static byte[] ascii(String s) {
        return bytes(s + "\r\n");
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static void little(ByteArrayOutputStream out, int value, int size) {
        for (int i = 0; i < size; i++) out.write((value >> (8 * i)) & 0xff);
    }
}
