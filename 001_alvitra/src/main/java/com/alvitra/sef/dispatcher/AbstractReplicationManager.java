/*
 * Shared base for a dataspace's replication manager. It tracks the replication sources and targets
 * attached to the dataspace's collections, publishes their references to the context exchange, and
 * carries replication traffic between dataspaces over the fabric. open must run first: it creates
 * the manager session, registers the management request consumer and starts a hidden listener on
 * moderator advisories. onUpdate turns those advisories into re-attaching, disconnecting or
 * detaching replicas as nodes and consumers come and go. Requests and data batches travel as
 * opaque events to named system consumers, or as a direct in-process call when the target
 * dataspace is on this node and a session is present. Work without a caller session runs in the
 * single manager session under managerSessionLook.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.Trace;
import com.alvitra.cli.tlp.FabricConnection;
import com.alvitra.ds.AbstractDataspace;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.DataspaceStoreManager;
import com.alvitra.ds.replication.ReplicaInfo;
import com.alvitra.ds.replication.ReplicaState;
import com.alvitra.ds.replication.ReplicationDataBatch;
import com.alvitra.ds.replication.ReplicationEntityName;
import com.alvitra.ds.replication.ReplicationErrorCode;
import com.alvitra.ds.replication.ReplicationException;
import com.alvitra.ds.replication.ReplicationManager;
import com.alvitra.ds.replication.ReplicationMetaSchema;
import com.alvitra.ds.replication.ReplicationRequest;
import com.alvitra.ds.replication.ReplicationResponse;
import com.alvitra.ds.replication.ReplicationSource;
import com.alvitra.ds.replication.ReplicationTarget;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.session.Session;
import com.alvitra.lib.numalloc.LongNumberAllocatorSimple;
import com.alvitra.lib.utils.Utils;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.event.OpaqueDatagramFactory;
import com.alvitra.sdo.event.OpaqueEvent;
import com.alvitra.sdo.excp.FabricEventException;
import com.alvitra.sef.FabricEventDispatcherException;
import com.alvitra.sef.FabricEventListener;
import com.alvitra.sef.FabricEventSourceException;
import com.alvitra.sef.FabricRequestListener;
import com.alvitra.sef.FabricUnboundEventException;
import com.alvitra.sef.dataspace.DataspaceComponent;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.moderator.FabricModeratorAdvisory;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.sef.moderator.Moderator;
import com.alvitra.sef.moderator.ModeratorAdvisoryType;
import com.alvitra.sef.moderator.ModeratorUtils;
import com.alvitra.sef.moderator.ReplicationSourceReference;
import com.alvitra.sef.moderator.ReplicationTargetReference;
import com.alvitra.sef.moderator.RequestConsumerReference;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;

/**
 * The instance itself is passed as the request listener when open registers the management
 * consumer, so management events addressed to this dataspace arrive through it.
 */
public abstract class AbstractReplicationManager implements FabricRequestListener
{

	/**
	 * Event id stamped on every management request event before it is sent or handed to a local
	 * manager.
	 */
	protected static final String REPLICATION_MANAGEMENT_EVENT_ID = "e.replication.management.request";
	
	/**
	 * System name of request consumer for replication management requests.
	 */
	protected static final String REPLICATION_MANAGER_REQUESTS_LISTENER = "sys$ReplicationManagerListener";
	/**
	 * Prefix of each target's request consumer name; the full name is this prefix followed by the
	 * target name, and onUpdate strips it back off to recover the replica name.
	 */
	protected static final String REPLICA_LISTENER = "sys$ReplicaListener";
	protected static final String  MODERATOR_ADVISORY_LISTENER        = "sys$ModeratorAdvisoryListener";
	
	
	/**
	 * A dataspace owning this manager.
	 */
	protected AbstractDataspace dataspace;
	
	/**
	 * A local session is using by replication manager. Only one tread can use this session in each moment.
	 * Use special wrapper {@link #executeInManagerOrRequestSession(Session, Function)}
	 */
	protected Session managerSession;
	/**
	 * Guards managerSession: open and close2 hold it while setting the field, and
	 * executeInManagerOrRequestSession holds it for the whole action plus commit.
	 */
	protected final ReentrantLock managerSessionLook = new ReentrantLock();
	
	/**
	 * Sources attached to collections.
	 */
	protected Set<ReplicationSource> sources;
	
	/**
	 * Targets attached to collections.
	 */
	protected Set<ReplicationTarget> targets;
		
	
	/**
	 * Supplies the identity number that registerTarget assigns to each target.
	 */
	protected LongNumberAllocatorSimple targetCounter;
	
