/*
 * Edits one battery profile passed in as EXTRA_ENTRY: its optionText JSON is merged into
 * optionMap, the form is filled from it, and OK checks the numbers, writes a new JSON text back
 * into optionText and returns the entry inside the launching intent. The memory unit is picked in
 * a SelectorDialogFragment that reports back through taskCompleted with the uri "memory_unit". The
 * memory end number is derived, never typed, and a shared text watcher recomputes it whenever a
 * battery number or the memory start changes. The ranges in EXTRA_DURATION are used only to reject
 * overlapping memory ranges of the same unit.
 */
package com.syverel.dpm.func.battery;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.adapter.KeyValueEntryArrayAdapter;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;
import com.syverel.dpm.fragment.SelectorDialogFragment;
import com.syverel.dpm.util.InputFilterByteLength;
import com.syverel.dpm.util.InputFilterMinMax;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * @ClassName: BatteryProfileEditActivity
 * @Description: プロファイルの編集
 */
public class BatteryProfileEditActivity extends FragmentActivity implements TaskCompleteListener
{
/**
 * Level above 0 prints stack traces on save errors; above 2 logs task modes.
 */
private int debug = 3;

/**
 * Choices for the memory unit, shared with the selector dialog; isSelected marks the current unit.
 */
protected List<KeyValueEntry> memoryUnitList = new ArrayList<KeyValueEntry>();

protected KeyValueEntry entry = null;
protected EditText profileLocationInfoEditText = null;
protected EditText profileDeviceInfoEditText = null;
protected EditText profileBatteryNumberStartEditText = null;
protected EditText profileBatteryNumberEndEditText = null;
protected TextView profileMemoryUnitTextView = null;
protected EditText profileMemoryNumberStartEditText = null;
protected EditText profileMemoryNumberEndEditText = null;
/**
 * Saved memory ranges in the form "UNIT.start-end", used only by the overlap check in
 * onClickOkayButton.
 */
protected List<String> memoryNumberList = new ArrayList<String>();

/**
 * 
 * @Title: onCreate
 * @Description: 作成時（初回）に呼び出されます．
 * @param savedInstanceState 退避データ
 */
@Override
public void onCreate(Bundle savedInstanceState)
{
	super.onCreate(savedInstanceState);
	
	// コンテントビュー
    this.setContentView(R.layout.function_battery_profile_edit);
	
	// インテントからデータ取得
	Intent intent = this.getIntent();
	if(intent != null)
	{
		// エントリ
		this.entry = intent.getParcelableExtra("EXTRA_ENTRY");
		if(this.entry != null)
		{
			// オプションテキストをベースにオプションデータを取得
			try
			{
				// A parse failure is swallowed, and optionMap then keeps only what it held before,
				// so later lookups may return null.
				Map<String, Object> optionMap = AppUtil.text2json2map(this.entry.optionText);
				Log.v("HOGE", "dataMap=" + optionMap);
				this.entry.optionMap.putAll(optionMap);
			}
			catch(Exception ex)
			{
				
			}
		}
		
		// メモリ番号のリスト
		this.memoryNumberList.clear();
		// This local shadows the field; only its contents are copied into the field.
		ArrayList<String> memoryNumberList = intent.getStringArrayListExtra("EXTRA_DURATION");
		if(memoryNumberList != null)
		{
			this.memoryNumberList.addAll(memoryNumberList);
		}
	}
	// Without an entry there is nothing to edit, so the screen closes before any view is set up.
	if(this.entry == null)
	{
		this.finish();
		return;
	}

	// メモリ単位リストの初期化
	try
	{
		// If loading fails, the field keeps the empty list it was declared with, so no unit is
		// shown.
		this.memoryUnitList = KeyValueEntryArrayAdapter.getList(this, "function_battery_memory_unit");
	}
	catch(Exception ex)
	{
		
	}
	
	// イベントの初期化
	(this.findViewById(R.id.ProfileMemoryUnitLinearLayout)).setClickable(true);
	(this.findViewById(R.id.ProfileMemoryUnitLinearLayout)).setOnClickListener(new View.OnClickListener()
    {
		@Override
		public void onClick(View view)
		{
			// Single selection with the uri "memory_unit"; the chosen entry comes back through
			// taskCompleted, which matches on that uri.
			SelectorDialogFragment dialogFragment = SelectorDialogFragment.newInstance(BatteryProfileEditActivity.this.getResources().getString(R.string.function_battery_profile_memory_number_label), "SELECTOR_MODE_SINGLE", "memory_unit", BatteryProfileEditActivity.this.memoryUnitList);
			dialogFragment.show(BatteryProfileEditActivity.this.getSupportFragmentManager(), "SelectorDialogFragment");
		}
    });

	// ビューの初期化
	this.initView();
	
	// イベントの初期化
	(this.findViewById(R.id.ClearButton)).setOnClickListener(new View.OnClickListener()
    {
		@Override
		public void onClick(View view)
		{
			BatteryProfileEditActivity.this.onClickClearButton();
		}
    });
	(this.findViewById(R.id.OkayButton)).setOnClickListener(new View.OnClickListener()
    {
		@Override
		public void onClick(View view)
		{
			BatteryProfileEditActivity.this.onClickOkayButton();
		}
    });
	(this.findViewById(R.id.CancelButton)).setOnClickListener(new View.OnClickListener()
    {
		@Override
		public void onClick(View view)
		{
			// キャンセルを返す
			BatteryProfileEditActivity.this.setResult(Activity.RESULT_CANCELED);
			
			// アクティビティの終了
			BatteryProfileEditActivity.this.finish();
		}
    });
}

/**
 * 
 * @Title: initView
 * @Description: ビューの初期化
 */
protected void initView()
{
	// プロファイル番号
	TextView profileTableNumberTextView = (TextView) this.findViewById(R.id.ProfileTableNumberTextView);
	// String.valueOf shows the text "null" when prof_num is missing.
	profileTableNumberTextView.setText(String.valueOf(this.entry.optionMap.get("prof_num")));
	
	// プロファイルの設定
	this.profileLocationInfoEditText = (EditText) this.findViewById(R.id.ProfileLocationInfoEditText);
	// Location and device text are each limited to 72 bytes by the input filter.
	this.profileLocationInfoEditText.setFilters(new InputFilter[] {new InputFilterByteLength(72)});
	this.profileDeviceInfoEditText = (EditText) this.findViewById(R.id.ProfileDeviceInfoEditText);
	this.profileDeviceInfoEditText.setFilters(new InputFilter[] {new InputFilterByteLength(72)});
	// One filter array, restricting input to 1 to 500, is shared by the three editable number
	// fields.
	InputFilter[] filters = {new InputFilterMinMax(1, 500)};
	// 電池番号・メモリ番号の変更時にメモリ番号の終了を更新する
	TextWatcher batteryNumberTextWatcher = new TextWatcher()
	{
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        	
        }
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        	
        }
        public void afterTextChanged(Editable s)
        {
        	this.updateMemoryNumberEnd();
		}
        protected void updateMemoryNumberEnd()
        {
        	String batteryNumStart = String.valueOf(BatteryProfileEditActivity.this.profileBatteryNumberStartEditText.getText());
        	String batteryNumEnd = String.valueOf(BatteryProfileEditActivity.this.profileBatteryNumberEndEditText.getText());
        	String memoryNumStart = String.valueOf(BatteryProfileEditActivity.this.profileMemoryNumberStartEditText.getText());
    		// All four fields are assigned before the setText calls below, so the watcher can fire
    		// during the first fill without reading a null field.
    		BatteryProfileEditActivity.this.profileMemoryNumberEndEditText.setText(BatteryUtil.getMemoryNumEnd(batteryNumStart, batteryNumEnd, memoryNumStart));
        }
    };
	this.profileBatteryNumberStartEditText = (EditText) this.findViewById(R.id.ProfileBatteryNumberStartEditText);
	this.profileBatteryNumberStartEditText.setFilters(filters);
	this.profileBatteryNumberStartEditText.addTextChangedListener(batteryNumberTextWatcher);
	this.profileBatteryNumberEndEditText = (EditText) this.findViewById(R.id.ProfileBatteryNumberEndEditText);
	this.profileBatteryNumberEndEditText.setFilters(filters);
	this.profileBatteryNumberEndEditText.addTextChangedListener(batteryNumberTextWatcher);
	this.profileMemoryUnitTextView = (TextView) this.findViewById(R.id.ProfileMemoryUnitTextView);
	this.profileMemoryNumberStartEditText = (EditText) this.findViewById(R.id.ProfileMemoryNumberStartEditText);
	this.profileMemoryNumberStartEditText.setFilters(filters);
	this.profileMemoryNumberStartEditText.addTextChangedListener(batteryNumberTextWatcher);
	this.profileMemoryNumberEndEditText = (EditText) this.findViewById(R.id.ProfileMemoryNumberEndEditText);
	// The end field is disabled because its value is always derived from the other three numbers.
	this.profileMemoryNumberEndEditText.setEnabled(false);
	
	// The profile's stored values are loaded only when prof_exist is the text "true"; otherwise
	// the full range 1 to 500 is used.
	if("true".equals(this.entry.optionMap.get("prof_exist")))
	{
		this.profileLocationInfoEditText.setText(FenvaDorUtil.replaceIfTxt((String)this.entry.optionMap.get("location_info"), null, ""));
		// position_info stands in for location_info only when location_info is absent.
		if(this.entry.optionMap.get("position_info") != null && this.entry.optionMap.get("location_info") == null)
		{
			this.profileLocationInfoEditText.setText(FenvaDorUtil.replaceIfTxt((String)this.entry.optionMap.get("position_info"), null, ""));
		}
		this.profileDeviceInfoEditText.setText(FenvaDorUtil.replaceIfTxt((String)this.entry.optionMap.get("device_info"), null, ""));
		this.profileBatteryNumberStartEditText.setText(FenvaDorUtil.replaceIfTxt((String)this.entry.optionMap.get("battery_num_start"), null, ""));
		this.profileBatteryNumberEndEditText.setText(FenvaDorUtil.replaceIfTxt((String)this.entry.optionMap.get("battery_num_end"), null, ""));
		this.profileMemoryNumberStartEditText.setText(FenvaDorUtil.replaceIfTxt((String)this.entry.optionMap.get("memory_num_start"), null, ""));
		// Here the end comes from the stored map rather than from the field texts.
		this.profileMemoryNumberEndEditText.setText(BatteryUtil.getMemoryNumEnd(this.entry.optionMap));
	}
	else
	{
		this.profileBatteryNumberStartEditText.setText("1");
		this.profileBatteryNumberEndEditText.setText("500");
		this.profileMemoryNumberStartEditText.setText("1");
		this.profileMemoryNumberEndEditText.setText("500");
	}
	// The first unit is shown as the default, and a later entry whose value equals the stored
	// memory_unit replaces it; the tag holds the entry that onClickOkayButton reads.
	this.profileMemoryUnitTextView.setText("");
	for(int i = 0;i < this.memoryUnitList.size();i++)
	{
		KeyValueEntry entry = this.memoryUnitList.get(i);
		entry.isSelected = entry.value.equals(this.entry.optionMap.get("memory_unit"));
		if(entry.isSelected || (i == 0))
		{
			this.profileMemoryUnitTextView.setText(entry.value);
			this.profileMemoryUnitTextView.setTag(entry);
		}
	}
}

