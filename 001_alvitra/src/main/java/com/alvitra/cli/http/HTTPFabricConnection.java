/*
 * Implements a client fabric connection over HTTP. Each operation is posted as a JSON-serialized
 * remote method call to a server path. A background reverse thread long-polls the same server for
 * events and routes them to consumers, request consumers and slang sessions registered with this
 * connection. open() connects to the first reachable URL, stores the session the server returns
 * and starts that thread. Remote calls pass through invoke(), which holds the reopen read lock,
 * resends on IO failures and, on a 401 answer, may rebuild the session through reopen() under the
 * write lock. Registered consumers, receivers, accessors, bound events and slang sessions are kept
 * in maps so reopen() can recreate them and close can clear them, and state listeners hear of each
 * open, reopen, loss and close.
 */
package com.alvitra.cli.http;

import com.alvitra.Trace;
import com.alvitra.cli.ds.DataspaceAccessor;
import com.alvitra.cli.ds.DataspaceType;
import com.alvitra.cli.service.ServiceAccessor;
import com.alvitra.cli.tlp.ClientId;
import com.alvitra.cli.tlp.FabricConnection;
import com.alvitra.cli.tlp.FabricConnectionException;
import com.alvitra.cli.tlp.PingResult;
import com.alvitra.cli.tlp.PingState;
import com.alvitra.lib.concurrent.FabricThread;
import com.alvitra.lib.concurrent.FabricThreadManager;
import com.alvitra.lib.http.HTTPClient;
import com.alvitra.lib.http.HTTPClientResponse;
import com.alvitra.lib.http.ModuleException;
import com.alvitra.lib.utils.ArchiveException;
import com.alvitra.lib.utils.Base64;
import com.alvitra.lib.utils.JVM;
import com.alvitra.lib.utils.Pair;
import com.alvitra.lib.utils.StringUtils;
import com.alvitra.omf.FactoryManagerException;
import com.alvitra.omf.json.jackson.JSONSerializer;
import com.alvitra.omf.json.jackson.JsonNotation;
import com.alvitra.omf.json.jackson.JsonNotationLevel;
import com.alvitra.omf.mf.admin.ObjectMediationAliasManager;
import com.alvitra.repository.cli.RepositoryAccessor;
import com.alvitra.repository.types.Prototype;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.sdo.AdvisoryEventDatagram;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.ExceptionEventDatagram;
import com.alvitra.sdo.IAbstractExceptionEvent;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.enums.AcknowledgeAction;
import com.alvitra.sdo.enums.CacheThresholdAction;
import com.alvitra.sdo.enums.ExceptionStrategy;
import com.alvitra.sdo.enums.ReplyMatchStrategy;
import com.alvitra.sdo.enums.RequestDistributionStrategy;
import com.alvitra.sdo.event.AcknowledgementEvent;
import com.alvitra.sdo.excp.FabricEventException;
import com.alvitra.sdo.mf.admin.DatagramFactoryException;
import com.alvitra.sdo.operation.SLAudioMessage;
import com.alvitra.sdo.operation.SLFileMessage;
import com.alvitra.sdo.operation.SLMessage;
import com.alvitra.sef.DomainConstraint;
import com.alvitra.sef.EventAsyncConsumer;
import com.alvitra.sef.EventCache;
import com.alvitra.sef.EventConsumer;
import com.alvitra.sef.EventReceiver;
import com.alvitra.sef.EventRequestConsumer;
import com.alvitra.sef.FabricEventDispatcherException;
import com.alvitra.sef.FabricEventListener;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.FabricRequestListener;
import com.alvitra.sef.RangeConstraint;
import com.alvitra.sef.dispatcher.AbstractHTTPFabricConnection;
import com.alvitra.sef.dispatcher.SLAudioMessageListener;
import com.alvitra.sef.dispatcher.SLAudioMessageProcessor;
import com.alvitra.sef.dispatcher.SLFileMessageListener;
import com.alvitra.sef.dispatcher.SLFileMessageProcessor;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.sef.group.FabricGroupLink;
import com.alvitra.sef.group.FabricGroupManager;
import com.alvitra.sef.mf.admin.FabricContext;
import com.alvitra.sef.moderator.ComponentReference;
import com.alvitra.sef.moderator.Moderator;
import com.alvitra.sef.moderator.ModeratorUtils;
import com.alvitra.sef.moderator.RequestConsumerReference;
import com.alvitra.sef.network.LinkAddress;
import com.alvitra.sef.network.http.server.fabric.HTTPEventListener;
import com.alvitra.sef.network.http.server.fabric.HTTPEventTransmitter;
import com.alvitra.sef.network.http.server.fabric.HTTPFabricConnectionRemoteCall;
import com.alvitra.sef.network.http.server.fabric.HTTPServerFabricConnectionInfo;
import com.alvitra.sef.network.http.server.fabric.LinkMode;
import com.alvitra.sef.network.http.server.fabric.RemoteMethodCall;
import com.alvitra.sef.network.http.server.fabric.RemoteMethodCallPostprocessor;
import com.alvitra.sef.network.http.server.servlet.JsonExchangeServlet;
import com.alvitra.sef.network.http.server.utils.HTTPUtils;
import com.alvitra.sef.security.AuthenticationType;
import com.alvitra.sef.security.SecurityManagerException;
import com.alvitra.slex.slang.SLMessageListener;
import com.alvitra.slex.slang.SLSession;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * Extends the dispatcher's abstract HTTP connection and implements the client FabricConnection
 * contract. Group operations, token logins, the timed open and exporting types or event prototypes
 * throw UnsupportedOperationException instead of reaching the server.
 */
public class HTTPFabricConnection extends AbstractHTTPFabricConnection implements FabricConnection {
    /**
     * Default socket timeout for the main client, 30 s; setHttpTimeout replaces it and derives the
     * file transfer timeout from the new value.
     */
    public static final int DEFAULT_HTTP_TIMEOUT_IN_MS = 30000;
    /**
     * Default time limit for direct consumers and file transfers, 20 s, which is two thirds of the
     * default HTTP timeout and so passes the check that it must not exceed that timeout.
     */
    public static final int DEFAULT_FILE_TRANSFERS_DIRECT_CONSUMERS_TIMEOUT_IN_MS = 20000;
    public static final int DEFAULT_REVERSE_HOLD_TIMEOUT_MS = 10000;
    /**
     * The reverse client's socket timeout is the hold time plus 2000 ms, 12000 ms by default, so a
     * reverse request that the server holds for the full hold time can still be answered before
     * the client stops reading.
     */
    public static final int DEFAULT_REVERSE_REPLY_TIMEOUT_MS = DEFAULT_REVERSE_HOLD_TIMEOUT_MS + 2000;
    /**
     * Default lease of 60000 ms; setReverseConnectionHoldTimeout and setLeasePeriod require the
     * lease to be at least twice the hold time, and 60000 >= 2 * 10000 holds for the defaults.
     */
    public static final long DEFAULT_LEASE_TIMEOUT = 60000;
    /**
     * Prefix written before every serialized call body, and the whole body of each reverse poll;
     * closeSession sends it too.
     */
    public static final String MAGIC = "5eeve2ec";
    /**
     * Same value as the realm literal passed to the basic and digest authorization set up in
     * createHttpClient.
     */
    public static final String FABRIC_REALM = "Fabric";
    /**
     * Same value as the path literal that makeFabricUrl writes at the start of every request URL.
     */
    public static final String FABRIC_URL = "/fabric";
    /**
     * Same value as the query parameter name that makeFabricUrl uses to carry the session id.
     */
    public static final String FABRIC_SESSION = "FabricSession";

    /**
     * Name, type, description and event scope given by the caller before open; doConnect sends
     * them in the open call, and the getters read them while the connection is closed.
     */
    HTTPClientComponent componentParams = new HTTPClientComponent();
    /**
     * Component description that the server returned at open; the getters read it while opened,
     * and closing resets it to an empty component.
     */
    HTTPClientComponent component = new HTTPClientComponent();
    /**
     * Candidate server URLs, tried in insertion order by connect(); addURL ignores duplicates and
     * changes are only allowed while closed.
     */
    List<String> urls = new ArrayList<>();
    ClientId clientId;
    String userName;

    /**
     * Requested lease sent with the open call and then overwritten by the server's value; -1 skips
     * the ratio checks against the reverse hold time.
     */
    long leasePeriod = DEFAULT_LEASE_TIMEOUT;
    /**
     * Server-reported session timeout, copied at open and used by setLeasePeriod as the lease when
     * -1 is requested on an opened connection.
     */
    long sessionTimeout = DEFAULT_LEASE_TIMEOUT;
    /**
     * Server's creation time of the session, returned by getTimestamp.
     */
    long creationTime;
    long lastAccessTime;
    /**
     * Link mode sent as the last argument of the open call; the server's answer replaces it,
     * together with closeLinkMode.
     */
    LinkMode openLinkMode = LinkMode.START;
    LinkMode closeLinkMode = LinkMode.STOP;

    transient FabricContext context;

    /**
     * The URL connect() succeeded with; client wrappers created without a URL, closeSession, and
     * anonymous calls made while closed fall back to it.
     */
    transient String url;

    //last endpoint hosttimezone
    transient TimeZone hostTimezone;
    //last endpoint nodetimezone
    transient TimeZone nodeTimezone;

    //current openned session id
    transient String sessionId = "";

    /**
     * Socket timeout for the main client and for clients created from this connection; 0 is
     * accepted and lifts the upper bound on the file transfer timeout.
     */
    transient long httpTimeoutMs = DEFAULT_HTTP_TIMEOUT_IN_MS;
    /**
     * Pushed to the server at open and on reopen; it must not exceed httpTimeoutMs whenever that
     * is above zero.
     */
    transient long fileTransfersDirectConsumersTimeoutMs = DEFAULT_FILE_TRANSFERS_DIRECT_CONSUMERS_TIMEOUT_IN_MS;

    /**
     * Time budget that the reverse monitor allows for handling one async event or slang message
     * before treating the reverse thread as hung.
     */
    transient long asyncConsumerAndSLMessageTimeoutsForReverseMonitorMs = 30000;
    /**
     * Socket timeout of the reverse client; the reverse monitor allows twice this value plus 5000
     * ms for one poll.
     */
    transient long reverseReplyTimeoutMs = DEFAULT_REVERSE_REPLY_TIMEOUT_MS;
    /**
     * Time the server may hold a reverse poll open; the server's own value replaces it after each
     * push.
     */
    transient long reverseConnectionHoldTimeoutMs = DEFAULT_REVERSE_HOLD_TIMEOUT_MS; //should be less than leasePeriod at least two times

    /**
     * Number of POST attempts invoke() makes when reading a response fails with an IOException;
     * setMaxRetriesCount keeps it at 1 or more.
     */
    transient int maxRetriesCount = 2;
    /**
     * Reconnect limit used by the reverse thread: a negative value means no limit, 0 closes the
     * connection at the first reverse error, and n allows up to n consecutive errors.
     */
    transient int reconnectAttempts = -1;
    /**
     * Seconds the reverse thread sleeps between reconnect probes after the first error.
     */
    transient long reconnectInterval = 1;
    /**
     * Seconds to wait instead of reconnectInterval while the last reopen failed; getStatistics
     * also uses it to report the next reopen time.
     */
    transient long connectionReopenInterval = 30;

    //is connection opened
    transient volatile boolean isOpened = false;
    /**
     * Wall-clock time of the last successful open, reported by getStatistics.
     */
    transient long openTime = 0;
    /**
     * Counter whose next value ends every URL from makeFabricUrl, so no two built URLs are equal;
     * retries inside one invoke reuse the same URL.
     */
    transient AtomicLong unique = new AtomicLong(0);

    /**
     * Password paired with userName for basic and digest authorization; anonymous clients use
     * fixed credentials instead.
     */
    transient String userPassword;

    /**
     * Main client, created by doConnect, swapped for a new client after IO failures, and closed
     * and set to null on close; each request holds the wrapper's lock.
     */
    transient HTTPClientWrapper httpClientWrapper;

    /**
     * Alias table shared by the serializers this connection builds; imports of semantic types and
     * addSemanticType add to it.
     */
    transient ObjectMediationAliasManager aliasManager = new HTTPClientAliasManager();

    /**
     * Serializer for requests and answers, built in the constructor and given the class loader by
     * initClassLoader.
     */
    transient JSONSerializer serializer;

    /**
     * Direct consumers by name; the reverse thread looks up each incoming event's consumer name
     * here first, reopen() reopens each entry and close clears the map.
     */
    transient Map<String, HTTPEventConsumer> directConsumers = new HashMap<>();
    /**
     * Async consumers by name, searched second when routing incoming events; reopened by reopen()
     * and cleared on close.
     */
    transient Map<String, HTTPEventAsyncConsumer> asyncConsumers = new HashMap<>();
    /**
     * Receivers by name, reopened by reopen() and cleared on close; the reverse thread does not
     * route events to them.
     */
    transient Map<String, HTTPEventReceiver> receivers = new HashMap<>();
    /**
     * Request consumers by name, searched third when routing events, including the two system
     * consumers for slang file and audio messages.
     */
    transient Map<String, HTTPEventRequestConsumer> requestConsumers = new HashMap<>();
    /**
     * Slang sessions by name; incoming slang messages and the file and audio processors' listeners
     * look sessions up here.
     */
    transient Map<String, HTTPSLSession> slSessions = new ConcurrentHashMap<>();
    /**
     * Event ids bound with bindProducerFor, kept in insertion order so reopen() rebinds them in
     * the order they were first bound.
     */
    transient Set<String> boundEvents = Collections.synchronizedSet(new LinkedHashSet<>());
    /**
     * Service accessors recreated by reopen() and cleared on close.
     */
    transient Map<String, HTTPServiceAccessor> serviceAccessors = new HashMap<>();
    /**
     * Dataspace accessors recreated by reopen() and cleared on close.
     */
    transient Map<String, HTTPDataspaceAccessor> dataspaceAccessors = new HashMap<>();

    /**
     * Listener behind the async consumer named ExceptionListener; setExceptionListener replaces or
     * drops that consumer.
     */
    transient FabricEventListener exceptionListener;
    /**
     * Factory that holds imported event prototypes and is made current for the thread during
     * deserialization of answers.
     */
    transient HTTPEventFactory eventFactory = new HTTPEventFactory(this);

    /**
     * Assembles slang file messages received through the system file request consumer and hands
     * them to the listener set in the constructor.
     */
    transient SLFileMessageProcessor slFileMessageProcessor = new SLFileMessageProcessor();
    /**
     * Audio counterpart of the file processor, fed through the system audio request consumer.
     */
    transient SLAudioMessageProcessor slAudioMessageProcessor = new SLAudioMessageProcessor();

    /**
     * Static, so every connection in the JVM shares one loader, and each new connection or call to
     * setUseSeparateClassLoader replaces it for all of them.
     */
    static transient HTTPClassLoader classLoader;
    /**
     * Runs the reverse thread; the default also starts a monitor thread that restarts a hung
     * reverse thread, and it may only be replaced while closed.
     */
    transient ReverseCallableExecutor reverseCallableExecutor = new SingleFabricThreadReverseCallableExecutorWithMonitor();

    /**
     * open, reopen and close take the write lock; invoke() only tries the read lock, so remote
     * calls fail at once instead of waiting while another thread holds the write lock.
     */
    final transient ReentrantReadWriteLock reopenLock = new ReentrantReadWriteLock();
    final transient ReentrantReadWriteLock.WriteLock reopenWriteLock = reopenLock.writeLock();
    final transient ReentrantReadWriteLock.ReadLock reopenReadLock = reopenLock.readLock();
    /**
     * True while reopen() runs; invoke() then rejects calls from other threads except the open
     * call, and the reverse monitor judges hangs against the reopen step instead.
     */
    transient volatile boolean isReopening = false;
    /**
     * Set when a reverse reconnect probe fails for a reason other than a closed session, and
     * cleared by the next successful probe; it makes isReconnecting true.
     */
    transient boolean serverConnectionLost = false;
    transient long serverConnectionLostStartTime = 0;
    transient long serverConnectionRepairedTime = 0;
    /**
     * Consecutive reverse errors; zero lets the reverse loop poll without probing, and reaching
     * the reconnect limit closes the connection.
     */
    transient long reverseConnectionErrorsCount = 0;
    /**
     * Error count of the last error run that ended in success, kept for statistics after the live
     * counter is zeroed.
     */
    transient long reverseConnectionErrorsCountLast = 0;
    /**
     * Time of the last successful reopen; invoke compares it before and after taking the write
     * lock to learn whether another thread already reopened.
     */
    transient long reopenTime = 0;
    transient long reopenCount = 0;
    transient Exception reopenError = null;
    /**
     * Time of the last failed reopen; while it is later than reopenTime, isReconnecting is true
     * and the reverse thread waits connectionReopenInterval between probes.
     */
    transient long reopenFailedTime = 0;
    /**
     * When true, any 401 answer to a session call on an opened connection triggers a reopen inside
     * invoke(); otherwise only the reverse thread's internal isOpened probe does.
     */
    transient boolean reopenOnAnyCall = false;
    /**
     * Step reopen() is currently running, with its start time and budget; the reverse monitor
     * reads it to decide whether a stalled reverse thread is only waiting on the reopen.
     */
    transient volatile MonitoredOperation currentReopenOperation = null;

    /**
     * Counters for reverse polls; this one and the two below are replaced with fresh objects by
     * resetStatistics at each open.
     */
    transient HTTPRequestsStatistics reverseRequests = new HTTPRequestsStatistics();
    transient HTTPRequestsStatistics isOpenedRequests = new HTTPRequestsStatistics();
    transient HTTPRequestsStatistics allRequests = new HTTPRequestsStatistics();

    /**
     * Serializes onStateChange so listeners receive state events one at a time even when several
     * threads report changes.
     */
    final transient ReentrantLock stateListenersEventLock = new ReentrantLock();
    /**
     * Copy-on-write list, so listeners can be added or removed while a notification iterates over
     * a snapshot.
     */
    transient List<HTTPFabricConnectionStateEventListener> stateListeners = new CopyOnWriteArrayList<>();

    /**
     * Package-private; the serializer is built before initClassLoader runs because initClassLoader
     * passes the new loader to it, and its Throwable catch would otherwise hide the missing
     * serializer.
     */
    HTTPFabricConnection(FabricContext context, String type) {
        this.context = context;
        this.setType(type);

        try {
            // The Java aliases, then the system type aliases, then the HTTP realiasing; a
            // FactoryManagerException from any of them is logged and turned into an
            // HTTPFabricException, so construction fails.
            HTTPClientUtils.addJavaAliases(aliasManager);
            HTTPClientUtils.addSysTypeAliases(aliasManager);
            HTTPClientUtils.realiasHttpAliases(aliasManager);
            serializer = createJSONSerializer("HTTPFabricConnection$Serializer");
        } catch (FactoryManagerException criticalError) {
            log(Trace.Level.ERROR, "Failed to initialize aliases and json serializer. Cause: {}", criticalError.getMessage());
            throw new HTTPFabricException("Critical exception: ", criticalError);
        }

        initClassLoader(context);

        // Forwards each completed file message to every slang session whose name equals the
        // message's session name and that has a listener; failures are logged and not passed back
        // to the processor.
        slFileMessageProcessor.setSLMessageListener(new SLMessageListener() {
            @Override
            public void onMessage(SLMessage message) {
                try {
                    for(HTTPSLSession session : slSessions.values()) {
                        if(session.slMessageListener != null) {
                            if(session.getName().equals(message.getSLSessionName())) {
                                Trace.logDebug("Invoke " + getClass(),
                                        session.getName() + " slang session message listener. Message: " + message.toString());
                                session.slMessageListener.onMessage(message);
                            }
                        }
                    }
                } catch(Throwable exception) {
                    Trace.logError(this, "Error while while processing " + message + ". Cause: " + exception.getMessage());
                }
            }
        });

        // Same forwarding for completed audio messages; a listener's exception stops delivery to
        // later matching sessions but is only logged.
        slAudioMessageProcessor.setSLMessageListener(new SLMessageListener() {
            @Override
            public void onMessage(SLMessage message) {
                try {
                    for(HTTPSLSession session : slSessions.values()) {
                        if(session.slMessageListener != null) {
                            if(session.getName().equals(message.getSLSessionName())) {
                                Trace.logDebug("Invoke " + getClass(),
                                        session.getName() + " slang session message listener. Message: " + message.toString());
                                session.slMessageListener.onMessage(message);
                            }
                        }
                    }
                } catch(Throwable exception) {
                    Trace.logError(this, "Error while while processing " + message + ". Cause: " + exception.getMessage());
                }
            }
        });
    }

