/*
 * Caches the child views of a row that shows three harmonic value cells side by side. Array index
 * 0, 1 and 2 holds the views whose layout IDs end in 1, 2 and 3, so a caller can fill cell i by
 * indexing every array with the same i. createHolder does all lookups once, and later updates only
 * touch the stored references.
 */
package com.syverel.dpm.func.harmonic;

import android.view.View;
import android.widget.TextView;

import com.syverel.dpm.R;

class HarmonicValue3Holder {

    /**
     * Every array has exactly three slots, so any index outside 0 to 2 throws
     * ArrayIndexOutOfBoundsException.
     */
    public View[] dataLinearLayout = new View[3];
    public TextView[] dataDegreeTextView = new TextView[3];
    public View[] dataValueLinearLayout = new View[3];
    public TextView[] dataValueTextView = new TextView[3];
    public TextView[] dataValueUnitTextView = new TextView[3];
    public View[] dataContentLinearLayout = new View[3];
    public TextView[] dataContentTextView = new TextView[3];
    public TextView[] dataContentUnitTextView = new TextView[3];

    /**
     * Each cell has a container, a degree label, and value and content groups, each group with
     * text and unit views. An ID missing from the view leaves its slot null, and a non-TextView
     * under a TextView ID throws ClassCastException.
     */
    public static HarmonicValue3Holder createHolder(View view) {
        HarmonicValue3Holder holder = new HarmonicValue3Holder();

        // Slot 0 is filled from the IDs ending in 1; the following blocks fill slots 1 and 2 the
        // same way.
        holder.dataLinearLayout[0] = view.findViewById(R.id.DataLinearLayout1);
        holder.dataDegreeTextView[0] = (TextView)view.findViewById(R.id.DataDegreeTextView1);
        holder.dataValueLinearLayout[0] = view.findViewById(R.id.DataValueLinearLayout1);
        holder.dataValueTextView[0] = (TextView)view.findViewById(R.id.DataValueTextView1);
        holder.dataValueUnitTextView[0] = (TextView)view.findViewById(R.id.DataValueUnitTextView1);
        holder.dataContentLinearLayout[0] = view.findViewById(R.id.DataContentLinearLayout1);
        holder.dataContentTextView[0] = (TextView)view.findViewById(R.id.DataContentTextView1);
        holder.dataContentUnitTextView[0] = (TextView)view.findViewById(R.id.DataContentUnitTextView1);

        holder.dataLinearLayout[1] = view.findViewById(R.id.DataLinearLayout2);
        holder.dataDegreeTextView[1] = (TextView)view.findViewById(R.id.DataDegreeTextView2);
        holder.dataValueLinearLayout[1] = view.findViewById(R.id.DataValueLinearLayout2);
        holder.dataValueTextView[1] = (TextView)view.findViewById(R.id.DataValueTextView2);
        holder.dataValueUnitTextView[1] = (TextView)view.findViewById(R.id.DataValueUnitTextView2);
        holder.dataContentLinearLayout[1] = view.findViewById(R.id.DataContentLinearLayout2);
        holder.dataContentTextView[1] = (TextView)view.findViewById(R.id.DataContentTextView2);
        holder.dataContentUnitTextView[1] = (TextView)view.findViewById(R.id.DataContentUnitTextView2);

        holder.dataLinearLayout[2] = view.findViewById(R.id.DataLinearLayout3);
        holder.dataDegreeTextView[2] = (TextView)view.findViewById(R.id.DataDegreeTextView3);
        holder.dataValueLinearLayout[2] = view.findViewById(R.id.DataValueLinearLayout3);
        holder.dataValueTextView[2] = (TextView)view.findViewById(R.id.DataValueTextView3);
        holder.dataValueUnitTextView[2] = (TextView)view.findViewById(R.id.DataValueUnitTextView3);
        holder.dataContentLinearLayout[2] = view.findViewById(R.id.DataContentLinearLayout3);
        holder.dataContentTextView[2] = (TextView)view.findViewById(R.id.DataContentTextView3);
        holder.dataContentUnitTextView[2] = (TextView)view.findViewById(R.id.DataContentUnitTextView3);

        return holder;
    }

}
