/*
 * Splash screen that sets up the app's runtime before handing over to HomeActivity. onCreate holds
 * a partial wake lock, starts GennectCrossBleService and creates a connection manager if Bluetooth
 * is on. One second later, startApp launches HomeActivity, or closes with a toast on devices
 * without BLE. When HomeActivity returns, this activity finishes and onDestroy stops the reaction
 * manager, destroys the connection manager, releases the wake lock and stops the service. Reaction
 * events re-run the Bluetooth check, which opens or closes the connection as the adapter state
 * changes.
 */
package com.syverel.dpm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.ble.GennectCrossBleService;
import com.syverel.dpm.ble.GennectCrossConnectionManager;
import com.syverel.dpm.ble.ReactionManager;
import com.syverel.dpm.cloud.CloudUtil;

import java.util.Map;

public class MainActivity extends AppCompatActivity implements TaskCompleteListener {

    /**
     * Kept so that onDestroy stops the same service that onCreate started.
     */
    private Intent intent;

    protected ReactionManager reactionManager = null;

    protected GennectCrossConnectionManager connectionManager = null;

    protected PowerManager.WakeLock wakeLock = null;

    protected Handler mHandler = new Handler();

    /**
     * Registered as a field initializer, before the activity is created, as
     * registerForActivityResult requires; any return from HomeActivity, whatever its result,
     * finishes this splash.
     */
    private ActivityResultLauncher<Intent> finishActivityResultLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                finish();
            }
        }
    );

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        // This activity is passed as the listener, so the manager's events arrive in
        // taskCompleted.
        reactionManager = new ReactionManager(ReactionManager.REACTION_MANAGER_TYPE_HANDLER, this, 5000);

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GennectCross:measure");
        // Acquired without a timeout; it is released only in onDestroy.
        wakeLock.acquire();

        AppUtil.checkExternalStorageDirectorySupport(getApplicationContext());

        //サービス起動
        intent = new Intent(this, GennectCrossBleService.class);
        startService(intent);

        //ブルートゥース接続の可否をチェック
        checkBluetoothEnabled();

        //1秒後にアプリ開始
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startApp();
            }
        }, 1000);
    }

    /**
     * Creates the connection manager once while an adapter exists and is enabled, and tears it
     * down when Bluetooth is off or missing, so repeated calls change state only on a transition.
     */
    private void checkBluetoothEnabled() {
        //ブルートゥース接続の可否をチェック
        BluetoothManager bm = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter ba = bm.getAdapter();
        if (ba != null && ba.isEnabled()) {

            //ble接続
            if (connectionManager == null) {
                connectionManager = GennectCrossConnectionManager.getInstance(getApplicationContext(), this, AppUtil.getDevices(getApplicationContext(), false));
            }
        } else {
            if (connectionManager != null) {
                connectionManager.destroy();
                connectionManager = null;
            }
        }
    }

    protected void startApp() {
        // The delayed post still runs after the activity has started finishing, so the launch is
        // skipped in that case.
        if (isFinishing()) {
            return;
        }

        //bleの可否をチェック
        boolean hasFeature = getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);

        if (hasFeature) {
            //クラウドデータ取得
            String cloudData = CloudUtil.getExpireDate(this);
            //画面遷移
            Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
            intent.putExtra("EXTRA_REFERRER", "start");

            // A null or empty expire-date string is not passed on as EXTRA_CLOUD_DATA.
            if (!FenvaDorUtil.isNullOrNone(cloudData)) {
                //cloudが取得できている時のみExtra配信
                intent.putExtra("EXTRA_CLOUD_DATA", cloudData);
            }
            finishActivityResultLauncher.launch(intent);
        } else {
            FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.common_no_support_ble));
            finish();
        }
    }

    @Override
    protected void onDestroy() {

        if (reactionManager != null) {
            reactionManager.stop();
        }
        // If this activity never created a manager, the instance returned by the no-argument
        // getInstance is destroyed instead, when there is one.
        if (connectionManager == null) {
            connectionManager = GennectCrossConnectionManager.getInstance();
        }
        if (connectionManager != null) {
            connectionManager.destroy();
        }
        if (wakeLock != null) {
            wakeLock.release();
        }

        //サービス停止
        stopService(intent);

        super.onDestroy();
    }

    /**
     * タスクの実行結果の取得
     *
     * @param param : Map<String, Object>
     */
    @Override
    public void taskCompleted(Map<String, ?> param) {

        String mode = (String) param.get("TASK_MODE");

        // Only TASK_MODE_REACTION is handled; other modes are ignored.
        if ("TASK_MODE_REACTION".equals(mode)) {
            checkBluetoothEnabled();
        }
    }
}
