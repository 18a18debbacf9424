/*
 * Runs a cloud-monitor screen that gathers readings from Bluetooth meters, shows them in a
 * draggable local list, pushes them to a cloud service and also shows the cloud's own view of the
 * measurement group. onCreate reads the launch entry and credentials, opens an MQTT connection,
 * installs a MeasureConnectionDriver on the shared BLE manager and asks the cloud API for a
 * browser session URL. Every asynchronous event arrives through taskCompleted, keyed by TASK_MODE.
 * BLE data goes through addData to sendMqtt, reaction events fetch /monitor for
 * initMeasurementGroupView, and RSSI, reset and drag events update device state. deviceList order
 * is shared state: rows, channel value lists and cloud payloads are all matched to devices by
 * index.
 */
package com.syverel.dpm.func.cloudmonitor;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.DataViewerActivity;
import com.syverel.dpm.MeasurementDataEditor;
import com.syverel.dpm.R;
import com.syverel.dpm.ble.BluetoothLeManager;
import com.syverel.dpm.ble.GennectCrossConnectionManager;
import com.syverel.dpm.ble.ReactionManager;
import com.syverel.dpm.cloud.CloudUtil;
import com.syverel.dpm.cloud.MqttManager;
import com.syverel.dpm.dao.ChannelData;
import com.syverel.dpm.dao.ChannelValue;
import com.syverel.dpm.dao.DeviceManager;
import com.syverel.dpm.dao.MeasurementData;
import com.syverel.dpm.db.AppDBConnection;
import com.syverel.dpm.db.MeasurementDataManager;
import com.syverel.dpm.func.measure.MeasureConnectionDriver;
import com.jmedeisis.draglinearlayout.DragLinearLayout;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Implements MeasurementDataEditor so it can create a header record for stored data, while its
 * saveData reports that nothing was saved.
 */
public class CloudMonitorMeasureActivity extends DataViewerActivity implements MeasurementDataEditor {
    /**
     * Log gate: values above 1 log destroy, and values above 2 also log task modes and per-device
     * readings, so at 3 all of these are on.
     */
    private int debug = 3;

    /**
     * Devices that support the cloud-monitor function, in on-screen order. Index i here matches
     * device row i and entry i of the channel lists built in addData.
     */
    List<KeyValueEntry> deviceList = new ArrayList<>();
    /**
     * Filled from AppUtil.getDataList only when an existing measurement is opened.
     */
    protected List<KeyValueEntry> saveDataList = new ArrayList<>();

    protected DeviceManager deviceManager = null;
    protected MeasureConnectionDriver connectionDriver = null;
    protected GennectCrossConnectionManager bleManager;

    protected ReactionManager reactionManager = null;

    /**
     * Launch entry: key is the measurement group id sent to the cloud, and optionText chooses the
     * writable or readable behaviour.
     */
    protected KeyValueEntry monitorEntry = null;
    /**
     * Credentials from EXTRA_DATA. token, accountId and appId are read from it when calling the
     * API and publishing.
     */
    protected Map certificationMap = new HashMap();
    protected String infomationMessage = null;
    /**
     * Set only from a successful /user/session_url reply, and it enables the browser button.
     */
    protected String monitorSessionUrl = null;

