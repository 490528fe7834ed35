/*
 * Implements a client connection that reaches a remote Fabric node through a ClientExchange, which
 * carries every request, connect and disconnect. Opening tries the configured urls in order and
 * keeps the first that answers, then stores the node's user, time zones and charset. A forced
 * close tears down sessions, accessors, the security manager and the exchange, then starts a
 * ReconnectingWorker while reconnectAttempts is not 0. That worker calls reopen, which sets
 * isReopening for its whole run, reopens the connection and then restores consumers, accessors,
 * SLang sessions and repository accessors in that order. A non-null reconnectingWorker is the
 * single marker that reconnecting is under way.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.Trace;
import com.alvitra.Version;
import com.alvitra.cli.ClientContext;
import com.alvitra.cli.tlp.FabricConnectionException;
import com.alvitra.cli.tlp.PingResult;
import com.alvitra.cli.tlp.PingState;
import com.alvitra.lib.concurrent.worker.MonitorWorker;
import com.alvitra.lib.utils.ArchiveException;
import com.alvitra.lib.utils.Pair;
import com.alvitra.repository.RepositoryException;
import com.alvitra.repository.cli.RepositoryAccessorException;
import com.alvitra.repository.types.Prototype;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.mf.admin.DatagramFactoryException;
import com.alvitra.sdo.mf.admin.SemanticTypeFactoryException;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.accessor.FabricComponentAccessor;
import com.alvitra.sef.enums.ComponentModel;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.group.FabricGroupManager;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.sef.network.LinkAddress;
import com.alvitra.sef.security.AccessControlOperation;
import com.alvitra.sef.security.AuthenticationType;
import com.alvitra.sef.security.SecurityManagerException;
import com.alvitra.slex.slang.SLSessionException;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.naming.NamingException;

/**
 * Client remote Fabric connection.
 */
class RemoteFabricConnection extends AbstractFabricConnection {

    //	---------------------------------------------------------------------------------
    //	Serializable fields
    //	---------------------------------------------------------------------------------

    int reconnectAttempts;
    /**
     * Held in seconds and multiplied by 1000 wherever it reaches the worker, so a value of 5
     * becomes a 5000 timeout.
     */
    long reconnectInterval;

    //	---------------------------------------------------------------------------------
    //	Transient fields
    //	---------------------------------------------------------------------------------

    transient ClientContext context;
    /**
     * Created once in the constructor and kept for the object's life; open, close, pings and all
     * internal requests go through it.
     */
    transient ClientExchange exchange;

    /**
     * Held in milliseconds, since setConnectionTimeout multiplies the caller's seconds by 1000
     * before storing.
     */
    transient long connectionTimeout;
    /**
     * True only while reopen runs; doOpen reads it to skip initInternal, and it is passed to
     * connect as the reconnect flag.
     */
    transient boolean isReopening;
    /**
     * Non-null exactly while reconnecting: startReconnecting creates it and stopReconnecting
     * clears it, and isReconnecting tests only this field.
     */
    transient ReconnectingWorker reconnectingWorker;

    //	---------------------------------------------------------------------------------
    //	Constructors
    //	---------------------------------------------------------------------------------

    RemoteFabricConnection(String name, ClientContext context) {
        // The context and the exchange are set before bind, and the exchange is built with this
        // connection passed in.
        this.context = context;
        this.exchange = new ClientExchange(this);

        authenticationType = AuthenticationType.DIGEST;

        bind(new RemoteClientComponent(name, ComponentModel.REMOTE_CLIENT, this));
    }

    //	---------------------------------------------------------------------------------
    //	Serializable fields' methods
    //	---------------------------------------------------------------------------------

    @Override
    public int getReconnectAttempts() {
        // A value of -1 means unlimited attempts, and 0 disables reconnecting: startReconnecting
        // and forcedClose both test for 0.
        return reconnectAttempts;
    }

    @Override
    public synchronized void setReconnectAttempts(int value) {
        // An unchanged value returns at once, so a running worker is left alone.
        if (this.reconnectAttempts == value) return;

        this.reconnectAttempts = value;

        // Stops reconnecting if no attempts remain
        if (reconnectingWorker == null || reconnectingWorker.hasRemainingAttempts()) return;

        // Reached only when a worker runs and its count is already spent. For example, with
        // iAttempt at 3 and a new value of 2, the test 3 < 2 fails and reconnecting stops with a
        // log line, while -1 always keeps it running.
        stopReconnecting(true);
    }

    @Override
    public long getReconnectInterval() {
        return reconnectInterval;
    }

