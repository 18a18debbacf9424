package com.syverel.dpm.func.battery;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.MeasurementDataEditor;
import com.syverel.dpm.R;
import com.syverel.dpm.ble.GennectCrossConnectionManager;
import com.syverel.dpm.cloud.CloudUploadConfirmDialogFragment;
import com.syverel.dpm.cloud.CloudUtil;
import com.syverel.dpm.fragment.SelectorDialogFragment;
import com.wefika.flowlayout.FlowLayout;
import java.util.ArrayList;
import java.util.List;

/**
 * Battery measurement screen. It handles profile selection, starting and stopping the measurement
 * guide, and the footer menus.
 */
public class BatteryActivity extends BatteryViewerActivity implements MeasurementDataEditor
{
    // [Properties]
    private FirebaseAnalytics mFirebaseAnalytics;
    protected KeyValueEntry deviceEntry = null;
    /**
     * Defaults to true, which hides data box 5 and disables the guide entry when initView runs.
     */
    protected boolean isFormerModel = true;

    /**
     * The guide status cycles 1 -> 2 -> 3 -> 1 through the expand button.
     */
    protected int guideStatus = 1;


    protected ImageButton expandImageButton = null;
    protected GennectCrossConnectionManager bleManager;

    /**
     * The action button reacts to 0, 1 and 2. startGuide sets 3.
     */
    protected int viewStatus = 0;
    protected ViewSwitcher batteryViewSwitcher = null;

    protected View batteryGuideActionLinearLayout = null;
    protected ImageView batteryGuideActionImageView = null;
    protected TextView batteryGuideActionTextView = null;
    protected View batteryGuideLinearLayout = null;
    protected View batteryActionLinearLayout = null;
    protected ImageView batteryActionImageView = null;
    protected TextView batteryActionTextView = null;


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

    /**
     * Records which flow issued the last profile table check. It is set to "guide" by the guide
     * entry.
     */
    private String profileTableCheckType = "";

    /**
     * The profiles offered in the profile number selector. Only their keys are used here.
     */
    private List<KeyValueEntry> existProfileList = new ArrayList<>();

    public String app_uuid = "";



