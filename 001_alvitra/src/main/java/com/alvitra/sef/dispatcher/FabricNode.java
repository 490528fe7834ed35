/*
 * Keeps the fabric-wide view of one node: its identity (role, context id, version, cluster,
 * weight, process id, start time, acceptor link addresses) and maps of the components, consumers,
 * receivers, event caches, replication entities and accessor sessions registered on it. Endpoints
 * enter through addEndpoint, addReplicationEntity and addAccessorSession, which also attach each
 * one to the component found by its component address. After deserialization, resolve re-binds
 * every reference to an exchange and rebuilds the transient name index. The scope-filtered copies
 * hold the same reference objects as the source node. Queries are answered from the maps when the
 * node is local to an active runtime; otherwise they become moderator requests, named by method,
 * sent through the exchange.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.Trace;
import com.alvitra.Version;
import com.alvitra.cli.ClientState;
import com.alvitra.runtime.ContextId;
import com.alvitra.runtime.RuntimeState;
import com.alvitra.sdo.AbstractNamedObject;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.sef.moderator.AccessorReference;
import com.alvitra.sef.moderator.AccessorSessionReference;
import com.alvitra.sef.moderator.AsyncConsumerReference;
import com.alvitra.sef.moderator.ComponentReference;
import com.alvitra.sef.moderator.ConsumerReference;
import com.alvitra.sef.moderator.DirectConsumerReference;
import com.alvitra.sef.moderator.EndpointReference;
import com.alvitra.sef.moderator.EntityReference;
import com.alvitra.sef.moderator.EventCacheReference;
import com.alvitra.sef.moderator.EventConsumerReference;
import com.alvitra.sef.moderator.EventFlowMap;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.sef.moderator.FabricNodeRole;
import com.alvitra.sef.moderator.ModeratorUtils;
import com.alvitra.sef.moderator.ReceiverReference;
import com.alvitra.sef.moderator.ReplicationSourceReference;
import com.alvitra.sef.moderator.ReplicationTargetReference;
import com.alvitra.sef.moderator.RequestConsumerReference;
import com.alvitra.sef.network.LinkAddress;
import com.alvitra.sef.security.SecurityContext;
import com.alvitra.sef.utils.Printer;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

/**
 * Fields marked transient are not serialized, so after deserialization they are null until init,
 * initAccessorSessions or resolve recreate them. The reference maps are ConcurrentHashMaps, so
 * single get, put and remove calls need no outside lock.
 */