/**
 * 
 * @Title: onClickClearButton
 * @Description: クリアボタンイベント
 */
public void onClickClearButton()
{
	// インテントからデータ取得
	Intent intent = this.getIntent();

	// データのクリア
	Map<String, Object> dataMap = new HashMap<String, Object>();
	// Clearing keeps only the profile number and marks the profile as absent.
	dataMap.put("prof_exist", "false");
	dataMap.put("prof_num", this.entry.optionMap.get("prof_num"));
	dataMap.put("location_info", "");
	dataMap.put("device_info", "");
	dataMap.put("battery_num_start", "");
	dataMap.put("battery_num_end", "");
	dataMap.put("memory_unit", "");
	dataMap.put("memory_num_start", "");
	try
	{
		// If serializing fails, a toast is shown and the screen stays open; otherwise the same
		// launching intent is returned with the updated entry.
		this.entry.optionText = AppUtil.map2json2text(dataMap);
		
		intent.putExtra("EXTRA_ENTRY", this.entry);

		// レスポンスのセット
		this.setResult(Activity.RESULT_OK, intent);
		
		// アクティビティの終了
		this.finish();
	}
	catch(Exception ex)
	{
		if(debug > 0)
		{
			ex.printStackTrace();
		}
		FenvaDorAndroidUtil.showToast(BatteryProfileEditActivity.this, this.getResources().getString(R.string.function_battery_profile_error_invalid));
	}
}

