/*
 * Shows a saved comparator measurement as a bar chart and a data list in two non-swipeable tabs,
 * sharing one in-memory list of entries between them. initView loads the entries from the
 * measurement, builds the header, the channel value holder and the list adapter, then creates the
 * tabs; each page change calls notifyDataSetChanged so the visible fragment redraws from the
 * current list. getBarData turns the list into colored bars on a common unit and sizes the Y axis.
 * Selection flags on the entries, comments typed into a dialog, and screenshot saving all flow
 * back through this activity.
 */
package com.syverel.dpm.func.comparator;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.FenvaDorImageUtil;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.DataListActivity;
import com.syverel.dpm.DataViewerActivity;
import com.syverel.dpm.R;
import com.syverel.dpm.dao.ChannelValueHolder;
import com.syverel.dpm.db.AppDBConnection;
import com.syverel.dpm.fragment.EditTextDialogFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class ComparatorViewerActivity extends DataViewerActivity {

    /**
     * Log verbosity gate: values above 2 enable the per-call traces, above 1 the save traces; with
     * 3 both are on.
     */
    private int debug = 3;

    /**
     * Single list shared by the list adapter, the chart fragment and the selection methods;
     * initView clears and refills it in place, so references held by the adapter stay valid.
     */
    protected List<KeyValueEntry> dataList = new ArrayList<KeyValueEntry>();

    protected ComparatorDataListAdapter valueListAdapter = null;

    /**
     * Chart viewport and highlight are kept on the activity and exposed through getters so they
     * can be read back by callers that hold only the activity.
     */
    protected ViewPortHandler chartViewPortHandler = null;

    protected Highlight chartHighlight = null;

    /**
     * Forwarded unchanged to the chart fragment on every refresh.
     */
    protected boolean remeasurement = false;

    /**
     * Entry from the most recent list-item selection; the comment-edit result is applied to this
     * entry, so a selection must precede the edit dialog's completion.
     */
    protected KeyValueEntry lastSelectedEntry = null;

    protected ImageView deviceSignalStrengthImageView = null;

    protected TextView deviceTitleTextView = null;

    protected ImageView deviceBatteryStrengthImageView = null;

    protected ChannelValueHolder channelValueHolder = null;

    public void setViewPortHandler(ViewPortHandler chartViewPortHandler) {
    	Log.v("HOGE", "setViewPortHandler("+chartViewPortHandler + ")");
    	this.chartViewPortHandler = chartViewPortHandler;
    }

    public ViewPortHandler getViewPortHandler() {
    	return chartViewPortHandler;
    }

    public Highlight getHighlight() {
    	return chartHighlight;
    }

    /**
     * A null highlight with a valid index is synthesized as x=index, y=0, dataset 0, so list-side
     * selections can drive the chart highlight too. Exactly one entry ends up selected (none when
     * the index is -1 or out of range), and only that entry is pushed into the channel value
     * holder before both views are refreshed.
     */
    public void setValueIndex(Highlight highlight, int highlightIndex) {
    	if(highlight == null && highlightIndex != -1) {
    		highlight = new Highlight(highlightIndex, 0, 0);
    	}
    	this.chartHighlight = highlight;

    	for(int i=0; i<dataList.size(); i++) {
    		KeyValueEntry item = dataList.get(i);
    		item.isSelected = (i == highlightIndex);
        	if(item.isSelected) {
        		channelValueHolder.initView(item, false);
        	}
    	}
    	notifyDataSetChanged();
    }

    /**
     * Not a pure getter: when nothing is selected it marks the last entry selected and returns its
     * index. For example, with 4 entries and no selection it returns 3 and entry 3 stays selected;
     * an empty list returns -1.
     */
    public int getValueIndex() {
    	int count = dataList.size();
    	for(int i=0; i<count; i++) {
    		KeyValueEntry item = dataList.get(i);
    		if(item.isSelected) {
    			return i;
    		}
    	}
    	if(count > 0) {
    		dataList.get(count-1).isSelected = true;
    		return count-1;
    	}
    	return -1;
    }

    /**
     * Returns null rather than throwing for any index outside 0..size-1.
     */
    public KeyValueEntry getKeyValueEntry(int index) {
    	if(index < 0) {
    		return null;
    	}
    	if(index >= dataList.size()) {
    		return null;
    	}
    	return dataList.get(index);
    }

    public void notifyDataSetChanged() {
    	// ViewPager2's FragmentStateAdapter tags its fragments "f" plus the item id, which
    	// defaults to the position, so "f1" is the data tab and "f0" the chart tab. Either may not
    	// exist yet, hence the null checks.
    	ComparatorDataFragment dataFragment = (ComparatorDataFragment)getSupportFragmentManager().findFragmentByTag("f1");
    	if(debug > 2) {
    		Log.v("HOGE", "dataFragment="+dataFragment);
    	}
    	if(dataFragment != null) {
    		dataFragment.invalidateListView();
    	}

    	// valueListAdapter is created in initView, so this method must not run before initView.
    	valueListAdapter.notifyDataSetChanged();

    	ComparatorChartFragment chartFragment = (ComparatorChartFragment)getSupportFragmentManager().findFragmentByTag("f0");
    	if(debug > 2) {
    		Log.v("HOGE", "chartFragment="+chartFragment);
    	}
    	if(chartFragment != null) {
    		chartFragment.notifyDataSetChanged(dataList, true, remeasurement);
    	}
    }

    public ComparatorDataListAdapter getValueListAdapter() {
    	Log.v("HOGE", "valueListAdapter=" + valueListAdapter + " : " + valueListAdapter.getCount());
    	return valueListAdapter;
    }

    public List<KeyValueEntry> getDataList() {
    	return dataList;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home) {
			return onHomeClicked();
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Separated from onOptionsItemSelected so subclasses can change what the Up button does.
	 */
	protected boolean onHomeClicked() {
		finish();
		return true;
	}

	@SuppressWarnings("rawtypes")
	public BarData getBarData(BarChart chart, View listItemView) {
		
		List<IBarDataSet> barDataSets = new ArrayList<IBarDataSet>();
		List<String> labels = new ArrayList<String>();

		int count = dataList.size();
		// With no entries the chart shows only the threshold lines and touch is disabled. The
		// first limit sets the range 0..limit*1.1 (a limit of 50 gives 0..55); a second limit
		// resets the minimum and sets it to that limit*1.1.
		if(count == 0) {
			BarData barData = new BarData(barDataSets);
			barData.setValueFormatter(AppUtil.getChartValueFormat());
			chart.setTouchEnabled(false);

			// getChartLimitSi returns null in this class, so the limits are computed without a
			// unit prefix unless a subclass overrides it.
			String si = getChartLimitSi();
			float[] chartLimitValues = getChartLimitValue(si);
			Log.v("HOGE", "no data list : "+chartLimitValues+" : "+si);

			YAxis yAxis = chart.getAxisLeft();
			LimitLine ll;
			yAxis.removeAllLimitLines();
			for(int i=0; i<chartLimitValues.length; i++) {
				ll = new LimitLine(chartLimitValues[i], "");
				ll.setLineColor(Color.BLACK);
				ll.setLineWidth(4f);
				ll.enableDashedLine(10f, 10f, 0f);
				ll.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_TOP);
				yAxis.addLimitLine(ll);
				Log.v("HOGE", "chartLimitValue["+i+"]="+chartLimitValues[i]);
				if(i == 0) {
					yAxis.setAxisMinimum(0f);
					yAxis.setAxisMaximum(chartLimitValues[i] * 1.1f);
				} else if(i == 1) {
					yAxis.resetAxisMinimum();
					yAxis.setAxisMinimum(chartLimitValues[i] * 1.1f);
				}
			}
			return barData;
		}

		chart.setTouchEnabled(true);

		int passColor = ContextCompat.getColor(this, R.color.pass_bg_color);
		int warningColor = ContextCompat.getColor(this, R.color.warning_bg_color);
		int failColor = ContextCompat.getColor(this, R.color.fail_bg_color);

        // データリストからSIを収集して最頻出のSIをbaseSiとする
		String baseSi = null;
    	String si;

        // Counts how many entries use each SI prefix; a null prefix is counted as its own key.
        Map<String,Integer> countSiMap = new HashMap<String,Integer>();
        for(int i=0; i<count; i++) {
        	KeyValueEntry item = dataList.get(i);
        	si = (String)item.optionMap.get("si");
        	if(countSiMap.containsKey(si)) {
        		countSiMap.put(si, countSiMap.get(si) + 1);
        	} else {
        		countSiMap.put(si, 1);
        	}
        	item.optionMap.put("si", si);
        }
        List<Map.Entry<String, Integer>> list = new ArrayList<Map.Entry<String, Integer>>(countSiMap.entrySet());
        if(list.size() == 0) {
			BarData barData = new BarData(barDataSets);
			barData.setValueFormatter(AppUtil.getChartValueFormat());
            return barData;
        }
        // Sorted by count, highest first, so index 0 is the most frequent prefix. Ties keep
        // HashMap iteration order, which is unspecified, so which tied prefix wins is not
        // predictable.
        Collections.sort(list, new Comparator<Map.Entry<String, Integer>>() {

			@Override
			public int compare(Map.Entry<String, Integer> o1,
					Map.Entry<String, Integer> o2) {
				return o2.getValue().compareTo(o1.getValue());
			}
		});
        int[] barColorArray = new int[count];
        // Every bar is converted onto this one prefix through AppUtil.getChartValue, so entries
        // recorded with different prefixes share one scale.
        baseSi = list.get(0).getKey();
        if(debug > 2) {
        	Log.v("HOGE", "baseSi="+baseSi);
        }
        List<BarEntry> barEntries = new ArrayList<BarEntry>();
        String valueDetail;
    	String value;
    	String unit;
    	float valueFloat = Float.NaN;
    	float minValue = Float.NaN;
    	float maxValue = Float.NaN;
        for(int i=0; i<count; i++) {
        	KeyValueEntry item = dataList.get(i);
        	value = (String)item.optionMap.get("expvalue");
        	// Over-range readings are plotted at the converted ±9999.99 value but deliberately
        	// left out of min/max, so they cannot stretch the axis range computed below.
        	if("+OVER".equals(value) || "OVER".equals(value)) {
        		valueFloat = AppUtil.getChartValue(baseSi, "9999.99");
        	} else if("-OVER".equals(value)) {
        		valueFloat = AppUtil.getChartValue(baseSi, "-9999.99");
        	} else {
            	valueFloat = AppUtil.getChartValue(baseSi, value);
            	if(Float.isNaN(minValue) || valueFloat < minValue) {
            		minValue = valueFloat;
            	}
            	if(Float.isNaN(maxValue) || valueFloat > maxValue) {
            		maxValue = valueFloat;
            	}
        	}
        	value = String.valueOf(item.optionMap.get("value"));
        	si = (String)item.optionMap.get("si");
        	si = FenvaDorUtil.replaceIfTxt(si, null, "");
        	unit = (String)item.optionMap.get("unit");
        	unit = FenvaDorUtil.replaceIfTxt(unit, null, "");
        	// Per-bar detail string: raw value, prefix and unit concatenated, with null prefix and
        	// unit passed through replaceIfTxt first.
        	valueDetail = value + si + unit;
    		barEntries.add(new BarEntry(i, valueFloat, valueDetail));

    		String result = (String)item.optionMap.get("result");
    		// Any result other than WARNING or FAIL, including a missing one, is colored as a
    		// pass.
    		if("WARNING".equals(result)) {
    			barColorArray[i] = warningColor;
    		} else if("FAIL".equals(result)) {
    			barColorArray[i] = failColor;
    		} else {
    			barColorArray[i] = passColor;
    		}

        	labels.add(item.key);
        }

        String strLabel = "";
        BarDataSet barDataSet = new BarDataSet(barEntries, strLabel);
        barDataSet.setColors(barColorArray);
        barDataSet.setDrawValues(false);
        // The gap fraction shrinks by 0.08 per bar, floored at 0.15, and the bar width is 1 minus
        // the gap, so bars widen as entries are added. For example, 1 bar gives 0.85 gap and 0.15
        // width; 3 bars give 0.69 and 0.31; 10 or more bars clamp to 0.15 and 0.85.
        float barWidth = 0.93f - (barEntries.size() * 0.08f);
        barWidth = (barWidth < 0.15f) ? 0.15f : barWidth;
        barDataSet.setStackLabels(labels.toArray(new String[]{}));
        barDataSets.add(barDataSet);

        BarData barData = new BarData(barDataSets);
        barData.setBarWidth(1f - barWidth);
		barData.setValueFormatter(AppUtil.getChartValueFormat());
        XAxis xAxis = chart.getXAxis();
        xAxis.setGranularityEnabled(true);
        // Bar x values are the list indexes 0..n-1, so the index formatter maps each x back to the
        // entry key; granularity keeps labels on whole indexes.
        xAxis.setValueFormatter(new IndexAxisValueFormatter(labels));

    	float[] chartLimitValue = getChartLimitValue(baseSi);
        YAxis yAxis = chart.getAxisLeft();
        LimitLine ll;
        yAxis.removeAllLimitLines();
		for(int i=0; i<chartLimitValue.length; i++) {
			ll = new LimitLine(chartLimitValue[i], "");
			ll.setLineColor(Color.BLACK);
			ll.setLineWidth(4f);
			ll.enableDashedLine(10f, 10f, 0f);
			ll.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_TOP);
			yAxis.addLimitLine(ll);
		}
        // Axis bounds are reset before being set so that a range left from an earlier call (such
        // as the empty-list case) does not carry over.
        yAxis.resetAxisMaximum();
        yAxis.resetAxisMinimum();
		// NaN minimum means every entry was an over-range reading, so a fixed 0..1 range is used.
		if(Float.isNaN(minValue)) {
			yAxis.setAxisMinimum(0f);
			yAxis.setAxisMaximum(1f);
		} else {
			// A tenth of the spread is added as padding. Example: min 2 and max 12 give an offset
			// of 1 and, being non-negative, the range 0..13; min -4 and max 6 give -5..7.
			float offset = (maxValue - minValue) / 10;
	        // All plotted values are equal. A positive value v gives 0..1.1v (5 gives 0..5.5), a
	        // negative one gives 1.1v..0 (-5 gives -5.5..0), and zero gives 0..1.
	        if(offset ==0) {
	        	if(maxValue > 0) {
	        		yAxis.setAxisMinimum(0f);
	    			yAxis.setAxisMaximum(maxValue + (maxValue/10));
	        	} else if(maxValue < 0) {
	        		yAxis.setAxisMinimum(maxValue + (maxValue/10));
	        		yAxis.setAxisMaximum(0f);
	        	} else {
	        		yAxis.setAxisMinimum(0f);
	        		yAxis.setAxisMaximum(1f);
	        	}
	        } else {
	        	if(minValue >= 0f) {
	        		yAxis.setAxisMinimum(0f);
	        		yAxis.setAxisMaximum(maxValue + offset);
	        	} else if(maxValue <= 0) {
	        		yAxis.setAxisMinimum(minValue - offset);
	        		yAxis.setAxisMaximum(0f);
	        	} else {
	        		yAxis.setAxisMinimum(minValue - offset);
	        		yAxis.setAxisMaximum(maxValue + offset);
	        	}
	        }
	    }

        return barData;
	}

    /**
     * Threshold and inequality come from the loaded measurement; ComparatorUtil turns them into
     * limit-line values expressed in the given prefix.
     */
    protected float[] getChartLimitValue(String si) {
    	return ComparatorUtil.getChartLimitValue(si,
    			(String)measurementData.get("comparator_expthreshold"),
    			(String)measurementData.get("comparator_inequality")
    			);
	}

	@Override
	protected boolean initView() {
		// Reloaded on every call; a null result from AppUtil.getDataList leaves the list empty
		// rather than failing.
		dataList.clear();
		List<KeyValueEntry> loadedDataList = AppUtil.getDataList(getApplicationContext(), measurementData);
		if(loadedDataList != null) {
			dataList.addAll(loadedDataList);
		}

        // Hides the parent viewer's group icon and the device list and segment areas that this
        // screen does not use.
        findViewById(R.id.GroupImageView).setVisibility(View.INVISIBLE);

        findViewById(R.id.DeviceDataListLinearLayout).setVisibility(View.GONE);
        findViewById(R.id.SegmentLinearLayout).setVisibility(View.GONE);
        findViewById(R.id.SegmentDividerView).setVisibility(View.GONE);

		deviceSignalStrengthImageView = (ImageView)findViewById(R.id.DeviceSignalStrengthImageView);
		deviceTitleTextView = (TextView)findViewById(R.id.DeviceTitleTextView);
		deviceBatteryStrengthImageView = (ImageView)findViewById(R.id.DeviceBatteryStrengthImageView);
    	String comparatorModel = (String)measurementData.get("comparator_model");
    	String comparatorSerial = (String)measurementData.get("comparator_serial");
    	String title = (String)measurementData.get("comparator_instrument");
    	// Instrument name falls back to model#serial; the title is blanked only when that text is
    	// exactly "#", i.e. both model and serial are empty strings.
    	if(FenvaDorUtil.isNullOrNone(title)) {
    		title = comparatorModel + "#" + comparatorSerial;
    		if("#".equals(title)) {
    			title = "";
    		}
    	}
    	Log.v("HOGE", "title : " + comparatorModel + ", " + comparatorSerial + ", " + title);
        deviceSignalStrengthImageView.setImageResource(R.drawable.spacer_32_32);
        deviceTitleTextView.setText(title);
        deviceBatteryStrengthImageView.setImageResource(R.drawable.spacer_32_32);

        int bgColor1 = ContextCompat.getColor(this, R.color.bg_color_1);
        int bgColor2 = ContextCompat.getColor(this, R.color.bg_color_2);
        // Channel value holder starts with no entry; setValueIndex later fills it with the
        // selected entry.
        channelValueHolder = ChannelValueHolder.createHolder(findViewById(R.id.ChannelDataViewLinearLayout), bgColor1, bgColor2);
        ChannelValueHolder.initView(channelValueHolder, null, false);

		valueListAdapter = new ComparatorDataListAdapter(this,
				R.layout.function_comparator_value_view, dataList, this, measurementData);

		// Tabs are built last because their fragments read the adapter and data list created
		// above.
		initTabView();

		return true;
	}

	public void initTabView() {
        LinearLayout mainLayout = (LinearLayout)findViewById(R.id.MainLinearLayout);
        // The tab layout is inflated into the main layout, so this method should run only once per
        // content view or the tabs would be added again.
        mInflater.inflate(R.layout.function_comparator_tab, mainLayout);

        TabLayout tabLayout = findViewById(R.id.tab_layout);
		ViewPager2 viewPager = findViewById(R.id.pager);
		// Swiping is disabled, so pages change only through the tabs; this also keeps horizontal
		// chart gestures from flipping pages.
		viewPager.setUserInputEnabled(false);

		FragmentStateAdapter adapter = new ComparatorFragmentAdapter(this);
		// Adapter must be set before the mediator is attached; TabLayoutMediator needs it to
		// create the tabs.
		viewPager.setAdapter(adapter);

		int[] tabTitles = new int[]{R.string.function_comparator_chart_tab, R.string.function_comparator_data_tab};
        TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(tabLayout, viewPager, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(TabLayout.Tab tab, int position) {
                // Tab positions index this array directly and match the adapter's positions: 0
                // chart, 1 data.
                tab.setText(tabTitles[position]);
            }
        });
        tabLayoutMediator.attach();


        viewPager.setCurrentItem(0);
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                if (position == 0) {
                    onTabChanged("f0");
                } else if (position == 1) {
                    onTabChanged("f1");
                }
            }
        });
	}

	/**
	 * The tab id is not used; every page change refreshes both fragments and the list adapter.
	 */
	public void onTabChanged(String tabId) {
		notifyDataSetChanged();
	}

	@Override
	protected void onClickSaveButton() {
		String uuid = UUID.randomUUID().toString();
		Map<String,String> data = new HashMap<String,String>();
		String[] keys = new String[]{
				"date",
				"title",
				"gps",
				"comment",
				"tag",
				"model",
				"serial",
				"instrument",
				"co_folders",
				"group_path",
				"remarks",
				"additional"
		};
		String value;
		for(String key : keys) {
			value = (String)measurementData.get(key);
			if(value == null) {
				value = "";
			}
			data.put(key, value);
		}
		data.put("type", "comparator_img");
		data.put("data_flag", "data");
		// A fresh UUID names both the save folder and the record's folder field, linking the row
		// to its image directory.
		data.put("folder", uuid);

		if(debug > 2) {
			Log.v("HOGE", "data="+data);
		}

		File saveFolder = new File(AppUtil.getDataSavePath(getApplicationContext(), uuid));
		saveFolder.mkdirs();
		// File name is the current time in milliseconds with a .jpg extension, written as JPEG at
		// quality 90.
		String filename = System.currentTimeMillis()+".jpg";
		File saveFile = new File(saveFolder, filename);
		boolean saved = FenvaDorImageUtil.screenShot(findViewById(R.id.ViewerLinearLayout),
								saveFile.toString(), Bitmap.CompressFormat.JPEG, 90);
		if(debug > 1) {
			Log.v("HOGE", "screenShot=" + saved);
		}
		// Only a written image leads to a database insert; a failed screenshot shows a toast and
		// keeps the user on this screen.
		if(saved) {
			AppDBConnection conn = null;
			try {
				conn = AppDBConnection.createAppDBConnection(getApplicationContext());
				long rowId = conn.insertMeasurementData(data);
				// A -1 row id is turned into an exception so it reaches the same failure toast as
				// other errors.
				if(rowId == -1) throw new Exception("insertMeasurementData : " + rowId);
				// On success measurementData now refers to the new image record, so the list
				// screen opens on that record; after a failure it still holds the viewed
				// measurement.
				measurementData = conn.getMeasurementData(String.valueOf(rowId), true);
				if(debug > 1) {
					Log.v("HOGE", "insertMeasurementData : " + rowId);
				}
				AppUtil.registMediaDB(getApplicationContext(), saveFile.toString(), "image/jpeg");
				FenvaDorAndroidUtil.showToast(this,
						getResources().getString(R.string.common_measurement_saved, getResources().getString(R.string.data_type_comparator_img)));
				setResult(RESULT_OK, getIntent());
			} catch(Exception e) {
				FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.common_image_save_failed));
				e.printStackTrace();
			} finally {
				if(conn != null) conn.close();
			}

			// Reached after the database attempt whether it succeeded or failed, so a written
			// screenshot always leads to the data list and closes this viewer.
			Intent intent = new Intent(getApplicationContext(), DataListActivity.class);
			intent.putExtra("EXTRA_REFERRER", "function_comparator");
			if(measurementData != null) {
				intent.putExtra("EXTRA_MEASUREMENT_ID", measurementData.getMeasurementId());
			}
			startActivity(intent);
			finish();
		} else {
			FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.common_image_save_failed));
		}
	}

	/**
	 * Persists one entry's comment by rewriting the measurement's content JSON: the file is read
	 * as UTF-8, the element at index in its "list" array gets the new comment, and the whole map
	 * is written back. Without a measurement id nothing is written; an index of -1 or beyond the
	 * array throws and ends in the failure toast.
	 */
	public void updateComparatorData(int index, String comment) {
    	String measurementId = (String)measurementData.get("measurement_id");
    	if(FenvaDorUtil.isNullOrNone(measurementId)) {
    		return;
    	}
		try {
			byte[] content = FenvaDorUtil.getFileByteArray(AppUtil.getDataContentFile(getApplicationContext(), measurementData));
			String jsonString = new String(content, "UTF-8");
			JSONObject jObj = new JSONObject(jsonString);
			Map<String,Object> data = AppUtil.json2map(jObj);
			if(data == null) {
				return;
			}
			@SuppressWarnings("unchecked")
			Map<String,Object> item = (Map<String,Object>)((List<?>)data.get("list")).get(index);
			item.put("comment", comment);
			if(AppUtil.setDataList(getApplicationContext(), measurementData, data)) {
				FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.common_data_saved));
				setResult(RESULT_OK);
			} else {
				FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.common_data_save_failed));
			}
		} catch(Exception e) {
			e.printStackTrace();
			FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.common_data_save_failed));
		}
	}

	/**
	 * True when either the threshold or the inequality is missing, since both are needed to draw
	 * limit lines.
	 */
	protected boolean isNoComparator() {
		return FenvaDorUtil.isNullOrNone((String)measurementData.get("comparator_expthreshold")) ||
				FenvaDorUtil.isNullOrNone((String)measurementData.get("comparator_inequality"));
	}

	@Override
	public void taskCompleted(Map<String, ?> dataMap) {
		String taskMode = (String)dataMap.get("TASK_MODE");
		if(debug > 2) {
			Log.v("HOGE", "taskMode=" + taskMode + "@" + getClass().getSimpleName());
		}
		// Long-pressing the chart resets any zoom or pan.
		if("TASK_MODE_CHART_LONG_CLICKED".equals(taskMode)) {
        	BarLineChartBase chart = (BarLineChartBase)dataMap.get("RESULT");
        	if(chart != null) {
            	chart.fitScreen();
        	}
        } else if("TASK_MODE_EDIT_TEXT_COMPLETED".equals(taskMode)) {
        	// A null dialog result is treated as an empty comment or title.
        	String uri = (String)dataMap.get("URI");
        	String result = (String)dataMap.get("RESULT");
        	if(result == null) {
        		result = "";
        	}
        	if("data_title".equals(uri)) {
        		setDataTitle(result);
        	} else if("comparator_data_comment".equals(uri)) {

        		// Comment is stored on the in-memory entry first so the views show it at once,
        		// then written to the file at the entry's list position.
        		KeyValueEntry keyValueEntry = lastSelectedEntry;
        		Map<String,Object> optionMap = keyValueEntry.optionMap;
        		optionMap.put("comment", result);
        		int itemIndex = dataList.indexOf(keyValueEntry);
        		updateComparatorData(itemIndex, result);
        		notifyDataSetChanged();
        	}
        } else if("TASK_MODE_LIST_ITEM_SELECTED".equals(taskMode)) {
        	String uri = (String)dataMap.get("URI");
        	KeyValueEntry result = (KeyValueEntry)dataMap.get("RESULT");
        	// Every selection is remembered, not only "note", so a later comment dialog always
        	// edits the entry that opened it.
        	lastSelectedEntry = result;
        	if("note".equals(uri)) {
        		KeyValueEntry keyValueEntry = result;
        		Map<String,Object> optionMap = keyValueEntry.optionMap;
				String comment = (String)optionMap.get("comment");
				// The "comparator_data_comment" uri returns through the edit-completed branch
				// above when the dialog finishes.
				EditTextDialogFragment editTextDialogFragment = EditTextDialogFragment.newInstance(
						getResources().getString(R.string.data_comment_title_text),
						"comparator_data_comment",
						comment,
						getResources().getString(R.string.no_comment_hint),
						-1,
						null
						);
				editTextDialogFragment.show(getSupportFragmentManager(), "EditTextDialogFragment");
        	}
        }
	}

	/**
	 * Unit prefix for the empty-chart limit lines; null here, and subclasses can override it.
	 */
	protected String getChartLimitSi() {
		return null;
	}

	@Override
	protected int getContentViewResourceId() {
		return R.layout.function_comparator_viewer;
	}

	/**
	 * Two fixed pages: the chart at position 0 and the data list at position 1. Their positions
	 * produce the "f0" and "f1" tags looked up in notifyDataSetChanged.
	 */
	static class ComparatorFragmentAdapter extends FragmentStateAdapter {
	    public ComparatorFragmentAdapter(FragmentActivity fragmentActivity) {
	        super(fragmentActivity);
	    }

	    @Override
	    public Fragment createFragment(int position) {
	        switch (position) {
	        case 0:
	            return new ComparatorChartFragment();
	        case 1:
	            return new ComparatorDataFragment();
	        }
	        return null;
	    }

	    @Override
	    public int getItemCount() {
	        return 2;
	    }
	}
}
