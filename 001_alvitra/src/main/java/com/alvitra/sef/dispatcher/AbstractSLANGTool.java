/*
 * Runs an interactive command shell: it reads lines from a console, executes each one through a
 * local DSL provider or a remote session, and prints the response according to its type. run sets
 * discovery properties and may connect using the static settings. It then loops reading commands.
 * connect either opens a fabric connection with a standard session or opens a diagnostic or
 * activator special session, and getSession returns whichever one is active. Asynchronous messages
 * arrive through a listener that records per-call sequence ids, so processCommand can wait briefly
 * for a call's last message. Ctrl+C and Ctrl+K are handled jointly by a signal handler, a
 * background key reader and the main loop, which share CommandInterrupter's volatile flags and its
 * lock.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.Trace;
import com.alvitra.cli.ClientContext;
import com.alvitra.cli.tlp.FabricConnectionException;
import com.alvitra.cli.tlp.FabricConnectionFactoryException;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.lib.CountUpDownLatch;
import com.alvitra.lib.concurrent.worker.SingleTaskWorker;
import com.alvitra.lib.utils.JVM;
import com.alvitra.lib.utils.Pair;
import com.alvitra.lib.utils.StringUtils;
import com.alvitra.lib.utils.Utils;
import com.alvitra.omf.json.utils.TextTokenizedJsonPrinter;
import com.alvitra.omf.json.utils.TokenizedJson;
import com.alvitra.omf.json.utils.TokenizedJsonPartPrinter;
import com.alvitra.omf.json.utils.TokenizedText;
import com.alvitra.repository.RepositoryException;
import com.alvitra.repository.cache.TFCacheException;
import com.alvitra.repository.types.Prototype;
import com.alvitra.runtime.mf.admin.glv.GlobalVariableFactoryException;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.mf.admin.DatagramFactoryException;
import com.alvitra.sdo.operation.BroadcastSLResponse;
import com.alvitra.sdo.operation.HelpSLResponse;
import com.alvitra.sdo.operation.Operation;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.PromptSLResponse;
import com.alvitra.sdo.operation.PseudoSLResponse;
import com.alvitra.sdo.operation.SLMessage;
import com.alvitra.sdo.operation.SLMessageSequenceId;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.Row;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sdo.rowset.RowSetPrinter;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.FabricRequestException;
import com.alvitra.sef.network.LinkAddress;
import com.alvitra.sef.network.LinkProtocol;
import com.alvitra.sef.network.tlp.impl.InvalidConnectionTypeException;
import com.alvitra.sef.scheduler.SchedulerException;
import com.alvitra.sef.security.SecurityManagerException;
import com.alvitra.slex.AbstractMFSession;
import com.alvitra.slex.DSLProvider;
import com.alvitra.slex.UnsupportedRequestException;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;
import com.alvitra.slex.slang.SLMessageListener;
import com.alvitra.slex.slang.SLSessionException;
import com.alvitra.tools.console.Console;
import com.alvitra.tools.console.ConsoleConfiguration;
import com.alvitra.tools.console.NativeConsole;
import com.alvitra.tools.console.autocompletion.AutoCompletionConsole;
import com.alvitra.tools.console.terminal.Color;
import com.alvitra.tools.console.terminal.Keys;
import com.alvitra.tools.console.terminal.ReadInterruptedException;
import com.alvitra.tools.mnode.StartManagedNodeOperation;
import com.alvitra.tools.mnode.StopManagedNodeOperation;
import com.alvitra.tools.mnode.activator.ActivatorSLSessionImpl;
import com.alvitra.tools.parser.ParserPositionalException;
import com.alvitra.tools.slang.SLANGTool;
import com.alvitra.tools.slang.STPlotterRunner;
import com.alvitra.tools.slang.Version;
import com.alvitra.tools.slang.plot.PlotData;

import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.Exchanger;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import sun.misc.Signal;

/**
 * Subclasses supply the console, timeouts, prompt display, discovery settings, the
 * duplicate-operation rule and the failure and logging hooks; this class owns the connection
 * lifecycle and response printing.
 */
public abstract class AbstractSLANGTool
{
    /**
     * STANDARD goes through a fabric connection with an SLSessionImpl; the other two open a
     * special session through the client context and refuse token-only credentials.
     */
    public enum SessionType
    {
        STANDARD,

        DIAGNOSTIC,

        ACTIVATOR
    }

    protected ClientContext context;
    protected InternalFabricConnectionFactory connectionFactory = new InternalFabricConnectionFactory();
    protected InternalFabricConnection connection;
    /**
     * isSecurityEnabled sets this to false after printing the "Connecting to" line itself. The
     * connection's onConnecting callback then skips one duplicate print and sets it back to true.
     */
    protected boolean printOnConnecting = true;
    protected DSLProvider<SLANGTool> slangProvider;
    /**
     * Only one of session and specialSession is in use at a time: getSession prefers
     * specialSession, and doDisconnect clears both.
     */
    protected SLSessionImpl session;
    protected AbstractSpecialSLSession specialSession;
    /**
     * Local session context passed to the DSL provider for both parsing and invoking.
     */
    protected InternalMFSession internalMFSession = new InternalMFSession();
    protected Console console;
    protected String prompt = "slang> ";
    /**
     * Last prompt response applied by setPrompt(PromptSLResponse); kept so the prompt can be
     * rebuilt from it.
     */
    protected PromptSLResponse promptSLResponse;
    protected RowSetPrinter rowSetPrinter = new RowSetPrinter();
    protected NodeShutdownListenerImpl nodeShutdownListener = new NodeShutdownListenerImpl();
    /**
     * processCommand sets startTime and resets endTime to 0. endTime is then set when the response
     * arrives, or by showStatsTime if it is still 0.
     */
    protected long startTime, endTime;
    /**
     * Volatile because the main loop, the shutdown hook and the interrupt reader thread all read
     * or clear it.
     */
    protected volatile boolean isRunning;
    /**
     * Set from the connect result, cleared by doDisconnect and by forced closes during
     * reconnecting, and set again when reconnecting succeeds.
     */
    protected boolean isConnected;
    private final CommandInterrupter commandInterrupter = new CommandInterrupter();
    /**
     * Created only for a NativeConsole; every use checks it for null.
     */
    private InterruptReader interruptReader;

    /**
     * Static settings used by run for the first connect; url is also overwritten after each
     * successful connect and reused by reconnect.
     */
    protected static String url;
    protected static String userName;
    protected static String password;
    protected static String securityToken;
    protected static Long timeout;
    protected static SessionType sessionType = SessionType.STANDARD;
    protected static boolean isReliable = false;
    /**
     * Null means no protocol was requested, so checkURL only adds the default prefix.
     */
    protected static Boolean isSSL = null;
    protected static boolean noPrompt = false;
    protected static boolean noVersion = false;

    public static final long DEFAULT_REPLY_TIMEOUT = 30;
    private static final String DEFAULT_PROMPT = "slang";
    private static final String PROMPT_SIGN = "> ";
    /**
     * Used instead of PROMPT_SIGN when the standard session is open and routed.
     */
    private static final String ROUTED_PROMPT_SIGN = ">> ";
    public static final String CONNECTION_TYPE = "Client_SLANG";
    public static final String CONNECTION_TYPE_ANONYMOUS = "Client_SLANG_Anonymous";
    /**
     * A line whose trimmed text starts with this is skipped by run without being processed.
     */
    private static final String COMMENT_CHARS = "//";
    /**
     * Text after this marker in a command names a file that receives the output instead of the
     * console.
     */
    private static final String OUTPUT_REDIRECT = ">>";

    /**
     * Parsed syntaxes that getReplyTimeout(String) uses to recognise start and stop node commands
     * carrying a Timeout parameter.
     */
    private static final DSLStatementSyntax START_NODE_SYNTAX = new StartManagedNodeOperation().getDSLSyntax();
    private static final DSLStatementSyntax STOP_NODE_SYNTAX = new StopManagedNodeOperation().getDSLSyntax();

    /**
     * Published by run only after the initial connect attempt.
     */
    public static SLMessageListener MESSAGE_LISTENER;
    
    /**
     * Maps a call's unique id to the highest message sequence id received for it. The map is also
     * the monitor on which processCommand waits and the message listener notifies.
     */
    private final Map<String, Long> receivedSlMessageIds = new HashMap<>();


    /**
     * Writes to System.out rather than the console; run calls it unless noVersion is set.
     */
    public static void showVersion()
    {
        System.out.println("\n\tSLANG Tool: Release " + Version.getMajorVersion() + "." +
                Version.getMinorVersion() + " Build " + Version.getBuild());
        System.out.println("\tCopyright (c) 2015-2025 AlviTra Technologies");
        System.out.println("\tAll rights reserved.\n");
        System.out.println("\tFabric Runtime " + com.alvitra.Version.getVersion());
        System.out.println("\tLocal host: " + JVM.getPrimaryHostName(true) + " " + JVM.getOSVersion() + "\n");
        System.out.println("\t" + JVM.getJVMInfo());
        System.out.println("\t" + JVM.getJVMName());
        System.out.println("\t" + JVM.getJVMNVendorHome() + "\n");
    }

    /**
     * SIGINT goes to handleCtrlC instead of ending the JVM, so Ctrl+C exits only while a command
     * line is being read and otherwise prints a hint.
     */
    protected AbstractSLANGTool() {
        Runtime.getRuntime().addShutdownHook(new ShutdownHandler());
        Signal.handle(new Signal("INT"), sig -> commandInterrupter.handleCtrlC());
    }

    /**
     * run dereferences the console field, so it must be set before run is called.
     */
    protected abstract Console createConsole();
    
