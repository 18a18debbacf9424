/*
 * Lets the user pick memory units and returns them to the caller for import or deletion. onCreate
 * loads the unit list, gives each unit a "0"/"1" flag taken from the characters of EXTRA_DATA, and
 * enables Save and Delete only while a checked unit is flagged "1". taskCompleted with mode
 * TASK_MODE_LIST_ITEM_SELECTED recomputes that button state. Save returns EXTRA_REFERRER "import",
 * and Delete, after a confirmation dialog, returns "clear". Each result carries EXTRA_CHANNEL with
 * the chosen units separated by commas.
 */
package com.syverel.dpm.func.battery;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.adapter.KeyValueEntryArrayAdapter;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BatteryMemoryListActivity extends AppCompatActivity 
	implements TaskCompleteListener
{
	
	private int debug = 3;

	protected BatteryMemoryListAdapter memoryListAdapter = null;
	
	protected ListView batteryMemoryListView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.function_battery_memory_list);

		AppUtil.initActionBar(this, null).getCustomView()
				.findViewById(R.id.ActionBarBackImageView).setVisibility(View.VISIBLE);
		

		batteryMemoryListView = (ListView)findViewById(R.id.BatteryMemoryListView);

		List<KeyValueEntry> items = new ArrayList<KeyValueEntry>();
		// If loading or building the adapter throws, the stack trace is printed and setup goes on
		// with whatever was added to items.
		try {
			items.addAll(KeyValueEntryArrayAdapter.getList(this,
					"function_battery_memory_unit"));

			memoryListAdapter = new BatteryMemoryListAdapter(
					this,
					R.layout.function_battery_memory_list_view,
					items,
					this);
			
			batteryMemoryListView.setAdapter(memoryListAdapter);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		String memory = getIntent().getStringExtra("EXTRA_DATA");

		if (FenvaDorUtil.isNullOrNone(memory)) {
			// The default of twelve "0" characters flags no unit, so both buttons start disabled.
			memory = "000000000000";
		}
		
		// Character i becomes item i's flag. Characters beyond the list are ignored, and items
		// past the end of the string keep their loaded optionText; for example, "0100" flags only
		// the second item.
		for (int i=0, n=memory.length(); i<n; i++) {
			if (i<items.size()) {
				items.get(i).optionText = memory.substring(i, i+1);
			}
		}

		batteryMemoryListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		String unitName = getCheckedUnitName();
		findViewById(R.id.SaveButton).setEnabled(unitName.length()!=0);
		findViewById(R.id.DeleteButton).setEnabled(unitName.length()!=0);

		findViewById(R.id.SaveButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickSaveButton();
			}
		});
		findViewById(R.id.DeleteButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickDeleteButton();
			}
		});

	}

	/**
	 * Joins getItem(i), through its string form, for every entry that is both flagged "1" and
	 * selected, separated by commas. For example, two such entries U1 and U3 give "U1,U3". An
	 * empty result means nothing usable is chosen.
	 */
	private String getCheckedUnitName() {
		StringBuilder builder = new StringBuilder();

		List<KeyValueEntry> items = memoryListAdapter.getItems();
		for (int i=0, n=items.size(); i<n; i++) {
			KeyValueEntry entry = items.get(i);
			if ("1".equals(entry.optionText)) {
				if (entry.isSelected) {
					if (builder.length()!=0) {
						builder.append(",");
					}
					builder.append(memoryListAdapter.getItem(i));
				}
			}
		}

		return builder.toString();
	}

	public void onClickSaveButton() {
		
		String unitName = getCheckedUnitName();
		if (unitName.length()==0) {
			return;
		}
		// The launching intent is reused as the result, so its original extras go back along with
		// the new ones.
		Intent intent = this.getIntent();
		intent.putExtra("EXTRA_REFERRER", "import");
		intent.putExtra("EXTRA_CHANNEL", getCheckedUnitName());
		setResult(RESULT_OK, intent);
		finish();
	}

	public void onClickDeleteButton() {

		String unitName = getCheckedUnitName();
		if (unitName.length()==0) {
			return;
		}

        // alertDialogを表示.
        new AlertDialog.Builder(this)
            .setTitle(R.string.function_battery_maintenance_memory_delete_dialog_title)
            .setMessage(getString(R.string.function_battery_maintenance_memory_delete_dialog_message, unitName))
            .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
            	@Override
            	public void onClick(DialogInterface dialog, int which) {
            		// 返す.
            		Intent intent = BatteryMemoryListActivity.this.getIntent();
            		intent.putExtra("EXTRA_REFERRER", "clear");
            		// Recomputed when OK is pressed, so the result reflects the selection at that
            		// moment.
            		intent.putExtra("EXTRA_CHANNEL", getCheckedUnitName());
            		setResult(RESULT_OK, intent);
            		finish();
            	}
            })
            .setNegativeButton(R.string.common_cancel, null)
            .show();

	}

	@Override
	public void taskCompleted(Map<String, ?> m) {

		String taskMode = (String) m.get("TASK_MODE");
		
		if (debug > 2) {
			Log.v("HOGE", "taskMode=" + taskMode + "@"
					+ this.getClass().getSimpleName());
		}
		
		// Shows an untitled dialog naming the units that are checked and flagged at the time it
		// appears.
		if ("TASK_MODE_PROGRESS_COMPLETED".equals(taskMode)) {
			Resources resources = getResources();
			String title = null;
			String message = resources.getString(R.string.function_battery_maintenance_memory_import_completed_dialog_message, getCheckedUnitName());
			
			FenvaDorAndroidUtil.showAlertDialog(
					this, 
					title, 
					message);

		} else if ("TASK_MODE_LIST_ITEM_SELECTED".equals(taskMode)) {
			// ボタンの表示状態を変更.
			String unitName = getCheckedUnitName();
			// Applies the same enable rule as onCreate, so the buttons track each change in
			// selection.
			findViewById(R.id.SaveButton).setEnabled(unitName.length()!=0);
			findViewById(R.id.DeleteButton).setEnabled(unitName.length()!=0);

		}

	}

}
