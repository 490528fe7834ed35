package com.alvitra.sef.moderator;

/**
 * The EventConsumerReference interface returns details about an existing EventConsumer
 * instance.
 */
public interface EventConsumerReference extends ConsumerReference
{

	public String getEventFilter();
	public String getEventSelector();

	/**
	 * Tests an id against this consumer's event filter.
	 */
	public boolean matchesEventId(String eventId);
	/**
	 * True when the consumer does not receive events from its own source.
	 */
	public boolean noLocal();
	public String getGroupName();
	
}	// end EventConsumerReference