    /**
     * Returns only when isRunning turns false, either after the input ends with
     * NoSuchElementException or through exit, which ends the process.
     */
    protected void run() throws Exception
    {
        // Each discovery property is filled only if it is not already set, before the client
        // context is obtained and any connection is made.
        initDiscoveryProperties();

        if(!noVersion)
            showVersion();

        context = ClientContext.getInstance();
        isRunning = true;

        // Only a NativeConsole gets the background Ctrl+K/Ctrl+C reader used during blocking
        // session requests.
        if(console instanceof NativeConsole) {
            interruptReader = new InterruptReader();
            interruptReader.start();
        }

        // A security token takes priority over user name and password. It is passed as Pair(null,
        // token), and a null first element later selects token authentication. A missing timeout
        // becomes -1, which getTimeout turns into 10.
        if(url != null) {
            connect(url, securityToken != null ? new Pair<>(null, securityToken) : new Pair<>(userName, password),
                timeout != null ? timeout : -1L, isReliable, isSSL, sessionType);
        }

        MESSAGE_LISTENER = new SLMessageListenerImpl();

        while (isRunning) {
            try {
                // A null line means input has ended; exit calls System.exit, so the isEmpty call
                // below is never reached with null.
                String command = readCommand();
                if(command == null)
                    exit();

                // processCommand returns false only for a successful PseudoSLResponse, which means
                // the command continues in the background. The loop then blocks until Ctrl+K is
                // pressed or the completion message clears the waiting flag.
                if (!command.isEmpty() && !command.trim().startsWith(COMMENT_CHARS) && !processCommand(command))
                    waitForInterrupt();
            } catch(ReadInterruptedException e) {
            } catch(NoSuchElementException exception) {
                // Thrown when the console has no more input, so the loop ends quietly.
                isRunning = false;
            } catch(Throwable exception) {
                // Any other failure is logged, printed and reported through onCommandFail, and the
                // loop keeps reading.
                logException(exception);
                printError(formatException(exception));
                onCommandFail();
            }
        }
    }

    /**
     * While a background command runs, the console is polled in short waits; the argument 10 is
     * passed to waitForCtrlKC as given. Ctrl+K returns to the prompt and leaves the operation
     * running. Ctrl+C goes to handleCtrlC, which sees waitingForInterrupt and prints the
     * background hint. The loop also ends when consoleInterrupt clears the flag from the message
     * listener.
     */
    private void waitForInterrupt() {
        try {
            commandInterrupter.waitingForInterrupt = true;
            while(isRunning && commandInterrupter.waitingForInterrupt) {
                Keys key = console.waitForCtrlKC(10);
                if(key == Keys.CTRL_K) {
                    break;
                } else if (key == Keys.CTRL_C) {
                    commandInterrupter.handleCtrlC();
                }
            }
        } finally {
            // The flag is cleared under the same lock that handleCtrlC uses for its re-check, so a
            // concurrent Ctrl+C cannot act on a value that changes halfway through.
            commandInterrupter.currentCommandLock.lock();
            try {
                commandInterrupter.waitingForInterrupt = false;
            } finally {
                commandInterrupter.currentCommandLock.unlock();
            }
        }
    }

    /**
     * readingCommand stays true while the console blocks for input, which makes a Ctrl+C arriving
     * then exit the application.
     */
    private String readCommand() throws ReadInterruptedException {
        try {
            commandInterrupter.readingCommand = true;
            return console.readCommand();
        } finally {
            commandInterrupter.currentCommandLock.lock();
            try {
                commandInterrupter.readingCommand = false;
            } finally {
                commandInterrupter.currentCommandLock.unlock();
            }
        }
    }

    /**
     * The values come from the subclass getters only when the system property is absent, so an
     * explicitly set property always wins.
     */
    private void initDiscoveryProperties() {
        if(System.getProperty("alvitra.discovery.fabric.directory") == null)
            System.setProperty("alvitra.discovery.fabric.directory", getDiscoveryFabricDirectory());

        if(System.getProperty("alvitra.discovery.multicast.enabled") == null)
            System.setProperty("alvitra.discovery.multicast.enabled", Boolean.toString(isDiscoveryMulticastEnabled()));

        if(System.getProperty("alvitra.discovery.multicast.address") == null)
            System.setProperty("alvitra.discovery.multicast.address", getDiscoveryMulticastAddress());

        if(System.getProperty("alvitra.discovery.multicast.waiting.time") == null)
            System.setProperty("alvitra.discovery.multicast.waiting.time", Long.toString(getDiscoveryMulticastWaitingTime()));
    }

    /**
     * Order matters: stop the loop, close the connection, persist console settings, release the
     * console, then end the JVM. The shutdown hook still runs disconnect afterwards on already
     * cleared fields.
     */
    protected void exit()
    {
        isRunning = false;
        disconnect();
        ConsoleConfiguration.instance().saveToFile();
        console.destroy();
        System.exit(0);
    }

    /**
     * Runs on any JVM exit, including the one in exit. It stops the loop, closes the current
     * connection or session, and pauses 500 ms before returning.
     */
    class ShutdownHandler extends Thread
    {
        public ShutdownHandler()
        {
            super("FSYS:Shutdown.Handler:SLANGTool");
        }

        public void run()
        {
            AbstractSLANGTool.this.isRunning = false;
            AbstractSLANGTool.this.disconnect();
            Utils.sleep(500L);
        }
    }

    /**
     * AUTH_FAILED is returned when a SecurityManagerException is the direct cause, so callers can
     * tell a rejected login apart from other failures, which give NOK.
     */
    public enum ConnectResult {
        OK,
        NOK,
        AUTH_FAILED
    }

    /**
     * Public form taking separate credentials; null user and password make connect prompt for them
     * if the node reports security enabled.
     */
    protected ConnectResult connect(String url, String userName, String password, long timeout, boolean reliable, Boolean useSSL, SessionType sessionType) {
        return connect(url, new Pair<>(userName, password), timeout, reliable, useSSL, sessionType);
    }

    /**
     * Steps: store the session type and SSL flag, drop any current connection, normalise the URL,
     * and prompt for credentials when none were given and security is on. It then rejects tokens
     * for special sessions, opens the session, and on success records the URL and node timezone.
     */
    private ConnectResult connect(String url, Pair<String, String> credentials, long timeout, boolean reliable,
                                  Boolean useSSL, SessionType sessionType)
    {
        this.sessionType = sessionType;
        this.isSSL = useSSL;

        // The previous connection is closed before anything else, so a failed attempt leaves the
        // tool disconnected rather than on the old node.
        disconnect();

        try {
            url = checkURL(url, useSSL);

            // Both elements null means no credentials at all. isSecurityEnabled makes a probe
            // request for non-activator sessions, and readCredentials fills the same pair in
            // place.
            if(credentials.first == null && credentials.second == null &&
                    isSecurityEnabled(sessionType, url, getTimeout(timeout))) {
                readCredentials(credentials);
            }
        }
        catch (Exception exception) {
            Trace.logException(this, exception, true);

            printError(formatException(exception));
            onCommandFail();
            return ConnectResult.NOK;
        }

        // A null user name here means token or empty credentials, and only standard sessions can
        // use them.
        if(credentials.first == null && sessionType != SessionType.STANDARD) {
            printError("Security token cannot be used for " + StringUtils.toCapitalized(sessionType.name().toLowerCase())
                    + " session.");
            return ConnectResult.NOK;
        }

        ConnectResult result = sessionType != SessionType.STANDARD ?
           openSpecialSession(sessionType, url, credentials, timeout) : openConnection(url, credentials, timeout, reliable);

        // isConnected reflects only this attempt; AUTH_FAILED and NOK both leave it false.
        isConnected = (result == ConnectResult.OK);
        if(isConnected) {
            this.url = url;
            // Special sessions have no connection, so the node timezone is applied only to
            // standard and anonymous connections; failure to read it is only logged.
            if(connection != null) {
                try {
                    rowSetPrinter.timezone(connection.getNodeTimezone());
                } catch(FabricConnectionException exception) {
                    Trace.logException(this, exception, true);
                }
            }
        }

        return result;
    }

    /**
     * With ssl null, a URL without "://" gets the default prefix and any other URL is kept. With
     * ssl given, a URL without a protocol gets the TLPS or TLP prefix, and a URL whose protocol
     * differs from the requested one raises FabricException. For example, ssl true with a TLP URL
     * fails.
     */
    private String checkURL(String url, Boolean ssl) throws Exception
    {
        if(ssl == null)
            return !url.contains("://") ? InternalFabricConnection.URL_PREFIX + url : url;

        LinkProtocol protocol = getProtocol(ssl);
        LinkProtocol urlProtocol = LinkAddress.extractProtocol(url);
        if(urlProtocol == null)
            return protocol.getURLPrefix() + url;

        if(protocol != urlProtocol)
            throw new FabricException("Parameters mismatch (" + urlProtocol.getURLPrefix() + " in URL, but -ssl specified).");

        return url;
    }

    private static LinkProtocol getProtocol(boolean ssl)
    {
        return ssl ? LinkProtocol.TLPS : LinkProtocol.TLP;
    }

    /**
     * The password prompt is skipped for the anonymous user, whose pair keeps a null second
     * element.
     */
    private void readCredentials(Pair<String, String> credentials) throws Exception
    {
        println("");
        credentials.first = console.readUser();
        if(!isAnonymous(credentials.first))
            credentials.second = console.readPassword();
        println("");
    }

    /**
     * Non-activator sessions ask the node directly, with the request code 31 as given, and cast
     * the reply to Boolean. The connecting line is printed here and suppressed once in
     * onConnecting. Activator sessions always report true, so missing credentials are always
     * prompted for.
     */
    private boolean isSecurityEnabled(SessionType sessionType, String url, long timeout) throws Exception
    {
        if(sessionType != SessionType.ACTIVATOR) {
            ClientExchange exchange = new ClientExchange();
            exchange.initCore();
            printOnConnecting(url);
            printOnConnecting = false;
            return (Boolean) exchange.raiseInstantInternalRequest(new LinkAddress(url), timeout, 31, null);
        }

        return true;
    }

    /**
     * Case-insensitive, so "Anonymous" and "ANONYMOUS" also count; null is not anonymous.
     */
    private boolean isAnonymous(String userName) {
        return userName != null && userName.equalsIgnoreCase("anonymous");
    }

