/*
 * Lets the user set a logging interval and a logging duration as hours, minutes and seconds on six
 * number pickers. Saved values are loaded from the app file "logging_settings.json" when the
 * screen is created and written back on every pause. The save button only calls finish(), so the
 * write happens in the onPause that follows. Reading and writing use the same layout: "interval"
 * and "duration" maps, each holding "hh", "mm" and "ss" as strings.
 */
package com.syverel.dpm.func.logging;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.NumberPicker;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;

import java.util.HashMap;
import java.util.Map;

public class LoggingSettingsActivity extends AppCompatActivity implements TaskCompleteListener {

    /**
     * Debug level: the Log.v calls below run only while this is above 2.
     */
    private int debug = 3;

    /**
     * Set up in onCreate and read by saveData, so onCreate must run before saveData touches any
     * picker.
     */
    protected NumberPicker intervalHourNumberPicker = null;
    protected NumberPicker intervalMinuteNumberPicker = null;
    protected NumberPicker intervalSecondNumberPicker = null;
    protected NumberPicker durationHourNumberPicker = null;
    protected NumberPicker durationMinuteNumberPicker = null;
    protected NumberPicker durationSecondNumberPicker = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.function_logging_settings);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // ActionBar
        AppUtil.initActionBar(this, null).getCustomView().findViewById(R.id.ActionBarBackImageView).setVisibility(View.VISIBLE);

        // 日時
        intervalHourNumberPicker = AppUtil.initNumberPicker((NumberPicker) findViewById(R.id.LoggingIntervalHourNumberPicker), 0, 24, 0);
        // The hour pickers go up to 24, not 23, so the 24-hour duration that loading and saving
        // settle on can be shown; minute and second pickers cover 0 to 59.
        intervalMinuteNumberPicker = AppUtil.initNumberPicker((NumberPicker) findViewById(R.id.LoggingIntervalMinuteNumberPicker), 0, 59, 0);
        intervalSecondNumberPicker = AppUtil.initNumberPicker((NumberPicker) findViewById(R.id.LoggingIntervalSecondNumberPicker), 0, 59, 0);
        durationHourNumberPicker = AppUtil.initNumberPicker((NumberPicker) findViewById(R.id.LoggingDurationHourNumberPicker), 0, 24, 0);
        durationMinuteNumberPicker = AppUtil.initNumberPicker((NumberPicker) findViewById(R.id.LoggingDurationMinuteNumberPicker), 0, 59, 0);
        durationSecondNumberPicker = AppUtil.initNumberPicker((NumberPicker) findViewById(R.id.LoggingDurationSecondNumberPicker), 0, 59, 0);

        // 既存のデータを読み込んで反映
        int h = 0;
        int m = 0;
        // These defaults (interval 0:0:5, duration 24:0:0) remain when reading fails; values
        // assigned before an exception keep what was read, and the rest keep these defaults.
        int s = 5;
        Map map = new HashMap<>();
        Map m2 = new HashMap<>();
        int dh = 24;
        int dm = 0;
        int ds = 0;
        try {
            // A missing file or a missing section makes a later cast or lookup throw, and the
            // empty catch below swallows it.
            map = AppUtil.file2json2map(AppUtil.getAppFilePath(getApplicationContext(), "logging_settings.json"));
            m2 = (Map) map.get("interval");
            h = FenvaDorUtil.s2i((String) m2.get("hh"), 0);
            m = FenvaDorUtil.s2i((String) m2.get("mm"), 0);
            s = FenvaDorUtil.s2i((String) m2.get("ss"), 0);
            if (0 == h && 0 == m && 0 == s) {
                s = 5;  // すべて0の場合は5秒
            }
            m2 = (Map) map.get("duration");
            dh = FenvaDorUtil.s2i((String) m2.get("hh"), 0);
            dm = FenvaDorUtil.s2i((String) m2.get("mm"), 0);
            ds = FenvaDorUtil.s2i((String) m2.get("ss"), 0);
            if (0 == dh && 0 == dm && 0 == ds) {
                dh = 24;    // すべて0の場合は24時間
            }
        } catch (Exception e) {
        }

        // Only the duration is logged, and only when debug is above 2.
        if (debug > 2) Log.v("HOGE", "" + dh + " : " + dm + " : " + ds);

        intervalHourNumberPicker.setValue(h);
        intervalMinuteNumberPicker.setValue(m);
        intervalSecondNumberPicker.setValue(s);
        durationHourNumberPicker.setValue(dh);
        durationMinuteNumberPicker.setValue(dm);
        durationSecondNumberPicker.setValue(ds);

        // 保存ボタン押下時
        findViewById(R.id.SaveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // No write happens here: finish() leads to onPause, which calls saveData.
                finish();
            }
        });
    }

    /**
     * Numbers are stored as strings because onCreate parses them back with s2i. The result is only
     * logged, since onPause ignores it.
     */
    private boolean saveData() {
        // ファイルとして保存する
        Map map = new HashMap<>();
        Map interval = new HashMap<>();
        interval.put("hh", String.valueOf(intervalHourNumberPicker.getValue()));
        interval.put("mm", String.valueOf(intervalMinuteNumberPicker.getValue()));
        interval.put("ss", String.valueOf(intervalSecondNumberPicker.getValue()));
        Map duration = new HashMap<>();
        int dh = durationHourNumberPicker.getValue();
        int dm = durationMinuteNumberPicker.getValue();
        int ds = durationSecondNumberPicker.getValue();
        // Example: a duration of 24:30:15 is stored as 24:0:0, so 24 hours is the longest
        // duration.
        if (24 <= dh) { // 24時間以上の場合は24時間にそろえる
            dh = 24;
            dm = 0;
            ds = 0;
        }
        duration.put("hh", String.valueOf(dh));
        duration.put("mm", String.valueOf(dm));
        duration.put("ss", String.valueOf(ds));
        map.put("interval", interval);
        map.put("duration", duration);
        // Writes to the same path that onCreate reads, so the next launch shows these values.
        boolean result = AppUtil.setMap(AppUtil.getAppFilePath(getApplicationContext(), "logging_settings.json"), "logging_settings", map);
        if (debug > 2) Log.v("HOGE", "AppUtil.setMap=" + result);
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving on every pause keeps the picker values whether the screen closes by the save
        // button, by back, or by going to the background.
        saveData();
    }

    @Override
    public void taskCompleted(Map<String, ?> params) {
        // Only logs the mode; no task result changes this screen.
        String taskMode = (String) params.get("TASK_MODE");
        if (debug > 2) Log.v("HOGE", "mode=" + taskMode);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applied after super.onBackPressed() so this slide replaces the default close transition.
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }
}
