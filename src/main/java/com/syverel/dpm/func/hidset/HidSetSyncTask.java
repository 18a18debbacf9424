/*
 * Pushes one HID settings command to each listed BLE device in turn on a worker thread, then
 * reports the outcome to a TaskCompleteListener. For each device it queries "*IDN?", sends "+++",
 * the HID set command and "#SPPTOHID", saves the settings locally with a sync time, then sends
 * "#HIDEND" and ":BLE:REBOOT". sendCommand writes a command, retrying until the driver accepts it,
 * then waits for the write timestamp to advance; getSendResult also waits for a complete reply in
 * the device's last-result buffer. Progress reports go out before each device and once at the end,
 * and the final result is posted to the main thread. Each device's replies or exception text are
 * collected in extraMap under its address, and failing addresses land in errorList or alertList.
 */
package com.syverel.dpm.func.hidset;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.ble.BluetoothLeManager;
import com.syverel.dpm.ble.GennectCrossConnectionDriver;
import com.syverel.dpm.ble.GennectCrossConnectionManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HidSetSyncTask implements Runnable {

    /**
     * Default value reported under "TASK_MODE" in both progress and final maps unless setTaskMode
     * replaces it.
     */
    public static final String MY_TASK_MODE = "HidSetSyncTask";

    private Context context;

    private int debug = 0;

    /**
     * Bound to the main looper so onPostExecute runs on the UI thread even though doInBackground
     * runs on the executor thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    protected String result;

    private TaskCompleteListener task;

    protected GennectCrossConnectionManager  bleManager;

    protected GennectCrossConnectionDriver connectionDriver;

    /**
     * Private copy of the caller's settings, so adding "last_sync_time" later does not change the
     * caller's map.
     */
    private Map<String, String> hidSetMap;
    private String hidSetCommand;

    /**
     * These three arrays are parallel: index i always refers to the i-th entry of keyValueList.
     */
    protected BluetoothLeManager[] ble;
    private String[] address;
    private String[] managemeKey;

    private FirebaseAnalytics mFirebaseAnalytics;
    public String app_uuid="";

    // return results
    private Map<String, Object> extraMap = new HashMap<>();
    /**
     * Overwritten by each wait step in sendCommand and getSendResult, because Log.v is given the
     * assignment itself, so a progress report carries the latest step text.
     */
    private String message = "";
    /**
     * Last failure reason written by the helpers; doInBackground throws it as the exception
     * message when a helper returns null.
     */
    private String error = "";
    /**
     * Devices that failed at or after the "#HIDEND" step, whose settings were already saved
     * locally.
     */
    private List<String> alertList = new ArrayList<>();
    /**
     * Devices that failed before reaching "#HIDEND", and are therefore not in alertList.
     */
    private List<String> errorList = new ArrayList<>();

    private String taskMode = MY_TASK_MODE;
    public String status = "";

    private String characteristicUuidText;

    /**
     * Polls run every 100 ms and stop once the counter passes 30, so a wait allows 31 sleeps,
     * about 3.1 seconds.
     */
    private final int CHECK_TIMOUT_THRESHOLD = 30;
    /**
     * The initial send plus up to 6 retries one second apart; the write wait uses this times 6,
     * giving the same 31 polls as above.
     */
    private final int CHECK_SEND_COUNT_THRESHOLD = 5;

    // when set, a missing HID command response is treated as "#OK"
    private boolean skipHidResult = false;

    /**
     * Any exception during analytics or device setup is swallowed; if it happens before ble is
     * assigned, doInBackground fails on ble.length and the task ends with "TASK_ERROR".
     */
    public HidSetSyncTask(Context context, TaskCompleteListener task, GennectCrossConnectionManager  bleManager, List<KeyValueEntry> keyValueList, Map<String, String> hidSetMap) {
        this.context = context;
        this.task = task;

        this.bleManager = bleManager;
        // Detaches any listener already on the shared manager and clears the driver's pending
        // command before this task starts writing through it.
        this.bleManager.setTaskCompleteListener(null);
        this.bleManager.getDriver().setCommand("");

        this.hidSetMap = new HashMap<>(hidSetMap);
        // Built from the caller's map once; the same command string goes to every device.
        this.hidSetCommand = HidSetUtil.getHidSetCommand(hidSetMap);

        try {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this.context);

            app_uuid= PreferenceManager.getDefaultSharedPreferences(this.context).getString("PREF_APP_UUID","");

        connectionDriver = bleManager.getDriver();

        ble = new BluetoothLeManager[keyValueList.size()];
        address = new String[keyValueList.size()];
        managemeKey = new String[keyValueList.size()];
        for (int i = 0; i < keyValueList.size(); i++) {
            KeyValueEntry  kv = keyValueList.get(i);
            address[i] = (String) kv.optionMap.get("address");

            ble[i] = bleManager.getBluetoothLeManager(address[i]);

            // Key under which doInBackground stores this device's settings after "#SPPTOHID"
            // succeeds.
            managemeKey[i] = BluetoothLeManager.createManagementKey(kv.optionMap);
            Log.v("HOGE", "****** HidSetSyncTask : "+ address[i] + " : " + ble[i] + " : " +managemeKey[i]);

            // One analytics event per device, with model and serial empty when absent and the
            // command stripped of "#HIDSET " and CRLF.
            AppUtil.logFirebaseEventNew(mFirebaseAnalytics, FirebaseAnalytics.Event.SELECT_CONTENT, kv.optionMap.get("model") != null ? (String) kv.optionMap.get("model"):"",kv.optionMap.get("serial") != null ? (String) kv.optionMap.get("serial"):"", app_uuid,"HIDSettings", "Apply",hidSetCommand.replace("#HIDSET ","").replace("\r\n",""));
        }

        // Write UUID whose read and write timestamps all the wait loops compare.
        characteristicUuidText = connectionDriver.getWriteUuid();

        }catch (Exception e){}

    }

    /**
     * Must be called before execute; it only affects the three HID steps, not "*IDN?" or the
     * reboot.
     */
    public void setSkipHidResult(boolean skip) {
        skipHidResult = skip;
    }

    @Override
    public void run() {
        // Runs synchronously on the calling thread; only the completion callback is moved to the
        // main thread.
        result = doInBackground();

        handler.post(new Runnable() {
            @Override
            public void run() {
                onPostExecute(result);
            }
        });
    }

    /**
     * A new single-thread executor per call; shutdown still lets the submitted task finish, after
     * which the thread ends.
     */
    public void execute() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(this);
        executor.shutdown();
    }

    public void setMessage(String msg) {
        message = msg;
    }

    public void setTaskMode(String taskMode) {
        this.taskMode = taskMode;
    }

    /**
     * values is the device index, so with three devices the reports read "0/3", "1/3", "2/3" and
     * finally "3/3"; RESULT is always "start" here.
     */
    protected void onProgressUpdate(int values) {
        if (task != null) {
            Map<String, Object> resultMap = new HashMap<>();
            resultMap.put("TASK_MODE", taskMode);
            resultMap.put("RESULT", status);
            resultMap.put("URI", values + "/" + ble.length );
            resultMap.put("MESSAGE", message);
            resultMap.put("ERROR", error);
            resultMap.put("EXTRA", extraMap);
            task.taskCompleted(resultMap);
        }
    }

    protected String doInBackground() {
        try {
            status = "start";

            for (int i = 0; i < ble.length; i++) {
                onProgressUpdate(i);

                Map<String, Object> resultKeyValues = new HashMap<>();

                try {
                    String idnResultText;
                    String hidSetResultText;
                    String sppToHidResultText;
                    String hidEndResultText;

                    // A null buffer means the helper already put the reason in error, which
                    // becomes the exception text.
                    byte[] buf = getSendResult(ble[i], "*IDN?\r\n");
                    if (buf == null) {
                        throw new Exception(error);
                    }
                    idnResultText = new String(buf, "UTF-8");
                    Log.v("HOGE", "idnResultText="+idnResultText);
                    resultKeyValues.put("*IDN?\r\n", idnResultText);

                    // sendCommand returns null on success, so any non-null value is a failure;
                    // "+++" has no CRLF and no reply is awaited, only a one-second pause.
                    String dataResultText = sendCommand(connectionDriver, ble[i], "+++");

                    Thread.sleep(1000);

                    if (dataResultText != null) {
                        // Sends "#HIDEND" on a best-effort basis before aborting this device; its
                        // own result is ignored.
                        sendCommand(connectionDriver, ble[i], "#HIDEND\r\n");
                        throw new Exception("+++ error");
                    }

                    buf = getSendResult(ble[i], hidSetCommand);
                    // With skipHidResult, a missing reply counts as "#OK", but a reply that
                    // arrives is still checked.
                    if (skipHidResult && buf == null) {
                        buf = "#OK".getBytes(StandardCharsets.UTF_8);
                    }
                    if (buf == null) {
                        sendCommand(connectionDriver, ble[i], "#HIDEND\r\n");
                        throw new Exception(error);
                    }
                    hidSetResultText = new String(buf, "UTF-8");
                    Log.v("HOGE", "hidSetResultText="+hidSetResultText);
                    resultKeyValues.put("#HIDSET?\r\n", hidSetResultText);

                    // The reply must start with "#OK"; otherwise its text becomes the exception
                    // message stored for this device.
                    if (! (hidSetResultText.startsWith("#OK"))) {
                        sendCommand(connectionDriver, ble[i], "#HIDEND\r\n");
                        throw new Exception(hidSetResultText);
                    }

                    buf = getSendResult(ble[i], "#SPPTOHID\r\n");
                    if (skipHidResult && buf == null) {
                        buf = "#OK".getBytes(StandardCharsets.UTF_8);
                    }
                    if (buf == null) {
                        sendCommand(connectionDriver, ble[i], "#HIDEND\r\n");
                        throw new Exception(error);
                    }
                    sppToHidResultText = new String(buf, "UTF-8");
                    Log.v("HOGE", "sppToHidResultText="+sppToHidResultText);
                    resultKeyValues.put("#SPPTOHID\r\n", sppToHidResultText);

                    if (! (sppToHidResultText.startsWith("#OK"))) {
                        sendCommand(connectionDriver, ble[i], "#HIDEND\r\n");
                        throw new Exception(sppToHidResultText);
                    }

                    // Stored before "#HIDEND", so a later failure still leaves the saved settings
                    // and sync time updated; only the first 16 characters of the date string are
                    // kept.
                    hidSetMap.put("last_sync_time", AppUtil.getDateTime().substring(0, 16));
                    HidSetUtil.setHidSetMap(context, managemeKey[i], hidSetMap);

                    // set hid end, check result and check write data is written
                    buf = getSendResult(ble[i], "#HIDEND\r\n");
                    if (skipHidResult && buf == null) {
                        buf = "#OK".getBytes(StandardCharsets.UTF_8);
                    }
                    if (buf == null) {
                        // From this step on, failures go to alertList so the catch below does not
                        // also add the address to errorList.
                        alertList.add(address[i]);
                        throw new Exception(error);
                    }
                    hidEndResultText = new String(buf, "UTF-8");
                    Log.v("HOGE", "hidEndResultText="+hidEndResultText);
                    resultKeyValues.put("#HIDEND\r\n", hidEndResultText);

                    if (! (hidEndResultText.startsWith("#OK"))) {
                        alertList.add(address[i]);
                        throw new Exception(hidEndResultText);
                    }

                    Thread.sleep(100);

                    String bleRebootResultText;

                    buf = getSendResult(ble[i], ":BLE:REBOOT\r\n");
                    if (buf == null) {
                        alertList.add(address[i]);
                        throw new Exception(error);
                    }
                    // Trimmed so a reply such as "OK\r\n" matches; a different reply alerts the
                    // device without throwing, and the reply is still recorded.
                    bleRebootResultText = new String(buf, "UTF-8").trim();
                    Log.v("HOGE", "bleRebootResultText="+bleRebootResultText);
                    resultKeyValues.put(":BLE:REBOOT\r\n", bleRebootResultText);

                    if (! ("OK".equals(bleRebootResultText))) {
                        alertList.add(address[i]);
                    }

                } catch (Exception e) {
                    // Stores the exception text next to whichever replies were already collected
                    // for this device, then moves on to the next one.
                    resultKeyValues.put("exception", e.toString());
                    if (! alertList.contains(address[i])) {
                        errorList.add(address[i]);
                    }
                }
                // Written for success and failure alike; a repeated address overwrites the earlier
                // entry.
                extraMap.put(address[i], resultKeyValues);
            }
            onProgressUpdate(ble.length);
            Thread.sleep(100);
        } catch (Exception e) {
            e.printStackTrace();
            error = e.toString();
            return "TASK_ERROR";
        }
        return "TASK_COMPLETED";
    }

    /**
     * Returns the reply bytes, or null with error set if the send, the write confirmation or the
     * reply wait fails.
     */
    private byte[] getSendResult(BluetoothLeManager ble, String command) throws Exception {
        String result;

        int i = 0;
        // The baseline is the last read time on the UUID, or now if none exists; the loop below
        // waits until the write time passes it.
        Long before = ble.getLastCharacteristicReadTime(characteristicUuidText);
        if (before == null) {
            before = System.currentTimeMillis();
        }
        result = sendCommand(connectionDriver, ble, command);
        if (result != null) {
            return null;
        }
        // check write data
        Log.v("HOGE", message = "check write data ["+command+"] before ["+before+"] : "+i);
        Long after = before;
        i = 0;
        while (after <= before) {
            if (i > CHECK_TIMOUT_THRESHOLD) {
                error = "write data error";
                return null;
            }
            Thread.sleep(100);
            i++;
            after = ble.getLastCharacteristicWriteTime(characteristicUuidText);
            if (after == null) {
                after = before;
            }
            Log.v("HOGE", message = "check write data ["+command+"] done ["+after+"] : "+i);
        }
        // check read data buffer
        byte[] buf = ble.getLastCommandResultByte();
        i = 0;
        Log.v("HOGE", message = "check read data buffer "+command+" before ["+after+"] : "+i);
        while (! isCommandResultIsFinished(command, buf)) {
            if (i > CHECK_TIMOUT_THRESHOLD) {
                error = "read data buffer error";
                return null;
            }
            Thread.sleep(100);
            i++;
            buf = ble.getLastCommandResultByte();
            // buffer get
            if (buf != null) {
                Log.v("HOGE", "buf : " + AppUtil.getDebugText(buf, " ") + " : " + new String(buf, "UTF-8"));
            }
            Log.v("HOGE", message = "check read data buffer "+command+" done ["+after+"] : "+i);
        }

        return buf;
    }

    /**
     * Binary queries finish on exact byte counts; for example ":PROFILE:DATA:BINSHORT? 1" needs
     * exactly 5 bytes. Other commands finish on CRLF, so "#OK\r\n" is done but "#OK" is not, and a
     * null buffer throws inside the try and yields false.
     */
    public boolean isCommandResultIsFinished(String command, byte[] buf) {
        try {
            String resultText = new String(buf, "UTF-8");
            if (":PROFILE:TABLE:CHECK?\r\n".equals(command)) {
                return (buf.length == 100);
            } else if (command.startsWith(":MEM:UNIT:CHECK? ")) {
                return (buf.length == 63);
            } else if (command.startsWith(":MEM:UNIT:PROFILE:CHECK? ")) {
                return (buf.length == 63);
            } else if (command.startsWith(":PROFILE:DATA:BIN? ")) {
                return (buf.length == 149);
            } else if (command.startsWith(":PROFILE:DATA:BINSHORT? ")) {
                return (buf.length == 5);
            } else if (resultText.endsWith("\r\n")) {
                return true;
            }
        }catch(Exception e){
        }

        return false;
    }

    /**
     * Returns null on success, or "TASK_ERROR" with error set when every send attempt is refused
     * or the write timestamp never advances.
     */
    protected String sendCommand(GennectCrossConnectionDriver connectionDriver, BluetoothLeManager bleManager, String command) throws Exception {

        Long before = bleManager.getLastCharacteristicWriteTime(characteristicUuidText);
        if (before == null) {
            before = System.currentTimeMillis();
        }
        bleManager.setTarget(true);
        bleManager.timeOutTime = -1L;

        // send command
        boolean result = connectionDriver.sendData(bleManager.address, command, true);
        // result is boolean true:OK false;NG
        int i = 0;
        Log.v("HOGE", message = "check sending data "+command+" ["+result+"] : "+i);
        i = 0;
        // Each retry sets the target again before resending, as the first attempt did.
        while (! result) {
            if (i > CHECK_SEND_COUNT_THRESHOLD) {
                error = "can not send data "+command;
                return "TASK_ERROR";
            }
            Thread.sleep(1000);
            i++;
            bleManager.setTarget(true);
            result = connectionDriver.sendData(bleManager.address, command, true);
            Log.v("HOGE", message = "check sending data "+command+" ["+result+"] : "+i);
        }
        // check data characteristic is null
        Log.v("HOGE", message = "check sending data "+command+" done ["+before+"] : "+0);
        i = 0;
        Long after = before;
        // Confirms the write by waiting for the characteristic's write time to move past the time
        // taken before sending.
        while (after <= before) {
            if (i > CHECK_SEND_COUNT_THRESHOLD * 6) {
                error = "data characteristic is null";
                return "TASK_ERROR";
            }
            Thread.sleep(100);
            i++;
            after = bleManager.getLastCharacteristicWriteTime(characteristicUuidText);
            if (after == null) {
                after = before;
            }
            Log.v("HOGE", message = "check sending data "+command+" done ["+after+"] : "+i);
        }

        return null;
    }

    /**
     * Unlike progress reports, MESSAGE and ERROR here carry the alert and error address lists
     * rather than strings.
     */
    protected void onPostExecute(String result) {
        if (debug>2) {Log.v("HOGE", "onPostExecute(" + result + ")");}

        if (task != null) {
            Map<String, Object> resultMap = new HashMap<>();
            resultMap.put("TASK_MODE", taskMode);
            resultMap.put("RESULT", result);
            resultMap.put("URI", "");
            resultMap.put("MESSAGE", alertList);
            resultMap.put("ERROR", errorList);
            resultMap.put("EXTRA", extraMap);
            task.taskCompleted(resultMap);
        }
    }

}
