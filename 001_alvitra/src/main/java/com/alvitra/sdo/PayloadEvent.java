package com.alvitra.sdo;

/**
 * This is a common interface for all events that have payload parameter.
 */
public interface PayloadEvent
{
	/**
	 * Finds out class of object, contained in the given event here.
	 * 
	 * @return Class of contained object.
	 */
	Class getPayloadClass();
}
