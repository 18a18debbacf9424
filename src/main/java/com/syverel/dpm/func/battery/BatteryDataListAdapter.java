/*
 * Draws each battery measurement entry as a list row, styled by the parameter stored through
 * setParameter. getView recycles rows through a ViewHolder kept in the view's tag, and initView
 * fills that holder from the entry's optionMap: the date line, the resistance, voltage and
 * temperature texts, status colours and a note button. Rows whose "exist" flag is false show a "no
 * measurement" placeholder instead. Tapping the note button sends the entry to the
 * TaskCompleteListener as a map with mode "TASK_MODE_LIST_ITEM_SELECTED" and URI "note". Colours
 * and placeholder strings are read once, in the constructor.
 */
package com.syverel.dpm.func.battery;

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
import com.syverel.dpm.dao.MeasurementData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adapter for the battery data ListView.
 */
public class BatteryDataListAdapter extends KeyValueEntryArrayAdapter {

	protected LayoutInflater inflater;
	protected int viewResourceId;
	/**
	 * Supplies the "memory" value that appears in the date line of every measured row.
	 */
	protected MeasurementData measurementData;
	/**
	 * Receives note-button taps; when null, taskCompleted sends nothing.
	 */
	protected TaskCompleteListener task;
	
	// "all" "resistance" "voltage" "temperature"
	protected String parameter = null;

	/**
	 * noValueText stands in for a missing resistance or voltage value, and noMeasureText fills a
	 * row that has no data at all.
	 */
	protected String noValueText;
	protected String noMeasureText;

	/**
	 * These hold resolved colour ints rather than resource ids, so they can be passed straight to
	 * setBackgroundColor and setTextColor.
	 */
	protected int warning_bg_color = 0;
	protected int fail_bg_color = 0;
	protected int list_no_text_color = 0;
	protected int data_text_color = 0;

	public BatteryDataListAdapter(Context context, int resource,
			List<KeyValueEntry> objects, TaskCompleteListener task, MeasurementData data) {
		super(context, resource, objects);

		viewResourceId = resource;
		this.task = task;
		measurementData = data;
		
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		warning_bg_color = ContextCompat.getColor(context, R.color.warning_bg_color);
		fail_bg_color = ContextCompat.getColor(context, R.color.fail_bg_color);
		list_no_text_color = ContextCompat.getColor(context, R.color.list_no_text_color);
		data_text_color = ContextCompat.getColor(context, R.color.data_text_color);
		
		noValueText = context.getResources().getString(R.string.no_value_hint);
		noMeasureText = context.getResources().getString(R.string.no_measurement);
	}

	/**
	 * The value is only stored; rows show it the next time getView binds them.
	 */
	protected void setParameter(String parameter) {
		this.parameter = parameter;
	}
	
	/**
	 * Caches a row's child views so that a recycled row skips the findViewById lookups.
	 */
	protected static class ViewHolder {
		public ImageView dataSelectedImageView;
		public TextView dataNumberTextView;
		public LinearLayout dataValueLinearLayout;
		public TextView dataDateTextView;
		public TextView dataValueTextView1;
		public TextView dataValueTextView2;
		public TextView dataValueTextView3;
		public ImageButton dataNoteEditImageButton;
	}
	
	protected ViewHolder initViewHolder(View view) {
		
		ViewHolder holder = new ViewHolder();
		
		holder.dataSelectedImageView = (ImageView) view.findViewById(R.id.DataSelectedImageView);
		holder.dataNumberTextView = (TextView) view.findViewById(R.id.DataNumberTextView);
		holder.dataValueLinearLayout = (LinearLayout) view.findViewById(R.id.DataValueLinearLayout);
		holder.dataDateTextView = (TextView) view.findViewById(R.id.DataDateTextView);
		holder.dataValueTextView1 = (TextView) view.findViewById(R.id.DataValueTextView1);
		holder.dataValueTextView2 = (TextView) view.findViewById(R.id.DataValueTextView2);
		holder.dataValueTextView3 = (TextView) view.findViewById(R.id.DataValueTextView3);
		holder.dataNoteEditImageButton = (ImageButton) view.findViewById(R.id.DataEditImageButton);

		return holder;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		ViewHolder holder = null;

		// A freshly inflated row gets its holder stored as the tag, which the else branch reads
		// back when the row is recycled.
		if (view == null) {
			view = inflater.inflate(viewResourceId, null);
			
			holder = initViewHolder(view);
			view.setTag(holder);
		} else {
			holder = (ViewHolder)view.getTag();
		}
		
		// items is the entry list inherited from KeyValueEntryArrayAdapter, and position indexes
		// into it directly.
		KeyValueEntry entry = items.get(position);
		
		initView(holder, entry);
		
		return view;
	}
	
