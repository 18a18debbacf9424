/*
 * Shows one history list from lux_work_list.json, chosen by the EXTRA_REFERRER key, lets the user
 * add, delete or pick entries, and returns a picked entry to the caller. onCreate loads the
 * strings into a LuxWorkListAdapter on a DynamicListView, and both report back through
 * taskCompleted. Adding via EditTextDialogFragment or deleting via a confirm dialog changes the
 * adapter and calls notifyDataSetChanged. That call produces a TASK_MODE_DATA_LIST_UPDATED event,
 * which rewrites this key's list in the file. Picking an entry returns it in EXTRA_ENTRY with
 * RESULT_OK.
 */
package com.syverel.dpm.func.lux;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;
import com.syverel.dpm.adapter.DynamicListAdapter;
import com.syverel.dpm.fragment.EditTextDialogFragment;
import com.syverel.dpm.view.DynamicListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LuxWorkListActivity extends AppCompatActivity implements TaskCompleteListener {

	private int debug = 3;

	/**
	 * Display name of the list kind, used as the add dialog title and in the duplicate message.
	 */
	protected String label = null;
	/**
	 * Key into the JSON map and part of the resource names looked up in onCreate.
	 */
	protected String referrer = null;
	protected DynamicListAdapter workListAdapter = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.function_lux_work_list);

		Intent intent = getIntent();
		if (intent == null) {
			finish();
			return;
		}

		referrer = intent.getStringExtra("EXTRA_REFERRER");
		if (FenvaDorUtil.isNullOrNone(referrer)) {
			finish();
			return;
		}

		// Resource names are built from the key, e.g. measurer looks up
		// function_lux_measurer_list_title; a key with no such string gives 0 and the screen
		// closes.
		int resourceId = FenvaDorAndroidUtil.getResourceId(this, "string", "function_lux_" + referrer + "_list_title");
		if (resourceId == 0) {
			finish();
			return;
		}
		setTitle(resourceId);

		// Same pattern for the label, e.g. function_lux_measurer_label.
		resourceId = FenvaDorAndroidUtil.getResourceId(this, "string", "function_lux_" + referrer + "_label");
		label = getResources().getString(resourceId);

		AppUtil.initActionBar(this, null).getCustomView().findViewById(R.id.ActionBarBackImageView).setVisibility(View.VISIBLE);

		// 登録されている情報一覧
		List<KeyValueEntry> items = new ArrayList<KeyValueEntry>();

		Map<String, Object> work_list;
		try {
			// If no map comes back, the get below throws and the catch leaves the list empty; a
			// missing key also gives an empty list.
			work_list = AppUtil.file2json2map(AppUtil.getAppFilePath(getApplicationContext(), "lux_work_list.json"));
			List<String> data_list = (List<String>) work_list.get(referrer);
			if (data_list == null) {
				data_list = new ArrayList<String>();
			}
			for (int i = 0; i < data_list.size(); i++) {
				String text = data_list.get(i);
				// Key and value are both the stored text, e.g. Hall becomes (Hall, Hall).
				items.add(new KeyValueEntry(text, text));
			}
		} catch (Exception e) {
			items.clear();
		}

		// The adapter gets this activity as its listener, so its notifyDataSetChanged calls come
		// back to taskCompleted.
		workListAdapter = new LuxWorkListAdapter(this, R.layout.function_lux_work_list_view, items, this);
		DynamicListView listView = (DynamicListView) findViewById(R.id.SortListView);
		listView.setTaskCompleteListener(this);
		Log.v("HOGE", "listView=" + listView);
		// The same items list is handed to both the view and the adapter.
		listView.setItemList(items);
		listView.setAdapter(workListAdapter);
		// シングルチョイスに設定
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		// 追加：追加ボタン
		((Button) findViewById(R.id.AddButton)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Opens with empty text; the result returns as TASK_MODE_EDIT_TEXT_COMPLETED with
				// the typed text in RESULT.
				EditTextDialogFragment.newInstance(label, //
						referrer, //
						"", //
						null, //
						-1, //
						null //
				).show(getSupportFragmentManager(), "EditTextDialogFragment");
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Removes the entry only on yes; notifyDataSetChanged then leads to the list being saved.
	 */
	private void showDataDeleteConfirmDialog(KeyValueEntry entry) {
		new AlertDialog.Builder(this) //
				.setTitle(R.string.common_confirm) //
				.setMessage(R.string.data_delete_confirm_dialog_message) //
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						workListAdapter.remove(entry);
						workListAdapter.notifyDataSetChanged();

						FenvaDorAndroidUtil.showToast(LuxWorkListActivity.this, getResources().getString(R.string.function_lux_work_list_delete_completed));
					}
				}).setNegativeButton(android.R.string.no, null).show();
	}

	@Override
	public void taskCompleted(Map<String, ?> params) {
		String taskMode = (String) params.get("TASK_MODE");
		if (debug > 2) {
			Log.v("HOGE", "taskMode=" + taskMode);
		}

		if ("TASK_MODE_EDIT_TEXT_COMPLETED".equals(taskMode)) {
			// EditTextDialogFragment
			String text = (String) params.get("RESULT");
			if (text == null) {
				text = "";
			}

			if (!FenvaDorUtil.isNullOrNone(text)) {
				KeyValueEntry entry = new KeyValueEntry(text, text);
				// A duplicate is not added; the toast names the list kind through label.
				if (workListAdapter.isDuplicated(entry)) {
					FenvaDorAndroidUtil.showToast(LuxWorkListActivity.this, getResources().getString(R.string.function_lux_work_list_edit_duplicated, label));
				}else {
					workListAdapter.add(entry);
					// This notify triggers the TASK_MODE_DATA_LIST_UPDATED branch, which saves the
					// new entry.
					workListAdapter.notifyDataSetChanged();
				}
			}

		} else if ("TASK_MODE_DATA_LIST_UPDATED".equals(taskMode)) {
			List<KeyValueEntry> list = (List<KeyValueEntry>) params.get("RESULT");
			if (list == null) {
				list = new ArrayList<KeyValueEntry>();
			}

			// Keeps only the values, in current display order, e.g. entries (A,A),(B,B) become [A,
			// B].
			List<String> data_list = new ArrayList<String>();
			for (int i = 0; i < list.size(); i++) {
				KeyValueEntry entry = list.get(i);
				data_list.add(entry.value);
			}

			Map<String, Object> work_list;
			boolean b = false;
			try {
				work_list = AppUtil.file2json2map(AppUtil.getAppFilePath(getApplicationContext(), "lux_work_list.json"));
				if (work_list == null) {
					work_list = new HashMap<String, Object>();
				}
				// Only this referrer's list is replaced; other keys read from the file are written
				// back unchanged.
				work_list.put(referrer, data_list);

				b = AppUtil.setMap(AppUtil.getAppFilePath(getApplicationContext(), "lux_work_list.json"), "lux_work_list", work_list);
				if (debug > 2) {
					Log.v("HOGE", "AppUtil.setMap=" + b);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			// b stays false when the read or write throws, so any failure shows the save-failed
			// toast.
			if (!b) {
				FenvaDorAndroidUtil.showToast(LuxWorkListActivity.this, getResources().getString(R.string.common_data_save_failed));
			}

		} else if ("TASK_MODE_LIST_ITEM_SELECTED".equals(taskMode)) {
			KeyValueEntry entry = (KeyValueEntry) params.get("RESULT");
			String uri = (String) params.get("URI");
			Log.v("HOGE", "entry=" + entry.key + ":" + entry.value + "@" + uri);

			if ("selected".equals(uri)) { // 選択されたので呼び出し元へ返す
				// Reusing the launching intent keeps EXTRA_REFERRER, which LuxWorkEditActivity
				// uses to pick the field to fill.
				Intent intent = getIntent();
				intent.putExtra("EXTRA_ENTRY", entry);
				setResult(Activity.RESULT_OK, intent);
				finish();
			} else if ("delete".equals(uri)) { // 削除ボタンがおされたので削除確認ダイアログ
				showDataDeleteConfirmDialog(entry);
			} else {
				FenvaDorAndroidUtil.showToast(getApplicationContext(), "developing : " + uri);
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Plays the reverse of the slide used when this screen opened.
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}
}
