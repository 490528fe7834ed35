/*
 * Lets a sink supply three per-level methods, while log(Level, message) routes each Trace level to
 * the matching one.
 */
package com.alvitra;

public interface Logger
{
	void logError(String message);
	void logInfo(String message);
	void logDebug(String message);

	default void log(Trace.Level level, String message)
	{
		switch (level) {
		case ERROR:
			logError(message);
			break;
		case INFO:
			logInfo(message);
			break;
		case DEBUG:
			logDebug(message);
			break;
		default:
			break;
		}
	}
}
