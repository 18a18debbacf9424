/*
 * Caches the child views of a single harmonic value cell: the degree label and the value and
 * content groups with their text and unit views. createHolder looks them up once so a caller can
 * update them later without searching again. A missing ID leaves its field null, and a wrong view
 * type under a TextView ID throws ClassCastException.
 */
package com.syverel.dpm.func.harmonic;

import android.view.View;
import android.widget.TextView;

import com.syverel.dpm.R;

class HarmonicValueHolder {

    public TextView dataDegreeTextView;
    public View dataValueLinearLayout;
    public TextView dataValueTextView;
    public TextView dataValueUnitTextView;
    public View dataContentLinearLayout;
    public TextView dataContentTextView;
    public TextView dataContentUnitTextView;

    public static HarmonicValueHolder createHolder(View view) {
        HarmonicValueHolder holder = new HarmonicValueHolder();

        holder.dataDegreeTextView = (TextView)view.findViewById(R.id.DataDegreeTextView);
        holder.dataValueLinearLayout = view.findViewById(R.id.DataValueLinearLayout);
        holder.dataValueTextView = (TextView)view.findViewById(R.id.DataValueTextView);
        holder.dataValueUnitTextView = (TextView)view.findViewById(R.id.DataValueUnitTextView);
        holder.dataContentLinearLayout = view.findViewById(R.id.DataContentLinearLayout);
        holder.dataContentTextView = (TextView)view.findViewById(R.id.DataContentTextView);
        holder.dataContentUnitTextView = (TextView)view.findViewById(R.id.DataContentUnitTextView);

        return holder;
    }

}