    /**
     * Builds with TYPE notation and the fabric notation levels plus polymorphic primitive objects,
     * and points the serializer at this connection's alias manager so the aliases added to it are
     * used.
     */
    public JSONSerializer.JsonSerializerBuilderImpl createJSONSerializerBuilder(String name) {
        JSONSerializer.JsonSerializerBuilderImpl builder = (JSONSerializer.JsonSerializerBuilderImpl) JSONSerializer.builder()
                .setName(name)
                .setAliasManager(aliasManager)
                .setJsonNotation(JsonNotation.TYPE)
                .setJsonNotationLevel((JsonNotationLevel[]) HTTPUtils.JSON_NOTATITION_LEVEL_FOR_FABRIC.toArray(new JsonNotationLevel[0]))
                .addJsonNotationLevel(JsonNotationLevel.POLYMORPHIC_PRIMITIVE_OBJECTS);
        return builder;
    }

    public JSONSerializer createJSONSerializer(String name) {
        return createJSONSerializerBuilder(name).build();
    }

    /**
     * On Java 9 and later with false, nothing changes; otherwise it wraps either a fresh empty
     * URLClassLoader over the thread context loader, or that context loader itself, and hands the
     * result to the serializer. Errors are swallowed and the shared static loader changes for all
     * connections.
     */
    public void setUseSeparateClassLoader(boolean useSeparateClassLoader) {
        try {
            if(useSeparateClassLoader || !JVM.is9()) {
                ClassLoader parent = Thread.currentThread().getContextClassLoader();
                if(useSeparateClassLoader) {
                    classLoader = new HTTPClassLoader(new URLClassLoader(new URL[0], parent));
                } else {
                    classLoader = new HTTPClassLoader(parent);
                }
                serializer.setClassLoader(classLoader);
            }
        } catch (Throwable e) {
        }
    }

    /**
     * With a context both branches wrap the context's loader chain; without one, Java 9 and later
     * wrap an empty URLClassLoader over the thread context loader, while older JVMs use the
     * loader's no-argument constructor. Failures are swallowed, leaving the previous shared
     * loader.
     */
    private void initClassLoader(FabricContext context) {
        try {
            if(JVM.is9()) {
                if(context != null) {
                    classLoader = new HTTPClassLoader(context.getSystemClassLoaderChain(), context);
                } else {
                    classLoader = new HTTPClassLoader(new URLClassLoader(new URL[0], Thread.currentThread().getContextClassLoader()));
                }
                serializer.setClassLoader(classLoader);
            } else {
                if(context != null) {
                    classLoader = new HTTPClassLoader(context.getSystemClassLoaderChain(), context);
                } else {
                    classLoader = new HTTPClassLoader();
                }
                serializer.setClassLoader(classLoader);
            }
        } catch (Throwable e) {
        }
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }

    public long getReverseReplyTimeout() {
        return reverseReplyTimeoutMs;
    }

    /**
     * Stores the value without checks; setReverseConnectionHoldTimeout and the server handshake in
     * doSetReverseConnectionHoldTimeout overwrite it later.
     */
    public void setReverseReplyTimeout(long reverseReplyTimeoutMs) {
        this.reverseReplyTimeoutMs = reverseReplyTimeoutMs;
        log(Trace.Level.INFO, "reverseReplyTimeoutMs set to {} ms.", reverseReplyTimeoutMs);
    }

    /**
     * Rejects a hold time above half the lease unless the lease is -1, e.g. lease 60000 accepts
     * 25000 (50000 <= 60000) and rejects 31000 (62000 > 60000). On an opened connection the value
     * is pushed to the server first, so the reply timeout computed at the end uses the hold time
     * the server confirmed.
     */
    public void setReverseConnectionHoldTimeout(long reverseConnectionHoldTimeoutMs) {
        if (leasePeriod != -1 && leasePeriod < reverseConnectionHoldTimeoutMs * 2) {
            throw new HTTPFabricException("reverseConnectionHoldTimeoutMs should be less than leasePeriod at least two times.");
        } else {
            this.reverseConnectionHoldTimeoutMs = reverseConnectionHoldTimeoutMs;
            if (httpClientWrapper != null) {
                doSetReverseConnectionHoldTimeout(httpClientWrapper);
            } else {
                log(Trace.Level.INFO, "reverseConnectionHoldTimeoutMs set to {} ms.", this.reverseConnectionHoldTimeoutMs);
            }

            // Runs after any server update, so even the fallback's 5000 ms reply timeout is
            // replaced by hold plus 2000, e.g. hold 30000 gives 32000.
            this.reverseReplyTimeoutMs = this.reverseConnectionHoldTimeoutMs + 2000;
        }
    }

    public long getReverseConnectionHoldTimeout() {
        return this.reverseConnectionHoldTimeoutMs;
    }

    /**
     * Sets the hold time on the server and reads it back, keeping the server's value truncated to
     * int. On any failure it falls back to half the lease and a 5000 ms reply timeout, e.g. lease
     * 60000 gives 30000, and a lease of -1 gives 0 by integer division.
     */
    private void doSetReverseConnectionHoldTimeout(HTTPClientWrapper client) {
        try {
            this.invokeRemoteCall(client, "setReverseConnectionHoldTimeout", new Object[]{this.reverseConnectionHoldTimeoutMs}, (String)null);
            Object timeout = this.invokeRemoteCall(client, "getReverseConnectionHoldTimeout", new Object[0], (String)null);
            processServerAnswer(timeout, Number.class);
            this.reverseConnectionHoldTimeoutMs = ((Number)timeout).intValue();
            this.log(Trace.Level.INFO, "reverseConnectionHoldTimeoutMs set to {} ms.", this.reverseConnectionHoldTimeoutMs);
        } catch (Exception exception) {
            this.reverseConnectionHoldTimeoutMs = this.leasePeriod / 2L;
            this.reverseReplyTimeoutMs = 5000L;
            this.log(Trace.Level.INFO, "Failed to set reverseConnectionHoldTimeoutMs on server, set it to " + this.reverseConnectionHoldTimeoutMs);
        }

        // Caps the reply timeout at hold plus 2000 ms, e.g. a reply timeout of 12000 with a server
        // hold of 8000 becomes 10000; smaller reply timeouts are left as they are.
        if (this.reverseReplyTimeoutMs > this.reverseConnectionHoldTimeoutMs + 2000L) {
            this.reverseReplyTimeoutMs = this.reverseConnectionHoldTimeoutMs + 2000L;
            this.log(Trace.Level.INFO, "reverseReplyTimeoutMs set to {} ms.", this.reverseReplyTimeoutMs);
        }

    }

    public long getHttpTimeout() {
        return this.httpTimeoutMs;
    }

    /**
     * Negative values become 0; the live client gets the new timeout, and the file transfer
     * timeout is derived from it.
     */
    public void setHttpTimeout(int httpTimeoutMs) {
        if (httpTimeoutMs < 0) {
            httpTimeoutMs = 0;
        }

        this.httpTimeoutMs = (long)httpTimeoutMs;
        if (this.httpClientWrapper != null) {
            this.httpClientWrapper.getHttpClient().setTimeout(httpTimeoutMs);
        }

        // 0 lifts the bound checked in setFileTransfersDirectConsumersTimeout, so the 1200000 ms
        // file timeout is accepted; otherwise it is two thirds of the HTTP timeout, e.g. 30000
        // gives 20000 and 900 gives 600. On an opened connection this pushes to the server and may
        // throw.
        if (httpTimeoutMs == 0) {
            Trace.logInfo(this, "WARNING: http fabric connection {} httpTimeoutMs is set to 0, set fileTransfersDirectConsumersTimeoutMs to 20 mins.", new Object[]{this.getName()});
            this.setFileTransfersDirectConsumersTimeout(1200000L);
        } else {
            this.setFileTransfersDirectConsumersTimeout(httpTimeoutMs * 2 / 3);
        }

        this.log(Trace.Level.INFO, "httpTimeoutMs set to {} ms.", this.httpTimeoutMs);
    }

    public long getFileTransfersDirectConsumersTimeout() {
        return this.fileTransfersDirectConsumersTimeoutMs;
    }

    /**
     * With a positive HTTP timeout a larger value is rejected, e.g. 40000 against 30000. On an
     * opened connection the value is pushed to the server, which must echo it back.
     */
    public void setFileTransfersDirectConsumersTimeout(long fileTransfersDirectConsumersTimeoutMs) {
        if (this.httpTimeoutMs > 0L && fileTransfersDirectConsumersTimeoutMs > this.httpTimeoutMs) {
            throw new HTTPFabricException("File transfer timeout should be less than http.");
        } else {
            this.fileTransfersDirectConsumersTimeoutMs = fileTransfersDirectConsumersTimeoutMs;
            if (this.httpClientWrapper != null) {
                this.doSetFileTransfersDirectRequestsTimeout(this.httpClientWrapper);
            }

            this.log(Trace.Level.INFO, "fileTransfersDirectConsumersTimeoutMs set to {} ms.", this.fileTransfersDirectConsumersTimeoutMs);
        }
    }

    /**
     * Sends the value, reads it back and compares it as an int with the stored long, so any
     * difference, truncation included, throws. The bound is checked again because the HTTP timeout
     * may have changed since the setter ran.
     */
    private void doSetFileTransfersDirectRequestsTimeout(HTTPClientWrapper wrapper) {
        this.invokeRemoteCall(wrapper, "setFileTransfersDirectConsumersTimeout", new Object[]{this.fileTransfersDirectConsumersTimeoutMs}, (String)null);
        Object timeout = this.invokeRemoteCall(wrapper, "getFileTransfersDirectConsumersTimeout", new Object[0], (String)null);
        processServerAnswer(timeout, Number.class);
        if (this.fileTransfersDirectConsumersTimeoutMs != ((Number)timeout).intValue()) {
            throw new HTTPFabricException("Failed to set file transfer timeout on server.");
        } else if (this.httpTimeoutMs > 0L && this.fileTransfersDirectConsumersTimeoutMs > this.httpTimeoutMs) {
            throw new HTTPFabricException("File transfer timeout should be less than http.");
        }
    }

    public void setAsyncConsumerAndSLMessageTimeoutsForReverseMonitorMs(long asyncConsumerAndSLMessageTimeoutsForReverseMonitorMs) {
        this.asyncConsumerAndSLMessageTimeoutsForReverseMonitorMs = asyncConsumerAndSLMessageTimeoutsForReverseMonitorMs;
    }

    public long getAsyncConsumerAndSLMessageTimeoutsForReverseMonitorMs() {
        return this.asyncConsumerAndSLMessageTimeoutsForReverseMonitorMs;
    }

    /**
     * The choice only matters at open, when startReverseConnectionThread hands a new runnable to
     * the executor, so switching while opened is refused.
     */
    public void enableReverseThreadMonitor(boolean enabled) {
        if (this.isOpened) {
            throw new HTTPFabricException("Reverse thread monitor can be enabled/disabled on not opened connection only.");
        } else {
            this.reverseCallableExecutor = (ReverseCallableExecutor)(enabled ? new SingleFabricThreadReverseCallableExecutorWithMonitor() : new SingleFabricThreadReverseCallableExecutor());
        }
    }

    public long getLeasePeriod() {
        return this.leasePeriod;
    }

    /**
     * On an opened connection -1 becomes the server's session timeout before checks. A value under
     * twice the hold time is rejected, e.g. hold 10000 rejects 15000. After the server accepts the
     * lease, the hold time is read back because the server may have changed it, and errors in that
     * read are ignored.
     */
    public void setLeasePeriod(long leasePeriod) {
        if (leasePeriod == -1L && this.isOpened()) {
            leasePeriod = this.sessionTimeout;
        }

        if (leasePeriod != -1L && leasePeriod < this.reverseConnectionHoldTimeoutMs * 2L) {
            throw new HTTPFabricException("leasePeriod should be greater than reverseConnectionHoldTimeoutMs at least two times. Call setReverseConnectionHoldTimeout() first.");
        } else {
            this.leasePeriod = leasePeriod;
            if (this.httpClientWrapper != null) {
                // Failures of this call propagate after the local lease has already been stored.
                this.invokeRemoteCall(this.httpClientWrapper, "setLeasePeriod", new Object[]{this.leasePeriod}, (String)null);

                try {
                    Object timeout = this.invokeRemoteCall(this.httpClientWrapper, "getReverseConnectionHoldTimeout", new Object[0], (String)null);
                    processServerAnswer(timeout, Number.class);
                    if (this.reverseConnectionHoldTimeoutMs != ((Number)timeout).intValue()) {
                        this.reverseConnectionHoldTimeoutMs = ((Number)timeout).intValue();
                        this.log(Trace.Level.ERROR, "reverseConnectionHoldTimeoutMs was updated on server to {} ms", this.reverseConnectionHoldTimeoutMs);
                    }
                } catch (Exception e) {
                }
            }

            this.log(Trace.Level.INFO, "leasePeriod set to {} ms.", this.leasePeriod);
        }
    }

    /**
     * Values of 0 or less become 1, so invoke() still posts once.
     */
    public void setMaxRetriesCount(int maxRetriesCount) {
        if (maxRetriesCount <= 0) {
            maxRetriesCount = 1;
        }

        this.maxRetriesCount = maxRetriesCount;
    }

    public int getMaxRetriesCount() {
        return this.maxRetriesCount;
    }

    public void setReopenOnAnyCall(boolean reopenOnAnyCall) {
        this.reopenOnAnyCall = reopenOnAnyCall;
    }

    public boolean isReopenOnAnyCall() {
        return this.reopenOnAnyCall;
    }

    public boolean isOpened() {
        return this.isOpened;
    }

    @Override
    public long getTimestamp() {
        return this.creationTime;
    }

    /**
     * Holds the write lock for the whole sequence, so no invoke() on another thread can start
     * until the session, timeouts, system consumers and reverse thread are in place. Requires a
     * closed connection and a user name.
     */
    public void open() throws HTTPFabricException {
        this.reopenWriteLock.lock();

        try {
            if (this.isOpened) {
                throw new HTTPFabricException("Connection already opened. Close first.");
            }

            if (this.userName == null) {
                throw new HTTPFabricException("Null user name specified.");
            }

            this.log(Trace.Level.DEBUG, "Opening connection...");
            // Clears the counters and times of any earlier session before connecting.
            this.resetStatistics();
            this.openInternal();
            // Set before the following remote calls because makeFabricUrl only adds the session
            // parameter to URLs while opened; those calls would otherwise go out without the new
            // session.
            this.isOpened = true;
            this.openTime = System.currentTimeMillis();
            this.onStateChange(HTTPFabricConnectionState.OPENED);
            // The file transfer timeout and then the hold timeout are pushed; only the hold push
            // falls back locally on error, while a file timeout mismatch throws out of open with
            // the connection still marked opened.
            this.doSetFileTransfersDirectRequestsTimeout(this.httpClientWrapper);
            this.doSetReverseConnectionHoldTimeout(this.httpClientWrapper);
            // The two system request consumers log their own failures, so open() continues without
            // them.
            this.createSLFileRequestConsumer();
            this.createSLAudioRequestConsumer();
            this.log(Trace.Level.INFO, "Connection opened. httpTimeoutMs: {} ms, leasePeriod: {} ms, fileTransfersDirectConsumersTimeoutMs: {} ms, reverseReplyTimeoutMs: {} ms, reverseConnectionHoldTimeoutMs: {} ms", new Object[]{this.httpTimeoutMs, this.leasePeriod, this.fileTransfersDirectConsumersTimeoutMs, this.reverseReplyTimeoutMs, this.reverseConnectionHoldTimeoutMs});
            // Started last, when the session, timeouts and request consumer maps are ready for
            // incoming events.
            this.startReverseConnectionThread();
        } finally {
            // Only failures before isOpened is set release the half-created client here.
            if (!this.isOpened && this.httpClientWrapper != null) {
                this.httpClientWrapper.closeQuiet();
                this.httpClientWrapper = null;
            }

            this.reopenWriteLock.unlock();
        }

    }

    public void open(long timeout) throws FabricConnectionException, SecurityManagerException {
        throw new UnsupportedOperationException("Operation is not supported.");
    }

    /**
     * Replaces the statistics objects instead of resetting them, so objects taken from an earlier
     * getStatistics keep their old counts.
     */
    private void resetStatistics() {
        this.serverConnectionLostStartTime = 0L;
        this.serverConnectionRepairedTime = 0L;
        this.reverseConnectionErrorsCount = 0L;
        this.reverseConnectionErrorsCountLast = 0L;
        this.reopenTime = 0L;
        this.reopenCount = 0L;
        this.reopenFailedTime = 0L;
        this.reopenError = null;
        this.isOpenedRequests = new HTTPRequestsStatistics();
        this.allRequests = new HTTPRequestsStatistics();
        this.reverseRequests = new HTTPRequestsStatistics();
    }

    /**
     * Used by open() and reopen(); it copies the server's answer into this connection. Unknown
     * time zone ids become GMT, as TimeZone.getTimeZone does.
     */
    private void openInternal() {
        HTTPServerFabricConnectionInfo openedConnection = this.connect();
        this.component = openedConnection.component;
        this.sessionId = openedConnection.sessionId;
        this.clientId = openedConnection.clientId;
        this.leasePeriod = openedConnection.leasePeriod;
        this.sessionTimeout = openedConnection.sessionTimeout;
        this.creationTime = openedConnection.creationTime;
        this.lastAccessTime = openedConnection.lastAccessTime;
        this.openLinkMode = openedConnection.openLinkMode;
        this.closeLinkMode = openedConnection.closeLinkMode;
        this.hostTimezone = TimeZone.getTimeZone(openedConnection.hostTimezone);
        this.nodeTimezone = TimeZone.getTimeZone(openedConnection.nodeTimezone);
        // A null, empty or literal "null" session id counts as failure: the client is closed and
        // the component and session are reset before throwing. reopen() relies on sessionId being
        // "" afterwards, not null.
        if (this.sessionId == null || this.sessionId.length() == 0 || this.sessionId.equals("null")) {
            this.httpClientWrapper.closeQuiet();
            this.httpClientWrapper = null;
            this.component = new HTTPClientComponent();
            this.sessionId = "";
            throw new HTTPFabricException("Opening HTTP connection failed, sessionId is null, please retry again.");
        }
    }

    /**
     * The first URL that answers wins and becomes this.url. If every URL fails, the last
     * HTTPFabricException is rethrown; with no URLs added, both values are null and throwing null
     * raises a NullPointerException. Exceptions of other types leave the loop at once.
     */
    private HTTPServerFabricConnectionInfo connect() throws HTTPFabricException {
        HTTPServerFabricConnectionInfo result = null;
        HTTPFabricException connectingException = null;

        for (String url : this.urls) {
            try {
                this.log(Trace.Level.INFO, "Connecting to '{}'...", new Object[]{url});
                result = this.doConnect(url);
                this.url = url;
                break;
            } catch (HTTPFabricException exception) {
                this.log(Trace.Level.INFO, "Connecting to '{}' failed. Cause: {}", new Object[]{url, exception.getMessage()});
                connectingException = exception;
            }
        }

        if (result == null) {
            throw connectingException;
        } else {
            return result;
        }
    }

