/*
 * Lets the user open the cloud's measurement-notification page in a browser, or register this
 * device as a notification destination and then open its setting screen. onCreate wires both rows,
 * keeps the setting row disabled until an FCM token is stored in preferences, and fetches a token,
 * asking for notification permission first when needed. Each cloud call goes through
 * CloudUtil.startApi with this activity as listener, and taskCompleted routes each reply by its
 * MESSAGE: "/account" leads to "/applications" or "/account/usage", then to a POST of
 * "/applications", and finally to openNotificationSetting. The fields accountId and appId are
 * filled along this chain and read by its later steps.
 */
package com.syverel.dpm.cloud;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Cloudの通知メニュー
 */
public class CloudNotificationMenuActivity extends AppCompatActivity
        implements TaskCompleteListener {

    /**
     * Verbosity switch: values above 2 turn on the "HOGE" logs, and values above 0 turn on stack
     * traces in taskCompleted.
     */
    private int debug = 3;

    /**
     * Filled from the "/account" reply and used as the key under which CloudUtil stores and looks
     * up this device's appId.
     */
    String accountId = "";
    /**
     * Empty until taskCompleted loads a stored id for the account or takes the id from the
     * registration reply; openNotificationSetting puts it in both the update path and the intent
     * extra.
     */
    String appId = "";

    /**
     * Maps request codes to launchers; the whole map goes to
     * CloudUtil.showConfirmLaunchCloudLoginPage so that it can start the login screen with a
     * launcher.
     */
    protected Map<Integer, ActivityResultLauncher<Intent>> activityResultLauncherMap = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cloud_notification_menu);

        // Must run here in onCreate, because AndroidX only allows registerForActivityResult before
        // the activity reaches STARTED.
        initActivityResultLauncher();

        // アクションバー
        View customActionbarView = AppUtil.initActionBar(this, null).getCustomView();

        // 戻るボタン
        View backImageViewView = customActionbarView.findViewById(R.id.ActionBarBackImageView);
        backImageViewView.setVisibility(View.VISIBLE);

        // ブラウザで開くボタン
        findViewById(R.id.OpenBrowserView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickOpenBrowser();
            }
        });

        // 通知先設定ボタン
        findViewById(R.id.OpenSettingView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickOpenSetting();
            }
        });

        // FCMトークンが作成されていなかったら通知先設定ボタンを無効にする
        String fcmRegistrationId = FenvaDorAndroidUtil
                .getPreferenceValue(getApplicationContext(), "PREF_FCM_REGISTRATION_ID", "");
        // An empty stored token disables the row, greys its text and hides its icon;
        // createRegistrationId undoes all three once a token arrives.
        if (FenvaDorUtil.isNullOrNone(fcmRegistrationId)) {
            findViewById(R.id.OpenSettingView).setEnabled(false);
            TextView openSettingTextView = findViewById(R.id.OpenSettingTextView);
            openSettingTextView.setTextColor(ContextCompat.getColor(this, R.color.list_no_text_color));
            View openSettingImageView = findViewById(R.id.OpenSettingImageView);
            openSettingImageView.setVisibility(View.INVISIBLE);
        }

        // 通知許可取得
        List<String> notificationPermissionList = AppUtil
                .getRequestPermissions(this, "PERMISSION_TYPE_NOTIFICATION");
        // An empty list means there is nothing to request, so only the token is fetched; the other
        // branch also fetches the token, so both paths reach createRegistrationId.
        if (notificationPermissionList.isEmpty()) {
            createRegistrationId();
        } else {
            requestNotificationPermission(notificationPermissionList.toArray(new String[0]));
        }
    }

    /**
     * fcmのRegistrationIDを作成する
     */
    private void createRegistrationId() {
        // Runs asynchronously, so the listener may fire after onCreate returns. Each call stores
        // the newly fetched token over the previous one.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                // On failure the reason is only logged, and the setting row keeps whatever state
                // onCreate gave it.
                if (!task.isSuccessful()) {
                    Log.v("HOGE", "Fetching FCM registration token failed", task.getException());
                    return;
                }

                // Get new FCM registration token
                String fcmRegistrationId = task.getResult();

                // 登録IDを設定する
                FenvaDorAndroidUtil.setPreferenceValue(getApplicationContext(), "PREF_FCM_REGISTRATION_ID", fcmRegistrationId);

                // 通知先設定ボタンを有効にし、文字色も変更する
                findViewById(R.id.OpenSettingView).setEnabled(true);
                TextView openSettingTextView = findViewById(R.id.OpenSettingTextView);
                openSettingTextView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.data_text_color));
                View openSettingImageView = findViewById(R.id.OpenSettingImageView);
                openSettingImageView.setVisibility(View.VISIBLE);

            }
        });
    }

    /**
     * 通知許可を取得する
     */
    private void requestNotificationPermission(String[] requestPermission) {
        // 許可の有無にかかわらずfcmIdを作成する
        createRegistrationId();

        // The system dialog is requested only when AppUtil.shouldShowRequestPermissionRationale
        // returns false; otherwise nothing is requested here, although the token was already
        // requested above.
        if (!AppUtil.shouldShowRequestPermissionRationale(this, requestPermission)) {
            // Activity Compatを使って権限をリクエスト
            ActivityCompat.requestPermissions(this, requestPermission, AppUtil.REQUEST_PERMISSION);
        }
    }

    /**
     * 許可の問い合わせ結果を取得する
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        if (debug > 2) {
            Log.v("HOGE", "onRequestPermissionsResult(" + requestCode + ", " + FenvaDorUtil.getDebugText(permissions, ";") + ", " + FenvaDorUtil.getDebugText(grantResults, ";") + ")");
        }

        // Pairs grantResults with permissions by index and collects every permission that was not
        // granted.
        List<String> notAllowList = new ArrayList<>();
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                notAllowList.add(permissions[i]);
            }
        }

        // Both branches only forward to super, so the user's answer does not change this screen;
        // the token was already requested regardless of the answer.
        if (requestCode == AppUtil.REQUEST_PERMISSION) {
            if (notAllowList.isEmpty()) {
                // 許可ダイアログでOKを選択した場合
            } else {
                // 許可ダイアログでNGを選択した場合
            }
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * ActivityLauncherの初期化
     */
    protected void initActivityResultLauncher() {
        // Only the login launcher is registered; its result comes back through onMyActivityResult.
        activityResultLauncherMap.put(AppUtil.REQUEST_CLOUD_LOGIN, getActivityResultLauncher(AppUtil.REQUEST_CLOUD_LOGIN));
    }

    /**
     * ブラウザで開くボタンをタップした時の処理
     */
    protected void onClickOpenBrowser() {

        // 未ログインの場合はログイン確認ダイアログを表示する
        String cloudToken = CloudUtil.getToken(this);
        // With no cloud token the login prompt is shown instead; after a successful login
        // onMyActivityResult sends the same session-URL request.
        if (FenvaDorUtil.isNullOrNone(cloudToken)) {

            // ログイン確認ダイアログを表示する
            CloudUtil.showConfirmLaunchCloudLoginPage(this, getString(R.string.cloud_notification_menu_open_browser_confirm_dialog_message), activityResultLauncherMap);

        } else {

            // CHINAの場合はメッセージを表示して終了
            String apiSite = FenvaDorAndroidUtil.getPreferenceValue(this, "PREF_CLOUD_API_SITE", "");
            // The stored API site "CHINA" blocks this feature before any request is sent.
            if ("CHINA".equals(apiSite)) {
                FenvaDorAndroidUtil.showAlertDialog(
                        CloudNotificationMenuActivity.this,
                        getString(R.string.common_confirm),
                        getString(R.string.common_function_not_available)
                );
                return;
            }

            //	ログイン認証済みの場合
            Map<String, String> extraDataMap = new HashMap<>();
            // The culture value comes from a string resource, so the page opens in the app's
            // language.
            extraDataMap.put("path", "/Notification/MeasurementNotification?culture=" + getString(R.string.cloud_api_lang));
            // The reply reaches the "/user/session_url" branch of taskCompleted, which opens the
            // returned url or prompts for login again.
            CloudUtil.startApi(this, this, "/user/session_url", null, extraDataMap);
        }
    }

    /**
     * 通知先設定ボタンを押した時の処理
     */
    protected void onClickOpenSetting() {

        // 未ログインの場合はログイン確認ダイアログを表示する
        String cloudToken = CloudUtil.getToken(this);
        // Same login and site checks as onClickOpenBrowser, so both buttons react the same way
        // when logged out.
        if (FenvaDorUtil.isNullOrNone(cloudToken)) {

            // ログイン確認ダイアログを表示する
            CloudUtil.showConfirmLaunchCloudLoginPage(this, getString(R.string.cloud_notification_menu_open_browser_confirm_dialog_message), activityResultLauncherMap);

        } else {

            // CHINAの場合はメッセージを表示して終了
            String apiSite = FenvaDorAndroidUtil.getPreferenceValue(this, "PREF_CLOUD_API_SITE", "");
            if ("CHINA".equals(apiSite)) {
                FenvaDorAndroidUtil.showAlertDialog(
                        CloudNotificationMenuActivity.this,
                        getString(R.string.common_confirm),
                        getString(R.string.common_function_not_available)
                );
                return;
            }

            // プログレスバーを表示
            findViewById(R.id.ProgressLayout).setVisibility(View.VISIBLE);

            // クラウドから対象のアプリがあるかを取得する
            // Without a network startApi shows the error and returns null, so the progress bar is
            // hidden again.
            if (CloudUtil.startApi(this, this, "/account", null, null) == null) {
                // The progress bar stays visible while a request runs and is hidden again by
                // showError or by the usage-limit dialog in taskCompleted.
                findViewById(R.id.ProgressLayout).setVisibility(View.GONE);
            }
        }
    }

    /**
     * プッシュ通知先の設定画面を開く
     */
    protected void openNotificationSetting() {

        // FCM RegistrationIDを更新する
        Map<String, Object> extraDataMap = new HashMap<>();
        // Reads the token again at this point, because createRegistrationId may have replaced it
        // since onCreate.
        String fcmRegistrationId = FenvaDorAndroidUtil.getPreferenceValue(getApplicationContext(), "PREF_FCM_REGISTRATION_ID", "");
        extraDataMap.put("deviceToken", fcmRegistrationId);
        // Sends the device token for appId under message "/applications/"; taskCompleted has no
        // branch for that message, and this screen does not wait for the reply.
        CloudUtil.startApi(this, this, "/applications/" + appId, "/applications/", null, extraDataMap, extraDataMap);

        // 指定したアプリの通知情報を表示する
        Intent intent = new Intent(getApplicationContext(), CloudNotificationSettingActivity.class);
        // CloudNotificationSettingActivity reads appId from "EXTRA_DATA" and closes at once if it
        // is empty.
        intent.putExtra("EXTRA_DATA", appId);
        startActivity(intent);
        // Closing here means Back from the setting screen skips this menu; taskCompleted checks
        // isFinishing for replies that arrive after this point.
        finish();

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

            String message = (String) dataMap.get("MESSAGE");
            String result = (String) dataMap.get("RESULT");

            // An empty reply (no connection) hides the progress bar and shows the error, unless
            // this screen has already closed after sending the update in openNotificationSetting.
            if (FenvaDorUtil.isNullOrNone(result)) {
                // Once the screen is finishing, an empty reply (for example, to the token update)
                // is dropped without showing a dialog.
                if (!isFinishing()) {
                    showError();
                }
                return;
            }

            if (debug > 2) {
                Log.v("HOGE", "result=" + result);
            }

            try {
                // 結果を取得
                Map<String, ?> resultDataMap = AppUtil.json2map(result);

                // Any missing key or wrong type in the branches below throws and ends in showError
                // through the catch.
                if ("/user/session_url".equals(message)) {

                    // A non-OK reply is taken to mean the session is no longer valid, so the login
                    // prompt is shown again.
                    if ("OK".equals(resultDataMap.get("result"))) {

                        // ネイティブブラウザでアクセスして操作する
                        String url = (String) resultDataMap.get("url");
                        CloudUtil.openByBrowser(this, url);
                    } else {

                        // ログイン要求を再度行う
                        CloudUtil.showConfirmLaunchCloudLoginPage(this, getString(R.string.cloud_notification_menu_open_browser_confirm_dialog_message), activityResultLauncherMap);
                    }
                } else if ("/account".equals(message)) {

                    // アカウント情報からユーザーIDを取得
                    Map<String, ?> account = (Map<String, ?>) resultDataMap.get("account");
                    // A reply without "account" throws a NullPointerException here, which the
                    // catch turns into showError.
                    accountId = (String) account.get("accountId");

                    // アカウントごとに保持しているappIdを取得する
                    appId = CloudUtil.getApplicationId(this, accountId);

                    // appIdをまだ持っていない場合取得する
                    if (FenvaDorUtil.isNullOrNone(appId)) {

                        // 利用量を取得する
                        CloudUtil.startApi(this, this, "/account/usage", null, null);
                    } else {

                        // 自端末が利用可能かを取得する
                        CloudUtil.startApi(this, this, "/applications", null, null);
                    }

                } else if ("/applications".equals(message)) {
                    // The "app" value "cross" is set only by the registration POST below, so it
                    // separates that reply from the reply to the plain list request.
                    if ("cross".equals(((Map<String, ?>) dataMap.get("EXTRA")).get("app"))) {

                        // Cloud上に通知先の登録ができたので通知設定画面を開く
                        String newAppId = (String) resultDataMap.get("id");
                        // With no id in the reply the progress bar is hidden and the error shown.
                        if (!FenvaDorUtil.isNullOrNone(newAppId)) {
                            // The new id is saved for the account before the settings screen
                            // opens, so the next visit finds it through getApplicationId.
                            appId = newAppId;
                            CloudUtil.setApplicationIdByAccount(this, accountId, appId);


                            openNotificationSetting();
                        } else {
                            showError();
                        }
                    } else {

                        // allow becomes true only on an OK reply whose applications list has an
                        // entry whose appId equals the stored one; a missing list counts as empty,
                        // so the usage check and a new registration follow.
                        boolean allow = false;
                        if ("OK".equals(resultDataMap.get("result"))) {
                            List<Map<String, ?>> applicationList = (List<Map<String, ?>>) resultDataMap.get("applications");
                            if (applicationList == null) {
                                applicationList = new ArrayList<>();
                            }
                            for (int index = 0; index < applicationList.size(); index++) {
                                Map<String, ?> application = applicationList.get(index);
                                if (appId.equals(application.get("appId"))) {
                                    allow = true;
                                    break;
                                }
                            }
                        }

                        // 自端末が利用可能かを取得する
                        if (allow) {

                            // Cloud上にこの端末が通知先の登録ができているので通知設定画面を開く
                            openNotificationSetting();
                        } else {

                            // 利用量を取得する
                            CloudUtil.startApi(this, this, "/account/usage", null, null);
                        }
                    }
                } else if ("/account/usage".equals(message)) {
                    // A non-OK usage reply hides the progress bar and shows the error.
                    if ("OK".equals(resultDataMap.get("result"))) {

                        // 利用量情報から上限値と利用量を取得して処理を続ける
                        Map<String, ?> maxMap = (Map<String, ?>) resultDataMap.get("max");
                        // String.valueOf turns a missing count into the text "null"; -1 is passed
                        // to FenvaDorUtil.s2i as the fallback.
                        int applicationCountMax = FenvaDorUtil.s2i(String.valueOf(maxMap.get("applicationCount")), -1);
                        Map<String, ?> usageMap = (Map<String, ?>) resultDataMap.get("usage");
                        int applicationCount = FenvaDorUtil.s2i(String.valueOf(usageMap.get("applicationCount")), -1);

                        // 通知先の上限数より利用量の方が多い場合は追加できないメッセージを表示して終了
                        if (applicationCountMax > 0 && applicationCount >= applicationCountMax) {

                            // 「通知アプリケーション追加できません」メッセージを表示して終了
                            CloudUtil.showApplicationErrorDialog(
                                    CloudNotificationMenuActivity.this,
                                    getString(R.string.cloud_application_notification_error_dialog_message)
                            );

                            // プログレスバーを非表示にする
                            findViewById(R.id.ProgressLayout).setVisibility(View.GONE);

                        } else {
                            // クラウドにこの端末上のアプリを登録する(POST)
                            Map<String, Object> extraDataMap = new HashMap<>();
                            // This marker comes back in the reply's EXTRA and selects the
                            // registration branch for "/applications".
                            extraDataMap.put("app", "cross"); // 後処理で登録結果と判別するため
                            // Passes extraDataMap both as the body and as the extra that returns
                            // with the reply.
                            CloudUtil.startApi(this, this, "/applications", "/applications", null, extraDataMap, extraDataMap);
                        }
                    } else {
                        showError();
                    }
                }
            } catch (Exception e) {
                // Stack traces print only when debug is above 0, but the user sees the error
                // dialog in every case.
                if (debug > 0) {
                    e.printStackTrace();
                }

                showError();
            }
        }
    }

    /**
     * プログレスバーを非表示にして、エラーメッセージ入りのダイアログを表示する
     */
    private void showError() {
        // Hides the progress bar first, so an error never leaves the screen blocked behind it.
        findViewById(R.id.ProgressLayout).setVisibility(View.GONE);
        FenvaDorAndroidUtil.showAlertDialog(
                CloudNotificationMenuActivity.this,
                getString(R.string.common_confirm),
                getString(R.string.cloud_error_dialog_message)
        );
    }

    /**
     * 画面をまたぐときはこっちを使う
     */
    protected final ActivityResultLauncher<Intent> getActivityResultLauncher(final int requestCode) {
        // Each launcher holds on to its own requestCode, so launcher results and legacy
        // onActivityResult calls both reach onMyActivityResult with the same code.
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

        // Sends the older result path through the same handler as the launchers.
        onMyActivityResult(requestCode, resultCode, data);
    }

    /**
     * 画面からの戻り結果を処理する
     */
    protected void onMyActivityResult(int requestCode, int resultCode, Intent data) {
        if (debug > 2) {
            Log.v("HOGE", "onActivityResult(" + requestCode + " : " + resultCode + ")");
        }

        // ログイン画面から戻ってきた場合
        if (requestCode == AppUtil.REQUEST_CLOUD_LOGIN) {

            // The session-URL request follows a successful login whichever button asked for it, so
            // after logging in the browser page opens even if the setting row was tapped.
            if (!FenvaDorUtil.isNullOrNone(CloudUtil.getToken(this))) {

                //	ログイン認証済みの場合
                Map<String, String> extraDataMap = new HashMap<String, String>();
                extraDataMap.put("path", "/Notification/MeasurementNotification?culture=" + getString(R.string.cloud_api_lang));
                CloudUtil.startApi(this, this, "/user/session_url", null, extraDataMap);
            }
        }
    }
}
