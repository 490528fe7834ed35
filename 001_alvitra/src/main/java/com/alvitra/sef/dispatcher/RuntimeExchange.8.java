package com.alvitra.sef.dispatcher;
import com.alvitra.lib.concurrent.FabricThreadManager;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sdo.NamedObject;
import com.alvitra.sef.FabricComponent;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.sef.exchange.FabricExchange;
import com.alvitra.sef.exchange.OutOfMemoryErrorHandler;
import com.alvitra.sef.moderator.ComponentModel;
import com.alvitra.sef.moderator.ComponentReference;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.sef.moderator.ModeratorAdvisoryType;
import com.alvitra.sef.moderator.ModeratorUtils;
import com.alvitra.sef.network.tlp.Connection;
import com.alvitra.sef.utils.Utils;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

class RuntimeExchange extends AbstractExchange implements FabricExchange, RuntimeExchangeEventPublisher,
		OutOfMemoryErrorHandler {

	transient RuntimeContext context;

	transient Map<FabricAddress, NodeExchangeConnection> nodeConnections;
	transient SysplexSynchronizer sysplexSynchronizer;
	transient RoutingTable routingTable;
	transient ClientNetworkEventDispatcher clientDispatcher;
	transient Map<String, LocalFabricConnection> tlpFabricConnections;
	transient Map<String, AbstractHTTPServerFabricConnection> httpFabricConnections;
	transient Map<String, AbstractXMPPFabricConnection> xmppFabricConnections;

	transient EventFlowMapImpl eventFlowMap;

	private static final Method ADD_COMPONENT_METHOD;
	private static final Method REMOVE_COMPONENT_METHOD;
	private static final Method ADD_CONSUMER_METHOD;
	private static final Method REMOVE_CONSUMER_METHOD;
	private static final Method CHANGE_COMPONENT_METHOD;
	private static final Method CHANGE_CONSUMER_METHOD;

    private void notifyOnRemoveNode(FabricNode fabricNode, boolean normal,
			boolean notifyClients, boolean joinInterrupted) {
		// The advisory type follows from whether the disconnect was normal and whether a join was
		// interrupted; clients, sysplex listeners and the context all get the same type.
		ModeratorAdvisoryType advisoryType = getNodeDisconnectAdvisoryType(normal, joinInterrupted);
		if (notifyClients)
			broadcastWithAckToClients(7,
					new NodeChangeEventData(fabricNode, advisoryType), null);
		onSysplexUpdate(advisoryType, fabricNode.getName());
		notifyContextOnNode(fabricNode, advisoryType);
    }

	private static class NodeForcedDisconnectEventData extends CloneableDataObject {
		List<FabricAddress> routedTasks;
		boolean joinInterrupted;

		public NodeForcedDisconnectEventData(List<FabricAddress> routedTasks,
				boolean joinInterrupted) {
			this.routedTasks = routedTasks;
			this.joinInterrupted = joinInterrupted; 
		}
	}
	
	private class NodeForcedDisconnectEventListener
	extends InternalEventListener<NodeForcedDisconnectEventData, ExchangeConnection> {
		
		@Override
		void onEvent(FabricAddress sourceAddress,
				NodeForcedDisconnectEventData data,
				ExchangeConnection connection) throws Exception {
			sysplexSynchronizer.startForcedDisconnect(data.routedTasks,
            		data.joinInterrupted);
		}
	}
	
	private class NodeForcedDisconnectConfirmEventListener
	extends InternalEventListenerWithAck<Void, ExchangeConnection> {
		
		@Override
		Object onEventWithAck(FabricAddress sourceAddress,
				Void data, ExchangeConnection connection) throws Exception {
			sysplexSynchronizer.forcedCheckToken();
            // The acknowledgement carries whether the forced disconnect has finished on this node,
            // after the token is checked.
            return sysplexSynchronizer.isForcedDisconnectCompleted();
		}
	}

	private void removeConnection(FabricAddress nodeAddress, boolean closeConnection) {
		if (nodeConnections.containsKey(nodeAddress)) {
			// The routing link is removed before the connection entry, while getFabricNode can
			// still resolve the address.
			routingTable.removeLink(node, getFabricNode(nodeAddress));
			
			Connection removedConnection = nodeConnections.remove(nodeAddress).networkConnection;
			// The network connection may be null; it is closed only when the caller asks for it.
			if (closeConnection && removedConnection != null)
				removedConnection.close(true);
		}
	}

	private void notifyContextOnNode(final FabricNodeReference node, final ModeratorAdvisoryType type) {
		try {
			systemThreadPool.addTask(new Runnable() {
				@Override
				public void run() {
					// The half-second pause runs on a pool thread, so the caller never blocks on
					// it; the context only hears of the node change after this delay.
					Utils.sleep(500L);
					if (type == ModeratorAdvisoryType.NODE_CONNECTED)
						context.onNodeConnect(node);
					else if (type == ModeratorAdvisoryType.NODE_DISCONNECTED ||
							type == ModeratorAdvisoryType.NODE_DISCONNECTED_FORCIBLY)
						context.onNodeDisconnect(node, type == ModeratorAdvisoryType.NODE_DISCONNECTED);
				}
			});
		} catch (RejectedExecutionException e) {}
	}

	void resync(final boolean forced) throws Exception {
		// Resync is allowed only on the root node of the sysplex.
		if (!sysplexSynchronizer.isRoot)
            throw new ExchangeException("Operation can be executed only in a root node.");
		doResync(forced);
	}
	
	private void doResync(final boolean forced) {
		// The token restart runs on its own short-lived thread after a 100 ms pause, so resync
		// returns at once.
		FabricThreadManager.getInstance().createThread("EXCH:Token.Restart", "Restarts the synchronization token.", new Runnable() {
			@Override
			public void run() {
				Utils.sleep(100L);
				sysplexSynchronizer.forceTokenMonitor(forced);
			}
		}).start();
	}

    void bind(FabricComponent component) throws Exception {
        if (component instanceof AbstractFabricComponent) {
            // CLUSTER scope needs a clustered exchange; reject it before anything is registered.
            if (component.getEventScope() == EventScope.CLUSTER && !isClustered())
                throw new ExchangeException("Event scope CLUSTER is not allowed.");
            
            AbstractFabricComponent fabricComponent = (AbstractFabricComponent)component;
            // Only a GLOBAL local client gets the LOCAL_CLIENT model, which enables the cross-node
            // uniqueness check; all other components pass a null model.
            addComponent(fabricComponent, (component.getEventScope() == EventScope.GLOBAL) &&
            		(component instanceof LocalClientComponent) ? ComponentModel.LOCAL_CLIENT : null);
            // Client connections are indexed by full name per protocol; HTTP and XMPP counts are
            // rechecked against thresholds after each change, TLP is not.
            if (component instanceof LocalClientComponent) {
            	LocalFabricConnection connection = ((LocalClientComponent)component).connection;
            	if (((LocalClientComponent)component).isHTTP()) {
            		httpFabricConnections.put(fabricComponent.getFullName(), (AbstractHTTPServerFabricConnection)connection);
            		processClientThreshold("HTTP", httpFabricConnections.size());
            	} else if (((LocalClientComponent)component).isXMPP()) {
            		xmppFabricConnections.put(fabricComponent.getFullName(), (AbstractXMPPFabricConnection)connection);
            		processClientThreshold("XMPP", xmppFabricConnections.size());
            	} else
            		tlpFabricConnections.put(fabricComponent.getFullName(), connection);
            }
        }
    }
    
    private void addComponent(AbstractFabricComponent component, ComponentModel model)
		throws Exception {
        // Every scope except OBSERVABLE goes through the sysplex synchronizer so other nodes apply
        // the same add; OBSERVABLE components are added locally only.
        if (component.getEventScope() != EventScope.OBSERVABLE)
            sysplexSynchronizer.invoke(ADD_COMPONENT_METHOD, component, model);
        else 
            doAddComponent(component, model);
    }

    private void doAddComponent(AbstractFabricComponent component, ComponentModel model)
		throws FabricException {
		// Uniqueness is checked before an address is acquired, so a duplicate name fails without
		// taking an address.
		checkComponentUniqueness(component.getType(), component.getName(), model);
		acquireAddress(component);
        setTimestamp(component);
        addComponent(component, model == ComponentModel.REMOTE_CLIENT);
    }

	@Override
    void notifyOnAddComponent(ComponentReferenceImpl component) {
    	notifyOnAddEndpoint(component);
    }

    private void checkComponentUniqueness(String type, String name, ComponentModel model)
        throws FabricException {
		String fullComponentName = node.getComponentFullName(type, name);
		for (ComponentReference component : moderator.getFabricNode().getComponents(EventScope.INHERITED)) {
			if (component.getName().equals(fullComponentName))
				throw new ExchangeException("Component with type '" + type + "'"
						+ " and name '" + name + "' already bound.");
		}
    
		// With a model, a GLOBAL component of the same model, type and name bound on any node also
		// counts as a duplicate. Split tokens are read as node, type, name at indexes 0, 1 and 2.
		if (model != null) {
			List<ComponentReference> components = moderator.getComponents(EventScope.GLOBAL);
			for (ComponentReference component : components) {
				if (component.getModel() == model) {
					List<String> nameTokens = ModeratorUtils.splitComponentFullName(component.getName());
					if (nameTokens.get(1).equals(type) && nameTokens.get(2).equals(name))
						throw new ExchangeException("GLOBAL component with type '" + type + "'"
								+ " and name '" + name + "'"
								+ " already bound to node " + FabricNode.getPrintName(nameTokens.get(0)) + ".");
				}
			}
		}
    }
    
    void unbind(FabricComponent component) {
        if (component instanceof AbstractFabricComponent) {
            removeComponent((AbstractFabricComponent)component);
            if (component instanceof LocalClientComponent) {
	        	if (((LocalClientComponent)component).isHTTP()) {
	        		httpFabricConnections.remove(((AbstractFabricComponent)component).getFullName());
	        		processClientThreshold("HTTP", httpFabricConnections.size());
	        	} else if (((LocalClientComponent)component).isXMPP()) {
	        		xmppFabricConnections.remove(((AbstractFabricComponent)component).getFullName());
	        		processClientThreshold("XMPP", xmppFabricConnections.size());
	        	} else
	        		tlpFabricConnections.remove(((AbstractFabricComponent)component).getFullName());
            }
            // Event flows of the component are dropped last, after it is removed and its client
            // connection is unindexed.
            eventFlowMap.removeComponentFlows((AbstractFabricComponent)component);
        }
    }
    
    private void removeComponent(AbstractFabricComponent component) {
        // Only GLOBAL components are removed through the synchronizer, while adds route every
        // non-OBSERVABLE scope through it, so add and remove paths differ for scopes such as
        // CLUSTER.
        if (component.getEventScope() == EventScope.GLOBAL)
            sysplexSynchronizer.invokeWithoutException(REMOVE_COMPONENT_METHOD, component);
        else 
            doRemoveComponent(component);
    }

    private void doRemoveComponent(AbstractFabricComponent component) {
		removeComponent(component.getFabricAddress());
        releaseAddress(component);
    }
    
	@Override
	void notifyOnRemoveComponent(ComponentReferenceImpl component) {
		notifyOnRemoveEndpoint(component);
	}
    
	@Override
	void changeComponent(ComponentReferenceImpl reference, ModeratorAdvisoryType type, Object parameter) {
        if (reference.getEventScope() == EventScope.GLOBAL)
            sysplexSynchronizer.invokeWithoutException(CHANGE_COMPONENT_METHOD, reference, type, parameter, true);
        else
        	doChangeComponent(reference, type, parameter, false);
	}

	@Override
	void doChangeComponent(ComponentReferenceImpl reference, ModeratorAdvisoryType type, Object parameter, boolean notifyNodes) {
		super.doChangeComponent(reference, type, parameter, notifyNodes);
	}

	@Override
	void notifyOnChangeComponent(ChangeComponentData data, ComponentReferenceImpl reference, boolean notifyNodes) {
		notifyOnUpdate(11, data,
				   reference.componentAddress, notifyNodes,
				   data.type, reference.getName(),
				   data.type == ModeratorAdvisoryType.COMPONENT_CHANGED ? null : (String)data.parameter);
	}

	private class ChangeComponentEventListener
    extends InternalEventListenerWithAck<ChangeComponentData, ExchangeConnection> {
		
		@Override
		void onEvent(FabricAddress sourceAddress,
				ChangeComponentData data, ExchangeConnection connection) throws Exception {
			FabricNode fabricNode = getFabricNode(data.address);
			// The change is skipped when the address no longer resolves to a known node, as after
			// that node left.
			if (fabricNode != null) {
				doChangeComponent(fabricNode.getComponent(data.address), data.type, data.parameter, false);
			}
		}
	}

	private class ClientChangeComponentRequestListener
    extends InternalRequestListener<ChangeComponentData, ExchangeConnection> {
		
		@Override
		InternalEvent onRequest(FabricAddress sourceAddress,
				ChangeComponentData data, ExchangeConnection connection) throws Exception {
			changeComponent(node.getComponent(data.address), data.type, data.parameter);
			return EmptyEvent.defaultInstance;
		}
	}

	@Override
	void addDirectConsumer(
			FabricEventDirectConsumerImpl consumer,
			FabricAddress componentAddress,	EventScope scope, boolean noLocal,
			boolean isSystem, FabricGroupLinkImpl groupLink) throws Exception {
        // Each consumer takes a fresh address; it is released only by a successful remove.
        addConsumer(new DirectConsumerReferenceImpl(consumer, componentAddress, scope, acquireAddress(), noLocal, groupLink),
        		consumer.underlyingConsumer, isSystem, false, groupLink != null ? (RuntimeFabricGroup)groupLink.group : null);
	}

	@Override
	void addAsyncConsumer(
			FabricEventAsyncConsumerImpl consumer,
			FabricAddress componentAddress,	EventScope scope, boolean noLocal,
			boolean isSystem, FabricGroupLinkImpl groupLink) throws Exception {
        addConsumer(new AsyncConsumerReferenceImpl(consumer, componentAddress, scope, acquireAddress(), noLocal, groupLink),
        		consumer.underlyingConsumer, isSystem, false, groupLink != null ? (RuntimeFabricGroup)groupLink.group : null);
	}

	@Override
	void addRequestConsumer(
			FabricEventRequestConsumerImpl consumer, FabricAddress componentAddress,
			EventScope scope, boolean isAccessorSession) throws Exception {
		if (isAccessorSession)
			addAccessorSession(new AccessorSessionReferenceImpl(consumer, componentAddress, scope, acquireAddress()));
		else
			addConsumer(new RequestConsumerReferenceImpl(consumer, componentAddress, scope, acquireAddress()),
        		consumer.underlyingConsumer, false, false, null);
	}

	private void addAccessorSession(AccessorSessionReferenceImpl reference) {
		reference.bind(this);
		node.addAccessorSession(reference);
		addToDispatcher(reference, reference.underlyingConsumer, true, false);
	}
	
	@Override
	void addReceiver(
			FabricEventReceiverImpl consumer,
			FabricAddress componentAddress, EventScope scope, boolean noLocal,
			boolean isSystem, FabricGroupLinkImpl groupLink) throws Exception {
        addConsumer(new ReceiverReferenceImpl(consumer, componentAddress, scope, acquireAddress(), noLocal, groupLink),
        		consumer.underlyingConsumer, isSystem, false, groupLink != null ? (RuntimeFabricGroup)groupLink.group : null);
	}
	
	@Override
	void addReplyConsumer(ExtendedEventDispatcher.ReplyConsumer consumer, FabricAddress componentAddress, EventScope eventScope) throws Exception {
		addConsumer(new DirectConsumerReferenceImpl(consumer.getUnderlyingConsumer(), componentAddress,
				eventScope, acquireAddress(), false), consumer, false, false, null);		
	}

	private void addConsumer(EndpointReferenceImpl reference, NamedObject consumer,
							 boolean isSystem, boolean fromClient, RuntimeFabricGroup group) throws Exception {
		// As with components, only OBSERVABLE consumers skip the synchronizer and are bound on
		// this node alone.
		if (reference.eventScope != EventScope.OBSERVABLE)
			sysplexSynchronizer.invoke(ADD_CONSUMER_METHOD, reference, consumer, isSystem, fromClient, group);
		else
			doAddConsumer(reference, consumer, isSystem, fromClient, group);
	}
	
	private void doAddConsumer(EndpointReferenceImpl reference, NamedObject consumer,
			 boolean isSystem, boolean fromClient, RuntimeFabricGroup group) {
		reference.bind(this);
        node.addEndpoint(reference);
        (group != null ? group : (RuntimeExchangeEventPublisher)this).addToDispatcher(reference, consumer, isSystem, fromClient);
        notifyOnAddEndpoint(reference);
	}

	@Override
	public void addToDispatcher(EndpointReferenceImpl reference, NamedObject consumer,
			 boolean isSystem, boolean fromClient) {
		// Client consumers go to the client dispatcher; reply consumers to the reply list; request
		// consumers and OBSERVABLE consumers get no cached events; other non-system consumers get
		// the cached events matching their composite filter.
		if (fromClient)
			clientDispatcher.addConsumer(reference);
		else if (consumer instanceof ExtendedEventDispatcher.ReplyConsumer)
			dispatcher.addReplyConsumer((ExtendedEventDispatcher.ReplyConsumer)consumer);
		else if ((consumer instanceof ExchangeEventRequestConsumerImpl) || (reference.eventScope == EventScope.OBSERVABLE))
			dispatcher.addConsumer(consumer, isSystem);
		else
			dispatcher.addConsumer(consumer,
					isSystem ? null : requestCachedEvents(((ExchangeConsumer)reference).getCompositeFilter()));
	}

	@Override
	void removeDirectConsumer(FabricEventDirectConsumerImpl consumer, FabricGroupLinkImpl groupLink) {
		removeConsumer(consumer.reference, consumer.underlyingConsumer, false,
				groupLink != null ? (RuntimeFabricGroup)groupLink.group : null);
	}

	@Override
	void removeAsyncConsumer(FabricEventAsyncConsumerImpl consumer, FabricGroupLinkImpl groupLink) {
		removeConsumer(consumer.reference, consumer.underlyingConsumer, false,
				groupLink != null ? (RuntimeFabricGroup)groupLink.group : null);
	}

	@Override
	void removeRequestConsumer(FabricEventRequestConsumerImpl consumer) {
		if (consumer.reference instanceof AccessorSessionReferenceImpl)
			removeAccessorSession((AccessorSessionReferenceImpl)consumer.reference, consumer.underlyingConsumer);
		else
			removeConsumer(consumer.reference, consumer.underlyingConsumer,	false, null);
	}

	private void removeAccessorSession(AccessorSessionReferenceImpl reference, NamedObject consumer) {
		// Same guard as for consumers: the address is released once, only when the session was
		// actually registered.
		if (node.removeAccessorSession(reference) != null) {
			removeFromDispatcher(reference, consumer, false);
			releaseAddress(reference.getAddress());
		}
	}
	
	@Override
	void removeReceiver(FabricEventReceiverImpl receiver, FabricGroupLinkImpl groupLink) {
		removeConsumer(receiver.reference, receiver.underlyingConsumer,
				false, groupLink != null ? (RuntimeFabricGroup)groupLink.group : null);
	}
	
	@Override
	void removeReplyConsumer(ExtendedEventDispatcher.ReplyConsumer consumer) {
		removeConsumer(consumer.getUnderlyingConsumer().reference, consumer, false, null);
	}

	private void removeConsumer(
			EndpointReferenceImpl reference,
			NamedObject consumer, boolean fromClient, RuntimeFabricGroup group) {
		// A null reference means the consumer never got an endpoint, so it is only dropped from
		// the group's dispatcher, or from this exchange's own dispatcher when there is no group;
		// no address is released.
		if (reference == null)
			(group != null ? group.dispatcher : dispatcher).dropConsumer(consumer);
		else if (reference.eventScope != EventScope.OBSERVABLE)
            sysplexSynchronizer.invokeWithoutException(REMOVE_CONSUMER_METHOD, reference, consumer, fromClient, group);
		else
			doRemoveConsumer(reference, consumer, fromClient, group);
	}

	private void doRemoveConsumer(
			EndpointReferenceImpl reference, NamedObject consumer,
			boolean fromClient, RuntimeFabricGroup group) {
        // The dispatcher removal, notification and address release run only if the endpoint was
        // still registered, so a second remove of the same reference does nothing.
        if (node.removeEndpoint(reference) != null) {
        	(group != null ? group : (RuntimeExchangeEventPublisher)this).removeFromDispatcher(reference, consumer, fromClient);
        	notifyOnRemoveEndpoint(reference);
            releaseAddress(reference.getAddress());
        }
    }

	@Override
	public void removeFromDispatcher(EndpointReferenceImpl reference, NamedObject consumer, boolean fromClient) {
		if (fromClient)
			clientDispatcher.removeConsumer(reference);
		else if (consumer instanceof ExtendedEventDispatcher.ReplyConsumer)
			dispatcher.removeReplyConsumer((ExtendedEventDispatcher.ReplyConsumer)consumer);
		else
			dispatcher.dropConsumer(consumer);
	}

	@Override
	EndpointReferenceImpl changeConsumer(ChangeConsumerData data) {
		if (data.reference.getEventScope() != EventScope.OBSERVABLE)
			return (EndpointReferenceImpl)sysplexSynchronizer.invokeWithoutException(CHANGE_CONSUMER_METHOD, node, data, true);
		else
			return doChangeConsumer(node, data, false);
	}

    @Override
	EndpointReferenceImpl doChangeConsumer(FabricNode fabricNode, ChangeConsumerData data, boolean notifyNodes) {
		return super.doChangeConsumer(fabricNode, data, notifyNodes);
    }

	@Override
	void notifyOnChangeConsumer(ChangeConsumerData data, boolean notifyNodes) {
		notifyOnUpdate(12, data,
				   data.reference.componentAddress, notifyNodes,
				   data.reference, UpdateType.CHANGE);
	}
	
	private class ChangeConsumerEventListener
    extends InternalEventListenerWithAck<ChangeConsumerData, ExchangeConnection> {
		
		@Override
		void onEvent(FabricAddress sourceAddress,
				ChangeConsumerData data, ExchangeConnection connection) throws Exception {
			FabricNode fabricNode = getFabricNode(data.reference.getAddress());
			if (fabricNode != null) {
				EndpointReferenceImpl reference = doChangeConsumer(fabricNode, data, false);
	            // Only a deep change of a network consumer is pushed into its network dispatcher;
	            // shallow changes update the reference only.
	            if (data.deepChange && reference instanceof NetworkExchangeConsumer)
					getNetworkDispatcher((NetworkExchangeConsumer)reference).changeConsumer((NetworkExchangeConsumer)reference);
			}
		}
	}
	
	private class ClientChangeConsumerRequestListener
    extends InternalRequestListener<ChangeConsumerData, ExchangeConnection> {
		
		@Override
		InternalEvent onRequest(FabricAddress sourceAddress,
				ChangeConsumerData data, ExchangeConnection connection) throws Exception {
			EndpointReferenceImpl reference = changeConsumer(data);
            // A deep change from a client also updates the client dispatcher; the returned
            // reference is cast to NetworkExchangeConsumer.
            if (data.deepChange)
				getClientDispatcher((NetworkExchangeConsumer)reference).changeConsumer((NetworkExchangeConsumer)reference);
            return EmptyEvent.defaultInstance;
		}
	}

}