    /**
     * An existing wrapper gets a fresh client under its own lock, so other code holding that
     * wrapper keeps a valid object; otherwise a new wrapper is made. The open call goes to the
     * login query and, while closed, carries no session parameter.
     */
    private HTTPServerFabricConnectionInfo doConnect(String url) throws HTTPFabricException {
        if (this.httpClientWrapper != null) {
            this.httpClientWrapper.lock();

            try {
                this.httpClientWrapper.replaceClient(this.createHttpClientWrapper(url).getHttpClient());
                this.httpClientWrapper.url = url;
            } finally {
                this.httpClientWrapper.unlock();
            }
        } else {
            this.httpClientWrapper = this.createHttpClientWrapper(url);
        }

        // Argument order is name, type, description, client id, event scope, lease and open link
        // mode, all from the caller's settings.
        Object[] args = new Object[]{this.componentParams.name, this.componentParams.type, this.componentParams.description, this.clientId, this.componentParams.eventScope, this.leasePeriod, this.openLinkMode};
        byte[] data = this.invoke("open", args, "login");
        if (data == null) {
            throw new HTTPFabricException("Empty answer from server for 'open()' call.");
        } else {
            Object result;
            try {
                result = this.serializer.deserialize(data);
            } catch (IAbstractExceptionEvent criticalJsonError) {
                this.log(Trace.Level.ERROR, "Deserialization of answer from server failed. Cause: {}", new Object[]{criticalJsonError.getMessage()});
                throw new HTTPFabricException("Deserialization of answer from server failed.", criticalJsonError);
            }

            // An answer that is an HTTPClientException becomes an HTTPFabricException here; any
            // other unexpected type is rejected before the cast.
            processServerAnswer(result, HTTPServerFabricConnectionInfo.class);
            if (result == null) {
                throw new HTTPFabricException("No answer from server for 'open()' call.");
            } else {
                return (HTTPServerFabricConnectionInfo)result;
            }
        }
    }

    /**
     * Each step gets a new start time, so the monitor measures the step alone, not the whole
     * reopen.
     */
    private void setCurrentReopenOperation(String name, long timeout) {
        this.currentReopenOperation = new MonitoredOperation(name, timeout);
    }

    /**
     * With withLock set, it returns false at once if the write lock cannot be taken; without it,
     * the caller already holds that lock, as invoke() does. It re-runs the open handshake, pushes
     * timeouts, recreates system consumers and reopens every registered resource on the new
     * session. The first failing step ends the reopen with an exception from reopenFailed.
     */
    private boolean reopen(boolean withLock) {
        if (withLock && (!withLock || !this.reopenWriteLock.tryLock())) {
            return false;
        } else {
            try {
                // Each step is budgeted at the HTTP timeout plus 2000 ms, e.g. 32000 ms with the
                // default 30000.
                this.setCurrentReopenOperation("Reopen: open internal.", this.getHttpTimeout() + 2000L);
                if (!this.isOpened) {
                    throw new HTTPFabricException("Connection closed.");
                }

                this.isReopening = true;
                this.onStateChange(HTTPFabricConnectionState.REOPEN_START);
                this.log(Trace.Level.INFO, "Reopening connection.");
                // null marks that no new session has been obtained yet; the catch below uses it to
                // tell a failed connect from a failure after a session was assigned.
                this.sessionId = null;

                try {
                    this.openInternal();
                } catch (Exception exception) {
                    // Still null means connect() itself failed, so there is no server session to
                    // log out and the error is only recorded and rethrown.
                    if (this.sessionId == null) {
                        this.reopenError = exception;
                        this.onStateChange(HTTPFabricConnectionState.REOPEN_FAILED, exception);
                        throw exception;
                    }

                    this.reopenFailed(exception);
                }

                this.setCurrentReopenOperation("Reopen: set transfer direct request timeouts.", this.getHttpTimeout() + 2000L);

                try {
                    this.doSetFileTransfersDirectRequestsTimeout(this.httpClientWrapper);
                } catch (Exception exception) {
                    this.reopenFailed(exception);
                }

                this.setCurrentReopenOperation("Reopen: set reverse connection hold timeouts.", this.getHttpTimeout() + 2000L);

                try {
                    this.doSetReverseConnectionHoldTimeout(this.httpClientWrapper);
                } catch (Exception exception) {
                    this.reopenFailed(exception);
                }

                this.setCurrentReopenOperation("Reopen: create sl file/audio request consumer..", this.getHttpTimeout() + 2000L);

                try {
                    // Removed first because createSLFileRequestConsumer and
                    // createSLAudioRequestConsumer do nothing while an entry with their name
                    // exists.
                    this.requestConsumers.remove(SLFileMessage.getRequestConsumerName());
                    this.createSLFileRequestConsumer();
                    this.requestConsumers.remove(SLAudioMessage.getRequestConsumerName());
                    this.createSLAudioRequestConsumer();
                } catch (Exception exception) {
                    this.reopenFailed(exception);
                }

                // Wraps each resource's reopen with a step budget of twice the HTTP timeout plus
                // 2000 ms, e.g. 62000 ms. A failure goes to reopenFailed, which throws, so the
                // remaining resources are not reopened.
                Consumer<Runnable> reopen = (r) -> {
                    try {
                        this.setCurrentReopenOperation("Reopen: " + r, (long)(2 * this.getHttpTimeout() + 2000));
                        r.run();
                    } catch (Exception exception) {
                        this.reopenFailed(exception);
                        this.checkNotOpenedAndThrowOnReopen();
                    }

                };
                this.log(Trace.Level.INFO, "Rebinding events.");
                // Rebinding comes first, then slang sessions, direct consumers, async consumers,
                // receivers, request consumers, service accessors and dataspace accessors.
                for (String eventId : this.boundEvents) {
                    reopen.accept(() -> {
                        this.bindProducerFor(eventId);
                    });
                }

                this.log(Trace.Level.INFO, "Recreating slang sessions.");
                for (HTTPSLSession session : this.slSessions.values()) {
                    reopen.accept(session::reopen);
                }

                this.log(Trace.Level.INFO, "Recreating direct event consumers.");
                for (HTTPEventConsumer consumer : this.directConsumers.values()) {
                    reopen.accept(consumer::open);
                }

                this.log(Trace.Level.INFO, "Recreating async event consumers.");
                for (HTTPEventAsyncConsumer consumer : this.asyncConsumers.values()) {
                    reopen.accept(consumer::open);
                }

                this.log(Trace.Level.INFO, "Recreating receivers.");
                for (HTTPEventReceiver receiver : this.receivers.values()) {
                    reopen.accept(receiver::open);
                }

                this.log(Trace.Level.INFO, "Recreating request consumers.");
                // The two system request consumers were already recreated above, so they are
                // skipped here.
                this.requestConsumers.values().stream().filter((consumer) -> {
                    return !SLFileMessage.getRequestConsumerName().equals(consumer.getName()) && !SLAudioMessage.getRequestConsumerName().equals(consumer.getName());
                }).forEach((consumer) -> {
                    reopen.accept(consumer::open);
                });
                this.log(Trace.Level.INFO, "Recreating service accessors.");
                for (HTTPServiceAccessor serviceAccessor : this.serviceAccessors.values()) {
                    reopen.accept(serviceAccessor::open);
                }

                this.log(Trace.Level.INFO, "Recreating dataspace accessors.");
                for (HTTPDataspaceAccessor dataspaceAccessor : this.dataspaceAccessors.values()) {
                    reopen.accept(dataspaceAccessor::open);
                }
                this.log(Trace.Level.INFO, "Connection reopened. httpTimeoutMs: {} ms, leasePeriod: {} ms, fileTransfersDirectConsumersTimeoutMs: {} ms, reverseReplyTimeoutMs: {} ms, reverseConnectionHoldTimeoutMs: {} ms", new Object[]{this.httpTimeoutMs, this.leasePeriod, this.fileTransfersDirectConsumersTimeoutMs, this.reverseReplyTimeoutMs, this.reverseConnectionHoldTimeoutMs});
                this.isReopening = false;
                this.reopenTime = System.currentTimeMillis();
                ++this.reopenCount;
                this.onStateChange(HTTPFabricConnectionState.REOPEN_END);
                // If a close ran while reopening, isOpened is now false and this closes fully and
                // throws.
                this.checkNotOpenedAndThrowOnReopen();
            } finally {
                // Cleared on every exit so the monitor stops comparing against a finished step.
                this.currentReopenOperation = null;
                this.isReopening = false;
                if (withLock) {
                    this.reopenWriteLock.unlock();
                }

            }

            return true;
        }
    }

    /**
     * closeInternal returns at once when isOpened is false, so the flag is set back to true first
     * to make it run the full cleanup. The 1 ms wait keeps the reverse thread from delaying this.
     */
    private void checkNotOpenedAndThrowOnReopen() {
        if (!this.isOpened) {
            this.isOpened = true;
            this.closeInternal(1L);
            throw new HTTPFabricException("Connection closed.");
        }
    }

    /**
     * Lets callers run code that throws checked exceptions with reopen failure handling;
     * reopenFailed rethrows, so a failure still propagates.
     */
    protected void reopenAction(RunnableException r) {
        try {
            r.run();
        } catch (Exception exception) {
            this.reopenFailed(exception);
        }

    }

    /**
     * If a session was assigned, logs it out on the server and replaces the id with a fixed
     * non-empty string. Records the time and error, so isReconnecting becomes true, notifies
     * listeners and throws: runtime exceptions as they are, checked ones wrapped.
     */
    protected void reopenFailed(Exception exception) {
        this.log(Trace.Level.ERROR, "Reopen exception: " + exception.getMessage());
        if (this.sessionId != null && this.sessionId.length() != 0) {
            this.closeSession();
            this.sessionId = "xxx";
        }

        this.reopenFailedTime = System.currentTimeMillis();
        this.reopenError = exception;
        this.onStateChange(HTTPFabricConnectionState.REOPEN_FAILED, exception);
        if (exception instanceof RuntimeException) {
            throw (RuntimeException)exception;
        } else {
            throw new HTTPFabricException("Reopen failed.", exception);
        }
    }

    /**
     * Logs the current session out on its own short-lived client with a 5 s timeout, posting
     * directly instead of through invoke(), so no reopen lock or retry applies. Does nothing
     * without a session id or a known URL.
     */
    private void closeSession() {
        if (this.sessionId != null && this.sessionId.length() != 0) {
            if (this.url != null) {
                try {
                    HTTPClientWrapper wrapper = this.createHttpClientWrapper(5000L);
                    HTTPFabricConnectionRemoteCall call = new HTTPFabricConnectionRemoteCall();
                    call.pushMethodCall(new RemoteMethodCall("close", new Object[0]));
                    // String.getBytes() uses the platform default charset.
                    byte[] callbytes = (MAGIC + this.serializer.serialize(call)).getBytes();
                    // The logout query gets the session parameter even though the connection is
                    // not marked opened.
                    String query = this.makeFabricUrl("logout");
                    long startTime = System.currentTimeMillis();

                    try {
                        // The status and body are only read to complete the exchange; their values
                        // are not used.
                        HTTPClientResponse response = wrapper.getHttpClient().Post(query, callbytes);
                        response.getStatusCode();
                        response.getData();
                        wrapper.closeQuiet();
                    } catch (Exception e) {
                        // keep retrying the logout in the background until the lease period expires
                        Runnable runnable = () -> {
                            // Retries once a second until the lease period has passed since the
                            // first attempt, then closes the client. A success, or an interrupt
                            // before or during the sleep, also ends the loop; with a lease of -1
                            // the first check fails and the client is closed without retrying.
                            while(true) {
                                if (System.currentTimeMillis() - startTime < this.getLeasePeriod()) {
                                    try {
                                        HTTPClientResponse response = wrapper.getHttpClient().Post(query, callbytes);
                                        response.getStatusCode();
                                        response.getData();
                                    } catch (Exception e1) {
                                        if (!Thread.interrupted()) {
                                            try {
                                                Thread.sleep(1000L);
                                                continue;
                                            } catch (InterruptedException e11) {
                                            }
                                        }
                                    }
                                }

                                wrapper.closeQuiet();
                                return;
                            }
                        };
                        // A daemon thread, so pending logout retries do not keep the JVM running.
                        FabricThreadManager.getInstance().createDaemonThread("HTTP:FabricConnection.FailedOpenConnectionClose", "Closing unsuccessful opened connection...", runnable).start();
                    }
                } catch (Exception exception) {
                    this.log(Trace.Level.ERROR, "Closing session failed.");
                    Trace.logException(this, exception, true);
                }

            }
        }
    }

    protected void checkNotOpened() throws HTTPFabricException {
        if (this.isOpened) {
            throw new HTTPFabricException("Connection '" + this.getFullName() + "' is opened.");
        }
    }

    protected void checkOpened() throws HTTPFabricException {
        if (!this.isOpened) {
            throw new HTTPFabricException("Connection '" + this.getFullName() + "' is not opened.");
        }
    }

    /**
     * Gives the reverse thread 2000 ms to finish after the logout call.
     */
    public void close() throws HTTPFabricException {
        this.closeInternal(2000L);
    }

    /**
     * A positive timeout is passed to the server's close as its only argument, while the reverse
     * thread still gets 2000 ms; zero or negative performs forceClose.
     */
    public void close(long timeout) throws HTTPFabricException {
        if (timeout > 0L) {
            this.closeInternal(2000L, new Object[]{timeout});
        } else {
            this.forceClose();
        }

    }

    private void closeInternal(long reverseThreadTimeout) throws HTTPFabricException {
        this.closeInternal(reverseThreadTimeout, new Object[0]);
    }

    /**
     * The outer finally fires CLOSED even when the connection was already closed, so listeners can
     * see repeated CLOSED events.
     */
    private void closeInternal(long reverseThreadTimeout, Object[] args) throws HTTPFabricException {
        try {
            if (!this.isOpened) {
                return;
            }

            this.log(Trace.Level.INFO, "Closing connection.");
            // Cleared before taking the lock, so the reverse loop and monitor can see it. The
            // logout URL still carries the session because makeFabricUrl special-cases the logout
            // query.
            this.isOpened = false;
            this.reopenWriteLock.lock();

            try {
                this.isOpened = false;

                try {
                    // Errors from the server's close are only logged at debug level, so local
                    // cleanup goes ahead even when the server is unreachable.
                    this.invokeRemoteCall("close", args, "logout");
                } catch (Exception e) {
                    this.log(Trace.Level.DEBUG, e.getMessage());
                }

                this.httpClientWrapper.closeQuiet();
                this.httpClientWrapper = null;
                // 0 or less skips waiting for the reverse thread.
                if (reverseThreadTimeout > 0L) {
                    this.reverseCallableExecutor.finish(reverseThreadTimeout);
                }

                // Everything recreated by reopen() is forgotten, so a later open starts with no
                // consumers, bindings or sessions.
                this.boundEvents.clear();
                this.directConsumers.clear();
                this.asyncConsumers.clear();
                this.receivers.clear();
                this.requestConsumers.clear();
                this.serviceAccessors.clear();
                this.dataspaceAccessors.clear();
                this.slSessions.clear();
                this.slFileMessageProcessor.close();
                this.slAudioMessageProcessor.close();
                this.component = new HTTPClientComponent();
                this.sessionId = "";
            } finally {
                this.reopenWriteLock.unlock();
            }
        } finally {
            this.onStateChange(HTTPFabricConnectionState.CLOSED);
        }

    }

    /**
     * Used from the reverse thread; errors are discarded and the 1 ms wait keeps it from waiting
     * on itself.
     */
    private void closeInternalQuiet() throws HTTPFabricException {
        try {
            this.closeInternal(1L);
        } catch (Exception e) {
        }

    }

    public void closeQuiet() {
        try {
            this.close();
        } catch (Exception e) {
        }

    }

    /**
     * Same cleanup as closeInternal, but the server receives forceClose, the reverse thread always
     * gets 2000 ms, and CLOSED is also fired when already closed.
     */
    public void forceClose() throws HTTPFabricException {
        try {
            if (!this.isOpened) {
                return;
            }

            this.log(Trace.Level.DEBUG, "Force close connection.");
            this.isOpened = false;
            this.reopenWriteLock.lock();

            try {
                this.isOpened = false;
                Object[] args = new Object[0];

                try {
                    this.invokeRemoteCall("forceClose", args, "logout");
                } catch (Exception e) {
                    this.log(Trace.Level.DEBUG, e.getMessage());
                }

                this.httpClientWrapper.closeQuiet();
                this.httpClientWrapper = null;
                this.reverseCallableExecutor.finish(2000L);
                this.boundEvents.clear();
                this.directConsumers.clear();
                this.asyncConsumers.clear();
                this.receivers.clear();
                this.requestConsumers.clear();
                this.serviceAccessors.clear();
                this.dataspaceAccessors.clear();
                this.slSessions.clear();
                this.slFileMessageProcessor.close();
                this.slAudioMessageProcessor.close();
                this.component = new HTTPClientComponent();
                this.sessionId = "";
            } finally {
                this.reopenWriteLock.unlock();
            }
        } finally {
            this.onStateChange(HTTPFabricConnectionState.CLOSED);
        }

    }

    protected void closeSLFiles(String slSessionName) {
        this.slFileMessageProcessor.close(slSessionName);
    }

    protected void closeSLAudio(String slSessionName) {
        this.slAudioMessageProcessor.close(slSessionName);
    }

    /**
     * IO and module failures count as network errors, looking one level into an
     * HTTPFabricException's cause.
     */
    private boolean isNetworkError(Throwable exception) {
        if (exception instanceof HTTPFabricException) {
            exception = exception.getCause();
        }

        return exception instanceof IOException || exception instanceof ModuleException;
    }

    public ClientId getClientId() {
        return this.clientId;
    }

    public String getDescription() {
        // This getter and the next ones read the server's component while opened and the caller's
        // parameters while closed.
        return this.isOpened ? this.component.description : this.componentParams.description;
    }

    public EventScope getEventScope() {
        return this.isOpened ? this.component.eventScope : this.componentParams.eventScope;
    }

    /**
     * Null for LOCAL scope, even on an opened connection.
     */
    public FabricAddress getFabricAddress() throws HTTPFabricException {
        this.checkOpened();
        return this.component.eventScope == EventScope.LOCAL ? null : this.component.fabricAddress;
    }

    public String getName() {
        return this.isOpened ? this.component.name : this.componentParams.name;
    }

    public String getType() {
        return this.isOpened ? this.component.type : this.componentParams.type;
    }

    String getFullName() {
        return this.isOpened ? ModeratorUtils.makeComponentFullName(this.component.type, this.component.name) : ModeratorUtils.makeComponentFullName(this.componentParams.type, this.componentParams.name);
    }

    public String getURL() {
        return this.url;
    }

    public String getSessionId() {
        return this.sessionId;
    }

    public String getUserName() {
        return this.userName;
    }

    /**
     * The name is set first, so if setName rejects the id's text, the stored client id stays
     * unchanged.
     */
    public void setClientId(ClientId clientId) throws HTTPFabricException {
        this.setName(clientId.toString());
        this.clientId = clientId;
    }

    public void setDescription(String description) throws HTTPFabricException {
        this.checkNotOpened();
        this.checkDescription(description);
        this.componentParams.description = description;
    }

    public void setEventScope(EventScope eventScope) throws HTTPFabricException {
        this.checkNotOpened();
        this.componentParams.eventScope = eventScope;
    }

    public void setName(String name) throws HTTPFabricException {
        this.doSetName(name, false);
    }

    protected void doSetName(String name) {
        this.componentParams.name = name;
    }

    /**
     * Only while closed; the insertion order is the order connect() tries.
     */
    public void addURL(String url) throws HTTPFabricException {
        this.checkNotOpened();
        if (!this.urls.contains(url)) {
            this.urls.add(url);
        }

    }

    public void removeURL(String url) throws HTTPFabricException {
        this.checkNotOpened();
        this.urls.remove(url);
    }

    /**
     * Returns a copy, so callers cannot change the list connect() uses.
     */
    public List<String> getURLs() {
        return new ArrayList(this.urls);
    }

    public int getReconnectAttempts() {
        return this.reconnectAttempts;
    }

    public void setReconnectAttempts(int reconnectAttempts) {
        this.reconnectAttempts = reconnectAttempts;
    }

    public long getReconnectInterval() {
        return this.reconnectInterval;
    }

