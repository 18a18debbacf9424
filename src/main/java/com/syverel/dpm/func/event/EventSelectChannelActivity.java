/*
 * onCreate reads the meter entry, draws its card and starts the BLE driver on the live reading.
 * Each result reaches taskCompleted, which goes by task mode: it either redraws the channel radio
 * list through addData, or advances the Start chain that onClickStartButton begins.
 * channelValueList and the radio group keep the same order, which is how a checked button maps to
 * a channel. startCommand is filled on Start and sent only when the threshold reply is OK. Any
 * refusal returns to the live reading through showStartError.
 */
package com.syverel.dpm.func.event;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
import com.syverel.dpm.dao.ChannelValue;
import com.syverel.dpm.dao.DeviceManager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sets up and starts event recording on one meter (EventSelectDeviceActivity, EVENT_STAT "0" or
 * the "start" choice). The meter's live reading (:BLE:EMEAS?) lists its channels; the user picks
 * one and sets the threshold, the inequality, the filter and how long to record. Start sends
 * :BLE:EVT:THRESH with the nine fields that :BLE:EVT:THRESH? reads back (value, SI prefix, unit,
 * inequality, filter 1/0, and the channel's function, mode, status1 and status2 codes), then
 * :BLE:EVT:START with the stop count in seconds (one minute or more), then :BLE:EVT:STAT?. Once
 * the meter reports "3" (recording), EventActivity watches the recording. Each step goes on only
 * on an "OK" reply (EventStartConnectionDriver routes them).
 */
public class EventSelectChannelActivity extends AppCompatActivity implements TaskCompleteListener {
    /**
     * Above 2, each task result's mode is logged. The same level is passed to the driver.
     */
    private int debug = 3;

    /**
     * Holds only this meter. The BLE manager and driver are both built from this list.
     */
    protected List<KeyValueEntry> deviceList = new ArrayList<>();
    protected KeyValueEntry deviceEntry = null;
    /**
     * Key of this meter's entry in each driver RESULT map, built from its option map in onCreate.
     */
    protected String deviceManagementKey = null;

    protected LayoutInflater mInflater;
    protected DeviceManager deviceManager = null;
    /**
     * Re-created by initBleManager on a BLE reset. Each command goes through its current driver.
     */
    protected GennectCrossConnectionManager bleManager;

    /** The channels of the last reading, one radio button each. */
    protected List<ChannelValue> channelValueList = new ArrayList<>();
    /** Sent after the threshold is accepted. */
    protected String startCommand = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.function_event_select_channel);
        mInflater = LayoutInflater.from(this);

        View customView = AppUtil.initActionBar(this, getString(R.string.home_function_event), this).getCustomView();
        customView.findViewById(R.id.ActionBarBackImageView).setVisibility(View.VISIBLE);

        // On failure deviceManager stays null, and it is passed to initDeviceEntry as it is.
        try {
            deviceManager = new DeviceManager(getApplicationContext());
        } catch (Exception e) {
        }

        // Without a meter entry there is nothing to set up, so the screen closes at once.
        deviceEntry = getIntent().getParcelableExtra("EXTRA_ENTRY");
        if (deviceEntry == null) {
            finish();
            return;
        }
        try {
            // optionText carries the meter's stored options as text. If that text can't be read,
            // the failure is ignored and optionMap keeps what it had.
            deviceEntry.optionMap.putAll(AppUtil.text2map(deviceEntry.optionText));
        } catch (Exception e) {
        }
        deviceManagementKey = BluetoothLeManager.createManagementKey(deviceEntry.optionMap);
        deviceList.add(deviceEntry);

        View deviceView = mInflater.inflate(R.layout.function_device_view, null);
        // Stored under $VIEW, which is removed again before optionText is rebuilt in
        // taskCompleted.
        deviceEntry.optionMap.put("$VIEW", deviceView);
        deviceView.findViewById(R.id.GroupImageView).setVisibility(View.GONE);
        ((TextView) deviceView.findViewById(R.id.DeviceTitleTextView)).setText(deviceEntry.value);
        ((LinearLayout) findViewById(R.id.DeviceLinearLayout)).addView(deviceView,
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        findViewById(R.id.StartButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickStartButton();
            }
        });

        initBleManager();
    }

    public void initBleManager() {
        // Starting on :BLE:EMEAS? fills the channel list, which Start needs before its checks can
        // pass.
        bleManager = GennectCrossConnectionManager.getInstance(getApplicationContext(), this, deviceList);

        GennectCrossConnectionDriver driver = new EventStartConnectionDriver(bleManager);
        driver.setDebug(debug);
        driver.initBluetoothLeList(deviceList);
        driver.setCommand(":BLE:EMEAS?\r\n");
        bleManager.setGennectCrossConnectionDriver(driver);

        bleManager.setCommandInterval(EventUtil.EVENT_COMMAND_INTERVAL);
    }

    /**
     * Checks the entries and sends the threshold; the start command waits for its "OK".
     */
    protected void onClickStartButton() {
        RadioGroup channelRadioGroup = (RadioGroup) findViewById(R.id.ChannelRadioGroup);
        // The checked id becomes a child position. That position indexes channelValueList because
        // addData adds one button per channel in list order. An id that matches no child gives -1,
        // which is refused.
        int index = channelRadioGroup.indexOfChild(findViewById(channelRadioGroup.getCheckedRadioButtonId()));
        String threshold = ((EditText) findViewById(R.id.ThresholdEditText)).getText().toString().trim();
        // The threshold must parse as a number; with a null fallback, a null here means the text
        // was not a number.
        if (index < 0 || index >= channelValueList.size() || AppUtil.getBigDecimal(threshold, (BigDecimal) null) == null) {
            FenvaDorAndroidUtil.showAlertDialog(this, getString(R.string.common_confirm),
                    getString(R.string.function_event_select_channel_invalid_message));
            return;
        }
        ChannelValue channel = channelValueList.get(index);
        String inequality = ((RadioButton) findViewById(R.id.UnderRadioButton)).isChecked() ? "<" : ">";
        String filter = ((CheckBox) findViewById(R.id.FilterCheckBox)).isChecked() ? "1" : "0";
        // The fallback 0, and any count under one minute, is refused below.
        int minutes = FenvaDorUtil.s2i(((EditText) findViewById(R.id.StopTimeEditText)).getText().toString().trim(), 0);
        if (minutes < 1) {
            FenvaDorAndroidUtil.showAlertDialog(this, getString(R.string.common_confirm),
                    getString(R.string.function_event_select_channel_stop_time_invalid_message));
            return;
        }

        // Built now but sent only after the meter accepts the threshold; for example, 5 minutes
        // gives :BLE:EVT:START 300.
        startCommand = ":BLE:EVT:START " + (minutes * 60) + "\r\n";
        String[] fields = {threshold, channel.si, channel.unit, inequality, filter,
                channel.function, channel.mode, channel.status1, channel.status2};
        StringBuilder command = new StringBuilder(":BLE:EVT:THRESH ");
        // Fields are joined by commas with no trailing comma, and null fields are sent as empty,
        // so all nine positions stay in place. For example, threshold 12.5, Over, filter on gives
        // :BLE:EVT:THRESH 12.5,si,unit,>,1 followed by the four channel codes.
        for (int i = 0; i < fields.length; i++) {
            command.append(i == 0 ? "" : ",").append(FenvaDorUtil.replaceIfTxt(fields[i], null, ""));
        }
        command.append("\r\n");

        // Stays disabled while the chain runs; only showStartError enables it again.
        findViewById(R.id.StartButton).setEnabled(false);
        // Replaces the live reading command; the reply comes back under task mode :BLE:EVT:THRESH
        // with its trailing space.
        bleManager.getDriver().setCommand(command.toString());
    }

    /** The trimmed reply of this meter in a driver result, or "" when it has none. */
    private String getReply(Map<String, ?> returnMap) {
        Map responseObject = (Map) returnMap.get("RESULT");
        // If RESULT, this meter's entry or its text is missing, the reply is "". That never equals
        // OK or 3, so it leads to showStartError.
        Object resultEntry = responseObject == null ? null : responseObject.get(deviceManagementKey);
        if (!(resultEntry instanceof KeyValueEntry) || ((KeyValueEntry) resultEntry).optionText == null)
            return "";
        return ((KeyValueEntry) resultEntry).optionText.trim();
    }

    /** A refused step: the reply is shown and the live reading comes back. */
    protected void showStartError(String reply) {
        // Going back to the live reading keeps the channel list current for a retry.
        bleManager.getDriver().setCommand(":BLE:EMEAS?\r\n");
        findViewById(R.id.StartButton).setEnabled(true);
        FenvaDorAndroidUtil.showAlertDialog(this, getString(R.string.common_confirm),
                getString(R.string.function_event_start_error_dialog_message, reply));
    }

    private void addData(Map responseObject) {
        Object resultEntry = responseObject.get(deviceManagementKey);
        // A null result, meaning this meter has no entry, is still passed on to initDeviceEntry.
        String result = resultEntry instanceof KeyValueEntry ? ((KeyValueEntry) resultEntry).optionText : null;

        Map<String, Object> paramMap = new HashMap<>();
        // Drawn as the only meter, with the first unit and the data checkbox hidden.
        paramMap.put("INDEX", "0");
        paramMap.put("unit", AppUtil.UNIT[0]);
        paramMap.put("DataCheckBox<Boolean>", false);
        paramMap.put("DataCheckBox<Visibility>", View.GONE);
        AppUtil.initDeviceEntry(mInflater, deviceManager, deviceEntry, result, paramMap, this);

        // After initDeviceEntry, the parsed channels are read back from paramMap under this key,
        // spelled as it stands.
        List<ChannelValue> list = (List<ChannelValue>) paramMap.get("$ChannceValueList");
        if (list == null || list.isEmpty())
            return;
        RadioGroup channelRadioGroup = (RadioGroup) findViewById(R.id.ChannelRadioGroup);
        // Buttons are rebuilt only when the channel count changes, so the user's choice survives
        // each new reading. After a rebuild the first channel is checked; getChildAt(0) exists
        // because the list is not empty.
        if (list.size() != channelValueList.size()) {
            channelRadioGroup.removeAllViews();
            for (int i = 0; i < list.size(); i++) {
                RadioButton radioButton = new RadioButton(this);
                radioButton.setId(View.generateViewId());
                channelRadioGroup.addView(radioButton);
            }
            channelRadioGroup.check(channelRadioGroup.getChildAt(0).getId());
        }
        channelValueList.clear();
        channelValueList.addAll(list);
        // Labels are refreshed on every reading and numbered from 1, as in "1 : " followed by the
        // value text.
        for (int i = 0; i < list.size(); i++) {
            ((RadioButton) channelRadioGroup.getChildAt(i)).setText((i + 1) + " : " + list.get(i).getValueText(true));
        }
    }

    @Override
    public void taskCompleted(Map<String, ?> returnMap) {
        // Results can still arrive after finish(); they are dropped.
        if (isFinishing())
            return;
        String taskMode = (String) returnMap.get("TASK_MODE");
        if (debug > 2) Log.v("HOGE", "taskMode=" + taskMode + " @ " + getClass().getSimpleName());

        // Action-bar back returns to the meter list, while system back only leaves
        // (onBackPressed).
        if ("TASK_MODE_BACK_FROM_ACTION_BAR".equals(taskMode)) {
            startActivity(new Intent(this, EventSelectDeviceActivity.class));
            finish();
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        } else if ("TASK_MODE_BLE_DATA_RECEIVED".equals(taskMode)) {
            addData((Map) returnMap.get("RESULT"));
        } else if (":BLE:EVT:THRESH ".equals(taskMode)) {
            String reply = getReply(returnMap);
            if ("OK".equals(reply))
                bleManager.getDriver().setCommand(startCommand);
            else
                showStartError(reply);
        } else if (":BLE:EVT:START ".equals(taskMode)) {
            String reply = getReply(returnMap);
            if ("OK".equals(reply))
                bleManager.getDriver().setCommand(":BLE:EVT:STAT?\r\n");
            else
                showStartError(reply);
        } else if (":BLE:EVT:STAT?\r\n".equals(taskMode)) {
            String reply = getReply(returnMap);
            // Only 3 means recording. Any other state, including an empty reply, is treated as a
            // refused start.
            if (!"3".equals(reply)) {
                showStartError(reply);
                return;
            }
            // Recording: the watch screen takes over the meter.
            bleManager.isFinishing = true;
            try {
                // The view is taken out so that only data goes into optionText, which is rebuilt
                // with EVENT_STAT 3 and sent in EXTRA_ENTRY. If serializing fails, the error is
                // only printed and the old optionText is sent.
                deviceEntry.optionMap.remove("$VIEW");
                deviceEntry.optionMap.put("EVENT_STAT", reply);
                deviceEntry.optionText = AppUtil.map2text(AppUtil.getJsonWrapMap(deviceEntry.optionMap));
            } catch (Exception e) {
                e.printStackTrace();
            }
            Intent intent = new Intent(getApplicationContext(), EventActivity.class);
            intent.putExtra("EXTRA_ENTRY", deviceEntry);
            intent.putExtra("EXTRA_REFERRER", "EVENT_VIEW_STATUS_WITH_ACTION");
            startActivity(intent);
            finish();
            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        } else if ("com.syverel.dpm.ble.ACTION_BLE_RESET".equals(taskMode)) {
            // A BLE reset rebuilds the manager and driver, starting again from the live reading.
            initBleManager();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }
}
