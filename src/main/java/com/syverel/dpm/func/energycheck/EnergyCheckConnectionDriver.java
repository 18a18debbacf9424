/*
 * Connects energy-check meters over BLE and turns their command replies into task-level responses.
 * A parallel send stores the command, clears the manager's target addresses, resets its reaction
 * count and arms a reaction-count timeout. A sequential send is left to the base driver.
 * setResultMap collects each targeted device's last result and picks a task mode from the reply
 * command. It then reports through the manager or its task-complete listener. A timeout reports a
 * timeout mode, and a device that times out while connecting is added to the skip list.
 */
package com.syverel.dpm.func.energycheck;

import android.util.Log;

import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.syverel.dpm.ble.BluetoothLeManager;
import com.syverel.dpm.ble.GennectCrossConnectionDriver;
import com.syverel.dpm.ble.GennectCrossConnectionManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 電力チェック接続ドライバ
 */
public class EnergyCheckConnectionDriver extends GennectCrossConnectionDriver {

    /**
     * Verbosity for Log.v: above 2 both setResultMap and setConectingTimeout log, above 1
     * sendAfterHandler logs.
     */
    private int debug = 3;

    public EnergyCheckConnectionDriver(GennectCrossConnectionManager gennectCrossConnectionManager) {
        super(gennectCrossConnectionManager);
    }

    @Override
    public void sendCommand(String command, boolean parallel) {

        // The parallel path does not call the base sendCommand. It only prepares shared manager
        // state and arms the timeout.
        if (parallel) {

            // コマンドの保存
            setCommand(command);

            // コマンド送信対象アドレスを初期化
            manager.clearCommandTargetAddress();

            // リアクションカウントを0にして、セットタイムアウト条件を発行
            manager.reactionCount = 0;
            // The count is reset before the timeout is armed, so replies to an earlier command are
            // not counted toward this one.
            setTimeoutReactionCount(command, false);

        } else {
            super.sendCommand(command, parallel);
        }
    }

    @Override
    protected String setResultMap(List<BluetoothLeManager> targetManagers, Long time) {

        if (debug > 2) {
            Log.v("HOGE", "setResultMap(" + targetManagers + ") @ " + this.getClass().getSimpleName());
        }

        // コマンド種類
        String taskMode = null;

        // 結果データを保存するマップを作成
        Map<String, Object> resultMap = new HashMap<>();

        String command = "";

        // リザルト格納データの作成
        BluetoothLeManager bluetoothLeManager;
        // After the loop, command holds the value of the last target with a non-null entry. A
        // target with no entry is still stored under its managementKey, with a null value.
        for (int i = 0; i < manager.getCommandTargetAddressSize(); i++) {
            String address = manager.getCommandTargetAddress(i);

            // 送信対象機器から最後のコマンド結果を取得する
            bluetoothLeManager = manager.getBluetoothLeManager(address);
            if (bluetoothLeManager != null && bluetoothLeManager.isTarget()) {
                KeyValueEntry event = bluetoothLeManager.getLastCommandResultEntry();
                if (event != null) {
                    command = event.value;
                }
                resultMap.put(bluetoothLeManager.managementKey, event);
            }
        }

        // リザルトデータに、日時のデータを追加
        resultMap.put("TIME", time);

        // 実行コマンドがBLEデータ受信か否か
        if (":BLE:QMEAS?\r\n".equals(command)) {

            // BLE data replies go to manager.taskCompleted, and only while the manager is not
            // holding. taskMode stays null, so this path ends by returning null.
            if (!manager.isHolding) {
                manager.taskCompleted("TASK_MODE_BLE_DATA_RECEIVED", resultMap);
            }

        } else if (FenvaDorUtil.isNullOrNone(command)) {

            // An empty reply command notifies no one.
            return null;

        } else if (command.equals(":FUNC A\r\n")) {
            taskMode = ":FUNC A\r\n";
        } else if (command.equals(":FUNC CMP\r\n")) {
            taskMode = ":FUNC CMP\r\n";
        } else if (command.equals(":MEAS:HOLD ON\r\n")) {
            taskMode = ":MEAS:HOLD ON\r\n";
        } else if (command.equals(":MEAS:HOLD OFF\r\n")) {
            taskMode = ":MEAS:HOLD OFF\r\n";
        } else if (command.equals(":MEAS:HOLD?\r\n")) {
            taskMode = ":MEAS:HOLD?\r\n";
        } else if (command.equals(":MEAS:ENERGY START\r\n")) {
            taskMode = ":MEAS:ENERGY START\r\n";
        } else if (command.equals(":MEAS:ENERGY STOP\r\n")) {
            taskMode = ":MEAS:ENERGY STOP\r\n";
        } else if (command.equals(":MEAS:ENERGY:TIME?\r\n")) {
            taskMode = ":MEAS:ENERGY:TIME?\r\n";
        } else if (command.startsWith(":SET:METER:PARAM? ")) {
            // Commands that carry arguments are matched by prefix, and the prefix becomes the
            // mode. For example, ":SET:METER:NUMBER 5\r\n" yields ":SET:METER:NUMBER ".
            taskMode = ":SET:METER:PARAM? ";
        } else if (command.startsWith(":SET:METER:PARAM ")) {
            taskMode = ":SET:METER:PARAM ";
        } else if (command.equals(":SET:METER:NUMBER?\r\n")) {
            taskMode = ":SET:METER:NUMBER?\r\n";
        } else if (command.startsWith(":SET:METER:NUMBER ")) {
            taskMode = ":SET:METER:NUMBER ";
        } else if (command.equals(":REMOTE:TOUDEN START\r\n")) {
            taskMode = ":REMOTE:TOUDEN START\r\n";
        } else if (command.equals(":REMOTE:TOUDEN STOP\r\n")) {
            taskMode = ":REMOTE:TOUDEN STOP\r\n";
        } else if (command.equals(":BLE:QMEAS? 2\r\n")) {
            taskMode = ":BLE:QMEAS? 2\r\n";
        } else if (command.startsWith(":SET:METER:EXPMULT ")) {
            taskMode = ":SET:METER:EXPMULT ";
        }

        // A recognised mode is returned only when a listener exists. Without a listener, the
        // method returns null even for a known command.
        if (taskMode != null && manager.getTaskCompleteListener() != null) {
            // タスクレベルのレスポンスデータを作成
            Map<String, Object> responseMap = new HashMap<>();
            responseMap.put("TASK_MODE", taskMode);
            responseMap.put("RESULT", resultMap);
            manager.getTaskCompleteListener().taskCompleted(responseMap);
            return taskMode;
        }

        return null;
    }

