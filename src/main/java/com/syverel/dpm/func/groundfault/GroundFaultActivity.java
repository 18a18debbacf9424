/*
 * Runs an interactive ground-fault check. Three voltages (Voc P-N, V P-E and V N-E) come either
 * from manual entry or from the last reading of one Bluetooth LE channel. Along with their units
 * and the extra inputs (series count, Voc, elapsed years and side P/N), they live in fields of the
 * activity. Every change is copied into the two tab fragments, which are looked up by the tags
 * "f0" and "f1", and setGroundFault recomputes and shows the results. Dialog results, BLE data,
 * timeouts and location fixes all arrive through taskCompleted, which updates these fields and
 * then refreshes the action button and results. The side and the last open tab are saved to a JSON
 * settings file, and saving stores a screenshot JPEG plus a measurement database row.
 */
package com.syverel.dpm.func.groundfault;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.DataViewerActivity;
import com.syverel.dpm.LocationUpdateManager;
import com.syverel.dpm.R;
import com.syverel.dpm.ble.BluetoothLeManager;
import com.syverel.dpm.ble.GennectCrossConnectionManager;
import com.syverel.dpm.dao.ChannelData;
import com.syverel.dpm.dao.ChannelValue;
import com.syverel.dpm.dao.ChannelValueHolder;
import com.syverel.dpm.dao.DeviceManager;
import com.syverel.dpm.dao.MeasurementData;
import com.syverel.dpm.db.AppDBConnection;
import com.syverel.dpm.db.MeasurementDataManager;
import com.syverel.dpm.fragment.SelectorDialogFragment;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Holds the whole measurement state for both tabs, so the fragments act only as views. Any setter
 * here must both update the field and push the value to each fragment that currently exists.
 */
public class GroundFaultActivity extends DataViewerActivity {

    /**
     * Logging level: above 2 enables verbose logs, above 1 logs save results, and above 0 prints
     * the stack traces from BLE data errors. The value 3 turns all of them on.
     */
    private int debug = 3;
    /**
     * Settings read from the JSON file. The keys used here are side, tab, focus, confirm and save.
     * Missing keys act as defaults because every check compares against a literal.
     */
    protected Map settings = null;
    protected ChannelData channelData = null;
    protected LocationUpdateManager mLocationUpdateManager = null;
    protected Location location = null;

    protected ImageView deviceSignalStrengthImageView = null;
    protected TextView deviceTitleTextView = null;
    protected ImageView deviceBatteryStrengthImageView = null;

    protected ChannelValueHolder channelValueHolder = null;
    protected TextView measureTextView = null;

    protected DeviceManager deviceManager = null;
    /**
     * The input that the action button, setValue and setUnit currently apply to. It holds one of
     * six target strings and starts on Voc P-N.
     */
    protected String selectedTarget = "GROUND_FAULT_TARGET_VOC_PN";
    /**
     * Either "f0" or "f1". These match the tags FragmentStateAdapter gives its fragments ("f" plus
     * the item id, which by default is the position), so findFragmentByTag(currentTabId-style
     * tags) reaches the series-count and Voc tabs.
     */
    protected String currentTabId = null;

    /**
     * The three voltages are kept as plain decimal strings, where null or empty means not yet
     * entered. The matching flags record whether the value was typed by hand (true) or taken from
     * the device (false).
     */
    public String vocPnValue = null;
    public String vPeValue = null;
    public String vNeValue = null;
    public boolean vocPnValueManualFlag = false;
    public boolean vPeValueManualFlag = false;
    public boolean vNeValueManualFlag = false;

    /**
     * Choices for the selector dialogs. Unit entries are matched by their label value, and
     * elapsed-year entries by their key, where "?" means unset.
     */
    public List<KeyValueEntry> unitList = new ArrayList<KeyValueEntry>();
    public List<KeyValueEntry> elapsedYearsList = new ArrayList<KeyValueEntry>();

    /**
     * Units start as V. The unit manual flags let setUnit tell an explicit user choice apart from
     * one set automatically by a device reading.
     */
    public String vocPnUnit = "V";
    public String vPeUnit = "V";
    public String vNeUnit = "V";
    public boolean vocPnUnitManualFlag = false;
    public boolean vPeUnitManualFlag = false;
    public boolean vNeUnitManualFlag = false;
    /**
     * Empty means unset for seriesCount, vocValue and elapsedYears. side is "P" or "N" and is
     * loaded from, and saved to, the settings file.
     */
    public String seriesCount = "";
    public String vocValue = "";
    public String elapsedYears = "";
    public String side = "P";

    public String app_uuid = "";

    /**
     * Counts consecutive device readings that fail the ground-fault channel check. It is reset to
     * 0 by any valid reading, and the warning dialog fires only when it reaches exactly 1, so it
     * appears once per run of invalid readings.
     */
    private int validValueCount = 0;
    /**
     * True while the channel-changed warning is open. It suppresses automatic capture in addData
     * until the user dismisses the dialog.
     */
    private boolean showInvalidValueDialog = false;

