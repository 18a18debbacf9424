/*
 * Binds a list of KeyValueEntry items to recycled rows held by DrawingValueHolder. Each row shows
 * a 1-based number, the entry's value and unit, and its comment or a placeholder. The holder is
 * stored as the view's tag, and the backgrounds a row had when inflated are kept in a map keyed by
 * that holder, so a reused row can drop the gray look given to DUMMY-model entries. In edit mode a
 * checkbox writes its state back to the entry's isSelected field. Tapping a comment reports the
 * entry to the listener through taskCompleted, and inherited drag state hides the row being
 * dragged.
 */
package com.syverel.dpm.func.drawing;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.core.content.ContextCompat;

import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.R;
import com.syverel.dpm.adapter.DynamicListAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DrawingDataListAdapter extends DynamicListAdapter {

	protected LayoutInflater inflater;
	protected int viewResourceId;
	/**
	 * isEditMode shows the selection checkboxes; isTemplateMode is only read in edit mode and lets
	 * every row be selected whatever its data id.
	 */
	protected boolean isEditMode = false;
	protected boolean isTemplateMode = false;
	/**
	 * Receives result maps from taskCompleted; when it is null, events are dropped.
	 */
	protected TaskCompleteListener task;

	/**
	 * Placeholder texts and colors are loaded once in the constructor and reused for every row.
	 */
	protected String noValueText = "";
	protected String noCommentText = "";
	protected int commentColor = 0;
	protected int noCommentColor = 0;

	// Backgrounds each row had when inflated, restored when a row is rebound to a non-dummy entry.
	private final Map<DrawingValueHolder, Drawable[]> defaultBackgrounds = new HashMap<DrawingValueHolder, Drawable[]>();

	/**
	 * Resolves the inflater and the placeholder strings and colors up front, so getView does no
	 * resource lookups.
	 */
	public DrawingDataListAdapter(Context context, int viewResourceId, List<KeyValueEntry> itemList, TaskCompleteListener task) {
		super(context, viewResourceId, itemList, task);
		this.viewResourceId = viewResourceId;
		this.task = task;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		noValueText = context.getResources().getString(R.string.no_dot_value);
		noCommentText = context.getResources().getString(R.string.no_comment_hint);
		commentColor = ContextCompat.getColor(context, R.color.list_text_color);
		noCommentColor = ContextCompat.getColor(context, R.color.list_no_text_color);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DrawingValueHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(viewResourceId, null);
			holder = DrawingValueHolder.createHolder(convertView);
			convertView.setTag(holder);
			// Captured once per holder, before any DUMMY background can be applied, so the
			// originals can be restored on a later bind; the map gains one entry per inflated row.
			defaultBackgrounds.put(holder, new Drawable[]{holder.dataDrawingLinearLayout.getBackground(), holder.dataNumberTextView.getBackground()});
		}
		else {
			holder = (DrawingValueHolder) convertView.getTag();
		}

		// While a row is being dragged, its own slot is hidden and all other rows stay visible. A
		// dragItemId of INVALID_ID means no drag is in progress.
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

		if(isEditMode) {
			// The entry rides on the checkbox so the click listener can find the entry the row
			// currently shows after recycling.
			holder.dataCheckBox.setTag(entry);
			if(isTemplateMode){
				holder.dataCheckBox.setChecked(entry.isSelected);
				holder.dataCheckBox.setVisibility(View.VISIBLE);
			}
			else {
				// Only entries without a data id can be selected
				if (FenvaDorUtil.isNullOrNone((String) entry.optionMap.get("data_id"))) {
					holder.dataCheckBox.setChecked(entry.isSelected);
					holder.dataCheckBox.setVisibility(View.VISIBLE);
				} else {
					// Clearing isSelected keeps entries that have a data id out of any selection,
					// even if they were marked earlier.
					entry.isSelected = false;
					holder.dataCheckBox.setChecked(false);
					holder.dataCheckBox.setVisibility(View.INVISIBLE);
				}
			}
			// A listener is set on each bind and reads the entry from the tag instead of capturing
			// it, so it stays correct for a recycled row.
			holder.dataCheckBox.setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							CheckBox checkBox = (CheckBox) v;
							KeyValueEntry entry = (KeyValueEntry) v.getTag();
							entry.isSelected = checkBox.isChecked();
						}
					}
			);
		}
		else{
			// GONE rather than INVISIBLE, so the checkbox takes no space outside edit mode.
			holder.dataCheckBox.setVisibility(View.GONE);
		}

		// Numbers follow list position, not the entry key: position 0 shows "1".
		holder.dataNumberTextView.setText(String.valueOf(position+1));
		String value = DrawingUtil.getValueText(entry, false);
		if(FenvaDorUtil.isNullOrNone(value)){
			holder.dataValueTextView.setText(noValueText);
			// The unit is cleared so a recycled row never shows a unit left from an earlier entry.
			holder.dataUnitTextView.setText("");
		}
		else{
			holder.dataValueTextView.setText(value);
			String unit = DrawingUtil.getUnitText(entry);
			holder.dataUnitTextView.setText(unit);
		}

		String comment = (String)entry.optionMap.get("comment");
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
						KeyValueEntry tagEntry = (KeyValueEntry)v.getTag();
						// The "data_list" uri lets the listener tell this list apart from the
						// value list, which sends "data_value_list".
						taskCompleted("TASK_MODE_LIST_ITEM_SELECTED",tagEntry,"data_list");
					}
				}
		);
		String model = (String) entry.optionMap.get("model");
		// Any model containing "DUMMY" gets gray backgrounds; every other entry must have its
		// captured defaults put back, or a recycled row would keep the gray look.
		if (model != null && model.contains("DUMMY")) {
			holder.dataDrawingLinearLayout.setBackgroundResource(R.color.bg_color_3);
			holder.dataNumberTextView.setBackgroundResource(R.drawable.simple_fill_gray_round_frame);
		}
		else {
			Drawable[] defaults = defaultBackgrounds.get(holder);
			holder.dataDrawingLinearLayout.setBackground(defaults[0]);
			holder.dataNumberTextView.setBackground(defaults[1]);
		}

		return convertView;
	}

	@Override
	public void taskCompleted(String taskMode, KeyValueEntry result, String uri) {
		// Packs the mode, entry and uri under the keys TASK_MODE, RESULT and URI; nothing is sent
		// when no listener was given.
		if(task != null) {
			Map<String, Object> resultMap = new HashMap<String, Object>();
			resultMap.put("TASK_MODE",taskMode);
			resultMap.put("RESULT", result);
			resultMap.put("URI", uri);
			task.taskCompleted(resultMap);
		}
	}

}
