/*
 * Lets the user edit a measurement's title, measurer and witness, and returns the edited
 * MeasurementData to the caller. Each text field can be filled in two ways. One is an
 * EditTextDialogFragment, whose result arrives in taskCompleted. The other is a pick from
 * LuxWorkListActivity, whose result arrives in the activityResultLauncher callback. Both paths
 * find the field by the referrer key area, measurer or witness. Pressing the add button may first
 * append new values to per-key history lists in lux_work_list.json, then writes the three fields
 * into measurementData and finishes with RESULT_OK.
 */
package com.syverel.dpm.func.lux;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;
import com.syverel.dpm.dao.MeasurementData;
import com.syverel.dpm.fragment.EditTextDialogFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * データタイトル/作業者名/立会者の編集
 */
public class LuxWorkEditActivity extends AppCompatActivity implements TaskCompleteListener {

	private int debug = 3;

	/**
	 * Record received in EXTRA_MEASUREMENT; its keys title, lux_measurer and lux_witness seed the
	 * three fields, are overwritten in onClickAddButton, and the object goes back to the caller in
	 * the same extra.
	 */
	protected MeasurementData measurementData = null;
	protected EditText dataTitleEditText = null;
	/**
	 * Each AddList check box decides whether its field's text is also stored in the history list
	 * of the matching kind in lux_work_list.json.
	 */
	protected CheckBox dataTitleAddListCheckBox = null;
	protected EditText dataMeasurerEditText = null;
	protected CheckBox dataMeasurerAddListCheckBox = null;
	protected EditText dataWitnessEditText = null;
	protected CheckBox dataWitnessAddListCheckBox = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.function_lux_work_edit);

		// Shows the back arrow in the custom action bar view.
		AppUtil.initActionBar(this, null).getCustomView().findViewById(R.id.ActionBarBackImageView).setVisibility(View.VISIBLE);

		Intent intent = getIntent();
		if (intent != null) {
			measurementData = intent.getParcelableExtra("EXTRA_MEASUREMENT");
		}
		// データタイトル
		dataTitleEditText = (EditText) findViewById(R.id.DataTitleEditText);
		View dataTitleSelectListButton = (View) findViewById(R.id.DataTitleSelectListButton);
		// The last argument is the referrer key and must be area, measurer or witness, because
		// dialog results, list picker results and the JSON history all use that key to reach this
		// field; only the title field gets a hint.
		initView(dataTitleEditText, dataTitleSelectListButton, getResources().getString(R.string.function_lux_area_edit_label),
				getResources().getString(R.string.function_lux_no_area), "area");
		dataTitleAddListCheckBox = (CheckBox) findViewById(R.id.DataTitleAddListCheckBox);
		dataTitleEditText.setText((String) measurementData.get("title"));

		// 作業者名
		dataMeasurerEditText = (EditText) findViewById(R.id.DataMeasurerEditText);
		View dataMeasurerSelectListButton = (View) findViewById(R.id.DataMeasurerSelectListButton);
		initView(dataMeasurerEditText, dataMeasurerSelectListButton, getResources().getString(R.string.function_lux_measurer_edit_label), "",
				"measurer");
		dataMeasurerAddListCheckBox = (CheckBox) findViewById(R.id.DataMeasurerAddListCheckBox);
		dataMeasurerEditText.setText((String) measurementData.get("lux_measurer"));

		// 立会者名
		dataWitnessEditText = (EditText) findViewById(R.id.DataWitnessEditText);
		View dataWitnessSelectListButton = (View) findViewById(R.id.DataWitnessSelectListButton);
		initView(dataWitnessEditText, dataWitnessSelectListButton, getResources().getString(R.string.function_lux_witness_edit_label), "",
				"witness");
		dataWitnessAddListCheckBox = (CheckBox) findViewById(R.id.DataWitnessAddListCheckBox);
		dataWitnessEditText.setText((String) measurementData.get("lux_witness"));

		// 追加：追加ボタン
		findViewById(R.id.AddButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				onClickAddButton();
			}
		});
	}

	/**
	 * Updates the history only when at least one box is checked, then always returns the edited
	 * values and closes the screen.
	 */
	protected void onClickAddButton() {
		// 履歴のリストに追加
		if (dataTitleAddListCheckBox.isChecked() //
				|| dataMeasurerAddListCheckBox.isChecked() //
				|| dataWitnessAddListCheckBox.isChecked() //
		) {
			try {
				// The file holds a map from referrer key to a list of strings, e.g. area → [Hall,
				// Room 2]; when no map comes back, an empty one is used, so the first save creates
				// entries only for the keys added now.
				Map<String, Object> work_list = AppUtil.file2json2map(AppUtil.getAppFilePath(getApplicationContext(), "lux_work_list.json"));
				if (work_list == null) {
					work_list = new HashMap<String, Object>();
				}
				// データタイトル＝area
				boolean modifiedFlag = false;
				if (dataTitleAddListCheckBox.isChecked()) {
					List<String> data_list = (List<String>) work_list.get("area");
					if (data_list == null) {
						data_list = new ArrayList<String>();
					}
					String title = dataTitleEditText.getText().toString();
					// Skips text that FenvaDorUtil.isNullOrNone rejects and text already in the
					// list, so saving Hall twice still leaves one Hall entry.
					if (!FenvaDorUtil.isNullOrNone(title) && !data_list.contains(title)) {
						data_list.add(title);
						// The put is needed because a freshly created list is not yet in the map.
						work_list.put("area", data_list);
						modifiedFlag = true;
					}
				}
				// 作業者名＝measurer
				if (dataMeasurerAddListCheckBox.isChecked()) {
					List<String> data_list = (List<String>) work_list.get("measurer");
					if (data_list == null) {
						data_list = new ArrayList<String>();
					}
					String measurer = dataMeasurerEditText.getText().toString();
					if (!FenvaDorUtil.isNullOrNone(measurer) && !data_list.contains(measurer)) {
						data_list.add(measurer);
						work_list.put("measurer", data_list);
						modifiedFlag = true;
					}
				}
				// 立会者＝witness
				if (dataWitnessAddListCheckBox.isChecked()) {
					List<String> data_list = (List<String>) work_list.get("witness");
					if (data_list == null) {
						data_list = new ArrayList<String>();
					}
					String witness = dataWitnessEditText.getText().toString();
					if (!FenvaDorUtil.isNullOrNone(witness) && !data_list.contains(witness)) {
						data_list.add(witness);
						work_list.put("witness", data_list);
						modifiedFlag = true;
					}
				}
				// タイトル、作業者名、立会者が新たに追加されなかった場合は保存しない
				if (modifiedFlag) {
					// The whole map is written back, so lists for unchecked keys are kept as they
					// were read; the boolean result is only logged.
					boolean b = AppUtil.setMap(AppUtil.getAppFilePath(getApplicationContext(), "lux_work_list.json"), "lux_work_list", work_list);
					if (debug > 2) {
						Log.v("HOGE", "AppUtil.setMap=" + b);
					}
				}

			} catch (Exception err) {
				// 履歴の保存に失敗しても編集結果は返す
			}
		}
		// The fields are copied whether or not any box was checked or the history save worked.
		measurementData.put("title", dataTitleEditText.getText().toString());
		measurementData.put("lux_measurer", dataMeasurerEditText.getText().toString());
		measurementData.put("lux_witness", dataWitnessEditText.getText().toString());

		// The launching intent is reused as the result, so the caller's own extras come back
		// together with the updated EXTRA_MEASUREMENT.
		Intent intent = getIntent();
		intent.putExtra("EXTRA_MEASUREMENT", measurementData);
		setResult(Activity.RESULT_OK, intent);
		finish();
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}

	/**
	 * Wires one field. Tapping the text opens an EditTextDialogFragment prefilled with the current
	 * text, and taskCompleted later matches the returned URI against the referrer keys. Tapping
	 * the list button opens LuxWorkListActivity for the same referrer.
	 */
	private void initView(EditText editText, View selectListButton, String editTitle, String hint, String referrer) {
		editText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View clickedView) {
				EditTextDialogFragment.newInstance(editTitle, referrer, editText.getText().toString(), hint, -1, null).show(getSupportFragmentManager(),
						"EditTextDialogFragment");
			}
		});
		selectListButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View clickedView) {
				// EXTRA_REFERRER
				Intent intent = new Intent(getApplicationContext(), LuxWorkListActivity.class);
				intent.putExtra("EXTRA_REFERRER", referrer);
				// activityResultLauncher is set up in a field initializer, so it is registered
				// while the activity is constructed, before it starts, which the Activity Result
				// API requires.
				activityResultLauncher.launch(intent);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
	}

	/**
	 * アクティビティから結果を受け取る
	 */
	private ActivityResultLauncher<Intent> activityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
		@Override
		public void onActivityResult(ActivityResult result) {
			if (debug > 2) {
				Log.v("HOGE", "onActivityResult : " + result.getResultCode() + " : " + result.getData());
			}
			// RESULT_CANCELED のときは戻るボタンが押されたときです
			if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
				// LuxWorkListActivity returns its own launching intent, so EXTRA_REFERRER is the
				// key set at launch and tells which field receives the picked entry.
				String referrer = result.getData().getStringExtra("EXTRA_REFERRER");
				KeyValueEntry entry = result.getData().getParcelableExtra("EXTRA_ENTRY");

				if ("area".equals(referrer)) {
					// List entries carry the same text as key and value, so value is the stored
					// string.
					dataTitleEditText.setText(entry.value);
				} else if ("measurer".equals(referrer)) {
					dataMeasurerEditText.setText(entry.value);
				} else if ("witness".equals(referrer)) {
					dataWitnessEditText.setText(entry.value);
				}
			}
		}
	});

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Finishing here without setResult gives the caller RESULT_CANCELED, so edits made on this
		// screen are dropped.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void taskCompleted(Map<String, ?> params) {
		String mode = (String) params.get("TASK_MODE");
		if (debug > 2) {
			Log.v("HOGE", "mode=" + mode);
		}
		if ("TASK_MODE_SELECTOR_ITEM_SELECTED".equals(mode)) {
			KeyValueEntry entry = (KeyValueEntry) params.get("RESULT");
			String uri = (String) params.get("URI");
			Log.v("HOGE", "entry=" + entry.key + ":" + entry.value + "@" + uri);

			if ("SEARCH_TYPE_DATE".equals(uri)) {
			} else if ("SEARCH_TYPE_FUNCTION".equals(uri)) {
			} else if ("SEARCH_TYPE_MODEL".equals(uri)) {
			}
		} else if ("TASK_MODE_SELECTOR_ITEMS_SELECTED".equals(mode)) {
			List<KeyValueEntry> list = (List<KeyValueEntry>) params.get("RESULT");
			String uri = (String) params.get("URI");
			Log.v("HOGE", "list=" + list + "@" + uri);
			if ("SEARCH_TYPE_KEY_WORD".equals(uri)) {

			}

		} else if ("TASK_MODE_EDIT_TEXT_COMPLETED".equals(mode)) {
			// For dialog results the URI holds the referrer; a null text becomes empty, so the
			// field is cleared rather than left unchanged.
			String referrer = (String) params.get("URI");
			String text = (String) params.get("RESULT");
			if (text == null) {
				text = "";
			}
			if ("area".equals(referrer)) {
				dataTitleEditText.setText(text);
			} else if ("measurer".equals(referrer)) {
				dataMeasurerEditText.setText(text);
			} else if ("witness".equals(referrer)) {
				dataWitnessEditText.setText(text);
			}
		}
	}
}
