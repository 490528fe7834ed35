package com.alvitra.cli.tlp;

import com.alvitra.cli.ds.DataspaceAccessor;
import com.alvitra.cli.ds.DataspaceType;
import com.alvitra.cli.service.ServiceAccessor;
import com.alvitra.lib.utils.ArchiveException;
import com.alvitra.repository.RepositoryException;
import com.alvitra.repository.cli.RepositoryAccessor;
import com.alvitra.sdo.AdvisoryEventDatagram;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.ExceptionEventDatagram;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.enums.AcknowledgeAction;
import com.alvitra.sdo.enums.CacheThresholdAction;
import com.alvitra.sdo.enums.ExceptionStrategy;
import com.alvitra.sdo.enums.ReplyMatchStrategy;
import com.alvitra.sdo.enums.RequestDistributionStrategy;
import com.alvitra.sdo.event.AcknowledgementEvent;
import com.alvitra.sdo.excp.FabricEventException;
import com.alvitra.sdo.mf.admin.DatagramFactoryException;
import com.alvitra.sdo.mf.admin.SemanticTypeFactoryException;
import com.alvitra.sef.DomainConstraint;
import com.alvitra.sef.EventAsyncConsumer;
import com.alvitra.sef.EventCache;
import com.alvitra.sef.EventConsumer;
import com.alvitra.sef.EventReceiver;
import com.alvitra.sef.EventRequestConsumer;
import com.alvitra.sef.FabricEventDispatcherException;
import com.alvitra.sef.FabricEventListener;
import com.alvitra.sef.FabricEventSourceException;
import com.alvitra.sef.FabricRequestException;
import com.alvitra.sef.FabricRequestListener;
import com.alvitra.sef.FabricUnboundEventException;
import com.alvitra.sef.RangeConstraint;
import com.alvitra.sef.accessor.FabricComponentAccessorException;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.sef.group.FabricGroupLink;
import com.alvitra.sef.group.FabricGroupManager;
import com.alvitra.sef.group.FabricGroupManagerException;
import com.alvitra.sef.moderator.ComponentReference;
import com.alvitra.sef.moderator.Moderator;
import com.alvitra.sef.moderator.RequestConsumerReference;
import com.alvitra.sef.network.LinkProtocol;
import com.alvitra.sef.security.AuthenticationType;
import com.alvitra.sef.security.SecurityManagerException;
import com.alvitra.slex.slang.SLSession;
import com.alvitra.slex.slang.SLSessionException;

import java.io.File;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import javax.naming.NamingException;

/**
 * FabricConnection interface for TLP-based connections.
 */
public interface FabricConnection {
	
	/** Fabric connection URL prefixes. */
	final static String URL_PREFIX = LinkProtocol.TLP.getURLPrefix();
	
	/** Fabric SSL connection URL prefixes. */
	final static String SSL_URL_PREFIX = LinkProtocol.TLPS.getURLPrefix();
	
	/** Fabric connection client types. */
	final static String TLP_TYPE = "Client_TLP";
	/**
	 * Client type names returned by getType(), one per transport.
	 */
	final static String TLPS_TYPE = "Client_TLPS";
	final static String HTTP_TYPE = "Client_HTTP";
	final static String HTTPS_TYPE = "Client_HTTPS";
	final static String REST_TYPE = "Client_REST";
	final static String XMPP_TYPE = "Client_XMPP";
	
	/** LOCAL auto-configuration URL. */
	final static String LOCAL_URL = URL_PREFIX + "local";
	
	/** Default connection reconnect settings. */
	final static int DEFAULT_RECONNECT_ATTEMPTS = -1;
	/**
	 * Default reconnect interval, in seconds to match setReconnectInterval. Paired with
	 * DEFAULT_RECONNECT_ATTEMPTS of -1, a client left on the defaults retries every 30 seconds
	 * with no limit.
	 */
	final static long DEFAULT_RECONNECT_INTERVAL = 30l;
	
	
	/** Returns connection name. */
	String getName();
	
	/** Sets connection name. */
	void setName(String name) throws FabricConnectionException;

