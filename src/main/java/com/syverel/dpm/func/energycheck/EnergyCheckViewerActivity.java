/*
 * Shows a saved four-step energy check measurement, with per-step values, GPS and comment
 * indicators, and buttons to create or view a map image. saveDataList holds one KeyValueEntry per
 * step, with step N at index N-1; initView and reload rebuild it from measurementData through
 * EnergyCheckUtil.getStepList. initButtonAction renders every step and attaches the click
 * listeners; reload renders again without attaching them. Comment text entered in the dialog comes
 * back through taskCompleted under the uri "data_commentN", is stored in the matching entry, and
 * the whole list is saved. Results from the image viewer and map screens re-read the measurement
 * from the database and redraw.
 */
package com.syverel.dpm.func.energycheck;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.DataViewerActivity;
import com.syverel.dpm.R;
import com.syverel.dpm.db.AppDBConnection;
import com.syverel.dpm.fragment.EditTextDialogFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Viewer for energy check data; the unchecked casts read optionMap values as String, List or Map
 * according to each key.
 */
@SuppressWarnings("unchecked")
public class EnergyCheckViewerActivity extends DataViewerActivity
{
	/**
	 * With the value 3, the debug > 2 checks pass, so taskCompleted and onMyActivityResult write
	 * their verbose log lines.
	 */
	private int debug = 3;

	// ----------------------------------------------------------------------------------------------------------------------------
	// メンバ変数
	protected List<KeyValueEntry> saveDataList = new ArrayList<KeyValueEntry>();

	// ----------------------------------------------------------------------------------------------------------------------------
	// ActivityResultLauncher操作

	@Override
	protected void initActivityResultLauncher() {
		// インスタンス取得
		activityResultLauncherMap.put(AppUtil.REQUEST_ENERGYCHECK_IMAGE_VIEWER, getActivityResultLauncher(AppUtil.REQUEST_ENERGYCHECK_IMAGE_VIEWER));
		// Each screen it opens gets its own request code, so onMyActivityResult can tell them
		// apart; it currently reloads for all three.
		activityResultLauncherMap.put(AppUtil.REQUEST_ENERGYCHECK_MAP, getActivityResultLauncher(AppUtil.REQUEST_ENERGYCHECK_MAP));
		activityResultLauncherMap.put(AppUtil.REQUEST_ENERGYCHECK_MAP_IMAGE_VIEWER, getActivityResultLauncher(AppUtil.REQUEST_ENERGYCHECK_MAP_IMAGE_VIEWER));
	}

	// ----------------------------------------------------------------------------------------------------------------------------
	// 画面初期化

