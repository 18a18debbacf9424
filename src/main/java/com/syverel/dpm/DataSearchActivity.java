/*
 * Shows and edits a set of search conditions: the apply switch, function, device model, date
 * range, and either a free word or tags. These are held in a string map that AppUtil loads and
 * saves under a search type derived from the referrer extra. onCreate builds the map, the option
 * lists and the current labels, and wires each row to a selector, text or date dialog. Those
 * dialogs report back through taskCompleted, which updates the matching list selection, label and
 * map key, then saves the map. Choosing a specific period runs as a chain: type selector,
 * date-range dialog, a picker for each end, then back to the range dialog.
 */
package com.syverel.dpm;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.adapter.KeyValueEntryArrayAdapter;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.db.AppDBConnection;
import com.syverel.dpm.fragment.DatePickerDialogFragment;
import com.syverel.dpm.fragment.DateSelectorDialogFragment;
import com.syverel.dpm.fragment.EditTextDialogFragment;
import com.syverel.dpm.fragment.SelectorDialogFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 対象データ検索画面を表わす。
 */
public class DataSearchActivity extends AppCompatActivity implements TaskCompleteListener{
	/**
	 * Verbosity threshold; taskCompleted logs the task mode only when this is above 2.
	 */
	private int debug = 3;

	/**
	 * Used as the title of the date pickers opened from taskCompleted; the title in
	 * onClickSearchKeyWordButton is a separate local variable.
	 */
	protected String title = null;

	/**
	 * Referrer extra, defaulting to "data"; a value starting with "$" becomes the search type and
	 * this field is reset to "data".
	 */
	protected String dataFlag = "";

	/**
	 * Key under which AppUtil loads and saves the condition map: "report" for report referrers,
	 * the "$" referrer itself, "cloud", or the empty string otherwise.
	 */
	protected String searchType = "";

	/**
	 * Date entry keyed "#"; its optionMap holds the start and end picked so far, so each picker
	 * round trip can reopen the range dialog with both ends.
	 */
	protected KeyValueEntry searchDateTypeSpecificPeriodEntry = null;

	/**
	 * Condition keys used here: apply, function, model, date_type, date1, date2, word_type,
	 * free_word and tag; changes made through the dialogs are saved via setDataSearchMap.
	 */
	protected Map<String,String> dataSearchMap = new HashMap<String,String>();
	/**
	 * Option lists handed to the selector dialogs; their isSelected flags mark the current choice
	 * when a dialog opens.
	 */
	protected List<KeyValueEntry> searchFunctionList = new ArrayList<KeyValueEntry>();
	protected List<KeyValueEntry> searchModelList = new ArrayList<KeyValueEntry>();
	protected List<KeyValueEntry> searchDateTypeList = new ArrayList<KeyValueEntry>();
	/**
	 * Tag entries from AppUtil, offered in a multi-select dialog; the chosen values are stored
	 * tab-separated under "tag".
	 */
	protected List<KeyValueEntry> keyWordList = new ArrayList<KeyValueEntry>();

