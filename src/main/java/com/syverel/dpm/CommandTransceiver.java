/*
 * Sends one text command over a connected Bluetooth socket on its own thread, gathers the reply
 * until an end test passes, and reports the outcome to a TaskCompleteListener as a map. The
 * constructor splits the command string into the part to send and a remainder that goes back with
 * every report, and fixes the bytes to write. run() writes them, polls the input stream, appends
 * each read to one buffer and asks isDataEnd, which subclasses can override, whether the reply is
 * complete. Finished, canceled, timed-out and failed runs are reported through getMap() plus
 * taskCompleted, and interrupt() sets the canceled flag that the polling loop checks.
 */
package com.syverel.dpm;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.fenvador.android.util.task.TaskCompleteListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class CommandTransceiver extends Thread {
    private int debug = 0;

    /**
     * Receives every report map; taskCompleted is called from run(), so it runs on this thread
     * when the transceiver is started with start().
     */
    protected TaskCompleteListener task;

    private final OutputStream mmOutStream;
    private final InputStream mmInStream;

    protected final String sendCommand;
    /**
     * Sent back to the listener as URI in each report; it keeps the text up to and including '|'
     * plus whatever follows the first ','.
     */
    protected final String nextCommand;
    private final byte[] sendData;

    /**
     * Milliseconds slept between empty polls of the input stream; with the 5000-poll limit in
     * run(), the silence timeout is 5000 × waitReadTime ms.
     */
    protected int waitReadTime = 1;

    /**
     * Appended to the command in the constructor, and looked for at the end of the reply by
     * isDataEnd.
     */
    protected String terminationCode = "\r\n";

    /**
     * Set only by interrupt(); run() checks it while polling and after the read loop to choose the
     * canceled report.
     */
    private boolean canceled = false;
    public boolean isRunning = false;

    public static final String EXTRA_BUFFER = "EXTRA_BUFFER";

    public static final String TASK_MODE_WRITE = "CommandTransceiver.TASK_MODE_WRITE";
    public static final String TASK_MODE_FINISHED = "CommandTransceiver.TASK_MODE_FINISH";
    public static final String TASK_MODE_CANCELED = "CommandTransceiver.TASK_MODE_CANCELED";
    public static final String TASK_MODE_TRANSCIEVER_EXCEPTION = "CommandTransceiver.TASK_MODE_TRANSCIEVER_EXCEPTION";
    public static final String TASK_MODE_TRANSCIEVER_TIMEOUT = "CommandTransceiver.TASK_MODE_TRANSCIEVER_TIMEOUT";

    public static final String EXTRA_TIME = "EXTRA_TIME";

    public CommandTransceiver(TaskCompleteListener task, BluetoothSocket socket, String command) throws Exception {
        this.task = task;

        mmOutStream = socket.getOutputStream();
        mmInStream = socket.getInputStream();

        // A null command writes nothing, so run() only listens for a reply, and reports carry a
        // null MESSAGE.
        if( command == null ) {
            this.sendCommand = command;
            this.nextCommand = "";
            this.sendData = null;
        } else {
            int urlPos;
            // Example: "A|B,C" gives sendPos 1 and urlPos 3, so sendCommand is "B" and nextCommand
            // is "A|C"; "B,C" gives "B" and "C"; "A|B" gives "B" and "A|".
            int sendPos = command.indexOf("|");
            if( sendPos == -1) {
                urlPos = command.indexOf(",");
                if( urlPos == -1 ) {
                    this.sendCommand = command;
                    this.nextCommand = "";
                } else {
                    this.sendCommand = command.substring(0, urlPos);
                    this.nextCommand = command.substring(urlPos + 1);
                }
            } else {
                urlPos = command.indexOf(",");
                if( urlPos == -1 ) {
                    this.sendCommand = command.substring(sendPos + 1);
                    this.nextCommand = command.substring(0, sendPos + 1);
                } else {
                    this.sendCommand = command.substring(sendPos + 1, urlPos);
                    this.nextCommand = command.substring(0, sendPos + 1) + command.substring(urlPos + 1);
                }
            }

            // The bytes are built with the terminator in effect at this point, the default "\r\n",
            // because setTerminationCode can only be called after construction.
            this.sendData = (sendCommand + terminationCode).getBytes("UTF-8");
        }
    }

    /**
     * Changes only what isDataEnd looks for; sendData already holds the command with the
     * terminator set at construction.
     */
    public void setTerminationCode(String terminationCode) {
        this.terminationCode = terminationCode;
    }

    /**
     * Decodes the whole reply so far with the platform default charset on every call, so a
     * terminator split across two reads is still found once its second part arrives.
     */
    protected boolean isDataEnd(byte[] buffer) {
        String data = new String(buffer);
        return data.endsWith(terminationCode);
    }

    @Override
    public void run() {
        // Every report's EXTRA_TIME is the elapsed milliseconds from this start time.
        long useTime = System.currentTimeMillis();
        this.isRunning = true;

        // Holds every byte read across iterations, so isDataEnd and the reports see the whole
        // reply and not just the last chunk.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        byte[] buffer = new byte[1024]; // buffer store for the stream
        int bytes; // bytes returned from read()


        try {
            if( debug > 2 ) Log.v("HOGE", "[" + sendCommand + "]data writing");
            if( sendData != null ) {
                mmOutStream.write(sendData);
            }
            if( debug > 2 ) Log.v("HOGE", "[" + sendCommand + "]data writing done");

            boolean isEnd = false;
            do {
                if( debug > 2 ) Log.v("HOGE", "[" + sendCommand + "]data reading");
                // current counts consecutive empty polls of waitReadTime ms each; after 5000 of
                // them, about five seconds at 1 ms, the reply is treated as timed out.
                int current = 0;
                int available = mmInStream.available();
                // current is reset on each outer iteration, so the timeout measures silence since
                // the last read rather than total time.
                while (available <= 0) {
                    Thread.sleep(waitReadTime);

                    // A cancel only leaves this inner loop; the check after it then leaves the
                    // read loop.
                    if( canceled ) break;

                    current++;

                    available = mmInStream.available();
                    if( debug > 2 && current % 1000 == 0 ) {
                        Log.v("HOGE", "time out check(" + current + ")");
                    }

                    if( current < 5000 ) continue;

                    if( debug > 2 ) Log.v("HOGE", "[" + sendCommand + "]data time out : result = " + bos.toString());

                    // Marks the run canceled and interrupts the thread, but the return below means
                    // the listener receives only the timeout report.
                    interrupt();

                    Map<String, Object> taskMap = getMap();
                    taskMap.put("TASK_MODE", TASK_MODE_TRANSCIEVER_TIMEOUT);
                    // On timeout the bytes already read are not decoded; they are passed only as
                    // EXTRA_BUFFER.
                    taskMap.put("RESULT", "");
                    taskMap.put("EXTRA_BUFFER", bos.toByteArray());
                    taskMap.put("EXTRA_TIME", new Long(System.currentTimeMillis() - useTime));
                    task.taskCompleted(taskMap);

                    this.isRunning = false;
                    return;
                }

                
                if( debug > 2 ) Log.v("HOGE", "[" + sendCommand + "]data reading : available = " + available + " : " + canceled);

                if( canceled ) break;

                // May return fewer bytes than available and at most 1024; the loop keeps reading
                // until the end test passes.
                bytes = mmInStream.read(buffer);
                if( debug > 2 ) Log.v("HOGE", "[" + sendCommand + "]data reading done : len = " + bytes);

                bos.write(buffer, 0, bytes);

                // A terminator alone is not enough: the stream must also be empty now and again
                // after 100 ms, otherwise the loop reads on, so a reply whose chunk happens to end
                // in the terminator is not cut short.
                if( isDataEnd(bos.toByteArray()) ) {
                    available = mmInStream.available();
                    if( available == 0 ) {
                        Thread.sleep(100);
                        available = mmInStream.available();
                        if( available == 0 ) {
                            isEnd = true;
                        } else {
                            if( debug > 2 ) {
                                Log.v("HOGE", "Data is end but not all in (" + available + ") after 100m");
                            }
                        }
                    } else {
                        if( debug > 2 ) {
                            Log.v("HOGE", "Data is end but not all in (" + available + ")");
                        }
                    }
                }
            } while( !isEnd );

            // Canceled is tested first, so a cancel that lands after the last read still produces
            // CANCELED rather than FINISHED.
            if( canceled ) {
                Map<String, Object> taskMap = getMap();
                taskMap.put("TASK_MODE", TASK_MODE_CANCELED);
                taskMap.put("RESULT", new String(bos.toByteArray()));
                taskMap.put("EXTRA_BUFFER", bos.toByteArray());
                taskMap.put("EXTRA_TIME", new Long(System.currentTimeMillis() - useTime));
                task.taskCompleted(taskMap);
            } else if( isEnd ) {
                Map<String, Object> taskMap = getMap();
                taskMap.put("TASK_MODE", TASK_MODE_FINISHED);
                taskMap.put("RESULT", new String(bos.toByteArray()));
                taskMap.put("EXTRA_BUFFER", bos.toByteArray());
                taskMap.put("EXTRA_TIME", new Long(System.currentTimeMillis() - useTime));
                task.taskCompleted(taskMap);
            }
        } catch (Exception e) {
            if( debug > 0 ) {
                e.printStackTrace();
            }

            // An interrupt() during Thread.sleep arrives here as InterruptedException with
            // canceled already set, so it is reported as canceled with an empty RESULT.
            if( canceled ) {
                Map<String, Object> taskMap = getMap();
                taskMap.put("TASK_MODE", TASK_MODE_CANCELED);
                taskMap.put("RESULT", "");
                taskMap.put("EXTRA_BUFFER", bos.toByteArray());
                taskMap.put("EXTRA_TIME", new Long(System.currentTimeMillis() - useTime));
                task.taskCompleted(taskMap);
            } else {
                Map<String, Object> taskMap = getMap();
                taskMap.put("TASK_MODE", TASK_MODE_TRANSCIEVER_EXCEPTION);
                // Besides MESSAGE and URI, this report carries only ERROR and EXTRA_TIME; bytes
                // read so far are not included.
                taskMap.put("ERROR", e.toString());
                taskMap.put("EXTRA_TIME", new Long(System.currentTimeMillis() - useTime));
                task.taskCompleted(taskMap);
            }
        }

        this.isRunning = false;
    }

    /**
     * Base of every report: MESSAGE is the sent command and URI the remainder split off in the
     * constructor; callers add TASK_MODE and the rest.
     */
    protected Map<String, Object> getMap() {
        Map<String, Object> taskMap = new HashMap<String, Object>();
        taskMap.put("MESSAGE", sendCommand);
        taskMap.put("URI", nextCommand);
        return taskMap;
    }

    /* Marks the transfer as canceled before interrupting the thread */
    @Override
    public void interrupt() {
        // The flag must be set before super.interrupt(), because the interrupt can end a sleep in
        // run() with InterruptedException, and the catch reports CANCELED only if canceled is
        // already true.
        this.canceled = true;

        super.interrupt();
    }
}
