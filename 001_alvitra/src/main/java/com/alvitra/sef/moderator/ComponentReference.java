/*
 * Declares what can be read about one exchange component: its identity, owner, security context
 * and bound event ids, plus the endpoints it holds. Endpoint queries come in three matching forms:
 * scoped lists of typed references, single lookups by address or name, and plain name lists, so a
 * caller can list names first and then look each one up. The result types follow the interfaces
 * shown, in which DirectConsumerReference and AsyncConsumerReference extend
 * EventConsumerReference, which extends ConsumerReference.
 */
package com.alvitra.sef.moderator;

import com.alvitra.sdo.enums.ExceptionStrategy;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.sef.security.SecurityContext;

import java.util.List;

/**
 * The ComponentReference interface allows exchange components to inspect the state of
 * the component it represents.
 */
public interface ComponentReference extends EndpointReference
{

	public String getName();
	public ComponentModel getModel();
	public long getTimestamp();
	public String getDescription();
	public String getOwnerName();
	public SecurityContext getSecurityContext();
	public boolean hasBoundEventIds();
	public boolean isBoundEventId(String qualifiedEventId);
	public List<String> listBoundEventIds();
	
//-----------------------------------------------------------------------------
//	ComponentReference Methods.
//-----------------------------------------------------------------------------
	
	public ExceptionStrategy getExceptionStrategy();
	
	/**
	 * Each getter narrows by EventScope; the ConsumerReference and EventConsumerReference lists
	 * are typed by supertypes of the direct and async consumer lists.
	 */
	public List<ConsumerReference> getConsumers(EventScope scope);
	public List<EventConsumerReference> getEventConsumers(EventScope scope);
	public List<DirectConsumerReference> getDirectConsumers(EventScope scope);
	public List<AsyncConsumerReference> getAsyncConsumers(EventScope scope);
	public List<RequestConsumerReference> getRequestConsumers(EventScope scope);
	public List<ReceiverReference> getReceivers(EventScope scope);
	public List<AccessorReference> getAccessors(EventScope scope);
	public List<AccessorSessionReference> getAccessorSessions(EventScope scope);
	/**
	 * Unlike the endpoint lists above, replication sources and targets take no scope.
	 */
	public List<ReplicationSourceReference> getReplicationSources();
	public List<ReplicationTargetReference> getReplicationTargets();
	
	/**
	 * Event id overloads exist only for event consumers, async consumers and receivers.
	 */
	public List<EventConsumerReference> getEventConsumers(String eventId);
	public List<AsyncConsumerReference> getAsyncConsumers(String eventId);
	public List<ReceiverReference> getReceivers(String eventId);
	
	/**
	 * Lookups are paired by FabricAddress and by name, except replication sources, replication
	 * targets and accessors, which are looked up by name alone.
	 */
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
	public ReplicationSourceReference lookupReplicationSource(String replicatorName);
	public ReplicationTargetReference lookupReplicationTarget(String replicatorName);
	public AccessorReference lookupAccessor(String accessorName);
	public AccessorSessionReference lookupAccessorSession(FabricAddress addr);
	public AccessorSessionReference lookupAccessorSession(String sessionName);
	
	/**
	 * Name lists cover the same kinds as the lookups by name, so their results can be fed straight
	 * into them.
	 */
	public List<String> listConsumers();
	public List<String> listEventConsumers();
	public List<String> listDirectConsumers();
	public List<String> listAsyncConsumers();
	public List<String> listRequestConsumers();
	public List<String> listReceivers();
	public List<String> listReplicationSources();
	public List<String> listReplicationTargets();
	public List<String> listAccessors();
	public List<String> listAccessorSessions();
	
	public boolean isGroupMember(String groupName);
	public List<String> listGroups();
	
}	// end ComponentReference