    /**
     * @throws FabricConnectionException if <tt>reconnectInterval</tt> is not positive
     */
    @Override
    public void setReconnectInterval(long value) throws FabricConnectionException {
        // An interval that is not positive is rejected with code 1006 before any state changes.
        if (value <= 0) throw new FabricConnectionException(1006, "Reconnect interval must be positive.");

        if (reconnectInterval == value) return;

        reconnectInterval = value;

        // Updates timeout of reconnecting worker if exists
        if (reconnectingWorker == null) return;

        try {
            // The running worker gets the new period in milliseconds; a failure here is ignored,
            // so the new interval is still stored and used by the next worker.
            reconnectingWorker.setTimeout(reconnectInterval * 1000);
        } catch (FabricException dummy) {
        }
    }

    //	---------------------------------------------------------------------------------
    //	Extension Archives' methods
    //	---------------------------------------------------------------------------------

    @Override
    public void exportExtensionArchive(File file) throws FabricConnectionException, RepositoryException {
        // Authorization and the event-scope check run before any traffic; checkEventScope gets
        // false for exports and true for imports.
        authorize(AccessControlOperation.CLIENT_ACCESS_REPOSITORY);
        checkEventScope(false);

        try {
            // Sends request to remote Fabric Node and waits a reply
            getRepositoryAccessor().addExtensionArchive(file);

        } catch (RepositoryAccessorException e) {
            // Translates library exception
            throw new FabricConnectionException(1014, e);
        }
    }

    @Override
    public void importExtensionArchive(String name) throws FabricConnectionException, RepositoryException, ArchiveException {
        authorize(AccessControlOperation.CLIENT_ACCESS_REPOSITORY);
        checkEventScope(true);

        // An archive already in the loader registry is refused before anything is downloaded.
        if (context.loaderRegistry.existsArchive(name))
            throw new ArchiveException("Archive '" + name + "' already exists.");

        // Downloads requested archive from remote Fabric Node

        byte[] content;
        try {
            // Any accessor failure becomes code 1014, and the download is then cached with
            // timestamp -1, whereas doImportSemanticType keeps the timestamp the node sent.
            content = getRepositoryAccessor().getExtensionArchive(name);

        } catch (RepositoryAccessorException e) {
            throw new FabricConnectionException(1014, e);
        }

        // Caches downloaded archive in loader registry
        context.loaderRegistry.addArchive(name, content, -1);

        Trace.logInfo(this, "Extension archive '" + name + "' imported.");
    }

    @Override
    public void importPackage(String name) throws FabricConnectionException, NamingException, RepositoryException, ArchiveException {
        authorize(AccessControlOperation.CLIENT_ACCESS_REPOSITORY);
        checkEventScope(true);

        if (context.loaderRegistry.existsPackage(name))
            throw new ArchiveException("Package '" + name + "' already exists.");

        // Downloads requested package from remote Fabric Node

        com.alvitra.repository.pkg.Package pkg;
        try {
            pkg = getRepositoryAccessor().getPackage(name);

        } catch (RepositoryAccessorException e) {
            throw new FabricConnectionException(1014, e);
        }

        // Every jar listed by the package is fetched one at a time into this map. The first
        // failure aborts with 1014, and because addPackage runs only after the loop, a failed
        // import adds nothing to the registry.
        Map<String, byte[]> archives = new HashMap<String, byte[]>();

        for (String jarName : pkg.listJARs()) {
            try {
                archives.put(jarName, getRepositoryAccessor().getArchive(jarName));

            } catch (RepositoryAccessorException e) {
                throw new FabricConnectionException(1014, e);
            }
        }

        // Caches downloaded package in loader registry

        context.loaderRegistry.addPackage(name, archives);

        Trace.logInfo(this, "Package '" + name + "' imported.");
    }

    //	---------------------------------------------------------------------------------
    //	Semantic Types' methods
    //	---------------------------------------------------------------------------------

    @Override
    public void exportSemanticType(String typeName) throws FabricConnectionException, SemanticTypeFactoryException {
        // The type must already exist locally: checkTypeExistence handles a missing one before
        // request 37 carries it to the node.
        authorize(AccessControlOperation.CLIENT_ACCESS_REPOSITORY);
        checkEventScope(false);

        // Makes a local search

        SemanticType type = context.getSemanticTypeCache().lookupSemanticType(typeName);
        checkTypeExistence(typeName, type);

        // Sends request to remote Fabric Node and waits a reply
        try {
            // A SemanticTypeFactoryException raised on the node arrives as the cause and is
            // rethrown unwrapped; anything else becomes code 1014 through
            // throwInternalRequestError.
            raiseInternalRequest(37, type);

        } catch (Exception e) {
            // Translates factory exception
            if (e.getCause() instanceof SemanticTypeFactoryException) throw (SemanticTypeFactoryException) e.getCause();

            // Translates other exceptions
            throwInternalRequestError(37, e);
        }
    }

