/*
 * Holds constants shared by the logging screens: a task-mode name, tab tags, and timing and chart
 * limits.
 */
package com.syverel.dpm.func.logging;

public class LoggingUtil {

    // タスクモード
    public static final String TASK_MODE_STOP_LOGGING = "TASK_MODE_STOP_LOGGING";

    // タブのタグ
    public static final String LOGGING_TAB_TAG_VALUE = "f0";
    public static final String LOGGING_TAB_TAG_GRAPH = "f1";
    public static final String LOGGING_TAB_TAG_STATS = "f2";

    /**
     * Milliseconds (30 * 1000 = 30000), unlike the second-based constants below.
     */
    public static final int LOGGING_STOP_INTERVAL_IF_NO_READY = 30 * 1000;   // 30秒デバイスが取れない場合停止

    public static final int LOGGING_MIN_INTERVAL_SECOND = 5;            // 計測間隔最小値(秒)

    /**
     * 10 * 60 = 600 seconds.
     */
    public static final int LOGGING_AUTO_SAVE_INTERVAL_SECOND = 10 * 60;    // データ自動保存間隔(秒)
    public static final int LOGGING_CHART_MIN_RANGE = 128;              // グラフの最小範囲
}
