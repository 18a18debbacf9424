/*
 * Runs one harmonic measurement session with a connected meter: it sends text commands, reads each
 * reply, turns the sampled waveform into harmonic orders 1 to 30 with THD figures, shows them, and
 * stores snapshots either on demand or on a logging timer. initBleManager installs a driver and
 * sends the first command, and every reply comes back through taskCompleted keyed by the command
 * text, which picks the next command, so the chain (start, CT ratio, range, measure, wave info,
 * binary wave, measure again) runs itself. reserveCommandList holds mode and range commands that
 * are slipped in between polls. Once isSendHarmStop is set, every reply handler answers with the
 * stop command until the stop reply opens the data list or finishes. Snapshots collect in
 * saveDataList, are rewritten to a JSON file in the record's folder, and saveHarmonicData writes
 * the record header to the database and to uploadList for the optional cloud upload.
 */
package com.syverel.dpm.func.harmonic;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.anim.AnimationHelper;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.data.Entry;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.DataListActivity;
import com.syverel.dpm.MeasurementDataEditor;
import com.syverel.dpm.R;
import com.syverel.dpm.ble.GennectCrossConnectionManager;
import com.syverel.dpm.cloud.CloudUploadConfirmDialogFragment;
import com.syverel.dpm.cloud.CloudUploadHokTask;
import com.syverel.dpm.cloud.CloudUploaderDialogFragment;
import com.syverel.dpm.cloud.CloudUtil;
import com.syverel.dpm.dao.MeasurementData;
import com.syverel.dpm.db.AppDBConnection;
import com.wefika.flowlayout.FlowLayout;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

/**
 * Takes the fields not declared here (bleManager, settings, resultDataEntry, the charts and text
 * views, lastRange, loggingHoldRange, location) from HarmonicSaveDataDetailActivity;
 * MeasurementDataEditor is the interface the save-image path works through.
 */
public class HarmonicActivity extends HarmonicSaveDataDetailActivity implements MeasurementDataEditor {
	// for DEBUG
	private int debug = 3;
	// 保存したデータリスト
	protected List<Map<String, String>> saveDataList = new ArrayList<Map<String, String>>();
	// CTレシオのサイズ
	protected String ctValue = "";
	// 波形の設定値
	protected String waveInfoValue = "";
	// リモートの高調波コマンドが利用可能かどうかのフラグ
	protected boolean isRemoteDevice = true;
	// Bluetooth接続ドライバ
	protected HarmonicConnectionDriver connectionDriver = null;
	// 取得データ数
	private int dataNum = 256;
	// 現在の周波数設定値
	private String frequencyValue = "";
	// 取得データ数に応じたスケール
	private BigDecimal waveInfoScale = null;
	// 現在のモード
	private String dataMode = "";
	// 現在のレンジ
	private String dataRange = "";
	// 現在の単位
	private String dataUnit = "";
	// グラフの単位ラベル
	private String dataGLabel = "";
	// グラフの単位単位
	private String dataGUnit = "";
	// スケール（小数点以下の桁数）
	private int dataScale = 0;
	// 高調波停止シーケンスが実行されているかどうかのフラグ
	private boolean isSendHarmStop = false;
	// データが保存されたかどうかのフラグ
	private boolean isSaved = false;
	// 準備完了の可否
	private boolean isReady = false;
	// 停止種別
	private String stopType = "";
	// 写真保存のID
	private String imageMeasurementId = null;
	// コマンドエラーの回数
	private int cmdErrCount = 0;
	// ロギング実行中かどうかのフラグ
	private boolean isLogging = false;
	// ロギング間隔（秒）
	private int intervalTime = HarmonicUtil.INTERVAL;
	// ロギング期間（秒）
	private long durationTime = 5;
	// インターバルチェック時間（ミリ秒）
	protected int checkIntervalTime = 5 * 1000;
	// ロギング実行回数
	protected int loggingCount = -1;
	// 保存日時（仮想日時）
	protected Calendar loggingTime = null;
	// 前回のデータ追加時間（ミリ秒）
	private long lastAddDataTimeMillis = -1;
	// 前回の更新時間（ミリ秒）
	private long lastUpdateTimeMillis = -1;
	// ロギング終了予定時間（ミリ秒）
	protected long loggingStopTimeMillis = -1;
	// ロギング間隔（表示用文字列）
	protected String intervalText = "";
	// ロギング期間（表示用文字列）
	protected String durationText = "";
	// ロギング開始日時（表示用文字列）
	protected String startDateText = "";
	// ロギング終了予定日時（表示用文字列）
	protected String finishDueDateText = "";
	// 予約コマンドリスト
	protected List<String> reserveCommandList = new ArrayList<String>();
	// 自動判定フラグ
	protected boolean isAuto = false;

	/**
	 * Install identifier read from default shared preferences in initView and sent with every
	 * analytics event; it stays empty if that preference was never stored.
	 */
	public String app_uuid = "";
	/**
	 * Records written in this session (new inserts, updates and saved images) that the auto-upload
	 * step sends in one task; updates replace an existing entry found by indexOf, so duplicate
	 * detection relies on MeasurementData equality.
	 */
	List<MeasurementData> uploadList = new ArrayList<MeasurementData>();

	/**
	 * Extra map returned by the most recent confirm dialog; auto-upload runs only when its
	 * "upload" value is "yes", and it also supplies the group id and folder for the upload task.
	 * While null, no upload is attempted.
	 */
	private Map cloudUserUploadData = null;
	/**
	 * Last image record reported by savedImageMeasureData, kept so the data list can open on that
	 * image after the stop sequence ends.
	 */
	private MeasurementData imageMeasurementData = null;

	// Firebase
	private FirebaseAnalytics mFirebaseAnalytics;

	/**
	 * Calls super first so the parent's launchers stay registered; the two launchers added here
	 * are looked up by the same request codes in onClickLoggingStartButton and
	 * onClickHarmonicDataButton, which would fail on a missing entry.
	 */
	@Override
	protected void initActivityResultLauncher() {
		super.initActivityResultLauncher();
		activityResultLauncherMap.put(AppUtil.REQUEST_HARMONIC_LOGGING_SETTINGS, getActivityResultLauncher(AppUtil.REQUEST_HARMONIC_LOGGING_SETTINGS));
		activityResultLauncherMap.put(AppUtil.REQUEST_DATA_VIEWER, getActivityResultLauncher(AppUtil.REQUEST_DATA_VIEWER));
	}

	/**
	 * Loads the saved harmonic settings; later code reads their "frequency", "range",
	 * "target_type" and "y_axis_type" keys.
	 */
	@Override
	protected boolean initFirst() {
		settings = HarmonicUtil.getDefaultSettings(getApplicationContext());
		return true;
	}

	@Override
	protected boolean initView() {
		// Stops here if the parent could not build the views, leaving the remote-only adjustments
		// undone.
		boolean bResult = super.initView();
		if (!bResult) {
			return bResult;
		}

		// Falls back to an empty string, so analytics calls still get a non-null id.
		app_uuid = PreferenceManager.getDefaultSharedPreferences(this).getString("PREF_APP_UUID", "");

		// リモートの高調波コマンドが非対応の場合、表示切替を行う
		if (!isRemoteDevice) {
			// Meters without the remote harmonic commands cannot switch range from the app, so the
			// range control shows a fixed general label, turns grey and loses its click handler.
			harmonicRangeTextView.setText(R.string.function_harmonic_mode_general_label);
			harmonicRangeTextView.setEnabled(false);
			harmonicRangeTextView.setBackgroundColor(Color.LTGRAY);
			findViewById(R.id.HarmonicRangeAndModeButton).setEnabled(false);
			findViewById(R.id.HarmonicRangeAndModeButton).setClickable(false);
			findViewById(R.id.HarmonicRangeAndModeButton).setOnClickListener(null);
		}

		// データイメージ表示を更新
		refreshDataImageView();

		// The data count and icon reflect whatever saveDataList holds at this point.
		return true;
	}

	@Override
	protected boolean initActionBar() {
		AppUtil.initActionBar(this, getString(R.string.home_title), this).getCustomView()
				.findViewById(R.id.ActionBarBackImageView).setVisibility(View.VISIBLE);
		return true;
	}

	@Override
	protected boolean initMeasurementData() {
		// Parent init must succeed first because deviceEntry and measurementData come from it.
		boolean bResult = super.initMeasurementData();
		if (!bResult) {
			return bResult;
		}

		// リモートの高調波コマンド対応かどうかを取得
		String model = (String) deviceEntry.optionMap.get("model");
		// This flag picks the command family used from here on: the ":REMOTE:" chain when true,
		// the ":BLE:" chain when false; it must be set before initBleManager sends the first
		// command.
		isRemoteDevice = HarmonicUtil.isRemoteDevice(model);

		// A new record just gets a fresh random folder name; nothing is copied.
		if (FenvaDorUtil.isNullOrNone(measurementData.getMeasurementId())) {
			String baseFolder = UUID.randomUUID().toString();
			measurementData.put("folder", baseFolder);

		} else {
			// 既存データの場合、UUIDを新規生成し、変更
			String baseFolder = (String) measurementData.get("folder");
			// Copies the whole existing folder into a new one, keeping file dates, so every later
			// write goes into the copy; if the copy throws, init returns false and the screen does
			// not start.
			String folder = UUID.randomUUID().toString();
			try {
				File file1 = new File(AppUtil.getDataSavePath(getApplicationContext(), baseFolder));
				File file2 = new File(AppUtil.getDataSavePath(getApplicationContext(), folder));
				file2.mkdirs();
				// ファイルのコピー作成
				if (debug > 2) Log.v("HOGE", "src=" + file1 + " : dest=" + file2);
				FileUtils.copyDirectory(file1, file2, true);
				measurementData.put("folder", folder);

			} catch (Exception e) {
				return false;
			}

			// 保存データリストの取得と再編成
			saveDataList.clear();
			// Rebuilds saveDataList from the stored results so new snapshots are appended to the
			// old ones; each order row is replaced by a new map holding only degree, content,
			// value and unit.
			List<KeyValueEntry> list = HarmonicUtil.getDataList(this, measurementData);
			if (list != null) {
				int s = list.size();
				for (int i = 0; i < s; i++) {
					KeyValueEntry entry = list.get(i);
					Map map = new HashMap(entry.optionMap);
					List lists = (List) map.get("lists");
					for (int j = 0; j < lists.size(); j++) {
						Map<String, String> listMap = (Map<String, String>) lists.get(j);
						Map<String, String> listData = new HashMap<String, String>();
						listData.put("degree", listMap.get("degree"));
						listData.put("content", listMap.get("content"));
						listData.put("value", listMap.get("value"));
						listData.put("unit", listMap.get("unit"));
						// Rows are swapped inside the same list object, so the list taken from the
						// copied map is changed in place.
						lists.set(j, listData);
					}
					map.put("lists", lists);
					saveDataList.add(map);
				}
			}
		}

		return true;
	}

