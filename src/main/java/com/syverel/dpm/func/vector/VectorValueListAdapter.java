/*
 * Builds each row of a three-phase vector readout list from a KeyValueEntry: a label pair, data
 * and comparison colour swatches, highlight state, and measured and comparison values with units.
 * Rows with keys other than "freq" and "vunb" also get swatches and highlight handling. The row is
 * chosen by the entry's key, and everything else comes from its optionMap. setPhase resolves the
 * three phase labels once for a naming scheme, and getView reuses them for every row, so a new
 * setting shows on rows drawn after the call. Taps on the swatch or either value area go through
 * taskCompleted to the TaskCompleteListener, with a uri naming the tapped part: "color",
 * "data_selected" or "comparison_selected".
 */
package com.syverel.dpm.func.vector;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.adapter.KeyValueEntryArrayAdapter;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VectorValueListAdapter extends KeyValueEntryArrayAdapter {
	/**
	 * データ更新をActivityへ通知するためのTaskCompleteListener
	 */
	protected TaskCompleteListener task;
	/**
	 * ViewResource
	 */
	protected int viewResourceId;	

	/**
	 * The naming scheme last given to setPhase. "abc", "l1l2l3" and "uvw" pick their own labels,
	 * "" blanks them, and any other value, null included, picks the default labels.
	 */
	protected String phaseSetting;
	/**
	 * Second-line labels for the rs, st and tr rows and their "0"-prefixed angle rows. Only
	 * setPhase assigns them.
	 */
	private String phaseRsText;
	private String phaseStText;
	private String phaseTrText;
	/**
	 * Fallback swatch colours passed to AppUtil.getColor when an entry's "data_color" option is
	 * used. St is for st/0st, Tr is for tr/0tr, and Rs is for every other key that shows a swatch.
	 */
	private int initRsColor;
	private int initStColor;
	private int initTrColor;
	/**
	 * Background for whichever value area the entry's "high_light" option selects.
	 */
	private int highLightColor;
	/**
	 * Shown instead of a data or comparison value that FenvaDorUtil.isNullOrNone flags.
	 */
	private String noValueText;
	
	/**
	 * LayoutInflater
	 */
	protected LayoutInflater inflater;	

	/**
	 * コンストラクタ
	 * @param context
	 * @param resource
	 * @param items
	 * @param task
	 * @param phaseSetting
	 */
	public VectorValueListAdapter(Context context,int resource, List<KeyValueEntry> items,TaskCompleteListener task,String phaseSetting){
		super(context, resource, items);

		this.viewResourceId = resource;					
		this.task = task;	

		// Used only by getView to inflate new rows.
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		initRsColor = ContextCompat.getColor(context, R.color.function_vector_black_bg_color);
		initStColor = ContextCompat.getColor(context, R.color.function_vector_red_bg_color);
		initTrColor = ContextCompat.getColor(context, R.color.function_vector_blue_bg_color);
		highLightColor = ContextCompat.getColor(context, R.color.data_highlight_bg_color);
		noValueText = context.getString(R.string.no_dot_value);
		
		// setPhase reads the inherited context field to resolve label strings.
		setPhase(phaseSetting);
	}
	
	public String getPhaseSetting(){
		return phaseSetting;
	}
	
	/**
	 * Matching is exact and case-sensitive, so "ABC" falls to the default labels. A null setting
	 * does too, because "abc".equals(null) is false.
	 */
	public void setPhase(String phaseSetting){
		this.phaseSetting = phaseSetting;
		if("abc".equals(phaseSetting)){
			phaseRsText = context.getString(R.string.function_vector_abc_rs_label);
			phaseStText = context.getString(R.string.function_vector_abc_st_label);
			phaseTrText = context.getString(R.string.function_vector_abc_tr_label);
		}else if("l1l2l3".equals(phaseSetting)){
			phaseRsText = context.getString(R.string.function_vector_l1l2l3_rs_label);
			phaseStText = context.getString(R.string.function_vector_l1l2l3_st_label);
			phaseTrText = context.getString(R.string.function_vector_l1l2l3_tr_label);
		}else if("uvw".equals(phaseSetting)){
			phaseRsText = context.getString(R.string.function_vector_uvw_rs_label);
			phaseStText = context.getString(R.string.function_vector_uvw_st_label);
			phaseTrText = context.getString(R.string.function_vector_uvw_tr_label);
		}else if("".equals(phaseSetting)){
			phaseRsText = "";
			phaseStText = "";
			phaseTrText = "";		
		}else{
			phaseRsText = context.getString(R.string.function_vector_rs_label);
			phaseStText = context.getString(R.string.function_vector_st_label);
			phaseTrText = context.getString(R.string.function_vector_tr_label);
		}
	}

	@Override
	public View getView(final int position, View v, ViewGroup parent) {
		
		// A new row is inflated and its holder is built once and stored as the view's tag. A
		// recycled row gets its holder back from the tag. Because rows are reused, each branch
		// below must set every view it owns, or a row keeps the previous entry's state.
		VectorValueHolder holder = null;
		
		if(v == null){
			v = inflater.inflate(this.viewResourceId, null);
			holder = VectorValueHolder.createHolder(v);
			v.setTag(holder);
		}else{
			holder = (VectorValueHolder) v.getTag();
		}
		
		//Viewとデータの紐づけ
		KeyValueEntry entry = items.get(position);		
		
		// Keys rs, st and tr show the voltage label, and "0rs", "0st" and "0tr" show the angle
		// label. Each is paired with its phase label on the second line.
		if("rs".equals(entry.key)){
			//rs
			holder.data1TextView.setText(R.string.function_vector_v_label);	
			holder.data2TextView.setText(phaseRsText);
			holder.data2TextView.setVisibility(View.VISIBLE);
		}else if("st".equals(entry.key)){
			//st
			holder.data1TextView.setText(R.string.function_vector_v_label);	
			holder.data2TextView.setText(phaseStText);
			holder.data2TextView.setVisibility(View.VISIBLE);
		}else if("tr".equals(entry.key)){
			//tr
			holder.data1TextView.setText(R.string.function_vector_v_label);	
			holder.data2TextView.setText(phaseTrText);
			holder.data2TextView.setVisibility(View.VISIBLE);
		}else if("freq".equals(entry.key)){
			//freq
			holder.data1TextView.setText(R.string.function_vector_freq_label);
			holder.data2TextView.setVisibility(View.GONE);
		}else if("vunb".equals(entry.key)){
			//vunb
			holder.data1TextView.setText(R.string.function_vector_vunb_label);
			holder.data2TextView.setVisibility(View.GONE);
		}else if("0rs".equals(entry.key)){
			//0rs
			holder.data1TextView.setText(R.string.function_vector_theta_label);
			holder.data2TextView.setText(phaseRsText);
			holder.data2TextView.setVisibility(View.VISIBLE);
		}else if("0st".equals(entry.key)){
			//0st
			holder.data1TextView.setText(R.string.function_vector_theta_label);
			holder.data2TextView.setText(phaseStText);
			holder.data2TextView.setVisibility(View.VISIBLE);
		}else if("0tr".equals(entry.key)){
			//0tr
			holder.data1TextView.setText(R.string.function_vector_theta_label);
			holder.data2TextView.setText(phaseTrText);
			holder.data2TextView.setVisibility(View.VISIBLE);
		}else{
			// Keys with no branch blank both labels.
			holder.data1TextView.setText("");
			holder.data2TextView.setText("");
		}
		
		// freq and vunb rows have no swatches, separators or highlight. Their click listeners are
		// set to null so a recycled row does not keep a handler from an earlier phase row.
		if("freq".equals(entry.key) || "vunb".equals(entry.key)){
			holder.dataSeparatorView.setVisibility(View.GONE);
			holder.dataColorLinearLayout.setVisibility(View.GONE);
			holder.dataColorImageButton.setVisibility(View.GONE);
			holder.dataComparisonColorLinearLayout.setVisibility(View.GONE);
			holder.dataComparisonColorImageButton.setVisibility(View.GONE);
			holder.dataComparisonSeparatorView.setVisibility(View.GONE);
			holder.dataValueLinearLayout.setBackgroundColor(Color.TRANSPARENT);
			holder.dataValueLinearLayout.setTag(entry);
			holder.dataValueLinearLayout.setOnClickListener(null);
			holder.dataComparisonValueLinearLayout.setBackgroundColor(Color.TRANSPARENT);
			holder.dataComparisonValueLinearLayout.setTag(entry);
			holder.dataComparisonValueLinearLayout.setOnClickListener(null);
		}else{
			// Restores views that a recycled freq or vunb row may have hidden.
			holder.dataSeparatorView.setVisibility(View.VISIBLE);
			holder.dataColorLinearLayout.setVisibility(View.VISIBLE);
			holder.dataColorImageButton.setVisibility(View.VISIBLE);
			holder.dataComparisonColorLinearLayout.setVisibility(View.VISIBLE);
			holder.dataComparisonColorImageButton.setVisibility(View.VISIBLE);
			holder.dataComparisonSeparatorView.setVisibility(View.VISIBLE);

			//データ色初期化
			String dataColorSetting = (String) entry.optionMap.get("data_color");
			int dataColor;
			// The fallback colour follows the phase family. For example, "0st" with no usable
			// "data_color" is given initStColor as its fallback.
			if("st".equals(entry.key)||
			   "0st".equals(entry.key)){
				dataColor = AppUtil.getColor(dataColorSetting,initStColor);
			}else if("tr".equals(entry.key)||
					 "0tr".equals(entry.key)){
				dataColor = AppUtil.getColor(dataColorSetting,initTrColor);				
			}else{
				dataColor = AppUtil.getColor(dataColorSetting,initRsColor);	
			}
			// The comparison swatch falls back to the data colour, so the two match when
			// "comparison_color" gives nothing.
			int comparisonDataColor = AppUtil.getColor((String) entry.optionMap.get("comparison_color"),dataColor);
			holder.dataColorImageButton.setBackgroundColor(dataColor);
			holder.dataComparisonColorImageButton.setBackgroundColor(comparisonDataColor);

			/**カラーパレットの表示**/
			holder.dataColorImageButton.setTag(entry);
			// The listener reads the entry back from the clicked view's tag, so it reports the
			// entry the view was last bound to.
			holder.dataColorImageButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {				
					KeyValueEntry entry = (KeyValueEntry)v.getTag();
					taskCompleted("TASK_MODE_LIST_ITEM_SELECTED",entry,"color");
					Log.v("HOGE","change color");
				}			
			});
							
			/** 計測値のハイライト設定**/
			String dataHighlightSetting = (String) entry.optionMap.get("high_light");
			// Only "data_selected" lights the data area and only "comparison_selected" lights the
			// comparison area. Any other value leaves both transparent.
			if("data_selected".equals(dataHighlightSetting)){
				holder.dataValueLinearLayout.setBackgroundColor(highLightColor);
			}else{
				holder.dataValueLinearLayout.setBackgroundColor(Color.TRANSPARENT);
			}
			holder.dataValueLinearLayout.setTag(entry);
			holder.dataValueLinearLayout.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {				
					KeyValueEntry entry = (KeyValueEntry)v.getTag();
					taskCompleted("TASK_MODE_LIST_ITEM_SELECTED",entry,"data_selected");
				}			
			});
			
			/** 比較値のハイライト設定**/
			if("comparison_selected".equals(dataHighlightSetting)){
				holder.dataComparisonValueLinearLayout.setBackgroundColor(highLightColor);
			}else{
				holder.dataComparisonValueLinearLayout.setBackgroundColor(Color.TRANSPARENT);
			}
			holder.dataComparisonValueLinearLayout.setTag(entry);
			holder.dataComparisonValueLinearLayout.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {				
					KeyValueEntry entry = (KeyValueEntry)v.getTag();
					taskCompleted("TASK_MODE_LIST_ITEM_SELECTED",entry,"comparison_selected");
				}			
			});
		}

		
		//計測データセット
		String value=(String) entry.optionMap.get("data_value");
		// A value that FenvaDorUtil.isNullOrNone flags is replaced by the no-value text.
		if(FenvaDorUtil.isNullOrNone(value)){
			value=this.noValueText;
		}
		holder.dataValueTextView.setText(value);
		holder.dataValueUnitTextView.setText((String) entry.optionMap.get("data_unit"));
		
		//比較データセット
		value=(String) entry.optionMap.get("comparison_value");
		// The comparison value gets the same no-value substitution as the data value.
		if(FenvaDorUtil.isNullOrNone(value)){
			value=this.noValueText;
		}
		holder.dataComparisonTextView.setText(value);
		holder.dataComparisonUnitTextView.setText((String) entry.optionMap.get("comparison_unit"));
		
		return v;
	}
	

	
	/**
	 * Does nothing when no listener was given. Otherwise it sends one map with TASK_MODE, RESULT
	 * (the entry) and URI (the tapped part).
	 */
	public void taskCompleted(String mode, KeyValueEntry entry,String uri){
		if(this.task!=null){
			Map<String,Object> resultMap = new HashMap<String,Object>();
			resultMap.put("TASK_MODE", mode);
			resultMap.put("RESULT", entry);
			resultMap.put("URI", uri);
			this.task.taskCompleted(resultMap);
		}		
	}	
}