/**
 * 
 * @Title: onClickOkayButton
 * @Description: OKボタンイベント
 */
public void onClickOkayButton()
{
	// インテントからデータ取得
	Intent intent = this.getIntent();

	// データのセット
	Map<String, Object> dataMap = new HashMap<String, Object>();
	dataMap.put("prof_exist", "true");
	dataMap.put("prof_num", this.entry.optionMap.get("prof_num"));
	String location = BatteryProfileEditActivity.this.profileLocationInfoEditText.getText().toString();
	String device = BatteryProfileEditActivity.this.profileDeviceInfoEditText.getText().toString();
	// The unit key is upper-cased, and this same text is the prefix searched in memoryNumberList.
	String unit = ((KeyValueEntry)this.profileMemoryUnitTextView.getTag()).key.toUpperCase();
	int batteryNumStart = FenvaDorUtil.s2i(BatteryProfileEditActivity.this.profileBatteryNumberStartEditText.getText().toString(), 1);
	int batteryNumEnd = FenvaDorUtil.s2i(BatteryProfileEditActivity.this.profileBatteryNumberEndEditText.getText().toString(), 500);
	// For example, a start of 10 and an end of 5 shows the battery-number alert and keeps the
	// screen open.
	if(batteryNumStart > batteryNumEnd)
	{
		FenvaDorAndroidUtil.showAlertDialog(this, null, getString(R.string.function_battery_maintenance_profile_battery_number_alert_dialog_message));;
		return;
	}
	int memoryNumStart = FenvaDorUtil.s2i(BatteryProfileEditActivity.this.profileMemoryNumberStartEditText.getText().toString(), 1);
	// The memory range covers as many numbers as the battery range: batteries 1 to 10 with a
	// memory start of 3 give an end of 12, while a memory start of 495 gives 504, which is
	// rejected.
	int memoryNumEnd = memoryNumStart + (batteryNumEnd - batteryNumStart);
	if((memoryNumEnd < 1) || (500 < memoryNumEnd))
	{
		FenvaDorAndroidUtil.showAlertDialog(this, null, getString(R.string.function_battery_maintenance_profile_memory_number_alert_dialog_message));;
		return;
	}
	Log.v("HOGE", "memoryNumberList=" + this.memoryNumberList);
	boolean duplicated = false;
	for(int i = 0;i < this.memoryNumberList.size();i++)
	{
		String memoryNumber = this.memoryNumberList.get(i);
		// Only saved ranges of the same unit are compared.
		if(memoryNumber.startsWith(unit + "."))
		{
			// The start is the text between the first '.' and the first '-', and the end is the
			// text after the '-'; for example, "A.1-50" gives 1 and 50.
			int position1 = memoryNumber.indexOf(".");
			int position2 = memoryNumber.indexOf("-");
			int savedMemoryNumberStart = FenvaDorUtil.s2i(memoryNumber.substring(position1 + 1, position2), -1);
			int savedMemoryNumberEnd = FenvaDorUtil.s2i(memoryNumber.substring(position2 + 1), -1);
			Log.v("HOGE", "check duplication(start) : " + savedMemoryNumberStart + " : " + memoryNumStart + " : " + savedMemoryNumberEnd);
			Log.v("HOGE", "check duplication(end) : " + savedMemoryNumberStart + " : " + memoryNumEnd + " : " + savedMemoryNumberEnd);
			// メモリ番号の重複チェック
			if((((memoryNumStart >= savedMemoryNumberStart) && (memoryNumStart <= savedMemoryNumberEnd)) ||
				((memoryNumEnd >= savedMemoryNumberStart) && (memoryNumEnd <= savedMemoryNumberEnd))) ||
			   ((memoryNumStart < savedMemoryNumberStart) && (memoryNumEnd > savedMemoryNumberEnd)))
			{
				// Ranges overlap when the new start or end falls inside a saved range, or the new
				// range encloses it: next to a saved 1-50, a new 40-60 overlaps but 51-60 does
				// not.
				duplicated = true;
				break;
			}
		}
	}
	if(duplicated == true)
	{
		FenvaDorAndroidUtil.showAlertDialog(this, null, getString(R.string.function_battery_maintenance_profile_duplicated_alert_dialog_message));;
		return;
	}
	// The map is filled only after every check has passed.
	dataMap.put("location_info", location);
	dataMap.put("device_info", device);
	dataMap.put("battery_num_start", String.valueOf(batteryNumStart));
	dataMap.put("battery_num_end", String.valueOf(batteryNumEnd));
	dataMap.put("memory_unit", unit);
	dataMap.put("memory_num_start", String.valueOf(memoryNumStart));
	try
	{
		this.entry.optionText = AppUtil.map2json2text(dataMap);
	
		intent.putExtra("EXTRA_ENTRY", this.entry);
	
		// レスポンスのセット
		this.setResult(Activity.RESULT_OK, intent);
		
		// アクティビティの終了
		this.finish();
	}
	catch(Exception ex)
	{
		if(debug > 0)
		{
			ex.printStackTrace();
		}
		FenvaDorAndroidUtil.showToast(BatteryProfileEditActivity.this, this.getResources().getString(R.string.function_battery_profile_error_invalid));
	}
}

