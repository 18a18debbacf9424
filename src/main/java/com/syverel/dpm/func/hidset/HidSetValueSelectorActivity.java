/*
 * Shows a single-choice list of separator or termination codes, picked by EXTRA_REFERRER, and
 * returns the tapped entry in EXTRA_DATA with RESULT_OK. The base list comes from resources; the
 * extra code list is appended when the value passed in is not among the base entries, or when the
 * options-menu toggle is checked. valueList always holds entries in the same order as the
 * adapter's strings, so list positions index it directly. A confirmation dialog appears on each
 * start until taskCompleted records that the user chose not to see it again.
 */
package com.syverel.dpm.func.hidset;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.adapter.KeyValueEntryArrayAdapter;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HidSetValueSelectorActivity extends AppCompatActivity implements TaskCompleteListener {
    /**
     * Values above 2 turn on the verbose logs in this activity.
     */
    private int debug = 3;

    protected ListView hidSetSelectorListView;
    protected ArrayAdapter adapter;

    /**
     * Entries currently shown, in adapter order; the base list followed, when extras are visible,
     * by the extra list.
     */
    protected List<KeyValueEntry> valueList = new ArrayList<>();
    protected List<KeyValueEntry> baseValueList = new ArrayList<>();
    protected List<KeyValueEntry> extraValueList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.function_hidset_value_selector);

        // Intent
        Intent intent = getIntent();
        if(intent == null) {
            finish();
            return;
        }

        // ActionBar
        ActionBar actionBar = AppUtil.initActionBar(this, null);
        if(actionBar != null && actionBar.getCustomView() != null) {
            actionBar.getCustomView().findViewById(R.id.ActionBarBackImageView).setVisibility(View.VISIBLE);
        }

        // intentで渡された選択値を取得
        String referrer = intent.getStringExtra("EXTRA_REFERRER");
        // The value passed in, matched against candidates through KeyValueEntry.equals.
        KeyValueEntry selectedValue = intent.getParcelableExtra("EXTRA_ENTRY");

        // 選択値リストを取得する
        try {
            if ("separator".equals(referrer)) {
                setTitle(R.string.function_hidset_value_separator_label);
                baseValueList = KeyValueEntryArrayAdapter.getList(this, "function_hidset_value_separator_setting");
            }
            else if("termination".equals(referrer)) {
                setTitle(R.string.function_hidset_value_termination_label);
                baseValueList = KeyValueEntryArrayAdapter.getList(this, "function_hidset_value_termination_setting");
            }
            else {
                // Any other referrer has no candidate list, so the activity closes without a
                // result.
                finish();
                return;
            }

            // 拡張選択値リストを取得する
            extraValueList = KeyValueEntryArrayAdapter.getList(this, "function_hidset_code_setting");
        }
        catch (Exception e) {
            finish();
            return;
        }

        hidSetSelectorListView = (ListView) findViewById(R.id.HidSetSelectorListView);
        List<String> list = new ArrayList<>();

        // 通常設定候補
        int selectedIndex = -1;
        // addAll copies references, so the isSelected flags set below live on the shared base and
        // extra entries and are read again when the menu rebuilds the list.
        valueList.addAll(baseValueList);
        for(int i=0; i<valueList.size(); i++) {
            KeyValueEntry value = valueList.get(i);
            list.add(value.value);
            value.isSelected = selectedValue.equals(value);
            selectedIndex = selectedValue.equals(value) ? i : selectedIndex;
        }

        // 拡張設定候補
        if(selectedIndex == -1) {
            valueList.addAll(extraValueList);
            // The loop starts after the base entries, so only the newly appended extras are added
            // to the string list, keeping it aligned with valueList.
            for(int i=baseValueList.size(); i<valueList.size(); i++) {
                KeyValueEntry value = valueList.get(i);
                list.add(value.value);
                value.isSelected = selectedValue.equals(value);
                selectedIndex = selectedValue.equals(value) ? i : selectedIndex;
            }
        }

        // ListView
        hidSetSelectorListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_single_choice, list);
        hidSetSelectorListView.setAdapter(adapter);
        // 選択項目を表示
        hidSetSelectorListView.setItemChecked(selectedIndex, true);
        // クリックイベント
        hidSetSelectorListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Relies on valueList and the adapter strings sharing positions.
                onItemClicked(valueList.get(position));
            }
        });

        // 設定コード設定に関するダイアログ表示
        boolean isConfirmed = FenvaDorAndroidUtil.getPreferenceValue(this, "PREF_FUNCTION_HIDSET_SET_CODE_CONFIRMED", false);
        if(!isConfirmed) {
            HidSetSelectDialogFragment dialog = HidSetSelectDialogFragment.newInstance(getString(R.string.function_hidset_set_code_confirm_dialog_message));
            dialog.show(getSupportFragmentManager(), "DrawingSetLuxModeDialog");
        }
    }

    public void onItemClicked(KeyValueEntry selected) {
        Intent intent = getIntent();
        // Reuses the starting intent, so the caller gets its own EXTRA_REFERRER back along with
        // EXTRA_DATA.
        intent.putExtra("EXTRA_DATA", selected);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.function_hidset_selector_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if(debug > 2) Log.v("HOGE", "onPrepareOptionsMenu(" + menu + ")");
        super.onPrepareOptionsMenu(menu);

        // 選択状態を確認する
        boolean isChecked = valueList.size() != baseValueList.size();
        menu.findItem(R.id.FunctionHidSetExtraValueMenuItem).setChecked(isChecked);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()) {
            case android.R.id.home:
                // Finishing without setResult leaves the caller with RESULT_CANCELED.
                FenvaDorAndroidUtil.showToast(this, "HOMEボタン");
                finish();
                return true;
            case R.id.FunctionHidSetExtraValueMenuItem:
                // A checkable options item is not toggled automatically, so its state is flipped
                // and stored by hand.
                boolean isChecked = item.isChecked();
                isChecked = !isChecked;
                item.setChecked(isChecked);
                Log.v("HOGE", "menu checked : " + isChecked);

                // 再描画
                valueList.clear();
                valueList.addAll(baseValueList);
                List<String> list = new ArrayList<>();
                int selectedIndex = -1;

                if(isChecked) {
                    valueList.addAll(extraValueList);
                }

                for(int i=0; i<valueList.size(); i++) {
                    KeyValueEntry value = valueList.get(i);
                    list.add(value.value);
                    if(value.isSelected) selectedIndex = i;
                }

                // Replaces the adapter's contents with the rebuilt strings so that they match
                // valueList again.
                adapter.clear();
                adapter.addAll(list);
                // 選択項目を表示
                hidSetSelectorListView.setItemChecked(selectedIndex, true);

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void taskCompleted(Map<String, ?> result) {
        String taskMode = (String) result.get("TASK_MODE");
        if(debug > 2) Log.v("HOGE", "taskMode=" + taskMode + "@" + getClass().getSimpleName());
        if("TASK_MODE_CONFIRM_COMPLETED".equals(taskMode)) {
            String uri = (String) result.get("URI");
            Boolean confirmed = (Boolean) result.get("RESULT");
            if("hide_at_nexttime".equals(uri) && confirmed != null && confirmed) {
                FenvaDorAndroidUtil.setPreferenceValue(this, "PREF_FUNCTION_HIDSET_SET_CODE_CONFIRMED", true);
            }
        }
    }
}
