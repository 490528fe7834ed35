/*
 * Holds one process state change as plain private fields, each with a getter and setter that store
 * or return the value unchanged, with no validation or conversion.
 */
package com.alvitra.ds.schema.collection.qspace.pqueue;

import com.alvitra.sdo.CloneableDataObject;

/**
 * Payload of the event that a process queue raises when the state of a process changes. The
 * timestamps are kept as text.
 */
public class ProcessStateChange extends CloneableDataObject {

    private String processId;
    private String eventId;
    private String processGroupId;
    private String processStep;
    /**
     * The only primitive field, so an attempt that was never set reads as zero, while every String
     * field reads as null.
     */
    private int attempt;
    /**
     * Free text: the setter accepts any value, null included.
     */
    private String state;
    /**
     * No accessor parses or checks this text, so a malformed timestamp surfaces only in code that
     * later reads it.
     */
    private String timestampCreated;
    private String timestampAcknowledged;
    /**
     * Kept as text like the timestamps, with no format enforced here.
     */
    private String expiration;

    public String getProcessId() {
        return processId;
    }

    public void setProcessId(String processId) {
        this.processId = processId;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getProcessGroupId() {
        return processGroupId;
    }

    public void setProcessGroupId(String processGroupId) {
        this.processGroupId = processGroupId;
    }

    public String getProcessStep() {
        return processStep;
    }

    public void setProcessStep(String processStep) {
        this.processStep = processStep;
    }

    public int getAttempt() {
        return attempt;
    }

    /**
     * Any int is accepted, negative values included; no range is checked.
     */
    public void setAttempt(int attempt) {
        this.attempt = attempt;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getTimestampCreated() {
        return timestampCreated;
    }

    public void setTimestampCreated(String timestampCreated) {
        this.timestampCreated = timestampCreated;
    }

    public String getTimestampAcknowledged() {
        return timestampAcknowledged;
    }

    public void setTimestampAcknowledged(String timestampAcknowledged) {
        this.timestampAcknowledged = timestampAcknowledged;
    }

    public String getExpiration() {
        return expiration;
    }

    public void setExpiration(String expiration) {
        this.expiration = expiration;
    }
}
