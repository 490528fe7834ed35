package com.alvitra.sdo.event;

import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.SDOFormatException;
import com.alvitra.sdo.SDORuntimeException;

/**
 * StreamEvent is a bytes event carrying the chunking settings of a stream.
 *
 * Chunking is controlled by the chunk size and chunk delay event properties.
 * The id of the matching chunk event is derived from the id of this event.
 */
public final class StreamEvent extends BytesEvent {

    /**
     * Name of the chunk size event property.
     */
    public static final String CHUNK_SIZE_PROPERTY = "chunkSize";

    /**
     * Delay between successive chunking reads
     */
    public static final String CHUNK_DELAY_PROPERTY = "chunkDelay";

    /**
     * Skip Full (unchunked) Event emit.
     */
    private transient boolean skipFullEvent = false;

    /**
     * A new empty event which may be populated with data and emitted.
     */
    protected StreamEvent() {
        initProperties();
    }

    /**
     * A new empty event which may be populated with data and emitted.
     *
     * @param id an event id matching SDO nameing rules.
     */
    protected StreamEvent(String id) throws SDOFormatException {
        super(id);
        initProperties();
    }

    protected void initProperties() {
        try {
            setEventIntProperty(CHUNK_SIZE_PROPERTY, 0);
            setEventLongProperty(CHUNK_DELAY_PROPERTY, 0L);
        } catch (Exception exception) {
            throw new SDORuntimeException("Adding properties failed.", exception);
        }
    }

    public String getChunkEventId() {
        return ChunkEvent.getEventId(eventId);
    }

    /**
     * Return the stream chunk size. Zero when no chunking is defined.
     */
    public int getChunkSize() {
        try {
            return getEventIntProperty(CHUNK_SIZE_PROPERTY);
        } catch (SDOException exception) {
            throw new RuntimeException(exception); // shouldn't happen
        }
    }

    /**
     * Sets the stream chunk size. When set to > zero, the StreamEvent is
     * chunked. When set to zero, chunking is disabled.
     */
    public void setChunkSize(int chunkSize) {
        try {
            setEventIntProperty(CHUNK_SIZE_PROPERTY, chunkSize);
        } catch (SDOException exception) {
            throw new RuntimeException(exception); // shouldn't happen
        }
    }

    /**
     * Return the stream chunk delay. Zero when no chunk delay is set.
     */
    public long getChunkDelay() {
        try {
            return getEventLongProperty(CHUNK_DELAY_PROPERTY);
        } catch (SDOException exception) {
            throw new RuntimeException(exception); // shouldn't happen
        }
    }

    /**
     * Sets the stream chunk delay.
     */
    public void setChunkDelay(long chunkDelay) {
        try {
            setEventLongProperty(CHUNK_DELAY_PROPERTY, chunkDelay);
        } catch (SDOException exception) {
            throw new RuntimeException(exception); // shouldn't happen
        }
    }

    /**
     * skipFullEvent returns true if the non-serializable (unchunked) composite
     * should be skipped.
     */
    public boolean skipFullEvent() {
        return skipFullEvent;
    }

    /**
     * setSkipFullEvent sets the skipFullEvent value for this StreamEvent. If
     * true, the non-serializable (unchunked) composite should be skipped.
     *
     * @see skipFullEvent
     */
    public void setSkipFullEvent(boolean skip) {
        skipFullEvent = skip;
    }
}