    public void setReconnectInterval(long reconnectInterval) {
        this.reconnectInterval = reconnectInterval;
    }

    public long getConnectionReopenInterval() {
        return this.connectionReopenInterval;
    }

    public void setConnectionReopenInterval(long connectionReopenInterval) {
        this.connectionReopenInterval = connectionReopenInterval;
    }

    /**
     * True while opened if the server link is lost, a reopen is running, or the last reopen failed
     * after the last success, e.g. failed at 5000 with reopenTime 0 stays true until a reopen
     * succeeds.
     */
    public boolean isReconnecting() {
        return this.isOpened && (this.serverConnectionLost || this.isReopening || this.reopenFailedTime > this.reopenTime);
    }

    /**
     * The constructor calls this before any open, so the closed-state check passes there.
     */
    public void setType(String type) {
        this.checkNotOpened();
        this.componentParams.type = type;
    }

    public void setUserName(String user) throws HTTPFabricException {
        this.checkNotOpened();
        this.userName = user;
    }

    public void setPassword(String password) throws HTTPFabricException {
        this.checkNotOpened();
        this.userPassword = password;
    }

    public void setSecurityToken(String token) throws FabricConnectionException {
        throw new UnsupportedOperationException("Operation is not supported.");
    }

    /**
     * Adds the class to the shared alias manager, so this connection's serializer can use it.
     */
    public void addSemanticType(Class<?> typeClass) throws FactoryManagerException {
        HTTPClientUtils.addAlias(typeClass, this.aliasManager);
    }

    public ObjectMediationAliasManager getAliasManager() {
        return aliasManager;
    }

    public HTTPEventFactory getEventFactory() {
        return this.eventFactory;
    }

    public void acknowledgeEvent(EventDatagram event, boolean withSourceData, AcknowledgeAction acknowledgeAction, String acknowledgeText, EventScope eventScope, long timeToLive) throws HTTPFabricException {
        Object[] args = new Object[]{event, withSourceData, acknowledgeAction, acknowledgeText, eventScope, timeToLive};
        // Forwards to the server's method of the same name; the remote passthroughs below follow
        // this pattern and map answers through processServerAnswer.
        this.invokeRemoteCall("acknowledgeEvent", args);
    }

    public void acknowledgeException(ExceptionEventDatagram event, AcknowledgeAction acknowledgeAction, String acknowledgeText, EventScope eventScope, long timeToLive) throws HTTPFabricException {
        Object[] args = new Object[]{event, acknowledgeAction, acknowledgeText, eventScope, timeToLive};
        this.invokeRemoteCall("acknowledgeException", args);
    }

    public void addEventCache(String eventFilter, int maxEventCount, CacheThresholdAction cacheThresholdAction) throws HTTPFabricException {
        Object[] args = new Object[]{eventFilter, maxEventCount, cacheThresholdAction};
        this.invokeRemoteCall("addEventCache", args);
    }

    /**
     * The id is remembered only after the server accepted the binding, so reopen() rebinds only
     * accepted events.
     */
    public void bindProducerFor(String eventId) throws HTTPFabricException {
        Object[] args = new Object[]{eventId};
        this.invokeRemoteCall("bindProducerFor", args);
        this.boundEvents.add(eventId);
    }

    public DomainConstraint createDomainConstraint(String domainName, String description, Set<Object> values) throws HTTPFabricException {
        Object[] args = new Object[]{domainName, description, values};
        // The answer must be a DomainConstraint or null; an HTTPClientException answer is rethrown
        // as an HTTPFabricException.
        Object result = this.invokeRemoteCall("createDomainConstraint", args);
        processServerAnswer(result, DomainConstraint.class);
        return (DomainConstraint)result;
    }

    public RangeConstraint createRangeConstraint(String rangeName, String description, Object minimumValue, Object maxmimumValue) throws HTTPFabricException {
        Object[] args = new Object[]{rangeName, description, minimumValue, maxmimumValue};
        Object result = this.invokeRemoteCall("createRangeConstraint", args);
        processServerAnswer(result, RangeConstraint.class);
        return (RangeConstraint)result;
    }

    /**
     * Listeners that are not HTTPListener are wrapped in one that forwards onEvent; the consumer
     * is opened before it is returned.
     */
    public HTTPEventAsyncConsumer createEventAsyncConsumer(String consumerName, FabricEventListener listener, String eventFilter, String eventSelector, EventScope eventScope, boolean noLocalEvents) throws HTTPFabricException {
        if (!(listener instanceof HTTPListener)) {
            FabricEventListener l = listener;
            listener = new HTTPListener() {
                public void onEvent(ImmutableEventDatagram event) throws FabricEventException {
                    l.onEvent(event);
                }
            };
        }

        HTTPEventAsyncConsumer consumer = new HTTPEventAsyncConsumer(consumerName, (FabricEventListener)listener, eventFilter, eventSelector, eventScope, noLocalEvents, this);
        consumer.open();
        return consumer;
    }

    /**
     * Same wrapping as for async consumers; the opened consumer is returned.
     */
    public HTTPEventConsumer createEventConsumer(String consumerName, FabricEventListener listener, String eventFilter, String eventSelector, EventScope eventScope, boolean noLocalEvents) throws HTTPFabricException {
        if (!(listener instanceof HTTPListener)) {
            FabricEventListener l = listener;
            listener = new HTTPListener() {
                public void onEvent(ImmutableEventDatagram event) throws FabricEventException {
                    l.onEvent(event);
                }
            };
        }

        HTTPEventConsumer consumer = new HTTPEventConsumer(consumerName, (FabricEventListener)listener, eventFilter, eventSelector, eventScope, noLocalEvents, this);
        consumer.open();
        return consumer;
    }

    public EventReceiver createEventReceiver(String receiverName, String eventFilter, String eventSelector, EventScope eventScope, boolean noLocalEvents) throws HTTPFabricException {
        HTTPEventReceiver receiver = new HTTPEventReceiver(receiverName, eventFilter, eventSelector, eventScope, noLocalEvents, this);
        receiver.open();
        return receiver;
    }

    /**
     * Requires an opened connection and returns null for LOCAL scope.
     */
    public SLSession createSLSession() throws HTTPFabricException {
        this.checkOpened();
        return this.component.eventScope == EventScope.LOCAL ? null : new HTTPSLSession(this);
    }

    public SLSession createSLSession(String nodeName) throws HTTPFabricException {
        this.checkOpened();
        return this.component.eventScope == EventScope.LOCAL ? null : new HTTPSLSession(this, nodeName);
    }

    public ServiceAccessor createServiceAccessor(String serviceType, String serviceName) throws HTTPFabricException {
        return this.createServiceAccessor((String)null, serviceType, serviceName);
    }

    public ServiceAccessor createServiceAccessor(String nodeName, String serviceType, String serviceName) throws HTTPFabricException {
        // No opened-connection check; the scope comes from the current component, which is reset
        // on close.
        return this.component.eventScope == EventScope.LOCAL ? null : new HTTPServiceAccessor(nodeName, serviceType, serviceName, this);
    }

    /**
     * Removes the name from the first local map that has it, direct then async then request, and
     * calls the server in every case; receivers are not searched.
     */
    public void dropConsumer(String consumerName) throws HTTPFabricException {
        if (this.directConsumers.containsKey(consumerName)) {
            this.directConsumers.remove(consumerName);
        } else if (this.asyncConsumers.containsKey(consumerName)) {
            this.asyncConsumers.remove(consumerName);
        } else if (this.requestConsumers.containsKey(consumerName)) {
            this.requestConsumers.remove(consumerName);
        }

        Object[] args = new Object[]{consumerName};
        this.invokeRemoteCall("dropConsumer", args);
    }

    public void dropDomainConstraint(String domainName) throws HTTPFabricException {
        Object[] args = new Object[]{domainName};
        this.invokeRemoteCall("dropDomainConstraint", args);
    }

    public void dropRangeConstraint(String rangeName) throws HTTPFabricException {
        Object[] args = new Object[]{rangeName};
        this.invokeRemoteCall("dropRangeConstraint", args);
    }

    public void dropEventAsyncConsumer(String consumerName) throws HTTPFabricException {
        // Removed locally before the remote call, so the entry is gone even if the server call
        // fails; the other drop methods and unbindProducerFor do the same.
        this.asyncConsumers.remove(consumerName);
        Object[] args = new Object[]{consumerName};
        this.invokeRemoteCall("dropEventAsyncConsumer", args);
    }

    public void dropEventConsumer(String consumerName) throws HTTPFabricException {
        this.directConsumers.remove(consumerName);
        Object[] args = new Object[]{consumerName};
        this.invokeRemoteCall("dropEventConsumer", args);
    }

    public void dropEventReceiver(String receiverName) throws HTTPFabricException {
        this.receivers.remove(receiverName);
        Object[] args = new Object[]{receiverName};
        this.invokeRemoteCall("dropEventReceiver", args);
    }

    public AuthenticationType getAuthenticationType() throws HTTPFabricException {
        Object[] args = new Object[0];
        Object result = this.invokeRemoteCall("getAuthenticationType", args);
        processServerAnswer(result, AuthenticationType.class);
        return (AuthenticationType)result;
    }

    public DomainConstraint getDomainConstraint(String domainName) throws HTTPFabricException {
        Object[] args = new Object[]{domainName};
        Object result = this.invokeRemoteCall("getDomainConstraint", args);
        processServerAnswer(result, DomainConstraint.class);
        return (DomainConstraint)result;
    }

    public RangeConstraint getRangeConstraint(String rangeName) throws HTTPFabricException {
        Object[] args = new Object[]{rangeName};
        Object result = this.invokeRemoteCall("getRangeConstraint", args);
        processServerAnswer(result, RangeConstraint.class);
        return (RangeConstraint)result;
    }

    /**
     * Local lookups; they answer from the maps without asking the server.
     */
    public EventAsyncConsumer getEventAsyncConsumer(String consumerName) {
        return (EventAsyncConsumer)this.asyncConsumers.get(consumerName);
    }

    public EventConsumer getEventConsumer(String consumerName) {
        return (EventConsumer)this.directConsumers.get(consumerName);
    }

    public EventReceiver getEventReceiver(String receiverName) {
        return (EventReceiver)this.receivers.get(receiverName);
    }

    public Moderator getModerator() throws HTTPFabricException {
        return this.component.eventScope == EventScope.LOCAL ? null : new HTTPModerator(this);
    }

    public ComponentReference getComponentReference() throws HTTPFabricException {
        return this.component.eventScope == EventScope.LOCAL ? null : new HTTPComponentReferenceConnection(this);
    }

    public com.alvitra.sef.security.SecurityManager getSecurityManager() throws HTTPFabricException {
        return this.component.eventScope == EventScope.LOCAL ? null : new HTTPSecurityManager(this);
    }

    public boolean hasBoundEventIds() throws HTTPFabricException {
        Object[] args = new Object[0];
        Object result = this.invokeRemoteCall("hasBoundEventIds", args);
        processServerAnswer(result, Boolean.class);
        return (Boolean)result;
    }

    public boolean isBoundEventId(String eventId) throws HTTPFabricException {
        Object[] args = new Object[]{eventId};
        Object result = this.invokeRemoteCall("isBoundEventId", args);
        processServerAnswer(result, Boolean.class);
        return (Boolean)result;
    }

    public boolean isSecurityEnabled() throws HTTPFabricException {
        Object[] args = new Object[0];
        Object result = this.invokeRemoteCall("isSecurityEnabled", args);
        processServerAnswer(result, Boolean.class);
        return (Boolean)result;
    }

    /**
     * The answer is cast to Object[] and copied into a new list.
     */
    public List<String> listBoundEventIds() throws HTTPFabricException {
        Object[] args = new Object[0];
        Object result = this.invokeRemoteCall("listBoundEventIds", args);
        processServerAnswer(result, Object.class);
        return new ArrayList(Arrays.asList((Object[])result));
    }

    public ExceptionStrategy getExceptionStrategy() throws FabricConnectionException {
        Object[] args = new Object[0];
        Object result = this.invokeRemoteCall("getExceptionStrategy", args);
        processServerAnswer(result, ExceptionStrategy.class);
        return (ExceptionStrategy)result;
    }

    public void setExceptionStrategy(ExceptionStrategy exceptionStrategy) throws FabricConnectionException {
        Object[] args = new Object[]{exceptionStrategy};
        this.invokeRemoteCall("setExceptionStrategy", args);
    }

    public List<String> listEventAsyncConsumers() throws HTTPFabricException {
        return new ArrayList(this.asyncConsumers.keySet());
    }

    public List<String> listEventConsumers() throws HTTPFabricException {
        return new ArrayList(this.directConsumers.keySet());
    }

    public List<String> listEventReceivers() throws HTTPFabricException {
        return new ArrayList(this.receivers.keySet());
    }

    /**
     * Works while closed through an anonymous call; an HTTPFabricException, a missing URL or an
     * answer other than PingResult all give UNAVAILABLE.
     */
    public PingResult ping() {
        Object answer;
        try {
            answer = this.executeAnonymousCall("ping", new Object[0]);
            if (answer instanceof PingResult) {
                return (PingResult)answer;
            }
        } catch (HTTPFabricException e) {
        }

        answer = new PingResult(PingState.UNAVAILABLE);
        return (PingResult)answer;
    }

    public void raiseAcknowledgement(AcknowledgementEvent event, EventScope eventScope, long timeToLive) throws HTTPFabricException {
        Object[] args = new Object[]{event, eventScope, timeToLive};
        this.invokeRemoteCall("raiseAcknowledgement", args);
    }

    public void raiseAdvisory(AdvisoryEventDatagram event, EventScope eventScope) throws HTTPFabricException {
        Object[] args = new Object[]{event, eventScope};
        this.invokeRemoteCall("raiseAdvisory", args);
    }

    public void raiseEvent(ImmutableEventDatagram event, EventScope eventScope, long timeToLive) throws HTTPFabricException {
        Object[] args = new Object[]{event, eventScope, timeToLive};
        this.invokeRemoteCall("raiseEvent", args);
    }

    public void raiseException(ExceptionEventDatagram event, EventScope eventScope) throws HTTPFabricException {
        Object[] args = new Object[]{event, eventScope};
        this.invokeRemoteCall("raiseException", args);
    }

    public ImmutableEventDatagram raiseRequest(String destinationConsumerId, ImmutableEventDatagram request, long timeToLive) throws HTTPFabricException {
        Object[] args = new Object[]{destinationConsumerId, request, timeToLive};
        Object result = this.invokeRemoteCall("raiseRequest", args);
        processServerAnswer(result, ImmutableEventDatagram.class);
        return (ImmutableEventDatagram)result;
    }

    public ImmutableEventDatagram raiseRequest(RequestConsumerReference destinationConsumer, ImmutableEventDatagram request, long timeToLive) throws HTTPFabricException {
        // Delegates using the reference's name as the destination consumer id.
        return this.raiseRequest(destinationConsumer.getName(), request, timeToLive);
    }

    public AcknowledgementEvent raiseRequest(EventDatagram request, EventScope eventScope, RequestDistributionStrategy distributionStrategy, ReplyMatchStrategy matchStrategy, long timeToLive) throws HTTPFabricException {
        Object[] args = new Object[]{request, eventScope, distributionStrategy, matchStrategy, timeToLive};
        Object result = this.invokeRemoteCall("raiseRequest", args);
        processServerAnswer(result, AcknowledgementEvent.class);
        return (AcknowledgementEvent)result;
    }

    public void removeEventCache(String labelOrEventId) throws HTTPFabricException {
        Object[] args = new Object[]{labelOrEventId};
        this.invokeRemoteCall("removeEventCache", args);
    }

    /**
     * The server applies IS_NULL to its own result and answers with a Boolean: false means a cache
     * exists and a local proxy is returned, while true or no answer gives null. LOCAL and
     * OBSERVABLE scopes are rejected.
     */
    public EventCache getEventCache(String labelOrEventId) throws FabricConnectionException {
        if (this.component.eventScope != EventScope.LOCAL && this.component.eventScope != EventScope.OBSERVABLE) {
            HTTPFabricConnectionRemoteCall call = new HTTPFabricConnectionRemoteCall();
            call.pushMethodCall(new RemoteMethodCall("getEventCache", new Object[]{labelOrEventId}));
            call.setPostprocessorMethodCall(RemoteMethodCallPostprocessor.IS_NULL);
            Object result = this.invokeRemoteCall(call, (String)null);
            processServerAnswer(result, Boolean.class);
            return (EventCache)(result != null && !(Boolean)result ? new HTTPEventCache(labelOrEventId, this) : null);
        } else {
            throw new HTTPFabricException("Connection has local LOCAL or OBSERVABLE event scope.");
        }
    }

    public void setDomainConstraint(DomainConstraint constraint) throws HTTPFabricException {
        Object[] args = new Object[]{constraint};
        this.invokeRemoteCall("setDomainConstraint", args);
    }

    public void setRangeConstraint(RangeConstraint constraint) throws HTTPFabricException, FabricEventDispatcherException {
        Object[] args = new Object[]{constraint};
        this.invokeRemoteCall("setRangeConstraint", args);
    }

    public void unbindProducerFor(String eventId) throws HTTPFabricException {
        this.boundEvents.remove(eventId);
        Object[] args = new Object[]{eventId};
        this.invokeRemoteCall("unbindProducerFor", args);
    }

    public DataspaceAccessor createDataspaceAccessor(DataspaceType dataspaceType, String dataspaceName) throws HTTPFabricException {
        return this.createDataspaceAccessor((String)null, dataspaceType, dataspaceName);
    }

    public DataspaceAccessor createDataspaceAccessor(String nodeName, DataspaceType dataspaceType, String dataspaceName) throws HTTPFabricException {
        // Requires an opened connection and returns null for LOCAL scope.
        this.checkOpened();
        return this.component.eventScope == EventScope.LOCAL ? null : new HTTPDataspaceAccessor(nodeName, dataspaceType, dataspaceName, this);
    }

    public List<String> listRequestConsumers() throws HTTPFabricException {
        return new ArrayList(this.requestConsumers.keySet());
    }

    public EventRequestConsumer getRequestConsumer(String consumerName) throws HTTPFabricException {
        return (EventRequestConsumer)this.requestConsumers.get(consumerName);
    }

    /**
     * Constructs and opens the consumer; routing of its requests depends on its name being in
     * requestConsumers.
     */
    public EventRequestConsumer createRequestConsumer(String consumerName, FabricRequestListener listener, EventScope eventScope) throws HTTPFabricException {
        HTTPEventRequestConsumer consumer = new HTTPEventRequestConsumer(consumerName, listener, eventScope, this);
        consumer.open();
        return consumer;
    }

    public void dropRequestConsumer(String consumerName) throws HTTPFabricException {
        this.requestConsumers.remove(consumerName);
        Object[] args = new Object[]{consumerName};
        this.invokeRemoteCall("dropRequestConsumer", args);
    }

    public RepositoryAccessor getRepositoryAccessor() throws HTTPFabricException {
        return this.getRepositoryAccessor((String)null);
    }

    /**
     * Returns null for LOCAL scope; otherwise the server reports with IS_NULL whether it has an
     * accessor for the node, and true or no answer throws node not found.
     */
    public RepositoryAccessor getRepositoryAccessor(String nodeName) throws HTTPFabricException {
        if (this.component.eventScope == EventScope.LOCAL) {
            return null;
        } else {
            HTTPFabricConnectionRemoteCall call = new HTTPFabricConnectionRemoteCall();
            call.pushMethodCall(new RemoteMethodCall("getRepositoryAccessor", new Object[]{nodeName}));
            call.setPostprocessorMethodCall(RemoteMethodCallPostprocessor.IS_NULL);
            Object result = this.invokeRemoteCall(call, (String)null);
            processServerAnswer(result, Boolean.class);
            if (result != null && !(Boolean)result) {
                return new HTTPRepositoryAccessor(nodeName, this);
            } else {
                throw new HTTPFabricException("Node with name '" + nodeName + "' not found.");
            }
        }
    }

