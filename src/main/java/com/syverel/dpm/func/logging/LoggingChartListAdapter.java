/*
 * Binds one logging data entry to each chart list row. It reuses the parent adapter's ViewHolder
 * but hides the device, note, statistics and divider views, so a row shows only a color swatch, a
 * value and a unit. A tap on the color button or on the row's save area goes to taskCompleted with
 * the entry and the tag "color" or "selected", and the listener decides what each tap means.
 */
package com.syverel.dpm.func.logging;

import android.content.Context;
import android.view.View;

import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.task.TaskCompleteListener;

import java.util.List;

public class LoggingChartListAdapter extends LoggingDataListAdapter {

	public LoggingChartListAdapter(Context context, int resource, List<KeyValueEntry> objects,
            TaskCompleteListener task) {
        super(context, resource, objects, task);
	}

	@Override
	protected void initView(final ViewHolder vHolder, KeyValueEntry entry) {
		// The entry must carry a LoggingData under the "$LoggingData" option key. If it does not,
		// data is null and the getColor call below throws.
		LoggingData data = (LoggingData)entry.optionMap.get("$LoggingData");

		vHolder.deviceLinearLayout.setVisibility(View.GONE);
		// Both branches set a color because row views are recycled. Without the else, a reused row
		// would keep the highlight of an earlier selected entry.
		if(entry.isSelected) vHolder.dataLinearLayout.setBackgroundColor(highLightColor);
		else vHolder.dataLinearLayout.setBackgroundColor(0);
		vHolder.dataColorImageButton.setBackgroundColor(data.getColor());
		// Each click handler reads the entry back from the view's tag, so the tag must be set on
		// the same view that gets the listener.
		vHolder.dataColorImageButton.setTag(entry);
		vHolder.dataColorImageButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				KeyValueEntry entry = (KeyValueEntry)v.getTag();
				taskCompleted("TASK_MODE_LIST_ITEM_SELECTED", entry, "color");
			}
		});
		vHolder.saveDataLinearLayout.setTag(entry);
		vHolder.saveDataLinearLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				KeyValueEntry entry = (KeyValueEntry)v.getTag();
				taskCompleted("TASK_MODE_LIST_ITEM_SELECTED", entry, "selected");
			}
		});
		// The value and unit come from the last recorded sample unless a value index was set on
		// the data.
		vHolder.dataLabelTextView.setText(data.getValue());
		vHolder.dataUnitTextView.setText(data.getUnit());
		vHolder.dataNoteEditImageButton.setVisibility(View.GONE);

		vHolder.dataAverageLinearLayout.setVisibility(View.GONE);
		vHolder.dataMaxLinearLayout.setVisibility(View.GONE);
		vHolder.dataMinLinearLayout.setVisibility(View.GONE);

		vHolder.dividerView1.setVisibility(View.GONE);
		vHolder.dividerView2.setVisibility(View.GONE);
		vHolder.dividerView3.setVisibility(View.GONE);

	}
	
}
