/*
 * Periodic tick source: a one-thread scheduled executor calls handleReaction, which posts a result
 * map (task mode, timestamp, extras, remaining count) to the listener on the main thread. It then
 * stops itself when the count reaches zero, when the interval is zero or when another instance has
 * taken the shared thread key. Stopping and restarting go through shutdown, which tears the
 * executor down on the main thread.
 */
package com.syverel.dpm.ble;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.task.TaskCompleteListener;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ReactionExecutor {

	private int debug = 0;
	private ScheduledThreadPoolExecutor executor = null;
	private Handler handler = null;
	/**
	 * Negative means unlimited because only positive counts are decremented; e.g. 3 gives three
	 * ticks, and the third brings it to 0 and stops.
	 */
	private int reactionCount = -1;
	String taskMode = TASK_MODE;
	private String threadKey = null;
	/**
	 * True schedules at a fixed rate, false with a fixed delay between runs.
	 */
	private boolean strictMode = false;
	private ScheduledFuture scheduledFuture = null;

	public final static String TASK_MODE = "ReactionManager.TASK_MODE";
	/**
	 * Static, so every instance sees the newest key; an executor holding an older key stops on its
	 * next tick.
	 */
	public static String THREAD_KEY;

	private TaskCompleteListener task;
	public Map<String, String> extraMap;
	private long interval;

	public ReactionExecutor( TaskCompleteListener task, int interval) {
		this.handler = new Handler( Looper.getMainLooper());
		this.task = task;
		this.interval = interval;
		this.extraMap = new HashMap<>();
	}


	public void setDebug(int debug) {
		this.debug = debug;
	}

	public void setStrictMode( boolean strictmode) {
		this.strictMode = strictmode;
	}

	public void setExtra( String key, String value) {
		extraMap.put( key, value);
	}

	public void setThreadKey() {
		THREAD_KEY = this.threadKey = FenvaDorUtil.getRandomPassword("0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ", 32);
	}

	public void setTaskMode(String taskMode) {
		this.taskMode = taskMode;
	}

	/**
	 * When an executor already exists, this call becomes a restart: shutdown(true) later calls
	 * start(30, interval) on the main thread, and the delay and interval passed here are not used.
	 */
	private synchronized void start( long delayMilliseconds, long intervalMilliseconds) {
		if ( debug > 2) Log.v( "HOGE", "start("+ delayMilliseconds + ", " + intervalMilliseconds +")");
		if ( executor != null) {
			shutdown( true);
			return ;
		}
		this.executor = new ScheduledThreadPoolExecutor(1);
		if ( strictMode) {
			scheduledFuture = executor.scheduleAtFixedRate(new Runnable() {
				@Override
				public void run() {
					handleReaction();
				}
			}, delayMilliseconds, intervalMilliseconds, TimeUnit.MILLISECONDS);
		} else {
			scheduledFuture = executor.scheduleWithFixedDelay(new Runnable() {
				@Override
				public void run() {
					handleReaction();
				}
			}, delayMilliseconds, intervalMilliseconds, TimeUnit.MILLISECONDS);
		}
	}

	public void start() {
		start( this.interval, this.interval);
	}

	public void startWithNoDelay( long intervalMilliseconds) {
		start( 0L, intervalMilliseconds);
	}

	public void start( long interval) {
		this.interval = interval;
		start( this.interval, this.interval);
	}

	public void setReactionCount( int count) {
		reactionCount = count;
	}

	public void shutdown( final boolean withStart) {
		// Cancels on the calling thread; the executor teardown is posted to the main thread and
		// waits up to 30 s for termination.
		scheduledFuture.cancel(true);
		handler.post( new Runnable() {
			@Override
			public void run() {
				if( executor != null) {
					executor.shutdown();
					try {
						executor.awaitTermination( 30, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					executor.shutdownNow();
					executor = null;
				}
				scheduledFuture = null;
				// Restarts only when the interval is not zero, which a preceding stop() sets.
				if ( withStart && ReactionExecutor.this.interval != 0) {
					start( 30, ReactionExecutor.this.interval);
				}
			}
		});
	}

	public void stop() {
		stop( 0);
	}
	public void stop( int interval) {
		// Stores the interval before shutting down so that isStoped turns true and shutdown does
		// not restart.
		this.interval = interval;

		if( executor != null) {
			shutdown( false);
		}
	}

	public boolean isStoped() {
		return this.interval == 0;
	}

	public void handleReaction() {
		final long now = System.currentTimeMillis();
		if ( debug > 2) Log.v( "HOGE", "handleReaction : " + now);
		handler.post( new Runnable() {
			@Override
			public void run() {
				Map resultMap = new HashMap();
				resultMap.put( "TASK_MODE", taskMode);
				resultMap.put( "RESULT", now);
				resultMap.put( "EXTRA", extraMap);
				resultMap.put( "URI", reactionCount);
				task.taskCompleted( resultMap);
			}
		});

		// Decrements after the post, so the listener sees the count as it was before this tick.
		if ( reactionCount > 0 ) reactionCount--;
		if ( debug > 2) Log.v( "HOGE", "reactionCount = " + reactionCount);
		if ( reactionCount == 0) {
			stop(0);
		} else if ( threadKey != null && !threadKey.equals( THREAD_KEY)) {
			stop( 0);
		}

		if ( debug > 2) Log.v( "HOGE", "period = " + interval);
		if ( interval == 0) {
			stop( 0);
		}
	}
}
