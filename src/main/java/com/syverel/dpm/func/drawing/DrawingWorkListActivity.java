/*
 * Shows one option list from drawing_work_list.json in a DynamicListView and lets the user add,
 * delete or pick entries. EXTRA_REFERRER selects the list, for example place. Entries are loaded
 * from the file in onCreate. Adds and deletes go through DrawingWorkListAdapter, whose
 * notifyDataSetChanged reports TASK_MODE_DATA_LIST_UPDATED to taskCompleted, and that rewrites
 * this list's key in the file. Picking an entry returns it as EXTRA_ENTRY with RESULT_OK.
 */
package com.syverel.dpm.func.drawing;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;
import com.syverel.dpm.adapter.DynamicListAdapter;
import com.syverel.dpm.fragment.EditTextDialogFragment;
import com.syverel.dpm.view.DynamicListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DrawingWorkListActivity extends AppCompatActivity implements TaskCompleteListener {
    private int debug = 3;

    /**
     * Display name from the string resource function_drawing_<referrer>_label. It titles the add
     * dialog and fills the duplicate toast.
     */
    protected String label = null;

    /**
     * Key of the edited list in drawing_work_list.json. It is also sent back as EXTRA_REFERRER,
     * because the result reuses the launching Intent.
     */
    protected String referrer = null;

    protected DynamicListAdapter workListAdapter = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.function_drawing_work_list);

        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        referrer = intent.getStringExtra("EXTRA_REFERRER");
        if (FenvaDorUtil.isNullOrNone(referrer)) {
            finish();
            return;
        }

        // The resource name is built from referrer, so place gives
        // function_drawing_place_list_title. A referrer with no such string closes the screen,
        // which limits the accepted keys.
        int resId = FenvaDorAndroidUtil.getResourceId(this, "string", "function_drawing_" + referrer + "_list_title");
        if (resId == 0) {
            finish();
            return;
        }
        this.setTitle(resId);
        // This lookup is not checked for 0, so every referrer that has a list title string must
        // also have a _label string, or getString throws.
        resId = FenvaDorAndroidUtil.getResourceId(this, "string", "function_drawing_" + referrer + "_label");
        label = getResources().getString(resId);

        View customActionBarView = AppUtil.initActionBar(this, null).getCustomView();
        View backImageView = customActionBarView.findViewById(R.id.ActionBarBackImageView);
        backImageView.setVisibility(View.VISIBLE);

        // 内部ストレージ上のdrawing_work_list.jsonから選択肢一覧のCheeseリストとアダプタを生成

        List<KeyValueEntry> entryList = new ArrayList<KeyValueEntry>();
        try {
            // A missing file, a read error or a null map (which throws on get) all land in the
            // catch, and the screen starts with an empty list.
            Map<String, Object> workListMap = AppUtil.file2json2map(AppUtil.getAppFilePath(getApplicationContext(), "drawing_work_list.json"));
            List<String> worklist = (List<String>)workListMap.get(referrer);
            if (worklist == null) {
                worklist = new ArrayList<String>();
            }

            for (int i = 0; i < worklist.size(); i++) {
                String work = worklist.get(i);
                // Key and value are both the stored text.
                KeyValueEntry entry = new KeyValueEntry(work, work);
                entryList.add(entry);
            }
        } catch (Exception e) {
            entryList.clear();
        }

        // Passing this activity as the listener makes the adapter report deletes and list changes
        // to taskCompleted.
        workListAdapter = new DrawingWorkListAdapter(this, R.layout.function_drawing_work_list_view, entryList, this);
        DynamicListView workListListView = (DynamicListView)findViewById(R.id.SortListView);
        workListListView.setTaskCompleteListener(this);

        Log.v("HOGE", "listView=" + workListListView);

        workListListView.setItemList(entryList);
        workListListView.setAdapter(workListAdapter);
        workListListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        Button addWorkButton = (Button)findViewById(R.id.AddButton);
        addWorkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Opens an empty dialog titled with label. An entered text is handled in
                // taskCompleted under TASK_MODE_EDIT_TEXT_COMPLETED.
                EditTextDialogFragment.newInstance(label, referrer, "", null, -1, null).show(getSupportFragmentManager(), "EditTextDialogFragment");
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // 選択されたアイテムのidによって処理を振り分ける(引数のitemにアイテムが格納されている)
        switch (item.getItemId()) {
            // Leaves without a result, so the caller's callback sees a canceled result and fills
            // nothing.
            case android.R.id.home:
                finish(); // アクティビティ遷移
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Removes the entry only after the user confirms. notifyDataSetChanged then sends the shorter
     * list to taskCompleted, which saves it.
     */
    private void showDataDeleteConfirmDialog(final KeyValueEntry entry) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.common_confirm)
                .setMessage(R.string.data_delete_confirm_dialog_message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        workListAdapter.remove(entry);
                        workListAdapter.notifyDataSetChanged();

                        FenvaDorAndroidUtil.showToast(DrawingWorkListActivity.this, getResources().getString(R.string.function_drawing_work_list_delete_completed));
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    /**
     * Handles three modes: added dialog text, the adapter's list-changed report (which saves the
     * list), and item clicks (pick or delete).
     */
    @Override
    public void taskCompleted(Map<String, ?> result) {
        String taskMode = (String)result.get("TASK_MODE");
        if (debug > 2) {
            Log.v("HOGE", "taskMode=" + taskMode);
        }

        if ("TASK_MODE_EDIT_TEXT_COMPLETED".equals(taskMode)) {
            String text = (String)result.get("RESULT");
            if (text == null) {
                text = "";
            }
            // Blank text is ignored. Text that isDuplicated reports as present shows a toast and
            // is not added, so adding "A" to ["A","B"] leaves the list unchanged.
            if (!FenvaDorUtil.isNullOrNone(text)) {
                KeyValueEntry entry = new KeyValueEntry(text, text);
                if (workListAdapter.isDuplicated(entry)) {
                    // 重複を通知
                    FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.function_drawing_work_list_edit_duplicated, label));
                } else {
                    workListAdapter.add(entry);
                    workListAdapter.notifyDataSetChanged();
                }
            }
        } else if ("TASK_MODE_DATA_LIST_UPDATED".equals(taskMode)) {
            // Rebuilds the strings in adapter order and replaces only this referrer's key. Other
            // keys read from the file are written back as they were.
            List<KeyValueEntry> entryList = (List<KeyValueEntry>)result.get("RESULT");
            if (entryList == null) {
                entryList = new ArrayList<KeyValueEntry>();
            }
            List<String> worklist = new ArrayList<String>();
            for (int i = 0; i < entryList.size(); i++) {
                worklist.add(entryList.get(i).value);
            }
            try {
                Map<String, Object> workListMap = AppUtil.file2json2map(AppUtil.getAppFilePath(getApplicationContext(), "drawing_work_list.json"));
                if (workListMap == null) {
                    workListMap = new HashMap<String, Object>();
                }
                workListMap.put(referrer, worklist);
                boolean result2 = AppUtil.setMap(AppUtil.getAppFilePath(getApplicationContext(), "drawing_work_list.json"), "drawing_work_list", workListMap);
                if (debug > 2) {
                    Log.v("HOGE", "AppUtil.setMap=" + result2);
                }
            } catch (Exception e) {
                // A failed save is only printed, so the on-screen list and the file can differ
                // until the next successful update.
                e.printStackTrace();
            }

        } else if ("TASK_MODE_LIST_ITEM_SELECTED".equals(taskMode)) {
            KeyValueEntry entry = (KeyValueEntry)result.get("RESULT");
            String uri = (String)result.get("URI");
            Log.v("HOGE", "entry=" + entry.key + ":" + entry.value + "@" + uri);

            // The adapter's delete button sends URI delete. For selected, the entry is returned on
            // the reused launching Intent, which still carries EXTRA_REFERRER.
            if ("selected".equals(uri)) {
                Intent intent = getIntent();
                intent.putExtra("EXTRA_ENTRY", entry);

                setResult(RESULT_OK, intent);

                finish();
            } else if ("delete".equals(uri)) {
                showDataDeleteConfirmDialog(entry);
            } else {
                FenvaDorAndroidUtil.showToast(getApplicationContext(), "developing : " + uri);
            }
        }
    }

    /**
     * super.onBackPressed finishes the activity with no result; the reverse slide animation is
     * then applied.
     */
    @Override
    public void onBackPressed(){
        super.onBackPressed();

        // アクティビティ遷移時のアニメーション
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }
}
