/*
 * Runs a live comparator measurement for one device channel. initBleManager attaches a
 * ComparatorConnectionDriver that sends a query command for the channel, and replies come back
 * through taskCompleted. addData parses each reply, judges it with comparatorCriteria and either
 * appends a row to the inherited dataList or replaces the selected row. Every add, replace or user
 * delete pushes a record onto historyList, which onClickUndoButton pops to reverse the newest
 * change. updateDataList recomputes every row's result, including the running total and count for
 * the average-value criteria type. Stopping passes through a confirm dialog; stopMeasurement then
 * saves via createMeasureData and saveData, optionally uploads, and opens the data list screen.
 * initView and initBleManager dereference channelData, so initMeasurementData has to have set it
 * first.
 */
package com.syverel.dpm.func.comparator;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.adapter.KeyValueEntryArrayAdapter;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.highlight.Highlight;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.LocationUpdateManager;
import com.syverel.dpm.MeasurementDataEditor;
import com.syverel.dpm.R;
import com.syverel.dpm.ble.BluetoothLeManager;
import com.syverel.dpm.ble.GennectCrossConnectionManager;
import com.syverel.dpm.cloud.CloudUploadConfirmDialogFragment;
import com.syverel.dpm.cloud.CloudUploadHokTask;
import com.syverel.dpm.cloud.CloudUploaderDialogFragment;
import com.syverel.dpm.cloud.CloudUtil;
import com.syverel.dpm.dao.ChannelData;
import com.syverel.dpm.dao.ChannelValue;
import com.syverel.dpm.dao.DeviceManager;
import com.syverel.dpm.dao.MeasurementData;
import com.syverel.dpm.db.AppDBConnection;
import com.syverel.dpm.db.MeasurementDataManager;
import com.syverel.dpm.fragment.EditTextDialogFragment;
import com.syverel.dpm.fragment.SelectorDialogFragment;
import com.wefika.flowlayout.FlowLayout;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Extends the viewer activity, which supplies the dataList, measurementData, remeasurement,
 * mHandler and chart members used unqualified here. It implements MeasurementDataEditor, whose
 * createMeasureData and saveData are implemented below and are always called in that order:
 * saveData calls createMeasureData itself.
 */
public class ComparatorActivity extends ComparatorViewerActivity implements MeasurementDataEditor {

    /**
     * Logging level: each log call compares it against 0, 1 or 2, so the value 3 enables all of
     * them.
     */
    private int debug = 3;

    /**
     * Device and channel received through the EXTRA_CHANNEL intent extra. It stays null when
     * initMeasurementData fails, and most methods here dereference it without a check.
     */
    protected ChannelData channelData = null;
    /**
     * Judges each reading against a threshold and inequality. It is replaced by a new instance,
     * not mutated, when the criteria are edited or a row is deleted; the running total, count and
     * last channel value are carried across into the new instance.
     */
    protected ComparatorCriteria comparatorCriteria = null;
    protected DeviceManager deviceManager = null;

    protected ImageView deviceSignalStrengthImageView = null;
    protected TextView deviceTitleTextView = null;
    protected ImageView deviceBatteryStrengthImageView = null;
    protected FlowLayout deviceSegmentFlowLayout = null;

    protected ImageView undoImageView = null;
    protected TextView undoTextView = null;

    /**
     * Exists only while Google Play services are available. Otherwise location keeps its last
     * received value, or stays null, in which case the gps field is stored empty.
     */
    protected LocationUpdateManager mLocationUpdateManager = null;
    protected Location location = null;
    /**
     * Date/time text of the first stored reading, captured while dataList was still empty;
     * createMeasureData writes it as the record's date.
     */
    protected String dateTime = "";