	/** Returns a Global Fabric Client ID instance (for internal use only). */
	ClientId getClientId();
	
	/** Sets a Global Fabric Client ID instance (for internal use only). */
	void setClientId(ClientId clientIdInst) throws FabricConnectionException;
	
	/** Returns connection type. */
	String getType();
	
	/** Returns connection description. */
	String getDescription();
	
	/** Sets connection description. */
	void setDescription(String description)	throws FabricConnectionException;
	
	/** Appends a fabric connection URL. */
	void addURL(String url) throws FabricConnectionException;
	
	/** Removes a node URL. */
	void removeURL(String url);
	

	/** Returns TLP connection string collection. */
	List<String> getURLs();
	
	/** Returns current TLP connection node URL. */
	String getURL();
	
	
	/** Returns current fabric connection event scope. */
	EventScope getEventScope();
	
	/** Sets fabric connection event scope. */
	void setEventScope(EventScope eventScope)
		throws FabricConnectionException;
	
	
	/** Gets secure connection user name. */
	String getUserName();
	
	/** Sets secure connection user credentials. */
	void setUserName(String userName) throws FabricConnectionException;	
	
	/** Sets secure connection password credentials. */
	void setPassword(String password)
		throws FabricConnectionException;
	
	/** Sets secure connection security token. */
	void setSecurityToken(String securityToken)
		throws FabricConnectionException;

	
	/** Returns number of connection retries performed on an unsuccessful re-connect attempt. */
	int getReconnectAttempts() throws FabricConnectionException;
	
	/** 
	 * Sets number of connection retries performed on an unsuccessful re-connect attempt.
	 * <br/><br/>
	 * Set to -1 to retry indefinitely. 
	 */
	void setReconnectAttempts(int reconnectAttempts) throws FabricConnectionException;
	
	/** Returns reconnection interval in the event of all communication channels loss (in seconds). */
	long getReconnectInterval() throws FabricConnectionException;
	
	/** Sets reconnection interval in the event of all communication channels loss (in seconds). */
	void setReconnectInterval(long seconds) throws FabricConnectionException;
	

	/** Indicates connection reconnect attempt in progress. */
	boolean isReconnecting() throws FabricConnectionException;
	
	
	/** Connectivity status check (use before opening connection). */
	PingResult ping();
	
	/** Indicates whether connection secured using SSL/TLS. */
	boolean isSecurityEnabled() throws FabricConnectionException;
	
	/**
	 * Open connection to a fabric node.
	 * @throws FabricConnectionException if open operation fails.
	 */
	void open() throws FabricConnectionException, SecurityManagerException;

	/**
	 * Open connection to a fabric node.
	 * @throws FabricConnectionException if open operation fails.
	 */
	void open(long timeout)
		throws FabricConnectionException, SecurityManagerException;
	
	/**
	 * Close the connection.
	 * @throws FabricConnectionException if close operation fails.
	 */
	void close() throws FabricConnectionException;
	
	/**
	 * Close the connection.
	 * @throws FabricConnectionException if close operation times out
	 * or fails.
	 */
	void close(long timeout) throws FabricConnectionException;
	
	/** Force connection close. */
	void forceClose() throws FabricConnectionException;
	
	/** Indicates whether fabric connection has been opened. */
	boolean isOpened();

	/** Returns connection timestamp. */
	long getTimestamp();
	
	/** Returns authentication type enabled on connection. */
	AuthenticationType getAuthenticationType() throws FabricConnectionException;

	/** Returns current session component reference. */
	ComponentReference getComponentReference() throws FabricConnectionException;

	/** Returns current session fabric address. */
	FabricAddress getFabricAddress() throws FabricConnectionException;
	
	/** Returns session moderator. */
	Moderator getModerator() throws FabricConnectionException;
	
	/** Gets session security manager. */
	com.alvitra.sef.security.SecurityManager getSecurityManager()
		throws FabricConnectionException, SecurityManagerException;

	
	/** Returns default repository accessor. */
	RepositoryAccessor getRepositoryAccessor() throws FabricConnectionException;
	
