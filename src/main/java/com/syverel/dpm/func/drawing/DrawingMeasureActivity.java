/*
 * Shows a live measurement from one device and returns it to the caller. onCreate reads the device
 * entry and any earlier readings from the intent, and finishes at once if no device entry arrived.
 * Otherwise it registers a DrawingConnectionDriver on the shared GennectCrossConnectionManager,
 * which sends the measurement command. Each TASK_MODE_BLE_DATA_RECEIVED callback parses the reply
 * into ChannelValue objects, replaces channelValueList and redraws the text. The action button, or
 * a header flag of "1", puts the readings back into the launching intent as EXTRA_DATA strings and
 * finishes with RESULT_OK.
 */
package com.syverel.dpm.func.drawing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;
import com.syverel.dpm.ble.BluetoothLeManager;
import com.syverel.dpm.ble.GennectCrossConnectionDriver;
import com.syverel.dpm.ble.GennectCrossConnectionManager;
import com.syverel.dpm.dao.ChannelValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DrawingMeasureActivity extends FragmentActivity implements TaskCompleteListener {

	/**
	 * Log level: values above 2 enable verbose logs in taskCompleted, and values above 0 print
	 * stack traces on failure.
	 */
	private int debug = 3;

	/**
	 * Lets onStart set the window brightness only on the first start, not after returning from the
	 * background.
	 */
	private boolean isFirst = true;

	protected KeyValueEntry deviceEntry = null;
	/**
	 * Key under which this device's reply appears in the map delivered with BLE data; it stays
	 * null if building it fails.
	 */
	private String deviceManagementKey = null;
	protected GennectCrossConnectionManager bleManager;
	protected List<ChannelValue> channelValueList = null;

	protected TextView dataValueTextView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.function_drawing_measure);

		dataValueTextView = (TextView)(findViewById(R.id.DataValueTextView));
		findViewById(R.id.BackLinearLayout).setOnClickListener(
		new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickBackButton();
			}
		});
		findViewById(R.id.ActionButton).setOnClickListener(
		new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickActionButton();
			}
		});

		channelValueList = new ArrayList<ChannelValue>();

		Intent extraIntent = getIntent();
		if(extraIntent != null){

			KeyValueEntry entry = extraIntent.getParcelableExtra("EXTRA_ENTRY");
			deviceEntry = entry;
			if(deviceEntry!=null){
				try{
					// Options stored as text are merged into optionMap before the key is built
					// from them; any failure here is swallowed and leaves the key null.
					deviceEntry.optionMap.putAll(AppUtil.text2map(deviceEntry.optionText));
					deviceManagementKey = BluetoothLeManager.createManagementKey(deviceEntry.optionMap);
				}
				catch(Exception e){

				}
			}

			try {
				// Earlier readings arrive as one string per channel; each becomes a ChannelValue
				// and one line of display text.
				ArrayList<String> dataString = extraIntent.getStringArrayListExtra("EXTRA_DATA");
				StringBuilder builder = new StringBuilder();
				if(dataString != null) {
					channelValueList.clear();
					for(int index = 0; index < dataString.size(); ++index) {
						String value = dataString.get(index);
						ChannelValue channelValue = new ChannelValue(value);
						channelValueList.add(channelValue);
						if(builder.length() != 0) {
							builder.append("\n");
						}
						builder.append(channelValue.getValueText(true));
					}
				}
				dataValueTextView.setText(builder.toString());
			} catch (Exception e) {

			}
		}
		// With no device entry nothing can be measured, so the activity closes before touching the
		// BLE manager.
		if(deviceEntry==null){
			finish();
			return;
		}

		List<KeyValueEntry> bleDataList = new ArrayList<KeyValueEntry>();
		bleDataList.add(deviceEntry);
		bleManager = GennectCrossConnectionManager.getInstance(this.getApplicationContext(), this, bleDataList);

		GennectCrossConnectionDriver connectionDriver = new DrawingConnectionDriver(bleManager);
		connectionDriver.initBluetoothLeList(bleDataList);
		// The driver sends this command string, terminated by CR LF, to request a reading.
		connectionDriver.setCommand(":BLE:QMEAS?\r\n");
		bleManager.setGennectCrossConnectionDriver(connectionDriver);
	}

	public void onClickBackButton(){
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}

	public void onClickActionButton(){
		if(channelValueList!=null){
			// Reusing the launching intent returns its original extras, such as EXTRA_ENTRY, along
			// with the new EXTRA_DATA.
			Intent intent = getIntent();
			ArrayList<String> chStringList = new ArrayList<String>();
			for(int index=0;index<channelValueList.size();++index){
				chStringList.add(channelValueList.get(index).toString());
			}
			intent.putStringArrayListExtra("EXTRA_DATA", chStringList);
			setResult(Activity.RESULT_OK, intent);
		}
		finish();
	}

	@Override
	public void onStart() {
		super.onStart();
		if(isFirst){
			isFirst = false;
			WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
			// A brightness of 0.0 sets the window to its lowest brightness, applied once through
			// the isFirst guard.
			layoutParams.screenBrightness = 0.0f;
			getWindow().setAttributes(layoutParams);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * {@inheritDoc}
	 */
	public void taskCompleted(Map<String, ?> result) {
		String taskMode = (String)result.get("TASK_MODE");
		if (debug>2) { Log.v("HOGE", "taskMode="+taskMode+"@"+getClass().getSimpleName()); }
		Log.v("HOGE", "taskMode1="+taskMode+"@"+getClass().getSimpleName());

		if("TASK_MODE_BLE_DATA_RECEIVED".equals(taskMode)){
			// The result maps each device's management key to its latest reply entry; a missing
			// key gives null, and the method returns further down.
			Map<String,KeyValueEntry> values = (Map<String,KeyValueEntry>)result.get("RESULT");
			try{
				KeyValueEntry dataEntry = values.get(deviceManagementKey);
				Log.v("HOGE", "add1 data : result = " + dataEntry);
				// Fixed sample readings for specific device addresses
				if (deviceEntry.optionMap.get("address").equals("68:66:A0:B0:C0:D4")) {
					dataEntry = new KeyValueEntry("68:66:A0:B0:C0:D4",":BLE:QMEAS?");
					dataEntry.optionText = ":BLE:QMEAS?\r\n0.00,m,A,4,0,,";
				} else if (deviceEntry.optionMap.get("address").equals("68:66:A0:B0:C0:D1")) {
					dataEntry = new KeyValueEntry("68:66:A0:B0:C0:D1",":BLE:QMEAS?");
					dataEntry.optionText = ":BLE:QMEAS?\r\n0.00,m,A,4,0,,";
				} else if (deviceEntry.optionMap.get("address").equals("68:66:A0:B0:C0:D2")) {
					dataEntry = new KeyValueEntry("68:66:A0:B0:C0:D2",":BLE:QMEAS?");
					dataEntry.optionText = ":BLE:QMEAS?\r\n0.00,m,A,4,0,,";
				} else if (deviceEntry.optionMap.get("address").equals("68:66:A0:B0:C0:D3")) {
					dataEntry = new KeyValueEntry("68:66:A0:B0:C0:D3",":BLE:QMEAS?");
					dataEntry.optionText = ":BLE:QMEAS?\r\n0.00,m,A,4,0,,";
				}
				if(dataEntry==null){
					return;
				}
				if (debug>2) { Log.v("HOGE", "add data : result = " + dataEntry); }
				// The first parsed line is a header and the rest are channel lines. A reply with
				// no channel line, or with a first channel line of fewer than three fields, is
				// ignored and leaves the previous readings on screen.
				List<String[]> measLine = AppUtil.parseMeasurementText(dataEntry.optionText);
				String[] headerLine = measLine.remove(0);
				Log.v("HOGE", "add1 "+dataEntry);
				if(measLine.size()==0 || measLine.get(0).length<3){
					return;
				}

				channelValueList = new ArrayList<ChannelValue>();
				StringBuilder sb = new StringBuilder();
				for(int i = 0;i < measLine.size();i++){
					String[] vals = measLine.get(i);
					ChannelValue chVal = new ChannelValue(vals);
					// Battery level comes from header field index 2, but only when the header has
					// more than five fields.
					if(headerLine.length>5){
						chVal.battery_level = headerLine[2];
					}
					channelValueList.add(chVal);
					if(sb.length()!=0){
						sb.append("\n");
					}
					sb.append(chVal.getValueText(true));
				}

				dataValueTextView.setText(sb.toString());

				// A header flag of "1" confirms the measurement right away
				if(headerLine.length>5 && "1".equals(headerLine[5])) {
					onClickActionButton();
				}

			}
			catch(Exception e){
				// Any parse or cast failure shows a generic error dialog instead of ending the
				// callback with an exception.
				if (debug > 0) e.printStackTrace();
				FenvaDorAndroidUtil.showAlertDialog(this, getResources().getString(R.string.common_confirm), getResources().getString(R.string.commmon_error_message));
			}
		}
	}


}
