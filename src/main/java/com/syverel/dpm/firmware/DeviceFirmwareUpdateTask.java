/*
 * Writes a firmware file to one BLE device over its OTA service on a background thread, and
 * reports progress and the outcome to a TaskCompleteListener. The constructor loads the whole file
 * into memory. execute hands the object to a new single-thread executor, and run calls
 * doInBackground, then posts onPostExecute to the main looper. doInBackground polls until the
 * connection, the service and both characteristics exist, and negotiates the MTU. It then writes
 * control byte 0x00, the file in 128-byte blocks, then 0x03 and 0x04, each write waiting for
 * confirmation. The status, message and error fields are overwritten as steps proceed and are read
 * by every report.
 */
package com.syverel.dpm.firmware;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fenvador.android.util.FenvaDorSecurityUtil;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.ble.BluetoothLeManager;
import com.syverel.dpm.ble.GennectCrossConnectionDriver;
import com.syverel.dpm.ble.GennectCrossConnectionManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runnable so the same object is both the executor job and the holder of the state that
 * onPostExecute reads back afterwards.
 */
public class DeviceFirmwareUpdateTask implements Runnable {

	/** デバッグモード */
	private int debug = 0;

	/** 実行結果 */
	protected String result;

	/** ハンドラ */
	private Handler handler = new Handler(Looper.getMainLooper());

	/** TaskCompleteListener */
	private TaskCompleteListener task;

	/** 追加情報 */
	private Map<String, Object> extraMap = new HashMap<>();

	/** Service UUID */
	protected UUID serviceUuid;

	/** OTA Control UUID */
	protected UUID otaControlUuid;

	/** OTA DATA UUID */
	protected UUID otaDataUuid;

	/** メッセージ */
	private String message = "";

	/** エラーメッセージ */
	private String error = "";

	/** BluetoothLeManager */
	protected GennectCrossConnectionManager bleManager;

	/** ターゲットアドレス */
	protected String targetAddress;

	/** データバッファ */
	private byte[] dataBuffer;

	/** タスクモード */
	public static final String MY_TASK_MODE = "DeviceFirmwareUpdateTask";

	/** TaskModeの指定 */
	private String taskMode = MY_TASK_MODE;

	/** GATTチェック */
	public static final String CHECKING_GATT = "CHECKING_GATT";

	/** ファームウェア更新:0x00の書き込み */
	public static final String WRITING_CONTROL_00 = "WRITING_CONTROL_00";

	/** ファームウェア更新:0x03の書き込み */
	public static final String WRITING_CONTROL_03 = "WRITING_CONTROL_03";

	/** ファームウェア更新:0x04の書き込み */
	public static final String WRITING_CONTROL_04 = "WRITING_CONTROL_04";

	/** 状態 */
	public String status = "";

	/** チェック時のタイムアウト回数(100ミリ秒間隔) */
	private final int CHECK_TIMEOUT_THRESHOLD = 300;

	/** チェック時の繰り返し回数 */
	private final int CHECK_SEND_COUNT_THRESHOLD = 5;

