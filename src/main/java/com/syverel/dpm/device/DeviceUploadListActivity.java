/*
 * Lets the user pick which saved devices to upload, then posts them to the cloud as one named
 * instrument list. All devices start selected, and every selection change re-checks whether the
 * upload button should stay enabled. Pressing upload only opens a required-name dialog. When that
 * dialog finishes, taskCompleted gets TASK_MODE_EDIT_TEXT_COMPLETED with URI "name" and starts the
 * "upload" cloud action. executeCloudAction then builds the payload from the entries still
 * selected and sends it to "/instrument_lists". The app UUID read from preferences tags both
 * analytics events.
 */
package com.syverel.dpm.device;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;
import com.syverel.dpm.adapter.DeviceCheckListAdapter;
import com.syverel.dpm.ble.BluetoothLeManager;
import com.syverel.dpm.cloud.CloudUtil;
import com.syverel.dpm.fragment.EditTextMandatoryDialogFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceUploadListActivity extends DeviceCheckListActivity {
    /**
     * At 3, the debug > 2 check in taskCompleted logs every task mode.
     */
    private int debug = 3;
    /**
     * Stays empty until initActionButton reads PREF_APP_UUID, and also when that preference is
     * unset.
     */
    public String app_uuid="";
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void initActionButton() {
        findViewById(R.id.DeleteButton).setVisibility(View.GONE);
        findViewById(R.id.AddButton).setVisibility(View.GONE);
        findViewById(R.id.OverwriteButton).setVisibility(View.GONE);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        final SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(this);
        app_uuid = sharedPreferences.getString("PREF_APP_UUID", "");
    }

    @Override
    protected void initDeviceList() {
        List<KeyValueEntry> deviceList = AppUtil.getDevices(getApplicationContext(), false);

        for (int i = 0; i < deviceList.size(); i++) {
            KeyValueEntry entry = deviceList.get(i);
            // The entry's value is replaced by a management key built from its option map, and
            // optionText takes the instrument name that executeCloudAction later sends as "name".
            entry.value = BluetoothLeManager.createManagementKey(entry.optionMap);
            entry.optionText = (String) entry.optionMap.get("instrument");
            // Every device starts selected.
            entry.isSelected = true;

            // The adapter is built over this same list, so the isSelected flags the user toggles
            // are the ones executeCloudAction reads.
            devices.add(entry);
        }

        deviceCheckListAdapter = new DeviceCheckListAdapter(this, R.layout.device_check_list_view, devices, "CHECK_MODE_UPLOAD_LIST", this);
    }

    /**
     * Stops at the first selected entry; an empty list leaves the upload button disabled.
     */
    private void checkList() {
        // リストから選択を外したタイミングで０件になっていないかチェック
        boolean isAnySelected = false;
        for (int i = 0; i < devices.size(); i++) {
            KeyValueEntry entry = devices.get(i);
            if (entry.isSelected) {
                isAnySelected = true;
                break;
            }
        }

        if (isAnySelected) {
            // 1件以上選択されていれば、アップロードボタン押下可
            findViewById(R.id.UploadButton).setEnabled(true);
        } else {
            // 1件も選択されていなければ、アップロードボタン押下不可
            findViewById(R.id.UploadButton).setEnabled(false);
        }
    }

    @Override
    protected void onClickAllCheckButton() {
        super.onClickAllCheckButton();

        // The parent changes every entry's selection, so the button state is recomputed
        // afterwards.
        checkList();
    }

    @Override
    protected void onClickUploadButton() {
        // The dialog's URI "name" is what taskCompleted matches to start the upload; nothing is
        // sent to the cloud here.
        EditTextMandatoryDialogFragment newFragment = EditTextMandatoryDialogFragment.newInstance(getResources().getString(R.string.common_list_name), "name", "", null, -1, null);
        newFragment.show(getSupportFragmentManager(), "EditTextDialogFragment");

        AppUtil.logFirebaseEventNew(
                mFirebaseAnalytics,
                "select_content",
                "",
                "",
                app_uuid,
                "ManageDeviceList",
                "UploadStart",
                "");
    }

    @Override
    protected String executeCloudAction(final String cloudAction, final Map taskParams) throws Exception {
        String listName = (String) taskParams.get("name");
        // Without a usable name, the method returns null and makes no API call.
        if (FenvaDorUtil.isNullOrNone(listName))
            return null;

        // Each selected entry becomes a map of name, serial and model; for example, two selected
        // out of three devices gives an instruments list of two maps.
        List selectedMaps = new ArrayList();
        for (int i = 0; i < devices.size(); i++) {
            KeyValueEntry entry = devices.get(i);
            if (entry.isSelected) {
                Map map = new HashMap();
                map.put("name", entry.optionText);
                map.put("serial", entry.optionMap.get("serial"));
                map.put("model", entry.optionMap.get("model"));
                selectedMaps.add(map);
            }
        }

        // Guards against a list where everything has been deselected since the dialog opened.
        if (selectedMaps.size() == 0)
            return null;

        Map map = new HashMap();
        map.put("name", listName);
        map.put("instruments", selectedMaps);

        String restPath = "/instrument_lists";
        // A null result from checkApiTask means the request failed, so the early return also skips
        // the "Upload" analytics event, which is logged only on success.
        if (CloudUtil.checkApiTask(this, CloudUtil.startApi(this, null, restPath, null, map), true) == null) {
            return null;
        }

        AppUtil.logFirebaseEventNew(
                mFirebaseAnalytics,
                "select_content",
                "",
                "",
                app_uuid,
                "ManageDeviceList",
                "Upload",
                "");

        // This message is the success result; each null return above means nothing was uploaded.
        return getString(R.string.device_check_list_upload_list_completed);
    }

    @Override
    public void taskCompleted(Map<String, ?> result) {
        String taskMode = (String) result.get("TASK_MODE");
        if (debug > 2) Log.v("HOGE", "taskMode=" + taskMode + "@" + getClass().getSimpleName());

        if ("TASK_MODE_LIST_ITEM_SELECTED".equals(taskMode)) {
            KeyValueEntry targetEntry = (KeyValueEntry) result.get("RESULT");

            // The entry is the same object held in devices, so flipping it here changes what gets
            // uploaded.
            targetEntry.isSelected = !targetEntry.isSelected;

            deviceCheckListAdapter.notifyDataSetChanged();

            checkList();
        } else if ("TASK_MODE_EDIT_TEXT_COMPLETED".equals(taskMode)) {
            String targetUri = (String) result.get("URI");
            String modifiedValue = (String) result.get("RESULT");
            // A null dialog result becomes an empty string, so the task parameters never hold
            // null.
            if (modifiedValue == null)
                modifiedValue = "";

            if ("name".equals(targetUri)) {
                Map taskParams = new HashMap();
                taskParams.put("name", modifiedValue);
                startCloudAction("upload", taskParams);
            }
        }
    }

}