    @Override
    public void importSemanticType(String typeName) throws FabricConnectionException, SemanticTypeFactoryException, ArchiveException {
        authorize(AccessControlOperation.CLIENT_ACCESS_REPOSITORY);
        checkEventScope(true);

        // Makes a local search

        if (context.getSemanticTypeCache().existsSemanticType(typeName)) throwTypeAlreadyExists(typeName);

        // Sends request to the remote location and waits a reply. It will be archives and types to import
        AbstractExchange.ImportSemanticTypeData data = null;
        try {
            // The request sends the type name with the local archive timestamps, and the reply
            // holds archives and types to add. data cannot stay null past the catch, because
            // throwInternalRequestError always throws.
            data = raiseInternalRequest(38,
                                        new Pair(typeName, context.loaderRegistry.getArchiveTimestamps()));
        } catch (Exception e) {
            // Translates factory exception
            if (e.getCause() instanceof SemanticTypeFactoryException) throw (SemanticTypeFactoryException) e.getCause();

            // Translates other exceptions
            throwInternalRequestError(38, e);
        }

        // Archives are registered before types, so a type can load classes from an archive
        // delivered in the same reply.
        doImportSemanticType(data);

        Trace.logInfo(this, "Semantic type '" + typeName + "' imported.");
    }

    //	---------------------------------------------------------------------------------
    //	Event prototypes' methods
    //	---------------------------------------------------------------------------------

    @Override
    public void exportEventPrototype(String eventName) throws FabricConnectionException, DatagramFactoryException {
        authorize(AccessControlOperation.CLIENT_ACCESS_REPOSITORY);
        checkEventScope(false);

        // Makes a local search
        Pair<Prototype, ImmutableEventDatagram> prototype = context.getClientDatagramPrototypeFactory().getPrototype(eventName);

        // Sends request to remote Fabric Node and waits a reply

        try {
            // The locally found prototype and its datagram are wrapped as a pair and sent as
            // request 40; a factory failure on the node comes back as a DatagramFactoryException
            // cause.
            raiseInternalRequest(39, new AbstractExchange.EventPrototypeData(prototype));

        } catch (Exception e) {
            // Translates factory exception
            if (e.getCause() instanceof DatagramFactoryException) throw (DatagramFactoryException) e.getCause();

            // Translates other exceptions
            throwInternalRequestError(39, e);
        }
    }

    @Override
    public void importEventPrototype(String eventName) throws FabricConnectionException, DatagramFactoryException, ArchiveException {
        authorize(AccessControlOperation.CLIENT_ACCESS_REPOSITORY);
        checkEventScope(true);

        // Sends request to the remote location and waits a reply. It will be an archive, types and prototype to import or prototype itself
        Object data = null;
        try {
            // The reply to request 40 is either an ImportSemanticTypeData, when the prototype
            // needs archives or types first, or the EventPrototypeData itself.
            data = raiseInternalRequest(40,
                                        new AbstractExchange.ImportEventPrototypeData(eventName, context.loaderRegistry.getArchiveTimestamps()));
        } catch (Exception e) {
            // Translates factory exception
            if (e.getCause() instanceof DatagramFactoryException) throw (DatagramFactoryException) e.getCause();

            // Translates other exceptions
            throwInternalRequestError(40, e);
        }

        AbstractExchange.EventPrototypeData prototypeData = null;
        // In the two-step case the dependencies are imported first, then request 40 is raised
        // again with null timestamps and its reply is taken as EventPrototypeData. An
        // ArchiveException from the local import passes through unchanged.
        if (data instanceof AbstractExchange.ImportSemanticTypeData) {
            try {
                doImportSemanticType((AbstractExchange.ImportSemanticTypeData) data);

                prototypeData = raiseInternalRequest(40,
                                                     new AbstractExchange.ImportEventPrototypeData(eventName, null));

            } catch (Exception e) {
                // Translates factory exception
                if (e.getCause() instanceof DatagramFactoryException) throw (DatagramFactoryException) e.getCause();

                // Translates archive exception
                if (e instanceof ArchiveException) throw (ArchiveException) e;

                // Translates other exceptions
                throwInternalRequestError(40, e);
            }
        } else {
            // Either path ends with prototypeData set; annotations are resolved before the
            // prototype is cached, and the cache call passes false.
            prototypeData = (AbstractExchange.EventPrototypeData) data;
        }

        // Resolves annotations of the downloaded event
        FabricEventSourceFactoryImpl.resolveAnnotations(prototypeData.event);

        // Caches downloaded prototype in Client Factory
        context.getClientDatagramPrototypeFactory().doAddEventPrototype(prototypeData.prototype, prototypeData.event, false);

        Trace.logInfo(this, "Event prototype [" + eventName + "] imported.");
    }