    /**
     * A null answer passes through, and so does any instance of the expected class or a subclass,
     * e.g. Integer for Number. An HTTPClientException is rethrown as an HTTPFabricException, and
     * anything else, e.g. Integer when Long is expected, is rejected with the class names.
     */
    static <T> T processServerAnswer(Object answer, Class<T> expectClass) throws HTTPFabricException {
        if (answer != null && !expectClass.isAssignableFrom(answer.getClass())) {
            if (answer instanceof HTTPClientException) {
                throw new HTTPFabricException((HTTPClientException)answer);
            } else {
                if (Trace.isDebugEnabled(HTTPFabricConnection.class.getName())) {
                    Trace.logDebug(HTTPFabricConnection.class, "Wrong answer: " + answer);
                }

                throw new HTTPFabricException("Unexpected answer from server: class = " + answer.getClass().getName() + ", expected = " + expectClass.getName() + ".");
            }
        } else {
            return (T) answer;
        }
    }

    /**
     * Accepts null, a byte array, or a String that is decoded as Base64; an HTTPClientException
     * answer is rethrown and other types are rejected.
     */
    static byte[] processServerByteArrayAnswer(Object answer) {
        if (answer == null) {
            return null;
        } else if (answer instanceof HTTPClientException) {
            throw new HTTPFabricException((HTTPClientException)answer);
        } else if (answer.getClass() == byte[].class) {
            return (byte[])((byte[])answer);
        } else if (answer.getClass() == String.class) {
            return Base64.decode((String)answer);
        } else {
            throw new HTTPFabricException("Unexpected answer from server: class = " + answer.getClass() + ", expected byte[] or String.");
        }
    }

    /**
     * These overloads all build a single-call request if needed, send it through invoke(), and
     * deserialize the answer. A null wrapper means the main client, and a timeout of -1 keeps the
     * client's own timeout.
     */
    Object invokeRemoteCall(String methodName, Object[] args) throws HTTPFabricException {
        return this.invokeRemoteCall(this.httpClientWrapper, methodName, args, (String)null);
    }

    Object invokeRemoteCall(String methodName, Object[] args, String query) throws HTTPFabricException {
        return this.invokeRemoteCall(this.httpClientWrapper, methodName, args, query);
    }

    Object invokeRemoteCall(HTTPClientWrapper wrapper, String methodName, Object[] args, String query) throws HTTPFabricException {
        HTTPFabricConnectionRemoteCall call = new HTTPFabricConnectionRemoteCall();
        call.pushMethodCall(new RemoteMethodCall(methodName, args));
        return this.invokeRemoteCall(wrapper, call, query);
    }

    Object invokeRemoteCall(HTTPFabricConnectionRemoteCall call, String query) throws HTTPFabricException {
        return this.invokeRemoteCall(call, query, (Class)null);
    }

    Object invokeRemoteCall(HTTPFabricConnectionRemoteCall call, String query, Class<?> expectedReturnedObjectClass) throws HTTPFabricException {
        return this.invokeRemoteCall(this.httpClientWrapper, call, query, expectedReturnedObjectClass);
    }

    Object invokeRemoteCall(HTTPClientWrapper wrapper, HTTPFabricConnectionRemoteCall call, String query) throws HTTPFabricException {
        return this.invokeRemoteCall(wrapper, call, query, (Class)null);
    }

    Object invokeRemoteCall(HTTPClientWrapper wrapper, HTTPFabricConnectionRemoteCall call, String query, long timeout) throws HTTPFabricException {
        return this.invokeRemoteCall(wrapper, call, query, (Class)null, timeout);
    }

    Object invokeRemoteCall(HTTPClientWrapper wrapper, HTTPFabricConnectionRemoteCall call, String query, Class<?> expectedReturnedObjectClass) throws HTTPFabricException {
        return this.invokeRemoteCall(wrapper, call, query, expectedReturnedObjectClass, -1L);
    }

    Object invokeRemoteCall(HTTPClientWrapper wrapper, HTTPFabricConnectionRemoteCall call, String query, Class<?> expectedReturnedObjectClass, long timeout) throws HTTPFabricException {
        return this.deserializeResponse(this.invoke(wrapper, call, query, timeout), expectedReturnedObjectClass);
    }

    protected byte[] invoke(String methodName, Object[] args, String query) throws HTTPFabricException {
        return this.invoke(this.httpClientWrapper, methodName, args, query, -1L);
    }

    protected byte[] invoke(String methodName, Object[] args, String query, long timeout) throws HTTPFabricException {
        return this.invoke(this.httpClientWrapper, methodName, args, query, timeout);
    }

    protected byte[] invoke(HTTPClientWrapper wrapper, String methodName, Object[] args, String query, long timeout) throws HTTPFabricException {
        HTTPFabricConnectionRemoteCall call = new HTTPFabricConnectionRemoteCall();
        call.pushMethodCall(new RemoteMethodCall(methodName, args));
        return this.invoke(wrapper, call, query, timeout);
    }

    protected byte[] invoke(HTTPFabricConnectionRemoteCall call, String query) throws HTTPFabricException {
        return this.invoke(this.httpClientWrapper, call, query, -1L);
    }

    protected byte[] invoke(HTTPClientWrapper wrapper, HTTPFabricConnectionRemoteCall call, String query, long timeout) throws HTTPFabricException {
        // The default attempt count comes from maxRetriesCount at the time of the call.
        return this.invoke(wrapper, call, query, timeout, this.maxRetriesCount);
    }

    /**
     * True only for a request with exactly one call named open; invoke() lets it through during a
     * reopen and treats a 401 on it as failed authentication.
     */
    private boolean isOpenCall(HTTPFabricConnectionRemoteCall call) {
        return call == null ? false : call.getMethodCallsCount() == 1 && call.getMethodCall(0).getMethodName().equals("open");
    }

    /**
     * Used only to count probe requests in the separate isOpened statistics.
     */
    private boolean isIsOpenedCall(HTTPFabricConnectionRemoteCall call) {
        return call == null ? false : call.getMethodCallsCount() == 1 && call.getMethodCall(0).getMethodName().equals("isOpened");
    }

    /**
     * Name the reverse thread gives its probe call; invoke() renames it to isOpened before sending
     * and treats it as allowed to trigger a reopen on 401.
     */
    static String IS_OPENED_INTERNAL = "isOpenedInternal";

    /**
     * Renames the call in place, so the later isOpened check also matches and the probe is counted
     * in the isOpened statistics too.
     */
    private boolean isIsOpenedInternalCall(HTTPFabricConnectionRemoteCall call) {
        if (call != null && call.getMethodCallsCount() == 1 && call.getMethodCall(0).getMethodName().equals(IS_OPENED_INTERNAL)) {
            call.getMethodCall(0).updateMethodName("isOpened");
            return true;
        } else {
            return false;
        }
    }

    /**
     * Posts the call on the wrapper's client, updates statistics and returns the body, or null
     * when the body is empty. Resending happens only when reading the response fails with an
     * IOException that is not a timeout. A 401 on an opened connection may reopen the session and
     * then run the call again.
     */
    protected byte[] invoke(HTTPClientWrapper wrapper, HTTPFabricConnectionRemoteCall call, String query, long timeout, int retriesCount) throws HTTPFabricException {
        boolean needReopenReadLock = true;
        // tryLock does not wait: it fails while another thread holds the write lock for open,
        // reopen or close.
        if (!this.reopenReadLock.tryLock()) {
            throw new HTTPFabricException("Fabric connection reopening is in progress...");
        }

        try {
            // During a reopen only the open call and calls from the reopening thread itself, which
            // holds the write lock, may go through.
            if (this.isReopening && !this.isOpenCall(call) && !this.reopenWriteLock.isHeldByCurrentThread()) {
                throw new HTTPFabricException("Fabric connection reopening is in progress...");
            }

            byte[] data = null;
            // Built once, so resends carry the same unique value as the first attempt.
            String fabricUrl = this.makeFabricUrl(query);
            boolean isIsOpenedInternalCall = this.isIsOpenedInternalCall(call);
            boolean isIsOpenedCall = this.isIsOpenedCall(call);

            try {
                if (wrapper == null) {
                    wrapper = this.httpClientWrapper;
                }

                if (wrapper != null && wrapper.getHttpClient() != null) {
                    // Serialized once before taking the client lock; the body is the prefix
                    // followed by the JSON text.
                    String callString = MAGIC + this.serializer.serialize(call);
                    // The wrapper lock keeps one request at a time on this client and protects the
                    // timeout swap.
                    wrapper.lock();
                    long oldTimeout = -1L;

                    try {
                        if (timeout != -1L) {
                            // temporarily override the socket timeout for this call
                            oldTimeout = wrapper.getHttpClient().getTimeout();
                            wrapper.getHttpClient().setTimeout(timeout);
                        }

                        int retry = 0;
                        IOException httpException = null;
                        HTTPClientResponse response = null;

                        // Example with 2 attempts: the first IOException replaces the client and
                        // resends, and the second replaces it again and throws.
                        while (retry < retriesCount) {
                            ++retry;
                            this.log(Trace.Level.DEBUG, "Posting to {}{}, retry {}/{}, request data {}.", wrapper.url, fabricUrl, retry, retriesCount, this.cutForLog(callString));
                            long startRequestTime = System.currentTimeMillis();
                            this.allRequests.incRequestsCount();
                            this.allRequests.addBytesSent((long)(fabricUrl.length() + callString.length()));
                            if (isIsOpenedCall) {
                                this.isOpenedRequests.incRequestsCount();
                                this.isOpenedRequests.addBytesSent((long)(fabricUrl.length() + callString.length()));
                            }

                            try {
                                // A failure of Post itself is counted and ends the call without
                                // resending.
                                response = wrapper.getHttpClient().Post(fabricUrl, callString);
                            } catch (Exception exception) {
                                this.allRequests.incExceptionResponsesCount();
                                if (isIsOpenedCall) {
                                    this.isOpenedRequests.incExceptionResponsesCount();
                                }

                                throw exception;
                            }

                            try {
                                data = response.getData();
                            } catch (SocketTimeoutException exception) {
                                this.log(Trace.Level.DEBUG, "Socket timeout exception caught on {}, retry {}/{} after {} ms, on {}. Reopen http client and rethrow exception.", fabricUrl, retry, retriesCount, System.currentTimeMillis() - startRequestTime, wrapper == this.httpClientWrapper ? "main client" : "not main client");
                                this.allRequests.incTimeoutResponsesCount();
                                if (isIsOpenedCall) {
                                    this.isOpenedRequests.incTimeoutResponsesCount();
                                }

                                try {
                                    this.replaceClient(wrapper, wrapper.url);
                                } catch (Exception e) {
                                }

                                throw exception;
                            } catch (IOException exception) {
                                httpException = exception;
                                this.log(Trace.Level.DEBUG, "IO exception caught on {}, retry {}/{} after {} ms, on {}. Reopen connection and {}.", fabricUrl, retry, retriesCount, System.currentTimeMillis() - startRequestTime, wrapper == this.httpClientWrapper ? "main client" : "not main client", retry >= retriesCount ? "throw exception " : "resend request");
                                this.allRequests.incExceptionResponsesCount();
                                if (isIsOpenedCall) {
                                    this.isOpenedRequests.incExceptionResponsesCount();
                                }

                                // Unlike the timeout case, an error while replacing the client
                                // here propagates.
                                this.replaceClient(wrapper, wrapper.url);
                                if (retry >= retriesCount) {
                                    throw exception;
                                }

                                this.allRequests.intRetriesCount();
                                if (isIsOpenedCall) {
                                    this.isOpenedRequests.intRetriesCount();
                                }
                                continue;
                            } catch (Exception exception) {
                                this.allRequests.incExceptionResponsesCount();
                                if (isIsOpenedCall) {
                                    this.isOpenedRequests.incExceptionResponsesCount();
                                }

                                throw exception;
                            }
                            // Reached only after the body was read, ending the attempt loop.
                            break;
                        }

                        if (response.getStatusCode() == 200) {
                            this.allRequests.incSuccessfulResponsesCount();
                            if (isIsOpenedCall) {
                                this.isOpenedRequests.incSuccessfulResponsesCount();
                            }
                        } else if (response.getStatusCode() == 401) {
                            this.allRequests.incUnauthorizedResponsesCount();
                            if (isIsOpenedCall) {
                                this.isOpenedRequests.incUnauthorizedResponsesCount();
                            }
                        } else {
                            this.allRequests.incErrorResponsesCount();
                            if (isIsOpenedCall) {
                                this.isOpenedRequests.incErrorResponsesCount();
                            }
                        }

                        if (data != null) {
                            this.allRequests.addBytesReceived((long)data.length);
                            if (isIsOpenedCall) {
                                this.isOpenedRequests.addBytesReceived((long)data.length);
                            }
                        }

                        // The server's already-processed marker is reported as an IOException,
                        // reusing the earlier read error if a resend produced this answer.
                        if (Arrays.equals(data, JsonExchangeServlet.REQUEST_ALREADY_PROCESSED)) {
                            this.allRequests.incDuplicateResponsesCount();
                            if (isIsOpenedCall) {
                                this.isOpenedRequests.incDuplicateResponsesCount();
                            }

                            if (httpException == null) {
                                httpException = new IOException("Request already processed.");
                            }

                            throw httpException;
                        }

                        if (response.getStatusCode() != 200) {
                            if (Trace.isDebugEnabled(this.getClass().getName())) {
                                this.log(Trace.Level.DEBUG, "HTTP request url: {}{}", wrapper.url, fabricUrl);
                                this.log(Trace.Level.DEBUG, "HTTP request userName: {}", this.userName);
                                this.log(Trace.Level.DEBUG, "HTTP request data: {}", this.cutForLog(callString));
                                this.log(Trace.Level.DEBUG, "HTTP response status: {}", response.getStatusCode());
                                this.log(Trace.Level.DEBUG, "HTTP response content length: {}", data != null ? data.length : null);
                                this.log(Trace.Level.DEBUG, "HTTP response content: {}", data != null ? new String(this.cutForLog(data)) : null);
                            }

                            // A 401 means failed authentication while closed or for the open call
                            // during a reopen, and a lost connection for other calls during a
                            // reopen.
                            if (response.getStatusCode() == 401) {
                                if (!this.isOpened) {
                                    throw new HTTPFabricException(StringUtils.isEmpty(response.getReasonLine()) ? "Authentication failed." : response.getReasonLine());
                                }

                                if (this.isReopening) {
                                    if (this.isOpenCall(call)) {
                                        throw new HTTPFabricException(StringUtils.isEmpty(response.getReasonLine()) ? "Authentication failed." : response.getReasonLine());
                                    }

                                    throw new HTTPFabricException("Fabric connection lost. Reopening is in progress.");
                                }

                                this.log(Trace.Level.ERROR, "Server responded with status 401(unauthorized). It means that session is not valid or expired. It can be caused by acceptor or node restart.");
                                // Without reopenOnAnyCall, only the reverse thread's probe goes on
                                // to reopen; other calls fail and leave recovery to the reverse
                                // thread.
                                if (!this.isReopenOnAnyCall() && !isIsOpenedInternalCall) {
                                    throw new HTTPFabricException("Fabric connection lost. Waiting for reconnection...");
                                }

                                // Saved to learn after taking the write lock whether another
                                // thread finished a reopen in between.
                                long reopenTimeOld = this.reopenTime;
                                // release the read lock so the reopen can take the write lock
                                this.reopenReadLock.unlock();
                                // The write lock cannot be taken while any read lock is held, this
                                // thread's included, hence the unlock above. If no other reopen
                                // finished, this thread reopens, takes the read lock back before
                                // releasing the write lock, replaces the client and runs the call
                                // again with the same attempt count.
                                if (this.reopenWriteLock.tryLock()) {
                                    try {
                                        if (this.reopenTime == reopenTimeOld) {
                                            this.reopen(false);
                                        }
                                    } finally {
                                        this.reopenReadLock.lock();
                                        this.reopenWriteLock.unlock();
                                    }

                                    this.replaceClient(wrapper, this.url);
                                    return this.invoke(wrapper, call, query, timeout, retriesCount);
                                }

                                // The read lock is no longer held on this path, so the finally
                                // must not release it.
                                needReopenReadLock = false;
                                throw new HTTPFabricException("Fabric connection lost. Reopening is in progress.");
                            }

                            throw new HTTPFabricException("Error http response received. Status " + response.getStatusCode() + ". Data: " + (data != null ? new String(this.cutForLog(data)) : null) + ".");
                        }

                        // An empty body is returned as null, the same as a missing body.
                        if (data != null && data.length != 0) {
                            return data;
                        }

                        return null;
                    } finally {
                        // Restores the caller's timeout only if the client still exists, since a
                        // close may have removed it.
                        if (timeout != -1L && wrapper.getHttpClient() != null) {
                            wrapper.getHttpClient().setTimeout(oldTimeout);
                        }

                        wrapper.unlock();
                    }
                }

                // Reached when the wrapper has no client. The reverse thread recognizes this
                // message's ending and closes the connection.
                throw new HTTPFabricException("Connection '" + this.getFullName() + "' is not opened.");
            } catch (IOException exception) {
                this.log(Trace.Level.ERROR, "Failed to execute http request to {}. Error {}", fabricUrl, exception.getMessage());
                throw new HTTPFabricException(exception);
            } catch (Exception exception) {
                if (exception instanceof HTTPFabricException) {
                    throw (HTTPFabricException)exception;
                }

                this.log(Trace.Level.ERROR, "Failed to execute http request to {}. Error {}", fabricUrl, exception.getMessage());
                throw new HTTPFabricException(exception.toString(), exception);
            }
        } finally {
            if (needReopenReadLock) {
                this.reopenReadLock.unlock();
            }

        }
    }

    /**
     * The new client keeps the old client's timeout and goes to the given URL, or to this.url when
     * it is null; the old client must still exist because its timeout is read.
     */
    private void replaceClient(HTTPClientWrapper wrapper, String url) {
        HTTPClient newClient = this.createHttpClientWrapper(url, wrapper.getHttpClient().getTimeout(), false).getHttpClient();
        wrapper.replaceClient(newClient);
        wrapper.url = url;
    }

    /**
     * Longer than 1000 bytes keeps the first 1000, a 13-byte marker and the last 100, e.g. 5000
     * bytes become 1113.
     */
    private byte[] cutForLog(byte[] data) {
        if (data != null && data.length > 1000) {
            byte[] begin = Arrays.copyOf(data, 1000);
            byte[] end = Arrays.copyOfRange(data, data.length - 100, data.length);
            byte[] middle = "\n.....\n.....\n".getBytes();
            data = Arrays.copyOf(begin, begin.length + end.length + middle.length);
            System.arraycopy(middle, 0, data, begin.length, middle.length);
            System.arraycopy(end, 0, data, begin.length + middle.length, end.length);
        }

        return data;
    }

    /**
     * Cut only above 1150 characters, so the 1113-character result is shorter than the input, e.g.
     * 2000 characters become 1113.
     */
    private String cutForLog(String data) {
        if (data != null && data.length() > 1150) {
            data = data.substring(0, 1000) + "\n.....\n.....\n" + data.substring(data.length() - 100);
        }

        return data;
    }

    protected Object deserializeResponse(byte[] data) throws HTTPFabricException {
        return this.deserializeResponse(data, (Class)null);
    }

    /**
     * Makes this connection's event factory current for the thread, then deserializes, either as
     * the given class or by the type notation in the data. A failure clears the factory and throws
     * with the data size, and an HTTPClientException answer is thrown with its cause when it has
     * one.
     */
    protected Object deserializeResponse(byte[] data, Class<?> expectedReturnedObjectClass) throws HTTPFabricException {
        if (data == null) {
            return null;
        } else {
            Object returnedObject = null;
            this.eventFactory.setCurrentThreadFactory();

            try {
                if (expectedReturnedObjectClass != null) {
                    returnedObject = this.serializer.deserialize(expectedReturnedObjectClass, data);
                } else {
                    returnedObject = this.serializer.deserialize(data);
                }
            } catch (Throwable exception) {
                this.eventFactory.unsetCurrentThreadFactory();
                if (returnedObject == null) {
                    this.log(Trace.Level.ERROR, "Failed to deserialize answer from server of size {} bytes. Cause: {}.\n", new Object[]{data.length, exception.getMessage(), new String(this.cutForLog(data))});
                    throw new HTTPFabricException("Failed to deserialize answer from server: " + exception.getMessage(), exception);
                }
            }

            if (returnedObject instanceof HTTPClientException) {
                HTTPClientException exception = (HTTPClientException)returnedObject;
                throw new HTTPFabricException(exception.getCause() != null ? exception.getCause() : exception);
            } else {
                return returnedObject;
            }
        }
    }

