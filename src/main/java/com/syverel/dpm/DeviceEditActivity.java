/*
 * Base activity for a screen that edits one HID setting, shows it in a fixed set of rows and
 * writes it to meters over BLE or reads it back from one. onCreate binds each key of
 * HidSetUtil.HIDSET_KEYS to a row view, wires the title, buttons and sync header, then calls the
 * initView hook and shows hidSetMap. Row changes come back either from a selector activity
 * (onMyActivityResult) or from a dialog report (taskCompleted), and both update valueMap and the
 * row text together. The Set and sync actions run background tasks behind a progress dialog, and
 * their final reports arrive in taskCompleted, which branches on TASK_MODE. The base initView
 * returns false, so a subclass must override it or the screen closes at once.
 */
package com.syverel.dpm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.adapter.KeyValueEntryArrayAdapter;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.ble.BluetoothLeManager;
import com.syverel.dpm.ble.GennectCrossConnectionManager;
import com.syverel.dpm.fragment.EditTextDialogFragment;
import com.syverel.dpm.fragment.ProgressDialogFragment;
import com.syverel.dpm.fragment.SelectorDialogFragment;
import com.syverel.dpm.func.hidset.HidSetGetSyncTask;
import com.syverel.dpm.func.hidset.HidSetSyncTask;
import com.syverel.dpm.func.hidset.HidSetUtil;
import com.syverel.dpm.func.hidset.HidSetValueSelectorActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the screens that edit a named meter setting and write it to the chosen meters
 * (HidSetEditActivity, started with its sub-command as EXTRA_REFERRER). It holds the title, the
 * rows of the HID setting (unit, format, index, separator, termination: the keys of
 * HidSetUtil.HIDSET_KEYS), the Save and Set buttons and the action bar. initView(String) lets the
 * subclass take its sub-command and fill mode and hidSetMap, the saved values; the rows show
 * them (setValue) and createHidsetMap() returns what the rows show now. Set writes that setting
 * to every meter of deviceList with HidSetSyncTask; the header's sync view reads a meter's setting
 * back with HidSetGetSyncTask (startGetSyncHidSet).
 */
public class DeviceEditActivity extends AppCompatActivity implements TaskCompleteListener {
	/**
	 * Levels above 2 turn on the verbose logs in onMyActivityResult and taskCompleted; at 3 they
	 * are on.
	 */
	private int debug = 3;

	/**
	 * Passed as the title of every dialog this class opens: selector, text edit and progress.
	 */
	protected String dataTitleName = null;
	protected String mode = null;
	/**
	 * Targets of the BLE actions: Set writes to all of them, the sync header reads only the first,
	 * and when the list is empty both do nothing.
	 */
	protected List<KeyValueEntry> deviceList = new ArrayList<KeyValueEntry>();
	protected List<KeyValueEntry> menuList = new ArrayList<KeyValueEntry>();
	/** The saved values of the setting being edited. */
	protected Map<String, String> hidSetMap = new HashMap<String, String>();
	/** The values the rows show now. */
	protected Map<String, String> valueMap = new HashMap<String, String>();

	protected EditText dataTitleEditText = null;
	protected Button saveButton = null;
	protected Button setButton = null;
	protected View actionBarBackImageView = null;
	protected TextView actionBarBackTextView = null;

	protected ProgressDialogFragment progressDialog = null;
	/**
	 * Keyed by request code; onClickValue looks the launcher up by
	 * AppUtil.REQUEST_HIDSET_VALUE_SELECTOR, so that entry must be registered first.
	 */
	protected Map<Integer, ActivityResultLauncher<Intent>> activityResultLauncherMap = new HashMap<>();

