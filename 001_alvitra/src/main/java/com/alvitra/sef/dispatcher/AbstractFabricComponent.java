/*
 * Base class for a fabric component that holds its identity (type, name, model, state, scope), its
 * event dispatcher, its registered accessors and its security binding, and hands event, request
 * and advisory raising to the dispatcher. A new instance starts DESTROYED with a fresh context id.
 * initInternal creates the dispatcher, bind attaches the exchange's moderator and a reference, and
 * destroyInternal tears down the pool, the dispatcher and the security context. Accessor creation,
 * security-manager lookup and event-flow building return null when the scope is LOCAL or the
 * component is unbound. The hooks initIsSecurityEnabled, initSecurityManager, addEventFlow and
 * removeEventFlow are empty here and can be overridden.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.Logger;
import com.alvitra.Trace;
import com.alvitra.cli.ds.DataspaceAccessor;
import com.alvitra.cli.ds.DataspaceType;
import com.alvitra.cli.service.ServiceAccessor;
import com.alvitra.runtime.ContextId;
import com.alvitra.sdo.AdvisoryEventDatagram;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.enums.ReplyMatchStrategy;
import com.alvitra.sdo.enums.RequestDistributionStrategy;
import com.alvitra.sdo.event.AcknowledgementEvent;
import com.alvitra.sdo.excp.FabricEventException;
import com.alvitra.sdo.mf.admin.DatagramPrototypeCache;
import com.alvitra.sdo.operation.SLCallable;
import com.alvitra.sef.FabricComponent;
import com.alvitra.sef.FabricEventDispatcherException;
import com.alvitra.sef.FabricEventSourceException;
import com.alvitra.sef.FabricNamingException;
import com.alvitra.sef.FabricRequestException;
import com.alvitra.sef.FabricUnboundEventException;
import com.alvitra.sef.accessor.FabricComponentAccessor;
import com.alvitra.sef.accessor.FabricComponentAccessorException;
import com.alvitra.sef.enums.ComponentModel;
import com.alvitra.sef.enums.ComponentState;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.sef.moderator.ComponentReference;
import com.alvitra.sef.moderator.EventFlowEntity;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.sef.moderator.ModeratorUtils;
import com.alvitra.sef.moderator.RequestConsumerReference;
import com.alvitra.sef.pkg.PackageManifestManager;
import com.alvitra.sef.pool.AccessorsPool;
import com.alvitra.sef.scheduler.Metaset;
import com.alvitra.sef.security.AccessControlOperation;
import com.alvitra.sef.security.AuthenticationType;
import com.alvitra.sef.security.DigestCalculator;
import com.alvitra.sef.security.Group;
import com.alvitra.sef.security.SecurityContext;
import com.alvitra.sef.security.SecurityManagerException;
import com.alvitra.sef.security.User;
import com.alvitra.slex.MFSession;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AbstractFabricComponent
implements FabricComponent, SLCallable
{
	protected ContextId contextId;
	protected ComponentState state;
	protected String name;
	protected String type;
	protected ComponentModel model;
	protected EventScope eventScope;
	protected String description;
	protected long timestamp;

	/**
	 * Transient, so Java serialization leaves it out. Created by initInternal and set back to null
	 * by destroyInternal.
	 */
	protected transient FabricEventDispatcherImpl dispatcher;
	protected transient ModeratorImpl moderator;
	/**
	 * Stays null until bind. While it is null, getFullName builds the name itself, accessors are
	 * not mirrored to a reference, and event flows cannot be built.
	 */
	protected transient ComponentReferenceImpl reference;

	/**
	 * Created once, with a back-reference to this component. All producer bind and unbind calls go
	 * through it.
	 */
	protected transient ComponentBoundEventIds boundEventIds;
	/**
	 * Created lazily by addAccessor and keyed by accessor name. Null means nothing is registered,
	 * and the close methods set it back to null.
	 */
	protected transient Map<String, AbstractComponentAccessor> accessors;

	/**
	 * Tri-state: null means not yet computed. isSecurityEnabled returns it unboxed, so an override
	 * of initIsSecurityEnabled must assign it.
	 */
	protected transient Boolean isSecurityEnabled;
	protected transient AbstractSecurityManagerProxy securityManager;

	protected transient SecurityContextImpl securityContext;

	protected transient Logger logger;
	protected transient String logPrefix;

	protected transient AbstractPackageManifestManager manifestManager;
	protected transient AccessorsPool accessorsPool;


	/**
	 * Defaults mark the component as not yet usable: state DESTROYED, model CTX_UNBOUND, scope
	 * GLOBAL. A timestamp of -1 is the same "unset" value that unsetTimestamp writes.
	 */
	AbstractFabricComponent()
	{
		this.contextId = new ContextId();
		this.state = ComponentState.DESTROYED;
		this.name = null;
		this.type = null;
		this.model = ComponentModel.CTX_UNBOUND;
		this.eventScope = EventScope.GLOBAL;
		this.description = null;
		this.timestamp = -1;
		this.dispatcher = null;
		this.moderator = null;
		this.reference = null;
		this.boundEventIds = new ComponentBoundEventIds(this);
		this.accessors = null;
		this.isSecurityEnabled = null;
		this.securityManager = null;
		this.securityContext = null;
		this.logger = null;
		this.logPrefix = "";
		this.manifestManager = null;
		this.accessorsPool = null;
	} // AbstractFabricComponent.

	/**
	 * Type and name are stored directly here without checkValue. Only the setters validate them.
	 */
	AbstractFabricComponent(
		String type,
		String name,
		ComponentModel model,
		ComponentState state)
	{
		this();

		this.type = type;
		this.name = name;
		this.model = model;
		this.state = state;
	} // AbstractFabricComponent.

	@Override
	public String getType()
	{
		return type;
	} // getType.

	void setType(String type)
	throws FabricNamingException
	{
		setType(type, false);
	} // setType.

	/**
	 * A true isSystem lets the value use the reserved sys$ prefix. The other checkValue rules
	 * still apply.
	 */
	void setType(String type, boolean isSystem)
	throws FabricNamingException
	{
		checkValue(type, isSystem, "type");

		this.type = type;
	} // setType.

	@Override
	public String getName()
	{
		return name;
	} // getName.

	void setName(String name)
	throws FabricNamingException
	{
		setName(name, false);
	} // setName.

	void setName(String name, boolean isSystem)
	throws FabricNamingException
	{
		checkValue(name, isSystem, "name");

		this.name = name;
	} // setName.

	/**
	 * The checks run in order, and null or empty is tested first so the later calls cannot fail on
	 * null. Examples: "a.b" is always rejected; "sys$log" is rejected unless isSystem is true;
	 * "orders" passes.
	 */
	static void checkValue(
		String value,
		boolean isSystem,
		String valueType)
	throws FabricNamingException
	{
		if (value == null  ||  value.length() == 0)
			throw new FabricNamingException("Component " + valueType + " cannot be null or empty string.");
		if (value.indexOf('.') != -1)
			throw new FabricNamingException("Component " + valueType + " cannot contain '.' symbol.");
		if ( ! isSystem  &&  value.startsWith("sys$"))
			throw new FabricNamingException("Component " + valueType + " cannot start with reserved prefix 'sys$'.");
	} // checkValue.

	/**
	 * Once bound, the reference's name wins over the name built from type and name.
	 */
	public String getFullName()
	{
		return reference != null ? reference.getName() : ModeratorUtils.makeComponentFullName(type, name);
	} // getFullName.

	@Override
	public EventScope getEventScope()
	{
		return eventScope;
	} // getEventScope.

	public void setEventScope(EventScope eventScope)
	{
		this.eventScope = eventScope;
	} // setEventScope.

	@Override
	public ContextId getContextId()
	{
		return contextId;
	} // getContextId.

	@Override
	public FabricAddress getFabricAddress()
	{
		// A LOCAL-scope component has no fabric address, so null is returned. Any other scope uses
		// the context id's address.
		return eventScope != EventScope.LOCAL ? contextId.getFabricAddress() : null;
	} // getFabricAddress.

	@Override
	public ComponentModel getComponentModel()
	{
		return model;
	} // getComponentModel.

	@Override
	public ComponentReference getComponentReference()
	{
		return reference;
	} // getComponentReference().

	@Override
	public PackageManifestManager getPackageManifestManager()
	{
		return manifestManager;
	} // getPackageManifestManager.

	void setModel(ComponentModel componentModel)
	{
		this.model = componentModel;
	} // setModel.

	public ComponentState getState()
	{
		return state;
	} // getState.

	void setState(ComponentState state)
	{
		this.state = state;
	} // setState.

	public Logger getLogger()
	{
		return logger;
	} // getLogger.

	public void setLogger(Logger logger)
	{
		this.logger = logger;
	} // setLogger.

	long getTimestamp()
	{
		return timestamp;
	} // getTimestamp.

	/**
	 * Records the current wall-clock time in milliseconds. unsetTimestamp restores the -1 marker.
	 */
	void setTimestamp()
	{
		timestamp = System.currentTimeMillis();
	} // setTimestamp.

	void unsetTimestamp()
	{
		timestamp = -1;
	} // unsetTimestamp.

	/**
	 * Must run before bind for the dispatcher to receive the exchange, because bind skips a null
	 * dispatcher.
	 */
	void initInternal(DatagramPrototypeCache prototypeCache)
	{
		dispatcher = new FabricEventDispatcherImpl(this, prototypeCache);
	} // initInternal.

	/**
	 * The moderator and reference are stored first, so they are already in place when
	 * securityContext.bind and dispatcher.setExchange run. Existing accessors are not pushed to
	 * the new reference here.
	 */
	void bind(
		AbstractExchange exchange,
		ComponentReferenceImpl reference)
	{
		moderator = exchange.getModerator();
		this.reference = reference;
		if (securityContext != null)
			securityContext.bind(this);
		if (dispatcher != null)
			dispatcher.setExchange(exchange, reference);
	} // bind.

	protected abstract void initPackageManifestManager();

	void destroyInternal()
	{
		// Uses a default timeout of 30000 for the dispatcher shutdown.
		destroyInternal(30000L);
	} // destroyInternal.

	/**
	 * Each resource is nulled after it is destroyed, so a second call skips it. Accessors,
	 * moderator and reference are left untouched here.
	 */
	void destroyInternal(long timeout)
	{
		if (accessorsPool != null)
		{
			accessorsPool.destroy();
			accessorsPool = null;
		} // if.
		if (dispatcher != null)
		{
			dispatcher.destroy(timeout);
			dispatcher = null;
		} // if.
		unbindSecurityContext();
	} // destroyInternal.

	/**
	 * Unbinds and then drops the context, so a repeated call does nothing.
	 */
	void unbindSecurityContext()
	{
		if (securityContext != null)
		{
			securityContext.unbind(this);
			securityContext = null;
		} // if.
	} // unbindSecurityContext.

	public AccessorsPool getAccessorsPool()
	{
		return accessorsPool;
	} // getAccessorsPool.

	/**
	 * The shorter overloads fill in a null node name, tryResolveOnNode true, a null session and,
	 * where missing, a null owner.
	 */
	DataspaceAccessor createDataspaceAccessor(DataspaceType dsType, String name)
	throws FabricComponentAccessorException
	{
		return createDataspaceAccessor(null, dsType, name);
	} // createDataspaceAccessor.

	DataspaceAccessor createDataspaceAccessor(DataspaceType dsType, String name, String owner)
	throws FabricComponentAccessorException
	{
		return createDataspaceAccessor(null, dsType, name, owner);
	} // createDataspaceAccessor.

	DataspaceAccessor createDataspaceAccessor(String nodeName, DataspaceType dsType, String name)
	throws FabricComponentAccessorException
	{
		return createDataspaceAccessor(nodeName, dsType, name, true, null, null);
	} // createDataspaceAccessor.

	DataspaceAccessor createDataspaceAccessor(String nodeName, DataspaceType dsType, String name, String owner)
	throws FabricComponentAccessorException
	{
		return createDataspaceAccessor(nodeName, dsType, name, true, null, owner);
	} // createDataspaceAccessor.

	/**
	 * For LOCAL scope the ternary returns null without constructing anything, so dsType is not
	 * read at all. Otherwise the accessor is built from dsType.name() and registered.
	 */
	DataspaceAccessorImpl createDataspaceAccessor(String nodeName, DataspaceType dsType, String name, boolean tryResolveOnNode, SLSessionImpl session, String owner)
	throws FabricComponentAccessorException
	{
		return eventScope != EventScope.LOCAL ? doAddAccessor(new DataspaceAccessorImpl(this, nodeName, dsType.name(), name, tryResolveOnNode, session, owner)) : null;
	} // createDataspaceAccessor.

	DataspaceAccessorImpl createDataspaceAccessor(FabricNodeReference node, ComponentReference componentReference, RequestConsumerReference sessMgrReference, SLSessionImpl session)
	throws FabricComponentAccessorException
	{
		return eventScope != EventScope.LOCAL ? doAddAccessor(new DataspaceAccessorImpl(this, node, componentReference, sessMgrReference, session)) : null;
	} // createDataspaceAccessor.

	ServiceAccessor createServiceAccessor(String type, String name)
	throws FabricComponentAccessorException
	{
		return createServiceAccessor(null, type, name);
	} // createServiceAccessor.

	ServiceAccessor createServiceAccessor(String nodeName, String type, String name)
	throws FabricComponentAccessorException
	{
		return createServiceAccessor(nodeName, type, name, true, null);
	} // createServiceAccessor.

	ServiceAccessorImpl createServiceAccessor(String nodeName, String type, String name, boolean tryResolveOnNode, SLSessionImpl session)
	throws FabricComponentAccessorException
	{
		return eventScope != EventScope.LOCAL ? doAddAccessor(new ServiceAccessorImpl(this, nodeName, type, name, tryResolveOnNode, session, false)) : null;
	} // createServiceAccessor.

	// Instant accessors are not registered with this component.
	ServiceAccessorImpl createInstantServiceAccessor(String nodeName, String type, String name, SLSessionImpl session)
	throws FabricComponentAccessorException
	{
		// Unlike the other factories, there is no LOCAL-scope check and no registration. It passes
		// tryResolveOnNode false and true as the final constructor argument.
		return new ServiceAccessorImpl(this, nodeName, type, name, false, session, true);
	} // createInstantServiceAccessor.

	ServiceAccessorImpl createServiceAccessor(FabricNodeReference node, ComponentReference targetComponentRef, RequestConsumerReference sessMgrReference, SLSessionImpl session)
	throws FabricComponentAccessorException
	{
		return eventScope != EventScope.LOCAL ? doAddAccessor(new ServiceAccessorImpl(this, node, targetComponentRef, sessMgrReference, session)) : null;
	} // createServiceAccessor.

	/**
	 * Generic so that callers get back the concrete accessor type they passed in.
	 */
	private <TAccessor extends AbstractComponentAccessor> TAccessor doAddAccessor(TAccessor accessor)
	{
		addAccessor(accessor);
		return accessor;
	} // doAddAccessor.

	/**
	 * Same LOCAL-scope rule as the other factories, written as an if/else.
	 */
	FactoryConnectionAccessorImpl createFactoryConnectionAccessor(String nodeName, String type, String name, boolean tryResolveOnNode, SLSessionImpl session)
	throws FabricComponentAccessorException
	{
		FactoryConnectionAccessorImpl result;

		if (eventScope != EventScope.LOCAL)
		{
			result = new FactoryConnectionAccessorImpl(this, nodeName, type, name, tryResolveOnNode, session);
			addAccessor(result);
		} // if.
		else
			result = null;

		return result;
	} // createFactoryConnectionAccessor.

	/**
	 * Removal is by name only. If a different accessor is registered under that name, that one is
	 * removed instead.
	 */
	void removeAccessor(FabricComponentAccessor accessor)
	{
		removeAccessor(accessor.getAccessorName());
	} // removeAccessor.

	/**
	 * Synchronized so the lazy map creation happens once. The ConcurrentHashMap lets
	 * existsAccessor and the close loops read without the lock. A second accessor with the same
	 * name replaces the first in the map.
	 */
	synchronized void addAccessor(AbstractComponentAccessor accessor)
	{
		if (accessors == null)
			accessors = new ConcurrentHashMap<>();
		accessors.put(accessor.getAccessorName(), accessor);
		if (reference != null)
			reference.addAccessor(accessor);
	} // addAccessor.

	/**
	 * The reference is updated only when an accessor was actually removed and the component is
	 * bound.
	 */
	synchronized void removeAccessor(String name)
	{
		if (accessors != null)
		{
			AbstractComponentAccessor accessor = accessors.remove(name);
			if (accessor != null  &&  reference != null)
				reference.removeAccessor(accessor);
		} // if.
	} // removeAccessor.

	boolean existsAccessor(String name)
	{
		return accessors != null  &&  accessors.containsKey(name);
	} // existsAccessor.

	/**
	 * Iterates over a copy, so the map may change during the close calls without altering which
	 * accessors are visited. The map is then dropped, and the next addAccessor creates a new one.
	 */
	void closeAccessors()
	{
		if (accessors != null)
		{
			new ArrayList<>(accessors.values())
				.forEach(AbstractComponentAccessor::close);
			accessors.clear();
			accessors = null;
		} // if.
	} // closeAccessors.

	/**
	 * With remove false the map is kept, so reopenAccessors can later reopen the same accessors.
	 */
	void forcedCloseAccessors(boolean remove)
	{
		if (accessors != null)
		{
			new ArrayList<>(accessors.values())
				.forEach(AbstractComponentAccessor::forcedClose);
			if (remove)
			{
				accessors.clear();
				accessors = null;
			} // if.
		} // if.
	} // forcedCloseAccessors.

	/**
	 * A failing reopen is logged and the loop moves on. If the second of three accessors throws,
	 * the first and third are still reopened.
	 */
	void reopenAccessors()
	{
		if (accessors != null)
		{
			for (AbstractComponentAccessor accessor : new ArrayList<>(accessors.values()))
			{
				try
				{
					accessor.reopen();
				} // try.
				catch (FabricComponentAccessorException exception)
				{
					Trace.logException(this, exception, false);
					Trace.logError(this, "Reopening accessor '" + accessor.getName() + "' failed.");
				} // catch.
			} // for accessor.
		} // if.
	} // reopenAccessors.

	/**
	 * Synchronized so the lazy initialization runs under the component's lock. Exceptions from the
	 * hook propagate to the caller.
	 */
	synchronized boolean isSecurityEnabled()
	throws Exception
	{
		if (isSecurityEnabled == null)
			initIsSecurityEnabled();
		return isSecurityEnabled;
	}
	void initIsSecurityEnabled()
	throws Exception
	{}

	/**
	 * LOCAL scope returns null without running the hook. Otherwise the hook runs first, then
	 * doGetSecurityManager throws if no manager has been set.
	 */
	com.alvitra.sef.security.SecurityManager getSecurityManager()
	throws Exception
	{
		if (eventScope != EventScope.LOCAL)
		{
			initSecurityManager();
			return doGetSecurityManager();
		} // if.
		return null;
	} // getSecurityManager.
	void initSecurityManager()
	throws Exception
	{}
	com.alvitra.sef.security.SecurityManager doGetSecurityManager()
	throws SecurityManagerException
	{
		if (securityManager == null)
			throw new SecurityManagerException(6081, "Security is disabled.");
		return securityManager;
	} // doGetSecurityManager.

	/**
	 * Closes the proxy but keeps the field, so doGetSecurityManager still returns the closed
	 * instance.
	 */
	void closeSecurityManager()
	{
		if (securityManager != null)
			securityManager.close();
	} // closeSecurityManager.

	@Override
	public SecurityContext getSecurityContext()
	{
		return securityContext;
	} // getSecurityContext.

	/**
	 * Returns null when security is disabled. Otherwise the first call builds the proxy from the
	 * credentials; later calls authenticate through secMgr and swap the current user on the
	 * existing proxy. Either way the proxy's current user name is returned.
	 */
	String authenticate(
		SecurityManagerImpl secMgr,
		AuthenticationType authType,
		String userName,
		String credentials,
		Map<String, String> authProperties,
		DigestCalculator digestCalculator)
	throws Exception
	{
		if (isSecurityEnabled())
		{
			if (securityManager == null)
				securityManager = new RuntimeSecurityManagerProxy(secMgr, authType, userName, credentials, authProperties, digestCalculator, this);
			else
				securityManager.setCurrentUser(secMgr.authenticate(authType, userName, credentials, authProperties, digestCalculator, this));
			userName = securityManager.getCurrentUserName();
		} // if.
		else
			userName = null;

		return userName;
	} // authenticate.

	/**
	 * securityContext is dereferenced after doAuthenticate, so it must be non-null by the time
	 * doAuthenticate returns.
	 */
	void bindUser(SecurityManagerImpl secMgr, User user)
	{
		doAuthenticate(secMgr, user);
		securityContext.bind(this);
	} // bindUser.

	/**
	 * Unbinds from the current context first and then binds as bindUser does, so securityContext
	 * must already be non-null on entry.
	 */
	void rebindUser(SecurityManagerImpl secMgr, User user)
	{
		securityContext.unbind(this);
		bindUser(secMgr, user);
	} // rebindUser.

	/**
	 * secMgr.bindSecurityContext runs before the proxy is created or updated. Like authenticate,
	 * this reuses an existing proxy and only changes its user.
	 */
	void doAuthenticate(SecurityManagerImpl secMgr, User user)
	{
		secMgr.bindSecurityContext(user, this);
		if (securityManager == null)
			securityManager = new RuntimeSecurityManagerProxy(secMgr, user);
		else
			securityManager.setCurrentUser(user);
	} // doAuthenticate.

	/**
	 * Binds a group context without touching the security-manager proxy. securityContext must be
	 * non-null after bindSecurityContext.
	 */
	void bindGroup(SecurityManagerImpl secMgr, Group group)
	{
		secMgr.bindSecurityContext(group, this);
		securityContext.bind(this);
	} // bindGroup.

	User getCurrentUser()
	{
		return securityContext != null ? securityContext.getUser() : null;
	} // getCurrentUser.

	String getOwnerName()
	{
		return securityContext != null ? securityContext.getOwnerName() : null;
	} // getOwnerName.

	/**
	 * With no security context every operation is permitted. Otherwise the context decides.
	 */
	boolean authorize(AccessControlOperation operation)
	{
		return securityContext == null  ||  securityContext.authorize(operation);
	} // authorize.

	boolean isAnonymous()
	{
		// With no security context the component is never treated as anonymous.
		return securityContext != null  &&  securityContext.isAnonymous();
	} // isAnonymous.

	/**
	 * The one-argument form passes true for the uniqueness check, as the two-argument form shows.
	 * The system form flips the second argument and skips the uniqueness check.
	 */
	void bindProducerFor(String eventId)
	throws FabricEventDispatcherException
	{
		boundEventIds.bindEventId(eventId, false, true);
	} // bindProducerFor.

	void bindProducerFor(String eventId, boolean checkUniqueness)
	throws FabricEventDispatcherException
	{
		boundEventIds.bindEventId(eventId, false, checkUniqueness);
	} // bindProducerFor.

	void bindProducerForSystem(String eventId)
	throws FabricEventDispatcherException
	{
		boundEventIds.bindEventId(eventId, true, false);
	} // bindProducerForSystem.

	/**
	 * The default unbind is forced. The system form passes false.
	 */
	void unbindProducerFor(String eventId)
	{
		boundEventIds.unbindEventId(eventId, true);
	} // unbindProducerFor.

	void unbindProducerFor(String eventId, boolean isForced)
	{
		boundEventIds.unbindEventId(eventId, isForced);
	} // unbindProducerFor.

	void unbindProducerForSystem(String eventId)
	{
		boundEventIds.unbindEventId(eventId, false);
	} // unbindProducerForSystem.

	/**
	 * Reads the dispatcher directly, so calling this before initInternal or after destroyInternal
	 * throws NullPointerException. isBoundEventId below has the same precondition.
	 */
	public boolean hasBoundEventIds()
	{
		return dispatcher.hasBoundEventIds();
	} // hasBoundEventIds.

	boolean isBoundEventId(String eventId)
	{
		return dispatcher.isBoundEventId(eventId);
	} // isBoundEventId.

	/**
	 * Advisories are always raised with INHERITED scope. The dispatcher resolves what that means.
	 */
	void raiseAdvisory(AdvisoryEventDatagram advisoryEvent)
	throws FabricEventSourceException, FabricUnboundEventException, FabricEventException
	{
		dispatcher.raiseAdvisory(advisoryEvent, EventScope.INHERITED);
	} // raiseAdvisory.

	void raiseSystemAdvisory(AdvisoryEventDatagram advisoryEvent)
	throws FabricEventSourceException, FabricUnboundEventException, FabricEventException
	{
		dispatcher.raiseSystemAdvisory(advisoryEvent, EventScope.INHERITED);
	} // raiseSystemAdvisory.

	/**
	 * The default source scope is INHERITED. The trailing null is passed for the dispatcher's last
	 * parameter.
	 */
	void raiseEvent(ImmutableEventDatagram event, long timeToLive)
	throws FabricEventSourceException, FabricUnboundEventException, FabricEventException
	{
		raiseEvent(event, EventScope.INHERITED, timeToLive);
	} // raiseEvent.

	void raiseEvent(ImmutableEventDatagram event, EventScope fromScope, long timeToLive)
	throws FabricEventSourceException, FabricUnboundEventException, FabricEventException
	{
		dispatcher.raiseEvent(event, fromScope, timeToLive, null);
	} // raiseEvent.

	void raiseSystemEvent(ImmutableEventDatagram event)
	throws FabricEventSourceException, FabricUnboundEventException, FabricEventException
	{
		raiseSystemEvent(event, EventScope.INHERITED);
	} // raiseSystemEvent.

	void raiseSystemEvent(ImmutableEventDatagram event, EventScope fromScope)
	throws FabricEventSourceException, FabricUnboundEventException, FabricEventException
	{
		dispatcher.raiseSystemEvent(event, fromScope);
	} // raiseSystemEvent.

	/**
	 * Sends the request to one consumer reference and returns the dispatcher's reply datagram,
	 * waiting up to the timeout.
	 */
	ImmutableEventDatagram raiseRequest(RequestConsumerReference consumerRef, ImmutableEventDatagram request, long timeout)
	throws FabricEventSourceException, FabricUnboundEventException, FabricRequestException
	{
		return dispatcher.raiseRequest(consumerRef, request, timeout);
	} // raiseRequest.

	/**
	 * Distribution and reply-matching strategies are passed through unchanged, with source scope
	 * INHERITED. The result is an acknowledgement rather than a reply datagram.
	 */
	AcknowledgementEvent raiseRequest(EventDatagram request, RequestDistributionStrategy distributionStrategy, ReplyMatchStrategy matchStrategy, long timeout)
	throws FabricEventSourceException, FabricUnboundEventException, FabricEventException
	{
		return dispatcher.raiseRequest(request, EventScope.INHERITED, distributionStrategy, matchStrategy, timeout);
	} // raiseRequest.

	AcknowledgementEvent raiseSystemRequest(EventDatagram request, RequestDistributionStrategy distributionStrategy, ReplyMatchStrategy matchStrategy, long timeout)
	throws FabricEventSourceException, FabricUnboundEventException, FabricEventException
	{
		return dispatcher.raiseSystemRequest(request, EventScope.INHERITED, distributionStrategy, matchStrategy, timeout);
	} // raiseSystemRequest.

	AcknowledgementEvent raiseSystemRequest(EventDatagram request, EventScope fromScope, RequestDistributionStrategy distributionStrategy, ReplyMatchStrategy matchStrategy, long timeout)
	throws FabricEventSourceException, FabricUnboundEventException, FabricEventException
	{
		return dispatcher.raiseSystemRequest(request, fromScope, distributionStrategy, matchStrategy, timeout);
	} // raiseSystemRequest.

	/**
	 * The base always reports a valid connection.
	 */
	boolean isConnectionValid()
	{
		return true;
	} // isConnectionValid.

	/**
	 * The flow is null when the component is unbound. It is still passed to addEventFlow, which
	 * does nothing here.
	 */
	SourceEventFlowImpl addSourceEventFlow(String eventTypeId, EventFlowEntity entity, String entityName, EventScope targetEntityScope, boolean isSystem)
	{
		SourceEventFlowImpl result = makeSourceEventFlow(eventTypeId, entity, entityName, targetEntityScope, isSystem);
		addEventFlow(result);
		return result;
	} // addSourceEventFlow.

	/**
	 * Consumer scope, name, mode, filter and selector all come from the consumer. The consumer
	 * gets the flow attached before it is added, even when the flow is null.
	 */
	SinkEventFlowImpl addSinkEventFlow(EventFlowEntity entity, String entityName, AbstractFabricConsumer consumer, boolean isSystem)
	{
		SinkEventFlowImpl result = makeSinkEventFlow(
			entity,
			entityName,
			consumer.getEventScope(),
			consumer.getName(),
			consumer.getMode(),
			consumer.getEventFilter(),
			consumer.getEventSelector(),
			isSystem
		);
		return doAddSinkEventFlow(consumer, result);
	} // addSinkEventFlow.

	/**
	 * Same as the overload above, except the explicit eventTypeIds replace the consumer's own
	 * event filter.
	 */
	SinkEventFlowImpl addSinkEventFlow(EventFlowEntity entity, String entityName, String eventTypeIds, AbstractFabricConsumer consumer, boolean isSystem)
	{
		SinkEventFlowImpl result = makeSinkEventFlow(
			entity,
			entityName,
			consumer.getEventScope(),
			consumer.getName(),
			consumer.getMode(),
			eventTypeIds,
			consumer.getEventSelector(),
			isSystem
		);
		return doAddSinkEventFlow(consumer, result);
	} // addSinkEventFlow.

	/**
	 * Builds from explicit values with no consumer, so nothing gets the flow attached.
	 */
	SinkEventFlowImpl addSinkEventFlow(EventFlowEntity entity, String entityName, EventScope targetEntityScope, String consumerName, String consumerMode, String eventTypeIds, String eventSelector, boolean isSystem)
	{
		SinkEventFlowImpl result = makeSinkEventFlow(entity, entityName, targetEntityScope, consumerName, consumerMode, eventTypeIds, eventSelector, isSystem);
		addEventFlow(result);
		return result;
	} // addSinkEventFlow.

	private SinkEventFlowImpl doAddSinkEventFlow(AbstractFabricConsumer consumer, SinkEventFlowImpl result)
	{
		consumer.setEventFlow(result);
		addEventFlow(result);
		return result;
	} // doAddSinkEventFlow.

	void addEventFlow(EventFlowImpl eventFlow)
	{} // addEventFlow.

	/**
	 * Removes the flow stored on the consumer. A null consumer or a consumer with no flow is
	 * ignored.
	 */
	void onConsumerRemoved(AbstractFabricConsumer consumer)
	{
		if (consumer != null  &&  consumer.eventFlow != null)
			removeEventFlow(consumer.eventFlow);
	} // onConsumerRemoved.

	/**
	 * Builds a new flow from the identifying values only, with scope null and isSystem false, and
	 * hands it to removeEventFlow. When unbound the flow is null.
	 */
	void removeSourceEventFlow(String eventTypeId, EventFlowEntity entity, String entityName)
	{
		removeEventFlow(makeSourceEventFlow(eventTypeId, entity, entityName, null, false));
	} // removeSourceEventFlow.

	void removeSinkEventFlow(EventFlowEntity entity, String entityName, String eventTypeIds)
	{
		removeEventFlow(makeSinkEventFlow(entity, entityName, null, null, null, eventTypeIds, null, false));
	} // removeSinkEventFlow.

	void removeEventFlow(EventFlowImpl eventFlow)
	{} // removeEventFlow.

	/**
	 * Returns null unless both reference and moderator are set. An explicit scope other than
	 * INHERITED wins; null or INHERITED falls back to the component's scope. For example,
	 * INHERITED on a GLOBAL component gives GLOBAL.
	 */
	private SourceEventFlowImpl makeSourceEventFlow(String eventTypeId, EventFlowEntity entity, String entityName, EventScope entityScope, boolean isSystem)
	{
		return reference != null  &&  moderator != null ?
			   new SourceEventFlowImpl(
				   eventTypeId,
				   moderator.getFabricNode().getName(),
				   type,
				   name,
				   reference.getModel(),
				   getOwnerName(),
				   entity,
				   entityName,
				   entityScope != null  &&  entityScope != EventScope.INHERITED ? entityScope : getEventScope(),
				   isSystem
			   ) :
			   null;
	} // makeSourceEventFlow.

	/**
	 * Unlike the source variant, entityScope is passed as given, with no INHERITED fallback.
	 * eventTypeIds serve both as the constructor's event ids and as the event filter.
	 */
	private SinkEventFlowImpl makeSinkEventFlow(EventFlowEntity entity, String entityName, EventScope entityScope, String consumerName, String consumerMode, String eventTypeIds, String eventSelector, boolean isSystem)
	{
		SinkEventFlowImpl result;

		if (reference != null  &&  moderator != null)
		{
			result = new SinkEventFlowImpl(
				eventTypeIds,
				moderator.getFabricNode().getName(),
				type,
				name,
				reference.getModel(),
				getOwnerName(),
				entity,
				entityName,
				entityScope,
				isSystem
			);
			result.setConsumerName(consumerName);
			result.setConsumerMode(consumerMode);
			result.setEventFilter(eventTypeIds);
			result.setEventSelector(eventSelector);
		} // if.
		else
			result = null;

		return result;
	} // makeSinkEventFlow.

	@Override
	public boolean isNativeContext(MFSession session)
	{
		// The base treats every session as native.
		return true;
	} // isNativeContext.

	protected Metaset getMetaset()
	{
		// The base has no metaset and always returns null.
		return null;
	} // getMetaset.

} // AbstractFabricComponent.
