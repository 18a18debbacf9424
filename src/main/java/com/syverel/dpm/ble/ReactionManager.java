/*
 * Chooses and starts a periodic reaction source from a type string: the executor type builds a
 * ReactionExecutor that runs at a fixed rate starting with no delay. Any other value builds a
 * ReactionHandler, or a StrictReactionHandler for the strict type, with strict and sync mode on.
 * Both report with task mode "TASK_MODE_REACTION", construction starts them, and stop halts
 * whichever one was built.
 */
package com.syverel.dpm.ble;

import com.fenvador.android.util.ReactionHandler;
import com.fenvador.android.util.task.TaskCompleteListener;

public class ReactionManager {
	public static String REACTION_MANAGER_TYPE_EXEUTOR = "REACTION_MANAGER_TYPE_EXEUTOR";
	public static String REACTION_MANAGER_TYPE_HANDLER = "REACTION_MANAGER_TYPE_HANDLER";
	public static String REACTION_MANAGER_TYPE_STRICT_HANDLER = "REACTION_MANAGER_TYPE_STRICT_HANDLER";

	protected ReactionExecutor reactionExecutor = null;
	protected ReactionHandler reactionHandler = null;
	private String reactionManagerType;

	public ReactionManager( String reactionManagerType, TaskCompleteListener listener, int interval) {
		this.reactionManagerType = reactionManagerType;
		// Unknown type strings fall through to a plain ReactionHandler.
		if ( REACTION_MANAGER_TYPE_EXEUTOR.equals( reactionManagerType)) {
			reactionExecutor = new ReactionExecutor( listener, interval);
			reactionExecutor.setTaskMode( "TASK_MODE_REACTION");
			reactionExecutor.setStrictMode( true);
			// A new shared thread key makes any earlier executor stop on its next tick.
			reactionExecutor.setThreadKey();
			reactionExecutor.startWithNoDelay( interval);
		} else {
			if ( REACTION_MANAGER_TYPE_STRICT_HANDLER.equals( reactionManagerType)) {
				reactionHandler = new StrictReactionHandler( listener, interval);
			} else {
				reactionHandler = new ReactionHandler( listener, interval);
			}
			reactionHandler.setTaskMode( "TASK_MODE_REACTION");
			reactionHandler.setStrictMode( true);
			reactionHandler.setSyncMode( true);
			reactionHandler.setThreadKey();
			reactionHandler.startWithNoDelay(0L);
		}
	}

	public void stop() {
		if ( REACTION_MANAGER_TYPE_EXEUTOR.equals( reactionManagerType)) {
			reactionExecutor.stop();
		} else {
			reactionHandler.stop();
		}
	}
}
