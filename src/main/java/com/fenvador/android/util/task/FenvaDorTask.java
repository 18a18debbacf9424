/*
 * Shared string keys for the result maps that each task passes to
 * TaskCompleteListener.taskCompleted.
 */
package com.fenvador.android.util.task;

public class FenvaDorTask {

	/**
	 * タスクモード
	 */
	public static final String TASK_MODE = "TASK_MODE";

	/**
	 * タスク結果
	 */
	public static final String RESULT = "RESULT";

	/**
	 * URI
	 */
	public static final String URI = "URI";

	/**
	 * メッセージ
	 */
	public static final String MESSAGE = "MESSAGE";

	/**
	 * エラー
	 */
	public static final String ERROR = "ERROR";

	/**
	 * その他
	 */
	public static final String EXTRA = "EXTRA";

}