    //	---------------------------------------------------------------------------------
    //	Common methods
    //	---------------------------------------------------------------------------------

    protected void throwInternalRequestError(int type, Exception e) throws FabricConnectionException {
        // Always throws, with code 1014, naming the request by the exchange's internal event name.
        // Callers that follow it with a return do so only so the method compiles.
        throw new FabricConnectionException(1014,
                                            "Raising of internal request [" + exchange.getInternalEventName(type) + "] failed.", e);
    }

    /**
     * Archives go in with the timestamps the node sent. Types already known to the local cache are
     * skipped, so types repeated across imports are not added twice.
     */
    private void doImportSemanticType(AbstractExchange.ImportSemanticTypeData data) throws SemanticTypeFactoryException, ArchiveException {
        // Adds downloaded archives in loader registry
        for (Map.Entry<String, Pair<byte[], Long>> entry : data.archives.entrySet()) {
            context.loaderRegistry.addArchive(entry.getKey(), entry.getValue().first, entry.getValue().second);
        }

        // Adds all downloaded types that they are absent on the Client side
        for (SemanticType type : data.types) {
            // Existence is checked on the type cache, but the add goes through the type factory.
            if (!context.getSemanticTypeCache().existsSemanticType(type.getTypeName())) context.getSemanticTypeFactory().addSemanticType(type);
        }
    }

    //	---------------------------------------------------------------------------------
    //	Management methods
    //	---------------------------------------------------------------------------------

    @Override
    protected synchronized PingResult doPing() {
        // Each url is tried in order with request 30, which carries the client version; the first
        // reply wins. Failures are logged and the next url is tried, and if every url fails, or
        // none is configured, the result is UNAVAILABLE.
        for (String url : urls) {
            try {
                return (PingResult) raiseInstantInternalRequest(url, 30, Version.getVersion());

            } catch (Exception e) {
                Trace.logException(this, e, true);
            }
        }

        // Failure to Connect
        return new PingResult(PingState.UNAVAILABLE);
    }

    //	---------------------------------------------------------------------------------
    //	Repository Accessors methods
    //	---------------------------------------------------------------------------------

    @Override
    protected AbstractRepositoryAccessor createLocalRepositoryAccessor() throws FabricConnectionException {
        // Both accessor kinds use the same implementation; the local one targets the node reported
        // by the component's moderator.
        return new ClientRemoteRepositoryAccessorImpl(this, component.moderator.getFabricNode());
    }

    @Override
    protected AbstractRepositoryAccessor createRemoteRepositoryAccessor(FabricNodeReference node) throws FabricConnectionException {
        return new ClientRemoteRepositoryAccessorImpl(this, node);
    }

    //	---------------------------------------------------------------------------------
    //	Open methods
    //	---------------------------------------------------------------------------------

    @Override
    public synchronized void open() throws FabricConnectionException, SecurityManagerException {
        // Uses a default connect timeout of 10 seconds.
        open(10L);
    }

    @Override
    public synchronized void open(long timeout) throws FabricConnectionException, SecurityManagerException {
        // The timeout is checked and stored first. While reconnecting, the worker is stopped and
        // reopen is called directly, so its consumers, accessors and sessions are restored too
        // rather than only opening the connection.
        setConnectionTimeout(timeout);
        
        if (isReconnecting()) {
            stopReconnecting(true);
            reopen();
        } else {
            super.open();
        }
    }

    void setConnectionTimeout(long timeout) throws FabricConnectionException {
        // Non-positive values are rejected with 1006; otherwise seconds become milliseconds, so 10
        // is stored as 10000.
        if (timeout <= 0) throw new FabricConnectionException(1006, "Connect timeout must be positive.");

        this.connectionTimeout = timeout * 1000;
    }

    /**
     * initInternal runs only on a first open, not during reopen. A component with LOCAL event
     * scope makes no remote connection at all.
     */
    @Override
    protected void doOpen() throws FabricConnectionException, SecurityManagerException {
        // Initializes Internal unless reopening
        if (!isReopening) component.initInternal(context.getDatagramPrototypeCache());

        if (component.getEventScope() == EventScope.LOCAL) return;

        doOpen(false);
    }

