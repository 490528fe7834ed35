/*
 * Declares what can be read about one fabric node: its name, role and version, its cluster and
 * network addresses, its process details and readiness, and the endpoints it hosts. The endpoint
 * queries mirror those of ComponentReference, with components and event caches added, in the same
 * three forms: scoped lists, lookups by address or name, and name lists. getEventFlowMap returns
 * the node's event flows as one EventFlowMap.
 */
package com.alvitra.sef.moderator;

import com.alvitra.sdo.NamedObject;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.sef.network.LinkAddress;

import java.net.InetAddress;
import java.util.List;

/**
 * The FabricNodeReference interface represents the details of an existing Fabric Node.
 * It can be found by using the Moderator to lookup FabricNodes by name.
 */
public interface FabricNodeReference extends NamedObject
{

	public static final String NODE_NAME_DELIMITER = "://";

	public String getName();
	/**
	 * When the role was read by FabricNodeRoleConverter from the legacy PROCESSOR_NODE string, it
	 * comes back as TASK_NODE and isOldVersion returns true.
	 */
	public FabricNodeRole getRole();
	public String getVersion();
	
	public String getClusterName();
	public FabricAddress getFabricAddress();
	public InetAddress getInetAddress();
	public List<LinkAddress> getAcceptors();
	
	public long getWeight();
	
	public boolean isLocal();
	public int getProcessID();
	public long getStartTime();
	public boolean isReady();

	public List<ComponentReference> getComponents(EventScope scope);
	public List<ConsumerReference> getConsumers(EventScope scope);
	public List<EventConsumerReference> getEventConsumers(EventScope scope);
	public List<DirectConsumerReference> getDirectConsumers(EventScope scope);
	public List<AsyncConsumerReference> getAsyncConsumers(EventScope scope);
	public List<RequestConsumerReference> getRequestConsumers(EventScope scope);
	public List<ReceiverReference> getReceivers(EventScope scope);
	/**
	 * Event caches are listed without an EventScope, unlike the other endpoint kinds here.
	 */
	public List<EventCacheReference> getEventCaches();
	/**
	 * At node level the replication lists take a scope, though the ComponentReference versions do
	 * not.
	 */
	public List<ReplicationSourceReference> getReplicationSources(EventScope scope);
	public List<ReplicationTargetReference> getReplicationTargets(EventScope scope);
	public List<AccessorReference> getAccessors(EventScope scope);
	public List<AccessorSessionReference> getAccessorSessions(EventScope scope);
	
	public List<EventConsumerReference> getEventConsumers(String eventId);
	public List<AsyncConsumerReference> getAsyncConsumers(String eventId);
	public List<ReceiverReference> getReceivers(String eventId);
	
	/**
	 * Components, consumers, receivers and accessor sessions can be looked up by FabricAddress or
	 * by name; event caches, replicators and accessors only by name.
	 */
	public ComponentReference lookupComponent(FabricAddress addr);
	public ComponentReference lookupComponent(String componentName);
	public ConsumerReference lookupConsumer(FabricAddress addr);
	public ConsumerReference lookupConsumer(String consumerName);
	public EventConsumerReference lookupEventConsumer(FabricAddress addr);
	public EventConsumerReference lookupEventConsumer(String consumerName);
	public DirectConsumerReference lookupDirectConsumer(FabricAddress addr);
	public DirectConsumerReference lookupDirectConsumer(String consumerName);
	public AsyncConsumerReference lookupAsyncConsumer(FabricAddress addr);
	public AsyncConsumerReference lookupAsyncConsumer(String consumerName);
	public RequestConsumerReference lookupRequestConsumer(FabricAddress addr);
	public RequestConsumerReference lookupRequestConsumer(String consumerName);
	public ReceiverReference lookupReceiver(FabricAddress addr);
	public ReceiverReference lookupReceiver(String receiverName);
	public EventCacheReference lookupEventCache(String cacheName);
	public ReplicationSourceReference lookupReplicationSource(String replicatorName);
	public ReplicationTargetReference lookupReplicationTarget(String replicatorName);
	public AccessorReference lookupAccessor(String accessorName);
	public AccessorSessionReference lookupAccessorSession(FabricAddress addr);
	public AccessorSessionReference lookupAccessorSession(String sessionName);
	
	/**
	 * Name lists cover exactly the kinds that have a lookup by name.
	 */
	public List<String> listComponents();
	public List<String> listConsumers();
	public List<String> listEventConsumers();
	public List<String> listDirectConsumers();
	public List<String> listAsyncConsumers();
	public List<String> listRequestConsumers();
	public List<String> listReceivers();
	public List<String> listEventCaches();
	public List<String> listReplicationSources();
	public List<String> listReplicationTargets();
	public List<String> listAccessors();
	public List<String> listAccessorSessions();
	
	/**
	 * The result exposes its own domain, node name and timestamp, and can be cloned or rendered by
	 * asXML or asJSON, both of which may throw.
	 */
	public EventFlowMap getEventFlowMap(boolean includeDataspace);
	
}	// end FabricNodeReference
