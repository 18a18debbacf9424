/*
 * Shows the SI prefixes from AppUtil.SI_MAP as selectable rows, each with an exponent text, plus a
 * final "no unit" row. The list view reports a tapped row through taskCompleted. A row reported
 * with URI "selected" is put into the launching intent as EXTRA_ENTRY and returned with RESULT_OK.
 */
package com.syverel.dpm.func.drawing;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;
import com.syverel.dpm.adapter.DynamicListAdapter;
import com.syverel.dpm.view.DynamicListView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 補助単位の選択
 *
 */
public class DrawingSupplementaryUnitListActivity extends AppCompatActivity implements TaskCompleteListener
{
	/**
	 * Values above 2 turn on the task-mode log in taskCompleted.
	 */
	private int debug = 3;

	protected String label = null;
	protected String referrer = null;

	protected DynamicListAdapter supplementaryUnitListAdapter = null;

	/**
	 *
	 * activity initialize
	 *
	 * @see {@link Activity#onCreate(Bundle)}.
	 */
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.function_drawing_supplementary_unit_list);

		Intent intent = getIntent();
		// Without a launching intent there is nothing to hand the result back on, so the activity
		// closes at once.
		if (intent == null) {
			finish();
			return;
		}

		// ActionBar設定
		// ActionBar Back button
		View backView = AppUtil.initActionBar(this, null).getCustomView().findViewById(R.id.ActionBarBackImageView);
		backView.setVisibility(View.VISIBLE);

		List<KeyValueEntry> entries = new ArrayList<KeyValueEntry>();

		try {
			for (Map.Entry<String, BigDecimal> entry : AppUtil.SI_MAP.entrySet()) {
				String key = entry.getKey();
				BigDecimal value = entry.getValue();

				// An empty key is skipped here because the list gets its own "no unit" row with an
				// empty key at the end.
				if (key.isEmpty())
					continue;

				KeyValueEntry keyValueEntry = new KeyValueEntry(key, key);

				final StringBuilder sb = new StringBuilder();
				if (value.compareTo(BigDecimal.ONE) < 0)
					sb.append("-");
				// The exponent text is a sign plus getCharCount over the plain string with '0'.
				// For 1000, the string "1000" holds three '0' characters. For 0.001, the string
				// "0.001" also holds three, and '-' is added first because the value is below one.
				sb.append(FenvaDorUtil.getCharCount(value.toPlainString(), '0'));

				keyValueEntry.optionText = sb.toString();

				entries.add(keyValueEntry);
			}

			// add no unit item
			KeyValueEntry noUnitListEntry = new KeyValueEntry("", getResources().getString(R.string.common_no_selected));
			entries.add(noUnitListEntry);
		}
		catch (Exception ex) {
			// Any failure empties the whole list, including the no-unit row, rather than showing a
			// partial one.
			entries.clear();
		}

		// setup ListView
		supplementaryUnitListAdapter = new DrawingSupplementaryUnitListAdapter(this, R.layout.function_drawing_supplementary_unit_list_view, entries, this);
		DynamicListView listView = (DynamicListView)findViewById(R.id.SortListView);
		// Row selections reach taskCompleted through this listener, not through an item click
		// listener.
		listView.setTaskCompleteListener(this);
		Log.v("HOGE", "listView=" + listView);
		listView.setAdapter(supplementaryUnitListAdapter);
		listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
	}

	/**
	 * {@link Activity#onOptionsItemSelected(MenuItem)} implementation.
	 */
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void taskCompleted(Map<String, ?> params)
	{
		final String taskMode = (String)params.get("TASK_MODE");

		if (debug > 2)
			Log.v("HOGE", "taskMode=" + taskMode);

		if ("TASK_MODE_LIST_ITEM_SELECTED".equals(taskMode)) {
			KeyValueEntry entry = (KeyValueEntry)params.get("RESULT");
			String uri = (String)params.get("URI");

			Log.v("HOGE", "entry=" + entry.key + ":" + entry.value + "@" + uri);

			// Only the "selected" URI ends the activity. The launching intent is reused as the
			// result so its other extras come back to the caller.
			if ("selected".equals(uri)) {

				// 結果の通知
				Intent intent = getIntent();
				intent.putExtra("EXTRA_ENTRY", entry);
				this.setResult(RESULT_OK, intent);

				finish();
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();

		// The reverse slide is applied after the back handling, so it plays as this activity
		// closes.
		this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}
}
