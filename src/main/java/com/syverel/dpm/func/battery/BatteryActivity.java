package com.syverel.dpm.func.battery;

import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;
import com.fenvador.android.util.KeyValueEntry;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.LocationUpdateManager;
import com.syverel.dpm.MeasurementDataEditor;
import com.syverel.dpm.R;
import com.syverel.dpm.ble.GennectCrossConnectionManager;
import com.syverel.dpm.dao.MeasurementData;
import com.syverel.dpm.fragment.ProgressDialogFragment;
import com.wefika.flowlayout.FlowLayout;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BatteryActivity extends BatteryViewerActivity implements MeasurementDataEditor {
	protected GennectCrossConnectionManager bleManager;
	protected TextToSpeech mTextToSpeech;
	private FirebaseAnalytics mFirebaseAnalytics;
	public static final String TIME_FORMAT = "yyyy,MM,dd,HH,mm,ss";
	/**
	 * Pattern yields six comma-separated, zero-padded fields from year down to second, formatted
	 * with the default locale.
	 */
	public static final SimpleDateFormat TIME_FORMATTER = new SimpleDateFormat(TIME_FORMAT, Locale.getDefault());

	public static final int MEM_DATA_BIN_YEAR_FOR_FORMER_MODEL = 2016;
	public static final int MEM_DATA_BIN_YEAR = 2020;

	/**
	 * Every log call here is gated on debug > 2, so the value 3 turns verbose logging on and any
	 * value of 2 or less silences it.
	 */
	private int debug = 3;

	protected BatteryConnectionDriver connectionDriver;

	protected KeyValueEntry deviceEntry = null;
	private String deviceManagementKey = null;

	protected boolean isFormerModel = true;
	static final protected int VIEW_STATUS_OFFLINE = 0;
	static final protected int VIEW_STATUS_READY = 1;
	static final protected int VIEW_STATUS_RECORDING = 2;
	static final protected int VIEW_STATUS_GUIDE_IN_PROGRESS = 3;
	/**
	 * Guide state is tracked apart from viewStatus: a guide starts as READY even while the view
	 * starts OFFLINE.
	 */
	protected int guideStatus = VIEW_STATUS_READY;

	protected ImageButton expandImageButton = null;

	protected int viewStatus = VIEW_STATUS_OFFLINE;
	protected ViewSwitcher batteryViewSwitcher = null;

	protected View batteryGuideActionLinearLayout = null;
	protected ImageView batteryGuideActionImageView = null;
	protected TextView batteryGuideActionTextView = null;
	protected View batteryGuideLinearLayout = null;
	protected View batteryActionLinearLayout = null;
	protected ImageView batteryActionImageView = null;
	protected TextView batteryActionTextView = null;

	private String unitName = null;

	protected TextView memoryNameTextView = null;
	protected ImageView deviceSignalStrengthImageView = null;
	protected TextView deviceTitleTextView = null;
	protected ImageView deviceBatteryStrengthImageView = null;
	protected FlowLayout deviceSegmentFlowLayout = null;

	protected View dataLinearLayout1 = null;
	protected View dataLinearLayout2 = null;
	protected View dataLinearLayout3 = null;
	protected View dataLinearLayout4 = null;
	protected View dataLinearLayout5 = null;

	protected TextView dataValueTextView1 = null;
	protected TextView dataValueTextView2 = null;
	protected TextView dataValueTextView3 = null;
	protected TextView dataValueTextView4 = null;
	protected TextView dataValueTextView5 = null;

	protected TextView dataUnitTextView1 = null;
	protected TextView dataUnitTextView2 = null;
	protected TextView dataUnitTextView3 = null;
	protected TextView dataUnitTextView4 = null;
	protected TextView dataUnitTextView5 = null;

	protected TextView batteryNextBatteryNumberTextView = null;
	protected TextView batteryNextMemoryNumberTextView = null;
	protected TextView batteryNextMemoryUnitTextView = null;

	protected TextView batteryProfileNumberSelectorTextView = null;

	protected TextView batteryProfileNumberTextView = null;
	protected TextView batteryProfileLocationInfoTextView = null;
	protected TextView batteryProfileDeviceInfoTextView = null;

	protected TextView batteryProfileBatteryNumberStartTextView = null;
	protected TextView batteryProfileBatteryNumberEndTextView = null;
	protected TextView batteryProfileMemoryUnitTextView = null;
	protected TextView batteryProfileMemoryNumberStartTextView = null;
	protected TextView batteryProfileMemoryNumberEndTextView = null;
	protected TextView batteryProfileBatteryNumberSuffixTextView = null;
	protected TextView batteryProfileMemoryNumberSuffixTextView = null;

	protected LocationUpdateManager mLocationUpdateManager = null;
	protected Location location = null;
	protected boolean settingsImport = false;
	protected boolean settingsPanning = true;
	protected String measAuto = "";
	protected String unitNames = "";
	protected boolean isStopping = false;
	private List<String> memUnitList = new ArrayList<>();
	private int memUnitCheckCount = 0;
	private List<String> memUnitCheckList = new ArrayList<>();
	private String memCheckType = "";
	private String stopType = "";
	private String memOnType = "";

	private String noValueText = "";

	protected ProgressDialogFragment dialogFragment = null;
	protected boolean isCanceled = false;
	protected String progressType = "";

	private List<String> compTableList = new ArrayList<>();
	private int compTableCount = -1;
	private List<KeyValueEntry> thresholdList = new ArrayList<>();
	private List<KeyValueEntry> profileTableList = new ArrayList<>();
	private int profileTableCount = -1;
	private List<KeyValueEntry> profileList = new ArrayList<>();

	private int exportThresholdCount = -1;
	private List<String> exportThresholdList = new ArrayList<>();
	private String exportProfileUnitNames = "";
	private int exportProfileCount = -1;
	private List<String> exportProfileList = new ArrayList<>();
	private String exportProfileMode = "";

	private int clearProfileCount = -1;
	private List<String> clearProfileList = new ArrayList<>();
	private String profileTableCheckType = "";
	private List<KeyValueEntry> existProfileList = new ArrayList<>();
	private String memClearProfileType = "";

	protected Map<String, Map> profileMap = new HashMap<>();

	List<MeasurementData> uploadList = new ArrayList<>();
	private Map cloudUserUploadData = null;
	private boolean isClosing = false;

	protected List<String> unitImportList = new ArrayList<>();

	protected List<String> profileClearList = new ArrayList<>();
	protected List<String> memClearRangeList = new ArrayList<>();
	protected int memClearRangeCount = 0;
	protected MeasurementData lastProfileMeasurementData = null;

	private String lastAddData = null;

	public String app_uuid = "";
	private boolean GuideUploadFlag = false;

	char memoryName = 'A';

	private int num = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		// Keeps the display awake for as long as this activity's window is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		noValueText = getResources().getString(R.string.no_value);

		// Initialize bleManager
		initBleManager();

		// TextToSpeech initialises asynchronously, and onInit reads mTextToSpeech through the
		// field, so the listener is attached only after construction has returned and the field is
		// set.
		mTextToSpeech = new TextToSpeech(BatteryActivity.this, new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				if (status == TextToSpeech.SUCCESS) {
					mTextToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() { // add listener on utterance progress
						@Override
						public void onStart(String utteranceId) {
							if (debug > 2)
								Log.v("HOGE", "TextToSpeech.onStart(" + utteranceId + ")");
						}
						
						@Override
						public void onDone(String utteranceId) {
							if (debug > 2)
								Log.v("HOGE", "TextToSpeech.onDone(" + utteranceId + ")");
							// Only the utterance with id TASK_COMPLETED ends the guide; every
							// other id is just logged.
							if ("TASK_COMPLETED".equals(utteranceId)) {
								finishGuide();
							}
						}
						
						@Override
						public void onError(String utteranceId) {
							if (debug > 2)
								Log.v("HOGE", "TextToSpeech.onError(" + utteranceId + ")");
							// A failed final utterance also ends the guide, so the guide cannot
							// stay in progress when speech errors out.
							if ("TASK_COMPLETED".equals(utteranceId)) {
								finishGuide();
							}
						}
						
						// The overload with an error code is overridden as well and handled the
						// same way, so the guide ends whichever onError variant the engine calls.
						@Override
						public void onError(String utteranceId, int errorCode) {
							if (debug > 2)
								Log.v("HOGE", "TextToSpeech.onError(" + utteranceId + ", " + errorCode + ")");
							if ("TASK_COMPLETED".equals(utteranceId)) {
								finishGuide();
							}
						}
					});
				}
				else { // failed to initialize TextToSpeech
					// From here on mTextToSpeech is null, so any later use of it must check for
					// null first; the image view hidden below is not shown without speech.
					mTextToSpeech = null;
					findViewById(R.id.BatteryNextBatteryNumberImageView).setVisibility(View.GONE);
				}
			}
		});
	}

	@Override
	protected void initActivityResultLauncher() {
		// Only request codes registered in this map get a result launcher.
		activityResultLauncherMap.put(AppUtil.REQUEST_BATTERY_MEMORY_LIST, getActivityResultLauncher(AppUtil.REQUEST_BATTERY_MEMORY_LIST));
		activityResultLauncherMap.put(AppUtil.REQUEST_BATTERY_PROFILE_CONFIRM, getActivityResultLauncher(AppUtil.REQUEST_BATTERY_PROFILE_CONFIRM));
		activityResultLauncherMap.put(AppUtil.REQUEST_BATTERY_PROFILE_LIST, getActivityResultLauncher(AppUtil.REQUEST_BATTERY_PROFILE_LIST));
		activityResultLauncherMap.put(AppUtil.REQUEST_BATTERY_THRESHOLD_LIST, getActivityResultLauncher(AppUtil.REQUEST_BATTERY_THRESHOLD_LIST));
	}

	@Override
	public void onResume() {
		super.onResume();

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Settings are reread on every resume, so changes made while away take effect on return.
		settingsImport = preferences.getBoolean("FunctionBatterySettingsImport", false);
		settingsPanning = preferences.getBoolean("FunctionBatterySettingsPanning", true);

		// Location updates run only when Google Play services are available; the manager is
		// created once and reused on later resumes.
		if (AppUtil.isGooglePlayServicesAvailable(this, false)) {
			if (debug > 2)
				Log.v("HOGE", "isGooglePlayServicesAvailable is true");
			if (mLocationUpdateManager == null) {
				mLocationUpdateManager = new LocationUpdateManager(this, BatteryActivity.this);
			}
			mLocationUpdateManager.startLocationUpdates();
		} else {
			// Dropping the manager means onPause has nothing to stop, and a later resume with
			// services available creates a fresh one.
			mLocationUpdateManager = null;
			if (debug > 2)
				Log.v("HOGE", "isGooglePlayServicesAvailable is false");
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Updates stop while paused and restart in onResume; the manager is null when Play
		// services were unavailable.
		if (mLocationUpdateManager != null) {
			mLocationUpdateManager.stopLocationUpdates();
		}
	}

	@Override
	protected boolean initActionBar() {
		// Shows the back arrow in the custom action bar view; returning true reports that the bar
		// was set up here.
		AppUtil.initActionBar(this, getResources().getString(R.string.home_title), this)
				.getCustomView().findViewById(R.id.ActionBarBackImageView).setVisibility(View.VISIBLE);
		return true;
	}
	
}
