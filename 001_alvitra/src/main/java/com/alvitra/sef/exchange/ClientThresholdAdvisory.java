/*
 * Advisory event that records, for one protocol, a threshold, the value observed against it and
 * the kind of threshold it concerns; every instance carries the fixed EVENT_ID.
 */
package com.alvitra.sef.exchange;

import com.alvitra.runtime.stats.threshold.ThresholdAdvisoryType;
import com.alvitra.sdo.advisory.AdvisoryEvent;

public final class ClientThresholdAdvisory extends AdvisoryEvent {
	public static final String EVENT_ID = "advisory.fabric.ClientThreshold";
	
	private String protocol;
	private ThresholdAdvisoryType type;
	private int threshold;
	private int currentValue;
	
	public ClientThresholdAdvisory() {
		this.eventId = EVENT_ID;
	}
	
	/**
	 * Chains to the no-argument constructor first so the event id is set before the payload fields
	 * are filled in.
	 */
	public ClientThresholdAdvisory(String protocol, ThresholdAdvisoryType type, int threshold, int currentValue) {
		this();
		this.protocol = protocol;
		this.type = type;
		this.threshold = threshold;
		this.currentValue = currentValue;
	}

	public String getProtocol() {
		return protocol;
	}

	public ThresholdAdvisoryType getType() {
		return type;
	}

	public int getThreshold() {
		return threshold;
	}

	public int getCurrentValue() {
		return currentValue;
	}
	
	
}
