package com.alvitra.sdo;

import com.alvitra.sdo.utils.SDOUtils;
import com.alvitra.sef.FabricComponent;
import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.sef.utils.Utils;

import java.util.Arrays;
import java.util.Date;

/**
 * <code>IAbstractEvent</code> is the base class for implementing Events.
 * An <em>Event</em> object contains event meta data, such 
 * as the event Id and the source Fabric Address.
 */

abstract public class IAbstractEvent extends CloneableDataObject implements ImmutableEventDatagram
{
	/**
	 * The source address in byte array format.
	 * @see FabricAddress
	 */
	protected byte[] eventSource = null;

	/**
	 * The event Id.
	 */
	protected String eventId = null;
	
	/**
	 * The key for this event.
	 */
	protected String eventKey = null;
	
	/**
	 * An optional group Id to which this event is a member.
	 */
	protected String eventGroupId = null;
	
	/**
	 * Durability flag.
	 */
	protected boolean durable = false;


	/**
	 * The time this event was coalesced.
	 */
	protected long timeStamp = 0;

	/**
	 * Indicates if the Event has been coalesced.
	 */
	protected boolean coalesced = false;
	

	/**
	 * Reference counter for data shared between clones.
	 */
	protected transient ReferenceCounter dataCounter = null;
	
	/**
	 * Create a new Abstract Event.
	 */
	protected IAbstractEvent()
	{
		super();
	}

	/** 
	 * Create a new Abstract Event identified by <code>eventId</code>.
	 * @param eventId the event id
	 * @throws SDOFormatException if <code>eventId</code> is invalid 
	 */
	protected IAbstractEvent(String eventId) throws SDOFormatException
	{
		this();
		setEventId(eventId);
	}

	/** 
	 * Set the event Id of the event.
	 * @param eventId the event id
	 * @throws SDOFormatException if <code>eventId</code> is invalid 
	 */
	public void setEventId(String eventId) throws SDOFormatException
	{
		// The event must not be coalesced yet. If validation throws, the previous id is kept.
		assertState();
		SDOUtils.validateEventId(eventId);
		this.eventId = eventId;
	}
	
	void resetEventId() {
		eventId = null;
	}

	/**
	 * Get the event Id.
	 * @return the event Id or <code>null</code> if not set
	 */
	@Override
	public String getEventId()
	{
		return this.eventId;
	}
	
	/**
	 * @see IAbstractDataObject#getSerialVersionUID()
	 */
	@Override
	public long getSerialVersionUID()
	{
		// This fixed value ignores any per-instance UID.
		long serialVersionUID = 9969000000302071L;

		return serialVersionUID;
	}

	
	/**
	 * Set the event Key.
	 * @param key the event Key or <code>null</code>
	 */
	public void setEventKey(String key)
	{
		assertState();
		this.eventKey = key;
	}
	
	/**
	 * Get the event Key.
	 * @return the event Key or <code>null</code> if not set
	 */
	@Override
	public String getEventKey()
	{
		return eventKey;
	}
	
	/**
	 * Set an optional Event Grouping Id.
	 * @param groupId an optional event grouping Id
	 */
	public void setEventGroupId(String groupId)
	{
		assertState();
		this.eventGroupId = groupId;
	}
	
	/**
	 * Get the event group Id.
	 * @return the eventGroupId
	 */
	@Override
	public String getEventGroupId()
	{
		return this.eventGroupId;
	}
	
	/**
	 * Get the time stamp set when the event was coalesced.
	 * @return The event timestamp.
	 */
	@Override
	public Date getTimestamp()
	{
		// The result is the epoch start when the event was never coalesced, because the timestamp
		// is still 0.
		return new Date(this.timeStamp);
	}

	/**
	 * Get a copy of the source address from which the event originates.
	 * @return The event source or <code>null</code> if unset.
	 */
	@Override
	public byte[] getEventSource()
	{
		// A copy is returned so callers cannot change the stored address bytes.
		return eventSource != null ? (byte[]) eventSource.clone() : null;
	}

	/**
	 * Mark an event as a durable event.
	 * @param isDurable <code>true</code> for a durable event (default <code>false</code>)
	 */
	public void setDurable(boolean isDurable)
	{
		assertState();
		this.durable = isDurable;
	}


	/**
	 * @see ImmutableEventDatagram#getDurable()
	 */
	@Override
	public boolean getDurable()
	{
		return this.durable;
	}

	/**
	 * Get transmit access level.
	 * @see ImmutableEventDatagram#getTransmitAccess()
	 */
	@Override
	public byte getTransmitAccess()
	{
		return 46;
	}

	/**
	 * Fail if the event has been coalesced and therefore cannot be modified.
	 */
	protected void assertState() throws SDORuntimeException
	{
		if (isCoalesced()) {
			throw new SDORuntimeException(ErrorMessages.format("Event [%1$s] is coalesced and cannot be modified.", eventId));
		}
	}

