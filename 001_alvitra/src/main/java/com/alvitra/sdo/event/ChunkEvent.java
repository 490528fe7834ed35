package com.alvitra.sdo.event;

import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.SDORuntimeException;

/**
 * Event datagram class carrying one chunk of a streamed payload.
 */
public final class ChunkEvent extends BytesEvent {
	/**
	 * Property keeping number of the chunk in the stream.
	 */
	public static final String CHUNK_NUMBER_PROPERTY = "chunkNumber";
	
	/**
	 * Creates an instance and initializes predefined properties.
	 *
	 * @param eventId Event id.
	 */
	protected ChunkEvent(String eventId) {
		// Properties are set before the id, without going through the BytesEvent id constructor.
		initProperties();
		this.eventId = eventId;
	}
	
	protected void initProperties() {
		try {
			// -1 marks a chunk whose number has not been set yet.
			setEventIntProperty(CHUNK_NUMBER_PROPERTY, -1);
		} catch (Exception ex) {
			throw new SDORuntimeException("Adding properties failed.", ex);
		}
	}
	
	/**
	 * @return Streaming event id.
	 */
	public String getStreamEventId() {
		return getStreamEventId(eventId);
	}
	
	/**
	 * @return Chunk number or -1 if it has not been set.
	 */
	public int getChunkNumber() {
		try {
			return getEventIntProperty(CHUNK_NUMBER_PROPERTY);
		} catch (SDOException ex) {
			// The checked exception is wrapped so the getter can be used without a throws clause.
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * Sets chunk number for chunk.
	 *
	 * @param chunkNumber Chunk number.
	 */
	void setChunkNumber(int chunkNumber) {
		try {
			setEventIntProperty(CHUNK_NUMBER_PROPERTY, chunkNumber);
		} catch (SDOException ex) {
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * @param streamingEventId Streaming event id.
	 *
	 * @return Chunk event id.
	 */
	public static String getEventId(String streamingEventId) {
		return "e.chunk." + streamingEventId;
	}
	
	/**
	 * @param chunkEventId Chunk event id.
	 *
	 * @return Streaming event id.
	 */
	public static String getStreamEventId(String chunkEventId) {
		// Expects an id built by getEventId; a shorter string makes substring throw
		// StringIndexOutOfBoundsException.
		return chunkEventId.substring("e.chunk.".length());
	}
}