	protected AbstractReplicationManager(AbstractDataspace dataspace) {
		// Synchronized sets, because advisories are handled on the async consumer's thread while
		// sources and targets are added and removed elsewhere.
		sources = Collections.synchronizedSet(new HashSet<ReplicationSource>());
		targets = Collections.synchronizedSet(new HashSet<ReplicationTarget>());
		targetCounter = new LongNumberAllocatorSimple();
		this.dataspace = dataspace;
	}

	
	protected void open(Session dataspaceSession)
	{
		try
		{
			managerSessionLook.lock();
			try {
				// Created under the lock so the assignment pairs with the locked reads in
				// executeInManagerOrRequestSession and the locked close in close2.
				managerSession = dataspace.createSession();
			} finally {
				managerSessionLook.unlock();
			}
			
			// The consumer name must match what sendReplicationManagementRequestInternal looks up
			// on the target node and what onUpdate matches in advisory entities.
			dataspace.dispatcher.createSystemRequestConsumer(REPLICATION_MANAGER_REQUESTS_LISTENER, this, EventScope.INHERITED);
			
			FabricEventListener advisoryListener = new FabricEventListener() {
				@Override
                public void onEvent(ImmutableEventDatagram evt) throws FabricEventException {
					onUpdate( ((FabricModeratorAdvisory)evt) );
				} };
				
			// Filter admits exactly the five advisory types that onUpdate branches on; start()
			// begins delivery, so advisories flow as soon as open returns.
			dataspace.dispatcher.createHiddenEventAsyncConsumer(MODERATOR_ADVISORY_LISTENER, advisoryListener, 
					"advisory.fabric.Moderator",
					"type='" + ModeratorAdvisoryType.NODE_CONNECTED.name() + "' or " +
					"type='" + ModeratorAdvisoryType.REQUEST_CONSUMER_ADDED.name() + "' or " +
					"type='" + ModeratorAdvisoryType.REQUEST_CONSUMER_REMOVED.name() + "' or " +
					"type = '" + ModeratorAdvisoryType.NODE_DISCONNECTED.name() + "' or " +
					"type = '" + ModeratorAdvisoryType.NODE_DISCONNECTED_FORCIBLY.name() + "'").start();
			
			
		} catch (FabricEventDispatcherException e) {
			// Dispatcher failures while registering either consumer surface as a
			// DataspaceException. By then the manager session has already been created.
			throw new DataspaceException(e, "Opening of ReplicationManager failed.", "00000", 458);
		}
	}
	
	
	protected void close(Session dataspaceSession)
	{
		// With no dispatcher, both drops are skipped and nothing else is released here; the
		// manager session is closed separately in close2.
		if (dataspace.dispatcher != null) 
		{
			dataspace.dispatcher.dropSystemConsumer(MODERATOR_ADVISORY_LISTENER);
			dataspace.dispatcher.dropSystemConsumer(REPLICATION_MANAGER_REQUESTS_LISTENER);
		}
	}

	public void close2(Session session) {
		
		// Marks every source-replica row recorded for this node and dataspace as INACTIVE, using
		// names from the runtime context and the dataspace.
		Result result = session.executeDirectStatement("update RDS.SOURCE_REPLICAS set STATE = 'INACTIVE' where " + " REPLICA_NODE = '" + dataspace.context.getName()+
											  		  "' and REPLICA_DATASPACE_NAME = '" +dataspace.getName()+"'");
		// A failed update is only logged, so the manager session below is still closed.
		if (result.isError())
			Trace.logError(this, "Unable to reset replicas state. " + (result.getException() != null ? Utils.formatExceptionWithUnrepeatedCauses(result.getException()) : ""));
		
		
		managerSessionLook.lock();
		try {
			if (managerSession != null)
			{
				managerSession.close();
				// Cleared under the lock so a second close2 finds null and skips the close.
				managerSession = null;
			}
		} finally {
			managerSessionLook.unlock();
		}
	}
	
	
	