	/**
	 * Coalesce an event with the address of the given component.
	 * @param source the component belonging to the Fabric context 
	 */
	protected void coalesce(FabricComponent source) throws SDORuntimeException
	{
		coalesce(source.getFabricAddress());
	}

	/**
	 * Coalesce an event.  Timestamp and source are only set if not already present.
	 * @param sourceAddress the address of the sourcing component
	 */
	protected void coalesce(FabricAddress sourceAddress) throws SDORuntimeException
	{
		assertState();
		// On reuse after a partial reset, the earlier timestamp and source are kept. Only a full
		// reset, or a first coalesce, takes a new time and address.
		if (!isCoalescedAndReset())
		{
			this.timeStamp = System.currentTimeMillis();
			// With a null address the source stays null, so isCoalescedAndReset stays false, and a
			// later coalesce after a reset takes a new timestamp.
			if (sourceAddress != null) {
				this.eventSource = sourceAddress.toBinary();
			}
		}
		// From here on every setter that calls assertState throws until reset clears this flag.
		coalesced = true;
	}

	/**
	 * @return <code>true</code> if event has been coalesced.
	 * @see #coalesce(FabricComponent)
	 */
	public boolean isCoalesced()
	{
		return this.coalesced;
	}

	/**
	 * Checks if timestamp and event source are still set from an earlier coalesce.
	 * @return <code>true</code> if timestamp and event source are set
	 */
	protected boolean isCoalescedAndReset()
	{
		// A timestamp of 0 means it was never set. Both the timestamp and the source must be
		// present for them to count as set.
		return (this.timeStamp != 0 && this.eventSource != null);
	}

	/**
	 * Reset Event so it can be reused.
	 * @param full <code>true</code> to also clear timestamp and event source
	 */
	protected void reset(boolean full)
	{
		// Clearing only the flag lets setters work again while the earlier metadata is kept for
		// the next coalesce.
		coalesced = false;
		if (full) {
			timeStamp = 0;
			eventSource = null;
		}
	}

	/**
	 * Get data object for acknowledgement.  
	 * The default implementation has no data to acknowledge.
	 */
	protected Object getDataForAcknowledgement() throws SecurityViolationException, SDOException
	{
		return null;
	}
	
	/**
	 * Clone an event, sharing the data reference counter with the clone.
	 */
	@Override
	public synchronized IAbstractEvent clone()
	{
		IAbstractEvent newEvent = (IAbstractEvent) super.clone();
		
		// The first clone creates one counter and shares it with the copy. Later clones reuse the
		// counter already shared.
		if (dataCounter == null) {
			dataCounter = new ReferenceCounter();
			newEvent.dataCounter = dataCounter;
		}
		
		// After a first clone the count is 1, not 2, so cloneData copies data only from the second
		// clone onward.
		dataCounter.increment();
		return newEvent;	
	}
	
	
	/**
	 * Clone event data if it is shared with other clones.
	 * @throws SDOException 
	 */
	protected synchronized void cloneData() throws SDOException
	{
		// Data is copied only while another holder still shares the counter. This holder then
		// leaves the shared count.
		if(dataCounter != null && dataCounter.getCounter() > 1)
		{
			doCloneData();
			dataCounter.decrement();
			// Dropping the reference means this event no longer tracks sharing and will not copy
			// its data again.
			dataCounter = null;
		}
	}

	protected void cloneDataSafe() {
		try {
			cloneData();
		} catch (SDOException e) {
			// Checked SDOException is wrapped so callers that cannot declare it still see the
			// failure.
			throw new RuntimeException(e);
		}
	}
	/**
	 * Clone event data that is not safe to share between threads.
	 * The default implementation does nothing.
	 * @see #cloneData()
	 * @throws SDOException 
	 */
	protected void doCloneData() throws SDOException
	{
	}
	
	
	
	/**
	 * Reset reference counter.
	 */
	protected synchronized void resetDataCounter()
	{
		// This leaves the shared count without copying data, so this event stops tracking sharing.
		if(dataCounter != null && dataCounter.getCounter() > 1)
		{
			dataCounter.decrement();
			dataCounter = null;
		}
	}
	

	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (o instanceof IAbstractEvent) {
			IAbstractEvent e = (IAbstractEvent) o;
			// The data counter is left out of this comparison, so a clone equals its source until
			// their metadata differs.
			return Arrays.equals(this.eventSource, e.eventSource)
					&& (Utils.equalsNullSafe(this.eventId, e.eventId)
					&& Utils.equalsNullSafe(this.eventGroupId, e.eventGroupId)
					&& Utils.equalsNullSafe(this.eventKey, e.eventKey)
					&& durable == e.durable && timeStamp == e.timeStamp && coalesced == e.coalesced);
		}
		return false;
	}
}
