package com.alvitra.sef.moderator;

/**
 * The DirectConsumerReference interface returns details about an existing DirectConsumer
 * instance.
 */
public interface DirectConsumerReference extends EventConsumerReference
{
	/**
	 * Redeclares the EventConsumerReference getters with the same signatures; the contract does
	 * not change.
	 */
	public String getEventFilter();
	public String getEventSelector();
}	// end DirectConsumerReference
