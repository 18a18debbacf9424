/*
 * Runs one energy-integration measurement step against a meter over BLE and then takes a photo of
 * it. Commands go to the device through bleManager.getDriver().setCommand(), and their replies
 * come back through taskCompleted(). Each handled reply advances the integer stepProgress and
 * sends the next command: HOLD OFF, then a single reading, then ENERGY START, then ENERGY STOP,
 * then channel readings, then the integration time. After that the code captures location and
 * orientation, counts down, and takes the picture. stepMap collects the step's record across all
 * of these callbacks, so the order of the replies matters.
 */
package com.syverel.dpm.func.energycheck;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;
import com.syverel.dpm.ble.ReactionManager;
import com.syverel.dpm.dao.ChannelValue;
import com.syverel.dpm.fragment.ProgressDialogFragment;

import java.util.HashMap;
import java.util.Map;

public class EnergyCheckIntegrationMeasureActivity extends EnergyCheckStepMeasureActivity {
	/**
	 * Verbose logging of task modes and locations happens only when this is above 2.
	 */
	private int debug = 3;
	
	/**
	 * Countdown length read from the settings file, and 3 whenever the value is missing, negative
	 * or unreadable.
	 */
	private int autoPictureTimeSettings = 3;
	
	/**
	 * Live countdown, reloaded from autoPictureTimeSettings each time a step reaches the photo
	 * stage.
	 */
	private int integratoinAutoPictureTime = 3;
	protected TextView untilAutoPictureTextView = null;
	
	protected ReactionManager reactionManager = null;
	
	protected String meterText = null;

	/**
	 * 準備
	 */
	@Override
	protected boolean initMeasurementData() {
		// Requires the meter text extra, so a null or empty extra aborts initialisation. The
		// settings file may change only the countdown, and any failure to read it falls back to 3
		// seconds' worth of ticks.
		if (!super.initMeasurementData()) {
			return false;
		}
		meterText = getIntent().getStringExtra("EXTRA_TEXT");
		Log.v("HOGE", "meter : " + meterText);
		
		if (FenvaDorUtil.isNullOrNone(meterText)) {
			return false;
		}
		meterText = meterText.trim();
		
		try {
			Map<String, ?> map = AppUtil.file2json2map(AppUtil.getAppFilePath(getApplicationContext(), "energycheck_settings.json"));
			int time = FenvaDorUtil.s2i((String) map.get("auto_picture_time"), 3);
			// A value of 0 is kept and means no countdown, so setStepLocation takes the picture at
			// once.
			autoPictureTimeSettings = time >= 0 ? time : 3;
		} catch (Exception e) {
			autoPictureTimeSettings = 3;
		}
		
		return true;
	}

