/*
 * Shows one stored vector measurement as a value list and a vector chart, and lets the user change
 * phase, graph type, range, colors, memo and a comparison record, saving each change back through
 * VectorUtil. When EXTRA_TEXT carries type=selector, the screen becomes a read-only picker: the
 * record's values are moved into the comparison fields and the measure button returns the record's
 * id to the caller. Dialog results, location fixes and received device data all come back through
 * taskCompleted, which dispatches on TASK_MODE. valueList is shared by the list adapter and the
 * chart, so edits to its entries show in both after a redraw. Saving the screen captures the
 * layout as a JPEG and inserts a new "_img" measurement row.
 */
package com.syverel.dpm.func.vector;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.FenvaDorDAO;
import com.fenvador.android.util.FenvaDorImageUtil;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.adapter.KeyValueEntryArrayAdapter;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.DataListActivity;
import com.syverel.dpm.DataViewerActivity;
import com.syverel.dpm.LocationUpdateManager;
import com.syverel.dpm.MeasurementDataEditor;
import com.syverel.dpm.OrientationService;
import com.syverel.dpm.R;
import com.syverel.dpm.ble.GennectCrossConnectionManager;
import com.syverel.dpm.dao.DeviceManager;
import com.syverel.dpm.dao.MeasurementData;
import com.syverel.dpm.db.AppDBConnection;
import com.syverel.dpm.fragment.ColorPickerDialogFragment;
import com.syverel.dpm.fragment.EditTextDialogFragment;
import com.syverel.dpm.fragment.SelectorDialogFragment;
import com.wefika.flowlayout.FlowLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class VectorViewerActivity extends DataViewerActivity implements MeasurementDataEditor
{
	/**
	 * Logging level; messages guarded by debug > 2 print only while this stays at 3 or more.
	 */
	private int debug = 3;

	protected GennectCrossConnectionManager bleManager;

	protected DeviceManager deviceManager = null;

	/**
	 * Current layout mode; the expand button cycles it and setViewStatus applies it once the
	 * layout has a height.
	 */
	protected int viewStatus = VectorUtil.VIEW_STATUS_LIST_AND_GRAPH;
	protected ImageButton expandImageButton = null;

	protected boolean isHolding = false;

	protected EditText dataCommentEditText = null;
	protected ImageButton dataCommentEditImageButton = null;

	protected ImageView deviceSignalStrengthImageView = null;
	protected TextView deviceTitleTextView = null;
	protected ImageView deviceBatteryStrengthImageView = null;
	protected FlowLayout deviceSegmentFlowLayout = null;

	protected ListView dataListView = null;
	protected VectorValueListAdapter dataListAdapter = null;

	/**
	 * Entry from the last list-item selection, kept so the later color-picker result knows which
	 * row to recolor.
	 */
	protected KeyValueEntry lastSelectedEntry = null;
	protected List<KeyValueEntry> phaseList = new ArrayList<KeyValueEntry>();
	protected List<KeyValueEntry> graphTypeList = new ArrayList<KeyValueEntry>();
	protected List<KeyValueEntry> rangeList = new ArrayList<KeyValueEntry>();
	/**
	 * Measurement rows shared by the list adapter and the chart; rows 0-2 and rows from 5 on map
	 * to chart lines.
	 */
	protected List<KeyValueEntry> valueList = new ArrayList<KeyValueEntry>();

	protected VectorChartView vectorChartView = null;

	protected OrientationService orientationService = null;
	protected LocationUpdateManager mLocationUpdateManager = null;//位置情報の更新を行うクラス

	/**
	 * Last fix from LocationUpdateManager; stays null until one arrives, and getGpsList then
	 * writes empty fields.
	 */
	protected android.location.Location location = null;

	/**
	 * Screen-wide preferences (phase and colors) loaded in initFirst and written back whenever
	 * they change.
	 */
	protected FenvaDorDAO settings = new FenvaDorDAO();

	/**
	 * Value of "type" parsed from EXTRA_TEXT; "selector" switches the screen into read-only
	 * comparison picking.
	 */
	protected String extraType = "";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (isFinishing()) return;

		try
		{
			// A constructor failure is swallowed, leaving deviceManager null.
			deviceManager = new DeviceManager(getApplicationContext());
		} catch (Exception e){}

        // Only records the default mode at this point if the layout has no height yet; the stored
        // value is reapplied by later calls.
        setViewStatus(VectorUtil.VIEW_STATUS_LIST_AND_GRAPH);

		initBleManager();

	}

	@Override
	protected void initActivityResultLauncher() {
		// Registers the launcher that openComparisonDataSelector looks up by this request code;
		// without it that lookup returns null.
		activityResultLauncherMap.put(AppUtil.REQUEST_VECTOR_COMPARISON_SELECT, getActivityResultLauncher(AppUtil.REQUEST_VECTOR_COMPARISON_SELECT));
	}

	@Override
	protected boolean initFirst() {

		orientationService = new OrientationService();

		this.settings = VectorUtil.getDefaultSettings(getApplicationContext());

		Intent intent = getIntent();
		if (intent != null) {

			try {
				// EXTRA_TEXT is a query-style string such as "&type=selector&comparison=no"; a
				// missing extra or a parse failure is caught and leaves extraType empty.
				String extraText = intent.getStringExtra("EXTRA_TEXT");
				Log.v("HOGE", "extraText=" + extraText);

				Map map = FenvaDorUtil.getParameter(extraText);
				extraType = (String) map.get("type");
			} catch (Exception e) {}
		}

		return true;
	}

	public void initBleManager() {

	}

	/**
	 * アプリ再開処理
     */
	@Override
	public void onResume()
	{
		super.onResume();

		// Orientation values read by getGpsList only update between this resume and the matching
		// pause.
		orientationService.resume(this);

		//Google Play Servicesが利用できるかチェック
		if (AppUtil.isGooglePlayServicesAvailable(this, false)) {

			if(debug > 2) Log.v("HOGE", "isGooglePlayServicesAvailable is true");

			//---------------------------------------------------
			//	初期化およびスタート
			//---------------------------------------------------
			if (mLocationUpdateManager == null) {
				mLocationUpdateManager = new LocationUpdateManager(this, this);
			}
			// Location updates start only when Google Play Services is available; otherwise the
			// manager is cleared so onPause has nothing to stop.
			mLocationUpdateManager.startLocationUpdates();
		}else {
			mLocationUpdateManager = null;

			if(debug > 2) Log.v("HOGE", "isGooglePlayServicesAvailable is false");
		}

		// Blink animation runs only while resumed and is stopped again in onPause.
		vectorChartView.setBlinkAnimation();
	}

	/**
	 * アプリ一時停止処理
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		orientationService.pause();

		//位置情報の更新を停止
		if (mLocationUpdateManager != null) {
			mLocationUpdateManager.stopLocationUpdates();
		}

		vectorChartView.stopBlinkAnimation();
	}

	@Override
	protected boolean initActionBar() {

		//ActionBarの生成、Backボタン表示
		AppUtil.initActionBar(this, null).getCustomView().findViewById(R.id.ActionBarBackImageView).setVisibility(View.VISIBLE);

		return true;
	}

	/**
	 * The mode is stored before the height check, so a call made before layout keeps the value and
	 * a later call with the same value applies it.
	 */
	protected void setViewStatus(int viewStatus) {

		this.viewStatus = viewStatus;

		// A zero height means the layout has not been measured yet, so visibility changes are
		// skipped.
		if (findViewById(R.id.FunctionVectorLinearLayout).getHeight() == 0) return;
		Log.v("HOGE", "dataListView=" + dataListView);

		switch (viewStatus) {
			case VectorUtil.VIEW_STATUS_LIST_AND_GRAPH:
				findViewById(R.id.VectorDataListLinearLayout).setVisibility(View.VISIBLE);
				findViewById(R.id.VectorChartFrameLayout).setVisibility(View.VISIBLE);
				expandImageButton.setImageResource(R.drawable.abc_ic_ab_up_holo_light);
				break;
			case VectorUtil.VIEW_STATUS_GRAPH_ONLY://↓
				findViewById(R.id.VectorDataListLinearLayout).setVisibility(View.GONE);
				findViewById(R.id.VectorChartFrameLayout).setVisibility(View.VISIBLE);
				expandImageButton.setImageResource(R.drawable.abc_ic_ab_down_holo_light);
				break;
			case VectorUtil.VIEW_STATUS_LIST_ONLY://-↑
				findViewById(R.id.VectorDataListLinearLayout).setVisibility(View.VISIBLE);
				findViewById(R.id.VectorChartFrameLayout).setVisibility(View.GONE);
				expandImageButton.setImageResource(R.drawable.abc_ic_ab_up_holo_light);
				break;
		}
	}

	/**
	 * Used in selector mode: hands the displayed record's id back on the launching intent;
	 * onMyActivityResult reads the same EXTRA_MEASUREMENT_ID key for
	 * REQUEST_VECTOR_COMPARISON_SELECT.
	 */
	protected void onClickMeasureButton() {

		Intent intent = getIntent();
		intent.putExtra("EXTRA_MEASUREMENT_ID", measurementData.getMeasurementId());
		intent.putExtra("EXTRA_REFERRER", "function_vector");
		setResult(Activity.RESULT_OK, intent);

		finish();

	}

	@Override
	protected void onClickSaveButton() {

		saveData();

	}

	/**
	 * 測定データを初期化し、データタイプを取得する
	 */
	@Override
	protected boolean initMeasurementData() {
		super.initMeasurementData();
		// Returns false when the base class loaded no record; otherwise dataType is later reused
		// to build the image record type.
		if (measurementData == null) return false;

		dataType = measurementData.getType();

		return true;
	}

	/**
	 * Builds the rows from the record; in selector mode the values are moved to the comparison
	 * columns so the picked record shows as a comparison.
	 */
	protected List<KeyValueEntry> initDataList() {

		List<KeyValueEntry> result = VectorUtil.getDataList(this, measurementData);

		//■プロット選択モードの場合、測定データを比較データに変換
		if ("selector".equals(extraType)) {

			// Each row's data value, unit and SI fields are copied to comparison_* and data_value
			// is blanked, e.g. a row with data_value "1.2" ends with comparison_value "1.2" and
			// data_value "".
			for (int i = 0; i < result.size(); i++) {
				KeyValueEntry kve = result.get(i);
				kve.optionMap.put("comparison_value", kve.optionMap.get("data_value"));
				kve.optionMap.put("comparison_unit", kve.optionMap.get("data_unit"));
				kve.optionMap.put("comparison_si", kve.optionMap.get("data_si"));
				kve.optionMap.put("data_value", "");
			}

			// The phase sequence moves the same way, so initPhaseSequenceView shows it only in the
			// comparison banner.
			measurementData.put("vector_comparison_phase_sequence", (String) measurementData.get("vector_data_phase_sequence"));
			measurementData.put("vector_data_phase_sequence", "");
		}

		return result;
	}

	@Override
	protected boolean initView() {

		// Cleared before refilling because initView runs again after a comparison change and the
		// adapter and chart share this list.
		valueList.clear();
		valueList.addAll(initDataList());

		//受信コメント
		dataCommentEditText = (EditText) findViewById(R.id.DataCommentEditText);
		dataCommentEditImageButton = (ImageButton) findViewById(R.id.DataCommentEditImageButton);

		dataCommentEditImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				//■編集フラグメント呼び出し
				EditTextDialogFragment.newInstance(getResources().getString(R.string.data_comment_title_text), "data_comment", dataCommentEditText.getText().toString(), null, -1, null)
						.show(getSupportFragmentManager(), "EditTextDialogFragment");
			}
		});

		//MEMO表示
		String val = (String) measurementData.get("vector_data_comment");
		// false keeps loading the memo from writing the record back to storage.
		setDataComment(val, false);

		//グループ画像処理
		findViewById(R.id.GroupImageView).setVisibility(View.GONE);

		deviceSignalStrengthImageView = (ImageView) findViewById(R.id.DeviceSignalStrengthImageView);
		deviceTitleTextView = (TextView) findViewById(R.id.DeviceTitleTextView);
		deviceBatteryStrengthImageView = (ImageView) findViewById(R.id.DeviceBatteryStrengthImageView);
		deviceSegmentFlowLayout = (FlowLayout) findViewById(R.id.DeviceSegmentFlowLayout);

		if(debug > 2) Log.v("HOGE", "measurementData=" + FenvaDorAndroidUtil.getDebugText(measurementData.getContentValues(), "\r\n"));
		// Header icons and title come from the record's stored RF strength, instrument and battery
		// level.
		deviceSignalStrengthImageView.setImageResource(AppUtil.getSignalStrengthResourceId((String) measurementData.get("vector_data_rf_strength")));
		deviceTitleTextView.setText((String) measurementData.get("vector_instrument"));
		deviceBatteryStrengthImageView.setImageResource(AppUtil.getBatteryStrengthResourceId((String) measurementData.get("vector_data_battery_level")));

		findViewById(R.id.DeviceDataListLinearLayout).setVisibility(View.GONE);

		//■相選択
		try {
			phaseList.clear();
			phaseList.addAll(KeyValueEntryArrayAdapter.getList(this, "function_vector_phase"));
		} catch (Exception e) {
			e.printStackTrace();

		}

		TextView tv1 = (TextView) findViewById(R.id.VectorPhaseTextView);
		// Phase is chosen in order: the record's own value, then the saved "phase" setting, then a
		// default from the first row's data_status1; each fallback is written into the record. The
		// last step needs valueList to have at least one row.
		val = (String) measurementData.get("vector_phase");
		if (FenvaDorUtil.isNullOrNone(val)) {
			val = (String) settings.get("phase");//保存されている値を取得
			measurementData.put("vector_phase", val);
		}

		if (FenvaDorUtil.isNullOrNone(val)) {
			val = VectorUtil.getInitPhaseSetting((String) valueList.get(0).optionMap.get("data_status1"));
			measurementData.put("vector_phase", val);
		}

		// If the value matches no entry, the first phase entry is selected and shown instead.
		setKeyValueEntry(phaseList, val, tv1);//設定上の値をセット

		View button = findViewById(R.id.VectorPhaseButton);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				//■セレクターフラグメント呼び出し
				final String TAG_SELECTOR_DIALOG_FRAGMENT = "SelectorDialogFragment";

				// The chosen entry returns through taskCompleted with
				// TASK_MODE_SELECTOR_ITEM_SELECTED and URI "phase".
				SelectorDialogFragment.newInstance(null, "SELECTOR_MODE_SINGLE", "phase", phaseList)
						.show(getSupportFragmentManager(), TAG_SELECTOR_DIALOG_FRAGMENT);

			}
		});

		//● 比較ボタンイベント登録
		View button1 = findViewById(R.id.VectorComparisonButton);
		button1.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				openComparisonDataSelector();
			}
		});

		//■相順表示
		initPhaseSequenceView();


		//■グラフタイプ
		try {
			graphTypeList.clear();
			graphTypeList.addAll(KeyValueEntryArrayAdapter.getList(this, "function_vector_chart_type"));
		} catch (Exception e) {
			e.printStackTrace();

		}

		TextView tv2 = (TextView) findViewById(R.id.VectorChartTypeTextView);
		String val2 = (String) measurementData.get("vector_graph_type");
		// Missing graph type falls back to VectorUtil's default and is stored in the record so the
		// chart setup below reads it.
		if (FenvaDorUtil.isNullOrNone(val2)) {
			val2 = VectorUtil.getInitGraphTypeSetting();
			measurementData.put("vector_graph_type", val2);
		}

		setKeyValueEntry(graphTypeList, val2, tv2);//設定上の値をセット

		View button2 = findViewById(R.id.VectorChartTypeButton);
		button2.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				//■セレクターフラグメント呼び出し
				final String TAG_SELECTOR_DIALOG_FRAGMENT = "SelectorDialogFragment";

				SelectorDialogFragment.newInstance(null, "SELECTOR_MODE_SINGLE", "graph_type", graphTypeList)
						.show(getSupportFragmentManager(), TAG_SELECTOR_DIALOG_FRAGMENT);

			}
		});

		//■レンジ
		try {
			rangeList.clear();
			rangeList.addAll(KeyValueEntryArrayAdapter.getList(this, "function_vector_range"));
		} catch (Exception e) {
			e.printStackTrace();

		}

		TextView tv3 = (TextView) findViewById(R.id.VectorChartRangeTextView);
		String val3 = (String) measurementData.get("vector_range");
		// Missing range falls back to VectorUtil's default and is stored in the record for the
		// chart setup below.
		if (FenvaDorUtil.isNullOrNone(val3)) {
			val3 = VectorUtil.getInitRangeSetting();
			measurementData.put("vector_range", val3);
		}

		setKeyValueEntry(rangeList, val3, tv3);//設定上の値をセット

		View button3 = findViewById(R.id.VectorChartRangeButton);
		button3.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				//■セレクターフラグメント呼び出し
				final String TAG_SELECTOR_DIALOG_FRAGMENT = "SelectorDialogFragment";

				SelectorDialogFragment.newInstance(null, "SELECTOR_MODE_SINGLE", "range", rangeList)
						.show(getSupportFragmentManager(), TAG_SELECTOR_DIALOG_FRAGMENT);

			}
		});

		dataListView = (ListView) findViewById(R.id.VectorDataListView);
		// The adapter gets the resolved phase val so rows render for that phase; setPhaseSetting
		// updates it later.
		dataListAdapter = new VectorValueListAdapter(this, R.layout.function_vector_data_view, valueList, this, val);
		dataListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		dataListView.setAdapter(dataListAdapter);

		expandImageButton = (ImageButton) findViewById(R.id.ExpandImageButton);
		// Each press advances the layout on ACTION_DOWN: list+graph to graph only, graph only to
		// list only, list only back to list+graph. Returning true consumes the rest of the
		// gesture.
		expandImageButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:

					switch (viewStatus) {
					case VectorUtil.VIEW_STATUS_LIST_AND_GRAPH:
						setViewStatus(VectorUtil.VIEW_STATUS_GRAPH_ONLY);//↓↑->↓
						break;
					case VectorUtil.VIEW_STATUS_GRAPH_ONLY:
						setViewStatus(VectorUtil.VIEW_STATUS_LIST_ONLY);//↓->-↑
						break;
					case VectorUtil.VIEW_STATUS_LIST_ONLY:
						setViewStatus(VectorUtil.VIEW_STATUS_LIST_AND_GRAPH);//↓->↑
						break;
					}
					break;
				case MotionEvent.ACTION_MOVE:
					break;
				case MotionEvent.ACTION_UP:
					break;
				default:
					break;
				}
				// trueを返し、イベント処理が完了したことを伝える
				return true;
			}
		});

		//■CHART
		vectorChartView = (VectorChartView) findViewById(R.id.DataChartView);
		// Chart settings come from the record fields resolved above, and its lines from
		// valueList's values, angles and colors.
		vectorChartView.setGraphType((String) measurementData.get("vector_graph_type"));
		vectorChartView.setRange((String) measurementData.get("vector_range"));
		vectorChartView.setRangeUnit((String) measurementData.get("vector_range_unit"));
		vectorChartView.setLine(VectorUtil.getValues(valueList), VectorUtil.getTheta(valueList), VectorUtil.getColor(valueList));

		//プロット選択の場合、変更系パーツを使用不可にする
		if ("selector".equals(extraType)) {
			//■タイトル無効化
			EditText et = (EditText) findViewById(R.id.DataTitleEditText);
			et.setClickable(false);
			et.setFocusable(false);
			et.setLongClickable(false);

			//■メモ無効化
			dataCommentEditImageButton.setEnabled(false);
			dataCommentEditImageButton.setClickable(false);
			dataCommentEditImageButton.setFocusable(false);
			dataCommentEditImageButton.setLongClickable(false);

			//■相無効化
			findViewById(R.id.VectorPhaseButton).setEnabled(false);

			//■比較無効化
			findViewById(R.id.VectorComparisonButton).setEnabled(false);

			//■グラフタイプ無効化
			findViewById(R.id.VectorChartTypeButton).setEnabled(false);//グラフタイプ

			//■レンジ無効化
			findViewById(R.id.VectorChartRangeButton).setEnabled(false);//レンジ
		}

		return true;
	}

	/**
	 * Each banner follows its phase sequence code: "0" shows red with the reversed label, "1"
	 * shows green with the positive label, and any other value hides the banner with INVISIBLE so
	 * it keeps its space.
	 */
	protected void initPhaseSequenceView() {

		TextView tv = (TextView) findViewById(R.id.VectorDataPhaseTextView);

		if(debug > 2) Log.v("HOGE", "measurementData=" + FenvaDorAndroidUtil.getDebugText(measurementData.getContentValues(), "\r\n"));
		if ("0".equals(measurementData.get("vector_data_phase_sequence"))) {
			findViewById(R.id.VectorDataPhaseLinearLayout).setVisibility(View.VISIBLE);
			findViewById(R.id.VectorDataPhaseLinearLayout).setBackgroundColor(ContextCompat.getColor(this, R.color.function_vector_red_bg_color));
			tv.setText(R.string.function_vector_phase_sequence_rev_label);

		} else if ("1".equals(measurementData.get("vector_data_phase_sequence"))) {
			findViewById(R.id.VectorDataPhaseLinearLayout).setVisibility(View.VISIBLE);
			findViewById(R.id.VectorDataPhaseLinearLayout).setBackgroundColor(ContextCompat.getColor(this, R.color.function_vector_green_bg_color));
			tv.setText(R.string.function_vector_phase_sequence_pos_label);
		} else {
			findViewById(R.id.VectorDataPhaseLinearLayout).setVisibility(View.INVISIBLE);
		}

		TextView tv1 = (TextView) findViewById(R.id.VectorComparisonPhaseTextView);

		if ("0".equals(measurementData.get("vector_comparison_phase_sequence"))) {
			findViewById(R.id.VectorComparisonPhaseLinearLayout).setVisibility(View.VISIBLE);
			findViewById(R.id.VectorComparisonPhaseLinearLayout).setBackgroundColor(ContextCompat.getColor(this, R.color.function_vector_red_bg_color));
			tv1.setText(R.string.function_vector_phase_sequence_rev_label);

		} else if ("1".equals(measurementData.get("vector_comparison_phase_sequence"))) {
			findViewById(R.id.VectorComparisonPhaseLinearLayout).setVisibility(View.VISIBLE);
			findViewById(R.id.VectorComparisonPhaseLinearLayout).setBackgroundColor(ContextCompat.getColor(this, R.color.function_vector_green_bg_color));
			tv1.setText(R.string.function_vector_phase_sequence_pos_label);
		} else {
			findViewById(R.id.VectorComparisonPhaseLinearLayout).setVisibility(View.INVISIBLE);
		}

	}

	/**
	 * Opens the record list in selector mode; comparison=yes is sent when the record already has
	 * comparison JSON of six or more characters.
	 */
	protected void openComparisonDataSelector() {
		//● intentオブジェクト生成
		Intent intent;

		StringBuilder text = new StringBuilder();
		text.append("&type=selector");//プロット選択

		String comparisonJsonText = (String) measurementData.get("vector_comparison_json_text");
		// "{}" written by clearComparison is only 2 characters long, so a cleared comparison sends
		// comparison=no.
		if (FenvaDorUtil.isNullOrNone(comparisonJsonText) || comparisonJsonText.length() < 6) {

			text.append("&comparison=no");
		} else {
			text.append("&comparison=yes");//比較終了可能
		}

		intent = new Intent(getApplicationContext(), VectorDataListActivity.class);
		//● パラメータセット 第1パラメータがキーで第2パラメータがvalue
		intent.putExtra("EXTRA_REFERRER", "function_vector");
		intent.putExtra("EXTRA_TEXT", text.toString());

		// The result comes back through onMyActivityResult with REQUEST_VECTOR_COMPARISON_SELECT.
		activityResultLauncherMap.get(AppUtil.REQUEST_VECTOR_COMPARISON_SELECT).launch(intent);

	}

	@Override
	protected boolean initButtonAction()
	{
		// Selector mode hides hold and view controls and turns the measure button into "set
		// comparison", which returns this record to the caller.
		if ("selector".equals(extraType)) {
			findViewById(R.id.VectorHoldFrameLayout).setVisibility(View.GONE);//非表示
			findViewById(R.id.ViewLinearLayout).setVisibility(View.GONE);

			((TextView) findViewById(R.id.MeasureTextView)).setText(R.string.function_vector_button_set_comparison);//ボタンを変更
			findViewById(R.id.MeasureButton).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onClickMeasureButton();
				}
			});

		} else {

			findViewById(R.id.ActionLinearLayout).setVisibility(View.GONE);

			//SAVEボタンイベント登録
			View v = findViewById(R.id.ActionButton);
			if (v != null) {
				v.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						onClickSaveButton();
					}
				});
			}

			//PREVボタンイベント登録
			View v1 = findViewById(R.id.PrevDataFrameLayout);
			if (v1 != null) {
				// Prev and next arrows are hidden with INVISIBLE, keeping their space, when the
				// base class has no neighbouring id.
				if (FenvaDorUtil.isNullOrNone(prevMeasurementId)) {
					v1.setVisibility(View.INVISIBLE);
				} else {
					v1.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							onClickPrevButton();
						}
					});
				}
			}

			//NEXTボタンイベント登録
			View v2 = findViewById(R.id.NextDataFrameLayout);
			if (v2 != null) {
				if (FenvaDorUtil.isNullOrNone(nextMeasurementId)) {
					v2.setVisibility(View.INVISIBLE);
				} else {
					v2.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							onClickNextButton();
						}
					});
				}
			}
		}

		return true;
	}

	/**
	 * リストの選択状態を更新し、選択要素の位置を返す
	 *
	 * @param entryList 選択肢リスト
	 * @param val 選択するキー
	 * @param tv 選択値を表示するTextView
	 * @return 選択要素の位置(見つからない場合は-1)
	 */
	protected int setKeyValueEntry(List<KeyValueEntry> entryList, String val, TextView tv) {

		int index = -1;
		for (int i = 0; i < entryList.size(); i++) {

			KeyValueEntry kve = entryList.get(i);

			kve.isSelected = kve.key.equals(val);
			if (kve.isSelected) {
				tv.setText(kve.value);
				index = i;
			}
		}

		if (index == -1) {
			KeyValueEntry kve = entryList.get(0);
			kve.isSelected = true;
			tv.setText(kve.value);
		}

		return index;
	}

	/**
	 * 位置情報の取得
	 * 緯度,経度,高度,精度,タイムスタンプ,加速度センサX,加速度センサY,加速度センサZ,方位,ロール,ピッチ
	 *
	 * @return GPS情報リスト
	 */
	protected List<String> getGpsList() {

		List<String> result = new ArrayList<String>();

		//■位置情報を取得
		if (location == null) {
			//デフォルトのgps
			result.add("");//緯度
			result.add("");//経度
			result.add("");//高度
			result.add("");//精度
			result.add("");//タイムスタンプ
		} else {
			result.add(String.valueOf(location.getLatitude()));
			result.add(String.valueOf(location.getLongitude()));
			result.add(String.valueOf(location.getAltitude()));
			result.add(String.valueOf(location.getAccuracy()));
			// The fix time is formatted through AppUtil.getDateTime rather than stored as raw
			// milliseconds.
			result.add(String.valueOf(AppUtil.getDateTime(location.getTime())));
		}

		//■加速度センサー
		result.add("0");
		result.add("0");
		result.add("0");

		//■方位・傾き
		result.add(String.valueOf(orientationService.getAzimuth()));
		result.add(String.valueOf(orientationService.getRoll()));
		result.add(String.valueOf(orientationService.getPitch()));

		return result;
	}

	/**
	 * Captures the viewer layout as a JPEG in a new folder and inserts a matching record; returns
	 * the new row id as a string, or null when the capture or insert fails.
	 */
	public String saveImageMeasureData(String dataType, String model, String serial, String instrument)
	{

		//■日付取得
		Calendar date = Calendar.getInstance();

		//■MEASURE DATA生成
		String folder = UUID.randomUUID().toString();

    	Map<String, Object> data = new HashMap<String, Object>();
		data.put("title", dataTitleEditText.getText().toString());
		List<String> gps = getGpsList();
		if(debug > 2) Log.v("HOGE", "gps=" + gps);
    	data.put("gps", gps);
    	data.put("comment", dataCommentEditText.getText().toString());
    	data.put("tag",	"");
		data.put("date", AppUtil.getDateTime(date.getTime()));
    	data.put("type", dataType);
		String modelArray[] = new String[]{model};
		String serialArray[] = new String[]{serial};
		String instrumentArray[] = new String[]{instrument};

		// With no instrument name the value becomes model#serial, e.g. model "M1" and serial "42"
		// give "M1#42".
		if (FenvaDorUtil.isNullOrNone(instrument)) {
			instrumentArray[0] = modelArray[0] + "#" + serialArray[0];//モデル#シリアルのフォーマット
		}
		data.put("model", MeasurementData.a2s(modelArray));
		data.put("serial", MeasurementData.a2s(serialArray));
		data.put("instrument", MeasurementData.a2s(instrumentArray));
    	data.put("folder", folder);
    	data.put("co_folders", "");
		data.put("group_path", "");
		data.put("data_flag", "data");

		data.put("remarks", AppUtil.getHaaderRemarks(""));

    	if(debug > 2) Log.v("HOGE", "data=" + data);

		//■画像保存
		String filePath = AppUtil.getDataSavePath(getApplicationContext(), folder);
		File newdir = new File(filePath);
		newdir.mkdirs();//新しくディレクトリが生成されたかのを返り値で返却

		// File name is the current time in milliseconds plus ".jpg".
		String filName = System.currentTimeMillis() + ".jpg";
		File file = new File(newdir, filName);//保存先ファイルのフルパス

		//画面キャプチャ
		View v = findViewById(R.id.FunctionVectorLinearLayout);
		// Captures the whole vector layout at JPEG quality 90; result is false when the capture
		// fails, and no record is inserted then.
		boolean result = FenvaDorImageUtil.screenShot(v, true, file.toString(), Bitmap.CompressFormat.JPEG, 90);
		if(debug > 1) Log.v("HOGE", "screenShot=" + result);

        // Disables the cache for a specific view.
        v.setDrawingCacheEnabled(false);

        //dataListViewを再描画
		dataListAdapter.notifyDataSetChanged();
        dataListView.invalidate();
        vectorChartView.invalidate();
		setViewStatus(viewStatus);

		if (result) {
	    	String value = null;
			AppDBConnection db = null;
			//■データベースに格納
			try {
				db = AppDBConnection.createAppDBConnection(getApplicationContext());
				long id = db.insertMeasurementData(data);
				// An id of -1 is treated as a failed insert and sent to the catch block, which
				// shows the failure toast and returns null.
				if(id == -1) throw new Exception("insertMeasurementData : " + id);

				MeasurementData insData = db.getMeasurementData(String.valueOf(id), true);

				if(debug > 1) Log.v("HOGE", "insertMeasurementData : " + id);
				// The connection is closed and nulled before the media and toast steps so the
				// catch block does not close it twice.
				db.close();
				db = null;


				// Registers the JPEG with the media store only after the record exists.
				AppUtil.registMediaDB(getApplicationContext(), file.toString(), "image/jpeg");
				savedImageMeasureData(insData);

				value =  String.valueOf(id);

			} catch (Exception e) {
				if (db != null) try { db.close(); } catch (Exception e2) {}
				FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.common_image_save_failed));
				e.printStackTrace();
			}

			return value;
		} else {
			FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.common_image_save_failed));
		}

		return null;
	}

	/**
	 * Runs after a successful image save; here it only shows the saved toast.
	 */
	protected void savedImageMeasureData(MeasurementData measurementData)
	{

		FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.common_image_saved));

	}

	@Override
	public String createMeasureData()
	{
		// The image record's type is the viewer's type with "_img" appended, e.g. "T" becomes
		// "T_img", and it reuses this record's model, serial and instrument.
		String newMeasurementId = saveImageMeasureData(dataType + "_img",
				(String) measurementData.get("vector_model"),
				(String) measurementData.get("vector_serial"),
				(String) measurementData.get("vector_instrument"));

		return newMeasurementId;
	}

	@Override
	public boolean saveData()
	{
		String id = createMeasureData();

		if(debug > 2) Log.v("HOGE", "measurementId=" + id);

		if (!(FenvaDorUtil.isNullOrNone(id))) {
            //・一覧画面呼び出し
			Intent intent = new Intent(getApplicationContext(), DataListActivity.class);
			intent.putExtra("EXTRA_REFERRER", "function_vector");
			intent.putExtra("EXTRA_MEASUREMENT_ID", id);
			startActivity(intent);

			//・自画面をクローズ
			finish();
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		}

		return true;
	}

	/**
	 * 指定された行位置のKeyValueEntryデータを返す.
	 *
	 * @param position 行位置
	 * @return KeyValueEntryオブジェクト
	 */
	public KeyValueEntry getKeyValueEntry(int position)
	{
		// Returns null for any position outside valueList instead of throwing.
		if (position < 0) return null;

		if (position >= valueList.size()) return null;

		return valueList.get(position);
	}

	/**
	 * Applies a new phase to the record, the selector text and the list rows, then saves it both
	 * as the default for later screens and in this record.
	 */
	protected void setPhaseSetting(String val) {
		measurementData.put("vector_phase", val);

		TextView tv1 = (TextView) findViewById(R.id.VectorPhaseTextView);
		setKeyValueEntry(phaseList, val, tv1);//設定上の値をセット

		dataListAdapter.setPhase(val);
		dataListAdapter.notifyDataSetChanged();
		dataListView.invalidate();

		settings.set("phase", val);//設定保存
		VectorUtil.saveSettings(this, settings);
		boolean flag = VectorUtil.saveData(getApplicationContext(), measurementData, null, valueList);
		if(debug > 2) Log.v("HOGE", "saveData() = " + flag);
	}

	/**
	 * Shows the memo and sets the icon from whether it is empty; the record's "comment" is blanked
	 * and the memo kept under vector_data_comment.
	 */
	protected void setDataComment(String val, boolean isSave) {

		dataCommentEditText.setText(val);

		measurementData.put("comment", "");//画像用保存
		measurementData.put("vector_data_comment", val);

		//変更フラグ状態更新
		if (FenvaDorUtil.isNullOrNone(val)) {
			dataCommentEditImageButton.setImageResource(R.drawable.no_note_icon);
		} else {
			dataCommentEditImageButton.setImageResource(R.drawable.note_icon);
		}

		//変更ファイルの保存処理
		String measurementId = (String) measurementData.get("measurement_id");
		// Writes to storage only when asked and the record has an id; the comment goes into the
		// data JSON, and the cached JSON text is updated only if the save succeeds. Any exception
		// is swallowed.
		if (isSave && !FenvaDorUtil.isNullOrNone(measurementId)) {
			try {
				Map map = AppUtil.text2json2map((String) measurementData.get("vector_data_json_text"));
				map.put("comment", val);

				boolean flag = VectorUtil.saveData(this, measurementData, map, valueList);
				if (debug > 2) Log.v("HOGE", "VectorUtil.saveData=" + flag);

				if (flag) {
					measurementData.put("vector_data_json_text", AppUtil.map2json2text(map));
				}

			} catch (Exception e) {

			}
		}
	}

	/**
	 * Empties the comparison phase sequence and JSON; on a successful save initView rebuilds the
	 * rows, banners and chart without the comparison.
	 */
	protected void clearComparison() {
		measurementData.put("vector_comparison_phase_sequence", "");
		measurementData.put("vector_comparison_json_text", "{}");

		boolean flag = VectorUtil.saveData(this, measurementData, null, valueList);
		if (flag) {
			initView();
		} else {
			FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.common_data_save_failed));
		}
	}

	/**
	 * Copies the chosen record's phase sequence and data JSON into this record's comparison
	 * fields, saves, then rebuilds the view on success.
	 */
	protected void setComparison(String measurementId) {

		MeasurementData md = AppUtil.getMeasurementData(this, measurementId);

		List<KeyValueEntry> data = VectorUtil.getDataList(this, md);

		measurementData.put("vector_comparison_phase_sequence", (String) md.get("vector_data_phase_sequence"));
		measurementData.put("vector_comparison_json_text", (String) md.get("vector_data_json_text"));

		boolean flag = VectorUtil.saveData(this, measurementData, null, valueList);

		if (flag) {
			initView();
		} else {
			FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.common_data_save_failed));
		}
	}

	@Override
	protected void onMyActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(debug > 2) Log.v("HOGE", "onActivityResult(" + requestCode + " : " + resultCode + ")");

		//比較データ選択
		if (requestCode == AppUtil.REQUEST_VECTOR_COMPARISON_SELECT) {
			if( resultCode == Activity.RESULT_OK ) {
				String measurementId = data.getStringExtra("EXTRA_MEASUREMENT_ID");

				// An OK result with no id means the user ended the comparison, which clears it;
				// otherwise the chosen record becomes the comparison.
				if (FenvaDorUtil.isNullOrNone(measurementId)) {
					clearComparison();
				} else {
					setComparison(measurementId);
				}

				// Range is read back from the chart after the rebuild and saved with the record.
				String range = vectorChartView.getRange();
				measurementData.put("vector_range", range);

				boolean flag = VectorUtil.saveData(getApplicationContext(), measurementData, null, valueList);
				if(debug > 2) Log.v("HOGE", "VectorUtil.saveData : " + flag);

			}
		}

	}

	/**
	 * 各種ダイアログ・タスク完了時の処理
	 * @param result TaskCompletedオブジェクト
	 */
	@Override
	public void taskCompleted(Map<String,?> result)
	{
		// Dispatches on TASK_MODE; any mode not handled here goes to the base class.
		String taskMode = (String) result.get("TASK_MODE");
		if(debug > 2) Log.v("HOGE", "taskMode=" + taskMode + "@" + getClass().getSimpleName());

		if ("TASK_MODE_EDIT_TEXT_COMPLETED".equals(taskMode)) {

			//●EDIT TEXTダイアログ処理を行う
			String editId = (String)result.get("URI");
			String text = (String)result.get("RESULT");
			if(text == null) text = "";

			// URI tells which dialog produced the text: "data_title" goes to the title and
			// "data_comment" to the memo, with the memo saved.
			if("data_title".equals(editId)) {
				setDataTitle(text);

			} else if("data_comment".equals(editId)) {

				setDataComment(text, true);
			}

		} else if ("TASK_MODE_LIST_ITEM_SELECTED".equals(taskMode))
		{
			//●リスト項目選択時処理を行う
			String editId = (String)result.get("URI");
			KeyValueEntry entry = (KeyValueEntry) result.get("RESULT");
			lastSelectedEntry = entry;

			if ("color".equals(editId)) {

				//■カラーピッカー呼び出し
				if (!"selector".equals(extraType)) {
					ColorPickerDialogFragment.newInstance(getResources().getString(R.string.color_picker_title), "color_picker", AppUtil.getColor((String) entry.optionMap.get("data_color"), ContextCompat.getColor(this, R.color.function_vector_black_bg_color)), false)
							.show(getSupportFragmentManager(), "ColorPickerDialogFragment");
				}

			} else
			if ("data_selected".equals(editId) || "comparison_selected".equals(editId))
			{
				Log.v("HOGE", "result entry : " + entry.key + " : " + entry.value);
				// Reset first so that clearing a highlight, or a row with no chart line, leaves no
				// line highlighted.
				vectorChartView.setLineIndex(-1);//一旦リセット


				for (int i = 0; i < valueList.size(); i++) {
					KeyValueEntry kve = valueList.get(i);
					Log.v("HOGE", "check entry : " + kve.key + " : " + kve.value + " : " + kve.isSelected);
					if (kve.key.equals(entry.key)) {
						String highLight = editId;
						// Selecting the same row with the same kind again toggles its highlight
						// off; all other rows are cleared, so at most one row is highlighted.
						if (editId.equals(((String) kve.optionMap.get("high_light")))) {
							highLight = "";//解除

						}
						kve.optionMap.put("high_light", highLight);

						//プロット設定
						if ("data_selected".equals(highLight)) {
							if (i < 3) {
								vectorChartView.setLineIndex(i);//プロットハイライト
							} else if (i >= 5) {
								vectorChartView.setLineIndex(i - 5);//プロットハイライト
							}
						} else if ("comparison_selected".equals(highLight)) {
							if (i < 3) {
								vectorChartView.setLineIndex(i + 3);//プロットハイライト
							} else if (i >= 5) {
								vectorChartView.setLineIndex(i + 3 - 5);//プロットハイライト
							}
						}
					} else {
						kve.optionMap.put("high_light", "");
					}
				}

				dataListAdapter.notifyDataSetChanged();
				dataListView.invalidate();
				vectorChartView.invalidate();
			}

		} else
		if("TASK_MODE_PICK_COLOR_COMPLETED".equals(taskMode)){

			//データ取得
			String value = (String)result.get("RESULT");
			if(debug > 2) Log.v("HOGE", "result=" + value);
			// Needs a previous list selection from the color dialog; without one the picked color
			// is ignored.
			if (lastSelectedEntry != null) {

				Log.v("HOGE", "lastSelectedEntry=" + lastSelectedEntry);

				//カラーをセット
				KeyValueEntry kve = lastSelectedEntry;
				kve.optionMap.put("data_color", value);//色保存

				//■比較用色算出
				kve.optionMap.put("comparison_color", (Integer.toHexString(VectorUtil.getComparisonColor(value, 0))));

				//■関連KVEに設定
				String relKey = VectorUtil.getRelatedEntryKey(kve.key);
				if (relKey != null) {
					KeyValueEntry rel = VectorUtil.getKeyValueEntry(valueList, relKey);
					if (rel != null) {
						rel.optionMap.put("data_color", (String) kve.optionMap.get("data_color"));//色保存
						rel.optionMap.put("comparison_color", (String) kve.optionMap.get("comparison_color"));//色保存
					}
				}

				dataListAdapter.notifyDataSetChanged();
				dataListView.invalidate();

				// The first three rows' colors are saved as default colors; this assumes valueList
				// has at least three rows.
				KeyValueEntry kve1 = valueList.get(0);
				KeyValueEntry kve2 = valueList.get(1);
				KeyValueEntry kve3 = valueList.get(2);

				String val1 = AppUtil.getColorText((String) kve1.optionMap.get("data_color"));
				String val2 = AppUtil.getColorText((String) kve2.optionMap.get("data_color"));
				String val3 = AppUtil.getColorText((String) kve3.optionMap.get("data_color"));

				settings.set("color1", val1);//設定保存
				settings.set("color2", val2);//設定保存
				settings.set("color3", val3);//設定保存
				VectorUtil.saveSettings(this, settings);

				//SAVE
				boolean flag = VectorUtil.saveData(getApplicationContext(), measurementData, null, valueList);
				if(debug > 2) Log.v("HOGE", "saveData() = " + flag);

				// Lines are rebuilt from valueList so the chart shows the new colors.
				vectorChartView.setLine(VectorUtil.getValues(valueList), VectorUtil.getTheta(valueList), VectorUtil.getColor(valueList));
				vectorChartView.invalidate();

			}

		} else if("TASK_MODE_SELECTOR_ITEM_SELECTED".equals(taskMode)){

			//●セレクター選択時処理を行う
			String editId = (String)result.get("URI");
			KeyValueEntry entry = (KeyValueEntry)result.get("RESULT");

			if ("phase".equals(editId)) {

				setPhaseSetting(entry.key);

			} else
			if ("graph_type".equals(editId)) {

				TextView tv = (TextView) findViewById(R.id.VectorChartTypeTextView);
				setKeyValueEntry(graphTypeList, entry.key, tv);

				vectorChartView.setGraphType(entry.key);//グラフタイプ変更
				// The no-argument setLine recomputes the chart's lines for the new graph type.
				vectorChartView.setLine();//プロットデータセット
				vectorChartView.invalidate();

				measurementData.put("vector_graph_type", entry.key);
				boolean flag = VectorUtil.saveData(getApplicationContext(), measurementData, null, valueList);
				if(debug > 2) Log.v("HOGE", "saveData() = " + flag);

			} else
			if ("range".equals(editId)) {

				TextView tv = (TextView) findViewById(R.id.VectorChartRangeTextView);
				setKeyValueEntry(rangeList, entry.key, tv);

				vectorChartView.setRange(entry.key);//レンジ変更
				vectorChartView.setLine();
				vectorChartView.invalidate();

				// The chart's range is read back and stored rather than the raw selected key.
				String range = vectorChartView.getRange();
				measurementData.put("vector_range", range);
				boolean flag = VectorUtil.saveData(getApplicationContext(), measurementData, null, valueList);
				if(debug > 2) Log.v("HOGE", "saveData() = " + flag);
			}

		} else
		if("LocationUpdateManager.TASK_MODE".equals(taskMode)){
			//データ取得
			this.location = (Location) result.get("RESULT");
			if(debug > 2) Log.v("HOGE", "location " + location + " @ " + getClass().getSimpleName());

		} else
		if("TASK_MODE_BLE_DATA_RECEIVED".equals(taskMode)) {

			//データ取得
			try {
				Map map = (Map) result.get("RESULT");

				// addData does nothing in this class; any failure while reading the map is
				// swallowed.
				addData(map);
			} catch (Exception e) {

			}

		} else {
			super.taskCompleted(result);
		}
	}

	protected void addData(Map map) {

	}

	@Override
	public String getMeasurementDummyResult() {
		return "";
	}

	/**
	 * コンテントビューリソースIDを返す
	 *
	 * @return コンテントビューリソースID
	 */
	@Override
	protected int getContentViewResourceId()
	{
		// Layout loaded by the base class; it holds every view id looked up in this screen.
		return R.layout.function_vector_viewer;
	}

}
