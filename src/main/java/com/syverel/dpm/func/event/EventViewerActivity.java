/*
 * Shows the event data records of one measurement as rows, each with a line chart, a color swatch
 * and a detail action, above one range bar that narrows the time window that every chart draws.
 * initView loads dataList through AppUtil, takes the overall start and stop seconds in
 * initChartRangeBar, then builds one row per entry in initDataView, which stores the row's views
 * in the entry's optionMap under "$" keys, and draws the charts through updateLineChart. When the
 * launching intent's EXTRA_TEXT parameters say type "add", rows get checkboxes, and the Add button
 * checks count and period limits before a confirm dialog returns the chosen entries' "order"
 * values. Color picks come back through taskCompleted, which restyles the chart and rewrites the
 * data file in updateEventData.
 */
package com.syverel.dpm.func.event;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.appyvet.rangebar.RangeBar;
import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineDataSet;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.DataViewerActivity;
import com.syverel.dpm.R;
import com.syverel.dpm.fragment.ColorPickerDialogFragment;
import com.jmedeisis.draglinearlayout.DragLinearLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Relies on DataViewerActivity for measurementData, mInflater, the launcher map and the task
 * callbacks; this class adds event rows, the range bar and add mode.
 */
public class EventViewerActivity extends DataViewerActivity {
	/*============================================================
	 * myProperty
	 * ============================================================
	 */
	protected int debug = 3;

	/*============================================================
	 * recycled
	 * ============================================================
	 */
	protected List<KeyValueEntry> dataList = new ArrayList<KeyValueEntry>();
	/**
	 * Set both by the color button and by openEventDataDetailActivity; taskCompleted applies a
	 * picked color to whichever entry was set last.
	 */
	protected KeyValueEntry lastSelectedEntry = null;
	/**
	 * Earliest start in seconds, taken by initChartRangeBar; range bar tick indices are second
	 * offsets from it.
	 */
	protected long rangeStartTime = 0;
	/**
	 * Start of the chart window in seconds; the extreme start value lets the first real start time
	 * replace it.
	 */
	protected long dataStartTime = Long.MAX_VALUE;
	/**
	 * End of the chart window in seconds; zero lets the first real stop time replace it.
	 */
	protected long dataStopTime = 0;

	/*============================================================
	 * Activity method
	 * ============================================================
	 */
	@Override
	protected void initActivityResultLauncher() {
		// Stores the launcher under REQUEST_EVENT_DATA_DETAIL so openEventDataDetailActivity can
		// fetch it; its results reach onMyActivityResult.
		activityResultLauncherMap.put(AppUtil.REQUEST_EVENT_DATA_DETAIL,
				getActivityResultLauncher(AppUtil.REQUEST_EVENT_DATA_DETAIL));
	}
	
	/**
	 * Returns the index of the first selected entry; if none is selected it selects the last entry
	 * as a side effect, e.g. three unselected entries give 2 and mark entry 2 selected; an empty
	 * list gives -1.
	 */
	public int getValueIndex() {
		int valueIndex = -1;
		int size = dataList.size();
		for (int i = 0; i < size; i++) {
			KeyValueEntry entry = dataList.get(i);
			if (entry.isSelected) {
				valueIndex = i;
				break;
			}
		}
		if (valueIndex == -1) {
			if (size > 0) {
				valueIndex = size - 1;
				dataList.get(valueIndex).isSelected = true;
			}
		}
		
		return valueIndex;
	}
	
	/**
	 * Out-of-range indexes, including the -1 from getValueIndex on an empty list, give null
	 * instead of throwing.
	 */
	public KeyValueEntry getKeyValueEntry(int valueIndex) {
		if (valueIndex < 0) {
			return null;
		}
		if (valueIndex >= dataList.size()) {
			return null;
		}
		
		return dataList.get(valueIndex);
	}
	
	/**
	 * Hands out the live list, so a caller's changes alter what this activity draws and saves.
	 */
	public List<KeyValueEntry> getDataList() {
		return this.dataList;
	}
	
