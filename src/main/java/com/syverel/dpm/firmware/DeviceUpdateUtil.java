/*
 * Holds string constants for the firmware update; DeviceUpdateTask reports WRITING_DATA,
 * TASK_ERROR and TASK_COMPLETED through its listener maps.
 */
package com.syverel.dpm.firmware;

public class DeviceUpdateUtil {

	public static final String DEVICE_UPDATE_FILE_PATH = "$DEVICE_UPDATE_FILE_PATH";
	public static final String DEVICE_FIRMWARE_UPDATE_FILE_PATH = "$DEVICE_FIRMWARE_UPDATE_FILE_PATH";

	// result (assign for task complete listner result)

	public static final String WRITING_DATA = "WRITING_DATA";

	public static final String DEVICE_UPDATE = "$DEVICE_UPDATE";

	public static final String TASK_ERROR = "TASK_ERROR";
	public static final String TASK_COMPLETED = "TASK_COMPLETED";

}
