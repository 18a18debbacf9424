/*
 * Shows the stored black list as a checkable list whose only visible action is deleting the
 * checked entries. The base onCreate first calls initDeviceList, which fills devices from AppUtil
 * and builds the adapter. It then calls initActionButton, which hides the upload, add and
 * overwrite buttons. Every selection change, whether from a row tap reported through taskCompleted
 * or from the all-check button, ends in checkList, so the delete button follows whether anything
 * is selected. Deleting keeps the unchecked entries, saves their keys, and then calls setBlackList
 * on the connection manager when one exists.
 */
package com.syverel.dpm.device;

import android.util.Log;
import android.view.View;

import com.fenvador.android.util.KeyValueEntry;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;
import com.syverel.dpm.adapter.DeviceCheckListAdapter;
import com.syverel.dpm.ble.GennectCrossConnectionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/*****************************************************************************
 * 機器ブラックリスト
 */
public class DeviceBlackListActivity extends DeviceCheckListActivity {
    private int debug = 3;

    protected void initActionButton() {
        // Delete starts disabled and is enabled only when checkList finds a selected entry.
        findViewById(R.id.DeleteButton).setEnabled(false);

        findViewById(R.id.UploadButton).setVisibility(View.GONE);
        findViewById(R.id.AddButton).setVisibility(View.GONE);
        findViewById(R.id.OverwriteButton).setVisibility(View.GONE);
    }

    protected void initDeviceList() {
        // Entries are added into the inherited list that the adapter is built on just below.
        devices.addAll(AppUtil.getBlackList(this));
        deviceCheckListAdapter = new DeviceCheckListAdapter(
                this,
                R.layout.device_check_list_view,
                devices,
                DeviceCheckListActivity.CHECK_MODE_BLACK_LIST,
                this);
    }

    /*************************************************************************
     * 選択中の機器があるときだけ削除ボタンを有効にする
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
    protected void onClickAllCheckButton() {
        super.onClickAllCheckButton();
        checkList();
    }

    @Override
    protected void onClickDeleteButton() {
        // One pass keeps the unchecked entries and their keys. For three entries with only the
        // middle one checked, devices_ and keys_ end up holding the first and third.
        List<KeyValueEntry> devices_ = new ArrayList<KeyValueEntry>();
        List<String> keys_ = new ArrayList<String>();

        for (int i = 0; i < devices.size(); i ++) {
            KeyValueEntry entry = devices.get(i);
            if (entry.isSelected == false) {
                devices_.add(entry);
                keys_.add(entry.key);
            }
        }

        // The list is refilled in place, so the field still refers to the list handed to the
        // adapter's constructor.
        devices.clear();
        devices.addAll(devices_);

        deviceCheckListAdapter.notifyDataSetChanged();
        // No remaining entry is selected after this, so checkList disables delete.
        checkList();

        // Only the unchecked keys are saved, so when every entry was checked an empty list is
        // stored.
        AppUtil.setBlackList(this, keys_);

        GennectCrossConnectionManager manager = GennectCrossConnectionManager.getInstance();
        // getInstance may return null; in that case the saved list is still written but
        // setBlackList is not called.
        if (manager != null) {
            manager.setBlackList();
        }
    }

    @Override
    public void taskCompleted(Map<String,?> arguments) {
        String taskMode = (String)arguments.get("TASK_MODE");
        if (debug > 2) { Log.v("HOGE", "taskMode=" + taskMode + "@" + this.getClass().getSimpleName());}

        if ("TASK_MODE_LIST_ITEM_SELECTED".equals(taskMode)) {
            KeyValueEntry entry = (KeyValueEntry)arguments.get("RESULT");
            // Flips the selection of the entry sent as RESULT, then redraws the rows and refreshes
            // the delete button.
            entry.isSelected = !entry.isSelected;

            deviceCheckListAdapter.notifyDataSetChanged();

            checkList();
        }
    }
}
