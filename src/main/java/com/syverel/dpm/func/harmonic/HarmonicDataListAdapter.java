/*
 * Base list adapter for rows that show a single harmonic reading. The three-slot subclass
 * overrides getView but reuses the inflater, layout id and callback stored here. The constructor
 * loads bg_color_1 from resources. getView then fills the degree label and, depending on the
 * entry's list_value_type flags, the level and content sections. It colours the whole row with
 * bg_color_1 when the entry value is OVER.
 */
package com.syverel.dpm.func.harmonic;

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

import java.util.List;

public class HarmonicDataListAdapter extends DynamicListAdapter {

	/**
	 * Starts as red but is replaced in the constructor by the bg_color_1 resource colour, which
	 * becomes the row background for OVER values.
	 */
	protected int bg_color_1 = Color.RED;

	protected LayoutInflater inflater;
	protected int viewResourceId;

	//fragmentからセットされるタスク（コールバック）
	//タップされた位置、選択状態などを処理する
	protected TaskCompleteListener task = null;

	public HarmonicDataListAdapter(Context context, int viewResourceId, List<KeyValueEntry> objects, TaskCompleteListener task) {
		super(context, viewResourceId, objects, task);

		this.viewResourceId = viewResourceId;
		this.task = task;

		// This inflater is shared with the subclass, which uses it for its own rows.
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		bg_color_1 = ContextCompat.getColor(context, R.color.bg_color_1);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		HarmonicValueHolder holder = null;

		//一般的なViewHolder
		if (convertView == null){
			view = inflater.inflate(viewResourceId, null);
			holder = HarmonicValueHolder.createHolder(view);

			view.setTag(holder);
		} else {
			holder = (HarmonicValueHolder)convertView.getTag();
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

		holder.dataDegreeTextView.setText(context.getResources().getString(R.string.function_harmonic_n_degree_label, FenvaDorUtil.replaceIfTxt((String)keyValueEntry.optionMap.get("degree"), null, "")));

		// The level section uses the entry's own value field, not an option-map key as the
		// three-slot subclass does.
		if ("yes".equals(keyValueEntry.optionMap.get("list_value_type_level"))){
			String unit = (String)keyValueEntry.optionMap.get("unit");
			if (unit == null) unit = "";
			holder.dataValueLinearLayout.setVisibility(View.VISIBLE);
			holder.dataValueTextView.setText(keyValueEntry.value);
			holder.dataValueUnitTextView.setText(unit);
		}else{
			holder.dataValueLinearLayout.setVisibility(View.GONE);
		}

		// This is reset before the OVER check below because a recycled row may have hidden it for
		// an earlier entry.
		holder.dataContentUnitTextView.setVisibility(View.VISIBLE);

		if ("yes".equals(keyValueEntry.optionMap.get("list_value_type_content"))){
			holder.dataContentLinearLayout.setVisibility(View.VISIBLE);
			String content = HarmonicUtil.getContentText((String)keyValueEntry.optionMap.get("content"), false);
			if ("OVER".equals(content)){
				holder.dataContentUnitTextView.setVisibility(View.GONE);
			}
			holder.dataContentTextView.setText(HarmonicUtil.getContentText((String)keyValueEntry.optionMap.get("content"), false));
		}else{
			holder.dataContentLinearLayout.setVisibility(View.GONE);
		}

		//このエントリーのvalueがOVERの場合には背景を赤く塗る
		if ("OVER".equals(keyValueEntry.value)){
			view.setBackgroundColor(bg_color_1);
		}else{
			view.setBackgroundColor(Color.TRANSPARENT);
		}

		return view;
	}
}