    /**
     * Returns the node name from the connect reply; the anonymous flag skips the exchange bind at
     * the end.
     */
    String doOpen(boolean anonymous) throws FabricConnectionException, SecurityManagerException {
        try {
            // Initializes and starts exchange
            exchange.init();
            // The exchange is initialized and started before any url is tried, so a failed open
            // has to reset isStarted below.
            exchange.start();

            // Connects to one of urls
            AbstractExchange.ClientConnectReplyData data = null;
            Exception connectingException = null;

            // The first url that connects is stored in this.url and ends the loop; later urls are
            // not tried.
            for (int i = 0; i < urls.size(); i++) {
                String url = urls.get(i);
                try {
                    onConnecting(url);
                    
                    data = connect(new LinkAddress(url), connectionTimeout, anonymous, isReopening);
                    this.url = url;
                    break;

                } catch (Exception e) {
                    // Every failure is logged except the last url's outside reconnecting, because
                    // that exception is thrown to the caller instead. With three urls on a normal
                    // open, the first two failures are logged and the third is thrown.
                    if (isReconnecting() || i < urls.size() - 1) {
                        onConnectingFailure(e, url);
                    }

                    connectingException = e;
                }
            }

            // When every url fails, the exchange is marked not started. During reconnecting the
            // error is wrapped with code -1, which the worker recognizes as already logged per
            // url.
            if (data == null) {
                exchange.isStarted = false;
                throw isReconnecting() ? new FabricConnectionException(-1, connectingException) : connectingException;
            }

            // Associates the Fabric connection with security manager
            if (data.currentUser != null) {
                // The security manager and context are created on the first connect only; later
                // connects just switch their current user.
                if (component.securityManager == null) {
                    component.securityManager = new ClientSecurityManagerProxy(data.currentUser, this);
                } else {
                    component.securityManager.setCurrentUser(data.currentUser);
                }

                if (component.securityContext == null) {
                    component.securityContext = new SecurityContextImpl(data.currentUser, component.securityManager);
                } else {
                    component.securityContext.setUser(data.currentUser);
                }

                // userName comes from the node's reply, and it is sent along with dynamic
                // component requests.
                userName = data.currentUser.getName().toString();
            }

            // Stores time zones and charset of the remote side
            hostTimezone = TimeZone.getTimeZone(data.hostTimezone);
            nodeTimezone = TimeZone.getTimeZone(data.nodeTimezone);
            // A missing ccsid in the reply falls back to the JVM default charset.
            ccsid = data.ccsid != null ? Charset.forName(data.ccsid) : Charset.defaultCharset();

            // Only a non-anonymous connection is bound, with the reconnecting state passed
            // through.
            if (!anonymous) exchange.bind(isReconnecting());

            return data.nodeName;

        } catch (Exception e) {
            // A FabricConnectionException keeps its own code, such as -1 from reconnecting; any
            // other failure becomes 1002 naming the component.
            if (e instanceof FabricConnectionException) {
                throw (FabricConnectionException) e;
            } else {
                throw new FabricConnectionException(1002,
                                                    "Opening Fabric connection '" + component.getFullName() + "' failed.", e);
            }
        }
    }

    //	---------------------------------------------------------------------------------
    //	Close methods
    //	---------------------------------------------------------------------------------

    @Override
    protected synchronized void doClose(long timeout) throws FabricConnectionException {
        // forcedClose left isOpened false before reconnecting started, so it is set true again
        // after the worker stops, letting the parent close proceed.
        if (isReconnecting()) {
            stopReconnecting(true);

            // Emulates regular closing behavior in case reopening
            isOpened = true;
        }

        super.doClose(timeout);
    }

    /**
     * Internal is destroyed first; with LOCAL scope there is no worker or exchange to stop.
     * Reconnecting stops before the exchange disconnects, so a worker cannot reopen a closing
     * connection.
     */
    @Override
    protected void doCloseInternal(long timeout) throws FabricConnectionException {
        // Destroys Internal
        component.destroyInternal(timeout);

        if (component.getEventScope() == EventScope.LOCAL) return;

        stopReconnecting(true);

        // Closes connection in a session
        stopExchange(false);
    }

    //	---------------------------------------------------------------------------------
    //	Forced close methods
    //	---------------------------------------------------------------------------------

