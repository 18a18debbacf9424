/*
 * Shows one saved harmonic measurement result: a table of 30 harmonic degrees, a bar chart of
 * their level or content ratio, and an optional waveform line chart. It can also save a screenshot
 * of the screen as a new image measurement record. The intent's EXTRA_ENTRY is parsed in
 * initMeasurementData into resultDataEntry. initView turns its "lists" rows into valueList and
 * then drives updateDataList for the table and updateChart for the charts. The settings object is
 * shared by all of these and decides target type, axis type, list layout, degree limit and
 * odd-only filtering. When the settings screen returns, the settings are reloaded and both the
 * table and the charts are rebuilt.
 */
package com.syverel.dpm.func.harmonic;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.FenvaDorDAO;
import com.fenvador.android.util.FenvaDorImageUtil;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.DataViewerActivity;
import com.syverel.dpm.LocationUpdateManager;
import com.syverel.dpm.MeasurementDataEditor;
import com.syverel.dpm.R;
import com.syverel.dpm.ble.BluetoothLeManager;
import com.syverel.dpm.ble.GennectCrossConnectionManager;
import com.syverel.dpm.dao.DeviceManager;
import com.syverel.dpm.dao.MeasurementData;
import com.syverel.dpm.db.AppDBConnection;
import com.syverel.dpm.db.MeasurementDataManager;
import com.syverel.dpm.fragment.RadioGroupSelectorDialogFragment;
import com.syverel.dpm.view.DynamicListView;
import com.wefika.flowlayout.FlowLayout;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Read-only viewer built on DataViewerActivity. The live-measurement members (BLE manager, hold
 * state, range dialog, addData) are kept as no-op hooks or hidden controls, and the overridable
 * methods below return fixed values here.
 */
public class HarmonicSaveDataDetailActivity extends DataViewerActivity implements MeasurementDataEditor {

	/**
	 * Logging verbosity gate: values above 2 enable the detailed logs, above 1 the summary logs.
	 * At 3 both are on.
	 */
	private int debug = 3;

	protected GennectCrossConnectionManager bleManager;
	protected String referrer = null;
	/**
	 * Device that produced the data, taken from EXTRA_DEVICE. It is null when absent, in which
	 * case model, serial and instrument come from measurementData's "harmonic_*" fields.
	 */
	protected KeyValueEntry deviceEntry = null;
	/**
	 * Key built from the device entry's options by BluetoothLeManager.createManagementKey. It
	 * stays null when there is no device entry or building the key throws.
	 */
	protected String deviceManagementKey = null;
	/**
	 * Saved result being displayed. Its optionMap holds "lists" (exactly 30 degree rows are
	 * required by initView), "frequency", "range", "thdf", "thdr", "show" and, for local devices,
	 * "glabel".
	 */
	protected KeyValueEntry resultDataEntry = null;

	protected DeviceManager deviceManager = null;

	/**
	 * Current layout mode, one of the three HarmonicUtil VIEW_STATUS constants. The expand button
	 * cycles through them in this order: list+graph, then graph only, then list only.
	 */
	protected int viewStatus = HarmonicUtil.VIEW_STATUS_LIST_AND_GRAPH;

	protected ImageButton expandImageButton = null;

	protected boolean isHolding = false;
	/**
	 * Range used by updateChart instead of the entry's range when isValidUpdateView returns false.
	 */
	protected String loggingHoldRange = "";
	protected ImageView deviceSignalStrengthImageView = null;
	protected TextView deviceTitleTextView = null;
	protected ImageView deviceBatteryStrengthImageView = null;
	protected FlowLayout deviceSegmentFlowLayout = null;
	protected TextView harmonicFrequencyTextView = null;
	protected TextView harmonicRangeTextView = null;
	protected ImageView harmonicModeImageView = null;

	/**
	 * Single-column table adapter, used unless the "list_type" setting is "all".
	 */
	protected HarmonicDataListAdapter valueList1Adapter = null;
	/**
	 * Three-column table adapter, used when "list_type" is "all". It is created as a
	 * HarmonicDataList3Adapter but held through the base adapter type.
	 */
	protected HarmonicDataListAdapter valueList3Adapter = null;

	protected Menu mMenu = null;

	/**
	 * One entry per harmonic degree, in the same order as the saved rows, built by
	 * updateValueList. Bar index i in the chart maps straight to valueList index i.
	 */
	protected List<KeyValueEntry> valueList = new ArrayList<>();
	/**
	 * Table order: 1 keeps degree order, 2 sorts with HarmonicSaveDataDetailComparator.
	 * updateDataList clamps any other value back to 1.
	 */
	protected int sortMode = 1;

	/**
	 * Waveform points, x-axis labels and value bounds used by the line chart in updateChart. They
	 * start empty and at zero, so with equal bounds the line chart's y axis is left as configured.
	 */
	protected List<Entry> waveEntryList = new ArrayList<>();
	protected List<String> waveLabelList = new ArrayList<>();
	protected BigDecimal maxWaveValue = new BigDecimal(0);
	protected BigDecimal minWaveValue = new BigDecimal(0);

	protected TextView dataBarTextView = null;
	protected BarChart dataBarChart = null;

	protected TextView dataLineTextView = null;
	protected LineChart dataLineChart = null;
	/**
	 * Vertical marker lines drawn on the waveform chart's x axis. updateChart recolours them light
	 * grey each time it adds them.
	 */
	protected List<LimitLine> lineList = null;
	protected DynamicListView valueListView = null;

	protected TextView harmonicDegreeTextView = null;
	protected TextView harmonicValueTitleTextView = null;
	protected TextView harmonicValueTextView = null;
	protected TextView harmonicThdfTextView = null;
	protected TextView harmonicThdrTextView = null;

	protected boolean isCanceled = false;

	protected LocationUpdateManager mLocationUpdateManager = null;
	protected Location location = null;

	/**
	 * Harmonic display settings. initFirst replaces this default with HarmonicUtil's stored
	 * defaults, and the settings screen's result replaces it again.
	 */
	protected FenvaDorDAO settings = new FenvaDorDAO();

	/**
	 * Bar chart maximum from the last updateChart run. Starting at -1 makes the first comparison
	 * differ, so the first draw always refits.
	 */
	private float lastChartMax = -1;
	/**
	 * Range from the last updateChart run; a change forces both charts to refit. It is kept
	 * non-null so equals can be called on it.
	 */
	protected String lastRange = "";

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When the activity is already finishing after the superclass setup, the rest of the setup
		// is skipped.
		if (isFinishing()) {
			return;
		}

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// If DeviceManager cannot be built, the exception is swallowed and deviceManager stays
		// null.
		try {
			deviceManager = new DeviceManager(getApplicationContext());
		} catch (Exception e) {

		}

