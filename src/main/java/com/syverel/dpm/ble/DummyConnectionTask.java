/*
 * Stands in for a real connection task. On a TASK_MODE_REACTION event it makes a test result for
 * each configured device that has an address and sends one TASK_MODE_BLE_DATA_RECEIVED event, with
 * ERROR set to "dummy", to the wrapped listener. It ignores other modes and a null listener.
 */
package com.syverel.dpm.ble;

import android.util.Log;

import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.AppUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DummyConnectionTask implements TaskCompleteListener {

	private TaskCompleteListener task;
	private List<KeyValueEntry> devices;

	public DummyConnectionTask(TaskCompleteListener task, List<KeyValueEntry> devices) {
		super();
		this.task = task;
		this.devices = devices;
	}

	@Override
	public void taskCompleted(Map<String, ?> resultValueMap) {
		String taskMode = (String)resultValueMap.get("TASK_MODE");
		if ("TASK_MODE_REACTION".equals(taskMode) && task != null) {
			Map<String, Object> map = new HashMap<String, Object>();
			// Results are keyed by the management key built from each entry's option map, so
			// entries with equal keys overwrite each other.
			for (int i=0; i<devices.size(); i++) {
				KeyValueEntry entry = devices.get(i);
				String address = (String)entry.optionMap.get("address");
				if (FenvaDorUtil.isNullOrNone(address)) continue;
				Log.v("HOGE", "dummy : " + address + " : " + entry.optionText + ";");
				String resultText = AppUtil.testResult(1000, 10000f, 2);
				Log.v("HOGE", "dummy result : " + resultText + ";");
				map.put(BluetoothLeManager.createManagementKey(entry.optionMap), resultText);
			}
			Map<String, Object> result = new HashMap<String, Object>();
			// The incoming RESULT value is cast to Long and passed on as the received time.
			Long receivedTime = (Long)resultValueMap.get("RESULT");
			result.put("TASK_MODE", "TASK_MODE_BLE_DATA_RECEIVED");
			result.put("RESULT", map);
			result.put("TIME", receivedTime);
			result.put("ERROR", "dummy");
			this.task.taskCompleted(result);
		}
	}

}
