/*
 * Reads a binary reply whose length is given in its header, reusing CommandTransceiver's send and
 * read loop but replacing its end test.
 */
package com.syverel.dpm;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.fenvador.android.util.task.TaskCompleteListener;

import java.util.Map;

public class DataCommandTransceiver extends CommandTransceiver {
    private int debug = 0;

    protected int waitReadTime = 2000;

    private int dataNum = -1;

    public static final String TASK_MODE_COUNTER= "DataCommandTransceiver.TASK_MODE_COUNTER";

    public DataCommandTransceiver(TaskCompleteListener task, BluetoothSocket socket, String command) throws Exception {
        super(task, socket, command);
    }

    @Override
    protected boolean isDataEnd(byte[] buffer) {
        if( dataNum == -1 ) {
            if( buffer.length < 10 ) return false;

            int n1 = buffer[8];
            if( n1 < 0 ) n1 += 256;

            int n2 = buffer[9];
            if( n2 < 0 ) n2 += 256;

            // Bytes 8 and 9 form an unsigned big-endian count: 0x01 and 0xF4 (read as -12, then
            // +256 = 244) give 1*256+244 = 500.
            int n = n1 * 256 + n2;

            StringBuffer sb = new StringBuffer();
            for( int i=0; i<buffer.length; i++ ) {
                sb.append("[").append(buffer[i]).append("]");
            }

            if( debug > 2 ) {
                Log.v("HOGE", "b=" + sb.toString());
                Log.v("HOGE", "n=" + n1 + " + " + n2 + " = " + n);
            }

            // Adds the 10 header bytes, so a count of 500 expects 510 bytes; the listener is told
            // this once, as TASK_MODE_COUNTER, before completion.
            dataNum = n + 10;
            Map<String, Object> taskMap = getMap();
            taskMap.put("TASK_MODE", TASK_MODE_COUNTER);
            taskMap.put("EXTRA", dataNum);
            task.taskCompleted(taskMap);
        }

        // The reply ends only when the accumulated length equals dataNum exactly.
        return dataNum == buffer.length;
    }
}
