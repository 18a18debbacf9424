/*
 * Shows the instruments inside one downloaded instrument list and saves the checked ones into the
 * device list, either merged in (add) or replacing it (overwrite). initDeviceList reads the entry
 * passed as EXTRA_ENTRY and parses its optionText into optionMap. It turns each item under
 * instruments into a preselected row keyed by model#serial, and any failure there finishes the
 * activity. The add and overwrite buttons call startCloudAction, whose executeCloudAction builds
 * the new list, saves it through AppUtil.setDeviceList and logs an analytics event. checkList
 * keeps add and overwrite enabled only while a row is selected.
 */
package com.syverel.dpm.device;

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
import com.syverel.dpm.ble.BluetoothLeManager;
import com.syverel.dpm.cloud.CloudUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*****************************************************************************
 * デバイスダウンロード機器一覧画面
 */
public class DeviceDownloadDeviceListActivity extends DeviceCheckListActivity {
    private int debug = 3;
    /**
     * Holds the list entry received through the intent once initDeviceList has read it.
     */
    protected KeyValueEntry deviceEntry = null;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Read in initActionButton and sent with each analytics event; it stays empty when the
     * preference is missing.
     */
    public String app_uuid = "";

    protected void initActionButton() {
        findViewById(R.id.DeleteButton).setVisibility(View.GONE);
        findViewById(R.id.UploadButton).setVisibility(View.GONE);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        //アプリのインスタンスIDの取得
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        app_uuid = pref.getString("PREF_APP_UUID", "");
    }

    @Override
    protected void onClickAllCheckButton() {
        super.onClickAllCheckButton();
        checkList();
    }

    protected void initDeviceList() {
        KeyValueEntry entry = null;

        try {
            Intent intent = getIntent();
            deviceEntry = entry = intent.getParcelableExtra("EXTRA_ENTRY");
            // A missing extra or a text that fails to parse throws here and reaches the catch
            // below.
            Map optionMap = AppUtil.text2map(entry.optionText);
            entry.optionMap.putAll(optionMap);

            // A missing instruments key becomes an empty list, so the screen opens with no rows.
            List list = (List)entry.optionMap.get("instruments");
            if (list == null) {
                list = new ArrayList();
            }

            for (int i = 0; i < list.size(); i ++) {
                Map map = (Map)list.get(i);
                String instrument = (String)map.get("name");
                String serial = (String)map.get("serial");
                // Example: model A1 and serial 123 give the key A1#123. The same string is used as
                // both key and value, and add compares it with createManagementKey of the saved
                // devices.
                String managementKey = (String)map.get("model") + "#" + serial;

                entry = new KeyValueEntry(managementKey, managementKey);
                // Every row starts selected.
                entry.isSelected = true;
                entry.optionText = instrument;
                entry.optionMap.putAll(map);
                entry.optionMap.put("instrument", instrument);
                // Every downloaded row carries this same fixed address string in its optionMap.
                entry.optionMap.put("address", "00:00:00:00:00:00");

                devices.add(entry);
            }
        }
        catch(Exception e) {
            // Returning here skips the API call and adapter creation.
            finish();
            return;
        }

        // Requests /instrument_lists with this activity as the listener, so replies arrive in
        // taskCompleted.
        CloudUtil.startApi(this, this, "/instrument_lists", null, null);

        deviceCheckListAdapter = new DeviceCheckListAdapter(
                this,
                R.layout.device_check_list_view,
                devices,
                DeviceCheckListActivity.CHECK_MODE_DOWNLOAD_DEVICE_LIST,
                this);
    }

