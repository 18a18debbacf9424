/*
 * Renders one battery threshold row per KeyValueEntry: the entry value is the row number, and
 * flags in its optionMap decide whether the row shows a message or threshold values. The parameter
 * field then picks which value blocks appear: resistance fail and warning, voltage warning, or all
 * three for any other value. Row views are inflated once, their children are cached in a
 * ViewHolder kept in the view tag, and the views are rebound on reuse, so each branch of initView
 * sets every field it relies on. Edit button clicks and taskCompleted both report to the
 * TaskCompleteListener with a map of TASK_MODE, RESULT and URI.
 */
package com.syverel.dpm.func.battery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.adapter.KeyValueEntryArrayAdapter;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.R;
import com.syverel.dpm.dao.MeasurementData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * バッテリー閾値リスト用のアダプター<BR>
 */
public class BatteryThresholdListAdapter extends KeyValueEntryArrayAdapter {

	// 選択パラメータ
	protected String parameter = null;

	// 色
	protected int warning_bg_color = 0;
	/**
	 * Colors are resolved once in the constructor, so binding a row needs no resource lookups.
	 */
	protected int fail_bg_color = 0;
	protected int list_no_text_color = 0;
	protected int data_text_color = 0;

	// 編集ボタン表示
	private boolean showDataEdit = false;

	/**
	 * Labels are loaded in the constructor. The two "no" texts replace the row's name when
	 * initView finds an error case, and the other two build the voltage warning text and label.
	 */
	private String noThresholdText = "";
	private String noMeasurementText = "";
	private String warningText = "";
	private String voltageMethodText = "";

	protected int viewResourceId;
	protected TaskCompleteListener task;
	protected MeasurementData measurementData;
	protected LayoutInflater inflater;

	/**
	 * Inner Class ViewHolder for BatteryThresholdListAdapter
	 */
	protected static class ViewHolder {

		public ImageView dataSelectedImageView;

		public TextView dataNumberTextView;
		
		public TextView dataThresholdTextView;
		public LinearLayout dataFailLinearLayout;
		public TextView dataFailLabelTextView;
		public TextView dataFailValueTextView;
		public LinearLayout dataWarningLinearLayout;
		public TextView dataWarningLabelTextView;
		public TextView dataWarningValueTextView;

		/**
		 * The voltage warning block is separate from the fail and warning blocks, so parameter can
		 * show or hide each group on its own.
		 */
		public LinearLayout dataVoltageWarningLinearLayout;
		public TextView dataVoltageWarningLabelTextView;
		public TextView dataVoltageWarningValueTextView;
		
		// 編集ボタン
		public ImageButton dataEditImageButton;
	}

	/**
     * Constructor
     * @param context
     * @param viewResourceId
     * @param items
     * @param task
     * @param measurementData
     */
	@SuppressWarnings("unchecked")
	public BatteryThresholdListAdapter(Context context
			, int viewResourceId
			, List<KeyValueEntry> items
			, TaskCompleteListener task
			, MeasurementData measurementData) {
		super(context, viewResourceId, items);

		this.viewResourceId = viewResourceId;
		this.task = task;
		this.measurementData = measurementData;
		// Used by getView to inflate rows from viewResourceId, which must contain every id looked
		// up in initViewHolder.
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// 色
		warning_bg_color = ContextCompat.getColor(context, R.color.warning_bg_color);
		fail_bg_color = ContextCompat.getColor(context, R.color.fail_bg_color);
		list_no_text_color = ContextCompat.getColor(context, R.color.list_no_text_color);
		data_text_color = ContextCompat.getColor(context, R.color.data_text_color);

		noThresholdText = context.getResources().getString(R.string.no_threshold);
		noMeasurementText = context.getResources().getString(R.string.no_measurement);
		warningText = context.getResources().getString(R.string.common_warning_label);
		voltageMethodText = context.getResources().getString(R.string.function_battery_threshold_voltage_method_label);
	}
	
	/**
	 * 選択パラメータを指定<BR>
	 * @param parameter
	 */
	protected void setParameter(String parameter) {
		this.parameter = parameter;
	}

	/**
	 * データの編集ボタン表示<BR>
	 * @param showDataEdit
	 */
	public void setShowDataEdit(boolean showDataEdit) {
		this.showDataEdit = showDataEdit;
	}

