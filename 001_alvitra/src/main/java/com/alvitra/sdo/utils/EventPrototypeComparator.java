/*
 * Checks that two event prototypes, given by fully qualified name, have the same structure,
 * throwing a UtilitiesException that names the first difference and returning normally if none is
 * found. compare looks up each name in the runtime context's prototype cache and requires both to
 * share a model. It then has that model's DatagramFactory build an instance of each, and compares
 * their property names, annotated properties and, for DataEvents, payload class names. The context
 * sits in a static field, set by setRuntimeContext or fetched lazily on the first compare.
 */
package com.alvitra.sdo.utils;

import com.alvitra.Trace;
import com.alvitra.lib.utils.UtilitiesException;
import com.alvitra.repository.types.Prototype;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.SecurityViolationException;
import com.alvitra.sdo.event.DataEvent;
import com.alvitra.sdo.mf.admin.DatagramFactory;

import java.util.Set;

/**
 * Utility to compare two event prototypes (or instances advanced event, data event).
 */
public class EventPrototypeComparator {

    /**
     * Shared by every call and every thread; null until setRuntimeContext or the first compare
     * fills it.
     */
    private static RuntimeContext runtimeCtx = null;


    /**
     * Compare two event prototypes; throws an exception describing the first difference found.
     *
     * @param proto1 a prototype fqName of the first event prototype
     * @param proto2 a prototype fqName of the second event prototype
     *
     * @throws UtilitiesException if the prototypes differ or cannot be resolved
     */
    public static void compare(String proto1, String proto2) throws UtilitiesException {
        // A context injected earlier through setRuntimeContext is kept; only a null field falls
        // back to the singleton.
        if (runtimeCtx == null) {
            runtimeCtx = RuntimeContext.getInstance();
        }

        ImmutableEventDatagram proto1Instance;
        ImmutableEventDatagram proto2Instance;
        try {
            Prototype event1 = getPrototype(proto1);
            Prototype event2 = getPrototype(proto2);

            // Prototypes from different models fail here, before the factory is asked to build any
            // instance.
            if (!event1.getModelName().equals(event2.getModelName())) {
                throw new UtilitiesException("Event prototypes '" + proto1 + "' and '" + proto2
                        + "' have different models.");
            }

            proto1Instance = getPrototypeInstance(proto1, event1);
            proto2Instance = getPrototypeInstance(proto2, event2);

            // If either instance is not an EventDatagram, every later check is skipped and compare
            // returns without error.
            if (proto1Instance instanceof EventDatagram && proto2Instance instanceof EventDatagram) {
                EventDatagram event1Instance = (EventDatagram) proto1Instance;
                EventDatagram event2Instance = (EventDatagram) proto2Instance;

                Set<String> propSet1 = event1Instance.getEventPropertyNames();
                Set<String> propSet2 = event2Instance.getEventPropertyNames();
                // Sets match only when their sizes are equal and each contains the other; e.g.
                // {a,b} against {a,c} passes the size check but fails containment.
                if (propSet1.size() != propSet2.size()
                        || !propSet1.containsAll(propSet2) || !propSet2.containsAll(propSet1)) {
                    throw new UtilitiesException("Event prototypes '" + proto1 + "' and '" + proto2
                            + "' have different sets of properties.");
                }

                Set<String> annotationsSet1 = event1Instance.getAnnotatedProperties();
                Set<String> annotationsSet2 = event2Instance.getAnnotatedProperties();
                if (annotationsSet1.size() != annotationsSet2.size()
                        || !annotationsSet1.containsAll(annotationsSet2)
                        || !annotationsSet2.containsAll(annotationsSet1)) {
                    throw new UtilitiesException("Event prototypes '" + proto1 + "' and '" + proto2
                            + "' have different sets of annotations.");
                }

                // Payloads are compared by class name only, never by value; two null payloads
                // match, and exactly one null fails.
                if (proto1Instance instanceof DataEvent && proto2Instance instanceof DataEvent) {
                    Object payload1 = ((DataEvent) proto1Instance).getData();
                    Object payload2 = ((DataEvent) proto2Instance).getData();
                    if (payload1 != null) {
                        if (payload2 == null || !payload1.getClass().getName().equals(payload2.getClass().getName())) {
                            throw new UtilitiesException("DataEvent prototypes '" + proto1 + "' and '" + proto2
                                    + "' have different payloads.");
                        }
                    } else if (payload2 != null) {
                        throw new UtilitiesException("DataEvent prototypes '" + proto1 + "' and '" + proto2
                                + "' have different payloads.");
                    }
                }
            }

        } catch (SDOException error) {
            // The failure is logged in full, then rethrown with its message as a
            // UtilitiesException, so callers catch one exception type.
            Trace.logException(EventPrototypeComparator.class, error, true);
            throw new UtilitiesException(error.getMessage());
        } catch (SecurityViolationException error) {
            Trace.logException(EventPrototypeComparator.class, error, true);
            throw new UtilitiesException(error.getMessage());
        }
    }

    /**
     * Replaces the context for all later calls; passing null makes the next compare fetch
     * RuntimeContext.getInstance() again.
     */
    public static void setRuntimeContext(RuntimeContext ctx) {
        runtimeCtx = ctx;
    }


    private static Prototype getPrototype(String proto) throws UtilitiesException {
        Prototype eventPrototype;
        // A null from the cache means the name is unknown, which is reported as a
        // UtilitiesException rather than returned.
        if ((eventPrototype = runtimeCtx.getDatagramPrototypeCache().lookupPrototype(proto)) == null) {
            throw new UtilitiesException("Event prototype [" + proto + "] does not exist.");
        } else {
            return eventPrototype;
        }
    }

    private static ImmutableEventDatagram getPrototypeInstance(String proto, Prototype eventPrototype)
            throws UtilitiesException {

        // The factory is chosen by the prototype's model name, so a model with no registered
        // factory fails here.
        DatagramFactory factory = runtimeCtx.getDatagramFactoryManager()
                .lookupDatagramFactoryByModel(eventPrototype.getModelName());
        if (factory == null) {
            throw new UtilitiesException("Unable to resolve Datagram Factory for specified prototype ["
                    + eventPrototype + "].");
        }

        ImmutableEventDatagram result;
        try {
            result = factory.createEvent(proto);
        } catch (Exception error) {
            Trace.logError(EventPrototypeComparator.class, error.getMessage());
            throw new UtilitiesException(error);
        }
        return result;
    }

}
