/*
 * Gives the top-level, read-only view of a domain: the fabric nodes in it, their clusters, every
 * component and endpoint they host, and the domain and range constraints. It repeats the query
 * forms of FabricNodeReference (scoped lists, lookups by FabricAddress or by name, and name lists)
 * without tying them to one node. A FabricNodeReference obtained here offers the same endpoint
 * queries.
 */
package com.alvitra.sef.moderator;

import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.exchange.FabricAddress;

import java.util.List;

/**
 * The Moderator interface gives access to the metadata about the Fabric Nodes, Components
 * and Accessors that participate in the HFC.
 * <p>
 * The metadata can be read using a number of lookup methods that return either individual
 * metadata instances by name, or a set of such instances filtered by a common criteria.
 */
public interface Moderator
{

	public String getDomain();
	
	/**
	 * Returns a single node without any argument, while getFabricNodes returns the list and
	 * lookupFabricNode selects one by address or name.
	 */
	public FabricNodeReference getFabricNode();
	public List<FabricNodeReference> getFabricNodes();
	
	public List<ComponentReference> getComponents(EventScope scope);
	public List<ConsumerReference> getConsumers(EventScope scope);
	public List<EventConsumerReference> getEventConsumers(EventScope scope);
	public List<DirectConsumerReference> getDirectConsumers(EventScope scope);
	public List<AsyncConsumerReference> getAsyncConsumers(EventScope scope);
	public List<RequestConsumerReference> getRequestConsumers(EventScope scope);
	public List<ReceiverReference> getReceivers(EventScope scope);
	/**
	 * Event caches and both kinds of constraint are listed without an EventScope.
	 */
	public List<EventCacheReference> getEventCaches();
	public List<DomainConstraintReference> getDomainConstraints();
	public List<RangeConstraintReference> getRangeConstraints();
	public List<ReplicationSourceReference> getReplicationSources(EventScope scope);
	public List<ReplicationTargetReference> getReplicationTargets(EventScope scope);
	public List<AccessorReference> getAccessors(EventScope scope);
	public List<AccessorSessionReference> getAccessorSessions(EventScope scope);
	
	/**
	 * Here the constraint lists also have event id overloads, alongside those for event consumers,
	 * async consumers and receivers.
	 */
	public List<DomainConstraintReference> getDomainConstraints(String eventId);
	public List<RangeConstraintReference> getRangeConstraints(String eventId);
	public List<EventConsumerReference> getEventConsumers(String eventId);
	public List<AsyncConsumerReference> getAsyncConsumers(String eventId);
	public List<ReceiverReference> getReceivers(String eventId);
	
	/**
	 * Only fabric nodes, components, consumers, receivers and accessor sessions can be looked up
	 * by FabricAddress; the other kinds, constraints included, take a name alone.
	 */
	public FabricNodeReference lookupFabricNode(FabricAddress addr);
	public FabricNodeReference lookupFabricNode(String nodeName);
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
	public DomainConstraintReference lookupDomainConstraint(String constraintName);
	public RangeConstraintReference lookupRangeConstraint(String constraintName);
	public ReplicationSourceReference lookupReplicationSource(String replicatorName);
	public ReplicationTargetReference lookupReplicationTarget(String replicatorName);
	public AccessorReference lookupAccessor(String accessorName);
	public AccessorSessionReference lookupAccessorSession(FabricAddress addr);
	public AccessorSessionReference lookupAccessorSession(String sessionName);
	
	/**
	 * Each name list matches a lookup by name of the same kind, and none of them takes a scope.
	 */
	public List<String> listFabricNodes();
	public List<String> listComponents();
	public List<String> listConsumers();
	public List<String> listEventConsumers();
	public List<String> listDirectConsumers();
	public List<String> listAsyncConsumers();
	public List<String> listRequestConsumers();
	public List<String> listReceivers();
	public List<String> listEventCaches();
	public List<String> listDomainConstraints();
	public List<String> listRangeConstraints();
	public List<String> listReplicationSources();
	public List<String> listReplicationTargets();
	public List<String> listAccessors();
	public List<String> listAccessorSessions();
	
	/**
	 * listFabricNodesInCluster takes a cluster name and returns node names, the form that
	 * lookupFabricNode accepts.
	 */
	public List<String> listClusters();
	public List<String> listFabricNodesInCluster(String clusterName);
	
	/**
	 * Has the same signature as FabricNodeReference.getEventFlowMap, though EventFlowMap reports a
	 * single node name through getNodeName.
	 */
	public EventFlowMap getEventFlowMap(boolean includeDataspace);
			
}	// end Moderator