	/*============================================================
	 * Menu method
	 * ============================================================
	 */
	/*
	 * オプションメニューがタップされた時に呼ばれるコールバックメソッド
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow in the action bar closes the screen through onHomeClicked; other items go
		// to the superclass.
		if (item.getItemId() == android.R.id.home) {
			return onHomeClicked();
		}

		return super.onOptionsItemSelected(item);
	}

	/*============================================================
	 * click action method
	 * ============================================================
	 */
	protected boolean onHomeClicked() {
		//メイン画面に戻る
		finish();
		
		return true;
	}
	
	@Override
	protected void onClickActionButton() {
		// Opens the edit screen for the same measurement and marks it as started from the viewer.
		Intent intent = new Intent(getApplicationContext(), EventEditActivity.class);
		intent.putExtra("EXTRA_MEASUREMENT_ID", measurementData.getMeasurementId());
		intent.putExtra("EXTRA_REFERRER", "viewer");
		startActivity(intent);
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}

	/*============================================================
	 * internal method
	 * ============================================================
	 */
	@Override
	protected boolean initView() {
		//データリストを取得
		this.dataList.clear();
		// A null list leaves dataList empty, so the range bar and rows are built with no entries.
		List<KeyValueEntry> list = AppUtil.getDataList(getApplicationContext(), measurementData);
		if (list != null) {
			this.dataList.addAll(list);
		}//if

		// Any exception during range bar setup, such as an entry lacking its start or stop map,
		// makes initView report failure.
		try {
			//RangeBarの表示設定を行う
			if (!initChartRangeBar()) {
				return false;
			}//if
		}//try
		catch(Exception e) {
			return false;
		}//catch

		ScrollView mFormScrollView = (ScrollView) findViewById(R.id.FunctionScrollView);
		DragLinearLayout mFormDragLinearLayout
			= (DragLinearLayout) findViewById(R.id.DataDragLinearLayout);
		// Must run before the add-mode block below, which reads "$DataCheckBox",
		// "$DataSortImageView" and "$DataColorLinearLayout" from each optionMap that initDataView
		// fills.
		initDataView(mFormDragLinearLayout, this.dataList);
		mFormDragLinearLayout.setContainerScrollView(mFormScrollView);
		// Both action areas start hidden; EventActionLinearLayout is shown again only in add mode.
		findViewById(R.id.FinishLinearLayout).setVisibility(View.GONE);
		findViewById(R.id.EventActionLinearLayout).setVisibility(View.GONE);
		
		Intent intent = getIntent();
		if (intent != null) {
			final Map<String, String> parameterMap;
			try {
				String extraText = intent.getStringExtra("EXTRA_TEXT");
				Log.v("HOGE", "extraText=" + extraText);
				// Any type other than "add" leaves plain viewer mode and ends setup here; an
				// exception anywhere in this block also returns true, keeping whatever was set up
				// so far.
				parameterMap = FenvaDorUtil.getParameter(extraText);
				if (!"add".equals(parameterMap.get("type"))) {
					return true;
				}//if
				// In add mode the title can't be edited and the view area is hidden.
				EditText dataTitleEditText = (EditText) findViewById(R.id.DataTitleEditText);
				dataTitleEditText.setClickable(false);
				dataTitleEditText.setFocusable(false);
				dataTitleEditText.setLongClickable(false);
				findViewById(R.id.ViewLinearLayout).setVisibility(View.GONE);
				Log.v("HOGE", "key=" + parameterMap.get("key"));
				for (int i = 0; i < dataList.size(); i++) {
					final KeyValueEntry entry = dataList.get(i);
					final CheckBox dataCheckBox = (CheckBox) entry.optionMap.get("$DataCheckBox");
					dataCheckBox.setVisibility(View.VISIBLE);
					dataCheckBox.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Each tap flips the entry's selection and refreshes the Add and
							// check-all buttons.
							entry.isSelected = !entry.isSelected;
							checkCount();
						}
					});
					// Wrapping the key in commas makes the contains test match one whole item of a
					// comma-bounded key list, e.g. ",12," matches inside ",3,12,40," but not
					// inside ",112,".
					String eventKey = "," + EventUtil.getEventKey(entry.optionMap) + ",";
					Log.v("HOGE", "eventKey=" + eventKey + " : " + String.valueOf(parameterMap.get("key")).contains(eventKey));
					// A missing key parameter turns into the text "null", which holds no
					// comma-wrapped key, so nothing is excluded.
					if (String.valueOf(parameterMap.get("key")).contains(eventKey)) {
						// Entries already in the key list can't be checked, stay deselected and
						// get their sort image stretched over the row in the disabled color.
						dataCheckBox.setEnabled(false);
						entry.isSelected = false;
						FrameLayout.LayoutParams layoutParams
							= new FrameLayout.LayoutParams(
									FrameLayout.LayoutParams.MATCH_PARENT,
									FrameLayout.LayoutParams.MATCH_PARENT);
						ImageView dataSortImageView = (ImageView) entry.optionMap.get("$DataSortImageView");
						dataSortImageView.setLayoutParams(layoutParams);
						dataSortImageView.setVisibility(View.VISIBLE);
						dataSortImageView.setImageResource(R.drawable.spacer_32_32);
						dataSortImageView.setBackgroundResource(R.color.disabled_color);
					}//if
					((View) entry.optionMap.get("$DataColorLinearLayout")).setVisibility(View.GONE);
				}//for
				findViewById(R.id.EventActionLinearLayout).setVisibility(View.VISIBLE);
				
