/*
 * Runs the lux measurement editor. The user places points on a floor picture and fills each point
 * with an illuminance value. A value can be typed in a number dialog (manual mode), taken from
 * readings pushed by a Bluetooth LE connection driver, or returned from LuxMeasureActivity. The
 * record is then saved to files and the database, with an optional cloud upload. Dialogs, BLE
 * events and location fixes all arrive through taskCompleted, and returning screens arrive through
 * onMyActivityResult. Both routes update the shared measurementData, dataList, pictureBitmap and
 * deployableCount state. initBleManager reads deviceEntry, so initMeasurementData must have filled
 * it from the intent before onCreate reaches that call.
 */
package com.syverel.dpm.func.lux;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.FenvaDorImageUtil;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.DataListActivity;
import com.syverel.dpm.LocationUpdateManager;
import com.syverel.dpm.MeasurementDataEditor;
import com.syverel.dpm.R;
import com.syverel.dpm.ble.BluetoothLeManager;
import com.syverel.dpm.ble.GennectCrossConnectionManager;
import com.syverel.dpm.cloud.CloudUploadConfirmDialogFragment;
import com.syverel.dpm.cloud.CloudUploadHokTask;
import com.syverel.dpm.cloud.CloudUploaderDialogFragment;
import com.syverel.dpm.cloud.CloudUtil;
import com.syverel.dpm.dao.ChannelValue;
import com.syverel.dpm.dao.DeviceManager;
import com.syverel.dpm.dao.MeasurementData;
import com.syverel.dpm.db.AppDBConnection;
import com.syverel.dpm.db.MeasurementDataManager;
import com.syverel.dpm.fragment.EditNumberDialogFragment;
import com.syverel.dpm.fragment.SeekBarDialogFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

/**
 * Picture tab fragments are looked up by tag: "f0" is the LuxPictureFragment that holds the
 * selected point, and "f1" is the LuxDataFragment list. Any method that finds no fragment under
 * its tag quietly skips that step.
 */
public class LuxActivity extends LuxViewerActivity implements MeasurementDataEditor {
    /**
     * Logging level: values above 2 turn on verbose traces, above 1 the save and destroy traces,
     * and above 0 the stack traces for BLE data errors.
     */
    private int debug = 3;
    /**
     * Instrument chosen on the previous screen, read from the EXTRA_ENTRY intent extra. Its
     * optionMap holds model, serial, instrument, maker, address, rf_strength and the live status
     * keys. createMeasureData, save and initBleManager dereference it directly, so they expect it
     * to be set.
     */
    protected KeyValueEntry deviceEntry = null;
    /**
     * Built from deviceEntry's options in initMeasurementData. addData uses it as the key that
     * picks this instrument's text out of a BLE result map.
     */
    protected String deviceManagementKey = null;
    protected DeviceManager deviceManager = null;
    /**
     * Last reading parsed by addData. onClickMeasureButton forwards it as text in EXTRA_DATA when
     * it opens LuxMeasureActivity.
     */
    protected ChannelValue channelValue = null;
    protected LocationUpdateManager mLocationUpdateManager = null;
    /**
     * Latest fix delivered through the "LocationUpdateManager.TASK_MODE" event. createMeasureData
     * writes it as gps only for a record being inserted for the first time.
     */
    protected Location location = null;
    /**
     * Starts as manual, with values typed by hand. initMeasurementData switches it to editor mode
     * when the device entry carries a BLE address. getMode exposes it to the parent class.
     */
    protected String mode = "LUX_MEASUREMENT_MODE_MANUAL";
    /**
     * Toggled by the dim mode menu item. The measure flow reads that menu item's checked state
     * directly rather than this field.
     */
    protected boolean isDimMode = false;
    /**
     * When on, checkContinuityMeasure moves the selection to the next point that has no value
     * after each measurement. It is loaded from lux_continuity in initView and written back by the
     * menu toggle.
     */
    protected boolean isContinuityMeasureMode = false;

    protected GennectCrossConnectionManager bleManager;
    protected LuxConnectionDriver connectionDriver;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Extras returned by the upload confirm dialog. An "upload" entry of "yes" makes save start a
     * cloud upload using its measurementGroupId and folder entries.
     */
    private Map cloudUserUploadData = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        try {
            // If construction throws, deviceManager stays null and is passed to the upload task
            // unchanged.
            deviceManager = new DeviceManager(getApplicationContext());
        } catch (Exception e) {

        }
        // Sets up BLE only when deviceEntry has an address; otherwise bleManager and
        // connectionDriver stay null.
        initBleManager();
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // No picture file means nothing to measure on yet, so the picture names are cleared and
        // the work edit screen opens. If that screen is cancelled while still without a picture,
        // onMyActivityResult leaves for the device selection screen.
        if (LuxUtil.getPictureFile(getApplicationContext(), measurementData) == null) {
            measurementData.put("lux_picture", "");
            measurementData.put("lux_figure", "");
            Intent intent = new Intent(getApplicationContext(), LuxWorkEditActivity.class);
            intent.putExtra("EXTRA_MEASUREMENT", measurementData);
            activityResultLauncherMap.get(AppUtil.REQUEST_LUX_WORK_EDIT).launch(intent);
        } else {
            // With a picture already present, the back label reads home, because going back offers
            // to save.
            TextView backTextView = (TextView) findViewById(R.id.ActionBarBackTextView);
            backTextView.setText(R.string.home_title);
        }

