/*
 * Turns the inherited data list into a select-and-delete screen. It preselects the ids passed in
 * the intent, restyles the action button as a delete button, and hides the share button, the
 * footer, the search word and the import and delete menu items. The action button opens a
 * confirmation when something is selected, and confirming calls deleteData, which tallies the
 * deletions, removes each row through dbc, reports the outcome and reloads the list.
 */
package com.syverel.dpm;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.syverel.dpm.dao.MeasurementData;

import java.util.ArrayList;
import java.util.List;

public class DataDeleteActivity extends DataListActivity {
	/**
	 * At 1, the debug > 2 log in initActionView stays off.
	 */
	protected int debug = 1;
	
	@Override
	protected void initActionBar() {
		View customView = AppUtil.initActionBar(this, null).getCustomView();
		customView.findViewById(R.id.ActionBarBackImageView).setVisibility(View.VISIBLE);
	}
	
	@Override
	protected ExpandableListView initListView(String dataFlag) {
		// The parent builds the list and dataListAdapter first, so the preselection from the
		// previous screen can then be applied to the adapter.
		ExpandableListView expandableListView = super.initListView(dataFlag);

		Intent intent = this.getIntent();
		if (intent != null) {
			// 以前の画面で選択済みのアイテムを反映する
			ArrayList<String> selectedIds = intent.getStringArrayListExtra("EXTRA_MEASUREMENT_ID_LIST");
			dataListAdapter.setSelected(selectedIds);
		}
		
		return expandableListView;
	}
	
	@Override
	protected void initActionView() {
		if (debug > 2) Log.v("HOGE", "initActionView()");
		View actionViewButton = findViewById(R.id.ActionButton);
		actionViewButton.setBackgroundResource(R.drawable.custom_btn_orange);
		
		
		findViewById(R.id.ActionImageView).setVisibility(View.GONE);
		((TextView)this.findViewById(R.id.ActionTextView)).setTextColor(Color.WHITE);
		((TextView)this.findViewById(R.id.ActionTextView)).setText(R.string.common_delete_selected);
		
		// シェアボタンを消す
		this.findViewById(R.id.ShareButton).setVisibility(View.GONE);

		// フッタを消す
		this.findViewById(R.id.FooterLinearLayout).setVisibility(View.GONE);
		
		dataListAdapter.setShowDataSearchWord(false);
	}
	
	@Override
	protected void initMenu(Menu menu) {
		super.initMenu(menu);

		menu.findItem(R.id.DataListImportMenuItem).setVisible(false);
		menu.findItem(R.id.DataListDeleteMenuItem).setVisible(false);
	}

	@Override
	protected void onClickActionButton() {
		// An empty selection shows an alert instead of the confirmation dialog.
		if (dataListAdapter.getSelectedList().size() == 0) {
			FenvaDorAndroidUtil.showAlertDialog(this, null, this.getResources().getString(R.string.common_no_data_selected));
		} else {
			confirmDeleteDialog();
		}
	}

	@Override
	protected void deleteData() {
		List<MeasurementData> list = dataListAdapter.getSelectedList();
		int listSize = list.size();
		if (listSize == 0) {
			// データが選択されていない
			FenvaDorAndroidUtil.showAlertDialog(this, null, this.getResources().getString(R.string.common_no_data_selected));
		} else {
			// One counter key per selected item, built from its type, so two selected items of the
			// same type put the same key in the array twice.
			String[] prefkeys = new String[list.size()];
			for (int i=0; i<list.size();i++) {
				MeasurementData data = list.get(i);
				prefkeys[i] = "PREF_delete_"+data.getType();
			}
			AppUtil.incrementOperationSummary(this, prefkeys);
			boolean isDeleteException = false;
			// Every item is attempted even after a failure. Any failure shows the error alert and
			// skips setResult(RESULT_OK).
			for (int i=0; i<listSize; i++) {
				MeasurementData data = list.get(i);
				try {
					dbc.deleteMeasurementData(data, false);
				} catch (Exception e) {
					isDeleteException = true;
				}
			}

			if (isDeleteException) {
				FenvaDorAndroidUtil.showAlertDialog(this, this.getResources().getString(R.string.commmon_exception),
						this.getResources().getString(R.string.data_delete_error_delete_exception));
			} else {
                setResult(RESULT_OK);
				FenvaDorAndroidUtil.showToast(this, this.getResources().getString(R.string.data_delete_completed));
			}
			// The list is reloaded after both success and failure, so rows deleted before a
			// failure disappear from the screen.
			onMyActivityResult(AppUtil.REQUEST_DATA_SEARCH, RESULT_OK, null);
		}
	}
	
	@Override
	protected void confirmDeleteDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(R.string.common_confirm)
			.setMessage(R.string.data_delete_confirm_dialog_message)
			.setPositiveButton(android.R.string.yes,
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					deleteData();
				}
			})
			.setNegativeButton(android.R.string.no,
					null)
			.show();
	}
	
	@Override
	protected void initDataSearchMap(String measurementId) {
	}

	@Override
	protected String getDataFlag() {
		return referrer;
	}
	
	@Override
	protected void onDataItemSelected(MeasurementData item, String uri) {
		super.onDataItemSelected(item, getConvertUri(uri));
	}
	
	protected String getConvertUri(String uri) {
		return null;
	}
}
