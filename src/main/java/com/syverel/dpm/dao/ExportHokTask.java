/*
 * Builds an export archive in the background from a list of MeasurementData and hands its absolute
 * path to a TaskCompleteListener on the main thread. execute starts run on a new single-thread
 * executor. run calls doInBackground, which composes a relative file name and passes it to
 * getZipFileName, then posts onPostExecute through a main-looper Handler. getZipFileName writes
 * one zip under cacheDir, and its contents depend on the format: a "hok" bundle of header JSON
 * plus data folders, a "hok.zip" of per-item "hok" bundles, or converted per-item files for any
 * other format. getResult lets another thread wait until run has stored the result.
 */
package com.syverel.dpm.dao;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.AppUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;

public class ExportHokTask implements Runnable {

    private final int debug = 0;
    private Context context;
    /**
     * Bound to the main looper, so onPostExecute and the listener callback run on the UI thread
     * whatever thread executes run.
     */
    private android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
    private TaskCompleteListener taskCompleteListener;
    private DeviceManager deviceManager = null;
    /**
     * Relative path under cacheDir that prefixes every generated archive name; it is also returned
     * to the listener as URI.
     */
    private String folder = "";
    private Map<String, Object> extraMap = new HashMap<String, Object>();
    private String message = "";
    private String error = "";
    private String taskMode = MY_TASK_MODE;
    /**
     * Base directory for the output archive; an empty value is replaced in doInBackground by the
     * app's share directory.
     */
    private String cacheDir = "";
    private List<MeasurementData> list = null;
    /**
     * Read only in the "hok" branch of getZipFileName, where it adds report.json and the logo file
     * to the archive.
     */
    private boolean addReportHeader = false;
    private String exportDataType = "data";
    private String exportDataFormat = "hok";
    /**
     * Selects a sanitized measurement title instead of a timestamp or date as the name prefix,
     * both in doInBackground and in the per-item branch of getZipFileName.
     */
    private boolean isUseTitle = false;

    @Override
    public void run() {
        // status moves from -1 to 0 to 1. Because status is volatile, a thread in getResult that
        // sees 1 also sees the result assigned just before it.
        status = 0;
        result = doInBackground();
        status = 1;
        // The callback is posted rather than called directly so listeners run on the main thread;
        // getResult can therefore return before the callback fires.
        handler.post(new Runnable() {
            public void run() {
                onPostExecute(result);
            }
        });
    }

    public void execute() {
        // Each call creates its own executor. shutdown only refuses new submissions, so the
        // submitted task still runs and the thread ends afterwards.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(this);
        executor.shutdown();
    }


    public ExportHokTask(Context context, TaskCompleteListener listener, DeviceManager deviceManager,
                         String cacheDir, String folder, List<MeasurementData> list, boolean addReportHeader, String exportDataType, String exportDataFormat) {
        this.context = context;
        this.taskCompleteListener = listener;
        this.deviceManager = deviceManager;
        this.cacheDir = cacheDir;
        this.folder = folder;
        this.list = list;
        this.addReportHeader = addReportHeader;
        this.exportDataType = exportDataType;
        this.exportDataFormat = exportDataFormat;
    }

