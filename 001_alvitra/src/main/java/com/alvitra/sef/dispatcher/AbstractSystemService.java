/*
 * Exposes system-level event consumer operations to service subclasses by forwarding each call to
 * the connection object, which must be an AbstractFabricConnection; the service keeps no state of
 * its own.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.cli.tlp.FabricConnection;
import com.alvitra.cli.tlp.FabricConnectionException;
import com.alvitra.sef.EventAsyncConsumer;
import com.alvitra.sef.FabricEventDispatcherException;
import com.alvitra.sef.FabricEventListener;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.service.AbstractService;

public abstract class AbstractSystemService extends AbstractService {
    //==================================================================================================================
    // Fabric Exchange services
    //==================================================================================================================

    public EventAsyncConsumer createSystemEventAsyncConsumer(
        FabricConnection            connection,
        String                      consumerName,
        FabricEventListener        listener,
        String                      eventFilter,
        String                      eventSelector,
        EventScope                  scope,
        boolean                     noLocal
    ) throws FabricConnectionException, FabricEventDispatcherException {
        // The cast means any other FabricConnection implementation fails with ClassCastException;
        // all arguments pass through unchanged and the created consumer is returned as is.
        return ((AbstractFabricConnection)connection).createSystemEventAsyncConsumer(consumerName, listener, eventFilter, eventSelector, scope, noLocal);
    }

    /**
     * The same cast rule applies, and the consumer is identified only by its name.
     */
    public void dropSystemConsumer(FabricConnection connection, String consumerName) throws FabricConnectionException {
        ((AbstractFabricConnection)connection).dropSystemConsumer(consumerName);
    }
}
