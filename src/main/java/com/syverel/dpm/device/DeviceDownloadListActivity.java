/*
 * Lists the instrument lists stored in the cloud and lets the user open one or delete the checked
 * ones. initDeviceList calls the /instrument_lists API with this activity as listener, and
 * taskCompleted rebuilds devices from the instrumentLists array in the reply. A selector tap opens
 * DeviceDownloadDeviceListActivity with the tapped entry, while a check toggle updates the delete
 * button through checkList. Delete asks for confirmation and then calls startCloudAction, whose
 * executeCloudAction calls the API for each checked id in turn.
 */
package com.syverel.dpm.device;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import com.fenvador.android.util.KeyValueEntry;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;
import com.syverel.dpm.adapter.DeviceCheckListAdapter;
import com.syverel.dpm.cloud.CloudUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*****************************************************************************
 * デバイスダウンロード一覧画面
 */
public class DeviceDownloadListActivity extends DeviceCheckListActivity {
    private int debug = 3;
    private FirebaseAnalytics mFirebaseAnalytics;
    public String app_uuid = "";

    protected void initActionButton() {
        findViewById(R.id.DeleteButton).setEnabled(false);

        // The all-check button is hidden on this screen, unlike on the other check-list screens.
        findViewById(R.id.AllCheckButton).setVisibility(View.GONE);
        findViewById(R.id.UploadButton).setVisibility(View.GONE);
        findViewById(R.id.AddButton).setVisibility(View.GONE);
        findViewById(R.id.OverwriteButton).setVisibility(View.GONE);
        //FireBaseAnaltyicsLog
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        //AppInstance-Id
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // The app instance id is read once here and sent with the delete analytics event; it stays
        // empty when the preference is missing.
        app_uuid = pref.getString("PREF_APP_UUID", "");
    }

    protected void initDeviceList() {
        // The adapter is built on the still-empty list, and rows are added only when the reply
        // reaches taskCompleted.
        CloudUtil.startApi(this, this, "/instrument_lists", null, null);

        deviceCheckListAdapter = new DeviceCheckListAdapter(
                this,
                R.layout.device_check_list_view,
                devices,
                DeviceCheckListActivity.CHECK_MODE_DOWNLOAD_INSTRUMENT_LIST,
                this);
    }

    /*************************************************************************
     * 選択中のリストがあるときだけ削除ボタンを有効にする
     */
    private void checkList() {
        boolean hasEnabled = false;
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).isSelected == true) {
                hasEnabled = true;
                break;
            }
        }

        if (hasEnabled) {
            findViewById(R.id.DeleteButton).setEnabled(true);
        }
        else {
            findViewById(R.id.DeleteButton).setEnabled(false);
        }
    }

    @Override
    protected void onClickDeleteButton() {
        // With nothing selected, delete returns without showing the dialog.
        boolean hasEnabled = false;
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).isSelected == true) {
                hasEnabled = true;
                break;
            }
        }
        if (hasEnabled == false) {
            return;
        }

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setTitle(R.string.common_confirm);
        alertDialog.setMessage(R.string.device_check_list_download_delete_confirm_dialog_message);
        alertDialog.setPositiveButton(android.R.string.yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int whichButton) {
                        Map map = new HashMap();
                        // executeCloudAction in this class runs the same delete loop whatever
                        // action type it receives.
                        startCloudAction("upload", map);
                    }
                });
        alertDialog.setNegativeButton(android.R.string.no, null);
        alertDialog.show();
    }

    protected String executeCloudAction(String actionType, Map map) throws Exception {
        List<String> keys = new ArrayList<String>();

        for (int i = 0; i < devices.size(); i ++) {
            KeyValueEntry entry = devices.get(i);
            if (entry.isSelected == true) {
                keys.add(entry.key);
            }
        }
        if (keys.size() == 0) {
            return null;
        }

        // 選択されたリストを1件ずつ削除する
        for (int i = 0; i < keys.size(); i ++) {
            // The path adds the list id to /instrument_lists/; for example, ids a and b give calls
            // for /instrument_lists/a and then /instrument_lists/b. Each reply is taken from
            // getResult and checked before the next id is tried.
            String result = CloudUtil.startApi(
                    this,
                    null,
                    "/instrument_lists/" + keys.get(i),
                    "/instrument_lists/",
                    null,
                    null,
                    null).getResult();

            // A failed check returns null, so no success toast or analytics event follows and
            // later ids are not tried. Ids already handled before the failure are not retried.
            if (CloudUtil.checkApiTask(this, result, true) == null) {
                return null;
            }
        }
        //FireAnalyticsLog
        AppUtil.logFirebaseEventNew(mFirebaseAnalytics,FirebaseAnalytics.Event.SELECT_CONTENT,"","",app_uuid,"ManageDeviceList","DeleteDeviceList","");

        return getString(R.string.device_check_list_download_delete_completed);
    }

    @Override
    public void taskCompleted(Map<String,?> arguments) {
        String taskMode = (String)arguments.get("TASK_MODE");
        if (debug > 2) { Log.v("HOGE", "taskMode=" + taskMode + "@" + this.getClass().getSimpleName());}

        if ("TASK_MODE_LIST_ITEM_SELECTED".equals(taskMode)) {
            KeyValueEntry entry = (KeyValueEntry)arguments.get("RESULT");
            entry.isSelected = !entry.isSelected;

            deviceCheckListAdapter.notifyDataSetChanged();

            checkList();
        }
        else
        if ("TASK_MODE_SELECTOR_ITEM_SELECTED".equals(taskMode)) {
            KeyValueEntry entry = (KeyValueEntry)arguments.get("RESULT");
            Intent intent = new Intent(getApplicationContext(), DeviceDownloadDeviceListActivity.class);
            intent.putExtra("EXTRA_ENTRY", entry);
            // The entry is passed as a parcelable extra, and DeviceDownloadDeviceListActivity
            // reads it under EXTRA_ENTRY.
            startActivity(intent);
        }
        else
        if ("CloudApiTask".equals(taskMode)) {
            // MESSAGE carries the API path and RESULT the reply text.
            final String apiUri = (String)arguments.get("MESSAGE");
            List list = null;
            Map map = null;

            String result = (String)arguments.get("RESULT");
            if ("/instrument_lists".equals(apiUri)) {
                map = CloudUtil.checkApiTask(this, result, true);
                if (map != null) {
                    list = (List)map.get("instrumentLists");

                    // The list is cleared before refilling, so a repeated reply replaces the rows
                    // instead of adding duplicates.
                    devices.clear();

                    for (int i = 0; i < list.size(); i++) {
                        Map elem = (Map)list.get(i);
                        String id = (String)elem.get("id");
                        String name = (String)elem.get("name");

                        // The id becomes the key, which delete later appends to the API path; the
                        // name is what the row shows.
                        KeyValueEntry entry = new KeyValueEntry(id, name);
                        entry.optionMap.putAll(elem);
                        try {
                            // optionText holds the whole element as text, which the next screen
                            // parses back with text2map to find instruments. If the conversion
                            // throws, optionText is left unchanged.
                            entry.optionText = AppUtil.map2text(elem);
                        } catch (Exception e) {}

                        devices.add(entry);
                    }

                    deviceCheckListAdapter.notifyDataSetChanged();
                }

            }
        }
    }
}
