package com.alvitra.sef.dispatcher;

import com.alvitra.Trace;
import com.alvitra.lib.utils.ClassUtils;
import com.alvitra.lib.utils.Utils;
import com.alvitra.repository.types.Prototype;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.NamedObject;
import com.alvitra.sdo.mf.admin.DatagramPrototypeCache;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.sef.moderator.AsyncConsumerReference;
import com.alvitra.sef.moderator.ComponentReference;
import com.alvitra.sef.moderator.EntityReference;
import com.alvitra.sef.moderator.EventConsumerReference;
import com.alvitra.sef.moderator.ModeratorUtils;
import com.alvitra.sef.moderator.ReceiverReference;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Helpers shared by the dispatcher classes: entity lists of the moderator and its nodes, system
 * names, reflective access to non-public members, and the checks that follow the loading or
 * unloading of semantic classes.
 */
final class InternalUtils {

    private InternalUtils() {
    }

    //==================================================================================================================
    // Entities
    //==================================================================================================================

    /**
     * A null scope stands for INHERITED, which every query accepts.
     */
    static EventScope checkEventScope(EventScope eventScope) {
        return eventScope != null ? eventScope : EventScope.INHERITED;
    }

    /**
     * An INHERITED query accepts every entity. Any other scope accepts the entities whose own
     * scope is at least that wide, in the order LOCAL, OBSERVABLE, CLUSTER, GLOBAL: a CLUSTER query
     * gives the CLUSTER and GLOBAL entities, a GLOBAL query the GLOBAL ones only.
     */
    static boolean matches(EntityReference entity, EventScope eventScope) {
        eventScope = checkEventScope(eventScope);
        if (eventScope == EventScope.INHERITED)
            return true;

        EventScope entityScope = entity.getEventScope();
        return entityScope != null && entityScope.ordinal() >= eventScope.ordinal();
    }

    /**
     * Returns the entities of the collection that match the scope; a null collection, as a
     * component gives before its first consumer of a kind is added, gives an empty list.
     */
    static <T extends EntityReference> List<T> getEntities(EventScope eventScope, Collection<? extends T> entities) {
        List<T> result = new ArrayList<>();
        getEntities(eventScope, entities, result);
        return result;
    }

    /**
     * Appends the entities of the collection that match the scope to the result.
     */
    static <T extends EntityReference> void getEntities(EventScope eventScope, Collection<? extends T> entities, List<T> result) {
        if (entities != null) {
            EventScope scope = checkEventScope(eventScope);
            for (T entity : entities) {
                if (matches(entity, scope))
                    result.add(entity);
            }
        }
    }

    /**
     * Names of the entities, in the order of the list.
     */
    static List<String> listEntities(List<? extends NamedObject> entities) {
        return entities.stream().map(NamedObject::getName).collect(Collectors.toList());
    }

    /**
     * The entity with the given (full) name, or null.
     */
    static EntityReference getEndpoint(String name, Collection<? extends EntityReference> endpoints) {
        if (endpoints != null) {
            for (EntityReference endpoint : endpoints) {
                if (endpoint.getName().equals(name))
                    return endpoint;
            }
        }
        return null;
    }

    /**
     * The consumer whose own name, the part of its full name after the last ':', equals the given
     * name; null if none does.
     */
    static <T extends EntityReference> T getConsumerByLocalName(String name, Collection<T> consumers) {
        if (consumers != null) {
            for (T consumer : consumers) {
                if (name.equals(ModeratorUtils.extractConsumerName(consumer.getName())))
                    return consumer;
            }
        }
        return null;
    }

    /**
     * Gives a list of references received from another node or from the runtime the type that the
     * caller expects; a null list gives an empty one.
     */
    @SuppressWarnings("unchecked")
    static <T> List<T> convert(List<?> list) {
        return list != null ? new ArrayList<>((List<T>)list) : new ArrayList<>();
    }