    /**
     * Example: opened with session s1 and the counter at 7, query reverse gives
     * /fabric?reverse&FabricSession=s1&unique=8; closed with no query gives /fabric?unique=n.
     */
    protected String makeFabricUrl(String query) {
        StringBuilder builder = new StringBuilder();
        builder.append("/fabric").append("?");
        if (query != null) {
            builder.append(query).append('&');
        }

        // The logout query carries the session while closed, because closeInternal clears isOpened
        // before the logout call.
        if (this.isOpened || query != null && query.equals("logout")) {
            builder.append("FabricSession").append("=").append(this.sessionId != null ? this.sessionId : "").append("&");
        }

        builder.append("unique").append("=").append(this.unique.incrementAndGet());
        return builder.toString();
    }

    protected HTTPClientWrapper createHttpClientWrapper() throws HTTPFabricException {
        return this.createHttpClientWrapper(this.url);
    }

    protected HTTPClientWrapper createHttpClientWrapper(String url) throws HTTPFabricException {
        return this.createHttpClientWrapper(url, this.httpTimeoutMs, false);
    }

    protected HTTPClientWrapper createAnonymousHttpClientWrapper(String url) throws HTTPFabricException {
        return this.createHttpClientWrapper(url, this.httpTimeoutMs, true);
    }

    protected HTTPClientWrapper createHttpClientWrapper(long timeout) throws HTTPFabricException {
        return this.createHttpClientWrapper(this.url, timeout, false);
    }

    /**
     * A null URL falls back to this.url. Only host and port are taken from the parsed address,
     * while the wrapper keeps the full URL text for later client replacement.
     */
    protected HTTPClientWrapper createHttpClientWrapper(String url, long timeout, boolean anonymous) throws HTTPFabricException {
        LinkAddress linkAddress;
        try {
            if (url == null) {
                url = this.url;
            }

            linkAddress = new LinkAddress(url);
        } catch (FabricException exception) {
            throw new HTTPFabricException("Parsing URL '" + url + "' failed.", exception);
        }

        String host = linkAddress.getAddress().getHostString();
        int port = linkAddress.getAddress().getPort();
        return new HTTPClientWrapper(this.createHttpClient(host, port, timeout, anonymous), url);
    }

    /**
     * Registers both basic and digest credentials for the Fabric realm, using the fixed anonymous
     * pair for anonymous clients. The timeout is narrowed to int.
     */
    protected HTTPClient createHttpClient(String host, int port, long timeout, boolean anonymous) throws HTTPFabricException {
        HTTPClient client = this.createHTTPClientObject(host, port);
        client.setTimeout((int)timeout);
        client.setAllowUserInteraction(false);
        client.setContext(new Object());
        String user = anonymous ? "anonymous" : this.userName;
        String password = anonymous ? "anonymous" : this.userPassword;
        client.addBasicAuthorization("Fabric", user, password);
        client.addDigestAuthorization("Fabric", user, password);
        return client;
    }

    /**
     * Separate so a subclass can supply a different client object.
     */
    protected HTTPClient createHTTPClientObject(String host, int port) throws HTTPFabricException {
        return new HTTPClient(host, port);
    }

    /**
     * A new runnable per open, so no per-thread state from an earlier session carries over.
     */
    protected void startReverseConnectionThread() {
        this.reverseCallableExecutor.start(new ReverseRunnable());
    }

    public FabricGroupManager getGroupManager() throws FabricConnectionException {
        throw new UnsupportedOperationException("Operation is not supported.");
    }

    public FabricGroupLink joinGroup(String groupName) {
        throw new UnsupportedOperationException("Operation is not supported.");
    }

    public void leaveGroup(String groupName) {
        throw new UnsupportedOperationException("Operation is not supported.");
    }

    public FabricGroupLink getGroupLink(String groupName) {
        throw new UnsupportedOperationException("Operation is not supported.");
    }

    public List<String> listGroups() throws FabricConnectionException {
        throw new UnsupportedOperationException("Operation is not supported.");
    }

    /**
     * Requires an opened connection. A new listener replaces any earlier one by dropping the
     * consumer named ExceptionListener and creating and starting an async consumer on the
     * exception.# filter; null drops it.
     */
    public void setExceptionListener(FabricEventListener exceptionListener) throws FabricConnectionException, FabricEventDispatcherException {
        this.checkOpened();
        if (exceptionListener != null) {
            if (this.exceptionListener != null) {
                this.dropConsumer("ExceptionListener");
            }

            this.exceptionListener = exceptionListener;
            this.createEventAsyncConsumer("ExceptionListener", this.exceptionListener, "exception.#", (String)null, EventScope.INHERITED, false).start();
        } else if (this.exceptionListener != null) {
            this.exceptionListener = null;
            this.dropConsumer("ExceptionListener");
        }

    }

    public FabricEventListener getExceptionListener() {
        return this.exceptionListener;
    }

    /**
     * Rejected for LOCAL and OBSERVABLE scope; the archive is handed to the repository accessor
     * for the default node.
     */
    public void exportExtensionArchive(File jarFile) throws HTTPFabricException {
        if (this.component.eventScope != EventScope.LOCAL && this.component.eventScope != EventScope.OBSERVABLE) {
            HTTPRepositoryAccessor repositoryAccessor = (HTTPRepositoryAccessor)this.getRepositoryAccessor();
            if (repositoryAccessor == null) {
                throw new HTTPFabricException("Obtaining repository accessor failed.");
            } else {
                repositoryAccessor.addExtensionArchive(jarFile);
            }
        } else {
            throw new HTTPFabricException("Connection has local LOCAL or OBSERVABLE event scope.");
        }
    }

    /**
     * Fetches the archive bytes from the repository and adds them to the shared class loader with
     * timestamp -1.
     */
    public void importExtensionArchive(String name) throws HTTPFabricException {
        if (this.component.eventScope == EventScope.LOCAL) {
            throw new HTTPFabricException("Connection has local LOCAL event scope.");
        } else {
            HTTPRepositoryAccessor repositoryAccessor = (HTTPRepositoryAccessor)this.getRepositoryAccessor();
            if (repositoryAccessor == null) {
                throw new HTTPFabricException("Obtaining repository accessor failed.");
            } else if (!repositoryAccessor.existsExtensionArchive(name)) {
                throw new HTTPFabricException("Extension archive '" + name + "' does not exist.");
            } else {
                byte[] data = repositoryAccessor.getExtensionArchive(name);

                try {
                    classLoader.addArchive(name, data, -1L);
                } catch (ArchiveException exception) {
                    throw new HTTPFabricException("Adding archive to class loader failed.", exception);
                }
            }
        }
    }

    /**
     * All JARs of the package are fetched before any is added, so a missing archive aborts without
     * changing the class loader.
     */
    public void importPackage(String packageName) throws HTTPFabricException {
        if (this.component.eventScope == EventScope.LOCAL) {
            throw new HTTPFabricException("Connection has local LOCAL event scope.");
        } else {
            HTTPRepositoryAccessor repositoryAccessor = (HTTPRepositoryAccessor)this.getRepositoryAccessor();
            if (repositoryAccessor == null) {
                throw new HTTPFabricException("Obtaining repository accessor failed.");
            } else if (!repositoryAccessor.existsPackage(packageName)) {
                throw new HTTPFabricException("Package '" + packageName + "' does not exist.");
            } else {
                com.alvitra.repository.pkg.Package pkg = repositoryAccessor.getPackage(packageName);
                Map<String, byte[]> archives = new HashMap();

                for (String name : pkg.listJARs()) {
                    if (!repositoryAccessor.existsArchive(name)) {
                        throw new HTTPFabricException("Archive '" + name + "' does not exist.");
                    }

                    byte[] data = repositoryAccessor.getArchive(name);
                    archives.put(name, data);
                }

                try {
                    classLoader.addArchives(archives);
                } catch (ArchiveException exception) {
                    throw new HTTPFabricException("Adding package archives to class loader failed.", exception);
                }
            }
        }
    }

    public void exportSemanticType(String name) {
        throw new UnsupportedOperationException("Operation is not supported.");
    }

    /**
     * Sends the type name with the timestamps of archives already in the class loader, then loads
     * the archives and aliases the types found in the answer.
     */
    public void importSemanticType(String semanticTypeName) throws HTTPFabricException {
        if (this.component.eventScope == EventScope.LOCAL) {
            throw new HTTPFabricException("Connection has local LOCAL event scope.");
        } else if (this.aliasManager.existsSemanticType(semanticTypeName)) {
            throw new HTTPFabricException("Semantic type '" + semanticTypeName + "' already exists.");
        } else {
            Object[] args = new Object[]{semanticTypeName, classLoader.getArchiveTimestamps()};
            Object result = this.invokeRemoteCall("invokeImportSemanticTypeRequest", args);
            processServerAnswer(result, Object[].class);
            this.doImportSemanticTypes((Object[])result);
        }
    }

    public void exportEventPrototype(String eventId) {
        throw new UnsupportedOperationException("Operation is not supported.");
    }

    public void importEventPrototype(String eventId) throws FabricConnectionException, DatagramFactoryException {
        if (this.component.eventScope != EventScope.LOCAL && this.component.eventScope != EventScope.OBSERVABLE) {
            this.invokeImportEventPrototypeRequest(eventId, classLoader.getArchiveTimestamps());
        } else {
            throw new HTTPFabricException("Connection has local LOCAL or OBSERVABLE event scope.");
        }
    }

    /**
     * If the first element of the answer is not a Prototype, the answer is taken as semantic types
     * and archives, imported, and the request is sent again with null timestamps. This repeats
     * until a Prototype answer arrives or an answer is rejected.
     */
    protected void invokeImportEventPrototypeRequest(String eventId, Map<String, Long> localArchiveTimestamps) {
        Object[] args = new Object[]{eventId, localArchiveTimestamps};
        Object result = this.invokeRemoteCall("invokeImportEventPrototypeRequest", args);
        processServerAnswer(result, Object[].class);
        if (result == null) {
            throw new HTTPFabricException("Wrong response received from node.");
        } else {
            Object[] returnedObject = (Object[])result;
            if (returnedObject.length >= 2 && returnedObject[0] != null) {
                if (!(returnedObject[0] instanceof Prototype)) {
                    this.doImportSemanticTypes(returnedObject);
                    this.invokeImportEventPrototypeRequest(eventId, (Map)null);
                } else {
                    this.doImportEventPrototypes(eventId, returnedObject);
                }

            } else {
                throw new HTTPFabricException("Wrong response received from node.");
            }
        }
    }

    /**
     * Expects an array whose first element is an Object[] of semantic types and whose second is a
     * map from archive name to a pair of archive bytes or Base64 text and a timestamp. Archives go
     * into the class loader before the types are aliased. Types already known are skipped, and a
     * bad entry throws after the earlier ones have been applied.
     */
    protected void doImportSemanticTypes(Object[] returnedObject) {
        if (returnedObject == null) {
            throw new HTTPFabricException("Wrong response received from node.");
        } else if (returnedObject.length < 2) {
            throw new HTTPFabricException("Wrong response received from node.");
        } else if (returnedObject[0] != null && returnedObject[0].getClass() == Object[].class) {
            if (returnedObject[1] != null && returnedObject[1] instanceof Map) {
                Map archives = (Map)returnedObject[1];

                for (Map.Entry entry : (Set<Map.Entry>)((Map)returnedObject[1]).entrySet()) {
                    if (!(entry.getKey() instanceof String) || entry.getValue().getClass() != Pair.class) {
                        throw new HTTPFabricException("Wrong response received from node.");
                    }

                    try {
                        Pair<String, Long> archiveData = (Pair)entry.getValue();
                        classLoader.addArchive((String)entry.getKey(), processServerByteArrayAnswer(archiveData.first), (Long)archiveData.second);
                    } catch (ArchiveException exception) {
                        throw new HTTPFabricException("Adding archive '" + (String)entry.getKey() + "' to class loader failed. Cause: " + exception);
                    }
                }

                for (Object object : (Object[])returnedObject[0]) {
                    if (!(object instanceof SemanticType)) {
                        throw new HTTPFabricException("Wrong response received from node.");
                    }

                    try {
                        if (!this.aliasManager.existsSemanticType(((SemanticType)object).getTypeName())) {
                            this.aliasManager.alias((SemanticType)object);
                        }
                    } catch (FactoryManagerException exception) {
                        throw new HTTPFabricException("Importing semantic type '" + ((SemanticType)object).getTypeName() + "' failed.", exception);
                    }
                }

            } else {
                throw new HTTPFabricException("Wrong response received from node.");
            }
        } else {
            throw new HTTPFabricException("Wrong response received from node.");
        }
    }

    /**
     * The first element must be exactly Prototype, not a subclass, and the second an event
     * datagram; the datagram is registered in the event factory under the event id.
     */
    protected void doImportEventPrototypes(String eventId, Object[] returnedObject) {
        if (returnedObject == null) {
            throw new HTTPFabricException("Wrong response received from node.");
        } else if (returnedObject.length < 2) {
            throw new HTTPFabricException("Wrong response received from node.");
        } else if (returnedObject[0] != null && returnedObject[0].getClass() == Prototype.class) {
            if (returnedObject[1] != null && returnedObject[1] instanceof ImmutableEventDatagram) {
                Prototype prototype = (Prototype)returnedObject[0];
                ImmutableEventDatagram eventPrototype = (ImmutableEventDatagram)returnedObject[1];
                this.eventFactory.addEventPrototype(eventId, eventPrototype);
            } else {
                throw new HTTPFabricException("Wrong response received from node.");
            }
        } else {
            throw new HTTPFabricException("Wrong response received from node.");
        }
    }

    void putSLSession(String sessionName, HTTPSLSession session) {
        this.slSessions.put(sessionName, session);
    }

    void removeSLSession(String sessionName) {
        this.slSessions.remove(sessionName);
    }

    /**
     * A cheap text search skips deserialization unless the body mentions HTTPClientException. Then
     * the body must deserialize to that exception, which is rethrown; any other object is reported
     * as unexpected, and decoding uses the platform charset.
     */
    protected void checkException(byte[] data) throws HTTPFabricException {
        if (data == null) {
            throw new HTTPFabricException("Null server answer");
        } else {
            String dataString = new String(data);
            if (!dataString.contains("HTTPClientException")) {
                return;
            }

            Object returnedObject;
            try {
                returnedObject = this.serializer.deserialize(data);
            } catch (Throwable criticalJsonError) {
                this.log(Trace.Level.ERROR, "Failed to deserialize server answer: {}. Cause: {}", new Object[]{criticalJsonError.getMessage()});
                throw new HTTPFabricException("Failed to deserialize server answer: " + new String(data), criticalJsonError);
            }

            if (returnedObject instanceof HTTPClientException) {
                HTTPClientException exception = (HTTPClientException)returnedObject;
                throw new HTTPFabricException(exception);
            } else {
                String className = returnedObject.getClass().getName();
                throw new HTTPFabricException("Unexpected server answer: class = " + className);
            }
        }
    }

    public TimeZone getHostTimezone() throws FabricConnectionException {
        return this.hostTimezone;
    }

    public TimeZone getNodeTimezone() throws FabricConnectionException {
        return this.nodeTimezone;
    }

    /**
     * This connection reports no charset.
     */
    public Charset getCCSID() throws FabricConnectionException {
        return null;
    }

    public long nextGlobalCount() throws FabricConnectionException {
        // The server's answer must be a Long; the three counter methods share this rule.
        Object result = this.invokeRemoteCall("nextGlobalCount", new Object[0]);
        processServerAnswer(result, Long.class);
        return (Long)result;
    }

    public long showGlobalCounter() throws FabricConnectionException {
        Object result = this.invokeRemoteCall("showGlobalCounter", new Object[0]);
        processServerAnswer(result, Long.class);
        return (Long)result;
    }

    public long resetGlobalCounter() throws FabricConnectionException {
        Object result = this.invokeRemoteCall("resetGlobalCounter", new Object[0]);
        processServerAnswer(result, Long.class);
        return (Long)result;
    }

    /**
     * Lets reopenAction accept actions that throw checked exceptions.
     */
    public interface RunnableException {
        void run() throws Exception;
    }

    /**
     * Start time and budget of one step, watched by the reverse monitor; with a start of 1000 and
     * a budget of 500 it is timed out at 1501 but not at 1500.
     */
    private static class MonitoredOperation {
        private String name;
        private long timeout;
        private long startTime;

        MonitoredOperation(String name, long timeout) {
            this.name = name;
            this.timeout = timeout;
            this.startTime = System.currentTimeMillis();
        }

        public boolean isTimedOut() {
            return System.currentTimeMillis() - this.startTime > this.timeout;
        }
    }

    /**
     * Loop of the reverse thread: it probes after errors, posts a reverse poll on its own client,
     * reads the held answer and dispatches the events in it. It counts errors into the
     * connection's reconnect state, and a 401 answer triggers a reopen.
     */
    private class ReverseRunnable implements Runnable {
        /**
         * Separate from the main client, with the reverse reply timeout, so a held poll does not
         * block regular calls on the main client's lock.
         */
        private HTTPClientWrapper reverseWrapper = null;
        /**
         * Time of the first timeout in the current error run that lasted past the hold time;
         * zeroed after a successful read and after other errors.
         */
        private long reverseConnectionTimedOutFirstTime = 0;
        /**
         * The step the monitor thread checks for a hang; null between steps.
         */
        private MonitoredOperation currentReverseOperation = null;
        /**
         * Set by the monitor when it replaces this runnable with a new thread; the loop and event
         * dispatch stop when they see it.
         */
        private volatile boolean isInterrupted = false;

        private ReverseRunnable() {
        }

        /**
         * Matches the message that checkOpened and invoke() produce for a missing session or
         * client, and closes the whole connection quietly before returning true.
         */
        private boolean isNotOpenedException(Exception exception) {
            if (exception instanceof HTTPFabricException && exception.getMessage().endsWith(" is not opened.")) {
                HTTPFabricConnection.this.log(Trace.Level.INFO, "WARNING: Connection not opened exception received, close fabric connection and stop reverse thread.");
                HTTPFabricConnection.this.closeInternalQuiet();
                return true;
            } else {
                return false;
            }
        }

        /**
         * Sleeps only the rest of the interval, e.g. a start of 1000, now 1300 and an interval of
         * 1000 sleep 700 ms.
         */
        private void sleep(long startTime, long timeout) throws InterruptedException {
            long t = System.currentTimeMillis() - startTime;
            if (t < timeout) {
                HTTPFabricConnection.this.log(Trace.Level.DEBUG, "Sleeping {} milliseconds...", new Object[]{timeout - t});
                Thread.sleep(timeout - t);
            }

        }

        /**
         * Probes with a one-off client and a 5 s timeout on the current URL instead of the reverse
         * client. The special call name allows the probe to trigger a reopen if the server answers
         * 401.
         */
        boolean isOpenedInternal() {
            HTTPClientWrapper wrapper = null;

            boolean opened;
            try {
                this.currentReverseOperation = new MonitoredOperation("Reverse: is opened internal request.", 30000L);
                wrapper = HTTPFabricConnection.this.createHttpClientWrapper(5000L);
                Object result = HTTPFabricConnection.this.invokeRemoteCall(wrapper, HTTPFabricConnection.IS_OPENED_INTERNAL, new Object[0], (String)null);
                opened = (Boolean)HTTPFabricConnection.processServerAnswer(result, Boolean.class);
            } finally {
                if (wrapper != null) {
                    wrapper.closeQuiet();
                }

            }

            return opened;
        }