	/**
	 * アプリケーション画面が初回起動される直前に呼び出される。
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.data_search);
		// Custom action bar with its back image shown; the home item is handled in
		// onOptionsItemSelected.
		ActionBar actionBar = AppUtil.initActionBar(this, null);
		View actionBarCustomView = actionBar.getCustomView();
		View actionBarBackImageView = actionBarCustomView.findViewById(
				R.id.ActionBarBackImageView
		);
		actionBarBackImageView.setVisibility(View.VISIBLE);

		Intent intent = getIntent();
		if (intent != null) {
			// getStringExtra returns null when the extra is absent, which the next check turns
			// into "data".
			dataFlag = intent.getStringExtra("EXTRA_REFERRER");
		}
		if (FenvaDorUtil.isNullOrNone(dataFlag)) {
			dataFlag = "data";
		}

		// Example: if "$abc" is not a report referrer, searchType becomes "$abc" and dataFlag
		// "data"; "cloud" sets both to "cloud"; "data" leaves searchType as "".
		boolean report = AppUtil.isReport(dataFlag);
		if (report) {
			searchType = "report";
		} else {
			if (dataFlag.startsWith("$")) {
				searchType = dataFlag;
				dataFlag = "data";
			} else if ("cloud".equals(dataFlag)) {
				searchType = dataFlag;
			}
		}
		// The map must be loaded before the listeners and label setup below read it.
		dataSearchMap.putAll(AppUtil.getDataSearchMap(getApplicationContext(), searchType));

		// Saves only when the stored value actually changes, then refreshes which rows are
		// enabled. Because it is attached before the switch is set from the map, that setChecked
		// call can run it too, and the equality checks stop an unchanged value from being saved.
		CompoundButton.OnCheckedChangeListener applySwitchOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				String apply = dataSearchMap.get("apply");

				if (isChecked) {
					if (!"yes".equals(apply)) {
						dataSearchMap.put("apply", "yes");
						setDataSearchMap(dataSearchMap);
					}
				} else {
					if (!"no".equals(apply)) {
						dataSearchMap.put("apply", "no");
						setDataSearchMap(dataSearchMap);
					}
				}

				setApplyForSearchView();
			}
		};
		Switch applySwitch = (Switch)findViewById(R.id.DataSearchApplySwitch);
		applySwitch.setOnCheckedChangeListener(applySwitchOnCheckedChangeListener);

		View.OnClickListener functionLinearLayoutOnClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				onClickDataListSearchFunctionButton();
			}
		};
		View functionLinearLayout = (View)findViewById(R.id.DataSearchFunctionLinearLayout);
		functionLinearLayout.setOnClickListener(functionLinearLayoutOnClickListener);
		TextView functionTextView = (TextView)findViewById(R.id.DataSearchFunctionTextView);

		View.OnClickListener deviceLinearLayoutOnClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				onClickDataListSearchDeviceButton();
			}
		};
		View deviceLinearLayout = (View)findViewById(R.id.DataSearchDeviceLinearLayout);
		deviceLinearLayout.setOnClickListener(deviceLinearLayoutOnClickListener);
		TextView deviceTextView = (TextView)findViewById(R.id.DataSearchDeviceTextView);

		View.OnClickListener dateLinearLayoutOnClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				onClickDataSearchDateButton();
			}
		};
		View dateLinearLayout = (View)findViewById(R.id.DataSearchDateLinearLayout);
		dateLinearLayout.setOnClickListener(dateLinearLayoutOnClickListener);
		TextView dateTextView = (TextView)findViewById(R.id.DataSearchDateTextView);

		// Stores the chosen button's tag as word_type, saves it, and swaps the free-word and tag
		// rows. The radio checked by initDataSearchType during onCreate can fire this, which also
		// stores and saves that button's tag.
		RadioGroup.OnCheckedChangeListener typeRadioGroupOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup radioGroup, int id) {
				String wordType = null;
				if (id != RadioGroup.NO_ID) {
					RadioButton button = (RadioButton)findViewById(id);
					wordType = (String)button.getTag();

					dataSearchMap.put("word_type", wordType);
					setDataSearchMap(dataSearchMap);

					initDataSearchType(wordType);
				} else {
					initDataSearchType(wordType);
				}
			}
		};
		RadioGroup typeRadioGroup = (RadioGroup)findViewById(R.id.DataSearchTypeRadioGroup);
		typeRadioGroup.setOnCheckedChangeListener(typeRadioGroupOnCheckedChangeListener);

		// Lists come from named KeyValueEntry resources; on an exception the fields keep whatever
		// was assigned before it.
		try {
			searchFunctionList = KeyValueEntryArrayAdapter.getList(this, "data_list_search_function");
			searchDateTypeList = KeyValueEntryArrayAdapter.getList(this, "data_list_search_date");
			// The loop does not break, so if several entries are keyed "#", the last one is kept.
			for (int i = 0, count = searchDateTypeList.size(); i < count; i++) {
				KeyValueEntry entry = searchDateTypeList.get(i);
				if ("#".equals(entry.key)) {
					searchDateTypeSpecificPeriodEntry = entry;
				}
			}
		}
		catch (Exception e) {
			// 一覧が取得できない場合は無視する
		}

		keyWordList.clear();
		keyWordList.addAll(AppUtil.getTagList(getApplicationContext()));

		View.OnClickListener freeWordLinearLayoutOnClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				onClickSearchFreeWordButton();
			}
		};
		View freeWordLinearLayout = (View)findViewById(R.id.DataSearchFreeWordLinearLayout);
		freeWordLinearLayout.setOnClickListener(freeWordLinearLayoutOnClickListener);
		TextView freeWordTextView = (TextView)findViewById(R.id.DataSearchFreeWordTextView);

		View.OnClickListener keyWordLinearLayoutOnClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				onClickSearchKeyWordButton();
			}
		};
		View keyWordLinearLayout = (View)findViewById(R.id.DataSearchKeyWordLinearLayout);
		keyWordLinearLayout.setOnClickListener(keyWordLinearLayoutOnClickListener);
		TextView keyWordTextView = (TextView)findViewById(R.id.DataSearchKeyWordTextView);

		applySwitch.setChecked("yes".equals(dataSearchMap.get("apply")));

		// The function row is hidden for reports, so its label is only initialized otherwise.
		if (!report) {
			KeyValueEntry entry = initList(searchFunctionList, dataSearchMap.get("function"));
			functionTextView.setText(entry.value);
		}

		// Also fills searchModelList for the device selector.
		KeyValueEntry entry2 = initModelList();
		deviceTextView.setText(entry2.value);

		// "#" is a specific period. With both dates empty, the label falls back to the entry whose
		// key is "" (or the first entry); otherwise the last date-list entry is marked selected
		// and the label shows both dates formatted by ymd2date, joined by " - ".
		String dateType = dataSearchMap.get("date_type");
		if ("#".equals(dateType)) {
			String start = dataSearchMap.get("date1");
			String end = dataSearchMap.get("date2");

			if (FenvaDorUtil.isNullOrNone(start) && FenvaDorUtil.isNullOrNone(end)) {
				KeyValueEntry entry3 = initList(searchDateTypeList, "");
				dateTextView.setText(entry3.value);
			} else {
				KeyValueEntry entry3 = searchDateTypeList.get(searchDateTypeList.size() - 1);
				entry3.isSelected = true;
				dateTextView.setText(
						AppUtil.ymd2date(this, dataSearchMap.get("date1"), false)
				+		" - "
				+		AppUtil.ymd2date(this, dataSearchMap.get("date2"), false)
				);
			}
		} else {
			KeyValueEntry entry3 = initList(searchDateTypeList, dateType);
			dateTextView.setText(entry3.value);
		}

		initDataSearchType(dataSearchMap.get("word_type"));
		freeWordTextView.setText(
				FenvaDorUtil.replaceIfTxt(dataSearchMap.get("free_word"), null, "")
		);
		// Tags are stored tab-separated but shown comma-separated, e.g. "a\tb" is displayed as "a,
		// b".
		keyWordTextView.setText(
				FenvaDorUtil.replace(
						FenvaDorUtil.replaceIfTxt(
								dataSearchMap.get("tag"),
								null,
								""
						),
						"\t",
						", "
				)
		);

		// For reports the function condition is blanked in the map, and the row and its divider
		// are hidden.
		if (report) {
			dataSearchMap.put("function", "");
			findViewById(R.id.DataSearchFunctionLinearLayout).setVisibility(View.GONE);
			findViewById(R.id.DataSearchFunctionDividerView).setVisibility(View.GONE);
		}

		setApplyForSearchView();
	}

	/**
	 * アプリケーション画面が再表示される際に呼び出される。
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// Reapplies the enabled state each time the screen is shown again.
		setApplyForSearchView();
	}

	/**
	 * The rows and both radios are enabled only when apply is exactly "yes"; a missing or any
	 * other value disables them.
	 */
	private void setApplyForSearchView() {
		String apply = dataSearchMap.get("apply");
		boolean isEnabled = "yes".equals(apply);
		setApplyForSearchView(R.id.DataSearchWordTypeLinearLayout, isEnabled);
		setApplyForSearchView(R.id.DataSearchTypeFreeWordRadio, isEnabled);
		setApplyForSearchView(R.id.DataSearchTypeKeyWordRadio, isEnabled);
		setApplyForSearchView(R.id.DataSearchFreeWordLinearLayout, isEnabled);
		setApplyForSearchView(R.id.DataSearchKeyWordLinearLayout, isEnabled);
		setApplyForSearchView(R.id.DataSearchFunctionLinearLayout, isEnabled);
		setApplyForSearchView(R.id.DataSearchDeviceLinearLayout, isEnabled);
		setApplyForSearchView(R.id.DataSearchDateLinearLayout, isEnabled);
	}

