/*
 * Runs a firmware update on one BLE device. onCreate reads the referrer, the device entry and the
 * update file path from the launching intent, and any missing or invalid input ends in a failure
 * dialog. It then wires the shared connection manager to a DeviceUpdateConnectionDriver whose
 * first command asks the device for update parameters, and polls until the device is connected.
 * Results come back through taskCompleted. A reply to the parameter query is parsed as
 * "current,max" and starts a DeviceUpdateTask, whose progress, error and completion reports drive
 * the progress bar, a remaining-time estimate and the closing of the activity.
 */
package com.syverel.dpm.firmware;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;
import com.syverel.dpm.ble.BluetoothLeManager;
import com.syverel.dpm.ble.GennectCrossConnectionManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * device >> version-up >> update mode start
 *
 */
public class DeviceUpdateActivity extends FragmentActivity implements TaskCompleteListener {

    /** LOG **/
    protected int debug = 3;

    //const
    public static final String MY_TASK_MODE = "DeviceUpdateTask";

    /**
     * Created on the thread that builds the activity and used only to schedule the start-up
     * polling loop.
     */
    protected Handler mHandler = new Handler();

    protected String referrer;
    /**
     * Its key is used as the BLE address throughout: for manager lookups, as the driver's target
     * and as the key of received result maps.
     */
    protected KeyValueEntry deviceEntry;
    protected String updateFilePath;

    protected GennectCrossConnectionManager bleManager;
    protected DeviceUpdateConnectionDriver connectionDriver;

    protected ProgressBar versionUpProgressBar;
    protected TextView versionUpProgressTextView;
    /**
     * Set when a progress report with current 0 arrives; later estimates measure elapsed time from
     * here.
     */
    protected long versionUpStartTime = 0;
    /**
     * Counts progress reports after the start report, so the time estimate waits for enough
     * samples.
     */
    protected int progressCounter = 0;
    /**
     * Upper bound on the shown remaining time. It starts high, so the first estimate passes
     * unchanged, and each estimate then becomes the new bound.
     */
    protected int lastRemainTime = 99999;

