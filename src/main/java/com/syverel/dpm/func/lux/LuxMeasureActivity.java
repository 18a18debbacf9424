/*
 * Shows one light reading from a single Bluetooth LE device passed in by intent, and hands the
 * latest reading back to the caller. onCreate reads the device entry and any earlier value, builds
 * the device's management key, and attaches a LuxConnectionDriver, set with a query command, to
 * the connection manager, with this activity as the listener. Received data arrives in
 * taskCompleted, which parses it, updates the text and may finish by itself. The current
 * ChannelValue is the state shared between that callback and the action button.
 */
package com.syverel.dpm.func.lux;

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

public class LuxMeasureActivity extends FragmentActivity implements TaskCompleteListener {

	/**
	 * Values above 2 log each callback and the received text; values above 0 print stack traces.
	 */
	private int debug = 3;

	/**
	 * Limits the brightness change in onStart to the first start, so later restarts leave it
	 * alone.
	 */
	private boolean isFirst = true;

	protected GennectCrossConnectionManager bleManager;

	protected KeyValueEntry deviceEntry = null;
	/**
	 * Picks this device's text out of the result map in taskCompleted; it stays null if building
	 * it throws.
	 */
	protected String deviceManagementKey = null;

	protected ChannelValue channelValue = null;

	protected TextView dataValueTextView = null;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.function_lux_measure);

		dataValueTextView = (TextView)findViewById(R.id.DataValueTextView);

		findViewById(R.id.BackLinearLayout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickBackButton();
			}
		});
		findViewById(R.id.ActionButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickActionButton();
			}
		});

		Intent intent = getIntent();
		if (intent != null) {
			deviceEntry = intent.getParcelableExtra("EXTRA_ENTRY");
			if (deviceEntry != null) {
				try {
					// Merges the options held as text into optionMap before createManagementKey
					// reads that map; any error is swallowed.
					deviceEntry.optionMap.putAll(AppUtil.text2map(deviceEntry.optionText));
					deviceManagementKey = BluetoothLeManager.createManagementKey(deviceEntry.optionMap);
				} catch (Exception e) {
				}
			}
			try {
				// A missing or unparsable EXTRA_DATA leaves channelValue null, so the action
				// button then returns no result.
				channelValue = new ChannelValue(intent.getStringExtra("EXTRA_DATA"));
				dataValueTextView.setText(channelValue.getValueText(true));
			} catch (Exception e) {
			}
		}

		// With no device there is nothing to connect to, so the activity closes before any manager
		// is created.
		if (deviceEntry == null) {
			finish();
			return;
		}

		List<KeyValueEntry> entryList = new ArrayList<KeyValueEntry>();
		entryList.add(deviceEntry);

		// Passing this activity as the listener routes the manager's events into taskCompleted.
		bleManager = GennectCrossConnectionManager.getInstance(getApplicationContext(), this, entryList);
		GennectCrossConnectionDriver ccDriver = new LuxConnectionDriver(bleManager);
		ccDriver.initBluetoothLeList(entryList);
		ccDriver.setCommand(":BLE:QMEAS?\r\n");
		bleManager.setGennectCrossConnectionDriver(ccDriver);

	}

	public void onClickBackButton() {
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}

	public void onClickActionButton() {
		if (channelValue != null) {
			// Reuses the launching intent to carry the value back; with no value the activity
			// finishes without calling setResult.
			Intent intent = getIntent();
			intent.putExtra("EXTRA_DATA", channelValue.toString());
			setResult(RESULT_OK, intent);
		}

		finish();
	}

	@Override
	public void onStart() {
		super.onStart();
		if (isFirst) {
			isFirst = false;
			// dim the screen on the first start
			WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
			layoutParams.screenBrightness = 0.0f;
			getWindow().setAttributes(layoutParams);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void taskCompleted(Map<String, ?> paramMap) {
		String taskMode = (String)paramMap.get("TASK_MODE");

		if (debug > 2) {
			Log.v("HOGE", "taskMode="  + taskMode + "@" + getClass().getSimpleName());
		}

		if ("TASK_MODE_BLE_DATA_RECEIVED".equals(taskMode)) {
			Map<String, String> result = (Map<String, String>)paramMap.get("RESULT");
			try {
				String resultText = result.get(deviceManagementKey);
				if (resultText == null) {
					return;
				}
				if (debug > 2) {
					Log.v("HOGE", "add data : result = " + resultText);
				}
				List<String[]> measurementList = AppUtil.parseMeasurementText(resultText);
				// The first parsed row is the header, so after removing it, index 0 holds the
				// first data row, which needs at least three fields.
				String[] headers = measurementList.remove(0);
				if (measurementList.size() == 0 || measurementList.get(0).length < 3) {
					return;
				}
				channelValue = new ChannelValue(measurementList.get(0));
				dataValueTextView.setText(channelValue.getValueText(true));
				// A sixth header field of "1" returns the reading at once, as if the action button
				// were pressed.
				if (headers.length > 5) {
					if ("1".equals(headers[5])) {
						onClickActionButton();
					}
				}
			} catch (Exception e) {
				// Any exception in parsing or display shows an error dialog instead of ending the
				// activity.
				if (debug > 0) {
					e.printStackTrace();
				}
				FenvaDorAndroidUtil.showAlertDialog(this, getResources().getString(R.string.common_confirm),
						getResources().getString(R.string.commmon_error_message));
			}
		}
	}

}
