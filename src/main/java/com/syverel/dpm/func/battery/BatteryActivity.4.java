package com.syverel.dpm.func.battery;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.MeasurementDataEditor;
import com.syverel.dpm.R;
import com.syverel.dpm.ble.GennectCrossConnectionManager;
import com.syverel.dpm.dao.MeasurementData;
import com.syverel.dpm.db.AppDBConnection;
import com.syverel.dpm.db.MeasurementDataManager;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class BatteryActivity extends BatteryViewerActivity implements MeasurementDataEditor {

    /**
     * This pattern must stay identical to the one parsed in showTimeSettingsCompletedDialog,
     * because that dialog re-reads the text that was sent to the device.
     */
    public static final SimpleDateFormat TIME_FORMATTER = new SimpleDateFormat("yyyy,MM,dd,HH,mm,ss",
            Locale.getDefault());
    protected GennectCrossConnectionManager bleManager;
    private int debug = 3;
    protected KeyValueEntry deviceEntry = null;
    protected boolean isFormerModel = true;
    protected int viewStatus = 0;
    protected View batteryGuideLinearLayout = null;
    protected View batteryActionLinearLayout = null;
    protected ImageView batteryActionImageView = null;
    protected TextView batteryActionTextView = null;
    protected ImageView deviceSignalStrengthImageView = null;
    protected Location location = null;
    protected String unitNames = "";
    /**
     * Stays at -1 until a clear-profile dialog is confirmed.
     */
    private int exportProfileCount = -1;
    private List<String> exportProfileList = new ArrayList<>();
    private String memClearProfileType = "";

    /**
     * A click forwards the fixed tag to onMenuSelected. The view for itemId must exist in the
     * current layout.
     */
    protected void initFooterMenu(int itemId, final String menuTag) {
        View item = findViewById(itemId);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onMenuSelected(menuTag);
            }
        });
    }

    /**
     * Records the new status, then redraws the footer icons and sections to match. In status 0
     * only maintenance and settings look enabled. Status 1 shows the device with a start button.
     * Status 2 shows a stop button and disables maintenance and settings. Status 3 greys out all
     * four. Statuses 1 and 2 read deviceEntry and the battery action views, so those must be set
     * before calling. This method only removes click listeners and never attaches them.
     */
    protected void initViewStatus(int status) {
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
            // The record icon and label look enabled only once dataList holds at least one entry.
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

            findViewById(R.id.FunctionBatteryMeasureFrameLayout).setOnClickListener(null);
            findViewById(R.id.FunctionBatteryRecordDataFrameLayout).setOnClickListener(null);
            findViewById(R.id.FunctionBatteryMaintenanceFrameLayout).setOnClickListener(null);
            findViewById(R.id.FunctionBatterySettingsFrameLayout).setOnClickListener(null);
        }

        // Forces onPrepareOptionsMenu to run again so the menu items follow the new viewStatus.
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.function_battery, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // With debug at 3, this logs on every menu preparation.
        if (debug > 2) {
            Log.v("HOGE", "onPrepareOptionsMenu(" + menu + ")");
        }

        super.onPrepareOptionsMenu(menu);

        // The recording item is shown only in status 2 and the offline item only in status 0. Any
        // other status leaves both items as inflated.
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

        // Always returns true so the menu is displayed.
        return true;
    }

    private void showTimeSettingsConfirmDialog() {
        new AlertDialog.Builder(this)
            .setTitle(R.string.function_battery_maintenance_time_confirm_dialog_title)
            .setMessage(R.string.function_battery_maintenance_time_confirm_dialog_message)
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The reply text is cut with substring(6), which relies on ":TIME " being
                    // exactly six characters, so the completed dialog gets only the formatted time
                    // plus the trailing "\r\n". Changing the prefix shifts what is parsed there.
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
        String date = "";
        String time = "";
        // Any parse or format failure is swallowed, and the dialog is still shown with empty date
        // and time.
        try {
            String dateFormat = getResources().getString(R.string.date_format);
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(FenvaDorUtil.getDateTime(messageText, "yyyy,MM,dd,HH,mm,ss"));

            date = FenvaDorUtil.format(dateFormat, c.getTime());
            time = FenvaDorUtil.format("HH:mm:ss", c.getTime());
        } catch (Exception ignored) {
        }

        new AlertDialog.Builder(this)
            .setMessage(getResources().getString(R.string.function_battery_maintenance_time_completed_dialog_message, date, time))
            .setPositiveButton(android.R.string.yes, null)
            .show();
    }

    private void showMemoryListSaveConfirmDialog(final String type) {
        new AlertDialog.Builder(this)
                .setMessage(getResources().getString(R.string.function_battery_maintenance_memory_import_completed_dialog_message, unitNames))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if ("memories_data_import".equals(type)) {
                            openDataListActivity();
                        } else if ("memories_data_import_then_clear_profile".equals(type)) {
                            // The profile type is stored before the clear command goes out.
                            memClearProfileType = "profile_delete_all";
                            bleManager.getDriver().setCommand(":MEM:CLEAR:PROFILE ALL\r\n");
                        } else if ("memories_data_import_then_mem_clear_range".equals(type)) {
                        }
                    }
                })
                .show();
    }

    /**
     * Only these three types produce a dialog; any other type returns without showing anything.
     * Both clear types share one message.
     */
    private void showClearProfileAllConfirmDialog(final String type) {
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
                        // The count is taken from exportProfileList when the button is pressed.
                        // With zero entries a measurement query is sent instead of a table
                        // transfer. With three entries the command is ":PROFILE:TABLE:TRANS 3\r\n"
                        // and the progress dialog opens.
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

    /**
     * Both counters live on the activity instance and keep counting across calls, so consecutive
     * dummy results get consecutive memory numbers.
     */
    char memoryName = 'A';
    private int num = 1;
    @Override
    public String getMeasurementDummyResult() {
        StringBuilder data = new StringBuilder();

        // The bound is binary 1 followed by ten zeros, which is 1024. The status is written in
        // hex, so 1023 becomes "3ff".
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

        // Two decimal places come from an integer draw; 537 becomes 5.37.
        float value_r = FenvaDorUtil.nextInt(1000) / 100.0F;
        data.append("[").append(value_r).append(",m,\u03a9,0,0,,3m\u03a9]");
        float value_dcV = FenvaDorUtil.nextInt(1000) / 100.0F;
        data.append("[").append(value_dcV).append(",,V,0,0,,6V]");

        // One decimal place; 42 becomes 4.2.
        float value_tem = FenvaDorUtil.nextInt(100) / 10.0F;
        data.append("[").append(value_tem).append(",,\u2103,0,0,,]");

        // Pads the memory number to three digits: 7 gives "007" and 42 gives "042". Memory numbers
        // stay at 500 or below, so the pad count never goes negative.
        String memory = FenvaDorUtil.getRepeatText("0", 3 - String.valueOf(num).length(), false) + num;
        data.append("[").append(memoryName).append(".").append(memory).append(",,,,,MEMO.No,]");
        num++;

        String date = AppUtil.getDateTime(Calendar.getInstance().getTime());
        // Takes the first ten characters as the date and everything after index 10 as the time.
        // This depends on the layout returned by AppUtil.getDateTime.
        String date_str = date.substring(0, 10);
        String date_time = date.substring(11);

        data.append("[").append(date_str).append(",,,,,,]");
        data.append("[").append(date_time).append(",,,,,,]");

        String judge = AppUtil.C_JUDGE[FenvaDorUtil.nextInt(AppUtil.C_JUDGE.length)];
        data.append("[").append(judge).append(",,,,,,]");

        // An "OFF" judgement fills the remaining four fields with empty values instead of measured
        // ones.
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
        // A measurement that already has an id returns null without inserting anything. Callers
        // can therefore tell null (already saved), "" (database failure) and a row id string (new
        // row) apart.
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
            // With no location fix the gps field is stored as an empty string rather than left
            // out.
            values.put("gps", "");
        } else {
            StringBuilder gps_buffer = new StringBuilder();
            // Tab-separated latitude and longitude, followed by two fixed zeros.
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

        models[0] = (String) this.deviceEntry.optionMap.get("model");
        nos[0] = (String) this.deviceEntry.optionMap.get("serial");
        probes[0] = (String) this.deviceEntry.optionMap.get("instrument");
        // With no instrument name the name becomes model and serial joined by "#"; model "X" and
        // serial "123" give "X#123".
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

        try {
            AppDBConnection connection = AppDBConnection.createAppDBConnection(this);
            MeasurementDataManager measurementDataManager = connection.getMeasurementDataManager();

            // The new row is read back twice, so uploadList and this.measurementData hold separate
            // objects for the same row.
            long dataRowId = connection.insertMeasurementData(new MeasurementData(measurementDataManager, values));
            MeasurementData measurementData = connection.getMeasurementData(String.valueOf(dataRowId), true);
            uploadList.add(measurementData);
            this.measurementData = connection.getMeasurementData(String.valueOf(dataRowId), true);
            connection.close();
            return String.valueOf(dataRowId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Every row created by createMeasureData is appended here, and nothing in this class removes
     * entries.
     */
    List<MeasurementData> uploadList = new ArrayList<>();

}
