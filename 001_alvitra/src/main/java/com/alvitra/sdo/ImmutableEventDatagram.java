package com.alvitra.sdo;

import java.util.Date;

/**
 * The ImmutableEventDatagram is the base interface for all other
 * event interfaces within the Datagram Hierarchy.
 * <p>
 * This interface specifies the fields that are common to all
 * Datagrams.</p>
 */
public interface ImmutableEventDatagram extends StructuredDataObject
{

	/**
	 * Event string id for the following standard format uses:
	 * <p>To indicate events carried by standard format
	 * Data Objects.</p>
	 */
	public static final String SEMANTIC_TYPE_NAME = "event";

	/**
	 * Gets the string Event ID of this event.
	 *
	 * @return The Event ID of this event.
	 */
	public String getEventId();

	/**
	 * Gets the time at which this event was constructed.
	 *
	 * @return The time at which this event was constructed.
	 */
	public Date getTimestamp();

	/**
	 * Gets the delivery guarantee of this event.
	 *
	 * @return The delivery expectation of this event.
	 */
	public byte getTransmitAccess();

	/**
	 * Gets source address of this event in binary format.
	 *
	 * @return The source address of this event.
	 */
	public byte[] getEventSource();

	/**
	 * Gets the flag which indicates that events must be persistent.
	 *
	 * @return true if this event is persistent; false otherwise.
	 */
	public boolean getDurable();

	/**
	 * Clones this event.
	 * 
	 * @return A copy of this event.
	 */
	public ImmutableEventDatagram clone();

	/**
	 * Gets the routing key identifying a topic for publish/subscribe
	 * routing.
	 *
	 * @return Set publish/subscribe routing key.
	 */
	public String getEventKey();

	/**
	 * Gets the group identifier for event grouping operations.
	 *
	 * @return Event group identifier.
	 */
	public String getEventGroupId();
}
