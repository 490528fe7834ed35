/*
 * Chooses the wrapper for an event by its exact runtime class. Fourteen wrappers are registered up
 * front, and advisory and exception event classes get a wrapper built on first use and cached.
 * Every caller shares the same wrapper instances.
 */
package com.alvitra.sef.network.http.server.swagger.eventwrapper;

import com.alvitra.sdo.IAbstractExceptionEvent;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.advisory.AdvisoryEvent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EventWrapperFactory {
    /**
     * Keyed by each wrapper's model class. The concurrent map lets lazy entries be added while
     * lookups run.
     */
    private static final Map<Class<?>,EventWrapper<?>> wrappers = new ConcurrentHashMap<Class<?>, EventWrapper<?>>();

    static {
        add( new AcknowledgementEventWrapper() );
        add( new AuditEventWrapper() );
        add( new BytesEventWrapper() );
        add( new DataEventWrapper() );
        add( new DeltaEventWrapper() );
        add( new ExceptionEventWrapper() );
        add( new FileEventWrapper() );
        add( new MailEventWrapper() );
        add( new MapEventWrapper() );
        add( new OpaqueEventWrapper() );
        add( new StreamStateEventWrapper() );
        add( new TextEventWrapper() );
        add( new XMLEventWrapper() );
        add( new XMPPEventWrapper() );
    }

    @SuppressWarnings({"unchecked", "unused"})
	private static void add( EventWrapper wrapper ) {
        // A second wrapper for the same model class replaces the first.
        wrappers.put( wrapper.getModelEventClass() , wrapper );
    }

    /**
     * Lookup uses the exact class, so a subclass of a registered type is not found here. The
     * advisory check runs before the exception check, so an event that is both gets an
     * AdvisoryEventWrapper. Two threads meeting a new class may each build a wrapper, and the last
     * put stays.
     */
    public static EventWrapper createEventWrapper(ImmutableEventDatagram event) {
        EventWrapper<?> wrapper = wrappers.get(event.getClass());
        if ( wrapper == null && event instanceof AdvisoryEvent ) {
            wrapper = new AdvisoryEventWrapper(event.getClass());
            wrappers.put(wrapper.getModelEventClass(),wrapper);
        }
        if ( wrapper == null && event instanceof IAbstractExceptionEvent ) {
            wrapper = new ReflectiveExceptionEventWrapper(event.getClass());
            wrappers.put(wrapper.getModelEventClass(),wrapper);
        }
        if ( wrapper == null ) throw new IllegalArgumentException("Event model '"+event.getClass().getName()+"' not supported.");
        return wrapper;
    }


}