    @Override
    protected void sendAfterHandler(List<BluetoothLeManager> targetManagers, String command) {

        if (debug > 1) {
            Log.v("HOGE", "sendAfterHandler(" + targetManagers + ", " + command + ")");
        }

        // Only the commands listed here trigger sendHandler again. The two PARAM entries compare
        // against the bare prefix form, so a full command string with arguments does not match
        // them.
        if (":MEAS:HOLD OFF\r\n".equals(command)) {

            sendHandler(targetManagers);

        } else if (":MEAS:HOLD ON\r\n".equals(command)) {

            sendHandler(targetManagers);

        } else if (":MEAS:HOLD?\r\n".equals(command)) {

            sendHandler(targetManagers);

        } else if (":SET:METER:PARAM? ".equals(command)) {

            sendHandler(targetManagers);

        } else if (":SET:METER:NUMBER?\r\n".equals(command)) {

            sendHandler(targetManagers);

        } else if (":SET:METER:PARAM ".equals(command)) {

            sendHandler(targetManagers);

        } else if (":REMOTE:TOUDEN START\r\n".equals(command)) {

            sendHandler(targetManagers);

        }
    }

    @Override
    protected void timeOutHandler(List<BluetoothLeManager> targetManagers, Long time) {

        // The base timeout handling runs first. The listener then gets a timeout mode with the
        // time and no RESULT map.
        super.timeOutHandler(targetManagers, time);

        if (manager.getTaskCompleteListener() != null) {
            // タスクレベルのレスポンスデータを作成
            Map<String, Object> responseMap = new HashMap<>();
            responseMap.put("TASK_MODE", "TASK_MODE_BLE_TIME_OUT");
            responseMap.put("TIME", time);
            manager.getTaskCompleteListener().taskCompleted(responseMap);
        }
    }

    /**
     * Only records the address as skipped and does not call the base implementation.
     */
    @Override
    public void setConectingTimeout(String address) {

        if (debug > 2) {
            Log.v("HOGE", "setConectingTimeout(" + address + ") @ " + this.getClass().getSimpleName());
        }

        // タイムアウトした機器のアドレスをスキップ対象に追加
        setSkipAddressList(address);
    }

}
