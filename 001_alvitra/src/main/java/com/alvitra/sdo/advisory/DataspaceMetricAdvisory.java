package com.alvitra.sdo.advisory;

/**
 * Advisory for Dataspace specific metric collection.
 *
 */
public final class DataspaceMetricAdvisory extends MetricAdvisory {

    /**
	 * Constant defining the Advisory Event ID.
	 */
	public final static String EVENT_ID = "advisory.ds.metric";

    public DataspaceMetricAdvisory()
	{
        super();
        // The ID is assigned after super(), so it overrides anything the MetricAdvisory
        // constructor set.
        this.eventId = EVENT_ID;
    }

} // end DataspaceMetricAdvisory