    synchronized void forcedClose(boolean shutdownStarted) {
        // Does nothing unless opened, so a repeated forced close has no effect.
        if (!isOpened) return;

        // Sets a flag
        exchange.forcedClosingInProgress = true;

        // Computed once and given to each teardown step. It is the exact negation of the test that
        // starts reconnecting at the end: true on shutdown or when reconnectAttempts is 0.
        boolean stopReconnecting = shutdownStarted || reconnectAttempts == 0;

        // Closes SLang sessions

        forcedCloseSLSessions(stopReconnecting);

        // Closes Fabric Component Accessors

        forcedCloseAccessors(stopReconnecting);

        // Closes Repository Accessors

        closeRepositoryAccessors(stopReconnecting);

        // Closes security manager and destroys Internal
        closeSecurityManager();
        // Called with a zero timeout, and the teardown happens without disconnecting from the
        // node.
        component.destroyInternal(0, stopReconnecting);

        // Aborts exchange
        exchange.unbind();
        // The exchange is unbound, stopped and cleared without a disconnect request, unlike
        // stopExchange.
        exchange.stop();
        exchange.clear();

        // Clears the flag
        exchange.forcedClosingInProgress = false;

        // isOpened is cleared before the worker can start, so doClose and open can tell the forced
        // state apart.
        isOpened = false;
        // Reconnecting starts after the close is logged, unless shutdown has begun or reconnecting
        // is disabled.
        exchange.logInfo("Fabric connection '" + component.getFullName() + "' forcibly closed.");

        // Starts Reconnecting
        if (!shutdownStarted && reconnectAttempts != 0) startReconnecting();
    }

    //	---------------------------------------------------------------------------------
    //	Connecting methods
    //	---------------------------------------------------------------------------------

    AbstractExchange.ClientConnectReplyData connect(LinkAddress address, long timeout, boolean anonymous, boolean reconnect) throws Exception {
        // Uses security token as credentials if it's set
        if (securityToken != null) {
            // With a security token set, the user name is cleared and the token is sent in place
            // of the password.
            userName = null;
            password = securityToken;
        }
        return exchange.connect(address, timeout, anonymous, false, reconnect);
    }

    /**
     * A no-op when the exchange never started. On failure the exchange is still stopped and
     * cleared before the 1002 error is thrown, so it is not left half open.
     */
    void stopExchange(boolean anonymous) throws FabricConnectionException {
        if (!exchange.isStarted()) return;

        // Disconnects
        try {
            if (!anonymous) exchange.unbind();

            exchange.disconnect(anonymous);

            exchange.stop();
            exchange.clear();

        } catch (Exception e) {
            exchange.stop();
            exchange.clear();

            throw new FabricConnectionException(1002,
                                                "Closing Fabric connection '" + component.getFullName() + "' failed.", e);
        }
    }

    //	---------------------------------------------------------------------------------
    //	Exchange methods
    //	---------------------------------------------------------------------------------

    <TReplyData> TReplyData raiseInternalRequest(int type, Object data) throws Exception {
        // The reply type is whatever the caller assigns it to, so a wrong reply type fails only at
        // the caller's use.
        return exchange.raiseInternalRequest(type, data);
    }

    Object raiseInstantInternalRequest(int type, Object data) throws Exception {
        // Uses the url of the current connection, or the first configured url if none has
        // connected yet.
        return raiseInstantInternalRequest(url != null ? url : urls.iterator().next(), type, data);
    }

    Object raiseInstantInternalRequest(String url, int type, Object data) throws Exception {
        // initCore runs on each call, before the instant request is sent; doPing uses this path
        // with each url in turn.
        exchange.initCore();
        return exchange.raiseInstantInternalRequest(getAddress(url), type, data);
    }

    private LinkAddress getAddress() throws FabricException {
        return new LinkAddress(url != null ? url : urls.iterator().next());
    }

    private LinkAddress getAddress(String url) throws FabricException {
        return new LinkAddress(url);
    }

    //	---------------------------------------------------------------------------------
    //	Group Management methods
    //	---------------------------------------------------------------------------------

    @Override
    AbstractExchange getExchange() {
        return exchange;
    }

    @Override
    FabricGroupManager doGetFabricGroupManager() {
        return exchange.groupManager;
    }

    //	---------------------------------------------------------------------------------
    //	Reconnecting methods
    //	---------------------------------------------------------------------------------

    @Override
    public boolean isReconnecting() {
        // True from startReconnecting until stopReconnecting.
        return reconnectingWorker != null;
    }

    protected void startReconnecting() {
        // Does nothing when reconnecting is disabled or a worker already exists, so repeated
        // forced closes start only one worker.
        if (reconnectAttempts == 0 || reconnectingWorker != null) return;

        // Creates Reconnecting worker
        try {
            reconnectingWorker = new ReconnectingWorker();

        } catch (FabricException dummy) {
        }
        reconnectingWorker.start();

        exchange.logInfo("Reconnecting started.");
    }