class FabricNode extends AbstractNamedObject implements FabricNodeReference
    {
    /**
     * Set by the constructor and again by resolve; every moderator request and broadcast goes
     * through it, so it must be bound before any remote query.
     */
    private transient AbstractExchange exchange;
    private FabricNodeRole role;
    private ContextId contextId;
    private String version;
    private String cluster;
    private List<LinkAddress> acceptors;
    private long weight;
    /**
     * The copy constructor sets this to false for global-scope copies; isLocalRuntime and
     * isLocalClient both require it.
     */
    private boolean isLocal = true;
    private boolean isReady = true;
    /**
     * Stays -1 when the process id cannot be parsed from the JVM name.
     */
    private int pid = -1;
    /**
     * Zero until initStartTime runs; the copy constructor carries the source's value over.
     */
    private long startTime;
    /**
     * Keyed by fabric address and mirrored by componentsByName; addComponent and removeComponent
     * update both under componentsMutex so an address and its name resolve to the same component.
     */
    private Map<FabricAddress, ComponentReferenceImpl> components = new ConcurrentHashMap<>();
    /**
     * Transient, so null after deserialization; init recreates it and resolve refills it from
     * components.
     */
    private transient Map<String, ComponentReferenceImpl> componentsByName = new ConcurrentHashMap<>();
    private Map<FabricAddress, DirectConsumerReferenceImpl> directConsumers = new ConcurrentHashMap<>();
    private Map<FabricAddress, AsyncConsumerReferenceImpl> asyncConsumers = new ConcurrentHashMap<>();
    private Map<FabricAddress, RequestConsumerReferenceImpl> requestConsumers = new ConcurrentHashMap<>();
    private Map<FabricAddress, ReceiverReferenceImpl> receivers = new ConcurrentHashMap<>();
    private Map<FabricAddress, EventCacheReferenceImpl> eventCaches = new ConcurrentHashMap<>();
    /**
     * Replication sources and targets are keyed by name, not by fabric address, so updateAddress
     * does not rebuild these two maps.
     */
    private Map<String, ReplicationSourceReferenceImpl> replicationSources = new ConcurrentHashMap<>();
    private Map<String, ReplicationTargetReferenceImpl> replicationTargets = new ConcurrentHashMap<>();
    /**
     * Transient and created lazily by initAccessorSessions, so it may be null; print and
     * updateAddress check for that.
     */
    private transient Map<FabricAddress, AccessorSessionReferenceImpl> accessorSessions = new ConcurrentHashMap<>();
    /**
     * Guards acceptors, which may be null until initAcceptors creates it inside the same lock.
     */
    private final Object acceptorMutex = new Object();
    private final Object componentsMutex = new Object();
    /**
     * Starts at -1 so that the first broadcast event index of zero or more counts as new in
     * isNewBroadcastEvent.
     */
    private transient long iLastBroadcastEvent = -1;

    /**
     * Builds the local node: the version comes from Version, and the cluster name is set only when
     * the runtime context is clustered, otherwise it stays null.
     */
    FabricNode(RuntimeExchange exchange, String name, FabricNodeRole role, ContextId contextId, long weight) throws FabricException
        {
        super(name);
        this.exchange = exchange;
        this.role = role;
        this.contextId = contextId;
        version = Version.getVersion();
        if (exchange.context.isClustered())
            {
            cluster = exchange.context.getClusterName();
            }
        this.weight = weight;
        isLocal = true;
        try
            {
            // The runtime name is read as "pid@host"; for "4711@box" the text before '@' parses to
            // 4711.
            String jvmName = ManagementFactory.getRuntimeMXBean().getName();
            // If there is no '@', indexOf gives -1 and substring throws; a non-numeric prefix
            // makes parseInt throw; both cases are caught below and leave pid at -1.
            pid = Integer.parseInt(jvmName.substring(0, jvmName.indexOf('@')));
            }
        catch (Exception exception)
            {
            // pid = -1 (initial value).
            Trace.logException(this, exception, true);
            Trace.logError(this, "Obtaining JVM process id failed.");
            }
        }

    /**
     * Copies only identity fields; the reference maps start empty from their initializers and are
     * filled by copyWithGlobalScope or copyWithNonLocalScope. The acceptors list object is shared
     * with the source rather than copied, and isReady starts at its default of true.
     */
    private FabricNode(FabricNode source, boolean isLocal)
        {
        super(source.name);
        exchange = source.exchange;
        role = source.role;
        contextId = source.contextId;
        version = source.version;
        cluster = source.cluster;
        acceptors = source.acceptors;
        weight = source.weight;
        pid = source.pid;
        startTime = source.startTime;
        this.isLocal = isLocal;
        }


    /**
     * Initialize a FabricNode after deserialization.
     */
    synchronized void init()
        {
        if (componentsByName == null)
            {
            componentsByName = new ConcurrentHashMap<>();
            }
        }


    /**
     * Binds the node and its references to the given exchange.
     *
     * @param exchange the exchange
     */
    void resolve(AbstractExchange exchange)
        {
        this.exchange = exchange;
        for (DirectConsumerReferenceImpl directConsumer : directConsumers.values())
            {
            addDirectConsumerToComponent(directConsumer);
            directConsumer.bind(exchange);
            }
        for (AsyncConsumerReferenceImpl asyncConsumer : asyncConsumers.values())
            {
            addAsyncConsumerToComponent(asyncConsumer);
            asyncConsumer.bind(exchange);
            }
        for (RequestConsumerReferenceImpl requestConsumer : requestConsumers.values())
            {
            addRequestConsumerToComponent(requestConsumer);
            requestConsumer.bind(exchange);
            }
        for (ReceiverReferenceImpl receiver : receivers.values())
            {
            addReceiverToComponent(receiver);
            receiver.bind(exchange);
            }
        for (EventCacheReferenceImpl eventCache : eventCaches.values())
            {
            eventCache.bind(exchange);
            }
        replicationSources.values().forEach(this::addReplicationSourceToComponent);
        replicationTargets.values().forEach(this::addReplicationTargetToComponent);

        // Must run before the loop below, because componentsByName is null after deserialization
        // and the put would fail.
        init();
        for (ComponentReferenceImpl component : components.values())
            {
            // Rebuilds the name index from the address map, so after resolve getComponent(String)
            // finds every component found by address.
            componentsByName.put(component.getName(), component);
            component.bind(exchange);
            // Each component is bound both to the exchange and back to this node.
            component.bind(this);
            }
        }

    @Override
    public FabricNodeRole getRole()
        {
        return role;
        }

    ContextId getContextId()
        {
        return contextId;
        }

    @Override
    public FabricAddress getFabricAddress()
        {
        // The address object belongs to contextId; updateAddress changes its numbers in place, so
        // every caller holding it sees the new numbers.
        return contextId.getFabricAddress();
        }

    @Override
    public InetAddress getInetAddress()
        {
        return contextId.getIpAddress();
        }

    @Override
    public String getVersion()
        {
        return version;
        }

    @Override
    public String getClusterName()
        {
        return cluster;
        }

    void setClusterName(String cluster)
        {
        this.cluster = cluster;
        }

    @Override
    public List<LinkAddress> getAcceptors()
        {
        // Returns a copy made under the lock, so callers can iterate it while other threads add or
        // remove acceptors.
        synchronized (acceptorMutex)
            {
            initAcceptors();

            return new ArrayList<>(acceptors);
            }
        }

    void addAcceptor(LinkAddress linkAddress)
        {
        synchronized (acceptorMutex)
            {
            initAcceptors();

            // Duplicates are kept; removeAcceptor drops only the first equal entry, so adding A
            // twice and removing it once leaves one A.
            acceptors.add(linkAddress);
            }
        }

    void removeAcceptor(LinkAddress linkAddress)
        {
        synchronized (acceptorMutex)
            {
            initAcceptors();

            acceptors.remove(linkAddress);
            }
        }

    void addAcceptors(List<LinkAddress> linkAddress)
        {
        synchronized (acceptorMutex)
            {
            initAcceptors();

            acceptors.addAll(linkAddress);
            }
        }

    private void initAcceptors()
        {
        if (acceptors == null)
            {
            acceptors = new ArrayList<>();
            }
        }

    @Override
    public long getWeight()
        {
        return weight;
        }

    void setWeight(long weight)
        {
        this.weight = weight;
        }

    @Override
    public boolean isLocal()
        {
        return isLocal;
        }

    @Override
    public int getProcessID()
        {
        return pid;
        }

    @Override
    public long getStartTime()
        {
        return startTime;
        }

    @Override
    public boolean isReady()
        {
        return isReady;
        }

    void setReady(boolean isReady)
        {
        this.isReady = isReady;
        }

    void initStartTime()
        {
        // Wall-clock milliseconds since the epoch.
        startTime = System.currentTimeMillis();
        }

    /**
     * The component test is made on its own, outside the else-if chain that dispatches the
     * consumer, receiver and event cache types. An endpoint matching none of them is ignored;
     * accessor sessions and replication entities come in through addAccessorSession and
     * addReplicationEntity instead.
     */
    void addEndpoint(EndpointReferenceImpl endpoint)
        {
        if (endpoint instanceof ComponentReferenceImpl)
            {
            addComponent((ComponentReferenceImpl)endpoint);
            }
        if (endpoint instanceof DirectConsumerReferenceImpl)
            {
            addDirectConsumer((DirectConsumerReferenceImpl)endpoint);
            }
        else if (endpoint instanceof AsyncConsumerReferenceImpl)
            {
            addAsyncConsumer((AsyncConsumerReferenceImpl)endpoint);
            }
        else if (endpoint instanceof RequestConsumerReferenceImpl)
            {
            addRequestConsumer((RequestConsumerReferenceImpl)endpoint);
            }
        else if (endpoint instanceof ReceiverReferenceImpl)
            {
            addReceiver((ReceiverReferenceImpl)endpoint);
            }
        else if (endpoint instanceof EventCacheReferenceImpl)
            {
            addEventCache((EventCacheReferenceImpl)endpoint);
            }
        }

    void addComponent(ComponentReferenceImpl component)
        {
        // Bound to this node before it becomes visible in either map.
        component.bind(this);
        synchronized (componentsMutex)
            {
            // Both maps are written inside componentsMutex so the address and name indexes stay in
            // step; a second component with the same name replaces the first in componentsByName
            // only.
            components.put(component.getAddress(), component);
            componentsByName.put(component.getName(), component);
            }
        }

    private void addDirectConsumer(DirectConsumerReferenceImpl consumer)
        {
        // Recorded in the node map even when its component is not registered yet; the component
        // link is then missing until resolve attaches it again.
        directConsumers.put(consumer.getAddress(), consumer);
        addDirectConsumerToComponent(consumer);
        }

    /**
     * Finds the owning component by the consumer's component address and registers the consumer
     * there; nothing happens if that component is unknown.
     */
    private void addDirectConsumerToComponent(DirectConsumerReferenceImpl directConsumer)
        {
        ComponentReferenceImpl component = getComponent(directConsumer.getComponentAddress());
        if (component != null)
            {
            component.addDirectConsumer(directConsumer);
            }
        }

    private void addAsyncConsumer(AsyncConsumerReferenceImpl consumer)
        {
        asyncConsumers.put(consumer.getAddress(), consumer);
        addAsyncConsumerToComponent(consumer);
        }

    private void addAsyncConsumerToComponent(AsyncConsumerReferenceImpl asyncConsumer)
        {
        ComponentReferenceImpl component = getComponent(asyncConsumer.getComponentAddress());
        if (component != null)
            {
            component.addAsyncConsumer(asyncConsumer);
            }
        }

    private void addRequestConsumer(RequestConsumerReferenceImpl consumer)
        {
        requestConsumers.put(consumer.getAddress(), consumer);
        addRequestConsumerToComponent(consumer);
        }

    private void addRequestConsumerToComponent(RequestConsumerReferenceImpl requestConsumer)
        {
        ComponentReferenceImpl component = getComponent(requestConsumer.getComponentAddress());
        if (component != null)
            {
            component.addRequestConsumer(requestConsumer);
            }
        }

    private void addReceiver(ReceiverReferenceImpl receiver)
        {
        receivers.put(receiver.getAddress(), receiver);
        addReceiverToComponent(receiver);
        }

    private void addReceiverToComponent(ReceiverReferenceImpl receiver)
        {
        ComponentReferenceImpl component = getComponent(receiver.getComponentAddress());
        if (component != null)
            {
            component.addReceiver(receiver);
            }
        }

    /**
     * Event caches are only stored by address; unlike consumers they are never attached to a
     * component.
     */
    void addEventCache(EventCacheReferenceImpl eventCache)
        {
        eventCaches.put(eventCache.getAddress(), eventCache);
        }

    void addReplicationEntity(ReplicationEntityReferenceImpl entity)
        {
        if (entity instanceof ReplicationSourceReferenceImpl)
            {
            addReplicationSource((ReplicationSourceReferenceImpl)entity);
            }
        else if (entity instanceof ReplicationTargetReferenceImpl)
            {
            addReplicationTarget((ReplicationTargetReferenceImpl)entity);
            }
        }

    private void addReplicationSource(ReplicationSourceReferenceImpl replicationSource)
        {
        // Keyed by name, so adding a source whose name already exists replaces the earlier one in
        // this map.
        replicationSources.put(replicationSource.getName(), replicationSource);
        addReplicationSourceToComponent(replicationSource);
        }

    private void addReplicationSourceToComponent(ReplicationSourceReferenceImpl replicationSource)
        {
        ComponentReferenceImpl component = getComponent(replicationSource.getComponentAddress());
        if (component != null)
            {
            component.addReplicationSource(replicationSource);
            }
        }

    private void addReplicationTarget(ReplicationTargetReferenceImpl replicationTarget)
        {
        replicationTargets.put(replicationTarget.getName(), replicationTarget);
        addReplicationTargetToComponent(replicationTarget);
        }

    private void addReplicationTargetToComponent(ReplicationTargetReferenceImpl replicationTarget)
        {
        ComponentReferenceImpl component = getComponent(replicationTarget.getComponentAddress());
        if (component != null)
            {
            component.addReplicationTarget(replicationTarget);
            }
        }

    void addAccessorSession(AccessorSessionReferenceImpl session)
        {
        // The map is transient and may be null here, so it is created first.
        initAccessorSessions();
        accessorSessions.put(session.getAddress(), session);
        ComponentReferenceImpl component = getComponent(session.getComponentAddress());
        if (component != null)
            {
            component.addAccessorSession(session);
            }
        }

    synchronized void initAccessorSessions()
        {
        if (accessorSessions == null)
            {
            accessorSessions = new ConcurrentHashMap<>();
            }
        }

    /**
     * Returns the reference that was stored, or null when nothing is stored under the endpoint's
     * address or the type is not one handled here. Components leave both indexes through
     * removeComponent; event caches are removed without touching any component.
     */
    EndpointReferenceImpl removeEndpoint(EndpointReferenceImpl endpoint)
        {
        if (endpoint instanceof ComponentReferenceImpl)
            {
            return removeComponent((ComponentReferenceImpl)endpoint);
            }
        else if (endpoint instanceof AccessorSessionReferenceImpl)
            {
            return removeEndpoint(endpoint, accessorSessions);
            }
        else if (endpoint instanceof DirectConsumerReferenceImpl)
            {
            return removeEndpoint(endpoint, directConsumers);
            }
        else if (endpoint instanceof AsyncConsumerReferenceImpl)
            {
            return removeEndpoint(endpoint, asyncConsumers);
            }
        else if (endpoint instanceof RequestConsumerReferenceImpl)
            {
            return removeEndpoint(endpoint, requestConsumers);
            }
        else if (endpoint instanceof ReceiverReferenceImpl)
            {
            return removeEndpoint(endpoint, receivers);
            }
        else if (endpoint instanceof EventCacheReferenceImpl)
            {
            return removeEventCache((EventCacheReferenceImpl)endpoint);
            }
        else
            {
            return null;
            }
        }

    /**
     * Removes from the address map and, for a hit, from the name index under componentsMutex.
     * Consumers that point at the component stay in their own maps.
     */
    ComponentReferenceImpl removeComponent(FabricAddress address)
        {
        ComponentReferenceImpl result;
        synchronized (componentsMutex)
            {
            result = components.remove(address);
            if (result != null)
                {
                componentsByName.remove(result.getName());
                }
            }
        return result;
        }

    private ComponentReferenceImpl removeComponent(ComponentReferenceImpl component)
        {
        return removeComponent(component.getAddress());
        }

    EventCacheReferenceImpl removeEventCache(EventCacheReferenceImpl eventCache)
        {
        return removeEventCache(eventCache.getAddress());
        }

    private EventCacheReferenceImpl removeEventCache(FabricAddress address)
        {
        return eventCaches.remove(address);
        }

    /**
     * Scans the caches for the first whose name equals the argument and removes it by its address;
     * returns null when no cache has that name.
     */
    EventCacheReferenceImpl removeEventCache(String name)
        {
        return eventCaches.values().stream()
            .filter(e -> e.getName().equals(name))
            .findFirst()
            .map(e -> eventCaches.remove(e.getAddress()))
            .orElse(null);
        }

    void removeReplicationEntity(ReplicationEntityReferenceImpl entity)
        {
        if (entity instanceof ReplicationSourceReferenceImpl)
            {
            removeReplicationEntity(entity, replicationSources);
            }
        else if (entity instanceof ReplicationTargetReferenceImpl)
            {
            removeReplicationEntity(entity, replicationTargets);
            }
        }

    /**
     * Removes by name and detaches the stored entity, not the argument, from the component it
     * names; returns null when the name is absent.
     */
    private <T extends ReplicationEntityReferenceImpl> T removeReplicationEntity(ReplicationEntityReferenceImpl endpoint, Map<String, T> endpoints)
        {
        T result = endpoints.remove(endpoint.getName());
        if (result != null)
            {
            ComponentReferenceImpl component = getComponent(result.getComponentAddress());
            if (component != null)
                {
                component.removeReplicationEntity(result);
                }
            }
        return result;
        }

    AccessorSessionReferenceImpl removeAccessorSession(AccessorSessionReferenceImpl session)
        {
        return removeEndpoint(session, accessorSessions);
        }

    /**
     * Keys by the argument's address but detaches the stored instance, whose component address is
     * used to find the owning component; an unknown address returns null and touches no component.
     */
    private <T extends EndpointReferenceImpl> T removeEndpoint(EndpointReferenceImpl endpoint, Map<FabricAddress, T> endpoints)
        {
        T result = endpoints.remove(endpoint.getAddress());
        if (result != null)
            {
            ComponentReferenceImpl component = getComponent(result.getComponentAddress());
            if (component != null)
                {
                component.removeEndpoint(result);
                }
            }
        return result;
        }

    /**
     * The address must already be registered: get returns null otherwise and the update call
     * throws NullPointerException. The stored component is changed in place and returned.
     */
    ComponentReferenceImpl changeComponent(AbstractExchange.ChangeComponentData changeComponentData)
        {
        ComponentReferenceImpl reference = components.get(changeComponentData.address);
        reference.update(changeComponentData.type, changeComponentData.parameter);
        return reference;
        }

    /**
     * Copies the new data into the stored reference found by address rather than replacing it, so
     * components and other holders of that object see the change. Any type other than direct or
     * async consumer is cast to a receiver, so the argument must be a receiver in that branch.
     */
    EndpointReferenceImpl changeConsumer(EndpointReferenceImpl consumer)
        {
        EndpointReferenceImpl result;
        if (consumer instanceof DirectConsumerReferenceImpl)
            {
            result = directConsumers.get(consumer.address);
            ((DirectConsumerReferenceImpl)result).update((DirectConsumerReferenceImpl)consumer);
            }
        else if (consumer instanceof AsyncConsumerReferenceImpl)
            {
            result = asyncConsumers.get(consumer.address);
            ((AsyncConsumerReferenceImpl)result).update((AsyncConsumerReferenceImpl)consumer);
            }
        else
            {
            result = receivers.get(consumer.address);
            ((ReceiverReferenceImpl)result).update((ReceiverReferenceImpl)consumer);
            }
        return result;
        }

    void changeEventCache(EventCacheReferenceImpl eventCache)
        {
        // The cache must already be registered at that address; the stored object is updated in
        // place.
        eventCaches.get(eventCache.address).update(eventCache);
        }

    void changeReplicationEntity(ReplicationEntityReferenceImpl entity)
        {
        if (entity instanceof ReplicationSourceReferenceImpl)
            {
            changeReplicationSource((ReplicationSourceReferenceImpl)entity);
            }
        else if (entity instanceof ReplicationTargetReferenceImpl)
            {
            changeReplicationTarget((ReplicationTargetReferenceImpl)entity);
            }
        }

    /**
     * Unlike consumers, the stored object is replaced by the argument, and only when its name is
     * already registered; unknown names are ignored.
     */
    private void changeReplicationSource(ReplicationSourceReferenceImpl replicationSource)
        {
        if (replicationSources.containsKey(replicationSource.getName()))
            {
            replicationSources.put(replicationSource.getName(), replicationSource);
            }
        }

    private void changeReplicationTarget(ReplicationTargetReferenceImpl replicationTarget)
        {
        if (replicationTargets.containsKey(replicationTarget.getName()))
            {
            replicationTargets.put(replicationTarget.getName(), replicationTarget);
            }
        }

    /**
     * The doGet methods return live views of the concurrent maps: they reflect later changes, and
     * iterating them never throws ConcurrentModificationException. After updateAddress swaps a
     * map, an earlier view keeps showing the old map.
     */
    Collection<ComponentReferenceImpl> doGetComponents()
        {
        return components.values();
        }

    Collection<DirectConsumerReferenceImpl> doGetDirectConsumers()
        {
        return directConsumers.values();
        }

    Collection<AsyncConsumerReferenceImpl> doGetAsyncConsumers()
        {
        return asyncConsumers.values();
        }

    Collection<RequestConsumerReferenceImpl> doGetRequestConsumers()
        {
        return requestConsumers.values();
        }

    Collection<ReceiverReferenceImpl> doGetReceivers()
        {
        return receivers.values();
        }

    Collection<EventCacheReferenceImpl> doGetEventCaches()
        {
        return eventCaches.values();
        }

    Collection<ReplicationSourceReferenceImpl> doGetReplicationSources()
        {
        return replicationSources.values();
        }

    Collection<ReplicationTargetReferenceImpl> doGetReplicationTargets()
        {
        return replicationTargets.values();
        }

    Collection<AccessorSessionReferenceImpl> doGetAccessorSessions()
        {
        // accessorSessions may be null here until initAccessorSessions has run.
        return accessorSessions.values();
        }

    ComponentReferenceImpl getComponent(FabricAddress address)
        {
        return components.get(address);
        }

    /**
     * Depends on componentsByName, filled only by addComponent and resolve.
     */
    ComponentReferenceImpl getComponent(String name)
        {
        return componentsByName.get(name);
        }

    DirectConsumerReferenceImpl getDirectConsumer(FabricAddress address)
        {
        return directConsumers.get(address);
        }

    /**
     * Name lookups scan the values through InternalUtils.getEndpoint; callers pass fully qualified
     * names such as those from getEndpointFullName.
     */
    DirectConsumerReferenceImpl getDirectConsumer(String consumerName)
        {
        return (DirectConsumerReferenceImpl) InternalUtils.getEndpoint(consumerName, directConsumers.values());
        }

    AsyncConsumerReferenceImpl getAsyncConsumer(FabricAddress consumerAddress)
        {
        return asyncConsumers.get(consumerAddress);
        }

    AsyncConsumerReferenceImpl getAsyncConsumer(String consumerName)
        {
        return (AsyncConsumerReferenceImpl) InternalUtils.getEndpoint(consumerName, asyncConsumers.values());
        }

    RequestConsumerReferenceImpl getRequestConsumer(FabricAddress consumerAddress)
        {
        return requestConsumers.get(consumerAddress);
        }

    RequestConsumerReferenceImpl getRequestConsumer(String consumerName)
        {
        return (RequestConsumerReferenceImpl) InternalUtils.getEndpoint(consumerName, requestConsumers.values());
        }

    ReceiverReferenceImpl getReceiver(FabricAddress consumerAddress)
        {
        return receivers.get(consumerAddress);
        }

    ReceiverReferenceImpl getReceiver(String consumerName)
        {
        return (ReceiverReferenceImpl) InternalUtils.getEndpoint(consumerName, receivers.values());
        }

    EventCacheReferenceImpl getEventCache(FabricAddress address)
        {
        return eventCaches.get(address);
        }

    EventCacheReferenceImpl getEventCache(String eventFilter)
        {
        return (EventCacheReferenceImpl) InternalUtils.getEndpoint(eventFilter, eventCaches.values());
        }

    ReplicationSourceReferenceImpl getReplicationSource(String name)
        {
        return replicationSources.get(name);
        }

    ReplicationTargetReferenceImpl getReplicationTarget(String name)
        {
        return replicationTargets.get(name);
        }

    /**
     * On a local active runtime the session comes from this node's map; otherwise the moderator is
     * asked by method name, with this node's address as the target or FabricAddress.NULL for a
     * local client.
     */
    AccessorSessionReferenceImpl getAccessorSession(FabricAddress address)
        {
        if (isLocalRuntime())
            {
            return doGetAccessorSession(address);
            }
        else
            {
            return invokeModeratorRequest("getAccessorSession", address);
            }
        }

    AccessorSessionReferenceImpl doGetAccessorSession(FabricAddress address)
        {
        return accessorSessions.get(address);
        }

    boolean existsEventCache(String eventFilter)
        {
        // Matches on the cache's event filter with equals; true as soon as one cache matches.
        return eventCaches.values().stream().anyMatch(cache -> cache.getEventFilter().equals(eventFilter));
        }

    boolean hasEventCaches()
        {
        return ! eventCaches.isEmpty();
        }

    /**
     * Runs only when the node's address reports it needs the new numbers. The address objects are
     * changed in place and each address-keyed map is rebuilt and reassigned, so the rebuilt maps
     * are keyed by the updated addresses. Name-keyed maps, componentsByName included, keep their
     * keys; a null accessorSessions map is skipped.
     */
    void updateAddress(byte clusterNumber, short nodeNumber)
        {
        if (getFabricAddress().needUpdate(clusterNumber, nodeNumber))
            {
            getFabricAddress().setNumbers(clusterNumber, nodeNumber);
            components = updateAddress(clusterNumber, nodeNumber, components);
            directConsumers = updateAddress(clusterNumber, nodeNumber, directConsumers);
            asyncConsumers = updateAddress(clusterNumber, nodeNumber, asyncConsumers);
            requestConsumers = updateAddress(clusterNumber, nodeNumber, requestConsumers);
            receivers = updateAddress(clusterNumber, nodeNumber, receivers);
            eventCaches = updateAddress(clusterNumber, nodeNumber, eventCaches);
            if (accessorSessions != null)
                {
                accessorSessions = updateAddress(clusterNumber, nodeNumber, accessorSessions);
                }
            }
        }

    void print(Printer printer)
        {
        // Header is the node name followed by its address in brackets; the reference lines below
        // it are indented one level.
        printer.add(getName() + " [" + getFabricAddress() + "]");
        printer.increaseIndent();
        print(printer, components);
        print(printer, directConsumers);
        print(printer, asyncConsumers);
        print(printer, requestConsumers);
        print(printer, receivers);
        print(printer, eventCaches);
        // accessorSessions may be null; the print overload below skips a null map.
        print(printer, accessorSessions);
        print1(printer, replicationSources);
        print1(printer, replicationTargets);
        if (acceptors != null && ! acceptors.isEmpty())
            {
            // Writes the first acceptor, then each remaining one after a comma, giving e.g.
            // "Acceptors: a, b, c"; an absent or empty list prints no acceptor line.
            printer.newline().add("Acceptors: ").append(acceptors.get(0).toString());
            // subList starting at 1 skips the acceptor already written; with a single acceptor it
            // is empty.
            for (LinkAddress linkAddress : acceptors.subList(1, acceptors.size()))
                {
                printer.append(", ").append(linkAddress.toString());
                }
            }
        printer.decreaseIndent();
        }

    <T extends EndpointReference> Map<FabricAddress, T> updateAddress(byte clusterNumber, short nodeNumber, Map<FabricAddress, T> endpoints)
        {
        Map<FabricAddress, T> newEndpoints = new ConcurrentHashMap<>();
        for (T endpoint : endpoints.values())
            {
            endpoint.getAddress().setNumbers(clusterNumber, nodeNumber);
            endpoint.getComponentAddress().setNumbers(clusterNumber, nodeNumber);
            newEndpoints.put(endpoint.getAddress(), endpoint);
            }
        return newEndpoints;
        }

    FabricNode copyWithGlobalScope()
        {
        // The copy is marked non-local and keeps only entries whose event scope is GLOBAL; the
        // entries are the same objects as in this node, not clones. Accessor sessions are not
        // copied, so the copy's session map stays empty.
        FabricNode result = new FabricNode(this, false);
        fillWithGlobalScope(components, result.components);
        fillWithGlobalScope(directConsumers, result.directConsumers);
        fillWithGlobalScope(asyncConsumers, result.asyncConsumers);
        fillWithGlobalScope(requestConsumers, result.requestConsumers);
        fillWithGlobalScope(receivers, result.receivers);
        fillWithGlobalScope(eventCaches, result.eventCaches);
        fillWithGlobalScope1(replicationSources, result.replicationSources);
        fillWithGlobalScope1(replicationTargets, result.replicationTargets);
        return result;
        }

    /**
     * Shared filter used for both the address-keyed and the name-keyed copies.
     */
    private static final Predicate<EntityReference> IS_SCOPE_GLOBAL = e -> e.getEventScope() == EventScope.GLOBAL;

    private <T extends EndpointReference> void fillWithGlobalScope(Map<FabricAddress, T> source, Map<FabricAddress, T> result)
        {
        source.values()
            .stream()
            .filter(IS_SCOPE_GLOBAL)
            .forEach(e -> result.put(e.getAddress(), e));
        }

    private <T extends EntityReference> void fillWithGlobalScope1(Map<String, T> source, Map<String, T> result)
        {
        source.values()
            .stream()
            .filter(IS_SCOPE_GLOBAL)
            .forEach(e -> result.put(e.getName(), e));
        }

    FabricNode copyWithNonLocalScope()
        {
        // Keeps this node's isLocal flag and every entry whose scope is anything but LOCAL; like
        // the global copy it shares the reference objects and leaves the session map empty.
        FabricNode result = new FabricNode(this, isLocal);
        fillWithNonLocalScope(components, result.components);
        fillWithNonLocalScope(directConsumers, result.directConsumers);
        fillWithNonLocalScope(asyncConsumers, result.asyncConsumers);
        fillWithNonLocalScope(requestConsumers, result.requestConsumers);
        fillWithNonLocalScope(receivers, result.receivers);
        fillWithNonLocalScope(eventCaches, result.eventCaches);
        fillWithNonLocalScope1(replicationSources, result.replicationSources);
        fillWithNonLocalScope1(replicationTargets, result.replicationTargets);
        return result;
        }

    private static final Predicate<EntityReference> IS_SCOPE_NO_LOCAL = e -> e.getEventScope() != EventScope.LOCAL;

    private <T extends EndpointReference> void fillWithNonLocalScope(Map<FabricAddress, T> source, Map<FabricAddress, T> result)
        {
        source.values()
            .stream()
            .filter(IS_SCOPE_NO_LOCAL)
            .forEach(e -> result.put(e.getAddress(), e));
        }

    private <T extends EntityReference> void fillWithNonLocalScope1(Map<String, T> source, Map<String, T> result)
        {
        source.values()
            .stream()
            .filter(IS_SCOPE_NO_LOCAL)
            .forEach(e -> result.put(e.getName(), e));
        }

    @Override
    public boolean equals(Object o)
        {
        // Accepts only other FabricNode instances and leaves the rest of the comparison to the
        // superclass.
        return o instanceof FabricNode && super.equals(o);
        }

    @Override
    public String toString()
        {
        // Renders the same multi-line text as print, through a fresh Printer.
        Printer printer = new Printer();
        print(printer);
        return printer.result();
        }

    <T extends EndpointReference> void print(Printer printer, Map<FabricAddress, T> endpoints)
        {
        // The null check exists for the transient accessorSessions map; the other address-keyed
        // maps are created at construction.
        if (endpoints != null)
            {
            for (T endpoint : endpoints.values())
                {
                printer.add(endpoint.toString());
                }
            }
        }

    <T extends EntityReference> void print1(Printer printer, Map<String, T> endpoints)
        {
        // No null check: the replication maps are not transient and start as empty maps.
        for (T endpoint : endpoints.values())
            {
            printer.add(endpoint.toString());
            }
        }

    String getPrintName()
        {
        return getPrintName(getName());
        }

    String getFullPrintName()
        {
        // For a node named "n1" this gives "[n1(" + the address's toString + ")]".
        return '[' + getName() + '(' + getFabricAddress() + ")]";
        }

    static String getPrintName(String nodeName)
        {
        return '[' + nodeName + ']';
        }

    String getComponentFullName(String componentType, String componentName)
        {
        return ModeratorUtils.makeComponentFullName(getName(), componentType, componentName);
        }

    String getEndpointFullName(String endpointName)
        {
        return endpointName.contains("://") ? endpointName : getNameWithDelimiter() + endpointName;
        }

    String getNameWithDelimiter()
        {
        return getNameWithDelimiter(getName());
        }

    public static String getNameWithDelimiter(String nodeName)
        {
        return nodeName + "://";
        }

    /**
     * Synchronized so the compare and the update act as one step. Only a strictly larger index is
     * accepted and remembered: with the last index at 5, 6 returns true, then 6 again returns
     * false, as does 4.
     */
    synchronized boolean isNewBroadcastEvent(long iEvent)
        {
        if (iLastBroadcastEvent < iEvent)
            {
            iLastBroadcastEvent = iEvent;
            return true;
            }
        else
            {
            return false;
            }
        }

    @Override
    public List<ComponentReference> getComponents(EventScope eventScope)
        {
        // Filtering by event scope is delegated to InternalUtils.getEntities, which returns a new
        // list.
        return InternalUtils.getEntities(eventScope, doGetComponents());
        }

    @Override
    public List<ConsumerReference> getConsumers(EventScope eventScope)
        {
        // Gathers direct consumers, async consumers, receivers and request consumers, in that
        // order, into one list; getEventConsumers below leaves out request consumers.
        List<ConsumerReference> result = new ArrayList<>();
        InternalUtils.getEntities(eventScope, doGetDirectConsumers(), result);
        InternalUtils.getEntities(eventScope, doGetAsyncConsumers(), result);
        InternalUtils.getEntities(eventScope, doGetReceivers(), result);
        InternalUtils.getEntities(eventScope, doGetRequestConsumers(), result);
        return result;
        }

    @Override
    public List<EventConsumerReference> getEventConsumers(EventScope eventScope)
        {
        List<EventConsumerReference> result = new ArrayList<>();
        InternalUtils.getEntities(eventScope, doGetDirectConsumers(), result);
        InternalUtils.getEntities(eventScope, doGetAsyncConsumers(), result);
        InternalUtils.getEntities(eventScope, doGetReceivers(), result);
        return result;
        }

    @Override
    public List<DirectConsumerReference> getDirectConsumers(EventScope eventScope)
        {
        return InternalUtils.getEntities(eventScope, doGetDirectConsumers());
        }

    @Override
    public List<AsyncConsumerReference> getAsyncConsumers(EventScope eventScope)
        {
        return InternalUtils.getEntities(eventScope, doGetAsyncConsumers());
        }

    @Override
    public List<RequestConsumerReference> getRequestConsumers(EventScope eventScope)
        {
        return InternalUtils.getEntities(eventScope, doGetRequestConsumers());
        }

    @Override
    public List<ReceiverReference> getReceivers(EventScope eventScope)
        {
        return InternalUtils.getEntities(eventScope, doGetReceivers());
        }

    @Override
    public List<EventCacheReference> getEventCaches()
        {
        // A snapshot copy with no scope filter, unlike the other getters.
        return new ArrayList<>(doGetEventCaches());
        }

    @Override
    public List<ReplicationSourceReference> getReplicationSources(EventScope eventScope)
        {
        return InternalUtils.getEntities(eventScope, doGetReplicationSources());
        }

    @Override
    public List<ReplicationTargetReference> getReplicationTargets(EventScope eventScope)
        {
        return InternalUtils.getEntities(eventScope, doGetReplicationTargets());
        }

    @Override
    public List<AccessorReference> getAccessors(EventScope eventScope)
        {
        // The scope is normalized first, and the normalized value is what every branch uses.
        eventScope = InternalUtils.checkEventScope(eventScope);
        if (isLocalRuntime())
            {
            // On a local runtime this gathers the accessors of its own components and then
            // broadcasts the request to the others, excluding no client address.
            return doGetAccessors(null, eventScope);
            }
        else if (isLocalClient())
            {
            // On a local client the accessors of the client's own connection component are
            // combined with those the moderator returns, the request being marked as coming from a
            // local client.
            List<AccessorReference> result = new ArrayList<>(((ClientExchange)exchange).fabricConnection.component.reference.doGetAccessors(eventScope));
            result.addAll(invokeModeratorRequest(true, "doGetAccessors", eventScope));
            return result;
            }
        else
            {
            return invokeModeratorRequest("doGetAccessors", eventScope);
            }
        }

    List<AccessorReference> getAccessors(FabricAddress componentAddress, EventScope eventScope)
        {
        ComponentReferenceImpl component = getComponent(componentAddress);
        // Returns an empty list, never null, when the component address is unknown.
        return component != null ? component.getAccessors(eventScope) : new ArrayList<>();
        }

    List<AccessorReference> doGetAccessors(EventScope eventScope)
        {
        return doGetAccessors(null, eventScope);
        }

    /**
     * Collects accessors from each local component, then appends the replies of a broadcast
     * moderator request, passing excludedClientAddress through to the broadcast.
     */
    List<AccessorReference> doGetAccessors(FabricAddress excludedClientAddress, EventScope eventScope)
        {
        List<AccessorReference> result = new ArrayList<>();
        components.values().forEach(component -> result.addAll(component.doGetAccessors(eventScope)));
        result.addAll(broadcastModeratorRequest(excludedClientAddress, "doGetAccessors", eventScope));
        return result;
        }

    /**
     * Only this node's components, with INHERITED scope and without any broadcast.
     */
    List<AccessorReference> doGetAccessors()
        {
        List<AccessorReference> result = new ArrayList<>();
        components.values().forEach(component -> result.addAll(component.doGetAccessors(EventScope.INHERITED)));
        return result;
        }

    @Override
    public List<AccessorSessionReference> getAccessorSessions(EventScope eventScope)
        {
        eventScope = InternalUtils.checkEventScope(eventScope);
        if (isLocalRuntime())
            {
            // Local runtimes filter their own session map; any other node asks the moderator and
            // converts the reply list.
            return InternalUtils.getEntities(eventScope, doGetAccessorSessions());
            }
        else
            {
            return InternalUtils.convert(invokeModeratorRequest("getAccessorSessions", eventScope));
            }
        }

    List<AccessorSessionReference> getAccessorSessions(FabricAddress componentAddress, EventScope eventScope)
        {
        ComponentReferenceImpl component = getComponent(componentAddress);
        // Empty list, never null, for an unknown component address.
        return component != null ? component.doGetAccessorSessions(eventScope) : new ArrayList<>();
        }

    @Override
    public List<EventConsumerReference> getEventConsumers(String groupName)
        {
        return getGroupConsumers(groupName, new InternalUtils.EventConsumersGetter());
        }

    @Override
    public List<AsyncConsumerReference> getAsyncConsumers(String groupName)
        {
        return getGroupConsumers(groupName, new InternalUtils.AsyncConsumersGetter());
        }

    @Override
    public List<ReceiverReference> getReceivers(String groupName)
        {
        return getGroupConsumers(groupName, new InternalUtils.ReceiversGetter());
        }

    private <T extends EventConsumerReference> List<T> getGroupConsumers(String groupName, InternalUtils.ConsumersGetter<T> getter)
        {
        // Searches the components visible with INHERITED scope; the getter chooses which consumer
        // kind is collected for the group.
        return InternalUtils.getGroupConsumers(getComponents(EventScope.INHERITED), groupName, getter);
        }

    @Override
    public ComponentReference lookupComponent(FabricAddress componentAddress)
        {
        return getComponent(componentAddress);
        }

    @Override
    public ComponentReference lookupComponent(String componentName)
        {
        // The short name is qualified with this node's prefix before the name index is consulted.
        return getComponent(getEndpointFullName(componentName));
        }

    @Override
    public ConsumerReference lookupConsumer(FabricAddress consumerAddress)
        {
        // Event consumers are tried first and request consumers only when none matched; the first
        // non-null result is returned.
        ConsumerReference result = lookupEventConsumer(consumerAddress);
        return result != null ? result : lookupRequestConsumer(consumerAddress);
        }

    @Override
    public ConsumerReference lookupConsumer(String consumerName)
        {
        ConsumerReference result = lookupEventConsumer(consumerName);
        return result != null ? result : lookupRequestConsumer(consumerName);
        }

    @Override
    public EventConsumerReference lookupEventConsumer(FabricAddress consumerAddress)
        {
        EventConsumerReference result;
        // Tries direct consumers, then async consumers, then receivers; the first match wins.
        if ((result = lookupDirectConsumer(consumerAddress)) == null)
            {
            if ((result = lookupAsyncConsumer(consumerAddress)) == null)
                {
                result = lookupReceiver(consumerAddress);
                }
            }
        return result;
        }

    @Override
    public EventConsumerReference lookupEventConsumer(String consumerName)
        {
        EventConsumerReference result;
        // The name is qualified once and the same full name is used for all three searches.
        String fullName = getEndpointFullName(consumerName);
        if ((result = getDirectConsumer(fullName)) == null)
            {
            if ((result = getAsyncConsumer(fullName)) == null)
                {
                result = getReceiver(fullName);
                }
            }
        return result;
        }

    @Override
    public DirectConsumerReference lookupDirectConsumer(FabricAddress consumerAddress)
        {
        return getDirectConsumer(consumerAddress);
        }

    @Override
    public DirectConsumerReference lookupDirectConsumer(String consumerName)
        {
        return getDirectConsumer(getEndpointFullName(consumerName));
        }

    @Override
    public AsyncConsumerReference lookupAsyncConsumer(FabricAddress consumerAddress)
        {
        return getAsyncConsumer(consumerAddress);
        }

    @Override
    public AsyncConsumerReference lookupAsyncConsumer(String consumerName)
        {
        return getAsyncConsumer(getEndpointFullName(consumerName));
        }

    @Override
    public RequestConsumerReference lookupRequestConsumer(FabricAddress consumerAddress)
        {
        return getRequestConsumer(consumerAddress);
        }

    @Override
    public RequestConsumerReference lookupRequestConsumer(String consumerName)
        {
        return getRequestConsumer(getEndpointFullName(consumerName));
        }

    @Override
    public ReceiverReference lookupReceiver(FabricAddress consumerAddress)
        {
        return getReceiver(consumerAddress);
        }

    @Override
    public ReceiverReference lookupReceiver(String consumerName)
        {
        return getReceiver(getEndpointFullName(consumerName));
        }

    @Override
    public EventCacheReference lookupEventCache(String eventFilter)
        {
        return getEventCache(eventFilter);
        }

    @Override
    public ReplicationSourceReference lookupReplicationSource(String name)
        {
        return getReplicationSource(name);
        }

    @Override
    public ReplicationTargetReference lookupReplicationTarget(String name)
        {
        return getReplicationTarget(name);
        }

    @Override
    public AccessorReference lookupAccessor(String name)
        {
        // The argument is split into a component name and an accessor name; null when that
        // component is unknown.
        ComponentReference component = lookupComponent(ModeratorUtils.extractComponentNameFromConsumerName(name));
        return component != null ? component.lookupAccessor(ModeratorUtils.extractConsumerName(name)) : null;
        }

    AccessorReference lookupAccessor(FabricAddress componentAddress, String name)
        {
        ComponentReference component = lookupComponent(componentAddress);
        return component != null ? component.lookupAccessor(name) : null;
        }

    @Override
    public AccessorSessionReference lookupAccessorSession(FabricAddress sessionAddress)
        {
        return getAccessorSession(sessionAddress);
        }

    @Override
    public AccessorSessionReference lookupAccessorSession(String sessionName)
        {
        // Goes through getAccessorSessions, so on a node that is not a local runtime this costs a
        // moderator request before the name is matched.
        return (AccessorSessionReference) InternalUtils.getEndpoint(getEndpointFullName(sessionName), getAccessorSessions(EventScope.INHERITED));
        }

    AccessorSessionReference lookupAccessorSession(FabricAddress componentAddress, FabricAddress sessionAddress)
        {
        ComponentReferenceImpl component = getComponent(componentAddress);
        return component != null ? component.doLookupAccessorSession(sessionAddress) : null;
        }

    @Override
    public List<String> listComponents()
        {
        // The list methods use INHERITED scope, except listEventCaches, which has no scope filter.
        return InternalUtils.listEntities(getComponents(EventScope.INHERITED));
        }

    @Override
    public List<String> listConsumers()
        {
        return InternalUtils.listEntities(getConsumers(EventScope.INHERITED));
        }

    @Override
    public List<String> listEventConsumers()
        {
        return InternalUtils.listEntities(getEventConsumers(EventScope.INHERITED));
        }

    @Override
    public List<String> listDirectConsumers()
        {
        return InternalUtils.listEntities(getDirectConsumers(EventScope.INHERITED));
        }

    @Override
    public List<String> listAsyncConsumers()
        {
        return InternalUtils.listEntities(getAsyncConsumers(EventScope.INHERITED));
        }

    @Override
    public List<String> listRequestConsumers()
        {
        return InternalUtils.listEntities(getRequestConsumers(EventScope.INHERITED));
        }

    @Override
    public List<String> listReceivers()
        {
        return InternalUtils.listEntities(getReceivers(EventScope.INHERITED));
        }

    @Override
    public List<String> listEventCaches()
        {
        return InternalUtils.listEntities(getEventCaches());
        }

    @Override
    public List<String> listReplicationSources()
        {
        return InternalUtils.listEntities(getReplicationSources(EventScope.INHERITED));
        }

    @Override
    public List<String> listReplicationTargets()
        {
        return InternalUtils.listEntities(getReplicationTargets(EventScope.INHERITED));
        }

    @Override
    public List<String> listAccessors()
        {
        return InternalUtils.listEntities(getAccessors(EventScope.INHERITED));
        }

    @Override
    public List<String> listAccessorSessions()
        {
        return InternalUtils.listEntities(getAccessorSessions(EventScope.INHERITED));
        }

    @Override
    public EventFlowMap getEventFlowMap(boolean all)
        {
        // The boolean argument is boxed when passed as Object, so the parameter type is given
        // explicitly as the primitive boolean for the remote call.
        return isLocalRuntime()
               ? exchange.getEventFlowMap(all)
               : invokeModeratorRequest("getEventFlowMap", new Class<?>[]{ boolean.class }, all);
        }

    SecurityContext getSecurityContext(FabricAddress directConsumerAddress)
        {
        // Tests isLocal alone, not isLocalRuntime, so a local client node also takes the local
        // branch.
        if (isLocal)
            {
            ComponentReferenceImpl component = getComponent(directConsumerAddress);
            return component != null ? component.doGetSecurityContext() : null;
            }
        else
            {
            return invokeModeratorRequest("getSecurityContext", directConsumerAddress);
            }
        }

    <TReply> TReply invokeModeratorRequest(String methodName, Object... parameters)
        {
        // Same as the flagged overload with the local-client flag set to false.
        return invokeModeratorRequest(false, methodName, parameters);
        }

    <TReply> TReply invokeModeratorRequest(String methodName, Class<?>[] types, Object... parameters)
        {
        // The target is FabricAddress.NULL when this node is a local client and the node's own
        // address otherwise.
        return exchange.invokeModeratorRequest(
            isLocalClient() ? FabricAddress.NULL : getFabricAddress(),
            methodName,
            types,
            parameters
            );
        }

    <TReply> TReply invokeModeratorRequest(boolean isLocalClient, String methodName, Object... parameters)
        {
        return exchange.invokeModeratorRequest(
            isLocalClient() ? FabricAddress.NULL : getFabricAddress(),
            isLocalClient,
            methodName,
            parameters
            );
        }

    <TReply> TReply invokeModeratorRequest(FabricAddress senderAddress, String methodName, Object... parameters)
        {
        // The caller chooses the sender address; the local-client flag is always false here.
        return exchange.invokeModeratorRequest(senderAddress, false, methodName, parameters);
        }

    <TReply> List<TReply> broadcastModeratorRequest(FabricAddress excludedClientAddress, String methodName, Object... parameters)
        {
        // Only valid when the exchange is a RuntimeExchange, since the cast throws
        // ClassCastException otherwise; parameter types are derived from the runtime classes of
        // the parameters.
        return ((RuntimeExchange)exchange).broadcastModeratorRequest(
            excludedClientAddress,
            methodName,
            InternalUtils.getParameterTypes(parameters),
            parameters
            );
        }

    boolean isLocalRuntime()
        {
        // True only for a node built as local while the runtime state is active; getAccessors
        // tests this before isLocalClient.
        return isLocal && RuntimeState.isActive();
        }

    boolean isLocalClient()
        {
        // True only for a local node while the client state is active.
        return isLocal && ClientState.isActive();
        }
    }