	/**
	 * Looks up each child view once per inflated row; a layout missing any of these ids leaves the
	 * field null, and initView then throws when it sets it.
	 */
	protected ViewHolder initViewHolder(View v) {
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.dataSelectedImageView = (ImageView)v.findViewById(R.id.DataSelectedImageView);

		viewHolder.dataNumberTextView = (TextView)v.findViewById(R.id.DataNumberTextView);
		
		viewHolder.dataThresholdTextView = (TextView)v.findViewById(R.id.DataThresholdTextView);
		viewHolder.dataFailLinearLayout = (LinearLayout)v.findViewById(R.id.DataFailLinearLayout);
		viewHolder.dataFailLabelTextView = (TextView)v.findViewById(R.id.DataFailLabelTextView);
		viewHolder.dataFailValueTextView = (TextView)v.findViewById(R.id.DataFailValueTextView);
		viewHolder.dataWarningLinearLayout = (LinearLayout)v.findViewById(R.id.DataWarningLinearLayout);
		viewHolder.dataWarningLabelTextView = (TextView)v.findViewById(R.id.DataWarningLabelTextView);
		viewHolder.dataWarningValueTextView = (TextView)v.findViewById(R.id.DataWarningValueTextView);
		
		viewHolder.dataVoltageWarningLinearLayout = (LinearLayout)v.findViewById(R.id.DataVoltageWarningLinearLayout);
		viewHolder.dataVoltageWarningLabelTextView = (TextView)v.findViewById(R.id.DataVoltageWarningLabelTextView);
		viewHolder.dataVoltageWarningValueTextView = (TextView)v.findViewById(R.id.DataVoltageWarningValueTextView);

		// 編集ボタン
		viewHolder.dataEditImageButton = (ImageButton)v.findViewById(R.id.DataEditImageButton);

		return viewHolder;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {

		View view = v;
		ViewHolder viewHolder;

		// A new row is inflated only when no recycled view is offered; otherwise the holder is
		// read back from the tag set here. Inflating with a null parent means the root's layout
		// parameters from XML are not applied.
		if(view == null) {
			view = inflater.inflate(this.viewResourceId, null);
			viewHolder = initViewHolder(view);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder)view.getTag();
		}

		// position indexes the items list held by the superclass, so it must be below the current
		// item count.
		KeyValueEntry keyValueEntry = items.get(position);

		initView(viewHolder, keyValueEntry);

		return view;
	}
	