	/** Returns a repository accessor for the given node. */
	RepositoryAccessor getRepositoryAccessor(String nodeName) throws FabricConnectionException;
	
	
	/** Creates a data space accessor for given data space type and name. */
	DataspaceAccessor createDataspaceAccessor(DataspaceType dataspaceType, String dataspaceName)
		throws FabricConnectionException, FabricComponentAccessorException;
	
	/** Creates a data space accessor for given data space type and name, under the given alias. */
	DataspaceAccessor createDataspaceAccessor(String alias, DataspaceType dataspaceType, String dataspaceName)
			throws FabricConnectionException, FabricComponentAccessorException;
	
	/**
	 * Creates a service accessor for a service running in another process.
	 */
	ServiceAccessor createServiceAccessor(String alias, String serviceName)
		throws FabricConnectionException, FabricComponentAccessorException;

	/**
	 * Creates a service accessor for a service running in another process.
	 */
	ServiceAccessor createServiceAccessor(String alias, String serviceName,
			String serviceNamespace)
		throws FabricConnectionException, FabricComponentAccessorException;	
	
	/** Creates a SLEX session bound to this connection. */
	SLSession createSLSession() throws FabricConnectionException, SLSessionException;
	
	/** Creates a SLEX session bound to this connection, with the given scope label. */
	SLSession createSLSession(String commonScopeLabel) throws FabricConnectionException, SLSessionException;
		
	
	/**
	 * Raises synchronous advisory event.
	 */
	void raiseAdvisory(AdvisoryEventDatagram advisory, EventScope scope)
			throws FabricConnectionException,
			FabricEventSourceException,
			FabricUnboundEventException,
			FabricEventException;
	
	/** Raises synchronous event. */
	void raiseEvent(ImmutableEventDatagram event, EventScope scope, long timeout)
			throws FabricConnectionException,
			FabricEventSourceException,
			FabricUnboundEventException,
			FabricEventException;

	
	/** Raises synchronous event and waits for a receiver response or a timeout (source-controlled reply matching). */
	ImmutableEventDatagram raiseRequest(RequestConsumerReference consumerInterface,
			ImmutableEventDatagram requestEvent, long timeout)
		throws FabricConnectionException,
			FabricEventSourceException, FabricUnboundEventException, FabricRequestException;
	
	/** Raises synchronous event and waits for a receiver response or a timeout (source-controlled reply matching). */
	public AcknowledgementEvent raiseRequest(
			EventDatagram requestEvent, EventScope scope,
			RequestDistributionStrategy distributionStrategy,
			ReplyMatchStrategy matchStrategy, long timeout)
		throws FabricConnectionException,
				FabricEventSourceException,
				FabricUnboundEventException,
				FabricEventException;

	/** Raises exception event. */
	void raiseException(ExceptionEventDatagram exception, EventScope scope)
		throws FabricConnectionException, FabricEventSourceException, FabricUnboundEventException, FabricEventException;
	
	/** Raises synchronous acknowledgement event. */
	void raiseAcknowledgement(AcknowledgementEvent acknowledgement, EventScope scope, long timeout)
		throws FabricConnectionException, FabricEventSourceException, FabricUnboundEventException, FabricEventException;
	
	
	/** Acknowledges (positive or negative) a received event. */
	void acknowledgeEvent(EventDatagram acknowledgedEvent, boolean positive,
			AcknowledgeAction action, String resultDescription, EventScope scope, long timeout)
		throws FabricConnectionException, FabricEventSourceException, FabricUnboundEventException, FabricEventException;
	
	
	/** Acknowledges a received exception. */
	void acknowledgeException(ExceptionEventDatagram acknowledgedException,
		AcknowledgeAction action, String resultDescription, EventScope scope, long timeout)
			throws FabricConnectionException, FabricEventSourceException, FabricUnboundEventException, FabricEventException;
	
	
	/** Creates a synchronous event consumer. */
	public EventConsumer createEventConsumer(String consumerName, FabricEventListener eventListener,
			String eventFilter, String publisherScopeSignature, EventScope channelScope, boolean persist)
				throws FabricConnectionException, FabricEventDispatcherException;

	
	/** Drops synchronous event consumer. */
	void dropEventConsumer(String consumerName)
			throws FabricConnectionException, FabricEventDispatcherException;

	
	/** Creates an asynchronous event consumer. */
	public EventAsyncConsumer createEventAsyncConsumer(String consumerName, FabricEventListener eventListener,
			String eventFilter, String publisherScopeSignature, EventScope channelScope, boolean persist)
				throws FabricConnectionException, FabricEventDispatcherException;
	
