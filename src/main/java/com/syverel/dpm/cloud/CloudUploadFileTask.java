/*
 * Runs an upload step off the main thread and reports its message back on the main thread. execute
 * hands this Runnable to a new single-thread executor. run calls doInBackground, which calls
 * upload, then posts onPostExecute to the main looper. onPostExecute passes the listener a map
 * with TASK_MODE "CloudUploadTask" and RESULT holding the message.
 */
package com.syverel.dpm.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.R;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CloudUploadFileTask implements Runnable {
    public static final String MY_TASK_MODE = "CloudUploadTask";

    private int debug = 3;
    /**
     * Bound to the main looper, so the listener is always called on the UI thread whatever thread
     * run executes on.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    protected String result;

    private DocumentFile documentFile;
    private String measurementGroupId;
    private String folder;

    private String taskMode = MY_TASK_MODE;

    Context context;
    private Handler mHandler;
    private TaskCompleteListener taskCompleteListener;

    public CloudUploadFileTask(Context context, Handler mHandler, TaskCompleteListener taskCompleteListener,
            DocumentFile documentFile, String measurementGroupId, String folder) {
        this.context = context;
        this.mHandler = mHandler;
        this.taskCompleteListener = taskCompleteListener;

        this.documentFile = documentFile;
        this.measurementGroupId = measurementGroupId;
        this.folder = folder;
    }

    @Override
    public void run() {
        result = doInBackground();

        handler.post(new Runnable() {
            @Override
            public void run() {
                onPostExecute(result);
            }
        });
    }

    public void execute() {

        // shutdown right after submit lets the submitted task finish and then ends the worker
        // thread; every execute call creates a new executor.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(this);
        executor.shutdown();
    }

    private String upload() {
        try {
            if (FenvaDorUtil.isNullOrNone(measurementGroupId)) {
                return context.getString(R.string.cloud_error_dialog_message);
            }

            // A one-element array is a Boolean slot that other holders of the same array can
            // write, as the conflict dialog's button listeners do; null means no answer yet.
            final Boolean[] confirmed = { null };

            confirmed[0] = true;

            Log.v("HOGE", "upload previous=" + confirmed[0]);
            // Polls every 100 ms while the slot is null and ignores interruptions; because the
            // slot is set to true just above, the loop exits at once.
            while (confirmed[0] == null) {
                try {
                    Thread.sleep(100L);
                } catch (Exception ex) {

                }
            }

            Log.v("HOGE", "upload confirmed=" + confirmed[0]);
            // true returns the completed message; false returns null, which reaches the listener
            // as a null RESULT.
            if (confirmed[0] == true) {

                return context.getString(R.string.cloud_upload_completed);
            } else {
                return null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();

            return context.getString(R.string.cloud_error_dialog_message);
        }
    }

    protected String doInBackground(Void... arg0) {
        String result = null;

        result = upload();

        return result;
    }

    protected void onPostExecute(String result) {
        if (debug > 2)
            Log.v("HOGE", "onPostExecute(" + result + ")");

        if (this.taskCompleteListener != null) {
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("TASK_MODE", taskMode);
            data.put("RESULT", result);

            this.taskCompleteListener.taskCompleted(data);
        }
    }
}
