package com.alvitra.sef.moderator;

import com.alvitra.lib.evqueue.DeliveryMode;
import com.alvitra.sef.enums.FlowControlMode;
import com.alvitra.sef.exchange.FabricExchangeException;

/**
 * The AsyncConsumerReference interface returns details about an existing AsyncConsumer
 * instance.
 */
public interface AsyncConsumerReference extends EventConsumerReference
{
	/**
	 * Configured queue limit; getCurrentDepth() gives the live count.
	 */
	public int getMaxDepth();
	/**
	 * How the consumer behaves once its queue reaches getMaxDepth().
	 */
	public FlowControlMode getFlowControlMode();
	public DeliveryMode getDeliveryMode();
	public long getDeliverySpinWait();
	/**
	 * Reads live queue state, so unlike the configured getters it can fail with a
	 * FabricExchangeException.
	 */
	public int getCurrentDepth() throws FabricExchangeException;
}	// end AsyncConsumerReference
