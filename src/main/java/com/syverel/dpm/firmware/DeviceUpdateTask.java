/*
 * Pushes a firmware image from a local file to one BLE device through a single GATT
 * characteristic, running the whole exchange on a background thread and reporting to a
 * TaskCompleteListener. execute() hands the task to a one-shot executor, and run() calls
 * doInBackground() and then posts onPostExecute() to the main looper, while onProgressUpdate()
 * fires from the worker thread as the steps advance. doInBackground() waits for the connection,
 * service, characteristic and MTU, sends a text start command, then loops over fixed-size blocks
 * with checkWaitingStatus() and writeValue() handshakes around each one. The error, message and
 * status fields are shared by these methods and end up in the listener maps.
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

public class DeviceUpdateTask implements Runnable {
	
	/**
	 * Only onPostExecute reads this; values above 2 turn on its log line.
	 */
	private int debug = 0;

	public static final String MY_TASK_MODE = "DeviceUpdateTask";

	public static final String CHECKING_GATT = "CHECKING_GATT";
	public static final String WRITE_UPDATE_START = "WRITE_UPDATE_START";

	private TaskCompleteListener task;
	private Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Sent in every listener map; nothing in this class puts entries into it.
	 */
	private Map<String, Object> extraMap = new HashMap<String, Object>();

	/**
	 * Each polling step overwrites this with its latest trace text, so the listener sees the last
	 * step reached in both progress and final maps.
	 */
	private String message = "";
	private String error = "";
	private String taskMode = MY_TASK_MODE;

	protected GennectCrossConnectionManager bleManager;
	protected String targetAddress;
	protected UUID serviceUuid;
	protected UUID characteristicUuid;
	public String status = "";
	/**
	 * Together with size, only used to form the block length pos + size; doInBackground declares
	 * its own local pos and size that hide these fields.
	 */
	private int pos;
	private int size;
	private byte[] dataBuffer;

	protected String result;

	/**
	 * Reads the whole file into memory up front; if reading fails the exception is printed and
	 * swallowed, leaving dataBuffer null so doInBackground later returns TASK_ERROR with "data
	 * buffer is null". The UUID strings must parse or UUID.fromString throws here.
	 */
	public DeviceUpdateTask(TaskCompleteListener task, GennectCrossConnectionManager bleManager, String addr, String filePath, String serviceUuid, String characteristicUuid, int pos, int size) {

		this.task = task;
		this.bleManager = bleManager;
		targetAddress = addr;
        this.serviceUuid = UUID.fromString(serviceUuid);
        this.characteristicUuid = UUID.fromString(characteristicUuid);
        this.pos = pos;
        this.size = size;
		try {
			dataBuffer = FenvaDorUtil.getFileByteArray(filePath);
			Log.v("HOGE", FenvaDorSecurityUtil.sha1sum(new File(filePath)));
			Log.v("HOGE", FenvaDorSecurityUtil.sha1sum(dataBuffer));
		}catch(Exception e) { e.printStackTrace(); }
	}

	/**
	 * Runs the blocking update on the current thread, then hands the result to the main thread so
	 * the listener's completion callback runs there.
	 */
	public void run() {
		result = doInBackground();

		handler.post( new Runnable() {
            public void run() {
                onPostExecute(result);
            }
        });

	}

	public void execute() {
		// A fresh single-thread executor per call; shutdown() after submit lets the queued task
		// finish before the thread ends, so each execute() starts one independent run.
		ExecutorService es = Executors.newSingleThreadExecutor();
        es.submit(this);
        es.shutdown();
	}

	// Setters

	public void setMessage(String message) {
		this.message = message;
	}

	public void setTaskMode(String taskMode) {
		this.taskMode = taskMode;
	}

	/**
	 * Sends a progress map from the worker thread; URI carries "done/total", for example
	 * "2048/4500" mid-transfer or "-1/4500" for the status-only updates passed -1.
	 */
	protected void onProgressUpdate(int lp) {

		if (task != null) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("TASK_MODE", taskMode);		// THIS TASK (BASIC TASK MODE)
			map.put("RESULT", status);			// TASK RESULT CODE
			map.put("URI", "" + lp + "/" + (dataBuffer == null ? 0 : dataBuffer.length));
			map.put("MESSAGE", message);			// DETAILED MESSAGE OF THIS RESULT
			map.put("ERROR", error);				// ERROR MESSAGE
			map.put("EXTRA", extraMap);			// TASK MY EXTRA
			task.taskCompleted(map);
		}

	}

	/**
	 * Returns TASK_COMPLETED or TASK_ERROR with error holding the reason; any exception, including
	 * an interrupted sleep, becomes TASK_ERROR with the exception text.
	 */
	protected String doInBackground() {

		try {

			status = CHECKING_GATT;
			onProgressUpdate(-1);

			if(dataBuffer == null || dataBuffer.length == 0) {
				error = "data buffer is null";
				return DeviceUpdateUtil.TASK_ERROR;
			}

			BluetoothLeManager ble = bleManager.getBleMap().get(targetAddress);
			Log.v("HOGE", message = "check ble[" + ble + "] : 0");
			int cnt = 0;
			// Polls every 100 ms; with the threshold of 300 it gives up after 301 sleeps, about 30
			// seconds. The service and characteristic loops below use the same pattern.
			while(ble == null || ble.gatt == null) {

				if(cnt > CHECK_TIMEOUT_THRESHOLD) {
					error = "ble is null";
					return DeviceUpdateUtil.TASK_ERROR;
				}

				Thread.sleep(100);
				ble = bleManager.getBleMap().get(targetAddress);
				Log.v("HOGE", message = "check ble[" + ble + "] : " + (++cnt));

			}

			BluetoothGattService srv = ble.gatt.getService(serviceUuid);
			Log.v("HOGE", message = "check service[" + srv + "] : 0");
			cnt = 0;
			while(srv == null) {

				if(cnt > CHECK_TIMEOUT_THRESHOLD) {
					error = "service is null";
					return DeviceUpdateUtil.TASK_ERROR;
				}

				Thread.sleep(100);
				srv = ble.gatt.getService(serviceUuid);
				Log.v("HOGE", message = "check service[" + srv + "] : " + (++cnt));

			}

			BluetoothGattCharacteristic chara = srv.getCharacteristic(characteristicUuid);
			Log.v("HOGE", message = "check characteristic[" + chara + "] : 0");
			cnt = 0;
			while(chara == null) {

				if(cnt > CHECK_TIMEOUT_THRESHOLD) {
					error = "ota control characteristic is null";
					return DeviceUpdateUtil.TASK_ERROR;
				}

				Thread.sleep(100);
				chara = srv.getCharacteristic(characteristicUuid);
				Log.v("HOGE", message = "check characteristic[" + chara + "] : " + (++cnt));

			}

			ble = bleManager.getBluetoothLeManager(targetAddress);
			// -1 is a sentinel: the loop further down waits until ble.mtu holds something else, so
			// it must be reset before requestMtu is called.
			ble.mtu = -1;
			ble.setTarget(true);
			boolean isRequest = ble.gatt.requestMtu(244);
			Log.v("HOGE", message = "check request mtu [" + isRequest + "] : 0");
			cnt = 0;
			// A false return from requestMtu is retried once per second; with the threshold of 5
			// it fails after six retries.
			while(isRequest == false) {

				if(cnt > CHECK_SEND_COUNT_THRESHOLD) {
					error = "can not send data buffer";
					return DeviceUpdateUtil.TASK_ERROR;
				}

				Thread.sleep(1000);
				ble.setTarget(true);
				isRequest = ble.gatt.requestMtu(244);
				Log.v("HOGE", message = "check request mtu [" + isRequest + "] : " + (++cnt));

			}
			Log.v("HOGE", message = "check request mtu done [" + ble.mtu + "] : 0");
			cnt = 0;
			// Waits for a new MTU value to appear on the manager object, refetching it on each
			// poll.
			while(ble.mtu == -1) {

				if(cnt > CHECK_TIMEOUT_THRESHOLD) {
					error = "mtu is null";
					return DeviceUpdateUtil.TASK_ERROR;
				}

				Thread.sleep(100);
				ble = bleManager.getBluetoothLeManager(targetAddress);
				Log.v("HOGE", message = "check request mtu done [" + ble.mtu + "] : " + (++cnt));

			}

			status = WRITE_UPDATE_START;
			onProgressUpdate(-1);

			GennectCrossConnectionDriver driver = bleManager.getDriver();
			driver.setWriteUuid(characteristicUuid.toString());

			String waitingUuid = characteristicUuid.toString();
			Log.v("HOGE", "buf A : " + AppUtil.getDebugText(ble.getLastCommandResultByte(), " "));
			// Timestamps are taken before sending, so the wait loops can tell a new read or write
			// from an old one; when none is recorded yet the current time is used instead.
			Long lastReadTime = ble.getLastCharacteristicReadTime(waitingUuid);
			if(lastReadTime == null) {
				lastReadTime = System.currentTimeMillis();
			}
			Long lastWriteTime = ble.getLastCharacteristicWriteTime(waitingUuid);
			if(lastWriteTime == null) {
				lastWriteTime = System.currentTimeMillis();
			}

			ble.setTarget(true);
            ble.timeOutTime = -1l;
			boolean isSended = driver.sendData(targetAddress, ":HOK:UPDATE:START\r\n", true);
			Log.v("HOGE", message = "check sending hok update start [" + isSended + "] : 0");
			cnt = 0;
			while(isSended == false) {

				if(cnt > CHECK_SEND_COUNT_THRESHOLD) {
					error = "can not send data buffer";
					return DeviceUpdateUtil.TASK_ERROR;
				}

				Thread.sleep(1000);
				ble.setTarget(true);
				isSended = driver.sendData(targetAddress, ":HOK:UPDATE:START\r\n", true);
				Log.v("HOGE", message = "check sending hok update start [" + isSended + "] : " + (++cnt));

			}
			Log.v("HOGE", message = "check sending hok update start done [" + lastWriteTime + "] : 0");
			Long timestamp = lastWriteTime;
			cnt = 0;
			// Waits until the write timestamp for the characteristic moves past the one taken
			// before the start command.
			while(timestamp <= lastWriteTime) {

				if(cnt > CHECK_TIMEOUT_THRESHOLD) {
					error = "ota data characteristic is null";
					return DeviceUpdateUtil.TASK_ERROR;
				}

				Thread.sleep(100);
				timestamp = ble.getLastCharacteristicWriteTime(waitingUuid);
				if(timestamp == null) {
					timestamp = lastWriteTime;
				}
				Log.v("HOGE", message = "check sending hok update start done [" + timestamp + "] : " + (++cnt));

			}

			Log.v("HOGE", "buf B : " + AppUtil.getDebugText(ble.getLastCommandResultByte(), " "));

			status = DeviceUpdateUtil.WRITING_DATA;
			// Block length comes from the constructor's pos + size; for example pos 0 and size
			// 1024 give 1024-byte blocks.
			int SIZE = pos + size;
			int CHUNK_SIZE = 128;
			int pos = 0;
			// -2 makes the first checkWaitingStatus call require 0xAA as the reply's first byte;
			// later calls get the previous block's checksum.
			int checkSum = -2;
			while(pos < dataBuffer.length) {

				onProgressUpdate(pos);

				byte[] buf = new byte[SIZE];
				// The last block may be short: with SIZE 1024 and a 2500-byte file, blocks start
				// at 0, 1024 and 2048, and the third copies 452 bytes while the loop below pads
				// the other 572 with 0xFF.
				int size = pos + buf.length > dataBuffer.length ? dataBuffer.length - pos : SIZE;
				System.arraycopy(dataBuffer, pos, buf, 0, size);
				for(int i = size; i < buf.length; i++) {
					buf[i] = (byte) 0xFF;
				}

				// Each block waits for a 0x55 reply, writes 0x11, waits for another 0x55 without a
				// checksum test, and only then writes the block.
				if(checkWaitingStatus(ble, 0x55, lastReadTime, checkSum) == false) {
					error = "can not get 0x55 response";
					return DeviceUpdateUtil.TASK_ERROR;
				}

				lastReadTime = ble.getLastCharacteristicReadTime(waitingUuid);

				String writeResult = writeValue(ble, driver, new byte[]{(byte) 0x11}, "0x11");
				if(writeResult != null) {
					return writeResult;
				}

				if(checkWaitingStatus(ble, 0x55, lastReadTime, -1) == false) {
					error = "can not get A response";
					return DeviceUpdateUtil.TASK_ERROR;
				}

				lastReadTime = ble.getLastCharacteristicReadTime(waitingUuid);
				
				// Sends the block in 128-byte pieces, each confirmed by writeValue before the
				// next; a 1024-byte block takes 8 writes.
				for(int chunk = 0; chunk < buf.length;) {

					int chunkLength = chunk + CHUNK_SIZE > buf.length ? buf.length - chunk : CHUNK_SIZE;
					byte[] data = new byte[chunkLength];
					System.arraycopy(buf, chunk, data, 0, chunkLength);


					String ret = writeValue(ble, driver, data, "firmware" + pos);
					if(ret != null) {
						return ret;
					}

					chunk += CHUNK_SIZE;

				}

				// Unsigned sum of the whole padded block, padding included, checked against the
				// device reply before the next block or before the end sequence; 512 bytes of 0xFF
				// sum to 130560.
				checkSum = 0;
				for(int i = 0; i < buf.length; i++) {
					int byteValue = buf[i];
					if(byteValue < 0) {
						byteValue += 256;
					}
					checkSum += byteValue;
				}

				pos += SIZE;
			}

			Thread.sleep(1000);

			// Verifies the final block's checksum, then writes 0xAA and expects a reply ending in
			// 0xA5.
			if(checkWaitingStatus(ble, 0x55, lastReadTime, checkSum) == false) {
				error = "can not get 0x55 response";
				return DeviceUpdateUtil.TASK_ERROR;
			}

			lastReadTime = ble.getLastCharacteristicReadTime(waitingUuid);

			final byte endHeader = (byte) 0xAA;

			String writeResult = writeValue(ble, driver, new byte[]{endHeader}, "0xAA");
			if(writeResult != null) {
				return writeResult;
			}

			if(checkWaitingStatus(ble, 0xA5, lastReadTime, -1) == false) {
				error = "can not get 0xA5 response";
				return DeviceUpdateUtil.TASK_ERROR;
			}

			onProgressUpdate(-1);

			// Holds the result back 30 seconds after the final reply before reporting completion.
			Thread.sleep(30000);

			return DeviceUpdateUtil.TASK_COMPLETED;

		} catch (Exception e) {
			e.printStackTrace();
			error = e.toString();
			return DeviceUpdateUtil.TASK_ERROR;
		}

	}

	/**
	 * Blocks until a read newer than lastReadTime is recorded and a non-empty result buffer
	 * exists, then checks the reply. The last byte must equal WAITING_HEADER; checkSum >= 0 also
	 * requires a 3-byte reply whose first two bytes match checkSum modulo 65536, -2 requires first
	 * byte 0xAA, and other negative values skip both tests. Returns false with error set on a
	 * mismatch or after about 30 seconds in either wait loop.
	 */
	protected boolean checkWaitingStatus(BluetoothLeManager ble, int WAITING_HEADER, long lastReadTime, int checkSum) throws Exception {

		Log.v("HOGE", "checkWaitingStatus(" + WAITING_HEADER + ")");

		// wait until the characteristic timestamp moves past lastReadTime
		Long timestamp = lastReadTime;
		Log.v("HOGE", message = "check read data " + WAITING_HEADER + " done [" + timestamp + "] : 0");
		int cnt = 0;
		while(timestamp <= lastReadTime) {

			if(cnt > CHECK_TIMEOUT_THRESHOLD) {
				error = "read data error";
				return false;
			}

			Thread.sleep(100);
			timestamp = ble.getLastCharacteristicReadTime(characteristicUuid.toString());
			if(timestamp == null) {
				timestamp = lastReadTime;
			}
			message = "check read data " + WAITING_HEADER + " done [" + timestamp + "] : " + (++cnt);

		}

		byte[] buf = ble.getLastCommandResultByte();

        Log.v("HOGE", "buf : " + AppUtil.getDebugText(buf, " "));

		Log.v("HOGE", message = "check read data buffer " + WAITING_HEADER + " done [" + timestamp + "] : 0");
		cnt = 0;
		while(buf == null || buf.length == 0) {

			if(cnt > CHECK_TIMEOUT_THRESHOLD) {
				error = "read data buffer error";
				return false;
			}

			Thread.sleep(100);
			buf = ble.getLastCommandResultByte();
			message = "check read data buffer " + WAITING_HEADER + " done [" + timestamp + "] : " + (++cnt);

		}

		byte reqHeader = (byte)WAITING_HEADER;
		byte resHeader = buf[buf.length - 1];

		if(resHeader != reqHeader) {
			error = "invalid check code [" + resHeader + " : " + WAITING_HEADER + "]";
			return false;
		}

		if(checkSum >= 0) {

			Log.v("HOGE", "checkSum=" + checkSum);

			if(buf.length != 3) {
				error = "invalid check sum array";
				return false;
			}

			int sum1 = buf[0];
			int sum2 = buf[1];
			if(sum1 < 0) {
				sum1 += 256;
			}
			if(sum2 < 0) {
				sum2 += 256;
			}
			// the device sends the 16-bit sum low byte first
			int sum = sum2 * 256 + sum1;
			// For example checkSum 130560 gives 65024 (0xFE00), which a reply of 0x00, 0xFE,
			// header matches.
			int checkSum2 = checkSum % 65536;

			Log.v("HOGE", "sum1 = " + (sum1 * 256 + sum2) + ", sum2 = " + sum + " : " + checkSum2);

			if(checkSum2 != sum) {
				error = "invalid check sum";
				return false;
			}

		}else if(checkSum == -2) {
			if(buf[0] != (byte) 0xAA) {
				error = "invalid start code";
				return false;
			}
		}

		return true;

	}

	/**
	 * Sends data with up to six one-second retries, then waits until the characteristic's write
	 * timestamp advances past the value seen before sending. Returns null on success, or
	 * TASK_ERROR with error set, which callers pass on as their own result.
	 */
	protected String writeValue(BluetoothLeManager ble, GennectCrossConnectionDriver driver, byte[] data, String title) throws Exception {

		Long lastWriteTime = ble.getLastCharacteristicWriteTime(characteristicUuid.toString());
		if(lastWriteTime == null) {
			lastWriteTime = System.currentTimeMillis();
		}

		ble.setTarget(true);
        ble.timeOutTime = -1l;
		boolean isSended = driver.sendData(targetAddress, data, "COMMAND_DEVICE_FIRMWARE_UPDATE", true);
		Log.v("HOGE", message = "check sending data " + title + " [" + isSended + "] : 0");
		int cnt = 0;
		while(isSended == false) {

			if(cnt > CHECK_SEND_COUNT_THRESHOLD) {
				error = "can not send data " + title;
				return DeviceUpdateUtil.TASK_ERROR;
			}

			Thread.sleep(1000);
			ble.setTarget(true);
			isSended = driver.sendData(targetAddress, data, "COMMAND_DEVICE_FIRMWARE_UPDATE", true);
			Log.v("HOGE", message = "check sending data " + title + " [" + isSended + "] : " + (++cnt));

		}
		Log.v("HOGE", message = "check sending data " + title + " done [" + lastWriteTime + "] : 0");

		Long timestamp = lastWriteTime;
		cnt = 0;
		while(timestamp <= lastWriteTime) {

			if(cnt > CHECK_TIMEOUT_THRESHOLD) {
				error = "data characteristic is null";
				return DeviceUpdateUtil.TASK_ERROR;
			}

			Thread.sleep(100);
			timestamp = ble.getLastCharacteristicWriteTime(characteristicUuid.toString());
			if(timestamp == null) {
				timestamp = lastWriteTime;
			}
			Log.v("HOGE", message = "check sending data " + title + " done [" + timestamp + "] : " + (++cnt));

		}

		return null;

	}

	/**
	 * Runs on the main thread; the final map has an empty URI and RESULT holds the code from
	 * doInBackground.
	 */
	protected void onPostExecute(String result) {

		if(debug > 2)Log.v("HOGE", "onPostExecute(" + result + ")");

		if (task != null) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("TASK_MODE", taskMode);		// THIS TASK (BASIC TASK MODE)
			map.put("RESULT", result);			// TASK RESULT CODE
			map.put("URI", "");
			map.put("MESSAGE", message);			// DETAILED MESSAGE OF THIS RESULT
			map.put("ERROR", error);				// ERROR MESSAGE
			map.put("EXTRA", extraMap);			// TASK MY EXTRA
			task.taskCompleted(map);
		}

	}

	/**
	 * 300 polls at 100 ms bound each wait loop to roughly 30 seconds.
	 */
	private final int CHECK_TIMEOUT_THRESHOLD = 300;
	/**
	 * Retries of a failed send or MTU request, spaced one second apart.
	 */
	private final int CHECK_SEND_COUNT_THRESHOLD = 5;

}
