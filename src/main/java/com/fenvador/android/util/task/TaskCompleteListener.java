package com.fenvador.android.util.task;

import java.util.Map;

/**
 * ロード完了時のリスナー.
 *
 */
public interface TaskCompleteListener {
	// すべてキーはString..
	public void taskCompleted(Map<String, ?> resultMap);
}
