/*
 * Shows logged measurement series as a line chart beside a value list: every sample when the
 * longest series has at most 128, otherwise a window of them chosen with a range bar. The host
 * activity supplies the list adapter, chart data, selected series, highlighted sample and a shared
 * viewport handler. onCreateView wires the views and calls setViewStatus, which runs
 * notifyDataSetChanged to refill every data set from the window and to update axes, legend,
 * highlight and range bar. Gesture callbacks record the visible x span into fields that
 * notifyDataSetChanged reads when restoring zoom. Chart x positions are offsets into the window,
 * so leftRangeIndex converts between chart x and absolute sample index in both directions.
 */
package com.syverel.dpm.func.logging;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.appyvet.rangebar.RangeBar;
import com.fenvador.android.util.KeyValueEntry;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.highlight.ChartHighlighter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.MPPointD;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Registered in onCreateView as the chart's own value-selection listener, so taps on points become
 * absolute sample indices on the activity.
 */
public class LoggingChartFragment extends LoggingDataFragment implements OnChartValueSelectedListener {
	
	// グラフに一度に表示する最大点数
	private static final int ALWAYS_DOTCOUNT = 128;
	
	/**
	 * Verbose logs guarded by debug > 2 are skipped at this value of 2.
	 */
	private int debug = 2;
	
	/**
	 * View modes cycled by the expand button in this order: list only, list with chart, chart
	 * only, then back to list.
	 */
	private final int VIEW_STATUS_LIST = 0;
	private final int VIEW_STATUS_BOTH = 1;
	private final int VIEW_STATUS_CHART = 2;
	
	protected int viewStatus = VIEW_STATUS_BOTH;// 0:List only, 1:List & Chart, 2:Chart only
	
	protected LineChart dataLineChart = null;
	/**
	 * Average unit of each series, sized to the data list on the first notifyDataSetChanged call
	 * and refreshed for any series whose data set is still empty.
	 */
	protected String[] aveUnit = {};
	protected ListView loggingValueListView = null;
	protected ImageButton expandImageButton = null;
	protected View loggingChartLinearLayout = null;
	protected TextView loggingChartDateTextView = null;
	protected RangeBar loggingChartRangeBar = null;
	/**
	 * Window bounds in sample indices, left inclusive and right exclusive; chart x 0 is sample
	 * leftRangeIndex.
	 */
	protected int leftRangeIndex = 0;
	protected int rightRangeIndex = -1;// -1: Right end
	/**
	 * Longest series length at the previous notifyDataSetChanged; a window whose right edge equals
	 * it counts as pinned to the newest data, and a larger new length marks values as added.
	 */
	protected int lastValuesCount = 0;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Log.v("HOGE", "onCreateView("+container+")");
		
        View view = inflater.inflate(R.layout.function_logging_chart, container, false);
        
        // 値のリスト
        loggingValueListView = (ListView)view.findViewById(R.id.LoggingValueListView);
		loggingValueListView.setAdapter(activity.getGraphListAdapter());
        
