/*
 * Variant of the ground fault input fragment that hides the Voc input box, binds the series count
 * field to its target key, and shows the activity's current series-count result.
 */
package com.syverel.dpm.func.groundfault;

import android.view.View;

import com.syverel.dpm.R;

public class GroundFaultSeriesCountFragment extends GroundFaultInputFragment {
    @Override
    protected void initView(View view) {
        super.initView(view);
        view.findViewById(R.id.GroundFaultVocInputBox).setVisibility(View.GONE);
        initClickEvent(view, R.id.GroundFaultSeriesCountTextView, GroundFaultUtil.GROUND_FAULT_TARGET_SERIES_COUNT, "series_count");
        setSeriesCountResult(view, activity.getSeriesCountResult(), activity.seriesCount, activity.side);
    }
}
