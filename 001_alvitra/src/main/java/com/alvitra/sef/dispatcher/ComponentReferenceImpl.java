/*
 * Keeps a component's descriptive data plus its registries of consumers, receivers, accessors,
 * accessor sessions and replication entities, and answers lookups against them. Each registry
 * starts as null and is created on the first add; the package-level getters return the map's live
 * values, or null when the map was never created. The public get, lookup and list methods build
 * fresh lists from those getters. Accessor and security-context queries are answered from this
 * object when it counts as local, and otherwise go through the bound FabricNode as a moderator
 * request. updateConsumers swaps the consumer registries for data taken from a re-added component.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.cli.ClientState;
import com.alvitra.sdo.enums.ExceptionStrategy;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.sef.moderator.AccessorReference;
import com.alvitra.sef.moderator.AccessorSessionReference;
import com.alvitra.sef.moderator.AsyncConsumerReference;
import com.alvitra.sef.moderator.ComponentModel;
import com.alvitra.sef.moderator.ComponentReference;
import com.alvitra.sef.moderator.ConsumerReference;
import com.alvitra.sef.moderator.DirectConsumerReference;
import com.alvitra.sef.moderator.EventConsumerReference;
import com.alvitra.sef.moderator.ExchangeRole;
import com.alvitra.sef.moderator.ModeratorAdvisoryType;
import com.alvitra.sef.moderator.ModeratorUtils;
import com.alvitra.sef.moderator.ReceiverReference;
import com.alvitra.sef.moderator.ReplicationSourceReference;
import com.alvitra.sef.moderator.ReplicationTargetReference;
import com.alvitra.sef.moderator.RequestConsumerReference;
import com.alvitra.sef.security.SecurityContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Default implementation of ComponentReference
 */
class ComponentReferenceImpl extends EndpointReferenceImpl implements ComponentReference {

    // serialized properties...
    private String name;
    private String description;
    private ComponentModel model;
    private long timestamp;
    private String owner;
    /**
     * Stays null unless the constructor was told to create it or setBoundEventIds supplies a set,
     * and the has/is/list queries treat null as empty.
     */
    private Set<String> boundEventIds;

    /**
     * Starts as ABORT until setExceptionStrategy or a COMPONENT_CHANGED advisory replaces it.
     */
    private ExceptionStrategy exceptionStrategy = ExceptionStrategy.ABORT;
    /**
     * Created lazily by addGroup; null means the component belongs to no group.
     */
    private Set<String> groups;

    // non-serialized properties (cache)...
    private transient FabricNode node;
    private transient SecurityContext securityContext;

    /**
     * Consumer, receiver and accessor-session registries are keyed by endpoint address, so adding
     * a second endpoint with the same address replaces the first.
     */
    private transient Map<FabricAddress, DirectConsumerReferenceImpl> directConsumers;
    private transient Map<FabricAddress, AsyncConsumerReferenceImpl> asyncConsumers;
    private transient Map<FabricAddress, RequestConsumerReferenceImpl> requestConsumers;
    private transient Map<FabricAddress, ReceiverReferenceImpl> receivers;
    /**
     * Replication registries are keyed by entity name rather than address.
     */
    private transient Map<String, ReplicationSourceReferenceImpl> replicationSources;
    private transient Map<String, ReplicationTargetReferenceImpl> replicationTargets;

    /**
     * Keyed by accessor name, which is also the key removeAccessor uses.
     */
    private transient Map<String, AccessorReference> accessors;
    private transient Map<FabricAddress, AccessorSessionReferenceImpl> accessorSessions;

    /**
     * Chooses whether accessor and security-context queries are answered from this object's own
     * fields or sent through the node.
     */
    private transient boolean isLocal = false;

