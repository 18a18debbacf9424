/*
 * Uploads each measurement as its own exported hok file to an endpoint chosen by a subclass, after
 * an optional account-usage check. Subclasses supply the upload URI, the API error code that means
 * the usage limit was hit, and the usage key to check beforehand. upload() returns null on success
 * or a localized error message on failure. It records in uploadUuidList the folder id of each
 * measurement that went up.
 */
package com.syverel.dpm.cloud;

import android.content.Context;
import android.os.Handler;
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

public class CloudUploadExtraDataTask extends CloudUploadHokTask {

    /**
     * When true, upload first asks /account/usage whether the limit named by getUsageCountKey is
     * already reached, before exporting anything.
     */
    private boolean checkUsage;

    public CloudUploadExtraDataTask(Context context, Handler mHandler, TaskCompleteListener taskCompleteListener,
            DeviceManager deviceManager, List<MeasurementData> measurementDataList, String measurementGroupId,
            boolean checkUsage) {
        super(context, mHandler, taskCompleteListener, deviceManager, measurementDataList, measurementGroupId, null);

        this.checkUsage = checkUsage;
    }

    protected boolean isUsageCountError(Map<String, Object> result) {
        return CloudUtil.isUsageCountError(result, getUsageCountKey());
    }

    /**
     * Stops at the first failing measurement; measurements uploaded before it stay recorded in
     * uploadUuidList.
     */
    @Override
    protected String upload() {
        try {
            if (FenvaDorUtil.isNullOrNone(measurementGroupId)) {
                return context.getString(R.string.cloud_error_dialog_message);
            }

            if (checkUsage) {
                CloudApiTask accountUsageApiTask = CloudUtil.startApi(context, null, "/account/usage", null,
                        null);

                Map<String, Object> accountUsageData = CloudUtil.checkApiTask(context, accountUsageApiTask, false);
                if (accountUsageData == null) {
                    return context.getString(R.string.cloud_error_dialog_message);
                }

                if (isUsageCountError(accountUsageData)) {
                    return context.getString(R.string.cloud_usage_count_error_message);
                }
            }

            // One export and one request per measurement: a list of three measurements produces
            // three files and three API calls.
            for (int i = 0; i < measurementDataList.size(); i++) {
                MeasurementData measurementData = measurementDataList.get(i);

                List<MeasurementData> list = new ArrayList<MeasurementData>();
                list.add(measurementData);

                // Each export gets a fresh random folder name.
                String createHokFolder = UUID.randomUUID().toString();
                Log.v("HOGE", "createHokFolder=" + createHokFolder);

                ExportHokTask exportHokTask = new ExportHokTask(context, null, deviceManager, null, createHokFolder,
                        list, false, "data", "hok");
                Log.v("HOGE", "exportHokTask=" + exportHokTask);
                exportHokTask.execute();

                // The result is read right after execute; the returned path names the file whose
                // bytes are sent.
                String hokFilePath = exportHokTask.getResult();
                Log.v("HOGE", "hokFilePath=" + hokFilePath);

                byte[] filesByteArray = FenvaDorUtil.getFileByteArray(new File(hokFilePath));

                Map<String, Object> filesMap = new HashMap<>();
                // The whole file goes as raw bytes under the "$BYTE[]" key of the body map passed
                // to startApi.
                filesMap.put("$BYTE[]", filesByteArray);

                String apiUri = getUploadApiUri();

                CloudApiTask filesHokApiTask = CloudUtil.startApi(context, null, apiUri, null, filesMap);
                Log.v("HOGE", "filesHokApiTask=" + filesHokApiTask);

                Map<String, Object> error = new HashMap<>();
                // When checkApiTask returns null, the error map carries a "code" that separates
                // the usage-limit case from other failures.
                Map<String, Object> filesHokData = CloudUtil.checkApiTask(context, filesHokApiTask, error, false);
                Log.v("HOGE", "filesHokData=" + filesHokData);

                if (filesHokData == null) {
                    String errorCode = (String) error.get("code");
                    if (getCountErrorCode().equals(errorCode)) {
                        return context.getString(R.string.cloud_usage_count_error_message);
                    }

                    return context.getString(R.string.cloud_error_dialog_message);
                }

                // The stored folder value is passed through getFolder before being recorded as the
                // uploaded id.
                String uuid = (String) measurementData.get("folder");
                uuid = MeasurementDataManager.getFolder(uuid);
                uploadUuidList.add(uuid);
            }

            return null;
        } catch (Exception ex) {
            // Any exception, including a failure to read the exported file, yields the generic
            // error message.
            ex.printStackTrace();

            return context.getString(R.string.cloud_error_dialog_message);
        }
    }

    /**
     * The base versions return null; subclasses override all three to choose the endpoint, error
     * code and usage key.
     */
    protected String getCountErrorCode() {
        return null;
    }

    protected String getUsageCountKey() {
        return null;
    }

    protected String getUploadApiUri() {
        return null;
    }
}