	@Override
	protected boolean initButtonAction() {
		super.initButtonAction();

		// Frequency and range start enabled; setHolding and startLogging disable them later.
		findViewById(R.id.HarmonicFrequencyButton).setEnabled(true);
		findViewById(R.id.HarmonicRangeAndModeButton).setEnabled(true);

		findViewById(R.id.HarmonicHoldFrameLayout).setVisibility(View.VISIBLE);
		findViewById(R.id.HarmonicHoldFrameLayout).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The hold frame is a toggle: each tap flips the current hold state.
				setHolding(!isHolding);
			}
		});

		findViewById(R.id.MeasureButton).setVisibility(View.VISIBLE);
		findViewById(R.id.MeasureButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Manual capture of the latest result into the snapshot list.
				onClickMeasureButton();
			}
		});

		findViewById(R.id.LoggingStartButton).setVisibility(View.VISIBLE);
		findViewById(R.id.LoggingStartButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Opens the logging settings screen; logging starts only after that screen and the
				// start confirm dialog both succeed.
				onClickLoggingStartButton();
			}
		});

		// Hidden until startLogging swaps it in place of the start button.
		findViewById(R.id.LoggingStopButton).setVisibility(View.GONE);
		findViewById(R.id.LoggingStopButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onClickLoggingStopButton();
			}
		});

		findViewById(R.id.HarmonicDataButton).setVisibility(View.VISIBLE);
		findViewById(R.id.HarmonicDataButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Opens the viewer only when snapshots exist.
				onClickHarmonicDataButton();
			}
		});

		return true;
	}

	/**
	 * ホールドの実行・解除
	 *
	 * @param isHolding
	 */
	protected void setHolding(boolean isHolding) {
		// While logging, hold records only the current range and leaves the buttons and the
		// manager's hold flag alone; isValidUpdateView then returns false, freezing the list and
		// chart while snapshots keep being saved.
		this.isHolding = isHolding;
		if (isLogging) {
			if (isHolding) {
				// Taken from the last result; after an overload reply this is "-".
				loggingHoldRange = (String) resultDataEntry.optionMap.get("range");
			}
		} else {
			if (isHolding) {
				// Outside logging, holding freezes the frequency, range and logging controls so
				// the held reading cannot be changed under it.
				findViewById(R.id.HarmonicFrequencyButton).setEnabled(false);
				findViewById(R.id.HarmonicRangeAndModeButton).setEnabled(false);
				findViewById(R.id.LoggingStartButton).setEnabled(false);
			} else {
				findViewById(R.id.HarmonicFrequencyButton).setEnabled(true);
				findViewById(R.id.HarmonicRangeAndModeButton).setEnabled(true);
				findViewById(R.id.LoggingStartButton).setEnabled(true);
			}

			// The manager may not exist yet if this runs before initBleManager.
			if (bleManager != null) {
				bleManager.isHolding = this.isHolding;
			}
		}
		// The icon follows the hold state in both logging and manual mode.
		ImageView holdImageView = (ImageView) findViewById(R.id.HarmonicHoldImageView);
		if (isHolding) {
			holdImageView.setImageResource(R.drawable.hold2_on_icon);
		} else {
			holdImageView.setImageResource(R.drawable.hold2_off_icon);
		}
	}

	/**
	 * 手動保存処理
	 */
	protected void onClickMeasureButton() {
		// Nothing to save before the first result arrives, or while the last result has no date.
		if (valueList.size() == 0) {
			return;
		}
		String date = (String) resultDataEntry.optionMap.get("date");
		if (FenvaDorUtil.isNullOrNone(date)) {
			return;
		}

		// 手動で保存した場合
		Map map = new HashMap(resultDataEntry.optionMap);
		List lists = (List) map.get("lists");
		// 次数のリストをコピー
		for (int j = 0; j < lists.size(); j++) {
			Map<String, String> listMap = (Map<String, String>) lists.get(j);
			Map<String, String> listData = new HashMap<String, String>();
			listData.put("degree", listMap.get("degree"));
			listData.put("content", listMap.get("content"));
			listData.put("value", listMap.get("value"));
			listData.put("unit", listMap.get("unit"));
			lists.set(j, listData);
		}
		map.put("lists", lists);

		// 最初のデータの場合
		if (saveDataList.size() == 0) {
			date = (String) measurementData.get("date");
			if (FenvaDorUtil.isNullOrNone(date)) {
				measurementData.set("date", resultDataEntry.optionMap.get("date") + " " + resultDataEntry.optionMap.get("time"));
			}
			String time = (String) resultDataEntry.optionMap.get("time");
			if (FenvaDorUtil.isNullOrNone(time)) {
				time = "--:--";
			} else {
				// Shows only HH:mm, for example "14:03:27" becomes "14:03"; a missing time shows
				// "--:--".
				if (time.length() > 5) {
					time = time.substring(0, 5);
				}
			}
			if (isValidUpdateView()) {
				dataDateTextView.setText(time);
			}
		}

		// Appended before the file write so the file holds the whole list including this entry.
		saveDataList.add(map);

		String baseFolder = (String) measurementData.get("folder");
		File file = new File(AppUtil.getDataSavePath(getApplicationContext(), baseFolder));
		// The folder may not exist yet for a new record, so it is created before writing.
		file.mkdirs();

		//---------------------------------------------------------------
		Map text = new HashMap();
		// The file is rewritten whole on every save, under the single key "results".
		text.put("results", saveDataList);
		try {
			File file1 = null;
			if (isLogging) {
				// Logging and manual snapshots go to different files in the same folder, so a
				// logging record never mixes with manual captures.
				file1 = new File(AppUtil.getDataSavePath(getApplicationContext(), baseFolder), "harmonic_logging.json");
			} else {
				file1 = new File(AppUtil.getDataSavePath(getApplicationContext(), baseFolder), "harmonic.json");
			}
			FenvaDorUtil.writeFile(file1, AppUtil.map2json2text(text).getBytes("UTF-8"));
		} catch (Exception e) {
			// On a failed write the entry just added is removed so memory and file stay in step;
			// no animation, vibration or analytics follow.
			saveDataList.remove(saveDataList.size() - 1);
			return;
		}
		//---------------------------------------------------------------

		// アニメーションを表示
		View animView = findViewById(R.id.FunctionHarmonicLinearLayout);
		// データボタンへ移動するアニメーションを生成
		Animation moveAnim = AnimationHelper.moveAndSwitchAnimation(animView, findViewById(R.id.HarmonicDataButton), true, 500);
		// Shrinks the result panel to 10% while it moves toward the data button; both animations
		// share one set and last 500 ms.
		ScaleAnimation scaleAnim = new ScaleAnimation(1f, 0.1f, 1f, 0.1f);
		AnimationSet animSet = new AnimationSet(true);
		animSet.addAnimation(scaleAnim);
		animSet.addAnimation(moveAnim);
		animSet.setDuration(500l);

		// The animation is started through the handler, with 1 passed as its last argument.
		AppUtil.setAnimation(mHandler, animSet, animView, 1);

		// バイブレーーション
		AppUtil.vibrate(this, 100l);

		// Firebase 計測処理
		if (deviceEntry.optionMap.get("model")!=null && deviceEntry.optionMap.get("serial")!=null) {
			// Both model and serial must be present before the save event is logged; unit, range
			// and mode are wrapped in brackets as text.
			String model = deviceEntry.optionMap.get("model").toString() ;
			String serial = deviceEntry.optionMap.get("serial").toString();
			String gunit = "[" + map.get("gunit") + "]";
			String range = "[" + map.get("range") + "]" ;
			String category = "[mode:[" + map.get("mode") + "]]";
			AppUtil.logFirebaseEventNewForSave(mFirebaseAnalytics, "select_content", model, serial, app_uuid, "Harmonic", "Save", gunit, range, category );	// Firebase 計測処理
		}
		//---------------------------------------------------------------

		// データイメージ表示を更新
		refreshDataImageView();
	}

	@Override
	protected boolean isAutoEnabled() {
		// True only after a ":BLE:HARM?" reply reports "1" in its second field; no code here sets
		// it back to false.
		return isAuto;
	}

	/**
	 * データイメージ数を更新
	 */
	public void refreshDataImageView() {
		ImageView imageView = (ImageView) findViewById(R.id.HarmonicDataImageView);
		TextView countView = (TextView) findViewById(R.id.HarmonicDataCountTextView);
		// With no snapshots the icon is off and the count blank; otherwise the count is the list
		// size, for example 3.
		if (saveDataList.size() == 0) {
			imageView.setImageResource(R.drawable.file_save_off_icon);
			countView.setText("");
		} else {
			if (isLogging) {
				// While logging the icon stays off even with data, matching the data button that
				// startLogging disabled.
				imageView.setImageResource(R.drawable.file_save_off_icon);
			} else {
				imageView.setImageResource(R.drawable.file_save_on_icon);
			}
			countView.setText(String.valueOf(saveDataList.size()));
		}
	}

	/**
	 * ロギング開始処理
	 */
	protected void onClickLoggingStartButton() {
		// ロギング実行中の場合は実行を取り消し
		if (isLogging) return;
		// ロギング設定画面の呼び出し
		Intent newIntent = new Intent(this, HarmonicLoggingSettingsActivity.class);
		// The chosen interval and duration come back in onMyActivityResult under the same request
		// code.
		activityResultLauncherMap.get(AppUtil.REQUEST_HARMONIC_LOGGING_SETTINGS).launch(newIntent);
	}

	/**
	 * レンジ選択ダイアログを開く
	 */
	@Override
	protected void showRangeSelectorDialog() {
		// レンジ設定の場合
		HarmonicRangeSelectorDialogFragment dialogFragment = HarmonicRangeSelectorDialogFragment.newInstance(
				getResources().getString(R.string.function_harmonic_mode_range_label), "mode_range", (String) settings.get("range"), ctValue);
		// The chosen range comes back through taskCompleted as a radio-group result with URI
		// "mode_range"; ctValue is handed over with the current range.
		dialogFragment.show(getSupportFragmentManager(), "HarmonicRangeSelectorDialogFragment");
	}

	/**
	 * ロギング停止処理
	 */
	protected void stopLogging() {
		if (debug > 2) Log.v("HOGE", "stopLogging()");

		// ボタンを無効化
		findViewById(R.id.SaveButton).setEnabled(false);

		// データ保存
		String measureId = null;
		// The logging record spans from the first snapshot's date and time to the last one's,
		// stored with the interval in seconds.
		if (saveDataList.size() != 0) {
			Map firstData = (Map) saveDataList.get(0);
			Map lastData = (Map) saveDataList.get(saveDataList.size() - 1);

			String firstDate = (String) firstData.get("date") + " " + (String) firstData.get("time");
			String lastDate = (String) lastData.get("date") + " " + (String) lastData.get("time");
			measureId = saveHarmonicData(saveDataList, HarmonicUtil.getLoggingMap("YES", firstDate, lastDate, intervalTime));
			if (debug > 2) Log.v("HOGE", "saveHarmonicData : " + measureId);

			// Firebase 計測処理
			if (deviceEntry.optionMap.get("model")!=null && deviceEntry.optionMap.get("serial")!=null) {
				String model = deviceEntry.optionMap.get("model").toString() ;
				String serial = deviceEntry.optionMap.get("serial").toString();
				// Logged only when a logging record was actually saved.
				AppUtil.logFirebaseEventNew(mFirebaseAnalytics, "select_content", model, serial, app_uuid,  "Harmonic", "CompleteLogging", "");	// Firebase 計測処理
			}
			//---------------------------------------------------------------
		}

		// Passes true only when a non-empty record id came back, which decides the saved toast and
		// the direction of the exit animation.
		stopMeasurement(!FenvaDorUtil.isNullOrNone(measureId));
	}

	/**
	 * 計測停止
	 *
	 * @return
	 */
	protected boolean stopMeasurement(boolean dataSaved) {
		if (debug > 2) Log.v("HOGE", "stopMeasurement(" + dataSaved + ")");
		// A second call after the stop command was sent ends the screen directly; the slide
		// direction shows whether data was saved.
		if (isSendHarmStop) {
			// 計測中止の場合
			if (!isFinishing()) {
				// 既に次のコマンド待ちの場合は終了
				if (debug > 2) Log.v("HOGE", "stopMeasurement.finish");
				finish();
				if (isSaved) {
					overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				} else {
					overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
				}
				return true;
			}
			// Reached only while the activity is already finishing; the stop command is queued
			// again without sending it.
			reserveCommandList.clear();
			if (isRemoteDevice) {
				reserveCommandList.add(":REMOTE:HARM STOP\r\n");
			} else {
				reserveCommandList.add(":BLE:HARM STOP\r\n");
			}
		} else {
			if (dataSaved == true) {
				isSaved = true;
				// The toast names the function of the saved record.
				FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.common_measurement_data_saved, measurementData.getFunctionName()));
				// Firebase 計測処理
				if (deviceEntry.optionMap.get("model")!=null && deviceEntry.optionMap.get("serial")!=null) {
					String model = deviceEntry.optionMap.get("model").toString() ;
					String serial = deviceEntry.optionMap.get("serial").toString();
					AppUtil.logFirebaseEventNew(mFirebaseAnalytics, "select_content", model, serial, app_uuid,  "Harmonic", "Complete", "");	// Firebase 計測処理
				}
			}
			// Cleared so startDataListActivity takes the normal route instead of the image route.
			stopType = "";

			// 高調波計測停止処理
			isSendHarmStop = true;
			// ホールドを解除
			bleManager.isHolding = false;
			if (debug > 2) Log.v("HOGE", "setCommand(COMMAND_HARMONIC_REMOTE_HARM_STOP)");
			// Pending mode and range commands are dropped so nothing else runs; the stop command
			// is both queued and set as the current command.
			reserveCommandList.clear();
			// リモート接続と BLE接続で送信するコマンドを切り替え
			if (isRemoteDevice) {
				reserveCommandList.add(":REMOTE:HARM STOP\r\n");
				bleManager.getDriver().setCommand(":REMOTE:HARM STOP\r\n");
			} else {
				reserveCommandList.add(":BLE:HARM STOP\r\n");
				bleManager.getDriver().setCommand(":BLE:HARM STOP\r\n");
			}
		}
		// Returns true only on the direct-finish path above.
		return false;
	}

	/**
	 * ロギングの開始
	 */
	protected void startLogging() {
		// ロギング開始
		isLogging = true;
		// ボタンのEnable表示処理
		findViewById(R.id.HarmonicFrequencyButton).setEnabled(false);
		// Frequency and range are fixed for the whole run so every logged point uses the same
		// setup.
		findViewById(R.id.HarmonicRangeAndModeButton).setEnabled(false);
		// ロギングアイコンを表示
		mMenu.findItem(R.id.FunctionHarmonicLoggingMenuItem).setVisible(true);
		// 手動取込ボタンを無効化
		findViewById(R.id.MeasureButton).setEnabled(false);
		// ロギング設定ボタンを消去、停止ボタンを表示
		findViewById(R.id.LoggingStartButton).setVisibility(View.GONE);
		// Only stopping is offered while logging.
		findViewById(R.id.LoggingStopButton).setVisibility(View.VISIBLE);

		//---------------------------------------------------------------
		// データビューアを無効化
		findViewById(R.id.HarmonicDataButton).setEnabled(false);
		// The data button and its icon are disabled so the viewer cannot edit the list while it is
		// growing.
		ImageView imageView = (ImageView) findViewById(R.id.HarmonicDataImageView);
		imageView.setImageResource(R.drawable.file_save_off_icon);

		// これまでのデータ保存状況確認
		String stopMeasureId = null;
		// Manual snapshots taken before logging are first saved as a normal record, then the id,
		// date and folder are reset so the logging run becomes a separate new record; for example
		// three manual captures become one record and logging starts from an empty list.
		if (saveDataList.size() != 0) {
			// これまでのデータを保存
			stopMeasureId = saveHarmonicData(saveDataList, HarmonicUtil.getLoggingMap("NO", null, null, -1));
			if (debug > 2) Log.v("HOGE", "saveHarmonicData : " + stopMeasureId);

			//---------------------------------------------------------------
			saveDataList.clear();
			refreshDataImageView();
			//---------------------------------------------------------------
			// ロギングの場合、IDとフォルダは新規作成
			measurementData.clearMeasurementId();
			measurementData.set("date", "");
			String baseFolder = UUID.randomUUID().toString();
			measurementData.put("folder", baseFolder);
			File folder = new File(AppUtil.getDataSavePath(getApplicationContext(), baseFolder));
			folder.mkdirs();
		}

		// ロギング開始時間と終了時間などを算出・設定
		long currentTimeMillis = System.currentTimeMillis();
		// ロギング開始時刻の設定
		startDateText = AppUtil.getDateTime();

		// ロギング停止予定
		loggingStopTimeMillis = currentTimeMillis + durationTime;
		// durationTime is already in milliseconds here (converted in onMyActivityResult), e.g. 60
		// s gives 60000 ms; these times are provisional and are recomputed when the first logged
		// waveform arrives.
		Calendar stopCalendar = Calendar.getInstance();
		stopCalendar.setTimeInMillis(loggingStopTimeMillis);
		finishDueDateText = AppUtil.getDateTime(stopCalendar.getTime());

		//---------------------------------------------------------------
		if (debug > 2) Log.v("HOGE", "checkIntervalTime=" + checkIntervalTime);

		// The poll interval handed to the manager is a hundredth of the millisecond interval, e.g.
		// a 10 s interval gives 10000 / 100 = 100.
		bleManager.setCommandInterval(checkIntervalTime / 100);
	}

	/**
	 * ロギング停止処理
	 */
	protected void onClickLoggingStopButton() {
		// 停止確認
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		// Asks first because stopping ends the run and saves the logging record.
		ad.setTitle(R.string.common_confirm);
		ad.setMessage(R.string.function_harmonic_logging_stop_confirm_dialog_message);
		ad.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// ロギング停止
				stopLogging();
			}
		});
		// "No" only closes the dialog; logging keeps running.
		ad.setNegativeButton(android.R.string.no, null);
		ad.show();
	}

	/**
	 * データビューワを開く
	 */
	protected void onClickHarmonicDataButton() {
		// With no snapshots the button does nothing.
		if (saveDataList.size() > 0) {
			// データ参照
			Intent newIntent = new Intent(this, HarmonicDataConfirmActivity.class);
			newIntent.putExtra("EXTRA_MEASUREMENT", measurementData);
			newIntent.putExtra("EXTRA_DEVICE", deviceEntry);
			// The viewer's result is handled under the data-viewer request code, which reloads
			// saveDataList.
			activityResultLauncherMap.get(AppUtil.REQUEST_DATA_VIEWER).launch(newIntent);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		}
	}

	/**
	 * 計測停止
	 */
	protected void stopMeasurement(String stopType, long delay) {
		// Logging runs go through the stop confirmation, saved snapshots through the save
		// confirmation; only a session with nothing saved stops right away.
		if (debug > 2) Log.v("HOGE", "stopMeasurement(" + stopType + ", " + delay + ")");
		// ロギング中の場合はロギング停止を実行
		if (isLogging) {
			onClickLoggingStopButton();

		} else {
			// データが保存されている場合は確認を実行
			if (saveDataList.size() != 0) {
				showMeasurementStopConfirmDialog();
			} else {
				// データが存在しない場合は停止
				this.stopType = stopType;

				// 高調波計測停止処理
				isSendHarmStop = true;
				// ホールドを解除
				bleManager.isHolding = false;
				// Pending commands are dropped and the stop command replaces whatever the driver
				// was about to send.
				reserveCommandList.clear();
				// リモート接続と BLE接続で送信するコマンドを切り替え
				if (isRemoteDevice) {
					reserveCommandList.add(":REMOTE:HARM STOP\r\n");
					bleManager.getDriver().setCommand(":REMOTE:HARM STOP\r\n");
				} else {
					reserveCommandList.add(":BLE:HARM STOP\r\n");
					bleManager.getDriver().setCommand(":BLE:HARM STOP\r\n");
				}

				// With a delay, a fallback closes the screen if the stop reply never comes; a
				// delay of 0, as the image path uses, adds no fallback here.
				if (delay > 0) {
					mHandler.postDelayed(new Runnable() {
						public void run() {
							// The stop reply handler sets the driver command to null, so a
							// non-null command here means the meter never answered the stop.
							String command = bleManager.getDriver().getCommand();
							Log.v("HOGE", "stopMeasurement.finish : " + command);
							// 既に次のコマンド待ちの場合は終了
							if (!isFinishing() && command != null) {
								if (debug > 2) Log.v("HOGE", "stopMeasurement.finish");
								finish();
								if (isSaved) {
									overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
								} else {
									overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
								}
							}
						}
					}, delay);
				}
			}
		}
	}

	/**
	 * 指定したMenuItemが選択された時に呼び出されます
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// Before the chain reports ready, the home button is ignored until at least 20 "CMD ERR"
		// replies have been counted, after which it simply finishes.
		if (itemId == android.R.id.home) {
			// ActionBarの戻る押下時
			// 準備が終わっていない場合は機能を無効化
			if (!isReady) {
				// 20回までは待機し、その後、機能の無効化
				if (cmdErrCount >= 20) finish();
			} else {
				// The 10 s delay arms the fallback finish in case the stop reply never comes.
				stopMeasurement("home", 10000L);
			}
			return true;

		} else if (itemId == R.id.FunctionHarmonicLoggingMenuItem) {
			// ロギングアイコン押下時
			showLoggingStatusConfirmDialog();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void savedImageMeasureData(MeasurementData measurementData) {
		// The image record joins the upload list so auto-upload sends it with the data records.
		uploadList.add(measurementData);

		// Firebase 計測処理
		if (deviceEntry.optionMap.get("model")!=null && deviceEntry.optionMap.get("serial")!=null) {
			String model = deviceEntry.optionMap.get("model").toString() ;
			String serial = deviceEntry.optionMap.get("serial").toString();
			AppUtil.logFirebaseEventNew(mFirebaseAnalytics, "select_content", model, serial, app_uuid,  "Harmonic", "SaveImage", "");	// Firebase 計測処理
		}
		//---------------------------------------------------------------

		String messages;
		// The message differs while logging, since confirming also ends the logging run.
		if (isLogging) {
			messages = getResources().getString(R.string.function_harmonic_image_saved_and_logging_finish);
		} else {
			messages = getResources().getString(R.string.common_image_saved_and_finish);
		}

		imageMeasurementData = measurementData;
		boolean isLogin = !FenvaDorUtil.isNullOrNone(CloudUtil.getToken(this));
		// The "image" target routes the dialog result to stopMeasurementByImage; the upload option
		// depends on a stored cloud token.
		CloudUploadConfirmDialogFragment dialogFragment = CloudUploadConfirmDialogFragment.newInstance(getString(R.string.common_confirm), "image", messages, isLogin, true);
		dialogFragment.show(getSupportFragmentManager(), "CloudUploadConfirmDialogFragment");
	}

	private void stopMeasurementByImage() {
		// A logging run is ended through stopLogging, which saves the logging record.
		if (isLogging) {
			stopLogging();
			return;
		}
		// 保存データが存在しない場合
		if (saveDataList.size() == 0) {
			// Stop already sent and no snapshots: go straight to the data list on the saved image.
			if (isSendHarmStop) {
				// 既に次のコマンド待ちの場合は終了
				if (debug > 2) Log.v("HOGE", "savedImageMeasureData.finish");

				Intent newIntent = new Intent(getApplicationContext(), DataListActivity.class);
				newIntent.putExtra("EXTRA_REFERRER", "function_harmonic");
				if (imageMeasurementData != null) {
					newIntent.putExtra("EXTRA_MEASUREMENT_ID", imageMeasurementData.getMeasurementId());
				}
				startActivity(newIntent);
				finish();

			} else {
				if (imageMeasurementData != null) {
					// Kept so startDataListActivity can open the list on the image once the stop
					// reply arrives.
					imageMeasurementId = imageMeasurementData.getMeasurementId();
				}
				// Starts the stop sequence with no delay of its own; the runnable below is the
				// fallback.
				stopMeasurement("image", 0l);
				mHandler.postDelayed(new Runnable() {
					public void run() {
						String command = bleManager.getDriver().getCommand();
						Log.v("HOGE", "stopMeasurementByImage.finish : " + command);
						// 既に次のコマンド待ちの場合は終了
						if (!isFinishing() && command != null) {
							if (debug > 2) Log.v("HOGE", "savedImageMeasureData.finish");
							Intent newIntent = new Intent(getApplicationContext(), DataListActivity.class);
							newIntent.putExtra("EXTRA_REFERRER", "function_harmonic");
							if (imageMeasurementData != null) {
								newIntent.putExtra("EXTRA_MEASUREMENT_ID", imageMeasurementData.getMeasurementId());
							}
							startActivity(newIntent);
							finish();
						}
					}
				}, 10000L);
			}

			return;
		}
		// With snapshots present, they are saved as a normal record before stopping.
		stopMeasurement();
	}

	/**
	 * ロギング実行完了ダイアログ
	 */
	private void showLoggingCompletedDialog() {
		// A finishing screen cannot show a dialog, so nothing is shown.
		if (isFinishing()) {
			return;
		}

		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle(R.string.common_confirm);
		ad.setMessage(R.string.function_harmonic_logging_completed_dialog_message);
		ad.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				if (debug > 2) Log.v("HOGE", "showLoggingCompletedDialog.finish");
				openDataListActivity();
			}
		});
		// Not cancelable, so the only way out is confirming, which goes on to the data list.
		ad.setCancelable(false);
		ad.show();
	}

	/**
	 * データ保存 - レイアウト・タイトル画面
	 */
	protected void openDataListActivity() {
		boolean autoUpload = false;
		if (cloudUserUploadData != null) {
			// String.valueOf turns a missing value into "null", so only an explicit "yes" turns
			// auto-upload on.
			if (String.valueOf(cloudUserUploadData.get("upload")).equals("yes")) {
				autoUpload = true;
			}
		}

		// Uploads only when something was saved this session and the user chose upload in the
		// dialog.
		if (uploadList.size() > 0 && autoUpload) {
			//**************************************************
			// ********** 自動アップロード処理 START **********
			//**************************************************
			// ローグ表示
			final CloudUploaderDialogFragment dialogFragment = CloudUploaderDialogFragment.newInstance(false);
			dialogFragment.show(getSupportFragmentManager(), "CloudUploaderDialogFragment");

			// The short delay lets the progress dialog show before the upload task starts.
			mHandler.postDelayed(new Runnable() {
				public void run() {
					// クラウドアップロード処理の実行完了リスナー
					TaskCompleteListener listener = new TaskCompleteListener() {
						public void taskCompleted(Map<String, ?> map) {
							String userMessage = (String) map.get("RESULT");
							if (userMessage != null) {
								FenvaDorAndroidUtil.showToast(getApplicationContext(), userMessage);
							}
							// Dismiss failures are swallowed so navigation to the data list still
							// happens.
							try {
								dialogFragment.dismiss();
							} catch (Exception e) {
							}

							// Opens the data list on the current record whatever the upload result
							// was.
							startDataListActivity("function_harmonic", measurementData);
						}
					};

					// Firebase Analytics
					for (int i = 0; i < uploadList.size(); i++) {
						MeasurementData measurementData = uploadList.get(i);
						// One analytics event per uploaded record, named by record type; other
						// types, or records without model and serial, are skipped.
						Log.v("HOGE", "MeasurementData : " + measurementData.getMeasurementId() + " : " + measurementData.get("folder"));
						if ( measurementData.getType()!=null && measurementData.getHeaderMap().get("model")!=null && measurementData.getHeaderMap().get("serial")!=null ) {
							if ("harmonic".equals(measurementData.getType())) {
								AppUtil.logFirebaseEventNew (mFirebaseAnalytics, "select_content" , measurementData.getHeaderMap().get("model").toString(), measurementData.getHeaderMap().get("serial").toString(), app_uuid, "Harmonic" , "Upload", "");
							} else if ("harmonic_img".equals(measurementData.getType())) {
								AppUtil.logFirebaseEventNew(mFirebaseAnalytics, "select_content", measurementData.getHeaderMap().get("model").toString(), measurementData.getHeaderMap().get("serial").toString(), app_uuid, "HarmonicImage", "Upload", "");
							} else if ("harmonic_logging".equals(measurementData.getType())) {
								AppUtil.logFirebaseEventNew(mFirebaseAnalytics, "select_content", measurementData.getHeaderMap().get("model").toString(), measurementData.getHeaderMap().get("serial").toString(), app_uuid, "HarmonicLogging", "Upload", "");
							}
						}
					}

					// 計測グループIDの取得
					String measurementGroupId = (String) cloudUserUploadData.get("measurementGroupId");
					// Group id and folder for the upload come from the confirm dialog's extra map.
					String folder = (String) cloudUserUploadData.get("folder");

					// アップロード処理を開始
					new CloudUploadHokTask(HarmonicActivity.this, mHandler, listener, deviceManager, uploadList, measurementGroupId, folder).execute();
				}
			}, 250l);
			//**************************************************
			// ********** 自動アップロード処理 END **********
			//**************************************************

		} else {
			FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.common_measurement_data_saved, measurementData.getFunctionName()));
			startDataListActivity("function_harmonic", measurementData);
		}
	}

	/**
	 * ロギングステータス確認ダイアログの表示
	 */
	private void showLoggingStatusConfirmDialog() {
		// Each line reads "Label:[value]"; the time left is the planned stop time minus now, e.g.
		// 90000 ms left is handed to the time formatter.
		StringBuilder messages = new StringBuilder();
		messages.append(getResources().getString(R.string.function_harmonic_frequency_label));
		messages.append(":[");
		messages.append(harmonicFrequencyTextView.getText());
		messages.append("]");
		messages.append("\n");
		messages.append(getResources().getString(R.string.function_harmonic_mode_range_label));
		messages.append(":[");
		messages.append(harmonicRangeTextView.getText());
		messages.append("]");
		messages.append("\n");
		messages.append(getResources().getString(R.string.function_harmonic_logging_settings_interval));
		messages.append(":[");
		messages.append(intervalText);
		messages.append("]");
		messages.append("\n");
		messages.append(getResources().getString(R.string.function_harmonic_logging_start_time_label));
		messages.append(":[");
		messages.append(startDateText);
		messages.append("]");
		messages.append("\n");
		messages.append(getResources().getString(R.string.function_harmonic_logging_finish_due_time_label));
		messages.append(":[");
		messages.append(finishDueDateText);
		messages.append("]");
		messages.append("\n");
		messages.append(getResources().getString(R.string.function_harmonic_logging_time_left_label));
		messages.append(":[");
		// This can go negative when the planned time has passed and the run has not yet stopped.
		messages.append(AppUtil.getTimeText(this, loggingStopTimeMillis - System.currentTimeMillis()));
		messages.append("]");

		// 表示
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle(R.string.common_confirm);
		ad.setMessage(messages.toString());
		// OK only closes the dialog; logging continues.
		ad.setPositiveButton(android.R.string.ok, null);
		ad.show();
	}

	/**
	 * ロギング開始確認ダイアログの表示
	 */
	private void showLoggingStartConfirmDialog() {
		// Same label format as the status dialog, but with the planned duration instead of times.
		StringBuilder messages = new StringBuilder();
		messages.append(getResources().getString(R.string.function_harmonic_frequency_label));
		messages.append(":[");
		messages.append(harmonicFrequencyTextView.getText());
		messages.append("]");
		messages.append("\n");
		messages.append(getResources().getString(R.string.function_harmonic_mode_range_label));
		messages.append(":[");
		messages.append(harmonicRangeTextView.getText());
		messages.append("]");
		messages.append("\n");
		messages.append(getResources().getString(R.string.function_harmonic_logging_settings_interval));
		messages.append(":[");
		messages.append(intervalText);
		messages.append("]");
		messages.append("\n");
		messages.append(getResources().getString(R.string.function_harmonic_logging_settings_duration_time));
		messages.append(":[");
		messages.append(durationText);
		messages.append("]");

		boolean isLogin = !FenvaDorUtil.isNullOrNone(CloudUtil.getToken(this));
		// The "startLogging" target makes the confirm result call startLogging; the upload choice
		// made here is kept for the end of the run.
		CloudUploadConfirmDialogFragment dialogFragment = CloudUploadConfirmDialogFragment.newInstance(getString(R.string.common_confirm), "startLogging", getResources().getString(R.string.function_harmonic_logging_start_dialog_message, messages.toString()), isLogin, true);
		dialogFragment.show(getSupportFragmentManager(), "CloudUploadConfirmDialogFragment");
	}

	/**
	 * 計測中止確認ダイアログの表示
	 */
	private void showMeasurementStopConfirmDialog() {
		boolean isLogin = !FenvaDorUtil.isNullOrNone(CloudUtil.getToken(this));
		// The "confirm" target routes the result to stopMeasurement(), which saves snapshots
		// before stopping.
		CloudUploadConfirmDialogFragment dialogFragment = CloudUploadConfirmDialogFragment.newInstance(getString(R.string.common_confirm), "confirm", getString(R.string.function_harmonic_stop_confirm_dialog_message), isLogin, true);
		dialogFragment.show(getSupportFragmentManager(), "CloudUploadConfirmDialogFragment");
	}

	/*********************************************************/
	/* override processes                                     */
	/*********************************************************/

	/**
	 * Activityの後処理
	 */
	@Override
	public void destroy() {
		// Cleanup detaches the driver and lets the screen sleep again.
		if (debug > 1) Log.v("HOGE", "destroy()");

		// Detaches only if the manager still holds this screen's driver, so a driver installed by
		// another screen stays in place.
		if (bleManager != null && connectionDriver.equals(bleManager.getDriver())) {
			bleManager.setGennectCrossConnectionDriver(null);
		}
		// Lets the screen turn off again once this function is left.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * BackButton押下時の処理
	 */
	@Override
	public void onBackPressed() {
		if (debug > 2) Log.v("HOGE", "onBackPressed()");

		// Once the stop command is out, back behaves normally.
		if (isSendHarmStop) {
			super.onBackPressed();
		} else {
			// 準備が終わっていない場合は機能を無効化
			if (!isReady) {
				// 20回までは待機し、その後、機能の無効化
				if (cmdErrCount >= 20) finish();
				// Before ready, back is swallowed until 20 command errors, after which it
				// finishes.
				return;
			}

			// Otherwise back goes through the same stop logic as home, with the 10 s fallback.
			stopMeasurement("back", 10000L);
		}
	}

	/**
	 * 受信データ処理
	 *
	 * @param resultMap
	 */
	@Override
	protected void addData(Map resultMap) {
		// バッテリー情報の取得と更新
		if (debug > 2) Log.v("HOGE", "resultMap=" + resultMap);

		// The device's reply is stored under deviceManagementKey; no entry or empty text means
		// nothing to show.
		KeyValueEntry entry = (KeyValueEntry) resultMap.get(deviceManagementKey);
		if (entry == null) return;

		String data = entry.optionText;
		if (FenvaDorUtil.isNullOrNone(data)) return;

		String header = null;
		String value = null;
		String footer = null;
		// The text must hold at least two CRLF pairs: a header line, a value line, then the rest.
		int index = data.indexOf("\r\n");
		int index2 = data.indexOf("\r\n", index + 1);

		header = data.substring(0, index);
		value = data.substring(index + 2, index2);
		footer = data.substring(index2 + 2);

		// Header fields are comma-separated; with the dummy header "3,4,2,1,0,0", field 1 is 4 and
		// field 2 is 2.
		String[] headerValues = FenvaDorUtil.getStrings(header, ",");
		FlowLayout flowLayout = (FlowLayout) findViewById(R.id.DeviceSegmentFlowLayout);

		// The signal icon comes from the strength stored by the RSSI handler, not from this reply.
		String rfStrength = (String) deviceEntry.optionMap.get("rf_strength");
		// At least four header fields are needed; shorter headers leave the battery, signal and
		// segment display unchanged.
		if (headerValues.length > 3) {
			deviceSignalStrengthImageView.setImageResource(AppUtil.getSignalStrengthResourceId(rfStrength));
			deviceBatteryStrengthImageView.setImageResource(AppUtil.getBatteryStrengthResourceId(headerValues[2]));
			deviceManager.setDeviceSegment(flowLayout, (String) deviceEntry.optionMap.get("model"), headerValues[1], headerValues[3]);
		}
	}

	/**
	 * ダミーデータの生成
	 *
	 * @return
	 */
	@Override
	public String getMeasurementDummyResult() {
		// Builds a fake reply in the shape addData parses: a six-field header line, a line of
		// three bracketed groups, then a bracketed group with random bytes.
		StringBuilder result = new StringBuilder();
		// Random header fields: segment 0 to 6, battery 0 to 4, background 0 to 2.
		int segment = FenvaDorUtil.nextInt(7);
		int batteryLevel = FenvaDorUtil.nextInt(5);
		int bgColor = FenvaDorUtil.nextInt(3);
		result.append(3); // 規定は"3"に固定
		result.append(",");
		result.append(segment);
		result.append(",");
		result.append(batteryLevel);
		result.append(",");
		result.append(bgColor);
		result.append(",0,0");
		result.append("\r\n");
		float value = 0.0f;
		for (int i = 0; i < 3; i++) {
			// Random value from 0.00 to 9.99, e.g. 537 gives 5.37.
			value = FenvaDorUtil.nextInt(1000) / 100f;
			result.append("[");
			result.append(value);
			result.append(",");
			result.append(",");
			result.append(AppUtil.UNIT[3 % AppUtil.UNIT.length]);
			result.append(",");
			result.append(FenvaDorUtil.nextInt(10));
			result.append(",");
			result.append(FenvaDorUtil.nextInt(11));
			result.append(",");
			result.append(AppUtil.STATUS1[FenvaDorUtil.nextInt(AppUtil.STATUS1.length)]);
			result.append(",");
			result.append("]");
		}
		result.append("\r\n");
		// Payload length is 100 to 199 characters.
		int size = 100 + FenvaDorUtil.nextInt(100);
		result.append("[120,-120,mA,100,1.20E+00,1152,");
		result.append(size);
		result.append(",");
		for (int i = 0; i < size; i++) {
			char c = (char) FenvaDorUtil.nextInt(256);
			// Commas, CR and LF are replaced with character 0 so the random bytes cannot look like
			// field or line separators.
			if (c == ',' || c == '\r' || c == '\n') {
				c = (char) 0;
			}
			result.append(c);
		}
		if (debug > 2) Log.v("HOGE", "result=" + result);
		return result.toString();
	}

	/**
	 * データ生成
	 *
	 * @return
	 */
	@Override
	public String createMeasureData() {
		// The image type follows the mode, giving "harmonic_logging_img" or "harmonic_img".
		String type = (isLogging) ? "harmonic_logging" : "harmonic";
		return saveImageMeasureData(type + "_img");
	}

	/**
	 * データ保存
	 *
	 * @return
	 */
	public String saveHarmonicData(List<Map<String, String>> dataList, Map saveInfo) {
		// saveInfo's "logging" value picks the record type; anything other than "YES" saves a
		// normal harmonic record.
		String type = "harmonic";
		if ("YES".equals(saveInfo.get("logging"))) type = "harmonic_logging";

		// Makes sure the record has a folder even if none was assigned yet.
		String folder = (String) measurementData.get("folder");
		if (FenvaDorUtil.isNullOrNone(folder)) {
			folder = UUID.randomUUID().toString();
			measurementData.put("folder", folder);
		}
		// An empty id means the record has never been stored, so it is inserted; otherwise it is
		// updated.
		String id = measurementData.getMeasurementId();

		Map params = new HashMap();
		params.put("title", dataTitleEditText.getText().toString());
		// Header fields are stored as one-element arrays encoded with a2s.
		String[] models = new String[1];
		String[] serials = new String[1];
		String[] instruments = new String[1];
		models[0] = (String) deviceEntry.optionMap.get("model");
		serials[0] = (String) deviceEntry.optionMap.get("serial");
		instruments[0] = (String) deviceEntry.optionMap.get("instrument");
		// Without an instrument name, "model#serial" is used, e.g. "M1" and "123" give "M1#123".
		if (FenvaDorUtil.isNullOrNone(instruments[0])) instruments[0] = models[0] + "#" + serials[0];
		// 新規データの場合のみ現在位置を登録
		if (FenvaDorUtil.isNullOrNone(id)) {
			// Position is recorded only when the record is created: "latitude TAB longitude TAB 0
			// TAB 0", or empty without a fix; updates keep the stored value.
			if (location == null) {
				params.put("gps", "");
			} else {
				String gps = location.getLatitude() + "\t" + location.getLongitude() + "\t" + "0" + "\t" + "0";
				params.put("gps", gps);
			}
		} else {
			params.put("gps", FenvaDorUtil.replaceIfTxt((String) measurementData.get("gps"), null, ""));
		}
		// Null header values are stored as empty strings.
		params.put("comment", FenvaDorUtil.replaceIfTxt((String) measurementData.get("comment"), null, ""));
		params.put("tag", FenvaDorUtil.replaceIfTxt((String) measurementData.get("tag"), null, ""));
		params.put("date", FenvaDorUtil.replaceIfTxt((String) measurementData.get("date"), null, ""));
		params.put("type", type);
		params.put("model", MeasurementData.a2s(models));
		params.put("serial", MeasurementData.a2s(serials));
		params.put("instrument", MeasurementData.a2s(instruments));
		params.put("folder", folder);
		params.put("co_folders", FenvaDorUtil.replaceIfTxt((String) measurementData.get("co_folders"), null, ""));
		params.put("group_path", FenvaDorUtil.replaceIfTxt((String) measurementData.get("group_path"), null, ""));
		params.put("data_flag", "data");
		params.put("remarks", AppUtil.getHaaderRemarks(FenvaDorUtil.replaceIfTxt((String) measurementData.get("remarks"), null, "")));

		if (debug > 2) Log.v("HOGE", "data=" + params);

		File folderFile = new File(AppUtil.getDataSavePath(getApplicationContext(), folder));
		folderFile.mkdirs();

		// Files are written first; the database is touched only if that write succeeds.
		if (HarmonicUtil.saveData(getApplicationContext(), measurementData, dataList, saveInfo)) {
			AppDBConnection mConnection = null;
			try {
				mConnection = AppDBConnection.createAppDBConnection(getApplicationContext());
				if (FenvaDorUtil.isNullOrNone(id)) {
					// insertの場合
					id = String.valueOf(mConnection.insertMeasurementData(params));
					// An insert returning -1 is treated as failure and falls into the toast and
					// null return.
					if ("-1".equals(id)) throw new Exception("insertMeasurementData : " + id);

					// アップロード処理用に追加
					MeasurementData uploadData = mConnection.getMeasurementData(id, true);
					uploadList.add(uploadData);

					// 保存処理後のデータに更新
					measurementData = mConnection.getMeasurementData(id, true);

					if (debug > 1) Log.v("HOGE", "insertMeasurementData : " + id);
				} else {
					// updateの場合
					int upateCount = mConnection.updateMeasurementData(id, params, false);
					if (debug > 1) Log.v("HOGE", "udpateMeasurementData : " + upateCount);
					MeasurementData uploadData = mConnection.getMeasurementData(id, true);

					// An updated record replaces its earlier copy in the upload list, or is added
					// if it was not there.
					int s = uploadList.indexOf(uploadData);
					if (s == -1) {
						uploadList.add(uploadData);
					} else {
						uploadList.set(s, uploadData);
					}
				}

				// 保存済みデータで保存データリストを更新
				List list = HarmonicUtil.getResultList(getApplicationContext(), measurementData);
				if (list != null) {
					saveDataList.clear();
					saveDataList.addAll(list);
				}

			} catch (Exception e) {
				FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.common_data_save_failed));
				e.printStackTrace();
				return null;
			} finally {
				// The connection is closed on success and on failure.
				if (mConnection != null) mConnection.close();
			}
		} else {
			FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.common_data_save_failed));
			return null;
		}
		// Returns the record id, or null on any failure, which callers use to decide whether data
		// was saved.
		return id;
	}

	private void putResultShow(Map map) {
		// Encodes the display setting into "show": content with log axis 3, content with linear
		// axis 2, any other target with log 1, with linear 0.
		if ("content".equals(settings.get("target_type"))) {
			if ("log".equals(settings.get("y_axis_type"))) {
				map.put("show", "3");
			} else {
				map.put("show", "2");
			}
		} else {
			if ("log".equals(settings.get("y_axis_type"))) {
				map.put("show", "1");
			} else {
				map.put("show", "0");
			}
		}
	}

	/**
	 * タイムアウト処理
	 */
	protected void timeOut() {
		// A screen already finishing is left alone.
		if (isFinishing()) return;
		String id = null;
		// Snapshots are saved before leaving: as a logging record spanning the first to last point
		// while logging, otherwise as a normal record.
		if (saveDataList.size() != 0) {
			if (isLogging == true) {
				Map firstData = (Map) saveDataList.get(0);
				Map lastData = (Map) saveDataList.get(saveDataList.size() - 1);
				String firstDate = (String) firstData.get("date") + " " + (String) firstData.get("time");
				String lastDate = (String) lastData.get("date") + " " + (String) lastData.get("time");
				id = saveHarmonicData(saveDataList, HarmonicUtil.getLoggingMap("YES", firstDate, lastDate, intervalTime));
			} else {
				id = saveHarmonicData(saveDataList, HarmonicUtil.getLoggingMap("NO", null, null, -1));
			}
			if (debug > 2) Log.v("HOGE", "saveHarmonicData : " + id);
		}

		// データが保存されていればデータリストを表示、なければ終了
		if (!FenvaDorUtil.isNullOrNone(id)) {
			isSaved = true;
			FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.common_measurement_data_saved, measurementData.getFunctionName()));
			Intent newIntent = new Intent(getApplicationContext(), DataListActivity.class);
			newIntent.putExtra("EXTRA_REFERRER", "function_harmonic");
			newIntent.putExtra("EXTRA_MEASUREMENT_ID", id);
			startActivity(newIntent);

			// The driver is detached before finishing so no more commands are sent.
			if (bleManager != null) bleManager.setGennectCrossConnectionDriver(null);

			if (debug > 2) Log.v("HOGE", "timeOut.finish");
			finish();
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		} else {
			// タイムアウトしたらデータ消して機能を終了
			if (bleManager != null) bleManager.setGennectCrossConnectionDriver(null);

			if (debug > 2) Log.v("HOGE", "timeOut.finish");
			finish();
			FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.function_harmonic_data_changed_dialog_message));
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		}
	}

	/*********************************************************/
	/* onActivityResult processes							 */
	/*********************************************************/

	@Override
	protected void onMyActivityResult(int requestCode, int resultCode, Intent data) {
		if (debug > 2) Log.v("HOGE", "onActivityResult(" + requestCode + " : " + resultCode + ")");
		// Runs on every result: the launched screen may have installed its own driver, so this
		// screen's driver is put back first.
		bleManager.setGennectCrossConnectionDriver(connectionDriver);

		if (requestCode == AppUtil.REQUEST_HARMONIC_LOGGING_SETTINGS) {
			if (resultCode == RESULT_OK) {
				// ロギング設定
				intervalTime = data.getIntExtra("EXTRA_INTERVAL", HarmonicUtil.INTERVAL);
				durationTime = data.getIntExtra("EXTRA_DURATION", HarmonicUtil.DURATION);
				if (intervalTime == 0) intervalTime = HarmonicUtil.INTERVAL;
				if (durationTime == 0) durationTime = HarmonicUtil.DURATION;

				//---------------------------------------------------------------
				// チェックインターバルの設定
				checkIntervalTime = intervalTime * 1000;
				intervalText = AppUtil.getTimeText(this, checkIntervalTime);
				// The number of points is duration divided by interval with integer division, e.g.
				// 65 s / 10 s = 6; it must be computed before durationTime is converted to
				// milliseconds below.
				loggingCount = (int) (durationTime / intervalTime);
				// From here durationTime is in milliseconds, which startLogging and the
				// first-point update rely on.
				durationTime = durationTime * 1000;
				durationText = AppUtil.getTimeText(this, durationTime);
				//---------------------------------------------------------------
				// ロギング時の動作を確認
				showLoggingStartConfirmDialog();
			}
		} else if (requestCode == AppUtil.REQUEST_DATA_VIEWER) {
			// データ情報を更新
			if (data != null) {
				// A title edited in the viewer is copied back.
				String text = data.getStringExtra("EXTRA_TEXT");
				if (text != null) {
					setDataTitle(text);
				}
			}
			// The viewer may have changed stored snapshots, so the list is reloaded from the
			// record.
			List list = HarmonicUtil.getResultList(getApplicationContext(), measurementData);
			if (list != null) {
				saveDataList.clear();
				saveDataList.addAll(list);
			}
			if (resultCode == RESULT_OK) {
				// データ参照画面もしくは選択画面から画面遷移があった場合
				if (data == null || !"finish".equals(data.getStringExtra("EXTRA_RESULT"))) {
					refreshDataImageView();
				} else {
					// データリスト画面に移動する場合、停止確認ダイアログを表示
					mHandler.postDelayed(new Runnable() {
						public void run() {
							showMeasurementStopConfirmDialog();
						}
					}, 250l);
				}

			} else {
				refreshDataImageView();
			}
		} else {
			super.onMyActivityResult(requestCode, resultCode, data);
		}
	}

	protected void startDataListActivity() {
		// Runs after the stop reply: a saved record opens the data list on it with a forward
		// slide.
		if (isSaved) {
			Intent newIntent = new Intent(getApplicationContext(), DataListActivity.class);
			newIntent.putExtra("EXTRA_REFERRER", "function_harmonic");
			if (measurementData != null) {
				newIntent.putExtra("EXTRA_MEASUREMENT_ID", measurementData.getMeasurementId());
			}
			startActivity(newIntent);
			if (debug > 2) Log.v("HOGE", "COMMAND_HARMONIC_REMOTE_HARM_STOP.finish");
			finish();
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		} else {
			// An image-triggered stop with no data record opens the list on the image id, if one
			// was kept.
			if ("image".equals(stopType)) {
				Intent newIntent = new Intent(getApplicationContext(), DataListActivity.class);
				newIntent.putExtra("EXTRA_REFERRER", "function_harmonic");
				if (imageMeasurementId != null) {
					newIntent.putExtra("EXTRA_MEASUREMENT_ID", imageMeasurementId);
				}
				startActivity(newIntent);
				finish();

			} else {
				if (debug > 2) Log.v("HOGE", "COMMAND_HARMONIC_REMOTE_HARM_STOP.finish");
				// Nothing saved: just leave with a backward slide.
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		}

	}

	/**
	 * コールバック関数
	 *
	 * @param map 処理完了後の結果受信用オブジェクト
	 */
	@Override
	public void taskCompleted(final Map map) {
		// 各処理条件の取得
		String taskMode = (String) map.get("TASK_MODE");
		// taskMode is either a named event or the exact text of the command whose reply arrived,
		// so each branch below handles one step of the command chain.
		if (debug > 2) {
			Log.v("HOGE", "taskMode=" + taskMode + "@" + getClass().getSimpleName());
		}
		if ("TASK_MODE_RADIO_GROUP_SELECTOR_COMPLETED".equals(taskMode)) {
			// 周波数設定の場合
			String target = (String) map.get("URI");
			if ("frequency".equals(target)) {
				// 周波数設定の取得
				KeyValueEntry entry = (KeyValueEntry) map.get("RESULT");
				// The key ("50", "60" or another value) is stored; the display text goes to the
				// view.
				String freq = entry.key;
				if (debug > 2) Log.v("HOGE", "frequency=" + freq);
				harmonicFrequencyTextView.setText(entry.value);
				settings.set("frequency", freq);

			} else if ("mode_range".equals(target)) {
				// レンジ設定の場合
				String oldMode = (String) settings.get("range");
				// 設定値の取得
				KeyValueEntry entry = (KeyValueEntry) map.get("RESULT");
				// A range ending in "V" means voltage mode; any other value is a current range.
				String range = entry.key;
				if (debug > 2) Log.v("HOGE", "range=" + range);
				StringBuilder result = new StringBuilder();
				if (range.endsWith("V")) {
					result.append(getResources().getString(R.string.function_harmonic_mode_acv_abbr_label));
					harmonicModeImageView.setImageResource(R.drawable.function_harmonic_mode_acv);
				} else {
					result.append(getResources().getString(R.string.function_harmonic_mode_aca_abbr_label));
					harmonicModeImageView.setImageResource(R.drawable.function_harmonic_mode_aca);
				}

				result
						.append("(")
						.append(entry.value)
						.append(")");

				// 表示の切替
				harmonicRangeTextView.setText(result.toString());
				settings.set("range", range);
				// A change resets lastRange and queues commands; for example from "V" to "x10" the
				// queue becomes FUNC IHARM, RANGE:AUTO OFF, RANGE x10. The queue is drained one
				// command per reply.
				if (!range.equals(oldMode)) {
					lastRange = "-";
					// モードの切替がある場合は命令切替
					if (range.endsWith("V") && !oldMode.endsWith("V")) {
						// Switching into voltage mode queues only the function command; no range
						// command follows.
						reserveCommandList.add(":FUNC VHARM\r\n");
					} else if (!range.endsWith("V") && oldMode.endsWith("V")) {
						reserveCommandList.add(":FUNC IHARM\r\n");
						if ("auto".equals(range)) {
							reserveCommandList.add(":CONF:RANGE:AUTO ON\r\n");
						} else {
							reserveCommandList.add(":CONF:RANGE:AUTO OFF\r\n");
							if ("x1".equals(range)) {
								reserveCommandList.add(":CONF:RANGE x1\r\n");
							} else if ("x10".equals(range)) {
								reserveCommandList.add(":CONF:RANGE x10\r\n");
							} else if ("x100".equals(range)) {
								reserveCommandList.add(":CONF:RANGE x100\r\n");
							}
						}
					} else {
						if ("auto".equals(range)) {
							reserveCommandList.add(":CONF:RANGE:AUTO ON\r\n");
						} else {
							reserveCommandList.add(":CONF:RANGE:AUTO OFF\r\n");
							if ("x1".equals(range)) {
								reserveCommandList.add(":CONF:RANGE x1\r\n");
							} else if ("x10".equals(range)) {
								reserveCommandList.add(":CONF:RANGE x10\r\n");
							} else if ("x100".equals(range)) {
								reserveCommandList.add(":CONF:RANGE x100\r\n");
							}
						}
					}
				}
			}

		} else if ("TASK_MODE_BACK_FROM_ACTION_BAR".equals(taskMode)) {
			// 準備が終わっていない場合は機能を無効化
			if (!isReady) {
				// 20回までは待機し、その後、機能の無効化
				if (cmdErrCount >= 20) finish();
				return;
			}
			stopMeasurement("home", 10000L);

		} else if ("LocationUpdateManager.TASK_MODE".equals(taskMode)) {
			// GPSロケーションの更新
			location = (Location) map.get("RESULT");
			if (debug > 2) {
				Log.v("HOGE", "location " + String.valueOf(location) + " @ " + getClass().getSimpleName());
			}

		} else if ("TASK_MODE_BLE_DATA_RECEIVED".equals(taskMode)) {
			// 高調波停止シーケンスの場合は、停止コマンドのみ実行
			if (isSendHarmStop) {
				reserveCommandList.clear();

				// リモート接続とBLE接続で送信コマンドを切り替え
				if (isRemoteDevice) {
					reserveCommandList.add(":REMOTE:HARM STOP\r\n");
					bleManager.getDriver().setCommand(":REMOTE:HARM STOP\r\n");
				} else {
					reserveCommandList.add(":BLE:HARM STOP\r\n");
					bleManager.getDriver().setCommand(":BLE:HARM STOP\r\n");
				}
				return;
			}

			// バッテリー情報の取得と更新
			Map resultMap = (Map) map.get("RESULT");
			// Updates battery, segment and signal from the reply before the next measure command
			// is chosen.
			addData(resultMap);
			Log.v("HOGE", "resultMap=" + resultMap);

			// ***** [データ取得コマンド実行] 実行 ******
			// 周波数設定に応じた計測コマンドを設定
			String frequency = (String) settings.get("frequency");
			// The frequency setting maps to "50Hz", "60Hz" or "AUTO".
			String frequencyText = "AUTO";
			if ("50".equals(frequency)) {
				frequencyText = frequency + "Hz";
			} else if ("60".equals(frequency)) {
				frequencyText = frequency + "Hz";
			} else {
				frequencyText = "AUTO";
			}
			if (isRemoteDevice) {
				bleManager.getDriver().setCommand(":HARM:MEAS " + frequencyText + "\r\n");
			} else {
				// A meter on the non-remote chain that did not report auto support gets 50Hz
				// instead of AUTO.
				if ("AUTO".equals(frequencyText) && !isAuto) {
					// 50Hzに切り替え
					frequencyText = "50Hz";
				}
				bleManager.getDriver().setCommand(":BLE:HARM:MEAS " + frequencyText + "\r\n");
			}

		} else if ("TASK_MODE_BLE_TIME_OUT".equals(taskMode)) {
			//---------------------------------------------------------------
			// 再開された場合はリアルタイムの測定を継続
			if( System.currentTimeMillis() - lastUpdateTimeMillis < 7500L ){
				return;
			}
			// リストのクリア
			valueList1Adapter.clear();
			valueList3Adapter.clear();

			// データビューアのクリア
			dataBarChart.clear();
			dataLineChart.clear();

			valueList1Adapter.notifyDataSetChanged();
			valueList3Adapter.notifyDataSetChanged();
			dataBarChart.invalidate();
			dataLineChart.invalidate();

			// 電波強度とデバイス表示のリセット
			deviceSignalStrengthImageView.setImageResource(AppUtil.getSignalStrengthResourceId(null, R.drawable.rf_strength_4));
			deviceManager.setDeviceSegment(deviceSegmentFlowLayout, (String) deviceEntry.optionMap.get("model"), "", "");
			timeOut();

		} else if (":BLE:HARM?\r\n".equals(taskMode)) {
			// 高調波の自動判定設定の取得
			if (isSendHarmStop) {
				reserveCommandList.clear();
				reserveCommandList.add(":BLE:HARM STOP\r\n");
				bleManager.getDriver().setCommand(":BLE:HARM STOP\r\n");
				return;
			}
			KeyValueEntry entry = (KeyValueEntry) ((Map) map.get("RESULT")).get(deviceManagementKey);
			if (entry == null || entry.optionText == null) return;

			String result = entry.optionText.trim();

			// 自動判定の設定を取得
			String harmParam[] = FenvaDorUtil.getStrings(result, ",");
			// Auto support is read from the second comma field, e.g. "0,1" sets isAuto; shorter
			// replies leave it unchanged.
			if (harmParam.length >= 2) {
				if ("1".equals(harmParam[1])) isAuto = true;
			}
			Log.v("HOGE", "result=" + result);

			// 高調波計測開始
			bleManager.getDriver().setCommand(":BLE:HARM START\r\n");

		} else if (":BLE:HARM START\r\n".equals(taskMode)) {
			// 高調波計測開始
			if (isSendHarmStop) {
				reserveCommandList.clear();
				reserveCommandList.add(":BLE:HARM STOP\r\n");
				bleManager.getDriver().setCommand(":BLE:HARM STOP\r\n");
				return;
			}
			KeyValueEntry entry = (KeyValueEntry) ((Map) map.get("RESULT")).get(deviceManagementKey);
			if (entry == null || entry.optionText == null) return;

			String result = entry.optionText.trim();
			Log.v("HOGE", "result=" + result);
			// OK clears the error count, then sends a queued command if any, otherwise marks the
			// session ready and starts polling with QMEAS.
			if ("OK".equals(result)) {
				cmdErrCount = 0;
				// 成功の場合は要求処理へ
				if (reserveCommandList.size() == 0) {
					if (!isReady) isReady = true;
					bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
				} else {
					String command = reserveCommandList.remove(0);
					bleManager.getDriver().setCommand(command);
				}
			} else if ("CMD ERR".equals(result)) {
				// 失敗の場合
				cmdErrCount++;
			}

		} else if (":REMOTE:HARM START\r\n".equals(taskMode)) {
			// 高調波計測開始
			if (isSendHarmStop) {
				reserveCommandList.clear();
				reserveCommandList.add(":REMOTE:HARM STOP\r\n");
				bleManager.getDriver().setCommand(":REMOTE:HARM STOP\r\n");
				return;
			}
			KeyValueEntry entry = (KeyValueEntry) ((Map) map.get("RESULT")).get(deviceManagementKey);
			if (entry == null || entry.optionText == null) return;

			String result = entry.optionText.trim();
			// A successful remote start is followed by the CT ratio query; any other reply sends
			// nothing.
			if ("OK".equals(result)) {
				// 成功の場合は要求処理へ
				bleManager.getDriver().setCommand(":CONF:CT?\r\n");
			}

		} else if (":REMOTE:HARM STOP\r\n".equals(taskMode) || ":BLE:HARM STOP\r\n".equals(taskMode)) {
			// 終了処理
			KeyValueEntry entry = (KeyValueEntry) ((Map) map.get("RESULT")).get(deviceManagementKey);
			// Stop reply handler; a missing entry is ignored.
			if (entry == null) return;

			String result = entry.optionText.trim();
			if (debug > 2) {
				Log.v("HOGE", "REMOTE_HARM_STOP : " + result);
			}

			// 処理の強制終了
			if (isFinishing()) {
				return;
			}
			// Deviceの入出力データを停止する
			bleManager.getDriver().setCommand(null);

			// A logging run ends at the completed dialog, which leads to upload or the data list.
			if (isLogging) {
				// ロギングの場合
				showLoggingCompletedDialog();

			} else {
				boolean autoUpload = false;
				if (cloudUserUploadData != null) {
					if (String.valueOf(cloudUserUploadData.get("upload")).equals("yes")) {
						autoUpload = true;
					}
				}
				// Upload runs only when something was saved and the user chose upload; otherwise
				// the data list opens directly.
				if (uploadList.size() > 0 && autoUpload) {
					//**************************************************
					// ********** 自動アップロード処理 START **********
					//**************************************************
					// ローグ表示
					final CloudUploaderDialogFragment dialogFragment = CloudUploaderDialogFragment.newInstance(false);
					dialogFragment.show(getSupportFragmentManager(), "CloudUploaderDialogFragment");

					mHandler.postDelayed(new Runnable() {
						public void run() {
							// クラウドアップロード処理の実行完了リスナー
							TaskCompleteListener listener = new TaskCompleteListener() {
								public void taskCompleted(Map<String, ?> map) {
									String userMessage = (String) map.get("RESULT");
									if (userMessage != null) {
										FenvaDorAndroidUtil.showToast(getApplicationContext(), userMessage);
									}
									try {
										dialogFragment.dismiss();
									} catch (Exception e) {
									}

									// After the upload finishes, routing follows isSaved and
									// stopType as in startDataListActivity.
									startDataListActivity();
								}
							};

							// Firebase Analytics
							for (int i = 0; i < uploadList.size(); i++) {
								MeasurementData measurementData = uploadList.get(i);
								Log.v("HOGE", "MeasurementData : " + measurementData.getMeasurementId() + " : " + measurementData.get("folder"));
								if ( measurementData.getType()!=null && measurementData.getHeaderMap().get("model")!=null && measurementData.getHeaderMap().get("serial")!=null ) {
									if ("harmonic".equals(measurementData.getType())) {
										AppUtil.logFirebaseEventNew (mFirebaseAnalytics, "select_content" , measurementData.getHeaderMap().get("model").toString(), measurementData.getHeaderMap().get("serial").toString(), app_uuid, "Harmonic" , "Upload", "");
									} else if ("harmonic_img".equals(measurementData.getType())) {
										AppUtil.logFirebaseEventNew(mFirebaseAnalytics, "select_content", measurementData.getHeaderMap().get("model").toString(), measurementData.getHeaderMap().get("serial").toString(), app_uuid, "HarmonicImage", "Upload", "");
									} else if ("harmonic_logging".equals(measurementData.getType())) {
										AppUtil.logFirebaseEventNew(mFirebaseAnalytics, "select_content", measurementData.getHeaderMap().get("model").toString(), measurementData.getHeaderMap().get("serial").toString(), app_uuid, "HarmonicLogging", "Upload", "");
									}
								}
							}

							// 計測グループIDの取得
							String measurementGroupId = (String) cloudUserUploadData.get("measurementGroupId");
							String folder = (String) cloudUserUploadData.get("folder");

							// アップロード処理を開始
							new CloudUploadHokTask(HarmonicActivity.this, mHandler, listener, deviceManager, uploadList, measurementGroupId, folder).execute();
						}
					}, 250l);
					//**************************************************
					// ********** 自動アップロード処理 END **********
					//**************************************************

				} else {
					startDataListActivity();
				}
			}

		} else if (":CONF:CT?\r\n".equals(taskMode)) {
			// CTレシオの取得
			if (isSendHarmStop) {
				reserveCommandList.clear();
				// リモート接続とBLE接続で停止コマンドを切り替え
				if (isRemoteDevice) {
					reserveCommandList.add(":REMOTE:HARM STOP\r\n");
					bleManager.getDriver().setCommand(":REMOTE:HARM STOP\r\n");
				} else {
					reserveCommandList.add(":BLE:HARM STOP\r\n");
					bleManager.getDriver().setCommand(":BLE:HARM STOP\r\n");
				}
				return;
			}
			KeyValueEntry entry = (KeyValueEntry) ((Map) map.get("RESULT")).get(deviceManagementKey);
			if (entry == null || entry.optionText == null) return;

			// The stored ratio (for example "1_10") later selects the range label and decimal
			// places of remote wave info.
			ctValue = entry.optionText.trim();
			if (debug > 2) Log.v("HOGE", "CT[" + ctValue + "]");
			// CTレシオが設定されている場合は、範囲モード設定
			if (!FenvaDorUtil.isNullOrNone(ctValue)) {
				// range変更
				bleManager.getDriver().setCommand(":CONF:RANGE:AUTO ON\r\n");
			}

		} else if (":CONF:RANGE:AUTO ON\r\n".equals(taskMode)) {
			// レンジ自動設定後の処理
			if (isSendHarmStop) {
				reserveCommandList.clear();
				// リモート接続とBLE接続で停止コマンドを切り替え
				if (isRemoteDevice) {
					reserveCommandList.add(":REMOTE:HARM STOP\r\n");
					bleManager.getDriver().setCommand(":REMOTE:HARM STOP\r\n");
				} else {
					reserveCommandList.add(":BLE:HARM STOP\r\n");
					bleManager.getDriver().setCommand(":BLE:HARM STOP\r\n");
				}
				return;
			}
			KeyValueEntry entry = (KeyValueEntry) ((Map) map.get("RESULT")).get(deviceManagementKey);
			if (entry == null || entry.optionText == null) return;

			String result = entry.optionText.trim();
			// OK sends a queued command if any, otherwise marks the session ready and starts QMEAS
			// polling.
			if ("OK".equals(result)) {
				// 成功の場合は要求処理へ
				if (reserveCommandList.size() == 0) {
					if (!isReady) isReady = true;
					bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
				} else {
					String command = reserveCommandList.remove(0);
					bleManager.getDriver().setCommand(command);
				}
			}

		} else if (":HARM:MEAS ".equals(taskMode) || ":BLE:HARM:MEAS ".equals(taskMode)) {
			// 計測結果の処理
			if (isSendHarmStop) {
				reserveCommandList.clear();
				if (isRemoteDevice) {
					reserveCommandList.add(":REMOTE:HARM STOP\r\n");
					bleManager.getDriver().setCommand(":REMOTE:HARM STOP\r\n");
				} else {
					reserveCommandList.add(":BLE:HARM STOP\r\n");
					bleManager.getDriver().setCommand(":BLE:HARM STOP\r\n");
				}
				return;
			}
			KeyValueEntry entry = (KeyValueEntry) ((Map) map.get("RESULT")).get(deviceManagementKey);
			if (entry == null || entry.optionText == null) return;

			String result = entry.optionText.trim();
			if ("OK".equals(result)) {
				// 過負荷表示の背景をクリア
				findViewById(R.id.HarmonicThdLinearLayout).setBackgroundColor(Color.TRANSPARENT);
				findViewById(R.id.HarmonicChartLinearLayout).setBackgroundColor(Color.TRANSPARENT);

				// 成功の場合は波形情報の取得へ
				if (isRemoteDevice) {
					bleManager.getDriver().setCommand(":HARM:WAVE:INFO?\r\n");
				} else {
					bleManager.getDriver().setCommand(":BLE:HARM:WAVE:INFO?\r\n");
				}

			} else if (!result.contains("NONE") && !result.contains("EXE ERR")) {
				// Overload: all 30 orders are filled with "OVER", and mode, range and frequency
				// with "-".
				if (result.contains("_OVER")) {
					// 過負荷の場合
					map.put("$CLEAR_TASK_MODE", "yes");
					List resultList = new ArrayList();
					for (int i = 0; i < 30; i++) {
						Map jsonMap = new HashMap();
						jsonMap.put("degree", String.valueOf((i + 1)));
						jsonMap.put("content", "-");
						jsonMap.put("value", "OVER");
						jsonMap.put("unit", "");
						resultList.add(jsonMap);
					}

					String dateTime = AppUtil.getDateTime(Calendar.getInstance().getTime());
					// Logging time is virtual: the first point uses now, later points add one
					// interval and count down; when the gap spans two or more intervals it jumps
					// to now and subtracts them all. With a 10 s interval, 12000 ms gives
					// 12000/10/1000 = 1 (add 10 s, count minus 1); 25000 ms gives 2 (time becomes
					// now, count minus 2).
					if (isLogging) {
						if (loggingTime == null) {
							// ロギング開始時に現在時刻を取得
							loggingTime = Calendar.getInstance();
							lastAddDataTimeMillis = System.currentTimeMillis();
						} else {
							long currentTimeMillis = System.currentTimeMillis();
							int addTimeMillis = (int) (currentTimeMillis - lastAddDataTimeMillis);
							int intervalCount = addTimeMillis / intervalTime / 1000;
							lastAddDataTimeMillis = currentTimeMillis;
							if (intervalCount >= 2) {
								// 時間に差異が発生した場合は、現在時刻へ変更
								loggingTime.setTimeInMillis(currentTimeMillis);
								loggingCount = loggingCount - intervalCount;
							} else {
								loggingTime.add(Calendar.SECOND, intervalTime);
								loggingCount--;
							}
						}
						dateTime = AppUtil.getDateTime(loggingTime.getTime());
					}

					// The date is the first ten characters and the time starts after the
					// separating character.
					String date = dateTime.substring(0, 10);
					String time = dateTime.substring(11);
					if (isValidUpdateView()) {
						dataDateTextView.setText(time.substring(0, 5));
					}

					// データの保存
					Map dataMap = new HashMap();
					dataMap.put("date", date);
					dataMap.put("time", time);
					dataMap.put("mode", "-");
					dataMap.put("range", "-");
					dataMap.put("frequency", "-");
					dataMap.put("thdf", "OVER");
					dataMap.put("thdr", "OVER");
					dataMap.put("lists", resultList);

					putResultShow(dataMap);
					dataMap.put("comment", "");

					resultDataEntry.optionMap.clear();
					resultDataEntry.optionMap.putAll(dataMap);
					if (isValidUpdateView()) {
						updateValueList(resultList);
						harmonicThdfTextView.setText("OVER");
						harmonicThdrTextView.setText("OVER");
					}

					// Logging while holding: the point is still saved, but the list and chart stay
					// frozen; the run stops once the count reaches 0.
					if( isLogging && isHolding ){
						// 手動保存を実行する
						onClickMeasureButton();
						if( loggingCount <= 0 ){
							if( !this.isFinishing() ){
								stopLogging();
							}
						}
						return;
					}

					// リストの表示を更新
					updateDataList(sortMode);
					// データビューアの表示
					updateChart(false);

					// Each logged point is saved at once and the run stops when the countdown
					// reaches 0 or below.
					if (isLogging) {
						// ロギング中はデータ保存を実行する
						onClickMeasureButton();
						if( loggingCount <= 0 ){
							if( !this.isFinishing() ){
								stopLogging();
							}
						}
					}

					// 過負荷表示の背景を設定
					findViewById(R.id.HarmonicThdLinearLayout).setBackgroundColor(ContextCompat.getColor(this, R.color.bg_color_1));
					findViewById(R.id.HarmonicChartLinearLayout).setBackgroundColor(ContextCompat.getColor(this, R.color.bg_color_1));
					// After an overload only a queued command is sent here.
					if (reserveCommandList.size() != 0) {
						String command = reserveCommandList.remove(0);
						bleManager.getDriver().setCommand(command);
					}
				} else if (reserveCommandList.size() != 0) {
					// 予約コマンドを実行
					String command = reserveCommandList.remove(0);
					bleManager.getDriver().setCommand(command);
				}

			} else {
				// エラー発生もしくは計測値がない場合
				isSendHarmStop = true;
				bleManager.isHolding = false;
				if (debug > 2) Log.v("HOGE", "setCommand(COMMAND_HARMONIC_REMOTE_HARM_STOP)");
				reserveCommandList.clear();
				// リモート接続とBLE接続で送信コマンドを切り替え
				if (isRemoteDevice) {
					reserveCommandList.add(":REMOTE:HARM STOP\r\n");
					bleManager.getDriver().setCommand(":REMOTE:HARM STOP\r\n");
				} else {
					reserveCommandList.add(":BLE:HARM STOP\r\n");
					bleManager.getDriver().setCommand(":BLE:HARM STOP\r\n");
				}
				// NONE or EXE ERR ends the session through the stop sequence and tells the user.
				FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.function_harmonic_data_changed_dialog_message));
			}

		} else if (":BLE:HARM:WAVE:INFO?\r\n".equals(taskMode)) {
			// Non-remote wave info reply; during a stop it is answered with the stop command.
			if (isSendHarmStop) {
				reserveCommandList.clear();
				if (isRemoteDevice) {
					reserveCommandList.add(":REMOTE:HARM STOP\r\n");
					bleManager.getDriver().setCommand(":REMOTE:HARM STOP\r\n");
				} else {
					reserveCommandList.add(":BLE:HARM STOP\r\n");
					bleManager.getDriver().setCommand(":BLE:HARM STOP\r\n");
				}
				return;
			}
			KeyValueEntry entry = (KeyValueEntry) ((Map) map.get("RESULT")).get(deviceManagementKey);
			if (entry == null || entry.optionText == null) return;

			waveInfoValue = entry.optionText.trim();
			if (debug > 2) {
				Log.v("HOGE", "WAVE INFO [" + waveInfoValue + "]");
			}
			if (debug > 3) {
				AppUtil.appendLogText(this.getApplicationContext(), "WAVE INFO [" + waveInfoValue + "]");
			}
			if (debug > 3) {
				AppUtil.appendLogText(this.getApplicationContext(), "CT VALUE [" + ctValue + "]");
			}

			// An empty reply sends no command, so the chain waits here.
			if (FenvaDorUtil.isNullOrNone(waveInfoValue)) return;

			// エラー発生もしくは波形情報がない場合
			if (waveInfoValue.contains("NONE") || waveInfoValue.contains("EXE ERR")) {
				// 高調波計測停止処理
				isSendHarmStop = true;
				// ホールドを解除
				bleManager.isHolding = false;
				Log.v("HOGE", "setCommand(COMMAND_HARMONIC_REMOTE_HARM_STOP)");
				if (debug > 2) Log.v("HOGE", "setCommand(COMMAND_HARMONIC_REMOTE_HARM_STOP)");
				reserveCommandList.clear();
				// リモート接続とBLE接続で送信コマンドを切り替え
				if (isRemoteDevice) {
					reserveCommandList.add(":REMOTE:HARM STOP\r\n");
					bleManager.getDriver().setCommand(":REMOTE:HARM STOP\r\n");
				} else {
					reserveCommandList.add(":BLE:HARM STOP\r\n");
					bleManager.getDriver().setCommand(":BLE:HARM STOP\r\n");
				}
				FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.function_harmonic_data_changed_dialog_message));
				return;
			}

			// Fields: count (default 256), frequency text, sample scale (default 1), graph scale,
			// unit, and a sample value whose decimal places set the display precision.
			String waveParam[] = FenvaDorUtil.getStrings(waveInfoValue, ",");
			dataNum = FenvaDorUtil.s2i(waveParam[0], 256);
			// The sample count goes to the driver before the binary waveform is requested.
			connectionDriver.setDataNum(dataNum);
			frequencyValue = waveParam[1];
			waveInfoScale = AppUtil.getBigDecimal(waveParam[2], BigDecimal.ONE);
			BigDecimal gScale = AppUtil.getBigDecimal(waveParam[3], BigDecimal.ZERO);
			dataMode = "-";
			dataRange = "-";
			dataUnit = waveParam[4];
			// スケールの設定
			BigDecimal pScale = AppUtil.getBigDecimal(waveParam[5], BigDecimal.ZERO);
			// Precision comes from the digits of field 5, e.g. "0.01" gives 2; the graph label is
			// field 3 cut to that many digits, e.g. "1.234" becomes "1.23".
			dataScale = pScale.scale();
			dataGLabel = gScale.setScale(dataScale, RoundingMode.DOWN).toPlainString();
			dataGUnit = dataUnit;

			// 周波数情報の表示を変更
			String frequency = (String) settings.get("frequency");
			// A fixed 50 or 60 setting shows as set; auto shows the measured frequency followed by
			// the auto label.
			if (isValidUpdateView()) {
				if ("50".equals(frequency)) {
					harmonicFrequencyTextView.setText("50Hz");
				} else if ("60".equals(frequency)) {
					harmonicFrequencyTextView.setText("60Hz");
				} else {
					StringBuilder autoText = new StringBuilder();
					autoText.append(frequencyValue);
					autoText.append(" (").append(getString(R.string.function_harmonic_range_auto_label)).append(")");
					harmonicFrequencyTextView.setText(autoText.toString());
				}
			}

			if (debug > 2)
				Log.v("HOGE", "scale : " + waveParam[3] + " : " + waveInfoScale.toPlainString());

			// 波形データの取得
			if (isRemoteDevice) {
				bleManager.getDriver().setCommand(":HARM:BWAVE?\r\n");
			} else {
				bleManager.getDriver().setCommand(":BLE:HARM:BWAVE?\r\n");
			}

		} else if (":HARM:WAVE:INFO?\r\n".equals(taskMode)) {
			// Remote wave info reply; during a stop it is answered with the stop command.
			if (isSendHarmStop) {
				reserveCommandList.clear();
				if (isRemoteDevice) {
					reserveCommandList.add(":REMOTE:HARM STOP\r\n");
					bleManager.getDriver().setCommand(":REMOTE:HARM STOP\r\n");
				} else {
					reserveCommandList.add(":BLE:HARM STOP\r\n");
					bleManager.getDriver().setCommand(":BLE:HARM STOP\r\n");
				}
				return;
			}
			KeyValueEntry entry = (KeyValueEntry) ((Map) map.get("RESULT")).get(deviceManagementKey);
			if (entry == null || entry.optionText == null) return;

			waveInfoValue = entry.optionText.trim();
			if (debug > 2) {
				Log.v("HOGE", "WAVE INFO [" + waveInfoValue + "]");
			}
			if (debug > 3) {
				AppUtil.appendLogText(this.getApplicationContext(), "WAVE INFO [" + waveInfoValue + "]");
			}
			if (debug > 3) {
				AppUtil.appendLogText(this.getApplicationContext(), "CT VALUE [" + ctValue + "]");
			}

			if (FenvaDorUtil.isNullOrNone(waveInfoValue)) return;

			// エラー発生もしくは波形情報がない場合
			if (waveInfoValue.contains("NONE") || waveInfoValue.contains("EXE ERR")) {
				// 高調波計測停止処理
				isSendHarmStop = true;
				// ホールドを解除
				bleManager.isHolding = false;
				Log.v("HOGE", "setCommand(COMMAND_HARMONIC_REMOTE_HARM_STOP)");
				if (debug > 2) Log.v("HOGE", "setCommand(COMMAND_HARMONIC_REMOTE_HARM_STOP)");
				reserveCommandList.clear();
				// リモート接続とBLE接続で送信コマンドを切り替え
				if (isRemoteDevice) {
					reserveCommandList.add(":REMOTE:HARM STOP\r\n");
					bleManager.getDriver().setCommand(":REMOTE:HARM STOP\r\n");
				} else {
					reserveCommandList.add(":BLE:HARM STOP\r\n");
					bleManager.getDriver().setCommand(":BLE:HARM STOP\r\n");
				}
				FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.function_harmonic_data_changed_dialog_message));
				return;
			}

			// Fields: sample count (default 256), range ("V", "x1", "x10" or "x100"), frequency
			// text and sample scale (default 1).
			String waveParam[] = FenvaDorUtil.getStrings(waveInfoValue, ",");
			dataNum = FenvaDorUtil.s2i(waveParam[0], 256);
			connectionDriver.setDataNum(dataNum);
			// 波形情報を設定値
			String range = waveParam[1];
			frequencyValue = waveParam[2];
			waveInfoScale = AppUtil.getBigDecimal(waveParam[3], BigDecimal.ONE);
			// データ単位の取得
			if (debug > 3) {
				AppUtil.appendLogText(this.getApplicationContext(), "RANGE [" + range + "]");
			}
			// Only "V" is voltage; any other range is treated as current.
			if ("V".equals(range)) {
				dataUnit = "V";
			} else {
				dataUnit = "A";
			}
			// 高調波のモードと上限を設定
			if ("V".equals(range)) {
				dataMode = "ACV";
				dataRange = "600.0V";
			} else if ("x1".equals(range)) {
				dataMode = "ACA";
				if ("1_10".equals(ctValue)) {
					dataRange = "6000A";
				} else if ("1_100".equals(ctValue)) {
					dataRange = "";
				} else if ("1_1000".equals(ctValue)) {
					dataRange = "";
				} else {
					dataRange = "600.0A";
				}
			} else if ("x10".equals(range)) {
				dataMode = "ACA";
				if ("1_10".equals(ctValue)) {
					dataRange = "600.0A";
				} else if ("1_100".equals(ctValue)) {
					dataRange = "6000A";
				} else if ("1_1000".equals(ctValue)) {
					dataRange = "";
				} else {
					dataRange = "60.00A";
				}
			} else if ("x100".equals(range)) {
				dataMode = "ACA";
				if ("1_10".equals(ctValue)) {
					dataRange = "60.00A";
				} else if ("1_100".equals(ctValue)) {
					dataRange = "600.0A";
				} else if ("1_1000".equals(ctValue)) {
					dataRange = "6000A";
				} else {
					dataRange = "6.000A";
				}
			}

			// スケールの設定
			dataScale = 0;
			if ("V".equals(range)) {
				dataScale = 1;
			} else if ("x1".equals(range)) {
				if ("1_10".equals(ctValue)) {
					dataScale = 0;
				} else if ("1_100".equals(ctValue)) {
					dataScale = 0;
				} else if ("1_1000".equals(ctValue)) {
					dataScale = 0;
				} else {
					dataScale = 1;
				}
			} else if ("x10".equals(range)) {
				if ("1_10".equals(ctValue)) {
					dataScale = 1;
				} else if ("1_100".equals(ctValue)) {
					dataScale = 0;
				} else if ("1_1000".equals(ctValue)) {
					dataScale = 2;
				} else {
					dataScale = 2;
				}
			} else if ("x100".equals(range)) {
				if ("1_10".equals(ctValue)) {
					dataScale = 2;
				} else if ("1_100".equals(ctValue)) {
					dataScale = 1;
				} else if ("1_1000".equals(ctValue)) {
					dataScale = 0;
				} else {
					dataScale = 3;
				}
			}

			// The remote chain gives no graph scale, so the label and unit are blank.
			dataGLabel = "";
			dataGUnit = "";

			// 周波数情報の表示を変更
			String frequency = (String) settings.get("frequency");
			if (isValidUpdateView()) {
				if ("50".equals(frequency)) {
					harmonicFrequencyTextView.setText("50Hz");
				} else if ("60".equals(frequency)) {
					harmonicFrequencyTextView.setText("60Hz");
				} else {
					StringBuilder autoText = new StringBuilder();
					autoText.append(frequencyValue);
					autoText.append(" (").append(getString(R.string.function_harmonic_range_auto_label)).append(")");
					harmonicFrequencyTextView.setText(autoText.toString());
				}
			}

			if (debug > 2)
				Log.v("HOGE", "scale : " + waveParam[3] + " : " + waveInfoScale.toPlainString());

			// 波形データの取得
			if (isRemoteDevice) {
				bleManager.getDriver().setCommand(":HARM:BWAVE?\r\n");
			} else {
				bleManager.getDriver().setCommand(":BLE:HARM:BWAVE?\r\n");
			}

		} else if (":HARM:BWAVE?\r\n".equals(taskMode) || ":BLE:HARM:BWAVE?\r\n".equals(taskMode)) {
			// リモート接続とBLE接続のBWAVEコマンドを受け付ける
			if (isSendHarmStop) {
				reserveCommandList.clear();
				// リモート接続とBLE接続で停止コマンドを切り替え
				if (isRemoteDevice) {
					reserveCommandList.add(":REMOTE:HARM STOP\r\n");
					bleManager.getDriver().setCommand(":REMOTE:HARM STOP\r\n");
				} else {
					reserveCommandList.add(":BLE:HARM STOP\r\n");
					bleManager.getDriver().setCommand(":BLE:HARM STOP\r\n");
				}
				return;
			}
			// 計測要求時間を更新
			lastUpdateTimeMillis = System.currentTimeMillis();

			KeyValueEntry entry = (KeyValueEntry) ((Map) map.get("RESULT")).get(deviceManagementKey);
			// A reply without bytes skips this cycle and sends no next command.
			if (entry == null || entry.optionMap.get("BYTE[]") == null) {
				FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.function_harmonic_data_changed_dialog_message));
				return;
			}
			byte results[] = (byte[]) entry.optionMap.get("BYTE[]");

			// 総和用
			double[] finalRealArray = new double[dataNum];
			// 線用
			List waveLine = new ArrayList();
			List waveValue = new ArrayList();
			List waveLabel = new ArrayList();

			BigDecimal beforeMaxValue = new BigDecimal(0);
			BigDecimal beforeMinValue = new BigDecimal(Integer.MAX_VALUE);
			int totalSum = 0;
			// Each sample is a little-endian signed 16-bit value after a 2-byte prefix, times the
			// sample scale; e.g. bytes 254 and 255 give 255*256+254 = 65534, which casts to -2.
			for (int i = 0; i < dataNum; i++) {
				int lsb = results[ i * 2 + 2 ];
				int msb = results[ i * 2 + 1 + 2 ];
				if (lsb < 0) lsb = lsb + 256;
				if (msb < 0) msb = msb + 256;

				// バイト配列をint配列に変換
				BigDecimal number = new BigDecimal((short) (msb * 256 + lsb)).multiply(waveInfoScale);
				finalRealArray[i] = number.doubleValue();

				// Samples times the SQRT2 constant are what the chart draws; the max starts at 0
				// and the min at Integer.MAX_VALUE.
				BigDecimal afterValue = number.multiply(HarmonicUtil.SQRT2);
				// The checksum is the plain sum of every unsigned sample byte.
				totalSum = totalSum + lsb + msb;
				if (afterValue.compareTo(beforeMaxValue) > 0) {
					beforeMaxValue = new BigDecimal(0).add(afterValue);
				}
				if (afterValue.compareTo(beforeMinValue) < 0) {
					beforeMinValue = new BigDecimal(0).add(afterValue);
				}

				// データ線の調整
				String freqName = "";
				// Time marks at samples 0, 63, 127, 191 and 255 span one period (20 ms at 50 Hz,
				// 16.6 ms at 60 Hz); other frequencies get no marks.
				if ( "50Hz".equals( frequencyValue ) ) {
					if( i == 0 ){
						waveLine.add( new LimitLine( i ) );
						freqName = "0ms";
					} else if( i == 63 ) {
						waveLine.add(new LimitLine(i));
						freqName = "5.0ms";
					} else if( i == 127 ) {
						waveLine.add( new LimitLine( i ) );
						freqName = "10.0ms";
					} else if( i == 191 ) {
						waveLine.add( new LimitLine( i ) );
						freqName = "15.0ms";
					} else if( i == 255 ) {
						waveLine.add( new LimitLine( i ) );
						freqName = "20.0ms";
					}
				} else if ( "60Hz".equals( frequencyValue ) ) {
					if( i == 0 ){
						waveLine.add( new LimitLine( i ) );
						freqName = "0ms";
					} else if( i == 63 ) {
						waveLine.add(new LimitLine(i));
						freqName = "4.15ms";
					} else if( i == 127 ) {
						waveLine.add( new LimitLine( i ) );
						freqName = "8.3ms";
					} else if( i == 191 ) {
						waveLine.add( new LimitLine( i ) );
						freqName = "12.45ms";
					} else if( i == 255 ) {
						waveLine.add( new LimitLine( i ) );
						freqName = "16.6ms";
					}
				}
				waveValue.add( new Entry( i, afterValue.floatValue(), freqName ));
				waveLabel.add( freqName );
			}

			// チェックサムの取得
			int lsb = results[514];
			int msb = results[515];
			if (lsb < 0) lsb = lsb + 256;
			if (msb < 0) msb = msb + 256;

			int endCode = msb * 256 + lsb;
			// A sum above 65535 is wrapped once, e.g. 65600 becomes 64.
			if (totalSum > 65535) {
				totalSum = totalSum - 65536;
			}

			if (debug > 2) Log.v("HOGE", "sum : " + totalSum + " : " + endCode + " : " + (short) ((results[515] << 8) + results[514]) + " : " + ((lsb << (msb + 8))) + " : " + (msb << (lsb + 8)) + " : " + (lsb * 256 + msb) + " : " + endCode);

			boolean isEndCode = false;
			// 終了コードのチェック
			if (totalSum == endCode) isEndCode = true;
			if (reserveCommandList.size() != 0) isEndCode = true;

			// 次回の要求コマンドの設定
			String commandText = null;
			// A queued command goes before the next measure poll.
			if (reserveCommandList.size() != 0) {
				commandText = reserveCommandList.remove(0);
			} else {
				commandText = ":BLE:QMEAS?\r\n";
			}

			if (isEndCode) {
				// 終了コードが一致すれば次へ
				bleManager.getDriver().setCommand(commandText);
			}

			if (isLogging) {
				// The first logged waveform restarts the start and due times, so the duration
				// counts from real data.
				if (saveDataList.size() == 0) {
					// 最初の測定が完了した時点で開始時間を再計算
					long currentTimeMillis = System.currentTimeMillis();
					// ロギング開始時刻の設定
					startDateText = AppUtil.getDateTime();

					// ロギング停止予定
					loggingStopTimeMillis = currentTimeMillis + durationTime;
					Calendar stopCalendar = Calendar.getInstance();
					stopCalendar.setTimeInMillis(loggingStopTimeMillis);
					finishDueDateText = AppUtil.getDateTime(stopCalendar.getTime());
				}
			}

			//********************************************
			// データの処理
			//********************************************
			if (totalSum == endCode) {
				double[][] fft = AppUtil.fft(finalRealArray);
				if (debug > 3) AppUtil.appendLogText(this.getApplicationContext(), "SCALE [" + dataScale + " / " + ctValue + "]");

				BigDecimal resultArray[] = new BigDecimal[30];
				BigDecimal beforePerceantages[] = new BigDecimal[30];
				List resultList = new ArrayList();

				BigDecimal measureSquareTotal = new BigDecimal(0);
				int zeroCount = 0;
				for (int i = 0; i < 30; i++) {
					// Orders 1 to 30 come from FFT bins 1 to 30, with amplitude twice the
					// magnitude of each bin.
					double real = fft[i + 1][0];
					double image = fft[i + 1][1];
					// 結果の計算（ルートの平方根）
					resultArray[i] = BigDecimal.valueOf(Math.sqrt(real * real + image * image) * 2);

					// スパイク対策
					if (resultArray[0].compareTo(BigDecimal.ZERO) == 0) {
						beforePerceantages[i] = BigDecimal.ZERO;
					} else {
						// 総合に対する割合
						beforePerceantages[i] = resultArray[i].multiply(new BigDecimal(100)).divide(resultArray[0], 2, RoundingMode.HALF_UP);
					}

					// 平方根算出用の前段処理
					if (i != 0) {
						measureSquareTotal = measureSquareTotal.add(resultArray[i].multiply(resultArray[i]));
					}

					Map jsonMap = new HashMap();
					jsonMap.put("degree", String.valueOf((i + 1)));
					jsonMap.put("content", beforePerceantages[i].toPlainString());
					// Values are rounded to the precision from wave info.
					jsonMap.put("value", resultArray[i].setScale(dataScale, RoundingMode.HALF_UP).toPlainString());
					jsonMap.put("unit", dataUnit);
					resultList.add(jsonMap);

					// A row counts as zero when its rounded text is zero at any precision up to
					// three places.
					if ("0.000".equals(jsonMap.get("value")) ||
							"0.00".equals(jsonMap.get("value")) ||
							"0.0".equals(jsonMap.get("value")) ||
							"0".equals(jsonMap.get("value"))
					) {
						zeroCount++;
					}
				}

				// 全高調波計測の平方根
				BigDecimal measureSquareRoot = BigDecimal.valueOf(Math.sqrt(measureSquareTotal.doubleValue()));
				// 実波の計算
				BigDecimal waveSquareTotal = new BigDecimal(0);
				for (int i = 0; i < dataNum; i++) {
					waveSquareTotal = waveSquareTotal.add(BigDecimal.valueOf(finalRealArray[i]).multiply(BigDecimal.valueOf(finalRealArray[i])));
				}

				// RMS of the raw samples over dataNum points times SQRT2 is the base for THD-R.
				BigDecimal finalSquareRoot = BigDecimal.valueOf(Math.sqrt(waveSquareTotal.divide(new BigDecimal(dataNum), 16, RoundingMode.FLOOR).doubleValue())).multiply(HarmonicUtil.SQRT2);

				// THD-F is harmonic content over order 1 times 100, e.g. 1.5 / 10 gives 15.00; it
				// stays 0 when order 1 is zero.
				BigDecimal finalThdf = BigDecimal.ZERO;
				if (resultArray[0].compareTo(BigDecimal.ZERO) != 0) {
					finalThdf = measureSquareRoot.multiply(new BigDecimal(100)).divide(resultArray[0], 2, RoundingMode.HALF_UP);
				}

				// THD-R uses the whole-wave value instead of order 1, and stays 0 for a flat wave.
				BigDecimal finalThdr = BigDecimal.ZERO;
				if (finalSquareRoot.compareTo(BigDecimal.ZERO) != 0) {
					finalThdr = measureSquareRoot.multiply(new BigDecimal(100)).divide(finalSquareRoot, 2, RoundingMode.HALF_UP);
				}

				String dateTime = AppUtil.getDateTime(Calendar.getInstance().getTime());
				// Same virtual logging time and countdown as the overload path.
				if (isLogging) {
					if (loggingTime == null) {
						// ロギング開始時に現在時刻を取得
						loggingTime = Calendar.getInstance();
						lastAddDataTimeMillis = System.currentTimeMillis();
					} else {
						long currentTimeMillis = System.currentTimeMillis();
						int addTimeMillis = (int) (currentTimeMillis - lastAddDataTimeMillis);
						int intervalCount = addTimeMillis / intervalTime / 1000;
						lastAddDataTimeMillis = currentTimeMillis;
						if (intervalCount >= 2) {
							// 時間に差異が発生した場合は、現在時刻へ変更
							loggingTime.setTimeInMillis(currentTimeMillis);
							loggingCount = loggingCount - intervalCount;
						} else {
							loggingTime.add(Calendar.SECOND, intervalTime);
							loggingCount--;
						}
					}
					dateTime = AppUtil.getDateTime(loggingTime.getTime());
				}

				String date = dateTime.substring(0, 10);
				String time = dateTime.substring(11);

				// データの保存
				Map dataMap = new HashMap();
				dataMap.put("date", date);
				dataMap.put("time", time);
				dataMap.put("mode", dataMode);
				dataMap.put("range", dataRange);
				dataMap.put("glabel", dataGLabel);
				dataMap.put("gunit", dataGUnit);
				// Frequency is stored only when the meter reports exactly 50Hz or 60Hz.
				if ("50Hz".equals(frequencyValue)) {
					dataMap.put("frequency", "50");
				} else if ("60Hz".equals(frequencyValue)) {
					dataMap.put("frequency", "60");
				}
				// When all 30 orders are zero, THD and every percentage show "---" instead of
				// numbers.
				if (zeroCount == 30) {
					// 全次数がゼロの場合は含有率を空欄とする
					dataMap.put("thdf", "---");
					dataMap.put("thdr", "---");
					for (int i = 0; i < resultList.size(); i++) {
						Map data = (Map) resultList.get(i);
						data.put("content", "---");
					}
				} else {
					dataMap.put("thdf", finalThdf.toPlainString());
					dataMap.put("thdr", finalThdr.toPlainString());
				}
				dataMap.put("lists", resultList);

				putResultShow(dataMap);
				dataMap.put("comment", "");

				// The latest result replaces resultDataEntry, which onClickMeasureButton copies
				// from.
				resultDataEntry.optionMap.clear();
				resultDataEntry.optionMap.putAll(dataMap);
				// View updates are skipped while logging and holding.
				if (isValidUpdateView()) {
					updateValueList(resultList);
					dataDateTextView.setText(time.substring(0, 5));

					// 総合計の表示
					harmonicThdfTextView.setText(HarmonicUtil.getContentText((String) resultDataEntry.optionMap.get("thdf"), true));
					harmonicThdrTextView.setText(HarmonicUtil.getContentText((String) resultDataEntry.optionMap.get("thdr"), true));

					// データ線の設定
					lineList.clear();
					lineList.addAll(waveLine);
					waveEntryList.clear();
					waveEntryList.addAll(waveValue);
					waveLabelList.clear();
					waveLabelList.addAll(waveLabel);
					maxWaveValue = new BigDecimal(0).add(beforeMaxValue);
					minWaveValue = new BigDecimal(0).add(beforeMinValue);
				}

				// Logging while holding: save the point but skip the list and chart updates.
				if( isLogging && isHolding ){
					// 手動保存を実行する
					onClickMeasureButton();
					if( loggingCount <= 0 ){
						if( !this.isFinishing() ){
							stopLogging();
						}
					}
					return;
				}

				// リストの表示を更新
				updateDataList(sortMode);
				// データビューアの表示
				updateChart(false);

				//-----------------------------
				if (isLogging) {
					// ロギング中はデータ保存を実行する
					onClickMeasureButton();
					// Logging ends from inside the reply handler once the countdown reaches 0 or
					// below.
					if( loggingCount <= 0 ){
						if( !this.isFinishing() ){
							stopLogging();
						}
					}
				}
			} else {
				// 終了コードが一致しない場合は保存しない
				if( isLogging && isHolding ){
					// ホールド中は処理を中断
					return;
				}
				// 波形のないデータを設定
				waveEntryList.clear();
				waveLabelList.clear();
				updateChart(false);

			}

		} else if (":FUNC VHARM\r\n".equals(taskMode) || ":FUNC IHARM\r\n".equals(taskMode) || ":CONF:RANGE:AUTO OFF\r\n".equals(taskMode)
				|| ":CONF:RANGE x100\r\n".equals(taskMode) || ":CONF:RANGE x10\r\n".equals(taskMode) || ":CONF:RANGE x1\r\n".equals(taskMode)) {
			// モード・レンジ切替後の処理
			KeyValueEntry entry = (KeyValueEntry) ((Map) map.get("RESULT")).get(deviceManagementKey);
			// Mode and range replies are not checked; any reply moves the chain on.
			if (entry == null || entry.optionText == null) return;

			String result = entry.optionText.trim();
			if (debug > 2) Log.v("HOGE", "result[" + result + "]");

			// The next queued command runs, or polling resumes with QMEAS once the queue is empty.
			String commandText = null;
			if (reserveCommandList.size() != 0) {
				commandText = reserveCommandList.remove(0);
			} else {
				commandText = ":BLE:QMEAS?\r\n";
			}
			bleManager.getDriver().setCommand(commandText);

		} else if ("com.syverel.dpm.ble.ACTION_BLE_READ_REMOTE_RSSI".equals(taskMode)) {
			// 電波強度の更新
			String address = ((BluetoothDevice) map.get("RESULT")).getAddress();
			// The RSSI arrives under "URI" and the device under "RESULT".
			int rssi = (Integer) map.get("URI");
			if (debug > 2) Log.v("HOGE", rssi + " @ " + address);
			// Only this screen's device updates the stored strength that addData shows.
			if (address.equals(deviceEntry.optionMap.get("address"))) {
				deviceEntry.optionMap.put("rf_strength", AppUtil.rssi2strength(rssi));
				if (debug > 2) Log.v("HOGE", "rf_strength=" + deviceEntry.optionMap.get("rf_strength"));
			}

		} else if ("com.syverel.dpm.ble.ACTION_BLE_RESET".equals(taskMode)) {
			// Bluetooth管理の再初期化
			initBleManager();

		} else if ("TASK_MODE_CONFIRM_COMPLETED".equals(taskMode)) {
			// 確認ダイアログの結果
			String target = (String) map.get("URI");
			// Every confirm result replaces the stored upload choice, even when the target is not
			// handled.
			cloudUserUploadData = (Map) map.get("EXTRA");
			Log.v("HOGE", "cloudUserUploadData=" + cloudUserUploadData);
			// Routes by dialog target: stop with save, image stop, open the list, or start
			// logging.
			if ("confirm".equals(target)) {
				stopMeasurement();
			} else if ("image".equals(target)) {
				stopMeasurementByImage();
			} else if ("logging".equals(target)) {
				openDataListActivity();
			} else if ("startLogging".equals(target)) {
				startLogging();
			}

		} else {
			super.taskCompleted(map);
		}
	}

	protected void stopMeasurement() {
		// With the stop already sent, just leave; the slide direction shows whether data was
		// saved.
		if (isSendHarmStop) {
			// 既に次のコマンド待ちの場合は終了
			if (debug > 2) Log.v("HOGE", "showMeasurementStopConfirmDialog.finish");
			finish();
			if (isSaved) {
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			} else {
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		} else {
			// 保存データが存在する場合は保存
			String measureId = null;
			// Snapshots are saved as a normal record before the stop sequence starts.
			if (saveDataList.size() != 0) {
				measureId = saveHarmonicData(saveDataList, HarmonicUtil.getLoggingMap("NO", null, null, -1));
				if (debug > 2) Log.v("HOGE", "saveHarmonicData : " + measureId);
			}

			stopMeasurement(!FenvaDorUtil.isNullOrNone(measureId));
		}
	}

	/**
	 * リスト/ビューワーの更新
	 *
	 * @return
	 */
	@Override
	protected boolean isValidUpdateView() {
		// ロギング中にホールドが実行されている場合はリスト/ビューワーの更新を停止する
		if (isLogging && isHolding) {
			// Logging while holding freezes the list and viewer; the parent uses this check before
			// refreshing.
			return false;
		}
		return true;
	}

	@Override
	protected int getContentViewResourceId() {
		// Shares the layout of the saved-data detail screen.
		return R.layout.function_harmonic_save_data_detail;
	}

	/**
	 * BLE接続インターフェース
	 */
	@Override
	public void initBleManager() {
		List deviceList = new ArrayList();
		// The manager is given a one-element list holding only this screen's device.
		deviceList.add(deviceEntry);
		Log.v("HOGE", "deviceEntry=" + deviceEntry.key + " : " + deviceEntry.value );
		Log.v("HOGE", "deviceEntry.option=" + deviceEntry.optionText + " : " + deviceEntry.optionMap );

		// Obtain the FirebaseAnalytics instance.
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		// Bluetooth管理の初期化
		bleManager = GennectCrossConnectionManager.getInstance(getApplicationContext(), this, deviceList);

		// A new driver is created on each call, including after a manager reset.
		connectionDriver = new HarmonicConnectionDriver(bleManager);

		// リストの保存
		connectionDriver.initBluetoothLeList(deviceList);

		// リモートのコマンド利用処理
		if (isRemoteDevice) {
			// 高調波の計測開始コマンド実行
			connectionDriver.setCommand(":REMOTE:HARM START\r\n");
		} else {
			// 高調波のモード／レンジを取得
			connectionDriver.setCommand(":BLE:HARM?\r\n");
		}
		// Installing the driver last means the first command is already in place when the manager
		// starts using it.
		bleManager.setGennectCrossConnectionDriver(connectionDriver);
	}
}
