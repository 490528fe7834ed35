/*
 * Advisory raised by ContainerLogger's rotate once the rotation count exceeds the configured
 * generation limit. It carries that limit, the rotation count and the file size before rotation,
 * and its message shows the size in KB. The public no-argument constructor sets only the event id.
 */
package com.alvitra.sef.container;

import com.alvitra.sef.dispatcher.AbstractOperation;

public final class LogGenerationAdvisory extends AbstractLogAdvisory {
	public static final String EVENT_ID = "advisory.log.Generation";
	private long logSize;

	public LogGenerationAdvisory() {
		super(EVENT_ID);
	}

	LogGenerationAdvisory(int threshold, int currentValue, long logSize) {
		super(EVENT_ID, threshold, currentValue);
		this.logSize = logSize;
	}

	public int getThreshold() {
		return threshold;
	}

	public int getRotatedLogsNumber() {
		return (int)currentValue;
	}

	public long getLogSize() {
		return logSize;
	}

	public String getMessage() {
		return "Number of generated logs (" + currentValue + ") exceeded threshold (" + threshold + "). Log file size is " + AbstractOperation.Scale.KB.format(logSize) +".";
	}
}
