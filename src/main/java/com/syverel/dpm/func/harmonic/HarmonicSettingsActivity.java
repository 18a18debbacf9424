/*
 * Runs the settings screen for the harmonic function and hands the chosen settings back to the
 * screen that opened it. onCreate takes the settings from the "EXTRA_DATA" extra or, if none were
 * passed, from harmonic_settings.json, and shows them in check boxes, radio buttons and a degree
 * text view. updateSettings copies the screen state back into the shared settings object and sets
 * it as the RESULT_OK result. The degree picker dialog and the action bar back button report
 * through taskCompleted. Leaving by pause or Back writes the settings to harmonic_settings.json
 * through saveData.
 */
package com.syverel.dpm.func.harmonic;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.FenvaDorDAO;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;
import com.syverel.dpm.fragment.NumberPickerDialogFragment;

import java.util.Map;

/**
 * Implements TaskCompleteListener so that the number picker and the action bar back button can
 * report to this screen through taskCompleted.
 */
public class HarmonicSettingsActivity extends AppCompatActivity implements TaskCompleteListener {

    /**
     * Verbose logging runs only while this is greater than 2, so the value 3 turns it on.
     */
    private int debug = 3;

    protected CheckBox harmonicOnlyOddCheckBox = null;
    protected TextView harmonicDegreeToTextView = null;
    protected CheckBox harmonicListValueTypeLevelCheckBox = null;
    protected CheckBox harmonicListValueTypeContentCheckBox = null;
    protected RadioButton harmonicListTypeOneRowRadioButton = null;
    protected RadioButton harmonicListTypeAllRowRadioButton = null;
    protected CheckBox harmonicShowTypeHarmonicCheckBox = null;
    protected CheckBox harmonicShowTypeWaveCheckBox = null;
    protected RadioButton harmonicTargetTypeLevelRadioButton = null;
    protected RadioButton harmonicTargetTypeContentRadioButton = null;
    protected RadioButton harmonicYAxisTypeLinearRadioButton = null;
    protected RadioButton harmonicYAxisTypeLogRadioButton = null;