	/**
	 * Disabled views get an opaque grey background, and enabled ones a transparent background.
	 */
	private void setApplyForSearchView(int id, boolean isEnabled) {
		View target = findViewById(id);
		target.setEnabled(isEnabled);

		if (isEnabled) {
			// 0xffd0d0d0 is an opaque light grey that marks the disabled rows.
			target.setBackgroundColor(Color.TRANSPARENT);
		} else {
			target.setBackgroundColor(0xffd0d0d0);
		}
	}

	/**
	 * Saves the map under the current searchType and sets RESULT_OK, so the caller can tell that
	 * conditions changed; returns AppUtil's boolean result.
	 */
	private boolean setDataSearchMap(Map<String,String> dataSearchMap) {
		setResult(Activity.RESULT_OK);
		return AppUtil.setDataSearchMap(getApplicationContext(), dataSearchMap, searchType);
	}

	/**
	 * Returns the first entry whose key equals id, or else the first entry, and marks it selected
	 * without clearing other flags. Example: keys ["all","week"] with id "month" returns "all". An
	 * empty list makes get(0) throw IndexOutOfBoundsException.
	 */
	private KeyValueEntry initList(List<KeyValueEntry> list, String id) {
		KeyValueEntry result = null;

		for (int i = 0, count = list.size(); i < count; i++) {
			KeyValueEntry entry = list.get(i);
			if (entry.key.equals(id)) {
				result = entry;
				break;
			}
		}

		if (result == null) {
			result = list.get(0);
		}
		result.isSelected = true;

		return result;
	}

