/*
 * Runs the energy check settings screen, which picks the meter, the auto picture time (3 to 10),
 * the minimum tap count (1 to 99) and the integration confirm flag, and edits a meter's preset
 * pair of cyc and kWh values. onCreate needs the launching intent to carry exactly 13 meter
 * entries in EXTRA_DATA. It fills the lists, builds the views from the saved
 * energycheck_settings.json and sets up a one-device BLE driver whose queue stays held. The send
 * methods load a command into the driver and release the hold. taskCompleted handles selector
 * results and command responses, and only finishSettings writes the file and returns the meter
 * list and index to the caller.
 */
package com.syverel.dpm.func.energycheck;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;
import com.syverel.dpm.ble.BluetoothLeManager;
import com.syverel.dpm.ble.GennectCrossConnectionDriver;
import com.syverel.dpm.ble.GennectCrossConnectionManager;
import com.syverel.dpm.fragment.EditTextDialogFragment;
import com.syverel.dpm.fragment.SelectorDialogFragment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * （エネルギーチェック）
 * エネルギーチェック 設定画面クラス
 *
 */
public class EnergyCheckSettingsActivity extends AppCompatActivity implements TaskCompleteListener {

	/**
	 * Log level: values above 2 log entries and task modes, and values above 1 also log
	 * releaseScreenFlag.
	 */
	private int debug = 3;

	/**
	 * Set in initBleManager; the send methods check it for null before using the driver.
	 */
	protected GennectCrossConnectionManager bleManager;

	// デフォルト値はダミーです（-1）。onCreateでEXTRA_INDEXにより再設定されます
	protected int currentMeterNumber = -1;

	// デフォルト値はダミーです（1）。あとでデータがあれば読み込まれ当該のメーター番号に変更されます
	protected int meterNumber = 1;

	/**
	 * Holds the 13 meter entries from EXTRA_DATA, stored so that the entry for meter key N sits at
	 * index N-1. Both meterList.get(meterNumber - 1) and meterList.set(id - 1, ...) rely on this.
	 * Each entry's optionText holds "cyc,kwh".
	 */
	protected ArrayList<KeyValueEntry> meterList = new ArrayList<KeyValueEntry>();

	/**
	 * Holds the auto picture time entries 3 to 10, so a value v sits at index v-3; for example 7
	 * is at index 4.
	 */
	protected List<KeyValueEntry> timeList = new ArrayList<KeyValueEntry>();

	/**
	 * Holds the minimum tap count entries 1 to 99, so a value v sits at index v-1; the default 5
	 * is at index 4.
	 */
	protected List<KeyValueEntry> countList = new ArrayList<KeyValueEntry>();

	protected CheckBox integrationConfirmCheckBox = null;

	/**
	 * The tag holds the selected meter entry. After a selector pick it is the copy made by
	 * getSelectorList, not the meterList element.
	 */
	protected TextView meterValueTextView = null;	// Tag: meter entry

	protected TextView autoPictureTimeTextView = null;	// Tag: KeyValueEntry

	protected CheckBox minTapCheckBox = null;

	protected TextView minTapCountTextView = null;		// Tag: KeyValueEntry

	// SET_METER_PARAM_N mode parameters
	protected String presetCyc = null;
	/**
	 * Kept from sendSetMeterParam so the OK response in taskCompleted can rebuild the entry's text
	 * from the values that were sent.
	 */
	protected String presetKwh = null;

	// connection device
	protected KeyValueEntry deviceEntry = null;
	/**
	 * Used to look up this device's result in the response maps. It stays null when EXTRA_ENTRY is
	 * absent or parsing it throws.
	 */
	private String deviceManagementKey = null;

