package com.alvitra.sdo.enums;

/**
 * Defines the end point request acknowledgement actions.
 *
 */
public enum AcknowledgeAction
{
    /**
     * Code that relies on ordinal() or compareTo sees a changed order if constants are inserted or
     * reordered.
     */
    ACKNOWLEDGE,
    ACKNOWLEDGE_AND_RETRY,
    ACKNOWLEDGE_AND_FORWARD,
    ACKNOWLEDGE_AND_DISCARD,
    ACKNOWLEDGE_AND_EXPIRE,
    ACKNOWLEDGE_UNDELIVERED,
    ACKNOWLEDGE_AND_SUSPEND,
    RESCIND,
    RESCIND_AND_FORWARD,
    RESCIND_AND_DISCARD
}
