/*
 * Tracks whether one consumer is handling an event: busy() records the event's id, source and
 * start time, and free() resets all of them to the idle defaults.
 */
package com.alvitra.lib.dispatcher;

import com.alvitra.sdo.ImmutableEventDatagram;

public class ConsumerState {

    public enum WorkingState {
        BUSY,
        FREE;

        @Override
        public String toString() {
            // Prints constants in lowercase, e.g. BUSY as "busy".
            return name().toLowerCase();
        }
    }

    private WorkingState workingState = WorkingState.FREE;
    private String eventId = null;
    private byte[] eventSource = null;
    /**
     * -1 means no event is in progress; busy() sets it to System.currentTimeMillis() and free()
     * restores -1.
     */
    private long startTime = -1L;

    public WorkingState getWorkingState() {
        return workingState;
    }

    public String getEventId() {
        return eventId;
    }

    public byte[] getEventSource() {
        return eventSource;
    }

    public long getStartTime() {
        return startTime;
    }

    synchronized void busy(ImmutableEventDatagram event) {
        this.workingState = WorkingState.BUSY;
        this.eventId = event.getEventId();
        this.eventSource = event.getEventSource();
        this.startTime = System.currentTimeMillis();
    }

    synchronized void free() {
        this.workingState = WorkingState.FREE;
        this.eventId = null;
        this.eventSource = null;
        this.startTime = -1L;
    }
}