	/**
	 * Targets react to advisories about their source node or source manager consumer, while
	 * sources react to removed replica consumers and disconnected nodes; every advisory is offered
	 * to both passes.
	 */
	private void onUpdate(FabricModeratorAdvisory advisory) {
		for(ReplicationTarget target : targets)
		{
			// A target in INACTIVE or FAILURE state only listens for its source coming back: the
			// source node connecting, or the source dataspace's management consumer being added.
			if (target.getState() == ReplicaState.INACTIVE || target.getState() == ReplicaState.FAILURE)
			{
				if (advisory.getType() == ModeratorAdvisoryType.NODE_CONNECTED)
				{
					if (target.getSourceEntityName().getNodeName().equals(advisory.getEntity()))
						target.attachToSourceMonitor();
				}
				else if (advisory.getType() == ModeratorAdvisoryType.REQUEST_CONSUMER_ADDED)
				{
					if ( advisory.getEntity().startsWith(target.getSourceEntityName().getNodeName() + "://" + target.getSourceEntityName().getDataspaceType() + "." + target.getSourceEntityName().getDataspaceName()) && 
							advisory.getEntity().endsWith(REPLICATION_MANAGER_REQUESTS_LISTENER) )
						target.attachToSourceMonitor();
				}
			}
			else if (target.getState() == ReplicaState.INACTIVE || target.getState() == ReplicaState.FAILURE || target.getState() == ReplicaState.STOPPED)
			{
				//Ignore everything until target is started/attached again.
			}
			else if (advisory.getType() == ModeratorAdvisoryType.NODE_DISCONNECTED || advisory.getType() == ModeratorAdvisoryType.NODE_DISCONNECTED_FORCIBLY)
			{
				// Reached by targets in any state other than INACTIVE, FAILURE or STOPPED, since
				// STOPPED falls into the empty branch above.
				if (target.getSourceEntityName().getNodeName().equals(advisory.getEntity()))
					target.sourceDisconnected("Source node disconnected.");
			}
			else if (advisory.getType() == ModeratorAdvisoryType.REQUEST_CONSUMER_REMOVED )
			{
				// The same prefix and suffix match as for the added case, but here it means the
				// source dataspace's manager went away while the node stayed up.
				if (advisory.getEntity().startsWith(target.getSourceEntityName().getNodeName() + "://" + target.getSourceEntityName().getDataspaceType() + "." + target.getSourceEntityName().getDataspaceName()) && 
						advisory.getEntity().endsWith(REPLICATION_MANAGER_REQUESTS_LISTENER) )
					target.sourceDisconnected("Source dataspace went down.");
			}
		}

		
		// Target replica disconnected
		if (advisory.getType() == ModeratorAdvisoryType.REQUEST_CONSUMER_REMOVED && advisory.getEntity().contains(REPLICA_LISTENER))
		{
			String str = advisory.getEntity();
			int pos = str.indexOf("://");
			String replicaNode = str.substring(0, pos); str = str.substring(pos+3);
			pos = str.indexOf(".");
			String replicaDataspaceType = str.substring(0, pos); str = str.substring(pos+1);
			pos = str.indexOf(":");
			String replicaDataspace = str.substring(0, pos); str = str.substring(pos+1);
			// Drops the REPLICA_LISTENER prefix, so the example above gives replica name "Orders".
			String replicaName = str.substring(REPLICA_LISTENER.length());
			
			// Every source is asked to detach the replica if attached; the advisory time is passed
			// along as a long in milliseconds.
			for(ReplicationSource source : sources)
				source.detachReplicaIfAttached(new ReplicationEntityName(replicaNode, replicaDataspaceType, replicaDataspace, replicaName, null), null, false, advisory.getTimestamp().getTime());
		}
		else if (advisory.getType() == ModeratorAdvisoryType.REQUEST_CONSUMER_REMOVED && advisory.getEntity().contains(REPLICATION_MANAGER_REQUESTS_LISTENER))
		{
			// Same parsing as above, but the management consumer going away means the whole
			// replica dataspace is gone, so no replica name is taken.
			String str = advisory.getEntity();
			int pos = str.indexOf("://");
			String replicaNode = str.substring(0, pos); str = str.substring(pos+3);
			pos = str.indexOf(".");
			String replicaDataspaceType = str.substring(0, pos); str = str.substring(pos+1);
			pos = str.indexOf(":");
			String replicaDataspace = str.substring(0, pos); str = str.substring(pos+1);
			
			for(ReplicationSource source : sources)
				source.detachAllReplicasFromDataspace(replicaNode, replicaDataspaceType, replicaDataspace, false, advisory.getTimestamp().getTime());
		}
		
		// All targets from node are disconnected on source.
		if (advisory.getType() == ModeratorAdvisoryType.NODE_DISCONNECTED || advisory.getType() == ModeratorAdvisoryType.NODE_DISCONNECTED_FORCIBLY)
		{
			for(ReplicationSource source : sources)
			{
				// Null type and dataspace name widen the detach to every replica dataspace on the
				// disconnected node.
				source.detachAllReplicasFromDataspace(advisory.getEntity(), null, null, false, advisory.getTimestamp().getTime());
			}
		}
	}
	
	
	protected ReplicationResponse sendReplicationManagementRequest(ReplicationRequest request, ReplicationEntityName targetEntity, long timeOut) throws ReplicationException
	{
		// Instance form: sends through this dataspace's dispatcher, with no fabric connection.
		return sendReplicationManagementRequest(dataspace, null, request, targetEntity, timeOut);
	}
	