    /*************************************************************************
     * 選択中の機器があるときだけ追加・上書きボタンを有効にする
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
            findViewById(R.id.AddButton).setEnabled(true);
            findViewById(R.id.OverwriteButton).setEnabled(true);
        }
        else {
            findViewById(R.id.AddButton).setEnabled(false);
            findViewById(R.id.OverwriteButton).setEnabled(false);
        }
    }

    @Override
    protected void onClickAddButton() {
        Map map = new HashMap();
        startCloudAction("add", map);
    }

    @Override
    protected void onClickOverwriteButton() {
        Map map = new HashMap();
        startCloudAction("overwrite", map);
    }

    protected String executeCloudAction(String actionType, Map map) throws Exception {
        List<KeyValueEntry> entries = new ArrayList<KeyValueEntry>();

        for (int i = 0; i < devices.size(); i ++) {
            KeyValueEntry entry = devices.get(i);
            if (entry.isSelected == true) {
                entries.add(entry);
            }
        }
        // With no selected row nothing is saved and null means no toast.
        if (entries.size() == 0) {
            return null;
        }

        boolean ret = false;

        if ("add".equals(actionType)) {
            // Loads the devices already saved, which add keeps and extends.
            List<KeyValueEntry> entries_ = AppUtil.getDevices(getApplicationContext(), false);

            // 既存の機器は名前だけ更新し、残りを末尾に追加する
            for (int i = 0; i < entries_.size(); i ++) {
                KeyValueEntry entry = entries_.get(i);

                for (int j = 0; j < entries.size(); j ++) {
                    KeyValueEntry entry_ = entries.get(j);
                    // Each saved device's key is rebuilt from its optionMap and compared with the
                    // row keys. On a match, the saved device takes the downloaded name and the row
                    // is dropped so it is not appended. Example: with A1#123 saved and A1#123 and
                    // B2#9 selected, the result is the renamed saved entry followed by B2#9.
                    String key = BluetoothLeManager.createManagementKey(entry.optionMap);
                    if (key.equals(entry_.key) == true) {
                        entry.optionMap.put("instrument", entry_.optionMap.get("name"));
                        // The break right after remove means the shifted index is never read
                        // again.
                        entries.remove(j);
                        break;
                    }
                }
            }
            entries_.addAll(entries);

            // The entries are turned into maps before setDeviceList stores them.
            List list = AppUtil.getDeviceMapList(entries_);
            ret = AppUtil.setDeviceList(this, list);
            if (debug > 2) { Log.v("HOGE", "setDeviceList : " + ret);}
            //FireAnalyticsLog
            AppUtil.logFirebaseEventNew(mFirebaseAnalytics,FirebaseAnalytics.Event.SELECT_CONTENT,"","",app_uuid,"ManageDeviceList","AddDeviceList","");

        }
        else
        if ("overwrite".equals(actionType)) {
            // Overwrite saves only the selected rows, so every previously saved device is
            // replaced.
            List list = AppUtil.getDeviceMapList(entries);
            ret = AppUtil.setDeviceList(this, list);
            if (debug > 2) { Log.v("HOGE", "setDeviceList : " + ret);}
            //FireAnalyticsLog
            AppUtil.logFirebaseEventNew(mFirebaseAnalytics,FirebaseAnalytics.Event.SELECT_CONTENT,"","",app_uuid,"ManageDeviceList","OverWriteDeviceList","");
        }

        // The completion message is returned only when setDeviceList succeeded.
        if (!ret) {
            throw new Exception("setDeviceList failed");
        }
        return getString(R.string.device_check_list_upload_list_completed);
    }

    @Override
    public void taskCompleted(Map<String,?> arguments) {
        String taskMode = (String)arguments.get("TASK_MODE");
        if (debug > 2) { Log.v("HOGE", "taskMode=" + taskMode + "@" + this.getClass().getSimpleName());}

        if ("TASK_MODE_LIST_ITEM_SELECTED".equals(taskMode)) {
            KeyValueEntry entry = (KeyValueEntry)arguments.get("RESULT");
            // Flips the selection of the entry sent as RESULT, then redraws the rows and refreshes
            // the add and overwrite buttons.
            entry.isSelected = !entry.isSelected;

            deviceCheckListAdapter.notifyDataSetChanged();

            checkList();
        }
    }
}