    /**
     * Counts failed readiness checks; the 100th failure (about 100 s after the first check) ends
     * in a failure dialog.
     */
    protected int checkCounter = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.version_progress_dialog);

        // Each early exit shows the same failure message with a bracketed code: [0] no intent, [1]
        // no device entry, [2] empty file path, [3] path not a regular file. It returns before any
        // BLE setup.
        final Intent intent = getIntent();
        // referrer
        if (intent == null) {
            Log.v("HOGE", "no data @ DeviceUpdateActivity");

            AppUtil.showFinishDialog(this, "", getString(R.string.device_firmware_version_up_failed_dialog_message) + "\n[0]", 4);
            return;
        }
        referrer = intent.getStringExtra("EXTRA_REFERRER");
        Log.v("HOGE", "referrer=" + referrer);

        // target device
        deviceEntry = intent.getParcelableExtra("EXTRA_DEVICE");
        if (deviceEntry == null) {
            Log.v("HOGE", "no device @ DeviceUpdateActivity");
            AppUtil.showFinishDialog(this, "", getString(R.string.device_firmware_version_up_failed_dialog_message) + "\n[1]", 4);
            return;
        }

        // A parse failure is only printed, so setup continues with whatever the option map already
        // held.
        try {
            deviceEntry.optionMap.putAll(AppUtil.text2map(deviceEntry.optionText));
        }catch (Exception e){
            e.printStackTrace();
        }
        // Put after the parse, so the device key overrides any "address" that came from the option
        // text.
        deviceEntry.optionMap.put("address",deviceEntry.key);

        Log.v("HOGE", "deviceEntry="+deviceEntry.key+" : "+deviceEntry.value+" : "+deviceEntry.optionText);

        // file path
        updateFilePath = intent.getStringExtra("EXTRA_DATA");
        if (FenvaDorUtil.isNullOrNone(updateFilePath)) {
            Log.v("HOGE", "no file @ DeviceUpdateActivity");
            AppUtil.showFinishDialog(this, "", getString(R.string.device_firmware_version_up_failed_dialog_message) + "\n[2]", 4);
            return;
        }

        // A missing path or a directory fails here with code [3].
        File file = new File(updateFilePath);
        if (!file.isFile()) {
            Log.v("HOGE", "invalid file @ DeviceUpdateActivity");
            AppUtil.showFinishDialog(this, "", getString(R.string.device_firmware_version_up_failed_dialog_message) + "\n[3]", 4);
            return;
        }

        // init BLE manager
        List<KeyValueEntry> bluetoothLeEntryList = new ArrayList<>();
        bluetoothLeEntryList.add(deviceEntry);

        // On false the activity closes without showing a dialog.
        if(!initBleManager(bluetoothLeEntryList)){
            // error ?
            finish();
            return;
        }

        //progress bar
        versionUpProgressBar = (ProgressBar)findViewById(R.id.VersionUpProgressBar);
        versionUpProgressTextView = (TextView)findViewById(R.id.VersionUpProgressTextView);
        // Shows a "--:--" placeholder until the first progress report gives a time.
        versionUpProgressTextView.setText(getString(R.string.z3210_recovery_versionup_dialog_progress, "--:--"));

        // not closable
        setFinishOnTouchOutside(false);

        // First check after 2 s, then once a second while checkStart returns false. A true result
        // stops the loop, whether the update started, the retries ran out or the activity is
        // finishing.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.v("HOGE", "start run : "+connectionDriver.getClass().getSimpleName()+" : "+connectionDriver.getCommand());
                boolean checkStart = checkStart();
                Log.v("HOGE", "checkStart() = "+checkStart);
                if (!checkStart) {
                    if (debug > 2) {
                        Log.v("HOGE", "mHandler.postDelayed(this) # 1000");
                    }
                    mHandler.postDelayed(this, 1000L);
                }
            }
        }, 2000);

    }


    /**
     * Returns false only to ask for another poll; true means stop polling.
     */
    protected boolean checkStart() {
        if (isFinishing()) {
            return true;
        }

        Log.v("HOGE", "check ble status : "+checkCounter);

        BluetoothLeManager ble = this.bleManager.getBleMap().get(deviceEntry.key);
        if (ble != null) {
            if (debug > 2) {
                Log.v("HOGE", "ble status : "+ble.getStatus());
            }
        }

        // Either the connected or the service-ready status counts as ready.
        if ((ble != null) &&
                (
                        ble.getStatus().equals("BLE_STATUS_CONNECTED") ||
                                ble.getStatus().equals("BLE_STATUS_SERVICE_READY"))) {
            startUpdate(ble);
        } else if (++checkCounter < 100) {
            return false;
        } else {
            // After the last retry the failure dialog is shown with the launching intent passed
            // along.
            AppUtil.showFinishDialog(this, "", getString(R.string.device_firmware_version_up_failed_dialog_message), 4, getIntent());

        }

        return true;
    }

    /**
     * Registers this activity as the manager's task listener, so manager results reach
     * taskCompleted. The driver gets the same address and list, and its first command is the
     * parameter query whose reply checkBluetoothDevice parses.
     */
    protected boolean initBleManager(List<KeyValueEntry> entryList){
        // init BLE manager
        bleManager = GennectCrossConnectionManager.getInstance(getApplicationContext(), this, entryList);
        bleManager.setDevice(entryList);

        // for complete hookup
        bleManager.setTaskCompleteListener(this);

        connectionDriver = new DeviceUpdateConnectionDriver(bleManager);
        connectionDriver.setTargetAddress(deviceEntry.key);
        connectionDriver.initBluetoothLeList(entryList);

        connectionDriver.setCommand(":HOK:UPDATE:PARAM?\r\n");

        bleManager.setGennectCrossConnectionDriver(connectionDriver);

        return true;
    }

    /**
     * These setters need the views found in onCreate; they are called from checkUpdateTask.
     */
    public void setVersionUpProgress(int progress) {
        versionUpProgressBar.setProgress(progress);
    }

    public void setVersionUpProgressText(String text) {
        versionUpProgressTextView.setText(text);
    }

    public void setVersionUpMax(int max) {
        versionUpProgressBar.setMax(max);
    }

    /**
     * Together with setFinishOnTouchOutside(false), this keeps the user from leaving while the
     * update runs.
     */
    @Override
    public void onBackPressed() {
        // ignore
    }

    protected void startUpdate(BluetoothLeManager ble) {
        Log.v("HOGE", "startUpdate("+ble+")");
    }


    /**
     * Acts only in the data-received mode. The entry's value holds the command that was sent and
     * its optionText holds the device's reply.
     */
    protected void checkBluetoothDevice(String taskMode, BluetoothLeManager bluetoothLeManager, KeyValueEntry resultEntry) {
        if ("TASK_MODE_BLE_DATA_RECEIVED".equals(taskMode)) {
            if (resultEntry == null) {
                return;
            }

            // A null reply is treated as empty text; for the parameter query that has no comma and
            // leads to the failure dialog.
            if (resultEntry.optionText == null) {
                resultEntry.optionText = "";
            }

            String resultText = resultEntry.optionText.trim();
            Log.v("HOGE", "resultText=" + resultText);

            Map<String, String> dummyResultMap = new HashMap<String, String>();

            if (dummyResultMap.containsKey(resultEntry.value)) {
                resultText = dummyResultMap.get(resultEntry.value);

                Log.v("HOGE", "change dummy result " + resultEntry.value + " : " + resultEntry.optionText.trim() + " > " + resultText);
            }

            // The command switches to the firmware-update marker before the task starts, and the
            // driver's sendData refuses that marker, so no text command is sent during the file
            // transfer.
            if (":HOK:UPDATE:PARAM?\r\n".equals(resultEntry.value)) {
                connectionDriver.setCommand("COMMAND_DEVICE_FIRMWARE_UPDATE");

                // response is "current,max"
                int c = resultText.indexOf(",");
                if (c == -1) {
                    AppUtil.showFinishDialog(this, "", getString(R.string.device_firmware_version_up_failed_dialog_message), 4, getIntent());
                    return;
                }
                int current = FenvaDorUtil.s2i(resultText.substring(0, c), 0);
                int max = FenvaDorUtil.s2i(resultText.substring(c+1),0);
                // start update
                DeviceUpdateTask task = new DeviceUpdateTask(this,
                        bleManager,
                        deviceEntry.key,
                        updateFilePath,
                        getString(R.string.service_uuid),
                        getString(R.string.characteristic_uuid),
                        current,
                        max
                        );
                task.execute();
            }
        }
    }

    /**
     * The RESULT key selects the branch: an error toasts and closes, progress updates the display,
     * completion resets the device and closes, and any other value is only logged.
     */
    protected void checkUpdateTask(Map<String, ?> resultMap) {
        String result = (String)resultMap.get("RESULT");
        if (debug > 2) {
            Log.v("HOGE", "checkUpdateTask result = " + result);
        }
        if ("TASK_ERROR".equals(result)) {
            // error
            StringBuilder buff = new StringBuilder();
            buff.append(getString(R.string.device_firmware_version_up_failed_dialog_message));
            if (debug > 2) {
                String message = (String) resultMap.get("MESSAGE");
                String errorMessage = (String) resultMap.get("ERROR");
                buff.append("\n[MSG]\n");
                buff.append(message);
                buff.append("\n[ERR]\n");
                buff.append(errorMessage);
            }


            if (debug > 2) {
                Log.v("HOGE", buff.toString());
            }
            FenvaDorAndroidUtil.showToast(this, buff.toString());

            finish();
        } else if ("WRITING_DATA".equals(result)) {
            // writing data, progress given as "current/max"
            String progressUri = (String) resultMap.get("URI");
            Log.v("HOGE", "progress="+progressUri);
            int i0 = progressUri.indexOf("/");
            if (i0 != -1) {
                int current = FenvaDorUtil.s2i(progressUri.substring(0, i0), -1);
                int max = FenvaDorUtil.s2i(progressUri.substring(i0+1), 100);
                // A current of 0 marks the start: it sets the bar maximum and resets the timer and
                // the report counter. A current that fails to parse defaults to -1 and matches
                // neither branch.
                if (current == 0) {
                    setVersionUpMax(max);
                    setVersionUpProgress(current);

                    versionUpStartTime = System.currentTimeMillis();
                    progressCounter = 0;
                    setVersionUpProgressText(getString(R.string.z3210_recovery_versionup_dialog_progress, getString(R.string.no_time)));
                } else if (current > 0) {
                    progressCounter++;
                    // For example, current 128 of max 512 gives perMille 250.
                    int perMille = current*1000/max;
                    // No estimate is made for the first four updates after the start. perMille > 0
                    // also keeps the division below from hitting zero.
                    if (progressCounter >= 5 && perMille > 0) {
                        // estimated remaining seconds, never increasing
                        long elapsedTime = System.currentTimeMillis()-versionUpStartTime;
                        // elapsed_ms / perMille is the estimated total time in seconds, and the
                        // elapsed seconds are subtracted from it. For example, 60000 ms at perMille
                        // 250 gives 240 - 60 = 180 s, shown as "3:00".
                        int remain = (int)((elapsedTime)/perMille - (elapsedTime/1000L));
                        // Keeps the displayed countdown from rising when the transfer rate drops.
                        if (lastRemainTime < remain) {
                            remain = lastRemainTime;
                        }
                        // For example, remain 185 gives 3 minutes and 5 seconds, shown as "3:05".
                        int remainMin = remain/60;
                        int remainSec = remain%60;
                        lastRemainTime = remain;
                        StringBuilder timeText = new StringBuilder();
                        // Below 5 seconds, a wait message replaces the countdown.
                        if (remainMin < 1 && remainSec < 5) {
                            setVersionUpProgressText(getString(R.string.device_firmware_version_up_wait_message));
                        } else {
                            timeText.append(remainMin);
                            timeText.append(":");
                            if (remainSec < 10) {
                                timeText.append("0");
                            }
                            timeText.append(remainSec);
                            setVersionUpProgressText(getString(R.string.z3210_recovery_versionup_dialog_progress, timeText.toString()));

                        }
                    }
                    // The bar advances on every positive report, even when no estimate is made.
                    setVersionUpProgress(current);
                }
            }

        } else if ("TASK_COMPLETED".equals(result)) {
            // complete
            bleManager.resetDevice();
            FenvaDorAndroidUtil.showToast(this, getString(R.string.device_firmware_version_up_success_dialog_message));

            finish();
        } else {
            // unanticipated result
            setVersionUpProgressText(getString(R.string.z3210_recovery_versionup_dialog_progress, getString(R.string.no_time)));
            String message = (String) resultMap.get("MESSAGE");
            String errorMessage = (String) resultMap.get("ERROR");

            StringBuilder buff = new StringBuilder();
            buff.append("[MSG]\n");
            buff.append(message);
            if (!FenvaDorUtil.isNullOrNone(errorMessage)) {
                buff.append("\n[ERR]\n");
                buff.append(errorMessage);
            }


            Log.v("HOGE", buff.toString());


        }
    }

    @Override
    public void taskCompleted(Map<String, ?> resultMap) {
        // Dispatches on TASK_MODE: BLE data, an RSSI reading, or this activity's own update task.
        String taskMode = (String) resultMap.get("TASK_MODE");
        if (debug > 2) {
            Log.v("HOGE", "taskMode=" + taskMode + " @ " + getClass().getSimpleName());
        }

        if ("TASK_MODE_BLE_DATA_RECEIVED".equals(taskMode)) {
            // This map is built by the driver's setResultMap: one result entry per target address,
            // plus TIME. TIME is removed before this device's entry is looked up by its key.
            Map<String, Object> resultEntryMap = (Map<String, Object>)resultMap.get("RESULT");
            if (resultEntryMap != null) {
                Long time = (Long) resultEntryMap.remove("TIME");
                if (debug > 2) {
                    Log.v("HOGE", "time : " + time);
                }

                KeyValueEntry resultEntry = (KeyValueEntry) resultEntryMap.get(deviceEntry.key);
                BluetoothLeManager bluetoothLeManager = bleManager.getBluetoothLeManager(deviceEntry.key);
                checkBluetoothDevice(taskMode, bluetoothLeManager, resultEntry);
            }
        } else if ("com.syverel.dpm.ble.ACTION_BLE_READ_REMOTE_RSSI".equals(taskMode)) {
            // checkBluetoothDevice acts only on the data-received mode, so this call returns
            // without effect.
            BluetoothDevice device = (BluetoothDevice) resultMap.get("RESULT");
            BluetoothLeManager bluetoothLeManager = bleManager.getBluetoothLeManager(device.getAddress());
            checkBluetoothDevice(taskMode, bluetoothLeManager, null);   // show rssi callback

        } else if (MY_TASK_MODE.equals(taskMode)) {
            checkUpdateTask(resultMap);
        }
    }
}
