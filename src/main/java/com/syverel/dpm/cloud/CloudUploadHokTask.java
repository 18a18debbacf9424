/*
 * Uploads a list of measurements to the cloud as hok exports, one request per measurement, after
 * checking whether the server copies differ from what is saved locally. execute runs run on a
 * one-off worker thread. run calls doInBackground, which calls upload, and then posts
 * onPostExecute to the main looper so the listener is called on the UI thread. upload compares
 * server and saved file maps, may post a confirmation dialog through mHandler and blocks the
 * worker until the user answers, then exports, sends and records each measurement. The uuids
 * collected in uploadUuidList reach the listener together with the result string.
 */
package com.syverel.dpm.cloud;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.R;
import com.syverel.dpm.dao.DeviceManager;
import com.syverel.dpm.dao.ExportHokTask;
import com.syverel.dpm.dao.MeasurementData;
import com.syverel.dpm.db.MeasurementDataManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CloudUploadHokTask implements Runnable {

    protected Context context;
    protected int debug = 3;
    /**
     * Handler that receives the conflict dialog; the worker polls until a button on that dialog is
     * pressed, so if the posted dialog never shows, upload never returns.
     */
    protected Handler mHandler;
    /**
     * Bound to the main looper, so onPostExecute and the listener run on the UI thread whatever
     * thread run executes on.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());
    protected String result;
    protected TaskCompleteListener taskCompleteListener;
    protected DeviceManager deviceManager;

    protected List<MeasurementData> measurementDataList;
    protected String measurementGroupId;
    protected String folder;

    /**
     * Filled by upload with the folder ids of measurements whose server file map was saved, and
     * passed to the listener as MESSAGE, including when a later measurement failed.
     */
    protected List<String> uploadUuidList = new ArrayList<String>();

    public static final String MY_TASK_MODE = "CloudUploadTask";
    /**
     * Same value as CloudUploadTask.MY_TASK_MODE, so listeners receive the same TASK_MODE from
     * both tasks.
     */
    protected String taskMode = MY_TASK_MODE;

    public CloudUploadHokTask(Context context, Handler mHandler, TaskCompleteListener taskCompleteListener, DeviceManager deviceManager, List<MeasurementData> measurementDataList, String measurementGroupId, String folder) {
        this.context = context;
        this.mHandler = mHandler;
        this.taskCompleteListener = taskCompleteListener;
        this.deviceManager = deviceManager;
        this.measurementDataList = measurementDataList;
        this.measurementGroupId = measurementGroupId;
        this.folder = folder;
    }

    @Override
    public void run() {
        // Runs on the executor thread; the result field is then read by the posted runnable on the
        // main thread.
        this.result = doInBackground();
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                onPostExecute(result);
            }
        });
    }

    public void execute() {
        // Each call makes a fresh single-thread executor; shutdown lets the submitted run finish
        // and then releases the thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(this);
        executor.shutdown();
    }

    /**
     * Asks the /files endpoint for the measurement's folder id within measurementGroupId and
     * returns the first map whose uuid and measurementGroupId both equal the queried values.
     * Returns null when CloudUtil.checkApiTask yields null or nothing matches; a missing files
     * list counts as empty.
     */
    private Map getFilesMap(MeasurementData measurementData) {
        String uuid = (String) measurementData.get("folder");
        CloudApiTask filesApiTask = CloudUtil.startApi(this.context, null, "/files", "uuid=" + uuid + "&measurementGroupId=" + measurementGroupId, null);
        Log.v("HOGE", "filesApiTask=" + filesApiTask);
        Map filesData = CloudUtil.checkApiTask(this.context, filesApiTask, false);
        Log.v("HOGE", "filesData=" + filesData);
        if (filesData == null) {
            return null;
        }

        List<Map> filesList = (List<Map>) filesData.get("files");
        if (filesList == null) {
            filesList = new ArrayList<Map>();
        }

        for (int i = 0; i < filesList.size(); i++) {
            Map filesMap = filesList.get(i);
            if (uuid.equals(filesMap.get("uuid")) && measurementGroupId.equals(filesMap.get("measurementGroupId"))) {
                return filesMap;
            }
        }

        return null;
    }

    /**
     * Reads the answer slot under the same lock the dialog listeners write it with, so the polling
     * worker sees the value set on the dialog's thread.
     */
    private static Boolean readAnswer(Boolean[] answer) {
        synchronized (answer) {
            return answer[0];
        }
    }

    /**
     * Returns the completed message after every measurement is sent, null when the user cancels
     * the conflict dialog, and the error message when the group id is empty, any hok request fails
     * or an exception is thrown.
     */
    protected String upload() {
        try {
            if (FenvaDorUtil.isNullOrNone(measurementGroupId)) {
                return this.context.getString(R.string.cloud_error_dialog_message);
            }

            // Becomes true at the first measurement whose server updatedAt is set while the
            // locally held updatedAt is missing or different, e.g. server "170" against local
            // "150", and the scan stops there. A measurement without a server updatedAt never sets
            // it.
            boolean checkFilesApi = false;
            for (int i = 0; i < measurementDataList.size(); i++) {
                MeasurementData measurementData = measurementDataList.get(i);
                Map filesMap = getFilesMap(measurementData);
                String filesUpdatedAt = null;
                if (filesMap != null && filesMap.get("updatedAt") != null) {
                    filesUpdatedAt = String.valueOf(filesMap.get("updatedAt"));
                }
                if (!FenvaDorUtil.isNullOrNone(filesUpdatedAt)) {
                    // Map CloudUtil holds for this folder and group; its updatedAt is compared as
                    // a string against the server value.
                    Map fileMap = CloudUtil.getFilesMap(this.context, (String) measurementData.get("folder"), measurementGroupId);
                    String fileUpdatedAt = null;

                    if (fileMap != null) {
                        if (fileMap.get("updatedAt") != null) {
                            fileUpdatedAt = String.valueOf(fileMap.get("updatedAt"));
                        }
                    }

                    if (!FenvaDorUtil.isNullOrNone(fileUpdatedAt)) {
                        if (!fileUpdatedAt.equals(filesUpdatedAt)) {
                            checkFilesApi = true;
                            break;
                        }
                    } else {
                        checkFilesApi = true;
                        break;
                    }
                } else {
                    checkFilesApi = false;
                }
            }

            // Single-slot answer shared with the dialog listeners: null means unanswered, true
            // upload, false cancel.
            Boolean[] upload = new Boolean[1];
            if (checkFilesApi) {
                this.mHandler.post(new Runnable() {
                    public void run() {
                        // Not cancelable, so only the OK or Cancel button ends the dialog and
                        // fills the slot the worker waits on.
                        new AlertDialog.Builder(context).setTitle(R.string.common_confirm).setMessage(R.string.cloud_upload_conflict_dialog_message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                synchronized (upload) {
                                    upload[0] = true;
                                }
                            }
                        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                synchronized (upload) {
                                    upload[0] = false;
                                }
                            }
                        }).setCancelable(false).show();
                    }
                });
            } else {
                // With no conflict the slot is filled at once and the wait loop exits on its first
                // check.
                upload[0] = true;
            }

            Log.v("HOGE", "upload previous=" + upload[0]);

            // wait until the user answers the conflict dialog
            while (readAnswer(upload) == null) {
                try {
                    // Interruptions are swallowed, so only an answer ends the wait.
                    Thread.sleep(100);
                } catch (Exception e) {
                }
            }

            Log.v("HOGE", "upload confirmed=" + upload[0]);

            if (upload[0]) {
                for (int i = 0; i < measurementDataList.size(); i++) {
                    MeasurementData measurementData = measurementDataList.get(i);

                    // Each export gets a one-element list and its own random folder, so every
                    // measurement becomes a separate hok file and request.
                    List<MeasurementData> measurementDataList1 = new ArrayList<MeasurementData>();
                    measurementDataList1.add(measurementData);

                    String createHokFolder = UUID.randomUUID().toString();
                    Log.v("HOGE", "createHokFolder=" + createHokFolder);

                    ExportHokTask exportHokTask = new ExportHokTask(this.context, null, this.deviceManager, null, createHokFolder, measurementDataList1, false, "data", "hok");
                    Log.v("HOGE", "exportHokTask=" + exportHokTask);
                    exportHokTask.execute();
                    String hokFilePath = exportHokTask.getResult();
                    Log.v("HOGE", "hokFilePath=" + hokFilePath);

                    byte[] data = FenvaDorUtil.getFileByteArray(new File(hokFilePath));

                    // Uri.encode keeps slashes literal, so a nested folder such as "a b/c" is sent
                    // as "a%20b/c".
                    String filesHokApiTaskQuery = "folder=" + Uri.encode(folder, "/");

                    Map filesHokApiTaskDataMap = new HashMap();
                    // The exported bytes travel under the $BYTE[] key of the data map given to
                    // CloudUtil.startApi.
                    filesHokApiTaskDataMap.put("$BYTE[]", data);
                    CloudApiTask filesHokApiTask = CloudUtil.startApi(this.context, null, "/files/hok/*".replace("*", measurementGroupId), filesHokApiTaskQuery, filesHokApiTaskDataMap);
                    Log.v("HOGE", "filesHokApiTask=" + filesHokApiTask);
                    Map filesHokData = CloudUtil.checkApiTask(this.context, filesHokApiTask, false);
                    Log.v("HOGE", "filesHokData=" + filesHokData);
                    // A failed request stops the loop; measurements already sent stay in
                    // uploadUuidList.
                    if (filesHokData == null) {
                        return this.context.getString(R.string.cloud_error_dialog_message);
                    }

                    // Re-reads the server map after the upload and saves it under the folder id
                    // from MeasurementDataManager.getFolder; the uuid is listed only when the
                    // server returns a match.
                    Map filesMap = getFilesMap(measurementData);
                    if (filesMap != null) {
                        String uuid = MeasurementDataManager.getFolder((String) measurementData.get("folder"));
                        CloudUtil.saveFilesMap(this.context, uuid, measurementGroupId, filesMap);

                        uploadUuidList.add(uuid);
                    }
                }

                return this.context.getString(R.string.cloud_upload_completed);
            }

            return null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached only after an exception, which is printed and reported as the error message.
        return this.context.getString(R.string.cloud_error_dialog_message);
    }

    protected String doInBackground(Void... v) {
        return upload();
    }

    /**
     * Runs on the main thread through handler; the listener gets TASK_MODE, RESULT (null after a
     * cancel) and MESSAGE holding uploadUuidList.
     */
    protected void onPostExecute(String result) {
        if (debug > 2) Log.v("HOGE", "onPostExecute(" + result + ")");

        if (taskCompleteListener != null) {
            Map messageData = new HashMap();
            messageData.put("TASK_MODE", taskMode);
            messageData.put("RESULT", result);
            messageData.put("MESSAGE", uploadUuidList);
            taskCompleteListener.taskCompleted(messageData);
        }
    }

}