    /**
     * The worker is stopped and the field cleared before the callback; printLog only decides
     * whether the stop is logged.
     */
    private void stopReconnecting(boolean printLog) {
        if (reconnectingWorker == null) return;

        // Stops thread
        reconnectingWorker.stop();
        reconnectingWorker = null;

        onReconnectingStop(printLog);
    }

    //	---------------------------------------------------------------------------------
    //	Reconnecting Thread class
    //	---------------------------------------------------------------------------------

    private class ReconnectingWorker extends MonitorWorker {

        /**
         * Counts attempts made by this worker, starting at 0 and incremented before each try.
         */
        int iAttempt;

        ReconnectingWorker() throws FabricException {
            // The period is taken from reconnectInterval in seconds times 1000 when the worker is
            // built; setReconnectInterval updates it later.
            super("EXCH:Reconnecting.Thread", "Performs reconnecting to the sysplex.", reconnectInterval * 1000);
        }

        @Override
        protected void doExecute() throws FabricException {
            // Each call is one attempt, logged with its 1-based number.
            onReconnectingStart(++iAttempt);

            try {
                // Tries reopen Fabric Connection
                reopen();

                // Stops reconnecting if it was successful
                onReconnectingSuccess();
                // On success the worker is stopped without the stop log, since the success message
                // was already written.
                stopReconnecting(false);

            } catch (Exception e) {
                // Failures with error code -1 are connecting failures during reconnecting, already logged per url
                if (!(e instanceof FabricConnectionException) || ((FabricConnectionException) e).getErrorCode() != -1) onReconnectingFailure(e);
            }

            // If reconnecting attempts are spent we stops the Thread
            if (!hasRemainingAttempts()) stopReconnecting(true);
        }

        /**
         * -1 means no limit. With reconnectAttempts 3, after the third attempt 3 < 3 is false, so
         * the worker stops.
         */
        private boolean hasRemainingAttempts() {
            return reconnectAttempts == -1 || iAttempt < reconnectAttempts;
        }
    }

    /**
     * Synchronized with open and close, so an attempt cannot overlap them. The finally block
     * clears isReopening even when a step fails, so a later normal open still calls initInternal.
     */
    private synchronized void reopen() throws FabricConnectionException, SecurityManagerException {
        isReopening = true;

        try {
            // Opens Fabric connection
            super.open();

            // Restores consumers in Exchange

            restoreConsumers();

            // Reopens Accessors

            reopenAccessors();

            // Reopens SLang sessions

            reopenSLSessions();

            // Reopens Repository Accessors

            reopenRepositoryAccessors();

        } finally {
            isReopening = false;
        }
    }

    /**
     * The exchange re-registers the consumers it kept.
     */
    private void restoreConsumers() {
        exchange.restoreConsumers();
    }

    /**
     * The component reopens the accessors it holds.
     */
    private void reopenAccessors() {
        component.reopenAccessors();
    }

    private void reopenSLSessions() {
        if (slSessions == null) return;

        // Iterates over a copy so reopening can change the session map. A failure is logged, and
        // the loop goes on to the remaining sessions.
        for (SLSessionImpl session : new ArrayList<SLSessionImpl>(slSessions.values())) {
            try {
                session.reopen();

            } catch (SLSessionException e) {
                Trace.logException(this, e, false);

                Trace.logError(this, "Reopening SLANG session '" + session.getName() + "' failed.");
            }
        }
    }

    /**
     * While reconnecting is enabled, sessions stay in the map after closing, so reopenSLSessions
     * can reopen them later.
     */
    @Override
    protected void removeSLSession(SLSessionImpl session) {
        // Does remove session only if reconnecting is disabled
        if (reconnectAttempts != 0) return;

        super.removeSLSession(session);
    }

    /**
     * The local accessor opens first, then a copied list of remote ones, so changes to the map
     * during open do not disturb the loop.
     */
    private void reopenRepositoryAccessors() {
        // Reopens local Accessor

        if (localRepositoryAccessor != null) localRepositoryAccessor.open();

        // Reopens remote Accessors

        if (remoteRepositoryAccessors != null) {
            List<AbstractRepositoryAccessor> accessors = new ArrayList<AbstractRepositoryAccessor>(remoteRepositoryAccessors.values());
            for (AbstractRepositoryAccessor accessor : accessors) {
                accessor.open();
            }
        }
    }

    //	---------------------------------------------------------------------------------
    //	Callback methods
    //	---------------------------------------------------------------------------------

    void onConnecting(String url) {
    }

