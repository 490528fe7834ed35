package com.alvitra.sef.enums;

/** 
 * Enumeration representing possible states of fabric components. 
 * <p/>
 * These states are independent from those maintained by containers. 
 */

public enum ComponentState {

	NOT_INITIALIZED,
	
	INITIALIZING,
	
	INITIALIZED,
	
	PENDING,
	
	STARTING,
	
	STARTED,
	
	SUSPENDING,
	
	SUSPENDED,
	
	RESUMING,
	
	STOPPING,
	
	STOPPED, 
	
	DESTROYING,
	
	DESTROYED, 
	
	SUSPECT, 
	
	OUTSYNC;

	/**
	 * Suspended, suspect and out-of-sync components still count as running; every state before
	 * STARTING and from STOPPING on does not.
	 */
	public boolean isRunning() {
		switch (this) {
			case NOT_INITIALIZED:
			case INITIALIZING:
			case INITIALIZED:
			case PENDING:
			case STOPPING:
			case STOPPED:
			case DESTROYING:
			case DESTROYED:
				return false;
			case STARTING:
			case STARTED:
			case SUSPENDING:
			case SUSPENDED:
			case RESUMING:
			case SUSPECT:
			case OUTSYNC:
				return true;
			// Unreachable for the listed constants; it keeps the switch total for the compiler.
			default:
				return false;
		}
	}
}
