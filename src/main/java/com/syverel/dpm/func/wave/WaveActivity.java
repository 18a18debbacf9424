/*
 * Shows a live waveform from one BLE-connected instrument, together with a spectrum and harmonic
 * figures derived from it, and lets the user hold the display, download a stored inrush record and
 * save a screenshot as measurement data. initBleManager installs a WaveConnectionDriver that is
 * given ":BLE:WQMEAS?\r\n" as its command, and every result comes back through taskCompleted,
 * which dispatches on the task mode. Measurement replies go to addData, which updates the value
 * list and device header and then calls setLineData. setLineData turns the raw sample bytes into
 * chart entries, finds a signal period by autocorrelation, runs a 1024-point windowed FFT and
 * derives crest factor and THD into fields. Those fields are pushed to the two pager fragments
 * looked up by tags "f0" and "f1". Saving goes through createMeasureData, a confirmation dialog
 * whose result is handled in taskCompleted, and openDataListActivity, which can upload the
 * collected uploadList before the data list opens.
 */
package com.syverel.dpm.func.wave;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.FenvaDorImageUtil;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.DataViewerActivity;
import com.syverel.dpm.LocationUpdateManager;
import com.syverel.dpm.MeasurementDataEditor;
import com.syverel.dpm.R;
import com.syverel.dpm.ble.BluetoothLeManager;
import com.syverel.dpm.ble.GennectCrossConnectionDriver;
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
import com.syverel.dpm.view.DynamicListView;
import com.wefika.flowlayout.FlowLayout;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class WaveActivity extends DataViewerActivity implements MeasurementDataEditor {
    /**
     * Verbosity gate for the "HOGE" log lines: values above 2 enable most of them and values above
     * 1 enable a few save and teardown messages.
     */
    private int debug = 0;

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Number of decimal places used by every BigDecimal division and rounding in setLineData,
     * including the window coefficients.
     */
    private final int BIGDECIMAL_SCALE = 16;

    /**
     * Layout modes for the list and chart areas. The expand button cycles LIST_AND_GRAPH, then
     * GRAPH_ONLY, then LIST_ONLY, then back to LIST_AND_GRAPH.
     */
    private final int VIEW_STATUS_LIST_AND_GRAPH = 1;

    private final int VIEW_STATUS_GRAPH_ONLY = 2;

    private final int VIEW_STATUS_LIST_ONLY = 3;

    /**
     * Connection manager for the device. It is replaced by initBleManager in onCreate and again on
     * ACTION_BLE_RESET, and its driver holds the command that is sent next, so menu actions and
     * taskCompleted steer the device by calling setCommand on it.
     */
    protected GennectCrossConnectionManager bleManager;

    /**
     * Device taken from the intent's "EXTRA_ENTRY", with optionMap filled from its optionText. The
     * tab callbacks, addData, createMeasureData and taskCompleted read deviceEntry.optionMap
     * without a null check.
     */
    protected KeyValueEntry deviceEntry = null;

    /**
     * Key built from the device's option map. It picks this device's KeyValueEntry out of each
     * result map that addData and the inrush branch receive.
     */
    protected String deviceManagementKey = null;

    protected DeviceManager deviceManager = null;

    protected int viewStatus = VIEW_STATUS_LIST_AND_GRAPH;

    protected ImageButton expandImageButton = null;

    /**
     * Hold state, mirrored into bleManager.isHolding by setHolding. The inrush download turns it
     * on after the downloaded waveform has been shown.
     */
    protected boolean isHolding = false;

    protected ImageView deviceSignalStrengthImageView = null;

    protected TextView deviceTitleTextView = null;

    protected ImageView deviceBatteryStrengthImageView = null;

    protected FlowLayout deviceSegmentFlowLayout = null;

    protected WaveDataListAdapter valueListAdapter = null;

    protected DynamicListView waveValueListView = null;

    /**
     * Which stored inrush record the menu asked for: 0 for the last one, 1 for the one before it,
     * and -1 until a menu item sets it. The ":BLE:INRUSH?" branch of taskCompleted uses it to
     * choose both the download index and the minimum record count.
     */
    protected int inrushI = -1;

    /**
     * Progress dialog shown while an inrush record downloads. It is set back to null when
     * setProgressDialog sees completion or when the user cancels, and that null check is what
     * decides whether a cancel also sends ":BLE:DLCANCEL".
     */
    protected ProgressDialogFragment dialogFragment = null;

    /**
     * Set by TASK_MODE_CANCELED and cleared when a new inrush request or progress dialog starts.
     * While it is set, INRUSH and DLINRUSH replies are dropped, and polling returns to
     * ":BLE:WQMEAS?".
     */
    protected boolean isCanceled = false;

    protected LocationUpdateManager mLocationUpdateManager = null;

    /**
     * Latest fix delivered through taskCompleted by LocationUpdateManager. createMeasureData
     * writes it as the "gps" field, or an empty string while it is null.
     */
    protected Location location = null;

    protected int chartColor = Color.WHITE;

    /**
     * Chart inputs produced by setLineData: line data, x labels and axis bounds for the wave tab
     * ("f0") and the FFT tab ("f1").
     */
    protected LineData waveLineData = null;

    protected List<String> waveXVals = new ArrayList<String>();

    protected BigDecimal waveMin = null;

    protected BigDecimal waveMax = null;

    protected BigDecimal fftMax = null;

    protected String waveMaxY = null;

    protected String fftMaxY = null;

    protected LineData fftLineData = null;

    protected List<String> fftXVals = new  ArrayList<String>();

    /**
     * THD in percent, or -1 when no valid fundamental was found. int_thd is the stepped integer
     * copy that the fragments display.
     */
    protected double thd = -1;

    protected int int_thd = -1;

    /**
     * Root mean square of the scaled samples of the last waveform, computed in setLineData.
     */
    protected double jikkou = 0;

    /**
     * Largest scaled sample of the last waveform. It is the numerator of the crest factor.
     */
    protected float y_max_wave = 0;

    /**
     * y_max_wave divided by jikkou, or -1 when jikkou is not positive. It is passed to the
     * fragments' setRatio.
     */
    protected double cf = -1;

    /**
     * Bounds of the one-period window copied into the FFT buffer, plus its length and start
     * offset, all passed to setRatio for display.
     */
    protected int difference = 0;

    protected int max_1_index, max_2_index, offset1;

    protected String waveValueText = "", kakutyouWaveValueText = "", modifiedFFTText = "";

    /**
     * Peak heights of harmonic bins 2n, 3n, 4n and so on, collected only while displayHarmValue is
     * true. Vharm3, Vharm5 and Vharm7 are read from its positions 1, 3 and 5.
     */
    protected List<Float> VharmList = new ArrayList<>(); //HarmValue

    protected double Vharm1 = 0; //HarmValue

    protected double Vharm3 = 0; //HarmValue

    protected double Vharm5 = 0; //HarmValue

    protected double Vharm7 = 0; //HarmValue

    /**
     * Display switches passed to the fragments. displayHarmValue chooses setHarmValue over
     * setRatio, and displayRatio is forwarded as setRatio's last argument.
     */
    protected boolean displayRatio = false; //Ratio

    protected boolean displayHarmValue = false; //Harm

    private String[] dummyData = null;

    private boolean printFftLog = false;

    private boolean printValueLog = false;

    private boolean printWaveValueLog = false;

    private boolean printKakutyouWaveValueLog = false;

    private boolean printModifiedFFTLog = false;

    /**
     * Per-install identifier read from the "PREF_APP_UUID" preference. It is attached to every
     * analytics event logged here.
     */
    public String app_uuid = "";

    /**
     * Every successfully saved measurement is appended here, and openDataListActivity uploads the
     * whole list when the user chose upload.
     */
    List<MeasurementData> uploadList = new ArrayList<MeasurementData>();

    /**
     * "EXTRA" map from the TASK_MODE_CONFIRM_COMPLETED result. openDataListActivity reads its
     * "upload", "measurementGroupId" and "folder" values.
     */
    private Map cloudUserUploadData = null;

    /**
     * Keeps the screen on while the activity lives, creates the DeviceManager and the connection
     * manager, and applies the initial split layout. destroyResources clears the screen flag
     * again.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        try {
            // A failure here is swallowed and leaves deviceManager null. addData, the timeout
            // branch and the upload task all use it later.
            deviceManager = new DeviceManager(getApplicationContext());
        } catch (Exception e) {

        }

        // When the root view has not been measured yet, height is 0 and halfHeight is still -1.
        // The else branch below then sets the list height to -1, the value of MATCH_PARENT.
        setViewStatus(VIEW_STATUS_LIST_AND_GRAPH);

        initBleManager();
    }

    /**
     * Location updates run only between onResume and onPause, and only when Play services are
     * reported available. Otherwise the manager is dropped, so location keeps its last value,
     * which may be null.
     */
    @Override
    public void onResume() {
        super.onResume();

        if(AppUtil.isGooglePlayServicesAvailable(this, false)) {
            if(debug > 2) Log.v("HOGE", "isGooglePlayServicesAvailable is true");

            if(mLocationUpdateManager == null) {
                mLocationUpdateManager = new LocationUpdateManager(this, this);
            }

            mLocationUpdateManager.startLocationUpdates();
        } else {
            mLocationUpdateManager = null;

            if(debug > 2) Log.v("HOGE", "isGooglePlayServicesAvailable is false");
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if(mLocationUpdateManager != null) {
            mLocationUpdateManager.stopLocationUpdates();
        }
    }

    /**
     * Uses the app-wide action bar helper and reveals its back arrow. onOptionsItemSelected
     * handles android.R.id.home by finishing the activity.
     */
    @Override
    protected boolean initActionBar() {
        View actionBarView = AppUtil.initActionBar(this, getResources().getString(R.string.home_title)).getCustomView();

        actionBarView.findViewById(R.id.ActionBarBackImageView).setVisibility(View.VISIBLE);

        return true;
    }

    /**
     * Applies one of the three layout modes. In the split mode the list is capped at half of the
     * free height, which is measured once and cached in halfHeight. Example: a root of 1200 px, a
     * device header of 200 px, a spacer of 0 px and an expand button of 100 px give (1200 - 200 -
     * 0) / 2 - 100 = 400, so a list measured at 500 px is cut to 400 px.
     */
    protected void setViewStatus(int viewStatus) {
        this.viewStatus = viewStatus;

        View rootView = findViewById(R.id.FunctionWaveLinearLayout);

        int height = rootView.getHeight();


        switch (viewStatus) {
            case VIEW_STATUS_LIST_AND_GRAPH:
                // The measuring branch runs only on the first call where the root already has a
                // height and halfHeight is still -1. Every later call reuses the cached halfHeight
                // and listViewHeightX2 rather than measuring again.
                if(height == 0 || halfHeight != -1) {
                    if(listViewHeightX2 < halfHeight) {
                        AppUtil.setListViewHeightBasedOnChildren(waveValueListView, listCount, true);
                    } else {
                        ViewGroup.LayoutParams lp = waveValueListView.getLayoutParams();

                        lp.height = halfHeight;

                        waveValueListView.setLayoutParams(lp);
                    }
                } else {
                    listViewHeightX2 = AppUtil.setListViewHeightBasedOnChildren(waveValueListView, listCount, true);

                    halfHeight = (height - findViewById(R.id.DeviceViewLinearLayout).getHeight() - findViewById(R.id.SpacerLinearLayout).getHeight()) / 2;
                    halfHeight -= expandImageButton.getHeight();

                    if(listViewHeightX2 >= halfHeight) {
                        // listViewの高さが半分を超える場合は半分に制限する
                        ViewGroup.LayoutParams lp = waveValueListView.getLayoutParams();

                        lp.height = halfHeight;

                        waveValueListView.setLayoutParams(lp);
                    }
                }

                // WaveDataListLinearLayoutをVISIBLEに設定
                findViewById(R.id.WaveDataListLinearLayout).setVisibility(View.VISIBLE);

                // SpacerLinearLayoutをGONEに設定
                findViewById(R.id.SpacerLinearLayout).setVisibility(View.GONE);

                // WaveChartLinearLayoutをVISIBLEに設定
                findViewById(R.id.WaveChartLinearLayout).setVisibility(View.VISIBLE);

                // expandImageViewのアイコンを設定
                expandImageButton.setImageResource(R.drawable.abc_ic_ab_up_holo_light);

                break;

            // Graph-only hides the list and the spacer. The down arrow marks that the next tap
            // goes to list-only.
            case VIEW_STATUS_GRAPH_ONLY:
                // WaveDataListLinearLayoutをGONEに設定
                findViewById(R.id.WaveDataListLinearLayout).setVisibility(View.GONE);

                // SpacerLinearLayoutをGONEに設定
                findViewById(R.id.SpacerLinearLayout).setVisibility(View.GONE);

                // WaveChartLinearLayoutをVISIBLEに設定
                findViewById(R.id.WaveChartLinearLayout).setVisibility(View.VISIBLE);

                // expandImageViewのアイコンを設定
                expandImageButton.setImageResource(R.drawable.abc_ic_ab_down_holo_light);

                break;

            // List-only shows the spacer and hides the chart container, and the list is resized
            // without the two-row count used by the split mode.
            case VIEW_STATUS_LIST_ONLY:
                AppUtil.setListViewHeightBasedOnChildren(waveValueListView, -1, true);

                // WaveDataListLinearLayoutをVISIBLEに設定
                findViewById(R.id.WaveDataListLinearLayout).setVisibility(View.VISIBLE);

                // SpacerLinearLayoutをVISIBLEに設定
                findViewById(R.id.SpacerLinearLayout).setVisibility(View.VISIBLE);

                // WaveChartLinearLayoutをGONEに設定
                findViewById(R.id.WaveChartLinearLayout).setVisibility(View.GONE);

                // expandImageViewのアイコンを設定
                expandImageButton.setImageResource(R.drawable.abc_ic_ab_up_holo_light);

                break;
        }
    }

    /**
     * Cache for setViewStatus. halfHeight is -1 until the first measured layout, listViewHeightX2
     * is the list height returned by AppUtil.setListViewHeightBasedOnChildren, and listCount is
     * the row count used for that sizing.
     */
    private int halfHeight = -1;

    private int listViewHeightX2 = -1;

    private int listCount = 2;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.function_wave, menu);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Both inrush items reset the cancel flag, record which record is wanted, release the hold,
     * queue ":BLE:INRUSH?\r\n" on the driver and lock the FFT tab. The reply comes back to
     * taskCompleted under the task mode ":BLE:INRUSH?\r\n".
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();

        if (itemId == android.R.id.home) {
            finish();
            return true;
        }

        if (itemId == R.id.FunctionWaveGetLastInrushMenuItem) {
            isCanceled = false;

            inrushI = 0;

            setHolding(false);

            this.bleManager.getDriver().setCommand(":BLE:INRUSH?\r\n");

            setTabHostDisabled();

            return true;
        }

        if (itemId == R.id.FunctionWaveGetLastButOneInrushMenuItem) {
            isCanceled = false;

            inrushI = 1;

            setHolding(false);

            this.bleManager.getDriver().setCommand(":BLE:INRUSH?\r\n");

            setTabHostDisabled();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Moves the pager to the wave page before disabling the FFT tab, so the user is not left on a
     * tab that can no longer be selected. setTabHostEnabled undoes this when the inrush flow ends,
     * is canceled or the hold is released.
     */
    private void setTabHostDisabled() {
        ViewPager2 wvp = findViewById(R.id.pager);
        wvp.setCurrentItem(0);

        TabLayout tabLayout = (TabLayout)findViewById(R.id.tab_layout);

        TabLayout.Tab tabAt = tabLayout.getTabAt(1);

        View tabView = tabAt.view;

        tabView.setEnabled(false);
    }

    private void setTabHostEnabled() {
        TabLayout tabLayout = (TabLayout)findViewById(R.id.tab_layout);

        TabLayout.Tab tabAt = tabLayout.getTabAt(1);

        View tabView = tabAt.view;

        tabView.setEnabled(true);
    }

    public void showNoInrushDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.common_confirm)
                .setMessage(R.string.function_wave_no_inrush_message)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    /**
     * Runs the update through a Handler message on the calling thread's Looper. A Handler cannot
     * be created on a thread without a Looper, and that exception lands in the empty catch. The
     * dialog field is checked again inside because it can be cleared before the message is
     * handled, and the dialog closes itself once isProgress reports completion.
     */
    public void setProgressDialog(final int progress) {
        if(dialogFragment == null) return;

        try {
            new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if(dialogFragment == null) return;

                    dialogFragment.setProgress(progress);

                    if(dialogFragment.isProgress()) {
                        dialogFragment.dismiss();

                        dialogFragment = null;
                    }
                }
            }.sendEmptyMessage(0);
        } catch (Exception e) {

        }
    }

    /**
     * Replaces any open progress dialog with a new one for the inrush download. A failure to show
     * it is swallowed, which leaves the field pointing at the unshown instance.
     */
    public void showProgressDialog() {
        isCanceled = false;

        try {
            if(dialogFragment != null) {
                dialogFragment.dismiss();
            }

            dialogFragment = ProgressDialogFragment.newInstance(
                getResources().getString(R.string.function_wave_get_inrush),
                "threshold_import",
                getResources().getString(R.string.function_wave_get_inrush_in_progress_message),
                100,
                true);

            dialogFragment.show(getSupportFragmentManager(), "ProgressDialogFragment");

        }catch (Exception e){

        }

    }

    /**
     * Save button path: saveData calls createMeasureData, which takes the screenshot and inserts
     * the database row.
     */
    @Override
    protected void onClickSaveButton() {
        saveData();
    }

    /**
     * Login is inferred from a non-empty cloud token and passed to the dialog. Cloud upload
     * choices are read later from the "EXTRA" map of the TASK_MODE_CONFIRM_COMPLETED branch in
     * taskCompleted.
     */
    private void showSaveImageCompleteDialog() {
        String token = CloudUtil.getToken(this);

        boolean isLogin = ! FenvaDorUtil.isNullOrNone(token);

        CloudUploadConfirmDialogFragment
            .newInstance(getString(R.string.common_confirm), "confirm", getString(R.string.common_image_saved_and_finish), isLogin, true)
            .show(getSupportFragmentManager(), "CloudUploadConfirmDialogFragment");
    }

    private void invalidate(long delayMillis) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                final View rootView = findViewById(R.id.FunctionWaveLinearLayout);

                setViewStatus(viewStatus);

                setHolding(isHolding);

                if(rootView.getHeight() < 1) invalidate(250);
            }
        }, delayMillis);
    }

    /**
     * Makes sure measurementData exists and tags saves as "waveform_img", which createMeasureData
     * writes as "type". It then loads the device from the intent, merges its optionText into
     * optionMap and builds deviceManagementKey. A parse failure leaves the key null.
     */
    @Override
    protected boolean initMeasurementData() {
        super.initMeasurementData();
        if (measurementData == null) {
            measurementData = new MeasurementData();
            measurementData.setMeasurementDataManager(MeasurementDataManager.createMeasurementDataManager(this));
        }
        dataType = "waveform_img";

        Intent intent = getIntent();

        if(intent != null) {
            deviceEntry = intent.getParcelableExtra("EXTRA_ENTRY");

            if(deviceEntry != null) {
                try {
                    deviceEntry.optionMap.putAll(AppUtil.text2map(deviceEntry.optionText));

                    deviceManagementKey = BluetoothLeManager.createManagementKey(deviceEntry.optionMap);
                } catch (Exception e) {

                }
            }
        }

        return true;
    }

    /**
     * Wires the header views, the value list and the expand button, then builds the tabs. Any
     * device entry gets blank signal and battery icons until the first addData fills them. The
     * adapter's item list is shared with the DynamicListView, so adding entries through the
     * adapter also updates the list view.
     */
    @Override
    protected boolean initView() {
        chartColor = ContextCompat.getColor(this, R.color.app_bg_color);

        // GroupImageViewをGONEに設定
        findViewById(R.id.GroupImageView).setVisibility(View.GONE);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        app_uuid = sp.getString("PREF_APP_UUID", "");

        deviceSignalStrengthImageView = (ImageView) findViewById(R.id.DeviceSignalStrengthImageView);

        deviceTitleTextView = (TextView) findViewById(R.id.DeviceTitleTextView);

        deviceBatteryStrengthImageView = (ImageView) findViewById(R.id.DeviceBatteryStrengthImageView);

        deviceSegmentFlowLayout = (FlowLayout) findViewById(R.id.DeviceSegmentFlowLayout);

        if(deviceEntry != null) {
            deviceSignalStrengthImageView.setImageResource(R.drawable.spacer_32_32);

            deviceTitleTextView.setText(deviceEntry.value);

            deviceBatteryStrengthImageView.setImageResource(R.drawable.spacer_32_32);
        }

        findViewById(R.id.DeviceDataListLinearLayout).setVisibility(View.GONE);

        valueListAdapter = new WaveDataListAdapter(this, R.layout.function_channel_data_view, new ArrayList<KeyValueEntry>(), this);

        waveValueListView = (DynamicListView) findViewById(R.id.WaveValueListView);

        waveValueListView.setItemList(valueListAdapter.getItems());

        waveValueListView.setAdapter(valueListAdapter);

        waveValueListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        AppUtil.setListViewHeightBasedOnChildren(waveValueListView, listCount, true);

        expandImageButton = (ImageButton) findViewById(R.id.ExpandImageButton);

        // Only ACTION_DOWN advances the layout mode. Returning true consumes every touch event on
        // the button, so it does not also produce a click.
        expandImageButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    switch (viewStatus) {
                        case VIEW_STATUS_LIST_AND_GRAPH:
                            setViewStatus(VIEW_STATUS_GRAPH_ONLY);

                            break;

                        case VIEW_STATUS_GRAPH_ONLY:
                            setViewStatus(VIEW_STATUS_LIST_ONLY);
                            break;

                        case VIEW_STATUS_LIST_ONLY:
                            setViewStatus(VIEW_STATUS_LIST_AND_GRAPH);
                            break;
                    }
                }

                return true;
            }
        });

        initTabView();

        return true;
    }

    /**
     * Inflates the tab strip and pager into the chart container. Swiping is disabled, so pages
     * change only through the tabs or setCurrentItem. FragmentStateAdapter tags its fragments "f"
     * plus the item id, which by default is the position, and that is why the rest of the activity
     * finds the charts by "f0" and "f1".
     */
    public void initTabView() {
        LinearLayout wavelinearLayout = (LinearLayout) findViewById(R.id.WaveChartLinearLayout);
        mInflater.inflate(R.layout.function_wave_tab, wavelinearLayout);

        TabLayout tabLayout = (TabLayout)findViewById(R.id.tab_layout);
        ViewPager2 wvp = findViewById(R.id.pager);

        wvp.setUserInputEnabled(false);
        wvp.setAdapter(new WaveFragmentAdapter(this));

        int[] title = {
            R.string.function_wave_tab,
            R.string.function_wave_fft_tab
        };

        new TabLayoutMediator(tabLayout, wvp, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
                tab.setText(title[position]);
            }
        }).attach();

        wvp.setCurrentItem(0);

        // Selecting a page refreshes that chart from the cached line data and logs an analytics
        // event when the device has both a model and a serial.
        wvp.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);

                if(position == 0) {
                    onTabChanged("f0");

                    if (deviceEntry.optionMap.get("model") != null && deviceEntry.optionMap.get("serial") != null) {
                        String model_name = deviceEntry.optionMap.get("model").toString();
                        String serial = deviceEntry.optionMap.get("serial").toString();
                        AppUtil.logFirebaseEventNew(mFirebaseAnalytics, FirebaseAnalytics.Event.SELECT_CONTENT, model_name, serial, app_uuid, "Wave", "WaveTab", "");
                    }
                } else if(position == 1) {
                    onTabChanged("f1");

                    if (deviceEntry.optionMap.get("model") != null && deviceEntry.optionMap.get("serial") != null) {
                        String model_name = deviceEntry.optionMap.get("model").toString();
                        String serial = deviceEntry.optionMap.get("serial").toString();
                        AppUtil.logFirebaseEventNew(mFirebaseAnalytics, FirebaseAnalytics.Event.SELECT_CONTENT, model_name, serial, app_uuid, "Wave", "FFTTab", "");
                    }
                }
            }
        });
    }

    /**
     * Supplies the wave chart at position 0 and the Fourier chart at position 1. Because
     * getItemCount returns 2, the null default is not reached.
     */
    static class WaveFragmentAdapter extends FragmentStateAdapter {

        public WaveFragmentAdapter(@NonNull FragmentActivity fragmentActivity) {
            super(fragmentActivity);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            Fragment fr;

            switch (position) {
                case 0:
                    fr = new WaveChartFragment();
                    break;
                case 1:
                    fr = new WaveFourierChartFragment();
                    break;
                default:
                    fr = null;
            }

            return fr;
        }

        @Override
        public int getItemCount() {
            return 2;
        }
    }

    /**
     * Pushes the cached axis bounds and data to one chart, chosen by "wave" or "fft". The FFT axis
     * minimum is fixed at zero and its maximum comes from fftMax, which setLineData derives.
     */
    public void setChartData(String chartName) {
        if ("wave".equals(chartName)) {
            @SuppressLint("RestrictedApi") WaveChartFragment waveFragment = (WaveChartFragment) getSupportFragmentManager().findFragmentByTag("f0");

            if(debug > 2) Log.v("HOGE", "waveFragment = " + waveFragment);

            if (waveFragment != null) {
                waveFragment.setAxis(waveMin, waveMax, waveMaxY);
                waveFragment.setData(waveLineData, waveXVals);
            }
        } else if ("fft".equals(chartName)) {
            @SuppressLint("RestrictedApi") WaveChartFragment fftFragment = (WaveChartFragment) getSupportFragmentManager().findFragmentByTag("f1");

            if(debug > 2) Log.v("HOGE", "fftFragment = " + fftFragment);

            if (fftFragment != null) {
                fftFragment.setAxis(BigDecimal.ZERO, fftMax, fftMaxY);
                fftFragment.setData(fftLineData, fftXVals);
            }
        }
    }

    /**
     * Unlike setChartData, this refreshes only the data, not the axes, so each chart keeps the
     * bounds set during the last addData.
     */
    public void onTabChanged(String tabId) {
        if(debug > 2) Log.v("HOGE", "onTabChanged(" + tabId + ")");

        if ("f0".equals(tabId)) {
            @SuppressLint("RestrictedApi") WaveChartFragment waveFragment = (WaveChartFragment) getSupportFragmentManager().findFragmentByTag("f0");

            if(debug > 2) Log.v("HOGE", "waveFragment = " + waveFragment);

            if (waveFragment != null) waveFragment.setData(waveLineData, waveXVals);
        } else if ("f1".equals(tabId)) {
            @SuppressLint("RestrictedApi") WaveChartFragment fftFragment = (WaveChartFragment) getSupportFragmentManager().findFragmentByTag("f1");

            if(debug > 2) Log.v("HOGE", "fftFragment = " + fftFragment);

            if (fftFragment != null) fftFragment.setData(fftLineData, fftXVals);
        }
    }

    /**
     * The hold frame toggles the hold. Releasing it also re-enables the FFT tab that the inrush
     * menu items disabled.
     */
    @Override
    protected boolean initButtonAction() {
        super.initButtonAction();

        findViewById(R.id.FunctionWaveHoldFrameLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setHolding(!isHolding);

                if(!isHolding) {
                    setTabHostEnabled();
                }
            }
        });

        return true;
    }

    /**
     * bleManager must already exist, since the flag is copied into it. initBleManager sets it in
     * onCreate.
     */
    public void setHolding(boolean isHolding) {
        this.isHolding = isHolding;

        this.bleManager.isHolding = isHolding;

        ImageView imageView = (ImageView) findViewById(R.id.FunctionWaveHoldImageView);

        if(isHolding) {
            imageView.setImageResource(R.drawable.hold2_on_icon);
        } else {
            imageView.setImageResource(R.drawable.hold2_off_icon);
        }
    }

    /**
     * Builds both charts and the derived figures from one waveform. headerText is split at its
     * first seven commas into eight fields, and the eighth keeps the rest of the text. With the
     * header "[120,-120,mA,100,1.20E+00,1152,150," from getMeasurementDummyResult, the fields are
     * maxY "120" (the leading bracket is dropped), min "-120", unit "mA", maxX "100" ms, scale
     * "1.20E+00", rate "1152", count 150, and the sample text. The samples themselves are read
     * from buff starting at offset.
     */
    public void setLineData(String headerText, byte[] buff, int offset, boolean isDirectFFT) {
        String[] headers = new String[8];

        for(int i = 0, j = 0, k = 0 ; i < headerText.length() ; i++) {
            if(headerText.charAt(i) == ',') {
                headers[k] = headerText.substring(j, i);

                k = k + 1;

                j = i + 1;

                if(k == 7) {
                    headers[k] = headerText.substring(j);

                    break;
                }
            }
        }

        String maxY = headers[0].substring(1);
        BigDecimal BigDecimal_maxY = AppUtil.getBigDecimal(maxY, BigDecimal.ZERO);

        String min = headers[1];
        BigDecimal BigDecimal_min = AppUtil.getBigDecimal(min, BigDecimal.ZERO);

        String unit = headers[2];
        String maxX_string = headers[3];
        float maxX_f = FenvaDorUtil.s2f(maxX_string, 0);

        String scaleText = headers[4];

        String hz_string = headers[5];

        String waveData = headers[7];
        int waveCount = FenvaDorUtil.s2i(headers[6], 0);

        // Samples per x span: rate times span in ms over 1000. Example: 1152 × 100 / 1000 = 115.2,
        // giving msPerData = 100 / 115.2 ≈ 0.868 ms per sample for the x labels.
        float dataCount = FenvaDorUtil.s2f(hz_string, 0) * maxX_f / 1000.0f;

        // 1データあたりの時間[ms]
        float msPerData = maxX_f / dataCount;

        if(debug > 2) {
            Log.v("HOGE", "dataCount=" + dataCount + " : waveCount=" + waveCount + " : maxX=" + maxX_string + " : maxY=" + maxY + " : hz=" + hz_string + " : waveData.len=" + waveData.length() + " : scaleText=" + scaleText);
        }

        List<Entry> entries = new ArrayList<Entry>();

        waveXVals.clear();

        List<BigDecimal> decimals = new ArrayList<BigDecimal>();

        if(printValueLog) {
            waveValueText = "";
            kakutyouWaveValueText = "";
            modifiedFFTText = "";
        }

        int voc = waveCount * 15 / 100 ;

        int hourei = 0;

        // max1 starts below and max2 above any signed byte, so after the loop they hold the
        // largest and smallest raw sample. Their difference, the raw peak-to-peak, is compared
        // with WaveUtil.WAVE_FFT_THRESHOLD to choose the FFT fallback and the √2 scaling.
        int max1 = -256;

        int max2 = 256;

        try {
            if(dummyData != null) {
                Integer.parseInt("*");
            }

            // A scale text that BigDecimal cannot parse, or a buffer shorter than offset plus
            // waveCount, throws into the catch below. That catch empties the entries, labels and
            // decimals, so the charts and FFT then see no samples.
            BigDecimal scale = new BigDecimal(scaleText);

            for(int i = 0; i < waveCount; i++) {
                // Bytes are read as two's-complement values: 200 becomes 200 - 256 = -56. With
                // scale 1.20 that sample becomes -56 × 1.20 = -67.20 in both the chart entry and
                // the BigDecimal list.
                int buff_i = buff[offset + i] & 0xff;

                if(buff_i >= 128) buff_i = buff_i - 256;

                if(buff_i > max1) {
                    max1 = buff_i;
                }

                if(buff_i < max2) {
                    max2 = buff_i;
                }

                BigDecimal multiplyValue = new BigDecimal(buff_i).multiply(scale);

                float scaledValue = multiplyValue.floatValue();

                entries.add(new Entry(i, scaledValue, scaledValue + unit));

                decimals.add(multiplyValue);

                if(i == waveCount) {
                    waveXVals.add(maxX_string + "ms");
                } else if(i == 0) {
                    waveXVals.add("0ms");
                } else {
                    // Label for sample i is i × msPerData cut to at most one digit after the
                    // point. With 0.868 ms per sample, i = 3 gives 2.604, which is shown from
                    // "2.6".
                    String src = String.valueOf(i * msPerData);
                    String dst;

                    int index = src.indexOf(".");

                    if(index != -1) dst = src.substring(0, (index + 1) + 1);
                    else dst = src;

                    if (index != -1 && !dst.endsWith(".0")) {
                        waveXVals.add(FenvaDorUtil.replace(dst, ".0", "") + "ms");
                    } else {
                        waveXVals.add(FenvaDorUtil.replace(dst, ".0", "") + "ms");

                        if((i - hourei) >= voc && i < (waveCount - voc)) {
                            hourei = i;
                        }
                    }
                }
            }

            y_max_wave = 0;

            //Max値を測定
            double size=0;

            // Squares are summed for the RMS: samples 3, -3, 3, -3 give 36 / 4 = 9, so jikkou = 3,
            // and with y_max_wave = 3 the crest factor is 1. With no samples the mean is 0 / 0 =
            // NaN, the jikkou > 0 test fails and cf becomes -1.
            for (int k = 0; k < entries.size(); k++) {

                if(printWaveValueLog) waveValueText += entries.get(k).getY() + "\r\n";

                if(y_max_wave < entries.get(k).getY()) {
                    y_max_wave = entries.get(k).getY();
                }

                size += Double.parseDouble(String.valueOf(entries.get(k).getY())) * Double.parseDouble(String.valueOf(entries.get(k).getY()));
            }

            //実効値を計算
            jikkou = Math.sqrt(size / Double.parseDouble(String.valueOf(entries.size())));

            //波高率
            if(jikkou > 0) {
                cf = Double.parseDouble(String.valueOf(y_max_wave)) / jikkou;
            } else {
                cf = -1;

            }
        } catch (Exception e) {
            entries.clear();
            waveXVals.clear();
            decimals.clear();
        }

        if(dummyData != null) {
            entries.clear();
            waveXVals.clear();
            decimals.clear();

            BigDecimal maxY2 = new BigDecimal("60");

            try {
                for (int i = 0; i < dummyData.length; i++) {
                    if (dummyData[i].isEmpty()) continue;

                    BigDecimal decimal = new BigDecimal(dummyData[i]);

                    float scaledValue = decimal.floatValue();

                    entries.add(new Entry(i, scaledValue, scaledValue + unit));

                    decimals.add(decimal);

                    waveXVals.add("");
                }
            } catch (Exception e) {
                e.printStackTrace();

                entries.clear();
                waveXVals.clear();
                decimals.clear();
            }

            BigDecimal_maxY = maxY2;

            max2 = 0;
            max1 = 2;
            hz_string = "2880";
        }

        // Period detection by lag. For each lag l, correlationB gets the sum of x[m]·x[m+l]
        // divided by the number of pairs where at least one value is nonzero, or by count - l when
        // all are zero. correlationA gets the mean of (x[m+l] - x[m])². Example for x = 1, 0, -1,
        // 0: correlationA is 0, 1, 2 and 1 for lags 0 to 3.
        List<Entry> fftEntries = new ArrayList<Entry>();

        List<BigDecimal> correlationA = new ArrayList<BigDecimal>();

        List<BigDecimal> correlationB = new ArrayList<BigDecimal>();

        int count = decimals.size();

        // Starting at -Float.MAX_VALUE lets the first lag's value replace it, so maxCorrelation
        // ends as the largest correlationB value.
        BigDecimal maxCorrelation = new BigDecimal(String.valueOf(-Float.MAX_VALUE));

        for(int l = 0; l < count; l++) {
            int lim = 0;

            BigDecimal autocorrelationSum = new BigDecimal(0);

            for(int m = 0; m < count - l; m++) {
               BigDecimal v1 = decimals.get(m);

               BigDecimal v2 = decimals.get(m + l);

               autocorrelationSum = autocorrelationSum.add( v1.multiply(v2) );

               if(! AppUtil.isZero(v1) || ! AppUtil.isZero(v2)) lim += 1;
            }

            BigDecimal autoA = new BigDecimal(0);

            for(int m = 0; m < count - l; m++) {
                BigDecimal v1 = decimals.get(m);

                BigDecimal v2 = decimals.get(m + l);

                BigDecimal v3 = v2.subtract(v1);

                v3 = v3.multiply(v3);

                autoA = autoA.add(v3);
            }

            BigDecimal length = new BigDecimal(count - l);

            // l is below count here, so the length is positive and correlationA gets one entry per
            // lag, index-aligned with correlationB.
            if(length.compareTo(new BigDecimal("0.0")) > 0) correlationA.add(autoA.divide( length, BIGDECIMAL_SCALE, BigDecimal.ROUND_HALF_UP ));

            if(lim == 0) lim = count - l;

            BigDecimal autocorrelation = autocorrelationSum.divide( new BigDecimal(lim), BIGDECIMAL_SCALE, BigDecimal.ROUND_HALF_UP );

            if(autocorrelation.compareTo(maxCorrelation) > 0) maxCorrelation = autocorrelation;

            if(printFftLog) Log.v("HOGE", "autocorrelation(" + l + ") = " + autocorrelation.toPlainString() + " : " + autocorrelationSum.toPlainString());

            correlationB.add(autocorrelation);
        }

        // This local waveMax, not the field of the same name, holds the best normalized
        // autocorrelation peak. It starts at the 0.80 floor, so only peaks above 0.80 can replace
        // it.
        BigDecimal waveMax = new BigDecimal("0.80");

        final BigDecimal WAVE_MAX_MIN = new BigDecimal("0.80");

        int wavePosition_min = -1;

        int wavePosition_max = -1;

        // An all-zero maxCorrelation, as from an all-zero waveform, skips the period search. The
        // window then depends only on the fallback condition below.
        if (! AppUtil.isZero(maxCorrelation) ) {
            for(int l = 0; l < count; l++) {
                BigDecimal autocorrelation2 = correlationB.get(l);

                autocorrelation2 = autocorrelation2.divide(maxCorrelation, BIGDECIMAL_SCALE, BigDecimal.ROUND_HALF_UP);

                if(printFftLog) Log.v("HOGE", "normalizedValue(" + l + ") = " + autocorrelation2.toPlainString() + " : " + maxCorrelation.toPlainString());

                // A lag counts as a peak when its correlationB value beats both neighbours, or its
                // single neighbour at either end. A normalized value of exactly 1 is skipped,
                // which leaves out the lag holding the overall maximum.
                boolean isMax = false;

                if(l == 0){
                    BigDecimal a = correlationB.get(l);
                    BigDecimal b = correlationB.get(l + 1);
                    isMax = a.compareTo(b) > 0;
                }else if(l == count - 1) {
                    BigDecimal a = correlationB.get(l);
                    BigDecimal b = correlationB.get(l - 1);
                    isMax = a.compareTo(b) > 0;
                }else {
                    BigDecimal a = correlationB.get(l - 1);
                    BigDecimal b = correlationB.get(l);
                    BigDecimal c = correlationB.get(l + 1);

                    isMax = (b.compareTo(a) > 0 && b.compareTo(c) > 0);
                }

                if(isMax) {
                    if(autocorrelation2.compareTo(waveMax) > 0) {
                        if( autocorrelation2.compareTo(BigDecimal.ONE) == 0 ) continue;
                        waveMax = autocorrelation2;
                    }
                }
            }

            // Only when a non-trivial peak rises above 0.80 is the period taken from correlationA.
            // The first interior local minimum sets the window start to 0, and the lowest interior
            // local minimum gives the window end, so the window runs from sample 0 to that lag.
            if(waveMax.compareTo(WAVE_MAX_MIN) > 0) {
                BigDecimal a_min = new BigDecimal(String.valueOf(Float.MAX_VALUE));

                for(int l = 0; l < count - 0; l++) {
                    BigDecimal a = correlationA.get(l);

                    if(l > 0 && l < count - 1) {
                        BigDecimal b = correlationA.get(l - 1);
                        BigDecimal c = correlationA.get(l + 1);

                        boolean isMin = a.compareTo(b) < 0 && a.compareTo(c) < 0;

                        if(isMin) {
                            if(wavePosition_min == -1) wavePosition_min = 0;
                            if(a.compareTo(a_min) < 0) {
                                a_min = a;
                                wavePosition_max = l;
                            }
                        }
                    }
                }
            }
        }

        // 周期が求まらず振幅も小さい場合、または直接FFTの場合は全データを対象にする
        if(isDirectFFT || ((wavePosition_min == -1 || wavePosition_max == -1 || wavePosition_min == wavePosition_max) && (max1 - max2) < WaveUtil.WAVE_FFT_THRESHOLD)) {
            // The fallback uses the whole buffer: start 0 and end count - 1, so the copy below
            // repeats samples 0 to count - 2.
            wavePosition_max = count - 1;
            wavePosition_min = 0;
        }

        fftXVals.clear();

        BigDecimal maxAmplitude = null;

        // Without a valid window, for example when no period was found but the peak-to-peak
        // reached the threshold, the else branch sets fftEntries to null. The FFT chart is then
        // empty and addData hides the ratio.
        if(wavePosition_min != -1 && wavePosition_max != -1 && wavePosition_min != wavePosition_max) {
            if(wavePosition_min > wavePosition_max) {
                // swap
                int _tmp = wavePosition_min;

                wavePosition_min = wavePosition_max;

                wavePosition_max = _tmp;
            }

            BigDecimal half = new BigDecimal("0.5");

            BigDecimal n_1 = new BigDecimal(1023);

            BigDecimal N = new BigDecimal(1024);

            BigDecimal pi = new BigDecimal(Math.PI);

            BigDecimal pi2 = pi.multiply(new BigDecimal(2));

            // The FFT input has a fixed length of 1024 regardless of how many samples arrived. The
            // period window is repeated to fill it.
            double[] buff1 = new double[(int)N.longValue()];

            int difference_i = wavePosition_max - wavePosition_min;

            // Start offset within the period. With the window start at 0, j equals the period
            // length d and k2 reduces to k mod d. Example: d = 96 and k = 100 give sample index 4,
            // so the period is laid end to end across all 1024 slots.
            int j = difference_i - wavePosition_min % difference_i;

            max_1_index = wavePosition_min;
            max_2_index = wavePosition_max;
            difference = difference_i;
            offset1 = j;

            if(printWaveValueLog) waveValueText += "max1:" + wavePosition_min + "\r\n"
                    + "max2:" + wavePosition_max + "\r\n"
                    + "diff:" + difference_i
                    + "offset:" + j;

            for(int k = 0; k < N.intValue(); k++) {
                int k2 = (j + k % difference_i) % difference_i + wavePosition_min;

                // Window coefficient 0.5 - 0.5·cos(2πk / 1023). It is 0 at k = 0 and at k = 1023
                // and close to 1 in the middle, and each copied sample is multiplied by it before
                // the transform.
                BigDecimal hammingValue = pi2.multiply(new BigDecimal(k));

                hammingValue = half.subtract(half.multiply(BigDecimal.valueOf(Math.cos(hammingValue.divide(n_1, BIGDECIMAL_SCALE, BigDecimal.ROUND_HALF_UP).doubleValue()))));

                hammingValue = hammingValue.setScale(BIGDECIMAL_SCALE, BigDecimal.ROUND_HALF_UP);

                BigDecimal decimal = decimals.get( k2 );

                buff1[k] = decimal.multiply(hammingValue).doubleValue();

                if(printFftLog) Log.v("HOGE", "final(" + k + ") = " + decimal.toPlainString() + ", " + hammingValue.toPlainString() + ", " + decimal.multiply(hammingValue).toPlainString());

                if(printKakutyouWaveValueLog) kakutyouWaveValueText += decimal.toPlainString() + "\r\n";
            }

            double[][] result = AppUtil.fft(buff1);

            String maxX2_string = "";

            maxAmplitude = new BigDecimal(-1);

            int maxX2 = -1;

            BigDecimal MIN_SCALE = new BigDecimal(5);

            // Only the first 256 of the 1024 bins are charted. Bin 0 keeps weight 1 and every
            // other bin is doubled, and the amplitude is sqrt(re² + im²) of the pair AppUtil.fft
            // returns for that bin.
            for(int k = 0; k < N.intValue() / 4; k++) {
                int k2 = k == 0 ? 1 : 2;

                BigDecimal amplitude = new BigDecimal(k2 * Math.sqrt(result[k][0] * result[k][0] + result[k][1] * result[k][1]));

                if(printFftLog) Log.v("HOGE", "fft(" + k + ") = " + BigDecimal.valueOf(result[k][0]).toPlainString() + ", " + BigDecimal.valueOf(result[k][1]).toPlainString());

                if(printFftLog) Log.v("HOGE", "amplitude(" + k + ") = " + amplitude.toPlainString());

                float scaledValue = amplitude.floatValue();

                // Bin frequency is rate × k / 1024, and the label is rounded to the nearest
                // multiple of 5 Hz. Example: 1152 × 10 / 1024 = 11.25, and 11.25 / 5 rounds to 2,
                // so the label is "10Hz". Bin 0 is labelled "DC" instead.
                BigDecimal maxX2_tmp = new BigDecimal(hz_string).multiply(new BigDecimal(k)).divide(N, BIGDECIMAL_SCALE, BigDecimal.ROUND_HALF_UP);

                fftEntries.add(new Entry(k, scaledValue, scaledValue + unit));

                BigDecimal frequency = maxX2_tmp.divide(MIN_SCALE, 0, BigDecimal.ROUND_HALF_UP).multiply(MIN_SCALE);

                if(k == 0) { //0Hzに設定
                    fftXVals.add("DC");
                } else if(k == N.longValue() / 4 - 1){
                    fftXVals.add(frequency.toPlainString() + "Hz");
                } else if(k == N.longValue() / 8 - 1) {
                    fftXVals.add(frequency.toPlainString() + "Hz" );
                } else {
                    fftXVals.add(frequency.toPlainString() + "Hz" );
                }

                // Bins 0 and 1 are left out of the peak search, and from bin 3 upward every odd
                // bin gets an empty label. The peak bin's label is restored below, with its
                // neighbours cleared, unless it sits at either edge of the 256 bins.
                if(k > 1) {
                    // 奇数番目の文字列を空文字列にする
                    if(k % 2 != 0) fftXVals.set(k, "");

                    if(amplitude.compareTo(maxAmplitude) > 0) {
                        maxX2 = k;

                        maxAmplitude = amplitude;

                        maxX2_string = frequency.toPlainString() + "Hz";
                    }
                }
            }

            // 最大振幅の周波数ラベルを表示し、両隣を空にする
            if (maxX2 > 1 && maxX2 < N.longValue() / 4 - 1) {
                fftXVals.set(maxX2, maxX2_string);
                fftXVals.set(maxX2 - 1, "");
                fftXVals.set(maxX2 + 1, "");
            }
        } else {
            fftEntries = null;
        }

        // 基本波のピークを探す
        float y_max = 0f;
        // The fundamental is taken as the highest of the first 120 bins, DC included. The chart
        // holds 256 bins, so every index read here exists.
        int n = 0;

        if(fftEntries != null) {
            for (int p = 0; p < 120; p++) {
                if (y_max < fftEntries.get(p).getY()) {
                    y_max = fftEntries.get(p).getY();
                    n = p;
                }
            }
        }

        // ピーク周辺5点の合計
        float finScale = 0f;

        // finScale sums five bins centred on n. At the low edge, mirrored bins are used instead:
        // for n = 0 it adds bins 2, 1, 0, 1 and 2, and for n = 1 it adds bins 2, 0, 1, 2 and 3.
        if(fftEntries != null) {
            if (n > 1) {
                finScale += fftEntries.get(n - 2).getY();
            } else {
                finScale += fftEntries.get(2).getY();
            }


            if (n > 0) {
                finScale += fftEntries.get(n - 1).getY();
            } else {
                finScale += fftEntries.get(1).getY();
            }

            finScale += fftEntries.get(n).getY();


            if (n < fftEntries.size() - 1) {
                finScale += fftEntries.get(n + 1).getY();
            } else {
                finScale += fftEntries.get(fftEntries.size() - 2).getY();
            }


            if ((n < fftEntries.size() - 2)) {
                finScale += fftEntries.get(n + 2).getY();
            } else {
                finScale += fftEntries.get(fftEntries.size() - 3).getY();
            }
        }

        // FFT結果をピーク周辺の合計値で補正する
        if (fftEntries != null) {
            // Every bin is multiplied by finScale / y_max, so the peak bin becomes the five-bin
            // sum. When the raw peak-to-peak reached the threshold, all bins except DC are also
            // divided by √2. Example: y_max 10 and finScale 16 turn a bin of 10 into 16, or 16 /
            // 1.414 ≈ 11.31.
            if (finScale != 0 && y_max != 0) {
                for (int q = 0; q < fftEntries.size(); q++) {
                    float val = 0;

                    if (max1 - max2 < WaveUtil.WAVE_FFT_THRESHOLD) {
                        val = Float.parseFloat(String.valueOf(fftEntries.get(q).getY() * finScale / y_max));
                    } else if (q == 0) {
                        val = Float.parseFloat(String.valueOf(fftEntries.get(q).getY() * finScale / y_max));
                    } else {
                        val = Float.parseFloat(String.valueOf(fftEntries.get(q).getY() * finScale / (y_max * Math.sqrt(2))));
                    }

                    fftEntries.get(q).setY(val);

                    if(printModifiedFFTLog) modifiedFFTText += val + "\r\n";
                }

                // maxAmplitude, used below for the FFT axis, follows the same rule: the five-bin
                // sum, or that sum divided by √2 for large signals. If finScale or y_max is zero,
                // it keeps the raw peak from the bin loop.
                if ((max1 - max2) < WaveUtil.WAVE_FFT_THRESHOLD) {
                    maxAmplitude = BigDecimal.valueOf(finScale);
                } else {
                    BigDecimal divisor = BigDecimal.valueOf(Math.sqrt(2));
                    maxAmplitude = BigDecimal.valueOf(finScale).divide(divisor, BIGDECIMAL_SCALE, BigDecimal.ROUND_HALF_UP);
                }
            }

        }


        if(fftEntries != null) {
            if (fftEntries.size() > 3) {

                // THD is computed only when the fundamental bin n lies between 4 and size - 5
                // inclusive. That leaves room for the two-bin neighbourhoods on both sides.
                if (!(3 < n && n < (fftEntries.size() - 4))) {
                    thd = -1;
                    int_thd = -1;
                } else {

                    VharmList.clear(); //HarmValue

                    double numberSize = 0;

                    // Harmonic bins are multiples of n from 2n upward, excluding the last two
                    // bins. For each one, the highest bin within ±2 is taken as the harmonic's
                    // centre, and the square of the five-bin sum around that centre is added to
                    // numberSize.
                    for (int k = n + 2 ; k < fftEntries.size(); k++) {

                        if ((k >= fftEntries.size() - 1) || ((k % n) != 0) || k <= 2 || k >= fftEntries.size() - 2) {
                            continue;
                        }

                        float tempNumerator = 0;
                        int index = k;

                        for (int l = 0; l < 5; l++) {
                            int jyouken = k - 2 + l;

                            if (fftEntries.get(jyouken).getY() > tempNumerator) {
                                tempNumerator = fftEntries.get(jyouken).getY();
                                index = jyouken;
                            }
                        }

                        // Harmonics are stored in order 2n, 3n, 4n, 5n, 6n, 7n, so positions 1, 3
                        // and 5 read later are the 3rd, 5th and 7th harmonics.
                        if(displayHarmValue) VharmList.add(tempNumerator); //HarmValue

                        float kouho1 = 0;
                        float kouho2 = 0;

                        // Because k is at most size - 3, the centre index is at most size - 1. The
                        // edge substitutes below cover a centre in the last two bins.
                        if(index + 1 < fftEntries.size() ) {
                            kouho1 = fftEntries.get(index + 1).getY();

                        } else {
                            kouho1 = fftEntries.get(fftEntries.size() - 2).getY();
                        }

                        if (index + 2 < fftEntries.size()) {
                            kouho2 = fftEntries.get(index + 2).getY();
                        } else {
                            kouho2 = fftEntries.get(fftEntries.size() - 3).getY();
                        }

                        float tempDenominator = fftEntries.get(index - 2).getY() +
                                fftEntries.get(index - 1).getY() +
                                fftEntries.get(index).getY() +
                                kouho1 +
                                kouho2;

                        numberSize = numberSize + Double.parseDouble(String.valueOf(tempDenominator)) * Double.parseDouble(String.valueOf(tempDenominator));

                    }

                    // hozon is the same five-bin sum around the fundamental, and de is its
                    // absolute value. Example: a fundamental sum of 100 with harmonic sums of 3
                    // and 4 gives sqrt(9 + 16) × 100 / 100 = 5 percent.
                    float hozon = fftEntries.get(n - 2).getY() +
                            fftEntries.get(n - 1).getY() +
                                fftEntries.get(n).getY() +
                                fftEntries.get(n + 1).getY() +
                                fftEntries.get(n + 2).getY();

                    double de = Math.sqrt(Double.parseDouble(String.valueOf(hozon)) * Double.parseDouble(String.valueOf(hozon)));

                    // When de is not positive, thd is not assigned here and keeps its value from
                    // the previous waveform.
                    if (de > 0) {
                        if (n > 1) {
                            thd = Math.sqrt(numberSize) * 100 / de;
                        } else {
                            thd = -1;
                        }
                    }


                    // int_thd is thd truncated, then stepped. From 60 to 499 it is cut to whole
                    // tens, then 10 is added (73 → 80, 150 → 160). From 30 to 59 it moves up to the next 5 or 10 (30
                    // → 35, 34 → 35, 36 → 40). Values below 30, from 500 up, and -1 pass
                    // unchanged.
                    int buf = (int) thd;

                    int_thd = buf;

                    if(buf >= 60 && buf <500) {
                        buf /= 10;
                        buf *= 10;
                        buf += 10;
                        int_thd = buf;
                    }else if(buf >= 30 && buf < 60) {
                        if(buf % 10 <= 5) {
                            buf /= 10;
                            buf %= 10;
                            buf *= 10;
                            buf += 5;
                            int_thd = buf;
                        }else if(buf % 10 > 5) {
                            buf /= 10;
                            buf %= 10;
                            buf *= 10;
                            buf += 10;
                            int_thd = buf;
                        }
                    }

                    if(printWaveValueLog) waveValueText += "\r\n" + "thd" + thd;
                    if(printKakutyouWaveValueLog) kakutyouWaveValueText += "\r\n" + "diff" + difference + "\r\n" + "thd" + thd;
                    if(printModifiedFFTLog) modifiedFFTText += "\r\n" + "thd" + thd;

                    if(printWaveValueLog) {
                        Log.v(" waveValueText", waveValueText);
                    }

                    if(printKakutyouWaveValueLog) {
                        Log.v("kakutyouWaveValueText", kakutyouWaveValueText);
                    }

                    if(printModifiedFFTLog) {
                        Log.v("modifiedFFTText", modifiedFFTText);
                    }


                    // At least six harmonics must have been collected for positions 1, 3 and 5 to
                    // exist. Vharm1 is the corrected height of the fundamental bin itself.
                    if(displayHarmValue && !VharmList.isEmpty() && VharmList.size() > 5) {

                        Vharm1 = Double.parseDouble(String.valueOf(fftEntries.get(n).getY()));

                        Vharm3 = VharmList.get(1);
                        Vharm5 = VharmList.get(3);
                        Vharm7 = VharmList.get(5);

                        VharmList.clear();

                    }

                }

            }

            if(wavePosition_min == -1 ) { //波形途中などでmax1,max2を測れなかった場合の対応
                    thd = -1;
                    int_thd = -1;
            }

        }

        // The wave series is drawn as a plain line in the app background colour, without point
        // circles or value labels.
        LineDataSet dataSet = new LineDataSet(entries, unit);

        dataSet.setLineWidth(2.5f);

        dataSet.setCircleRadius(4f);

        dataSet.setColor(chartColor);

        dataSet.setCircleColor(chartColor);

        dataSet.setDrawValues(false);

        dataSet.setDrawCircles(false);

        List<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();

        dataSets.add(dataSet);

        // The FFT axis maximum starts as the wave maxY. With an amplitude, it becomes maxY times
        // the ratio maxAmplitude / maxY, floored to one decimal. Example: maxY 120 and amplitude
        // 50 give 0.41… → 0.4, so the axis top is 48.0.
        final BigDecimal FFT_MIN = BigDecimal.ZERO;

        BigDecimal maxY2 = BigDecimal_maxY;

        BigDecimal fftMaxValue = maxY2.add(FFT_MIN);

        String fftMaxY_string = maxY;

        if(maxAmplitude != null) {
            if(debug > 2) Log.v("HOGE", "maxAmplitude=" + maxAmplitude.toPlainString());

            if(debug > 2) Log.v("HOGE", "maxY(0)=" + maxY2.toPlainString());

            BigDecimal maxY3 = maxAmplitude.divide(maxY2, BIGDECIMAL_SCALE, BigDecimal.ROUND_FLOOR);

            if(debug > 2) Log.v("HOGE", "maxY(1)=" + maxY3.toPlainString());

            if(debug > 2) Log.v("HOGE", "maxY(2)=" + maxY3.setScale(1, BigDecimal.ROUND_FLOOR).toPlainString());

            fftMaxValue = maxY3.setScale(1, BigDecimal.ROUND_FLOOR).multiply(maxY2);

            if(debug > 2) Log.v("HOGE", "maxY(3)=" + fftMaxValue.toPlainString());

            fftMaxY_string = fftMaxValue.toPlainString();

            if(debug > 2) Log.v("HOGE", "maxY=" + fftMaxY_string);

        }

        // Publishing these fields is the last step, and setChartData, onTabChanged and addData
        // read them afterwards. For this reason a chart must not be updated before setLineData
        // returns.
        this.waveLineData = new LineData(dataSets);

        this.waveMin = BigDecimal_min;
        this.waveMax = maxY2;
        this.fftMax = fftMaxValue;
        this.waveMaxY = maxY;
        this.fftMaxY = fftMaxY_string;

        waveLineData.setValueFormatter(AppUtil.getChartValueFormat());

        // A null fftLineData leaves the FFT chart empty. addData also checks it to decide between
        // hideRatio and the ratio or harmonic display.
        if(fftEntries == null) {
            fftLineData = null;
        } else {
            LineDataSet dataSet2 = new LineDataSet(fftEntries, unit);

            dataSet2.setLineWidth(2.5f);

            dataSet2.setCircleRadius(4f);

            dataSet2.setColor(chartColor);

            dataSet2.setCircleColor(chartColor);

            dataSet2.setDrawValues(false);

            dataSet2.setDrawCircles(false);

            List<ILineDataSet> dataSets2 = new ArrayList<ILineDataSet>();

            dataSets2.add(dataSet2);

            fftLineData = new LineData(dataSets2);

            fftLineData.setValueFormatter(AppUtil.getChartValueFormat());
        }
    }

    /**
     * Builds a random reply in the three-line layout that addData parses. It has a header line, a
     * line of three bracketed value blocks, and a wave header followed by 100 to 199 random
     * characters.
     */
    @Override
    public String getMeasurementDummyResult() {
        StringBuilder builder = new StringBuilder();

        int range = 7;

        int segment = FenvaDorUtil.nextInt(range);

        int batteryLevel = FenvaDorUtil.nextInt(5);

        int bgColor = FenvaDorUtil.nextInt(3);

        // Header fields in the order addData reads them: count 3, segment, battery level and
        // background colour, followed by two zeros.
        builder.append(3);
        builder.append(",");
        builder.append(segment);
        builder.append(",");
        builder.append(batteryLevel);
        builder.append(",");
        builder.append(bgColor);
        builder.append(",");
        builder.append(0);
        builder.append(",");
        builder.append(0);
        builder.append("\r\n");

        for (int i = 0 ; i < 3 ; i++) {
            float value = FenvaDorUtil.nextInt(1000) / 100.0f;

            builder.append("[");
            builder.append(value);
            builder.append(",");

            builder.append(",");
            builder.append(AppUtil.UNIT[3 % AppUtil.UNIT.length]);
            builder.append(",");

            builder.append(FenvaDorUtil.nextInt(10));
            builder.append(",");
            builder.append(FenvaDorUtil.nextInt(11));
            builder.append(",");

            builder.append(AppUtil.STATUS1[FenvaDorUtil.nextInt(AppUtil.STATUS1.length)]);
            builder.append(",");

            builder.append("]");
        }

        builder.append("\r\n");

        int wave_length = FenvaDorUtil.nextInt(100) + 100;

        // The wave header fields are maxY, min, unit, span in ms, scale, rate and sample count,
        // followed by the raw sample characters.
        builder.append("[120,-120,mA,100,1.20E+00,1152,");
        builder.append(wave_length);
        builder.append(",");

        for (int i = 0 ; i < wave_length ; i++) {
            char ch = (char) FenvaDorUtil.nextInt(256);

            // Commas, CR and LF in the random samples are replaced with '\0'. This keeps the
            // header comma split and the line split in addData from cutting inside the sample
            // data.
            if(ch == ',') ch = '\0';
            if(ch == '\r' || ch == '\n') ch = '\0';

            builder.append(ch);
        }

        if(debug > 2) Log.v("HOGE", "result=" + builder);

        return builder.toString();
    }

    /**
     * Saves the current screen as a JPEG in a new folder named by a random UUID and records a
     * database row that describes it. It returns the new row id, or null after a failure toast.
     * The list, chart and layout are refreshed after the capture whether or not it succeeded.
     */
    @Override
    public String createMeasureData() {
        Calendar cal = Calendar.getInstance();

        String folder = UUID.randomUUID().toString();

        Map<String, String> data = new HashMap<String, String>();

        data.put("title", dataTitleEditText.getText().toString());

        if(location == null) {
            data.put("gps", "");
        } else {
            // The "gps" value is latitude and longitude followed by two zero fields, all separated
            // by tabs.
            data.put("gps", location.getLatitude() + "\t" + location.getLongitude() + "\t0\t0");
        }

        data.put("comment", "");

        data.put("tag", "");

        data.put("date", AppUtil.getDateTime(cal.getTime()));

        data.put("type", dataType);

        String[] model = new String[1];
        String[] serial = new String[1];
        String[] instrument = new String[1];
        // Each device field is wrapped in a one-element array for MeasurementData.a2s. An empty
        // instrument name falls back to model + "#" + serial.
        model[0] = (String) deviceEntry.optionMap.get("model");
        serial[0] = (String) deviceEntry.optionMap.get("serial");
        instrument[0] = (String) deviceEntry.optionMap.get("instrument");

        if(FenvaDorUtil.isNullOrNone(instrument[0])) {
            instrument[0] = model[0] + "#" + serial[0];
        }

        data.put("model", MeasurementData.a2s(model));
        data.put("serial", MeasurementData.a2s(serial));
        data.put("instrument", MeasurementData.a2s(instrument));

        data.put("folder", folder);

        data.put("co_folders", "");

        data.put("group_path", "");

        data.put("data_flag", "data");

        data.put("remarks", AppUtil.getHaaderRemarks(""));

        if(debug > 2) Log.v("HOGE", "data=" + data);

        boolean result = false;

        // The directory is created before the screenshot, so it exists even when the capture
        // fails.
        File dir = new File(AppUtil.getDataSavePath(getApplicationContext(), folder));

        dir.mkdirs();

        String fileName = System.currentTimeMillis() + ".jpg";

        File destination = new File(dir, fileName); // 保存先

        View rootView = findViewById(R.id.FunctionWaveLinearLayout);

        // The whole wave layout, header, list and chart included, is captured at JPEG quality 90
        // to a file named by the current millisecond time.
        result = FenvaDorImageUtil.screenShot(rootView, true,
                destination.toString(), Bitmap.CompressFormat.JPEG, 90);

        if(debug > 1) Log.v("HOGE", "screenShot=" + result);

        rootView.setDrawingCacheEnabled(false);

        valueListAdapter.notifyDataSetChanged();

        WaveChartFragment wcf = (WaveChartFragment) getSupportFragmentManager().findFragmentByTag("f0");
        if (wcf != null) wcf.invalidate();

        setViewStatus(viewStatus);

        if (result == true) {
            AppDBConnection appDBConnection = null;
            try {
                appDBConnection = AppDBConnection.createAppDBConnection(getApplicationContext());

                long id = appDBConnection.insertMeasurementData(data);
                // A -1 insert id is turned into an exception, so it shares the catch that shows
                // the failure toast.
                if(id == -1) throw new Exception("insertMeasurementData : " + id);

                // The inserted row is read back into measurementData. openDataListActivity opens
                // that row, and uploadList collects it for a later upload.
                measurementData = appDBConnection.getMeasurementData(String.valueOf(id), true);

                uploadList.add(measurementData);

                if(debug > 1) Log.v("HOGE", "insertMeasurementData : " + id);

                AppUtil.registMediaDB(getApplicationContext(), destination.toString(), "image/jpeg");

                if (deviceEntry.optionMap.get("model") != null && deviceEntry.optionMap.get("serial") != null) {
                    String model_name = deviceEntry.optionMap.get("model").toString();
                    String serial_name = deviceEntry.optionMap.get("serial").toString();
                    AppUtil.logFirebaseEventNew(mFirebaseAnalytics, FirebaseAnalytics.Event.SELECT_CONTENT, model_name, serial_name, app_uuid, "Wave", "SaveWaveImage", "");
                }

                showSaveImageCompleteDialog();

                return String.valueOf(id);
            } catch (Exception e) {
                FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.common_image_save_failed));

                e.printStackTrace();
            } finally {
                // The database connection is closed on every path once it has been opened,
                // including the early return of the id.
                if (appDBConnection != null) appDBConnection.close();
            }
        } else {
            FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.common_image_save_failed));
        }

        return null;
    }

    /**
     * Returns true even when createMeasureData returned null. Failures are reported only through
     * the toasts shown there.
     */
    @Override
    public boolean saveData() {
        String measurementId = createMeasureData();

        if(debug > 2) Log.v("HOGE", "measurementId=" + measurementId);

        return true;
    }

    // keyに一致するエントリを返す
    public KeyValueEntry getValueEntry(final String key) {
        // Linear search by key. addData uses the row index as a string ("0", "1", …) as the key,
        // so this returns the existing row for that position.
        List<KeyValueEntry> list = valueListAdapter.getItems();

        for(KeyValueEntry entry : list) {
            if(entry.key.equals(key)) return entry;
        }

        return null;
    }

    /**
     * Handles one measurement reply. optionText holds three CRLF-separated lines: a comma header
     * with count, segment, battery and background colour; the bracketed value blocks joined by
     * "]["; and the wave header passed to setLineData. The raw sample bytes and their start index
     * come from the entry's optionMap.
     */
    protected void addData(final Map resultMap) {
        if(debug > 2) Log.v("HOGE", "resultMap=" + resultMap);

        if(isFinishing()) return;

        // Returns early when the map holds no KeyValueEntry for this device's key. The instanceof
        // test also rejects a missing entry.
        if(! (resultMap.get(deviceManagementKey) instanceof KeyValueEntry)) return;

        final KeyValueEntry entry = (KeyValueEntry) resultMap.get(deviceManagementKey);

        if(entry == null) return;
        String optionText = entry.optionText;

        // An empty payload clears the value list and the wave chart instead of drawing anything.
        if(FenvaDorUtil.isNullOrNone(optionText)) {
            valueListAdapter.clear();

            @SuppressLint("RestrictedApi") WaveChartFragment wcf = (WaveChartFragment) getSupportFragmentManager().findFragmentByTag("f0");
            if (wcf != null) wcf.clear();

            valueListAdapter.notifyDataSetChanged();

            if (wcf != null) wcf.invalidate();

            return;
        }
        String[] lines = new String[3];

        int lineFeedPosition0 = optionText.indexOf("\r\n");
        int lineFeedPosition1 = optionText.indexOf("\r\n", lineFeedPosition0 + 1);

        lines[0] = optionText.substring(0, lineFeedPosition0);
        lines[1] = optionText.substring(lineFeedPosition0 + 2, lineFeedPosition1);
        lines[2] = optionText.substring(lineFeedPosition1 + 2);

        if(debug > 2) Log.v("HOGE", "lines[0]=" + lines[0]);
        if(debug > 2) Log.v("HOGE", "lines[1]=" + lines[1]);
        if(debug > 2) Log.v("HOGE", "lines[2]=" + lines[2]);

        String[] headers = FenvaDorUtil.getStrings(lines[0], ",");

        FlowLayout flowLayout = (FlowLayout) findViewById(R.id.DeviceSegmentFlowLayout);

        String model = (String) deviceEntry.optionMap.get("model");
        String rf_strength = (String) deviceEntry.optionMap.get("rf_strength");

        deviceSignalStrengthImageView.setImageResource(AppUtil.getSignalStrengthResourceId(rf_strength));

        deviceBatteryStrengthImageView.setImageResource(AppUtil.getBatteryStrengthResourceId(headers[2]));

        deviceManager.setDeviceSegment(flowLayout, model, headers[1], headers[3]);

        // headers[0] gives the number of value blocks on the second line. Example:
        // "[1.2,,A,…][50.0,,Hz,…]" splits on "][" into two blocks, and the loop below strips the
        // remaining outer brackets.
        int count = FenvaDorUtil.s2i(headers[0], 0);

        String[] values = FenvaDorUtil.getStrings(lines[1], "][");

        // When the number of values changes, the list is rebuilt. Otherwise the existing rows are
        // updated in place by key and keep their positions.
        if(valueListAdapter.getCount() != count) valueListAdapter.clear();

        BigDecimal maxHz = null;

        for(int i = 0 ; i < count ; i++) {
            if(values[i].charAt(0) == '[') values[i] = values[i].substring(1);
            if(values[i].endsWith("]")) values[i] = values[i].substring(0, values[i].length() - 1);

            // Block fields are value, SI prefix, unit, function and mode, with status1 and status2
            // optional and defaulting to empty strings.
            String[] blocks = FenvaDorUtil.getStrings(values[i], ",");

            String value = blocks[0];

            String si = blocks[1];

            String unit = blocks[2];

            String function = blocks[3];

            String mode = blocks[4];

            String status1 = "";

            try {
                status1 = blocks[5];
            } catch (Exception e) {}

            String status2 = "";

            try {
                status2 = blocks[6];
            } catch (Exception e) {}

            // 上書き用にKeyValueEntryインスタンスを取り出す
            KeyValueEntry valueEntry = getValueEntry(String.valueOf(i));

            boolean isAdd = false;

            if(valueEntry == null) {
                // The display text is set only when a row is created. Later replies update
                // optionText and optionMap but not the entry's value text.
                valueEntry = new KeyValueEntry(String.valueOf(i), AppUtil.getChartValueText(value, si, unit));

                isAdd = true;
            }

            valueEntry.optionText = values[i];

            valueEntry.optionMap.put("value", value);
            valueEntry.optionMap.put("si", si);
            valueEntry.optionMap.put("unit", unit);
            valueEntry.optionMap.put("function", function);
            valueEntry.optionMap.put("mode", mode);
            valueEntry.optionMap.put("status1", status1);
            valueEntry.optionMap.put("status2", status2);

            valueEntry.optionMap.put("bg_color", headers[3]);

            if(isAdd) {
                valueListAdapter.add(valueEntry);
            }

            // 周波数の値を取得
            if("Hz".equals(unit)) {
                // A leading '>' or '<' on a Hz reading is removed before parsing. If several rows
                // are in Hz, the last one sets maxHz, which WaveUtil.isDirectFFT uses together
                // with the model.
                try {
                    if(value.startsWith(">")) {
                        value = value.substring(1).trim();
                    } else if(value.startsWith("<")) {
                        value = value.substring(1).trim();
                    }

                    maxHz = AppUtil.getBigDecimal(value, si);
                } catch (Exception e) {
                }

            }

        }

        valueListAdapter.notifyDataSetChanged();

        // A missing "$WAVE_DATA_INDEX" gives -1. setLineData is then skipped and both charts
        // receive null data.
        byte[] buff = (byte[]) entry.optionMap.get("BYTE[]");

        int offset = FenvaDorUtil.s2i((String) entry.optionMap.get("$WAVE_DATA_INDEX"), -1);

        @SuppressLint("RestrictedApi") WaveChartFragment waveFragment = (WaveChartFragment) getSupportFragmentManager().findFragmentByTag("f0");
        @SuppressLint("RestrictedApi") WaveChartFragment fftFragment = (WaveChartFragment) getSupportFragmentManager().findFragmentByTag("f1");

        // The wave analysis runs only when at least one chart fragment exists.
        if (waveFragment != null || fftFragment != null) {
            LineData lineData = null;
            LineData fftLineData = null;

            if (offset != -1) {
               setLineData(lines[2], buff, offset, WaveUtil.isDirectFFT(model, maxHz));

               if(waveFragment != null) {
                   waveFragment.setAxis(waveMin, waveMax, waveMaxY);

                   // The ratio panel is hidden for downloaded inrush data (the entry text contains
                   // ":BLE:DLINRUSH?"), for the "CM3286-01" model string, and when no FFT result
                   // exists. Otherwise it shows harmonic values or the crest factor and THD,
                   // according to displayHarmValue. The same choice is made again after setData
                   // below.
                   if (resultMap.get(deviceManagementKey).toString().contains(":BLE:DLINRUSH?") || deviceEntry.optionMap.get("model").toString().equals("CM3286-01") || this.fftLineData == null) {
                       waveFragment.hideRatio();

                   }else{
                       if(displayHarmValue) {
                           waveFragment.setHarmValue(int_thd, Vharm1, Vharm3, Vharm5, Vharm7);
                       }else{
                           waveFragment.setRatio(cf, int_thd, difference, max_1_index, max_2_index, offset1, displayRatio);
                       }
                   }
               }

               if(fftFragment != null) {
                   fftFragment.setAxis(BigDecimal.ZERO, fftMax, fftMaxY);

                   if (resultMap.get(deviceManagementKey).toString().contains(":BLE:DLINRUSH?") || deviceEntry.optionMap.get("model").toString().equals("CM3286-01") || this.fftLineData == null) {
                       fftFragment.hideRatio();

                   }else {
                       if(displayHarmValue) {
                           fftFragment.setHarmValue(int_thd, Vharm1, Vharm3, Vharm5, Vharm7);
                       }else {
                           fftFragment.setRatio(cf, int_thd, difference, max_1_index, max_2_index, offset1, displayRatio);
                       }
                   }
               }

               // lineData and fftLineData stay null when there was no sample offset, so setData
               // below receives null in that case.
               lineData = waveLineData;

               fftLineData = this.fftLineData;
            }

            if (waveFragment != null) {
                waveFragment.setData(lineData, waveXVals);

                if (resultMap.get(deviceManagementKey).toString().contains(":BLE:DLINRUSH?") || deviceEntry.optionMap.get("model").toString().equals("CM3286-01") || this.fftLineData == null) {
                    waveFragment.hideRatio();

                } else {
                    if(displayHarmValue) {
                        waveFragment.setHarmValue(int_thd, Vharm1, Vharm3, Vharm5, Vharm7);
                    }else{
                        waveFragment.setRatio(cf, int_thd, difference, max_1_index, max_2_index, offset1, displayRatio);
                    }
                }
            }

            if(fftFragment != null) {
                fftFragment.setData(fftLineData, fftXVals);

                if (resultMap.get(deviceManagementKey).toString().contains(":BLE:DLINRUSH?") || deviceEntry.optionMap.get("model").toString().equals("CM3286-01") || this.fftLineData == null) {
                    fftFragment.hideRatio();

                } else {
                    if(displayHarmValue) {
                        fftFragment.setHarmValue(int_thd, Vharm1, Vharm3, Vharm5, Vharm7);
                    }else{
                        fftFragment.setRatio(cf, int_thd, difference, max_1_index, max_2_index, offset1, displayRatio);
                    }
                }
            }
        }

       // The first reply shows the time as characters 11 to 15 of AppUtil.getDateTime's text. The
       // tag then stores the full string, so later replies leave the time unchanged.
       if(dataDateTextView.getTag() == null) {
            String date = AppUtil.getDateTime(Calendar.getInstance().getTime());

            String text = date.substring(11);

            dataDateTextView.setText(text.substring(0, 5));

            dataDateTextView.setTag(date);

            setViewStatus(viewStatus);
        }
    }

    /**
     * Uploads when the confirm dialog returned "upload" = "yes" and at least one measurement was
     * saved, then opens the data list. Otherwise it shows a toast and opens the list at once. The
     * local dialogFragment here is separate from the field of the same name.
     */
    protected void openDataListActivity() {
        boolean upload = false;

        if(cloudUserUploadData != null) {
            upload = String.valueOf(cloudUserUploadData.get("upload")).equals("yes");
        }

        if(uploadList.size() > 0 && upload) {
            CloudUploaderDialogFragment dialogFragment = CloudUploaderDialogFragment.newInstance(false);

            dialogFragment.show(getSupportFragmentManager(), "CloudUploaderDialogFragment");

            // The upload task starts 250 ms after the dialog is shown. When it completes, it shows
            // any "RESULT" text, dismisses the dialog and opens the data list for the last saved
            // measurement.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    TaskCompleteListener listener = new TaskCompleteListener() {
                        @Override
                        public void taskCompleted(Map<String, ?> resultMap) {
                            String result = (String) resultMap.get("RESULT");

                            if(result != null) FenvaDorAndroidUtil.showToast(getApplicationContext(), result);

                            try {
                                dialogFragment.dismiss();
                            } catch (Exception e) {

                            }

                            startDataListActivity("function_wave", measurementData);
                        }
                    };

                    String measurementGroupId = (String) cloudUserUploadData.get("measurementGroupId");

                    String folderName = (String) cloudUserUploadData.get("folder");

                    CloudUploadHokTask task = new CloudUploadHokTask(WaveActivity.this, mHandler, listener, deviceManager, uploadList, measurementGroupId, folderName);

                    task.execute();
                }
            }, 250);

            if (deviceEntry.optionMap.get("model") != null && deviceEntry.optionMap.get("serial") != null) {
                String model_name = deviceEntry.optionMap.get("model").toString();
                String serial = deviceEntry.optionMap.get("serial").toString();
                AppUtil.logFirebaseEventNew(mFirebaseAnalytics, FirebaseAnalytics.Event.SELECT_CONTENT, model_name, serial, app_uuid, "Wave", "Upload", String.valueOf(uploadList.size()));
            }

        } else {
            FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.common_measurement_data_saved, measurementData.getFunctionName()));

            startDataListActivity("function_wave", measurementData);
        }

    }

    /**
     * Detaches the driver from the connection manager, which is obtained through getInstance, and
     * clears the keep-screen-on flag set in onCreate.
     */
    private void destroyResources() {
        if(debug > 1) Log.v("HOGE", "destroy()");

        if(this.bleManager != null) {
            this.bleManager.setGennectCrossConnectionDriver(null);
        }

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onDestroy() {
        destroyResources();

        super.onDestroy();
    }

    /**
     * Central dispatcher for location, BLE, dialog and upload results, keyed by "TASK_MODE".
     * Unknown modes go to the superclass.
     */
    @Override
    public void taskCompleted(Map<String, ?> resultMap) {
        String taskMode = (String) resultMap.get("TASK_MODE");

        if(debug > 2) Log.v("HOGE", "taskMode=" + taskMode + "@" + getClass().getSimpleName());

        if("LocationUpdateManager.TASK_MODE".equals(taskMode)) {
            location = (Location) resultMap.get("RESULT");

            if(debug > 2) Log.v("HOGE", "location " + location + " @ " + getClass().getSimpleName());

            return;
        }

        // Ordinary measurement replies feed addData. A timeout clears the list and the chart,
        // resets the signal icon to its default and blanks the device segments.
        if("TASK_MODE_BLE_DATA_RECEIVED".equals(taskMode)) {
            // 計測器の計測値を受け取った
            addData((Map) resultMap.get("RESULT"));

        } else if("TASK_MODE_BLE_TIME_OUT".equals(taskMode)) {

            valueListAdapter.clear();

            @SuppressLint("RestrictedApi") WaveChartFragment wcf = (WaveChartFragment) getSupportFragmentManager().findFragmentByTag("f0");
            if (wcf != null) wcf.clear();

            valueListAdapter.notifyDataSetChanged();

            if (wcf != null) wcf.invalidate();

            deviceSignalStrengthImageView.setImageResource(AppUtil.getSignalStrengthResourceId(null, R.drawable.rf_strength_4));

            String model = (String) deviceEntry.optionMap.get("model");

            deviceManager.setDeviceSegment(deviceSegmentFlowLayout, model, "", "");

        } else if("com.syverel.dpm.ble.ACTION_BLE_DATA_AVAILABLE".equals(taskMode)) {
            // Progress for an inrush download is read from "$WAVE_DATA_PROGRESS" on the last
            // command entry. It is applied only while that command starts with ":BLE:DLINRUSH?".
            BluetoothDevice device = (BluetoothDevice) resultMap.get("RESULT");

            Log.v("HOGE", "device=" + device);

            if(device != null) {
                BluetoothLeManager ble = bleManager.getBluetoothLeManager(device);

                Log.v("HOGE", "ble=" + ble);

                if(ble != null) {
                    KeyValueEntry entry = ble.getLastCommandListEntry();

                    Log.v("HOGE", "entry=" + entry);

                    if(entry != null && entry.value.startsWith(":BLE:DLINRUSH?")) {
                        int percentage = FenvaDorUtil.s2i((String) entry.optionMap.get("$WAVE_DATA_PROGRESS"), 0);

                        setProgressDialog(percentage);
                    }
                }
            }

        } else if(":BLE:INRUSH?\r\n".equals(taskMode)) {
            // A cancel that arrives before the INRUSH reply drops the reply, re-enables the FFT
            // tab and returns polling to ":BLE:WQMEAS?".
            if(isCanceled) {
                setTabHostEnabled();

                bleManager.getDriver().setCommand(":BLE:WQMEAS?\r\n");

                return;
            }

            Map resultMap2 = (Map) resultMap.get("RESULT");

            KeyValueEntry entry = (KeyValueEntry) resultMap2.get(deviceManagementKey);

            // The reply text is the number of stored inrush records, and 0 when it is missing.
            // Example: count 1 with inrushI 1 fails count > 1, so the user sees the no-inrush
            // dialog and polling resumes.
            int count = 0;

            if(entry != null && ! FenvaDorUtil.isNullOrNone(entry.optionText)) {
                count = FenvaDorUtil.s2i(entry.optionText.trim(), 0);
            }

            String nextCommand = null;

            // The last record (index 0) needs at least one stored record and the one before it
            // (index 1) needs at least two. Either case opens the progress dialog and queues
            // ":BLE:DLINRUSH?" with that index.
            if(inrushI == 0) {
                if(count > 0) {
                    nextCommand = ":BLE:DLINRUSH? 0\r\n";

                    showProgressDialog();

                    if (deviceEntry.optionMap.get("model") != null && deviceEntry.optionMap.get("serial") != null) {
                        String model_name = deviceEntry.optionMap.get("model").toString();
                        String serial = deviceEntry.optionMap.get("serial").toString();
                        AppUtil.logFirebaseEventNew(mFirebaseAnalytics, FirebaseAnalytics.Event.SELECT_CONTENT, model_name, serial, app_uuid, "Wave", "DLWaveInrush", "");
                    }
                } else {
                    showNoInrushDialog();

                    nextCommand = ":BLE:WQMEAS?\r\n";

                    setTabHostEnabled();
                }
            } else if(inrushI == 1) {
                if(count > 1) {
                    nextCommand = ":BLE:DLINRUSH? 1\r\n";

                    showProgressDialog();

                    if (deviceEntry.optionMap.get("model") != null && deviceEntry.optionMap.get("serial") != null) {
                        String model_name = deviceEntry.optionMap.get("model").toString();
                        String serial = deviceEntry.optionMap.get("serial").toString();
                        AppUtil.logFirebaseEventNew(mFirebaseAnalytics, FirebaseAnalytics.Event.SELECT_CONTENT, model_name, serial, app_uuid, "Wave", "DLWaveInrush", "");
                    }
                } else {
                    showNoInrushDialog();

                    nextCommand = ":BLE:WQMEAS?\r\n";

                    setTabHostEnabled();
                }
            } else {
                nextCommand = ":BLE:WQMEAS?\r\n";
            }

            if(debug > 2) Log.v("HOGE", "nextCommand=" + nextCommand + " : " + inrushI + " : " + count + " :[" + entry.optionText + "]");

            this.bleManager.getDriver().setCommand(nextCommand);
        } else if(":BLE:DLINRUSH?".equals(taskMode)) {
            // A finished download is shown through addData unless it was canceled, and the hold is
            // then turned on. Polling returns to ":BLE:WQMEAS?" in both cases.
            if(! isCanceled) {
                addData((Map) resultMap.get("RESULT"));

                setHolding(true);
            }

            this.bleManager.getDriver().setCommand(":BLE:WQMEAS?\r\n");
        } else if("com.syverel.dpm.ble.ACTION_BLE_READ_REMOTE_RSSI".equals(taskMode)) {
            // An RSSI reading is stored as "rf_strength" only when it comes from this device's
            // address. addData turns it into the signal icon on the next reply.
            BluetoothDevice device = (BluetoothDevice) resultMap.get("RESULT");

            String macAddress = device.getAddress();

            int rssi = (Integer) resultMap.get("URI");

            if(debug > 2) Log.v("HOGE", rssi + " @ " + macAddress);

            if(macAddress.equals(deviceEntry.optionMap.get("address"))) {
                deviceEntry.optionMap.put("rf_strength", AppUtil.rssi2strength(rssi));

                if(debug > 2) Log.v("HOGE", "rf_strength=" + deviceEntry.optionMap.get("rf_strength"));
            }

        } else if("com.syverel.dpm.ble.ACTION_BLE_RESET".equals(taskMode)) {
            this.initBleManager();
        } else if("TASK_MODE_CANCELED".equals(taskMode)) {
            // If a download dialog is open, the cancel sends ":BLE:DLCANCEL\r\n" through
            // sendCommand, unlike the queued setCommand used elsewhere. Then polling is queued,
            // the dialog is cleared and the FFT tab is enabled again.
            isCanceled = true;

            if(dialogFragment != null) {
                this.bleManager.getDriver().sendCommand(":BLE:DLCANCEL\r\n",true);

                try {
                    dialogFragment.dismiss();
                } catch (Exception ex) {}
            }
            this.bleManager.getDriver().setCommand(":BLE:WQMEAS?\r\n");
            dialogFragment = null;
            setTabHostEnabled();

        } else if("TASK_MODE_CONFIRM_COMPLETED".equals(taskMode)) {
            // The confirm dialog's "EXTRA" map supplies the upload choice, group id and folder
            // that openDataListActivity reads.
            cloudUserUploadData = (Map) resultMap.get("EXTRA");

            Log.v("HOGE", "cloudUserUploadData=" + cloudUserUploadData);

            openDataListActivity();
        } else {
            super.taskCompleted(resultMap);
        }
    }

    // 接続マネージャーを取得し、波形取得用のドライバーを設定する
    public void initBleManager() {
        // Connects through a one-device list holding deviceEntry and installs a fresh
        // WaveConnectionDriver whose first command is ":BLE:WQMEAS?\r\n". ACTION_BLE_RESET calls
        // this again to rebuild the manager and driver.
        List<KeyValueEntry> deviceEntryList = new ArrayList<KeyValueEntry>();

        deviceEntryList.add(deviceEntry);

        this.bleManager = GennectCrossConnectionManager.getInstance(getApplicationContext(), this, deviceEntryList);

        GennectCrossConnectionDriver driver = new WaveConnectionDriver(this.bleManager);
        driver.initBluetoothLeList(deviceEntryList);
        driver.setCommand(":BLE:WQMEAS?\r\n");

        this.bleManager.setGennectCrossConnectionDriver(driver);
    }

    /**
     * Layout containing the root, header, list, spacer and chart container views that
     * setViewStatus and createMeasureData look up.
     */
    @Override
    protected int getContentViewResourceId() {
        return R.layout.function_wave;
    }
}