	/**
	 * Constructor
	 * @param task
	 * @param bleManager
	 * @param targetAddress
	 * @param updateFilePath
	 * @param serviceUuidString
	 * @param otaControlUuidString
	 * @param otaDataUuidString
	 */
	public DeviceFirmwareUpdateTask(TaskCompleteListener task, GennectCrossConnectionManager bleManager, String targetAddress, String updateFilePath, String serviceUuidString, String otaControlUuidString, String otaDataUuidString) {
		super();
		this.task = task;
		this.bleManager = bleManager;
		this.targetAddress = targetAddress;
		// UUID.fromString throws IllegalArgumentException on a malformed string, so a bad UUID
		// fails construction rather than the task.
		this.serviceUuid = UUID.fromString(serviceUuidString);
		this.otaControlUuid = UUID.fromString(otaControlUuidString);
		this.otaDataUuid = UUID.fromString(otaDataUuidString);

		// A read failure is only printed, leaving dataBuffer null, so doInBackground then ends
		// with TASK_ERROR at its first check.
		try {
			dataBuffer = FenvaDorUtil.getFileByteArray(updateFilePath);

			// Both digests are computed and logged so the file on disk and the bytes actually
			// loaded can be compared.
			Log.v("HOGE", "updateFilePath = " +  FenvaDorSecurityUtil.sha1sum(new File(updateFilePath)));
			Log.v("HOGE", "dataBuffer = " +  FenvaDorSecurityUtil.sha1sum(dataBuffer));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 実行
	 */
	@Override
	public void run() {
		// result is a field so the posted Runnable can read it; doInBackground blocks this worker
		// thread with sleeps for the whole update.
		result = doInBackground();

		// Only the final report is posted to the main looper; onProgressUpdate calls the listener
		// directly on the worker thread.
		handler.post(new Runnable() {
			@Override public void run() {
				onPostExecute(result);
			}
		});
	}

	/**
	 * 実行
	 */
	public void execute() {
		// Each call creates its own executor; shutdown lets the submitted job finish and then
		// releases the thread.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.submit(this);
		executor.shutdown();
	}

	/**
	 * onProgressUpdate
	 * @param progress
	 */
	protected void onProgressUpdate(int progress) {
		if (task != null) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("TASK_MODE", taskMode);
			map.put("RESULT", status);
			// URI carries sent/total bytes, e.g. "256/1000"; phases without a byte count pass -1,
			// giving "-1/1000", and a null buffer gives a total of 0.
			map.put("URI", progress + "/" + (dataBuffer == null ? 0 : dataBuffer.length));
			map.put("MESSAGE", message);
			map.put("ERROR", error);
			map.put("EXTRA", extraMap);
			// Progress reports use the same callback and keys as the final report, with the
			// current phase in RESULT, so the listener tells them apart by that value.
			task.taskCompleted(map);
		}
	}

	/**
	 * doInBackground
	 */
	protected String doInBackground() {
		try {
			// Task
			status = CHECKING_GATT;
			// Each phase sets status and reports before any waiting, so the listener sees the
			// phase change first.
			onProgressUpdate(-1);
			if (dataBuffer == null || dataBuffer.length == 0) {
				error = "data buffer is null";
				return "TASK_ERROR";
			}

			// The connection for this address may not exist yet, so the map is polled every 100 ms
			// until it and its gatt appear, failing after 301 sleeps (about 30 seconds).
			BluetoothLeManager ble= bleManager.getBleMap().get(targetAddress);
			message = "check ble[" + ble + "] : 0";
			Log.v("HOGE", message);
			int timeoutCount = 0;
			while (ble == null || ble.gatt == null) {
				if (timeoutCount > CHECK_TIMEOUT_THRESHOLD) {
					error = "ble is null";
					return "TASK_ERROR";
				}
				Thread.sleep(100);
				timeoutCount++;

				// recheck ble
				ble= bleManager.getBleMap().get(targetAddress);
				message = "check ble[" + ble + "] : " + timeoutCount;
			}

			// discover services
			boolean discoverServiceResult = ble.gatt.discoverServices();
			Log.v("HOGE", "check discoverServices=" + discoverServiceResult);

			// check service
			Log.v("HOGE", "check ota service uuid : " + serviceUuid);
			BluetoothGattService otaService= ble.gatt.getService(serviceUuid);
			message = "check ota service[" + otaService + "] : 0";
			Log.v("HOGE", message);
			timeoutCount = 0;
			while (otaService == null) {
				if (timeoutCount > CHECK_TIMEOUT_THRESHOLD) {
					error = "ota service is null";
					return "TASK_ERROR";
				}
				Thread.sleep(100);
				timeoutCount++;

				// recheck ota service
				otaService= ble.gatt.getService(serviceUuid);
				message = "check ota service[" + otaService + "] : " + timeoutCount;
			}

			// check ota control characteristic
			Log.v("HOGE", "check ota control uuid : " + otaControlUuid);
			// Both characteristics are polled the same way as the service, and both must exist
			// before any write is attempted.
			BluetoothGattCharacteristic otaControlCharacteristic= otaService.getCharacteristic(otaControlUuid);
			message = "check ota control characteristic[" + otaControlCharacteristic + "] : 0";
			Log.v("HOGE", message);
			timeoutCount = 0;
			while (otaControlCharacteristic == null) {
				if (timeoutCount > CHECK_TIMEOUT_THRESHOLD) {
					error = "ota control characteristic is null";
					return "TASK_ERROR";
				}
				Thread.sleep(100);
				timeoutCount++;

				// recheck ota control
				otaControlCharacteristic= otaService.getCharacteristic(otaControlUuid);
				message = "check ota control characteristic[" + otaControlCharacteristic + "] : " + timeoutCount;
			}

			// check ota data characteristic
			Log.v("HOGE", "ota data uuid : " + otaDataUuid);
			BluetoothGattCharacteristic otaDataCharacteristic= otaService.getCharacteristic(otaDataUuid);
			message = "check ota data characteristic[" + otaDataCharacteristic + "] : 0";
			Log.v("HOGE", message);
			timeoutCount = 0;
			while (otaDataCharacteristic == null) {
				if (timeoutCount > CHECK_TIMEOUT_THRESHOLD) {
					error = "ota data characteristic is null";
					return "TASK_ERROR";
				}
				Thread.sleep(100);
				timeoutCount++;

				// recheck ota data
				otaDataCharacteristic= otaService.getCharacteristic(otaDataUuid);
				message = "check ota data characteristic[" + otaDataCharacteristic + "] : " + timeoutCount;
			}

			// request mtu
			ble.mtu = -1;
			ble.setTarget(true);
			// A false return from requestMtu is retried once a second, six times at most, so seven
			// attempts in all before failing.
			boolean requestMtuResult = ble.gatt.requestMtu(244);
			message = "check request mtu [" + requestMtuResult + "] : 0";
			Log.v("HOGE", message);
			int repeatCount = 0;
			while (requestMtuResult == false) {
				if (repeatCount > CHECK_SEND_COUNT_THRESHOLD) {
					error = "can not send data buffer";
					return "TASK_ERROR";
				}
				Thread.sleep(1000);
				repeatCount++;

				// retry request mtu
				ble.setTarget(true);
				requestMtuResult = ble.gatt.requestMtu(244);
				message = "check request mtu [" + requestMtuResult + "] : " + repeatCount;
			}

			message = "check request mtu done [" + ble.mtu + "] : 0";
			Log.v("HOGE", message);
			timeoutCount = 0;
			while (ble.mtu == -1) {
				if (timeoutCount > CHECK_TIMEOUT_THRESHOLD) {
					error = "mtu is null";
					return "TASK_ERROR";
				}
				Thread.sleep(100);
				timeoutCount++;

				// recheck mtu
				ble= bleManager.getBleMap().get(targetAddress);
				message = "check request mtu done [" + ble.mtu + "] : " + timeoutCount;
			}

			// recheck ble
			ble= bleManager.getBleMap().get(targetAddress);
			// The connection is marked ready under this task's mode before the first control
			// write.
			ble.setStatus(MY_TASK_MODE, "BLE_STATUS_SERVICE_READY");

			// write control value(0x00)
			status = WRITING_CONTROL_00;
			onProgressUpdate(-1);
			GennectCrossConnectionDriver connectionDriver = bleManager.getDriver();
			// writeControlValue returns null on success or the error result string, which is
			// passed straight back as the task result.
			String writeResult = writeControlValue(ble, connectionDriver, new byte[] {0x00});
			if (writeResult != null) {
				return writeResult;
			}
			// Each control write is followed by a one-second pause before the next phase.
			Thread.sleep(1000);

			// write data
			ble= bleManager.getBleMap().get(targetAddress);
			status = "WRITING_DATA";
			onProgressUpdate(0);
			// The driver's write target is switched to the data characteristic; writeControlValue
			// switches it back to the control characteristic for each control byte.
			connectionDriver.setWriteUuid(otaDataUuid.toString());
			// Blocks are 128 bytes whatever MTU is negotiated, and the last block takes the
			// remainder, e.g. a 300-byte file goes out as 128, 128 and 44 bytes.
			int bufferSize = 128;
			for (int bufferCount = 0; bufferCount < dataBuffer.length; bufferCount += bufferSize)
			{
				onProgressUpdate(bufferCount);

				// write data
				int block = bufferSize;
				if (bufferCount + bufferSize > dataBuffer.length) {
					block = dataBuffer.length - bufferCount;
				}
				byte[] data = new byte[block];
				System.arraycopy(dataBuffer, bufferCount, data, 0, block);
				// The data characteristic's last recorded write time is captured before sending;
				// with none recorded, the current time is used, so only a later write confirms
				// this block.
				Long lastCharacteristicWriteTime = ble.getLastCharacteristicWriteTime(otaDataUuid.toString());
				if (lastCharacteristicWriteTime == null) {
					lastCharacteristicWriteTime = System.currentTimeMillis();
				}

				// send data
				ble.setTarget(true);
				ble.timeOutTime = -1L;
				// A false return is retried once a second, six times at most, as for the MTU
				// request.
				boolean result = connectionDriver.sendData(targetAddress, data, "COMMAND_DEVICE_FIRMWARE_UPDATE", true);
				message = "check sending data buffer [" + result + "] : " + bufferCount + "/" + dataBuffer.length + " : 0";
				Log.v("HOGE", message);
				repeatCount = 0;
				while (result == false) {
					if (repeatCount > CHECK_SEND_COUNT_THRESHOLD) {
						error = "can not send data buffer";
						return "TASK_ERROR";
					}
					Thread.sleep(1000);
					repeatCount++;

					// retry send data
					ble.setTarget(true);
					result = connectionDriver.sendData(targetAddress, data, "COMMAND_DEVICE_FIRMWARE_UPDATE", true);
					message = "check sending data buffer [" + result + "] : " + bufferCount + "/" + dataBuffer.length + " : " + repeatCount;
				}

				// confirm write characteristic
				message = "check sending data buffer done [" + lastCharacteristicWriteTime + "] : " + bufferCount + "/" + dataBuffer.length + " : 0";
				Log.v("HOGE", message);
				timeoutCount = 0;
				Long currentWriteTime = lastCharacteristicWriteTime;
				// The block counts as written once the recorded time moves past the captured one,
				// polled every 100 ms for about 30 seconds; a null reading counts as no change, so
				// only one block is in flight at a time.
				while (currentWriteTime <= lastCharacteristicWriteTime) {
					if (timeoutCount > CHECK_TIMEOUT_THRESHOLD) {
						error = "ota data characteristic is null";
						return "TASK_ERROR";
					}
					Thread.sleep(100);
					timeoutCount++;

					// recheck write characteristic
					currentWriteTime = ble.getLastCharacteristicWriteTime(otaDataUuid.toString());
					if (currentWriteTime == null) {
						currentWriteTime = lastCharacteristicWriteTime;
					}
					message = "check sending data buffer done [" + currentWriteTime + "] : " + bufferCount + "/" + dataBuffer.length + " : " + timeoutCount;
				}
			}
			// Once the last block is confirmed, 0x03 and then 0x04 go to the control
			// characteristic, and the first failure ends the task.
			Thread.sleep(1000);

			// write control value(0x03)
			ble = bleManager.getBleMap().get(targetAddress);
			status = WRITING_CONTROL_03;
			onProgressUpdate(-1);
			writeResult = writeControlValue(ble, connectionDriver, new byte[] {0x03});
			if (writeResult != null) {
				return writeResult;
			}
			Thread.sleep(1000);

			// write control value(0x04)
			ble = bleManager.getBleMap().get(targetAddress);
			status = WRITING_CONTROL_04;
			onProgressUpdate(-1);
			writeResult = writeControlValue(ble, connectionDriver, new byte[] {0x04});
			if (writeResult != null) {
				return writeResult;
			}

		} catch (Exception e) {
			// Any exception, including InterruptedException from the sleeps, ends the task with
			// TASK_ERROR and the exception text in error.
			e.printStackTrace();
			error = e.toString();
			return "TASK_ERROR";
		}

		// Reached only after every block and all three control bytes have been confirmed.
		return "TASK_COMPLETED";
	}

	/**
	 * writeControlValue
	 * @param value
	 * @return
	 * @throws Exception
	 */
	protected String writeControlValue(BluetoothLeManager ble, GennectCrossConnectionDriver connectionDriver, byte[] value) throws Exception {
		int timeoutCount = 0;

		// set write uuid
		connectionDriver.setWriteUuid(otaControlUuid.toString());

		// send control value
		Long lastCharacteristicWriteTime = ble.getLastCharacteristicWriteTime(otaControlUuid.toString());
		// The baseline is captured before sending, so the confirmation loop below needs a write
		// recorded after this point.
		if (lastCharacteristicWriteTime == null) {
			lastCharacteristicWriteTime = System.currentTimeMillis();
		}
		ble.setTarget(true);
		// A false return is retried once a second, six times at most, before this returns
		// TASK_ERROR.
		boolean result = connectionDriver.sendData(targetAddress, value, "COMMAND_DEVICE_FIRMWARE_UPDATE", true);
		// valueText is the hex-style rendering of the control byte used in message and error text.
		String valueText = AppUtil.getDebugText(value, " ");
		message = "check sending data " + valueText + " [" + result + "] : 0";
		Log.v("HOGE", message);
		timeoutCount = 0;
		while (result == false) {
			if (timeoutCount > CHECK_SEND_COUNT_THRESHOLD) {
				error = "can not send data " + valueText;
				return "TASK_ERROR";
			}
			Thread.sleep(1000);
			timeoutCount++;

			// retry send data
			ble.setTarget(true);
			result = connectionDriver.sendData(targetAddress, value, "COMMAND_DEVICE_FIRMWARE_UPDATE", true);
			message = "check sending data " + valueText + " [" + result + "] : " + timeoutCount;
		}

		// confirm write characteristic
		message = "check sending data " + valueText + " done [" + lastCharacteristicWriteTime + "] : 0";
		Log.v("HOGE", message);
		timeoutCount = 0;
		Long currentWriteTime = lastCharacteristicWriteTime;
		// Confirmation is the same time-advance poll as for data blocks, but on the control
		// characteristic's record, for about 30 seconds.
		while (currentWriteTime <= lastCharacteristicWriteTime) {
			if (timeoutCount > CHECK_TIMEOUT_THRESHOLD) {
				error = "ota data characteristic is null";
				return "TASK_ERROR";
			}
			Thread.sleep(100);
			timeoutCount++;

			// recheck write characteristic
			currentWriteTime = ble.getLastCharacteristicWriteTime(otaControlUuid.toString());
			if (currentWriteTime == null) {
				currentWriteTime = lastCharacteristicWriteTime;
			}
			message = "check sending data " + valueText + " done [" + currentWriteTime + "] : " + timeoutCount;
		}

		// null tells the caller the write was sent and confirmed.
		return null;
	}

	/**
	 * onPostExecute
	 */
	protected void onPostExecute(String result) {
		if (debug > 2) {
			Log.v("HOGE", "onPostExecute(" + result + ")");
		}

		// The final report has an empty URI, the doInBackground result in RESULT, and the last
		// message and error set during the run.
		if (task != null) {
			// Taskの完了
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("TASK_MODE", taskMode);
			map.put("RESULT", result);
			map.put("URI", "");
			map.put("MESSAGE", message);
			map.put("ERROR", error);
			map.put("EXTRA", extraMap);
			task.taskCompleted(map);
		}
	}

	/**
	 * 状態変化時のTaskMode指定
	 * @param taskMode
	 */
	public void setTaskMode(String taskMode) {
		// Reports read this field when they are sent, so a change applies from the next report.
		this.taskMode = taskMode;
	}

	/**
	 * メッセージ更新
	 * @param message
	 */
	public void setMessage(String message) {
		// doInBackground overwrites message at each step, so a value set here lasts only until the
		// next update.
		this.message = message;
	}
}
