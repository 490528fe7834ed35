/*
 * Holds the state shared by threshold advisories: type, threshold value and measured value, copied
 * from a Threshold whose key becomes the event key only when not null.
 */
package com.alvitra.runtime.stats.threshold;

import com.alvitra.sdo.advisory.AdvisoryEvent;

abstract class AbstractThresholdAdvisory extends AdvisoryEvent
{
	/**
	 * Stays ABOVE_THRESHOLD when only the id constructor runs.
	 */
	protected ThresholdAdvisoryType type = ThresholdAdvisoryType.ABOVE_THRESHOLD;
	protected int threshold;
	protected int currentValue;
	
	/**
	 ** Creates a new advisory event.
	 */
	protected AbstractThresholdAdvisory(String eventId)
	{
		this.eventId = eventId;
	}
	
	/**
	 * Creates a new advisory event.
	 */
	protected AbstractThresholdAdvisory(final String eventId, final ThresholdAdvisoryType type, final Threshold threshold, final int currentValue)
	{
		this(eventId);
		this.type = type;
		this.threshold = threshold.getValue();
		this.currentValue = currentValue;
		if (threshold.getKey() != null)
			setEventKey(threshold.getKey());
	}
}
