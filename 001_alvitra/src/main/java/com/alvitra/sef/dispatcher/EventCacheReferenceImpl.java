/*
 * Reference to a global event cache that either works on a local cache directly or forwards the
 * call to the node owning the cache. Each public operation first checks whether the exchange is a
 * runtime one and the address is local. If so, it acts on the wrapped cache; otherwise it calls
 * invokeOperation with the name of the method to run. The cache's filter text is the reference
 * name, so equality with other references follows the filter. The NetworkExchangeConsumer methods
 * return fixed answers.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.lib.dispatcher.EventDispatcherException;
import com.alvitra.lib.filter.CompositeFilter;
import com.alvitra.lib.filter.Filter;
import com.alvitra.lib.selector.SelectorExternalDataSource;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.enums.CacheThresholdAction;
import com.alvitra.sef.EventCache;
import com.alvitra.sef.FabricEventDispatcherException;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.sef.exchange.FabricExchangeException;
import com.alvitra.sef.moderator.EventCacheReference;
import com.alvitra.sef.moderator.ExchangeRole;

import java.util.List;

class EventCacheReferenceImpl extends EndpointReferenceImpl implements EventCache, EventCacheReference, NetworkExchangeConsumer
{
    /**
     * update swaps in another reference's cache object, so this field can change after
     * construction.
     */
    com.alvitra.lib.dispatcher.EventCache cache;
    transient String repositoryName;

    EventCacheReferenceImpl(FabricAddress componentAddress, FabricAddress address, Filter eventFilter, int maxSize,
                            CacheThresholdAction thresholdAction) throws EventDispatcherException
    {
        super(ExchangeRole.EVENT_CACHE, componentAddress, EventScope.GLOBAL, address);

        // The last argument tells createEventCache whether an address was given.
        cache = ExchangeEventDispatcher.createEventCache(eventFilter, maxSize, thresholdAction, address != null);
    }

    /**
     * Takes over the other reference's cache object; passing this reference itself changes
     * nothing.
     */
    void update(EventCacheReferenceImpl reference)
    {
        if(reference != this)
        {
            cache = reference.cache;
        }
    }

    public String getName()
    {
        return getEventFilter();
    }

    public String getEventFilter()
    {
        return cache.getEventFilter().toString();
    }

    public int getMaxSize()
    {
        return cache.getMaxSize();
    }

    /**
     * There are three cases. A local runtime cache is resized and republished through
     * doSetMaxSize(maxSize, null). A non-runtime exchange updates its own copy first and then
     * forwards the call. A remote address on a runtime exchange only forwards it. Integer.TYPE is
     * the primitive int class, matching the int parameter of setMaxSize.
     */
    public void setMaxSize(int maxSize) throws FabricEventDispatcherException, FabricExchangeException
    {
        if(exchange.isRuntime() && exchange.isLocal(address))
        {
            doSetMaxSize(maxSize, null);
        }
        else
        {
            if(!exchange.isRuntime())
            {
                doSetMaxSize(maxSize);
            }

            invokeOperation("setMaxSize", Integer.TYPE, maxSize);
        }
    }

    /**
     * Requires a runtime exchange, since it casts to RuntimeExchange. After resizing, it re-adds
     * the cache to the repository and reports the change, passing clientAddress through (null for
     * a local caller).
     */
    void doSetMaxSize(int maxSize, FabricAddress clientAddress) throws FabricEventDispatcherException
    {
        doSetMaxSize(maxSize);

        try
        {
            ((RuntimeExchange)exchange).addEventCacheToRepository(this);
            ((RuntimeExchange)exchange).changeEventCache(this, clientAddress);
        }
        catch (ExchangeException exception)
        {
            throw new FabricEventDispatcherException(6011, exception);
        }
    }

    /**
     * A cache error becomes code 6007 and keeps only the original message.
     */
    private void doSetMaxSize(int maxSize) throws FabricEventDispatcherException
    {
        try
        {
            cache.setMaxSize(maxSize);
        }
        catch (EventDispatcherException exception)
        {
            throw new FabricEventDispatcherException(6007, exception.getMessage());
        }
    }

    public CacheThresholdAction getThresholdAction()
    {
        return cache.getThresholdAction();
    }

    public int getSize() throws FabricExchangeException
    {
        if(exchange.isRuntime() && exchange.isLocal(address))
        {
            return cache.getSize();
        }
        else
        {
            // The remote reply is cast to Integer and unboxed to the int return value.
            return (Integer)invokeOperation("getSize", null, null);
        }
    }

    public List<ImmutableEventDatagram> getEvents() throws FabricExchangeException
    {
        if(exchange.isRuntime() && exchange.isLocal(address))
        {
            return doGetEvents(ExchangeEventDispatcher.CachedEvent.Scope.GLOBAL);
        }
        else
        {
            // Locally the GLOBAL scope is used. When forwarding, a runtime exchange asks the
            // owning node for NETWORK-scoped events and a non-runtime one asks for GLOBAL.
            return (List<ImmutableEventDatagram>)invokeOperation("doGetEvents", ExchangeEventDispatcher.CachedEvent.Scope.class,
                    exchange.isRuntime() ? ExchangeEventDispatcher.CachedEvent.Scope.NETWORK : ExchangeEventDispatcher.CachedEvent.Scope.GLOBAL);
        }
    }

    List<ImmutableEventDatagram> doGetEvents(ExchangeEventDispatcher.CachedEvent.Scope scope)
    {
        return ExchangeEventDispatcher.getEvents(cache, scope);
    }

    public void clear() throws FabricExchangeException
    {
        if(exchange.isRuntime() && exchange.isLocal(address))
        {
            cache.clear();
        }
        else
        {
            invokeOperation("clear", null, null);
        }
    }

    /**
     * Wraps at most one argument. A null type or value yields an empty array, so zero-argument
     * methods pass null and null, and a null argument cannot be sent. Every call uses the same
     * event id, 42.
     */
    private Object invokeOperation(String methodName, Class parameterType, Object parameter) throws FabricExchangeException
    {
        return invokeOperation(
                42,
                methodName,
                parameterType != null ? new Class[]{parameterType} : new Class[0],
                parameter != null ? new Object[]{parameter} : new Object[0]);
    }

    public CompositeFilter getCompositeFilter()
    {
        // A new CompositeFilter around the cache's filter is built on each call.
        return new CompositeFilter(cache.getEventFilter());
    }

    public void initSelectorExpression(SelectorExternalDataSource externalDataSource)
    {
    }

    /**
     * As a consumer, this reference accepts every event, never excludes local ones, has no group,
     * and isSuitable always answers false.
     */
    public boolean matches(ImmutableEventDatagram event)
    {
        return true;
    }

    public boolean noLocal()
    {
        return false;
    }

    public String getGroupName()
    {
        return null;
    }

    public boolean isSuitable(FabricAddress componentAddress)
    {
        return false;
    }
}
