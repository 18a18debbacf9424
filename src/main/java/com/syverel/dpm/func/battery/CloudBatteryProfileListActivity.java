/*
 * Supplies the battery-profile details to the shared cloud list screen inherited from
 * CloudExtraDataListActivity: which menu items appear, the API paths that list and delete records,
 * the upload and download tasks to build, and the key strings that name this kind of data. The
 * parent calls these hooks. The class keeps no fields of its own; it reads mHandler,
 * deviceManager, extraText and activityResultLauncherMap from the parent and writes
 * lastSelectedEntry back to it. Opening an entry stores a group id preference before the profile
 * viewer is launched.
 */
package com.syverel.dpm.func.battery;

import android.content.Intent;
import android.util.Log;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.cloud.CloudApiTask;
import com.syverel.dpm.cloud.CloudDownloadBatteryProfileTask;
import com.syverel.dpm.cloud.CloudDownloadExtraDataTask;
import com.syverel.dpm.cloud.CloudExtraDataListActivity;
import com.syverel.dpm.cloud.CloudUploadBatteryProfileTask;
import com.syverel.dpm.cloud.CloudUploadExtraDataTask;
import com.syverel.dpm.cloud.CloudUtil;
import com.syverel.dpm.dao.MeasurementData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CloudBatteryProfileListActivity extends CloudExtraDataListActivity {

    /**
     * Returns the whole menu when the group's "permission" option is "writable", otherwise a copy
     * without any entry keyed "create". An exception while loading or filtering, such as a null
     * group entry or option map reaching the check below, makes it return null instead.
     */
    @Override
    protected List<KeyValueEntry> getMenuList() {
        KeyValueEntry groupEntry = getMeasurementGroupEntry();
        try {
            List<KeyValueEntry> menulist = KeyValueEntry.getList(CloudBatteryProfileListActivity.this, "cloud_battery_profile_list_menu");
            List<KeyValueEntry> list = new ArrayList<>();
            // Calling equals on the literal means a missing permission does not throw; it simply
            // counts as not writable.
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
        return new CloudUploadBatteryProfileTask(CloudBatteryProfileListActivity.this, mHandler, task, deviceManager, list, measurementGroupId, false);
    }

    @Override
    protected void startDataListApi(TaskCompleteListener task, String param) {
        // The template holds one "*", so a param of "g1" gives "/battery_profiles/g1".
        String path = "/battery_profiles/*".replace("*", param);
        CloudUtil.startApi(CloudBatteryProfileListActivity.this, task, path, null, null);
    }

    @Override
    protected void initExtraData(Map map) {
        // Uses the same value that getExportDataType returns, so the "type" stored here and the
        // export type stay in step.
        map.put("type", getExportDataType());
    }

    @Override
    protected void openCloudData(KeyValueEntry entry, boolean isLocal) {
        // The converted record is built first and the chosen entry is remembered in the parent's
        // lastSelectedEntry before the preference is set and the viewer starts.
        MeasurementData data = CloudUtil.getMeasurementData(CloudBatteryProfileListActivity.this, entry);
        lastSelectedEntry = entry;

        Log.v("HOGE", "openCloudData : " + data);
        // A local entry records the current group's key under PREF_CLOUD_GROUPMEASUREMENT_ID; any
        // other entry sets it to an empty string, so an earlier group id does not stay behind.
        if (isLocal) {
            FenvaDorAndroidUtil.setPreferenceValue(CloudBatteryProfileListActivity.this, "PREF_CLOUD_GROUPMEASUREMENT_ID", getMeasurementGroupEntry().key);
        } else {
            FenvaDorAndroidUtil.setPreferenceValue(CloudBatteryProfileListActivity.this, "PREF_CLOUD_GROUPMEASUREMENT_ID", "");
        }
        Intent intent = new Intent(CloudBatteryProfileListActivity.this, BatteryProfileViewerActivity.class);
        intent.putExtra("EXTRA_MEASUREMENT", data);

        intent.putExtra("EXTRA_TEXT", extraText);

        // The parent's launcher map must already hold a launcher under REQUEST_DATA_VIEWER for
        // this call to start the viewer.
        activityResultLauncherMap.get(AppUtil.REQUEST_DATA_VIEWER).launch(intent);
    }

    @Override
    protected CloudDownloadExtraDataTask getCloudDownloadExtraDataTask(TaskCompleteListener task, List<KeyValueEntry> entryList, String groupId) {
        return new CloudDownloadBatteryProfileTask(CloudBatteryProfileListActivity.this, mHandler, task, entryList, groupId, getFolder());
    }

    @Override
    protected String getDataFlag() {
        return "battery";
    }

    @Override
    protected String getExportDataType() {
        return "battery_profile";
    }

    /**
     * These keys and the ones around them name this data kind to the parent's shared logic; the
     * threshold screen answers the same hooks with its own values.
     */
    @Override
    protected String getExtraDataKey() {
        return "batteryProfiles";
    }

    @Override
    protected String getUsageCountKey() {
        return "batteryProfileCount";
    }

    @Override
    protected String getCloudUserDataeMeasurementGroupId() {
        return "batteryProfileMeasurementGroupId";
    }

    @Override
    protected CloudApiTask getDeleteApiTask(String param, String ids) {
        // With param "g1" and ids "x" the path becomes "/battery_profiles/g1/x". No listener is
        // passed, and the created CloudApiTask is returned to the caller.
        String path = "/battery_profiles/*".replace("*", param) + "/" + ids;
        return CloudUtil.startApi(CloudBatteryProfileListActivity.this, null, path, "/battery_profiles/*/DELETE", null, null, null);
    }

}
