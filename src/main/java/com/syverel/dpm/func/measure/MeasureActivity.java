/*
 * Runs a live measurement screen that lists instruments and their channels, receives readings
 * through a Bluetooth LE connection manager and driver, and appends snapshots of the checked
 * channels to a per-measurement JSON file and a database record. Readings arrive in taskCompleted
 * and go to addData, which refreshes the channel rows and may auto-save through onClickSaveButton;
 * saveData creates the database record on the first save. deviceList is the shared state: each
 * KeyValueEntry holds its row view under $VIEW, its ChannelData list under $VALUES and, for
 * calculated channels, $TYPE set to ChannelCalculusData; saveSettings persists its order and
 * initView restores it. A camera mode replaces the save button with a hold-then-photograph flow,
 * gated by checkTime and by the enabled state of the camera hold image. Ending the measurement can
 * build a map and upload to the cloud before the data list opens.
 */
package com.syverel.dpm.func.measure;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.activity.result.ActivityResultLauncher;
import androidx.preference.PreferenceManager;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.anim.AnimationHelper;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.DataViewerActivity;
import com.syverel.dpm.LocationUpdateManager;
import com.syverel.dpm.MeasurementDataEditor;
import com.syverel.dpm.OrientationService;
import com.syverel.dpm.R;
import com.syverel.dpm.ble.BluetoothLeManager;
import com.syverel.dpm.ble.GennectCrossConnectionManager;
import com.syverel.dpm.cloud.CloudUploadConfirmDialogFragment;
import com.syverel.dpm.cloud.CloudUploadHokTask;
import com.syverel.dpm.cloud.CloudUploaderDialogFragment;
import com.syverel.dpm.cloud.CloudUtil;
import com.syverel.dpm.dao.ChannelCalculusData;
import com.syverel.dpm.dao.ChannelData;
import com.syverel.dpm.dao.ChannelValue;
import com.syverel.dpm.dao.DeviceManager;
import com.syverel.dpm.dao.MeasurementData;
import com.syverel.dpm.db.AppDBConnection;
import com.syverel.dpm.db.MeasurementDataManager;
import com.syverel.dpm.fragment.PermissionConfirmDialogFragment;
import com.jmedeisis.draglinearlayout.DragLinearLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Implements MeasurementDataEditor so the base viewer can call saveData, createMeasureData and
 * getMeasurementDummyResult. Results from launched screens come back through onMyActivityResult,
 * and dialog, drag and BLE events come back through taskCompleted.
 */
public class MeasureActivity extends DataViewerActivity implements MeasurementDataEditor {
	/**
	 * Logging threshold: the destroy trace needs a value above 1, and most other traces need a
	 * value above 2.
	 */
	private int debug = 2;

	/**
	 * Kept from onCreateOptionsMenu so the camera on and off items can swap visibility later; it
	 * is null until the menu exists.
	 */
	private Menu mMenu = null;
	/**
	 * True between the camera-on and camera-off menu items. While set, addData does not auto-save,
	 * and each BLE batch runs the hold agreement checks in taskCompleted.
	 */
	protected boolean isCameraMode = false;
	/**
	 * Hold toggle for normal mode. setHolding copies it to bleManager.isHolding only outside
	 * camera mode.
	 */
	protected boolean isHolding = false;
	/**
	 * Hold state requested from the instruments in camera mode. setCameraHolding sends HOLD 1 or
	 * HOLD 0 to match it, and checkCameraHolding compares it with each device's reported hold
	 * segment.
	 */
	protected boolean isCameraHolding = false;
	/**
	 * Time in milliseconds when setCameraHolding last sent a command; 0 means no hold command is
	 * pending. While it is non-zero, refreshPhotoView leaves the camera button alone, and
	 * taskCompleted clears it after agreement plus 800 ms or after 3 s.
	 */
	private long checkTime = 0;

	//リストに表示する通信機器リスト
	List<KeyValueEntry> deviceList = new ArrayList<KeyValueEntry>();

	private FirebaseAnalytics mFirebaseAnalytics;
	//スタックデータリスト
	protected List<KeyValueEntry> saveDataList = new ArrayList<KeyValueEntry>();
	protected DeviceManager deviceManager = null;
	protected GennectCrossConnectionManager bleManager;
	protected MeasureConnectionDriver connectionDriver;

	/**
	 * Calculated channel handed to startChannelCalculus, or null for a new one. A RESULT_UPDATED
	 * or RESULT_DELETED from the editor acts on this exact instance.
	 */
	protected ChannelCalculusData lastSelectedChannelData = null;
	//設定マップ
	protected Map settings = null;
	/**
	 * Set once the user drags devices into a new order. From then on addData stops moving devices
	 * to the top on their first reading.
	 */
	private boolean isSwaped = false;
	/**
	 * Holds the first non-empty result seen per device key, so addData moves each device to the
	 * front at most once.
	 */
	private Map<String, String> addressResultMap = new HashMap<String, String>();
	/**
	 * Resumed and paused with the activity. Its azimuth, roll and pitch become the last three
	 * fields of every saved gps list.
	 */
	protected OrientationService orientationService = null;


	/**
	 * Created only when Google Play Services are available. Its fixes arrive in taskCompleted
	 * under LocationUpdateManager.TASK_MODE and are stored in location.
	 */
	protected LocationUpdateManager mLocationUpdateManager = null;
	/**
	 * Latest fix, or null. Null gives empty GPS fields in both createMeasureData and
	 * getSaveDataMap.
	 */
	protected Location location = null;
	/**
	 * Last comment typed in the comment dialog. It becomes the prefill for the next saved entry
	 * unless commentClearFlag is set.
	 */
	protected String commentText = "";
	/**
	 * Loaded from the comment_clear setting and updated from the comment dialog. When true, the
	 * previous comment is not carried over to new entries.
	 */
	protected boolean commentClearFlag = false;


	/**
	 * File names of photos returned by the camera screen. getSaveDataMap copies them into the next
	 * saved entry, and saveData then empties this list.
	 */
	protected List<String> photoList = new ArrayList<String>();
	/**
	 * Read from shared preferences in initView and sent with every analytics event; empty if the
	 * preference is missing.
	 */
	public String app_uuid="";

	/*保存されたディバイス一覧*/
	private HashSet<String> savedDeviceSet = new HashSet<String>();



	//アップロード情報
	private Map cloudUserUploadData = null;


	/**
	 * Keeps the screen on for the whole measurement; destroyResources clears the flag. Builds the
	 * connection manager and driver around deviceList so incoming readings refer to the same
	 * entries shown on screen. The driver starts with the :BLE:QMEAS? command, which taskCompleted
	 * and setCameraHolding also put back after a hold command.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		orientationService = new OrientationService();


		bleManager = GennectCrossConnectionManager.getInstance(getApplicationContext(),this, deviceList);
		connectionDriver = new MeasureConnectionDriver(bleManager);
		connectionDriver.initBluetoothLeList(deviceList);
		connectionDriver.setCommand(":BLE:QMEAS?\r\n");
		bleManager.setGennectCrossConnectionDriver(connectionDriver);

		final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// If the GPS provider is off, offers to open the system location settings. The dialog
		// itself appears only when Play Services are available.
		if(!manager.isProviderEnabled(LocationManager.GPS_PROVIDER))
		{
			this.showLocationConfirmDialog();

		}
		// Sets the save, hold and camera button states from the current checkboxes.
		refreshPhotoView(checkCount());
	}

	/**
	 * Registers one launcher per request code. Every launch in this class looks its launcher up in
	 * this map, so a new target screen needs an entry here before it can be started.
	 */
	@Override
	protected void initActivityResultLauncher()
	{
		this.activityResultLauncherMap.put(AppUtil.REQUEST_MEASUREMENT_CAMERA,this.getActivityResultLauncher(AppUtil.REQUEST_MEASUREMENT_CAMERA));
		this.activityResultLauncherMap.put(AppUtil.REQUEST_DATA_CONFIRM,this.getActivityResultLauncher(AppUtil.REQUEST_DATA_CONFIRM));
		this.activityResultLauncherMap.put(AppUtil.REQUEST_MEASUREMENT_SETTINGS,this.getActivityResultLauncher(AppUtil.REQUEST_MEASUREMENT_SETTINGS));
		this.activityResultLauncherMap.put(AppUtil.REQUEST_MEASUREMENT_MAP,this.getActivityResultLauncher(AppUtil.REQUEST_MEASUREMENT_MAP));
		this.activityResultLauncherMap.put(AppUtil.REQUEST_MEASUREMENT_CHANNEL_CALCULUS,this.getActivityResultLauncher(AppUtil.REQUEST_MEASUREMENT_CHANNEL_CALCULUS));

	}


