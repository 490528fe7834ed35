package com.alvitra.sef.evtrigger;

/**
 * Enumeration indicating at which stage of the action invocation the action should be called.
 */
public enum TriggerActionTime {
	BEFORE, 
	AFTER



}
