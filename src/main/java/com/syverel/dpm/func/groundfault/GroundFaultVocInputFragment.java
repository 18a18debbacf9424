/*
 * Reuses the ground-fault input sheet for open-circuit voltage entry: it hides the series-count
 * box, binds the Voc and elapsed-years fields to their targets, and shows the activity's stored
 * Voc result.
 */
package com.syverel.dpm.func.groundfault;

import android.view.View;

import com.syverel.dpm.R;

/**
 * 地絡 開放電圧値入力シート
 */
public class GroundFaultVocInputFragment extends GroundFaultInputFragment {

	@Override
	protected void initView(View view) {
		super.initView(view);

		view.findViewById(R.id.GroundFaultSeriesCountBox).setVisibility(View.GONE);

		initClickEvent(view, R.id.GroundFaultVocTextView, "GROUND_FAULT_TARGET_VOC", "voc");
		initClickEvent(view, R.id.GroundFaultElapsedYearsTextView, "GROUND_FAULT_TARGET_ELAPSED_YEARS", "elapsed_years");
		
		setVocInputResult(view, activity.getVocInputResult(), activity.vocValue, activity.side);
	}
}
