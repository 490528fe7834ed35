package com.alvitra.sdo.event;

import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.SDOFormatException;
import com.alvitra.sdo.SDOPropertyException;
import com.alvitra.sdo.SDORuntimeException;
import com.alvitra.sdo.SecurityViolationException;
import com.alvitra.sdo.enums.StreamState;
import com.alvitra.sef.utils.Utils;

/**
 * StreamState Event carries the state, state message and position of a
 * stream.
 */
public final class StreamStateEvent extends AbstractMutableEvent implements EventDatagram {

    /**
     * The StreamState of this StreamStateEvent;
     */
    protected StreamState streamState = StreamState.CLOSE; // state of this stream

    /**
     * The stateMessage of this StreamStateEvent;
     */
    protected String stateMessage = null;

    /**
     * StreamPosition
     */
    protected long streamPosition = 0;

    /**
     * A new empty event which may be populated with data and emitted.
     */
    protected StreamStateEvent() {
        addAnnotations();
    }

    /**
     * A new empty event which may be populated with data and emitted.
     *
     * @param id an event id matching SDO nameing rules.
     */
    protected StreamStateEvent(String id) throws SDOFormatException {
        super(id);
        addAnnotations();
    }

    /**
     * Returns the StreamPosition
     */
    public long getStreamPosition() throws SecurityViolationException {
        assertReadAccess();
        return streamPosition;
    }

    /**
     * Sets the streamposition of this event.
     *
     * @param position the streamposition
     */
    public void setStreamPosition(long position) throws SecurityViolationException {
        assertState();
        assertWriteAccess();
        this.streamPosition = position;
    }

    /**
     * Return the StreamState description for this StreamStateEvent
     */
    public StreamState getStreamState() throws SecurityViolationException {
        assertReadAccess();
        return streamState;
    }

    /**
     * Sets the StreamState of this event.
     *
     * @param state the StreamState to set for this description
     */
    public void setStreamState(StreamState state) throws SecurityViolationException, SDOException {
        assertState();
        assertWriteAccess();
        streamState = state;
    }

    /**
     * Return the state description for this StreamStateEvent
     */
    public String getStateMessage() throws SecurityViolationException {
        assertReadAccess();
        return stateMessage;
    }

    /**
     * Sets the state message of this event.
     *
     * @param description the state message to set for this description
     */
    public void setStateMessage(String description) throws SecurityViolationException {
        assertState();
        assertWriteAccess();
        stateMessage = description;
    }

    /**
     * Gets the acknowledgement data for this StreamStateEvent
     */
    @Override
    protected Object getAcknowledgementData() throws SecurityViolationException, SDOException {
        return stateMessage;
    }

    /**
     * Adds the event annotation for StreamState to this event
     */
    protected void addAnnotations() {
        try {
            addAnnotationSafe("StreamState", "//streamState");
        } catch (Exception exception) {
            throw new SDORuntimeException("Adding of 'StreamState' annotation failed.", exception);
        }
    }

    @Override
    protected Class getPropertyClass(String sdrPath) throws SDOPropertyException {
        Class result = null;
        if (sdrPath.equals("//streamState") || sdrPath.equals("//stateMessage")) {
            result = String.class;
        } else if (sdrPath.equals("//streamPosition")) {
            result = Long.class;
        } else {
            throw new SDOPropertyException(getInvalidSDRPathMessage(sdrPath));
        }
        return result;
    }

    @Override
    public boolean equals(Object other) {
        return this == other
                || other instanceof StreamStateEvent
                && super.equals(other)
                && Utils.equalsNullSafe(streamState, ((StreamStateEvent) other).streamState)
                && Utils.equalsNullSafe(stateMessage, ((StreamStateEvent) other).stateMessage)
                && streamPosition == ((StreamStateEvent) other).streamPosition;
    }

}
