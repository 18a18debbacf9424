/*
 * Runs a firmware update from a screen built on DeviceUpdateActivity. When the BLE manager is set
 * up, the connection driver is primed with an *IDN? query. The first reply to that query switches
 * the driver to the firmware-update command and starts a DeviceHprgUpdateTask, with this activity
 * as its listener. The task's reports come back as result maps that drive the progress bar and a
 * remaining-time estimate, and the screen closes with a toast on error or completion.
 */
package com.syverel.dpm.firmware;

import android.util.Log;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.syverel.dpm.R;
import com.syverel.dpm.ble.BluetoothLeManager;
import com.syverel.dpm.ble.GennectCrossConnectionManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * DeviceHprgUpdateActivity
 * ファームウェアアップデート
 */
public class DeviceHprgUpdateActivity  extends DeviceUpdateActivity
{
	/** タスクモード */
	public static final String MY_TASK_MODE = "DeviceHprgUpdateTask";

	/** Taskを開始したか */
	private boolean isTask = false;

	/**
	 * initBleManager
	 * @return
	 */
	@Override
	protected boolean initBleManager(List<KeyValueEntry> deviceList) {

		Log.v("HOGE", "initBleManager @ DeviceHprgUpdateActivity");

		// BluetoothLeManagerの初期化
		bleManager = GennectCrossConnectionManager.getInstance(getApplicationContext(), this, deviceList);
		// The manager reports its events back to this activity as its task listener.
		bleManager.setDevice(deviceList);
		bleManager.setTaskCompleteListener(this);

		// GennectCrossConnectionDriverの準備
		connectionDriver = new DeviceUpdateConnectionDriver(bleManager);
		// The driver targets the address of deviceEntry and is given the same device list as the
		// manager.
		connectionDriver.setTargetAddress(deviceEntry.key);
		connectionDriver.initBluetoothLeList(deviceList);

		// 初回コマンド
		connectionDriver.setCommand("*IDN?\r\n");

		// GennectCrossConnectionManagerに Driverを登録
		bleManager.setGennectCrossConnectionDriver(connectionDriver);

		return true;
	}

	/**
	 * checkBluetoothDevice
	 * @param taskMode
	 * @param ble
	 * @param entry
	 */
	@Override
	protected void checkBluetoothDevice(String taskMode, BluetoothLeManager ble, KeyValueEntry entry) {

		Log.v("HOGE", "checkBluetoothDevice(" + taskMode + ", " + ble + ", " + entry + " @ DeviceHprgUpdateActivity");

		// データ受信
		if ("TASK_MODE_BLE_DATA_RECEIVED".equals(taskMode)) {
			// エントリーなしは除外
			if (entry == null) {
				// Only data-received events that carry an entry are handled.
				return;
			}
			if (entry.optionText == null) {
				// optionText is made empty so the trim calls below cannot fail on null.
				entry.optionText = "";
			}
			Log.v("HOGE", "resultText=" + entry.optionText.trim());

			// ダミーの結果を返答するかチェック
			Map<String, String> dummyResultMap = new HashMap<String, String>();
			if (dummyResultMap.containsKey(entry.value)) {
				String text = dummyResultMap.get(entry.value);
				Log.v("HOGE", "change dummy result " + entry.value + " : " + entry.optionText.trim() + " > " + text);
			}

			// アップデートTaskを開始
			if ("*IDN?\r\n".equals(entry.value) && !isTask) {

				// isTask is set before the task starts so a repeated *IDN? reply cannot start a
				// second update.
				isTask = true;

				// The driver switches to the same command tag that DeviceFirmwareUpdateTask passes
				// with its writes.
				connectionDriver.setCommand("COMMAND_DEVICE_FIRMWARE_UPDATE");

				// アップデート
				DeviceHprgUpdateTask updateTask = new DeviceHprgUpdateTask(this, bleManager, deviceEntry.key, updateFilePath, getString(R.string.service_uuid), getString(R.string.characteristic_uuid), referrer);
				updateTask.execute();
			}
		}
	}