    /**
     * The consumers of the list that belong to the named group.
     */
    static <T extends EventConsumerReference> List<T> getGroupConsumers(List<T> consumers, String groupName) {
        return consumers.stream().filter(consumer -> groupName.equals(consumer.getGroupName())).collect(Collectors.toList());
    }

    /**
     * The consumers of every component, taken by the getter, that belong to the named group.
     */
    static <T extends EventConsumerReference> List<T> getGroupConsumers(List<ComponentReference> components, String groupName,
            ConsumersGetter<T> getter) {
        List<T> result = new ArrayList<>();
        for (ComponentReference component : components)
            result.addAll(getGroupConsumers(getter.getConsumers(component), groupName));
        return result;
    }

    /**
     * Takes one kind of event consumers, at INHERITED scope, from a component.
     */
    interface ConsumersGetter<T extends EventConsumerReference> {
        List<T> getConsumers(ComponentReference component);
    }

    static class EventConsumersGetter implements ConsumersGetter<EventConsumerReference> {
        @Override
        public List<EventConsumerReference> getConsumers(ComponentReference component) {
            return component.getEventConsumers(EventScope.INHERITED);
        }
    }

    static class AsyncConsumersGetter implements ConsumersGetter<AsyncConsumerReference> {
        @Override
        public List<AsyncConsumerReference> getConsumers(ComponentReference component) {
            return component.getAsyncConsumers(EventScope.INHERITED);
        }
    }

    static class ReceiversGetter implements ConsumersGetter<ReceiverReference> {
        @Override
        public List<ReceiverReference> getConsumers(ComponentReference component) {
            return component.getReceivers(EventScope.INHERITED);
        }
    }

    /**
     * Cluster number of the address that raised the event; an event without a source address gives
     * 0.
     */
    static byte getClusterNumber(ImmutableEventDatagram sourceEvent) {
        byte[] source = sourceEvent.getEventSource();
        return source != null ? new FabricAddress(source).getClusterNumber() : 0;
    }

    /**
     * Model name of the prototype registered for the event id, or null if there is none.
     */
    static String getEventModel(String eventId, DatagramPrototypeCache prototypeCache) {
        Prototype prototype = prototypeCache.lookupPrototype(eventId);
        return prototype != null ? prototype.getModelName() : null;
    }

    //==================================================================================================================
    // System names
    //==================================================================================================================

    /**
     * Adds the reserved system prefix, e.g. "InternalConnection" gives "sys$InternalConnection"; a
     * name that already has it is returned as it is.
     */
    static String getSystemName(String name) {
        return name.startsWith(ReservedNames.SYSTEM) ? name : ReservedNames.SYSTEM + name;
    }

    /**
     * Removes the reserved system prefix, e.g. "sys$ActivatorSession1" gives "ActivatorSession1".
     */
    static String extractSystemName(String name) {
        return name.startsWith(ReservedNames.SYSTEM) ? name.substring(ReservedNames.SYSTEM.length()) : name;
    }

    //==================================================================================================================
    // Reflection
    //==================================================================================================================

    /**
     * Classes of the parameters, for looking up the method that takes them; a null parameter is
     * taken as an Object.
     */
    static Class[] getParameterTypes(Object[] parameters) {
        if (parameters == null)
            return new Class[0];

        Class[] result = new Class[parameters.length];
        for (int i = 0; i < parameters.length; i++)
            result[i] = parameters[i] != null ? parameters[i].getClass() : Object.class;
        return result;
    }

    /**
     * Creates an object through a constructor declared by its class, whatever the constructor's
     * access. A missing constructor or a failing one is reported as an IllegalStateException.
     */
    static <T> T createProtectedObject(Class<T> objectClass, Class[] parameterTypes, Object... parameters) {
        try {
            Constructor<T> constructor = objectClass.getDeclaredConstructor(parameterTypes);
            constructor.setAccessible(true);
            return constructor.newInstance(parameters);
        } catch (InvocationTargetException exception) {
            throw new IllegalStateException("Creation of '" + objectClass.getName() + "' failed.", exception.getCause());
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Creation of '" + objectClass.getName() + "' failed.", exception);
        }
    }