    public ExportHokTask(Context context, TaskCompleteListener listener, DeviceManager deviceManager,
                         String cacheDir, String folder, List<MeasurementData> list, boolean addReportHeader, String exportDataType, String exportDataFormat, boolean isUseTitle) {
        this.context = context;
        this.taskCompleteListener = listener;
        this.deviceManager = deviceManager;
        this.cacheDir = cacheDir;
        this.folder = folder;
        this.list = list;
        this.addReportHeader = addReportHeader;
        this.exportDataType = exportDataType;
        this.exportDataFormat = exportDataFormat;
        this.isUseTitle = isUseTitle;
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

    public static final String MY_TASK_MODE = "ExportHokTask";

    private volatile int status = -1; // 0=実行中, 1=実行完了
    protected String result;

    /**
     * Returns only after run has set status to 1, and also waits while status is still -1 before
     * run starts; a null return means getZipFileName failed.
     */
    public String getResult() {
        while (this.status < 1) {
        }
        return this.result;
    }

    protected String doInBackground() {
        // An empty cacheDir is filled in once here, so the recursive getZipFileName calls of the
        // "hok.zip" branch reuse the same base directory.
        if (FenvaDorUtil.isNullOrNone(cacheDir)) {
            cacheDir = AppUtil.getAppFileDirPath(context, "SYVEREL_DPM/.share/");
        }
        StringBuilder fileName = new StringBuilder();
        fileName.append(folder).append("/");
        // With the "hok" format, isUseTitle and exactly one item, the prefix is the title with / -
        // : & ? = . mapped to empty, plus "_" (for example, "A/B-1" gives "AB1_"); a title that
        // strips to nothing gives no prefix and no underscore. Every other case uses a
        // yyyyMMddHHmmss timestamp plus "_".
        if (exportDataFormat.equals("hok") && isUseTitle) {
            if (list.size() == 1) {
                Map reps = new HashMap();
                reps.put("/", "");
                reps.put("-", "");
                reps.put(":", "");
                reps.put("&", "");
                reps.put("?", "");
                reps.put("=", "");
                reps.put(".", "");

                String titleReplace = FenvaDorUtil.replace(list.get(0).getTitle(), reps);
                fileName.append(titleReplace);
                if (!titleReplace.equals("")) {
                    fileName.append("_");
                }
            } else {
                String strDate = FenvaDorUtil.format("yyyyMMddHHmmss", Calendar.getInstance().getTime());
                fileName.append(strDate).append("_");
            }
        } else {
            String strDate = FenvaDorUtil.format("yyyyMMddHHmmss", Calendar.getInstance().getTime());
            fileName.append(strDate).append("_");
        }
        // With folder "exp" and exportDataType "data", the timestamp case yields
        // "exp/<yyyyMMddHHmmss>_data_1.hok", which getZipFileName resolves against cacheDir.
        fileName.append(exportDataType).append("_").append("1").append(".").append(exportDataFormat);
        return getZipFileName(list, fileName.toString(), exportDataFormat);
    }

    private String getZipFileName(List<MeasurementData> list, String fileName, String formatType) {
        Log.v("HOGE", "getZipFileName(" + list + ", " + fileName + ", " + formatType + ")");
        // Rebuilds the doInBackground name pattern when no name is given, using formatType as the
        // extension; doInBackground and the "hok.zip" branch both pass a non-empty name.
        if (FenvaDorUtil.isNullOrNone(fileName)) {
            StringBuilder fileNameBuff = new StringBuilder();
            fileNameBuff.append(folder).append("/");
            if (formatType.equals("hok") && isUseTitle) {
                if (list.size() == 1) {
                    Map reps = new HashMap();
                    reps.put("/", "");
                    reps.put("-", "");
                    reps.put(":", "");
                    reps.put("&", "");
                    reps.put("?", "");
                    reps.put("=", "");
                    reps.put(".", "");
                    String titleReplace = FenvaDorUtil.replace(list.get(0).getTitle(), reps);
                    fileNameBuff.append(titleReplace);
                    if (!titleReplace.equals("")) {
                        fileNameBuff.append("_");
                    }
                } else {
                    String strDate = FenvaDorUtil.format("yyyyMMddHHmmss", Calendar.getInstance().getTime());
                    fileNameBuff.append(strDate).append("_");
                }
            } else {
                String strDate = FenvaDorUtil.format("yyyyMMddHHmmss", Calendar.getInstance().getTime());
                fileNameBuff.append(strDate).append("_");
            }
            fileNameBuff.append(exportDataType).append("_").append("1").append(".").append(formatType);
            fileName = fileNameBuff.toString();
        }

        Log.v("HOGE", "getZipFileName : fileName = " + fileName);
        File zipFile = new File(cacheDir, fileName);
        Log.v("HOGE", "getZipFileName : zipFile = " + zipFile);
        ZipOutputStream zipOutputStream = null;
        try {
            // Creates the folder part of the name under cacheDir before the stream opens the file.
            zipFile.getParentFile().mkdirs();
            zipOutputStream = new ZipOutputStream(new FileOutputStream(zipFile));
            if ("hok".equals(formatType)) {
                //ヘッダーデータ等を格納

                //ヘッダーデータ
                ZipEntry ze = new ZipEntry("header.json");
                // header.json holds the headers of all items as one UTF-8 JSON array at the
                // archive root, which is where ImportHokTask reads it back after extraction.
                String headerJson = (new JSONArray(AppUtil.getHeaderList(list))).toString();
                zipOutputStream.putNextEntry(ze);
                zipOutputStream.write(headerJson.getBytes("UTF-8"));
                zipOutputStream.closeEntry();

                int len = list.size();

                // The same list instance goes to every addZipEntry call, so anything one call adds
                // to it is visible to the calls for later items.
                List<String> copiedFiles = new ArrayList<String>();
                for (int i = 0; i < len; i++) {
                    MeasurementData data = list.get(i);
                    String path = (String) data.get("folder");

                    File dataFile = new File(AppUtil.getDataSavePath(context, path));
                    // Each item's data file is located from its stored "folder" value, and that
                    // file's parent directory plus "/" is passed along with it to addZipEntry.
                    AppUtil.addZipEntry(zipOutputStream, dataFile.getParent() + "/", dataFile, copiedFiles);
                }
                if (addReportHeader) {
                    //レポートヘッダーデータ
                    ze = new ZipEntry("report.json");
                    zipOutputStream.putNextEntry(ze);
                    zipOutputStream.write(FenvaDorUtil.getFileByteArray(AppUtil.getReportHeaderFilePath(context)));
                    zipOutputStream.closeEntry();

                    // The logo is added under its bare file name only when the report header map
                    // names one.
                    String logoFileName = (String) AppUtil.getReportHeaderMap(context).get("logo");
                    if (!FenvaDorUtil.isNullOrNone(logoFileName)) {
                        File logoFile = new File(AppUtil.getReportLogoSavePath(context), logoFileName);
                        ze = new ZipEntry(logoFileName);
                        zipOutputStream.putNextEntry(ze);
                        zipOutputStream.write(FenvaDorUtil.getFileByteArray(logoFile));
                        zipOutputStream.closeEntry();
                    }
                }
            } else if ("hok.zip".equals(formatType)) {
                Map reps = new HashMap();
                reps.put("/", "");
                reps.put("-", "");
                reps.put(":", "");
                reps.put("&", "");
                reps.put("?", "");
                reps.put("=", "");
                reps.put(".", "");
                // Each item is first written as its own "hok" archive by a recursive call, and
                // then that file's bytes become an entry named by its base name; for example, the
                // second item of type "temp" titled "a/b" gets "2_<date with / - : & ? = .
                // removed>_temp_ab.hok".
                for (int i = 0, len = list.size(); i < len; i++) {
                    final MeasurementData data = list.get(i);
                    List<MeasurementData> tmpList = new ArrayList<MeasurementData>();
                    tmpList.add(data);
                    String dest = folder + "/" + String.valueOf(i + 1) + "_" + FenvaDorUtil.replace(data.date, reps) + "_" +
                            data.getType() + "_" + FenvaDorUtil.replace(FenvaDorUtil.replaceIfTxt(data.getTitle(), null, ""), "/", "") + ".hok";
                    // If the inner call fails it returns null, new File(null) then throws, and the
                    // outer catch makes the whole export return null. The inner .hok files are
                    // left in cacheDir beside the outer archive.
                    final File tmpFile = new File(getZipFileName(tmpList, dest, "hok"));
                    zipOutputStream.putNextEntry(new ZipEntry(tmpFile.getName()));
                    zipOutputStream.write(FenvaDorUtil.getFileByteArray(tmpFile));
                    zipOutputStream.closeEntry();
                }
            } else {
                // Other formats get one converted entry per item, numbered per type so repeated
                // types do not collide; for example, two "temp" items become temp_1.csv and
                // temp_2.csv after the prefix.
                Map<String, Integer> fileCount = new HashMap<String, Integer>();
                for (int i = 0, len = list.size(); i < len; i++) {
                    MeasurementData data = list.get(i);
                    String type = (String) data.get("type");
                    String extension = "csv";
                    // A "_img" suffix gives jpg, "pdf" gives pdf, and anything else gives csv;
                    // "energycheck" items are skipped before the counter, so they use up no
                    // number.
                    if (type.endsWith("_img")) {
                        extension = "jpg";
                    } else if (type.equals("pdf")) {
                        extension = "pdf";
                    } else if (type.equals("energycheck")) {
                        continue;
                    }
                    int num = 0;
                    if (fileCount.containsKey(type)) {
                        num = fileCount.get(type);
                    }
                    num++;
                    fileCount.put(type, num);

                    String checkDate;
                    // The prefix is the item's date with -, space and : removed, plus "_". With
                    // isUseTitle it is instead the stripped title plus "_", or nothing if the
                    // title strips to empty.
                    if (!isUseTitle) {
                        checkDate = FenvaDorUtil.replace((String) data.get("date"), "-", "");
                        checkDate = FenvaDorUtil.replace(checkDate, " ", "");
                        checkDate = FenvaDorUtil.replace(checkDate, ":", "");
                        checkDate = checkDate + "_";
                    } else {
                        Map reps = new HashMap();
                        reps.put("/", "");
                        reps.put("-", "");
                        reps.put(":", "");
                        reps.put("&", "");
                        reps.put("?", "");
                        reps.put("=", "");
                        reps.put(".", "");
                        checkDate = FenvaDorUtil.replace(data.getTitle(), reps);
                        if (!checkDate.equals("")) {
                            checkDate = checkDate + "_";
                        }
                    }
                    zipOutputStream.putNextEntry(new ZipEntry(checkDate + type + "_" + num + "." + extension));
                    zipOutputStream.write(AppUtil.convertFile(context, deviceManager, data));
                    zipOutputStream.closeEntry();
                }
            }
            // Closed here so the archive is complete before its path is returned. The finally
            // close then repeats on an already closed stream; on errors that finally close is the
            // only one, and its exceptions are ignored.
            zipOutputStream.close();

            return zipFile.getAbsolutePath();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (zipOutputStream != null) {
                try {
                    zipOutputStream.close();
                } catch (Exception ex) {
                }
            }
        }
        return null;
    }

    /**
     * Runs on the main thread. The listener gets one map with the archive path or null as RESULT,
     * folder as URI, and the message, error text and extras held by the task.
     */
    protected void onPostExecute(String result) {
        if (debug > 2) Log.v("HOGE", "onPostExecute(" + result + ")");
        if (taskCompleteListener != null) {
            final Map map = new HashMap();
            map.put("TASK_MODE", this.taskMode);
            map.put("RESULT", result);
            map.put("URI", folder);
            map.put("MESSAGE", message);
            map.put("ERROR", error);
            map.put("EXTRA", extraMap);
            taskCompleteListener.taskCompleted(map);
        }

    }
}