    /**
     * onCreate
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Any path that does not find a valid intent and 13 entries calls finish before initView,
        // so no view state is built.
        super.onCreate(savedInstanceState);

		this.setContentView(R.layout.function_energycheck_settings);

		// スクリーンオンの状態を維持するように設定します
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		Intent intent = getIntent();

		// Without an intent there is no meter data to show, so the screen closes at once.
		if (null == intent) {
			if (debug > 2) Log.v("HOGE", "data is null");
			finish();
			return;
		}

		// EXTRA_DATA キー値のListです
		ArrayList<KeyValueEntry> objectList = intent.getParcelableArrayListExtra("EXTRA_DATA");
		// Exactly 13 entries are required; any other count, or a null list, closes the screen.
		if ((null != objectList) && (objectList.size() == 13)) {
			// currentMeterNumber keeps the meter active when the screen opened. Back and save
			// compare against it to decide whether a meter-number command is needed. EXTRA_INDEX
			// must be 1 to 13 for the lookup in initView.
			currentMeterNumber = meterNumber = intent.getIntExtra("EXTRA_INDEX", 1);

			for (int i = 0; i < objectList.size(); i++) {
				KeyValueEntry meterEntry = objectList.get(i);
				// Clearing isSelected leaves the selection marks to getSelectorList alone.
				meterEntry.isSelected = false;
				if (debug > 2) Log.v("HOGE", "meter entry["+meterEntry.key+":"+meterEntry.value+" : "+meterEntry.optionText+"]");
				meterList.add(meterEntry);
			}

			// default values are 3-10
			for (int i = 3; i <= 10; i++) {
				KeyValueEntry item = new KeyValueEntry(String.valueOf(i), String.valueOf(i));
				timeList.add(item);
			}

			// default values are 1-99
			for (int i = 1; i <= 99; i++) {
				KeyValueEntry item = new KeyValueEntry(String.valueOf(i), String.valueOf(i));
				countList.add(item);
			}

			// initView reads meterList, timeList and countList, so those lists must be filled
			// before this call.
			initView();
			initBleManager();

			// メーター番号11以降はプリセット編集不可です
			if (meterNumber >= 11) {
				this.findViewById(R.id.EditButton).setEnabled(false);
			}
			else {
				this.findViewById(R.id.EditButton).setEnabled(true);
			}
		}
		else {
			finish();
		}
	}

    /**
     * Builds a device list holding only EXTRA_ENTRY, which may be null. It attaches an
     * EnergyCheckConnectionDriver loaded with the ":BLE:QMEAS?" command and sets isHolding so
     * nothing runs until a send method clears it.
     */
    public void initBleManager() {

		Intent intent = getIntent();
		if (null != intent) {
			this.deviceEntry = intent.getParcelableExtra("EXTRA_ENTRY");
			if (null != this.deviceEntry) {
				try {
					// optionText is parsed into optionMap, and the management key is derived from
					// that map. Any exception is ignored, which leaves deviceManagementKey null.
					this.deviceEntry.optionMap.putAll(AppUtil.text2map(this.deviceEntry.optionText));
					this.deviceManagementKey = BluetoothLeManager.createManagementKey(this.deviceEntry.optionMap);
				} catch (Exception e) {
				}
			}
		}

		List<KeyValueEntry> deviceList = new ArrayList<>();
		deviceList.add(this.deviceEntry);

		// Passing this registers the activity as the TaskCompleteListener that receives command
		// responses.
		this.bleManager = GennectCrossConnectionManager.getInstance(getApplicationContext(), this, deviceList);
		GennectCrossConnectionDriver driver = new EnergyCheckConnectionDriver(bleManager);
		driver.initBluetoothLeList(deviceList);
		driver.setCommand(":BLE:QMEAS?\r\n");
		bleManager.setGennectCrossConnectionDriver(driver);

		// 特定のコマンドやレスポンスの処理中はキューの実行を一時停止します
		this.bleManager.isHolding = true;
	}

