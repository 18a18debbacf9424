/*
 * Runs a memory-download screen. The user picks a connected Bluetooth LE instrument from the
 * inherited device list, and the activity then steps a command sequence through its connection
 * driver. Each reply comes back through taskCompleted, where the task mode is the command string.
 * A status query and a memory-size query decide between one bulk download and a memory-list query
 * that opens a list screen; the memories picked there are downloaded one at a time by
 * startMemoryDownload and converted to stored measurements by finishMemoryDownload. Fields such as
 * the target management key, deviceEntry, memoryList, importMemoryList, saveDataList,
 * dialogFragment and progressType carry context between these asynchronous steps. After saving, a
 * confirm dialog can start a cloud upload before the data list opens.
 */
package com.syverel.dpm.func.memorydownload;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.DataListActivity;
import com.syverel.dpm.FunctionSelectDeviceActivity;
import com.syverel.dpm.MeasurementDataEditor;
import com.syverel.dpm.R;
import com.syverel.dpm.ble.BluetoothLeManager;
import com.syverel.dpm.ble.GennectCrossConnectionManager;
import com.syverel.dpm.cloud.CloudUploadConfirmDialogFragment;
import com.syverel.dpm.cloud.CloudUploadHokTask;
import com.syverel.dpm.cloud.CloudUploaderDialogFragment;
import com.syverel.dpm.cloud.CloudUtil;
import com.syverel.dpm.dao.ChannelValue;
import com.syverel.dpm.dao.MeasurementData;
import com.syverel.dpm.db.AppDBConnection;
import com.syverel.dpm.db.MeasurementDataManager;
import com.syverel.dpm.fragment.ProgressDialogFragment;
import com.syverel.dpm.func.logging.LoggingData;
import com.syverel.dpm.view.DynamicListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MemoryDownloadSelectDeviceActivity extends FunctionSelectDeviceActivity implements MeasurementDataEditor {

	/**
	 * Logging gate: routine traces check debug > 2 and per-channel dumps check debug > 3, so with
	 * the value 3 the per-channel dumps stay off.
	 */
	private int debug = 3;

	/**
	 * Handler created with the activity; it delays the cloud upload start in openDataListActivity
	 * and is handed to the upload task.
	 */
	protected Handler mHandler = new Handler();
	/**
	 * Created in initBleManager and installed on the shared manager again in onMyActivityResult;
	 * it holds the current command and the target management key that the reply branches read.
	 */
	protected MemoryDownloadConnectionDriver connectionDriver = null;

	/**
	 * At most one progress dialog is tracked: showProgressDialog dismisses any previous one. Null
	 * means no dialog is up, and deviceSelected uses that to ignore taps while an operation runs.
	 */
	protected ProgressDialogFragment dialogFragment = null;
	/**
	 * Set by the cancel confirmation; the download reply branches abandon the pending result when
	 * it is true. Every showProgressDialog call resets it to false.
	 */
	protected boolean isCanceled = false;
	/**
	 * Keeps the cancel confirmation from stacking when several cancel events arrive while it is
	 * open.
	 */
	private boolean isCancelDialog = false;
	/**
	 * Tag of the current progress dialog ("hok_stat", "import", "memories_data_import" or
	 * "waiting_to_import"); the cancel dialog uses it to decide what to undo or reopen.
	 */
	protected String progressType = null;
	
	/**
	 * Size from the size query or from a memory entry; it is the progress dialog's max and is
	 * passed to the driver. From the size query, -1 selects the list path and 0 means nothing to
	 * import.
	 */
	private int memSize = 100;
	/**
	 * Entries parsed from the memory-list reply; each optionMap carries "size" and "format", and
	 * gets "$RESULT" once that memory has been downloaded.
	 */
	private List<KeyValueEntry> memoryList = new ArrayList<KeyValueEntry>();
	/**
	 * Comma-separated memory names returned by the list screen.
	 */
	private String memoryNames = "";
	/**
	 * Download queue of memory names; the head is always the memory currently downloading, and
	 * startMemoryDownload(null) pops it to advance.
	 */
	private List<String> importMemoryList = new ArrayList<String>();
	/**
	 * Memory being downloaded, kept so the progress message can be rebuilt when the user declines
	 * to cancel.
	 */
	private KeyValueEntry memoryEntry = null;
	/**
	 * Raw trimmed list reply, kept so the list screen can be reopened with the same data after a
	 * cancel.
	 */
	private String memoryListResult = null;
	/**
	 * Selected device entry; its optionMap supplies the management key and the model, serial and
	 * instrument written into saved records.
	 */
	private KeyValueEntry deviceEntry = null;

	/**
	 * Row ids of measurements saved in the current run; they are shown in the data list and are
	 * what the cloud upload sends.
	 */
	private List<String> saveDataList = new ArrayList<String>();
	
	/**
	 * JSON body for the bulk download path, cleared and refilled on each bulk reply before
	 * saveData writes it.
	 */
	private Map dataMap = new HashMap();

	/**
	 * Extras from the completion dialog: "upload" equal to "yes" requests an upload, and
	 * "measurementGroupId" and "folder" are passed to the upload task.
	 */
	private Map cloudUserUploadData = null;
	
	@Override
	protected void initView() {
		super.initView();

		// initBleManager reads deviceListAdapter's items, so it runs after the base view setup.
		initBleManager();
		
		DynamicListView dynamicListView = (DynamicListView)findViewById(R.id.DeviceListView);
		deviceListView = dynamicListView;
		// Drag is turned off so the device list here only selects.
		deviceListView.setDragEnabled(false);
	}
	
	@Override
	protected void initActivityResultLauncher() {
		// The memory-list screen is launched through this map entry from taskCompleted, and its
		// result comes back in onMyActivityResult.
		activityResultLauncherMap.put(AppUtil.REQUEST_MEMORYDOWNLOAD_LIST , getActivityResultLauncher(AppUtil.REQUEST_MEMORYDOWNLOAD_LIST));
		
	}

	/**
	 * Can be called from any thread: it posts the update to the main looper. Once the dialog
	 * reports isProgress() after the update, it is dismissed and the field cleared, so later calls
	 * do nothing until a new dialog is shown.
	 */
	public void setProgressDialog(final int progress)
	{
		if ( dialogFragment == null )
		{
			return;
		}
		
		try {
			// A fresh main-looper Handler per call; the empty message only triggers handleMessage,
			// and the progress value is captured from the final parameter.
			Handler handler = new Handler(Looper.getMainLooper()) {
				
				@Override
				public void handleMessage(Message msg) {
					// Checked again because the dialog may have been dismissed and nulled between
					// posting and handling.
					if ( dialogFragment == null )
					{
						return;
					}

					dialogFragment.setProgress(progress);
					if ( dialogFragment.isProgress() )
					{
						dialogFragment.dismiss();
						dialogFragment = null;
					}
				}				
			};

			handler.sendEmptyMessage(0);
		} catch ( Exception e ) {
			// DO NOT THING
		}
	}
	
	/**
	 * Same as the five-argument form with the dialog cancelable.
	 */
	public void showProgressDialog(String title, final String progressType, String message, int max) {
		this.showProgressDialog(title, progressType, message, max, true);
	}
	
	public void showProgressDialog(String title, final String progressType, String message, int max, boolean isCancelable) {
		// A new step starts uncancelled. In the memories_data_import cancel path this clears the
		// flag the yes button just set, so what stops that queue is the cleared target key.
		isCanceled = false;
		this.progressType = progressType;
		
		try {
			// The previous dialog is closed first so that only one stays tracked in
			// dialogFragment.
			if ( dialogFragment != null ) {
				dialogFragment.dismiss();
			}
			
			dialogFragment = ProgressDialogFragment.newInstance(title, progressType, message, max, isCancelable);
			dialogFragment.show(getSupportFragmentManager(), "ProgressDialogFragment");
			
		} catch ( Exception e ) {
			// DO NOT THING
		}
	}

	public void dismissProgressDialog() {
		if ( dialogFragment != null ) {
			try {
				dialogFragment.dismiss();
			} catch ( Exception e ) {
				// DO NOT THING
			}
		}
		
		// The field is cleared even when dismiss throws, so callers can rely on null afterwards.
		dialogFragment = null;
	}

	/**
	 * Shown for TASK_MODE_CANCELED. The isCancelDialog guard returns early while one is already
	 * open, and both buttons clear the guard.
	 */
	private void showCancelConfirmDialog() {
		if ( isCancelDialog )
		{
			return;
		}
		
		isCancelDialog = true;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.function_memorydownload_cancel_confirm_dialog_message);
		
		// Yes closes the progress dialog and then acts on progressType. For memories_data_import
		// it shows a non-cancelable wait dialog and clears the target key, so the pending
		// list-download reply takes its cancel branch, shows the canceled toast and reopens the
		// list screen. For import it sends the download-cancel command and shows the canceled
		// toast at once.
		builder.setPositiveButton(android.R.string.yes,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					isCancelDialog = false;
					isCanceled = true;
					
					if ( dialogFragment != null ) {
						try {
							// dialog fragment close
							dialogFragment.dismiss();
						} catch ( Exception e ) {
							// DO NOT THING
						}
					}
					
					Log.v("HOGE", "cancel_type : " + progressType);
					dialogFragment = null;

					if ( "memories_data_import".equals(progressType) )
					{
						showProgressDialog(null, "waiting_to_import", getString(R.string.common_in_progress), -1, false);
						connectionDriver.setTargetManagementKey(null);
						bleManager.getDriver().setCommand("*IDN?\r\n");
					} else if ( "import".equals(progressType) ) {
						bleManager.getDriver().sendCommand(":BLE:DLCANCEL\r\n", true);
						FenvaDorAndroidUtil.showToast(MemoryDownloadSelectDeviceActivity.this, getString(R.string.function_memorydownload_canceled_message));
					}
				}
			}
		);
		
		// No reopens the progress dialog of the same type with memSize as its max; for
		// memories_data_import this only happens when memoryEntry is set, because its key is part
		// of the message.
		builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					isCancelDialog = false;
					
					if ( "memories_data_import".equals(progressType) ) {
						if ( memoryEntry != null ) {
							showProgressDialog(null, progressType, getString(R.string.function_memorydownload_progress_dialog_message_with_unit, memoryEntry.key), memSize);
						}
					} else if ( "import".equals(progressType) ) {
						showProgressDialog(null, progressType, getString(R.string.function_memorydownload_progress_dialog_message), memSize);
					}
				}
			}
		);
		
		// Not cancelable, so one of the buttons always runs and resets isCancelDialog.
		builder.setCancelable(false);
		builder.show();
	}
	
	private void showCompletedDialog() {
		// A stored cloud token decides isTokenValid, which is passed to the confirm dialog; the
		// local dialogFragment shadows the field, so the progress dialog field is left alone.
		String token = CloudUtil.getToken(MemoryDownloadSelectDeviceActivity.this);
		boolean isTokenValid = !FenvaDorUtil.isNullOrNone(token);
		
		CloudUploadConfirmDialogFragment dialogFragment = CloudUploadConfirmDialogFragment.newInstance(getString(R.string.common_confirm), "confirm", getString(R.string.common_download_completed), isTokenValid, false);
		dialogFragment.show(getSupportFragmentManager(), "CloudUploadConfirmDialogFragment");
	}
	
	/**
	 * Without an upload request it goes straight to the data list. Otherwise it shows an uploader
	 * dialog and, 250 ms later on mHandler, loads every saved record and runs the upload task; its
	 * completion toasts any RESULT text, closes the dialog and opens the data list.
	 */
	protected void openDataListActivity()
	{
		boolean isUserUpload = false;
		
		if ( cloudUserUploadData != null )
		{
			// String.valueOf turns a missing "upload" key into "null", which counts as no upload.
			isUserUpload = String.valueOf(cloudUserUploadData.get("upload")).equals("yes");
		}
		
		if ( !isUserUpload ) {
			startDataListActivity();
			
			return;
		}
					
		final CloudUploaderDialogFragment dialogFragment = CloudUploaderDialogFragment.newInstance(false);
		dialogFragment.show(getSupportFragmentManager(), "CloudUploaderDialogFragment");
		
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				TaskCompleteListener listener = new TaskCompleteListener(){
					
					@Override
					public void taskCompleted(Map<String, ?> map) {
						String result = (String)map.get("RESULT");
						if ( result != null ) {
							FenvaDorAndroidUtil.showToast(getApplicationContext(), result);
						}
						
						try {
							dialogFragment.dismiss();
						} catch ( Exception e ) {
							// DO NOT THING
						}
						
						startDataListActivity();
					}
					
				};
				
				List<MeasurementData> measurements = new ArrayList<MeasurementData>();
				
				// One connection loads full records for all ids in saveDataList and is closed
				// before the upload task starts.
				AppDBConnection con = AppDBConnection.createAppDBConnection(getApplicationContext());
				for ( int i = 0; i < saveDataList.size(); i++ ) {
					MeasurementData measurement = con.getMeasurementData(saveDataList.get(i), true);
					
					measurements.add(measurement);
				}
				con.close();

				String measurementGroupId = (String)cloudUserUploadData.get("measurementGroupId");
				String folder = (String)cloudUserUploadData.get("folder");

				new CloudUploadHokTask(MemoryDownloadSelectDeviceActivity.this, mHandler, listener, deviceManager, measurements, measurementGroupId, folder).execute();
			}
			
		}, 250);
	}

	/**
	 * Opens the data list with the saved ids joined by commas (ids 12 and 13 give "12,13") and
	 * finishes this activity, so back does not return here.
	 */
	protected void startDataListActivity()
	{
		Intent intent = new Intent(getApplicationContext(), DataListActivity.class);
		intent.putExtra("EXTRA_REFERRER", "function_measure");
		intent.putExtra("EXTRA_MEASUREMENT_ID", FenvaDorUtil.a2s(new ArrayList<String>(saveDataList), ","));
		
		startActivity(intent);
		finish();
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}

	@Override
	protected String getFunction() {
		return "function_memorydownload";
	}

	/**
	 * Only the "selected" uri acts. The device must not be disconnected or timed out, must have
	 * answered the identification poll with IDN "yes" and must have an RSSI-derived rf_strength.
	 * Taps are ignored while a progress dialog is up. The device becomes the target and the status
	 * query is sent; its reply is handled by the ":HOK:STAT?" branch.
	 */
	@Override
	protected void deviceSelected(KeyValueEntry entry, String uri) {
		if ( debug > 2 ) Log.v("HOGE", "entry=" + entry.key + ":" + entry.value + "@" + uri);
		
		if ( "selected".equals(uri) )
		{
			String deviceStatus = (String)entry.optionMap.get("DEVICE_STATUS");
			if ( "DEVICE_STATUS_DISCONNECTED".equals(deviceStatus) || "DEVICE_STATUS_TIMEOUT".equals(deviceStatus) )
			{
				// not active device
				return;
			}
			
			String rfStrength = (String)entry.optionMap.get("rf_strength");
			
			if ( ("yes".equals(entry.optionMap.get("IDN")) && !FenvaDorUtil.isNullOrNone(rfStrength)) )
			{
				if ( dialogFragment != null )
				{
					return;
				}
				showProgressDialog(null, "hok_stat", getString(R.string.common_in_progress), -1, false);
				deviceEntry = entry;
				connectionDriver.setTargetManagementKey(BluetoothLeManager.createManagementKey(entry.optionMap));
				connectionDriver.setCommand(":HOK:STAT?\r\n");
			}
		} else {
			FenvaDorAndroidUtil.showToast(getApplicationContext(), "developing : " + uri);
		}

	}

	/**
	 * Dispatches on TASK_MODE; for command replies the mode is the command string, and RESULT maps
	 * management keys to reply entries. Modes not matched here go to the base class.
	 */
	@Override
	public void taskCompleted(Map<String, ?> map) {
		String taskMode = (String)map.get("TASK_MODE");
		if ( debug > 2 ) Log.v("HOGE", "taskMode=" + taskMode + "@" + this.getClass().getSimpleName());
		
		// Identification poll results. TIME is removed first so only device entries remain.
		// Non-entry values are skipped, but a null or empty reply marks that device as timed out,
		// and valid identification text adds or updates the device before the list is redrawn.
		if ( "TASK_MODE_BLE_DATA_RECEIVED".equals(taskMode) )
		{
			Map resultMap = (Map)map.get("RESULT");
			if ( resultMap == null )
			{
				return;
			}
				
			Long time = (Long)resultMap.remove("TIME");
			if ( debug > 2 ) Log.v("HOGE", "time : " + time);
			for ( Object object : resultMap.entrySet() )
			{
				Map.Entry entry = (Map.Entry)object;
				String key = (String)entry.getKey();
				if ( entry.getValue() != null && !(entry.getValue() instanceof KeyValueEntry) )
				{
					continue;
				}
				KeyValueEntry resultEntry = (KeyValueEntry)entry.getValue();
				String text = ( resultEntry != null ) ? resultEntry.optionText : null;
				Log.v("HOGE", "result=" + text);
				
				if ( FenvaDorUtil.isNullOrNone(text) )
				{
					KeyValueEntry deviceEntry = getDeviceEntry(key);
					if ( deviceEntry != null ) {
						deviceEntry.optionMap.put("DEVICE_STATUS", "DEVICE_STATUS_TIMEOUT");
					}
					continue;
				}

				if ( AppUtil.isValidIdnResult(text) )
				{
					addDevice(key, AppUtil.getDevice(null, text));
				}
			}
			deviceListAdapter.notifyDataSetChanged();
			deviceListView.invalidate();
		} else if ( "com.syverel.dpm.ble.ACTION_BLE_READ_REMOTE_RSSI".equals(taskMode) )
		{
			BluetoothDevice device = (BluetoothDevice)map.get("RESULT");
			String deviceAddress = device.getAddress();
			
			int rssi = (Integer)map.get("URI");
			if ( debug > 2 ) Log.v("HOGE", rssi + " @ " + deviceAddress);
			
			BluetoothLeManager ble = bleManager.getBluetoothLeManager(deviceAddress);
			if ( ble != null )
			{
				KeyValueEntry entry = getDeviceEntry(ble.managementKey);
				if ( debug > 2 ) Log.v("HOGE", "entry=" + entry);
				
				if ( entry != null )
				{
					String strength = AppUtil.rssi2strength(rssi);
					entry.optionMap.put("rf_strength", strength);
					if ( debug > 2 ) Log.v("HOGE", "rf_strength=" + entry.optionMap.get("rf_strength"));
					
					DynamicListView dynamicListView = (DynamicListView)findViewById(R.id.DeviceListView);
					dynamicListView.invalidateViews();
				}
			}
		} else if ( ":HOK:STAT?\r\n".equals(taskMode) ) {
			String managementKey = connectionDriver.getTargetManagementKey();
			
			Map<String, KeyValueEntry> resultMap = (Map<String, KeyValueEntry>)map.get("RESULT");
			Log.v("HOGE", "resultMap=" + resultMap);
			KeyValueEntry resultEntry = resultMap.get(managementKey);
			if ( resultEntry == null )
			{
				connectionDriver.setTargetManagementKey(null);
				connectionDriver.setCommand("*IDN?\r\n");
				dismissProgressDialog();
			} else {
				if ( debug > 2 ) Log.v("HOGE", "resultEntry.optionText : [" + resultEntry.optionText + "]");
				
				if ( "BUSY".equals(resultEntry.optionText.trim()) )
				{
					connectionDriver.setTargetManagementKey(null);
					connectionDriver.setCommand("*IDN?\r\n");
					dismissProgressDialog();
					FenvaDorAndroidUtil.showAlertDialog(MemoryDownloadSelectDeviceActivity.this, null, getString(R.string.function_not_available_with_event_recording_message));
				} else {
					connectionDriver.setCommand(":BLE:MEM:SIZE?\r\n");
				}
			}
		} else if ( ":BLE:DLCANCEL\r\n".equals(taskMode) ) {
			String managementKey = connectionDriver.getTargetManagementKey();
			
			Map<String, KeyValueEntry> resultMap = (Map<String, KeyValueEntry>)map.get("RESULT");
			Log.v("HOGE", "resultMap=" + resultMap);
			KeyValueEntry resultEntry = resultMap.get(managementKey);
			Log.v("HOGE", "resultEntry.optionText=[" + (resultEntry == null ? null : resultEntry.optionText) + "]");
				
			connectionDriver.setTargetManagementKey(null);
			bleManager.getDriver().setCommand("*IDN?\r\n");
		} else if ( ":BLE:MEM:SIZE?\r\n".equals(taskMode) ) {
			String managementKey = connectionDriver.getTargetManagementKey();
			if ( FenvaDorUtil.isNullOrNone(managementKey) )
			{
				connectionDriver.setCommand("*IDN?\r\n");
				dismissProgressDialog();
			} else {
				Map<String, KeyValueEntry> resultMap = (Map<String, KeyValueEntry>)map.get("RESULT");
				Log.v("HOGE", "COMMAND_BLE_MEM_SIZE resultMap=" + resultMap);
				KeyValueEntry resultEntry = resultMap.get(managementKey);
				if ( resultEntry == null )
				{
					connectionDriver.setTargetManagementKey(null);
					connectionDriver.setCommand("*IDN?\r\n");
					dismissProgressDialog();
					return;
				}
				Log.v("HOGE", "COMMAND_BLE_MEM_SIZE resultEntry.optionText=[" + resultEntry.optionText + "]");
				
				memSize = FenvaDorUtil.s2i(resultEntry.optionText.trim(), -1);
				if ( memSize == -1 )
				{
					connectionDriver.setCommand(":BLE:MEM:LIST?\r\n");
				} else if ( memSize == 0 ) {
					// nothing to import
					connectionDriver.setTargetManagementKey(null);
					connectionDriver.setCommand("*IDN?\r\n");
					
					dismissProgressDialog();
					FenvaDorAndroidUtil.showAlertDialog(MemoryDownloadSelectDeviceActivity.this, null, getString(R.string.function_memorydownload_no_import_memory_message));
				} else {
					showProgressDialog(null, "import", getString(R.string.function_memorydownload_progress_dialog_message), memSize);
					connectionDriver.setMemSize(memSize);
					connectionDriver.setCommand(":BLE:MEM:DL?\r\n");
				}
			}
		} else if ( ":BLE:MEM:LIST?\r\n".equals(taskMode) ) {
			dismissProgressDialog();
			
			String managementKey = connectionDriver.getTargetManagementKey();
			if ( FenvaDorUtil.isNullOrNone(managementKey) )
			{
				bleManager.getDriver().setCommand("*IDN?\r\n");
			} else {
				Map<String, KeyValueEntry> resultMap = (Map<String, KeyValueEntry>)map.get("RESULT");
				Log.v("HOGE", "COMMAND_MEM_LIST resultMap=" + resultMap);
				KeyValueEntry resultEntry = resultMap.get(managementKey);
				Log.v("HOGE", "COMMAND_MEM_LIST resultEntry.optionText=[" + resultEntry.optionText + "]");
				
				memoryListResult = resultEntry.optionText.trim();
				memoryList.clear();
				memoryList.addAll(MemoryDownloadUtil.getMemoryList(memoryListResult));

				if ( memoryList.isEmpty() )
				{
					connectionDriver.setTargetManagementKey(null);
					connectionDriver.setCommand("*IDN?\r\n");
					
					FenvaDorAndroidUtil.showAlertDialog(MemoryDownloadSelectDeviceActivity.this, null, getString(R.string.function_memorydownload_no_import_memory_message));
					return;
				}

				boolean isDataExists = false;
				for ( int i = 0; i < memoryList.size(); i++ )
				{
					if ( FenvaDorUtil.s2i((String)memoryList.get(i).optionMap.get("size"), 0) > 0 )
					{
						isDataExists = true;
						break;
					}
				}

				if ( !isDataExists )
				{
					connectionDriver.setTargetManagementKey(null);
					connectionDriver.setCommand("*IDN?\r\n");
					
					FenvaDorAndroidUtil.showAlertDialog(MemoryDownloadSelectDeviceActivity.this, null, getString(R.string.function_memorydownload_no_import_memory_message));
					
					return;
				}

				connectionDriver.setCommand("");
				Intent intent = new Intent(getApplicationContext(), MemoryDownloadListActivity.class);
				intent.putExtra("EXTRA_DATA", memoryListResult);
				intent.putExtra("EXTRA_ENTRY", deviceEntry);
				activityResultLauncherMap.get(AppUtil.REQUEST_MEMORYDOWNLOAD_LIST).launch(intent);
			}
		} else if ( ":BLE:MEM:QDL:LIST? ".equals(taskMode) ) {
			String managementKey = connectionDriver.getTargetManagementKey();
			if ( FenvaDorUtil.isNullOrNone(managementKey) == false && !isCanceled )
			{
				Map<String, KeyValueEntry> resultMap = (Map<String, KeyValueEntry>)map.get("RESULT");
				Log.v("HOGE", "COMMAND_BLE_MEM_QDL_LIST resultMap=" + resultMap);
				KeyValueEntry resultEntry = resultMap.get(managementKey);
				Log.v("HOGE", "COMMAND_BLE_MEM_QDL_LIST resultEntry.optionText=[" + resultEntry.optionText + "]");
				
				String result = resultEntry.optionText;
				KeyValueEntry entry = getMemoryEntry(importMemoryList.get(0));
				entry.optionMap.put("$RESULT", result);
				
				startMemoryDownload(null);
			} else {
				dismissProgressDialog();
				
				bleManager.getDriver().setCommand("*IDN?\r\n");
				
				if ( "waiting_to_import".equals(progressType) )
				{
					FenvaDorAndroidUtil.showToast(this, getString(R.string.function_memorydownload_canceled_message));
				}
				
				connectionDriver.setCommand("");
				Intent intent = new Intent(getApplicationContext(), MemoryDownloadListActivity.class);
				intent.putExtra("EXTRA_DATA", memoryListResult);
				intent.putExtra("EXTRA_ENTRY", deviceEntry);
				activityResultLauncherMap.get(AppUtil.REQUEST_MEMORYDOWNLOAD_LIST).launch(intent);
			}
		} else if ( ":BLE:MEM:LDL:LIST? ".equals(taskMode) ) {
			String managementKey = connectionDriver.getTargetManagementKey();
			if ( FenvaDorUtil.isNullOrNone(managementKey) == false && !isCanceled )
			{
				Map<String, KeyValueEntry> resultMap = (Map<String, KeyValueEntry>)map.get("RESULT");
				Log.v("HOGE", "COMMAND_BLE_MEM_LDL_LIST resultMap=" + resultMap);
				KeyValueEntry resultEntry = resultMap.get(managementKey);
				Log.v("HOGE", "COMMAND_BLE_MEM_LDL_LIST resultEntry.optionText=[" + resultEntry.optionText + "]");
				
				String result = resultEntry.optionText;
				KeyValueEntry entry = getMemoryEntry(importMemoryList.get(0));
				entry.optionMap.put("$RESULT", result);
				
				startMemoryDownload(null);
			} else {
				dismissProgressDialog();
				
				bleManager.getDriver().setCommand("*IDN?\r\n");
				
				if ( "waiting_to_import".equals(progressType) )
				{
					FenvaDorAndroidUtil.showToast(this, getString(R.string.function_memorydownload_canceled_message));
				}
				
				connectionDriver.setCommand("");
				Intent intent = new Intent(getApplicationContext(), MemoryDownloadListActivity.class);
				intent.putExtra("EXTRA_DATA", memoryListResult);
				intent.putExtra("EXTRA_ENTRY", deviceEntry);
				activityResultLauncherMap.get(AppUtil.REQUEST_MEMORYDOWNLOAD_LIST).launch(intent);
			}
		} else if ( ":BLE:MEM:DL?\r\n".equals(taskMode) ) {
			dismissProgressDialog();
			
			String managementKey = connectionDriver.getTargetManagementKey();
			if ( FenvaDorUtil.isNullOrNone(managementKey) == false && !isCanceled )
			{
				Map<String, KeyValueEntry> resultMap = (Map<String, KeyValueEntry>)map.get("RESULT");
				Log.v("HOGE", "resultMap=" + resultMap);
				KeyValueEntry resultEntry = resultMap.get(managementKey);
				Log.v("HOGE", "resultEntry.optionText=[" + resultEntry.optionText + "]");
					
				String[] resultStrings = FenvaDorUtil.getStrings(resultEntry.optionText.trim(), "\r\n");

				dataMap.clear();
				// Empty map_image and gps_count are written into every bulk save body.
				dataMap.put("map_image", "");
				dataMap.put("gps_count", "");
				
				List<Map> resultList = new ArrayList<Map>();
				// The reply is read in groups of three lines: header, result, date-time. A line
				// count that is not a multiple of three runs past the end of the array.
				for ( int i = 0; i < resultStrings.length; i = i+3 )
				{
					Map saveDataMap = getSaveDataMap(resultStrings[i], resultStrings[i+1], resultStrings[i+2]);
					resultList.add(saveDataMap);
				}
				
				dataMap.put("data", resultList);
				
				connectionDriver.setTargetManagementKey(null);
				bleManager.getDriver().setCommand("*IDN?\r\n");
				
				saveDataList.clear();
				
				if ( saveData() )
				{
					showCompletedDialog();
				} else {
					FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.common_data_save_failed));
				}
			} else {
				connectionDriver.setTargetManagementKey(null);
				bleManager.getDriver().setCommand("*IDN?\r\n");
			}
		} else if ( "com.syverel.dpm.ble.ACTION_BLE_DATA_AVAILABLE".equals(taskMode) ) {
			BluetoothDevice device = (BluetoothDevice)map.get("RESULT");
			Log.v("HOGE", "device=" + device);
			
			if ( device == null ) {
				return;
			}
			
			BluetoothLeManager ble = bleManager.getBluetoothLeManager(device);
			Log.v("HOGE", "ble=" + ble);
			if ( ble == null ) {
				return;
			}
			
			KeyValueEntry entry = ble.getLastCommandListEntry();
			Log.v("HOGE", "entry=" + entry);
			if ( entry == null ) {
				return;
			}
			
			if ( entry.value.startsWith(":BLE:MEM:DL?\r\n")
					|| entry.value.startsWith(":BLE:MEM:QDL:LIST? ")
					|| entry.value.startsWith(":BLE:MEM:LDL:LIST? ") ) {
				int percent = FenvaDorUtil.s2i((String)entry.optionMap.get("$MEM_DL_PROGRESS"), 0);
				percent = percent >= 0 ? percent : 0;
				setProgressDialog(percent);
			}
		} else if ( "TASK_MODE_CANCELED".equals(taskMode) ) {
			showCancelConfirmDialog();
		} else if ( "TASK_MODE_CONFIRM_COMPLETED".equals(taskMode) ) {
			// The completion dialog's EXTRA map becomes cloudUserUploadData, which
			// openDataListActivity reads.
			cloudUserUploadData = (Map)map.get("EXTRA");
			Log.v("HOGE", "cloudUserUploadData=" + cloudUserUploadData);
			
			openDataListActivity();
		} else {
			super.taskCompleted(map);
		}
	} 

	/**
	 * Gets the shared connection manager with the adapter's item list and installs a new driver
	 * that starts on the identification poll. readRssi turns on the RSSI events used for
	 * rf_strength, and setConnectionDriver hands the same driver to the base class.
	 */
	@Override
	public void initBleManager()
	{
		List<KeyValueEntry> deviceList = deviceListAdapter.getItems();
		
		bleManager = GennectCrossConnectionManager.getInstance(getApplicationContext(), this, deviceList);

		connectionDriver = new MemoryDownloadConnectionDriver(bleManager);
		connectionDriver.initBluetoothLeList(deviceList);
		connectionDriver.setCommand("*IDN?\r\n");

		bleManager.setGennectCrossConnectionDriver(connectionDriver);
		
		bleManager.readRssi = true;
		setConnectionDriver(connectionDriver);
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}
	
	/**
	 * Builds one measurement record from three reply lines. The second comma field of dateTime,
	 * when it is 14 characters (yyyymmddhhmmss), splits into 8 date digits and 6 time digits;
	 * otherwise the zero placeholders stay. The first parsed row holds count, segment, battery and
	 * background colour, and the next count rows become channel value maps.
	 */
	protected Map getSaveDataMap(String headerText, String resultText, String dateTime)
	{
		String[] dateTimeArrays = FenvaDorUtil.getStrings(dateTime, ",");
		String dateStr = "0000-00-00";
		String timeStr = "00:00:00";
		
		if ( dateTimeArrays[1].length() == 14 )
		{
			// DateFormat : yyyymmddhhmmss
			dateStr = AppUtil.ymd2date(dateTimeArrays[1].substring(0, 8));
			timeStr = AppUtil.hms2time(dateTimeArrays[1].substring(8));
		}
		
		List<String[]> resultList = AppUtil.parseMeasurementText(headerText, resultText);
		String[] info = resultList.remove(0);
		int count = FenvaDorUtil.s2i(info[0], 0);
		String segment = info[1];
		String battery = info[2];
		String bgColor = info[3];
		
		List<Map> valueList = new ArrayList<Map>();
		for ( int i = 0; i < count; i++ )
		{
			if ( debug > 3 ) Log.v("HOGE", "resultList=" + FenvaDorUtil.getDebugText(resultList.get(i), ","));
			ChannelValue chv = new ChannelValue(resultList.get(i));
			Map map = chv.getValueMap();
			valueList.add(map);
		}
		
		Map saveMap = new HashMap();
		
		// Fixed-shape GPS placeholder list; no position data is filled in here.
		List dataList = new ArrayList();
		dataList.add("");
		dataList.add("");
		dataList.add("");
		dataList.add("");
		dataList.add("");
		dataList.add("0");
		dataList.add("0");
		dataList.add("0");
		dataList.add("");
		dataList.add("");
		dataList.add("");
		saveMap.put("gps", dataList);
		saveMap.put("photo_name", new ArrayList<String>());
		saveMap.put("date", dateStr);
		saveMap.put("time", timeStr);
		saveMap.put("comment", "");
		
		List results = new ArrayList();
		Map resultMap = new HashMap();
		
		// If instrument is empty it falls back to model#serial, with a missing model or serial
		// taken as ""; model "A" with no serial gives "A#", and neither gives "#", which is turned
		// into "".
		String model = (String)deviceEntry.optionMap.get("model");
		if ( model == null )
		{
			model = "";
		}

		String instrument = (String)deviceEntry.optionMap.get("instrument");
		if ( FenvaDorUtil.isNullOrNone(instrument) )
		{
			String serial = (String)deviceEntry.optionMap.get("serial");
			if ( serial == null )
			{
				serial = "";
			}
			
			instrument = model + "#" + serial;

			if ( "#".equals(instrument) )
			{
				instrument = "";
			}
		}

		resultMap.put("model", model);
		resultMap.put("instrument", instrument);
		resultMap.put("rf_strength", "");
		resultMap.put("battery_level", battery);
		resultMap.put("bg_color", bgColor);
		resultMap.put("segment", segment);
		resultMap.put("values", valueList);
		results.add(resultMap);
		saveMap.put("results", results);
		
		return saveMap;
	}
	
	@Override
	public boolean saveData() {
		String id = createMeasureData();
        if ( FenvaDorUtil.isNullOrNone(id) )
        {
            return false;
        }
		
		AppDBConnection con = null;
		try {
			con = AppDBConnection.createAppDBConnection(this);
			MeasurementData measurement = con.getMeasurementData(id, true);

			File file = AppUtil.getDataContentFile(getApplicationContext(), measurement);
			if ( file == null )
			{
				file = new File(AppUtil.getDataSavePath(getApplicationContext(), (String)measurement.get("folder")), "general.json");
			}
			
			File saveFile = file;
			byte[] outBuffer = AppUtil.map2json2text(dataMap).getBytes("UTF-8");
			FenvaDorUtil.writeFile(saveFile, outBuffer);

			saveDataList.add(id);
		} catch ( Exception e ) {
			e.printStackTrace();
			return false;
		} finally {
			if ( con != null ) con.close();
		}
		
		return true;
	}
	
	@Override
    public String createMeasureData() {
    	
    	String type = "general";
    	Map measureData = createMeasureData(type, "", "", "");
        
        AppDBConnection con = null;
        try {
            con = AppDBConnection.createAppDBConnection(this);
            MeasurementDataManager dataManager = con.getMeasurementDataManager();
            MeasurementData measurement = new MeasurementData(dataManager, measureData);
            long rowId = con.insertMeasurementData(measurement);
            
            return String.valueOf(rowId);
        } catch ( Exception e ) {
            e.printStackTrace();
        } finally {
            if ( con != null ) con.close();
        }
        
        return "";
    }
    
    /**
     * Builds the column map for a new measurement row; an empty date becomes the current
     * date-time. Each row gets a fresh random UUID as its folder, so every measurement has its own
     * save directory.
     */
    public Map<String, String> createMeasureData(String type, String date, String title, String comment) {
        if ( FenvaDorUtil.isNullOrNone(date) ) {
            Calendar cal = Calendar.getInstance();
            Date date_ = cal.getTime();
            date = AppUtil.getDateTime(date_);
        }
        
        Map<String, String> measureData = new HashMap<String, String>();
        measureData.put("type", type);
        measureData.put("date", date);
        measureData.put("gps", "");
        measureData.put("title", title);
        measureData.put("additional", "");
        measureData.put("comment", comment);
        measureData.put("tag", "");
        
        String[] models = new String[1];
        String[] serials = new String[1];
        String[] instruments = new String[1];
        models[0] = (String)deviceEntry.optionMap.get("model");
        serials[0] = (String)deviceEntry.optionMap.get("serial");
        instruments[0] = (String)deviceEntry.optionMap.get("instrument");
        // The fallback here joins the raw model and serial with "#" without replacing missing
        // values by "".
        if ( FenvaDorUtil.isNullOrNone(instruments[0]) )
        {
        	instruments[0] = models[0] + "#" + serials[0];
        }
        measureData.put("model", MeasurementData.a2s(models));
        measureData.put("serial", MeasurementData.a2s(serials));
        measureData.put("instrument", MeasurementData.a2s(instruments));
        measureData.put("folder", UUID.randomUUID().toString());
        measureData.put("co_folders", "");
        measureData.put("group_path", "");
        measureData.put("data_flag", "data");
        
        measureData.put("remarks", AppUtil.getHaaderRemarks(""));
        
        return measureData;
    }
	
	/**
	 * Linear search by key; returns null when no memory has that name, which callers use to stop
	 * or skip the queue.
	 */
	private KeyValueEntry getMemoryEntry(String memoryName)
	{
		for ( int i = 0; i < memoryList.size(); i++ )
		{
			KeyValueEntry entry = memoryList.get(i);
			if ( entry.key.equals(memoryName) )
			{
				return entry;
			}
		}
		
		return null;
	}
	
	/**
	 * Runs once the queue is exhausted. It clears the queue and the target, resumes polling, and
	 * converts each memory that has a $RESULT into a stored measurement over one database
	 * connection. Memories whose format gives no data type are skipped. The title takes the form
	 * "MEM.<key>_<instrument>".
	 */
	private void finishMemoryDownload()
	{
		importMemoryList.clear();
		connectionDriver.setTargetManagementKey(null);
		connectionDriver.setCommand("*IDN?\r\n");
		
		AppDBConnection con = AppDBConnection.createAppDBConnection(getApplicationContext());
		MeasurementDataManager dataManager = con.getMeasurementDataManager();
		
		String model = (String)deviceEntry.optionMap.get("model");
		String serial = (String)deviceEntry.optionMap.get("serial");
		
		String instrument = (String)deviceEntry.optionMap.get("instrument");
		if ( FenvaDorUtil.isNullOrNone(instrument) )
		{
			instrument = model + "#" + serial;
		}
		
		saveDataList.clear();
		
		for ( int i = 0; i < memoryList.size(); i++ )
		{
			KeyValueEntry entry = memoryList.get(i);
			String result = (String)entry.optionMap.get("$RESULT");
			if ( FenvaDorUtil.isNullOrNone(result) )
			{
				continue;
			}
			
			String[] lines = FenvaDorUtil.getStrings(result.trim(), "\r\n");
			
			String format = (String)entry.optionMap.get("format");
			String type = MemoryDownloadUtil.getDataType(format);
			
			if ( FenvaDorUtil.isNullOrNone(type) )
			{
				continue;
			}
			
			String title = "MEM." + entry.key + "_" + instrument;

			String date = "";
			String title2 = "";
			
			if ( "logging".equals(type) )
			{
				lines[2] = lines[2].trim();
				title2 = lines[3].trim();
				
				date = AppUtil.ymd2date(lines[2].substring(0, 8));
				String time = AppUtil.hms2time(lines[2].substring(8));
				
				date = date + " " + time;
			} else {
				title2 = "";
			}
			
			try {
				Map dataMap = new HashMap();
				Date startDate = null;
				String dateTime = "";
				if ( "general".equals(type) )
				{
					dataMap.put("map_image", "");
					dataMap.put("gps_count", "");
					
					List<Map> resultList = new ArrayList<Map>();
					for ( int n = 1; n < lines.length; n = n+3 )
					{
						Map saveDataMap = getSaveDataMap(lines[n], lines[n+1], lines[n+2]);
						resultList.add(saveDataMap);
						
						// move the first "MEMORY" value to the front; its record time becomes the data date
						{
							List results = (List)saveDataMap.get("results");
							if ( results != null )
							{
								for ( int ii = 0; ii < results.size(); ii++ )
								{
									List values = (List)((Map)results.get(ii)).get("values");
									if ( values != null )
									{
										int startIndex = -1;

										for ( int nn = 0; nn < values.size(); nn++ )
										{
											Map map = (Map)values.get(nn);
											Log.v("HOGE", "map(" + nn + ")=" + map);
											if ( "MEMORY".equals(map.get("status1")) )
											{
												startIndex = nn;
												date = saveDataMap.get("date") + " " + saveDataMap.get("time");
												break;
											}
										}
										
										if ( startIndex != -1 )
										{
											Map map = (Map)values.remove(startIndex);
											values.add(0, map);
										}
									}
								}
							}
						}

						dateTime = saveDataMap.get("date") + " " + saveDataMap.get("time");
					}
					
					if ( FenvaDorUtil.isNullOrNone(date) )
					{
						date = dateTime;
					}
					
					dataMap.put("data", resultList);
				} else {
					int count = FenvaDorUtil.s2i(lines[0], 0);
					int interval = FenvaDorUtil.s2i(lines[1], 0);
					
					List valueDataList = new ArrayList();
					for ( int n = 4; n < lines.length; n = n+2 )
					{
						List values = MemoryDownloadUtil.getChannelValues(lines[n]);
						valueDataList.add(values);
					}
					
					String[] instruments = new String[0];
					String[] colors = new String[0];
					String[] comments = new String[0];
					if ( valueDataList.size() > 0 )
					{
						instruments = new String[((List)valueDataList.get(0)).size()];
						colors = new String[((List)valueDataList.get(0)).size()];
						comments = new String[((List)valueDataList.get(0)).size()];
						
						for ( int n = 0; n < instruments.length; n++ )
						{
							instruments[n] = instrument;
							// Colours cycle through CHART_COLOR, and an opaque alpha prefix is
							// removed: 0xFF3366CC gives "ff3366cc" and then "3366cc". toHexString
							// is lower-case, hence equalsIgnoreCase.
							colors[n] = Integer.toHexString(AppUtil.CHART_COLOR[n % (AppUtil.CHART_COLOR.length)]);
							if ( colors[n].length() == 8 && colors[n].substring(0, 2).equalsIgnoreCase("FF") )
							{
								colors[n] = colors[n].substring(2);
							}
							comments[n] = "";
						}
					}
					
					dataMap.put("instruments", FenvaDorUtil.s2a(instruments));
					dataMap.put("color", FenvaDorUtil.s2a(colors));
					dataMap.put("comment", FenvaDorUtil.s2a(comments));
					
					startDate = AppUtil.parseDateTime(date);
					Calendar cal = Calendar.getInstance();
					cal.setTime(startDate);

					// Stop time depends on model: for the two listed models it is start + interval
					// × count, and for others start + interval × (count − 1). With interval 10 and
					// count 5 that is 50 s versus 40 s after start.
					if ( "IR5050".equals(model) || "IR5051".equals(model) )
					{
						cal.add(Calendar.SECOND, interval * count);
					} else {
						cal.add(Calendar.SECOND, interval * (count-1));
					}
					Date stopDate = cal.getTime();
					
					dataMap.put("start", AppUtil.getDateMap(date));
					dataMap.put("stop", AppUtil.getDateMap(AppUtil.getDateTime(stopDate)));
					dataMap.put("interval", AppUtil.getIntervalMap(interval));
					
					List<Map> itemList = new ArrayList<Map>();
					Map itemMap = new HashMap();

					// Per-channel average, max and min summaries come from the logging data built
					// over the start time and interval.
					List<LoggingData> loggingList = MemoryDownloadUtil.getLoggingDataList(startDate, interval, valueDataList);
					List<Map> summaryList = new ArrayList<Map>();
					for ( int n = 0; n < loggingList.size(); n++ )
					{
						LoggingData loggingData = loggingList.get(n);
						
						Map summaryMap = new HashMap();
						
						Map averageMap = new HashMap();
						averageMap.put("value", loggingData.getStatistic("ave", "value"));
						averageMap.put("si", loggingData.getStatistic("ave", "si"));
						averageMap.put("unit", loggingData.getStatistic("ave", "unit"));
						
						Map maxMap = new HashMap();
						maxMap.put("date", loggingData.getStatistic("max", "date"));
						maxMap.put("time", loggingData.getStatistic("max", "time"));
						maxMap.put("value", loggingData.getStatistic("max", "value"));
						maxMap.put("si", loggingData.getStatistic("max", "si"));
						maxMap.put("unit", loggingData.getStatistic("max", "unit"));
						
						Map minMap = new HashMap();
						minMap.put("date", loggingData.getStatistic("min", "date"));
						minMap.put("time", loggingData.getStatistic("min", "time"));
						minMap.put("value", loggingData.getStatistic("min", "value"));
						minMap.put("si", loggingData.getStatistic("min", "si"));
						minMap.put("unit", loggingData.getStatistic("min", "unit"));
		    			
		    			summaryMap.put("ave", averageMap);
		    			summaryMap.put("max", maxMap);
		    			summaryMap.put("min", minMap);
						
						summaryList.add(summaryMap);
					}
					
	    			itemMap.put("channels", summaryList);
	    			itemList.add(itemMap);
	    			dataMap.put("statistics", itemList);
					
					List<Map> recordList = new ArrayList<Map>();
					
					// Record n is stamped start + interval × (n+1) for the two listed models and
					// start + interval × n for others, matching the stop-time rule; each record
					// holds one value map per channel.
					for ( int n = 0; n < count; n++ )
					{
						cal.setTime(startDate);
						
						if ( "IR5050".equals(model) || "IR5051".equals(model) )
						{
							cal.add(Calendar.SECOND, interval * (n+1));
						} else {
							cal.add(Calendar.SECOND, interval * n);
						}
						
						Map recordMap = new HashMap(AppUtil.getDateMap(AppUtil.getDateTime(cal.getTime())));
						List<Map> dataList = new ArrayList<Map>();
						for ( int nn = 0; nn < instruments.length; nn++ )
						{
							LoggingData loggingData = loggingList.get(nn);
							Map dataMap2 = new HashMap();
							dataMap2.put("exp", loggingData.getValue(n, "exp"));
							dataMap2.put("value", loggingData.getValue(n, "value"));
							dataMap2.put("si", loggingData.getValue(n, "si"));
							dataMap2.put("unit", loggingData.getValue(n, "unit"));
							
							dataList.add(dataMap2);
						}
						
						recordMap.put("channels", dataList);
						recordList.add(recordMap);
					}
	    			
					dataMap.put("list", recordList);
	    			
					Log.v("HOGE", "dataMap=" + AppUtil.map2json2text(dataMap));
				}
				
				// The row is inserted and read back so its content file or folder is known. The
				// JSON is written as <type>.json when no content file exists, and the row id joins
				// saveDataList only after the write.
				Map<String, String> measureData = createMeasureData(type, date, title, title2);
				MeasurementData measurement = new MeasurementData(dataManager, measureData);

				long rowId = con.insertMeasurementData(measurement);
				measurement = con.getMeasurementData(String.valueOf(rowId), true);
	
				File file = AppUtil.getDataContentFile(getApplicationContext(), measurement);
				if ( file == null )
				{
					file = new File(AppUtil.getDataSavePath(getApplicationContext(), (String)measurement.get("folder")), type + ".json");
				}
				
				File saveFile = file;
				byte[] outBuffer = AppUtil.map2json2text(dataMap).getBytes("UTF-8");
				FenvaDorUtil.writeFile(saveFile, outBuffer);
	
				saveDataList.add(String.valueOf(rowId));
			} catch ( Exception e ) {
			}
		}
		
		con.close();
		
		dismissProgressDialog();
		memoryList.clear();
		
		// The completion dialog is shown even when no memory produced a saved row.
		showCompletedDialog();
	}
	
	/**
	 * A null entry means the current head is finished: the queue is popped if more than one name
	 * remains, otherwise finishMemoryDownload runs. A zero size or no download command skips
	 * forward recursively. Returns true only when a command was sent. With queue [A, B], A
	 * downloads first; its reply stores $RESULT and calls with null, which pops A and starts B;
	 * B's reply then finishes.
	 */
	private boolean startMemoryDownload(KeyValueEntry entry)
	{
		if ( entry == null )
		{
			if ( importMemoryList.size() > 1 )
			{
				importMemoryList.remove(0);
				
				String memoryName = importMemoryList.get(0);
				entry = getMemoryEntry(memoryName);
				
				Log.v("HOGE", "startMemoryDownload Entry=" + entry + " : " + memoryName);
			} else {
				finishMemoryDownload();
				return false;
			}
		}
		
		if ( entry == null )
		{
			finishMemoryDownload();
			return false;
		}
		
		memSize = FenvaDorUtil.s2i((String)entry.optionMap.get("size"), 0);
		if ( memSize == 0 )
		{
			return startMemoryDownload(null);
		}
		
		String format = (String)entry.optionMap.get("format");
		String downloadCommand = MemoryDownloadUtil.getDownloadCommand(entry.key, format);
		if ( FenvaDorUtil.isNullOrNone(downloadCommand) )
		{
			return startMemoryDownload(null);
		}

		memoryEntry = entry;
		// The import-type dialog is what the cancel dialog recognises for clearing the target or
		// reopening with memoryEntry's key.
		showProgressDialog(null, "memories_data_import", getString(R.string.function_memorydownload_progress_dialog_message_with_unit, entry.key), memSize);
		connectionDriver.setCommand(downloadCommand);
		
		return true;
	}
	
	@Override
	public String getMeasurementDummyResult() {
		// No dummy result is supplied for this function.
		return null;
	}
	
	@Override
	protected void onMyActivityResult(int requestCode, int resultCode, Intent data) {
		if ( debug > 2 ) Log.v("HOGE", "onActivityResult(" + requestCode + " : " + resultCode + ")");

		// This activity's driver is installed on the shared manager again before the result is
		// acted on.
		bleManager.setGennectCrossConnectionDriver(connectionDriver);
		
		setConnectionDriver(connectionDriver);
		
		if ( requestCode == AppUtil.REQUEST_MEMORYDOWNLOAD_LIST )
		{
			if ( debug > 2 ) Log.v("HOGE", "AppUtil.REQUEST_MEMORYDOWNLOAD_LIST : " + AppUtil.REQUEST_BATTERY_MEMORY_LIST);
			
			// On RESULT_OK, stale $RESULT values are removed from every memory so that
			// finishMemoryDownload saves only this run. The queue is rebuilt from the returned
			// comma list, and an unknown first name returns to polling. Otherwise the device
			// becomes the target and the first memory starts. A non-OK result just resumes
			// polling.
			if ( resultCode == RESULT_OK )
			{
				memoryNames = data.getStringExtra("EXTRA_CHANNEL");

				importMemoryList.clear();
				for ( KeyValueEntry memory : memoryList )
				{
					memory.optionMap.remove("$RESULT");
				}
				importMemoryList.addAll(FenvaDorUtil.s2a(FenvaDorUtil.getStrings(memoryNames, ",")));
				
				if ( debug > 2 ) Log.v("HOGE", "REQUEST_MEMORYDOWNLOAD_LIST memUnitList(import)=" + FenvaDorUtil.getDebugText(importMemoryList, "\r\n"));

				String memoryName = importMemoryList.get(0);
				KeyValueEntry entry = getMemoryEntry(memoryName);
				Log.v("HOGE", "REQUEST_MEMORYDOWNLOAD_LIST Entry=" + entry + " : " + memoryName);
				
				if ( entry == null )
				{
					connectionDriver.setTargetManagementKey(null);
					connectionDriver.setCommand("*IDN?\r\n");
				} else {
					connectionDriver.setTargetManagementKey(BluetoothLeManager.createManagementKey(deviceEntry.optionMap));
					startMemoryDownload(entry);
				}
			} else {
				connectionDriver.setTargetManagementKey(null);
				connectionDriver.setCommand("*IDN?\r\n");
			}
		}
	}

}
