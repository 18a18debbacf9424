/*
 * Lets the user edit an event measurement made of per-device entries held in dataList. The user
 * can rename devices, drag entries to reorder them, delete entries, and add entries from a device
 * import or from saved data. The user then saves the result as a new measurement record and can
 * optionally upload it. The Finish button opens a confirm dialog whose answer comes back through
 * taskCompleted and drives stopMeasurement, then saveData and createMeasureData, and finally
 * either a cloud upload task or the data list screen. The isUpdated flag is set by each edit path;
 * if it is still false at finish, the screen just closes without saving. Location updates run
 * between onResume and onPause, and the latest fix fills the saved gps field.
 */
package com.syverel.dpm.func.event;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.LocationUpdateManager;
import com.syverel.dpm.MeasurementDataEditor;
import com.syverel.dpm.R;
import com.syverel.dpm.cloud.CloudUploadConfirmDialogFragment;
import com.syverel.dpm.cloud.CloudUploadHokTask;
import com.syverel.dpm.cloud.CloudUploaderDialogFragment;
import com.syverel.dpm.cloud.CloudUtil;
import com.syverel.dpm.dao.DeviceManager;
import com.syverel.dpm.dao.MeasurementData;
import com.syverel.dpm.db.AppDBConnection;
import com.syverel.dpm.fragment.EditTextDialogFragment;
import com.jmedeisis.draglinearlayout.DragLinearLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Editing variant of the event viewer; it is registered as a TaskCompleteListener, so drag events,
 * dialog results and location fixes all arrive in taskCompleted.
 */
public class EventEditActivity extends EventViewerActivity implements MeasurementDataEditor {
	
	/**
	 * Obtained in initView and used by stopMeasurement to log the Upload or Complete event.
	 */
	private FirebaseAnalytics mFirebaseAnalytics;
	/**
	 * Saved in onCreateOptionsMenu; the edit and complete branches of onOptionsItemSelected toggle
	 * item visibility through it.
	 */
	private Menu mMenu = null;

	protected LocationUpdateManager mLocationUpdateManager = null;
	/**
	 * Latest fix from the LocationUpdateManager callback; while it is null, createMeasureData
	 * writes an empty gps value.
	 */
	protected Location location = null;

	/**
	 * Id the editor was opened with, copied before measurementData's own id is cleared; it is
	 * later passed to EventDataListActivity.
	 */
	private String measurementId = null;
	/**
	 * When this is "viewer", the session starts with isUpdated false; any other value, including
	 * null, marks the session as changed from the start.
	 */
	private String referrer = null;
	/**
	 * Set by every edit path (swap, delete, rename, color pick, import); when false at finish,
	 * stopMeasurement closes without saving.
	 */
	private boolean isUpdated = false;

	/**
	 * Stays null if the DeviceManager constructor throws; it is handed to the upload task as is.
	 */
	protected DeviceManager deviceManager = null;
	/**
	 * Read from the PREF_APP_UUID preference in initView, defaulting to "", and sent with
	 * analytics events.
	 */
	public String app_uuid = "";

	/**
	 * EXTRA map from the confirm dialog; stopMeasurement reads "upload", "measurementGroupId" and
	 * "folder" from it.
	 */
	private Map cloudUserUploadData = null;

	@Override
	protected void initActivityResultLauncher() {
		// Registers one launcher per child screen under its request code; the launch sites look
		// them up by the same codes, and results return through onMyActivityResult.
		activityResultLauncherMap.put(AppUtil.REQUEST_EVENT_IMPORT, getActivityResultLauncher(AppUtil.REQUEST_EVENT_IMPORT));
		activityResultLauncherMap.put(AppUtil.REQUEST_EVENT_DATA_LIST, getActivityResultLauncher(AppUtil.REQUEST_EVENT_DATA_LIST));
		activityResultLauncherMap.put(AppUtil.REQUEST_EVENT_DATA_DETAIL, getActivityResultLauncher(AppUtil.REQUEST_EVENT_DATA_DETAIL));
	}

