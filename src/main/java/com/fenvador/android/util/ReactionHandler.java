/*
 * Calls a listener repeatedly on this handler's looper at a fixed delay, passing a map with the
 * task mode, the message object, the extra map and the remaining count. Repetition ends when the
 * count reaches zero, when stop sets the delay to 0, or when another handler has issued a newer
 * thread key. In sync mode a start call is ignored while a message is still pending. Extras should
 * be set before starting.
 */
package com.fenvador.android.util;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.fenvador.android.util.task.TaskCompleteListener;

import java.util.HashMap;
import java.util.Map;

public class ReactionHandler extends Handler {
	
	private int debug = 0;
	protected TaskCompleteListener task;
	protected int delayTime;
	/**
	 * -1 means repeat without limit; a positive value counts down once per callback.
	 */
	protected int reactionCount = -1;
	protected String taskMode = TASK_MODE;
	/*
	 * 下記はスレッドを識別するためのキー。
	 * これが空（null）のときは識別値はないので任意のスレッドで復帰処理が行われる
	 * これが非空の場合は、THREAD_KEY と同じ場合のみ処理が実行される
	 * setThreadKey時は新しいスレッドKEYを作るため、以降のスレッドKey以外はいわゆる collapse 状態に
	 * スレッドがなることが期待される。
	 */
	protected String threadKey = null;
	// strictModeは処理時間を時間軸に合わせるのに用いる（未確認）
	protected boolean strictMode = false;
	// syncModeは、一つの処理終了時に次のMsgを送 る。複数のMsg送信を
	// 非同期に行い、終了順にタイマを進める場合に用いる
	protected boolean syncMode = false;
	/**
	 * In sync mode, true when no message is outstanding, which is what lets start send a new one.
	 */
	protected boolean consumed = true;
	public Map<String, String> extraMap;

	/**
	 * Shared across instances; each setThreadKey replaces it, so a handler holding an older key
	 * stops after its next callback.
	 */
	public static String THREAD_KEY = null;

	public static final String TASK_MODE = "ReactionHandler.TASK_MODE";

	public ReactionHandler(TaskCompleteListener task, int delayTime){
		this.task = task;
		this.delayTime = delayTime;
		extraMap = new HashMap<String,String>();
	}
	
	public void setDebug(int debugmode) {
		debug = debugmode;
	}
	public void setSyncMode(boolean syncmode) {
		syncMode = syncmode;
	}
	public void setStrictMode(boolean strictmode) {
		strictMode = strictmode;
	}

	// extra指定は Startの前に行う
	public void setExtra(String key, String extra){
		extraMap.put(key, extra);
	}

	/**
	 * Builds a random 32-character key from digits and letters and publishes it as the shared key.
	 */
	public void setThreadKey(){
		threadKey = FenvaDorUtil.getRandomPassword(
				"0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ", 32);
		THREAD_KEY = threadKey;
	}
	
	public void setTaskMode(String mode){
		taskMode = mode;
	}
	
	/**
	 * In sync mode a second start before the pending message is handled returns without sending.
	 */
	public void start(){
		if(debug > 2) Log.v("HOGE", "syncMode=" + syncMode + " : consumed=" + consumed);
		if(syncMode){
			if(consumed == false) return;
			consumed = false;
		}
		sendMessageDelayed( obtainMessage(), delayTime );
	}
	// delayを上書きすることが可能。	
	public void startWithNoDelay(long dtime){
		if(debug > 2) Log.v("HOGE", "syncMode=" + syncMode + " : consumed=" + consumed);
		if(syncMode){
			if(consumed == false) return;
			consumed = false;
		}
		sendMessageDelayed( obtainMessage(), dtime );
	}	
	public void start(int dtime){
		delayTime = dtime;
		if(debug > 2) Log.v("HOGE", "syncMode=" + syncMode + " : consumed=" + consumed);
		if(syncMode){
			if(consumed == false) return;
			consumed = false;
		}
		sendMessageDelayed( obtainMessage(), delayTime );
	}	

	public void setReactionCount(int iterCount){
		reactionCount = iterCount;
	}
	
	/**
	 * Queued messages are not removed, so one pending callback still runs and then does not
	 * reschedule.
	 */
	public void stop(){
		delayTime = 0;
	}
	
	public boolean isStoped(){
		return (delayTime == 0) ? true : false;
	}
	
	@Override
	public void handleMessage( Message msg ){
		long start = System.currentTimeMillis();
		Map<String, Object> resultMap = new HashMap<String, Object>();
		resultMap.put("TASK_MODE", taskMode);
		resultMap.put("RESULT", msg.obj);
		resultMap.put("EXTRA", extraMap);
		// Holds the count before this callback's decrement.
		resultMap.put("URI", reactionCount);
		task.taskCompleted( resultMap );
		// Starting from 3, callbacks see 3, 2 and 1, and the third one stops the handler.
		if(reactionCount > 0 ) reactionCount--;
		if(reactionCount == 0 ) stop();
		else if(threadKey != null && threadKey.equals(THREAD_KEY) == false) stop();
		consumed = true;
		// delayTime が 0 のときは停止条件だが、taskの中で値がchangeされる可能性があるので
		// taskCompleted 直後に判定する。
		if(delayTime == 0) return;
		consumed = false;
		// Strict mode subtracts the callback's run time from the delay, with a minimum of 1 ms; a
		// 100 ms delay and a 30 ms callback schedule the next message in 70 ms.
		if(strictMode){
			long past = System.currentTimeMillis() - start;
			long time = delayTime - past;
			if(time < 1) time = 1;
			sendMessageDelayed( obtainMessage(), time);
		} else {
			sendMessageDelayed( obtainMessage(), delayTime );
		}
	}
}
