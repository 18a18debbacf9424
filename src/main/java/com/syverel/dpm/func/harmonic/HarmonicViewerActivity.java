/*
 * Lists the saved harmonic entries of one measurement, newest first, and lets the user open an
 * entry's detail screen, edit its note comment, or go to the delete screen. reload fills
 * saveDataList from HarmonicUtil in reverse order, and initView runs it before initDataListAdapter
 * binds that list to the ListView. Results from the detail and delete screens arrive in
 * onMyActivityResult. That method may write a "show" mode into the measurement's JSON through
 * updateHarmonicData, then reload the list and highlight the returned entry. lastSelectedEntry is
 * shared state: it is set when an entry is opened or selected, and read later when a comment or
 * show result comes back.
 */
package com.syverel.dpm.func.harmonic;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.FenvaDorDAO;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.DataViewerActivity;
import com.syverel.dpm.DeviceListActivity;
import com.syverel.dpm.R;
import com.syverel.dpm.adapter.SaveDataListAdapter;
import com.syverel.dpm.fragment.EditTextDialogFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class HarmonicViewerActivity extends DataViewerActivity {

    /**
     * Logging in taskCompleted and onMyActivityResult runs only while this is above 2, so the
     * value 3 enables it.
     */
    private int debug = 3;

    /**
     * The adapter is built over this same list instance, so reload clears and refills it rather
     * than replacing it. Callers then notify the adapter themselves.
     */
    protected List<KeyValueEntry> saveDataList = new ArrayList<KeyValueEntry>();;
    protected SaveDataListAdapter saveDataListAdapter = null;
    protected ListView saveDataListView = null;

    /**
     * Set by openSaveDataDetail and by list-item selection in taskCompleted, then read when a
     * comment edit or detail result returns. The show update is skipped while it is null.
     */
    protected KeyValueEntry lastSelectedEntry = null;

    /**
     * Registers one launcher per request code. onOptionsItemSelected and openSaveDataDetail later
     * fetch these launchers from the map by the same codes.
     */
    @Override
    protected void initActivityResultLauncher() {
        activityResultLauncherMap.put(AppUtil.REQUEST_DATA_DELETE, getActivityResultLauncher(AppUtil.REQUEST_DATA_DELETE));
        activityResultLauncherMap.put(AppUtil.REQUEST_DATA_VIEWER, getActivityResultLauncher(AppUtil.REQUEST_DATA_VIEWER));
    }

    protected void initDataListAdapter() {
        // Item clicks go through onDataClick, which opens the detail screen in "viewer" mode for
        // the tapped entry.
        saveDataListAdapter = new SaveDataListAdapter(this, R.layout.function_harmonic_save_data_view, saveDataList, this);

        saveDataListView = (ListView) findViewById(R.id.SaveDataListView);
        saveDataListView.setAdapter(saveDataListAdapter);
        saveDataListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id) {
                onDataClick(saveDataListAdapter.getItem(position));
            }
        });
    }

    protected void initActionLayout() {
        findViewById(R.id.FinishLinearLayout).setVisibility(View.GONE);
        findViewById(R.id.DeleteLinearLayout).setVisibility(View.GONE);
    }
    @Override
    protected boolean initButtonAction() {
        super.initButtonAction();
        initActionLayout();
        return true;
    }

    @Override
    protected void onClickActionButton() {
        // With no devices returned for the false flag, the user is sent to the device list and
        // this screen stays open. Otherwise the device selection screen receives the measurement
        // and this activity finishes.
        List<KeyValueEntry> list = AppUtil.getDevices(getApplicationContext(), false);
        if (list.size() == 0) {
            startActivity(new Intent(getApplicationContext(), DeviceListActivity.class));
        } else {
            Intent intent = new Intent(this, HarmonicSelectDeviceActivity.class);
            intent.putExtra("EXTRA_MEASUREMENT", measurementData);
            startActivity(intent);
            this.finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.function_harmonic_viewer, menu);

        // Logging measurements cannot be deleted from here, so the delete item is both disabled
        // and hidden.
        if ("harmonic_logging".equals(measurementData.getType())) {
            menu.findItem(R.id.FunctionHarmonicDeleteMenuItem).setEnabled(false); // 無効化
            menu.findItem(R.id.FunctionHarmonicDeleteMenuItem).setVisible(false); // 削除メニューは非表示
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }
        // The delete screen's result is handled in the REQUEST_DATA_DELETE branch of
        // onMyActivityResult, which reloads the list on RESULT_OK.
        if (itemId == R.id.FunctionHarmonicDeleteMenuItem) {
            Intent intent = new Intent(getApplicationContext(), HarmonicDataDeleteActivity.class);
            intent.putExtra("EXTRA_MEASUREMENT", measurementData);
            activityResultLauncherMap.get(AppUtil.REQUEST_DATA_DELETE).launch(intent);
            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void onDataClick(KeyValueEntry entry) {
        Log.v("HOGE", "onItemClick(" + entry + ")");
        openSaveDataDetail("viewer", entry);
    }

    /**
     * Reverses the stored order. For example, if getDataList returns [A, B, C], saveDataList
     * becomes [C, B, A]. A null result leaves the list empty. This method does not notify the
     * adapter.
     */
    protected void reload() {
        Log.v("HOGE", "reload()");
        saveDataList.clear();

        List<KeyValueEntry> list = HarmonicUtil.getDataList(this, measurementData);
        if (list != null) {
            for (int i = list.size() -1 ; i >= 0; i--) {
                saveDataList.add(list.get(i));
            }
        }
    }

    protected void openSaveDataDetail(String referrer, KeyValueEntry entry){
        // Remembered so that a show setting returned by the detail screen can be applied to this
        // entry.
        lastSelectedEntry = entry;

        Intent intent = new Intent(getApplicationContext(), HarmonicSaveDataDetailActivity.class);
        intent.putExtra("EXTRA_REFERRER", referrer);
        intent.putExtra("EXTRA_MEASUREMENT", measurementData);
        intent.putExtra("EXTRA_ENTRY", entry);
        activityResultLauncherMap.get(AppUtil.REQUEST_DATA_VIEWER).launch(intent);
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    /**
     * dataIndex is a zero-based position in the "results" array of the measurement's content file.
     * Callers pass the entry key minus one, so key "1" maps to index 0, and an unparseable key
     * (s2i falls back to 0) gives -1, which returns here. The whole file is read as UTF-8,
     * converted to a map, changed at that one item and written back through setDataList. Any
     * exception, such as an index past the end of results, shows the failure toast.
     */
    public void updateHarmonicData(int dataIndex, String key, String value) {

        if (dataIndex < 0)
            return;

        // Without a measurement id there is no stored data to update.
        String dataId = (String) measurementData.get("measurement_id");
        if (FenvaDorUtil.isNullOrNone(dataId))
            return;

        try {
            final File file = AppUtil.getDataContentFile(getApplicationContext(), measurementData);
            String jsonStr = new String(FenvaDorUtil.getFileByteArray(file), "UTF-8");
            Map resultMap = AppUtil.json2map(new JSONObject(jsonStr));

            if (resultMap != null) {
                // results
                List dataList = (List)resultMap.get("results");
                Map itemMap = (Map)dataList.get(dataIndex);
                itemMap.put(key, value);

                if (AppUtil.setDataList(getApplicationContext(), measurementData, resultMap))
                    FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.common_data_saved));
                else
                    FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.common_data_save_failed));
            }
        } catch (Exception e) {
            e.printStackTrace();
            FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.common_data_save_failed));
        }
    }

    @Override
    protected void setDataTitle(String title) {
        super.setDataTitle(title);

        Intent intent = getIntent();
        // Putting the title into this activity's own intent and returning it as the result lets
        // the calling list show the new title once this screen closes.
        intent.putExtra("EXTRA_TEXT", title); // 一覧側にも反映:
        setResult(Activity.RESULT_OK, intent);
    }

    @Override
    public void taskCompleted(Map<String, ?> map) {

        // TASK_MODE selects which callback this is: a list item was selected, or an edit-text
        // dialog finished.
        String taskMode = (String) map.get("TASK_MODE");

        if (debug > 2) {
            Log.v("HOGE", "taskMode=" + taskMode + "@" + getClass().getSimpleName());
        }

        if ("TASK_MODE_LIST_ITEM_SELECTED".equals(taskMode)) {
            KeyValueEntry entry = (KeyValueEntry) map.get("RESULT");
            String type = (String) map.get("URI");

            Log.v("HOGE", "entry=" + entry.key + ":" + entry.value + "@" + type);
            lastSelectedEntry = entry;

            // Only the "note" action opens the comment editor, prefilled with the entry's current
            // comment. The tag "harmonic_data_comment" comes back as the URI in the edit-completed
            // branch below.
            if ("note".equals(type)) {
                String comment = (String) entry.optionMap.get("comment");
                EditTextDialogFragment newFragment = EditTextDialogFragment.newInstance(
                        getResources().getString(R.string.data_comment_title_text),
                        "harmonic_data_comment",
                        comment,
                        getResources().getString(R.string.no_comment_hint),
                        -1,
                        null
                );
                newFragment.show(getSupportFragmentManager(), "EditTextDialogFragment");
            }

        } else if ("TASK_MODE_EDIT_TEXT_COMPLETED".equals(taskMode)) {
            String type = (String) map.get("URI");
            String value = (String) map.get("RESULT");
            // A missing result is stored as an empty comment or title.
            if (value == null)
                value = "";

            if ("data_title".equals(type)) {
                setDataTitle(value);
            }
            else if ("harmonic_data_comment".equals(type)) {
                // The in-memory entry is updated so the list shows the change at once, and the
                // same value is then persisted to the content file.
                lastSelectedEntry.optionMap.put("comment", value);
                updateHarmonicData(FenvaDorUtil.s2i(lastSelectedEntry.key, 0) -1, "comment", value);
                saveDataListAdapter.notifyDataSetChanged();
            }

        }

    }

    @Override
    protected void onMyActivityResult(int requestCode, int resultCode, Intent data){
        if(debug > 2) {
            Log.v("HOGE", "onActivityResult(" + requestCode + " : " + resultCode + ")");
        }

        if (requestCode == AppUtil.REQUEST_DATA_VIEWER) {
            if (data != null) {
                String title = data.getStringExtra("EXTRA_TEXT");
                if (title != null)
                    setDataTitle(title);

                // Encodes the detail screen's settings as a show code. A content target adds 2 and
                // a log y axis adds 1. For example, content with log gives "3", while summary with
                // a linear axis gives "0".
                FenvaDorDAO param = data.getParcelableExtra("EXTRA_DATA");
                if (param != null) {
                    String show = "0";
                    if("content".equals(param.get("target_type"))) {
                        // 内容
                        if("log".equals(param.get("y_axis_type"))) {
                            show = "3";
                        } else {
                            show = "2";
                        }
                    } else {
                        // 概要
                        if("log".equals(param.get("y_axis_type"))) {
                            show = "1";
                        } else {
                            show = "0";
                        }
                    }
                    if (lastSelectedEntry != null) {
                        lastSelectedEntry.optionMap.put("show", show);
                        updateHarmonicData(FenvaDorUtil.s2i(lastSelectedEntry.key, 0) - 1, "show", show);
                    }
                    saveDataListAdapter.notifyDataSetChanged();
                }
            }

            // On RESULT_OK the list is rebuilt and the returned entry highlighted. indexOf yields
            // -1 when no element equals it, which the adapter receives as is. Any other result
            // code clears the highlight.
            if (resultCode == RESULT_OK) {
                if (data == null) {
                    reload();
                } else {
                    KeyValueEntry entry = (KeyValueEntry) data.getParcelableExtra("EXTRA_ENTRY");
                    reload();
                    int index = saveDataList.indexOf(entry);
                    saveDataListAdapter.setHighLightIndex(index);
                }
            } else {
                saveDataListAdapter.setHighLightIndex(-1);
            }
            saveDataListAdapter.notifyDataSetChanged();
        }
        else if (requestCode == AppUtil.REQUEST_DATA_DELETE) {
            if(resultCode == RESULT_OK) {
                reload();
                saveDataListAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected boolean initMeasurementData() {
        super.initMeasurementData();

        // Reports failure when the base class left measurementData null, since initView and the
        // menus read it.
        return (measurementData != null);
    }

    @Override
    protected boolean initView() {
        // Loading first means the adapter starts with the current entries already in place.
        reload();
        initDataListAdapter();

        // for Logging data
        if("harmonic_logging".equals(measurementData.getType())){

            Button actionButton = (Button)findViewById(R.id.ActionButton);
            actionButton.setEnabled(false);
            actionButton.setTextColor(ContextCompat.getColor(this, R.color.list_no_text_color));
            actionButton.setVisibility(View.INVISIBLE);
        }

        return true;
    }

    @Override
    protected int getContentViewResourceId() {
        return R.layout.function_harmonic_viewer;
    }
}