    /**
     * Reliable mode keeps an existing non-zero reconnect count on the factory. If the count is 0
     * it takes the console setting, and a console setting of 0 becomes -1. Non-reliable mode
     * forces 0. A null user name selects token authentication, and anything else sets user and
     * password.
     */
    private ConnectResult openConnection(String url, Pair<String, String> credentials, long timeout, boolean reliable)
    {
        if(reliable) {
            if(connectionFactory.getReconnectAttempts() == 0) {
                int consoleReconnectAttempts = ConsoleConfiguration.instance().getReconnectAttempts();
                connectionFactory.setReconnectAttempts(consoleReconnectAttempts != 0 ?
                        consoleReconnectAttempts : -1);
            }
        }
        else
            connectionFactory.setReconnectAttempts(0);

        try {
            connectionFactory.setURL(url);
            connection = (InternalFabricConnection) connectionFactory.createConnection();
            if(credentials.first == null)
                connection.setSecurityToken(credentials.second);
            else {
                connection.setUserName(credentials.first);
                connection.setPassword(credentials.second);
            }
        }
        catch (Exception exception) {
            // The field is cleared so later calls to disconnect or isAnonymous do not see a
            // half-built connection.
            connection = null;
            Trace.logException(this, exception, true);
            // A FabricConnectionException is usually a wrapper, so its cause is printed when
            // present.
            if(exception instanceof FabricConnectionException && exception.getCause() != null)
                printError(formatException(exception.getCause()) + "\n");
            else
                printError(formatException(exception));
            onCommandFail();
            return ConnectResult.NOK;
        }

        try {
            try {
                // open uses the anonymous path when setUserName saw the anonymous user; getTimeout
                // turns a non-positive timeout into 10.
                connection.open(getTimeout(timeout));
            }
            catch(Exception exception) {
                connection = null;
                throw exception;
            }

            try {
                // If the session cannot be created, the already opened connection is closed so it
                // is not left open without a session.
                createSession();
            }
            catch(Exception exception) {
                connection.close();
                connection = null;
                throw exception;
            }

            try {
                // Anonymous connections have no session. For others, a failure to attach the
                // message listener is reported but the connection stays usable.
                if(!connection.anonymous && session != null)
                    session.setSLMessageListener(new SLMessageListenerImpl());
            }
            catch(Exception exception) {
                Trace.logException(this, exception, true);
                Trace.logError(this, "Session will not receive asynchronous messages.");
                printError(formatException(exception));
                printError("Session will not receive asynchronous messages.\n");
            }

            completeOpening(getSession());
            return ConnectResult.OK;
        }
        catch(Exception exception) {
            Trace.logException(this, exception, true);
            // A login rejection prints only the security message, returns AUTH_FAILED and skips
            // onCommandFail, unlike the generic failure below.
            if(exception.getCause() != null && exception.getCause() instanceof SecurityManagerException) {
                printError(exception.getCause().getMessage() + "\n");
                return ConnectResult.AUTH_FAILED;
            }
            printError("Connecting failed.\n       Cause: "
                    + formatException(checkInvalidConnectionType(exception, false)));
            onCommandFail();
            return ConnectResult.NOK;
        }
    }

    /**
     * Walks the cause chain. If any link is an InvalidConnectionTypeException, it returns a new
     * exception explaining the misuse of the -a option: special is true when a special session
     * reached a usual node. Otherwise the original exception is returned unchanged.
     */
    private Throwable checkInvalidConnectionType(Throwable exception, boolean special)
    {
        Throwable result = exception;
        while(exception != null) {
            if(exception instanceof InvalidConnectionTypeException) {
                return special ? new Exception("Incorrect attempt to establish connection to usual node " +
                        "using -a option.") : new Exception("Incorrect attempt to establish connection to Activator " +
                        "without using -a option.");
            }
            exception = exception.getCause();
        }

        return result;
    }

    /**
     * A timeout of 0 or below becomes 10, so -1 gives 10 and 25 stays 25.
     */
    private static long getTimeout(long timeout) {
        return timeout > 0 ? timeout : 10L;
    }

    /**
     * Anonymous connections get no session, which is why session may be null while isConnected is
     * true.
     */
    private void createSession() throws Exception
    {
        if(!connection.anonymous) {
            session = (SLSessionImpl) connection.createSLSession();
            session.banner = connection.banner;
            session.setRoutedCloseListener(new RoutedSessionCloseListener());
            session.setReopenListener(new ReopenSessionListener());
        }
    }

    /**
     * Diagnostic and activator sessions come from the client context; the timeout is passed
     * through without getTimeout. Both get the message listener and the shared node shutdown
     * listener. Only SLSessionException is converted into NOK or AUTH_FAILED here.
     */
    private ConnectResult openSpecialSession(SessionType sessionType, String url, Pair<String, String> credentials,
                                             long timeout)
    {
        try {
            if(sessionType == SessionType.DIAGNOSTIC) {
                specialSession = (AbstractSpecialSLSession) context.doCreateDiagnosticSession(url, credentials.first,
                        credentials.second, timeout, true);
            }
            else {
                specialSession = (AbstractSpecialSLSession) context.doCreateActivatorSession(url, credentials.first,
                        credentials.second, timeout, true);
            }

            specialSession.setSLMessageListener(new SLMessageListenerImpl());
            specialSession.setNodeShutdownListener(nodeShutdownListener);

            completeOpening(getSession());
            return ConnectResult.OK;
        }
        catch (SLSessionException exception) {
            Trace.logException(this, exception, true);
            if(exception.getCause() != null && exception.getCause() instanceof SecurityManagerException) {
                printError(exception.getCause().getMessage() + "\n");
                return ConnectResult.AUTH_FAILED;
            }
            printError(StringUtils.toCapitalized(sessionType.name().toLowerCase()) +
                    " session establishing failed.\n       Cause: " +
                    formatException(checkInvalidConnectionType(exception, true)));

            return ConnectResult.NOK;
        }
    }

    /**
     * A null session means an anonymous connection, whose prompt was already set by openAnonymous;
     * that case only prints a blank line. Otherwise the session is registered for autocompletion,
     * supplies the prompt, and shows its banner unless noPrompt is set.
     */
    private void completeOpening(GenericSLSession session)
    {
        if (console instanceof AutoCompletionConsole && session != null) {
            ((AutoCompletionConsole) console).addCompleter(session);
        }

        if(session != null) {
            setPrompt(session.getPrompt());
            if(!noPrompt)
                println(session.getBanner());
        }
        else
            println("");
    }

    /**
     * Closes the standard connection if one exists, otherwise the special session, then clears all
     * state. The prompt becomes "slang> " because session is already null when resetPrompt runs.
     */
    protected void disconnect()
    {
        if(connection != null) {
            try {
                connection.close();

                println("\nConnection closed.\n");
            }
            catch(FabricConnectionException exception) {
                Trace.logException(this, exception, true);
                printError("Connection closing failed.       Cause: " + formatException(exception));
            }
        }
        else if(specialSession != null) {
            specialSession.close();

            println("\n" + specialSession.getPrefix() + " session closed.\n");
        }
        doDisconnect();

        resetPrompt();
    }

    /**
     * The completer is removed before the fields are cleared, because getSession must still return
     * the session being dropped.
     */
    private void doDisconnect()
    {
        if(console instanceof AutoCompletionConsole) {
            ((AutoCompletionConsole) console).removeCompleter(getSession());
        }

        connection = null;
        session = null;
        specialSession = null;

        isConnected = false;
    }

    /**
     * Reuses the last successful URL with null user and password, so connect asks again for
     * credentials when the node requires them.
     */
    protected void reconnect(long timeout, boolean reliable, Boolean useSSL, SessionType sessionType)
    {
        connect(url, null, null, timeout, reliable, useSSL, sessionType);
    }

    protected boolean isAnonymous()
    {
        return connection != null && connection.anonymous;
    }

    protected boolean isSpecial()
    {
        return specialSession != null;
    }

    protected boolean isActivator()
    {
        return specialSession instanceof ActivatorSLSessionImpl;
    }

    protected boolean isDiagnostic() {
        return specialSession instanceof DiagnosticSLSessionImpl;
    }

    /**
     * The special session wins when both are set, so standard-only calls should check session
     * itself.
     */
    protected GenericSLSession getSession()
    {
        return specialSession != null ? specialSession : session;
    }

    /**
     * Needs either a special session or a connection; with neither, the connection dereference
     * fails.
     */
    protected String getUserName()
    {
        return specialSession != null ? specialSession.getUserName() : connection.component.getOwnerName();
    }

    /**
     * Adds the default prefix to scheme-less URLs, like checkURL with ssl null, and applies the
     * URL to both the factory and any live connection.
     */
    protected void addURL(String url) throws Exception
    {
        if(!url.contains("://"))
            url = InternalFabricConnection.URL_PREFIX + url;

        connectionFactory.addURL(url);
        if(connection != null)
            connection.addURL(url);
    }

    /**
     * No prefix is added here, so the URL must match the form stored by addURL.
     */
    protected void removeURL(String url)
    {
        connectionFactory.removeURL(url);
        if(connection != null)
            connection.removeURL(url);
    }

    /**
     * The value is persisted in the console configuration, then applied to the factory for future
     * connections and to the live one.
     */
    protected void setReconnectAttempts(int reconnectAttempts) {
        ConsoleConfiguration.instance().setReconnectAttempts(reconnectAttempts);
        connectionFactory.setReconnectAttempts(reconnectAttempts);

        if(connection != null)
            connection.setReconnectAttempts(reconnectAttempts);
    }

    protected void setReconnectInterval(long reconnectInterval) throws Exception
    {
        ConsoleConfiguration.instance().setReconnectInterval(reconnectInterval);
        connectionFactory.setReconnectInterval(reconnectInterval);

        if(connection != null)
            connection.setReconnectInterval(reconnectInterval);
    }

