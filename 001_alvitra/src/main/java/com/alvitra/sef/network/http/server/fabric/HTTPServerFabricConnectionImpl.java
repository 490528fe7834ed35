/*
 * Holds the server side of one fabric connection for one HTTP client session. After construction,
 * init ties the connection to its acceptor and first servlet request; open then sets identity,
 * lease and timezone data and returns an info snapshot, and close raises an advisory and tears
 * down accessors, the reverse processor and the SL request holders. Concurrent maps keep service
 * and dataspace accessors by unique name and completion waiters by event id. For non-REST clients,
 * SL file and audio requests are sent to the browser as JSON through the reverse processor, and
 * the calling thread blocks on a waiter until eventCompleted delivers the client's confirmation or
 * the timeout passes.
 */
package com.alvitra.sef.network.http.server.fabric;

import com.alvitra.Trace;
import com.alvitra.Version;
import com.alvitra.cli.ds.DataspaceAccessor;
import com.alvitra.cli.ds.DataspaceType;
import com.alvitra.cli.service.ServiceAccessor;
import com.alvitra.cli.tlp.ClientId;
import com.alvitra.cli.tlp.FabricConnectionException;
import com.alvitra.cli.tlp.PingResult;
import com.alvitra.lib.fs.client.FileInfo;
import com.alvitra.lib.utils.StringUtils;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.IAbstractExceptionEvent;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.OpaqueDatagram;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.advisory.HTTPClientAdvisory;
import com.alvitra.sdo.advisory.HTTPRestClientAdvisory;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.event.OpaqueDatagramFactory;
import com.alvitra.sdo.excp.FabricEventException;
import com.alvitra.sdo.operation.SLAudioMessage;
import com.alvitra.sdo.operation.SLFileMessage;
import com.alvitra.sdo.utils.SDOUtils;
import com.alvitra.sdo.vcard.vCard;
import com.alvitra.sef.DomainConstraint;
import com.alvitra.sef.FabricEventDispatcherException;
import com.alvitra.sef.FabricEventSourceException;
import com.alvitra.sef.FabricRequestException;
import com.alvitra.sef.FabricRequestListener;
import com.alvitra.sef.FabricUnboundEventException;
import com.alvitra.sef.InvalidRangeBoundaryTypeException;
import com.alvitra.sef.RangeConstraint;
import com.alvitra.sef.accessor.FabricComponentAccessorException;
import com.alvitra.sef.dispatcher.AbstractHTTPServerFabricConnection;
import com.alvitra.sef.dispatcher.HTTPSLSessionImpl;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.moderator.ModeratorUtils;
import com.alvitra.sef.network.http.acceptor.HTTPAcceptor;
import com.alvitra.sef.network.http.server.authentication.AuthenticationHelper;
import com.alvitra.sef.network.http.server.jetty.WarDeployer;
import com.alvitra.sef.network.http.server.jetty.fabric.FabricConnectionsProvider;
import com.alvitra.sef.network.http.server.servlet.StaticMethodWrapper;
import com.alvitra.sef.network.http.server.utils.HTTPUtils;
import com.alvitra.sef.security.AuthenticationType;
import com.alvitra.sef.security.Organization;
import com.alvitra.sef.security.SecurityManagerException;
import com.alvitra.sef.security.User;
import com.alvitra.slex.slang.SLSession;
import com.alvitra.slex.slang.SLSessionException;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.sound.sampled.AudioFormat;

import org.eclipse.jetty.server.session.AbstractSession;

/**
 * Connection state is read and changed by servlet threads and by fabric request listeners, so
 * accessor and waiter maps are concurrent, and open and close synchronize on this instance around
 * the closed flag. A leasePeriod of -1 is a sentinel set by setRemoved(true): isLeasePeriodExpired
 * and isRemoved report it, and close then raises LEASE_EXPIRED instead of honouring DETACH.
 */
