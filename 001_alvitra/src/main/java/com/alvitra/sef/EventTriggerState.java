package com.alvitra.sef;

/**
 * Event Trigger state enumeration
 *   
 *
 */
public enum EventTriggerState 
{
	/** Trigger callback is not initialized in the trigger context */
	NOT_INITIALIZED,
	/** Trigger callback is initialized in the trigger context but disabled */
	INITIALIZED,
	/** Trigger callback is initialized in the trigger context and enabled for execution */
	ENABLED,
	/** Trigger callback is disabled for execution */
	DISABLED,
	/** Trigger is in illegal state */
	INVALID;
}