    /**
     * スクリーンオンフラグを解除します
     */
    private void releaseScreenFlag() {
		if (debug > 1) Log.v("HOGE", "destroy()");
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

    /**
     * onDestroy
     */
    @Override
    protected void onDestroy() {
    	// The keep-screen-on flag added in onCreate is cleared before the activity is torn down.
    	this.releaseScreenFlag();
        super.onDestroy();
    }

	/**
	 * initialize view
	 */
	protected void initView() {
		// The action bar is given this as its listener; its back arrow arrives in taskCompleted as
		// TASK_MODE_BACK_FROM_ACTION_BAR.
		View view = AppUtil.initActionBar(this, this.getResources().getString(R.string.common_back), this).getCustomView();
		view.findViewById(R.id.ActionBarBackImageView).setVisibility(View.VISIBLE);

		this.integrationConfirmCheckBox = (CheckBox)this.findViewById(R.id.IntegrationConfirmCheckBox);
		this.meterValueTextView = (TextView)this.findViewById(R.id.MeterValueTextView);
		this.autoPictureTimeTextView = (TextView)this.findViewById(R.id.AutoPictureTimeTextView);
		this.minTapCheckBox = (CheckBox)this.findViewById(R.id.MinTapCheckBox);
		this.minTapCountTextView = (TextView)this.findViewById(R.id.MinTapCountTextView);

		// The initial meter is looked up by meterNumber-1; for example EXTRA_INDEX 4 gives
		// meterList index 3.
		KeyValueEntry meterEntry = this.meterList.get(this.meterNumber - 1);
		this.meterValueTextView.setTag(meterEntry);
		this.meterValueTextView.setText(meterEntry.value);

		if (debug > 2) Log.v("HOGE", "meter entry A["+meterEntry.key+":"+meterEntry.value+" : "+meterEntry.optionText+"]");

		View.OnClickListener listener;

		listener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The tag is read at click time, so the selector marks the latest pick. The result
				// returns with uri "value".
				KeyValueEntry entry = (KeyValueEntry)EnergyCheckSettingsActivity.this.meterValueTextView.getTag();
				String title = getResources().getString(R.string.function_energycheck_settings_energy_meter_value_title);
				EnergyCheckSettingsActivity.this.showMeterListSelector(title, "value", entry.key);
			}
		};
		this.findViewById(R.id.MeterListValueLinearLayout).setOnClickListener(listener);

