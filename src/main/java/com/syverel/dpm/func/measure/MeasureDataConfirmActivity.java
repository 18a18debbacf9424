/*
 * A variant of the saved-data viewer used to confirm data. It highlights the first entry, hides
 * the view and delete actions, and has a finish button that returns RESULT_OK. Details open with
 * "viewer" replaced by "confirm" in the referrer.
 */
package com.syverel.dpm.func.measure;

import android.view.View;

import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.syverel.dpm.R;

public class MeasureDataConfirmActivity extends MeasureViewerActivity {
	@Override
	protected void initDataListAdapter() {
		super.initDataListAdapter();

		// Marks the first row, index 0, once the parent setup has run.
		this.saveDataListAdapter.setHighLightIndex(0);
	}

	@Override
	protected void initActionLayout(boolean i_isInitialize) {
		// The flag is not used here; the view and delete layouts are always hidden and only the
		// finish button is wired.
		findViewById(R.id.ViewLinearLayout).setVisibility(View.GONE);
		findViewById(R.id.DeleteLinearLayout).setVisibility(View.GONE);

		View button = findViewById(R.id.FinishButton);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickFinishButton();
			}
		});
	}

	@Override
	protected void openSaveDataDetail(String referrer, KeyValueEntry saveDataEntry) {
		// Swaps "viewer" for "confirm" in the referrer before opening the detail, e.g.
		// "note|viewer" becomes "note|confirm".
		String confirmReferrer = FenvaDorUtil.replace(referrer, "viewer", "confirm");

		super.openSaveDataDetail(confirmReferrer, saveDataEntry);
	}

	protected void onClickFinishButton() {
		// Closes the screen with RESULT_OK and no data.
		setResult(RESULT_OK);

		finish();
	}

}
