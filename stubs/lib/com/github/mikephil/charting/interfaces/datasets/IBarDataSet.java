// Stand-in for MPAndroidChart (not served by any registry): only the members this app calls.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.BarEntry;

/** What a bar chart reads from a bar data set. */
public interface IBarDataSet extends IDataSet<BarEntry> {
    /** Names of the colours, shown in the legend; null when none were given. */
    String[] getStackLabels();
}
