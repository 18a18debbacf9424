/*
 * Runs one step of an energy check, showing a live camera preview next to readings polled from a
 * Bluetooth LE meter. Pressing Save walks a small state machine held in stepProgress. The meter's
 * hold is released and taken again, the held channel values are copied into stepMap, and a photo
 * is captured and saved as a JPEG. The hold is then released and the latest location, device
 * orientation and a hash are added. Meter replies, location updates and camera readiness all
 * arrive through taskCompleted, which advances the state, and the finished stepMap leaves as JSON
 * in the result intent.
 */
package com.syverel.dpm.func.energycheck;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.fenvador.android.util.FenvaDorImageUtil;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.google.common.util.concurrent.ListenableFuture;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.LocationUpdateManager;
import com.syverel.dpm.OrientationService;
import com.syverel.dpm.R;
import com.syverel.dpm.ble.BluetoothLeManager;
import com.syverel.dpm.ble.GennectCrossConnectionDriver;
import com.syverel.dpm.ble.GennectCrossConnectionManager;
import com.syverel.dpm.dao.ChannelValue;
import com.syverel.dpm.dao.MeasurementData;
import com.syverel.dpm.fragment.ProgressDialogFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements TaskCompleteListener so that the BLE manager, LocationUpdateManager and the camera
 * setup all report through the single taskCompleted method, keyed by a TASK_MODE string.
 */
public class EnergyCheckStepMeasureActivity extends AppCompatActivity implements TaskCompleteListener {

    protected GennectCrossConnectionManager bleManager;
    /**
     * Log level gate: the checks use debug > 1 and debug > 2, so with the value 3 every gated log
     * line is written.
     */
    private int debug = 3;

    /**
     * Torch state, flipped by the light button only when the bound camera has a flash unit.
     */
    protected boolean isLightOn = false;
    /**
     * True from the start of a save until it finishes, fails or is canceled; onClickSaveButton
     * returns at once while it is set.
     */
    protected boolean isTaking = false;

    /**
     * Stays null until startCamera binds the use cases, so a Save press before then does nothing.
     */
    protected ImageCapture mImageCapture = null;
    /**
     * Created during construction on the main thread, so runnables posted to it from the capture
     * executor touch views on the main thread.
     */
    protected Handler mHandler = new Handler();
    /**
     * Single thread that receives the image capture callbacks; destroy shuts it down.
     */
    private final ExecutorService mCaptureExecutor = Executors.newSingleThreadExecutor();
    protected OrientationService orientationService = null;

    /**
     * Created lazily in onResume and reused there; set back to null when Google Play services are
     * unavailable.
     */
    protected LocationUpdateManager mLocationUpdateManager = null;
    /**
     * Last location reported by LocationUpdateManager; it may still be null when a step closes,
     * which then writes blank GPS fields.
     */
    protected Location location = null;

    protected TextView dataValueTextView = null;
    protected TextView dataUnitTextView = null;

    protected ProgressDialogFragment dialogFragment = null;
    protected boolean isCanceled = false;

    protected MeasurementData measurementData = null;
    /**
     * Per-step entries from EnergyCheckUtil.getStepList; the entry at stepIndex - 1 belongs to
     * this step and receives the merged step values.
     */
    protected List<KeyValueEntry> saveDataList = new ArrayList<>();
    /**
     * JPEG written by saveStepImage, later passed with stepMap to EnergyCheckUtil.createStepHash.
     */
    protected File stepImageFile = null;
    /**
     * Step number from EXTRA_REFERRER, accepted only from 1 to 4 because saveDataList is read at
     * stepIndex - 1.
     */
    protected int stepIndex = 0;

    protected KeyValueEntry deviceEntry = null;
    /**
     * Built from the device entry's option map; meter replies are looked up under this key in
     * every result map.
     */
    protected String deviceManagementKey = null;

