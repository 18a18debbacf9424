/*
 * Shows a saved logging measurement in three tabs (a value list, a chart and statistics) built
 * over one shared list of channel entries. Each entry's option map holds a LoggingData under
 * "$LoggingData". initView loads that list, builds three list adapters over the same list
 * instance, then sets up a ViewPager2 whose fragments are later found by their tags "f0", "f1" and
 * "f2". The activity keeps the selection state (highlighted value position, selected channel,
 * range bar thumbs) and pushes it to the chart fragment and the adapters. Dialog results come back
 * through taskCompleted, which edits a LoggingData, writes the colors and comments back to the
 * content file, and refreshes the views.
 */
package com.syverel.dpm.func.logging;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.appyvet.rangebar.RangeBar;
import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.FenvaDorImageUtil;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.DataListActivity;
import com.syverel.dpm.DataViewerActivity;
import com.syverel.dpm.R;
import com.syverel.dpm.db.AppDBConnection;
import com.syverel.dpm.fragment.ColorPickerDialogFragment;
import com.syverel.dpm.fragment.EditTextDialogFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class LoggingViewerActivity extends DataViewerActivity {
	/**
	 * Sets how much is logged: above 2 enables the verbose traces and above 1 the save traces, so
	 * with 3 every guarded log is written.
	 */
	private int debug = 3;

	/**
	 * These three texts are filled from the first channel by initDataList and appear only in the
	 * status dialog.
	 */
	protected String intervalText = "";
	protected String startDateText = "";
	protected String stopDateText = "";

	/**
	 * The same instance is handed to all three adapters, so it is cleared and refilled in place
	 * rather than replaced, keeping the adapters pointed at the live list.
	 */
	protected List<KeyValueEntry> dataList = new ArrayList<KeyValueEntry>();

	protected LoggingDataListAdapter valueListAdapter = null;
	protected LoggingChartListAdapter graphListAdapter = null;
	protected LoggingStatsListAdapter statsListAdapter = null;

	/**
	 * Only setViewPortHandler assigns this; the activity just stores it for later
	 * getViewPortHandler callers.
	 */
	protected ViewPortHandler chartViewPortHandler = null;
	/**
	 * -1 means no value position or no channel is selected yet.
	 */
	protected int dataHighlightIndex = -1;
	protected int dataSetIndex = -1;
	/**
	 * The range starts with left at 0 and right at -1 until the range bar first reports a released
	 * touch.
	 */
	protected int leftRangeIndex = 0;
	protected int rightRangeIndex = -1;

	/**
	 * Set when a list row is selected and read later by the comment and color dialog results,
	 * which apply to this entry.
	 */
	protected KeyValueEntry lastSelectedEntry = null;

	public void setViewPortHandler(ViewPortHandler chartViewPortHandler) {
		if(debug > 2) Log.v("HOGE", "setViewPortHandler("+chartViewPortHandler+")");
		this.chartViewPortHandler = chartViewPortHandler;
	}

	public ViewPortHandler getViewPortHandler() {
		return this.chartViewPortHandler;
	}

	public int getDataHighlightIndex() {
		return this.dataHighlightIndex;
	}

	public int getDataSetIndex() {
		return this.dataSetIndex;
	}

	public List<KeyValueEntry> getDataList() {
		return this.dataList;
	}

	/**
	 * Selects by position, so entry dataset_index becomes the selected one and all others are
	 * cleared, and it moves every channel to the same value position i_pos. Every entry must hold
	 * a LoggingData here because it is dereferenced without a check.
	 */
	public void setValueIndex(int i_pos, int dataset_index) {
		dataSetIndex = dataset_index;
		dataHighlightIndex = i_pos;
		KeyValueEntry dataEntry;
		LoggingData loggingData;
		for(int ii=0; ii<dataList.size(); ii++) {
			dataEntry = dataList.get(ii);
			dataEntry.isSelected = dataset_index == ii;
			loggingData = (LoggingData)dataEntry.optionMap.get("$LoggingData");
			loggingData.setValueIndex(i_pos);
		}
		notifyDataSetChanged();
	}

	/**
	 * initView must have built the adapters before this runs, because all three are dereferenced
	 * directly. The chart fragment "f1" is not refreshed here; it gets its own
	 * notifyDataSetChanged calls with the range and selection state.
	 */
	public void notifyDataSetChanged() {
		valueListAdapter.notifyDataSetChanged();
		graphListAdapter.notifyDataSetChanged();
		statsListAdapter.notifyDataSetChanged();

		// ViewPager2 tags its fragments "f" + position
		LoggingDataFragment dataFragment = (LoggingDataFragment)getSupportFragmentManager().findFragmentByTag("f0");
		if(debug > 2) Log.v("HOGE", "dataFragment="+dataFragment);
		if(dataFragment != null) {
			dataFragment.invalidateListView();
		}

		LoggingStatsFragment statsFragment = (LoggingStatsFragment)getSupportFragmentManager().findFragmentByTag("f2");
		if(statsFragment != null) {
			statsFragment.invalidateListView();
		}

	}


	/**
	 * Each of these getters logs the adapter's count, so it dereferences the adapter and needs
	 * initView to have run first.
	 */
	public LoggingDataListAdapter getValueListAdapter() {
		if(debug > 2) Log.v("HOGE", "valueListAdapter="+valueListAdapter+" : "+valueListAdapter.getCount());
		return valueListAdapter;
	}
	public LoggingChartListAdapter getGraphListAdapter() {
		if(debug > 2) Log.v("HOGE", "graphListAdapter="+graphListAdapter+" : "+graphListAdapter.getCount());
		return graphListAdapter;
	}
	public LoggingStatsListAdapter getStatsListAdapter() {
		if(debug > 2) Log.v("HOGE", "statsListAdapter="+statsListAdapter+" : "+statsListAdapter.getCount());
		return statsListAdapter;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is inflated before the base call, so this activity's items are added ahead of
		// any the base class adds.
		initMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}

	protected void initMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.function_logging_viewer, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// The home arrow closes the viewer without the back-transition animation used in
		// onBackPressed.
		if(itemId == android.R.id.home) {
			finish();
			return true;
		}else if(itemId == R.id.FunctionLoggingSettingsMenuItem) {
			showLoggingStatusConfirmDialog();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private void showLoggingStatusConfirmDialog() {
		String comment = (String)measurementData.get("comment");
		// A stored comment "a,b" becomes "\na\nb", giving one line per comma-separated part below
		// the other status lines. An empty or null comment is passed to the format string
		// unchanged.
		if(!FenvaDorUtil.isNullOrNone(comment)) comment = ("\n"+comment.trim()).replace(',', '\n');
		new AlertDialog.Builder(this)
			.setMessage(getResources().getString(R.string.function_logging_status_dialog_message, intervalText, startDateText, stopDateText, comment))
			.setPositiveButton(android.R.string.ok,null)
			.show();
	}

	/**
	 * On confirmation this opens the data list with the "function_logging" referrer and the
	 * current measurement id, then closes the viewer. "No" just dismisses the dialog.
	 */
	private void showLoggingStopConfirmDialog() {
		new AlertDialog.Builder(this)
			.setTitle(R.string.common_confirm)
			.setMessage(R.string.function_logging_stop_confirm_dialog_message)
			.setPositiveButton(android.R.string.yes,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					Intent intent = new Intent(getApplicationContext(),DataListActivity.class);
					intent.putExtra("EXTRA_REFERRER","function_logging");
					if(measurementData != null) {
						intent.putExtra("EXTRA_MEASUREMENT_ID",measurementData.getMeasurementId());
					}
					startActivity(intent);
					LoggingViewerActivity.this.overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
					LoggingViewerActivity.this.finish();
				}
			})
			.setNegativeButton(android.R.string.no,null)
			.show();
	}

	/**
	 * Builds one styled LineDataSet per channel that has a LoggingData. Each set starts with no
	 * points. It also builds a custom legend and sets the x-axis formatter on the given chart. The
	 * set label uses getUnit, while the legend label uses getAverageUnit.
	 */
	public LineData getLineData(LineChart chart) {
		List<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
		ILineDataSet dataSet;
		ArrayList<Entry> values;
		ArrayList<String> labels = new ArrayList<String>();
		KeyValueEntry dataEntry;
		LoggingData loggingData;

		int measure_channel = dataList.size();

		int[] colors = new int[measure_channel];
		String[] units = new String[measure_channel];

		// The legend array has one slot per list entry, so an entry without a LoggingData leaves a
		// null slot there, and its data set is skipped, which shifts the later set indices down by
		// one.
		LegendEntry[] legendEntries = new LegendEntry[measure_channel];

		for(int index=0; index<measure_channel; index++) {
			dataEntry = dataList.get(index);
			loggingData = (LoggingData)dataEntry.optionMap.get("$LoggingData");

			if(loggingData != null) {
				colors[index] = loggingData.getColor();
				units[index] = loggingData.getAverageUnit();
				legendEntries[index] = new LegendEntry();
				legendEntries[index].formColor = colors[index];
				legendEntries[index].label = units[index];

				values = new ArrayList<>();
				dataSet = new LineDataSet(values, loggingData.getUnit());
				((LineDataSet)dataSet).setLineWidth(2.5f);
				((LineDataSet)dataSet).setCircleRadius(2.0f);
				((LineDataSet)dataSet).setColor(colors[index]);
				((LineDataSet)dataSet).setCircleColor(colors[index]);

				((LineDataSet)dataSet).setDrawValues(false);
				((LineDataSet)dataSet).setDrawCircles(true);


				((LineDataSet)dataSet).setHighLightColor(Color.BLACK);
				((LineDataSet)dataSet).setHighlightLineWidth(6);
				((LineDataSet)dataSet).setDrawHorizontalHighlightIndicator(false);
				// The highlight is a thick black vertical line only, because the horizontal
				// indicator is turned off above.
				dataSets.add(dataSet);
			}
		}

		// The value formatter is applied to all sets at once, although drawing of values is
		// switched off per set.
		LineData data = new LineData(dataSets);
		data.setValueFormatter(AppUtil.getChartValueFormat());

		chart.getLegend().setCustom(legendEntries);

		XAxis xAxis = chart.getXAxis();
		xAxis.setGranularityEnabled(true);
		// Granularity keeps the x axis on whole steps, so index-based labels don't repeat at
		// fractional positions.
		xAxis.setValueFormatter(new IndexAxisValueFormatter(labels));

		YAxis yAxis = chart.getAxisLeft();
		Log.v("HOGE", "yAxis1 = "+yAxis.getAxisMinimum()+ " - "+yAxis.getAxisMaximum());

		return data;
	}



	/**
	 * Always returns true, so initView never stops at this step. With an empty list only
	 * intervalText is reset, and the start and stop texts keep their previous values.
	 */
	protected boolean initDataList() {
		dataList.clear();
		List<KeyValueEntry> list = AppUtil.getDataList(getApplicationContext(),measurementData);
		if(list != null) dataList.addAll(list);

		if(dataList.size() == 0) {
			intervalText = "";
		}else{
			LoggingData loggingData = (LoggingData)dataList.get(0).optionMap.get("$LoggingData");
			// Missing or non-numeric interval parts default to 0. For example, stored values "0",
			// "5" and "30" give getTimeText(this, 0, 5, 30).
			int hour 		= FenvaDorUtil.s2i((String)loggingData.get("intervalHour"), 0);
			int miniute 	= FenvaDorUtil.s2i((String)loggingData.get("intervalMiniute"), 0);
			int second 		= FenvaDorUtil.s2i((String)loggingData.get("intervalSecond"), 0);
			intervalText = AppUtil.getTimeText(this,hour,miniute,second);

			// A missing date or time shows up as the text "null" in the joined string, because get
			// returns the object and it is concatenated as is.
			startDateText 		= loggingData.get("startDate")+" "+loggingData.get("startTime");
			stopDateText 		= loggingData.get("stopDate")+" "+loggingData.get("stopTime");

		}

		return true;
	}

	@Override
	protected boolean initView() {

		// The list is filled first because the adapters below take it by reference and the tabs
		// read from them.
		if( !initDataList() ) return false;

		this.valueListAdapter = new LoggingDataListAdapter(this,R.layout.function_logging_value_view,dataList,this);
		this.graphListAdapter = new LoggingChartListAdapter(this,R.layout.function_logging_value_view,dataList,this);
		this.statsListAdapter = new LoggingStatsListAdapter(this,R.layout.function_logging_value_view,dataList,this);

		return initTabView();
	}

	protected boolean initTabView() {
		TabLayout tabLayout = (TabLayout)findViewById(R.id.tab_layout);

		final ViewPager2 viewPager = (ViewPager2)findViewById(R.id.pager);
		// Swiping is disabled, so pages change only through the tabs, and each change goes through
		// the page callback below.
		viewPager.setUserInputEnabled(false);
		viewPager.setAdapter(new LoggingFragmentAdapter(this));

		// Titles are indexed by pager position and must stay in the order of
		// LoggingFragmentAdapter.createFragment: values, chart, stats.
		final int[] tabIds = new int[] {
			R.string.function_logging_viewer_value_tab,
			R.string.function_logging_graph_tab,
			R.string.function_logging_stats_tab
		};

		new TabLayoutMediator(tabLayout, viewPager, new TabLayoutMediator.TabConfigurationStrategy() {
			@Override
			public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
				tab.setText(tabIds[position]);
			}
		}).attach();

		// The viewer opens on the chart tab, position 1.
		viewPager.setCurrentItem(1);
		viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
			@Override
			public void onPageSelected(int position) {
				super.onPageSelected(position);
				// Refreshes the adapters and list fragments whenever a tab is selected, so the
				// page now shown reflects the current selection.
				notifyDataSetChanged();
			}
		});

		return true;
	}

	/**
	 * Only a released touch (ACTION_UP) is acted on. The thumb indices are stored, and the full
	 * state goes to the chart fragment with them, so dragging does not redraw the chart on every
	 * move.
	 */
	public void initChartRangeBar(RangeBar rangeBar) {
		rangeBar.setOnRangeBarTouchListener(new RangeBar.OnRangeBarTouchListener() {
			@Override
			public void onRangeTouchListener(RangeBar rangeBar, int action, int leftThumbIndex, int rightThumbIndex, String leftThumbValue, String rightThumbValue) {
				Log.v("HOGE", "onRangeTouchListener("+rangeBar+", "+action+", "+leftThumbIndex+", "+rightThumbIndex+", "+leftThumbValue+", "+rightThumbValue+")");
				if(action == MotionEvent.ACTION_UP) {
					leftRangeIndex = leftThumbIndex;
					rightRangeIndex = rightThumbIndex;
					LoggingChartFragment chartFragment = (LoggingChartFragment)getSupportFragmentManager().findFragmentByTag("f1");
					if(chartFragment != null) {
						chartFragment.notifyDataSetChanged(dataList, dataHighlightIndex, dataSetIndex, leftRangeIndex, rightRangeIndex);
					}
				}
			}
		});

		// Thumb indices refer to ticks in the 0 to 128 scale. The minimum gap between thumbs comes
		// from LoggingUtil.
		rangeBar.setTickStart(0.0f);
		rangeBar.setTickEnd(128.0f);
		rangeBar.setCircleSize(16.0f);
		rangeBar.setPinRadius(-1.0f);
		rangeBar.setDrawTicks(false);
		rangeBar.setConnectingLineWeight(8.0f);
		rangeBar.setPinTextFormatter(null);
		rangeBar.setMinRange(LoggingUtil.LOGGING_CHART_MIN_RANGE);
	}

	/**
	 * Does nothing when the measurement has no id. Otherwise it reads the content file as UTF-8
	 * JSON, replaces its "color" and "comment" entries with per-channel lists in dataList order,
	 * and writes the map back.
	 */
	public void updateLoggingData() {
		if(FenvaDorUtil.isNullOrNone(measurementData.getMeasurementId())) return;
		try {
			String json_str = new String(FenvaDorUtil.getFileByteArray(AppUtil.getDataContentFile(getApplicationContext(),measurementData)),"UTF-8");
			Map<String, Object> valueMap = AppUtil.json2map(new JSONObject(json_str));

			if(valueMap != null) {
				// Position ii in both lists matches dataList entry ii, so the stored order must
				// follow the displayed order.
				int size = dataList.size();

				List<String> color_list = new ArrayList<>();
				List<String> comment_list = new ArrayList<>();

				String comment, color;
				LoggingData loggingData;
				for(int ii=0; ii<size; ii++) {
					loggingData = (LoggingData)dataList.get(ii).optionMap.get("$LoggingData");

					// store as RRGGBB when fully opaque, empty when no color
					color = Integer.toHexString( loggingData.getColor() );
					if( "0".equals(color) ) {
						color = "";
					}else if(color.length() == 8 && color.substring(0,2).equalsIgnoreCase("ff")) {
						color = color.substring(2);
					}
					color_list.add( color );

					comment = FenvaDorUtil.replaceIfTxt((String)loggingData.get("comment"),null,"");
					comment_list.add( comment );
				}
				valueMap.put("color",color_list);
				valueMap.put("comment",comment_list);

				// RESULT_OK is set only when the write succeeds, so the caller can tell that the
				// stored data changed.
				if( AppUtil.setDataList(getApplicationContext(), measurementData, valueMap) ) {
					setResult(RESULT_OK);
				}else{
					FenvaDorAndroidUtil.showToast(this,getResources().getString(R.string.common_data_save_failed));
				}

			}
		}catch(Exception e) {
			FenvaDorAndroidUtil.showToast(this,getResources().getString(R.string.common_data_save_failed));
		}
	}

	/**
	 * Saves the visible pager as a JPEG in a new randomly named folder and inserts a new
	 * "logging_img" measurement that copies the listed fields of the current one. It then opens
	 * the data list. If the screenshot fails, it only shows a toast and stays here.
	 */
	@Override
	protected void onClickSaveButton() {
		String folderName = UUID.randomUUID().toString();

		Map<String,String> measurementDataMap = new HashMap<String,String>();

		String key,dataTag = "";
		String[] keyArray = new String[]{"date","title","gps","comment","tag","model","serial","instrument","co_folders","group_path","remarks","additional"};
		for(int ii=0; ii<keyArray.length; ii++) {
			key = keyArray[ii];
			dataTag = (String)measurementData.get(key);
			// Missing fields are stored as empty strings, so the map never holds null values.
			if(dataTag == null) dataTag = "";
			measurementDataMap.put(key,dataTag);
		}

		// With at least one channel, the copied date is replaced by the first channel's timestamp
		// at its current value position. If that position gives no date, the no-argument
		// getListValueDateTime is used instead.
		if(dataList.size() > 0) {
			LoggingData loggingData = (LoggingData)dataList.get(0).optionMap.get("$LoggingData");

			int valueIndex = loggingData.getValueIndex();
			String date = loggingData.getListValueDateTime(valueIndex);
			Log.v("HOGE","date="+date+"; : "+valueIndex);
			if(date == null) {
				date = loggingData.getListValueDateTime();
				Log.v("HOGE","date="+date+"; : "+valueIndex);
			}
			measurementDataMap.put("date",date);
		}
		measurementDataMap.put("type","logging_img");
		measurementDataMap.put("data_flag","data");
		measurementDataMap.put("folder",folderName);
		if(debug > 2) Log.v("HOGE","data="+measurementDataMap);



		File fileObj = new File( AppUtil.getDataSavePath(getApplicationContext(),folderName) );
		// The mkdirs result is not checked, so a failure here surfaces only as a failed screenshot
		// below.
		fileObj.mkdirs();
		// The file is named by the current time in milliseconds, for example 1700000000000.jpg.
		fileObj = new File(fileObj,System.currentTimeMillis()+".jpg");

		View shotView = findViewById(R.id.pager);
		boolean result = FenvaDorImageUtil.screenShot(shotView,fileObj.toString(),Bitmap.CompressFormat.JPEG,90);
		if(debug > 1) Log.v("HOGE","screenShot="+result);
		if(result) {
			try {
				AppDBConnection db = AppDBConnection.createAppDBConnection(getApplicationContext());
				
				try {
					long newRowId = db.insertMeasurementData(measurementDataMap);
					// A row id of -1 is treated as an insert failure and is routed to the
					// image-save-failed toast.
					if(newRowId == -1) throw new Exception("insertMeasurementData : "+newRowId);
					// The activity now points at the new row, so the intent below carries the new
					// id. If the insert failed, it still carries the old one.
					measurementData = db.getMeasurementData(String.valueOf(newRowId), true);
					if(debug > 1) Log.v("HOGE","insertMeasurementData : "+newRowId);
				} finally {
					// The connection is closed whether or not the insert succeeds, before the
					// media registration.
					db.close();
				}

				AppUtil.registMediaDB(getApplicationContext(),fileObj.toString(),"image/jpeg");

				FenvaDorAndroidUtil.showToast(this,getResources().getString(R.string.common_measurement_saved,getResources().getString(R.string.data_type_logging_img)));

				setResult(RESULT_OK,getIntent());
			}catch(Exception e) {
				FenvaDorAndroidUtil.showToast(this,getResources().getString(R.string.common_image_save_failed));
				e.printStackTrace();
			}

			// Navigation happens after any successful screenshot, even when the database step
			// failed.
			Intent intent = new Intent(getApplicationContext(),DataListActivity.class);
			intent.putExtra("EXTRA_REFERRER","function_logging");
			if(measurementData != null) {
				intent.putExtra("EXTRA_MEASUREMENT_ID",measurementData.getMeasurementId());
			}
			startActivity(intent);
			overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
			finish();

		}else{
			FenvaDorAndroidUtil.showToast(this,getResources().getString(R.string.common_image_save_failed));
		}
	}

	@Override
	protected void onClickActionButton() {
		showLoggingStopConfirmDialog();
	}


	@Override
	protected boolean initButtonAction() {
		// The base setup runs first, and then the edit area is hidden for this viewer.
		super.initButtonAction();
		findViewById(R.id.EditLinearLayout).setVisibility(View.GONE);
		return true;
	}

	/**
	 * Handles dialog and list results by TASK_MODE. Edit-text results set the title or the last
	 * selected channel's comment. Color results recolor that channel. List selections remember the
	 * entry and open a dialog or change the selected channel.
	 */
	@Override
	public void taskCompleted(Map<String, ?> optionMap) {
		String taskMode = (String)optionMap.get("TASK_MODE");
		if(debug > 2) Log.v("HOGE", "taskMode="+taskMode+" @ "+this.getClass().getSimpleName());
		if( "TASK_MODE_EDIT_TEXT_COMPLETED".equals(taskMode) ) {
			String uri = (String)optionMap.get("URI");
			String result = (String)optionMap.get("RESULT");
			if(result == null) result = "";
			if("data_title".equals(uri)) {
				setDataTitle(result);
			}else if("data_comment".equals(uri)) {
				// This needs an earlier list selection, because lastSelectedEntry is dereferenced
				// here. A null result has already become "", which clears the comment.
				LoggingData loggingData = (LoggingData)lastSelectedEntry.optionMap.get("$LoggingData");
				loggingData.set("comment",result);
				updateLoggingData();
				notifyDataSetChanged();
			}
		}else if( "TASK_MODE_PICK_COLOR_COMPLETED".equals(taskMode) ) {
			String result = (String)optionMap.get("RESULT");
			if(debug > 2) Log.v("HOGE","result="+result);
			if(lastSelectedEntry != null) {
				Log.v("HOGE","lastSelectedEntry="+lastSelectedEntry);
				// indexOf relies on equals, so -1 is passed to the chart if the entry is no longer
				// in the list.
				int index = dataList.indexOf(lastSelectedEntry);
				LoggingData loggingData = (LoggingData)lastSelectedEntry.optionMap.get("$LoggingData");
				loggingData.setColor(result);
				updateLoggingData();
				notifyDataSetChanged();
				LoggingChartFragment chartFragment = (LoggingChartFragment)getSupportFragmentManager().findFragmentByTag("f1");
				if(chartFragment != null) {
					chartFragment.notifyDataSetChanged(index,loggingData);
				}
			}
		}else if( "TASK_MODE_LIST_ITEM_SELECTED".equals(taskMode) ) {
			String uri = (String)optionMap.get("URI");
			KeyValueEntry dataEntry = (KeyValueEntry)optionMap.get("RESULT");
			lastSelectedEntry = dataEntry;
			Log.v("HOGE","lastSelectedEntry="+lastSelectedEntry);
			LoggingData loggingData = (LoggingData)dataEntry.optionMap.get("$LoggingData");

			if("note".equals(uri)) {
				// The "data_comment" URI given here is what the edit-text branch above matches
				// when the dialog returns.
				EditTextDialogFragment
					.newInstance(
						getResources().getString(R.string.data_comment_title_text),
						"data_comment",
						(String)loggingData.get("comment"),
						getResources().getString(R.string.no_comment_hint),
						-1,
						null
					)
					.show(getSupportFragmentManager(),"EditTextDialogFragment");
			}else if("color".equals(uri)) {
				ColorPickerDialogFragment
					.newInstance(
						getResources().getString(R.string.color_picker_title),
						"color_picker",
						loggingData.getColor(),
						true
					)
					.show(getSupportFragmentManager(),"ColorPickerDialogFragment");
			}else if("selected".equals(uri)) {
				// Reset first, so the index stays -1 when no entry matches. If several entries are
				// equal, the last one wins. Unlike setValueIndex, the selection here is found by
				// equality rather than by position.
				dataSetIndex = -1;
				KeyValueEntry listEntry;
				for(int ii=0; ii<dataList.size(); ii++) {
					listEntry = dataList.get(ii);
					Log.v("HOGE","dataEntry("+ii+")="+listEntry.key+" : "+listEntry.value+": entry="+dataEntry.key+" : "+dataEntry.value + " : "+listEntry.equals(dataEntry));
					listEntry.isSelected = listEntry.equals(dataEntry);
					if(listEntry.isSelected) dataSetIndex = ii;
				}
				
				// The chart gets the full state first, and then the adapters and list fragments
				// refresh.
				LoggingChartFragment chartFragment = (LoggingChartFragment)getSupportFragmentManager().findFragmentByTag("f1");
				if(chartFragment != null) {
					chartFragment.notifyDataSetChanged(dataList,dataHighlightIndex,dataSetIndex,leftRangeIndex,rightRangeIndex);
				}
				notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// This reverses the slide used when moving forward to the data list.
		overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
	}

	@Override
	protected int getContentViewResourceId() {
		return R.layout.function_logging_viewer;
		
	}

	/**
	 * Provides the three fixed pages. Their positions 0, 1 and 2 are what the activity's "f0",
	 * "f1" and "f2" tag lookups and casts depend on.
	 */
	static class LoggingFragmentAdapter extends FragmentStateAdapter {

		public LoggingFragmentAdapter(@NonNull FragmentActivity fragmentActivity) {
			super(fragmentActivity);
		}

		@NonNull
		@Override
		public Fragment createFragment(int position) {
			switch (position) {
			case 0: return new LoggingDataFragment();
			case 1:	return new LoggingChartFragment();
			case 2:	return new LoggingStatsFragment();
			// Positions outside 0 to 2 are not requested while getItemCount returns 3.
			default: return null;
			}
		}

		@Override
		public int getItemCount() {
			return 3;
		}
	}
}
