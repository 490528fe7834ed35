package com.alvitra.sdo.advisory;

import com.alvitra.sdo.AdvisoryEventDatagram;
import com.alvitra.sdo.IAbstractEvent;
import com.alvitra.sdo.SDOException;

import java.util.Arrays;

/**
 * Base advisory event.
 *
 */
public class AdvisoryEvent extends IAbstractEvent implements AdvisoryEventDatagram
{
	/**
	 * Event (optional) correlation id.
	 */
	protected byte [] correlationId = null;

	/**
	 * Construct Advisory Message
	 */
	protected AdvisoryEvent()
	{
	}

	protected AdvisoryEvent(String eventId)
		throws SDOException
	{
		super(eventId);
	} // protected AdvisoryEvent


	// ----- AdvisoryEventDatagram interface methods -------------------------------

	/**
	 * Sets correlation ID.
	 *
	 * @param correlationId
	 * @see AdvisoryEventDatagram#setCorrelationId
	 */
	public void setCorrelationId(String correlationId)
	{
		// Each setter calls assertState first, so a state that rejects changes stops the update
		// before any field is touched.
		assertState();
		// Encoded with the platform default charset, and getCorrelationId decodes the same way;
		// null clears the ID.
		this.correlationId = (correlationId != null) ? correlationId.getBytes() : null;
	} // public void setCorrelationId

	/**
	 * Sets correlation ID as an array of bytes.
	 */
	public void setCorrelationIdAsBytes(byte[] correlationId)
	{
		assertState();
		// The caller's array is stored without copying, so later changes the caller makes to it
		// show through.
		this.correlationId = correlationId;
	} // public void setCorrelationIdAsBytes

	/**
	 * Sets event group id.
	 *
	 * @param group
	 * @see AdvisoryEventDatagram#setEventGroupId
	 */
	public void setEventGroupId( String group)
	{
		assertState();
		super.setEventGroupId( group);
	} // public void setEventGroupId

	/**
	 * Sets event key.
	 *
	 * @param key
	 * @see AdvisoryEventDatagram#setEventKey
	 */
	public void setEventKey( String key)
	{
		assertState();
		super.setEventKey( key);
	} // public void setEventKey

	/**
	 * Returns correlation ID.
	 *
	 * @return correlation ID
	 * @see AdvisoryEventDatagram#getCorrelationId
	 */
	public String getCorrelationId()
	{
		// A null ID yields null, not an empty string.
		return (correlationId != null) ? new String(correlationId) : null;
	} // public String getCorrelationId

	/**
	 * Returns correlation ID as an array of bytes.
	 */
	public byte[] getCorrelationIdAsBytes()
	{
		// Returns a copy, so callers cannot modify the stored ID.
		return (correlationId != null) ? (byte[])correlationId.clone() : null;
	} // public byte[] getCorrelationIdAsBytes


	// ----- Object methods --------------------------------------------------------

    /**
	 * Compares payloads.
	 * @param other is the object to compare to.
	 * @return a boolean indicating the result of the equality comparison.
	 */
	public boolean equals(Object other)
	{
		// Two events are equal only when the base fields match and the correlation ID bytes match
		// exactly; two null IDs count as equal.
		return (this == other) || ((other instanceof AdvisoryEvent)
			&& super.equals(other)
			&& Arrays.equals(correlationId, ((AdvisoryEvent)other).correlationId));
	} // public boolean equals


} // public class AdvisoryEvent
