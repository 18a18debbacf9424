/*
 * Runs a measurement step that takes a camera picture instead of live readings. Once the camera
 * reports it is ready, it counts down a set number of seconds, then takes the picture by itself;
 * the save button takes it at once. The countdown comes from auto_picture_time in
 * energycheck_settings.json and ticks once per second through ReactionManager. Taking a picture
 * stops the ticks, waits 200 ms and calls startTakePicture. Once the image is saved, the step
 * measurement stops.
 */
package com.syverel.dpm.func.energycheck;

import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.fenvador.android.util.FenvaDorUtil;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;
import com.syverel.dpm.ble.ReactionManager;

import java.util.Map;

public class EnergyCheckMeasureCameraActivity extends EnergyCheckStepMeasureActivity {

    /**
     * Level 3 logs every task mode received.
     */
    private int debug = 3;

    /**
     * Countdown length in seconds from the settings; 0 means the picture is taken as soon as the
     * camera is ready.
     */
    private int autoPictureTimeSettings = 3;
    /**
     * Seconds left in the running countdown, reset from autoPictureTimeSettings each time the
     * camera becomes ready.
     */
    private int integratoinAutoPictureTime = 3;
    protected TextView untilAutoPictureTextView = null;
    protected ReactionManager reactionManager = null;

    protected boolean initMeasurementData() {
        if (!super.initMeasurementData()) {
            return false;
        }
        try {
            // A missing or unreadable settings file, text that does not parse, or a negative value
            // all fall back to 3 seconds.
            Map<String, ?> settingsMap = AppUtil.file2json2map(AppUtil.getAppFilePath(getApplicationContext(), "energycheck_settings.json"));
            autoPictureTimeSettings = FenvaDorUtil.s2i((String) settingsMap.get("auto_picture_time"), 3);
            if (autoPictureTimeSettings < 0) {
                autoPictureTimeSettings = 3;
            }
        } catch (Exception e) {
            autoPictureTimeSettings = 3;
        }
        return true;
    }

    protected boolean initView() {

        super.initView();

        findViewById(R.id.BackLinearLayout).setVisibility(View.GONE);
        findViewById(R.id.DataUnitTextView).setVisibility(View.GONE);
        findViewById(R.id.BeforeMeasureLinearLayout).setVisibility(View.GONE);
        // The live measurement controls are hidden because this step only takes a picture.
        findViewById(R.id.MeasureLinearLayout).setVisibility(View.GONE);

        findViewById(R.id.AfterMeasureLinearLayout).setVisibility(View.GONE);
        findViewById(R.id.StartButton).setVisibility(View.GONE);
        findViewById(R.id.StopButton).setVisibility(View.GONE);

        untilAutoPictureTextView = ((TextView) findViewById(R.id.UntilAutoPictureTextView));


        // The save button and its panel stay invisible but keep their space until the camera is
        // ready.
        findViewById(R.id.SaveButton).setVisibility(View.INVISIBLE);
        findViewById(R.id.AfterMeasureLinearLayout).setVisibility(View.INVISIBLE);

        stepProgress = 300;

        return true;
    }

    @Override
    protected int getContentViewResourceId() {
        return R.layout.function_energycheck_integration_measure;
    }

    public void onClickBackButton() {
        finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

    /**
     * Stops the countdown and disables the button. isTaking is then set once, so repeated taps or
     * ticks do not start a second capture.
     */
    public void onClickSaveButton() {

        if (reactionManager != null) {
            reactionManager.stop();
        }

        findViewById(R.id.SaveButton).setEnabled(false);
        findViewById(R.id.AfterMeasureLinearLayout).setVisibility(View.INVISIBLE);

        if (isTaking) {
            return;
        }
        isTaking = true;

        if (mImageCapture == null) {
            return;
        }

        // The capture is delayed 200 ms and mImageCapture is checked again, in case the camera was
        // released in the meantime.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mImageCapture == null) {
                    return;
                }
                Log.v("HOGE", "camera.autoFocus(autoFocusCallback)");
                startTakePicture();
            }
        }, 200);
    }

    @Override
    protected void savedStepImage() {
        // Once the picture is stored, the step measurement ends.
        stopStepMeasure();
    }

    public void destroy() {

        super.destroy();

        // Errors while stopping the ticks are ignored so teardown still completes.
        if (reactionManager != null) {
            try {
                reactionManager.stop();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Empty body: nothing is set up when initBleManager is called here.
     */
    public void initBleManager() {
    }

    public void taskCompleted(Map<String, ?> map) {

        String taskMode = (String) map.get("TASK_MODE");
        if (debug > 2) {
            Log.v("HOGE", "taskMode=" + taskMode + "@" + this.getClass().getSimpleName());
        }

        // リアクション処理
        if ("TASK_MODE_REACTION".equals(taskMode)) {
            // Each one-second tick lowers the count, e.g. from 3 the label shows 2, then 1, and
            // the picture is taken when it reaches 0 unless a capture is already running.
            integratoinAutoPictureTime--;
            if (integratoinAutoPictureTime <= 0) {
                if (reactionManager != null) {
                    reactionManager.stop();
                    reactionManager = null;
                }
                if (!isTaking) {
                    onClickSaveButton();
                }
            } else {
                untilAutoPictureTextView.setText(String.valueOf(integratoinAutoPictureTime));
            }

            return;
        }

        // カメラ準備完了
        if ("EnergyCheckUtil.TASK_MODE_CAMERA_IS_READY".equals(taskMode)) {
            // Any running countdown is stopped before a new one starts, so two managers never tick
            // at once.
            if (reactionManager != null) {
                reactionManager.stop();
                reactionManager = null;
            }
            integratoinAutoPictureTime = autoPictureTimeSettings;
            if (integratoinAutoPictureTime > 0) {
                reactionManager = new ReactionManager(ReactionManager.REACTION_MANAGER_TYPE_STRICT_HANDLER, EnergyCheckMeasureCameraActivity.this, 1000);
                findViewById(R.id.SaveButton).setVisibility(View.VISIBLE);
                findViewById(R.id.AfterMeasureLinearLayout).setVisibility(View.VISIBLE);
                untilAutoPictureTextView.setText(String.valueOf(integratoinAutoPictureTime));
            } else {
                // With a setting of 0 the picture is taken right away without showing the save
                // button.
                onClickSaveButton();
            }
        }
        return;
    }
}
