/*
 * Runs one tap-counted energy-integration step against a meter connected over BLE, then hands the
 * collected data to a camera screen. Setup sends HOLD OFF, reads a channel with QMEAS? 2, derives
 * the number of taps from that reading and the two meter numbers passed in EXTRA_TEXT, and writes
 * that count to the device with EXPMULT. Taps then start and stop integration; after STOP, the
 * channels, the integration time and a location fix are added to stepMap in that order.
 * taskCompleted drives the sequence by matching each reply to the command that produced it, and
 * stepProgress (90 for cancel, 220 for channels, 230 to 300 for location and camera) decides which
 * replies are acted on.
 */
package com.syverel.dpm.func.energycheck;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.google.common.util.concurrent.ListenableFuture;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;
import com.syverel.dpm.dao.ChannelValue;
import com.syverel.dpm.fragment.ProgressDialogFragment;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

@SuppressLint("DefaultLocale")
public class EnergyCheckElectricalEnergyMeasureActivity extends EnergyCheckStepMeasureActivity {
	/**
	 * Log level: above 0 shows error toasts, above 1 logs the tap-count arithmetic, and above 2
	 * logs lifecycle and reply tracing.
	 */
	private int debug = 3;

	/**
	 * The two meter numbers from EXTRA_TEXT, each checked to lie in 1..9999 by
	 * initMeasurementData.
	 */
	protected int meter1 = 0;
	protected int meter2 = 0;
	/**
	 * The time computed by calculateIntegrationcycle, floored to one decimal place and stored in
	 * stepMap once the TIME? reply arrives.
	 */
	protected String expectedtime = "";
	/**
	 * Number of taps after the first that end integration; STOP is sent on tap integrationcycle +
	 * 1.
	 */
	protected int integrationcycle = 0;
	/**
	 * The reading parsed from the QMEAS? 2 reply; its actualValue feeds the tap-count arithmetic.
	 */
	protected ChannelValue channelValue = null;

	/**
	 * Counts presses on TapView; 0 means integration was never started, which the back handlers
	 * use to decide whether a STOP is needed.
	 */
	private int tapCount = 0;
	private Handler handler = new Handler();
	/**
	 * Set once a STOP has been sent so that no later tap, back press or START reply sends or arms
	 * integration again.
	 */
	private boolean isSendIntegrationStop = false;