		// Layout height is still zero at this point, so setViewStatus only records the mode here.
		// The visibility changes happen on later calls, such as from the expand button.
		setViewStatus(HarmonicUtil.VIEW_STATUS_LIST_AND_GRAPH);
		initBleManager();
	}

	@Override
	protected void initActivityResultLauncher() {
		// Registers the launcher for the settings screen under REQUEST_HARMONIC_SETTINGS.
		// onOptionsItemSelected looks it up by the same code.
		activityResultLauncherMap.put(AppUtil.REQUEST_HARMONIC_SETTINGS, getActivityResultLauncher(AppUtil.REQUEST_HARMONIC_SETTINGS));
	}

	@Override
	protected boolean initFirst() {
		// Starts from the stored harmonic defaults but clears the waveform display flag. The
		// waveform chart therefore stays hidden unless the settings screen turns it on again.
		settings = HarmonicUtil.getDefaultSettings(getApplicationContext());
		settings.set("show_type_wave", "");
		return true;
	}

	public void onResume() {
		super.onResume();

		// Location updates run only while the activity is resumed and Play Services is available.
		// The manager is created once and reused across resumes, and dropped when Play Services is
		// unavailable.
		if (AppUtil.isGooglePlayServicesAvailable(this, false)) {
			if (debug > 2) {
				Log.v("HOGE", "isGooglePlayServicesAvailable is true");
			}

			if (mLocationUpdateManager == null) {
				mLocationUpdateManager = new LocationUpdateManager(this, this);
			}
			mLocationUpdateManager.startLocationUpdates();

		} else {
			mLocationUpdateManager = null;

			if (debug > 2) {
				Log.v("HOGE", "isGooglePlayServicesAvailable is false");
			}
		}
	}

	public void onPause() {
		super.onPause();

		// Stops the updates started in onResume. When Play Services was unavailable the manager is
		// null and nothing is stopped.
		if (mLocationUpdateManager != null) {
			mLocationUpdateManager.stopLocationUpdates();
		}
	}

	protected boolean initActionBar() {
		// Uses the shared action bar and makes its back arrow visible; the home item handled below
		// finishes the activity.
		AppUtil.initActionBar(this, null).getCustomView().findViewById(R.id.ActionBarBackImageView).setVisibility(View.VISIBLE);

		return true;
	}

	protected void setViewStatus(int viewStatus) {
		this.viewStatus = viewStatus;

		View linearLayout = findViewById(R.id.FunctionHarmonicLinearLayout);

		// Zero height means the layout has not been measured yet. Only the mode is stored, and
		// expandImageButton and valueListView may still be null at this point.
		if (linearLayout.getHeight() == 0) {
			return;
		}

		Log.v("HOGE", "valueListView=" + valueListView);

		switch (viewStatus) {

			case HarmonicUtil.VIEW_STATUS_LIST_AND_GRAPH:
				findViewById(R.id.HarmonicDataListLinearLayout).setVisibility(View.VISIBLE);
				findViewById(R.id.HarmonicChartLinearLayout).setVisibility(View.VISIBLE);
				expandImageButton.setImageResource(R.drawable.abc_ic_ab_up_holo_light);
				findViewById(R.id.SortButton).setEnabled(true);
				break;
			case HarmonicUtil.VIEW_STATUS_GRAPH_ONLY:
				findViewById(R.id.HarmonicDataListLinearLayout).setVisibility(View.GONE);
				findViewById(R.id.HarmonicChartLinearLayout).setVisibility(View.VISIBLE);
				expandImageButton.setImageResource(R.drawable.abc_ic_ab_down_holo_light);
				findViewById(R.id.SortButton).setEnabled(false);
				break;
			case HarmonicUtil.VIEW_STATUS_LIST_ONLY:
				// Gives the list zero height with weight 1 so it stretches over the space the
				// hidden chart area leaves.
				ViewGroup.LayoutParams lp = valueListView.getLayoutParams();
				lp.height = 0;
				if (lp instanceof LinearLayout.LayoutParams) {
					((LinearLayout.LayoutParams) lp).weight = 1;
				}
				valueListView.setLayoutParams(lp);
				findViewById(R.id.HarmonicDataListLinearLayout).setVisibility(View.VISIBLE);
				findViewById(R.id.HarmonicChartLinearLayout).setVisibility(View.GONE);
				expandImageButton.setImageResource(R.drawable.abc_ic_ab_up_holo_light);
				findViewById(R.id.SortButton).setEnabled(true);
				break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates the harmonic menu before the superclass adds its own items.
		initMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}

	protected void initMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.function_harmonic, menu);
		mMenu = menu;
		// Logging is a live-measurement feature, so its item is hidden in this saved-data viewer.
		menu.findItem(R.id.FunctionHarmonicLoggingMenuItem).setVisible(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();

		if (id == android.R.id.home) {
			finish();
			return true;
		} else if (id == R.id.FunctionHarmonicSettingsMenuItem) {
			// Opens the settings screen with the current settings and referrer. The launcher
			// registered for REQUEST_HARMONIC_SETTINGS delivers the result to onMyActivityResult.
			Intent intent = new Intent(getApplicationContext(), HarmonicSettingsActivity.class);
			intent.putExtra("EXTRA_REFERRER", referrer);
			intent.putExtra("EXTRA_DATA", settings);
			activityResultLauncherMap.get(AppUtil.REQUEST_HARMONIC_SETTINGS).launch(intent);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	protected void onClickSaveButton() {
		saveData();
	}

	/**
	 * Sets up measurementData and resultDataEntry from the intent and maps the entry's "show" code
	 * into settings. It returns false, presumably to abort setup, when there is no parsable entry
	 * and the referrer is not "function_harmonic".
	 */
	protected boolean initMeasurementData() {

		super.initMeasurementData();

		// Without stored measurement data, a fresh record of type "harmonic" is created. Otherwise
		// the type is taken from the existing record.
		if (measurementData == null) {

			measurementData = new MeasurementData();
			measurementData.setMeasurementDataManager(MeasurementDataManager.createMeasurementDataManager(this));

			dataType = "harmonic";

			measurementData.put("type", dataType);
		} else {
			dataType = measurementData.getType();
		}

		Intent intent = getIntent();
		if (intent != null) {

			referrer = intent.getStringExtra("EXTRA_REFERRER");

			deviceEntry = intent.getParcelableExtra("EXTRA_DEVICE");
			if (deviceEntry != null) {
				try {
					// Merges the device's key/value option text into its optionMap before building
					// the management key. Any parse failure leaves deviceManagementKey null.
					deviceEntry.optionMap.putAll(AppUtil.text2map(deviceEntry.optionText));
					deviceManagementKey = BluetoothLeManager.createManagementKey(deviceEntry.optionMap);
				} catch (Exception e) {

				}
			}

			resultDataEntry = intent.getParcelableExtra("EXTRA_ENTRY");
			// Parses the entry's JSON option text into its optionMap. Any exception, including a
			// missing EXTRA_ENTRY, sets resultDataEntry to null so the fallback below decides.
			try {
				resultDataEntry.optionMap.putAll(AppUtil.text2json2map(resultDataEntry.optionText));
			} catch (Exception e) {
				resultDataEntry = null;
			}
		}

		Log.v("HOGE", "resultDataEntry=" + resultDataEntry);

		if (resultDataEntry == null) {
			if (!"function_harmonic".equals(referrer)) {
				return false;
			}

			// From the harmonic function screen without a result, a blank entry with 30 rows is
			// built. The rows are degrees 1 to 30 with empty content, value and unit, which passes
			// initView's 30-row check.
			resultDataEntry = new KeyValueEntry("", "");

			List<Map<String, ?>> lists = new ArrayList<>();
			for (int i = 0; i < 30; i++) {
				Map<String, String> map = new HashMap<>();
				map.put("degree", String.valueOf(i + 1));
				map.put("content", "");
				map.put("value", "");
				map.put("unit", "");
				lists.add(map);
			}

			resultDataEntry.optionMap.put("lists", lists);

			String show = (String) resultDataEntry.optionMap.get("show");

			// "show" codes: 0 is level/linear, 1 is level/log, 2 is content/linear and 3 is
			// content/log. Any other value leaves target_type and y_axis_type as they are in
			// settings.
			if ("0".equals(show)) {
				settings.put("target_type", "level");
				settings.put("y_axis_type", "linear");
			} else if ("1".equals(show)) {
				settings.put("target_type", "level");
				settings.put("y_axis_type", "log");
			} else if ("2".equals(show)) {
				settings.put("target_type", "content");
				settings.put("y_axis_type", "linear");
			} else if ("3".equals(show)) {
				settings.put("target_type", "content");
				settings.put("y_axis_type", "log");
			}
		} else {
			String show = (String) resultDataEntry.optionMap.get("show");

			if ("0".equals(show)) {
				settings.put("target_type", "level");
				settings.put("y_axis_type", "linear");
			} else if ("1".equals(show)) {
				settings.put("target_type", "level");
				settings.put("y_axis_type", "log");
			} else if ("2".equals(show)) {
				settings.put("target_type", "content");
				settings.put("y_axis_type", "linear");
			} else if ("3".equals(show)) {
				settings.put("target_type", "content");
				settings.put("y_axis_type", "log");
			}
		}

		Log.v("HOGE", "resultDataEntry.optionMap=" + resultDataEntry.optionMap);

		// Makes sure the table shows at least one column: level is switched on when neither level
		// nor content is set to "yes".
		if (!"yes".equals(settings.get("list_value_type_level")) &&
				!"yes".equals(settings.get("list_value_type_content"))) {
			settings.put("list_value_type_level", "yes");
		}

		// Makes sure at least one chart is shown: the harmonic bar chart is switched on when
		// neither it nor the waveform is "yes".
		if (!"yes".equals(settings.get("show_type_harmonic")) &&
				!"yes".equals(settings.get("show_type_wave"))) {
			settings.put("show_type_harmonic", "yes");
		}

		return true;
	}

	/**
	 * Rebuilds valueList from the saved rows, keyed by degree. Parsed numbers are cached in
	 * optionMap under "$value<...>" and "$content<...>" so updateChart does not parse them again.
	 */
	protected void updateValueList(List<Map<String, ?>> lists) {
		valueList.clear();

		for (int i = 0; i < lists.size(); i++) {
			Map<String, ?> map = lists.get(i);

			String value = (String) map.get("value");
			if (value == null) {
				value = "";
			}

			String unit = (String) map.get("unit");
			if (unit == null) {
				unit = "";
			}

			String content = (String) map.get("content");
			if (content == null) {
				content = "";
			}

			// Missing or non-numeric value and content become zero. For example, a value of ""
			// plots as a 0 bar while value_text shows just the unit.
			BigDecimal valueBigDecimal = AppUtil.getBigDecimal(value, BigDecimal.ZERO);
			BigDecimal contentBigDecimal = AppUtil.getBigDecimal(content, BigDecimal.ZERO);

			// The entry's value is the raw "value" object from the map, which may be null.
			// value_text, built from the null-safe copy, is what gets displayed.
			KeyValueEntry entry = new KeyValueEntry((String) map.get("degree"), (String) map.get("value"));
			entry.optionMap.putAll(map);
			entry.optionMap.put("value_text", value + unit);
			entry.optionMap.put("content_text", HarmonicUtil.getContentText((String) map.get("content"), true));
			entry.optionMap.put("$value<Float>", valueBigDecimal.floatValue());
			entry.optionMap.put("$value<BigDecimal>", valueBigDecimal);
			entry.optionMap.put("$content<Float>", contentBigDecimal.floatValue());
			entry.optionMap.put("$content<BigDecimal>", contentBigDecimal);

			valueList.add(entry);
		}
	}

	/**
	 * Builds the screen from resultDataEntry and returns false unless "lists" has exactly 30 rows.
	 * Afterwards the header labels, table and charts are all populated, and updateChart is called
	 * with a full refit.
	 */
	protected boolean initView() {

		final List<Map<String, ?>> lists = (List<Map<String, ?>>) resultDataEntry.optionMap.get("lists");

		Log.v("HOGE", "initView : lists = " + lists);

		if (lists == null || lists.size() != 30) {
			return false;
		}

		updateValueList(lists);

		findViewById(R.id.GroupImageView).setVisibility(View.GONE);

		deviceSignalStrengthImageView = (ImageView) findViewById(R.id.DeviceSignalStrengthImageView);
		deviceTitleTextView = (TextView) findViewById(R.id.DeviceTitleTextView);
		deviceBatteryStrengthImageView = (ImageView) findViewById(R.id.DeviceBatteryStrengthImageView);
		deviceSegmentFlowLayout = (FlowLayout) findViewById(R.id.DeviceSegmentFlowLayout);

		harmonicThdfTextView = (TextView) findViewById(R.id.HarmonicThdfTextView);
		harmonicThdrTextView = (TextView) findViewById(R.id.HarmonicThdrTextView);

		// A saved result has no live signal or battery reading, so both icons are blank spacers in
		// either branch. Only the title source differs.
		if (deviceEntry == null) {
			deviceSignalStrengthImageView.setImageResource(R.drawable.spacer_32_32);
			deviceTitleTextView.setText((String) measurementData.get("harmonic_instrument"));
			deviceBatteryStrengthImageView.setImageResource(R.drawable.spacer_32_32);
		} else {
			deviceSignalStrengthImageView.setImageResource(R.drawable.spacer_32_32);
			deviceTitleTextView.setText(deviceEntry.value);
			deviceBatteryStrengthImageView.setImageResource(R.drawable.spacer_32_32);
		}

		// The frequency and range buttons are disabled in this viewer. Their click handlers stay
		// wired for the case where they are enabled.
		findViewById(R.id.HarmonicFrequencyButton).setEnabled(false);
		findViewById(R.id.HarmonicFrequencyButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				String title = getResources().getString(R.string.function_harmonic_frequency_label);

				List<KeyValueEntry> entryList = new ArrayList<>();

				KeyValueEntry autoEntry = new KeyValueEntry("auto", getResources().getString(R.string.function_harmonic_range_auto_label));
				KeyValueEntry a50Entry = new KeyValueEntry("50", "50Hz");
				KeyValueEntry a60Entry = new KeyValueEntry("60", "60Hz");

				// Preselects the stored frequency: "50" or "60" select the matching item, and
				// anything else selects auto. The auto item is listed only when isAutoEnabled
				// returns true.
				String currentFrequency = (String) settings.get("frequency");

				if ("50".equals(currentFrequency)) {
					a50Entry.isSelected = true;
				} else if ("60".equals(currentFrequency)) {
					a60Entry.isSelected = true;
				} else {
					autoEntry.isSelected = true;
				}

				if (isAutoEnabled()) {
					entryList.add(autoEntry);
				}
				entryList.add(a50Entry);
				entryList.add(a60Entry);

				RadioGroupSelectorDialogFragment radioGroupSelectorDialogFragment = RadioGroupSelectorDialogFragment.newInstance(title, "frequency", null, entryList, null);
				radioGroupSelectorDialogFragment.show(getSupportFragmentManager(), "RadioGruopSelectorDialogFragment");
			}
		});

		harmonicFrequencyTextView = (TextView) findViewById(R.id.HarmonicFrequencyTextView);

		// Shows the saved frequency. Anything other than "50" or "60", including null, is shown
		// and stored in settings as "auto".
		String frequency = (String) resultDataEntry.optionMap.get("frequency");

		if ("50".equals(frequency)) {
			harmonicFrequencyTextView.setText("50Hz");
		} else if ("60".equals(frequency)) {
			harmonicFrequencyTextView.setText("60Hz");
		} else {
			harmonicFrequencyTextView.setText(R.string.function_harmonic_range_auto_label);
			frequency = "auto";
		}

		settings.put("frequency", frequency);

		findViewById(R.id.HarmonicRangeAndModeButton).setEnabled(false);
		findViewById(R.id.HarmonicRangeAndModeButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				showRangeSelectorDialog();
			}
		});

		String range = (String) resultDataEntry.optionMap.get("range");

		harmonicRangeTextView = (TextView) findViewById(R.id.HarmonicRangeTextView);
		harmonicModeImageView = (ImageView) findViewById(R.id.HarmonicModeImageView);

		// Builds the mode label with its range in brackets. The five fixed ranges map to their own
		// labels; "-" shows the general mode label with no icon change; any other value, including
		// null, is shown as auto current and stored as "auto".
		StringBuilder sb = new StringBuilder();
		if ("6000A".equals(range)) {
			sb.append(getResources().getString(R.string.function_harmonic_mode_aca_abbr_label));
			sb.append("(");
			sb.append(getResources().getString(R.string.function_harmonic_range_6000a_label));
			sb.append(")");

			harmonicModeImageView.setImageResource(R.drawable.function_harmonic_mode_aca);
		} else if ("600.0A".equals(range)) {
			sb.append(getResources().getString(R.string.function_harmonic_mode_aca_abbr_label));
			sb.append("(");
			sb.append(getResources().getString(R.string.function_harmonic_range_600a_label));
			sb.append(")");

			harmonicModeImageView.setImageResource(R.drawable.function_harmonic_mode_aca);
		} else if ("60.00A".equals(range)) {
			sb.append(getResources().getString(R.string.function_harmonic_mode_aca_abbr_label));
			sb.append("(");
			sb.append(getResources().getString(R.string.function_harmonic_range_60a_label));
			sb.append(")");

			harmonicModeImageView.setImageResource(R.drawable.function_harmonic_mode_aca);
		} else if ("6.000A".equals(range)) {
			sb.append(getResources().getString(R.string.function_harmonic_mode_aca_abbr_label));
			sb.append("(");
			sb.append(getResources().getString(R.string.function_harmonic_range_6a_label));
			sb.append(")");

			harmonicModeImageView.setImageResource(R.drawable.function_harmonic_mode_aca);
		} else if ("600.0V".equals(range)) {
			sb.append(getResources().getString(R.string.function_harmonic_mode_acv_abbr_label));
			sb.append("(");
			sb.append(getResources().getString(R.string.function_harmonic_range_600v_label));
			sb.append(")");

			harmonicModeImageView.setImageResource(R.drawable.function_harmonic_mode_acv);
		} else if (!"-".equals(range)) {
			sb.append(getResources().getString(R.string.function_harmonic_mode_aca_abbr_label));
			sb.append("(");
			sb.append(getResources().getString(R.string.function_harmonic_range_auto_label));
			sb.append(")");

			harmonicModeImageView.setImageResource(R.drawable.function_harmonic_mode_aca);
			range = "auto";
		} else {
			sb.append(getString(R.string.function_harmonic_mode_general_label));
		}
		harmonicRangeTextView.setText(sb.toString());

		settings.set("range", range);

		// THD-F and THD-R are formatted with the same helper as the per-degree content text.
		harmonicThdfTextView.setText(HarmonicUtil.getContentText((String) resultDataEntry.optionMap.get("thdf"), true));
		harmonicThdrTextView.setText(HarmonicUtil.getContentText((String) resultDataEntry.optionMap.get("thdr"), true));

		findViewById(R.id.SortButton).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(final View v) {

						// updateDataList clamps to 1..2, so each press switches between degree
						// order (1) and sorted order (2).
						updateDataList(sortMode + 1);
					}
				}
		);

		findViewById(R.id.SegmentDividerView).setVisibility(View.GONE);
		findViewById(R.id.SegmentLinearLayout).setVisibility(View.GONE);
		findViewById(R.id.DeviceDataListLinearLayout).setVisibility(View.GONE);

		valueListView = (DynamicListView) findViewById(R.id.HarmonicValueListView);
		valueListView.setDragEnabled(false);
		// Both adapters start with their own empty lists; updateDataList fills one of them and
		// attaches it.
		valueList1Adapter = new HarmonicDataListAdapter(this, R.layout.function_harmonic_data_view, new ArrayList<KeyValueEntry>(), this);
		valueList3Adapter = new HarmonicDataList3Adapter(this, R.layout.function_harmonic_data_view3, new ArrayList<KeyValueEntry>(), this);

		valueListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		updateDataList(sortMode);

		expandImageButton = (ImageButton) findViewById(R.id.ExpandImageButton);
		expandImageButton.setOnTouchListener(
				new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Acts on ACTION_DOWN only and consumes every event, so a single press
						// advances the view mode exactly once.
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							switch (viewStatus) {
								case HarmonicUtil.VIEW_STATUS_LIST_AND_GRAPH:
									setViewStatus(HarmonicUtil.VIEW_STATUS_GRAPH_ONLY);
									break;
								case HarmonicUtil.VIEW_STATUS_GRAPH_ONLY:
									setViewStatus(HarmonicUtil.VIEW_STATUS_LIST_ONLY);
									break;
								case HarmonicUtil.VIEW_STATUS_LIST_ONLY:
									setViewStatus(HarmonicUtil.VIEW_STATUS_LIST_AND_GRAPH);
									break;
							}
						}
						return true;
					}
				}
		);

		dataBarTextView = (TextView) findViewById(R.id.DataBarTextView);

		dataBarChart = (BarChart) findViewById(R.id.DataBarChart);
		HarmonicUtil.initChart(dataBarChart);
		AppUtil.initChartGestureListener(dataBarChart, "");

		XAxis xAxisBarChart = dataBarChart.getXAxis();
		// Asks for up to 15 x-axis labels, about one for every second of the 30 degrees.
		xAxisBarChart.setLabelCount(15);

		xAxisBarChart.setValueFormatter(AppUtil.getChartXAxisValueFormat());
		xAxisBarChart.setGranularityEnabled(true);
		xAxisBarChart.setDrawGridLines(false);

		dataLineTextView = (TextView) findViewById(R.id.DataLineTextView);
		// Placeholder unit label; updateChart replaces it with the bar chart's unit label whenever
		// the waveform is shown.
		dataLineTextView.setText("[A]");

		dataLineChart = (LineChart) findViewById(R.id.DataLineChart);

		lineList = new ArrayList<>();

		HarmonicUtil.initChart(dataLineChart);
		AppUtil.initChartGestureListener(dataLineChart, "");

		harmonicDegreeTextView = (TextView) findViewById(R.id.HarmonicDegreeTextView);
		harmonicValueTitleTextView = (TextView) findViewById(R.id.HarmonicValueTitleTextView);
		harmonicValueTextView = (TextView) findViewById(R.id.HarmonicValueTextView);

		// A THD-F reading of "OVER" tints the THD and chart areas with the warning background. Any
		// other value clears the tint.
		if ("OVER".equals(resultDataEntry.optionMap.get("thdf"))) {
			findViewById(R.id.HarmonicThdLinearLayout).setBackgroundColor(ContextCompat.getColor(this, R.color.bg_color_1));
			findViewById(R.id.HarmonicChartLinearLayout).setBackgroundColor(ContextCompat.getColor(this, R.color.bg_color_1));

		} else {
			findViewById(R.id.HarmonicThdLinearLayout).setBackgroundColor(Color.TRANSPARENT);
			findViewById(R.id.HarmonicChartLinearLayout).setBackgroundColor(Color.TRANSPARENT);
		}

		// Initial draw with a forced fit-to-screen.
		updateChart(true);

		return true;
	}

	protected boolean initButtonAction() {

		// Hides the hold, measure, logging and data controls. Only the Save button remains active
		// in this viewer.
		findViewById(R.id.HarmonicHoldFrameLayout).setVisibility(View.GONE);
		findViewById(R.id.MeasureButton).setVisibility(View.GONE);

		View saveButton = findViewById(R.id.SaveButton);

		if (saveButton != null) {
			saveButton.setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(final View v) {
							onClickSaveButton();
						}
					}
			);
		}

		findViewById(R.id.LoggingStartButton).setVisibility(View.GONE);
		findViewById(R.id.LoggingStopButton).setVisibility(View.GONE);
		findViewById(R.id.HarmonicDataButton).setVisibility(View.GONE);
		return true;
	}

	/**
	 * Range selection hook. It does nothing here, and its button is disabled in initView.
	 */
	protected void showRangeSelectorDialog() {
	}

	/**
	 * Returning true makes updateChart use the saved entry's range instead of loggingHoldRange.
	 */
	protected boolean isValidUpdateView() {
		return true;
	}

	/**
	 * Redraws the bar chart and, when enabled, the waveform chart from valueList and settings.
	 * With isFitScreen false, zoom is kept unless the bar axis maximum or the range changed since
	 * the last call.
	 */
	protected void updateChart(boolean isFitScreen) {
		String range = (String) resultDataEntry.optionMap.get("range");

		if (!isValidUpdateView()) {
			range = loggingHoldRange;
		}

		KeyValueEntry deviceEntry = this.deviceEntry;
		boolean isRemoteDevice;
		// A remote device is detected from the model name, read from the device entry if present
		// and otherwise from the saved measurement data. Only local devices use "glabel".
		if (deviceEntry == null) {
			isRemoteDevice = HarmonicUtil.isRemoteDevice((String) measurementData.get("harmonic_model"));
		} else {
			isRemoteDevice = HarmonicUtil.isRemoteDevice((String) deviceEntry.optionMap.get("model"));
		}

		String unitLabel;

		if ("yes".equals(settings.get("show_type_harmonic"))) {
			findViewById(R.id.HarmonicBarChartLinearLayout).setVisibility(View.VISIBLE);

			List<BarEntry> barEntryList = new ArrayList<>();
			List<IBarDataSet> dataSets = new ArrayList<>();

			List<String> barLabels = new ArrayList<>();
			int barListCount = valueList.size();

			// scale factor for log values, log axis label interval, log axis maximum and linear axis maximum
			BigDecimal barFactor;
			float barInterval = 0.01f;
			float barValueMax;
			float barMax;

			// Content ratio is plotted against a fixed 0–100 % linear axis, and a 5-decade log
			// axis with factor 1000. For example, 5.0 % becomes log10(5000) − 1 ≈ 2.70.
			if ("content".equals(settings.get("target_type"))) {
				barFactor = new BigDecimal(1000);
				barValueMax = 5.0f;
				barMax = 100.0f;
			} else {
				// For level values, each fixed range sets the log scale factor, the log label
				// interval and the linear maximum. Unknown ranges, including "auto", fall back to
				// the 6000 A scale.
				if ("600.0A".equals(range)) {
					barFactor = new BigDecimal(100);
					barMax = 600.0f;
					barInterval = 0.1f;
				} else if ("60.00A".equals(range)) {
					barFactor = new BigDecimal(1000);
					barMax = 60.0f;
				} else if ("6.000A".equals(range)) {
					barFactor = new BigDecimal(10000);
					barMax = 6.0f;
					barInterval = 0.001f;
				} else if ("600.0V".equals(range)) {
					barFactor = new BigDecimal(100);
					barMax = 600.0f;
					barInterval = 0.1f;
				} else {
					barFactor = new BigDecimal(10);
					barMax = 6000.0f;
					barInterval = 1.0f;
				}

				if (!isRemoteDevice) {
					// A non-zero "glabel" overrides the range scale with its own maximum. The
					// factor and interval are derived from its order of magnitude: glabel 60 gives
					// 600, bar10 = 10², interval 0.01 and factor 1000, the same as the 60.00 A
					// range. glabel 0.05 gives 0.50 with scale 2, bar10 = 0.01, interval 0.000001
					// and factor 10,000,000.
					BigDecimal glabel = AppUtil.getBigDecimal((String) resultDataEntry.optionMap.get("glabel"), BigDecimal.ZERO);

					if (AppUtil.isZero(glabel)) {
						// none
					} else {
						BigDecimal bigDecimal = glabel.multiply(new BigDecimal("10"));

						BigDecimal bar10 = BigDecimal.ONE;
						if (bigDecimal.compareTo(BigDecimal.ONE) < 0) {
							int scale = bigDecimal.scale();

							bar10 = new BigDecimal("10").pow(scale);

							bar10 = new BigDecimal("1").divide(bar10, 16, RoundingMode.FLOOR);
						} else {
							String strValue = String.valueOf(bigDecimal.intValue());

							bar10 = new BigDecimal("10").pow(strValue.length() - 1);
						}

						barInterval = bar10.divide(new BigDecimal("10000"), 16, RoundingMode.FLOOR).floatValue();
						barMax = glabel.floatValue();
						barFactor = new BigDecimal("100000").divide(bar10, 16, RoundingMode.FLOOR);
					}
				}

				// Level values get a 4-decade log axis, so the log chart runs from 0 to 4.
				barValueMax = 4.0f;
			}

			String unit = null;

			for (int i = 0; i < barListCount; i++) {
				KeyValueEntry entry = valueList.get(i);

				if ("content".equals(settings.get("target_type"))) {
					if ("log".equals(settings.get("y_axis_type"))) {
						BigDecimal bigDecimal = (BigDecimal) entry.optionMap.get("$content<BigDecimal>");
						bigDecimal = bigDecimal.multiply(barFactor);
						// Log bars plot log10(value × factor) − 1. For example, 1.23 A on the
						// 60.00 A range becomes log10(1230) − 1 ≈ 2.09. The bar keeps the
						// formatted text as its data for the marker.
						float logVal = (float) Math.log10(bigDecimal.floatValue()) - 1;
						Log.v("HOGE", "log [" + i + "] = " + bigDecimal.toPlainString() + " : " + logVal + " : " + entry.optionMap.get("content_text"));
						barEntryList.add(new BarEntry(i, logVal, entry.optionMap.get("content_text")));
					} else {
						float dataVal = (Float) entry.optionMap.get("$content<Float>");
						barEntryList.add(new BarEntry(i, dataVal, entry.optionMap.get("content_text")));
					}
				} else {
					if ("log".equals(settings.get("y_axis_type"))) {
						BigDecimal bigDecimal = (BigDecimal) entry.optionMap.get("$value<BigDecimal>");
						bigDecimal = bigDecimal.multiply(barFactor);
						float logVal = (float) Math.log10(bigDecimal.floatValue()) - 1;
						Log.v("HOGE", "log [" + i + "] = " + bigDecimal.toPlainString() + " : " + logVal + " : " + entry.optionMap.get("value_text"));
						barEntryList.add(new BarEntry(i, logVal, entry.optionMap.get("value_text")));
					} else {
						float dataVal = (Float) entry.optionMap.get("$value<Float>");
						barEntryList.add(new BarEntry(i, dataVal, entry.optionMap.get("value_text")));
					}
				}

				// The degree numbers are used as stack labels; the first non-null row unit becomes
				// the axis unit.
				barLabels.add(entry.key);

				if (unit == null) {
					unit = (String) entry.optionMap.get("unit");
				}
			}

			// Content is always shown in %. Level shows "[unit]" when a unit exists, and this
			// label is reused as the waveform chart's unit label.
			unitLabel = "";
			if ("content".equals(settings.get("target_type"))) {
				dataBarTextView.setText("%");
			} else {
				if (FenvaDorUtil.isNullOrNone(unit)) {
					dataBarTextView.setText("");
					unitLabel = "";
				} else {
					dataBarTextView.setText("[" + unit + "]");
					unitLabel = "[" + unit + "]";
				}
			}

			String label = "";
			if ("content".equals(settings.get("target_type"))) {
				label = getResources().getString(R.string.function_harmonic_content_label);
			} else {
				label = getResources().getString(R.string.function_harmonic_level_label);
			}

			BarDataSet set = new BarDataSet(barEntryList, label);
			set.setColors(new int[]{ContextCompat.getColor(this, R.color.app_bg_color)});
			set.setDrawValues(false);
			set.setStackLabels(barLabels.toArray(new String[]{}));
			dataSets.add(set);

			findViewById(R.id.DataBarMarkerView).setVisibility(View.INVISIBLE);

			BarData data = new BarData(dataSets);

			YAxis yAxisBarChart = dataBarChart.getAxisLeft();

			// The log axis runs from 0 to the decade count with one label per decade, formatted
			// using barInterval. The linear axis runs from 0 to barMax with 6 labels. barValueMax
			// then takes the linear maximum so a change of scale is noticed below.
			if ("log".equals(settings.get("y_axis_type"))) {
				yAxisBarChart.setAxisMaximum(barValueMax);
				yAxisBarChart.setAxisMinimum(0);
				yAxisBarChart.setLabelCount((int) barValueMax, false);
				yAxisBarChart.setValueFormatter(AppUtil.getChartYAxisLogValueFormat(barInterval));

				data.setValueFormatter(AppUtil.getChartValueFormat());
			} else {
				yAxisBarChart.setAxisMaximum(barMax);
				yAxisBarChart.setAxisMinimum(0);
				yAxisBarChart.setLabelCount(6, false);
				yAxisBarChart.setValueFormatter(AppUtil.getChartYAxisValueFormat());

				data.setValueFormatter(AppUtil.getChartValueFormat());

				barValueMax = barMax;
			}
			dataBarChart.setData(data);

			// Clears any old highlight so the marker panel, hidden just above, matches the chart.
			dataBarChart.highlightValues(null);
			dataBarChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
				@Override
				public void onValueSelected(Entry e, Highlight h) {
					// Bars are at x = 0..29, so the rounded x is the valueList index. Out-of-range
					// indexes hide the marker.
					int idx = Math.round(e.getX());

					if (debug > 2) {
						Log.v("HOGE", "onValueSelected(" + e + ", " + h + ") : " + idx);
					}

					KeyValueEntry entry = getKeyValueEntry(idx);
					if (entry == null) {
						findViewById(R.id.DataBarMarkerView).setVisibility(View.INVISIBLE);
					} else {
						findViewById(R.id.DataBarMarkerView).setVisibility(View.VISIBLE);

						harmonicDegreeTextView.setText(entry.key);

						if ("content".equals(settings.get("target_type"))) {
							harmonicValueTitleTextView.setText(R.string.function_harmonic_content_label);
							harmonicValueTextView.setText((String) entry.optionMap.get("content_text"));
						} else {
							harmonicValueTitleTextView.setText(R.string.function_harmonic_level_label);
							harmonicValueTextView.setText((String) entry.optionMap.get("value_text"));
						}
					}
				}

				@Override
				public void onNothingSelected() {
					findViewById(R.id.DataBarMarkerView).setVisibility(View.INVISIBLE);
				}
			});

			dataBarChart.notifyDataSetChanged();

			// Refits when asked, when the axis maximum changed (for example a switch between log
			// and linear), or when the range changed. Otherwise the current zoom is kept.
			if (isFitScreen || lastChartMax != barValueMax || !lastRange.equals(range)) {
				dataBarChart.fitScreen();
			}

			dataBarChart.invalidate();
			lastChartMax = barValueMax;
		} else {
			findViewById(R.id.HarmonicBarChartLinearLayout).setVisibility(View.GONE);
			unitLabel = "";
		}

		if ("yes".equals(settings.get("show_type_wave"))) {

			findViewById(R.id.HarmonicLineChartLinearLayout).setVisibility(View.VISIBLE);

			dataLineTextView.setText(unitLabel);

			List<ILineDataSet> dataSets = new ArrayList<>();

			String label = getResources().getString(R.string.function_harmonic_settings_show_type_wave);

			LineDataSet set = new LineDataSet(waveEntryList, label);
			set.setLineWidth(2.5f);
			set.setCircleRadius(4f);
			int color = ContextCompat.getColor(this, R.color.app_bg_color);
			set.setColor(color);
			set.setCircleColor(color);
			set.setDrawValues(false);
			set.setDrawCircles(false);
			dataSets.add(set);

			LineData data = new LineData(dataSets);

			XAxis xAxisLineChart = dataLineChart.getXAxis();
			xAxisLineChart.setGranularityEnabled(true);
			xAxisLineChart.setPosition(XAxis.XAxisPosition.BOTTOM);
			// Waveform x labels are looked up by point index in waveLabelList.
			xAxisLineChart.setValueFormatter(new IndexAxisValueFormatter(waveLabelList));
			xAxisLineChart.setAvoidFirstLastClipping(true);

			xAxisLineChart.setDrawGridLines(false);
			xAxisLineChart.setDrawAxisLine(true);

			// Limit lines are removed and added again on every redraw, so each is added once no
			// matter how often this runs.
			xAxisLineChart.removeAllLimitLines();
			for (int i = 0; i < lineList.size(); i++) {
				LimitLine limitLine = lineList.get(i);

				limitLine.setLineColor(Color.LTGRAY);
				xAxisLineChart.addLimitLine(limitLine);
			}

			// Pads the waveform's y range by 10 % of its span on each side. For example, −2..2
			// gives a padding of 0.4 and an axis of −2.4..2.4. Equal bounds leave the y axis
			// untouched.
			BigDecimal spanBigDecimal = maxWaveValue.subtract(minWaveValue);

			BigDecimal valueBigDecimal = spanBigDecimal.multiply(new BigDecimal("0.1"));
			BigDecimal maxBigDecimal = maxWaveValue.add(valueBigDecimal);
			BigDecimal minBigDecimal = minWaveValue.subtract(valueBigDecimal);

			if (maxBigDecimal.compareTo(minBigDecimal) == 0) {
				// none
			} else {
				YAxis yAxisLineChart = dataLineChart.getAxisLeft();

				yAxisLineChart.setAxisMaximum(maxBigDecimal.setScale(3, RoundingMode.HALF_UP).floatValue());
				yAxisLineChart.setAxisMinimum(minBigDecimal.setScale(3, RoundingMode.HALF_UP).floatValue());
				// resetAxisMinimum hands the minimum back to the chart's automatic calculation, so
				// only the maximum stays fixed.
				yAxisLineChart.resetAxisMinimum();

				yAxisLineChart.setValueFormatter(AppUtil.getChartYAxisValueFormat());
			}

			data.setValueFormatter(AppUtil.getChartValueFormat());

			dataLineChart.setData(data);
			dataLineChart.notifyDataSetChanged();

			if (isFitScreen || !lastRange.equals(range)) {
				dataLineChart.fitScreen();
			}
			dataLineChart.invalidate();
		} else {
			findViewById(R.id.HarmonicLineChartLinearLayout).setVisibility(View.GONE);
		}

		// Remembers the range for the next refit check, using "" in place of null.
		lastRange = range;
		if (lastRange == null) {
			lastRange = "";
		}
	}

	/**
	 * Copies valueList into the rows for the table, limited by the "degree_to" setting (default
	 * 30) and optionally by odd degrees. Each copy carries the list value type flags, so valueList
	 * itself is never changed.
	 */
	private List<KeyValueEntry> getTargetList(int mode) {

		List<KeyValueEntry> resultList = new ArrayList<>();

		int degreeTo = HarmonicUtil.getDegreeTo(FenvaDorUtil.s2i(String.valueOf(settings.get("degree_to")), 30));

		if ("yes".equals(settings.get("only_odd"))) {
			for (int i = 0; i < valueList.size(); i++) {
				KeyValueEntry entry = valueList.get(i);

				int degree = FenvaDorUtil.s2i(entry.key, -1);
				// Rows are in degree order, so the loop stops at the first degree above the limit.
				// A non-numeric key parses as −1 and is never above it.
				if (degree > degreeTo) {
					break;
				}

				// Keeps odd degrees only: 1, 3, 5 and so on. A degree of −1 gives remainder −1 and
				// is dropped here.
				if (degree % 2 == 1) {
					KeyValueEntry newEntry = new KeyValueEntry(entry.key, entry.value);
					newEntry.optionMap.putAll(entry.optionMap);
					newEntry.optionMap.put("list_value_type_level", settings.get("list_value_type_level"));
					newEntry.optionMap.put("list_value_type_content", settings.get("list_value_type_content"));
					resultList.add(newEntry);
				}
			}
		} else {
			for (int i = 0; i < valueList.size(); i++) {
				KeyValueEntry entry = valueList.get(i);

				int degree = FenvaDorUtil.s2i(entry.key, -1);
				if (degree > degreeTo) {
					break;
				}

				KeyValueEntry newEntry = new KeyValueEntry(entry.key, entry.value);
				newEntry.optionMap.putAll(entry.optionMap);
				newEntry.optionMap.put("list_value_type_level", settings.get("list_value_type_level"));
				newEntry.optionMap.put("list_value_type_content", settings.get("list_value_type_content"));
				resultList.add(newEntry);
			}
		}

		// sorting
		switch (mode) {
		// Mode 1 keeps degree order; any other mode sorts the copies with
		// HarmonicSaveDataDetailComparator.
		case 1:
			// none
			break;
		default:
			Collections.sort(resultList, new HarmonicSaveDataDetailComparator(mode));
			break;
		}

		return resultList;
	}

	/**
	 * Rebuilds the table for the given sort mode into one of the two adapters and attaches it to
	 * the list. Modes outside 1..2 fall back to 1, and the chosen mode is remembered in sortMode.
	 */
	protected void updateDataList(int mode) {
		if (mode < 1 || mode > 2) {
			mode = 1;
		}

		sortMode = mode;

		List<KeyValueEntry> entryList = getTargetList(mode);

		HarmonicDataListAdapter currentAdapter;

		if ("all".equals(settings.get("list_type"))) {
			currentAdapter = valueList3Adapter;

			// Three-column layout: the rows are refilled into the items list that the adapter
			// returns.
			List<KeyValueEntry> currentList = currentAdapter.getItems();
			currentList.clear();

			valueListView.setBackgroundResource(R.drawable.simple_gray_frame);

			int size = entryList.size();
			// Rows are split column-major into columns of ceil(size/3). For 30 rows the column
			// size is 10, so row 0 shows degrees 1, 11 and 21. For 16 rows the size is 6, so rows
			// 4 and 5 have no third column.
			int columnSize = (size - 1) / 3 + 1;
			int count = 0;

			// each row shows three columns: count, count + columnSize and count + columnSize * 2
			for (int i = 0; i < size; i++) {
				KeyValueEntry entry = entryList.get(count);

				KeyValueEntry newEntry = new KeyValueEntry(String.valueOf(count), String.valueOf(count));
				newEntry.optionMap.put("degree1", entry.optionMap.get("degree"));
				newEntry.optionMap.put("value1", entry.optionMap.get("value"));
				newEntry.optionMap.put("content1", entry.optionMap.get("content"));
				newEntry.optionMap.put("unit1", entry.optionMap.get("unit"));

				if (count + columnSize < size) {
					entry = entryList.get(count + columnSize);

					newEntry.optionMap.put("degree2", entry.optionMap.get("degree"));
					newEntry.optionMap.put("value2", entry.optionMap.get("value"));
					newEntry.optionMap.put("content2", entry.optionMap.get("content"));
					newEntry.optionMap.put("unit2", entry.optionMap.get("unit"));
				}

				if (count + columnSize * 2 < size) {
					entry = entryList.get(count + columnSize * 2);

					newEntry.optionMap.put("degree3", entry.optionMap.get("degree"));
					newEntry.optionMap.put("value3", entry.optionMap.get("value"));
					newEntry.optionMap.put("content3", entry.optionMap.get("content"));
					newEntry.optionMap.put("unit3", entry.optionMap.get("unit"));
				}

				newEntry.optionMap.put("list_value_type_level", settings.get("list_value_type_level"));
				newEntry.optionMap.put("list_value_type_content", settings.get("list_value_type_content"));

				currentList.add(newEntry);
				count++;

				// Together with the loop's own increment, i advances by 3, so the loop runs
				// exactly columnSize times while count walks the rows.
				i += 2;
			}
		} else {
			// Single-column layout: copies each row with the current list value type flags.
			currentAdapter = valueList1Adapter;

			List<KeyValueEntry> currentList = currentAdapter.getItems();
			currentList.clear();

			valueListView.setBackground(null);

			for (int i = 0; i < entryList.size(); i++) {
				KeyValueEntry entry = entryList.get(i);

				KeyValueEntry newEntry = new KeyValueEntry(entry.key, entry.value);
				newEntry.optionMap.putAll(entry.optionMap);
				newEntry.optionMap.put("list_value_type_level", settings.get("list_value_type_level"));
				newEntry.optionMap.put("list_value_type_content", settings.get("list_value_type_content"));

				currentList.add(newEntry);
			}
		}

		// The adapter is attached again on every call so the list reflects the refilled items.
		valueListView.setAdapter(currentAdapter);
	}

	/**
	 * Builds a waveform LineData from a comma-separated header and signed byte samples in payload
	 * starting at offset. It also sets the line chart's x labels and y range. Fields in order:
	 * range max with a leading character dropped, range min, unit, frequency, step, count, count
	 * limit, then the rest.
	 */
	public LineData getLineData(String buffer, byte[] payload, final int offset) {
		List<ILineDataSet> dataSets = new ArrayList<>();

		List<String> labelList = new ArrayList<>();
		String[] items = new String[8];

		int start = 0;
		int itemIndex = 0;

		for (int i = 0; i < buffer.length(); i++) {
			char ch = buffer.charAt(i);

			if (ch == ',') {
				items[itemIndex] = buffer.substring(start, i);
				itemIndex++;

				start = i + 1;

				// After seven commas the remainder, commas included, becomes the eighth field and
				// parsing stops.
				if (itemIndex == 7) {
					items[itemIndex] = buffer.substring(start);
					break;
				}
			}
		}

		String rangeMaxString = items[0] == null ? "" : items[0].substring(1);
		BigDecimal rangeMax = AppUtil.getBigDecimal(rangeMaxString, BigDecimal.ZERO);
		BigDecimal rangeMin = AppUtil.getBigDecimal(items[1], BigDecimal.ZERO);

		String unit = items[2];
		String frequency = items[3];
		String step = items[4];
		String countString = items[5];
		String countLimitString = items[6];
		String waveData = items[7] == null ? "" : items[7];

		// Span in ms is frequency × count / 1000, and step2 is ms per sample index. For example,
		// frequency 20 and count 1000 give 20 ms and 1.0 ms per index.
		int milliSecond = FenvaDorUtil.s2i(frequency, 0) * FenvaDorUtil.s2i(countString, 0) / 1000;
		float step2 = (float) FenvaDorUtil.s2i(frequency, 0) / milliSecond;
		int limitLength = FenvaDorUtil.s2i(countLimitString, 0) / 1;
		int count = limitLength;

		if (debug > 2) {
			Log.v("HOGE", "data : " + milliSecond + " : " + limitLength + " : " + frequency + " : " + countString + " : " + waveData.length() + " : " + step);
		}

		List<Entry> entryList = new ArrayList<>();
		try {
			StringBuilder sb = null;

			if (debug > 2) {
				sb = new StringBuilder();
			}

			// Plots at most the count limit. The loop includes both ends, so liCount + 1 samples
			// are read. Labels are spaced at least 15 % of liCount apart.
			int liCount = Math.min(milliSecond, count);
			BigDecimal stepBigDecimal = new BigDecimal(step);
			int labelLimitNo = liCount * 15 / 100;
			int labelLimitCount = 0;

			for (int i = 0; i <= liCount; i++) {
				int index = offset + i;

				// The payload byte widens to a sign-extended int, so samples range from −128 to
				// 127. Each is scaled by the step, for example −10 × 0.05 = −0.5.
				int sample = payload[index];

				if (debug > 2) {
					sb.append("[");
					sb.append(sample);
					sb.append("]");
				}

				if (sample >= 0x80) {
					sample -= 256;
				}

				float value = new BigDecimal(sample).multiply(stepBigDecimal).floatValue();

				entryList.add(new Entry(i, value, value + unit));

				// Only whole-ms positions get labels, spaced by labelLimitNo and never in the last
				// 15 %. For 20 samples at 1 ms the labels are 0, 3, 6, 9, 12, 15 and 20 ms.
				if (i == liCount) {
					labelList.add(frequency + "ms");
				} else if (i == 0) {
					labelList.add("0ms");
				} else {
					String label = String.valueOf(step2 * i);

					if (!label.contains(".") || label.endsWith(".0")) {
						if ((i - labelLimitCount) >= labelLimitNo) {
							if (i >= (liCount - labelLimitNo)) {
								labelList.add("");
							} else {
								labelList.add(FenvaDorUtil.replace(label, ".0", "") + "ms");
								labelLimitCount = i;
							}
						} else {
							labelList.add("");
						}
					} else {
						labelList.add("");
					}
				}
			}

			if (debug > 2) {
				Log.v("HOGE", "harmonic : " + sb);
			}
		} catch (Exception e) {
			labelList.clear();
			entryList.clear();
		}

		LineDataSet set = new LineDataSet(entryList, unit);
		set.setLineWidth(2.5f);
		set.setCircleRadius(4f);
		int color = ContextCompat.getColor(this, R.color.app_bg_color);
		set.setColor(color);
		set.setCircleColor(color);
		set.setDrawValues(false);
		set.setDrawCircles(false);
		dataSets.add(set);

		LineData lineData = new LineData(dataSets);

		XAxis xAxisLineChart = dataLineChart.getXAxis();
		xAxisLineChart.setGranularityEnabled(true);
		xAxisLineChart.setPosition(XAxis.XAxisPosition.BOTTOM);
		xAxisLineChart.setValueFormatter(new IndexAxisValueFormatter(labelList));
		xAxisLineChart.setAvoidFirstLastClipping(true);

		// Fixes the y range from the header when max and min differ. As in updateChart, only the
		// maximum stays fixed after the minimum is reset.
		if (rangeMax.compareTo(rangeMin) == 0) {
			// none
		} else {
			if (debug > 1) {
				Log.v("HOGE", "range : " + rangeMin.toPlainString() + " - " + rangeMax.toPlainString() + "(" + rangeMaxString + ")");
			}

			YAxis yAxisLineChart = dataLineChart.getAxisLeft();

			yAxisLineChart.setAxisMaximum(rangeMax.setScale(3, RoundingMode.HALF_UP).floatValue());
			yAxisLineChart.setAxisMinimum(rangeMin.setScale(3, RoundingMode.HALF_UP).floatValue());
			yAxisLineChart.resetAxisMinimum();

			yAxisLineChart.setValueFormatter(AppUtil.getChartYAxisValueFormat());

			if (debug > 1) {
				Log.v("HOGE", "range : " + rangeMin.setScale(3, RoundingMode.HALF_UP).floatValue() + " - " + rangeMax.setScale(3, RoundingMode.HALF_UP).floatValue() + "(" + rangeMaxString + ")");
			}
		}

		lineData.setValueFormatter(AppUtil.getChartValueFormat());

		return lineData;
	}

	/**
	 * Saves a JPEG screenshot of the whole harmonic layout into a new random folder and inserts a
	 * measurement record describing it. Returns the new record id as text, or null after a failure
	 * toast.
	 */
	public String saveImageMeasureData(final String type) {
		Calendar cal = Calendar.getInstance();

		String folder = UUID.randomUUID().toString();

		Map<String, Object> data = new HashMap<>();
		data.put("title", dataTitleEditText.getText().toString());

		String locStr;
		if (location == null) {
			locStr = "";
		} else {
			// GPS is stored as latitude, longitude and two zeros, separated by tabs. It is empty
			// when no location fix has arrived through taskCompleted.
			locStr = location.getLatitude() + "\t" + location.getLongitude() + "\t" + 0 + "\t" + 0;
		}
		data.put("gps", locStr);

		data.put("comment", "");
		data.put("tag", "");
		data.put("date", AppUtil.getDateTime(cal.getTime()));
		data.put("type", type);

		String[] modelNames = new String[1];
		String[] serials = new String[1];
		String[] instruments = new String[1];

		if (deviceEntry == null) {
			modelNames[0] = (String) measurementData.get("harmonic_model");
			serials[0] = (String) measurementData.get("harmonic_serial");
			instruments[0] = (String) measurementData.get("harmonic_instrument");
		} else {
			modelNames[0] = (String) deviceEntry.optionMap.get("model");
			serials[0] = (String) deviceEntry.optionMap.get("serial");
			instruments[0] = (String) deviceEntry.optionMap.get("instrument");
		}

		// Without an instrument name, the model and serial joined by "#" stand in for it.
		if (FenvaDorUtil.isNullOrNone(instruments[0])) {
			instruments[0] = modelNames[0] + "#" + serials[0];
		}

		data.put("model", MeasurementData.a2s(modelNames));
		data.put("serial", MeasurementData.a2s(serials));
		data.put("instrument", MeasurementData.a2s(instruments));
		data.put("folder", folder);
		data.put("co_folders", "");
		data.put("group_path", "");
		data.put("data_flag", "data");
		data.put("remarks", AppUtil.getHaaderRemarks(""));

		if (debug > 2) {
			Log.v("HOGE", "data=" + data);
		}

		File folderDir = new File(AppUtil.getDataSavePath(getApplicationContext(), folder));
		// The screenshot file is named after the current time in milliseconds, inside a per-save
		// UUID folder.
		folderDir.mkdirs();

		String fileName = System.currentTimeMillis() + ".jpg";
		File file = new File(folderDir, fileName);

		View linearLayout = findViewById(R.id.FunctionHarmonicLinearLayout);

		boolean result = FenvaDorImageUtil.screenShot(linearLayout, true, file.toString(), Bitmap.CompressFormat.JPEG, 90);

		if (debug > 1) {
			Log.v("HOGE", "screenShot=" + result);
		}

		// After the capture, the drawing cache is turned off and the lists, chart and layout mode
		// are refreshed so the screen redraws normally.
		linearLayout.setDrawingCacheEnabled(false);

		valueList1Adapter.notifyDataSetChanged();
		valueList3Adapter.notifyDataSetChanged();

		dataLineChart.invalidate();

		setViewStatus(viewStatus);

		if (result) {
			try {
				// The connection is closed in finally whether the insert and reload succeed or
				// throw. An id of −1 is treated as a failed insert.
				AppDBConnection appDBConnection = AppDBConnection.createAppDBConnection(getApplicationContext());
				long id;
				MeasurementData md;
				try {
					id = appDBConnection.insertMeasurementData(data);
					if (id == -1) throw new Exception("insertMeasurementData : " + id);

					md = appDBConnection.getMeasurementData(String.valueOf(id), true);
				} finally {
					appDBConnection.close();
				}

				if (debug > 1) {
					Log.v("HOGE", "insertMeasurementData : " + id);
				}

				// Registers the JPEG in the device's media database before the success toast.
				AppUtil.registMediaDB(getApplicationContext(), file.toString(), "image/jpeg");

				savedImageMeasureData(md);

				return String.valueOf(id);
			} catch (Exception e) {
				FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.common_image_save_failed));
				e.printStackTrace();
			}
		} else {
			FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.common_image_save_failed));
		}
		return null;
	}

	protected void savedImageMeasureData(MeasurementData measurementData) {
		FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.common_image_saved));
	}

	/**
	 * The record type is the data type with "_img" appended, for example "harmonic_img".
	 */
	public String createMeasureData() {
		return saveImageMeasureData(dataType + "_img");
	}

	public boolean saveData() {

		// The new id is only logged; saveData returns true whether or not saving succeeded.
		String id = createMeasureData();

		if (debug > 2) {
			Log.v("HOGE", "measurementId=" + id);
		}
		return true;
	}

	/**
	 * Bounds-checked lookup by bar index, used by the chart's selection marker. It returns null
	 * outside 0..size−1.
	 */
	public KeyValueEntry getKeyValueEntry(int position) {
		if (position < 0) {
			return null;
		}

		if (position >= valueList.size()) {
			return null;
		}

		return valueList.get(position);
	}

	/**
	 * Linear search for the row whose degree key equals the given text. Returns null when none
	 * matches.
	 */
	public KeyValueEntry getValueEntry(String degree) {
		for (int i = 0, l = valueList.size(); i < l; i++) {
			KeyValueEntry entry = valueList.get(i);
			if (entry.key.equals(degree)) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * Detaches the BLE driver, when a manager exists, and lets the screen turn off again. It runs
	 * from onDestroy before the superclass tears down.
	 */
	public void destroy() {
		if (debug > 1) {
			Log.v("HOGE", "destroy()");
		}

		if (bleManager != null) {
			bleManager.setGennectCrossConnectionDriver(null);
		}

		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onDestroy() {
		destroy();

		super.onDestroy();
	}

	@Override
	protected void setDataTitle(String title) {
		// The new title is also put into the result intent, so the caller receives it with
		// RESULT_OK.
		super.setDataTitle(title);

		Intent intent = getIntent();
		intent.putExtra("EXTRA_TEXT", title);
		setResult(Activity.RESULT_OK, intent);
	}

	@Override
	protected void onMyActivityResult(int requestCode, int resultCode, Intent data) {
		if (debug > 2) {
			Log.v("HOGE", "onActivityResult(" + requestCode + " : " + resultCode + ")");
		}

		// After the settings screen, settings are reloaded from harmonic_settings.json. A missing
		// or unreadable file keeps the current settings. The settings are then returned to the
		// caller, and the table and charts are rebuilt with a full refit.
		if (requestCode == AppUtil.REQUEST_HARMONIC_SETTINGS) {
			try {
				Map<?, ?> map = AppUtil.file2json2map(AppUtil.getAppFilePath(getApplicationContext(), "harmonic_settings.json"));

				if (map != null) {
					settings.set(FenvaDorAndroidUtil.map2cv(map));
				}
			} catch (Exception e) {

			}

			Intent intent = getIntent();
			intent.putExtra("EXTRA_DATA", settings);
			setResult(Activity.RESULT_OK, intent);

			Log.v("HOGE", "settings=" + FenvaDorAndroidUtil.getDebugText(settings.getContentValues(), "\r\n"));

			updateDataList(sortMode);

			updateChart(true);
		}
	}

	@Override
	public void taskCompleted(Map<String, ?> result) {
		String taskMode = (String) result.get("TASK_MODE");

		if (debug > 2) {
			Log.v("HOGE", "taskMode=" + taskMode + "@" + this.getClass().getSimpleName());
		}
		if ("LocationUpdateManager.TASK_MODE".equals(taskMode)) {
			// The latest location is kept for the GPS field of the next saved image.
			this.location = (Location) result.get("RESULT");

			if (debug > 2) {
				Log.v("HOGE", "location " + location + " @ " + this.getClass().getSimpleName());
			}
		} else if ("TASK_MODE_BLE_DATA_RECEIVED".equals(taskMode)) {
			addData((Map<?, ?>) result.get("RESULT"));
		} else if ("TASK_MODE_BLE_TIME_OUT".equals(taskMode)) {
			// A BLE timeout empties both tables and the line chart and resets the signal icon and
			// device segments. This path reads deviceEntry's model, so it needs a device entry.
			valueList1Adapter.clear();
			valueList3Adapter.clear();

			dataLineChart.clear();

			valueList1Adapter.notifyDataSetChanged();
			valueList3Adapter.notifyDataSetChanged();

			dataLineChart.invalidate();

			deviceSignalStrengthImageView.setImageResource(AppUtil.getSignalStrengthResourceId(null, R.drawable.rf_strength_4));

			deviceManager.setDeviceSegment(deviceSegmentFlowLayout, (String) deviceEntry.optionMap.get("model"), "", "");
		} else if ("com.syverel.dpm.ble.ACTION_BLE_READ_REMOTE_RSSI".equals(taskMode)) {
			String address = ((BluetoothDevice) result.get("RESULT")).getAddress();
			int rssi = (Integer) result.get("URI");

			if (debug > 2) {
				Log.v("HOGE", rssi + " @ " + address);
			}

			// Stores signal strength only for the matching device address.
			if (address.equals(deviceEntry.optionMap.get("address"))) {
				deviceEntry.optionMap.put("rf_strength", AppUtil.rssi2strength(rssi));

				if (debug > 2) {
					Log.v("HOGE", "rf_strength=" + deviceEntry.optionMap.get("rf_strength"));
				}
			}
		} else if ("com.syverel.dpm.ble.ACTION_BLE_RESET".equals(taskMode)) {
			initBleManager();
		} else if ("TASK_MODE_CANCELED".equals(taskMode)) {
			// Marks the view as canceled and sends the measurement query command through the BLE
			// driver. This requires bleManager to be set.
			isCanceled = true;

			bleManager.getDriver().setCommand(":BLE:WQMEAS?\r\n");
		} else {
			super.taskCompleted(result);
		}
	}

	/**
	 * Incoming BLE data is ignored in this saved-data viewer.
	 */
	protected void addData(Map<?, ?> map) {
		// none
	}

	protected int getContentViewResourceId() {
		return R.layout.function_harmonic_save_data_detail;
	}

	/**
	 * No placeholder result is provided; the empty string is returned.
	 */
	public String getMeasurementDummyResult() {
		return "";
	}

	/**
	 * No BLE connection is set up here, so bleManager stays null and ACTION_BLE_RESET has no
	 * effect.
	 */
	public void initBleManager() {
		// none
	}

	/**
	 * Returning true keeps the auto option in the frequency selector dialog.
	 */
	protected boolean isAutoEnabled() {
		return true;
	}
}
