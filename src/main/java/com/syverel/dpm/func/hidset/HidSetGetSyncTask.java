/*
 * Sends a fixed BLE command sequence to the connected device on a background thread and reports
 * the outcome to a TaskCompleteListener. execute hands run to a single-thread executor. run calls
 * doInBackground, which sends "+++", then the query "#HIDSET?\r\n", then "#HIDEND\r\n", and posts
 * onPostExecute to the main thread with the result string. Every write goes through sendCommand,
 * which retries the send and polls the BLE manager's last write time; getSendResult also polls the
 * last received bytes until isCommandResultIsFinished accepts them. The fields message, error,
 * status and extraMap are shared by the worker code and both notification maps.
 */
package com.syverel.dpm.func.hidset;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.ble.BluetoothLeManager;
import com.syverel.dpm.ble.GennectCrossConnectionDriver;
import com.syverel.dpm.ble.GennectCrossConnectionManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HidSetGetSyncTask implements Runnable {

    /**
     * Default value reported as TASK_MODE in every notification unless setTaskMode replaces it.
     */
    public final static String MY_TASK_MODE = "HidSetGetSyncTask";

    private int debug = 0;

    /**
     * Bound to the main looper, so onPostExecute runs on the UI thread whatever thread run
     * executes on.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private TaskCompleteListener task;
    /**
     * Passed by reference in both the progress and the completion map, so listeners see the reply
     * stored in it.
     */
    private Map<String, Object> extraMap = new HashMap<>();
    private String message = "";
    private String error = "";
    private String taskMode = MY_TASK_MODE;
    public String status = "";

    protected GennectCrossConnectionManager bleManager;
    protected BluetoothLeManager ble;
    protected GennectCrossConnectionDriver connectionDriver;
    private String targetAddress;
    private String characteristicUuidText;
    protected String result;

    /**
     * Polling loops give up once their counter exceeds 30, after 31 waits of 100 ms (about 3.1 s);
     * send retries give up once their counter exceeds 5, after up to 6 retries 1 s apart.
     */
    private final int CHECK_TIMOUT_THRESHOLD = 30;
    private final int CHECK_SEND_COUNT_THRESHOLD = 5;

    /**
     * コンストラクタ
     *
     * @param taskCompleteListener
     * @param bleManager
     * @param ble
     */
    public HidSetGetSyncTask(TaskCompleteListener taskCompleteListener, GennectCrossConnectionManager bleManager, BluetoothLeManager ble) {
        this.task = taskCompleteListener;
        this.bleManager = bleManager;
        this.ble = ble;

        // リスナを無効化
        bleManager.setTaskCompleteListener(null);
        // Clears the manager's listener and the driver's pending command before this task writes;
        // the driver, target address and write UUID are captured once here and reused by every
        // send.
        bleManager.getDriver().setCommand("");

        connectionDriver = bleManager.getDriver();
        targetAddress = ble.address;
        characteristicUuidText = connectionDriver.getWriteUuid();
    }

    @Override
    public void run() {
        // doInBackground runs on the thread executing run (the executor's worker when started by
        // execute); only the completion callback is moved to the main thread.
        result = doInBackground();
        handler.post(new Runnable() {
            @Override
            public void run() {
                onPostExecute(result);
            }
        });
    }

    /**
     * 別スレッドで実行
     */
    public void execute() {
        // A new executor per call; shutdown lets the submitted task finish and then releases the
        // thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(this);
        executor.shutdown();
    }

    /**
     * 通知に含めるメッセージを設定する
     *
     * @param message
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * 呼び出し側を特定するためモード
     *
     * @param taskMode
     */
    public void setTaskMode(String taskMode) {
        this.taskMode = taskMode;
    }

    /**
     * コールバック
     *
     * @param progress
     */
    protected void onProgressUpdate(int progress) {
        // Called directly from the worker thread, so this listener callback does not run on the UI
        // thread; URI reads "-1/100" at start and "100/100" at the end.
        if (this.task != null) {
            HashMap<String, Object> result = new HashMap<String, Object>();
            result.put("TASK_MODE", this.taskMode);
            result.put("RESULT", status);
            result.put("URI", "" + progress + "/" + 100);
            result.put("MESSAGE", message);
            result.put("ERROR", error);
            result.put("EXTRA", extraMap);
            this.task.taskCompleted(result);
        }
    }

    /**
     *
     * @return
     */
    protected String doInBackground() {

        String responseText;
        byte[] readData;
        String command;

        try {

            status = "start";
            this.onProgressUpdate(-1);

            // +++
            command = "+++";
            responseText = sendCommand(connectionDriver, command);
            Thread.sleep(1000);

            // sendCommand returns null on success, so non-null here means "TASK_ERROR"; "#HIDEND"
            // is still sent and that string becomes the task result.
            if (responseText != null) {
                command = "#HIDEND\r\n";
                sendCommand(connectionDriver, command);
                return responseText;
            }

            // ドライバからコマンドを設定
            command = "#HIDSET?\r\n";
            // getSendResult returns null on a send or wait failure. "#HIDEND" is still sent, and the
            // String constructor then throws, so the catch below reports TASK_ERROR with the
            // exception text as the error.
            readData = getSendResult(command);
            if (readData == null) {
                sendCommand(connectionDriver, "#HIDEND\r\n");
            }
            String hidSetResultText = new String(readData, "UTF-8");
            Log.v("HOGE", "hidSetResultText=" + hidSetResultText);
            // The reply is stored under the query string itself, trailing CRLF included, so a
            // listener must look it up with exactly "#HIDSET?\r\n".
            extraMap.put(command, hidSetResultText);

            // #HIDEND
            command = "#HIDEND\r\n";
            // The outcome of this final send is not checked; the task reports TASK_COMPLETED
            // either way.
            responseText = sendCommand(connectionDriver, command);

            this.onProgressUpdate(100);

            return "TASK_COMPLETED";

        } catch (Exception e) {
            e.printStackTrace();
            // The exception's text becomes the ERROR value of the completion map, and the result
            // falls through to "TASK_ERROR".
            error = e.toString();
        }

        return "TASK_ERROR";
    }

    /**
     * コマンドを送信してデータを取得
     *
     * @param command
     * @return
     * @throws Exception
     */
    private byte[] getSendResult(String command) throws Exception {

        // ドライバからコマンドを設定
        Long before = ble.getLastCharacteristicReadTime(characteristicUuidText);
        // Baseline is the last read time for the write UUID, or the current time when none has
        // been recorded.
        if (before == null)
            before = System.currentTimeMillis();
        // 送信
        String responseText = sendCommand(connectionDriver, command);
        // A non-null result means the send failed; sendCommand has already set error.
        if (responseText != null) {
            return null;
        }

        // 書き込みが終了するのを待って、戻る + 前回のWRITE時間を越えたかどうか
        int timeoutcount = 0;
        Long after = before;
        message = "check write data [" + command + "] before [" + before + "] : " + timeoutcount;
        Log.v("HOGE", message);
        // Waits until the write time moves past the baseline, checking every 100 ms; a null write
        // time counts as no change.
        while (after <= before) {
            if (timeoutcount > CHECK_TIMOUT_THRESHOLD) {
                error = "write data error";
                return null;
            }
            // しばらく待って再度存在チェック
            Thread.sleep(100);
            timeoutcount++;
            after = ble.getLastCharacteristicWriteTime(characteristicUuidText);
            if (after == null)
                after = before;
            message = "check write data [" + command + "] done [" + after + "] : " + timeoutcount;
            Log.v("HOGE", message);
        }

        timeoutcount = 0;
        // The buffer is checked once before waiting, so a reply that is already complete returns
        // at once.
        byte[] buf = ble.getLastCommandResultByte();
        if (buf != null) {
            Log.v("HOGE", "buf : " + AppUtil.getDebugText(buf, " ") + " : " + new String(buf, "UTF-8"));
        }
        String before2 = String.valueOf(after); // 上で取得済みなのでキャッシュ
        message = "check read data buffer " + command + " before [" + before2 + "] : " + timeoutcount;
        Log.v("HOGE", message);
        // For "#HIDSET?\r\n" no fixed-length prefix matches, so the reply counts as complete when
        // its text ends with CRLF.
        while (!isCommandResultIsFinished(command, buf)) {
            if (timeoutcount > CHECK_TIMOUT_THRESHOLD) {
                error = "read data buffer error";
                return null;
            }
            // しばらく待って再度存在チェック
            Thread.sleep(100);
            timeoutcount++;
            buf = ble.getLastCommandResultByte();
            if (buf != null) {
                Log.v("HOGE", "buf : " + AppUtil.getDebugText(buf, " ") + " : " + new String(buf, "UTF-8"));
            }
            message = "check read data buffer " + command + " done [" + after + "] : " + timeoutcount;
            Log.v("HOGE", message);
        }
        return buf;
    }

    /**
     * コマンドの結果を解釈して完了を確認
     *
     * @param command
     * @param buf
     * @return true:受信完了
     */
    public boolean isCommandResultIsFinished(String command, byte[] buf) {
        // A null buf makes the String constructor throw, which is caught and returns false, so the
        // caller keeps polling; a reply to ":PROFILE:DATA:BIN? " counts as complete only at
        // exactly 149 bytes, and a longer buffer also returns false.
        try {
            String responseText = new String(buf, "UTF-8");
            if (":PROFILE:TABLE:CHECK?\r\n".equals(command)) {
                return buf.length == 100;
            } else if (command.startsWith(":MEM:UNIT:CHECK? ")) {
                return buf.length == 63;
            } else if (command.startsWith(":MEM:UNIT:PROFILE:CHECK? ")) {
                return buf.length == 63;
            } else if (command.startsWith(":PROFILE:DATA:BIN? ")) {
                return buf.length == 149;
            } else if (command.startsWith(":PROFILE:DATA:BINSHORT? ")) {
                return buf.length == 5;
            } else {
                // 改行で終端しているかを確認
                return responseText.endsWith("\r\n");
            }
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * コマンドを送信して書き込み完了を待つ
     *
     * @param connectionDriver
     * @param command
     * @return 成功時は null、失敗時は TASK_ERROR
     * @throws Exception
     */
    protected String sendCommand(GennectCrossConnectionDriver connectionDriver, String command) throws Exception {

        // ドライバからコマンドを設定
        Long before = ble.getLastCharacteristicWriteTime(characteristicUuidText);
        // Baseline write time, falling back to now; completion is detected only by a later
        // timestamp.
        if (before == null)
            before = System.currentTimeMillis();

        ble.setTarget(true);
        ble.timeOutTime = -1l;
        boolean result = connectionDriver.sendData(
                targetAddress,
                command,
                true
        );

        int sendCount = 0;
        message = "check sending data " + command + " [" + result + "] : " + sendCount;
        Log.v("HOGE", message);
        // Retries the send every second; for example, if all sends fail, the initial attempt plus
        // 6 retries are made before "TASK_ERROR" is returned.
        while (!result) {
            if (sendCount > CHECK_SEND_COUNT_THRESHOLD) {
                error = "can not send data " + command;
                return "TASK_ERROR";
            }
            Thread.sleep(1000);
            sendCount++;
            ble.setTarget(true);
            result = connectionDriver.sendData(
                    targetAddress,
                    command,
                    true
            );
            message = "check sending data " + command + " [" + result + "] : " + sendCount;
            Log.v("HOGE", message);
        }

        int timeoutcount = 0;
        message = "check sending data " + command + " done [" + before + "] : " + timeoutcount;
        Log.v("HOGE", message);
        Long after = before;
        // A write counts as done only when the recorded write time is strictly later than the
        // baseline; after 31 unchanged polls the send is reported as failed.
        while (after <= before) {
            if (timeoutcount > CHECK_TIMOUT_THRESHOLD) {
                error = "data characteristic is null";
                return "TASK_ERROR";
            }
            // しばらく待って再チェック
            Thread.sleep(100);
            timeoutcount++;
            after = ble.getLastCharacteristicWriteTime(characteristicUuidText);
            if (after == null)
                after = before;
            message = "check sending data " + command + " done [" + after + "] : " + timeoutcount;
            Log.v("HOGE", message);
        }

        return null;
    }

    /**
     * onPostExecute
     *
     * @param result
     */
    protected void onPostExecute(String result) {
        if (debug > 2) Log.v("HOGE", "onPostExecute(" + result + ")");

        // RESULT is "TASK_COMPLETED", "TASK_ERROR" or the value returned from the early "+++"
        // check; URI is empty to tell this apart from the progress notifications.
        if (this.task != null) {
            HashMap<String, Object> resultMap = new HashMap<String, Object>();
            resultMap.put("TASK_MODE", this.taskMode);
            resultMap.put("RESULT", result);
            resultMap.put("URI", "");
            resultMap.put("MESSAGE", this.message);
            resultMap.put("ERROR", this.error);
            resultMap.put("EXTRA", extraMap);
            this.task.taskCompleted(resultMap);
        }
    }

}