	@Override
	protected boolean initMeasurementData() {
		// The base class loads measurementData; its result is passed through unless no measurement
		// was loaded.
		boolean result = super.initMeasurementData();
		
		if (measurementData == null) return false;

		// The id is kept in a field first because the next call clears it on measurementData.
		measurementId = measurementData.getMeasurementId();
		measurementData.clearMeasurementId();
		// A failure here is ignored, leaving deviceManager null.
		try {
			deviceManager = new DeviceManager(getApplicationContext());
		} catch (Exception ignored) {
			
		}

		Intent intent = getIntent();
		if (intent != null) {
			// initView reads this referrer to decide the initial isUpdated value.
			referrer = intent.getStringExtra("EXTRA_REFERRER");
		}

		return result;
	}

	@Override
	protected boolean initActionBar() {
		// Shows the back arrow image in the custom action bar view.
		View customView = AppUtil.initActionBar(this, null, this).getCustomView();
		View mActionBarBackImageView = customView.findViewById(R.id.ActionBarBackImageView);
		mActionBarBackImageView.setVisibility(View.VISIBLE);
		return true;
	}

	@Override
	protected boolean onHomeClicked() {
		// Asks before leaving: OK finishes the activity without saving and Cancel keeps editing;
		// the same path runs for TASK_MODE_BACK_FROM_ACTION_BAR.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setMessage(R.string.function_event_back_confirm_dialog_message)
		.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				EventEditActivity.this.finish();
				return;
			}
		})
		.setNegativeButton(R.string.common_cancel, null)
		
		.show();
		
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
	    // Location updates run only with Play Services; the manager is created once and reused,
	    // and it is set to null otherwise so onPause skips stopping it.
	    if (AppUtil.isGooglePlayServicesAvailable(this, false)) {
	    	if (debug > 2) Log.v("HOGE", "isGooglePlayServicesAvailable is true");
			if (mLocationUpdateManager == null) {
				mLocationUpdateManager = new LocationUpdateManager(this, this);
			}
			mLocationUpdateManager.startLocationUpdates();
	    } else {
			mLocationUpdateManager = null;
	    	if (debug > 2) Log.v("HOGE", "isGooglePlayServicesAvailable is false");
	    }
	}

	@Override
    public void onPause() {
        super.onPause();
        // Stops updates whenever a manager exists, which pairs with the start in onResume.
        if (mLocationUpdateManager != null) {
            mLocationUpdateManager.stopLocationUpdates();
        }
    }


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.function_event_edit, menu);
		
		mMenu = menu;
		// The Complete item stays hidden until edit mode is entered.
		mMenu.findItem(R.id.FunctionEventEditCompleteMenuItem).setVisible(false);
		
		// Indents the two add options so they read as children of the Add item.
		AppUtil.setMenuItemIndent(mMenu.findItem(R.id.FunctionEventAddByDeviceMenuItem));
		AppUtil.setMenuItemIndent(mMenu.findItem(R.id.FunctionEventAddByFileMenuItem));
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		
		if (id == android.R.id.home) {
			onHomeClicked();
			return true;
		}

		// The parent Add item returns false, so the framework keeps processing it normally, for
		// example by opening its submenu.
		if (id == R.id.FunctionEventAddMenuItem) {
			return false;
		}
		
		if (id == R.id.FunctionEventAddByDeviceMenuItem) {
			// Sends the current entry count and time span as a query string; for example, 3
			// entries with start 1000 and stop 5000 give "&type=add&size=3&start=1000&stop=5000".
			int size = dataList.size();
			long[] startStopTime = EventUtil.getStartStopTime(AppUtil.entry2map(dataList));
			long start = startStopTime[0];
			long stop = startStopTime[1];
			Intent intent = new Intent(getApplicationContext(), EventAddImportActivity.class);
			intent.putExtra("EXTRA_TEXT", "&type=add&size=" + size + "&start=" + start + "&stop=" + stop);
			activityResultLauncherMap.get(AppUtil.REQUEST_EVENT_IMPORT).launch(intent);
			return true;
		}

		if (id == R.id.FunctionEventAddByFileMenuItem) {
			int size = dataList.size();
			// This local list shadows the field; size was taken from the field before the
			// conversion.
			List<Map> dataList = AppUtil.entry2map(this.dataList);
			long[] startStopTime = EventUtil.getStartStopTime(dataList);
			long start = startStopTime[0];
			long stop = startStopTime[1];
			// Appends EventUtil's key query for the current entries after the size and time range.
			String query = EventUtil.getEventKeyQuery(dataList);
			Intent intent = new Intent(getApplicationContext(), EventDataListActivity.class);
			intent.putExtra("EXTRA_REFERRER", "function_event");
			intent.putExtra("EXTRA_TEXT", "&type=add&size=" + size + "&start=" + start + "&stop=" + stop + query);
			// Forwards the id saved in initMeasurementData, since measurementData no longer
			// carries it.
			intent.putExtra("EXTRA_MEASUREMENT_ID", measurementId);
			activityResultLauncherMap.get(AppUtil.REQUEST_EVENT_DATA_LIST).launch(intent);
			return true;
		}
		
		// Entering edit mode swaps the root menu for the Complete item.
		if (id == R.id.FunctionEventEditMenuItem) {
			mMenu.findItem(R.id.FunctionEventRootMenuItem).setVisible(false);
			mMenu.findItem(R.id.FunctionEventEditCompleteMenuItem).setVisible(true);
			
			setEditMode();
			
			return true;
		}
		
		// Leaving edit mode detaches the drag listener and stops dragging. It enables Finish only
		// when entries remain, then rebuilds the rows from dataList, which already holds any
		// swapped order.
		if (id == R.id.FunctionEventEditCompleteMenuItem) {
			mMenu.findItem(R.id.FunctionEventRootMenuItem).setVisible(true);
			mMenu.findItem(R.id.FunctionEventEditCompleteMenuItem).setVisible(false);
			
			DragLinearLayout dataDragLinearLayout = (DragLinearLayout) findViewById(R.id.DataDragLinearLayout);
			dataDragLinearLayout.setTaskCompleteListener(null, null);
			dataDragLinearLayout.setDragEnabled(false);

			if (dataList.size() == 0) {
				findViewById(R.id.FinishButton).setEnabled(false);
			} else {
				findViewById(R.id.FinishButton).setEnabled(true);
			}
			
			// A failure while rebuilding is only printed; the back button and action bar state
			// below are restored regardless.
			try {
				initChartRangeBar();
				dataDragLinearLayout.removeAllViews();
				initDataView(dataDragLinearLayout, dataList);
			} catch (Exception e) {
				e.printStackTrace();
			}

			TextView mActionBarBackTextView = (TextView) findViewById(R.id.ActionBarBackTextView);
			mActionBarBackTextView.setVisibility(View.VISIBLE);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Registers this activity for drag callbacks (onDragStart and stopDetecting) and disables
	 * Finish while editing. For each row it shows the delete and sort controls and hides the
	 * action area, using the "$..." view references stored in each entry's optionMap.
	 */
	private void setEditMode() {
		DragLinearLayout dataDragLinearLayout = (DragLinearLayout) findViewById(R.id.DataDragLinearLayout);
		dataDragLinearLayout.setTaskCompleteListener(this, null);
		dataDragLinearLayout.setDragEnabled(true);
		findViewById(R.id.FinishButton).setEnabled(false);

		for (int i = 0 ; i < dataList.size(); i++) {
			KeyValueEntry entry = dataList.get(i);
			TextView deviceNameTextView = (TextView) entry.optionMap.get("$DeviceNameTextView");
			deviceNameTextView.setEnabled(true);
			View deleteFrameLayout = (View) entry.optionMap.get("$DeleteFrameLayout");
			deleteFrameLayout.setVisibility(View.VISIBLE);
			View dataSortImageView = (View) entry.optionMap.get("$DataSortImageView");
			dataSortImageView.setVisibility(View.VISIBLE);
			View actionFrameLayout = (View) entry.optionMap.get("$ActionFrameLayout");
			actionFrameLayout.setVisibility(View.GONE);
		}

		// Hides the back text and the home-as-up arrow, so edit mode is left through the Complete
		// item.
		TextView mActionBarBackTextView = (TextView) findViewById(R.id.ActionBarBackTextView);
		mActionBarBackTextView.setVisibility(View.INVISIBLE);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
	}

	@Override
	protected boolean initView() {
		super.initView();

		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		app_uuid = defaultSharedPreferences.getString("PREF_APP_UUID", "");

		// Any referrer other than "viewer" counts as changed data, so finishing will save.
		if (!"viewer".equals(referrer)) {
			isUpdated = true;
		}

		DragLinearLayout dataDragLinearLayout = (DragLinearLayout) findViewById(R.id.DataDragLinearLayout);
		// Mirrors each drag swap into dataList so the saved order and later rebuilds match what
		// the user sees.
		dataDragLinearLayout.setOnViewSwapListener(new DragLinearLayout.OnViewSwapListener() {
			@Override
			public void onSwap(View firstView, int firstPosition, View secondView, int secondPosition) {
				EventEditActivity.this.isUpdated = true;
				Collections.swap(dataList, firstPosition, secondPosition);
			}
		});

		// Each session gets a new random folder name; createMeasureData reads it back for the save
		// directory and the record's folder field.
		String folder = UUID.randomUUID().toString();
		measurementData.put("folder", folder);
		// Replaces the viewer controls with the Finish bar.
		findViewById(R.id.ViewLinearLayout).setVisibility(View.GONE);
		findViewById(R.id.FinishLinearLayout).setVisibility(View.VISIBLE);
		
		findViewById(R.id.FinishButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickFinishButton();
			}
		});

		return true;
	}

	@Override
	protected void initDataView(View dataView, KeyValueEntry entry, int index) {
		// Adds the edit handlers to each row after the base class lays it out.
		super.initDataView(dataView, entry, index);

		TextView deviceNameTextView = (TextView) dataView.findViewById(R.id.DeviceNameTextView);
		TextView eventCountTextView = (TextView) dataView.findViewById(R.id.EventCountTextView);
		View deleteFrameLayout = dataView.findViewById(R.id.DeleteFrameLayout);
		
		// The entry is stored as the view tag so the click handlers find the right entry even
		// after dataList is reordered or shortened.
		deviceNameTextView.setTag(entry);
		deviceNameTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Remembered so the TASK_MODE_EDIT_TEXT_COMPLETED result with uri "device_title"
				// renames this entry.
				lastSelectedEntry = (KeyValueEntry) v.getTag();
				
				EditTextDialogFragment editTextFragment = EditTextDialogFragment.newInstance(
					getResources().getString(R.string.device_title_edit_title),
					"device_title",
					deviceNameTextView.getText().toString(), null, -1, null
				);
				editTextFragment.show(getSupportFragmentManager(), "EditTextDialogFragment");
			}
		});
		
		deviceNameTextView.setEnabled(true);
		eventCountTextView.setVisibility(View.VISIBLE);

		deleteFrameLayout.setTag(entry);

		final EventEditActivity ctx = EventEditActivity.this;
		
		deleteFrameLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The last remaining entry cannot be deleted, so the tap is ignored.
				if (dataList.size() == 1) {
					return;
				}
				
				// Disabled while the dialog is open to stop repeat taps; both buttons re-enable
				// it, and the dialog is not cancelable, so one of them always runs.
				view.setEnabled(false);

				new AlertDialog.Builder(ctx)
				.setTitle(R.string.common_confirm)
				.setMessage(getString(R.string.function_event_confirm_dialog_delete_message, "\""+deviceNameTextView.getText().toString()+"\""))
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Removes the first entry whose event key matches the tagged entry;
						// matching by key instead of row index survives earlier reorders and
						// deletes.
						String eventKey = EventUtil.getEventKey((KeyValueEntry) view.getTag());
						for (int i = 0; i < dataList.size(); i++) {
							if (EventUtil.getEventKey(dataList.get(i)).equals(eventKey)) {
								dataList.remove(i);
								break;
							}
						}

						isUpdated = true;
						if (dataView != null) {
							ViewGroup parent = (ViewGroup) dataView.getParent();
							if (parent != null) {
								parent.removeView(dataView);
							}
						}
						// Finish is disabled if the list ends up empty.
						if (dataList.size() == 0) {
							findViewById(R.id.FinishButton).setEnabled(false);
						}
						view.setEnabled(true);
					}
				})
				.setCancelable(false)
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						view.setEnabled(true);
					}
				})
				.show();
			}
		});
	}
	
	@Override
	protected void openEventDataDetailActivity(KeyValueEntry entry) {
		try {
			// Remembered so onMyActivityResult can apply a returned device title to this entry.
			lastSelectedEntry = entry;
			
			Intent intent = new Intent(getApplicationContext(), EventDataDetailActivity.class);
			intent.putExtra("EXTRA_REFERRER", "edit");
			intent.putExtra("EXTRA_MEASUREMENT", measurementData);
			// Flattens optionMap into optionText through the JSON wrapper before the entry is put
			// into the intent.
			entry.optionText = AppUtil.map2text(AppUtil.getJsonWrapMap(entry.optionMap, true));
			intent.putExtra("EXTRA_ENTRY", entry);
			activityResultLauncherMap.get(AppUtil.REQUEST_EVENT_DATA_DETAIL).launch(intent);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void onClickFinishButton() {
		// The upload choice is enabled only when a cloud token is present; the dialog's answer
		// returns as TASK_MODE_CONFIRM_COMPLETED.
		String token = CloudUtil.getToken(this);
		boolean isEnableUpload = !FenvaDorUtil.isNullOrNone(token);
		
		CloudUploadConfirmDialogFragment cloudUploadConfirmDialogFragment = CloudUploadConfirmDialogFragment.newInstance(getString(R.string.common_confirm), "confirm", null, isEnableUpload, true);
		cloudUploadConfirmDialogFragment.show(getSupportFragmentManager(), "CloudUploadConfirmDialogFragment");
	}
	
	/**
	 * Saves only when something changed. It then either uploads or opens the data list; a failed
	 * save shows a toast and stays on this screen.
	 */
	protected void stopMeasurement() {
		if (isUpdated) {
			if (saveData()) {
				FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.common_measurement_data_saved, measurementData.getFunctionName()));
				
				// Upload runs only when the map exists and its "upload" value prints as exactly
				// "yes"; a missing key prints as "null".
				boolean uploadImmediate = cloudUserUploadData != null && String.valueOf(cloudUserUploadData.get("upload")).equals("yes");
				if (uploadImmediate) {
					// ここからクラウドアップロード処理
					final CloudUploaderDialogFragment cloudUploaderDialogFragment = CloudUploaderDialogFragment.newInstance(false);
					cloudUploaderDialogFragment.show(getSupportFragmentManager(), "CloudUploaderDialogFragment");
					
					// Starts the upload task through mHandler 250 ms after showing the progress
					// dialog. On completion it shows any RESULT message, dismisses the dialog
					// (ignoring errors) and opens the data list.
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							final CloudUploaderDialogFragment dialogFragment = cloudUploaderDialogFragment;
							TaskCompleteListener taskCompleteListener = new TaskCompleteListener() {
								@Override
								public void taskCompleted(Map<String, ?> result) {
									String resultMessage = (String) result.get("RESULT");
									if (resultMessage != null) {
										FenvaDorAndroidUtil.showToast(getApplicationContext(), resultMessage);
									}
									try {
										dialogFragment.dismiss();
									} catch (Exception ignored) {}
									startDataListActivity("function_event", measurementData);
								}
							};
	
							// The upload list holds only measurementData, which createMeasureData
							// has just reloaded from the database.
							List<MeasurementData> targetList = new ArrayList<>();
							targetList.add(measurementData);
							
							String measurementGroupId = (String) cloudUserUploadData.get("measurementGroupId");
							String folder = (String) cloudUserUploadData.get("folder");
							
							CloudUploadHokTask task = new CloudUploadHokTask(
								EventEditActivity.this, mHandler, taskCompleteListener, deviceManager, targetList, measurementGroupId, folder
							);
							task.execute();
						}
					}, 250);

					// Analytics is logged only when the header has both model and serial.
					if (measurementData.getHeaderMap().get("model") != null && measurementData.getHeaderMap().get("serial") != null) {
						AppUtil.logFirebaseEventNew(mFirebaseAnalytics, "select_content",
								measurementData.getHeaderMap().get("model").toString(),
								measurementData.getHeaderMap().get("serial").toString(),
								app_uuid, "Event", "Upload", "");
					}

				} else {

					if (measurementData.getHeaderMap().get("model") != null && measurementData.getHeaderMap().get("serial") != null) {
						AppUtil.logFirebaseEventNew(mFirebaseAnalytics, "select_content",
								measurementData.getHeaderMap().get("model").toString(),
								measurementData.getHeaderMap().get("serial").toString(),
								app_uuid, "Event", "Complete", "");
					}

					// クラウドアップロードなし
					startDataListActivity("function_event", measurementData);
				}
			} else {
				FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.common_data_save_failed));
			}
		} else {
			// Nothing changed, so the screen closes without saving.
			finish();
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		}
	}
	
	@Override
	public void taskCompleted(Map<String, ?> result) {
		// Dispatches on TASK_MODE; unmatched modes go to the base class.
		String taskMode = (String) result.get("TASK_MODE");
		if (debug > 2) Log.v("HOGE", "taskMode=" + taskMode + "@" + getClass().getSimpleName());
		if ("TASK_MODE_BACK_FROM_ACTION_BAR".equals(taskMode)) {
			onHomeClicked();
		
		} else if ("DragLinearLayout.TASK_MODE.stopDetecting".equals(taskMode)) {
			// After a drag ends, charts are shown again and the rows are rebuilt; edit mode is
			// then reapplied, because the rebuilt rows start in view state.
			for (int i = 0; i < dataList.size(); i++) {
				KeyValueEntry entry = dataList.get(i);
				View chartView = (View) entry.optionMap.get("$LineChart");
				chartView.setVisibility(View.VISIBLE);
			}
			DragLinearLayout dataDragLinearLayout = (DragLinearLayout) findViewById(R.id.DataDragLinearLayout);
			dataDragLinearLayout.removeAllViews();
			initDataView(dataDragLinearLayout, dataList);
			setEditMode();
			
		} else if ("DragLinearLayout.TASK_MODE.onDragStart".equals(taskMode)) {
			// Charts are hidden while a row is being dragged.
			for (int i = 0; i < dataList.size(); i++) {
				KeyValueEntry entry = dataList.get(i);
				View chartView = (View) entry.optionMap.get("$LineChart");
				chartView.setVisibility(View.INVISIBLE);
			}

		} else if ("TASK_MODE_EDIT_TEXT_COMPLETED".equals(taskMode)) {
			String uri = (String) result.get("URI");
			String editText = (String) result.get("RESULT");
			// A null result becomes an empty title.
			if (editText == null) editText = "";
			isUpdated = true;
			
			if ("data_title".equals(uri)) {
				setDataTitle(editText);

			} else if ("device_title".equals(uri)) {
				// Writes "instrument", which createMeasureData saves into the instrument field.
				lastSelectedEntry.optionMap.put("instrument", editText);
				TextView deviceNameTextView = (TextView) lastSelectedEntry.optionMap.get("$DeviceNameTextView");
				deviceNameTextView.setText(editText);
			}
			
		} else if ("LocationUpdateManager.TASK_MODE".equals(taskMode)) {
			location = (Location) result.get("RESULT");
			if (debug > 2) Log.v("HOGE", "location " + location + " @ " + getClass().getSimpleName());
			
		} else if ("TASK_MODE_PICK_COLOR_COMPLETED".equals(taskMode)) {
			// A color change counts as an edit before the base class applies it.
			isUpdated = true;

			super.taskCompleted(result);
		} else if ("TASK_MODE_CONFIRM_COMPLETED".equals(taskMode)) {
			// Stores the user's upload choice and then starts the save flow.
			cloudUserUploadData = (Map) result.get("EXTRA");
			Log.v("HOGE", "cloudUserUploadData=" + cloudUserUploadData);
			stopMeasurement();
			
		} else {
			super.taskCompleted(result);
		}
	}

	@Override
	public boolean saveData() {
		// Succeeds exactly when createMeasureData returns a non-null id.
		String measurementId = createMeasureData();
		if (debug > 2) Log.v("HOGE", "measurementId=" + measurementId);
		return measurementId != null;
	}

	@Override
	public String getMeasurementDummyResult() {
		return null;
	}

	@Override
	public String createMeasureData() {
		// Builds the record map, writes the entry files, inserts the record, and reloads dataList
		// from what was stored; it returns the new id or null.
		Calendar c = Calendar.getInstance();

		Map<String, Object> data = new HashMap<>();
		data.put("title", dataTitleEditText.getText().toString());
        // The model, serial and instrument arrays follow the current dataList order and are joined
        // by MeasurementData.a2s.
        int length = dataList.size();
        String[] modelArray = new String[length];
        String[] serialArray = new String[length];
        String[] instrumentArray = new String[length];
        
		for (int i = 0; i < dataList.size(); i++) {
			KeyValueEntry entry = dataList.get(i);
            modelArray[i] = (String) entry.optionMap.get("model");
            serialArray[i] = (String) entry.optionMap.get("serial");
            instrumentArray[i] = (String) entry.optionMap.get("instrument");
		}
		
		if (location == null) {	
			data.put("gps", "");
		} else {
			// Stored as latitude, longitude, 0 and 0 separated by tabs; for example 35.1 and 139.2
			// give "35.1\t139.2\t0\t0".
			data.put("gps", String.valueOf(location.getLatitude()+"\t" + location.getLongitude() + "\t0\t0"));
		}
		
		data.put("comment", FenvaDorUtil.replaceIfTxt((String) measurementData.get("comment"), null, ""));
		data.put("tag", FenvaDorUtil.replaceIfTxt((String) measurementData.get("tag"), null, ""));
		data.put("date", AppUtil.getDateTime(c.getTime()));
		data.put("type", this.dataType);
		String folder = (String) measurementData.get("folder");
		data.put("model", MeasurementData.a2s(modelArray));
		data.put("serial", MeasurementData.a2s(serialArray));
		data.put("instrument", MeasurementData.a2s(instrumentArray));
		data.put("folder", folder);
		data.put("co_folders", FenvaDorUtil.replaceIfTxt((String) measurementData.get("co_folders"), null, ""));
		data.put("group_path", FenvaDorUtil.replaceIfTxt((String) measurementData.get("group_path"), null, ""));
		data.put("data_flag", "data");
		data.put("remarks", AppUtil.getHaaderRemarks(FenvaDorUtil.replaceIfTxt((String) measurementData.get("remarks"), null, "")));
		
		if (debug > 2) Log.v("HOGE", "data=" + data);
		String measurementId = null;
		
		// The save directory is created from the session folder before the entry files are written
		// into it.
		File folderFile = new File(AppUtil.getDataSavePath(getApplicationContext(), folder));
		folderFile.mkdirs();
		
		// The database row is inserted only after the entry files save successfully.
		boolean saveByEntry = EventUtil.saveDataByEntry(getApplicationContext(), measurementData, dataList);
		if (saveByEntry) {
			AppDBConnection db = null;
			try {
				db = AppDBConnection.createAppDBConnection(getApplicationContext());
				measurementId = String.valueOf(db.insertMeasurementData(data));
				// An insert result of -1 is turned into an exception, so the catch shows a toast
				// and returns null.
				if ("-1".equals(measurementId)) throw new Exception("insertMeasurementData : " + measurementId);
				// Reloads the stored measurement and rebuilds dataList from it, so upload and the
				// data list screen work on the saved state.
				measurementData = db.getMeasurementData(measurementId, true);
				dataList.clear();
				List<KeyValueEntry> result = AppUtil.getDataList(getApplicationContext(), measurementData);
				if (result != null) {
					dataList.addAll(result);
				}
				if (debug > 1) Log.v("HOGE", "insertMeasurementData : " + measurementId);
			} catch (Exception e) {
				FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.common_data_save_failed));
				e.printStackTrace();
				return null;
			} finally {
				// The connection is closed on every path out of the try.
				if (db != null) db.close();
			}
		} else {
			// When the entry files fail to save, a toast is shown and the id stays null.
			FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.common_data_save_failed));
		}
		return measurementId;
	}

	// 取り込んだデータから未登録のイベントを追加する
	protected boolean addEventData(MeasurementData addData, List<String> orderList) {
		// Only entries whose "order" value is in orderList are considered; a null orderList
		// accepts them all.
		List<KeyValueEntry> result = AppUtil.getDataList(this, addData);
		List<KeyValueEntry> addList = new ArrayList<>();
		for (int i = 0; i < result.size(); i++) {
			KeyValueEntry entry = result.get(i);
			if (orderList != null) {
				if (!orderList.contains(entry.optionMap.get("order"))) {
					continue;
				}
			}

			boolean contains = false;
			// Skips an entry whose event key already exists in dataList; entries queued in addList
			// are not checked against each other.
			String key = EventUtil.getEventKey(entry);
			for (int j = 0; j < dataList.size(); j++) {
				KeyValueEntry dataListEntry = dataList.get(j);
				if (key.equals(EventUtil.getEventKey(dataListEntry))) {
					contains = true;
					break;
				}
			}
			if (!contains) {
				// New keys continue numbering after the existing ones; with 3 entries in dataList
				// and 1 already queued, the next entry gets key and value "4".
				entry.key = String.valueOf(dataList.size() + addList.size());
				entry.value = entry.key;
				addList.add(entry);
			}
		}
		
		// Rejects the whole merge when the total would exceed EventUtil.MAX_DATA_COUNT; nothing is
		// added in that case.
		if (dataList.size() + addList.size() > EventUtil.MAX_DATA_COUNT) {
			EventUtil.showInvalidMergeAlertDialog(this, "INVALID_MESSAGE_TYPE_COUNT");
			return false;
		}
		
		if (addList.size() > 0) {
			dataList.addAll(addList);
			// Merges the source measurement into measurementData, then saves the title and
			// rebuilds the rows.
			AppUtil.mergeMeasurementData(measurementData, addData);
			setTitleAndSave(measurementData.getTitle());
			
			try {
				initChartRangeBar();
				DragLinearLayout dataDragLinearLayout = (DragLinearLayout) findViewById(R.id.DataDragLinearLayout);
				dataDragLinearLayout.removeAllViews();
				initDataView(dataDragLinearLayout, dataList);
				findViewById(R.id.FinishButton).setEnabled(true);
				return true;
			} catch (Exception ignored) {
				
			}
		}
		// Returns false when nothing new was found, when the limit was exceeded, or when the
		// rebuild threw; in the last case the entries stay added.
		return false;
	}
	
	@Override
	protected void onMyActivityResult(int requestCode, int resultCode, Intent data) {
		// The detail screen may return a new data title and a new device name; the device name
		// goes to lastSelectedEntry.
		if (requestCode == AppUtil.REQUEST_EVENT_DATA_DETAIL) {
			if (data != null) {
				String title = data.getStringExtra("EXTRA_TEXT");
				Log.v("HOGE", "title=" + title);
				if (title != null) {
					setTitleAndSave(title);
				}
				
				String deviceTitle = data.getStringExtra("EXTRA_DEVICE");
				Log.v("HOGE", "deviceTitle=" + deviceTitle);
				if (deviceTitle != null) {
					lastSelectedEntry.optionMap.put("instrument", deviceTitle);
					TextView deviceNameTextView = (TextView) lastSelectedEntry.optionMap.get("$DeviceNameTextView");
					deviceNameTextView.setText(deviceTitle);
				}
			}
		
		} else if (requestCode == AppUtil.REQUEST_EVENT_IMPORT) {
			// A device import returns a parcelable measurement whose events are all merged without
			// order filtering.
			if (resultCode == RESULT_OK && data != null) {
				isUpdated = true;
				MeasurementData resultMeasurementData = (MeasurementData) data.getParcelableExtra("EXTRA_MEASUREMENT");
				boolean result = addEventData(resultMeasurementData, null);
				if (debug > 2) Log.v("HOGE", "addEventData=" + result);

			}
		
		} else if (requestCode == AppUtil.REQUEST_EVENT_DATA_LIST) {
			// A data list pick returns a measurement id plus the chosen order values, and only
			// those entries are merged.
			if (resultCode == RESULT_OK && data != null) {
				isUpdated = true;
				String measurementId = data.getStringExtra("EXTRA_RESULT");
				ArrayList<String> order = data.getStringArrayListExtra("EXTRA_INDEX");
				Log.v("HOGE", "measurementId=" + measurementId);
				Log.v("HOGE", "order=" + order);
				
				if (!FenvaDorUtil.isNullOrNone(measurementId)) {
					MeasurementData resultMeasurementData = AppUtil.getMeasurementData(this, measurementId);

					boolean result = addEventData(resultMeasurementData, order);
					if (debug > 2) Log.v("HOGE", "addEventData=" + result);

				}
			}
		}
	}
	
}
