/*
 * Downloads the selected cloud entries into a local folder on a background thread and reports the
 * outcome to a listener on the main thread. execute() runs run() on a single-thread executor;
 * run() calls doInBackground(), which calls download(), and then posts onPostExecute() to the main
 * looper. download() sorts the entries by comparing the local downloaded and updated timestamps
 * with the remote one, and asks the user through a dialog posted to mHandler when conflicts exist.
 * It then asks the server to prepare a "hok" package and a "zip" package and polls until both are
 * ready. Each package is fetched and extracted to a temporary folder, then copied into
 * downloadPath along with per-entry metadata, and any new tags are merged into the app's tag list.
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
import com.fenvador.android.util.task.DownloadTask;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;
import com.syverel.dpm.db.MeasurementDataManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;

public class CloudDownloadTask implements Runnable {
    /**
     * Verbosity switch: every Log.v call below is guarded by debug > 2, so the value 3 enables all
     * of them.
     */
    private int debug = 3;

    /**
     * Upper bound on polling rounds for package readiness; each round sleeps 1000 ms first, so the
     * wait gives up after about 30 seconds.
     */
    private final int MAX_DOWNLOAD_CHECK_COUNT = 30;

    /**
     * Put under "TASK_MODE" in the completion map so the listener can tell which task finished.
     */
    public static final String MY_TASK_MODE = "CloudDownloadTask";
    private String taskMode = MY_TASK_MODE;
    /**
     * Candidate entries; download() reads "$STATE", "$LOCAL_ENTRY", "$DATA_FLAG", "uuid",
     * "updatedAt" and "fileName" from each entry's optionMap and writes back "tags",
     * "#downloadedAt" and "#fileLastmodified".
     */
    private List<KeyValueEntry> selecctedList;
    private String measurementGroupId;
    private String folder;
    private Context context;
    /**
     * Used only to post the conflict dialog; it must run on a looper thread that can show UI,
     * because the download thread blocks until the dialog is answered.
     */
    private Handler mHandler;
    private TaskCompleteListener taskCompleteListener;

    private String downloadPath;
    /**
     * When false, conflicts never prompt the user and every changed entry is downloaded.
     */
    private boolean checkUpdatedAt;

    //--------------------------------------------

    public CloudDownloadTask(Context context, Handler mHandler, TaskCompleteListener taskCompleteListener, List<KeyValueEntry> selecctedList, String measurementGroupId, String folder, boolean checkUpdatedAt) {
        this.context = context;
        this.mHandler = mHandler;
        this.taskCompleteListener = taskCompleteListener;
        this.selecctedList = selecctedList;
        this.measurementGroupId = measurementGroupId;
        this.folder = folder;
        this.checkUpdatedAt = checkUpdatedAt;

        // Computed once here; download() returns the error message immediately when this path is
        // null or none.
        downloadPath = CloudUtil.getUserCloudDataPath(context, measurementGroupId, folder);
    }

    //--------------------------------------------

    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Written by the executor thread and read inside the runnable posted to the main looper.
     */
    protected String result;

    @Override
    public void run() {
        // The whole download runs synchronously on the executor thread; only the listener callback
        // is moved to the main thread.
        result = doInBackground();
        handler.post(new Runnable() {
            public void run() {
                onPostExecute(result);
            }
        });
    }

    //--------------------------------------------

    public void execute() {
        // A new executor is created on each call. shutdown() only refuses new work, so the
        // submitted task still runs to completion and the thread then ends.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(this);
        executor.shutdown();
    }

    //--------------------------------------------

    private String download() {
        // locals
        List<KeyValueEntry> crossSupportedList;
        // Entries that need no cross-supported handling; they go into the "zip" request.
        List<KeyValueEntry> otherList;
        // Entries whose local copy differs from what was last downloaded; they are skipped when
        // the user cancels the dialog.
        List<KeyValueEntry> conflictList;
        boolean conflictFound;
        // One-element array so the anonymous click listeners can store the answer the polling loop
        // reads; null means not yet answered, true means download everything, false means skip
        // conflicts.
        final Boolean[] downloadConfirmed;

        try {
            // A missing group id or target path aborts before any network call.
            if (FenvaDorUtil.isNullOrNone(measurementGroupId)) {
                return context.getString(R.string.cloud_error_dialog_message);
            }
            if (FenvaDorUtil.isNullOrNone(downloadPath)) {
                return context.getString(R.string.cloud_error_dialog_message);
            }

            // find entries to download
            {
                crossSupportedList = new ArrayList<>();
                otherList = new ArrayList<>();
                conflictList = new ArrayList<>();
                conflictFound = false;

                // Classifies each selected entry into the cross-supported ("hok") or the other
                // ("zip") list, and also records conflicts.
                for (int i = 0; i < selecctedList.size(); i++) {
                    KeyValueEntry entry = selecctedList.get(i);
                    String state = (String) entry.optionMap.get("$STATE");
                    // Any state other than "local_only", including a missing state, makes the
                    // entry a download candidate.
                    boolean down = "local_only".equals(state) ? false : true;
                    if (!down) {
                        continue;
                    }

                    // With no local copy there is nothing to conflict with, so the entry is always
                    // queued.
                    KeyValueEntry localEntry = (KeyValueEntry) entry.optionMap.get("$LOCAL_ENTRY");
                    if (localEntry == null) {
                        if (CloudUtil.isCrossSupported(entry, false)) {
                            crossSupportedList.add(entry);
                            continue;
                        }
                        otherList.add(entry);
                        continue;
                    }

                    // Falls back to updatedAt when "#downloadedAt" was never recorded. Values are
                    // unboxed as Integer, so a missing or non-Integer value throws, and the outer
                    // catch turns that into the error message.
                    long localDownloadedAt = localEntry.optionMap.get("#downloadedAt") == null ? (int) localEntry.optionMap.get("updatedAt") : (int) localEntry.optionMap.get("#downloadedAt");
                    long localUpdatedAt = (int) localEntry.optionMap.get("updatedAt");
                    long remoteUpdatedAt = (int) entry.optionMap.get("updatedAt");

                    // A local file change forces localUpdatedAt to -1 so it cannot equal the other
                    // timestamps. For example, 100/100/100 with edited files becomes 100/-1/100
                    // and then matches the "local updated" branch.
                    if (CloudUtil.isFileUpdated(localEntry)) {
                        localUpdatedAt = -1;
                    }

                    // Downloaded, local and remote timestamps all agree, so the entry is skipped
                    // and not counted.
                    if ((localDownloadedAt == localUpdatedAt) && (localUpdatedAt == remoteUpdatedAt)) {
                        // all same
                        continue;
                    }

                    boolean conf = false;

                    // Cloud unchanged since the last download but local edited, e.g.
                    // downloaded=100, local=120, remote=100; the entry is still queued
                    // (overwriting local edits) but flagged as a conflict.
                    if (localDownloadedAt == remoteUpdatedAt && (localDownloadedAt != localUpdatedAt)) {
                        // local updated
                        conf = true;
                        conflictList.add(entry);
                        if (CloudUtil.isCrossSupported(entry, false)) {
                            crossSupportedList.add(entry);
                        } else {
                            otherList.add(entry);
                        }

                    } else if (localDownloadedAt == localUpdatedAt && (localUpdatedAt != remoteUpdatedAt)) {
                        // cloud updated
                        if (CloudUtil.isCrossSupported(entry, false)) {
                            // Cloud changed while local was untouched, e.g. downloaded=100,
                            // local=100, remote=150; queued without a conflict flag.
                            crossSupportedList.add(entry);
                        } else {
                            otherList.add(entry);
                        }

                    } else if (CloudUtil.isConflict(localDownloadedAt, localUpdatedAt, remoteUpdatedAt)) {
                        // Remaining mismatches are decided by CloudUtil.isConflict; when it
                        // returns false, the entry lands in neither list and is not downloaded.
                        conf = true;
                        conflictList.add(entry);
                        if (CloudUtil.isCrossSupported(entry, false)) {
                            crossSupportedList.add(entry);
                        } else {
                            otherList.add(entry);
                        }
                    }

                    if (conf) {
                        conflictFound = true;
                    }
                }

                downloadConfirmed = new Boolean[]{null};
                // The dialog appears only when checking is enabled and at least one conflict
                // exists; otherwise the answer is set to true at once, so the wait loop below
                // exits on its first check.
                if (checkUpdatedAt && conflictFound) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The dialog is not cancelable, so one of the two buttons must be
                            // pressed; a dismissal without a button would leave the answer null
                            // and the wait loop spinning.
                            new AlertDialog.Builder(context)
                                    .setTitle(R.string.common_confirm)
                                    .setMessage(R.string.cloud_download_conflict_dialog_message)
                                    .setPositiveButton(android.R.string.ok,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // True makes the selection loops below keep
                                                    // conflicting entries.
                                                    downloadConfirmed[0] = true;
                                                }
                                            })
                                    .setNegativeButton(android.R.string.cancel,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // False makes the selection loops below drop every
                                                    // entry in conflictList.
                                                    downloadConfirmed[0] = false;
                                                }
                                            })
                                    .setCancelable(false)
                                    .show();
                        }
                    });

                } else {
                    downloadConfirmed[0] = true;
                }
                if (debug > 2) {
                    Log.v("HOGE", "download previous=" + downloadConfirmed[0]);
                }
            }

            // wait for the user's answer
            while (true) {
                // Polls every 100 ms with no timeout; the download thread stays here until a
                // button is pressed.
                if (downloadConfirmed[0] != null) {
                    if (debug > 2) {
                        Log.v("HOGE", "download confirmed=" + downloadConfirmed[0]);
                    }
                    break;
                }
                try {
                    Thread.sleep(100);
                } catch (Exception exception) {
                }
            }

            if (debug > 2) {
                Log.v("HOGE", "conflictList=" + conflictList);
            }

            // With confirmation, every cross-supported entry's uuid is kept; otherwise conflicting
            // ones are dropped. For example, three entries with one conflicting and Cancel pressed
            // leave two uuids.
            List<String> hokUuids = new ArrayList<>();
            for (int i = 0; i < crossSupportedList.size(); i++) {
                KeyValueEntry entry = crossSupportedList.get(i);
                if (downloadConfirmed[0]) {
                    hokUuids.add((String) entry.optionMap.get("uuid"));
                    continue;
                }
                if (conflictList.contains(entry)) {
                    continue;
                }
                hokUuids.add((String) entry.optionMap.get("uuid"));
            }

            // Same selection as above for the zip list.
            List<String> zipUuids = new ArrayList<>();
            for (int i = 0; i < otherList.size(); i++) {
                KeyValueEntry entry = otherList.get(i);
                if (downloadConfirmed[0]) {
                    zipUuids.add((String) entry.optionMap.get("uuid"));
                    continue;
                }
                if (conflictList.contains(entry)) {
                    continue;
                }
                zipUuids.add((String) entry.optionMap.get("uuid"));
            }

            // hok
            String hokUuid = null;
            // Posts the format and uuid list to /files/download; the returned "uuid" identifies
            // the server-side package and is used for polling. If the call fails, hokUuid stays
            // null, and the poll treats hok as finished with no URL, so no hok entries are
            // written.
            if (hokUuids.size() > 0) {
                Map<String, Object> postMap = new HashMap<>();
                postMap.put("format", "hok");
                postMap.put("uuids", hokUuids);
                if (debug > 2) {
                    Log.v("HOGE", "downloadApiTask postMap = " + postMap);
                }
                CloudApiTask downloadApiTask = CloudUtil.startApi(context, null, "/files/download", null, postMap);
                if (debug > 2) {
                    Log.v("HOGE", "downloadApiTask=" + downloadApiTask);
                }
                Map<String, Object> downloadData = CloudUtil.checkApiTask(context, downloadApiTask, false);
                if (debug > 2) {
                    Log.v("HOGE", "downloadData=" + downloadData);
                }
                if (downloadData != null) {
                    hokUuid = (String) downloadData.get("uuid");
                }
            }

            // zip
            String zipUuid = null;
            // Same request for the zip package; a failure likewise leaves zipUuid null and no zip
            // entries are written.
            if (zipUuids.size() > 0) {
                Map<String, Object> postMap = new HashMap<>();
                postMap.put("format", "zip");
                postMap.put("uuids", zipUuids);
                if (debug > 2) {
                    Log.v("HOGE", "downloadApiTask postMap = " + postMap);
                }
                CloudApiTask downloadApiTask = CloudUtil.startApi(context, null, "/files/download", null, postMap);
                if (debug > 2) {
                    Log.v("HOGE", "downloadApiTask=" + downloadApiTask);
                }
                Map<String, Object> downloadData = CloudUtil.checkApiTask(context, downloadApiTask, false);
                if (debug > 2) {
                    Log.v("HOGE", "downloadData=" + downloadData);
                }
                if (downloadData != null) {
                    zipUuid = (String) downloadData.get("uuid");
                }
            }

            String hokDownloadUrl = null;
            String zipDownloadUrl = null;
            if (true) {
                // Each round sleeps, lists the download jobs and takes the URL of any job marked
                // DOWNLOADED whose uuid matches. A matched uuid is set to null to mark it done.
                // Even when neither request was made, one round still runs before the break.
                for (int i = 0; i < MAX_DOWNLOAD_CHECK_COUNT; i++) {
                    try {
                        Thread.sleep(1000);
                    } catch (Exception exception) {
                    }

                    // check
                    CloudApiTask downloadApiTask = CloudUtil.startApi(context, null, "/files/download", null, null);
                    if (debug > 2) {
                        Log.v("HOGE", "downloadApiTask=" + downloadApiTask);
                    }
                    Map<String, Object> downloadData = CloudUtil.checkApiTask(context, downloadApiTask, false);
                    if (debug > 2) {
                        Log.v("HOGE", "downloadData=" + downloadData);
                    }
                    if (downloadData != null) {
                        List<Map<String, Object>> downloads = (List<Map<String, Object>>) downloadData.get("downloads");
                        if (downloads != null) {
                            for (int j = 0; j < downloads.size(); j++) {
                                Map<String, Object> download = downloads.get(j);
                                String status = (String) download.get("status");
                                if ("DOWNLOADED".equals(status)) {
                                    // String.valueOf tolerates non-String uuids, and equals(null)
                                    // is false, so a package already marked done is never matched
                                    // again.
                                    if (String.valueOf(download.get("uuid")).equals(hokUuid)) {
                                        hokDownloadUrl = (String) download.get("downloadUrl");
                                        hokUuid = null;
                                    }
                                    if (String.valueOf(download.get("uuid")).equals(zipUuid)) {
                                        zipDownloadUrl = (String) download.get("downloadUrl");
                                        zipUuid = null;
                                    }
                                }
                            }
                        }

                    }

                    if (hokUuid == null && zipUuid == null) {
                        break;
                    }

                    // wait
                    continue;
                }
                // A package still pending after all rounds aborts with the error message before
                // anything is written.
                if (hokUuid != null || zipUuid != null) {
                    return context.getString(R.string.cloud_error_dialog_message);
                }
            }

            // Counts entries written successfully; zero at the end yields the empty-string result.
            int updateCount = 0;
            // Set when any single entry fails; the remaining entries are still processed, but the
            // final result is the error message.
            boolean entryFailed = false;
            // Compared with the final size to decide whether the tag list must be saved.
            int prevTagListSize = 0;
            List<KeyValueEntry> tagList;

            // hok
            while (true) {
                // The enclosing loop always reaches its break, so this block runs exactly once.
                if (true) {
                    if (debug > 2) {
                        Log.v("HOGE", "hokDownloadUrl=" + hokDownloadUrl);
                    }
                    if (debug > 2) {
                        Log.v("HOGE", "zipDownloadUrl=" + zipDownloadUrl);
                    }

                    // Loaded once here and shared by the hok and zip sections, which both append
                    // to it.
                    tagList = AppUtil.getTagList(context);
                    prevTagListSize = tagList.size();

                    // A fresh random subdirectory per package keeps extracted files apart; it is
                    // removed after processing.
                    String tempPath = AppUtil.getAppFileDirPath(context, "SYVEREL_DPM/.share/") + UUID.randomUUID().toString() + "/";

                    // download hok
                    if (hokDownloadUrl != null) {
                        DownloadTask downloadTask = new DownloadTask(null);
                        downloadTask.execute(hokDownloadUrl);
                        // get() blocks this thread until the bytes are fetched.
                        byte[] buf = downloadTask.get();
                        if (debug > 2) {
                            Log.v("HOGE", "hok buf=" + buf + " :  " + buf.length);
                        }
                        int len = AppUtil.extractZip(tempPath, buf);
                        if (debug > 2) {
                            Log.v("HOGE", "hok extractZip(" + tempPath + ", " + buf.length + ") : " + len);
                        }

                        // A failure while reading the archive header is only logged; it does not
                        // set entryFailed, so it does not by itself change the result.
                        try {
                            if (debug > 2) {
                                Log.v("HOGE", new File(tempPath + "header.json") + " : " + new File(tempPath + "header.json").exists());
                            }
                            // The archive root holds a header.json array with one header per
                            // folder. Each folder name is normalized by sliceFolder and matched to
                            // a requested entry through getEntry.
                            byte[] headerBuf = FenvaDorUtil.getFileByteArray(tempPath + "header.json");
                            String headerJsonText = new String(headerBuf, "UTF-8");
                            if (debug > 2) {
                                Log.v("HOGE", "headerJsonText=" + headerJsonText);
                            }
                            List<Map<String, Object>> headerList = AppUtil.json2list(new JSONArray(headerJsonText));
                            for (int i = 0; i < headerList.size(); i++) {
                                Map<String, Object> header = headerList.get(i);
                                String folder = (String) header.get("folder");
                                folder = MeasurementDataManager.sliceFolder(folder);
                                KeyValueEntry entry = getEntry(crossSupportedList, hokUuids, folder);
                                if (entry == null) {
                                    continue;
                                }
                                // A failure here marks entryFailed but lets the loop continue with
                                // the next header.
                                try {
                                    if (debug > 2) {
                                        Log.v("HOGE", "entry.optionMap = " + entry.optionMap);
                                    }

                                    // copy

                                    File copyTo = new File(downloadPath, entry.key);
                                    // The entry's directory is downloadPath/<entry.key>; it is not
                                    // cleared first, so older files not in the package remain.
                                    copyTo.mkdirs();

                                    // header.json
                                    {
                                        List<Map<String, Object>> headerList2 = new ArrayList<>();
                                        // The per-entry header.json is a one-element array holding
                                        // only this entry's header.
                                        headerList2.add(header);

                                        // Existing files at the destination are overwritten by the
                                        // extracted folder.
                                        FileUtils.copyDirectory(new File(tempPath, folder), new File(copyTo, folder));

                                        boolean b = FenvaDorUtil.writeFile(new File(copyTo, "header.json"), AppUtil.list2text(headerList2).getBytes("UTF-8"));
                                        if (debug > 2) {
                                            Log.v("HOGE", "writeFile : " + copyTo + "/header.json : " + headerList2 + " : " + b);
                                        }

                                        // tag
                                        List<String> tags = (List<String>) header.get("tag");
                                        // A header without tags is treated as having none.
                                        if (tags == null) {
                                            tags = new ArrayList<>();
                                        }

                                        if (debug > 2) {
                                            Log.v("HOGE", "tagList : " + tagList);
                                        }
                                        if (debug > 2) {
                                            Log.v("HOGE", "headerTags : " + tags);
                                        }

                                        // The entry's tag list is reused if present, cleared and
                                        // refilled with the header's non-empty tags, so it ends up
                                        // matching the header. Tags unknown to tagList are
                                        // appended to it.
                                        List<String> tags2 = (List<String>) entry.optionMap.get("tags");
                                        if (tags2 == null) {
                                            tags2 = new ArrayList<>();
                                        }

                                        tags2.clear();
                                        for (int k = 0; k < tags.size(); k++) {
                                            String tag = tags.get(k);
                                            if (debug > 2) {
                                                Log.v("HOGE", "tags : " + tags);
                                            }
                                            if (FenvaDorUtil.isNullOrNone(tag)) {
                                                continue;
                                            }
                                            KeyValueEntry tagEntry = new KeyValueEntry(tag, tag);
                                            tags2.add(tag);
                                            if (debug > 2) {
                                                Log.v("HOGE", "tagEntry : " + tagEntry + " : " + tagList.contains(tagEntry));
                                            }
                                            // Tag entries use the tag as both key and value; the
                                            // membership test relies on KeyValueEntry equality.
                                            if (tagList.contains(tagEntry)) {
                                                continue;
                                            }
                                            if (debug > 2) {
                                                Log.v("HOGE", "new tag by hok : " + tag);
                                            }
                                            tagList.add(tagEntry);
                                        }
                                        entry.optionMap.put("tags", tags2);
                                    }

                                    // entry.json
                                    {
                                        String name = entry.key + ".json";
                                        // Recording the remote updatedAt as "#downloadedAt" makes
                                        // the next run see downloaded == local == remote and skip
                                        // the entry while nothing changes.
                                        entry.optionMap.put("#downloadedAt", entry.optionMap.get("updatedAt"));

                                        if (true) {
                                            Map<String, Object> fileLast = new HashMap<>();
                                            // Records every file under the entry directory
                                            // (relative paths in "#LIST") with its modification
                                            // time taken just after the copy.
                                            List<String> list = FenvaDorUtil.getFileList(copyTo.getAbsolutePath(), copyTo.getAbsolutePath() + "/");
                                            fileLast.put("#LIST", list);
                                            for (int k = 0; k < list.size(); k++) {
                                                String file = list.get(k);
                                                File f = new File(copyTo, file);
                                                if (debug > 2) {
                                                    Log.v("HOGE", "writeFile file : " + f + " : " + f.lastModified());
                                                }
                                                fileLast.put(list.get(k), f.lastModified());
                                            }
                                            entry.optionMap.put("#fileLastmodified", fileLast);
                                        }

                                        // keys starting with '$' are not saved
                                        Map<String, Object> m = new HashMap<>();
                                        // Keys starting with '$' are runtime-only values such as
                                        // "$STATE" and "$LOCAL_ENTRY"; they and empty keys are
                                        // left out of the saved JSON.
                                        Iterator it = entry.optionMap.entrySet().iterator();
                                        while (it.hasNext()) {
                                            Map.Entry q = (Map.Entry) it.next();
                                            String k = String.valueOf(q.getKey());
                                            if (FenvaDorUtil.isNullOrNone(k)) {
                                                continue;
                                            }
                                            if (k.charAt(0) == '$') {
                                                continue;
                                            }
                                            m.put(k, q.getValue());
                                        }

                                        if (debug > 2) {
                                            Log.v("HOGE", "writeFile entry.optionMap : " + entry.optionMap);
                                        }
                                        boolean b = FenvaDorUtil.writeFile(new File(downloadPath, name), AppUtil.map2text(m).getBytes("UTF-8"));
                                        if (debug > 2) {
                                            Log.v("HOGE", "writeFile : " + downloadPath + " : " + name + " : " + b);
                                        }

                                        // Reached only when every step for this entry succeeded.
                                        updateCount++;
                                    }
                                } catch (Exception exception) {
                                    exception.printStackTrace();
                                    entryFailed = true;
                                }
                            }
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }
                    // Runs whether or not the header was read, but only when the download and
                    // extraction above did not throw.
                    FileUtils.deleteQuietly(new File(tempPath));
                }

                break;
            }

            // zip
            while (true) {
                if (true) {
                    String tempPath = AppUtil.getAppFileDirPath(context, "SYVEREL_DPM/.share/") + UUID.randomUUID().toString() + "/";

                    if (zipDownloadUrl != null) {
                        StringBuilder param = new StringBuilder();
                        param.append("folder=");
                        // The folder is URL-encoded with '/' left as is, e.g. "a b/c" gives
                        // "folder=a%20b/c&depth=1"; with no folder the request sends
                        // "folder=&depth=1".
                        if (!FenvaDorUtil.isNullOrNone(folder)) {
                            param.append(Uri.encode(folder, "/"));
                        }
                        param.append("&depth=1");

                        // The listing is used only to get each file's tags. A failure returns the
                        // error message at once, even though hok entries may already have been
                        // written.
                        CloudApiTask filesApi = CloudUtil.startApi(context, null, "/files/with_folders/*".replace("*", measurementGroupId), "/files/with_folders/*", param.toString(), null, null);
                        Map<String, Object> filesMap = CloudUtil.checkApiTask(context, filesApi, false);
                        if (filesMap == null) {
                            return context.getString(R.string.cloud_error_dialog_message);
                        }

                        List<Map<String, Object>> files = (List<Map<String, Object>>) filesMap.get("files");
                        if (debug > 2) {
                            Log.v("HOGE", "FILES = " + files);
                        }

                        // Maps each listed uuid to its tags; a missing "files" list is treated as
                        // empty.
                        Map<String, List<String>> uuidTagMap = new HashMap<>();
                        if (files == null) {
                            files = new ArrayList<>();
                        }
                        for (int i = 0; i < files.size(); i++) {
                            Map<String, Object> file = files.get(i);
                            uuidTagMap.put((String) file.get("uuid"), (List<String>) file.get("tags"));
                        }

                        if (debug > 2) {
                            Log.v("HOGE", "uuidTagMap = " + uuidTagMap);
                        }

                        // download zip
                        DownloadTask downloadTask = new DownloadTask(null);
                        downloadTask.execute(zipDownloadUrl);
                        byte[] buf = downloadTask.get();
                        if (debug > 2) {
                            Log.v("HOGE", "zip buf=" + buf + " :  " + buf.length);
                        }
                        int len = AppUtil.extractZip(tempPath, buf);
                        if (debug > 2) {
                            Log.v("HOGE", "zip extractZip(" + tempPath + ", " + buf.length + ") : " + len);
                        }

                        // read file list
                        File rootDir = new File(tempPath);
                        // Top-level archive items are matched by name through getEntry: by
                        // "fileName" for plain entries and by uuid for entries that carry
                        // "$DATA_FLAG".
                        File[] files2 = rootDir.listFiles();
                        if (files2 != null) {
                            for (int i = 0; i < files2.length; i++) {
                                KeyValueEntry entry = getEntry(otherList, zipUuids, files2[i].getName());
                                if (entry == null) {
                                    continue;
                                }
                                try {
                                    if (debug > 2) {
                                        Log.v("HOGE", "entry = " + entry.key + " : " + entry.optionMap);
                                    }

                                    String dataFlag = (String) entry.optionMap.get("$DATA_FLAG");

                                    // copy

                                    File copyTo = new File(downloadPath, entry.key);

                                    // erase dir
                                    FileUtils.deleteDirectory(copyTo);
                                    // The entry directory is deleted and recreated first, so
                                    // previous local contents are removed even for entries that
                                    // are not copied below.
                                    copyTo.mkdirs();

                                    // Only entries without "$DATA_FLAG" are copied and counted;
                                    // flagged entries only have their directory emptied here.
                                    if (FenvaDorUtil.isNullOrNone(dataFlag)) {
                                        // is a file
                                        File from = files2[i];
                                        String toFileName = files2[i].getName();
                                        File to = new File(copyTo, toFileName);
                                        FileUtils.copyFile(from, to);

                                        if (debug > 2) {
                                            Log.v("HOGE", "getFileList : " + FenvaDorUtil.getFileList(copyTo.getAbsolutePath(), ""));
                                        }

                                        // tags
                                        List<String> tags = uuidTagMap.get(entry.key);
                                        // Tags come from the listing under entry.key; a missing
                                        // entry yields an empty list, which is still stored on the
                                        // entry.
                                        if (tags == null) {
                                            tags = new ArrayList<>();
                                        }
                                        entry.optionMap.put("tags", tags);
                                        for (int j = 0; j < tags.size(); j++) {
                                            String tag = tags.get(j);
                                            if (FenvaDorUtil.isNullOrNone(tag)) {
                                                continue;
                                            }
                                            KeyValueEntry tagEntry = new KeyValueEntry(tag, tag);
                                            if (tagList.contains(tagEntry)) {
                                                continue;
                                            }
                                            if (debug > 2) {
                                                Log.v("HOGE", "new tag by zip : " + tag);
                                            }
                                            tagList.add(tagEntry);
                                        }

                                        CloudUtil.setCloudFile(entry);

                                        // Counted only after the copy, the tag merge and
                                        // setCloudFile all succeed.
                                        updateCount++;
                                    }
                                } catch (Exception exception) {
                                    exception.printStackTrace();
                                    entryFailed = true;
                                }
                            }
                        }
                    }
                    // The zip temp folder is removed whether or not a zip package was fetched, but
                    // only when no exception escaped above.
                    FileUtils.deleteQuietly(new File(tempPath));
                }

                break;
            }

            // tags
            if (prevTagListSize != tagList.size()) {
                // Tags are only ever appended, so a size change means new tags were found and the
                // list is saved once.
                AppUtil.setTagList(context, tagList);
            }

            // A single failed entry makes the whole run report an error, even if other entries
            // were written.
            if (entryFailed) {
                return context.getString(R.string.cloud_error_dialog_message);
            }
            // The empty string means nothing was written (for example, every entry was unchanged);
            // null means success with at least one entry written.
            if (updateCount == 0) {
                return "";
            }
            return null;

        } catch (Exception exception) {
            // Any other exception, such as a failed download, an unboxing error or a missing
            // buffer, ends the run with the generic error message.
            exception.printStackTrace();
            return context.getString(R.string.cloud_error_dialog_message);
        }
    }

    //--------------------------------------------

    private KeyValueEntry getEntry(List<KeyValueEntry> list, List<String> uuids, String name) {
        // Returns the first entry in the list whose uuid was requested and whose name matches:
        // "fileName" for plain entries, the uuid for flagged ones. Returns null when nothing
        // matches, and the caller then skips that item.
        for (int i = 0; i < list.size(); i++) {
            KeyValueEntry entry = list.get(i);

            String uuid = (String) entry.optionMap.get("uuid");
            // Restricts matches to entries actually sent in this package's request, so entries
            // dropped after a cancelled conflict dialog are never written.
            if (!uuids.contains(uuid)) {
                continue;
            }

            String dataFlag = (String) entry.optionMap.get("$DATA_FLAG");
            if (FenvaDorUtil.isNullOrNone(dataFlag)) {
                // matched by file name
                if (name.equals(entry.optionMap.get("fileName"))) {
                    return entry;
                }

            } else {
                // matched by uuid
                if (name.equals(uuid)) {
                    return entry;
                }
            }
        }
        return null;
    }

    //--------------------------------------------

    protected String doInBackground() {
        // Runs on the executor thread; the returned value becomes result for the main-thread
        // callback.
        return download();
    }

    /**
     * Runs on the main looper. RESULT is null on success with updates, "" when nothing changed,
     * and the error message otherwise; with no listener the outcome is only logged.
     */
    protected void onPostExecute(String result) {
        if (debug > 2) {
            Log.v("HOGE", "onPostExecute(" + result + ")");
        }
        if (taskCompleteListener != null) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("TASK_MODE", taskMode);
            map.put("RESULT", result);
            taskCompleteListener.taskCompleted(map);
        }
    }

    //--------------------------------------------
}