        /**
         * With no recorded errors it returns true at once. Otherwise it checks the limit, sleeps
         * from the second error on, and probes the server: success clears the errors, a false
         * answer closes the connection, and an exception counts another error. Example with a
         * limit of 3: errors 1 to 3 each probe, and the fourth closes the connection.
         */
        private boolean reconnect() throws InterruptedException {
            if (HTTPFabricConnection.this.reverseConnectionErrorsCount == 0L) {
                return true;
            } else if (HTTPFabricConnection.this.getReconnectAttempts() != 0 && (HTTPFabricConnection.this.getReconnectAttempts() <= 0 || HTTPFabricConnection.this.reverseConnectionErrorsCount <= (long)HTTPFabricConnection.this.getReconnectAttempts())) {
                if (HTTPFabricConnection.this.reverseConnectionErrorsCount > 1L) {
                    long timeout = HTTPFabricConnection.this.getReconnectInterval();
                    // After a failed reopen the longer reopen interval replaces the reconnect
                    // interval; both are in seconds.
                    if (HTTPFabricConnection.this.reopenFailedTime > HTTPFabricConnection.this.reopenTime) {
                        timeout = HTTPFabricConnection.this.getConnectionReopenInterval();
                    }

                    this.currentReverseOperation = new MonitoredOperation("Reverse: sleeping for reconnect interval.", timeout * 1000L + 5000L);
                    Thread.sleep(timeout * 1000L);
                    this.currentReverseOperation = null;
                }

                if (!HTTPFabricConnection.this.isOpened) {
                    return false;
                } else {
                    try {
                        HTTPFabricConnection.this.log(Trace.Level.INFO, "Reconnection attempt {}/{} ...", new Object[]{HTTPFabricConnection.this.reverseConnectionErrorsCount, HTTPFabricConnection.this.getReconnectAttempts()});
                        boolean isOpenedInternal = this.isOpenedInternal();
                        if (isOpenedInternal) {
                            HTTPFabricConnection.this.log(Trace.Level.INFO, "Reconnect successful!");
                            HTTPFabricConnection.this.reverseConnectionErrorsCountLast = HTTPFabricConnection.this.reverseConnectionErrorsCount;
                            HTTPFabricConnection.this.reverseConnectionErrorsCount = 0L;
                            HTTPFabricConnection.this.serverConnectionRepaired();
                        } else {
                            // The server reported the session closed, so the connection is closed
                            // rather than retried.
                            this.reverseConnectionTimedOutFirstTime = 0L;
                            if (HTTPFabricConnection.this.isOpened) {
                                HTTPFabricConnection.this.log(Trace.Level.INFO, "Connection on server closed. Closing fabric connection.");
                                HTTPFabricConnection.this.fabricConnectionLost();
                            }

                            return false;
                        }

                        return true;
                    } catch (Exception exception) {
                        this.reverseConnectionTimedOutFirstTime = 0L;
                        if (Trace.isDebugEnabled(HTTPFabricConnection.class)) {
                            Trace.logException(this, exception, true);
                        }

                        if (this.isNotOpenedException(exception)) {
                            HTTPFabricConnection.this.log(Trace.Level.INFO, "Connection on server closed. Closing fabric connection.");
                            HTTPFabricConnection.this.fabricConnectionLost();
                        } else {
                            HTTPFabricConnection.this.serverConnectionLost();
                        }

                        // Listeners get RECONNECT_FAILED with the cause; the caller loop then
                        // probes again while opened.
                        HTTPFabricConnection.this.onStateChange(HTTPFabricConnectionState.RECONNECT_FAILED, exception);
                        HTTPFabricConnection.this.reverseConnectionErrorsCount++;
                        HTTPFabricConnection.this.reverseConnectionErrorsCountLast = 0L;
                        return false;
                    }
                }
            } else {
                HTTPFabricConnection.this.log(Trace.Level.INFO, "Reconnect attempts {} limit reached. Closing connection.", new Object[]{HTTPFabricConnection.this.getReconnectAttempts()});
                HTTPFabricConnection.this.fabricConnectionLost();
                return false;
            }
        }

        /**
         * Runs until the connection closes or the monitor marks this runnable as replaced.
         */
        public void run() {
            HTTPFabricConnection.this.log(Trace.Level.INFO, "Starting reverse connection thread.");
            HTTPClientResponse reverseResponse = null;
            long postTime = 0L;
            long getStatusTime = 0L;

            try {
                while(HTTPFabricConnection.this.isOpened && !this.isInterrupted) {
                    if (this.isInterrupted || Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException();
                    }

                    this.currentReverseOperation = null;
                    // A false result restarts the loop, which rechecks isOpened before probing
                    // again.
                    if (!this.reconnect()) {
                        continue;
                    }

                    if (this.isInterrupted || Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException();
                    }

                    try {
                        // A poll may take twice the reply timeout plus 5000 ms before the monitor
                        // calls it hung, e.g. 29000 ms with the default 12000.
                        this.currentReverseOperation = new MonitoredOperation("Reverse thread: post reverse request.", 2L * HTTPFabricConnection.this.getReverseReplyTimeout() + 5000L);
                        if (this.reverseWrapper == null) {
                            HTTPFabricConnection.this.log(Trace.Level.DEBUG, "Opening reverse connection...");
                            this.reverseWrapper = this.createReverseClientWrapper();
                            reverseResponse = null;
                        }

                        // After a read timeout the same response is read again instead of posting
                        // a new poll.
                        if (reverseResponse == null) {
                            HTTPFabricConnection.this.log(Trace.Level.DEBUG, "Reverse connection...");
                            String reverseUrl = HTTPFabricConnection.this.makeFabricUrl("reverse");
                            postTime = System.currentTimeMillis();
                            HTTPFabricConnection.this.reverseRequests.incRequestsCount();
                            HTTPFabricConnection.this.reverseRequests.addBytesSent((long)(reverseUrl.length() + MAGIC.length()));
                            reverseResponse = this.reverseWrapper.getHttpClient().Post(reverseUrl, MAGIC);
                        }

                        try {
                            HTTPFabricConnection.this.log(Trace.Level.DEBUG, "Getting reverse response status...");
                            getStatusTime = System.currentTimeMillis();
                            HTTPFabricConnection.this.log(Trace.Level.DEBUG, "Getting reverse response data...");
                            byte[] data = reverseResponse.getData();
                            if (data != null) {
                                HTTPFabricConnection.this.reverseRequests.addBytesReceived((long)data.length);
                            }

                            // An HTTPClientException answer throws here and is counted as an error
                            // that drops the reverse client.
                            Object answer = HTTPFabricConnection.this.deserializeResponse(data);
                            HTTPFabricConnection.this.log(Trace.Level.DEBUG, "Reverse response data got.");
                            if (!this.isInterrupted && !Thread.currentThread().isInterrupted()) {
                                // The server no longer knows this session. reopen(true) returns
                                // false without waiting if another thread holds the write lock,
                                // and the loop then continues.
                                if (reverseResponse.getStatusCode() == 401) {
                                    this.reverseWrapper.closeQuiet();
                                    this.reverseWrapper = null;
                                    HTTPFabricConnection.this.reverseRequests.incUnauthorizedResponsesCount();
                                    HTTPFabricConnection.this.log(Trace.Level.ERROR, "Reverse request returned status 401(unauthorized). It means that session is not valid or expired. It can be caused by acceptor or node restart. Trying to reopen...");
                                    HTTPFabricConnection.this.reopen(true);
                                    continue;
                                }

                                // A readable answer ends the error run, keeping its length for
                                // statistics.
                                HTTPFabricConnection.this.reverseConnectionErrorsCountLast = HTTPFabricConnection.this.reverseConnectionErrorsCount;
                                HTTPFabricConnection.this.reverseConnectionErrorsCount = 0L;
                                this.reverseConnectionTimedOutFirstTime = 0L;

                                try {
                                    if (reverseResponse.getStatusCode() == 200) {
                                        HTTPFabricConnection.this.reverseRequests.incSuccessfulResponsesCount();
                                    } else {
                                        HTTPFabricConnection.this.reverseRequests.incErrorResponsesCount();
                                    }

                                    // An empty answer with status 200 re-polls at once; an empty
                                    // answer with another status, or no answer at all, waits out
                                    // one second from the read.
                                    if (answer instanceof String && ((String)answer).length() == 0) {
                                        if (reverseResponse.getStatusCode() != 200) {
                                            HTTPFabricConnection.this.log(Trace.Level.DEBUG, "HTTP server replied with empty response and status " + reverseResponse.getStatusCode() + ".");
                                            this.sleep(getStatusTime, 1000L);
                                        } else {
                                            HTTPFabricConnection.this.log(Trace.Level.DEBUG, "HTTP server replied with empty response. Reopening reverse connection...");
                                        }
                                    } else if (answer == null) {
                                        HTTPFabricConnection.this.log(Trace.Level.DEBUG, "HTTP server replied with null response.");
                                        this.sleep(getStatusTime, 1000L);
                                    } else {
                                        this.processEvents(answer);
                                    }
                                } finally {
                                    // Cleared in every case, so the next iteration posts a new
                                    // poll.
                                    reverseResponse = null;
                                }
                                continue;
                            }

                            throw new InterruptedException();
                        } catch (SocketTimeoutException exception) {
                            HTTPFabricConnection.this.log(Trace.Level.DEBUG, "Timeout exception when getting reverse data.");
                            HTTPFabricConnection.this.reverseRequests.incTimeoutResponsesCount();
                            if (System.currentTimeMillis() - postTime >= HTTPFabricConnection.this.getReverseConnectionHoldTimeout() + 1000L) {
                                if (this.reverseConnectionTimedOutFirstTime == 0L) {
                                    this.reverseConnectionTimedOutFirstTime = System.currentTimeMillis();
                                }

                                ++HTTPFabricConnection.this.reverseConnectionErrorsCount;
                                HTTPFabricConnection.this.reverseConnectionErrorsCountLast = 0L;
                            }
                        } catch (InterruptedException exception) {
                            HTTPFabricConnection.this.log(Trace.Level.DEBUG, "Interrupted exception when getting reverse data.");
                            Thread.currentThread().interrupt();
                            throw exception;
                        } catch (Exception exception) {
                            HTTPFabricConnection.this.log(Trace.Level.DEBUG, "Exception when getting reverse data. Cause: {}", new Object[]{exception.getMessage()});
                            HTTPFabricConnection.this.reverseRequests.incExceptionResponsesCount();
                            ++HTTPFabricConnection.this.reverseConnectionErrorsCount;
                            HTTPFabricConnection.this.reverseConnectionErrorsCountLast = 0L;
                            this.reverseConnectionTimedOutFirstTime = 0L;
                            if (this.reverseWrapper != null) {
                                this.reverseWrapper.closeQuiet();
                                this.reverseWrapper = null;
                            }
                        }
                    } catch (InterruptedException exception) {
                        HTTPFabricConnection.this.log(Trace.Level.DEBUG, "Interrupted exception when execution reverse operation.");
                        Thread.currentThread().interrupt();
                        throw exception;
                    } catch (Exception exception) {
                        HTTPFabricConnection.this.log(Trace.Level.DEBUG, "Exception when executing reverse operation. Cause: {}", new Object[]{exception.getMessage()});
                        HTTPFabricConnection.this.reverseRequests.incExceptionResponsesCount();
                        ++HTTPFabricConnection.this.reverseConnectionErrorsCount;
                        HTTPFabricConnection.this.reverseConnectionErrorsCountLast = 0L;
                        this.reverseConnectionTimedOutFirstTime = 0L;
                        if (exception instanceof IOException || exception instanceof ModuleException) {
                            if (this.reverseWrapper != null) {
                                this.reverseWrapper.closeQuiet();
                                this.reverseWrapper = null;
                            }
                        }
                    }
                }
            } catch (InterruptedException exception) {
                HTTPFabricConnection.this.log(Trace.Level.ERROR, "Reverse thread was interrupted. Close connection.");
                HTTPFabricConnection.this.closeQuiet();
            }

            if (this.reverseWrapper != null) {
                this.reverseWrapper.closeQuiet();
                this.reverseWrapper = null;
            }

            HTTPFabricConnection.this.log(Trace.Level.INFO, "Reverse connection thread {}.", this.isInterrupted ? "has been interrupted and finished" : "finished");
        }

        /**
         * Uses the reply timeout at the time of the call on the current URL.
         */
        private HTTPClientWrapper createReverseClientWrapper() {
            return HTTPFabricConnection.this.createHttpClientWrapper(HTTPFabricConnection.this.getReverseReplyTimeout());
        }

        /**
         * Expects an array of transmitters and routes each datagram by consumer name to a direct,
         * then async, then request consumer, and each slang message to its session. Interrupts are
         * checked between items, and an intercepted marker string is skipped without logging.
         */
        protected void processEvents(Object serverAnswer) throws InterruptedException {
            if (!(serverAnswer instanceof Object[])) {
                String className = serverAnswer.getClass().getName();
                HTTPFabricConnection.this.log(Trace.Level.ERROR, "Unexpected event from server: class = {}, expected = Object[]", new Object[]{className});
                if (serverAnswer instanceof String) {
                    HTTPFabricConnection.this.log(Trace.Level.ERROR, "Response length: {}, data {}", new Object[]{((String)serverAnswer).length(), HTTPFabricConnection.this.cutForLog((String)serverAnswer)});
                }

            } else {
                Object[] transmitters = (Object[])((Object[])serverAnswer);
                HTTPFabricConnection.this.log(Trace.Level.DEBUG, "Start of processing {} objects received from server.", new Object[]{transmitters.length});

                for (Object object : transmitters) {
                    if (this.isInterrupted || Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException();
                    }

                    HTTPEventTransmitter transmitter;
                    if (!(object instanceof HTTPEventTransmitter)) {
                        if (!(object instanceof String) || !object.equals("{\"intercepted\" : true}")) {
                            HTTPFabricConnection.this.log(Trace.Level.ERROR, "Unexpected event from server: class = {}, expected = HTTPEventTransmitter", new Object[]{object.getClass().getName()});
                        }
                    } else {
                        transmitter = (HTTPEventTransmitter)object;
                        if (transmitter.getEvent() instanceof ImmutableEventDatagram) {
                            String consumerName = transmitter.getConsumerName();
                            ImmutableEventDatagram event = (ImmutableEventDatagram)transmitter.getEvent();
                            HTTPFabricConnection.this.log(Trace.Level.DEBUG, "Received event: {} for {}, id: {}", new Object[]{event.getEventId(), consumerName, transmitter.getEventUniqueId()});
                            HTTPEventConsumer directConsumer;
                            if ((directConsumer = (HTTPEventConsumer)HTTPFabricConnection.this.directConsumers.get(consumerName)) != null) {
                                this.processDirectEvent(directConsumer, event, transmitter.getEventUniqueId());
                            } else {
                                HTTPEventAsyncConsumer asyncConsumer;
                                if ((asyncConsumer = (HTTPEventAsyncConsumer)HTTPFabricConnection.this.asyncConsumers.get(consumerName)) != null) {
                                    this.processAsyncEvent(asyncConsumer, event, transmitter.getEventUniqueId());
                                } else {
                                    HTTPEventRequestConsumer requestConsumer;
                                    if ((requestConsumer = (HTTPEventRequestConsumer)HTTPFabricConnection.this.requestConsumers.get(consumerName)) != null) {
                                        this.processRequestEvent(requestConsumer, event, transmitter.getEventUniqueId());
                                    } else {
                                        HTTPFabricConnection.this.log(Trace.Level.ERROR, "No such consumer: {}", new Object[]{consumerName});
                                    }
                                }
                            }
                        } else if (transmitter.getEvent() instanceof SLMessage) {
                            this.processSLMessage((SLMessage)transmitter.getEvent(), transmitter.getEventUniqueId());
                        } else {
                            HTTPFabricConnection.this.log(Trace.Level.DEBUG, "Unknown object {} in event transmitter consumer name {}, uniqueId {}.", new Object[]{transmitter.getEvent(), transmitter.getConsumerName(), transmitter.getEventUniqueId()});
                        }
                    }
                }

                HTTPFabricConnection.this.log(Trace.Level.DEBUG, "End of processing {} objects received from server.", new Object[]{transmitters.length});
            }
        }

        /**
         * Delivered only to the session with the message's name and only if it has a listener; no
         * completion is sent to the server.
         */
        protected void processSLMessage(SLMessage message, long eventUniqueId) {
            this.currentReverseOperation = new MonitoredOperation("Reverse thread: processing sl message.", HTTPFabricConnection.this.getAsyncConsumerAndSLMessageTimeoutsForReverseMonitorMs());
            HTTPFabricConnection.this.log(Trace.Level.DEBUG, "Received SL message: {}, unique id: {}", new Object[]{message, eventUniqueId});
            HTTPSLSession slSession = (HTTPSLSession)HTTPFabricConnection.this.slSessions.get(message.getSLSessionName());
            if (slSession != null && slSession.slMessageListener != null) {
                slSession.slMessageListener.onMessage(message);
            }

        }

        /**
         * Budgeted at the file transfer timeout plus the HTTP timeout, 50000 ms with defaults. The
         * finally sends a completion in every case, carrying the listener's exception or null.
         */
        protected void processDirectEvent(HTTPEventConsumer directConsumer, ImmutableEventDatagram event, long eventId) {
            this.currentReverseOperation = new MonitoredOperation("Reverse thread: processing direct event.", HTTPFabricConnection.this.getFileTransfersDirectConsumersTimeout() + HTTPFabricConnection.this.getHttpTimeout());
            Exception exception = null;

            try {
                directConsumer.getEventListener().onEvent(event);
            } catch (Exception e) {
                exception = e;
                return;
            } finally {
                this.sendEventCompleted(eventId, exception, "direct event");
            }

        }

        /**
         * No completion is sent for async events; listener errors are logged and processing
         * continues.
         */
        protected void processAsyncEvent(HTTPEventConsumer asyncConsumer, ImmutableEventDatagram event, long eventId) {
            this.currentReverseOperation = new MonitoredOperation("Reverse thread: processing async event.", HTTPFabricConnection.this.getAsyncConsumerAndSLMessageTimeoutsForReverseMonitorMs());

            try {
                asyncConsumer.getEventListener().onEvent(event);
            } catch (Exception exception) {
                HTTPFabricConnection.this.log(Trace.Level.ERROR, "Exception caught when processing async event in consumer {}, eventUniqueId: {}", new Object[]{asyncConsumer.getName(), eventId});
                Trace.logException(this, exception, true);
            }

        }

        /**
         * The completion carries the listener's reply, or its exception if it threw.
         */
        protected void processRequestEvent(HTTPEventRequestConsumer requestConsumer, ImmutableEventDatagram event, long eventId) {
            this.currentReverseOperation = new MonitoredOperation("Reverse thread: processing request.", HTTPFabricConnection.this.getFileTransfersDirectConsumersTimeout() + HTTPFabricConnection.this.getHttpTimeout());
            Object ack = null;

            try {
                ack = requestConsumer.getRequestListener().onRequest(event);
            } catch (Exception e) {
                ack = e;
                return;
            } finally {
                this.sendEventCompleted(eventId, ack, "direct request");
            }

        }