		listener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onClickEditButton();
			}
		};
		this.findViewById(R.id.EditButton).setOnClickListener(listener);

		listener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				EnergyCheckSettingsActivity.this.showAutoPictureTimeListSelector();
			}
		};
		this.findViewById(R.id.AutoPictureTimeLinearLayout).setOnClickListener(listener);

		listener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				EnergyCheckSettingsActivity.this.showMinTapCountListSelector();
			}
		};
		this.findViewById(R.id.MinTapCountLinearLayout).setOnClickListener(listener);


		// Any exception while loading, such as a missing file, a null map or a value that is not a
		// String, falls through to the defaults in the catch block.
		try {
			String path = AppUtil.getAppFilePath(getApplicationContext(), "energycheck_settings.json");
			Map<String,?> map = AppUtil.file2json2map(path);

			// Integration confirm is on unless the saved value is exactly "no".
			if ("no".equals((String)map.get("integration_confirm"))) {
				this.integrationConfirmCheckBox.setChecked(false);
			}
			else {
				this.integrationConfirmCheckBox.setChecked(true);
			}

			String keyString = (String)map.get("auto_picture_time");
			// A saved value of "7" gives keyInt 7 and timeList index 4. A missing, unparsable or
			// out-of-range value gives -1 or a bad number, which falls back to entry 3.
			int keyInt = FenvaDorUtil.s2i(keyString, -1);
			if ((keyInt < 3) || (keyInt > 10)) {
				this.autoPictureTimeTextView.setTag(this.timeList.get(0));
				this.autoPictureTimeTextView.setText(String.valueOf(3));
			}
			else {
				this.autoPictureTimeTextView.setTag(this.timeList.get(keyInt - 3));
				this.autoPictureTimeTextView.setText(String.valueOf(keyString));
			}

			// Minimum tap is on only when the saved value is exactly "yes".
			if ("yes".equals((String)map.get("min_tap"))) {
				this.minTapCheckBox.setChecked(true);
			}
			else {
				this.minTapCheckBox.setChecked(false);
			}

			keyString = (String)map.get("min_tap_count");
			// An unparsable value gives 5. A saved value of "12" gives countList index 11, while 0
			// or 100 fall back to index 4, the entry 5.
			int count = FenvaDorUtil.s2i(keyString, 5);
			if ((count < 1) || (count > 99)) {
				this.minTapCountTextView.setTag(this.countList.get(4));
				this.minTapCountTextView.setText(String.valueOf(5));
			}
			else {
				this.minTapCountTextView.setTag(this.countList.get(count - 1));
				this.minTapCountTextView.setText(String.valueOf(count));
			}
		}
		catch (Exception e) {
			// Same defaults as the out-of-range fallbacks: confirm on, time 3, minimum tap off,
			// count 5.
			this.integrationConfirmCheckBox.setChecked(true);
			this.autoPictureTimeTextView.setTag(this.timeList.get(0));
			this.autoPictureTimeTextView.setText(String.valueOf(3));
			this.minTapCheckBox.setChecked(false);
			this.minTapCountTextView.setTag(this.countList.get(4));
			this.minTapCountTextView.setText(String.valueOf(5));
		}
	}

	/**
	 * Opens a dialog prefilled from the selected entry's optionText, split on commas: the first
	 * part is cyc and the second is kWh.
	 */
	public void onClickEditButton() {

		KeyValueEntry entry = (KeyValueEntry)this.meterValueTextView.getTag();
		if (debug > 2) Log.v("HOGE", "meter entry B["+entry.key+":"+entry.value+" : "+entry.optionText+"]");

		LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.function_energycheck_preset_edit_dialog_view, null);

		final TextView meterPresetTextView = (TextView)v.findViewById(R.id.MeterPresetTextView);
		final EditText meterPresetCycEditText = (EditText)v.findViewById(R.id.MeterPresetCycEditText);
		final EditText meterPresetKwhEditText = (EditText)v.findViewById(R.id.MeterPresetKwhEditText);

		meterPresetTextView.setText(entry.value);

		String[] array = null;

		array = FenvaDorUtil.getStrings(entry.optionText, ",");
		meterPresetCycEditText.setText(array[0]);
		meterPresetKwhEditText.setText(array[1]);

		String title = getResources().getString(R.string.function_energycheck_settings_preset_title);
        AlertDialog.Builder builder = new AlertDialog.Builder(EnergyCheckSettingsActivity.this).setTitle(title).setView(v);

        title = getResources().getString(R.string.function_energycheck_preset_value_save_button_override_save);
		builder.setPositiveButton(title, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// Input that is not a number parses to 0, and each value must be 1 to 9999.
				String valueCyc = meterPresetCycEditText.getText().toString();
				int cyc = FenvaDorUtil.s2i(valueCyc, 0);

				String valueKwh = meterPresetKwhEditText.getText().toString();
				int kwh = FenvaDorUtil.s2i(valueKwh, 0);

				// 範囲外の入力は編集ダイアログを再表示します
				if ((cyc <= 0) || (cyc >= 10000) || (kwh <= 0) || (kwh >= 10000)) {
					onClickEditButton();
				}
				else {
					// The values are passed back as formatted ints, so input "0123" is sent as
					// "123".
					onClickSavePresetButton(String.valueOf(cyc), String.valueOf(kwh));
				}
			}
		});

		title = getResources().getString(R.string.common_cancel);
		builder.setNegativeButton(title, null);
		builder.show();
	}

	/**
	 * Returns without doing anything when "cyc,kwh" equals the stored optionText; for example
	 * optionText "1000,50" with inputs "1000" and "50" returns here. Otherwise it asks for
	 * confirmation if the selected meter is the one active at screen start, and sends directly for
	 * any other meter.
	 */
	public void onClickSavePresetButton(String cyc, String kwh) {

		KeyValueEntry entry = (KeyValueEntry)this.meterValueTextView.getTag();
		if (debug > 2) Log.v("HOGE", "meter entry B["+entry.key+":"+entry.value+" : "+entry.optionText+"]");

		if (entry.optionText.equals(cyc + "," + kwh)) return;

		int meterKey = Integer.parseInt(entry.key);
		if (this.currentMeterNumber == meterKey) {
			this.showSavePresetConfirmDialog(cyc, kwh);
		}
		else {
			this.sendSetMeterParam(cyc, kwh);
		}
	}

    /**
     * Yes sends the command; No just closes the dialog.
     */
    private void showSavePresetConfirmDialog(String cyc, String kwh) {
		String title = getResources().getString(R.string.common_confirm);
        AlertDialog.Builder builder = new AlertDialog.Builder(EnergyCheckSettingsActivity.this).setTitle(title)
			.setMessage(R.string.function_energycheck_settings_save_confirm_dialog_message);

        title = getResources().getString(R.string.common_yes);
		builder.setPositiveButton(title, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				sendSetMeterParam(cyc, kwh);
			}
		});

        title = getResources().getString(R.string.common_no);
		builder.setNegativeButton(title, null);
		builder.show();
	}

   /**
	* send SET_METER_PARAM_N
	* :SET:METER:PARAM 1,2345,6789
	**/
	protected void sendSetMeterParam(String cyc, String kwh) {
		// For key 3 with cyc 1000 and kWh 50, the command is ":SET:METER:PARAM 3,1000,50\r\n". The
		// values are kept in fields for the response handler.
		KeyValueEntry entry = (KeyValueEntry)this.meterValueTextView.getTag();
		this.presetCyc = cyc;
		this.presetKwh = kwh;
		if (debug > 2) Log.v("HOGE", "meter entry C["+entry.key+":"+entry.value+" : "+entry.optionText+"]");

		// SET_METER_PARAM_N mode parameter
		StringBuilder cmd = new StringBuilder();
		cmd.append(":SET:METER:PARAM ")
			.append(entry.key).append(",").append(this.presetCyc).append(",").append(this.presetKwh)
			.append("\r\n");

        // The driver's command is replaced and the queue hold released. The response is handled in
        // the taskCompleted branch whose TASK_MODE is ":SET:METER:PARAM ".
        if (null != this.bleManager) {
			this.bleManager.getDriver().setCommand(cmd.toString());

			// キューの実行を再開します
			this.bleManager.isHolding = false;
		}
	}

    /**
     * Returns new entries that copy key, value and optionText, with isSelected true where the key
     * equals defaultKey. The source lists stay unmarked, and the entry a selector returns is one
     * of these copies.
     */
    private List<KeyValueEntry> getSelectorList(List<KeyValueEntry> entryList, String defaultKey) {
    	List<KeyValueEntry> selectorList = new ArrayList<KeyValueEntry>();
        for (int i = 0; i < entryList.size(); i++) {
        	KeyValueEntry entry = entryList.get(i);
        	KeyValueEntry item = new KeyValueEntry(entry.key, entry.value);
        	item.optionText = entry.optionText;
        	item.isSelected = (entry.key.equals(defaultKey));
        	selectorList.add(item);
        }

        return selectorList;
    }

    protected void showAutoPictureTimeListSelector() {
		String title = getResources().getString(R.string.data_search_function_title);
		KeyValueEntry entry = (KeyValueEntry)this.autoPictureTimeTextView.getTag();
		// The uri "time" routes the chosen entry back to the auto picture time view in
		// taskCompleted.
		SelectorDialogFragment.newInstance(title, "SELECTOR_MODE_SINGLE", "time", this.getSelectorList(this.timeList, entry.key))
			.show(getSupportFragmentManager(), "SelectorDialogFragment");
	}

    protected void showMinTapCountListSelector() {
		String title = getResources().getString(R.string.data_search_function_title);
		KeyValueEntry entry = (KeyValueEntry)this.minTapCountTextView.getTag();
		// The uri "count" routes the chosen entry back to the minimum tap count view.
		SelectorDialogFragment.newInstance(title, "SELECTOR_MODE_SINGLE", "count", this.getSelectorList(this.countList, entry.key))
			.show(getSupportFragmentManager(), "SelectorDialogFragment");
	}

    protected void showMeterListSelector(String title, String uri, String key) {
		// The uri comes from the caller, and taskCompleted routes on it; the meter view uses
		// "value".
		SelectorDialogFragment.newInstance(title, "SELECTOR_MODE_SINGLE", uri, this.getSelectorList(this.meterList, key))
			.show(getSupportFragmentManager(), "SelectorDialogFragment");
	}

    /**
     * Reopened from taskCompleted with empty text when an edit result is empty, not a number or
     * zero.
     */
    private void showEditTextDialogFragment(String title, String uri, String dataString) {
		EditTextDialogFragment.newInstance(title, uri, dataString, null, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED, null, "0123456789", 4)
			.show(getSupportFragmentManager(), "EditTextDialogFragment");
	}

    /**
     * 戻る操作のイベントハンドラーです。基底クラスのonBackPressedメソッドをオーバーライドします。
     */
	@Override
    public void onBackPressed() {
		if (debug > 2) Log.v("HOGE", "onBackPressed()");

		KeyValueEntry entry = (KeyValueEntry)this.meterValueTextView.getTag();
		// If the selected meter is still the one active at screen start, settings are saved and
		// the screen closes at once. Otherwise the meter-number command is sent, and the screen
		// closes only on an OK response.
		int id = Integer.parseInt(entry.key);
		if (this.currentMeterNumber == id) {
			this.finishSettings(id);
		}
		else {
			// SET_METER_NUMBER_N
			this.sendSetMeterNumber();
		}
    }

	/**
	 * Saves the four settings under "energycheck_settings" in energycheck_settings.json, with ""
	 * for a missing tag. It then returns meterList and id to the caller with RESULT_OK.
	 */
	private void finishSettings(int id) {

		Map<String,Object> map = new HashMap<String,Object>();

		if (integrationConfirmCheckBox.isChecked()) {
			map.put("integration_confirm", "yes");
		}
		else {
			map.put("integration_confirm", "no");
		}

		KeyValueEntry entry = (KeyValueEntry)this.autoPictureTimeTextView.getTag();
		if (null == entry) {
			map.put("auto_picture_time", "");
		}
		else {
			map.put("auto_picture_time", entry.key);
		}

		if (this.minTapCheckBox.isChecked()) {
			map.put("min_tap", "yes");
		}
		else {
			map.put("min_tap", "no");
		}

		entry = (KeyValueEntry)this.minTapCountTextView.getTag();
		if (null == entry) {
			map.put("min_tap_count", "");
		}
		else {
			map.put("min_tap_count", entry.key);
		}

		String path = AppUtil.getAppFilePath(getApplicationContext(), "energycheck_settings.json");
		// The save result is only logged; the screen finishes whether or not the write succeeded.
		boolean isOK = AppUtil.setMap(path, "energycheck_settings", map);
		if (debug > 2) Log.v("HOGE", "energycheck_settings : "+isOK);

		// Reusing the launching intent keeps its other extras, such as EXTRA_ENTRY, and replaces
		// EXTRA_DATA and EXTRA_INDEX.
		Intent data = getIntent();
		data.putExtra("EXTRA_DATA", this.meterList);
		data.putExtra("EXTRA_INDEX", id);

		this.setResult(RESULT_OK, data);   // 呼び出し元にデータを戻します
		this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);  // 移動アニメーションを追加します
		this.finish();  // 呼び出し元にデータを戻して表示画面を終了します
	}

   /**
	* send SET_METER_NUMBER_N
	**/
	protected void sendSetMeterNumber() {
		// For meter key 4 the command is ":SET:METER:NUMBER 4\r\n", and its response comes back
		// through taskCompleted.
		KeyValueEntry entry = (KeyValueEntry)this.meterValueTextView.getTag();

		// SET_METER_NUMBER_N mode parameter
		StringBuilder cmd = new StringBuilder();
		cmd.append(":SET:METER:NUMBER ").append(entry.key).append("\r\n");

        if (null != this.bleManager) {
			this.bleManager.getDriver().setCommand(cmd.toString());

			// キューの実行を再開します
			this.bleManager.isHolding = false;
		}
	}

    /**
     * TaskCompleteListener override method
     * タスク完了リスナーです。引数のmapは必ず含まれるキー値"TASK_MODE"で分岐判別されます
     */
    @Override
	public void taskCompleted(Map<String,?> map) {
		// Every callback, from the action bar, the selectors, the edit dialog or a BLE command, is
		// routed by its TASK_MODE value.
		String byTaskMode = (String)map.get("TASK_MODE");

		if (debug > 2) Log.v("HOGE", "taskMode="+byTaskMode+"@"+this.getClass().getSimpleName());

        if ("TASK_MODE_BACK_FROM_ACTION_BAR".equals(byTaskMode)) {
			// Action bar back takes the same path as the system back button.
			this.onBackPressed();
		}
		else if ("TASK_MODE_SELECTOR_ITEM_SELECTED".equals(byTaskMode)) {
			KeyValueEntry entry = (KeyValueEntry)map.get("RESULT");
			String uri = (String)map.get("URI");
			Log.v("HOGE", "entry="+entry.key+":"+entry.value+"@"+uri);

			 if ("time".equals(uri)) {
			 	this.autoPictureTimeTextView.setTag(entry);
				this.autoPictureTimeTextView.setText(entry.value);
			 }
			 else if ("count".equals(uri)) {
			 	this.minTapCountTextView.setTag(entry);
				this.minTapCountTextView.setText(entry.value);
			 }
			 else if ("value".equals(uri)) {
			 	this.meterValueTextView.setTag(entry);
				this.meterValueTextView.setText(entry.value);

				// A key that is not a number parses to 0, which leaves Edit enabled.
				if (FenvaDorUtil.s2i(entry.key, 0) >= 11) {
					this.findViewById(R.id.EditButton).setEnabled(false);
				}
				else {
					this.findViewById(R.id.EditButton).setEnabled(true);
				}
			 }
		}
		else if ("TASK_MODE_EDIT_TEXT_COMPLETED".equals(byTaskMode)) {
			String uri = (String)map.get("URI");
			String text = (String)map.get("RESULT");
			if (null == text) text = "";
			// Null, non-numeric or zero input reopens the edit dialog; a valid value is not stored
			// anywhere here.
			BigDecimal v = AppUtil.getBigDecimal(text, (BigDecimal)null);
			if ((null == v) || AppUtil.isZero(v)) {
				this.showEditTextDialogFragment(null, uri, "");
			}
		}
		else if (":SET:METER:PARAM ".equals(byTaskMode)) {
			Map<String,KeyValueEntry> mapN = (Map<String,KeyValueEntry>)map.get("RESULT");
			// RESULT maps device management keys to entries. If this device has no entry, the
			// response is ignored and the driver keeps its current command.
			KeyValueEntry resultEntry = mapN.get(this.deviceManagementKey);

			if (null != resultEntry) {
				String status = resultEntry.optionText.trim();
				if (debug > 2) Log.v("HOGE", "SET_METER_PARAM_N : ["+status+"]");

				KeyValueEntry entry = (KeyValueEntry)this.meterValueTextView.getTag();
				if (debug > 2) Log.v("HOGE", "meter entry E["+entry.key+":"+entry.value+" : "+entry.optionText+"]");

				// On "OK", with presetCyc 1000 and presetKwh 50, the value becomes "1000" + cyc
				// unit + "./" + "50" + kWh unit and optionText becomes "1000,50". The entry is
				// stored at index key-1, so finishSettings returns it.
				if ("OK".equals(status)) {
					String cycString = getResources().getString(R.string.function_energycheck_const_value_cyc);
					String kwhString = getResources().getString(R.string.function_energycheck_const_value_kwh);
					StringBuilder sb = new StringBuilder();
					sb.append(this.presetCyc).append(cycString).append("./").append(this.presetKwh).append(kwhString);
					entry.value = sb.toString();
					sb.setLength(0);
					sb.append(this.presetCyc).append(",").append(this.presetKwh);
					entry.optionText = sb.toString();
					int id = Integer.parseInt(entry.key);

					this.meterList.set(id - 1, entry);

				    KeyValueEntry defaultEntry = (KeyValueEntry)meterValueTextView.getTag();
					if (entry.key.equals(defaultEntry.key)) {
						meterValueTextView.setText(entry.value);
					}

					meterValueTextView.setText(entry.value);
					FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.function_energycheck_preset_value_saved));
				}
				else {
					FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.function_energycheck_preset_value_save_failed));
				}

				// After either outcome, the driver goes back to the ":BLE:QMEAS?" command.
				this.bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
			}
		}
		else if (":SET:METER:NUMBER ".equals(byTaskMode)) {
			Map<String,KeyValueEntry> mapN = (Map<String,KeyValueEntry>)map.get("RESULT");
			KeyValueEntry resultEntry = mapN.get(this.deviceManagementKey);

			if (null != resultEntry) {
				String status = resultEntry.optionText.trim();
				if (debug > 2) Log.v("HOGE", "SET_METER_NUMBER_N : ["+status+"]");
				KeyValueEntry entry = (KeyValueEntry)this.meterValueTextView.getTag();

				// On "OK" the selected entry is stored into meterList and the screen finishes with
				// its key as the new index. On failure the query command is restored and the
				// screen stays open.
				if ("OK".equals(status)) {
					int id = Integer.parseInt(entry.key);
					this.meterList.set(id - 1, entry);
					FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.function_energycheck_const_value_saved, entry.value));
					this.finishSettings(id);
				}
				else {
					this.bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
					FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.function_energycheck_const_value_save_failed));
				}
			}
		}
	}
}
