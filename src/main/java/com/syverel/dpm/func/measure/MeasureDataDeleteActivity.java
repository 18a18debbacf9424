/*
 * Turns the measurement viewer into a deletion screen. List rows and photos become checkable, a
 * toggle narrows the list to the checked rows, and a check-all button flips every row. After a
 * confirmation dialog, the rows left unchecked are written back as the new data list. Selection
 * lives in each KeyValueEntry's isSelected flag inside saveDataList, and every change calls
 * setPhotoList so the photos follow the rows.
 */
package com.syverel.dpm.func.measure;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 測定のデータ削除画面
 *
 */
public class MeasureDataDeleteActivity extends MeasureViewerActivity {

    @Override
    protected void initDataListAdapter() {
        super.initDataListAdapter();
        // Runs after the parent has built the adapter, so the mode string is set on that adapter
        // instance.
        saveDataListAdapter.setDataListMode("MODE_DELETE");
    }

    @Override
    protected void initPhotoRecyclerView() {
        super.initPhotoRecyclerView();
        // Photos must be checkable because onDataClick copies a row's selection onto its linked
        // photo entry.
        photoAdapter.setCheckable(true);
    }

    @Override
    protected void initActionLayout(boolean i_isInitialize) {
        findViewById(R.id.DataCheckBox).setVisibility(View.INVISIBLE);
        findViewById(R.id.DataIndexLabelTextView).setVisibility(View.GONE);
        findViewById(R.id.DataTitleLinearLayout).setVisibility(View.GONE);

        // Captured by the toggle listener, which swaps this icon between the checked and unchecked
        // images.
        ImageView ivDeleteCheck = findViewById(R.id.DataListDeleteCheckImageView);

        ToggleButton deleteToggle = findViewById(R.id.DataListDeleteCheckToggleButton);
        deleteToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // When the toggle turns on, the list keeps only the selected entries. The
                // check-all tag is set to "check" because every remaining row is selected, so the
                // next click of that button clears them all.
                if (b) {
                    List<KeyValueEntry> list = saveDataListAdapter.getSelectedList();
                    saveDataList.clear();
                    saveDataList.addAll(list);
                    Button checkAllButton = findViewById(R.id.AllCheckButton);
                    checkAllButton.setTag("check");
                    checkAllButton.setText(R.string.common_clear_all);
                    saveDataListAdapter.notifyDataSetChanged();
                    ivDeleteCheck.setImageResource(R.drawable.checked_toggle_icon);
                } else {
                    List<KeyValueEntry> list = saveDataListAdapter.getSelectedList();
                    saveDataList.clear();
                    // When the toggle turns off, the full list is reloaded from storage and each
                    // selection is restored by membership in the previous selection. If storage
                    // returns null, the list stays empty.
                    List<KeyValueEntry> originalList = AppUtil.getDataList(getApplicationContext(), measurementData);
                    if (null != originalList) {
                        // Walks from the last index down, so entries are added in reverse of the
                        // stored order. deleteData also walks its list backwards when it builds
                        // the data to save.
                        for (int i = originalList.size() - 1; i >= 0; i--) {
                            KeyValueEntry entry = originalList.get(i);
                            entry.isSelected = list.contains(entry);
                            saveDataList.add(entry);
                        }
                    }
                    saveDataListAdapter.notifyDataSetChanged();
                    ivDeleteCheck.setImageResource(R.drawable.no_checked_toggle_icon);
                }
                // Both branches change which rows are shown, so the photo list is rebuilt
                // afterwards.
                setPhotoList();
                photoAdapter.notifyDataSetChanged();
            }
        });

        Button checkAllButton = findViewById(R.id.AllCheckButton);
        checkAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag alternates between "check" (all rows checked, label reads clear-all) and
                // "clear". Any other value, including the null set by reload, means the next click
                // checks every row. For example, the first click after reload sees null, sets
                // checked=true and stores "check".
                String tag = (String)v.getTag();
                boolean checked = false;
                if("check".equals(tag)) {
                    checked = false;
                    v.setTag("clear");
                    checkAllButton.setText(R.string.common_check_all);
                } else {
                    checked = true;
                    v.setTag("check");
                    checkAllButton.setText(R.string.common_clear_all);
                }
                saveDataListAdapter.setChecked(checked);
                saveDataListAdapter.notifyDataSetChanged();
                setPhotoList();
                photoAdapter.notifyDataSetChanged();
            }
        });

        // Hides the parent's view and finish areas, which this screen does not use.
        findViewById(R.id.ViewLinearLayout).setVisibility(View.GONE);
        findViewById(R.id.FinishLinearLayout).setVisibility(View.GONE);
    }

    @Override
    protected void onClickDeleteButton() {
        // Only the Yes button runs deleteData; No passes a null listener and just dismisses the
        // dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(MeasureDataDeleteActivity.this);
        builder.setTitle(R.string.common_confirm);
        builder.setMessage(R.string.data_delete_confirm_dialog_message);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                deleteData();
            }
        });
        builder.setNegativeButton(android.R.string.no, null);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

	/* サブメソッド群 */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean bResult = super.onCreateOptionsMenu(menu);
        MenuItem deleteItem = menu.findItem(R.id.FunctionMeasureDeleteMenuItem);
        // Hides the parent's delete menu entry on this screen.
        deleteItem.setVisible(false);
        return bResult;
    }

    /**
     * データを削除する
     */
    protected void deleteData() {
        // Turning the toggle off first fires its listener, which restores the full list while
        // keeping selections. This makes the not-selected list and getCount cover every entry, not
        // just the checked subset.
        ToggleButton toggleButton = findViewById(R.id.DataListDeleteCheckToggleButton);
        toggleButton.setChecked(false);
        List<KeyValueEntry> list = saveDataListAdapter.getNotSelectedList();
        // If nothing is selected, the not-selected count equals the total (e.g. 5 of 5), so an
        // alert is shown and nothing is saved.
        if(list.size() == saveDataListAdapter.getCount()) {
            FenvaDorAndroidUtil.showAlertDialog(this, null, getResources().getString(R.string.common_no_data_selected));
        } else {
            try {
                List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
                // Each kept row's optionText is parsed from JSON into a map. The rows are read
                // from last to first.
                for( int i = list.size() - 1; i >= 0; i--) {
                    dataList.add(AppUtil.text2json2map(list.get(i).optionText));
                }
                Map<String, Object> deleteDataMap = new HashMap<String, Object>();
                deleteDataMap.put("data", dataList);
                // The map image is cleared both in the data being saved and on measurementData.
                deleteDataMap.put("map_image", "");
                measurementData.set("general_map_image", null);

                // The GPS count is recomputed from the kept rows only and stored in both the saved
                // map and the measurement.
                int gpsCount = MeasureUtil.getGpsCount(new ArrayList<KeyValueEntry>(list));
                deleteDataMap.put("gps_count", String.valueOf(gpsCount));
                measurementData.put("general_gps_count", String.valueOf(gpsCount));

                // On success the screen returns RESULT_OK to its caller. On either outcome the
                // screen reloads so the list and photos match storage.
                if (AppUtil.setDataList(getApplicationContext(), measurementData, deleteDataMap)) {
                    FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.data_delete_completed));
                    setResult(RESULT_OK);
                } else {
                    FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.data_delete_error_delete_exception));
                }
                reload();
                saveDataListAdapter.notifyDataSetChanged();
                setPhotoList();
                photoAdapter.notifyDataSetChanged();
            } catch(Exception e) {
                e.printStackTrace();
                FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.data_delete_error_delete_exception));
            }
        }
    }

    @Override
    protected boolean initDataTitle() {
        super.initDataTitle();
        // Removes the title's click listener so the title cannot be edited from the delete screen.
        // The method returns true whatever the parent returned.
        dataTitleEditText.setOnClickListener(null);

        return true;
    }

    @Override
    protected void reload() {
        ToggleButton toggleButton = findViewById(R.id.DataListDeleteCheckToggleButton);
        // Resets the toggle and the check-all button to their starting state before the parent
        // reloads. Unchecking a toggle that was on also fires its listener.
        toggleButton.setChecked(false);
        Button checkAllButton = findViewById(R.id.AllCheckButton);
        checkAllButton.setTag(null);
        checkAllButton.setText(R.string.common_check_all);

        super.reload();
    }

    @Override
    protected void onDataClick(KeyValueEntry entry) {
        // Flips the row's selection. If the row carries a linked photo entry under "$PhotoEntry",
        // the photo is given the same state so the photo grid matches the list.
        entry.isSelected = !entry.isSelected;
        saveDataListAdapter.notifyDataSetChanged();

        KeyValueEntry photoEntry = (KeyValueEntry)entry.optionMap.get("$PhotoEntry");
        if(null != photoEntry) {
            photoEntry.isSelected = entry.isSelected;
            photoAdapter.notifyDataSetChanged();
        }
    }
}