	/** Drops asynchronous event consumer. */
	void dropEventAsyncConsumer(String consumerName)
			throws FabricConnectionException, FabricEventDispatcherException;

	
	/** Creates a request consumer. */
	public EventRequestConsumer createRequestConsumer(String consumerName, FabricRequestListener requestListener,
		EventScope consumerScope)
			throws FabricConnectionException, FabricEventDispatcherException;
	
	/** Drops request consumer. */
	void dropRequestConsumer(String consumerName) throws FabricConnectionException, FabricEventDispatcherException;
	
	/** Drops request, asynchronous, synchronous event consumer. */
	void dropConsumer(String consumerName) throws FabricConnectionException, FabricEventDispatcherException;

	
	/** Gets synchronous event consumer. */
	public EventConsumer getEventConsumer(String consumerName) throws FabricConnectionException;

	/** Gets asynchronous consumer. */
	public EventAsyncConsumer getEventAsyncConsumer(String consumerName) throws FabricConnectionException;
	
	/** Gets request consumer. */
	public EventRequestConsumer getRequestConsumer(String consumerName) throws FabricConnectionException;
	
	
	/** Lists configured synchronous consumer names. */
	List<String> listEventConsumers() throws FabricConnectionException;

	/** Lists configured asynchronous consumer names. */
	List<String> listEventAsyncConsumers() throws FabricConnectionException;
	
	/** Lists configured request consumer names. */
	List<String> listRequestConsumers() throws FabricConnectionException;
	
	
	/** Creates an event receiver on the client session (for explicit polling operations). */
	public EventReceiver createEventReceiver(String receiverName, String eventFilter,
			String publisherScopeSignature, EventScope channelScope, boolean persist)
			throws FabricConnectionException, FabricEventDispatcherException;
	
	/** Drops an event receiver. */
	void dropEventReceiver(String receiverName)
			throws FabricConnectionException, FabricEventDispatcherException;
	
	/** Gets a configured event receiver. */
	public EventReceiver getEventReceiver(String receiverName) throws FabricConnectionException;
	
	/** Lists configured receivers. */
	public List<String> listEventReceivers()
			throws FabricConnectionException;


	/** Adds an event-history cache. */
	void addEventCache(final String eventId, int maxCacheSize, CacheThresholdAction thresholdAction)
		throws FabricConnectionException, FabricEventDispatcherException;
	
	/** Removes an event-history cache. */
	void removeEventCache(final String eventId) throws FabricConnectionException;
	
	/** Gets a configured event-history cache. */
	public EventCache getEventCache(final String eventId) throws FabricConnectionException;
	
	
	/** Binds an event id to the producer filter. */
	void bindProducerFor(String eventId)
	throws FabricConnectionException, FabricEventDispatcherException;
	
	/** Unbinds an event id from the producer. */
	void unbindProducerFor(String eventId) throws FabricConnectionException;
	
	/** Indicates whether producer filter has at least one event id registered. */
	boolean hasBoundEventIds() throws FabricConnectionException;
	
	/** Checks if the event id is bound to the producer filter. */
	boolean isBoundEventId(String eventId) throws FabricConnectionException;

	/** Lists bound event ids. */
	List<String> listBoundEventIds() throws FabricConnectionException;
	
	
	/**
	 * Gets exception strategy for a client scope.
	 */
	ExceptionStrategy getExceptionStrategy() throws FabricConnectionException;
	
	/** Sets exception strategy for a client scope. */
	void setExceptionStrategy(ExceptionStrategy strategy)
			throws FabricConnectionException;
	
	
	
