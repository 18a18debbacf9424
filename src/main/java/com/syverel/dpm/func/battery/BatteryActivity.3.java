package com.syverel.dpm.func.battery;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.DataListActivity;
import com.syverel.dpm.MeasurementDataEditor;
import com.syverel.dpm.R;
import com.syverel.dpm.ble.GennectCrossConnectionManager;
import com.syverel.dpm.cloud.CloudUploadConfirmDialogFragment;
import com.syverel.dpm.cloud.CloudUtil;
import com.syverel.dpm.dao.MeasurementData;
import com.syverel.dpm.db.MeasurementDataManager;
import com.syverel.dpm.fragment.SelectorDialogFragment;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Battery measurement screen. viewStatus 2 means measuring and 3 means guide measurement. When it
 * is 0, the offline menu lists are used and the start buttons are not shown.
 */
public class BatteryActivity extends BatteryViewerActivity implements MeasurementDataEditor
{
    // デバッグ用
    private int debug = 3;

    private FirebaseAnalytics mFirebaseAnalytics;

    ////////////////////////////////////////////////////////////////////////////////
    // デバイス接続情報

    public String app_uuid = "";

    // デバイス

    protected KeyValueEntry deviceEntry = null;

    /**
     * When true, the "profile" entry is removed from the maintenance menu.
     */
    protected boolean isFormerModel = true;

    /**
     * Holds 1, 2 or 3 as handled by setGuideStatus.
     */
    protected int guideStatus = 1;

    /**
     * Set true only after a guide stop has both saved the data and logged the event.
     */
    private boolean GuideUploadFlag = false;

    ////////////////////////////////////////////////////////////////////////////////
    // BLE接続マネージャー
    protected GennectCrossConnectionManager bleManager;

    ////////////////////////////////////////////////////////////////////////////////
    // BLE設定・UI状態

    // 展開ボタン
    protected ImageButton expandImageButton = null;

    ////////////////////////////////////////////////////////////////////////////////
    // 測定状態・測定データ一覧表示

    protected int viewStatus = 0;

    // ViewSwitcher
    protected ViewSwitcher batteryViewSwitcher = null;

    /// [ガイド測定]

    // ガイド測定 開始ボタン
    protected View batteryGuideActionLinearLayout = null;
    // ガイド測定
    protected View batteryGuideLinearLayout = null;

    // 測定ボタン
    protected View batteryActionLinearLayout = null;
    // 測定ボタンの文言
    protected TextView batteryActionTextView = null;

    // 単位名
    private String unitName = null;
    // プロファイル 次の電池番号
    protected TextView batteryNextBatteryNumberTextView = null;

    // プロファイル
    protected TextView batteryProfileLocationInfoTextView = null;
    protected TextView batteryProfileDeviceInfoTextView = null;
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

    // メモリ単位一覧
    private List<String> memUnitList = new ArrayList<>();
    // メモリチェック種別
    private String memCheckType = "";

    ////////////////////////////////////////////////////////////////////////////////
    // その他

    private String stopType = "";

    /**
     * Holds "profile_import" once a profile import has been started from the menu.
     */
    private String profileTableCheckType = "";

    //閉じる判定
    private boolean isClosing = false;

    /////////////////////////////////////////////////////////////////////////////////////////

