/*
 * Draws each comparator entry as one list row, in reverse order so the last item in the list
 * appears at the top. Each row reads its content from the entry's optionMap: result,
 * remeasurement, time, comment, value, si and unit. Colours and localized texts are resolved once
 * in the constructor and reused for every row. Child views are cached in a ViewHolder stored on
 * each recycled row. The note button on a row sends that row's entry to the TaskCompleteListener
 * with the URI "note".
 */
package com.syverel.dpm.func.comparator;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.adapter.KeyValueEntryArrayAdapter;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.R;
import com.syverel.dpm.dao.ChannelValueHolder;
import com.syverel.dpm.dao.MeasurementData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ComparatorDataListAdapter extends KeyValueEntryArrayAdapter {

	protected LayoutInflater inflater;
	
	/**
	 * The row layout, inflated for each new row view and also handed to the superclass.
	 */
	protected int viewResourceId;
	
	/**
	 * These colours are resolved once here, so getView does not look up resources for every row.
	 */
	protected int warning_bg_color = 0;
	protected int fail_bg_color = 0;
	protected int list_no_text_color = 0;
	protected int data_text_color = 0;
	
	private int highLightColor = 0;

	
	protected String noValueText = null;
	protected String noMeasureText = null;
	protected String remeasurementText = null;
	
	protected TaskCompleteListener task;

	protected MeasurementData measurementData;
	
	protected String resultLabelPass = null;
	protected String resultLabelWarning = null;
	protected String resultLabelFail = null;

	public ComparatorDataListAdapter(Context context, int viewResourceId,
			List<KeyValueEntry> list, TaskCompleteListener task, MeasurementData measurementData) {
		
		super(context, viewResourceId, list);

		this.viewResourceId = viewResourceId;

		this.task = task;
		this.measurementData = measurementData;

		this.inflater		  = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.warning_bg_color = ContextCompat.getColor(context, R.color.warning_bg_color);
		this.fail_bg_color 	  = ContextCompat.getColor(context, R.color.fail_bg_color);
		this.list_no_text_color 	  = ContextCompat.getColor(context, R.color.list_no_text_color);
		this.data_text_color 	  = ContextCompat.getColor(context, R.color.data_text_color);
		
		this.noValueText = context.getResources().getString(R.string.no_value_hint);
		this.noMeasureText = context.getResources().getString(R.string.no_measurement);
		this.remeasurementText = context.getResources().getString(R.string.function_comparator_while_remeasurement);

		highLightColor = ContextCompat.getColor(context, R.color.data_highlight_bg_color);
		
		this.resultLabelPass = context.getString(R.string.common_pass);
		this.resultLabelWarning = context.getString(R.string.common_warning);
		this.resultLabelFail = context.getString(R.string.common_fail);

	}
	
	/**
	 * Looks up the row's child views once per inflated row. getView stores the holder as the
	 * view's tag, so recycled rows skip findViewById.
	 */
	protected ViewHolder initViewHolder(View convertView) {
		
		ViewHolder holder = new ViewHolder();
		
		holder.dataLinearLayout = (LinearLayout)convertView.findViewById(R.id.DataLinearLayout);
		holder.dataIndexTextView = (TextView)convertView.findViewById(R.id.DataIndexTextView);
		holder.dataComparatorLinearLayout = (LinearLayout)convertView.findViewById(R.id.DataComparatorLinearLayout);
		holder.dataTimeTextView = (TextView)convertView.findViewById(R.id.DataTimeTextView);
		holder.dataResultTextView = (TextView)convertView.findViewById(R.id.DataResultTextView);
		holder.dataModeImageView = (ImageView)convertView.findViewById(R.id.DataModeImageView);
		holder.dataModeTextView = (TextView)convertView.findViewById(R.id.DataModeTextView);
		holder.dataCommentTextView = (TextView)convertView.findViewById(R.id.DataCommentTextView);
		holder.dataValueTextView = (TextView)convertView.findViewById(R.id.DataValueTextView);
		holder.dataFunctionImageView = (ImageView)convertView.findViewById(R.id.DataFunctionImageView);
		holder.dataUnitTextView = (TextView)convertView.findViewById(R.id.DataUnitTextView);
		holder.dataNoteEditImageButton = (ImageButton)convertView.findViewById(R.id.DataNoteEditImageButton);
		
		return holder;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		if (null == convertView) {
	        convertView = inflater.inflate(viewResourceId, null);
	        holder = initViewHolder(convertView);
	        convertView.setTag(holder);
			
		} else {
			// Recycled views always carry a holder, because only views created above get tagged.
			holder = (ViewHolder)convertView.getTag();
		}

		// Reverse mapping, same as the fragment: with 3 items, position 0 shows item 2 and
		// position 2 shows item 0.
		KeyValueEntry keyValueEntry = this.items.get(this.items.size() - 1 - position);

		this.initView(holder, keyValueEntry);
		
		return convertView;
	}

	/**
	 * Every branch sets both its true and false state, because a recycled row still holds whatever
	 * the previous entry set.
	 */
	protected void initView(ViewHolder holder, KeyValueEntry data) {
		holder.dataIndexTextView.setText(data.key);
		
		// 選択状態を塗りつぶす
		if(data.isSelected) {
			holder.dataLinearLayout.setBackgroundColor( this.highLightColor );
		} else {
			holder.dataLinearLayout.setBackgroundColor( Color.TRANSPARENT );
		}
		
		// True only when the option equals the string "remeasurement"; a missing key gives false.
		boolean isRemeasure = "remeasurement".equals(data.optionMap.get("remeasurement"));
		
		final String result = (String)data.optionMap.get("result");
		
		int resultBgColor = Color.TRANSPARENT; 
		// A remeasurement always gets the fail colour whatever its result, but its label below
		// still comes from the result.
		if(isRemeasure) {
			resultBgColor = this.fail_bg_color;
		} else {
			if("PASS".equals(result)) {
				resultBgColor = Color.TRANSPARENT;
			} else if("WARNING".equals(result)) {
				resultBgColor = warning_bg_color;
			} else if("FAIL".equals(result)) {
				resultBgColor = this.fail_bg_color;
			}
		}
		
		// A missing or unknown result gives an empty label and a transparent background.
		String resultLabel = "";
		if("PASS".equals(result)) {
			resultLabel = resultLabelPass;
		} else if("WARNING".equals(result)) {
			resultLabel = resultLabelWarning;
		} else if("FAIL".equals(result)) {
			resultLabel = resultLabelFail;
		}
		
		holder.dataComparatorLinearLayout.setBackgroundColor(resultBgColor);
		
		String time = (String)data.optionMap.get("time");
		// Example: "12:34:56" is cut to "12:34", and an empty time shows "--:--".
		if(FenvaDorUtil.isNullOrNone(time)) {
			time = "--:--";
		} else if(time.length() > 5) {
			time = time.substring(0, 5);
		}
		
		holder.dataTimeTextView.setText(time);
		holder.dataResultTextView.setText(resultLabel);

		if(isRemeasure) {
			// An empty map is passed instead of the entry's options, so the mode view is drawn
			// from no data and not from the old measurement.
			ChannelValueHolder.initDataModeView(new HashMap<String, Object>(), holder.dataModeImageView, holder.dataModeTextView);
			
			holder.dataCommentTextView.setText(FenvaDorUtil.replaceIfTxt((String)data.optionMap.get("comment"), null, ""));
			holder.dataValueTextView.setText(remeasurementText);

			ChannelValueHolder.initDataFunctionView(new HashMap<String, Object>(), holder.dataFunctionImageView);
			holder.dataUnitTextView.setText("");
			
		} else {
			
			ChannelValueHolder.initDataModeView(data.optionMap, holder.dataModeImageView, holder.dataModeTextView);

			holder.dataCommentTextView.setText(FenvaDorUtil.replaceIfTxt((String)data.optionMap.get("comment"), null, ""));
			holder.dataValueTextView.setText((String)data.optionMap.get("value"));
			
			ChannelValueHolder.initDataFunctionView(data.optionMap, holder.dataFunctionImageView);

			String si = FenvaDorUtil.replaceIfTxt((String)data.optionMap.get("si"), null, "");					
			// The "u" prefix is shown as the Greek mu, so si "u" with unit "A" displays "μA".
			si = "u".equals(si) ? "\u03BC" : si;
			holder.dataUnitTextView.setText(
				si + FenvaDorUtil.replaceIfTxt((String)data.optionMap.get("unit"), null, ""));
			
		}
		
		// The icon depends only on whether there is a comment, including on remeasured rows.
		if( FenvaDorUtil.isNullOrNone((String)data.optionMap.get("comment")) ) {
			holder.dataNoteEditImageButton.setImageResource( R.drawable.no_note_icon );
		} else {
			holder.dataNoteEditImageButton.setImageResource( R.drawable.note_icon );
		}
		
		// The listener reads the entry from the tag at click time, so a recycled button sends the
		// entry bound to it most recently.
		holder.dataNoteEditImageButton.setTag(data);
		holder.dataNoteEditImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				KeyValueEntry data = (KeyValueEntry)view.getTag();
				taskCompleted("TASK_MODE_LIST_ITEM_SELECTED", data, "note");
			}
		});

	}

	/**
	 * Builds the same three-key map as the fragment's long press. Nothing happens when no listener
	 * was given.
	 */
	public void taskCompleted(String taskMode, KeyValueEntry result, String uri) {
		if(this.task != null) {
			Map<String, Object> taskMap = new HashMap<>();
			taskMap.put("TASK_MODE", taskMode);
			taskMap.put("RESULT", result);
			taskMap.put("URI", uri);
			this.task.taskCompleted(taskMap);
		}
	}
	

	/**
	 * Child views cached once per inflated row; filled by initViewHolder.
	 */
	protected static class ViewHolder {
		public LinearLayout dataLinearLayout;
		public TextView dataIndexTextView;
		public LinearLayout dataComparatorLinearLayout;
		public TextView dataTimeTextView;
		public TextView dataResultTextView;
		public ImageView dataModeImageView;
		public TextView dataModeTextView ;
		public TextView dataCommentTextView ;
		public TextView dataValueTextView ;
		public ImageView dataFunctionImageView ;
		public TextView dataUnitTextView ;
		public ImageButton dataNoteEditImageButton ;
	}
}
