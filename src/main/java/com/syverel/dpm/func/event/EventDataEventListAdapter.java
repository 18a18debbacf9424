/*
 * Renders event rows for a list, reusing inflated row views through a ViewHolder kept in the
 * view's tag. Each row shows its number, the in/max/out times from the event map, the value text
 * and the unit. The row is highlighted when its entry is selected. Min or max is labelled from the
 * inequality given at construction, and simple view mode hides the max and out blocks.
 */
package com.syverel.dpm.func.event;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.adapter.KeyValueEntryArrayAdapter;
import com.syverel.dpm.R;

import java.util.List;

public class EventDataEventListAdapter extends KeyValueEntryArrayAdapter {

    protected int viewResourceId = -1;
    protected LayoutInflater inflater = null;
    protected String viewMode = "EVENT_VIEW_MODE_ADVANCE";
    /**
     * Read once from resources in the constructor and used for selected rows.
     */
    private int highLightColor;
    /**
     * Fixed at construction: inequality text without ">" gives the "min" label, and text with ">"
     * gives "max".
     */
    private boolean isLessThan;

    public EventDataEventListAdapter(Context context, int viewResourceId, String inequality, List<KeyValueEntry> items) {
        super(context, viewResourceId, items);
        this.viewResourceId = viewResourceId;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        highLightColor = ContextCompat.getColor(context, R.color.data_highlight_bg_color);
        isLessThan = !inequality.contains(">");
    }

    protected static class ViewHolder {
        public View dataLinearLayout;
        public View dataInLinearLayout;
        public View dataMaxLinearLayout;
        public View dataOutLinearLayout;

        public TextView dataIndexTextView;
        public TextView dataMaxMinLabelTextView;
        public TextView dataInTextView;
        public TextView dataMaxTextView;
        public TextView dataOutTextView;
        public TextView dataValueTextView;
        public TextView dataUnitTextView;
    }

    /**
     * Looks up each child view once per newly inflated row, so recycled rows skip the findViewById
     * calls.
     */
    protected ViewHolder initViewHolder(View convertView) {
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.dataLinearLayout = convertView.findViewById(R.id.DataLinearLayout);
        viewHolder.dataInLinearLayout = convertView.findViewById(R.id.DataInLinearLayout);
        viewHolder.dataMaxLinearLayout = convertView.findViewById(R.id.DataMaxLinearLayout);
        viewHolder.dataOutLinearLayout = convertView.findViewById(R.id.DataOutLinearLayout);
        viewHolder.dataIndexTextView = (TextView)convertView.findViewById(R.id.DataIndexTextView);
        viewHolder.dataMaxMinLabelTextView = (TextView)convertView.findViewById(R.id.DataMaxMinLabelTextView);
        viewHolder.dataInTextView = (TextView)convertView.findViewById(R.id.DataInTextView);
        viewHolder.dataMaxTextView = (TextView)convertView.findViewById(R.id.DataMaxTextView);
        viewHolder.dataOutTextView = (TextView)convertView.findViewById(R.id.DataOutTextView);
        viewHolder.dataValueTextView = (TextView)convertView.findViewById(R.id.DataValueTextView);
        viewHolder.dataUnitTextView = (TextView)convertView.findViewById(R.id.DataUnitTextView);
        return viewHolder;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;

        // A null convertView means a fresh row; otherwise the holder stored in its tag is reused.
        if (convertView == null) {
            convertView = inflater.inflate(this.viewResourceId, null);
            viewHolder = initViewHolder(convertView);
            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Reads the entry at this position from the superclass's items list.
        initView(viewHolder, items.get(position), position);

        return convertView;
    }

    protected void initView(final ViewHolder viewHolder, KeyValueEntry kve, int position) {

        Log.v("HOGE", "initView(" + viewHolder + ", " + kve + ", " + position + ")");

        // Both branches set the background, because a recycled row would otherwise keep the
        // previous row's highlight.
        if(kve.isSelected) {
            viewHolder.dataLinearLayout.setBackgroundColor(highLightColor);
        } else {
            viewHolder.dataLinearLayout.setBackgroundColor(Color.TRANSPARENT);
        }

        if(isLessThan) {
            viewHolder.dataMaxMinLabelTextView.setText(R.string.common_min);
        } else {
            viewHolder.dataMaxMinLabelTextView.setText(R.string.common_max);
        }

        // Only the exact simple-mode string hides the blocks; any other value, including null,
        // shows them.
        if ("EVENT_VIEW_MODE_SIMPLE".equals(viewMode)) {
            viewHolder.dataMaxLinearLayout.setVisibility(View.GONE);
            viewHolder.dataOutLinearLayout.setVisibility(View.GONE);
        }
        else {
            viewHolder.dataMaxLinearLayout.setVisibility(View.VISIBLE);
            viewHolder.dataOutLinearLayout.setVisibility(View.VISIBLE);
        }

        viewHolder.dataIndexTextView.setText(kve.key);
        viewHolder.dataInTextView.setText(EventUtil.getDateTime(kve.optionMap, "in", true));
        viewHolder.dataMaxTextView.setText(EventUtil.getDateTime(kve.optionMap, "time", true));
        viewHolder.dataOutTextView.setText(EventUtil.getDateTime(kve.optionMap, "out", true));
        // Value is "over" followed by "value", each only if present; the unit goes into its own
        // view rather than being appended.
        String valueText = "";
        if(kve.optionMap.get("over") != null) {
            valueText = valueText + (String)kve.optionMap.get("over");
        }
        if(kve.optionMap.get("value") != null) {
            valueText = valueText + kve.optionMap.get("value");
        }
        viewHolder.dataValueTextView.setText(valueText);
        viewHolder.dataUnitTextView.setText(EventUtil.getUnitText(kve.optionMap));
    }

    /**
     * Stores the mode and redraws every row so initView applies it.
     */
    public void setViewMode(String viewMode) {
        this.viewMode = viewMode;
        notifyDataSetChanged();
    }
}