    // [Methods]
    /**
     * 画面を初期化します。
     *
     */
    @Override
    protected boolean initView()
    {
        // The superclass sets up its views first. Its result is ignored, and this method always
        // returns true.
        super.initView();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The app UUID is "" when it has never been stored. It is passed along with every
        // analytics event sent from this screen.
        app_uuid = preferences.getString("PREF_APP_UUID", "");

        // Initial layout: the function screen is shown and the guide screen is hidden. In the
        // guide panel, the profile and recorded battery rows are shown and the next battery row is
        // hidden until startGuide.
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
        // With no device entry, the signal and battery icons are hidden and the title is left
        // blank. With a device, the icons hold a spacer image and the title shows the entry value.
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

        view = findViewById(R.id.BatteryData1Box);
        this.initBatteryDataBox(view);
        this.dataLinearLayout1 = view.findViewById(R.id.DataLinearLayout);
        this.dataValueTextView1 = (TextView) view.findViewById(R.id.DataValueTextView);
        this.dataUnitTextView1 = (TextView) view.findViewById(R.id.DataUnitTextView);
        // Only box 1 (Ω) and box 2 (V) carry a unit. The unit labels of boxes 3 to 5 are blanked.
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
        this.dataUnitTextView4 = (TextView) view.findViewById(R.id.DataModeTextView);

        view = findViewById(R.id.BatteryData5Box);
        this.initBatteryDataBox(view);
        this.dataLinearLayout5 = view.findViewById(R.id.DataLinearLayout);
        this.dataValueTextView5 = (TextView) view.findViewById(R.id.DataValueTextView);
        this.dataUnitTextView5 = (TextView) view.findViewById(R.id.DataUnitTextView);
        this.dataUnitTextView5.setText("");
        this.dataUnitTextView5 = (TextView) view.findViewById(R.id.DataModeTextView);
        if(isFormerModel){
            // Box 5 is shown only for the newer model. isFormerModel is read only during initView,
            // so changing it later neither shows box 5 nor wires up the guide button.
            view.setVisibility(View.GONE);
        }else{
            view.setVisibility(View.VISIBLE);
        }

        findViewById(R.id.BatteryProfileNumberSelectorLinearLayout).setClickable(true);
        findViewById(R.id.BatteryProfileNumberSelectorLinearLayout).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                String title = BatteryActivity.this.getResources().getString(R.string.function_battery_profile_table_no);
                List<KeyValueEntry> items = new ArrayList<>();
                // Each profile's key is used both as the selector key and as its label.
                for (int i = 0; i < BatteryActivity.this.existProfileList.size(); i++) {
                    String profileNo = BatteryActivity.this.existProfileList.get(i).key;
                    items.add(new KeyValueEntry(profileNo, profileNo));
                }
                SelectorDialogFragment dialog;
                if (items.size() > 0) {
                    // The guide action button is disabled before the selector opens, so a guide
                    // cannot be started while a profile is being picked. When there are no
                    // profiles, the tap does nothing at all.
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
        this.batteryGuideActionLinearLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The tag is "" after initView and "guide_starting" only after startGuide, so this
                // one button toggles between start and stop.
                if ("guide_starting".equals(BatteryActivity.this.batteryGuideActionLinearLayout.getTag()))
                {
                    BatteryActivity.this.stopGuide();
                }
                else
                {
                    // check Profile
                    if("".equals(BatteryActivity.this.batteryProfileNumberTextView.getTag())) {
                        // An empty tag on the profile number view means no profile has been
                        // chosen, because initView resets it to "". In that case the user gets an
                        // alert and the guide is not prepared.
                        FenvaDorAndroidUtil.showAlertDialog(BatteryActivity.this
                                , null
                                , BatteryActivity.this.getString(R.string.function_battery_guide_start_no_profile_dialog_message));
                    } else {
                        BatteryActivity.this.prepareGuide();
                    }
                }
            }
        });
        // The guide action button stays hidden until the guide entry is tapped, which makes it
        // visible.
        this.batteryGuideActionLinearLayout.setVisibility(View.GONE);
        this.batteryGuideActionImageView = (ImageView) findViewById(R.id.BatteryGuideActionImageView);
        this.batteryGuideActionTextView = (TextView) findViewById(R.id.BatteryGuideActionTextView);
        this.batteryGuideLinearLayout = findViewById(R.id.BatteryGuideLinearLayout);
        // For the former model the guide entry is disabled and gets no click listener, so the
        // guide cannot be reached from here.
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

                    // Marks the :PROFILE:TABLE:CHECK? query sent next as coming from the guide
                    // button. The field is set before the command so it is already in place when
                    // the query goes out.
                    profileTableCheckType = "guide";
                    bleManager.getDriver().setCommand(":PROFILE:TABLE:CHECK?\r\n");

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
        this.batteryActionLinearLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // viewStatus 0 ignores taps. 1 starts a measurement, and 2 asks for confirmation
                // before stopping. Any other value, such as the 3 set by startGuide, does nothing.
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

        this.initFooterMenu(R.id.FunctionBatteryMeasureFrameLayout, "measure");
        this.initFooterMenu(R.id.FunctionBatteryRecordDataFrameLayout, "record_data");
        this.initFooterMenu(R.id.FunctionBatteryMaintenanceFrameLayout, "maintenance");
        this.initFooterMenu(R.id.FunctionBatterySettingsFrameLayout, "settings");

        // This runs only after all view fields above have been looked up.
        this.initViewStatus(this.viewStatus);

        this.expandImageButton = (ImageButton) findViewById(R.id.ExpandImageButton);
        this.expandImageButton.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                // Only ACTION_DOWN advances the status, and returning true consumes every event,
                // so one press moves exactly one step and no click listener on this button ever
                // fires. A status outside 1 to 3 is left unchanged.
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
        view.findViewById(R.id.DataCheckBox).setVisibility(View.INVISIBLE);
        view.findViewById(R.id.DataModeImageView).setVisibility(View.GONE);
        // The mode text view loses its background so that it shows plain text only.
        view.findViewById(R.id.DataModeTextView).setBackground(null);
        view.findViewById(R.id.DataFunctionImageView).setVisibility(View.GONE);
    }

    /**
     * do prepare to start guide.
     *
     */
    protected void prepareGuide()
    {
        boolean yyyymmddHhmiss_visibility = true;
        // The cloud upload checkbox is offered only when a cloud token is stored. The timestamp
        // option is always shown.
        boolean isCloudUploadCheckboxVisible = FenvaDorUtil.isNullOrNone(CloudUtil.getToken(this)) == false;

        CloudUploadConfirmDialogFragment dialog = CloudUploadConfirmDialogFragment.newInstance(
                null,
                "guide",
                this.getString(R.string.function_battery_guide_start_dialog_message),
                isCloudUploadCheckboxVisible,
                yyyymmddHhmiss_visibility
        );
        // The label for the OK button is added to the arguments before show(), so the dialog
        // already has it when it is created.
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
        // The clear-command entry is set for the device identified by its "address" option.
        this.bleManager.getGennectCrossBleService().setClearCommandEntry((String) this.deviceEntry.optionMap.get("address"), false);
        // This tag is what the guide action button checks on tap: while it equals
        // "guide_starting", a tap stops the guide instead of starting one.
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

        // Status 3 is the guide state. The action button's tap handler does not handle it.
        this.initViewStatus(3);
        // The button is disabled right after it switches to its stop look, and before auto
        // measurement is requested on the next line.
        this.batteryGuideActionLinearLayout.setEnabled(false);
        // The auto measurement command is sent last, only after the screen has been switched into
        // guide mode.
        bleManager.getDriver().setCommand(":MEAS:AUTO 1\r\n");
    }

}
