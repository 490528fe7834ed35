/*
 * Keeps four registries of consumers keyed by name: direct, async, request and receivers. Each is
 * a ConcurrentHashMap created lazily on first add. Public lookups hide names starting with "sys$",
 * which only the package-private system lookups return. destroyConsumers tears each entry down
 * through hooks that subclasses supply, then empties and nulls the maps so a later add starts with
 * a fresh map. The log helpers route to Trace with this object as the source.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.Trace;
import com.alvitra.sef.EventAsyncConsumer;
import com.alvitra.sef.EventConsumer;
import com.alvitra.sef.EventReceiver;
import com.alvitra.sef.EventRequestConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

abstract class AbstractFabricConsumerStorage
{
    private Map<String, FabricEventDirectConsumerImpl> directConsumers;
    private Map<String, FabricEventAsyncConsumerImpl> asyncConsumers;
    private Map<String, FabricEventRequestConsumerImpl> requestConsumers;
    private Map<String, FabricEventReceiverImpl> receivers;
    
    
    void addDirectConsumer (String name, FabricEventDirectConsumerImpl consumer)
    {
        // Creates the map on first use; put then replaces any existing consumer with the same name
        // without a warning.
        directConsumers = initConsumers (directConsumers);
        
        directConsumers.put (name, consumer);
    }
    
    FabricEventDirectConsumerImpl removeDirectConsumer (String name)
    {
        // Returns null when the map was never created or the name is unknown.
        return removeConsumer (directConsumers, name);
    }
    
    public EventConsumer getEventConsumer (String name)
    {
        return getConsumer (directConsumers, name, false);
    }

    EventConsumer getSystemEventConsumer (String name)
    {
        return getConsumer (directConsumers, name, true);
    }

    public List<String> listEventConsumers ()
    {
        return listConsumers (directConsumers);
    }
    
    
    void addAsyncConsumer (String name, FabricEventAsyncConsumerImpl consumer)
    {
        asyncConsumers = initConsumers (asyncConsumers);
        
        asyncConsumers.put (name, consumer);
    }

    FabricEventAsyncConsumerImpl removeAsyncConsumer (String name)
    {
        return removeConsumer (asyncConsumers, name);
    }

    public EventAsyncConsumer getEventAsyncConsumer (String name)
    {
        return getConsumer (asyncConsumers, name, false);
    }
    
    EventAsyncConsumer getSystemEventAsyncConsumer (String name)
    {
        return getConsumer (asyncConsumers, name, true);
    }
    
    public List<String> listEventAsyncConsumers ()
    {
        return listConsumers (asyncConsumers);
    }
    
    
    void addRequestConsumer (String name, FabricEventRequestConsumerImpl consumer)
    {
        requestConsumers = initConsumers (requestConsumers);
        
        requestConsumers.put (name, consumer);
    }

    FabricEventRequestConsumerImpl removeRequestConsumer (String name)
    {
        return removeConsumer (requestConsumers, name);
    }
    
    public EventRequestConsumer getRequestConsumer (String name)
    {
        return getConsumer (requestConsumers, name, false);
    }

    EventRequestConsumer getSystemRequestConsumer (String name)
    {
        return getConsumer (requestConsumers, name, true);
    }

    public List<String> listRequestConsumers ()
    {
        return listConsumers (requestConsumers);
    }
    

    void addReceiver (String name, FabricEventReceiverImpl receiver)
    {
        receivers = initConsumers (receivers);
        
        receivers.put (name, receiver);
    }
    
    FabricEventReceiverImpl removeReceiver (String name)
    {
        return removeConsumer (receivers, name);
    }
    
    public EventReceiver getEventReceiver (String name)
    {
        return getConsumer (receivers, name, false);
    }

    EventReceiver getSystemEventReceiver (String name)
    {
        return getConsumer (receivers, name, true);
    }

    public List<String> listEventReceivers ()
    {
        return listConsumers (receivers);
    }
    
    
    /**
     * Returns the given map, or a new one when it is null. Callers must store the result back in
     * their field, since the method itself does not assign any field.
     */
    private synchronized <T extends AbstractFabricConsumer> Map<String, T> initConsumers (Map<String, T> consumers)
    {
        return consumers == null ? new ConcurrentHashMap<String, T>() : consumers;
    }
    
    private <T extends AbstractFabricConsumer> T removeConsumer (Map<String, T> consumers, String name)
    {
        return consumers != null ? consumers.remove (name) : null;
    }
    
    private <T extends AbstractFabricConsumer> T getConsumer (Map<String, T> consumers, String name, 
        boolean isSystem)
    {
        // System names are visible only when isSystem is true; for example, "sys$x" returns null
        // from getEventConsumer but is found by getSystemEventConsumer. A map that was never
        // created gives null.
        return consumers != null && (isSystem || !name.startsWith("sys$")) ? 
            consumers.get(name) : null;
    }
    
    private <T extends AbstractFabricConsumer> List<String> listConsumers (Map<String, T> consumers)
    {
        // Returns a snapshot copy of the names, or an empty list if nothing was ever added.
        return consumers != null ? new ArrayList<>(consumers.keySet()) : new ArrayList<String>();
    }
    
    
    boolean existsConsumer (String name)
    {
        // Checks all four kinds, so a name used by any consumer kind counts as taken.
        return existsConsumer (name, directConsumers) || existsConsumer (name, asyncConsumers) || 
            existsConsumer (name, requestConsumers) || existsConsumer (name, receivers);
    }
    
    private <T extends AbstractFabricConsumer> boolean existsConsumer (String name, Map<String, T> consumers)
    {
        return consumers != null && consumers.containsKey (name);
    }
    
    
    /**
     * Teardown order is direct, request, receivers, and async last, since only async consumers get
     * the timeout. Each map is then cleared and set to null.
     */
    synchronized void destroyConsumers (long timeout)
    {
        if (directConsumers != null)
        {
            for (FabricEventDirectConsumerImpl consumer : directConsumers.values()) 
                dropConsumer (consumer);
            
            directConsumers = clearConsumers (directConsumers);
        }
        
        if (requestConsumers != null)
        {
            for (FabricEventRequestConsumerImpl consumer : requestConsumers.values()) 
                dropConsumer (consumer);
            
            requestConsumers = clearConsumers (requestConsumers);
        }

        if (receivers != null)
        {
            for (FabricEventReceiverImpl receiver : receivers.values()) dropReceiver (receiver);
            
            receivers = clearConsumers (receivers);
        }
        
        if (asyncConsumers != null)
        {
            for (FabricEventAsyncConsumerImpl consumer : asyncConsumers.values()) 
                dropConsumer (consumer, timeout);
            
            asyncConsumers = clearConsumers (asyncConsumers);
        }
    }
    
    private <T extends AbstractFabricConsumer> Map<String, T> clearConsumers (Map<String, T> consumers)
    {
        // Clears the map and returns null so callers can reset their field in one assignment.
        consumers.clear();
        return null;
    }
    
    
    abstract void dropConsumer (FabricEventDirectConsumerImpl consumer);

    abstract void dropConsumer (FabricEventAsyncConsumerImpl consumer, long timeout);

    abstract void dropReceiver (FabricEventReceiverImpl receiver);

    /**
     * Request consumers need no teardown by default; subclasses may override this.
     */
    void dropConsumer (FabricEventRequestConsumerImpl consumer)
    {}
    
    
    void logException (Exception e)
    {
        Trace.logException (this, e, true);
    }

    void logError (String message)
    {
        Trace.logError (this, message);
    }

    void logInfo (String message)
    {
        Trace.logInfo (this, message);
    }
    
    void logDebug (String message)
    {
        Trace.logDebug (this, message);
    }
}
