package com.alvitra.sdo.advisory;

/**
 * Advisory for the "advisory.service.metric" event: contains a single Metric
 * event for a service.
 *
 */
public final class ServiceMetricAdvisory extends MetricAdvisory
{
	/** Advisory event name. */
	public static final String EVENT_ID = "advisory.service.metric";

	/**
	 * Creates an advisory for the service metric event. 
	 */
	public ServiceMetricAdvisory()
	{
		// Only the event id differs from MetricAdvisory; the metric fields are filled later by
		// init.
		eventId = EVENT_ID;
	}
}
