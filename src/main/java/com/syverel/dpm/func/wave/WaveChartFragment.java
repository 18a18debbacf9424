/*
 * Hosts a line chart and one status text line for waveform display. onAttach stores the
 * WaveActivity, and onCreateView inflates the layout, finds the chart and calls initChartView.
 * initChartView styles the axes and then asks the activity through setChartData to fill the chart.
 * The activity then pushes data back with setData, setAxis, setRatio or setHarmValue. All of these
 * use the chart and text view found in onCreateView, so they only work after it. Subclasses
 * override initChartView to request a different data kind.
 */
package com.syverel.dpm.func.wave;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

public class WaveChartFragment extends Fragment {

	protected WaveActivity activity = null;
	
	/**
	 * Logs guarded by debug>2 print only when this is above 2.
	 */
	private int debug = 3;
	
	/**
	 * 数値フォーマット用のLocale
	 */
	private static final Locale FORMAT_LOCALE = new Locale("en","US"); 
	
	protected LineChart dataLineChart = null;
	protected TextView waveratioTextView = null;
	
	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if(debug>2)Log.v("HOGE","onCreateView("+container+") @ WaveChartFragment");

		View view = inflater.inflate(R.layout.function_wave_chart, container, false);
		
		Log.v("HOGE","dataLineChart(1)="+dataLineChart);
		dataLineChart = (LineChart)view.findViewById(R.id.DataLineChart);
		Log.v("HOGE","dataLineChart(2)="+dataLineChart);

		// initChartView needs dataLineChart assigned just above and activity set in onAttach.
		initChartView();
		
		this.waveratioTextView = (TextView) view.findViewById(R.id.WaveRatioTextView);
		// Stays hidden until setRatio or setHarmValue fill it in.
		this.waveratioTextView.setVisibility(View.INVISIBLE);
		
