/*
 * Advisory raised once per log generation when the log size reaches the configured percentage of
 * the maximum size. currentValue holds the size in bytes and threshold the percentage.
 */
package com.alvitra.sef.container;

import com.alvitra.sef.dispatcher.AbstractOperation;

public final class LogThresholdAdvisory extends AbstractLogAdvisory {
	public static final String EVENT_ID = "advisory.log.Threshold";

	public LogThresholdAdvisory() {
		super(EVENT_ID);
	}

	LogThresholdAdvisory(int threshold, long currentValue) {
		super(EVENT_ID, threshold, currentValue);
	}

	public int getThreshold() {
		return threshold;
	}

	public long getLogSize() {
		return (long)currentValue;
	}

	public String getMessage() {
		return "Log file size (" + AbstractOperation.Scale.KB.format(currentValue) + ") exceeded threshold (" + threshold + "%).";
	}
}
