/*
 * Renders each list row as three harmonic readings side by side, and reuses row views through a
 * holder cached in the view tag. For each slot it reads the value, degree, unit and content for
 * that slot, suffixed 1 to 3, from the entry's option map. The flags list_value_type_level and
 * list_value_type_content decide whether the level and content sub-layouts show. A slot without a
 * degree is blanked. A slot whose value is OVER gets a red-filled frame. Drag handling is the same
 * as in the base adapter: the row being dragged is hidden.
 */
package com.syverel.dpm.func.harmonic;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.R;

import java.util.List;

public class HarmonicDataList3Adapter extends HarmonicDataListAdapter {

	public HarmonicDataList3Adapter(Context context, int viewResourceId, List<KeyValueEntry> objects, TaskCompleteListener task) {
		super(context, viewResourceId, objects, task);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		HarmonicValue3Holder holder = null;

		//一般的なViewHolder
		if (convertView == null){
			// Inflating with a null parent means the list does not supply layout params. The
			// holder is built once per new view and stored in its tag, so recycled rows skip the
			// view lookups.
			view = inflater.inflate(viewResourceId, null);
			holder = HarmonicValue3Holder.createHolder(view);

			view.setTag(holder);
		} else {
			// The cast assumes the recycled view was created by this method, so its tag holds a
			// HarmonicValue3Holder.
			holder = (HarmonicValue3Holder)convertView.getTag();
			view = convertView;
		}

		//共通のview initialize
		if (dragItemId == INVALID_ID) {
			view.setVisibility(View.VISIBLE);
		}else{
			if (getItemId(position) == dragItemId) {
				view.setVisibility(View.INVISIBLE);
			}else{
				view.setVisibility(View.VISIBLE);
			}
		}

		KeyValueEntry keyValueEntry = items.get(position);

		// Slot i reads keys with suffix i+1; for example, slot 0 uses value1, degree1, unit1 and
		// content1.
		for (int i = 0; i < 3; i++){
			String value = (String)keyValueEntry.optionMap.get("value" + (i+1));
			if (value == null) value = "";
			String degree = (String)keyValueEntry.optionMap.get("degree" + (i+1));
			String unit = (String)keyValueEntry.optionMap.get("unit" + (i+1));
			if (unit == null) unit = "";

			// This is reset on every pass because a recycled row may have hidden it for an earlier
			// OVER entry.
			holder.dataContentUnitTextView[i].setVisibility(View.VISIBLE);

			//degreeが無い場合は空にする
			if (FenvaDorUtil.isNullOrNone(degree)){
				holder.dataDegreeTextView[i].setText("");

				if ("yes".equals(keyValueEntry.optionMap.get("list_value_type_level"))){
					holder.dataValueLinearLayout[i].setVisibility(View.VISIBLE);
					holder.dataValueTextView[i].setText("");
					holder.dataValueUnitTextView[i].setText("");
				}else{
					holder.dataValueLinearLayout[i].setVisibility(View.GONE);
				}
				if ("yes".equals(keyValueEntry.optionMap.get("list_value_type_content"))){
					holder.dataContentLinearLayout[i].setVisibility(View.VISIBLE);
					holder.dataContentTextView[i].setText("");
				}else{
					holder.dataContentLinearLayout[i].setVisibility(View.GONE);
				}
			}else{
				// The degree is formatted into the label resource.
				holder.dataDegreeTextView[i].setText(context.getResources().getString(R.string.function_harmonic_n_degree_label, degree));

				if ("yes".equals(keyValueEntry.optionMap.get("list_value_type_level"))){
					holder.dataValueLinearLayout[i].setVisibility(View.VISIBLE);
					holder.dataValueTextView[i].setText(value);
					holder.dataValueUnitTextView[i].setText(unit);
				}else{
					holder.dataValueLinearLayout[i].setVisibility(View.GONE);
				}
				if ("yes".equals(keyValueEntry.optionMap.get("list_value_type_content"))){
					holder.dataContentLinearLayout[i].setVisibility(View.VISIBLE);
					String content = HarmonicUtil.getContentText((String)keyValueEntry.optionMap.get("content" + (i+1)), false);
					// When the content text is OVER, the unit beside it is hidden.
					if ("OVER".equals(content)){
						holder.dataContentUnitTextView[i].setVisibility(View.GONE);
					}
					holder.dataContentTextView[i].setText(content);
				}else{
					holder.dataContentLinearLayout[i].setVisibility(View.GONE);
				}
			}

			//このエントリーのvalueがOVERの場合には背景を赤く塗る
			if ("OVER".equals(value)){
				holder.dataLinearLayout[i].setBackgroundResource(R.drawable.simple_gray_frame_fill_red);
			}else{
				holder.dataLinearLayout[i].setBackgroundResource(R.drawable.simple_gray_frame);
			}
		}

		return view;
	}
}
