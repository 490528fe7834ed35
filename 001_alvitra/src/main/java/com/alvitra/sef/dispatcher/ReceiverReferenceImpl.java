package com.alvitra.sef.dispatcher;

import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.sef.moderator.ExchangeRole;
import com.alvitra.sef.moderator.ReceiverReference;

/**
 * Implementation of {@link ReceiverReference} interface
 */

class ReceiverReferenceImpl extends AbstractAsyncConsumerReference
implements ReceiverReference {

    ReceiverReferenceImpl(FabricEventReceiverImpl fabricImpl, 
	        FabricAddress componentAddress, 
	        EventScope eventScope, FabricAddress address,
	        boolean noLocal,
	        FabricGroupLinkImpl groupLink) {

        // Reuses the consumer already owned by the fabric receiver, so matching here and in the
        // receiver share one filter.
        super(ExchangeRole.RECEIVER, componentAddress, eventScope, address, noLocal, groupLink, fabricImpl.underlyingConsumer);
        // Binding happens after super() so the receiver sees a reference whose address, scope and
        // group link are already set.
        fabricImpl.bind(this);
    }

    /**
     * Check if event matches this receiver. 
     *
     * @param event event to check
     * @return true if event matches
     */
    @Override
    public boolean matches(ImmutableEventDatagram event) {
        // Matching is delegated to the shared consumer.
        return underlyingConsumer.matches(event);
    }
}
