/*
 * Runs a four-step measurement session against one BLE instrument. Steps 1–3 show the "ch1"
 * reading, labelled A by default, and step 4 shows "ch3" in kWh next to a selected meter constant.
 * initBleManager queues ":SET:METER:PARAM? 1", and taskCompleted chains the replies: it fills
 * meterList, appends fixed entries 11–13, reads the meter number, sends ":REMOTE:TOUDEN START",
 * and then onChangeStepIndex switches the instrument function for the current step. Each step is
 * measured in a child activity whose result is merged into saveDataList and saved through
 * EnergyCheckUtil. Finishing, leaving or a timeout saves via createMeasureData, may upload, and
 * sends ":REMOTE:TOUDEN STOP"; the STOP reply closes the screen.
 */
package com.syverel.dpm.func.energycheck;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.fenvador.android.util.FenvaDorAndroidUtil;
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
import com.syverel.dpm.dao.DeviceManager;
import com.syverel.dpm.dao.MeasurementData;
import com.syverel.dpm.db.AppDBConnection;
import com.syverel.dpm.db.MeasurementDataManager;
import com.syverel.dpm.fragment.EditTextDialogFragment;
import com.syverel.dpm.fragment.ProgressDialogFragment;
import com.wefika.flowlayout.FlowLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

/**
 * エネルギーチェック画面
 */
public class EnergyCheckActivity extends EnergyCheckViewerActivity implements MeasurementDataEditor {

	// FirebaseAnalytics
	private FirebaseAnalytics mFirebaseAnalytics;

	// デバッグレベル
	private int debug = 3;
	// ＜デバッグレベルの定義＞
	// 0 : なし
	// 1 : エラーのみ
	// 2 : 警告まで
	// 3 : 通常情報まで
	// 4 : すべての詳細情報

	// ＜状態変数＞
	protected KeyValueEntry deviceEntry = null;
	/**
	 * Built in initMeasurementData from deviceEntry's optionMap; every BLE result map in addData
	 * and taskCompleted is looked up with this key to find this device's reply, so it stays null
	 * if the entry is absent or its text fails to parse.
	 */
	private String deviceManagementKey = null;
	protected DeviceManager deviceManager = null;
	protected ImageView deviceSignalStrengthImageView = null;
	protected TextView deviceTitleTextView = null;
	protected ImageView deviceBatteryStrengthImageView = null;
	protected FlowLayout deviceSegmentFlowLayout = null;
	protected ProgressDialogFragment dialogFragment = null;
	protected boolean isCanceled = false;
	protected LocationUpdateManager mLocationUpdateManager = null;
	protected Location location = null;
	/**
	 * Step the session is leaving, or -1 for none; passed with stepIndex to onChangeStepIndex,
	 * which compares the two to decide which function command the instrument needs.
	 */
	protected int lastStepIndex = -1;
	/**
	 * 1-based step being measured (1–4), or -1 once getStepIndex finds every step already has a
	 * measure time.
	 */
	protected int stepIndex = 1;
	/**
	 * Set by onChangeStepIndex; "step" means the step measure screen opens once the function
	 * change is done, while any other value makes the reply resume live data with ":BLE:QMEAS?".
	 */
	protected String funcChangeAction = "";
	/**
	 * 1-based position in meterList: 1–10 are parameters read from the device, 11–13 the fixed
	 * entries appended after meter 10.
	 */
	protected int meterNumber = 1;
	/**
	 * Meter constant entries, built by the parameter query chain in taskCompleted or replaced
	 * wholesale by the settings screen result.
	 */
	protected ArrayList<KeyValueEntry> meterList = new ArrayList<KeyValueEntry>();

