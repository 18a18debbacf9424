package com.syverel.dpm.func.logging;

import android.content.Context;
import android.view.View;

import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.task.TaskCompleteListener;

import java.util.List;

/**
 * Chart-list variant of the logging row: shows only colour, current value and unit, and hides the
 * device, note, statistics and divider parts of the shared row layout.
 */
public class LoggingChartListAdapter extends LoggingDataListAdapter {

	public LoggingChartListAdapter(Context context, int resource, List<KeyValueEntry> objects,
            TaskCompleteListener task) {
        super(context, resource, objects, task);
	}

	@Override
	protected void initView(final ViewHolder view, KeyValueEntry entry) {
		// Every entry must carry its LoggingData under "$LoggingData", or the colour lookup below
		// throws.
		LoggingData data = (LoggingData)entry.optionMap.get("$LoggingData");

		view.deviceLinearLayout.setVisibility(View.GONE);
		if(entry.isSelected) view.dataLinearLayout.setBackgroundColor(highLightColor);
		else view.dataLinearLayout.setBackgroundColor(0);
		view.dataColorImageButton.setBackgroundColor(data.getColor());
		// The entry rides on the view tag so the click reports the entry bound at click time.
		view.dataColorImageButton.setTag(entry);
		view.dataColorImageButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				KeyValueEntry entry = (KeyValueEntry)v.getTag();
				// The "color" and "selected" extras tell the listener which part of the row was
				// tapped.
				taskCompleted("TASK_MODE_LIST_ITEM_SELECTED", entry, "color");
			}
		});
		view.saveDataLinearLayout.setTag(entry);
		view.saveDataLinearLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				KeyValueEntry entry = (KeyValueEntry)v.getTag();
				taskCompleted("TASK_MODE_LIST_ITEM_SELECTED", entry, "selected");
			}
		});
		view.dataLabelTextView.setText(data.getValue());
		view.dataUnitTextView.setText(data.getUnit());
		view.dataNoteEditImageButton.setVisibility(View.GONE);

		// The chart list shows the current value only, so the statistics blocks and their dividers
		// stay hidden.
		view.dataAverageLinearLayout.setVisibility(View.GONE);
		view.dataMaxLinearLayout.setVisibility(View.GONE);
		view.dataMinLinearLayout.setVisibility(View.GONE);

		view.dividerView1.setVisibility(View.GONE);
		view.dividerView2.setVisibility(View.GONE);
		view.dividerView3.setVisibility(View.GONE);

	}
	
}
