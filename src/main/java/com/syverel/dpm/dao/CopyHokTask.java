/*
 * Duplicates a list of measurement records on a background thread. For each record it copies the
 * data folder to a new folder named by a random UUID. It stamps the record with that folder and
 * the current date, then inserts it through AppDBConnection. execute submits run to a one-off
 * executor; run does the work and posts onPostExecute to the main looper. onPostExecute passes the
 * task mode, the inserted ids, the message, the error and the extras to the listener in one map.
 */
package com.syverel.dpm.dao;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.db.AppDBConnection;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;

public class CopyHokTask implements Runnable {
    public static final String MY_TASK_MODE = "CopyHokTask";

    private int debug = 0;

    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Written on the worker thread in run and read by the runnable posted to the main thread.
     */
    protected List<String> result;

    private Context context;
    private AppDBConnection dbc;
    private TaskCompleteListener taskCompleteListener;
    private List<MeasurementData> list;

    private Map<String, Object> extraMap = new HashMap<String, Object>();
    private String message = "";
    private String error = "";

    private String taskMode = MY_TASK_MODE;

    public CopyHokTask(Context c, AppDBConnection dbc,
            TaskCompleteListener tcl, List<MeasurementData> list) {

        this.context = c;
        this.dbc = dbc;
        taskCompleteListener = tcl;
        this.list = list;
    }

    @Override
    public void run() {
        result = doInBackground();
        // The callback is posted to the main looper, so the listener runs on the UI thread even
        // though doInBackground does not.
        handler.post(new Runnable() {
            @Override
            public void run() {
                onPostExecute(result);
            }
        });
    }

    public void execute() {
        // Each call creates its own single-thread executor. shutdown right after submit lets the
        // submitted task finish, then stops accepting new work.
        ExecutorService threadPool = Executors.newSingleThreadExecutor();
        threadPool.submit(this);
        threadPool.shutdown();
    }

    public void putExtraMap(String key, Object obj) {
        extraMap.put(key, obj);
    }

    public void setMessage(String message) {
        this.message = message;

    }

    public void setTaskMode(String taskMode) {
        this.taskMode = taskMode;
    }

    protected List<String> doInBackground() {
        // One timestamp is taken before the loop, so every copy in a batch gets the same date.
        Calendar now = Calendar.getInstance();
        List<String> ret = new ArrayList<String>();

        try {
            // 作成日を変更してデータをINSERTする
            for (int i = 0; i < list.size(); i++) {
                MeasurementData md = list.get(i);

                String srcFolder = (String) md.get("folder");
                File srcFile = new File(
                        AppUtil.getDataSavePath(context, srcFolder));

                String folder = UUID.randomUUID().toString();
                // The caller's MeasurementData objects are changed in place: their folder and date
                // are overwritten with the new values.
                md.put("folder", folder);
                File dstFile = new File(
                        AppUtil.getDataSavePath(context, folder));

                md.put("date", AppUtil.getDateTime(now.getTime()));

                // The folder is copied before the insert, so a failed copy throws before that
                // record reaches the database.
                FileUtils.copyDirectory(srcFile, dstFile);
                // The ids from the insert are kept as strings, in the same order as the input
                // list.
                ret.add(String.valueOf(dbc.insertMeasurementData(md))); // 追加
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Any failure yields a null result. Records already handled in earlier iterations stay
            // copied and inserted.
            return null;

        }

        return ret;
    }

    /**
     * The listener reads RESULT, which is null if the copy failed. The message, mode and extras
     * are read here, after the background work has finished.
     */
    protected void onPostExecute(List<String> list) {
        if (debug > 2) {
            Log.v("HOGE", "onPostExecute(" + list + ")");
        }

        if (taskCompleteListener != null) {
            Map map = new HashMap();
            map.put("TASK_MODE", taskMode);
            map.put("RESULT", list);
            map.put("MESSAGE", message);
            map.put("ERROR", error);
            map.put("EXTRA", extraMap);

            taskCompleteListener.taskCompleted(map);

        }

    }
}