	/**
	 * Viewを初期化<BR>
	 * @param viewHolder
	 * @param keyValueEntry
	 */
	protected void initView(ViewHolder viewHolder, KeyValueEntry keyValueEntry) {
		
		String errorMessage = null;

		// 通し番号
		viewHolder.dataNumberTextView.setText(keyValueEntry.value);
		
		// 保存データ存在
		Boolean exist = (Boolean)keyValueEntry.optionMap.get("exist");

		// 電池電圧測定の判定
		String c_judge = (String)keyValueEntry.optionMap.get("c_judge");

		// 電池電圧判定
		String $ComparatorStatus = (String)keyValueEntry.optionMap.get("$ComparatorStatus");
		
		// exist is unboxed, so an entry without it throws NullPointerException. Example: exist
		// false gives noMeasurementText; exist true with c_judge "OFF" and $ComparatorStatus
		// anything but "yes" (null included) gives noThresholdText; exist true with c_judge "ON"
		// leaves errorMessage null and shows values.
		if(exist) {
			// 保存データがある場合
			if("OFF".equals(c_judge)) {
				// 電池電圧測定の判定がOFFの場合
				if(!"yes".equals($ComparatorStatus)) {
					// 電池電圧判定も無い場合
					errorMessage = noThresholdText;
				}
			}
		} else {
			// 保存データがない場合
			errorMessage = noMeasurementText;
		}

		// On value rows the selection icon uses INVISIBLE rather than GONE, so unselected rows
		// keep the same alignment.
		if(errorMessage == null) {
			// 選択アイコン
			if(keyValueEntry.isSelected) {
				viewHolder.dataSelectedImageView.setVisibility(View.VISIBLE);
			} else {
				viewHolder.dataSelectedImageView.setVisibility(View.INVISIBLE);
			}

			
			// The color is reset because a reused view may still carry list_no_text_color from a
			// message row.
			viewHolder.dataThresholdTextView.setTextColor(data_text_color);

			// 名前
			viewHolder.dataThresholdTextView.setText((String)keyValueEntry.optionMap.get("name"));

			// 警告・故障
			viewHolder.dataFailLinearLayout.setVisibility(View.VISIBLE);
			viewHolder.dataWarningLinearLayout.setVisibility(View.VISIBLE);

			// Resistance mode hides the voltage block but keeps its space; String.valueOf shows a
			// missing value as the text "null".
			if("resistance".equals(parameter)) {
				// 内部抵抗測定の場合
				viewHolder.dataFailLinearLayout.setVisibility(View.VISIBLE);
				viewHolder.dataWarningLinearLayout.setVisibility(View.VISIBLE);
				viewHolder.dataVoltageWarningLinearLayout.setVisibility(View.INVISIBLE);

				// 故障
				viewHolder.dataFailValueTextView.setText(String.valueOf(keyValueEntry.optionMap.get("$ResistanceFailValueText")));

				// 警告
				viewHolder.dataWarningValueTextView.setText(String.valueOf(keyValueEntry.optionMap.get("$ResistanceWarningValueText")));
			} else if("voltage".equals(parameter)) {
				// 電圧測定の場合
				viewHolder.dataFailLinearLayout.setVisibility(View.INVISIBLE);
				viewHolder.dataWarningLinearLayout.setVisibility(View.INVISIBLE);
				viewHolder.dataVoltageWarningLinearLayout.setVisibility(View.VISIBLE);
				// Parsed through String.valueOf, so both Boolean true and the string "true" in any
				// case give true, while a missing key gives "null" and false. With true, the text
				// becomes the warning value, then ", ", then the method label.
				boolean c_voltage_method = Boolean.parseBoolean(String.valueOf(keyValueEntry.optionMap.get("c_voltage_method")));
				StringBuilder sb = new StringBuilder();
				sb.append(keyValueEntry.optionMap.get("$VoltageWarningValueText"));
				if(c_voltage_method) {
					sb.append(", ");
					sb.append(voltageMethodText);
				}
				viewHolder.dataVoltageWarningValueTextView.setText(sb.toString());
				// The label is set in each branch because a reused row may still hold the one
				// written by the other branch.
				viewHolder.dataVoltageWarningLabelTextView.setText(warningText);
			} else {
				// Any other parameter, null included, shows all three blocks and clears the
				// voltage label.
				viewHolder.dataFailLinearLayout.setVisibility(View.VISIBLE);
				viewHolder.dataWarningLinearLayout.setVisibility(View.VISIBLE);
				viewHolder.dataVoltageWarningLinearLayout.setVisibility(View.VISIBLE);

				// 故障
				viewHolder.dataFailValueTextView.setText(String.valueOf(keyValueEntry.optionMap.get("$ResistanceFailValueText")));

				// 警告
				viewHolder.dataWarningValueTextView.setText(String.valueOf(keyValueEntry.optionMap.get("$ResistanceWarningValueText")));

				boolean c_voltage_method = Boolean.parseBoolean(String.valueOf(keyValueEntry.optionMap.get("c_voltage_method")));
				StringBuilder sb = new StringBuilder();
				sb.append(keyValueEntry.optionMap.get("$VoltageWarningValueText"));
				if(c_voltage_method) {
					sb.append(", ");
					sb.append(voltageMethodText);
				}
				viewHolder.dataVoltageWarningValueTextView.setText(sb.toString());
				viewHolder.dataVoltageWarningLabelTextView.setText("");
			}
		} else {
			// メッセージ表示
			viewHolder.dataSelectedImageView.setVisibility(View.INVISIBLE);
			viewHolder.dataThresholdTextView.setTextColor(list_no_text_color);
			viewHolder.dataThresholdTextView.setText(errorMessage);
			viewHolder.dataFailLinearLayout.setVisibility(View.GONE);
			viewHolder.dataWarningLinearLayout.setVisibility(View.GONE);
			viewHolder.dataVoltageWarningLinearLayout.setVisibility(View.GONE);
		}

		// The entry is stored in the button tag and read back on click, so the click reports the
		// entry the row is currently bound to; task must be non-null while showDataEdit is on.
		if(showDataEdit) {
			// 編集ボタン
			viewHolder.dataEditImageButton.setTag(keyValueEntry);
			viewHolder.dataEditImageButton.setVisibility(View.VISIBLE);
			viewHolder.dataEditImageButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					KeyValueEntry keyValueEntry = (KeyValueEntry)v.getTag();
					Map returnMap = new HashMap<String, Object>();
					returnMap.put("TASK_MODE", "TASK_MODE_LIST_ITEM_SELECTED");
					returnMap.put("RESULT", keyValueEntry);
					returnMap.put("URI", "edit");
					task.taskCompleted(returnMap);
				}
			});

		} else {
			// Clearing the listener stops a reused row from firing the click handler set for an
			// earlier entry.
			viewHolder.dataEditImageButton.setVisibility(View.INVISIBLE);
			viewHolder.dataEditImageButton.setOnClickListener(null);
		}
	}

	@SuppressWarnings("unchecked")
	public void taskCompleted(String taskMode, KeyValueEntry keyValueEntry, String uri) {
		// Sends the same map shape as the edit button: TASK_MODE, RESULT holding the entry, and
		// URI holding uri. Nothing happens when no listener was given.
		if(task != null) {
			// Listのアイテムを選択
			Map returnMap = new HashMap<String, Object>();
			returnMap.put("TASK_MODE", taskMode);
			returnMap.put("RESULT", keyValueEntry);
			returnMap.put("URI", uri);
			task.taskCompleted(returnMap);
		}
	}
}
