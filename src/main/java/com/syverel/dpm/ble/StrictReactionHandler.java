/*
 * Each message calls the listener with the current time and counts down a positive inherited
 * reactionCount. It calls stop when the count hits zero, or when the inherited threadKey is set
 * and differs from THREAD_KEY. When delayTime is not zero it then schedules the next message. The
 * wait is measured from the first message, so ticks keep a fixed grid and don't drift by the
 * listener's run time.
 */
package com.syverel.dpm.ble;

import android.os.Message;
import android.util.Log;

import com.fenvador.android.util.ReactionHandler;
import com.fenvador.android.util.task.TaskCompleteListener;

import java.util.HashMap;
import java.util.Map;

public class StrictReactionHandler extends ReactionHandler {
	public static final String TASK_MODE = "StrictReactionHandler.TASK_MODE";
	/**
	 * -1 until the first message handled records its time as the grid origin.
	 */
	private long startTimeMillis = -1;
	private long delayTotalTime = 0;
	private int debug = 3;
	
	public StrictReactionHandler(TaskCompleteListener task, int delayTime) {
		super(task, delayTime);
	}

	@Override
	public void handleMessage(Message msg) {
        long currentTimeMillis = System.currentTimeMillis();
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("TASK_MODE", taskMode);
        map.put("RESULT", currentTimeMillis);
        map.put("EXTRA", extraMap);
        map.put("URI", reactionCount);
        task.taskCompleted(map);
        if( reactionCount > 0 ) {
			reactionCount--;
        }
        if( reactionCount == 0 ) {
        	stop();
        } else if( threadKey != null && !threadKey.equals(THREAD_KEY) ) {
        	stop();
        }
 
        consumed = true;
        if( delayTime == 0 ) {
        	return;
        }
        consumed = false;
        long waitTime;
        if( startTimeMillis == -1 ) {
        	startTimeMillis = currentTimeMillis;
        	// First wait is the period less the time the listener just took, never below 1 ms.
        	waitTime = delayTime + currentTimeMillis - System.currentTimeMillis();
        	if( waitTime < 1 ) {
	        	waitTime = 1;
        	}
        	delayTotalTime += delayTime;
    		if( debug > 2 ) Log.v("HOGE", "Time("+startTimeMillis+", "+delayTotalTime+", "+currentTimeMillis+" : "+waitTime+")");
        	sendMessageDelayed(obtainMessage(0), waitTime);
        } else {
        	// The wait is the period minus how far the clock has run past the planned schedule;
        	// e.g. delayTime 100, start 1000, delayTotalTime 100 and now 1105 give 100 - 5 = 95,
        	// so the next tick lands near 1200.
        	waitTime = delayTime - (currentTimeMillis - startTimeMillis - delayTotalTime);
        	if( waitTime < 1 ) {
	        	waitTime = 1;
        	}
        	delayTotalTime += delayTime;
    		if( debug > 2 ) Log.v("HOGE", "Time("+startTimeMillis+", "+delayTotalTime+", "+currentTimeMillis+" : "+waitTime+")");
        	sendMessageDelayed(obtainMessage(0), waitTime);
        }
	}
}