	/**
	 * "tag" shows the tag row and checks its radio; any other value, including null, shows the
	 * free-word row instead.
	 */
	protected void initDataSearchType(String wordType) {
		if ("tag".equals(wordType)) {
			RadioButton radioButton = (RadioButton)findViewById(R.id.DataSearchTypeKeyWordRadio);
			radioButton.setChecked(true);

			View freeWordLinearLayout = (View)findViewById(R.id.DataSearchFreeWordLinearLayout);
			freeWordLinearLayout.setVisibility(View.GONE);

			View keyWordLinearLayout = (View)findViewById(R.id.DataSearchKeyWordLinearLayout);
			keyWordLinearLayout.setVisibility(View.VISIBLE);
		} else {
			RadioButton radioButton = (RadioButton)findViewById(R.id.DataSearchTypeFreeWordRadio);
			radioButton.setChecked(true);

			View freeWordLinearLayout = (View)findViewById(R.id.DataSearchFreeWordLinearLayout);
			freeWordLinearLayout.setVisibility(View.VISIBLE);

			View keyWordLinearLayout = (View)findViewById(R.id.DataSearchKeyWordLinearLayout);
			keyWordLinearLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Reads the referrer extra again rather than dataFlag, so a "$" referrer is passed to
	 * getModelList unchanged. For "cloud", models come from the EXTRA_DEVICE list extra; otherwise
	 * they come from the database. Returns the entry matching the stored model, or else the "all"
	 * entry, marked selected.
	 */
	protected KeyValueEntry initModelList() {
		AppDBConnection appDBConnection = AppDBConnection.createAppDBConnection(getApplicationContext());

		Intent intent = getIntent();
		String referrer = null;
		if (intent != null) {
			referrer = intent.getStringExtra("EXTRA_REFERRER");
		}
		if (FenvaDorUtil.isNullOrNone(referrer)) {
			referrer = "data";
		}

		List<String> modelList = new ArrayList<String>();
		if ("cloud".equals(referrer)) {
			modelList.addAll(intent.getStringArrayListExtra("EXTRA_DEVICE"));
		} else {
			modelList.addAll(appDBConnection.getModelList(referrer));
		}

		// Sorted in natural String order before wrapping, so the dialog lists models
		// alphabetically.
		Collections.sort(modelList);

		String modelName = dataSearchMap.get("model");
		KeyValueEntry selectedEntry = null;

		searchModelList.clear();
		for (int i = 0, count = modelList.size(); i < count; i++) {
			String model = modelList.get(i);
			KeyValueEntry entry = new KeyValueEntry(
					model,
					model
			);
			if (model.equals(modelName)) {
				selectedEntry = entry;
			}
			searchModelList.add(entry);
		}

		KeyValueEntry entry = new KeyValueEntry(
				"all",
				getResources().getString(
						R.string.data_search_button_model_all
				)
		);
		if (selectedEntry == null) {
			selectedEntry = entry;
		}
		// Inserted at index 0 after sorting, so "all" is always the first choice.
		searchModelList.add(0, entry);

		selectedEntry.isSelected = true;

		return selectedEntry;
	}

	/**
	 * The URI string given to each selector is what taskCompleted uses to route the chosen entry
	 * back to the right list and map key.
	 */
	protected void onClickDataListSearchFunctionButton() {
		SelectorDialogFragment selectorDialogFragment = SelectorDialogFragment.newInstance(
				getResources().getString(R.string.data_search_function_title),
				"SELECTOR_MODE_SINGLE",
				"SEARCH_TYPE_FUNCTION",
				searchFunctionList
		);
		selectorDialogFragment.show(getSupportFragmentManager(), "SelectorDialogFragment");
	}

	protected void onClickDataListSearchDeviceButton() {
		SelectorDialogFragment selectorDialogFragment = SelectorDialogFragment.newInstance(
				getResources().getString(R.string.data_search_device_title),
				"SELECTOR_MODE_SINGLE",
				"SEARCH_TYPE_MODEL",
				searchModelList
		);
		selectorDialogFragment.show(getSupportFragmentManager(), "SelectorDialogFragment");
	}

	protected void onClickDataSearchDateButton() {
		SelectorDialogFragment selectorDialogFragment = SelectorDialogFragment.newInstance(
				getResources().getString(R.string.data_search_date_title),
				"SELECTOR_MODE_SINGLE",
				"SEARCH_TYPE_DATE",
				searchDateTypeList
		);
		selectorDialogFragment.show(getSupportFragmentManager(), "SelectorDialogFragment");
	}

	/**
	 * The text comes back as TASK_MODE_EDIT_TEXT_COMPLETED and is stored under "free_word".
	 */
	protected void onClickSearchFreeWordButton() {
		EditTextDialogFragment editTextDialogFragment = EditTextDialogFragment.newInstance(
				getResources().getString(R.string.data_search_type_free_word_text),
				"free_word",
				dataSearchMap.get("free_word"),
				getResources().getString(
						R.string.data_search_free_word_hint
				),
				-1,
				null
		);
		editTextDialogFragment.show(getSupportFragmentManager(), "EditTextDialogFragment");
	}

	protected void onClickSearchKeyWordButton() {
		String title = getResources().getString(
				R.string.data_search_key_word_title
		);
		KeyValueEntry entry = null;
		int count = keyWordList.size();

		// Padding both sides with tabs matches whole keys only. Example: with stored "ab\tc", the
		// searched string is "\tab\tc\t", so key "b" ("\tb\t") is not selected, while key "c" is.
		String tagIdsString = dataSearchMap.get("tag");
		String tagIds = FenvaDorUtil.isNullOrNone(tagIdsString) ? "" : tagIdsString + "\t";

		for (int i = 0; i < count; i++) {
			entry = keyWordList.get(i);
			entry.isSelected = ("\t" + tagIds).contains("\t" + entry.key + "\t");
		}
		SelectorDialogFragment selectorDialogFragment = SelectorDialogFragment.newInstance(
				title,
				"SELECTOR_MODE_MULTI",
				"SEARCH_TYPE_KEY_WORD",
				keyWordList
		);
		selectorDialogFragment.show(getSupportFragmentManager(), "SelectorDialogFragment");
	}

	/**
	 * The action-bar home item closes the screen; other items go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			case android.R.id.home: {
				finish();
				result = true;
				break;
			}
		}

		if (!result) {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	/**
	 * Receives results from every dialog opened here and dispatches on TASK_MODE and, within a
	 * mode, on URI.
	 */
	public void taskCompleted(Map<String,?> taskResultMap) {
		String taskMode = (String)taskResultMap.get("TASK_MODE");
		if (debug > 2) { Log.v("HOGE", "mode="+taskMode); }
		if ("TASK_MODE_SELECTOR_ITEM_SELECTED".equals(taskMode)) {
			KeyValueEntry entry = (KeyValueEntry)taskResultMap.get("RESULT");
			String uri = (String)taskResultMap.get("URI");
			Log.v("HOGE", "entry="+entry.key+":"+entry.value+"@"+uri);
			// Picking "#" opens the range dialog instead of saving; date_type is saved as "#" only
			// once that dialog completes with a date.
			if ("SEARCH_TYPE_DATE".equals(uri)) {
				AppUtil.setSelected(searchDateTypeList, entry);

				TextView dateTextView = (TextView)findViewById(R.id.DataSearchDateTextView);
				if ("#".equals(entry.key)) {
					String start = dataSearchMap.get("date1");
					String end = dataSearchMap.get("date2");
					DateSelectorDialogFragment dateSelectorDialogFragment = DateSelectorDialogFragment.newInstance(
							getResources().getString(R.string.data_search_date_title),
							uri,
							start,
							end
					);
					dateSelectorDialogFragment.show(getSupportFragmentManager(), "SelectorDialogFragment");
				} else {
					dateTextView.setText(entry.value);
					dataSearchMap.put("date_type", entry.key);
					setDataSearchMap(dataSearchMap);
				}
			} else
			if ("SEARCH_TYPE_FUNCTION".equals(uri)) {
				// Single-select results mark the chosen entry in its list, update the label and
				// save the key to the map.
				AppUtil.setSelected(searchFunctionList, entry);
				TextView functionTextView = (TextView)findViewById(R.id.DataSearchFunctionTextView);
				functionTextView.setText(entry.value);
				dataSearchMap.put("function", entry.key);
				setDataSearchMap(dataSearchMap);
			} else
			if ("SEARCH_TYPE_MODEL".equals(uri)) {
				AppUtil.setSelected(searchModelList, entry);
				TextView deviceTextView = (TextView)findViewById(R.id.DataSearchDeviceTextView);
				deviceTextView.setText(entry.value);
				dataSearchMap.put("model", entry.key);
				setDataSearchMap(dataSearchMap);
			}
		} else
		if ("TASK_MODE_SELECTOR_ITEMS_SELECTED".equals(taskMode)) {
			KeyValueEntry entry = null;
			List<KeyValueEntry> resultList = (List<KeyValueEntry>)taskResultMap.get("RESULT");
			String uri = (String)taskResultMap.get("URI");
			Log.v("HOGE", "list="+resultList+"@"+uri);
			if ("SEARCH_TYPE_KEY_WORD".equals(uri)) {
				TextView keyWordTextView = (TextView)findViewById(R.id.DataSearchKeyWordTextView);

				StringBuilder keyWordBuilder = new StringBuilder();
				for (int i = 0, count = keyWordList.size(); i < count; i++) {
					entry = keyWordList.get(i);
					entry.isSelected = resultList.contains(entry);
					if (entry.isSelected) {
						if (keyWordBuilder.length() != 0) {
							keyWordBuilder.append("\t");
						}
						keyWordBuilder.append(entry.value);
					}
				}
				dataSearchMap.put("tag", keyWordBuilder.toString());
				setDataSearchMap(dataSearchMap);
				keyWordTextView.setText(FenvaDorUtil.replace(keyWordBuilder.toString(), "\t", ", "));
			}
		} else
		if ("TASK_MODE_DATE_EDIT".equals(taskMode)) {
			String uri = (String)taskResultMap.get("URI");
			if ("start".equals(uri)) {
				String date = (String)taskResultMap.get("date");
				DatePickerDialogFragment datePickerDialogFragment = DatePickerDialogFragment.newInstance(
						title,
						uri,
						date
				);
				datePickerDialogFragment.show(getSupportFragmentManager(), "SelectorDialogFragment");
			} else
			if ("end".equals(uri)) {
				String date = (String)taskResultMap.get("date");
				DatePickerDialogFragment datePickerDialogFragment = DatePickerDialogFragment.newInstance(
						title,
						uri,
						date
				);
				datePickerDialogFragment.show(getSupportFragmentManager(), "SelectorDialogFragment");
			} else {
				String start = (String)taskResultMap.get("start");
				String end = (String)taskResultMap.get("end");
				TextView dateTextView = (TextView)findViewById(R.id.DataSearchDateTextView);

				if (FenvaDorUtil.isNullOrNone(start) && FenvaDorUtil.isNullOrNone(end)) {
					dataSearchMap.put("date_type", "all");
					dataSearchMap.put("date1", "");
					dataSearchMap.put("date2", "");
					setDataSearchMap(dataSearchMap);

					AppUtil.setSelected(searchDateTypeList, searchDateTypeList.get(0));

					dateTextView.setText(R.string.data_search_button_date_all);
				} else {
					dataSearchMap.put("date_type", "#");
					dataSearchMap.put("date1", start);
					dataSearchMap.put("date2", end);
					setDataSearchMap(dataSearchMap);
					dateTextView.setText(
							AppUtil.ymd2date(this, start, false)
					+		" - "
					+		AppUtil.ymd2date(this, end, false)
					);
				}
			}
		} else
		if ("TASK_MODE_DATE_EDIT_CANCELED".equals(taskMode)) {
			// Cancelling the range dialog returns to the date-type selector.
			onClickDataSearchDateButton();
		} else
		if ("TASK_MODE_DATE_PICK".equals(taskMode)) {
			String uri = (String)taskResultMap.get("URI");
			String date = (String)taskResultMap.get("date");

			// The picked date is kept on the "#" entry's optionMap, and the range dialog reopens
			// with both ends, so picking one end does not lose the other. URIs other than "start"
			// and "end" are ignored.
			KeyValueEntry entry = searchDateTypeSpecificPeriodEntry;
			if ("start".equals(uri)) {
				entry.optionMap.put("start", date);

				String start = (String)entry.optionMap.get("start");
				String end = (String)entry.optionMap.get("end");
				DateSelectorDialogFragment dateSelectorDialogFragment = DateSelectorDialogFragment.newInstance(
						getResources().getString(R.string.data_search_date_title),
						"SEARCH_TYPE_DATE",
						start,
						end
				);
				dateSelectorDialogFragment.show(getSupportFragmentManager(), "SelectorDialogFragment");
			} else
			if ("end".equals(uri)) {
				entry.optionMap.put("end", date);

				String start = (String)entry.optionMap.get("start");
				String end = (String)entry.optionMap.get("end");
				DateSelectorDialogFragment dateSelectorDialogFragment = DateSelectorDialogFragment.newInstance(
						getResources().getString(R.string.data_search_date_title),
						"SEARCH_TYPE_DATE",
						start,
						end
				);
				dateSelectorDialogFragment.show(getSupportFragmentManager(), "SelectorDialogFragment");
			}
		} else
		if ("TASK_MODE_EDIT_TEXT_COMPLETED".equals(taskMode)) {
			String result = (String)taskResultMap.get("RESULT");
			// A null result is stored and shown as an empty string.
			result = (result != null) ? result : "";

			dataSearchMap.put("free_word", result);
			setDataSearchMap(dataSearchMap);
			TextView freeWordTextView = (TextView)findViewById(R.id.DataSearchFreeWordTextView);
			freeWordTextView.setText(result);
		}
	}
}