    /**
     * The caller's "EXTRA_REFERRER" value; when it is "viewer", the wave display option is
     * switched off and disabled.
     */
    protected String referrer = null;
    /**
     * Holds each setting as a string under keys such as "only_odd" and "degree_to". onCreate reads
     * it, updateSettings writes it, and the same object goes back to the caller as "EXTRA_DATA".
     */
    protected FenvaDorDAO settings = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.function_harmonic_settings);
        getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        AppUtil.initActionBar(this, null, this).getCustomView().findViewById(R.id.ActionBarBackImageView).setVisibility(View.VISIBLE);

        Intent intent = getIntent();
        referrer = intent.getStringExtra("EXTRA_REFERRER");

        // Settings passed by the caller win, and the file is read only when none were passed.
        settings=(FenvaDorDAO) intent.getParcelableExtra("EXTRA_DATA");
        if(settings==null) {
            settings = new FenvaDorDAO();

            // Any read failure is swallowed and settings stay empty. Every missing key then falls
            // back below to: odd-only off, degree 30, level listed, one row, harmonic shown, level
            // target, linear axis.
            try {
                String filePath = AppUtil.getAppFilePath(getApplicationContext(), "harmonic_settings.json");
                Map map = AppUtil.file2json2map(filePath);
                if (map != null) {
                    settings.set(FenvaDorAndroidUtil.map2cv(map));
                }
            } catch (Exception e){
            }
        }

        harmonicOnlyOddCheckBox = (CheckBox)findViewById(R.id.HarmonicOnlyOddCheckBox);

        harmonicDegreeToTextView = (TextView)findViewById(R.id.HarmonicDegreeToTextView);
        findViewById(R.id.HarmonicDegreeToButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a picker over the range 1 to 30, starting at the current degree. The
                // picked value comes back in taskCompleted under
                // TASK_MODE_NUMBER_PICKER_COMPLETED.
                NumberPickerDialogFragment dialog = NumberPickerDialogFragment.newInstance(
                        getResources().getString(R.string.function_harmonic_degree_label), "degree_to", getDegreeTo(), null, 1, 30);
                dialog.show(getSupportFragmentManager(), "NumberPickerDialogFragment");
            }
        });

        harmonicListValueTypeLevelCheckBox = (CheckBox)findViewById(R.id.HarmonicListValueTypeLevelCheckBox);
        harmonicListValueTypeContentCheckBox = (CheckBox)findViewById(R.id.HarmonicListValueTypeContentCheckBox);
        // Keeps at least one of the two list value types ticked while the user clicks.
        initCheckBox(harmonicListValueTypeLevelCheckBox, harmonicListValueTypeContentCheckBox);

        harmonicListTypeOneRowRadioButton = (RadioButton)findViewById(R.id.HarmonicListTypeOneRowRadioButton);
        harmonicListTypeAllRowRadioButton = (RadioButton)findViewById(R.id.HarmonicListTypeAllRowRadioButton);

        harmonicShowTypeHarmonicCheckBox = (CheckBox)findViewById(R.id.HarmonicShowTypeHarmonicCheckBox);
        harmonicShowTypeWaveCheckBox = (CheckBox)findViewById(R.id.HarmonicShowTypeWaveCheckBox);
        initCheckBox(harmonicShowTypeHarmonicCheckBox, harmonicShowTypeWaveCheckBox);

        harmonicTargetTypeLevelRadioButton = (RadioButton)findViewById(R.id.HarmonicTargetTypeLevelRadioButton);
        harmonicTargetTypeContentRadioButton = (RadioButton)findViewById(R.id.HarmonicTargetTypeContentRadioButton);

        harmonicYAxisTypeLinearRadioButton = (RadioButton)findViewById(R.id.HarmonicYAxisTypeLinearRadioButton);
        harmonicYAxisTypeLogRadioButton = (RadioButton)findViewById(R.id.HarmonicYAxisTypeLogRadioButton);

        // 読み込んだセッティングを表示項目に反映させていく
        harmonicOnlyOddCheckBox.setChecked("yes".equals(settings.get("only_odd")));
        // 30 is the fallback passed to s2i, and HarmonicUtil.getDegreeTo also maps anything
        // outside 1 to 30 to 30. For example, a stored "12" shows 12, while "45" shows 30.
        harmonicDegreeToTextView.setText(String.valueOf(HarmonicUtil.getDegreeTo(FenvaDorUtil.s2i(String.valueOf(settings.get("degree_to")), 30))));
        harmonicListValueTypeLevelCheckBox.setChecked("yes".equals(settings.get("list_value_type_level")));
        harmonicListValueTypeContentCheckBox.setChecked("yes".equals(settings.get("list_value_type_content")));
        // Stored settings can have both options off, but the screen never shows that state, so
        // level is ticked.
        if (!harmonicListValueTypeLevelCheckBox.isChecked() && !harmonicListValueTypeContentCheckBox.isChecked()) {
            harmonicListValueTypeLevelCheckBox.setChecked(true);
        }
        // Any value other than "all", including a missing key, selects the one-row list.
        if ("all".equals(settings.get("list_type"))) {
            harmonicListTypeAllRowRadioButton.setChecked(true);
        } else {
            harmonicListTypeOneRowRadioButton.setChecked(true);
        }
        harmonicShowTypeHarmonicCheckBox.setChecked("yes".equals(settings.get("show_type_harmonic")));
        harmonicShowTypeWaveCheckBox.setChecked("yes".equals(settings.get("show_type_wave")));
        // This runs before the fallback below, so if harmonic display was also off, the fallback
        // ticks it and one display type stays on.
        if ("viewer".equals(referrer)) {
            harmonicShowTypeWaveCheckBox.setChecked(false);
            harmonicShowTypeWaveCheckBox.setEnabled(false);
        }
        if (!harmonicShowTypeHarmonicCheckBox.isChecked() && !harmonicShowTypeWaveCheckBox.isChecked()) {
            harmonicShowTypeHarmonicCheckBox.setChecked(true);
        }
        // Only "content" selects the content target; anything else, including a missing key, falls
        // back to level.
        if ("content".equals(settings.get("target_type"))) {
            harmonicTargetTypeContentRadioButton.setChecked(true);
        } else {
            harmonicTargetTypeLevelRadioButton.setChecked(true);
        }
        // Only "log" selects the log axis; anything else falls back to linear.
        if ("log".equals(settings.get("y_axis_type"))) {
            harmonicYAxisTypeLogRadioButton.setChecked(true);
        } else {
            harmonicYAxisTypeLinearRadioButton.setChecked(true);
        }

        // Normalizes settings to what is on screen, filling any missing keys, and sets a RESULT_OK
        // result straight away. The caller therefore gets complete settings however the screen is
        // left.
        updateSettings();
    }

    /**
     * 両方のチェックが外れた場合は片方にチェックを入れる
     */
    private void initCheckBox(final CheckBox checkBox1, final CheckBox checkBox2) {
        checkBox1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!checkBox1.isChecked() && !checkBox2.isChecked()) {
                    checkBox1.setChecked(true);
                }
            }
        });
        checkBox2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!checkBox1.isChecked() && !checkBox2.isChecked()) {
                    checkBox1.setChecked(true);
                }
            }
        });
    }

    /**
     * 画面の入力内容を settings へ反映し、呼び元へ返す結果を設定する
     */
    private void updateSettings() {
        // The strings written here ("yes"/"no", "one"/"all", "content"/"level", "linear"/"log")
        // are exactly the ones onCreate compares against, so they must change together.
        if (harmonicOnlyOddCheckBox.isChecked()) {
            settings.put("only_odd", "yes");
        } else {
            settings.put("only_odd", "no");
        }
        // The degree is read back from the text view, so a picker result reaches settings only
        // when this method runs.
        settings.put("degree_to", String.valueOf(getDegreeTo()));
        if (harmonicListValueTypeLevelCheckBox.isChecked()) {
            settings.put("list_value_type_level", "yes");
        } else {
            settings.put("list_value_type_level", "no");
        }
        if (harmonicListValueTypeContentCheckBox.isChecked()) {
            settings.put("list_value_type_content", "yes");
        } else {
            settings.put("list_value_type_content", "no");
        }
        if (harmonicListTypeOneRowRadioButton.isChecked()) {
            settings.put("list_type", "one");
        } else {
            settings.put("list_type", "all");
        }
        if (harmonicShowTypeHarmonicCheckBox.isChecked()) {
            settings.put("show_type_harmonic", "yes");
        } else {
            settings.put("show_type_harmonic", "no");
        }
        if (harmonicShowTypeWaveCheckBox.isChecked()) {
            settings.put("show_type_wave", "yes");
        } else {
            settings.put("show_type_wave", "no");
        }
        if (harmonicTargetTypeContentRadioButton.isChecked()) {
            settings.put("target_type", "content");
        } else {
            settings.put("target_type", "level");
        }
        if (harmonicYAxisTypeLinearRadioButton.isChecked()) {
            settings.put("y_axis_type", "linear");
        } else {
            settings.put("y_axis_type", "log");
        }

        // 呼び元 Activity へ返すデータを設定する
        Intent intent = getIntent();                                // 呼び元から渡されたインテントを取得
        intent.putExtra("EXTRA_DATA", settings);                    // 呼び元へ返すデータを指定
        setResult(RESULT_OK, intent);                               // 結果を設定
    }

    private int getDegreeTo() {
        // Parses the displayed degree, falling back to 30, then clamps it with
        // HarmonicUtil.getDegreeTo, so the result is always between 1 and 30.
        return HarmonicUtil.getDegreeTo(FenvaDorUtil.s2i(String.valueOf(harmonicDegreeToTextView.getText()), 30));
    }

    @Override
    public void taskCompleted(Map<String, ?> resultMap) {
        // "TASK_MODE" picks the action, and any other mode is ignored.
        String taskMode = (String) resultMap.get("TASK_MODE");

        if(debug>2){Log.v("HOGE", "taskMode="+taskMode+"@"+getClass().getSimpleName());}

        if ("TASK_MODE_BACK_FROM_ACTION_BAR".equals(taskMode)) {
            // Settings are copied into the result before finish, so the caller receives the latest
            // choices.
            updateSettings();
            finish();
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);

        } else if ("TASK_MODE_NUMBER_PICKER_COMPLETED".equals(taskMode)) {
            // Only the text view changes here. The new degree reaches settings on the next
            // updateSettings call.
            int degree_to = HarmonicUtil.getDegreeTo(FenvaDorUtil.s2i((String) resultMap.get("RESULT"), 30));
            harmonicDegreeToTextView.setText(String.valueOf(degree_to));

        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Writing on every pause keeps the file current even when the screen is left without Back.
        saveData();
    }

    /**
     * harmonic_settings.json にセッティングを JSON 形式で保存する
     * @return true:成功, false:失敗
     */
    private boolean saveData() {

        // Syncing first makes the saved file match both the screen and the result intent.
        updateSettings();

        boolean result = false;

        String filePath = AppUtil.getAppFilePath(getApplicationContext(), "harmonic_settings.json");
        // The success flag is only logged, and neither onPause nor onBackPressed acts on a
        // failure.
        result = AppUtil.setMap(filePath, "harmonic_settings", FenvaDorAndroidUtil.cv2map(settings.getContentValues()));
        if (debug > 2) {
            Log.v("HOGE", "AppUtil.setMap=" + result);
        }

        return result;
    }

    /**
     * Back キー押下時の処理
     */
    @Override
    public void onBackPressed() {
        // Saved before super finishes the screen, so the result carries the latest choices.
        // onPause will write the file once more after this.
        saveData();

        // super.onBackPressed finishes the screen with the result set by the saveData call above.
        super.onBackPressed();

        // 前画面へ戻るアニメーション
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }
}
