package com.alvitra.sef.dispatcher;
import com.alvitra.lib.dispatcher.EventCache;
import com.alvitra.lib.dispatcher.EventDispatcherException;
import com.alvitra.lib.filter.CompositeFilter;
import com.alvitra.lib.filter.Filter;
import com.alvitra.lib.utils.ClassUtils;
import com.alvitra.repository.object.ReferenceContext;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.admin.obj.ObjectConfigurationException;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.enums.CacheThresholdAction;
import com.alvitra.sef.FabricEventDispatcherException;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.sef.exchange.FabricExchange;
import com.alvitra.sef.exchange.OutOfMemoryErrorHandler;
import com.alvitra.sef.moderator.ComponentModel;
import com.alvitra.sef.moderator.ExchangeRole;
import com.alvitra.sef.moderator.ModeratorUtils;
import com.alvitra.sef.security.SecurityManagerException;
import com.alvitra.sef.utils.RepositoryUtils;
import com.alvitra.sef.utils.Utils;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

class RuntimeExchange extends AbstractExchange implements FabricExchange, 
		RuntimeExchangeEventPublisher, OutOfMemoryErrorHandler {
	
	transient RuntimeContext context;
	
	transient SysplexSynchronizer sysplexSynchronizer;
	transient NetworkEventDispatcher networkDispatcher;
	
	private static final Method ADD_EVENT_CACHE_METHOD;
	private static final Method REMOVE_EVENT_CACHE_METHOD;
	private static final Method CHANGE_EVENT_CACHE_METHOD;
	
	private static final Method ADD_DATA_CONSTRAINT_METHOD;
	private static final Method REMOVE_DATA_CONSTRAINT_METHOD;
	private static final Method CHANGE_DATA_CONSTRAINT_METHOD;
	
	//
	//	Request Listeners
	//
	
	private class EventConsumerOperationRequestListener extends InternalRequestListener<EndpointOperationData, ExchangeConnection> {
		
		@Override
		InternalEvent onRequest(FabricAddress source, EndpointOperationData operation, ExchangeConnection connection) throws Exception {
			EventConsumerReferenceImpl consumer = (EventConsumerReferenceImpl) node.lookupEventConsumer(operation.address);
			try {
				Method method = ClassUtils.getDeclaredOrInheritedMethod(consumer.getClass(), operation.methodName, operation.parameterTypes, false);
				return createInternalEvent(method.invoke(consumer, operation.parameters));
			} catch (Throwable e) {
				if (e instanceof InvocationTargetException) {
					e = e.getCause();
				}
				if (e instanceof FabricEventDispatcherException) {
					throw (FabricEventDispatcherException)e;
				} else {
					throw new ExchangeException("Processing of internal request [" + getInternalEventName(41) + "] failed." + e);
				}
			}
		}
		
	}
	
	@Override
	void addEventCache(Filter filter, int maxSize, CacheThresholdAction thresholdAction, FabricAddress componentAddress) throws Exception {
		addEventCache(new EventCacheReferenceImpl(componentAddress, acquireAddress(), filter, maxSize, thresholdAction), false);
	}
	
	private void addEventCache(EventCacheReferenceImpl cache, boolean internalRequest) throws Exception {
		sysplexSynchronizer.invoke(ADD_EVENT_CACHE_METHOD, cache, internalRequest);
	}
	
	private void doAddEventCache(EventCacheReferenceImpl cache, boolean internalRequest) throws ExchangeException {
		checkEventCacheUniqueness(cache.cache.getEventFilter());
		if (internalRequest) {
			ExchangeEventDispatcher.initQueue(cache.cache);
		}
		cache.bind(this);
		addEventCacheToRepository(cache);
		node.addEndpoint(cache);
		dispatcher.addEventCache(cache.cache);
		notifyOnAddEndpoint(cache);
	}
	
	@Override
	void removeEventCache(String eventFilter) {
		doRemoveEventCache(eventFilter, null);
	}
	
	private void removeEventCache(String eventFilter, FabricAddress componentAddress) {
		sysplexSynchronizer.invokeWithoutException(REMOVE_EVENT_CACHE_METHOD, eventFilter, componentAddress);
	}
	
	private void doRemoveEventCache(String eventFilter, FabricAddress componentAddress) {
		EventCacheReferenceImpl cache = removeEventCacheReference(eventFilter);
		if (cache != null) {
			if (isLocal(cache.address)) {
				doRemoveEventCache(cache);
			}
			notifyOnUpdate(9, cache, componentAddress, UpdateType.REMOVE, true);
		}
	}
	
	private void doRemoveEventCache(EventCacheReferenceImpl cache) {
		dispatcher.removeEventCache(cache.cache.getEventFilter());
		removeEventCacheFromRepository(cache.repositoryName);
		releaseAddress(cache.address);
	}
	
	void changeEventCache(EventCacheReferenceImpl cache, FabricAddress componentAddress) {
		sysplexSynchronizer.invokeWithoutException(CHANGE_EVENT_CACHE_METHOD, node, cache, componentAddress, true);
	}
	
	private void doChangeEventCache(FabricNode node, EventCacheReferenceImpl cache, FabricAddress componentAddress, boolean local) {
		node.changeEventCache(cache);
		notifyOnUpdate(13, cache, componentAddress, UpdateType.CHANGE, local);
	}
	
	private class ChangeEventCacheEventListener extends InternalEventListenerWithAck<EventCacheReferenceImpl, ExchangeConnection> {
		
		@Override
		void onEvent(FabricAddress source, EventCacheReferenceImpl cache, ExchangeConnection connection) throws Exception {
			FabricNode node = getFabricNode(cache.getAddress());
			if (node != null) {
				doChangeEventCache(node, cache, null, false);
			}
		}
		
	}
	
	private class EventCacheOperationRequestListener extends InternalRequestListener<EndpointOperationData, ExchangeConnection> {
		
		@Override
		InternalEvent onRequest(FabricAddress source, EndpointOperationData operation, ExchangeConnection connection) throws Exception {
			EventCacheReferenceImpl cache = node.getEventCache(operation.address);
			if (operation.methodName.equals("setMaxSize")) {
				cache.doSetMaxSize((Integer)operation.parameters[0], connection instanceof ClientExchangeConnection ? source: null);
				return EmptyEvent.defaultInstance;
			} else {
				try {
					Method method = EventCacheReferenceImpl.class.getDeclaredMethod(operation.methodName, operation.parameterTypes);
					return createInternalEvent(method.invoke(cache, operation.parameters));
				} catch (Throwable e) {
					if (e instanceof InvocationTargetException) {
						e = e.getCause();
					}
					if (e instanceof FabricEventDispatcherException) {
						throw (FabricEventDispatcherException)e;
					} else {
						throw new ExchangeException("Processing of internal request [" + getInternalEventName(42) + "] failed." + e);
					}
				}
			}
		}
		
	}
	
	private List<ImmutableEventDatagram> requestCachedEvents(CompositeFilter filter) {
		List<ImmutableEventDatagram> events = new ArrayList<>();
		getFabricNodes().stream().filter(FabricNode::hasEventCaches).forEach(node -> {
			try {
				events.addAll((Collection<? extends ImmutableEventDatagram>) raiseInternalRequest(
						node.getFabricAddress(), 27, filter));
			} catch (Exception exc) {
				onError(exc, "Obtaining cached events failed.");
			}
		});
		return events;
	}

	private class NodeGetCachedEventsRequestListener extends InternalRequestListener<CompositeFilter, ExchangeConnection> {
		
		@Override
		InternalEvent onRequest(FabricAddress source, CompositeFilter filter, ExchangeConnection connection) throws FabricException {
			List<ImmutableEventDatagram> events = dispatcher.getCachedEvents(filter, ExchangeEventDispatcher.CachedEvent.Scope.NETWORK);
			return createInternalEvent(events);
		}
		
	}
	
	private class ClientGetCachedEventsRequestListener extends InternalRequestListener<ClientGetCachedEventsRequestData, ExchangeConnection> {
		
		@Override
		InternalEvent onRequest(FabricAddress source, ClientGetCachedEventsRequestData data, ExchangeConnection connection) throws FabricException {
			List<ImmutableEventDatagram> events = requestCachedEvents(data.filter);
			events.addAll(dispatcher.getCachedEvents(data.filter, data.scope == EventScope.OBSERVABLE? 
					ExchangeEventDispatcher.CachedEvent.Scope.OBSERVABLE: ExchangeEventDispatcher.CachedEvent.Scope.GLOBAL));
			return createInternalEvent(events);
		}
		
	}
	
	//
	//	Event Caches
	//
	
	void addEventCacheToRepository(EventCacheReferenceImpl cache) throws ExchangeException {
		try {
			if (cache.repositoryName == null) {
				cache.repositoryName = UUID.randomUUID().toString();
			}
			RepositoryUtils.bindObject("/sys/event/cache/", cache.repositoryName, cache.cache);
		} catch (ObjectConfigurationException e) {
			throw new ExchangeException(6025, e);
		}
	}
	
	private void removeEventCacheFromRepository(String repositoryName) {
		try {
			RepositoryUtils.unbindObject("/sys/event/cache/", repositoryName);
		} catch (ObjectConfigurationException e) {
			logException(e, true);
			logError("Removing event cache '" + repositoryName + "' from repository failed.");
		}
	}
	
	private void initEventCaches() throws ExchangeException {
		try {
			ReferenceContext referenceContext = context.repositoryAccessor.getReferenceContext();
			ReferenceContext refContext = context.repositoryAccessor.lookupReferenceContext("/sys/event/cache/");
			if (refContext != null) {
				context.repositoryAccessor.setReferenceContext(refContext);
				try {
					for (String repositoryName: context.repositoryAccessor.listObjectNames(null)) {
						EventCache cache = (EventCache) context.repositoryAccessor.lookupObject(repositoryName);
						checkEventCacheUniqueness(cache.getEventFilter());
						EventCacheReferenceImpl cacheRef = new EventCacheReferenceImpl(node.getFabricAddress(), 
								acquireAddress(), cache.getEventFilter(), cache.getMaxSize(), cache.getThresholdAction());
						cacheRef.bind(this);
						cacheRef.repositoryName = repositoryName;
						dispatcher.addEventCache(cacheRef.cache);
						node.addEventCache(cacheRef);
					}
				} finally {
					context.repositoryAccessor.setReferenceContext(referenceContext);
				}
			}
		} catch (Exception e) {
			throw new ExchangeException("Loading Event Caches failed.", e);
		}
	}

	//
	//	Client Endpoints 
	//
	
	private class AddEndpointEventListener extends InternalEventListenerWithAck<EndpointReferenceImpl, ExchangeConnection> {
		
		@Override
		void onEvent(FabricAddress source, EndpointReferenceImpl endpoint, ExchangeConnection connection) throws Exception {
			if (matchesClusterEventScope(endpoint)) {
				FabricNode node = getFabricNode(endpoint.getAddress());
				if (node != null) {
					if (endpoint instanceof NetworkExchangeConsumer) {
						addNetworkConsumer((NetworkExchangeConsumer)endpoint);	
					}
					endpoint.bind(RuntimeExchange.this);
					node.addEndpoint(endpoint);
					if (endpoint instanceof ComponentReferenceImpl) {
						setLastAccessTimestamp((ComponentReferenceImpl)endpoint);
					}
					notifyOnUpdate(8, endpoint, UpdateType.ADD, false);	
				}
			}
		}
		
	}
	
	private class RemoveEndpointEventListener extends InternalEventListenerWithAck<EndpointReferenceImpl, ExchangeConnection> {
		
		@Override
		void onEvent(FabricAddress source, EndpointReferenceImpl endpoint, ExchangeConnection connection) throws Exception {
			if (matchesClusterEventScope(endpoint)) {
				if (endpoint.getExchangeRole() == ExchangeRole.EVENT_CACHE && isLocal(endpoint.address)) {
					networkDispatcher.removeConsumer((NetworkExchangeConsumer)endpoint);
					EventCacheReferenceImpl cache = node.removeEventCache((EventCacheReferenceImpl)endpoint);
					doRemoveEventCache(cache);
				} else {
					FabricNode node = getFabricNode(endpoint.getAddress());
					if (node != null) {
						if (endpoint instanceof NetworkExchangeConsumer) {
							removeNetworkConsumer((NetworkExchangeConsumer)endpoint);	
						}
						node.removeEndpoint(endpoint);
					}
				}
				notifyOnUpdate(9, endpoint, UpdateType.REMOVE, false);
			}
		}
		
	}
	
	private class ClientAddEndpointRequestListener extends InternalRequestListener<EndpointReferenceImpl, ClientExchangeConnection> {
		
		@Override
		InternalEvent onRequest(FabricAddress source, EndpointReferenceImpl endpoint, ClientExchangeConnection connection) throws Exception {
			connection.addClientEndpoint(endpoint);
			return createInternalEvent(endpoint.address);
		}
	}
	
	private class ClientRemoveEndpointRequestListener extends InternalRequestListener<EndpointReferenceImpl, ClientExchangeConnection> {
		
		@Override
		InternalEvent onRequest(FabricAddress source, EndpointReferenceImpl endpoint, ClientExchangeConnection connection) throws Exception {
			connection.removeClientEndpoint(endpoint, true);
			return EmptyEvent.defaultInstance;
		}
	}
	
	private class AddComponentEventListener extends InternalEventListenerWithAck<ReAddComponentData, ExchangeConnection> {
		
		@Override
		void onEvent(FabricAddress source, ReAddComponentData data, ExchangeConnection connection) throws Exception {
			if (matchesClusterEventScope(data.reference)) {
				FabricNode node = getFabricNode(data.reference.getAddress());
				if (node != null) {
					data.reference.bind(RuntimeExchange.this);
					node.addEndpoint(data.reference);
					doAddConsumers(data.reference, data.directConsumers, node);
					doAddConsumers(data.reference, data.asyncConsumers, node);
					doAddConsumers(data.reference, data.requestConsumers, node);
					doAddConsumers(data.reference, data.receivers, node);
					setLastAccessTimestamp(data.reference);
					notifyOnUpdate(10, data, data.reference.componentAddress, false, 
							data.reference, UpdateType.ADD);
				}
			}
		}
		
		private <T extends EndpointReferenceImpl> void doAddConsumers(ComponentReferenceImpl component, Map<String, T> consumers, FabricNode node) throws Exception {
			if (consumers != null) {
				for (T consumer: consumers.values()) {
					if (consumer instanceof NetworkExchangeConsumer) {
						addNetworkConsumer((NetworkExchangeConsumer)consumer);	
					}
					consumer.bind(RuntimeExchange.this);
					node.addEndpoint(consumer);
				}
			}
		}
		
	}
	
	private void notifyOnAddEndpoint(EndpointReferenceImpl endpoint) {
		notifyOnUpdate(8, endpoint, UpdateType.ADD);
	}
	
	private void notifyOnRemoveEndpoint(EndpointReferenceImpl endpoint) {
		notifyOnUpdate(9, endpoint, UpdateType.REMOVE);
	}
	
	private void notifyOnRemoveEndpoint(EndpointReferenceImpl endpoint, FabricAddress componentAddress) {
		notifyOnUpdate(9, endpoint, UpdateType.REMOVE);
	}
	
	private void setTimestamp(AbstractFabricComponent component) {
		component.setTimestamp();
		if (component.getOwnerName() != null) {
			setLastAccessTimestamp(ComponentReferenceImpl.getComponentModel(component), component.getType(), 
					component.getOwnerName(), component.timestamp);
		}
	}
	
	private void setLastAccessTimestamp(ComponentReferenceImpl component) {
		if (component.getOwnerName() != null) {
			setLastAccessTimestamp(component.getModel(), ModeratorUtils.extractComponentNameType(component.getName()), 
					component.getOwnerName(), component.getTimestamp());
		}
	}

	private void setLastAccessTimestamp(ComponentModel model, String type, String ownerName, long timestamp) {
		if (isRemoteClient(model, type)) {
			context.securityManagerImpl.setLastAccessTimestamp(ownerName, timestamp);
		}
	}

	void setLastFailedAttemptTimestamp(ComponentModel model, String type, String ownerName, SecurityManagerException exception) {
		if (isRemoteClient(model, type)) {
			context.securityManagerImpl.setLastFailedAttemptTimestamp(ownerName, System.currentTimeMillis());
			raiseSystemException(exception, EventScope.GLOBAL);	
		}
	}

	private boolean isRemoteClient(ComponentModel model, String type) {
		return model == ComponentModel.REMOTE_CLIENT || model == ComponentModel.LOCAL_CLIENT && (
				type.equals("Client_HTTP") || 
				type.equals("Client_HTTPS") || 
				type.equals("Client_REST") ||
				type.equals("Client_XMPP")); 
	}
	
	//
	//	Data Constraints
	//
	
	@Override
	protected ExchangeDataConstraintStore createDataConstraintStore() {
		return new RuntimeDataConstraintStore(this);
	}
	
	void loadDataConstraints() throws Exception {
		new DataConstraintPersistentStore((RuntimeDataConstraintStore)globalDataConstraintStore);
		((RuntimeDataConstraintStore)globalDataConstraintStore).load();
	}

	@Override
	EntityReferenceImpl addDataConstraint(DataConstraintReferenceCreator creator) throws Exception {
		return (EntityReferenceImpl) sysplexSynchronizer.invoke(ADD_DATA_CONSTRAINT_METHOD, creator);
	}
	
	private EntityReferenceImpl doAddDataConstraint(DataConstraintReferenceCreator refFactory) throws EventDispatcherException, ExchangeException {
		EntityReferenceImpl ref = refFactory.create();
		addDataConstraintReference(ref);
		notifyOnUpdate(18, ref, UpdateType.ADD);
		return ref;
	}
	
	@Override
	void removeDataConstraint(String name, ExchangeRole role) {
		removeDataConstraint(name, role, null);
	}
	
	private void removeDataConstraint(String name, ExchangeRole role, FabricAddress componentAddress) {
		sysplexSynchronizer.invokeWithoutException(REMOVE_DATA_CONSTRAINT_METHOD, name, role, componentAddress);
	}
	
	private void doRemoveDataConstraint(String name, ExchangeRole role, FabricAddress componentAddress) {
		EntityReferenceImpl ref = removeDataConstraintReference(name, role);
		if (ref != null) {
			removeDataConstraintFromStore(name, role);
			notifyOnUpdate(19, ref, componentAddress, UpdateType.REMOVE, 
					ref.eventScope != EventScope.OBSERVABLE);
		}
	}
	
	@Override
	void changeDataConstraint(AbstractFabricDataConstraint.Updater updater, boolean notifyNode) throws Exception {
		changeDataConstraint(updater, null);
	}
	
	private void changeDataConstraint(AbstractFabricDataConstraint.Updater updater, FabricAddress componentAddress) throws Exception {
		sysplexSynchronizer.invoke(CHANGE_DATA_CONSTRAINT_METHOD, updater, componentAddress, true);
	}
	
	private void doChangeDataConstraint(AbstractFabricDataConstraint.Updater updater, FabricAddress componentAddress, boolean local) throws Exception {
		if (updateDataConstraintInStore(updater)) {
			notifyOnUpdate(20, updater, componentAddress, local, 
					updater.name, updater.exchangeRole, UpdateType.CHANGE);
		}
	}
	
	private void synchronizeDataConstraintsInSysplex(Map<String, DomainConstraintReferenceImpl> nodeDomainConstraints, Map<String, RangeConstraintReferenceImpl> nodeRangeConstraints, boolean remove) {
		logDebug("Data Constraints synchronization...");
		// Remove constraints from node which do not need to be added to Fabric
		if (!remove) {
			Utils.removeAll(nodeDomainConstraints, globalDomainConstraints);
			Utils.removeAll(nodeRangeConstraints, globalRangeConstraints);
		}
		globalDataConstraintStore.synchronizeInSysplex(nodeDomainConstraints, nodeRangeConstraints);
		globalDomainConstraints.putAll(nodeDomainConstraints);
		globalRangeConstraints.putAll(nodeRangeConstraints);
		logInfo("Data Constraints synchronized.");
	}
	
}
