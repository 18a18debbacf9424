/*
 * Imports measurement data from a zipped byte buffer in the background and reports the new
 * database ids to a TaskCompleteListener on the main thread. execute stores the buffer and runs
 * the task on a new single-thread executor. doInBackground extracts the archive into cacheDir and
 * reads header.json. For each header entry it validates the entry, copies its folder into the
 * app's data directory and inserts a database row. Errors are gathered in errorList rather than
 * thrown, and onPostExecute hands the id list and the errors to the listener.
 */
package com.syverel.dpm.dao;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.db.AppDBConnection;
import com.syverel.dpm.db.MeasurementDataManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;

public class ImportHokTask implements Runnable {

    private final int debug = 0;
    private Context context;
    private android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
    private TaskCompleteListener taskCompleteListener;
    private Map<String, Object> extraMap = new HashMap<String, Object>();
    private String message = "";
    private List<String> errorList = new ArrayList<String>();
    private String taskMode = MY_TASK_MODE;
    private String cacheDir = "";
    /**
     * Opened in the constructor and closed in the finally of doInBackground, on every run path.
     */
    private AppDBConnection dbc;
    private byte[] buffer;

    @Override
    public void run() {
        result = doInBackground(buffer);
        handler.post(new Runnable() {
            public void run() {
                onPostExecute(result);
            }
        });
    }

    public void execute(byte[] buffers) {
        // The buffer is stored before submit so that run reads it on the worker thread.
        this.buffer = buffers;
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(this);
        executor.shutdown();
    }

    public ImportHokTask(Context context, TaskCompleteListener listener, String cacheDir) {
        this.context = context;
        this.dbc = AppDBConnection.createAppDBConnection(context);
        this.taskCompleteListener = listener;
        this.cacheDir = cacheDir;
        errorList.clear();
    }

    public void putExtraMap(String key, Object val) {
        this.extraMap.put(key, val);
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setTaskMode(String mode) {
        this.taskMode = mode;
    }

    public static final String MY_TASK_MODE = "ImportHokTask";

    protected List<String> result;

    protected List<String> doInBackground(byte[] buffer) {
        if (FenvaDorUtil.isNullOrNone(cacheDir)) {
            // A random UUID subdirectory gives each import its own extraction area, which the
            // finally deletes. A caller-supplied cacheDir must end with a separator, because
            // "header.json" is appended to it as a string.
            cacheDir = AppUtil.getAppFileDirPath(context, "SYVEREL_DPM/.share/") + UUID.randomUUID().toString() + "/";
        }
        List<String> dbIdList = new ArrayList<String>();
        try {
            final int count = AppUtil.extractZip(cacheDir, buffer);
            if (debug > 2)
                Log.v("HOGE", new File(cacheDir + "header.json").toString() + " : " + new File(cacheDir + "header.json").exists());
            // An archive that yields no extracted entries returns an empty list, and the finally
            // still runs.
            if (count < 1) return dbIdList;

            String headerJsonText = new String(FenvaDorUtil.getFileByteArray(cacheDir + "header.json"), "UTF-8");
            if (debug > 2) Log.v("HOGE", "headerJsonText=" + headerJsonText);
            List headerList = AppUtil.json2list(new JSONArray(headerJsonText));
            //データをデータベースへ格納
            for (int i = 0, len = headerList.size(); i < len; i++) {
                HashMap headerMap = (HashMap) headerList.get(i);
                String path = (String) headerMap.get("folder");
                path = MeasurementDataManager.sliceFolder(path);

                if (FenvaDorUtil.isNullOrNone(path)) {
                    if (!errorList.contains("IMPORT_ERROR_NO_FOLDER")) {
                        errorList.add("IMPORT_ERROR_NO_FOLDER");
                    }
                    continue;
                }
                Map<String, String> params = MeasurementDataManager.getMeasurementMap(headerMap);
                params.put("data_flag", AppUtil.getDataFlag(params.get("type")));
                String folder = path;
                params.put("folder", folder);
                String errMessage = AppUtil.getImportErrorMessage(dbc, message, params);
                if (!FenvaDorUtil.isNullOrNone(errMessage)) {
                    if (!errorList.contains(errMessage)) {
                        errorList.add(errMessage);
                    }
                    continue;
                }

                try {
                    // The folder comes from the archive header, so it is checked against the
                    // extraction root before use as a path. A failure here or in the copy or
                    // insert is recorded, and the loop goes on.
                    if (!isContained(new File(cacheDir), folder)) {
                        throw new IOException("Invalid folder: " + folder);
                    }
                    File tmpDir = new File(cacheDir, folder);
                    File dataDir = new File(AppUtil.getDataSavePath(context, folder));

                    if (!dataDir.exists()) dataDir.mkdirs();
                    if (debug > 2) Log.v("HOGE", "src=" + tmpDir + " : dest=" + dataDir);
                    // Files are copied before the row is inserted, with file dates kept, so if the
                    // insert then fails the copied files remain.
                    FileUtils.copyDirectory(tmpDir, dataDir, true);
                    long id = dbc.insertMeasurementData(params, true);
                    if (debug > 2) Log.v("HOGE", "id=" + id);
                    dbIdList.add(String.valueOf(id));
                } catch (Exception ex) {
                    if (!errorList.contains(ex.toString())) errorList.add(ex.toString());
                    ex.printStackTrace();
                }
            }
        } catch (Exception ex) {
            if (!errorList.contains(ex.toString())) errorList.add(ex.toString());
            ex.printStackTrace();
            return null;
        } finally {
            dbc.close();
            FileUtils.deleteQuietly(new File(cacheDir));
        }
        return dbIdList;
    }

    /**
     * Returns false if any segment split on / or \ is "..". Otherwise it requires the canonical
     * child path to start with the canonical base plus a separator. For base /c, "a/b" passes,
     * while "a/../b" fails and so does "", which resolves to /c itself.
     */
    private static boolean isContained(File base, String child) throws IOException {
        for (String part : child.split("[/\\\\]")) {
            if ("..".equals(part)) return false;
        }
        String basePath = base.getCanonicalPath();
        return new File(base, child).getCanonicalPath().startsWith(basePath + File.separator);
    }

    protected void onPostExecute(List<String> result) {
        if (debug > 2) Log.v("HOGE", "onPostExecute(" + result + ")");
        if (taskCompleteListener != null) {
            final Map map = new HashMap();
            map.put("TASK_MODE", this.taskMode);
            map.put("RESULT", result);
            // By the time this runs, doInBackground has already deleted the directory at cacheDir.
            map.put("URI", cacheDir);
            map.put("MESSAGE", message);
            map.put("ERROR", errorList);
            map.put("EXTRA", extraMap);
            taskCompleteListener.taskCompleted(map);
        }
    }
}
