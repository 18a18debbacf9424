/*
 * Battery-threshold counterpart of the profile list: fills in the hooks of
 * CloudExtraDataListActivity with a threshold menu, "/battery_thresholds" list and delete paths,
 * threshold upload and download tasks, and threshold key strings. Menu filtering, the group id
 * preference and the viewer launch follow the same steps, with BatteryThresholdViewerActivity as
 * the target. No state is kept here beyond lastSelectedEntry, which is written into the parent's
 * field.
 */
package com.syverel.dpm.func.battery;

import android.content.Intent;
import android.util.Log;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.cloud.CloudApiTask;
import com.syverel.dpm.cloud.CloudDownloadBatteryThresholdTask;
import com.syverel.dpm.cloud.CloudDownloadExtraDataTask;
import com.syverel.dpm.cloud.CloudExtraDataListActivity;
import com.syverel.dpm.cloud.CloudUploadBatteryThresholdTask;
import com.syverel.dpm.cloud.CloudUploadExtraDataTask;
import com.syverel.dpm.cloud.CloudUtil;
import com.syverel.dpm.dao.MeasurementData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CloudBatteryThresholdListActivity extends CloudExtraDataListActivity {

    /**
     * Keeps every menu entry for a "writable" group. For any other permission value, including a
     * missing one, entries keyed "create" are dropped. Null is returned if anything inside the try
     * throws.
     */
    @Override
    protected List<KeyValueEntry> getMenuList() {
        KeyValueEntry groupEntry = getMeasurementGroupEntry();
        try {
            List<KeyValueEntry> menulist = KeyValueEntry.getList(CloudBatteryThresholdListActivity.this, "cloud_battery_threshold_list_menu");
            List<KeyValueEntry> list = new ArrayList<>();
            if ("writable".equals(groupEntry.optionMap.get("permission"))) {
                list.addAll(menulist);
            } else {
                // groups without write permission get no "create" item
                for (int i = 0; i < menulist.size(); i++) {
                    KeyValueEntry entry = menulist.get(i);
                    if (!entry.key.equals("create")) {
                        list.add(entry);
                    }
                }
            }
            return list;
        } catch (Exception ex) {
            return null;
        }
    }

    @Override
    protected CloudUploadExtraDataTask getCloudUploadExtraDataTask(TaskCompleteListener task, List<MeasurementData> list, String measurementGroupId) {
        // Passes the parent's handler and device manager along with the chosen records and group
        // id to the threshold upload task.
        return new CloudUploadBatteryThresholdTask(CloudBatteryThresholdListActivity.this, mHandler, task, deviceManager, list, measurementGroupId, false);
    }

    @Override
    protected void startDataListApi(TaskCompleteListener task, String param) {
        // For param "g2" this requests "/battery_thresholds/g2", and the listener passed in is
        // handed on to CloudUtil.startApi.
        String path = "/battery_thresholds/*".replace("*", param);
        CloudUtil.startApi(CloudBatteryThresholdListActivity.this, task, path, null, null);
    }

    @Override
    protected void initExtraData(Map map) {
        // Stores "battery_thresh", the value of getExportDataType, under "type".
        map.put("type", getExportDataType());
    }

    @Override
    protected void openCloudData(KeyValueEntry entry, boolean isLocal) {
        MeasurementData data = CloudUtil.getMeasurementData(CloudBatteryThresholdListActivity.this, entry);
        lastSelectedEntry = entry;

        Log.v("HOGE", "openCloudData : " + data.get("folder"));
        // isLocal decides whether PREF_CLOUD_GROUPMEASUREMENT_ID gets the current group's key or
        // an empty string before the viewer opens.
        if (isLocal) {
            FenvaDorAndroidUtil.setPreferenceValue(CloudBatteryThresholdListActivity.this, "PREF_CLOUD_GROUPMEASUREMENT_ID", getMeasurementGroupEntry().key);
        } else {
            FenvaDorAndroidUtil.setPreferenceValue(CloudBatteryThresholdListActivity.this, "PREF_CLOUD_GROUPMEASUREMENT_ID", "");
        }
        Intent intent = new Intent(CloudBatteryThresholdListActivity.this, BatteryThresholdViewerActivity.class);
        // The viewer receives the converted record as EXTRA_MEASUREMENT and the parent's extraText
        // as EXTRA_TEXT.
        intent.putExtra("EXTRA_MEASUREMENT", data);

        intent.putExtra("EXTRA_TEXT", extraText);
        activityResultLauncherMap.get(AppUtil.REQUEST_DATA_VIEWER).launch(intent);
    }

    @Override
    protected CloudDownloadExtraDataTask getCloudDownloadExtraDataTask(TaskCompleteListener task, List<KeyValueEntry> entryList, String groupId) {
        // Besides the selected entries and group id, the download task also gets the parent's
        // getFolder() value.
        return new CloudDownloadBatteryThresholdTask(CloudBatteryThresholdListActivity.this, mHandler, task, entryList, groupId, getFolder());
    }

    @Override
    protected CloudApiTask getDeleteApiTask(String param, String ids) {
        // Param "g2" with ids "x" gives "/battery_thresholds/g2/x". The call is made without a
        // listener, and its task object is returned.
        String path = "/battery_thresholds/*".replace("*", param) + "/" + ids;
        return CloudUtil.startApi(CloudBatteryThresholdListActivity.this, null, path, "/battery_thresholds/*/DELETE", null, null, null);
    }

    @Override
    protected String getDataFlag() {
        return "battery";
    }

    @Override
    protected String getExportDataType() {
        return "battery_thresh";
    }

    /**
     * These keys differ from the profile screen's only in the data kind they name, while
     * getDataFlag returns "battery" for both screens.
     */
    @Override
    protected String getExtraDataKey() {
        return "batteryThresholds";
    }

    @Override
    protected String getUsageCountKey() {
        return "batteryThresholdCount";
    }

    @Override
    protected String getCloudUserDataeMeasurementGroupId() {
        return "batteryThresholdMeasurementGroupId";
    }

}