        // ExpandImage
        expandImageButton = (ImageButton)view.findViewById(R.id.ExpandImageButton);
        // Each ACTION_DOWN advances the view mode one step; returning true consumes every touch
        // event on the button.
        expandImageButton.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (viewStatus == VIEW_STATUS_LIST) {
						setViewStatus(VIEW_STATUS_BOTH);
					} else if (viewStatus == VIEW_STATUS_BOTH) {
						setViewStatus(VIEW_STATUS_CHART);
					} else if (viewStatus == VIEW_STATUS_CHART) {
						setViewStatus(VIEW_STATUS_LIST);
					}
				}
				return true;
			}
		});
        
        // グラフ
        loggingChartLinearLayout = view.findViewById(R.id.LoggingChartLinearLayout);
        
        // 日時TextView
        loggingChartDateTextView = (TextView) view.findViewById(R.id.LoggingChartDateTextView);
        // The date label stays hidden until a value is highlighted.
        loggingChartDateTextView.setVisibility(View.GONE);
        
        // Line Chart
        dataLineChart = (LineChart)view.findViewById(R.id.DataLineChart);
        { // 同じX値のハイライトは先頭のものを使う
	        // When several data sets have an entry at the tapped x value, the first highlight in
	        // the list is taken rather than one chosen by touch position; no entries gives no
	        // highlight.
	        ChartHighlighter<LineChart> highlighter = new ChartHighlighter<LineChart>(dataLineChart) {
	            @Override
	            protected Highlight getHighlightForX(float xVal, float x, float y) {
	                List<Highlight> highlights = getHighlightsAtXValue(xVal, x, y);
	                if(highlights.isEmpty())
	                    return null;
	                return highlights.get(0);
	            }
	        };
	        dataLineChart.setHighlighter(highlighter);
        }
        dataLineChart.setLogEnabled(true);
        dataLineChart.setDescription(null);
        dataLineChart.setHardwareAccelerationEnabled(true);
        
        // set data
        dataLineChart.setData(activity.getLineData(dataLineChart));
        
        // イベント
        dataLineChart.setOnChartValueSelectedListener(this);
    	// Every callback here except the two taps copies the chart's visible x span into
    	// lowestVisibleX and highestVisibleX, which notifyDataSetChanged uses as the left edge
    	// when restoring zoom after a refill.
    	dataLineChart.setOnChartGestureListener(new OnChartGestureListener() {
    		// Time of the latest pinch scale in milliseconds; -1 until the first one, so the first
    		// long press is never suppressed.
    		private long lastScaleTime = -1;
			
			@Override
			public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
				Log.v("HOGE", "onChartGestureStart");
				Log.v("HOGE", "debug : onChartGestureStart : " + dataLineChart.getLowestVisibleX() + " - " + dataLineChart.getHighestVisibleX());
				lowestVisibleX = dataLineChart.getLowestVisibleX();
				highestVisibleX = dataLineChart.getHighestVisibleX();
			}
			
			@Override
			public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
				Log.v("HOGE", "onChartGestureEnd");
				Log.v("HOGE", "debug : onChartGestureEnd : " + dataLineChart.getLowestVisibleX() + " - " + dataLineChart.getHighestVisibleX());
				lowestVisibleX = dataLineChart.getLowestVisibleX();
				highestVisibleX = dataLineChart.getHighestVisibleX();
			}
			
			@Override
			public void onChartLongPressed(MotionEvent me) {
				Log.v("HOGE", "debug : onChartLongPressed : " + dataLineChart.getLowestVisibleX() + " - " + dataLineChart.getHighestVisibleX());
				lowestVisibleX = dataLineChart.getLowestVisibleX();
				highestVisibleX = dataLineChart.getHighestVisibleX();
				
				// A long press within 750 ms of a scale belongs to the pinch and is ignored; e.g.
				// a scale at t and a press at t+500 return here.
				if (System.currentTimeMillis() - lastScaleTime < 750) {
					return;// 画面ズームの場合は長押しイベントを無効化
				}
			    // Otherwise the long press resets the view: full zoom-out, visible span back to
			    // the whole series, no highlight, no selected sample, and all lines at normal
			    // width (index -1 with fitScreen false never reads the null list).
			    dataLineChart.fitScreen();
			    lowestVisibleX = 0;
			    highestVisibleX = lastValuesCount;
			    dataLineChart.highlightValues(null);
			    activity.setValueIndex(-1, -1);
			    setDataSetIndex(null, -1, false);
			    loggingChartDateTextView.setVisibility(View.GONE);
			}
			
			@Override
			public void onChartDoubleTapped(MotionEvent me) {
				// Double tap zooms in by the library's fixed step.
				dataLineChart.zoomIn();
			}
			
			@Override
			public void onChartSingleTapped(MotionEvent me) {
			}
			
			@Override
			public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {
				Log.v("HOGE", "onChartFling("+me1+", "+me2+", "+velocityX+", "+velocityY+")");
				Log.v("HOGE", "debug : onChartFling : " + dataLineChart.getLowestVisibleX() + " - " + dataLineChart.getHighestVisibleX());
				lowestVisibleX = dataLineChart.getLowestVisibleX();
				highestVisibleX = dataLineChart.getHighestVisibleX();
			}
			
			@Override
			public void onChartScale(MotionEvent me, float scaleX, float scaleY) {
				lastScaleTime = System.currentTimeMillis();
				Log.v("HOGE", "onChartScale("+me+", "+scaleX+", "+scaleY+")");
				Log.v("HOGE", "debug : onChartScale : " + dataLineChart.getLowestVisibleX() + " - " + dataLineChart.getHighestVisibleX());
				lowestVisibleX = dataLineChart.getLowestVisibleX();
				highestVisibleX = dataLineChart.getHighestVisibleX();
			}
			
			@Override
			public void onChartTranslate(MotionEvent me, float dX, float dY) {
				Log.v("HOGE", "onChartTranslate("+me+", "+dX+", "+dY+")");
				Log.v("HOGE", "debug : onChartTranslate : " + dataLineChart.getLowestVisibleX() + " - " + dataLineChart.getHighestVisibleX());
				lowestVisibleX = dataLineChart.getLowestVisibleX();
				highestVisibleX = dataLineChart.getHighestVisibleX();
			}
		});
        
        // X Axis
        XAxis xAxis = dataLineChart.getXAxis();
        // Granularity keeps x labels on whole positions, which the index-based label formatter
        // needs.
        xAxis.setGranularityEnabled(true);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        
        // Y Axis 2
        YAxis yAxis1 = dataLineChart.getAxisRight();
        // Only the left axis is shown, and notifyDataSetChanged sizes and reads only that axis.
        yAxis1.setEnabled(false);
        
        // Y Axis
        YAxis yAxis2 = dataLineChart.getAxisLeft();
        Log.v("HOGE", "yAxis2 = " + yAxis2.getAxisMinimum() + " - " + yAxis2.getAxisMaximum());
        yAxis2.setValueFormatter(AppUtil.getChartYAxisValueFormat());
        
        // Range Bar
        loggingChartRangeBar = (RangeBar) view.findViewById(R.id.LoggingChartRangeBar);
        activity.initChartRangeBar(loggingChartRangeBar);
       
        // ViewStatus
        setViewStatus(viewStatus);
        
        // Current data
        List<KeyValueEntry> dl = activity.getDataList();
        int di = activity.getDataSetIndex();
        // Thickens the selected line; fitScreen false keeps this from reading series statistics.
        setDataSetIndex(dl, di, false);
        
        // Synchronized ViewPortHandler
        ViewPortHandler vph = dataLineChart.getViewPortHandler();
        // A handler the activity already holds, such as one stored by an earlier onCreateView,
        // passes its content area and touch matrix to this chart so zoom and pan carry over; this
        // chart's handler then becomes the stored one.
        ViewPortHandler oph = activity.getViewPortHandler();
        if (oph != null) {
        	vph.getContentRect().set(oph.getContentRect());
        	vph.refresh(oph.getMatrixTouch(), dataLineChart, true);
        } else {
        	vph.getContentRect().set(vph.getContentRect());
        	vph.refresh(vph.getMatrixTouch(), dataLineChart, true);
        }
        activity.setViewPortHandler(vph);
        
        // Highlight
        int highlightIndex = activity.getDataHighlightIndex();
        int dataSetIndex = activity.getDataSetIndex();
        if (highlightIndex != -1 && dataSetIndex != -1) {
	        // The stored highlight is an absolute sample index, so it is shifted into window
	        // positions; e.g. sample 400 with leftRangeIndex 372 becomes chart x 28, and positions
	        // outside the label list get no highlight.
	        int highlightIndex2 = highlightIndex - leftRangeIndex;
	        IndexAxisValueFormatter indexAxisValueFormatter = ((IndexAxisValueFormatter)xAxis.getValueFormatter());
			if (highlightIndex2 >= 0 && highlightIndex2 < indexAxisValueFormatter.getValues().length) {
				dataLineChart.highlightValue(highlightIndex2, dataSetIndex);
				loggingChartDateTextView.setVisibility(View.VISIBLE);
		        loggingChartDateTextView.setText(indexAxisValueFormatter.getFormattedValue(highlightIndex2));
			}
        }
        
        return view;
    }
    
    /**
     * Visible x span last reported by a gesture; lowestVisibleX is where notifyDataSetChanged
     * moves the view when restoring a zoomed state.
     */
    float lowestVisibleX = 0;
    float highestVisibleX = 1;
    
    /**
     * Shows or hides the list and the chart panel for the mode, uses the up arrow in the first two
     * modes and the down arrow in chart-only mode, then refills the chart from the activity's
     * current state.
     */
    protected void setViewStatus(int viewStatus) {
    	this.viewStatus = viewStatus;
		if (viewStatus == VIEW_STATUS_LIST) {
			loggingValueListView.setVisibility(View.VISIBLE);
			expandImageButton.setImageResource(R.drawable.abc_ic_ab_up_holo_light);
			loggingChartLinearLayout.setVisibility(View.GONE);
		} else if (viewStatus == VIEW_STATUS_BOTH) {
			loggingValueListView.setVisibility(View.VISIBLE);
			expandImageButton.setImageResource(R.drawable.abc_ic_ab_up_holo_light);
			loggingChartLinearLayout.setVisibility(View.VISIBLE);
		} else if (viewStatus == VIEW_STATUS_CHART) {
			loggingValueListView.setVisibility(View.GONE);
			expandImageButton.setImageResource(R.drawable.abc_ic_ab_down_holo_light);
			loggingChartLinearLayout.setVisibility(View.VISIBLE);
		}
		// 強制的に再描画を促す
		notifyDataSetChanged(activity.getDataList(), activity.getDataHighlightIndex(), activity.getDataSetIndex(), activity.leftRangeIndex, activity.rightRangeIndex);
    }
    
    /**
     * Rebuilds every data set from the window and updates axes, legend, highlight and range bar.
     * The passed bounds are the requested window, the fields hold the previous one, and comparing
     * them decides whether the window follows new data; the bounds finally used are written back
     * to the fields and the activity. dataHighlightInBothContext is an absolute sample index or
     * -1, dataSetIndex the selected series or -1. Nothing happens until the chart and its LineData
     * exist.
     */
    public void notifyDataSetChanged(List<KeyValueEntry> dataList, int dataHighlightInBothContext, int dataSetIndex, int leftRangeIndex, int rightRangeIndex) {
    	
    	if (debug > 2)
			Log.v("HOGE", "notifyDataSetChanged("+dataSetIndex+", "+leftRangeIndex+", "+rightRangeIndex+")");
    	
		if (dataLineChart == null) {
			return;
		}
		LineData lineData = dataLineChart.getData();
    	if (lineData == null) {
    		return;
    	}
    	
    	// Data sets are looked up by the same index as dataList, so the chart data needs one data
    	// set per list entry.
    	int dataListSize = dataList.size();
    	int[] current_colors = new int[dataListSize];
    	String[] current_units = new String[dataListSize];
    	// IF : (no data)
    	if (aveUnit.length == 0) {
	    	// 単位
	    	aveUnit = new String[dataListSize];
	    	for (int i = 0; i < aveUnit.length; i ++) {
	    		LoggingData tempLoggingData = (LoggingData) dataList.get(i).optionMap.get("$LoggingData");
	    		String tempUnit = tempLoggingData.getAverageUnit();
	    		aveUnit[i] = tempUnit;
	    	}
    	}
    	// 単位判定
		
		int dataMaxCount = 0;
		int dataMaxPoint = 0;
		// Finds the longest series (dataMaxPoint), which drives the window, and sets the unit of
		// any series whose data set has no entries yet.
		for (int i = 0; i < dataListSize; i ++) {
			LoggingData loggingData = (LoggingData) dataList.get(i).optionMap.get("$LoggingData");
	    	String tempUnit = loggingData.getAverageUnit();
	    	int tempValuesCount = loggingData.getValuesCount();
	    	if (tempValuesCount > dataMaxPoint) {
	    		dataMaxPoint = tempValuesCount;
	    	}
	    	LineDataSet dataSet = (LineDataSet) lineData.getDataSetByIndex(i);
	    	int entryCount = dataSet.getEntryCount();
	    	if (entryCount > dataMaxCount) {
	    		dataMaxCount = entryCount;
	    	}
	    	
			// 初回又は単位未設定は単位を設定するのみ
			boolean isModeChanged = entryCount == 0;
	    	if (isModeChanged) {
	    		aveUnit[i] = tempUnit;
	    	} else {
	    		aveUnit[i].equals(tempUnit);
	    	}
		}
		boolean isUseDotCount = false;
		boolean isLeftRightChanged = false;
		boolean isValuesAdded = false;
    	// More samples than ALWAYS_DOTCOUNT: a window is computed and the range bar shown.
    	if (dataMaxPoint > ALWAYS_DOTCOUNT) {
    		Log.v("HOGE", "debug : li="+leftRangeIndex+", ri="+rightRangeIndex+" : rri="+this.rightRangeIndex + " : lvc="+lastValuesCount + " : vc="+dataMaxPoint);
    		isUseDotCount = true;
    		// Both the previous and the requested window have a fixed right edge.
    		if (this.rightRangeIndex != -1 && rightRangeIndex != -1) {
    			// A window that ended at the previous data end slides with new data at the same
    			// width; e.g. 72 to 200 with 200 samples, then 210 samples, gives 82 to 210.
    			if (this.rightRangeIndex == lastValuesCount) {
	    			// 前回も最後からのRange選択の場合は自動追従
	    			if (lastValuesCount < dataMaxPoint) {
		    			int range = this.rightRangeIndex - this.leftRangeIndex;
		    			rightRangeIndex = dataMaxPoint;
		    			leftRangeIndex = rightRangeIndex - range;// 幅は一定
		    			isValuesAdded = true;
		    			isLeftRightChanged = true;
	    			}
    			} else if (this.leftRangeIndex != leftRangeIndex || this.rightRangeIndex != rightRangeIndex) {
	    			isLeftRightChanged = true;
    			}
    		} else {
    			// The right edge goes to the data end unless only the request is -1, in which case
    			// the previous right edge is kept; either way the width resets to ALWAYS_DOTCOUNT,
    			// e.g. 500 samples from the start give 372 to 500.
    			if (rightRangeIndex != -1 || this.rightRangeIndex == -1) {
	    			rightRangeIndex = dataMaxPoint;// データの右端
    			} else {
    				rightRangeIndex = this.rightRangeIndex;
    			}
    			leftRangeIndex = rightRangeIndex - ALWAYS_DOTCOUNT;// 幅は一定
    			if (lastValuesCount < dataMaxPoint) {
    				isValuesAdded = true;
    			}
    			isLeftRightChanged = true;
    		}
    		Log.v("HOGE", "debug : li="+leftRangeIndex+", ri="+rightRangeIndex+" : rri="+this.rightRangeIndex + " : lvc="+lastValuesCount + " : vc="+dataMaxPoint + " : hvx="+this.dataLineChart.getHighestVisibleX() + " < r="+ALWAYS_DOTCOUNT);
    		// NOTE: zoomによる切捨て対応
    		if (isLeftRightChanged && this.rightRangeIndex == lastValuesCount && this.dataLineChart.getHighestVisibleX() + 1.1f < ALWAYS_DOTCOUNT) {// +1.1fはzoomによる狂い対応
    			Log.v("HOGE", "debug : range fixed!");
    			rightRangeIndex = dataMaxPoint - 1;
			    leftRangeIndex = rightRangeIndex - ALWAYS_DOTCOUNT;
            }
    		Log.v("HOGE", "debug : li="+leftRangeIndex+", ri="+rightRangeIndex+" : rri="+this.rightRangeIndex + " : lvc="+lastValuesCount + " : vc="+dataMaxPoint + " : hvx="+this.dataLineChart.getHighestVisibleX() + " < r="+ALWAYS_DOTCOUNT);
    	} else {
    		// All samples fit, so the window is the whole longest series.
    		leftRangeIndex = 0;
    		rightRangeIndex = dataMaxPoint;
    	}
    	// RangeIndexを外に公開
    	this.leftRangeIndex = leftRangeIndex;
    	this.rightRangeIndex = rightRangeIndex;
    	activity.leftRangeIndex = this.leftRangeIndex;
    	activity.rightRangeIndex = this.rightRangeIndex;
    	
    	// 日時
    	List<String> dateTimes = new ArrayList<String>();
    	// #Legend
    	LegendEntry[] legendEntries = new LegendEntry[dataListSize];
    	float baseYMin = Float.NaN;
    	float baseYMax = Float.NaN;
    	// Each data set is emptied and refilled with window samples at x 0, 1, 2 and so on, so
    	// chart x plus leftRangeIndex is the sample index.
    	for (int i = 0; i < dataListSize; i ++) {
    		LoggingData loggingData = (LoggingData) dataList.get(i).optionMap.get("$LoggingData");
    		String ave = loggingData.getStatistic("ave", "si");
			LineDataSet dataSet = (LineDataSet)(lineData.getDataSetByIndex(i));
    		dataSet.clear();
    		Float tmpYMin = Float.NaN;
    		Float tmpYMax = Float.NaN;
    		int vi = leftRangeIndex;
    		int c = 0;
    		while (vi < rightRangeIndex) {
    			Map<String,String> value = loggingData.getValue(vi);
    			
    			// #X Axis は1回目だけaddする
    			if (i == 0) {
					dateTimes.add(loggingData.getListValueDateTime(vi));
				}
				
				float yf;
    			String valueStr = value.get("value");
    			// Over-range markers are plotted from getChartValue with the series' max statistic
    			// and a positive text (negative for -OVER), and are kept out of the y ranges so
    			// they do not stretch the axis.
    			if ("+OVER".equals(valueStr)) {
    				yf = AppUtil.getChartValue(ave, loggingData.getStatistic("max", "si"), "9999.99");
    			} else if ("OVER".equals(valueStr)) {
    				yf = AppUtil.getChartValue(ave, loggingData.getStatistic("max", "si"), "9999.99");
    			} else if ("-OVER".equals(valueStr)) {
    				yf = AppUtil.getChartValue(ave, loggingData.getStatistic("max", "si"), "-9999.99");
    			} else {
    				// Ordinary values update both the all-series range, which sizes the y axis,
    				// and this series' own range, which is stored below.
    				yf = AppUtil.getChartValue(ave, value.get("si"), valueStr);
    				if (Float.isNaN(baseYMin) || yf < baseYMin) {
    					baseYMin = yf;
    				}
    				if (Float.isNaN(baseYMax) || yf > baseYMax) {
    					baseYMax = yf;
    				}
    				if (tmpYMin.isNaN()) {
    					tmpYMin = yf;
    				} else if (yf < tmpYMin){
    					tmpYMin = yf;
    				}
    				if (tmpYMax.isNaN()) {
    					tmpYMax = yf;
    				} else if (yf > tmpYMax){
    					tmpYMax = yf;
    				}
    			}
        		// addEntry appends to data set i; the entry carries the value text with its unit
        		// as its data object.
        		lineData.addEntry(new Entry(c, yf, loggingData.getValueWithUnit(vi)), i);
        		
        		vi ++;
        		c ++;
    		}
    		// 色設定
    		current_colors[i] = dataSet.getColor();
    		// 単位
    		String unit = loggingData.getAverageUnit();
    		current_units[i] = unit;
    		
    		// 画面計算用最小・最大保存
    		loggingData.setStatistic("actual", "min", String.valueOf(tmpYMin));
    		loggingData.setStatistic("actual", "max", String.valueOf(tmpYMax));
    		
    		LegendEntry le = new LegendEntry();
			le.formColor = current_colors[i];
			le.label = current_units[i];
			legendEntries[i] = le;
    	}
    	
		// #0 - 画面Rangeを覚えておく
		ViewPortHandler vph_before = dataLineChart.getViewPortHandler();
		// Data coordinates of the top-left and bottom-right content corners before the refill;
		// their mean y becomes the vertical centre when zoom is restored.
		MPPointD min_before = dataLineChart.getValuesByTouchPoint(vph_before.contentLeft(), vph_before.contentTop(), YAxis.AxisDependency.LEFT);
		MPPointD max_before = dataLineChart.getValuesByTouchPoint(vph_before.contentRight(), vph_before.contentBottom(), YAxis.AxisDependency.LEFT);
		
		// #0
		Log.v("HOGE", "debug : before moveViewTo : " + dataLineChart.getLowestVisibleX() + " - " + dataLineChart.getHighestVisibleX());
		// #0
		float lhx = dataLineChart.getHighestVisibleX() + 2.25f;// zoom可能な最大値を多めに修正
    	Log.v("HOGE", "debug : li="+leftRangeIndex+", ri="+rightRangeIndex+" : rri="+this.rightRangeIndex + " : lvc="+lastValuesCount + " : vc="+dataMaxPoint + " : lvx="+lowestVisibleX);
    	// #2 - 画面Rangeを戻す
		float scaleX = vph_before.getScaleX();
		// Restoring applies only while zoomed in on x and with at least three samples in the
		// window.
		if (scaleX > 1.0f) {
			int range = rightRangeIndex - leftRangeIndex;
			int dc = range - 2;
			if (dc > 0) {
				
				if (isValuesAdded) {
					Log.v("HOGE", "debug : addLastOne : "+lowestVisibleX+" > " + (dataLineChart.getLowestVisibleX() - 1.0f));
				}
				// #2
				float ytouch_before = (float) (min_before.y + max_before.y) / 2;
				// When every sample is shown and the view was near the end, the view is moved to
				// start at the old right edge instead of the gesture-recorded left edge.
				if (!isUseDotCount && lhx >= dataMaxPoint) {
					lowestVisibleX = dataLineChart.getHighestVisibleX();
				}
				// #2
				dataLineChart.moveViewTo(lowestVisibleX, ytouch_before, YAxis.AxisDependency.LEFT);
				// #2
				float sx_before;
				// zoom multiplies the current x scale by (range - 1) / (range - 2), e.g. 50
				// samples give 49 / 48, about 1.02; a full ALWAYS_DOTCOUNT window keeps the scale.
				if (range == ALWAYS_DOTCOUNT) {
					sx_before = 1.0f;
				} else {
					sx_before = (float)(range - 1) / (float)(dc);
				}
				dataLineChart.zoom(sx_before, 1.0f, lowestVisibleX, ytouch_before);
				Log.v("HOGE", "debug : after moveViewTo : " + dataLineChart.getLowestVisibleX() + " - " + dataLineChart.getHighestVisibleX());
			}
		}
		Log.v("HOGE", "debug : notifyDataSetChanged1 : " + dataLineChart.getLowestVisibleX() + " - " + dataLineChart.getHighestVisibleX());
		Log.v("HOGE", "debug : li="+leftRangeIndex+", ri="+rightRangeIndex+" : rri="+this.rightRangeIndex + " : lvc="+lastValuesCount + " : vc="+dataMaxPoint + " : lvx="+lowestVisibleX);
		
		
		// Updated only after the window logic above has compared against the old value.
		lastValuesCount = dataMaxPoint;
    	
    	// #Legend
    	Log.v("HOGE", "DEBUG : "+rightRangeIndex+", "+leftRangeIndex);
		// One custom legend entry per series, colored like its line and labeled with its average
		// unit.
		dataLineChart.getLegend().setCustom(legendEntries);
    	
        // #X Axis
        XAxis xAxis = dataLineChart.getXAxis();
        xAxis.setGranularityEnabled(true);
        xAxis.setAxisMinimum(0);
		// The axis spans exactly the window positions, 0 to range - 1.
		xAxis.setAxisMaximum(rightRangeIndex - leftRangeIndex - 1);
		// Fewer labels on phones and in portrait, where there is less width.
		if (AppUtil.isTablet(getActivity())) {
			if (AppUtil.isPortrait(getActivity())) {
				xAxis.setLabelCount(4);
			} else {
				xAxis.setLabelCount(6);
			}
		} else {
			// Phone
			if (AppUtil.isPortrait(getActivity())) {
				xAxis.setLabelCount(2);
			} else {
				xAxis.setLabelCount(5);
			}
		}
		IndexAxisValueFormatter indexAxisValueFormatter = new IndexAxisValueFormatter(dateTimes);
		xAxis.setValueFormatter(indexAxisValueFormatter);
        
        // #Y Axis
        YAxis yAxis2 = dataLineChart.getAxisLeft();
		Log.v("HOGE", "yAxis3 = " + yAxis2.getAxisMinimum() + " - " + yAxis2.getAxisMaximum() + " : " + dataLineChart.getYMin() + " - " + dataLineChart.getYMax());
		if (Float.isNaN(baseYMin)) {
			yAxis2.setAxisMinimum(-1.0f);
			yAxis2.setAxisMaximum(1.0f);
		} else {
			// Pads the y axis by a tenth of the value span on each side; e.g. values 20 to 70 give
			// 15 to 75.
			float delta = (baseYMax - baseYMin) / 10;
			// All ordinary values equal: the axis runs from zero to a tenth past the value, e.g.
			// 50 gives 0 to 55 and -50 gives -55 to 0; zero, like having no values, gives -1 to 1.
			if (delta == 0) {
				float tmp = baseYMax / 10;
				if (baseYMax > 0) {
					yAxis2.setAxisMinimum(0);
					yAxis2.setAxisMaximum(baseYMax + tmp);
				} else if (baseYMax < 0) {
					yAxis2.setAxisMinimum(baseYMax + tmp);
					yAxis2.setAxisMaximum(0);
				} else {
					yAxis2.setAxisMinimum(-1.0f);
					yAxis2.setAxisMaximum(1.0f);
				}
			} else {
				yAxis2.setAxisMinimum(baseYMin - delta);
				yAxis2.setAxisMaximum(baseYMax + delta);
			}
		}
	    
	    // ハイライトも更新
	    if (dataSetIndex == -1) {
	    	if (dataHighlightInBothContext == -1) {
	    		dataLineChart.highlightValues(null);
				loggingChartDateTextView.setVisibility(View.GONE);
	    	} else {
	    		// Absolute sample index to chart x; a sample outside the window clears the
	    		// highlight and the date.
	    		int dataHighlightInChart = dataHighlightInBothContext - leftRangeIndex;
	    		indexAxisValueFormatter = ((IndexAxisValueFormatter)xAxis.getValueFormatter());
	    		if (dataHighlightInChart >= 0 && dataHighlightInChart < indexAxisValueFormatter.getValues().length) {
	    			dataLineChart.highlightValue(dataHighlightInChart, 0);
			    	loggingChartDateTextView.setVisibility(View.VISIBLE);
			        loggingChartDateTextView.setText(indexAxisValueFormatter.getFormattedValue(dataHighlightInChart));
	    		} else {
	    			dataLineChart.highlightValues(null);
					loggingChartDateTextView.setVisibility(View.GONE);
	    		}
	    	}
	    } else {
	    	// 選択中の線を太くする
	    	setDataSetIndex(dataList, dataSetIndex, true);
	    	if (dataHighlightInBothContext == -1) {
	    		dataLineChart.highlightValues(null);
				loggingChartDateTextView.setVisibility(View.GONE);
	    	} else {
		        indexAxisValueFormatter = ((IndexAxisValueFormatter)xAxis.getValueFormatter());
		        int dataHighlightInChart = dataHighlightInBothContext - leftRangeIndex;
	    		if (dataHighlightInChart >= 0 && dataHighlightInChart < indexAxisValueFormatter.getValues().length) {
	    			dataLineChart.highlightValue(dataHighlightInChart, dataSetIndex);
			    	loggingChartDateTextView.setVisibility(View.VISIBLE);
			        loggingChartDateTextView.setText(indexAxisValueFormatter.getFormattedValue(dataHighlightInChart));
	    		} else {
	    			dataLineChart.highlightValues(null);
					loggingChartDateTextView.setVisibility(View.GONE);
	    		}
		    }
		}
	    
	    // ALWAYS_DOTCOUNTを超える場合にRange表示
		if (!isUseDotCount) {
			loggingChartRangeBar.setVisibility(View.GONE);// すべてのデータを出力する場合は幅選択不要
		} else {
			loggingChartRangeBar.setVisibility(View.VISIBLE);
			loggingChartRangeBar.setTickEnd(dataMaxPoint);
			if (isLeftRightChanged) {
		    	loggingChartRangeBar.setRangePinsByIndices(this.leftRangeIndex, this.rightRangeIndex);
		    }
		}

	    
	    // 設定したら変更を通知して再描画
        dataLineChart.notifyDataSetChanged();
	    dataLineChart.invalidate();
	}

	/**
	 * @param index -1:全線標準、0-n：nの線を太く
	 * @param fitScreen 選択線の最小・最大が同じ場合に画面をリセットする
	 */
	public void setDataSetIndex(List<KeyValueEntry> dataList, int index, boolean fitScreen) {
		// Needs the chart created in onCreateView. Every line except index gets the normal width,
		// so -1 or any index past the data sets leaves all lines normal; with fitScreen, dataList
		// and index must be valid, since the stored actual min and max of that series are read.
		Log.v("HOEG", "setDataSetIndex(dataList, "+index+", "+fitScreen+")");
		LineData lineData = dataLineChart.getData();
    	if (lineData == null) {
    		return;
    	}
    	
		int size = lineData.getDataSetCount();
		for(int i = 0; i < size; i ++) {
        	LineDataSet tmpDataSet = (LineDataSet)(lineData.getDataSetByIndex(i));
            if (i == index) {
            	tmpDataSet.setLineWidth(6.0f);
            } else {
            	tmpDataSet.setLineWidth(2.5f);
            }
		}
		
		if (fitScreen) {
	    	LoggingData loggingData = (LoggingData) dataList.get(index).optionMap.get("$LoggingData");
	    	String min = loggingData.getStatistic("actual", "min");
	    	String max = loggingData.getStatistic("actual", "max");
	    	float fMin = AppUtil.getChartValue("", min);
	    	float fMax = AppUtil.getChartValue("", max);
	    	
	    	// 最小・最大が同じ場合は画面をリセット
			if (fMax == fMin) {
				dataLineChart.fitScreen();
			}
		}
	}
	
	
	
	/**
	 * 線の色を更新して再描画する
	 * @param index
	 * @param loggingData
	 */
	public void notifyDataSetChanged(int index, LoggingData loggingData) {
		// Only colors change, so the chart is redrawn without recomputing data; the legend must
		// already hold the custom entries set by the other notifyDataSetChanged, because the entry
		// at index is edited in place and set again.
		if (debug > 2)
			Log.v("HOGE", "notifyDataSetChanged("+index+", "+loggingData+")");
		if (dataLineChart == null) {
			return;
		}
		LineData lineData = dataLineChart.getLineData();
		LineDataSet dataSet = (LineDataSet) lineData.getDataSetByIndex(index);
		dataSet.setColor(loggingData.getColor());
		dataSet.setCircleColor(loggingData.getColor());
		
		LegendEntry[] legendEntries = dataLineChart.getLegend().getEntries();
		LegendEntry le = legendEntries[index];
		le.formColor = loggingData.getColor();
		dataLineChart.getLegend().setCustom(legendEntries);
		
		dataLineChart.invalidate();
	}
	
	// ***************************************************************************
	// OnChartValueSelectedListener
	// ***************************************************************************
	@Override
	public void onValueSelected(Entry e, Highlight h) {
		// Chart x is a window offset, so leftRangeIndex is added for the absolute sample; e.g. x
		// 10 in a window starting at 372 is sample 382. The selected series is passed back
		// unchanged.
		int x = Math.round(e.getX());
		Log.v("HOGE", "onValueSelected("+e+", "+h+") : "+x+"+"+this.leftRangeIndex);
		if (debug > 2)
			Log.v("HOGE", "onValueSelected("+e+", "+h+") : "+x+"+"+this.leftRangeIndex);
		int valueIndex = this.leftRangeIndex + x;
		activity.setValueIndex(valueIndex, activity.getDataSetIndex());
		IndexAxisValueFormatter indexAxisValueFormatter = ((IndexAxisValueFormatter)dataLineChart.getXAxis().getValueFormatter());
        loggingChartDateTextView.setVisibility(View.VISIBLE);
        loggingChartDateTextView.setText(indexAxisValueFormatter.getFormattedValue(x));
	}
	@Override
	public void onNothingSelected() {
		Log.v("HOGE", "onNothingSelected()");
		// Clears the selected sample but keeps the selected series.
		activity.setValueIndex(-1, activity.getDataSetIndex());
        loggingChartDateTextView.setVisibility(View.GONE);
	}
}
