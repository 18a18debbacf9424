/*
 * Runs a live vector-measurement screen for a single BLE device and saves its readings.
 * initMeasurementData takes the device entry from the launching intent and starts a new record in
 * a random folder. initBleManager sets up a driver that sends a fixed query command to the device.
 * Each reply reaches addData, which fills fixed slots of valueList, updates the phase-sequence
 * indicators and the chart, and stores a complete reading in dataMap. The measure button saves
 * dataMap to files and the database, and the confirm dialog's answer then comes back through
 * taskCompleted. From there the screen may upload the saved records in uploadList before it opens
 * the data list.
 */
package com.syverel.dpm.func.vector;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.MeasurementDataEditor;
import com.syverel.dpm.R;
import com.syverel.dpm.ble.BluetoothLeManager;
import com.syverel.dpm.ble.GennectCrossConnectionDriver;
import com.syverel.dpm.ble.GennectCrossConnectionManager;
import com.syverel.dpm.cloud.CloudUploadConfirmDialogFragment;
import com.syverel.dpm.cloud.CloudUploadHokTask;
import com.syverel.dpm.cloud.CloudUploaderDialogFragment;
import com.syverel.dpm.cloud.CloudUtil;
import com.syverel.dpm.dao.ChannelValue;
import com.syverel.dpm.dao.MeasurementData;
import com.syverel.dpm.db.AppDBConnection;
import com.syverel.dpm.db.MeasurementDataManager;
import com.wefika.flowlayout.FlowLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Adds live input, saving and upload on top of the viewer base class. Fields used here but not
 * declared here, such as valueList, measurementData, bleManager, settings and the views, are
 * inherited from that base class.
 */
public class VectorActivity extends VectorViewerActivity implements MeasurementDataEditor {

	/**
	 * Logging threshold: the checks guarded by debug > 2 log at the current value of 3, while the
	 * debug > 3 trace in addData does not.
	 */
	private int debug = 3;

	/**
	 * The one device measured on this screen. Its optionMap also stores live state: the header
	 * fields from each reply, the signal strength from RSSI reports and the device view under
	 * $VIEW.
	 */
	protected KeyValueEntry deviceEntry = null;

	/**
	 * Key under which this device's reply text appears in the maps passed to addData. It stays
	 * null if building it throws in initMeasurementData.
	 */
	private String deviceManagementKey = null;

	/**
	 * Latest complete reading: date fields, comment, gps, device info and the "values" list. It
	 * stays empty until a reply with at least five channel rows arrives, and saveData refuses to
	 * save while it is empty.
	 */
	protected Map dataMap = new HashMap();

	protected GennectCrossConnectionDriver connectionDriver = null;

	/**
	 * Read from the default shared preferences in initView and sent with every analytics event
	 * logged here.
	 */
	public String app_uuid = "";
	private FirebaseAnalytics mFirebaseAnalytics;

	/**
	 * Records saved during this screen's lifetime. They are handed to the upload task when the
	 * user chooses to upload.
	 */
	List<MeasurementData> uploadList = new ArrayList<MeasurementData>();

	/**
	 * Extras returned with TASK_MODE_CONFIRM_COMPLETED. taskCompleted stores them before
	 * openDataListActivity reads their upload, measurementGroupId and folder values.
	 */
	private Map cloudUserUploadData = null;

	@Override
	public void onResume() {
		// Reattaches this screen's driver each time the screen comes back to the foreground. The
		// null check covers a resume before the manager has been created.
		super.onResume();
		if (bleManager != null) {
			bleManager.setGennectCrossConnectionDriver(connectionDriver);
		}
	}

	@Override
	protected boolean initActionBar() {
		// Uses the shared action bar setup with the device-selection title and this activity as
		// its callback target, then shows the back arrow.
		View backImageView = AppUtil.initActionBar(this, getString(R.string.function_vector_select_device), this)
				.getCustomView().findViewById(R.id.ActionBarBackImageView);
		backImageView.setVisibility(View.VISIBLE);
		return true;
	}

	@Override
	protected List<KeyValueEntry> initDataList() {
		// Builds the row entries from the three colours in settings. addData, setComparison and
		// clearComparison index valueList up to position 7.
		List colorList = new ArrayList();
		colorList.add(settings.get("color1"));
		colorList.add(settings.get("color2"));
		colorList.add(settings.get("color3"));
		// the same empty list is passed for both remaining arguments
		List emptyList = new ArrayList();
		return VectorUtil.initKeyValueEntryList(this, colorList, emptyList, emptyList);
	}

