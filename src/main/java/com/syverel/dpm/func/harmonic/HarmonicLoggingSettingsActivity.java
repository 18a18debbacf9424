/*
 * Lets the user pick a logging interval and a logging duration, each as hours, minutes and
 * 5-second steps. onCreate reads EXTRA_INTERVAL and EXTRA_DURATION (in seconds) from the starting
 * intent. It substitutes HarmonicUtil defaults for zero and splits the totals across the pickers.
 * Select recombines the picker values, applies the defaults again and caps the duration at 24
 * hours. It then returns both values on the same intent with RESULT_OK, while Cancel just
 * finishes.
 */
package com.syverel.dpm.func.harmonic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.NumberPicker;

import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;

public class HarmonicLoggingSettingsActivity extends Activity {

	private int debug = 3;

	protected NumberPicker intervalHourNumberPicker = null;
	protected NumberPicker intervalMinuteNumberPicker = null;
	protected NumberPicker intervalSecondNumberPicker = null;
	protected NumberPicker durationHourNumberPicker = null;
	protected NumberPicker durationMinuteNumberPicker = null;
	protected NumberPicker durationSecondNumberPicker = null;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		setContentView(R.layout.function_harmonic_logging_settings);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		intervalHourNumberPicker = AppUtil.initNumberPicker((NumberPicker)findViewById(R.id.LoggingIntervalHourNumberPicker),
				0, 24, 0);
		intervalMinuteNumberPicker = AppUtil.initNumberPicker((NumberPicker)findViewById(R.id.LoggingIntervalMinuteNumberPicker),
				0, 59, 0);
		// The seconds picker value is treated as a count of 5-second steps, both in getInterval
		// and in the setValue calls below.
		intervalSecondNumberPicker = AppUtil.initNumberPicker((NumberPicker)findViewById(R.id.LoggingIntervalSecondNumberPicker),
				0, 11, 5, 1);

		durationHourNumberPicker = AppUtil.initNumberPicker((NumberPicker)findViewById(R.id.LoggingDurationHourNumberPicker),
				0, 24, 0);
		durationMinuteNumberPicker = AppUtil.initNumberPicker((NumberPicker)findViewById(R.id.LoggingDurationMinuteNumberPicker),
				0, 59, 1);
		durationSecondNumberPicker = AppUtil.initNumberPicker((NumberPicker)findViewById(R.id.LoggingDurationSecondNumberPicker),
				0, 11, 5, 0);

		findViewById(R.id.CancelButton).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.SelectButton).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				//数字の取得
				int interval = getInterval();
				int duration = getDuration();

				// A zero total is replaced by the HarmonicUtil default instead of being returned.
				if (interval == 0) interval = HarmonicUtil.INTERVAL;
				if (duration == 0) duration = HarmonicUtil.DURATION;
				//記録時間の上限は24時間
				int timeout = 24 * 60 * 60;
				// The cap is 86400 s; for example, 24 h 30 m is 88200 s and is cut to 86400. The
				// interval is not capped.
				if (duration > timeout) duration = timeout;
				if (debug > 2) Log.v("HOGE", "interval : " + interval + ", duration : " + duration);

				//画面を閉じる
				Intent mIntent = getIntent();
				mIntent.putExtra("EXTRA_INTERVAL", interval);
				mIntent.putExtra("EXTRA_DURATION", duration);
				setResult(Activity.RESULT_OK, mIntent);
				finish();
			}
		});


		//表示する情報の取得
		Intent mIntent = getIntent();
		int interval = mIntent.getIntExtra("EXTRA_INTERVAL", 0);
		int duration = mIntent.getIntExtra("EXTRA_DURATION", 0);
		if (interval == 0) interval = HarmonicUtil.INTERVAL;
		if (duration == 0) duration = HarmonicUtil.DURATION;
		// Example: interval 3725 s gives hours 1, minutes 125/60 = 2 and steps 5/5 = 1, so 5 s.
		// Seconds that are not a multiple of 5 are truncated, so 3727 s still shows 5 s.
		intervalHourNumberPicker.setValue(interval / (60 * 60));
		intervalMinuteNumberPicker.setValue((interval % (60 * 60)) / 60);
		intervalSecondNumberPicker.setValue((interval % 60) / 5);
		durationHourNumberPicker.setValue(duration / (60 * 60));
		durationMinuteNumberPicker.setValue((duration % (60 * 60)) / 60);
		durationSecondNumberPicker.setValue((duration % 60) / 5);
	}

	/**
	 * This is the inverse of the split in onCreate: hours*3600 + minutes*60 + steps*5, in seconds.
	 */
	private int getInterval(){
		return intervalHourNumberPicker.getValue() * 60 * 60
				+ intervalMinuteNumberPicker.getValue() * 60
				+ intervalSecondNumberPicker.getValue() * 5;
	}
	private int getDuration(){
		return durationHourNumberPicker.getValue() * 60 * 60
				+ durationMinuteNumberPicker.getValue() * 60
				+ durationSecondNumberPicker.getValue() * 5;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Called after super.onBackPressed so the closing uses these slide animations.
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}
}
