package com.syverel.dpm.func.battery;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.MeasurementDataEditor;
import com.syverel.dpm.R;
import com.syverel.dpm.ble.GennectCrossConnectionManager;
import com.syverel.dpm.dao.MeasurementData;
import com.syverel.dpm.db.AppDBConnection;
import com.syverel.dpm.db.MeasurementDataManager;
import com.syverel.dpm.fragment.ProgressDialogFragment;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Battery measurement screen that drives the instrument over BLE as a chain of commands. Each
 * reply handler in taskCompleted chooses the next command, and :BLE:QMEAS? is sent whenever a flow
 * ends or is cancelled.
 */
public class BatteryActivity extends BatteryViewerActivity implements MeasurementDataEditor {
    /**
     * Above 2 verbose logs are written; above 0 stack traces are printed.
     */
    private int debug = 3;
    protected GennectCrossConnectionManager bleManager;
    private FirebaseAnalytics mFirebaseAnalytics;
    protected KeyValueEntry deviceEntry = null;
    private String deviceManagementKey = null;
    /**
     * Chooses between the two device formats: bit layouts, year base, registered item count, and
     * whether profiles are read before memory import.
     */
    protected boolean isFormerModel = true;
    protected int viewStatus = 0;
    protected View batteryGuideActionLinearLayout = null;
    protected View batteryGuideLinearLayout = null;
    protected View batteryActionLinearLayout = null;
    protected TextView batteryActionTextView = null;
    private String unitName = null;
    protected ImageView deviceSignalStrengthImageView = null;
    protected TextView dataValueTextView4 = null;
    protected TextView dataUnitTextView4 = null;
    protected TextView batteryNextBatteryNumberTextView = null;
    protected TextView batteryNextMemoryNumberTextView = null;
    protected TextView batteryNextMemoryUnitTextView = null;
    protected TextView batteryProfileNumberTextView = null;
    protected TextView batteryProfileLocationInfoTextView = null;
    protected TextView batteryProfileDeviceInfoTextView = null;
    protected TextView batteryProfileBatteryNumberStartTextView = null;
    protected TextView batteryProfileBatteryNumberEndTextView = null;
    protected TextView batteryProfileMemoryUnitTextView = null;
    protected TextView batteryProfileMemoryNumberStartTextView = null;
    protected TextView batteryProfileMemoryNumberEndTextView = null;
    protected TextView batteryProfileBatteryNumberSuffixTextView = null;
    protected TextView batteryProfileMemoryNumberSuffixTextView = null;
    protected Location location = null;
    protected boolean settingsImport = false;
    protected String measAuto = "";
    protected String unitNames = "";
    protected boolean isStopping = false;
    /**
     * The head of this list is always the unit currently being imported or cleared. Handlers
     * remove the head when a unit finishes.
     */
    private List<String> memUnitList = new ArrayList<>();
    /**
     * Initial slot count of the current unit, used as the progress denominator.
     */
    private int memUnitCheckCount = 0;
    /**
     * Remaining 1-based slot numbers of the current unit, consumed from the head.
     */
    private List<String> memUnitCheckList = new ArrayList<>();
    private String memCheckType = "";
    private String stopType = "";
    private String memOnType = "";
    protected ProgressDialogFragment dialogFragment = null;
    protected boolean isCanceled = false;
    protected String progressType = "";
    private List<String> compTableList = new ArrayList<>();
    /**
     * -1 until a table check has run; afterwards it holds the number of tables to read.
     */
    private int compTableCount = -1;
    private List<KeyValueEntry> thresholdList = new ArrayList<>();
    private List<KeyValueEntry> profileTableList = new ArrayList<>();
    private int profileTableCount = -1;
    private List<KeyValueEntry> profileList = new ArrayList<>();
    private int exportThresholdCount = -1;
    private List<String> exportThresholdList = new ArrayList<>();
    private String exportProfileUnitNames = "";
    private int exportProfileCount = -1;
    private List<String> exportProfileList = new ArrayList<>();
    private String exportProfileMode = "";
    private int clearProfileCount = -1;
    private List<String> clearProfileList = new ArrayList<>();
    private String profileTableCheckType = "";
    private List<KeyValueEntry> existProfileList = new ArrayList<>();
    private String memClearProfileType = "";
    /**
     * Battery data from profiles, keyed "unit letter|memory number".
     */
    protected Map<String, Map> profileMap = new HashMap<>();
    private Map cloudUserUploadData = null;

    protected List<String> unitImportList = new ArrayList<>();
    protected List<String> profileClearList = new ArrayList<>();
    protected List<String> memClearRangeList = new ArrayList<>();
    protected MeasurementData lastProfileMeasurementData = null;
    public String app_uuid = "";


