package com.alvitra.sef.dispatcher;

import com.alvitra.lib.utils.Pair;
import com.alvitra.repository.types.Prototype;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.IAbstractDatagramFactory;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.PayloadEvent;
import com.alvitra.sdo.event.SystemEvents;
import com.alvitra.sdo.mf.admin.DatagramFactoryException;
import com.alvitra.sdo.utils.SDOUtils;
import com.alvitra.sef.coherence.CoherenceAgentAdvisoryType;
import com.alvitra.sef.coherence.ReplicationRules;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.sef.exchange.FabricExchange;
import com.alvitra.sef.exchange.OutOfMemoryErrorHandler;
import com.alvitra.sef.pkg.PackageDescriptor;
import java.lang.management.ThreadInfo;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

class RuntimeExchange extends AbstractExchange implements FabricExchange, RuntimeExchangeEventPublisher,
                                                          OutOfMemoryErrorHandler {

    transient RuntimeContext context;
    transient SysplexSynchronizer sysplexSynchronizer;

    private static final Method ADD_REPLICATION_ENTITY_METHOD;
    private static final Method REMOVE_REPLICATION_ENTITY_METHOD;
    private static final Method CHANGE_REPLICATION_ENTITY_METHOD;
    private static final Method ADD_EVENT_PROTOTYPE_METHOD;
    private static final Method REMOVE_EVENT_PROTOTYPE_METHOD;

    // ---------- Event Prototypes Synchronization ----------

    /**
     * Collects prototypes and returns the map consisting of prototypes in the runtime.
     *
     * @param coherenceDatagrams The coherence datagram set (to be updated)
     * @param semanticClasses The map consisting of Java semantic classes used in the Sysplex
     * @return The map consisting of prototypes and corresponding event datagrams.
     */
    private Map<Prototype, ImmutableEventDatagram> getPrototypesForSysplex(Set<String> coherenceDatagrams,
                                                                                  Map<String, SemanticType> semanticClasses) {
        AbstractDatagramPrototypeCache factory =
            (AbstractDatagramPrototypeCache) context.getDatagramPrototypeCache();

        Map<Prototype, ImmutableEventDatagram> map = new HashMap<>();
        for (Map.Entry<Prototype, ImmutableEventDatagram> entry : factory.getPrototypeEntries()) {
            String eventId = entry.getValue().getEventId();
            // System event ids and predefined events are never synchronized; every node already
            // has them.
            if (isPrototypeSynchronizable(eventId)) {
                String className = factory.getDataType(entry.getKey(), entry.getValue());
                if (className == null) {
                    // A prototype with no data type is sent unless the coherence set already lists
                    // its event id, so that id is not both sent and requested.
                    if (!coherenceDatagrams.contains(eventId)) {
                        map.put(entry.getKey(), entry.getValue());
                    }
                } else if (semanticClasses.containsKey(className)) {
                    // A prototype with a semantic class is sent only when the Sysplex knows that
                    // class, and its event id is dropped from the coherence set, so that set ends
                    // up holding only ids this node still has to receive.
                    map.put(entry.getKey(), entry.getValue());
                    coherenceDatagrams.remove(eventId);
                }
             }
        }

        return map;
    }

    private Map<Prototype, ImmutableEventDatagram> getEventPrototypesForNode(Set<String> coherenceDatagrams) {
        AbstractDatagramPrototypeCache factory =
            (AbstractDatagramPrototypeCache) context.getDatagramPrototypeCache();

        Map<Prototype, ImmutableEventDatagram> map = new HashMap<>();
        for (Map.Entry<Prototype, ImmutableEventDatagram> entry : factory.getPrototypeEntries()) {
            String eventId = entry.getValue().getEventId();
            // Picks only the prototypes whose event ids are still in the coherence set after
            // getPrototypesForSysplex has removed the ones it resolved.
            if (coherenceDatagrams.contains(eventId)) {
                map.put(entry.getKey(), entry.getValue());
            }
        }

        return map;
    }

    private void synchronizeEventPrototypes(Map<Prototype, ImmutableEventDatagram> prototypes) {
        logDebug("Event prototypes synchronization...");
        // A failure on one prototype is logged and the loop goes on, so one bad prototype never
        // stops the rest. The final "synchronized" message is logged even when some entries
        // failed.
        for (Map.Entry<Prototype, ImmutableEventDatagram> entry : prototypes.entrySet()) {
            try {
                // Annotations must be resolved before updatePrototype, because the datagram may
                // have arrived without them.
                FabricEventSourceFactoryImpl.resolveAnnotations(entry.getValue());
                if (context.getRuntimeDatagramPrototypeFactory()
                    .updatePrototype(entry.getKey(), entry.getValue()))
                 {
                    // The message is logged only when updatePrototype reports a change, so
                    // prototypes that are already current produce no log line.
                    logInfo("Event prototype [" + entry.getValue().getEventId() + "] synchronized.");
                }
            } catch (Exception e) {
                logException(e, true);
                logError("Synchronization of event prototype [" + entry.getValue().getEventId() + "] failed.");
            }
        }
        logInfo("Event prototypes synchronized.");
    }

    private static boolean isPrototypeSynchronizable(String eventId) {
        return !SDOUtils.isSystemEventId(eventId) && !SystemEvents.isPredefined(eventId);
    }

    // ---------- Add Event Prototype ----------

    void addEventPrototype(RuntimeDatagramPrototypeFactory factory, IAbstractDatagramFactory datagramFactory,
                                  Prototype prototype, String typeName, ImmutableEventDatagram eventDatagram)
        throws Exception
    {
        // Goes through the Sysplex synchronizer instead of calling doAddEventPrototype directly,
        // so the add is coordinated across the Sysplex. ADD_EVENT_PROTOTYPE_METHOD is taken to
        // name that method.
        sysplexSynchronizer
            .invoke(ADD_EVENT_PROTOTYPE_METHOD, factory, datagramFactory, prototype, typeName, eventDatagram);
    }

    private void doAddEventPrototype(RuntimeDatagramPrototypeFactory factory, IAbstractDatagramFactory datagramFactory,
                                            Prototype prototype, String typeName, ImmutableEventDatagram eventDatagram)
        throws DatagramFactoryException
    {
        // The datagram returned by the core add replaces the argument, so the global check and the
        // broadcast use the stored datagram.
        eventDatagram = factory.doAddPrototypeCore(datagramFactory, prototype, typeName, eventDatagram);

        // Only global prototypes are broadcast to the other nodes; a local prototype only raises
        // the coherence advisory on this node.
        if (factory.isPrototypeGlobal(prototype, eventDatagram)) {
            broadcastWithAckToNodes(129,
                                    new EventPrototypeData(prototype, eventDatagram));
        }

        onCoherenceUpdate(CoherenceAgentAdvisoryType.EVENT_PROTOTYPE_ADDED, typeName);
    }

    private class AddEventPrototypeEventListener extends
                                                 InternalEventListenerWithAck<EventPrototypeData, ExchangeConnection> {
        @Override
        void onEvent(FabricAddress sourceAddress, EventPrototypeData data,
                            ExchangeConnection connection) throws Exception
        {
            FabricEventSourceFactoryImpl.resolveAnnotations(data.event);
            // A prototype that arrives by broadcast is added with isMaster false. One that arrives
            // by export request is added with isMaster true.
            addEventPrototype(data.prototype, data.event, false);
            onCoherenceUpdate(CoherenceAgentAdvisoryType.EVENT_PROTOTYPE_ADDED, data.event.getEventId());
        }
    }

    // ---------- Remove Event Prototype ----------

    void removeEventPrototype(RuntimeDatagramPrototypeFactory factory, IAbstractDatagramFactory datagramFactory,
                                     String eventId, boolean removeDerived) throws Exception
    {
        sysplexSynchronizer
            .invoke(REMOVE_EVENT_PROTOTYPE_METHOD, factory, datagramFactory, eventId, removeDerived);
    }

    private void doRemoveEventPrototype(RuntimeDatagramPrototypeFactory factory, IAbstractDatagramFactory datagramFactory,
                                               String eventId, boolean removeDerived)
        throws DatagramFactoryException
    {
        // Whether the prototype is global is read before the removal, because after
        // doRemovePrototypeCore it can no longer be checked.
        boolean isGlobal = factory.isPrototypeGlobal(eventId);

        factory.doRemovePrototypeCore(datagramFactory, eventId, removeDerived, true);

        if (isGlobal) {
            // The listener on each node receives eventId with the same removeDerived flag, so
            // derived prototypes are removed the same way everywhere.
            broadcastWithAckToNodes(130,  new Pair<>(eventId, removeDerived));
        }

        onCoherenceUpdate(CoherenceAgentAdvisoryType.EVENT_PROTOTYPE_REMOVED, eventId);
    }

    private class RemoveEventPrototypeEventListener extends
                                                    InternalEventListenerWithAck<Pair<String, Boolean>, ExchangeConnection> {
        @Override
        void onEvent(FabricAddress sourceAddress, Pair<String, Boolean> data,
                            ExchangeConnection connection) throws Exception
        {
            // The final false passed by removeEventPrototype below separates this replicated
            // removal from the local one, which passes true to doRemovePrototypeCore.
            removeEventPrototype(data.first, data.second);
            onCoherenceUpdate(CoherenceAgentAdvisoryType.EVENT_PROTOTYPE_REMOVED, data.first);
        }
    }

    // ---------- Export Event Prototype  ----------

    private class ExportEventPrototypeRequestListener
        extends InternalRequestListener<EventPrototypeData, ExchangeConnection>
    {
        @Override
        InternalEvent onRequest(FabricAddress sourceAddress, EventPrototypeData data, ExchangeConnection connection)
            throws Exception
        {
            FabricEventSourceFactoryImpl.resolveAnnotations(data.event);
            // An export request makes this node the master of the prototype, so isMaster is true.
            addEventPrototype(data.prototype, data.event, true);
            return EmptyEvent.defaultInstance;
        }
    }

    // ---------- Create Factory Connection Component  ----------

    private class CreateFactoryConnectionComponentRequestListener
        extends InternalRequestListener<DynamicComponentsManager.ComponentData, ExchangeConnection>
    {
        @Override
        InternalEvent onRequest(FabricAddress sourceAddress,
                                       DynamicComponentsManager.ComponentData componentData,
                                       ExchangeConnection connection) throws Exception
        {
            try {
                AbstractFabricComponent component =
                    context.getDynamicComponentsManager()
                        .createComponent(componentData);
                // Only the name of the new component is sent back to the requester. Any failure is
                // wrapped in an ExchangeException.
                return createInternalEvent(component.getName());
            } catch (Exception e) {
                throw new ExchangeException(e);
            }
        }
    }

    // ---------- Factory Connection Component Accessor Created Request  ----------

    private class FactoryConnectionComponentAccessorCreatedRequestListener
        extends InternalRequestListener<DynamicComponentsManager.AccessorData, ExchangeConnection>
    {
        @Override
        InternalEvent onRequest(FabricAddress sourceAddress,
                                       DynamicComponentsManager.AccessorData accessorData,
                                       ExchangeConnection connection) throws Exception
        {
            context.getDynamicComponentsManager()
                .onAccessorCreated(accessorData);

            return EmptyEvent.defaultInstance;
        }
    }

    // ---------- Import Event Prototype ----------

    private class ImportEventPrototypeRequestListener
        extends InternalRequestListener<ImportEventPrototypeData,
                                                        ExchangeConnection>
    {
        @Override
        InternalEvent onRequest(FabricAddress sourceAddress,
                                       ImportEventPrototypeData importEventPrototypeData,
                                       ExchangeConnection connection) throws Exception
        {
            Object object = invokeImportEventPrototypeRequest(importEventPrototypeData);
            return createInternalEvent(object);
        }
    }

    protected Object invokeImportEventPrototypeRequest(ImportEventPrototypeData importEventPrototypeData)
        throws Exception
    {
        // Note that pair is used without a null check, so an unknown eventId must not reach this
        // line.
        Pair<Prototype, ImmutableEventDatagram> pair = context.getRuntimeDatagramPrototypeFactory()
                        .getPrototype(importEventPrototypeData.eventId);

        // check if archive timestamps are set and the prototype event carries a payload
        if (importEventPrototypeData.archiveTimestamps != null && pair.second instanceof PayloadEvent) {
            // if so, check if the prototype is valid, if not - throw an exception
            if (!pair.first.isValid()) {
                throw new ExchangeException("Event prototype not valid. Cause: " + pair.first.getError());
            }
            // otherwise proceed
            // resolve the class, for which we've got a prototype
            String className = context.getSemanticTypeCache()
                                            .resolveSemanticClass(((PayloadEvent) pair.second).getPayloadClass());
            // if there is no such class in cache - throw an exception
            if (className == null) {
                // Error code 6024 is raised when the payload class does not resolve to a cached
                // semantic type.
                throw new ExchangeException(6024,
                                            "Semantic type not found for event [" + importEventPrototypeData.eventId + "].");
            }
            // otherwise proceed
            // call import for semantic class
            return invokeImportSemanticTypeRequest(className, importEventPrototypeData.archiveTimestamps);
        } else {
            // With no archive timestamps, or a datagram that is not a PayloadEvent, the prototype
            // pair itself is returned, even if it is invalid.
            return new EventPrototypeData(pair);
        }
    }

    private void addEventPrototype(Prototype prototype, ImmutableEventDatagram eventDatagram, boolean isMaster)
        throws DatagramFactoryException
    {
        context.getRuntimeDatagramPrototypeFactory()
            .doAddEventPrototype(prototype, eventDatagram, isMaster);
    }

    private void removeEventPrototype(String eventTypeName, boolean removeDerived) throws Exception {
        context.getRuntimeDatagramPrototypeFactory()
            .doRemovePrototype(eventTypeName, removeDerived, false);
    }

    /**
     * Returns a new map with the entries of source whose keys are in subsetKeys. Keys that are not
     * in source are ignored, and an empty subsetKeys gives an empty map.
     */
    private static <T> Map<String, T> getSubMap(Map<String, T> source, Set<String> subsetKeys) {
        Map<String, T> subsetMap = new HashMap<>();

        source.entrySet()
            .stream()
            .filter(entry -> subsetKeys.contains(entry.getKey()))
            .forEach(entry -> subsetMap.put(entry.getKey(), entry.getValue()));

        return subsetMap;
    }

    private ReplicationRules.ExclusionList getExclusionList() {
        // Starts from this node's own exclusion list and merges in each peer's answer. A null
        // broadcast result, or replies that are not ExclusionList objects, leave only the local
        // list.
        ReplicationRules.ExclusionList result = doGetExclusionList();
        Map<FabricAddress, Object> map = broadcastWithAckToNodes(157, null);
        if (map != null) {
            for (Object object : map.values()) {
                if (object instanceof ReplicationRules.ExclusionList) {
                    result.merge((ReplicationRules.ExclusionList) object);
                }
            }
        }
        return result;
    }

    private class GetExclusionListEventListener extends InternalEventListenerWithAck<Void, ExchangeConnection> {
        @Override
        Object onEventWithAck(FabricAddress sourceAddress, Void data, ExchangeConnection connection) throws Exception {
            return doGetExclusionList();
        }
    }

    private ReplicationRules.ExclusionList doGetExclusionList() {
        ReplicationRules.ExclusionList result = new ReplicationRules.ExclusionList();
        // Only packages that are generic and not global are excluded from replication.
        context.manifestManager.getPackages().stream()
            .filter(pkg -> pkg.isGeneric() && !pkg.isGlobal())
            .map(PackageDescriptor::getFullName)
            .forEach(result::addPackage);
        return result;
    }

    // ---------- Add Replication Entity ----------

    void addReplicationSource(ReplicationSourceReferenceImpl source) {
        addReplicationEntity(source);
    }

    void addReplicationTarget(ReplicationTargetReferenceImpl target) {
        addReplicationEntity(target);
    }

    private void addReplicationEntity(ReplicationEntityReferenceImpl entity) {
        // Entities that are not OBSERVABLE are coordinated through the Sysplex. OBSERVABLE ones
        // are applied only on this node, with no synchronizer round trip.
        if (entity.eventScope != EventScope.OBSERVABLE) {
            // invokeWithoutException is used so that a failure in replication bookkeeping does not
            // reach the caller.
            sysplexSynchronizer.invokeWithoutException(ADD_REPLICATION_ENTITY_METHOD, entity);
        } else {
            doAddReplicationEntity(entity);
        }
    }

    private void doAddReplicationEntity(ReplicationEntityReferenceImpl entity) {
        node.addReplicationEntity(entity);
        notifyOnUpdate(24, entity, UpdateType.ADD);
    }

    private class AddReplicationEntityEventListener
        extends InternalEventListenerWithAck<ReplicationEntityReferenceImpl, ExchangeConnection>
    {
        @Override
        void onEvent(FabricAddress sourceAddress, ReplicationEntityReferenceImpl entity,
                            ExchangeConnection connection) throws Exception
        {
            // Updates the node that owns the entity's component. If that node is unknown here, the
            // event is skipped without error.
            FabricNode node = getFabricNode(entity.getComponentAddress());
            if (node != null) {
                node.addReplicationEntity(entity);
                // The extra false argument separates this replicated notification from the local
                // one in doAddReplicationEntity.
                notifyOnUpdate(24, entity, UpdateType.ADD, false);
            }
        }
    }

    // ---------- Remove Replication Entity ----------

    void removeReplicationSource(ReplicationSourceReferenceImpl source) {
        removeReplicationEntity(source);
    }

    void removeReplicationTarget(ReplicationTargetReferenceImpl target) {
        removeReplicationEntity(target);
    }

    private void removeReplicationEntity(ReplicationEntityReferenceImpl entity) {
        if (entity.eventScope != EventScope.OBSERVABLE) {
            sysplexSynchronizer.invokeWithoutException(REMOVE_REPLICATION_ENTITY_METHOD, entity);
        } else {
            doRemoveReplicationEntity(entity);
        }
    }

    private void doRemoveReplicationEntity(ReplicationEntityReferenceImpl entity) {
        node.removeReplicationEntity(entity);
        notifyOnUpdate(25, entity, UpdateType.REMOVE);
    }

    private class RemoveReplicationEntityEventListener
        extends InternalEventListenerWithAck<ReplicationEntityReferenceImpl, ExchangeConnection>
    {
        @Override
        void onEvent(FabricAddress sourceAddress, ReplicationEntityReferenceImpl entity,
                            ExchangeConnection connection) throws Exception
        {
            FabricNode node = getFabricNode(entity.getComponentAddress());
            if (node != null) {
                node.removeReplicationEntity(entity);
                // The extra false argument separates this replicated notification from the local
                // one in doRemoveReplicationEntity.
                notifyOnUpdate(25, entity, UpdateType.REMOVE, false);
            }
        }
    }

    // ---------- Change Replication Entity ----------

    void changeReplicationSource(ReplicationSourceReferenceImpl source) {
        changeReplicationEntity(source);
    }

    void changeReplicationTarget(ReplicationTargetReferenceImpl target) {
        changeReplicationEntity(target);
    }

    private void changeReplicationEntity(ReplicationEntityReferenceImpl entity) {
        if (entity.eventScope != EventScope.OBSERVABLE) {
            sysplexSynchronizer.invokeWithoutException(CHANGE_REPLICATION_ENTITY_METHOD, entity);
        } else {
            doChangeReplicationEntity(entity);
        }
    }

    private void doChangeReplicationEntity(ReplicationEntityReferenceImpl entity) {
        node.changeReplicationEntity(entity);
        notifyOnUpdate(26, entity, UpdateType.CHANGE);
    }

    private class ChangeReplicationEntityEventListener
            extends InternalEventListenerWithAck<ReplicationEntityReferenceImpl, ExchangeConnection>
    {
        @Override
        void onEvent(FabricAddress sourceAddress, ReplicationEntityReferenceImpl entity,
                            ExchangeConnection connection) throws Exception
        {
            FabricNode node = getFabricNode(entity.getComponentAddress());
            if (node != null) {
                node.changeReplicationEntity(entity);
                // The extra false argument separates this replicated notification from the local
                // one in doChangeReplicationEntity.
                notifyOnUpdate(26, entity, UpdateType.CHANGE, false);
            }
        }
    }

    /**
     * Blocked thread state.
     */
    private static class BlockedThreadInfo {
        ThreadInfo info;
        long blockedTime;
        boolean isReported;

        BlockedThreadInfo(ThreadInfo info, long blockedTime, boolean isReported) {
            this.info = info;
            this.blockedTime = blockedTime;
            this.isReported = isReported;
        }
    }

    /**
     * Deadlock.
     */
    // since deadlock cycle is detected twice independently (i.e. from the point
    // of view of both threads that are involved in that deadlock), we have to
    // join
    // copies (representing one and the same deadlock), otherwise one and the
    // same deadlock errors will be created
    private static class ThreadDeadlock {
        long first;
        long second;

        ThreadDeadlock(long first, long second) {
            this.first = first;
            this.second = second;
        }

        @Override
        public boolean equals(Object o) {
            // Pairs match in either order, so a cycle reported once from each thread's side
            // collapses to a single entry in a hash-based set or map.
            return this == o ||
                        (o instanceof ThreadDeadlock
                             && ((this.first == ((ThreadDeadlock) o).first && this.second == ((ThreadDeadlock) o).second)
                                 || (this.first == ((ThreadDeadlock) o).second && this.second == ((ThreadDeadlock) o).first)));
        }

        @Override
        public int hashCode() {
            // The hash uses the sum of both ids, so (3, 7) and (7, 3) both hash Long.hashCode(10)
            // and agree with equals, which treats either order as the same pair.
            return Long.hashCode(this.first + this.second);
        }
    }

}
