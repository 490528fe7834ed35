/*
 * Callback contract that receives an OutOfMemoryError to react to it.
 */
package com.alvitra.sef.exchange;

public interface OutOfMemoryErrorHandler {
	public void handle(OutOfMemoryError error);
}