    /**
     * Passes the component's fabric address as both address arguments of the superclass; update
     * later does the same with a new address.
     */
    ComponentReferenceImpl(String name, AbstractFabricComponent component, boolean initBoundEventIds) {
        super(ExchangeRole.COMPONENT, component.getFabricAddress(), component.getEventScope(), component.getFabricAddress());

        this.name = name;
        this.description = component.description;
        this.model = getComponentModel(component);
        this.timestamp = component.timestamp;

        // Without this flag boundEventIds stays null until setBoundEventIds is called, and
        // PRODUCER_BOUND or PRODUCER_UNBOUND advisories need that set to exist.
        if (initBoundEventIds)
            this.boundEventIds = new HashSet<>();

        // checks if it is a local context
        this.isLocal = ClientState.isActive() || model != ComponentModel.REMOTE_CLIENT;
    }

    /**
     * Must run before any routed call (a non-local security context or accessor query, or any
     * accessor-session query), since those dereference node.
     */
    void bind(FabricNode node) {
        this.node = node;
    }

    /**
     * Translates the component's internal model to the advertised ComponentModel; any value not
     * listed falls to UNDEFINED, and a null model makes the switch throw NullPointerException.
     */
    static ComponentModel getComponentModel(AbstractFabricComponent component) {
        // map to advertised component model...
        switch (component.model) {
            case CTX_RUNTIME:
                return ComponentModel.RUNTIME;

            case CTX_CLIENT:
                return ComponentModel.LOCAL_CLIENT;

            case REMOTE_CLIENT:
                return ComponentModel.REMOTE_CLIENT;

            case CTX_SERVICE:
                return ComponentModel.SERVICE;

            case CTX_DATASPACE:
                return ComponentModel.DATASPACE;

            case CTX_FACTORY_CONNECTION:
                return ComponentModel.FACTORY_CONNECTION;

            default:
                return ComponentModel.UNDEFINED;
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public ComponentModel getModel() {
        return model;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String getOwnerName() {
        return owner;
    }

    /**
     * A cached context, or any local component, is answered from the field, so a local component
     * with no context set returns null. Only a non-local component with no cached context asks the
     * node, addressed by componentAddress.
     */
    @Override
    public SecurityContext getSecurityContext() {
        if (securityContext != null || isLocal) {
            return doGetSecurityContext();
        }
        else {
            // route message to remote component
            return (SecurityContext) node.invokeModeratorRequest("getSecurityContext", componentAddress);
        }
    }

    SecurityContext doGetSecurityContext() {
        return securityContext;
    }

    /**
     * Also copies the owner name from the context; passing null clears the context but leaves the
     * previous owner name in place.
     */
    void setSecurityContext(SecurityContext securityContext) {
        this.securityContext = securityContext;
        if (securityContext != null)
            this.owner = securityContext.getOwnerName();
    }

    @Override
    public boolean hasBoundEventIds() {
        return boundEventIds != null && !boundEventIds.isEmpty();
    }

    @Override
    public boolean isBoundEventId(String eventId) {
        return boundEventIds != null && boundEventIds.contains(eventId);
    }

    @Override
    public List<String> listBoundEventIds() {
        return boundEventIds != null ? new ArrayList<>(boundEventIds) : new ArrayList<>();
    }

    /**
     * Stores the caller's set itself, so later advisory updates change that same set.
     */
    void setBoundEventIds(Set<String> boundEventIds) {
        this.boundEventIds = boundEventIds;
    }

    @Override
    public ExceptionStrategy getExceptionStrategy() {
        return exceptionStrategy;
    }

    void setExceptionStrategy(ExceptionStrategy exceptionStrategy) {
        this.exceptionStrategy = exceptionStrategy;
    }

    /**
     * Applies a moderator advisory: COMPONENT_CHANGED expects an ExceptionStrategy parameter, and
     * the producer cases expect an event id. Any other advisory type is ignored.
     */
    void update(ModeratorAdvisoryType type, Object parameter) {
        switch (type) {
            case COMPONENT_CHANGED:
                setExceptionStrategy((ExceptionStrategy) parameter);
                break;

            case PRODUCER_BOUND:
                boundEventIds.add((String) parameter);
                break;

            case PRODUCER_UNBOUND:
                boundEventIds.remove(parameter);
                break;

            default:
                break;
        }
    }

    /**
     * The lazy init runs before the put so the first consumer added always has a map to go into.
     */
    void addDirectConsumer(DirectConsumerReferenceImpl consumer) {
        initDirectConsumers();
        directConsumers.put(consumer.getAddress(), consumer);
    }

    /**
     * Returns the map's live values view, so callers see later adds and removes; null means no
     * direct consumer was ever added.
     */
    Collection<DirectConsumerReferenceImpl> getDirectConsumers() {
        return directConsumers != null ? directConsumers.values() : null;
    }

    /**
     * Synchronized so two threads making the first add cannot each create a map and lose one of
     * the entries; later puts rely on the ConcurrentHashMap.
     */
    private synchronized void initDirectConsumers() {
        if (directConsumers == null)
            directConsumers = new ConcurrentHashMap<>();
    }

    /**
     * Same lazy-create-then-put pattern as addDirectConsumer, keyed by the consumer's address.
     */
    void addAsyncConsumer(AsyncConsumerReferenceImpl consumer) {
        initAsyncConsumers();
        asyncConsumers.put(consumer.getAddress(), consumer);
    }

    private synchronized void initAsyncConsumers() {
        if (asyncConsumers == null)
            asyncConsumers = new ConcurrentHashMap<>();
    }

    Collection<AsyncConsumerReferenceImpl> getAsyncConsumers() {
        return asyncConsumers != null ? asyncConsumers.values() : null;
    }

    /**
     * Same lazy-create-then-put pattern, for request consumers keyed by address.
     */
    void addRequestConsumer(RequestConsumerReferenceImpl consumer) {
        initRequestConsumers();
        requestConsumers.put(consumer.getAddress(), consumer);
    }

    private synchronized void initRequestConsumers() {
        if (requestConsumers == null)
            requestConsumers = new ConcurrentHashMap<>();
    }

    Collection<RequestConsumerReferenceImpl> getRequestConsumers() {
        return requestConsumers != null ? requestConsumers.values() : null;
    }

    /**
     * Same lazy-create-then-put pattern, for receivers keyed by address.
     */
    void addReceiver(ReceiverReferenceImpl receiver) {
        initReceivers();
        receivers.put(receiver.getAddress(), receiver);
    }

    private synchronized void initReceivers() {
        if (receivers == null)
            receivers = new ConcurrentHashMap<>();
    }

    Collection<ReceiverReferenceImpl> getReceivers() {
        return receivers != null ? receivers.values() : null;
    }

    /**
     * Keyed by accessor name, so an accessor with the same name replaces the earlier one.
     */
    void addAccessor(AccessorReference accessor) {
        initAccessors();
        accessors.put(accessor.getAccessorName(), accessor);
    }

    private synchronized void initAccessors() {
        if (accessors == null)
            accessors = new ConcurrentHashMap<>();
    }

    /**
     * Does nothing when no accessor was ever added.
     */
    void removeAccessor(AccessorReference accessor) {
        if (accessors != null)
            accessors.remove(accessor.getAccessorName());
    }

    Collection<AccessorReference> getAccessors() {
        return accessors != null ? accessors.values() : null;
    }

    /**
     * Keyed by session address; a session with the same address replaces the earlier one.
     */
    void addAccessorSession(AccessorSessionReferenceImpl session) {
        initAccessorSessions();
        accessorSessions.put(session.getAddress(), session);
    }

    private synchronized void initAccessorSessions() {
        if (accessorSessions == null)
            accessorSessions = new ConcurrentHashMap<>();
    }

    Collection<AccessorSessionReferenceImpl> getAccessorSessions() {
        return accessorSessions != null ? accessorSessions.values() : null;
    }

    /**
     * Chooses the registry by the endpoint's runtime type; an endpoint of any other type is
     * ignored, and so is a registry that was never created.
     */
    void removeEndpoint(EndpointReferenceImpl endpoint) {
        if (endpoint instanceof AccessorSessionReferenceImpl)
            doRemoveEndpoint(endpoint, accessorSessions);

        else if (endpoint instanceof DirectConsumerReferenceImpl)
            doRemoveEndpoint(endpoint, directConsumers);

        else if (endpoint instanceof AsyncConsumerReferenceImpl)
            doRemoveEndpoint(endpoint, asyncConsumers);

        else if (endpoint instanceof RequestConsumerReferenceImpl)
            doRemoveEndpoint(endpoint, requestConsumers);

        else if (endpoint instanceof ReceiverReferenceImpl)
            doRemoveEndpoint(endpoint, receivers);
    }

    private void doRemoveEndpoint(EndpointReferenceImpl endpoint, Map<FabricAddress, ? extends EndpointReferenceImpl> endpoints) {
        if (endpoints != null)
            endpoints.remove(endpoint.getAddress());
    }

    /**
     * Replication sources and targets are keyed by name, so adding a second entity with the same
     * name replaces the first.
     */
    void addReplicationSource(ReplicationSourceReferenceImpl replicationSource) {
        initReplicationSources();
        replicationSources.put(replicationSource.getName(), replicationSource);
    }

    private synchronized void initReplicationSources() {
        if (replicationSources == null)
            replicationSources = new ConcurrentHashMap<>();
    }

    void addReplicationTarget(ReplicationTargetReferenceImpl replicationTarget) {
        initReplicationTargets();
        replicationTargets.put(replicationTarget.getName(), replicationTarget);
    }

    private synchronized void initReplicationTargets() {
        if (replicationTargets == null)
            replicationTargets = new ConcurrentHashMap<>();
    }

    /**
     * Chooses the registry by the entity's type and removes by name; an entity of another type is
     * ignored.
     */
    void removeReplicationEntity(ReplicationEntityReferenceImpl entity) {
        if (entity instanceof ReplicationSourceReferenceImpl)
            doRemoveReplicationEntity(entity, replicationSources);

        else if (entity instanceof ReplicationTargetReferenceImpl)
            doRemoveReplicationEntity(entity, replicationTargets);
    }

    private void doRemoveReplicationEntity(ReplicationEntityReferenceImpl entity, Map<String, ? extends ReplicationEntityReferenceImpl> entities) {
        if (entities != null)
            entities.remove(entity.getName());
    }

    /**
     * Hands each of the four registries (or null when never created) in turn to
     * InternalUtils.getEntities with the same result list, so entries come in the order direct,
     * async, receivers, then request consumers.
     */
    @Override
    public List<ConsumerReference> getConsumers(EventScope eventScope) {
        List<ConsumerReference> result = new ArrayList<>();
        InternalUtils.getEntities(eventScope, getDirectConsumers(), result);
        InternalUtils.getEntities(eventScope, getAsyncConsumers(), result);
        InternalUtils.getEntities(eventScope, getReceivers(), result);
        InternalUtils.getEntities(eventScope, getRequestConsumers(), result);
        return result;
    }

    /**
     * Same as getConsumers but without request consumers.
     */
    @Override
    public List<EventConsumerReference> getEventConsumers(EventScope eventScope) {
        List<EventConsumerReference> result = new ArrayList<>();
        InternalUtils.getEntities(eventScope, getDirectConsumers(), result);
        InternalUtils.getEntities(eventScope, getAsyncConsumers(), result);
        InternalUtils.getEntities(eventScope, getReceivers(), result);
        return result;
    }

    @Override
    public List<DirectConsumerReference> getDirectConsumers(EventScope eventScope) {
        return InternalUtils.getEntities(eventScope, getDirectConsumers());
    }

    @Override
    public List<AsyncConsumerReference> getAsyncConsumers(EventScope eventScope) {
        return InternalUtils.getEntities(eventScope, getAsyncConsumers());
    }

    @Override
    public List<RequestConsumerReference> getRequestConsumers(EventScope eventScope) {
        return InternalUtils.getEntities(eventScope, getRequestConsumers());
    }

    @Override
    public List<ReceiverReference> getReceivers(EventScope eventScope) {
        return InternalUtils.getEntities(eventScope, getReceivers());
    }

    /**
     * The scope goes through checkEventScope first, so all three paths use the checked value. A
     * local component reads its own map. In a local runtime the call goes to doGetAccessors on the
     * reference at getAddress(); otherwise it goes to getAccessors on the remote component at
     * componentAddress.
     */
    @Override
    public List<AccessorReference> getAccessors(EventScope eventScope) {
        eventScope = InternalUtils.checkEventScope(eventScope);

        if (isLocal)
            return doGetAccessors(eventScope);

        if (node.isLocalRuntime()) {
            // route message to local runtime
            return InternalUtils.convert((List) node.invokeModeratorRequest(getAddress(), "doGetAccessors", new Object[]{eventScope}));
        }

        // route message to remote component
        return InternalUtils.convert((List) node.invokeModeratorRequest("getAccessors", componentAddress, eventScope));
    }

    /**
     * The target of the local-runtime routed call by method name, so renaming it breaks that
     * routing.
     */
    List<AccessorReference> doGetAccessors(EventScope eventScope) {
        return InternalUtils.getEntities(eventScope, getAccessors());
    }

    /**
     * Unlike getAccessors this does not check isLocal, so node must be bound even for a local
     * component.
     */
    @Override
    public List<AccessorSessionReference> getAccessorSessions(EventScope eventScope) {
        eventScope = InternalUtils.checkEventScope(eventScope);

        if (node.isLocalRuntime())
            return doGetAccessorSessions(eventScope);

        // route message to remote component
        return InternalUtils.convert((List) node.invokeModeratorRequest("getAccessorSessions", componentAddress, eventScope));
    }

    List<AccessorSessionReference> doGetAccessorSessions(EventScope eventScope) {
        return InternalUtils.getEntities(eventScope, getAccessorSessions());
    }

    /**
     * Returns a copy, so callers may change the list without touching the registry; an empty list
     * means none were added.
     */
    @Override
    public List<ReplicationSourceReference> getReplicationSources() {
        return replicationSources != null ? new ArrayList<>(replicationSources.values()) : new ArrayList<>();
    }

    @Override
    public List<ReplicationTargetReference> getReplicationTargets() {
        return replicationTargets != null ? new ArrayList<>(replicationTargets.values()) : new ArrayList<>();
    }

    /**
     * Group filtering runs over all event consumers of INHERITED scope.
     */
    @Override
    public List<EventConsumerReference> getEventConsumers(String groupName) {
        return InternalUtils.getGroupConsumers(getEventConsumers(EventScope.INHERITED), groupName);
    }

    @Override
    public List<AsyncConsumerReference> getAsyncConsumers(String groupName) {
        return InternalUtils.getGroupConsumers(getAsyncConsumers(EventScope.INHERITED), groupName);
    }

    @Override
    public List<ReceiverReference> getReceivers(String groupName) {
        return InternalUtils.getGroupConsumers(getReceivers(EventScope.INHERITED), groupName);
    }

    /**
     * Event consumers are tried before request consumers, so if the same address is in more than
     * one registry the first match in direct, async, receiver, request order wins.
     */
    @Override
    public ConsumerReference lookupConsumer(FabricAddress address) {
        ConsumerReference result = lookupEventConsumer(address);
        return result != null ? result : lookupRequestConsumer(address);
    }

    @Override
    public ConsumerReference lookupConsumer(String name) {
        ConsumerReference result = lookupEventConsumer(name);
        return result != null ? result : lookupRequestConsumer(name);
    }

    @Override
    public EventConsumerReference lookupEventConsumer(FabricAddress address) {
        EventConsumerReference result;
        // Nested conditionals stop at the first non-null result: direct, then async, then
        // receiver.
        return (result = lookupDirectConsumer(address)) != null ? result : (result = lookupAsyncConsumer(address)) != null ? result : lookupReceiver(address);
    }

    @Override
    public EventConsumerReference lookupEventConsumer(String name) {
        EventConsumerReference result;
        return (result = lookupDirectConsumer(name)) != null ? result : (result = lookupAsyncConsumer(name)) != null ? result : lookupReceiver(name);
    }

    @Override
    public DirectConsumerReference lookupDirectConsumer(FabricAddress address) {
        return directConsumers != null ? directConsumers.get(address) : null;
    }

    /**
     * Name lookups go through InternalUtils.getConsumerByLocalName over the live values, which may
     * be null when the registry was never created.
     */
    @Override
    public DirectConsumerReference lookupDirectConsumer(String name) {
        return InternalUtils.getConsumerByLocalName(name, getDirectConsumers());
    }

    @Override
    public AsyncConsumerReference lookupAsyncConsumer(FabricAddress address) {
        return asyncConsumers != null ? asyncConsumers.get(address) : null;
    }

    @Override
    public AsyncConsumerReference lookupAsyncConsumer(String name) {
        return InternalUtils.getConsumerByLocalName(name, getAsyncConsumers());
    }

    @Override
    public RequestConsumerReference lookupRequestConsumer(FabricAddress address) {
        return requestConsumers != null ? requestConsumers.get(address) : null;
    }

    @Override
    public RequestConsumerReference lookupRequestConsumer(String name) {
        return InternalUtils.getConsumerByLocalName(name, getRequestConsumers());
    }

    @Override
    public ReceiverReference lookupReceiver(FabricAddress address) {
        return receivers != null ? receivers.get(address) : null;
    }

    @Override
    public ReceiverReference lookupReceiver(String name) {
        return InternalUtils.getConsumerByLocalName(name, getReceivers());
    }

    @Override
    public ReplicationSourceReference lookupReplicationSource(String name) {
        return replicationSources != null ? replicationSources.get(name) : null;
    }

    @Override
    public ReplicationTargetReference lookupReplicationTarget(String name) {
        return replicationTargets != null ? replicationTargets.get(name) : null;
    }

    /**
     * Uses the same three-way routing as getAccessors: local field lookup, routed doLookupAccessor
     * in a local runtime, or a remote request.
     */
    @Override
    public AccessorReference lookupAccessor(String name) {
        if (isLocal)
            return doLookupAccessor(name);

        if (node.isLocalRuntime()) {
            // route message to local runtime
            return (AccessorReference) node.invokeModeratorRequest(getAddress(), "doLookupAccessor", new Object[]{name});
        }

        // route message to remote component
        return (AccessorReference) node.invokeModeratorRequest("lookupAccessor", componentAddress, name);
    }

    /**
     * The target of the local-runtime routed call by method name; returns null when no accessor
     * exists.
     */
    AccessorReference doLookupAccessor(String name) {
        return accessors != null ? accessors.get(name) : null;
    }

    /**
     * Checks only node.isLocalRuntime, so node must be bound before calling it.
     */
    @Override
    public AccessorSessionReference lookupAccessorSession(FabricAddress address) {
        if (node.isLocalRuntime())
            return doLookupAccessorSession(address);

        return (AccessorSessionReference) node.invokeModeratorRequest("lookupAccessorSession", componentAddress, address);
    }

    AccessorSessionReferenceImpl doLookupAccessorSession(FabricAddress address) {
        return accessorSessions != null ? accessorSessions.get(address) : null;
    }

    /**
     * Goes through getAccessorSessions(INHERITED), so on a node that is not a local runtime this
     * name lookup also becomes a remote request.
     */
    @Override
    public AccessorSessionReference lookupAccessorSession(String name) {
        return InternalUtils.getConsumerByLocalName(name, getAccessorSessions(EventScope.INHERITED));
    }

    /**
     * The list methods below all build their entity list at INHERITED scope and pass it to
     * InternalUtils.listEntities.
     */
    @Override
    public List<String> listConsumers() {
        return InternalUtils.listEntities(getConsumers(EventScope.INHERITED));
    }

    @Override
    public List<String> listEventConsumers() {
        return InternalUtils.listEntities(getEventConsumers(EventScope.INHERITED));
    }

    @Override
    public List<String> listDirectConsumers() {
        return InternalUtils.listEntities(getDirectConsumers(EventScope.INHERITED));
    }

    @Override
    public List<String> listAsyncConsumers() {
        return InternalUtils.listEntities(getAsyncConsumers(EventScope.INHERITED));
    }

    @Override
    public List<String> listRequestConsumers() {
        return InternalUtils.listEntities(getRequestConsumers(EventScope.INHERITED));
    }

    @Override
    public List<String> listReceivers() {
        return InternalUtils.listEntities(getReceivers(EventScope.INHERITED));
    }

    @Override
    public List<String> listReplicationSources() {
        return InternalUtils.listEntities(getReplicationSources());
    }

    @Override
    public List<String> listReplicationTargets() {
        return InternalUtils.listEntities(getReplicationTargets());
    }

    @Override
    public List<String> listAccessors() {
        return InternalUtils.listEntities(getAccessors(EventScope.INHERITED));
    }

    @Override
    public List<String> listAccessorSessions() {
        return InternalUtils.listEntities(getAccessorSessions(EventScope.INHERITED));
    }

    @Override
    public boolean isGroupMember(String groupName) {
        return groups != null && groups.contains(groupName);
    }

    /**
     * Returns a new sorted copy, so the result is in natural String order and does not change when
     * the group set changes. Example: groups {b, a} give [a, b].
     */
    @Override
    public List<String> listGroups() {
        List<String> result = groups != null ? new ArrayList<>(groups) : new ArrayList<>();
        Collections.sort(result);
        return result;
    }

    /**
     * Lazy-creates the group set under synchronization; the set is a plain HashSet, so adds after
     * creation are not synchronized here.
     */
    void addGroup(String groupName) {
        initGroups();
        groups.add(groupName);
    }

    private synchronized void initGroups() {
        if (groups == null)
            groups = new HashSet<>();
    }

    /**
     * Assumes addGroup has already created the set; groups stays null until then.
     */
    void removeGroup(String groupName) {
        groups.remove(groupName);
    }

    /**
     * Passes the new address for both address arguments, as the constructor does, then replaces
     * the component name.
     */
    void update(AbstractExchange exchange, String name, FabricAddress address) {
        super.update(address, address, exchange); // update address
        this.name = name; // update name
    }

    /**
     * Expects data maps keyed by local consumer name. Each kind is handled only when both the
     * current registry and the matching data map are non-null, so a kind this component never had
     * is left empty.
     */
    void updateConsumers(AbstractExchange.ReAddComponentData data, boolean rebind) {
        // Rebind keeps existing underlying consumers: each old one is matched by name to a new
        // reference, and old ones with no match are dropped.
        if (rebind) {
            if (directConsumers != null && data.directConsumers != null) {
                Map<FabricAddress, DirectConsumerReferenceImpl> oldDirectConsumers = directConsumers; // copy for reuse...
                // Nulling the field makes addDirectConsumer lazily create a fresh map, so new
                // entries never go into the map being iterated.
                directConsumers = null; // clear so that addDirectConsumer creates a new map...

                for (DirectConsumerReferenceImpl oldConsumer : oldDirectConsumers.values()) {
                    // try to find a new consumer with the same local consumer name
                    DirectConsumerReferenceImpl newConsumer = data.directConsumers.get(ModeratorUtils.extractConsumerName(oldConsumer.getName()));

                    if (newConsumer != null) {
                        // Order matters: the new reference is bound to the exchange and the old
                        // underlying consumer takes the new name before the reference is attached
                        // to it and registered. Example: two old direct consumers with only one
                        // name found in data leave one entry, keyed by the new reference's
                        // address.
                        newConsumer.bind(exchange);
                        oldConsumer.underlyingConsumer.setName(newConsumer.getName());
                        newConsumer.bind(oldConsumer.underlyingConsumer);
                        addDirectConsumer(newConsumer);
                    }
                }
                // Empties the old map once all matches have moved to the fresh one.
                oldDirectConsumers.clear();
            }

            // Same rebind steps for async consumers.
            if (asyncConsumers != null && data.asyncConsumers != null) {
                Map<FabricAddress, AsyncConsumerReferenceImpl> oldAsyncConsumers = asyncConsumers;
                asyncConsumers = null;

                for (AsyncConsumerReferenceImpl oldConsumer : oldAsyncConsumers.values()) {
                    AsyncConsumerReferenceImpl newConsumer = data.asyncConsumers.get(ModeratorUtils.extractConsumerName(oldConsumer.getName()));

                    if (newConsumer != null) {
                        newConsumer.bind(exchange);
                        oldConsumer.underlyingConsumer.setName(newConsumer.getName());
                        newConsumer.bind(oldConsumer.underlyingConsumer);
                        addAsyncConsumer(newConsumer);
                    }
                }
                oldAsyncConsumers.clear();
            }

            // Same rebind steps for request consumers.
            if (requestConsumers != null && data.requestConsumers != null) {
                Map<FabricAddress, RequestConsumerReferenceImpl> oldRequestConsumers = requestConsumers;
                requestConsumers = null;

                for (RequestConsumerReferenceImpl oldConsumer : oldRequestConsumers.values()) {
                    RequestConsumerReferenceImpl newConsumer = data.requestConsumers.get(ModeratorUtils.extractConsumerName(oldConsumer.getName()));

                    if (newConsumer != null) {
                        newConsumer.bind(exchange);
                        oldConsumer.underlyingConsumer.setName(newConsumer.getName());
                        newConsumer.bind(oldConsumer.underlyingConsumer);
                        addRequestConsumer(newConsumer);
                    }
                }
                oldRequestConsumers.clear();
            }

            // Same rebind steps for receivers.
            if (receivers != null && data.receivers != null) {
                Map<FabricAddress, ReceiverReferenceImpl> oldReceivers = receivers;
                receivers = null;

                for (ReceiverReferenceImpl oldReceiver : oldReceivers.values()) {
                    ReceiverReferenceImpl newReceiver = data.receivers.get(ModeratorUtils.extractConsumerName(oldReceiver.getName()));

                    if (newReceiver != null) {
                        newReceiver.bind(exchange);
                        oldReceiver.underlyingConsumer.setName(newReceiver.getName());
                        newReceiver.bind(oldReceiver.underlyingConsumer);
                        addReceiver(newReceiver);
                    }
                }
                oldReceivers.clear();
            }
        }
        else {
            // clear the currently bound consumers...
            if (directConsumers != null && data.directConsumers != null) {
                // Without rebind the old entries are discarded and every reference in data is
                // added as it is, with no binding done here.
                directConsumers.clear();
                directConsumers = null; // clear this field for a lazy init from the add*() calls below
                // Each add re-creates the map on first use and keys the entry by the new
                // reference's address.
                data.directConsumers.values().forEach(this::addDirectConsumer);
            }

            // The async, request and receiver registries are replaced the same way.
            if (asyncConsumers != null && data.asyncConsumers != null) {
                asyncConsumers.clear();
                asyncConsumers = null;
                data.asyncConsumers.values().forEach(this::addAsyncConsumer);
            }

            if (requestConsumers != null && data.requestConsumers != null) {
                requestConsumers.clear();
                requestConsumers = null;
                data.requestConsumers.values().forEach(this::addRequestConsumer);
            }

            if (receivers != null && data.receivers != null) {
                receivers.clear();
                receivers = null;
                data.receivers.values().forEach(this::addReceiver);
            }
        }
    }

    @Override
    public String toString() {
        // Prefixes the superclass text with the advertised model in angle brackets, for example
        // "<SERVICE> " followed by the endpoint text.
        return "<" + getModel() + "> " + super.toString();
    }
}