		return view;
	}

	
	protected void initChartView(){
		if(debug>2)Log.v("HOGE","initChartView @ WaveChartFragment");
		
		this.dataLineChart.setDescription(null);
		
		/** チャートのズームとスクロールの設定 **/
		AppUtil.initChartGestureListener(this.dataLineChart,"zoomIn");

		/** Xaxisの設定 **/
		XAxis xAxis = this.dataLineChart.getXAxis();
		xAxis.setGranularityEnabled(true);
		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
		xAxis.setAvoidFirstLastClipping(true);
		
		/** YAxisの設定 **/
		this.dataLineChart.getAxisRight().setEnabled(false);
		this.dataLineChart.getAxisLeft().setValueFormatter(AppUtil.getChartYAxisValueFormat());
		
		// Asks the host activity to load "wave" data into this chart.
		this.activity.setChartData("wave");
	}
	
	// 最大値と最小値からY軸最大値、Y軸最小値を設定
	// Y軸最大値、Y軸最小値をセット後、AppUtil.getChartYAxisValueFormat()で設定すること。
	protected void setAxis(BigDecimal drawMin, BigDecimal drawMax, String maxY){
		// If any argument is null the axes are left alone. maxY appears only in the log.
		if( drawMax == null || drawMin == null || maxY == null){
			return;
		}
		
        /** Xaxisの設定 **/
        XAxis xAxis = this.dataLineChart.getXAxis();
        xAxis.setGranularityEnabled(true);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setAvoidFirstLastClipping(true);
       
		// Equal bounds leave the Y limits unchanged instead of giving the chart a zero-height
		// range. Otherwise each bound is rounded half-up to three decimals, so 12.34567 becomes
		// 12.346, and the formatter is set again afterwards.
		if(drawMax.compareTo(drawMin)!=0){
			Log.v("HOGE","range : "+drawMin.toPlainString()+" - "+drawMax.toPlainString()+"("+maxY+")");
			YAxis yAxis = this.dataLineChart.getAxisLeft();
			
			
			yAxis.setAxisMaximum(drawMax.setScale(3, RoundingMode.HALF_UP).floatValue());
			yAxis.setAxisMinimum(drawMin.setScale(3, RoundingMode.HALF_UP).floatValue());
			yAxis.setValueFormatter(AppUtil.getChartYAxisValueFormat());
					
			Log.v("HOGE","range : "+	
					drawMin.setScale(3, RoundingMode.HALF_UP).floatValue()+" - "+
					drawMax.setScale(3, RoundingMode.HALF_UP).floatValue()+
					"("+maxY+")");
					
		}
	}

	protected void setData(LineData data, List<String> xValList){		
		// The chart is cleared first, so null data leaves it empty while the X axis is still
		// reconfigured.
		this.dataLineChart.clear();
		
		if(data != null){
			 this.dataLineChart.setData(data);
		}

		
		/** Xaxisの設定 **/
		XAxis xAxis = this.dataLineChart.getXAxis(); 
		xAxis.setGranularityEnabled(true);
		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
		// X index i is labelled with xValList entry i.
		xAxis.setValueFormatter(new IndexAxisValueFormatter(xValList));
		xAxis.setLabelCount(5);
		xAxis.setAvoidFirstLastClipping(false);
		
		this.dataLineChart.invalidate();
	}
	
	/**
	 * THD from 0 to 499 shows as a number, 500 or more shows "OVER", and a negative value shows
	 * "---". Crest in [0,100) uses "##0.0", so 3.14159 shows as "3.1". Crest of 100 or more shows
	 * "OVER", and a negative or NaN crest shows "---" because every comparison with NaN is false.
	 * With displayRatio set, diff, max1, max2 and offset are added.
	 */
	protected void setRatio(double crest,int thd, int difference,int max1Index,int max2Index,int offset,boolean displayRatio){
		
		/** return param adapt */
		String thdText;
		String crestText = "OVER";			
		thdText = "---";
		if(thd >= 0 && thd < 500) {
			thdText = String.valueOf(thd);
		} else if(thd >= 500) {
			thdText = "OVER";
		}
		DecimalFormat deciamlFormat = (DecimalFormat) NumberFormat.getNumberInstance(FORMAT_LOCALE);
		deciamlFormat.applyPattern("##0.0");				
		if(crest >= 0.0 && crest < 100.0) {
			crestText = deciamlFormat.format(crest);
		} else if (crest >= 100.0) {
			crestText = "OVER";
		} else {
			crestText = "---";
		}
		this.waveratioTextView.setVisibility(View.VISIBLE);
		if(displayRatio){
			this.waveratioTextView.setText("C.F. "+ crestText + "  THD "+thdText+"%"+
				"  diff"+String.format("%d", difference)+
				"  max1:"+String.format("%d", max1Index)+
				"  max2:"+String.format("%d", max2Index)+
				"  off:"+String.format("%d", offset));
		}else{
			this.waveratioTextView.setText("C.F. "+ crestText + "  THD "+thdText+"%");
		}
	}
	
	/**
	 * Uses the same THD rule as setRatio. The harmonic values use String.format with the default
	 * locale and two decimals, so 1.234 shows as "1.23" where '.' is the decimal point.
	 */
	protected void setHarmValue(int thd,double v1d,double v3d, double v5d, double v7d){
		
		String thdText;
		thdText = "---";
		if(thd >= 0 && thd < 500) {
			thdText = String.valueOf(thd);
		} else if(thd >= 500) {
			thdText = "OVER";
		}
		this.waveratioTextView.setVisibility(View.VISIBLE);
		this.waveratioTextView.setText(
				"THD "+thdText+"% "+
				"V1="+String.format("%1$.2f", v1d)+"  "+
				"V3=  "+String.format("%1$.2f", v3d)+"  "+					
				"V5="+String.format("%1$.2f", v5d)+"  "+
				"V7="+String.format("%1$.2f", v7d));
	}
	
	/**
	 * Hidden rather than gone, so the text line keeps its space in the layout.
	 */
	protected void hideRatio(){
		this.waveratioTextView.setVisibility(View.INVISIBLE);
	}
	
	@Override
	public void onAttach(Context context) {
	    super.onAttach(context);

		// The parent fragment is preferred over the Activity. The cast below throws if the Activity
		// is not a WaveActivity.
		Object parent = getParentFragment();
		if(parent==null){
			parent = getActivity();
			// Throws when there is neither a parent fragment nor an activity.
			if(parent==null)throw new IllegalStateException();
		}

	    // 親をWaveActivityとして保持
	    this.activity = (WaveActivity) getActivity();
	}

	/**
	 * Lets the host empty or redraw the chart without reaching into the view.
	 */
	protected void clear() {
		this.dataLineChart.clear();
	}

	protected void invalidate() {
		this.dataLineChart.invalidate();
	}
	
}