    /**
     * Returns false only when the response is a successful PseudoSLResponse, telling run to wait
     * for the background command. Output goes to a redirect file when the command contains ">>".
     */
    protected boolean processCommand(String command) throws Exception
    {
        startTime = System.currentTimeMillis();
        endTime = 0;
        
        // Ids from earlier commands are dropped so the wait below considers only messages for this
        // command.
        synchronized(receivedSlMessageIds) {
            receivedSlMessageIds.clear();
        }

        String redirectFileName = null;
        // The index must be above 0, so a line that starts with ">>" is not a redirect. The
        // character right after the marker is skipped as a separator. For "show nodes >> out.txt",
        // ">>" is at 11, the file name is substring(14) trimmed, "out.txt", and the command
        // becomes "show nodes ".
        int index = command.indexOf(OUTPUT_REDIRECT);
        if(index > 0) {
            redirectFileName = command.substring(index + OUTPUT_REDIRECT.length() + 1).trim();
            command = command.substring(0, index);
        }

        PrintStream printStream;
        // The PrintStream(String) constructor creates or truncates the named file.
        if(redirectFileName != null)
            printStream = new PrintStream(redirectFileName);
        else
            printStream = console.getPrintStreamLess(ConsoleConfiguration.instance().getResponseColor());

        try {
            SLResponse response = processCommandInMultiplyProviders(command);
            
            // endTime is captured before the message wait, so the printed time excludes up to one
            // second spent waiting.
            endTime = System.currentTimeMillis();
            waitForSLMessagesForResponse(response);

            if(response.isOK()) {
                // print(...) commands output only the Message column of the first row. They return
                // without stats or further response handling.
                if(isPrintCommand(command)) {
                    RowSet rowSet = response.getRowSet();

                    if(rowSet != null && rowSet.next() && rowSet.getMeta() != null && rowSet.getMeta().findColumn(
                            "Message") != -1) {
                        printStream.println(rowSet.getString("Message"));
                    }
                    return true;
                }
                else if(command.toLowerCase().trim().startsWith("describe session")) {
                    response.getRowSet().addToRowSet(new Object[] { "Reply Timeout", getReplyTimeout() > 0 ?
                            getReplyTimeout() / 1000 + " seconds" : "n/a" });
                }
            }

            boolean result = processResponse(response, printStream);
            if(result)
                showStatsTime();

            return result;
        }
        finally {
            // Only the redirect file is closed; the console stream stays open for later commands.
            if(redirectFileName != null) {
                printStream.flush();
                printStream.close();
            }
        }
    }

