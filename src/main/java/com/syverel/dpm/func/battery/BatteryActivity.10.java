package com.syverel.dpm.func.battery;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import com.fenvador.android.util.KeyValueEntry;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.MeasurementDataEditor;
import com.syverel.dpm.R;
import com.syverel.dpm.ble.GennectCrossConnectionManager;
import com.syverel.dpm.dao.MeasurementData;
import com.syverel.dpm.fragment.ProgressDialogFragment;
import java.util.ArrayList;
import java.util.List;

public class BatteryActivity extends BatteryViewerActivity implements
        MeasurementDataEditor {

    private int debug = 3;

    protected GennectCrossConnectionManager bleManager;
    protected BatteryConnectionDriver connectionDriver;

    protected KeyValueEntry deviceEntry = null;

    protected boolean isFormerModel = true;

    protected int viewStatus = 0;  // 0: offline

    protected ProgressDialogFragment dialogFragment = null;

    protected boolean isCanceled = false;
    protected String progressType = "";

    private List<String> compTableList = new ArrayList<>();

    public void setProgressDialog(int progress) {
        if (debug > 1) Log.v("HOGE", "setProgressDialog(" + progress + ") : " + dialogFragment);
        if (dialogFragment == null){
            return;
        }
        try {
            // メインスレッドでの操作イベント通知
            mHandler.post(new Runnable() {
                public void run() {
                    // Checked again on the main thread because the dialog may have been dismissed
                    // and the field cleared between posting and running. The earlier check only
                    // skips the post.
                    if (dialogFragment == null) {
                        return;
                    }
                    dialogFragment.setProgress(progress);
                    // Once the fragment reports isProgress() after this update, the dialog closes
                    // itself, so callers need not dismiss it after the final value.
                    if (dialogFragment.isProgress()) {
                        dismissProgressDialog();
                    }
                }
            });

        } catch (Exception e) {
        }
    }


    public void dismissProgressDialog() {
        if (dialogFragment != null) {
            try {
                dialogFragment.dismiss();
                // Cleared only after dismiss() returns. If dismiss() throws, the exception is
                // swallowed and the field keeps the old fragment.
                dialogFragment = null;
            } catch (Exception e) {}
        }
    }

    /// memory_data_import
    public void showMemoryDataImportProgressDialog(String progressType, String measureTime) {
        if (debug > 2) Log.v("HOGE", "showMemoryDataImportProgressDialog(" + progressType + ", " +  measureTime + ")");
        isCanceled = false;
        this.progressType = progressType;

        try {
            // Any dialog still open is closed first, so dialogFragment refers to at most one shown
            // dialog and later progress updates reach the new one.
            dismissProgressDialog();
            dialogFragment = ProgressDialogFragment.newInstance(
                    getResources().getString(R.string.function_battery_maintenance_memory_import_dialog_title),
                    "memory_data_import",
                    getResources().getString(R.string.function_battery_maintenance_memory_import_dialog_message, measureTime),
                    100, true);
            dialogFragment.show(getSupportFragmentManager(), "ProgressDialogFragment");
        } catch (Exception e) {}
    }

    /**
     * インポートのプログレスダイアログを表示します。
     */
    public void showThresholdImportProgressDialog() {
        // Import runs start with an empty compTableList. The export and clear dialogs leave it as
        // it is.
        compTableList.clear();
        isCanceled = false;
        this.progressType = "threshold_import";
        // Progress is counted against 100, so setProgressDialog values are on a 0 to 100 scale;
        // for example, 45 shows the bar at 45 of 100.
        int maxProgress = 100;
        try {
            dismissProgressDialog();
            dialogFragment = ProgressDialogFragment.newInstance(
                    getResources().getString(R.string.function_battery_maintenance_threshold_import_dialog_title),
                    progressType,
                    getResources().getString(R.string.function_battery_maintenance_threshold_import_dialog_message),
                    maxProgress, true);
            dialogFragment.show(getSupportFragmentManager(), "ProgressDialogFragment");
        } catch (Exception e) {}
    }

    /**
     * インポートのプログレスダイアログを表示します。
     */
    public void showProfileImportProgressDialog() {
        compTableList.clear();
        isCanceled = false;
        this.progressType = "profile_import";
        int maxProgress = 100;
        try {
            dismissProgressDialog();
            dialogFragment = ProgressDialogFragment.newInstance(
                    getResources().getString(R.string.function_battery_maintenance_profile_import_dialog_title),
                    progressType,
                    getResources().getString(R.string.function_battery_maintenance_profile_import_dialog_message),
                    maxProgress, true);
            dialogFragment.show(getSupportFragmentManager(), "ProgressDialogFragment");
        } catch (Exception e) {}
    }

    public void showThresholdExportProgressDialog() {
        isCanceled = false;
        progressType = "threshold_export";
        try {
            dismissProgressDialog();
            dialogFragment = ProgressDialogFragment.newInstance(
                    getResources().getString(R.string.function_battery_maintenance_threshold_export_dialog_title),
                    progressType,
                    getResources().getString(R.string.function_battery_maintenance_threshold_export_dialog_message), 100, true);
            dialogFragment.show(getSupportFragmentManager(), "ProgressDialogFragment");
        } catch (Exception e) {}
    }

    public void showProfileExportProgressDialog() {
        isCanceled = false;
        progressType = "profile_export";
        try {
            dismissProgressDialog();
            dialogFragment = ProgressDialogFragment.newInstance(
                    getResources().getString(R.string.function_battery_maintenance_profile_export_dialog_title),
                    progressType,
                    getResources().getString(R.string.function_battery_maintenance_profile_export_dialog_message), 100, true);
            dialogFragment.show(getSupportFragmentManager(), "ProgressDialogFragment");
        } catch (Exception e) {}
    }

    /**
     * クリアのプログレスダイアログを表示します。（しきい値・プロファイル）
     */
    public void showProfileClearProgressDialog(String clearType) {
        isCanceled = false;
        // The caller's clearType becomes progressType and is passed to the dialog as its type, so
        // one dialog serves both the threshold and the profile clear.
        this.progressType = clearType;
        int maxProgress = 100;
        try {
            dismissProgressDialog();
            dialogFragment = ProgressDialogFragment.newInstance(
                    getResources().getString(R.string.function_battery_maintenance_profile_clear_dialog_title),
                    progressType,
                    getResources().getString(R.string.function_battery_maintenance_profile_clear_dialog_message),
                    maxProgress, false);
            dialogFragment.show(getSupportFragmentManager(), "ProgressDialogFragment");
        } catch (Exception e) {}
    }

    protected void openBatteryThresholdListActivity(MeasurementData measurementData) {
        // The shared driver's pending command is blanked before this screen hands over to the list
        // screen.
        bleManager.getDriver().setCommand("");
        Intent intent = new Intent(getApplicationContext(), BatteryThresholdListActivity.class);
        intent.putExtra("EXTRA_REFERRER", "function_battery");

        // viewStatus 0 means offline. Only then is EXTRA_TEXT "offline" added, so an online launch
        // carries no EXTRA_TEXT at all.
        if (viewStatus == 0) {
            if (debug > 2) Log.v("HOGE", "extraText(1)=offline");
            intent.putExtra("EXTRA_TEXT", "offline");
        }

        if (measurementData != null) {
            intent.putExtra("EXTRA_MEASUREMENT", measurementData);
        }
        activityResultLauncherMap.get(AppUtil.REQUEST_BATTERY_THRESHOLD_LIST).launch(intent);
    }

    protected void openBatteryProfileListActivity(MeasurementData measurementData) {
        // Same handover as the threshold list: the pending command is blanked, and offline is
        // flagged only for viewStatus 0.
        bleManager.getDriver().setCommand("");
        Intent intent = new Intent(getApplicationContext(), BatteryProfileListActivity.class);
        intent.putExtra("EXTRA_REFERRER", "function_battery");

        if (viewStatus == 0) {
            if (debug > 2) Log.v("HOGE", "extraText(1)=offline");
            intent.putExtra("EXTRA_TEXT", "offline");
        }

        if (measurementData != null) {
            intent.putExtra("EXTRA_MEASUREMENT", measurementData);
        }
        activityResultLauncherMap.get(AppUtil.REQUEST_BATTERY_PROFILE_LIST).launch(intent);

    }

    @Override
    protected int getContentViewResourceId() {
        return R.layout.function_battery;
    }

    public void initBleManager() {
        List<KeyValueEntry> devices = new ArrayList<>();
        // The manager gets a one-entry list holding deviceEntry, which is still null unless it was
        // set before this call.
        devices.add(deviceEntry);
        Context context = getApplicationContext();
        bleManager = GennectCrossConnectionManager.getInstance(
                context,
                this, devices
        );

        connectionDriver = new BatteryConnectionDriver(bleManager);
        connectionDriver.initBluetoothLeList(devices);
        // Former models are queried for items 1 to 11, and later models for items 1 to 12.
        if (isFormerModel) {
            connectionDriver.setMeasureCommand(":BLE:QMEAS? 1,2,3,4,5,6,7,8,9,10,11\r\n");
        } else { // 後期型番装置
            connectionDriver.setMeasureCommand(":BLE:QMEAS? 1,2,3,4,5,6,7,8,9,10,11,12\r\n");
        }
        connectionDriver.setCommand(":BLE:QMEAS?\r\n");
        // The driver is attached only after its device list and both commands are set.
        bleManager.setGennectCrossConnectionDriver(connectionDriver);
    }

}