    /**
     * Starts true, so with a channel the voltage targets stay disabled until the first data
     * arrives. addData clears it, and a BLE timeout sets it again.
     */
    private boolean deviceDisconnected = true;
    protected GennectCrossConnectionManager bleManager;
    protected GroundFaultConnectionDriver connectionDriver;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected boolean initFirst()
    {
        // Settings must be loaded before the views are built, because initTabView uses
        // currentTabId to choose the starting page.
        loadSettings();
        unitList.add(new KeyValueEntry("V", getString(R.string.common_v_label)));
        unitList.add(new KeyValueEntry("kV", getString(R.string.common_kv_label)));
        // The "?" entry is added first and stands for not known. setElapsedYears turns it into an
        // empty string in the field.
        elapsedYearsList.add(new KeyValueEntry("?", getString(R.string.function_groundfault_elapsed_years_na)));
        elapsedYearsList.add(new KeyValueEntry("5", getString(R.string.function_groundfault_elapsed_years_5)));
        elapsedYearsList.add(new KeyValueEntry("10", getString(R.string.function_groundfault_elapsed_years_10)));
        elapsedYearsList.add(new KeyValueEntry("15", getString(R.string.function_groundfault_elapsed_years_15)));
        elapsedYearsList.add(new KeyValueEntry("20", getString(R.string.function_groundfault_elapsed_years_20)));

        // FirebaseAnalytics 初期化
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this );
        return true;
    }

    /**
     * Reuses the same map and clears it before refilling, so keys removed in the settings screen
     * do not survive a reload from onMyActivityResult. A read or parse failure is swallowed and
     * leaves the map empty. In that case side falls back to "P" and the tab to "f0", which is also
     * what any value other than "N" or "f1" produces.
     */
    private void loadSettings()
    {
        if ( settings == null ) {
            settings = new HashMap();
        }

        try {
            settings.clear();
            settings.putAll(AppUtil.file2json2map(AppUtil.getAppFilePath(getApplicationContext(), "groundfault_settings.json")));
        }
        catch (Exception e) {
        }

        if ( settings == null ) {
            settings = new HashMap();
        }

        if ( "N".equals(settings.get("side")) ) {
            side = "N";
        }
        else {
            side = "P";
        }

        if ( "f1".equals(settings.get("tab")) ) {
            currentTabId = "f1";
        }
        else {
            currentTabId = "f0";
        }
    }

    @Override
    protected boolean initActionBar()
    {
        AppUtil.initActionBar(this, null, this).getCustomView().findViewById(R.id.ActionBarBackImageView).setVisibility(View.VISIBLE);
        return true;
    }

    @Override
    protected boolean initMeasurementData()
    {
        // The measurement data and its type are created only on the first call, so a repeated init
        // keeps the existing object.
        if ( measurementData == null ) {
            measurementData = new MeasurementData();
            measurementData.setMeasurementDataManager(MeasurementDataManager.createMeasurementDataManager(this));
            dataType = "groundfault";
        }

        try {
            // If DeviceManager construction fails, deviceManager stays null and initialisation
            // continues.
            deviceManager = new DeviceManager(getApplicationContext());
        }
        catch (Exception e) {
        }

        Intent intent = getIntent();

        if ( intent != null ) {
            Log.v("HOGE", "data=" + FenvaDorAndroidUtil.getDebugText(intent.getExtras(), "\r\n"));

            try {
                int bg_color_1 = ContextCompat.getColor(this, R.color.bg_color_1);
                int bg_color_2 = ContextCompat.getColor(this, R.color.bg_color_2);

                // When EXTRA_CHANNEL is absent or fails to load, channelData stays null. The whole
                // screen then runs in manual-input mode, because many branches test channelData
                // for null.
                channelData = intent.getParcelableExtra("EXTRA_CHANNEL");
                Log.v("HOGE", "channelData=" + channelData);
                if ( channelData != null ) {
                    channelData.setView(findViewById(R.id.ChannelDataViewLinearLayout), bg_color_1, bg_color_2);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                channelData = null;
            }
        }

        return true;
    }

    /**
     * Informs each fragment that exists before storing the new target, then refreshes the action
     * button. That refresh depends on the new selectedTarget, so it must come last.
     */
    protected void setTarget(String target)
    {
        GroundFaultSeriesCountFragment seriesCountFragment = (GroundFaultSeriesCountFragment)getSupportFragmentManager().findFragmentByTag("f0");
        if (debug > 2 ) Log.v("HOGE", "seriesCountFragment=" + seriesCountFragment);
        if ( seriesCountFragment != null ) {
            seriesCountFragment.setTarget(null, target);
        }

        GroundFaultVocInputFragment vocInputFragment = (GroundFaultVocInputFragment)getSupportFragmentManager().findFragmentByTag("f1");
        if (debug > 2 ) Log.v("HOGE", "seriesCountFragment=" + seriesCountFragment);
        if ( vocInputFragment != null ) {
            vocInputFragment.setTarget(null, target);
        }

        selectedTarget = target;

        checkActionButton();
    }

    /**
     * Chooses the action button state from the target and tab. With a channel, the voltage targets
     * are enabled only while connected, and are labelled Measure when empty or Remeasure when
     * filled. Without a channel they always offer Manual input. Series count is editable only on
     * tab f0, while Voc and elapsed years are editable only away from f0. Any other combination
     * disables the button and leaves its label unchanged, because id stays -1.
     */
    private void checkActionButton()
    {
        int id = -1;
        boolean enable = false;

        if ( "GROUND_FAULT_TARGET_VOC_PN".equals(selectedTarget) || "GROUND_FAULT_TARGET_V_PE".equals(selectedTarget) || "GROUND_FAULT_TARGET_V_NE".equals(selectedTarget) ) {
            if ( channelData != null ) {
                enable = !deviceDisconnected;

                if ( FenvaDorUtil.isNullOrNone(getValue(selectedTarget)) ) {
                    id = R.string.common_measure;
                }
                else {
                    id = R.string.common_remeasure;
                }
            }
            else {
                id = R.string.common_manual_input;
                enable = true;
            }
        }
        else if ( "TARGET_SERIES_COUNT".equals(selectedTarget) ) {
            if ( "f0".equals(currentTabId) ) {
                id = R.string.common_manual_input;
                enable = true;
            }
        }
        else if ( "GROUND_FAULT_TARGET_VOC".equals(selectedTarget) ) {
            if ( !"f0".equals(currentTabId) ) {
                id = R.string.common_manual_input;
                enable = true;
            }
        }
        else if ( "GROUND_FAULT_TARGET_ELAPSED_YEARS".equals(selectedTarget) ) {
            if ( !"f0".equals(currentTabId) ) {
                id = R.string.common_manual_input;
                enable = true;
            }
        }

        findViewById(R.id.ActionButton).setEnabled(enable);

        if ( id != -1 ) {
            measureTextView.setText(id);
        }
    }

    /**
     * Turns a device reading into a stored voltage, choosing V or kV from the reading's SI prefix
     * multiplier. If the prefix is unknown (no SI_MAP entry) or the reading has no actual value,
     * nothing happens, with no vibration and no button refresh.
     */
    private void setValue(ChannelValue channelValue, boolean manualFlag)
    {
       BigDecimal baseBigDecimal = AppUtil.SI_MAP.get(channelValue.si);

        if ( channelValue.actualValue != null && baseBigDecimal != null ) {
            AppUtil.vibrate(this, 100L);

            // A prefix below 1 (sub-volt readings): the actual value is floored to 5 decimals and
            // stored in V. For example, 0.1234567 becomes "0.12345".
            if ( baseBigDecimal.compareTo(BigDecimal.ONE) < 0 ) {
                String value = channelValue.actualValue.setScale(5, RoundingMode.FLOOR).toPlainString();
                setUnit(new KeyValueEntry("V", getString(R.string.common_v_label)), false);
                // Device readings are stored with the manual flag false. The caller's flag becomes
                // checkEnable, so a remeasure (true) lets focus cycle to the next voltage once all
                // three are filled.
                setValue(value, false, true, manualFlag);
            }
            else if ( baseBigDecimal.compareTo(AppUtil.SI_MAP.get("k")) > 0 ) {
                String value = channelValue.actualValue.divide(AppUtil.SI_MAP.get("k"), 0, RoundingMode.FLOOR).toPlainString();
                setUnit(new KeyValueEntry("kV", getString(R.string.common_kv_label)), false);
                setValue(value, false, true, manualFlag);
            }
            else {
                // For a prefix from 1 up to k, the device's own display string is kept unchanged,
                // and the unit is kV only when the prefix is exactly "k".
                if ( "k".equals(channelValue.si) ) {
                    setUnit(new KeyValueEntry("kV", getString(R.string.common_kv_label)), false);
                }
                else {
                    setUnit(new KeyValueEntry("V", getString(R.string.common_v_label)), false);
                }
                setValue(channelValue.value, false, true, manualFlag);
            }

            // Refreshed after storing so that the label switches from Measure to Remeasure.
            checkActionButton();
        }
    }

    /**
     * Only the three voltage targets write a field here, but every target still sends the value to
     * the fragments. A null value is stored as an empty string, which clears the entry.
     */
    protected void setValue(String value, boolean manualFlag, boolean moveFocus, boolean checkEnable)
    {
        if ( value == null ) {
            value = "";
        }

        if ( "GROUND_FAULT_TARGET_VOC_PN".equals(selectedTarget) ) {
            vocPnValue = value;
            vocPnValueManualFlag = manualFlag;
        }
        else if ( "GROUND_FAULT_TARGET_V_PE".equals(selectedTarget) ) {
            vPeValue = value;
            vPeValueManualFlag = manualFlag;
        }
        else if ( "GROUND_FAULT_TARGET_V_NE".equals(selectedTarget) ) {
            vNeValue = value;
            vNeValueManualFlag = manualFlag;
        }

        GroundFaultSeriesCountFragment seriesCountFragment = (GroundFaultSeriesCountFragment) getSupportFragmentManager().findFragmentByTag("f0");
        if (debug > 2 ) Log.v("HOGE", "seriesCountFragment=" + seriesCountFragment);
        if ( seriesCountFragment != null ) {
            seriesCountFragment.setValue(null, null, value, manualFlag);
        }

        GroundFaultVocInputFragment vocInputFragment = (GroundFaultVocInputFragment)getSupportFragmentManager().findFragmentByTag("f1");
        if (debug > 2 ) Log.v("HOGE", "seriesCountFragment=" + seriesCountFragment);
        if ( vocInputFragment != null ) {
            vocInputFragment.setValue(null, null, value, manualFlag);
        }

        // Focus moves unless the focus setting is "none". If checkEnable is set and all three
        // voltages are filled, focus cycles Voc P-N, then V P-E, then V N-E, and back to Voc P-N.
        // Otherwise it goes to the first empty voltage, then to an empty series count on f0 or an
        // empty Voc on f1. Example: with Voc P-N filled, V P-E just entered and V N-E empty, the
        // target becomes V N-E.
        if ( moveFocus && !"none".equals(settings.get("focus")) ) {
            boolean flag = false;

            if ( checkEnable && hasValue("GROUND_FAULT_TARGET_VOC_PN") && hasValue("GROUND_FAULT_TARGET_V_PE") && hasValue("GROUND_FAULT_TARGET_V_NE") ) {
                if ( "GROUND_FAULT_TARGET_VOC_PN".equals(selectedTarget) ) {
                    setTarget("GROUND_FAULT_TARGET_V_PE");
                    flag = true;
                }
                else if ( "GROUND_FAULT_TARGET_V_PE".equals(selectedTarget) ) {
                    setTarget("GROUND_FAULT_TARGET_V_NE");
                    flag = true;
                }
                else if ( "GROUND_FAULT_TARGET_V_NE".equals(selectedTarget) ) {
                    setTarget("GROUND_FAULT_TARGET_VOC_PN");
                    flag = true;
                }
            }

            if ( !flag ) {
                if ( FenvaDorUtil.isNullOrNone(vocPnValue) ) {
                    setTarget("GROUND_FAULT_TARGET_VOC_PN");
                }
                else if ( FenvaDorUtil.isNullOrNone(vPeValue) ) {
                    setTarget("GROUND_FAULT_TARGET_V_PE");
                }
                else if ( FenvaDorUtil.isNullOrNone(vNeValue) ) {
                    setTarget("GROUND_FAULT_TARGET_V_NE");
                }
                else if ( "f0".equals(currentTabId) ) {
                    if ( FenvaDorUtil.isNullOrNone(seriesCount) ) {
                        setTarget("TARGET_SERIES_COUNT");
                    }
                }
                else if ( "f1".equals(currentTabId) ) {
                    if ( FenvaDorUtil.isNullOrNone(vocValue) ) {
                        setTarget("GROUND_FAULT_TARGET_VOC");
                    }
                    else {
                        FenvaDorUtil.isNullOrNone(elapsedYears);
                    }
                }
            }
        }

        // The results are recomputed after every value change, whether or not focus moved.
        setGroundFault();
    }

    protected String getGroundFaultResult()
    {
        return GroundFaultUtil.getGroundFaultResult(vocPnValue, vocPnUnit, vPeValue, vPeUnit, vNeValue, vNeUnit);
    }

    protected int getSeriesCountResult()
    {
        return GroundFaultUtil.getSeriesCountResult(vocPnValue, vocPnUnit, vPeValue, vPeUnit, vNeValue, vNeUnit, seriesCount, side);
    }

    protected int getVocInputResult()
    {
        // When no Voc has been entered, the Voc tab shows the series-count calculation with an
        // empty series count instead of the Voc-based one.
        if ( FenvaDorUtil.isNullOrNone(vocValue) ) {
            return GroundFaultUtil.getSeriesCountResult(vocPnValue, vocPnUnit, vPeValue, vPeUnit, vNeValue, vNeUnit, "", side);
        }

        return GroundFaultUtil.getVocInputResult(vocPnValue, vocPnUnit, vPeValue, vPeUnit, vNeValue, vNeUnit, vocValue, elapsedYears, side);
    }

    /**
     * Computes all three results on every call and pushes them to each existing fragment. An
     * analytics event is logged only for the fragment whose tab is current. The outcome is NotFind
     * for a "no" result, or FindCount or FindPercent for a "yes" result, depending on whether
     * series count (or Voc) was entered. The label is the tab name plus the side, for example
     * "SeriesP".
     */
    protected void setGroundFault()
    {
        String groundFaultResult = getGroundFaultResult();

        int seriesCountResult = getSeriesCountResult();
        int vocInputResult = getVocInputResult();

        String sModel = "";
        String sSerial = "";

        // Model and serial are reported only when both exist in the device entry. Otherwise both
        // stay empty, as they always do in manual mode.
        if ( channelData != null && channelData.getDeviceEntry().optionMap.get("model") != null && channelData.getDeviceEntry().optionMap.get("serial") != null ) {
           sModel = channelData.getDeviceEntry().optionMap.get("model").toString();
           sSerial = channelData.getDeviceEntry().optionMap.get("serial").toString();
        }

        GroundFaultSeriesCountFragment seriesCountFragment = (GroundFaultSeriesCountFragment)getSupportFragmentManager().findFragmentByTag("f0");
        if (debug > 2 ) Log.v("HOGE", "seriesCountFragment=" + seriesCountFragment);
        if ( seriesCountFragment != null ) {
            seriesCountFragment.setSeriesCountResult(null, seriesCountResult, seriesCount, side);
            seriesCountFragment.setResult(null, groundFaultResult);
            if ( "GROUND_FAULT_RESULT_NO".equals(groundFaultResult) && "f0".equals(currentTabId) ) {
                AppUtil.logFirebaseEventNew(mFirebaseAnalytics, FirebaseAnalytics.Event.SELECT_CONTENT, sModel, sSerial, app_uuid, "GroundFault", "NotFind", "Series" + side);
            }
            else if ("GROUND_FAULT_RESULT_YES".equals(groundFaultResult) && "f0".equals(currentTabId) ) {
                if ( seriesCount != null && ! seriesCount.equals("") ) {
                    AppUtil.logFirebaseEventNew(mFirebaseAnalytics, FirebaseAnalytics.Event.SELECT_CONTENT, sModel, sSerial, app_uuid, "GroundFault", "FindCount", "Series" + side);
                } else {
                    AppUtil.logFirebaseEventNew(mFirebaseAnalytics, FirebaseAnalytics.Event.SELECT_CONTENT, sModel, sSerial, app_uuid, "GroundFault", "FindPercent", "Series" + side);
                }
            }
        }

        GroundFaultVocInputFragment vocInputFragment = (GroundFaultVocInputFragment)getSupportFragmentManager().findFragmentByTag("f1");
        if (debug > 2 ) Log.v("HOGE", "seriesCountFragment=" + seriesCountFragment);
        if ( vocInputFragment != null ) {
            vocInputFragment.setVocInputResult(null, vocInputResult, vocValue, side);
            vocInputFragment.setResult(null, groundFaultResult);
            if ( "GROUND_FAULT_RESULT_NO".equals(groundFaultResult) && "f1".equals(currentTabId) ) {
                AppUtil.logFirebaseEventNew(mFirebaseAnalytics, FirebaseAnalytics.Event.SELECT_CONTENT, sModel, sSerial, app_uuid, "GroundFault", "NotFind", "Voc" + side);
            }
            else if ( "GROUND_FAULT_RESULT_YES".equals(groundFaultResult) && "f1".equals(currentTabId ) ) {
                if ( vocValue != null && ! vocValue.equals("") ) {
                    AppUtil.logFirebaseEventNew(mFirebaseAnalytics, FirebaseAnalytics.Event.SELECT_CONTENT, sModel, sSerial, app_uuid, "GroundFault", "FindCount", "Voc" + side);
                } else {
                    AppUtil.logFirebaseEventNew(mFirebaseAnalytics, FirebaseAnalytics.Event.SELECT_CONTENT, sModel, sSerial, app_uuid, "GroundFault", "FindPercent", "Voc" + side);
                }
            }
        }
    }

    /**
     * For a voltage target, the unit and its manual flag are both updated. The early return covers
     * the case where the user manually picks the unit that is already set automatically: the unit
     * stays marked automatic and the fragments are not touched. Example: a reading set V with the
     * flag false, and choosing V again returns here. Other targets change no field but still
     * forward the unit to the fragments.
     */
    protected void setUnit(KeyValueEntry entry, boolean manualFlag)
    {
        if ( "GROUND_FAULT_TARGET_VOC_PN".equals(selectedTarget) ) {
            if ( vocPnUnit.equals(entry.value) && manualFlag && !vocPnUnitManualFlag ) {
                return;
            }

            vocPnUnit = entry.value;
            vocPnUnitManualFlag = manualFlag;
        }
        else if ( "GROUND_FAULT_TARGET_V_PE".equals(selectedTarget) ) {
            if ( vPeUnit.equals(entry.value) && manualFlag && !vPeUnitManualFlag ) {
                return;
            }

            vPeUnit = entry.value;
            vPeUnitManualFlag = manualFlag;
        }
        else if ( "GROUND_FAULT_TARGET_V_NE".equals(selectedTarget) ) {
            if ( vNeUnit.equals(entry.value) && manualFlag && !vNeUnitManualFlag ) {
                return;
            }

            vNeUnit = entry.value;
            vNeUnitManualFlag = manualFlag;
        }

        GroundFaultSeriesCountFragment seriesCountFragment = (GroundFaultSeriesCountFragment)getSupportFragmentManager().findFragmentByTag("f0");
        if (debug > 2 ) Log.v("HOGE", "seriesCountFragment=" + seriesCountFragment);
        if ( seriesCountFragment != null ) {
            seriesCountFragment.setUnit(null, null, entry.value, manualFlag);
        }

        GroundFaultVocInputFragment vocInputFragment = (GroundFaultVocInputFragment)getSupportFragmentManager().findFragmentByTag("f1");
        if (debug > 2 ) Log.v("HOGE", "seriesCountFragment=" + seriesCountFragment);
        if ( vocInputFragment != null ) {
            vocInputFragment.setUnit(null, null, entry.value, manualFlag);
        }
    }

    /**
     * Stores and forwards the value only. Callers must call setGroundFault afterwards to refresh
     * the results.
     */
    protected void setSeriesCount(String value)
    {
        seriesCount = value;

        GroundFaultSeriesCountFragment seriesCountFragment = (GroundFaultSeriesCountFragment)getSupportFragmentManager().findFragmentByTag("f0");
        if (debug > 2 ) Log.v("HOGE", "seriesCountFragment=" + seriesCountFragment);
        if ( seriesCountFragment != null ) {
            seriesCountFragment.setSeriesCount(null, value);
        }

        GroundFaultVocInputFragment vocInputFragment = (GroundFaultVocInputFragment)getSupportFragmentManager().findFragmentByTag("f1");
        if (debug > 2 ) Log.v("HOGE", "seriesCountFragment=" + seriesCountFragment);
        if ( vocInputFragment != null ) {
            vocInputFragment.setSeriesCount(null, value);
        }
    }

    /**
     * Same contract as setSeriesCount: no recompute happens here.
     */
    protected void setVocValue(String value)
    {
        vocValue = value;

        GroundFaultSeriesCountFragment seriesCountFragment = (GroundFaultSeriesCountFragment)getSupportFragmentManager().findFragmentByTag("f0");
        if (debug > 2 ) Log.v("HOGE", "seriesCountFragment=" + seriesCountFragment);
        if ( seriesCountFragment != null ) {
            seriesCountFragment.setVocValue(null, value);
        }

        GroundFaultVocInputFragment vocInputFragment = (GroundFaultVocInputFragment)getSupportFragmentManager().findFragmentByTag("f1");
        if (debug > 2 ) Log.v("HOGE", "seriesCountFragment=" + seriesCountFragment);
        if ( vocInputFragment != null ) {
            vocInputFragment.setVocValue(null, value);
        }
    }

    /**
     * The field stores "?" as an empty string so that calculations see it as unset, but the
     * fragments receive the raw key, including "?", so their selector can show the not-known
     * entry.
     */
    protected void setElapsedYears(KeyValueEntry entry)
    {
        elapsedYears = entry.key;
        if ( "?".equals(elapsedYears) ) {
            elapsedYears = "";
        }

        GroundFaultSeriesCountFragment seriesCountFragment = (GroundFaultSeriesCountFragment)getSupportFragmentManager().findFragmentByTag("f0");
        if (debug > 2 ) Log.v("HOGE", "seriesCountFragment=" + seriesCountFragment);
        if ( seriesCountFragment != null ) {
            seriesCountFragment.setElapsedYears(null, entry.key);
        }

        GroundFaultVocInputFragment vocInputFragment = (GroundFaultVocInputFragment)getSupportFragmentManager().findFragmentByTag("f1");
        if (debug > 2 ) Log.v("HOGE", "seriesCountFragment=" + seriesCountFragment);
        if ( vocInputFragment != null ) {
            vocInputFragment.setElapsedYears(null, entry.key);
        }
    }

    /**
     * The side is written to the settings file right away. Failure to write is only logged, and
     * the in-memory value still changes.
     */
    protected void setSide(String side)
    {
        this.side =  side;

        settings.put("side", side);

        boolean flag = AppUtil.setMap(AppUtil.getAppFilePath(getApplicationContext(), "groundfault_settings.json" ), "groundfault_settings", settings);
        if (debug > 2 ) Log.v("HOGE", "AppUtil.setMap=" + flag);

        GroundFaultSeriesCountFragment seriesCountFragment = (GroundFaultSeriesCountFragment)getSupportFragmentManager().findFragmentByTag("f0");
        if (debug > 2 ) Log.v("HOGE", "seriesCountFragment=" + seriesCountFragment);
        if ( seriesCountFragment != null ) {
            seriesCountFragment.setSide(null, side);
        }

        GroundFaultVocInputFragment vocInputFragment = (GroundFaultVocInputFragment)getSupportFragmentManager().findFragmentByTag("f1");
        if (debug > 2 ) Log.v("HOGE", "seriesCountFragment=" + seriesCountFragment);
        if ( vocInputFragment != null ) {
            vocInputFragment.setSide(null, side);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.function_groundfault, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The settings item opens the settings screen through the launcher registered in
     * initActivityResultLauncher. Its result reloads the settings in onMyActivityResult. Both
     * branches except home still fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if ( id == android.R.id.home ) {
            return onHomeClicked();
        }
        else if ( id == R.id.FunctionGroundFaultMenuItem ) {
            Intent intent = new Intent(this, GroundFaultSettingsActivity.class);
            activityResultLauncherMap.get(AppUtil.REQUEST_GROUNDFALUT_SETTINGS).launch(intent);
            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void initActivityResultLauncher()
    {
        activityResultLauncherMap.put(AppUtil.REQUEST_GROUNDFALUT_SETTINGS, getActivityResultLauncher(AppUtil.REQUEST_GROUNDFALUT_SETTINGS));
    }

    /**
     * Back uses the same path as the action-bar home, so leaving with measured values always asks
     * for confirmation.
     */
    @Override
    public void onBackPressed()
    {
        onHomeClicked();
    }

    /**
     * Leaves immediately only when all three voltages are empty. Series count, Voc and elapsed
     * years do not count toward needing confirmation.
     */
    protected boolean onHomeClicked()
    {
        if ( FenvaDorUtil.isNullOrNone(vocPnValue) && FenvaDorUtil.isNullOrNone(vPeValue) && FenvaDorUtil.isNullOrNone(vNeValue) ) {
            openSelectChannelActivity();
        }
        else {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.function_groundfault_stop_confirm_dialog_message)
                    .setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which) {
                            openSelectChannelActivity();
                        }
                    })
                    .setNegativeButton(R.string.common_no, null)
                    .show();
        }

        return true;
    }

    /**
     * Finishes this activity after starting the channel selector, so back from there does not
     * return to this measurement.
     */
    private void openSelectChannelActivity()
    {
        Intent intent = new Intent(this, GroundFaultSelectChannelActivity.class);
        intent.putExtra("EXTRA_REFERRER", "measurement" );
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

    /**
     * measureTextView is looked up before initTabView registers the page callback, because that
     * callback leads to checkActionButton, which writes to it. The action button starts disabled
     * and is only enabled later by checkActionButton.
     */
    @Override
    protected boolean initView()
    {
        findViewById(R.id.GroupImageView).setVisibility(View.INVISIBLE);
        findViewById(R.id.DeviceDataListLinearLayout).setVisibility(View.GONE);
        findViewById(R.id.DataCheckBox).setVisibility(View.GONE);
        dataDateTextView.setVisibility(View.GONE);

        deviceSignalStrengthImageView = (ImageView)findViewById(R.id.DeviceSignalStrengthImageView);
        deviceTitleTextView = (TextView)findViewById(R.id.DeviceTitleTextView);
        deviceBatteryStrengthImageView = (ImageView)findViewById(R.id.DeviceBatteryStrengthImageView);
        findViewById(R.id.SegmentLinearLayout).setVisibility(View.GONE);
        int bg_color_1 = ContextCompat.getColor(this, R.color.bg_color_1);
        int bg_color_2 = ContextCompat.getColor(this, R.color.bg_color_2);

        String instrument = "";

        if ( channelData != null ) {
            instrument = channelData.getInstrument();
        }

        // Spacer images keep the header layout steady until addData supplies the real signal and
        // battery icons.
        deviceSignalStrengthImageView.setImageResource(R.drawable.spacer_32_32);
        deviceTitleTextView.setText(instrument);
        deviceBatteryStrengthImageView.setImageResource(R.drawable.spacer_32_32);

        channelValueHolder = ChannelValueHolder.createHolder(findViewById(R.id.ChannelDataViewLinearLayout), bg_color_1, bg_color_2);
        ChannelValueHolder.initView(channelValueHolder, null, false);

        measureTextView = (TextView)findViewById(R.id.MeasureTextView);

        initTabView();

        initBleManager();

        if ( channelData == null ) {
            measureTextView.setText(R.string.common_manual_input);
        }
        findViewById(R.id.ActionButton).setEnabled(false);

        // Sent with every analytics event. It is an empty string if the preference was never set.
        app_uuid  = PreferenceManager.getDefaultSharedPreferences(this).getString("PREF_APP_UUID", "" );

        return true;
    }

    /**
     * Maps page 0 to the series-count fragment and page 1 to the Voc fragment. With the default
     * item ids, these become the "f0" and "f1" tags that every lookup in the activity relies on.
     */
    static class GroundFaultFragmentAdapter extends FragmentStateAdapter {
        public GroundFaultFragmentAdapter(FragmentActivity activity)
        {
            super(activity);
        }

        @Override
        public Fragment createFragment(int position )
        {
            Fragment fragment = null;

            if ( position == 0 ) {
                fragment = new GroundFaultSeriesCountFragment();
            }
            else if ( position == 1 ) {
                fragment = new GroundFaultVocInputFragment();
            }

            return fragment;
        }

        @Override
        public int getItemCount() {
            return 2;
        }
    }

    /**
     * Inflates the tab layout into MainLinearLayout and turns off swiping, so pages change only
     * through the tabs. It then restores the saved tab before registering the page callback.
     */
    public void initTabView()
    {
        LinearLayout mainLinearLayout = findViewById(R.id.MainLinearLayout);
        mInflater.inflate(R.layout.function_groundfault_tab, mainLinearLayout);
        TabLayout tabLayout = (TabLayout)findViewById(R.id.tab_layout);
        ViewPager2 viewPager2 = (ViewPager2)findViewById(R.id.pager);
        viewPager2.setUserInputEnabled(false);
        viewPager2.setAdapter(new GroundFaultFragmentAdapter(this));
        int[] titles = new int[] { R.string.function_groundfault_series_count_tab_label, R.string.function_groundfault_voc_tab_label };
        new TabLayoutMediator(tabLayout, viewPager2, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(TabLayout.Tab tab, int position) {
                // The titles array order must match the page order in GroundFaultFragmentAdapter.
                tab.setText(titles[position]);
            }
        }).attach();

        if ("f1".equals(currentTabId)) {
            viewPager2.setCurrentItem(1);
        }
        else {
            viewPager2.setCurrentItem(0);
        }

        viewPager2.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                if (position == 0) {
                    onTabChanged("f0");
                }
                else if (position == 1) {
                    onTabChanged("f1");
                }
            }
        });
    }

    /**
     * Saves the new tab to the settings file so it is restored on the next launch, then refreshes
     * the button, since several targets are editable only on one tab.
     */
    public void onTabChanged(String tab)
    {
        currentTabId = tab;

        settings.put("tab", currentTabId);

        boolean flag = AppUtil.setMap(AppUtil.getAppFilePath(getApplicationContext(), "groundfault_settings.json" ), "groundfault_settings", settings);
        if (debug > 2 ) Log.v("HOGE", "AppUtil.setMap=" + flag);

        checkActionButton();
    }

    /**
     * Builds the header map and captures the viewer layout as a JPEG in a new random-UUID folder.
     * The database row is inserted only if the screenshot succeeds, and the file is named from the
     * current milliseconds. GPS is "latitude<TAB>longitude<TAB>0<TAB>0", or empty when no fix has
     * arrived.
     */
    @Override
    protected void onClickSaveButton()
    {
        Calendar calendar = Calendar.getInstance();
        String folder = UUID.randomUUID().toString();

        Map data = new HashMap();

        data.put("title", dataTitleEditText.getText().toString());

        if ( location == null ) {
            data.put("gps", "");
        }
        else {
            data.put("gps", location.getLatitude() + "\t" + location.getLongitude() + "\t0\t0");
        }

        data.put("comment", "");
        data.put("tag", "");
        data.put("date", AppUtil.getDateTime(calendar.getTime()));
        data.put("type", "groundfault_img");

        if ( channelData == null ) {
            data.put("model",      "" );
            data.put("serial",     "" );
            data.put("instrument", "" );
        }
        else {
            KeyValueEntry kv = channelData.getDeviceEntry();

            String model[] = new String[1];
            String serial[] = new String[1];
            String instrument_name_array[] = new String[1];

            model[0] = (String) kv.optionMap.get("model");
            serial[0] = (String)kv.optionMap.get("serial");

            instrument_name_array[0] = (String)kv.optionMap.get("instrument");

            // Without an instrument name, model and serial are joined with "#". For example, model
            // "M1" and serial "42" give "M1#42".
            if ( FenvaDorUtil.isNullOrNone(instrument_name_array[0]) ) {
                instrument_name_array[0] = model[0] + "#" + serial[0];
            }

            data.put("model",      MeasurementData.a2s(model));
            data.put("serial",     MeasurementData.a2s(serial));
            data.put("instrument", MeasurementData.a2s(instrument_name_array));
        }

        data.put("folder", folder );
        data.put("co_folders", "" );
        data.put("group_path", "" );
        data.put("data_flag", "data" );
        data.put("remarks", AppUtil.getHaaderRemarks(""));


        if (debug > 2 ) Log.v("HOGE", "data=" + data);

        File directoryFile = new File(AppUtil.getDataSavePath(getApplicationContext(), folder));
        directoryFile.mkdirs();

        String fileName = String.valueOf(System.currentTimeMillis()) + ".jpg";
        File file = new File(directoryFile, fileName);

        View rootView = findViewById(R.id.ViewerLinearLayout);
        boolean flag = FenvaDorImageUtil.screenShot(rootView, true, file.toString(), Bitmap.CompressFormat.JPEG, 90);
        if (debug > 1 ) Log.v("HOGE", "screenShot=" + flag);
        rootView.setDrawingCacheEnabled(false);

        if(flag) {
            try {
                // The connection is closed in finally even if the insert throws. That exception
                // then reaches the outer catch and shows the failure toast.
                AppDBConnection conn = AppDBConnection.createAppDBConnection(getApplicationContext());
                try {
                    long number = conn.insertMeasurementData(data);
                    if (debug > 1 ) Log.v("HOGE", "insertMeasurementData : " + number);
                }
                finally {
                    conn.close();
                }

                AppUtil.registMediaDB(getApplicationContext(), file.toString(), "image/jpeg");

                FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.common_measurement_saved, getResources().getString(R.string.data_type_groundfault_img)));

                String sModelImg = "";
                String sSerialImg = "";
                if (channelData != null && channelData.getDeviceEntry().optionMap.get("model") != null && channelData.getDeviceEntry().optionMap.get("serial") != null) {
                    sModelImg = channelData.getDeviceEntry().optionMap.get("model").toString();
                    sSerialImg = channelData.getDeviceEntry().optionMap.get("serial").toString();
                }
                if ( "f0".equals(currentTabId) ) {
                    AppUtil.logFirebaseEventNew(mFirebaseAnalytics, FirebaseAnalytics.Event.SELECT_CONTENT, sModelImg, sSerialImg, app_uuid, "GroundFault", "SaveImage", "Series");
                }
                else{
                    AppUtil.logFirebaseEventNew(mFirebaseAnalytics, FirebaseAnalytics.Event.SELECT_CONTENT, sModelImg, sSerialImg, app_uuid, "GroundFault", "SaveImage", "Voc");
                }
            }
            catch (Exception e) {
                FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.common_image_save_failed));
                e.printStackTrace();
            }
        }
        else {
            FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.common_image_save_failed));
        }
    }

    /**
     * For voltage targets without a channel, it opens the manual entry dialog, which may first ask
     * to re-input. With a channel and an existing value, it either takes the last reading directly
     * (confirm setting "no") or asks to clear first. With a channel and no value, it takes the
     * last reading if it passes the channel check, and otherwise does nothing. The other targets
     * open their edit or selector dialogs on the allowed tab only.
     */
    @Override
    protected void onClickActionButton()
    {
        if ( "GROUND_FAULT_TARGET_VOC_PN".equals(selectedTarget) || "GROUND_FAULT_TARGET_V_PE".equals(selectedTarget) || "GROUND_FAULT_TARGET_V_NE".equals(selectedTarget) ) {
             if ( channelData == null ) {
                showEditValueDialogFragment("value", getValue(selectedTarget), null, true);
            }
            else {
                if ( hasValue(selectedTarget) ) {
                    if ( "no".equals(settings.get("confirm")) ) {
                        ChannelValue channelValue = channelData.getLastChannelValue();
                        if ( GroundFaultUtil.isGroundFaultChannel(channelValue) ) {
                            setValue(channelValue, true);
                        }
                    }
                    else {
                        showEditValueDialogFragment();
                    }
                }
                else {
                    ChannelValue channelValue = channelData.getLastChannelValue();
                    if ( GroundFaultUtil.isGroundFaultChannel(channelValue) ) {
                        setValue(channelValue, false);
                    }
                }
            }
        }
        else if ( "TARGET_SERIES_COUNT".equals(selectedTarget) ) {
            if ( "f0".equals(currentTabId) ) {
                showEditValueDialogFragment("series_count", getValue("TARGET_SERIES_COUNT"), null, true);
            }
        }
        else if ( "GROUND_FAULT_TARGET_VOC".equals(selectedTarget) ) {
            if ( !"f0".equals(currentTabId) ) {
                showEditValueDialogFragment("voc", getValue("GROUND_FAULT_TARGET_VOC"), null, true);
            }
        }
        else if ( "GROUND_FAULT_TARGET_ELAPSED_YEARS".equals(selectedTarget) ) {
            if ( !"f0".equals(currentTabId) ) {
                showEditValueDialogFragment("elapsed_years", getValue("GROUND_FAULT_TARGET_ELAPSED_YEARS"), elapsedYearsList, true);
            }
        }
    }

    /**
     * Handles one BLE data map. The entry for this device is found by its management key, and the
     * text is parsed into rows where the first row is status and the next is the reading. It
     * returns without change if there is no entry, no value row, or a row with fewer than 3
     * fields.
     */
    protected void addData(Map data)
            throws Exception
    {
        if ( channelData == null ) {
            return;
        }

        KeyValueEntry kv = channelData.getDeviceEntry();

        String key = BluetoothLeManager.createManagementKey(kv.optionMap);
        String result = (String)data.get(key);

        if ( result == null ) {
            return;
        }

        if (debug > 2 ) Log.v("HOGE", "add data : result = " + result );

        List<String[]> valueList = AppUtil.parseMeasurementText(result);

        String statusList[] = valueList.remove(0);

        if ( valueList.size() == 0 ) {
            return;
        }

        if ( valueList.get(0).length < 3 ) {
            return;
        }

        // Flags from the last reading are removed first, so they stay absent when this status row
        // is too short to set them again.
        kv.optionMap.remove("DEVICE_STATUS");
        kv.optionMap.remove("blink");
        kv.optionMap.remove("bg_color");

        ChannelValue channelValue = new ChannelValue(valueList.get(0));

        // Status fields 1 to 5 are copied only when there are more than 5 of them. Index 2 is
        // battery level, and index 5 is stored as hold.
        if ( statusList.length > 5 ) {
            kv.optionMap.put("segment", statusList[1]);
            kv.optionMap.put("battery_level", statusList[2]);
            channelValue.battery_level = statusList[2];
            kv.optionMap.put("bg_color", statusList[3]);
            kv.optionMap.put("blink", statusList[4]);
            kv.optionMap.put("hold", statusList[5]);
        }

        boolean flag = false;
        
        // A reading that fails the channel check is still shown, but with its value replaced by
        // the no-value text, and it counts toward the warning dialog.
        if ( GroundFaultUtil.isGroundFaultChannel(channelValue) ) {
            flag = true;
            validValueCount = 0;
            channelData.addValue(channelValue);
        }
        else {
            validValueCount++;
            channelValue.value = getString(R.string.no_dot_value);
            channelData.addValue(channelValue);
        }

        channelData.initView(false);
        String rf_strength = (String)channelData.getDeviceEntry().optionMap.get("rf_strength");

        // Signal and battery icons refresh only when the status row has more than 3 fields. The
        // signal icon uses the RSSI-based strength kept in the device entry.
        if ( statusList.length > 3 ) {
            deviceSignalStrengthImageView.setImageResource(AppUtil.getSignalStrengthResourceId(rf_strength));
            deviceBatteryStrengthImageView.setImageResource(AppUtil.getBatteryStrengthResourceId(statusList[2]));
        }

        // The first data after a disconnect or timeout enables the action button again.
        if ( deviceDisconnected ) {
            deviceDisconnected = false;
            checkActionButton();
        }

        // Automatic capture needs hold = "1", a valid reading, a save setting other than "none",
        // and no warning dialog open. It follows the action-button rules, except that when a value
        // already exists and the confirm setting is not "no", the reading is ignored and no dialog
        // appears.
        if ( statusList.length > 5 && "1".equals(statusList[5]) && flag && !"none".equals(settings.get("save")) && !showInvalidValueDialog ) {
            if ( "GROUND_FAULT_TARGET_VOC_PN".equals(selectedTarget) || "GROUND_FAULT_TARGET_V_PE".equals(selectedTarget) || "GROUND_FAULT_TARGET_V_NE".equals(selectedTarget) ) {
                if ( hasValue(selectedTarget) ) {
                    if ( "no".equals(settings.get("confirm")) ) {
                        setValue(channelValue, true);
                    }
                }
                else {
                    setValue(channelValue, false);
                }
            }
        }

        // Shown only on the first invalid reading in a row. While it is open, auto-capture is
        // blocked.
        if ( validValueCount == 1 ) {
            showInvalidValueDialog = true;

            new AlertDialog.Builder(this)
                    .setMessage(R.string.function_groundfault_channel_changed_message)
                    .setPositiveButton(R.string.common_ok, new AlertDialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showInvalidValueDialog = false;
                        }
                    })
                    .show();
        }
    }

    /**
     * Unknown targets return false. Empty strings count as no value.
     */
    private boolean hasValue(String target)
    {
        if ( "GROUND_FAULT_TARGET_VOC_PN".equals(target) ) {
            return !FenvaDorUtil.isNullOrNone(vocPnValue);
        }
        else if ( "GROUND_FAULT_TARGET_V_PE".equals(target) ) {
            return !FenvaDorUtil.isNullOrNone(vPeValue);
        }
        else if ( "GROUND_FAULT_TARGET_V_NE".equals(target) ) {
            return !FenvaDorUtil.isNullOrNone(vNeValue);
        }
        else if ( "TARGET_SERIES_COUNT".equals(target) ) {
            return !FenvaDorUtil.isNullOrNone(seriesCount);
        }
        else if ( "GROUND_FAULT_TARGET_VOC".equals(target) ) {
            return !FenvaDorUtil.isNullOrNone(vocValue);
        }
        else if ( "GROUND_FAULT_TARGET_ELAPSED_YEARS".equals(target) ) {
            return !FenvaDorUtil.isNullOrNone(elapsedYears);
        }

        return false;
    }

    /**
     * Unknown targets return null, which the dialogs then treat as empty.
     */
    private String getValue(String target)
    {
        if ( "GROUND_FAULT_TARGET_VOC_PN".equals(target) ) {
            return vocPnValue;
        }
        else if ( "GROUND_FAULT_TARGET_V_PE".equals(target) ) {
            return vPeValue;
        }
        else if ( "GROUND_FAULT_TARGET_V_NE".equals(target) ) {
            return vNeValue;
        }
        else if ( "TARGET_SERIES_COUNT".equals(target) ) {
            return seriesCount;
        }
        else if ( "GROUND_FAULT_TARGET_VOC".equals(target) ) {
            return vocValue;
        }
        else if ( "GROUND_FAULT_TARGET_ELAPSED_YEARS".equals(target) ) {
            return elapsedYears;
        }

        return null;
    }

    /**
     * On OK, the unit goes back to V (automatic) and the current voltage is cleared without moving
     * focus. The results are recomputed, and a later action press measures or enters the value
     * again.
     */
    private void showEditValueDialogFragment()
    {
        new AlertDialog.Builder(this)
                .setTitle(R.string.common_confirm)
                .setMessage(R.string.function_groundfault_data_reinput_confirm_dialog_message)
                .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which) {
                        setUnit(new KeyValueEntry("V", getString(R.string.common_v_label)), false);
                        setValue("", false, false, false);
                    }
                })
                .setNegativeButton(R.string.common_cancel, null)
                .show();
    }

    /**
     * The value route asks to clear first only when checkConfirm is true, the confirm setting is
     * not "no", and the target already has a value. Re-opening after bad input passes false, so
     * the user goes straight back to editing. The unit route selects by label, falling back to the
     * V label, and the elapsed-years route selects by key, falling back to "?". Both need a
     * non-null list.
     */
    protected void showEditValueDialogFragment(String uri, String value, List<KeyValueEntry> list, boolean checkConfirm)
    {
        if ( "value".equals(uri) ) {
            boolean flag = checkConfirm;

            if ( checkConfirm && "no".equals(settings.get("confirm")) ) {
                flag = false;
            }

            if ( flag && hasValue(selectedTarget) ) {
                showEditValueDialogFragment();
            }
            else {
                EditValueDialogFragment.newInstance(getResources().getString(R.string.common_value), uri, value, null, null, 7, null, null).show(getSupportFragmentManager(), "EditValueDialogFragment");
            }
        }
        else if ( "unit".equals(uri) ) {
            if ( FenvaDorUtil.isNullOrNone(value) ) {
                value = getString(R.string.common_v_label);
            }

            for ( int i = 0; i < list.size(); i++ ) {
                KeyValueEntry kv = list.get(i);
                kv.isSelected = kv.value.equals(value);
            }

             SelectorDialogFragment.newInstance(null, "SELECTOR_MODE_SINGLE_CHECK", uri, list, true).show(getSupportFragmentManager(), "SelectorDialogFragment" );
        }
        else if ( "series_count".equals(uri) ) {
            EditValueDialogFragment.newInstance(getResources().getString(R.string.common_value), uri, value, null, null, 0, "0", "9999").show(getSupportFragmentManager(), "EditNumberDialogFragment");
        }
        else if ( "voc".equals(uri) ) {
            EditValueDialogFragment.newInstance(getResources().getString(R.string.common_value), uri, value, null, null, 7, "0", "9999999").show(getSupportFragmentManager(), "EditNumberDialogFragment");
        }
        else if ( "elapsed_years".equals(uri) ) {
            if ( FenvaDorUtil.isNullOrNone(value) ) {
                value = "?";
            }

            for ( int i = 0; i < list.size(); i++ ) {
                KeyValueEntry kv = list.get(i);
                kv.isSelected = kv.key.equals(value);
            }

            SelectorDialogFragment.newInstance(null, "SELECTOR_MODE_SINGLE", uri, list, true).show(getSupportFragmentManager(), "SelectorDialogFragment" );
        }
    }

    /**
     * Location updates run only while resumed and only when Play services are available. The
     * manager is reused across resumes and dropped when the services are unavailable.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        if ( AppUtil.isGooglePlayServicesAvailable(this, false) ) {
            if (debug > 2 ) Log.v("HOGE", "isGooglePlayServicesAvailable is true");

            if ( mLocationUpdateManager == null ) {
                mLocationUpdateManager = new LocationUpdateManager(this, this);
            }

            mLocationUpdateManager.startLocationUpdates();
        }
        else {
            mLocationUpdateManager = null;
            if (debug > 2 ) Log.v("HOGE", "isGooglePlayServicesAvailable is false");
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        if ( mLocationUpdateManager != null ) {
            mLocationUpdateManager.stopLocationUpdates();
        }
    }

    /**
     * The single callback for location fixes, selector picks, text edits, BLE data, RSSI and
     * timeouts. Each mode updates state and, where results depend on it, calls setGroundFault.
     */
    @Override
    public void taskCompleted(Map<String, ?> data)
    {
        String mode = (String)data.get("TASK_MODE");

        if (debug > 2 ) Log.v("HOGE", "taskMode=" + mode + "@" + this.getClass().getSimpleName());

        if ( "LocationUpdateManager.TASK_MODE".equals(mode) ) {
            // Only the latest fix is kept. It is used when saving.
            location = (Location)data.get("RESULT");

            if (debug > 2 ) Log.v("HOGE", "location " + location + " @ " + this.getClass().getSimpleName() );
        }
        else if ( "TASK_MODE_SELECTOR_ITEM_SELECTED".equals(mode) ) {
            KeyValueEntry kv = (KeyValueEntry)data.get("RESULT");
            String uri = (String)data.get("URI");
            Log.v("HOGE", "entry=" + kv.key + ":" + kv.value + "@" + uri );

            if ( "unit".equals(uri) ) {
                setUnit(kv, true);
                setGroundFault();
            }
            else if ( "elapsed_years".equals(uri) ) {
                setElapsedYears(kv);
                setGroundFault();
            }
        }
        else if ( "TASK_MODE_BACK_FROM_ACTION_BAR".equals(mode) ) {
            onHomeClicked();
        }
        else if ( "TASK_MODE_EDIT_TEXT_COMPLETED".equals(mode) ) {
            String uri = (String)data.get("URI");
            String value = (String)data.get("RESULT");

            if ( value == null ) {
                value = "";
            }

            if ( "data_title".equals(uri) ) {
                setDataTitle(value);
            }
            else if ( "value".equals(uri) ) {
                // Input that cannot be parsed, or a zero Voc P-N, reopens an empty dialog without
                // the confirm prompt. A valid value is normalised to plain decimal text and marked
                // manual, unless it equals the stored value, in which case the old flag is kept:
                // re-confirming a measured value leaves it marked measured. An empty result clears
                // the entry with the flag false.
                boolean manualFlag = false;

                if ( !value.isEmpty() ) {
                    BigDecimal bigDecimal = AppUtil.getBigDecimal(value, (BigDecimal)null);

                    if ( bigDecimal == null || ( AppUtil.isZero(bigDecimal) && "GROUND_FAULT_TARGET_VOC_PN".equals(selectedTarget) ) ) {
                        showEditValueDialogFragment(uri, "", null, false );
                        return;
                    }

                    value = bigDecimal.toPlainString();

                    manualFlag = true;

                    if ( "GROUND_FAULT_TARGET_VOC_PN".equals(selectedTarget) ) {
                        if ( value.equals(vocPnValue) ) {
                            manualFlag = vocPnValueManualFlag;
                        }
                    }
                    else if ( "GROUND_FAULT_TARGET_V_PE".equals(selectedTarget) ) {
                        if ( value.equals(vPeValue) ) {
                            manualFlag = vPeValueManualFlag;
                        }
                    }
                    else if ( "GROUND_FAULT_TARGET_V_NE".equals(selectedTarget) ) {
                        if ( value.equals(vNeValue) ) {
                            manualFlag = vNeValueManualFlag;
                        }
                    }
                }

                // checkEnable is false here, so after manual entry focus goes to the first empty
                // field rather than cycling.
                setValue(value, manualFlag, true, false);
            }
            else if ( "series_count".equals(uri) ) {
                // An empty entry clears the series count. Anything else must parse as a number or
                // the dialog reopens empty.
                if ( !value.isEmpty() ) {
                    BigDecimal bigDecimal = AppUtil.getBigDecimal(value, (BigDecimal)null);

                    if ( bigDecimal == null ) {
                        showEditValueDialogFragment(uri, "", null, false );
                        return;
                    }

                    value = bigDecimal.toPlainString();
                }

                setSeriesCount(value);
                setGroundFault();
            }
            else if ( "voc".equals(uri) ) {
                // Same validation as the series count. An empty entry clears Voc, which switches
                // the Voc tab back to its fallback calculation.
                if ( !value.isEmpty() ) {
                    BigDecimal bigDecimal = AppUtil.getBigDecimal(value, (BigDecimal)null);

                    if ( bigDecimal == null ) {
                        showEditValueDialogFragment(uri, "", null, false );
                        return;
                    }

                    value = bigDecimal.toPlainString();
                }

                setVocValue(value);
                setGroundFault();
            }
        }
        else if ( "TASK_MODE_BLE_DATA_RECEIVED".equals(mode) ) {
            Map map = (Map)data.get("RESULT");
            try {
                // Any failure while parsing or applying the data is reported with a generic alert
                // instead of stopping the activity.
                addData(map);
            }
            catch (Exception e) {
                if (debug > 0 ) e.printStackTrace();
                FenvaDorAndroidUtil.showAlertDialog(this, getResources().getString(R.string.common_confirm), getResources().getString(R.string.commmon_error_message));
            }
        }
        else if ( "com.syverel.dpm.ble.ACTION_BLE_READ_REMOTE_RSSI".equals(mode) ) {
            BluetoothDevice bluetoothDevice = (BluetoothDevice)data.get("RESULT");
            String address = bluetoothDevice.getAddress();
            int rssi = (Integer)data.get("URI");

            if (debug > 2 ) Log.v("HOGE", rssi + " @ " + address);

            KeyValueEntry kv = channelData.getDeviceEntry();

            // RSSI updates are applied only for this channel's device address. The stored strength
            // appears at the next addData.
            if ( address.equals(kv.optionMap.get("address")) ) {
                kv.optionMap.put("rf_strength", AppUtil.rssi2strength(rssi));
                if (debug > 2 ) Log.v("HOGE", "rf_strength=" + kv.optionMap.get("rf_strength"));
            }
        }
        else if ( "TASK_MODE_BLE_TIME_OUT".equals(mode) ) {
            // Without a channel there is no device to mark as timed out.
            if ( channelData == null ) {
                return;
            }

            // Disabling the voltage targets here means that a measure press cannot read stale data
            // until fresh data clears the flag.
            if ( !deviceDisconnected ) {
                deviceDisconnected = true;
                checkActionButton();
            }

            KeyValueEntry kv = channelData.getDeviceEntry();
            // The device is marked as timed out and its old strength is removed, so the next data
            // starts with a clean status. The icons then show the timeout signal image and a blank
            // battery.
            kv.optionMap.put("DEVICE_STATUS", "DEVICE_STATUS_TIMEOUT");
            kv.optionMap.remove("rf_strength");
            channelData.clearView(false);

            deviceSignalStrengthImageView.setImageResource(R.drawable.rf_strength_4);
            deviceBatteryStrengthImageView.setImageResource(R.drawable.spacer_32_32);
        }
    }

    @Override
    protected void onMyActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (debug > 2 ) Log.v("HOGE", "onActivityResult(" + requestCode + " : " + resultCode + ")" );

        // Settings are reloaded for any result code of the settings screen, including cancel.
        if ( requestCode == AppUtil.REQUEST_GROUNDFALUT_SETTINGS ) {
            loadSettings();
        }
    }

    public String getSelectedTarget() {
        return selectedTarget;
    }

    /**
     * Does nothing in manual mode. The command uses the one-based channel number, so channel 0
     * sends ":BLE:QMEAS? 1\r\n". The command is set on the driver before the driver is attached to
     * the connection manager.
     */
    public void initBleManager()
    {
        if ( channelData == null ) {
            return;
        }

        // インスタンス生成
        List<KeyValueEntry> deviceList = new ArrayList<KeyValueEntry>();

        int ch = channelData.getChannel() + 1;
        KeyValueEntry deviceEntry = channelData.getDeviceEntry();

        deviceList.add (deviceEntry);

        bleManager = GennectCrossConnectionManager.getInstance(getApplicationContext(), this, deviceList);

        connectionDriver = new GroundFaultConnectionDriver(bleManager);
        connectionDriver.initBluetoothLeList(deviceList);
        connectionDriver.setCommand(":BLE:QMEAS? " + ch + "\r\n");


        bleManager.setGennectCrossConnectionDriver(connectionDriver);

    }

    @Override
    protected int getContentViewResourceId()
    {
        return R.layout.function_groundfault;
    }
}
