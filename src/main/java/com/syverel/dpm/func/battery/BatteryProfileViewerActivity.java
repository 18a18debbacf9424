/*
 * Shows a table of 100 battery profile slots for one measurement record, lets the user edit them,
 * and saves them as JSON in the measurement's folder. initView merges the stored profiles into the
 * 100 slots and passes the shared dataList to the list adapter. The adapter's callbacks reach
 * taskCompleted, which opens the edit screen or recounts selections. Edited entries come back
 * through onMyActivityResult, are merged into their slot and mark the screen as updated. The
 * action, save and transfer buttons all call saveData, then either upload to the cloud first
 * (cloud folder plus a configured group) or finish at once.
 */
package com.syverel.dpm.func.battery;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.DataViewerActivity;
import com.syverel.dpm.MeasurementDataEditor;
import com.syverel.dpm.R;
import com.syverel.dpm.cloud.CloudUploadBatteryProfileTask;
import com.syverel.dpm.cloud.CloudUploaderDialogFragment;
import com.syverel.dpm.cloud.CloudUtil;
import com.syverel.dpm.dao.MeasurementData;
import com.syverel.dpm.db.AppDBConnection;
import com.syverel.dpm.db.MeasurementDataManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BatteryProfileViewerActivity extends DataViewerActivity implements MeasurementDataEditor {

    /**
     * Log level switch: values above 2 turn on the verbose Log.v traces and values above 1 turn on
     * the insert/update traces, so the value 3 enables both.
     */
    private int debug = 3;

    /**
     * After initView this holds exactly 100 entries, one per profile number 1 to 100. The same
     * list object is given to the adapter, so changes to its entries show up in the list after
     * notifyDataSetChanged.
     */
    protected List<KeyValueEntry> dataList = new ArrayList<>();
    protected BatteryProfileListAdapter profileListAdapter = null;
    /**
     * Taken from the launching intent's EXTRA_TEXT in initView and may become null there. Only the
     * value "offline" changes behaviour: it disables both buttons, hides the checkboxes and stops
     * checkCount from re-enabling the action button.
     */
    protected String extraText = "";
    /**
     * Set only after an edited profile comes back with RESULT_OK. While true, the back key and
     * back button ask for confirmation before leaving, because edits in dataList reach the file
     * only through saveData.
     */
    protected boolean isUpdated = false;

    @Override
    protected void initActivityResultLauncher() {
        // The launcher is stored under the same request code that taskCompleted looks up for
        // "edit" and that onMyActivityResult checks, so these three must stay in step.
        activityResultLauncherMap.put(AppUtil.REQUEST_BATTERY_PROFILE_EDIT, getActivityResultLauncher(AppUtil.REQUEST_BATTERY_PROFILE_EDIT));
    }

    @Override
    protected boolean initActionBar() {
        View v = AppUtil.initActionBar(this, null, this).getCustomView();
        View backButton = v.findViewById(R.id.ActionBarBackImageView);
        backButton.setVisibility(View.VISIBLE);

        return true;
    }

    @Override
    protected int getContentViewResourceId() {
        return R.layout.function_battery_profile_viewer;
    }

    @Override
    public String getMeasurementDummyResult() {
        return null;
    }

    /**
     * Shows the upload dialog and, 250 ms after asking for it to be shown, starts a one-item
     * upload task for measurementData. The cloud group id is read from preferences when the
     * delayed runnable runs, not when this method is called.
     */
    protected void uploadExtraData() {
        final CloudUploaderDialogFragment dialogFragment = CloudUploaderDialogFragment.newInstance(false);
        dialogFragment.show(getSupportFragmentManager(), "CloudUploaderDialogFragment");

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                final String groupId = FenvaDorAndroidUtil.getPreferenceValue(BatteryProfileViewerActivity.this, "PREF_CLOUD_GROUPMEASUREMENT_ID", "");
                TaskCompleteListener listener = new TaskCompleteListener() {
                    @Override
                    public void taskCompleted(Map<String, ?> extraData) {
                        // The task reports an optional message under "RESULT", which is shown as a
                        // toast only when present.
                        String result = (String) extraData.get("RESULT");
                        if (result != null) {
                            FenvaDorAndroidUtil.showToast(getApplicationContext(), result);
                        }
                        // A failing dismiss is ignored so the cloud entry is still recorded and
                        // the activity still finishes.
                        try {
                            dialogFragment.dismiss();
                        } catch (Exception e) {/* NOP */}

                        // Records the measurement as a cloud file under the "battery_profile"
                        // extra-data folder. An exception here is only printed and does not stop
                        // the finish below.
                        try {
                            CloudUtil.setCloudFile(CloudUtil.getEntry(
                                    BatteryProfileViewerActivity.this,
                                    measurementData, groupId,
                                    CloudUtil.getExtraDataFolder("battery_profile")));
                        } catch (Exception e) {e.printStackTrace();}

                        // The activity closes on every completion, whatever the upload result, so
                        // the result set before the upload is what the caller receives.
                        finish();
                    }
                };

                List<MeasurementData> uploadList = new ArrayList<>();
                uploadList.add(measurementData);
                CloudUploadBatteryProfileTask task = new CloudUploadBatteryProfileTask(
                        BatteryProfileViewerActivity.this, mHandler,
                        listener, null, uploadList, groupId, false);
                task.execute();
            }
        }, 250);
    }

    /**
     * Saves, then returns the profile numbers of all checked slots to the caller under EXTRA_DATA,
     * together with the measurement and the "profile_export" referrer.
     */
    @Override
    protected void onClickActionButton() {
        // A failed save keeps the screen open. saveData runs first so the later setResult carries
        // extras.
        if (!saveData()) return;

        // The "prof_num" option of each selected entry is collected in list order. For example,
        // checking slots 2 and 7 gives ["2", "7"].
        ArrayList<String> profileNumberList = new ArrayList<>();
        for (int i = 0 ; i < dataList.size() ; i++) {
            KeyValueEntry e = dataList.get(i);
            if (e.isSelected) {
                profileNumberList.add((String) e.optionMap.get("prof_num"));
            }
        }

        // The launching intent is reused as the result, so any extras it already carried go back
        // to the caller as well.
        Intent intent = getIntent();
        intent.putExtra("EXTRA_REFERRER", "profile_export");
        intent.putExtra("EXTRA_MEASUREMENT", measurementData);
        intent.putExtra("EXTRA_DATA", profileNumberList);
        setResult(RESULT_OK, intent);

        String folder = (String) measurementData.get("folder");
        String cloudGroupId = FenvaDorAndroidUtil.getPreferenceValue(this, "PREF_CLOUD_GROUPMEASUREMENT_ID", "");
        if (folder.startsWith("cloud://") && !FenvaDorUtil.isNullOrNone(cloudGroupId)) {
            uploadExtraData();
        } else {
            finish();
        }
    }

    /**
     * Saves and leaves with the slide animation. The result is only the plain RESULT_OK set inside
     * saveData, with no data intent.
     */
    @Override
    protected void onClickSaveButton() {
        if (!saveData()) return;
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);

        String folder = (String) measurementData.get("folder");
        String cloudGroupId = FenvaDorAndroidUtil.getPreferenceValue(this, "PREF_CLOUD_GROUPMEASUREMENT_ID", "");
        if (folder.startsWith("cloud://") && !FenvaDorUtil.isNullOrNone(cloudGroupId)) {
            uploadExtraData();
        } else {
            finish();
        }
    }

    /**
     * Runs the same flow as the action button but does not attach the selected profile numbers.
     */
    protected void onClickTransferButton() {
        if (!saveData()) return;

        Intent intent = getIntent();
        intent.putExtra("EXTRA_REFERRER", "profile_export");
        intent.putExtra("EXTRA_MEASUREMENT", measurementData);
        setResult(RESULT_OK, intent);

        String folder = (String) measurementData.get("folder");
        String cloudGroupId = FenvaDorAndroidUtil.getPreferenceValue(this, "PREF_CLOUD_GROUPMEASUREMENT_ID", "");
        if (folder.startsWith("cloud://") && !FenvaDorUtil.isNullOrNone(cloudGroupId)) {
            uploadExtraData();
        } else {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        switch (itemId) {
            // The home item finishes straight away, with no confirmation even when isUpdated is
            // true.
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * When there are unsaved edits, a dialog asks first: OK finishes with the slide animation and
     * Cancel keeps the screen. Without edits the activity finishes at once.
     */
    protected void onClickBackButton() {
        if (isUpdated) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.common_confirm)
                    .setMessage(R.string.function_back_confirm_dialog_message)
                    .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                            BatteryProfileViewerActivity.this.finish();
                        }
                    })
                    .setNegativeButton(R.string.common_cancel, null)
                    .show();
        } else {
            finish();
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        }
    }

    @Override
    public void onBackPressed() {
        // Sends the back key through the confirmation dialog only when something was edited;
        // otherwise the default back handling applies.
        if (isUpdated) {
            onClickBackButton();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Single callback for the action bar and the list adapter. The "TASK_MODE" value picks the
     * branch: back, list item selected, or title text edited.
     */
    @Override
    public void taskCompleted(Map<String, ?> extraData) {
        String taskMode = (String) extraData.get("TASK_MODE");
        if (debug > 2) Log.v("HOGE", "taskMode=" + taskMode + "@" + this.getClass().getSimpleName());

        if ("TASK_MODE_BACK_FROM_ACTION_BAR".equals(taskMode)) {
            onClickBackButton();

         } else if ("TASK_MODE_LIST_ITEM_SELECTED".equals(taskMode)) {
            // 「プロファイル編集」ボタンが選択された場合と
            // 「プロファイル情報」部分が選択された場合
            KeyValueEntry entry = (KeyValueEntry) extraData.get("RESULT");
            String uri = (String) extraData.get("URI");
            Log.v("HOGE", "entry=" + entry.key + ":" + entry.value + "@" + uri);

            // 重複チェックをするためのリストデータを作成
            ArrayList<String> memoryNumberList = new ArrayList<>();
            // Builds a memory range string for every other slot that holds data, so the edit
            // screen can check for overlaps. The slot being edited (same key) and empty slots are
            // left out.
            for (int i = 0 ; i < dataList.size() ; i++) {
                KeyValueEntry e = dataList.get(i);

                // A slot counts as holding data only when its "prof_exist" option reads exactly
                // "true".
                boolean exist = "true".equals(String.valueOf(e.optionMap.get("prof_exist")));
                if (!e.key.equals(entry.key) && exist) {
                    String memoryUnit = String.valueOf(e.optionMap.get("memory_unit"));
                    int batteryStart  = FenvaDorUtil.s2i((String) e.optionMap.get("battery_num_start"), 1);
                    int batteryEnd    = FenvaDorUtil.s2i((String) e.optionMap.get("battery_num_end"), 500);
                    int memoryStart   = FenvaDorUtil.s2i((String) e.optionMap.get("memory_num_start"), 1);
                    // The memory range covers as many numbers as the battery range. For example,
                    // unit "A", battery 1 to 10 and memory start 5 give "A.5-14". Blank fields
                    // fall back to 1, 500 and 1, giving "unit.1-500".
                    int memoryEndNew  = memoryStart + batteryEnd - batteryStart;
                    StringBuilder sb = new StringBuilder();
                    sb.append(memoryUnit);
                    sb.append(".");
                    sb.append(memoryStart);
                    sb.append("-");
                    sb.append(memoryEndNew);
                    Log.v("HOGE", "check list : " + sb);
                    memoryNumberList.add(sb.toString());
                }
            }

            // "edit" opens the edit screen with the entry and the overlap list. "selected" means a
            // checkbox changed, so the action button state is recomputed.
            if ("edit".equals(uri)) {
                // 1件のプロファイルデータの編集
                Intent intent = new Intent(getApplicationContext(), BatteryProfileEditActivity.class);
                intent.putExtra("EXTRA_ENTRY", entry);
                intent.putExtra("EXTRA_DURATION", memoryNumberList);
                activityResultLauncherMap.get(AppUtil.REQUEST_BATTERY_PROFILE_EDIT).launch(intent);
            } else if ("selected".equals(uri)) {
                // 選択ボタンの変更
                checkCount();
            }
        } else if ("TASK_MODE_EDIT_TEXT_COMPLETED".equals(taskMode)) {
            // タイトル文字列変更通知
            String uri   = (String) extraData.get("URI");
            String title = (String) extraData.get("RESULT");
            // A missing title is treated as empty. Only the "data_title" field updates the data
            // title.
            if (title == null) title = "";

            // タイトル文字列を反映
            if ("data_title".equals(uri)) setDataTitle(title);
        }
    }

    /**
     * Counts checked slots and enables the action button only when at least one is checked. In
     * offline mode the button keeps the disabled state set by initView.
     */
    protected void checkCount() {
        // 選択されたプロファイルの数をカウント
        int selectedCount = 0;
        for (int i = 0 ; i < dataList.size() ; i++) {
            KeyValueEntry e = dataList.get(i);
            if (e.isSelected) selectedCount += 1;
        }

        if (!"offline".equals(extraText)) {
            // 選択されたプロファイルが無い場合は
            // アクションボタンをグレーアウト
            findViewById(R.id.ActionButton).setEnabled(selectedCount != 0);
        }
    }

    /**
     * Only a RESULT_OK from the edit screen carries an entry back. Cancelling leaves the slot and
     * isUpdated unchanged.
     */
    @Override
    protected void onMyActivityResult(int requestCode, int resultCode, Intent data) {
        if (debug > 2) {
            Log.v("HOGE", "onActivityResult("+requestCode+" : "+resultCode+")");
        }

        if (requestCode == AppUtil.REQUEST_BATTERY_PROFILE_EDIT) {
                // 編集して "OK" した場合のみ編集後のエントリが返ってくる
                if (resultCode == RESULT_OK) {
                    KeyValueEntry entry = data.getParcelableExtra("EXTRA_ENTRY");
                    Log.v("HOGE", "entry.optionText = " + entry.optionText);
                    // The returned entry is a separate parcelled object, so the adapter is asked
                    // for the position of the matching slot and the stored slot object is updated
                    // in place.
                    int index = profileListAdapter.indexOf(entry);
                    KeyValueEntry saved_entry = profileListAdapter.getItem(index);
                    if (saved_entry != null) {
                        try {
                            // The returned option JSON is parsed before anything is assigned, so a
                            // parse failure leaves the slot completely unchanged.
                            Map<String, Object> returnedOptionMap = AppUtil.text2json2map(entry.optionText);
                            saved_entry.optionText = entry.optionText;
                            // putAll overwrites the keys present in the returned options and keeps
                            // any other keys the slot already had.
                            saved_entry.optionMap.putAll(returnedOptionMap);

                            // 「このプロファイルにデータはありません」の場合は isSelected = false
                            boolean exist = "true".equals(String.valueOf(saved_entry.optionMap.get("prof_exist")));
                            // A slot that no longer holds data is unchecked so it cannot be
                            // exported.
                            if (!exist) {
                                saved_entry.isSelected = false;
                            }
                        } catch (Exception e) {/* NOP */}

                        profileListAdapter.notifyDataSetChanged();
                    }

                    checkCount();

                    // Set even when no matching slot was found, so the back confirmation appears
                    // after any accepted edit.
                    isUpdated = true;
                }
        }
    }

    /**
     * When the base setup succeeds but leaves no measurement, a new empty record with its own data
     * manager is created and the data type is fixed to "battery_profile". In that case
     * createMeasureData later inserts it as a new row.
     */
    @Override
    protected boolean initMeasurementData() {
        boolean rc = super.initMeasurementData();

        if (rc && measurementData == null) {
            measurementData = new MeasurementData();
            measurementData.setMeasurementDataManager(
                    MeasurementDataManager.createMeasurementDataManager(this));
            dataType = "battery_profile";
        }

        return rc;
    }

    /**
     * Fills dataList with 100 slots from stored data or placeholders, attaches the adapter and
     * applies offline mode. checkCount runs last so the action button matches the initial
     * selection.
     */
    @Override
    protected boolean initView() {
        // 既存データリストの読み込み
        dataList.clear();
        Log.v("HOGE", "measurementData=" + measurementData + " : " + measurementData.get("folder"));
        List<KeyValueEntry> list = AppUtil.getDataList(getApplicationContext(), measurementData);
        if (list == null) {
            list = new ArrayList<>();
        }
        Log.v("HOGE", "list=" + list);

        // リストが空の場合は空データを100件作成する
        int count = list.size();
        // With nothing stored, 100 placeholder slots are created. Their key is the plain number
        // and their value is the zero-padded number, the reverse of the merge branch below.
        if (count == 0) {
            for (int i = 0 ; i < 100 ; i++) {
                String numText = String.valueOf(i+1);
                // Pads to three digits: 7 gives "00" + "7" = "007", and 100 gets no padding.
                String paddedText = FenvaDorUtil.getRepeatText("0", 3-numText.length(), false) + numText;
                KeyValueEntry entry = new KeyValueEntry(numText, paddedText);

                // 一部の情報が設定されていない場合は作成する
                entry.optionMap.put("prof_num", String.valueOf(i+1));
                entry.optionMap.put("prof_exist", String.valueOf(false));           // 「プロファイルデータはありません」の場合false
                entry.optionMap.put("location_info", "");
                entry.optionMap.put("device_info", "");
                entry.optionMap.put("battery_num_start", "");
                entry.optionMap.put("battery_num_end", "");
                entry.optionMap.put("memory_unit", "");
                entry.optionMap.put("memory_num_start", "");

                try {
                    entry.optionText = AppUtil.map2json2text(entry.optionMap);
                } catch (Exception e) {/*NOP*/}

                dataList.add(entry);
            }
        } else {
            // 「プロファイル番号」順で並び替え
            Collections.sort(list);

            // 空データでリストを埋める
            int idx = -1;
            // Each padded key "001" to "100" is looked up in the sorted list. Slots not found get
            // a placeholder whose key is padded and whose value is the plain number.
            for (int i = 0 ; i < 100 ; i++) {
                String numText = String.valueOf(i+1);
                String key = FenvaDorUtil.getRepeatText("0", 3-numText.length(), false);
                key = key + numText;

                // indexメモ以降をチェック
                KeyValueEntry entry = null;
                // idx remembers the last match and the search resumes after it, so each stored
                // entry is used at most once. For example, with stored keys "003" and "010", slots
                // 1 and 2 get placeholders, slot 3 matches j=0, and slot 10 resumes at j=1. Stored
                // entries whose keys fall outside "001"–"100" are never added.
                for (int j = idx+1; j < count ; j++) {
                    // 探す
                    KeyValueEntry e = list.get(j);
                    if (e.key.equals(key)) {
                        // 見つかった場合は、indexメモをそこに変更し、終了
                        idx = j;
                        entry = e;
                        break;
                    }
                }
                if (entry == null) {
                    // 見つからなかった場合は、空データを作成する
                    entry = new KeyValueEntry(key, String.valueOf(i+1));

                    // 一部の情報が設定されていない場合は作成する
                    entry.optionMap.put("prof_num", String.valueOf(i+1));
                    entry.optionMap.put("prof_exist", String.valueOf(false));           // 「プロファイルデータはありません」の場合false
                    entry.optionMap.put("location_info", "");
                    entry.optionMap.put("device_info", "");
                    entry.optionMap.put("battery_num_start", "");
                    entry.optionMap.put("battery_num_end", "");
                    entry.optionMap.put("memory_unit", "");
                    entry.optionMap.put("memory_num_start", "");

                    try {
                        entry.optionText = AppUtil.map2json2text(entry.optionMap);
                    } catch (Exception e) {/*NOP*/}
                }
                // Stored and placeholder entries both go in by profile number, keeping dataList at
                // exactly 100 entries.
                dataList.add(entry);
            }
        }

        // 転送ボタンの登録
        findViewById(R.id.TransferButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickTransferButton();
            }
        });

        ListView listView = (ListView) findViewById(R.id.SaveDataListView);
        profileListAdapter = new BatteryProfileListAdapter(
                this, R.layout.function_battery_profile_view, dataList, this, measurementData);
        // Checkboxes and the edit control are turned on by default. Offline mode below switches
        // the checkboxes off again.
        profileListAdapter.setShowCheckBox(true);
        profileListAdapter.setShowDataEdit(true);
        listView.setAdapter(profileListAdapter);

        Intent intent = getIntent();
        if (intent != null) {
            extraText = intent.getStringExtra("EXTRA_TEXT");
            Log.v("HOGE", "extraText(last)=" + extraText);

            // Offline mode disables transfer and action and hides selection, so the screen can
            // still edit and save, but not export.
            if ("offline".equals(extraText)) {
                // オフライン時
                findViewById(R.id.TransferButton).setEnabled(false);
                findViewById(R.id.ActionButton).setEnabled(false);
                profileListAdapter.setShowCheckBox(false);
            }
        }

        checkCount();
        return true;
    }

    /**
     * Returns true only when the profile file was written. A false result keeps the caller on the
     * screen. createMeasureData runs first because it inserts or refreshes measurementData, whose
     * folder gives the save path.
     */
    @Override
    public boolean saveData() {
        boolean rc = false;

        // DBへの登録／更新＋測定データ（測定概要）を読み込み
        String measurementId = createMeasureData();
        if (debug > 2) {
            Log.v("HOGE", "measurementId=" + measurementId);
        }

        try {
            // ファイルへの保存
            List<Map<String, Object>> profileList = new ArrayList<>();

            int count = dataList.size();
            for (int i = 0 ; i < count ; i++) {
                KeyValueEntry entry = dataList.get(i);

                Map<String, Object> profileMap = new HashMap<>();

                // Slots whose value does not read as a number of at least 1 are skipped, so only
                // real profile numbers are written.
                int profNum = FenvaDorUtil.s2i(entry.value, 0);
                if (profNum < 1) continue;

                // The existence flag is written as a boolean and the profile number as an int, not
                // as the strings kept in the options.
                boolean exist = "true".equals(String.valueOf(entry.optionMap.get("prof_exist")));
                profileMap.put("prof_exist", exist);
                profileMap.put("prof_num", profNum);

                if (exist) {
                    profileMap.put("location_info", FenvaDorUtil.replaceIfTxt((String) entry.optionMap.get("location_info"), null, ""));
                    if (entry.optionMap.get("location_info") == null) {
                        profileMap.put("location_info", FenvaDorUtil.replaceIfTxt((String) entry.optionMap.get("location_info"), null, ""));
                    }

                    profileMap.put("device_info", FenvaDorUtil.replaceIfTxt((String) entry.optionMap.get("device_info"), null, ""));
                    // Numeric fields are written as ints with the same fallbacks as the overlap
                    // check: battery 1 to 500 and memory start 1. Missing text fields become "".
                    profileMap.put("battery_num_start", FenvaDorUtil.s2i((String) entry.optionMap.get("battery_num_start"), 1));
                    profileMap.put("battery_num_end", FenvaDorUtil.s2i((String) entry.optionMap.get("battery_num_end"), 500));
                    profileMap.put("memory_unit", FenvaDorUtil.replaceIfTxt((String) entry.optionMap.get("memory_unit"), null, ""));
                    profileMap.put("memory_num_start", FenvaDorUtil.s2i((String) entry.optionMap.get("memory_num_start"), 1));
                } else {
                    // データが無い場合は全項目を空で上書きしておく
                    profileMap.put("location_info", "");
                    profileMap.put("device_info", "");
                    profileMap.put("battery_num_start", "");
                    profileMap.put("battery_num_end", "");
                    profileMap.put("memory_unit", "");
                    profileMap.put("memory_num_start", "");
                }

                profileList.add(profileMap);
            }

            // プロファイルデータリストを保存
            Map<String, Object> dataMap = new HashMap<>();
            dataMap.put("profiles", profileList);
            // The file holds a single "profiles" array, written as UTF-8 to "<dataType>.json" in
            // the save path of the measurement's folder.
            rc = FenvaDorUtil.writeFile(
                    new File(AppUtil.getDataSavePath(
                                    getApplicationContext(),
                                    (String) measurementData.get("folder")),
                            dataType + ".json"),
                    AppUtil.map2json2text(dataMap).getBytes("UTF-8"));
            // A successful write sets a plain RESULT_OK. The action and transfer buttons replace
            // it later with a result that carries data.
            if (rc) {
                setResult(RESULT_OK);
            } else {
                // 保存に失敗したとき
                FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.common_data_save_failed));
            }
        } catch (Exception e) {
            // Any exception, for example while encoding or writing, shows the same save-failed
            // toast and returns false.
            FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.common_data_save_failed));
            e.printStackTrace();
        }

        return rc;
    }

    /**
     * Inserts the measurement row when it has no id, otherwise updates its date, then reloads
     * measurementData from the database. Returns the row id, or "" when any step fails.
     */
    @Override
    public String createMeasureData() {
        String measurementId = measurementData.getMeasurementId();

        Map<String, String> dataValues = new HashMap<>();

        // With no id, the record is new and gets a battery map with empty model, serial and
        // instrument arrays. Otherwise only the date changes.
        if (FenvaDorUtil.isNullOrNone(measurementId)) {
            // ＤＢに登録されていない場合は、新規データとみなす
            String[] models      = new String[0];
            String[] serials     = new String[0];
            String[] instruments = new String[0];
            dataValues.putAll(AppUtil.createBatteryDataMap(
                    dataType,
                    dataTitleEditText.getText().toString(),
                    models, serials, instruments));
        } else {
            // ＤＢに登録されている場合は、更新データとみなす
            // 日付のみ更新する
            dataValues.put("date", AppUtil.getDateTime(Calendar.getInstance().getTime()));
        }

        AppDBConnection connection = null;
        try {
            connection = AppDBConnection.createAppDBConnection(this);
            if (FenvaDorUtil.isNullOrNone(measurementId)) {
                // DBへ新規保存
                long insertedId = connection.insertMeasurementData(dataValues);
                // An insert result of -1 is turned into an exception, so the id returned is ""
                // instead of "-1".
                if (insertedId == -1) throw new Exception("insertMeasurementData : " + insertedId);
                measurementId = String.valueOf(insertedId);
                if (debug > 1) Log.v("HOGE", "insertMeasurementData : " + insertedId);
            } else {
                // 既存データを更新
                int affectedRows = connection.updateMeasurementData(measurementId, dataValues, false);
                // The number of updated rows is only logged, never checked.
                if (debug > 1) Log.v("HOGE", "udpateMeasurementData : " + affectedRows);
            }

            Log.v("HOGE", "measurementData.date 1 = " + measurementData.getDate(true));
            // Replaces measurementData with the database copy, so later reads of its fields, such
            // as "folder" in saveData, see the stored values.
            measurementData = connection.getMeasurementData(measurementId, true);
        } catch (Exception e) {
            e.printStackTrace();
            // On failure, measurementData is left as it was before the call.
            measurementId = "";
        } finally {
            // The connection is closed on every path, including failures.
            if (connection != null) connection.close();
        }

        return measurementId;
    }
}