	/**
	 * 準備　->　測定開始前
	 */
	@Override
	protected boolean initView() {
		super.initView();
		
		// The meter value passed in is shown as a fixed reading. Start stays invisible until the
		// device's first reading proves positive in taskCompleted.
		String value = meterText;

		String unit = getResources().getString(R.string.function_energycheck_const_value_kwh);

		dataValueTextView.setText("Fixed   " + value + unit);
		findViewById(R.id.DataUnitTextView).setVisibility(View.GONE);
		findViewById(R.id.MeasureLinearLayout).setVisibility(View.GONE);
		findViewById(R.id.AfterMeasureLinearLayout).setVisibility(View.GONE);
		
		findViewById(R.id.StartButton).setVisibility(View.INVISIBLE);
		findViewById(R.id.StartButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickStartButton();
			}
		});
		findViewById(R.id.StopButton).setVisibility(View.GONE);
		findViewById(R.id.StopButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickStopButton();
			}
		});
		findViewById(R.id.SaveButton).setVisibility(View.GONE);
		
		untilAutoPictureTextView = (TextView) findViewById(R.id.UntilAutoPictureTextView);
		return true;
	}

	/**
	 * データ取得設定（初期化）
	 */
	@Override
	public void initBleManager() {
        super.initBleManager();
        
        // Resets the step to 0 and opens the preparing dialog. The HOLD OFF reply then triggers
        // the first reading.
        stepProgress = 0;
        showProgressDialog(getResources().getString(R.string.common_in_progress), "preparing", getResources().getString(R.string.function_energycheck_preparing_label));
        bleManager.getDriver().setCommand(":MEAS:HOLD OFF\r\n");
	}

	@Override
	public void onBackPressed() {
		onClickBackButton();
	}
	
	/**
	 * 戻るボタンクリック
	 */
	@Override
	public void onClickBackButton() {
		// The range 100 to 199 means integration is running. Back then aborts the integration
		// instead of leaving: stepProgress 90 tells the ENERGY STOP handler to return to the start
		// screen rather than record a stop time. Any other state, including a stop already in
		// progress (200 and above), closes the activity.
		if (stepProgress >= 100 && stepProgress < 200) {
			findViewById(R.id.StartButton).setVisibility(View.INVISIBLE);
			findViewById(R.id.BeforeMeasureLinearLayout).setVisibility(View.VISIBLE);
			
			findViewById(R.id.StopButton).setVisibility(View.GONE);
			findViewById(R.id.SaveButton).setVisibility(View.GONE);
			findViewById(R.id.MeasureLinearLayout).setVisibility(View.GONE);
			
			stepProgress = 90;
			bleManager.getDriver().setCommand(":MEAS:ENERGY STOP\r\n");
			bleManager.isHolding = false;
		}
		else {
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		}
	}
	
	/**
	 * ローディングダイアログの表示
	 */
	@Override
	public void showProgressDialog(String title, String type, String message) {
		// Any existing dialog is dismissed before a new one is created, so only one progress
		// dialog is tracked in dialogFragment.
		isCanceled = false;
		try {
			if (dialogFragment != null) {
				dialogFragment.dismiss();
			}
			dialogFragment = ProgressDialogFragment.newInstance(title, type, message, -1, true);
			dialogFragment.show(getSupportFragmentManager(), "ProgressDialogFragment");
		} catch (Exception e) {}
	}

	/**
	 * 積算開始
	 */
	public void onClickStartButton() {
		Log.v("HOGE", "onClickStartButton()");
		// Integration is refused unless Play services are available and the GPS provider is
		// enabled, because the step later needs a location.
		if (!AppUtil.isGooglePlayServicesAvailable(EnergyCheckIntegrationMeasureActivity.this, true)) {
			return;
		}

		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if (!gpsEnabled) {
			showLocationAlertDialog();
			return;
		}
		
		// 100 marks integration as requested. The Stop button appears only after the device
		// answers OK to ENERGY START.
		stepProgress = 100;
		
		findViewById(R.id.StartButton).setVisibility(View.INVISIBLE);
		findViewById(R.id.BeforeMeasureLinearLayout).setVisibility(View.INVISIBLE);
		
		Log.v("HOGE", "COMMAND_ENERGYCHECK_INTEGRATION_START @ onClickStartButton()");
		bleManager.getDriver().setCommand(":MEAS:ENERGY START\r\n");
		bleManager.isHolding = false;
	}

	/**
	 * 積算終了
	 */
	public void onClickStopButton() {
		// 200 routes the next ENERGY STOP reply to the normal path, which records the stop time
		// and reads the channels.
		stepProgress = 200;
		
		findViewById(R.id.BackLinearLayout).setVisibility(View.INVISIBLE);
		findViewById(R.id.StopButton).setVisibility(View.INVISIBLE);
		findViewById(R.id.MeasureLinearLayout).setVisibility(View.INVISIBLE);
		
		Log.v("HOGE", "COMMAND_ENERGYCHECK_INTEGRATION_STOP @ onClickStartButton()");
		bleManager.getDriver().setCommand(":MEAS:ENERGY STOP\r\n");
		bleManager.isHolding = false;
	}
	
	@Override
	public void onClickSaveButton() {
		if (reactionManager != null) {
			reactionManager.stop();
		}
		
		// Disabling the button and checking isTaking keep a second tap, or a countdown expiry,
		// from starting another capture.
		findViewById(R.id.SaveButton).setEnabled(false);
		findViewById(R.id.AfterMeasureLinearLayout).setVisibility(View.INVISIBLE);
		
		if (isTaking) {
			return;
		}
		isTaking = true;
		
		// The picture is started after a 200 ms delay instead of directly inside the click.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Log.v("HOGE", "camera.autoFocus(autoFocusCallback)");
				startTakePicture();
			}
		}, 200);
	}
	
	@Override
	protected void savedStepImage() {
		// The hash is computed from stepMap and the saved image before "stephash" is added, and
		// only then is the step finished.
		String stepHashSeed = getResources().getString(R.string.function_energycheck_hash_seed);
		java.util.List hash = EnergyCheckUtil.createStepHash(stepHashSeed, stepMap, stepImageFile);
		stepMap.put("stephash", hash);

		stopStepMeasure();
	}
	
	@Override
	public void destroy() {
		super.destroy();
		
		if (reactionManager != null) {
			try {
				reactionManager.stop();
			} catch (Exception e) {}
		}
	}
	
	/**
	 * ステップデータ設定
	 * @param index
	 * @param channelValue
	 */
	@Override
	protected void setStepData(int index, ChannelValue channelValue) {
		Log.v("HOGE", "stepProgress=" + stepProgress);
		// Channel data is recorded only in state 220, which is entered after ENERGY STOP succeeds.
		// Each channel index is stored as "ch" plus index+1; for example, index 2 becomes "ch3".
		if (stepProgress == 220) {
			if (index == 2) {
				stepMap.put("measuretime", AppUtil.getDateTime());
			}
			
			Map map = new HashMap();
			if (channelValue.actualValue == null) {
				map.put("expvalue", channelValue.value);
			}
			else {
				map.put("expvalue", AppUtil.getExponent(channelValue.actualValue));
			}
			map.put("value", channelValue.value);
			map.put("si", channelValue.si);
			map.put("unit", channelValue.unit);
			map.put("function", channelValue.function);
			map.put("mode", channelValue.mode);
			map.put("status1", channelValue.status1);
			map.put("status2", channelValue.status2);
			stepMap.put("ch"+(index+1), map);
			
			// Meter, retry and suspend fields are added once, with the channel at index 2. The
			// retry count is the previous saved entry's "retry" plus one, and a missing value
			// parses to -1, which gives "0".
			if (index == 2) {
				stepMap.put("meter1", "");
				stepMap.put("meter2", meterText);
				
				// リトライ回数の取得
				int retry = FenvaDorUtil.s2i((String) saveDataList.get(stepIndex - 1).optionMap.get("retry"), -1);
				stepMap.put("retry", String.valueOf(retry + 1));
				
				// 作業の中断
				if (FenvaDorUtil.isNullOrNone(measurementData.getMeasurementId())) {
					stepMap.put("suspend", "0");
				}
				else {
					stepMap.put("suspend", "1");
				}
			}
			Log.v("HOGE", "stepMap#setStepData : " + stepMap);
			
			// The channel at index 3 triggers the integration-time query.
			if (index == 3) {
				bleManager.getDriver().setCommand(":MEAS:ENERGY:TIME?\r\n");
			}
		}
	}

	/**
	 * ＢＬＥ関連
	 * @param taskCompletedMap
	 */
	@Override
	public void taskCompleted(Map<String, ?> taskCompletedMap) {
		String taskMode = (String) taskCompletedMap.get("TASK_MODE");
		
		if (debug > 2) Log.v("HOGE", "taskMode="+taskMode+"@"+this.getClass().getSimpleName());
		
		// Each reaction tick decrements the countdown. With a setting of 3, the display shows 3,
		// then 2, then 1, and the third tick stops the manager and saves unless a capture is
		// already running.
		if ("TASK_MODE_REACTION".equals(taskMode)) {
			integratoinAutoPictureTime--;
			if (integratoinAutoPictureTime <= 0) {
				if (reactionManager != null) {
					reactionManager.stop();
					reactionManager = null;
				}
				if (!isTaking) {
					onClickSaveButton();
				}
			}
			else {
				untilAutoPictureTextView.setText(String.valueOf(integratoinAutoPictureTime));
			}
		}
		else if ("TASK_MODE_BLE_DATA_RECEIVED".equals(taskMode)) {
			Map entryMap = (Map) taskCompletedMap.get("RESULT");
			addData(entryMap);
		}
		else if (":BLE:QMEAS? 2\r\n".equals(taskMode)) {
			Map<String, KeyValueEntry> resultMap = (Map<String, KeyValueEntry>) taskCompletedMap.get("RESULT");
			KeyValueEntry entry = resultMap.get(deviceManagementKey);
			if (entry != null) {
				String s = entry.optionText.trim();
				Log.v("HOGE", "QMEAS 2 : [" + s + "] : " + entry.value);
				// Keeps the text after the first CRLF and strips one surrounding bracket pair. For
				// example, "X\r\n[a,b,c]" becomes "a,b,c", which is split into the ChannelValue
				// fields.
				s = s.substring(s.indexOf("\r\n") + 2).trim();
				if (s.charAt(0) == '[') {
					s = s.substring(1);
				}
				if (s.endsWith("]")) {
					s = s.substring(0, s.length() - 1);
				}
				String[] a = FenvaDorUtil.getStrings(s, ",");
				ChannelValue cv = new ChannelValue(a);
				
				// A dashed or unparsed reading returns without clearing the command, so the dialog
				// stays open and the query remains the driver's command.
				if (cv.value.contains("--") || cv.actualValue == null) {
					return;
				}
				Log.v("HOGE", "setCommand(null)");

				dismissProgressDialog();
				bleManager.getDriver().setCommand(null);
				
				// Zero and negative readings both go to the minus-confirmation dialog. Only a
				// positive reading reveals Start.
				if (AppUtil.isZero(cv.actualValue)) {
					showMeasureWithMinusConfirmDialog(cv.getValueText(true));
				}
				else if (AppUtil.isPlus(cv.actualValue)) {
					findViewById(R.id.StartButton).setVisibility(View.VISIBLE);
				}
				else {
					showMeasureWithMinusConfirmDialog(cv.getValueText(true));
				}
			}
		}
		else if (":MEAS:HOLD OFF\r\n".equals(taskMode)) {
			Map<String, KeyValueEntry> resultMap = (Map<String, KeyValueEntry>) taskCompletedMap.get("RESULT");
			KeyValueEntry entry = resultMap.get(deviceManagementKey);
			if (entry != null) {
				String s = entry.optionText.trim();
				Log.v("HOGE", "HOLD OFF : [" + s + "] : " + entry.value);
				// Only an OK reply moves on to the first single-channel reading.
				if ("OK".equals(s)) {
					bleManager.getDriver().setCommand(":BLE:QMEAS? 2\r\n");
				}
			}
		}
		else if (":MEAS:ENERGY START\r\n".equals(taskMode)) {
			Map<String, Object> resultMap = (Map<String, Object>) taskCompletedMap.get("RESULT");
			KeyValueEntry entry = (KeyValueEntry) resultMap.get(deviceManagementKey);
			if (entry != null) {
				String s = entry.optionText.trim();
				Log.v("HOGE", "INTEGRATION_START : " + s + " : " + resultMap.get("TIME"));
				if ("OK".equals(s)) {
					// The device-reported time becomes the step's start. The command is cleared
					// once the measuring UI is shown.
					stepMap.put("start", AppUtil.getDateTime(resultMap.get("TIME")));
					Log.v("HOGE", "stepMap#INTEGRATION_START : " + stepMap);
					
					findViewById(R.id.StartButton).setVisibility(View.GONE);
					findViewById(R.id.BeforeMeasureLinearLayout).setVisibility(View.GONE);
					
					findViewById(R.id.StopButton).setVisibility(View.VISIBLE);
					findViewById(R.id.MeasureLinearLayout).setVisibility(View.VISIBLE);
					
					bleManager.getDriver().setCommand(null);
				}
			}
		}
		else if (":MEAS:ENERGY STOP\r\n".equals(taskMode)) {
			Map<String, Object> resultMap = (Map<String, Object>) taskCompletedMap.get("RESULT");
			KeyValueEntry entry = (KeyValueEntry) resultMap.get(deviceManagementKey);
			if (entry != null) {
				String s = entry.optionText.trim();
				Log.v("HOGE", "INTEGRATION_STOP : " + s + " : " + resultMap.get("TIME") + " : " + stepProgress );
				// State 90 comes from Back during integration. In that case, nothing is recorded
				// and the start screen returns.
				if (stepProgress == 90) {
					stepProgress = 0;

					findViewById(R.id.StartButton).setVisibility(View.VISIBLE);
					findViewById(R.id.BeforeMeasureLinearLayout).setVisibility(View.VISIBLE);
					
					bleManager.getDriver().setCommand(null);
				}
				else {
					stepMap.put("stop", AppUtil.getDateTime(resultMap.get("TIME")));
					Log.v("HOGE", "stepMap#INTEGRATION_STOP : " + stepMap);
					
					// From the Stop button, the stop time is recorded and state 220 lets
					// setStepData store the channel replies to this query.
					stepProgress = 220;
					bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
				}
			}
		}
		else if (":MEAS:ENERGY:TIME?\r\n".equals(taskMode)) {
			Map<String, KeyValueEntry> resultMap = (Map<String, KeyValueEntry>) taskCompletedMap.get("RESULT");
			KeyValueEntry entry = resultMap.get(deviceManagementKey);
			if (entry != null) {
				String s = entry.optionText.trim();
				Log.v("HOGE", "INTEGRATION_TIME : " + s);

				// The integration time is stored as the device reports it, with a fixed cycle of
				// "0" and an empty expected time.
				stepMap.put("integrationcycle", "0");
				stepMap.put("integrationtime", s);
				stepMap.put("expectedtime", "");
				
				Log.v("HOGE", "stepMap#INTEGRATION_TIME : " + stepMap);
				
				// Location
				if (AppUtil.isGooglePlayServicesAvailable(EnergyCheckIntegrationMeasureActivity.this, true)) {
					// 230 means waiting for a location. The delayed call uses whatever location is
					// held at the timeout, but only if no earlier setStepLocation call has already
					// moved the state past 230.
					stepProgress = 230;	// 積算時間取得
					bleManager.getDriver().setCommand(null);
					
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							if (stepProgress == 230) {
								setStepLocation(location);
							}
						}
					}, EnergyCheckUtil.LOCATION_TIME_OUT_TIME);
				}
				else {
					// Without Play services, the step restarts from HOLD OFF with nothing recorded
					// for location.
					stepProgress = 0;
					bleManager.getDriver().setCommand(":MEAS:HOLD OFF\r\n");
				}
			}
		}
		else if (taskMode != null && taskMode.equals("TASK_MODE_CANCELED")) {
			dismissProgressDialog();
			onClickBackButton();
		}
		else {
			super.taskCompleted(taskCompletedMap);
		}
	}

	/**
	 * ローケーション設定
	 * @param location
	 */
	@Override
	protected void setStepLocation(Location location) {
		if (debug > 2) Log.v("HOGE", "location @ " + this.getClass().getSimpleName() + " = " + location);
		
		// The 230 guard lets only the first caller, whether a location update or the timeout,
		// build the gps record. Moving to 240 at once blocks the other caller.
		if (stepProgress == 230) {
			stepProgress = 240;
			
			// The gps array has 11 fields: latitude, longitude, altitude, accuracy, fix time,
			// three zero fields, then azimuth, roll and pitch. A null location leaves the first
			// five fields empty.
			String[] a = new String[11];
			if (location == null) {
				a[0] = "";
				a[1] = "";
				a[2] = "";
				a[3] = "";
				a[4] = "";
			} else {
				a[0] = String.valueOf(location.getLatitude());
				a[1] = String.valueOf(location.getLongitude());
				a[2] = String.valueOf(location.getAltitude());
				a[3] = String.valueOf(location.getAccuracy());
				a[4] = String.valueOf(AppUtil.getDateTime(location.getTime()));
			}
			a[5] = "0";
			a[6] = "0";
			a[7] = "0";
			a[8] = String.valueOf(orientationService.getAzimuth());
			a[9] = String.valueOf(orientationService.getRoll());
			a[10] = String.valueOf(orientationService.getPitch());
			stepMap.put("gps", FenvaDorUtil.s2a(a));

			findViewById(R.id.StopButton).setVisibility(View.GONE);
			findViewById(R.id.MeasureLinearLayout).setVisibility(View.GONE);

			final View cameraButton = findViewById(R.id.SaveButton);
			cameraButton.setVisibility(View.INVISIBLE);
			findViewById(R.id.AfterMeasureLinearLayout).setVisibility(View.INVISIBLE);

			// 300 marks the photo stage. The Save button and the countdown appear only when a
			// countdown is configured.
			stepProgress = 300;

			// 自動撮影までのカウントダウン
			integratoinAutoPictureTime = autoPictureTimeSettings;
			// A positive setting starts the reaction ticks that drive the countdown in
			// taskCompleted. A setting of 0 takes the picture immediately.
			if (integratoinAutoPictureTime > 0) {
				reactionManager = new ReactionManager(ReactionManager.REACTION_MANAGER_TYPE_STRICT_HANDLER, EnergyCheckIntegrationMeasureActivity.this, 1000);
				
				cameraButton.setVisibility(View.VISIBLE);
				findViewById(R.id.AfterMeasureLinearLayout).setVisibility(View.VISIBLE);

				untilAutoPictureTextView.setText(String.valueOf(integratoinAutoPictureTime));
			} else {
				onClickSaveButton();
			}
		}
	}

	/**
	 * レイアウトのリソースＩＤを取得
	 * @return View Resource id
	 */
	@Override
	protected int getContentViewResourceId() {
		return R.layout.function_energycheck_integration_measure;
	}
}