	/** Row text views by setting key. */
	private final Map<String, TextView> valueTextViewMap = new HashMap<String, TextView>();
	/**
	 * Paired with HidSetUtil.HIDSET_KEYS by index in onCreate, so both arrays must keep the same
	 * order; if the keys outnumber these ids, the loop runs past the end of this array.
	 */
	private static final int[] VALUE_TEXT_VIEW_IDS = { R.id.ValueUnitTextView, R.id.ValueFormatTextView,
		R.id.ValueIndexTextView, R.id.ValueSeparatorTextView, R.id.ValueTerminationTextView };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_edit);
		// Activity result launchers must be registered before the activity is started, which is
		// why this runs in onCreate and before initView.
		initActivityResultLauncher();

		ActionBar actionBar = AppUtil.initActionBar(this, null, this);
		if (actionBar != null && actionBar.getCustomView() != null) {
			actionBarBackImageView = actionBar.getCustomView().findViewById(R.id.ActionBarBackImageView);
			actionBarBackTextView = (TextView) actionBar.getCustomView().findViewById(R.id.ActionBarBackTextView);
			actionBarBackImageView.setVisibility(View.VISIBLE);
		}

		dataTitleEditText = (EditText) findViewById(R.id.DataTitleEditText);
		// Not focusable, so no keyboard opens; a tap opens the text dialog instead, and the new
		// name comes back through taskCompleted as TASK_MODE_EDIT_TEXT_COMPLETED.
		dataTitleEditText.setFocusable(false);
		dataTitleEditText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickDataTitle();
			}
		});
		saveButton = (Button) findViewById(R.id.SaveButton);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickSaveButton();
			}
		});
		setButton = (Button) findViewById(R.id.SetButton);
		setButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickSetButton();
			}
		});
		findViewById(R.id.HidSetHeaderSyncView).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startGetSyncHidSet();
			}
		});
		// The key is final so that each click listener captures its own row key.
		for (int i = 0; i < HidSetUtil.HIDSET_KEYS.length; i++) {
			final String key = HidSetUtil.HIDSET_KEYS[i];
			TextView textView = (TextView) findViewById(VALUE_TEXT_VIEW_IDS[i]);
			valueTextViewMap.put(key, textView);
			textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onClickValue(key);
				}
			});
		}

		// Stops here when the subclass rejects the sub-command, so setValue never runs on an
		// unprepared map.
		if (!initView(getIntent().getStringExtra("EXTRA_REFERRER"))) {
			finish();
			return;
		}
		// Fills valueMap from the saved values as well as the rows, so createHidsetMap matches the
		// screen from the start.
		setValue(hidSetMap);
	}

	/**
	 * Takes the sub-command; false closes the screen.
	 */
	protected boolean initView(String subCmd) {
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		initMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}

	protected void initMenu(Menu menu) {
	}

	/** The rows can no longer be changed. */
	protected void setReadOnly() {
		for (TextView textView : valueTextViewMap.values())
			textView.setEnabled(false);
	}

	/** The rows can be changed. */
	protected void setEditMode() {
		for (TextView textView : valueTextViewMap.values())
			textView.setEnabled(true);
	}

	/**
	 * putAll overwrites only the keys the preset holds; other entries already in hidSetMap stay.
	 */
	protected void setDeafaultHidSetMap() {
		hidSetMap.putAll(HidSetUtil.getPresetEntry(this, "default").optionMap);
	}

	/** Shows these values in the rows. */
	protected void setValue(Map map) {
		// Every key is written to valueMap even when its value is null, so createHidsetMap always
		// holds all keys; a null value shows an empty row.
		for (int i = 0; i < HidSetUtil.HIDSET_KEYS.length; i++) {
			String key = HidSetUtil.HIDSET_KEYS[i];
			String value = (String) map.get(key);
			valueMap.put(key, value);
			KeyValueEntry entry = getValueEntry(key, value);
			valueTextViewMap.get(key).setText(entry == null ? "" : entry.value);
		}
		// The sync time comes from the same map, so a map read back from a meter updates it too.
		String lastSyncTime = (String) map.get("last_sync_time");
		((TextView) findViewById(R.id.DateTimeTextView)).setText(FenvaDorUtil.replaceIfTxt(lastSyncTime, null, ""));
	}

	/** The setting that the rows show now. */
	protected Map<String, String> createHidsetMap() {
		// A copy, so row changes made while a task runs do not alter the map that task was given.
		return new HashMap<String, String>(valueMap);
	}

	/** Choices of one row; separator and termination include the extra key codes. */
	protected List<KeyValueEntry> getValueList(String key) {
		List<KeyValueEntry> list = new ArrayList<KeyValueEntry>();
		try {
			// The resource list name is built from the key, e.g. "value_separator" gives
			// "function_hidset_value_separator_setting"; on any exception the stack trace is
			// printed and whatever was collected so far is returned.
			list.addAll(KeyValueEntryArrayAdapter.getList(this, "function_hidset_" + key + "_setting"));
			if ("value_separator".equals(key) || "value_termination".equals(key))
				list.addAll(KeyValueEntryArrayAdapter.getList(this, "function_hidset_code_setting"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/** The choice for a value, or an entry showing the bare code when the lists hold none. */
	protected KeyValueEntry getValueEntry(String key, String value) {
		// setValue turns this null into an empty row.
		if (value == null)
			return null;
		// The list is rebuilt on each call and searched in order, so if a key appears in both
		// lists the row-specific entry wins.
		List<KeyValueEntry> list = getValueList(key);
		for (int i = 0; i < list.size(); i++) {
			if (value.equals(list.get(i).key))
				return list.get(i);
		}
		// With no match, key and text are both the raw value, so an unknown code still shows and
		// can be passed to the selector.
		return new KeyValueEntry(value, value);
	}

	protected void onClickValue(String key) {
		if ("value_separator".equals(key) || "value_termination".equals(key)) {
			Intent intent = new Intent(getApplicationContext(), HidSetValueSelectorActivity.class);
			// Drops the "value_" prefix, e.g. "value_termination" becomes "termination";
			// onMyActivityResult adds it back, so both sides must use the same prefix.
			intent.putExtra("EXTRA_REFERRER", key.substring("value_".length()));
			intent.putExtra("EXTRA_ENTRY", getValueEntry(key, valueMap.get(key)));
			activityResultLauncherMap.get(AppUtil.REQUEST_HIDSET_VALUE_SELECTOR).launch(intent);
		} else {
			// Marks the current value as selected; taskCompleted later reads the row key from the
			// report's URI, so the key passed below has to come back there.
			List<KeyValueEntry> list = getValueList(key);
			for (int i = 0; i < list.size(); i++)
				list.get(i).isSelected = list.get(i).key.equals(valueMap.get(key));
			SelectorDialogFragment.newInstance(dataTitleName, "SELECTOR_MODE_ITEMS", key, list, true)
				.show(getSupportFragmentManager(), "SelectorDialogFragment");
		}
	}

	protected void onClickDataTitle() {
		// Opens with the current title text as the starting value.
		EditTextDialogFragment.newInstance(dataTitleName, "data_title",
				dataTitleEditText.getText().toString(), null, -1, null).show(getSupportFragmentManager(), "EditTextDialogFragment");
	}

	protected void setHidSetName(String hidSetName) {
		dataTitleEditText.setText(hidSetName);
	}

	protected void onClickSaveButton() {
	}

	/**
	 * Writes the setting the rows show to every meter of deviceList.
	 */
	protected void onClickSetButton() {
		// Returns without a dialog or message when there is no target meter.
		if (deviceList.isEmpty())
			return;
		GennectCrossConnectionManager bleManager = GennectCrossConnectionManager.getInstance(getApplicationContext(), this, deviceList);
		// The setting is snapshotted here, before the progress dialog opens.
		HidSetSyncTask task = new HidSetSyncTask(this, this, bleManager, deviceList, createHidsetMap());
		// Shown before execute; only the final report in taskCompleted dismisses it.
		showProgress(getString(R.string.function_hidset_set_progress_dialog_message));
		task.execute();
	}

	/**
	 * Reads the setting of the first meter of deviceList back into the rows.
	 */
	protected void startGetSyncHidSet() {
		if (deviceList.isEmpty())
			return;
		GennectCrossConnectionManager bleManager = GennectCrossConnectionManager.getInstance(getApplicationContext(), this, deviceList);
		// Only the first meter is read; when it has no BLE manager, an error dialog is shown and
		// no task starts.
		BluetoothLeManager ble = bleManager.getBluetoothLeManager(deviceList.get(0));
		if (ble == null) {
			FenvaDorAndroidUtil.showAlertDialog(this, getString(R.string.common_confirm),
					getString(R.string.function_hidset_get_error_dialog_message));
			return;
		}
		HidSetGetSyncTask task = new HidSetGetSyncTask(this, bleManager, ble);
		showProgress(getString(R.string.function_hidset_get_progress_dialog_message));
		task.execute();
	}

	private void showProgress(String message) {
		// Keeps only the latest dialog, which is the one dismissProgress closes.
		progressDialog = ProgressDialogFragment.newInstance(dataTitleName, "hidset_sync", message, -1, false);
		progressDialog.show(getSupportFragmentManager(), "ProgressDialogFragment");
	}

	private void dismissProgress() {
		if (progressDialog != null) {
			// Allows state loss so the dialog can still be closed when the report arrives after
			// the activity state was saved; clearing the field makes repeated calls harmless.
			progressDialog.dismissAllowingStateLoss();
			progressDialog = null;
		}
	}

	/**
	 * Asks before leaving unsaved changes; OK hands the action to confirmedActionHandler.
	 */
	protected void confirmNoSetDialog(final String uri) {
		// The uri is passed unchanged to confirmedActionHandler; Cancel only closes the dialog.
		new AlertDialog.Builder(this)
			.setTitle(R.string.common_confirm)
			.setMessage(R.string.no_save_back_confirm_dialog_message)
			.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					confirmedActionHandler(uri);
				}
			})
			.setNegativeButton(R.string.common_cancel, null)
			.show();
	}

	/**
	 * The base ignores the uri and simply closes the screen.
	 */
	protected void confirmedActionHandler(String uri) {
		finish();
	}

	protected void initActivityResultLauncher() {
		activityResultLauncherMap.put(AppUtil.REQUEST_HIDSET_VALUE_SELECTOR, registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(),
				new ActivityResultCallback<ActivityResult>() {
					@Override
					public void onActivityResult(ActivityResult result) {
						onMyActivityResult(AppUtil.REQUEST_HIDSET_VALUE_SELECTOR, result.getResultCode(), result.getData());
					}
				}));
	}

	protected void onMyActivityResult(int requestCode, int resultCode, Intent data) {
		if (debug > 2) Log.v("HOGE", "onActivityResult(" + requestCode + " : " + resultCode + ")");
		// Ignores cancelled results and results without data.
		if (requestCode == AppUtil.REQUEST_HIDSET_VALUE_SELECTOR && resultCode == Activity.RESULT_OK && data != null) {
			KeyValueEntry entry = data.getParcelableExtra("EXTRA_DATA");
			// Restores the row key, e.g. "separator" becomes "value_separator"; the containsKey
			// check drops any referrer that has no row.
			String key = "value_" + data.getStringExtra("EXTRA_REFERRER");
			if (entry != null && valueTextViewMap.containsKey(key)) {
				valueMap.put(key, entry.key);
				valueTextViewMap.get(key).setText(entry.value);
			}
		}
	}

	@Override
	public void taskCompleted(Map<String, ?> result) {
		String taskMode = (String) result.get("TASK_MODE");
		if (debug > 2) Log.v("HOGE", "taskMode=" + taskMode + " @ " + getClass().getSimpleName());

		if ("TASK_MODE_EDIT_TEXT_COMPLETED".equals(taskMode)) {
			String text = (String) result.get("RESULT");
			// A null result clears the title instead of leaving the old one.
			setHidSetName(text == null ? "" : text);
		} else if ("TASK_MODE_SELECTOR_ITEM_SELECTED".equals(taskMode)) {
			KeyValueEntry entry = (KeyValueEntry) result.get("RESULT");
			String key = (String) result.get("URI");
			// Same update as a selector activity result, keeping valueMap and the row text in
			// step.
			if (entry != null && valueTextViewMap.containsKey(key)) {
				valueMap.put(key, entry.key);
				valueTextViewMap.get(key).setText(entry.value);
			}
		} else if ("TASK_MODE_BACK_FROM_ACTION_BAR".equals(taskMode)) {
			finish();
			// Slide-out animation for going back from the action bar.
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		} else if (HidSetSyncTask.MY_TASK_MODE.equals(taskMode) && result.get("MESSAGE") instanceof List) {
			// The final report (progress reports come from the worker thread with a text MESSAGE).
			dismissProgress();
			List alertList = (List) result.get("MESSAGE");
			List errorList = (List) result.get("ERROR");
			// Success needs a completed result and both lists empty; any alert or error falls
			// through to the error dialog.
			if (HidSetUtil.TASK_COMPLETED.equals(result.get("RESULT")) && alertList.isEmpty() && errorList.isEmpty()) {
				// The device and setting lists close too once this screen is gone (HidSetUtil.shouldFinish).
				FenvaDorAndroidUtil.setPreferenceValue(this, "PREF_FUNCTION_HIDSET_SET_COMPLETED", true);
				// The preference flag is set before the finish dialog, which closes this screen
				// with RESULT_OK.
				AppUtil.showFinishDialog(this, getString(R.string.common_confirm),
						getString(R.string.function_hidset_set_completed_dialog_message), RESULT_OK);
			} else {
				// Errors come first, then alerts, e.g. errors ["A"] and alerts ["B"] give "A, B"
				// in the message.
				List<String> failed = new ArrayList<String>(errorList);
				failed.addAll(alertList);
				FenvaDorAndroidUtil.showAlertDialog(this, getString(R.string.common_confirm),
						getString(R.string.function_hidset_set_error_dialog_message, TextUtils.join(", ", failed)));
			}
		} else if (HidSetGetSyncTask.MY_TASK_MODE.equals(taskMode) && "".equals(result.get("URI"))) {
			dismissProgress();
			Map extraMap = (Map) result.get("EXTRA");
			// The raw reply stored under HidSetUtil.COMMAND_HIDSET is parsed into key/value pairs;
			// the rows change only if the task completed and HidSetUtil.isValidHidSet accepts the
			// parsed map.
			Map<String, String> map = HidSetUtil.parseHidSetResult((String) extraMap.get(HidSetUtil.COMMAND_HIDSET));
			if (HidSetUtil.TASK_COMPLETED.equals(result.get("RESULT")) && HidSetUtil.isValidHidSet(map)) {
				// Replaces every row, valueMap entry and the sync time with the values read back,
				// discarding unsaved edits.
				setValue(map);
			} else {
				FenvaDorAndroidUtil.showAlertDialog(this, getString(R.string.common_confirm),
						getString(R.string.function_hidset_get_error_dialog_message));
			}
		}
	}
}
