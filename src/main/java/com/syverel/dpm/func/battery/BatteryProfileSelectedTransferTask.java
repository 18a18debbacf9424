/*
 * Works out, before a batch of profile records is written to a device connected over Bluetooth LE,
 * which device profiles, memory unit ranges and groups the import affects. execute() runs the work
 * on a one-off worker thread. doInBackground() sends a series of text commands through
 * getSendResult(), which pairs sendCommand() with polling of the characteristic timestamps and of
 * the receive buffer until isCommandResultIsFinished() accepts the reply. Replies are expanded
 * into bit strings and compared with the 40-bit records in exportProfileList. The three result
 * lists live in fields and reach the TaskCompleteListener from onPostExecute() on the main thread,
 * inside EXTRA.
 */
package com.syverel.dpm.func.battery;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.ble.BluetoothLeManager;
import com.syverel.dpm.ble.GennectCrossConnectionDriver;
import com.syverel.dpm.ble.GennectCrossConnectionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * unitImportList and profileClearList are only ever added to, so one instance should serve one
 * run; a second run on the same object would report the entries of both runs.
 */
public class BatteryProfileSelectedTransferTask implements Runnable {
    /**
     * Log gate: onPostExecute only logs when this is above 2.
     */
    private int debug = 0;

    public static final String MY_TASK_MODE = "BatteryProfileSelectedTransferTask";

    // タスク処理を実行するためのハンドラ
    private Handler handler = new Handler(Looper.getMainLooper());

    // コンプリートリスナー
    private TaskCompleteListener task;

    /**
     * One map instance is sent as EXTRA in both progress and final reports; onPostExecute fills it
     * with the three result lists.
     */
    private Map<String, Object> extraMap = new HashMap<String, Object>();

    /**
     * Either "TASK_COMPLETED" or "TASK_ERROR", kept so the runnable posted to the main thread can
     * pass it on.
     */
    protected String result;

    /**
     * getSendResult and sendCommand overwrite this on every polling step, so the final report
     * carries the last step reached.
     */
    private String message = "";

    /**
     * Holds the first failure text; doInBackground replaces it with an exception text only while
     * it is still empty.
     */
    private String error = "";

    private String taskMode = MY_TASK_MODE;

    /**
     * Sent as RESULT in progress reports; it is set to "start" at the beginning and not changed
     * afterwards.
     */
    public String status = "";

    protected GennectCrossConnectionManager bleManager;
    protected BluetoothLeManager ble;
    protected GennectCrossConnectionDriver connectionDriver;
    /**
     * UUID of the write characteristic whose read and write timestamps are polled to detect that a
     * command went out and that a reply came in.
     */
    private String characteristicUuidText;
    private String targetAddress;

    /**
     * Each record is a string of '0'/'1' characters, at least 40 long: characters 1-8 file number,
     * 9-17 block count, 18-26 first block, 27-30 group index, 31-39 start unit.
     */
    protected List<String> exportProfileList;

    /**
     * Group letters in which a unit scheduled for clearing already holds data.
     */
    private List<String> unitImportList = new ArrayList<String>();;
    /**
     * Device profile numbers, as text and without duplicates, that must be cleared.
     */
    private List<String> profileClearList = new ArrayList<String>();;
    /**
     * Entries "group,start,end" with 1-based inclusive unit numbers; doInBackground merges them
     * per group before it finishes.
     */
    private List<String> memClearRangeList = new ArrayList<String>();;

    /**
     * Number of 100 ms polls before a write or read wait gives up, about 30 seconds.
     */
    private final int CHECK_TIMOUT_THRESHOLD = 300;
    /**
     * Extra send attempts, one per second, before sendCommand reports failure.
     */
    private final int CHECK_SEND_COUNT_THRESHOLD = 5;

    /**
     * Detaches any earlier listener from bleManager and clears the driver command, then captures
     * the driver, the target address and the write UUID that every command uses.
     */
    public BatteryProfileSelectedTransferTask(TaskCompleteListener task, GennectCrossConnectionManager bleManager, BluetoothLeManager ble, List<String> exportProfileList) {
        this.task = task;
        this.bleManager = bleManager;
        
        this.ble = ble;

        this.exportProfileList = exportProfileList;

        this.bleManager.setTaskCompleteListener(null);
        this.bleManager.getDriver().setCommand("");
        connectionDriver = this.bleManager.getDriver();
        targetAddress = ble.address;
        characteristicUuidText = connectionDriver.getWriteUuid();
    }