	@Override
	protected boolean initMeasurementData() {
		// Starts a fresh vector record with a random folder and an empty comparison JSON, so each
		// screen session writes to its own directory.
		measurementData = new MeasurementData();
		measurementData.setMeasurementDataManager(MeasurementDataManager.createMeasurementDataManager(this));
		dataType = "vector";
		measurementData.put("type", dataType);
		measurementData.initData();
		String folder = UUID.randomUUID().toString();
		measurementData.put("folder", folder);
		measurementData.put("vector_comparison_json_text", "{}");

		Intent intent = getIntent();
		// Returns whether a device entry was found. Any exception while parsing its options is
		// swallowed, which leaves deviceManagementKey null. A null extra also ends in the catch
		// block and makes the method return false.
		if (intent != null) {
			deviceEntry = intent.getParcelableExtra("EXTRA_DEVICE");
			try {
				// Options parsed from the entry's text are merged into optionMap first, because
				// the management key is derived from those merged options.
				Map map = AppUtil.text2map(deviceEntry.optionText);
				deviceEntry.optionMap.putAll(map);
				deviceManagementKey = BluetoothLeManager.createManagementKey(deviceEntry.optionMap);
			} catch(Exception e) {
				// ignore
			}
		}
		return (deviceEntry != null);
	}

	@Override
	protected boolean initView() {
		// The keep-screen-on flag is set before the base setup and is cleared only in
		// destroyResources. If the base view setup fails, the method returns early with that
		// result.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		boolean isInitialized = super.initView();
		if (false == isInitialized) {
			return isInitialized;
		}

		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		app_uuid = PreferenceManager.getDefaultSharedPreferences(this).getString("PREF_APP_UUID", "");


		View deviceViewLinearLayout = findViewById(R.id.DeviceViewLinearLayout);
		// Attaches the device layout to the entry's options under the $VIEW key.
		deviceEntry.optionMap.put("$VIEW", deviceViewLinearLayout);

		// The signal and battery icons start as blank spacers, and addData replaces them once a
		// reply header arrives.
		deviceSignalStrengthImageView.setImageResource(R.drawable.spacer_32_32);
		deviceTitleTextView.setText(deviceEntry.value);
		deviceBatteryStrengthImageView.setImageResource(R.drawable.spacer_32_32);

		// A new record has no phase yet, so the phase label stays blank until addData picks one
		// from the first RS or 1-2 channel.
		String phase = (String)measurementData.get("vector_phase");
		if (FenvaDorUtil.isNullOrNone(phase)) {
			TextView tv = ((TextView)findViewById(R.id.VectorPhaseTextView));
			tv.setText("");
		}
		return true;
	}

