/*
 * Shows the saved-data list limited to vector measurements and lets the caller either pick a
 * measurement or clear the current comparison. The setup hooks hide the sharing, cloud, footer,
 * search and checkbox controls and turn the single action button into a clear-comparison button.
 * That button is disabled when the launch parameters say comparison is "no". Confirming the clear
 * returns RESULT_OK with an empty measurement ID. When the data viewer comes back OK from the
 * vector function, its result is passed on to this screen's caller and the screen closes; any
 * other OK result from the viewer reloads the list.
 */
package com.syverel.dpm.func.vector;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.fenvador.android.util.FenvaDorUtil;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.DataListActivity;
import com.syverel.dpm.R;

import java.util.Map;

public class VectorDataListActivity extends DataListActivity {

	//-----------------------------------------------------------------------
	// ActionBar
	//-----------------------------------------------------------------------

	/**
	 * initActionBar.
	 */
	@Override
	protected void initActionBar() {

		// The custom action bar view's back icon is made visible; the home item it maps to is
		// handled in onOptionsItemSelected, which just finishes the screen.
		View customView = AppUtil.initActionBar(this, null).getCustomView();

		customView.findViewById(R.id.ActionBarBackImageView).setVisibility(View.VISIBLE);

	} // initActionBar()

	//-----------------------------------------------------------------------
	// DataList
	//-----------------------------------------------------------------------

	@Override
	protected void initActionView() {

		// The menu strip, share and cloud buttons are hidden, so the action button is the only
		// action left on this screen.
		findViewById(R.id.DataListMenuLinearLayout).setVisibility(View.GONE);
		findViewById(R.id.ShareButton      ).setVisibility(View.GONE);
		findViewById(R.id.SendCloudButton  ).setVisibility(View.GONE);

		findViewById(R.id.ActionImageView).setVisibility(View.GONE);

		TextView actionTextView = (TextView) findViewById(R.id.ActionTextView);
		// The generic action button is reused as the clear-comparison button, with white text on a
		// red transparent background.
		actionTextView.setText(R.string.function_vector_button_clear_comparison);
		actionTextView.setTextColor(ContextCompat.getColor(this, R.color.text_color_white));
		findViewById(R.id.ActionButton     ).setBackgroundResource(R.drawable.custom_btn_red_transparent);

		Intent intent = getIntent();
		// EXTRA_TEXT is parsed into parameters. For example, if the map holds comparison=no, the
		// button is disabled. Any other value, a missing key or a parse exception leaves it
		// enabled.
		if (intent != null) { 

			try {
				String extraText = intent.getStringExtra("EXTRA_TEXT");
				Log.v("HOGE", "extraText=" + extraText);
				Map map = FenvaDorUtil.getParameter(extraText);
				String comparison = (String) map.get("comparison");
				if ("no".equals(comparison)) {
					findViewById(R.id.ActionButton).setEnabled(false);
				}
			} catch (Exception e) { }

		}

		findViewById(R.id.FooterLinearLayout).setVisibility(View.GONE);

		// Search words are not shown in list rows, matching the search menu items hidden elsewhere
		// in this class.
		dataListAdapter.setShowDataSearchWord(false);

	} // @Override protected void initActionView()

	@Override
	protected void onClickActionButton() {

		// The clear only happens after the OK button in this dialog; cancel just dismisses it and
		// the screen stays open.
		new AlertDialog.Builder(this)
			.setTitle(R.string.common_confirm)
			.setMessage(R.string.function_vector_comparison_clear_dialog_message)
			.setPositiveButton(
				R.string.common_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						Intent intent = getIntent();
						// The launching intent is reused as the result with an empty
						// EXTRA_MEASUREMENT_ID, so the caller gets "no measurement" instead of a
						// selection.
						intent.putExtra("EXTRA_MEASUREMENT_ID", "");
						setResult(RESULT_OK, intent);
						finish();

					}
				}
			)
			.setNegativeButton(R.string.common_cancel, null) 
			.show();

	} // onClickActionButton()

	/**
	 * initListView.
	 * 
	 * @return ExpandableListView
	 */
	@Override
	protected ExpandableListView initListView(String dataFlag) {

		ExpandableListView dataListView = super.initListView(dataFlag);

		// Checkboxes are switched off only after the base class has built the list view.
		dataListAdapter.setShowCheckBox(false);

		return dataListView;

	} // ExpandableListView initListView()

	@Override
	protected void initPrepareOptionsMenu(Menu menu) {

		// The menu is kept so that getSearchMap can hide the search items again later. mMenu stays
		// null until this runs.
		this.mMenu = menu;

		// オプションメニューの非表示
		mMenu.findItem(R.id.DataListImportMenuItem).setVisible(false); //インポート を非表示
		mMenu.findItem(R.id.DataListDeleteMenuItem).setVisible(false); //データ削除 を非表示
		mMenu.findItem(R.id.DataListSearchOnMenuItem).setVisible(false); //キーワード検索 を非表示
		mMenu.findItem(R.id.DataListSearchOffMenuItem).setVisible(false); //キーワード検索 を非表示

	} // protected void initPrepareOptionsMenu()

	/* (非 Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int itemId = item.getItemId();

		if (itemId == android.R.id.home) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);

	} // public boolean onOptionsItemSelected(MenuItem item)

	/**
	 * getSearchMap.
	 * 
	 * @return Map
	 */
	@Override
	protected Map getSearchMap() {

		Map searchMap = super.getSearchMap();
		// Whatever filters the base class supplies, the "0.type" key is forced to "vector".
		searchMap.put("0.type", "vector");

		// Both search items are hidden again each time a search map is built. Before the options
		// menu exists, mMenu is null and this step is skipped.
		if (mMenu != null) {
			mMenu.findItem(R.id.DataListSearchOnMenuItem).setVisible(false); //キーワード検索 を非表示
			mMenu.findItem(R.id.DataListSearchOffMenuItem).setVisible(false); //キーワード検索 を非表示
		}

		return searchMap;

	} // Map getSearchMap()

	/**
	 * onMyActivityResult.
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	@Override
	protected void onMyActivityResult(final int requestCode, final int resultCode, final Intent data) {

		if (debug > 2) Log.v("HOGE", "onActivityResult(" + requestCode + " : " + resultCode + ")");

		// Only an OK result from the data viewer is handled here; every other request or result
		// code goes to the base class.
		if (requestCode == AppUtil.REQUEST_DATA_VIEWER && resultCode == RESULT_OK) {

			if (debug > 2) Log.v("HOGE", "data=" + data);

			if (data != null) {

				String referrer = data.getStringExtra("EXTRA_REFERRER");

				if (debug > 2) Log.v("HOGE", "referrer=" + referrer);

				// Example: a result whose referrer is "function_vector" is handed unchanged to
				// this screen's caller and the screen finishes. An OK result without that
				// referrer, or with no data, falls through to reload().
				if ("function_vector".equals(referrer)) {
					setResult(RESULT_OK, data);
					finish();
					return;
				}

			}

			reload();

		}
		else {
			super.onMyActivityResult(requestCode, resultCode, data);
		}

	} // protected void onMyActivityResult(final int requestCode, final int resultCode, final Intent data)

	@Override
	protected String getSearchType() {
		// Search type used by the base list for this screen's queries.
		return "$vector";
	}

} // VectorDataListActivity