    /**
     * Null when no credentials were given or when building or connecting threw; sendMqtt then
     * returns at once.
     */
    protected MqttManager mqttManager = null;
    /**
     * -1 until the first sendMqtt call, 0 after the initial product post, and after that the epoch
     * second of the last pass that got through the five-second gate.
     */
    protected long lastSendTime = -1;
    /**
     * Text form of the last product list posted to /gateway/products, so a repost happens only
     * when the connected set changes.
     */
    protected String lastGatewayProducts = null;
    /**
     * Maps each product serial to the last channel-selection text sent, so /gateway/selected_chs
     * and /gateway/chs are called only when that device's channel layout changes.
     */
    protected Map<String, String> chSelectMap = new HashMap<>();
    public String app_uuid = "";
    /**
     * model#serial keys of the devices counted as connected by the latest getGatewayProductMap
     * call; each call replaces the set.
     */
    private HashSet<String> sendDeviceSet = new HashSet<>();
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Order matters: monitorEntry must exist before anything reads its optionText or key, and
     * mqttManager must be settled before the permission icon is chosen.
     */
    public void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);
        // Keeps the display on while monitoring; onDestroy clears the flag again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Intent intent = getIntent();
        monitorEntry = intent.getParcelableExtra("EXTRA_ENTRY");
        // Without a launch entry there is no group to monitor, so the screen closes at once.
        if(monitorEntry ==null){
            finish();
            return;
        }

        HashMap map = (HashMap) intent.getSerializableExtra("EXTRA_DATA");
        if(map!=null){
            certificationMap.putAll(map);

            try {
                // Any failure to build or connect leaves mqttManager null. That turns off all
                // cloud sending and makes the writable icon show NG.
                mqttManager = new MqttManager(certificationMap);
                mqttManager.connect();

            } catch (Exception e) {
                mqttManager = null;
                e.printStackTrace();
            }
        }
        Log.v("HOGE", "certificationMap=" + certificationMap.keySet());
        infomationMessage = intent.getStringExtra("EXTRA_TEXT");
        // A caller-supplied message wins. Otherwise the text is chosen by optionText, and it stays
        // empty or null for any value other than writable or readable.
        if (FenvaDorUtil.isNullOrNone(infomationMessage) ){
            if("writable".equals(monitorEntry.optionText)){
                infomationMessage = getString(R.string.function_cloudmonitor_writable_infomation_message);
            }else if("readable".equals(monitorEntry.optionText)){
                infomationMessage = getString(R.string.function_cloudmonitor_readable_infomation_message);
            }
        }

        ImageView imageView = (ImageView)findViewById(R.id.PermissionImageView);
        // Writable shows OK only when there is an MQTT manager, readable always shows NG, and any
        // other value leaves the image as inflated.
        if("writable".equals(monitorEntry.optionText)) {
            if (mqttManager == null) {
                imageView.setImageResource(R.drawable.cloud_ng);
            } else {
                imageView.setImageResource(R.drawable.cloud_ok);
            }
        }else if("readable".equals(monitorEntry.optionText)){
            imageView.setImageResource(R.drawable.cloud_ng);
        }

        // The driver gets deviceList and the command string and is then installed on the manager.
        // The ACTION_BLE_RESET branch of taskCompleted repeats these same steps.
        bleManager = GennectCrossConnectionManager.getInstance(getApplicationContext(),this,deviceList);
        connectionDriver = new MeasureConnectionDriver(bleManager);
        connectionDriver.initBluetoothLeList(deviceList);
        connectionDriver.setCommand(":BLE:QMEAS?\r\n");
        bleManager.setGennectCrossConnectionDriver(connectionDriver);

        // Created with a null first argument, this activity as listener and a value of 5 * 1000.
        reactionManager = new ReactionManager(null, this, 5*1000);

        Map param = new HashMap();
        // The monitor page path carries the UI language and, when the group id is known, that id.
        // The reply comes back to taskCompleted with /user/session_url as its message.
        if(monitorEntry.key!=null){
            param.put("path", "/Monitor?culture=" + getString(R.string.cloud_api_lang) + "&measurementGroupId=" + monitorEntry.key);
        }else{
            param.put("path", "/Monitor?culture=" + getString(R.string.cloud_api_lang));
        }
        CloudUtil.startApi(this, this, "/user/session_url", null, param);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    @Override
    protected void onDestroy() {
        if (debug > 1) {
            Log.v("HOGE", "destroy()");
        }

        // Detaches the driver first. Errors from stopping the reaction manager or disconnecting
        // MQTT are ignored so that super.onDestroy still runs.
        if(bleManager != null){
            bleManager.setGennectCrossConnectionDriver(null);
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if(reactionManager != null){
            try{reactionManager.stop();}catch(Exception e){}
        }
        if(mqttManager != null){
            try{mqttManager.disconnect();}catch(Exception e){}
        }
        super.onDestroy();
    }

    /**
     * Needs deviceManager, which initMeasurementData creates. A device is kept only when its
     * model, upper-cased, supports function_cloudmonitor; for example, two saved devices of which
     * only one supports it give a one-row list.
     */
    protected boolean initView() {
        List<KeyValueEntry> list = AppUtil.getDevices(getApplicationContext(),false);
        for(int i=0; i<list.size(); i++){
            KeyValueEntry deviceEntry = list.get(i);
            String model = (String)deviceEntry.optionMap.get("model");
            if(deviceManager.isSupportFunction(model.toUpperCase(), "function_cloudmonitor")){
                deviceList.add(deviceEntry);
            }
        }
        final DragLinearLayout dragLinearLayout = (DragLinearLayout)findViewById(R.id.DeviceDragLinearLayout);
        resetView(false);
        // Keeps deviceList in the dragged order, so later index-based lookups in addData and
        // sendMqtt still match the rows on screen.
        dragLinearLayout.setOnViewSwapListener(new DragLinearLayout.OnViewSwapListener(){
            @Override
            public void onSwap(View firstView, int firstPosition, View secondView, int secondPosition) {
                Collections.swap(deviceList, firstPosition, secondPosition);
            }
        });
        dragLinearLayout.setContainerScrollView((ScrollView)findViewById(R.id.LocalScrollView));
        return true;
    }

    /**
     * With clear true the existing rows are removed first; with false, new rows are appended to
     * whatever is already there.
     */
    public void resetView(boolean clear){
        DragLinearLayout dragLinearLayout = (DragLinearLayout)findViewById(R.id.DeviceDragLinearLayout);
        if(clear){
            dragLinearLayout.removeAllViews();
        }

        for(int i=0; i<deviceList.size(); i++){
            KeyValueEntry deviceEntry = deviceList.get(i);
            View deviceView = mInflater.inflate(R.layout.function_device_view, null);
            // The group image is not used on this screen.
            deviceView.findViewById(R.id.GroupImageView).setVisibility(View.GONE);
            initDeviceView(dragLinearLayout, deviceView, deviceEntry);
        }
    }

    /**
     * Shows the back arrow in the custom action bar.
     */
    protected boolean initActionBar(){
        AppUtil.initActionBar(this, null, this).getCustomView().findViewById(R.id.ActionBarBackImageView).setVisibility(View.VISIBLE);
        return true;
    }
    /**
     * The two buttons act as tabs: each shows one scroll view, hides the other and swaps which
     * button has the highlighted background.
     */
    protected boolean initButtonAction(){
        findViewById(R.id.LocalChangeButton).setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                findViewById(R.id.LocalScrollView).setVisibility(View.VISIBLE);
                findViewById(R.id.CloudScrollView).setVisibility(View.GONE);
                findViewById(R.id.LocalChangeButton).setBackgroundResource(R.drawable.custom_btn_blue_transparent);
                findViewById(R.id.CloudChangeButton).setBackgroundResource(R.drawable.custom_btn_beige);
            }
        });
        findViewById(R.id.CloudChangeButton).setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                findViewById(R.id.LocalScrollView).setVisibility(View.GONE);
                findViewById(R.id.CloudScrollView).setVisibility(View.VISIBLE);
                findViewById(R.id.LocalChangeButton).setBackgroundResource(R.drawable.custom_btn_beige);
                findViewById(R.id.CloudChangeButton).setBackgroundResource(R.drawable.custom_btn_blue_transparent);
            }
        });
        // The local tab is shown first.
        findViewById(R.id.CloudScrollView).setVisibility(View.GONE);

        findViewById(R.id.CloudMonitorInfomationButton).setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                showCloudMonitorInfomationDialog();
            }
        });

        // Stays disabled until taskCompleted receives a non-empty session URL.
        findViewById(R.id.OpenBrowserButton).setEnabled(false);
        findViewById(R.id.OpenBrowserButton).setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                onClickOpenBrowser();
            }
        });


        return true;
    }

    private void onClickOpenBrowser(){
        // Guards against a tap made before any URL has arrived.
        if (!FenvaDorUtil.isNullOrNone(monitorSessionUrl)){
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(monitorSessionUrl));
            startActivity(intent);
        }
    }

    /**
     * Links entry and view both ways: the view's tag is the entry, and optionMap $VIEW holds the
     * view, which initDeviceDataView and the drag handler look up later.
     */
    protected void initDeviceView(View parentView, View deviceView, final KeyValueEntry deviceEntry){
        final DragLinearLayout dragLinearLayout = (DragLinearLayout)parentView;
        deviceView.setTag(deviceEntry);
        deviceEntry.optionMap.put("$VIEW",deviceView);

        DragLinearLayout dataListLinearLayout = (DragLinearLayout)deviceView.findViewById(R.id.DeviceDataListLinearLayout);
        dataListLinearLayout.setTaskCompleteListener(this, null);
        dataListLinearLayout.setDragEnabled(false);

        TextView textView = (TextView)deviceView.findViewById(R.id.DeviceTitleTextView);
        textView.setText(deviceEntry.value);

        // The $VIEW entry is put before this point because initDeviceDataView, called next, finds
        // the row container through it.
        AppUtil.initDeviceView(deviceManager, deviceEntry);

        initDeviceDataView(deviceEntry);

        dragLinearLayout.addView(deviceView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // The whole device view serves as its own drag handle.
        dragLinearLayout.setViewDraggable(deviceView, deviceView);

        // Starts out selected with mode 0, so every channel row is visible and dragging inside the
        // device is enabled.
        setDeviceView(deviceView , deviceEntry, true, 0);
    }

    /**
     * Builds or refreshes one row for each ChannelData in optionMap $VALUES. A missing list counts
     * as empty and is stored back at the end.
     */
    public void initDeviceDataView(final KeyValueEntry deviceEntry){
        DragLinearLayout dataListLinearLayout = (DragLinearLayout)((View)deviceEntry.optionMap.get("$VIEW")).findViewById(R.id.DeviceDataListLinearLayout);
        List list = (ArrayList)deviceEntry.optionMap.get("$VALUES");
        if(list == null){
            list = new ArrayList();
        }
        // When the row count equals the list size, the existing rows are reused in place and only
        // retagged. Any mismatch, for example 3 rows for 4 channels, clears the container and
        // inflates every row again.
        boolean isInit = (list.size() != dataListLinearLayout.getChildCount());
        if(isInit){
            dataListLinearLayout.removeAllViews();
        }
        for(int i=0; i<list.size(); i++){
            final ChannelData channelData;
            if(i < list.size()){
                channelData = (ChannelData)list.get(i);
            }else{
                channelData = new ChannelData(deviceEntry, i);
                list.add(channelData);
            }

            View dataView;
            if(isInit){
                dataView = mInflater.inflate(R.layout.function_channel_data_view, null);
                dataView.setTag(channelData);
                dataListLinearLayout.addView(dataView, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }else{
                dataView = dataListLinearLayout.getChildAt(i);
                dataView.setTag(channelData);
            }
            // Swaps the $VALUES list so it follows dragged rows, reading the list from optionMap
            // at swap time.
            dataListLinearLayout.setOnViewSwapListener(new DragLinearLayout.OnViewSwapListener(){
                @Override
                public void onSwap(View firstView, int firstPosition, View secondView, int secondPosition) {
                    Collections.swap((ArrayList)deviceEntry.optionMap.get("$VALUES"), firstPosition, secondPosition);
                }
            });
            dataListLinearLayout.setViewDraggable(dataView, dataView);
            CheckBox checkBox = (CheckBox)dataView.findViewById(R.id.DataCheckBox);
            // Checkboxes are hidden and every channel is forced checked, so getSaveDataMap
            // includes all channels.
            checkBox.setVisibility(View.GONE);
            channelData.setChecked(true);
            channelData.setView(dataView, deviceManager.bg_color_1, deviceManager.bg_color_2);
            channelData.initView(false);
        }
        deviceEntry.optionMap.put("$VALUES",list);
    }


    @Override
    public String getMeasurementDummyResult() {
        // Returns an empty string.
        StringBuilder functionCodeList = new StringBuilder();
        return functionCodeList.toString();
    }

    @Override
    public String createMeasureData() {
        // Returns null when the data already has an id, the new row id as text on success, and an
        // empty string when the insert fails.
        if(!FenvaDorUtil.isNullOrNone(measurementData.getMeasurementId())){
            return null;
        }

        Calendar calendar = Calendar.getInstance();
        Map p = new HashMap();
        p.put("type", dataType);
        p.put("date", AppUtil.getDateTime(calendar.getTime()));
        p.put("gps", "");
        p.put("title", dataTitleEditText.getText().toString());
        p.put("additional", "");
        p.put("comment", "");
        p.put("tag", "");

        // The model, serial and instrument arrays run parallel to deviceList, with a missing model
        // or serial replaced by empty text.
        int size = deviceList.size();
        String[] model = new String[size];
        String[] serial = new String[size];
        String[] instrument = new String[size];
        for (int i = 0; i<size; i++) {
            KeyValueEntry de = deviceList.get(i);
            model[i] = (String)de.optionMap.get("model");
            if(model[i]==null) model[i] = "";
            serial[i] = (String)de.optionMap.get("serial");
            if(serial[i]==null) serial[i] = "";
            instrument[i] = AppUtil.getInstrumentText(model[i],serial[i],(String)de.optionMap.get("instrument"));
        }
        p.put("model", MeasurementData.a2s(model));
        p.put("serial", MeasurementData.a2s(serial));
        p.put("instrument", MeasurementData.a2s(instrument));
        p.put("folder", (String)measurementData.get("folder"));
        p.put("co_folders", "");
        p.put("group_path", "");

        p.put("data_flag", "data");
        p.put("remarks", AppUtil.getHaaderRemarks(""));

        String measurementId = "";
        AppDBConnection appDBConnection = null;
        try {
            appDBConnection = AppDBConnection.createAppDBConnection(this);
            MeasurementDataManager dataManager = appDBConnection.getMeasurementDataManager();
            long id = appDBConnection.insertMeasurementData(new MeasurementData(dataManager, p));
            // A -1 id is turned into an exception, so measurementData is not replaced and the
            // empty id is returned.
            if (id == -1) throw new Exception("insertMeasurementData : " + id);
            // Reloads the saved row so measurementData carries its id; any later call then returns
            // null.
            measurementData = appDBConnection.getMeasurementData(String.valueOf(id), true);
            measurementId = String.valueOf(id);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (appDBConnection != null) appDBConnection.close();
        }
        return measurementId;

    }

    protected Map getSaveDataMap(){
        Calendar calendar = Calendar.getInstance();
        String string = AppUtil.getDateTime(calendar.getTime());
        // Splits the date-time text by position: the first 10 characters are the date and
        // everything from index 11 on is the time, so this depends on that layout from
        // getDateTime.
        String time = string.substring(11);
        String date = string.substring(0, 10);

        Map dataMap = new HashMap();

        // Fixed 11-entry placeholder of five empty strings, three "0" and three empty strings; no
        // location is gathered here.
        List gps = new ArrayList();
        gps.add("");
        gps.add("");
        gps.add("");
        gps.add("");
        gps.add("");
        gps.add("0");
        gps.add("0");
        gps.add("0");
        gps.add("");
        gps.add("");
        gps.add("");
        Log.v("HOGE", "gps="+gps);
        dataMap.put("gps", gps);
        dataMap.put("date", date);
        dataMap.put("time", time);
        dataMap.put("comment", "");

        List results = new ArrayList();
        for(int i=0; i<deviceList.size(); i++) {
            KeyValueEntry deviceEntry = deviceList.get(i);
            Map resultMap = new HashMap();
            String model = (String)deviceEntry.optionMap.get("model");
            if(model==null) model = "";
            String instrument = (String)deviceEntry.optionMap.get("instrument");
            // Instrument falls back to model#serial. When both are empty this gives "#", which is
            // reduced to empty text.
            if(FenvaDorUtil.isNullOrNone(instrument)){
                String serial = (String)deviceEntry.optionMap.get("serial");
                if(serial==null) serial = "";
                instrument = model+"#"+serial;
                if("#".equals(instrument)) instrument = "";
            }
            resultMap.put("model", model);
            resultMap.put("instrument", instrument);
            resultMap.put("rf_strength", deviceEntry.optionMap.get("rf_strength"));
            resultMap.put("battery_level", deviceEntry.optionMap.get("battery_level"));
            resultMap.put("bg_color", deviceEntry.optionMap.get("bg_color"));
            resultMap.put("segment", deviceEntry.optionMap.get("segment"));

            List values = new ArrayList();
            List valueList = (ArrayList)deviceEntry.optionMap.get("$VALUES");
            if(valueList == null){
                valueList = new ArrayList();
            }
            for(int j=0; j<valueList.size(); j++){
                ChannelData channelData = (ChannelData)valueList.get(j);
                // Only checked channels count. A checked channel with no last value still adds an
                // empty map so it keeps its place.
                if (channelData.isChecked()) {
                    ChannelValue value = channelData.getLastChannelValue();
                    if (value == null) {
                        values.add(new HashMap());
                    } else {
                        values.add(value.getValueMap());
                    }
                }
            }
            // A device with no checked channels is left out of results.
            if (values.size()>0){
                resultMap.put("values", values);
                results.add(resultMap);
            }
        }
        dataMap.put("results", results);

        return dataMap;
    }

    /**
     * The home item is consumed here with a toast instead of being passed to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            FenvaDorAndroidUtil.showToast(this, "HOMEメニュー！！！");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * There is no title setup on this screen; it just reports success.
     */
    protected boolean initDataTitle() {
        return true;
    }

    private void showCloudMonitorInfomationDialog() {
        // The message is rendered as HTML.
        new AlertDialog.Builder(this)
                .setTitle(R.string.common_confirm)
                .setMessage(Html.fromHtml(infomationMessage))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * allSelect 1 checks every row, -1 unchecks every row, and any other value leaves checks
     * alone. A selected device shows all rows, except with 2, which shows only checked ones. An
     * unselected device shows only checked rows and disables their boxes.
     */
    protected void setDeviceView(View parent, final KeyValueEntry deviceEntry, boolean isSelected, int allSelect){
        DragLinearLayout dataListLinearLayout = (DragLinearLayout)parent.findViewById(R.id.DeviceDataListLinearLayout);

        deviceEntry.isSelected = isSelected;
        // Rows can be reordered only while the device is selected.
        dataListLinearLayout.setDragEnabled(deviceEntry.isSelected);

        int count = dataListLinearLayout.getChildCount();
        for(int i=0; i<count; i++){
            View view = dataListLinearLayout.getChildAt(i);
            CheckBox checkBox = (CheckBox)view.findViewById(R.id.DataCheckBox);
            // Expects each checkbox's tag to be its ChannelData.
            ChannelData channelData = (ChannelData)checkBox.getTag();
            if(allSelect == 1){//全て選択
                checkBox.setChecked(true);
                channelData.setChecked(true);
            }else if(allSelect == -1){//全て解除
                checkBox.setChecked(false);
                channelData.setChecked(false);
            }


            if(deviceEntry.isSelected){
                if(allSelect == 2){//リストのレイアウトだけ変更
                    if(checkBox.isChecked()){
                        view.setVisibility(View.VISIBLE);
                    }else{
                        view.setVisibility(View.GONE);
                    }
                }else{
                    view.setVisibility(View.VISIBLE);
                }
                checkBox.setEnabled(true);

            }else{
                if(checkBox.isChecked()){
                    view.setVisibility(View.VISIBLE);
                }else{
                    view.setVisibility(View.GONE);
                }
                checkBox.setEnabled(false);
            }
        }
    }

    /**
     * dataMap holds one reading per device, keyed by BLE management key. Each device's reading, or
     * null when absent, is parsed by AppUtil.initDeviceEntry, which leaves its channel values in
     * map.
     */
    private void addData(Map<String,String> dataMap){
        Log.v("HOGE", "addData(" + dataMap + ")");
        List<List<ChannelValue>> channelValueListList = new ArrayList<>();
        for(int i=0; i<deviceList.size(); i++){
            KeyValueEntry deviceEntry = deviceList.get(i);
            Map map = new HashMap();
            map.put("INDEX", String.valueOf(i));
            // The unit cycles through AppUtil.UNIT by index; for example, with 4 units, device 5
            // gets UNIT[1].
            map.put("unit", AppUtil.UNIT[i%AppUtil.UNIT.length]);
            String result = dataMap.get(BluetoothLeManager.createManagementKey(deviceEntry.optionMap));
            if(debug>2) Log.v("HOGE", deviceEntry.optionMap.get("address") + "[" + i + "]=" + result);
            AppUtil.initDeviceEntry(mInflater, deviceManager, deviceEntry, result, map, this, false);
            // Collects one channel list per device in deviceList order, and sendMqtt reads it back
            // with the same index.
            channelValueListList.add((List<ChannelValue>)map.get("$ChannceValueList"));
        }
        sendMqtt(channelValueListList);
    }

    /**
     * A device counts as connected only when the BLE manager at its address carries the same
     * management key as the entry, so a different device now using that address is skipped.
     */
    private Map getGatewayProductMap(){
        List productList = new ArrayList();
        // Side effect: this replaces sendDeviceSet, which the analytics logging in sendMqtt reads
        // right after calling this method.
        sendDeviceSet = new HashSet<String>();
        for(int i=0; i<deviceList.size(); i++){
            KeyValueEntry deviceEntry = deviceList.get(i);
            BluetoothLeManager bluetoothLeManager = bleManager.getBluetoothLeManager((String)deviceEntry.optionMap.get("address"));
            if(bluetoothLeManager !=null && bluetoothLeManager.managementKey.equals(BluetoothLeManager.createManagementKey(deviceEntry.optionMap))) {
                String model = (String) deviceEntry.optionMap.get("model");
                String version = (String) deviceEntry.optionMap.get("version");
                String serial = (String) deviceEntry.optionMap.get("serial");
                // LinkedHashMap keeps the key order fixed, so map2text gives the same text for the
                // same products. The change check in sendMqtt relies on that.
                Map product = new LinkedHashMap();
                product.put("meta", "{}");
                product.put("model", model);
                product.put("version", version);
                product.put("productSerial", serial);
                product.put("status", "CONNECTED");

                productList.add(product);
                sendDeviceSet.add(model + "#" + serial);
            }
        }
        Map map = new HashMap();
        map.put("products", productList);
        return map;
    }

    /**
     * Does nothing without MQTT. The first call posts the product list once. After that, a full
     * pass runs at most once for each second that is a multiple of 5. It builds channel payloads,
     * updates cloud channel metadata when it changes and publishes the readings.
     */
    private void sendMqtt(List<List<ChannelValue>> channelValueListList){
        if(mqttManager == null){
            return;
        }
        // First call only: 0 marks that the initial product post was made, and it also differs
        // from any real epoch second.
        if(lastSendTime == -1){
            lastSendTime = 0;
            try {
                Map map = getGatewayProductMap();
                lastGatewayProducts = AppUtil.map2text(map);
                Log.v("HOGE", "API_GATEWAY_PRODUCTS : "+lastGatewayProducts);

                // Builds bracketed lists for the analytics event in HashSet order; for example,
                // {A#1, B#2} gives [A,B,] and [1,2,].
                String deviceSelect ="[";
                String deviceSelectSerial ="[";

                if(sendDeviceSet != null && !sendDeviceSet.isEmpty()){
                    Iterator<String> deviceIterator = sendDeviceSet.iterator();
                    while (deviceIterator.hasNext()) {
                        String device = deviceIterator.next();
                        if(device.contains("#")){
                            deviceSelect = deviceSelect+ device.substring(0,device.indexOf("#") )+",";
                            deviceSelectSerial = deviceSelectSerial+device.substring(device.indexOf("#")+1)+",";
                        }

                    }
                    deviceSelect = deviceSelect+ "]";
                    deviceSelectSerial = deviceSelectSerial+ "]";
                    //FirebaseEvent送信
                    AppUtil.logFirebaseEventNew(mFirebaseAnalytics,FirebaseAnalytics.Event.SELECT_CONTENT, deviceSelect,deviceSelectSerial,app_uuid,"CloudMonitor","StartProductSet","");

                }

                // Posts the connected products with the token; replies return through
                // taskCompleted as CloudApiTask.
                CloudUtil.startApi(this, (String)certificationMap.get("token"), this, "/gateway/products", null, map, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Calendar calendar = Calendar.getInstance();
        int s = calendar.get(Calendar.SECOND);
        // Only seconds 0, 5, 10 … 55 get through; for example, a call at second 7 returns at once.
        if(s%5 != 0){
            return;
        }
        // This holds epoch seconds. Several deliveries within the same second
        // pass the %5 test, and only the first of them sends.
        long epochSeconds = calendar.getTimeInMillis()/1000;
        if(lastSendTime == epochSeconds){
            return;
        }

        String token = (String)certificationMap.get("token");
        // Key names for value payloads and for name payloads, both passed to
        // CloudUtil.createChannelMap.
        String[] valueNames = new String[]{"ch", "value", "unit"};
        String[] nameNames = new String[]{"chId", "name", "unit"};
        List products = new ArrayList();
        List gatewayProducts = new ArrayList();
        for(int i=0; i<deviceList.size(); i++) {
            KeyValueEntry deviceEntry = deviceList.get(i);
            BluetoothLeManager bluetoothLeManager = bleManager.getBluetoothLeManager((String)deviceEntry.optionMap.get("address"));
            // Uses the same connected test as getGatewayProductMap; unmatched devices send
            // nothing.
            if (bluetoothLeManager !=null && bluetoothLeManager.managementKey.equals(BluetoothLeManager.createManagementKey(deviceEntry.optionMap))) {
                String model = (String) deviceEntry.optionMap.get("model");
                String rf_strength = (String) deviceEntry.optionMap.get("rf_strength");
                String battery_level = (String) deviceEntry.optionMap.get("battery_level");
                String segment = (String) deviceEntry.optionMap.get("segment");
                String serial = (String) deviceEntry.optionMap.get("serial");

                // Relies on addData having built this list at index i, using the same deviceList
                // order.
                List<ChannelValue> channelValueList = channelValueListList.get(i);

                List gatewayChs = new ArrayList();
                List chs = new ArrayList();
                List chSelect = new ArrayList();
                for(int j=0; j<channelValueList.size(); j++) {
                    ChannelValue channelValue = channelValueList.get(j);
                    String f = AppUtil.FUNCTION_MAP.get(channelValue.function);
                    String m = AppUtil.MODE_MAP.get(channelValue.mode);
                    // The channel id is function_mode_unit_n, with - for any missing part. For
                    // example, a first channel with no function or mode and unit V gives -_-_V_1.
                    StringBuilder ch = new StringBuilder();
                    if(FenvaDorUtil.isNullOrNone(f)){
                        ch.append("-_");
                    }else{
                        ch.append(f).append("_");
                    }
                    if(FenvaDorUtil.isNullOrNone(m)){
                        ch.append("-_");
                    }else{
                        ch.append(m).append("_");
                    }
                    if(FenvaDorUtil.isNullOrNone(channelValue.unit)){
                        ch.append("-_");
                    }else{
                        ch.append(channelValue.unit).append("_");
                    }
                    ch.append(j+1);
                    chSelect.add(ch.toString());
                    String value;
                    // A value that parses together with its prefix is sent as plain decimal text.
                    // Otherwise the raw text is sent, with the prefix appended when the text
                    // starts with >.
                    BigDecimal bigDecimal = AppUtil.getBigDecimal(channelValue.value,channelValue.si);
                    if (bigDecimal == null) {
                        value = channelValue.value;
                        if(value.startsWith(">")){
                            value = value + channelValue.getValueSi();
                        }
                    } else {
                        value = bigDecimal.toPlainString();
                    }

                    Map map = CloudUtil.createChannelMap(valueNames, ch.toString(), value, channelValue.unit);
                    chs.add(map);
                    map = CloudUtil.createChannelMap(nameNames, ch.toString(), ch.toString(), channelValue.unit);
                    gatewayChs.add(map);
                }
                Map product = new HashMap();
                product.put("model", model);
                product.put("serial", serial);

                // Three status pseudo-channels follow the measured channels in every product.
                chs.add(CloudUtil.createChannelMap(valueNames, "rf_strength", rf_strength, ""));
                chs.add(CloudUtil.createChannelMap(valueNames, "battery", battery_level, ""));
                chs.add(CloudUtil.createChannelMap(valueNames, "segment", deviceManager.getSegmentText(model,segment,";"), ""));
                product.put("chs", chs);

                // The check is done per serial, so the first pass for a device, or any change in
                // its channel ids, triggers the metadata calls.
                String lastChSelect = chSelectMap.get(serial);
                String curChSelect = FenvaDorUtil.getDebugText(chSelect, "\t");
                if(lastChSelect==null || !lastChSelect.equals(curChSelect)) {
                    chSelectMap.put(serial, curChSelect);
                    Map map = new HashMap();
                    // The status names are added after the text was stored, so they do not affect
                    // the next comparison.
                    chSelect.add("rf_strength");
                    chSelect.add("battery");
                    chSelect.add("segment");
                    map.put("chSelect", chSelect);
                    try {
                        Log.v("HOGE", "API_GATEWAY_SELECTED_CHS_XXX : "+AppUtil.map2json2text(map));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    CloudUtil.startApi(this, token, this, "/gateway/selected_chs/" + serial, null, map, null);

                    map = new HashMap();
                    map.put("productSerial", serial);
                    // gatewayChs gets the same three status names, so /gateway/chs lists them next
                    // to the measured channels.
                    gatewayChs.add(CloudUtil.createChannelMap(nameNames, "rf_strength", "rf_strength", ""));
                    gatewayChs.add(CloudUtil.createChannelMap(nameNames, "battery", "battery", ""));
                    gatewayChs.add(CloudUtil.createChannelMap(nameNames, "segment", "segment", ""));
                    map.put("chs", gatewayChs);
                    gatewayProducts.add(map);
                }
                products.add(product);
            }
        }

        try {
            // Rechecks the connected set on every pass and reposts only when its text differs from
            // the last post.
            Map map = getGatewayProductMap();
            String text = AppUtil.map2text(map);
            if (!text.equals(lastGatewayProducts)){
                lastGatewayProducts = text;
                CloudUtil.startApi(this, token, this, "/gateway/products", null, map, null);

                String deviceSelect ="[";
                String deviceSelectSerial ="[";

                if(sendDeviceSet != null && !sendDeviceSet.isEmpty()){
                    Iterator<String> deviceIterator = sendDeviceSet.iterator();
                    while (deviceIterator.hasNext()) {
                        String device = deviceIterator.next();
                        if(device.contains("#")){
                            deviceSelect = deviceSelect+ device.substring(0,device.indexOf("#") )+",";
                            deviceSelectSerial = deviceSelectSerial+device.substring(device.indexOf("#")+1)+",";
                        }

                    }
                    deviceSelect = deviceSelect+ "]";
                    deviceSelectSerial = deviceSelectSerial+ "]";
                    //FirebaseEvent送信
                    AppUtil.logFirebaseEventNew(mFirebaseAnalytics,FirebaseAnalytics.Event.SELECT_CONTENT, deviceSelect,deviceSelectSerial,app_uuid,"CloudMonitor","ProductReload","");

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only devices whose channel layout changed on this pass are included.
        if(gatewayProducts.size()>0){
            Map map = new HashMap();
            map.put("products", gatewayProducts);
            try {
                Log.v("HOGE", "API_GATEWAY_CHS : "+AppUtil.map2json2text(map));
            } catch (Exception e) {
                e.printStackTrace();
            }
            CloudUtil.startApi(this, token, this, "/gateway/chs", null, map, null);
        }
        // Publishes one message holding every connected device's channels, stamped with the epoch
        // second. It is skipped while the network is down, but lastSendTime still advances.
        if(products.size()>0) {
            Map map = new HashMap();
            map.put("account", certificationMap.get("accountId"));
            map.put("gateway", certificationMap.get("appId"));
            map.put("measurementGroup", monitorEntry.key);
            map.put("measuredTime", epochSeconds);
            map.put("products", products);

            try {
                if(AppUtil.isNetWorkConnected(this)) {
                    mqttManager.publish(map);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Marks this second as done even when nothing was published.
        lastSendTime = epochSeconds;
    }

    /**
     * Reconciles three nested levels of views (gateways, their products and their channels) with
     * the cloud data. It reuses existing child views, inflates missing ones and trims extras from
     * the end.
     */
    protected void initMeasurementGroupView(Map measurementGroup){
        TextView groupName = ((TextView)findViewById(R.id.CloudGroupNameTextView));
        groupName.setText(FenvaDorUtil.replaceIfTxt((String) measurementGroup.get("name"), null, ""));

        ViewGroup cloudGroupLinearLayout = (ViewGroup)findViewById(R.id.CloudGroupLinearLayout);
        int childCount = cloudGroupLinearLayout.getChildCount();
        List gatewayList = (List)measurementGroup.get("gateways");
        if(gatewayList==null) gatewayList = new ArrayList();
        int gatewayListCount = gatewayList.size();
        // For example, 4 gateway views and 2 gateways removes the views at index 3 and then 2.
        while (childCount > gatewayListCount) {
            cloudGroupLinearLayout.removeViewAt(--childCount);
            childCount = cloudGroupLinearLayout.getChildCount();
        }
        for (int i = 0; i<gatewayListCount; i++) {
            Map gateway = (Map)gatewayList.get(i);
            View gatewayView;
            if (i < cloudGroupLinearLayout.getChildCount()) {
                gatewayView = cloudGroupLinearLayout.getChildAt(i);
            } else {
                gatewayView = mInflater.inflate(R.layout.function_cloudmonitor_measure_title_view, null);
                cloudGroupLinearLayout.addView(gatewayView);
            }
            TextView textView = ((TextView)gatewayView.findViewById(R.id.DataTitleTextView));
            textView.setText(FenvaDorUtil.replaceIfTxt((String) gateway.get("name"), null, ""));

            ViewGroup gatewayDataLinearLayout = (ViewGroup) gatewayView.findViewById(R.id.DataLinearLayout);
            childCount = gatewayDataLinearLayout.getChildCount();
            List deviceList = (List)gateway.get("products");
            if(deviceList==null) deviceList = new ArrayList();
            int deviceListCount = deviceList.size();
            while (childCount > deviceListCount) {
                gatewayDataLinearLayout.removeViewAt(--childCount);
                childCount = gatewayDataLinearLayout.getChildCount();
            }
            for (int j = 0; j<deviceListCount; j++) {
                Map device = (Map)deviceList.get(j);
                View deviceView;
                if (j < gatewayDataLinearLayout.getChildCount()) {
                    deviceView = gatewayDataLinearLayout.getChildAt(j);
                } else {
                    deviceView = mInflater.inflate(R.layout.function_cloudmonitor_measure_title_view, null);
                    gatewayDataLinearLayout.addView(deviceView);
                }
                TextView textView2 = ((TextView)deviceView.findViewById(R.id.DataTitleTextView));
                textView2.setText(FenvaDorUtil.replaceIfTxt((String) device.get("name"), null, ""));

                ViewGroup deviceDataLinearLayout = (ViewGroup) deviceView.findViewById(R.id.DataLinearLayout);
                childCount = deviceDataLinearLayout.getChildCount();
                List channelList = (List)device.get("chs");
                if(channelList==null) channelList = new ArrayList();
                int channelListCount = channelList.size();
                while (childCount > channelListCount) {
                    deviceDataLinearLayout.removeViewAt(--childCount);
                    childCount = deviceDataLinearLayout.getChildCount();
                }
                for (int k = 0; k < channelListCount; k++) {
                    Map channel = (Map)channelList.get(k);
                    View channelView;
                    if (k < deviceDataLinearLayout.getChildCount()) {
                        channelView = deviceDataLinearLayout.getChildAt(k);
                    } else {
                        channelView = mInflater.inflate(R.layout.function_cloudmonitor_measure_data_view, null);
                        deviceDataLinearLayout.addView(channelView);
                    }

                    TextView textView3 = (TextView)channelView.findViewById(R.id.DataChannelTextView);
                    textView3.setText(FenvaDorUtil.replaceIfTxt((String) channel.get("name"), null, ""));
                    TextView valueTextView = (TextView)channelView.findViewById(R.id.DataValueTextView);
                    String valueString = (String) channel.get("value");
                    if (valueString == null) valueString = "";
                    // Non-numeric values are shown as received, with no prefix.
                    BigDecimal value = AppUtil.getBigDecimal(valueString, (BigDecimal) null);
                    String si;
                    if (value == null) {
                        valueTextView.setText(valueString);
                        si = "";
                    } else {
                        si = "";
                        // String.valueOf lets either a Boolean or a String "true" match, while a
                        // missing value gives "null" and fails.
                        if(String.valueOf(channel.get("monitorAutoUnitPrefix")).equals("true")){
                            // The automatic prefix applies only outside [1, 1000). For example,
                            // 2500 gets a prefix from AppUtil.getSi and is rescaled, while 250
                            // stays as is with no prefix.
                            BigDecimal abs = value.abs();
                            if(abs.compareTo(new BigDecimal("1000"))>=0){
                                si = AppUtil.getSi(value);
                                value = CloudUtil.getCloudValueText(value,si);
                            }else if(abs.compareTo(new BigDecimal("1"))<0){
                                si = AppUtil.getSi(value);
                                value = CloudUtil.getCloudValueText(value,si);
                            }
                        }else {
                            si = (String) channel.get("monitorUnitPrefix");
                            if (si == null) si = "";
                            // Uses the channel's fixed prefix. The Greek mu is passed to the
                            // conversion as u, while the prefix shown keeps the mu.
                            value = CloudUtil.getCloudValueText(value, si.replace('\u03bc', 'u'));
                        }

                        // Only an explicit false fixes the number of decimals; for example,
                        // 3.14159 with monitorDecimalPoint 2 shows 3.14. s2i is given 0 as its
                        // fallback digit count.
                        if(String.valueOf(channel.get("monitorAutoDecimal")).equals("false")){
                            int decimal = FenvaDorUtil.s2i(String.valueOf(channel.get("monitorDecimalPoint")),0);
                            value = value.setScale(decimal, RoundingMode.HALF_UP);
                        }
                        valueTextView.setText(value.toPlainString());
                    }

                    String unit;
                    // A user unit overrides the product unit, and the chosen prefix is then put in
                    // front.
                    if (channel.get("userUnit") == null) {
                        unit = (String) channel.get("productUnit");
                    } else {
                        unit = (String) channel.get("userUnit");
                    }
                    if (unit == null) unit = "";
                    unit = si + unit;
                    ((TextView)channelView.findViewById(R.id.DataUnitTextView)).setText(unit);

                    // Alarm rows get bg_color_1 and all other rows the white color, so a reused
                    // view is always repainted.
                    if (String.valueOf(channel.get("inAlarm")).equals("true")) {
                        channelView.setBackgroundColor(ContextCompat.getColor(this, R.color.bg_color_1));
                    } else {
                        channelView.setBackgroundColor(ContextCompat.getColor(this, R.color.text_color_white));
                    }
                }
            }
        }
        findViewById(R.id.CloudGroupLinearLayout).setVisibility(View.VISIBLE);
    }

    //TaskCompleteListener
    @Override
    public void taskCompleted(Map<String,?> resultMap){
        // All asynchronous results arrive here and are routed by TASK_MODE.
        final String taskMode = (String)resultMap.get("TASK_MODE");
        if(debug>2){
            Log.v("HOGE","taskMode="+taskMode+"@"+this.getClass().getSimpleName());
        }
        if("CloudApiTask".equals(taskMode)){
            // MESSAGE carries the API path that was called, and RESULT the JSON reply text.
            String message = (String)resultMap.get("MESSAGE");
            String result = (String)resultMap.get("RESULT");
            if (!FenvaDorUtil.isNullOrNone(result)) {
                if(debug>2) Log.v("HOGE","message="+message);
                if(debug>2) Log.v("HOGE","result="+result);
                try {
                    Map resultObject = AppUtil.json2map(result);
                    if ("/user/session_url".equals(message)) {
                        if("OK".equals(resultObject.get("result"))) {
                            monitorSessionUrl = (String) resultObject.get("url");
                            if (!FenvaDorUtil.isNullOrNone(monitorSessionUrl)) {
                                findViewById(R.id.OpenBrowserButton).setEnabled(true);
                            }
                        }

                    } else if("/monitor".equals(message)){
                        if("OK".equals(resultObject.get("result"))) {
                            List measurementGroupList = (List) resultObject.get("measurementGroups");
                            if (measurementGroupList == null || measurementGroupList.size() == 0) {
                                findViewById(R.id.CloudGroupLinearLayout).setVisibility(View.GONE);
                                TextView groupName = ((TextView) findViewById(R.id.CloudGroupNameTextView));
                                groupName.setText("");
                            } else {
                                // Only the first group is shown.
                                Map measurementGroup = (Map) measurementGroupList.get(0);
                                initMeasurementGroupView(measurementGroup);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }else if("TASK_MODE_REACTION".equals(taskMode)) {
            // Each reaction event fetches the group status when the network is up, and its reply
            // returns here as /monitor.
            if(AppUtil.isNetWorkConnected(this)) {
                Map functionParam = new HashMap();
                CloudUtil.startApi(this, this, "/monitor", "measurementGroupId=" + monitorEntry.key, functionParam);
            }
        }else if("TASK_MODE_BLE_DATA_RECEIVED".equals(taskMode)){
            // RESULT maps management keys to raw readings.
            Map<String,String> dataMap = (Map)resultMap.get("RESULT");
            addData(dataMap);
        }else if("com.syverel.dpm.ble.ACTION_BLE_READ_REMOTE_RSSI".equals(taskMode)) {
            // RESULT holds the Bluetooth device and URI holds the RSSI as an Integer.
            String address = ((BluetoothDevice) resultMap.get("RESULT")).getAddress();
            int rssi = (Integer) resultMap.get("URI");
            if(debug>2) Log.v("HOGE", rssi + " @ " + address);
            BluetoothLeManager bluetoothLeManager = bleManager.getBluetoothLeManager(address);
            if (bluetoothLeManager != null) {
                for (int i = 0; i<deviceList.size(); i++) {
                    KeyValueEntry deviceEntry = deviceList.get(i);

                    Log.v("HOGE", "deviceEntry="+deviceEntry+" : "+deviceEntry.optionMap.get("address")+" : "+deviceEntry.optionMap.get("rf_strength"));
                    // Updates only the first entry with the matching key.
                    if(bluetoothLeManager.managementKey.equals(BluetoothLeManager.createManagementKey(deviceEntry.optionMap))) {
                        deviceEntry.optionMap.put("rf_strength", AppUtil.rssi2strength(rssi));
                        if(debug>2) Log.v("HOGE", "rf_strength=" + deviceEntry.optionMap.get("rf_strength"));
                        break;
                    }
                }
            }

        }else if("com.syverel.dpm.ble.ACTION_BLE_RESET".equals(taskMode)) {
            // Rebuilds the connection with the same steps as onCreate.
            bleManager = GennectCrossConnectionManager.getInstance(getApplicationContext(),this,deviceList);
            connectionDriver = new MeasureConnectionDriver(bleManager);
            connectionDriver.initBluetoothLeList(deviceList);
            connectionDriver.setCommand(":BLE:QMEAS?\r\n");
            bleManager.setGennectCrossConnectionDriver(connectionDriver);
        }else if("TASK_MODE_BACK_FROM_ACTION_BAR".equals(taskMode)){
            finish();
            overridePendingTransition( R.anim.in_from_left, R.anim.out_to_right );
        } else if ("DragLinearLayout.TASK_MODE".equals(taskMode)) {
            final Object obj = resultMap.get("RESULT");
            if (obj instanceof KeyValueEntry) {
                KeyValueEntry deviceEntry = (KeyValueEntry)obj;
                // Drag-layout events toggle the device's selected state with mode 0.
                setDeviceView((View) deviceEntry.optionMap.get("$VIEW"), deviceEntry, !deviceEntry.isSelected, 0);
            }
        }
    }

    /**
     * Reinstalls the driver when returning from another activity.
     */
    protected void onMyActivityResult(int requestCode, int resultCode, Intent data){
        if(debug>2) Log.v("HOGE","onActivityResult("+requestCode+" : "+resultCode+")");
        bleManager.setGennectCrossConnectionDriver(connectionDriver);
    }

    /**
     * A new session gets an empty general-type record, while an existing one loads its saved list.
     * In either case, a random UUID folder is assigned if none is set.
     */
    protected boolean initMeasurementData(){
        super.initMeasurementData();

        if (measurementData == null ) {
            measurementData = new MeasurementData();
            measurementData.setMeasurementDataManager(MeasurementDataManager.createMeasurementDataManager(this));
            dataType = "general";
        } else {
            List<KeyValueEntry> list = AppUtil.getDataList(getApplicationContext(),measurementData);
            if(list != null){
                saveDataList.addAll(list);
            }
        }
        if (FenvaDorUtil.isNullOrNone((String)measurementData.get("folder"))) {
            String folder = UUID.randomUUID().toString();
            measurementData.put("folder",folder);
        }

        // A failure here leaves deviceManager null.
        try{
            deviceManager = new DeviceManager(this.getApplicationContext());
        }catch(Exception e){
        }
        return true;
    }

    public void onBackPressed(){
        super.onBackPressed();
        overridePendingTransition( R.anim.in_from_left, R.anim.out_to_right );
    }

    protected int getContentViewResourceId(){
        return R.layout.function_cloudmonitor_measure;
    }

    /**
     * Reports that nothing was saved.
     */
    public boolean saveData() {
        return false;
    }

}
