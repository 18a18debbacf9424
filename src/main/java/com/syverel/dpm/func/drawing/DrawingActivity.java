/*
 * Runs the drawing measurement screen, where the user picks a picture or a template, enters work
 * details, chooses a device and places measured values on points of the picture. The picture is
 * shown in the tab fragment "f0" and the data list in tab "f1". Setup is a chain of launched
 * screens whose results all arrive in onMyActivityResult, and there the setWorker and setDevice
 * flags decide which screen comes next. Values come from a Bluetooth device through taskCompleted
 * and addData, from DrawingMeasureActivity, or from manual entry in DrawingValueEditActivity, and
 * each is written into the fragment's current entry with updateValue. Saving goes through a
 * confirm dialog: createMeasureData writes the files and the database record, and save may then
 * upload the record before leaving.
 */
package com.syverel.dpm.func.drawing;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.location.Location;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.FenvaDorImageUtil;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.HomeActivity;
import com.syverel.dpm.LocationUpdateManager;
import com.syverel.dpm.MeasurementDataEditor;
import com.syverel.dpm.R;
import com.syverel.dpm.ble.BluetoothLeManager;
import com.syverel.dpm.ble.GennectCrossConnectionManager;
import com.syverel.dpm.cloud.CloudUploadConfirmDialogFragment;
import com.syverel.dpm.cloud.CloudUploadHokTask;
import com.syverel.dpm.cloud.CloudUploaderDialogFragment;
import com.syverel.dpm.cloud.CloudUtil;
import com.syverel.dpm.dao.ChannelValue;
import com.syverel.dpm.dao.DeviceManager;
import com.syverel.dpm.dao.MeasurementData;
import com.syverel.dpm.db.AppDBConnection;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

/**
 * Mode<br>
 * - Editor with Device : DRAWING_MODE_EDITOR_BY_DEVICE<br>
 * - Editor with Manual : DRAWING_MODE_EDITOR_BY_MANUAL<br>
 * - Viewer : DRAWING_MODE_VIEWER<br>
 */
