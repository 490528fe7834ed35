/*
 * Holds the common state of an event consumer: name, scope, a noLocal flag and links to its
 * dispatcher, group link, endpoint reference and event flow, all transient and so skipped by Java
 * serialization. Filter, event filter and selector getters default to null for subclasses to
 * override, and each subclass must supply getMode. Selector strings are parsed against the
 * dispatcher's selector data source through one shared method, with two wrappers that turn parse
 * failures into different exception types. onChange passes changes to the dispatcher's exchange
 * only after bind has set a reference.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.lib.filter.CompositeFilter;
import com.alvitra.lib.selector.SelectorExpression;
import com.alvitra.lib.selector.SelectorFormatException;
import com.alvitra.lib.selector.parser.SelectorParser;
import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sdo.NamedObject;
import com.alvitra.sef.EventSelectorFormatException;
import com.alvitra.sef.FabricEventDispatcherException;
import com.alvitra.sef.enums.EventScope;

abstract class AbstractFabricConsumer extends CloneableDataObject
    implements NamedObject
{
    transient String name;
    transient EventScope eventScope;
    transient boolean noLocal;
    transient FabricEventDispatcherImpl dispatcher;
    transient FabricGroupLinkImpl groupLink;
    transient EndpointReferenceImpl reference;
    transient SinkEventFlowImpl eventFlow;

    
    AbstractFabricConsumer (String name, EventScope eventScope, boolean noLocal, 
        FabricEventDispatcherImpl dispatcher, FabricGroupLinkImpl groupLink)
    {
        this.name = name;
        this.eventScope = eventScope;
        this.noLocal = noLocal;
        this.dispatcher = dispatcher;
        this.groupLink = groupLink;
    }

    
    /**
     * Until a reference is bound, onChange sends nothing to the exchange.
     */
    void bind (EndpointReferenceImpl reference)
    {
        this.reference = reference;
    }

    
    public String getName ()
    {
        return this.name;
    }
    
    public EventScope getEventScope ()
    {
        return this.eventScope;
    }
    
    public boolean noLocal ()
    {
        return this.noLocal;
    }

    public String getGroupName ()
    {
        // Returns null when the consumer is not linked to a group.
        return groupLink != null ? groupLink.getGroup().getName() : null;
    }
    
    
    CompositeFilter getCompositeFilter ()
    {
        return null;
    }
    
    String getEventFilter ()
    {
        return null;
    }

    String getEventSelector ()
    {
        return null;
    }
    
    
    abstract String getMode();
    

    SelectorExpression createSelectorExpression1 (String selector)
        throws FabricEventDispatcherException
    {
        try
        {
            return doCreateSelectorExpression (selector);
        }
        catch (SelectorFormatException e)
        {
            // Parse failures become dispatcher exceptions with code 6058, keeping the original
            // message and cause.
            throw new FabricEventDispatcherException (6058, e.getMessage(), e.getCause());
        }
    }
    
    SelectorExpression createSelectorExpression2 (String selector)
        throws EventSelectorFormatException
    {
        try
        {
            return doCreateSelectorExpression (selector);
        }
        catch (SelectorFormatException e)
        {
            // Builds the exception through InternalUtils, using the constructor that takes a
            // String and a Throwable.
            throw InternalUtils.createProtectedObject (EventSelectorFormatException.class, 
                new Class[]{String.class, Throwable.class}, e.getMessage(), e.getCause());
        }
    }

    SelectorExpression doCreateSelectorExpression (String selector)
        throws SelectorFormatException
    {
        // A null selector yields a null expression without calling the parser.
        return selector != null ? SelectorParser.parse (selector, dispatcher.getSelectorDataSource()) : null;
    }
    
    
    void onChange (boolean deepChange)
    {
        // If the exchange is not ready or no reference is bound, the change is dropped rather than
        // queued. deepChange is passed through unchanged.
        if (dispatcher.isExchangeReady() && reference != null) 
            dispatcher.getExchange().changeConsumer (new AbstractExchange.ChangeConsumerData (reference, deepChange));
    }
    
    
    void setEventFlow (SinkEventFlowImpl eventFlow)
    {
        this.eventFlow = eventFlow;
    }
}
