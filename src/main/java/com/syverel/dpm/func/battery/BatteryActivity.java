/*
 * Controls a BLE battery tester from one screen. The screen shows live readings, records them,
 * runs a spoken guided measurement against a stored profile, and moves memory records, threshold
 * tables and profiles between the tester and the phone. Each exchange is a text command queued on
 * the connection driver with setCommand. Its reply comes back through taskCompleted with that
 * command string as TASK_MODE, and the matching branch queues the next command, so every
 * multi-step transfer is a chain of reply handlers rather than a loop. Fields such as memUnitList,
 * memCheckType, progressType and isCanceled carry state from one reply to the next, and viewStatus
 * (0 offline, 1 ready, 2 recording, 3 guide) gates menus and buttons. Readings pass through
 * addData into dataList, and saveData, createMeasureData and openDataListActivity store them,
 * optionally upload them and leave the screen.
 */
package com.syverel.dpm.func.battery;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;
import androidx.core.content.ContextCompat;
import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.anim.AnimationHelper;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.DataListActivity;
import com.syverel.dpm.LocationUpdateManager;
import com.syverel.dpm.MeasurementDataEditor;
import com.syverel.dpm.R;
import com.syverel.dpm.ble.BluetoothLeManager;
import com.syverel.dpm.ble.GennectCrossConnectionManager;
import com.syverel.dpm.cloud.CloudUploadConfirmDialogFragment;
import com.syverel.dpm.cloud.CloudUploadHokTask;
import com.syverel.dpm.cloud.CloudUploaderDialogFragment;
import com.syverel.dpm.cloud.CloudUtil;
import com.syverel.dpm.dao.DeviceManager;
import com.syverel.dpm.dao.MeasurementData;
import com.syverel.dpm.db.AppDBConnection;
import com.syverel.dpm.db.MeasurementDataManager;
import com.syverel.dpm.fragment.ProgressDialogFragment;
import com.syverel.dpm.fragment.SelectorDialogFragment;
import com.wefika.flowlayout.FlowLayout;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Adds live BLE control to the viewer activity. As MeasurementDataEditor it supplies saveData,
 * createMeasureData and a dummy result generator. Members not declared here, such as dataList,
 * measurementData, deviceManager, dataType, mHandler, valueListAdapter and
 * activityResultLauncherMap, come from the superclass.
 */
public class BatteryActivity extends BatteryViewerActivity implements MeasurementDataEditor {
    ////////////////////////////////////////////////////////////////////////////////
    // BLE接続マネージャー
	protected GennectCrossConnectionManager bleManager;
	/**
	 * Text-to-speech engine for guide announcements. It is set to null when initialisation fails,
	 * and speechGuide then skips speaking and finishes a guide directly.
	 */
	protected TextToSpeech mTextToSpeech = null;
    // [Properties]
	private FirebaseAnalytics mFirebaseAnalytics;
	/**
	 * Body pattern of the :TIME command: year, month, day, hour, minute and second,
	 * comma-separated and zero-padded, formatted in the device's default locale.
	 */
	public static final String TIME_FORMAT = "yyyy,MM,dd,HH,mm,ss";
	/**
	 * A single formatter shared by all instances; in this class it is used only from the click
	 * handler of the time-setting dialog.
	 */
	public static final SimpleDateFormat TIME_FORMATTER = new SimpleDateFormat(TIME_FORMAT, Locale.getDefault());

	/**
	 * Base years added to the 5-bit year field of a :MEM:DATA:BIN? record. The former model counts
	 * from 2016 and later models from 2020, so a raw year of 4 becomes 2020 or 2024 depending on
	 * the model.
	 */
	public static final int MEM_DATA_BIN_YEAR_FOR_FORMER_MODEL = 2016;
	public static final int MEM_DATA_BIN_YEAR = 2020;

    // デバッグ用
	private int debug = 3;

	/**
	 * Driver that holds the current command and the polling command. initBleManager creates it,
	 * and onMyActivityResult reattaches it to bleManager every time a child screen returns.
	 */
	protected BatteryConnectionDriver connectionDriver;

    // デバイス
	protected KeyValueEntry deviceEntry = null;
	/**
	 * Key under which each BLE result map holds this device's reply entry. initMeasurementData
	 * builds it from the device options, and addData and every command branch of taskCompleted
	 * read with it.
	 */
	private String deviceManagementKey = null;

	/**
	 * True unless the device model is a later one. It decides the channel lists, the bit lengths
	 * of binary records, the reset code argument, and whether the guide, the battery number box
	 * and the profile menu are offered.
	 */
	protected boolean isFormerModel = true;
	/**
	 * Values of viewStatus: 0 offline, 1 ready to measure, 2 recording, 3 guide running. Most
	 * comparisons elsewhere use the bare numbers rather than these names.
	 */
	static final protected int VIEW_STATUS_OFFLINE = 0;
	static final protected int VIEW_STATUS_READY = 1;
	static final protected int VIEW_STATUS_RECORDING = 2;
	static final protected int VIEW_STATUS_GUIDE_IN_PROGRESS = 3;
	/**
	 * Layout mode cycled by the expand button. 1 shows both the function pane and the guide pane,
	 * 2 only the guide pane, and 3 only the function pane. It reuses the viewStatus constant names
	 * but is a separate value.
	 */
	protected int guideStatus = VIEW_STATUS_READY;

    ////////////////////////////////////////////////////////////////////////////////
    // BLE設定・UI状態

    // 展開ボタン
	protected ImageButton expandImageButton = null;

    ////////////////////////////////////////////////////////////////////////////////
    // 測定状態・測定データ一覧表示
	protected int viewStatus = VIEW_STATUS_OFFLINE;
    // ViewSwitcher
	protected ViewSwitcher batteryViewSwitcher = null;

    /// [ガイド測定]

    // ガイド測定 開始ボタン
	protected View batteryGuideActionLinearLayout = null;
	/**
	 * Icon and label of the guide start/stop button. startGuide switches them to the stop look
	 * while a guide runs.
	 */
	protected ImageView batteryGuideActionImageView = null;
	protected TextView batteryGuideActionTextView = null;
    // ガイド測定
	protected View batteryGuideLinearLayout = null;
    // 測定ボタン
	protected View batteryActionLinearLayout = null;
	protected ImageView batteryActionImageView = null;
    // 測定ボタンの文言
	protected TextView batteryActionTextView = null;

    // 単位名
	private String unitName = null;

	/**
	 * Header that shows the memory unit letter of the latest reading, prefixed by the localized
	 * word for memory.
	 */
	protected TextView memoryNameTextView = null;
	/**
	 * Signal and battery icons of the connected device. initViewStatus and addData redraw the
	 * signal icon from the device's rf_strength option, and addData redraws the battery icon from
	 * header field 2.
	 */
	protected ImageView deviceSignalStrengthImageView = null;
	protected TextView deviceTitleTextView = null;
	protected ImageView deviceBatteryStrengthImageView = null;
	/**
	 * Flow layout in which the device manager draws segment indicators from header fields 1 and 3
	 * of each reading.
	 */
	protected FlowLayout deviceSegmentFlowLayout = null;

	/**
	 * The five value boxes, in order: resistance, voltage, temperature, memory number and battery
	 * number. The fifth box is hidden on the former model.
	 */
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

	/**
	 * Unit captions. In initView, boxes four and five end up pointing at their DataModeTextView,
	 * so the memory and battery units are written there rather than into the unit caption.
	 */
	protected TextView dataUnitTextView1 = null;
	protected TextView dataUnitTextView2 = null;
	protected TextView dataUnitTextView3 = null;
	protected TextView dataUnitTextView4 = null;
	protected TextView dataUnitTextView5 = null;

    // プロファイル 次の電池番号
	protected TextView batteryNextBatteryNumberTextView = null;
	/**
	 * Guide progress readouts: the next memory number and memory unit. They are filled from the
	 * guide start reply and updated by each guide reading in addData.
	 */
	protected TextView batteryNextMemoryNumberTextView = null;
	protected TextView batteryNextMemoryUnitTextView = null;

	/**
	 * Selector text of the profile chosen before a guide. Its tag holds the chosen profile number
	 * and is compared with a new choice so the same profile is not reloaded.
	 */
	protected TextView batteryProfileNumberSelectorTextView = null;

	/**
	 * Profile number sent with :GUIDE:START. Its tag stays an empty string until a profile is
	 * picked, and an empty tag blocks the guide from starting.
	 */
	protected TextView batteryProfileNumberTextView = null;
    // プロファイル
	protected TextView batteryProfileLocationInfoTextView = null;
	protected TextView batteryProfileDeviceInfoTextView = null;

	/**
	 * Start and end battery numbers of the loaded profile. The start view's tag holds the start
	 * number as an Integer, which addData reads to compute the current memory number.
	 */
	protected TextView batteryProfileBatteryNumberStartTextView = null;
	protected TextView batteryProfileBatteryNumberEndTextView = null;
    // メモリ
    // 単位
	protected TextView batteryProfileMemoryUnitTextView = null;
    // 番号開始
	protected TextView batteryProfileMemoryNumberStartTextView = null;
    // 番号終了
	protected TextView batteryProfileMemoryNumberEndTextView = null;
    // 電池番号 サフィックス（タグに番号を保持）
	protected TextView batteryProfileBatteryNumberSuffixTextView = null;
	/**
	 * Suffix labels such as /20. Their tags hold the profile's end battery number and end memory
	 * number as Integers; both are set when a profile record is parsed, and stopGuide reads the
	 * battery one.
	 */
	protected TextView batteryProfileMemoryNumberSuffixTextView = null;

	/**
	 * Location updates run between onResume and onPause. Each fix arrives through taskCompleted
	 * and is kept here for the gps field of a new record.
	 */
	protected LocationUpdateManager mLocationUpdateManager = null;
	protected Location location = null;
	/**
	 * Preference copies refreshed in onResume. The first imports stored memory data when measuring
	 * starts; the second makes the chart and list scroll to the newest entry.
	 */
	protected boolean settingsImport = false;
	protected boolean settingsPanning = true;
	/**
	 * Auto-measure setting read with :MEAS:AUTO? before recording and restored when recording
	 * stops. While it is empty, stopping skips the restore and goes straight back to ready.
	 */
	protected String measAuto = "";
	/**
	 * Comma-separated unit letters used in the import, clear and export completion messages.
	 */
	protected String unitNames = "";
	/**
	 * Set after :BLE:SET:QMEAS 0 succeeds while the saved auto setting is being restored, so the
	 * next :MEAS:AUTO reply completes the stop instead of setting up channels.
	 */
	protected boolean isStopping = false;
    // メモリ単位一覧
	private List<String> memUnitList = new ArrayList<>();
	/**
	 * Total record count of the unit being imported, used for progress. memUnitCheckList holds the
	 * record numbers still to fetch and memUnitList the units still to process, each consumed from
	 * its head.
	 */
	private int memUnitCheckCount = 0;
	private List<String> memUnitCheckList = new ArrayList<>();
    // メモリチェック種別
	private String memCheckType = "";
    ////////////////////////////////////////////////////////////////////////////////
    // その他
	private String stopType = "";
	/**
	 * Non-empty when :MEM ON was sent during measurement start, so its OK reply goes on to read
	 * the memory channel. The reconnect branch sends it with this empty, so the reply re-enables
	 * auto measurement instead.
	 */
	private String memOnType = "";

	/**
	 * Localized text shown for a resistance or voltage that has neither a value nor a unit.
	 */
	private String noValueText = "";

    //Dialog
	protected ProgressDialogFragment dialogFragment = null;
	/**
	 * Set by the cancel path of a progress dialog. Multi-step reply handlers check it before
	 * sending their next command and send a closing or polling command instead.
	 */
	protected boolean isCanceled = false;
	/**
	 * Kind of progress operation running, such as threshold_import or
	 * memories_data_import_then_clear_profile. The cancel branch and the :MEM:DATA:END branch of
	 * taskCompleted choose their follow-up by it.
	 */
	protected String progressType = "";

	/**
	 * Threshold table numbers still to read during an import. compTableCount is the total used for
	 * progress, and thresholdList collects the parsed tables as text entries.
	 */
	private List<String> compTableList = new ArrayList<>();
	private int compTableCount = -1;
	private List<KeyValueEntry> thresholdList = new ArrayList<>();
	/**
	 * Profile slots still to read. profileTableCount is the total used for progress, and
	 * profileList collects the parsed profiles as text entries.
	 */
	private List<KeyValueEntry> profileTableList = new ArrayList<>();
	private int profileTableCount = -1;
	private List<KeyValueEntry> profileList = new ArrayList<>();

	/**
	 * Threshold records, as bit strings, still to send to the device. exportThresholdCount is the
	 * total used for progress.
	 */
	private int exportThresholdCount = -1;
	private List<String> exportThresholdList = new ArrayList<>();
	private String exportProfileUnitNames = "";
	private int exportProfileCount = -1;
	/**
	 * Profile records, as bit strings, still to send. Each starts with an exist bit followed by
	 * the 8-bit profile number, which later commands extract with substring(1, 9).
	 */
	private List<String> exportProfileList = new ArrayList<>();
	/**
	 * all when every profile is exported, which requires a memory check first; selected when a
	 * background task sends a chosen subset.
	 */
	private String exportProfileMode = "";

	/**
	 * Profiles left to clear with :PROFILE:CLEAR, and their total for progress.
	 */
	private int clearProfileCount = -1;
	private List<String> clearProfileList = new ArrayList<>();
	/**
	 * Reason :PROFILE:TABLE:CHECK? was sent. With guide, the reply only refreshes existProfileList
	 * and resumes polling.
	 */
	private String profileTableCheckType = "";
	/**
	 * Every slot whose exist bit is set, keyed by slot number with the unit letter in optionText.
	 * It feeds the profile selector and the profile chosen from it.
	 */
	private List<KeyValueEntry> existProfileList = new ArrayList<>();
	/**
	 * Which completion dialog follows a successful :MEM:CLEAR:PROFILE ALL.
	 */
	private String memClearProfileType = "";

	/**
	 * Profile data for each memory record, keyed by unit letter, a bar and the memory number, such
	 * as A|12. Parsed profile records fill it, and imported memory records look themselves up in
	 * it.
	 */
	protected Map<String, Map> profileMap = new HashMap<>();

	/**
	 * Records created in this session. openDataListActivity uploads them when the user chose cloud
	 * upload.
	 */
	List<MeasurementData> uploadList = new ArrayList<>();
	/**
	 * Extras returned by the confirm dialog. An upload value of yes enables uploading, and
	 * measurementGroupId and folder are passed to the upload task.
	 */
	private Map cloudUserUploadData = null;
    //閉じる判定
	private boolean isClosing = false;

	/**
	 * Results of the selected profile transfer task: units to import first, profiles to clear and
	 * memory ranges to clear. startBatteryProfileSelectedTransfer works through them in a fixed
	 * order.
	 */
	protected List<String> unitImportList = new ArrayList<>();

	protected List<String> profileClearList = new ArrayList<>();
	protected List<String> memClearRangeList = new ArrayList<>();
	protected int memClearRangeCount = 0;
	/**
	 * Profile record last returned from the profile list. It is reopened if a combined import and
	 * range clear is canceled.
	 */
	protected MeasurementData lastProfileMeasurementData = null;

	/**
	 * Raw text of the last reading passed to addData. An identical repeat is ignored.
	 */
	private String lastAddData = null;

    ////////////////////////////////////////////////////////////////////////////////
    // デバイス接続情報
	public String app_uuid = "";
	/**
	 * Set when a guide run saved data, so the upload analytics event is logged as GuideUpload; it
	 * is cleared after logging.
	 */
	private boolean GuideUploadFlag = false;

	/**
	 * Unit letter and record counter of the dummy result generator. After 500 the counter wraps to
	 * 1 and the letter advances.
	 */
	char memoryName = 'A';

	private int num = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Analytics instance used for the select_content events logged throughout the screen.
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		// Keeps the screen on for the whole session; releaseResources clears the flag.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		noValueText = getResources().getString(R.string.no_value);

		// Initialize bleManager
		initBleManager();

