/*
 * Downloads battery thresholds from the cloud by reusing CloudDownloadExtraDataTask, supplying
 * only the request made for each cloud id.
 */
package com.syverel.dpm.cloud;

import android.content.Context;
import android.os.Handler;

import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.task.TaskCompleteListener;

import java.util.List;

/**
 * バッテリー閾値をクラウドからダウンロードする
 */
public class CloudDownloadBatteryThresholdTask extends CloudDownloadExtraDataTask {

	public static final String MY_TASK_MODE = "CloudDownloadBatteryThresholdTask";

	protected String taskMode = MY_TASK_MODE;

	public CloudDownloadBatteryThresholdTask(Context context, final Handler handler, TaskCompleteListener listener, List<KeyValueEntry> cloudDownloadList, String measurementGroupId, final String folder) {
		super(context, handler, listener, cloudDownloadList, measurementGroupId, folder);
	}
	
	@Override
	protected CloudApiTask getCloudApiTask(String cloudId) {
		
		String url = "/battery_thresholds/*";
		url = url.replace("*", measurementGroupId);
		url += "/" + cloudId;
		CloudApiTask networkTask = CloudUtil.startApi(context, null, url, "/battery_thresholds/*/DOWNLOAD", null, null, null);
		
		return networkTask;
	}
}
