/*
 * Lifecycle states held in FabricTimer's state field and reported by getState.
 */
package com.alvitra.lib.timer;

public enum FabricTimerState {
		CREATED,
		STARTED,
		SUSPENDED,
		STOPPED,
		CANCELLED,
		RESUMED,
		RESET,
		EXPIRED;
}