	protected static ReplicationResponse sendReplicationManagementRequest(AbstractDataspace dataspace, FabricConnection fabricConnection, ReplicationRequest request, ReplicationEntityName targetEntity, long timeOut) throws ReplicationException
	{
		// Two attempts in total: one first try and at most one retry.
		return sendReplicationManagementRequestInternal(dataspace, fabricConnection, request, targetEntity, timeOut, 2);
	}
	
	
	protected static ReplicationResponse sendReplicationManagementRequestInternal(AbstractDataspace dataspace, FabricConnection fabricConnection, ReplicationRequest request, ReplicationEntityName targetEntity, long timeOut, int attempts) throws ReplicationException
	{
		// Decremented before trying, so 2 becomes 1 on the first call and 0 on the retry; retries
		// happen only while the result is still nonzero.
		attempts--;
		
		try {
			// A fabric connection, used by the global path where dataspace is null, takes
			// precedence over the dataspace's moderator.
			Moderator moderator = fabricConnection != null ? fabricConnection.getModerator() : dataspace.getModerator();
			// A null node name addresses this process's own fabric node.
			FabricNodeReference fabricNode = targetEntity.getNodeName() == null ? moderator.getFabricNode() : moderator.lookupFabricNode(targetEntity.getNodeName());
			
			// Management consumers are addressed by dataspace type, name and the fixed listener
			// name, as registered by open on the target side.
			String targetListenerName = ModeratorUtils.makeConsumerFullName(targetEntity.getDataspaceType(), targetEntity.getDataspaceName(), REPLICATION_MANAGER_REQUESTS_LISTENER);
			RequestConsumerReference targetListener = fabricNode != null ? fabricNode.lookupRequestConsumer(targetListenerName) : null;
			
			if (targetListener != null)
			{
				OpaqueEvent event = (OpaqueEvent)OpaqueDatagramFactory.getInstance().newEventInstance(OpaqueEvent.class.getSimpleName());
				FabricEventSourceFactoryImpl.setEventId(event, REPLICATION_MANAGEMENT_EVENT_ID);
				event.setData(request);

				ImmutableEventDatagram responseEvent;
				
				// Local execution needs the target node to equal this runtime's name, a session on
				// the request and a dataspace. A null node name therefore never runs locally even
				// though it resolves to the local node.
				boolean executeLocal = 
						DataspaceStoreManager.getRuntimeContext().getName().equals(targetEntity.getNodeName()) && // The request is to local node
						request.getSession() != null &&
						dataspace != null;
				DataspaceComponent targetDataspaceComponent;
				ReplicationManager targetReplicationManager;
				
				// The direct onRequest call keeps the request's session, so the target manager
				// works in the caller's session instead of going through the dispatcher.
				if (executeLocal && 
					(targetDataspaceComponent = dataspace.getStore().lookup(targetEntity.getDataspaceName())) instanceof AbstractDataspace &&
					(targetReplicationManager = ((AbstractDataspace)targetDataspaceComponent).getReplicationManager()) != null)
					responseEvent = targetReplicationManager.onRequest(event);
				else
				{
					// The session is cleared before the event is raised so it does not travel with
					// the request.
					request.setSession(null);
					responseEvent = 
						fabricConnection != null ?
							((AbstractFabricConnection) fabricConnection).raiseSystemRequest(targetListener, event, timeOut) :
							dataspace.dispatcher.raiseSystemRequest(targetListener, event, timeOut);
					
				}			

				// Thrown inside the try, so the catch-all below rethrows it unchanged as a
				// ReplicationException without retrying.
				if (responseEvent == null)
					throw new ReplicationException(ReplicationErrorCode.PROCESSING_IN_REPLICATION_MANAGER_FAILED, "Unable to process replication manager request. Null response returned.");
				
				OpaqueEvent opaqueEvent = (OpaqueEvent)responseEvent;
				// The reply carries the ReplicationResponse as the opaque event's data.
				ReplicationResponse response = (ReplicationResponse)opaqueEvent.getData();
				return response;
			}
			else
			{
				String error = 
						"Replication manager for '" + targetEntity + "' is not reachable. " +
						(fabricNode == null ?
							("Node '"+targetEntity.getNodeName()+"' not reachable.") :
							("Consumer '" +targetListenerName+ "' in node '"+targetEntity.getNodeName()+"' not found."));
				// An unknown node or missing consumer is retried once. The second miss throws
				// REPLICATION_MANAGER_NOT_REACHABLE, which the catch-all passes through unchanged.
				if (attempts == 0)
					throw new ReplicationException(ReplicationErrorCode.REPLICATION_MANAGER_NOT_REACHABLE, error);
				else
				{
					trace(ReplicationManager.class, dataspace, Trace.Level.DEBUG, error + " Retry request one more time.");
					// Recursion with the decremented count; the lookup is repeated from the
					// moderator, so a consumer registered in the meantime is found.
					return sendReplicationManagementRequestInternal(dataspace, fabricConnection, request, targetEntity, timeOut, attempts);
				}
			}
		} catch (FabricEventSourceException e) {
			// Send failures from the event source and unbound events share the retry-once rule;
			// only the last failure becomes REPLICATION_MANAGER_NOT_REACHABLE.
			trace(ReplicationManager.class, dataspace, Trace.Level.DEBUG, "Exception sending management request: {}", Utils.formatExceptionWithUnrepeatedCauses(e));
			if (attempts == 0)
				throw new ReplicationException(ReplicationErrorCode.REPLICATION_MANAGER_NOT_REACHABLE, "Replication manager for '" + targetEntity + "' is not reachable.", e);
			else
			{
				trace(ReplicationManager.class, dataspace, Trace.Level.DEBUG, "Retry request one more time.");
				return sendReplicationManagementRequestInternal(dataspace, fabricConnection, request, targetEntity, timeOut, attempts);
			}
		} catch (FabricUnboundEventException e) {
			trace(ReplicationManager.class, dataspace, Trace.Level.DEBUG, "Exception sending management request: {}", Utils.formatExceptionWithUnrepeatedCauses(e));
			if (attempts == 0)
				throw new ReplicationException(ReplicationErrorCode.REPLICATION_MANAGER_NOT_REACHABLE, "Replication manager for '" + targetEntity + "' is not reachable.", e);
			else
			{
				trace(ReplicationManager.class, dataspace, Trace.Level.DEBUG, "Retry request one more time.");
				return sendReplicationManagementRequestInternal(dataspace, fabricConnection, request, targetEntity, timeOut, attempts);
			}
		} catch (Exception e) {
			trace(ReplicationManager.class, dataspace, Trace.Level.DEBUG, "Exception sending management request: {}", Utils.formatExceptionWithUnrepeatedCauses(e));
			// Any other exception is not retried: ReplicationExceptions pass through and
			// everything else becomes PROCESSING_IN_REPLICATION_MANAGER_FAILED.
			if (e instanceof ReplicationException)
				throw (ReplicationException)e;
			throw new ReplicationException(ReplicationErrorCode.PROCESSING_IN_REPLICATION_MANAGER_FAILED, "Unable to process replication management request.", e);
		}
	}

	
	protected static ReplicationResponse sendReplicationManagementRequestGlobal(ReplicationRequest request, ReplicationEntityName targetEntity, long timeOut) throws ReplicationException
	{
		// Needs no dataspace: the runtime's fabric connection supplies the moderator and the
		// transport, and tracing prints "unknown" for the dataspace.
		return sendReplicationManagementRequest(null, DataspaceStoreManager.getRuntimeContext().getFabricConnection(), request, targetEntity, timeOut);
	}