    /**
     * Waits at most once, for up to 1000 ms, when the response names a last sent sequence id above
     * 0 and the listener has not yet recorded exactly that id for the call. For example, sent 5
     * and received 3: it waits, and if 3 is still recorded afterwards it logs an error. No log is
     * written if nothing was recorded.
     */
    private void waitForSLMessagesForResponse(SLResponse response)
    {
        SLMessageSequenceId lastMessageSequenceId = response.getLastMessageSequenceId();
        if(lastMessageSequenceId == null || lastMessageSequenceId.getMessageSequenceId() <= 0) {
            return;
        }

        long lastSentId = lastMessageSequenceId.getMessageSequenceId();

        synchronized(receivedSlMessageIds) {
            Long lastReceivedSlMessageId = receivedSlMessageIds.get(lastMessageSequenceId.getCallUniqueId());
            if(lastReceivedSlMessageId == null || lastReceivedSlMessageId != lastSentId) {
                try {
                    receivedSlMessageIds.wait(1000L);

                    lastReceivedSlMessageId = receivedSlMessageIds.get(lastMessageSequenceId.getCallUniqueId());
                    if(lastReceivedSlMessageId != null && lastReceivedSlMessageId < lastSentId) {
                        Trace.logError(this, "SL message not yet received for operation. Sent ID: {}, Received ID: {}",
                                lastSentId, lastReceivedSlMessageId);
                    }
                } catch (InterruptedException exception) {
                    // The interrupt flag is restored so the caller can still see it.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * Case-insensitive; "PRINT ( x )" qualifies because the rest is "( x )", while "printx" gives
     * "x" and does not.
     */
    private boolean isPrintCommand(String command)
    {
        command = command.trim().toLowerCase();
        if(!command.startsWith("print"))
            return false;

        command = command.substring("print".length()).trim();
        return command.startsWith("(") && command.endsWith(")");
    }

    /**
     * The local provider goes first. A parse error that names a non-duplicate operation is
     * returned at once. Other parse errors, including those reported by invoke, are kept and only
     * surface if the session also rejects the command as unsupported, or if there is no session. A
     * duplicate operation, or a null statement, falls through to the session.
     */
    private SLResponse processCommandInMultiplyProviders(String command) throws SLSessionException
    {
        ParsingException slangProviderException = null;
        try {
            DSLStatement statement = slangProvider.parseDsl(command, internalMFSession);
            // while connected, "describe frm" is passed on to the session
            if(statement != null && (!isConnected ||
                    !statement.getDefinition().toLowerCase().startsWith("describe frm"))) {
                SLResponse response = slangProvider.invoke(statement, internalMFSession);
                if(!(response.getException() instanceof ParsingException)) {
                    return response;
                }
                slangProviderException = (ParsingException) response.getException();
            }
        }
        catch(ParsingException exception) {
            if(exception.getOperation() != null) {
                if(!isDuplicateOperation(exception.getOperation())) {
                    return new SLResponse(exception);
                }
            }
            else {
                slangProviderException = exception;
            }
        }

        SLResponse response;
        try {
            // A standard session needs isConnected as well, but a special session is used whenever
            // it exists.
            if((isConnected && session != null) || specialSession != null) {
                response = invokeSessionRequest(command);
                if(slangProviderException != null && response.getException() instanceof UnsupportedRequestException) {
                    throw slangProviderException;
                }
            }
            else {
                if(slangProviderException != null) {
                    throw slangProviderException;
                }
                // Without a session and without a provider error, the command is reported as
                // unsupported.
                response = new SLResponse(new UnsupportedRequestException());
            }
        }
        catch(ParsingException exception) {
            response = new SLResponse(exception);
        }

        return response;
    }

    /**
     * Returning true lets a parse error for this operation defer to the remote session instead of
     * being shown.
     */
    protected abstract boolean isDuplicateOperation(Operation operation);

    /**
     * Records the session, command and start time so that Ctrl+K in the interrupt reader can
     * interrupt this request. The reader runs only for the duration of the blocking call, and the
     * fields are cleared under the shared lock afterwards. With no session, an empty SLResponse is
     * returned.
     */
    protected SLResponse invokeSessionRequest(String request) throws SLSessionException
    {
        GenericSLSession session = getSession();
        if(session == null) {
            return new SLResponse();
        }
        try {
            commandInterrupter.currentCommandSession = session;
            commandInterrupter.currentCommand = request;
            commandInterrupter.currentCommandStartTime = System.currentTimeMillis();
            if(interruptReader != null) {
                interruptReader.startReader();
            }
            return session.slangRequest(request, getReplyOrSessionTimeout());
        } finally {
            if(interruptReader != null) {
                interruptReader.stopReader();
            }
            commandInterrupter.currentCommandLock.lock();
            try {
                commandInterrupter.currentCommandSession = null;
                commandInterrupter.currentCommand = null;
                commandInterrupter.currentCommandStartTime = 0;
            } finally {
                commandInterrupter.currentCommandLock.unlock();
            }
        }
    }

    /**
     * Sent as text so it gets the same interrupt tracking as typed commands.
     */
    protected SLResponse invokeSessionRequest(DSLStatement request) throws SLSessionException
    {
        return invokeSessionRequest(request.toString());
    }

    /**
     * Unlike the String overload, this path does not start the key reader, so Ctrl+K cannot
     * interrupt it.
     */
    protected SLResponse invokeSessionRequest(SLStatement request) throws SLSessionException
    {
        return getSession() == null ? new SLResponse() : getSession().slangRequest(request, getReplyOrSessionTimeout());
    }

    /**
     * A non-zero session timeout overrides the reply timeout.
     */
    protected long getReplyOrSessionTimeout()
    {
        if(getSessionTimeout() != 0) {
            return getSessionTimeout();
        }

        return getReplyTimeout();
    }

    /**
     * Start and stop node commands with an explicit Timeout get that value converted into a reply
     * timeout; the sentinel -2 means the syntax did not match or had no Timeout.
     */
    protected long getReplyTimeout(String request)
    {
        long timeout;
        if((timeout = getTimeoutFromCommand(START_NODE_SYNTAX, request)) != -2) {
            return timeout;
        }
        if((timeout = getTimeoutFromCommand(STOP_NODE_SYNTAX, request)) != -2) {
            return timeout;
        }

        return getReplyTimeout();
    }

    /**
     * Example: Timeout 20 gives 20 * 1000 + 10000 = 30000. A parse failure or a non-numeric value
     * gives -2.
     */
    protected long getTimeoutFromCommand(DSLStatementSyntax syntax, String request)
    {
        try {
            DSLStatement statement = syntax.parse(request);
            if (!statement.existsParameter("Timeout")) {
                return -2;
            }

            // seconds to milliseconds, plus 10 seconds
            return Long.parseLong(statement.getParameter("Timeout").getValue()) * 1000 + 10000;
        }
        catch(Exception exception) {
            return -2;
        }
    }

    /**
     * Dispatch order matters. Marker responses come first, then help with a description and
     * broadcasts with values, then plot, tokenized JSON and tokenized text by the type of the
     * payload object, and anything else falls to doProcessResponse. Every branch except
     * doProcessResponse returns true.
     */
    protected boolean processResponse(SLResponse response, PrintStream printStream)
    {
        if (response instanceof IgnoredResponse) {
            return true;
        }

        if (response instanceof InterruptedResponse) {
            console.getPrintStream().println();
            return true;
        }

        if(response instanceof HelpSLResponse && ((HelpSLResponse) response).getDescription() != null) {
            return doProcessHelpResponse((HelpSLResponse) response, printStream);
        }

        if(response instanceof BroadcastSLResponse && ((BroadcastSLResponse) response).getValues() != null) {
            return doProcessBroadcastResponse((BroadcastSLResponse) response, printStream);
        }

        if(response.getObject() instanceof PlotData) {
            return doProcessPlotResponse(response, printStream);
        }

        if(response.getObject() instanceof TokenizedJson) {
            return doProcessTokenizedJsonResponse(response, printStream);
        }

        if(response.getObject() instanceof TokenizedText) {
            return doProcessTokenizedTextResponse(response, printStream);
        }

        return doProcessResponse(response, printStream);
    }

    /**
     * Sends the plot data to a plotter runner and copies each line it produces to the output until
     * the reader returns null; readLine gets the argument 120000. On any error the stack trace is
     * printed and the runner is stopped.
     */
    protected boolean doProcessPlotResponse(SLResponse response, PrintStream printStream)
    {
        PlotData plotData = (PlotData) response.getObject();
        STPlotterRunner runner = new STPlotterRunner();
        try {
            runner.start();
            runner.write(plotData);
            String line = null;
            while((line = runner.getStreamReader().readLine(120000L)) != null) {
                printStream.println(line);
            }
        }
        catch (Throwable exception) {
            exception.printStackTrace(console.getErrorPrintStream());
            runner.stop();
        }

        return true;
    }

    /**
     * The exact-class test picks plain output for a stream whose class is exactly PrintStream,
     * such as the redirect file created by processCommand. That output is only the non-tokenized
     * keys and values separated by spaces. Any subclass takes the coloured path.
     */
    protected boolean doProcessTokenizedJsonResponse(SLResponse response, PrintStream printStream)
    {
        TokenizedJson tokenizedJson = (TokenizedJson) response.getObject();

        if(printStream.getClass() == PrintStream.class) {
            tokenizedJson.print(TextTokenizedJsonPrinter.of(new TokenizedJsonPartPrinter()
            {
                @Override
                public void onPrintDelimiters(String json)
                {
                }

                @Override
                public void onPrintKey(String jsonProperty, boolean tokenized)
                {
                    if(!tokenized) {
                        printStream.print(jsonProperty + " ");
                    }
                }

                @Override
                public void onPrintValue(String jsonValue, String tokenizedValue, boolean tokenized) {
                    // The tokenized form is printed in place of the raw value when both exist.
                    if(!tokenized && (jsonValue != null || tokenizedValue != null)) {
                        printStream.print((tokenizedValue != null ? tokenizedValue : jsonValue) + " ");
                    }
                }

                @Override
                public void onPrintValueTokens(List<String> tokens, TokenizedJson.TokenizedJsonKey jsonKey)
                {
                }
            }));
            printStream.flush();
        }
        else {
            TokenizedJson.DisplayType displayType = tokenizedJson.getDisplayType();

            // PATHS_TABLE prints one row per leaf, with the path prefixed by "/". A row that fails
            // to be added is skipped silently.
            if(displayType == TokenizedJson.DisplayType.PATHS_TABLE) {
                RowSet rowSet = new RowSet(new RowMetaData().addColumn("Path", String.class).addColumn("Document", String.class));
                tokenizedJson.visitLeafs((path, value) -> {
                    try {
                        rowSet.addToRowSet(new Object[] { "/" + path, value });
                    } catch (SQLException ignore) {
                    }
                });

                printStream.println();
                RowSetPrinter printer = new RowSetPrinter();
                printer.setPrintStream(printStream);
                printer.setColumnPrintStream("Path", console.getPrintStreamLess(new Color(6)));
                printer.print(rowSet);
                printStream.println();
            }
            else {
                // The coloured parts go through separate console streams rather than printStream,
                // with the colour codes used as given.
                tokenizedJson.print(TextTokenizedJsonPrinter.of(new TokenizedJsonPartPrinter() {
                    @Override
                    public void onPrintDelimiters(String json)
                    {
                        PrintStream printStream = console.getPrintStreamLess(new Color(6));
                        printStream.print(json);
                        printStream.flush();
                    }

                    @Override
                    public void onPrintKey(String jsonProperty, boolean tokenized)
                    {
                        int color = 6;
                        // In strikethrough mode, tokenized keys get a separate colour from plain
                        // keys.
                        if(displayType == TokenizedJson.DisplayType.JSON_WITH_STRIKETHROUGH && tokenized) {
                            color = 2052;
                        }

                        PrintStream printStream = console.getPrintStreamLess(new Color(color));
                        printStream.print(jsonProperty);
                        printStream.flush();
                    }

                    @Override
                    public void onPrintValue(String jsonValue, String tokenizedValue, boolean tokenized)
                    {
                        int color = 9;
                        // In strikethrough mode a tokenized value gets its own colour, a raw value
                        // that has a tokenized form gets another, and the tokenized form replaces
                        // the raw text.
                        if(displayType == TokenizedJson.DisplayType.JSON_WITH_STRIKETHROUGH) {
                            if(tokenized) {
                                color = 2052;
                            }
                            else if(tokenizedValue != null) {
                                color = 15;
                            }

                            if(tokenizedValue != null) {
                                jsonValue = tokenizedValue;
                            }
                        }

                        PrintStream printStream = console.getPrintStreamLess(new Color(color));
                        printStream.print(jsonValue);
                        printStream.flush();
                    }

                    @Override
                    public void onPrintValueTokens(List<String> tokens, TokenizedJson.TokenizedJsonKey jsonKey)
                    {
                        // Only JSON_WITH_TOKENS_AND_PATH appends the tokens and key path, for
                        // example "  -->  [ a, b ]  (/x/y)".
                        if(displayType == TokenizedJson.DisplayType.JSON_WITH_TOKENS_AND_PATH) {
                            PrintStream printStream = console.getPrintStreamLess(new Color(12));
                            printStream.print("  -->  ");
                            printStream.flush();

                            printStream = console.getPrintStreamLess(new Color(15));
                            printStream.print("[ " + String.join(", ", tokens) + " ]");
                            printStream.flush();

                            printStream = console.getPrintStreamLess(new Color(6));
                            printStream.print("  (/" + jsonKey.getPath() + ")");
                            printStream.flush();
                        }
                    }
                }));
            }
        }

        return true;
    }

    protected boolean doProcessTokenizedTextResponse(SLResponse response, PrintStream printStream)
    {
        TokenizedText tokenizedText = (TokenizedText) response.getObject();

        // A plain stream gets only the final tokens joined by spaces, with stop-word and
        // part-of-speech exclusions left out.
        if(printStream.getClass() == PrintStream.class) {
            printStream.print(tokenizedText.getMergedTokens().stream().filter(t -> t.getRuleType() !=
                    TokenizedText.RuleType.STOPWORD_EXCLUDED && t.getRuleType() != TokenizedText.RuleType.POS_EXCLUDED)
                    .map(TokenizedText.Token::getFinalToken).collect(Collectors.joining(" ")));
            printStream.flush();
        }
        else {
            printStream.println();
            printStream.flush();

            // Tokens are taken in order with inclusive end offsets. Text between tokens is printed
            // raw, and each token's final form is coloured by its rule. For "cats run" with tokens
            // 0..3 and 5..7, the first prints its final form and sets last to 4, and the gap " "
            // comes from substring(4, 5). After the second, last is 8, the full length, so no tail
            // is printed.
            List<TokenizedText.Token> tokens = tokenizedText.getMergedTokens();
            int last = 0;

            for(TokenizedText.Token token : tokens) {
                if(last < token.getStart()) {
                    PrintStream stream = console.getPrintStreamLess(new Color(2056));
                    stream.print(tokenizedText.getText().substring(last, token.getStart()));
                    stream.flush();
                }

                Color color;
                switch (token.getRuleType()) {
                    case TOKEN:
                        color = new Color(2);
                        break;
                    case LEMMATIZED:
                        color = new Color(6);
                        break;
                    case SYNONYM_REPLACED:
                        color = new Color(6);
                        break;
                    case STOPWORD_EXCLUDED:
                        color = new Color(2052);
                        break;
                    case POS_EXCLUDED:
                        color = new Color(2049);
                        break;
                    default:
                        // A rule type outside the five handled cases aborts printing with
                        // IllegalStateException.
                        throw new IllegalStateException("Unexpected value: " + token.getRuleType());
                }

                PrintStream stream = console.getPrintStreamLess(color);
                stream.print(token.getFinalToken());
                stream.flush();

                last = token.getEnd() + 1;
            }
            if(last < tokenizedText.getText().length()) {
                PrintStream stream = console.getPrintStreamLess(new Color(2056));
                stream.print(tokenizedText.getText().substring(last));
                stream.flush();
            }

            printStream.println();
            printStream.println();
            printStream.flush();
        }

        return true;
    }

    /**
     * Prints attached messages first, then the result. A successful PseudoSLResponse returns
     * false, meaning the command is still running. Every other case returns true after printing
     * text, rows, the payload object or "OK", or an error.
     */
    protected boolean doProcessResponse(SLResponse response, PrintStream printStream)
    {
        if(response.getMessages() != null && !response.getMessages().isEmpty()) {
            printStream.println();
            response.getMessages().forEach(printStream::println);
        }

        if(response.isOK()) {
            if(response instanceof PseudoSLResponse)
                return false;

            if(response.getText() == null && response.getRowSet() == null) {
                if(response.getObject() != null) {
                    printStream.println("\n" + response.getObject() + "\n");
                }
                else
                    printStream.println("\nOK\n");
            }
            else {
                if(response.getText() != null) {
                    // A prompt response changes the prompt instead of printing its text.
                    if(response instanceof PromptSLResponse) {
                        setPrompt((PromptSLResponse) response);
                    }
                    else {
                        printStream.println("\n" + response.getText() + "\n");
                    }
                }

                if(response.getRowSet() != null) {
                    RowSet rowSet = response.getRowSet();
                    try {
                        // A result of exactly one row and one column that holds a nested RowSet or
                        // Row is unwrapped, so the inner table is printed instead of a single
                        // cell.
                        if(rowSet.getRowCount() == 1 && rowSet.getRowMetaData().getColumnCount() == 1 && rowSet.next()) {
                            if(rowSet.getObject(1) instanceof RowSet) {
                                rowSet = (RowSet) rowSet.getObject(1);
                            }
                            else if(rowSet.getObject(1) instanceof Row) {
                                Row row = (Row) rowSet.getObject(1);
                                rowSet = new RowSet(row.getMetaData());
                                rowSet.addToRowSet(row);
                                // The new single-row set is rewound so the printer starts from its
                                // first row.
                                rowSet.beforeFirst();
                            }
                        }
                        else {
                            rowSet.beforeFirst();
                        }
                    }
                    catch(SQLException exception) {
                        logException(exception);
                    }
                    printStream.println();
                    rowSetPrinter.setPrintStream(printStream);
                    rowSetPrinter.print(rowSet);
                    printStream.println();
                    // The original row set from the response is closed, even when a nested one was
                    // printed.
                    response.getRowSet().close();
                }
            }
        }
        else if(response instanceof HelpSLResponse) {
            printStream.println("\n" + response.getText() + "\n");
        }
        else if(response.getException() != null) {
            logException(response.getException());
            // A ParsingException anywhere in the cause chain selects syntax-error printing, which
            // also renders console tags.
            ParsingException parsingException = Utils.getCauseAssignable(response.getException(), ParsingException.class);
            if(parsingException != null) {
                printSyntaxError(formatSLResponseExceptionMessage(response));
            }
            else {
                printError(formatSLResponseExceptionMessage(response));
            }
            // A failing response may still carry a new prompt, which is applied before
            // onCommandFail.
            if(response instanceof PromptSLResponse) {
                setPrompt((PromptSLResponse) response);
            }
            onCommandFail();
        }
        else {
            // A failure without an exception prints the response text as the error.
            printError(response.getText() + "\n");
            onCommandFail();
        }

        return true;
    }

    /**
     * Each target prints "prefix name... " and then either its string result on the same line or
     * an error. The error's continuation lines are indented by the name length plus 2, so "node1"
     * gives 7 spaces; the prefix is not counted.
     */
    protected boolean doProcessBroadcastResponse(BroadcastSLResponse response, PrintStream printStream)
    {
        String prefix = response.getPrefix() != null ? response.getPrefix() + " " : "";
        response.getValues().forEach(pair -> {
            printStream.print("\n" + prefix + pair.first + "... ");
            if(pair.second instanceof String) {
                printStream.println(pair.second);
            } else if(pair.second instanceof Throwable) {
                String indent = getIndent(pair.first.length() + 2);
                printBroadcastError(formatBroadcastExceptionMessage(indent, (Throwable) pair.second));
            }
        });

        printStream.println();

        return true;
    }

    protected boolean doProcessHelpResponse(HelpSLResponse response, PrintStream printStream)
    {
        printStream.println("\n");
        console.printWithTags(printStream, response.getDescription());
        console.printWithTags(printStream, response.getOtherInfo());
        printStream.println("\n");

        return true;
    }

    /**
     * Returns length spaces; getIndent(0) returns an empty string.
     */
    private static String getIndent(int length)
    {
        char[] tmp = new char[length];
        Arrays.fill(tmp, ' ');
        return new String(tmp);
    }

    private void printOnConnecting(String url)
    {
        println("\nConnecting to '" + url + "'...");
    }

    /**
     * Ends any waitForInterrupt loop by clearing its flag under the lock, then interrupts the
     * console read. Callers redraw the prompt themselves only when this returns false.
     */
    private boolean consoleInterrupt()
    {
        commandInterrupter.currentCommandLock.lock();
        try {
            commandInterrupter.waitingForInterrupt = false;
        } finally {
            commandInterrupter.currentCommandLock.unlock();
        }

        return console.interrupt();
    }

    /**
     * Synchronized with processRoutedSessionClosing and prints only while connected. When
     * reconnecting, the connection fields are kept so the reconnect can restore them.
     */
    synchronized void processForcedDisconnect(boolean isReconnecting)
    {
        if(isConnected) {
            printError("\n", "Connection to " + (sessionType == SessionType.ACTIVATOR ? "Activator" :
                    "Fabric node") + " was forcibly closed.\n");

            if(!isReconnecting) {
                doDisconnect();
            }

            resetPrompt();
        }
    }

    /**
     * The rollback runs on its own worker so the listener thread that reported the close is not
     * blocked.
     */
    synchronized void processRoutedSessionClosing()
    {
        if(isConnected) {
            printError("\n", "Routed session was forcibly closed.\n");

            resetPrompt();

            new SessionRollbackWorker().start();
        }
    }

    class RoutedSessionCloseListener implements SLSessionImpl.RoutedCloseListener
    {
        public void onClose()
        {
            processRoutedSessionClosing();
        }
    }

    /**
     * Waits 500 ms, then rolls back only if the session exists and its connection is still open,
     * and restores the session's prompt. A failed rollback disconnects completely.
     */
    class SessionRollbackWorker extends SingleTaskWorker
    {
        protected SessionRollbackWorker()
        {
            super("FSYS:SLANG:SessionRollback", "Performs a rollback of the opened SLANG session.");
        }

        protected void doExecute() throws FabricException
        {
            Utils.sleep(500L);

            if(session != null && connection != null && connection.isOpened()) {
                try {
                    session.rollback();

                    setPrompt(session.getPrompt());
                    if(!consoleInterrupt()) {
                        showPrompt();
                    }
                }
                catch (Exception exception) {
                    Trace.logException(this, exception, true);
                    printError("Session rollback failed.");
                    disconnect();
                }
            }
        }
    }

    /**
     * Prints a notice matching the reopen type, then applies and shows the prompt from the
     * reopened session.
     */
    class ReopenSessionListener implements SLSessionImpl.ReopenListener
    {
        public void onReopen(PromptSLResponse prompt, SLSessionImpl.ReopenSessionType type) {
            if(type == SLSessionImpl.ReopenSessionType.STANDARD)
                println(session.getBanner());
            else if(type == SLSessionImpl.ReopenSessionType.RESTORING_PARENT)
                println("\n\nCurrent context destroyed. Restoring parent context...\n");
            else if(type == SLSessionImpl.ReopenSessionType.RESTORING_ACTIVATOR)
                println("\n\nRestoring Activator context...\n");
            setPrompt(prompt);
            showPrompt();
        }
    }

    /**
     * Treated as milliseconds: processCommand divides it by 1000 for display.
     */
    protected abstract long getReplyTimeout();
    protected abstract void setReplyTimeout(long timeout);
    /**
     * A non-zero value replaces the reply timeout for every session request.
     */
    protected abstract long getSessionTimeout();

    /**
     * Passed to PromptSLResponse.getPrompt to choose the prompt form.
     */
    protected abstract boolean isBasicPrompt();
    protected abstract void setBasicPrompt(boolean value);

    /**
     * The discovery getters are read once by initDiscoveryProperties, and only for properties not
     * already set.
     */
    protected abstract String getDiscoveryFabricDirectory();
    protected abstract void setDiscoveryFabricDirectory(String discoveryFabricDirectory);

    protected abstract boolean isDiscoveryMulticastEnabled();
    protected abstract void setDiscoveryMulticastEnabled(boolean discoveryMulticastEnabled);

    protected abstract String getDiscoveryMulticastAddress();
    protected abstract void setDiscoveryMulticastAddress(String discoveryMulticastAddress);

    protected abstract long getDiscoveryMulticastWaitingTime();
    protected abstract void setDiscoveryMulticastWaitingTime(long waitingTime);

    /**
     * Appends name and value rows. Special, standard and anonymous connections each report their
     * own fields. The access point and reconnect rows are added only when no activator or
     * diagnostic session is open, and the reconnect interval is taken from the live connection
     * while connected.
     */
    protected void fillSessionInfo(RowSet result) throws Exception
    {
        if(isConnected) {
            if(isSpecial()) {
                result.addToRowSet(new Object[]  { "Node Name", specialSession.getNodeName() });

                result.addToRowSet(new Object[] { isActivator() ? "Activator" : "Diagnostic", true });
                result.addToRowSet(new Object[] { "Access Point", specialSession.getURL() });
            }
            else if(!connection.anonymous) {
                connection.getModerator().lookupFabricNode(session.getNodeName());

                result.addToRowSet(new Object[] { "Routed", session.isRouted() });
                result.addToRowSet(new Object[] { "Anonymous", false  });
                result.addToRowSet(new Object[] { "Reliable", connection.getReconnectAttempts() != 0  });
                // A standard session reports Activator true only when it has an activator session;
                // otherwise it reports Diagnostic false.
                if(session.hasActivatorSession())
                    result.addToRowSet(new Object[] { "Activator", true });
                else
                    result.addToRowSet(new Object[] { "Diagnostic", false });
                result.addToRowSet(new Object[] { "Access Point", connection.getURL() });
            }
            else {
                result.addToRowSet(new Object[]  { "Node Name", connection.nodeName});
                result.addToRowSet(new Object[]  { "Anonymous", true  });
                result.addToRowSet(new Object[]  { "Diagnostic", false });
                result.addToRowSet(new Object[]  { "Activator", false });
                result.addToRowSet(new Object[] { "Access Point", connection.getURL() });
            }
        }

        if(!isActivator() && !isDiagnostic()) {
            result.addToRowSet(new Object[] { "Available Access Points", connectionFactory.getURLs()});
            result.addToRowSet(new Object[] { "Reconnect Attempts", getReconnectAttempts() });
            result.addToRowSet(new Object[] { "Reconnect Interval", isConnected ?
                    connection.getReconnectInterval() : connectionFactory.getReconnectInterval()});
        }
    }

    /**
     * Connected: the live connection's count. Reconnecting: the factory's count. Otherwise: the
     * persisted console setting.
     */
    int getReconnectAttempts()
    {
        if(isConnected)
            return connection.getReconnectAttempts();
        else if(connection != null && connection.isReconnecting())
            return connectionFactory.getReconnectAttempts();
        else
            return ConsoleConfiguration.instance().getReconnectAttempts();
    }

    /**
     * A null response is ignored, so the prompt stays unchanged.
     */
    protected void setPrompt(PromptSLResponse response)
    {
        if(response != null) {
            this.promptSLResponse = response;
            setPrompt(response.getPrompt(isBasicPrompt()));
        }
    }

    /**
     * The routed sign is used only while the standard session exists, is open and is routed.
     */
    protected void setPrompt(String prompt) {
        doSetPrompt(prompt, session != null && session.isOpened() && session.isRouted());
    }

    /**
     * Examples: "slang" gives "slang> ", a routed session gives "slang>> ", and a diagnostic
     * session with prefix P gives "slang[P]> ". An empty prompt stays empty and gets no sign.
     */
    protected void doSetPrompt(String prompt, boolean isRouted)
    {
        this.prompt = !prompt.isEmpty() ? (prompt + (isDiagnostic() ? "[" + specialSession.getPrefix() + "]" : "") +
                (isRouted ? ROUTED_PROMPT_SIGN : PROMPT_SIGN)) : "";

        if(console != null)
            console.setPrompt(getPrompt());
    }

    protected void resetPrompt()
    {
        setPrompt(DEFAULT_PROMPT);
    }

    /**
     * An asynchronous completion arrives with endTime still 0, so the time is measured up to the
     * completion message.
     */
    protected void showStatsTime()
    {
        if(endTime == 0) {
            endTime = System.currentTimeMillis();
        }

        if(ConsoleConfiguration.instance().isStatsTimeOn())
            println("Time: " + (endTime - startTime) + " (ms).\n");
    }

    protected abstract String getPrompt();
    protected abstract void showPrompt();

    protected void print(String line)
    {
        console.getPrintStream().print(line);
    }

    protected void println(String line)
    {
        console.getPrintStream().println(line);
    }

    protected void printWarning(String message)
    {
        console.getWarningPrintStream().println(message);
    }

    protected void printError(String error)
    {
        printError("", error);
    }

    /**
     * Text starting with "Syntax Error: " is printed as is. Other text gets an "ERROR: " prefix
     * unless it already has one, so "boom" becomes "\nERROR: boom\n" after the prefix argument.
     */
    protected void printError(String prefix, String error)
    {
        if(error != null && error.startsWith("Syntax Error: ")) {
            console.getErrorPrintStream().println(prefix + "\n" + error.trim() + "\n");
        }
        else {
            console.getErrorPrintStream().println(prefix + "\n" + (error.trim().startsWith("ERROR: ") ? "" :
                    "ERROR: ") + error.trim() + "\n");
        }
    }

    /**
     * Uses printWithTags so that tags in parser messages are rendered rather than shown literally.
     */
    protected void printSyntaxError(String error)
    {
        console.printWithTags(console.getErrorPrintStream(), "\n" + (error.trim().startsWith("ERROR: ") ? "" :
                "ERROR: ") + error.trim() + "\n");
        console.getErrorPrintStream().println();
    }

    /**
     * No leading newline, because the error follows the "name... " text on the same line.
     */
    protected void printBroadcastError(String error)
    {
        console.getErrorPrintStream().println((error.trim().startsWith("ERROR: ") ? "" :
                "ERROR: ") + error.trim() + "\n");
    }

    interface NodeShutdownListener
    {
        void onNodeShutdown(boolean isReconnecting);
    }

    /**
     * Shared by connections and special sessions; it reports the forced disconnect and redraws the
     * prompt unless consoleInterrupt says otherwise.
     */
    class NodeShutdownListenerImpl implements NodeShutdownListener
    {
        public void onNodeShutdown(boolean isReconnecting)
        {
            processForcedDisconnect(isReconnecting);
            if(!consoleInterrupt()) {
                showPrompt();
            }
        }
    }

    class SLMessageListenerImpl implements SLMessageListener
    {
        /**
         * Records the sequence id and wakes processCommand's wait. Then a message with text is
         * printed by type, a message with an exception prints the formatted error, and a message
         * with neither marks the end of a background command: it prints a blank line and stats and
         * releases the main loop.
         */
        public synchronized void onMessage(SLMessage message)
        {
            SLMessageSequenceId messageSequenceId = message.getMessageSequenceId();
            if(messageSequenceId != null) {
                synchronized(receivedSlMessageIds) {
                    receivedSlMessageIds.put(messageSequenceId.getCallUniqueId(), messageSequenceId.getMessageSequenceId());
                    receivedSlMessageIds.notify();
                }
            }

            String text = message.getText();
            if(text != null) {
                // Empty text prints nothing, but its sequence id has still been recorded above.
                if(!text.isEmpty()) {
                    if(message.getType() == SLMessage.Type.INFO)
                        print(text);
                    else if(message.getType() == SLMessage.Type.WARNING)
                        printWarning(text);
                    else
                        printError(text);
                }
            }
            else if(message.getException() != null) {
                logException(message.getException());
                printError(formatException(message.getException()));
            }
            else {
                println("");
                showStatsTime();
                // consoleInterrupt also clears waitingForInterrupt, ending run's wait for the
                // background command.
                if(!consoleInterrupt())
                    showPrompt();
            }
        }
    }

    /**
     * processResponse returns true for this type without printing anything.
     */
    public static class IgnoredResponse extends SLResponse
    {
    }

    /**
     * processResponse prints only a blank line for this type.
     */
    public static class InterruptedResponse extends SLResponse
    {
    }

    protected abstract void logException(Throwable exception);

    /**
     * Called after each printed failure.
     */
    protected abstract void onCommandFail();

    /**
     * Every connection it creates has the CONNECTION_TYPE type and starts with the persisted
     * reconnect settings; a failure to apply them is only logged.
     */
    class InternalFabricConnectionFactory extends AbstractFabricConnectionFactory
    {
        InternalFabricConnectionFactory()
        {
            super();
            setType(AbstractSLANGTool.CONNECTION_TYPE);

            try {
                setReconnectAttempts(ConsoleConfiguration.instance().getReconnectAttempts());
                setReconnectInterval(ConsoleConfiguration.instance().getReconnectInterval());
            }
            catch(FabricConnectionFactoryException exception) {
                logException(exception);
            }
        }

        @Override
        public InternalFabricConnection createConnection() throws FabricConnectionFactoryException
        {
            return (InternalFabricConnection) super.createConnection();
        }

        @Override
        protected InternalFabricConnection createConnectionInstance()
        {
            return new InternalFabricConnection(AbstractSLANGTool.CONNECTION_TYPE);
        }
    }

    /**
     * The anonymous flag, set by setUserName, switches open, close and forced close to the
     * anonymous paths. banner is captured during connect, and nodeName is filled only by the
     * anonymous open.
     */
    public class InternalFabricConnection extends RemoteFabricConnection
    {
        public String banner;
        public String nodeName;
        public boolean anonymous;

        InternalFabricConnection(String type)
        {
            super(type, ClientContext.getInstance());
        }

        @Override
        public void setUserName(String userName) throws FabricConnectionException
        {
            super.setUserName(userName);

            if(userName != null && userName.equalsIgnoreCase("anonymous"))
                anonymous = true;
        }

        @Override
        public void open(long timeout) throws FabricConnectionException, SecurityManagerException
        {
            if (anonymous) {
                openAnonymous(timeout);
            } else {
                super.open(timeout);
            }
        }

        @Override
        public void close() throws FabricConnectionException
        {
            if(anonymous)
                closeAnonymous();
            else
                super.close();
        }

        /**
         * After closing, the tool is notified first. Only then, when reconnecting, is isConnected
         * cleared. processForcedDisconnect checks isConnected, so this order lets the closing
         * message appear once.
         */
        @Override
        synchronized void forcedClose(boolean shutdown)
        {
            if(anonymous) {
                ((AbstractClientComponent) component).type = AbstractSLANGTool.CONNECTION_TYPE;
                exchange.stop();
                Trace.logInfo(this, "Fabric connection '" + component.getFullName() + "' forcibly closed.");
            }
            else
                super.forcedClose(shutdown);

            nodeShutdownListener.onNodeShutdown(isReconnecting());

            if(isReconnecting()) {
                println("Reconnecting will start in " + getReconnectInterval() + " seconds.\n");
                isConnected = false;
            }
        }

        /**
         * The component type is switched to the anonymous type before opening, and closeAnonymous
         * or forcedClose switches it back. The prompt becomes "anonymous" with the node name. A
         * second call while open only updates the timeout.
         */
        synchronized void openAnonymous(long timeout) throws FabricConnectionException, SecurityManagerException
        {
            setConnectionTimeout(timeout);
            if(!isOpened) {
                ((AbstractClientComponent) component).type = AbstractSLANGTool.CONNECTION_TYPE_ANONYMOUS;
                nodeName = doOpen(true);
                AbstractSLANGTool.this.setPrompt(new PromptSLResponse("anonymous", nodeName));
                isOpened = true;
            }
        }

        /**
         * Keeps the banner from the reply so createSession can hand it to the session.
         */
        @Override
        AbstractExchange.ClientConnectReplyData connect(LinkAddress address, long timeout, boolean anonymous, boolean reconnect)
            throws Exception
        {
            AbstractExchange.ClientConnectReplyData replyData = exchange.connect(address, timeout,
                anonymous, true, reconnect);
            banner = replyData.banner;

            return replyData;
        }

        /**
         * Does nothing if the connection is not open, so repeated closes are harmless.
         */
        synchronized void closeAnonymous() throws FabricConnectionException
        {
            if(isOpened) {
                ((AbstractClientComponent) component).type = AbstractSLANGTool.CONNECTION_TYPE;
                stopExchange(true);
                isOpened = false;
            }
        }

        /**
         * Skips printing once after isSecurityEnabled has already printed the same line, then
         * rearms printing.
         */
        @Override
        void onConnecting(String url)
        {
            if(printOnConnecting)
                printOnConnecting(url);
            printOnConnecting = true;
        }

        @Override
        void onConnectingFailure(Exception exception, String url)
        {
            super.onConnectingFailure(exception, url);

            printError("\n", "Connecting failed.\n       Cause: " + AbstractSLANGTool.formatException(exception));
        }

        @Override
        void onReconnectingStart(int iAttempt)
        {
            super.onReconnectingStart(iAttempt);

            println("\nReconnecting (attempt #" + iAttempt + ")...");
        }

        @Override
        void onReconnectingStop(boolean printLog)
        {
            super.onReconnectingStop(printLog);

            if(printLog)
                println("\nReconnecting stopped.");
        }

        /**
         * Reconnecting restores isConnected, which forcedClose cleared when the reconnect began.
         */
        @Override
        void onReconnectingSuccess()
        {
            super.onReconnectingSuccess();

            AbstractSLANGTool.this.isConnected = true;
        }

        @Override
        void onReconnectingFailure(Exception exception)
        {
            super.onReconnectingFailure(exception);

            printError("\n", "Reconnecting failed.\n       Cause: " + AbstractSLANGTool.formatException(exception));
        }
    }

    protected static String formatSLResponseExceptionMessage(SLResponse response)
    {
        return formatSLResponseExceptionMessage(response, response.getException());
    }

    /**
     * Uses a special format when one applies. Otherwise it gives the response text, a "Cause: "
     * line and the formatted exception, leaving the text out for prompt responses or null text.
     * For example "Create failed" with cause "x" gives "Create failed\n       Cause: x". Without
     * an exception it returns "No exception in response.".
     */
    protected static String formatSLResponseExceptionMessage(SLResponse response, Throwable exception)
    {
        String message = "No exception in response.";
        if(exception != null) {
            message = doFormatExceptionMessage("", exception);
            if(message == null) {
                message = ((response instanceof PromptSLResponse) || response.getText() == null) ? "" :
                        response.getText() + "\n       Cause: ";
                message += formatException(exception);
            }
        }

        return message;
    }

    /**
     * Falls back to formatException with the same indent when no special rule applies.
     */
    protected static String formatBroadcastExceptionMessage(String indent, Throwable exception)
    {
        String message = doFormatExceptionMessage(indent, exception);
        if(message == null) {
            message = formatException(indent, exception);
        }

        return message;
    }

    /**
     * Rules are tried in order and the first match wins. Unsupported and parsing errors show their
     * own message, preferring the cause's. Some wrapper exceptions show only their cause.
     * Positional parser errors get line details. null means no rule applied.
     */
    private static String doFormatExceptionMessage(String indent, Throwable exception)
    {
        Throwable cause = exception.getCause();
        if(cause instanceof UnsupportedRequestException || cause instanceof ParsingException) {
            return cause.getMessage();
        }
        else if(exception instanceof UnsupportedRequestException || (exception instanceof ParsingException)) {
            return exception.getMessage();
        }
        else if(((exception instanceof FabricRequestException) || (exception instanceof GlobalVariableFactoryException)) &&
            cause != null) {
            return formatException(cause);
        }
        else if(exception instanceof RepositoryException && cause instanceof TFCacheException) {
            return formatException(cause);
        }
        else if(exception instanceof DataspaceException && cause instanceof SchedulerException) {
            return formatException(cause);
        }
        else if(Utils.getCauseAssignable(exception, ParserPositionalException.class) != null) {
            // A positional error gives its message, then line and position when the line number is
            // above 0, then its cause unless it is a DataspaceException or is its own cause. A
            // SchedulerException wraps all of this behind its own message.
            String message = "";

            ParserPositionalException positional = Utils.getCauseAssignable(exception, ParserPositionalException.class);
            message += positional.getErrorMessage();

            if(positional.getLineNumber() > 0) {
                message += "\n\n";
                message += positional.getLineAndPositionMessage();
            }

            if(!(positional instanceof DataspaceException) && ((Throwable) positional).getCause() != null &&
                ((Throwable) positional).getCause() != positional) {
                message += " Cause: ";
                message += formatException(((Throwable) positional).getCause());
            }

            if(exception instanceof SchedulerException) {
                message = formatException(new Exception(exception.getMessage() + "\n\n" + message));
            }

            return message;
        }

        return null;
    }

    protected static String formatException(Throwable exception)
    {
        return formatException("", exception);
    }

    /**
     * Continuation lines are indented by the given indent plus 7 spaces, the width of "ERROR: ". A
     * chain ending in the unsupported-request message is collapsed to just that message.
     */
    protected static String formatException(String indent, Throwable exception)
    {
        String message = Utils.formatExceptionWithUnrepeatedCauses(exception, "\n" + indent + "       ");
        if(message.trim().endsWith("Cause: " + new UnsupportedRequestException().getMessage())) {
            message = new UnsupportedRequestException().getMessage();
        }

        return message.trim();
    }

    /**
     * Local session handed to the DSL provider; isFromSlangTool reports true so providers can
     * recognise requests from this tool.
     */
    private static class InternalMFSession extends AbstractMFSession
    {
        InternalMFSession()
        {
            super("Internal", "SLANGTool", null, false, null, null);
        }

        @Override
        public boolean isFromSlangTool()
        {
            return true;
        }
    }

    /**
     * Shown when Ctrl+C arrives during a blocking session request.
     */
    protected void showInterruptMessageForSyncCommand() {
        println("");
        println("");
        println("Use Ctrl+K to interrupt command execution.\nUse Ctrl+C to " +
                "terminate the SLANG application. All client operations will terminate on application exit.");
        println("");
    }

    /**
     * Shown when Ctrl+C arrives while run waits for a background command.
     */
    protected void showInterruptMessageForASyncCommand() {
        println("");
        println("");
        println("Use Ctrl+K to send the current, blocking operation to background.\nUse Ctrl+C to " +
                "terminate the SLANG application. All client operations will terminate on application exit.");
        println("");
    }

    protected Pair<Prototype, ImmutableEventDatagram> getPrototype(String eventId) throws DatagramFactoryException
    {
        return context.getClientDatagramPrototypeFactory().getPrototype(eventId);
    }

    public abstract void setConsoleCCSID(Charset charset) throws UnsupportedEncodingException;

    /**
     * Tracks three states: reading input, running a blocking session request, and waiting for a
     * background command. Each flag is checked without the lock and re-checked under it. Writers
     * clear the flags under the same lock, so the action runs only if the state still holds.
     */
    class CommandInterrupter {
        private volatile boolean readingCommand = false;
        private volatile GenericSLSession currentCommandSession;
        private volatile boolean waitingForInterrupt = false;
        private volatile String currentCommand;
        private volatile long currentCommandStartTime;
        private final ReentrantLock currentCommandLock = new ReentrantLock();

        /**
         * Called from the signal handler and from both key-polling loops. It may print the
         * background hint, exit while input is being read, or print the blocking-request hint. The
         * exit branch returns so the later checks do not run.
         */
        protected void handleCtrlC() {
            if(waitingForInterrupt) {
                currentCommandLock.lock();
                try {
                    if(waitingForInterrupt) {
                        showInterruptMessageForASyncCommand();
                    }
                } finally {
                    currentCommandLock.unlock();
                }
            }

            if(readingCommand) {
                currentCommandLock.lock();
                try {
                    if(readingCommand) {
                        exit();
                        return;
                    }
                } finally {
                    currentCommandLock.unlock();
                }
            }

            if(currentCommandSession != null) {
                currentCommandLock.lock();
                try {
                    if(currentCommandSession != null) {
                        showInterruptMessageForSyncCommand();
                    }
                } finally {
                    currentCommandLock.unlock();
                }
            }
        }

        /**
         * Triggered by Ctrl+K in the interrupt reader; an error from the session is printed rather
         * than propagated.
         */
        public void interruptCommand()
        {
            if(currentCommandSession != null) {
                currentCommandLock.lock();
                try {
                    if(currentCommandSession != null) {
                        currentCommandSession.interruptCommand(currentCommand);
                    }
                } catch(Throwable exception) {
                    printError(formatException(exception));
                } finally {
                    currentCommandLock.unlock();
                }
            }
        }
    }

    /**
     * Background key poller used only during blocking session requests. startReader wakes it
     * through the exchanger and waits on readingLatch until it is polling. stopReader clears
     * isReading, interrupts the console and waits on stoppedLatch. The 100 ms timeouts let both
     * sides notice when isRunning turns false.
     */
    class InterruptReader extends SingleTaskWorker
    {
        private CountUpDownLatch stoppedLatch;
        private CountUpDownLatch readingLatch;
        private boolean isReading = false;
        private final Exchanger<Integer> startExchanger = new Exchanger<>();

        protected InterruptReader() {
            super("FSYS:InterruptReader:SLANGTool", "Reads for interrupt user command in background.");

            // readingLatch starts at 1 so startReader blocks until the loop counts it down;
            // stoppedLatch starts at 0 so a stop before any start does not wait.
            readingLatch = new CountUpDownLatch();
            readingLatch.setCount(1);
            stoppedLatch = new CountUpDownLatch();
            stoppedLatch.setCount(0);
        }

        protected void doExecute() throws FabricException, InterruptedException
        {
            while(isRunning) {
                try {
                    // A timeout here means no request is pending, so the outer loop re-checks
                    // isRunning and waits again.
                    startExchanger.exchange(1, 100, TimeUnit.MILLISECONDS);

                    // stoppedLatch is armed before isReading turns true, so stopReader always has
                    // a latch to wait for.
                    stoppedLatch.setCount(1);
                    isReading = true;
                    readingLatch.countDown();

                    try {
                        while(isReading && isRunning) {
                            Keys key = console.waitForCtrlKC(10);
                            if(key == Keys.CTRL_K) {
                                commandInterrupter.interruptCommand();
                            } else if (key == Keys.CTRL_C) {
                                commandInterrupter.handleCtrlC();
                            }
                        }
                    } finally {
                        // Resets both the flag and readingLatch so the next startReader waits for
                        // a fresh start.
                        isReading = false;
                        readingLatch.setCount(1);
                        stoppedLatch.countDown();
                    }
                } catch(TimeoutException ignore) {
                }
            }
        }

        /**
         * Synchronized with stopReader so that starts and stops do not interleave. The first loop
         * hands over the start token and the second waits until the reader reports that it is
         * polling.
         */
        void startReader()
        {
            synchronized (this) {
                if (!isReading) {
                    try {
                        while (!isReading && isRunning) {
                            try {
                                startExchanger.exchange(0, 100, TimeUnit.MILLISECONDS);
                                break;
                            } catch (TimeoutException ignore) {
                            }
                        }

                        while (!isReading && isRunning) {
                            if (readingLatch.await(100)) {
                                break;
                            }
                        }
                    } catch (InterruptedException exception) {
                        exception.printStackTrace();
                    }
                }
            }
        }

        /**
         * Does nothing if the reader is not polling. Otherwise the console interrupt breaks its
         * current key wait, and the latch wait returns once the reader has left its loop.
         */
        void stopReader()
        {
            synchronized (this) {
                if(isReading) {
                    isReading = false;
                    console.interrupt();

                    try {
                        while (isRunning) {
                            if (stoppedLatch.await(100)) {
                                break;
                            }
                        }
                    } catch (InterruptedException exception) {
                        exception.printStackTrace();
                    }
                }
            }
        }
    }
}
