/*
 * Caches the child views of one vector row so they are looked up once rather than on every bind.
 * createHolder fills a fresh holder from the given row view. The fields form two parallel groups,
 * the measured data side and the comparison side, each with a color layout and button, a
 * separator, a value layout, value text and unit text.
 */
package com.syverel.dpm.func.vector;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.syverel.dpm.R;

/**
 * A field stays null if the given view lacks the matching ID, since findViewById returns null
 * then.
 */
class VectorValueHolder {
    public TextView data1TextView;
    public TextView data2TextView;
    public View dataValueLinearLayout;
    public View dataComparisonValueLinearLayout;
    public View dataColorLinearLayout;
    public View dataSeparatorView;
    public ImageButton dataColorImageButton;
    public TextView dataValueTextView;
    public TextView dataValueUnitTextView;
    public View dataComparisonColorLinearLayout;
    public ImageButton dataComparisonColorImageButton;
    public View dataComparisonSeparatorView;
    public TextView dataComparisonTextView;
    public TextView dataComparisonUnitTextView;

    /**
     * The casts to TextView and ImageButton need the layout to use those widget types; any other
     * type throws ClassCastException.
     */
    public static VectorValueHolder createHolder(View view) {
        VectorValueHolder holder = new VectorValueHolder();
        holder.data1TextView = (TextView) view.findViewById(R.id.Data1TextView);
        holder.data2TextView = (TextView) view.findViewById(R.id.Data2TextView);
        holder.dataSeparatorView = view.findViewById(R.id.DataSeparatorView);
        holder.dataColorLinearLayout = view.findViewById(R.id.DataColorLinearLayout);
        holder.dataColorImageButton = (ImageButton) view.findViewById(R.id.DataColorImageButton);
        holder.dataValueLinearLayout = view.findViewById(R.id.DataValueLinearLayout);
        holder.dataValueTextView = (TextView) view.findViewById(R.id.DataValueTextView);
        holder.dataValueUnitTextView = (TextView) view.findViewById(R.id.DataValueUnitTextView);

        holder.dataComparisonColorLinearLayout = view.findViewById(R.id.DataComparisonColorLinearLayout);
        holder.dataComparisonColorImageButton = (ImageButton) view.findViewById(R.id.DataComparisonColorImageButton);
        holder.dataComparisonSeparatorView = view.findViewById(R.id.DataComparisonSeparatorView);
        holder.dataComparisonValueLinearLayout = view.findViewById(R.id.DataComparisonValueLinearLayout);
        holder.dataComparisonTextView = (TextView) view.findViewById(R.id.DataComparisonTextView);
        holder.dataComparisonUnitTextView = (TextView) view.findViewById(R.id.DataComparisonUnitTextView);
        return holder;
    }
}