	protected RequestConsumerReference lookupReplicaConsumer(String replicaNode, String replicaDataspaceType, String replicaDataspace, String replicaCollection) 
	{
		FabricNodeReference fabricNode = dataspace.getModerator().lookupFabricNode(replicaNode);
		String fullVirtualListenerName = ModeratorUtils.makeConsumerFullName(replicaDataspaceType, replicaDataspace, REPLICA_LISTENER + replicaCollection);
		// Null when the node is unknown to the moderator or no replica consumer with that
		// collection suffix is registered there.
		RequestConsumerReference ref = fabricNode != null ? fabricNode.lookupRequestConsumer(fullVirtualListenerName) : null;
		return ref;
	}


	protected ReplicationResponse sendReplicationDataWithAck(ReplicationEntityName targetEntity, RequestConsumerReference requestConsumer, ReplicationDataBatch batch, ReplicationEntityName definingEntity, long timeout) throws ReplicationException
	{
		try 
		{
			// Thrown inside the try, so the catch-all below rewraps it with
			// REPLICATION_PROCESSING_ON_TARGET_FAILED as its code.
			if(requestConsumer == null)
				throw new ReplicationException(ReplicationErrorCode.REPLICA_IS_DETACHED, "Specified replica '"+targetEntity+"' is not reachable.");
			else
			{
				OpaqueEvent event = (OpaqueEvent)OpaqueDatagramFactory.getInstance().newEventInstance(OpaqueEvent.class.getSimpleName());
				// Data events get a per-entity id built from the defining entity, unlike
				// management requests, which share one fixed id.
				FabricEventSourceFactoryImpl.setEventId(event, getReplicationEventId(definingEntity));
				event.setData(batch);
				
				ImmutableEventDatagram responseEvent;
				boolean executeLocal = 
						DataspaceStoreManager.getRuntimeContext().getName().equals(targetEntity.getNodeName()) ;
				DataspaceComponent targetDataspaceComponent;
				ReplicationManager targetReplicationManager;
				FabricRequestListener targetConsumer;

				
				// Local delivery needs the target on this node, a session on the batch, and a
				// registered target listener in the local target dataspace. Then the
				// ReplicationTarget's onRequest is called directly with the batch session intact.
				if (executeLocal && batch.getSession() != null &&
					(targetDataspaceComponent = dataspace.getStore().lookup(targetEntity.getDataspaceName())) instanceof AbstractDataspace &&
					(targetReplicationManager = ((AbstractDataspace)targetDataspaceComponent).getReplicationManager()) != null &&
					(targetConsumer = targetReplicationManager.getTargetRequestListener(targetEntity)) != null)
				{
					
					responseEvent = targetConsumer.onRequest(event);
				}
				else
				{
					// Remote delivery: detach the session from the batch before sending
					batch.setSession(null);
					responseEvent = dataspace.dispatcher.raiseSystemRequest(requestConsumer, event, timeout);
				}
				if (responseEvent == null)
					throw new ReplicationException(ReplicationErrorCode.REPLICATION_PROCESSING_ON_TARGET_FAILED, "Unable to process replication data on target. Null response returned.");
				
				OpaqueEvent opaqueEvent = (OpaqueEvent)responseEvent;
				ReplicationResponse response = (ReplicationResponse)opaqueEvent.getData();
				return response;
			}
		} catch (FabricEventSourceException e) {
			trace(Trace.Level.DEBUG, "Exception sending replication data: ", dataspace.getDataspaceType(), dataspace.getName(), Utils.formatExceptionWithUnrepeatedCauses(e));
			// Send and unbound-event failures map to REPLICA_CONSUMER_NOT_FOUND with no retry; any
			// other failure maps to REPLICATION_PROCESSING_ON_TARGET_FAILED.
			throw new ReplicationException(ReplicationErrorCode.REPLICA_CONSUMER_NOT_FOUND, "Unable to send replication request to target.", e);
		} catch (FabricUnboundEventException e) {
			trace(Trace.Level.DEBUG, "Exception sending replication data: ", dataspace.getDataspaceType(), dataspace.getName(), Utils.formatExceptionWithUnrepeatedCauses(e));
			throw new ReplicationException(ReplicationErrorCode.REPLICA_CONSUMER_NOT_FOUND, "Unable to send replication request to target.", e);
		} catch (Exception e) {
			trace(Trace.Level.DEBUG, "Exception sending replication data: ", dataspace.getDataspaceType(), dataspace.getName(), Utils.formatExceptionWithUnrepeatedCauses(e));
			throw new ReplicationException(ReplicationErrorCode.REPLICATION_PROCESSING_ON_TARGET_FAILED, "Unable to process replication data on target.", e);
			
		}
	}
	
