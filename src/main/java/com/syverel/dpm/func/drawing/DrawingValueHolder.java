/*
 * Holds references to one row's checkbox, drawing layout and four text views (number, value, unit,
 * comment), so callers can reach them without repeated lookups. createHolder fills every field
 * from a given row view.
 */
package com.syverel.dpm.func.drawing;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.syverel.dpm.R;

class DrawingValueHolder {

    public CheckBox dataCheckBox;

    public View dataDrawingLinearLayout;

    public TextView dataNumberTextView;

    public TextView dataValueTextView;

    public TextView dataUnitTextView;

    public TextView dataCommentTextView;

    /**
     * Looks each widget up by id in convertView. A missing id leaves that field null, and a widget
     * of another type makes its cast throw ClassCastException.
     */
    public static DrawingValueHolder createHolder(View convertView) {
        DrawingValueHolder holder = new DrawingValueHolder();
        holder.dataCheckBox = (CheckBox) convertView.findViewById(R.id.DataCheckBox);
        holder.dataDrawingLinearLayout = convertView.findViewById(R.id.DataDrawingLinearLayout);
        holder.dataNumberTextView = (TextView) convertView.findViewById(R.id.DataNumberTextView);
        holder.dataValueTextView = (TextView) convertView.findViewById(R.id.DataValueTextView);
        holder.dataUnitTextView = (TextView) convertView.findViewById(R.id.DataUnitTextView);
        holder.dataCommentTextView = (TextView) convertView.findViewById(R.id.DataCommentTextView);

        return holder;
    }
}
