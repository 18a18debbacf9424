/*
 * Waveform chart variant that sets up the axes like its parent, adds a "no data" message from
 * resources, and then requests "fft" data from the activity instead of "wave".
 */
package com.syverel.dpm.func.wave;

import android.util.Log;

import com.github.mikephil.charting.components.XAxis;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;

public class WaveFourierChartFragment extends WaveChartFragment {
	
	/**
	 * At 2, the debug>2 log below never prints.
	 */
	private int debug = 2;
	
	@Override
	protected void initChartView(){
		if(debug>2)Log.v("HOGE","initChartView @ WaveFourierChartFragment");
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
		// Relies on activity, which onAttach sets before onCreateView calls this.
		this.dataLineChart.setNoDataText(this.activity.getResources().getString(R.string.function_wave_fft_no_chart_data));
		
		this.activity.setChartData("fft");
		
	}
	


}