	/**
	 * Returns the first registered target matched by equalsNoCollection, or null when none
	 * matches, which sends data delivery down the remote path.
	 */
	protected FabricRequestListener getTargetRequestListener(ReplicationEntityName targetReplica) {
		for(ReplicationTarget target : targets)
			if (target.getTargetEntityName().equalsNoCollection(targetReplica))
				return target;
		return null;
	}

	
	private static String getReplicationEventId(ReplicationEntityName entityName)
	{
		// Joins node, dataspace type, dataspace name and source or replica name with dots, e.g.
		// n1, mem, ds1, Orders give "e.replication.n1.mem.ds1.Orders".
		return "e.replication." + entityName.getNodeName() + "." + entityName.getDataspaceType()+"."+entityName.getDataspaceName() + "." + entityName.getSourceOrReplicaName();
	}
	
	protected void registerTarget(ReplicationTarget replicationTarget) {
		try {
			// The number is drawn before the consumer is created but set on the target only after
			// creation succeeds, so a failed registration leaves the target without it.
			long identity = targetCounter.getNumber();
			String name = REPLICA_LISTENER + replicationTarget.getName();

			// The name REPLICA_LISTENER plus target name is the one unregisterTarget drops and
			// onUpdate parses from removal advisories.
			dataspace.dispatcher.createSystemRequestConsumer(name, replicationTarget, EventScope.INHERITED, false);
			
			replicationTarget.setIdentity(identity);
		} catch (FabricEventDispatcherException e) {
			trace(Trace.Level.ERROR, "Failed register target {}.", replicationTarget);
			Trace.logException(this, e, true);
			throw new DataspaceException(e);
		}
		
	}
	
	
	protected void addTarget(ReplicationTarget replicationTarget) {
		targets.add(replicationTarget);
	}
	
	
	protected ReplicationTargetReference addTargetReference(ReplicationTarget replicationTarget) 
	{
		// Snapshots the target's names, scope, flags, state, meta schema and collection into a
		// reference; later state changes reach it only through updateTargetState.
		ReplicationTargetReferenceImpl ref =  new ReplicationTargetReferenceImpl(
				replicationTarget.getComponentAddress(), 
				replicationTarget.getTargetEntityName().getFullName(), 
				replicationTarget.getEventScope(),
				replicationTarget.getSourceEntityName().getFullName(),
				replicationTarget.isNew(), replicationTarget.isWithMaterialization(), replicationTarget.getState(), replicationTarget.isSuspended(),
				replicationTarget.getMetaSchema(), replicationTarget.getTargetCollectionName());
		
		
		// Publishing to the context exchange makes the target visible beyond this manager;
		// removeTarget withdraws the same reference.
		dataspace.context.exchange.addReplicationTarget(ref);
		return ref;
	}


	
	protected void removeTarget(ReplicationTarget replicationTarget)
	{
		targets.remove(replicationTarget);
		// A target that was never published has no reference, so only the local set is changed.
		if (replicationTarget.getReference() != null)
			dataspace.context.exchange.removeReplicationTarget( ((ReplicationTargetReferenceImpl)replicationTarget.getReference()));
	}
	
	
	protected void updateTargetState(ReplicationTarget replicationTarget, ReplicaState state, boolean isSuspended, Boolean synchronous, ReplicationMetaSchema metaSchema)
	{
		// Mutates the published reference in place and then announces the change; a target without
		// a reference is left untouched.
		ReplicationTargetReferenceImpl refImpl = ((ReplicationTargetReferenceImpl)replicationTarget.getReference());
		if (refImpl != null)
		{
			refImpl.state = state;
			refImpl.isSuspended = isSuspended;
			refImpl.sync = synchronous;
			refImpl.metaSchema = metaSchema;
			
			dataspace.context.exchange.changeReplicationTarget(refImpl); 
		}
	}
	
	
	protected void addSource(ReplicationSource replicationSource)
	{
		sources.add(replicationSource);
	}
	
	
	protected ReplicationSourceReference addSourceReference(ReplicationSource replicationSource) 
	{
		// The replica list is read through executeInManagerOrRequestSession with no caller
		// session, so it runs in the manager session under its lock and is committed afterwards.
		ReplicationSourceReferenceImpl refImpl =  new ReplicationSourceReferenceImpl(
				replicationSource.getComponentAddress(),
				replicationSource.getReplicationEntityName().getFullName(),
				replicationSource.getEventScope(),
				replicationSource.isEnabled(),
				replicationSource.getReplicationSourceSettings().sync,
				replicationSource.getReplicationSourceSettings().rollbackOnFailure,
				
				replicationSource.getReplicationQueueSettings().batchSize,
				replicationSource.getReplicationQueueSettings().batchInterval,
				replicationSource.getCollection().getCollectionName(),
				executeInManagerOrRequestSession((Session)null, (session) ->
				{
					return replicationSource.listReplicas(session);
				} ));
		
		dataspace.context.exchange.addReplicationSource(refImpl);
		return refImpl;
	}
	
	
	protected void removeSource(ReplicationSource replicationSource)
	{
		sources.remove(replicationSource);
		// As with targets, only a published source has its reference withdrawn.
		if (replicationSource.getReference() != null)
			dataspace.context.exchange.removeReplicationSource((ReplicationSourceReferenceImpl)replicationSource.getReference());
	}
	
	
	protected void updateSourceReference(ReplicationSource replicationSource)
	{
		ReplicationSourceReferenceImpl refImpl = (ReplicationSourceReferenceImpl)replicationSource.getReference();
		if (refImpl != null)
		{
			// Only the enabled flag is refreshed here; replica lists go through
			// updateSourceReplicas.
			refImpl.setEnabled(replicationSource.isEnabled());
			dataspace.context.exchange.changeReplicationSource(refImpl);
		}
	}
	
	
	protected void updateSourceReplicas(ReplicationSource replicationSource, List<ReplicaInfo> replicas)
	{
		ReplicationSourceReferenceImpl refImpl = (ReplicationSourceReferenceImpl)replicationSource.getReference();
		if (refImpl != null)
		{
			// Replaces the reference's replica list and republishes; nothing happens for an
			// unpublished source.
			refImpl.setReplicas(replicas);
			dataspace.context.exchange.changeReplicationSource(refImpl);
		}
	}
	
	
	protected void unregisterTarget(ReplicationTarget replicationTarget) {
		// Skipped when the dispatcher is null, matching close.
		if (dataspace.dispatcher != null)
			dataspace.dispatcher.dropSystemConsumer(REPLICA_LISTENER + replicationTarget.getName());
	}
	
	
	public <T> T executeInManagerOrRequestSession(Session session, Function<Session, T> action)
	{
		// A caller session is used as is, with no locking and no commit here; committing it is
		// left to the caller.
		if (session != null)
		{
			return executeWithPush(session, action);
		}
		else
		{
			try {
				// Normally waits up to ten minutes for the session, but with five or more threads
				// already queued it waits only 20 seconds, so a backlog fails fast.
				int timeout = 10 * 60;
				if (this.managerSessionLook.getQueueLength() >= 5)
					timeout = 20;
				// A timeout is logged and thrown as DataspaceException, and the action is not run.
				if (!this.managerSessionLook.tryLock(timeout, TimeUnit.SECONDS))
				{
					Trace.logException(this, new Exception("Failed to get lock on replication manager session for "+timeout+" seconds. Interrupt execution."), true);
					throw new DataspaceException("Failed to get lock on replication manager session for "+timeout+" seconds. Interrupt execution.");
				}
			} catch (InterruptedException e) {
				// Clears the interrupt flag before converting the interruption into a
				// DataspaceException.
				Thread.interrupted();
				throw new DataspaceException("Failed to get lock on replication manager session. Thread is interrupted.");
			}
			try {
				return action.apply(managerSession);
			} finally {
				try {
					// Commits even when the action threw, and the nested finally releases the lock
					// even if the commit fails.
					managerSession.commit(true);
				} finally {
					managerSessionLook.unlock();
				}
			}
		}
	}
	