    /**
     * Does the work on the calling thread, then posts onPostExecute to the main looper so the
     * final listener call happens on the UI thread.
     */
    public void run() {
        result = doInBackground();
        handler.post(new Runnable() {

            public void run() {
                onPostExecute(result);
            }
        });
    }

    /**
     * Each call creates its own executor; shutdown() right after submit lets the queued task
     * finish and then releases the worker thread.
     */
    public void execute() {
        ExecutorService exec = Executors.newSingleThreadExecutor();
        exec.submit(this);
        exec.shutdown();
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setTaskMode(String taskMode) {
        this.taskMode = taskMode;
    }

    /**
     * Progress goes through the same listener as completion, with URI formatted as "value/100" (-1
     * marks the start). It runs on the worker thread, so the listener cannot assume the UI thread
     * for these calls.
     */
    protected void onProgressUpdate(int progressValue) {
        if (this.task != null) {
            Map<String,Object> taskMap = new HashMap<String,Object>();
            taskMap.put("TASK_MODE", this.taskMode);
            taskMap.put("RESULT", this.status);
            taskMap.put("URI", "" + progressValue + "/100");
            taskMap.put("MESSAGE", this.message);
            taskMap.put("ERROR", this.error);
            taskMap.put("EXTRA", extraMap);
            this.task.taskCompleted(taskMap);
        }
    }

    protected String doInBackground() {
        // Any exception below turns the result into TASK_ERROR; whatever the lists hold by then is
        // still sent in onPostExecute.
        String result = "TASK_COMPLETED";
        try {
            status = "start";
            onProgressUpdate(-1);

            // プロファイル情報を取得
            String command = ":PROFILE:CHECK?" + "\r\n";
            // The reply is only logged; nothing below reads it.
            byte[] profileCheckByte = getSendResult(command);
            Log.v("HOGE", "profileCheckResultText=" + new String(profileCheckByte, "UTF-8"));

            // メモリ情報を取得
            command = ":MEM:CHECK?" + "\r\n";
            // Kept as text: for a record's group, a '1' at that group's letter index means the
            // record's whole unit range is scheduled for clearing.
            byte[] memCheckByte = getSendResult(command);
            String memCheckResultText = new String(memCheckByte, "UTF-8");
            Log.v("HOGE", "memCheckResultText=" + memCheckResultText);

            // プロファイル一覧を取得
            command = ":PROFILE:TABLE:CHECK?" + "\r\n";
            // Complete at exactly 100 bytes, one byte per profile slot.
            byte[] profileTableCheckByte = getSendResult(command);

            // チェックしながらプロファイルのリスト化とグループ別分類
            List<String> profileList = new ArrayList<String>();
            Map<String, List<String>> pMap = new HashMap<String, List<String>>();
            // Byte i describes profile number i+1.
            for (int i = 0; i < profileTableCheckByte.length; i++) {
                int bx = profileTableCheckByte[i];
                // Java bytes are signed, so adding 256 maps -128..-1 to 128..255 before converting
                // to bits.
                if (bx < 0) {
                    bx += 256;
                }
                String bxText = Integer.toBinaryString(bx);

                // パディングのためのゼロ埋め追加
                bxText = FenvaDorUtil.getRepeatText("0", 8 - bxText.length(), false) + bxText;
                // Example: byte 0x31 gives "110001", padded to "00110001", so g = 0011 = 3 and c =
                // 1; profile i+1 exists and lands in group D.
                Log.v("HOGE", "profileTableCheckResultText("+ i + ")="+ bxText);

                // 上位4ビットがグループ、最下位ビットがプロファイル有無
                int g = Integer.parseInt(bxText.substring(0, 4), 2);
                int c = Integer.parseInt(bxText.substring(7, 8), 2);
                if (c == 1) {
                    String p = String.valueOf(i + 1);
                    // プロファイルがあれば
                    profileList.add(p);

                    // グループ別プロファイルリスト抽出
                    String gt = "ABCDEFGHJLNP".substring(g, g + 1);
                    // A group's list is created on first use and put back after each add.
                    List<String> plist = pMap.get(gt);
                    if (plist == null) {
                        plist = new ArrayList<String>();
                    }
                    plist.add(p);
                    pMap.put(gt, plist);
                }
            }

            // csvデータ指定のプロファイルグループリストを作成
            List<String> groupList = new ArrayList<String>();
            // Collects the distinct group letters of the records in first-seen order; each gets
            // one unit-profile query below.
            for (int i = 0; i < exportProfileList.size(); i++) {
                String exportData = exportProfileList.get(i);
                int g = Integer.parseInt(exportData.substring(27, 31), 2);
                String gt = "ABCDEFGHJLNP".substring(g, g + 1);
                if (! groupList.contains(gt)) {
                    groupList.add(gt);
                }
            }

            // グループ情報取得
            Map<String, List<String>> mpMap = new HashMap<String, List<String>>();
            for (int j = 0; j < groupList.size(); j++) {
                String gt = groupList.get(j);

                // Asks which memory units of group gt carry profile data; the reply is complete at
                // exactly 63 bytes.
                command = ":MEM:UNIT:PROFILE:CHECK? " + gt + "\r\n";
                byte[] memUnitProfileCheckResultByte = getSendResult(command);

                StringBuilder memUnitProfileCheckResultText = new StringBuilder();
                for (int i = 0; i < memUnitProfileCheckResultByte.length; i++) {
                    int bx = memUnitProfileCheckResultByte[i];
                    if (bx < 0) {
                        bx += 256;
                    }
                    String bxText = Integer.toBinaryString(bx);
                    
                    // パディングのためのゼロ埋め追加
                    bxText = FenvaDorUtil.getRepeatText("0", 8 - bxText.length(), false) + bxText;
                    // Reversing puts the lowest bit first, so character k of the joined text is
                    // unit k+1: a first byte 0x05 becomes "10100000", marking units 1 and 3.
                    bxText = new StringBuilder(bxText).reverse().toString();
                    memUnitProfileCheckResultText.append(bxText);
                }
                Log.v("HOGE", "memUnitProfileCheckResultText(" + gt + ")=" + memUnitProfileCheckResultText);

                // ビットが立っているユニット番号を抽出
                List<String> unitProfileList = new ArrayList<String>();
                // 63 bytes give 504 unit flags; only the set ones are listed, as 1-based unit
                // numbers.
                for (int k = 0; k < memUnitProfileCheckResultText.length(); k++) {
                    if (memUnitProfileCheckResultText.charAt(k) == '1') {
                        unitProfileList.add(String.valueOf(k + 1));
                    }
                }
                mpMap.put(gt, unitProfileList);
            }

            // CSVの各プロファイルのインポート対象有無
            Map<String, byte[]> pCache = new HashMap<String, byte[]>();
            for (int i = 0; i < exportProfileList.size(); i++) {
                String exportData = exportProfileList.get(i);
                // The offsets match those used on the BINSHORT reply, so records and device
                // profiles are read the same way.
                int fileNo = Integer.parseInt(exportData.substring(1, 9), 2);
                int blockCount = Integer.parseInt(exportData.substring(9, 18), 2);
                int firstBlock = Integer.parseInt(exportData.substring(18, 27), 2);
                int g = Integer.parseInt(exportData.substring(27, 31), 2);
                int a = Integer.parseInt(exportData.substring(31, 40), 2);
                String gt = "ABCDEFGHJLNP".substring(g, g + 1);
                // unit end
                int b = firstBlock + a - blockCount;
                // 同じグループの本体側プロファイル
                List<String> plist = pMap.get(gt);
                // グループ別のメモリ情報
                List<String> mlist = mpMap.get(gt);
                
                // Units a through b are checked, with b = firstBlock + a - blockCount; for example
                // first block 10, a = 4 and block count 2 give b = 12, so units 4 to 12 are
                // checked.
                for (int j = a; j <= b; j++) {
                    // A unit with no profile data in memory, or a group with no device profile,
                    // needs no search. mlist is not null, because mpMap got an entry for every
                    // record group above.
                    if (! mlist.contains(String.valueOf(j)) || plist == null) {
                        continue;
                    }
                    // メモリ内のプロファイル情報を検索
                    for (int k = 0; k < plist.size(); k++) {
                        // 存在するグループのプロファイル
                        String pt = plist.get(k);

                        // バイナリーデータを取得
                        command = ":PROFILE:DATA:BINSHORT? " + pt + "\r\n";
                        byte[] binShortResultByte = pCache.get(command);
                        if (binShortResultByte == null) {
                            binShortResultByte = getSendResult(command);
                            pCache.put(command, binShortResultByte);
                        }
                        StringBuilder bt = new StringBuilder();
                        for (int l = 0; l < binShortResultByte.length; l++) {
                            int bx = binShortResultByte[l];
                            if (bx < 0) {
                                bx += 256;
                            }
                            // 受信した現時点のグループデータを変換
                            String bxText = Integer.toBinaryString(bx);
                            bxText = FenvaDorUtil.getRepeatText("0", 8 - bxText.length(), false) + bxText;
                            bt.append(bxText);
                        }
                        String resultText = bt.toString();
                        // The 5-byte reply gives 40 bits, read at the record offsets; c is this
                        // profile's end unit by the same formula as b.
                        int bUnitCount = Integer.parseInt(resultText.substring(9, 18), 2);
                        int bFirstBlock = Integer.parseInt(resultText.substring(18, 27), 2);
                        int bUnitMask = Integer.parseInt(resultText.substring(31, 40), 2);
                        int c = bFirstBlock + bUnitMask - bUnitCount;
                        // If unit j falls inside this device profile's range, the profile and its
                        // whole range are scheduled for clearing.
                        if (j >= bUnitMask && j <= c) {
                            if (!profileClearList.contains(pt)) {
                                profileClearList.add(pt);
                            }
                            StringBuilder clearRange = new StringBuilder();
                            clearRange.append(gt).append(",").append(bUnitMask).append(",").append(c);

                            if (!memClearRangeList.contains(clearRange.toString())) {
                                memClearRangeList.add(clearRange.toString());
                            }
                        }
                    }
                }
                
                // The group's position indexes the memory text: group C looks at character 2.
                if (memCheckResultText.charAt("ABCDEFGHJLNP".indexOf(gt)) == '1') {
                    StringBuilder clearRange = new StringBuilder();
                    clearRange.append(gt).append(",").append(a).append(",").append(b);
                    if (!memClearRangeList.contains(clearRange.toString())) {
                        memClearRangeList.add(clearRange.toString());
                    }
                }
                
                // プロファイル重複時のクリア処理
                String p = String.valueOf(fileNo);
                // A record whose file number already exists on the device replaces that profile.
                // The profile is cleared together with its current unit range, which may sit in a
                // different group, bgt, than the record's.
                if (profileList.contains(p)) {
                    if (!profileClearList.contains(p)) {
                        profileClearList.add(p);
                    }
                    // バイナリーデータを取得
                    command = ":PROFILE:DATA:BINSHORT? " + p
                            + "\r\n";
                    // Reuses the reply if the loop above already fetched this profile.
                    byte[] binShortResultByte = pCache.get(command);
                    if (binShortResultByte == null) {
                        binShortResultByte = getSendResult(command);
                        pCache.put(command, binShortResultByte);
                    }

                    // 取得データを結合
                    StringBuilder bt = new StringBuilder();
                    for (int l = 0; l < binShortResultByte.length; l++) {
                        int bx = binShortResultByte[l];
                        if (bx < 0) {
                            bx += 256;
                        }
                        // 受信した現時点のグループデータを変換
                        String bxText = Integer.toBinaryString(bx);
                        bxText = FenvaDorUtil.getRepeatText("0", 8 - bxText.length(), false) + bxText;
                        bt.append(bxText);
                    }
                    String resultText = bt.toString();

                    int bUnitCount = Integer.parseInt(resultText.substring(9, 18), 2);
                    int bFirstBlock = Integer.parseInt(resultText.substring(18, 27), 2);
                    int bg = Integer.parseInt(resultText.substring(27, 31), 2);
                    int bUnitMask = Integer.parseInt(resultText.substring(31, 40), 2);
                    String bgt = "ABCDEFGHJLNP".substring(bg, bg + 1);
                    int c = bFirstBlock + bUnitMask - bUnitCount;

                    StringBuilder clearRange = new StringBuilder();
                    clearRange.append(bgt).append(",").append(bUnitMask).append(",").append(c);

                    if (!memClearRangeList.contains(clearRange.toString())) {
                        memClearRangeList.add(clearRange.toString());
                    }

                }
            }

            // 削除範囲をグループごとにチェック
            Map<String, boolean[]> masterImportMap = new HashMap<String, boolean[]>();
            for (int i = 0; i < memClearRangeList.size(); i++) {
                String memClear = memClearRangeList.get(i);
                String[] memClears = FenvaDorUtil.getStrings(memClear, ",");

                boolean[] importFlags = masterImportMap.get(memClears[0]);
                if (importFlags == null) {
                    importFlags = new boolean[500];
                }

                String start = memClears[1];
                String end = memClears[2];
                // An entry whose start or end comes back as -1 is skipped.
                int s = FenvaDorUtil.s2i(start, -1);
                int e = FenvaDorUtil.s2i(end, -1);
                if (s == -1 || e == -1) {
                    continue;
                }
                // Marks units s..e inclusive, so "D,3,5" sets slots 2, 3 and 4; overlapping ranges
                // of one group merge in the same array.
                for (int j = s - 1; j < e; j++) {
                    // 削除指定に追加しておく
                    importFlags[j] = true;
                }
                masterImportMap.put(memClears[0], importFlags);

            }

            // 対象データ再作成
            memClearRangeList.clear();

            List<String> keyset = new ArrayList<String>(masterImportMap.keySet());;
            // Sorting the keys orders the output and the queries below by group letter.
            Collections.sort(keyset);
            for (int i = 0; i < keyset.size(); i++) {
                String k = keyset.get(i);
                boolean[] flags = masterImportMap.get(k);
                // 何ユニット目からかを検索し、開始ユニットを取得
                // 何ユニットまでかを検索し、最終ユニットを取得
                // グループごとに削除範囲リストへ登録
                for (int j = 0; j < flags.length; j++) {
                    // Example: slots 2-4 true and slot 5 false give start 3 and end 5, i.e.
                    // "k,3,5". Setting j to the false slot makes the outer increment step past it.
                    // A run that reaches slot 499 ends at 500.
                    if (flags[j]) {
                        // true区間の始まり
                        int start = j + 1;
                        int end = -1;
                        for (int e = j + 1; e < flags.length; e++) {
                            if (flags[e]) {
                            } else {
                                // true区間の終わり(false区間の始まり)
                                end = e;
                                // 次の検索はfalseの位置から続ける
                                j = e;
                                break;
                            }
                        }
                        // trueの最後まで到達
                        if (end == -1) {
                            end = flags.length;
                            j = flags.length;
                        }
                        memClearRangeList.add(k+","+(start)+","+end);
                    }
                }

            }

            // インポート許可のグループ
            for (int j = 0; j < keyset.size(); j++) {
                String gt = keyset.get(j);
                command = ":MEM:UNIT:CHECK? " + gt
                        + "\r\n";
                // The reply lists the group's occupied units in 63 bytes, with bits reversed the
                // same way, so character k is unit k+1.
                byte[] unitCheckResultByte = getSendResult(command);
                StringBuilder unitCheckResultText = new StringBuilder();
                for (int i = 0; i < unitCheckResultByte.length; i++) {
                    int bx = unitCheckResultByte[i];
                    if (bx < 0) {
                        bx += 256;
                    }
                    String bxText = Integer.toBinaryString(bx);
                    bxText = FenvaDorUtil.getRepeatText("0", 8 - bxText.length(), false) + bxText;
                    bxText = new StringBuilder(bxText).reverse().toString();
                    unitCheckResultText.append(bxText);
                }

                // 削除範囲内にデータが存在する場合、インポート対象にする
                boolean[] flags = masterImportMap.get(gt);
                boolean needUnitImport = false;
                String unitCheck = unitCheckResultText.toString();
                // Stops at the first unit that is both flagged for clearing and occupied; a group
                // whose flagged units are all empty is not added.
                for (int k = 0; k < flags.length; k++) {
                    if (!flags[k]) { // 削除しないもの
                    } else if (unitCheck.charAt(k) == '0') {
                       // 空きユニット
                    } else {
                        // インポート実行
                        needUnitImport = true;
                        break;
                    }
                }
                // グループ単位でインポートするフラグ
                if (needUnitImport) {
                    unitImportList.add(gt);
                }
            }

            // 100%
            onProgressUpdate(100);

        } catch (Exception e) {
            e.printStackTrace();
            // Keeps an earlier, more specific error text, such as a timeout message set in
            // getSendResult.
            if ("".equals(error)) {
                error = e.toString();
            }
            result = "TASK_ERROR";
        }
        return result;
    }

    /**
     * Returns the reply bytes, or null when sending fails or a wait times out, with error set. The
     * read timestamp taken before sending is the baseline: the write timestamp must move past it,
     * then the receive buffer is polled until it is complete.
     */
    private byte[] getSendResult(String command) throws Exception {
        byte[] result = null;
        // 前回のデータ受信時間を取得
        Long lastCharacteristicReadTime = ble.getLastCharacteristicReadTime(characteristicUuidText);
        // With no earlier read on record, the current time becomes the baseline.
        if (lastCharacteristicReadTime == null) {
            lastCharacteristicReadTime = System.currentTimeMillis();
        }

        // コマンド送信可否チェック
        String errorMessage = sendCommand(connectionDriver, command);
        if (errorMessage != null) {
            return result;
        }

        int cnt = 0;
        Long lastCharacteristicWriteTime = lastCharacteristicReadTime;
        message = "check write data [" + command + "] before [" + lastCharacteristicWriteTime + "] : " + cnt;
        Log.v("HOGE", message);
        // Gives up after 301 polls of 100 ms.
        while (lastCharacteristicWriteTime <= lastCharacteristicReadTime) {
            if (cnt > CHECK_TIMOUT_THRESHOLD) {
                error = "write data error";
                return result;
            }
            Thread.sleep(100);
            cnt += 1;

            lastCharacteristicWriteTime = ble.getLastCharacteristicWriteTime(characteristicUuidText);
            if (lastCharacteristicWriteTime == null) {
                // A null timestamp keeps the baseline, so the loop keeps waiting.
                lastCharacteristicWriteTime = lastCharacteristicReadTime;
            }
            message = "check write data [" + command + "] done [" + lastCharacteristicWriteTime + "] : " + cnt;
            Log.v("HOGE", message);
        }

        // 受信バッファが揃うまで待機
        byte[] buf = ble.getLastCommandResultByte();
        if (buf != null) {
            Log.v("HOGE", "buf : " + AppUtil.getDebugText(buf, " ") + " : " + new String(buf, "UTF-8"));
        }
        String beforeCharacteristicWriteTimeText = String.valueOf(lastCharacteristicWriteTime);

        cnt = 0;
        message = "check read data buffer " + command + " before [" + beforeCharacteristicWriteTimeText + "] : " + cnt;
        Log.v("HOGE", message);
        // If the buffer read before polling already passes the check, the loop is skipped and that
        // buffer is returned.
        while (! isCommandResultIsFinished(command, buf)) {
            if (cnt > CHECK_TIMOUT_THRESHOLD) {
                error = "read data buffer error";
                return result;
            }
            Thread.sleep(100);
            cnt += 1;
            buf = ble.getLastCommandResultByte();
            if (buf != null) {
                Log.v("HOGE", "buf : " + AppUtil.getDebugText(buf, " ") + " : " + new String(buf, "UTF-8"));
            }
            message = "check read data buffer " + command + " done [" + lastCharacteristicWriteTime + "] : " + cnt;
            Log.v("HOGE", message);
        }
        result = buf;

        return result;
    }

    /**
     * Completeness depends on the command: an exact byte count for binary replies (100, 63, 63,
     * 149 or 5), otherwise a trailing CRLF. A null buffer makes the String constructor throw; the
     * exception is swallowed and false is returned, so the caller keeps polling.
     */
    public boolean isCommandResultIsFinished(String command, byte[] result) {
        boolean bResult = false;
        try  {
            String text = new String(result, "UTF-8");
            // TABLE CHECKは100バイト固定
            if (":PROFILE:TABLE:CHECK?\r\n".equals(command)) {
                if (result.length == 100) {
                    bResult = true;
                }
                return bResult;
            } else if (command.startsWith(":MEM:UNIT:CHECK? ")) {
                if (result.length == 63) {
                    bResult = true;
                }
                return bResult;
            } else if (command.startsWith(":MEM:UNIT:PROFILE:CHECK? ")) {
                if (result.length == 63) {
                    bResult = true;
                }
                return bResult;
            } else if (command.startsWith(":PROFILE:DATA:BIN? ")) {
                if (result.length == 149) {
                    bResult = true;
                }
                return bResult;
            } else if (command.startsWith(":PROFILE:DATA:BINSHORT? ")) {
                if (result.length == 5) {
                    bResult = true;
                }
                return bResult;
            } else if (text.endsWith("\r\n")) {
                return true;
            }
        } catch (Exception e) {
        }
        return bResult;
    }


    /**
     * Returns null on success, or "TASK_ERROR" with error set. First retries sendData once a
     * second, then waits until the write timestamp moves past the value taken before sending.
     */
    protected String sendCommand(GennectCrossConnectionDriver connectionDriver, String command) throws Exception {

        Long lastCharacteristicWriteTime = ble.getLastCharacteristicWriteTime(characteristicUuidText);
        if (lastCharacteristicWriteTime == null) {
            lastCharacteristicWriteTime = System.currentTimeMillis();
        }

        // setTarget(true) is repeated before every send attempt.
        ble.setTarget(true);
        ble.timeOutTime = -1L;

        // 送信できない場合は1秒おきに再送する
        boolean isSended = connectionDriver.sendData(targetAddress, command, true);
        int cnt = 0;
        message = "check sending data " + command + " [" + isSended + "] : " + cnt;
        Log.v("HOGE", message);

        // Allows six retries after the first attempt, seven attempts in all.
        while (! isSended) {
            if (cnt > CHECK_SEND_COUNT_THRESHOLD) {
                error = "can not send data " + command;
                return "TASK_ERROR";
            }
            Thread.sleep(1000);
            cnt += 1;

            ble.setTarget(true);
            isSended = connectionDriver.sendData(targetAddress, command, true);

            message = "check sending data " + command + " [" + isSended + "] : " + cnt;
            Log.v("HOGE", message);
        }

        message = "check sending data " + command + " done [" + lastCharacteristicWriteTime + "] : 0";
        Log.v("HOGE", message);

        cnt = 0;
        Long lastCharacteristicWriteTime2 = lastCharacteristicWriteTime;
        // A null timestamp falls back to the baseline, so the loop continues until a newer write
        // is recorded or 301 polls pass.
        while (lastCharacteristicWriteTime2 <= lastCharacteristicWriteTime) {
            if (cnt > CHECK_TIMOUT_THRESHOLD) {
                error = "data characteristic is null";
                return "TASK_ERROR";
            }
            Thread.sleep(100);
            cnt += 1;
            lastCharacteristicWriteTime2 = ble.getLastCharacteristicWriteTime(characteristicUuidText);
            if (lastCharacteristicWriteTime2 == null) {
                lastCharacteristicWriteTime2 = lastCharacteristicWriteTime;
            }
            message = "check sending data " + command + " done [" + lastCharacteristicWriteTime2 + "] : " + cnt;
            Log.v("HOGE", message);
        }

        return null;
    }

    /**
     * Runs on the main thread. It puts the three result lists into extraMap, so the listener reads
     * them from EXTRA under $UnitImportList, $ProfileClearList and $MemClearRangeList.
     */
    protected void onPostExecute(String result) {
        if (debug > 2) {
            Log.v("HOGE", "onPostExecute(" + result + ")");
        }
        if (this.task != null) {
            extraMap.put("$UnitImportList", unitImportList);
            extraMap.put("$ProfileClearList", profileClearList);
            extraMap.put("$MemClearRangeList", memClearRangeList);

            Map<String,Object> taskMap = new HashMap<String,Object>();
            taskMap.put("TASK_MODE", taskMode);
            taskMap.put("RESULT", result);
            taskMap.put("URI", "");
            taskMap.put("MESSAGE", message);
            taskMap.put("ERROR", error);
            taskMap.put("EXTRA", extraMap);
            this.task.taskCompleted(taskMap);
        }
    }


}
