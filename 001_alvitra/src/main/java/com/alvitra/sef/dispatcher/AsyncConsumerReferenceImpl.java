/*
 * Async consumer reference that delegates matching, delivery mode and spin wait to an underlying
 * consumer. The constructor gives the base class the ASYNC_CONSUMER role and the wrapper's own
 * inner consumer. It then binds this reference back to the wrapper.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.lib.evqueue.DeliveryMode;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.sef.moderator.AsyncConsumerReference;
import com.alvitra.sef.moderator.ExchangeRole;

class AsyncConsumerReferenceImpl extends AbstractAsyncConsumerReference
	implements AsyncConsumerReference {

	AsyncConsumerReferenceImpl(FabricEventAsyncConsumerImpl underlyingConsumer, FabricAddress hostAddress, EventScope scope, FabricAddress updateAddress,
			boolean localNoEcho, FabricGroupLinkImpl groupLink) {
		super(ExchangeRole.ASYNC_CONSUMER, hostAddress, scope, updateAddress, localNoEcho, groupLink, underlyingConsumer.underlyingConsumer);
		// Binding happens only after the base constructor has finished setting up this reference.
		underlyingConsumer.bind(this);
	}

	@Override
	public boolean matches(ImmutableEventDatagram event) {
		return underlyingConsumer.matches(event);
	}

	@Override
	public DeliveryMode getDeliveryMode() {
		return underlyingConsumer.getDeliveryMode();
	}

	@Override
	public long getDeliverySpinWait() {
		return underlyingConsumer.getDeliverySpinWait();
	}

}