				// The button's tag sets its next action: tag "clear_all" deselects every entry,
				// any other tag selects every entry.
				final Button checkAllButton = (Button) findViewById(R.id.CheckAllButton);
				checkAllButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						for (int i = 0; i < dataList.size(); i++) {
							final KeyValueEntry entry = dataList.get(i);
							entry.isSelected = !"clear_all".equals(v.getTag());
							final CheckBox dataCheckBox = (CheckBox) entry.optionMap.get("$DataCheckBox");
							String eventKey = "," + EventUtil.getEventKey(entry.optionMap) + ",";
							Log.v("HOGE", "eventKey=" + eventKey + " : " + String.valueOf(parameterMap.get("key")).contains(eventKey));
							// Entries already in the key list stay deselected even when everything
							// else is selected.
							if (String.valueOf(parameterMap.get("key")).contains(eventKey)) {
								entry.isSelected = false;
							}//if
							dataCheckBox.setChecked(entry.isSelected);
						}//for
						// After the loop the label and tag flip so the next press does the
						// opposite.
						if ("clear_all".equals(v.getTag())) {
							checkAllButton.setText(R.string.common_check_all);
							checkAllButton.setTag("check_all");
						}//if
						else {
							checkAllButton.setText(R.string.common_clear_all);
							checkAllButton.setTag("clear_all");
						}//else
						checkCount();
					}
				});
			}//try
			catch(Exception e) {
				return true;
			}//catch

			try {
				// Missing or non-numeric size, start or stop parameters throw here and make
				// initView report failure.
				final int size = Integer.parseInt(parameterMap.get("size"));
				final long rangeStart = Long.parseLong(parameterMap.get("start"));
				final long rangeStop = Long.parseLong(parameterMap.get("stop"));
				findViewById(R.id.AddButton).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// checkCount both collects the selected entries and refreshes the button
						// states.
						List<KeyValueEntry> checkedList = checkCount();
						List<Map> mapList = AppUtil.entry2map(checkedList);
						long[] startStop = EventUtil.getStartStopTime(mapList);
						// The merged window is widened to cover the checked entries' span, e.g.
						// rangeStart 1000, rangeStop 5000 and a checked span of 800 to 3000 give
						// start 800, stop 5000 and range 4200.
						long start = Math.min(rangeStart, startStop[0]);
						long stop = Math.max(rangeStop, startStop[1]);
						long range = stop - start;
						// When the count limit and the period limit are both exceeded, one alert
						// with an empty type covers both; the period is checked only when size is
						// not zero.
						if (((size + checkedList.size()) > EventUtil.MAX_DATA_COUNT) && size != 0 && (range < 0 || range > EventUtil.MAX_DATA_PERIOD_MILLIS)) {
							EventUtil.showInvalidMergeAlertDialog(EventViewerActivity.this, "");
							return;
						}//if
						else if ((size + checkedList.size()) > EventUtil.MAX_DATA_COUNT) {
							EventUtil.showInvalidMergeAlertDialog(EventViewerActivity.this, "INVALID_MESSAGE_TYPE_COUNT");
							return;
						}//else if
						else if (size != 0 && (range < 0 || range > EventUtil.MAX_DATA_PERIOD_MILLIS)) {
							EventUtil.showInvalidMergeAlertDialog(EventViewerActivity.this, "INVALID_MESSAGE_TYPE_PERIOD");
							return;
						}//else if
						// An empty selection passes the limit checks but opens no dialog.
						if (checkedList.size() == 0) {
							return;
						}//if
						showMergeAlertDialog();
					}
				});
			}//try
			catch(Exception e) {
				return false;
			}//catch

			try {
				checkCount();
			}//try
			catch(Exception e) { }//catch
		}//if

		return true;
	}//initView

	protected void showMergeAlertDialog() {
		new AlertDialog.Builder(EventViewerActivity.this)
				.setTitle(R.string.common_confirm)
				.setMessage(R.string.function_event_confirm_dialog_merge_message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						// Reads the selection again at confirm time and collects each entry's
						// "order" value.
						List<KeyValueEntry> checkedList = checkCount();
						ArrayList<String> orderList = new ArrayList<String>();
						for (int i = 0; i < checkedList.size(); i++) {
							KeyValueEntry entry = checkedList.get(i);
							orderList.add((String) entry.optionMap.get("order"));
						}//for
						// Results go back on the launching intent itself, with the measurement id
						// and the order list, before the screen closes.
						Intent intent = getIntent();
						intent.putExtra("EXTRA_REFERRER", "function_event");
						intent.putExtra("EXTRA_RESULT", measurementData.getMeasurementId());
						intent.putExtra("EXTRA_INDEX", orderList);
						setResult(RESULT_OK, intent);
						finish();
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	/**
	 * Enables Add only when at least one entry is selected; the check-all button shows "check all"
	 * with none selected and "clear all" with all selected, and a partial selection leaves its
	 * label and tag as they were.
	 */
	private List<KeyValueEntry> checkCount() {
		List<KeyValueEntry> checkedList = new ArrayList<KeyValueEntry>();
		for (int i = 0; i < dataList.size(); i++) {
			KeyValueEntry entry = dataList.get(i);
			if (entry.isSelected) {
				checkedList.add(entry);
			}//if
		}//for

		//ボタンのenabled状態を設定
		if (checkedList.size() == 0) {
			findViewById(R.id.AddButton).setEnabled(false);
		}//if
		else{
			findViewById(R.id.AddButton).setEnabled(true);
		}//else
		//CheckAllボタン用にテキストを設定
		Button checkAllButton = (Button) findViewById(R.id.CheckAllButton);
		if (checkedList.size() == 0) {
			checkAllButton.setText(R.string.common_check_all);
			checkAllButton.setTag("check_all");
		}//if
		else if (checkedList.size() == dataList.size()) {
			checkAllButton.setText(R.string.common_clear_all);
			checkAllButton.setTag("clear_all");
		}//else if

		return checkedList;
	}

	protected boolean initChartRangeBar() throws Exception {
		//----------
		//レンジバーの設定
		//----------
		//データエントリーから開始時刻、終了時刻のカレンダーを取得
		rangeStartTime = 0;
		// Reset on each call so an earlier window doesn't survive a rebuild.
		dataStartTime = Long.MAX_VALUE;
		dataStopTime = 0;
		RangeBar rangeBar = (RangeBar) findViewById(R.id.EventChartRangeBar);
		for (int i = 0; i < dataList.size(); i++) {
			KeyValueEntry entry = dataList.get(i);
			Map<?, ?> startMap = (Map<?, ?>) entry.optionMap.get("start");
			Map<?, ?> stopMap = (Map<?, ?>) entry.optionMap.get("stop");

			try {
				// Date and time strings are joined with a space before parsing; a parse failure,
				// or a missing start or stop map, makes this method return false.
				Date startDate = AppUtil.parseDateTime(startMap.get("date") + " " + startMap.get("time"));
				Date stopDate = AppUtil.parseDateTime(stopMap.get("date") + " " + stopMap.get("time"));

				// Dividing by 1000 gives whole seconds. Every range bar tick and
				// dataStartTime/dataStopTime is in seconds.
				long startSeconds = startDate.getTime() / 1000;
				// Start and stop are taken separately, so the earliest start and the latest stop
				// may come from different entries.
				long stopSeconds = stopDate.getTime() / 1000;
				if (startSeconds < dataStartTime) {
					dataStartTime = startSeconds;
				}//if
				if (stopSeconds > dataStopTime) {
					dataStopTime = stopSeconds;
				}//if
			}//try
			catch (Exception e) {
				return false;
			}//catch
		}//for
		
		// Fixes the base that tick indices are added to in the touch listener below.
		this.rangeStartTime = this.dataStartTime;

		//全体の最小値、最大値を取得(unix時間)
		long minTime = Long.MAX_VALUE;
		long maxTime = Long.MIN_VALUE;
		// Takes the same minimum and maximum again for the tick span; here exceptions aren't
		// caught and go on to initView's catch.
		for (int i = 0; i < dataList.size(); i++) {
			KeyValueEntry entry = dataList.get(i);
			Map<?, ?> startMap = (Map<?, ?>) entry.optionMap.get("start");
			Map<?, ?> stopMap = (Map<?, ?>) entry.optionMap.get("stop");

			Date startDate = AppUtil.parseDateTime(startMap.get("date") + " " + startMap.get("time"));
			Date stopDate = AppUtil.parseDateTime(stopMap.get("date") + " " + stopMap.get("time"));

			long startSeconds = startDate.getTime() / 1000;
			long stopSeconds = stopDate.getTime() / 1000;
			if (startSeconds < minTime) {
				minTime = startSeconds;
			}//if
			if (stopSeconds > maxTime) {
				maxTime = stopSeconds;
			}//if
		}//for

		rangeBar.setOnRangeBarTouchListener(new RangeBar.OnRangeBarTouchListener() {
			@Override
			public void onRangeTouchListener(RangeBar rangeBar, int action,
					int leftIndex, int rightIndex, String leftText,
					String rightText) {
				Log.v("HOGE", "onRangeTouchListener("+rangeBar+", "+action+", "+leftIndex+", "+rightIndex+", "+leftText+", "+rightText+")");
				// The window changes only when the finger lifts, e.g. rangeStartTime 1000000 with
				// indices 600 and 4200 gives a window from 1000600 to 1004200, after which every
				// chart is redrawn.
				if (action == MotionEvent.ACTION_UP) {
					dataStartTime = rangeStartTime + leftIndex;
					dataStopTime = rangeStartTime + rightIndex;
					updateLineChart();
				}//if
			}
		});

		//レンジバーを設定
		int range = (int)(maxTime - minTime);
		rangeBar.setTickStart(0);
		rangeBar.setTickEnd(range);
		rangeBar.setCircleSize(16);
		rangeBar.setPinRadius(-1);
		rangeBar.setDrawTicks(false);
		rangeBar.setConnectingLineWeight(8);
		rangeBar.setPinTextFormatter(null);
		// 1800 seconds is 30 minutes; a shorter total span uses the whole span as the minimum,
		// e.g. a span of 900 gives a minimum of 900.
		int minRange = 1800; //30分。30分未満の範囲を選択させない為
		if (range < minRange) {
			rangeBar.setMinRange(range); //範囲
		}//if
		else {
			rangeBar.setMinRange(minRange); //範囲
		}//else

		return true;
	}//initChartRangeBar

	/**
	 * Builds one inflated row per entry and draws every chart once with the full window taken in
	 * initChartRangeBar.
	 */
	protected void initDataView(DragLinearLayout parent, List<KeyValueEntry> entryList) {
		//管理リストの各アイテムのビューを生成し、親ビューに追加
		for (int i = 0; i < entryList.size(); i++) {
			//一つ分のビューを生成
			View varView = mInflater.inflate(R.layout.function_event_data_view, null);
			//ビューを初期化(データリストと紐付け)
			initDataView(varView, entryList.get(i), i);
			//親ビューに追加
			LinearLayout.LayoutParams params
				= new LinearLayout.LayoutParams(
						android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
						android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
			parent.addView(varView, params);
			// Rows are registered as draggable, but dragging is switched off below.
			parent.setViewDraggable(varView, varView);
		}//for

		//ドラッグの設定
		parent.setDragEnabled(false);

		updateLineChart();
	}//initDataView

	/**
	 * Fills one row from the entry and hooks up its color and detail actions.
	 */
	protected void initDataView(View view, KeyValueEntry entry, int position) {
		CheckBox dataCheckBox = (CheckBox) view.findViewById(R.id.DataCheckBox);
		View dataColorLinearLayout = (View) view.findViewById(R.id.DataColorLinearLayout);
		ImageButton dataColorImageButton = (ImageButton) view.findViewById(R.id.DataColorImageButton);
		TextView deviceNameTextView = (TextView) view.findViewById(R.id.DeviceNameTextView);
		TextView eventCountTextView = (TextView) view.findViewById(R.id.EventCountTextView);
		View deleteFrameLayout = (View) view.findViewById(R.id.DeleteFrameLayout);
		View actionFrameLayout = (View) view.findViewById(R.id.ActionFrameLayout);

		LineChart lineChart = (LineChart) view.findViewById(R.id.DataLineChart);
		ImageView dataSortImageView = (ImageView) view.findViewById(R.id.DataSortImageView);

		String model = (String)entry.optionMap.get("model");
		String serial = (String)entry.optionMap.get("serial");
		String instrument = (String)entry.optionMap.get("instrument");
		// Without an instrument name the row shows model and serial joined by "#"; a bare "#" from
		// two empty parts shows as blank.
		if (FenvaDorUtil.isNullOrNone(instrument)) {
			instrument = model + "#" + serial;
		}//if
		deviceNameTextView.setText("#".equals(instrument) ? "" : instrument);

		String colorText = (String) entry.optionMap.get("color");
		Log.v("HOGE", "colorText=" + colorText);
		// A stored color wins; otherwise the palette cycles by position, e.g. with a five-color
		// palette position 7 takes color 2.
		int color = AppUtil.getColor(colorText, AppUtil.CHART_COLOR[position % AppUtil.CHART_COLOR.length]);
		Log.v("HOGE", "color=" + color);
		dataColorImageButton.setBackgroundColor(color);
		dataColorImageButton.setTag(entry);
		dataColorImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				// The entry is read back from the button's tag; it and its button are kept so the
				// picked color can repaint them in taskCompleted.
				final KeyValueEntry tagEntry = (KeyValueEntry) view.getTag();
				lastSelectedEntry = tagEntry;
				lastSelectedEntry.optionMap.put("$ImageButton", view);
				//拠点表示色の選択ダイアログにより決定された色でビューを再リロード
				Resources resources = getResources();

				// The picker opens on the entry's current color.
				int color = AppUtil.getColor(
						(String) tagEntry.optionMap.get("color"), // colorText
						AppUtil.CHART_COLOR[position % AppUtil.CHART_COLOR.length]); // defaultColor
				ColorPickerDialogFragment newFragment = ColorPickerDialogFragment.newInstance(
						resources.getString(R.string.color_picker_title),
						"color_picker", color, false);
				newFragment.show(getSupportFragmentManager(), "ColorPickerDialogFragment");
			}//onClick
		});

		eventCountTextView.setText((String)entry.optionMap.get("count"));

		actionFrameLayout.setTag(entry);
		actionFrameLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The tag gives the entry of the row that was tapped.
				KeyValueEntry entry = (KeyValueEntry) view.getTag();
				openEventDataDetailActivity(entry);
			}
		});

		// These "$" keys are read back by add mode in initView, by updateLineChart and by
		// taskCompleted; changing a key here means changing it there too.
		entry.optionMap.put("$DataView", view);
		entry.optionMap.put("$DataCheckBox", dataCheckBox);
		entry.optionMap.put("$DataColorLinearLayout", dataColorLinearLayout);
		entry.optionMap.put("$DataColorImageButton", dataColorImageButton);
		entry.optionMap.put("$EventCountTextView", eventCountTextView);
		entry.optionMap.put("$LineChart", lineChart);
		entry.optionMap.put("$DeviceNameTextView", deviceNameTextView);
		entry.optionMap.put("$DeleteFrameLayout", deleteFrameLayout);
		entry.optionMap.put("$DataSortImageView", dataSortImageView);
		entry.optionMap.put("$ActionFrameLayout", actionFrameLayout);

		// Viewer mode hides the checkbox, the count and the delete area; add mode shows the
		// checkbox again.
		dataCheckBox.setVisibility(View.GONE);
		deviceNameTextView.setEnabled(false);
		eventCountTextView.setVisibility(View.GONE);
		deleteFrameLayout.setVisibility(View.GONE);
	}//initDataView

	/**
	 * Rebuilds every chart for the current dataStartTime to dataStopTime window; a failure for one
	 * entry is printed and the loop goes on with the next.
	 */
	public void updateLineChart() {
		for (int i = 0; i < dataList.size(); i++) {
			KeyValueEntry entry = dataList.get(i);
			try {
				String colorText = (String) entry.optionMap.get("color");
				Log.v("HOGE", "colorText=" + colorText);
				// Uses the same palette rule as initDataView, so an entry without a stored color
				// keeps its color on redraw.
				int color = AppUtil.getColor(colorText, AppUtil.CHART_COLOR[i % AppUtil.CHART_COLOR.length]);
				LineChart lineChart = (LineChart) entry.optionMap.get("$LineChart");
				lineChart.setData(EventUtil.getLineData(EventViewerActivity.this, lineChart, entry.optionMap, color, dataStartTime, dataStopTime, true, true));
				lineChart.invalidate();
			}//try
			catch (Exception e) {
				e.printStackTrace();
			}//catch
		}//for
	}//updateLineChart

	protected void openEventDataDetailActivity(KeyValueEntry entry) {
		try {
			this.lastSelectedEntry = entry;

			Intent intent = new Intent(getApplicationContext(), EventDataDetailActivity.class);
			intent.putExtra("EXTRA_REFERRER", "viewer");
			intent.putExtra("EXTRA_MEASUREMENT", measurementData);
			// The option map is serialized into optionText before the entry goes into the intent.
			entry.optionText = AppUtil.map2text(AppUtil.getJsonWrapMap(entry.optionMap, true));
			intent.putExtra("EXTRA_ENTRY", entry);
			// The result comes back through onMyActivityResult with REQUEST_EVENT_DATA_DETAIL.
			activityResultLauncherMap.get(AppUtil.REQUEST_EVENT_DATA_DETAIL).launch(intent);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		}//try
		catch (Exception e) {
			e.printStackTrace();
		}//catch
	}//openEventDataDetailActivity

	public void updateEventData() {
		// Without a measurement id there is no data file to rewrite.
		if (FenvaDorUtil.isNullOrNone(measurementData.getMeasurementId())) {
			return;
		}//if
		try {
			// Reads the measurement's data file as UTF-8 JSON and turns it into a map.
			String jsonString = new String(FenvaDorUtil.getFileByteArray(AppUtil.getDataContentFile(getApplicationContext(), measurementData)), "UTF-8");
			JSONObject jsonObject = new JSONObject(jsonString);
			Map<String, Object> dataMap = AppUtil.json2map(jsonObject);

			if (dataMap != null) {
				@SuppressWarnings("unchecked")
				List<Map<String, Object>> mapList = (List<Map<String, Object>>)dataMap.get("data");
				// Records are matched by position, so the file's "data" array must list entries in
				// dataList order; a shorter array throws and ends in the failure toast.
				int recordSize = dataList.size();
				for (int i = 0; i < recordSize; i++) {
					Map<String, Object> optionMap = mapList.get(i);
					String colorText = (String) dataList.get(i).optionMap.get("color");
					// "0" is stored as an empty color, and an eight-character value starting with
					// "ff" loses those two characters, e.g. "ff3366cc" becomes "3366cc".
					if ("0".equals(colorText)) {
						colorText = "";
					} else if (colorText != null && colorText.length() == 8 && colorText.substring(0, 2).equalsIgnoreCase("ff")) {
						colorText = colorText.substring(2);
					}//if
					optionMap.put("color", colorText);
				}//for

				//データリストを設定
				if (AppUtil.setDataList(getApplicationContext(), measurementData, dataMap)) {
					//成功
					setResult(RESULT_OK);
				}//if
				else {
					//失敗メッセージ
					//Error データの保存に失敗しました。
					FenvaDorAndroidUtil.showToast(EventViewerActivity.this, getResources().getString(R.string.common_data_save_failed));
				}//else
			}//if
		}//try
		catch(Exception e) {
			//失敗メッセージ
			//Error データの保存に失敗しました。
			FenvaDorAndroidUtil.showToast(EventViewerActivity.this, getResources().getString(R.string.common_data_save_failed));

			e.printStackTrace();
		}
	}//updateEventData

	/*============================================================
	 * for Task callback implements
	 * ============================================================
	 */
	@Override
	public void taskCompleted(Map<String, ?> taskParamMap) {
		// Routes the callback by TASK_MODE: title edits, list selection and color picks.
		String taskMode = (String)taskParamMap.get("TASK_MODE");
		if (debug > 2) { Log.v("HOGE", "taskMode=" + taskMode + "@" + getClass().getSimpleName()); }
		if ("TASK_MODE_EDIT_TEXT_COMPLETED".equals(taskMode)) {
			String uri = (String)taskParamMap.get("URI");
			String result = (String)taskParamMap.get("RESULT");
			if (result == null) {
				result = "";
			}//if
			// Only the "data_title" URI is handled; a null result sets an empty title.
			if ("data_title".equals(uri)) {
				setDataTitle(result);
			}//if
		}//if
		else if ("TASK_MODE_LIST_ITEM_SELECTED".equals(taskMode)) {
			FenvaDorAndroidUtil.showAlertDialog(this, "確認", "イベント詳細画面へ");
		}//if
		else if ("TASK_MODE_PICK_COLOR_COMPLETED".equals(taskMode)) {
			String result = (String)taskParamMap.get("RESULT");
			if (debug > 2) { Log.v("HOGE", "result=" + result); }
			// A color pick with no remembered entry is ignored.
			if (lastSelectedEntry != null) {
				Log.v("HOGE", "lastSelectedEntry=" + lastSelectedEntry);
				KeyValueEntry entry = lastSelectedEntry;

				entry.optionMap.put("color", result);
				// The fallback palette color uses the entry's current index in dataList.
				int color = AppUtil.getColor(result, AppUtil.CHART_COLOR[dataList.indexOf(entry) % AppUtil.CHART_COLOR.length]);
				((ImageButton)lastSelectedEntry.optionMap.get("$ImageButton")).setBackgroundColor(color);
				Map<?, ?> threshMap = (Map<?, ?>)entry.optionMap.get("thresh");
				// A threshold inequality without ">" draws the line in a fixed translucent color,
				// while the fill always takes the picked color.
				boolean isIcn = !((String)threshMap.get("inequality")).contains(">");
				// Null data sets in the array are skipped.
				LineDataSet[] lineDataSetList = (LineDataSet[])entry.optionMap.get("$LineDataSet[]");
				for (LineDataSet lineDataSet: lineDataSetList) {
					if (lineDataSet != null) {
						if (isIcn) {
							int alphaColor = 0x33F2F29F;
							lineDataSet.setColor(alphaColor);// only IcN
						}//if
						else {
							lineDataSet.setColor(color);
						}//else
						lineDataSet.setFillColor(color);
					}//if
				}//for
				LineChart lineChart = (LineChart)entry.optionMap.get("$LineChart");
				lineChart.invalidate();
				// The new color is saved to the data file after the chart is repainted.
				updateEventData();
			}//if
		}//if
	}

	@Override
	protected void onMyActivityResult(int requestCode, int resultCode, Intent data) {
		if (debug > 2) { Log.v("HOGE", "onActivityResult("+requestCode+" : "+resultCode+")"); }
		// A detail result with data passes its EXTRA_TEXT to setTitleAndSave; results without data
		// are ignored.
		if (requestCode == AppUtil.REQUEST_EVENT_DATA_DETAIL) {
			if (data != null) {
				String text = data.getStringExtra("EXTRA_TEXT");
				setTitleAndSave(text);
			}
		}
	}
	
	@Override
	protected int getContentViewResourceId() {
		// Layout that holds the range bar, the row container and the add-mode buttons used above.
		return R.layout.function_event_viewer;
	}
}