	public static <T> T executeWithPush(Session session, Function<Session, T> action)
	{
		// An idle session, meaning not in a transaction, not replicating, at depth zero and with
		// no statements run, executes the action directly.
		if ( !session.isInMidTransaction() && 
			 !session.executingReplication && 
			 session.sessionContext.depth == 0 &&
			 session.getCurrentStatementCounter() == 0)
		{
			return action.apply(session);
		}
		else
		{
			// A busy session gets a fresh empty dynamic-arguments frame for the action, popped in
			// finally so the caller's arguments are restored even on failure.
			session.sessionContext.pushDynamicArguments(new Object[0]);
			try {
				return action.apply(session);
			} finally {
				session.sessionContext.pop();
			}
		}
	}
	
	protected void trace(Trace.Level level, String message, Object... params)
	{
		trace(this.getClass(), dataspace, level, message, params);
	}
	protected static void trace(Class<?> clacc, AbstractDataspace dataspace, Trace.Level level, String message, Object... params)
	{
		// The message is formatted only when tracing is enabled for the class and level, and is
		// prefixed with "Replication manager [type.name]" or "unknown" parts when there is no
		// dataspace.
		if (Trace.isEnabled(clacc, level))
			Trace.log(clacc, level,
					"Replication manager [" + (dataspace != null ? dataspace.getDataspaceType() : "unknown") + "." + (dataspace != null ? dataspace.getName() : "unknown") + "] : " + message, params);
	}

}