public class HTTPServerFabricConnectionImpl extends AbstractHTTPServerFabricConnection implements
    HTTPServerFabricConnection {
    /**
     * Lease of this connection.
     */
    protected long leasePeriod = 60000L;
    /**
     * Session timeout, in ms.
     */
    protected long sessionTimeout = 60000L;
    /**
     * Maximum time server wait for new event after reverse connection returns empty set. If this value too high,
     * disconnect detections may be delayed. If too low, reverse connections can be just CPU consuming.
     * try to make this value considerably less than leasePeriod (at least 2 times less).
     */
    protected long reverseConnectionHoldTimeout = 10000L;
    /**
     * Last access time.
     */
    protected long lastAccessTime;
    /**
     * Open link mode.
     */
    protected LinkMode openLinkMode = LinkMode.START;
    /**
     * Close link mode.
     */
    protected LinkMode closeLinkMode = LinkMode.STOP;
    /**
     * If true, connection was removed from connection factory.
     */
    protected boolean isRemoved = false;
    /**
     * If true, connection was closed.
     */
    protected boolean isClosed = false;
    /**
     * Server timezone offset in minutes. For example for GMT+3 offset = 180.
     */
    protected int timeZoneOffset;
    /**
     * Server timezone (string representation).
     */
    protected String timeZoneString = "";
    /**
     * Service accessors.
     */
    private transient Map<String, ServiceAccessor> serviceAccessors = new ConcurrentHashMap<String, ServiceAccessor>();
    /**
     * Dataspace accessors.
     */
    private transient Map<String, DataspaceAccessor> dataspaceAccessors = new ConcurrentHashMap<String, DataspaceAccessor>();
    /**
     * Event completion waiters.
     */
    private transient Map<Long, HTTPEventCompletionWaiter> eventCompletionWaiters = new ConcurrentHashMap<Long, HTTPEventCompletionWaiter>();
    /**
     * Timeout in ms for sending and confirmation of file transfers open request event via consumers connected directly to http client.
     */
    private transient long fileTransfersDirectConsumersTimeoutMs = 20000L;
    /**
     * Fabric connections provider.
     */
    private transient FabricConnectionsProvider fabricConnectionsProvider;
    /**
     * Reverse processor used to send messages back to the HTTP client.
     */
    private transient ReverseProcessor reverseProcessor;
    /**
     * Tracks SL file download and upload requests for this connection; built in the constructor,
     * closed on an ATTACH reopen and on close, and given the read, write, skip and close
     * operations that the file listener does not forward to the client.
     */
    private transient SLFileDownloadUploadRequestsHolder slFileDownloadUploadRequestsHolder;
    /**
     * Tracks SL audio streams for this connection; the audio listener opens entries on
     * OPEN_FOR_READ and closes them on CLOSE_READING or when opening fails.
     */
    private transient SLAudioRequestsHolder slAudioRequestsHolder;
    /**
     * Associated HTTP acceptor.
     */
    private transient HTTPAcceptor acceptor;
    /**
     * Initial HTTP request.
     */
    private transient HttpServletRequest request;
    /**
     * HTTP session id.
     */
    private transient String httpSessionId;
    /**
     * Context path used to create new requests
     */
    private transient String initialContextPath;
    /**
     * Whether the lease period is the default one.
     */
    protected boolean leasPeriodIsDefault = false;
    
    /**
     * Constructor.
     * 
     * @param type   Type name of fabric component.
     * @param name   Name of fabric component.
     * @param context Runtime environment.
     */
    public HTTPServerFabricConnectionImpl(String type, String name, RuntimeContext context) {
        super(type, name, context);
        
        // Starts the expiry clock at construction, so getExpirationTime counts from creation until
        // open or touch refreshes the time.
        lastAccessTime = System.currentTimeMillis();
        
        // The reverse processor and both holders get this connection so they can call back into
        // it. These are the only assignments of the three fields in this class; an ATTACH reopen
        // and close only call close on them.
        reverseProcessor = new AsyncReverseProcessor(this);
        slFileDownloadUploadRequestsHolder = new SLFileDownloadUploadRequestsHolder(this);
        slAudioRequestsHolder = new SLAudioRequestsHolder(this);
    }

    /**
     * Initialize fabric connection.
     */
    public void init(HTTPAcceptor acceptor, HttpServletRequest request) {
        // init must run before open: open reads request, acceptor and fabricConnectionsProvider,
        // and setLeasePeriod with -1 needs the acceptor configuration.
        this.acceptor = acceptor;
        this.request = request;
        
        // Get associated fabric connections provider
        fabricConnectionsProvider = FabricConnectionsProvider.getProviderFromRequest(request);
        
        // Only the first init records the context path, so later requests on the same connection
        // keep the path of the request that created it.
        if (this.initialContextPath == null) {
            initialContextPath = AuthenticationHelper.getRequestContextPath(request);
        }
        
        // initClientInfo runs last, after acceptor and request are stored, so it sees the new
        // values.
        initClientInfo(acceptor, request);
    }

    @Override
    public String getInitialContextPath() {
        return initialContextPath;
    }
    
    /**
     * Open connection.
     * 
     * @param name                  Connection name.
     * @param description           Connection description.
     * @param clientId              Client id.
     * @param scope                 Event scope.
     * @param leasePeriod           Lease time, in ms.
     * @param openMode              Open link mode.
     * @return                      Currently opened (or already existing) connection info
     * @throws FabricConnectionException
     *                              In case of any error.
     * @throws SecurityManagerException
     */
    @Override
    public HTTPServerFabricConnectionInfo open(
        String name,
        String description,
        ClientId clientId,
        EventScope scope,
        long leasePeriod,
        LinkMode openMode) throws FabricConnectionException, SecurityManagerException {
        // Passes a null type, and the typed overload skips null values, so the connection keeps
        // the type it already has.
        return open(name, null, description, clientId, scope, leasePeriod, openMode);
    }

    /**
     * Open connection.
     * 
     * @param name                  Connection name.
     * @param type                  Connection type.
     * @param description           Connection description.
     * @param clientId              Client id.
     * @param scope                 Event scope.
     * @param leasePeriod           Lease time, in ms.
     * @param openMode              Open link mode.
     * @return                      Currently opened (or already existing) connection info
     * @throws FabricConnectionException
     *                              In case of any error.
     * @throws SecurityManagerException
     */
    @Override
    public HTTPServerFabricConnectionInfo open(
        String name,
        String type,
        String description,
        ClientId clientId,
        EventScope scope,
        long leasePeriod,
        LinkMode openMode) throws FabricConnectionException, SecurityManagerException {
        // A client id with a null or empty domain takes the runtime context's domain; for example,
        // domain "" becomes whatever context.getDomain() returns.
        if (clientId != null && (clientId.getDomain() == null || clientId.getDomain().length() == 0)) {
            clientId.setDomain(getSysplexDomain());
        }

        // The node tag is added before the duplicate lookup below, so the clientId string compared
        // there already contains this node's name.
        if (clientId != null) {
            clientId.add("node", this.context.getName());
        }

        // Single-login rule for non-REST clients: another opened connection of the same user whose
        // clientId string matches this one is a conflict. Without ATTACH the open fails; with
        // ATTACH the other connection is told it was intercepted and then removed and closed.
        if (!isRest() && clientId != null) {
            HTTPServerFabricConnection c =
                this.fabricConnectionsProvider.getConnectionForUserAndClientId(getUserName(), clientId);
            if (c != null && c.isOpened() && c != this && c.getClientId() != null
                && clientId.toString().equals(c.getClientId().toString())) {
                if (openMode != LinkMode.ATTACH) {
                    log(Trace.Level.ERROR, "User " + getUserName() + " already logged in session '"
                        + c.getHttpSessionId() + "' with clientId '" + c.getClientId() + "'. Logout or use reconnect.");

                    throw new SecurityManagerException(6002,
                        "User " + getUserName() + " already logged in another session. Logout or use reconnect.");
                } else {
                    // The interception notice goes out before removal, while the old connection's
                    // reverse processor can still deliver it to its client.
                    c.getReverseProcessor().sendReverseMessage("{\"intercepted\" : true}", false);
                    this.fabricConnectionsProvider.removeAndCloseConnection(c.getHttpSessionId(), false);
                    Trace.logDebug(this, "{} connection intercepted.", c);
                }
            }
        }

        // If it's attach then close the previous reverse processor
        if (openMode == LinkMode.ATTACH) {
            openLinkMode = LinkMode.ATTACH;

            if (isOpened()) {
                getReverseProcessor().close();
                getSLFileDownloadUploadRequestsHolder().close();
                getSLAudioRequestsHolder().close();
            }
        }
        
        // Each property is set only when its argument is non-null, so a repeated open can change
        // some properties and keep the rest.
        if (name != null) {
            doSetName(name);
        }
        if (type != null) {
            doSetType(type);
        }
        if (description != null) {
            setDescription(description);
        }
        if (clientId != null) {
            setClientId(clientId);
        }
        if (scope != null) {
            setEventScope(scope);
        }
        
        // Timezone values are taken again on each open, from the JVM default zone at that moment.
        setTimeZoneParams();

        // open() throws if the connection was closed, binds the advisory producer and raises
        // CLIENT_CONNECTED.
        open();
        
        // Test if session wasn't invalidated (closed) between
        // validating and opening of fabric connection
        AbstractSession session = (AbstractSession)request.getSession(false);
        if (session == null || !session.isValid()) {
            log(Trace.Level.ERROR, "It seems that session was expired or invalidated while opening a connection. " +
                "Closing this connection.");
            
            try {
                // Errors from close are ignored, so the caller always gets the 1015 exception
                // below.
                close();
            } catch (Exception exception) {}
            
            throw new FabricConnectionException(1015, "HTTP session was closed.");
        }
        
        // setLeasePeriod must be called here only,
        // otherwise Exception above can cause setting of wrong leasePeriod
        setLeasePeriod(leasePeriod);
        
        // The acceptor configures the session timeout in minutes; for example, 30 becomes 30 * 60
        // * 1000 = 1,800,000 ms.
        sessionTimeout = acceptor.getConfiguration().getSessionTimeout() * 60 /* convert minutes to seconds */ * 1000;

        HTTPServerFabricConnectionInfo info = new HTTPServerFabricConnectionInfo();
        info.component.fabricAddress = getFabricAddress();
        info.component.description = getDescription();
        info.component.eventScope = getEventScope();
        info.component.name = getName();
        info.component.type = getType();
        // Takes the first registered URL as the session id; iterator().next() needs at least one
        // URL to exist after open.
        info.sessionId = (String)getURLs().iterator().next();
        info.clientId = getClientId();
        // Reports the field, not the argument, so a requested -1 shows up here as the lease
        // derived from the acceptor configuration.
        info.leasePeriod = this.leasePeriod;
        info.sessionTimeout = sessionTimeout;
        info.creationTime = getTimestamp();
        info.lastAccessTime = lastAccessTime;
        info.openLinkMode = openLinkMode;
        info.closeLinkMode = closeLinkMode;
        info.timeZoneOffset = timeZoneOffset;
        info.userName = getUserName();
        info.reverseConnectionHoldTimeout = reverseConnectionHoldTimeout;
        info.hostTimezone = getHostTimezone().getID();
        info.nodeTimezone = getNodeTimezone().getID();
        return info;
    }

    @Override
    public void open() throws FabricConnectionException, SecurityManagerException {
        // The access time is refreshed before the closed check, so even an open that then throws
        // updates it.
        lastAccessTime = System.currentTimeMillis();
        
        // Holding the same lock as the synchronized close means open cannot interleave with a
        // close, and a connection that was closed once can never be opened again.
        synchronized(this) {
            // This is important
            // To make sure that even if user saved connection reference
            // (snapshot) he won't be able to open already closed connection
            if (isClosed) {
                throw new FabricConnectionException(1002, "Cannot open already closed connection.");
            }

            super.open();
        }
        
        try {
            // The advisory producer is bound under an event id chosen by isRest. A binding failure
            // is only logged, so opening continues, and raiseClientAdvisory below also swallows
            // its own errors.
            String eventId = isRest() ? "advisory.client.http.rest" : "advisory.client.http";
            bindProducerForSystem(eventId);
        } catch (FabricEventDispatcherException exception) {
            Trace.logException(this, exception, true);
        }

        log(Trace.Level.DEBUG, "New connection opened.");
        
        raiseClientAdvisory(HTTPClientAdvisory.Type.CLIENT_CONNECTED, "HTTP Client connected.");
    }

    @Override
    public synchronized void close() throws FabricConnectionException {
        log(Trace.Level.DEBUG, "Closing connection.");
        
        // Advisories are raised only for an opened connection. While the lease is still valid,
        // DETACH returns at once: nothing is closed and isClosed stays false. Once the lease has
        // expired (leasePeriod -1), close always goes on to tear everything down.
        if (this.isOpened()) {
            if (!isLeasePeriodExpired()) {
                // Lease period isn't expired, so try the detach/stop
                if (closeLinkMode == LinkMode.DETACH) {
                    // Don't close at all in case of detaching from this fabric connection
                    return;
                }

                // It is just a regular disconnect
                raiseClientAdvisory(HTTPClientAdvisory.Type.CLIENT_DISCONNECTED, "HTTP Client disconnected.");
            } else {
                // Lease period is expired
                raiseClientAdvisory(HTTPClientAdvisory.Type.LEASE_EXPIRED, "HTTP Client lease period expired, disconnecting.");
            }
        }
        
        // Set before teardown and also for a connection that was never opened, so any later open
        // fails with 1002.
        isClosed = true;
        
        // Remove service accessors
        serviceAccessors.clear();
        // Remove dataspace accessors
        dataspaceAccessors.clear();
        
        // Close all opened resources in the parent class (slink session, etc.)
        super.close();
        
        // Failures while closing the reverse processor or holders are logged at debug and
        // swallowed, so close still completes and logs "Connection closed."
        try {
            // Close the reverse processor
            getReverseProcessor().close();
            // Close reverse processors of all file download uploads slink sessions
            getSLFileDownloadUploadRequestsHolder().close();
            // Close reverse processors of all audio slink sessions
            getSLAudioRequestsHolder().close();
         
        } catch (Exception exception) {
            log(Trace.Level.DEBUG, "Error during connection close.");
            Trace.logException(this, exception, true);
        }

        log(Trace.Level.DEBUG, "Connection closed.");
    }

    @Override
    public User createUser(String name, String password, String description, String domain, vCard vcard) throws SecurityManagerException {
        User user;
        // A session user named "anonymous" (compared case-insensitively) can register others only
        // if the exchange allows anonymous registration and, when an acceptor is set, the acceptor
        // does too. A null domain falls back to the context domain, and without an acceptor the
        // drop box flag is false.
        if( getUserName().equalsIgnoreCase("anonymous") ) {
            boolean errorState = !context.getExchange().anonymousRegistration() || (acceptor != null && !acceptor.anonymousRegistration());
            
            if( errorState ) {
                throw new SecurityManagerException(6083, "Anonymous Registration is Currently Unavailable.");
            } else {
                if (domain == null) {
                    domain = context.getDomain();
                }

                user = createUserAnonymous(name, password, description, domain, vcard, acceptor != null &&
                    acceptor.getConfiguration().isEnableDropBox());
            }
        } else {
            try {
                // A named session user creates the account through the security manager. If a
                // domain is given, the user joins the first organization with that domain; with no
                // match, no organization is set. The user is then added to the "HTTP" group. This
                // branch reads acceptor without a null check, so init must have run.
                com.alvitra.sef.security.SecurityManager security = getSecurityManager();
                
                user = security.createUser(name, password, description, vcard);
                
                if (domain != null) {
                    List<Organization> organizations = security.getOrganizations();
                    for (Organization organization : organizations) {
                        if (organization.getDomain().equals(domain)) {
                            security.setUserOrganization(name, organization.getName().toString());
                            break;
                        }
                    }
                }
                
                security.addUserToGroup(name, "HTTP");
                
                if (acceptor.getConfiguration().isEnableDropBox()) {
                    user.setDropBoxOwner(true);
                    security.updateUser(user);
                }
            } catch (FabricConnectionException exception) {
                // The connection exception is wrapped with its error code kept, so callers see one
                // exception type with the original code.
                throw new SecurityManagerException(exception.getErrorCode(), exception);
            }
        }
        
        return user;
    }

    @Override
    public void createServiceAccessor(
        String nodeName,
        String serviceType,
        String serviceName,
        String uniqueName) throws FabricConnectionException, FabricComponentAccessorException {
        // Fast check
        if (serviceAccessors.containsKey(uniqueName)) {
            throw new FabricComponentAccessorException(6000,
                "Service accessor with name '" + uniqueName + "' already exists.");
        }
        
        ServiceAccessor accessor;
        // A null node name picks the overload without a node; otherwise the accessor is created
        // for the given node.
        if (nodeName == null) {
            accessor = createServiceAccessor(serviceType, serviceName);
        } else {
            accessor = createServiceAccessor(nodeName, serviceType, serviceName);
        }
        
        // Use putIfAbsent to make the add thread-safe
        if (serviceAccessors.putIfAbsent(uniqueName, accessor) != null) {
            // There is an accessor with such unique name (race condition), close new one and throw an exception
            accessor.close();
            throw new FabricComponentAccessorException(6000,
                "Service accessor with name '" + uniqueName + "' already exists.");
        }
    }

    @Override
    public ServiceAccessor getOrCreateServiceAccessor(String serviceFullName, String uniqueName)
        throws FabricConnectionException, FabricComponentAccessorException {

        // An accessor already stored under this unique name is returned as is only when it reports
        // opened.
        ServiceAccessor accessor = serviceAccessors.get(uniqueName);
        
        if (accessor != null && accessor.isOpened()) {
            return accessor;
        }
        
        String nodeName;
        String serviceType;
        String serviceName;
        
        // A dotted full name is split. With three or more parts, the first three are node, service
        // type and service name, so "a.b.c.d" uses a, b and c. With two parts, there is no
        // explicit node, and the type may still carry one, which ModeratorUtils extracts.
        List<String> parts = StringUtils.split(serviceFullName, '.');
        if (parts.size() > 2) {
            // Use nodeName.serviceType.serviceName
            nodeName = parts.get(0);
            serviceType = parts.get(1);
            serviceName = parts.get(2);
        } else {
            // Use serviceType.serviceName
            serviceType = parts.get(0);
            serviceName = parts.get(1);
            
            nodeName = ModeratorUtils.extractNodeName(serviceType);
            // When a node is found inside the type, only the component part is kept as the service
            // type, so the two-part form ends up the same as the three-part one.
            if (nodeName != null) {
                serviceType = ModeratorUtils.extractComponentName(serviceType);
            }
        }
        
        if (nodeName == null) {
            accessor = createServiceAccessor(serviceType, serviceName);
        } else {
            accessor = createServiceAccessor(nodeName, serviceType, serviceName);
        }
        
        // Use putIfAbsent to make the add thread-safe
        ServiceAccessor existingAccessor = serviceAccessors.putIfAbsent(uniqueName, accessor);
        if (existingAccessor != null) {
            // There is an accessor with such unique name (race condition), close new one
            accessor.close();
            accessor = existingAccessor;
        }
        
        return accessor;
    }

    @Override
    public ServiceAccessor getServiceAccessor(String uniqueName)
    throws FabricConnectionException, FabricComponentAccessorException {
        ServiceAccessor accessor = serviceAccessors.get(uniqueName);
        
        if (accessor == null) {
            throw new FabricComponentAccessorException(6000,
                "Service accessor with name '" + uniqueName + "' doesn't exist.");
        }
        
        return accessor;
    }

    @Override
    public void createDataspaceAccessor(
        String nodeName,
        DataspaceType dataspaceType,
        String dataspaceName,
        String uniqueName) throws FabricConnectionException, FabricComponentAccessorException {
        // Fast check
        if (dataspaceAccessors.containsKey(uniqueName)) {
            throw new FabricComponentAccessorException(6000,
                "Dataspace accessor with name '" + uniqueName + "' already exists.");
        }
        
        DataspaceAccessor accessor;
        if (nodeName == null) {
            accessor = createDataspaceAccessor(dataspaceType, dataspaceName);
        } else {
            accessor = createDataspaceAccessor(nodeName, dataspaceType, dataspaceName);
        }
        
        // Use putIfAbsent to make the add thread-safe
        if (dataspaceAccessors.putIfAbsent(uniqueName, accessor) != null) {
            // There is an accessor with such unique name (race condition), close new one and throw an exception
            accessor.close();
            throw new FabricComponentAccessorException(6000,
                "Dataspace accessor with name '" + uniqueName + "' already exists.");
        }
    }

    @Override
    public DataspaceAccessor getOrCreateDataspaceAccessor(
        String nodeName,
        DataspaceType dataspaceType,
        String dataspaceName,
        String uniqueName) throws FabricConnectionException, FabricComponentAccessorException {
        // Unlike the service variant, a stored dataspace accessor is returned without checking
        // whether it is opened.
        DataspaceAccessor accessor = dataspaceAccessors.get(uniqueName);
        if (accessor != null) {
            return accessor;
        }
        
        if (nodeName == null) {
            accessor = createDataspaceAccessor(dataspaceType, dataspaceName);
        } else {
            accessor = createDataspaceAccessor(nodeName, dataspaceType, dataspaceName);
        }
        
        // Use putIfAbsent to make the add thread-safe
        DataspaceAccessor existingAccessor = dataspaceAccessors.putIfAbsent(uniqueName, accessor);
        if (existingAccessor != null) {
            // There is an accessor with such unique name (race condition), close new one
            accessor.close();
            accessor = existingAccessor;
        }
        
        return accessor;
    }

    @Override
    public DataspaceAccessor getDataspaceAccessor(String uniqueName)
    throws FabricConnectionException, FabricComponentAccessorException {
        // Plain lookup: an unknown name is an error (6000) rather than null, and nothing is
        // created here.
        DataspaceAccessor accessor = dataspaceAccessors.get(uniqueName);
        
        if (accessor == null) {
            throw new FabricComponentAccessorException(6000,
                "Dataspace accessor with name '" + uniqueName + "' doesn't exist.");
        }
        
        return accessor;
    }
    
    @Override
    public SLSession getSLSession(String sessionName) throws FabricConnectionException {
        // A null from the superclass becomes a 7009 "Session is closed." exception, so callers of
        // this override never receive null.
        SLSession slSession = super.getSLSession(sessionName);
        if (slSession == null) {
            throw new FabricConnectionException(7009, "Session is closed.");
        }
        return slSession;
    }

    @Override
    public void authenticate() throws SecurityManagerException, FabricConnectionException {
        super.authenticate();
    }

    public void setLinkMode(LinkMode mode) {
        // Open modes (START, ATTACH) and close modes (STOP, DETACH) go into separate fields, so
        // setting one never resets the other; any other value is ignored. close reads
        // closeLinkMode to decide whether to detach.
        switch (mode) {
        case START:
        case ATTACH:
            openLinkMode = mode;
            break;
        case STOP:
        case DETACH:
            closeLinkMode = mode;
            break;
        default:
            break;
        }
    }
    
    @Override
    public EventDatagramFactory getEventDatagramFactory() {
        // Both factories are shared singletons, not state of this connection.
        return EventDatagramFactory.getInstance();
    }
    
    @Override
    public OpaqueDatagramFactory getOpaqueDatagramFactory() {
        return OpaqueDatagramFactory.getInstance();
    }
    
    /**
     * Set timezone parameters (offset in minutes and timezone string).
     */
    private void setTimeZoneParams() {
        // The offset includes daylight saving in effect at call time and is converted from ms to
        // minutes; for example, a zone at -5 h with 1 h DST gives (-18000000 + 3600000) / 60000 =
        // -240.
        timeZoneOffset = (Calendar.getInstance().get(Calendar.ZONE_OFFSET) +
            Calendar.getInstance().get(Calendar.DST_OFFSET)) / 60000;
        // Stores the display name of the JVM default zone, not an id.
        timeZoneString = TimeZone.getDefault().getDisplayName();
    }

    /**
     * Get server timezone offset.
     * 
     * @return                  Server timezone offset.
     */
    public int getServerTimeZoneOffset() {
        return timeZoneOffset;
    }

    /**
     * Get timezone string representation.
     * 
     * @return                  Always an empty string.
     */
    public String getTimeZone() {
        return "";
    }

    @Override
    public void addURL(String url) {
        // Goes through doAddURL in the superclass; the first URL added becomes the session id
        // reported by open.
        super.doAddURL(url);
    }
    
    @Override
    public PingResult ping() {
        // Logs at debug as a liveness trace before the superclass builds the ping result.
        log(Trace.Level.DEBUG, "Client is alive.");
        
        return super.ping();
    }
    
    /**
     * Touch connection (updates last access time).
     */
    @Override
    public void touch() {
        // Refreshing lastAccessTime pushes the moment getExpirationTime reaches zero further out.
        lastAccessTime = System.currentTimeMillis();
    }

    /**
     * Set lease period.
     * 
     * @param leasePeriod       Lease period, in ms.
     */
    @Override
    public void setLeasePeriod(long leasePeriod) {
        // Any explicit call marks the lease as no longer the default.
        leasPeriodIsDefault = false;
        
        // -1 asks for the acceptor's session timeout; for example, 20 minutes gives 20 * 1000 * 60
        // = 1,200,000 ms. This path needs init to have set the acceptor.
        if (leasePeriod == -1) {
            leasePeriod = acceptor.getConfiguration().getSessionTimeout()*
                1000 * 60 /* convert minutes to milliseconds */;
        }
        
        this.leasePeriod = leasePeriod;
        
        // Keeps the hold timeout at no more than half the lease; for example, a lease of 15000
        // with the default hold of 10000 gives 10000 > 7500, so the hold becomes 7500.
        if (reverseConnectionHoldTimeout > this.leasePeriod / 2) {
            setReverseConnectionHoldTimeout(this.leasePeriod / 2);
        }
        
        log(Trace.Level.DEBUG, "leasePeriod set to " + leasePeriod + " ms.");
        
        // The servlet session inactivity interval follows the lease in whole seconds, truncated,
        // so 15500 ms becomes 15 s. Under the Servlet API, a value of zero or less means the
        // session does not time out.
        if (request != null) {
            HttpSession session = request.getSession(false);
            
            if (session != null) {
                session.setMaxInactiveInterval((int)(leasePeriod / 1000L));
            }
        }
    }
    
    /**
     * Get lease period.
     * 
     * @return                  Lease period, in ms.
     */
    @Override
    public long getLeasePeriod() {
        return leasePeriod;
    }
    
    @Override
    public void setReverseConnectionHoldTimeout(long reverseConnectionHoldTimeout) {
        // A zero or negative hold timeout falls back to the 10 s default before the lease check.
        if (reverseConnectionHoldTimeout <= 0) {
            reverseConnectionHoldTimeout = 10000L;
        }
        
        // Enforced only for a positive lease; for example, a lease of 12000 with a request of 8000
        // gives 16000 > 12000, so the hold becomes 6000 and an error is logged. With an expired
        // lease (-1), no cap applies.
        if (leasePeriod > 0 && reverseConnectionHoldTimeout * 2 > leasePeriod) {
            reverseConnectionHoldTimeout = leasePeriod / 2;
            log(Trace.Level.ERROR, "reverseConnectionHoldTimeout should be at least two times less than " +
                "leasePeriod. Setting reverseConnectionHoldTimeout to {} ms.", reverseConnectionHoldTimeout);
        }
        
        this.reverseConnectionHoldTimeout = reverseConnectionHoldTimeout;
        log(Trace.Level.DEBUG, "reverseConnectionHoldTimeout set to " + this.reverseConnectionHoldTimeout + " ms.");
    }
    
    @Override
    public long getReverseConnectionHoldTimeout() {
        return reverseConnectionHoldTimeout;
    }
    
    @Override
    protected void setURL() {
        // The session id is cached from the URL the superclass just set, so it equals the
        // connection URL until setHttpSessionId replaces it.
        super.setURL();
        
        httpSessionId = getURL();
    }

    @Override
    public String getHttpSessionId() {
        return httpSessionId;
    }
    
    @Override
    public void setHttpSessionId(String httpSessionId) {
        this.httpSessionId = httpSessionId;
    }
    
    @Override
    public boolean isClosed() {
        return isClosed;
    }

    @Override
    public void setRemoved(boolean expired) {
        log(Trace.Level.DEBUG, "Set fabric connection to " + (expired ? "expired" : "removed") + ".");

        // true marks lease expiry through the -1 sentinel, which makes close raise LEASE_EXPIRED
        // and skip the DETACH shortcut; false only sets the removed flag. Either way isRemoved()
        // then returns true.
        if (expired) {
            this.leasePeriod = -1;
        } else {
            isRemoved = true;
        }
    }
    
    @Override
    public boolean isRemoved() {
        return isRemoved || leasePeriod == -1;
    }
    
    @Override
    public boolean isLeasePeriodExpired() {
        return (leasePeriod == -1);
    }
    
    @Override
    protected long getExpirationTime() {
        // Returns the remaining lease in whole seconds; for example, a lease of 60000 last touched
        // 45000 ms ago gives (60000 - 45000) / 1000 = 15. The value goes negative once the lease
        // has passed, and it is -1 whenever the lease is not positive, including the expired
        // sentinel.
        return leasePeriod > 0 ? (leasePeriod - (System.currentTimeMillis() - lastAccessTime)) / 1000L : -1;
    }

    @Override
    public ImmutableEventDatagram raiseRequest(
        String consumerName,
        ImmutableEventDatagram request,
        long timeout) throws FabricConnectionException, FabricEventSourceException, FabricUnboundEventException,
                             FabricRequestException {
    	// The consumer is resolved by name through the moderator, and the call goes to the
    	// overload that takes a consumer.
    	return raiseRequest(getModerator().lookupRequestConsumer(consumerName), request, timeout);
    }
    
    @Override
    public void raiseEvent(ImmutableEventDatagram event, EventScope eventScope, long timeToLive)
        throws FabricConnectionException, FabricEventSourceException, FabricUnboundEventException,
            FabricEventException {
    	// XMPP message events are raised as system events
        if (event.getEventId().equals("event.xmpp.message")) {
        	// The system-event path takes no time-to-live, so timeToLive is ignored for these
        	// events.
        	super.raiseSystemEvent(event, eventScope);
        } else {
        	super.raiseEvent(event, eventScope, timeToLive);
        }
    }

    // Bind only if the event id isn't bound yet
    @Override
    public void bindProducerFor(String eventId) throws FabricConnectionException, FabricEventDispatcherException {
    	if (!isBoundEventId(eventId)) {
    		super.bindProducerFor(eventId);
    	}
    }
    
    @Override
    public StaticMethodWrapper getStaticMethodWrapper(Class<?> staticMethodClass) {
        // Returns a new wrapper on each call; nothing is cached per class.
        return new StaticMethodWrapper(staticMethodClass);
    }
    
    @Override
    public void setDomainConstraint(DomainConstraint domain)
    	throws FabricConnectionException, FabricEventDispatcherException {
    	
    	// Replaces a constraint by name: any existing one is dropped, and a new one is built from
    	// a HashSet copy of the given values, so duplicates collapse and later changes to the
    	// argument are not shared.
    	dropDomainConstraint(domain.getName());
    	DomainConstraint newDomain = createDomainConstraint(domain.getName(), domain.getDescription(),
    		new HashSet<>(domain.listValues()));
    	
    	super.setDomainConstraint(newDomain);
    }
    
    @Override
    public void setRangeConstraint(RangeConstraint range)
    	throws FabricConnectionException, FabricEventDispatcherException {
    	// An existing range is updated in place with the new bounds; otherwise a new range is
    	// created. A boundary type mismatch is rethrown as a dispatcher exception with code 6011.
    	RangeConstraint fabricRange = getRangeConstraint(range.getName());
    	if (fabricRange != null) {
    		try {
				fabricRange.setMinValue(range.getMinValue());
				fabricRange.setMaxValue(range.getMaxValue());
			} catch (InvalidRangeBoundaryTypeException exception) {
				throw new FabricEventDispatcherException(6011,
					"Update of range '" + range.getName() + "' failed.", exception);
			}
    	} else {
    		fabricRange = createRangeConstraint(range.getName(), range.getDescription(),
    			range.getMinValue(), range.getMaxValue());
    	}
    	
    	super.setRangeConstraint(fabricRange);
    }
    
    @Override
    public ReverseProcessor getReverseProcessor() {
        return reverseProcessor;
    }
    
    @Override
    public SLFileDownloadUploadRequestsHolder getSLFileDownloadUploadRequestsHolder() {
        return slFileDownloadUploadRequestsHolder;
    }
    
    @Override
    public SLAudioRequestsHolder getSLAudioRequestsHolder() {
        return slAudioRequestsHolder;
    }
 
    @Override
    public void setAuthenticationType(AuthenticationType type) throws FabricConnectionException {
        super.setAuthenticationType(type);
    }

    @Override
    public void setAuthenticationParameters(Map<String, String> parameters) throws FabricConnectionException {
        // Parameters should not be null for security manager
        if (parameters == null) {
        	// A null map is replaced with an empty one before it reaches the superclass.
        	parameters = new HashMap<String, String>();
        }
        
        super.setAuthenticationParameters(parameters);
    }
    
    @Override
    public HTTPEventCompletionWaiter createEventCompletionWaiter(long eventUniqueId) {
        log(Trace.Level.DEBUG, "Creating completion waiter, eventUniqueId: " + eventUniqueId);
        
        // The waiter is stored under the event's unique id. A second waiter created for the same
        // id replaces the first one in the map.
        HTTPEventCompletionWaiter waiter = new HTTPEventCompletionWaiter();
        
        eventCompletionWaiters.put(eventUniqueId, waiter);
        
        return waiter;
    }
    
    @Override
    public void removeEventCompletionWaiter(long eventUniqueId) {
        log(Trace.Level.DEBUG, "Removing completion waiter, eventUniqueId: " + eventUniqueId);

        // Called from the finally blocks of the send methods, so a waiter never outlives its
        // request.
        eventCompletionWaiters.remove(eventUniqueId);
    }
    
    @Override
    public void eventCompleted(long eventUniqueId, Object reply) {
        log(Trace.Level.DEBUG, "Event completion received, eventUniqueId: " + eventUniqueId);
        
        // A confirmation for an id with no waiter is ignored; for example, a reply that arrives
        // after the sender timed out and removed its waiter.
        HTTPEventCompletionWaiter waiter = eventCompletionWaiters.get(eventUniqueId);
        if (waiter != null) {
            // The reply is stored before completion is signalled, so a thread that wakes from
            // waitForCompletion reads the reply that came with it.
            waiter.setReply(reply);
            waiter.completed(true);
        }
    }

    /**
     * Get runtime version.
     */
    public String getRuntimeVersion() {
        // Returns the runtime's build version, not anything that depends on this connection.
        return Version.getVersion();
    }

    /**
     * Get sysplex domain (also known as name space).
     */
    public String getSysplexDomain() {
        // This is the same domain open assigns to a client id whose domain is empty.
        return context.getDomain();
    }

    /**
     * Get name of associated acceptor.
     */
    public String getAcceptorName() {
        // Reads the acceptor set by init.
        return acceptor.getName();
    }
    
    /**
     * Get list of organizations.
     */
    public List<String> listOrganizations() throws SecurityManagerException {
        // Reads organizations from the context's security manager, not from the per-connection one
        // that createUser uses.
        return context.getSecurityManager().listOrganizations();
    }
    
    /**
     * Return whether the session authentication is enabled (for REST that means API key authentication).
     */
    public boolean isApiKeyAuthenticationEnabled() throws SecurityManagerException {
        // Reads the acceptor's sessionAuthentication setting on each call.
        return acceptor.getConfiguration().getSessionAuthentication();
    }

    /**
     * Create SL file request consumer.
     */
    @Override
    protected void createSLFileRequestConsumer() {
        // Only "quilt" clients and REST connections get the SL file request consumer
        if ((getClientId() != null && getClientId().getResource().equals("quilt")) || isRest()) {
            super.createSLFileRequestConsumer();
        }
    }
    
    /**
     * Create SL file request listener.
     * 
     * @return          FabricRequestListener implementation.
     */
    @Override
    protected FabricRequestListener createSLFileMessageListener() {
        // Non-REST clients get a listener that forwards file operations to the browser; REST keeps
        // the superclass listener.
        if (isRest()) {
            return super.createSLFileMessageListener();
        }
        return new FabricRequestListener() {
            @Override
            public ImmutableEventDatagram onRequest(ImmutableEventDatagram event) throws FabricRequestException {
                if (event instanceof OpaqueDatagram) {
                    try {
                        SLFileMessage message = (SLFileMessage)
                            ((OpaqueDatagram)event).getData();
                        
                        Trace.logDebug(this, "{} File operation '{}' received. SLSession name: {}",
                            HTTPServerFabricConnectionImpl.this.toString(), message, message.getSLSessionName());
                        
                        // The response copies the identifying fields and the FILE_SYSTEM_* fields
                        // from the request; the switch below fills the length, file names or file
                        // infos as each operation needs.
                        SLFileMessage response = new SLFileMessage();
                        response.setOperation(message.getOperation());
                        response.setFilename(message.getFilename());
                        response.setLengthProcessed(message.getLengthProcessed());
                        response.setLengthTotal(message.getLengthTotal());
                        response.setComponentName(message.getComponentName());
                        response.setSLSessionName(message.getSLSessionName());
                        // Fields below for FILE_SYSTEM_* operations
                        response.setDstFilename(message.getDstFilename());
                        response.setRecursive(message.isRecursive());
                        response.setPermissions(message.getPermissions());
                        response.setUsername(message.getUsername());
                        response.setGroupname(message.getGroupname());
                        response.setOverwrite(message.isOverwrite());
                        switch (message.getOperation()) {
                        case CREATE:
                        case OPEN_FOR_APPEND:
                        case OPEN_FOR_WRITE:
                            // The following operations must be sent directly to http client,
                            // because it can have direct consumers that fully suport SL operations

                            sendSLFileMessage(message, getFileTransfersDirectConsumersTimeout());
                            break;
                            
                        case OPEN_FOR_READ:
                            // The timeout is computed and written into the message before it is
                            // sent, so the client sees the same limit the server waits with. A
                            // Long reply becomes the file length in the response.
                            message.setTimeout(getTimeoutForSelectFiles(message));
                            Object reply = sendSLFileMessage(message, message.getTimeout());
                            if (reply instanceof Long) {
                                response.setLength(((Long)reply).longValue());
                            }
                            break;
                            
                        case CLOSE_READING:
                        case CLOSE_WRITING:
                            // Close, write, read, skip and available are passed to the
                            // download/upload holder instead of going through sendSLFileMessage.
                            getSLFileDownloadUploadRequestsHolder().close(message);
                            break;
                            
                        case WRITE:
                            getSLFileDownloadUploadRequestsHolder().write(message);
                            break;
                            
                        case READ:
                            response.setLength(message.getLength());
                            // The response carries the requested length into the holder, which
                            // fills in the read result.
                            getSLFileDownloadUploadRequestsHolder().read(response);
                            break;
                            
                        case SKIP:
                            response.setLength(message.getLength());
                            getSLFileDownloadUploadRequestsHolder().skip(response);
                            break;
                            
                        case AVAILABLE_FOR_READ:
                            response.setLength(message.getLength());
                            getSLFileDownloadUploadRequestsHolder().getAvailable(response);
                            break;
                            
                        case LIST_DIRECTORY:
                        	message.setTimeout(getTimeoutForSelectFiles(message));
                            // The reply is cast to an array; null entries are dropped and the rest
                            // are turned into strings.
                            Object[] files = (Object[])sendSLFileMessage(message, message.getTimeout());
                            response.setFiles(Arrays.stream(files)
                                .filter(Objects::nonNull)
                                .map(Object::toString)
                                .collect(Collectors.toList()));
                            break;
                        case FILE_SYSTEM_GET_FILE_INFO:
                        case FILE_SYSTEM_LIST:
                        	message.setTimeout(getTimeoutForSelectFiles(message));
                        	// The client is expected to reply with a FileInfo array, which goes
                        	// into the response unchanged.
                        	FileInfo[] fileInfos = (FileInfo[])sendSLFileMessage(message, message.getTimeout());
                            response.setFileInfos(fileInfos);
                            break;
                            
                            // Not supported operations, just return empty response
                        case EXISTS:
                        case IS_DIRECTORY:
                        case CREATE_DIRECTORY:
                        case COMPLETE:
                            // These operations get a response flagged as not supported, without
                            // contacting the client.
                            response.setNotSupported();
                            break;
                        default:
                            break;
                        }
                        
                        // The response goes back to the requester as an opaque event with id
                        // "e.sys.sl.FileMessage".
                        return SDOUtils.createOpaqueEvent("e.sys.sl.FileMessage", response);
                    } catch (Exception exception) {
                        // Any failure, including a timeout, a client error reply or a cast error,
                        // is logged and turned into a FabricRequestException that carries only the
                        // message.
                        Trace.logException(this, exception, false);
                        throw new FabricRequestException(exception.getMessage());
                    }
                } else {
                    throw new FabricRequestException("Wrong event datagram (received '" + event.getClass().getSimpleName() + "', expected 'OpaqueDatagram').");
                }
            }
            
            private long getTimeoutForSelectFiles(SLFileMessage message) {
                // Wait limit: lease minus 10 s, falling back to 120 s when that is not positive
                // (including the -1 sentinel), then capped at the caller's timeout minus 3 s. For
                // example, a lease of 60000 and a message timeout of 30000 give min(50000, 27000)
                // = 27000.
                long timeout = getLeasePeriod() - 10000L;
                if (timeout <= 0) {
                	timeout = 120000L;
                }
                
                if (message.getTimeout() != -1) {
                    timeout = Math.min(timeout, message.getTimeout() - 3000L);
                }
                
                return timeout;
            }
        };
    }
    
    private Object sendSLFileMessage(Object message, long timeout)
    	throws IAbstractExceptionEvent, SDOException, InterruptedException {
    
        // Sends one message to the browser and blocks until its confirmation. The finally block
        // removes the waiter on every path, so the map does not keep waiters for failed or
        // timed-out requests.
        HTTPEventTransmitter wrapper = null;
        try {
            // The wrapper assigns the unique id that keys the waiter and that the client must echo
            // in its confirmation.
            wrapper = new HTTPEventTransmitter("", message);
            
            // The waiter is registered before sending, since eventCompleted ignores ids with no
            // waiter and a fast reply would otherwise be lost.
            HTTPEventCompletionWaiter waiter = createEventCompletionWaiter(wrapper.getEventUniqueId());
            
            // true asks the reverse processor to send this message directly.
            sendJson(wrapper, true);
            
            Trace.logDebug(this, "Waiting for confirmation on operation '" + message + "' (uid: " + wrapper.getEventUniqueId() + ").");
            
            waiter.waitForCompletion(timeout);
            
            // An unconfirmed wait is reported with the timeout in ms, for example "... during
            // 27000 ms."
            if (!waiter.completed()) {
                throw new FabricRequestException("File operation confirmation not received from http client during " + timeout + " ms.");
            }
            
            Trace.logDebug(this, "Confirmation received on operation: " + message + ", unique id: " + wrapper.getEventUniqueId());
            
            Object reply = waiter.getReply();
            
            // The client can report failure by replying with an exception, whose message goes into
            // the thrown error.
            if (reply instanceof Exception) {
                throw new FabricRequestException("File operation '" + message + "' failed. Cause: " + ((Exception)reply).getMessage());
            } else {
                return reply;
            }
        } finally {
            // wrapper is null only when its constructor threw, and then no waiter was registered.
            if (wrapper != null) {
                removeEventCompletionWaiter(wrapper.getEventUniqueId());
            }
        }
    }

    private void sendJson(Object object, boolean direct) throws IAbstractExceptionEvent  {
        // The message is serialized with the fabric JSON serializer obtained for the initial
        // request; a null result sends nothing.
        String reply = HTTPUtils.getJsonSerializerForFabric(getHttpRequest()).serialize(object);
        if (reply != null) {
            getReverseProcessor().sendReverseMessage(reply, direct);
        }
    }
    
    /**
     * Create SL audio request consumer.
     */
    @Override
    protected void createSLAudioRequestConsumer() {
        // Only "quilt" clients and REST connections get the SL audio request consumer
        if ((getClientId() != null && getClientId().getResource().equals("quilt")) || isRest()) {
            super.createSLAudioRequestConsumer();
        }
    }
    
    /**
     * Create SL audio request listener.
     * 
     * @return          FabricRequestListener implementation.
     */
    @Override
    protected FabricRequestListener createSLAudioMessageListener() {
        // Non-REST clients get a forwarding listener for audio; REST keeps the superclass
        // listener.
        if (isRest()) {
            return super.createSLAudioMessageListener();
        }
        return new FabricRequestListener() {
            @Override
            public ImmutableEventDatagram onRequest(ImmutableEventDatagram event) throws FabricRequestException {
                if (event instanceof OpaqueDatagram) {
                    try {
                        SLAudioMessage message = (SLAudioMessage)
                            ((OpaqueDatagram)event).getData();
                        
                        Trace.logDebug(this, "{} Audio operation '{}' received. SLSession name: {}",
                            HTTPServerFabricConnectionImpl.this.toString(), message, message.getSLSessionName());
                        
                        // The response starts as a copy of the request, including bytes and audio
                        // format; only OPEN_FOR_READ and READ change it below.
                        SLAudioMessage response = new SLAudioMessage();
                        response.setOperation(message.getOperation());
                        response.setComponentName(message.getComponentName());
                        response.setSLSessionName(message.getSLSessionName());
                        response.setLength(message.getLength());
                        response.setUniqueStreamId(message.getUniqueStreamId());
                        response.setBytes(message.getBytes());
                        response.setAudioFormat(message.getAudioFormat());
                        response.setResourceName(message.getResourceName());

                        switch (message.getOperation()) {
                            case OPEN_FOR_READ:
                                // The holder entry is opened before the client is contacted. If
                                // any step then fails, the entry is closed again before the
                                // exception is rethrown, so no stream stays registered after a
                                // failed open.
                                getSLAudioRequestsHolder().open(message);
                                try {
                                    message.setTimeout(getTimeoutForSelectAudio(message));
                                    
                                    Object reply = sendSLAudioMessage(message, message.getTimeout());
                                    
                                    // A reply array whose first element is an SLAudioMessage
                                    // supplies the audio format the client chose; any other reply
                                    // keeps the format copied from the request.
                                    if (reply instanceof Object[] && ((Object[])reply).length > 0 &&
                                        ((Object[])reply)[0] instanceof SLAudioMessage) {
                                        
                                        AudioFormat audioFormat = (((SLAudioMessage)((Object[])reply)[0]).getAudioFormat());
                                        response.setAudioFormat(audioFormat);
                                    }
                                } catch (Exception exception) {
                                    getSLAudioRequestsHolder().close(message);
                                    
                                    throw exception;
                                }
                                break;
                                
                            case CLOSE_READING:
                                try {
                                    // The close is sent with the message's own timeout, not
                                    // recomputed, and the holder entry is closed in finally even
                                    // if the client fails or does not answer.
                                    sendSLAudioMessage(message, message.getTimeout());
                                } finally {
                                    getSLAudioRequestsHolder().close(message);
                                }
                                break;
                                
                            case READ:
                                response.setLength(message.getLength());
                                // The read is filled locally by the audio holder from the
                                // requested length, without a round trip through
                                // sendSLAudioMessage.
                                getSLAudioRequestsHolder().read(response);
                                break;

                            default:
                                break;
                        }
                        
                        // The audio response goes back as an opaque event with id
                        // "e.sys.sl.AudioMessage".
                        return SDOUtils.createOpaqueEvent("e.sys.sl.AudioMessage",
                            response);
                    } catch (Exception exception) {
                        Trace.logException(this, exception, false);
                        throw new FabricRequestException(exception.getMessage());
                    }
                } else {
                    throw new FabricRequestException("Wrong event datagram (received '" + event.getClass().getSimpleName() + "', expected 'OpaqueDatagram').");
                }
            }
            
            private long getTimeoutForSelectAudio(SLAudioMessage message) {
                // Same limits as for files: for example, a lease of 5000 gives -5000, so the
                // fallback of 120000 is used, and a message timeout of -1 leaves it unchanged.
                long timeout = getLeasePeriod() - 10000L;
                if (timeout <= 0) {
                	timeout = 120000L;
                }
                
                if (message.getTimeout() != -1) {
                    timeout = Math.min(timeout, message.getTimeout() - 3000L);
                }
                
                return timeout;
            }
        };
    }
    
    private Object sendSLAudioMessage(Object message, long timeout)
    	throws IAbstractExceptionEvent, SDOException, InterruptedException {

        // Same protocol as sendSLFileMessage: register the waiter, send JSON, wait, then check for
        // completion and an exception reply; the waiter is removed in finally on every path.
        HTTPEventTransmitter wrapper = null;
        try {
            wrapper = new HTTPEventTransmitter("", message);
            
            HTTPEventCompletionWaiter waiter = createEventCompletionWaiter(wrapper.getEventUniqueId());
            
            sendJson(wrapper, true);
            
            Trace.logDebug(this, "Waiting for confirmation on operation '" + message + "' (uid: " + wrapper.getEventUniqueId() + ").");
            
            waiter.waitForCompletion(timeout);
            
            if (!waiter.completed()) {
                throw new FabricRequestException("Audio operation confirmation not received from http client during " + timeout + " ms.");
            }
            
            Trace.logDebug(this, "Confirmation received on operation: " + message + ", unique id: " + wrapper.getEventUniqueId());
            
            Object reply = waiter.getReply();
            
            if (reply instanceof Exception) {
                throw new FabricRequestException("Audio operation '" + message + "' failed. Cause: " + ((Exception)reply).getMessage());
            } else {
                return reply;
            }
        } finally {
            if (wrapper != null) {
                removeEventCompletionWaiter(wrapper.getEventUniqueId());
            }
        }
    }

    /**
     * Create anonymous user.
     */
    protected User createUserAnonymous(String name, String password, String description, String domain, vCard vcard, boolean dropBoxOwner)
        throws SecurityManagerException {
        // Anonymous registrations always join the "HTTP" group, created with the description
        // "Group of HTTP users" as needed by the superclass.
        return super.createUserAnonymous(name, password, description, vcard, "HTTP", "Group of HTTP users", domain, dropBoxOwner);
    }

    /**
     * Is this connection for REST Web clients?
     */
    protected boolean isRest() {
        // Returns false here, so in this class every isRest branch takes the non-REST path:
        // single-login checks, forwarding listeners and the plain advisory type.
        return false;
    }
    
    /**
     * Create HTTP client advisory.
     */
    protected HTTPClientAdvisory createAdvisory(HTTPClientAdvisory.Type type, String text) {
        // The advisory carries the HTTP session id, so listeners can match it to a connection.
        return isRest() ? new HTTPRestClientAdvisory(type, getHttpSessionId(), text) :
            new HTTPClientAdvisory(type, getHttpSessionId(), text);
    }

    /**
     * Raise HTTP client advisory.
     */
    private void raiseClientAdvisory(HTTPClientAdvisory.Type type, String text) {
        // Failures are logged and not thrown, so open and close go on even when the advisory
        // cannot be raised; the debug line is written only after a successful raise.
        HTTPClientAdvisory advisory = createAdvisory(type, text);

        try {
            raiseSystemAdvisory(advisory, EventScope.INHERITED);

            log(Trace.Level.DEBUG, "Raising client advisory " + advisory.toString());
        } catch (Exception exception) {
            log(Trace.Level.ERROR, "Raising client advisory failed. Cause: " +
                exception.getMessage());
        }
    }
    
    /**
     * Create HTTP session for SLink session.
     */
    @Override
    protected SLSession doCreateSLSession(String nodeName, boolean isSystem) throws SLSessionException {
        // isSystem is ignored: every SL session created here is an HTTPSLSessionImpl bound to this
        // connection and the given node.
        return new HTTPSLSessionImpl(this, nodeName);
    }

    @Override
    public long getFileTransfersDirectConsumersTimeout() {
    	// Used as the wait limit for CREATE and OPEN_FOR_* file operations.
    	return fileTransfersDirectConsumersTimeoutMs;
    }

    @Override
    public void setFileTransfersDirectConsumersTimeout(long fileTransfersDirectConsumersTimeoutMs) {
    	this.fileTransfersDirectConsumersTimeoutMs = fileTransfersDirectConsumersTimeoutMs;
    }
    
    @Override
    public WarDeployer getWarDeployer(HttpServletRequest request)
        throws FabricConnectionException, SecurityManagerException {

        // Only an existing user who is an administrator gets the deployer, read from the servlet
        // context of the given request; anyone else gets error 1016.
        if (getSecurityManager().lookupUser(getUserName()) != null &&
            getSecurityManager().lookupUser(getUserName()).isAdministrator()) {
            return (WarDeployer)request.getServletContext().getAttribute(WarDeployer.ATTRIBUTE);
        } else {
            throw new FabricConnectionException(1016, "Only administrator user can get war deployer.");
        }
    }
    
    @Override
    public String toString() {
        // This short form prefixes every message written through log, showing session id, opened
        // flag and lease.
        return "[ " + getHttpSessionId() + ", " + isOpened() + ", " + leasePeriod + "ms ]";
   }
    
    @Override
    public String toStringMaxInfo() {
        // The client id is shown as "as name" when it equals the connection name, and left out
        // when it is null.
        String clientId = getClientId() != null ? getClientId().toString() : null;
        if (clientId != null && getName().equals(clientId)) {
            clientId = "as name";
        }
        
        return "[ " + getType() + "." + getName() + ", isOpened: " + isOpened() + (clientId != null? ", clientId: " + clientId : "") +
            ", sessionId: " + getHttpSessionId() + ", user: " + getUserName() + ", leasePeriod: " + leasePeriod + "ms ]";
    }

    public void log(Trace.Level level, String message, Object... args) {
        // Returns early when the level is disabled, so the prefix string is not built for messages
        // that would be dropped.
        if (!Trace.isEnabled(getClass(), level)) {
            return;
        }

        // Every message gets this connection's toString prefix, so log lines can be tied to a
        // session.
        message = toString() + " " + message;

        switch (level) {
        case DEBUG:
            Trace.logDebug(this, message, args); break;
        case INFO:
            Trace.logInfo(this, message, args); break;
        case ERROR:
            Trace.logError(this, message, args); break;
        // Levels other than DEBUG, INFO and ERROR are written at debug.
        default:
            Trace.logDebug(this, message, args); break;
        }
    }
    
    @Override
    public HttpServletRequest getHttpRequest() {
        // Returns the request stored by the last init call; sendJson uses it to pick the JSON
        // serializer.
        return request;
    }
    
    public boolean isLeasPeriodIsDefault() {
        // Reads the flag that setLeasePeriod clears on every call.
        return leasPeriodIsDefault;
    }
}
