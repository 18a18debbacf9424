/*
 * Lists the paired devices that support the logging function, polls them over BLE for live channel
 * readings, and lets the user check channels before starting LoggingActivity. onCreate keeps only
 * the devices that support logging and closes the screen if none are left. It then sets up the
 * shared BLE manager and adds one row per device, storing each row under "$VIEW". Incoming events
 * reach taskCompleted, which routes on TASK_MODE: readings go to addData, RSSI events update
 * rf_strength, checkbox changes rerun checkCount, and confirmation starts logging. Starting
 * logging goes through showLoggingIntervalConfirmDialog, then showLoggingStartConfirmDialog, which
 * stores intervalTime and durationTime, then TASK_MODE_CONFIRM_COMPLETED, and finally
 * startLoggingActivity.
 */
package com.syverel.dpm.func.logging;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;
import com.syverel.dpm.ble.BluetoothLeManager;
import com.syverel.dpm.ble.GennectCrossConnectionDriver;
import com.syverel.dpm.ble.GennectCrossConnectionManager;
import com.syverel.dpm.cloud.CloudUploadConfirmDialogFragment;
import com.syverel.dpm.cloud.CloudUtil;
import com.syverel.dpm.dao.ChannelData;
import com.syverel.dpm.dao.DeviceManager;
import com.jmedeisis.draglinearlayout.DragLinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoggingSelectChannelActivity extends AppCompatActivity implements
		TaskCompleteListener {

	private int debug = 3;
	
	protected LayoutInflater mInflater;

	/**
	 * The filtered devices in display order. Each entry's optionMap holds its row view under
	 * "$VIEW" and, once readings arrive, its channels under "$VALUES". The list position also
	 * becomes the INDEX placeholder in addData.
	 */
	List<KeyValueEntry> deviceList = new ArrayList<KeyValueEntry>();
	
	protected GennectCrossConnectionManager bleManager;

	
	protected DeviceManager deviceManager = null;
	
	/**
	 * Set from EXTRA when TASK_MODE_CONFIRM_COMPLETED arrives, and copied into the LoggingActivity
	 * intent only when it is non-null.
	 */
	private Map cloudUserUploadData = null;

	/**
	 * Both values are in seconds. showLoggingStartConfirmDialog writes them before its dialog
	 * appears, and startLoggingActivity reads them after confirmation.
	 */
	private int intervalTime;
	private int durationTime;
	
	/**
	 * One-shot flag, so the too-many-channels alert appears at most once per instance of this
	 * activity, however often checkCount runs.
	 */
	private boolean showAlertDialog = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.function_logging_select_channel);
		mInflater = LayoutInflater.from(this);

		// Show the back button in the action bar.
		View backImageView = AppUtil.initActionBar(this, null).getCustomView().findViewById(R.id.ActionBarBackImageView);
		backImageView.setVisibility(View.VISIBLE);
		
		try {
			deviceManager = new DeviceManager(getApplicationContext());
		} catch (Exception e) {
			
		}
		
		ScrollView scrollView = (ScrollView) findViewById(R.id.FunctionScrollView);
		
		List<KeyValueEntry> list = AppUtil.getDevices(getApplicationContext(), false);
		for (int i = 0; i < list.size(); i++) {
			KeyValueEntry e = list.get(i);
			String model = (String) e.optionMap.get("model");
			// The model is upper-cased before the support check, so a lower-case model name still
			// matches.
			if (deviceManager.isSupportFunction(model.toUpperCase(), "function_logging")) {
				deviceList.add(e);
			}
		}
		// With no supported device the screen closes at once, using the backward slide animation,
		// before any BLE setup happens.
		if (deviceList.size() == 0) {
			this.finish();
			this.overridePendingTransition(R.anim.in_from_left,
					R.anim.out_to_right);
			return;
		}

		// This must run after the filtering above, because the manager and driver are built from
		// deviceList.
		initBleManager();

		DragLinearLayout dragLinearLayout = (DragLinearLayout) this
				.findViewById(R.id.DeviceDragLinearLayout);
		// Reordering is turned off for the container, although each row is still registered below
		// as its own drag handle.
		dragLinearLayout.setDragEnabled(false);
		
		for (int i = 0; i < deviceList.size(); i++) {
			KeyValueEntry deviceEntry = deviceList.get(i);

			View v = mInflater.inflate(R.layout.function_device_view, null);
			
			// Storing the row on the entry is how initDeviceView, and the code that later fills
			// channel values, find the view for a device.
			deviceEntry.optionMap.put("$VIEW", v);
			v.findViewById(R.id.GroupImageView).setVisibility(View.GONE);
			((TextView) v.findViewById(R.id.DeviceTitleTextView)).setText(deviceEntry.value);
			
			initDeviceView(deviceEntry);

			dragLinearLayout.addView(v, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			dragLinearLayout.setViewDraggable(v, v);

		}

		// Runs before any readings arrive, so the start action begins disabled unless some entry
		// already holds checked channels.
		checkCount();


		Log.v("HOGE", "scrollView=" + scrollView);
		dragLinearLayout.setContainerScrollView(scrollView);
		
		dragLinearLayout.setTag("MENU LIST");
		
		View loggingActionLinearLayout = this.findViewById(R.id.LoggingActionLinearLayout);
		loggingActionLinearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLoggingIntervalConfirmDialog();
			}
		});
		
	}

	/**
	 * Called when the activity is about to be destroyed.
	 */
	private void destroyResources() {
		// Detaches the listener only if it is still this activity, so a listener that another
		// screen has since set is left in place.
		if (debug > 1) Log.v("HOGE", "destroy()");
		if (bleManager != null && bleManager.getTaskCompleteListener() == this) bleManager.setTaskCompleteListener(null);

	}

	@Override
	protected void onDestroy() {
		destroyResources();
		super.onDestroy();
	}

	/**
	 * Refreshes one row's signal and battery icons from the entry's optionMap; rf_strength_4 is
	 * passed as the fallback for the signal icon.
	 */
	protected void initDeviceView(KeyValueEntry deviceEntry) {
		View v = (View) deviceEntry.optionMap.get("$VIEW");
        ImageView signalStrengthImageView = (ImageView) v.findViewById(R.id.DeviceSignalStrengthImageView);
        signalStrengthImageView.setImageResource(AppUtil.getSignalStrengthResourceId( (String) deviceEntry.optionMap.get("rf_strength"), R.drawable.rf_strength_4));

		ImageView batteryStrengthImageView = (ImageView) v.findViewById(R.id.DeviceBatteryStrengthImageView);
		batteryStrengthImageView.setImageResource(AppUtil.getBatteryStrengthResourceId( (String) deviceEntry.optionMap.get("battery_level") ));

	}
	
	private List<ChannelData> getChannelDataList() {
		List<ChannelData> channelDataList = new ArrayList<ChannelData>();
		for (int i = 0; i < deviceList.size(); i++) {
			KeyValueEntry deviceEntry = deviceList.get(i);
			// A device without "$VALUES" contributes no channels.
			List<ChannelData> valueList = (ArrayList<ChannelData>) deviceEntry.optionMap.get("$VALUES");
			if (valueList != null) {
				Log.v("HOGE", "valueList=" + valueList);
				Log.v("HOGE", "deviceEntry=" + deviceEntry.optionMap);
				String model = (String) deviceEntry.optionMap.get("model");
				// Models starting with "BT3554" contribute only their first three channels, which
				// means their value list must hold at least three items or subList throws
				// IndexOutOfBoundsException.
				if (model.startsWith("BT3554")) {
					channelDataList.addAll(valueList.subList(0, 3));
				} else {
					channelDataList.addAll(valueList);
				}
			}
		}
		return channelDataList;
	}
	
	/**
	 * Enables the start action only when between 1 and MAX_LOGGING_CHANNEL_COUNT channels are
	 * checked. With 0 checked it stays disabled; above the limit it is disabled and the alert
	 * appears the first time.
	 */
	private void checkCount() {
		List<ChannelData> channelDataList = getChannelDataList();
		int length = channelDataList.size();
		Log.v("HOGE", "size=" + length);
		int count = 0;
		for (int i = 0; i < length; i++) {
			ChannelData channelData = channelDataList.get(i);
			if (channelData.isChecked()) count++;
		}
		View loggingActionLinearLayout = findViewById(R.id.LoggingActionLinearLayout);
		if (count == 0) {
			loggingActionLinearLayout.setEnabled(false);
		} else if (count > AppUtil.MAX_LOGGING_CHANNEL_COUNT) {
			loggingActionLinearLayout.setEnabled(false);
			if (showAlertDialog) {
				showAlertDialog = false;
	            FenvaDorAndroidUtil.showAlertDialog(
	            		LoggingSelectChannelActivity.this,
	                    LoggingSelectChannelActivity.this.getResources().getString(R.string.common_confirm),
	                    LoggingSelectChannelActivity.this.getResources().getString(R.string.function_logging_alert_max_channel_dialog_message));
			}
		} else {
			loggingActionLinearLayout.setEnabled(true);
		}
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.function_logging_select_channel, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			this.finish();
			this.overridePendingTransition(R.anim.in_from_left,
					R.anim.out_to_right);
			return true;
		} else if (id == R.id.FunctionLoggingSettingsMenuItem) {
			Intent intent = new Intent(getApplicationContext(), LoggingSettingsActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	private void showLoggingIntervalConfirmDialog() {
		ArrayList<ChannelData> checkedChannelDataList = new ArrayList<ChannelData>();
		List<ChannelData> channelDataList = getChannelDataList();
		for (int i = 0; i < channelDataList.size(); i++) {
			ChannelData channelData = channelDataList.get(i);
			if (channelData.isChecked()) {
				checkedChannelDataList.add(channelData);
			}
		}
		// If no channel is checked, no dialog is shown.
		if (checkedChannelDataList.size() == 0) return;
		
		int intervalHH = 0;
		int intervalMM = 0;
		int intervalSS = 0;

		int durationHH = 0;
		int durationMM = 0;
		int durationSS = 0;
		
		Map intervalJSONMap = null;
		Map durationJSONMap = null;
		try {
			// Any failure while reading logging_settings.json is ignored and leaves both maps
			// null, so the defaults below apply.
			Map loggingSettingsJSONMap = AppUtil.file2json2map(AppUtil.getAppFilePath(getApplicationContext(), "logging_settings.json"));
			intervalJSONMap = (Map) loggingSettingsJSONMap.get("interval");
			durationJSONMap = (Map) loggingSettingsJSONMap.get("duration");
		} catch (Exception e){
			
		}
		
		if (intervalJSONMap != null) {
			intervalHH = FenvaDorUtil.s2i((String) intervalJSONMap.get("hh"), 0);
			intervalMM = FenvaDorUtil.s2i((String) intervalJSONMap.get("mm"), 0);
			intervalSS = FenvaDorUtil.s2i((String) intervalJSONMap.get("ss"), 0);
		}
		// Negative parts are clamped to zero, and an interval that is all zero becomes 5 seconds.
		if (intervalHH < 0) intervalHH = 0;
		if (intervalMM < 0) intervalMM = 0;
		if (intervalSS < 0) intervalSS = 0;
		if (intervalHH == 0 && intervalMM == 0 && intervalSS == 0) intervalSS = 5;

		if (durationJSONMap != null) {
			durationHH = FenvaDorUtil.s2i((String) durationJSONMap.get("hh"), 0);
			durationMM = FenvaDorUtil.s2i((String) durationJSONMap.get("mm"), 0);
			durationSS = FenvaDorUtil.s2i((String) durationJSONMap.get("ss"), 0);
		}
		if (durationHH < 0) durationHH = 0;
		if (durationMM < 0) durationMM = 0;
		if (durationSS < 0) durationSS = 0;
		// A duration that is all zero becomes 24 hours.
		if (durationHH == 0 && durationMM == 0 && durationSS == 0) durationHH = 24;

		
		// When the interval is below LOGGING_MIN_INTERVAL_SECOND seconds, with no hours or
		// minutes, and more than one channel is checked, the user is asked to accept the minimum
		// instead. For example, 0 h 0 m 5 s with two checked channels, when 5 is below the
		// minimum, triggers this. Yes continues with 0:0:minimum, and No starts nothing.
		if (intervalHH == 0 && intervalMM == 0 && intervalSS < LoggingUtil.LOGGING_MIN_INTERVAL_SECOND && checkedChannelDataList.size() > 1) {
			String message = getResources().getString(
					R.string.function_logging_interval_confirm_dialog_message,
					String.valueOf(LoggingUtil.LOGGING_MIN_INTERVAL_SECOND));
			// Final copies, because the anonymous click listener can only capture final locals.
			final int _intervalTime = LoggingUtil.LOGGING_MIN_INTERVAL_SECOND;
			final int _durationHH = durationHH;
			final int _durationMM = durationMM;
			final int _durationSS = durationSS;
			new AlertDialog.Builder(this).setTitle(R.string.common_confirm)
					.setMessage(message)
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									showLoggingStartConfirmDialog(0, 0, _intervalTime, _durationHH, _durationMM, _durationSS);
					             }
					}).setNegativeButton(android.R.string.no, null).show();
		} else {
			showLoggingStartConfirmDialog(intervalHH, intervalMM, intervalSS, durationHH, durationMM, durationSS);
		}
	}
	
	private void startLoggingActivity() {
		// Confirmation can arrive after the activity has started finishing; in that case nothing
		// is launched.
		if (isFinishing()) return;
		
		ArrayList<ChannelData>  targetChannelDataList = new ArrayList<ChannelData>();
		List<ChannelData> channelDataList = getChannelDataList();
		for (int i = 0; i < channelDataList.size(); i++) {
			ChannelData channelData = channelDataList.get(i);
			if (channelData.isChecked()) {
				targetChannelDataList.add(channelData);
				Log.v("HOGE", "from channelData=" + channelData.get("instrument"));
			}
		}
		
		// Detaches this screen's driver from the shared manager before LoggingActivity takes over.
		if (bleManager != null) bleManager.setGennectCrossConnectionDriver(null);
		
		Intent intent = new Intent(getApplicationContext(), LoggingActivity.class);
		intent.putParcelableArrayListExtra("EXTRA_CHANNEL", targetChannelDataList);
		intent.putExtra("EXTRA_INTERVAL", this.intervalTime);
		intent.putExtra("EXTRA_DURATION", this.durationTime);
		if (cloudUserUploadData != null) {
			// The map is copied into a HashMap, which is Serializable, so it can travel as an
			// intent extra.
			intent.putExtra("EXTRA_CLOUD_UPLOAD", new HashMap(cloudUserUploadData));
		}
		startActivity(intent);

		// Finishing here keeps this screen off the back stack once logging starts.
		finish();
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}
	
	private void showLoggingStartConfirmDialog(int _intervalHH, int _intervalMM, int _intervalSS,
			int _durationHH, int _durationMM, int _durationSS) {

		Resources res = getResources();

		String intervalString = AppUtil.getTimeText(this, _intervalHH, _intervalMM, _intervalSS);
		String durationString = AppUtil.getTimeText(this, _durationHH, _durationMM, _durationSS);
		
		// Converted to seconds; for example, 0 h 1 m 30 s gives 90, and the 24 hour default gives
		// 86400.
		this.intervalTime = _intervalHH * 3600 + _intervalMM * 60 + _intervalSS;
		this.durationTime = _durationHH * 3600 + _durationMM * 60 + _durationSS;
		
		String message = res.getString(R.string.function_logging_start_dialog_message,
				intervalString, durationString);
		
		// The user counts as logged in when the stored cloud token is neither null nor none, and
		// the dialog receives that flag.
		boolean isLogin = ! FenvaDorUtil.isNullOrNone(CloudUtil.getToken(this));
		String caption = getString(R.string.common_confirm);
		
		CloudUploadConfirmDialogFragment dialog = CloudUploadConfirmDialogFragment.newInstance(caption, "confirm", message, isLogin, true);
		dialog.show(getSupportFragmentManager(), "CloudUploadConfirmDialogFragment");

	}
	

	/**
	 * Looks up each device's reading in the map by its management key, and passes that reading to
	 * AppUtil.initDeviceEntry. The placeholders are the device's list index and a unit that cycles
	 * through AppUtil.UNIT; with three units, i = 3 gets UNIT[0]. checkCount then reruns, since
	 * the entries may have changed.
	 */
	private void addData(Map map) {

		for (int i = 0; i < deviceList.size(); i++) {
			
			KeyValueEntry item = deviceList.get(i);
			
			Map placeholders = new HashMap();
			placeholders.put("INDEX", String.valueOf(i));
			placeholders.put("unit", AppUtil.UNIT[i % AppUtil.UNIT.length]);
			
			String dataKeyValue = (String) map.get(BluetoothLeManager.createManagementKey(item.optionMap));
			AppUtil.initDeviceEntry(mInflater, deviceManager, item, dataKeyValue, placeholders, this);


		}
		
		checkCount();

	}

	@Override
	public void taskCompleted(Map<String, ?> data) {
		// Events that arrive while the activity is finishing are dropped.
		if (this.isFinishing()) return;
		
		String taskMode = (String) data.get("TASK_MODE");
		if (debug > 2) Log.v("HOGE", "taskMode=" + taskMode + " @ "
				+ this.getClass().getSimpleName());

		if ("TASK_MODE_DATA_CHECKBOX_CHECKED".equals(taskMode)) {
			checkCount();
		} else if ("TASK_MODE_BLE_DATA_RECEIVED".equals(taskMode)) {
			addData((Map) data.get("RESULT"));

		} else if ("com.syverel.dpm.ble.ACTION_BLE_READ_REMOTE_RSSI".equals(taskMode)) {
			BluetoothDevice bluetoothDevice = (BluetoothDevice) data.get("RESULT");
			String address = bluetoothDevice.getAddress();
			// The RSSI value arrives in the URI slot as an Integer and is unboxed here.
			int rssi = (Integer) data.get("URI");
			if (debug > 2) Log.v("HOGE", rssi + " @ " + address);

			// Only the first device whose management key matches is updated. The row icon itself
			// is not redrawn in this branch.
			BluetoothLeManager ble = bleManager.getBluetoothLeManager(address);
			if (ble != null) {
				for (int i = 0; i < deviceList.size(); i++) {
					KeyValueEntry deviceEntry = deviceList.get(i);
					String managementKey = BluetoothLeManager.createManagementKey(deviceEntry.optionMap);
					if (ble.managementKey.equals(managementKey)) {
						deviceEntry.optionMap.put("rf_strength", AppUtil.rssi2strength(rssi));
						if (debug > 2) Log.v("HOGE", "rf_strength=" + deviceEntry.optionMap.get("rf_strength"));
						break;
					}

				}

			}
    	} else if ("com.syverel.dpm.ble.ACTION_BLE_RESET".equals(taskMode)) {
    		// A BLE reset rebuilds the manager and driver against the current deviceList.
    		initBleManager();
    		
    	} else if ("TASK_MODE_CONFIRM_COMPLETED".equals(taskMode)) {
    		cloudUserUploadData = (Map) data.get("EXTRA");
    		
    		Log.v("HOGE", "cloudUserUploadData=" + cloudUserUploadData);

    		startLoggingActivity();

		}
		
		
	}

	/**
	 * Fetches the shared manager for this listener and deviceList, builds a driver for the same
	 * devices, and gives it the command string before installing it on the manager.
	 * startLoggingActivity later removes this driver again.
	 */
	public void initBleManager() {
		this.bleManager = GennectCrossConnectionManager.getInstance(getApplicationContext(), this, deviceList);
		GennectCrossConnectionDriver gennectBleDriver = new GennectCrossConnectionDriver(bleManager);
		gennectBleDriver.initBluetoothLeList(deviceList);
		
		String command = ":BLE:QMEAS?\r\n";
		gennectBleDriver.setCommand(command);
		
		bleManager.setGennectCrossConnectionDriver(gennectBleDriver);
	}
	
	 @Override
	 public void onBackPressed() {
	     super.onBackPressed();
	     // Uses the same backward slide animation as the other exit paths.
	     this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	 }

}