    /**
     * Handles every task and device reply. For device replies, TASK_MODE is the command that was
     * sent: fixed commands match in full including "\r\n", and parameterised ones match by the
     * prefix ending in a space. Nearly every branch ends by queueing the next command, so the
     * order of branches forms the exchange. Changing the text of a command here or where it is
     * sent breaks the matching.
     */
    @Override
    public void taskCompleted(Map<String, ?> taskMap) {
        String taskMode = (String) taskMap.get("TASK_MODE");
        if (debug > 2) Log.v("HOGE", "taskMode=" + taskMode + "@" + this.getClass().getSimpleName());

        if ("BatteryProfileSelectedTransferTask".equals(taskMode)) {
            String result = (String) taskMap.get("RESULT");
            String uri = (String) taskMap.get("URI");
            String message = (String) taskMap.get("MESSAGE");
            String error = (String) taskMap.get("ERROR");
            Map extraMap = (Map) taskMap.get("EXTRA");
            if (debug > 2) Log.v("HOGE", "result=" + result);
            if (debug > 2) Log.v("HOGE", "uri=" + uri);
            if (debug > 2) Log.v("HOGE", "message=" + message);
            if (debug > 2) Log.v("HOGE", "error=" + error);
            if (debug > 2) Log.v("HOGE", "extraMap=" + extraMap);
            if ("TASK_COMPLETED".equals(result)) {
                dismissProgressDialog();
                unitImportList.clear();
                // The next transfer steps are read from these three lists. A null list in the
                // extra map makes addAll throw.
                unitImportList.addAll((List<? extends String>) extraMap.get("$UnitImportList"));
                profileClearList.clear();
                profileClearList.addAll((List<? extends String>) extraMap.get("$ProfileClearList"));
                memClearRangeList.clear();
                memClearRangeList.addAll((List<? extends String>) extraMap.get("$MemClearRangeList"));
                // The listener is taken back before the next step, so device replies return to
                // this activity.
                bleManager.setTaskCompleteListener(this);
                bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
                startBatteryProfileSelectedTransfer();
            } else if ("TASK_ERROR".equals(result)) {
                dismissProgressDialog();
                bleManager.setTaskCompleteListener(this);
                bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
                FenvaDorAndroidUtil.showAlertDialog(this, null, error);
            } else {
                // The URI carries progress as "done/total", for example "40/100" gives 40. A first
                // part that cannot be parsed gives -1.
                int index = uri.indexOf("/");
                if (index != -1) {
                    setProgressDialog(FenvaDorUtil.s2i(uri.substring(0, index), -1));
                }
            }
        } else if ("LocationUpdateManager.TASK_MODE".equals(taskMode)) {
            location = (Location) taskMap.get("RESULT");
            if (debug > 2) Log.v("HOGE", "location " + location + " @ " + this.getClass().getSimpleName());
        } else if ("com.syverel.dpm.ble.ACTION_BLE_GATT_SERVICES_DISCOVERED".equals(taskMode)) {
            // After the GATT services are discovered while viewStatus is 2, memory is switched on
            // again. The empty memOnType sends the OK reply down the :MEAS:AUTO 1 path.
            if (viewStatus == 2) {
                memOnType = "";
                bleManager.getDriver().setCommand(":MEM ON\r\n");
            }
        } else if ("com.syverel.dpm.ble.ACTION_BLE_READ_REMOTE_RSSI".equals(taskMode)) {
            String address = ((BluetoothDevice) taskMap.get("RESULT")).getAddress();
            int rssi = (Integer) taskMap.get("URI");
            if (debug > 2) Log.v("HOGE", rssi + " @ " + address);
            try {
                // Signal strength is stored only when the RSSI belongs to the connected device.
                // Errors here are dropped so a reading never breaks the handler.
                if (address.equals(deviceEntry.optionMap.get("address"))) {
                    deviceEntry.optionMap.put("rf_strength", AppUtil.rssi2strength(rssi));
                    if (debug > 2) Log.v("HOGE", "rf_strength=" + deviceEntry.optionMap.get("rf_strength"));
                }
            } catch (Exception e) {
            }
        } else if ("TASK_MODE_SELECTOR_ITEM_SELECTED".equals(taskMode)) {
            String uri = (String) taskMap.get("URI");
            final KeyValueEntry entry = (KeyValueEntry) taskMap.get("RESULT");

            if (debug > 2) Log.v("HOGE", "entry=" + entry.key + ":" + entry.value + "@" + uri);
            if ("battery_container".equals(uri)) {
                super.taskCompleted(taskMap);
            } else if ("profile".equals(uri)) {
                TextView batteryProfileNumberSelectorTextView = (TextView) findViewById(R.id.BatteryProfileNumberSelectorTextView);
                // Choosing the profile already shown does not reread it and only re-enables the
                // guide action.
                if (!entry.key.equals(batteryProfileNumberSelectorTextView.getTag())) {
                    batteryProfileNumberSelectorTextView.setText(entry.key);
                    batteryProfileNumberSelectorTextView.setTag(entry.key);
                    TextView batteryProfileNumberTextView = (TextView) findViewById(R.id.BatteryProfileNumberTextView);
                    batteryProfileNumberTextView.setText(entry.key);
                    batteryProfileNumberTextView.setTag(entry.key);
                    batteryProfileLocationInfoTextView.setText("");
                    batteryProfileDeviceInfoTextView.setText("");
                    batteryProfileBatteryNumberStartTextView.setText("");
                    batteryProfileBatteryNumberEndTextView.setText("");
                    batteryProfileMemoryUnitTextView.setText("");
                    batteryProfileMemoryNumberStartTextView.setText("");
                    batteryProfileMemoryNumberEndTextView.setText("");
                    isCanceled = false;
                    memUnitList.clear();
                    profileTableList.clear();
                    // Only the chosen profile is queued, and only when it is in existProfileList.
                    // If it is not, the list stays empty and the data start ends the pass at once.
                    for (int i = 0; i < existProfileList.size(); i++) {
                        KeyValueEntry entry2 = existProfileList.get(i);
                        if (entry2.key.equals(entry.key)) {
                            profileTableList.add(KeyValueEntry.createKeyValueEntry(entry2.key, entry2.value, entry2.optionText));
                            break;
                        }
                    }
                    profileTableCount = profileTableList.size();
                    bleManager.getDriver().setCommand(":PROFILE:DATA:START\r\n");
                } else {
                    batteryGuideActionLinearLayout.setEnabled(true);
                }
            } else if (uri.indexOf("#") != -1) {
                super.taskCompleted(taskMap);
            } else {
                onMenuSelected(entry.key);
            }
        } else if ("TASK_MODE_PROGRESS_COMPLETED".equals(taskMode)) {
            String uri = (String) taskMap.get("URI");
            if ("threshold_import".equals(uri)) {
                String[] modelArray = new String[1];
                String[] serialArray = new String[1];
                String[] instrumentArray = new String[1];

                modelArray[0] = (String) deviceEntry.optionMap.get("model");
                serialArray[0] = (String) deviceEntry.optionMap.get("serial");
                instrumentArray[0] = (String) deviceEntry.optionMap.get("instrument");

                Map data = AppUtil.createBatteryDataMap("battery_thresh", "", modelArray, serialArray, instrumentArray);

                try {
                    AppDBConnection appDBConnection = AppDBConnection.createAppDBConnection(this);
                    MeasurementDataManager measurementDataManager = appDBConnection.getMeasurementDataManager();
                    // The new record is inserted and reloaded by its id so that its folder is
                    // known. The connection is closed before the file is written.
                    MeasurementData thresholdData = appDBConnection.getMeasurementData(String.valueOf(appDBConnection.insertMeasurementData(new MeasurementData(measurementDataManager, data))), true);
                    appDBConnection.close();
                    List<Map> thresList = new ArrayList<>();
                    int len = thresholdList.size();
                    for (int i = 0; i < len; i++) {
                        KeyValueEntry entry = thresholdList.get(i);
                        thresList.add(AppUtil.text2json2map(entry.optionText));
                        if (debug > 2) Log.v("HOGE", "entry.optionText=" + entry.optionText);
                    }

                    Map map = new HashMap();
                    // The file holds {"thresholds": [...]}, with one map per table read.
                    map.put("thresholds", thresList);

                    File file = new File(AppUtil.getDataSavePath(this.getApplicationContext(), (String) thresholdData.get("folder")), "battery_thresh.json");
                    byte[] buf = AppUtil.map2json2text(map).getBytes("UTF-8");

                    if (FenvaDorUtil.writeFile(file, buf)) {
                        openBatteryThresholdListActivity(thresholdData);
                    } else {
                        FenvaDorAndroidUtil.showToast(this, this.getResources().getString(R.string.common_data_save_failed));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("profile_import".equals(uri)) {
                MeasurementData thresholdData = saveProfile();
                if (thresholdData != null) {
                    openBatteryProfileListActivity(thresholdData);
                } else {
                    FenvaDorAndroidUtil.showToast(this, this.getResources().getString(R.string.common_data_save_failed));
                }
            }
        } else if ("TASK_MODE_BLE_DATA_RECEIVED".equals(taskMode)) {
            Map dataMap = (Map) taskMap.get("RESULT");
            try {
                addData(dataMap);
            } catch (Exception e) {
                if (debug > 0) e.printStackTrace();
                FenvaDorAndroidUtil.showAlertDialog(this, this.getResources().getString(R.string.common_confirm), this.getResources().getString(R.string.commmon_error_message));
            }
        } else if ("TASK_MODE_BLE_TIME_OUT".equals(taskMode)) {
            valueListAdapter.notifyDataSetChanged();

            if (debug > 2) Log.v("HOGE", "last:" + taskMap.get("RESULT"));

            if (!bleManager.getDriver().isAutoCommand()) {
                String command = (String) taskMap.get("RESULT");
                // After a time-out the driver is checked for auto-command mode. A stop or the end
                // of a memory read that times out still leaves the screen: the data list opens if
                // data was saved, otherwise the activity finishes. Any other time-out resets the
                // unit and the signal icon.
                if (":BLE:SET:QMEAS 0\r\n".equals(command)) {
                    if (!FenvaDorUtil.isNullOrNone(measurementData.getMeasurementId())) {
                        openDataListActivity();
                    } else {
                        finish();
                    }
                } else if (":MEM:DATA:END\r\n".equals(command)) {
                    if (!FenvaDorUtil.isNullOrNone(measurementData.getMeasurementId())) {
                        openDataListActivity();
                    } else {
                        finish();
                    }
                } else {
                    unitName = null;
                    deviceSignalStrengthImageView.setImageResource(AppUtil.getSignalStrengthResourceId(null, R.drawable.rf_strength_4));
                }
            }
        } else if ("com.syverel.dpm.ble.ACTION_BLE_GATT_DISCONNECTED".equals(taskMode)) {
            unitName = null;
            deviceSignalStrengthImageView.setImageResource(AppUtil.getSignalStrengthResourceId(null, R.drawable.rf_strength_4));
        } else if (":MEM?\r\n".equals(taskMode)) {
            Map map1 = (Map) taskMap.get("RESULT");
            KeyValueEntry entry = null;
            // Device replies arrive as a map keyed by deviceManagementKey. A reply for another
            // key, or one without text, is ignored and no follow-up command is sent.
            if ((entry = (KeyValueEntry) map1.get(deviceManagementKey)) != null && entry.optionText != null) {
                String result = entry.optionText.trim();
                if ("OFF".equals(result)) {
                    // memOnType records why :MEM ON was sent. After a memory-state check it
                    // continues to :BLE:QMEAS? 4. When empty, for example after services are
                    // rediscovered, it goes straight to :MEAS:AUTO 1.
                    memOnType = ":MEM?\r\n";
                    bleManager.getDriver().setCommand(":MEM ON\r\n");
                } else if ("ON".equals(result)) {
                    bleManager.getDriver().setCommand(":BLE:QMEAS? 4\r\n");
                }
            }
        } else if (":MEM ON\r\n".equals(taskMode)) {
            Map map1 = (Map) taskMap.get("RESULT");
            KeyValueEntry entry = null;
            if ((entry = (KeyValueEntry) map1.get(deviceManagementKey)) != null && entry.optionText != null) {
                String result = entry.optionText.trim();
                if ("OK".equals(result)) {
                    if (FenvaDorUtil.isNullOrNone(memOnType)) {
                        bleManager.getDriver().setCommand(":MEAS:AUTO 1\r\n");
                    } else {
                        bleManager.getDriver().setCommand(":BLE:QMEAS? 4\r\n");
                    }
                }
            }
        } else if (":BLE:QMEAS? 4\r\n".equals(taskMode)) {
            Map map1 = (Map) taskMap.get("RESULT");
            KeyValueEntry entry = null;
            if ((entry = (KeyValueEntry) map1.get(deviceManagementKey)) != null && entry.optionText != null) {
                String result = entry.optionText.trim();
                try {
                    List<String[]> dataList = AppUtil.parseMeasurementText(result);
                    String[] itemKeys = dataList.remove(0);
                    String[] data = new String[2];
                    // The first parsed row holds the item count. The memory value is read only
                    // when at least one item was returned; otherwise data stays {null, null}.
                    if (FenvaDorUtil.s2i(itemKeys[0], 0) > 0) {
                        data = getDataValue(dataList.get(0), "memory");
                    }
                    unitName = data[0];
                    if (unitName == null) {
                        unitName = "";
                    } else {
                        // Only the part before the first dot is kept as the unit name. Example:
                        // "C.012" becomes "C".
                        int index = unitName.indexOf(".");
                        if (index != -1) unitName = unitName.substring(0, index);
                    }
                    if (debug > 2) Log.v("HOGE", "add data : memory = " + unitName);

                    // With no memory unit the view returns to status 1 and the plain query
                    // resumes. With a unit, an import of settings first checks which memories hold
                    // data.
                    if (FenvaDorUtil.isNullOrNone(unitName)) {
                        initViewStatus(1);
                        batteryActionLinearLayout.setEnabled(true);
                        bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
                    } else {
                        dataValueTextView4.setText(data[0]);
                        dataUnitTextView4.setText(data[1]);

                        if (settingsImport) {
                            memCheckType = "start";
                            bleManager.getDriver().setCommand(":MEM:CHECK?\r\n");
                        } else {
                            bleManager.getDriver().setCommand(":MEAS:AUTO?\r\n");
                        }
                    }
                } catch (Exception e) {
                }

            }
        } else if (":MEM:CHECK?\r\n".equals(taskMode)) {
            Map map1 = (Map) taskMap.get("RESULT");
            KeyValueEntry entry = null;
            if ((entry = (KeyValueEntry) map1.get(deviceManagementKey)) != null && entry.optionText != null) {
                String result = entry.optionText.trim();
                if (debug > 2) Log.v("HOGE", "result=" + result);

                // The memory check answers with one character per unit, in the order of
                // "ABCDEFGHJLNP", where '1' marks a flagged unit. Replies of any other length are
                // ignored. Example: "101000000000" gives "A,C".
                if (result.length() == 12) {
                    if ("profile_export".equals(memCheckType)) {
                        StringBuilder sb = new StringBuilder();
                        for (int i = 0; i < result.length(); i++) {
                            if (result.charAt(i) == '1') {
                                if (sb.length() != 0) {
                                    sb.append(",");
                                }
                                sb.append(("ABCDEFGHJLNP").charAt(i));
                            }
                        }
                        unitNames = "";
                        memUnitList.clear();
                        if (sb.length() != 0) {
                            unitNames = sb.toString();
                            memUnitList.addAll(FenvaDorUtil.s2a(FenvaDorUtil.getStrings(unitNames, ",")));
                            if (debug > 2)
                                Log.v("HOGE", "memUnitList(export)=" + FenvaDorUtil.getDebugText(memUnitList, "\r\n"));
                        }
                        if (debug > 2) Log.v("HOGE", "unitNames=" + unitNames + " : " + exportProfileMode);
                        // In "all" mode, an empty memory goes straight to the profile table
                        // transfer. Otherwise the user must first confirm deleting profiles, and
                        // the plain query resumes in the meantime.
                        if ("all".equals(exportProfileMode)) {
                            exportProfileMode = "";
                            if (memUnitList.size() == 0) {
                                bleManager.getDriver().setCommand(":PROFILE:TABLE:TRANS " + exportProfileCount + "\r\n");
                            } else {
                                bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
                                Intent intent = new Intent(this.getApplicationContext(), BatteryProfileConfirmActivity.class);
                                intent.putExtra("EXTRA_REFERRER", "EXTRA_REFERRER_PROFILE_DELETE_ALL_BEFORE_TRANSFER_ALL");
                                activityResultLauncherMap.get(AppUtil.REQUEST_BATTERY_PROFILE_CONFIRM).launch(intent);
                            }
                        } else {
                            exportProfileMode = "";
                            bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
                        }
                    } else if ("profile_clear".equals(memCheckType)) {
                        StringBuilder sb = new StringBuilder();
                        for (int i = 0; i < result.length(); i++) {
                            if (result.charAt(i) == '1') {
                                if (sb.length() != 0) {
                                    sb.append(",");
                                }
                                sb.append(("ABCDEFGHJLNP").charAt(i));
                            }
                        }
                        // With no flagged units every profile is cleared at once. Otherwise the
                        // flagged units are imported one after another before the clear, starting
                        // with the head of memUnitList.
                        if (sb.length() == 0) {
                            memClearProfileType = "profile_delete_all";
                            bleManager.getDriver().setCommand(":MEM:CLEAR:PROFILE ALL\r\n");
                        } else {
                            unitNames = sb.toString();
                            memUnitList.clear();
                            memUnitList.addAll(FenvaDorUtil.s2a(FenvaDorUtil.getStrings(unitNames, ",")));
                            if (debug > 2)
                                Log.v("HOGE", "memUnitList(import)=" + FenvaDorUtil.getDebugText(memUnitList, "\r\n"));
                            String unitName = memUnitList.get(0);
                            showMemoryDataImportProgressDialog("memories_data_import_then_clear_profile", unitName);
                            bleManager.getDriver().setCommand(":MEM:UNIT:CHECK? " + unitName + "\r\n");
                        }
                    } else if ("memory".equals(memCheckType)) {
                        bleManager.getDriver().setCommand("");
                        Intent intent = new Intent(this.getApplicationContext(), BatteryMemoryListActivity.class);
                        intent.putExtra("EXTRA_DATA", result);
                        activityResultLauncherMap.get(AppUtil.REQUEST_BATTERY_MEMORY_LIST).launch(intent);
                    } else {
                        // This default branch imports only the unit shown on the instrument, and
                        // only when its flag is '1'. In every other case it falls through to
                        // :MEAS:AUTO?.
                        if (!result.contains("1")) {
                            bleManager.getDriver().setCommand(":MEAS:AUTO?\r\n");
                        } else {
                            // The unit index picks this unit's character out of the 12-character
                            // check result.
                            int unitIndex = (null != unitName) ? "ABCDEFGHJLNP".indexOf(unitName) : -1;
                            if (debug > 2)
                                Log.v("HOGE", "unit : " + unitName + " : " + unitIndex + " : " + result);
                            if (FenvaDorUtil.isNullOrNone(unitName) || unitIndex == -1) {
                                bleManager.getDriver().setCommand(":MEAS:AUTO?\r\n");
                                FenvaDorAndroidUtil.showToast(this, this.getResources().getString(R.string.common_import_error));
                            } else {
                                if (result.charAt(unitIndex) != '1') {
                                    bleManager.getDriver().setCommand(":MEAS:AUTO?\r\n");
                                } else {
                                    unitNames = unitName;
                                    memUnitList.clear();
                                    memUnitList.add(unitName);
                                    if (debug > 2)
                                        Log.v("HOGE", "memUnitList(1)=" + FenvaDorUtil.getDebugText(memUnitList, "\r\n"));

                                    showMemoryDataImportProgressDialog("memory_data_import", unitName);
                                    if ("start".equals(memCheckType)) {
                                        bleManager.getDriver().setCommand(":MEM:UNIT:CHECK? " + unitName + "\r\n");
                                    } else {
                                        // The newer model reads the profile table before memory
                                        // data, so records can be matched to profiles. The former
                                        // model starts the unit check directly.
                                        if (isFormerModel) {
                                            bleManager.getDriver().setCommand(":MEM:UNIT:CHECK? " + unitName + "\r\n");
                                        } else {
                                            profileTableCheckType = memCheckType;
                                            bleManager.getDriver().setCommand(":PROFILE:TABLE:CHECK?\r\n");
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else if (":MEM:UNIT:CHECK? ".equals(taskMode)) {
            Map map1 = (Map) taskMap.get("RESULT");
            KeyValueEntry entry = null;
            if ((entry = (KeyValueEntry) map1.get(deviceManagementKey)) != null && entry.optionMap.get("BYTE[]") != null) {
                memUnitCheckList.clear();
                byte[] buf = (byte[]) entry.optionMap.get("BYTE[]");
                if (debug > 2) Log.v("HOGE", "buf=" + AppUtil.getDebugText(buf));
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < buf.length; i++) {
                    int val = (int) buf[i];
                    // Bytes are signed in Java, so negative values are lifted into 0–255 before
                    // Integer.toBinaryString.
                    if (val < 0) val += 256;
                    String str = Integer.toBinaryString(val);
                    // Each byte is padded to 8 bits and then reversed, so the least significant
                    // bit comes first. Byte i therefore covers slots 8i+1 to 8i+8. Example: a
                    // first byte of 0x05 gives "00000101", reversed "10100000", which selects
                    // slots 1 and 3.
                    String bitText = FenvaDorUtil.getRepeatText("0", 8 - str.length(), false) + str;
                    sb.append(new StringBuilder(bitText).reverse().toString());
                }
                String bitText = sb.toString();
                for (int i = 0; i < bitText.length(); i++) {
                    if (bitText.charAt(i) != '1') continue;
                    // Slot numbers are 1-based: bit position i becomes slot i+1. These strings are
                    // sent back unchanged as the second argument of :MEM:DATA:BIN?.
                    memUnitCheckList.add(String.valueOf(i + 1));
                }
                if (debug > 2) Log.v("HOGE", "memUnitCheckResult=" + bitText);
                memUnitCheckCount = memUnitCheckList.size();
                if (!isCanceled) {
                    bleManager.getDriver().setCommand(":MEM:DATA:START\r\n");
                }
            }
        } else if (":MEM:DATA:START\r\n".equals(taskMode)) {
            Map map1 = (Map) taskMap.get("RESULT");
            KeyValueEntry entry = null;
            if ((entry = (KeyValueEntry) map1.get(deviceManagementKey)) != null && entry.optionText != null) {
                String result = entry.optionText.trim();
                if (debug > 2) Log.v("HOGE", "result=" + result);
                // With no slots or no units the transfer is closed immediately, unless the user
                // cancelled.
                if (memUnitCheckList.size() == 0 || memUnitList.size() == 0) {
                    if (!isCanceled) {
                        bleManager.getDriver().setCommand(":MEM:DATA:END\r\n");
                    }
                } else {
                    String unitName = memUnitList.get(0);
                    String check = memUnitCheckList.get(0);
                    // The unit being read is stored on measurementData before each slot request.
                    measurementData.put("memory", unitName);
                    bleManager.getDriver().setCommand(":MEM:DATA:BIN? " + unitName + "," + check + "\r\n");
                }
            }
        } else if (":MEM:DATA:BIN? ".equals(taskMode)) {
            Map map1 = (Map) taskMap.get("RESULT");
            KeyValueEntry entry = null;
            if ((entry = (KeyValueEntry) map1.get(deviceManagementKey)) != null && entry.optionMap.get("BYTE[]") != null) {
                byte[] buf = (byte[]) entry.optionMap.get("BYTE[]");
                if (debug > 2) Log.v("HOGE", "buf=" + AppUtil.getDebugText(buf));
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < buf.length; i++) {
                    int val = (int) buf[i];
                    if (val < 0) val += 256;
                    String str = Integer.toBinaryString(val);
                    sb.append(FenvaDorUtil.getRepeatText("0", 8 - str.length(), false));
                    sb.append(str);
                }
                // At least 126 bits (16 bytes) are needed before any field is parsed. A shorter
                // reply, or one with no slot left to consume, is dropped without sending a
                // command, so the exchange stops here.
                if (sb.length() < 126 || memUnitCheckList.size() <= 0) {
                } else {
                    if (debug > 2) Log.v("HOGE", "COMMAND_MEM_DATA_BIN : " + sb.toString());
                    String unitNumberStr = memUnitCheckList.remove(0);

                    // Record layout, read most-significant bit first across the whole buffer: bit
                    // 0 existence, 1–5 year offset, 6–9 month, 10–14 day, 15–19 hour, 20–25
                    // minute, 26–31 second, 32–33 resistance range, 34–48 resistance, 49–50
                    // voltage range, 51–65 voltage, 66–76 temperature, 77 temperature unit, 78–79
                    // judgement, 80–94 and 95–109 resistance thresholds, 110–123 voltage
                    // threshold, 124–125 frequency shift. Moving any offset shifts every later
                    // field.
                    boolean dataExist = Integer.parseInt(sb.substring(0, 1), 2) == 1;
                    int data_year = Integer.parseInt(sb.substring(1, 6), 2);
                    int data_month = Integer.parseInt(sb.substring(6, 10), 2);
                    int data_day = Integer.parseInt(sb.substring(10, 15), 2);
                    int data_hour = Integer.parseInt(sb.substring(15, 20), 2);
                    int data_minute = Integer.parseInt(sb.substring(20, 26), 2);
                    int data_second = Integer.parseInt(sb.substring(26, 32), 2);
                    int data_resistance_unit = Integer.parseInt(sb.substring(32, 34), 2);
                    int data_resistance_val = Integer.parseInt(sb.substring(34, 49), 2);
                    int data_voltage_unit = Integer.parseInt(sb.substring(49, 51), 2);
                    int data_voltage_val = Integer.parseInt(sb.substring(51, 66), 2);
                    int data_temperature_val = Integer.parseInt(sb.substring(66, 77), 2);
                    int data_temperature_unit = Integer.parseInt(sb.substring(77, 78), 2);
                    int data_judge = Integer.parseInt(sb.substring(78, 80), 2);
                    int data_thres_resistance_warning_val = Integer.parseInt(sb.substring(80, 95), 2);
                    int data_thres_resistance_fail_val = Integer.parseInt(sb.substring(95, 110), 2);
                    int data_thres_voltage_warning_val = Integer.parseInt(sb.substring(110, 124), 2);
                    int data_freq_shift = Integer.parseInt(sb.substring(124, 126), 2);
                    int voltage_method = 0;

                    // Bit 126 is read only for the newer model and only when the buffer holds 127
                    // bits or more; otherwise the voltage method stays 0.
                    if (!isFormerModel && 127 <= sb.length()) {
                        voltage_method = Integer.parseInt(sb.substring(126, 127), 2);
                    }
                    Map dataMap = new HashMap();

                    // データ存在有無
                    dataMap.put("exist", dataExist);

                    String date = "";
                    String time = "";
                    String r_range = "";
                    String resistance = "";
                    String v_range = "";
                    String voltage = "";
                    String temperature = "";
                    String c_judge = "";
                    String c_resistance_w = "";
                    String c_resistance_f = "";
                    String c_voltage_w = "";
                    Integer d_num = null;
                    boolean c_voltage_method = false;
                    int freq_shift = 0;

                    boolean prof_exist = false;
                    int prof_num = 0;
                    String location_info = "";
                    String device_info = "";
                    int battery_num = 0;

                    int temp_unit = 0;  // 0:℃  1:℉

                    if (dataExist) {
                        // 測定日時
                        int year = 0;
                        String strYear = "";
                        if (isFormerModel) {
                            // The 5-bit year field is an offset from a base year that depends on
                            // the model: 2016 for the former model, 2020 otherwise. It covers 32
                            // years from that base.
                            year = data_year + 2016;
                            strYear = String.valueOf(year);
                        } else {
                            year = data_year + 2020;
                            strYear = String.valueOf(year);
                        }
                        // Fields below 10 get a leading zero, giving "yyyy-MM-dd" and "HH:mm:ss".
                        String strMonth = data_month < 10 ? strYear + "-0" + data_month : strYear + "-" + data_month;
                        String strDay = data_day < 10 ? strMonth + "-0" + data_day : strMonth + "-" + data_day;
                        String strHour = data_hour < 10 ? "0" + data_hour : String.valueOf(data_hour);
                        String strMinute = data_minute < 10 ? strHour + ":0" + data_minute : strHour + ":" + data_minute;
                        String strSecond = data_second < 10 ? strMinute + ":0" + data_second : strMinute + ":" + data_second;

                        date = strDay;
                        time = strSecond;

                        // 判定
                        String judge = "OFF";
                        // Judgement codes: 1 PASS, 2 WARNING, 3 FAIL. Anything else, including 0,
                        // is OFF.
                        if (data_judge == 1) {
                            judge = "PASS";
                        } else if (data_judge == 2) {
                            judge = "WARNING";
                        } else if (data_judge == 3) {
                            judge = "FAIL";
                        }
                        c_judge = judge;
                        BigDecimal bd_resistance_val = null;
                        BigDecimal bd_thres_resistance_warning_val = null;
                        BigDecimal bd_thres_resistance_fail_val = null;
                        BigDecimal bd_voltage_val = null;
                        BigDecimal bd_voltage_warning_val = null;
                        // text shown when the value is not available
                        String resistance_none = "";
                        String voltage_none = "";
                        // Each resistance range uses a different divisor on the same 15-bit raw
                        // count. The thresholds use the same divisor. Example: a raw value of 1500
                        // on range 0 gives 1500 / 1000000 = 0.0015, and the same raw value on
                        // range 3 gives 1.5. Division floors at 16 decimal places.
                        if (data_resistance_unit == 0) {
                            r_range = "3m\u03a9";
                            resistance_none = "-.---";
                            bd_resistance_val = new BigDecimal(data_resistance_val);
                            bd_thres_resistance_warning_val = new BigDecimal(data_thres_resistance_warning_val);
                            bd_thres_resistance_fail_val = new BigDecimal(data_thres_resistance_fail_val);
                            resistance = AppUtil.getExponent(bd_resistance_val.divide(new BigDecimal(1000000), 16, RoundingMode.FLOOR));
                            // Thresholds are left blank when the judgement is OFF.
                            c_resistance_w = judge.equals("OFF") ? "" : AppUtil.getExponent(bd_thres_resistance_warning_val.divide(new BigDecimal(1000000), 16, RoundingMode.FLOOR));
                            c_resistance_f = judge.equals("OFF") ? "" : AppUtil.getExponent(bd_thres_resistance_fail_val.divide(new BigDecimal(1000000), 16, RoundingMode.FLOOR));
                        } else if (data_resistance_unit == 1) {
                            r_range = "30m\u03a9";
                            resistance_none = "--.--";
                            bd_resistance_val = new BigDecimal(data_resistance_val);
                            bd_thres_resistance_warning_val = new BigDecimal(data_thres_resistance_warning_val);
                            bd_thres_resistance_fail_val = new BigDecimal(data_thres_resistance_fail_val);
                            resistance = AppUtil.getExponent(bd_resistance_val.divide(new BigDecimal(100000), 16, RoundingMode.FLOOR));
                            c_resistance_w = judge.equals("OFF") ? "" : AppUtil.getExponent(bd_thres_resistance_warning_val.divide(new BigDecimal(100000), 16, RoundingMode.FLOOR));
                            c_resistance_f = judge.equals("OFF") ? "" : AppUtil.getExponent(bd_thres_resistance_fail_val.divide(new BigDecimal(100000), 16, RoundingMode.FLOOR));
                        } else if (data_resistance_unit == 2) {
                            r_range = "300m\u03a9";
                            resistance_none = "---.-";
                            bd_resistance_val = new BigDecimal(data_resistance_val);
                            bd_thres_resistance_warning_val = new BigDecimal(data_thres_resistance_warning_val);
                            bd_thres_resistance_fail_val = new BigDecimal(data_thres_resistance_fail_val);
                            resistance = AppUtil.getExponent(bd_resistance_val.divide(new BigDecimal(10000), 16, RoundingMode.FLOOR));
                            c_resistance_w = judge.equals("OFF") ? "" : AppUtil.getExponent(bd_thres_resistance_warning_val.divide(new BigDecimal(10000), 16, RoundingMode.FLOOR));
                            c_resistance_f = judge.equals("OFF") ? "" : AppUtil.getExponent(bd_thres_resistance_fail_val.divide(new BigDecimal(10000), 16, RoundingMode.FLOOR));
                        } else if (data_resistance_unit == 3) {
                            r_range = "3\u03a9";
                            resistance_none = "-.---";
                            bd_resistance_val = new BigDecimal(data_resistance_val);
                            bd_thres_resistance_warning_val = new BigDecimal(data_thres_resistance_warning_val);
                            bd_thres_resistance_fail_val = new BigDecimal(data_thres_resistance_fail_val);
                            resistance = AppUtil.getExponent(bd_resistance_val.divide(new BigDecimal(1000), 16, RoundingMode.FLOOR));
                            c_resistance_w = judge.equals("OFF") ? "" : AppUtil.getExponent(bd_thres_resistance_warning_val.divide(new BigDecimal(1000), 16, RoundingMode.FLOOR));
                            c_resistance_f = judge.equals("OFF") ? "" : AppUtil.getExponent(bd_thres_resistance_fail_val.divide(new BigDecimal(1000), 16, RoundingMode.FLOOR));
                        }
                        // These raw values sit at the top of the 15-bit range (32767 is its
                        // maximum). They override the computed text after it is built: 32767 shows
                        // the range's placeholder, 32766 and 32765 show nothing, 32764 shows
                        // "+OVER". A range index with no matching branch leaves the placeholder
                        // empty.
                        if (data_resistance_val == 32767) {
                            resistance = resistance_none;
                        } else if (data_resistance_val == 32766 || data_resistance_val == 32765) {
                            resistance = "";
                        } else if (data_resistance_val == 32764) {
                            resistance = "+OVER";
                        }

                        if (data_voltage_unit == 0) {
                            v_range = "6V";
                            voltage_none = "--.--";
                            // The voltage field carries an offset of 10000, so negative readings
                            // are possible. Example: raw 13700 on the 6V range gives 3700 / 1000 =
                            // 3.7, and raw 5000 gives -5.0. The warning threshold has no offset.
                            bd_voltage_val = new BigDecimal(data_voltage_val - 10000);
                            bd_voltage_warning_val = new BigDecimal(data_thres_voltage_warning_val);
                            voltage = AppUtil.getExponent(bd_voltage_val.divide(new BigDecimal(1000), 16, RoundingMode.FLOOR));
                            c_voltage_w = judge.equals("OFF") ? "" : AppUtil.getExponent(bd_voltage_warning_val.divide(new BigDecimal(1000), 16, RoundingMode.FLOOR));
                        } else if (data_voltage_unit == 1) {
                            v_range = "60V";
                            voltage_none = "-.---";
                            bd_voltage_val = new BigDecimal(data_voltage_val - 10000);
                            bd_voltage_warning_val = new BigDecimal(data_thres_voltage_warning_val);
                            voltage = AppUtil.getExponent(bd_voltage_val.divide(new BigDecimal(100), 16, RoundingMode.FLOOR));
                            c_voltage_w = judge.equals("OFF") ? "" : AppUtil.getExponent(bd_voltage_warning_val.divide(new BigDecimal(100), 16, RoundingMode.FLOOR));
                        }
                        // Voltage sentinels are checked on the raw field, before the offset is
                        // taken off, and replace whatever text was computed.
                        if (data_voltage_val == 32767) {
                            voltage = voltage_none;
                        } else if (data_voltage_val == 32766) {
                            voltage = "+OVER";
                        } else if (data_voltage_val == 32765) {
                            voltage = "-OVER";
                        }

                        d_num = Integer.parseInt(unitNumberStr);

                        // Temperature is stored as (value + 10) × 20 in an 11-bit field. Example:
                        // raw 700 gives (700 − 200) / 20 = 25.0. Raw 0 gives -10.0.
                        int data_temperature_val_10 = data_temperature_val - 200;
                        float celsius = (float) data_temperature_val_10 / 20f;
                        if (data_temperature_unit == 0) {
                            // String.valueOf(float) always contains a dot, so the result is always
                            // rounded HALF_UP to one decimal place.
                            temperature = String.valueOf(celsius);
                            int index = temperature.indexOf(".");
                            if (index != -1) {
                                BigDecimal bigDecimal = new BigDecimal(temperature).setScale(1, RoundingMode.HALF_UP);
                                temperature = bigDecimal.toPlainString();
                            }
                        } else if (data_temperature_unit == 1) {
                            // With unit 1 the value is converted with ×1.8 + 32. Example: 25.0
                            // gives 77.0. new BigDecimal(float) takes the float's exact binary
                            // value before rounding to one decimal.
                            temperature = (new BigDecimal(celsius).multiply(new BigDecimal("1.8")).add(new BigDecimal(32))).setScale(1, RoundingMode.HALF_UP).toPlainString();
                        }
                        // 2047 is the 11-bit maximum. Together with 2046 and 2045 it overrides the
                        // converted text.
                        if (data_temperature_val == 2047) {
                            temperature = "";
                        } else if (data_temperature_val == 2046) {
                            temperature = "+OVER";
                        } else if (data_temperature_val == 2045) {
                            temperature = "-OVER";
                        }
                        temp_unit = data_temperature_unit;
                        freq_shift = data_freq_shift;

                        c_voltage_method = voltage_method == 1;

                        // プロファイル
                        String key = memUnitList.get(0) + "|" + d_num;
                        Map profileMap = this.profileMap.get(key);
                        if (profileMap != null) {
                            // Profile values are stored as Integer and String, so these casts rely
                            // on the map having been filled by the profile-data handler.
                            prof_num = (Integer) profileMap.get("prof_num");
                            location_info = (String) profileMap.get("location_info");
                            // Entries that carry only "position_info" are accepted in place of
                            // "location_info".
                            if (profileMap.get("location_info") == null && profileMap.get("position_info") != null) {
                                location_info = (String) profileMap.get("position_info");
                            }
                            device_info = (String) profileMap.get("device_info");
                            battery_num = (Integer) profileMap.get("battery_num");
                            prof_exist = true;
                        }
                    } else {
                        // 測定日時
                        String nowDate = AppUtil.getDateTime(Calendar.getInstance().getTime());
                        date = nowDate.substring(0, 10);
                        time = nowDate.substring(11);
                        d_num = Integer.parseInt(unitNumberStr);
                    }

                    dataMap.put("date", date);
                    dataMap.put("time", time);
                    dataMap.put("r_range", r_range);
                    dataMap.put("resistance", resistance);
                    dataMap.put("v_range", v_range);
                    dataMap.put("voltage", voltage);
                    dataMap.put("temperature", temperature);
                    dataMap.put("c_judge", c_judge);
                    dataMap.put("c_resistance_w", c_resistance_w);
                    dataMap.put("c_resistance_f", c_resistance_f);
                    dataMap.put("c_voltage_w", c_voltage_w);
                    dataMap.put("d_num", d_num);
                    dataMap.put("freq_shift", freq_shift);
                    dataMap.put("comment", "");

                    dataMap.put("temp_unit", temp_unit);
                    dataMap.put("c_voltage_method", c_voltage_method);
                    dataMap.put("prof_exist", prof_exist);
                    dataMap.put("prof_num", prof_num);
                    dataMap.put("location_info", location_info);
                    dataMap.put("device_info", device_info);
                    dataMap.put("battery_num", battery_num);

                    if (debug > 2) Log.v("HOGE", "dataMap=" + dataMap);

                    // The last argument tells setDataList whether this was the final slot of the
                    // current unit.
                    setDataList(date, time, dataMap, memUnitCheckList.size() == 0);

                    if (memUnitCheckList.size() == 0) {
                        notifyDataSetChanged();
                        bleManager.getDriver().setCommand(":MEM:DATA:END\r\n");
                    } else {
                        String unitName = memUnitList.get(0);
                        String check = memUnitCheckList.get(0);

                        // Progress is counted from the slots still left. Example: 8 slots with 3
                        // remaining gives 100 − 300/8 = 100 − 37 = 63. memUnitCheckCount is at
                        // least 1 here, because this branch runs only while the list is non-empty.
                        int progress = 100 - memUnitCheckList.size() * 100 / memUnitCheckCount;
                        setProgressDialog(progress);

                        measurementData.put("memory", unitName);

                        bleManager.getDriver().setCommand(":MEM:DATA:BIN? " + unitName + "," + check + "\r\n");
                    }
                }
            }
        } else if (":MEM:DATA:END\r\n".equals(taskMode)) {
            Map map1 = (Map) taskMap.get("RESULT");
            KeyValueEntry entry = null;
            if ((entry = (KeyValueEntry) map1.get(deviceManagementKey)) != null && entry.optionText != null) {
                String result = entry.optionText.trim();
                if (debug > 2) Log.v("HOGE", "COMMAND_MEM_DATA_END");
                if (debug > 2) Log.v("HOGE", "result=" + result);
                if (debug > 2) Log.v("HOGE", "progressType=" + progressType);
                if (debug > 2) Log.v("HOGE", "dataList=" + dataList);
                // Records are saved per unit only for the multi-unit import types and only if not
                // cancelled. The analytics event is sent only when saveData succeeds and both
                // model and serial are known.
                if (!isCanceled && ("memories_data_import".equals(progressType) || "memories_data_import_then_clear_profile".equals(progressType) || "memories_data_import_then_mem_clear_range".equals(progressType) || "memories_data_import_then_clear_profile_all".equals(progressType))) {
                    measurementData.clearMeasurementId();
                    if (dataList.size() != 0) {
                        if (saveData()) {
                            if (null !=  deviceEntry.optionMap.get("model") && null !=  deviceEntry.optionMap.get("serial")){
                                String instrumentName = deviceEntry.optionMap.get("model").toString();
                                String serialNumber = deviceEntry.optionMap.get("serial").toString();
                                AppUtil.logFirebaseEventNew(mFirebaseAnalytics, FirebaseAnalytics.Event.SELECT_CONTENT, instrumentName, serialNumber, app_uuid, "Battery", "MemoryImport", "");
                            }
                        }
                        dataList.clear();
                        measurementData.clearMeasurementId();
                    }
                }
                // memUnitList keeps the current unit at its head. A size of 1 or less means the
                // last unit has just finished. Otherwise the head is dropped and the next unit's
                // check starts.
                if (memUnitList.size() <= 1) {
                    setProgressDialog(100);
                    if (debug > 2) Log.v("HOGE", "progressType=" + progressType);
                    String command = null;
                    if (isCanceled) {
                        command = ":BLE:QMEAS?\r\n";
                    } else if ("memories_data_import".equals(progressType)) {
                        showMemoryListSaveConfirmDialog(progressType);
                        command = "";
                    } else if ("memories_data_import_then_clear_profile".equals(progressType)) {
                        showMemoryListSaveConfirmDialog(progressType);
                        command = "";
                    } else if ("memories_data_import_then_clear_profile_all".equals(progressType)) {
                        memClearProfileType = "memories_data_import_then_clear_profile_all";
                        command = ":MEM:CLEAR:PROFILE ALL\r\n";
                    } else if ("memories_data_import_then_mem_clear_range".equals(progressType)) {
                        unitImportList.clear();
                        startBatteryProfileSelectedTransfer();
                    } else {
                        command = ":MEAS:AUTO?\r\n";
                    }
                    // An empty command string is still sent; only null skips setCommand.
                    if (command != null) {
                        bleManager.getDriver().setCommand(command);
                    }
                } else {
                    memUnitList.remove(0);
                    String unitName = memUnitList.get(0);
                    showMemoryDataImportProgressDialog(progressType, unitName);
                    bleManager.getDriver().setCommand(":MEM:UNIT:CHECK? " + unitName + "\r\n");
                }
            }
        } else if (":MEAS:AUTO?\r\n".equals(taskMode)) {
            Map map1 = (Map) taskMap.get("RESULT");
            KeyValueEntry entry = null;
            if ((entry = (KeyValueEntry) map1.get(deviceManagementKey)) != null && entry.optionText != null) {
                measAuto = entry.optionText.trim();
                if (debug > 2) Log.v("HOGE", "measAuto=" + measAuto);
                bleManager.getDriver().setCommand(":MEAS:AUTO 1\r\n");
            }
        } else if (":MEAS:AUTO ".equals(taskMode)) {
            Map map1 = (Map) taskMap.get("RESULT");
            KeyValueEntry entry = null;
            if ((entry = (KeyValueEntry) map1.get(deviceManagementKey)) != null && entry.optionText != null) {
                String result = entry.optionText.trim();
                if (debug > 2) Log.v("HOGE", "result=" + result);

                // isStopping marks this reply as the restore step of a stop rather than the start
                // of a measurement.
                if (isStopping) {
                    if ("home".equals(stopType) || "back".equals(stopType)) {
                        // メモリーデータが取得されていれば、一覧を表示
                        if (!FenvaDorUtil.isNullOrNone(measurementData.getMeasurementId())) {
                            openDataListActivity();
                        } else {
                            finish();
                        }
                    } else {
                        // すでに測定を開始しているかチェック
                        if (FenvaDorUtil.isNullOrNone(measurementData.getMeasurementId())) {
                            initViewStatus(1);
                            batteryActionLinearLayout.setEnabled(true);
                            bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
                            isStopping = false;
                        } else {
                            openDataListActivity();
                        }
                    }
                } else {
                    // The two models register a different number of items (11 or 12). The reply is
                    // matched on the full command text, so each model has its own branch below.
                    if (isFormerModel) {
                        bleManager.getDriver().setCommand(":BLE:SET:QMEAS 1,1,2,3,4,5,6,7,8,9,10,11\r\n");
                    } else {
                        bleManager.getDriver().setCommand(":BLE:SET:QMEAS 1,1,2,3,4,5,6,7,8,9,10,11,12\r\n");
                    }
                }
            }
        } else if (":BLE:SET:QMEAS 1,1,2,3,4,5,6,7,8,9,10,11\r\n".equals(taskMode)) {
            Map map1 = (Map) taskMap.get("RESULT");
            KeyValueEntry entry = null;
            if ((entry = (KeyValueEntry) map1.get(deviceManagementKey)) != null && entry.optionText != null) {
                String result = entry.optionText.trim();
                if (debug > 2) Log.v("HOGE", "result=" + result);

                batteryActionLinearLayout.setEnabled(true);
                batteryActionTextView.setText(R.string.common_stop);
                batteryGuideLinearLayout.setEnabled(false);
                bleManager.getDriver().setCommand(":BLE:QMEAS? 1,2,3,4,5,6,7,8,9,10,11\r\n");
            }
        } else if (":BLE:SET:QMEAS 1,1,2,3,4,5,6,7,8,9,10,11,12\r\n".equals(taskMode)) {
            Map map1 = (Map) taskMap.get("RESULT");
            KeyValueEntry entry = null;
            if ((entry = (KeyValueEntry) map1.get(deviceManagementKey)) != null && entry.optionText != null) {
                String result = entry.optionText.trim();
                if (debug > 2) Log.v("HOGE", "result=" + result);

                batteryActionLinearLayout.setEnabled(true);
                batteryActionTextView.setText(R.string.common_stop);
                batteryGuideLinearLayout.setEnabled(false);
                // When the guide action is tagged "guide_starting", the guide starts with the
                // selected profile number instead of the item query.
                if ("guide_starting".equals(batteryGuideActionLinearLayout.getTag())) {
                    String profileNumber = String.valueOf(batteryProfileNumberTextView.getTag());
                    bleManager.getDriver().setCommand(":GUIDE:START " + profileNumber + "\r\n");
                } else {
                    bleManager.getDriver().setCommand(":BLE:QMEAS? 1,2,3,4,5,6,7,8,9,10,11,12\r\n");
                }
            }
        } else if (":BLE:SET:QMEAS 0\r\n".equals(taskMode)) {
            // Without a saved auto setting the view resets at once. With one, the setting is
            // restored first and the reply finishes the stop.
            if (FenvaDorUtil.isNullOrNone(measAuto)) {
                bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
                initViewStatus(1);
                batteryActionLinearLayout.setEnabled(true);
            } else {
                isStopping = true;
                bleManager.getDriver().setCommand(":MEAS:AUTO " + measAuto + "\r\n");
            }
        } else if (":GUIDE:START ".equals(taskMode)) {
            Map map1 = (Map) taskMap.get("RESULT");
            KeyValueEntry entry = null;
            if ((entry = (KeyValueEntry) map1.get(deviceManagementKey)) != null && entry.optionText != null) {
                String result = entry.optionText.trim();
                if (debug > 2) Log.v("HOGE", "result=" + result);
                if ("OK".equals(result)) {
                    // 現在の数値を保持
                    batteryNextBatteryNumberTextView.setText(batteryProfileBatteryNumberStartTextView.getText());
                    batteryNextMemoryNumberTextView.setText(batteryProfileMemoryNumberStartTextView.getText());
                    batteryNextMemoryUnitTextView.setText(batteryProfileMemoryUnitTextView.getText());

                    batteryProfileBatteryNumberEndTextView.setText("");
                    batteryProfileMemoryNumberEndTextView.setText("");

                    List<String> speeches = new ArrayList<>();
                    speeches.add(getString(R.string.function_battery_guide_speech_start_guide));
                    speeches.add(getString(R.string.function_battery_guide_speech_next_battery_no, batteryNextBatteryNumberTextView.getText()));

                    speechGuide(speeches, false);

                    // The guide is then followed by startCheckGuide.
                    batteryGuideActionLinearLayout.setEnabled(true);
                    bleManager.getDriver().setCommand(":GUIDE:IN:PROGRESS");
                    startCheckGuide();
                } else {
                    bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
                    finish();
                }
            }
        } else if (":GUIDE?\r\n".equals(taskMode)) {
            Map map1 = (Map) taskMap.get("RESULT");
            KeyValueEntry entry = null;
            if ((entry = (KeyValueEntry) map1.get(deviceManagementKey)) != null && entry.optionText != null) {
                String result = entry.optionText.trim();
                if (debug > 2) Log.v("HOGE", "result=" + result);

                // A result of "0" ends the guide. Any collected rows are saved before the data
                // list opens.
                if ("0".equals(result)) {
                    // 終了
                    bleManager.getGennectCrossBleService().setClearCommandEntry(true);
                    if (dataList.size() != 0) {
                        saveData();
                        dataList.clear();
                    }
                    openDataListActivity();
                }
            }
        } else if (":GUIDE:STOP\r\n".equals(taskMode)) {
            bleManager.getDriver().setCommand(null);
            openDataListActivity();
        } else if (":MEM:CLEAR ".equals(taskMode)) {
            Map map1 = (Map) taskMap.get("RESULT");
            KeyValueEntry entry = null;
            if ((entry = (KeyValueEntry) map1.get(deviceManagementKey)) != null && entry.optionText != null) {
                String result = entry.optionText.trim();
                if (debug > 2) Log.v("HOGE", "result=" + result);
                // Units are cleared one at a time from the head of memUnitList. The completion
                // message is shown only after the last one, and only if its reply was OK.
                if (memUnitList.size() <= 1) {
                    bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
                    if ("OK".equals(result)) {
                        // メモリーデータ削除完了のメッセージを表示
                        FenvaDorAndroidUtil.showAlertDialog(this, null, this.getResources().getString(R.string.function_battery_maintenance_memory_delete_completed_dialog_message, unitNames));
                    }
                } else {
                    memUnitList.remove(0);
                    String unitName = memUnitList.get(0);
                    bleManager.getDriver().setCommand(":MEM:CLEAR " + unitName + "\r\n");
                }
            }
        } else if (":MEM:CLEAR:PROFILE ALL\r\n".equals(taskMode)) {
            Map map1 = (Map) taskMap.get("RESULT");
            KeyValueEntry entry = null;
            if ((entry = (KeyValueEntry) map1.get(deviceManagementKey)) != null && entry.optionText != null) {
                String result = entry.optionText.trim();
                if (debug > 2) Log.v("HOGE", "result=" + result);
                if ("OK".equals(result)) {
                    showClearProfileAllConfirmDialog(memClearProfileType);
                }
                bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
            }
        } else if (":PROFILE:CLEAR ".equals(taskMode)) {
            Map map1 = (Map) taskMap.get("RESULT");
            KeyValueEntry entry = null;
            if ((entry = (KeyValueEntry) map1.get(deviceManagementKey)) != null && entry.optionText != null) {
                String result = entry.optionText.trim();
                if (debug > 2) Log.v("HOGE", "result=" + result);
                if (isCanceled) {
                    bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
                } else {
                    // Profiles are cleared one at a time. When this follows a delete-then-transfer
                    // request, success goes on to the selected transfer instead of a message.
                    if (clearProfileList.size() <= 1) {
                        setProgressDialog(100);
                        bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
                        if ("OK".equals(result)) {
                            if ("profile_clear_then_profile_data_trans".equals(progressType)) {
                                unitImportList.clear();
                                memClearRangeList.clear();
                                profileClearList.clear();
                                startBatteryProfileSelectedTransfer();
                            } else {
                                // プロファイルデータの削除完了のメッセージを表示
                                FenvaDorAndroidUtil.showAlertDialog(this, null, this.getResources().getString(R.string.function_battery_maintenance_profile_clear_completed_dialog_message));
                            }
                        }
                    } else {
                        clearProfileList.remove(0);
                        setProgressDialog(100 - clearProfileList.size() * 100 / clearProfileCount);
                        String no = clearProfileList.get(0);
                        bleManager.getDriver().setCommand(":PROFILE:CLEAR " + no + "\r\n");
                    }
                }
            }
        } else if (":MEM:CLEAR:RANGE ".equals(taskMode)) {
            Map map1 = (Map) taskMap.get("RESULT");
            KeyValueEntry entry = null;
            if ((entry = (KeyValueEntry) map1.get(deviceManagementKey)) != null && entry.optionText != null) {
                String result = entry.optionText.trim();
                if (debug > 2) Log.v("HOGE", "result=" + result);
                if (isCanceled) {
                    bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
                } else {
                    // Memory ranges are cleared one at a time. After the last one, success starts
                    // the selected transfer with the unit import list emptied.
                    if (memClearRangeList.size() <= 1) {
                        bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
                        if ("OK".equals(result)) {
                            unitImportList.clear();
                            memClearRangeList.clear();
                            startBatteryProfileSelectedTransfer();
                        }
                    } else {
                        memClearRangeList.remove(0);
                        String unitRange = memClearRangeList.get(0);
                        bleManager.getDriver().setCommand(":MEM:CLEAR:RANGE " + unitRange + "\r\n");
                    }
                }
            }
        } else if (":COMP:TABLE:CHECK?\r\n".equals(taskMode)) {
            compTableCount = 0;
            compTableList.clear();
            thresholdList.clear();
            Map map1 = (Map) taskMap.get("RESULT");
            KeyValueEntry entry = null;
            if ((entry = (KeyValueEntry) map1.get(deviceManagementKey)) != null && entry.optionMap.get("BYTE[]") != null) {
                byte[] buf = (byte[]) entry.optionMap.get("BYTE[]");
                for (int i = 0; i < buf.length; i++) {
                    int val = (int) buf[i];
                    if (val < 0) val += 256;
                    String str = Integer.toBinaryString(val);
                    // Here the byte is reversed without padding, so character j is still bit j
                    // counted from the least significant end. The numbering matches the padded
                    // form: byte index 1 holding 0x03 gives "11", which selects tables 9 and 10.
                    str = new StringBuilder(str).reverse().toString();
                    int a = i * 8 + 1;
                    for (int j = 0; j < str.length(); j++) {
                        if (str.charAt(j) != '1') continue;
                        compTableList.add(String.valueOf(a + j));
                    }
                }
                if (compTableList.size() > 0) {
                    compTableCount = compTableList.size();
                    bleManager.getDriver().setCommand(":COMP:DATA:START\r\n");
                } else {
                    openBatteryThresholdListActivity(null);
                    bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
                }
            }
        } else if (":PROFILE:TABLE:CHECK?\r\n".equals(taskMode)) {
            profileTableCount = 0;
            profileTableList.clear();
            profileList.clear();
            Map map1 = (Map) taskMap.get("RESULT");
            KeyValueEntry entry = null;
            if ((entry = (KeyValueEntry) map1.get(deviceManagementKey)) != null && entry.optionMap.get("BYTE[]") != null) {
                byte[] buf = (byte[]) entry.optionMap.get("BYTE[]");
                existProfileList.clear();
                for (int i = 0; i < buf.length; i++) {
                    int val = (int) buf[i];
                    if (val < 0) val += 256;
                    String str = Integer.toBinaryString(val);
                    // Unlike the reversed bitmaps, each byte here describes one profile slot. The
                    // byte is read most-significant bit first: the high four bits are the memory
                    // unit index and the lowest bit is the existence flag.
                    str = FenvaDorUtil.getRepeatText("0", 8 - str.length(), false) + str;
                    int unitNo = Integer.parseInt(str.substring(0, 4), 2);
                    int prof_exist = Integer.parseInt(str.substring(7, 8), 2);
                    // The profile number is the 1-based byte position, not a value stored in the
                    // byte.
                    int a = i + 1;
                    KeyValueEntry kvEntry = new KeyValueEntry(String.valueOf(a), String.valueOf(prof_exist));
                    // The lookup string has 12 letters, so only unit indexes 0–11 map to a letter.
                    // A larger 4-bit value makes substring throw StringIndexOutOfBoundsException.
                    // Example: 0x21 is "00100001", which gives unit 2, letter "C", and the exists
                    // flag set.
                    kvEntry.optionText = ("ABCDEFGHJLNP").substring(unitNo, unitNo + 1);

                    // When units are selected, only existing profiles in those units are read.
                    // With no selection every existing profile is read. existProfileList always
                    // collects every existing profile.
                    if (memUnitList.size() > 0) {
                        boolean containsUnit = memUnitList.contains(kvEntry.optionText);
                        if (containsUnit && (prof_exist == 1)) {
                            profileTableList.add(kvEntry);
                        }
                    } else {
                        if (prof_exist == 1) {
                            profileTableList.add(kvEntry);
                        }
                    }
                    if (prof_exist == 1) {
                        existProfileList.add(kvEntry);
                    }
                }
                // A check of type "guide" only refreshes existProfileList and resumes the plain
                // query, without reading profile data.
                if ("guide".equals(profileTableCheckType)) {
                    bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
                } else if (profileTableList.size() > 0) {
                    profileTableCount = profileTableList.size();
                    bleManager.getDriver().setCommand(":PROFILE:DATA:START\r\n");
                } else {
                    // With no profiles to read, a pending memory import goes straight to its unit
                    // check. Otherwise the empty profile list is opened.
                    if (memUnitList.size() > 0) {
                        String unitName = memUnitList.get(0);
                        bleManager.getDriver().setCommand(":MEM:UNIT:CHECK? " + unitName + "\r\n");
                    } else {
                        dismissProgressDialog();
                        openBatteryProfileListActivity(null);
                        bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
                    }
                }
            }
        } else if (":COMP:DATA:START\r\n".equals(taskMode)) {
            Map map1 = (Map) taskMap.get("RESULT");
            KeyValueEntry entry = null;
            if ((entry = (KeyValueEntry) map1.get(deviceManagementKey)) != null && entry.optionText != null) {
                String result = entry.optionText.trim();
                if (debug > 2) Log.v("HOGE", "result=" + result);
                if (compTableList.size() == 0) {
                    if (!isCanceled) {
                        bleManager.getDriver().setCommand(":COMP:DATA:END\r\n");
                    }
                } else {
                    String tableNumber = compTableList.get(0);
                    bleManager.getDriver().setCommand(":COMP:DATA:BIN? " + tableNumber + "\r\n");
                }
            }
        } else if (":PROFILE:DATA:START\r\n".equals(taskMode)) {
            Map map1 = (Map) taskMap.get("RESULT");
            KeyValueEntry entry = null;
            if ((entry = (KeyValueEntry) map1.get(deviceManagementKey)) != null && entry.optionText != null) {
                String result = entry.optionText.trim();
                if (debug > 2) Log.v("HOGE", "result=" + result);
                if (profileTableList.size() == 0) {
                    if (!isCanceled) {
                        bleManager.getDriver().setCommand(":PROFILE:DATA:END\r\n");
                    }
                } else {
                    // profileMap is cleared once per pass, so entries from every profile read in
                    // this pass add up until the next :PROFILE:DATA:START.
                    profileMap.clear();
                    KeyValueEntry kvEntry = profileTableList.get(0);
                    bleManager.getDriver().setCommand(":PROFILE:DATA:BIN? " + kvEntry.key + "\r\n");
                }
            }
        } else if (":COMP:DATA:BIN? ".equals(taskMode)) {
            Map map1 = (Map) taskMap.get("RESULT");
            KeyValueEntry entry = null;
            if ((entry = (KeyValueEntry) map1.get(deviceManagementKey)) != null && entry.optionMap.get("BYTE[]") != null) {
                byte[] buf = (byte[]) entry.optionMap.get("BYTE[]");
                if (debug > 2) Log.v("HOGE", "buf=" + AppUtil.getDebugText(buf));
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < buf.length; i++) {
                    int val = (int) buf[i];
                    if (val < 0) val += 256;
                    String str = Integer.toBinaryString(val);
                    sb.append(FenvaDorUtil.getRepeatText("0", 8 - str.length(), false));
                    sb.append(str);
                }
                if (debug > 2) Log.v("HOGE", "binary=" + sb.toString());

                // Threshold layout, read most-significant bit first: 0–1 resistance range, 2–16
                // warning, 17–31 fail, 32–33 voltage range, 34–47 voltage warning. Bit 48 is the
                // voltage method for the newer model only, so that model needs at least 7 bytes.
                int data_thres_resistance_unit = Integer.parseInt(sb.substring(0, 2), 2);
                int data_thres_resistance_warning_val = Integer.parseInt(sb.substring(2, 17), 2);
                int data_thres_resistance_fail_val = Integer.parseInt(sb.substring(17, 32), 2);
                int data_thres_voltage_unit = Integer.parseInt(sb.substring(32, 34), 2);
                int data_thres_voltage_warning_val = Integer.parseInt(sb.substring(34, 48), 2);
                int voltage_method = 0;
                if (!isFormerModel) {
                    voltage_method = Integer.parseInt(sb.substring(48, 49), 2);
                }
                if (compTableList.size() <= 0) {
                } else {
                    // Tables are consumed from the head of compTableList, so the next request
                    // always uses the new head.
                    int tableNumber = Integer.parseInt(compTableList.remove(0));

                    Map dataMap = new HashMap();
                    // A table whose five fields are all zero is reported as an empty slot. Only
                    // its number and a blank name are recorded.
                    if (data_thres_resistance_unit == 0 && data_thres_resistance_warning_val == 0 && data_thres_resistance_fail_val == 0 && data_thres_voltage_unit == 0 && data_thres_voltage_warning_val == 0) {
                        dataMap.put("exist", Boolean.FALSE);
                        dataMap.put("d_num", tableNumber);
                        dataMap.put("name", "");
                    } else {
                        dataMap.put("exist", Boolean.TRUE);
                        dataMap.put("d_num", tableNumber);
                        dataMap.put("name", "");
                        BigDecimal bd_resistance_val = null;
                        BigDecimal bd_voltage_val = null;
                        if (data_thres_resistance_unit == 1) {
                            dataMap.put("r_range", "30m\u03a9");
                            bd_resistance_val = new BigDecimal(data_thres_resistance_warning_val);
                            bd_voltage_val = new BigDecimal(data_thres_resistance_fail_val);
                            dataMap.put("c_resistance_w", AppUtil.getExponent(bd_resistance_val.divide(new BigDecimal(100000), 16, RoundingMode.FLOOR)));
                            dataMap.put("c_resistance_f", AppUtil.getExponent(bd_voltage_val.divide(new BigDecimal(100000), 16, RoundingMode.FLOOR)));
                        } else if (data_thres_resistance_unit == 2) {
                            dataMap.put("r_range", "300m\u03a9");
                            bd_resistance_val = new BigDecimal(data_thres_resistance_warning_val);
                            bd_voltage_val = new BigDecimal(data_thres_resistance_fail_val);
                            dataMap.put("c_resistance_w", AppUtil.getExponent(bd_resistance_val.divide(new BigDecimal(10000), 16, RoundingMode.FLOOR)));
                            dataMap.put("c_resistance_f", AppUtil.getExponent(bd_voltage_val.divide(new BigDecimal(10000), 16, RoundingMode.FLOOR)));
                        } else if (data_thres_resistance_unit == 3) {
                            dataMap.put("r_range", "3\u03a9");
                            bd_resistance_val = new BigDecimal(data_thres_resistance_warning_val);
                            bd_voltage_val = new BigDecimal(data_thres_resistance_fail_val);
                            dataMap.put("c_resistance_w", AppUtil.getExponent(bd_resistance_val.divide(new BigDecimal(1000), 16, RoundingMode.FLOOR)));
                            dataMap.put("c_resistance_f", AppUtil.getExponent(bd_voltage_val.divide(new BigDecimal(1000), 16, RoundingMode.FLOOR)));
                        } else {
                            dataMap.put("r_range", "3m\u03a9");
                            bd_resistance_val = new BigDecimal(data_thres_resistance_warning_val);
                            bd_voltage_val = new BigDecimal(data_thres_resistance_fail_val);
                            dataMap.put("c_resistance_w", AppUtil.getExponent(bd_resistance_val.divide(new BigDecimal(1000000), 16, RoundingMode.FLOOR)));
                            dataMap.put("c_resistance_f", AppUtil.getExponent(bd_voltage_val.divide(new BigDecimal(1000000), 16, RoundingMode.FLOOR)));
                            if (debug > 2)
                                Log.v("HOGE", "3m ..... " + data_thres_resistance_fail_val + " : " + Integer.parseInt(sb.substring(17, 32), 2) + " : " + bd_voltage_val + " : " + dataMap.get("c_resistance_f"));
                        }
                        if (data_thres_voltage_unit == 0) {
                            dataMap.put("v_range", "6V");
                            dataMap.put("c_voltage_w", AppUtil.getExponent(new BigDecimal(data_thres_voltage_warning_val).divide(new BigDecimal(1000), 16, RoundingMode.FLOOR)));
                        } else {
                            dataMap.put("v_range", "60V");
                            dataMap.put("c_voltage_w", AppUtil.getExponent(new BigDecimal(data_thres_voltage_warning_val).divide(new BigDecimal(100), 16, RoundingMode.FLOOR)));
                        }
                        dataMap.put("c_voltage_method", voltage_method == 1);
                    }
                    if (debug > 2) Log.v("HOGE", "dataMap=" + dataMap);

                    KeyValueEntry entry1 = new KeyValueEntry(String.valueOf(tableNumber), "b");
                    try {
                        entry1.optionText = AppUtil.map2text(dataMap);
                        if (debug > 2) Log.v("HOGE", "optionText=" + entry1.optionText);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    thresholdList.add(entry1);

                    if (compTableList.size() == 0) {
                        bleManager.getDriver().setCommand(":COMP:DATA:END\r\n");
                    } else {
                        String tableNumber2 = compTableList.get(0);
                        // Integer progress can round up to 100 before the last table is read, so
                        // it is held at 99 until :COMP:DATA:END reports 100.
                        int progress = 100 - compTableList.size() * 100 / compTableCount;
                        if (progress == 100) progress = 99;
                        setProgressDialog(progress);
                        bleManager.getDriver().setCommand(":COMP:DATA:BIN? " + tableNumber2 + "\r\n");
                    }
                }
            }
        } else if (":PROFILE:DATA:BIN? ".equals(taskMode)) {
            Map map1 = (Map) taskMap.get("RESULT");
            KeyValueEntry entry = null;
            if ((entry = (KeyValueEntry) map1.get(deviceManagementKey)) != null && entry.optionMap.get("BYTE[]") != null) {
                byte[] buf = (byte[]) entry.optionMap.get("BYTE[]");
                if (debug > 2) Log.v("HOGE", "buf=" + AppUtil.getDebugText(buf));
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < buf.length; i++) {
                    int val = (int) buf[i];
                    if (val < 0) val += 256;
                    String str = Integer.toBinaryString(val);
                    sb.append(FenvaDorUtil.getRepeatText("0", 8 - str.length(), false));
                    sb.append(str);
                }
                if (debug > 2) Log.v("HOGE", "binary=" + sb.toString());

                // Profile layout, read most-significant bit first: bit 0 exists, 1–8 profile
                // number, 9–17 first battery number, 18–26 last battery number, 27–30 memory unit
                // index, 31–39 first memory number, then two 576-bit (72-byte) text blocks ending
                // at bit 1191. The reply must therefore hold at least 149 bytes.
                int prof_exist = Integer.parseInt(sb.substring(0, 1), 2);
                int prof_num = Integer.parseInt(sb.substring(1, 9), 2);
                int battery_num_start = Integer.parseInt(sb.substring(9, 18), 2);
                int battery_num_end = Integer.parseInt(sb.substring(18, 27), 2);
                int memory_unit = Integer.parseInt(sb.substring(27, 31), 2);
                int memory_num_start = Integer.parseInt(sb.substring(31, 40), 2);
                byte[] locationInfoData = BatteryUtil.getBinaryFromBinary(sb.substring(40, 616));
                byte[] deviceInfoData = BatteryUtil.getBinaryFromBinary(sb.substring(616, 1192));
                // Memory numbers run alongside battery numbers. Example: batteries 1–10 starting
                // at memory 5 end at memory 14.
                int memory_num_end = memory_num_start + battery_num_end - battery_num_start;

                if (profileTableList.size() > 0) {
                    KeyValueEntry entry1 = profileTableList.remove(0);
                    String key = entry1.key;
                    String value = entry1.value;

                    sb.setLength(0);
                    // The profile key is zero-padded to three characters ("7" becomes "007"). The
                    // padded key replaces both key and value on the entry.
                    sb.append(FenvaDorUtil.getRepeatText("0", 3 - key.length(), false));
                    sb.append(key);
                    key = sb.toString();
                    entry1.key = key;
                    entry1.value = key;
                    // Existence comes from the table-check entry's value, not from bit 0 of this
                    // payload.
                    boolean exist = "1".equals(value);
                    if (debug > 2) Log.v("HOGE", "prof_num=" + prof_num + " : " + key);
                    if (debug > 2)
                        Log.v("HOGE", "prof_exist=" + prof_exist + " : " + value + " : " + exist);
                    Map dataMap = new HashMap();
                    dataMap.put("prof_num", key);
                    dataMap.put("prof_exist", String.valueOf(exist));
                    if (exist) {
                        String locationInfo = "";
                        try {
                            // The text blocks are fixed width, so NUL padding is removed and the
                            // rest trimmed. After a decoding failure the key is simply left out of
                            // dataMap.
                            String NULL = new String(new byte[]{0x00}, "UTF-8");
                            locationInfo = new String(locationInfoData, "UTF-8");
                            locationInfo = FenvaDorUtil.replace(locationInfo, NULL, "").trim();
                            dataMap.put("location_info", locationInfo);
                        } catch (UnsupportedEncodingException e) {
                            locationInfo = "";
                            e.printStackTrace();
                        }
                        String deviceInfo = "";
                        try {
                            String NULL = new String(new byte[]{0x00}, "UTF-8");
                            deviceInfo = new String(deviceInfoData, "UTF-8");
                            deviceInfo = FenvaDorUtil.replace(deviceInfo, NULL, "").trim();
                            dataMap.put("device_info", deviceInfo);
                        } catch (UnsupportedEncodingException e) {
                            deviceInfo = "";
                            e.printStackTrace();
                        }
                        dataMap.put("battery_num_start", String.valueOf(battery_num_start));
                        dataMap.put("battery_num_end", String.valueOf(battery_num_end));
                        dataMap.put("memory_unit", ("ABCDEFGHJLNP").substring(memory_unit, memory_unit + 1));
                        dataMap.put("memory_num_start", String.valueOf(memory_num_start));

                        String memory_unit_s = (String) dataMap.get("memory_unit");
                        // Each battery gets a profileMap entry keyed "unit letter|memory number".
                        // Example: unit C, batteries 1–10 from memory 5 gives "C|5" (battery 1)
                        // through "C|14" (battery 10). The memory import reads these keys back
                        // when it builds each record.
                        for (int i = battery_num_start, j = 0; i <= battery_num_end; i++, j++) {
                            String key2 = memory_unit_s + "|" + (memory_num_start + j);
                            Map batteryData = new HashMap();
                            batteryData.put("prof_num", prof_num);
                            batteryData.put("location_info", locationInfo);
                            batteryData.put("device_info", deviceInfo);
                            batteryData.put("battery_num", i);
                            profileMap.put(key2, batteryData);
                        }
                    } else {
                        dataMap.put("location_info", "");
                        dataMap.put("device_info", "");
                        dataMap.put("battery_num_start", "");
                        dataMap.put("battery_num_end", "");
                        dataMap.put("memory_unit", "");
                        dataMap.put("memory_num_start", "");
                    }
                    if (debug > 2) Log.v("HOGE", "dataMap=" + dataMap);

                    try {
                        entry1.optionText = AppUtil.map2text(dataMap);
                        if (debug > 2) Log.v("HOGE", "optionText=" + entry1.optionText);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    profileList.add(entry1);

                    // The last profile read fills the profile panel and is stored as the tag on
                    // batteryActionLinearLayout for later actions.
                    if (profileTableList.size() == 0) {
                        bleManager.getDriver().setCommand(":PROFILE:DATA:END\r\n");

                        batteryProfileLocationInfoTextView.setText((String) dataMap.get("location_info"));
                        batteryProfileDeviceInfoTextView.setText((String) dataMap.get("device_info"));
                        batteryProfileBatteryNumberStartTextView.setText(String.valueOf(battery_num_start));
                        batteryProfileBatteryNumberStartTextView.setTag(battery_num_start);
                        batteryProfileBatteryNumberEndTextView.setText(String.valueOf(battery_num_end));
                        batteryProfileMemoryUnitTextView.setText(dataMap.get("memory_unit") + ".");
                        batteryProfileMemoryNumberStartTextView.setText(String.valueOf(memory_num_start));
                        batteryProfileMemoryNumberStartTextView.setTag(memory_num_start);
                        batteryProfileMemoryNumberEndTextView.setText(String.valueOf(memory_num_end));

                        batteryProfileBatteryNumberSuffixTextView.setText("/" + battery_num_end);
                        batteryProfileBatteryNumberSuffixTextView.setTag(battery_num_end);
                        batteryProfileMemoryNumberSuffixTextView.setText("/" + memory_num_end);
                        batteryProfileMemoryNumberSuffixTextView.setTag(memory_num_end);

                        entry1.optionMap.putAll(dataMap);

                        if (debug > 2) Log.v("HOGE", "batteryActionLinearLayout.setTag(" + entry1 + ")");
                        if (debug > 2) Log.v("HOGE", "entry.optionMap = " + entry1.optionMap);
                        batteryActionLinearLayout.setTag(entry1);

                    } else {
                        KeyValueEntry entry2 = profileTableList.get(0);
                        // As with threshold import, 100 is kept for the end of the transfer.
                        int progress = 100 - profileTableList.size() * 100 / profileTableCount;
                        if (progress == 100) progress = 99;
                        setProgressDialog(progress);
                        bleManager.getDriver().setCommand(":PROFILE:DATA:BIN? " + entry2.key + "\r\n");
                    }
                }
            }
        } else if (":COMP:DATA:END\r\n".equals(taskMode)) {
            Map map1 = (Map) taskMap.get("RESULT");
            KeyValueEntry entry = null;
            if ((entry = (KeyValueEntry) map1.get(deviceManagementKey)) != null && entry.optionText != null) {
                String result = entry.optionText.trim();
                if (debug > 2) Log.v("HOGE", "result=" + result);
                setProgressDialog(100);
                bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
            }
        } else if (":PROFILE:DATA:END\r\n".equals(taskMode)) {
            Map map1 = (Map) taskMap.get("RESULT");
            KeyValueEntry entry = null;
            if ((entry = (KeyValueEntry) map1.get(deviceManagementKey)) != null && entry.optionText != null) {
                String result = entry.optionText.trim();
                if (debug > 2) Log.v("HOGE", "result=" + result);
                // A memory-list import saves the profiles read so far before the memory data is
                // read.
                if ("memory".equals(memCheckType)) {
                    saveProfile();
                }
                // Profile reading done for an import continues with the memory of the head unit.
                if (memUnitList.size() > 0) {
                    if (debug > 2) Log.v("HOGE", "profileMap=" + profileMap);
                    String unitName = memUnitList.get(0);
                    showMemoryDataImportProgressDialog("memories_data_import", unitName);
                    bleManager.getDriver().setCommand(":MEM:UNIT:CHECK? " + unitName + "\r\n");
                } else {
                    setProgressDialog(100);
                    bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
                }
                batteryGuideActionLinearLayout.setEnabled(true);
            }
        } else if (":COMP:TABLE:TRANS ".equals(taskMode)) {
            Map map1 = (Map) taskMap.get("RESULT");
            KeyValueEntry entry = null;
            if ((entry = (KeyValueEntry) map1.get(deviceManagementKey)) != null && entry.optionText != null) {
                String result = entry.optionText.trim();
                if (debug > 2) Log.v("HOGE", "result=" + result);
                if ("OK".equals(result)) {
                    // A single entry is sent with DATA:END directly, so the table is not left open
                    // waiting for more entries.
                    if (exportThresholdList.size() == 1) {
                        bleManager.getDriver().setCommand(":COMP:TABLE:TRANS:DATA:END " + exportThresholdList.get(0));
                    } else {
                        bleManager.getDriver().setCommand(":COMP:TABLE:TRANS:DATA " + exportThresholdList.get(0));
                    }
                }
            }
        } else if (":PROFILE:TABLE:TRANS ".equals(taskMode)) {
            Map map1 = (Map) taskMap.get("RESULT");
            KeyValueEntry entry = null;
            if ((entry = (KeyValueEntry) map1.get(deviceManagementKey)) != null && entry.optionText != null) {
                String result = entry.optionText.trim();
                if (debug > 2) Log.v("HOGE", "result=" + result);
                if ("OK".equals(result)) {
                    if (exportProfileList.size() == 0) {
                        dismissProgressDialog();
                        bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
                    } else if (exportProfileList.size() == 1) {
                        bleManager.getDriver().setCommand(":PROFILE:TABLE:TRANS:DATA:END " + exportProfileList.get(0));
                    } else {
                        bleManager.getDriver().setCommand(":PROFILE:TABLE:TRANS:DATA " + exportProfileList.get(0));
                    }
                }
            }
        } else if (":PROFILE:DATA:TRANS ".equals(taskMode)) {
            Map map1 = (Map) taskMap.get("RESULT");
            KeyValueEntry entry = null;
            if ((entry = (KeyValueEntry) map1.get(deviceManagementKey)) != null && entry.optionText != null) {
                String result = entry.optionText.trim();
                if (debug > 2) Log.v("HOGE", "result=" + result);
                if ("OK".equals(result)) {
                    if (exportProfileList.size() == 0) {
                        bleManager.getDriver().setCommand(":PROFILE:DATA:TRANS:DATA:CANCEL ");
                    } else {
                        bleManager.getDriver().setCommand(":PROFILE:DATA:TRANS:DATA:END " + exportProfileList.get(0));
                    }
                } else {
                    dismissProgressDialog();
                    bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
                    FenvaDorAndroidUtil.showAlertDialog(this, null, this.getResources().getString(R.string.commmon_error_message));
                }
            }
        } else if (":COMP:TABLE:TRANS:DATA:CANCEL ".equals(taskMode)) {
            // キャンセル完了
            bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
        } else if (":COMP:TABLE:TRANS:DATA ".equals(taskMode) || ":COMP:TABLE:TRANS:DATA:END ".equals(taskMode)) {
            Map map1 = (Map) taskMap.get("RESULT");
            KeyValueEntry entry = null;
            if ((entry = (KeyValueEntry) map1.get(deviceManagementKey)) != null && entry.optionText != null) {
                String result = entry.optionText.trim();
                if (debug > 2) Log.v("HOGE", "result=" + result + " : " + exportThresholdList.size());
                if (!result.contains("ERR")) {
                    // Cancelling empties the export list. The next good reply then sees size 0
                    // with isCanceled set and sends the cancel command instead of the next entry.
                    if (exportThresholdList.size() == 0 && isCanceled) {
                        bleManager.getDriver().setCommand(":COMP:TABLE:TRANS:DATA:CANCEL ");
                    } else if (exportThresholdList.size() <= 1) {
                        setProgressDialog(100);
                        bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
                        // 転送完了ダイアログ
                        FenvaDorAndroidUtil.showAlertDialog(this, null, this.getResources().getString(R.string.function_battery_maintenance_threshold_export_completed_dialog_message));
                    } else {
                        exportThresholdList.remove(0);
                        // Example: 5 entries with 2 remaining after removing the head gives 100 −
                        // 200/5 = 60.
                        int progress = 100 - exportThresholdList.size() * 100 / exportThresholdCount;
                        setProgressDialog(progress);
                        if (exportThresholdList.size() == 1) {
                            bleManager.getDriver().setCommand(":COMP:TABLE:TRANS:DATA:END " + exportThresholdList.get(0));
                        } else {
                            bleManager.getDriver().setCommand(":COMP:TABLE:TRANS:DATA " + exportThresholdList.get(0));
                        }
                    }
                } else {
                    if (isCanceled) {
                        dismissProgressDialog();
                        bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
                    } else {
                        setProgressDialog(100);
                        bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
                        FenvaDorAndroidUtil.showAlertDialog(this, null, this.getResources().getString(R.string.commmon_error_message));
                    }
                }
            }
        } else if (":PROFILE:TABLE:TRANS:DATA:CANCEL ".equals(taskMode)) {
            // キャンセル完了
            bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
        } else if (":PROFILE:TABLE:TRANS:DATA ".equals(taskMode) || ":PROFILE:TABLE:TRANS:DATA:END ".equals(taskMode)) {
            Map map1 = (Map) taskMap.get("RESULT");
            KeyValueEntry entry = null;
            if ((entry = (KeyValueEntry) map1.get(deviceManagementKey)) != null && entry.optionText != null) {
                String result = entry.optionText.trim();
                if (debug > 2) Log.v("HOGE", "result=" + result + " : " + exportProfileList.size());
                if (!result.contains("ERR")) {
                    if (exportProfileList.size() == 0 && isCanceled) {
                        bleManager.getDriver().setCommand(":PROFILE:TABLE:TRANS:DATA:CANCEL ");
                    } else if (exportProfileList.size() <= 1) {
                        setProgressDialog(100);
                        bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
                        // 転送完了ダイアログ
                        FenvaDorAndroidUtil.showAlertDialog(this, null, this.getResources().getString(R.string.function_battery_maintenance_profile_export_completed_dialog_message, exportProfileUnitNames));
                    } else {
                        exportProfileList.remove(0);
                        int progress = 100 - exportProfileList.size() * 100 / exportProfileCount;
                        setProgressDialog(progress);
                        if (exportProfileList.size() == 1) {
                            bleManager.getDriver().setCommand(":PROFILE:TABLE:TRANS:DATA:END " + exportProfileList.get(0));
                        } else {
                            bleManager.getDriver().setCommand(":PROFILE:TABLE:TRANS:DATA " + exportProfileList.get(0));
                        }
                    }
                } else {
                    if (isCanceled) {
                        dismissProgressDialog();
                        bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
                    } else {
                        setProgressDialog(100);
                        bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
                        FenvaDorAndroidUtil.showAlertDialog(this, null, this.getResources().getString(R.string.commmon_error_message));
                    }
                }
            }
        } else if (":PROFILE:DATA:TRANS:DATA:CANCEL ".equals(taskMode)) {
            bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
        } else if (":PROFILE:DATA:TRANS:DATA:END ".equals(taskMode)) {
            Map map1 = (Map) taskMap.get("RESULT");
            KeyValueEntry entry = null;
            if ((entry = (KeyValueEntry) map1.get(deviceManagementKey)) != null && entry.optionText != null) {
                String result = entry.optionText.trim();
                if (debug > 2) Log.v("HOGE", "result=" + result + " : " + exportProfileList.size());
                if (!result.contains("ERR")) {
                    if (exportProfileList.size() == 0 && isCanceled) {
                        bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
                    } else if (exportProfileList.size() <= 1) {
                        setProgressDialog(100);
                        bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
                        // 転送完了ダイアログ
                        FenvaDorAndroidUtil.showAlertDialog(this, null, this.getResources().getString(R.string.function_battery_maintenance_profile_export_completed_dialog_message, exportProfileUnitNames));
                    } else {
                        exportProfileList.remove(0);
                        int progress = 100 - exportProfileList.size() * 100 / exportProfileCount;
                        setProgressDialog(progress);
                        // Each export entry is a bit string whose characters 1–8 hold the profile
                        // number. Example: "0" followed by "00000111" gives 7.
                        String no = String.valueOf(Integer.parseInt(exportProfileList.get(0).substring(1, 9), 2));
                        bleManager.getDriver().setCommand(":PROFILE:DATA:TRANS " + no + "\r\n");
                    }
                } else {
                    if (isCanceled) {
                        dismissProgressDialog();
                        bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
                    } else {
                        setProgressDialog(100);
                        bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
                        FenvaDorAndroidUtil.showAlertDialog(this, null, this.getResources().getString(R.string.commmon_error_message));
                    }
                }
            }
        } else if ("TASK_MODE_CANCELED".equals(taskMode)) {
            String type = (String) taskMap.get("URI");
            if (debug > 2)
                Log.v("HOGE", "TASK_MODE_CANCELED  : type=" + type + " : " + progressType);
            // Cancel types containing "#" are ignored here. With no progress in progress, only the
            // flag and dialog are reset.
            if (FenvaDorUtil.isNullOrNone(type) || !type.contains("#")) {
                if (FenvaDorUtil.isNullOrNone(progressType)) {
                    isCanceled = true;
                    dismissProgressDialog();
                } else {
                    // Cancelling the battery container selector does nothing. Cancelling the
                    // profile selector only re-enables the guide action.
                    if ("battery_container".equals(type)) {
                    } else if ("profile".equals(type)) {
                        batteryGuideActionLinearLayout.setEnabled(true);
                    } else {
                        isCanceled = true;
                        dismissProgressDialog();
                        // For an import, the remaining list is emptied and the matching END
                        // command is sent, so the instrument leaves transfer mode and the END
                        // handler resumes the plain query.
                        if ("threshold_import".equals(progressType)) {
                            compTableList.clear();
                            bleManager.getDriver().setCommand(":COMP:DATA:END\r\n");
                        } else if ("threshold_export".equals(progressType)) {
                            exportThresholdList.clear();
                            bleManager.getDriver().setCommand("");
                        } else if ("profile_import".equals(progressType)) {
                            profileTableList.clear();
                            bleManager.getDriver().setCommand(":PROFILE:DATA:END\r\n");
                        } else if ("profile_export".equals(progressType)) {
                            exportProfileList.clear();
                            bleManager.getDriver().setCommand("");
                        } else if ("profile_clear".equals(progressType)) {
                            clearProfileList.clear();
                            bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
                        } else if ("memories_data_import_then_mem_clear_range".equals(progressType)) {
                            bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
                            unitImportList.clear();
                            memClearRangeList.clear();
                            profileClearList.clear();
                            exportProfileList.clear();
                            clearProfileList.clear();
                            new AlertDialog.Builder(this).setMessage(getString(R.string.function_battery_maintenance_memory_import_canceled_dialog_message)).setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    openBatteryProfileListActivity(lastProfileMeasurementData);
                                }
                            }).setNegativeButton(R.string.common_cancel, null).show();
                        } else if ("memories_data_import_then_clear_profile_all".equals(progressType)) {
                            bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
                            new AlertDialog.Builder(this).setMessage(getString(R.string.function_battery_maintenance_memory_import_canceled_dialog_message)).setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(getApplicationContext(), BatteryProfileConfirmActivity.class);
                                    intent.putExtra("EXTRA_REFERRER", "EXTRA_REFERRER_PROFILE_DELETE_ALL_BEFORE_TRANSFER_ALL");
                                    activityResultLauncherMap.get(AppUtil.REQUEST_BATTERY_PROFILE_CONFIRM).launch(intent);
                                }
                            }).setNegativeButton(R.string.common_cancel, null).show();
                        } else if ("memory_data_import".equals(progressType)) {
                            dataList.clear();
                            FenvaDorAndroidUtil.showAlertDialog(this, null, this.getResources().getString(R.string.function_battery_maintenance_memory_import_canceled_dialog_message));
                            stopMeasurement("memory_data_import");
                        } else {
                            // For the remaining import types the lists are emptied and the memory
                            // transfer is closed. The cancel message depends on the import type.
                            dataList.clear();
                            memUnitList.clear();
                            memUnitCheckList.clear();
                            notifyDataSetChanged();
                            bleManager.getDriver().setCommand(":MEM:DATA:END\r\n");
                            if ("memories_data_import".equals(progressType)) {
                                FenvaDorAndroidUtil.showAlertDialog(this, null, this.getResources().getString(R.string.function_battery_maintenance_memory_import_canceled_dialog_message));
                            } else if ("memories_data_import_then_clear_profile".equals(progressType)) {
                                new AlertDialog.Builder(this).setTitle(null).setMessage(R.string.function_battery_maintenance_memory_import_canceled_dialog_message).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        onMenuSelected("profile_delete_all");
                                    }
                                }).setNegativeButton(android.R.string.no, null).show();
                            }
                        }
                        // Clearing progressType stops the END handler from treating the cancelled
                        // import as one still running.
                        progressType = null;
                        dialogFragment = null;
                    }
                }
            }
        } else if ("TASK_MODE_BACK_FROM_ACTION_BAR".equals(taskMode)) {
            onHomeClicked();
        } else if ("TASK_MODE_CONFIRM_COMPLETED".equals(taskMode)) {
            String type = (String) taskMap.get("URI");
            // The confirm dialog's extra data is kept for a later upload.
            cloudUserUploadData = (Map) taskMap.get("EXTRA");
            Log.v("HOGE", "cloudUserUploadData=" + cloudUserUploadData);

            // Home, back and stop all go through stopMeasurement. The type is kept so the stop can
            // decide later whether to finish or open the data list.
            if ("home".equals(type) || "back".equals(type) || "stop".equals(type)) {
                stopMeasurement(type);
            } else if ("guide".equals(type)) {
                if (null !=  deviceEntry.optionMap.get("model") && null !=  deviceEntry.optionMap.get("serial")){
                    String instrumentName = deviceEntry.optionMap.get("model").toString();
                    String serialNumber = deviceEntry.optionMap.get("serial").toString();
                    AppUtil.logFirebaseEventNew(mFirebaseAnalytics, FirebaseAnalytics.Event.SELECT_CONTENT, instrumentName, serialNumber, app_uuid, "Battery", "GuideStart", "");
                }
                startGuide();
            }
        } else {
            super.taskCompleted(taskMap);
        }
    }
}