	@Override
	protected boolean initButtonAction() {
		super.initButtonAction();

		// Hides the viewer's layout and shows the action layout with the hold toggle and the
		// measure button.
		findViewById(R.id.ViewLinearLayout).setVisibility(View.GONE);
		findViewById(R.id.ActionLinearLayout).setVisibility(View.VISIBLE);

		findViewById(R.id.VectorHoldFrameLayout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setHolding(!isHolding);
			}
		});

		findViewById(R.id.MeasureButton).setVisibility(View.VISIBLE);
		findViewById(R.id.MeasureButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickMeasureButton();
			}
		});
		return true;
	}

	/**
	 * Keeps three things in step: this screen's flag, the manager's isHolding flag (when the
	 * manager exists) and the hold icon.
	 */
	protected void setHolding(boolean isHolding) {
		this.isHolding = isHolding;
		if (bleManager != null) {
			bleManager.isHolding = this.isHolding;
		}
		ImageView holdImageView = ((ImageView)findViewById(R.id.VectorHoldImageView));
		if (isHolding) {
			holdImageView.setImageResource(R.drawable.hold2_on_icon);
		} else {
			holdImageView.setImageResource(R.drawable.hold2_off_icon);
		}
	}

	@Override
	protected void onClickMeasureButton() {
		// Measuring saves the reading already received in dataMap; no new request is sent to the
		// device here.
		saveData();
	}

	@Override
	public String createMeasureData() {
		return saveVectorData(valueList);
	}

	@Override
	public boolean saveData() {
		// Returns false without touching the disk when no complete reading has been received yet.
		if (0 == dataMap.size()) {
			return false;
		}
		String folder = (String)measurementData.get("folder");
		File dataDirectory = new File(AppUtil.getDataSavePath(getApplicationContext(), folder));
		// saveVectorData creates the same directory again; mkdirs just returns false when the
		// directory already exists.
		dataDirectory.mkdirs();
		String dataId = createMeasureData();
		// A saved id shows the confirm dialog, and a completion event is logged only when the
		// device has both a model and a serial.
		if (!FenvaDorUtil.isNullOrNone(dataId)) {
			showSavedDialog(dataId);

			if(  deviceEntry.optionMap.get("model") != null && deviceEntry.optionMap.get("serial") != null ){
				AppUtil.logFirebaseEventNew(mFirebaseAnalytics,FirebaseAnalytics.Event.SELECT_CONTENT, deviceEntry.optionMap.get("model").toString(),deviceEntry.optionMap.get("serial").toString(),app_uuid,"Vector","Complete","");
			}
			return true;
		} else {
			return false;
		}
	}

	private void showSavedDialog(String dataId) {
		if (debug > 2) { Log.v("HOGE", "showSavedDialog(" + dataId + ")"); }
		// Nothing is shown while the activity is finishing. Upload is offered only when a cloud
		// token is stored, and the TASK_MODE_CONFIRM_COMPLETED branch of taskCompleted consumes
		// the upload choice.
		if (isFinishing()) {
			return;
		}
		String token = CloudUtil.getToken(this);
		String title = getString(R.string.common_confirm);
		String type = "confirm";
		boolean isUpload = !FenvaDorUtil.isNullOrNone(token);
		CloudUploadConfirmDialogFragment dialogFragment = CloudUploadConfirmDialogFragment.newInstance(
				title, type, getString(R.string.function_vector_saved_dialog_message), isUpload, true
		);
		dialogFragment.show(getSupportFragmentManager(), "CloudUploadConfirmDialogFragment");
	}

	@Override
	protected void addData(Map resultMap) {
		if (debug > 2) { Log.v("HOGE", "resultMap=" + resultMap); }
		String resultString = (String)resultMap.get(deviceManagementKey);
		// An empty reply, or a map without an entry for this device's key, leaves everything
		// unchanged.
		if (FenvaDorUtil.isNullOrNone(resultString)) {
			return;
		}

		List<String[]> resultList = AppUtil.parseMeasurementText(resultString);
		// Removing the header lets get(i) index channel rows from 0. The size field defaults to 0
		// when it cannot be parsed, and it must not exceed the number of remaining rows.
		String[] headerValues = resultList.remove(0);
		int size = FenvaDorUtil.s2i(headerValues[0], 0);
		String segment = headerValues[1];
		String batteryLevel = headerValues[2];
		String bgColor = headerValues[3];
		String blink = headerValues[4];
		String hold = headerValues[5];
		deviceEntry.optionMap.put("battery_level", batteryLevel);
		deviceEntry.optionMap.put("bg_color", bgColor);
		deviceEntry.optionMap.put("blink", blink);
		deviceEntry.optionMap.put("hold", hold);
		deviceEntry.optionMap.put("segment", segment);

		// valuesMap gets its date, comment, GPS and device fields only in the RS or 1-2 branch. A
		// reply without such a channel stores only the values list.
		Map valuesMap = new HashMap();
		List valueMapList = new ArrayList();
		for (int i=0; i<size; i++) {
			if (debug > 3) { Log.v("HOGE", "resultList=" + FenvaDorUtil.getDebugText(resultList.get(i), ",")); }
			ChannelValue channelValue = new ChannelValue(resultList.get(i));
			valueMapList.add(channelValue.getValueMap());
			if ("RS".equals(channelValue.status1) || "1-2".equals(channelValue.status1)) {
				// The phase is chosen once per record from the first RS or 1-2 channel and then
				// kept; the label and the list adapter are updated with it.
				String measurementPhase = (String)measurementData.get("vector_phase");
				if (FenvaDorUtil.isNullOrNone(measurementPhase)) {
					measurementPhase = VectorUtil.getInitPhaseSetting(channelValue.status1);
					measurementData.put("vector_phase", measurementPhase);
					TextView tv = ((TextView)findViewById(R.id.VectorPhaseTextView));
					setKeyValueEntry(phaseList, measurementPhase, tv);
					dataListAdapter.setPhase(measurementPhase);
				}

				KeyValueEntry keyValueEntry1 = valueList.get(0);
				keyValueEntry1.optionMap.put("data_value", channelValue.value);
				keyValueEntry1.optionMap.put("data_si", channelValue.si);
				keyValueEntry1.optionMap.put("data_unit", channelValue.unit);
				// Only slot 0 gets comparison_unit set to the live unit; setComparison later
				// overwrites it with the compared record's unit.
				keyValueEntry1.optionMap.put("comparison_unit", channelValue.unit);
				keyValueEntry1.optionMap.put("data_function", channelValue.function);
				keyValueEntry1.optionMap.put("data_mode", channelValue.mode);
				keyValueEntry1.optionMap.put("data_status1", channelValue.status1);
				keyValueEntry1.optionMap.put("data_status2", channelValue.status2);

				KeyValueEntry keyValueEntry6 = valueList.get(5);
				keyValueEntry6.optionMap.put("data_value", channelValue.status2);

				// Stamps the reading with the current date fields; saveVectorData requires the
				// date and time keys produced here.
				Map header = AppUtil.getDateMap(AppUtil.getDateTime());
				valuesMap.putAll(header);
				valuesMap.put("comment", dataCommentEditText.getText().toString());
				valuesMap.put("gps", getGpsList());

				String model = (String)deviceEntry.optionMap.get("model");
				String serial = (String)deviceEntry.optionMap.get("serial");
				String instrument = AppUtil.getInstrumentText(model, serial, (String)deviceEntry.optionMap.get("instrument"));
				valuesMap.put("model", model);
				valuesMap.put("serial", serial);
				valuesMap.put("instrument", instrument);
				valuesMap.put("rf_strength", deviceEntry.optionMap.get("rf_strength"));
				valuesMap.put("battery_level", batteryLevel);
				valuesMap.put("bg_color", bgColor);
				valuesMap.put("segment", segment);

				TextView valueTextView = ((TextView)findViewById(R.id.VectorDataPhaseTextView));
				// The device's segment flags for this model set the phase sequence. POS stores "1"
				// with a green label, REV stores "0" with a red label, and otherwise an empty
				// value hides the label but keeps its space.
				if (deviceManager.hasTargetSegment(model, segment, "POS")) {
					measurementData.put("vector_data_phase_sequence", "1");
					valuesMap.put("phase_sequence", "1");
					findViewById(R.id.VectorDataPhaseLinearLayout).setVisibility(View.VISIBLE);
					findViewById(R.id.VectorDataPhaseLinearLayout).setBackgroundColor(ContextCompat.getColor(this, R.color.function_vector_green_bg_color));
					valueTextView.setText(R.string.function_vector_phase_sequence_pos_label);
				} else if (deviceManager.hasTargetSegment(model, segment, "REV")) {
					measurementData.put("vector_data_phase_sequence", "0");
					valuesMap.put("phase_sequence", "0");
					findViewById(R.id.VectorDataPhaseLinearLayout).setVisibility(View.VISIBLE);
					findViewById(R.id.VectorDataPhaseLinearLayout).setBackgroundColor(ContextCompat.getColor(this, R.color.function_vector_red_bg_color));
					valueTextView.setText(R.string.function_vector_phase_sequence_rev_label);
				} else {
					measurementData.put("vector_data_phase_sequence", "");
					valuesMap.put("phase_sequence", "");
					findViewById(R.id.VectorDataPhaseLinearLayout).setVisibility(View.INVISIBLE);
					valueTextView.setText("");
				}
				TextView comparisonLabelView = (TextView)findViewById(R.id.VectorComparisonPhaseTextView);
				// Shows the compared record's sequence, stored by setComparison, with the same
				// codes: "0" is red reverse, "1" is green positive, and anything else hides the
				// indicator.
				if ("0".equals(measurementData.get("vector_comparison_phase_sequence"))) {
					findViewById(R.id.VectorComparisonPhaseLinearLayout).setVisibility(View.VISIBLE);
					findViewById(R.id.VectorComparisonPhaseLinearLayout).setBackgroundColor(ContextCompat.getColor(this, R.color.function_vector_red_bg_color));
					comparisonLabelView.setText(R.string.function_vector_phase_sequence_rev_label);
				} else if ("1".equals(measurementData.get("vector_comparison_phase_sequence"))) {
					findViewById(R.id.VectorComparisonPhaseLinearLayout).setVisibility(View.VISIBLE);
					findViewById(R.id.VectorComparisonPhaseLinearLayout).setBackgroundColor(ContextCompat.getColor(this, R.color.function_vector_green_bg_color));
					comparisonLabelView.setText(R.string.function_vector_phase_sequence_pos_label);
				} else {
					findViewById(R.id.VectorComparisonPhaseLinearLayout).setVisibility(View.INVISIBLE);
				}
				// The unit of slot 0 becomes the chart's range unit and is also saved with the
				// record.
				measurementData.put("vector_range_unit", channelValue.unit);

				vectorChartView.setRangeUnit(channelValue.unit);

			} else if ("ST".equals(channelValue.status1) || "2-3".equals(channelValue.status1)) {
				KeyValueEntry keyValueEntry2 = valueList.get(1);
				keyValueEntry2.optionMap.put("data_value", channelValue.value);
				keyValueEntry2.optionMap.put("data_si", channelValue.si);
				keyValueEntry2.optionMap.put("data_unit", channelValue.unit);
				keyValueEntry2.optionMap.put("data_function", channelValue.function);
				keyValueEntry2.optionMap.put("data_mode", channelValue.mode);
				keyValueEntry2.optionMap.put("data_status1", channelValue.status1);
				keyValueEntry2.optionMap.put("data_status2", channelValue.status2);

				KeyValueEntry keyValueEntry7 = valueList.get(6);
				keyValueEntry7.optionMap.put("data_value", channelValue.status2);
			} else if ("TR".equals(channelValue.status1) || "3-1".equals(channelValue.status1)) {
				KeyValueEntry keyValueEntry3 = valueList.get(2);
				keyValueEntry3.optionMap.put("data_value", channelValue.value);
				keyValueEntry3.optionMap.put("data_si", channelValue.si);
				keyValueEntry3.optionMap.put("data_unit", channelValue.unit);
				keyValueEntry3.optionMap.put("data_function", channelValue.function);
				keyValueEntry3.optionMap.put("data_mode", channelValue.mode);
				keyValueEntry3.optionMap.put("data_status1", channelValue.status1);
				keyValueEntry3.optionMap.put("data_status2", channelValue.status2);

				KeyValueEntry keyValueEntry8 = valueList.get(7);
				keyValueEntry8.optionMap.put("data_value", channelValue.status2);
			} else if ("FREQ".equals(channelValue.status1)) {
				KeyValueEntry keyValueEntry4 = valueList.get(3);
				keyValueEntry4.optionMap.put("data_value", channelValue.value);
				keyValueEntry4.optionMap.put("data_si", channelValue.si);
				keyValueEntry4.optionMap.put("data_unit", channelValue.unit);
				keyValueEntry4.optionMap.put("data_function", channelValue.function);
				keyValueEntry4.optionMap.put("data_mode", channelValue.mode);
				keyValueEntry4.optionMap.put("data_status1", channelValue.status1);
				keyValueEntry4.optionMap.put("data_status2", channelValue.status2);
			} else if ("Vunb".equals(channelValue.status1)) {
				KeyValueEntry keyValueEntry5 = valueList.get(4);
				keyValueEntry5.optionMap.put("data_value", channelValue.value);
				keyValueEntry5.optionMap.put("data_si", channelValue.si);
				keyValueEntry5.optionMap.put("data_unit", channelValue.unit);
				keyValueEntry5.optionMap.put("data_function", channelValue.function);
				keyValueEntry5.optionMap.put("data_mode", channelValue.mode);
				keyValueEntry5.optionMap.put("data_status1", channelValue.status1);
				keyValueEntry5.optionMap.put("data_status2", channelValue.status2);
			}
		}

		// Only a reply with at least five channel rows replaces dataMap. Example: a header size of
		// 3 yields three maps, so the list and chart update but dataMap keeps its previous
		// reading, or stays empty.
		if (valueMapList.size() >= 5) {
			dataMap.clear();
			valuesMap.put("values", valueMapList);
			dataMap.putAll(valuesMap);
		}

		FlowLayout segmentLayout = (FlowLayout)findViewById(R.id.DeviceSegmentFlowLayout);
		// rf_strength is the value last stored by the RSSI branch of taskCompleted. The header
		// fields refresh the battery icon and the segment display.
		String signalStrength = (String) deviceEntry.optionMap.get("rf_strength");
		if (headerValues.length > 3) {
			deviceSignalStrengthImageView.setImageResource(AppUtil.getSignalStrengthResourceId(signalStrength));
			deviceBatteryStrengthImageView.setImageResource(AppUtil.getBatteryStrengthResourceId(headerValues[2]));
			deviceManager.setDeviceSegment(segmentLayout, (String)deviceEntry.optionMap.get("model"), headerValues[1], headerValues[3]);
		}
		dataListAdapter.notifyDataSetChanged();
		dataListView.invalidate();

		// The chart is redrawn from the updated entries before its range is read, so the saved
		// range matches what is displayed.
		vectorChartView.setLine(VectorUtil.getValues(valueList), VectorUtil.getTheta(valueList), VectorUtil.getColor(valueList));
		vectorChartView.invalidate();
		String range = vectorChartView.getRange();
		measurementData.put("vector_range", range);
	}

	@Override
	public String getMeasurementDummyResult() {
		// Builds a random reply in the layout addData parses. It has a header line (count,
		// segment, battery, colour and two zero fields), then a line of bracketed channel rows,
		// then a bracketed block that ends with random characters whose count is written just
		// before them.
		StringBuilder result = new StringBuilder();
		int segment = FenvaDorUtil.nextInt(7);
		int batteryLevel = FenvaDorUtil.nextInt(5);
		int bgColor = FenvaDorUtil.nextInt(3);
		result.append(3);				 // size
		result.append(",");
		result.append(segment);		   // segment
		result.append(",");
		result.append(batteryLevel);				 // battery_level
		result.append(",");
		result.append(bgColor);				 // bg_color
		result.append(",0,0");
		result.append("\r\n");

		for (int i = 0; i < 3; i++) {
			float value = FenvaDorUtil.nextInt(1000) / 100F;
			result.append("[");
			result.append(value);
			result.append(",");
			result.append(",");
			// Taking 3 modulo the table length keeps the index inside UNIT; for example, a table
			// of length 2 gives index 1.
			result.append(AppUtil.UNIT[3 % AppUtil.UNIT.length]);
			result.append(",");
			result.append(FenvaDorUtil.nextInt(10)); // function
			result.append(",");
			result.append(FenvaDorUtil.nextInt(11)); // mode
			result.append(",");
			result.append(AppUtil.STATUS1[FenvaDorUtil.nextInt(AppUtil.STATUS1.length)]);
			result.append(",");
			result.append("]");
		}
		result.append("\r\n");

		int lastCount = FenvaDorUtil.nextInt(100) + 100;
		result.append("[");
		result.append(120);
		result.append(",");
		result.append(-120);
		result.append(",");
		result.append("mA");
		result.append(",");
		result.append(100);
		result.append(",");
		result.append("1.20E+00");
		result.append(",");
		result.append(1152);
		result.append(",");
		result.append(lastCount);
		result.append(",");
		for (int i = 0; i < lastCount; i++) {
			char c = (char)FenvaDorUtil.nextInt(256);
			// Commas, CR and LF in the random run are replaced with NUL so the field and line
			// separators stay intact.
			if ((c == ',') || (c == '\r') || (c == '\n')) {
				c = '\0';
			}
			result.append(c);
		}
		if (debug > 2) { Log.v("HOGE", "result=" + result); }
		return result.toString();
	}

	public String saveVectorData(List valueList) {
		// Saves in two steps: the files go through VectorUtil.saveData into the record's folder,
		// then a database row describes them. Returns the new row id as text, or null when dataMap
		// is empty, lacks date, time or gps, or a step fails; failures show a toast.
		if (0 == dataMap.size()) {
			return null;
		}
		String date = (String)dataMap.get("date");
		String time = (String)dataMap.get("time");
		List gpsList = (List)dataMap.get("gps");
		if (FenvaDorUtil.isNullOrNone(date)) { return null; }
		if (FenvaDorUtil.isNullOrNone(time)) { return null; }
		if (null == gpsList) { return null; }

		String folder = (String)measurementData.get("folder");
		// A folder missing from the record gets a fresh random one, so the files never go into an
		// unnamed directory.
		if (FenvaDorUtil.isNullOrNone(folder)) {
			folder = UUID.randomUUID().toString();
			measurementData.put("folder", folder);
		}

		Map dataItemMap = new HashMap();
		// The row's date joins the date and time with a space. Model, serial and instrument are
		// single-element arrays converted by MeasurementData.a2s, and comment and tag start empty.
		dataItemMap.put("title", dataTitleEditText.getText().toString());
		dataItemMap.put("date", date + " " + time);
		String[] models = new String[1];
		String[] serials = new String[1];
		String[] instruments = new String[1];
		models[0] = (String)deviceEntry.optionMap.get("model");
		serials[0] = (String)deviceEntry.optionMap.get("serial");
		instruments[0] = AppUtil.getInstrumentText(models[0], serials[0], (String)deviceEntry.optionMap.get("instrument"));
		dataItemMap.put("gps", gpsList);

		dataItemMap.put("comment", "");
		dataItemMap.put("tag", "");

		dataItemMap.put("type", "vector");
		dataItemMap.put("model", MeasurementData.a2s(models));
		dataItemMap.put("serial", MeasurementData.a2s(serials));
		dataItemMap.put("instrument", MeasurementData.a2s(instruments));
		dataItemMap.put("folder", folder);
		dataItemMap.put("co_folders", "");
		dataItemMap.put("group_path", "");
		dataItemMap.put("data_flag", "data");
		dataItemMap.put("remarks", AppUtil.getHaaderRemarks(""));
		if (debug > 2) { Log.v("HOGE", "data=" + dataItemMap); }

		File dataDirectory = new File(AppUtil.getDataSavePath(getApplicationContext(), folder));
		dataDirectory.mkdirs();

		if (VectorUtil.saveData(getApplicationContext(), measurementData, dataMap, valueList)) {
			AppDBConnection connection = null;
			try {
				connection = AppDBConnection.createAppDBConnection(getApplicationContext());
				String dataId = String.valueOf(connection.insertMeasurementData(dataItemMap));
				// An insert result of -1 is treated as failure and sent to the catch block, which
				// closes the connection and shows the toast.
				if ("-1".equals(dataId)) throw new Exception("insertMeasurementData : " + dataId);
				// The stored record is read back and queued for a later upload. The record then
				// gets a new folder, so the next save does not write into this record's files.
				MeasurementData data = connection.getMeasurementData(dataId, true);
				uploadList.add(data);
				String dir = UUID.randomUUID().toString();
				measurementData.put("folder", dir);
				connection.close();
				return dataId;
			} catch(Exception e) {
				if (connection != null) {
					try {
						connection.close();
					} catch (Exception closeException) {
						// ignore
					}
				}
				FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.common_data_save_failed));
				e.printStackTrace();
			}
		} else {
			FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.common_data_save_failed));
		}
		return null;
	}

	@Override
	protected void clearComparison() {
		// Clears the comparison keys and rewrites the saved files with them. Only on success are
		// each row's comparison value blanked and data_si copied into comparison_si; the chart and
		// list redraw either way.
		measurementData.put("vector_comparison_phase_sequence", "");
		measurementData.put("vector_comparison_json_text", "{}");
		if (VectorUtil.saveData(this, measurementData, dataMap, valueList)) {
			for (int i=0; i<valueList.size(); i++) {
				KeyValueEntry keyValueEntry = valueList.get(i);
				keyValueEntry.optionMap.put("comparison_si", keyValueEntry.optionMap.get("data_si"));
				keyValueEntry.optionMap.put("comparison_value", "");
			}
			initPhaseSequenceView();
		} else {
			FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.common_data_save_failed));
		}

		vectorChartView.setLine(VectorUtil.getValues(valueList), VectorUtil.getTheta(valueList), VectorUtil.getColor(valueList));
		vectorChartView.invalidate();
		dataListAdapter.notifyDataSetChanged();
		dataListView.invalidate();
	}

	@Override
	protected void setComparison(String comparisonDataId) {
		// Loads another saved record and copies its phase sequence and data JSON into this
		// record's comparison keys.
		MeasurementData data = AppUtil.getMeasurementData(this, comparisonDataId);
		List<KeyValueEntry> otherValueList = VectorUtil.getDataList(this, data);

		measurementData.put("vector_comparison_phase_sequence", (String)data.get("vector_data_phase_sequence"));
		measurementData.put("vector_comparison_json_text", (String)data.get("vector_data_json_text"));

		// Only after a successful save are the other record's value and unit copied in. Rows are
		// paired by index, so the other list must be at least as long as valueList.
		if (VectorUtil.saveData(this, measurementData, dataMap, valueList)) {
			for (int i=0; i<valueList.size(); i++) {
				KeyValueEntry keyValueEntry = valueList.get(i);
				KeyValueEntry otherEntry = otherValueList.get(i);
				keyValueEntry.optionMap.put("comparison_value", otherEntry.optionMap.get("data_value"));
				keyValueEntry.optionMap.put("comparison_si", keyValueEntry.optionMap.get("data_si"));
				keyValueEntry.optionMap.put("comparison_unit", otherEntry.optionMap.get("data_unit"));
			}
			initPhaseSequenceView();

			vectorChartView.setLine(VectorUtil.getValues(valueList), VectorUtil.getTheta(valueList), VectorUtil.getColor(valueList));
			vectorChartView.invalidate();
			dataListAdapter.notifyDataSetChanged();
			dataListView.invalidate();
		} else {
			FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.common_data_save_failed));
		}
	}

	protected void openDataListActivity( ){
		Map eventMap = cloudUserUploadData;
		// String.valueOf turns a missing upload value into the text "null", which is not "yes", so
		// a missing value means no upload.
		boolean isCloudUpload = (eventMap != null) && (String.valueOf(eventMap.get("upload")).equals("yes"));

		if ((uploadList.size() > 0) && isCloudUpload){
			final CloudUploaderDialogFragment dialogFragment = CloudUploaderDialogFragment.newInstance(false);
			dialogFragment.show(getSupportFragmentManager(), "CloudUploaderDialogFragment");

			// The upload task starts 250 ms after the progress dialog is shown. When it finishes,
			// any RESULT text is shown as a toast, the dialog is dismissed and the data list
			// opens, whether the upload succeeded or not.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					TaskCompleteListener taskCompleteListener = new TaskCompleteListener() {
						@Override
						public void taskCompleted(Map resultMap) {
							String errorMessage = (String)resultMap.get("RESULT");
							if (errorMessage != null) {
								FenvaDorAndroidUtil.showToast(getApplicationContext(), errorMessage);
							}
							try {
								dialogFragment.dismiss();
							} catch (Exception e) {
								// ignore
							}

							startDataListActivity("function_vector",measurementData);
						}
					};
					// cloudUserUploadData is read when the delayed task runs, not when the dialog
					// was shown.
					String measurementGroupId = (String)cloudUserUploadData.get("measurementGroupId");
					String folder = (String)cloudUserUploadData.get("folder");
					CloudUploadHokTask uploadTask = new CloudUploadHokTask(
							VectorActivity.this, mHandler,
							taskCompleteListener, deviceManager, uploadList, measurementGroupId, folder
					);
					uploadTask.execute();
				}
			}, 250L);

			if(  deviceEntry.optionMap.get("model") != null && deviceEntry.optionMap.get("serial") != null ){
				AppUtil.logFirebaseEventNew(mFirebaseAnalytics,FirebaseAnalytics.Event.SELECT_CONTENT, deviceEntry.optionMap.get("model").toString(),deviceEntry.optionMap.get("serial").toString(),app_uuid,"Vector",  "Upload", String.valueOf(uploadList.size()));
			}


		} else {
			// Without an upload choice or saved records, the screen only confirms the save and
			// opens the data list.
			FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.common_measurement_data_saved, measurementData.getFunctionName()));
			startDataListActivity("function_vector", measurementData);
		}
	}

	@Override
	public void taskCompleted(Map resultMap) {
		// Dispatches on TASK_MODE, and any mode not handled here goes to the base class.
		String taskMode = (String)resultMap.get("TASK_MODE");
		if (debug > 2) { Log.v("HOGE", "taskMode=" + taskMode + "@" + getClass().getSimpleName()); }
		if ("TASK_MODE_BLE_TIME_OUT".equals(taskMode)) {
			// On a BLE time-out the list and chart are emptied, and the device display is reset to
			// the default signal icon and blank segments.
			dataListAdapter.clear();
			vectorChartView.clear();
			dataListAdapter.notifyDataSetChanged();
			vectorChartView.invalidate();

			deviceSignalStrengthImageView.setImageResource(AppUtil.getSignalStrengthResourceId(null, R.drawable.rf_strength_4));
			deviceManager.setDeviceSegment(deviceSegmentFlowLayout, (String)deviceEntry.optionMap.get("model"), "", "");
		} else if ("com.syverel.dpm.ble.ACTION_BLE_READ_REMOTE_RSSI".equals(taskMode)) {
			// RSSI reports carry the device in RESULT and the value in URI. Only a report for this
			// screen's device address is converted and stored, and addData shows it with the next
			// reply.
			BluetoothDevice device = (BluetoothDevice)resultMap.get("RESULT");
			String deviceAddress = device.getAddress();
			int rssi = (Integer)resultMap.get("URI");
			if (debug > 2) { Log.v("HOGE", rssi + " @ " + deviceAddress); }
			if (deviceAddress.equals(deviceEntry.optionMap.get("address"))) {
				deviceEntry.optionMap.put("rf_strength", AppUtil.rssi2strength(rssi));
				if (debug > 2) { Log.v("HOGE", "rf_strength=" + deviceEntry.optionMap.get("rf_strength")); }
			}
		} else if ("com.syverel.dpm.ble.ACTION_BLE_RESET".equals(taskMode)) {
			// A BLE reset rebuilds the manager and driver through initBleManager.
			initBleManager();
		} else if ("TASK_MODE_BACK_FROM_ACTION_BAR".equals(taskMode)) {
			if (isFinishing()) {
				return;
			}
			// The manager is marked as finishing before the screen closes, and then the vector
			// function screen is started again.
			bleManager.isFinishing = true;
			finish();
			AppUtil.startFunctionActivity(this, "function_vector");
		} else if ("TASK_MODE_CONFIRM_COMPLETED".equals(taskMode)) {
			cloudUserUploadData = (Map)resultMap.get("EXTRA");
			Log.v("HOGE", "cloudUserUploadData=" + cloudUserUploadData);
			openDataListActivity();
		} else {
			super.taskCompleted(resultMap);
		}
	}

	@Override
	public void initBleManager() {
		// Gets the manager for a one-entry device list and builds a driver for the same list that
		// sends the query command. It then attaches the driver, and onResume reattaches this same
		// instance.
		List<KeyValueEntry> deviceList = new ArrayList<KeyValueEntry>();
		deviceList.add(deviceEntry);
		Log.v("HOGE", "deviceEntry=" + deviceEntry.key + " : " + deviceEntry.value);
		Log.v("HOGE", "deviceEntry.option=" + deviceEntry.optionText + " : " + deviceEntry.optionMap);
		bleManager = GennectCrossConnectionManager.getInstance(getApplicationContext(), this, deviceList);

		connectionDriver = new GennectCrossConnectionDriver(bleManager);
		connectionDriver.initBluetoothLeList(deviceList);

		connectionDriver.setCommand(":BLE:QMEAS?\r\n");

		bleManager.setGennectCrossConnectionDriver(connectionDriver);
	}

	private void destroyResources() {
		// Detaches this screen's driver from the manager and clears the keep-screen-on flag set in
		// initView. onDestroy calls this before the base onDestroy.
		if (debug > 1) { Log.v("HOGE", "destroy()"); }
		if (bleManager != null) {
			bleManager.setGennectCrossConnectionDriver(null);
		}
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onDestroy() {
		destroyResources();
		super.onDestroy();
	}

}