/**
 * 
 * @Title: taskCompleted
 * @Description: タスク，コールバック
 * @param resultMap
 */
@Override
public void taskCompleted(Map<String, ?> resultMap)
{
	// Only selector results are handled; any other task mode is ignored.
	String taskMode = (String)resultMap.get("TASK_MODE");
	if(debug > 2)
	{
		Log.v("HOGE", "taskMode=" + taskMode + "@" + this.getClass().getSimpleName());
	}
	
	if("TASK_MODE_SELECTOR_ITEM_SELECTED".equals(taskMode))
	{
    	KeyValueEntry entry = (KeyValueEntry)resultMap.get("RESULT");
    	String uri = (String)resultMap.get("URI");
    	Log.v("HOGE", "entry=" + entry.key + ":" + entry.value + "@" + uri);
    	if("memory_unit".equals(uri))
    	{
    		KeyValueEntry e;
    		for(int i = 0;i < this.memoryUnitList.size();i++)
			{
				e = this.memoryUnitList.get(i);
				// The unit is matched by key, and the matching entry becomes both the shown text
				// and the tag that onClickOkayButton reads.
				e.isSelected = e.key.equals(entry.key);
				if(e.isSelected)
				{
					this.profileMemoryUnitTextView.setText(e.value);
					this.profileMemoryUnitTextView.setTag(e);
				}
			}
    	}
	}
}

}