    // ガイド実行中コマンド受領確認
    protected void startCheckGuide()
    {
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

                // Polling continues only while the driver's current command is
                // ":GUIDE:IN:PROGRESS". Once any other command is set, such as ":GUIDE:STOP" in
                // stopGuide, the chain ends at its next tick without sending anything.
                if (!":GUIDE:IN:PROGRESS".equals(bleManager.getDriver().getCommand()))
                {
                    return;
                }

                bleManager.getDriver().sendCommand(":GUIDE?\r\n", true);

                // Re-posts itself, so each call to startCheckGuide starts one chain that repeats
                // every 5 seconds. Calling it again while a chain is alive starts a second,
                // parallel chain.
                startCheckGuide();
            }
        }, 5 * 1000);
    }

    // ガイド終了
    protected void stopGuide()
    {
        // The suffix view's tag must hold an Integer. A null or non-Integer tag throws here,
        // before the dialog is shown.
        final int profileBatteryNumberSuffix = (Integer) batteryProfileBatteryNumberSuffixTextView.getTag();

        bleManager.getGennectCrossBleService().setClearCommandEntry(true);

        String nextBatteryNumber = batteryNextBatteryNumberTextView.getText().toString();
        String newBatteryNumber = String.valueOf(profileBatteryNumberSuffix);

        new AlertDialog.Builder(this).setTitle(R.string.function_battery_guide_stop_dialog_title).setMessage(getString(R.string.function_battery_guide_stop_dialog_message, nextBatteryNumber, newBatteryNumber)).setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The guide start button is disabled and its tag emptied before saving, so it
                // cannot be pressed again while the stop is in progress.
                batteryGuideActionLinearLayout.setEnabled(false);
                batteryGuideActionLinearLayout.setTag("");

                if (dataList.size() != 0)
                {
                    // データ保存
                    boolean b = saveData();

                    // Firebase
                    if (b)
                    {
                        // The event is logged only when both model and serial are present.
                        // GuideUploadFlag is set only in that case, not on every successful save.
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

                    // dataList is cleared whether saving succeeded or not, so unsaved readings are
                    // dropped once the user confirms the stop.
                    dataList.clear();
                }

                // The command is recorded on the driver before it is sent, so the guide polling in
                // startCheckGuide sees a command other than ":GUIDE:IN:PROGRESS" and stops.
                bleManager.getDriver().setCommand(":GUIDE:STOP\r\n");
                bleManager.getDriver().sendCommand(":GUIDE:STOP\r\n", true);

                // Leaves the screen 10 seconds after the stop command. finish() runs whether or
                // not a measurement ID exists; the data list opens only when one does.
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
        // Does nothing while unitName is null. No command is sent and the buttons stay as they
        // are.
        if (unitName != null)
        {
            batteryActionLinearLayout.setEnabled(false);

            // Enters the measuring state (2) first, which changes how Home, Back and the menus
            // behave.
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
        guideStatus = value;

        // 1 shows both panels with the up arrow, 2 hides the function panel and shows the down
        // arrow, and 3 hides the guide panel. Any other value is stored but leaves the views
        // unchanged.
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

        // viewStatus 2 asks before stopping the measurement and 3 opens the guide stop dialog. Any
        // other state closes the screen at once. The click is always reported as handled.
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
        String token = CloudUtil.getToken(this);

        boolean hasToken = false;

        // A null or empty token counts as not signed in.
        if (!FenvaDorUtil.isNullOrNone(token))
        {
            hasToken = true;
        }

        // The upload option in the dialog depends on whether a cloud token exists. The referrer
        // "home" or "back" is passed along with it.
        CloudUploadConfirmDialogFragment.newInstance(getString(R.string.common_confirm), referrer, getString(R.string.function_measure_stop_confirm_dialog_message), hasToken, true).show(getSupportFragmentManager(), "CloudUploadConfirmDialogFragment");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
            // BACK
            case KeyEvent.KEYCODE_BACK:
                // While measuring, Back only opens the stop confirmation, and returning false
                // keeps the key from reaching the superclass.
                if (viewStatus == 2)
                {
                    // 測定中（終了確認）
                    showMeasurementStopConfirmDialog("back");
                    return false;
                } else if (viewStatus == 3)
                {
                    // ガイド測定（ガイド測定終了）
                    stopGuide();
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

        stopType = stopReferrer;

        batteryActionLinearLayout.setEnabled(false);

        // 測定停止
        bleManager.getDriver().setCommand(":BLE:SET:QMEAS 0\r\n");

        // Saving and its toast happen only when readings were collected. An empty dataList leaves
        // nothing to save.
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

        // After stopping, the screen moves to the data list for "memory", "back" and "home". For
        // "stop" it moves only when data was collected. Any other referrer keeps this screen open.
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
        // While measuring (viewStatus 2), only "measure" and "record_data" are accepted. In guide
        // measurement (viewStatus 3), every menu is rejected. A false return means the selection
        // was not handled.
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
            // Re-applies the current state so the measurement view matches viewStatus after
            // switching back.
            initViewStatus(viewStatus);
        }
        else if("record_data".equals(menu))
        {
            // 記録データ表示
            if(dataList.size() == 0)
            {
                // The record list is not shown when there is no data, and the selection is
                // reported as unhandled.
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

            // If the list cannot be built or shown, the menu is silently skipped.
            try
            {
                List<KeyValueEntry> dpmFunctionList = new ArrayList<>();

                // The full list is used only when viewStatus is not 0 and unitName is known.
                // Otherwise the offline list is shown.
                if(viewStatus != 0 && unitName != null)
                {
                    // ローカルのStrings.xmlからリスト生成（設定あり）
                    List<KeyValueEntry> list = KeyValueEntry.getList(this, "function_battery_maintenance");

                    // On a former model the "profile" entry is dropped from the maintenance list.
                    // All other entries keep their order.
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
                findViewById(R.id.ExpandImageButton).setVisibility(View.GONE);

                // ガイド測定　項目非表示
                findViewById(R.id.BatteryGuideScrollView).setVisibility(View.GONE);
                findViewById(R.id.BatteryGuideActionLinearLayout).setVisibility(View.GONE);

                // The guide and measurement start buttons are shown only when viewStatus is not 0.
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
                // The selector and profile fields are emptied so no values from a previously
                // chosen profile stay on screen.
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
            // Each array holds a single device. If deviceEntry is null, the elements stay null.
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
            // The table check command is set before the progress dialog appears.
            bleManager.getDriver().setCommand(":COMP:TABLE:CHECK?\r\n");

            showThresholdImportProgressDialog();
        }
        else if("memory".equals(menu))
        {
            // メモリ取り込み・消去

            memCheckType = menu;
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

            // Records which menu started the profile table check.
            profileTableCheckType = menu;
            bleManager.getDriver().setCommand(":PROFILE:TABLE:CHECK?\r\n");

            showProfileImportProgressDialog();
        }
        else if("profile_delete_all".equals(menu))
        {
            // プロファイル一括消去

            final Intent intent = new Intent(getApplicationContext(), BatteryProfileConfirmActivity.class);
            intent.putExtra("EXTRA_REFERRER", "EXTRA_REFERRER_PROFILE_DELETE_ALL");

            activityResultLauncherMap.get(AppUtil.REQUEST_BATTERY_PROFILE_CONFIRM).launch(intent);
        }
        else if(!"guide_start".equals(menu))
        {
            // 未対応のメニュー
            return false;
        }

        // Reaching here means the menu was handled. "guide_start" is accepted without any action
        // in this method.
        return true;
    }
}
