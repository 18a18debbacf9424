/*
 * Uploads cloud file entries in three passes, run on a one-off worker thread by execute, with the
 * result handed to the listener on the main thread. The first pass keeps entries whose download
 * time, local time and known server time disagree. The optional second pass asks the /files
 * endpoint about each candidate and marks those changed on the server since download. If any are
 * marked, a dialog posted through mHandler decides whether they are overwritten while the worker
 * waits. The last pass sends each remaining entry either as a hok export or as a plain file
 * followed by its metadata, recording sent uuids in uploadUuidList.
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
import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.R;
import com.syverel.dpm.dao.DeviceManager;
import com.syverel.dpm.dao.ExportHokTask;
import com.syverel.dpm.dao.MeasurementData;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CloudUploadTask implements Runnable {

    private Context context;
    private int debug = 3;
    private Handler mHandler;
    /**
     * Main-looper handler, so onPostExecute and the listener run on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    protected String result;
    private TaskCompleteListener taskCompleteListener;
    private DeviceManager deviceManager;

    /**
     * Each entry's optionMap links a local entry under $LOCAL_ENTRY (possibly the entry itself)
     * and holds uuid, fileName, updatedAt and optionally $DATA_FLAG; entries without a local entry
     * are ignored.
     */
    private List<KeyValueEntry> entryList;
    private String measurementGroupId;
    private String folder;
    /**
     * When false the server is not queried, so no entry counts as a conflict and no dialog is
     * shown.
     */
    private boolean checkFilesApi;

    private List<String> uploadUuidList = new ArrayList<String>();

    public static final String MY_TASK_MODE = "CloudUploadTask";
    private String taskMode = MY_TASK_MODE;

    public CloudUploadTask(Context context, Handler mHandler, TaskCompleteListener taskCompleteListener, List<KeyValueEntry> entryList, String measurementGroupId, String folder, boolean checkFilesApi) {
        this.context = context;
        this.mHandler = mHandler;
        this.taskCompleteListener = taskCompleteListener;
        this.entryList = entryList;
        this.measurementGroupId = measurementGroupId;
        this.folder = folder;
        this.checkFilesApi = checkFilesApi;
    }

    @Override
    public void run() {
        this.result = doInBackground();
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                onPostExecute(result);
            }
        });
    }

    /**
     * Each call makes its own single-thread executor; shutdown lets the submitted run finish, then
     * frees the thread.
     */
    public void execute() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(this);
        executor.shutdown();
    }

    /**
     * Returns null when at least one entry was sent, an empty string when none was (empty list,
     * nothing changed, or all skipped as conflicts), and the error message for an empty group id,
     * any failed request or an exception.
     */
    private String upload() {
        try {
            if (FenvaDorUtil.isNullOrNone(measurementGroupId)) {
                return this.context.getString(R.string.cloud_error_dialog_message);
            }

            List<KeyValueEntry> uploadList = new ArrayList<KeyValueEntry>();
            for (int i = 0; i < entryList.size(); i++) {
                KeyValueEntry entry = entryList.get(i);
                KeyValueEntry localEntry = (KeyValueEntry) entry.optionMap.get("$LOCAL_ENTRY");
                if (localEntry != null) {
                    // The (int) cast requires the timestamps to be stored as Integer before
                    // widening to long; the entry's own updatedAt is the server time known when
                    // the list was built.
                    long downloadedAt = (int) localEntry.optionMap.get("#downloadedAt");
                    long updatedAt = (int) localEntry.optionMap.get("updatedAt");
                    long filAt = (int) entry.optionMap.get("updatedAt");

                    // A locally modified file, or an entry that is its own local entry, gets
                    // updatedAt -1 so it differs from downloadedAt and is always selected.
                    if (CloudUtil.isFileUpdated(localEntry) || entry == localEntry) {
                        updatedAt = -1;
                    }

                    // Example: downloadedAt 100, updatedAt 100, filAt 100 is skipped as unchanged,
                    // while filAt 150 or a modified file (-1) selects it.
                    if (downloadedAt != updatedAt || updatedAt != filAt) {
                        uploadList.add(entry);
                    }
                }
            }

            List<String> conflictUuidList = new ArrayList<String>();
            // conflictUuidList collects uuids whose upload would overwrite a server-side change.
            // Entries are skipped unless the server returns exactly one match.
            if (checkFilesApi) {
                for (int i = 0; i < uploadList.size(); i++) {
                    KeyValueEntry entry = uploadList.get(i);
                    String uuid = (String) entry.optionMap.get("uuid");

                    // An entry dropped by the checks below stays in uploadList, so it is still
                    // uploaded, just without a conflict check.
                    CloudApiTask filesApiTask = CloudUtil.startApi(this.context, null, "/files", "uuid=" + uuid + "&measurementGroupId=" + measurementGroupId, null);
                    if (debug > 2) Log.v("HOGE", "filesApiTask=" + filesApiTask);
                    Map filesData = CloudUtil.checkApiTask(this.context, filesApiTask, false);
                    if (debug > 2) Log.v("HOGE", "filesData=" + filesData);
                    if (filesData == null) {
                        continue;
                    }

                    List<Map> filesList = (List<Map>) filesData.get("files");
                    if (filesList == null) {
                        continue;
                    }

                    if (filesList.size() != 1) {
                        continue;
                    }

                    Map filesMap = filesList.get(0);
                    // Never null here, since the first pass only adds entries that have a local
                    // entry.
                    KeyValueEntry localEntry = (KeyValueEntry) entry.optionMap.get("$LOCAL_ENTRY");

                    long downloadedAt = (int) localEntry.optionMap.get("#downloadedAt");
                    long updatedAt = (int) localEntry.optionMap.get("updatedAt");
                    // Unlike the first pass, filAt is the server's current updatedAt, and an entry
                    // that is its own local entry is not forced to -1.
                    long filAt = (int) filesMap.get("updatedAt");

                    if (CloudUtil.isFileUpdated(localEntry)) {
                        updatedAt = -1;
                    }

                    if (downloadedAt != updatedAt || updatedAt != filAt) {
                        // Example: downloaded 100, local 100, server 150 means only the server
                        // changed, a conflict; downloaded 100, local -1, server 150 means both
                        // changed, and CloudUtil.isConflict decides.
                        if (downloadedAt == updatedAt && downloadedAt != filAt) {
                            conflictUuidList.add(uuid);
                        } else if (downloadedAt == filAt && downloadedAt != updatedAt) {
                            // only the local copy changed: no conflict
                        } else if (CloudUtil.isConflict(downloadedAt, updatedAt, filAt)) {
                            conflictUuidList.add(uuid);
                        }
                    }
                }
            }

            // Answer slot shared with the dialog listeners: null unanswered, true overwrite, false
            // keep the server versions.
            Boolean[] up = new Boolean[1];
            if (conflictUuidList.size() > 0) {
                this.mHandler.post(new Runnable() {
                    public void run() {
                        // Not cancelable, so only OK or Cancel fills the slot the worker polls.
                        new AlertDialog.Builder(context).setTitle(R.string.common_confirm).setMessage(R.string.cloud_upload_conflict_dialog_message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                synchronized (up) { up[0] = true; }
                            }
                        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                synchronized (up) { up[0] = false; }
                            }
                        }).setCancelable(false).show();
                    }
                });
            } else {
                // No conflicts: filled at once so the wait loop exits immediately.
                up[0] = true;
            }

            if (debug > 2) Log.v("HOGE", "upload previous=" + up[0]);

            // wait until the user answers the conflict dialog
            while (readAnswer(up) == null) {
                // Interruptions are ignored; only an answer ends the wait.
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                }
            }

            if (debug > 2) Log.v("HOGE", "upload confirmed=" + up[0]);

            if (debug > 2) Log.v("HOGE", "upload uploadList=" + uploadList.size());

            int size = 0;

            for (int i = 0; i < uploadList.size(); i++) {
                KeyValueEntry entry = uploadList.get(i);
                if (debug > 2) Log.v("HOGE", "upload entry=" + entry);
                KeyValueEntry localEntry = (KeyValueEntry) entry.optionMap.get("$LOCAL_ENTRY");
                if (debug > 2) Log.v("HOGE", "upload localEntry=" + localEntry);
                if (localEntry != null) {
                    String uuid = (String) entry.optionMap.get("uuid");
                    // After Cancel only the conflicting entries are skipped; every other candidate
                    // is still uploaded.
                    if (!up[0] && conflictUuidList.contains(uuid)) {
                        continue;
                    }

                    String DATA_FLAG = (String) entry.optionMap.get("$DATA_FLAG");
                    // Entries flagged with $DATA_FLAG are measurements, rebuilt with
                    // CloudUtil.getMeasurementData and sent as a one-item hok export in a random
                    // folder.
                    if (!FenvaDorUtil.isNullOrNone(DATA_FLAG)) {
                        MeasurementData measurementData = CloudUtil.getMeasurementData(this.context, entry);

                        List<MeasurementData> measurementDataList = new ArrayList<MeasurementData>();
                        measurementDataList.add(measurementData);

                        String createHokFolder = UUID.randomUUID().toString();
                        if (debug > 2) Log.v("HOGE", "createHokFolder=" + createHokFolder);

                        ExportHokTask exportHokTask = new ExportHokTask(this.context, null, this.deviceManager, null, createHokFolder, measurementDataList, false, "data", "hok");
                        if (debug > 2) Log.v("HOGE", "exportHokTask=" + exportHokTask);
                        exportHokTask.execute();
                        String hokFilePath = exportHokTask.getResult();
                        if (debug > 2) Log.v("HOGE", "hokFilePath=" + hokFilePath);

                        byte[] data = FenvaDorUtil.getFileByteArray(new File(hokFilePath));

                        // Slashes stay literal, so folder "a b/c" is sent as "a%20b/c".
                        String filesHokApiTaskQuery = "folder=" + Uri.encode(folder, "/");

                        Map filesHokApiTaskDataMap = new HashMap();
                        filesHokApiTaskDataMap.put("$BYTE[]", data);
                        CloudApiTask filesHokApiTask = CloudUtil.startApi(this.context, null, "/files/hok/*".replace("*", measurementGroupId), filesHokApiTaskQuery, filesHokApiTaskDataMap);
                        if (debug > 2) Log.v("HOGE", "filesHokApiTask=" + filesHokApiTask);
                        Map filesHokData = CloudUtil.checkApiTask(this.context, filesHokApiTask, false);
                        if (debug > 2) Log.v("HOGE", "filesHokData=" + filesHokData);
                        if (filesHokData == null) {
                            return this.context.getString(R.string.cloud_error_dialog_message);
                        }
                    } else {
                        // Without a folder the file name is fully encoded, slashes included; with
                        // one, folder and name are joined and slashes kept, e.g. folder "docs" and
                        // name "my file.csv" give "path=docs/my%20file.csv".
                        String path = FenvaDorUtil.isNullOrNone(folder) ? "path=" + Uri.encode((String) entry.optionMap.get("fileName")) : "path=" + Uri.encode(folder + "/" + entry.optionMap.get("fileName"), "/");

                        // Local bytes come from the directory named in the local entry's
                        // $DATA_PATH.
                        File dataFile = new File((String) localEntry.optionMap.get("$DATA_PATH"), (String) entry.optionMap.get("fileName"));
                        if (debug > 2) Log.v("HOGE", "dataFile : " + dataFile + " : " + dataFile.lastModified());
                        byte[] data = FenvaDorUtil.getFileByteArray(dataFile);

                        Map userFileApiTaskDataMap = new HashMap();
                        userFileApiTaskDataMap.put("$BYTE[]", data);
                        CloudApiTask uploadApiTask = CloudUtil.startApi(this.context, null, "/user_files/*/body".replace("*", this.measurementGroupId), path, userFileApiTaskDataMap);
                        if (debug > 2) Log.v("HOGE", "uploadApiTask=" + uploadApiTask);
                        Map uploadData = CloudUtil.checkApiTask(this.context, uploadApiTask, false);
                        if (debug > 2) Log.v("HOGE", "uploadData=" + uploadData);
                        if (uploadData == null) {
                            return this.context.getString(R.string.cloud_error_dialog_message);
                        }

                        // After the body is stored, a second request posts the local uuid, title
                        // and tags to /files; if either request fails, the whole task ends with
                        // the error message.
                        Map fileApiTaskDataMap = new HashMap();
                        fileApiTaskDataMap.put("uuid", localEntry.optionMap.get("uuid"));
                        fileApiTaskDataMap.put("title", localEntry.optionMap.get("title"));
                        fileApiTaskDataMap.put("tags", localEntry.optionMap.get("tags"));
                        if (debug > 2) Log.v("HOGE", "postMap=" + fileApiTaskDataMap);
                        CloudApiTask fileApiTask = CloudUtil.startApi(this.context, null, "/files", null, fileApiTaskDataMap);
                        if (debug > 2) Log.v("HOGE", "fileApiTask=" + fileApiTask);
                        Map fileData = CloudUtil.checkApiTask(this.context, fileApiTask, false);
                        if (debug > 2) Log.v("HOGE", "fileData=" + fileData);
                        if (fileData == null) {
                            return this.context.getString(R.string.cloud_error_dialog_message);
                        }
                    }

                    // Counted only after every request for this entry succeeded; size decides
                    // between null and the empty string.
                    uploadUuidList.add(uuid);

                    size++;
                }
            }

            // An empty string tells the listener nothing was uploaded, unlike null for success.
            if (size == 0) {
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Entries sent before the exception remain in uploadUuidList.
            return this.context.getString(R.string.cloud_error_dialog_message);
        }

        return null;
    }

    /**
     * Synchronized read pairs with the listeners' synchronized writes so the worker sees the
     * answer set on the dialog thread.
     */
    private static Boolean readAnswer(Boolean[] answer) {
        synchronized (answer) {
            return answer[0];
        }
    }

    protected String doInBackground(Void... v) {
        return upload();
    }

    /**
     * Main-thread delivery of TASK_MODE, RESULT and the sent uuids as MESSAGE; nothing is sent
     * without a listener.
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