        findViewById(R.id.DataTitleLinearLayout).setVisibility(View.GONE);
        // Manual mode has no connected instrument, so the device status box is hidden.
        if("LUX_MEASUREMENT_MODE_MANUAL".equals(getMode()))
        {
            findViewById(R.id.DeviceViewBox).setVisibility(View.GONE);
        }
    }

    @Override
    protected void initActivityResultLauncher()
    {
        activityResultLauncherMap.put(AppUtil.REQUEST_LUX_MEASURE, getActivityResultLauncher(AppUtil.REQUEST_LUX_MEASURE));
        activityResultLauncherMap.put(AppUtil.REQUEST_LUX_WORK_EDIT, getActivityResultLauncher(AppUtil.REQUEST_LUX_WORK_EDIT));
        activityResultLauncherMap.put(AppUtil.REQUEST_LUX_PICTURE_SELECT, getActivityResultLauncher(AppUtil.REQUEST_LUX_PICTURE_SELECT));
        activityResultLauncherMap.put(AppUtil.REQUEST_LUX_PDF_IMAGE_SELECTOR, getActivityResultLauncher(AppUtil.REQUEST_LUX_PDF_IMAGE_SELECTOR));
        activityResultLauncherMap.put(AppUtil.REQUEST_LUX_PICTURE_CAMERA, getActivityResultLauncher(AppUtil.REQUEST_LUX_PICTURE_CAMERA));
    }

    @Override
    public void onResume() {
        super.onResume();
        if (AppUtil.isGooglePlayServicesAvailable(this, false)) {
            if (debug > 2) Log.v("HOGE", "isGooglePlayServicesAvailable is true");
            if (mLocationUpdateManager == null) {
                mLocationUpdateManager = new LocationUpdateManager(this, this);
            }
            mLocationUpdateManager.startLocationUpdates();
        } else {
            // Dropping the manager keeps onPause from stopping updates that were never started.
            mLocationUpdateManager = null;

            if (debug > 2) Log.v("HOGE", "isGooglePlayServicesAvailable is false");
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mLocationUpdateManager != null) {
            mLocationUpdateManager.stopLocationUpdates();
        }
    }

    @Override
    protected boolean initActionBar() {
        // The custom action bar shows its back arrow; onHomeClicked handles taps on it.
        AppUtil.initActionBar(this, (String) null, this).getCustomView()
                .findViewById(R.id.ActionBarBackImageView).setVisibility(View.VISIBLE);
        return true;
    }

    @Override
    protected boolean initView() {
        super.initView();

        // Only the exact string "on" enables continuity; a missing or other value turns it off.
        if ("on".equals(measurementData.get("lux_continuity"))) {
            isContinuityMeasureMode = true;
        } else {
            isContinuityMeasureMode = false;
        }

        ///////////////////////////////////
        findViewById(R.id.ViewLinearLayout).setVisibility(View.GONE);
        findViewById(R.id.EditLinearLayout).setVisibility(View.VISIBLE);

        findViewById(R.id.DeleteButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickDeleteButton();
            }
        });

        findViewById(R.id.MeasureButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing true means an already measured point asks for confirmation instead of
                // being measured over.
                onClickMeasureButton(true);
            }
        });

        if("LUX_MEASUREMENT_MODE_MANUAL".equals(getMode()))
        {
            ImageView measureImageView = (ImageView) findViewById(R.id.MeasureImageView);
            // Manual mode shows a keypad style icon on the measure button instead of the device
            // icon.
            measureImageView.setImageResource(R.drawable.function_lux_manual_icon);
        }

        findViewById(R.id.FinishButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickFinishButton();
            }
        });
        ///////////////////////////////////
        if (deviceEntry == null) {
            // Without a device the signal and battery icons are hidden, and the title is blanked.
            deviceSignalStrengthImageView.setVisibility(View.INVISIBLE);
            deviceTitleTextView.setText("");
            deviceBatteryStrengthImageView.setVisibility(View.INVISIBLE);
        } else {
            // The spacer images hold the icon space until addData and the RSSI events supply real
            // levels.
            deviceSignalStrengthImageView.setImageResource(R.drawable.spacer_32_32);
            deviceTitleTextView.setText(deviceEntry.value);
            deviceBatteryStrengthImageView.setImageResource(R.drawable.spacer_32_32);
        }
        return true;
    }

    @Override
    protected void onClickDeleteButton() {
        LuxPictureFragment fragment = (LuxPictureFragment) getSupportFragmentManager().findFragmentByTag("f0");
        if (fragment != null) {
            fragment.deleteValue();
        }
    }

    /**
     * Measures the selected point. In manual mode it opens a number dialog for values 0 to
     * 999999.00 with uri "data", and the answer returns in taskCompleted. In device mode with the
     * dim menu item checked, it opens LuxMeasureActivity, whose result arrives in
     * onMyActivityResult. Otherwise the fragment commits the current value and continuity moves
     * on. A point that already has a value asks for confirmation first when show_alert is true.
     */
    protected void onClickMeasureButton(boolean show_alert) {
        LuxPictureFragment fragment = (LuxPictureFragment) getSupportFragmentManager().findFragmentByTag("f0");
        // Without the picture fragment there is no selected point, so nothing happens.
        if (fragment == null) {
            return;
        }

        KeyValueEntry item = fragment.getKeyValueEntry();
        // Manual mode returns here whether or not a point is selected, so the device path below
        // never runs.
        if("LUX_MEASUREMENT_MODE_MANUAL".equals(getMode()))
        {
            if(item != null) {
                EditNumberDialogFragment editNumberDialogFragment = EditNumberDialogFragment.newInstance(
                        getResources().getString(R.string.common_measure_value),
                        "data",
                        item.value, null, null,
                        InputType.TYPE_CLASS_NUMBER, "0", "999999.00");
                editNumberDialogFragment.show(getSupportFragmentManager(), "EditNumberDialogFragment");
            }
            return;
        }
        if (item != null) {
            String value = (String) item.optionMap.get("value");
            if (FenvaDorUtil.isNullOrNone(value)) {
                // mMenu must already be inflated by initMenu before this lookup runs.
                if(mMenu.findItem(R.id.FunctionLuxChangeDimModeMenuItem).isChecked() == true){
                    Intent intent = new Intent(getApplicationContext(), LuxMeasureActivity.class);
                    intent.putExtra("EXTRA_ENTRY", deviceEntry);
                    if (channelValue != null) {
                        intent.putExtra("EXTRA_DATA", channelValue.toString());
                    }
                    activityResultLauncherMap.get(AppUtil.REQUEST_LUX_MEASURE).launch(intent);
                    return;
                }
            } else {
                // Confirmation only clears the value. The user presses measure again, and the
                // point then takes the empty value branch above.
                if (show_alert) {
                    showDataRemeasureConfirmDialog();
                    return;
                }
                if(mMenu.findItem(R.id.FunctionLuxChangeDimModeMenuItem).isChecked() == true){
                    Intent intent = new Intent(getApplicationContext(), LuxMeasureActivity.class);
                    intent.putExtra("EXTRA_ENTRY", deviceEntry);
                    if (channelValue != null) {
                        intent.putExtra("EXTRA_DATA", channelValue.toString());
                    }
                    activityResultLauncherMap.get(AppUtil.REQUEST_LUX_MEASURE).launch(intent);
                    return;
                }
            }
        }

        // Reached when no point is selected, or when the dim menu item is unchecked.
        fragment.measureValue();
        checkContinuityMeasure(fragment);
    }

    /**
     * Yes removes measuretime, value, unit and range from the selected point, redraws the picture
     * and restores the measure button label. Cancel changes nothing.
     */
    private void showDataRemeasureConfirmDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.common_confirm)
                .setMessage(R.string.function_lux_data_remeasure_confirm_dialog_message)
                .setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        LuxPictureFragment fragment = (LuxPictureFragment) getSupportFragmentManager().findFragmentByTag("f0");
                        if (fragment == null) {
                            return;
                        }

                        KeyValueEntry item = fragment.getKeyValueEntry();
                        if (item != null) {
                            item.optionMap.remove("measuretime");
                            item.optionMap.remove("value");
                            item.optionMap.remove("unit");
                            item.optionMap.remove("range");
                            fragment.updateImageView(true);
                            measureTextView.setText(R.string.function_lux_button_measure);
                        }
                    }
                })
                .setNegativeButton(R.string.common_cancel, null)
                .show();
    }

    /**
     * The actual save waits for the confirm dialog. Its "confirm" uri comes back through
     * TASK_MODE_CONFIRM_COMPLETED, which calls save(true).
     */
    protected void onClickFinishButton() {
        showDataSaveConfirmDialog();
    }

    @Override
    protected void setEditButtonEnabled(boolean enable_delete, boolean enable_measure, int text_resource_id, boolean enable_finish) {
        findViewById(R.id.DeleteButton).setEnabled(enable_delete);
        findViewById(R.id.MeasureButton).setEnabled(enable_measure);
        if (text_resource_id != -1) {
            measureTextView.setText(text_resource_id);
        }
        findViewById(R.id.FinishButton).setEnabled(enable_finish);
    }

    /**
     * Does nothing when no picture is loaded. Otherwise it asks before deleting the picture and
     * figure files.
     */
    private void showResetPictureConfirmDialog() {
        if (pictureBitmap == null) {
            return;
        }

        new AlertDialog.Builder(this)
                .setTitle(R.string.common_caution)
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setMessage(R.string.function_lux_reset_picture_confirm_dialog_message)
                .setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both files are deleted before their names are blanked, because the
                        // lookups resolve the files from those names.
                        File file = LuxUtil.getPictureFile(getApplicationContext(), measurementData);
                        if (file != null) {
                            file.delete();
                        }
                        file = LuxUtil.getFigureFile(getApplicationContext(), measurementData);
                        if (file != null) {
                            file.delete();
                        }

                        // All placed points are dropped along with the picture, since their
                        // coordinates belong to it.
                        dataList.clear();
                        measurementData.put("lux_picture", "");
                        measurementData.put("lux_figure", "");
                        pictureBitmap = null;
                        pictureWidth = 0;
                        pictureHeight = 0;

                        TextView backTextView = (TextView) findViewById(R.id.ActionBarBackTextView);
                        // With pictureBitmap now null, a home tap opens the work edit screen
                        // instead of the save dialog.
                        backTextView.setText(R.string.common_back);

                        LuxPictureFragment fragment = (LuxPictureFragment) getSupportFragmentManager().findFragmentByTag("f0");
                        if (fragment != null) {
                            fragment.updateImageView(false);
                            fragment.resetView();
                        }
                    }
                })
                .setNegativeButton(R.string.common_cancel, null)
                .show();
    }

    /**
     * Removes every selected entry from dataList once the user confirms.
     */
    private void showDataDeleteConfirmDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.common_confirm)
                .setMessage(R.string.data_delete_confirm_dialog_message)
                .setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The i-- keeps the index on the element that shifted into the removed
                        // slot. For selected A and B and unselected C, A is removed at 0, B moves
                        // to 0 and is removed next, and C stays.
                        for (int i = 0; i < dataList.size(); i++) {
                            KeyValueEntry item = dataList.get(i);
                            if (item.isSelected) {
                                dataList.remove(i);
                                i--;
                            }
                        }

                        refreshDataList();

                        LuxPictureFragment fragment = (LuxPictureFragment) getSupportFragmentManager().findFragmentByTag("f0");
                        if (fragment != null) {
                            fragment.clearValue();
                        }

                        (valueListAdapter).notifyDataSetChanged();
                    }
                })
                .setNegativeButton(R.string.common_cancel, null)
                .show();
    }

    /**
     * The upload option is offered only when a cloud token is stored. The "confirm" uri makes save
     * open the data list afterwards.
     */
    private void showDataSaveConfirmDialog() {
        boolean isTokenExist = !FenvaDorUtil.isNullOrNone(CloudUtil.getToken(this));

        CloudUploadConfirmDialogFragment dialogFragment = CloudUploadConfirmDialogFragment.newInstance(
                getString(R.string.common_confirm), "confirm",
                getString(R.string.function_lux_data_save_confirm_dialog_message), isTokenExist, true
        );
        dialogFragment.show(getSupportFragmentManager(), "CloudUploadConfirmDialogFragment");
    }

    /**
     * Saves through saveData and logs an analytics event. Then it either uploads and navigates
     * when the task completes, or toasts and navigates at once. startDataListActivity chooses
     * between opening the data list and simply finishing.
     */
    private void save(boolean startDataListActivity)
    {
        if (saveData()) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            String app_uuid = sharedPreferences.getString("PREF_APP_UUID", "");
            String model, serial, result, tab, error_msg;
            // If either the model or the serial is missing, both are reported as empty.
            if (deviceEntry.optionMap.get("model") == null || deviceEntry.optionMap.get("serial") == null) {
                model = "";
                serial = "";
            } else {
                model = deviceEntry.optionMap.get("model").toString();
                serial = deviceEntry.optionMap.get("serial").toString();
            }
            // Without an RSSI reading the event carries an empty model and result; with one, the
            // result carries the serial.
            if (deviceEntry.optionMap.get("rf_strength") == null) {
                model = "";
                result = "";
            } else {
                result = serial;
            }

            tab = "Complete";
            error_msg = "";

            AppUtil.logFirebaseEventNew(mFirebaseAnalytics, FirebaseAnalytics.Event.SELECT_CONTENT,
                    model, result, app_uuid, "Lux", tab, error_msg);

            // String.valueOf turns a missing "upload" entry into "null", which never equals "yes".
            boolean upload = cloudUserUploadData != null && String.valueOf(cloudUserUploadData.get("upload")).equals("yes");
            if (upload) {
                final CloudUploaderDialogFragment dialogFragment = CloudUploaderDialogFragment.newInstance(false);
                dialogFragment.show(getSupportFragmentManager(), "CloudUploaderDialogFragment");
                // The upload task starts on mHandler 250 ms after the progress dialog is shown.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        TaskCompleteListener listener = new TaskCompleteListener() {
                            @Override
                            public void taskCompleted(Map<String, ?> resultMap) {
                                // The upload task's RESULT text, when present, is shown as a
                                // toast.
                                String message = (String) resultMap.get("RESULT");
                                if (message != null) {
                                    FenvaDorAndroidUtil.showToast(getApplicationContext(), message);
                                }
                                // Any exception from dismissing the progress dialog is ignored, so
                                // navigation still happens.
                                try {
                                    dialogFragment.dismiss();
                                } catch (Exception e) {
                                }
                                if (startDataListActivity) {
                                    startDataListActivity("function_lux", measurementData);
                                } else {
                                    finish();
                                }
                            }
                        };
                        // The upload task receives a one-element list that holds only this record.
                        List<MeasurementData> list = new ArrayList<>();
                        list.add(measurementData);
                        String measurementGroupId = (String) cloudUserUploadData.get("measurementGroupId");
                        String folder = (String) cloudUserUploadData.get("folder");
                        new CloudUploadHokTask(LuxActivity.this, mHandler, listener, deviceManager, list, measurementGroupId, folder).execute();
                    }
                }, 250);
                // This "Upload" event is logged when the upload is scheduled, before the task has
                // finished.
                AppUtil.logFirebaseEventNew(mFirebaseAnalytics, FirebaseAnalytics.Event.SELECT_CONTENT,
                        model, result, app_uuid, "Lux", "Upload", error_msg);

            } else {
                FenvaDorAndroidUtil.showToast(this,
                        getResources().getString(R.string.common_measurement_data_saved, measurementData.getFunctionName()));

                if (startDataListActivity) {
                    startDataListActivity("function_lux", measurementData);
                } else {
                    finish();
                }
            }
        } else {
            // A null measurement id from createMeasureData leaves the user on this screen with a
            // failure toast.
            FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.common_data_save_failed));
        }
    }

    /**
     * Same dialog as the finish button, but the "home" uri makes save finish the activity instead
     * of opening the data list.
     */
    private void showBackToHomeConfirmDialog() {
        boolean isTokenExist = !FenvaDorUtil.isNullOrNone(CloudUtil.getToken(this));

        CloudUploadConfirmDialogFragment dialogFragment = CloudUploadConfirmDialogFragment.newInstance(
                getString(R.string.common_confirm), "home",
                getString(R.string.function_lux_data_save_confirm_dialog_message), isTokenExist, true);
        dialogFragment.show(getSupportFragmentManager(), "CloudUploadConfirmDialogFragment");
    }

    @Override
    protected boolean onHomeClicked() {
        if (debug > 2) Log.v("HOGE", "onHomeClicked()");
        if (pictureBitmap == null) {
            Intent intent = new Intent(getApplicationContext(), LuxWorkEditActivity.class);
            intent.putExtra("EXTRA_MEASUREMENT", measurementData);
            activityResultLauncherMap.get(AppUtil.REQUEST_LUX_WORK_EDIT).launch(intent);
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            return true;
        }
        showBackToHomeConfirmDialog();
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onTabChanged(String tabId) {
        if (mMenu == null) {
            return;
        }

        if ("f0".equals(tabId)) {
            mMenu.findItem(R.id.FunctionLuxRootMenuItem).setVisible(true);
            mMenu.findItem(R.id.FunctionLuxDeleteMenuItem).setVisible(false);

            File file = LuxUtil.getPictureFile(getApplicationContext(), measurementData);
            // Reset picture is enabled only while a picture file exists.
            mMenu.findItem(R.id.FunctionLuxResetPictureMenuItem).setEnabled(file != null);
            mMenu.findItem(R.id.FunctionLuxChangeUnitFcMenuItem).setVisible(false);
            if ("LUX_MEASUREMENT_MODE_MANUAL".equals(getMode())) {
                mMenu.findItem(R.id.FunctionLuxChangeDimModeMenuItem).setVisible(false);
                // When the foot-candle unit is not available, the manual unit is forced back to
                // lx.
                if (LuxUtil.isFcAvailable()) {
                    mMenu.findItem(R.id.FunctionLuxChangeUnitFcMenuItem).setVisible(true);
                } else {
                    mMenu.findItem(R.id.FunctionLuxChangeUnitFcMenuItem).setVisible(false);
                    manualunit = "lx";
                }
            } else {
                // Device mode offers the dim mode item instead of the unit toggle.
                mMenu.findItem(R.id.FunctionLuxChangeDimModeMenuItem).setVisible(true);
            }
            mMenu.findItem(R.id.FunctionLuxChangeUnitFcMenuItem).setChecked("FC".equals(manualunit));
            mMenu.findItem(R.id.FunctionLuxChangePictureValueMenuItem).setChecked(isValueDraw);

            findViewById(R.id.DeleteButton).setVisibility(View.VISIBLE);
            findViewById(R.id.MeasureButton).setVisibility(View.VISIBLE);

        } else if ("f1".equals(tabId)) {
            mMenu.findItem(R.id.FunctionLuxRootMenuItem).setVisible(false);
            mMenu.findItem(R.id.FunctionLuxDeleteMenuItem).setVisible(true);

            // The data tab uses the delete menu item, so the picture edit buttons are hidden
            // there.
            findViewById(R.id.DeleteButton).setVisibility(View.GONE);
            findViewById(R.id.MeasureButton).setVisibility(View.GONE);
        }
        notifyDataSetChanged();
    }

    /**
     * Runs each time the root menu opens, so enabled and checked states follow the current
     * picture, point list and modes. Value size is enabled only when at least one point exists.
     */
    protected void initPrepareRootMenu() {
        File file = LuxUtil.getPictureFile(getApplicationContext(), measurementData);
        mMenu.findItem(R.id.FunctionLuxResetPictureMenuItem).setEnabled(file != null);

        if (LuxUtil.isFcAvailable()) {
            mMenu.findItem(R.id.FunctionLuxChangeUnitFcMenuItem).setVisible(true);
        } else {
            mMenu.findItem(R.id.FunctionLuxChangeUnitFcMenuItem).setChecked(false);
            mMenu.findItem(R.id.FunctionLuxChangeUnitFcMenuItem).setVisible(false);
            manualunit = "lx";
        }
        mMenu.findItem(R.id.FunctionLuxRotatePictureRightMenuItem).setEnabled(true);
        mMenu.findItem(R.id.FunctionLuxRotatePictureLeftMenuItem).setEnabled(true);
        mMenu.findItem(R.id.FunctionLuxContinuityMeasureModeMenuItem).setChecked(isContinuityMeasureMode);
        mMenu.findItem(R.id.FunctionLuxChangePictureValueMenuItem).setEnabled(true);
        mMenu.findItem(R.id.FunctionLuxPictureValueSizeMenuItem).setEnabled(dataList.size() != 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (debug > 2) Log.v("HOGE", "onOptionsItemSelected(" + item + ")");

        int id = item.getItemId();
        if (id == R.id.FunctionLuxRootMenuItem) {
            initPrepareRootMenu();
            return super.onOptionsItemSelected(item);
        } else if (id == R.id.FunctionLuxEditWorkMenuItem) {
            Intent intent = new Intent(getApplicationContext(), LuxWorkEditActivity.class);
            intent.putExtra("EXTRA_MEASUREMENT", measurementData);
            activityResultLauncherMap.get(AppUtil.REQUEST_LUX_WORK_EDIT).launch(intent);
            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            return true;
        } else if (id == R.id.FunctionLuxResetPictureMenuItem) {
            showResetPictureConfirmDialog();
            return true;
        } else if (id == R.id.FunctionLuxChangeUnitFcMenuItem) {
            // Checkable menu items do not toggle themselves, so the new state is computed and set
            // by hand before manualunit follows it.
            boolean is_checked = !item.isChecked();
            item.setChecked(is_checked);
            if (is_checked) {
                manualunit = "FC";
            } else {
                manualunit = "lx";
            }
            return true;
        } else if (id == R.id.FunctionLuxChangePictureValueMenuItem) {
            return super.onOptionsItemSelected(item);
        } else if (id == R.id.FunctionLuxChangeDimModeMenuItem) {
            // Only the checked flag and the field change here; onClickMeasureButton reads the
            // checked flag later.
            isDimMode = !item.isChecked();
            item.setChecked(isDimMode);
            return true;
        } else if (id == R.id.FunctionLuxContinuityMeasureModeMenuItem) {
            isContinuityMeasureMode = !item.isChecked();
            item.setChecked(isContinuityMeasureMode);

            // Storing the flag in measurementData lets initView restore it and createMeasureData
            // write it into the options.
            if (isContinuityMeasureMode) {
                measurementData.put("lux_continuity", "on");
            } else {
                measurementData.put("lux_continuity", "off");
            }
            return true;
        } else if (id == R.id.FunctionLuxRotatePictureRightMenuItem) {
            if (pictureBitmap != null) {
                // Order matters: setPictureBitmap remaps point coordinates with the old width and
                // height before swapping the bitmap. The new bitmap is then written to disk and
                // redrawn.
                Bitmap rotatedBitmap = FenvaDorImageUtil.rotateBitmap(pictureBitmap, 90f);
                setPictureBitmap(rotatedBitmap, "rotate90");
                savePictureBitmap();
                LuxPictureFragment fragment = (LuxPictureFragment) getSupportFragmentManager().findFragmentByTag("f0");
                if (fragment != null) {
                    fragment.updateImageView(true);
                }
            }
            return true;
        } else if (id == R.id.FunctionLuxRotatePictureLeftMenuItem) {
            if (pictureBitmap != null) {
                // Same sequence as the right rotation, turning 90 degrees the other way.
                Bitmap rotatedBitmap = FenvaDorImageUtil.rotateBitmap(pictureBitmap, -90f);
                setPictureBitmap(rotatedBitmap, "rotate-90");
                savePictureBitmap();
                LuxPictureFragment fragment = (LuxPictureFragment) getSupportFragmentManager().findFragmentByTag("f0");
                if (fragment != null) {
                    fragment.updateImageView(true);
                }
            }
            return true;
        } else if (id == R.id.FunctionLuxPictureValueSizeMenuItem) {
            // The slider shows 40 minus the current count; for a count of 10 it starts at 30.
            // taskCompleted converts the slider value back the same way.
            SeekBarDialogFragment dialogFragment = SeekBarDialogFragment.newInstance(
                    null, "deployable_cnt", 40 - deployableCount,
                    null, 5, 35, 1, "BOTTOM"
            );
            dialogFragment.show(getSupportFragmentManager(), "SeekBarDialogFragment");
            return true;
        } else if (id == R.id.FunctionLuxDeleteMenuItem) {
            // Deletes the entries selected in the data list, after a check and a confirmation.
            deleteValue();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void deleteValue() {
        // With nothing selected it only shows an alert.
        if (valueListAdapter.getSelectedItemList().size() == 0) {
            FenvaDorAndroidUtil.showAlertDialog(this, null, getResources().getString(R.string.common_no_data_selected));
        } else {
            showDataDeleteConfirmDialog();
        }
    }

    @Override
    protected void initMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.function_lux, menu);
        mMenu = menu;
        onTabChanged("f0");
    }

    /**
     * Writes pictureBitmap over the record's picture file at quality 100, as PNG when the name
     * ends in .png and JPEG otherwise. It returns false when there is no bitmap or the write
     * throws.
     */
    protected boolean savePictureBitmap() {
        if (pictureBitmap == null) {
            return false;
        }

        try {
            String folder = (String) measurementData.get("folder");
            File dir = new File(AppUtil.getDataSavePath(getApplicationContext(), folder));

            String fileName = (String) measurementData.get("lux_picture");
            if (FenvaDorUtil.isNullOrNone(fileName)) {
                // A record with no picture name yet falls back to picture.jpg.
                fileName = "picture.jpg";
            }

            Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
            if (fileName.toLowerCase().endsWith(".png")) {
                compressFormat = Bitmap.CompressFormat.PNG;
            }

            File file = new File(dir, fileName);
            FileOutputStream fos = new FileOutputStream(file);
            boolean saved = pictureBitmap.compress(compressFormat, 100, fos);
            if (debug > 2) Log.v("HOGE", "scaled.saved=" + saved);
            fos.flush();
            fos.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Replaces the picture after a rotation and remaps each point's stored x and y. Points without
     * coordinates, or with both values unparsable (-1), are skipped. Every remaining point needs
     * its RectF under "$ValuePointRect<RectF>". A null bitmap leaves everything unchanged, and
     * types other than the two rotations only swap the bitmap.
     */
    protected void setPictureBitmap(Bitmap bitmap, String type) {
        if (bitmap != null) {
            if ("rotate90".equals(type)) {
                for (int i = 0; i < dataList.size(); i++) {
                    KeyValueEntry item = dataList.get(i);
                    Map mapData = (Map) item.optionMap.get("coordinate");
                    if (mapData == null) {
                        continue;
                    }

                    int orig_x = FenvaDorUtil.s2i((String) mapData.get("x"), -1);
                    int orig_y = FenvaDorUtil.s2i((String) mapData.get("y"), -1);
                    if (orig_x == -1 && orig_y == -1) {
                        continue;
                    }

                    RectF rect = (RectF) item.optionMap.get("$ValuePointRect<RectF>");
                    // Clockwise turn using the old height. With a height of 600, a point at
                    // (100,200) and a 40x20 rect, x = 600-200-10-20 = 370 and y = 100+20-10 = 110.
                    int updated_x = (int) (pictureHeight - orig_y - rect.height() / 2 - rect.width() / 2);
                    int updated_y = (int) (orig_x + rect.width() / 2 - rect.height() / 2);

                    mapData.put("x", String.valueOf(updated_x));
                    mapData.put("y", String.valueOf(updated_y));
                    item.optionMap.put("coordinate", mapData);
                }
            } else if ("rotate-90".equals(type)) {
                for (int i = 0; i < dataList.size(); i++) {
                    KeyValueEntry item = dataList.get(i);
                    Map mapData = (Map) item.optionMap.get("coordinate");
                    if (mapData == null) {
                        continue;
                    }

                    int orig_x = FenvaDorUtil.s2i((String) mapData.get("x"), -1);
                    int orig_y = FenvaDorUtil.s2i((String) mapData.get("y"), -1);
                    if (orig_x == -1 && orig_y == -1) {
                        continue;
                    }

                    RectF rect = (RectF) item.optionMap.get("$ValuePointRect<RectF>");
                    // Counter-clockwise turn using the old width. With a width of 800, a point at
                    // (100,200) and a 40x20 rect, x = 200+10-20 = 190 and y = 800-100-20-10 = 670.
                    int updated_x = (int) (orig_y + rect.height() / 2 - rect.width() / 2);
                    int updated_y = (int) (pictureWidth - orig_x - rect.width() / 2 - rect.height() / 2);

                    mapData.put("x", String.valueOf(updated_x));
                    mapData.put("y", String.valueOf(updated_y));
                    item.optionMap.put("coordinate", mapData);
                }
            }

            // Width and height are updated only after the loops, which depend on the previous
            // values.
            pictureBitmap = bitmap;
            pictureWidth = pictureBitmap.getWidth();
            pictureHeight = pictureBitmap.getHeight();
        }
    }

    @Override
    public String getMeasurementDummyResult() {
        return new StringBuilder().toString();
    }

    @Override
    public String createMeasureData() {
        Calendar date = Calendar.getInstance();

        String folder = (String) measurementData.get("folder");
        if (FenvaDorUtil.isNullOrNone(folder)) {
            // A record without a folder, for example after a failed copy in initMeasurementData,
            // gets a fresh UUID folder here.
            folder = UUID.randomUUID().toString();
            measurementData.put("folder", folder);
        }

        String measurementId = measurementData.getMeasurementId();

/////////////////////////////////////////////////////////////////////
        Map dataMap = new HashMap();
        dataMap.put("title", dataTitleEditText.getText().toString());

        // The header fields take arrays, so the single instrument is wrapped in one-element arrays
        // for a2s.
        String[] model = new String[1];
        String[] serial = new String[1];
        String[] instruments = new String[1];
        model[0] = (String) deviceEntry.optionMap.get("model");
        serial[0] = (String) deviceEntry.optionMap.get("serial");
        instruments[0] = (String) deviceEntry.optionMap.get("instrument");
        if (FenvaDorUtil.isNullOrNone(instruments[0])) {
            // With no instrument name, it is composed as model#serial.
            instruments[0] = model[0] + "#" + serial[0];
        }

        if (FenvaDorUtil.isNullOrNone(measurementId)) {
            if (location == null) {
                dataMap.put("gps", "");
            } else {
                // The gps field is latitude, longitude and two zeros, separated by tabs.
                dataMap.put("gps", location.getLatitude() + "\t" + location.getLongitude() + "\t" + 0 + "\t" + 0);
            }
            dataMap.put("comment", FenvaDorUtil.replaceIfTxt((String) measurementData.get("comment"), null, ""));
            dataMap.put("tag", FenvaDorUtil.replaceIfTxt((String) measurementData.get("tag"), null, ""));
        } else {
            dataMap.put("date", AppUtil.getDateTime(date.getTime()));
            dataMap.put("gps", FenvaDorUtil.replaceIfTxt((String) measurementData.get("gps"), null, ""));
            dataMap.put("comment", FenvaDorUtil.replaceIfTxt((String) measurementData.get("comment"), null, ""));
            dataMap.put("tag", FenvaDorUtil.replaceIfTxt((String) measurementData.get("tag"), null, ""));
        }
        dataMap.put("date", AppUtil.getDateTime(date.getTime()));
        dataMap.put("remarks", AppUtil.getHaaderRemarks(FenvaDorUtil.replaceIfTxt((String) measurementData.get("remarks"), null, "")));
        dataMap.put("type", dataType);
        dataMap.put("model", MeasurementData.a2s(model));
        dataMap.put("serial", MeasurementData.a2s(serial));
        dataMap.put("instrument", MeasurementData.a2s(instruments));
        dataMap.put("folder", folder);
        dataMap.put("co_folders", FenvaDorUtil.replaceIfTxt((String) measurementData.get("co_folders"), null, ""));
        dataMap.put("group_path", FenvaDorUtil.replaceIfTxt((String) measurementData.get("group_path"), null, ""));
        dataMap.put("data_flag", "data");
/////////////////////////////////////////////////////////////////////
        if (debug > 2) Log.v("HOGE", "data=" + dataMap);

        File parent = new File(AppUtil.getDataSavePath(getApplicationContext(), folder));
        parent.mkdirs();

        Map options = new HashMap();
        if (isValueDraw) {
            options.put("mode", "value,unit");
        } else {
            options.put("mode", "");
        }
        options.put("manualunit", manualunit);
        options.put("ver", "1.00");
        options.put("deployable_cnt", String.valueOf(deployableCount));
        // The label size follows deployableCount: 15 or more is S, 9 or less is L, and 10 to 14 is
        // M; a count of 12 gives M.
        if (deployableCount >= 15) {
            options.put("size", "S");
        } else if (deployableCount <= 9) {
            options.put("size", "L");
        } else {
            options.put("size", "M");
        }
        if (isContinuityMeasureMode) {
            options.put("continuity", "on");
        } else {
            options.put("continuity", "off");
        }

        measurementData.put("lux_maker", (String) deviceEntry.optionMap.get("maker"));

        Bitmap figureBitmap = LuxUtil.getPictureBitmap(pictureBitmap, null, true, dataList, valuePaint, valueEditPaint, noValuePaint, noValueEditPaint, isValueDraw, textMarginWidth, textMarginHeight);
        if (figureBitmap != null) {
            if (debug > 2) Log.v("HOGE", "figure bitmap : " + figureBitmap.getWidth() + ", " + figureBitmap.getHeight());
            // A landscape figure is turned to portrait before saving; a 1200x800 figure becomes
            // 800x1200.
            if (figureBitmap.getWidth() > figureBitmap.getHeight()) {
                figureBitmap = FenvaDorImageUtil.rotateBitmap(figureBitmap, 90f);
                if (debug > 2) Log.v("HOGE", "figureBitmap : " + figureBitmap.getWidth() + ", " + figureBitmap.getHeight());
            }
        }
        // The database is touched only when the files were written; otherwise the id is cleared.
        if (LuxUtil.saveData(getApplicationContext(), measurementData, dataList, figureBitmap, options)) {

            AppDBConnection con = null;
            try {
                con = AppDBConnection.createAppDBConnection(getApplicationContext());
                if (FenvaDorUtil.isNullOrNone(measurementId)) {
                    long id = con.insertMeasurementData(dataMap);
                    // An insert result of -1 is turned into an exception so the catch below
                    // reports the failure.
                    if (id == -1) throw new Exception("insertMeasurementData : " + id);
                    measurementId = String.valueOf(id);

                    // After an insert, the record and its point list are reloaded from storage, so
                    // later saves take the update path.
                    measurementData = con.getMeasurementData(measurementId, true);
                    dataList.clear();
                    List<KeyValueEntry> list = AppUtil.getDataList(getApplicationContext(), measurementData);
                    if (list != null) {
                        dataList.addAll(list);
                    }

                    if (debug > 1) Log.v("HOGE", "insertMeasurementData : " + id);
                } else {
                    int res = con.updateMeasurementData(measurementId, dataMap, false);
                    if (debug > 1) Log.v("HOGE", "udpateMeasurementData : " + res);

                    dataList.clear();
                    List<KeyValueEntry> list = AppUtil.getDataList(getApplicationContext(), measurementData);
                    if (list != null) {
                        dataList.addAll(list);
                    }
                }
            } catch (Exception e) {
                FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.common_data_save_failed));
                e.printStackTrace();
                // Any database error makes the method return null, which saveData reports as a
                // failed save.
                measurementId = null;
            } finally {
                if (con != null) con.close();
            }
        } else {
            FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.common_data_save_failed));
            measurementId = null;
        }
        return measurementId;
    }

    @Override
    public boolean saveData() {
        String measurementId = createMeasureData();

        if (debug > 2) Log.v("HOGE", "measurementId=" + measurementId);
        return measurementId != null;
    }

    /**
     * Parses one BLE data message for this instrument. The first parsed row holds status details,
     * and the next row, which needs at least three fields, becomes channelValue. It updates the
     * device icons and fills the selected point only while that point has no value. A hold flag of
     * "1" in the status row commits the value.
     */
    protected void addData(Map resultMap) throws Exception {
        Log.v("HOGE", "resultMap=" + resultMap);
        // Messages keyed for another instrument are ignored.
        String resultString = (String) resultMap.get(deviceManagementKey);
        if (resultString == null) {
            return;
        }

        if (debug > 2) Log.v("HOGE", "add data : result = " + resultString);
        List<String[]> list = AppUtil.parseMeasurementText(resultString);
        String[] detail_info = list.remove(0);
        if (list.size() == 0) {
            return;
        }
        String[] info = list.get(0);
        if (info.length < 3) {
            return;
        }

        // Old status keys are cleared first so they do not linger when the new status row is too
        // short to refill them.
        deviceEntry.optionMap.remove("DEVICE_STATUS");
        deviceEntry.optionMap.remove("blink");
        deviceEntry.optionMap.remove("bg_color");

        channelValue = new ChannelValue(info);
        // Status fields are read only when the row has at least six entries: index 1 is segment, 2
        // battery_level, 3 bg_color, 4 blink and 5 hold.
        if (detail_info.length > 5) {
            deviceEntry.optionMap.put("segment", detail_info[1]);
            deviceEntry.optionMap.put("battery_level", detail_info[2]);
            channelValue.battery_level = detail_info[2];
            deviceEntry.optionMap.put("bg_color", detail_info[3]);
            deviceEntry.optionMap.put("blink", detail_info[4]);
            deviceEntry.optionMap.put("hold", detail_info[5]);
        }

        String rf_strength = (String) deviceEntry.optionMap.get("rf_strength");
        deviceSignalStrengthImageView.setImageResource(AppUtil.getSignalStrengthResourceId(rf_strength));
        if (detail_info.length > 2) {
            deviceBatteryStrengthImageView.setImageResource(AppUtil.getBatteryStrengthResourceId(detail_info[2]));
        }

        if (detail_info.length > 5) {
            LuxPictureFragment fragment = (LuxPictureFragment) getSupportFragmentManager().findFragmentByTag("f0");
            if (fragment == null) {
                return;
            }
            KeyValueEntry item = fragment.getKeyValueEntry();
            if (item == null) {
                return;
            }
            // Live readings never overwrite a point that already holds a value.
            if (FenvaDorUtil.isNullOrNone((String) item.optionMap.get("value"))) {
                Map mapData = new HashMap();
                mapData.put("measuretime", AppUtil.getDateTime());
                mapData.put("value", channelValue.value);
                mapData.put("unit", channelValue.unit);
                mapData.put("range", channelValue.status2);
                fragment.updateValue(mapData, true);
                // A hold flag of "1" commits the shown reading and lets continuity mode move to
                // the next empty point.
                if ("1".equals(detail_info[5])) {
                    fragment.measureValue();
                    checkContinuityMeasure(fragment);
                }
            }
        }
    }

    /**
     * Runs on a BLE timeout. With a picture loaded it saves and opens the data list for this
     * record. In every case it closes this screen, unless the activity is already finishing.
     */
    protected void timeOut() {
        if (isFinishing()) {
            return;
        }

        if (pictureBitmap != null) {
            if (saveData()) {
                FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.common_measurement_data_saved, measurementData.getFunctionName()));

                Intent intent = new Intent(getApplicationContext(), DataListActivity.class);
                intent.putExtra("EXTRA_REFERRER", "function_lux");
                if (measurementData != null) {
                    intent.putExtra("EXTRA_MEASUREMENT_ID", measurementData.getMeasurementId());
                }
                startActivity(intent);
            } else {
                FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.common_data_save_failed));
            }
        }
        finish();
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    /**
     * Detaches the connection driver from the BLE manager and clears the keep-screen-on flag set
     * in onCreate.
     */
    private void destroyResources() {
        if (debug > 1) Log.v("HOGE", "destroy()");

        if (bleManager != null) {
            bleManager.setGennectCrossConnectionDriver(null);
        }

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * In continuity mode, searches dataList from the index given by the current entry's key for
     * the first point without a value, and selects it. With key "3", the search starts at index 3.
     * An unparsable key starts at 0, and when no empty point remains the selection stays. Both
     * tabs are refreshed either way.
     */
    private void checkContinuityMeasure(LuxPictureFragment fragment) {
        if (isContinuityMeasureMode) {
            KeyValueEntry item = fragment.getKeyValueEntry();
            int pos = FenvaDorUtil.s2i(item.key, 0);
            for (int i = pos; i < dataList.size(); i++) {
                item = dataList.get(i);
                if (!LuxUtil.hasValue(item)) {
                    fragment.setKeyValueEntry(item);
                    fragment.moveToEntry(item);
                    break;
                }
            }
        }
        notifyDataSetChanged();
        LuxDataFragment dataFragment = (LuxDataFragment) getSupportFragmentManager().findFragmentByTag("f1");
        if (dataFragment != null) {
            dataFragment.invalidateListView();
        }
    }

    @Override
    protected void onDestroy() {
        destroyResources();
        super.onDestroy();
    }

    @Override
    public void taskCompleted(Map<String, ?> resultMap) {
        String taskMode = (String) resultMap.get("TASK_MODE");
        if (debug > 2)
            Log.v("HOGE", "taskMode=" + taskMode + "@" + getClass().getSimpleName());

        if ("TASK_MODE_DISMISSED".equals(taskMode)) {
            String uri = (String) resultMap.get("URI");
            if (debug > 2) Log.v("HOGE", "uri=" + uri);
            if ("deployable_cnt".equals(uri)) {
                // On dialog dismissal the font is rebuilt from the committed deployableCount,
                // which undoes any slider preview.
                float fontSize = LuxUtil.getFontSize(pictureBitmap, deployableCount, textMarginWidth);
                initPaint(fontSize);

                updateImageView(true);
            }
        } else if ("TASK_MODE_SEEK_BAR_CHANGED".equals(taskMode)) {
            String uri = (String) resultMap.get("URI");
            if ("deployable_cnt".equals(uri)) {
                String result = (String) resultMap.get("RESULT");
                // An unparsable result defaults to 60, giving a count of -20, which the clamp
                // raises to the minimum.
                int ds = FenvaDorUtil.s2i(result, 60);

                String message = (String) resultMap.get("MESSAGE");
                if ("onStopTrackingTouch".equals(message)) {
                    // Preview only; deployableCount is committed on TASK_MODE_SEEK_BAR_COMPLETED
                    int count = 40 - ds;
                    if (count < LuxUtil.LUX_DEPLOYABLE_COUNT_MIN) {
                        count = LuxUtil.LUX_DEPLOYABLE_COUNT_MIN;
                    } else if (count > LuxUtil.LUX_DEPLOYABLE_COUNT_MAX) {
                        count = LuxUtil.LUX_DEPLOYABLE_COUNT_MAX;
                    }
                    if (debug > 2) Log.v("HOGE", "LuxActivity CHANGED : deployableCount=" + count);
                    float fontSize = LuxUtil.getFontSize(pictureBitmap, count, textMarginWidth);
                    if (debug > 2) Log.v("HOGE", "LuxActivity CHANGED : fontSize=" + fontSize);
                    initPaint(fontSize);

                    updateImageView(true);
                }
            }
        } else if ("TASK_MODE_SEEK_BAR_COMPLETED".equals(taskMode)) {
            String uri = (String) resultMap.get("URI");
            if ("deployable_cnt".equals(uri)) {
                String result = (String) resultMap.get("RESULT");
                int ds = FenvaDorUtil.s2i(result, 60);
                // The slider value is turned back into a count, clamped to the LuxUtil range,
                // applied to the paint, and stored as lux_deployable_cnt; a value of 30 gives 10.
                deployableCount = 40 - ds;
                if (deployableCount < LuxUtil.LUX_DEPLOYABLE_COUNT_MIN) {
                    deployableCount = LuxUtil.LUX_DEPLOYABLE_COUNT_MIN;
                } else if (deployableCount > LuxUtil.LUX_DEPLOYABLE_COUNT_MAX) {
                    deployableCount = LuxUtil.LUX_DEPLOYABLE_COUNT_MAX;
                }
                Log.v("HOGE", "deployableCount=" + deployableCount);
                float fontSize = LuxUtil.getFontSize(pictureBitmap, deployableCount, textMarginWidth);
                Log.v("HOGE", "fontSize=" + fontSize);
                initPaint(fontSize);

                updateImageView(true);
                measurementData.put("lux_deployable_cnt", String.valueOf(deployableCount));
            }
        } else if ("TASK_MODE_EDIT_TEXT_COMPLETED".equals(taskMode)) {
            String uri = (String) resultMap.get("URI");
            String result = (String) resultMap.get("RESULT");
            if (result == null) {
                result = "";
            }

            // The title dialog updates both the field and the saved data.
            if ("data_title".equals(uri)) {
                dataTitleEditText.setText(result);
                measurementData.put("title", result);
            } else if ("data".equals(uri)) {
                LuxPictureFragment fragment = (LuxPictureFragment) getSupportFragmentManager().findFragmentByTag("f0");
                if (fragment != null) {
                    if(LuxUtil.isValidMeasureValue(result)){
                        Map mapData = new HashMap();
                        mapData.put("measuretime", AppUtil.getDateTime());
                        mapData.put("value", result);
                        mapData.put("unit", manualunit);
                        mapData.put("range", "");
                        fragment.updateValue(mapData, false);
                        fragment.measureValue();
                        checkContinuityMeasure(fragment);
                    }
                    else FenvaDorAndroidUtil.showToast(this, getString(R.string.function_lux_measure_value_invalid));
                }
            }
        } else if ("LocationUpdateManager.TASK_MODE".equals(taskMode)) {
            location = (Location) resultMap.get("RESULT");
            if (debug > 2)
                Log.v("HOGE", "location " + location + " @ " + getClass().getSimpleName());
        } else if ("com.syverel.dpm.ble.ACTION_BLE_GATT_SERVICES_DISCOVERED".equals(taskMode)) {
            // nothing to do
        } else if ("com.syverel.dpm.ble.ACTION_BLE_READ_REMOTE_RSSI".equals(taskMode)) {
            // For RSSI events the device sits in RESULT and the integer RSSI in URI. Only a
            // matching address updates rf_strength, and any exception, such as a missing
            // deviceEntry, is ignored.
            BluetoothDevice device = (BluetoothDevice) resultMap.get("RESULT");
            String deviceAddress = device.getAddress();
            int rssi = (Integer) resultMap.get("URI");
            if (debug > 2) Log.v("HOGE", rssi + " @ " + deviceAddress);
            try {
                String target = (String) deviceEntry.optionMap.get("address");
                if (deviceAddress.equals(target)) {
                    deviceEntry.optionMap.put("rf_strength", AppUtil.rssi2strength(rssi));
                    if (debug > 2) Log.v("HOGE", "rf_strength=" + deviceEntry.optionMap.get("rf_strength"));
                }
            } catch (Exception e) {
            }
        } else if ("TASK_MODE_SELECTOR_ITEM_SELECTED".equals(taskMode)) {
            String uri = (String) resultMap.get("URI");
            KeyValueEntry item = (KeyValueEntry) resultMap.get("RESULT");
            if (debug > 2) Log.v("HOGE", "entry=" + item.key + ":" + item.value + "@" + uri);
            if ("LUX_DATA_FORMAT".equals(uri)) {
                // The "img" choice opens the system document picker for images, and "pdf" opens
                // the PDF page selector. Both results come back in onMyActivityResult.
                if ("img".equals(item.key)) {
                    //ファイルを選択
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("image/*");
                    activityResultLauncherMap.get(AppUtil.REQUEST_LUX_PICTURE_SELECT).launch(intent);
                } else if ("pdf".equals(item.key)) {
                    Intent intent = new Intent(getApplicationContext(), LuxSelectPdfImageActivity.class);
                    activityResultLauncherMap.get(AppUtil.REQUEST_LUX_PDF_IMAGE_SELECTOR).launch(intent);
                }
            } else if (uri.indexOf("#") != -1) {
                super.taskCompleted(resultMap);
            } else {

                onMenuSelected(item.key);
            }
        } else if ("TASK_MODE_BLE_DATA_RECEIVED".equals(taskMode)) {
            // Parse errors in addData are shown as a generic error dialog instead of ending the
            // activity.
            Map result = (Map) resultMap.get("RESULT");
            try {
                addData(result);
            } catch (Exception e) {
                if (debug > 0) {
                    e.printStackTrace();
                }
                FenvaDorAndroidUtil.showAlertDialog(this, getResources().getString(R.string.common_confirm), getResources().getString(R.string.commmon_error_message));
            }
        } else if ("TASK_MODE_BLE_TIME_OUT".equals(taskMode)) {
            if (debug > 2) Log.v("HOGE", "last:" + resultMap.get("RESULT"));
            (valueListAdapter).notifyDataSetChanged();
            // On timeout and on disconnect, the signal icon falls back to rf_strength_4 when no
            // strength is passed.
            deviceSignalStrengthImageView.setImageResource(AppUtil.getSignalStrengthResourceId(null, R.drawable.rf_strength_4));
            timeOut();
        } else if ("com.syverel.dpm.ble.ACTION_BLE_GATT_DISCONNECTED".equals(taskMode)) {
            deviceSignalStrengthImageView.setImageResource(AppUtil.getSignalStrengthResourceId(null, R.drawable.rf_strength_4));
        } else if ("TASK_MODE_BACK_FROM_ACTION_BAR".equals(taskMode)) {
            onHomeClicked();
        } else if ("TASK_MODE_CONFIRM_COMPLETED".equals(taskMode)) {
            // The confirm dialog's uri picks the ending: "confirm" from the finish button opens
            // the data list after saving, and "home" finishes.
            cloudUserUploadData = (Map) resultMap.get("EXTRA");
            Log.v("HOGE", "cloudUserUploadData=" + cloudUserUploadData);
            String uri = (String) resultMap.get("URI");
            save("confirm".equals(uri));
        } else {
            super.taskCompleted(resultMap);
        }
    }

    @Override
    protected boolean initMeasurementData() {
        super.initMeasurementData();
        dataType = "lux";
        if (measurementData == null) {
            measurementData = new MeasurementData();
            measurementData.setMeasurementDataManager(MeasurementDataManager.createMeasurementDataManager(this));
            measurementData.put("type", dataType);
        }

        String measurementId = measurementData.getMeasurementId();

        if (FenvaDorUtil.isNullOrNone(measurementId)) {
            String folder = UUID.randomUUID().toString();
            measurementData.put("folder", folder);
            measurementData.put("lux_mode", "value,unit");
            measurementData.put("lux_ver", "1.00");
        } else {
            String folder = (String) measurementData.get("folder");
            String new_folder = UUID.randomUUID().toString();

            try {
                File src_parent = new File(AppUtil.getDataSavePath(getApplicationContext(), folder));
                File dest_parent = new File(AppUtil.getDataSavePath(getApplicationContext(), new_folder));
                dest_parent.mkdirs();
                if (debug > 2) Log.v("HOGE", "src=" + src_parent + " : dest=" + dest_parent);
                // The copy keeps file dates. If it fails, the folder is blanked and
                // createMeasureData makes a new one at save time.
                FileUtils.copyDirectory(src_parent, dest_parent, true);
                measurementData.put("folder", new_folder);
            } catch (Exception e) {
                measurementData.put("folder", "");
            }
        }

        Intent intent = getIntent();
        if (intent != null) {
            deviceEntry = intent.getParcelableExtra("EXTRA_ENTRY");
            if (debug > 2) Log.v("HOGE", "deviceEntry=" + deviceEntry);
            if (deviceEntry != null) {
                if (debug > 2) Log.v("HOGE", "deviceEntry.optionText=" + deviceEntry.optionText);
                try {
                    // The entry's option text is expanded into optionMap before any field is read
                    // from it.
                    deviceEntry.optionMap.putAll(AppUtil.text2map(deviceEntry.optionText));
                    measurementData.put("lux_instrument", (String) deviceEntry.optionMap.get("instrument"));
                    measurementData.put("lux_model", (String) deviceEntry.optionMap.get("model"));
                    measurementData.put("lux_maker", (String) deviceEntry.optionMap.get("maker"));
                    measurementData.put("lux_serial", (String) deviceEntry.optionMap.get("serial"));
                    // The management key must match the key the BLE layer uses in its result maps,
                    // or addData finds nothing.
                    deviceManagementKey = BluetoothLeManager.createManagementKey(deviceEntry.optionMap);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Only an instrument with an address measures over BLE; all others stay in manual
                // mode.
                if (!FenvaDorUtil.isNullOrNone((String) deviceEntry.optionMap.get("address"))) {
                    mode = "LUX_MEASUREMENT_MODE_EDITOR";
                }
            }
        }
        return true;
    }

    /**
     * Installs a chosen picture. It copies the source to the destination as the starting figure,
     * clears all points, records both file names, decodes a mutable bitmap and rebuilds the value
     * font for its size. Errors show an image save failure toast, and the picture fragment is
     * redrawn in every case.
     */
    private void setFigureFile(File sourceFile, File destinationFile) {
        try {
            FileUtils.copyFile(sourceFile, destinationFile);

            dataList.clear();
            measurementData.put("lux_picture", sourceFile.getName());
            measurementData.put("lux_figure", destinationFile.getName());

            if (sourceFile != null && sourceFile.isFile()) {
                BitmapFactory.Options options = AppUtil.getBitmapOptions(false);
                // A mutable bitmap is decoded; the picture is drawn on for the figure and rotated
                // in place later.
                options.inMutable = true;

                pictureBitmap = android.graphics.BitmapFactory.decodeFile(sourceFile.getAbsolutePath(), options);
                pictureWidth = pictureBitmap.getWidth();
                pictureHeight = pictureBitmap.getHeight();

                TextView backTextView = (TextView) findViewById(R.id.ActionBarBackTextView);
                backTextView.setText(R.string.home_title);

                float fontSize = LuxUtil.getFontSize(pictureBitmap, deployableCount, textMarginWidth);
                initPaint(fontSize);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.common_image_save_failed));
        }

        LuxPictureFragment fragment = (LuxPictureFragment) getSupportFragmentManager().findFragmentByTag("f0");
        if (fragment != null) {
            fragment.updateImageView(false);
        }
    }

    @Override
    protected void onMyActivityResult(int requestCode, int resultCode, Intent data) {
        if (debug > 2) Log.v("HOGE", "onActivityResult(" + requestCode + " : " + resultCode + ")");

        if (bleManager != null) {
            bleManager.setGennectCrossConnectionDriver(connectionDriver);
        }

        if (requestCode == AppUtil.REQUEST_LUX_MEASURE) {
            if (resultCode == RESULT_OK) {
                // The measure screen returns a ChannelValue in text form. Parse errors are
                // dropped, so a bad result leaves the point unchanged.
                String result = data.getStringExtra("EXTRA_DATA");
                Log.v("HOGE", "result : " + result);
                try {
                    ChannelValue cv = new ChannelValue(result);
                    LuxPictureFragment fragment = (LuxPictureFragment) getSupportFragmentManager().findFragmentByTag("f0");
                    if (fragment != null) {
                        Map mapData = new HashMap();
                        mapData.put("measuretime", AppUtil.getDateTime());
                        mapData.put("value", cv.value);
                        mapData.put("unit", cv.unit);
                        mapData.put("range", "");
                        fragment.updateValue(mapData, false);
                        fragment.measureValue();
                        checkContinuityMeasure(fragment);
                    }

                } catch (Exception e) {

                }
            }
            // The BLE manager reports to this activity again after the measure screen returns.
            bleManager.setTaskCompleteListener(this);
        } else if (requestCode == AppUtil.REQUEST_LUX_WORK_EDIT) {
            if (resultCode == RESULT_OK) {
                // The work edit screen returns the edited record, whose title is shown at once.
                measurementData = data.getParcelableExtra("EXTRA_MEASUREMENT");
                dataTitleEditText.setText((String) measurementData.get("title"));
            } else {
                // Cancelling work edit with no picture loaded goes back to device selection,
                // passing the original measurement and the device.
                if (pictureBitmap == null) {
                    Intent intent = new Intent(getApplicationContext(), LuxSelectDeviceActivity.class);
                    intent.putExtra("EXTRA_MEASUREMENT", (Parcelable) getIntent().getParcelableExtra("EXTRA_MEASUREMENT"));
                    intent.putExtra("EXTRA_ENTRY", deviceEntry);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                }
            }
        }  else if (requestCode == AppUtil.REQUEST_LUX_PICTURE_CAMERA) {
            if (resultCode == RESULT_OK) {
                dataList.clear();
                // A camera picture is expected at the fixed names picture.jpg and figure.jpg in
                // the record folder; all earlier points are dropped.
                measurementData.put("lux_picture", "picture.jpg");
                measurementData.put("lux_figure", "figure.jpg");

                File file = LuxUtil.getPictureFile(getApplicationContext(), measurementData);
                if (file != null && file.isFile()) {
                    BitmapFactory.Options options = AppUtil.getBitmapOptions(false);
                    options.inMutable = true;

                    pictureBitmap = android.graphics.BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                    pictureWidth = pictureBitmap.getWidth();
                    pictureHeight = pictureBitmap.getHeight();

                    TextView backTextView = (TextView) findViewById(R.id.ActionBarBackTextView);
                    backTextView.setText(R.string.home_title);

                    float fontSize = LuxUtil.getFontSize(pictureBitmap, deployableCount, textMarginWidth);
                    initPaint(fontSize);
                }

                LuxPictureFragment fragment = (LuxPictureFragment) getSupportFragmentManager().findFragmentByTag("f0");
                if (fragment != null) {
                    fragment.updateImageView(false);
                }
            }
        } else if (requestCode == AppUtil.REQUEST_LUX_PICTURE_SELECT) {
            if (resultCode == RESULT_OK && data != null) {
                File sourceFile = null;
                File destinationFile = null;
                String folder = (String) measurementData.get("folder");
                File dir = new File(AppUtil.getDataSavePath(getApplicationContext(), folder));
                // The selected image is stored in the record folder as picture.png, limited by
                // LuxUtil.MAX_PICTURE_WIDTH, and copied to figure.png.
                File sf = AppUtil.getSelectedFile(this, data, dir, "picture.png", LuxUtil.MAX_PICTURE_WIDTH, true);
                if (sf != null) {
                    sourceFile = sf;
                    destinationFile = new File(dir, "figure.png");
                    setFigureFile(sourceFile, destinationFile);
                }
            }
        }  else if (requestCode == AppUtil.REQUEST_LUX_PDF_IMAGE_SELECTOR) {
            if (resultCode == RESULT_OK && data != null) {
                try {
                    // The PDF selector returns the chosen page as a KeyValueEntry in EXTRA_ENTRY,
                    // which is stored the same way as a picked image.
                    KeyValueEntry item = (KeyValueEntry) data.getParcelableExtra("EXTRA_ENTRY");
                    if (item == null) {
                        return;
                    }
                    File sourceFile = null;
                    File destinationFile = null;

                    String folder = (String) measurementData.get("folder");
                    File dir = new File(AppUtil.getDataSavePath(getApplicationContext(), folder));

                    File sf = AppUtil.getSelectedFile(this, item, dir, "picture.png", LuxUtil.MAX_PICTURE_WIDTH, true);

                    if (sf != null) {
                        sourceFile = sf;
                        destinationFile = new File(dir, "figure.png");
                        setFigureFile(sourceFile, destinationFile);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * With an address on deviceEntry, it gets the connection manager for that one device, builds a
     * LuxConnectionDriver with the query command and attaches it. Without an address BLE stays
     * off. deviceEntry must already be set.
     */
    public void initBleManager() {
        List<KeyValueEntry> list = new ArrayList<>();
        list.add(deviceEntry);
        String ble_address = (String) deviceEntry.optionMap.get("address");
        Log.v("HOGE", "address = " + ble_address);
        if (!FenvaDorUtil.isNullOrNone(ble_address)) {
            bleManager = GennectCrossConnectionManager.getInstance(getApplicationContext(), this, list);
            connectionDriver = new LuxConnectionDriver(bleManager);
            connectionDriver.initBluetoothLeList(list);
            connectionDriver.setCommand(":BLE:QMEAS?\r\n");
            bleManager.setGennectCrossConnectionDriver(connectionDriver);
        }
    }

    @Override
    public void onBackPressed() {
        onHomeClicked();
    }

    @Override
    public String getMode()
    {
        return mode;
    }

    /**
     * Selector items with no special handling end here; it does nothing and returns true.
     */
    protected boolean onMenuSelected(String menuTag)
    {
        return true;
    }
}