        /**
         * Sends on the reverse client, creating it if absent. After an IO or module failure it
         * replaces the client and tries once more. Any other failure leads to one last attempt
         * with the payload replaced by null, whose failure is only logged.
         */
        private void sendEventCompleted(long eventId, Object ack, String eventType) {
            HTTPFabricConnection.this.log(Trace.Level.DEBUG, "Sending {} completion, unique id: {}.", new Object[]{eventType, eventId});
            Object[] args = new Object[]{eventId, ack};

            try {
                if (this.reverseWrapper == null) {
                    this.reverseWrapper = this.createReverseClientWrapper();
                }

                try {
                    HTTPFabricConnection.this.invokeRemoteCall(this.reverseWrapper, "eventCompleted", args, (String)null);
                } catch (HTTPFabricException exception) {
                    if (!(exception.getCause() instanceof IOException) && !(exception.getCause() instanceof ModuleException)) {
                        throw exception;
                    }

                    HTTPFabricConnection.this.log(Trace.Level.ERROR, "Sending {} completion, unique id: {}. Renew connection. Error: {}", new Object[]{eventType, eventId, exception.getCause().getMessage()});
                    HTTPFabricConnection.this.replaceClient(this.reverseWrapper, (String)null);
                    HTTPFabricConnection.this.invokeRemoteCall(this.reverseWrapper, "eventCompleted", args, (String)null);
                }
            } catch (Exception e) {
                HTTPFabricConnection.this.log(Trace.Level.ERROR, "Sending {} completion, unique id: {}. Error: {}", new Object[]{eventType, eventId, e.getMessage()});
                if (this.reverseWrapper != null) {
                    args[1] = null;

                    try {
                        HTTPFabricConnection.this.invokeRemoteCall(this.reverseWrapper, "eventCompleted", args, (String)null);
                    } catch (Exception e1) {
                        HTTPFabricConnection.this.log(Trace.Level.ERROR, "Sending {} completion #2, unique id: {}. Error: {}", new Object[]{eventType, eventId, e1.getMessage()});
                    }
                }
            }

        }
    }

    /**
     * start receives the runnable at open; finish is called on close with the time to wait for it.
     */
    public interface ReverseCallableExecutor {
        void start(Runnable runnable);

        void finish(long timeout);
    }

    public String getRuntimeVersion() {
        // A numeric version answer is turned into its string form before the type check.
        Object result = this.executeAnonymousCall("getRuntimeVersion", new Object[0]);
        if (result instanceof Number) {
            result = result.toString();
        }

        return (String)processServerAnswer(result, String.class);
    }

    public String getSysplexDomain() {
        Object result = this.executeAnonymousCall("getSysplexDomain", new Object[0]);
        return (String)processServerAnswer(result, String.class);
    }

    public String getAcceptorName() {
        Object result = this.executeAnonymousCall("getAcceptorName", new Object[0]);
        return (String)processServerAnswer(result, String.class);
    }

    public List<String> listOrganizations() {
        Object result = this.executeAnonymousCall("listOrganizations", new Object[0]);
        processServerAnswer(result, Object[].class);
        return new ArrayList(Arrays.asList((Object[])result));
    }

    /**
     * While opened, the call goes on the session. While closed, it uses a one-off anonymous client
     * on the last connected URL, or else the first configured one, under the anonymous query, and
     * closes that client afterwards.
     */
    private Object executeAnonymousCall(String methodName, Object[] args) {
        Object result;
        if (this.isOpened) {
            result = this.invokeRemoteCall(methodName, args);
        } else {
            String url = this.url;
            HTTPClientWrapper wrapper;
            if (url != null) {
                wrapper = this.createAnonymousHttpClientWrapper(url);
            } else {
                if (this.urls == null || this.urls.size() == 0) {
                    throw new HTTPFabricException("Connection URL not set.");
                }

                wrapper = this.createAnonymousHttpClientWrapper((String)this.urls.get(0));
            }

            try {
                result = this.invokeRemoteCall(wrapper, methodName, args, "anonymous");
            } finally {
                wrapper.closeQuiet();
            }
        }

        return result;
    }

    /**
     * Prefixes every message with toString() and treats levels other than INFO and ERROR as debug.
     */
    public void log(Trace.Level level, String message, Object... args) {
        if (Trace.isEnabled(this.getClass(), level)) {
            message = this.toString() + " " + message;
            switch(level) {
                case DEBUG:
                    Trace.logDebug(this, message, args);
                    break;
                case INFO:
                    Trace.logInfo(this, message, args);
                    break;
                case ERROR:
                    Trace.logError(this, message, args);
                    break;
                default:
                    Trace.logDebug(this, message, args);
            }

        }
    }

    public String toString() {
        return "[ " + this.getName() + ", sessionId: " + this.sessionId + ", isOpened: " + this.isOpened + " ]";
    }

    /**
     * Only while closed, since the executor owns the running threads.
     */
    public void setReverseCallableExecutor(ReverseCallableExecutor reverseCallableExecutor) {
        if (this.isOpened()) {
            throw new HTTPFabricException("Reverse callable executor cannot be set when connection is opened.");
        } else {
            this.reverseCallableExecutor = reverseCallableExecutor;
        }
    }

    /**
     * Runs the runnable on one daemon thread; finish waits for its result up to the timeout,
     * interrupts it on timeout or failure and forgets it.
     */
    static class SingleFabricThreadReverseCallableExecutor implements ReverseCallableExecutor {
        private FabricThread reverseConnectionThread;

        SingleFabricThreadReverseCallableExecutor() {
        }

        public void start(Runnable runnable) {
            this.reverseConnectionThread = FabricThreadManager.getInstance().createDaemonThread("HTTP:FabricConnection.Reverse", "Reverse connection thread.", runnable);
            this.reverseConnectionThread.start();
        }

        public void finish(long timeout) {
            if (this.reverseConnectionThread != null) {
                try {
                    this.reverseConnectionThread.getResult(timeout);
                } catch (InterruptedException | CancellationException | ExecutionException | TimeoutException exception) {
                    this.reverseConnectionThread.interrupt();
                }

                this.reverseConnectionThread = null;
            }

        }
    }

    /**
     * Inner class because its monitor reads the connection's state; the lock keeps start, finish
     * and a monitor restart from interleaving.
     */
    class SingleFabricThreadReverseCallableExecutorWithMonitor implements ReverseCallableExecutor {
        private FabricThread reverseConnectionThread;
        private ReverseRunnable reverseRunnable;
        private FabricThread reverseMonitorThread;
        private final AtomicLong index = new AtomicLong();
        private final ReentrantLock lock = new ReentrantLock();

        SingleFabricThreadReverseCallableExecutorWithMonitor() {
        }

        /**
         * The runnable must be a ReverseRunnable, since the monitor reads its current step; the
         * counter numbers successive thread names.
         */
        private void startReverseConnectionThread(Runnable runnable) {
            this.reverseRunnable = (ReverseRunnable)runnable;
            this.reverseConnectionThread = FabricThreadManager.getInstance().createDaemonThread("HTTP:FabricConnection.Reverse", "Reverse connection thread N" + this.index.incrementAndGet() + ".", this.reverseRunnable);
            this.reverseConnectionThread.start();
        }

        /**
         * Starts the reverse thread, then its monitor.
         */
        public void start(Runnable runnable) {
            this.lock.lock();

            try {
                this.startReverseConnectionThread(runnable);
                this.reverseMonitorThread = FabricThreadManager.getInstance().createDaemonThread("HTTP:FabricConnection.ReverseMonitor", "Reverse connection monitor thread.", new ReverseMonitor());
                this.reverseMonitorThread.start();
            } finally {
                this.lock.unlock();
            }

        }

        /**
         * Waits for the reverse thread, interrupting it on timeout or failure, then interrupts the
         * monitor and waits up to 1 s for it. Closing clears isOpened before calling this, so a
         * restart attempt that queues on the lock does nothing.
         */
        public void finish(long timeout) {
            this.lock.lock();

            try {
                if (this.reverseConnectionThread != null) {
                    try {
                        this.reverseConnectionThread.getResult(timeout);
                    } catch (InterruptedException | CancellationException | ExecutionException | TimeoutException exception) {
                        this.reverseConnectionThread.interrupt();
                    } catch (Exception e) {
                    }

                    this.reverseConnectionThread = null;
                }

                if (this.reverseMonitorThread != null) {
                    this.reverseMonitorThread.interrupt();

                    try {
                        this.reverseMonitorThread.getResult(1000L);
                    } catch (Exception e) {
                    }

                    this.reverseMonitorThread = null;
                }
            } finally {
                this.lock.unlock();
            }

        }

        /**
         * Every 2 seconds it checks whether the reverse thread's current step is past its budget,
         * and replaces a hung thread with a new one.
         */
        private class ReverseMonitor implements Runnable {
            private ReverseMonitor() {
            }

            public void run() {
                HTTPFabricConnection.this.log(Trace.Level.INFO, "Starting reverse monitor thread.");

                try {
                    while(HTTPFabricConnection.this.isOpened && SingleFabricThreadReverseCallableExecutorWithMonitor.this.reverseRunnable != null) {
                        try {
                            MonitoredOperation currentReverseOperation = SingleFabricThreadReverseCallableExecutorWithMonitor.this.reverseRunnable.currentReverseOperation;
                            if (currentReverseOperation != null && currentReverseOperation.isTimedOut()) {
                                boolean needToRerun = false;
                                // During a reopen the reverse thread may be waiting on it, so a
                                // restart happens only if the reopen step is itself past its
                                // budget.
                                if (HTTPFabricConnection.this.isReopening) {
                                    MonitoredOperation currentReopenOperation = HTTPFabricConnection.this.currentReopenOperation;
                                    if (currentReopenOperation != null && currentReopenOperation.isTimedOut()) {
                                        HTTPFabricConnection.this.log(Trace.Level.ERROR, "Reverse thread is executing operation '{}' started at '{}' timeout {}ms and being hung on reopen operation '{}' started at '{}' timeout {}ms.", new Object[]{currentReverseOperation.name, new Date(currentReverseOperation.startTime), currentReverseOperation.timeout, currentReopenOperation.name, new Date(currentReopenOperation.startTime), currentReopenOperation.timeout});
                                        needToRerun = true;
                                    }
                                } else {
                                    // Waits one more second and restarts only if the same step
                                    // object is still current and no reopen has begun.
                                    Thread.sleep(1000L);
                                    if (currentReverseOperation == SingleFabricThreadReverseCallableExecutorWithMonitor.this.reverseRunnable.currentReverseOperation && !HTTPFabricConnection.this.isReopening) {
                                        HTTPFabricConnection.this.log(Trace.Level.ERROR, "Reverse thread is being hung on operation '{}' started at '{}' timeout {}ms.", new Object[]{currentReverseOperation.name, new Date(currentReverseOperation.startTime), currentReverseOperation.timeout});
                                        needToRerun = true;
                                    }
                                }

                                if (needToRerun) {
                                    SingleFabricThreadReverseCallableExecutorWithMonitor.this.lock.lock();

                                    try {
                                        // Rechecked under the lock, because a close may have
                                        // happened since the hang was seen.
                                        if (HTTPFabricConnection.this.isOpened) {
                                            if (SingleFabricThreadReverseCallableExecutorWithMonitor.this.reverseConnectionThread != null) {
                                                // The stack may come back null, which becomes an
                                                // empty trace.
                                                String stackTrace = (String)Arrays.stream((StackTraceElement[])Optional.ofNullable(SingleFabricThreadReverseCallableExecutorWithMonitor.this.reverseConnectionThread.getStackTrace()).orElse(new StackTraceElement[0])).map(StackTraceElement::toString).collect(Collectors.joining("\n"));
                                                HTTPFabricConnection.this.log(Trace.Level.ERROR, "Reverse thread stack trace:\n{}", new Object[]{stackTrace});
                                                HTTPFabricConnection.this.log(Trace.Level.ERROR, "Stopping hung reverse thread.");
                                                SingleFabricThreadReverseCallableExecutorWithMonitor.this.reverseConnectionThread.interrupt();
                                                if (SingleFabricThreadReverseCallableExecutorWithMonitor.this.reverseRunnable != null) {
                                                    // Also sets the flag so the old runnable stops even
                                                    // if its code swallows the interrupt.
                                                    SingleFabricThreadReverseCallableExecutorWithMonitor.this.reverseRunnable.isInterrupted = true;
                                                }
                                            } else {
                                                HTTPFabricConnection.this.log(Trace.Level.ERROR, "Reverse thread is null.");
                                            }

                                            if (HTTPFabricConnection.this.isOpened) {
                                                HTTPFabricConnection.this.log(Trace.Level.ERROR, "Starting new reverse thread.");
                                                // The new runnable replaces the watched one, so
                                                // later checks follow the new thread.
                                                SingleFabricThreadReverseCallableExecutorWithMonitor.this.startReverseConnectionThread(new ReverseRunnable());
                                            }
                                        }
                                    } finally {
                                        SingleFabricThreadReverseCallableExecutorWithMonitor.this.lock.unlock();
                                    }
                                }
                            }

                            // Also pauses after a check that found nothing overdue.
                            Thread.sleep(2000L);
                        } catch (InterruptedException exception) {
                            HTTPFabricConnection.this.log(Trace.Level.INFO, "Reverse monitor thread interrupted.");
                            Thread.currentThread().interrupt();
                            return;
                        } catch (Exception exception) {
                            HTTPFabricConnection.this.log(Trace.Level.ERROR, "Reverse monitor thread exception: {}", new Object[]{exception.getMessage()});
                            Trace.logException(this, exception, true);
                        }
                    }

                    return;
                } finally {
                    HTTPFabricConnection.this.log(Trace.Level.INFO, "Reverse monitor thread finished.");
                }
            }
        }
    }

    private EventRequestConsumer getSystemRequestConsumer(String consumerName) throws HTTPFabricException {
        return (EventRequestConsumer)this.requestConsumers.get(consumerName);
    }

    /**
     * Registers the consumer on the server with a listener descriptor under its name, without
     * calling the consumer's own open. It is stored in requestConsumers only after the answer
     * passes checkException, so the reverse thread routes requests for that name to it.
     */
    private EventRequestConsumer createSystemRequestConsumer(String consumerName, FabricRequestListener listener, EventScope eventScope) throws HTTPFabricException {
        HTTPEventRequestConsumer consumer = new HTTPEventRequestConsumer(consumerName, listener, eventScope, this);
        Object[] args = new Object[]{consumerName, new HTTPEventListener(consumerName, true), eventScope};
        byte[] data = this.invoke("createSystemRequestConsumer", args, (String)null);
        this.checkException(data);
        this.requestConsumers.put(consumerName, consumer);
        return consumer;
    }

    /**
     * Skipped when a consumer with the file name exists, which is why reopen() removes it first;
     * errors are logged and not thrown.
     */
    private void createSLFileRequestConsumer() {
        String fileRequestConsumerName = SLFileMessage.getRequestConsumerName();

        try {
            EventRequestConsumer requestConsumer = this.getSystemRequestConsumer(fileRequestConsumerName);
            if (requestConsumer == null) {
                this.createSystemRequestConsumer(fileRequestConsumerName, new SLFileMessageListener(this.slFileMessageProcessor, this), EventScope.INHERITED);
            }
        } catch (Exception exception) {
            Trace.logException(this, exception, true);
            Trace.logError(this, "Creation of file request consumer '" + fileRequestConsumerName + "' for fabric connection '" + this.getName() + "' failed.");
        }

    }

    /**
     * Same behaviour for audio messages.
     */
    private void createSLAudioRequestConsumer() {
        String audioRequestConsumerName = SLAudioMessage.getRequestConsumerName();

        try {
            EventRequestConsumer requestConsumer = this.getSystemRequestConsumer(audioRequestConsumerName);
            if (requestConsumer == null) {
                this.createSystemRequestConsumer(audioRequestConsumerName, new SLAudioMessageListener(this.slAudioMessageProcessor, this), EventScope.INHERITED);
            }
        } catch (Exception exception) {
            Trace.logException(this, exception, true);
            Trace.logError(this, "Creation of audio request consumer '" + audioRequestConsumerName + "' for fabric connection '" + this.getName() + "' failed.");
        }

    }

    /**
     * Listeners hear of the loss before the close fires CLOSED.
     */
    private void fabricConnectionLost() {
        this.onStateChange(HTTPFabricConnectionState.FABRIC_CONNECTION_LOST);
        this.closeQuiet();
    }

    /**
     * Only the first loss in a run records the start time and notifies listeners.
     */
    private void serverConnectionLost() {
        if (!this.serverConnectionLost) {
            this.serverConnectionLost = true;
            this.serverConnectionLostStartTime = System.currentTimeMillis();
            this.onStateChange(HTTPFabricConnectionState.SERVER_CONNECTION_LOST);
        }

    }

    /**
     * Only a change from lost to repaired records the time and notifies listeners.
     */
    private void serverConnectionRepaired() {
        if (this.serverConnectionLost) {
            this.serverConnectionLost = false;
            this.serverConnectionRepairedTime = System.currentTimeMillis();
            this.onStateChange(HTTPFabricConnectionState.SERVER_CONNECTION_REPAIRED);
        }

    }

    public void addStateEventListener(HTTPFabricConnectionStateEventListener listener) {
        this.stateListeners.add(listener);
    }

    public void removeStateEventListener(HTTPFabricConnectionStateEventListener listener) {
        this.stateListeners.remove(listener);
    }

    private void onStateChange(HTTPFabricConnectionState state) {
        this.onStateChange(state, (Object)null);
    }

    /**
     * Listener errors are logged so the remaining listeners are still called.
     */
    private void onStateChange(HTTPFabricConnectionState state, Object params) {
        this.stateListenersEventLock.lock();

        try {
            HTTPFabricConnectionStateEvent stateEvent = new HTTPFabricConnectionStateEvent(state, params);

            for (HTTPFabricConnectionStateEventListener listener : this.stateListeners) {
                try {
                    listener.onStateEvent(stateEvent);
                } catch (Throwable exception) {
                    this.log(Trace.Level.ERROR, "On state change callback exception.");
                    Trace.logException(this, exception, true);
                }
            }
        } finally {
            this.stateListenersEventLock.unlock();
        }

    }

    /**
     * Connected means opened and not reconnecting.
     */
    public HTTPStatistics getStatistics() {
        HTTPStatistics statistics = new HTTPStatistics();
        statistics.setOpened(this.isOpened());
        statistics.setOpenTime(this.openTime);
        statistics.setConnected(this.isOpened() && !this.isReconnecting());
        statistics.setLastServerConnectionLostTime(this.serverConnectionLostStartTime);
        statistics.setLastServerConnectionRepairedTime(this.serverConnectionRepairedTime);
        // The live error count is reported while no finished run has been recorded.
        statistics.setLastReconnectRetries(this.reverseConnectionErrorsCountLast == 0L ? this.reverseConnectionErrorsCount : this.reverseConnectionErrorsCountLast);
        statistics.setLastReopenTime(this.reopenTime);
        statistics.setReopenCount(this.reopenCount);
        statistics.setLastReopenError(this.reopenError);
        statistics.setLastReopenFailedTime(this.reopenFailedTime);
        // Reported only after a failed reopen, e.g. a failure at 100000 with an interval of 30
        // gives 130000.
        if (this.reopenFailedTime > this.reopenTime) {
            statistics.setNextReopenAt(this.reopenFailedTime + this.getConnectionReopenInterval() * 1000L);
        }

        statistics.setIsOpenedRequests(this.isOpenedRequests);
        statistics.setReverseRequests(this.reverseRequests);
        statistics.setAllRequests(this.allRequests);
        return statistics;
    }

    /**
     * Holds a replaceable client and the URL it was made for; invoke() holds its lock for the
     * whole request, and the outer class writes url directly.
     */
    public static class HTTPClientWrapper {
        private HTTPClient httpClient;
        private String url;
        private final ReentrantLock lock;

        public HTTPClientWrapper(HTTPClient httpClient, String url) {
            this.lock = new ReentrantLock();
            this.httpClient = httpClient;
            this.url = url;
        }

        /**
         * Swaps in the new client before destroying the old one, so holders of this wrapper use
         * the new client on their next getHttpClient.
         */
        public void replaceClient(HTTPClient httpClient) {
            HTTPClient oldClient = this.httpClient;
            this.httpClient = httpClient;
            this.closeQuiet(oldClient);
        }

        public HTTPClient getHttpClient() {
            return this.httpClient;
        }

        /**
         * Leaves no client; invoke() then reports the connection as not opened for this wrapper.
         */
        public void closeQuiet() {
            this.closeQuiet(this.httpClient);
            this.httpClient = null;
        }

        /**
         * Errors from destroying the client are ignored.
         */
        private void closeQuiet(HTTPClient client) {
            if (client != null) {
                try {
                    client.destory();
                } catch (Exception e) {
                }
            }

        }

        public void lock() {
            this.lock.lock();
        }

        public void unlock() {
            this.lock.unlock();
        }
    }
}