	/**
	 * Rows are recycled, so each branch resets the visibility, text and colours of the views it
	 * shows instead of relying on layout defaults.
	 */
	protected void initView(ViewHolder holder, KeyValueEntry entry) {

		holder.dataNumberTextView.setText(entry.value);

		// The value is unboxed, so an entry without an "exist" key throws NullPointerException
		// here.
		boolean exist = (Boolean)entry.optionMap.get("exist");
		
		if (exist) {

			if (entry.isSelected) {
				holder.dataSelectedImageView.setVisibility(View.VISIBLE);
			} else {
				holder.dataSelectedImageView.setVisibility(View.INVISIBLE);
			}
			
			// For example, date "D", time "T", memory "M" and value "3" give "D T, M.3".
			StringBuilder dateString = new StringBuilder();
			dateString.append(entry.optionMap.get("date"));
			dateString.append(" ");
			dateString.append(entry.optionMap.get("time"));
			dateString.append(", ");
			dateString.append(measurementData.get("memory"));
			dateString.append(".");
			dateString.append(entry.value);
			
			holder.dataDateTextView.setVisibility(View.VISIBLE);
			holder.dataDateTextView.setText(dateString.toString());


			// PASSまたはデータなし･WARNING･FAIL:bg_color
			int bg_color = 0;

			String resistanceStatus = (String) entry.optionMap.get("$ResistanceStatus");
			String voltageStatus = (String) entry.optionMap.get("$VoltageStatus");
			
			// The delimiter is placed before the temperature text. It is ", " when that text
			// follows the other values ("all" or an unknown parameter), and empty when temperature
			// is shown alone.
			String delimiter = "";

			if ("all".equals(parameter)) {
				String judge = (String) entry.optionMap.get("c_judge");
				if ("PASS".equals(judge)) {
					bg_color = 0;
				} else if ("WARNING".equals(judge)) {
					bg_color = warning_bg_color;
				} else if ("FAIL".equals(judge)) {
					bg_color = fail_bg_color;
				}


				holder.dataValueTextView1.setVisibility(View.VISIBLE);
				holder.dataValueTextView2.setVisibility(View.VISIBLE);
				holder.dataValueTextView3.setVisibility(View.VISIBLE);

				delimiter = ", ";
			} else if ("resistance".equals(parameter)) {
				if ("PASS".equals(resistanceStatus)) {
					bg_color = 0;
				} else if ("WARNING".equals(resistanceStatus)) {
					bg_color = warning_bg_color;
				} else if ("FAIL".equals(resistanceStatus)) {
					bg_color = fail_bg_color;
				}


				holder.dataValueTextView1.setVisibility(View.VISIBLE);
				holder.dataValueTextView2.setVisibility(View.GONE);
				holder.dataValueTextView3.setVisibility(View.GONE);
			} else if ("voltage".equals(parameter)) {
				// Voltage checks only PASS and WARNING, in line with the fragment's tally, which
				// has no voltage fail count.
				if ("PASS".equals(voltageStatus)) {
					bg_color = 0;
				} else if ("WARNING".equals(voltageStatus)) {
					bg_color = warning_bg_color;
				}

				holder.dataValueTextView1.setVisibility(View.GONE);
				holder.dataValueTextView2.setVisibility(View.VISIBLE);
				holder.dataValueTextView3.setVisibility(View.GONE);
			} else if ("temperature".equals(parameter)) {

				holder.dataValueTextView1.setVisibility(View.GONE);
				holder.dataValueTextView2.setVisibility(View.GONE);
				holder.dataValueTextView3.setVisibility(View.VISIBLE);
			} else {
				// For a null or unknown parameter, the three value views keep whatever visibility
				// the recycled row had, and the background stays 0.
				delimiter = ", ";
			}
			
			holder.dataValueLinearLayout.setBackgroundColor(bg_color);

			// 抵抗
			String resistanceValueString = (String)entry.optionMap.get("$ResistanceValueText");
			// The text is written even when the view is GONE; a missing value shows the
			// placeholder in the dim colour.
			if (FenvaDorUtil.isNullOrNone(resistanceValueString)) {
				holder.dataValueTextView1.setTextColor(list_no_text_color);

				holder.dataValueTextView1.setText(noValueText);
			} else {
				holder.dataValueTextView1.setTextColor(data_text_color);

				holder.dataValueTextView1.setText(resistanceValueString);
			}

			// 電圧
			String voltageValueString = (String)entry.optionMap.get("$VoltageValueText");
			if (FenvaDorUtil.isNullOrNone(voltageValueString)) {
				holder.dataValueTextView2.setTextColor(list_no_text_color);

				holder.dataValueTextView2.setText(noValueText);
			} else {
				holder.dataValueTextView2.setTextColor(data_text_color);

				holder.dataValueTextView2.setText(voltageValueString);
			}
			
			// Reuses the builder for the temperature text. With ", " and "25" it shows ", 25"; a
			// null temperature appends the word "null".
			dateString.setLength(0);
			dateString.append(delimiter).append(entry.optionMap.get("$TemperatureValueText"));
			holder.dataValueTextView3.setText(dateString.toString());
			

			holder.dataNoteEditImageButton.setVisibility(View.VISIBLE);

			String comment = (String)entry.optionMap.get("comment");
			if (FenvaDorUtil.isNullOrNone(comment)) {
				holder.dataNoteEditImageButton.setImageResource(R.drawable.no_note_icon);
			} else {
				holder.dataNoteEditImageButton.setImageResource(R.drawable.note_icon);
			}

			// The entry is stored in the button's tag and read back on click, so a recycled button
			// reports the entry of its latest bind.
			holder.dataNoteEditImageButton.setTag(entry);
			holder.dataNoteEditImageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					KeyValueEntry entry = (KeyValueEntry)view.getTag();

					taskCompleted("TASK_MODE_LIST_ITEM_SELECTED", entry, "note");
				}
			});
			
		} else {
			// 測定データなし

			if ("all".equals(parameter)) {
				// In rows without data, the date line is kept only for "all" and unknown
				// parameters. Every other case shows value view 1, because that view carries the
				// no-measurement text.
				holder.dataDateTextView.setVisibility(View.VISIBLE);

				holder.dataValueTextView1.setVisibility(View.VISIBLE);
				holder.dataValueTextView2.setVisibility(View.VISIBLE);
				holder.dataValueTextView3.setVisibility(View.VISIBLE);
			} else if ("resistance".equals(parameter)) {
				holder.dataDateTextView.setVisibility(View.GONE);

				holder.dataValueTextView1.setVisibility(View.VISIBLE);
				holder.dataValueTextView2.setVisibility(View.GONE);
				holder.dataValueTextView3.setVisibility(View.GONE);
			} else if ("voltage".equals(parameter)) {
				holder.dataDateTextView.setVisibility(View.GONE);

				holder.dataValueTextView1.setVisibility(View.VISIBLE);
				holder.dataValueTextView2.setVisibility(View.GONE);
				holder.dataValueTextView3.setVisibility(View.GONE);
			} else if ("temperature".equals(parameter)) {
				holder.dataDateTextView.setVisibility(View.GONE);

				holder.dataValueTextView1.setVisibility(View.VISIBLE);
				holder.dataValueTextView2.setVisibility(View.GONE);
				holder.dataValueTextView3.setVisibility(View.GONE);
			} else {
				holder.dataDateTextView.setVisibility(View.VISIBLE);

				holder.dataValueTextView1.setVisibility(View.VISIBLE);
				holder.dataValueTextView2.setVisibility(View.VISIBLE);
				holder.dataValueTextView3.setVisibility(View.VISIBLE);
			}
			
			// Clears the status colour and the selection marker that a recycled measured row may
			// still carry.
			holder.dataValueLinearLayout.setBackgroundColor(Color.TRANSPARENT);
			
			holder.dataSelectedImageView.setVisibility(View.INVISIBLE);
			holder.dataDateTextView.setText("");

			holder.dataValueTextView1.setTextColor(list_no_text_color);
			holder.dataValueTextView1.setText(noMeasureText);
			holder.dataValueTextView2.setText("");
			holder.dataValueTextView3.setText("");
			
			// Hidden so that no note can be opened from a row without data.
			holder.dataNoteEditImageButton.setVisibility(View.INVISIBLE);
		}
		
	}

	/**
	 * Builds a new map with TASK_MODE, RESULT (the entry) and URI for each call; nothing is sent
	 * when task is null.
	 */
	public void taskCompleted(String mode, KeyValueEntry entry, String uri) {
		if (task != null) {
			Map<String, Object> m = new HashMap<String, Object>();
			m.put("TASK_MODE", mode);
			m.put("RESULT", entry);
			m.put("URI", uri);
			task.taskCompleted(m);
		}
	}

}