	@Override
	protected boolean initMeasurementData() {
		if (!super.initMeasurementData()) {
			return false;
		}

		// EXTRA_TEXT must hold two integers separated by a comma, for example "600,1" giving
		// meter1 600 and meter2 1.
		String meter = getIntent().getStringExtra("EXTRA_TEXT");
		Log.v("HOGE", "meter : " + meter);
		if (FenvaDorUtil.isNullOrNone(meter)) {
			return false;
		}

		meter = meter.trim();
		final int p = meter.indexOf(",");
		if (p != -1) {
			// s2i falls back to 0, so a non-numeric part becomes 0 and is rejected by the range
			// check below.
			this.meter1 = FenvaDorUtil.s2i(meter.substring(0, p), 0);
			this.meter2 = FenvaDorUtil.s2i(meter.substring(p + 1), 0);
		} else {
			return false;
		}
		Log.v("HOGE", "meter : " + this.meter1 + " : " + this.meter2);
		
		if (this.meter1 < 1 || this.meter2 < 1) {
			return false;
		} else if (this.meter1 > 9999 || this.meter2 > 9999) {
			return false;
		}

		return true;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	protected boolean initView() {
		// The camera is started before the rest of the view is wired, and it binds asynchronously
		// once the provider future completes.
		this.startCamera();

		AppUtil.initActionBar(this, null, this).getCustomView().findViewById(R.id.ActionBarBackImageView).setVisibility(View.VISIBLE);

		findViewById(R.id.TapView).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				final int action = motionEvent.getAction();
				// A tap is counted on ACTION_DOWN, not on release, and returning true consumes the
				// gesture so that ACTION_UP is delivered to clear the pressed state.
				switch (action & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN: {
						view.setPressed(true);
						onTouchTapButton();
						break;
					}
					case MotionEvent.ACTION_UP: {
						view.setPressed(false);
						break;
					}
				}
				return true;
			}
		});
		// Android does not call a touch listener on a disabled view, so taps are ignored until the
		// EXPMULT reply enables the view.
		findViewById(R.id.TapView).setEnabled(false);

		return true;
	}

	private void startCamera() {
		final ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider
				.getInstance(this);

		// The listener runs on the main executor, so the view lookups and the listener setup below
		// happen on the UI thread.
		cameraProviderFuture.addListener(new Runnable() {
			@Override
			public void run() {
				try {
					final ProcessCameraProvider cameraProvider = cameraProviderFuture.get();

					final PreviewView previewView = findViewById(R.id.CameraPreviewView);
					final Preview preview = new Preview.Builder().build();
					preview.setSurfaceProvider(previewView.getSurfaceProvider());

					final CameraSelector cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA;
					// Unbinding first stops bindToLifecycle from failing or stacking use cases if
					// this runs again.
					cameraProvider.unbindAll();

					// The capture rotation is taken from the display at bind time, so it matches
					// the orientation the screen had when the camera started.
					mImageCapture = new ImageCapture.Builder().setTargetRotation(getWindowManager().getDefaultDisplay().getRotation()).build();

					final Camera camera = cameraProvider.bindToLifecycle(EnergyCheckElectricalEnergyMeasureActivity.this, cameraSelector, preview, mImageCapture);

					final ImageView lightImageView = (ImageView) findViewById(R.id.LightImageView);
					// The torch toggle is wired only when the back camera reports a flash unit;
					// otherwise the icon shows the disabled state and clicks do nothing.
					if (camera.getCameraInfo().hasFlashUnit()) {
						findViewById(R.id.LightFrameLayout).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (isLightOn) {
									camera.getCameraControl().enableTorch(false);
									isLightOn = false;
									lightImageView.setImageResource(R.drawable.light_off_icon);
								} else {
									camera.getCameraControl().enableTorch(true);
									isLightOn = true;
									lightImageView.setImageResource(R.drawable.light_on_icon);
								}
							}
						});
					} else {
						lightImageView.setImageResource(R.drawable.light_disabled_icon);
					}
				} catch (ExecutionException | InterruptedException e) {
					Log.e("HOGE", e.getLocalizedMessage(), e);
				}
			}
		}, ContextCompat.getMainExecutor(this));
	}

	@Override
	public void initBleManager() {
		super.initBleManager();

		// Resetting stepProgress keeps setStepData from recording anything until a normal STOP
		// sets it to 220.
		this.stepProgress = 0;
		this.showProgressDialog(getResources().getString(R.string.common_in_progress), "preparing", getResources().getString(R.string.function_energycheck_preparing_label));
		// First command of the setup chain; its OK reply leads to QMEAS? 2 in taskCompleted.
		this.bleManager.getDriver().setCommand(":MEAS:HOLD OFF\r\n");
	}

	@Override
	public void onClickBackButton() {
		// Between the first tap and the stopping tap, integration is running, so back sends STOP
		// with stepProgress 90 and the STOP reply finishes the screen. Before any tap, or once
		// STOP has already gone out, the screen closes at once.
		if (tapCount > 0 && tapCount <= this.integrationcycle)	{
			this.stepProgress = 90;
			this.isSendIntegrationStop = true;
			this.bleManager.getDriver().setCommand(":MEAS:ENERGY STOP\r\n");
			this.bleManager.isHolding = false;
		} else {
			this.finish();
			this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		}
	}

	@Override
	public void onBackPressed() {
		if (tapCount == 0) {
			super.onBackPressed();
		} else {
			if (debug > 2) Log.v("HOGE", "onBackPressed()");
			// When STOP has already been sent, the normal back handling runs without waiting for
			// the device.
			if (this.isSendIntegrationStop) {
				super.onBackPressed();
			} else {
				this.stepProgress = 90;
				this.bleManager.isHolding = false;
				this.bleManager.getDriver().setCommand(":MEAS:ENERGY STOP\r\n");
				this.isSendIntegrationStop = true;
				// Fallback close after 5 seconds in case the STOP reply never arrives; isFinishing
				// keeps it from closing twice if the reply already finished the screen.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (!isFinishing()) {
							finish();
							overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
						}
					}
				}, 5000);
			}
		}
	}

    @Override
	public void showProgressDialog(String title, String type, String message) {
		// Any existing dialog is dismissed first, so at most one progress dialog is held in
		// dialogFragment; an exception while showing is caught so the caller goes on.
		this.isCanceled = false;
		try {
			if (this.dialogFragment != null)	{
				this.dialogFragment.dismiss();
			}
			this.dialogFragment = ProgressDialogFragment.newInstance(title, type, message, -1, true);
			this.dialogFragment.show(getSupportFragmentManager(), "ProgressDialogFragment");
		} catch(Exception e) {
		}
	}

	public void onTouchTapButton() {
		Log.v("HOGE", "onTouchTapButton() : " + this.tapCount + " / " + this.integrationcycle);
		// The first tap records a local start time and sends START; the START reply later replaces
		// that time with the device's own time.
		if (++this.tapCount == 1) {
			this.stepMap.put("start", AppUtil.getDateTime());
			this.bleManager.getDriver().sendCommand(":MEAS:ENERGY START\r\n", true);
		}
		AppUtil.vibrate(this, 100);

		// With integrationcycle 2, taps 1 and 2 only count, and tap 3 sends STOP; the
		// isSendIntegrationStop flag keeps further taps from sending it again.
		if (this.tapCount > this.integrationcycle && !this.isSendIntegrationStop) {
			this.bleManager.isHolding = false;
			this.stepMap.put("stop", AppUtil.getDateTime());
			this.bleManager.getDriver().sendCommand(":MEAS:ENERGY STOP\r\n", true);
			this.isSendIntegrationStop = true;
		}	
	}

	@Override
	protected void setStepData(int ch, ChannelValue channelValue) {
		Log.v("HOGE", "stepProgress=" + this.stepProgress);
		switch (this.stepProgress) {
			// Only replies that arrive after a normal STOP are recorded. ch selects the channel
			// key, so ch 2 is stored as "ch3".
			case 220: {
				if (ch == 2) {
					this.stepMap.put("measuretime", AppUtil.getDateTime());
				}

				Map<String, String> channelMap = new HashMap<String, String>();
				// Without a parsed actualValue, the raw value text stands in as the exponent form.
				if (channelValue.actualValue == null) {
					channelMap.put("expvalue", channelValue.value);
				} else {
					channelMap.put("expvalue", AppUtil.getExponent(channelValue.actualValue));
				}
				channelMap.put("value", channelValue.value);
				channelMap.put("si", channelValue.si);
				channelMap.put("unit", channelValue.unit);
				channelMap.put("function", channelValue.function);
				channelMap.put("mode", channelValue.mode);
				channelMap.put("status1", channelValue.status1);
				channelMap.put("status2", channelValue.status2);
				this.stepMap.put("ch" + (ch + 1), channelMap);

				if (ch == 2) {
					this.stepMap.put("meter1", String.valueOf(this.meter1));
					this.stepMap.put("meter2", String.valueOf(this.meter2));

					// retry comes from the previous saved step's options with default -1, so a
					// missing entry is stored as "0" and "2" is stored as "3".
					int retry = FenvaDorUtil.s2i((String) this.saveDataList.get(this.stepIndex - 1).optionMap.get("retry"), -1);
					this.stepMap.put("retry", String.valueOf(retry + 1));

					// suspend is "1" when the measurement already has an id and "0" otherwise.
					if (FenvaDorUtil.isNullOrNone(this.measurementData.getMeasurementId())) {
						this.stepMap.put("suspend","0");
					} else {
						this.stepMap.put("suspend","1");
					}
				}

				Log.v("HOGE", "stepMap#setStepData : " + this.stepMap);
				// ch 3 is the last channel recorded, so the integration time is queried only
				// after all channels are in.
				if (ch == 3) {
					this.bleManager.getDriver().setCommand(":MEAS:ENERGY:TIME?\r\n");
				}
				break;
			}
			default: {
				break;
			}
		}
	}

	protected void showIntegrationcycleAlertDialog() {
		// The dialog cannot be dismissed by an outside touch, and its only button finishes the
		// screen, so an unusable tap count always ends this step.
		AlertDialog alertDialog = new AlertDialog.Builder(this)
			.setTitle(R.string.common_confirm)
			.setMessage(R.string.function_energycheck_integrationcycle_alert_dialog_message)
			.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			})
			.create();
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();
	}

	protected void calculateIntegrationcycle() {
		// Resetting the count here means taps made before the new count was set do not carry over.
		this.tapCount = 0;

		try {
			// get cyc
			final BigDecimal cyc = AppUtil.getBigDecimal(String.valueOf(this.meter1));
			if (debug > 1) Log.v("HOGE", "calculateIntegrationcycle : cyc = " + cyc.toPlainString());

			// get kwh
			final BigDecimal kwh = AppUtil.getBigDecimal(String.valueOf(this.meter2));
			if (debug > 1) Log.v("HOGE", "calculateIntegrationcycle : kwh = " + kwh.toPlainString());

			// get X -> 8
			final BigDecimal X = cyc.divide(kwh, 8, RoundingMode.HALF_UP);
			if (debug > 1) Log.v("HOGE", "calculateIntegrationcycle : X = " + X.toPlainString());

			// get t -> 8
			final BigDecimal t = (new BigDecimal(3600000)).divide(this.channelValue.actualValue.multiply(X), 8, RoundingMode.HALF_UP);
			if (debug > 1) Log.v("HOGE", "calculateIntegrationcycle : t = " + t.toPlainString());

			// get count -> 0
			final BigDecimal count = (new BigDecimal(10)).divide(t, 0, RoundingMode.UP);
			if (debug > 1) Log.v("HOGE", "calculateIntegrationcycle : count = " + count.toPlainString());

			// expectedtime
			this.expectedtime = t.setScale(1, RoundingMode.FLOOR).toPlainString();

			this.integrationcycle = count.intValue();
			if (debug > 1) Log.v("HOGE", "calculateIntegrationcycle : " + this.expectedtime + " : " + this.integrationcycle);

            // A missing or unreadable settings file yields null, which is replaced by an empty map
            // so the lookups below simply miss.
            Map<String, ?> settingsMap = AppUtil.file2json2map(AppUtil.getAppFilePath(getApplicationContext(), "energycheck_settings.json"));
            if (settingsMap == null) {
				settingsMap = new HashMap<>();
			}

            // optional minimum number of taps from the settings file
            if ("yes".equals(settingsMap.get("min_tap"))) {
                // Only a "yes" value turns the minimum on; an absent or non-numeric min_tap_count
                // falls back to 5, so a count of 2 is raised to 5.
                int min_tap_count = FenvaDorUtil.s2i(String.valueOf(settingsMap.get("min_tap_count")), 5);
                if (debug > 1) Log.v("HOGE", "min_tap_count : " + min_tap_count);
                if (this.integrationcycle < min_tap_count) {
                    this.integrationcycle = min_tap_count;
                }
            }

			// Counts outside 1..100 end the step through the alert instead of being sent to the
			// device.
			if (this.integrationcycle < 1 || this.integrationcycle > 100) {
				showIntegrationcycleAlertDialog();
			} else {
				// The EXPMULT reply with OK is what enables tapping.
				this.bleManager.getDriver().setCommand(":SET:METER:EXPMULT " + this.integrationcycle + "\r\n");
			}
		} catch (Exception e) {
			showIntegrationcycleAlertDialog();
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void taskCompleted(Map<String, ?> resultMap) {
		String taskMode = (String) resultMap.get("TASK_MODE");

		if (this.debug > 2) Log.v("HOGE", "taskMode=" + taskMode + "@" + this.getClass().getSimpleName());

		if ("TASK_MODE_BLE_DATA_RECEIVED".equals(taskMode)) {
			final Map<String, KeyValueEntry> dataMap = (Map<String, KeyValueEntry>) resultMap.get("RESULT");
			// Plain data notifications go to addData; command replies are matched by the exact
			// command string in the branches below.
			this.addData(dataMap);
		} else if ("TASK_MODE_BACK_FROM_ACTION_BAR".equals(taskMode)) {
			// The same three-way choice as onBackPressed: close at once when nothing is running or
			// STOP has already gone out, otherwise send STOP and close after a timeout.
			if (this.tapCount == 0) {
				this.finish();
				this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			} else if (this.isSendIntegrationStop) {
				this.finish();
				this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			} else {
				this.stepProgress = 90;
				this.bleManager.isHolding = false;
				this.bleManager.getDriver().setCommand(":MEAS:ENERGY STOP\r\n");
				isSendIntegrationStop = true;
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (!isFinishing()) {
							finish();
							overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
						}
					}
				}, 5000);
			}
		} else if (":BLE:QMEAS? 2\r\n".equals(taskMode)) {
			 Map<String, KeyValueEntry> dataMap = (Map<String, KeyValueEntry>) resultMap.get("RESULT");
			final KeyValueEntry keyValueEntry = dataMap.get(deviceManagementKey);
			if (keyValueEntry != null) {
				String optionText = keyValueEntry.optionText.trim();
				Log.v("HOGE", "QMEAS 2 : [" + optionText + "] : " + keyValueEntry.value);

                // The reply is read from the text after its first line break, and surrounding
                // brackets are stripped before it is split on commas into the ChannelValue fields.
                optionText = optionText.substring(optionText.indexOf("\r\n") + 2).trim();
                if (optionText.charAt(0) == '[') {
                    optionText = optionText.substring(1);
                }
                if (optionText.endsWith("]")) {
                    optionText = optionText.substring(0, optionText.length() - 1);
                }
                String[] values = FenvaDorUtil.getStrings(optionText, ",");
				try {
					this.channelValue = new ChannelValue(values);
					// A reading containing "--" or one without a numeric value leaves the QMEAS? 2
					// command set, so no tap count is computed from it.
					if (this.channelValue.value.contains("--") || channelValue.actualValue == null) {
						// do nothing
					} else {
						Log.v("HOGE", "setCommand(null)");
						// Clearing the command before branching means a zero or negative reading
						// stops the setup chain at the confirm dialog.
						this.bleManager.getDriver().setCommand(null);

						if (AppUtil.isZero(channelValue.actualValue)) {
                            this.dismissProgressDialog();
                            this.showMeasureWithMinusConfirmDialog(this.channelValue.getValueText(true));
						} else if (AppUtil.isPlus(channelValue.actualValue)) {
							calculateIntegrationcycle();
						} else {
                            this.dismissProgressDialog();
                            this.showMeasureWithMinusConfirmDialog(this.channelValue.getValueText(true));
						}
					}
				} catch (Exception e) {
					// do nothing
					e.printStackTrace();
				}
			}
		} else if (":SET:METER:EXPMULT ".equals(taskMode)) {
			 Map<String, KeyValueEntry> dataMap = (Map<String, KeyValueEntry>) resultMap.get("RESULT");
			final KeyValueEntry keyValueEntry = dataMap.get(deviceManagementKey);
			if (keyValueEntry != null) {
				String optionText = keyValueEntry.optionText.trim();
				Log.v("HOGE", "EXPMULT : [" + optionText + "] : " + keyValueEntry.value);
				// Only an exact OK ends setup; any other reply leaves the progress dialog up and
				// TapView disabled.
				if ("OK".equals(optionText)) {
					this.dismissProgressDialog();
					this.bleManager.getDriver().setCommand(null);
					findViewById(R.id.TapView).setEnabled(true);
				}
			}
		} else if (":MEAS:HOLD OFF\r\n".equals(taskMode)) {
			 Map<String, KeyValueEntry> dataMap = (Map<String, KeyValueEntry>) resultMap.get("RESULT");
			final KeyValueEntry keyValueEntry = dataMap.get(deviceManagementKey);
			if (keyValueEntry != null) {
				String optionText = keyValueEntry.optionText.trim();
				Log.v("HOGE", "HOLD OFF : [" + optionText + "] : " + keyValueEntry.value);
				// HOLD OFF is sent both at setup and after the TIME? reply when location is
				// unavailable; in both cases OK leads back to QMEAS? 2.
				if ("OK".equals(optionText)) {
					this.bleManager.getDriver().setCommand(":BLE:QMEAS? 2\r\n");
				}
			}
		} else if (":MEAS:ENERGY START\r\n".equals(taskMode)) {
			 Map<String, ?> dataMap = (Map<String, ?>) resultMap.get("RESULT");
			final KeyValueEntry keyValueEntry = (KeyValueEntry) dataMap.get(deviceManagementKey);
			if (keyValueEntry != null) {
				String optionText = keyValueEntry.optionText.trim();
				Log.v("HOGE", "INTEGRATION_START : " + optionText + " : " + dataMap.get("TIME"));
				if ("OK".equals(optionText)) {
					this.stepMap.put("start", AppUtil.getDateTime(dataMap.get("TIME")));
					Log.v("HOGE", "stepMap#INTEGRATION_START : " + this.stepMap);

					// If STOP was already sent while START was in flight, the command is left
					// alone so the pending STOP is not cleared.
					if (!this.isSendIntegrationStop) {
						this.bleManager.getDriver().setCommand(null);
						this.bleManager.isHolding = true;
					}
				}
			}
		} else if (":MEAS:ENERGY STOP\r\n".equals(taskMode)) {
			 Map<String, ?> dataMap = (Map<String, ?>) resultMap.get("RESULT");
			final KeyValueEntry keyValueEntry = (KeyValueEntry) dataMap.get(deviceManagementKey);
			if (keyValueEntry != null) {
				String optionText = keyValueEntry.optionText.trim();
				Log.v("HOGE", "INTEGRATION_STOP : " + optionText + " : " + dataMap.get("TIME") + " : " + this.stepProgress);

				// stepProgress 90 marks a cancel: the stop time is blanked and the screen closes
				// instead of collecting channels.
				if (this.stepProgress == 90) {
					this.stepMap.put("stop", "");	
					this.stepProgress = 0;
					this.bleManager.getDriver().setCommand(null);
					if (!isFinishing()) {
						finish();
						overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					}
				} else {
					this.stepMap.put("stop", AppUtil.getDateTime(dataMap.get("TIME")));
					Log.v("HOGE", "stepMap#INTEGRATION_STOP : " + this.stepMap);
					// 220 lets setStepData record the channel replies that QMEAS? brings back.
					this.stepProgress = 220;
					this.bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
				}
			}
		} else if (":MEAS:ENERGY:TIME?\r\n".equals(taskMode)) {
			 Map<String, KeyValueEntry> dataMap = (Map<String, KeyValueEntry>) resultMap.get("RESULT");
			final KeyValueEntry keyValueEntry = dataMap.get(deviceManagementKey);
			if (keyValueEntry != null) {
				String optionText = keyValueEntry.optionText.trim();
				Log.v("HOGE", "INTEGRATION_TIME : " + optionText);
				this.stepMap.put("integrationcycle", String.valueOf(this.integrationcycle));
				this.stepMap.put("integrationtime", optionText);
				this.stepMap.put("expectedtime", this.expectedtime);
				Log.v("HOGE", "stepMap#INTEGRATION_TIME : " + this.stepMap);

				// The second argument of isGooglePlayServicesAvailable is passed as true here.
				// Without Play services, no location step is run: stepProgress goes to 0 and HOLD
				// OFF restarts the setup chain.
				if (AppUtil.isGooglePlayServicesAvailable(this, true)) {
					this.stepProgress = 230;
					this.bleManager.getDriver().setCommand(null);

					Handler handler = new Handler();
					// The delayed call uses whatever location is held when it fires; the check on
					// 230 skips it if setStepLocation already ran with a fix.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							// stepProgress moves past 230 inside setStepLocation, so only the
							// first of the timer and any earlier location delivery acts.
							if (stepProgress == 230) {
								setStepLocation(location);
							}
						}
					}, EnergyCheckUtil.LOCATION_TIME_OUT_TIME);
				} else {
					this.stepProgress = 0;
					this.bleManager.getDriver().setCommand(":MEAS:HOLD OFF\r\n");
				}
			}
		} else if ("TASK_MODE_CANCELED".equals(taskMode)) {
			this.dismissProgressDialog();
			this.onClickBackButton();
		} else {
			super.taskCompleted(resultMap);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void setStepLocation(Location location) {
		if (this.debug > 2) Log.v("HOGE", "location @ " + this.getClass().getSimpleName() + " = " + location);

		// Moving to 240 before any other work makes later calls return without doing anything,
		// even if the camera launch fails below.
		if (this.stepProgress == 230) {
			this.stepProgress = 240;

			java.util.List gpsList = null;
			String[] gpsValues = new String[] { "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0"};
			// Without a fix, the first five slots are empty strings while slots 5 to 10 are still
			// filled, giving the list a fixed length of 11.
			if (location == null) {
				gpsValues[0] = "";
				gpsValues[1] = "";
				gpsValues[2] = "";
				gpsValues[3] = "";
				gpsValues[4] = "";
			} else {
				gpsValues[0] = String.valueOf(location.getLatitude());
				gpsValues[1] = String.valueOf(location.getLongitude());
				gpsValues[2] = String.valueOf(location.getAltitude());
				gpsValues[3] = String.valueOf(location.getAccuracy());
				gpsValues[4] = String.valueOf(AppUtil.getDateTime(location.getTime()));
			}
			gpsValues[5] = "0";
			gpsValues[6] = "0";
			gpsValues[7] = "0";
			// Slots 8 to 10 hold azimuth, roll and pitch from orientationService, whether or not a
			// location was found.
			gpsValues[8] = String.valueOf(this.orientationService.getAzimuth());
			gpsValues[9] = String.valueOf(this.orientationService.getRoll());
			gpsValues[10] = String.valueOf(this.orientationService.getPitch());
			gpsList = FenvaDorUtil.s2a(gpsValues);
			this.stepMap.put("gps", gpsList);

			this.stepProgress = 300;
			try {
				this.startMeasureCameraActivity();
			} catch (Exception e) {
				FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.commmon_error_message));
			}
		}
	}

	public void startMeasureCameraActivity() throws Exception {
		AppUtil.vibrate(this, 1000);

		Intent intent = new Intent(this.getApplicationContext(), EnergyCheckMeasureCameraActivity.class);
		intent.putExtra("EXTRA_ENTRY", this.deviceEntry);
		intent.putExtra("EXTRA_MEASUREMENT", this.measurementData);
		// stepMap goes to the camera screen as JSON text, and the result callback merges the
		// returned text back into stepMap.
		intent.putExtra("EXTRA_DATA", AppUtil.map2json2text(this.stepMap));
		intent.putExtra("EXTRA_REFERRER", String.valueOf(this.stepIndex));
		this.activityResultLauncher.launch(intent);
		this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}

	/**
	 * Registered as a field initializer, so registration happens while the activity is
	 * constructed, before it is started, as registerForActivityResult requires.
	 */
	private ActivityResultLauncher<Intent> activityResultLauncher = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(),
			new ActivityResultCallback<ActivityResult>() {
		@Override
	 	public void onActivityResult(ActivityResult result) {
			if (debug > 2) Log.v("HOGE", "onActivityResult : " + result.getResultCode() + " : " + result.getData());
			if (result.getResultCode() == android.app.Activity.RESULT_OK && result.getData() != null) {
				measurementData = result.getData().getParcelableExtra("EXTRA_MEASUREMENT");
				String text = result.getData().getStringExtra("EXTRA_DATA");
				try {
					// The step hash is computed after the merge and over the picture file named
					// "step<stepIndex>picture.jpg" in the measurement folder, so it covers the
					// camera screen's data.
					stepMap.putAll(AppUtil.text2json2map(text));
					final String folder = (String) measurementData.get("folder");
					final String stephashseed = getResources().getString(R.string.function_energycheck_hash_seed);
					stepMap.put("stephash", EnergyCheckUtil.createStepHash(stephashseed, 
							stepMap, new File(AppUtil.getDataSavePath(getApplicationContext(), folder), "step" + stepIndex + "picture.jpg")));
					// Any failure in the merge, the folder lookup or the hashing closes the screen
					// without calling stopStepMeasure.
					stopStepMeasure();
				} catch (Exception e) {
					e.printStackTrace();
					if (debug > 0) FenvaDorAndroidUtil.showToast(EnergyCheckElectricalEnergyMeasureActivity.this, e.toString());
					EnergyCheckElectricalEnergyMeasureActivity.this.finish();
					EnergyCheckElectricalEnergyMeasureActivity.this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				}
			} else {
				// A cancelled or empty result is treated like a back press during integration:
				// STOP with stepProgress 90, then a 5-second fallback close.
				stepProgress = 90;
				isSendIntegrationStop = true;
				bleManager.getDriver().setCommand(":MEAS:ENERGY STOP\r\n");
				bleManager.isHolding = false;
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (!EnergyCheckElectricalEnergyMeasureActivity.this.isFinishing()) {
							EnergyCheckElectricalEnergyMeasureActivity.this.finish();
							EnergyCheckElectricalEnergyMeasureActivity.this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
						}
					}
				}, 5000);
			}
		}
	});

	@Override
	protected int getContentViewResourceId() {
		return R.layout.function_energycheck_integration_tap_measure;
	}

	@Override
    protected void savedStepImage() {
    }


}
