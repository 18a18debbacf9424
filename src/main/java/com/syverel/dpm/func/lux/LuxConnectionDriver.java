/*
 * Adapts the base BLE connection driver for the lux function. On a timeout it runs the base
 * handling first, then reports a TASK_MODE_BLE_TIME_OUT notice with the elapsed TIME to the
 * manager's listener. A connection timeout for a single address puts that address on the skip
 * list.
 */
package com.syverel.dpm.func.lux;

import android.util.Log;

import com.syverel.dpm.ble.BluetoothLeManager;
import com.syverel.dpm.ble.GennectCrossConnectionDriver;
import com.syverel.dpm.ble.GennectCrossConnectionManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 輝度測定機能のBLE接続ドライバ.
 */
public class LuxConnectionDriver
        extends GennectCrossConnectionDriver {
    
    /** デバッグ用 */
    private int debug = 0;
    

    /**
     * コンストラクタ.
     *
     * @param manager BLE接続マネージャ
     */
    public LuxConnectionDriver(GennectCrossConnectionManager manager) {
        super(manager);
    }
    
    
    /**
     * タイムアウトのハンドラ.
     *
     * @param missingAddressList 未接続のデバイスリスト
     * @param time  時間
     */
    @Override
    protected void timeOutHandler(List<BluetoothLeManager> missingAddressList, Long time) {
        
        if (debug > 2) Log.v("HOGE", "timeOutHandler(" + missingAddressList + ", " + time + ")");
        
        super.timeOutHandler(missingAddressList, time);
        
        // Nothing is reported when the manager has no listener. The notice carries only TASK_MODE
        // and TIME, not the missing device list.
        if (manager.getTaskCompleteListener() != null) {
            Map<String, Object> result = new HashMap<String, Object>();
            result.put("TIME", time);
            result.put("TASK_MODE", "TASK_MODE_BLE_TIME_OUT");
            manager.getTaskCompleteListener().taskCompleted(result);
        }
    }
    
    
    /**
     * 接続タイムアウトしたデバイスのアドレスをスキップ対象に設定する.
     *
     * @param address デバイスのアドレス
     */
    @Override
    public void setConectingTimeout(String address) {
        if (debug > 2) Log.v("HOGE", "setConectingTimeout(" + address + ")" + " @ " + getClass().getSimpleName());
        // The address is handed to setSkipAddressList. No base handling runs for this case.
        setSkipAddressList(address);
    }

    
} // end class LuxConnectionDriver.
