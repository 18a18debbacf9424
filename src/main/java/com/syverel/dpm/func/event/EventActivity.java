/*
 * Shows the event-recording status of one BLE device passed in the intent and walks that device
 * through a chain of text queries. onCreate builds the device row and calls initBleManager, which
 * installs an EventRecordingConnectionDriver with ":BLE:EMEAS?" as its pending command. Results
 * come back to taskCompleted, which branches on TASK_MODE; for query replies TASK_MODE is the
 * command string itself. Each branch fills one status field and queues the next command, so count,
 * threshold, start time and stop count are asked for in turn. The start time is kept as a tag on
 * its view so the stop-count reply can become an absolute stop time in eventStopTime. Tapping the
 * action area queries ":BLE:EVT:STAT?", which can lead to stopping the event and then to the bulk
 * import screen.
 */
package com.syverel.dpm.func.event;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;
import com.syverel.dpm.ble.BluetoothLeManager;
import com.syverel.dpm.ble.GennectCrossConnectionDriver;
import com.syverel.dpm.ble.GennectCrossConnectionManager;
import com.syverel.dpm.dao.DeviceManager;
import com.jmedeisis.draglinearlayout.DragLinearLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventActivity extends AppCompatActivity implements TaskCompleteListener {
    /**
     * Verbose logging runs only when this is above 2, so the value 3 turns it on; the same level
     * is also handed to the driver.
     */
    private int debug = 3;
    /** 対象デバイス一覧 */
    List<KeyValueEntry> deviceList = new ArrayList<>();
    /** 対象デバイス */
    protected KeyValueEntry deviceEntry = null;
    /**
     * Built once in onCreate from the merged option map and used to pick this device's entry out
     * of every reply map in taskCompleted; it stays null if building it throws.
     */
    private String deviceManagementKey = null;

    /** 動的レイアウト構築用 */
    protected LayoutInflater mInflater;

    /** BLE Device manager */
    protected DeviceManager deviceManager = null;
    /** BLE Managerのエイリアス */
    protected GennectCrossConnectionManager bleManager;

    /* イベントストップ指定時刻  */
    private long eventStopTime = 0;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.function_event_recording);
        mInflater = LayoutInflater.from(this);

        Intent intent = getIntent();
        // With no intent there is no device to show, so the screen closes with the slide-back
        // animation.
        if(intent == null) {
            finish();
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            return;
        }

        String optionTitle = null;
        // The action bar title is only set when the caller marked itself as the status-with-action
        // referrer; otherwise null is passed.
        if ("EVENT_VIEW_STATUS_WITH_ACTION".equals(intent
                .getStringExtra("EXTRA_REFERRER"))) {
            optionTitle = getString(R.string.home_function_event);
        }

        View customView = AppUtil.initActionBar(this, optionTitle, this).getCustomView();
        View actionBarBackImageView = customView.findViewById(R.id.ActionBarBackImageView);
        actionBarBackImageView.setVisibility(View.VISIBLE);


        try {
            // A failure here is ignored on purpose so the screen still opens.
            deviceManager = new DeviceManager(getApplicationContext());
        } catch (Exception e) {
            // 発生した場合でも処理は継続させる
        }

        // デバイスエントリを取得する
        deviceEntry = (KeyValueEntry) intent
                .getParcelableExtra("EXTRA_ENTRY");

        if (deviceEntry != null) {
            // Key/value pairs held in optionText are merged into optionMap first, so "model" and
            // the management key are read from the combined map.
            try {
                // 取得済みentryオブジェクトのoptionTextにキーとペアがあれば使う
                deviceEntry.optionMap.putAll(AppUtil
                        .text2map(deviceEntry.optionText));

                deviceManagementKey = BluetoothLeManager.createManagementKey(deviceEntry.optionMap);
            } catch (Exception e2) {
            }
        }

        // Scroll
        final ScrollView scrollView = (ScrollView) findViewById(R.id.FunctionScrollView);
        // The entry is checked only after the parse attempt; without one, nothing below can run,
        // so the screen closes.
        if (deviceEntry == null) {
            finish();
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            return;
        }

        String deviceModel = (String) deviceEntry.optionMap.get("model");
        // The device is listed only if its upper-cased model supports "function_comparator";
        // otherwise deviceList stays empty, no row is built and the BLE manager gets an empty
        // list.
        if (deviceManager.isSupportFunction(deviceModel.toUpperCase(), "function_comparator")) {
            deviceList.add(deviceEntry);
        }

        // Must run after deviceList is filled, because both the manager and the driver take that
        // list.
        initBleManager();

        // タイトルは編集不可にしておく
        EditText dataTitleEditText = (EditText) findViewById(R.id.DataTitleEditText);
        // The title cannot be typed in directly; it changes only through a
        // TASK_MODE_EDIT_TEXT_COMPLETED result whose URI is "data_title".
        dataTitleEditText.setClickable(false);
        dataTitleEditText.setFocusable(false);
        dataTitleEditText.setLongClickable(false);

        // Drag and Drop初期化
        final DragLinearLayout deviceDragLinearLayout = (DragLinearLayout) findViewById(R.id.DeviceDragLinearLayout);
        // Reordering is switched off because at most one device row exists here.
        deviceDragLinearLayout.setDragEnabled(false);

        // Layoutの構築
        View deviceView = null;

        // この時点ではデバイスは1個だけ
        for (int i = 0; i < deviceList.size(); i++) {
            // デバイスリストのエントリを取得
            KeyValueEntry deviceEntry = deviceList.get(i);

            // The inflated row is stored under "$VIEW" in the entry's option map, which is where
            // initDeviceView looks it up.
            deviceView = mInflater.inflate(
                    R.layout.function_device_view, null);
            deviceEntry.optionMap.put("$VIEW", deviceView);

            // メニュー表示は非表示
            View groupImageView = deviceView.findViewById(R.id.GroupImageView);
            // The group menu icon is hidden on this screen.
            groupImageView.setVisibility(View.GONE);

            TextView tv = (TextView) deviceView
                    .findViewById(R.id.DeviceTitleTextView);
            tv.setText(deviceEntry.value);

            // デバイス画像等初期化
            initDeviceView(deviceEntry);

            // Linear Layoutに追加
            deviceDragLinearLayout.addView(deviceView,
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
            deviceDragLinearLayout.setViewDraggable(deviceView, deviceView);
        }

        if(debug > 2) {
            Log.v("HOGE", "scrollView=" + scrollView);
        }
        // The drag layout is told which scroll view contains it.
        deviceDragLinearLayout.setContainerScrollView(scrollView);

        deviceDragLinearLayout.setTag("MENU LIST");
        View eventActionLinearLayout = findViewById(R.id.EventActionLinearLayout);
        eventActionLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickActionButton();
            }
        });
    }

    /**
     * Only queues the status query; the reply is handled in the ":BLE:EVT:STAT?" branch of
     * taskCompleted. It is also called automatically once the computed stop time has passed.
     */
    protected void onClickActionButton() {
        bleManager.getDriver().setCommand(":BLE:EVT:STAT?\r\n");
    }

    /** イベント停止完了時 */
    protected void onEventStopCompleted() {
        // Asks whether to import the recorded data. OK opens the bulk import screen for this
        // device with the title text; cancel returns to device selection. Both paths finish this
        // screen.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.common_confirm);
        builder.setMessage(R.string.function_event_confirm_dialog_import_message);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    EditText dataTitleEditText = (EditText) findViewById(R.id.DataTitleEditText);
                    // 取込画面を起動
                    Intent startIntent = new Intent(EventActivity.this, EventBulkImportActivity.class);
                    // optionText is rebuilt from the current optionMap before the entry goes into
                    // the intent, so the text form carries the map as updated on this screen.
                    deviceEntry.optionText = AppUtil.map2text(AppUtil.getJsonWrapMap(deviceEntry.optionMap));

                    startIntent.putExtra("EXTRA_ENTRY", deviceEntry);
                    startIntent.putExtra("EXTRA_TEXT", dataTitleEditText.getText().toString());
                    startActivity(startIntent);

                    finish();
                    overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel goes back to device selection rather than to the previous screen.
                Intent selectIntent = new Intent(EventActivity.this, EventSelectDeviceActivity.class);
                startActivity(selectIntent);
                finish();
            }
        });

        builder.show();
    }

    // ////////////////////////////////////////////
    // デバイスの電波強度と電池残量の表示を更新する
    // ////////////////////////////////////////////
    protected void initDeviceView(KeyValueEntry keyValueEntry) {
        // Reads the row stored under "$VIEW", so this must only be called after the view has been
        // put in the map, as onCreate does.
        View deviceView = (View) keyValueEntry
                .optionMap.get("$VIEW");

        // RF Powerレベル設定
        ImageView signalStrengthImageView = (ImageView) deviceView
                .findViewById(R.id.DeviceSignalStrengthImageView);
        // The signal icon is chosen from the "rf_strength" string, with rf_strength_4 passed as
        // the second argument.
        int signalStrengthResourceId = AppUtil
                .getSignalStrengthResourceId(
                        (String) keyValueEntry.optionMap
                                .get("rf_strength"),
                        R.drawable.rf_strength_4);
        signalStrengthImageView
                .setImageResource(signalStrengthResourceId);

        // バッテリー残量レベル設定
        ImageView batteryStrengthImageView = (ImageView) deviceView
                .findViewById(R.id.DeviceBatteryStrengthImageView);
        // The battery icon is chosen from the "battery_level" string in the same map.
        int imageResourceId = AppUtil
                .getBatteryStrengthResourceId((String) keyValueEntry.optionMap
                        .get("battery_level"));
        batteryStrengthImageView.setImageResource(imageResourceId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.function_event_recording, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home item closes the screen with the same slide-back animation as the
        // back key.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Does nothing if the view id is not found in this layout.
     */
    private void setTextViewText(final int resourceId,
                                 String text) {
        TextView textView = (TextView) findViewById(resourceId);
        if (textView != null) {
            textView.setText(text);
        }
    }

    /**
     * Returns the trimmed text, or null if the view is missing; taskCompleted tests the result
     * with isNullOrNone to decide which query is still needed.
     */
    private String getTextViewText(final int resourceId) {
        TextView textView = (TextView) findViewById(resourceId);
        String text = null;
        if (textView != null) {
            text = textView.getText().toString();
            text = text.trim();
        }
        return text;
    }

    /**
     * For each listed device, takes its entry out of the reply map by management key and hands the
     * reply text, a parameter map and this listener to AppUtil.initDeviceEntry.
     */
    private void addData(Map responseObject) {
        // この時点ではデバイスは1個だけ
        for (int i = 0; i < deviceList.size(); i++) {
            // デバイスリストのエントリを取得
            KeyValueEntry deviceEntry = deviceList.get(i);

            // The unit is picked by cycling through AppUtil.UNIT by index; for example, if UNIT
            // had 3 entries, the device at index 4 would use UNIT[1].
            Map paramMap = new HashMap();
            // n個目
            paramMap.put("INDEX", String.valueOf(i));
            // 単位はこの時点で固定
            paramMap.put("unit", AppUtil.UNIT[i % AppUtil.UNIT.length]);

            // チェックボックス初期化
            paramMap.put("DataCheckBox<Boolean>", false);
            // The data checkbox starts unchecked and hidden.
            paramMap.put("DataCheckBox<Visibility>", View.GONE);

            String managementKey = BluetoothLeManager.createManagementKey(deviceEntry.optionMap);
            KeyValueEntry resultEntry = (KeyValueEntry) responseObject
                    .get(managementKey);

            AppUtil.initDeviceEntry(mInflater, deviceManager, deviceEntry, resultEntry.optionText, paramMap, this);

            String[] meta = (String[]) deviceEntry.optionMap.get("$META");
            Log.v("HOGE", "meta=" + Arrays.toString(meta));
            // Only a "$META" array with at least 7 items fills the count, using item 6; otherwise
            // the count stays blank and the next reply handler asks for ":BLE:EMEAS?" again.
            if (meta != null && meta.length >= 7) {
                setTextViewText(R.id.EventCountTextView, meta[6]);
            }
        }
    }

    /**
     * タスク完了時に呼び出されるコールバック処理。
     *
     * @param returnMap タスク実行結果
     */
    @Override
    public void taskCompleted(Map<String, ?> returnMap) {
        // 画面が遷移中の場合には何もしない
        if (isFinishing()) {
            // Returning here keeps a closing screen from touching views or queuing more commands.
            return;
        }

        // 返却されたデータから処理クラスを特定する
        String taskMode = (String) returnMap.get("TASK_MODE");
        // TASK_MODE is either a named mode or the exact command string, CR LF included, that
        // produced the reply.
        if (debug > 2) {
            Log.v("HOGE", "taskMode=" + taskMode + " @ "
                    + getClass().getSimpleName());
        }
        if ("TASK_MODE_EDIT_TEXT_COMPLETED".equals(taskMode)) {
            final String uri = (String) returnMap.get("URI");

            String textCharSequence = (String) returnMap.get("RESULT");
            if (textCharSequence == null) {
                textCharSequence = "";
            }

            // Only the "data_title" URI is handled; a null result has already become an empty
            // string.
            if ("data_title".equals(uri)) {
                EditText textView = (EditText) findViewById(R.id.DataTitleEditText);
                textView.setText(textCharSequence);
            }
        } else if ("TASK_MODE_BACK_FROM_ACTION_BAR"
                .equals(taskMode)) {
            // 開始画面に戻る
            Intent selectIntent = new Intent(this,
                    EventSelectDeviceActivity.class);
            // Backing out from the action bar returns to device selection instead of the previous
            // screen.
            startActivity(selectIntent);

            finish();
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        } else if ("TASK_MODE_BLE_DATA_RECEIVED".equals(taskMode)) {
            // After the data is applied, the first blank field decides the next command, in the
            // order count, threshold, start, stop. The THRESH, STARTTIME and STOPCOUNT branches
            // then chain forward themselves.
            @SuppressWarnings("unchecked")
            Map<String, KeyValueEntry> responseObject = (Map<String, KeyValueEntry>) returnMap
                    .get("RESULT");
            addData(responseObject);

            // 測定値カウント数を取得開始
            if(FenvaDorUtil.isNullOrNone(getTextViewText(R.id.EventCountTextView))) {
                // The count is still blank, so the measurement query is repeated.
                bleManager.getDriver().setCommand(":BLE:EMEAS?\r\n");
            // 閾値を取得
            } else if (FenvaDorUtil.isNullOrNone(getTextViewText(R.id.EventThresholdTextView))) {
                // Threshold not yet known.
                bleManager.getDriver().setCommand(":BLE:EVT:THRESH?\r\n");
                // 開始日時
            } else if (FenvaDorUtil.isNullOrNone(getTextViewText(R.id.EventStartTextView))) {
                bleManager.getDriver().setCommand(":BLE:EVT:STARTTIME?\r\n");
            // 停止時刻
            } else if (FenvaDorUtil.isNullOrNone(getTextViewText(R.id.EventStopTextView))) {
                bleManager.getDriver().setCommand(":BLE:EVT:STOPCOUNT?\r\n");
            } else if (eventStopTime != 0 && eventStopTime < System.currentTimeMillis()) {
                // When every field is filled and the stop time has passed, the time is set to
                // Long.MAX_VALUE. The check cannot pass again, so the automatic status query runs
                // only once, and the stop dialog then skips sending ":BLE:EVT:STOP". For example,
                // with a stop time of 10:00 and a reply at 10:00:05, the flag is set and the
                // status is queried.
                eventStopTime = Long.MAX_VALUE;
                onClickActionButton();
            }
        } else if (":BLE:EVT:THRESH?\r\n".equals(taskMode)) {
            // The threshold reply is split on commas; a reply that is not an error needs at least
            // four fields.
            @SuppressWarnings("unchecked")
            Map<String, KeyValueEntry> responseObject = (Map<String, KeyValueEntry>) returnMap
                    .get("RESULT");
            Log.v("HOGE", "resultMap=" + responseObject);
            KeyValueEntry resultEntry = responseObject
                    .get(deviceManagementKey);
            Log.v("HOGE", "resultEntry.optionText=["
                    + resultEntry.optionText + "]");
            // Fields are shown as field3 + field0 + " " + field1 + field2, so "A,B,C,D" displays
            // as "DA BC".
            String[] resultTable = FenvaDorUtil.getStrings(resultEntry.optionText.trim(), ",");

            StringBuilder builder = new StringBuilder();
            // An error reply is shown as the trimmed raw text.
            if (resultTable[0].startsWith("ERR")) {
                builder.append(resultEntry.optionText.trim());
            } else {
                builder.append(resultTable[3]);
                builder.append(resultTable[0]);
                builder.append(" ");
                builder.append(resultTable[1]);
                builder.append(resultTable[2]);
            }
            setTextViewText(R.id.EventThresholdTextView, builder.toString());

            // 次の問い合わせ
            bleManager.getDriver().setCommand(":BLE:EVT:STARTTIME?\r\n");
        } else if (":BLE:EVT:STARTTIME?\r\n".equals(taskMode)) {
            // The start-time reply is either an error text or a yyyyMMddHHmmss stamp.
            @SuppressWarnings("unchecked")
            Map<String, KeyValueEntry> responseObject = (Map<String, KeyValueEntry>) returnMap
                    .get("RESULT");
            Log.v("HOGE", "resultMap=" + responseObject);
            KeyValueEntry resultEntry = responseObject
                    .get(deviceManagementKey);
            Log.v("HOGE", "resultEntry.optionText=["
                    + resultEntry.optionText + "]");

            StringBuilder builder = new StringBuilder();
            if (resultEntry.optionText.startsWith("ERR")) {
                builder.append(resultEntry.optionText.trim());
            } else {
                // yyyyMMddHHmmss
                try {
                    // The stamp is turned into epoch milliseconds and then into the app's display
                    // format.
                    long timeInMillis = FenvaDorUtil.getDateTime(resultEntry.optionText.trim(), "yyyyMMddHHmmss");
                    String startDate = AppUtil.getDateTime(timeInMillis);

                    // Everything from the last ':' on is dropped, so a time shown as "HH:mm:ss"
                    // becomes "HH:mm". A string with no colon makes substring throw, and the catch
                    // below shows the raw text.
                    builder.append(startDate.substring(0, startDate.lastIndexOf(":")));

                    // The millisecond value is kept on the view so the stop-count branch can add
                    // its offset to it.
                    findViewById(R.id.EventStartTextView).setTag(timeInMillis);
                } catch (Exception e) {
                    // On parse failure the raw text is shown and no tag is set.
                    builder.append(resultEntry.optionText.trim());
                }
            }
            setTextViewText(R.id.EventStartTextView, builder.toString());

            // 次の問い合わせ
            bleManager.getDriver().setCommand(":BLE:EVT:STOPCOUNT?\r\n");
        } else if (":BLE:EVT:STOPCOUNT?\r\n".equals(taskMode)) {
            // The stop-count reply is a number of seconds counted from the start time.
            @SuppressWarnings("unchecked")
            Map<String, KeyValueEntry> responseObject = (Map<String, KeyValueEntry>) returnMap
                    .get("RESULT");
            Log.v("HOGE", "resultMap=" + responseObject);
            KeyValueEntry resultEntry = responseObject
                    .get(deviceManagementKey);
            Log.v("HOGE", "resultEntry.optionText=["
                    + resultEntry.optionText + "]");

            StringBuilder builder = new StringBuilder();
            if (resultEntry.optionText.startsWith("ERR")) {
                builder.append(resultEntry.optionText.trim());
            } else {
                try {
                    // A non-numeric reply throws here and is shown as raw text.
                    int second = Integer.parseInt(resultEntry.optionText.trim());

                    // If the start time never parsed, the tag is null and only the relative offset
                    // is shown.
                    Long startTimeInMillis = (Long) findViewById(R.id.EventStartTextView).getTag();
                    if (startTimeInMillis == null) {
                        // For example, a reply of "3600" shows as "+3600", and eventStopTime stays
                        // 0, so the automatic stop check never fires.
                        builder.append("+");
                        builder.append(resultEntry.optionText.trim());
                    } else {
                        // With a start tag T, a reply of "3600" gives a stop time of T plus one
                        // hour.
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(startTimeInMillis);
                        calendar.add(Calendar.SECOND, second);

                        // This value is what the TASK_MODE_BLE_DATA_RECEIVED branch compares with
                        // the current time.
                        eventStopTime = calendar.getTimeInMillis();

                        String stopDate = AppUtil.getDateTime(calendar.getTime());
                        builder.append(stopDate.substring(0, stopDate.lastIndexOf(":")));
                    }
                } catch (Exception e) {
                    builder.append(resultEntry.optionText.trim());
                }
            }
            setTextViewText(R.id.EventStopTextView, builder.toString());
            // 次の問い合わせ(終了時刻が分かってから)
            bleManager.getDriver().setCommand(":BLE:EMEAS?\r\n");
         } else if (":BLE:EVT:STOP\r\n".equals(taskMode)) {
            // Reply to the explicit stop command sent from the finish dialog.
            @SuppressWarnings("unchecked")
            Map<String, KeyValueEntry> responseObject = (Map<String, KeyValueEntry>) returnMap
                    .get("RESULT");
            Log.v("HOGE", "resultMap=" + responseObject);
            KeyValueEntry resultEntry = responseObject
                    .get(deviceManagementKey);
            Log.v("HOGE", "resultEntry.optionText=["
                    + resultEntry.optionText + "]");
            // Only an exact "OK" after trimming counts as stopped and leads to the import prompt.
            if ("OK".equals(resultEntry.optionText.trim())) {
                onEventStopCompleted();
            } else {
                // Any other reply is shown in the count field, which makes it non-blank, and
                // polling goes on.
                setTextViewText(R.id.EventCountTextView, resultEntry.optionText.trim());
                // 次の問い合わせ
                bleManager.getDriver().setCommand(":BLE:EMEAS?\r\n");
            }
        } else if ("com.syverel.dpm.ble.ACTION_BLE_READ_REMOTE_RSSI".equals(taskMode)) {
            // RSSI
            BluetoothDevice bluetoothDevice = (BluetoothDevice) returnMap
                    .get("RESULT");

            // For this mode RESULT holds the Bluetooth device and URI holds the RSSI as an
            // Integer.
            String address = bluetoothDevice.getAddress();
            // Unboxing here requires URI to be present.
            int rssi = (Integer) returnMap.get("URI");

            if (debug > 2) {
                Log.v("HOGE", rssi + " @ " + address);
            }

            // 登録されているエントリを検索
            BluetoothLeManager gennectManager = bleManager
                    .getBluetoothLeManager(address);

            // 該当するマネージャが無い場合は、特に処理を実行しない
            if (gennectManager == null) {
                // An address with no registered manager is ignored.
                return;
            }

            // The loop variable shadows the field of the same name; only the first entry whose key
            // matches the manager's is updated.
            for (int i = 0; i < deviceList.size(); i++) {
                KeyValueEntry deviceEntry = deviceList.get(i);

                String deviceManagementKey = BluetoothLeManager.createManagementKey(deviceEntry.optionMap);

                if (gennectManager.managementKey.equals(deviceManagementKey)) {
                    // rf_strengthを更新
                    deviceEntry.optionMap.put("rf_strength", AppUtil.rssi2strength(rssi));

                    if (debug > 2) {
                        Log.v("HOGE",
                                "rf_strength=" + deviceEntry.optionMap.get("rf_strength"));
                    }
                    break;
                }
            }
        } else if ("com.syverel.dpm.ble.ACTION_BLE_RESET".equals(taskMode)) {
            // After a BLE reset the manager and driver are built again, which restarts the query
            // chain from ":BLE:EMEAS?".
            initBleManager();
        } else if (":BLE:EVT:STAT?\r\n".equals(taskMode)) {
            // A status of "3" offers to finish the event; any other status disables the action
            // area. In both cases polling goes on with ":BLE:EMEAS?".
            @SuppressWarnings("unchecked")
            Map<String, KeyValueEntry> responseObject = (Map<String, KeyValueEntry>) returnMap
                    .get("RESULT");
            Log.v("HOGE", "resultMap=" + responseObject);
            KeyValueEntry resultEntry = responseObject
                    .get(deviceManagementKey);
            if ("3".equals(resultEntry.optionText.trim())) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.common_confirm);
                builder.setMessage(R.string.function_event_confirm_dialog_finish_message);

                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Long.MAX_VALUE means the stop time has already passed, so the import
                        // prompt opens without sending the stop command; otherwise the reply to
                        // ":BLE:EVT:STOP" decides.
                        if (eventStopTime == Long.MAX_VALUE) {
                            onEventStopCompleted();
                        } else {
                            bleManager.getDriver().setCommand(":BLE:EVT:STOP\r\n");
                        }
                    }
                });

                // Cancel only closes the dialog, leaving the event running.
                builder.setNegativeButton(android.R.string.cancel, null);

                builder.show();
            } else {
                // The action area stays disabled until the screen is opened again.
                findViewById(R.id.EventActionLinearLayout).setEnabled(false);
            }
            // 次の問い合わせ
            bleManager.getDriver().setCommand(":BLE:EMEAS?\r\n");
        }


    }

    /**
     * Gets the shared connection manager for this screen and device list, then builds a new driver
     * for it.
     */
    public void initBleManager() {
        // BLEManagerを初期化
        bleManager = GennectCrossConnectionManager.getInstance(
                getApplicationContext(), this, deviceList);

        // The driver's device list and first command are set before it is installed in the
        // manager.
        GennectCrossConnectionDriver driver = new EventRecordingConnectionDriver(bleManager);
        driver.setDebug(debug);

        driver.initBluetoothLeList(deviceList);
        driver.setCommand(":BLE:EMEAS?\r\n");
        bleManager.setGennectCrossConnectionDriver(driver);

        // Sets the command interval to EventUtil.EVENT_COMMAND_INTERVAL.
        bleManager.setCommandInterval(EventUtil.EVENT_COMMAND_INTERVAL);
    }

    @Override
    public void onBackPressed() {
        // The back key keeps the same slide-back animation as the other exits.
        super.onBackPressed();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }
}