	/** 
	 * Creates a constraint for restricting received events to a given set of values for
	 * the field specified.
	 */
	DomainConstraint createDomainConstraint(String constraintName, String field, Set<Object> values)
			throws FabricConnectionException, FabricEventDispatcherException;
	
	/** Drops a domain constraint. */
	void dropDomainConstraint(String constraintName)
			throws FabricConnectionException, FabricEventDispatcherException;
	
	/** Gets a domain constraint with given name. */
	DomainConstraint getDomainConstraint(String constraintName)
			throws FabricConnectionException, FabricEventDispatcherException;
	
	/** Sets event domain constraint. */
	public void setDomainConstraint(DomainConstraint domainConstraint)
			throws FabricConnectionException, FabricEventDispatcherException;
	
	
	/** Creates a filter to restrict allowed event fields to given lower and upper bounds. */
	RangeConstraint createRangeConstraint(String constraintName, String field, Object lowerBound, Object upperBound)
			throws FabricConnectionException, FabricEventDispatcherException;
	
	/** Drops a range constraint. */
	void dropRangeConstraint(String constraintName)
			throws FabricConnectionException, FabricEventDispatcherException;
	
	/** Gets a range constraint with given name. */
	RangeConstraint getRangeConstraint(String constraintName)
			throws FabricConnectionException, FabricEventDispatcherException;
	
	/** Sets event range constraint. */
	public void setRangeConstraint(RangeConstraint rangeConstraint)
			throws FabricConnectionException, FabricEventDispatcherException;
	
	
	/** Returns Fabric Group Manager accessor. */
	FabricGroupManager getGroupManager() throws FabricConnectionException;
	
	/** Joins a named group. */
	FabricGroupLink joinGroup(String fabricGroup) throws FabricConnectionException, FabricGroupManagerException;
	
	/** Leaves a group. */
	void leaveGroup(String fabricGroup) throws FabricConnectionException, FabricGroupManagerException;
	
	/** Gets a fabric group link. */
	FabricGroupLink getGroupLink(String fabricGroup) throws FabricConnectionException;
	
	
	/** Lists group memberships. */
	List<String> listGroups() throws FabricConnectionException;
	
	
	/** Sets default exception listener. */
	void setExceptionListener(FabricEventListener exceptionListener)
			throws FabricConnectionException, FabricEventDispatcherException;
	
	/** Gets default exception listener. */
	FabricEventListener getExceptionListener();
	
	
	/** Exports extension archive. */
	void exportExtensionArchive(File targetDir)
			throws FabricConnectionException, RepositoryException;
	
	/** Imports extension archive. */
	void importExtensionArchive(String alias) throws FabricConnectionException, RepositoryException, ArchiveException;
	
	
	/** Imports a local class or jar package. */
	void importPackage(String alias) throws FabricConnectionException, NamingException, RepositoryException, ArchiveException;
	
	/** Exports semantic type source. */
	void exportSemanticType(String typeName)
			throws FabricConnectionException, SemanticTypeFactoryException;
	
	/** Imports semantic type source. */
	void importSemanticType(String path)
			throws FabricConnectionException, SemanticTypeFactoryException, ArchiveException;
	
	/** Exports event prototype source. */
	void exportEventPrototype(String name) throws FabricConnectionException, DatagramFactoryException;
	
	/** Imports event prototype source. */
	void importEventPrototype(String name) throws FabricConnectionException, DatagramFactoryException, ArchiveException;
	
	
	/**
	 * Returns host time zone.
	 */
	TimeZone getHostTimezone() throws FabricConnectionException;
	
	/**
	 * Returns Fabric node timezone.
	 */
	TimeZone getNodeTimezone() throws FabricConnectionException;
	
	/**
	 * Returns Fabric node character coding set.
	 */
	Charset getCCSID() throws FabricConnectionException;
	
	
	/** Generates a next global sequence number. */
	long nextGlobalCount() throws FabricConnectionException;

	/** Returns current global count. */
	long showGlobalCounter() throws FabricConnectionException;
	
	/** Resets global counter. */
	long resetGlobalCounter() throws FabricConnectionException;
}
