/*
 * Binds value rows for one data entry. Every row shows a value from its own entry's optionMap,
 * with the si prefix and unit joined after it. Only the first row also shows a number badge and
 * the comment of the separate dataEntry. Because position 0 reads dataEntry's key, value and
 * optionMap, setDataEntry must be called before the first row is bound. The badge is red when
 * dataEntry has no value, gray for a DUMMY model and blue otherwise, and tapping the comment
 * reports dataEntry to the listener.
 */
package com.syverel.dpm.func.drawing;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.R;
import com.syverel.dpm.adapter.DynamicListAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DrawingDataValueListAdapter extends DynamicListAdapter {

	protected LayoutInflater inflater;
	protected int viewResourceId;
	protected TaskCompleteListener task;

	protected String noValueText = "";
	protected String noCommentText = "";
	protected int commentColor = 0;
	protected int noCommentColor = 0;

	public DrawingDataValueListAdapter(Context context, int viewResourceId, List<KeyValueEntry> itemList, TaskCompleteListener task) {
		super(context, viewResourceId, itemList, task);
		this.viewResourceId = viewResourceId;
		this.task = task;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		noValueText = context.getResources().getString(R.string.no_dot_value);

		noCommentText = context.getResources().getString(R.string.no_comment_hint);
		commentColor = ContextCompat.getColor(context, R.color.list_text_color);
		noCommentColor = ContextCompat.getColor(context, R.color.list_no_text_color);
	}

	/**
	 * The entry whose badge and comment head the list; it is only read when binding position 0.
	 */
	protected KeyValueEntry dataEntry = null;

	public void setDataEntry(KeyValueEntry dataEntry) {
		this.dataEntry = dataEntry;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DrawingValueHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(viewResourceId, null);
			holder = DrawingValueHolder.createHolder(convertView);
			// White badge text is set once at inflation because it does not vary per row.
			holder.dataNumberTextView.setTextColor(Color.WHITE);
			convertView.setTag(holder);
		}
		else {
			holder = (DrawingValueHolder) convertView.getTag();
		}

		if(dragItemId==INVALID_ID) {
			convertView.setVisibility(View.VISIBLE);
		}
		else {
			if(getItemId(position)==dragItemId) {
				convertView.setVisibility(View.INVISIBLE);
			}
			else {
				convertView.setVisibility(View.VISIBLE);
			}
		}

		KeyValueEntry entry = items.get(position);

		// This list never uses checkboxes.
		holder.dataCheckBox.setVisibility(View.GONE);

		// Only the first row shows the number badge and comment of the data entry
		if(position == 0){

			// An empty key hides the badge and comment with INVISIBLE, which keeps their space so
			// the first row's layout does not shift.
			if(dataEntry.key.isEmpty()){
				holder.dataNumberTextView.setVisibility(View.INVISIBLE);
				holder.dataCommentTextView.setVisibility(View.INVISIBLE);
			}
			else{
				holder.dataNumberTextView.setVisibility(View.VISIBLE);
				holder.dataCommentTextView.setVisibility(View.VISIBLE);
				String model = (String) dataEntry.optionMap.get("model");
				// The empty-value check comes first, so an entry with no value is red even when
				// its model is DUMMY.
				if (dataEntry.value.isEmpty()) {
					holder.dataNumberTextView.setBackgroundResource(R.drawable.simple_fill_red_round_frame);
				} else if (model != null && model.contains("DUMMY")) {
					holder.dataNumberTextView.setBackgroundResource(R.drawable.simple_fill_gray_round_frame);
				} else {
					holder.dataNumberTextView.setBackgroundResource(R.drawable.simple_fill_blue_round_frame);
				}
				// The badge text comes from the row entry's key, while its color comes from
				// dataEntry.
				holder.dataNumberTextView.setText(entry.key);

				String comment = (String)dataEntry.optionMap.get("comment");
				if(FenvaDorUtil.isNullOrNone(comment)){
					holder.dataCommentTextView.setTextColor(noCommentColor);
					holder.dataCommentTextView.setText(noCommentText);
				}
				else{
					holder.dataCommentTextView.setTextColor(commentColor);
					holder.dataCommentTextView.setText(comment);
				}
				holder.dataCommentTextView.setTag(entry);
				holder.dataCommentTextView.setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The listener reads the adapter field, so it sends whatever
								// dataEntry holds at tap time, not the entry tagged on the view.
								taskCompleted("TASK_MODE_LIST_ITEM_SELECTED", dataEntry,"data_value_list");
							}
						}
				);
			}
		}
		else{
			// Rows after the first drop the badge and comment entirely with GONE.
			holder.dataNumberTextView.setVisibility(View.GONE);
			holder.dataCommentTextView.setVisibility(View.GONE);
		}

		String value = (String)entry.optionMap.get("value");
		if(FenvaDorUtil.isNullOrNone(value)){
			holder.dataValueTextView.setText(noValueText);
			holder.dataUnitTextView.setText("");
		}
		else{
			holder.dataValueTextView.setText(value);
			String si = (String) entry.optionMap.get("si");
			// Missing si or unit become empty strings, so the joined text never reads "null"; for
			// example si "k" and unit "g" display "kg", and a null si with unit "g" shows "g".
			if (si == null) si = "";
			String unit = (String) entry.optionMap.get("unit");
			if (unit == null) unit = "";
			holder.dataUnitTextView.setText(si + unit);
		}

		return convertView;
	}

	@Override
	public void taskCompleted(String taskMode, KeyValueEntry result, String uri) {
		// Packs the mode, entry and uri under TASK_MODE, RESULT and URI; nothing is sent without a
		// listener.
		if(task != null) {
			Map<String, Object> resultMap = new HashMap<String, Object>();
			resultMap.put("TASK_MODE",taskMode);
			resultMap.put("RESULT", result);
			resultMap.put("URI", uri);
			task.taskCompleted(resultMap);
		}
	}

}
