package com.alvitra.sef.container;

import com.alvitra.sdo.advisory.AdvisoryEvent;

/**
******************************************************************************
 * Base class for log advisories carrying a threshold and a current value.
 *****************************************************************************/
abstract class AbstractLogAdvisory
    extends AdvisoryEvent

{
    /***************************************************************************
     * Attributes
     **************************************************************************/
    protected int threshold;
    /**
     * The value is a long while the threshold is an int, so values beyond the int range can still
     * be reported.
     */
    protected long currentValue;

    /**************************************************************************
     * Constructors
     *************************************************************************/

    /**
     * Creates a log advisory instance
     *
     * @param eventId a general category name to describe this advisory
     */
    AbstractLogAdvisory(String eventId)
    {
        this.eventId = eventId;
    }

    /**
     * Creates a log advisory instance
     *
     * @param eventId a general category name to describe this advisory
     * @param threshold the threshold of this advisory
     * @param currentValue the current value compared with the threshold
     */
    AbstractLogAdvisory(String eventId, int threshold, long currentValue)
    {
        // Delegates so that the event id is always set the same way as by the one-argument
        // constructor.
        this(eventId);
        this.threshold = threshold;
        this.currentValue = currentValue;
    }
}
