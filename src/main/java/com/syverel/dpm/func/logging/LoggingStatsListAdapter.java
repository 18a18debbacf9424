/*
 * Fills each statistics row from the LoggingData stored under "$LoggingData" in the entry's
 * optionMap. A row shows the current value, average, max and min with units, and the times of max
 * and min. Device and note controls are hidden. Tapping the colour button reports the row's entry
 * through taskCompleted with mode "TASK_MODE_LIST_ITEM_SELECTED" and "color".
 */
package com.syverel.dpm.func.logging;

import android.content.Context;
import android.view.View;

import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.task.TaskCompleteListener;

import java.util.List;

public class LoggingStatsListAdapter extends LoggingDataListAdapter {

    public LoggingStatsListAdapter(Context context, int resId, List<KeyValueEntry> data, TaskCompleteListener taskCompleteListener) {
        super(context, resId, data, taskCompleteListener);
    }

    @Override
    protected void initView(ViewHolder vh, KeyValueEntry entry) {

        // 統計タブ
        final LoggingData loggingData = (LoggingData) entry.optionMap.get("$LoggingData");
        vh.deviceLinearLayout.setVisibility(View.GONE);
        vh.dataColorImageButton.setBackgroundColor(loggingData.getColor());
        // The click handler reads the entry from the tag rather than capturing it, so a recycled
        // row reports the entry it currently shows.
        vh.dataColorImageButton.setTag(entry);
        vh.dataColorImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                KeyValueEntry currentItem = (KeyValueEntry) view.getTag();
                taskCompleted("TASK_MODE_LIST_ITEM_SELECTED", currentItem, "color");
            }
        });
        // In "last" mode the newest sample is shown: with 10 values the index is 10 - 1 = 9. Any
        // other mode uses getValue() and getUnit().
        if ("last".equals(mode)) {
            int index = loggingData.getValuesCount() - 1;
            vh.dataLabelTextView.setText(loggingData.getValueByIndex(index));
            vh.dataUnitTextView.setText(loggingData.getUnit(index));
        } else {
            vh.dataLabelTextView.setText(loggingData.getValue());
            vh.dataUnitTextView.setText(loggingData.getUnit());
        }
        vh.dataNoteEditImageButton.setVisibility(View.GONE);
        vh.dataAverageValueTextView.setText(loggingData.getAverageValue());
        vh.dataMaxValueTextView.setText(loggingData.getMaxValue());
        vh.dataMinValueTextView.setText(loggingData.getMinValue());
        vh.dataAverageUnitTextView.setText(loggingData.getAverageUnit());
        vh.dataMaxUnitTextView.setText(loggingData.getMaxUnit());
        vh.dataMinUnitTextView.setText(loggingData.getMinUnit());
        vh.dataMaxDateTimeTextView.setText(loggingData.getMaxDateTime());
        vh.dataMinDateTimeTextView.setText(loggingData.getMinDateTime());
    }
}