    /**
     * Invokes a method declared by the object's class or one of its superclasses, whatever its
     * access, and returns its result.
     */
    static Object invokeProtectedMethod(Object object, String methodName, Class[] parameterTypes, Object... parameters) {
        for (Class<?> objectClass = object.getClass(); objectClass != null; objectClass = objectClass.getSuperclass()) {
            Method method;
            try {
                method = objectClass.getDeclaredMethod(methodName, parameterTypes);
            } catch (NoSuchMethodException exception) {
                continue;
            }
            try {
                method.setAccessible(true);
                return method.invoke(object, parameters);
            } catch (InvocationTargetException exception) {
                throw new IllegalStateException("Invocation of '" + methodName + "' failed.", exception.getCause());
            } catch (IllegalAccessException exception) {
                throw new IllegalStateException("Invocation of '" + methodName + "' failed.", exception);
            }
        }
        throw new IllegalStateException("Method '" + methodName + "' not found in '" + object.getClass().getName() + "'.");
    }

    /**
     * Throws an exception of the given class, built through its (int, String) constructor.
     */
    static <T extends Throwable> void throwException(Class<T> exceptionClass, int errorCode, String errorMessage) throws T {
        throw createProtectedObject(exceptionClass, new Class[] {int.class, String.class}, errorCode, errorMessage);
    }

    /**
     * Throws an exception of the given class, built through its (int, String, Throwable)
     * constructor.
     */
    static <T extends Throwable> void throwException(Class<T> exceptionClass, int errorCode, String errorMessage,
            Throwable cause) throws T {
        throw createProtectedObject(exceptionClass, new Class[] {int.class, String.class, Throwable.class},
                errorCode, errorMessage, cause);
    }

    static String formatExceptionWithUnrepeatedCauses(Throwable exception) {
        return Utils.formatExceptionWithUnrepeatedCauses(exception);
    }

    //==================================================================================================================
    // Semantic types
    //==================================================================================================================

    /**
     * Checks the semantic types whose classes come from an archive or package that was just added
     * or loaded (added), or removed or unloaded. A type stays valid while its class can be loaded
     * through the system class loader chain; a changed validity is stored in the repository.
     * Unless skipDependents is set, the event prototypes carrying the types are validated or
     * invalidated with them and the dataspace store checks the types against its model. Failures
     * are logged and do not stop the check of the other types.
     */
    static void checkRelatedEntities(RuntimeContext context, List<SemanticType> types, boolean added,
            boolean skipDependents) {
        if (types == null || types.isEmpty())
            return;

        for (SemanticType type : types) {
            try {
                boolean valid = isClassAvailable(context, type.getClassName());
                if (valid != type.isValid()) {
                    AbstractSemanticTypeFactory.setValid(type, valid);
                    ((RuntimeSemanticTypeFactory)context.semanticTypeFactory).doUpdateSemanticType(type);
                    if (!valid)
                        Trace.logInfo(InternalUtils.class, "WARNING: Semantic type [" + type.getTypeName() + "] invalidated.");
                }
                if (!skipDependents)
                    context.getAbstractDatagramPrototypeCache().checkEventPrototypes(type);
            } catch (Exception exception) {
                Trace.logException(InternalUtils.class, exception, true);
                Trace.logError(InternalUtils.class, "Checking semantic type [" + type.getTypeName() + "] failed.");
            }
        }

        if (!skipDependents && context.isDataspaceBound())
            context.getDataspaceManager().checkSemanticTypes(types, added);
    }

    private static boolean isClassAvailable(RuntimeContext context, String className) {
        try {
            ClassUtils.loadClass(className, context.getSystemClassLoaderChain());
            return true;
        } catch (ClassNotFoundException | NoClassDefFoundError exception) {
            return false;
        }
    }
}