	protected void initStepView(final int step, final boolean hasEditButton) {
		// step is 1-based. This entry is used only to fill the labels; the listeners fetch the
		// entry again at click time because reload swaps in new entries.
		KeyValueEntry saveData = saveDataList.get(step - 1);
		if (hasEditButton) {
			// View ids are looked up by name plus step, e.g. step 3 gives "DataLinearLayout3", so
			// the layout must define these ids for steps 1 to 4.
			findViewById(FenvaDorAndroidUtil.getResourceId(this, "id", "DataLinearLayout" + step)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					KeyValueEntry saveData = saveDataList.get(step - 1);
					String value = (String)saveData.optionMap.get("measuretime");
					// A step without a measurement time has not been measured, so an alert is
					// shown instead of opening the image viewer.
					if (FenvaDorUtil.isNullOrNone(value)) {
						FenvaDorAndroidUtil.showAlertDialog(EnergyCheckViewerActivity.this,
								getResources().getString(R.string.common_confirm),
								getResources().getString(R.string.function_energycheck_no_step_value_dialog_message));
					} else {
						// The step number is passed as a string, e.g. "2", and the result returns
						// under REQUEST_ENERGYCHECK_IMAGE_VIEWER.
						EnergyCheckUtil.startImageViewerActivity(instance, measurementData, String.valueOf(step), (ActivityResultLauncher)activityResultLauncherMap.get(AppUtil.REQUEST_ENERGYCHECK_IMAGE_VIEWER), false);
					}
				}
			});
			TextView titleView = (TextView)findViewById(FenvaDorAndroidUtil.getResourceId(this, "id", "DataTitleTextView" + step));
			titleView.setText(EnergyCheckUtil.getStepTitle(this, step, true));
		}
		// Step 4 shows channel ch3 and the other steps show ch1; a missing channel map becomes an
		// empty map, so value and unit show blank.
		Map<String, String> valueMap = (step == 4) ? (Map<String, String>)saveData.optionMap.get("ch3") : (Map<String, String>)saveData.optionMap.get("ch1");
		if (valueMap == null) {
			valueMap = new HashMap<String, String>();
		}
		TextView valueView = (TextView)findViewById(FenvaDorAndroidUtil.getResourceId(this, "id", "DataValueTextView" + step));
		String value = valueMap.get("value"); if (value == null) { value = ""; }
		valueView.setText(value);
		TextView unitView = (TextView)findViewById(FenvaDorAndroidUtil.getResourceId(this, "id", "DataUnitTextView" + step));
		String si = valueMap.get("si"); if (si == null) { si = ""; }
		String unit = valueMap.get("unit"); if (unit == null) { unit = ""; }
		// si and unit are joined with no separator, and a missing part adds an empty string.
		unitView.setText(si + unit);

		// CH3 Fixed
		if (step == 4) {
			String integrationcycle = (String)saveData.optionMap.get("integrationcycle");
			String meter1 = (String)saveData.optionMap.get("meter1");
			String meter2 = (String)saveData.optionMap.get("meter2");
			String cycString = getResources().getString(R.string.function_energycheck_const_value_cyc);
			String kwhString = getResources().getString(R.string.function_energycheck_const_value_kwh);
			TextView fixedView = (TextView)findViewById(R.id.DataFixedValueTextView);
			StringBuilder sb = new StringBuilder();
			// When integrationcycle is "0", the box is drawn inverted and reads "Fixed", a tab,
			// meter2 and the kWh string. Otherwise it shows both meters only when both are
			// present, and is empty if either is missing.
			if ("0".equals(integrationcycle)) {
				fixedView.setBackgroundColor(Color.BLACK);
				fixedView.setTextColor(Color.WHITE);
				sb.append("Fixed\t").append(meter2).append(kwhString);
			} else {
				if (!FenvaDorUtil.isNullOrNone(meter1) && !FenvaDorUtil.isNullOrNone(meter2)) {
					sb.append(meter1).append(cycString).append("./").append(meter2).append(kwhString);
				}
			}
			fixedView.setText(sb.toString());
		}

		// 状態アイコンは非表示
		ImageView dataStateImageView = (ImageView)findViewById(FenvaDorAndroidUtil.getResourceId(this, "id", "DataStateImageView" + step));
		// INVISIBLE rather than GONE, so the row keeps its layout space.
		dataStateImageView.setVisibility(View.INVISIBLE);

		// 位置情報
		initGpsView(step);

		// コメント
		initCommentView(step);

		// ボタンリスナー設定
		if (hasEditButton) {
			// The dialog uses the uri "data_comment" plus step, which taskCompleted matches to
			// know which entry receives the text.
			ImageButton noteImageButton = (ImageButton)findViewById(FenvaDorAndroidUtil.getResourceId(this, "id", "DataEditImageButton" + step));
			noteImageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					KeyValueEntry saveData = saveDataList.get(step - 1);
					EditTextDialogFragment dialogFragment = EditTextDialogFragment.newInstance(getResources().getString(R.string.data_comment_title_text), "data_comment" + step, (String)saveData.optionMap.get("comment"), null, 1, null);
					dialogFragment.show(getSupportFragmentManager(), "EditTextDialogFragment");
				}
			});
		}
	}

	/**
	 * Hidden for an unmeasured step. For a measured step it reads element 4 of the gps list only
	 * when the list has at least 11 elements, and it shows the view when that element is null or
	 * none.
	 */
	protected void initGpsView(final int step) {
		KeyValueEntry saveData = saveDataList.get(step - 1);
		String measuretime = (String)saveData.optionMap.get("measuretime");
		String gpsString = "";
		TextView gpsView = (TextView)findViewById(FenvaDorAndroidUtil.getResourceId(this, "id", "DataGpsTextView" + step));
		if (FenvaDorUtil.isNullOrNone(measuretime)) {
			gpsView.setVisibility(View.GONE);
		} else {
			List<String> gps = (List<String>)saveData.optionMap.get("gps");
			if (gps != null && gps.size() >= 11) {
				gpsString = gps.get(4);
			}
			if (FenvaDorUtil.isNullOrNone(gpsString)) {
				gpsView.setVisibility(View.VISIBLE);
			} else {
				gpsView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Swaps the note icon to show whether a comment exists; it is called again after each comment
	 * edit so the icon follows the saved text.
	 */
	protected void initCommentView(final int step) {
		KeyValueEntry saveData = saveDataList.get(step - 1);
		String comment = (String)saveData.optionMap.get("comment");
		ImageButton noteImageButton = (ImageButton)findViewById(FenvaDorAndroidUtil.getResourceId(this, "id", "DataEditImageButton" + step));
		if (FenvaDorUtil.isNullOrNone(comment)) {
			noteImageButton.setImageResource(R.drawable.no_note_icon);
		} else {
			noteImageButton.setImageResource(R.drawable.note_icon);
		}
	}

	/**
	 * Listeners are attached only when hasEditButton is true; reload passes false, and the
	 * listeners set on the first pass stay on the same views.
	 */
	protected void initActionLayout(final boolean hasEditButton) {
		// Data Listener
		initStepView(1, hasEditButton);
		initStepView(2, hasEditButton);
		initStepView(3, hasEditButton);
		initStepView(4, hasEditButton);

		// Action Button
		findViewById(R.id.ActionLinearLayout).setVisibility(View.GONE);
		// A stored map picture decides whether View Map or Create Map is shown, never both.
		String mappicture = (String)measurementData.get("energycheck_mappicture");
		if (FenvaDorUtil.isNullOrNone(mappicture)) {
			findViewById(R.id.ViewMapButton).setVisibility(View.GONE);
			findViewById(R.id.CreateMapButton).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.CreateMapButton).setVisibility(View.GONE);
			findViewById(R.id.ViewMapButton).setVisibility(View.VISIBLE);
		}
		// Without the energycheck function the action and map buttons stay visible but are
		// disabled.
		if (!AppUtil.isFunctionAvailable(this, "function_energycheck")) {
			findViewById(R.id.ActionButton).setEnabled(false);
			findViewById(R.id.ViewMapButton).setEnabled(false);
			findViewById(R.id.CreateMapButton).setEnabled(false);
		}

		// ボタンリスナー設定
		if (hasEditButton) {
			findViewById(R.id.CreateMapButton).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The map screen gets the measurement and the "map" referrer; its result comes
					// back under REQUEST_ENERGYCHECK_MAP, which triggers reload.
					Intent intent = new Intent(getApplicationContext(), EnergyCheckMapActivity.class);
					intent.putExtra("EXTRA_MEASUREMENT", measurementData);
					intent.putExtra("EXTRA_REFERRER", "map");
					((ActivityResultLauncher)activityResultLauncherMap.get(AppUtil.REQUEST_ENERGYCHECK_MAP)).launch(intent);
					// Slide-in transition for the newly launched screen.
					overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				}
			});
			findViewById(R.id.ViewMapButton).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					EnergyCheckUtil.startImageViewerActivity(instance, measurementData, "map", (ActivityResultLauncher)activityResultLauncherMap.get(AppUtil.REQUEST_ENERGYCHECK_MAP_IMAGE_VIEWER), false);
				}
			});
		}
	}

	@Override
	protected boolean initButtonAction() {
		// The base setup runs first, then the step rows and map buttons are drawn with their
		// listeners.
		super.initButtonAction();
		initActionLayout(true);
		return(true);
	}

	/**
	 * Confirming opens device selection with the current measurement and closes this viewer;
	 * cancel only dismisses the dialog.
	 */
	private void showReEditConfirmDailog(String message) {
		new AlertDialog.Builder(this)
				.setTitle(R.string.common_confirm)
				.setMessage(message)
				.setPositiveButton(R.string.common_reedit, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(getApplicationContext(), EnergyCheckSelectDeviceActivity.class);
						intent.putExtra("EXTRA_MEASUREMENT", measurementData);
						startActivity(intent);
						finish();
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	/**
	 * Example: step 2 unmeasured and no map, so device selection opens at once; same with a map,
	 * so the dialog shows only the map-clear text. With all steps measured, the dialog always
	 * appears with the re-edit text, plus the map-clear text on a new line when a map exists.
	 */
	@Override
	protected void onClickActionButton() {
		// 地図がある場合再編集すると地図もクリアされるようメッセージを出す
		String mapClearMessage = "";
		String mappicture = (String)measurementData.get("energycheck_mappicture");
		if (!FenvaDorUtil.isNullOrNone(mappicture)) {
			mapClearMessage = getResources().getString(R.string.function_energycheck_reedit_clear_map_alert_message);
		}

		for (int i = 0; i < saveDataList.size(); i++) {
			KeyValueEntry ret = saveDataList.get(i);
			String measuretime = (String)ret.optionMap.get("measuretime");
			if (FenvaDorUtil.isNullOrNone(measuretime)) {
				// 未計測のステップがある場合は再編集
				if (mapClearMessage.isEmpty()) {
					Intent intent = new Intent(this, EnergyCheckSelectDeviceActivity.class);
					intent.putExtra("EXTRA_MEASUREMENT", measurementData);
					startActivity(intent);
					finish();
				} else {
					showReEditConfirmDailog(mapClearMessage);
				}
				return;
			}
		}
		// 全ステップ計測済みの場合は確認してから再編集
		StringBuilder sb = new StringBuilder();
		sb.append(getResources().getString(R.string.function_energycheck_reedit_dialog_message));
		if (!mapClearMessage.isEmpty()) {
			// The newline is added only between two non-empty parts.
			if (sb.length() != 0) { sb.append("\n"); }
			sb.append(mapClearMessage);
		}

		showReEditConfirmDailog(sb.toString());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The Up button only closes this screen.
		if (item.getItemId() == android.R.id.home) {
			// Respond to the action bar's Up/Home button
			finish();
			return(true);
		}
		return(super.onOptionsItemSelected(item));
	}

	@Override
	public void taskCompleted(Map<String, ?> resultMap) {
		String taskMode = (String)resultMap.get("TASK_MODE");
		if (debug > 2) { Log.v("HOGE", "taskMode=" + taskMode + "@" + this.getClass().getSimpleName()); }

		// A "note" selection is forwarded with the referrer "note|viewer"; other uris are ignored.
		if ("TASK_MODE_LIST_ITEM_SELECTED".equals(taskMode)) {
			KeyValueEntry ret = (KeyValueEntry)resultMap.get("RESULT");
			String uri = (String)resultMap.get("URI");
			Log.v("HOGE", "entry=" + ret.key + ":" + ret.value + "@" + uri);
			if ("note".equals(uri) ) {
				openSaveDataDetail(uri + "|viewer", ret);
			}
		} else if ("TASK_MODE_EDIT_TEXT_COMPLETED".equals(taskMode)) {
			String uri = (String)resultMap.get("URI");
			// A null result becomes an empty string, so the comment is cleared rather than stored
			// as null.
			String result = (String)resultMap.get("RESULT"); if (result == null) { result = ""; }
			// The string resource is passed to saveData as its hash key.
			String energycheckHashKey = getResources().getString(R.string.function_energycheck_hash_seed);

			if ("data_title".equals(uri)) {
				setDataTitle(result);
			} else if ("data_comment1".equals(uri)) {
				// Uri "data_commentN" maps to index N-1; the icon is refreshed and then the full
				// list is saved.
				saveDataList.get(0).optionMap.put("comment", result);
				initCommentView(1);
				EnergyCheckUtil.saveData(getApplicationContext(), measurementData, saveDataList, energycheckHashKey);
			} else if ("data_comment2".equals(uri)) {
				saveDataList.get(1).optionMap.put("comment", result);
				initCommentView(2);
				EnergyCheckUtil.saveData(getApplicationContext(), measurementData, saveDataList, energycheckHashKey);
			} else if ("data_comment3".equals(uri)) {
				saveDataList.get(2).optionMap.put("comment", result);
				initCommentView(3);
				EnergyCheckUtil.saveData(getApplicationContext(), measurementData, saveDataList, energycheckHashKey);
			} else if ("data_comment4".equals(uri)) {
				saveDataList.get(3).optionMap.put("comment", result);
				initCommentView(4);
				EnergyCheckUtil.saveData(getApplicationContext(), measurementData, saveDataList, energycheckHashKey);
			}
		}
	}

	@Override
	protected void onMyActivityResult(int requestCode, int resultCode, Intent data) {
		if (debug > 2) { Log.v("HOGE", "onActivityResult(" + requestCode + " : " + resultCode + ")"); }
		// The result code is not checked; returning from any of the three screens reloads.
		if (requestCode == AppUtil.REQUEST_ENERGYCHECK_MAP) {
			reload();
		} else if (requestCode == AppUtil.REQUEST_ENERGYCHECK_MAP_IMAGE_VIEWER) {
			reload();
		} else if (requestCode == AppUtil.REQUEST_ENERGYCHECK_IMAGE_VIEWER) {
			reload();
		}
	}

	/**
	 * Re-reads the measurement by its id, then refills saveDataList in place, so listeners
	 * fetching entries by index see the new data.
	 */
	protected void reload() {
		AppDBConnection cgenedbc = null;
		try {
			String measurement_id = measurementData.getMeasurementId();
			Log.v("HOGE", "measurement_id=" + measurement_id);
			cgenedbc = AppDBConnection.createAppDBConnection(getApplicationContext());
			measurementData = cgenedbc.getMeasurementData(measurement_id, true);

			saveDataList.clear();
			saveDataList.addAll(EnergyCheckUtil.getStepList(getApplicationContext(), measurementData, true));
			Log.v("HOGE", "saveDataList=" + saveDataList);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The connection is closed even when loading fails; the screen is redrawn in either
			// case.
			if (cgenedbc != null) cgenedbc.close();
		}
		// 画面再描画して終了
		initActionLayout(false);
	}

	@Override
	protected boolean initMeasurementData() {
		// dataType is set after the base load; false is returned when no measurement was loaded.
		super.initMeasurementData();
		dataType = "energycheck";
		return(measurementData != null);
	}

	@Override
	protected boolean initView() {
		saveDataList.clear();
		// The step list must be filled before initButtonAction renders, since initStepView indexes
		// it by step.
		saveDataList.addAll(EnergyCheckUtil.getStepList(getApplicationContext(), measurementData, true));

		// ユニット画像は非表示
		View groupImageView = findViewById(R.id.GroupImageView);
		groupImageView.setVisibility(View.GONE);

		// Segment, device list, signal and battery views do not apply to this data type.
		findViewById(R.id.SegmentLinearLayout).setVisibility(View.GONE);
		findViewById(R.id.SegmentDividerView).setVisibility(View.GONE);
		findViewById(R.id.DeviceDataListLinearLayout).setVisibility(View.GONE);
		findViewById(R.id.DeviceSignalStrengthImageView).setVisibility(View.INVISIBLE);
		findViewById(R.id.DeviceBatteryStrengthImageView).setVisibility(View.INVISIBLE);

		// 機種名をインストゥルメント名が空の場合機種名+#+シリアル番号で代替する
		TextView deviceTitleTextView = (TextView)findViewById(R.id.DeviceTitleTextView);
		String instrument = (String)measurementData.get("energycheck_instrument");
		// With an empty instrument name, model "X" and serial "12" give the title "X#12".
		String deviceTitle = FenvaDorUtil.isNullOrNone(instrument) ? ("" + measurementData.get("energycheck_model") + "#" + measurementData.get("energycheck_serial")) : instrument;
		deviceTitleTextView.setText(deviceTitle);
		return(true);
	}

	@Override
	protected int getContentViewResourceId() {
		return(R.layout.function_energycheck_viewer);
	}

	/**
	 * Empty here; taskCompleted calls it for "note" selections.
	 */
	protected void openSaveDataDetail(String referrer, KeyValueEntry saveData) {
	}
}