    /**
     * Items for the data menu dialog, loaded from a resource list in initView; the list stays
     * empty if loading throws.
     */
    protected List<KeyValueEntry> dataMenuList = new ArrayList<KeyValueEntry>();
    /**
     * Undo stack. Each entry's value is the history type, optionText holds the old row's JSON, and
     * optionMap carries $INDEX and $ChannelValue for the replace and delete types.
     */
    protected List<KeyValueEntry> historyList = new ArrayList<KeyValueEntry>();
    protected GennectCrossConnectionManager bleManager;
    protected ComparatorConnectionDriver connectionDriver;
    /**
     * Read from shared preferences in initView and passed to every analytics event; it is empty
     * when the preference is missing.
     */
    public String app_uuid = "";

    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Map returned with TASK_MODE_CONFIRM_COMPLETED. stopMeasurement uploads only when its
     * "upload" entry reads "yes", and takes measurementGroupId and folder from the same map.
     */
    private Map cloudUserUploadData = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the superclass already decided to finish, setup stops here; initBleManager would
        // otherwise dereference a channelData that may be null.
        if (isFinishing()) {
            return;
        }
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // The screen stays on while measuring. destroyResources clears the flag.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Polling starts as soon as the activity is created, independent of onResume, so readings
        // can arrive before location updates begin.
        initBleManager();
    }

    @Override
    protected void initActivityResultLauncher() {
        // Registers a launcher under the criteria-edit request code.
        // showComparatorCriteriaEditDialog looks it up by the same code, and onMyActivityResult
        // checks that code on return.
        activityResultLauncherMap.put(AppUtil.REQUEST_COMPARATOR_CRETERIA_EDIT, getActivityResultLauncher(AppUtil.REQUEST_COMPARATOR_CRETERIA_EDIT));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Location updates run only while the activity is resumed. The manager is reused across
        // resumes, and it is dropped whenever Play services are reported unavailable.
        if (AppUtil.isGooglePlayServicesAvailable(this, false)) {
            if (debug > 2) Log.v("HOGE",
                    "isGooglePlayServicesAvailable is true");
            if (mLocationUpdateManager == null) {
                mLocationUpdateManager =
                        new LocationUpdateManager(this, this);
            }
            mLocationUpdateManager.startLocationUpdates();
        } else {
            mLocationUpdateManager = null;
            if (debug > 2) Log.v("HOGE",
                    "isGooglePlayServicesAvailable is false");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The manager can be null when Play services were unavailable in onResume.
        if (mLocationUpdateManager != null) {
            mLocationUpdateManager.stopLocationUpdates();
        }
    }

    @Override
    protected boolean initActionBar() {
        // The action bar is built with this activity as its listener, and the back arrow is shown;
        // its press arrives as TASK_MODE_BACK_FROM_ACTION_BAR.
        View customView = AppUtil.initActionBar(this, null, this).getCustomView();

        customView.findViewById(R.id.ActionBarBackImageView)
                .setVisibility(View.VISIBLE);
        return true;
    }

    @Override
    protected boolean initView() {
        super.initView();
        app_uuid = PreferenceManager.getDefaultSharedPreferences(this).getString("PREF_APP_UUID", "");
        // The group icon and the device data list are hidden, because this screen shows a single
        // device header instead.
        findViewById(R.id.GroupImageView).setVisibility(View.INVISIBLE);
        findViewById(R.id.DeviceDataListLinearLayout)
                .setVisibility(View.GONE);

        deviceSignalStrengthImageView =
                (ImageView) findViewById(R.id.DeviceSignalStrengthImageView);
        deviceTitleTextView =
                (TextView) findViewById(R.id.DeviceTitleTextView);
        deviceBatteryStrengthImageView =
                (ImageView) findViewById(R.id.DeviceBatteryStrengthImageView);
        deviceSegmentFlowLayout =
                (FlowLayout) findViewById(R.id.DeviceSegmentFlowLayout);

        // Spacer images hold the icon slots until addData sets the signal and battery icons from
        // the first reading.
        deviceSignalStrengthImageView.setImageResource(R.drawable.spacer_32_32);
        // Requires channelData to be set already; the title is the device entry's value.
        deviceTitleTextView.setText(channelData.getDeviceEntry().value);
        deviceBatteryStrengthImageView.setImageResource(R.drawable.spacer_32_32);

        findViewById(R.id.UndoFrameLayout)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showUndoConfirmDialog();
                    }
                });
        undoImageView =
                (ImageView) findViewById(R.id.UndoImageView);
        undoTextView =
                (TextView) findViewById(R.id.UndoTextView);

        findViewById(R.id.ComparatorActionLinearLayout)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With unsaved rows, leaving goes through the stop and upload
                        // confirmation. With no rows the activity simply closes.
                        if (dataList.size() > 0) {
                            showMeasurementStopConfirmDialog();
                        } else {
                            finish();
                        }
                    }
                });
        try {
            // If loading fails, dataMenuList keeps its empty initial list, and the data menu
            // dialog then offers no items.
            dataMenuList = KeyValueEntryArrayAdapter.getList(this, "function_comparator_data_menu");
        } catch (Exception e) {
            // なにもしない
        }
        return true;
    }

    /**
     * Pops the newest history entry and reverses it. ADD deletes the last row without recording
     * history. REPLACE restores the saved JSON and channel value at the saved index. DELETE
     * rebuilds the list with the row reinserted at its old index and renumbers every key.
     */
    public void onClickUndoButton() {
        if (historyList.size() == 0) return;

        KeyValueEntry entry =
                historyList.remove(historyList.size() - 1);
        try {
            if (entry.value.equals("COMPARATOR_HISTORY_TYPE_ADD")) {
                // isAddHistory is false, so undoing an add does not push a new delete record.
                deleteData(dataList.size() - 1, false);
            } else if (entry.value.equals("COMPARATOR_HISTORY_TYPE_REPLACE")) {
                // The index was autoboxed to an Integer when it was stored; the cast unboxes it,
                // and it throws if the entry lacks $INDEX.
                int index = (int) entry.optionMap.remove("$INDEX");
                ChannelValue channelValue =
                        (ChannelValue) entry.optionMap.remove("$ChannelValue");
                KeyValueEntry currentEntry = dataList.get(index);
                // The JSON was captured after $ChannelValue had been removed from the row, so the
                // channel value object has to be put back separately after the map is restored.
                Map dataMap = AppUtil.text2map(entry.optionText);
                currentEntry.optionMap.clear();
                currentEntry.optionMap.putAll(dataMap);
                currentEntry.optionText = entry.optionText;
                currentEntry.optionMap.put("$ChannelValue", channelValue);
                dataList.set(index, currentEntry);
                // Re-judges every row, so the average and results include the restored value
                // again.
                updateDataList();
            } else if (entry.value.equals("COMPARATOR_HISTORY_TYPE_DELETE")) {
                int index = (int) entry.optionMap.remove("$INDEX");
                ChannelValue channelValue =
                        (ChannelValue) entry.optionMap.remove("$ChannelValue");
                // tmpList receives the rows in their new order, and l holds the 1-based key for
                // the next row added to it.
                List<KeyValueEntry> tmpList = new ArrayList<KeyValueEntry>();
                int l = 1;
                // Every row was deleted, so the restored row becomes the only row, with key "1".
                if (dataList.size() == 0) {
                    String key = "1";
                    KeyValueEntry currentEntry = new KeyValueEntry(key, key);
                    Map dataMap = AppUtil.text2map(entry.optionText);
                    currentEntry.optionMap.clear();
                    currentEntry.optionMap.putAll(dataMap);
                    currentEntry.optionText = entry.optionText;
                    currentEntry.optionMap.put("$ChannelValue", channelValue);
                    tmpList.add(currentEntry);
                } else {
                    // Example: rows keyed 1 and 2 with index 1. At i=0 the first row is kept as
                    // key 1; at i=1 the restored row is inserted as key 2, and the old second row
                    // becomes key 3.
                    for (int i = 0; i < dataList.size(); i++) {
                        if (i == index) {
                            String key = String.valueOf(l);
                            KeyValueEntry currentEntry = new KeyValueEntry(key, key);
                            Map dataMap = AppUtil.text2map(entry.optionText);
                            currentEntry.optionMap.clear();
                            currentEntry.optionMap.putAll(dataMap);
                            currentEntry.optionText = entry.optionText;
                            currentEntry.optionMap.put("$ChannelValue", channelValue);
                            tmpList.add(currentEntry);
                            l++;
                        }
                        KeyValueEntry e = dataList.get(i);
                        String key = String.valueOf(l);
                        e.key = key;
                        e.value = key;
                        tmpList.add(e);
                        l++;
                    }
                    // the deleted entry was the last one: restore it at the end
                    if (index >= dataList.size()) {
                        // After the loop l equals dataList.size()+1, so the restored row gets the
                        // next key in sequence.
                        String key = String.valueOf(l);
                        KeyValueEntry currentEntry = new KeyValueEntry(key, key);
                        Map dataMap = AppUtil.text2map(entry.optionText);
                        currentEntry.optionMap.clear();
                        currentEntry.optionMap.putAll(dataMap);
                        currentEntry.optionText = entry.optionText;
                        currentEntry.optionMap.put("$ChannelValue", channelValue);
                        tmpList.add(currentEntry);
                    }
                }
                // The contents are swapped inside the existing list object instead of assigning a
                // new list, so the dataList reference stays the same.
                dataList.clear();
                dataList.addAll(tmpList);
                updateDataList();
            }
        } catch (Exception e) {
            // A failure is only logged. The history entry has already been removed from the stack,
            // so that undo step is lost.
            e.printStackTrace();
        }
        // The undo control turns grey only once the stack is empty; every push elsewhere turns it
        // dark again.
        if (historyList.size() == 0) {
            undoImageView.setImageResource(R.drawable.back_disabled_icon);
            undoTextView.setTextColor(ContextCompat.getColor(this, R.color.menu_label_text_color));
        }
    }

    @Override
    protected boolean onHomeClicked() {
        // Same rule as the action bar back arrow: rows still on screen require the stop
        // confirmation.
        if (dataList.size() > 0) {
            showMeasurementStopConfirmDialog();
        } else {
            finish();
        }
        return true;
    }

    @Override
    protected String getChartLimitSi() {
        // Returns the si field of the latest channel value, or null when channel data or a value
        // is missing.
        if (channelData == null) {
            return null;
        }
        ChannelValue channelValue = channelData.getLastChannelValue();
        if (channelValue == null) {
            return null;
        }
        return channelValue.si;
    }

    @Override
    protected float[] getChartLimitValue(String si) {
        // The chart's limit lines come from the criteria threshold and inequality;
        // comparatorCriteria must be non-null here.
        return ComparatorUtil.getChartLimitValue(si, comparatorCriteria.getExpthreshold(),
                comparatorCriteria.getInequality());
    }

    /**
     * Marks only the row at index as selected, so -1 selects none. It clears the remeasurement
     * flag on every row and keeps the highlight for the chart.
     */
    @Override
    public void setValueIndex(Highlight h, int index) {
        remeasurement = false;
        this.chartHighlight = h;
        for (int i = 0; i < dataList.size(); i++) {
            KeyValueEntry e = dataList.get(i);
            e.isSelected = i == index;
            e.optionMap.remove("remeasurement");
        }
        notifyDataSetChanged();
    }

    private void showMeasurementStopConfirmDialog() {
        showMeasurementStopConfirmDialog(R.string.function_measure_stop_confirm_dialog_message, true);
    }

    /**
     * While a remeasurement is pending, a stop request only cancels it, and the dialog appears on
     * the next request. Otherwise the upload confirm dialog is shown, with the login state derived
     * from whether a cloud token exists. taskCompleted handles TASK_MODE_CONFIRM_COMPLETED by
     * storing its EXTRA map and calling stopMeasurement.
     */
    private void showMeasurementStopConfirmDialog(int res_id, boolean isNeedDialog) {
        if (remeasurement) {
            remeasurement = false;
            for (int i = 0; i < dataList.size(); i++) {
                KeyValueEntry e = dataList.get(i);
                e.optionMap.remove("remeasurement");
            }
            notifyDataSetChanged();
        } else {
            // isLogin is false when the stored token is null or none, per
            // FenvaDorUtil.isNullOrNone.
            boolean isLogin = !FenvaDorUtil.isNullOrNone(CloudUtil.getToken(this));
            CloudUploadConfirmDialogFragment newFragment =
                    CloudUploadConfirmDialogFragment.newInstance(getString(R.string.common_confirm),
                            "confirm",
                            getString(res_id),
                            isLogin,
                            isNeedDialog);
            newFragment.show(getSupportFragmentManager(), "CloudUploadConfirmDialogFragment");
        }
    }

    /**
     * Remeasurement flags are cleared on every row in both branches. When a remeasurement was
     * pending, the request only cancels it, and no undo takes place.
     */
    private void showUndoConfirmDialog() {
        if (historyList.size() == 0) return;

        for (int i = 0; i < dataList.size(); i++) {
            KeyValueEntry e = dataList.get(i);
            e.optionMap.remove("remeasurement");
        }

        if (remeasurement) {
            remeasurement = false;
            notifyDataSetChanged();
        } else {
            new AlertDialog.Builder(this).setTitle(R.string.common_confirm).setMessage(
                    R.string.function_comparator_undo_confirm_dialog_message).setPositiveButton(
                    android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onClickUndoButton();
                        }
                    }).setNegativeButton(android.R.string.no, null).show();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back with unsaved rows shows the confirmation and returns false without calling the
        // superclass, so the default back handling does not run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (dataList.size() > 0) {
                showMeasurementStopConfirmDialog();
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * With no rows, the activity closes with a slide animation. Otherwise it saves; on success it
     * either uploads and then opens the data list, or opens the list directly. If saving fails, it
     * shows a toast and stays open.
     */
    protected void stopMeasurement() {

        if (debug > 1) Log.v("HOGE", "stopMeasurement");
        if (dataList.size() == 0) {
            finish();
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        } else {
            if (saveData()) {
                // String.valueOf turns a missing value into the text "null", which never equals
                // "yes", so a missing entry means no upload.
                boolean isUpload = cloudUserUploadData != null && String.valueOf(cloudUserUploadData.get("upload")).equals("yes");
                if (isUpload) {
                    CloudUploaderDialogFragment dialog =
                            CloudUploaderDialogFragment.newInstance(false);
                    dialog.show(getSupportFragmentManager(), "CloudUploaderDialogFragment");

                    // The upload starts 250 ms after the progress dialog is shown. The dialog
                    // reference is captured by the runnable and dismissed in the completion
                    // callback.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            TaskCompleteListener taskListener =
                                    new TaskCompleteListener() {
                                        @Override
                                        public void taskCompleted(Map<String, ?> params) {
                                            // A toast appears only when RESULT is non-null.
                                            // Dismissal errors are ignored, and the data list
                                            // opens whatever the upload outcome.
                                            String result = (String) params.get("RESULT");
                                            if (result != null) {
                                                FenvaDorAndroidUtil.showToast(
                                                        getApplicationContext(),
                                                        result);
                                            }
                                            try {
                                                dialog.dismiss();
                                            } catch (Exception e) {}
                                            startDataListActivity("function_comparator", measurementData);
                                        }

                                    };
                            // The upload task takes a list; it receives only the measurementData
                            // that saveData has just created or reused.
                            List measurementDataList =
                                    new ArrayList();
                            measurementDataList.add(measurementData);
                            String measurementGroupId = (String) cloudUserUploadData.get("measurementGroupId");
                            String folder = (String) cloudUserUploadData.get("folder");
                            new CloudUploadHokTask(
                                    ComparatorActivity.this,
                                    mHandler,
                                    taskListener,
                                    deviceManager,
                                    measurementDataList,
                                    measurementGroupId,
                                    folder
                            ).execute();
                        }
                    }, 250);
                    // Analytics events are logged only when both model and serial are present;
                    // saveData and startDataListActivity use the same guard.
                    if (channelData.getDeviceEntry().optionMap.get("model") != null && channelData.getDeviceEntry().optionMap.get("serial") != null) {
                        String model = channelData.getDeviceEntry().optionMap.get("model").toString();
                        String serial = channelData.getDeviceEntry().optionMap.get("serial").toString();
                        AppUtil.logFirebaseEventNew(mFirebaseAnalytics, "select_content", model, serial, app_uuid, "Comparator", "Upload", "");
                    }
                } else {
                    startDataListActivity("function_comparator", measurementData);
                }
            } else {
                FenvaDorAndroidUtil.showToast(this, getResources().getString(
                        R.string.common_data_save_failed));
            }
        }
    }

    @Override
    protected void startDataListActivity(String systemFunction, MeasurementData measurementData) {
        // Logs the completion event before the superclass opens the data list.
        if (channelData.getDeviceEntry().optionMap.get("model") != null && channelData.getDeviceEntry().optionMap.get("serial") != null) {
            String model = channelData.getDeviceEntry().optionMap.get("model").toString();
            String serial = channelData.getDeviceEntry().optionMap.get("serial").toString();
            AppUtil.logFirebaseEventNew(mFirebaseAnalytics, "select_content", model, serial, app_uuid, "Comparator", "Complete", "");
        }
        super.startDataListActivity(systemFunction, measurementData);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.function_comparator, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Handle item selection
        if (itemId == android.R.id.home) {
            onHomeClicked();
            return true;
        } else if (itemId == R.id.FunctionComparatorCriteriaEditMenuItem) {
            showComparatorCriteriaEditDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showComparatorCriteriaEditDialog() {
        // Holding is switched on while the criteria editor is open. onMyActivityResult switches it
        // off again when the result for this request code comes back.
        bleManager.isHolding = true;

        Intent intent = new Intent(
                getApplicationContext(),
                ComparatorCriteriaEditActivity.class);
        // Sends the channel together with the current criteria as JSON and as display text. The
        // editor's new JSON is read back from EXTRA_DATA in onMyActivityResult.
        intent.putExtra("EXTRA_CHANNEL", channelData);
        intent.putExtra("EXTRA_DATA", comparatorCriteria.getJsonText());
        intent.putExtra("EXTRA_TEXT", comparatorCriteria.getCriteriaText());
        activityResultLauncherMap.get(AppUtil.REQUEST_COMPARATOR_CRETERIA_EDIT).launch(intent);
    }

    @Override
    public String getMeasurementDummyResult() {
        StringBuilder sb = new StringBuilder();
        return sb.toString();
    }

    @Override
    public String createMeasureData() {

        // A record is created only once. If measurementData already has an id, the method returns
        // null, and saveData keeps writing into the existing folder.
        if (!FenvaDorUtil.isNullOrNone(measurementData.getMeasurementId())) return null;

        Map measurementDataMap = new HashMap();
        measurementDataMap.put("type", dataType);
        measurementDataMap.put("date", dateTime);

        // gps is stored as tab-separated latitude, longitude, altitude and time. Altitude and time
        // are always written as 0, for example "35.5\t139.5\t0\t0".
        if (location == null) {
            measurementDataMap.put("gps", "");
        } else {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            int altitude = 0;
            long time = 0;
            measurementDataMap.put("gps", latitude + "\t" + longitude + "\t" + altitude + "\t" + time);
        }

        measurementDataMap.put("title", dataTitleEditText.getText().toString());

        measurementDataMap.put("additional", "");
        measurementDataMap.put("comment", "");
        measurementDataMap.put("tag", "");

        // Single-element arrays because this screen measures one device; MeasurementData.a2s turns
        // each array into the stored text.
        String[] modelList = new String[1];
        String[] serialList = new String[1];
        String[] instrumentList = new String[1];

        KeyValueEntry deviceEntry = channelData.getDeviceEntry();
        Log.v("HOGE", "deviceEntry.opt=" + FenvaDorUtil.getDebugText(deviceEntry.optionMap, "\r\n"));
        modelList[0] = (String) deviceEntry.optionMap.get("model");
        serialList[0] = (String) deviceEntry.optionMap.get("serial");

        instrumentList[0] = (String) deviceEntry.optionMap.get("instrument");
        // A missing instrument falls back to model#serial; for example, model "X1" and serial "77"
        // give "X1#77".
        if (FenvaDorUtil.isNullOrNone(instrumentList[0])) {
            instrumentList[0] = modelList[0] + "#" + serialList[0];
        }

        measurementDataMap.put("model", MeasurementData.a2s(modelList));
        measurementDataMap.put("serial", MeasurementData.a2s(serialList));
        measurementDataMap.put("instrument", MeasurementData.a2s(instrumentList));

        // A random folder name per record; saveData writes the JSON file under this folder.
        measurementDataMap.put("folder", UUID.randomUUID().toString());
        measurementDataMap.put("co_folders", "");
        measurementDataMap.put("group_path", "");
        measurementDataMap.put("data_flag", "data");
        measurementDataMap.put("remarks",
                AppUtil.getHaaderRemarks(""));
        String measurementId = "";
        AppDBConnection adb = null;
        // An insert id of -1 is turned into an exception, so the method returns "" and
        // measurementData is not replaced. On success the record is reloaded, so measurementData
        // carries the new id and folder. The connection is closed on every path.
        try {
            adb = AppDBConnection.createAppDBConnection(this);
            MeasurementDataManager manager =
                    adb.getMeasurementDataManager();
            MeasurementData newData = new MeasurementData(
                    manager,
                    measurementDataMap);
            long id = adb.insertMeasurementData(newData);
            if (id == -1) throw new Exception("insertMeasurementData : " + id);
            measurementData = adb.getMeasurementData(
                    String.valueOf(id), true);
            measurementId = String.valueOf(id);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (adb != null) adb.close();
        }
        return measurementId;
    }

    @Override
    public boolean saveData() {
        // Ensures a record exists, then builds JSON holding the device identity, the criteria
        // threshold and inequality, and one map per row. It writes this to dataType.json in the
        // record's folder, returns writeFile's result, and returns false on any exception.
        String measurementId = createMeasureData();
        if (debug > 2) Log.v("HOGE", "measurementId=" + measurementId);
        try {
            KeyValueEntry deviceEntry = channelData.getDeviceEntry();
            Map data = new HashMap();
            data.put("model", deviceEntry.optionMap.get("model"));
            data.put("serial", deviceEntry.optionMap.get("serial"));

            data.put("instrument", deviceEntry.optionMap.get("instrument"));

            data.put("expthreshold", comparatorCriteria.getExpthreshold());
            data.put("inequality", comparatorCriteria.getInequality());

            Log.v("HOGE", "data = " + data);

            // Each row is serialised from its optionText, which never contains $ChannelValue. The
            // comment is taken from optionMap instead of the stored text.
            int size = dataList.size();
            List list = new ArrayList();
            for (int i = 0; i < size; i++) {
                KeyValueEntry e = dataList.get(i);
                Map dataMap = AppUtil.text2map(e.optionText);
                dataMap.put("comment", e.optionMap.get("comment"));
                list.add(dataMap);
            }
            data.put("list", list);

            File file = new File(AppUtil.getDataSavePath(
                    getApplicationContext(),
                    (String) measurementData.get("folder")), dataType + ".json");
            // Both the old and the new analytics event are logged for a save.
            if (channelData.getDeviceEntry().optionMap.get("model") != null && channelData.getDeviceEntry().optionMap.get("serial") != null) {
                String model = channelData.getDeviceEntry().optionMap.get("model").toString();
                String serial = channelData.getDeviceEntry().optionMap.get("serial").toString();
                AppUtil.logFirebaseEvent(mFirebaseAnalytics, model, serial, app_uuid, "SaveComparator");
                AppUtil.logFirebaseEventNew(mFirebaseAnalytics, "select_content", model, serial, app_uuid, "Comparator", "Save", "");
            }

            // The JSON text is encoded as UTF-8 before writing.
            return FenvaDorUtil.writeFile(file, AppUtil.map2json2text(data).getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Looks up this device's result text with its management key and ignores data for other
     * devices. The text is parsed into a header plus rows, and at least one row with three or more
     * fields is required.
     */
    protected void addData(Map data) throws Exception {
        KeyValueEntry deviceEntry = channelData.getDeviceEntry();
        String key = BluetoothLeManager.createManagementKey(deviceEntry.optionMap);
        String result = (String) data.get(key);
        if (result == null) return;

        if (debug > 2) Log.v("HOGE", "add data : result = " + result);
        List mlist = AppUtil.parseMeasurementText(result);
        // The first parsed element is the header. From index 1 to 5 it holds segment, battery
        // level, background colour, blink and hold.
        String header[] = (String[]) mlist.remove(0);
        if (mlist.size() == 0 || ((String[]) mlist.get(0)).length < 3) return;

        // Status, blink and colour from the previous reading are cleared, so a timeout status
        // disappears as soon as any valid reading arrives.
        deviceEntry.optionMap.remove("DEVICE_STATUS");
        deviceEntry.optionMap.remove("blink");
        deviceEntry.optionMap.remove("bg_color");

        // The previous value is taken before addValue, so setting changes between consecutive
        // readings can be detected.
        ChannelValue oldChannelValue = channelData.getLastChannelValue();

        ChannelValue channelValue = new ChannelValue((String[]) mlist.get(0));

        // A header with more than five fields is needed both to update device state and to store
        // the reading. A shorter header only refreshes the live channel view and icons.
        if (header.length > 5) {
            deviceEntry.optionMap.put("segment", header[1]);
            deviceEntry.optionMap.put("battery_level", header[2]);
            channelValue.battery_level = header[2];

            deviceEntry.optionMap.put("bg_color", header[3]);
            deviceEntry.optionMap.put("blink", header[4]);
            deviceEntry.optionMap.put("hold", header[5]);
        }

        channelData.addValue(channelValue);
        channelData.initView(false);

        String signalStrengthString =
                (String) channelData.getDeviceEntry().optionMap.get("rf_strength");
        deviceSignalStrengthImageView
                .setImageResource(AppUtil.getSignalStrengthResourceId(signalStrengthString));
        // The battery icon needs header[2], so it is updated only for headers with at least three
        // fields.
        if (header.length > 2) {
            deviceBatteryStrengthImageView
                    .setImageResource(AppUtil.getBatteryStrengthResourceId(header[2]));
        }

        if (header.length > 5) {
            // For channel-type criteria the judging depends on the device's own settings. A change
            // of function, mode or threshold between readings therefore holds BLE and shows the
            // stop dialog with the data-changed message instead of storing the reading. A
            // comparison that throws is treated the same as a change.
            if (oldChannelValue != null && "COMPARATOR_CRETERIA_TYPE_CHANNEL".equals(comparatorCriteria.get("type"))) {
                boolean functionChanged = !oldChannelValue.function.equals(channelValue.function);
                boolean modeChanged = !oldChannelValue.mode.equals(channelValue.mode);
                boolean thresholdChanged = true;
                try {
                    thresholdChanged = !ComparatorUtil.compareThreshold(
                            new ComparatorCriteria(oldChannelValue),
                            new ComparatorCriteria(channelValue));
                    if (functionChanged || modeChanged || thresholdChanged) {
                        bleManager.isHolding = true;
                        showMeasurementStopConfirmDialog(R.string.function_comparator_data_changed_dialog_message, false);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    bleManager.isHolding = true;
                    showMeasurementStopConfirmDialog(R.string.function_comparator_data_changed_dialog_message, false);
                    return;
                }
            }
            // Only a hold field equal to "1" stores a reading; every other value just updates the
            // live display.
            if ("1".equals(header[5])) {
                AppUtil.vibrate(this, 100);
                Map dataMap = channelValue.getValueMap();

                // The reading time comes from TIME in the BLE data when it is present, and from
                // the current clock otherwise.
                Long timeObject = (Long) data.get("TIME");
                Calendar cal = Calendar.getInstance();
                if (timeObject != null) {
                    cal.setTimeInMillis(timeObject.longValue());
                }
                // The date and time are split at the first space. substring(11, 16) for the header
                // label takes five characters after an eleven-character prefix, and it throws if
                // the text is shorter.
                String dateTime = AppUtil.getDateTime(cal.getTime());
                int index = dateTime.indexOf(" ");
                dataMap.put("date", dateTime.substring(0, index));
                dataMap.put("time", dateTime.substring(index + 1));
                // expvalue is the raw value text when there is no numeric actual value, and the
                // exponent form of the actual value otherwise.
                if (channelValue.actualValue == null) {
                    dataMap.put("expvalue", channelValue.value);
                } else {
                    dataMap.put("expvalue", AppUtil.getExponent(channelValue.actualValue));
                }
                dataMap.put("result", comparatorCriteria.getResult(channelValue, true));
                dataMap.put("comment", "");

                if (dataList.size() == 0) {
                    this.dateTime = dateTime;
                    dataDateTextView.setText(dateTime.substring(11, 16));
                }

                // A pending remeasurement replaces the selected row instead of appending. The old
                // row is saved as REPLACE history, and the old comment is carried into the new
                // data.
                if (remeasurement) {
                    remeasurement = false;
                    int index2 = getValueIndex();
                    KeyValueEntry e = dataList.get(index2);
                    e.optionMap.remove("remeasurement");

                    KeyValueEntry history = new KeyValueEntry(
                            String.valueOf(System.currentTimeMillis()),
                            "COMPARATOR_HISTORY_TYPE_REPLACE");
                    ChannelValue channelValue2 =
                            (ChannelValue) e.optionMap.remove("$ChannelValue");
                    // The JSON is taken after $ChannelValue has been removed, so only plain values
                    // are serialised; the object itself travels in the history optionMap.
                    history.optionText = AppUtil.map2json2text(e.optionMap);
                    history.optionMap.put("$INDEX", index2);
                    history.optionMap.put("$ChannelValue", channelValue2);

                    dataMap.put("comment", e.optionMap.get("comment"));
                    e.optionMap.putAll(dataMap);
                    e.optionText = AppUtil.map2json2text(dataMap);
                    e.optionMap.put("$ChannelValue", channelValue);

                    dataList.set(index2, e);

                    historyList.add(history);
                    undoImageView.setImageResource(R.drawable.back_icon);
                    undoTextView.setTextColor(ContextCompat.getColor(this, R.color.menu_label_text_dark_color));

                    ComparatorChartFragment cFragment =
                            (ComparatorChartFragment) getSupportFragmentManager().findFragmentByTag("f0");
                    if (debug > 2) Log.v("HOGE", "chartFragment=" + cFragment);
                    if (cFragment != null) {
                        // Re-highlights the replaced bar; setValueIndex also clears every
                        // remaining remeasurement flag.
                        Highlight h = cFragment.setChartValue(index2, true, false);
                        setValueIndex(h, index2);
                    }
                } else {
                    // ADD history needs no payload, because undo simply deletes the last row.
                    KeyValueEntry history = new KeyValueEntry(
                            String.valueOf(System.currentTimeMillis()),
                            "COMPARATOR_HISTORY_TYPE_ADD");

                    // The new key is the next 1-based number; with three rows the new row gets
                    // "4", and it becomes the only selected row.
                    key = String.valueOf(dataList.size() + 1);
                    KeyValueEntry e = new KeyValueEntry(key, key);
                    e.optionMap.putAll(dataMap);
                    e.optionText = AppUtil.map2json2text(dataMap);
                    e.optionMap.put("$ChannelValue", channelValue);
                    dataList.add(e);

                    historyList.add(history);
                    undoImageView.setImageResource(R.drawable.back_icon);
                    undoTextView.setTextColor(ContextCompat.getColor(this, R.color.menu_label_text_dark_color));

                    int size = dataList.size();
                    for (int i = 0; i < size; i++) {
                        e = dataList.get(i);
                        e.isSelected = i == size - 1;
                    }
                }

                // The average-value type re-judges every row, because each new reading shifts the
                // average. Other types only refresh the display.
                if ("COMPARATOR_CRETERIA_TYPE_AVERAGE_VALUE".equals(comparatorCriteria.get("type"))) {
                    updateDataList();
                } else {
                    notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Detaches the driver from the manager and drops the keep-screen-on flag that onCreate set.
     */
    private void destroyResources() {
        if (debug > 1) Log.v("HOGE", "destroy()");
        if (bleManager != null) {
            bleManager.setGennectCrossConnectionDriver(null);
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onDestroy() {
        destroyResources();
        super.onDestroy();
    }

    /**
     * When opened from a list row's menu (isNeedStopMenu true), the fit_screen item is left out.
     * The selection returns as TASK_MODE_SELECTOR_ITEM_SELECTED with the URI comparator_data_menu.
     */
    protected void showDataMenuSelectorDialog(boolean isNeedStopMenu) {
        String title = getResources().getString(R.string.function_comparator_data_menu_dialog_title);
        List<KeyValueEntry> list = new ArrayList<KeyValueEntry>();

        KeyValueEntry e;
        for (int i = 0; i < dataMenuList.size(); i++) {
            e = dataMenuList.get(i);
            if (isNeedStopMenu && "fit_screen".equals(e.key)) continue;
            list.add(e);
        }
        SelectorDialogFragment f = SelectorDialogFragment
                .newInstance(title, "SELECTOR_MODE_ITEMS", "comparator_data_menu",
                        list, true);
        f.show(getSupportFragmentManager(), "SelectorDialogFragment");
    }

    private void showDataDeleteConfirmDialog() {
        // The range is checked when the dialog opens, and the click handler reads the index again
        // at confirm time; deleteData repeats the range check.
        int index = getValueIndex();
        if (index < 0 || index >= dataList.size()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.common_confirm)
                .setMessage(R.string.data_delete_confirm_dialog_message)
                .setPositiveButton(android.R.string.yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                int index = getValueIndex();
                                deleteData(index, true);
                            }
                        }).setNegativeButton(android.R.string.no, null).show();
    }

    /**
     * Rebuilds dataList without the row at index and renumbers keys from 1, so keys 1,2,3 minus
     * index 1 become 1,2. It clears remeasurement flags, sums the actual values of the remaining
     * rows, rebuilds the criteria with that total and count, refreshes, and highlights the last
     * row.
     */
    protected void deleteData(int index, boolean isAddHistory) {
        if (index < 0 || index >= dataList.size()) {
            return;
        }
        List list = new ArrayList();
        remeasurement = false;
        KeyValueEntry e = null;
        ChannelValue channelValue = null;

        BigDecimal total = new BigDecimal(0);
        BigDecimal count = new BigDecimal(0);
        int l = 0;
        for (int i = 0; i < dataList.size(); i++) {
            e = dataList.get(i);
            if (i == index) {
                // History is recorded only for user deletes; undoing an add passes false.
                if (isAddHistory) {
                    try {
                        KeyValueEntry history = new KeyValueEntry(String.valueOf(System.currentTimeMillis()), "COMPARATOR_HISTORY_TYPE_DELETE");
                        ChannelValue removedValue =
                                (ChannelValue) e.optionMap.remove("$ChannelValue");
                        history.optionText = AppUtil.map2json2text(e.optionMap);
                        history.optionMap.put("$INDEX", index);
                        history.optionMap.put("$ChannelValue", removedValue);

                        historyList.add(history);
                        undoImageView.setImageResource(R.drawable.back_icon);
                        undoTextView.setTextColor(ContextCompat.getColor(this, R.color.menu_label_text_dark_color));
                    } catch (Exception excep) {}
                }
            } else {
                l++;
                String key = String.valueOf(l);
                e.key = key;
                e.value = key;
                e.optionMap.remove("remeasurement");
                list.add(e);
                // After the loop channelValue belongs to the last remaining row. If no rows remain
                // it is null, and the channel's latest value is used below.
                channelValue = (ChannelValue) e.optionMap.get("$ChannelValue");
                if (channelValue != null && channelValue.actualValue != null) {
                    total = total.add(channelValue.actualValue);
                    count = count.add(BigDecimal.ONE);
                }
            }
        }
        dataList.clear();
        dataList.addAll(list);

        try {
            if (channelValue == null) {
                channelValue = channelData.getLastChannelValue();
            }
            // The new criteria keep the same JSON but get the recomputed total and count. If this
            // throws, the old criteria stay and the list is not re-judged.
            comparatorCriteria =
                    new ComparatorCriteria(
                            comparatorCriteria.getJsonText(),
                            total,
                            count,
                            channelValue);
            updateDataList();
        } catch (Exception ex) {}

        ComparatorChartFragment cFragment =
                (ComparatorChartFragment) getSupportFragmentManager().findFragmentByTag("f0");
        if (debug > 2) Log.v("HOGE", "chartFragment=" + cFragment);
        // The chart is re-highlighted only when at least one row remains.
        if (cFragment != null && dataList.size() > 0) {
            Highlight h = cFragment.setChartValue(dataList.size() - 1, true, false);
            setValueIndex(h, dataList.size() - 1);
        }
    }

    @Override
    protected boolean isNoComparator() {
        // True when the criteria type is NONE, in which case readings are not judged against a
        // threshold.
        return "COMPARATOR_CRETERIA_TYPE_NONE".equals(comparatorCriteria.get("type"));
    }

    /**
     * Dispatches events from dialogs, the chart, location updates and BLE by TASK_MODE. Any mode
     * not handled here goes to the superclass.
     */
    @Override
    public void taskCompleted(Map<String, ?> params) {
        String taskMode = (String) params.get("TASK_MODE");

        if (debug > 2) Log.v("HOGE", "taskMode=" + taskMode + "@" + getClass().getSimpleName());
        if ("TASK_MODE_SELECTOR_ITEM_SELECTED".equals(taskMode)) {
            KeyValueEntry selectedEntry =
                    (KeyValueEntry) params.get("RESULT");
            String uri = (String) params.get("URI");

            Log.v("HOGE", "entry=" + selectedEntry.key + ":" + selectedEntry.value + "@"
                    + uri);
            if ("comparator_data_menu".equals(uri)) {
                if ("delete".equals(selectedEntry.key)) {
                    showDataDeleteConfirmDialog();
                } else if ("remeasurement".equals(selectedEntry.key)) {
                    // Arms remeasurement on the selected row. remeasurement ends up true only if
                    // some row is selected; otherwise index stays -1. The next held reading in
                    // addData then replaces that row.
                    ComparatorChartFragment cFragment =
                            (ComparatorChartFragment) getSupportFragmentManager().findFragmentByTag("f0");
                    if (debug > 2) Log.v("HOGE", "chartFragment=" + cFragment);
                    if (cFragment != null) {
                        remeasurement = false;
                        int index = -1;
                        KeyValueEntry e;
                        for (int i = 0; i < dataList.size(); i++) {
                            e = dataList.get(i);
                            if (e.isSelected) {
                                remeasurement = true;
                                index = i;
                                e.optionMap.put("remeasurement", "remeasurement");

                            } else {
                                e.optionMap.remove("remeasurement");
                            }
                        }
                        cFragment.setChartValue(index, true, remeasurement);
                    }
                    notifyDataSetChanged();
                } else if ("fit_screen".equals(selectedEntry.key)) {
                    // Resets the chart zoom and highlights the newest row when there is one.
                    ComparatorChartFragment cFragment =
                            (ComparatorChartFragment) getSupportFragmentManager().findFragmentByTag("f0");
                    if (debug > 2) Log.v("HOGE", "chartFragment=" + cFragment);
                    if (cFragment != null) {
                        BarChart mChart = cFragment.getBarChart();
                        mChart.fitScreen();
                        if (dataList.size() > 0) {
                            Highlight h =
                                    cFragment.setChartValue(dataList.size() - 1, true, false);
                            setValueIndex(h, dataList.size() - 1);
                        }
                    }
                }
            }
        } else if ("TASK_MODE_CHART_LONG_CLICKED".equals(taskMode)) {
            ComparatorChartFragment cFragment =
                    (ComparatorChartFragment) getSupportFragmentManager().findFragmentByTag("f0");
            if (debug > 2) Log.v("HOGE", "chartFragment=" + cFragment);
            if (cFragment != null) {
                BarChart mChart = cFragment.getBarChart();
                // A long click with nothing selected resets the zoom. With a selection it opens
                // the data menu, including fit_screen.
                int index = getValueIndex();
                if (index == -1) {
                    mChart.fitScreen();
                    if (dataList.size() > 0) {
                        Highlight h =
                                cFragment.setChartValue(dataList.size() - 1, true, false);
                        setValueIndex(h, dataList.size() - 1);
                    }
                } else {
                    showDataMenuSelectorDialog(false);
                }
            }
        } else if ("LocationUpdateManager.TASK_MODE".equals(taskMode)) {
            location = (Location) params.get("RESULT");
            if (debug > 2) Log.v("HOGE", "location " + location + " @ " + getClass().getSimpleName());
        } else if ("com.syverel.dpm.ble.ACTION_BLE_GATT_SERVICES_DISCOVERED".equals(taskMode)) {
            // After GATT services are discovered, the query is re-sent with the 1-based channel
            // number, so channel 0 is sent as 1.
            int channel = channelData.getChannel() + 1;
            bleManager.getDriver().setCommand(":BLE:QMEAS? " + channel + "\r\n");

        } else if ("TASK_MODE_BLE_DATA_RECEIVED".equals(taskMode)) {

            Map result = (Map) params.get("RESULT");
            try {
                addData(result);
            } catch (Exception e) {
                if (debug > 0) {
                    e.printStackTrace();
                }
                FenvaDorAndroidUtil.showAlertDialog(this,
                        getResources().getString(R.string.common_confirm),
                        getResources().getString(R.string.commmon_error_message));
            }
        } else if ("TASK_MODE_BLE_TIME_OUT".equals(taskMode)) {
            // Marks the device as timed out and clears its signal strength. addData removes
            // DEVICE_STATUS on the next reading.
            KeyValueEntry entry = channelData.getDeviceEntry();
            entry.optionMap.put("DEVICE_STATUS", "DEVICE_STATUS_TIMEOUT");

            entry.optionMap.remove("rf_strength");
            channelData.clearView(false);
            deviceSignalStrengthImageView.setImageResource(R.drawable.rf_strength_4);
            deviceBatteryStrengthImageView.setImageResource(R.drawable.spacer_32_32);
        } else if ("com.syverel.dpm.ble.ACTION_BLE_GATT_DISCONNECTED".equals(taskMode)) {

            // A disconnect resets the same icons as a timeout but sets no device status.
            KeyValueEntry entry = channelData.getDeviceEntry();
            entry.optionMap.remove("rf_strength");
            channelData.clearView(false);
            deviceSignalStrengthImageView.setImageResource(R.drawable.rf_strength_4);
            deviceBatteryStrengthImageView.setImageResource(R.drawable.spacer_32_32);
        } else if ("com.syverel.dpm.ble.ACTION_BLE_READ_REMOTE_RSSI".equals(taskMode)) {
            BluetoothDevice bluetoothDevice =
                    (BluetoothDevice) params.get("RESULT");
            // The RSSI arrives in the URI parameter as an int. It is stored only when the address
            // matches this device, and addData shows it as the signal icon on the next reading.
            String address = bluetoothDevice.getAddress();
            int rssi = (int) params.get("URI");
            if (debug > 2) Log.v("HOGE", rssi + " @ " + address);

            if (address.equals(channelData.getDeviceEntry().optionMap.get("address"))) {
                String rf_strength = AppUtil.rssi2strength(rssi);
                if (debug > 2) Log.v("HOGE", "rf_strength=" + rssi + " : " + rf_strength);
                channelData.getDeviceEntry().optionMap.put("rf_strength", rf_strength);

                if (debug > 2)
                    Log.v("HOGE", "rf_strength=" + channelData.getDeviceEntry().optionMap.get("rf_strength"));

            }
        } else if ("com.syverel.dpm.ble.ACTION_BLE_RESET".equals(taskMode)) {
            // A reset stops the current manager, and initBleManager builds a fresh manager and
            // driver.
            if (bleManager != null) {
                bleManager.stop();
            }
            initBleManager();
        } else if ("TASK_MODE_BACK_FROM_ACTION_BAR".equals(taskMode)) {
            onHomeClicked();
        } else if ("TASK_MODE_LIST_ITEM_SELECTED".equals(taskMode)) {
            String uri = (String) params.get("URI");
            KeyValueEntry entry = (KeyValueEntry) params.get("RESULT");
            // The tapped row is stored in lastSelectedEntry before the comment dialog opens.
            lastSelectedEntry = entry;

            if ("note".equals(uri)) {
                String value = (String) entry.optionMap.get("comment");
                String title = getResources().getString(R.string.data_comment_title_text);
                EditTextDialogFragment f =
                        EditTextDialogFragment.newInstance(title, "comparator_data_comment",
                                value, getResources().getString(R.string.no_comment_hint), -1, null);
                f.show(getSupportFragmentManager(), "EditTextDialogFragment");
            } else if ("list_menu".equals(uri)) {
                showDataMenuSelectorDialog(true);
            }
        } else if ("TASK_MODE_CONFIRM_COMPLETED".equals(taskMode)) {
            // The EXTRA map carries the upload choice plus measurementGroupId and folder, which
            // stopMeasurement reads.
            cloudUserUploadData = (Map) params.get("EXTRA");
            Log.v("HOGE", "cloudUserUploadData=" + cloudUserUploadData);

            stopMeasurement();
        } else {
            super.taskCompleted(params);
        }
    }

    /**
     * Creates an empty MeasurementData with type "comparator" only once. It then reads the channel
     * and criteria JSON from the intent. Any failure nulls channelData, shows a toast and returns
     * false.
     */
    @Override
    protected boolean initMeasurementData() {
        if (measurementData == null) {
            measurementData = new MeasurementData();
            measurementData.setMeasurementDataManager(MeasurementDataManager.createMeasurementDataManager(this));
            dataType = "comparator";
        }

        try {
            // A DeviceManager failure is swallowed. A null deviceManager then makes setView throw
            // inside the try below, which becomes the same failure path.
            deviceManager = new DeviceManager(getApplicationContext());
        } catch (Exception e) {}

        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            Log.v("HOGE", "data=" + FenvaDorAndroidUtil.getDebugText(bundle, "\r\n"));
            try {
                this.channelData = intent.getParcelableExtra("EXTRA_CHANNEL");
                Log.v("HOGE", "channelData=" + channelData);
                channelData.setView(findViewById(R.id.ChannelDataViewLinearLayout), deviceManager.bg_color_1,
                        deviceManager.bg_color_2);

                String data = intent.getStringExtra("EXTRA_DATA");
                if (debug > 2) Log.v("HOGE", "EXTRA_DATA=" + data);

                comparatorCriteria = new ComparatorCriteria(data);

                // The criteria are given the channel's latest value, which may be null if the
                // channel has no value yet.
                ChannelValue channelValue = channelData.getLastChannelValue();
                comparatorCriteria.setLastChannelValue(channelValue);
            } catch (Exception e) {
                e.printStackTrace();
                channelData = null;
            }
        }
        if (channelData == null) {
            FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.commmon_error_message));
            return false;
        }
        return true;
    }

    /**
     * For the average type, total and count cover every row whose actual value is non-null; rows
     * 2.0 and 4.0 give total 6.0 and count 2. This branch requires every row to carry
     * $ChannelValue. Then every row's result is re-judged and written into both optionMap and
     * optionText.
     */
    private void updateDataList() throws Exception {
        if ("COMPARATOR_CRETERIA_TYPE_AVERAGE_VALUE".equals(comparatorCriteria.get("type"))) {
            BigDecimal total = new BigDecimal(0);
            BigDecimal count = new BigDecimal(0);
            for (int i = 0; i < dataList.size(); i++) {
                KeyValueEntry e = dataList.get(i);
                ChannelValue channelValue =
                        (ChannelValue) e.optionMap.get("$ChannelValue");

                if (channelValue.actualValue != null) {
                    total = total.add(channelValue.actualValue);
                    count = count.add(BigDecimal.ONE);
                }
            }

            comparatorCriteria.setTotal(total);
            comparatorCriteria.setCount(count);
        }
        for (int i = 0; i < dataList.size(); i++) {
            KeyValueEntry e = dataList.get(i);
            ChannelValue channelValue =
                    (ChannelValue) e.optionMap.get("$ChannelValue");
            // The row map is rebuilt from optionText plus the current comment and serialised back,
            // so the stored JSON always matches the new result.
            Map dataMap = AppUtil.text2map(e.optionText);
            dataMap.put("comment", e.optionMap.get("comment"));
            dataMap.put("result", comparatorCriteria.getResult(channelValue, false));
            e.optionMap.putAll(dataMap);
            e.optionText = AppUtil.map2json2text(dataMap);
        }

        notifyDataSetChanged();

    }

    @Override
    protected void onMyActivityResult(int requestCode, int resultCode, Intent data) {
        if (debug > 2) Log.v("HOGE", "onActivityResult(" + requestCode + " : " + resultCode + ")");
        // connectionDriver is reattached to the manager on every activity result, before the
        // request code is checked.
        bleManager.setGennectCrossConnectionDriver(connectionDriver);
        if (requestCode == AppUtil.REQUEST_COMPARATOR_CRETERIA_EDIT) {
            if (resultCode == RESULT_OK) {
                if (data != null) {

                    String dataStr = data.getStringExtra("EXTRA_DATA");
                    if (debug > 2) Log.v("HOGE", "EXTRA_DATA=" + dataStr);

                    // The new criteria from the editor keep the accumulated total, count and last
                    // value, and then all rows are re-judged. A cancel or an exception leaves the
                    // old criteria in place.
                    try {
                        comparatorCriteria =
                                new ComparatorCriteria(
                                        dataStr,
                                        comparatorCriteria.getTotal(),
                                        comparatorCriteria.getCount(),
                                        comparatorCriteria.getLastChannelValue());
                        updateDataList();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Holding is released for this request code even when the editor was cancelled.
            bleManager.isHolding = false;
        }
    }


    /**
     * Builds a mapping list holding only this device and gets the manager with this activity as
     * its listener. The driver is created, given the list and the query command for the 1-based
     * channel, attached, and the command interval is set.
     */
    public void initBleManager() {
        List<KeyValueEntry> tmpMappingList = new ArrayList<KeyValueEntry>();

        int channel = channelData.getChannel() + 1;
        tmpMappingList.add(channelData.getDeviceEntry());
        bleManager = GennectCrossConnectionManager.getInstance(getApplicationContext(), this, tmpMappingList);
        connectionDriver = new ComparatorConnectionDriver(bleManager);
        connectionDriver.initBluetoothLeList(tmpMappingList);
        connectionDriver.setCommand(":BLE:QMEAS? " + channel + "\r\n");
        bleManager.setGennectCrossConnectionDriver(connectionDriver);
        bleManager.setCommandInterval(ComparatorUtil.COMPARATOR_COMMAND_INTERVAL);
    }

    @Override
    protected int getContentViewResourceId() {
        // Layout inflated for this screen; it must contain every view id looked up in initView and
        // initMeasurementData.
        return R.layout.function_comparator;
    }
}
