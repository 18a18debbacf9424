/*
 * Shows one notification destination, whose appId arrives in "EXTRA_DATA": it closes at once if
 * that id or the cloud token is missing, and otherwise loads the application with a GET whose
 * reply fills appName and enables the controls. Tapping the switch flips it before the server
 * answers and sends a PUT. The reply to that PUT, tagged "/applications/", re-enables the row and
 * reverts the switch on failure. The alarm-setting row starts CloudAlarmSettingActivity through a
 * registered launcher; when that screen returns RESULT_OK, this screen also returns RESULT_OK and
 * closes.
 */
package com.syverel.dpm.cloud;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 通知先ごとの設定画面
 */
public class CloudNotificationSettingActivity extends AppCompatActivity
        implements TaskCompleteListener {

    /**
     * Values above 2 turn on the "HOGE" logs.
     */
    private int debug = 3;

    /**
     * クラウドの通知有効化ボタン
     */
    private SwitchCompat cloudNotificationSwitch = null;

    /**
     * appId
     */
    protected String appId = "";

    /**
     * 通知先名
     */
    protected String appName = "";

    /**
     * Holds the alarm-setting launcher and the login launcher, both registered in onCreate.
     */
    protected Map<Integer, ActivityResultLauncher<Intent>> activityResultLauncherMap = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.cloud_notification_setting);

        // Registered before any early finish below, since AndroidX allows registration only before
        // STARTED.
        initActivityResultLauncher();

        // IntentからappIdを取得
        Intent intent = getIntent();
        if (intent != null) {
            // Whether an id came through is checked just below; an empty value ends the screen.
            appId = intent.getStringExtra("EXTRA_DATA");
        }

        // appIdが取得できていない場合は終了
        if (FenvaDorUtil.isNullOrNone(appId)) {
            finish();
            return;
        }

        // トークンがなくなっているケースがあるので終了
        String token = CloudUtil.getToken(this);
        // Both early exits call finish without showing anything.
        if (FenvaDorUtil.isNullOrNone(token)) {
            finish();
            return;
        }

        // アクションバー
        View customActionbarView = AppUtil.initActionBar(this, null).getCustomView();

        // 戻るボタン
        View backImageViewView = customActionbarView.findViewById(R.id.ActionBarBackImageView);
        backImageViewView.setVisibility(View.VISIBLE);

        // クラウドの通知有効化ボタン
        cloudNotificationSwitch = findViewById(R.id.CloudNotificationSwitch);
        // Both controls stay disabled until the GET reply supplies allowNotification, so the user
        // cannot toggle an unknown state.
        cloudNotificationSwitch.setEnabled(false);
        findViewById(R.id.CloudNotificationSwitchView).setEnabled(false);
        findViewById(R.id.CloudNotificationSwitchView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickSwitch();
            }
        });

        // 通知アラーム条件の設定ボタン
        findViewById(R.id.OpenSettingView).setEnabled(false);
        findViewById(R.id.OpenSettingView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickOpenSetting();
            }
        });

        // 情報を取得する
        CloudUtil.startApi(this, this, "/applications/" + appId, "/applications", null, null, null);
    }

    /**
     * ActivityLauncherの初期化
     */
    protected void initActivityResultLauncher() {
        activityResultLauncherMap.put(AppUtil.REQUEST_CLOUD_ALARM_SETTING, getActivityResultLauncher(AppUtil.REQUEST_CLOUD_ALARM_SETTING));
        // The login launcher goes through the same onMyActivityResult, whose branch requests a
        // session URL once a token exists.
        activityResultLauncherMap.put(AppUtil.REQUEST_CLOUD_LOGIN, getActivityResultLauncher(AppUtil.REQUEST_CLOUD_LOGIN));
    }

    /**
     * トグルボタンをタップした時の処理
     */
    protected void onClickSwitch() {
        Log.v("HGOE", "onClickSwitch");

        // トークンがない場合は終了
        String token = CloudUtil.getToken(this);
        // With no token, the error dialog from CloudUtil.showApplicationErrorAndFinishDialog is
        // shown and nothing is sent.
        if (FenvaDorUtil.isNullOrNone(token)) {

            // エラーメッセージ入りのダイアログを表示する
            CloudUtil.showApplicationErrorAndFinishDialog(
                    this,
                    getString(R.string.cloud_error_dialog_message)
            );
            return;
        }

        // The new state is shown before the server answers. The row stays disabled until the reply
        // with message "/applications/" arrives; taskCompleted puts the switch back if it fails.
        boolean allowNotification = !cloudNotificationSwitch.isChecked();
        cloudNotificationSwitch.setChecked(allowNotification);
        findViewById(R.id.CloudNotificationSwitchView).setEnabled(false);

        Log.v("HGOE", "allowNotification=" + allowNotification);

        // 通知先の通知許可を更新する(PUT)
        Map<String, Object> extraDataMap = new HashMap<>();
        extraDataMap.put("allowNotification", allowNotification);
        // A null return means no request was started, so the tap is undone here. For example, a
        // switch that was off and showed on goes back to off, and the row is enabled again.
        if (CloudUtil.startApi(this, this, "/applications/" + appId, "/applications/", null, extraDataMap, extraDataMap) == null) {
            cloudNotificationSwitch.setChecked(!allowNotification);
            findViewById(R.id.CloudNotificationSwitchView).setEnabled(true);
        }
    }

    /**
     * 通知先設定画面を表示
     */
    protected void onClickOpenSetting() {

        // トークンがない場合は終了
        String token = CloudUtil.getToken(this);
        if (FenvaDorUtil.isNullOrNone(token)) {

            // エラーメッセージ入りのダイアログを表示する
            CloudUtil.showApplicationErrorAndFinishDialog(
                    this,
                    getString(R.string.cloud_error_dialog_message)
            );
            return;
        }

        // The alarm screen receives appId in "EXTRA_DATA" and the name from the GET reply in
        // "EXTRA_TEXT".
        Intent intent = new Intent(getApplicationContext(), CloudAlarmSettingActivity.class);
        intent.putExtra("EXTRA_DATA", appId);
        intent.putExtra("EXTRA_TEXT", appName);

        // 戻り値処理のためLauncherで起動する
        activityResultLauncherMap.get(AppUtil.REQUEST_CLOUD_ALARM_SETTING).launch(intent);
    }

    /**
     * スレッド処理の後処理を行う
     */
    @Override
    public void taskCompleted(Map<String, ?> dataMap) {

        String taskMode = (String) dataMap.get("TASK_MODE");
        if (debug > 2) {
            Log.v("HOGE", "taskMode=" + taskMode + "@" + this.getClass().getSimpleName());
        }

        // 汎用 CloudTask 系の実行が終わった場合
        if ("CloudApiTask".equals(taskMode)) {

            // HANDLERからの情報
            String message = (String) dataMap.get("MESSAGE");

            // API実行結果
            String result = (String) dataMap.get("RESULT");
            if (debug > 2) {
                Log.v("HOGE", "result=" + result);
            }

            if (debug > 2) {
                Log.v("HOGE", "message=" + message);
            }

            // 通知許可の更新結果
            if ("/applications/".equals(message)) {
                // The row is re-enabled on both success and failure, ending the lock set in
                // onClickSwitch.
                findViewById(R.id.CloudNotificationSwitchView).setEnabled(true);
                // The switch was flipped exactly once in onClickSwitch, so flipping it again
                // restores the state from before the tap. For example, off, then on at the tap,
                // then off again on failure.
                if (CloudUtil.checkApiTask(this, result, true) == null) {
                    // 更新できなかったので元の状態に戻す
                    cloudNotificationSwitch.setChecked(!cloudNotificationSwitch.isChecked());
                }
                // Returning here keeps update replies out of the parsing below, which expects an
                // "application" object.
                return;
            }

            // API成功
            if (!FenvaDorUtil.isNullOrNone(result)) {
                if (debug > 2) {
                    Log.v("HOGE", "result=" + result);
                }

                try {
                    Map<String, ?> resultDataMap = AppUtil.json2map(result);

                    if ("/applications".equals(message)) {

                        @SuppressWarnings("unchecked")
                        Map<String, ?> application = (Map<String, ?>) resultDataMap.get("application");
                        // Without an "application" object the controls stay disabled and no error
                        // is shown.
                        if (application != null) {

                            // 取得した情報を設定する
                            appName = (String) application.get("name");

                            // 情報をViewに設定する
                            Boolean allowNotification = (Boolean) application.get("allowNotification");
                            // A missing allowNotification makes the unboxing throw a
                            // NullPointerException, which the catch turns into the error dialog.
                            cloudNotificationSwitch.setChecked(allowNotification);
                            cloudNotificationSwitch.setEnabled(true);
                            findViewById(R.id.CloudNotificationSwitchView).setEnabled(true);
                            // The alarm row is enabled only here, so it cannot open before appName
                            // has been set.
                            findViewById(R.id.OpenSettingView).setEnabled(true);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    // エラーメッセージ入りのダイアログを表示する
                    FenvaDorAndroidUtil.showAlertDialog(
                            CloudNotificationSettingActivity.this,
                            getString(R.string.common_confirm),
                            getString(R.string.cloud_error_dialog_message)
                    );
                }
            }
        }
    }

    /**
     * 画面をまたぐときはこっちを使う
     */
    protected ActivityResultLauncher<Intent> getActivityResultLauncher(final int requestCode) {
        return registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override public void onActivityResult(ActivityResult activityResult) {
                    onMyActivityResult(requestCode, activityResult.getResultCode(), activityResult.getData());
                }
            }
        );
    }

    /**
     * 途中画面からの戻り時に呼び出される
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        onMyActivityResult(requestCode, resultCode, data);
    }

    protected void onMyActivityResult(int requestCode, int resultCode, Intent data) {
        if (debug > 2) {
            Log.v("HOGE", "onActivityResult(" + requestCode + " : " + resultCode + ")");
        }

        // ログイン画面から戻ってきた場合
        if (requestCode == AppUtil.REQUEST_CLOUD_LOGIN) {

            if (!FenvaDorUtil.isNullOrNone(CloudUtil.getToken(this))) {

                //	ログイン認証済みの場合
                Map<String, String> extraDataMap = new HashMap<>();
                extraDataMap.put("path", "/Notification/MeasurementNotification?culture=" + getString(R.string.cloud_api_lang));
                CloudUtil.startApi(this, this, "/user/session_url", null, extraDataMap);
            }
        } else if (requestCode == AppUtil.REQUEST_CLOUD_ALARM_SETTING) {

            // 閉じるボタンをタップして戻ってきた場合は自分も閉じる
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }
}
