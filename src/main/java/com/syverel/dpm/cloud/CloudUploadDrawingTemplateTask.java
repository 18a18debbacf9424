/*
 * Drawing-template variant of the extra-data upload. It posts each exported measurement to
 * /drawing_templates/<group id>, treats API error code DT001 as the usage limit being reached, and
 * checks drawingTemplateCount in the account usage data beforehand.
 */
package com.syverel.dpm.cloud;

import android.content.Context;
import android.os.Handler;

import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.dao.DeviceManager;
import com.syverel.dpm.dao.MeasurementData;

import java.util.List;

public class CloudUploadDrawingTemplateTask extends CloudUploadExtraDataTask {

    public CloudUploadDrawingTemplateTask(Context context, Handler mHandler, TaskCompleteListener taskCompleteListener,
            DeviceManager deviceManager, List<MeasurementData> measurementDataList, String measurementGroupId,
            boolean checkUsage) {
        super(context, mHandler, taskCompleteListener, deviceManager, measurementDataList, measurementGroupId, checkUsage);
    }

    @Override
    protected String getUploadApiUri() {
        // upload() rejects a null or empty group id before this is called.
        return "/drawing_templates/*".replace("*", measurementGroupId);
    }

    @Override
    protected String getCountErrorCode() {
        return "DT001";
    }

    @Override
    protected String getUsageCountKey() {
        return "drawingTemplateCount";
    }
}