    /**
     * Logs each failed url; open calls it as described in doOpen.
     */
    void onConnectingFailure(Exception cause, String url) {
        exchange.logException(cause, false, "Connecting to '" + url + "' failed.");
    }

    /**
     * iAttempt starts at 1 for the first attempt.
     */
    void onReconnectingStart(int iAttempt) {
        exchange.logInfo("Reconnecting is running (attempt #" + iAttempt + ")...");
    }

    /**
     * stopReconnecting passes false after a success and true otherwise.
     */
    void onReconnectingStop(boolean printLog) {
        if (printLog) exchange.logInfo("Reconnecting stopped.");
    }

    /**
     * Called before the worker is stopped.
     */
    void onReconnectingSuccess() {
        exchange.logInfo("Reconnecting completed successfully.");
    }

    /**
     * Skipped for errors with code -1, whose failures were already logged per url.
     */
    void onReconnectingFailure(Exception cause) {
        exchange.logException(cause, false, "Reconnecting failed.");
    }

    //	---------------------------------------------------------------------------------
    //	Dynamic Components methods
    //	---------------------------------------------------------------------------------

    @Override
    protected String createFactoryConnectionComponent(String nodeName, String factoryType, String factoryName, long timeout) throws FabricConnectionException {
        // Request 52 goes to the named node with the factory type, name and current userName, and
        // the reply is the component's name. The return null after the error call is never
        // reached, since that call always throws.
        checkOpened();

        try {
            return (String) exchange.raiseInternalRequest(nodeName, 52,
                                                 new DynamicComponentsManager.ComponentData(factoryType, factoryName, this.userName), timeout);
        } catch (Exception e) {
            throwInternalRequestError(52, e);

            return null;
        }
    }

    @Override
    protected void onFactoryConnectionComponentAccessorCreated(String nodeName, FabricComponentAccessor accessor) throws FabricConnectionException {
        checkOpened();

        // Request 53 tells the node the type and name of the newly created accessor.
        try {
            exchange.raiseInternalRequest(nodeName, 53,
                                          new DynamicComponentsManager.AccessorData(accessor.getComponentType(), accessor.getComponentName()));
        } catch (Exception e) {
            throwInternalRequestError(53, e);
        }
    }

    //	---------------------------------------------------------------------------------
    //	Security methods
    //	---------------------------------------------------------------------------------

    /**
     * @throws FabricConnectionException if user has no rights in required <tt>operation</tt>
     */
    @Override
    void authorize(AccessControlOperation operation) throws FabricConnectionException {
        // The anonymous check runs before the parent's own authorization.
        authorizeAnonymous(operation);

        // Executes original method
        super.authorize(operation);
    }

    //	---------------------------------------------------------------------------------
    //	Time zone methods
    //	---------------------------------------------------------------------------------

    @Override
    public TimeZone getHostTimezone() throws FabricConnectionException {
        // Requires an open connection; the value is the one stored by the last successful connect.
        checkOpened();

        return hostTimezone;
    }

    @Override
    public TimeZone getNodeTimezone() throws FabricConnectionException {
        // Requires an open connection; the value is the one stored by the last successful connect.
        checkOpened();

        return nodeTimezone;
    }

    @Override
    public Charset getCCSID() throws FabricConnectionException {
        // Requires an open connection; the charset is the one stored by the last successful
        // connect, or the JVM default.
        checkOpened();

        return ccsid;
    }

    //	---------------------------------------------------------------------------------
    //	Global counter methods
    //	---------------------------------------------------------------------------------

    @Override
    public long nextGlobalCount() throws FabricConnectionException {
        // Every counter operation is request 57, which differs only in the operation sent.
        checkOpened();

        return invokeGlobalCounterOperation(AbstractExchange.GlobalCounterOperation.NEXT);
    }

    @Override
    public long showGlobalCounter() throws FabricConnectionException {
        checkOpened();

        return invokeGlobalCounterOperation(AbstractExchange.GlobalCounterOperation.SHOW);
    }

    @Override
    public long resetGlobalCounter() throws FabricConnectionException {
        // Besides being open, a reset requires the caller's reset rights before the request is
        // sent.
        checkOpened();

        checkResetGlobalCounterRights();

        return invokeGlobalCounterOperation(AbstractExchange.GlobalCounterOperation.RESET);
    }

    private long invokeGlobalCounterOperation(AbstractExchange.GlobalCounterOperation operation) throws FabricConnectionException {
        // The reply is unboxed from Long. The -1 after the error call is never returned, since
        // that call always throws.
        try {
            return (Long) raiseInternalRequest(57, operation);

        } catch (Exception e) {
            throwInternalRequestError(57, e);

            return -1;
        }
    }
}