    /**
     * Save state: -1 idle, 10 releasing an old hold, 30 asking for a hold, 40 checking the hold,
     * 50 reading held values, 60 capturing the photo, 70 releasing the hold after the photo, 80
     * waiting for a location. Only 50 lets readings into stepMap, and only 80 lets setStepLocation
     * finish the step.
     */
    protected int stepProgress = -1;
    /**
     * Values for this step: cleared when HOLD ON or HOLD? replies arrive, filled by setStepData,
     * saveStepImage and setStepLocation, and finally sent as JSON.
     */
    protected Map stepMap = new HashMap();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getContentViewResourceId());

        // When the app setting asks for a camera without rotation, the screen is locked to the
        // orientation it has at creation, so turning the device does not recreate the activity
        // mid-measurement.
        if (AppUtil.isCameraNoRotate()) {
            Configuration mConfiguration = this.getResources().getConfiguration();
            if(mConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else if(mConfiguration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
        // Keeps the display on while measuring; destroy clears the flag again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Returning right after finish() matters: Android then skips onStart and onResume and goes
        // to onDestroy, so the orientation service and BLE manager, left unset, are never reached.
        if(!initMeasurementData()) {
            finish();
            return;
        }

        if(!initView()) {
            finish();
            return;
        }

        // Must exist before onResume resumes it and before setStepLocation reads azimuth, roll and
        // pitch from it.
        orientationService = new OrientationService();
        initBleManager();

    }

    /**
     * Starts the camera asynchronously and wires the back and save buttons; it always reports
     * success, so onCreate stops here only if an override returns false.
     */
    protected boolean initView() {
        startCamera();

        findViewById(R.id.BackLinearLayout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onClickBackButton();
            }
        });

        findViewById(R.id.SaveButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onClickSaveButton();
            }
        });

        dataValueTextView = (TextView) findViewById(R.id.DataValueTextView);
        dataUnitTextView = (TextView) findViewById(R.id.DataUnitTextView);
        return true;
    }

    /**
     * The provider future completes later, and its listener runs on the main executor, so the view
     * lookups and the mImageCapture assignment happen on the main thread.
     */
    private void startCamera() {
        final ListenableFuture<ProcessCameraProvider> cameraProviderFuture =
                ProcessCameraProvider.getInstance(this);
        cameraProviderFuture.addListener(new Runnable() {
            @Override
            public void run() {
                try {
                    ProcessCameraProvider cameraProvider = cameraProviderFuture.get();

                    PreviewView previewView = (PreviewView) findViewById(R.id.CameraPreviewView);
                    Preview preview = new Preview.Builder()
                            .build();

                    preview.setSurfaceProvider(previewView.getSurfaceProvider());

                    CameraSelector cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA;

                    // Unbinds anything bound earlier so that preview and capture can be bound
                    // fresh to this activity's lifecycle.
                    cameraProvider.unbindAll();

                    // Rotation is taken from the display now and refreshed again in
                    // startTakePicture, so the saved image follows the orientation at the moment
                    // of capture.
                    mImageCapture = new ImageCapture.Builder()
                            .setTargetRotation(getWindowManager().getDefaultDisplay().getRotation())
                            .build();

                    final Camera camera = cameraProvider.bindToLifecycle(
                            EnergyCheckStepMeasureActivity.this
                            , cameraSelector
                            , preview
                            , mImageCapture);

                    final ImageView lightImageView = (ImageView) findViewById(R.id.LightImageView);

                    // Without a flash unit the light button gets no click listener and shows the
                    // disabled icon, so isLightOn stays false.
                    if(camera.getCameraInfo().hasFlashUnit()) {
                        findViewById(R.id.LightFrameLayout).setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                if(isLightOn) {
                                    camera.getCameraControl().enableTorch(false);
                                    isLightOn = false;
                                    lightImageView.setImageResource(R.drawable.light_off_icon);
                                } else {
                                    camera.getCameraControl().enableTorch(true);
                                    isLightOn = true;
                                    lightImageView.setImageResource(R.drawable.light_on_icon);
                                }
                            }
                        });
                    } else {
                        lightImageView.setImageResource(R.drawable.light_disabled_icon);
                    }

                    // Reports camera readiness through taskCompleted, the callback shared with the
                    // BLE and location sources.
                    Map resultMap = new HashMap();
                    resultMap.put("TASK_MODE", "EnergyCheckUtil.TASK_MODE_CAMERA_IS_READY");

                    taskCompleted(resultMap);
                } catch (ExecutionException | InterruptedException e) {
                    // Only failures of the provider future are caught; when one occurs
                    // mImageCapture stays null, so Save remains inert.
                    Log.e("HOGE", e.getLocalizedMessage(), e);
                }
            }
        }, ContextCompat.getMainExecutor(this));
    }

    /**
     * The measurement arrives as a parcelable or, failing that, is loaded by EXTRA_MEASUREMENT_ID.
     * The method calls finish and returns false when the step lies outside 1 to 4; a missing
     * EXTRA_REFERRER parses to 0 and is rejected the same way.
     */
    protected boolean initMeasurementData() {
        Intent intent = getIntent();
        if(intent == null) return false;

        this.stepIndex = FenvaDorUtil.s2i(intent.getStringExtra("EXTRA_REFERRER"), 0);
        this.measurementData = (MeasurementData) intent.getParcelableExtra("EXTRA_MEASUREMENT");
        if(this.measurementData == null) {
            String measurementId = intent.getStringExtra("EXTRA_MEASUREMENT_ID");
            if(!FenvaDorUtil.isNullOrNone(measurementId)) {
                this.measurementData = AppUtil.getMeasurementData(this, measurementId);
            }
        }
        if(this.stepIndex<1 || this.stepIndex>4) {
            finish();
            return false;
        }

        // Rebuilt on every call so the list holds exactly the entries getStepList returns for this
        // measurement.
        saveDataList.clear();
        saveDataList.addAll(EnergyCheckUtil.getStepList(getApplicationContext(), measurementData, true));
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        this.orientationService.resume(this);

        if (AppUtil.isGooglePlayServicesAvailable(this, false)) {
            if (debug > 2) {
                Log.v("HOGE", "isGooglePlayServicesAvailable is true");
            }
            // One manager is kept across resume cycles; onPause stops its updates but keeps the
            // object.
            if (mLocationUpdateManager == null) {
                mLocationUpdateManager = new LocationUpdateManager(this, this);
            }
            mLocationUpdateManager.startLocationUpdates();
        } else {
            mLocationUpdateManager = null;
            if (debug > 2) {
                Log.v("HOGE", "isGooglePlayServicesAvailable is false");
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();

        this.orientationService.pause();

        if (mLocationUpdateManager != null) {
            mLocationUpdateManager.stopLocationUpdates();
        }
    }

    /**
     * Called from onDestroy; it clears keep-screen-on and shuts the capture executor down so it
     * accepts no new tasks.
     */
    public void destroy() {
        if (debug > 1) Log.v("HOGE", "destroy()");

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mCaptureExecutor.shutdown();
    }

    @Override
    protected void onDestroy() {
        destroy();

        super.onDestroy();
    }

    /**
     * Finishes without calling setResult, so the caller gets the default canceled result, and
     * slides out to the right, opposite to stopStepMeasure.
     */
    public void onClickBackButton(){
        finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

    public void onClickSaveButton() {
        // Ignores repeated presses while a save is running, and presses before the camera is bound.
        if(isTaking || mImageCapture == null) return;
        isTaking = true;

        // This is the same Play services check that gates LocationUpdateManager in onResume; when
        // it fails, the press is dropped and isTaking is reset so the button works again.
        if(AppUtil.isGooglePlayServicesAvailable(this, true)) {
            LocationManager mLocationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
            // isTaking stays true here, because the dialog's only button finishes the activity.
            if(!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                showLocationAlertDialog();
                return;
            }

            this.showProgressDialog(getResources().getString(R.string.common_in_progress)
                    ,"taking"
                    ,getResources().getString(R.string.function_energycheck_do_not_move_camera));

            // With state at 10 the hold is released first; the OK reply to HOLD OFF in this state
            // makes taskCompleted send HOLD ON, so the held values are taken after the press.
            stepProgress = 10;
            bleManager.getDriver().setCommand(":MEAS:HOLD OFF\r\n");
        } else {
            isTaking = false;
        }
    }

    /**
     * Formats the message into the dialog text; the dialog's only button finishes the activity,
     * and a touch outside does not dismiss it.
     */
    protected void showMeasureWithMinusConfirmDialog(String message) {
        AlertDialog mAlertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.common_confirm)
                .setMessage(getResources().getString(R.string.function_energycheck_measure_with_minus_dialog_message, message))
                .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .create();
        mAlertDialog.setCanceledOnTouchOutside(false);
        mAlertDialog.show();
    }

    /**
     * The dialog shown by onClickSaveButton when GPS is off; its only button finishes the
     * activity, and a touch outside does not dismiss it.
     */
    protected void showLocationAlertDialog() {
        AlertDialog mAlertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.common_confirm)
                .setMessage(R.string.function_energycheck_location_alert_dialog_message)
                .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .create();
        mAlertDialog.setCanceledOnTouchOutside(false);
        mAlertDialog.show();
    }

    /**
     * Parses a QMEAS reply for this device. The text must contain a CRLF: before it is a header
     * whose first field, read by s2i with default 0, is the channel count, and after it are
     * records like "[a,b][c,d]". Splitting on "][" leaves brackets only at the two ends, which the
     * loop strips. Example: header "3,..." with body "[a,b][c,d][e,f]" gives "a,b", "c,d" and
     * "e,f" as channels 0, 1 and 2.
     */
    protected void addData(Map resultMap) {
        if(debug > 2) {
            Log.v("HOGE", "resultMap=" + resultMap);
        }

        // Replies from other devices, or replies with no option text, are ignored.
        KeyValueEntry entry = (KeyValueEntry) resultMap.get(deviceManagementKey);
        if(entry == null) return;

        String result = entry.optionText;
        if(result == null) return;

        if(debug > 2) {
            Log.v("HOGE", "add data : result = " + result);
        }

        String[] temps = new String[2];
        int index = result.indexOf("\r\n");
        temps[0] = result.substring(0, index);
        temps[1] = result.substring(index + "\r\n".length());
        int count = FenvaDorUtil.s2i(FenvaDorUtil.getStrings(temps[0], ",")[0], 0);
        String[] records = FenvaDorUtil.getStrings(temps[1], "][");
        // Only the first count records are used, so the body must hold at least that many.
        for (int i = 0; i < count; i++) {
            String record = records[i].trim();
            if(record.charAt(0) == '[') {
                record = record.substring(1);
            }
            if(record.endsWith("]")) {
                record = record.substring(0, record.length()-1);
            }
            records[i] = record;

            String[] data = FenvaDorUtil.getStrings(record, ",");
            // Each record's comma fields build one ChannelValue, passed on with its zero-based
            // channel index.
            ChannelValue channelValue = new ChannelValue(data);
            setStepData(i, channelValue);
        }
    }

    /**
     * Channel 0 always refreshes the on-screen value and unit. Only while stepProgress is 50 is
     * each channel also stored in stepMap as "ch1", "ch2" and so on, and the merged map written
     * back into this step's saveDataList entry.
     */
    protected void setStepData(int ch, ChannelValue channelValue) {
        if(ch == 0) {
            dataValueTextView.setText(channelValue.value);
            dataUnitTextView.setText(channelValue.getValueUnit());
        }

        Log.v("HOGE", "stepProgress="+stepProgress);
        if(stepProgress == 50) {
            KeyValueEntry entry = saveDataList.get(stepIndex-1);
            // Starts from the entry's existing options, which after channel 0 already hold the
            // values written for earlier channels.
            stepMap.putAll(entry.optionMap);

            if(ch == 0) {
                stepMap.put("measuretime", AppUtil.getDateTime());
            }

            Map mapCh = new HashMap();
            // Without an actualValue the display string is stored as it is; otherwise
            // AppUtil.getExponent formats the number.
            if(channelValue.actualValue == null) {
                mapCh.put("expvalue", channelValue.value);
            } else {
                mapCh.put("expvalue", AppUtil.getExponent(channelValue.actualValue));
            }
            mapCh.put("value", channelValue.value);
            mapCh.put("si", channelValue.si);
            mapCh.put("unit", channelValue.unit);
            mapCh.put("function", channelValue.function);
            mapCh.put("mode", channelValue.mode);
            mapCh.put("status1", channelValue.status1);
            mapCh.put("status2", channelValue.status2);
            stepMap.put("ch"+(ch+1), mapCh);

            // Fields set only once per reading, on channel 0: blank meter and integration fields,
            // the retry counter and the suspend flag.
            if(ch == 0) {
                stepMap.put("meter1", "");
                stepMap.put("meter2", "");
                stepMap.put("start", "");
                stepMap.put("stop", "");
                stepMap.put("integrationcycle", "");
                stepMap.put("integrationtime", "");
                stepMap.put("expectedtime", "");

                String retry = (String) entry.optionMap.get("retry");
                // A missing or unreadable retry parses to -1 and becomes "0"; a stored "2" becomes
                // "3", so every recorded save of this step adds one.
                int retryValue = FenvaDorUtil.s2i(retry, -1);
                retryValue++;
                stepMap.put("retry", String.valueOf(retryValue));

                // suspend is "0" while the measurement has no id yet and "1" once it has one.
                if(FenvaDorUtil.isNullOrNone(measurementData.getMeasurementId())) {
                    stepMap.put("suspend", "0");
                } else {
                    stepMap.put("suspend", "1");
                }
            }
            Log.v("HOGE", "stepMap#setStepData : " + stepMap);

            entry.optionMap.putAll(stepMap);

            // The third channel (index 2) ends the reading: the manager is marked as holding, the
            // state moves to 60 and the capture starts 200 ms later.
            if(ch == 2) {
                bleManager.isHolding = true;
                stepProgress = 60;

                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        Log.v("HOGE", "camera startTakePicture");
                        startTakePicture();
                    }
                }, 200);
            }
        }

    }

    /**
     * Captures into memory on mCaptureExecutor. On success the still is shown after 100 ms and
     * handed to onPictureTaken 100 ms later; on error the hold is undone as a null bitmap would
     * undo it.
     */
    protected void startTakePicture() {
        mImageCapture.setTargetRotation(getWindowManager().getDefaultDisplay().getRotation());

        mImageCapture.takePicture(mCaptureExecutor, new ImageCapture.OnImageCapturedCallback() {
            @Override
            public void onCaptureSuccess(ImageProxy image) {
                AppUtil.playShutterSound();
                final Bitmap bitmap = AppUtil.getBitmapFromImageProxy(image);
                // Both delays run on mHandler, so the view changes happen on the main thread even
                // though this callback runs on the capture executor.
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        findViewById(R.id.CameraPreviewView).setVisibility(View.INVISIBLE);

                        ImageView imageView = (ImageView) findViewById(R.id.CameraImageView);
                        imageView.setVisibility(View.VISIBLE);
                        imageView.setImageBitmap(bitmap);

                        mHandler.postDelayed(new Runnable() {
                            public void run() {
                                onPictureTaken(bitmap);
                            }
                        }, 100);
                    }
                }, 100);
            }

            @Override
            public void onError(ImageCaptureException exception) {
                Log.e("HOGE", "takePicture failed", exception);
                // The state is reset to -1 before HOLD OFF is sent, so its OK reply takes the
                // taskCompleted branch that resumes live QMEAS readings instead of starting a new
                // hold.
                mHandler.post(new Runnable() {
                    public void run() {
                        stepProgress = -1;
                        bleManager.getDriver().setCommand(":MEAS:HOLD OFF\r\n");
                        bleManager.isHolding = false;
                        dismissProgressDialog();
                        isTaking = false;
                    }
                });
            }
        });
    }

    /**
     * Reached both from location updates and from the timeout posted in taskCompleted. Setting the
     * state to -1 first means that whichever call arrives first while the state is 80 is the only
     * one that acts.
     */
    protected void setStepLocation(Location location) {
        if (debug > 2) {
            Log.v(
                    "HOGE", "location @ " + getClass().getSimpleName() + " = "
                            + location);
        }

        if(stepProgress==80) {
            stepProgress = -1;

            // The list always has 11 items: latitude, longitude, altitude, accuracy and fix time
            // (all blank when location is null), three "0" fields, then azimuth, roll and pitch.
            List gpsList = new ArrayList();
            if (location == null) {
                gpsList.add("");
                gpsList.add("");
                gpsList.add("");
                gpsList.add("");
                gpsList.add("");
            } else {
                gpsList.add(String.valueOf(location.getLatitude()));
                gpsList.add(String.valueOf(location.getLongitude()));
                gpsList.add(String.valueOf(location.getAltitude()));
                gpsList.add(String.valueOf(location.getAccuracy()));
                gpsList.add(String.valueOf(AppUtil.getDateTime(location.getTime())));
            }

            gpsList.add("0");
            gpsList.add("0");
            gpsList.add("0");
            gpsList.add(String.valueOf(orientationService.getAzimuth()));
            gpsList.add(String.valueOf(orientationService.getRoll()));
            gpsList.add(String.valueOf(orientationService.getPitch()));
            stepMap.put("gps", gpsList);

            // The hash covers stepMap as built so far together with the image file, seeded from a
            // string resource, so it is added after every other field.
            String random = getResources().getString(R.string.function_energycheck_hash_seed);
            List stephash = EnergyCheckUtil.createStepHash(random, stepMap, stepImageFile);
            stepMap.put("stephash", stephash);
            Log.v("HOGE", "stepMap#setStepLocation : " + stepMap);

            dismissProgressDialog();
            stopStepMeasure();
        }
    }

    /**
     * Meter replies use the command text itself as their mode. Each HOLD ON, HOLD OFF and HOLD?
     * branch advances stepProgress and sends the next command. The other modes carry location
     * updates, QMEAS data, a BLE timeout that finishes the activity, or a cancel that ends the
     * save.
     */
    @Override
    public void taskCompleted(Map<String, ?> resultMap) {
        String taskMode = (String) resultMap.get("TASK_MODE");
        if (debug > 2) {
            Log.v("HOGE", "taskMode=" + taskMode + "@" + getClass().getSimpleName());
        }

        if ("LocationUpdateManager.TASK_MODE".equals(taskMode)) {
            location = (Location) resultMap.get("RESULT");
            if (debug > 2) {
                Log.v(
                        "HOGE", "location " + location + " @ " + getClass().getSimpleName());
            }
            // Every update is stored and passed on, but setStepLocation acts only while the state
            // is 80.
            setStepLocation(location);

        } else if ("TASK_MODE_BLE_DATA_RECEIVED".equals(taskMode)) {
            Map result = (Map) resultMap.get("RESULT");
            addData(result);
        } else if ("TASK_MODE_BLE_TIME_OUT".equals(taskMode)) {
            finish();
        } else if ("TASK_MODE_CANCELED".equals(taskMode)) {
            dismissProgressDialog();
            isTaking = false;
        } else if(":MEAS:HOLD ON\r\n".equals(taskMode)) {
            // A fresh hold starts a new collection, so values from any earlier attempt are
            // dropped.
            stepMap.clear();

            Map map = (Map) resultMap.get("RESULT");
            KeyValueEntry keyValueEntry = (KeyValueEntry) map.get(deviceManagementKey);
            if(keyValueEntry != null) {
                String result = keyValueEntry.optionText.trim();
                Log.v("HOGE", "HOLD ON : " + result);
                // Only an exact "OK" advances the state; any other reply leaves it where it is.
                if("OK".equals(result)) {
                    stepProgress = 40;
                    bleManager.getDriver().setCommand(":MEAS:HOLD?\r\n");
                }
            }

        } else if(":MEAS:HOLD OFF\r\n".equals(taskMode)) {
            Map map = (Map) resultMap.get("RESULT");
            KeyValueEntry keyValueEntry = (KeyValueEntry) map.get(deviceManagementKey);
            if(keyValueEntry != null) {
                String result = keyValueEntry.optionText.trim();
                Log.v("HOGE", "HOLD OFF : " + result);
                if("OK".equals(result)) {
                    Log.v("HOGE", "stepProgress = "+stepProgress);
                    // There are three cases. At 70 the photo is saved and the step waits for a
                    // location. At -1 a capture failed. Any other state is the first release after
                    // a Save press, which goes on to ask for a hold.
                    if(stepProgress == 70) {
                        boolean isGooglePlayServices = AppUtil.isGooglePlayServicesAvailable(this, true);
                        if (isGooglePlayServices) {
                            stepProgress = 80;
                            // The driver gets a null command for the wait; the delayed check
                            // closes the step with the stored location if no update reaches
                            // setStepLocation first within EnergyCheckUtil.LOCATION_TIME_OUT_TIME.
                            bleManager.getDriver().setCommand(null);

                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    if(stepProgress == 80) {
                                        setStepLocation(location);
                                    }
                                }
                            }, EnergyCheckUtil.LOCATION_TIME_OUT_TIME);
                        } else {
                            // Without Play services the step ends after the photo with no result
                            // set: live readings resume and the button is freed.
                            stepProgress = -1;
                            bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
                            dismissProgressDialog();
                            isTaking = false;
                        }

                    } else if(stepProgress == -1) {
                        // The hold was released after a failed picture; live readings resume.
                        bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
                    } else {
                        stepProgress = 30;
                        bleManager.getDriver().setCommand(":MEAS:HOLD ON\r\n");
                    }
                }
            }

        } else if(":MEAS:HOLD?\r\n".equals(taskMode)) {
            stepMap.clear();
            Map map = (Map) resultMap.get("RESULT");
            KeyValueEntry keyValueEntry = (KeyValueEntry) map.get(deviceManagementKey);
            if(keyValueEntry != null) {
                String result = keyValueEntry.optionText.trim();
                Log.v("HOGE", "IS HOLD : " + result);
                // If the meter is not holding, HOLD ON is sent again, so this pair of commands
                // repeats until the answer is "ON".
                if("ON".equals(result)) {
                    stepProgress = 50;
                    bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
                } else {
                    stepProgress = 30;
                    bleManager.getDriver().setCommand(":MEAS:HOLD ON\r\n");
                }
            }
        }
    }

    /**
     * Reuses the launching intent, adds the measurement (which may carry a new image folder) and
     * stepMap as JSON, and sets RESULT_OK. Errors are only printed, and the activity finishes
     * either way.
     */
    protected void stopStepMeasure() {
        try {
            if(debug > 1) {
                Log.v("HOGE", "stepMap = "+stepMap);
            }
            Intent mIntent = getIntent();
            mIntent.putExtra("EXTRA_MEASUREMENT", measurementData);
            mIntent.putExtra("EXTRA_DATA", AppUtil.map2json2text(stepMap));
            setResult(RESULT_OK, mIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }

        finish();
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    protected void saveStepImage(Bitmap bitmap) {
        Log.v("HOGE", "savePhotoImage=("+bitmap+")");
        // The folder name lives in measurementData; when it is missing, a random UUID is created
        // and stored back, so later images share it once the measurement is returned.
        String folder = (String) measurementData.get("folder");
        Log.v("HOGE", "folder = "+folder);
        if(FenvaDorUtil.isNullOrNone(folder)) {
            folder = UUID.randomUUID().toString();
            measurementData.put("folder", folder);
        }

        File folderFile = new File(AppUtil.getDataSavePath(getApplicationContext(), folder));
        folderFile.mkdirs();

        // One file per step, so step 3 writes "step3picture.jpg" and retaking a step replaces the
        // earlier picture.
        String filename = "step"+stepIndex+"picture.jpg";
        stepImageFile = new File(folderFile, filename);
        stepMap.put("picname", filename);
        stepMap.put("pictime", AppUtil.getDateTime());
        stepMap.put("maincamera", "0");

        try {
            if(debug > 2) {
                Log.v("HOGE", "stepImageFile : " + stepImageFile);
            }
            FileOutputStream fos = new FileOutputStream(stepImageFile);
            // Writes at the highest JPEG quality; a write failure is only printed, and the flow
            // still goes on to savedStepImage.
            boolean bRet = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
            if (debug > 2) {
                Log.v("HOGE", "bitmap.compress : " + bRet);
            }

            AppUtil.registMediaDB(getApplicationContext(), stepImageFile.toString(), "image/jpeg");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Swaps the still image back to the live preview before the hold is released.
        findViewById(R.id.CameraPreviewView).setVisibility(View.VISIBLE);

        ImageView imageView = (ImageView) findViewById(R.id.CameraImageView);
        imageView.setVisibility(View.INVISIBLE);
        imageView.setImageBitmap(null);

        savedStepImage();
        Log.v("HOGE", "stepMap#savePhotoImage : " + stepMap);
    }

    /**
     * Moves to state 70 and releases the meter's hold; the OK reply to that HOLD OFF makes
     * taskCompleted wait for a location.
     */
    protected void savedStepImage() {

        stepProgress = 70;

        Log.v("HOGE", "setCommand=(:MEAS:HOLD OFF\r\n)");
        bleManager.getDriver().setCommand(":MEAS:HOLD OFF\r\n");

        bleManager.isHolding = false;
    }

    /**
     * A null bitmap cancels the save just as a capture error does. Otherwise the image is scaled
     * down when either side exceeds the absolute configured maximum, then saved, and the original
     * bitmap is recycled.
     */
    public void onPictureTaken(Bitmap bitmap) {
        if (bitmap == null) {
            stepProgress = -1;
            bleManager.getDriver().setCommand(":MEAS:HOLD OFF\r\n");
            bleManager.isHolding = false;
            dismissProgressDialog();
            isTaking = false;
            return;
        }

        try {
            int maxWidth = EnergyCheckUtil.MAX_IMAGE_WIDTH;
            int maxHeight = EnergyCheckUtil.MAX_IMAGE_HEIGHT;
            int bitmap_width = bitmap.getWidth();
            int bitmap_height = bitmap.getHeight();
            if(bitmap_width > Math.abs(maxWidth) || bitmap_height > Math.abs(maxHeight)) {
                Bitmap resize = FenvaDorImageUtil.resizeBitmap(bitmap, maxWidth, maxHeight);
                saveStepImage(resize);
            } else {
                saveStepImage(bitmap);
            }

            bitmap.recycle();
        } catch (Exception e){
        }
    }

    /**
     * Reads the device entry from EXTRA_ENTRY, merges its parsed optionText into its optionMap and
     * derives the management key. A failure there is swallowed and leaves deviceManagementKey
     * null.
     */
    public void initBleManager() {
        Intent intentBle = getIntent();
        if (intentBle != null) {
            this.deviceEntry = intentBle.getParcelableExtra("EXTRA_ENTRY");
            if (this.deviceEntry != null) {
                try {
                    this.deviceEntry.optionMap.putAll(AppUtil.text2map(this.deviceEntry.optionText));
                    this.deviceManagementKey = BluetoothLeManager.createManagementKey(this.deviceEntry.optionMap);
                } catch (Exception e) {
                }
            }
        }

        // The manager and a new EnergyCheckConnectionDriver share this one-entry list; the driver
        // starts out polling QMEAS, which feeds the live display.
        List<KeyValueEntry> bluetoothLeList = new ArrayList<>();
        bluetoothLeList.add(this.deviceEntry);
        this.bleManager = GennectCrossConnectionManager.getInstance(
                getApplicationContext(), this, bluetoothLeList);

        GennectCrossConnectionDriver driver = new EnergyCheckConnectionDriver(this.bleManager);
        driver.initBluetoothLeList(bluetoothLeList);
        driver.setCommand(":BLE:QMEAS?\r\n");

        this.bleManager.setGennectCrossConnectionDriver(driver);

    }

    /**
     * Any dialog still shown is dismissed first, so dialogFragment tracks at most one; errors from
     * show are ignored.
     */
    public void showProgressDialog(String title, String type, String message){
        this.isCanceled = false;
        try {
            if (dialogFragment != null) {
                dialogFragment.dismiss();
            }
            dialogFragment = ProgressDialogFragment.newInstance(title, type, message, -1, false);
            dialogFragment.show(getSupportFragmentManager(), "ProgressDialogFragment");
        } catch (Exception e) {
        }
    }

    /**
     * Works when no dialog is shown; the field is cleared either way, and errors from dismiss are
     * ignored.
     */
    public void dismissProgressDialog(){
        this.isCanceled = true;
        if (dialogFragment != null) {
            try {
                dialogFragment.dismiss();
            } catch (Exception e) {
            }
        }
        dialogFragment = null;
    }

    /**
     * Layout hook called from onCreate; a subclass can supply another layout that keeps the same
     * view ids.
     */
    protected int getContentViewResourceId() {
        return R.layout.function_energycheck_step_measure;
    }
}
