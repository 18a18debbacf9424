/*
 * Holds the checkbox, row container, and the number, value and unit text views of one list row.
 * createHolder finds each of them once from the row layout, so callers can keep the references
 * instead of searching the view tree again.
 */
package com.syverel.dpm.func.lux;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.syverel.dpm.R;

class LuxValueHolder {
    public CheckBox dataCheckBox;
    public View dataLuxLinearLayout;
    public TextView dataNumberTextView;
    public TextView dataValueTextView;
    public TextView dataUnitTextView;

    /**
     * findViewById returns null for an ID that is not in itemLayout, which leaves that field null.
     */
    public static LuxValueHolder createHolder(View itemLayout){
        LuxValueHolder holder = new LuxValueHolder();

        holder.dataCheckBox = (CheckBox) itemLayout.findViewById(R.id.DataCheckBox);
        holder.dataLuxLinearLayout = (View) itemLayout.findViewById(R.id.DataLuxLinearLayout);
        holder.dataNumberTextView = (TextView) itemLayout.findViewById(R.id.DataNumberTextView);
        holder.dataValueTextView = (TextView) itemLayout.findViewById(R.id.DataValueTextView);
        holder.dataUnitTextView = (TextView) itemLayout.findViewById(R.id.DataUnitTextView);

        return holder;
    }
}