	// ＜その他＞
	private Handler handler = new Handler();
	/**
	 * Ensures the STOP command is sent only once; after it is set, a further back press or stop
	 * confirmation finishes at once.
	 */
	private boolean isSendToudenStop = false;
	/**
	 * Set only after a successful save, so the STOP reply opens DataListActivity for the saved
	 * measurement instead of just closing.
	 */
	private boolean isSaved = false;
	protected GennectCrossConnectionManager bleManager;
	protected EnergyCheckConnectionDriver connectionDriver;
    /**
     * Set when the settings screen changes the displayed meter constant; while true, step 4 skips
     * the integration confirm dialog.
     */
    private boolean isChangedConstValue = false;
	/**
	 * Extra data from the cloud upload confirm dialog; stopMeasurement uploads only when its
	 * "upload" value is "yes" and reads "measurementGroupId" and "folder" from it.
	 */
	private Map cloudUserUploadData = null;
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//画面を常にonの状態にする
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		try {
			// デバイスマネージャー
			deviceManager = new DeviceManager(getApplicationContext());
		}
		catch(Exception ex) {
		}
		//Gennect BLE初期化
		initBleManager();
		//Firebase 初期化
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		// The "preparing" dialog stays up until the first function command replaces it; a cancel
		// reported back with type "preparing" is handled in taskCompleted by restarting the
		// function screen.
		showProgressDialog(null, "preparing", getResources().getString(R.string.function_energycheck_preparing_label));
	}

    @Override
    protected void initActivityResultLauncher() {
		super.initActivityResultLauncher();
		// Registers the two launchers this screen adds; results come back through
		// onMyActivityResult under the same request codes.
		activityResultLauncherMap.put(AppUtil.REQUEST_ENERGYCHECK_STEP_MEASURE, getActivityResultLauncher(AppUtil.REQUEST_ENERGYCHECK_STEP_MEASURE));
		activityResultLauncherMap.put(AppUtil.REQUEST_ENERGYCHECK_SETTINGS, getActivityResultLauncher(AppUtil.REQUEST_ENERGYCHECK_SETTINGS));
	}

    /**
	 * プログレスダイアログを表示する。
	 *
	 * @param title
	 * @param type
	 * @param message
	 */
	public void showProgressDialog(final String title, final String type, final String message) {
		// Reset here and set in dismissProgressDialog, so it tells whether the last progress
		// dialog was closed.
		isCanceled = false;
		try {
			// Only one progress dialog exists at a time: any previous one is dismissed before the
			// new one replaces the field.
			if(dialogFragment != null) {
				dialogFragment.dismiss();
			}
			// The last argument is true only for the "preparing" type; every other type passes
			// false.
			dialogFragment = ProgressDialogFragment.newInstance(title, type, message, -1, "preparing".equals(type));
			dialogFragment.show(getSupportFragmentManager(), "ProgressDialogFragment");
		}
		catch(Exception ex) {
		}
	}

	/**
	 * プログレスダイアログを閉じる。
	 */
	public void dismissProgressDialog() {
		isCanceled = true;
		if(dialogFragment != null) {
			try {
				dialogFragment.dismiss();
			}
			catch(Exception ex) {
			}
		}
		// Cleared even if dismiss threw; onOptionsItemSelected treats a null field as "no dialog
		// showing".
		dialogFragment = null;
	}

	/**
	 * エネルギーチェックのステップ測定データをもっているかどうかを返却する。
	 *
	 * @return
	 */
	private boolean hasStepData() {
		// True as soon as one step has a non-empty "measuretime"; this enables Save and decides
		// whether leaving needs a confirmation.
		for(int i = 0; i < saveDataList.size(); i++) {
			String measureTime = (String)saveDataList.get(i).optionMap.get("measuretime");
			if(!FenvaDorUtil.isNullOrNone(measureTime)) {
				// ステップ測定済みのデータをもっている場合
				return true;
			}
		}
		return false;
	}

	/**
	 * ステップ測定未始のStepIndexを取得する。
	 *
	 * @return
	 */
	protected int getStepIndex() {
		// Returns the 1-based index of the first step without a measure time; for example, with
		// steps 1 and 2 measured and 3 not, it returns 3, and with all four measured it returns
		// -1.
		for(int i = 0; i < saveDataList.size(); i++) {
			String measureTime = (String)saveDataList.get(i).optionMap.get("measuretime");
			if(FenvaDorUtil.isNullOrNone(measureTime)) {
				return i + 1;
			}
		}
		return -1;
	}

	/**
	 * ステップ表示を初期化する。
	 *
	 * @param index : StepIndex
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void initStepView(final int index, final boolean isSetupClick) {
		// Negative indexes, such as -1 when every step is done or no previous step exists, are
		// ignored, so callers can pass lastStepIndex or stepIndex unchecked.
		if(index < 0) {
			return;
		}
		// Step indexes are 1-based while saveDataList is 0-based.
		final KeyValueEntry entry = saveDataList.get(index - 1);
		// Listeners and the step title are set only on the first pass; later calls only refresh
		// values and state icons.
		if(isSetupClick) {
			//クリックイベントを設定する。
			View stepView = (View)findViewById(FenvaDorAndroidUtil.getResourceId(this, "id", "DataLinearLayout" + index));
			stepView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The step is read again at click time because saveDataList is cleared and
					// refilled after results and image viewing.
					KeyValueEntry step = saveDataList.get(index - 1);
					String measureTime = (String)step.optionMap.get("measuretime");
					Log.v("HOGE", "step : " + step.optionMap);
					// Tapping an unmeasured step asks to switch to it, tapping a measured one
					// offers view or re-edit, and tapping the current step does nothing.
					if(FenvaDorUtil.isNullOrNone(measureTime)) {
						if(stepIndex != index) {
							showChangeStepConfirmDialog(index);
						}
					}
					else {
						if(stepIndex != index) {
							showReEditStepConfirmDialog(index);
						}
					}
				}

			});
			// A long press acts without a dialog: an unmeasured step becomes current at once, a
			// measured one opens the image viewer; the press is consumed only in the viewer case.
			stepView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					KeyValueEntry step = saveDataList.get(index - 1);
					String measureTime = (String)step.optionMap.get("measuretime");
					if(FenvaDorUtil.isNullOrNone(measureTime)) {
						if(stepIndex != index) {
							// The old step is saved before it is overwritten; onChangeStepIndex
							// needs both values, and both views are then redrawn so the focus icon
							// moves.
							lastStepIndex = stepIndex;
							stepIndex = index;
							onChangeStepIndex(lastStepIndex, stepIndex, "");
							initStepView(lastStepIndex, false);
							initStepView(stepIndex, false);
						}
					}
					else {
						if(stepIndex != index) {
							//画像表示を行なう。
							EnergyCheckUtil.startImageViewerActivity(instance, measurementData, String.valueOf(index), activityResultLauncherMap.get(AppUtil.REQUEST_ENERGYCHECK_IMAGE_VIEWER), false);
							return true;
						}
					}
					return false;
				}

			});

			TextView dataTitleTextView = (TextView)findViewById(FenvaDorAndroidUtil.getResourceId(this, "id", "DataTitleTextView" + index));
			String stepTitle = EnergyCheckUtil.getStepTitle(this, index, true);
			dataTitleTextView.setText(stepTitle);

		}

		// Step 4 reads channel "ch3", the others "ch1"; a missing channel map becomes an empty one
		// so value, SI and unit show as empty text.
		Map ch = null;
		if(index == 4) {
			ch = (Map)entry.optionMap.get("ch3");
		}
		else {
			ch = (Map)entry.optionMap.get("ch1");
		}
		if(ch == null) {
			ch = new HashMap();
		}
		TextView dataValueTextView = (TextView)findViewById(FenvaDorAndroidUtil.getResourceId(this, "id", "DataValueTextView" + index));
		String value = (String)ch.get("value");
		if(value == null) {
			value = "";
		}
		dataValueTextView.setText(value);
		TextView dataUnitTextView = (TextView)findViewById(FenvaDorAndroidUtil.getResourceId(this, "id", "DataUnitTextView" + index));
		String si = (String)ch.get("si");
		if(si == null) {
			si = "";
		}
		String unit = (String)ch.get("unit");
		if(unit == null) {
			unit = "";
		}
		dataUnitTextView.setText(si + unit);
		// The meter constant is refreshed only when meterNumber falls inside meterList, because
		// updateFixedValueTextView reads that list entry directly.
		if(index == 4) {
			//積算電力の場合
			if(meterNumber - 1 >= 0 && meterNumber - 1 < meterList.size()) {
				updateFixedValueTextView();
			}
		}
		String measureTime = (String)entry.optionMap.get("measuretime");
		ImageView dataStateImageView = (ImageView)findViewById(FenvaDorAndroidUtil.getResourceId(this, "id", "DataStateImageView" + index));
		// State icon: the current step is marked focused and shows "----" with unit kWh for step 4
		// or A otherwise while it has no value; an unmeasured step is disabled, any other is done.
		if(stepIndex == index) {
			//計測中のステップ
			dataStateImageView.setImageResource(R.drawable.energycheck_focus);
			if(FenvaDorUtil.isNullOrNone(value)) {
				dataValueTextView.setText("----");
				if(index == 4) {
					dataUnitTextView.setText("kWh");
				}
				else {
					dataUnitTextView.setText("A");
				}
			}
		}
		else if(FenvaDorUtil.isNullOrNone(measureTime)) {
			//未計測のステップ
			dataStateImageView.setImageResource(R.drawable.energycheck_disabled);
		}
		else {
			dataStateImageView.setImageResource(R.drawable.energycheck_done);
		}

		initGpsView(index);
		initCommentView(index);

		if(isSetupClick) {
			//コメント編集ボタンにクリックイベントを設定する。
			ImageButton editTextImageButton = (ImageButton)findViewById(FenvaDorAndroidUtil.getResourceId(this, "id", "DataEditImageButton" + index));
			editTextImageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The comment dialog is keyed "data_comment" plus the step number and
					// pre-filled with the step's current "comment".
					KeyValueEntry entry = saveDataList.get(index - 1);
					String dataTitle = getResources().getString(R.string.data_comment_title_text);
					String key = "data_comment" + index;
					String prompt = (String)entry.optionMap.get("comment");
					EditTextDialogFragment dialogFragment = EditTextDialogFragment.newInstance(dataTitle, key, prompt, null, 1, null);
					dialogFragment.show(getSupportFragmentManager(), "EditTextDialogFragment");
				}

			});
		}
	}

	/**
	 * BLE機器のステップ表示を変更する。
	 *
	 * @param fromIndex
	 * @param toIndex
	 * @param action
	 */
	protected void onChangeStepIndex(int fromIndex, int toIndex, String action) {
		// Picks the function command for a step change: step 4 needs ":FUNC CMP", steps 1–3 need
		// ":FUNC A". For example, 2→4 sends CMP, 4→1 sends A, and 1→3 sends nothing. Each command
		// shows a "func_changing" dialog, and its reply in taskCompleted continues by
		// funcChangeAction. When no command is needed, a "step" action launches the measure screen
		// directly.
		funcChangeAction = action;
		// fromIndex -1 means a fresh start (after START, a canceled function change or a finished
		// session), so the function is always sent unless no step is left.
		if(fromIndex == -1) {
			if(toIndex == 4) {
				//積算電力の場合
				Log.v("HOGE", "onChangeStepIndex send FUNC_CMP");
				showProgressDialog(null, "func_changing", getResources().getString(R.string.function_energycheck_func_changing_label));
				// Clearing isHolding after each command lets live data flow again once the
				// function has changed.
				bleManager.getDriver().setCommand(":FUNC CMP\r\n");
				bleManager.isHolding = false;
			}
			else if(toIndex != -1) {
				//電流の場合
				Log.v("HOGE", "onChangeStepIndex send FUNC_A");
				showProgressDialog(null, "func_changing", getResources().getString(R.string.function_energycheck_func_changing_label));
				bleManager.getDriver().setCommand(":FUNC A\r\n");
				bleManager.isHolding = false;
			}
			else if(toIndex == -1) {
				// No step left: nothing to switch, so the dialog closes and live data resumes
				// unless a step launch was asked for.
				dismissProgressDialog();
				if("step".equals(funcChangeAction)) {
					startStepMeasureActivity(stepIndex, false, false);
				}
				else {
					bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
				}
			}
		}
		else if(fromIndex != toIndex) {
			if(toIndex == 4) {
				//積算電力の場合
				Log.v("HOGE", "onChangeStepIndex send FUNC_CMP");
				showProgressDialog(null, "func_changing", getResources().getString(R.string.function_energycheck_func_changing_label));
				bleManager.getDriver().setCommand(":FUNC CMP\r\n");
				bleManager.isHolding = false;
			}
			else if(fromIndex == 4) {
				//積算→電流の場合
                if(toIndex == -1) {
                    dismissProgressDialog();
                    if("step".equals(funcChangeAction)) {
                        startStepMeasureActivity(stepIndex, false, false);
                    }
                    else {
                        bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
                    }
                }
                else {
                    Log.v("HOGE", "onChangeStepIndex send FUNC_A");
                    showProgressDialog(null, "func_changing", getResources().getString(R.string.function_energycheck_func_changing_label));
                    bleManager.getDriver().setCommand(":FUNC A\r\n");
                    bleManager.isHolding = false;
                }
			}
			else {
				//電流→電流の場合
				if("step".equals(funcChangeAction)) {
					// Cleared before launching so a later call does not reopen the measure screen.
					funcChangeAction = "";
					startStepMeasureActivity(toIndex, false, false);
				}
			}
		}
		else {
			if("step".equals(funcChangeAction)) {
				funcChangeAction = "";
				startStepMeasureActivity(toIndex, false, false);
			}
		}
	}

	/**
	 * ステップ切替時の確認ダイアログを表示する。
	 *
	 * @param index
	 */
	private void showChangeStepConfirmDialog(final int index) {
		// Confirming only moves the focus and changes function (action ""), so the measure screen
		// is not opened.
		String stepTitle = EnergyCheckUtil.getStepTitle(this, index, true);
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
			.setTitle(stepTitle)
			.setMessage(getResources().getString(R.string.function_energycheck_change_step_confirm_dialog_message, stepTitle))
			.setPositiveButton(R.string.function_energycheck_change_step_confirm_button_change, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					lastStepIndex = stepIndex;
					stepIndex = index;
					onChangeStepIndex(lastStepIndex, stepIndex, "");
					initStepView(lastStepIndex, false);
					initStepView(stepIndex, false);
				}

			})
			.setNegativeButton(android.R.string.cancel, null);
		dialogBuilder.show();
	}

	/**
	 * ステップ再編集時の確認ダイアログを表示する。
	 *
	 * @param index
	 */
	private void showReEditStepConfirmDialog(final int index) {
		String stepTitle = EnergyCheckUtil.getStepTitle(this, index, true);
		KeyValueEntry step = saveDataList.get(index - 1);
		// The step's "retry" count, 0 when absent or unparsable, is shown in the re-edit message.
		int retry = FenvaDorUtil.s2i((String)step.optionMap.get("retry"), 0);
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
			.setTitle(stepTitle)
			.setMessage(getResources().getString(R.string.function_energycheck_reedit_step_confirm_dialog_message, String.valueOf(retry)))
			.setPositiveButton(R.string.function_energycheck_reedit_step_confirm_button_view, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					//画像表示を行なう。
					EnergyCheckUtil.startImageViewerActivity(instance, measurementData, String.valueOf(index), activityResultLauncherMap.get(AppUtil.REQUEST_ENERGYCHECK_IMAGE_VIEWER), false);
				}

			})
			.setNeutralButton(R.string.function_energycheck_reedit_step_confirm_button_reedit, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					lastStepIndex = stepIndex;
					stepIndex = index;
					// Re-edit passes "step", so the measure screen for this step opens once any
					// needed function change has finished.
					onChangeStepIndex(lastStepIndex, stepIndex, "step");
					initStepView(lastStepIndex, false);
					initStepView(stepIndex, false);
				}

			})
			.setNegativeButton(android.R.string.cancel, null);
		dialogBuilder.show();
	}

	/**
	 * GPS未取得警告ダイアログを表示する。
	 */
	private void showNoLocationAlertDialog() {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
			.setTitle(R.string.common_confirm)
			.setMessage(getResources().getString(R.string.function_energycheck_no_location_alert_dialog_message))
			.setPositiveButton(R.string.common_ok, null);
		dialogBuilder.show();
	}

	/**
	 * 全ステップ表示を初期化する。
	 * 
	 * @param isSetupClick
	 */
	@Override
	protected void initActionLayout(final boolean isSetupClick) {
		if(isSetupClick) {
			// On first setup the current step is the first unmeasured one, or -1 when the session
			// is complete.
			stepIndex = getStepIndex();
		}
		initStepView(1, isSetupClick);
		initStepView(2, isSetupClick);
		initStepView(3, isSetupClick);
		initStepView(4, isSetupClick);

		findViewById(R.id.ViewLinearLayout).setVisibility(View.GONE);

		if(isSetupClick) {
			findViewById(R.id.MeasureButton).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String integrationConfirm = "";
					try {
						// An unreadable settings file or a missing key leaves the value empty or
						// null, and any value other than "no" keeps the step 4 constant
						// confirmation on.
						Map map = AppUtil.file2json2map(AppUtil.getAppFilePath(getApplicationContext(), "energycheck_settings.json"));
						integrationConfirm = (String)map.get("integration_confirm");
					}
					catch(Exception ex) {
					}
					startStepMeasureActivity(stepIndex, true, !"no".equals(integrationConfirm));
				}

			});

			findViewById(R.id.SaveButton).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onClickSaveButton();
				}
			});

			findViewById(R.id.FinishButton).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onClickFinishButton();
				}

			});
		}

		// Save is enabled only when at least one step has been measured.
		findViewById(R.id.SaveButton).setEnabled(hasStepData());

		if(isSetupClick) {
			// When every step is done on entry, only the finish button is shown.
			if(stepIndex == -1) {
				findViewById(R.id.MeasureButton).setVisibility(View.GONE);
				findViewById(R.id.SaveButton).setVisibility(View.GONE);
				findViewById(R.id.FinishButton).setVisibility(View.VISIBLE);
			}
			else {
                findViewById(R.id.FinishButton).setVisibility(View.GONE);
            }
		}
        else {
            findViewById(R.id.FinishButton).setVisibility(View.GONE);
        }
	}

	/**
	 * GPS未設定の警告ダイアログを表示する。
	 */
	protected void showLocationAlertDialog() {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
			.setTitle(R.string.common_confirm)
			.setMessage(R.string.function_energycheck_location_alert_dialog_message)
			.setPositiveButton(R.string.common_ok, null);
		dialogBuilder.show();
	}

	/**
	 * ステップ測定中画面を起動する。
	 * 
	 * @param index
	 * @param confirm
	 * @param isCheckIntegration
	 */
	private void startStepMeasureActivity(final int index, final boolean confirm, final boolean isCheckIntegration) {
		// Measuring requires the GPS provider to be enabled; otherwise only an alert is shown and
		// nothing is launched.
		LocationManager mgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		boolean enabled = mgr.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if(!enabled) {
			showLocationAlertDialog();
			return;
		}

		// This local stepIndex is the first unmeasured step and shadows the field of the same
		// name.
		int stepIndex = getStepIndex();
		// Measuring ahead of an unmeasured step asks first: with step 2 unmeasured and step 4
		// requested, the dialog names both, and "measure" calls back with confirm false so it is
		// not asked again.
		if(confirm && stepIndex != -1 && stepIndex < index) {
			String stepTitle = EnergyCheckUtil.getStepTitle(this, stepIndex, false);
			String currentTitle = EnergyCheckUtil.getStepTitle(this, index, false);
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
				.setTitle(R.string.common_confirm)
				.setMessage(getResources().getString(R.string.function_energycheck_step_measure_confirm_dialog_message, stepTitle, currentTitle))
				.setPositiveButton(R.string.common_measure, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						startStepMeasureActivity(index, false, isCheckIntegration);
					}

				})
				.setNegativeButton(android.R.string.cancel, null);
			dialogBuilder.show();
			return;
		}

		Intent intent;

		if(index == 4) {

			// For step 4 the current meter constant text is shown so the user can continue or open
			// settings; continuing calls back with the check off.
			if(isCheckIntegration && !isChangedConstValue) {
                TextView dataFixedValueTextView = (TextView)findViewById(R.id.DataFixedValueTextView);
    			LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    			View view = inflater.inflate(R.layout.function_energycheck_integration_confirm_dialog_view, null);
    			TextView integrationTextView = (TextView)view.findViewById(R.id.IntegrationTextView);
    			integrationTextView.setText(dataFixedValueTextView.getText());
    			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
    					.setTitle(R.string.common_confirm)
    					.setView(view)
    					.setPositiveButton(R.string.common_continue, new DialogInterface.OnClickListener() {

    						@Override
    						public void onClick(DialogInterface dialog, int which) {
    							startStepMeasureActivity(index, false, false);
    						}

    					})
    					.setNegativeButton(R.string.common_set, new DialogInterface.OnClickListener() {

    						@Override
    						public void onClick(DialogInterface dialog, int which) {
    							startSettingsActivity();
    						}

    					});
    			dialogBuilder.show();
    			return;
            }

			// Meter numbers 11–13 (the fixed entries) use the integration screen, 1–10 the
			// electrical energy screen.
			if(meterNumber >= 11) {
				intent = new Intent(getApplicationContext(), EnergyCheckIntegrationMeasureActivity.class);
			}
			else {
				intent = new Intent(getApplicationContext(), EnergyCheckElectricalEnergyMeasureActivity.class);
			}

			// meterList must hold an entry at meterNumber-1; its optionText is passed to the
			// measure screen.
			KeyValueEntry entry = meterList.get(meterNumber - 1);
			intent.putExtra("EXTRA_TEXT", entry.optionText);
		}
		else {
			intent = new Intent(getApplicationContext(), EnergyCheckStepMeasureActivity.class);
		}
		intent.putExtra("EXTRA_ENTRY", deviceEntry);
		// The step number travels as a string and comes back as EXTRA_REFERRER, where
		// onMyActivityResult parses it to find the step to update.
		intent.putExtra("EXTRA_REFERRER", String.valueOf(index));
		intent.putExtra("EXTRA_MEASUREMENT", measurementData);
		activityResultLauncherMap.get(AppUtil.REQUEST_ENERGYCHECK_STEP_MEASURE).launch(intent);
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Location updates run only while resumed and only with Play services; each fix arrives in
		// taskCompleted and feeds the "gps" field of a new measurement.
		if (AppUtil.isGooglePlayServicesAvailable(this, false)) {
			if(debug > 2) {
				Log.v("HOGE", "isGooglePlayServicesAvailable is true");
			}
			if(mLocationUpdateManager == null) {
				mLocationUpdateManager = new LocationUpdateManager(this, this);
			}
			mLocationUpdateManager.startLocationUpdates();
		}
		else {
			// Cleared so onPause does not try to stop updates that never started.
			mLocationUpdateManager = null;
			if(debug > 2) {
				Log.v("HOGE", "isGooglePlayServicesAvailable is false");
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if(mLocationUpdateManager != null) {
			mLocationUpdateManager.stopLocationUpdates();
		}
	}

	/**
	 * アクションバーを初期化する。
	 */
	@Override
	protected boolean initActionBar() {
		View customView = AppUtil.initActionBar(this, getResources().getString(R.string.home_title), this).getCustomView();
		customView.findViewById(R.id.ActionBarBackImageView).setVisibility(View.VISIBLE);

		return true;
	}

	/**
	 * オプションメニューの生成処理
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.function_energycheck, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * オプションメニューのアイテムを選択した
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// While a progress dialog is up, menu selections are swallowed.
		if(dialogFragment != null) {
			// ダイアログが表示されている場合はなにもしない。
			return true;
		}
		int id = item.getItemId();
		switch(id) {
		case android.R.id.home:
			// With measured steps the user must confirm; otherwise STOP is sent once and the
			// screen finishes after 10 seconds if the STOP reply has not already closed it.
			if(hasStepData()) {
				showMeasurementStopConfirmDialog();
			}
			else {
				if(!isSendToudenStop) {
					isSendToudenStop = true;
					bleManager.getDriver().setCommand(":REMOTE:TOUDEN STOP\r\n");
					//handler経由で十秒後に終了する。
					handler.postDelayed(new Runnable() {
						public void run() {
							if(!isFinishing()) {
								finish();
								overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
							}
						}
					}, 10000L);
				}
			}
			return true;
		case R.id.FunctionMeasureSettingsMenuItem:
			startSettingsActivity();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void startSettingsActivity() {
		// The current meterList and meterNumber go to the settings screen and come back replaced
		// in onMyActivityResult.
		Intent intent = new Intent(getApplicationContext(), EnergyCheckSettingsActivity.class);
		intent.putExtra("EXTRA_ENTRY", deviceEntry);
		intent.putExtra("EXTRA_DATA", meterList);
		intent.putExtra("EXTRA_INDEX", meterNumber);
		activityResultLauncherMap.get(AppUtil.REQUEST_ENERGYCHECK_SETTINGS).launch(intent);
	}

	/**
	 * 測定完了ボタン押下時の処理
	 */
	protected void onClickFinishButton() {
		showConfirmDialog(null);
	}

	/**
	 * 保存ボタン押下時の処理
	 */
	@Override
	protected void onClickSaveButton() {
		// When every step is measured the plain stop message is used; otherwise the save confirm
		// message warns that steps remain.
		int stepIndex = getStepIndex();
		if(stepIndex == -1) {
			//全ステップ計測済みの時
			showConfirmDialog(null);
		}
		else {
			showConfirmDialog(getString(R.string.function_energycheck_save_confirm_dialog_message));
		}
	}

	/**
	 * 測定の終了確認
	 */
	private void showConfirmDialog(String message) {
		if(message == null) {
			message = getString(R.string.function_energycheck_stop_confirm_dialog_message);
		}
		// The cloud option is offered only when a token is stored; the dialog's result returns as
		// TASK_MODE_CONFIRM_COMPLETED and leads to stopMeasurement.
		String token = CloudUtil.getToken(this);
		boolean isCloudAvailable = !FenvaDorUtil.isNullOrNone(token);
		CloudUploadConfirmDialogFragment dialogFragment = CloudUploadConfirmDialogFragment.newInstance(getString(R.string.common_confirm), "confirm", message, isCloudAvailable, true);
		dialogFragment.show(getSupportFragmentManager(), "CloudUploadConfirmDialogFragment");
	}

	/**
	 * 測定を中断する。
	 */
	private void stopMeasurement() {
		// Saves first; STOP is sent only after a successful save, and its reply navigates away
		// because isSaved is now true.
		if(saveData()) {
			isSaved = true;
			FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.common_measurement_data_saved, measurementData.getFunctionName()));
			//測定データをクラウドへアップロードするかどうかを判定する。
			boolean isContinuousUpload = false;
			if(cloudUserUploadData != null) {
            		// String.valueOf turns a missing "upload" key into "null", which counts as no
            		// upload.
            		isContinuousUpload = String.valueOf(cloudUserUploadData.get("upload")).equals("yes");
			}
			if(isContinuousUpload) {
				final CloudUploaderDialogFragment dialogFragment = CloudUploaderDialogFragment.newInstance(false);
				dialogFragment.show(getSupportFragmentManager(), "CloudUploaderDialogFragment");
				// The upload starts 250 ms later on mHandler, and STOP is sent only from its
				// completion listener, so the screen stays until the upload ends.
				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						TaskCompleteListener taskCompleteListener = new TaskCompleteListener() {
							@Override
							public void taskCompleted(Map<String, ?> resultMap) {
								String msg = (String)resultMap.get("RESULT");
								if(msg != null) {
									FenvaDorAndroidUtil.showToast(getApplicationContext(), msg);
								}
								try {
									dialogFragment.dismiss();
								}
								catch(Exception ex) {
								}
								bleManager.getDriver().setCommand(":REMOTE:TOUDEN STOP\r\n");
							}
						};
						List<MeasurementData> uploadList = new ArrayList<MeasurementData>();
						uploadList.add(measurementData);
						String measurementGroupId = (String)cloudUserUploadData.get("measurementGroupId");
						String folder = (String)cloudUserUploadData.get("folder");
						CloudUploadHokTask uploadTask = new CloudUploadHokTask(EnergyCheckActivity.this, mHandler, taskCompleteListener, deviceManager, uploadList, measurementGroupId, folder);
						uploadTask.execute();
					}
					
				}, 250L);
				
				// Logs an "Upload" event, only when both model and serial are known.
				if(deviceEntry.optionMap.get("model") != null && deviceEntry.optionMap.get("serial") != null) {
					String appId = PreferenceManager.getDefaultSharedPreferences(this).getString("PREF_APP_UUID", "");
					String model = deviceEntry.optionMap.get("model").toString();
					String serial = deviceEntry.optionMap.get("serial").toString();
					AppUtil.logFirebaseEventNew(mFirebaseAnalytics, FirebaseAnalytics.Event.SELECT_CONTENT, model, serial, appId, "EnergyCheck", "Upload", "");
				}
			}
			else {
				// Without upload, STOP is sent right away.
				bleManager.getDriver().setCommand(":REMOTE:TOUDEN STOP\r\n");
			}
			
			// Every successful save also logs a "Complete" event when model and serial are known.
			if(deviceEntry.optionMap.get("model") != null && deviceEntry.optionMap.get("serial") != null) {
				String appId = PreferenceManager.getDefaultSharedPreferences(this).getString("PREF_APP_UUID", "");
				String model = deviceEntry.optionMap.get("model").toString();
				String serial = deviceEntry.optionMap.get("serial").toString();
				AppUtil.logFirebaseEventNew(mFirebaseAnalytics, FirebaseAnalytics.Event.SELECT_CONTENT, model, serial, appId, "EnergyCheck", "Complete", "");
			}
		}
		else {
			FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.common_data_save_failed));
		}
	}

	/**
	 * 測定データを初期化する。
	 *
	 * @return
	 */
	@Override
	protected boolean initMeasurementData() {
		super.initMeasurementData();

		dataType = "energycheck";
		// A new, empty measurement of type "energycheck" is created only when none was set before.
		if(measurementData == null) {
			measurementData = new MeasurementData();
			MeasurementDataManager dataManager = MeasurementDataManager.createMeasurementDataManager(this);
			measurementData.setMeasurementDataManager(dataManager);
			measurementData.put("type", dataType);
		}

		// A measurement that already has an id is edited in a copy: its folder is copied to a new
		// random folder and the data is pointed at it, so the stored folder is left untouched.
		if(!FenvaDorUtil.isNullOrNone(measurementData.getMeasurementId())) {
			//=== 編集保存データの場合はフォルダをコピーする。 ===
			String fromFolderName = (String)measurementData.get("folder");
			String toFolderName = UUID.randomUUID().toString();
			try {
				File src = new File(AppUtil.getDataSavePath(getApplicationContext(), fromFolderName));
				File dest = new File(AppUtil.getDataSavePath(getApplicationContext(), toFolderName));
				dest.mkdirs();
				if(debug > 2) {
					Log.v("HOGE", "src=" + src + " : dest=" + dest);
				}
				// The third argument keeps file dates on the copied files.
				FileUtils.copyDirectory(src, dest, true);
				measurementData.put("folder", toFolderName);
			}
			catch(Exception ex) {
				// On any copy failure the folder is set to an empty string.
				measurementData.put("folder", "");
			}
		}

		// 機器情報をIntentより取得する。
		Intent intent = getIntent();
		if(intent != null) {
			// The device entry from the intent has its optionText parsed into optionMap before the
			// management key is built from that map; parse failures are ignored.
			deviceEntry = (KeyValueEntry)intent.getParcelableExtra("EXTRA_ENTRY");
			if(deviceEntry != null) {
				try {
					deviceEntry.optionMap.putAll(AppUtil.text2map(deviceEntry.optionText));
					deviceManagementKey = BluetoothLeManager.createManagementKey(deviceEntry.optionMap);
				}
				catch(Exception ex) {
				}
			}
		}

		return true;
	}

	/**
	 * 表示項目を初期化する。
	 */
	@Override
	protected boolean initView() {
		// Step rows are rebuilt from measurementData so they match the data being edited.
		saveDataList.clear();
		saveDataList.addAll(EnergyCheckUtil.getStepList(getApplicationContext(), measurementData, true));

		findViewById(R.id.GroupImageView).setVisibility(View.GONE);
		findViewById(R.id.SegmentLinearLayout).setVisibility(View.GONE);
		findViewById(R.id.SegmentDividerView).setVisibility(View.GONE);
		findViewById(R.id.DeviceDataListLinearLayout).setVisibility(View.GONE);

		deviceSignalStrengthImageView = (ImageView)findViewById(R.id.DeviceSignalStrengthImageView);
		deviceTitleTextView = (TextView)findViewById(R.id.DeviceTitleTextView);
		deviceBatteryStrengthImageView = (ImageView)findViewById(R.id.DeviceBatteryStrengthImageView);
		deviceSegmentFlowLayout = (FlowLayout)findViewById(R.id.DeviceSegmentFlowLayout);

    	// Signal and battery icons stay blank spacers until the first data reply arrives in
    	// addData.
    	if(deviceEntry != null) {
    		deviceSignalStrengthImageView.setImageResource(R.drawable.spacer_32_32);
    		deviceTitleTextView.setText(deviceEntry.value);
    		deviceBatteryStrengthImageView.setImageResource(R.drawable.spacer_32_32);
    	}

		findViewById(R.id.DeviceDataListLinearLayout).setVisibility(View.GONE);

		return true;
	}

	@Override
	protected boolean initButtonAction() {
		super.initButtonAction();

		return true;
	}

	@Override
	public String getMeasurementDummyResult() {
		return ""; //テスト用
	}

	@Override
	public String createMeasureData() {
		Calendar calendar = Calendar.getInstance();
		// A measurement without a folder gets a new random folder name before anything is written.
		String folder = (String)measurementData.get("folder");
		if(FenvaDorUtil.isNullOrNone(folder)) {
			folder = UUID.randomUUID().toString();
			measurementData.put("folder", folder);
		}
		String measurementId = measurementData.getMeasurementId();
		//ファイルに記録するDataを作成する。
		Map data = new HashMap();
		data.put("title", dataTitleEditText.getText().toString());

		// Single-element arrays are used because MeasurementData.a2s converts arrays for the
		// record fields.
		String[] model2s = new String[1];
		String[] serial2s = new String[1];
		String[] instrument2s = new String[1];
		model2s[0] = (String)deviceEntry.optionMap.get("model");
		serial2s[0] = (String)deviceEntry.optionMap.get("serial");
		instrument2s[0] = (String)deviceEntry.optionMap.get("instrument");
		// Without an instrument name, model and serial are joined with "#", for example model "X"
		// and serial "123" give "X#123".
		if(FenvaDorUtil.isNullOrNone(instrument2s[0])) {
			instrument2s[0] = model2s[0] + "#" + serial2s[0];
		}
		// A new measurement takes gps from the latest location and the current time; for example,
		// latitude 35.0 and longitude 139.0 give "35.0\t139.0\t0\t0". An existing one keeps its
		// stored gps and date.
		if(FenvaDorUtil.isNullOrNone(measurementId)) {
			if(location == null) {
				data.put("gps", "");
			}
			else {
				data.put("gps", location.getLatitude() + "\t" + location.getLongitude() + "\t0\t0");
			}
			data.put("comment", FenvaDorUtil.replaceIfTxt((String)measurementData.get("comment"), null, ""));
			data.put("tag", FenvaDorUtil.replaceIfTxt((String)measurementData.get("tag"), null, ""));
			data.put("date", AppUtil.getDateTime(calendar.getTime()));
		}
		else {
			data.put("gps", FenvaDorUtil.replaceIfTxt((String)measurementData.get("gps"), null, ""));
			data.put("comment", FenvaDorUtil.replaceIfTxt((String)measurementData.get("comment"), null, ""));
			data.put("tag", FenvaDorUtil.replaceIfTxt((String)measurementData.get("tag"), null, ""));
			data.put("date", FenvaDorUtil.replaceIfTxt((String)measurementData.get("date"), null, ""));
		}
		data.put("type", dataType);
		data.put("model", MeasurementData.a2s(model2s));
		data.put("serial", MeasurementData.a2s(serial2s));
		data.put("instrument", MeasurementData.a2s(instrument2s));
		data.put("folder", folder);
		data.put("co_folders", FenvaDorUtil.replaceIfTxt((String)measurementData.get("co_folders"), null, ""));
		data.put("group_path", FenvaDorUtil.replaceIfTxt((String)measurementData.get("group_path"), null, ""));
		data.put("data_flag", "data");
		data.put("remarks", AppUtil.getHaaderRemarks(FenvaDorUtil.replaceIfTxt((String)measurementData.get("remarks"), null, "")));
		if(debug > 2) {
			Log.v("HOGE", "data=" + data);
		}

		//データ保存ディレクトリが無い場合は作成する。
		File saveDir = new File(AppUtil.getDataSavePath(getApplicationContext(), folder));
		saveDir.mkdirs();

		String hashSeed = getResources().getString(R.string.function_energycheck_hash_seed);
		// The device fields are copied into measurementData before EnergyCheckUtil.saveData writes
		// the step data.
		measurementData.put("energycheck_model", model2s[0]);
		measurementData.put("energycheck_serial", serial2s[0]);
		measurementData.put("energycheck_instrument", instrument2s[0]);
		// The database row is written only after the step data is saved; if that save fails, a
		// toast is shown and null is returned.
		if(EnergyCheckUtil.saveData(getApplicationContext(), measurementData, saveDataList, hashSeed)) {
			AppDBConnection con = null;
			try {
				con = AppDBConnection.createAppDBConnection(getApplicationContext());
				// Insert path: -1 counts as failure, and on success measurementData is reloaded
				// from the database so it carries the new id before the steps are rebuilt.
				if(FenvaDorUtil.isNullOrNone(measurementId)) {
					measurementId = String.valueOf(con.insertMeasurementData(data));
					if("-1".equals(measurementId)) throw new Exception("insertMeasurementData : " + measurementId);
					measurementData = con.getMeasurementData(measurementId, true);
					saveDataList.clear();
					saveDataList.addAll(EnergyCheckUtil.getStepList(getApplicationContext(), measurementData, true));
					if(debug > 1) {
						Log.v("HOGE", "insertMeasurementData : " + measurementId);
					}
				}
				else {
					int result = con.updateMeasurementData(measurementId, data, false);
					if(debug > 1) {
						Log.v("HOGE", "udpateMeasurementData : " + result);
					}
					saveDataList.clear();
					saveDataList.addAll(EnergyCheckUtil.getStepList(getApplicationContext(), measurementData, true));
				}
				// Any exception in the database work shows the failure toast and falls through to
				// the null return.
				return measurementId;
			}
			catch(Exception ex) {
				FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.common_data_save_failed));
				ex.printStackTrace();
			}
			finally {
				// The connection is closed in every case, and close errors are ignored.
				if(con != null) {
					try {
						con.close();
					}
					catch(Exception ex) {
					}
				}
			}
		}
		else {
			FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.common_data_save_failed));
		}
		return null;
	}

	@Override
	public boolean saveData() {
		// Success means only that createMeasureData returned an id.
		String measurementId = createMeasureData();
		if(debug > 2) {
			Log.v("HOGE", "measurementId=" + measurementId);
		}
		return measurementId != null;
	}

	/**
	 * 表示タスクを追加する。
	 */
	protected void addData(Map resultMap) {
		if(debug > 2) {
			Log.v("HOGE", "resultMap=" + resultMap);
		}
		// Replies for other devices or without text are ignored.
		KeyValueEntry bleEntry = (KeyValueEntry)resultMap.get(deviceManagementKey);
		if(bleEntry == null) {
			return;
		}
		String result = bleEntry.optionText;
		if(result == null) {
			return;
		}
		if(debug > 2) {
			Log.v("HOGE", "add data : result = " + result);
		}

		String[] headAndBody = new String[2];
		// The reply is a header line, CRLF, then bracketed channel blocks; without CRLF or a "["
		// in the body it is dropped.
		int pos = result.indexOf("\r\n");
		if(pos == -1) {
			return;
		}
		headAndBody[0] = result.substring(0, pos);
		headAndBody[1] = result.substring(pos + 2);
		if(!headAndBody[1].contains("[")) {
			return;
		}
		// Header fields used: 0 is the channel count, 2 the battery level, and 1 and 3 go to
		// setDeviceSegment. A header of fewer than four fields is dropped.
		String[] headValues = FenvaDorUtil.getStrings(headAndBody[0], ",");
		if(headValues.length < 4) {
			return;
		}

		FlowLayout flowLayout = (FlowLayout)findViewById(R.id.DeviceSegmentFlowLayout);
		String strength = (String)deviceEntry.optionMap.get("rf_strength");
		deviceSignalStrengthImageView.setImageResource(AppUtil.getSignalStrengthResourceId(strength));
		deviceBatteryStrengthImageView.setImageResource(AppUtil.getBatteryStrengthResourceId(headValues[2]));
		deviceManager.setDeviceSegment(flowLayout, (String)deviceEntry.optionMap.get("model"), headValues[1], headValues[3]);

		// The header's channel count drives the loop, so the body must hold at least that many
		// blocks, each with at least five comma fields.
		int channelNumber = FenvaDorUtil.s2i(headValues[0], 0);
		// Splitting on "][" leaves the brackets on the outer ends: "[1.2,a,b,c,d][3.4,a,b,c,d]"
		// becomes "[1.2,a,b,c,d" and "3.4,a,b,c,d]", which the next lines trim.
		String[] resultBodies = FenvaDorUtil.getStrings(headAndBody[1], "][");
		for(int i = 0; i < channelNumber; i++) {
			if(resultBodies[i].charAt(0) == '[') {
				resultBodies[i] = resultBodies[i].substring(1);
			}
			if(resultBodies[i].endsWith("]")) {
				char[] chars = resultBodies[i].toCharArray();
				resultBodies[i] = new String(chars, 0, chars.length - 1);
			}
			String[] chValues = FenvaDorUtil.getStrings(resultBodies[i], ",");
			String value = chValues[0];
			String si = chValues[1];
			String unit = chValues[2];
			String function = chValues[3];
			String mode = chValues[4];
			// The sixth and seventh fields are optional and stay empty when missing.
			String status1 = "";
			try {
				status1 = chValues[5];
			}
			catch(Exception ex) {
			}
			String status2 = "";
			try {
				status2 = chValues[6];
			}
			catch(Exception ex) {
			}
			final String text = value;

			KeyValueEntry subEntry = new KeyValueEntry(String.valueOf(i), AppUtil.getChartValueText(text, si, unit));
			subEntry.optionText = resultBodies[i];
			subEntry.optionMap.put("value", value);
			subEntry.optionMap.put("si", si);
			subEntry.optionMap.put("unit", unit);
			subEntry.optionMap.put("function", function);
			subEntry.optionMap.put("mode", mode);
			subEntry.optionMap.put("status1", status1);
			subEntry.optionMap.put("status2", status2);
			subEntry.optionMap.put("bg_color", headValues[3]);
		}
	    // The time is set only once, from the first reply; the code takes the text from index 11
	    // of the formatted date and its first five characters.
	    if(dataDateTextView.getTag() == null) {
	    	String dateTime = AppUtil.getDateTime(Calendar.getInstance().getTime());
	    	String time = dateTime.substring(11);
	    	dataDateTextView.setText(time.substring(0, 5));
		    dataDateTextView.setTag(dateTime);
	    }
	}

	private void cleanUp() {
		if(debug > 1) {
			Log.v("HOGE", "destroy()");
		}
		if(bleManager != null) {
			// Detaches the connection driver from the manager when the screen is destroyed.
			bleManager.setGennectCrossConnectionDriver(null);
		}
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
    protected void onDestroy() {
    	cleanUp();

		super.onDestroy();
    }

	private void showMeasurementStopConfirmDialog() {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
			.setTitle(R.string.common_confirm)
			.setMessage(R.string.function_energycheck_stop_confirm_dialog_message)
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Yes finishes at once if STOP was already sent; otherwise it sends STOP once
					// with a 10 second fallback. Data is not saved on this path, since isSaved
					// stays false.
					if(isSendToudenStop) {
						finish();
						overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
					}
					else {
						isSendToudenStop = true;
						bleManager.getDriver().setCommand(":REMOTE:TOUDEN STOP\r\n");
						//handler経由で十秒後に終了する。
						handler.postDelayed(new Runnable() {
							public void run() {
								if(!isFinishing()) {
									finish();
									overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
								}
							}
						}, 10000L);
					}
				}

			})
			.setNegativeButton(android.R.string.no, null);
		dialogBuilder.show();
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // With measured steps, back shows the stop confirmation and does not call super.
	    if(keyCode == KeyEvent.KEYCODE_BACK) {
	    	if(hasStepData()) {
	    		showMeasurementStopConfirmDialog();
		    	return false;
	    	}
		    return super.onKeyDown(keyCode, event);
	    }
	    return super.onKeyDown(keyCode, event);
    }

    @Override
	public void onBackPressed() {
		if(debug > 2) {
			Log.v("HOGE", "onBackPressed()");
		}

		// The first back press sends STOP and waits for its reply or 10 seconds; a later press
		// goes straight to the default handling.
		if(isSendToudenStop) {
		    super.onBackPressed();
		}
		else {
			isSendToudenStop = true;
			bleManager.getDriver().setCommand(":REMOTE:TOUDEN STOP\r\n");
			//handler経由で十秒後に終了する。
			handler.postDelayed(new Runnable() {
				public void run() {
					if(!isFinishing()) {
						finish();
						overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					}
				}
			}, 10000L);
		}
	}

	/**
	 * タイムアウトエラーが発生した際の処理
	 */
	protected void timeOut() {
		// On BLE timeout, any measured steps are saved and DataListActivity is opened, and the
		// screen then finishes in every case. Because finish() runs here, a later STOP reply sees
		// isFinishing() and returns early.
		if(isFinishing()) {
			return;
		}
		
		if(hasStepData()) {
			if(saveData()) {
				isSaved = true;
				bleManager.getDriver().setCommand(":REMOTE:TOUDEN STOP\r\n");
				FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.common_measurement_data_saved, measurementData.getFunctionName()));
				Intent intent = new Intent(getApplicationContext(), DataListActivity.class);
				intent.putExtra("EXTRA_REFERRER", "function_energycheck");
				if(measurementData != null) {
					intent.putExtra("EXTRA_MEASUREMENT_ID", measurementData.getMeasurementId());
				}
				startActivity(intent);
			}
			else {
				FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.common_data_save_failed));
			}
		}

		finish();
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}

    @Override
    protected void setDataTitle(String dataTitle) {
		// The title is kept both in the edit box and in measurementData.
		dataTitleEditText.setText(dataTitle);
		measurementData.put("title", dataTitle);
    }

    @SuppressWarnings("unchecked")
	@Override
	public void taskCompleted(Map<String, ?> resultMap) {
		// BLE command replies arrive with the command text as the mode, so the comparisons below
		// must match the sent command exactly, including CRLF.
		String taskMode = (String)resultMap.get("TASK_MODE");
		if(debug > 2) {
			Log.v("HOGE", "taskMode=" + taskMode + "@" + getClass().getSimpleName());
		}
		if("TASK_MODE_BACK_FROM_ACTION_BAR".equals(taskMode)) {
			// アクションバーからの戻るボタン押下
			if(hasStepData()) {
				showMeasurementStopConfirmDialog();
			}
			else {
				// From the action bar without measured steps, STOP is sent with no timed fallback;
				// the STOP reply closes the screen.
				isSendToudenStop = true;
				bleManager.getDriver().setCommand(":REMOTE:TOUDEN STOP\r\n");
			}
		}
		else if("LocationUpdateManager.TASK_MODE".equals(taskMode)) {
			//位置情報の更新
			location = (Location)resultMap.get("RESULT");
			if(debug > 2) {
				Log.v("HOGE", "location " + location + " @ " + getClass().getSimpleName());
			}
		}
		else if("TASK_MODE_BLE_DATA_RECEIVED".equals(taskMode)) {
			addData((Map)resultMap.get("RESULT"));
		}
		else if("TASK_MODE_BLE_TIME_OUT".equals(taskMode)) {
            // On timeout the signal icon is reset and the device segments are cleared before
            // timeOut() saves and leaves.
            deviceSignalStrengthImageView.setImageResource(AppUtil.getSignalStrengthResourceId(null, R.drawable.rf_strength_4));
            deviceManager.setDeviceSegment(deviceSegmentFlowLayout, (String)deviceEntry.optionMap.get("model"), "", "");
			timeOut();
		}
		else if("com.syverel.dpm.ble.ACTION_BLE_DATA_AVAILABLE".equals(taskMode)) {
			// BLE機器からのデータ取得
			BluetoothDevice bluetoothDevice = (BluetoothDevice)resultMap.get("RESULT");
			Log.v("HOGE", "device=" + bluetoothDevice);
			if(bluetoothDevice != null) {
				BluetoothLeManager bluetoothLeManager = bleManager.getBluetoothLeManager(bluetoothDevice);
				Log.v("HOGE", "ble=" + bluetoothLeManager);
				if(bluetoothLeManager != null) {
					KeyValueEntry entry = bluetoothLeManager.getLastCommandListEntry();
					Log.v("HOGE", "entry=" + entry);
				}
			}
		}
		else if("com.syverel.dpm.ble.ACTION_BLE_READ_REMOTE_RSSI".equals(taskMode)) {
			// The RSSI value is carried under "URI"; only readings for this device's address
			// update "rf_strength", which addData shows on the next data reply.
			BluetoothDevice bluetoothDevice = (BluetoothDevice)resultMap.get("RESULT");
			String address = bluetoothDevice.getAddress();
			int rssi = (Integer)resultMap.get("URI");
			if(debug > 2) {
				Log.v("HOGE", rssi + " @ " + address);
			}
			if(address.equals(deviceEntry.optionMap.get("address"))) {
				deviceEntry.optionMap.put("rf_strength", AppUtil.rssi2strength(rssi));
				if(debug > 2) {
					Log.v("HOGE", "rf_strength=" + deviceEntry.optionMap.get("rf_strength"));
				}
			}
		}
		else if("com.syverel.dpm.ble.ACTION_BLE_RESET".equals(taskMode)) {
			// 無線モジュールのリセットが完了した場合
			initBleManager();
		}
		else if(":FUNC A\r\n".equals(taskMode) ||
				":FUNC CMP\r\n".equals(taskMode)) {
			// Function change confirmed: the dialog closes, and the next action is either the
			// pending step launch or the live data query.
			KeyValueEntry entry = (KeyValueEntry)((Map)resultMap.get("RESULT")).get(deviceManagementKey);
			if(entry != null) {
				Log.v("HOGE", "FUNC : " + entry.optionText.trim());
				dismissProgressDialog();
				if("step".equals(funcChangeAction)) {
					startStepMeasureActivity(stepIndex, false, false);
				}
				else {
					bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
				}
			}
		}
		else if(":SET:METER:PARAM? ".equals(taskMode)) {
			// Matched against ":SET:METER:PARAM? " with a trailing space and no number, unlike the
			// sent command, which appends the meter number and CRLF.
			KeyValueEntry entry = (KeyValueEntry)((Map)resultMap.get("RESULT")).get(deviceManagementKey);
			if(entry != null) {
				String optionText = entry.optionText.trim();
				Log.v("HOGE", "GET_METER_PARAM_N : " + meterNumber + " : " + optionText);
				
				String cyc = getResources().getString(R.string.function_energycheck_const_value_cyc);
				String kwh = getResources().getString(R.string.function_energycheck_const_value_kwh);
				
				String[] values = FenvaDorUtil.getStrings(optionText.trim(), ",");
				StringBuilder sb = new StringBuilder();
				final String val_n = values[0];
				final String val_m = values[1];
				final int n = FenvaDorUtil.s2i(val_n, 0);
				final int m = FenvaDorUtil.s2i(val_m, 0);
				// Both values must be positive; otherwise nothing more is sent and the chain stops
				// at this meter.
				if(n > 0 && m > 0) {
					// For example, a reply "600,1" for meter 3 becomes "600" plus the cyc text,
					// "./1" plus the kWh text, stored at index 2, and then ":SET:METER:PARAM? 4"
					// is sent.
					sb.append(val_n).append(cyc).append("./").append(val_m).append(kwh);
					
					KeyValueEntry meterParamEntry = new KeyValueEntry(String.valueOf(meterNumber), sb.toString());
					meterParamEntry.optionText = optionText;
					// Replaces an existing slot or appends one, so a re-run chain after
					// initBleManager (which clears the list) stays in order.
					if(meterNumber - 1 < meterList.size()) {
						meterList.set(meterNumber - 1, meterParamEntry);
					}
					else {
						meterList.add(meterParamEntry);
					}
					meterNumber++;
					String sendCommand = null;
					// After meter 10, meterNumber is 11, so the three fixed entries 11–13 are
					// appended and the device's selected meter number is requested.
					if(meterNumber > 10) {
						meterList.add(KeyValueEntry.createKeyValueEntry("11", "Fixed\t0.10" + kwh, "0.10"));
						meterList.add(KeyValueEntry.createKeyValueEntry("12", "Fixed\t0.05" + kwh, "0.05"));
						meterList.add(KeyValueEntry.createKeyValueEntry("13", "Fixed\t0.01" + kwh, "0.01"));
						sendCommand = ":SET:METER:NUMBER?\r\n";
					}
					else {
						sendCommand = ":SET:METER:PARAM? " + meterNumber + "\r\n";
					}
					bleManager.getDriver().setCommand(sendCommand);
				}
			}
		}
		else if(":SET:METER:NUMBER?\r\n".equals(taskMode)) {
			KeyValueEntry entry = (KeyValueEntry)((Map)resultMap.get("RESULT")).get(deviceManagementKey);
			if(entry != null) {
				String number = entry.optionText.trim();
				Log.v("HOGE", "GET_METER_NUMBER : [" + number + "]");
				int n = FenvaDorUtil.s2i(number.trim(), 0);
				// Only meter numbers 1–13 are accepted; any other reply sends nothing, and the
				// session does not start.
				if(n >= 1 && n <= 13) {
					meterNumber = n;
					bleManager.getDriver().setCommand(":REMOTE:TOUDEN START\r\n");
					updateFixedValueTextView();
				}
			}
		}
		else if(":REMOTE:TOUDEN START\r\n".equals(taskMode)) {
			KeyValueEntry entry = (KeyValueEntry)((Map)resultMap.get("RESULT")).get(deviceManagementKey);
			if(entry != null) {
				Log.v("HOGE", "REMOTE_TOUDEN_START : " + entry.optionText.trim());
				// START confirmed: the session restarts from the first unmeasured step with from
				// -1, so the matching function command is sent; if every step is done, (-1,-1)
				// just resumes live data.
				lastStepIndex = -1;
				stepIndex = getStepIndex();
				onChangeStepIndex(lastStepIndex, stepIndex, "");
			}
		}
		else if(":REMOTE:TOUDEN STOP\r\n".equals(taskMode)) {
			KeyValueEntry entry = (KeyValueEntry)((Map)resultMap.get("RESULT")).get(deviceManagementKey);
			if(entry != null) {
				Log.v("HOGE", "REMOTE_TOUDEN_STOP : " + entry.optionText.trim());
				if(isFinishing()) {
					return;
				}
				// After a save, the data list opens at the saved measurement; the screen finishes
				// either way unless it is already finishing.
				if(isSaved) {
					Intent intent = new Intent(getApplicationContext(), DataListActivity.class);
					intent.putExtra("EXTRA_REFERRER", "function_energycheck");
					if(measurementData != null) {
						intent.putExtra("EXTRA_MEASUREMENT_ID", measurementData.getMeasurementId());
					}
					startActivity(intent);
				}
				finish();
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		}
		else if("TASK_MODE_CANCELED".equals(taskMode)) {
			String type = (String)resultMap.get("URI");
			if(debug > 2) {
				Log.v("HOGE", "type : " + type);
			}
			// Canceling the preparing dialog relaunches the function screen and finishes this one
			// 2000 ms later unless it has already finished.
			if("preparing".equals(type)) {
				AppUtil.startFunctionActivity(this, "function_energycheck");
				//2000ms後に終了する。
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if(isFinishing()) {
							return;
						}
						finish();
						overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					}
				}, 2000L);
			}
			else if("func_changing".equals(type)) {
				// Canceling a function change resyncs to the first unmeasured step from scratch
				// and redraws all four steps.
				lastStepIndex = -1;
				stepIndex = getStepIndex();
				onChangeStepIndex(lastStepIndex, stepIndex, "");
				initStepView(1, false);
				initStepView(2, false);
				initStepView(3, false);
				initStepView(4, false);
			}
		}
		else if("TASK_MODE_CONFIRM_COMPLETED".equals(taskMode)) {
			// The dialog's extra data is stored before stopMeasurement reads it to decide on
			// upload.
			cloudUserUploadData = (Map)resultMap.get("EXTRA");
			Log.v("HOGE", "cloudUserUploadData=" + cloudUserUploadData);
			stopMeasurement();
		}
		else {
			super.taskCompleted(resultMap);
		}
	}

	/**
	 * 積算電力の測定値の表示を更新する。
	 */
	private void updateFixedValueTextView() {
		// Requires meterNumber between 1 and meterList.size(); the fixed entries 11–13 are shown
		// white on black, device meters in the normal text colour.
		KeyValueEntry entry = meterList.get(meterNumber - 1);
		TextView dataFixedValueTextView = (TextView)findViewById(R.id.DataFixedValueTextView);
		dataFixedValueTextView.setText(entry.value);
		if(meterNumber >= 11) {
			dataFixedValueTextView.setBackgroundColor(Color.BLACK);
			dataFixedValueTextView.setTextColor(Color.WHITE);
		}
		else {
			dataFixedValueTextView.setBackgroundColor(Color.TRANSPARENT);
			dataFixedValueTextView.setTextColor(ContextCompat.getColor(this, R.color.data_text_color));
		}
	}

	@Override
    protected void onMyActivityResult(int requestCode, int resultCode, final Intent data) {
		if(debug > 2) {
			Log.v("HOGE", "onActivityResult(" + requestCode + " : " + resultCode + ")");
		}

		// This screen's connection driver is set back on the manager before any command below is
		// sent.
		bleManager.setGennectCrossConnectionDriver(connectionDriver);
		
		if(requestCode == AppUtil.REQUEST_ENERGYCHECK_SETTINGS) {
			//設定画面からの戻り
				final int meterNumber = data.getIntExtra("EXTRA_INDEX", 0);
				ArrayList parcelableArrayListExtra = data.getParcelableArrayListExtra("EXTRA_DATA");
				if(parcelableArrayListExtra != null) {
					TextView dataFixedValueTextView = (TextView)findViewById(R.id.DataFixedValueTextView);
					String beforeConstValue = dataFixedValueTextView.getText().toString();
					
					meterList.clear();
					for(int i = 0; i < parcelableArrayListExtra.size(); i++) {
						KeyValueEntry entry = (KeyValueEntry)parcelableArrayListExtra.get(i);
						meterList.add(entry);
						if(i == meterNumber - 1) {
							dataFixedValueTextView.setText(entry.value);
						}
					}

					String afterConstValue = dataFixedValueTextView.getText().toString();
					// A changed constant text turns off the step 4 constant confirmation for later
					// measurements.
					if(!beforeConstValue.equals(afterConstValue)) {
						//積算値が変わった際は後続の積算電力測定にて、測定開始時ダイアログの表示を行わない
						isChangedConstValue = true;
					}
					
					this.meterNumber = meterNumber;
					updateFixedValueTextView();
				}

				// This screen becomes the listener again and live data resumes, whether or not the
				// settings list came back.
				bleManager.setTaskCompleteListener(this);
				bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
				bleManager.isHolding = false;
		}
		else if(requestCode == AppUtil.REQUEST_ENERGYCHECK_STEP_MEASURE) {
			// Live data resumes after every step screen return, whatever the result code.
			bleManager.setTaskCompleteListener(this);
			bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
			bleManager.isHolding = false;
			if(resultCode == RESULT_OK) {
				measurementData = (MeasurementData)data.getParcelableExtra("EXTRA_MEASUREMENT");
				Log.v("HOGE", "measurementData=" + measurementData);
				String extraData = data.getStringExtra("EXTRA_DATA");
				Log.v("HOGE", "extraData=" + extraData);
				int index = FenvaDorUtil.s2i(data.getStringExtra("EXTRA_REFERRER"), 0);
				Log.v("HOGE", "EXTRA_REFERRER=" + data.getStringExtra("EXTRA_REFERRER"));
				// The step to update is the one named by EXTRA_REFERRER, and its values are merged
				// from the returned JSON.
				KeyValueEntry entry = saveDataList.get(index - 1);
				try {
					entry.optionMap.putAll(AppUtil.text2json2map(extraData));
				}
				catch(Exception ex) {
					ex.printStackTrace();
				}

				// The measured step becomes the previous step and the next unmeasured one the
				// current step; for example, finishing step 3 with step 4 next sends ":FUNC CMP",
				// and finishing the last step gives (4,-1), which only resumes live data.
				lastStepIndex = index;
				stepIndex = getStepIndex();
				onChangeStepIndex(lastStepIndex, stepIndex, "");
				initStepView(1, false);
				initStepView(2, false);
				initStepView(3, false);
				initStepView(4, false);
				findViewById(R.id.SaveButton).setEnabled(hasStepData());
				// Map images are cleared only for a measurement that already has an id.
				if(!FenvaDorUtil.isNullOrNone(measurementData.getMeasurementId())) {
					EnergyCheckUtil.clearMapImage(getApplicationContext(), measurementData);
				}
				String hashSeed = getResources().getString(R.string.function_energycheck_hash_seed);
				// Step data is written right away so each finished step is stored before the
				// session ends.
				EnergyCheckUtil.saveData(getApplicationContext(), measurementData, saveDataList, hashSeed);
				if(stepIndex == -1) {
					findViewById(R.id.MeasureButton).setVisibility(View.GONE);
					findViewById(R.id.SaveButton).setVisibility(View.GONE);
					findViewById(R.id.FinishButton).setVisibility(View.VISIBLE);
				}

				@SuppressWarnings("rawtypes")
				List _gps = (List)entry.optionMap.get("gps");
				String gps = "";
				// The gps list must have at least 11 entries, and its fifth entry must be
				// non-empty; otherwise the no-location alert is shown.
				if(_gps != null && _gps.size() >= 11) {
					gps = (String)_gps.get(4);
				}
    			if(FenvaDorUtil.isNullOrNone(gps)) {
    				showNoLocationAlertDialog();
    			}
				Log.v("HOGE", "end of step");
			}
			else if(getStepIndex() == -1) {
				lastStepIndex = -1;
				stepIndex = -1;
				onChangeStepIndex(lastStepIndex, stepIndex, "");
				initStepView(1, false);
				initStepView(2, false);
				initStepView(3, false);
				initStepView(4, false);
			}
		}
		else if(requestCode == AppUtil.REQUEST_ENERGYCHECK_MAP_IMAGE_VIEWER) {
		}
		else if(requestCode == AppUtil.REQUEST_ENERGYCHECK_IMAGE_VIEWER) {
			// 画像表示に戻った場合
			saveDataList.clear();
			// After the image viewer, the steps are reloaded from measurementData and redrawn.
			saveDataList.addAll(EnergyCheckUtil.getStepList(getApplicationContext(), measurementData, true));
			initStepView(1, false);
			initStepView(2, false);
			initStepView(3, false);
			initStepView(4, false);
		}
    }

	public void initBleManager() {
		List<KeyValueEntry> bleList = new ArrayList<KeyValueEntry>();
		// The manager serves a list holding only this screen's device entry.
		bleList.add(deviceEntry);
		// Meter state is reset so the parameter chain refills meterList from meter 1.
		meterList.clear();
		meterNumber = 1;
		bleManager = GennectCrossConnectionManager.getInstance(getApplicationContext(), this, bleList);
		connectionDriver = new EnergyCheckConnectionDriver(bleManager);
		connectionDriver.initBluetoothLeList(bleList);
		// The first command queued starts the chain handled in taskCompleted: parameters for each
		// meter, then the meter number, then START.
		connectionDriver.setCommand(":SET:METER:PARAM? " + this.meterNumber + "\r\n");
		bleManager.setGennectCrossConnectionDriver(connectionDriver);
	}
}
