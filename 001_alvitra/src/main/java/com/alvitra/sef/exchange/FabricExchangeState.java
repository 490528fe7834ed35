package com.alvitra.sef.exchange;

/**
 * Captures possible state changes to the Fabric.
 * 
 */
public enum FabricExchangeState {

	/**
	 * Join states come first and token states after; code that relies on the ordinal breaks if
	 * this order changes.
	 */
	JOIN_IN_PROGRESS, JOIN_COMPLETED, JOIN_FAILED, FORCED_DETACH_FROM_SYSPLEX, TOKEN_DELAYED, TOKEN_PASSING_TIMEOUT, TOKEN_LOST, TOKEN_RESTARTED, TOKEN_RESTART_FAILED;

}