	/**
	 * Shows the hold-mismatch warning built in taskCompleted. Pressing OK only recomputes the
	 * button states; it sends no command to the devices.
	 */
	private void showHoldingConfirmDialog(String message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(R.string.common_confirm)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, new  DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						refreshPhotoView(checkCount());
					}
				});
		builder.show();
	}
	/**
	 * Offers a shortcut to the system location settings, with no action on decline. The dialog is
	 * shown only when Play Services are available.
	 */
	private void showLocationConfirmDialog()
	{

		if(AppUtil.isGooglePlayServicesAvailable(this, false))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(R.string.function_measure_location_confirm_dialog_title)
					.setMessage(R.string.function_measure_location_confirm_dialog_message)
					.setPositiveButton(R.string.common_set, new  DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							startActivity(intent);
						}
					}).setNegativeButton(R.string.common_not_set, null);
			builder.show();
		}

	}

	/**
	 * Resumes orientation sensing. When Play Services are present it starts location updates,
	 * creating the manager on first use and keeping it across later resumes. Without Play Services
	 * the manager is dropped, so onPause has nothing to stop.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		orientationService.resume(this);
		if(AppUtil.isGooglePlayServicesAvailable(this, false))
		{
			if( debug > 2 ) Log.v("HOGE", "isGooglePlayServicesAvailable is true");
			// Google Play Servicesがある場合のみ実行。
			if( mLocationUpdateManager == null )
			{
				mLocationUpdateManager = new LocationUpdateManager(this, this);
			}
			mLocationUpdateManager.startLocationUpdates();
		}
		else
		{
			mLocationUpdateManager = null;
			if( debug>2 )
			{
				Log.v("HOGE", "isGooglePlayServicesAvailable is false");
			}

		}
	}
	@Override
	public void onPause()
	{
		// Stops sensors and location updates while the screen is not in front, matching the starts
		// in onResume.
		super.onPause();
		orientationService.pause();
		if(mLocationUpdateManager != null)
		{
			mLocationUpdateManager.stopLocationUpdates();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	@Override
	protected boolean initFirst(){
		this.loadSettings();
		return true;
	}

	/**
	 * Replaces the contents of settings with measure_settings.json. Any read or parse failure is
	 * swallowed and leaves the map empty, including a null result, which HashMap.putAll rejects;
	 * every later get then returns null. commentClearFlag becomes true only for the exact value
	 * yes.
	 */
	private void loadSettings()
	{
		if(this.settings == null)
		{
			this.settings = new HashMap();
		}
		try {
			this.settings.clear();
			this.settings.putAll(AppUtil.file2json2map(AppUtil.getAppFilePath(this.getApplicationContext(), "measure_settings.json")));
		} catch (Exception e) {}

		if(this.settings==null)
		{
			this.settings = new HashMap();
		}
		if("yes".equals(this.settings.get("comment_clear")))
		{
			this.commentClearFlag = true;
		}
		else
		{
			this.commentClearFlag = false;
		}
	}
	/**
	 * Detaches the driver from the connection manager so readings stop reaching this activity
	 * after destruction. Also releases the keep-screen-on flag set in onCreate.
	 */
	private void destroyResources()
	{
		if(debug>1)
		{
			Log.v("HOGE","destroy()");
		}	if(this.bleManager != null)
		this.bleManager.setGennectCrossConnectionDriver(null);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onDestroy()
	{
		this.destroyResources();
		super.onDestroy();
	}

	/**
	 * Rebuilds deviceList in the saved order, then appends every remaining known device. Saved
	 * calculated channels are recreated from their first stored channel map. Saved instruments are
	 * matched against AppUtil.getDevices by management key, moved out of devices into deviceList,
	 * and tagged with their saved channel numbers under $channels. Returns false with a toast when
	 * there is nothing to show.
	 */
	@Override
	protected boolean initView() {

		//*記憶している設定から表示設定を復元する
		List<KeyValueEntry> devices = AppUtil.getDevices(this.getApplicationContext(), false);
		List settingList = (List) this.settings.get("list");
		if(settingList!=null && settingList.size()!=0)
		{
			for(int i=0;i<settingList.size();i++)
			{
				Map data = (Map) settingList.get(i);

				Log.v("HOGE", "settingList(" + i + ")=" + FenvaDorUtil.getDebugText(data, "\r\n"));
				String managementKey = (String) data.get("managementKey");
				String type = (String) data.get("type");
				// A calculated entry saved without managementKey falls back to its address field
				// as the key.
				if(FenvaDorUtil.isNullOrNone(managementKey)&& "ChannelCalculusData".equals(type))
				{
					managementKey = (String) data.get("address");
				}

				if(!FenvaDorUtil.isNullOrNone(managementKey))
				{
					Log.v("HOGE", "type=" + type + "@" + ("ChannelCalculusData".equals(type)));

					if("ChannelCalculusData".equals(type))
					{
						KeyValueEntry deviceEntry = new KeyValueEntry(managementKey,managementKey);
						deviceEntry.optionMap.put("$TYPE", type);
						String instrument = (String) data.get("instrument");
						// A missing label, or the literal text null, falls back to the default
						// calculated-channel label.
						if (FenvaDorUtil.isNullOrNone(instrument) || "null".equals(instrument))
						{
							instrument = this.getResources().getString(R.string.function_measure_channel_calculus_label);
						}
						deviceEntry.value = instrument;
						deviceEntry.optionMap.put("instrument", instrument);

						ChannelCalculusData channelCalculusData  = new ChannelCalculusData(deviceEntry);
						Log.v("HOGE","channelCalculusData="+channelCalculusData);
						List channelList = (List) data.get("channels");
						// Only the first channel map is used. A calculated entry with no stored
						// channels is dropped instead of being shown empty.
						if (channelList != null && channelList.size() != 0) {
							Map channelData = (Map) channelList.get(0);
							channelCalculusData.set(channelData);
							List valueList = new  ArrayList();
							valueList.add(channelCalculusData);
							deviceEntry.optionMap.put("$VALUES", valueList);

							deviceList.add(deviceEntry);
						}
					}
					else
					{
						List channelList = (List) data.get("channels");
						StringBuilder sb = new StringBuilder();
						if (channelList != null)
						{
							for (int j = 0; j < channelList.size(); j++)
							{
								Map channelData = (Map) channelList.get(j);
								// Builds a comma list of the valid channel numbers. For stored
								// channels 0, 2 and one that s2i turns into -1, the result is 0,2.
								final int channel = FenvaDorUtil.s2i((String) channelData.get("channel"),-1);

								if (channel>=0)
								{
									if(sb.length() !=0)
									{
										sb.append(",");
									}
									sb.append(channel);

								}
							}
						}

						// Matching uses the same createManagementKey as saveSettings. A device
						// whose key fields produce a different key no longer matches and is
						// appended after the saved ones.
						int targetIndex = -1;
						for( int n=0; n<devices.size(); n++) {
							KeyValueEntry entry = devices.get(n);

							if (BluetoothLeManager.createManagementKey(entry.optionMap).equals(managementKey))
							{
								deviceList.add(entry);
								entry.optionMap.put("$channels",sb.toString());
								Log.v("HOGE","$channels="+sb.toString());
								targetIndex = n;
								break;
							}
						}
						if (targetIndex != -1)
						{
							// Removing the match stops the addAll below from adding the same
							// device a second time.
							devices.remove(targetIndex);
						}
					}
				}
			}
		}

		deviceList.addAll(devices);

		if(deviceList.size()==0)
		{
			FenvaDorAndroidUtil.showToast(this, this.getResources().getString(R.string.common_no_devices));
			return false;
		}
		DragLinearLayout deviceListLayout = (DragLinearLayout) this.findViewById(R.id.DeviceDragLinearLayout);
		// Builds one row per entry without clearing the layout first. Later list changes go
		// through resetView(true).
		this.resetView(false);

		// Dragging a device swaps the same positions in deviceList, marks the order as user-chosen
		// so addData stops reordering, and saves the new order at once.
		deviceListLayout.setOnViewSwapListener(new DragLinearLayout.OnViewSwapListener() {
			@Override
			public void onSwap(View firstView,int firstPosition, View secondView,int secondPosition) {

				Collections.swap(deviceList,firstPosition,secondPosition);
				isSwaped = true;

				saveSettings();
			}
		});
		deviceListLayout.setContainerScrollView((ScrollView) this.findViewById(R.id.FunctionScrollView));
		deviceListLayout.setTag("MENU LIST");

		app_uuid = PreferenceManager.getDefaultSharedPreferences(this).getString("PREF_APP_UUID", "");
		return true;
	}

	/**
	 * Resolves a key of the form managementKey@channel, split at the first @. For K@3 it finds the
	 * entry whose createManagementKey is K and returns its channel whose getChannel prints as 3.
	 * Returns null for a null key, a key without @, or no match; addData stores that null as a
	 * calculated channel's A or B operand.
	 */
	public ChannelData getChannelData( String channelKey ) {
		if(debug>2)
		{
			Log.v("HOGE","getChannelData("+channelKey+")");
		}
		if(channelKey==null)
		{
			return null;
		}
		int index = channelKey.indexOf("@");
		if(index == -1)
		{
			return null;
		}
		String deviceAddress = channelKey.substring(0,index);
		String channel = channelKey.substring(index + 1);
		for( int i=0; i<deviceList.size(); i++) {
			KeyValueEntry entry = deviceList.get(i);
			if(deviceAddress.equals(BluetoothLeManager.createManagementKey(entry.optionMap))) {

				List<ChannelData> channelDataList = (ArrayList<ChannelData>) entry.optionMap.get("$VALUES");
				if(channelDataList != null) {
					for( int j=0; j<channelDataList.size(); j++) {
						ChannelData channelData = channelDataList.get(j);
						if( String.valueOf(channelData.getChannel()).equals(channel) )
						{
							return channelData;
						}
					}
				}
			}
		}
		return null;
	}
	/**
	 * Inflates and attaches one row per deviceList entry, in list order. Pass true to remove the
	 * old rows first; otherwise rows are appended after whatever the layout already holds.
	 * Calculated entries hide the segment row, its divider and the signal icon.
	 */
	public void resetView(boolean nullView)
	{
		DragLinearLayout deviceListLayout = (DragLinearLayout) this.findViewById(R.id.DeviceDragLinearLayout);
		if(nullView){
			deviceListLayout.removeAllViews();
		}

		for(int i=0; i<deviceList.size(); i++) {
			KeyValueEntry deviceEntry = deviceList.get(i);
			View deviceView = this.mInflater.inflate(R.layout.function_device_view, null);
			deviceView.findViewById(R.id.GroupImageView).setVisibility(View.GONE);

			if("ChannelCalculusData".equals(deviceEntry.optionMap.get("$TYPE")))
			{
				deviceView.findViewById(R.id.SegmentLinearLayout).setVisibility(View.GONE);
				deviceView.findViewById(R.id.SegmentDividerView).setVisibility(View.GONE);
				deviceView.findViewById(R.id.DeviceSignalStrengthImageView).setVisibility(View.INVISIBLE);
			}

			this.initDeviceView(deviceListLayout,deviceView,deviceEntry);
		}
	}

	/**
	 * Shows the custom action bar with the finish label and makes its back image visible.
	 */
	@Override
	protected boolean initActionBar() {
		View actionBarView = AppUtil.initActionBar(this, this.getString(R.string.function_measure_button_finish),this).getCustomView();
		View button = actionBarView.findViewById(R.id.ActionBarBackImageView);
		button.setVisibility(View.VISIBLE);
		return true;
	}


	/**
	 * Wires the filter toggle, the check-all button, the hold and data areas, the camera button
	 * and the camera hold area. The photo counter starts at 0 of MAX_PHOTO_COUNT.
	 */
	@Override
	protected boolean initButtonAction() {
		super.initButtonAction();
		final ImageView functionMeasureCheckImageView = (ImageView) this.findViewById(R.id.FunctionMeasureCheckImageView);
		functionMeasureCheckImageView.setImageResource(R.drawable.no_checked_toggle_icon);
		ToggleButton functionMeasureCheckToggleButton = (ToggleButton) this.findViewById(R.id.FunctionMeasureCheckToggleButton);
		// Filter toggle. When on, each device shows only its checked channels (checkStatus 2).
		// When off, every channel shows again and check states are not touched (checkStatus 0).
		functionMeasureCheckToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				View deviceView;
				KeyValueEntry deviceEntry;
				if(isChecked) {
					for(int i =0; i<deviceList.size(); i++) {
						deviceEntry = deviceList.get(i);
						deviceView = (View) deviceEntry.optionMap.get("$VIEW");
						setDeviceView(deviceView, deviceEntry, true, 2);
					}
					functionMeasureCheckImageView.setImageResource(R.drawable.checked_toggle_icon);
				} else {
					for(int i =0; i<deviceList.size(); i++) {
						deviceEntry = deviceList.get(i);
						deviceView = (View) deviceEntry.optionMap.get("$VIEW");
						setDeviceView(deviceView, deviceEntry, true, 0);
					}
					functionMeasureCheckImageView.setImageResource(R.drawable.no_checked_toggle_icon);
				}
				boolean canSave = checkCount();
				refreshPhotoView(canSave);
			}
		});
		Button allCheckButton = (Button) this.findViewById(R.id.AllCheckButton);
		// The tag records the current state. While it reads check, all channels are checked, so
		// the next press clears them (action -1) and flips the tag to clear; the press after that
		// checks all again (action +1).
		allCheckButton.setTag("check");
		allCheckButton.setText(R.string.common_clear_all);
		allCheckButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Ignored while the camera hold image is disabled, that is, while setCameraHolding
				// is waiting for the devices.
				if(!isCameraHoldingEnabled()){
					return;
				}
				int action = 0;
				Button allCheckButton = (Button) v;
				final String actionType = (String) v.getTag();

				if("check".equals(actionType)) {
					v.setTag("clear");
					allCheckButton.setText(R.string.common_check_all);
					action = -1;
				} else {
					v.setTag("check");
					allCheckButton.setText(R.string.common_clear_all);
					action = +1;
				}
				for(int i =0; i<deviceList.size(); i++) {
					KeyValueEntry deviceEntry =  deviceList.get(i);
					View deviceView = (View) deviceEntry.optionMap.get("$VIEW");
					// Checking all also expands every device. Clearing all keeps each device's
					// current expanded or collapsed state.
					if(action == 1) {
						setDeviceView(deviceView, deviceEntry, true, action);
					} else {
						setDeviceView(deviceView, deviceEntry, deviceEntry.isSelected, action);
					}
				}
				boolean canSave = checkCount();
				refreshPhotoView(canSave);
			}
		});

		final View holdFrameLayout = this.findViewById(R.id.FunctionMeasureHoldFrameLayout);
		holdFrameLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				setHolding(!isHolding);
			}
		});

		final View dataFrameLayout = this.findViewById(R.id.FunctionMeasureDataFrameLayout);
		dataFrameLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDataList();
			}
		});

		TextView photoTextView = (TextView) this.findViewById(R.id.CameraTextView);
		// Starts the counter at zero photos; refreshPhotoView fills in the real count later.
		photoTextView.setText(this.getString(R.string.function_measure_button_camera,"0",String.valueOf(MeasureUtil.MAX_PHOTO_COUNT)));

		this.findViewById(R.id.CameraButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Lists the checked devices whose hold state differs from isCameraHolding. An
				// empty result means all agree, or the screen is not in camera mode, and the
				// camera opens directly; otherwise the user must confirm first.
				String deviceNames = checkCameraHolding(false,true);
				if(FenvaDorUtil.isNullOrNone(deviceNames))
				{
					checkCameraPermission();
				}
				else
				{
					String httmlMessage = MeasureActivity.this.getText(R.string.function_measure_camera_hold_confirm_dialog_message) + "<br><br><small>" + MeasureActivity.this.getText(R.string.function_measure_camera_hold_confirm_dialog_hint) + "</small>";
					Log.v("HOGE","html="+httmlMessage);
					AlertDialog.Builder builder = new AlertDialog.Builder(MeasureActivity.this)
							.setTitle(R.string.common_confirm)
							.setMessage(Html.fromHtml(httmlMessage))
							.setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									checkCameraPermission();
								}
							}).setNegativeButton(R.string.common_no, null);
					builder.show();
				}
			}
		});

		final View cameraHoldFrameLayout = this.findViewById(R.id.FunctionMeasureCameraHoldFrameLayout);
		cameraHoldFrameLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				// Camera hold can be toggled only while at least one real instrument has channel
				// rows.
				if(getActiveCount()>0)
				{
					setCameraHolding(!isCameraHolding);
				}
			}
		});


		return true;
	}


	/**
	 * Opens the camera screen directly when no camera permission is missing; otherwise asks for
	 * the missing permissions.
	 */
	protected void checkCameraPermission()
	{
		List<String> requestPermissions = AppUtil.getRequestPermissions(this,"PERMISSION_TYPE_CAMERA");
		if(requestPermissions.isEmpty())
		{
			this.startMeasureCameraMode();
		}
		else
		{
			this.requestCameraPermission(requestPermissions.toArray(new String[0]));
		}
	}

	/**
	 * The two dialogs differ only in the action argument and request code. A rationale case gets
	 * an empty action and 0; the other case gets requestPermissions and REQUEST_PERMISSION_CAMERA,
	 * which onRequestPermissionsResult matches.
	 */
	private void requestCameraPermission( String[] permissions ) {
		if ( AppUtil.shouldShowRequestPermissionRationale(this, permissions) ) {
			PermissionConfirmDialogFragment dialog = PermissionConfirmDialogFragment.newInstance("PERMISSION_TYPE_CAMERA",this.getString(R.string.permission_camera_request_message),"",null,0);
			dialog.show(getSupportFragmentManager(), "DrawingSetLuxModeDialog");
		} else {
			PermissionConfirmDialogFragment dialog = PermissionConfirmDialogFragment.newInstance("PERMISSION_TYPE_CAMERA",this.getString(R.string.permission_camera_request_message),"requestPermissions",null,AppUtil.REQUEST_PERMISSION_CAMERA);
			dialog.show(getSupportFragmentManager(), "DrawingSetLuxModeDialog");
		}
	}
	/**
	 * Hands the camera screen the measurement, the photo count so far as EXTRA_INDEX, a preview
	 * entry and parcelable copies of every checked channel. The preview is built by getSaveDataMap
	 * with date and time blanked, so that call also adds devices to savedDeviceSet and logs a save
	 * event. The preview key is the current number of saved entries, so it is 0 before the first
	 * save, while saveData numbers entries from 1.
	 */
	protected void startMeasureCameraMode()
	{
		Intent intent = new Intent(this.getApplicationContext(), MeasureCameraActivity.class);
		intent.putExtra("EXTRA_MEASUREMENT",this.measurementData);
		intent.putExtra("EXTRA_INDEX",this.getPhotoCount());

		Map currentData = this.getSaveDataMap();
		currentData.put("date","");
		currentData.put("time","");
		// The value is a random five-character string drawn from the digits 0 to 9.
		KeyValueEntry entry = new KeyValueEntry(String.valueOf(this.saveDataList.size()), FenvaDorUtil.getRandomPassword("0123456789", 5));
		entry.optionMap.putAll(currentData);
		try {
			entry.optionText = AppUtil.map2json2text(currentData);
		}catch(Exception e) {}
		intent.putExtra("EXTRA_ENTRY",entry);


		ArrayList<ChannelData> channelDatas = new ArrayList<ChannelData>();
		for( int i=0; i<deviceList.size(); i++) {
			KeyValueEntry deviceEntry = deviceList.get(i);
			List<ChannelData> deviceDatas = (ArrayList<ChannelData>) deviceEntry.optionMap.get("$VALUES");
			if( deviceDatas == null ) {
				deviceDatas = new ArrayList<ChannelData>();
			}
			List<ChannelData> cameraDatas = new ArrayList<ChannelData>();
			if("ChannelCalculusData".equals(deviceEntry.optionMap.get("$TYPE"))) {
				for(int j=0; j<deviceDatas.size(); j++) {
					ChannelData channelData = deviceDatas.get(j);
					if( channelData.isChecked()) {
						ChannelCalculusData calculusData = (ChannelCalculusData) channelData;
						// Calculated channels are deep-copied and trimmed to their last value, and
						// their A and B operands are replaced by parcelable copies. Each
						// calculated channel therefore carries only one reading in the intent.
						ChannelCalculusData newCalculusData = (ChannelCalculusData) AppUtil.deepCopy(channelData,ChannelCalculusData.class.getClassLoader());
						newCalculusData.getChannelValueList().clear();

						ChannelData aChannelData = ChannelData.copyForParcelable(calculusData.getAChannelData());
						ChannelData bChannelData = ChannelData.copyForParcelable(calculusData.getBChannelData());
						newCalculusData.setAChannelData(aChannelData);
						newCalculusData.setBChannelData(bChannelData);

						newCalculusData.addValue(calculusData.getLastChannelValue());
						cameraDatas.add(newCalculusData);
					}
				}
			}
			else
			{
				for(int j=0; j<deviceDatas.size(); j++) {
					ChannelData channelData = deviceDatas.get(j);
					if( channelData.isChecked()) {
						cameraDatas.add(ChannelData.copyForParcelable(channelData));
					}
				}
			}
			channelDatas.addAll(cameraDatas);
		}
		intent.putParcelableArrayListExtra("EXTRA_CHANNEL",channelDatas);
		ActivityResultLauncher<Intent> launcher = activityResultLauncherMap.get(AppUtil.REQUEST_MEASUREMENT_CAMERA);
		launcher.launch(intent);
	}

	/**
	 * Collects every permission that was not granted. Only the camera request code is handled
	 * here; any other code goes to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {

		if( debug > 2  )
		{
			Log.v("HOGE", "onRequestPermissionsResult(" + requestCode + ", " + FenvaDorUtil.getDebugText(permissions, ";") + ", " + FenvaDorUtil.getDebugText(grantResults, ";") + ")");
		}
		List<String> requestCancelList = new ArrayList<String>();

		for(int i=0;i<grantResults.length;i++)
		{
			if(grantResults[i] != PackageManager.PERMISSION_GRANTED)
			{
				requestCancelList.add(permissions[i]);
			}
		}
		if(requestCode == AppUtil.REQUEST_PERMISSION_CAMERA )
		{
			// The camera opens only when results came back and no requested permission was denied.
			if(grantResults.length != 0 && requestCancelList.isEmpty())
			{
				this.startMeasureCameraMode();
			}
		}
		else
		{
			super.onRequestPermissionsResult(requestCode,permissions,grantResults);
		}
	}
	/**
	 * Links a device entry and its row both ways: $VIEW in the entry, and the entry as the row's
	 * tag. Builds the channel rows and adds the row as draggable. The inner channel list starts
	 * with drag off; the final setDeviceView call turns drag on because show is true, and with
	 * checkStatus 0 it leaves every check as initDeviceDataView set it.
	 */
	protected void initDeviceView(View parent,View deviceView,KeyValueEntry deviceEntry)
	{
		DragLinearLayout deviceDragLinearLayout = (DragLinearLayout) parent;
		deviceView.setTag(deviceEntry);
		deviceEntry.optionMap.put("$VIEW", deviceView);
		DragLinearLayout deviceDataListLinearLayout = (DragLinearLayout) deviceView.findViewById(R.id.DeviceDataListLinearLayout);
		// Channel-level events from the inner layout reach this activity's taskCompleted.
		deviceDataListLinearLayout.setTaskCompleteListener(this, null);
		deviceDataListLinearLayout.setDragEnabled(false);


		TextView textView = (TextView) deviceView.findViewById(R.id.DeviceTitleTextView);
		textView.setText(deviceEntry.value);
		AppUtil.initDeviceView(this.deviceManager,deviceEntry);

		this.initDeviceDataView(deviceEntry);

		deviceDragLinearLayout.addView(deviceView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		deviceDragLinearLayout.setViewDraggable(deviceView, deviceView);


		this.setDeviceView(deviceView, deviceEntry, true, 0);
	}

	/**
	 * Syncs one device's channel rows with its $VALUES list. Rows are recreated only when their
	 * count differs from the list size; otherwise the existing rows are reused and retagged in
	 * list order. Every channel is marked checked here, so each call resets any unchecked channels
	 * of that device.
	 */
	public void initDeviceDataView(final KeyValueEntry deviceEntry)
	{
		View deviceView = (View) deviceEntry.optionMap.get("$VIEW");
		DragLinearLayout channelDataListLayout = (DragLinearLayout) deviceView.findViewById(R.id.DeviceDataListLinearLayout);
		ArrayList<ChannelData> channelDataList = (ArrayList<ChannelData>) deviceEntry.optionMap.get("$VALUES");
		if(channelDataList == null)
		{
			channelDataList = new ArrayList<ChannelData>();
		}

		int dataSize = channelDataList.size();
		// Example: three ChannelData with three existing rows reuses those rows; four ChannelData
		// with three rows clears the layout and inflates four new rows.
		boolean isChanged = dataSize != channelDataListLayout.getChildCount();

		if(isChanged)
		{
			channelDataListLayout.removeAllViews();
		}
		for( int i=0; i<dataSize; i++) {
			ChannelData channelData;
			if(i < channelDataList.size()) {
				channelData = channelDataList.get(i);
			} else {
				channelData = new ChannelData(deviceEntry, i);
				channelDataList.add(channelData);
			}


			View channelView;
			if(isChanged) {
				channelView = this.mInflater.inflate(R.layout.function_channel_data_view, null);
				channelView.setTag(channelData);

				channelDataListLayout.addView(channelView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			} else {
				channelView = channelDataListLayout.getChildAt(i);
				channelView.setTag(channelData);
			}


			channelDataListLayout.setOnViewSwapListener(new DragLinearLayout.OnViewSwapListener() {

				@Override
				public void onSwap(View firstView,int firstPosition, View secondView,int secondPosition) {

					// Reads $VALUES at swap time rather than capturing the list, so the swap acts
					// on whatever list the entry holds then, and saveSettings records the new
					// order.
					Collections.swap((ArrayList) deviceEntry.optionMap.get("$VALUES"),firstPosition,secondPosition);

					saveSettings();
				}
			});
			channelDataListLayout.setViewDraggable(channelView, channelView);


			// A click has already toggled the box. The listener copies the new state into the
			// ChannelData stored in the tag and refreshes the save, hold and camera buttons.
			CheckBox dataCheckBox = (CheckBox) channelView.findViewById(R.id.DataCheckBox);
			dataCheckBox.setChecked(true);
			dataCheckBox.setTag(channelData);

			//チェックボックス処理を登録する
			dataCheckBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick( View v) {
					CheckBox checkBox = (CheckBox) v;
					boolean isChecked = checkBox.isChecked();
					checkBox.setChecked(isChecked);
					ChannelData channelData = (ChannelData) (checkBox.getTag());
					channelData.setChecked( isChecked );
					boolean canSave = checkCount();
					refreshPhotoView(canSave);
				}
			});
			//チェックする初期処理
			channelData.setChecked(true);
			channelData.setView(channelView,deviceManager.bg_color_1,deviceManager.bg_color_2);
			channelData.initView(true);
		}
		// Stores the list back, so a device that had no $VALUES now holds an empty list.
		deviceEntry.optionMap.put("$VALUES", channelDataList);
	}
	/**
	 * Opens the confirm screen for saved entries. It does nothing while a camera hold is pending
	 * or before anything has been saved.
	 */
	protected void showDataList()
	{
		if(isCameraHoldingEnabled()) {
			if(this.saveDataList.size() == 0) {
				return;
			}
			Intent intent = new Intent(this.getApplicationContext(), MeasureDataConfirmActivity.class);
			intent.putExtra("EXTRA_MEASUREMENT",this.measurementData);
			ActivityResultLauncher<Intent> launcher = this.activityResultLauncherMap.get(AppUtil.REQUEST_DATA_CONFIRM);
			launcher.launch(intent);
		}
	}
	/**
	 * Saves one snapshot with animation and updates the saved-count badge. When comment_editor is
	 * show, it then opens the comment editor for the newest entry. The prefill is that entry's own
	 * comment, or, if that is empty and comments are not cleared, the last comment typed. The
	 * dialog reports back as data_comment with the entry key, which taskCompleted uses to find the
	 * entry.
	 */
	@Override
	protected void onClickSaveButton()
	{
		this.saveData(true);

		this.refreshDataImageView();
		int size = this.saveDataList.size();

		if("show".equals(settings.get("comment_editor")) && size!=0)
		{
			KeyValueEntry entry = saveDataList.get(size-1);
			String comment = (String) entry.optionMap.get("comment");
			if(comment == null) {
				comment = "";
			}
			if("".equals(comment) && !this.commentClearFlag){
				comment = commentText;
			}
			MeasureEditCommentDialogFragment.newInstance(this.getResources().getString(R.string.common_data_no) + entry.key,
					"data_comment",comment, null,InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE,
					null, commentClearFlag,entry.key).show(this.getSupportFragmentManager(), "EditTextDialogFragment");
		}
	}

	/**
	 * Same as the overload below, but works out canSave from the checkboxes first; checkCount also
	 * updates the save and hold controls.
	 */
	public void refreshPhotoView()
	{
		this.refreshPhotoView(this.checkCount());
	}
	/**
	 * Updates the photo counter. Only when no camera hold is pending (checkTime 0) does it touch
	 * the camera button: enabled when a channel is checked and fewer than MAX_PHOTO_COUNT photos
	 * are saved. While a hold is pending the button keeps the disabled state setCameraHolding gave
	 * it.
	 */
	public void refreshPhotoView(boolean canSave)
	{

		int photoCount = getPhotoCount();
		TextView photoTextView = (TextView) this.findViewById(R.id.CameraTextView);
		photoTextView.setText(this.getString(R.string.function_measure_button_camera,String.valueOf(photoCount),String.valueOf(MeasureUtil.MAX_PHOTO_COUNT)));


		View cameraButton = this.findViewById(R.id.CameraButton);
		if(this.checkTime == 0) {
			if (canSave) {
				if (photoCount >= MeasureUtil.MAX_PHOTO_COUNT) {
					cameraButton.setEnabled(false);
				} else {
					cameraButton.setEnabled(true);
				}

			} else {
				cameraButton.setEnabled(false);
			}
		}
	}

	/**
	 * Switches the data icon between off and on and shows the saved-entry count, blank when zero,
	 * then refreshes the photo controls because the photo total depends on saved entries.
	 */
	public void refreshDataImageView() {
		ImageView dataImageView = (ImageView) this.findViewById(R.id.FunctionMeasureDataImageView);
		TextView dataCountTextView = (TextView) this.findViewById(R.id.FunctionMeasureDataCountTextView);
		if(this.saveDataList.size() == 0) {

			dataImageView.setImageResource(R.drawable.file_save_off_icon);
			dataCountTextView.setText("");

		} else {
			dataImageView.setImageResource(R.drawable.file_save_on_icon);
			dataCountTextView.setText(String.valueOf(this.saveDataList.size()));
		}

		refreshPhotoView();
	}
	/**
	 * Sums the photo_name lists of all saved entries; for example, entries with 2, none and 1
	 * photos give 3. Photos still waiting in photoList are not counted.
	 */
	private int getPhotoCount()
	{
		int size = this.saveDataList.size();
		int photoCount = 0;
		for(int i=0;i<size;i++)
		{

			KeyValueEntry entry = this.saveDataList.get(i);
			List<String> photoNameList = (List<String>) entry.optionMap.get("photo_name");
			if(photoNameList!=null)
			{
				photoCount+=photoNameList.size();
			}
		}
		return photoCount;
	}

	/**
	 * Back is ignored while a camera hold is pending. When data has been saved, Back opens the
	 * stop dialog instead of leaving. In both cases the key is not passed on to the base class.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if( keyCode == KeyEvent.KEYCODE_BACK )
		{
			if(!this.isCameraHoldingEnabled())
			{
				return false;
			}
			else
			{
				if(this.saveDataList.size() == 0)
				{
					return super.onKeyDown(keyCode, event);
				}
				else
				{
					showMeasurementStopConfirmDialog();
				}
				return false;
			}

		}

		return super.onKeyDown(keyCode, event);
	}


	/**
	 * Always returns an empty string.
	 */
	@Override
	public String getMeasurementDummyResult()
	{
		return new StringBuilder().toString();
	}

	/**
	 * Creates the database record the first time data is saved. Returns null when a measurement id
	 * already exists, the new id on success, or an empty string if the insert fails or throws. The
	 * header lists model, serial and instrument only for devices that have a checked channel.
	 */
	@Override
	public String createMeasureData()
	{
		String measureId = this.measurementData.getMeasurementId();
		if( ! FenvaDorUtil.isNullOrNone(measureId) )
		{
	    	return null;
		}

		Calendar calendarNow = Calendar.getInstance();
		Map measureDataMap = new HashMap();
		measureDataMap.put("type", this.dataType);
		measureDataMap.put("date", AppUtil.getDateTime(calendarNow.getTime()));

		if(this.location==null) {
			measureDataMap.put("gps", "");
		} else {
			// The header GPS field is latitude and longitude separated by tabs, followed by two
			// zero fields; it is empty without a fix.
			measureDataMap.put("gps", String.valueOf(this.location.getLatitude()) + "\t" + String.valueOf(this.location.getLongitude()) + "\t0\t0");
		}
		measureDataMap.put("title", this.dataTitleEditText.getText().toString());
		measureDataMap.put("additional", "");
		measureDataMap.put("comment", "");
		measureDataMap.put("tag", "");

		int deviceCount = this.deviceList.size();

		List modelList = new ArrayList();
		List serialList = new ArrayList();
		List instrumentList = new ArrayList();

		for( int i=0; i<deviceCount; i++)
		{
			KeyValueEntry deviceData = this.deviceList.get(i);
			String model = (String) deviceData.optionMap.get("model");
			if( model == null ) {
				model = "";
			}
			String serial = (String) deviceData.optionMap.get("serial");
			if( serial == null ) {
				serial = "";
			}
			String instrument = AppUtil.getInstrumentText(model,serial,(String) deviceData.optionMap.get("instrument"));
			List channelDataList = new ArrayList();
			List<ChannelData> values = (ArrayList<ChannelData>) deviceData.optionMap.get("$VALUES");
			if( values == null ) {
				values = new ArrayList<ChannelData>();
			}
			for( int k=0; k<values.size(); k++)
			{
				ChannelData value = values.get(k);
				// Only the first checked channel is examined. channelDataList only marks whether
				// the device takes part in the header lists.
				if(value.isChecked()) {
					ChannelValue lastValue = value.getLastChannelValue();
					if( lastValue == null )
					{
						channelDataList.add( new HashMap() );
					}
					else
					{
						channelDataList.add( lastValue.getValueMap() );
					}
					break;
				}
			}
			if(channelDataList.size() > 0 ) {
			modelList.add(model);
			serialList.add(serial);
				instrumentList.add(instrument);
			}
		}
		measureDataMap.put("model",MeasurementData.a2s(modelList));
		measureDataMap.put("serial",MeasurementData.a2s(serialList));
        measureDataMap.put("instrument", MeasurementData.a2s(instrumentList));
		measureDataMap.put("folder", (String)measurementData.get("folder"));
		measureDataMap.put("co_folders", "");
		measureDataMap.put("group_path", "");
		measureDataMap.put("data_flag", "data");
		measureDataMap.put("remarks",AppUtil.getHaaderRemarks(""));



		// The connection is closed in finally even when the insert fails. The record is read back
		// after the insert, so measurementData carries the stored id and fields.
		try {
			AppDBConnection appDBConnection = AppDBConnection.createAppDBConnection(this);
			try {
			MeasurementDataManager manager = appDBConnection.getMeasurementDataManager();

			long id = appDBConnection.insertMeasurementData(new MeasurementData(manager,measureDataMap));
			if(id == -1) throw new Exception("insertMeasurementData : " + id);
			this.measurementData = appDBConnection.getMeasurementData(String.valueOf(id),true);
      return String.valueOf(id);
			} finally {
			appDBConnection.close();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Builds one snapshot: date, time, an 11-field gps list, pending photo names, an empty
	 * comment, and one results entry per device with at least one checked channel. It also adds
	 * each such model#serial to savedDeviceSet and sends a save analytics event, so every call
	 * counts as a save for analytics.
	 */
	protected Map getSaveDataMap()
	{
		Calendar calendarNow = Calendar.getInstance();
		String datetime = AppUtil.getDateTime(calendarNow.getTime());
		// Relies on getDateTime putting the date in the first 10 characters and the time after one
		// separator character.
		String time = datetime.substring(11);
		String date = datetime.substring(0,10);
		Map saveDataMap = new HashMap();

		List gpsDataList = new ArrayList();
		// Without a fix the first five fields are empty strings, so the list still has 11 entries:
		// five location fields, three zeros, then azimuth, roll and pitch.
		if( this.location == null) {
			gpsDataList.add("");
			gpsDataList.add("");
			gpsDataList.add("");
			gpsDataList.add("");
			gpsDataList.add("");
		} else {
			//緯度
			gpsDataList.add(String.valueOf(this.location.getLatitude()));
			//経度
			gpsDataList.add(String.valueOf(this.location.getLongitude()));
			//高度
			gpsDataList.add(String.valueOf(this.location.getAltitude()));
			//精度
			gpsDataList.add(String.valueOf(this.location.getAccuracy()));

			gpsDataList.add(String.valueOf(AppUtil.getDateTime(this.location.getTime())));
		}
		gpsDataList.add("0");
		gpsDataList.add("0");
		gpsDataList.add("0");
		gpsDataList.add(String.valueOf(this.orientationService.getAzimuth()));
		gpsDataList.add(String.valueOf(this.orientationService.getRoll()));
		gpsDataList.add(String.valueOf(this.orientationService.getPitch()));
		Log.v("HOGE", "gps=" + gpsDataList);
		saveDataMap.put("gps", gpsDataList);
		// Copied, so clearing photoList after the save does not empty the stored list.
		saveDataMap.put("photo_name", new ArrayList<String>(photoList) );
		saveDataMap.put("date", date);
		saveDataMap.put("time", time);
		saveDataMap.put("comment", "");

		//測定結果
		List resultsList = new ArrayList();

		for( int i=0; i< deviceList.size();i++)
		{
			KeyValueEntry deviceEntry = deviceList.get(i);

			Map resultMap = new HashMap();
			String model = (String) deviceEntry.optionMap.get("model");
			if(model == null )
			{
				model = "";
			}

			String instrument = (String) deviceEntry.optionMap.get("instrument");
			// Falls back to model#serial. When both parts are empty, the bare # becomes an empty
			// instrument.
			if(FenvaDorUtil.isNullOrNone(instrument))
			{
				String serial = (String) deviceEntry.optionMap.get("serial");
				if(serial == null )
				{
					serial = "";
				}
				instrument = model + "#" + serial;
				if("#".equals(instrument))
				{
					instrument = "";
				}
			}

			resultMap.put("model",model);
			resultMap.put("instrument", instrument);
			resultMap.put("rf_strength", deviceEntry.optionMap.get("rf_strength"));
			resultMap.put("battery_level", deviceEntry.optionMap.get("battery_level"));
			resultMap.put("bg_color", deviceEntry.optionMap.get("bg_color"));
			resultMap.put("segment", deviceEntry.optionMap.get("segment"));

			List valuesList = new ArrayList();

			List<ChannelData> values = (ArrayList<ChannelData>) deviceEntry.optionMap.get("$VALUES");
			if( values == null ) {
				values = new ArrayList<ChannelData>();
			}
			for(int k=0; k<values.size();k++)
			{
				ChannelData value = values.get(k);
				// Unchecked channels are left out. A checked channel with no reading yet adds an
				// empty map, so it still takes a position.
				if(value.isChecked()) {
					ChannelValue lastValue = value.getLastChannelValue();
					if (lastValue == null)
					{
						valuesList.add(new HashMap());
					}
					else
					{
						valuesList.add(lastValue.getValueMap());
					}

				}
			}
			if (valuesList.size() > 0)
			{

				resultMap.put("values", valuesList);
				resultsList.add(resultMap);

				// Analytics for devices with a model: per-value unit, function, mode and status1
				// lists. For example, two values with units V and A give unit [V,A]. status2 joins
				// the three labelled lists inside brackets.
				if(model != null && !model.equals("")) {
					String serial = "" ;
					if(deviceEntry.optionMap.get("serial") != null) {
						serial = (String) deviceEntry.optionMap.get("serial");
					}

					String checkDeviceInfo = model + "#" + serial;
					if(!savedDeviceSet.contains(checkDeviceInfo)) {
						savedDeviceSet.add(model + "#" + serial);
					}
					String unit = "[";
					String function = "function:[";
					String mode = "mode:[";
					String status1 = "status1:[";
					for (int u = 0; u < valuesList.size(); u++) {
						java.util.HashMap meas = (java.util.HashMap) valuesList.get(u);
						unit = unit + meas.get("unit");
						function = function + meas.get("function");
						mode = mode + meas.get("mode");
						status1 = status1 + meas.get("status1");

						if (u != valuesList.size() - 1) {
							unit = unit + ",";
							function = function + ",";
							mode = mode + ",";
							status1 = status1 + ",";
						} else {
							unit = unit + "]";
							function = function + "]";
							mode = mode + "]";
							status1 = status1 + "]";
						}
					}

					String status2 = "[" + function + "," + mode + "," + status1 + "]";
					// Precision runs over all channels, checked or not, using the scale of each
					// channel's last actual value. A channel without one leaves an empty slot, for
					// example [3,,2].
					String precision = "[";
					for (int p = 0; p < values.size(); p++) {
						ChannelData value = values.get(p);
						List<ChannelValue> currentValueList = value.getChannelValueList();
						if (!currentValueList.isEmpty() && currentValueList.get(currentValueList.size() - 1).actualValue != null) {
							precision = precision + String.valueOf(currentValueList.get(currentValueList.size() - 1).actualValue.scale());
						}
						if (p != values.size() - 1) {
							precision = precision + ",";
						} else {
							precision = precision + "]";
						}
					}

					AppUtil.logFirebaseEventNewForSave(mFirebaseAnalytics, FirebaseAnalytics.Event.SELECT_CONTENT, model, serial, app_uuid, "General", "Save", unit, precision, status2);
				}
				else
				{
					// Devices without a model are logged only when the instrument text contains
					// CH.
					if(instrument.contains("CH"))
					{
						AppUtil.logFirebaseEventNew(mFirebaseAnalytics, FirebaseAnalytics.Event.SELECT_CONTENT, instrument, "", app_uuid, "General", "Save", "");
					}
				}
			}
		}
		saveDataMap.put("results",resultsList);
		return saveDataMap;
	}


	/**
	 * Appends one snapshot to saveDataList and rewrites the measurement's JSON file with it. It
	 * refuses once the list already holds more than MAX_DATA_COUNT entries. On the first save it
	 * creates the database record and shows its time. Entry keys run 1, 2, 3 in save order. An
	 * exception is logged and gives false; steps already done, such as adding the entry or
	 * clearing photoList, are not undone.
	 */
	@Override
	public boolean saveData()
	{
		if(saveDataList.size() > MeasureUtil.MAX_DATA_COUNT) {

			return false;
		}
		if(saveDataList.size() == 0) {
			String measurementId = this.createMeasureData();
			if(debug > 2)
			{
				Log.v("HOGE","measurementId="+measurementId);
			}
			String date = (String) measurementData.get("date");
			if(date != null) {
				// Shows characters 11 to 15 of the stored date, the part after the date slice used
				// in getSaveDataMap.
				this.dataDateTextView.setText(date.substring(11,16));
			}
		}
		try
		{
			Map saveDataMap = this.getSaveDataMap();
			KeyValueEntry dataEntry = new KeyValueEntry(String.valueOf(this.saveDataList.size() + 1), FenvaDorUtil.getRandomPassword("0123456789", 5));
			dataEntry.optionMap.putAll(saveDataMap);
			dataEntry.optionText = AppUtil.map2json2text(saveDataMap);
			this.saveDataList.add(dataEntry);

			this.photoList.clear();


			// Falls back to <dataType>.json inside the measurement folder when no content file is
			// registered yet.
			File file = AppUtil.getDataContentFile(this.getApplicationContext(), measurementData);
			if( file == null ) {
				file = new File(AppUtil.getDataSavePath(this.getApplicationContext(), (String) measurementData.get("folder")), this.dataType + ".json");
			}
			Map writeData = AppUtil.file2json2map(file);
			if( writeData == null ) {
				writeData = new HashMap();
			}
			List dataList = (List) writeData.get("data");
			if( dataList == null ) {
				dataList = new ArrayList();
			}
			dataList.add(saveDataMap);
			writeData.put("data", dataList);
			writeData.put("map_image", "");
			// Clears the map image reference in both the file and the record. A new one is set
			// only when the map screen returns a result.
			this.measurementData.set("general_map_image", null);
			// update gps count
			int gpsCount = MeasureUtil.getGpsCount(saveDataList);
			writeData.put("gps_count", String.valueOf(gpsCount));
			measurementData.put("general_gps_count", String.valueOf(gpsCount));
			// The whole file is rewritten in UTF-8, with the full data list, on every save.
			FenvaDorUtil.writeFile(file, AppUtil.map2json2text(writeData).getBytes("UTF-8"));
			AppUtil.incrementOperationSummary(this, "PREF_create_list_general");
			return true;
		}catch( Exception e)
		{
			e.printStackTrace();
		}
		return  false;
	}

	/**
	 * Saves first. When forDouraku is true, it then animates the list shrinking toward the data
	 * badge over 500 ms and vibrates for 100 ms. Nothing is animated when the save fails.
	 */
	public boolean saveData(boolean forDouraku)
	{
		if(!this.saveData()) {
			return false;
		}
		if(forDouraku) {
			View dataSaveLayout = findViewById(R.id.FunctionScrollView);
			Animation move = AnimationHelper.moveAndSwitchAnimation(dataSaveLayout,findViewById(R.id.FunctionMeasureDataFrameLayout),true,500);
			ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.1f, 1.0f, 0.1f);
			AnimationSet set = new AnimationSet(true);
			set.addAnimation(scaleAnimation);
			set.addAnimation(move);
			set.setDuration(500);
			AppUtil.setAnimation(mHandler, set, dataSaveLayout, 1);
			AppUtil.vibrate(this,100);
		}
		return  true;
	}

	/**
	 * The camera-off item starts hidden because the screen opens outside camera mode.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.function_measure, menu);
		mMenu = menu;
		menu.findItem(R.id.FunctionMeasureCameraOffMenuItem).setVisible(false);
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		// Home leaves directly when nothing was saved, deleting unreferenced photos first;
		// otherwise the stop dialog decides what happens.
		if (itemId == android.R.id.home)
		{
				if(this.saveDataList.size() == 0)
				{
					this.clearPhotoImage();
					this.finish();
					overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
				}
				else
				{
					showMeasurementStopConfirmDialog();
				}
				return true;
		}
		else if (itemId == R.id.FunctionMeasureSettingsMenuItem)
		{
				if(!this.isCameraHoldingEnabled())
				{
					return super.onOptionsItemSelected(item);
				}
				// Only real instrument channels are counted. The settings screen receives the
				// count, not the channels.
				List<ChannelData> channelDataList = new ArrayList<ChannelData>();
				for( int i=0; i<this.deviceList.size();i++)
				{
					KeyValueEntry deviceEntry = this.deviceList.get(i);
					if(!"ChannelCalculusData".equals(deviceEntry.optionMap.get("$TYPE"))) {
						List<ChannelData> currentChannelDataList = (ArrayList<ChannelData>) deviceEntry.optionMap.get("$VALUES");
						if (currentChannelDataList == null) {
							currentChannelDataList = new ArrayList<ChannelData>();
						}

						channelDataList.addAll(currentChannelDataList);
					}
				}
				Intent intent = new Intent(this,MeasureSettingsActivity.class);
				intent.putExtra("EXTRA_REFERRER",this.isCameraMode);
				intent.putExtra("EXTRA_CHANNEL",channelDataList.size());
				ActivityResultLauncher<Intent> launcher = activityResultLauncherMap.get(AppUtil.REQUEST_MEASUREMENT_SETTINGS);
				launcher.launch(intent);

				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				return true;
		}
		else if (itemId == R.id.FunctionMeasureCameraOnMenuItem)
		{

				// Entering camera mode clears the manager's hold flag and swaps the hold and save
				// controls for the camera hold and camera buttons. This branch and the next fall
				// through to the base handler.
				isCameraMode = true;
				bleManager.isHolding = false;
				mMenu.findItem(R.id.FunctionMeasureCameraOnMenuItem).setVisible(!isCameraMode);
				mMenu.findItem(R.id.FunctionMeasureCameraOffMenuItem).setVisible(isCameraMode);
				this.findViewById(R.id.FunctionMeasureHoldFrameLayout).setVisibility(View.GONE);
				this.findViewById(R.id.SaveButton).setVisibility(View.GONE);
				this.findViewById(R.id.FunctionMeasureCameraHoldFrameLayout).setVisibility(View.VISIBLE);
				this.findViewById(R.id.CameraButton).setVisibility(View.VISIBLE);
		}
		else if (itemId == R.id.FunctionMeasureCameraOffMenuItem)
		{
				// Leaving camera mode is blocked while a camera hold is pending. On leaving, the
				// normal hold state is given back to the manager.
				if(!this.isCameraHoldingEnabled())
				{
					return super.onOptionsItemSelected(item);
				}
				isCameraMode = false;
				bleManager.isHolding = isHolding;
				mMenu.findItem(R.id.FunctionMeasureCameraOnMenuItem).setVisible(!isCameraMode);
				mMenu.findItem(R.id.FunctionMeasureCameraOffMenuItem).setVisible(isCameraMode);
				this.findViewById(R.id.FunctionMeasureHoldFrameLayout).setVisibility(View.VISIBLE);
				this.findViewById(R.id.SaveButton).setVisibility(View.VISIBLE);
				this.findViewById(R.id.FunctionMeasureCameraHoldFrameLayout).setVisibility(View.GONE);
				this.findViewById(R.id.CameraButton).setVisibility(View.GONE);
		}
		return super.onOptionsItemSelected(item);
	}
	////////////////////////////////////////////////////////////////////////
	// 測定終了
	private void stopMeasurement() {
		// With no saved data the screen just closes. Otherwise a map is offered only when the
		// device is online and at least one entry has GPS; in every other case the data list
		// opens.
		if(this.saveDataList.size() == 0) {
			this.clearPhotoImage();
			this.finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		} else {
			if( AppUtil.isNetWorkConnected(this) ) {
				if(MeasureUtil.getGpsCount(saveDataList)>0)
					this.showMapCreateConfirmDialog();
				else
					this.openDataListActivity();
			} else {
				this.openDataListActivity();
			}
		}

	}

	/**
	 * Offers upload only when a cloud token exists. The answer comes back as
	 * TASK_MODE_CONFIRM_COMPLETED, with the upload choice in EXTRA.
	 */
	private void showMeasurementStopConfirmDialog()
	{
		String token = CloudUtil.getToken(this);
		boolean canUpload = !FenvaDorUtil.isNullOrNone(token);


		CloudUploadConfirmDialogFragment dialog = CloudUploadConfirmDialogFragment.newInstance(this.getString(R.string.common_confirm),"confirm", null, canUpload,true);
		dialog.show(this.getSupportFragmentManager(), "CloudUploadConfirmDialogFragment");
	}

	/**
	 * A create_map value of no skips the map. A create_map_confirm value of no opens the map
	 * without asking. Any other value, including a missing one, asks first. The question cannot be
	 * dismissed without choosing, so either the map or the data list follows.
	 */
	private void showMapCreateConfirmDialog() {
		if("no".equals(this.settings.get("create_map"))) {
			this.openDataListActivity();
		} else {
			if("no".equals(this.settings.get("create_map_confirm"))) {
				Intent intent = new Intent(this.getApplicationContext(), MeasureMapActivity.class);
				intent.putExtra("EXTRA_MEASUREMENT",this.measurementData);
				intent.putExtra("EXTRA_REFERRER","measuring");
				ActivityResultLauncher<Intent> launcher = activityResultLauncherMap.get(AppUtil.REQUEST_MEASUREMENT_MAP);
				launcher.launch(intent);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			} else {
				AppUtil.incrementOperationSummary(MeasureActivity.this, "PREF_create_data_general_with_gps");
				AlertDialog.Builder builder = new AlertDialog.Builder(MeasureActivity.this)
						.setTitle(R.string.common_confirm)
						.setMessage(R.string.function_measure_map_create_confirm_dialog_message)
						.setPositiveButton(android.R.string.yes, new  DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(MeasureActivity.this.getApplicationContext(), MeasureMapActivity.class);
								intent.putExtra("EXTRA_MEASUREMENT",MeasureActivity.this.measurementData);
								intent.putExtra("EXTRA_REFERRER","measuring");
								ActivityResultLauncher<Intent> launcher = activityResultLauncherMap.get(AppUtil.REQUEST_MEASUREMENT_MAP);
								launcher.launch(intent);
								overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
							}
						}).setNegativeButton(android.R.string.no, new  DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								MeasureActivity.this.openDataListActivity();
							}
						})
						.setCancelable(false);
				builder.show();
			}
		}
	}
	/**
	 * Deletes unreferenced photos, then either uploads and opens the list when the task finishes,
	 * or opens the list at once with a saved toast. Both paths log the devices in savedDeviceSet;
	 * for example, {A#1, B#2} gives [A,B,] and [1,2,], with a trailing comma and in HashSet order.
	 */
	protected void openDataListActivity() {

		this.clearPhotoImage();
		boolean isUpload = (this.cloudUserUploadData!=null && String.valueOf(this.cloudUserUploadData.get("upload")).equals("yes"));

		if(isUpload)
		{
			final CloudUploaderDialogFragment dialog = CloudUploaderDialogFragment.newInstance(false);
			dialog.show(this.getSupportFragmentManager(), "CloudUploaderDialogFragment");

			// The upload starts 250 ms after the progress dialog is shown. The data list opens
			// only in the task's completion callback, whatever its RESULT.
			mHandler.postDelayed(new Runnable()
			{
				@Override
				public void run() {
					TaskCompleteListener listener = new TaskCompleteListener()
					{
						@Override
						public void taskCompleted(Map<String, ?> map) {
							String result = (String) map.get("RESULT");
							if (result != null)
							{
								FenvaDorAndroidUtil.showToast(MeasureActivity.this.getApplicationContext(), result);
							}

							try
							{
								// Errors while dismissing are ignored so the data list still
								// opens.
								dialog.dismiss();
							} catch (Exception e)
							{
							}
							MeasureActivity.this.startDataListActivity("function_measure", MeasureActivity.this.measurementData);
						}
					};

					List measurementItems = new ArrayList();
					measurementItems.add(MeasureActivity.this.measurementData);
					String groupId = (String) MeasureActivity.this.cloudUserUploadData.get("measurementGroupId");
					String folder = (String) MeasureActivity.this.cloudUserUploadData.get("folder");
					CloudUploadHokTask task = new CloudUploadHokTask(MeasureActivity.this, mHandler, listener, deviceManager, measurementItems, groupId, folder);
					task.execute();
				}
			},250);
            if (!this.savedDeviceSet.isEmpty()) {

                String modelSaveDeviceList = "[";
                String serialSaveDeviceList = "[";

                for (String saveDevice: this.savedDeviceSet) {
                    if (saveDevice.contains("#")) {

                        modelSaveDeviceList += saveDevice.substring( 0 , saveDevice.indexOf("#")) + ",";
                        serialSaveDeviceList += saveDevice.substring(saveDevice.indexOf("#") + 1) + ",";
                    }
                }
                modelSaveDeviceList += "]";
                serialSaveDeviceList += "]";

                AppUtil.logFirebaseEventNew(mFirebaseAnalytics, FirebaseAnalytics.Event.SELECT_CONTENT, modelSaveDeviceList, serialSaveDeviceList, app_uuid, "General", "Upload", "");
            }
		}
		else
		{
			FenvaDorAndroidUtil.showToast(this,this.getResources().getString(R.string.common_measurement_data_saved,measurementData.getFunctionName()));
			this.startDataListActivity("function_measure",this.measurementData);

			if (!this.savedDeviceSet.isEmpty()) {

                String modelSaveDeviceList = "[";
                String serialSaveDeviceList = "[";

                for (String saveDevice: this.savedDeviceSet) {
                    if (saveDevice.contains("#")) {
                        modelSaveDeviceList += saveDevice.substring(0, saveDevice.indexOf("#")) + ",";
                        serialSaveDeviceList += saveDevice.substring( saveDevice.indexOf("#") + 1) + ",";
                    }

                }

                modelSaveDeviceList += "]";
                serialSaveDeviceList += "]";

                AppUtil.logFirebaseEventNew(mFirebaseAnalytics, FirebaseAnalytics.Event.SELECT_CONTENT, modelSaveDeviceList, serialSaveDeviceList, app_uuid, "General", "Complete", "");
            }
		}
	}


	/**
	 * Applies one batch of readings keyed by management key. First, each device getting its first
	 * non-empty result moves to the top of both the layout and deviceList, unless the user has
	 * reordered or it is already first. Next, every instrument row is updated through
	 * AppUtil.initDeviceEntry, and every calculated channel re-resolves its A and B operands and
	 * adds a value. Last, if a channel is checked and data arrived, it auto-saves unless save is
	 * none or camera mode is on.
	 */
	private void addData(Map<String,String> resultMap)
	{
		Log.v("HOGE","resultMap="+resultMap);
		for( int i=0; i< deviceList.size();i++)
		{
			KeyValueEntry deviceEntry = deviceList.get(i);
			if(debug > 2){
				Log.v("HOGE", "deviceEntry(" + i + ") = " + deviceEntry.key + " : " + deviceEntry.value);
			}
			if(!"ChannelCalculusData".equals(deviceEntry.optionMap.get("$TYPE"))) {

				String result = resultMap.get(BluetoothLeManager.createManagementKey(deviceEntry.optionMap));
				if (debug > 2) {
					Log.v("HOGE", deviceEntry.optionMap.get("address") + "[" + i + "]=" + result);
				}

				if (!FenvaDorUtil.isNullOrNone(result)) {
					if(debug>2)
					{
						Log.v("HOGE", "addressResultMap : " + addressResultMap);
					}
					if (addressResultMap.get(deviceEntry.key) == null) {
						addressResultMap.put(deviceEntry.key, result);
						// Index 0 is not moved, and after any user drag no device is moved at all.
						if (isSwaped || i == 0) {
							//何もしない
						} else {
							DragLinearLayout deviceListLayout = (DragLinearLayout) findViewById(R.id.DeviceDragLinearLayout);
							Log.v("HOGE", "swap : " + i + " : " + deviceEntry.key);
							View deviceView = deviceListLayout.getChildAt(i);
							// Moves the entry from index i to 0 in both the layout and the list,
							// keeping them in step. With devices A, B, C and C answering first,
							// both become C, A, B.
							deviceListLayout.removeViewAt(i);
							deviceListLayout.addView(deviceView, 0);

							deviceList.remove(i);
							deviceList.add(0, deviceEntry);
						}
					}
				}
			}
		}

		int dataCount = 0;
		for( int i=0; i< deviceList.size();i++)
		{
			KeyValueEntry deviceEntry = deviceList.get(i);
			if(!"ChannelCalculusData".equals(deviceEntry.optionMap.get("$TYPE"))) {
				Map rangeData = new HashMap();
				rangeData.put("INDEX", String.valueOf(i));
				// The unit index wraps by position; with a four-entry array, the device at index 5
				// uses entry 1.
				rangeData.put("unit", AppUtil.UNIT[i % AppUtil.UNIT.length]);
				String result = resultMap.get(BluetoothLeManager.createManagementKey(deviceEntry.optionMap));
				if (debug > 2) {
					Log.v("HOGE", deviceEntry.optionMap.get("address") + "[" + i + "]=" + result);
				}
				// Sums what initDeviceEntry reports; a total of zero blocks the auto-save below.
				dataCount += AppUtil.initDeviceEntry(this.mInflater, deviceManager, deviceEntry, result, rangeData, this);
			}
		}
		for( int i=0; i< deviceList.size();i++) {
			KeyValueEntry deviceEntry = deviceList.get(i);
			if("ChannelCalculusData".equals(deviceEntry.optionMap.get("$TYPE"))) {
				List<ChannelData> channelDataList = (ArrayList<ChannelData>) deviceEntry.optionMap.get("$VALUES");
				if(channelDataList == null) {
					channelDataList = new ArrayList<ChannelData>();
				}
				for(int j=0; j<channelDataList.size(); j++) {
					ChannelCalculusData channelCalculusData = (ChannelCalculusData) channelDataList.get(j);
					channelCalculusData.setAChannelData(this.getChannelData(channelCalculusData.getAChannelDataText()));
					channelCalculusData.setBChannelData(this.getChannelData(channelCalculusData.getBChannelDataText()));
					// A null value is added; how the calculated value is worked out is left to
					// ChannelCalculusData.
					channelCalculusData.addValue((ChannelValue)null);
					channelCalculusData.initView(true);
				}
			}
		}
		//結果をリスト表示させる
		boolean canSave =this.checkCount();
		this.refreshPhotoView(canSave);
		if(canSave && dataCount > 0)
		{
			if(!"none".equals(this.settings.get("save"))&& !isCameraMode)
			{
				this.onClickSaveButton();
			}
		}
	}

	/**
	 * setCameraHolding disables the camera hold image, and it is enabled again once the devices
	 * agree or the timeout passes. Its enabled state therefore doubles as the flag that no hold
	 * command is pending, and several handlers stop early while it is false.
	 */
	private boolean isCameraHoldingEnabled()
	{
		return  ((ImageView) this.findViewById(R.id.FunctionMeasureCameraHoldImageView)).isEnabled();

	}
	/**
	 * Dispatches on TASK_MODE. Permission dialogs, location fixes, drag and checkbox events, BLE
	 * readings and RSSI, driver resets, dialog results and text edits all arrive here. RESULT,
	 * URI, MESSAGE and EXTRA carry payloads whose types depend on the mode.
	 */
	@Override
	public void taskCompleted(Map<String, ?> map) {
		String taskMode = (String) map.get("TASK_MODE");

		if( debug > 2 ) {
			Log.v("HOGE", "taskMode=" + taskMode + "@" + this.getClass().getSimpleName());
		}

		if("TASK_MODE_PERMISSION_SET_OR_NOT".equals(taskMode))
		{
			Boolean result = (Boolean)map.get("RESULT");
			String permissionType = (String) map.get("URI");
			if(debug> 2)
			{
				Log.v("HOGE","permissionType : " +permissionType +" : "+result);
			}
			if("PERMISSION_TYPE_CAMERA".equals(permissionType) && result)
			{
				//保存先ディレクトリの書き込み権限を持っていない場合Activityを立ち上げて設定画面
				AppUtil.startAppSettingsConfigActivity(this);
			}

		}
		else if( "LocationUpdateManager.TASK_MODE".equals(taskMode))
		{
			this.location = (Location) map.get("RESULT");
			if(debug > 2)
			{
				Log.v("HOGE", "location " + location + " @ "+this.getClass().getSimpleName());
			}
		}
		else if("TASK_MODE_DATA_SWAPPED".equals(taskMode))
		{
			saveSettings();
		}
		else if("TASK_MODE_DATA_CHECKBOX_CHECKED".equals(taskMode))
		{
			this.refreshPhotoView(this.checkCount());
		}
		else if(":BLE:HOLD 1\r\n".equals(taskMode))
		{
			// After a hold command completes, the driver goes back to the :BLE:QMEAS? command.
			bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
		}
		else if(":BLE:HOLD 0\r\n".equals(taskMode))
		{
			bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
		}
		else if("TASK_MODE_BLE_DATA_RECEIVED".equals(taskMode))
		{

			Map resultMap = (Map) map.get("RESULT");
			addData(resultMap);
			// In camera mode, each batch checks whether the checked devices now match the
			// requested hold state.
			if(this.isCameraMode)
			{
				String deviceNames = checkCameraHolding(false,this.isCameraHolding);
				if(FenvaDorUtil.isNullOrNone(deviceNames))
				{

					ImageView cameraHoldImageView = (ImageView) this.findViewById(R.id.FunctionMeasureCameraHoldImageView);
					cameraHoldImageView.setEnabled(true);
					if (this.isCameraHolding) {
						cameraHoldImageView.setImageResource(R.drawable.hold3_on_btn_icon);
					} else {
						cameraHoldImageView.setImageResource(R.drawable.hold3_off_btn_icon);
					}


					// Once the devices agree and more than 800 ms have passed since the command,
					// the pending state ends and the buttons are recomputed.
					if(this.checkTime!=0 && System.currentTimeMillis() - this.checkTime > 800)
					{
						this.checkTime = 0;
						refreshPhotoView(checkCount());
					}

				}
				// After 3 s without agreement the pending state ends anyway.
				// checkCameraHolding(true, ...) enables the hold image again, and the user sees
				// which devices still differ; for example, a command sent at time T is settled at
				// T+3001 ms.
				if(this.checkTime!=0 && this.checkTime + (3* 1000) < System.currentTimeMillis())
				{
					this.checkTime = 0;
					String deviceNames2 = checkCameraHolding(true,this.isCameraHolding);
					if( FenvaDorUtil.isNullOrNone(deviceNames2))
					{
						//何もしない
					}
					else
					{
						this.showHoldingConfirmDialog(this.getString(R.string.function_measure_hold_alert_dialog_message)+"\r\n"+deviceNames2);
					}
				}
			}
		}
		else if("com.syverel.dpm.ble.ACTION_BLE_READ_REMOTE_RSSI".equals(taskMode))
		{
			BluetoothDevice device = (BluetoothDevice) map.get("RESULT");
			String address = device.getAddress();
			// The RSSI value arrives as a boxed int in URI.
			int rssi = (int)map.get("URI");

			if(debug > 2)
			{
				Log.v("HOGE",rssi + " @ " +address);
			}
			BluetoothLeManager bluetoothLeManager = bleManager.getBluetoothLeManager(address);
			if(bluetoothLeManager !=null ) {
				for( int i=0; i< deviceList.size();i++)
				{
					KeyValueEntry deviceEntry = deviceList.get(i);
					if (bluetoothLeManager.managementKey.equals(BluetoothLeManager.createManagementKey(deviceEntry.optionMap)))
					{

						// Only the first matching entry is updated; the method then returns.
						deviceEntry.optionMap.put("rf_strength", AppUtil.rssi2strength(rssi));
						if(debug>2)
						{
							Log.v("HOGE","rf_strength="+deviceEntry.optionMap.get("rf_strength"));
						}
						return;
					}
				}
			}
		}

		else if("com.syverel.dpm.ble.ACTION_BLE_RESET".equals(taskMode))
		{
			// Rebuilds the manager and driver exactly as onCreate does, so the new driver again
			// points at deviceList.
			this.bleManager =GennectCrossConnectionManager.getInstance(getApplicationContext(),this, deviceList);
			connectionDriver =new MeasureConnectionDriver(bleManager);
			connectionDriver.initBluetoothLeList(deviceList);
			connectionDriver.setCommand(":BLE:QMEAS?\r\n");
			bleManager.setGennectCrossConnectionDriver(connectionDriver);

		}
		else if( "TASK_MODE_BACK_FROM_ACTION_BAR".equals(taskMode))
		{
			if(this.isCameraHoldingEnabled())
			{
				if(this.saveDataList.size() == 0)
				{
					this.clearPhotoImage();
					this.finish();
					overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
				}
				else
				{
					showMeasurementStopConfirmDialog();
				}
			}
		}
		else if( "TASK_MODE_SELECTOR_ITEM_SELECTED".equals(taskMode) )
		{
			KeyValueEntry entry = (KeyValueEntry) map.get("RESULT");
			String selectorUri = (String) map.get("URI");
			if(debug > 2) {
				Log.v("HOGE", "entry="+entry.key+":"+entry.value+"@" + selectorUri);
			}

			if( "save_data_menu".equals(selectorUri)){

			}

		}
		else if( "TASK_MODE_LIST_ITEM_SELECTED".equals(taskMode) )
		{
			KeyValueEntry entry = (KeyValueEntry) map.get("RESULT");
			String selectorUri = (String) map.get("URI");
			if(debug > 2) {
				Log.v("HOGE", "entry="+entry.key+":"+entry.value+"@" + selectorUri);
			}

			if( "note".equals(selectorUri)) {
				Intent intent = new Intent(this.getApplicationContext(),MeasureSaveDataDetailActivity.class);
				intent.putExtra("EXTRA_REFERRER",selectorUri);
				startActivity(intent);
			}

		}
		else if( "DragLinearLayout.TASK_MODE".equals(taskMode) )
		{
			Object resultObject = map.get("RESULT");
			if(resultObject instanceof KeyValueEntry)
			{
				KeyValueEntry entry = (KeyValueEntry) resultObject;
				View deviceView = (View)entry.optionMap.get("$VIEW");
				// Tapping a device header flips its expanded state without changing checks.
				// Collapsing hides the unchecked channels and locks the checkboxes.
				this.setDeviceView(deviceView, entry, !entry.isSelected, 0);
			}
			else if(resultObject instanceof ChannelCalculusData)
			{
				this.startChannelCalculus((ChannelCalculusData)resultObject);
			}
			else if(resultObject instanceof ChannelData)
			{
			}
			this.refreshPhotoView(this.checkCount());
		}

		else if( "TASK_MODE_EDIT_TEXT_COMPLETED".equals(taskMode) ) {


			String selectorUri = (String) map.get("URI");
			String text = (String)map.get("RESULT");
			if(text==null) {
				text ="";
			}


			if( "data_title".equals(selectorUri) ) {
				this.setDataTitle(text);
			}
            else if("data_comment".equals(selectorUri))
            {
			// Comment edits are written only after the record exists and data has been saved.
			// Every entry is rebuilt from its JSON text, the entry whose key equals MESSAGE gets
			// the new comment, and the whole list is rewritten with the current map image and GPS
			// count.
			String measurementId = (String) this.measurementData.get("measurement_id");
                String dataKey = (String)map.get("MESSAGE");
                Boolean clearFlag = (Boolean)map.get("EXTRA");
                if(!FenvaDorUtil.isNullOrNone(measurementId) && this.saveDataList.size()!=0)
                {
                    try {
                        List saveDataList = new ArrayList();
                        for(int i=0;i<this.saveDataList.size();i++)
                        {
                            KeyValueEntry entry2 = this.saveDataList.get(i);
                            Map data = AppUtil.text2json2map(entry2.optionText);
						Log.v("HOGE","data="+data);
                            if(entry2.key.equals(dataKey))
                            {
                                data.put("comment",text);
							// A non-null EXTRA updates the clear flag. Clearing also forgets the
							// last comment; otherwise the new comment becomes the next prefill.
							if(clearFlag!=null)
							{
								this.commentClearFlag = clearFlag;
								if(this.commentClearFlag){
									this.commentText="";
								}
								else
								{
									this.commentText = text;
								}
							}

							entry2.optionText = AppUtil.map2json2text(data);
                            }
                            saveDataList.add(data);
                        }


                        Map writeData = new HashMap();
                        writeData.put("data", saveDataList);
                        writeData.put("map_image", this.measurementData.get("general_map_image"));
                        writeData.put("gps_count",String.valueOf(MeasureUtil.getGpsCount(this.saveDataList)));
					Log.v("HOGE", "setDataList : " + this.measurementData);
					if (!AppUtil.setDataList(this.getApplicationContext(), this.measurementData, writeData))
					{
						FenvaDorAndroidUtil.showToast(this, this.getResources().getString(R.string.common_data_save_failed));
					}
					// The flag is saved so the next session starts with the same choice.
					if (this.commentClearFlag)
					{
						this.settings.put("comment_clear", "yes");
					}
					else
					{
						this.settings.put("comment_clear", "no");
					}
					this.saveSettings();

				} catch (Exception e)
				{
						e.printStackTrace();
						FenvaDorAndroidUtil.showToast(this, this.getResources().getString(R.string.common_data_save_failed));
						Log.v("HOGE", "comment_error=" + FenvaDorUtil.getDebugText(e, "\r\n"));
					}
				}
			}
		}
		else if( "TASK_MODE_CONFIRM_COMPLETED".equals(taskMode) ) {

			// Stores the upload choice before stopMeasurement, because openDataListActivity reads
			// it.
			cloudUserUploadData = (Map) map.get("EXTRA");
			Log.v("HOGE", "cloudUserUploadData="+cloudUserUploadData);
			this.stopMeasurement();
		}
	}
	/**
	 * Registers this activity's driver on the manager again before handling any result, then
	 * dispatches on the request code.
	 */
	@Override
	protected void onMyActivityResult(int requestCode, int resultCode,Intent data) {

		if( debug > 2 ) {
			Log.v("HOGE", "onActivityResult(" + requestCode + " : " + resultCode + ")");
		}
		this.bleManager.setGennectCrossConnectionDriver(connectionDriver);
		if(requestCode == AppUtil.REQUEST_MEASUREMENT_MAP) {

			if(resultCode == RESULT_OK)
			{
				String mapImagePath = data.getStringExtra("EXTRA_RESULT");
				this.measurementData.put("general_map_image",mapImagePath);
			}

			// The data list opens whether or not a map was created.
			this.openDataListActivity();

		} else if(requestCode == AppUtil.REQUEST_MEASUREMENT_CAMERA) {

			// The camera result replaces the pending photos. Only files that still exist are kept,
			// by name, and any kept photo triggers an immediate save that attaches them.
			this.photoList.clear();
			if(resultCode==RESULT_OK && data != null) {
				ArrayList<String> pathes = data.getStringArrayListExtra("EXTRA_RESULT");
				Log.v("HOGE","photo name = " + pathes);
				if(pathes != null && pathes.size()!=0)
				{

					List<String> list = new ArrayList<String>();

					for(int i=0;i<pathes.size();i++)
					{
						String source = pathes.get(i);
						File file = new File(source);
						if(file.exists())
						{
							list.add(file.getName());
						}
					}
					this.photoList.addAll(list);
					if( this.photoList.size() > 0 ) {
						this.onClickSaveButton();
					}

				}
			}


		} else if(requestCode == AppUtil.REQUEST_DATA_CONFIRM) {
			if(resultCode == RESULT_OK)
			{
				// Confirm accepted: reloads the saved entries from storage, then goes straight to
				// the stop dialog.
				List<KeyValueEntry> saveDataList = AppUtil.getDataList(this.getApplicationContext(), this.measurementData);
				if( saveDataList != null )
				{
					this.saveDataList.clear();
					this.saveDataList.addAll(saveDataList);
					this.refreshDataImageView();
				}
				this.showMeasurementStopConfirmDialog();
			}
			else
			{
				// Otherwise the record and its entries are reloaded from the database and storage,
				// replacing the local copies, and the title field is reset from the record.
				try {
					AppDBConnection appDBConnection = AppDBConnection.createAppDBConnection(this);
					try {

					MeasurementData measurementData = appDBConnection.getMeasurementData(this.measurementData.getMeasurementId(),true);
					if( measurementData == null ) throw new Exception("getMeasurementData : " + this.measurementData.getMeasurementId());
					this.measurementData = measurementData;

					List<KeyValueEntry> saveDataList = AppUtil.getDataList(this.getApplicationContext(), this.measurementData);
					if( saveDataList != null )
					{
						this.saveDataList.clear();
						this.saveDataList.addAll(saveDataList);
						this.refreshDataImageView();
					}
					} finally {
					appDBConnection.close();
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				this.dataTitleEditText.setText((String) this.measurementData.get("title")	);
			}
		} else if(requestCode == AppUtil.REQUEST_MEASUREMENT_SETTINGS) {
			// Settings are always reloaded. RESULT_OK opens the calculated-channel editor for a
			// new channel.
			this.loadSettings();
			if(resultCode==RESULT_OK) {
				this.startChannelCalculus(null);
			}
		} else if(requestCode==AppUtil.REQUEST_MEASUREMENT_CHANNEL_CALCULUS) {

			if(resultCode == RESULT_OK || resultCode == AppUtil.RESULT_UPDATED) {
				ChannelCalculusData channelCalculusData = data.getParcelableExtra("EXTRA_REFERRER");
				String label = channelCalculusData.getLabel();
				if(FenvaDorUtil.isNullOrNone(label)
						|| "null".equals(label) )
				{
					label = this.getResources().getString(R.string.function_measure_channel_calculus_label);
				}

				// RESULT_UPDATED copies the edited fields into the instance that was handed to
				// startChannelCalculus and retitles its row. Its readings and its A and B channel
				// references are left unchanged.
				if(resultCode == AppUtil.RESULT_UPDATED) {

					KeyValueEntry deviceEntry = this.lastSelectedChannelData.getDeviceEntry();
					this.lastSelectedChannelData.setAValue(channelCalculusData.getAValue());
					this.lastSelectedChannelData.setAChannelDataText(channelCalculusData.getAChannelDataText());
					this.lastSelectedChannelData.setOperator(channelCalculusData.getOperator());
					this.lastSelectedChannelData.setBValue(channelCalculusData.getBValue());
					this.lastSelectedChannelData.setBChannelDataText(channelCalculusData.getBChannelDataText());
					this.lastSelectedChannelData.setCValue(channelCalculusData.getCValue());
					this.lastSelectedChannelData.setUnit(channelCalculusData.getUnit());
					this.lastSelectedChannelData.setLabel(channelCalculusData.getLabel());

					deviceEntry.value = label;
					deviceEntry.optionMap.put("instrument", label);
					View deviceView = (View)deviceEntry.optionMap.get("$VIEW");
					TextView textView = (TextView) deviceView.findViewById(R.id.DeviceTitleTextView);
					textView.setText(deviceEntry.value);
				} else {
					// RESULT_OK adds a new calculated entry at the top with rf_strength set to -,
					// then rebuilds every row.
					KeyValueEntry deviceEntry = channelCalculusData.getDeviceEntry();
					deviceEntry.value = label;
					deviceEntry.optionMap.put("instrument", label);
					deviceEntry.optionMap.put("$TYPE", "ChannelCalculusData");
					List<ChannelCalculusData> valueList = new ArrayList<ChannelCalculusData>();
					valueList.add(channelCalculusData);

					deviceEntry.optionMap.put("$VALUES", valueList);
					deviceEntry.optionMap.put("rf_strength","-");

					this.deviceList.add(0,deviceEntry);

					this.resetView(true);
				}
			} else if(resultCode == AppUtil.RESULT_DELETED) {
				// RESULT_DELETED removes the device entry of the edited channel and rebuilds the
				// rows and buttons.
				KeyValueEntry deviceEntry = this.lastSelectedChannelData.getDeviceEntry();
				this.deviceList.remove(deviceEntry);
				this.resetView(true);
				this.refreshPhotoView(this.checkCount());
			}
			// Any of the three results changes deviceList, so the settings file is rewritten.
			if(resultCode == RESULT_OK || resultCode == AppUtil.RESULT_UPDATED || resultCode == AppUtil.RESULT_DELETED) {
				//いずれの場合でも保存する
				saveSettings();
			}

		}

	}

	/**
	 * Writes the current device order and channel order into settings under list, then saves the
	 * whole map to measure_settings.json. Calculated entries store their entry key as
	 * managementKey plus their formula fields; instruments store createManagementKey and channel
	 * numbers only. initView reads this list back.
	 */
	public void saveSettings() {
		Log.v("HOGE", "saveSettings()");
		List settingsList = new ArrayList();
		for (int i = 0; i < this.deviceList.size(); i++) {
			KeyValueEntry deviceEntry = this.deviceList.get(i);
			Log.v("HOGE", "deviceEntry(" + i + ")="+deviceEntry);
			Map deviceMap = new HashMap();

			String instrument = (String) deviceEntry.optionMap.get("instrument");
			deviceMap.put("instrument", instrument);
			deviceMap.put("type", deviceEntry.optionMap.get("$TYPE"));
			if("ChannelCalculusData".equals(deviceMap.get("type"))){
				deviceMap.put("managementKey", deviceEntry.key); //ChannelCalculusDataの場合はIDを記録
			} else {
				deviceMap.put("managementKey", BluetoothLeManager.createManagementKey(deviceEntry.optionMap));
			}

			List<ChannelData> channelDataList = (ArrayList<ChannelData>) deviceEntry.optionMap.get("$VALUES");
			if (channelDataList == null) {
				channelDataList = new ArrayList<ChannelData>();
			}
			List channelList = new ArrayList();


			for (int j = 0; j < channelDataList.size(); j++) {
				ChannelData channelData = channelDataList.get(j);
				Map channelMap = new HashMap();
				channelMap.put("channel", String.valueOf(channelData.getChannel()));
				Log.v("HOGE","channel["+i+"]["+j+"]="+channelData.getChannel()+"@saveSettings");
				if(channelData instanceof ChannelCalculusData)
				{
					ChannelCalculusData calculusData = (ChannelCalculusData) channelData;
					channelMap.put("aValue", String.valueOf(calculusData.getAValue()));
					channelMap.put("aChannelDataText", calculusData.getAChannelDataText());
					channelMap.put("operator", calculusData.getOperator());
					channelMap.put("bValue", String.valueOf(calculusData.getBValue()));
					channelMap.put("bChannelDataText", calculusData.getBChannelDataText());
					channelMap.put("cValue", String.valueOf(calculusData.getCValue()));
					channelMap.put("unit", calculusData.getUnit());
					channelMap.put("label", calculusData.getLabel());
				}
				channelList.add(channelMap);
			}
			deviceMap.put("channels", channelList);
			Log.v("HOGE","data("+i+")="+deviceMap);
			settingsList.add(deviceMap);
		}
		this.settings.put("list", settingsList);
		Log.v("HOGE","AppUtil.setMap="+ AppUtil.setMap(AppUtil.getAppFilePath(this.getApplicationContext(),"measure_settings.json"),"measure_settings",this.settings));
	}

	/**
	 * Opens the calculated-channel editor with parcelable copies of all instrument channels as
	 * candidates. When editing, it also passes a trimmed copy of the selected channel holding only
	 * its last value. The original goes into lastSelectedChannelData so the result can update or
	 * delete it; null means a new channel.
	 */
	private void startChannelCalculus( ChannelCalculusData channelCalculusData ) {
		if(debug > 2) {
			Log.v("HOGE", "startChannelCalculus("+channelCalculusData+")");
		}
		List<ChannelData> channelDataList = new ArrayList<ChannelData>();
		for( int i=0; i<this.deviceList.size();i++) {
			KeyValueEntry entry = this.deviceList.get(i);
			if(!"ChannelCalculusData".equals(entry.optionMap.get("$TYPE")))
			{
				List<ChannelData> deviceChannelDataList = (ArrayList<ChannelData>) entry.optionMap.get("$VALUES");
				if(deviceChannelDataList == null) {
					deviceChannelDataList = new ArrayList<ChannelData>();
				}
				List<ChannelData> tempList = new ArrayList<ChannelData>();
				for(int j=0;j<deviceChannelDataList.size();j++)
				{
					tempList.add(ChannelData.copyForParcelable( deviceChannelDataList.get(j)));
				}
				channelDataList.addAll(tempList);
			}
		}

		this.lastSelectedChannelData = channelCalculusData;
		try {
			Intent intent = new Intent(this.getApplicationContext(), MeasureChannelCalculusActivity.class);
			if(channelCalculusData==null)
			{
				intent.putExtra("EXTRA_REFERRER",(Parcelable)null);
			}
			else
			{
				ChannelCalculusData tmp = (ChannelCalculusData) AppUtil.deepCopy(channelCalculusData,ChannelCalculusData.class.getClassLoader());
				tmp.getChannelValueList().clear();

				ChannelData aChannelData = ChannelData.copyForParcelable(channelCalculusData.getAChannelData());
				ChannelData bChannelData = ChannelData.copyForParcelable(channelCalculusData.getBChannelData());
				tmp.setAChannelData(aChannelData);
				tmp.setBChannelData(bChannelData);
				tmp.addValue(channelCalculusData.getLastChannelValue());
				intent.putExtra("EXTRA_REFERRER", tmp);
			}

			intent.putParcelableArrayListExtra("EXTRA_CHANNEL", (ArrayList) channelDataList);
			if(debug > 2)
			{
				Log.v("HOGE", "startActivityForResult");
			}
			ActivityResultLauncher<Intent> launcher = activityResultLauncherMap.get(AppUtil.REQUEST_MEASUREMENT_CHANNEL_CALCULUS);
			launcher.launch(intent);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts a new general measurement when none is given; otherwise loads its saved entries. A
	 * measurement without a folder gets a random UUID folder, which saveData and clearPhotoImage
	 * use for file paths. Errors while creating the DeviceManager are ignored.
	 */
	@Override
	protected boolean initMeasurementData()
	{
		super.initMeasurementData();
		if( measurementData == null )
		{
			this.measurementData = new MeasurementData();
			this.measurementData.setMeasurementDataManager(MeasurementDataManager.createMeasurementDataManager(this));
			dataType = "general";
		} else {
			List<KeyValueEntry> saveDataList = AppUtil.getDataList(this.getApplicationContext(), this.measurementData);
			if( saveDataList != null ) {
				this.saveDataList.addAll(saveDataList);
				this.refreshDataImageView();
			}
		}
		if(FenvaDorUtil.isNullOrNone((String) measurementData.get("folder"))) {
			String folder = UUID.randomUUID().toString();
			measurementData.put("folder",folder);
		}
		try {
			deviceManager = new DeviceManager(this.getApplicationContext());
		} catch(Exception e) {}
		return true;
	}

	/**
	 * Deletes image files in the measurement folder that are not referenced by the map image or by
	 * any saved entry's photo_name, such as photos taken but never saved. Errors are ignored.
	 */
	protected void clearPhotoImage()
	{
		//写真を削除する

		List writeFiles = new  ArrayList();
		try {
			String mapImage = (String) this.measurementData.get("general_map_image");
			if (!FenvaDorUtil.isNullOrNone(mapImage))
			{
				writeFiles.add(mapImage);
			}
			for (int i = 0; i < this.saveDataList.size(); i++)
			{
				KeyValueEntry dataEntry = saveDataList.get(i);

				List<String> photoNames = (List<String>) dataEntry.optionMap.get("photo_name");
				if (photoNames != null)
				{
					writeFiles.addAll(photoNames);
				}
			}
			File savePath = new File(AppUtil.getDataSavePath(this.getApplicationContext(), (String) this.measurementData.get("folder")));
			File[] files = savePath.listFiles();
			if (files != null)
			{
				for (int i = 0; i < files.length; i++)
				{
					if (AppUtil.isImage(files[i].getName()) && !writeFiles.contains(files[i].getName()))
					{
						files[i].delete();
					}
				}
			}
		}
		catch(Exception e){}
	}

	@Override
	public void onBackPressed()
	{
		// Deletes unreferenced photos before the default back handling closes the screen.
		this.clearPhotoImage();
		super.onBackPressed();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}

	@Override
	protected int getContentViewResourceId() {
		return R.layout.function_measure;
	}

	/**
	 * Returns the instrument names, one per line, of checked instruments whose hold segment
	 * disagrees with holding. With holding true it lists those without a hold segment; with
	 * holding false, those that still show one. Outside camera mode it returns an empty string.
	 * With showAlertView true it also enables the camera hold image again, with the icon for
	 * holding.
	 */
	protected String checkCameraHolding(boolean showAlertView,boolean holding) {

		StringBuilder sb = new StringBuilder();
		if(this.isCameraMode) {

			if(showAlertView)
			{
				ImageView cameraHoldImageView = (ImageView) this.findViewById(R.id.FunctionMeasureCameraHoldImageView);
				cameraHoldImageView.setEnabled(true);
				if (holding == true) {
					cameraHoldImageView.setImageResource(R.drawable.hold3_on_btn_icon);
				} else {
					cameraHoldImageView.setImageResource(R.drawable.hold3_off_btn_icon);
				}
			}


			for (int i = 0; i < this.deviceList.size(); i++) {
				KeyValueEntry deviceEntry = this.deviceList.get(i);
				if("ChannelCalculusData".equals(deviceEntry.optionMap.get("$TYPE"))) {
					continue;
				}
				List<ChannelData> channelDataList = (ArrayList<ChannelData>) deviceEntry.optionMap.get("$VALUES");
				if (channelDataList == null) {
					channelDataList = new ArrayList<ChannelData>();
				}

				boolean hasTarget = false;
				for (int j = 0; j < channelDataList.size(); j++) {
					ChannelData channelData = channelDataList.get(j);
					if (channelData.isChecked()) {
						hasTarget = true;
						break;
					}
				}
				if (hasTarget == false) {
					continue;
				}

				final String model = (String)deviceEntry.optionMap.get("model");
				final String segment = (String)deviceEntry.optionMap.get("segment");
				boolean hasHoldSegment = this.deviceManager.hasHoldSegment(model,segment);
				Log.v("HOGE","hasHoldSegment="+hasHoldSegment);
				if(holding==true)
				{
					if(hasHoldSegment== true)
					{
						continue;
					}
					else
					{
						if(sb.length()!=0)
						{
							sb.append("\r\n");
						}
						sb.append(AppUtil.getInstrumentText(deviceEntry.optionMap));
					}
				}
				else if(holding ==false)
				{
					if(hasHoldSegment==true)
					{
						if(sb.length()!=0)
						{
							sb.append("\r\n");
						}
						sb.append(AppUtil.getInstrumentText(deviceEntry.optionMap));
					}
				}
			}
		}
		return sb.toString();
	}
	/**
	 * Sends HOLD 1 or HOLD 0 to every checked real instrument and marks the command as pending.
	 * The hold image shows the in-progress icon, and both it and the camera button stay disabled
	 * until taskCompleted sees agreement or times out. With no targets it only sends the query
	 * command. checkTime records the send time for those checks.
	 */
	public void setCameraHolding(boolean value) {

		this.isCameraHolding = value;
		ImageView cameraHoldImageView = (ImageView) this.findViewById(R.id.FunctionMeasureCameraHoldImageView);
		cameraHoldImageView.setImageResource(R.drawable.hold3_ing_btn_icon);
		cameraHoldImageView.setEnabled(false);
		this.findViewById(R.id.CameraButton).setEnabled(false);

		List<String> targetList = new ArrayList<String>();
		for( int i=0; i<this.deviceList.size(); i++) {
			KeyValueEntry entry = this.deviceList.get(i);

			List<ChannelData> channelDataList = (ArrayList<ChannelData>) entry.optionMap.get("$VALUES");
			if (channelDataList == null) {
				channelDataList = new ArrayList<ChannelData>();
			}
			if("ChannelCalculusData".equals(entry.optionMap.get("$TYPE"))) {
				continue;
			}

			// Entries with no address or a dummy address are skipped.
			if (entry.optionMap.get("address") == null || AppUtil.isDummyAddress(entry.optionMap.get("address").toString())) {
				continue;
			}

			boolean hasTarget = false;
			for (int j = 0; j < channelDataList.size(); j++) {
				ChannelData channelData = channelDataList.get(j);
				if (channelData.isChecked()) {
					hasTarget = true;
					break;
				}
			}
			if (hasTarget == false) {
				continue;
			}
			else
			{
				targetList.add(BluetoothLeManager.createManagementKey(entry.optionMap));
			}
		}
		if(targetList.size()==0)
		{
			this.connectionDriver.setCommand(":BLE:QMEAS?\r\n");
		}
		else
		{
			this.connectionDriver.setHoldTargetManagementKey(targetList);
			if(this.isCameraHolding)
			{
				this.connectionDriver.setCommand(":BLE:HOLD 1\r\n");
			}
			else
			{
				this.connectionDriver.setCommand(":BLE:HOLD 0\r\n");
			}
		}
		checkTime = System.currentTimeMillis();
	}

	/**
	 * Records the normal-mode hold and passes it to the manager, except in camera mode, where the
	 * manager's flag stays false. The icon is updated either way.
	 */
	public void setHolding(final boolean value) {
		this.isHolding = value;
		if(bleManager!=null) {
			if( this.isCameraMode ) {
				bleManager.isHolding = false;
			} else {
				bleManager.isHolding = this.isHolding;
			}
		}
		ImageView holdImageView = (ImageView) this.findViewById(R.id.FunctionMeasureHoldImageView);
		if(value==true) {
			holdImageView.setImageResource(R.drawable.hold2_on_icon);
		} else {
			holdImageView.setImageResource(R.drawable.hold2_off_icon);
		}
	}


	////////////////////////////////////////
	// 接続デバイス数チェック
	private int getCheckCount() {
		// Counts devices, not channels, that have at least one checked channel row, calculated
		// ones included; two devices with three and zero checked channels give 1. Every entry
		// needs the $VIEW set by initDeviceView.
		int count = 0;
		for(int i=0; i<this.deviceList.size();i++) {
			KeyValueEntry entry = this.deviceList.get(i);
			DragLinearLayout deviceDataListLayout = (DragLinearLayout) ((View)(entry.optionMap.get("$VIEW"))).findViewById(R.id.DeviceDataListLinearLayout);
			int deviceDataCount = deviceDataListLayout.getChildCount();
			for(int j=0; j< deviceDataCount;j++) {
				View channelView = deviceDataListLayout.getChildAt(j);
				CheckBox dataCheckBox = (CheckBox) channelView.findViewById(R.id.DataCheckBox);
				ChannelData channelData = (ChannelData) (dataCheckBox.getTag());
				if( channelData.isChecked() ) {
					count++;
					break;
				}
			}
		}
		return count;
	}
	/**
	 * Counts instrument devices that have any channel rows, checked or not. Calculated entries are
	 * skipped.
	 */
	private int getActiveCount() {
		int count = 0;
		for(int i=0; i<this.deviceList.size();i++) {
			KeyValueEntry entry = this.deviceList.get(i);
			DragLinearLayout deviceDataListLayout = (DragLinearLayout) ((View)(entry.optionMap.get("$VIEW"))).findViewById(R.id.DeviceDataListLinearLayout);
			int deviceDataCount = deviceDataListLayout.getChildCount();
			if("ChannelCalculusData".equals(entry.optionMap.get("$TYPE")) ) {
				continue;
			}
			if(deviceDataCount>0) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Enables save when any channel is checked, and hold when any instrument has channels. Without
	 * such an instrument, hold is forced off and shows the disabled icon. Returns the save state,
	 * which refreshPhotoView uses for the camera button.
	 */
	private boolean checkCount() {
		int checkCount = this.getCheckCount();
		int activeCount = this.getActiveCount();


		boolean canSave = (checkCount == 0) ? false : true;
		boolean canHold = (activeCount == 0) ? false : true;

		this.findViewById(R.id.SaveButton).setEnabled(canSave);
		this.findViewById(R.id.FunctionMeasureHoldFrameLayout).setEnabled(canHold);
		if(canHold) {
			this.setHolding(this.isHolding);
		} else {
			this.setHolding(false);
			ImageView holdImageView = ((ImageView) this.findViewById(R.id.FunctionMeasureHoldImageView));
			holdImageView.setImageResource( R.drawable.hold2_disabled_icon );
		}
		return canSave;
	}

	/**
	 * Expands or collapses one device and can change its checks. checkStatus 1 checks every
	 * channel, -1 unchecks them all, and 0 or 2 leave them as they are. When expanded, every row
	 * shows, except with 2, where only checked rows show. When collapsed, only checked rows show
	 * and their checkboxes are locked. Channels can be dragged only while the device is expanded.
	 */
	protected void setDeviceView( View deviceView, KeyValueEntry entry, boolean show, int checkStatus)
	{
		DragLinearLayout deviceDataListLayout = (DragLinearLayout) deviceView.findViewById(R.id.DeviceDataListLinearLayout);
		View channelView;
		CheckBox checkBox;
		ChannelData channelData;

		entry.isSelected = show;
		deviceDataListLayout.setDragEnabled(entry.isSelected);

		int deviceDataCount = deviceDataListLayout.getChildCount();
		for(int j=0;j<deviceDataCount;j++) {
			channelView = deviceDataListLayout.getChildAt(j);
			checkBox = (CheckBox) channelView.findViewById(R.id.DataCheckBox);
			channelData = (ChannelData)(checkBox.getTag());
			if( checkStatus == 1 ) {
				checkBox.setChecked(true);
				channelData.setChecked(true);
			} else if( checkStatus == -1 ) {
				checkBox.setChecked(false);
				channelData.setChecked(false);
			}
			if(show) {
				if(checkStatus == 2) {
					if( checkBox.isChecked() == true ) {
						channelView.setVisibility(View.VISIBLE);
					} else {
						channelView.setVisibility(View.GONE);
					}
				} else {
					channelView.setVisibility(View.VISIBLE);
				}
				checkBox.setEnabled(true);
			} else {
				if( checkBox.isChecked() == true ) {
					channelView.setVisibility(View.VISIBLE);
				} else {
					channelView.setVisibility(View.GONE);
				}
				checkBox.setEnabled(false);
			}
		}
	}

}
