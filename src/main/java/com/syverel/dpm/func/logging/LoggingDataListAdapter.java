/*
 * Shows one row per logging entry with the instrument name, signal and battery icons, a color
 * swatch, a value with its unit and a note icon. getView inflates a new row or reuses a recycled
 * one, keeping the row's child views in a ViewHolder stored as the view tag. initView then fills
 * the row from the LoggingData kept under "$LoggingData" in the entry's optionMap. Taps on the
 * color swatch or the note button go through taskCompleted, which passes them as a map to the
 * TaskCompleteListener given to the constructor. The string set by setMode decides whether the
 * last recorded value or the default value is shown.
 */
package com.syverel.dpm.func.logging;

import android.content.Context;
import android.util.Log;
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
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoggingDataListAdapter extends KeyValueEntryArrayAdapter {

	/**
	 * Verbose logging in taskCompleted runs only when this is above 2, so the default of 3 turns
	 * it on.
	 */
	private int debug = 3;

	protected LayoutInflater inflater;
	protected int viewResourceId;
    protected TaskCompleteListener task;
	
    /**
     * Only the exact string "last" switches initView to the last indexed value and unit; null or
     * any other value uses getValue() and getUnit().
     */
    protected String mode = null;
    
    protected int highLightColor = 0;
    
	public LoggingDataListAdapter(Context context, int viewResourceId, List<KeyValueEntry> objects,
			TaskCompleteListener task) {
		super(context, viewResourceId, objects);
		this.viewResourceId = viewResourceId;
		this.task = task;
		// getView uses this inflater to create a row whenever the list has no view to reuse.
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		highLightColor = ContextCompat.getColor(context, R.color.data_highlight_bg_color);

	}
	
	public void setMode(String mode) {
		this.mode = mode;
	}
	
	/**
	 * Holds the child views found once per inflated row, so binding a reused row does not repeat
	 * the findViewById lookups.
	 */
	protected static class ViewHolder {
		public LinearLayout deviceLinearLayout;
		public ImageView deviceSignalStrengthImageView;
		public TextView deviceTitleTextView;
		
		public LinearLayout dataLinearLayout;
		
		public ImageView deviceBatteryStrengthImageView;
		public ImageButton dataColorImageButton;
		public TextView dataLabelTextView;
		public TextView dataUnitTextView;
		public ImageButton dataNoteEditImageButton;
		public LinearLayout dataAverageLinearLayout;
		public TextView dataAverageValueTextView;
		public TextView dataAverageUnitTextView;
		public LinearLayout dataMaxLinearLayout;
		public TextView dataMaxDateTimeTextView;
		public TextView dataMaxValueTextView;
		public TextView dataMaxUnitTextView;
		public LinearLayout dataMinLinearLayout;
		public TextView dataMinDateTimeTextView;
		public TextView dataMinValueTextView;
		public TextView dataMinUnitTextView;
		
		public View dividerView1;
		public View dividerView2;
		public View dividerView3;
		
		public LinearLayout saveDataLinearLayout;

	}
    
	/**
	 * The layout from viewResourceId must contain every id looked up here, because findViewById
	 * returns null for a missing id and initView then calls methods on that field. Note that
	 * dataLabelTextView is bound to the view with id DataValueTextView.
	 */
	protected ViewHolder initViewHolder(View convertView) {

		ViewHolder vHolder = new ViewHolder();
		vHolder.deviceLinearLayout = (LinearLayout) convertView.findViewById(R.id.DeviceLinearLayout);
		vHolder.deviceSignalStrengthImageView = (ImageView) convertView.findViewById(R.id.DeviceSignalStrengthImageView);
		vHolder.deviceTitleTextView = (TextView) convertView.findViewById(R.id.DeviceTitleTextView);
		
		vHolder.dataLinearLayout = (LinearLayout) convertView.findViewById(R.id.DataLinearLayout);
		
		vHolder.deviceBatteryStrengthImageView = (ImageView) convertView.findViewById(R.id.DeviceBatteryStrengthImageView);
		vHolder.saveDataLinearLayout = (LinearLayout) convertView.findViewById(R.id.SaveDataLinearLayout);
		vHolder.dataColorImageButton = (ImageButton) convertView.findViewById(R.id.DataColorImageButton);
		vHolder.dataLabelTextView = (TextView) convertView.findViewById(R.id.DataValueTextView);
		vHolder.dataUnitTextView = (TextView) convertView.findViewById(R.id.DataUnitTextView);
		vHolder.dataNoteEditImageButton = (ImageButton) convertView.findViewById(R.id.DataEditImageButton);
		vHolder.dataAverageLinearLayout = (LinearLayout) convertView.findViewById(R.id.DataAverageLinearLayout);
		vHolder.dataAverageValueTextView = (TextView) convertView.findViewById(R.id.DataAverageValueTextView);
		vHolder.dataAverageUnitTextView = (TextView) convertView.findViewById(R.id.DataAverageUnitTextView);
		
		vHolder.dataMaxLinearLayout = (LinearLayout) convertView.findViewById(R.id.DataMaxLinearLayout);
		vHolder.dataMaxDateTimeTextView = (TextView) convertView.findViewById(R.id.DataMaxDateTimeTextView);
		vHolder.dataMaxValueTextView = (TextView) convertView.findViewById(R.id.DataMaxValueTextView);
		vHolder.dataMaxUnitTextView = (TextView) convertView.findViewById(R.id.DataMaxUnitTextView);
		vHolder.dataMinLinearLayout = (LinearLayout) convertView.findViewById(R.id.DataMinLinearLayout);
		vHolder.dataMinDateTimeTextView = (TextView) convertView.findViewById(R.id.DataMinDateTimeTextView);
		vHolder.dataMinValueTextView = (TextView) convertView.findViewById(R.id.DataMinValueTextView);
		vHolder.dataMinUnitTextView = (TextView) convertView.findViewById(R.id.DataMinUnitTextView);
		
		vHolder.dividerView1 = convertView.findViewById(R.id.DividerView1);
		vHolder.dividerView2 = convertView.findViewById(R.id.DividerView2);
		vHolder.dividerView3 = convertView.findViewById(R.id.DividerView3);
		
		return vHolder;
	}
	
	/**
	 * Creates the holder only when a view is inflated, and recovers it from the tag when the list
	 * hands back a view to reuse.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder vHolder;

		if (convertView == null) {
			convertView = inflater.inflate(viewResourceId, null);
			vHolder = initViewHolder(convertView);
			// The tag is what lets the else branch find this holder again when the view comes back
			// for reuse.
			convertView.setTag(vHolder);
		} else {
			vHolder = (ViewHolder) convertView.getTag();
		}
		
		KeyValueEntry item = items.get(position);
		initView(vHolder, item);

		return convertView;
	}
	
	protected void initView(ViewHolder vHolder, final KeyValueEntry item) {

		// Every entry must carry a LoggingData under "$LoggingData"; if it is missing this is null
		// and the get calls below throw NullPointerException.
		LoggingData loggingData = (LoggingData) item.optionMap.get("$LoggingData");
		
		vHolder.deviceLinearLayout.setVisibility(View.VISIBLE);
		vHolder.deviceSignalStrengthImageView.setImageResource(AppUtil.getSignalStrengthResourceId((String) loggingData.get("rf_strength") ));
		vHolder.deviceTitleTextView.setText((String) loggingData.get("instrument"));

		vHolder.deviceBatteryStrengthImageView.setImageResource(AppUtil.getBatteryStrengthResourceId((String) loggingData.get("battery_level")) );
		vHolder.dataColorImageButton.setBackgroundColor(loggingData.getColor());
		// The entry is stored on the button and read back from the tag at click time, so the
		// callback reports the entry bound to this row.
		vHolder.dataColorImageButton.setTag(item);
		vHolder.dataColorImageButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				KeyValueEntry item = (KeyValueEntry) v.getTag();
				LoggingDataListAdapter.this.taskCompleted("TASK_MODE_LIST_ITEM_SELECTED", item, "color");
			}
		});
		if ("last".equals(mode)) {
			// In "last" mode the newest value is read by index; for example, with 5 stored values
			// the index is 4.
			int index = loggingData.getValuesCount() - 1;
			vHolder.dataLabelTextView.setText(loggingData.getValueByIndex(index));
			vHolder.dataUnitTextView.setText(loggingData.getUnit(index));
		} else {
			vHolder.dataLabelTextView.setText(loggingData.getValue());
			vHolder.dataUnitTextView.setText(loggingData.getUnit());
		}

		// The note icon only reflects whether "comment" is empty or none; the text itself is not
		// shown in the row.
		if (FenvaDorUtil.isNullOrNone((String) loggingData.get("comment"))) {
			vHolder.dataNoteEditImageButton.setImageResource(R.drawable.no_note_icon);
		} else {
			vHolder.dataNoteEditImageButton.setImageResource(R.drawable.note_icon);
		}
		vHolder.dataNoteEditImageButton.setTag(item);
		vHolder.dataNoteEditImageButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				KeyValueEntry item = (KeyValueEntry) v.getTag();
				LoggingDataListAdapter.this.taskCompleted("TASK_MODE_LIST_ITEM_SELECTED", item, "note");
			}
		});
		
		// These sections and dividers are set to GONE on every bind, so no row from this adapter
		// ever shows the average, max or min views.
		vHolder.dataAverageLinearLayout.setVisibility(View.GONE);
		vHolder.dataMaxLinearLayout.setVisibility(View.GONE);
		vHolder.dataMinLinearLayout.setVisibility(View.GONE);

		vHolder.dividerView1.setVisibility(View.GONE);
		vHolder.dividerView2.setVisibility(View.GONE);
		vHolder.dividerView3.setVisibility(View.GONE);
	}
	
	/**
	 * Puts taskMode, the entry and uri ("color" or "note" from the row buttons) under the keys
	 * TASK_MODE, RESULT and URI, and passes the map to the listener. If no listener was given, the
	 * tap is only logged.
	 */
	public void taskCompleted(String taskMode, KeyValueEntry result, String uri) {
		if (debug > 2) Log.v("HOGE", "taskMode:" + taskMode + " : " + result
				+ " : " + uri);
        if (this.task != null) {
            Map data = new HashMap();
            data.put("TASK_MODE", taskMode);
            data.put("RESULT", result);
            data.put("URI", uri);
            this.task.taskCompleted(data);
        }
	}
	
}