	/**
	 * checkUpdateTask
	 * @param map
	 */
	@Override
	protected void checkUpdateTask(Map<String, ?> map) {

		// TaskModeごとの状況チェック
		String result = (String) map.get("RESULT");
		if (debug > 2) {
			Log.v("HOGE", "checkUpdateTask result = " + result);
		}

		// On failure a toast is shown and the activity closes; MESSAGE and ERROR are appended to
		// the toast only when debug > 2.
		if ("TASK_ERROR".equals(result)) {

			StringBuilder errorMessage = new StringBuilder();
			errorMessage.append(getString(R.string.device_firmware_version_up_failed_dialog_message));
			if (debug > 2) {
				String msg = (String) map.get("MESSAGE");
				String err = (String) map.get("ERROR");
				errorMessage.append("\n[MSG]\n");
				errorMessage.append(msg);
				errorMessage.append("\n[ERR]\n");
				errorMessage.append(err);
			}

			if (debug > 2) {
				Log.v("HOGE", errorMessage.toString());
			}
			FenvaDorAndroidUtil.showToast(DeviceHprgUpdateActivity.this, errorMessage.toString());
			DeviceHprgUpdateActivity.this.finish();

		} else if ("WRITING_DATA".equals(result)) {
			String progressText = (String) map.get("URI");
			Log.v("HOGE", "progress=" + progressText);

			// URI is "sent/total"; without a slash nothing is updated, and unparsable parts fall
			// back to -1 for sent and 100 for total.
			int slashIndex = progressText.indexOf("/");
			if (slashIndex != -1) {
				int progress = FenvaDorUtil.s2i(progressText.substring(0, slashIndex), -1);
				int max = FenvaDorUtil.s2i(progressText.substring(slashIndex + 1), 100);

				// A report of 0 starts a run: it sets the bar maximum, records the start time and
				// resets the report counter.
				if (progress == 0) {
					setVersionUpMax(max);
					setVersionUpProgress(progress);
					versionUpStartTime = System.currentTimeMillis();

					progressCounter = 0;
					setVersionUpProgressText(getString(R.string.z3210_recovery_versionup_dialog_progress, getString(R.string.no_time)));
				}
				else if (progress > 0) {
					progressCounter++;

					// perMille is thousandths done, e.g. 256 of 1000 bytes gives 256.
					int perMille = (progress * 1000 / max);
					// The first four block reports give no estimate. perMille > 0 avoids dividing
					// by zero for early blocks of a large file.
					if (progressCounter >= 5 && perMille > 0) {
						// 残り時間計算
						long now = System.currentTimeMillis();
						long elapsedTime = (now - versionUpStartTime);

						// 現在の経過時間と進捗率から残り時間を予測
						int estimateTime = (int) ((elapsedTime / perMille) - (elapsedTime / 1000));
						// 残り時間が増える場合は固定
						if (lastRemainTime < estimateTime) {
							// The estimate is capped at the previous one, so the shown time never
							// rises between reports.
							estimateTime = lastRemainTime;
						}

						// 分
						int minutes = estimateTime / 60;
						// 秒
						int seconds = estimateTime % 60;

						// 直前の残り時間を保存
						lastRemainTime = estimateTime;

						StringBuilder sb = new StringBuilder();
						// Under five seconds left, a wait message replaces the clock.
						if (minutes < 1 && seconds < 5) {
							// 残り時間が5秒未満の場合
							setVersionUpProgressText(getString(R.string.device_firmware_version_up_wait_message));
						}
						else {

							// 残り時間が出た場合
							// 分
							sb.append(minutes);
							sb.append(":");
							// Seconds are zero-padded, e.g. two minutes seven seconds shows 2:07.
							if (seconds < 10) {
								sb.append("0");
							}
							// 秒
							sb.append(seconds);
							setVersionUpProgressText(getString(R.string.z3210_recovery_versionup_dialog_progress, sb.toString()));
						}
					}
					// The bar advances on every positive report, including the early ones that
					// give no estimate.
					setVersionUpProgress(progress);
				}
			}
		} else if ("TASK_COMPLETED".equals(result)) {
			// 終了時は切断する
			bleManager.disconnect(deviceEntry.key);

			// The device was disconnected just before this success toast, and then the activity
			// closes.
			FenvaDorAndroidUtil.showToast(DeviceHprgUpdateActivity.this, getString(R.string.device_firmware_version_up_success_dialog_message));
			DeviceHprgUpdateActivity.this.finish();

		} else {
			// Any other RESULT, such as a phase name from a progress report, resets the text to no
			// time; MESSAGE and ERROR are only logged.
			setVersionUpProgressText(getString(R.string.z3210_recovery_versionup_dialog_progress, getString(R.string.no_time)));
			String msg = (String) map.get("MESSAGE");
			String err = (String) map.get("ERROR");
			StringBuilder sb = new StringBuilder();
			sb.append("[MSG]\n");
			sb.append(msg);
			if (!FenvaDorUtil.isNullOrNone(err)) {
				sb.append("\n[ERR]\n");
				sb.append(err);
			}
			Log.v("HOGE", sb.toString());
		}
	}
}
