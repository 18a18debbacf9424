/*
 * Edits one battery threshold table that arrives as a KeyValueEntry whose optionText holds JSON
 * settings. onCreate decodes that JSON into entry.optionMap, adds formatted display texts for the
 * three stored values, works out the former-model flag from the measurement extra, and loads the
 * two range lists; initView then fills the form from optionMap. Range picks come back from
 * SelectorDialogFragment through taskCompleted, which updates the range label, its tag and the
 * unit labels. onClickOkayButton validates the inputs, rebuilds the JSON into entry.optionText and
 * returns the entry with RESULT_OK; Cancel returns RESULT_CANCELED.
 */
package com.syverel.dpm.func.battery;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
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
import com.syverel.dpm.dao.DeviceManager;
import com.syverel.dpm.dao.MeasurementData;
import com.syverel.dpm.fragment.SelectorDialogFragment;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BatteryThresholdEditActivity extends FragmentActivity implements TaskCompleteListener {

    /**
     * Debug level: onClickOkayButton prints stack traces when it is above 0, and taskCompleted
     * logs when it is above 2.
     */
    private int debug = 3;	// デバッグモード

    /**
     * Range choices loaded in onCreate. Each item's value is the label matched against the stored
     * r_range/v_range, its key is parsed as a BigDecimal range when saving, and its optionText is
     * shown as the unit label.
     */
    protected List<KeyValueEntry>   resistanceList = new ArrayList<KeyValueEntry>();
    protected List<KeyValueEntry>   voltageList = new ArrayList<KeyValueEntry>();

    /**
     * The table being edited, read from EXTRA_ENTRY and sent back in the result intent with a
     * rewritten optionText.
     */
    protected KeyValueEntry entry = null;
    protected EditText thresholdTableNameEditText = null;
    protected TextView thresholdResistanceRangeValueTextView = null;
    protected TextView thresholdResistanceWarningUnitTextView = null;
    protected TextView thresholdResistanceFailUnitTextView = null;
    protected EditText thresholdResistanceWarningValueEditText = null;
    protected EditText thresholdResistanceFailValueEditText = null;
    protected TextView thresholdVoltageRangeValueTextView = null;
    protected TextView thresholdVoltageWarningUnitTextView = null;
    protected EditText thresholdVoltageWarningValueEditText = null;
    protected CheckBox thresholdVoltageMethodCheckBox = null;

    /**
     * Stays true when there is no measurement extra or the model lookup throws; when true and the
     * screen is not offline, the voltage-method checkbox is disabled.
     */
    protected boolean isFormerModel = true;	// 旧型モデルフラグ
    /**
     * When this is "offline", the voltage-method checkbox is enabled whatever the model.
     */
    protected String extraText = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.function_battery_threshold_edit);

        Intent intent = getIntent();
        if(intent!=null) {
            entry = intent.getParcelableExtra("EXTRA_ENTRY");
            if(entry!=null) {
                try {
                    // Any failure here is swallowed, including a missing "exist" key, whose
                    // unboxing throws. In that case putAll is skipped and optionMap lacks the
                    // stored JSON fields.
                    Map<String, Object> dataMap = (Map<String, Object>) AppUtil.text2json2map(entry.optionText);
                    Log.v("HOGE", "dataMap="+dataMap);

                    // The display texts are prepared only for tables marked as existing. The last
                    // argument of each call is the same "$...ValueText" key that initView reads
                    // from entry.optionMap.
                    if((Boolean) dataMap.get("exist")) {
                        String rRange = String.valueOf(dataMap.get("r_range"));
                        String vRange = String.valueOf(dataMap.get("v_range"));
                        AppUtil.setBatteryValueText(entry, dataMap, rRange, "c_resistance_w", "resistance",
                                "$ResistanceWarningValueText", false);
                        AppUtil.setBatteryValueText(entry, dataMap, rRange, "c_resistance_f", "resistance",
                                "$ResistanceFailValueText", false);
                        AppUtil.setBatteryValueText(entry, dataMap, vRange, "c_voltage_w", "voltage",
                                "$VoltageWarningValueText", false);
                    }

                    // Merges the raw JSON fields (d_num, name, r_range, v_range, c_voltage_method,
                    // ...) that initView and onClickOkayButton read.
                    entry.optionMap.putAll(dataMap);	// オプションマップをセット
                } catch(Exception ex) {
                }
            }

            // extraTextをセット
            extraText = intent.getStringExtra("EXTRA_TEXT");
            Log.v("HOGE", "extraText="+extraText);

            // mDataを取得
            MeasurementData mData = intent.getParcelableExtra("EXTRA_MEASUREMENT");
            Log.v("HOGE", "mData="+mData);
            if(mData!=null) {	// mDataを取得できたら
                try {
                    DeviceManager deviceManager = new DeviceManager(getApplicationContext());

                    // モデル
                    String model = (String) mData.get("model");
                    // A missing model becomes an empty string so that trim() cannot throw.
                    if(model==null) { model = ""; }
                    Log.v("HOGE", "model="+model);
                    isFormerModel = BatteryUtil.isFormerModel(deviceManager, model.trim());
                    Log.v("HOGE", "isFormerModel="+isFormerModel);
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        // Closes before any view work, because initView and the OK handler dereference entry
        // unconditionally.
        if(entry==null) {
            finish();
            return;
        }

        // 抵抗値レンジのリストを作成
        try {
            // If loading fails, the list stays empty, initView selects nothing and the range tag
            // stays null.
            resistanceList = KeyValueEntryArrayAdapter.getList(this, "function_battery_threshold_resistance");
        } catch(Exception ex) {}
        // 電圧レンジのリストを作成
        try {
            voltageList = KeyValueEntryArrayAdapter.getList(this, "function_battery_threshold_voltage");
        } catch(Exception ex) {}

        findViewById(R.id.ThresholdResistanceRangeLinearLayout).setClickable(true);
        // Opens a single-selection dialog; the "resistance" URI is what taskCompleted uses to
        // route the chosen item back to resistanceList.
        findViewById(R.id.ThresholdResistanceRangeLinearLayout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // タイトルと選択肢のリストを渡して表示する
                String title = getResources().getString(R.string.function_battery_parameter_resistance);
                SelectorDialogFragment.newInstance(title,
                        "SELECTOR_MODE_SINGLE", "resistance", resistanceList)
                        .show(getSupportFragmentManager(), "SelectorDialogFragment");
            }
        });
        findViewById(R.id.ThresholdVoltageRangeLinearLayout).setClickable(true);
        findViewById(R.id.ThresholdVoltageRangeLinearLayout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // タイトルと選択肢のリストを渡して表示する
                String title = getResources().getString(R.string.function_battery_parameter_voltage);
                SelectorDialogFragment.newInstance(title,
                        "SELECTOR_MODE_SINGLE", "voltage", voltageList)
                        .show(getSupportFragmentManager(), "SelectorDialogFragment");
            }
        });

        // 電圧判定方法チェックボックス
        thresholdVoltageMethodCheckBox = (CheckBox) findViewById(R.id.ThresholdVoltageMethodCheckBox);
        // Checked shows the False row and hides the True row; initView applies the same pairing
        // from the stored c_voltage_method.
        thresholdVoltageMethodCheckBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(thresholdVoltageMethodCheckBox.isChecked()) {
                    findViewById(R.id.ThresholdVoltageMethodTrueTableRow).setVisibility(View.GONE);
                    findViewById(R.id.ThresholdVoltageMethodFalseTableRow).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.ThresholdVoltageMethodTrueTableRow).setVisibility(View.VISIBLE);
                    findViewById(R.id.ThresholdVoltageMethodFalseTableRow).setVisibility(View.GONE);
                }
            }
        });

        // Must run after the lists are loaded and the checkbox is bound, since it marks list
        // selections and sets the checkbox state.
        initView();

        findViewById(R.id.OkayButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onClickOkayButton();
            }
        });

        findViewById(R.id.CancelButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    /**
     * Fills every form field from entry.optionMap and the range lists, and leaves the chosen range
     * item as the tag of each range TextView for later use by the save and selection code.
     */
    protected void initView() {
        // 表番号
        String dNumString = String.valueOf(entry.optionMap.get("d_num"));
        ((TextView) findViewById(R.id.ThresholdTableNumberTextView)).setText(dNumString);

        // 表名
        thresholdTableNameEditText = (EditText) findViewById(R.id.ThresholdTableNameEditText);
        thresholdTableNameEditText.setText((String) entry.optionMap.get("name"));

        // 抵抗値レンジ
        thresholdResistanceRangeValueTextView = (TextView) findViewById(R.id.ThresholdResistanceRangeValueTextView);
        thresholdResistanceWarningUnitTextView = (TextView) findViewById(R.id.ThresholdResistanceWarningUnitTextView);
        thresholdResistanceFailUnitTextView = (TextView) findViewById(R.id.ThresholdResistanceFailUnitTextView);

        thresholdResistanceRangeValueTextView.setText("");
        // Item 0 and any item whose value equals the stored r_range both write the label, so a
        // match later in the list overrides item 0. With no match, item 0 stays shown. Example:
        // list [3mΩ, 30mΩ] with stored "30mΩ" writes 3mΩ first, then 30mΩ.
        for(int i=0; i<resistanceList.size(); i++) {
            KeyValueEntry kve = resistanceList.get(i);

            kve.isSelected = (kve.value.equals(entry.optionMap.get("r_range")));
            if(kve.isSelected || i==0) {
                thresholdResistanceRangeValueTextView.setText(kve.value);
                thresholdResistanceRangeValueTextView.setTag(kve);
                thresholdResistanceWarningUnitTextView.setText(kve.optionText);
                thresholdResistanceFailUnitTextView.setText(kve.optionText);
            }
        }

        // Warning
        thresholdResistanceWarningValueEditText = (EditText) findViewById(R.id.ThresholdResistanceWarningValueEditText);
        String resistanceWarningValueText = (String) entry.optionMap.get("$ResistanceWarningValueText");
        Log.v("HOGE", "resistanceWarningValueText="+resistanceWarningValueText);
        // When the text is absent, unparsable or zero, it becomes a zero whose decimals fit the
        // range: 3mΩ gives "0.000", 30mΩ "0.00", 300mΩ "0.0", 3Ω "0.000"; any other range keeps
        // the original text. This relies on the tag set by the loop above.
        if(AppUtil.isZero(AppUtil.getBigDecimal(resistanceWarningValueText, BigDecimal.ZERO))) {
            KeyValueEntry kve = (KeyValueEntry) thresholdResistanceRangeValueTextView.getTag();
            Log.v("HOGE", "kve="+kve.key+" : "+ kve.value);
            if("3m\u03A9".equals(kve.value)) {
                resistanceWarningValueText = "0.000";
            } else if("30m\u03A9".equals(kve.value)) {
                resistanceWarningValueText = "0.00";
            } else if("300m\u03A9".equals(kve.value)) {
                resistanceWarningValueText = "0.0";
            } else if("3\u03A9".equals(kve.value)) {
                resistanceWarningValueText = "0.000";
            }
        }
        thresholdResistanceWarningValueEditText.setText(resistanceWarningValueText);

        // Fail
        thresholdResistanceFailValueEditText = (EditText) findViewById(R.id.ThresholdResistanceFailValueEditText);
        String resistanceFailValueText = (String) entry.optionMap.get("$ResistanceFailValueText");
        // Same zero-formatting rule as for the warning field, applied to the fail value.
        if(AppUtil.isZero(AppUtil.getBigDecimal(resistanceFailValueText, BigDecimal.ZERO))) {
            KeyValueEntry kve = (KeyValueEntry) thresholdResistanceRangeValueTextView.getTag();
            if("3m\u03A9".equals(kve.value)) {
                resistanceFailValueText = "0.000";
            } else if("30m\u03A9".equals(kve.value)) {
                resistanceFailValueText = "0.00";
            } else if("300m\u03A9".equals(kve.value)) {
                resistanceFailValueText = "0.0";
            } else if("3\u03A9".equals(kve.value)) {
                resistanceFailValueText = "0.000";
            }
        }
        thresholdResistanceFailValueEditText.setText(resistanceFailValueText);

        // 電圧レンジ
        thresholdVoltageRangeValueTextView = (TextView) findViewById(R.id.ThresholdVoltageRangeValueTextView);
        thresholdVoltageWarningUnitTextView = (TextView) findViewById(R.id.ThresholdVoltageWarningUnitTextView);

        thresholdVoltageRangeValueTextView.setText("");
        for(int i=0; i<voltageList.size(); i++) {
            KeyValueEntry kve = voltageList.get(i);

            // Same selection rule as the resistance loop: the last matching item wins, and item 0
            // is shown when nothing matches.
            kve.isSelected = (kve.value.equals(entry.optionMap.get("v_range")));
            if(kve.isSelected || i==0) {
                thresholdVoltageRangeValueTextView.setText(kve.value);
                thresholdVoltageRangeValueTextView.setTag(kve);
                thresholdVoltageWarningUnitTextView.setText(kve.optionText);
            }
        }

        // Warning
        thresholdVoltageWarningValueEditText = (EditText) findViewById(R.id.ThresholdVoltageWarningValueEditText);
        String voltageWarningValueText = (String) entry.optionMap.get("$VoltageWarningValueText");
        // A zero voltage is shown as "0.000" for the 6V range and "0.00" for the 60V range; any
        // other range keeps the stored text.
        if(AppUtil.isZero(AppUtil.getBigDecimal(voltageWarningValueText, BigDecimal.ZERO))) {
            KeyValueEntry kve = (KeyValueEntry) thresholdVoltageRangeValueTextView.getTag();
            if("6V".equals(kve.value)) {
                voltageWarningValueText = "0.000";
            } else if("60V".equals(kve.value)) {
                voltageWarningValueText = "0.00";
            }
        }
        thresholdVoltageWarningValueEditText.setText(voltageWarningValueText);

        // 電圧判定方法
        Boolean cVoltageMethod = Boolean.valueOf(String.valueOf(entry.optionMap.get("c_voltage_method")));
        if(cVoltageMethod) {
            thresholdVoltageMethodCheckBox.setChecked(true);
            findViewById(R.id.ThresholdVoltageMethodTrueTableRow).setVisibility(View.GONE);
            findViewById(R.id.ThresholdVoltageMethodFalseTableRow).setVisibility(View.VISIBLE);
        } else {
            thresholdVoltageMethodCheckBox.setChecked(false);
            findViewById(R.id.ThresholdVoltageMethodTrueTableRow).setVisibility(View.VISIBLE);
            findViewById(R.id.ThresholdVoltageMethodFalseTableRow).setVisibility(View.GONE);
        }
        // The offline check comes first, so offline editing enables the box even for a former
        // model.
        if("offline".equals(extraText)) {
            // オフラインの場合は常に選択可能
            thresholdVoltageMethodCheckBox.setEnabled(true);
        } else if(isFormerModel) {
            // 旧型モデルの場合は選択不可
            thresholdVoltageMethodCheckBox.setEnabled(false);
        } else {
            // 新型モデルの場合は選択可能
            thresholdVoltageMethodCheckBox.setEnabled(true);
        }
    }

    /**
     * Builds a new settings map from the form. When any value is nonzero it validates; the first
     * failed check shows a toast and returns, leaving the activity open with nothing saved.
     * Otherwise it converts values to exponent text and returns the entry as the result.
     */
    public void onClickOkayButton() {
        Intent intent = getIntent();

        Map<String, Object> dataMap = new HashMap<String, Object>();

        // 表番号
        dataMap.put("d_num", entry.optionMap.get("d_num"));
        // 表名
        String name = thresholdTableNameEditText.getText().toString();
        dataMap.put("name", name);

        String resistanceWarningText = thresholdResistanceWarningValueEditText.getText().toString();
        String resistanceFailText = thresholdResistanceFailValueEditText.getText().toString();
        KeyValueEntry kve = (KeyValueEntry) thresholdResistanceRangeValueTextView.getTag();
        // Drops the last character of the unit label before using it as the unit argument for
        // parsing and exponent conversion.
        String resistanceUnitText = kve.optionText.substring(0, kve.optionText.length() - 1);
        BigDecimal resistanceRange = new BigDecimal(kve.key);
        // The upper limit is the range plus a thirtieth of it, floored at
        // AppUtil.BIGDECIMAL_SCALE. Example: key "3" gives 3 + 0.1 = 3.1.
        BigDecimal resistanceMax = resistanceRange.add(resistanceRange.divide(new BigDecimal(30), AppUtil.BIGDECIMAL_SCALE, RoundingMode.FLOOR));
        // A null result is treated below as text that could not be parsed.
        BigDecimal resistanceWarningValue = AppUtil.getBigDecimal(resistanceWarningText, resistanceUnitText);
        BigDecimal resistanceFailValue = AppUtil.getBigDecimal(resistanceFailText, resistanceUnitText);

        String voltageWarningText = thresholdVoltageWarningValueEditText.getText().toString();
        kve = (KeyValueEntry) thresholdVoltageRangeValueTextView.getTag();
        String voltageUnitText = kve.optionText.substring(0, kve.optionText.length() - 1);
        BigDecimal voltageRange = new BigDecimal(kve.key);
        BigDecimal voltageWarningValue = AppUtil.getBigDecimal(voltageWarningText, voltageUnitText);

        // いずれかの値がゼロ以外の場合、以下をチェックする。
        // 1 抵抗値WarningがFailより大きければだめ。
        // 2 抵抗値WarningかFailがレンジ単位内に入っていない場合はだめ。
        // 3 電圧値Warningがレンジより大きければだめ。
        boolean exist = false;
        // exist is true if any of the three values parses to nonzero. If all are zero or blank,
        // validation and exponent conversion are skipped.
        if(resistanceWarningValue!=null && resistanceWarningValue.compareTo(BigDecimal.ZERO)!=0) { exist = true; }
        if(resistanceFailValue!=null && resistanceFailValue.compareTo(BigDecimal.ZERO)!=0) { exist = true; }
        if(voltageWarningValue!=null && voltageWarningValue.compareTo(BigDecimal.ZERO)!=0) { exist = true; }

        // Saves the display label, the same form initView matches against on the next edit.
        dataMap.put("r_range", thresholdResistanceRangeValueTextView.getText().toString());
        if(exist) {
            // Text that is present but unparsable is rejected; blank text is allowed and saved as
            // zero.
            if(resistanceWarningValue==null && !FenvaDorUtil.isNullOrNone(resistanceWarningText)) {
                FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.function_battery_threshold_error_invalid));
                return;
            }
            if(resistanceFailValue==null && !FenvaDorUtil.isNullOrNone(resistanceFailText)) {
                FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.function_battery_threshold_error_invalid));
                return;
            }
            // Values may equal resistanceMax but not exceed it.
            if(resistanceWarningValue!=null && resistanceWarningValue.compareTo(resistanceMax)>0) {
                FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.function_battery_threshold_error_out_of_range));
                return;
            }
            if(resistanceFailValue!=null && resistanceFailValue.compareTo(resistanceMax)>0) {
                FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.function_battery_threshold_error_out_of_range));
                return;
            }
            // The warning may equal the fail value but not exceed it; the check runs only when
            // both parsed.
            if(resistanceWarningValue!=null && resistanceFailValue!=null && resistanceWarningValue.compareTo(resistanceFailValue)>0) {
                FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.function_battery_threshold_error_lower_than_warning));
                return;
            }
            // 指数形式に変換
            if(!FenvaDorUtil.isNullOrNone(resistanceWarningText)) { resistanceWarningText = AppUtil.getExponent(resistanceWarningText, resistanceUnitText); }
        }
        // Blank or unparsable text is stored as "+0.000E-03". When exist is false, a non-blank
        // zero text such as "0.00" is stored as typed, without exponent conversion.
        dataMap.put("c_resistance_w",
                FenvaDorUtil.isNullOrNone(resistanceWarningText)||resistanceWarningValue==null ? "+0.000E-03" : resistanceWarningText);
        if(exist) {
            // 指数形式に変換
            if(!FenvaDorUtil.isNullOrNone(resistanceFailText)) { resistanceFailText = AppUtil.getExponent(resistanceFailText, resistanceUnitText); }
        }
        dataMap.put("c_resistance_f",
                FenvaDorUtil.isNullOrNone(resistanceFailText)||resistanceFailValue==null ? "+0.000E-03" : resistanceFailText);

        dataMap.put("v_range", thresholdVoltageRangeValueTextView.getText().toString());
        if(exist) {
            if(voltageWarningValue==null && !FenvaDorUtil.isNullOrNone(voltageWarningText)) {
                FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.function_battery_threshold_error_invalid));
                return;
            }
            // Unlike resistance, the voltage limit is the range key itself with no extra margin.
            if(voltageWarningValue!=null && voltageWarningValue.compareTo(voltageRange)>0) {
                FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.function_battery_threshold_error_out_of_range));
                return;
            }
            // 指数形式に変換
            if(!FenvaDorUtil.isNullOrNone(voltageWarningText)) { voltageWarningText = AppUtil.getExponent(voltageWarningText, voltageUnitText); }
        }
        // The zero default for voltage uses exponent +00, unlike the resistance default.
        dataMap.put("c_voltage_w",
                FenvaDorUtil.isNullOrNone(voltageWarningText)||voltageWarningValue==null ? "+0.000E+00" : voltageWarningText);

        dataMap.put("exist", exist);
        // Stored as a Boolean; initView reads it back through String.valueOf.
        dataMap.put("c_voltage_method", thresholdVoltageMethodCheckBox.isChecked());

        // 設定のMapをセット
        try {
            // The new map replaces all of optionText, so only the keys put above survive; the
            // "$...ValueText" display keys are not saved.
            entry.optionText = AppUtil.map2json2text(dataMap);

            intent.putExtra("EXTRA_ENTRY", entry);
            setResult(RESULT_OK, intent);
            finish();
        } catch(Exception ex) {
            // A conversion failure keeps the activity open and shows the invalid-value toast.
            if(debug>0) { ex.printStackTrace(); }
            FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.function_battery_threshold_error_invalid));
        }
    }

    @Override
    public void taskCompleted(Map<String, ?> result) {
        String taskMode = (String) result.get("TASK_MODE");
        if(debug>2) { Log.v("HOGE", "taskMode="+taskMode+"@"+getClass().getSimpleName()); }
        if("TASK_MODE_SELECTOR_ITEM_SELECTED".equals(taskMode)) {
            KeyValueEntry kve = (KeyValueEntry) result.get("RESULT");	// 結果の取得
            String uri = (String) result.get("URI");
            Log.v("HOGE", "entry="+kve.key+":"+kve.value+"@"+uri);

            if("resistance".equals(uri)) {
                for(int i=0; i<resistanceList.size(); i++) {
                    KeyValueEntry item = resistanceList.get(i);

                    // Matches by key here, whereas initView matches by value. Item 0 is still
                    // written first and then overridden by the match.
                    item.isSelected = item.key.equals(kve.key);	// 照合
                    if(item.isSelected || i==0) {
                        thresholdResistanceRangeValueTextView.setText(item.value);
                        thresholdResistanceRangeValueTextView.setTag(item);
                        thresholdResistanceWarningUnitTextView.setText(item.optionText);
                        thresholdResistanceFailUnitTextView.setText(item.optionText);
                    }
                }
            } else if("voltage".equals(uri)) {
                for(int i=0; i<voltageList.size(); i++) {
                    KeyValueEntry item = voltageList.get(i);

                    // Same key matching and item-0 fallback for the voltage list.
                    item.isSelected = item.key.equals(kve.key);	// 照合
                    if(item.isSelected || i==0) {
                        thresholdVoltageRangeValueTextView.setText(item.value);
                        thresholdVoltageRangeValueTextView.setTag(item);
                        thresholdVoltageWarningUnitTextView.setText(item.optionText);
                    }
                }
            }
        }
    }
}
