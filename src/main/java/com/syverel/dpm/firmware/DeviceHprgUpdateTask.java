/*
 * Updates device firmware over Bluetooth LE from an image file that is read whole into memory,
 * using a header and block table at the start of the file. doInBackground first waits for the
 * connection, GATT service, characteristic and MTU. It then asks the device, block by block,
 * whether to skip, and streams each kept block page by page with handshake bytes and checksum
 * replies. writeValue and the three checkWaiting methods detect a finished write or a new reply by
 * polling timestamps and reply buffers held by BluetoothLeManager, comparing them with a baseline
 * time that doInBackground advances after each exchange. execute runs run on a worker thread, and
 * run posts the final result to the main looper. The shared fields status, message and error carry
 * the latest state into the maps sent to the TaskCompleteListener.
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
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class DeviceHprgUpdateTask implements Runnable {

    /**
     * Only gates the log line in onPostExecute, which needs a value above 2.
     */
    private int debug = 0;

    /**
     * Bound to the main looper so that the final onPostExecute and its listener call run on the UI
     * thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Holds the value returned by doInBackground, either "TASK_COMPLETED" or "TASK_ERROR", for the
     * runnable that run posts.
     */
    protected String result;
    /**
     * Sent as EXTRA in every report; nothing in this class adds entries.
     */
    private Map<String, Object> extraMap = new HashMap<String, Object>();
    /**
     * Overwritten by every wait loop with its latest polling text and reported as MESSAGE, so on
     * failure it shows the last step reached.
     */
    private String message = "";
    /**
     * Set just before most failure returns and reported as ERROR; it starts as an empty string.
     */
    private String error = "";

    protected GennectCrossConnectionManager bleManager;
    protected String targetAddress;
    protected UUID serviceUuid;

    protected UUID characteristicUuid;
    protected String referrer;

    /**
     * The whole image file: header fields at bytes 0 to 79, block table entries from byte 80, and
     * page data that each block's start address indexes directly. It stays null if the constructor
     * could not read the file.
     */
    private byte[] dataBuffer;

    public static final String MY_TASK_MODE = "DeviceUpdateTask";
    public static final String CHECKING_GATT = "CHECKING_GATT";
    public static final String WRITE_UPDATE_START = "WRITE_UPDATE_START";

    private String taskMode = MY_TASK_MODE;
    public String status = ""; //CHECKING_GATT, WRITE_UPDATE_START, WRITING_DATA

    /**
     * Wait loops run while count is 0 to 250 inclusive, so they make up to 251 sleeps: about 25 s
     * at 100 ms and about 5 s at 20 ms.
     */
    private final int CHECK_TIMEOUT_THRESHOLD = 250;
    /**
     * Allows up to 51 retries: about 51 s for the MTU request at 1 s each, and about 1 s in
     * writeValue at 20 ms each.
     */
    private final int CHECK_SEND_COUNT_THRESHOLD = 50;
    private final int TEST_COUNT = 20;

    /**
     * The denominator of the progress URI. Each kept block adds end minus start, for example 4095
     * for start 0x1000 and end 0x1FFF. It is 0 until the block table has been parsed.
     */
    private long totalDataSize;

    private TaskCompleteListener task;


    public DeviceHprgUpdateTask(TaskCompleteListener task,
                                GennectCrossConnectionManager bleManager,
                                String targetAddress,
                                String filePath,
                                String serviceUuid,
                                String characteristicUuid,
                                String referrer) {

        this.task = task;
        this.bleManager = bleManager;

        this.targetAddress = targetAddress;
        // UUID.fromString throws on a malformed string, so the constructor fails before the file
        // is read.
        this.serviceUuid = UUID.fromString(serviceUuid);
        this.characteristicUuid = UUID.fromString(characteristicUuid);

        try {
            // A read failure is only printed, which leaves dataBuffer null so that doInBackground
            // later reports "data buffer is null".
            dataBuffer = FenvaDorUtil.getFileByteArray(filePath);
            // Logs the SHA-1 of the file on disk and of the loaded bytes, so a mismatch shows in
            // the log.
            Log.v("HOGE", FenvaDorSecurityUtil.sha1sum(new File(filePath)));
            Log.v("HOGE", FenvaDorSecurityUtil.sha1sum(dataBuffer));
        } catch (Exception e) {
            e.printStackTrace();
        }


        this.referrer = referrer;
    }

    public void run() {
        // Runs the whole protocol on the calling thread, blocking through sleeps of up to a
        // minute.
        result = doInBackground();

        handler.post(new Runnable() {
            @Override
            public void run() {
                onPostExecute(result);
            }
        });
    }

    // 非同期処理実行メソッド
    public void execute() {
        // Creates a new single-thread executor on each call. shutdown lets the submitted task
        // finish and then ends the thread. Calling execute twice would run this same instance
        // twice at once, sharing its fields.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(this);
        executor.shutdown();
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setTaskMode(String taskMode) {
        this.taskMode = taskMode;
    }


    /**
     * Called directly from the worker thread, not through handler, so the listener gets progress
     * maps off the main thread. uri is the number of bytes written so far, or -1 for a status-only
     * report. The first report therefore reads "-1/0".
     */
    protected void onProgressUpdate(int uri) {

        Log.v("HOGE", "onProgressUpdate : " + uri + " / " + totalDataSize);
        if(task != null) {
            Map<String, Object> result = new HashMap<String, Object>();
            result.put("TASK_MODE", taskMode);
            result.put("RESULT", status);
            result.put("URI", uri + "/" + totalDataSize);
            result.put("MESSAGE", message);
            result.put("ERROR", error);
            result.put("EXTRA", extraMap);
            task.taskCompleted(result);
        }
    }

    /**
     * Reads length bytes as an unsigned big-endian number; for example bytes 0x01 0x02 give 258. A
     * long holds a 4-byte value up to 0xFFFFFFFF without a sign problem.
     */
    private long getNumber(byte[] buf, int offset, int length) {
        long number = 0;
        for (int i = 0; i < length; i++) {
            number <<= 8;
            number |= (buf[i + offset] & 0xFF);
        }
        return number;
    }

    protected String doInBackground() {

        try {

            // Reports before any check so that the listener sees CHECKING_GATT at once.
            status = CHECKING_GATT;
            onProgressUpdate(-1);

            if (dataBuffer == null || dataBuffer.length == 0) {
                error = "data buffer is null";
                return "TASK_ERROR";
            }

            // A buffer shorter than the header makes these String constructors throw, and the
            // outer catch turns that into TASK_ERROR. The four NUL-padded 16-byte fields are only
            // used in the log line below.
            String blockId = new String(dataBuffer, 0 , 16, StandardCharsets.UTF_8).replace("\0","");
            String agentName = new String(dataBuffer, 16, 16, StandardCharsets.UTF_8).replace("\0","");
            String modelName = new String(dataBuffer, 32, 16, StandardCharsets.UTF_8).replace("\0","");
            String fwVersion = new String(dataBuffer, 48, 16, StandardCharsets.UTF_8).replace("\0","");

            // The block count is unsigned, 0 to 255.
            int numberOfBlocks = dataBuffer[64] & 0xff;
            Log.v("HOGE", "*******");
            Log.v("HOGE", "HEADER : " + blockId + " : " + agentName + " : " + modelName + " : " + fwVersion + " : " + numberOfBlocks);

            int count = 0;

            BluetoothLeManager ble = bleManager.getBleMap().get(targetAddress);
            message = "check ble[" + ble + "] : 0";
            Log.v("HOGE", message);

            count = 0;
            // Polls every 100 ms, for about 25 s at most, until the manager for this address
            // exists and has a GATT connection.
            while ((ble == null || ble.gatt == null) && count <= CHECK_TIMEOUT_THRESHOLD) {
                Thread.sleep(100);
                count++;
                ble = bleManager.getBleMap().get(targetAddress);
                message = "check ble[" + ble + "] : " + count;
                Log.v("HOGE", message);
            }

            if (ble == null || ble.gatt == null) {
                error = "ble is null";
                return "TASK_ERROR";
            }

            // The service and characteristic loops only confirm that the characteristic exists;
            // writes later go through the driver by UUID string.
            BluetoothGattService service = ble.gatt.getService(serviceUuid);
            message = "check service[" + service + "] : 0";
            Log.v("HOGE", message);

            count = 0;
            while (service == null && count <= CHECK_TIMEOUT_THRESHOLD) {
                Thread.sleep(100);
                count++;
                service = ble.gatt.getService(serviceUuid);
                message = "check service[" + service + "] : " + count;
                Log.v("HOGE", message);
            }

            if (service == null) {
                error = "service is null";
                return "TASK_ERROR";
            }

            BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
            message = "check characteristic[" + characteristic + "] : 0";
            Log.v("HOGE", message);

            count = 0;
            while (characteristic == null && count <= CHECK_TIMEOUT_THRESHOLD) {
                Thread.sleep(100);
                count++;
                characteristic = service.getCharacteristic(characteristicUuid);
                message = "check characteristic[" + characteristic + "] : " + count;
                Log.v("HOGE", message);
            }

            if (characteristic == null) {
                error = "ota control characteristic is null";
                return "TASK_ERROR";
            }


            ble = bleManager.getBluetoothLeManager(targetAddress);

            // -1 is a sentinel: the loop below treats any other value as the finished MTU
            // exchange, so it must be reset before the request.
            ble.mtu = -1;
            ble.setTarget(true);
            // requestMtu returns false when the request cannot be started, so it is retried every
            // second, up to 51 times.
            boolean mtuRequested = ble.gatt.requestMtu(244);
            message = "check request mtu [" + mtuRequested + "] : 0";
            Log.v("HOGE", message);

            count = 0;
            while (!mtuRequested && count <= CHECK_SEND_COUNT_THRESHOLD) {
                Thread.sleep(1000);
                count++;
                ble.setTarget(true);
                mtuRequested = ble.gatt.requestMtu(244);
                message = "check request mtu [" + mtuRequested + "] : " + count;
                Log.v("HOGE", message);
            }

            if (!mtuRequested) {
                error = "can not send data buffer";
                return "TASK_ERROR";
            }

            message = "check request mtu done [" + ble.mtu + "] : 0";
            Log.v("HOGE", message);

            count = 0;
            // The manager is fetched again on each pass while waiting, for up to about 25 s, for
            // mtu to leave -1.
            while (ble.mtu == -1 && count <= CHECK_TIMEOUT_THRESHOLD) {
                Thread.sleep(100);
                count++;
                ble = bleManager.getBluetoothLeManager(targetAddress);
                message = "check request mtu done [" + ble.mtu + "] : " + count;
                Log.v("HOGE", message);
            }

            if (ble.mtu == -1) {
                error = "mtu is null";
                return "TASK_ERROR";
            }

            status = WRITE_UPDATE_START;
            onProgressUpdate(-1);

            GennectCrossConnectionDriver cgd = bleManager.getDriver();
            // Points the driver's writes at the update characteristic before any command is sent.
            cgd.setWriteUuid(characteristicUuid.toString());

            String key = characteristicUuid.toString();
            Log.v("HOGE", "buf A : " + AppUtil.getDebugText(ble.getLastCommandResultByte(), " "));
            // Baseline for reply detection: a reply counts only if its read time is later than
            // this. With no earlier read, the current time is used.
            Long lastReadResultTime = ble.getLastCharacteristicReadTime(key);
            if (lastReadResultTime == null) {
                lastReadResultTime = System.currentTimeMillis();
            }

            // Changed without a report; later progress maps carry it.
            status = "WRITING_DATA";

            String command;
            byte[] response;

            // 機器のバージョンが V0.00 か
            boolean isVersionLegacy = false;
            try {
                // Treats the device as legacy when the "version" field of channelText contains
                // "V0.00". Null text, bad JSON or a missing key is caught and leaves the flag
                // false.
                isVersionLegacy = new JSONObject(bleManager.getBluetoothLeManager(targetAddress).channelText).getString("version").contains("V0.00");
            } catch (Exception e) {
                // 判定できなければ V0.00 以外として扱う
            }

            // ブロック情報を分割
            List<long[]> blocks = new ArrayList<>();
            totalDataSize = 0;
            // Entry i starts at 80 + 48 * i. Within an entry, bytes 0-15 hold the name, byte 16
            // the type, byte 19 the category, bytes 20-21 the linked page size, bytes 22-25 the
            // start, 26-29 the end and byte 31 the force flag. For i = 1 the entry starts at byte
            // 128.
            for (int i = 0, offset = 80; i < numberOfBlocks; i++, offset += 16 * 3) {
                String firmwareFileName = new String(dataBuffer, offset, 16, StandardCharsets.UTF_8).replace("\0", "");

                int firmwareType = dataBuffer[offset + 16] & 0xff;
                int category = dataBuffer[offset + 19] & 0xff;

                long linkedPageSize = getNumber(dataBuffer, offset + 20, 2);
                long startWriteAddress = getNumber(dataBuffer, offset + 22, 4);
                long endWriteAddress = getNumber(dataBuffer, offset + 26, 4);

                Log.v("HOGE", "BLOCK : " + firmwareFileName + " : " + firmwareType + " : " +  category + " : " + linkedPageSize + " : " + startWriteAddress + " : " + endWriteAddress);

                int forceFlag = dataBuffer[offset + 31] & 0xff; // 1 なら書き込み前にターゲットをブート

                String result = "";
                if ("forced".equals(referrer)) {
                    result = "forced";
                }

                // V0.00 以外ならSKIPに問い合わせ
                if (!isVersionLegacy) {

                    // The name is sent quoted, and the command ends with CRLF.
                    firmwareFileName = "\"" + firmwareFileName + "\"";
                    command = ":HOK:UPDATE:SKIP? " + firmwareType + "," + firmwareFileName + "\r\n";

                    response = command.getBytes(StandardCharsets.UTF_8);
                    String title = ":HOK:UPDATE:SKIP? ";

                    // writeValue returns null on success; any other value is its error result and
                    // ends the task.
                    String writeResult = writeValue(ble, cgd, response, title);
                    if (writeResult != null) {
                        return writeResult;
                    }

                    // A null reply means the wait timed out, and checkWaitingResult has already
                    // set error.
                    result = checkWaitingResult(ble, lastReadResultTime);
                    Log.v("HOGE", "COMMAND_HOK_UPDATE_SKIP = " + result);
                    if (result == null) {
                        return "TASK_ERROR";
                    }

                    // Moves the baseline so that the next block's reply must be newer than this
                    // one.
                    lastReadResultTime = ble.getLastCharacteristicReadTime(key);
                }

                // スキップなら渡さない
                if (!"SKIP".equals(result.trim()) || isVersionLegacy) {
                    long[] block = new long[6];
                    block[0] = firmwareType;
                    block[1] = category;
                    block[2] = linkedPageSize;
                    block[3] = startWriteAddress;
                    block[4] = endWriteAddress;
                    block[5] = forceFlag;

                    // For example, start 0x100 and end 0x10FF add 4095.
                    totalDataSize += (endWriteAddress - startWriteAddress + 1) - 1;

                    blocks.add(block);
                }
            }

            cgd.setCommand("COMMAND_DEVICE_FIRMWARE_UPDATE");

            // データ書き込み
            int writeDataSize = 0;
            for (int blockCount = 0; blockCount < blocks.size(); blockCount++) {
                long[] block = blocks.get(blockCount);
                long firmwareType = block[0];
                long category = block[1];
                long linkedPageSize = block[2];
                long startWriteAddress = block[3];
                long endWriteAddress = block[4];
                long forceFlag = block[5];

                // Sends the boot command, then stops and restarts scanning and waits 10 s for the
                // device to come back. If it is not in the map by then, ble is null and the next
                // write throws, which the catch below turns into TASK_ERROR.
                if (!isVersionLegacy && forceFlag == 1) {
                    command = ":HOK:UPDATE:TARGET:BOOT " + firmwareType + "\r\n";
                    response = command.getBytes(StandardCharsets.UTF_8);
                    String title = ":HOK:UPDATE:TARGET:BOOT";
                    writeValue(ble, cgd, response, title);

                    ble.getLastCharacteristicReadTime(key);

                    // ターゲットがリブートするため、再スキャンして接続し直す
                    bleManager.stop();
                    bleManager.clearRemovedAddressList();
                    bleManager.startScan();
                    Thread.sleep(10000);
                    ble = bleManager.getBleMap().get(targetAddress);
                }

                // 1回に送るページのサイズとページ数
                long pageSize = category + linkedPageSize;
                long dataSize = (endWriteAddress - startWriteAddress + 1) / pageSize;

                try {

                    // ファイル情報を送信
                    lastReadResultTime = System.currentTimeMillis();
                    command = ":HOK:UPDATE:TARGET:START " + firmwareType + "," + dataSize + "\r\n";
                    response = command.getBytes(StandardCharsets.UTF_8);
                    String title = ":HOK:UPDATE:TARGET:START ";
                    String writeResult = writeValue(ble, cgd, response, title);
                    if (writeResult != null) {
                        return writeResult;
                    }

                    // ACKを確認
                    response = checkWaitingResultBytes(ble, lastReadResultTime);
                    // The ACK must be exactly two bytes, the first being 0xAA.
                    if (response == null || response.length != 2 || response[0] != (byte) 0xAA) {
                        return "TASK_ERROR";
                    }

                    // -2 makes the first page's status check require a first byte of 0xAA instead
                    // of a sum. The baseline is not advanced after the ACK, so that first check
                    // can be met by the ACK reply already received, meaning its second byte must
                    // then be 0x55.
                    int checkSum = -2;
                    for (int page = 0; page < dataSize; page++) {
                        // Reports the bytes sent before this page, so progress lags by one page.
                        onProgressUpdate(writeDataSize);

                        response = new byte[(int) pageSize];
                        // startWriteAddress is used as an offset into the file buffer, and the int
                        // casts limit it to int range.
                        System.arraycopy(dataBuffer, (int) (startWriteAddress + page * pageSize), response, 0, (int) pageSize);
                        writeDataSize += (int) pageSize;

                        // 前回分のチェックサム応答(0x55)を確認
                        if (!checkWaitingStatus(ble, 0x55, lastReadResultTime, checkSum)) {
                            error = "can not get 0x55 response";
                            return "TASK_ERROR";
                        }

                        lastReadResultTime = ble.getLastCharacteristicReadTime(key);

                        // データ送信開始 (0x11)
                        writeResult = writeValue(ble, cgd, new byte[]{0x11}, "0x11");
                        if (writeResult != null) {
                            return writeResult;
                        }

                        if (!checkWaitingStatus(ble, 0x55, lastReadResultTime, -1)) {
                            error = "can not get A response";
                            return "TASK_ERROR";
                        }

                        lastReadResultTime = ble.getLastCharacteristicReadTime(key);

                        // Sends the page in chunks of at most 128 bytes; a 300-byte page goes out
                        // as 128, 128 and 44.
                        for (int j = 0; j < response.length; j += 128) {

                            int top = j;
                            int bottom = j + 128 > response.length ? response.length - j : 128;
                            byte[] add = new byte[bottom];
                            System.arraycopy(response, top, add, 0, add.length);

                            writeResult = writeValue(ble, cgd, add, "firmware" + j);
                            if (writeResult != null) {
                                return writeResult;
                            }
                        }

                        // チェックサム
                        checkSum = 0;
                        for (byte aResponse : response) {
                            int i = aResponse;
                            if (i < 0) {
                                i += 256;
                            }
                            checkSum += i;
                        }
                    }

                    // 全データ送信後、最後のチェックサム応答を確認
                    if (!checkWaitingStatus(ble, 0x55, lastReadResultTime, checkSum)) {
                        error = "can not get 0x55 response";
                        return "TASK_ERROR";
                    }

                    lastReadResultTime = ble.getLastCharacteristicReadTime(key);

                    // 送信完了 (0xAA)
                    writeResult = writeValue(ble, cgd, new byte[]{(byte) 0xAA}, "0xAA");
                    if (writeResult != null) {
                        return writeResult;
                    }

                    if (!checkWaitingStatus(ble, 0xA5, lastReadResultTime, -1)) {
                        error = "can not get 0xA5 response";
                        return "TASK_ERROR";
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    error = e.toString();
                    return "TASK_ERROR";
                }
            }

            // Final status-only report.
            onProgressUpdate(-1);

            // 書き込みがあった場合は待機する
            if (blocks.size() > 0) {
                // Waits 60 s only if at least one block was written; when every block is skipped,
                // the task completes at once.
                Thread.sleep(60000);
            }

        } catch (Exception e) {
            e.printStackTrace();
            error = e.toString();
            return "TASK_ERROR";
        }

        return "TASK_COMPLETED";
    }

    /**
     * Waits up to about 5 s for a newer read time and then up to about 5 s more for a non-empty
     * reply. Returns null and sets error on timeout.
     */
    protected byte[] checkWaitingResultBytes(BluetoothLeManager ble, long lastReadResultTime) throws Exception {

        // 応答待機
        Log.v("HOGE", "checkWaitingResultBytes");
        // Boxed so that a null timestamp from the manager can be replaced; the comparisons unbox
        // it.
        Long readTime = lastReadResultTime;

        int count = 0;
        message = "check read result done [" + readTime + "] : 0";
        Log.v("HOGE", message);

        while (readTime <= lastReadResultTime && count <= CHECK_TIMEOUT_THRESHOLD) {
            Thread.sleep(20);
            count++;
            readTime = ble.getLastCharacteristicReadTime(characteristicUuid.toString());
            // A missing timestamp counts as no new reply.
            if (readTime == null) {
                readTime = lastReadResultTime;
            }
            message = "check read result done [" + readTime + "] : " + count;
        }

        if (readTime <= lastReadResultTime) {
            error = "read data error";
            return null;
        }

        // The reply buffer has no timestamp of its own; it is whatever reply the manager last
        // stored.
        byte[] buf = ble.getLastCommandResultByte();
        Log.v("HOGE", "buf : " + AppUtil.getDebugText(buf, " "));

        message = "check read result buffer done [" + readTime + "] : 0";
        Log.v("HOGE", message);

        count = 0;
        while ((buf == null || buf.length == 0) && count <= CHECK_TIMEOUT_THRESHOLD) {
            Thread.sleep(20);
            count++;
            buf = ble.getLastCommandResultByte();
            message = "check read result buffer done [" + readTime + "] : " + count;
        }

        if (buf == null || buf.length == 0) {
            error = "read data buffer error";
            return null;
        }

        return buf;
    }

    /**
     * Same wait as checkWaitingResultBytes but reads the reply as text. Only null counts as
     * missing, so an empty string is returned as a reply, whereas the byte variant rejects an
     * empty array.
     */
    protected String checkWaitingResult(BluetoothLeManager ble, long lastReadResultTime) throws Exception {

        // 応答待機
        Log.v("HOGE", "checkWaitingResult");
        Long readTime = lastReadResultTime;

        int count = 0;
        message = "check read result done [" + readTime + "] : 0";
        Log.v("HOGE", message);

        while (readTime <= lastReadResultTime && count <= CHECK_TIMEOUT_THRESHOLD) {
            Thread.sleep(20);
            count++;
            readTime = ble.getLastCharacteristicReadTime(characteristicUuid.toString());
            if (readTime == null) {
                readTime = lastReadResultTime;
            }
            message = "check read result done [" + readTime + "] : " + count;
        }

        if (readTime <= lastReadResultTime) {
            error = "read data error";
            return null;
        }

        String buf = ble.getLastCommandResultText();
        Log.v("HOGE", "getLastCommandResultText=" + buf);

        message = "check read result buffer done [" + readTime + "] : 0";
        Log.v("HOGE", message);

        count = 0;
        while (buf == null && count <= CHECK_TIMEOUT_THRESHOLD) {
            Thread.sleep(20);
            count++;
            buf = ble.getLastCommandResultText();
            Log.v("HOGE", "getLastCommandResultText=" + buf);
            message = "check read result buffer " + buf + " done [" + readTime + "] : " + count;
        }

        if (buf == null) {
            error = "read data buffer error";
            return null;
        }

        return buf;
    }


    /**
     * Waits for a read time newer than lastReadResultTime, then requires the last byte of the
     * reply to equal status. checkSum selects extra checks: 0 or more means a 3-byte sum reply, -2
     * means the first byte must be 0xAA, and any other negative value means no extra check.
     */
    protected boolean checkWaitingStatus(BluetoothLeManager ble, int status, long lastReadResultTime, int checkSum) throws Exception {

        // 応答待機
        Log.v("HOGE", "checkWaitingStatus(" + status + ")");
        Long readTime = lastReadResultTime;

        int count = 0;
        message = "check read data " + status + " done [" + readTime + "] : 0";
        Log.v("HOGE", message);

        while (readTime <= lastReadResultTime && count <= CHECK_TIMEOUT_THRESHOLD) {
            Thread.sleep(20);
            count++;
            readTime = ble.getLastCharacteristicReadTime(characteristicUuid.toString());
            if (readTime == null) {
                readTime = lastReadResultTime;
            }
            message = "check read data " + status + " done [" + readTime + "] : " + count;
        }

        if (readTime <= lastReadResultTime) {
            error = "read data error";
            return false;
        }

        byte[] buf = ble.getLastCommandResultByte();
        Log.v("HOGE", "buf : " + AppUtil.getDebugText(buf, " "));

        message = "check read data buffer " + status + " done [" + readTime + "] : 0";
        Log.v("HOGE", message);

        count = 0;
        while ((buf == null || buf.length == 0) && count <= CHECK_TIMEOUT_THRESHOLD) {
            Thread.sleep(20);
            count++;
            buf = ble.getLastCommandResultByte();
            Log.v("HOGE", "buf : " + AppUtil.getDebugText(buf, " "));
            message = "check read data buffer " + status + " done [" + readTime + "] : " + count;
        }

        if (buf == null || buf.length == 0) {
            error = "read data buffer error";
            return false;
        }

        // Both sides are cast to byte, so 0xA5 compares as -91 with -91.
        byte b = buf[buf.length - 1];
        if (b != (byte) status) {
            error = "invalid check code [" + b + " : " + status + "]";
            return false;
        }

        // A sum reply is three bytes: the low byte, the high byte, then the status. A sum of 256
        // must arrive as 00 01 55.
        if (checkSum >= 0) {
            Log.v("HOGE", "checkSum=" + checkSum);

            if (buf.length != 3) {
                error = "invalid check sum array";
                return false;
            }

            int sum1 = buf[0];
            if (sum1 < 0) {
                sum1 += 256;
            }
            int sum2 = buf[1];
            if (sum2 < 0) {
                sum2 += 256;
            }

            // 下位バイトが先頭 (リトルエンディアン)
            int sum = sum2 * 256 + sum1;

            // Keeps the low 16 bits of the sum; for example 70000 becomes 4464.
            checkSum = checkSum % 65536;

            Log.v("HOGE", "sum1 = " + (sum1*256 + sum2) + ", sum2 = " + sum + " : " + checkSum);

            if (checkSum != sum) {
                error = "invalid check sum";
                return false;
            }

        } else if (checkSum == -2) {
            if (buf[0] != (byte) 0xAA) {
                error = "invalid start code";
                return false;
            }
        }

        return true;
    }


    /**
     * Sends writeData through the driver, retrying up to 51 times 20 ms apart. It then waits up to
     * about 5 s for a write timestamp later than the one taken before sending. It returns null on
     * success, or "TASK_ERROR" with error set.
     */
    protected String writeValue(BluetoothLeManager ble, GennectCrossConnectionDriver cgd, byte[] writeData, String title) throws Exception {


        String key = characteristicUuid.toString();
        // The baseline is taken before sending so that only a write finished after this call
        // counts.
        Long lastWriteTime = ble.getLastCharacteristicWriteTime(key);

        if (lastWriteTime == null) {
            lastWriteTime = System.currentTimeMillis();
        }

        ble.setTarget(true);
        ble.timeOutTime = -1;
        // Only the exact title ":HOK:UPDATE:SKIP? ", with its trailing space, passes a null
        // command; every other write passes the firmware update command.
        String dummyCommand = ":HOK:UPDATE:SKIP? ".equals(title) ? null : "COMMAND_DEVICE_FIRMWARE_UPDATE";
        boolean result = cgd.sendData(targetAddress, writeData, dummyCommand, true);

        int count = 0;
        message = "check sending data " + title + " [" + result + "] : 0";
        Log.v("HOGE", message);

        while (!result && count <= CHECK_SEND_COUNT_THRESHOLD) {
            Thread.sleep(20);
            count++;
            ble.setTarget(true);
            result = cgd.sendData(targetAddress, writeData, dummyCommand, true);
            message = "check sending data " + title + " [" + result + "] : " + count;
        }

        if (!result) {
            error = "can not send data " + title;
            return "TASK_ERROR";
        }

        message = "check sending data " + title + " done [" + lastWriteTime + "] : 0";
        Log.v("HOGE", message);

        Long writeTime = lastWriteTime;
        count = 0;
        // A null timestamp falls back to the baseline and so counts as not yet written.
        while (writeTime <= lastWriteTime && count <= CHECK_TIMEOUT_THRESHOLD) {
            Thread.sleep(20);
            count++;
            writeTime = ble.getLastCharacteristicWriteTime(characteristicUuid.toString());
            if (writeTime == null) {
                writeTime = lastWriteTime;
            }
            message = "check sending data " + title + " done [" + writeTime + "] : " + count;
        }

        if (writeTime <= lastWriteTime) {
            error = "data characteristic is null";
            return "TASK_ERROR";
        }

        return null;
    }


    /**
     * Runs on the main thread through handler. It uses the same keys as the progress reports, with
     * RESULT holding "TASK_COMPLETED" or "TASK_ERROR" instead of a status and URI left empty.
     */
    protected void  onPostExecute(String result) {

        if (debug > 2) {
            Log.v("HOGE", "onPostExecute(" + result + ")");
        }

        if (task != null) {
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("TASK_MODE", taskMode);
            data.put("RESULT", result);
            data.put("URI", "");
            data.put("MESSAGE", message);
            data.put("ERROR", error);
            data.put("EXTRA", extraMap);
            task.taskCompleted(data);
        }
    }
}