public class DrawingActivity extends DrawingTemplateActivity
		implements MeasurementDataEditor {

	/**
	 * Obtained from FirebaseAnalytics.getInstance in save and initBleManager; nothing is logged
	 * through it before one of them runs.
	 */
	private FirebaseAnalytics mFirebaseAnalytics;

	/**
	 * Gates the Log.v output: above 2 logs every trace, above 1 logs lifecycle and database
	 * results, above 0 prints stack traces of received-data errors.
	 */
	protected int debug = 3; // 0(off) < 1 < 2 < 3

	// measurement(input)
	/** for title */
	protected KeyValueEntry deviceEntry = null;
	/**
	 * Key under which BLE result maps hold this device's entry. It is built by
	 * BluetoothLeManager.createManagementKey from the selected device's options and set back to
	 * null when the device selection returns no entry.
	 */
	protected String deviceManagementKey = null;
	/**
	 * Created in initLast and passed to the cloud upload task; any exception while creating it is
	 * swallowed, so it can stay null.
	 */
	protected DeviceManager deviceManager = null;
	/**
	 * Only assigned by initBleManager when the device entry has an address, so it remains unset
	 * while only manual devices have been chosen.
	 */
	protected GennectCrossConnectionManager bleManager;
	/**
	 * Reattached to bleManager at the start of every activity result, and detached again in
	 * releaseResources.
	 */
	protected DrawingConnectionDriver connectionDriver;
	/**
	 * Last set of channel readings, rebuilt from device replies in addData or from the
	 * DrawingMeasureActivity result. Its elements are sent back to that screen as strings when it
	 * is opened.
	 */
	protected List<ChannelValue> channelValueList = new ArrayList<>();

	// for location
	protected LocationUpdateManager mLocationUpdateManager = null;
	/**
	 * Latest fix delivered by LocationUpdateManager through taskCompleted; createMeasureData reads
	 * it only when it creates a new record.
	 */
	protected Location location = null;

	// input work
	protected String referrer = null;
	/**
	 * Becomes true once the work step counts as done. After a picture is chosen, true leads to
	 * device selection (if no device yet) and false leads to DrawingWorkEditActivity.
	 */
	private boolean setWorker = false;
	/**
	 * Becomes true once a device is chosen. From then on, a cancelled device selection changes
	 * nothing, and a work edit only records history instead of reopening device selection.
	 */
	private boolean setDevice = false;

	/**
	 * Template id of the picture taken from a template, or empty for a photo or gallery picture.
	 * It drives isPictureByTemplate and which picture screen reopens after a cancelled work edit.
	 */
	private String lastTemplateId = "";

	/**
	 * Set from the reply to ":BLE:CMD:VER?" by DrawingUtil.isHigherVersion. Only when it is true
	 * are beep and display commands sent and the delayed measure path in measureValue taken.
	 */
	protected boolean isHigherVersion = false;

	/**
	 * Extras returned by the cloud confirm dialog. In save, an "upload" value of "yes" starts the
	 * upload with the dialog's "measurementGroupId" and "folder".
	 */
	private Map cloudUserUploadData = null;

	@Override
	protected void initActivityResultLauncher() {
		// One launcher per request code; every launch later looks its launcher up by code in this
		// map, so each code launched below must be registered here.
		activityResultLauncherMap.put(AppUtil.REQUEST_DRAWING_SELECT_DEVICE, getActivityResultLauncher(AppUtil.REQUEST_DRAWING_SELECT_DEVICE));
		activityResultLauncherMap.put(AppUtil.REQUEST_DRAWING_SELECT_PICTURE, getActivityResultLauncher(AppUtil.REQUEST_DRAWING_SELECT_PICTURE));
		activityResultLauncherMap.put(AppUtil.REQUEST_DRAWING_VALUE_EDIT, getActivityResultLauncher(AppUtil.REQUEST_DRAWING_VALUE_EDIT));
		activityResultLauncherMap.put(AppUtil.REQUEST_DRAWING_MEASURE, getActivityResultLauncher(AppUtil.REQUEST_DRAWING_MEASURE));
		activityResultLauncherMap.put(AppUtil.REQUEST_DATA_VIEWER, getActivityResultLauncher(AppUtil.REQUEST_DATA_VIEWER));
		activityResultLauncherMap.put(AppUtil.REQUEST_DRAWING_WORK_EDIT, getActivityResultLauncher(AppUtil.REQUEST_DRAWING_WORK_EDIT));
	}

	@Override
	protected void initValueListAdapter() {
		// The adapter edits values in every mode except "DRAWING_MODE_VIEWER"; this reads the mode
		// as it stands when the adapter is built.
		String mode = getMode();
		valueListAdapter = new DrawingDataListAdapter(this,
				R.layout.function_drawing_value_view, dataList, this
		);
		valueListAdapter.isEditMode = !"DRAWING_MODE_VIEWER".equals(mode);
		valueListAdapter.isTemplateMode = false;
	}

	@Override
	protected boolean initLast() {
		// The screen stays on while measuring; releaseResources clears the flag on destroy.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// for device
		try { deviceManager = new DeviceManager(this.getApplicationContext()); } catch(Exception e){}
		// Does nothing while deviceEntry is still null, which is the case unless a device entry
		// was set before this point.
		initBleManager();

		Intent intent = getIntent();
		if(intent != null) {
			referrer = intent.getStringExtra("EXTRA_REFERRER");
		}

		// The stored picture decides the start path. With no picture, the picture names are
		// cleared and picture selection opens. With a picture but no device, the initial history
		// is recorded and device selection opens. With both, the setup steps are simply marked
		// done.
		File file = DrawingUtil.getPictureFile(this.getApplicationContext(), measurementData);
		Log.v("HOGE", "DrawingUtil.getPictureFile=" + file
				+ " : " + FenvaDorAndroidUtil.getDebugText(measurementData.getContentValues(), "\n"));
		if(file == null) {
			// Blank names make later lookups treat the record as having no picture until selection
			// returns one.
			measurementData.put("drawing_picture", "");
			measurementData.put("drawing_figure", "");
			openSelectPictureActivity("");
		}else if(deviceEntry == null) {
			saveHistory("init");

			// Marks the work step done, so if the picture is changed later only the device is
			// asked for and work edit is not reopened.
			setWorker = true;
			Intent i = new Intent(getApplicationContext(), DrawingSelectDeviceActivity.class);
			i.putExtra("EXTRA_MEASUREMENT", measurementData);
			i.putExtra("EXTRA_ENTRY", deviceEntry);
			activityResultLauncherMap.get(AppUtil.REQUEST_DRAWING_SELECT_DEVICE).launch(i);
		}else {
			saveHistory("init");

			setWorker = true;
			setDevice = true;
		}

		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Location updates run only while the screen is resumed and Play services are present. The
		// manager is created once and reused across resumes.
		if (AppUtil.isGooglePlayServicesAvailable(this, false)) {
			if(debug > 2)Log.v("HOGE", "isGooglePlayServicesAvailable is true");
			if(mLocationUpdateManager == null) {
				mLocationUpdateManager = new LocationUpdateManager(this, this);
			}
			mLocationUpdateManager.startLocationUpdates();
		} else {
			// Dropping the manager here makes onPause skip stopLocationUpdates.
			mLocationUpdateManager = null;
			if(debug > 2)Log.v("HOGE", "isGooglePlayServicesAvailable is false");
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with startLocationUpdates in onResume so no updates arrive while paused.
		if(mLocationUpdateManager != null)mLocationUpdateManager.stopLocationUpdates();
	}

	@Override
	protected boolean initActionBar() {
		// Uses the shared action bar setup with the home title and makes its back image visible.
		AppUtil.initActionBar(this, getString(R.string.home_title), this)
				.getCustomView().findViewById(R.id.ActionBarBackImageView)
				.setVisibility(View.VISIBLE);
		return true;
	}

	@Override
	protected boolean initView() {
		super.initView();

		// Only the edit controls are shown, so delete, measure and finish wire straight to this
		// activity's handlers.
		findViewById(R.id.ViewLinearLayout).setVisibility(View.GONE);
		findViewById(R.id.EditLinearLayout).setVisibility(View.VISIBLE);
		findViewById(R.id.DeleteButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onClickDeleteButton();
			}
		});
		findViewById(R.id.MeasureButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onClickMeasureButton(true);
			}
		});

		// Every session starts in manual mode; the device selection result switches to
		// "DRAWING_MODE_EDITOR_BY_DEVICE" when the chosen device has an address.
		mode = "DRAWING_MODE_EDITOR_BY_MANUAL";

		((TextView) findViewById(R.id.FinishTextView)).setText(R.string.function_drawing_button_finish);
		findViewById(R.id.FinishImageView).setVisibility(View.VISIBLE);
		findViewById(R.id.FinishButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onClickFinishButton();
			}
		});

		// Without a device the header icons are hidden. With one, they show spacer images until
		// addData or a timeout sets real signal and battery icons.
		if(deviceEntry == null) {
			deviceSignalStrengthImageView.setVisibility(View.INVISIBLE);
			deviceTitleTextView.setText("");
			deviceBatteryStrengthImageView.setVisibility(View.INVISIBLE);
		}else {
			deviceSignalStrengthImageView.setImageResource(R.drawable.spacer_32_32);
			deviceTitleTextView.setText(deviceEntry.value);
			deviceBatteryStrengthImageView.setImageResource(R.drawable.spacer_32_32);
		}
		findViewById(R.id.DataTimeTextView).setVisibility(View.GONE);
		findViewById(R.id.DeviceViewBox).setVisibility(View.VISIBLE);

		return true;
	}

	@Override
	protected void openSelectPictureActivity(String nextReferrer) {
		// nextReferrer is "" or "template" and is passed on unchanged; the result is handled in
		// the REQUEST_DRAWING_SELECT_PICTURE branch of onMyActivityResult.
		Intent intent = new Intent(getApplicationContext(), DrawingSelectPictureActivity.class);
		intent.putExtra("EXTRA_REFERRER", nextReferrer);
		intent.putExtra("EXTRA_MEASUREMENT", measurementData);
		activityResultLauncherMap.get(AppUtil.REQUEST_DRAWING_SELECT_PICTURE).launch(intent);
	}

	@Override
	protected void onClickMeasureButton(boolean needConfirm) {
		// Manual mode edits the selected point's value by hand. Device mode either opens the
		// measure screen (dim mode) or commits the pending device reading via measureValue.
		String mode = getMode();
		DrawingPictureFragment fragment = (DrawingPictureFragment) getSupportFragmentManager()
				.findFragmentByTag("f0");
		// Without the picture tab fragment there is no selected point, so the press is ignored.
		if(fragment == null)return;

		KeyValueEntry entry = fragment.getKeyValueEntry();
		if("DRAWING_MODE_EDITOR_BY_MANUAL".equals(mode)) { // for manual mode
			if(entry != null) {
				// A value recorded by a real device (model neither "manual" nor empty) needs
				// confirmation before it is replaced by manual input. Manual values go straight to
				// the editor.
				if(DrawingUtil.hasValue(entry)
						&& !"manual".equals(entry.optionMap.get("model"))
								&& !FenvaDorUtil.isNullOrNone((String) entry.optionMap.get("model"))) {

					// show confirm dialog
					showDataRemeasureConfirmDialog(true);
					return;
				}
				try {
					// A copy is taken so that dropping the rect key affects only the text sent to
					// the editor and not the entry's own map.
					Map map = new HashMap(entry.optionMap);
					map.remove("$ValuePointRect<RectF>");

					entry.optionText = AppUtil.map2text(map);

					Intent i = new Intent(getApplicationContext(), DrawingValueEditActivity.class);
					if(debug > 2)Log.v("HOGE", "entry.optionText = " + entry.optionText + ")");
					i.putExtra("EXTRA_ENTRY", entry);
					activityResultLauncherMap.get(AppUtil.REQUEST_DRAWING_VALUE_EDIT).launch(i);
					overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				}catch(Exception e) {
					e.printStackTrace();
				}
			}
		}else {

			if(entry != null) {
				// An entry without a value needs no confirmation and falls through to measuring.
				if(!DrawingUtil.hasValue(entry)) {

				}else{
					// With needConfirm false, which the dialog path never uses, an existing value
					// is overwritten without asking.
					if(needConfirm) {

						// show confirm dialog
						showDataRemeasureConfirmDialog(false);
						return;
					}
				}
				// A checked dim-mode item sends measuring to DrawingMeasureActivity; its result
				// arrives in the REQUEST_DRAWING_MEASURE branch and is handled like device data.
				if(mMenu.findItem(R.id.FunctionDrawingChangeDimModeMenuItem).isChecked()) {
					Intent i = new Intent(this.getApplicationContext(), DrawingMeasureActivity.class);
					i.putExtra("EXTRA_ENTRY", deviceEntry);
					List<ChannelValue> list = channelValueList;
					if(list != null) {
						// Channels travel as strings and are parsed back with new
						// ChannelValue(String) when the measure screen returns "EXTRA_DATA".
						ArrayList<String> alist = new ArrayList<String>();
						for(int j = 0; j < list.size(); j++) {
							alist.add(list.get(j).toString());
						}
						i.putStringArrayListExtra("EXTRA_DATA", alist);
					}
					activityResultLauncherMap.get(AppUtil.REQUEST_DRAWING_MEASURE).launch(i);
					return;
				}
			}

			// Reached with no selected entry as well as in the other non-dim cases; measureValue
			// then commits whatever the fragment holds.
			measureValue(fragment);
		}
	}

	/**
	 * Yes clears the current point's value. In manual mode it then reopens the value editor, so a
	 * re-input always starts from a cleared entry.
	 */
	private void showDataRemeasureConfirmDialog(boolean isManualMode) {
		DrawingActivity activity = DrawingActivity.this;
		// Device mode asks about remeasuring and manual mode about re-entering; only the message
		// differs.
		int msg = R.string.function_drawing_data_remeasure_confirm_dialog_message;
		if(isManualMode) {
			msg = R.string.function_drawing_data_reinput_confirm_dialog_message;
		}
		new AlertDialog.Builder(activity)
				.setTitle(R.string.common_confirm)
				.setMessage(msg)
				.setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The fragment and entry are looked up again at click time rather than
						// taken from the caller.
						DrawingPictureFragment fragment = (DrawingPictureFragment) getSupportFragmentManager()
								.findFragmentByTag("f0");
						if(fragment == null)return;

						KeyValueEntry entry = fragment.getKeyValueEntry();
						if(entry != null) {
							// The values list is removed from the entry and then replaced with an
							// empty list plus blank device fields, so hasValue no longer sees a
							// value.
							entry.optionMap.remove("values");
							Map map = new HashMap();
							map.put("measuretime", "");
							map.put("model", "");
							map.put("serial", "");
							map.put("instrument", "");
							map.put("rf_strength", "");
							map.put("battery_level", "");
							map.put("bg_color", "");
							map.put("segment", "");
							map.put("values", new ArrayList());

							fragment.updateValue(map, false);
							fragment.measureValue();

							// Clearing is recorded as its own history step, so it can be undone
							// separately from the following input.
							saveHistory("value_clear");

							if(isManualMode) {
								try {
									// Same serialization as the direct manual path: the rect key
									// is left out of the text handed to the editor.
									Map map2 = new HashMap(entry.optionMap);
									map2.remove("$ValuePointRect<RectF>");

									entry.optionText = AppUtil.map2text(map2);

									Intent i = new Intent(getApplicationContext(), DrawingValueEditActivity.class);
									if(debug > 2)Log.v("HOGE", "entry.optionText = " + entry.optionText + ")");
									i.putExtra("EXTRA_ENTRY", entry);
									activityResultLauncherMap.get(AppUtil.REQUEST_DRAWING_VALUE_EDIT).launch(i);
									overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
								}catch(Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
				})
				.setNegativeButton(R.string.common_cancel, null)
				.show();
	}

	@Override
	protected void onClickFinishButton() {

		// Saving never starts directly; the confirm dialog's answer comes back as
		// "TASK_MODE_CONFIRM_COMPLETED" in taskCompleted.
		showDataSaveConfirmDialog();
	}

	@Override
	protected void setEditButtonEnabled(boolean delete, boolean measure, int id, boolean finish) {
		// A label id of -1 keeps the current measure label. The finish argument is not used here:
		// the finish button is enabled in every call.
		findViewById(R.id.DeleteButton).setEnabled(delete);
		findViewById(R.id.MeasureButton).setEnabled(measure);
		if(id != -1) measureTextView.setText(id);
		findViewById(R.id.FinishButton).setEnabled(true);
	}

	@Override
	protected void showDataSaveConfirmDialog() {
		// The dialog is told whether a cloud token is stored. Its id "confirm" later makes save
		// open the data list after saving.
		boolean tokenExists = !FenvaDorUtil.isNullOrNone(CloudUtil.getToken(this));
		CloudUploadConfirmDialogFragment.newInstance(getString(R.string.common_confirm)
				, "confirm"
				, getString(R.string.function_lux_data_save_confirm_dialog_message)
				, tokenExists, true)
				.show(getSupportFragmentManager(), "CloudUploadConfirmDialogFragment");
	}

	@Override
	protected void save(boolean isDataOpen){
		final boolean openDataList = isDataOpen;
		// saveData reports whether the record was written. Only on success does this mark saving,
		// log analytics and then either upload or leave.
		if(saveData()){
			isSaving = true;
			mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
			// The app UUID is read from the default preferences, falling back to "" when never
			// stored.
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			String deviceUUID = sharedPreferences.getString("PREF_APP_UUID", "");
			String objectTypeDescription = "Drawing";
			String model= "", serial = "";
			// Model and serial reach analytics only when rf_strength, model and serial are all
			// present.
			if (deviceEntry.optionMap.get("rf_strength") != null &&
					deviceEntry.optionMap.get("model") != null &&
					deviceEntry.optionMap.get("serial") != null) {
				model = deviceEntry.optionMap.get("model").toString();
				serial = deviceEntry.optionMap.get("serial").toString();
			}
			// "Template" is logged as the measuring feature when the current picture came from a
			// template, otherwise an empty string.
			String measuringFeatures = isPictureByTemplate() ? "Template" : "";
			AppUtil.logFirebaseEventNew(mFirebaseAnalytics, "select_content",
					model, serial, deviceUUID, objectTypeDescription, "Complete", measuringFeatures);
			// String.valueOf turns a missing "upload" value into "null", so only an explicit "yes"
			// uploads.
			if (cloudUserUploadData != null &&  String.valueOf(cloudUserUploadData.get("upload")).equals("yes")) {
				final CloudUploaderDialogFragment dlg = CloudUploaderDialogFragment.newInstance(false);
				dlg.show(getSupportFragmentManager(), "CloudUploaderDialogFragment");
				// The upload task starts 250 ms after the progress dialog is shown. Its listener
				// dismisses the dialog, shows any result text and then navigates like the plain
				// save path.
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						TaskCompleteListener l = new TaskCompleteListener() {
							@Override
							public void taskCompleted(Map<String, ?> m) {
								String message = (String) m.get("RESULT");
								if(message != null) {
									FenvaDorAndroidUtil.showToast(getApplicationContext(), message);
								}

								// Any exception from dismissing is ignored, so navigation below
								// still runs.
								try {
									dlg.dismiss();
								}catch(Exception e) {}

								if(openDataList) {
									startDataListActivity("function_drawing"
											, measurementData);
								}else {
									finish();
								}
							}
						};

						// The upload sends this one record, placed under the group and folder
						// chosen in the confirm dialog.
						List<MeasurementData> list = new ArrayList<MeasurementData>();
						list.add(measurementData);

						String measurementGroupId = (String) cloudUserUploadData.get("measurementGroupId");
						String folder = (String) cloudUserUploadData.get("folder");
						new CloudUploadHokTask(DrawingActivity.this, mHandler, l, deviceManager,
								list, measurementGroupId, folder).execute();

					}
				}, 250L);
				// The "Upload" event is logged when the task is scheduled, before its result is
				// known.
				AppUtil.logFirebaseEventNew(mFirebaseAnalytics, "select_content", model, serial,
						deviceUUID, objectTypeDescription, "Upload", "");
				// Returns here so the saved toast and navigation happen only once, inside the
				// upload listener.
				return;
			}

			FenvaDorAndroidUtil.showToast(this,
				getResources().getString(R.string.common_measurement_data_saved
					, measurementData.getFunctionName())
			);

			// isDataOpen is true when the save came from the finish button ("confirm") and false
			// when it came from the home dialog.
			if(openDataList){
				startDataListActivity("function_drawing"
						, measurementData);
			}else{
				finish();
			}
		}else{
			FenvaDorAndroidUtil.showToast(this
				, getResources().getString(R.string.common_data_save_failed)
			);
		}
	}

	@Override
	protected void showBackToHomeConfirmDialog(){
		// Same dialog as saving, but with id "home", which makes save finish the activity instead
		// of opening the data list.
		boolean tokenExists = !FenvaDorUtil.isNullOrNone(CloudUtil.getToken(this));
		CloudUploadConfirmDialogFragment.newInstance(getString(R.string.common_confirm)
				, "home"
				, getString(R.string.function_lux_data_save_confirm_dialog_message)
				, tokenExists, true)
				.show(getSupportFragmentManager(), "CloudUploadConfirmDialogFragment");
	}

	@Override
	protected boolean onHomeClicked() {
		if(debug > 2)Log.v("HOGE", "onHomeClicked()");
		// Handled in priority order: memo editing, then adjust mode, then no picture at all, then
		// the save-or-leave dialog. Every path returns true, so the base class never handles home
		// itself.
		if(isEditMemoMode) {
			// The undo image's tag tells whether any memo strokes exist; with none, memo mode is
			// left at once and the fragment's memo history is cleared.
			if("no_memo_history".equals(editMemoUndoImageView.getTag())) {
				DrawingPictureFragment fragment = (DrawingPictureFragment) getSupportFragmentManager()
						.findFragmentByTag("f0");
				if(fragment != null) {
					fragment.clearEditMemoHistoryList();
				}
				setEditMemoMode(false);
			}else{
				showCancelEditMemoConfirmDialog();
			}
		}else if(isAdjustMode) {
			// A template picture leaves adjust mode directly. Otherwise adjust mode is left only
			// when there is no adjust history, and with history the press is swallowed.
			if(isPictureByTemplate()){
				setAdjustMode(false);
				return true;
			}
			if("no_adjust_history".equals(adjustUndoImageView.getTag())) {
				setAdjustMode(false);
			}
			return true;
		}else if(pictureBitmap == null) {
			Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
			startActivity(intent);
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		}else {
			showBackToHomeConfirmDialog();
		}
		return true;
	}

	@Override
	public void onTabChanged(String tabId) {
		// show panel menu
		if(mMenu == null) return;
		// "f0" is the picture tab, with the root menu, edit buttons and undo; "f1" is the data
		// tab, with only the delete menu item.
		if("f0".equals(tabId)) {
			mMenu.findItem(R.id.FunctionDrawingRootMenuItem).setVisible(true);
			mMenu.findItem(R.id.FunctionDrawingDeleteMenuItem).setVisible(false);
			initPrepareRootMenu();

			findViewById(R.id.DeleteButton).setVisibility(View.VISIBLE);
			findViewById(R.id.MeasureButton).setVisibility(View.VISIBLE);

			findViewById(R.id.UndoFrameLayout).setVisibility(View.VISIBLE);
		}else if("f1".equals(tabId)) {
			mMenu.findItem(R.id.FunctionDrawingRootMenuItem).setVisible(false);
			mMenu.findItem(R.id.FunctionDrawingDeleteMenuItem).setVisible(true);

			findViewById(R.id.DeleteButton).setVisibility(View.GONE);
			findViewById(R.id.MeasureButton).setVisibility(View.GONE);

			findViewById(R.id.UndoFrameLayout).setVisibility(View.GONE);
		}
		notifyDataSetChanged();
	}

	@Override
	protected void initPrepareRootMenu() {
		String mode = getMode();

		// Dim-mode measuring needs a device, so the toggle is disabled in manual mode.
		if("DRAWING_MODE_EDITOR_BY_MANUAL".equals(mode)) {
			mMenu.findItem(R.id.FunctionDrawingChangeDimModeMenuItem).setEnabled(false);
		}else {
			mMenu.findItem(R.id.FunctionDrawingChangeDimModeMenuItem).setEnabled(true);
		}
		Log.v("HOGE", "isContinuityMeasureMode=" + isContinuityMeasureMode);
		// Check states mirror the mode flags each time the menu is prepared, so flags changed by a
		// template load show up here.
		mMenu.findItem(R.id.FunctionDrawingChangeDimModeMenuItem).setChecked(isDimMode);
		mMenu.findItem(R.id.FunctionDrawingContinuityMeasureModeMenuItem).setChecked(isContinuityMeasureMode);

		// Value display items make sense only once at least one point exists.
		mMenu.findItem(R.id.FunctionDrawingChangePictureValueMenuItem).setEnabled(dataList.size() != 0);
		mMenu.findItem(R.id.FunctionDrawingPictureValueSizeMenuItem).setEnabled(dataList.size() != 0);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Reopens device selection with the current entry preselected; the result goes through the
		// REQUEST_DRAWING_SELECT_DEVICE branch as on first selection.
		if(item.getItemId() == R.id.FunctionDrawingSelectDeviceMenuItem) {
			Intent i = new Intent(getApplicationContext(), DrawingSelectDeviceActivity.class);
			i.putExtra("EXTRA_MEASUREMENT", measurementData);
			i.putExtra("EXTRA_ENTRY", deviceEntry);
			activityResultLauncherMap.get(AppUtil.REQUEST_DRAWING_SELECT_DEVICE).launch(i);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public String createMeasureData() {
		// Builds the database header map, writes the data files and figure, then inserts or
		// updates the record. It returns the data id, or null after showing a failure toast.
		Calendar c = Calendar.getInstance();
		String folder = (String) measurementData.get("folder");
		// A missing folder gets a random UUID, stored back into measurementData so the files and
		// the record share it.
		if(FenvaDorUtil.isNullOrNone(folder)) {
			folder = UUID.randomUUID().toString();
			measurementData.put("folder", folder);
		}

		String dataId = measurementData.getMeasurementId();
		Map data = new HashMap();
		data.put("title", dataTitleEditText.getText().toString());
		String[] model = new String[] { (String) deviceEntry.optionMap.get("model") };
		String[] serial = new String[] { (String) deviceEntry.optionMap.get("serial") };
		String[] instrument = new String[] { (String) deviceEntry.optionMap.get("instrument") };
		// Without an instrument name it becomes model#serial, e.g. "A" and "1" give "A#1". Empty
		// parts give "#" and missing ones "null#null", and both of those are blanked.
		if(FenvaDorUtil.isNullOrNone(instrument[0]))instrument[0]=model[0]+"#"+serial[0];
		if("#".equals(instrument[0]) || "null#null".equals(instrument[0]))instrument[0]="";

		// A new record takes gps from the current fix as latitude, tab, longitude, tab, 0, tab, 0,
		// e.g. 35.0 and 139.0 give "35.0\t139.0\t0\t0". An existing record keeps its stored gps.
		// The date is set to now in both cases.
		if(FenvaDorUtil.isNullOrNone(dataId)) {
			if(location == null) {
				data.put("gps", "");
			}else {
				data.put("gps",location.getLatitude()+"\t"+location.getLongitude()+"\t0\t0");
			}
			data.put("comment", FenvaDorUtil.replaceIfTxt((String) measurementData.get("comment"), null, ""));
			data.put("tag", FenvaDorUtil.replaceIfTxt((String) measurementData.get("tag"), null, ""));
			data.put("date", AppUtil.getDateTime(c.getTime()));
		}else {
			data.put("date", AppUtil.getDateTime(c.getTime()));
			data.put("gps", FenvaDorUtil.replaceIfTxt((String) measurementData.get("gps"), null, ""));
			data.put("comment", FenvaDorUtil.replaceIfTxt((String) measurementData.get("comment"), null, ""));
			data.put("tag", FenvaDorUtil.replaceIfTxt((String) measurementData.get("tag"), null, ""));
		}
		data.put("type", dataType);
		data.put("model", MeasurementData.a2s(model));
		data.put("serial", MeasurementData.a2s(serial));
		data.put("instrument", MeasurementData.a2s(instrument));
		data.put("folder", folder);
		data.put("co_folders", FenvaDorUtil.replaceIfTxt((String) measurementData.get("co_folders"), null, ""));
		data.put("group_path", FenvaDorUtil.replaceIfTxt((String) measurementData.get("group_path"), null, ""));
		data.put("data_flag", "data");
		data.put("remarks", AppUtil.getHaaderRemarks(
				FenvaDorUtil.replaceIfTxt((String) measurementData.get("remarks"), null, "")));
		if(debug > 2)Log.v("HOGE", "data=" + data);

		// The data folder is created before DrawingUtil.saveData writes the files into it.
		File f = new File(AppUtil.getDataSavePath(getApplicationContext(), folder));
		f.mkdirs();

		// Drawing settings are saved with the files so a template or reopened record can restore
		// them.
		Map map = new HashMap();
		map.put("temp_id", FenvaDorUtil.replaceIfTxt((String) measurementData.get("drawing_temp_id"), null, ""));
		map.put("deployable_cnt", String.valueOf(deployableCount));
		map.put("display", displayMode);
		if(isDimMode) {
			map.put("dark", "on");
		}else {
			map.put("dark", "off");
		}
		if(isContinuityMeasureMode) {
			map.put("continuity", "on");
		}else {
			map.put("continuity", "off");
		}
		// Any lux mode other than "off", null included, is normalized to "on" and kept in the
		// field.
		if(!"off".equals(luxMode))luxMode = "on";
		map.put("lux_mode", luxMode);
		map.put("extra_temp", new HashMap());

		// Renders the picture with all value labels into the figure bitmap that is stored with the
		// data.
		Bitmap figureBitmap = DrawingUtil.getPictureBitmap(
				pictureBitmap, null, true, dataList,
				valuePaint, valueEditPaint, noValuePaint, noValueEditPaint, displayMode,
				textMarginWidth, textMarginHeight
		);
		if(figureBitmap != null) {
			if(debug > 2)Log.v("HOGE", "figure bitmap : " + figureBitmap.getWidth() + ", " + figureBitmap.getHeight());
			// the figure is always stored in portrait orientation
			if(figureBitmap.getWidth() > figureBitmap.getHeight()) {
				// Rotating by 90 degrees turns a landscape figure portrait, e.g. 1600x1200 becomes
				// 1200x1600.
				figureBitmap = FenvaDorImageUtil.rotateBitmap(figureBitmap, 90.0F);
				if(debug > 2)Log.v("HOGE", "figureBitmap : " + figureBitmap.getWidth() + ", " + figureBitmap.getHeight());
			}
		}
		if(DrawingUtil.saveData(getApplicationContext(), measurementData,
				dataList, figureBitmap, map, false)) {
			AppDBConnection db = null;
			try {
				db = AppDBConnection.createAppDBConnection(getApplicationContext());
				if(FenvaDorUtil.isNullOrNone(dataId)) {
					// The insert returns the new row id as text; "-1" is thrown as a failure,
					// caught below, and ends in a toast and a null result.
					dataId = String.valueOf(db.insertMeasurementData(data));
					if("-1".equals(dataId)) throw new Exception("insertMeasurementData : " + dataId);
					// Reloading makes measurementData carry the new id, so the next save takes the
					// update branch.
					measurementData = db.getMeasurementData(dataId, true); // inject data

					// keep the value point rects across the reload of the data list
					Map rectMap = new HashMap();
					for(int i = 0; i < dataList.size(); i++) {
						KeyValueEntry entry = dataList.get(i);
						rectMap.put(entry.key, (RectF) entry.optionMap.get("$ValuePointRect<RectF>"));
					}

					dataList.clear();
					List<KeyValueEntry> list = AppUtil.getDataList(getApplicationContext(), measurementData);
					if(list != null) dataList.addAll(list);

					for(int i = 0; i < dataList.size(); i++) {
						KeyValueEntry entry = dataList.get(i);
						entry.optionMap.put("$ValuePointRect<RectF>", rectMap.get(entry.key));
					}

					if(debug > 1)Log.v("HOGE", "insertMeasurementData : " + dataId);
				}else {
					// The updated row count is only logged; a count of 0 still returns the id.
					int count = db.updateMeasurementData(dataId, data, false);
					if(debug > 1)Log.v("HOGE", "udpateMeasurementData : " +count);

					Map rectMap = new HashMap();
					for(int i = 0; i < dataList.size(); i++) {
						KeyValueEntry entry = dataList.get(i);
						rectMap.put(entry.key, (RectF) entry.optionMap.get("$ValuePointRect<RectF>"));
					}

					dataList.clear();
					List<KeyValueEntry> list = AppUtil.getDataList(getApplicationContext(), measurementData);
					if(list != null) dataList.addAll(list);

					for(int i = 0; i < dataList.size(); i++) {
						KeyValueEntry entry = dataList.get(i);
						entry.optionMap.put("$ValuePointRect<RectF>", rectMap.get(entry.key));
					}
				}

				return dataId;
			}catch(Exception e) {
				FenvaDorAndroidUtil.showToast(this
					, getResources().getString(R.string.common_data_save_failed)
				);
				e.printStackTrace();
				return null;
			}finally {
				// The connection is closed on success and failure alike.
				if(db != null) db.close();
			}
		}else {
			FenvaDorAndroidUtil.showToast(this
				, getResources().getString(R.string.common_data_save_failed)
			);
		}
		return null;
	}

	protected void addData(Map result) throws Exception {
		// Picks this device's entry out of the received map and parses its option text into rows.
		// The first row is a status segment and the rest are channel values.
		KeyValueEntry entry = (KeyValueEntry) result.get(deviceManagementKey);
		if(entry == null)return;
		if(debug > 2)Log.v("HOGE", "add data : result = " + entry);

		List<String[]> list = AppUtil.parseMeasurementText(entry.optionText);
		String[] segment = list.remove(0);
		// Returns without changes when no value row came, or when the value row or the segment has
		// fewer than 3 fields.
		if(list.isEmpty())return;
		String[] values = list.get(0);
		if(values.length < 3 || segment.length < 3)return;

		// These status keys are cleared first and set again only from a segment of more than 5
		// fields, so a shorter segment leaves them absent.
		deviceEntry.optionMap.remove("DEVICE_STATUS");
		deviceEntry.optionMap.remove("blink");
		deviceEntry.optionMap.remove("bg_color");

		List valueList = new ArrayList();

		// Replaced on every reply, so it always holds the latest channels, e.g. two value rows
		// give channels "0" and "1".
		channelValueList.clear();
		for(int i = 0; i < list.size(); i++) {
			ChannelValue cv = new ChannelValue(list.get(i));
			// Each channel gets the segment's battery field only when the segment is long enough
			// to carry it.
			if(segment.length > 5) {
				cv.battery_level = segment[2];
			}
			channelValueList.add(cv);

			Map map = new HashMap();
			map.put("id", String.valueOf(i));
			map.putAll(cv.getValueMap());
			map.put("extra_values", new HashMap());
			valueList.add(map);
		}
		// Segment fields by index: 1 segment, 2 battery level, 3 background color, 4 blink, 5
		// hold.
		if(segment.length > 5) {
			deviceEntry.optionMap.put("segment", segment[1]);
			deviceEntry.optionMap.put("battery_level", segment[2]);
			deviceEntry.optionMap.put("bg_color", segment[3]);
			deviceEntry.optionMap.put("blink", segment[4]);
			deviceEntry.optionMap.put("hold", segment[5]);
		}

		String strength = (String) deviceEntry.optionMap.get("rf_strength");
		// A dummy device address shows the dummy icon instead of a signal level; the address
		// option must be present for toString.
		if(AppUtil.isDummyAddress(deviceEntry.optionMap.get("address").toString())) {
			deviceSignalStrengthImageView.setImageResource(R.drawable.dummy_device_icon);
		}else {
			deviceSignalStrengthImageView.setImageResource(AppUtil.getSignalStrengthResourceId(strength));
		}
		// Field 2 exists here because segments shorter than 3 fields returned earlier.
		deviceBatteryStrengthImageView.setImageResource(AppUtil.getBatteryStrengthResourceId(segment[2]));

		// Only a full segment updates the picture: the reading goes into the selected point,
		// provided that point has no value yet.
		if(segment.length > 5) {
			DrawingPictureFragment fragment = (DrawingPictureFragment) getSupportFragmentManager()
					.findFragmentByTag("f0");
			if(fragment != null) {

				final KeyValueEntry fragmentKeyValueEntry = fragment.getKeyValueEntry();
				if(fragmentKeyValueEntry == null)return;
				// only an entry without a value takes over the received values
				if(fragmentKeyValueEntry.value.isEmpty()) {
					// Same instrument rule as createMeasureData: model#serial when missing, blank
					// when both parts are empty or null.
					String instrument = (String) deviceEntry.optionMap.get("instrument");
					if(FenvaDorUtil.isNullOrNone(instrument))instrument=deviceEntry.optionMap.get("model")+"#"+deviceEntry.optionMap.get("serial");
					if("#".equals(instrument) || "null#null".equals(instrument))instrument="";

					Map map = new HashMap();
					map.put("measuretime", AppUtil.getDateTime());
					map.put("model", deviceEntry.optionMap.get("model"));
					map.put("serial", deviceEntry.optionMap.get("serial"));
					map.put("instrument", instrument);
					map.put("rf_strength", strength);
					map.put("battery_level", deviceEntry.optionMap.get("battery_level"));
					map.put("bg_color", deviceEntry.optionMap.get("bg_color"));
					map.put("segment", deviceEntry.optionMap.get("segment"));
					map.put("values", valueList);

					// move the value matching the current order key to the front
					for(int i = 0; i < valueList.size(); i++) {
						Map valueMap = (Map) valueList.get(i);
						// Example: if the third value matches the order key, [a, b, c] becomes [c,
						// a, b]; a match at index 0 or no match leaves the order unchanged.
						String key = getValueOrderKey((String) deviceEntry.optionMap.get("model"), valueMap);
						if(valueOrderKey.equals(key)) {
							if(i != 0) {
								valueList.add(0, (Map) valueList.remove(i));
							}
							break;
						}
					}
					fragment.updateValue(map, true);
					// A hold field of "1" commits the reading at once; otherwise it stays pending
					// in the fragment until the measure button is pressed.
					if("1".equals(segment[5])) {
						measureValue(fragment);
					}
				}
			}
		}
	}

	protected void measureValue(DrawingPictureFragment fragment){

		// Newer devices get a beep, and the continuity step and history are delayed by 1250 ms;
		// older devices go through all steps at once.
		if(isHigherVersion) {
			fragment.setBeepEnabled(true);
			fragment.measureValue();
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					checkContinuityMeasure(fragment);
					saveHistory("measure");
				}
			}, 1250L); // 1.25 sec
		}else {
			fragment.measureValue();
			checkContinuityMeasure(fragment);
			saveHistory("measure");
		}
	}

	private void releaseResources() {
		if(debug > 1)Log.v("HOGE", "destroy()");
		// Detaching the driver stops the shared manager from sending further results to this
		// activity.
		if(bleManager != null)bleManager.setGennectCrossConnectionDriver(null);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	private void checkContinuityMeasure(DrawingPictureFragment fragment) {
		// In continuity mode, the selection moves to the first point without a value, starting at
		// the index given by the current entry's key. A non-numeric key starts at 0.
		if(isContinuityMeasureMode
				&& fragment.getKeyValueEntry() != null) {
			int start = FenvaDorUtil.s2i(fragment.getKeyValueEntry().key, 0);
			// Example: current key "2" with points 0 to 4, where 2 was just filled and 3 is empty,
			// selects point 3. If none is empty, the selection stays.
			for(int i = start; i < dataList.size(); i++) {
				KeyValueEntry entry = dataList.get(i);
				if(!DrawingUtil.hasValue(entry)) {
					fragment.setKeyValueEntry(entry);
					fragment.moveToEntry(entry);
					break;
				}
			}
		}

		// Both tabs are refreshed whether or not the selection moved.
		notifyDataSetChanged();

		DrawingDataFragment dataFragment = (DrawingDataFragment) getSupportFragmentManager()
				.findFragmentByTag("f1");
		if(dataFragment != null) {
			dataFragment.invalidateListView();
		}
	}

	@Override
	protected void onDestroy() {
		// Detach and flag clearing happen before the base class destroys the activity.
		releaseResources();
		super.onDestroy();
	}

	@Override
	public void taskCompleted(Map<String, ?> result) {
		// Results are dispatched by "TASK_MODE": location fixes, device signal, command replies,
		// received data, timeouts, list taps and the confirm dialog. Unknown modes go to the base
		// class.
		String taskMode = (String) result.get("TASK_MODE");
		if(debug > 2)Log.v("HOGE", "taskMode=" + taskMode + "@" + this.getClass().getSimpleName());
		if("LocationUpdateManager.TASK_MODE".equals(taskMode)) {
			location = (Location) result.get("RESULT");
			if(debug > 2)Log.v("HOGE", "location " + location + " @ " + this.getClass().getSimpleName());
		}else if("com.syverel.dpm.ble.ACTION_BLE_GATT_SERVICES_DISCOVERED".equals(taskMode)) {

		}else if("com.syverel.dpm.ble.ACTION_BLE_READ_REMOTE_RSSI".equals(taskMode)) {
			// For this mode "RESULT" holds the device and "URI" the RSSI as an Integer.
			String address = ((BluetoothDevice) result.get("RESULT")).getAddress();
			int rssi = (Integer) result.get("URI");
			if(debug > 2)Log.v("HOGE", rssi + " @ " + address);
			try {
				// Only the selected device's signal is stored; exceptions, such as no device being
				// selected, are ignored.
				if(address.equals(deviceEntry.optionMap.get("address"))) {
					deviceEntry.optionMap.put("rf_strength", AppUtil.rssi2strength(rssi));
					if(debug > 2)Log.v("HOGE", "rf_strength="+deviceEntry.optionMap.get("rf_strength"));
				}
			}catch(Exception e) {

			}

		}else if(":BLE:BEEP\r\n".equals(taskMode)){
			Map map = (Map) result.get("RESULT");
			try {
				KeyValueEntry entry = (KeyValueEntry) map.get(deviceManagementKey);
				Log.v("HOGE", "result.optionText = " + entry.optionText);
			}catch(Exception e) {

			}
			// After a beep reply the driver is set back to the ":BLE:QMEAS?" command.
			bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");

		}else if(":BLE:DISP:CHAR ".equals(taskMode)){
			Map map = (Map) result.get("RESULT");
			try {
				KeyValueEntry entry = (KeyValueEntry) map.get(deviceManagementKey);
				Log.v("HOGE", "result.optionText:[" + entry.optionText + " : " + entry.key + " : " + entry.value+"]");
				// A reply containing "0,0,0" resumes ":BLE:QMEAS?". Any other reply sends the
				// 0,0,0 display command again, and a reply that cannot be read also resumes
				// ":BLE:QMEAS?".
				if(entry.value.contains("0,0,0")) {
					bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
				}else{
					setDispChar("0", "0", "0");
				}
			}catch(Exception e) {
				bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
			}

		}else if(":BLE:CMD:VER?\r\n".equals(taskMode)){
			Map map = (Map) result.get("RESULT");
			try {
				KeyValueEntry entry = (KeyValueEntry) map.get(deviceManagementKey);
				Log.v("HOGE", "result.optionText = " + entry.optionText);
				// The version reply decides isHigherVersion. The driver then moves on to
				// ":BLE:QMEAS?" even if the reply could not be read.
				isHigherVersion = DrawingUtil.isHigherVersion(entry.optionText.trim());
			}catch(Exception e) {

			}
			bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");

		}else if("TASK_MODE_BLE_DATA_RECEIVED".equals(taskMode)) {
			Map data = (Map) result.get("RESULT");
			try {
				// Any failure while applying a reply shows a generic error dialog instead of
				// ending the activity.
				addData(data);
			}catch(Exception e) {
				if(debug > 0) e.printStackTrace();
				FenvaDorAndroidUtil.showAlertDialog(this, getResources().getString(R.string.common_confirm)
						, getResources().getString(R.string.commmon_error_message) );
			}
		}else if("TASK_MODE_BLE_TIME_OUT".equals(taskMode)) {
			if(debug > 2)Log.v("HOGE", "last:" + result.get("RESULT"));
			valueListAdapter.notifyDataSetChanged();
			// On timeout or disconnect the signal icon falls back to the rf_strength_4 resource
			// given here.
			deviceSignalStrengthImageView.setImageResource(AppUtil.getSignalStrengthResourceId(null, R.drawable.rf_strength_4));
		}else if("com.syverel.dpm.ble.ACTION_BLE_GATT_DISCONNECTED".equals(taskMode)) {
			deviceSignalStrengthImageView.setImageResource(AppUtil.getSignalStrengthResourceId(null, R.drawable.rf_strength_4));

		}else if("TASK_MODE_LIST_ITEM_SELECTED".equals(taskMode)) {

			String uri = (String) result.get("URI");
			KeyValueEntry entry = (KeyValueEntry) result.get("RESULT");

			// Tapping a data list row opens its detail. A value list row opens only when the entry
			// has a value or its picture values produce no text.
			if("data_list".equals(uri)) {
				// open data measurementData
				openSaveDataDetail(uri+"|editor", entry);

			}else if("data_value_list".equals(uri)) {
				String pictureValueText = DrawingUtil.getValueTextFromMap((List) entry.optionMap.get("values"), false);
				if(debug > 2)Log.v("HOGE", "dataEntry : " + entry.value + " : " + pictureValueText);
				if(!entry.value.isEmpty() || FenvaDorUtil.isNullOrNone(pictureValueText)) {
					openSaveDataDetail(uri+"|editor", entry);
				}
			}else {
				super.taskCompleted(result);
			}
		}else if("TASK_MODE_CONFIRM_COMPLETED".equals(taskMode)) {
			// The dialog's extras are kept for save. Its id "confirm" saves and opens the data
			// list, and any other id saves and finishes.
			cloudUserUploadData  = (Map) result.get("EXTRA");
			Log.v("HOGE", "cloudUserUploadData=" + cloudUserUploadData);

			String id = (String) result.get("URI");
			save(("confirm".equals(id) ? true : false));
		}else {
			super.taskCompleted(result);
		}
	}

	@Override
	protected void onMyActivityResult(int requestCode, int resultCode, Intent data) {
		if(debug > 2) Log.v("HOGE", "onActivityResult(" + requestCode + " : " + resultCode+")");
		// Reattached first, because the launched screen may have replaced the manager's driver
		// while it was open.
		if(bleManager != null)bleManager.setGennectCrossConnectionDriver(connectionDriver);

		if(requestCode == AppUtil.REQUEST_DATA_VIEWER) {
			if(data != null) {
				String referrer = data.getStringExtra("EXTRA_REFERRER");
				String index = data.getStringExtra("EXTRA_INDEX");
				KeyValueEntry entry = (KeyValueEntry) data.getParcelableExtra("EXTRA_ENTRY");

				// Applies the viewer's edit. A swapped channel order also updates the order key,
				// and a "finish" result goes straight to the save dialog.
				updateEntry(referrer, index, entry);

				if("swaped".equals(data.getStringExtra("EXTRA_CHANNEL"))) {
					setValueOrderKey(entry);
				}
				if("finish".equals(data.getStringExtra("EXTRA_RESULT"))) {
					onClickFinishButton();
					return;
				}
			}
		}else if(requestCode == AppUtil.REQUEST_DRAWING_VALUE_EDIT) {
			if(resultCode == Activity.RESULT_OK) {
				String index = data.getStringExtra("EXTRA_INDEX");
				KeyValueEntry entry = (KeyValueEntry) data.getParcelableExtra("EXTRA_ENTRY");
				if(debug > 2)Log.v("HOGE", "entry = " + entry + " : " + entry.optionText);
				try{
					// The editor returns options as text; merging them back restores "values",
					// whose first element holds the typed value.
					entry.optionMap.putAll(AppUtil.text2map(entry.optionText));
					List valueList = (List) entry.optionMap.get("values");
					Map valueMap = null;
					if(valueList != null && valueList.size() > 0) valueMap = (Map) valueList.get(0);

					DrawingPictureFragment fragment = (DrawingPictureFragment)
							getSupportFragmentManager().findFragmentByTag("f0");
					if(fragment != null && valueMap != null) {
						String value = (String) valueMap.get("value");
						// Only a valid value is stored. It is marked with model "manual", which
						// lets onClickMeasureButton re-edit it later without confirmation.
						if(DrawingUtil.isValidMeasureValue(value)) {

							Map map = new HashMap();
							String dataId = (String) entry.optionMap.get("data_id");
							if(FenvaDorUtil.isNullOrNone(dataId)) {
								map.put("data_id", "");
							}else {
								map.put("data_id", dataId);
							}
							map.put("measuretime", AppUtil.getDateTime());
							map.put("model", "manual");
							map.put("serial", "");
							map.put("instrument", "");
							map.put("rf_strength", "");
							map.put("battery_level", "");
							map.put("bg_color", "");
							map.put("segment", "");
							map.put("direction", "r");
							map.put("values", valueList);

							fragment.updateValue(map, false);
							fragment.measureValue();

							checkContinuityMeasure(fragment);

							// History is recorded only when the editor reports "changed", so an
							// unchanged edit adds no undo step.
							if("changed".equals(index)) {
								saveHistory("value_set");
							}
						}else{
							FenvaDorAndroidUtil.showToast(this
									, getString(R.string.function_drawing_measure_value_invalid));
						}
					}
				}catch(Exception e) {

				}
			}

		}else if(requestCode == AppUtil.REQUEST_DRAWING_SELECT_PICTURE) {
			if(resultCode == Activity.RESULT_OK) {
				Bitmap bitmap = null;
				String referrer = data.getStringExtra("EXTRA_REFERRER");
				boolean isChanged =  true;
				Log.v("HOGE", "referrer = " + referrer);
				File file = null;
				// A photo or camera result carries the whole measurement data. The template id is
				// cleared, the picture name defaults to "picture.jpg", and the points count as
				// changed unless isKeepDataList is set.
				if(String.valueOf(AppUtil.REQUEST_DRAWING_PICTURE_SELECT).equals(referrer)
						|| String.valueOf(AppUtil.REQUEST_DRAWING_PICTURE_CAMERA).equals(referrer)) {

					measurementData = (MeasurementData) data.getParcelableExtra("EXTRA_MEASUREMENT");
					lastTemplateId = "";
					if(mMenu!= null)mMenu.findItem(R.id.FunctionDrawingAdjustMenuItem).setVisible(!isPictureByTemplate());
					Log.v("HOGE", "measurementData = "
							+ FenvaDorAndroidUtil.getDebugText(measurementData.getContentValues(), "\r\n"));

					String folder = (String) measurementData.get("folder");
					Log.v("HOGE", "folder = " + folder);
					File folderFile = new File(AppUtil.getDataSavePath(getApplicationContext(), folder));

					String picture = (String) measurementData.get("drawing_picture");
					if(FenvaDorUtil.isNullOrNone(picture)) picture = "picture.jpg";
					File pictureFile = new File(folderFile, picture);

					isChanged = !isKeepDataList;
					file = pictureFile;
				}else if(String.valueOf(AppUtil.REQUEST_DRAWING_SELECT_TEMPLATE_LIST).equals(referrer)) {
					// A template result copies the template's picture and figure into this
					// record's folder, adopts the template's title and settings, and merges in its
					// points.
					isChanged = false;
					MeasurementData md = (MeasurementData) data.getParcelableExtra("EXTRA_MEASUREMENT");
					List<KeyValueEntry> list = AppUtil.getDataList(getApplicationContext(), md);

					Log.v("HOGE", "measurementData = "
							+ FenvaDorAndroidUtil.getDebugText(md.getContentValues(), "\r\n"));
					Log.v("HOGE", "list = " + list);
					File templateFile = DrawingUtil.getPictureFile(getApplicationContext(), md);
					File figureFile = DrawingUtil.getFigureFile(getApplicationContext(), md);

					String folder = (String) measurementData.get("folder");
					Log.v("HOGE", "folder = " + folder);
					File folderFile = new File(AppUtil.getDataSavePath(getApplicationContext(), folder));
					folderFile.mkdirs();

					String picture = (String) md.get("drawing_picture");
					String figure = (String) md.get("drawing_figure");
					File pictureFile = new File(folderFile, picture);
					File destFigureFile = new File(folderFile, figure);
					try {
						FileUtils.copyFile(templateFile, pictureFile);
						FileUtils.copyFile(figureFile, destFigureFile);

						setDataTitle(md.getTitle()); // title

						String templateId = (String) measurementData.get("drawing_temp_id");
						if(templateId == null) templateId = "";
						String newTemplateId = (String) md.get("drawing_temp_id");
						if(newTemplateId == null) newTemplateId = "";
						lastTemplateId = newTemplateId;
						if(mMenu != null) mMenu.findItem(R.id.FunctionDrawingAdjustMenuItem).setVisible(!isPictureByTemplate());

						// Template ids accumulate comma-separated, e.g. "t1" plus "t2" gives
						// "t1,t2"; an empty or already contained id leaves the list unchanged.
						if(FenvaDorUtil.isNullOrNone(newTemplateId)) {

						}else if(templateId.contains(newTemplateId)) {

						}else {
							if(templateId.equals("")) {
								templateId = newTemplateId;
							}else {
								templateId += ","+newTemplateId;
							}
						}

						measurementData.put("drawing_temp_id", templateId);
						measurementData.put("drawing_deployable_cnt", (String) md.get("drawing_deployable_cnt"));
						measurementData.put("drawing_display", (String) md.get("drawing_display"));
						measurementData.put("drawing_dark", (String) md.get("drawing_dark"));
						measurementData.put("drawing_continuity", (String) md.get("drawing_continuity"));

						// Dim mode turns on only for "on", while continuity stays on unless the
						// template says "off", including when the value is missing.
						if("on".equals(md.get("drawing_dark"))) {
							isDimMode = true;
						}else {
							isDimMode = false;
						}
						if("off".equals(md.get("drawing_continuity"))) {
							isContinuityMeasureMode = false;
						}else {
							isContinuityMeasureMode = true;
						}
						// A missing or non-numeric deployable count falls back to 35.
						deployableCount = FenvaDorUtil.s2i((String) md.get("drawing_deployable_cnt"), 35);
						String newDisplay = (String) md.get("drawing_display");
						// An unknown display name falls back to the first entry of
						// DrawingUtil.DISPLAY_MODE.
						displayModeIndex = 0;
						for(int i = 0; i < DrawingUtil.DISPLAY_MODE.length; i++) {
							if(DrawingUtil.DISPLAY_MODE[i].equals(newDisplay)) {
								displayModeIndex = i;
								break;
							}
						}
						displayMode = DrawingUtil.DISPLAY_MODE[displayModeIndex];

						BitmapFactory.Options o = new BitmapFactory.Options();
						// Reads only the picture's size, which setCoordinate needs to rescale kept
						// points from the old picture size to the new one.
						o.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(pictureFile.getAbsolutePath(), o);
						measurementData.put("drawing_picture", picture);
						measurementData.put("drawing_figure", figure);

						Log.v("HOGE", "isKeepDataList = " + isKeepDataList);
						Log.v("HOGE", "dataList(1) = " + dataList);
						// Kept points are rescaled and the keep flag is reset; otherwise the
						// current points are dropped before the template's are added.
						if(isKeepDataList) {
							setCoordinate(pictureWidth, pictureHeight, o.outWidth, o.outHeight);
							isKeepDataList = false;
						}else {
							dataList.clear();
						}
						Log.v("HOGE", "dataList(2) = " + dataList);
						List<String> dataIdList = new ArrayList<>();
						// Template points whose data_id is already present are skipped, and adding
						// stops at DrawingUtil.DRAWING_DATA_MAX_COUNT.
						for(int i = 0; i < dataList.size(); i++) {
							KeyValueEntry entry = dataList.get(i);
							String dataId = (String) entry.optionMap.get("data_id");
							if(!FenvaDorUtil.isNullOrNone(dataId)) {
								dataIdList.add(dataId);
							}
						}
						Log.v("HOGE", "dataIdList = " + dataIdList);
						for(int i = 0; i < list.size(); i++) {
							KeyValueEntry entry = list.get(i);
							String dataId = (String) entry.optionMap.get("data_id");
							if(!dataIdList.contains(dataId)) {
								// ok
							}else {
								continue;
							}

							if(dataList.size() >= DrawingUtil.DRAWING_DATA_MAX_COUNT) {
								break; // too much data
							}
							dataList.add(entry);
						}
						refreshDataList();
						Log.v("HOGE", "dataList(3) = " + dataList);

						file = pictureFile;
					} catch (Exception e) {
						e.printStackTrace();
					}

				}else {
					isChanged = false;
				}

				// The file is decoded mutable, and the value font size is derived from the new
				// picture and the deployable count.
				if(file != null && file.isFile()) {
					BitmapFactory.Options option = AppUtil.getBitmapOptions(false);
					option.inMutable = true;
					bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), option);
					setPictureBitmap(bitmap, String.valueOf(isKeepDataList), isChanged);
					initPaint(DrawingUtil.getFontSize(pictureBitmap, deployableCount, textMarginWidth));
				}

				// A new picture restarts the history from a fresh "init" step.
				historyList.clear();
				saveHistory("init");

				DrawingPictureFragment fragment = (DrawingPictureFragment)
						getSupportFragmentManager().findFragmentByTag("f0");
				if(fragment != null) {
					fragment.updateImageView(false);
					if(!isKeepDataList) {
						fragment.resetView();
					}
				}

				// With the work step done, only a missing device is asked for. Otherwise work edit
				// opens next and its result decides the device step.
				if(setWorker) {
					if(deviceEntry == null) {
						Intent i = new Intent(getApplicationContext(), DrawingSelectDeviceActivity.class);
						i.putExtra("EXTRA_MEASUREMENT", measurementData);
						i.putExtra("EXTRA_ENTRY", deviceEntry);
						activityResultLauncherMap.get(AppUtil.REQUEST_DRAWING_SELECT_DEVICE).launch(i);
						return;
					}
				}else {
					Intent i = new Intent(getApplicationContext(), DrawingWorkEditActivity.class);
					i.putExtra("EXTRA_MEASUREMENT", measurementData);
					activityResultLauncherMap.get(AppUtil.REQUEST_DRAWING_WORK_EDIT).launch(i);
				}
			}else {
				// Cancelling the first picture choice leaves nothing to show, so the activity
				// finishes with RESULT_CANCELED.
				if(pictureBitmap == null) {
					setResult(Activity.RESULT_CANCELED); // for back
					finish();
				}
			}
		}else if(requestCode == AppUtil.REQUEST_DRAWING_MEASURE) {
			if(resultCode == Activity.RESULT_OK) {
				ArrayList<String> result = data.getStringArrayListExtra("EXTRA_DATA");
				Log.v("HOGE", "result : " + result);

				if(result != null) {
					try {
						// Channel strings from the measure screen are rebuilt exactly as in
						// addData, and the reading is committed at once with measureValue.
						List valueList = new ArrayList();
						channelValueList.clear();
						for(int i = 0; i < result.size(); i++) {
							String str = result.get(i);
							ChannelValue cv = new ChannelValue(str);
							channelValueList.add(cv);

							Map map = new HashMap();
							map.put("id", String.valueOf(i));
							map.putAll(cv.getValueMap());
							map.put("extra_values", new HashMap());
							valueList.add(map);
						}

						DrawingPictureFragment fragment = (DrawingPictureFragment)
								getSupportFragmentManager().findFragmentByTag("f0");
						if(fragment != null) {
							String strength = (String) deviceEntry.optionMap.get("rf_strength");
							String instrument = (String) deviceEntry.optionMap.get("instrument");
							if(FenvaDorUtil.isNullOrNone(instrument))instrument=deviceEntry.optionMap.get("model")+"#"+deviceEntry.optionMap.get("serial");
							if("#".equals(instrument) || "null#null".equals(instrument))instrument="";

							Map map = new HashMap();
							map.put("measuretime", AppUtil.getDateTime());
							map.put("model", deviceEntry.optionMap.get("model"));
							map.put("serial", deviceEntry.optionMap.get("serial"));
							map.put("instrument", instrument);
							map.put("rf_strength", strength);
							map.put("battery_level", deviceEntry.optionMap.get("battery_level"));
							map.put("bg_color", deviceEntry.optionMap.get("bg_color"));
							map.put("segment", deviceEntry.optionMap.get("segment"));
							map.put("values", valueList);

							// move the value matching the current order key to the front
							for(int i = 0; i < valueList.size(); i++) {
								Map valueMap = (Map) valueList.get(i);
								String key = getValueOrderKey((String) deviceEntry.optionMap.get("model"), valueMap);
								if(valueOrderKey.equals(key)) {
									if(i != 0) {
										valueList.add(0, (Map) valueList.remove(i));
									}
									break;
								}
							}

							fragment.updateValue(map, false);
							fragment.measureValue();

							checkContinuityMeasure(fragment);

							saveHistory("measure");
						}
					}catch(Exception e) {
						e.printStackTrace();
					}
				}
			}
			// The listener is set back on the manager whatever the result code.
			bleManager.setTaskCompleteListener(this);
		}else if(requestCode == AppUtil.REQUEST_DRAWING_SELECT_DEVICE) {
			if(resultCode == Activity.RESULT_OK) {
				deviceEntry = ((KeyValueEntry) data.getParcelableExtra("EXTRA_ENTRY"));
				// A null entry clears the header and the management key, so later device results
				// find no entry.
				if(deviceEntry == null) {
					deviceSignalStrengthImageView.setVisibility(View.INVISIBLE);
					deviceTitleTextView.setText("");
					deviceBatteryStrengthImageView.setVisibility(View.INVISIBLE);
					deviceManagementKey = null;
				}else {
					deviceSignalStrengthImageView.setVisibility(View.VISIBLE);
					deviceSignalStrengthImageView.setImageResource(R.drawable.spacer_32_32);
					deviceTitleTextView.setText(deviceEntry.value);
					deviceBatteryStrengthImageView.setVisibility(View.VISIBLE);
					deviceBatteryStrengthImageView.setImageResource(R.drawable.spacer_32_32);

					setDevice = true;

					if(debug > 2)Log.v("HOGE", "deviceEntry.optionText=" + deviceEntry.optionText);
					try {
						// The device's options are merged from its text, copied into the
						// measurement data, and used for the management key before the BLE manager
						// starts.
						deviceEntry.optionMap.putAll(AppUtil.text2map(deviceEntry.optionText));
						measurementData.put("drawing_instrument", (String) deviceEntry.optionMap.get("instrument"));
						measurementData.put("drawing_model", (String) deviceEntry.optionMap.get("model"));
						measurementData.put("drawing_maker", (String) deviceEntry.optionMap.get("maker"));
						measurementData.put("drawing_serial", (String) deviceEntry.optionMap.get("serial"));
						deviceManagementKey = BluetoothLeManager.createManagementKey(deviceEntry.optionMap);
					}catch(Exception e) {
						e.printStackTrace();
					}

					initBleManager();

					ImageView imageView = (ImageView) findViewById(R.id.MeasureImageView);
					// A device without an address is a manual device, so mode and measure button
					// switch to manual input.
					if(FenvaDorUtil.isNullOrNone((String) deviceEntry.optionMap.get("address"))) {
						mode = "DRAWING_MODE_EDITOR_BY_MANUAL";
						imageView.setImageResource(R.drawable.function_drawing_manual_icon);
						measureTextView.setText(R.string.common_input);
						deviceTitleTextView.setText("");
					}else {
						mode = "DRAWING_MODE_EDITOR_BY_DEVICE";
						imageView.setImageResource(R.drawable.function_drawing_measure_btn_icon);
						measureTextView.setText(R.string.function_drawing_button_measure);
					}

					DrawingPictureFragment fragment = (DrawingPictureFragment)
							getSupportFragmentManager().findFragmentByTag("f0");
					if(fragment != null) {
						KeyValueEntry entry = fragment.getKeyValueEntry();
						if(entry != null) {
							fragment.setKeyValueEntry(entry);
						}
					}
				}
			}else {
				// Once a device is set, cancelling keeps it. During first setup, "reedit" finishes
				// the activity and anything else goes to work edit.
				if(setDevice)return;
				if("reedit".equals(referrer)) {
					finish();
					return;
				}
				Intent i = new Intent(getApplicationContext(), DrawingWorkEditActivity.class);
				i.putExtra("EXTRA_MEASUREMENT", measurementData);
				activityResultLauncherMap.get(AppUtil.REQUEST_DRAWING_WORK_EDIT).launch(i);
			}
		}else if(requestCode == AppUtil.REQUEST_DRAWING_WORK_EDIT) {
			if(resultCode == Activity.RESULT_OK) {
				String index = data.getStringExtra("EXTRA_INDEX");
				measurementData = (MeasurementData) data.getParcelableExtra("EXTRA_MEASUREMENT");
				Log.v("HOGE", "measurementData(after work edit) = "
						+ FenvaDorAndroidUtil.getDebugText(measurementData.getContentValues(), "\r\n"));
				Log.v("HOGE", "index = " + index);

				// Returning from work edit completes that step. If no device is set yet, history
				// restarts and device selection opens next.
				setWorker = true;
				if(setDevice) {
					if("changed".equals(index)) {
						saveHistory("work_edit");
					}
				}else{
					historyList.clear();
					saveHistory("init");

					Intent i = new Intent(getApplicationContext(), DrawingSelectDeviceActivity.class);
					i.putExtra("EXTRA_MEASUREMENT", measurementData);
					i.putExtra("EXTRA_ENTRY", deviceEntry);
					activityResultLauncherMap.get(AppUtil.REQUEST_DRAWING_SELECT_DEVICE).launch(i);
					overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				}
			}else if(resultCode == 2) {
				save(false);
			}else if(resultCode == 3) {
				// cancel
				finish();
			}else{
				if(deviceEntry == null) {
					pictureBitmap = null;
					measurementData.put("drawing_picture", "");
					measurementData.put("drawing_figure", "");
					// A template picture reopens selection with "template", otherwise with "".
					if(lastTemplateId.isEmpty()) {
						openSelectPictureActivity("");
					} else {
						openSelectPictureActivity("template");
					}
				}

			}
		}
	}

	public void initBleManager() {
		// Starts Bluetooth only for a device entry with an address; manual devices leave
		// bleManager and the driver untouched.
		if(deviceEntry == null)return;

		List<KeyValueEntry> list = new ArrayList<KeyValueEntry>();
		list.add(deviceEntry);

		String address = (String) deviceEntry.optionMap.get("address");
		Log.v("HOGE", "address = " + address);
		if(FenvaDorUtil.isNullOrNone(address)) {
			return;
		}
		bleManager = GennectCrossConnectionManager.getInstance(
				getApplicationContext(), this, list);
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		connectionDriver = new DrawingConnectionDriver(bleManager);
		connectionDriver.initBluetoothLeList(list);
		// The first command asks for the version, and its reply in taskCompleted switches the
		// driver to ":BLE:QMEAS?".
		connectionDriver.setCommand(":BLE:CMD:VER?\r\n"); // => setCommand(":BLE:QMEAS?\r\n")
		bleManager.setGennectCrossConnectionDriver(connectionDriver);
	}

	@Override
	public boolean isPictureByTemplate() {
		Log.v("HOGE", "isPictureByTemplate : " + lastTemplateId);
		// True exactly when the latest picture came from a template with a non-empty id.
		return !FenvaDorUtil.isNullOrNone(lastTemplateId);
	}

	@Override
	public String getMode() {
		return mode;
	}

	@Override
	protected void setDispChar(String r, String g, String b) {
		Log.v("HOGE", "setDispChar("+r+", "+g+", "+b+") : "+isHigherVersion);
		// Older devices get no display command; e.g. "0","0","0" sends ":BLE:DISP:CHAR 0,0,0\r\n",
		// whose reply taskCompleted checks.
		if(!isHigherVersion)return;
		bleManager.getDriver().setCommand(":BLE:DISP:CHAR "+r+","+g+","+b+"\r\n");
	}

	@Override
	protected void sendBeep() {
		// Older devices get no beep; the beep reply makes taskCompleted resume ":BLE:QMEAS?".
		if(!isHigherVersion)return;
		bleManager.getDriver().setCommand(":BLE:BEEP\r\n");
	}

	@Override
	protected String getDataType() {
		// Stored as the record's "type" through dataType in createMeasureData.
		return "drawing";
	}

	@Override
	protected boolean onMenuSelected(String menuTag) {
		// Reports every menu tag as handled without acting on it.
		return true;
	}
}
