/*
 * Binds battery-profile KeyValueEntry rows into a list, reusing row views through a ViewHolder
 * kept in each view's tag. Each row reads its values from entry.optionMap. Rows whose "prof_exist"
 * is not "true" show only a no-profile label; the others show location, device, battery and memory
 * numbers in one of three layouts chosen by parameter. Checkbox and edit-button clicks do no work
 * themselves: they report the entry to the TaskCompleteListener given to the constructor, with
 * TASK_MODE_LIST_ITEM_SELECTED and URI "selected" or "edit". showCheckBox, showDataEdit and
 * parameter are read at bind time, so a change affects only views bound afterwards.
 */
package com.syverel.dpm.func.battery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.adapter.KeyValueEntryArrayAdapter;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.R;
import com.syverel.dpm.dao.MeasurementData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BatteryProfileListAdapter extends KeyValueEntryArrayAdapter {

    /**
     * Null, or any unmatched value, selects the start/end range layout; "all" and
     * "location_info_battery_num" select the other two.
     */
    protected String parameter = null;
    /**
     * While false, no row offers a checkbox, so nothing can be selected from this list.
     */
    private boolean showCheckBox = false;
    private boolean showDataEdit = false;
    protected int viewResourceId;
    protected TaskCompleteListener task;
    protected MeasurementData measurementData;
    protected LayoutInflater inflater;

    public BatteryProfileListAdapter(Context context, int viewResourceId, List<KeyValueEntry> list,
                                     TaskCompleteListener task, MeasurementData measurementData) {
        super(context, viewResourceId, list);
        this.viewResourceId = viewResourceId;
        this.task = task;
        this.measurementData = measurementData;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    protected void setParameter(String parameter) {
        this.parameter = parameter;
    }

    public void setShowCheckBox(boolean showCheckBox) {
        this.showCheckBox = showCheckBox;
    }

    public void setShowDataEdit(boolean showDataEdit) {
        this.showDataEdit = showDataEdit;
    }

    /**
     * Looks up every row widget once per inflated view; a layout lacking one of these ids leaves
     * that field null.
     */
    protected ViewHolder initViewHolder(View view) {
        ViewHolder holder = new ViewHolder();
        holder.dataNumberTextView = (TextView)view.findViewById(R.id.DataNumberTextView);
        holder.dataNumberCheckBox = (CheckBox)view.findViewById(R.id.DataNumberCheckBox);
        holder.dataProfileLinerLayout = view.findViewById(R.id.DataProfileLinerLayout);
        holder.dataLocationInfoLinearLayout = view.findViewById(R.id.DataLocationInfoLinearLayout);
        holder.dataLocationInfoValueTextView = (TextView)view.findViewById(R.id.DataLocationInfoValueTextView);
        holder.dataDeviceInfoLinearLayout = view.findViewById(R.id.DataDeviceInfoLinearLayout);
        holder.dataDeviceInfoValueTextView = (TextView)view.findViewById(R.id.DataDeviceInfoValueTextView);
        holder.dataBatteryNumberLinearLayout = view.findViewById(R.id.DataBatteryNumberLinearLayout);
        holder.dataBatteryNumberStartValueTextView = (TextView)view.findViewById(R.id.DataBatteryNumberStartValueTextView);
        holder.dataBatteryNumberDividerTextView = (TextView)view.findViewById(R.id.DataBatteryNumberDividerTextView);
        holder.dataBatteryNumberEndValueTextView = (TextView)view.findViewById(R.id.DataBatteryNumberEndValueTextView);
        holder.dataMemoryNumberLinearLayout = view.findViewById(R.id.DataMemoryNumberLinearLayout);
        holder.dataMemoryNumberLabelTextView = (TextView)view.findViewById(R.id.DataMemoryNumberLabelTextView);
        holder.dataMemoryNumberStartValueTextView = (TextView)view.findViewById(R.id.DataMemoryNumberStartValueTextView);
        holder.dataMemoryNumberDividerTextView = (TextView)view.findViewById(R.id.DataMemoryNumberDividerTextView);
        holder.dataMemoryNumberEndValueTextView = (TextView)view.findViewById(R.id.DataMemoryNumberEndValueTextView);
        holder.dataNoProfileTextView = (TextView)view.findViewById(R.id.DataNoProfileTextView);
        holder.dataEditImageButton = (ImageButton)view.findViewById(R.id.DataEditImageButton);
        return holder;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View result = convertView;
        // A new view is inflated only when no recycled view is offered; a recycled view already
        // carries its holder in the tag.
        if (result == null) {
            result = inflater.inflate(viewResourceId, null);
            holder = initViewHolder(result);
            result.setTag(holder);
        } else {
            holder = (ViewHolder)result.getTag();
        }
        // initView sets every visibility, text and listener it touches on each bind, because a
        // recycled view still shows the previous row's state.
        initView(holder, items.get(position));
        return result;
    }

    /**
     * Upper-cases the unit and appends the number, skipping null parts; both null gives "". For
     * example, memory_unit "m" and getNumberText returning "5" become concatMemory("m",
     * concatMemory(".", "5")) = "M.5".
     */
    private String concatMemory(String baseMemoryUnit, String baseNumber) {
      StringBuilder sb = new StringBuilder();
      if (baseMemoryUnit != null) {
        sb.append(baseMemoryUnit.toUpperCase());
      }
      if (baseNumber != null) {
        sb.append(baseNumber);
      }
      return sb.toString();
    }

    protected void initView(ViewHolder holder, final KeyValueEntry entry) {
        holder.dataNumberTextView.setText(entry.value);
        // String.valueOf accepts a Boolean true or the string "true"; a missing key becomes "null"
        // and the row is treated as having no profile.
        boolean isProfileExist = "true".equals(String.valueOf(entry.optionMap.get("prof_exist")));
        // The entry is stored as the tag on each bind, so the click listener reads the row's
        // current entry from the view rather than a captured one.
        holder.dataNumberCheckBox.setTag(entry);
        if (isProfileExist) {
          holder.dataProfileLinerLayout.setVisibility(View.VISIBLE);
          holder.dataNoProfileTextView.setVisibility(View.GONE);
          if (showCheckBox) {
            holder.dataNumberCheckBox.setVisibility(View.VISIBLE);
            holder.dataNumberCheckBox.setChecked(entry.isSelected);
            holder.dataNumberCheckBox.setOnClickListener(new OnClickListener() {
              @Override
              public void onClick(View v) {
                KeyValueEntry innerEntry = (KeyValueEntry)v.getTag();
                // The model's isSelected flag is flipped before the listener hears of it, so the
                // checkbox and the entry stay in step.
                innerEntry.isSelected = !innerEntry.isSelected;
                Map map = new HashMap();
                map.put("TASK_MODE", "TASK_MODE_LIST_ITEM_SELECTED");
                map.put("RESULT", innerEntry);
                map.put("URI", "selected");
                task.taskCompleted(map);
              }
            });
          } else {
            holder.dataNumberCheckBox.setChecked(false);
            holder.dataNumberCheckBox.setVisibility(View.GONE);
          }
          holder.dataLocationInfoValueTextView.setText((String)entry.optionMap.get("location_info"));
          // position_info is used only when location_info is null; otherwise location_info stays.
          if (entry.optionMap.get("position_info") != null && entry.optionMap.get("location_info") == null) {
            holder.dataLocationInfoValueTextView.setText((String)entry.optionMap.get("position_info"));
          }
          holder.dataDeviceInfoValueTextView.setText((String)entry.optionMap.get("device_info"));

          // In "all", the device and memory rows show and the dividers and memory end are
          // INVISIBLE but keep their space. Battery start shows battery_num, battery end shows
          // unit plus "." plus d_num, and memory start shows prof_num under the table-number
          // label. String.valueOf turns a missing value into "null" before getNumberText.
          if ("all".equals(parameter)) {
            holder.dataDeviceInfoLinearLayout.setVisibility(View.VISIBLE);
            holder.dataMemoryNumberLinearLayout.setVisibility(View.VISIBLE);

            holder.dataBatteryNumberDividerTextView.setVisibility(View.INVISIBLE);
            holder.dataMemoryNumberDividerTextView.setVisibility(View.INVISIBLE);
            holder.dataMemoryNumberEndValueTextView.setVisibility(View.INVISIBLE);

            holder.dataMemoryNumberLabelTextView.setText(R.string.function_battery_profile_table_no);
            holder.dataBatteryNumberStartValueTextView.setText(BatteryUtil.getNumberText(String.valueOf(entry.optionMap.get("battery_num"))));
            holder.dataBatteryNumberEndValueTextView.setText(
              concatMemory((String)entry.optionMap.get("memory_unit"),
              concatMemory(".", BatteryUtil.getNumberText(String.valueOf(entry.optionMap.get("d_num"))))));
            holder.dataMemoryNumberStartValueTextView.setText(BatteryUtil.getNumberText(String.valueOf(entry.optionMap.get("prof_num"))));
          } else if ("location_info_battery_num".equals(parameter)) {
            holder.dataDeviceInfoLinearLayout.setVisibility(View.GONE);
            holder.dataMemoryNumberLinearLayout.setVisibility(View.GONE);

            holder.dataBatteryNumberDividerTextView.setVisibility(View.INVISIBLE);
            holder.dataMemoryNumberDividerTextView.setVisibility(View.INVISIBLE);
            holder.dataMemoryNumberEndValueTextView.setVisibility(View.INVISIBLE);

            holder.dataMemoryNumberLabelTextView.setText(R.string.function_battery_profile_table_no);
            holder.dataBatteryNumberStartValueTextView.setText(BatteryUtil.getNumberText(String.valueOf(entry.optionMap.get("battery_num"))));
            holder.dataBatteryNumberEndValueTextView.setText(
              concatMemory((String)entry.optionMap.get("memory_unit"),
              concatMemory(".", BatteryUtil.getNumberText(String.valueOf(entry.optionMap.get("d_num"))))));
            holder.dataMemoryNumberStartValueTextView.setText(BatteryUtil.getNumberText(String.valueOf(entry.optionMap.get("prof_num"))));
          } else {
            holder.dataDeviceInfoLinearLayout.setVisibility(View.VISIBLE);
            holder.dataMemoryNumberLinearLayout.setVisibility(View.VISIBLE);

            holder.dataBatteryNumberDividerTextView.setVisibility(View.VISIBLE);
            holder.dataMemoryNumberDividerTextView.setVisibility(View.VISIBLE);
            holder.dataMemoryNumberEndValueTextView.setVisibility(View.VISIBLE);

            holder.dataMemoryNumberLabelTextView.setText(R.string.function_battery_profile_memory_number_label);
            holder.dataBatteryNumberStartValueTextView.setText(BatteryUtil.getNumberText((String)entry.optionMap.get("battery_num_start")));
            holder.dataBatteryNumberEndValueTextView.setText(BatteryUtil.getNumberText((String)entry.optionMap.get("battery_num_end")));
            holder.dataMemoryNumberStartValueTextView.setText(
              concatMemory((String)entry.optionMap.get("memory_unit"),
              concatMemory(".", BatteryUtil.getNumberText((String)entry.optionMap.get("memory_num_start")))));
            holder.dataMemoryNumberEndValueTextView.setText(BatteryUtil.getNumberText(BatteryUtil.getMemoryNumEnd(entry.optionMap)));
          }
        } else {
          // Rows without a profile lose the click listener and are unchecked and hidden, so they
          // can never be selected.
          holder.dataProfileLinerLayout.setVisibility(View.GONE);
          holder.dataNoProfileTextView.setVisibility(View.VISIBLE);

          holder.dataNumberCheckBox.setOnClickListener(null);
          holder.dataNumberCheckBox.setChecked(false);
          holder.dataNumberCheckBox.setVisibility(View.GONE);
        }
        // The tag is stored as well, for the same recycled-view reason as the checkbox.
        if (showDataEdit) {
          holder.dataEditImageButton.setTag(entry);
          holder.dataEditImageButton.setVisibility(View.VISIBLE);
          holder.dataEditImageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            KeyValueEntry innerEntry = (KeyValueEntry)v.getTag();
            Map map = new HashMap();
            map.put("TASK_MODE", "TASK_MODE_LIST_ITEM_SELECTED");
            map.put("RESULT", innerEntry);
            map.put("URI", "edit");
            task.taskCompleted(map);
            }
          });
        } else {
          // INVISIBLE rather than GONE, so the row keeps its space for the button.
          holder.dataEditImageButton.setVisibility(View.INVISIBLE);
          holder.dataEditImageButton.setOnClickListener(null);
        }
    }

    /**
     * Sends the same three-key map as the click listeners, but does nothing when no listener was
     * given.
     */
    public void taskCompleted(String task_mode, KeyValueEntry entry, String uri) {
      if (task != null) {
        Map map = new HashMap();
        map.put("TASK_MODE", task_mode);
        map.put("RESULT", entry);
        map.put("URI", uri);
        task.taskCompleted(map);
      }
    }

    /**
     * Holds the widgets of one row layout; each field is filled once in initViewHolder and reused
     * on every rebind of that view.
     */
    protected static class ViewHolder {
        public TextView dataNumberTextView = null;
        public CheckBox dataNumberCheckBox = null;

        public View dataLocationInfoLinearLayout = null;
        public View dataDeviceInfoLinearLayout = null;
        public View dataBatteryNumberLinearLayout = null;
        public View dataMemoryNumberLinearLayout = null;
        public View dataProfileLinerLayout = null;
        public TextView dataLocationInfoValueTextView = null;
        public TextView dataDeviceInfoValueTextView = null;
        public TextView dataBatteryNumberStartValueTextView = null;
        public TextView dataBatteryNumberDividerTextView = null;
        public TextView dataBatteryNumberEndValueTextView = null;
        public TextView dataMemoryNumberLabelTextView = null;
        public TextView dataMemoryNumberStartValueTextView = null;
        public TextView dataMemoryNumberDividerTextView = null;
        public TextView dataMemoryNumberEndValueTextView = null;
        public TextView dataNoProfileTextView = null;

        public ImageButton dataEditImageButton = null;
    }

}
