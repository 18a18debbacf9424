/*
 * Uploads battery profile data through CloudUploadExtraDataTask, adding only the endpoint, the
 * count error code and the usage-count key that the base class reads.
 */
package com.syverel.dpm.cloud;

import android.content.Context;
import android.os.Handler;

import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.dao.DeviceManager;
import com.syverel.dpm.dao.MeasurementData;

import java.util.List;

public class CloudUploadBatteryProfileTask extends CloudUploadExtraDataTask {

    public CloudUploadBatteryProfileTask(
        Context taskContext,
        Handler taskHandler,
        TaskCompleteListener taskCompleteListener,
        DeviceManager deviceManager,
        List<MeasurementData> measurementDataList,
        String measurementGroupId,
        boolean checkUsage) {

        // All arguments, checkUsage among them, pass to the base class unchanged.
        super(taskContext, taskHandler, taskCompleteListener, deviceManager, measurementDataList, measurementGroupId, checkUsage);
    }

    @Override
    protected String getUploadApiUri() {
        // measurementGroupId takes the place of the asterisk; for example, group "g1" gives
        // "/battery_profiles/g1".
        return "/battery_profiles/*".replace("*", measurementGroupId);
    }

    @Override
    protected String getCountErrorCode() {
        // The code the base class uses for this upload's count error; the threshold task uses
        // "BT001".
        return "BP001";
    }

    /**
     * The usage-count key name given to the base class for battery profiles.
     */
    @Override
    protected String getUsageCountKey() { return "batteryProfileCount"; }
}