		// The engine starts asynchronously, and no progress listener is attached until onInit
		// reports success. The listener acts only on the utterance id TASK_COMPLETED, which
		// speechGuide gives the last phrase of a finished guide, and calls finishGuide whether
		// that phrase ended normally or with an error.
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
							if ("TASK_COMPLETED".equals(utteranceId)) {
								finishGuide();
							}
						}
						
						@Override
						public void onError(String utteranceId) {
							if (debug > 2)
								Log.v("HOGE", "TextToSpeech.onError(" + utteranceId + ")");
							if ("TASK_COMPLETED".equals(utteranceId)) {
								finishGuide();
							}
						}
						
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
					// On failure speech is disabled and the next-battery image view is hidden.
					// From then on speechGuide calls finishGuide directly instead of waiting for a
					// callback.
					mTextToSpeech = null;
					findViewById(R.id.BatteryNextBatteryNumberImageView).setVisibility(View.GONE);
				}
			}
		});
	}

	@Override
	protected void initActivityResultLauncher() {
		// Registers one launcher per child screen. Their results come back through
		// onMyActivityResult with these request codes.
		activityResultLauncherMap.put(AppUtil.REQUEST_BATTERY_MEMORY_LIST, getActivityResultLauncher(AppUtil.REQUEST_BATTERY_MEMORY_LIST));
		activityResultLauncherMap.put(AppUtil.REQUEST_BATTERY_PROFILE_CONFIRM, getActivityResultLauncher(AppUtil.REQUEST_BATTERY_PROFILE_CONFIRM));
		activityResultLauncherMap.put(AppUtil.REQUEST_BATTERY_PROFILE_LIST, getActivityResultLauncher(AppUtil.REQUEST_BATTERY_PROFILE_LIST));
		activityResultLauncherMap.put(AppUtil.REQUEST_BATTERY_THRESHOLD_LIST, getActivityResultLauncher(AppUtil.REQUEST_BATTERY_THRESHOLD_LIST));
	}

	@Override
	public void onResume() {
		super.onResume();

		// Rereading on each resume picks up changes made in the settings screen opened from the
		// footer.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		settingsImport = preferences.getBoolean("FunctionBatterySettingsImport", false);
		settingsPanning = preferences.getBoolean("FunctionBatterySettingsPanning", true);

		// Location updates need Google Play services. Without them the manager is dropped, and
		// records are created with an empty gps field unless a fix is already held.
		if (AppUtil.isGooglePlayServicesAvailable(this, false)) {
			if (debug > 2)
				Log.v("HOGE", "isGooglePlayServicesAvailable is true");
			if (mLocationUpdateManager == null) {
				mLocationUpdateManager = new LocationUpdateManager(this, BatteryActivity.this);
			}
			mLocationUpdateManager.startLocationUpdates();
		} else {
			mLocationUpdateManager = null;
			if (debug > 2)
				Log.v("HOGE", "isGooglePlayServicesAvailable is false");
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Stops updates while paused; onResume starts them again.
		if (mLocationUpdateManager != null) {
			mLocationUpdateManager.stopLocationUpdates();
		}
	}

	@Override
	protected boolean initActionBar() {
		// Shows the back arrow in the custom bar. The activity is passed as listener, and a
		// TASK_MODE_BACK_FROM_ACTION_BAR event is routed to onHomeClicked.
		AppUtil.initActionBar(this, getResources().getString(R.string.home_title), this)
				.getCustomView().findViewById(R.id.ActionBarBackImageView).setVisibility(View.VISIBLE);
		return true;
	}



    // [Methods]
    /**
     * 画面を初期化します。
     *
     */
    @Override
    protected boolean initView()
    {
        // Binds the views after the superclass setup, blanks every profile and guide field, and
        // attaches the button, selector, footer and expand handlers.
        super.initView();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Installation id sent with every analytics event.
        app_uuid = preferences.getString("PREF_APP_UUID", "");

        // Starts with the function pane shown and the guide pane hidden; the guide button swaps
        // them.
        findViewById(R.id.FunctionScrollView).setVisibility(View.VISIBLE);
        findViewById(R.id.BatteryGuideScrollView).setVisibility(View.GONE);

        findViewById(R.id.BatteryGuideProfileLinearLayout).setVisibility(View.VISIBLE);
        findViewById(R.id.BatteryGuideNextBatteryLinearLayout).setVisibility(View.GONE);
        findViewById(R.id.BatteryGuideRecordedBatteryLinearLayout).setVisibility(View.VISIBLE);

        this.memoryNameTextView = (TextView) findViewById(R.id.MemoryNameTextView);
        findViewById(R.id.GroupImageView).setVisibility(View.INVISIBLE);

        findViewById(R.id.DeviceDataListLinearLayout).setVisibility(View.GONE);
        this.deviceSignalStrengthImageView = (ImageView) findViewById(R.id.DeviceSignalStrengthImageView);
        this.deviceTitleTextView = (TextView) findViewById(R.id.DeviceTitleTextView);
        this.deviceBatteryStrengthImageView = (ImageView) findViewById(R.id.DeviceBatteryStrengthImageView);
        this.deviceSegmentFlowLayout = (FlowLayout) findViewById(R.id.DeviceSegmentFlowLayout);
        // Without a device entry the signal, title and battery icons stay blank. Otherwise spacer
        // images hold their place until the first reading or status refresh sets them.
        if (this.deviceEntry == null)
        {
            this.deviceSignalStrengthImageView.setVisibility(View.INVISIBLE);
            this.deviceTitleTextView.setText("");
            this.deviceBatteryStrengthImageView.setVisibility(View.INVISIBLE);
        }
        else
        {
            this.deviceSignalStrengthImageView.setImageResource(R.drawable.spacer_32_32);
            this.deviceTitleTextView.setText(this.deviceEntry.value);
            this.deviceBatteryStrengthImageView.setImageResource(R.drawable.spacer_32_32);
        }

        View view = null;

        // Each box is prepared the same way by initBatteryDataBox; only the default unit caption
        // differs.
        view = findViewById(R.id.BatteryData1Box);
        this.initBatteryDataBox(view);
        this.dataLinearLayout1 = view.findViewById(R.id.DataLinearLayout);
        this.dataValueTextView1 = (TextView) view.findViewById(R.id.DataValueTextView);
        this.dataUnitTextView1 = (TextView) view.findViewById(R.id.DataUnitTextView);
        this.dataUnitTextView1.setText("Ω");

        view = findViewById(R.id.BatteryData2Box);
        this.initBatteryDataBox(view);
        this.dataLinearLayout2 = view.findViewById(R.id.DataLinearLayout);
        this.dataValueTextView2 = (TextView) view.findViewById(R.id.DataValueTextView);
        this.dataUnitTextView2 = (TextView) view.findViewById(R.id.DataUnitTextView);
        this.dataUnitTextView2.setText("V");

        view = findViewById(R.id.BatteryData3Box);
        this.initBatteryDataBox(view);
        this.dataLinearLayout3 = view.findViewById(R.id.DataLinearLayout);
        this.dataValueTextView3 = (TextView) view.findViewById(R.id.DataValueTextView);
        this.dataUnitTextView3 = (TextView) view.findViewById(R.id.DataUnitTextView);
        this.dataUnitTextView3.setText("");

        view = findViewById(R.id.BatteryData4Box);
        this.initBatteryDataBox(view);
        this.dataLinearLayout4 = view.findViewById(R.id.DataLinearLayout);
        this.dataValueTextView4 = (TextView) view.findViewById(R.id.DataValueTextView);
        this.dataUnitTextView4 = (TextView) view.findViewById(R.id.DataUnitTextView);
        this.dataUnitTextView4.setText("");
        // From here box four's unit is written into its mode text view, whose background
        // initBatteryDataBox removed.
        this.dataUnitTextView4 = (TextView) view.findViewById(R.id.DataModeTextView);

        view = findViewById(R.id.BatteryData5Box);
        this.initBatteryDataBox(view);
        this.dataLinearLayout5 = view.findViewById(R.id.DataLinearLayout);
        this.dataValueTextView5 = (TextView) view.findViewById(R.id.DataValueTextView);
        this.dataUnitTextView5 = (TextView) view.findViewById(R.id.DataUnitTextView);
        this.dataUnitTextView5.setText("");
        this.dataUnitTextView5 = (TextView) view.findViewById(R.id.DataModeTextView);
        // The battery number box is shown only for later models.
        if(isFormerModel){
            view.setVisibility(View.GONE);
        }else{
            view.setVisibility(View.VISIBLE);
        }

        findViewById(R.id.BatteryProfileNumberSelectorLinearLayout).setClickable(true);
        // Lists the profiles found by the last :PROFILE:TABLE:CHECK?. The guide start button is
        // disabled while the selector is open and is re-enabled by the selection result, a cancel,
        // or the end of the profile read.
        findViewById(R.id.BatteryProfileNumberSelectorLinearLayout).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                String title = BatteryActivity.this.getResources().getString(R.string.function_battery_profile_table_no);
                List<KeyValueEntry> items = new ArrayList<>();
                for (int i = 0; i < BatteryActivity.this.existProfileList.size(); i++) {
                    String profileNo = BatteryActivity.this.existProfileList.get(i).key;
                    items.add(new KeyValueEntry(profileNo, profileNo));
                }
                SelectorDialogFragment dialog;
                // With no known profile, nothing opens.
                if (items.size() > 0) {
                    batteryGuideActionLinearLayout.setEnabled(false);
                    dialog = SelectorDialogFragment.newInstance(title, "SELECTOR_MODE_SINGLE", "profile", items);
                    dialog.show(BatteryActivity.this.getSupportFragmentManager(), "SelectorDialogFragment");
                }
            }
        });


        this.batteryNextBatteryNumberTextView = (TextView) findViewById(R.id.BatteryNextBatteryNumberTextView);
        this.batteryNextMemoryNumberTextView = (TextView) findViewById(R.id.BatteryNextMemoryNumberTextView);
        this.batteryNextMemoryUnitTextView = (TextView) findViewById(R.id.BatteryNextMemoryUnitTextView);

        batteryNextBatteryNumberTextView.setText("");
        batteryNextMemoryNumberTextView.setText("");
        batteryNextMemoryUnitTextView.setText("");

        this.batteryProfileNumberSelectorTextView = (TextView) findViewById(R.id.BatteryProfileNumberSelectorTextView);
        this.batteryProfileNumberSelectorTextView.setText("");
        // Tags start as empty strings because the guide start check compares the tag with an empty
        // string.
        this.batteryProfileNumberSelectorTextView.setTag("");
        this.batteryProfileNumberTextView = (TextView) findViewById(R.id.BatteryProfileNumberTextView);
        this.batteryProfileNumberTextView.setText("");
        this.batteryProfileNumberTextView.setTag("");

        this.batteryProfileLocationInfoTextView = (TextView) findViewById(R.id.BatteryProfileLocationInfoTextView);
        this.batteryProfileDeviceInfoTextView = (TextView) findViewById(R.id.BatteryProfileDeviceInfoTextView);

        this.batteryProfileBatteryNumberStartTextView = (TextView) findViewById(R.id.BatteryProfileBatteryNumberStartTextView);
        this.batteryProfileBatteryNumberEndTextView = (TextView) findViewById(R.id.BatteryProfileBatteryNumberEndTextView);
        this.batteryProfileMemoryUnitTextView = (TextView) findViewById(R.id.BatteryProfileMemoryUnitTextView);
        this.batteryProfileMemoryNumberStartTextView = (TextView) findViewById(R.id.BatteryProfileMemoryNumberStartTextView);
        this.batteryProfileMemoryNumberEndTextView = (TextView) findViewById(R.id.BatteryProfileMemoryNumberEndTextView);

        batteryProfileLocationInfoTextView.setText("");
        batteryProfileDeviceInfoTextView.setText("");

        batteryProfileBatteryNumberStartTextView.setText("");
        batteryProfileBatteryNumberEndTextView.setText("");
        batteryProfileMemoryUnitTextView.setText("");
        batteryProfileMemoryNumberStartTextView.setText("");
        batteryProfileMemoryNumberEndTextView.setText("");

        this.batteryProfileBatteryNumberSuffixTextView = (TextView) findViewById(R.id.BatteryProfileBatteryNumberSuffixTextView);
        this.batteryProfileMemoryNumberSuffixTextView = (TextView) findViewById(R.id.BatteryProfileMemoryNumberSuffixTextView);

        batteryProfileBatteryNumberSuffixTextView.setText("");
        batteryProfileMemoryNumberSuffixTextView.setText("");

        this.batteryGuideActionLinearLayout = findViewById(R.id.BatteryGuideActionLinearLayout);
        this.batteryGuideActionLinearLayout.setTag("");
        // Works as a toggle. While the tag says guide_starting, a press stops the guide; otherwise
        // it needs a chosen profile and then asks for confirmation.
        this.batteryGuideActionLinearLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if ("guide_starting".equals(BatteryActivity.this.batteryGuideActionLinearLayout.getTag()))
                {
                    BatteryActivity.this.stopGuide();
                }
                else
                {
                    // check Profile
                    if("".equals(BatteryActivity.this.batteryProfileNumberTextView.getTag())) {
                        FenvaDorAndroidUtil.showAlertDialog(BatteryActivity.this
                                , null
                                , BatteryActivity.this.getString(R.string.function_battery_guide_start_no_profile_dialog_message));
                    } else {
                        BatteryActivity.this.prepareGuide();
                    }
                }
            }
        });
        // Hidden until the guide pane is opened from the guide button.
        this.batteryGuideActionLinearLayout.setVisibility(View.GONE);
        this.batteryGuideActionImageView = (ImageView) findViewById(R.id.BatteryGuideActionImageView);
        this.batteryGuideActionTextView = (TextView) findViewById(R.id.BatteryGuideActionTextView);
        this.batteryGuideLinearLayout = findViewById(R.id.BatteryGuideLinearLayout);
        // Former models get no guide: the pane is disabled and gets no click handler.
        if(isFormerModel){
            this.batteryGuideLinearLayout.setEnabled(false);
        }else{
            this.batteryGuideLinearLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    //firebase analytics
                    if(deviceEntry.optionMap.get("model") != null && deviceEntry.optionMap.get("serial") != null){
                        String model = deviceEntry.optionMap.get("model").toString();
                        String serialNo = deviceEntry.optionMap.get("serial").toString();
                        AppUtil.logFirebaseEventNew(mFirebaseAnalytics,"select_content",model,serialNo,app_uuid,"Battery","GuideTap","");
                    }

                    // With type guide, the table check only refreshes existProfileList for the
                    // selector, and its reply resumes polling.
                    profileTableCheckType = "guide";
                    bleManager.getDriver().setCommand(":PROFILE:TABLE:CHECK?\r\n");

                    // Switches to the guide layout: the function pane, the expand button and the
                    // measure button are hidden, and the guide pane and its start button are
                    // shown.
                    findViewById(R.id.FunctionScrollView).setVisibility(View.GONE);
                    findViewById(R.id.ExpandImageButton).setVisibility(View.GONE);
                    findViewById(R.id.BatteryGuideScrollView).setVisibility(View.VISIBLE);
                    findViewById(R.id.BatteryGuideActionLinearLayout).setVisibility(View.VISIBLE);
                    findViewById(R.id.BatteryGuideLinearLayout).setVisibility(View.GONE);
                    findViewById(R.id.BatteryActionLinearLayout).setVisibility(View.GONE);
                }
            });
        }


        this.batteryViewSwitcher = (ViewSwitcher) findViewById(R.id.BatteryViewSwitcher);
        this.batteryActionImageView = (ImageView) findViewById(R.id.BatteryActionImageView);
        this.batteryActionTextView = (TextView) findViewById(R.id.BatteryActionTextView);
        this.batteryActionLinearLayout = findViewById(R.id.BatteryActionLinearLayout);
        // Behaviour by status: 0 does nothing, 1 starts recording, 2 asks to stop with referrer
        // stop. Status 3 also does nothing.
        this.batteryActionLinearLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (BatteryActivity.this.viewStatus == 0)
                {
                }
                else if (BatteryActivity.this.viewStatus == 1)
                {
                    BatteryActivity.this.startMeasurement();
                }
                else if (BatteryActivity.this.viewStatus == 2)
                {
                    BatteryActivity.this.showMeasurementStopConfirmDialog("stop");
                }
            }
        });

        // Each footer item passes its tag to onMenuSelected.
        this.initFooterMenu(R.id.FunctionBatteryMeasureFrameLayout, "measure");
        this.initFooterMenu(R.id.FunctionBatteryRecordDataFrameLayout, "record_data");
        this.initFooterMenu(R.id.FunctionBatteryMaintenanceFrameLayout, "maintenance");
        this.initFooterMenu(R.id.FunctionBatterySettingsFrameLayout, "settings");

        // Applies whatever viewStatus holds now, including a status taken from the launching
        // intent.
        this.initViewStatus(this.viewStatus);

        this.expandImageButton = (ImageButton) findViewById(R.id.ExpandImageButton);
        // Acts on touch down and returns true for every event, so the button never receives a
        // click.
        this.expandImageButton.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    // cycle the guide status 1 -> 2 -> 3 -> 1
                    int guideStatus = BatteryActivity.this.guideStatus;
                    switch (guideStatus)
                    {
                        case 1:
                        {
                            BatteryActivity.this.setGuideStatus(2);
                            break;
                        }
                        case 2:
                        {
                            BatteryActivity.this.setGuideStatus(3);
                            break;
                        }
                        case 3:
                        {
                            BatteryActivity.this.setGuideStatus(1);
                            break;
                        }
                        default:
                            break;
                    }
                }
                return true;
            }
        });

        return true;
    }

    /**
     * データ表示欄を初期化します。
     *
     */
    private void initBatteryDataBox(View view)
    {
        // Hides the checkbox, the mode icon and the function icon and removes the mode text
        // background, leaving only the value and unit captions.
        view.findViewById(R.id.DataCheckBox).setVisibility(View.INVISIBLE);
        view.findViewById(R.id.DataModeImageView).setVisibility(View.GONE);
        view.findViewById(R.id.DataModeTextView).setBackground(null);
        view.findViewById(R.id.DataFunctionImageView).setVisibility(View.GONE);
    }

    /**
     * do prepare to start guide.
     *
     */
    protected void prepareGuide()
    {
        // The confirm dialog always shows its date field. The cloud upload checkbox appears only
        // when a cloud token is stored. The dialog's result returns as TASK_MODE_CONFIRM_COMPLETED
        // with type guide, which calls startGuide.
        boolean yyyymmddHhmiss_visibility = true;
        boolean isCloudUploadCheckboxVisible = FenvaDorUtil.isNullOrNone(CloudUtil.getToken(this)) == false;

        CloudUploadConfirmDialogFragment dialog = CloudUploadConfirmDialogFragment.newInstance(
                null,
                "guide",
                this.getString(R.string.function_battery_guide_start_dialog_message),
                isCloudUploadCheckboxVisible,
                yyyymmddHhmiss_visibility
        );
        // Relabels the OK button as start by adding it to the fragment arguments after creation.
        dialog.getArguments().putInt("ok", R.string.function_battery_guide_start_button_start);
        dialog.show(this.getSupportFragmentManager(), "CloudUploadConfirmDialogFragment");

        //firebase analytics
        if(deviceEntry.optionMap.get("model") != null && deviceEntry.optionMap.get("serial") != null){
            String model = deviceEntry.optionMap.get("model").toString();
            String serialNo = deviceEntry.optionMap.get("serial").toString();
            AppUtil.logFirebaseEventNew(this.mFirebaseAnalytics,"select_content",model,serialNo,app_uuid,"Battery","GuideStart","");
        }
    }

    /**
     * 計測ガイドを始めます。
     *
     */
    protected void startGuide()
    {
        // Passes the device address and false to the BLE service's clear-command setting before
        // the run. stopGuide and the guide end later call the single-argument form with true.
        this.bleManager.getGennectCrossBleService().setClearCommandEntry((String) this.deviceEntry.optionMap.get("address"), false);
        // This tag marks a running guide. The action button and the channel-setup reply both check
        // it.
        this.batteryGuideActionLinearLayout.setTag("guide_starting");
        this.batteryGuideActionLinearLayout.setBackgroundResource(R.drawable.custom_btn_black_pearl);
        this.batteryGuideActionImageView.setImageResource(R.drawable.stop_sp_icon);
        this.batteryGuideActionTextView.setText(R.string.function_battery_guide_action_button_stop);
        findViewById(R.id.FunctionScrollView).setVisibility(View.VISIBLE);
        findViewById(R.id.ExpandImageButton).setVisibility(View.VISIBLE);

        findViewById(R.id.BatteryGuideProfileNumberSelectorTextView).setVisibility(View.GONE);
        findViewById(R.id.BatteryProfileNumberSelectorLinearLayout).setVisibility(View.GONE);
        findViewById(R.id.BatteryProfileNumberTextView).setVisibility(View.VISIBLE);
        findViewById(R.id.BatteryGuideNextBatteryLinearLayout).setVisibility(View.VISIBLE);
                this.batteryProfileBatteryNumberSuffixTextView.setVisibility(View.VISIBLE);
                this.batteryProfileMemoryNumberSuffixTextView.setVisibility(View.VISIBLE);

        TextView recordedBatteryNumberLabelTextView = (TextView) findViewById(R.id.BatteryGuideRecordedBatteryTextView);
        recordedBatteryNumberLabelTextView.setText(R.string.function_battery_guide_recorded_battery_number_label);

        // Status 3 detaches all footer handlers and hides both options items. The button stays
        // disabled until :GUIDE:START returns OK.
        this.initViewStatus(3);
        this.batteryGuideActionLinearLayout.setEnabled(false);
        // Starts the chain :MEAS:AUTO 1, then :BLE:SET:QMEAS with the later channel list, then
        // :GUIDE:START with the chosen profile number.
        bleManager.getDriver().setCommand(":MEAS:AUTO 1\r\n");
    }

    /////////////////////////////////////////////////////////////////////////////////////////

    // ガイド実行中コマンド受領確認
    protected void startCheckGuide()
    {
        // Polls every 5 seconds. Each tick sends :GUIDE? while the driver's queued command is
        // still the :GUIDE:IN:PROGRESS marker, then schedules the next tick. The loop ends once
        // another command replaces the marker, the activity is finishing, or there is no manager.
        mHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (isFinishing())
                {
                    return;
                }

                if (bleManager == null)
                {
                    return;
                }

                if (debug > 2)
                {
                    Log.v("HOGE", "startCheckGuide " + bleManager.getDriver().getCommand());
                }

                if (!":GUIDE:IN:PROGRESS".equals(bleManager.getDriver().getCommand()))
                {
                    return;
                }

                // Sent with sendCommand. The check above depends on getCommand still returning the
                // marker at the next tick.
                bleManager.getDriver().sendCommand(":GUIDE?\r\n", true);

                startCheckGuide();
            }
        }, 5 * 1000);
    }

    // ガイド終了
    protected void stopGuide()
    {
        // Reads the end battery number stored as an Integer tag when the profile record was
        // parsed. The dialog shows it beside the next battery number.
        final int profileBatteryNumberSuffix = (Integer) batteryProfileBatteryNumberSuffixTextView.getTag();

        bleManager.getGennectCrossBleService().setClearCommandEntry(true);

        String nextBatteryNumber = batteryNextBatteryNumberTextView.getText().toString();
        String newBatteryNumber = String.valueOf(profileBatteryNumberSuffix);

        new AlertDialog.Builder(this).setTitle(R.string.function_battery_guide_stop_dialog_title).setMessage(getString(R.string.function_battery_guide_stop_dialog_message, nextBatteryNumber, newBatteryNumber)).setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                batteryGuideActionLinearLayout.setEnabled(false);
                batteryGuideActionLinearLayout.setTag("");

                // Only a run with readings is saved. The list is then cleared, so the :GUIDE?
                // handler does not save the same readings again.
                if (dataList.size() != 0)
                {
                    // データ保存
                    boolean b = saveData();

                    // Firebase
                    if (b)
                    {
                        if(deviceEntry.optionMap.get("model") != null && deviceEntry.optionMap.get("serial") != null) {
                            String model = deviceEntry.optionMap.get("model").toString();
                            String serial = deviceEntry.optionMap.get("serial").toString();
                            AppUtil.logFirebaseEventNew(
                                    mFirebaseAnalytics,
                                    "select_content",
                                    model, serial,
                                    app_uuid,
                                    "Battery",
                                    "GuideStop",
                                    ""
                            );

                            GuideUploadFlag = true;
                        }
                    }

                    dataList.clear();
                }

                // The stop command is both queued and sent at once; its reply empties the queue
                // and opens the data list.
                bleManager.getDriver().setCommand(":GUIDE:STOP\r\n");
                bleManager.getDriver().sendCommand(":GUIDE:STOP\r\n", true);

                // Fallback after 10 seconds: if the activity is still open and not already
                // leaving, it opens the data list for a saved record and then finishes either way.
                mHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(!isFinishing() && !isClosing) {
                            if (!FenvaDorUtil.isNullOrNone(measurementData.getMeasurementId())) {
                                Intent intent = new Intent(getApplicationContext(), DataListActivity.class);
                                intent.putExtra("EXTRA_REFERRER", "function_battery");

                                if (measurementData != null) {
                                    intent.putExtra("EXTRA_MEASUREMENT_ID", measurementData.getMeasurementId());
                                }

                                startActivity(intent);
                            }

                            finish();
                        }
                    }
                }, 10 * 1000);
            }
        }).setNegativeButton(R.string.common_cancel, null).show();
    }

    // 測定開始
    protected void startMeasurement()
    {
        // Needs unitName, which the :BLE:QMEAS? 4 reply or the readings set. Without it the press
        // does nothing.
        if (unitName != null)
        {
            batteryActionLinearLayout.setEnabled(false);

            // Switches to recording status first. The button stays disabled and reads in progress
            // until the channel-setup reply re-enables it as stop.
            initViewStatus(2);

            // メッセージを表示する
            FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.common_in_preparing_please_wait));

            batteryActionLinearLayout.setEnabled(false);
            batteryActionTextView.setText(R.string.common_in_progress);

            // ガイド測定を無効化
            batteryGuideLinearLayout.setEnabled(false);

            // QMeasの状態に関わらず、:MEM?を送信
            bleManager.getDriver().setCommand(":MEM?\r\n");

            // Firebase
            if(deviceEntry.optionMap.get("model") != null && deviceEntry.optionMap.get("serial") != null) {
                String model = deviceEntry.optionMap.get("model").toString();
                String serial = deviceEntry.optionMap.get("serial").toString();
                AppUtil.logFirebaseEventNew(
                        mFirebaseAnalytics,
                        "select_content",
                        model, serial,
                        app_uuid,
                        "Battery",
                        "StartMeasure",
                        ""
                );
            }
        }
    }

    // ガイド状態に応じて表示を切り替える
    protected void setGuideStatus(int value)
    {
        // Stores the layout mode and applies it. A value other than 1 to 3 is stored without
        // changing the layout.
        guideStatus = value;

        switch (guideStatus)
        {
            case 1:

                findViewById(R.id.FunctionScrollView).setVisibility(View.VISIBLE);
                findViewById(R.id.BatteryGuideScrollView).setVisibility(View.VISIBLE);
                expandImageButton.setImageResource(R.drawable.abc_ic_ab_up_holo_light);

                break;

            case 2:

                findViewById(R.id.FunctionScrollView).setVisibility(View.GONE);
                findViewById(R.id.BatteryGuideScrollView).setVisibility(View.VISIBLE);
                expandImageButton.setImageResource(R.drawable.abc_ic_ab_down_holo_light);

                break;

            case 3:

                findViewById(R.id.FunctionScrollView).setVisibility(View.VISIBLE);
                findViewById(R.id.BatteryGuideScrollView).setVisibility(View.GONE);
                expandImageButton.setImageResource(R.drawable.abc_ic_ab_up_holo_light);

                break;
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////

    //ツールバー
    @Override
    protected boolean onHomeClicked()
    {
        if (debug > 2)
        {
            Log.v("HOGE", "onHomeClicked() : " + viewStatus);
        }

        // Recording asks to stop with referrer home, and that referrer later sends stopMeasurement
        // to the data list after 10 seconds. A running guide goes through the stop dialog, and
        // other states close at once.
        if (viewStatus == 2)
        {
            // 測定中（終了確認）
            showMeasurementStopConfirmDialog("home");
        } else if (viewStatus == 3)
        {
            // ガイド測定（ガイド測定終了）
            stopGuide();
        } else
        {
            finish();
        }

        return true;
    }

    private void showMeasurementStopConfirmDialog(String referrer)
    {
        // The upload checkbox is offered only when a cloud token is stored. The dialog returns
        // TASK_MODE_CONFIRM_COMPLETED with the referrer as URI, and that value is passed to
        // stopMeasurement.
        String token = CloudUtil.getToken(this);

        boolean hasToken = false;

        if (!FenvaDorUtil.isNullOrNone(token))
        {
            hasToken = true;
        }

        CloudUploadConfirmDialogFragment.newInstance(getString(R.string.common_confirm), referrer, getString(R.string.function_measure_stop_confirm_dialog_message), hasToken, true).show(getSupportFragmentManager(), "CloudUploadConfirmDialogFragment");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
            // BACK
            case KeyEvent.KEYCODE_BACK:
                // Back while recording or guiding opens the same dialogs as the home button and
                // returns false without calling super, so the default back handling does not run.
                if (viewStatus == 2)
                {
                    // 測定中（終了確認）
                    showMeasurementStopConfirmDialog("back");
                    return false;
                } else if (viewStatus == 3)
                {
                    // ガイド測定（ガイド測定終了）
                    stopGuide();
                    return false;
                }
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    // 測定終了
    protected void stopMeasurement(String stopReferrer)
    {
        if (debug > 1)
        {
            Log.v("HOGE", "stopMeasurement(" + stopReferrer + ") : " + viewStatus);
        }

        // The referrer is kept for the :MEAS:AUTO reply, which leaves the screen for home and
        // back.
        stopType = stopReferrer;

        batteryActionLinearLayout.setEnabled(false);

        // 測定停止
        bleManager.getDriver().setCommand(":BLE:SET:QMEAS 0\r\n");

        // Data is saved at once, before the device confirms the stop. A successful save shows a
        // toast naming the measurement's function.
        if (dataList.size() != 0)
        {
            // データ保存
            boolean b = saveData();

            if (b)
            {
                if(deviceEntry.optionMap.get("model") != null && deviceEntry.optionMap.get("serial") != null) {
                    String model = deviceEntry.optionMap.get("model").toString();
                    String serial = deviceEntry.optionMap.get("serial").toString();
                    AppUtil.logFirebaseEventNew(
                            mFirebaseAnalytics,
                            "select_content",
                            model, serial,
                            app_uuid,
                            "Battery",
                            "Complete",
                            ""
                    );

                }

                FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.common_measurement_data_saved, measurementData.getFunctionName()));
            }
            else
            {
                FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.common_data_save_failed));
            }
        }

        // Leaves for the data list after 10 seconds for home, back and memory stops, and for stop
        // when readings exist. A stop without readings stays on the screen, and the :BLE:SET:QMEAS
        // 0 reply returns it to ready.
        if(
            "memory".equals(stopReferrer)
            ||
            ("stop".equals(stopReferrer) && dataList.size() > 0)
            ||
            "back".equals(stopReferrer)
            ||
            "home".equals(stopReferrer)
        )
        {
            // データ一覧へ
            mHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // Skipped if the activity already finished or openDataListActivity has already
                    // started leaving.
                    if(!isFinishing() && !isClosing) {
                        if (!FenvaDorUtil.isNullOrNone(measurementData.getMeasurementId())) {
                            Intent intent = new Intent(getApplicationContext(), DataListActivity.class);
                            intent.putExtra("EXTRA_REFERRER", "function_battery");

                            if (measurementData != null) {
                                intent.putExtra("EXTRA_MEASUREMENT_ID", measurementData.getMeasurementId());
                            }

                            startActivity(intent);
                        }

                        finish();
                    }
                }
            }, 10 * 1000);
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////

    protected boolean onMenuSelected(String menu)
    {
        // While recording only measure and record_data pass; during a guide nothing passes.
        // Returns false for a refused or unknown menu and true otherwise.
        if(viewStatus == 2)  // 測定中
        {
            if(
                    !"measure".equals(menu)
                    &&
                    !"record_data".equals(menu)
            )
            {
                // 測定, データ一覧以外はNG
                return false;
            }
        }
        else if(viewStatus == 3)  // ガイド測定中
        {
            return false;
        }

        if("measure".equals(menu))
        {
            // 測定
            batteryViewSwitcher.setDisplayedChild(0);
            // Reapplies the status so the header rows and icons match the measure view again.
            initViewStatus(viewStatus);
        }
        else if("record_data".equals(menu))
        {
            // 記録データ表示
            if(dataList.size() == 0)
            {
                return false;
            }

            findViewById(R.id.DataTitleLinearLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.DataUnitLinearLayout).setVisibility(View.VISIBLE);

            batteryViewSwitcher.setDisplayedChild(1);
        }
        else if("maintenance".equals(menu))
        {
            // メンテナンス サブメニュー

            if(viewStatus == 2)
            {
                // 測定中の場合、メインメニュー以外は動作しない
                return false;
            }

            try
            {
                List<KeyValueEntry> dpmFunctionList = new ArrayList<>();

                // Online with a known unit, the full list is read from resources, with the profile
                // item left out for former models. Otherwise the offline list is used. A failure
                // to build the menu is ignored.
                if(viewStatus != 0 && unitName != null)
                {
                    // ローカルのStrings.xmlからリスト生成（設定あり）
                    List<KeyValueEntry> list = KeyValueEntry.getList(this, "function_battery_maintenance");

                    if(isFormerModel)
                    {
                        for(int i = 0; i < list.size(); i++)
                        {
                            KeyValueEntry entry = list.get(i);

                            // PROFILE は表示しない（旧機種）
                            if(!"profile".equals(entry.key))
                            {
                                dpmFunctionList.add(entry);
                            }
                        }
                    }
                    else
                    {
                        // 全メニュー機能を追加する
                        dpmFunctionList.addAll(list);
                    }
                }
                else
                {
                    // ローカルのStrings.xmlからリスト生成（設定なし）
                    dpmFunctionList.addAll(KeyValueEntry.getList(this, "function_battery_maintenance_offline"));
                }

                // サブメニュー開始
                SelectorDialogFragment.newInstance(getResources().getString(R.string.function_battery_maintenance), "SELECTOR_MODE_ITEMS", "function_battery_maintenance", dpmFunctionList, true).show(getSupportFragmentManager(), "SelectorDialogFragment");
            }
            catch (Exception e)
            {
                // メニューを表示できない場合は何もしない
            }
        }
        else if("settings".equals(menu))
        {
            // 各種設定
            startActivity(new Intent(getApplicationContext(), BatterySettingsActivity.class));
        }
        else if("threshold".equals(menu))
        {
            try
            {
                List<KeyValueEntry> dpmFunctionList;

                if(viewStatus != 0 && unitName != null)
                {
                    // ローカルのStrings.xmlからリスト生成（設定あり）
                    dpmFunctionList = KeyValueEntry.getList(this, "function_battery_maintenance_threshold");
                }
                else
                {
                    // ローカルのStrings.xmlからリスト生成（設定なし）
                    dpmFunctionList = KeyValueEntry.getList(this, "function_battery_maintenance_threshold_offline");
                }

                // サブメニュー開始
                SelectorDialogFragment.newInstance(getResources().getString(R.string.function_battery_maintenance_menu_threshold), "SELECTOR_MODE_ITEMS", "function_battery_maintenance_threshold", dpmFunctionList, true).show(getSupportFragmentManager(), "SelectorDialogFragment");
            }
            catch (Exception e)
            {
                // メニューを表示できない場合は何もしない
            }
        }
        else if("profile".equals(menu))
        {
            // プロファイル選択

            if(batteryGuideLinearLayout.getVisibility() != View.VISIBLE) {

                // 下記のデバイス一覧表示は消す
                findViewById(R.id.FunctionScrollView).setVisibility(View.VISIBLE);
                // Runs only while the guide button pane is hidden. It restores the function pane,
                // hides the guide layout, and blanks every profile field and tag, so a stale
                // profile cannot start a guide.
                findViewById(R.id.ExpandImageButton).setVisibility(View.GONE);

                // ガイド測定　項目非表示
                findViewById(R.id.BatteryGuideScrollView).setVisibility(View.GONE);
                findViewById(R.id.BatteryGuideActionLinearLayout).setVisibility(View.GONE);

                // The measure and guide buttons reappear only when a device is online.
                if(viewStatus != 0)
                {
                    // ガイド測定　開始ボタン表示
                    findViewById(R.id.BatteryGuideLinearLayout).setVisibility(View.VISIBLE);

                    // 測定　開始ボタン表示
                    findViewById(R.id.BatteryActionLinearLayout).setVisibility(View.VISIBLE);
                }

                // GuideStartボタン
                batteryGuideActionLinearLayout.setTag("");

                // セレクターを一度クリアする
                TextView selectorTextView = (TextView)findViewById(R.id.BatteryProfileNumberSelectorTextView);
                // An empty tag makes the guide start button ask for a new profile choice.
                selectorTextView.setText("");
                selectorTextView.setTag("");

                // プロファイルの古い情報を一度クリアする
                TextView numberTextView = (TextView)findViewById(R.id.BatteryProfileNumberTextView);
                numberTextView.setText("");
                numberTextView.setTag("");

                batteryProfileLocationInfoTextView.setText("");

                batteryProfileDeviceInfoTextView.setText("");

                batteryProfileBatteryNumberStartTextView.setText("");
                batteryProfileBatteryNumberEndTextView.setText("");

                batteryProfileMemoryUnitTextView.setText("");

                batteryProfileMemoryNumberStartTextView.setText("");
                batteryProfileMemoryNumberEndTextView.setText("");
            }

            // Online with a unit, the full profile submenu is shown, otherwise the offline one. A
            // failure to build it is ignored.
            try
            {
                List<KeyValueEntry> dpmFunctionList;

                if(viewStatus != 0 && unitName != null)
                {
                    // ローカルのStrings.xmlからリスト生成（設定あり）
                    dpmFunctionList = KeyValueEntry.getList(this, "function_battery_maintenance_profile");
                }
                else
                {
                    // ローカルのStrings.xmlからリスト生成（設定なし）
                    dpmFunctionList = KeyValueEntry.getList(this, "function_battery_maintenance_profile_offline");
                }

                // サブメニュー開始
                SelectorDialogFragment.newInstance(getResources().getString(R.string.function_battery_maintenance_menu_profile), "SELECTOR_MODE_ITEMS", "function_battery_maintenance_profile", dpmFunctionList, true).show(getSupportFragmentManager(), "SelectorDialogFragment");
            }
            catch (Exception e)
            {
                // メニューを表示できない場合は何もしない
            }
        }
        else if("time".equals(menu))
        {
            // 時刻設定

            showTimeSettingsConfirmDialog();
        }
        else if("threshold_new".equals(menu))
        {
            // Creates an empty threshold record for this device, without storing it in the
            // database here, and opens the threshold list with it.
            String model_array[] = new String[1];
            String serial_array[] = new String[1];
            String instrument_array[] = new String[1];

            if (deviceEntry != null)
            {
                model_array[0] = (String) deviceEntry.optionMap.get("model");
                serial_array[0] = (String) deviceEntry.optionMap.get("serial");
                instrument_array[0] = (String) deviceEntry.optionMap.get("instrument");
            }

            Map<String, String> dataMap = AppUtil.createBatteryDataMap("battery_thresh", "", model_array, serial_array, instrument_array);
            MeasurementDataManager dataManager = MeasurementDataManager.createMeasurementDataManager(this);
            MeasurementData data = new MeasurementData(dataManager, dataMap);
            openBatteryThresholdListActivity(data);
        }
        else if ("threshold_edit".equals(menu))
        {
            // テーブルより選択
            openBatteryThresholdListActivity(null);
        }
        else if ("threshold_import".equals(menu))
        {
            // Reads which threshold tables exist. The reply starts the table-by-table import shown
            // in the progress dialog.
            bleManager.getDriver().setCommand(":COMP:TABLE:CHECK?\r\n");

            showThresholdImportProgressDialog();
        }
        else if("memory".equals(menu))
        {
            // メモリ取り込み・消去

            memCheckType = menu;
            // Memory check with type memory. Its reply opens the memory list screen with the
            // 12-character map.
            bleManager.getDriver().setCommand(":MEM:CHECK?\r\n");
        }
        else if("profile_new".equals(menu))
        {
            // プロファイル新規作成

            String model_array[] = new String[1];
            String serial_array[] = new String[1];
            String instrument_array[] = new String[1];

            if (deviceEntry != null)
            {
                model_array[0] = (String) deviceEntry.optionMap.get("model");
                serial_array[0] = (String) deviceEntry.optionMap.get("serial");
                instrument_array[0] = (String) deviceEntry.optionMap.get("instrument");
            }

            // Same as threshold_new, but for a battery_profile record opened in the profile list.
            Map<String, String> dataMap = AppUtil.createBatteryDataMap("battery_profile", "", model_array, serial_array, instrument_array);
            MeasurementDataManager dataManager = MeasurementDataManager.createMeasurementDataManager(this);
            MeasurementData data = new MeasurementData(dataManager, dataMap);

            openBatteryProfileListActivity(data);
        }
        else if("profile_edit".equals(menu))
        {
            // プロファイル行より選択
            openBatteryProfileListActivity(null);
        }
        else if("profile_import".equals(menu))
        {
            // プロファイル取り込み

            memUnitList.clear();

            // memUnitList was emptied above, so the table check keeps every existing profile
            // rather than only those of chosen units.
            profileTableCheckType = menu;
            bleManager.getDriver().setCommand(":PROFILE:TABLE:CHECK?\r\n");

            showProfileImportProgressDialog();
        }
        else if("profile_delete_all".equals(menu))
        {
            // プロファイル一括消去

            final Intent intent = new Intent(getApplicationContext(), BatteryProfileConfirmActivity.class);
            intent.putExtra("EXTRA_REFERRER", "EXTRA_REFERRER_PROFILE_DELETE_ALL");

            // The confirm screen's result arrives in onMyActivityResult under
            // REQUEST_BATTERY_PROFILE_CONFIRM.
            activityResultLauncherMap.get(AppUtil.REQUEST_BATTERY_PROFILE_CONFIRM).launch(intent);
        }
        else if(!"guide_start".equals(menu))
        {
            // 未対応のメニュー
            return false;
        }

        // Reached for every handled menu, including guide_start, which has no action here.
        return true;
    }

    protected void initFooterMenu(int itemId, final String menuTag) {
        // Each click passes the item's fixed tag to onMenuSelected; initViewStatus can later
        // remove these listeners.
        View item = findViewById(itemId);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onMenuSelected(menuTag);
            }
        });
    }

    protected void initViewStatus(int status) {
        // Stores the status and restyles the footer icons, label colours and header rows. It ends
        // by invalidating the options menu, so onPrepareOptionsMenu shows the item that matches.
        this.viewStatus = status;

        ImageView measureImageView = (ImageView) findViewById(R.id.FunctionBatteryMeasureImageView);
        ImageView recordDataImageView = (ImageView) findViewById(R.id.FunctionBatteryRecordDataImageView);
        ImageView maintenanceImageView = (ImageView) findViewById(R.id.FunctionBatteryMaintenanceImageView);
        ImageView settingsImageView = (ImageView) findViewById(R.id.FunctionBatterySettingsImageView);

        TextView measureTextView = (TextView) findViewById(R.id.FunctionBatteryMeasureTextView);
        TextView recordDataTextView = (TextView) findViewById(R.id.FunctionBatteryRecordDataTextView);
        TextView maintenanceTextView = (TextView) findViewById(R.id.FunctionBatteryMaintenanceTextView);
        TextView settingsTextView = (TextView) findViewById(R.id.FunctionBatterySettingsTextView);

        if (viewStatus == 0) {
            findViewById(R.id.DataTitleLinearLayout).setVisibility(View.GONE);
            findViewById(R.id.DataUnitLinearLayout).setVisibility(View.GONE);
            findViewById(R.id.DeviceSegmentFlowLayout).setVisibility(View.GONE);
            findViewById(R.id.BatteryGuideLinearLayout).setVisibility(View.GONE);
            findViewById(R.id.BatteryActionLinearLayout).setVisibility(View.GONE);

            measureImageView.setImageResource(R.drawable.function_battery_measure_disabled_icon);
            recordDataImageView.setImageResource(R.drawable.function_battery_recoding_disabled_icon);
            maintenanceImageView.setImageResource(R.drawable.function_battery_maintenance_icon);
            settingsImageView.setImageResource(R.drawable.function_battery_config_icon);

            measureTextView.setTextColor(ContextCompat.getColor(this, R.color.menu_label_text_color));
            recordDataTextView.setTextColor(ContextCompat.getColor(this, R.color.menu_label_text_color));
            maintenanceTextView.setTextColor(ContextCompat.getColor(this, R.color.menu_label_text_dark_color));
            settingsTextView.setTextColor(ContextCompat.getColor(this, R.color.menu_label_text_dark_color));

            // Offline removes the measure and record click handlers that initFooterMenu attached
            // in initView.
            findViewById(R.id.FunctionBatteryMeasureFrameLayout).setOnClickListener(null);
            findViewById(R.id.FunctionBatteryRecordDataFrameLayout).setOnClickListener(null);
        } else if (viewStatus == 1) {
            findViewById(R.id.DataTitleLinearLayout).setVisibility(View.GONE);
            findViewById(R.id.DataUnitLinearLayout).setVisibility(View.GONE);
            findViewById(R.id.DeviceSegmentFlowLayout).setVisibility(View.VISIBLE);

            batteryActionLinearLayout.setBackgroundResource(R.drawable.custom_btn_shakespeare);
            batteryActionImageView.setVisibility(View.VISIBLE);
            batteryActionImageView.setImageResource(R.drawable.start_sp_icon);
            batteryActionTextView.setText(R.string.common_start);

            // Ready re-enables the guide pane for later models only.
            if (!isFormerModel) {
                batteryGuideLinearLayout.setEnabled(true);
            }

            measureImageView.setImageResource(R.drawable.function_battery_measure_disabled_icon);
            recordDataImageView.setImageResource(R.drawable.function_battery_recoding_disabled_icon);
            maintenanceImageView.setImageResource(R.drawable.function_battery_maintenance_icon);
            settingsImageView.setImageResource(R.drawable.function_battery_config_icon);

            measureTextView.setTextColor(ContextCompat.getColor(this, R.color.menu_label_text_color));
            recordDataTextView.setTextColor(ContextCompat.getColor(this, R.color.menu_label_text_color));
            maintenanceTextView.setTextColor(ContextCompat.getColor(this, R.color.menu_label_text_dark_color));
            settingsTextView.setTextColor(ContextCompat.getColor(this, R.color.menu_label_text_dark_color));

            // Statuses 1 and 2 read the signal strength from the device options, so deviceEntry
            // must be set before they are applied.
            String rfStrength = (String) deviceEntry.optionMap.get("rf_strength");
            deviceSignalStrengthImageView.setImageResource(AppUtil.getSignalStrengthResourceId(rfStrength));
        } else if (viewStatus == 2) {
            findViewById(R.id.DataTitleLinearLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.DataUnitLinearLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.DeviceSegmentFlowLayout).setVisibility(View.VISIBLE);

            batteryActionLinearLayout.setBackgroundResource(R.drawable.custom_btn_black_pearl);
            batteryActionImageView.setVisibility(View.VISIBLE);
            batteryActionImageView.setImageResource(R.drawable.stop_sp_icon);
            batteryActionTextView.setText(R.string.common_stop);

            batteryGuideLinearLayout.setEnabled(false);

            measureImageView.setImageResource(R.drawable.function_battery_measure_icon);
            // The record icon and label look enabled only once readings exist.
            if (dataList.size() == 0) {
                recordDataImageView.setImageResource(R.drawable.function_battery_recoding_disabled_icon);
            } else {
                recordDataImageView.setImageResource(R.drawable.function_battery_recoding_icon);
            }
            maintenanceImageView.setImageResource(R.drawable.function_battery_maintenance_disabled_icon);
            settingsImageView.setImageResource(R.drawable.function_battery_config_disabled_icon);

            measureTextView.setTextColor(ContextCompat.getColor(this, R.color.menu_label_text_dark_color));
            if (dataList.size() == 0) {
                recordDataTextView.setTextColor(ContextCompat.getColor(this, R.color.menu_label_text_color));
            } else {
                recordDataTextView.setTextColor(ContextCompat.getColor(this, R.color.menu_label_text_dark_color));
            }
            maintenanceTextView.setTextColor(ContextCompat.getColor(this, R.color.menu_label_text_color));
            settingsTextView.setTextColor(ContextCompat.getColor(this, R.color.menu_label_text_color));

            String rfStrength = (String) deviceEntry.optionMap.get("rf_strength");
            deviceSignalStrengthImageView.setImageResource(AppUtil.getSignalStrengthResourceId(rfStrength));
        } else if (viewStatus == 3) {
            measureImageView.setImageResource(R.drawable.function_battery_measure_disabled_icon);
            recordDataImageView.setImageResource(R.drawable.function_battery_recoding_disabled_icon);
            maintenanceImageView.setImageResource(R.drawable.function_battery_maintenance_disabled_icon);
            settingsImageView.setImageResource(R.drawable.function_battery_config_disabled_icon);

            measureTextView.setTextColor(ContextCompat.getColor(this, R.color.menu_label_text_color));
            recordDataTextView.setTextColor(ContextCompat.getColor(this, R.color.menu_label_text_color));
            maintenanceTextView.setTextColor(ContextCompat.getColor(this, R.color.menu_label_text_color));
            settingsTextView.setTextColor(ContextCompat.getColor(this, R.color.menu_label_text_color));

            // A running guide detaches all four footer handlers.
            findViewById(R.id.FunctionBatteryMeasureFrameLayout).setOnClickListener(null);
            findViewById(R.id.FunctionBatteryRecordDataFrameLayout).setOnClickListener(null);
            findViewById(R.id.FunctionBatteryMaintenanceFrameLayout).setOnClickListener(null);
            findViewById(R.id.FunctionBatterySettingsFrameLayout).setOnClickListener(null);
        }

        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu resource holds the offline and recording items that onPrepareOptionsMenu shows
        // or hides.
        getMenuInflater().inflate(R.menu.function_battery, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        if (debug > 2) {
            Log.v("HOGE", "onPrepareOptionsMenu(" + menu + ")");
        }

        super.onPrepareOptionsMenu(menu);

        // Offline shows the offline item and recording shows the recording item; ready and guide
        // show neither.
        if (viewStatus == 0) {
            menu.findItem(R.id.FunctionBatteryRecordingMenuItem).setVisible(false);
            menu.findItem(R.id.FunctionBatteryOfflineMenuItem).setVisible(true);
        } else if (viewStatus == 1) {
            menu.findItem(R.id.FunctionBatteryRecordingMenuItem).setVisible(false);
            menu.findItem(R.id.FunctionBatteryOfflineMenuItem).setVisible(false);
        } else if (viewStatus == 2) {
            menu.findItem(R.id.FunctionBatteryRecordingMenuItem).setVisible(true);
            menu.findItem(R.id.FunctionBatteryOfflineMenuItem).setVisible(false);
        } else if (viewStatus == 3) {
            menu.findItem(R.id.FunctionBatteryRecordingMenuItem).setVisible(false);
            menu.findItem(R.id.FunctionBatteryOfflineMenuItem).setVisible(false);
        }

        return true;
    }

    private void showTimeSettingsConfirmDialog() {
        new AlertDialog.Builder(this)
            .setTitle(R.string.function_battery_maintenance_time_confirm_dialog_title)
            .setMessage(R.string.function_battery_maintenance_time_confirm_dialog_message)
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Builds :TIME with the phone's current local time in TIME_FORMAT followed by
                    // CRLF. substring(6) then drops the six characters of ":TIME " so the
                    // completion dialog receives only the time fields.
                    StringBuilder command = new StringBuilder()
                            .append(":TIME ")
                            .append(TIME_FORMATTER.format(new Date()))
                            .append("\r\n");
                    // 設定要求
                    bleManager.getDriver().setCommand(command.toString());

                    // 設定値表示
                    showTimeSettingsCompletedDialog(command.substring(6));
                }
            })
            .setNegativeButton(android.R.string.no, null)
            .show();
    }

    private void showTimeSettingsCompletedDialog(String messageText) {
        // Parses the fields back with the same pattern, then formats the date with the localized
        // date format and the time as HH:mm:ss. If parsing fails both stay empty and the dialog
        // still shows.
        String date = "";
        String time = "";
        try {
            String dateFormat = getResources().getString(R.string.date_format);
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(FenvaDorUtil.getDateTime(messageText, "yyyy,MM,dd,HH,mm,ss"));

            date = FenvaDorUtil.format(dateFormat, c.getTime());
            time = FenvaDorUtil.format("HH:mm:ss", c.getTime());
        } catch (Exception ignored) {
        }

        // Shown right after the command is queued, without waiting for the device's reply.
        new AlertDialog.Builder(this)
            .setMessage(getResources().getString(R.string.function_battery_maintenance_time_completed_dialog_message, date, time))
            .setPositiveButton(android.R.string.yes, null)
            .show();
    }

    private void showMemoryListSaveConfirmDialog(final String type) {
        // Confirms the import of unitNames. After a plain import it opens the data list. After an
        // import that precedes profile deletion it sends :MEM:CLEAR:PROFILE ALL, whose reply shows
        // the deletion message. The clear-range type does nothing here.
        new AlertDialog.Builder(this)
                .setMessage(getResources().getString(R.string.function_battery_maintenance_memory_import_completed_dialog_message, unitNames))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if ("memories_data_import".equals(type)) {
                            openDataListActivity();
                        } else if ("memories_data_import_then_clear_profile".equals(type)) {
                            memClearProfileType = "profile_delete_all";
                            bleManager.getDriver().setCommand(":MEM:CLEAR:PROFILE ALL\r\n");
                        } else if ("memories_data_import_then_mem_clear_range".equals(type)) {
                        }
                    }
                })
                .show();
    }

    private void showClearProfileAllConfirmDialog(final String type) {
        // Unknown types return without a dialog. The import-then-delete message names unitNames
        // twice; the two clear types share the profile-cleared message.
        String message;
        if ("memories_data_import_then_clear_profile_all".equals(type)) {
            message = getString(R.string.function_battery_maintenance_memory_import_and_delete_completed_dialog_message, unitNames, unitNames);
        } else if ("clear_profile_all".equals(type)) {
            message = getString(R.string.function_battery_maintenance_profile_clear_completed_dialog_message);
        } else if ("profile_delete_all".equals(type)) {
            message = getString(R.string.function_battery_maintenance_profile_clear_completed_dialog_message);
        } else {
            return;
        }

        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // After the message, profiles waiting in exportProfileList are sent with
                        // :PROFILE:TABLE:TRANS and their count, with a progress dialog. With none
                        // waiting, polling resumes.
                        exportProfileCount = exportProfileList.size();
                        if (exportProfileCount == 0) {
                            bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
                        } else {
                            bleManager.getDriver().setCommand(":PROFILE:TABLE:TRANS " + exportProfileCount + "\r\n");
                            showProfileExportProgressDialog();
                        }
                    }
                })
                .show();
    }
    @Override
    public String getMeasurementDummyResult() {
        // Builds a fake reply in the device text format. It has a header line with channel count
        // 11, a random hex status, a range flag and two flags, then bracketed fields for
        // resistance, voltage, temperature, memory number, date, time and judge, and four rank
        // fields left empty when the judge is OFF.
        StringBuilder data = new StringBuilder();

        int status = FenvaDorUtil.nextInt(Integer.parseInt("10000000000", 2));
        int rangeFlag = FenvaDorUtil.nextInt(4);
        int firstFlag = FenvaDorUtil.nextInt(2);
        int secondFlag = FenvaDorUtil.nextInt(2);
        data.append("11,").append(Integer.toHexString(status))
                .append(",").append(rangeFlag)
                .append(",").append(firstFlag)
                .append(",").append(secondFlag)
                .append(",0");
        data.append("\r\n");

        // Random values: 0 to 9.99 for resistance and voltage, 0 to 9.9 for temperature.
        float value_r = FenvaDorUtil.nextInt(1000) / 100.0F;
        data.append("[").append(value_r).append(",m,\u03a9,0,0,,3m\u03a9]");
        float value_dcV = FenvaDorUtil.nextInt(1000) / 100.0F;
        data.append("[").append(value_dcV).append(",,V,0,0,,6V]");

        float value_tem = FenvaDorUtil.nextInt(100) / 10.0F;
        data.append("[").append(value_tem).append(",,\u2103,0,0,,]");

        // Zero-pads the counter to three digits, so num 7 gives 007 and the field A.007 for memory
        // A.
        String memory = FenvaDorUtil.getRepeatText("0", 3 - String.valueOf(num).length(), false) + num;
        data.append("[").append(memoryName).append(".").append(memory).append(",,,,,MEMO.No,]");
        num++;

        String date = AppUtil.getDateTime(Calendar.getInstance().getTime());
        String date_str = date.substring(0, 10);
        String date_time = date.substring(11);

        data.append("[").append(date_str).append(",,,,,,]");
        data.append("[").append(date_time).append(",,,,,,]");

        String judge = AppUtil.C_JUDGE[FenvaDorUtil.nextInt(AppUtil.C_JUDGE.length)];
        data.append("[").append(judge).append(",,,,,,]");

        if ("OFF".equals(judge)) {
            data.append("[,,,,,,]");
            data.append("[,,,,,,]");
            data.append("[,,,,,,]");
            data.append("[,,Hz,,,,]");
        } else {
            float value_ra = FenvaDorUtil.nextInt(100) / 10.0F;
            data.append("[").append(value_ra).append(",m,\u03a9,,,,]");
            float value_rb = FenvaDorUtil.nextInt(100) / 10.0F;
            data.append("[").append(value_rb).append(",m,\u03a9,,,,]");
            float value_dcVB = FenvaDorUtil.nextInt(100) / 10.0F;
            data.append("[").append(value_dcVB).append(",,V,,,,]");
            String shift = AppUtil.FREQ_SHIFT[FenvaDorUtil.nextInt(AppUtil.FREQ_SHIFT.length)];
            data.append("[").append(shift).append(",,Hz,,,,]");
            data.append("\r\n");
        }

        // メモリ番号が500を超えたら次のメモリ名へ
        if (num > 500) {
            memoryName++;
            num = 1;
        }

        return data.toString();
    }

    @Override
    public String createMeasureData() {
        // Creates the database record once per session: an existing measurement id returns null
        // and nothing is inserted. On success it returns the new row id as text; on failure it
        // returns an empty string.
        String measurementId = this.measurementData.getMeasurementId();
        if (FenvaDorUtil.isNullOrNone(measurementId) == false) {
            return null;
        }

        // 測定日時
        Calendar calendar = Calendar.getInstance();

        Map values = new HashMap<>();

        values.put("type", this.dataType);

        // 測定日時
        values.put("date", AppUtil.getDateTime(calendar.getTime()));

        // 測定位置
        if (this.location == null) {
            // Without a location fix gps is empty. Otherwise it holds latitude and longitude
            // separated by tabs, followed by two zero fields.
            values.put("gps", "");
        } else {
            StringBuilder gps_buffer = new StringBuilder();
            gps_buffer.append(this.location.getLatitude()).append("\t")
                    .append(this.location.getLongitude()).append("\t")
                    .append('0').append("\t")
                    .append('0');
            values.put("gps", gps_buffer.toString());
        }

        // データタイトル
        values.put("title", this.dataTitleEditText.getText().toString());
        // 追記（メモリ）
        values.put("additional", (String) this.measurementData.get("memory"));
        // コメント
        values.put("comment", this.dataCommentEditText.getText().toString());
        // タグ
        values.put("tag", "");

        // 機種名
        // シリアルNo.
        // 測定器名
        String[] models = new String[]{""};
        String[] nos = new String[]{""};
        String[] probes = new String[]{""};

        // Model, serial and instrument come from the device options. A missing instrument name
        // falls back to model#serial, so model X with serial 123 gives X#123. Each value is stored
        // through a2s as a one-element array.
        models[0] = (String) this.deviceEntry.optionMap.get("model");
        nos[0] = (String) this.deviceEntry.optionMap.get("serial");
        probes[0] = (String) this.deviceEntry.optionMap.get("instrument");
        if (FenvaDorUtil.isNullOrNone(probes[0]) == true) {
            probes[0] = models[0] + "#" + nos[0];
        }
        values.put("model", MeasurementData.a2s(models));
        values.put("serial", MeasurementData.a2s(nos));
        values.put("instrument", MeasurementData.a2s(probes));

        // フォルダ
        values.put("folder", UUID.randomUUID().toString());
        // 関連フォルダ
        values.put("co_folders", "");
        // グループパス
        values.put("group_path", "");
        // データフラグ
        values.put("data_flag", "data");
        values.put("remarks", AppUtil.getHaaderRemarks(""));

        AppDBConnection connection = null;
        try {
            connection = AppDBConnection.createAppDBConnection(this);
            MeasurementDataManager measurementDataManager = connection.getMeasurementDataManager();

            // A row id of -1 counts as failure. Otherwise the row is reloaded by id, added to
            // uploadList and kept as measurementData, whose folder saveData then writes into.
            long dataRowId = connection.insertMeasurementData(new MeasurementData(measurementDataManager, values));
            if (dataRowId == -1) throw new Exception("insertMeasurementData : " + dataRowId);
            MeasurementData measurementData = connection.getMeasurementData(String.valueOf(dataRowId), true);
            uploadList.add(measurementData);
            this.measurementData = connection.getMeasurementData(String.valueOf(dataRowId), true);
            return String.valueOf(dataRowId);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The connection is closed on every path, including failures.
            if (connection != null) connection.close();
        }

        return "";
    }

	
	@Override
	public boolean saveData() {
		
		// Makes sure the record exists before writing; the returned id is only logged.
		String measurementId = createMeasureData();
		if (2 < debug) {
			Log.v("HOGE", "measurementId=" + measurementId);
		}
		
		try {
			// Writes a JSON file named after dataType into the record's folder. It holds the
			// memory unit, fixed chart colours, and one map per reading.
			Map<String, Object> root = new HashMap<String, Object>();
			
			// additional holds the memory unit that createMeasureData copied from the
			// measurement's memory field.
			root.put("memory", measurementData.get("additional"));
			
			Map<String, Object> colorMap = new HashMap<String, Object>();
			colorMap.put("color_r", "649664");
			colorMap.put("color_v", "646496");
			colorMap.put("color_t", "966464");
			colorMap.put("color_r_w", "FFFF00");
			colorMap.put("color_r_f", "FF0000");
			colorMap.put("color_v_w", "FFFF00");
			root.put("color", colorMap);
			
			int size = dataList.size();
			// This local list shadows the field; this.dataList is the source of the readings.
			List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
			for (int i = 0; i < size; i++) {
				KeyValueEntry entry = this.dataList.get(i);
				
				// Each entry's optionText is parsed back into a map, and the entry's comment is
				// added to it.
				Map<String, Object> map = AppUtil.text2map(entry.optionText);
				map.put("comment", entry.optionMap.get("comment"));
				dataList.add(map);
			}
			root.put("data", dataList);
			
			// Returns the result of the file write; any exception gives false.
			return FenvaDorUtil.writeFile(new File(AppUtil.getDataSavePath(getApplicationContext(), (String)measurementData.get("folder")), dataType + ".json"), AppUtil.map2json2text(root).getBytes("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	@SuppressWarnings("deprecation")
	protected void speechGuide(List<String> speechList, boolean isEnd) {
		
		if (2 < debug) {
			Log.v("HOGE", "mTextToSpeech=" + mTextToSpeech + " : " + isEnd);
		}
		
		// TTSエンジンの準備ができているか？
		if (mTextToSpeech == null) {
			// Without a speech engine a finished guide is closed at once, because no
			// TASK_COMPLETED callback will arrive.
			if (isEnd)
				finishGuide();	// 読み上げ終了
			return;
		}
		// 読み上げを停止
		if (mTextToSpeech.isSpeaking()) {
			// Stops current speech so the new phrases are not queued behind old ones.
			mTextToSpeech.stop();
		}
		
		// The first phrase flushes the queue and the rest are appended. Only the last phrase of a
		// finished guide carries the TASK_COMPLETED id, so onDone calls finishGuide once, after
		// everything has been spoken.
		int size = speechList.size();
		for (int i = 0; i < size; i++) {
			
			String utteranceId = null;
			// 最後にパラメータを設定する(途中で完了判定が呼ばれるのを防ぐため)
			if (isEnd && i == size - 1)
				utteranceId = "TASK_COMPLETED";
			
			if (i == 0)
				mTextToSpeech.speak(speechList.get(i), TextToSpeech.QUEUE_FLUSH, null, utteranceId);
			else
				mTextToSpeech.speak(speechList.get(i), TextToSpeech.QUEUE_ADD, null, utteranceId);
		}
	}
	
	/**
	 * データを追加する
	 */
	protected void addData(Map receiveDataMap) throws Exception {
		
		// Accepts only a result map that holds this device's entry under deviceManagementKey, and
		// only while not offline.
		if (deviceEntry == null)
			return;
		if (receiveDataMap.get(deviceManagementKey) instanceof KeyValueEntry == false)
			return;

		KeyValueEntry result = (KeyValueEntry)receiveDataMap.get(deviceManagementKey);
		if (result == null)
			return;
		
		if (viewStatus == 0)
			return;
		
		String data = result.optionText;
		
		Log.v("HOGE", "add data : result = " + data);
		// データが設定されていない時
		if (data == null)
			return;
		
		// すでに追加済みのデータ
		if (data.equals(lastAddData)) {
			if (3 < debug) {
				int count = FenvaDorUtil.getCharCount(lastAddData, '\n');
				if (2 < count) {
					FenvaDorAndroidUtil.showToast(this, "add data : is already added\n" + data);
				}
			}
			Log.v("HOGE", "add data : is already added");
			return;
		}
		// Remembered before parsing, so a reply that fails partway is not retried when the same
		// text arrives again.
		lastAddData = data;
		
		int insertCount = 0;
		// The reply alternates header lines and value lines, read as pairs (0,1), (2,3) and so on.
		// An empty header, or a header without its value line, is skipped.
		String[] data2 = FenvaDorUtil.getStrings(data, "\r\n");
		List<String> speechList = new ArrayList<String>();
		boolean isEnd = false;
		for (int i = 0; i < data2.length; i += 2) {
			
			// データがダミーの時
			if (FenvaDorUtil.isNullOrNone(data2[i]))
				continue;
			// データ切れ
			if (i + 1 >= data2.length)
				continue;
			
			// ---------------------
			// データ解析
			// ---------------------
			speechList.clear();
			// Returns the header fields first, then one field array per channel.
			List<String[]> resultList = AppUtil.parseMeasurementText(data2[i], data2[i + 1]);
			if (2 < debug) {
				Log.v("HOGE", "add data(" + i + "/" + data2.length + ") : resultList = " + resultList);
			}
			
			// ヘッダ (a header of fewer than four fields is skipped)
			String[] headerData = resultList.remove(0);
			if (headerData.length < 4)
				continue;
			
			// 各データ
			String[] resistanceData = new String[2];
			String[] voltageData = new String[2];
			String[] temperatureData = new String[2];
			String[] memoryData = new String[2];
			String[] batteryData = new String[2];
			
			// The header's first field is the channel count. Channels 1 to 4 are resistance,
			// voltage, temperature and memory number, each read only when the count covers it.
			// Later models also carry the battery number in the last channel.
			int chennelCount = FenvaDorUtil.s2i(headerData[0], 0);
			if (0 < chennelCount)
				resistanceData = getDataValue(resultList.get(0), "resistance");
			if (1 < chennelCount)
				voltageData = getDataValue(resultList.get(1), "voltage");
			if (2 < chennelCount)
				temperatureData = getDataValue(resultList.get(2), "temperature");
			if (3 < chennelCount)
				memoryData = getDataValue(resultList.get(3), "memory");
			if (isFormerModel == false)
				batteryData = getDataValue(resultList.get(resultList.size() - 1), "battery_no");
			
			if (2 < debug) {
				Log.v("HOGE", "add data : chennelCount = " + chennelCount + " : " + memoryData[0]);
			}
			
			// -----------------------
			// メモリが変更されていないか確認
			// -----------------------
			// 単位を取得
			String oldUnitName = (String)measurementData.get("memory");
			// The unit is the memory text before the first dot, so A.012 gives A; a missing memory
			// value gives an empty unit.
			unitName = memoryData[0];
			if (unitName == null) {
				unitName = "";
			} else {
				int pos = unitName.indexOf(".");
				if (pos != -1) {
					unitName = unitName.substring(0, pos);
				}
			}
			if (2 < debug) {
				Log.v("HOGE", "add data : memory = " + unitName);
			}
			
			// データが保存済みでかつ単位が異なる時
			if (dataList.size() != 0 && FenvaDorUtil.isNullOrNone(oldUnitName) == false) {
				// Once readings exist, a change of unit ends recording with referrer memory, which
				// also leads to the data list after 10 seconds.
				if (oldUnitName.equals(unitName) == false) {
					
					stopMeasurement("memory");
					return;
				}
			}
			
			// -----------------------
			// 表示用データの編集
			// -----------------------
			// デバイス情報を設定
			String rfStrength = (String)deviceEntry.optionMap.get("rf_strength");
			deviceSignalStrengthImageView.setImageResource(AppUtil.getSignalStrengthResourceId(rfStrength));
			// Header field 2 sets the battery icon, and fields 1 and 3 set the device segments.
			// Field 3 also picks the background colour of the first box.
			deviceBatteryStrengthImageView.setImageResource(AppUtil.getBatteryStrengthResourceId(headerData[2]));
			
			// デバイスセグメントを表示
			deviceManager.setDeviceSegment(deviceSegmentFlowLayout, (String)deviceEntry.optionMap.get("model"), headerData[1], headerData[3]);
			if (2 < debug) {
				Log.v("HOGE", "add data : rf_strength = " + rfStrength);
			}
			
			// The unit goes into the measurement's memory field, which createMeasureData copies to
			// additional.
			measurementData.put("memory", unitName);
			
			memoryNameTextView.setText(getResources().getString(R.string.common_memory) + " " + unitName);	// メモリタイトル
			
			// 背景を変更
			int bgColor = deviceManager.getBackgroundColor(FenvaDorUtil.s2i(headerData[3], 0));	// 背景色を変更
			dataLinearLayout1.setBackgroundColor(bgColor);									// 背景色1
			
			dataValueTextView1.setText(resistanceData[0]);	// 抵抗
			dataValueTextView2.setText(voltageData[0]);		// 電圧
			dataValueTextView3.setText(temperatureData[0]);	// 温度
			dataValueTextView4.setText(memoryData[0]);		// メモリ番号
			if (isFormerModel == false)
				dataValueTextView5.setText(batteryData[0]);	// 電池番号
			
			dataUnitTextView1.setText(resistanceData[1]);	// 単位
			dataUnitTextView2.setText(voltageData[1]);		// 単位
			dataUnitTextView3.setText(temperatureData[1]);	// 単位
			dataUnitTextView4.setText(memoryData[1]);		// 単位
			if (isFormerModel == false)
				dataUnitTextView5.setText(batteryData[1]);	// 単位
			
			// -----------------------
			// データリストに追加
			// -----------------------
			// 測定日
			String date;
			// 時刻
			String time;
			// 偏極抵抗レンジ
			String rRange;
			// 偏極抵抗
			String resistance;
			// 電圧レンジ
			String vRange;
			// 電圧
			String voltage;
			// 温度
			String temperature;
			// ランクJUDGE
			String cJudge;
			// ランクの抵抗W [mΩ]
			String cResistanceW;
			// ランクの抵抗F [mΩ]
			String cResistanceF;
			// ランクの電圧W [mV]
			String cVoltageW;
			// 記録番号
			Integer dNum;
			// 周波数
			int freqShift;
			// 温度単位
			int temperatureUnit;
			// 測定方式
			boolean cvMethod;
			
			// 連続記録 or 自動保存時
			boolean isProfile;
			// 位置ファイルNo
			int profNum;
			// 位置情報
			String locationInfo;
			// デバイス情報
			String deviceInfo;
			// 電池番号
			int batteryNum;
				
			// 連続記録時
			if (isProfile = chennelCount >= 11) {
				// With 11 or more channels the reading is complete. Indexes 4 and 5 give date and
				// time; field 6 of resistance and voltage gives the range, and field 1 goes to
				// getExponent with the value. Index 6 is the judge, 7 to 9 the rank thresholds,
				// and 10 the frequency shift. Values containing OVER are kept as text.
				date = resultList.get(4)[0];
				time = resultList.get(5)[0];
				rRange = resultList.get(0)[6];
				resistance = resultList.get(0)[0]; if (resistance == null) resistance = "";						// OVER対応
				if (resistance.contains("OVER") == false) resistance = AppUtil.getExponent(resistance, resultList.get(0)[1]);
				vRange = resultList.get(1)[6];
				voltage = resultList.get(1)[0]; if (voltage == null) voltage = "";									// OVER対応
				if (voltage.contains("OVER") == false) voltage = AppUtil.getExponent(voltage, resultList.get(1)[1]);
				temperature = resultList.get(2)[0];
				cJudge = resultList.get(6)[0];
				cResistanceW = AppUtil.getExponent(resultList.get(7)[0], resultList.get(7)[1]);
				cResistanceF = AppUtil.getExponent(resultList.get(8)[0], resultList.get(8)[1]);
				cVoltageW = AppUtil.getExponent(resultList.get(9)[0], resultList.get(9)[1]);
				cvMethod = "1".equals(resultList.get(9)[6]);
				
				try {
					// Record number from the memory field after its two-character prefix, with one
					// leading zero removed: A.012 gives 12. A malformed number drops the whole
					// reply.
					dNum = Integer.parseInt(resultList.get(3)[0].substring(2).replaceAll("^[0]", ""));
				} catch (Exception e) {
					return;
				}
				
				// OFF, +50, -50
				if ("OFF".equals(resultList.get(10)[0]) == false)
					if ("+50".equals(resultList.get(10)[0]) == true)
						freqShift = 1;
					else if ("-50".equals(resultList.get(10)[0]) == true)
						freqShift = 2;
					else
						freqShift = 0;
				else
					freqShift = 0;
				
				// Frequency shift +50 maps to 1, -50 to 2, and OFF or anything else to 0. Any of
				// three Celsius spellings maps to 0, any of three Fahrenheit spellings to 1, and
				// an unknown unit to 0.
				if ("℃".equals(resultList.get(2)[2]) || "゜C".equals(resultList.get(2)[2]) || "°C".equals(resultList.get(2)[2]))
					temperatureUnit = 0;
				else if ("℉".equals(resultList.get(2)[2]) || "゜F".equals(resultList.get(2)[2]) || "°F".equals(resultList.get(2)[2]))
					temperatureUnit = 1;
				else
					temperatureUnit = 0;
				
				// 位置ファイルNo
				KeyValueEntry batteryActionLinearLayoutTag = (KeyValueEntry)batteryActionLinearLayout.getTag();
				// The loaded profile entry, stored as the measure button's tag, marks a guide
				// reading. Without it the reading carries no profile data and no speech.
				if (batteryActionLinearLayoutTag != null) {
					profNum = FenvaDorUtil.s2i((String)batteryActionLinearLayoutTag.optionMap.get("prof_num"), 0);
					locationInfo = FenvaDorUtil.replaceIfTxt((String)batteryActionLinearLayoutTag.optionMap.get("location_info"), null, "");
					if (batteryActionLinearLayoutTag.optionMap.get("location_info") == null) {
						locationInfo = FenvaDorUtil.replaceIfTxt((String)batteryActionLinearLayoutTag.optionMap.get("position_info"), null, ""); // location_infoが無い時はposition_infoを使用
					}
					deviceInfo = FenvaDorUtil.replaceIfTxt((String)batteryActionLinearLayoutTag.optionMap.get("device_info"), null, ""); 
					
					// 電池番号(PROFILE最終行のデータ) ※Profileの最終行には、profileの終了を通知するのに使う特殊データが含まれる
					String[] profileResultData = resultList.get(resultList.size() - 1);
					// The last channel holds the battery number in field 0 and, in field 6, the
					// guide's next position as unit, dot, memory number, colon, battery number.
					// A.12:5 means unit A., memory 12, battery 5. A field without a dot means the
					// guide has ended.
					int dataEndPos = profileResultData[6].indexOf(".");
					int nextMemoryNumberPos = profileResultData[6].indexOf(":");
					batteryNum = FenvaDorUtil.s2i(profileResultData[0], 0);
					// Speech starts with the battery number, followed by the judge when it is
					// PASS, WARNING or FAIL.
					speechList.add(getString(R.string.function_battery_guide_speech_battery_no, String.valueOf(batteryNum)));
					
					// ランク判定
					if ("PASS".equals(cJudge)) {
						speechList.add(getString(R.string.function_battery_guide_speech_pass));
					} else if ("WARNING".equals(cJudge)) {
						speechList.add(getString(R.string.function_battery_guide_speech_warning));
					} else if ("FAIL".equals(cJudge)) {
						speechList.add(getString(R.string.function_battery_guide_speech_fail));
					}
					
					// 終了
					if (dataEndPos == -1) {
						// Guide end: the button is disabled, the end phrase is added, and isEnd
						// makes speechGuide finish the guide after speaking.
						batteryGuideActionLinearLayout.setEnabled(false);
						FenvaDorAndroidUtil.showToast(this, getString(R.string.function_battery_guide_end_message));
						speechList.add(getString(R.string.function_battery_guide_speech_end_guide));
						isEnd = true;
						
					// 次あり
					} else {
						// 次のMEMORY番号を取得
						int memoryNum = FenvaDorUtil.s2i(profileResultData[6].substring(dataEndPos + 1, nextMemoryNumberPos), 0);
						// A next memory number of 0, including an unparsable one, drops the reply.
						if (memoryNum == 0)
							return;
						
						// MEMORYの単位を設定
						batteryNextMemoryUnitTextView.setText(profileResultData[6].substring(0, dataEndPos + 1));
						
						// 次のMEMORY番号を設定
						batteryNextMemoryNumberTextView.setText(String.valueOf(memoryNum));
						
						// 次の電池番号を設定
						batteryNextBatteryNumberTextView.setText(String.valueOf(FenvaDorUtil.s2i(profileResultData[6].substring(nextMemoryNumberPos + 1), 0)));
						
						// 電池番号開始
						int oldBatteryStartNum = (Integer)batteryProfileBatteryNumberStartTextView.getTag(); // 現状の開始
						// 電池番号現在
						batteryProfileBatteryNumberEndTextView.setText(String.valueOf(batteryNum));
						// MEMORY番号開始
						int oldMemoryStartNum = (Integer)batteryProfileMemoryNumberStartTextView.getTag(); // 現状の開始
						// MEMORY番号現在
						batteryProfileMemoryNumberEndTextView.setText(String.valueOf(oldMemoryStartNum + batteryNum - oldBatteryStartNum));
						
						// The current memory number shown above is the start memory plus the
						// batteries done: start memory 10, start battery 1 and battery 3 give 12.
						// The next battery number is then announced.
						speechList.add(getString(R.string.function_battery_guide_speech_next_battery_no, batteryNextBatteryNumberTextView.getText()));
						
						// MEMORYが逆転している時
						boolean removedItem = false;
						// A next memory number at or below recorded ones means the device stepped
						// back. Entries numbered memoryNum or above are removed, and the end
						// fields are blanked if the start entry goes. The reply is then only
						// spoken, not recorded. With memoryNum 8 and entries 6 to 9, entries 8 and
						// 9 go.
						for (int idx = 0; idx < dataList.size(); idx++) {
							int num = Integer.parseInt(dataList.get(idx).key);
							if (2 < debug) {
								Log.v("HOGE", "remove dataList : " + num + " >= " + memoryNum + " : " + (num >= memoryNum));
							}
							if (num >= memoryNum) {
								dataList.remove(idx);
								// Steps the index back after a removal so the next entry is not
								// skipped.
								idx--;
								
								if (num == oldMemoryStartNum) {
									batteryProfileBatteryNumberEndTextView.setText("");
									batteryProfileMemoryNumberEndTextView.setText("");
								}
								removedItem = true;
							}
						}
						if (removedItem) {
							speechGuide(speechList, false);
							FenvaDorAndroidUtil.showToast(this, getString(R.string.function_battery_guide_remove_message));
							return;
						}
					}
				} else {
					// No profile loaded: the profile fields are zeroed and no speech is queued.
					deviceInfo = "";
					locationInfo = "";
					isProfile = false;
					batteryNum = 0;
					profNum = 0;
				}
			} else {
				// Shorter readings carry no values. The record gets the current time and only its
				// record number, from the seventh channel array; every measured field stays empty.
				date = AppUtil.getDateTime(Calendar.getInstance().getTime());
				time = date.substring(11);
				date = date.substring(0, 10);
				
				try {
					dNum = Integer.parseInt(resultList.get(6)[0].substring(2).replaceAll("^[0]", ""));
				} catch (Exception e) {
					return;
				}
				rRange = vRange = voltage = resistance = temperature = cJudge = cResistanceW = cResistanceF = cVoltageW = "";
				freqShift = temperatureUnit = 0;
				cvMethod = false;
				isProfile = false;
				profNum = 0;
				locationInfo = "";
				deviceInfo = "";
				batteryNum = 0;
			}
			
			Map<String, Object> dataMap = new HashMap<String, Object>();
			// exist is true only for complete readings. The keys match those built by the
			// :MEM:DATA:BIN? branch, so both sources produce records of the same shape.
			dataMap.put("exist", (Boolean)(chennelCount >= 11));	// 連続記録時 or 自動保存時
			dataMap.put("date", date);								// 測定日付
			dataMap.put("time", time);								// 測定時刻
			dataMap.put("r_range", rRange);							// 偏極抵抗レンジ
			dataMap.put("resistance", resistance);					// 偏極抵抗
			dataMap.put("v_range", vRange);							// 電圧レンジ
			dataMap.put("voltage", voltage);						// 電圧
			dataMap.put("temperature", temperature);				// 温度
			dataMap.put("c_judge", cJudge);							// ランクJudge
			dataMap.put("c_resistance_w", cResistanceW);			// ランク判定 [mΩ]
			dataMap.put("c_resistance_f", cResistanceF);			// ランク判定 [mΩ]
			dataMap.put("c_voltage_w", cVoltageW);					// ランク判定 [mV]
			dataMap.put("d_num", dNum);								// 記録番号
			dataMap.put("freq_shift", freqShift);					// 0=OFF/その他, 1=+50, 2=-50
			dataMap.put("comment", "");								// コメント
			dataMap.put("temp_unit", temperatureUnit);				// 0=℃ 1=℉
			dataMap.put("c_voltage_method", cvMethod);				// 測定方式
			dataMap.put("prof_exist", isProfile);					// プロファイルデータが含まれているか？
			dataMap.put("prof_num", profNum);						// 位置ファイルNo
			dataMap.put("location_info", locationInfo);				// 位置情報
			dataMap.put("device_info", deviceInfo);					// デバイス情報
			dataMap.put("battery_num", batteryNum);					// 電池番号
			
			// setDataList returns true only when it overwrote the current last entry.
			if (setDataList(date, time, dataMap, true)) {
				insertCount++;
			}
		}
		
		// 全データを追加できた時は終了
		if (insertCount == data2.length / 2) {
			return;
		}
		
		View animation0 = null;
		// Animates whichever child is shown toward the record footer item, shrinking it to a tenth
		// over 500 ms.
		if (batteryViewSwitcher.getDisplayedChild() == 0)
			animation0 = findViewById(R.id.FunctionScrollView);
		else if (batteryViewSwitcher.getDisplayedChild() == 1)
			animation0 = findViewById(R.id.MainLinearLayout);
		
		if (animation0 != null) {
			Animation animation1 = AnimationHelper.moveAndSwitchAnimation(animation0, findViewById(R.id.FunctionBatteryRecordDataFrameLayout), true, 500);
			Animation animation2 = new ScaleAnimation(1, 0.1f, 1, 0.1f);
			AnimationSet animation3 = new AnimationSet(true);
			animation3.addAnimation(animation2);
			animation3.addAnimation(animation1);
			animation3.setDuration(500);
			AppUtil.setAnimation(mHandler, animation3, animation0, 1);
			AppUtil.vibrate(this, 100);
		}
		// Speaks the phrases of the last parsed pair; isEnd may close the guide after speaking.
		speechGuide(speechList, isEnd);
	}

    protected void finishGuide()
    {
        if( debug > 2 ) Log.v("HOGE", "finishGuide()" );

        // Posted to the main thread, since speech callbacks arrive off it. It saves the readings,
        // logs the finish event, marks the upload as a guide upload and opens the data list; if
        // the save fails it shows a toast.
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if( saveData() )
                {
                    if(deviceEntry.optionMap.get("model") != null && deviceEntry.optionMap.get("serial") !=null ) {
                        String model = deviceEntry.optionMap.get("model").toString();
                        String serial = deviceEntry.optionMap.get("serial").toString();
                        AppUtil.logFirebaseEventNew(mFirebaseAnalytics, "select_content",model,serial,app_uuid,"Battery","GuideFinish","");
                        GuideUploadFlag = true;
                    }

                    openDataListActivity();
                }
                else
                {
                    FenvaDorAndroidUtil.showToast(BatteryActivity.this, getResources().getString(R.string.common_data_save_failed));
                }
            }
        });
    }
    
    /**
     * Merges one reading into dataList, keeping the list sorted and gap-free, and optionally
     * refreshes the chart and list fragments.
     */
    private boolean setDataList(String dateStr, String timeStr, Map dataMap, boolean doUpdate)
    {
        boolean doPanning = false;
        
        try
        {
            KeyValueEntry dataEntry = AppUtil.getBatteryEntry(dataMap);
            
            int prevSize = dataList.size();
            
            // The lookup relies on KeyValueEntry equality. A match replaces the entry in place,
            // and panning is reported only if it was the last one.
            int checkIndex = dataList.indexOf(dataEntry);

            if( checkIndex != -1 )
            {
                dataList.set(checkIndex, dataEntry);
                
                if( checkIndex == dataList.size()-1 )
                {
                    doPanning = true;
                }
            }
            else
            {
                // A new entry is added, the list sorted, and missing numbers filled with empty
                // entries. Keys 1, 2 and 5 gain 3 and 4, and a first key of 3 gains 1 and 2, since
                // numbering starts after 0. Keys must parse as integers.
                dataList.add(dataEntry);

                Collections.sort(dataList);

                //Fill gaps in the numbering with empty entries
                List<KeyValueEntry> filledList = new ArrayList<KeyValueEntry>();
                int prevNum = 0;
                for( int index = 0, count = dataList.size() ; index < count ; index++ )
                {
                    KeyValueEntry nextDataEntry = dataList.get(index);
                    int checkNum = Integer.parseInt(nextDataEntry.key);
                    if( prevNum != -1 && checkNum - prevNum > 1 )
                    {
                        for( int pnum = prevNum + 1 ; pnum < checkNum ; pnum++ )
                        {
                            Map fillMap = new HashMap();
                            fillMap.put("exist", Boolean.FALSE);
                            fillMap.put("d_num", pnum);
                            filledList.add(AppUtil.getBatteryEntry(fillMap));
                        }
                    }
                    filledList.add(nextDataEntry);
                    prevNum = checkNum;
                }

                dataList.clear();
                dataList.addAll(filledList);

                doPanning = false;
            }

            // First reading of the list: the record date becomes its date and time, the header
            // shows HH:mm, and the status is reapplied so the record icon turns active.
            if( prevSize == 0 && dataList.size() > 0 )
            {
                measurementData.set("date", dateStr +" "+ timeStr );
                dataDateTextView.setText(timeStr.substring(0,5));
                
                //Keeping view status
                initViewStatus(viewStatus);
            }
            
            if( doUpdate )
            {
                // Position of the merged entry, passed to the chart and list so they can scroll to
                // it when panning is on.
                int checkNo = dataList.indexOf(dataEntry);

                BatteryChartFragment chartFragment = (BatteryChartFragment)getSupportFragmentManager().findFragmentByTag("chart");
                if( debug > 2 ) Log.v("HOGE", "chartFragment="+ chartFragment );
                if( chartFragment != null )
                {
                    chartFragment.notifyDataSetChanged(dataList, true, settingsPanning, checkNo);
                }
    
                notifyDataSetChanged();
                
                BatteryDataFragment dataFragment = (BatteryDataFragment)getSupportFragmentManager().findFragmentByTag("data");
                if( debug > 2 ) Log.v("HOGE", "dataFragment="+ dataFragment );
                if( dataFragment != null )
                {
                    dataFragment.updateResult();
                    if( settingsPanning )
                    {
                        dataFragment.panningListView(checkNo);
                    }
                }
            }
        }
        catch(Exception ex)
        {
            // Any failure is printed and reported as not an overwrite.
            ex.printStackTrace();
            doPanning = false;
        }
        
        return doPanning;
    }
    
    private String[] getDataValue(String[] dataArray, String dataType)
    {
        // Returns value and unit for one channel array. Memory and battery number use fields 0 and
        // 5. Measured channels use field 0 and fields 1 plus 2, such as m and Ω giving mΩ. A
        // measured channel other than temperature with neither value nor unit shows noValueText.
        String[] dataValArray = { "", "" };
            
        if( "memory".equals(dataType) )
        {
            dataValArray[0] = dataArray[0];
            
            dataValArray[1] = dataArray[5];
        }
        else if( "battery_no".equals(dataType) )
        {
            dataValArray[0] = dataArray[0];
            
            dataValArray[1] = dataArray[5];
        }
        else
        {
            dataValArray[0] = dataArray[0];
			
            dataValArray[1] = dataArray[1] + dataArray[2];
            
            if( FenvaDorUtil.isNullOrNone(dataValArray[0]) &&
                    FenvaDorUtil.isNullOrNone(dataValArray[1]) &&
                    !"temperature".equals(dataType) )
            {
                dataValArray[0] = noValueText;
            }
        }

        return dataValArray;
    }
    
    protected MeasurementData saveProfile()
    {
        // Stores the collected profiles as a new battery_profile record. It inserts the row,
        // reloads it for its folder, and writes battery_profile.json with a profiles array built
        // from each entry's optionText. Returns the record, or null if any step fails.
        String[] modelList = { (String)deviceEntry.optionMap.get("model") };
        String[] serialList = { (String)deviceEntry.optionMap.get("serial") };
        String[] instNoList = { (String)deviceEntry.optionMap.get("instrument") };
        
        //Save Data
        Map resultMap = AppUtil.createBatteryDataMap("battery_profile", "", modelList, serialList, instNoList);
        
        AppDBConnection appDB = null;
        try
        {
            //Open DB connection
            appDB = AppDBConnection.createAppDBConnection(this);
            MeasurementDataManager mDataManager = appDB.getMeasurementDataManager();

            //Create new MeasurementData object and insert DB.
            MeasurementData mData = new MeasurementData(mDataManager, resultMap);
            long longId = appDB.insertMeasurementData(mData);
            
            //Load new save data
            mData = appDB.getMeasurementData(String.valueOf(longId), true);

            List entryList = new ArrayList();

            int size = profileList.size();

            for( int index = 0 ; index < size ; index++ )
            {
                KeyValueEntry entry = profileList.get(index);
                entryList.add(AppUtil.text2json2map(entry.optionText));
                if( debug > 2 ) Log.v("HOGE", "entry.optionText="+ entry.optionText);
            }

            Map profileMap = new HashMap();
            profileMap.put("profiles", entryList);

            byte[] data = AppUtil.map2json2text(profileMap).getBytes("UTF-8");

            if( FenvaDorUtil.writeFile(new File(AppUtil.getDataSavePath(getApplicationContext(), (String)mData.get("folder")), "battery_profile.json"), data) )
            {
                return mData;
            }
        }
        catch( Exception ex )
        {
            ex.printStackTrace();
        }
        finally
        {
            if( appDB != null ) appDB.close();
        }
        
        return null;
    }
    
    protected void openDataListActivity()
    {
        // Runs once. isClosing also stops the delayed fallbacks in stopGuide and stopMeasurement
        // from opening a second screen.
        if( isClosing ) return;
        isClosing = true;

        // Uploading needs the confirm dialog's upload value yes and at least one record created in
        // this session.
        boolean cloudUpload = cloudUserUploadData == null || !String.valueOf(cloudUserUploadData.get("upload")).equals("yes") ? false : true;
        if( uploadList.size() > 0 && cloudUpload )
        {
            //Show Dialog
            final CloudUploaderDialogFragment dialogFragment = CloudUploaderDialogFragment.newInstance(false);
            dialogFragment.show(getSupportFragmentManager(), "CloudUploaderDialogFragment");
            
            //Start the upload after a short delay
            mHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // After 250 ms the upload task runs with the group id and folder from the
                    // dialog. On completion it shows any result text, closes the uploader dialog
                    // and opens the data list.
                    TaskCompleteListener tcListener = new TaskCompleteListener()
                    {
                        @Override
                        public void taskCompleted(Map<String,?> map)
                        {
                            String result = (String)map.get("RESULT");
                            if( result != null )
                            {
                                FenvaDorAndroidUtil.showToast(getApplicationContext(), result);
                            }
                            
                            //Close Dialog
                            try
                            {
                                dialogFragment.dismiss();
                            }
                            catch(Exception ex){}
                            
                            startDataListActivity("function_battery", measurementData);
                        }
                    };
                    
                    for( int mi = 0 ; mi < uploadList.size() ; mi++ )
                    {
                        MeasurementData MData = uploadList.get(mi);
                        Log.v("HOGE", "MeasurementData : "+ MData.getMeasurementId() +" : "+ MData.get("folder"));
                    }

                    String measurementGroupId = (String)cloudUserUploadData.get("measurementGroupId");
                    String folder = (String)cloudUserUploadData.get("folder");
                    new CloudUploadHokTask(BatteryActivity.this, mHandler, tcListener, deviceManager, uploadList, measurementGroupId, folder).execute();
                }
            }, 250);
            // The analytics event is logged right away: GuideUpload after a saved guide run,
            // Upload otherwise.
            if(deviceEntry.optionMap.get("model") != null && deviceEntry.optionMap.get("serial") !=null )
            {
                String model = deviceEntry.optionMap.get("model").toString();
                String serial = deviceEntry.optionMap.get("serial").toString();

                if (GuideUploadFlag)
                {
                    AppUtil.logFirebaseEventNew( mFirebaseAnalytics, "select_content",model,serial,app_uuid,"Battery","GuideUpload","");
                }else{
                    AppUtil.logFirebaseEventNew( mFirebaseAnalytics, "select_content",model,serial,app_uuid,"Battery","Upload","");
                }
                GuideUploadFlag = false;
            }

            return;
        }

        // Without an upload, the data list opens at once.
        startDataListActivity("function_battery", measurementData);
    }
    
    private void releaseResources()
    {
        if( debug > 1 ) Log.v("HOGE", "destroy()");
        
        // Detaches the driver from the manager, shuts speech down and clears the keep-screen-on
        // flag.
        if( bleManager != null )
        {
            bleManager.setGennectCrossConnectionDriver(null);
        }
        
        if( mTextToSpeech != null )
        {
            mTextToSpeech.shutdown();
        }
        
        //Clear ScreenFlag
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    
    @Override
    protected void onDestroy()
    {
        releaseResources();
        
        super.onDestroy();
    }


    @Override
    public void taskCompleted(Map<String, ?> taskMap) {
        // Central dispatcher. TASK_MODE names either an event or the command whose reply arrived.
        // Each command branch reads this device's entry from RESULT under deviceManagementKey,
        // trims its text or takes its bytes, and queues the next command. Unmatched modes go to
        // the superclass.
        String taskMode = (String) taskMap.get("TASK_MODE");
        if (debug > 2) Log.v("HOGE", "taskMode=" + taskMode + "@" + this.getClass().getSimpleName());

        // Progress of the selected profile transfer task. On success the three result lists are
        // stored and the transfer chain starts; on error an alert shows. Otherwise the URI reads
        // like done/total, and the number before the slash becomes the progress.
        if ("BatteryProfileSelectedTransferTask".equals(taskMode)) {
            String result = (String) taskMap.get("RESULT");
            String uri = (String) taskMap.get("URI");
            String message = (String) taskMap.get("MESSAGE");
            String error = (String) taskMap.get("ERROR");
            Map extraMap = (Map) taskMap.get("EXTRA");
            if (debug > 2) Log.v("HOGE", "result=" + result);
            if (debug > 2) Log.v("HOGE", "uri=" + uri);
            if (debug > 2) Log.v("HOGE", "message=" + message);
            if (debug > 2) Log.v("HOGE", "error=" + error);
            if (debug > 2) Log.v("HOGE", "extraMap=" + extraMap);
            if ("TASK_COMPLETED".equals(result)) {
                dismissProgressDialog();
                unitImportList.clear();
                unitImportList.addAll((List<? extends String>) extraMap.get("$UnitImportList"));
                profileClearList.clear();
                profileClearList.addAll((List<? extends String>) extraMap.get("$ProfileClearList"));
                memClearRangeList.clear();
                memClearRangeList.addAll((List<? extends String>) extraMap.get("$MemClearRangeList"));
                // The listener is reset to this activity and polling resumes before the chain
                // starts.
                bleManager.setTaskCompleteListener(this);
                bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
                startBatteryProfileSelectedTransfer();
            } else if ("TASK_ERROR".equals(result)) {
                dismissProgressDialog();
                bleManager.setTaskCompleteListener(this);
                bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
                FenvaDorAndroidUtil.showAlertDialog(this, null, error);
            } else {
                int index = uri.indexOf("/");
                if (index != -1) {
                    setProgressDialog(FenvaDorUtil.s2i(uri.substring(0, index), -1));
                }
            }
        } else if ("LocationUpdateManager.TASK_MODE".equals(taskMode)) {
            location = (Location) taskMap.get("RESULT");
            if (debug > 2) Log.v("HOGE", "location " + location + " @ " + this.getClass().getSimpleName());
        } else if ("com.syverel.dpm.ble.ACTION_BLE_GATT_SERVICES_DISCOVERED".equals(taskMode)) {
            // Services rediscovered while recording: memory mode is switched on again with an
            // empty memOnType, so the reply restores auto measurement.
            if (viewStatus == 2) {
                memOnType = "";
                bleManager.getDriver().setCommand(":MEM ON\r\n");
            }
        } else if ("com.syverel.dpm.ble.ACTION_BLE_READ_REMOTE_RSSI".equals(taskMode)) {
            // RSSI events for this device update its rf_strength; the icon changes at the next
            // reading or status refresh. Failures are ignored.
            String address = ((BluetoothDevice) taskMap.get("RESULT")).getAddress();
            int rssi = (Integer) taskMap.get("URI");
            if (debug > 2) Log.v("HOGE", rssi + " @ " + address);
            try {
                if (address.equals(deviceEntry.optionMap.get("address"))) {
                    deviceEntry.optionMap.put("rf_strength", AppUtil.rssi2strength(rssi));
                    if (debug > 2) Log.v("HOGE", "rf_strength=" + deviceEntry.optionMap.get("rf_strength"));
                }
            } catch (Exception e) {
            }
        } else if ("TASK_MODE_SELECTOR_ITEM_SELECTED".equals(taskMode)) {
            String uri = (String) taskMap.get("URI");
            final KeyValueEntry entry = (KeyValueEntry) taskMap.get("RESULT");

            if (debug > 2) Log.v("HOGE", "entry=" + entry.key + ":" + entry.value + "@" + uri);
            // Selector results: battery_container and any URI containing # belong to the
            // superclass, profile loads the chosen profile, and anything else is a submenu key for
            // onMenuSelected.
            if ("battery_container".equals(uri)) {
                super.taskCompleted(taskMap);
            } else if ("profile".equals(uri)) {
                TextView batteryProfileNumberSelectorTextView = (TextView) findViewById(R.id.BatteryProfileNumberSelectorTextView);
                // Only a different profile reloads. Its views are blanked, and the one matching
                // slot from existProfileList is queued for :PROFILE:DATA:START.
                if (!entry.key.equals(batteryProfileNumberSelectorTextView.getTag())) {
                    batteryProfileNumberSelectorTextView.setText(entry.key);
                    batteryProfileNumberSelectorTextView.setTag(entry.key);
                    TextView batteryProfileNumberTextView = (TextView) findViewById(R.id.BatteryProfileNumberTextView);
                    batteryProfileNumberTextView.setText(entry.key);
                    batteryProfileNumberTextView.setTag(entry.key);
                    batteryProfileLocationInfoTextView.setText("");
                    batteryProfileDeviceInfoTextView.setText("");
                    batteryProfileBatteryNumberStartTextView.setText("");
                    batteryProfileBatteryNumberEndTextView.setText("");
                    batteryProfileMemoryUnitTextView.setText("");
                    batteryProfileMemoryNumberStartTextView.setText("");
                    batteryProfileMemoryNumberEndTextView.setText("");
                    isCanceled = false;
                    memUnitList.clear();
                    profileTableList.clear();
                    for (int i = 0; i < existProfileList.size(); i++) {
                        KeyValueEntry entry2 = existProfileList.get(i);
                        if (entry2.key.equals(entry.key)) {
                            profileTableList.add(KeyValueEntry.createKeyValueEntry(entry2.key, entry2.value, entry2.optionText));
                            break;
                        }
                    }
                    profileTableCount = profileTableList.size();
                    bleManager.getDriver().setCommand(":PROFILE:DATA:START\r\n");
                } else {
                    // Same profile chosen again: only guide start is re-enabled.
                    batteryGuideActionLinearLayout.setEnabled(true);
                }
            } else if (uri.indexOf("#") != -1) {
                super.taskCompleted(taskMap);
            } else {
                onMenuSelected(entry.key);
            }
        } else if ("TASK_MODE_PROGRESS_COMPLETED".equals(taskMode)) {
            String uri = (String) taskMap.get("URI");
            // Threshold import finished: the collected tables are written as battery_thresh.json
            // in a new battery_thresh record, and the threshold list opens with it.
            if ("threshold_import".equals(uri)) {
                String[] modelArray = new String[1];
                String[] serialArray = new String[1];
                String[] instrumentArray = new String[1];

                modelArray[0] = (String) deviceEntry.optionMap.get("model");
                serialArray[0] = (String) deviceEntry.optionMap.get("serial");
                instrumentArray[0] = (String) deviceEntry.optionMap.get("instrument");

                Map data = AppUtil.createBatteryDataMap("battery_thresh", "", modelArray, serialArray, instrumentArray);

                try {
                    AppDBConnection appDBConnection = AppDBConnection.createAppDBConnection(this);
                    MeasurementDataManager measurementDataManager = appDBConnection.getMeasurementDataManager();
                    MeasurementData thresholdData;
                    try {
                        // Inserted and reloaded in one step; the connection is closed even if that
                        // throws.
                        thresholdData = appDBConnection.getMeasurementData(String.valueOf(appDBConnection.insertMeasurementData(new MeasurementData(measurementDataManager, data))), true);
                    } finally {
                        appDBConnection.close();
                    }
                    List<Map> thresList = new ArrayList<>();
                    int len = thresholdList.size();
                    for (int i = 0; i < len; i++) {
                        KeyValueEntry entry = thresholdList.get(i);
                        thresList.add(AppUtil.text2json2map(entry.optionText));
                        if (debug > 2) Log.v("HOGE", "entry.optionText=" + entry.optionText);
                    }

                    Map map = new HashMap();
                    map.put("thresholds", thresList);

                    File file = new File(AppUtil.getDataSavePath(this.getApplicationContext(), (String) thresholdData.get("folder")), "battery_thresh.json");
                    byte[] buf = AppUtil.map2json2text(map).getBytes("UTF-8");

                    if (FenvaDorUtil.writeFile(file, buf)) {
                        openBatteryThresholdListActivity(thresholdData);
                    } else {
                        FenvaDorAndroidUtil.showToast(this, this.getResources().getString(R.string.common_data_save_failed));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("profile_import".equals(uri)) {
                // Profile import finished: the profiles are saved as a record and its list opens,
                // or a failure toast shows.
                MeasurementData profileData = saveProfile();
                if (profileData != null) {
                    openBatteryProfileListActivity(profileData);
                } else {
                    FenvaDorAndroidUtil.showToast(this, this.getResources().getString(R.string.common_data_save_failed));
                }
            }
        } else if ("TASK_MODE_BLE_DATA_RECEIVED".equals(taskMode)) {
            Map dataMap = (Map) taskMap.get("RESULT");
            try {
                // Readings go through addData; any exception there shows a generic error dialog.
                addData(dataMap);
            } catch (Exception e) {
                if (debug > 0) e.printStackTrace();
                FenvaDorAndroidUtil.showAlertDialog(this, this.getResources().getString(R.string.common_confirm), this.getResources().getString(R.string.commmon_error_message));
            }
        } else if ("TASK_MODE_BLE_TIME_OUT".equals(taskMode)) {
            valueListAdapter.notifyDataSetChanged();

            if (debug > 2) Log.v("HOGE", "last:" + taskMap.get("RESULT"));

            // A time-out matters only outside the driver's automatic command mode. After the stop
            // command or the memory-end command the screen leaves, opening the data list when a
            // record exists. After any other command the unit is cleared and the signal icon falls
            // back to its default.
            if (!bleManager.getDriver().isAutoCommand()) {
                String command = (String) taskMap.get("RESULT");
                if (":BLE:SET:QMEAS 0\r\n".equals(command)) {
                    if (!FenvaDorUtil.isNullOrNone(measurementData.getMeasurementId())) {
                        openDataListActivity();
                    } else {
                        finish();
                    }
                } else if (":MEM:DATA:END\r\n".equals(command)) {
                    if (!FenvaDorUtil.isNullOrNone(measurementData.getMeasurementId())) {
                        openDataListActivity();
                    } else {
                        finish();
                    }
                } else {
                    unitName = null;
                    deviceSignalStrengthImageView.setImageResource(AppUtil.getSignalStrengthResourceId(null, R.drawable.rf_strength_4));
                }
            }
        } else if ("com.syverel.dpm.ble.ACTION_BLE_GATT_DISCONNECTED".equals(taskMode) && deviceEntry != null
                && ((BluetoothDevice) taskMap.get("RESULT")).getAddress().equals(deviceEntry.optionMap.get("address"))) {
            // Only the tester's own link: other meters in reach are connected, asked who they are
            // and dropped by the connection manager when they are not registered.
            unitName = null;
            deviceSignalStrengthImageView.setImageResource(AppUtil.getSignalStrengthResourceId(null, R.drawable.rf_strength_4));
        } else if (":MEM?\r\n".equals(taskMode)) {
            // :MEM? reply: OFF switches memory on with memOnType set, so the chain goes on to read
            // the memory channel; ON goes straight to :BLE:QMEAS? 4.
            Map map1 = (Map) taskMap.get("RESULT");
            KeyValueEntry entry = null;
            if ((entry = (KeyValueEntry) map1.get(deviceManagementKey)) != null && entry.optionText != null) {
                String result = entry.optionText.trim();
                if ("OFF".equals(result)) {
                    memOnType = ":MEM?\r\n";
                    bleManager.getDriver().setCommand(":MEM ON\r\n");
                } else if ("ON".equals(result)) {
                    bleManager.getDriver().setCommand(":BLE:QMEAS? 4\r\n");
                }
            }
        } else if (":MEM ON\r\n".equals(taskMode)) {
            Map map1 = (Map) taskMap.get("RESULT");
            KeyValueEntry entry = null;
            if ((entry = (KeyValueEntry) map1.get(deviceManagementKey)) != null && entry.optionText != null) {
                String result = entry.optionText.trim();
                if ("OK".equals(result)) {
                    // An empty memOnType means the reconnect branch sent the command, so auto
                    // measurement is re-enabled; otherwise the start chain reads channel 4.
                    if (FenvaDorUtil.isNullOrNone(memOnType)) {
                        bleManager.getDriver().setCommand(":MEAS:AUTO 1\r\n");
                    } else {
                        bleManager.getDriver().setCommand(":BLE:QMEAS? 4\r\n");
                    }
                }
            }
        } else if (":BLE:QMEAS? 4\r\n".equals(taskMode)) {
            Map map1 = (Map) taskMap.get("RESULT");
            KeyValueEntry entry = null;
            if ((entry = (KeyValueEntry) map1.get(deviceManagementKey)) != null && entry.optionText != null) {
                String result = entry.optionText.trim();
                try {
                    // Channel 4 is the memory number, and its unit letter decides the next step.
                    // Parse failures are ignored.
                    List<String[]> dataList = AppUtil.parseMeasurementText(result);
                    String[] itemKeys = dataList.remove(0);
                    String[] data = new String[2];
                    if (FenvaDorUtil.s2i(itemKeys[0], 0) > 0) {
                        data = getDataValue(dataList.get(0), "memory");
                    }
                    unitName = data[0];
                    if (unitName == null) {
                        unitName = "";
                    } else {
                        int index = unitName.indexOf(".");
                        if (index != -1) unitName = unitName.substring(0, index);
                    }
                    if (debug > 2) Log.v("HOGE", "add data : memory = " + unitName);

                    // No unit: ready status, the button enabled and polling resumed. With a unit,
                    // its memory number is shown; then either memory is checked for import
                    // (settingsImport) or the auto setting is read before recording.
                    if (FenvaDorUtil.isNullOrNone(unitName)) {
                        initViewStatus(1);
                        batteryActionLinearLayout.setEnabled(true);
                        bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
                    } else {
                        dataValueTextView4.setText(data[0]);
                        dataUnitTextView4.setText(data[1]);

                        if (settingsImport) {
                            memCheckType = "start";
                            bleManager.getDriver().setCommand(":MEM:CHECK?\r\n");
                        } else {
                            bleManager.getDriver().setCommand(":MEAS:AUTO?\r\n");
                        }
                    }
                } catch (Exception e) {
                }

            }
        } else if (":MEM:CHECK?\r\n".equals(taskMode)) {
            Map map1 = (Map) taskMap.get("RESULT");
            KeyValueEntry entry = null;
            if ((entry = (KeyValueEntry) map1.get(deviceManagementKey)) != null && entry.optionText != null) {
                String result = entry.optionText.trim();
                if (debug > 2) Log.v("HOGE", "result=" + result);

                // The :MEM:CHECK? reply is a 12-character map with one character per unit letter,
                // in the order ABCDEFGHJLNP; other lengths are ignored. What follows depends on
                // memCheckType.
                if (result.length() == 12) {
                    if ("profile_export".equals(memCheckType)) {
                        // Export: the units with data are listed, so 100100000000 gives A,D. An
                        // all export with no stored data starts the profile table transfer; with
                        // data, the user must first confirm deleting. A selected export only
                        // resumes polling.
                        StringBuilder sb = new StringBuilder();
                        for (int i = 0; i < result.length(); i++) {
                            if (result.charAt(i) == '1') {
                                if (sb.length() != 0) {
                                    sb.append(",");
                                }
                                sb.append(("ABCDEFGHJLNP").charAt(i));
                            }
                        }
                        unitNames = "";
                        memUnitList.clear();
                        if (sb.length() != 0) {
                            unitNames = sb.toString();
                            memUnitList.addAll(FenvaDorUtil.s2a(FenvaDorUtil.getStrings(unitNames, ",")));
                            if (debug > 2)
                                Log.v("HOGE", "memUnitList(export)=" + FenvaDorUtil.getDebugText(memUnitList, "\r\n"));
                        }
                        if (debug > 2) Log.v("HOGE", "unitNames=" + unitNames + " : " + exportProfileMode);
                        if ("all".equals(exportProfileMode)) {
                            exportProfileMode = "";
                            if (memUnitList.size() == 0) {
                                bleManager.getDriver().setCommand(":PROFILE:TABLE:TRANS " + exportProfileCount + "\r\n");
                            } else {
                                bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
                                Intent intent = new Intent(this.getApplicationContext(), BatteryProfileConfirmActivity.class);
                                intent.putExtra("EXTRA_REFERRER", "EXTRA_REFERRER_PROFILE_DELETE_ALL_BEFORE_TRANSFER_ALL");
                                activityResultLauncherMap.get(AppUtil.REQUEST_BATTERY_PROFILE_CONFIRM).launch(intent);
                            }
                        } else {
                            exportProfileMode = "";
                            bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
                        }
                    } else if ("profile_clear".equals(memCheckType)) {
                        // Profile clear: with no stored data every profile is cleared at once;
                        // otherwise all units with data are imported first and the profiles
                        // cleared afterwards.
                        StringBuilder sb = new StringBuilder();
                        for (int i = 0; i < result.length(); i++) {
                            if (result.charAt(i) == '1') {
                                if (sb.length() != 0) {
                                    sb.append(",");
                                }
                                sb.append(("ABCDEFGHJLNP").charAt(i));
                            }
                        }
                        if (sb.length() == 0) {
                            memClearProfileType = "profile_delete_all";
                            bleManager.getDriver().setCommand(":MEM:CLEAR:PROFILE ALL\r\n");
                        } else {
                            unitNames = sb.toString();
                            memUnitList.clear();
                            memUnitList.addAll(FenvaDorUtil.s2a(FenvaDorUtil.getStrings(unitNames, ",")));
                            if (debug > 2)
                                Log.v("HOGE", "memUnitList(import)=" + FenvaDorUtil.getDebugText(memUnitList, "\r\n"));
                            String unitName = memUnitList.get(0);
                            showMemoryDataImportProgressDialog("memories_data_import_then_clear_profile", unitName);
                            bleManager.getDriver().setCommand(":MEM:UNIT:CHECK? " + unitName + "\r\n");
                        }
                    } else if ("memory".equals(memCheckType)) {
                        // Memory menu: polling is paused with an empty command, and the memory
                        // list screen opens with the map.
                        bleManager.getDriver().setCommand("");
                        Intent intent = new Intent(this.getApplicationContext(), BatteryMemoryListActivity.class);
                        intent.putExtra("EXTRA_DATA", result);
                        activityResultLauncherMap.get(AppUtil.REQUEST_BATTERY_MEMORY_LIST).launch(intent);
                    } else {
                        // Start or other types: only the current unit is imported, and only if it
                        // has data. No data, or an unknown unit, resumes the start chain with
                        // :MEAS:AUTO?. For types other than start, later models read profiles
                        // first.
                        if (!result.contains("1")) {
                            bleManager.getDriver().setCommand(":MEAS:AUTO?\r\n");
                        } else {
                            int unitIndex = (null != unitName) ? "ABCDEFGHJLNP".indexOf(unitName) : -1;
                            if (debug > 2)
                                Log.v("HOGE", "unit : " + unitName + " : " + unitIndex + " : " + result);
                            if (FenvaDorUtil.isNullOrNone(unitName) || unitIndex == -1) {
                                bleManager.getDriver().setCommand(":MEAS:AUTO?\r\n");
                                FenvaDorAndroidUtil.showToast(this, this.getResources().getString(R.string.common_import_error));
                            } else {
                                if (result.charAt(unitIndex) != '1') {
                                    bleManager.getDriver().setCommand(":MEAS:AUTO?\r\n");
                                } else {
                                    unitNames = unitName;
                                    memUnitList.clear();
                                    memUnitList.add(unitName);
                                    if (debug > 2)
                                        Log.v("HOGE", "memUnitList(1)=" + FenvaDorUtil.getDebugText(memUnitList, "\r\n"));

                                    showMemoryDataImportProgressDialog("memory_data_import", unitName);
                                    if ("start".equals(memCheckType)) {
                                        bleManager.getDriver().setCommand(":MEM:UNIT:CHECK? " + unitName + "\r\n");
                                    } else {
                                        if (isFormerModel) {
                                            bleManager.getDriver().setCommand(":MEM:UNIT:CHECK? " + unitName + "\r\n");
                                        } else {
                                            profileTableCheckType = memCheckType;
                                            bleManager.getDriver().setCommand(":PROFILE:TABLE:CHECK?\r\n");
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else if (":MEM:UNIT:CHECK? ".equals(taskMode)) {
            Map map1 = (Map) taskMap.get("RESULT");
            KeyValueEntry entry = null;
            // :MEM:UNIT:CHECK? reply is a bitmap of stored records. Each byte is padded to 8 bits
            // and reversed, so its lowest bit comes first, and position i marks record i+1. A
            // first byte of 5 gives 10100000, records 1 and 3.
            if ((entry = (KeyValueEntry) map1.get(deviceManagementKey)) != null && entry.optionMap.get("BYTE[]") != null) {
                memUnitCheckList.clear();
                byte[] buf = (byte[]) entry.optionMap.get("BYTE[]");
                if (debug > 2) Log.v("HOGE", "buf=" + AppUtil.getDebugText(buf));
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < buf.length; i++) {
                    int val = (int) buf[i];
                    if (val < 0) val += 256;
                    String str = Integer.toBinaryString(val);
                    String bitText = FenvaDorUtil.getRepeatText("0", 8 - str.length(), false) + str;
                    sb.append(new StringBuilder(bitText).reverse().toString());
                }
                String bitText = sb.toString();
                for (int i = 0; i < bitText.length(); i++) {
                    if (bitText.charAt(i) != '1') continue;
                    memUnitCheckList.add(String.valueOf(i + 1));
                }
                if (debug > 2) Log.v("HOGE", "memUnitCheckResult=" + bitText);
                memUnitCheckCount = memUnitCheckList.size();
                // Unless canceled, the data transfer session opens.
                if (!isCanceled) {
                    bleManager.getDriver().setCommand(":MEM:DATA:START\r\n");
                }
            }
        } else if (":MEM:DATA:START\r\n".equals(taskMode)) {
            Map map1 = (Map) taskMap.get("RESULT");
            KeyValueEntry entry = null;
            if ((entry = (KeyValueEntry) map1.get(deviceManagementKey)) != null && entry.optionText != null) {
                String result = entry.optionText.trim();
                if (debug > 2) Log.v("HOGE", "result=" + result);
                // Nothing to fetch closes the session. Otherwise the first record of the first
                // unit is requested, and that unit is stored as the measurement's memory.
                if (memUnitCheckList.size() == 0 || memUnitList.size() == 0) {
                    if (!isCanceled) {
                        bleManager.getDriver().setCommand(":MEM:DATA:END\r\n");
                    }
                } else {
                    String unitName = memUnitList.get(0);
                    String check = memUnitCheckList.get(0);
                    measurementData.put("memory", unitName);
                    bleManager.getDriver().setCommand(":MEM:DATA:BIN? " + unitName + "," + check + "\r\n");
                }
            }
        } else if (":MEM:DATA:BIN? ".equals(taskMode)) {
            Map map1 = (Map) taskMap.get("RESULT");
            KeyValueEntry entry = null;
            // :MEM:DATA:BIN? reply: each byte is padded to 8 bits, most significant bit first.
            // Fewer than 126 bits, or no record pending, is ignored. The fetched record number is
            // taken from the head of memUnitCheckList.
            if ((entry = (KeyValueEntry) map1.get(deviceManagementKey)) != null && entry.optionMap.get("BYTE[]") != null) {
                byte[] buf = (byte[]) entry.optionMap.get("BYTE[]");
                if (debug > 2) Log.v("HOGE", "buf=" + AppUtil.getDebugText(buf));
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < buf.length; i++) {
                    int val = (int) buf[i];
                    if (val < 0) val += 256;
                    String str = Integer.toBinaryString(val);
                    sb.append(FenvaDorUtil.getRepeatText("0", 8 - str.length(), false));
                    sb.append(str);
                }
                if (sb.length() < 126 || memUnitCheckList.size() <= 0) {
                } else {
                    if (debug > 2) Log.v("HOGE", "COMMAND_MEM_DATA_BIN : " + sb.toString());
                    String unitNumberStr = memUnitCheckList.remove(0);

                    // Bit layout: 0 exist, 1-5 year, 6-9 month, 10-14 day, 15-19 hour, 20-25
                    // minute, 26-31 second, 32-33 resistance range, 34-48 resistance, 49-50
                    // voltage range, 51-65 voltage, 66-76 temperature, 77 temperature unit, 78-79
                    // judge, 80-94 resistance warning, 95-109 resistance fail, 110-123 voltage
                    // warning, 124-125 frequency shift. On later models bit 126 is the voltage
                    // method.
                    boolean dataExist = Integer.parseInt(sb.substring(0, 1), 2) == 1;
                    int data_year = Integer.parseInt(sb.substring(1, 6), 2);
                    int data_month = Integer.parseInt(sb.substring(6, 10), 2);
                    int data_day = Integer.parseInt(sb.substring(10, 15), 2);
                    int data_hour = Integer.parseInt(sb.substring(15, 20), 2);
                    int data_minute = Integer.parseInt(sb.substring(20, 26), 2);
                    int data_second = Integer.parseInt(sb.substring(26, 32), 2);
                    int data_resistance_unit = Integer.parseInt(sb.substring(32, 34), 2);
                    int data_resistance_val = Integer.parseInt(sb.substring(34, 49), 2);
                    int data_voltage_unit = Integer.parseInt(sb.substring(49, 51), 2);
                    int data_voltage_val = Integer.parseInt(sb.substring(51, 66), 2);
                    int data_temperature_val = Integer.parseInt(sb.substring(66, 77), 2);
                    int data_temperature_unit = Integer.parseInt(sb.substring(77, 78), 2);
                    int data_judge = Integer.parseInt(sb.substring(78, 80), 2);
                    int data_thres_resistance_warning_val = Integer.parseInt(sb.substring(80, 95), 2);
                    int data_thres_resistance_fail_val = Integer.parseInt(sb.substring(95, 110), 2);
                    int data_thres_voltage_warning_val = Integer.parseInt(sb.substring(110, 124), 2);
                    int data_freq_shift = Integer.parseInt(sb.substring(124, 126), 2);
                    int voltage_method = 0;

                    if (!isFormerModel && 127 <= sb.length()) {
                        voltage_method = Integer.parseInt(sb.substring(126, 127), 2);
                    }
                    Map dataMap = new HashMap();

                    // データ存在有無
                    dataMap.put("exist", dataExist);

                    String date = "";
                    String time = "";
                    String r_range = "";
                    String resistance = "";
                    String v_range = "";
                    String voltage = "";
                    String temperature = "";
                    String c_judge = "";
                    String c_resistance_w = "";
                    String c_resistance_f = "";
                    String c_voltage_w = "";
                    Integer d_num = null;
                    boolean c_voltage_method = false;
                    int freq_shift = 0;

                    boolean prof_exist = false;
                    int prof_num = 0;
                    String location_info = "";
                    String device_info = "";
                    int battery_num = 0;

                    int temp_unit = 0;  // 0:℃  1:℉

                    if (dataExist) {
                        // 測定日時
                        int year = 0;
                        String strYear = "";
                        if (isFormerModel) {
                            // A raw year of 4 gives 2020 on the former model and 2024 on later
                            // ones.
                            year = data_year + MEM_DATA_BIN_YEAR_FOR_FORMER_MODEL;
                            strYear = String.valueOf(year);
                        } else {
                            year = data_year + MEM_DATA_BIN_YEAR;
                            strYear = String.valueOf(year);
                        }
                        // Zero-pads to yyyy-MM-dd and HH:mm:ss: month 3 and day 7 give -03-07, and
                        // hour 9, minute 5, second 0 give 09:05:00.
                        String strMonth = data_month < 10 ? strYear + "-0" + data_month : strYear + "-" + data_month;
                        String strDay = data_day < 10 ? strMonth + "-0" + data_day : strMonth + "-" + data_day;
                        String strHour = data_hour < 10 ? "0" + data_hour : String.valueOf(data_hour);
                        String strMinute = data_minute < 10 ? strHour + ":0" + data_minute : strHour + ":" + data_minute;
                        String strSecond = data_second < 10 ? strMinute + ":0" + data_second : strMinute + ":" + data_second;

                        date = strDay;
                        time = strSecond;

                        // 判定
                        String judge = "OFF";
                        // Judge 1 is PASS, 2 WARNING, 3 FAIL, anything else OFF. With OFF the rank
                        // thresholds stay empty.
                        if (data_judge == 1) {
                            judge = "PASS";
                        } else if (data_judge == 2) {
                            judge = "WARNING";
                        } else if (data_judge == 3) {
                            judge = "FAIL";
                        }
                        c_judge = judge;
                        BigDecimal bd_resistance_val = null;
                        BigDecimal bd_thres_resistance_warning_val = null;
                        BigDecimal bd_thres_resistance_fail_val = null;
                        BigDecimal bd_voltage_val = null;
                        BigDecimal bd_voltage_warning_val = null;
                        // text shown when the value is not available
                        String resistance_none = "";
                        String voltage_none = "";
                        // Ranges 0 to 3 select 3mΩ, 30mΩ, 300mΩ and 3Ω, with divisors from
                        // 1,000,000 down to 1,000. A raw 1234 in the 30mΩ range becomes 0.01234
                        // before getExponent. Values and thresholds are floored.
                        if (data_resistance_unit == 0) {
                            r_range = "3m\u03a9";
                            resistance_none = "-.---";
                            bd_resistance_val = new BigDecimal(data_resistance_val);
                            bd_thres_resistance_warning_val = new BigDecimal(data_thres_resistance_warning_val);
                            bd_thres_resistance_fail_val = new BigDecimal(data_thres_resistance_fail_val);
                            resistance = AppUtil.getExponent(bd_resistance_val.divide(new BigDecimal(1000000), AppUtil.BIGDECIMAL_SCALE, RoundingMode.FLOOR));
                            c_resistance_w = judge.equals("OFF") ? "" : AppUtil.getExponent(bd_thres_resistance_warning_val.divide(new BigDecimal(1000000), AppUtil.BIGDECIMAL_SCALE, RoundingMode.FLOOR));
                            c_resistance_f = judge.equals("OFF") ? "" : AppUtil.getExponent(bd_thres_resistance_fail_val.divide(new BigDecimal(1000000), AppUtil.BIGDECIMAL_SCALE, RoundingMode.FLOOR));
                        } else if (data_resistance_unit == 1) {
                            r_range = "30m\u03a9";
                            resistance_none = "--.--";
                            bd_resistance_val = new BigDecimal(data_resistance_val);
                            bd_thres_resistance_warning_val = new BigDecimal(data_thres_resistance_warning_val);
                            bd_thres_resistance_fail_val = new BigDecimal(data_thres_resistance_fail_val);
                            resistance = AppUtil.getExponent(bd_resistance_val.divide(new BigDecimal(100000), AppUtil.BIGDECIMAL_SCALE, RoundingMode.FLOOR));
                            c_resistance_w = judge.equals("OFF") ? "" : AppUtil.getExponent(bd_thres_resistance_warning_val.divide(new BigDecimal(100000), AppUtil.BIGDECIMAL_SCALE, RoundingMode.FLOOR));
                            c_resistance_f = judge.equals("OFF") ? "" : AppUtil.getExponent(bd_thres_resistance_fail_val.divide(new BigDecimal(100000), AppUtil.BIGDECIMAL_SCALE, RoundingMode.FLOOR));
                        } else if (data_resistance_unit == 2) {
                            r_range = "300m\u03a9";
                            resistance_none = "---.-";
                            bd_resistance_val = new BigDecimal(data_resistance_val);
                            bd_thres_resistance_warning_val = new BigDecimal(data_thres_resistance_warning_val);
                            bd_thres_resistance_fail_val = new BigDecimal(data_thres_resistance_fail_val);
                            resistance = AppUtil.getExponent(bd_resistance_val.divide(new BigDecimal(10000), AppUtil.BIGDECIMAL_SCALE, RoundingMode.FLOOR));
                            c_resistance_w = judge.equals("OFF") ? "" : AppUtil.getExponent(bd_thres_resistance_warning_val.divide(new BigDecimal(10000), AppUtil.BIGDECIMAL_SCALE, RoundingMode.FLOOR));
                            c_resistance_f = judge.equals("OFF") ? "" : AppUtil.getExponent(bd_thres_resistance_fail_val.divide(new BigDecimal(10000), AppUtil.BIGDECIMAL_SCALE, RoundingMode.FLOOR));
                        } else if (data_resistance_unit == 3) {
                            r_range = "3\u03a9";
                            resistance_none = "-.---";
                            bd_resistance_val = new BigDecimal(data_resistance_val);
                            bd_thres_resistance_warning_val = new BigDecimal(data_thres_resistance_warning_val);
                            bd_thres_resistance_fail_val = new BigDecimal(data_thres_resistance_fail_val);
                            resistance = AppUtil.getExponent(bd_resistance_val.divide(new BigDecimal(1000), AppUtil.BIGDECIMAL_SCALE, RoundingMode.FLOOR));
                            c_resistance_w = judge.equals("OFF") ? "" : AppUtil.getExponent(bd_thres_resistance_warning_val.divide(new BigDecimal(1000), AppUtil.BIGDECIMAL_SCALE, RoundingMode.FLOOR));
                            c_resistance_f = judge.equals("OFF") ? "" : AppUtil.getExponent(bd_thres_resistance_fail_val.divide(new BigDecimal(1000), AppUtil.BIGDECIMAL_SCALE, RoundingMode.FLOOR));
                        }
                        // Applied after the range conversion, so these raw values override it:
                        // 32767 shows the range's dash text, 32766 and 32765 an empty value, and
                        // 32764 +OVER.
                        if (data_resistance_val == 32767) {
                            resistance = resistance_none;
                        } else if (data_resistance_val == 32766 || data_resistance_val == 32765) {
                            resistance = "";
                        } else if (data_resistance_val == 32764) {
                            resistance = "+OVER";
                        }

                        // Voltage is stored with an offset of 10000: raw 13500 gives 3.5 in the 6V
                        // range and 35 in the 60V range. The warning threshold has no offset.
                        if (data_voltage_unit == 0) {
                            v_range = "6V";
                            voltage_none = "--.--";
                            bd_voltage_val = new BigDecimal(data_voltage_val - 10000);
                            bd_voltage_warning_val = new BigDecimal(data_thres_voltage_warning_val);
                            voltage = AppUtil.getExponent(bd_voltage_val.divide(new BigDecimal(1000), AppUtil.BIGDECIMAL_SCALE, RoundingMode.FLOOR));
                            c_voltage_w = judge.equals("OFF") ? "" : AppUtil.getExponent(bd_voltage_warning_val.divide(new BigDecimal(1000), AppUtil.BIGDECIMAL_SCALE, RoundingMode.FLOOR));
                        } else if (data_voltage_unit == 1) {
                            v_range = "60V";
                            voltage_none = "-.---";
                            bd_voltage_val = new BigDecimal(data_voltage_val - 10000);
                            bd_voltage_warning_val = new BigDecimal(data_thres_voltage_warning_val);
                            voltage = AppUtil.getExponent(bd_voltage_val.divide(new BigDecimal(100), AppUtil.BIGDECIMAL_SCALE, RoundingMode.FLOOR));
                            c_voltage_w = judge.equals("OFF") ? "" : AppUtil.getExponent(bd_voltage_warning_val.divide(new BigDecimal(100), AppUtil.BIGDECIMAL_SCALE, RoundingMode.FLOOR));
                        }
                        // Raw 32767 shows dashes, 32766 +OVER and 32765 -OVER.
                        if (data_voltage_val == 32767) {
                            voltage = voltage_none;
                        } else if (data_voltage_val == 32766) {
                            voltage = "+OVER";
                        } else if (data_voltage_val == 32765) {
                            voltage = "-OVER";
                        }

                        d_num = Integer.parseInt(unitNumberStr);

                        // Temperature is raw minus 200, divided by 20, in Celsius: raw 700 gives
                        // 25.0. For Fahrenheit the Celsius value is converted, so 25 gives 77.0.
                        // Raw 2047 is empty, 2046 +OVER and 2045 -OVER.
                        int data_temperature_val_10 = data_temperature_val - 200;
                        float celsius = (float) data_temperature_val_10 / 20f;
                        if (data_temperature_unit == 0) {
                            temperature = String.valueOf(celsius);
                            int index = temperature.indexOf(".");
                            if (index != -1) {
                                BigDecimal bigDecimal = new BigDecimal(temperature).setScale(1, RoundingMode.HALF_UP);
                                temperature = bigDecimal.toPlainString();
                            }
                        } else if (data_temperature_unit == 1) {
                            temperature = (new BigDecimal(celsius).multiply(new BigDecimal("1.8")).add(new BigDecimal(32))).setScale(1, RoundingMode.HALF_UP).toPlainString();
                        }
                        if (data_temperature_val == 2047) {
                            temperature = "";
                        } else if (data_temperature_val == 2046) {
                            temperature = "+OVER";
                        } else if (data_temperature_val == 2045) {
                            temperature = "-OVER";
                        }
                        temp_unit = data_temperature_unit;
                        freq_shift = data_freq_shift;

                        c_voltage_method = voltage_method == 1;

                        // プロファイル
                        String key = memUnitList.get(0) + "|" + d_num;
                        Map profileMap = this.profileMap.get(key);
                        if (profileMap != null) {
                            prof_num = (Integer) profileMap.get("prof_num");
                            location_info = (String) profileMap.get("location_info");
                            if (profileMap.get("location_info") == null && profileMap.get("position_info") != null) {
                                location_info = (String) profileMap.get("position_info");
                            }
                            device_info = (String) profileMap.get("device_info");
                            battery_num = (Integer) profileMap.get("battery_num");
                            prof_exist = true;
                        }
                    } else {
                        // 測定日時
                        String nowDate = AppUtil.getDateTime(Calendar.getInstance().getTime());
                        date = nowDate.substring(0, 10);
                        time = nowDate.substring(11);
                        d_num = Integer.parseInt(unitNumberStr);
                    }

                    dataMap.put("date", date);
                    dataMap.put("time", time);
                    dataMap.put("r_range", r_range);
                    dataMap.put("resistance", resistance);
                    dataMap.put("v_range", v_range);
                    dataMap.put("voltage", voltage);
                    dataMap.put("temperature", temperature);
                    dataMap.put("c_judge", c_judge);
                    dataMap.put("c_resistance_w", c_resistance_w);
                    dataMap.put("c_resistance_f", c_resistance_f);
                    dataMap.put("c_voltage_w", c_voltage_w);
                    dataMap.put("d_num", d_num);
                    dataMap.put("freq_shift", freq_shift);
                    dataMap.put("comment", "");

                    dataMap.put("temp_unit", temp_unit);
                    dataMap.put("c_voltage_method", c_voltage_method);
                    dataMap.put("prof_exist", prof_exist);
                    dataMap.put("prof_num", prof_num);
                    dataMap.put("location_info", location_info);
                    dataMap.put("device_info", device_info);
                    dataMap.put("battery_num", battery_num);

                    if (debug > 2) Log.v("HOGE", "dataMap=" + dataMap);

                    // Views refresh only with the last record of the unit; each earlier record is
                    // only merged.
                    setDataList(date, time, dataMap, memUnitCheckList.size() == 0);

                    if (memUnitCheckList.size() == 0) {
                        notifyDataSetChanged();
                        bleManager.getDriver().setCommand(":MEM:DATA:END\r\n");
                    } else {
                        String unitName = memUnitList.get(0);
                        String check = memUnitCheckList.get(0);

                        // Progress is 100 minus the share left: 4 records with 3 left gives 25.
                        int progress = 100 - memUnitCheckList.size() * 100 / memUnitCheckCount;
                        setProgressDialog(progress);

                        measurementData.put("memory", unitName);

                        bleManager.getDriver().setCommand(":MEM:DATA:BIN? " + unitName + "," + check + "\r\n");
                    }
                }
            }
        } else if (":MEM:DATA:END\r\n".equals(taskMode)) {
            Map map1 = (Map) taskMap.get("RESULT");
            KeyValueEntry entry = null;
            if ((entry = (KeyValueEntry) map1.get(deviceManagementKey)) != null && entry.optionText != null) {
                String result = entry.optionText.trim();
                if (debug > 2) Log.v("HOGE", "COMMAND_MEM_DATA_END");
                if (debug > 2) Log.v("HOGE", "result=" + result);
                if (debug > 2) Log.v("HOGE", "progressType=" + progressType);
                if (debug > 2) Log.v("HOGE", "dataList=" + dataList);
                // Unless canceled, each imported unit is saved as its own record for any of the
                // four memories_ types. The measurement id is cleared so createMeasureData inserts
                // a new row, the readings are cleared after saving, and the id is cleared again
                // for the next unit.
                if (!isCanceled && ("memories_data_import".equals(progressType) || "memories_data_import_then_clear_profile".equals(progressType) || "memories_data_import_then_mem_clear_range".equals(progressType) || "memories_data_import_then_clear_profile_all".equals(progressType))) {
                    measurementData.clearMeasurementId();
                    if (dataList.size() != 0) {
                        if (saveData()) {
                            if (null !=  deviceEntry.optionMap.get("model") && null !=  deviceEntry.optionMap.get("serial")){
                                String instrumentName = deviceEntry.optionMap.get("model").toString();
                                String serialNumber = deviceEntry.optionMap.get("serial").toString();
                                AppUtil.logFirebaseEventNew(mFirebaseAnalytics, FirebaseAnalytics.Event.SELECT_CONTENT, instrumentName, serialNumber, app_uuid, "Battery", "MemoryImport", "");
                            }
                        }
                        dataList.clear();
                        measurementData.clearMeasurementId();
                    }
                }
                // Last unit done: canceled resumes polling. The two confirm types show a dialog
                // and send an empty command, and then_clear_profile_all clears every profile. The
                // clear-range type moves the transfer chain on without a command. Anything else
                // resumes the start chain with :MEAS:AUTO?. With units left, the next one is
                // imported.
                if (memUnitList.size() <= 1) {
                    setProgressDialog(100);
                    if (debug > 2) Log.v("HOGE", "progressType=" + progressType);
                    String command = null;
                    if (isCanceled) {
                        command = ":BLE:QMEAS?\r\n";
                    } else if ("memories_data_import".equals(progressType)) {
                        showMemoryListSaveConfirmDialog(progressType);
                        command = "";
                    } else if ("memories_data_import_then_clear_profile".equals(progressType)) {
                        showMemoryListSaveConfirmDialog(progressType);
                        command = "";
                    } else if ("memories_data_import_then_clear_profile_all".equals(progressType)) {
                        memClearProfileType = "memories_data_import_then_clear_profile_all";
                        command = ":MEM:CLEAR:PROFILE ALL\r\n";
                    } else if ("memories_data_import_then_mem_clear_range".equals(progressType)) {
                        unitImportList.clear();
                        startBatteryProfileSelectedTransfer();
                    } else {
                        command = ":MEAS:AUTO?\r\n";
                    }
                    if (command != null) {
                        bleManager.getDriver().setCommand(command);
                    }
                } else {
                    memUnitList.remove(0);
                    String unitName = memUnitList.get(0);
                    showMemoryDataImportProgressDialog(progressType, unitName);
                    bleManager.getDriver().setCommand(":MEM:UNIT:CHECK? " + unitName + "\r\n");
                }
            }
        } else if (":MEAS:AUTO?\r\n".equals(taskMode)) {
            Map map1 = (Map) taskMap.get("RESULT");
            KeyValueEntry entry = null;
            if ((entry = (KeyValueEntry) map1.get(deviceManagementKey)) != null && entry.optionText != null) {
                // Stores the auto setting to restore at stop, then forces auto on.
                measAuto = entry.optionText.trim();
                if (debug > 2) Log.v("HOGE", "measAuto=" + measAuto);
                bleManager.getDriver().setCommand(":MEAS:AUTO 1\r\n");
            }
        } else if (":MEAS:AUTO ".equals(taskMode)) {
            Map map1 = (Map) taskMap.get("RESULT");
            KeyValueEntry entry = null;
            if ((entry = (KeyValueEntry) map1.get(deviceManagementKey)) != null && entry.optionText != null) {
                String result = entry.optionText.trim();
                if (debug > 2) Log.v("HOGE", "result=" + result);

                // While stopping, home and back leave the screen. Other stops return to ready if
                // nothing was recorded, or open the data list.
                if (isStopping) {
                    if ("home".equals(stopType) || "back".equals(stopType)) {
                        // メモリーデータが取得されていれば、一覧を表示
                        if (!FenvaDorUtil.isNullOrNone(measurementData.getMeasurementId())) {
                            openDataListActivity();
                        } else {
                            finish();
                        }
                    } else {
                        // すでに測定を開始しているかチェック
                        if (FenvaDorUtil.isNullOrNone(measurementData.getMeasurementId())) {
                            initViewStatus(1);
                            batteryActionLinearLayout.setEnabled(true);
                            bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
                            isStopping = false;
                        } else {
                            openDataListActivity();
                        }
                    }
                } else {
                    // Not stopping: channels 1 to 11 are set up, or 1 to 12 on later models.
                    if (isFormerModel) {
                        bleManager.getDriver().setCommand(":BLE:SET:QMEAS 1,1,2,3,4,5,6,7,8,9,10,11\r\n");
                    } else {
                        bleManager.getDriver().setCommand(":BLE:SET:QMEAS 1,1,2,3,4,5,6,7,8,9,10,11,12\r\n");
                    }
                }
            }
        } else if (":BLE:SET:QMEAS 1,1,2,3,4,5,6,7,8,9,10,11\r\n".equals(taskMode)) {
            Map map1 = (Map) taskMap.get("RESULT");
            KeyValueEntry entry = null;
            if ((entry = (KeyValueEntry) map1.get(deviceManagementKey)) != null && entry.optionText != null) {
                String result = entry.optionText.trim();
                if (debug > 2) Log.v("HOGE", "result=" + result);

                // Channels set: the button becomes stop, and polling of readings starts with the
                // same channel list.
                batteryActionLinearLayout.setEnabled(true);
                batteryActionTextView.setText(R.string.common_stop);
                batteryGuideLinearLayout.setEnabled(false);
                bleManager.getDriver().setCommand(":BLE:QMEAS? 1,2,3,4,5,6,7,8,9,10,11\r\n");
            }
        } else if (":BLE:SET:QMEAS 1,1,2,3,4,5,6,7,8,9,10,11,12\r\n".equals(taskMode)) {
            Map map1 = (Map) taskMap.get("RESULT");
            KeyValueEntry entry = null;
            if ((entry = (KeyValueEntry) map1.get(deviceManagementKey)) != null && entry.optionText != null) {
                String result = entry.optionText.trim();
                if (debug > 2) Log.v("HOGE", "result=" + result);

                batteryActionLinearLayout.setEnabled(true);
                batteryActionTextView.setText(R.string.common_stop);
                batteryGuideLinearLayout.setEnabled(false);
                // During guide start, :GUIDE:START with the profile number is sent instead of the
                // polling command.
                if ("guide_starting".equals(batteryGuideActionLinearLayout.getTag())) {
                    String profileNumber = String.valueOf(batteryProfileNumberTextView.getTag());
                    bleManager.getDriver().setCommand(":GUIDE:START " + profileNumber + "\r\n");
                } else {
                    bleManager.getDriver().setCommand(":BLE:QMEAS? 1,2,3,4,5,6,7,8,9,10,11,12\r\n");
                }
            }
        } else if (":BLE:SET:QMEAS 0\r\n".equals(taskMode)) {
            // Stop confirmed: with no saved auto setting the screen goes straight back to ready.
            // Otherwise the setting is restored, and its reply completes the stop.
            if (FenvaDorUtil.isNullOrNone(measAuto)) {
                bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
                initViewStatus(1);
                batteryActionLinearLayout.setEnabled(true);
            } else {
                isStopping = true;
                bleManager.getDriver().setCommand(":MEAS:AUTO " + measAuto + "\r\n");
            }
        } else if (":GUIDE:START ".equals(taskMode)) {
            Map map1 = (Map) taskMap.get("RESULT");
            KeyValueEntry entry = null;
            if ((entry = (KeyValueEntry) map1.get(deviceManagementKey)) != null && entry.optionText != null) {
                String result = entry.optionText.trim();
                if (debug > 2) Log.v("HOGE", "result=" + result);
                // Guide started: the next numbers begin at the profile's first battery and memory,
                // the end fields are cleared and the start is announced. The :GUIDE:IN:PROGRESS
                // marker starts the 5-second status polling. Any other reply ends the activity.
                if ("OK".equals(result)) {
                    // 現在の数値を保持
                    batteryNextBatteryNumberTextView.setText(batteryProfileBatteryNumberStartTextView.getText());
                    batteryNextMemoryNumberTextView.setText(batteryProfileMemoryNumberStartTextView.getText());
                    batteryNextMemoryUnitTextView.setText(batteryProfileMemoryUnitTextView.getText());

                    batteryProfileBatteryNumberEndTextView.setText("");
                    batteryProfileMemoryNumberEndTextView.setText("");

                    List<String> speeches = new ArrayList<>();
                    speeches.add(getString(R.string.function_battery_guide_speech_start_guide));
                    speeches.add(getString(R.string.function_battery_guide_speech_next_battery_no, batteryNextBatteryNumberTextView.getText()));

                    speechGuide(speeches, false);

                    batteryGuideActionLinearLayout.setEnabled(true);
                    bleManager.getDriver().setCommand(":GUIDE:IN:PROGRESS");
                    startCheckGuide();
                } else {
                    bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
                    finish();
                }
            }
        } else if (":GUIDE?\r\n".equals(taskMode)) {
            Map map1 = (Map) taskMap.get("RESULT");
            KeyValueEntry entry = null;
            if ((entry = (KeyValueEntry) map1.get(deviceManagementKey)) != null && entry.optionText != null) {
                String result = entry.optionText.trim();
                if (debug > 2) Log.v("HOGE", "result=" + result);

                // Status 0 means the guide finished on the device: the readings are saved and the
                // data list opens.
                if ("0".equals(result)) {
                    // 終了
                    bleManager.getGennectCrossBleService().setClearCommandEntry(true);
                    if (dataList.size() != 0) {
                        saveData();
                        dataList.clear();
                    }
                    openDataListActivity();
                }
            }
        } else if (":GUIDE:STOP\r\n".equals(taskMode)) {
            // Guide stop confirmed: the queue is emptied and the data list opens.
            bleManager.getDriver().setCommand(null);
            openDataListActivity();
        } else if (":MEM:CLEAR ".equals(taskMode)) {
            Map map1 = (Map) taskMap.get("RESULT");
            KeyValueEntry entry = null;
            if ((entry = (KeyValueEntry) map1.get(deviceManagementKey)) != null && entry.optionText != null) {
                String result = entry.optionText.trim();
                if (debug > 2) Log.v("HOGE", "result=" + result);
                // Clears the chosen units one reply at a time. After the last one polling resumes,
                // and an OK shows the deletion message.
                if (memUnitList.size() <= 1) {
                    bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
                    if ("OK".equals(result)) {
                        // メモリーデータ削除完了のメッセージを表示
                        FenvaDorAndroidUtil.showAlertDialog(this, null, this.getResources().getString(R.string.function_battery_maintenance_memory_delete_completed_dialog_message, unitNames));
                    }
                } else {
                    memUnitList.remove(0);
                    String unitName = memUnitList.get(0);
                    bleManager.getDriver().setCommand(":MEM:CLEAR " + unitName + "\r\n");
                }
            }
        } else if (":MEM:CLEAR:PROFILE ALL\r\n".equals(taskMode)) {
            Map map1 = (Map) taskMap.get("RESULT");
            KeyValueEntry entry = null;
            if ((entry = (KeyValueEntry) map1.get(deviceManagementKey)) != null && entry.optionText != null) {
                String result = entry.optionText.trim();
                if (debug > 2) Log.v("HOGE", "result=" + result);
                // Success shows the dialog chosen by memClearProfileType; polling resumes in
                // either case.
                if ("OK".equals(result)) {
                    showClearProfileAllConfirmDialog(memClearProfileType);
                }
                bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
            }
        } else if (":PROFILE:CLEAR ".equals(taskMode)) {
            Map map1 = (Map) taskMap.get("RESULT");
            KeyValueEntry entry = null;
            if ((entry = (KeyValueEntry) map1.get(deviceManagementKey)) != null && entry.optionText != null) {
                String result = entry.optionText.trim();
                if (debug > 2) Log.v("HOGE", "result=" + result);
                if (isCanceled) {
                    bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
                } else {
                    // Clears one profile per reply and updates progress. When the last one
                    // succeeds during a selected transfer, the other lists are emptied and the
                    // chain moves on to export.
                    if (clearProfileList.size() <= 1) {
                        setProgressDialog(100);
                        bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
                        if ("OK".equals(result)) {
                            if ("profile_clear_then_profile_data_trans".equals(progressType)) {
                                unitImportList.clear();
                                memClearRangeList.clear();
                                profileClearList.clear();
                                startBatteryProfileSelectedTransfer();
                            } else {
                                // プロファイルデータの削除完了のメッセージを表示
                                FenvaDorAndroidUtil.showAlertDialog(this, null, this.getResources().getString(R.string.function_battery_maintenance_profile_clear_completed_dialog_message));
                            }
                        }
                    } else {
                        clearProfileList.remove(0);
                        setProgressDialog(100 - clearProfileList.size() * 100 / clearProfileCount);
                        String no = clearProfileList.get(0);
                        bleManager.getDriver().setCommand(":PROFILE:CLEAR " + no + "\r\n");
                    }
                }
            }
        } else if (":MEM:CLEAR:RANGE ".equals(taskMode)) {
            Map map1 = (Map) taskMap.get("RESULT");
            KeyValueEntry entry = null;
            if ((entry = (KeyValueEntry) map1.get(deviceManagementKey)) != null && entry.optionText != null) {
                String result = entry.optionText.trim();
                if (debug > 2) Log.v("HOGE", "result=" + result);
                if (isCanceled) {
                    bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
                } else {
                    // Clears one memory range per reply. The last success empties the import and
                    // range lists and moves the chain on.
                    if (memClearRangeList.size() <= 1) {
                        bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
                        if ("OK".equals(result)) {
                            unitImportList.clear();
                            memClearRangeList.clear();
                            startBatteryProfileSelectedTransfer();
                        }
                    } else {
                        memClearRangeList.remove(0);
                        String unitRange = memClearRangeList.get(0);
                        bleManager.getDriver().setCommand(":MEM:CLEAR:RANGE " + unitRange + "\r\n");
                    }
                }
            }
        } else if (":COMP:TABLE:CHECK?\r\n".equals(taskMode)) {
            compTableCount = 0;
            compTableList.clear();
            thresholdList.clear();
            Map map1 = (Map) taskMap.get("RESULT");
            KeyValueEntry entry = null;
            // :COMP:TABLE:CHECK? reply: each byte is reversed without padding, so bit j of byte i
            // marks table i*8+1+j. Byte 0 with value 5 gives tables 1 and 3, and byte 1 with value
            // 1 gives table 9. With no tables the threshold list opens empty.
            if ((entry = (KeyValueEntry) map1.get(deviceManagementKey)) != null && entry.optionMap.get("BYTE[]") != null) {
                byte[] buf = (byte[]) entry.optionMap.get("BYTE[]");
                for (int i = 0; i < buf.length; i++) {
                    int val = (int) buf[i];
                    if (val < 0) val += 256;
                    String str = Integer.toBinaryString(val);
                    str = new StringBuilder(str).reverse().toString();
                    int a = i * 8 + 1;
                    for (int j = 0; j < str.length(); j++) {
                        if (str.charAt(j) != '1') continue;
                        compTableList.add(String.valueOf(a + j));
                    }
                }
                if (compTableList.size() > 0) {
                    compTableCount = compTableList.size();
                    bleManager.getDriver().setCommand(":COMP:DATA:START\r\n");
                } else {
                    openBatteryThresholdListActivity(null);
                    bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
                }
            }
        } else if (":PROFILE:TABLE:CHECK?\r\n".equals(taskMode)) {
            profileTableCount = 0;
            profileTableList.clear();
            profileList.clear();
            Map map1 = (Map) taskMap.get("RESULT");
            KeyValueEntry entry = null;
            // :PROFILE:TABLE:CHECK? reply: one byte per profile slot, counted from 1. The top four
            // bits index ABCDEFGHJLNP and the lowest bit marks existence. A first byte of 33,
            // binary 00100001, is slot 1, unit C, existing.
            if ((entry = (KeyValueEntry) map1.get(deviceManagementKey)) != null && entry.optionMap.get("BYTE[]") != null) {
                byte[] buf = (byte[]) entry.optionMap.get("BYTE[]");
                existProfileList.clear();
                for (int i = 0; i < buf.length; i++) {
                    int val = (int) buf[i];
                    if (val < 0) val += 256;
                    String str = Integer.toBinaryString(val);
                    str = FenvaDorUtil.getRepeatText("0", 8 - str.length(), false) + str;
                    int unitNo = Integer.parseInt(str.substring(0, 4), 2);
                    int prof_exist = Integer.parseInt(str.substring(7, 8), 2);
                    int a = i + 1;
                    KeyValueEntry kvEntry = new KeyValueEntry(String.valueOf(a), String.valueOf(prof_exist));
                    kvEntry.optionText = ("ABCDEFGHJLNP").substring(unitNo, unitNo + 1);

                    // With units chosen, only the existing profiles of those units are read;
                    // otherwise every existing one is read.
                    if (memUnitList.size() > 0) {
                        boolean containsUnit = memUnitList.contains(kvEntry.optionText);
                        if (containsUnit && (prof_exist == 1)) {
                            profileTableList.add(kvEntry);
                        }
                    } else {
                        if (prof_exist == 1) {
                            profileTableList.add(kvEntry);
                        }
                    }
                    if (prof_exist == 1) {
                        existProfileList.add(kvEntry);
                    }
                }
                // A guide check only refreshes the list. Otherwise profiles are read one by one;
                // with none to read, the memory import or the profile list follows.
                if ("guide".equals(profileTableCheckType)) {
                    bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
                } else if (profileTableList.size() > 0) {
                    profileTableCount = profileTableList.size();
                    bleManager.getDriver().setCommand(":PROFILE:DATA:START\r\n");
                } else {
                    if (memUnitList.size() > 0) {
                        String unitName = memUnitList.get(0);
                        bleManager.getDriver().setCommand(":MEM:UNIT:CHECK? " + unitName + "\r\n");
                    } else {
                        dismissProgressDialog();
                        openBatteryProfileListActivity(null);
                        bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
                    }
                }
            }
        } else if (":COMP:DATA:START\r\n".equals(taskMode)) {
            Map map1 = (Map) taskMap.get("RESULT");
            KeyValueEntry entry = null;
            if ((entry = (KeyValueEntry) map1.get(deviceManagementKey)) != null && entry.optionText != null) {
                String result = entry.optionText.trim();
                if (debug > 2) Log.v("HOGE", "result=" + result);
                // Requests the first table, or ends the session when none remain and the import
                // was not canceled.
                if (compTableList.size() == 0) {
                    if (!isCanceled) {
                        bleManager.getDriver().setCommand(":COMP:DATA:END\r\n");
                    }
                } else {
                    String tableNumber = compTableList.get(0);
                    bleManager.getDriver().setCommand(":COMP:DATA:BIN? " + tableNumber + "\r\n");
                }
            }
        } else if (":PROFILE:DATA:START\r\n".equals(taskMode)) {
            Map map1 = (Map) taskMap.get("RESULT");
            KeyValueEntry entry = null;
            if ((entry = (KeyValueEntry) map1.get(deviceManagementKey)) != null && entry.optionText != null) {
                String result = entry.optionText.trim();
                if (debug > 2) Log.v("HOGE", "result=" + result);
                if (profileTableList.size() == 0) {
                    if (!isCanceled) {
                        bleManager.getDriver().setCommand(":PROFILE:DATA:END\r\n");
                    }
                } else {
                    // profileMap is reset once per read session, before the first profile.
                    profileMap.clear();
                    KeyValueEntry kvEntry = profileTableList.get(0);
                    bleManager.getDriver().setCommand(":PROFILE:DATA:BIN? " + kvEntry.key + "\r\n");
                }
            }
        } else if (":COMP:DATA:BIN? ".equals(taskMode)) {
            Map map1 = (Map) taskMap.get("RESULT");
            KeyValueEntry entry = null;
            if ((entry = (KeyValueEntry) map1.get(deviceManagementKey)) != null && entry.optionMap.get("BYTE[]") != null) {
                byte[] buf = (byte[]) entry.optionMap.get("BYTE[]");
                if (debug > 2) Log.v("HOGE", "buf=" + AppUtil.getDebugText(buf));
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < buf.length; i++) {
                    int val = (int) buf[i];
                    if (val < 0) val += 256;
                    String str = Integer.toBinaryString(val);
                    sb.append(FenvaDorUtil.getRepeatText("0", 8 - str.length(), false));
                    sb.append(str);
                }
                if (debug > 2) Log.v("HOGE", "binary=" + sb.toString());

                // Threshold record layout: bits 0-1 resistance range, 2-16 warning, 17-31 fail,
                // 32-33 voltage range, 34-47 voltage warning, and bit 48 the voltage method on
                // later models. A record whose fields are all zero is an empty table.
                int data_thres_resistance_unit = Integer.parseInt(sb.substring(0, 2), 2);
                int data_thres_resistance_warning_val = Integer.parseInt(sb.substring(2, 17), 2);
                int data_thres_resistance_fail_val = Integer.parseInt(sb.substring(17, 32), 2);
                int data_thres_voltage_unit = Integer.parseInt(sb.substring(32, 34), 2);
                int data_thres_voltage_warning_val = Integer.parseInt(sb.substring(34, 48), 2);
                int voltage_method = 0;
                if (!isFormerModel) {
                    voltage_method = Integer.parseInt(sb.substring(48, 49), 2);
                }
                if (compTableList.size() <= 0) {
                } else {
                    int tableNumber = Integer.parseInt(compTableList.remove(0));

                    Map dataMap = new HashMap();
                    if (data_thres_resistance_unit == 0 && data_thres_resistance_warning_val == 0 && data_thres_resistance_fail_val == 0 && data_thres_voltage_unit == 0 && data_thres_voltage_warning_val == 0) {
                        dataMap.put("exist", Boolean.FALSE);
                        dataMap.put("d_num", tableNumber);
                        dataMap.put("name", "");
                    } else {
                        dataMap.put("exist", Boolean.TRUE);
                        dataMap.put("d_num", tableNumber);
                        dataMap.put("name", "");
                        BigDecimal bd_resistance_val = null;
                        BigDecimal bd_voltage_val = null;
                        // Range 1 is 30mΩ, 2 is 300mΩ, 3 is 3Ω, and anything else 3mΩ, with the
                        // same divisors as memory records. Voltage range 0 is 6V divided by 1000;
                        // anything else is 60V divided by 100.
                        if (data_thres_resistance_unit == 1) {
                            dataMap.put("r_range", "30m\u03a9");
                            bd_resistance_val = new BigDecimal(data_thres_resistance_warning_val);
                            bd_voltage_val = new BigDecimal(data_thres_resistance_fail_val);
                            dataMap.put("c_resistance_w", AppUtil.getExponent(bd_resistance_val.divide(new BigDecimal(100000), AppUtil.BIGDECIMAL_SCALE, RoundingMode.FLOOR)));
                            dataMap.put("c_resistance_f", AppUtil.getExponent(bd_voltage_val.divide(new BigDecimal(100000), AppUtil.BIGDECIMAL_SCALE, RoundingMode.FLOOR)));
                        } else if (data_thres_resistance_unit == 2) {
                            dataMap.put("r_range", "300m\u03a9");
                            bd_resistance_val = new BigDecimal(data_thres_resistance_warning_val);
                            bd_voltage_val = new BigDecimal(data_thres_resistance_fail_val);
                            dataMap.put("c_resistance_w", AppUtil.getExponent(bd_resistance_val.divide(new BigDecimal(10000), AppUtil.BIGDECIMAL_SCALE, RoundingMode.FLOOR)));
                            dataMap.put("c_resistance_f", AppUtil.getExponent(bd_voltage_val.divide(new BigDecimal(10000), AppUtil.BIGDECIMAL_SCALE, RoundingMode.FLOOR)));
                        } else if (data_thres_resistance_unit == 3) {
                            dataMap.put("r_range", "3\u03a9");
                            bd_resistance_val = new BigDecimal(data_thres_resistance_warning_val);
                            bd_voltage_val = new BigDecimal(data_thres_resistance_fail_val);
                            dataMap.put("c_resistance_w", AppUtil.getExponent(bd_resistance_val.divide(new BigDecimal(1000), AppUtil.BIGDECIMAL_SCALE, RoundingMode.FLOOR)));
                            dataMap.put("c_resistance_f", AppUtil.getExponent(bd_voltage_val.divide(new BigDecimal(1000), AppUtil.BIGDECIMAL_SCALE, RoundingMode.FLOOR)));
                        } else {
                            dataMap.put("r_range", "3m\u03a9");
                            bd_resistance_val = new BigDecimal(data_thres_resistance_warning_val);
                            bd_voltage_val = new BigDecimal(data_thres_resistance_fail_val);
                            dataMap.put("c_resistance_w", AppUtil.getExponent(bd_resistance_val.divide(new BigDecimal(1000000), AppUtil.BIGDECIMAL_SCALE, RoundingMode.FLOOR)));
                            dataMap.put("c_resistance_f", AppUtil.getExponent(bd_voltage_val.divide(new BigDecimal(1000000), AppUtil.BIGDECIMAL_SCALE, RoundingMode.FLOOR)));
                            if (debug > 2)
                                Log.v("HOGE", "3m ..... " + data_thres_resistance_fail_val + " : " + Integer.parseInt(sb.substring(17, 32), 2) + " : " + bd_voltage_val + " : " + dataMap.get("c_resistance_f"));
                        }
                        if (data_thres_voltage_unit == 0) {
                            dataMap.put("v_range", "6V");
                            dataMap.put("c_voltage_w", AppUtil.getExponent(new BigDecimal(data_thres_voltage_warning_val).divide(new BigDecimal(1000), AppUtil.BIGDECIMAL_SCALE, RoundingMode.FLOOR)));
                        } else {
                            dataMap.put("v_range", "60V");
                            dataMap.put("c_voltage_w", AppUtil.getExponent(new BigDecimal(data_thres_voltage_warning_val).divide(new BigDecimal(100), AppUtil.BIGDECIMAL_SCALE, RoundingMode.FLOOR)));
                        }
                        dataMap.put("c_voltage_method", voltage_method == 1);
                    }
                    if (debug > 2) Log.v("HOGE", "dataMap=" + dataMap);

                    // Stored as text keyed by table number. Progress stops at 99 until the end
                    // reply sets 100.
                    KeyValueEntry entry1 = new KeyValueEntry(String.valueOf(tableNumber), "b");
                    try {
                        entry1.optionText = AppUtil.map2text(dataMap);
                        if (debug > 2) Log.v("HOGE", "optionText=" + entry1.optionText);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    thresholdList.add(entry1);

                    if (compTableList.size() == 0) {
                        bleManager.getDriver().setCommand(":COMP:DATA:END\r\n");
                    } else {
                        String tableNumber2 = compTableList.get(0);
                        int progress = 100 - compTableList.size() * 100 / compTableCount;
                        if (progress == 100) progress = 99;
                        setProgressDialog(progress);
                        bleManager.getDriver().setCommand(":COMP:DATA:BIN? " + tableNumber2 + "\r\n");
                    }
                }
            }
        } else if (":PROFILE:DATA:BIN? ".equals(taskMode)) {
            Map map1 = (Map) taskMap.get("RESULT");
            KeyValueEntry entry = null;
            if ((entry = (KeyValueEntry) map1.get(deviceManagementKey)) != null && entry.optionMap.get("BYTE[]") != null) {
                byte[] buf = (byte[]) entry.optionMap.get("BYTE[]");
                if (debug > 2) Log.v("HOGE", "buf=" + AppUtil.getDebugText(buf));
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < buf.length; i++) {
                    int val = (int) buf[i];
                    if (val < 0) val += 256;
                    String str = Integer.toBinaryString(val);
                    sb.append(FenvaDorUtil.getRepeatText("0", 8 - str.length(), false));
                    sb.append(str);
                }
                if (debug > 2) Log.v("HOGE", "binary=" + sb.toString());

                // Profile record layout: bit 0 exist, 1-8 profile number, 9-17 start battery,
                // 18-26 end battery, 27-30 unit index, 31-39 start memory, then 576 bits of
                // location text (40-615) and 576 bits of device text (616-1191).
                int prof_exist = Integer.parseInt(sb.substring(0, 1), 2);
                int prof_num = Integer.parseInt(sb.substring(1, 9), 2);
                int battery_num_start = Integer.parseInt(sb.substring(9, 18), 2);
                int battery_num_end = Integer.parseInt(sb.substring(18, 27), 2);
                int memory_unit = Integer.parseInt(sb.substring(27, 31), 2);
                int memory_num_start = Integer.parseInt(sb.substring(31, 40), 2);
                byte[] locationInfoData = BatteryUtil.getBinaryFromBinary(sb.substring(40, 616));
                byte[] deviceInfoData = BatteryUtil.getBinaryFromBinary(sb.substring(616, 1192));
                // The end memory follows the battery span: start memory 10 with batteries 1 to 20
                // gives 29.
                int memory_num_end = memory_num_start + battery_num_end - battery_num_start;

                if (profileTableList.size() > 0) {
                    KeyValueEntry entry1 = profileTableList.remove(0);
                    String key = entry1.key;
                    String value = entry1.value;

                    sb.setLength(0);
                    // The slot key is zero-padded to three digits, so 7 becomes 007.
                    sb.append(FenvaDorUtil.getRepeatText("0", 3 - key.length(), false));
                    sb.append(key);
                    key = sb.toString();
                    entry1.key = key;
                    entry1.value = key;
                    // Existence comes from the table check's flag, not from the record's own bit.
                    boolean exist = "1".equals(value);
                    if (debug > 2) Log.v("HOGE", "prof_num=" + prof_num + " : " + key);
                    if (debug > 2)
                        Log.v("HOGE", "prof_exist=" + prof_exist + " : " + value + " : " + exist);
                    Map dataMap = new HashMap();
                    dataMap.put("prof_num", key);
                    dataMap.put("prof_exist", String.valueOf(exist));
                    if (exist) {
                        String locationInfo = "";
                        try {
                            // Text fields are decoded as UTF-8, with NUL padding removed and the
                            // result trimmed.
                            String NULL = new String(new byte[]{0x00}, "UTF-8");
                            locationInfo = new String(locationInfoData, "UTF-8");
                            locationInfo = FenvaDorUtil.replace(locationInfo, NULL, "").trim();
                            dataMap.put("location_info", locationInfo);
                        } catch (UnsupportedEncodingException e) {
                            locationInfo = "";
                            e.printStackTrace();
                        }
                        String deviceInfo = "";
                        try {
                            String NULL = new String(new byte[]{0x00}, "UTF-8");
                            deviceInfo = new String(deviceInfoData, "UTF-8");
                            deviceInfo = FenvaDorUtil.replace(deviceInfo, NULL, "").trim();
                            dataMap.put("device_info", deviceInfo);
                        } catch (UnsupportedEncodingException e) {
                            deviceInfo = "";
                            e.printStackTrace();
                        }
                        dataMap.put("battery_num_start", String.valueOf(battery_num_start));
                        dataMap.put("battery_num_end", String.valueOf(battery_num_end));
                        dataMap.put("memory_unit", ("ABCDEFGHJLNP").substring(memory_unit, memory_unit + 1));
                        dataMap.put("memory_num_start", String.valueOf(memory_num_start));

                        String memory_unit_s = (String) dataMap.get("memory_unit");
                        // Maps every battery of the profile to its memory record. Unit A, memory
                        // start 10 and batteries 1 to 3 give A|10, A|11 and A|12 with battery
                        // numbers 1 to 3.
                        for (int i = battery_num_start, j = 0; i <= battery_num_end; i++, j++) {
                            String key2 = memory_unit_s + "|" + (memory_num_start + j);
                            Map batteryData = new HashMap();
                            batteryData.put("prof_num", prof_num);
                            batteryData.put("location_info", locationInfo);
                            batteryData.put("device_info", deviceInfo);
                            batteryData.put("battery_num", i);
                            profileMap.put(key2, batteryData);
                        }
                    } else {
                        dataMap.put("location_info", "");
                        dataMap.put("device_info", "");
                        dataMap.put("battery_num_start", "");
                        dataMap.put("battery_num_end", "");
                        dataMap.put("memory_unit", "");
                        dataMap.put("memory_num_start", "");
                    }
                    if (debug > 2) Log.v("HOGE", "dataMap=" + dataMap);

                    try {
                        entry1.optionText = AppUtil.map2text(dataMap);
                        if (debug > 2) Log.v("HOGE", "optionText=" + entry1.optionText);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    profileList.add(entry1);

                    // After the last profile, its values fill the profile pane and tags, and the
                    // entry becomes the measure button's tag, which addData reads as the loaded
                    // profile.
                    if (profileTableList.size() == 0) {
                        bleManager.getDriver().setCommand(":PROFILE:DATA:END\r\n");

                        batteryProfileLocationInfoTextView.setText((String) dataMap.get("location_info"));
                        batteryProfileDeviceInfoTextView.setText((String) dataMap.get("device_info"));
                        batteryProfileBatteryNumberStartTextView.setText(String.valueOf(battery_num_start));
                        batteryProfileBatteryNumberStartTextView.setTag(battery_num_start);
                        batteryProfileBatteryNumberEndTextView.setText(String.valueOf(battery_num_end));
                        batteryProfileMemoryUnitTextView.setText(dataMap.get("memory_unit") + ".");
                        batteryProfileMemoryNumberStartTextView.setText(String.valueOf(memory_num_start));
                        batteryProfileMemoryNumberStartTextView.setTag(memory_num_start);
                        batteryProfileMemoryNumberEndTextView.setText(String.valueOf(memory_num_end));

                        batteryProfileBatteryNumberSuffixTextView.setText("/" + battery_num_end);
                        batteryProfileBatteryNumberSuffixTextView.setTag(battery_num_end);
                        batteryProfileMemoryNumberSuffixTextView.setText("/" + memory_num_end);
                        batteryProfileMemoryNumberSuffixTextView.setTag(memory_num_end);

                        entry1.optionMap.putAll(dataMap);

                        if (debug > 2) Log.v("HOGE", "batteryActionLinearLayout.setTag(" + entry1 + ")");
                        if (debug > 2) Log.v("HOGE", "entry.optionMap = " + entry1.optionMap);
                        batteryActionLinearLayout.setTag(entry1);

                    } else {
                        KeyValueEntry entry2 = profileTableList.get(0);
                        // Progress is capped at 99 until the end reply.
                        int progress = 100 - profileTableList.size() * 100 / profileTableCount;
                        if (progress == 100) progress = 99;
                        setProgressDialog(progress);
                        bleManager.getDriver().setCommand(":PROFILE:DATA:BIN? " + entry2.key + "\r\n");
                    }
                }
            }
        } else if (":COMP:DATA:END\r\n".equals(taskMode)) {
            Map map1 = (Map) taskMap.get("RESULT");
            KeyValueEntry entry = null;
            if ((entry = (KeyValueEntry) map1.get(deviceManagementKey)) != null && entry.optionText != null) {
                String result = entry.optionText.trim();
                if (debug > 2) Log.v("HOGE", "result=" + result);
                setProgressDialog(100);
                bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
            }
        } else if (":PROFILE:DATA:END\r\n".equals(taskMode)) {
            Map map1 = (Map) taskMap.get("RESULT");
            KeyValueEntry entry = null;
            if ((entry = (KeyValueEntry) map1.get(deviceManagementKey)) != null && entry.optionText != null) {
                String result = entry.optionText.trim();
                if (debug > 2) Log.v("HOGE", "result=" + result);
                // A memory-menu import also stores the profiles as a record. Then the memory
                // import of pending units starts, or polling resumes. Guide start is re-enabled in
                // both cases.
                if ("memory".equals(memCheckType)) {
                    saveProfile();
                }
                if (memUnitList.size() > 0) {
                    if (debug > 2) Log.v("HOGE", "profileMap=" + profileMap);
                    String unitName = memUnitList.get(0);
                    showMemoryDataImportProgressDialog("memories_data_import", unitName);
                    bleManager.getDriver().setCommand(":MEM:UNIT:CHECK? " + unitName + "\r\n");
                } else {
                    setProgressDialog(100);
                    bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
                }
                batteryGuideActionLinearLayout.setEnabled(true);
            }
        } else if (":COMP:TABLE:TRANS ".equals(taskMode)) {
            Map map1 = (Map) taskMap.get("RESULT");
            KeyValueEntry entry = null;
            if ((entry = (KeyValueEntry) map1.get(deviceManagementKey)) != null && entry.optionText != null) {
                String result = entry.optionText.trim();
                if (debug > 2) Log.v("HOGE", "result=" + result);
                // Table transfer accepted: the first record goes with DATA, or with DATA:END if it
                // is the only one.
                if ("OK".equals(result)) {
                    if (exportThresholdList.size() == 1) {
                        bleManager.getDriver().setCommand(":COMP:TABLE:TRANS:DATA:END " + exportThresholdList.get(0));
                    } else {
                        bleManager.getDriver().setCommand(":COMP:TABLE:TRANS:DATA " + exportThresholdList.get(0));
                    }
                }
            }
        } else if (":PROFILE:TABLE:TRANS ".equals(taskMode)) {
            Map map1 = (Map) taskMap.get("RESULT");
            KeyValueEntry entry = null;
            if ((entry = (KeyValueEntry) map1.get(deviceManagementKey)) != null && entry.optionText != null) {
                String result = entry.optionText.trim();
                if (debug > 2) Log.v("HOGE", "result=" + result);
                // Profile table transfer accepted: nothing to send closes the dialog, one record
                // goes with DATA:END, and more go with DATA.
                if ("OK".equals(result)) {
                    if (exportProfileList.size() == 0) {
                        dismissProgressDialog();
                        bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
                    } else if (exportProfileList.size() == 1) {
                        bleManager.getDriver().setCommand(":PROFILE:TABLE:TRANS:DATA:END " + exportProfileList.get(0));
                    } else {
                        bleManager.getDriver().setCommand(":PROFILE:TABLE:TRANS:DATA " + exportProfileList.get(0));
                    }
                }
            }
        } else if (":PROFILE:DATA:TRANS ".equals(taskMode)) {
            Map map1 = (Map) taskMap.get("RESULT");
            KeyValueEntry entry = null;
            if ((entry = (KeyValueEntry) map1.get(deviceManagementKey)) != null && entry.optionText != null) {
                String result = entry.optionText.trim();
                if (debug > 2) Log.v("HOGE", "result=" + result);
                // Single profile transfer accepted: the head record goes with DATA:END, or a
                // cancel if nothing is left. A refusal shows an error.
                if ("OK".equals(result)) {
                    if (exportProfileList.size() == 0) {
                        bleManager.getDriver().setCommand(":PROFILE:DATA:TRANS:DATA:CANCEL ");
                    } else {
                        bleManager.getDriver().setCommand(":PROFILE:DATA:TRANS:DATA:END " + exportProfileList.get(0));
                    }
                } else {
                    dismissProgressDialog();
                    bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
                    FenvaDorAndroidUtil.showAlertDialog(this, null, this.getResources().getString(R.string.commmon_error_message));
                }
            }
        } else if (":COMP:TABLE:TRANS:DATA:CANCEL ".equals(taskMode)) {
            // キャンセル完了
            bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
        } else if (":COMP:TABLE:TRANS:DATA ".equals(taskMode) || ":COMP:TABLE:TRANS:DATA:END ".equals(taskMode)) {
            Map map1 = (Map) taskMap.get("RESULT");
            KeyValueEntry entry = null;
            if ((entry = (KeyValueEntry) map1.get(deviceManagementKey)) != null && entry.optionText != null) {
                String result = entry.optionText.trim();
                if (debug > 2) Log.v("HOGE", "result=" + result + " : " + exportThresholdList.size());
                // A reply without ERR advances: the head record is removed, and the next goes with
                // DATA, or with DATA:END if it is the last. After the last, a completion message
                // shows. A reply with ERR ends the transfer, with an error message unless
                // canceled.
                if (!result.contains("ERR")) {
                    if (exportThresholdList.size() == 0 && isCanceled) {
                        bleManager.getDriver().setCommand(":COMP:TABLE:TRANS:DATA:CANCEL ");
                    } else if (exportThresholdList.size() <= 1) {
                        setProgressDialog(100);
                        bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
                        // 転送完了ダイアログ
                        FenvaDorAndroidUtil.showAlertDialog(this, null, this.getResources().getString(R.string.function_battery_maintenance_threshold_export_completed_dialog_message));
                    } else {
                        exportThresholdList.remove(0);
                        int progress = 100 - exportThresholdList.size() * 100 / exportThresholdCount;
                        setProgressDialog(progress);
                        if (exportThresholdList.size() == 1) {
                            bleManager.getDriver().setCommand(":COMP:TABLE:TRANS:DATA:END " + exportThresholdList.get(0));
                        } else {
                            bleManager.getDriver().setCommand(":COMP:TABLE:TRANS:DATA " + exportThresholdList.get(0));
                        }
                    }
                } else {
                    if (isCanceled) {
                        dismissProgressDialog();
                        bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
                    } else {
                        setProgressDialog(100);
                        bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
                        FenvaDorAndroidUtil.showAlertDialog(this, null, this.getResources().getString(R.string.commmon_error_message));
                    }
                }
            }
        } else if (":PROFILE:TABLE:TRANS:DATA:CANCEL ".equals(taskMode)) {
            // キャンセル完了
            bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
        } else if (":PROFILE:TABLE:TRANS:DATA ".equals(taskMode) || ":PROFILE:TABLE:TRANS:DATA:END ".equals(taskMode)) {
            Map map1 = (Map) taskMap.get("RESULT");
            KeyValueEntry entry = null;
            if ((entry = (KeyValueEntry) map1.get(deviceManagementKey)) != null && entry.optionText != null) {
                String result = entry.optionText.trim();
                if (debug > 2) Log.v("HOGE", "result=" + result + " : " + exportProfileList.size());
                // Same stepping as the threshold transfer, for profile records; the completion
                // message names exportProfileUnitNames.
                if (!result.contains("ERR")) {
                    if (exportProfileList.size() == 0 && isCanceled) {
                        bleManager.getDriver().setCommand(":PROFILE:TABLE:TRANS:DATA:CANCEL ");
                    } else if (exportProfileList.size() <= 1) {
                        setProgressDialog(100);
                        bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
                        // 転送完了ダイアログ
                        FenvaDorAndroidUtil.showAlertDialog(this, null, this.getResources().getString(R.string.function_battery_maintenance_profile_export_completed_dialog_message, exportProfileUnitNames));
                    } else {
                        exportProfileList.remove(0);
                        int progress = 100 - exportProfileList.size() * 100 / exportProfileCount;
                        setProgressDialog(progress);
                        if (exportProfileList.size() == 1) {
                            bleManager.getDriver().setCommand(":PROFILE:TABLE:TRANS:DATA:END " + exportProfileList.get(0));
                        } else {
                            bleManager.getDriver().setCommand(":PROFILE:TABLE:TRANS:DATA " + exportProfileList.get(0));
                        }
                    }
                } else {
                    if (isCanceled) {
                        dismissProgressDialog();
                        bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
                    } else {
                        setProgressDialog(100);
                        bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
                        FenvaDorAndroidUtil.showAlertDialog(this, null, this.getResources().getString(R.string.commmon_error_message));
                    }
                }
            }
        } else if (":PROFILE:DATA:TRANS:DATA:CANCEL ".equals(taskMode)) {
            bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
        } else if (":PROFILE:DATA:TRANS:DATA:END ".equals(taskMode)) {
            Map map1 = (Map) taskMap.get("RESULT");
            KeyValueEntry entry = null;
            if ((entry = (KeyValueEntry) map1.get(deviceManagementKey)) != null && entry.optionText != null) {
                String result = entry.optionText.trim();
                if (debug > 2) Log.v("HOGE", "result=" + result + " : " + exportProfileList.size());
                // Each remaining profile record gets its own :PROFILE:DATA:TRANS, with the number
                // read from its bits 1-8.
                if (!result.contains("ERR")) {
                    if (exportProfileList.size() == 0 && isCanceled) {
                        bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
                    } else if (exportProfileList.size() <= 1) {
                        setProgressDialog(100);
                        bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
                        // 転送完了ダイアログ
                        FenvaDorAndroidUtil.showAlertDialog(this, null, this.getResources().getString(R.string.function_battery_maintenance_profile_export_completed_dialog_message, exportProfileUnitNames));
                    } else {
                        exportProfileList.remove(0);
                        int progress = 100 - exportProfileList.size() * 100 / exportProfileCount;
                        setProgressDialog(progress);
                        String no = String.valueOf(Integer.parseInt(exportProfileList.get(0).substring(1, 9), 2));
                        bleManager.getDriver().setCommand(":PROFILE:DATA:TRANS " + no + "\r\n");
                    }
                } else {
                    if (isCanceled) {
                        dismissProgressDialog();
                        bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
                    } else {
                        setProgressDialog(100);
                        bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
                        FenvaDorAndroidUtil.showAlertDialog(this, null, this.getResources().getString(R.string.commmon_error_message));
                    }
                }
            }
        } else if ("TASK_MODE_CANCELED".equals(taskMode)) {
            String type = (String) taskMap.get("URI");
            if (debug > 2)
                Log.v("HOGE", "TASK_MODE_CANCELED  : type=" + type + " : " + progressType);
            // Cancels whose URI has no #: with no progress operation, the dialog just closes.
            // Otherwise a battery_container cancel is ignored, a profile cancel re-enables guide
            // start, and any other stops the running operation by progressType and sends its
            // closing command.
            if (FenvaDorUtil.isNullOrNone(type) || !type.contains("#")) {
                if (FenvaDorUtil.isNullOrNone(progressType)) {
                    isCanceled = true;
                    dismissProgressDialog();
                } else {
                    if ("battery_container".equals(type)) {
                    } else if ("profile".equals(type)) {
                        batteryGuideActionLinearLayout.setEnabled(true);
                    } else {
                        isCanceled = true;
                        dismissProgressDialog();
                        if ("threshold_import".equals(progressType)) {
                            compTableList.clear();
                            bleManager.getDriver().setCommand(":COMP:DATA:END\r\n");
                        } else if ("threshold_export".equals(progressType)) {
                            exportThresholdList.clear();
                            bleManager.getDriver().setCommand("");
                        } else if ("profile_import".equals(progressType)) {
                            profileTableList.clear();
                            bleManager.getDriver().setCommand(":PROFILE:DATA:END\r\n");
                        } else if ("profile_export".equals(progressType)) {
                            exportProfileList.clear();
                            bleManager.getDriver().setCommand("");
                        } else if ("profile_clear".equals(progressType)) {
                            clearProfileList.clear();
                            bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
                        } else if ("memories_data_import_then_mem_clear_range".equals(progressType)) {
                            bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
                            unitImportList.clear();
                            memClearRangeList.clear();
                            profileClearList.clear();
                            exportProfileList.clear();
                            clearProfileList.clear();
                            // Canceling a combined import and range clear drops every pending list
                            // and offers to reopen the profile list.
                            new AlertDialog.Builder(this).setMessage(getString(R.string.function_battery_maintenance_memory_import_canceled_dialog_message)).setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    openBatteryProfileListActivity(lastProfileMeasurementData);
                                }
                            }).setNegativeButton(R.string.common_cancel, null).show();
                        } else if ("memories_data_import_then_clear_profile_all".equals(progressType)) {
                            bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
                            new AlertDialog.Builder(this).setMessage(getString(R.string.function_battery_maintenance_memory_import_canceled_dialog_message)).setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(getApplicationContext(), BatteryProfileConfirmActivity.class);
                                    intent.putExtra("EXTRA_REFERRER", "EXTRA_REFERRER_PROFILE_DELETE_ALL_BEFORE_TRANSFER_ALL");
                                    activityResultLauncherMap.get(AppUtil.REQUEST_BATTERY_PROFILE_CONFIRM).launch(intent);
                                }
                            }).setNegativeButton(R.string.common_cancel, null).show();
                        } else if ("memory_data_import".equals(progressType)) {
                            // Canceling the start-up import discards the readings and stops
                            // recording with referrer memory_data_import, which does not leave the
                            // screen.
                            dataList.clear();
                            FenvaDorAndroidUtil.showAlertDialog(this, null, this.getResources().getString(R.string.function_battery_maintenance_memory_import_canceled_dialog_message));
                            stopMeasurement("memory_data_import");
                        } else {
                            // Other imports: readings and queues are dropped and the session
                            // ended. A canceled import before profile deletion offers to delete
                            // anyway.
                            dataList.clear();
                            memUnitList.clear();
                            memUnitCheckList.clear();
                            notifyDataSetChanged();
                            bleManager.getDriver().setCommand(":MEM:DATA:END\r\n");
                            if ("memories_data_import".equals(progressType)) {
                                FenvaDorAndroidUtil.showAlertDialog(this, null, this.getResources().getString(R.string.function_battery_maintenance_memory_import_canceled_dialog_message));
                            } else if ("memories_data_import_then_clear_profile".equals(progressType)) {
                                new AlertDialog.Builder(this).setTitle(null).setMessage(R.string.function_battery_maintenance_memory_import_canceled_dialog_message).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        onMenuSelected("profile_delete_all");
                                    }
                                }).setNegativeButton(android.R.string.no, null).show();
                            }
                        }
                        // Reset so later replies do not act on the canceled operation.
                        progressType = null;
                        dialogFragment = null;
                    }
                }
            }
        } else if ("TASK_MODE_BACK_FROM_ACTION_BAR".equals(taskMode)) {
            onHomeClicked();
        } else if ("TASK_MODE_CONFIRM_COMPLETED".equals(taskMode)) {
            String type = (String) taskMap.get("URI");
            // Confirm dialog result: its extras later decide cloud upload. Stop referrers stop
            // recording, and guide starts the guide.
            cloudUserUploadData = (Map) taskMap.get("EXTRA");
            Log.v("HOGE", "cloudUserUploadData=" + cloudUserUploadData);

            if ("home".equals(type) || "back".equals(type) || "stop".equals(type)) {
                stopMeasurement(type);
            } else if ("guide".equals(type)) {
                if (null !=  deviceEntry.optionMap.get("model") && null !=  deviceEntry.optionMap.get("serial")){
                    String instrumentName = deviceEntry.optionMap.get("model").toString();
                    String serialNumber = deviceEntry.optionMap.get("serial").toString();
                    AppUtil.logFirebaseEventNew(mFirebaseAnalytics, FirebaseAnalytics.Event.SELECT_CONTENT, instrumentName, serialNumber, app_uuid, "Battery", "GuideStart", "");
                }
                startGuide();
            }
        } else {
            super.taskCompleted(taskMap);
        }
    }

    @Override
    protected boolean isFormerModel()
    {
        // Asks BatteryUtil about the device's model; with no device it answers true.
        if (deviceEntry != null)
        {
            return BatteryUtil.isFormerModel(deviceManager, (String) deviceEntry.optionMap.get("model"));
        }
        return true;
    }

    @Override
    protected boolean initMeasurementData()
    {
        try
        {
            // A failure to create the device manager is ignored.
            if (deviceManager == null)
            {
                deviceManager = new DeviceManager(getApplicationContext());
            }
        }
        catch (Exception ex)
        {
        }

        // A fresh empty measurement of type battery is created only when none exists.
        if (measurementData == null)
        {
            measurementData = new MeasurementData();
            measurementData.setMeasurementDataManager(MeasurementDataManager.createMeasurementDataManager(this));
            dataType = "battery";
        }
        Intent intent = getIntent();
        if (intent != null)
        {
            deviceEntry = intent.getParcelableExtra("EXTRA_ENTRY");
            int referrer = intent.getIntExtra("EXTRA_REFERRER", -1);
            if (referrer != -1)
            {
                // An int EXTRA_REFERRER becomes the starting viewStatus; without it the current
                // value stays.
                viewStatus = referrer;
            }

            if (deviceEntry != null)
            {
                try
                {
                    // Device options arrive as text and are merged into optionMap. The management
                    // key built from them selects this device's entries in result maps. A parse
                    // failure returns false.
                    deviceEntry.optionMap.putAll(AppUtil.text2map(deviceEntry.optionText));
                    deviceManagementKey = BluetoothLeManager.createManagementKey(deviceEntry.optionMap);
                }
                catch (Exception ex)
                {
                    return false;
                }
            }
        }

        isFormerModel = isFormerModel();

        return true;
    }

    protected void startBatteryProfileSelectedTransfer()
    {
        Log.v("HOGE", "startBatteryProfileSelectedTransfer : unitImportList " + unitImportList.size());
        Log.v("HOGE", "startBatteryProfileSelectedTransfer : memClearRangeList " + memClearRangeList.size());
        Log.v("HOGE", "startBatteryProfileSelectedTransfer : profileClearList " + profileClearList.size());
        Log.v("HOGE", "startBatteryProfileSelectedTransfer : exportProfileList " + exportProfileList.size());
        Log.v("HOGE", "startBatteryProfileSelectedTransfer : clearProfileList " + clearProfileList.size());

        // Works through the transfer plan in a fixed order, one stage per call: confirm and import
        // the units in unitImportList, clear memory ranges, clear profiles, send profiles, then
        // resume polling. Each stage's reply handlers empty their list and call back here.
        if (unitImportList.size() == 0)
        {
            if (memClearRangeList.size() == 0)
            {
                if (profileClearList.size() == 0)
                {
                    if (exportProfileList.size() == 0)
                    {
                        // QMEAS?
                        bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
                    }
                    else
                    {
                        {
                            // profile number is encoded as binary digits in characters 1..8
                            String profileNumber = String.valueOf(Integer.parseInt(exportProfileList.get(0).substring(1, 9), 2));
                            bleManager.getDriver().setCommand(":PROFILE:DATA:TRANS " + profileNumber + "\r\n");
                            showProfileExportProgressDialog();
                        }
                    }
                }
                else
                {
                    // Copies the plan so the clear progress has its own list and total.
                    clearProfileList.clear();
                    clearProfileList.addAll(profileClearList);
                    clearProfileCount = clearProfileList.size();
                    String profileName = clearProfileList.get(0);
                    showProfileClearProgressDialog("profile_clear_then_profile_data_trans");
                    bleManager.getDriver().setCommand(":PROFILE:CLEAR " + profileName + "\r\n");
                }
            }
            else
            {
                // Range clearing starts with the first range; the reply handler continues with the
                // rest.
                isCanceled = false;
                memClearRangeCount = memClearRangeList.size();
                String memClearRange = memClearRangeList.get(0);
                bleManager.getDriver().setCommand(":MEM:CLEAR:RANGE " + memClearRange + "\r\n");
            }
        }
        else
        {
            // The unit letters are sorted and joined for the confirm screen, which returns with
            // DELETE_BEFORE_TRANSFER_SELECTED.
            Collections.sort(unitImportList);
            unitNames = FenvaDorUtil.getDebugText(unitImportList, ",");
            Intent intent = new Intent(getApplicationContext(), BatteryProfileConfirmActivity.class);
            intent.putExtra("EXTRA_REFERRER", "EXTRA_REFERRER_PROFILE_DELETE_BEFORE_TRANSFER_SELECTED");
            intent.putExtra("EXTRA_TEXT", unitNames);
            activityResultLauncherMap.get(AppUtil.REQUEST_BATTERY_PROFILE_CONFIRM).launch(intent);
        }
    }

	@Override
	protected void onMyActivityResult(int requestCode, int resultCode, Intent data) {
		if (debug > 2) {
			Log.v("HOGE", "onActivityResult("
					+ requestCode + " : "+ resultCode + ")");
		}

		// Reattaches the driver to the manager on every return, before any command is queued.
		bleManager.setGennectCrossConnectionDriver(connectionDriver);

		if (requestCode == AppUtil.REQUEST_BATTERY_PROFILE_CONFIRM) {
			//確認ダイアログ
			if (debug > 2) {
				Log.v("HOGE", "AppUtil.REQUEST_BATTERY_PROFILE_CONFIRM");
			}

			// Confirm screen OK: delete all checks memory first. The before-transfer-all type
			// imports the first unit with data. The selected type imports the chosen units, or
			// moves the chain on when there are none.
			if (resultCode == RESULT_OK && data != null) {
				String referrer = data.getStringExtra("EXTRA_REFERRER");

				if ("EXTRA_REFERRER_PROFILE_DELETE_ALL".equals(referrer)) {
					//プロファイルオールクリア
					clearProfileList.clear();
					memUnitList.clear();

					memCheckType = "profile_clear";
					bleManager.getDriver().setCommand(":MEM:CHECK?\r\n");
				}
				else if ("EXTRA_REFERRER_PROFILE_DELETE_ALL_BEFORE_TRANSFER_ALL".equals(referrer)) {
					//プロファイルメモリクリア(all)
					String unitName = memUnitList.get(0);
					showMemoryDataImportProgressDialog("memories_data_import_then_clear_profile_all", unitName);

					bleManager.getDriver().setCommand(":MEM:UNIT:CHECK? " + unitName + "\r\n");
				}
				else if ("EXTRA_REFERRER_PROFILE_DELETE_BEFORE_TRANSFER_SELECTED".equals(referrer)) {
					Collections.sort(unitImportList);
					unitNames = FenvaDorUtil.getDebugText(unitImportList, ",");
					memUnitList.clear();
					memUnitList.addAll(unitImportList);

					if (memUnitList.size() == 0) {
						unitImportList.clear();
						startBatteryProfileSelectedTransfer();
					}
					else {
						//プロファイルメモリクリア(selected)
						String unitName = memUnitList.get(0);
						showMemoryDataImportProgressDialog("memories_data_import_then_mem_clear_range", unitName);

						bleManager.getDriver().setCommand(":MEM:UNIT:CHECK? " + unitName + "\r\n");
					}
				}
			}
			else if (resultCode == AppUtil.RESULT_DELETED && data != null) {
				String referrer = data.getStringExtra("EXTRA_REFERRER");

				if ("EXTRA_REFERRER_PROFILE_DELETE_ALL".equals(referrer)) {
					//プロファイルオールクリア
					clearProfileList.clear();
					exportProfileList.clear();

					memClearProfileType = "profile_delete_all";
					bleManager.getDriver().setCommand(":MEM:CLEAR:PROFILE ALL\r\n");
				}
				else if ("EXTRA_REFERRER_PROFILE_DELETE_ALL_BEFORE_TRANSFER_ALL".equals(referrer)) {
					//プロファイルメモリクリア(all)
					memClearProfileType = "clear_profile_all";
					bleManager.getDriver().setCommand(":MEM:CLEAR:PROFILE ALL\r\n");
				}
				else if ("EXTRA_REFERRER_PROFILE_DELETE_BEFORE_TRANSFER_SELECTED".equals(referrer)) {
					unitImportList.clear();
					startBatteryProfileSelectedTransfer();
				}
			}
		}
		else if (AppUtil.REQUEST_BATTERY_PROFILE_LIST == requestCode) {
			if (debug > 2) {
				Log.v("HOGE", "AppUtil.REQUEST_BATTERY_PROFILE_LIST");
			}

			// Profile list return: a profile_export result builds exportProfileList; any other
			// result resumes polling.
			lastProfileMeasurementData = null;
			String command = null;

			if (resultCode == RESULT_OK && data != null) {
				String referrer = data.getStringExtra("EXTRA_REFERRER");
				if (debug > 2) {
					Log.v("HOGE", "referrer=" + referrer);
				}

				if ("profile_export".equals(referrer)) {
					exportProfileCount = 0;
					exportProfileList.clear();
					lastProfileMeasurementData = data.getParcelableExtra("EXTRA_MEASUREMENT");
					ArrayList<String> dataList = data.getStringArrayListExtra("EXTRA_DATA");
					List<String> memoryUnitList = new ArrayList<String>();

					if (debug > 2) {
						Log.v("HOGE", "lastProfileMeasurementData=" + lastProfileMeasurementData);
					}
					if (debug > 2) {
						Log.v("HOGE", "numberList=" + dataList);
					}

					// Numbers with leading zeros also get their plain form appended, so 007 adds 7
					// and contains matches either spelling. An appended form equals its own parse
					// and adds nothing further.
					if (dataList != null) {
						for (int i = 0; i < dataList.size(); i++) {
							String value = dataList.get(i);
							int intValue = FenvaDorUtil.s2i(value, -1);
							if (intValue != -1 && !(String.valueOf(intValue).equals(value))) {
								dataList.add(String.valueOf(intValue));
							}
						}
					}
					// Index of the last populated profile in entryList, 0 if none.
					int lastExist = 0;

					try {
						List<KeyValueEntry> entryList = AppUtil.getDataList(getApplicationContext(),lastProfileMeasurementData);
						int entryCount = entryList.size();

						if (debug > 2) {
							Log.v("HOGE", "profile list.size=" + entryList);
						}

						for (int i = 0; i < entryCount; i++) {
							KeyValueEntry entry = entryList.get(i);
							if (debug > 2) {
								Log.v("HOGE", "entry.optionMap=" + entry.optionMap);
							}

							boolean exist = "true".equals(entry.optionMap.get("prof_exist"));
							String profNum = (String)entry.optionMap.get("prof_num");
							if (debug > 2) Log.v("HOGE", "prof_num=" + profNum);

							// The profile number is padded to 8 bits, so 5 gives 00000101.
							String profileNumber = Integer.toBinaryString(FenvaDorUtil.s2i(profNum, 0));
							profileNumber = FenvaDorUtil.getRepeatText("0", (8 - profileNumber.length()), false) + profileNumber;

							//dataList = 転送したいプロファイル番号のリスト (null の場合は全て)
							if (dataList == null || dataList.contains(profNum)) {
								if (debug > 2) Log.v("HOGE", "exist(" + i + ")=" + exist);
								if (exist) {
									StringBuilder builder = new StringBuilder();
									builder.append("1");

									//プロファイルNo : 0 - 255 (8ビット)
									builder.append(profileNumber);
									if (debug>2) Log.v("HOGE", "profileNumber("+i+")=" + Integer.parseInt(profileNumber,2));

									String unitName = String.valueOf(entry.optionMap.get("memory_unit"));
									int startBatteryNo = FenvaDorUtil.s2i(String.valueOf(entry.optionMap.get("battery_num_start")), 0);
									int endBatteryNo = FenvaDorUtil.s2i(String.valueOf(entry.optionMap.get("battery_num_end")), 0);
									int position = "ABCDEFGHJLNP".indexOf(unitName);
									int memoryNo = FenvaDorUtil.s2i(String.valueOf(entry.optionMap.get("memory_num_start")), 0);
									String posInfo = (String) entry.optionMap.get("location_info");
									if (entry.optionMap.get("location_info") == null
											&& entry.optionMap.get("position_info") != null) {
										posInfo = (String) entry.optionMap.get("position_info");
									}
									if (posInfo == null) {
										posInfo = "";
									}
									String battInfo = (String) entry.optionMap.get("device_info");
									if (battInfo == null) {
										battInfo = "";
									}
									byte[] posBytes = posInfo.getBytes("UTF-8");
									byte[] battBytes = battInfo.getBytes(("UTF-8"));

									// A valid profile needs positive battery and memory numbers
									// and a known unit. It is encoded as exist bit 1, the number,
									// 9-bit start battery, 9-bit end battery, 4-bit unit, 9-bit
									// start memory, and 576 bits each of location and device text:
									// 1192 bits, the layout the import parses. Otherwise a reset
									// code goes instead.
									if (startBatteryNo > 0 && endBatteryNo > 0 && memoryNo > 0 && position >= 0) {
										//開始電池No (9ビット)
										String startBatteryNo2 = Integer.toBinaryString(startBatteryNo);
										startBatteryNo2 = FenvaDorUtil.getRepeatText("0", (9 - startBatteryNo2.length()), false) + startBatteryNo2;

										//終了電池No (9ビット)
										String endBatteryNo2 = Integer.toBinaryString(endBatteryNo);
										endBatteryNo2 = FenvaDorUtil.getRepeatText("0", (9 - endBatteryNo2.length()), false) + endBatteryNo2;

										//メモリ ユニット : 0 - 11 = A - P (4ビット)
										String memoryUnit = Integer.toBinaryString(position);
										memoryUnit = FenvaDorUtil.getRepeatText(("0"), (4 - memoryUnit.length()), false) + memoryUnit;

										//メモリ 開始No. (9ビット)
										String memoryNo2 = Integer.toBinaryString(memoryNo);
										memoryNo2 = FenvaDorUtil.getRepeatText(("0"), (9 - memoryNo2.length()), false) + memoryNo2;

										builder.append(startBatteryNo2);
										builder.append(endBatteryNo2);
										builder.append(memoryUnit);
										builder.append(memoryNo2);

										if (debug>2) Log.v("HOGE", "batteryNumberStart("+i+")=" + Integer.parseInt(startBatteryNo2,2));
										if (debug>2) Log.v("HOGE", "batteryNumberEnd("+i+")=" + Integer.parseInt(endBatteryNo2,2));
										if (debug>2) Log.v("HOGE", "memoryUnit("+i+")=" + Integer.parseInt(memoryUnit,2));
										if (debug>2) Log.v("HOGE", "memoryNumberStart("+i+")=" + Integer.parseInt(memoryNo2,2));

										//位置情報 (576ビット)
										String posInfoBinary = BatteryUtil.getBinaryCode(posBytes);
										// Text bits are left-padded with zeros to 576 and cut to
										// 576 if longer.
										posInfoBinary = FenvaDorUtil.getRepeatText("0", 576 - posInfoBinary.length(), false) + posInfoBinary;
										if (posInfoBinary.length() > 576) {
											posInfoBinary = posInfoBinary.substring(0, 576);
										}
										builder.append(posInfoBinary);

										//電池情報 (576ビット)
										String battInfoBinary = BatteryUtil.getBinaryCode(battBytes);
										battInfoBinary = FenvaDorUtil.getRepeatText("0", 576 - battInfoBinary.length(), false) + battInfoBinary;
										if (battInfoBinary.length() > 576) {
											battInfoBinary = battInfoBinary.substring(0, 576);
										}
										builder.append(battInfoBinary);

										if (debug > 2) {
											Log.v("HOGE", "Profile : " + builder.toString());
										}
										if (!memoryUnitList.contains(unitName)) {
											memoryUnitList.add(unitName);
										}
										exportProfileList.add(builder.toString());
										lastExist = i;
									}
									else {
										//現在のプロファイル状態をリセット
										exportProfileList.add(BatteryUtil.getProfileResetCode(0, profileNumber));
									}
								}
								else {
									//現在のプロファイル状態をリセット
									exportProfileList.add(BatteryUtil.getProfileResetCode(0, profileNumber));
								}
							}
						}
						// In a full export each entry added one record, so indexes match
						// entryList, and records after the last valid profile are dropped. With
						// entries 0 to 9 and the last valid at 6, records 7 to 9 go; with no valid
						// profile only record 0 remains.
						if (dataList == null && (lastExist + 1) < entryCount) {
							if (debug > 2) Log.v("HOGE", "lastExistIndex=" + lastExist);
							if (debug > 2) Log.v("HOGE", "exportProfileList.size()" + exportProfileList.size());
							exportProfileList.subList(lastExist + 1, entryCount).clear();
							if (debug > 2) Log.v("HOGE", "exportProfileList.size()" + exportProfileList.size());
						}
						exportProfileCount = exportProfileList.size();
						if (debug > 2) {
							Log.v("HOGE", "exportProfileCount=" + exportProfileCount);
						}
						if (exportProfileCount == 0) {
							//エクスポートできるデータが1つも無い
						} else {
							exportProfileUnitNames = FenvaDorUtil.getDebugText(memoryUnitList, ",");

							// A full export checks memory first so stored data can be imported
							// before profiles are replaced. A selected export runs in a background
							// task whose progress and result come back as
							// BatteryProfileSelectedTransferTask.
							if (dataList == null) {
								exportProfileMode = "all";

								memCheckType = "profile_export";
								command = ":MEM:CHECK?\r\n";
							} else {
								exportProfileMode = "selected";
								//taskでプロファイルをtransfer
								BluetoothLeManager blm = bleManager.getBluetoothLeManager((String) deviceEntry.optionMap.get("address"));
								BatteryProfileSelectedTransferTask task = new BatteryProfileSelectedTransferTask(this, bleManager, blm, exportProfileList);
								task.execute();
								command = "";
							}
							showProfileExportProgressDialog();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			// With no export prepared, polling resumes.
			if (command == null) {
				command = ":BLE:QMEAS?\r\n";
			}
			bleManager.getDriver().setCommand(command);
		}
		else if (AppUtil.REQUEST_BATTERY_THRESHOLD_LIST == requestCode) {
			if (debug > 2) {
				Log.v("HOGE", "AppUtil.REQUEST_BATTERY_THRESHOLD_LIST");
			}

			String command = null;
			if (resultCode == RESULT_OK && data != null) {
				String referrer = data.getStringExtra("EXTRA_REFERRER");
				if ("threshold_export".equals(referrer)) {
					// Builds exportThresholdList from the threshold record. Empty or incomplete
					// tables become reset codes, from getResetCode with 6 on former models and 7
					// on later ones. They are held back and sent only when a valid table follows
					// them.
					exportThresholdCount = 1;
					exportThresholdList.clear();
					MeasurementData measurementData = data.getParcelableExtra("EXTRA_MEASUREMENT");

					if (debug > 2) {
						Log.v("HOGE", "measurementData=" + measurementData);
					}

					try {
						List<KeyValueEntry> entryList = AppUtil.getDataList(getApplicationContext(),measurementData);
						int entryCount = entryList.size();

						if (debug > 2) {
							Log.v("HOGE", "threshold list.size=" + entryList);
						}

						int exist = 0;
						//リセットコードは次の有効なデータと一緒に転送する
						List<String> tempExportThresholdList = new ArrayList<String>();

						for (int i = 0 ; i < entryCount ; i++) {
							KeyValueEntry entry = entryList.get(i);
							Boolean doExist = (Boolean)entry.optionMap.get("exist");
							if (debug > 2) Log.v("HOGE", "exist=" + doExist);

							boolean loopExitFlag = false;
							if (doExist == null || !doExist) {
								if (isFormerModel) {
									tempExportThresholdList.add(BatteryUtil.getResetCode(6));
								} else {
									tempExportThresholdList.add(BatteryUtil.getResetCode(7));
								}
							} else {
								String strRRange = String.valueOf(entry.optionMap.get("r_range"));
								String strVRange = String.valueOf(entry.optionMap.get("v_range"));
								BigDecimal cResistanceW = AppUtil.getBigDecimal((String) entry.optionMap.get("c_resistance_w"), (BigDecimal) null);
								BigDecimal cResistanceF = AppUtil.getBigDecimal((String) entry.optionMap.get("c_resistance_f"), (BigDecimal) null);
								BigDecimal cVoltageW = AppUtil.getBigDecimal((String) entry.optionMap.get("c_voltage_w"), (BigDecimal) null);
								if (debug > 2) Log.v("HOGE", "data : " + strRRange + " : " + strVRange + " : " + cResistanceW + " : " + cResistanceF + " : " + cVoltageW);

								if (cResistanceW == null || cResistanceF == null || cVoltageW == null) {
									if (isFormerModel) {
										tempExportThresholdList.add(BatteryUtil.getResetCode(6));
									} else {
										tempExportThresholdList.add(BatteryUtil.getResetCode(7));
									}
								} else {
									String rRangeBinary = null;
									BigDecimal rResistanceW = null;
									BigDecimal rResistanceF = null;
									// Thresholds are scaled back to integers and floored: 0.01234
									// in the 30mΩ range times 100000 gives 1234. The range bits 00
									// to 11 match the import, and an unknown range gives a reset
									// code.
									if ("3mΩ".equals(strRRange)) {
										rRangeBinary = "00";
										rResistanceW = cResistanceW.multiply(new BigDecimal(1000000)).setScale(0, RoundingMode.FLOOR);
										rResistanceF = cResistanceF.multiply(new BigDecimal(1000000)).setScale(0, RoundingMode.FLOOR);
									} else if ("30mΩ".equals(strRRange)) {
										rRangeBinary = "01";
										rResistanceW = cResistanceW.multiply(new BigDecimal(100000)).setScale(0, RoundingMode.FLOOR);
										rResistanceF = cResistanceF.multiply(new BigDecimal(100000)).setScale(0, RoundingMode.FLOOR);
									} else if ("300mΩ".equals(strRRange)) {
										rRangeBinary = "10";
										rResistanceW = cResistanceW.multiply(new BigDecimal(10000)).setScale(0, RoundingMode.FLOOR);
										rResistanceF = cResistanceF.multiply(new BigDecimal(10000)).setScale(0, RoundingMode.FLOOR);
									} else if ("3Ω".equals(strRRange)) {
										rRangeBinary = "11";
										rResistanceW = cResistanceW.multiply(new BigDecimal(1000)).setScale(0, RoundingMode.FLOOR);
										rResistanceF = cResistanceF.multiply(new BigDecimal(1000)).setScale(0, RoundingMode.FLOOR);
									} else {
										if (isFormerModel) {
											tempExportThresholdList.add(BatteryUtil.getResetCode(6));
										} else {
											tempExportThresholdList.add(BatteryUtil.getResetCode(7));
										}
										loopExitFlag = true;
									}

									if (!loopExitFlag) {
										String vRangeBinary = null;
										BigDecimal vVoltageW = null;
										if ("6V".equals(strVRange)) {
											vRangeBinary = "00";
											vVoltageW = cVoltageW.multiply(new BigDecimal(1000)).setScale(0, RoundingMode.FLOOR);
										} else if ("60V".equals(strVRange)) {
											vRangeBinary = "01";
											vVoltageW = cVoltageW.multiply(new BigDecimal(100)).setScale(0, RoundingMode.FLOOR);
										} else {
											if (isFormerModel) {
												tempExportThresholdList.add(BatteryUtil.getResetCode(6));
											} else {
												tempExportThresholdList.add(BatteryUtil.getResetCode(7));
											}
											loopExitFlag = true;
										}

										if (!loopExitFlag) {
											if (debug > 2) Log.v("HOGE", rResistanceW.intValue() + " : " + rResistanceF.intValue() + " : " + vVoltageW.intValue());

											//RW : 0 - 32767 (15ビット)
											String rResistanceW2 = Integer.toBinaryString(rResistanceW.intValue());
											rResistanceW2 = FenvaDorUtil.getRepeatText("0", (15 - rResistanceW2.length()), false) + rResistanceW2;
											//RF : 0 - 32767 (15ビット)
											String rResistanceF2 = Integer.toBinaryString(rResistanceF.intValue());
											rResistanceF2 = FenvaDorUtil.getRepeatText("0", (15 - rResistanceF2.length()), false) + rResistanceF2;
											//VW : 0 - 16383 (14ビット)
											String vVoltageW2 = Integer.toBinaryString(vVoltageW.intValue());
											vVoltageW2 = FenvaDorUtil.getRepeatText("0", (14 - vVoltageW2.length()), false) + vVoltageW2;

											StringBuilder builder = new StringBuilder();
											builder.append(rRangeBinary);
											builder.append(rResistanceW2);
											builder.append(rResistanceF2);
											builder.append(vRangeBinary);
											builder.append(vVoltageW2);

											// Tables that use the voltage method are counted. On a
											// former model any such table cancels the export with
											// a message.
											boolean measureMode = Boolean.parseBoolean(String.valueOf(entry.optionMap.get("c_voltage_method")));
											if (measureMode) {
												exist++;
											}

											if (!isFormerModel) {
												if (measureMode) {
													builder.append("10000000");
												} else {
													builder.append("00000000");
												}
											}

											if (debug > 2) Log.v("HOGE", "trans:" + builder.toString());
											tempExportThresholdList.add(builder.toString());
											// A valid table flushes the held reset codes ahead of
											// itself.
											exportThresholdList.addAll(tempExportThresholdList);
											tempExportThresholdList.clear();
										}
									}
								}
							}
						}

						if(isFormerModel && exist>0){
							FenvaDorAndroidUtil.showAlertDialog(this, null, getString(R.string.function_battery_threshold_export_to_former_model_invalid_message));
						}
						else {
							// With nothing valid a single reset code is sent, so the transfer
							// count is never 0.
							exportThresholdCount = exportThresholdList.size();
							if (exportThresholdCount == 0) {
								//エクスポートできるデータが1つも無い
								if (isFormerModel) {
									exportThresholdList.add(BatteryUtil.getResetCode(6));
								} else {
									exportThresholdList.add(BatteryUtil.getResetCode(7));
								}
								exportThresholdCount = 1;
							}
							// The table transfer starts with the record count, and the replies
							// send the records one by one.
							command = ":COMP:TABLE:TRANS " + String.valueOf(exportThresholdCount) + "\r\n";
							showThresholdExportProgressDialog();
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			if (command == null) {
				command = ":BLE:QMEAS?\r\n";
			}
			bleManager.getDriver().setCommand(command);
		}
		else if (AppUtil.REQUEST_BATTERY_MEMORY_LIST == requestCode) {
			if (debug > 2) {
				Log.v("HOGE", "AppUtil.REQUEST_BATTERY_MEMORY_LIST : " + AppUtil.REQUEST_BATTERY_MEMORY_LIST);
			}

			String command = null;
			// Memory list return: import reads the chosen units, with later models reading
			// profiles first; clear deletes them one by one with :MEM:CLEAR. Anything else resumes
			// polling.
			if (resultCode == RESULT_OK) {
				String referrer = data.getStringExtra("EXTRA_REFERRER");
				String channel = data.getStringExtra("EXTRA_CHANNEL");
				unitNames = channel;

				if ("import".equals(referrer)) {
					memUnitList.clear();
					memUnitList.addAll(FenvaDorUtil.s2a(FenvaDorUtil.getStrings(channel, ",")));
					if (debug > 2) {
						Log.v("HOGE", "memUnitList(import)=" + FenvaDorUtil.getDebugText(memUnitList, "\r\n"));
					}

					//memory importする。
					String unitName = memUnitList.get(0);
					showMemoryDataImportProgressDialog("memories_data_import", unitName);

					if (isFormerModel) {
						command = ":MEM:UNIT:CHECK? " + unitName + "\r\n";
					} else {
						profileTableCheckType = referrer;
						command = ":PROFILE:TABLE:CHECK?\r\n";
					}
				}
				else if ("clear".equals(referrer)) {
					memUnitList.clear();
					memUnitList.addAll(FenvaDorUtil.s2a(FenvaDorUtil.getStrings(channel, ",")));
					if (debug > 2) {
						Log.v("HOGE", "memUnitList(clear)=" + FenvaDorUtil.getDebugText(memUnitList, "\r\n"));
					}

					//memory clearする。
					command = ":MEM:CLEAR " + memUnitList.get(0) + "\r\n";
				}
			}
			if (command == null) {
				command = ":BLE:QMEAS?\r\n";
			}
			bleManager.getDriver().setCommand(command);
		}
	}

    public void setProgressDialog(int progress) {
        if (debug > 1) Log.v("HOGE", "setProgressDialog(" + progress + ") : " + dialogFragment);
        // No dialog means the operation was canceled or has finished, so the update is dropped.
        if (dialogFragment == null){
            return;
        }
        try {
            // メインスレッドでの操作イベント通知
            mHandler.post(new Runnable() {
                public void run() {
                    // Runs on the main thread and checks the dialog again, since it may have been
                    // dismissed meanwhile. It closes the dialog once the fragment's isProgress()
                    // reports true.
                    if (dialogFragment == null) {
                        return;
                    }
                    dialogFragment.setProgress(progress);
                    if (dialogFragment.isProgress()) {
                        dismissProgressDialog();
                    }
                }
            });

        } catch (Exception e) {
        }
    }


    public void dismissProgressDialog() {
        // The field is cleared only when dismiss did not throw.
        if (dialogFragment != null) {
            try {
                dialogFragment.dismiss();
                dialogFragment = null;
            } catch (Exception e) {}
        }
    }

    /// memory_data_import
    public void showMemoryDataImportProgressDialog(String progressType, String unitName) {
        if (debug > 2) Log.v("HOGE", "showMemoryDataImportProgressDialog(" + progressType + ", " +  unitName + ")");
        // Each show method resets isCanceled, sets progressType and replaces any open dialog. This
        // one always passes memory_data_import to the fragment, while progressType keeps the
        // specific flow.
        isCanceled = false;
        this.progressType = progressType;

        try {
            dismissProgressDialog();
            dialogFragment = ProgressDialogFragment.newInstance(
                    getResources().getString(R.string.function_battery_maintenance_memory_import_dialog_title),
                    "memory_data_import",
                    getResources().getString(R.string.function_battery_maintenance_memory_import_dialog_message, unitName),
                    100, true);
            dialogFragment.show(getSupportFragmentManager(), "ProgressDialogFragment");
        } catch (Exception e) {}
    }

    /**
     * インポートのプログレスダイアログを表示します。
     */
    public void showThresholdImportProgressDialog() {
        compTableList.clear();
        isCanceled = false;
        this.progressType = "threshold_import";
        int maxProgress = 100;
        try {
            dismissProgressDialog();
            dialogFragment = ProgressDialogFragment.newInstance(
                    getResources().getString(R.string.function_battery_maintenance_threshold_import_dialog_title),
                    progressType,
                    getResources().getString(R.string.function_battery_maintenance_threshold_import_dialog_message),
                    maxProgress, true);
            dialogFragment.show(getSupportFragmentManager(), "ProgressDialogFragment");
        } catch (Exception e) {}
    }

    /**
     * インポートのプログレスダイアログを表示します。
     */
    public void showProfileImportProgressDialog() {
        // Set up the same way as the threshold import, including clearing compTableList.
        compTableList.clear();
        isCanceled = false;
        this.progressType = "profile_import";
        int maxProgress = 100;
        try {
            dismissProgressDialog();
            dialogFragment = ProgressDialogFragment.newInstance(
                    getResources().getString(R.string.function_battery_maintenance_profile_import_dialog_title),
                    progressType,
                    getResources().getString(R.string.function_battery_maintenance_profile_import_dialog_message),
                    maxProgress, true);
            dialogFragment.show(getSupportFragmentManager(), "ProgressDialogFragment");
        } catch (Exception e) {}
    }

    public void showThresholdExportProgressDialog() {
        isCanceled = false;
        progressType = "threshold_export";
        try {
            dismissProgressDialog();
            dialogFragment = ProgressDialogFragment.newInstance(
                    getResources().getString(R.string.function_battery_maintenance_threshold_export_dialog_title),
                    progressType,
                    getResources().getString(R.string.function_battery_maintenance_threshold_export_dialog_message), 100, true);
            dialogFragment.show(getSupportFragmentManager(), "ProgressDialogFragment");
        } catch (Exception e) {}
    }

    public void showProfileExportProgressDialog() {
        isCanceled = false;
        progressType = "profile_export";
        try {
            dismissProgressDialog();
            dialogFragment = ProgressDialogFragment.newInstance(
                    getResources().getString(R.string.function_battery_maintenance_profile_export_dialog_title),
                    progressType,
                    getResources().getString(R.string.function_battery_maintenance_profile_export_dialog_message), 100, true);
            dialogFragment.show(getSupportFragmentManager(), "ProgressDialogFragment");
        } catch (Exception e) {}
    }

    /**
     * クリアのプログレスダイアログを表示します。（しきい値・プロファイル）
     */
    public void showProfileClearProgressDialog(String clearType) {
        // The clear dialog passes false as its last argument, where the other progress dialogs
        // pass true.
        isCanceled = false;
        this.progressType = clearType;
        int maxProgress = 100;
        try {
            dismissProgressDialog();
            dialogFragment = ProgressDialogFragment.newInstance(
                    getResources().getString(R.string.function_battery_maintenance_profile_clear_dialog_title),
                    progressType,
                    getResources().getString(R.string.function_battery_maintenance_profile_clear_dialog_message),
                    maxProgress, false);
            dialogFragment.show(getSupportFragmentManager(), "ProgressDialogFragment");
        } catch (Exception e) {}
    }

    protected void openBatteryThresholdListActivity(MeasurementData measurementData) {
        // An empty command pauses polling while the list is open, and onMyActivityResult sets the
        // next command on return. Offline status is passed as EXTRA_TEXT offline, and a given
        // record opens with the list.
        bleManager.getDriver().setCommand("");
        Intent intent = new Intent(getApplicationContext(), BatteryThresholdListActivity.class);
        intent.putExtra("EXTRA_REFERRER", "function_battery");

        if (viewStatus == 0) {
            if (debug > 2) Log.v("HOGE", "extraText(1)=offline");
            intent.putExtra("EXTRA_TEXT", "offline");
        }

        if (measurementData != null) {
            intent.putExtra("EXTRA_MEASUREMENT", measurementData);
        }
        activityResultLauncherMap.get(AppUtil.REQUEST_BATTERY_THRESHOLD_LIST).launch(intent);
    }

    protected void openBatteryProfileListActivity(MeasurementData measurementData) {
        // Same launch pattern as the threshold list, for profiles.
        bleManager.getDriver().setCommand("");
        Intent intent = new Intent(getApplicationContext(), BatteryProfileListActivity.class);
        intent.putExtra("EXTRA_REFERRER", "function_battery");

        if (viewStatus == 0) {
            if (debug > 2) Log.v("HOGE", "extraText(1)=offline");
            intent.putExtra("EXTRA_TEXT", "offline");
        }

        if (measurementData != null) {
            intent.putExtra("EXTRA_MEASUREMENT", measurementData);
        }
        activityResultLauncherMap.get(AppUtil.REQUEST_BATTERY_PROFILE_LIST).launch(intent);

    }

    @Override
    protected int getContentViewResourceId() {
        return R.layout.function_battery;
    }

    public void initBleManager() {
        // Builds the connection for the single device entry. It gets the manager with this
        // activity as listener, wraps it in a BatteryConnectionDriver, sets the polling command
        // for the model's channel list, and queues :BLE:QMEAS? first. It uses deviceEntry and
        // isFormerModel as they stand when called.
        List<KeyValueEntry> devices = new ArrayList<>();
        devices.add(deviceEntry);
        Context context = getApplicationContext();
        bleManager = GennectCrossConnectionManager.getInstance(
                context,
                this, devices
        );

        connectionDriver = new BatteryConnectionDriver(bleManager);
        connectionDriver.initBluetoothLeList(devices);
        if (isFormerModel) {
            connectionDriver.setMeasureCommand(":BLE:QMEAS? 1,2,3,4,5,6,7,8,9,10,11\r\n");
        } else { // 後期型番装置
            connectionDriver.setMeasureCommand(":BLE:QMEAS? 1,2,3,4,5,6,7,8,9,10,11,12\r\n");
        }
        connectionDriver.setCommand(":BLE:QMEAS?\r\n");
        bleManager.setGennectCrossConnectionDriver(connectionDriver);
    }
}
