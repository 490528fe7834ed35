/*
 * Runs a command-line console for a semantic-language session, either interactively or from a
 * scripted command source. main loads the console configuration, and parseArgs fills static fields
 * with the launch mode, logging, credentials, console flags and script source. main then prints
 * help or version, or builds a tool instance and runs it. The constructor reads those static
 * fields to choose a console, so argument parsing must finish before construction. Most instance
 * members pass through to the base class or to the ConsoleConfiguration singleton. The rest manage
 * named event consumers, which are validated against a prototype event and then attached to the
 * connection with a listener that runs their actions.
 */
package com.alvitra.tools.slang;

import com.alvitra.Trace;
import com.alvitra.cli.ClientContext;
import com.alvitra.cli.tlp.FabricConnection;
import com.alvitra.lib.utils.JVM;
import com.alvitra.lib.utils.Pair;
import com.alvitra.repository.types.Prototype;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.excp.FabricEventException;
import com.alvitra.sdo.operation.Operation;
import com.alvitra.sdo.operation.SLCallable;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sdo.sdrpath.ReferencePathManager;
import com.alvitra.sef.EventAsyncConsumer;
import com.alvitra.sef.FabricEventListener;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.container.ContainerLogger;
import com.alvitra.sef.discovery.DiscoveryLink;
import com.alvitra.sef.dispatcher.AbstractSLANGTool;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.trace.TraceConfigurator;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.slang.SLSessionException;
import com.alvitra.tools.console.Console;
import com.alvitra.tools.console.ConsoleConfiguration;
import com.alvitra.tools.console.JavaDebugConsole;
import com.alvitra.tools.console.JavaReleaseConsole;
import com.alvitra.tools.console.NativeConsole;
import com.alvitra.tools.console.autocompletion.AutoCompletionConsole;
import com.alvitra.tools.console.terminal.DllLoaderException;
import com.alvitra.tools.console.terminal.LinuxTerminal;
import com.alvitra.tools.console.terminal.ReadInterruptedException;
import com.alvitra.tools.console.terminal.SttySettings;
import com.alvitra.tools.console.terminal.Terminal;
import com.alvitra.tools.console.terminal.WindowsNativeLibrary;
import com.alvitra.tools.console.terminal.WindowsTerminal;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Tool state is split in two. Launch and console options are static and are fixed by parseArgs.
 * Connection fields such as url, userName, connection and context are read and written here but
 * not declared here.
 */
public class SLANGTool extends AbstractSLANGTool implements SLCallable {

    /**
     * Stays null until parseArgs sets it. A mode set by an earlier option is what makes
     * checkLaunchMode reject -help or -version.
     */
    private static LaunchMode launchMode;

    /**
     * HELP and VERSION only print and return. RUN starts an interactive console with periodic
     * configuration saving. FROM_SOURCE runs commands from -file or -commands with saving turned
     * off.
     */
    private static enum LaunchMode {
        HELP, VERSION, RUN, FROM_SOURCE
    }

    /**
     * Set by the first -log option, so that a second -log is rejected.
     */
    private static boolean isLogEnabled = false;

    /**
     * When true, createConsole skips the native terminal set-up and goes straight to a Java
     * console. -file and -commands also set it.
     */
    private static boolean javaConsole = false;
    private static boolean cygwin = false;
    /**
     * In -cygwin mode this value and tty are both required. On other non-Windows systems each one
     * only overrides the stty setting when it is given.
     */
    private static String shellPath; // sh command
    private static String tty;

    /**
     * Set by at most one of -file or -commands, because a second source is rejected. When it is
     * non-null it takes priority in createConsole, and both exit paths close it.
     */
    private static InputStream sourceInputStream = null;
    /**
     * Checked by onCommandFail, and only matters in FROM_SOURCE mode.
     */
    private static boolean nointonfail = false;

    /**
     * Kept only in this instance, unlike the reply timeout, which is stored in
     * ConsoleConfiguration. It stays 0 until setSessionTimeout is called.
     */
    private long sessionTimeout = 0;
    /**
     * Null until setDiscoveryLinks is called. getDiscoveryLinks treats null as an empty list.
     */
    private List<DiscoveryLink> discoveryLinks;

    /**
     * Any exception thrown while starting or running is logged and printed as one "ERROR:" line
     * instead of escaping. Parsing errors never get here, because exit ends the process directly.
     */
    public static void main (String[] args) throws Exception {
        try {
            // Saving is turned off right after loading, so the help, version and parse-failure
            // paths never write the configuration back. Only RUN turns it back on.
            ConsoleConfiguration.initializeFromFile();
            ConsoleConfiguration.instance().setSaveToFile(false);

            // May end the process through exit(String), with status 1, before any mode is
            // dispatched.
            parseArgs(args);
            switch (launchMode) {
                case HELP:
                    printUsage();
                    break;
                case VERSION:
                    showVersion();
                    break;
                case RUN:
                    // Only interactive runs persist settings. They are saved at start and then
                    // every 10 seconds by the executor below, whose first run is 10 seconds after
                    // scheduling.
                    ConsoleConfiguration.instance().setSaveToFile(true);
                    ConsoleConfiguration.instance().initializeParameters();
                    // periodically save the console configuration to file
                    Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(() -> ConsoleConfiguration.instance().saveToFile(), 10, 10, TimeUnit.SECONDS);
                    // The scheduled executor uses a non-daemon thread from the default factory, so
                    // the JVM does not stop just because run returns.
                    new SLANGTool().run();
                    break;
                case FROM_SOURCE:
                    // The script mode leaves saving off, so settings changed by a script are not
                    // written back by the periodic task.
                    ConsoleConfiguration.instance().setSaveToFile(false);
                    ConsoleConfiguration.instance().initializeParameters();
                    new SLANGTool().run();
                    break;
            }
        }
        catch (Exception e) {
            // Logs the full exception through Trace first, then prints the condensed text from
            // formatException to stderr.
            Trace.logException(SLANGTool.class, e, true);
            System.err.println("ERROR: " + formatException(e));
        }
    }

    /**
     * Options are compared in lower case, so "-URL" and "-url" are the same option. -help and
     * -version stop the scan, so later arguments are never checked. For example, "-help -bogus"
     * prints help without an error. An option that takes a value advances i past it, so the value
     * is never read as an option.
     */
    static void parseArgs(String[] args) throws Exception {
        for (int i = 0; i < args.length; i++) {
            // The lowered copy is used only for matching. Values are read from args[i] with their
            // case unchanged, as in url = args[i].
            String arg = args[i].toLowerCase();
            if (arg.equals("-h") || arg.equals("-help")) {
                // Rejects help or version after another mode is set. For example, "-file a.txt
                // -help" fails here because -file has already set FROM_SOURCE.
                checkLaunchMode();
                launchMode = LaunchMode.HELP;
                break;
            }
            else if (arg.equals("-version")) {
                checkLaunchMode();
                launchMode = LaunchMode.VERSION;
                break;
            }
            else if (arg.equals("-log")) {
                if (isLogEnabled) {
                    exit("several '-log' parameters specified.");
                }

                TraceConfigurator instance = TraceConfigurator.getInstance();

                final String logName;
                // The log file name is optional. The next argument is used as the name only if it
                // does not start with '-'. So "-log -url x" logs to slang.log and leaves "-url" to
                // the next pass of the loop.
                if (i + 1 < args.length && !args[i + 1].startsWith("-")) {
                    i++;
                    logName = args[i];
                } else {
                    logName = "slang.log";
                }
                // Installs the file logger, initializes tracing, enables the filter string as
                // given, and then points every Trace category ("*") at the configured logger.
                instance.enableLog(new ContainerLogger(logName, "slang.log", false));
                TraceConfigurator.getInstance().init(false);
                TraceConfigurator.getInstance().enable("(*) debug");
                Trace.setLogger("*", TraceConfigurator.getInstance().getLogger());

                isLogEnabled = true;
            }

            else if (arg.equals("-url")) {
                // Duplicate options are rejected for every option that has a value, except
                // -delimiter. The value check comes after i++, so an option given last with no
                // value is reported as missing.
                if (url != null) {
                    exit("several '-url' parameters specified.");
                }
                i++;
                if (i >= args.length) {
                    exit("value of '-url' parameter missed.");
                }
                url = args[i];
            }
            else if (arg.equals("-u")) {
                if (userName != null) {
                    exit("several '-u' parameters specified.");
                }
                // -u and -key exclude each other, and so do -p and -key. The check is made in both
                // branches, so the rejection holds whichever option comes first.
                if (securityToken != null) {
                    exit("parameters '-u' and '-key' cannot be specified simultaneously.");
                }
                i++;
                if (i >= args.length) {
                    exit("value of '-u' parameter missed.");
                }
                userName = args[i];
            }
            else if (arg.equals("-p")) {
                if (password != null) {
                    exit("several '-p' parameters specified.");
                }
                if (securityToken != null) {
                    exit("parameters '-p' and '-key' cannot be specified simultaneously.");
                }
                i++;
                if (i >= args.length) {
                    exit("value of '-p' parameter missed.");
                }
                password = args[i];
            }
            else if (arg.equals("-key")) {
                if (securityToken != null) {
                    exit("several '-key' parameters specified.");
                }
                if (userName != null) {
                    exit("parameters '-u' and '-key' cannot be specified simultaneously.");
                }
                if (password != null) {
                    exit("parameters '-p' and '-key' cannot be specified simultaneously.");
                }
                i++;
                if (i >= args.length) {
                    exit("value of '-key' parameter missed.");
                }
                securityToken = args[i];
            }
            else if (arg.equals("-timeout")) {
                // timeout is compared with null, so it holds a boxed value that is still unset
                // when this check runs.
                if (timeout != null) {
                    exit("several '-timeout' parameters specified.");
                }
                i++;
                if (i >= args.length) {
                    exit("value of '-timeout' parameter missed.");
                }
                // exit never returns, so the range check below only sees a value that parsed. For
                // example, "-timeout 0" and "-timeout -5" are both rejected there, and "-timeout
                // ten" is rejected here.
                try {
                    timeout = Long.parseLong(args[i]);
                } catch (NumberFormatException e) {
                    exit("value of '-timeout' parameter has wrong format.");
                }

                if (timeout <= 0) {
                    exit("value of '-timeout' parameter must be positive.");
                }
            }
            else if (arg.equals("-r") || arg.equals("-reliable")) {
                isReliable = true;
            }
            else if (arg.equals("-s") || arg.equals("-ssl")) {
                isSSL = true;
            }
            else if (arg.equals("-d") || arg.equals("-diag") || arg.equals("-diagnostic")) {
                // -d and -a both write sessionType, so whichever comes last wins. "-d -a" gives an
                // ACTIVATOR session.
                sessionType = SessionType.DIAGNOSTIC;
            }
            else if (arg.equals("-a") || arg.equals("-activator")) {
                sessionType = SessionType.ACTIVATOR;
            }
            else if (arg.equals("-noprompt")) {
                noPrompt = true;
            }
            else if (arg.equals("-no-version") ||
                    arg.equalsIgnoreCase("-noversion")) {
                noVersion = true;
            }
            else if (arg.equals("-java-console")) {
                javaConsole = true;
            }
            else if (arg.equals("-nocolor")) {
                // Takes effect at once on the configuration singleton instead of through a static
                // flag. In RUN mode the setting is later saved to the file.
                ConsoleConfiguration.instance().setMonochrome(true);
            }
            else if (arg.equalsIgnoreCase("-cygwin")) {
                cygwin = true;
            }
            else if (arg.equals("-shellpath")) {
                if (shellPath != null) {
                    exit("several '-shellpath' parameters specified.");
                }
                i++;
                if (i >= args.length) {
                    exit("value of '-shellpath' parameter missed.");
                }
                shellPath = args[i];
            }
            else if (arg.equals("-tty")) {
                if (tty != null) {
                    exit("several '-tty' parameters specified.");
                }
                i++;
                if (i >= args.length) {
                    exit("value of '-tty' parameter missed.");
                }
                tty = args[i];
            }
            else if (arg.equals("-delimiter")) {
                // -delimiter can be given more than once, and the last value wins. The value is
                // trimmed, so an empty or blank value such as "  " becomes a newline.
                i++;
                if (i >= args.length) {
                    exit("value of '-delimiter' parameter is missing.");
                }
                String delimiter = args[i].trim();
                if (delimiter.length() == 0) {
                    delimiter = "\n";
                }
                ConsoleConfiguration.instance().setDelimiter(delimiter);
            }
            else if (arg.equals("-file")) {
                i++;
                if (i >= args.length) {
                    exit("value of '-file' parameter is missing.");
                }
                // The mode and the Java console flag are set before the duplicate-source check. A
                // second -file or -commands therefore still fails here with an error.
                javaConsole = true;
                launchMode = LaunchMode.FROM_SOURCE;
                if (sourceInputStream != null) {
                    exit("file or commands already specified.");
                }
                String filename = args[i];
                if (!new File(filename).exists()) {
                    exit("file '" + filename + "' does not exist.");
                }
                // The stream opened here stays open for the whole run. closeSourceInputStream
                // closes it on exit, whether exit comes from a parse error or from the tool.
                sourceInputStream = new FileInputStream(filename);
            }
            else if (arg.equals("-commands")) {
                i++;
                if (i >= args.length) {
                    exit("value of '-commands' parameter is missing.");
                }
                javaConsole = true;
                launchMode = LaunchMode.FROM_SOURCE;
                if (sourceInputStream != null) {
                    exit("file or commands already specified.");
                }

                // The command string is decoded for escapes first, then encoded with the platform
                // default charset into an in-memory stream. For example, "a\nb" becomes two lines.
                sourceInputStream = new ByteArrayInputStream(replaceNewLines(args[i]).getBytes());
            }
            else if (arg.equals("-nointonfail")) {
                nointonfail = true;
            }
            else {
                // Any option not matched above is rejected, including launcher-only options that
                // appear in the usage text. The message shows the lower-cased form.
                exit("invalid parameter '" + arg + "'.");
            }
        }

        // -p requires -u
        if (userName == null && password != null) {
            exit("parameter '-p' cannot be specified without '-u'.");
        }
        // With none of -help, -version, -file or -commands given, the tool defaults to an
        // interactive run. Credentials without -url are accepted here.
        if (launchMode == null) {
            launchMode = LaunchMode.RUN;
        }
    }

    // Turns the escape sequences \\, \r and \n into their characters
    private static String replaceNewLines(String commands) {
        // A backslash followed by any other character is kept as both characters, so "\t" stays as
        // a backslash and a t. A backslash at the very end is copied alone, because the look-ahead
        // needs j + 1 < length. For example, "x\\n" gives x, a backslash and n, not a newline.
        StringBuilder builder = new StringBuilder();

        for (int j = 0; j < commands.length(); j++) {
            char c = commands.charAt(j);

            if (c == '\\' && j + 1 < commands.length()) {
                j++;
                c = commands.charAt(j);
                if (c == '\\') {
                    builder.append("\\");
                } else if (c == 'r') {
                    builder.append("\r");
                } else if (c == 'n') {
                    builder.append("\n");
                } else {
                    builder.append("\\").append(c);
                }
            } else builder.append(c);
        }

        return builder.toString();
    }

    /**
     * Fails whenever any launch mode has already been set, whether it came from -help, -version,
     * -file or -commands.
     */
    static void checkLaunchMode() {
        if (launchMode != null) {
            exit("only one of parameters '-help' or '-version' must be specified.");
        }
    }

    /**
     * Writes the whole usage text to stdout. Several listed options are described as supported
     * only through a platform-specific launcher, and parseArgs has no branch for them.
     */
    static void printUsage() {
        System.out.println("\n    TruFabric Semantic Language Tool\n");
        System.out.println("    " + Version.getVersionString() + " (Fabric Runtime "
                + com.alvitra.Version.getVersion()
                + ")\n    Copyright (c) 2015-2025 Example Software Corp\n");
        System.out.println("    Usage: slang [ -version ]\n" +
                "\n" +
                "                 [ -dir <working_directory> ]\n" +
                "                 [ -java-cfg <jvm_options_filename> ]\n" +
                "                 [ -java-args \"<jvm_options>\" ]\n" +
                "                 [ -java-home <java_home_directory> ]\n" +
                "                 [ -url <url> ]\n" +
                "                 [ -u <user_name> ]\n" +
                "                 [ -p <user_password> ]\n" +
                "                 [ -key <security_token> ]\n" +
                "                 [ -timeout <timeout> ]\n" +
                "                 [ -r | -reliable ]\n" +
                "                 [ -s | -ssl ]\n" +
                "                 [ -d | -diag | -diagnostic ]\n" +
                "                 [ -a | -activator ]\n" +
                "                 [ -noprompt ]\n" +
                "                 [ -noversion ]\n" +
                "                 [ -delimiter <delimiter> ]\n" +
                "                 [ -file <file_path> ]\n" +
                "                 [ -commands <list_of_commands> ]\n" +
                "                 [ -nointonfail ]\n" +
                "                 [ -java-console ]\n" +
                "                 [ -nocolor ]\n" +
                "                 [ -cygwin ]\n" +
                "                 [ -shellpath <path>]\n" +
                "                 [ -tty ]\n" +
                "                 [ -debug ]\n" +
                "                 [ -h | -help ]\n" +
                "");
        System.out.println("    -version       Displays version information.\n");
        System.out.println("    -dir           Working directory of the tool.\n" +
                "                   Default is the current directory. Values containing spaces must be quoted.\n" +
                "                   This parameter is only supported when used with a platform-specific launcher.\n");
        System.out.println("    -java-cfg      Path to the file containing JVM options.\n" +
                "                   Default is slang.conf. Values containing spaces must be quoted.\n" +
                "                   This parameter is only supported when used with a platform-specific launcher.\n");
        System.out.println("    -java-args     List of JVM options (e.g. \"-Xmx256m\"). Options must be quoted.\n" +
                "                   This parameter is only supported when used with a platform-specific launcher.\n");
        System.out.println("    -java-home     Path to Java Home directory (e.g. \"C:/Program Files/Java/jre8\").\n" +
                "                   If this parameter is not specified, $STROOT/platform/jre is checked at first.\n" +
                "                   If it is absent then a standard Java installation will be searched.\n" +
                "                   $JAVA_HOME is used first and then the registry is used on the Windows platform.\n" +
                "                   This parameter is only supported when used with a platform-specific launcher.\n" +
                "                   Values containing spaces must be quoted.\n");
        System.out.println("    -log           Allows the tool to write trace messages to a specified log file.\n" +
                "                   Default is slang.log. Values containing spaces must be quoted.\n");
        System.out.println("    -url           URL used for connecting to Fabric node on startup.\n");
        System.out.println("    -u             User name used for connecting to Fabric node on startup.\n" +
                "                   This parameter will be used only if -url parameter is specified.\n");
        System.out.println("    -p             User password used for connecting to Fabric node on startup.\n" +
                "                   This parameter will be used only if -url parameter is specified.\n");
        System.out.println("    -key           Security token for connecting to Fabric node on startup.\n" +
                "                   This parameter will be used only if -url parameter is specified.\n" +
                "                   Parameters -key and -u/-p are mutually exclusive.\n");
        System.out.println("    -timeout       Time (in seconds) of waiting for connection establishment.\n" +
                "                   Default is 10 seconds. This parameter is used only if -url option is specified.\n");
        System.out.println("    -reliable      Allows to restore session after connection break.\n" +
                "    -r             This option is used only if -url option is specified.\n" +
                "                   This option is not applicable to Diagnostic or Activator session.\n");
        System.out.println("    -ssl           Allows to establish SSL connection.\n" +
                "    -s\n");
        System.out.println("    -diag          Creates a diagnostic session to the Fabric at start-up.\n" +
                "    -diagnostic    This option is used only only if -url parameter is specified.\n");
        System.out.println("    -noprompt      Disables a printing of the prompts.\n");
        System.out.println("    -noversion     Disables a printing of the version information.\n");
        System.out.println("    -delimiter     Specifies a line delimiter. Empty delimiter means a new line.\n" +
                "                   In Linux the value should be quoted in several cases (e.g. -delimiter '#').\n");
        System.out.println("    -file          Path to the file containing a list of commands to be executed.\n" +
                "                   Values containing spaces must be quoted.\n" +
                "                   Execution will be interrupted on a first failed command (if '-nointonfail' option not specified).\n");
        System.out.println("    -commands      List of commands to be executed.\n" +
                "                   Commands should be delimited by the specified delimiter (default is a new line).\n" +
                "                   Execution will be interrupted on a first failed command (if '-nointonfail' option not specified).\n");
        System.out.println("    -nointonfail   Allows to not interrupt execution of the command list if any command failed.\n" +
                "                   This parameter should be used with -file or -commands options.\n");
        System.out.println("    -java-console  Uses a standard Java console.\n");
        System.out.println("    -nocolor       Uses a monochrome console.\n");
        System.out.println("    -cygwin        Works in Cygwin mode (uses a specific version of a console).\n");
        System.out.println("    -shellpath     Path to sh.exe for Cygwin mode. Values containing spaces must be quoted.\n");
        System.out.println("    -tty           Parameter tty for Cygwin mode.\n");
        System.out.println("    -debug         Prints launcher debug information to a debug.log file.\n");
        System.out.println("    -h             Displays help information.\n" +
                "    -help");
    }

    /**
     * Writes the error to stderr and the usage to stdout, releases any script stream, and ends the
     * JVM with status 1. Callers may treat it as never returning.
     */
    static void exit(String message) {
        System.err.println("\nParsing error: " + message);
        printUsage();
        closeSourceInputStream();
        System.exit(1);
    }

    /**
     * Close failures are ignored. The field keeps its reference afterwards, so a later call closes
     * the same stream again.
     */
    static void closeSourceInputStream() {
        if (sourceInputStream != null) {
            try {
                sourceInputStream.close();
            } catch (IOException e) {
                // Do nothing...
            }
        }
    }

    /**
     * The provider is created before the console so that it can be added as a completer.
     * createConsole reads the static options, so parseArgs must have run first.
     */
    SLANGTool () throws IOException {
        slangProvider = new SLANGToolDSLProvider(this);

        console = createConsole();
        // getPrompt returns an empty string under -noprompt. setNoPrompt then tells the console
        // the same thing.
        console.setPrompt(getPrompt());
        console.setNoPrompt(noPrompt);
        // Only auto-completing consoles get the language provider. Other consoles work without
        // completion.
        if (console instanceof AutoCompletionConsole) {
            ((AutoCompletionConsole) console).addCompleter(slangProvider);
        }
    }

    protected ClientContext getContext() {
        return context;
    }

    protected FabricConnection getConnection() {
        return connection;
    }

    /**
     * Reads the node name straight from the connection, so a connection must be open.
     */
    protected String getNodeName() {
        return connection.nodeName;
    }

    @Override
    protected boolean isAnonymous() {
        return super.isAnonymous();
    }

    /**
     * Returns a new list holding only the links whose node name equals the argument exactly.
     * Changing the result does not affect the stored list.
     */
    List<DiscoveryLink> getDiscoveryLinks(String nodeName) {
        List<DiscoveryLink> result = new ArrayList<>();
        if (discoveryLinks != null) {
            result.addAll(discoveryLinks.stream()
                    .filter(link -> link.getNodeName().equals(nodeName))
                    .collect(Collectors.toList()));
        }
        return result;
    }

    void setDiscoveryLinks(List<DiscoveryLink> discoveryLinks) {
        this.discoveryLinks = discoveryLinks;
    }

    /**
     * Closes the script stream before the base exit so that a file opened by -file is released.
     */
    @Override
    protected void exit() {
        closeSourceInputStream();
        super.exit();
    }

    @Override
    protected ConnectResult connect(String url, String userName, String password, long timeout,
                                    boolean reliable, Boolean ssl, SessionType sessionType) {
        return super.connect(url, userName, password, timeout, reliable, ssl, sessionType);
    }

    @Override
    protected void reconnect(long timeout, boolean reliable, Boolean ssl, SessionType sessionType) {
        super.reconnect(timeout, reliable, ssl, sessionType);
    }

    @Override
    protected void disconnect() {
        super.disconnect();
    }

    /**
     * Returns the connected flag held by the base class, which isDuplicateOperation also uses for
     * the ddx operations.
     */
    protected boolean isConnected() {
        return isConnected;
    }

    @Override
    protected boolean isSpecial() {
        return super.isSpecial();
    }

    protected String getURL() {
        return url;
    }

    @Override
    protected String getUserName() {
        return super.getUserName();
    }

    @Override
    protected void addURL(String url) throws Exception {
        super.addURL(url);
    }

    @Override
    protected void removeURL(String url) {
        super.removeURL(url);
    }

    @Override
    protected void setReconnectAttempts(int reconnectAttempts) {
        super.setReconnectAttempts(reconnectAttempts);
    }

    @Override
    protected void setReconnectInterval(long reconnectInterval) throws Exception {
        super.setReconnectInterval(reconnectInterval);
    }

    @Override
    protected SLResponse invokeSessionRequest(String request) throws SLSessionException {
        return super.invokeSessionRequest(request);
    }

    @Override
    protected SLResponse invokeSessionRequest(SLStatement request) throws SLSessionException {
        return super.invokeSessionRequest(request);
    }

    public SLResponse invokeConsoleCommand(String command) {
        return console.invokeConsoleCommand(command);
    }

    protected int getMaxColumnWidth() {
        return rowSetPrinter.getMaxColumnWidth();
    }

    protected void setMaxColumnWidth(int width) {
        rowSetPrinter.setMaxColumnWidth(width);
    }

    /**
     * The statistics-time switch is stored in the configuration singleton, so it is saved with the
     * other settings in RUN mode. The column and header settings stay only in rowSetPrinter.
     */
    protected void setStatsTimeOn(boolean statsTimeOn) {
        ConsoleConfiguration.instance().setStatsTimeOn(statsTimeOn);
    }

    protected void setNoHeader(boolean noHeader) {
        rowSetPrinter.setSuppressHeader(noHeader);
    }

    protected boolean getNoHeader() {
        return rowSetPrinter.isSuppressHeader();
    }

    /**
     * Read and written through ConsoleConfiguration, so in RUN mode the value outlives the process
     * through the periodic save.
     */
    @Override
    protected long getReplyTimeout() {
        return ConsoleConfiguration.instance().getReplyTimeout();
    }

    @Override
    protected void setReplyTimeout(long replyTimeout) {
        ConsoleConfiguration.instance().setReplyTimeout(replyTimeout);
    }

    protected void setSessionTimeout(long sessionTimeout) {
        this.sessionTimeout = sessionTimeout;
    }

    @Override
    protected long getSessionTimeout() {
        return sessionTimeout;
    }

    @Override
    protected boolean isBasicPrompt() {
        return ConsoleConfiguration.instance().isBasicPrompt();
    }

    /**
     * Re-applies the prompt from the last prompt response right after switching, so the new prompt
     * style shows without waiting for another response.
     */
    @Override
    protected void setBasicPrompt(boolean basicPrompt) {
        ConsoleConfiguration.instance().setBasicPrompt(basicPrompt);
        setPrompt(promptSLResponse);
    }

    /**
     * Every discovery setting here is read from or written to the configuration singleton rather
     * than to this instance.
     */
    @Override
    public boolean isDiscoveryMulticastEnabled() {
        return ConsoleConfiguration.instance().isDiscoveryMulticastEnabled();
    }

    @Override
    public void setDiscoveryFabricDirectory(String discoveryFabricDirectory) {
        ConsoleConfiguration.instance().setDiscoveryFabricDirectory(discoveryFabricDirectory);
    }

    @Override
    public String getDiscoveryFabricDirectory() {
        return ConsoleConfiguration.instance().getDiscoveryFabricDirectory();
    }

    @Override
    public void setDiscoveryMulticastEnabled(boolean discoveryMulticastEnabled) {
        ConsoleConfiguration.instance().setDiscoveryMulticastEnabled(discoveryMulticastEnabled);
    }

    @Override
    public String getDiscoveryMulticastAddress() {
        return ConsoleConfiguration.instance().getDiscoveryMulticastAddress();
    }

    @Override
    public void setDiscoveryMulticastAddress(String discoveryMulticastAddress) {
        ConsoleConfiguration.instance().setDiscoveryMulticastAddress(discoveryMulticastAddress);
    }

    @Override
    public long getDiscoveryMulticastWaitingTime() {
        return ConsoleConfiguration.instance().getDiscoveryMulticastWaitingTime();
    }

    @Override
    public void setDiscoveryMulticastWaitingTime(long discoveryMulticastWaitingTime) {
        ConsoleConfiguration.instance().setDiscoveryMulticastWaitingTime(discoveryMulticastWaitingTime);
    }

    @Override
    protected void fillSessionInfo(RowSet result) throws Exception {
        super.fillSessionInfo(result);
    }

    /**
     * Picks a console in fixed priority. A script stream always wins. Next comes a Cygwin
     * terminal, then the Windows native terminal, then a Linux stty terminal. A Java console is
     * the last resort, used when -java-console is set or when every native attempt above fails.
     */
    @Override
    protected Console createConsole() {
        if (sourceInputStream != null) {
            return new SlangConsoleFromFile(sourceInputStream);
        }
        if (!javaConsole) {
            if (cygwin) {
                // Cygwin mode cannot fall back on missing settings and ends the process with
                // status -1. A failed terminal init, in contrast, falls back to the debug console.
                if (shellPath == null || tty == null) {
                    System.out.println("ERROR: Cygwin shell path or tty not specified.");
                    System.exit(-1);
                }
                SttySettings sttySettings = new SttySettings(false);
                sttySettings.setSHCommand(shellPath);
                sttySettings.setTty(tty);
                Terminal terminal = new LinuxTerminal(sttySettings);
                try {
                    terminal.init();
                } catch (Exception e) {
                    System.out.println("Initializing Cygwin native console failed. Cause: " + e.toString());
                    System.out.println("Using java debug console...");
                    return new JavaDebugConsole();
                }
                return new NativeConsole(terminal);
            }

            if (JVM.isWindowsOS()) {
                try {
                    // First tries to load the native library from the packaged jar. If that fails,
                    // it retries from a path relative to the working directory. If both fail, the
                    // outer catch logs the failure and control drops to the Java console below.
                    try {
                        WindowsNativeLibrary.init();
                    }
                    catch (DllLoaderException e) {
                        Trace.logException(this, e, false);
                        Trace.logDebug(this, "Loading WindowsNativeLibrary from jar failed.");
                        WindowsNativeLibrary.init("../tools/WindowsNativeLibrary/Release/x64/WindowsNativeLibrary.dll");
                    }
                    return new NativeConsole(new WindowsTerminal(true));
                }
                catch (DllLoaderException e) {
                    Trace.logDebug(this, "Loading WindowsNativeLibrary failed.");
                }
            }
            else {
                // Unlike Cygwin mode, shellPath and tty are optional here and override the
                // defaults only when given. An init failure is logged, and control falls through.
                SttySettings sttySettings = new SttySettings(true);
                if (shellPath != null) {
                    sttySettings.setSHCommand(shellPath);
                }
                if (tty != null) {
                    sttySettings.setTty(tty);
                }
                Terminal terminal = new LinuxTerminal(sttySettings);
                try {
                    terminal.init();
                    return new NativeConsole(terminal);
                } catch (Exception e) {
                    Trace.logError(this, "Initializing Linux terminal failed.");
                    Trace.logException(this, e, true);
                }
            }
        }
        // System.console() is null when the JVM has no interactive console, for example when input
        // or output is redirected. The debug console is used in that case.
        return System.console() != null ? new JavaReleaseConsole(System.console()) : new JavaDebugConsole();
    }

    protected boolean isNativeConsole() {
        return console instanceof NativeConsole;
    }

    /**
     * Under -noprompt the prompt is always empty, whatever value the base class keeps in prompt.
     */
    @Override
    protected String getPrompt() {
        return !noPrompt ? prompt : "";
    }

    /**
     * Prints the prompt without a newline, straight to the console's own print stream.
     */
    @Override
    protected void showPrompt() {
        if (!noPrompt) {
            console.getPrintStream().print(prompt);
        }
    }

    /**
     * Blanks the prompt before passing it to the base class, so routed prompt updates stay hidden
     * under -noprompt.
     */
    @Override
    protected void doSetPrompt(String prompt, boolean isRouted) {
        super.doSetPrompt(!noPrompt ? prompt : "", isRouted);
    }

    @Override
    protected void println(String line) {
        super.println(line);
    }

    /**
     * Every exception reported through this hook goes to Trace under the tool class, with the same
     * flag main uses.
     */
    @Override
    protected void logException(Throwable exception) {
        Trace.logException(SLANGTool.class, exception, true);
    }

    /**
     * A failed command ends the tool only when running a script without -nointonfail. exit() then
     * closes the script stream. Interactive runs keep going after a failure.
     */
    @Override
    protected void onCommandFail() {
        if (launchMode == LaunchMode.FROM_SOURCE && !nointonfail) {
            exit();
        }
    }

    protected String readPassword(String prompt) throws ReadInterruptedException {
        return console.readPassword(prompt);
    }

    /**
     * Changes only the console's setting. The static noPrompt flag that getPrompt, showPrompt and
     * doSetPrompt read stays the same.
     */
    public void setNoPrompt(boolean noPrompt) {
        console.setNoPrompt(noPrompt);
    }

    /**
     * Every session is reported as native, whatever argument is passed.
     */
    @Override
    public boolean isNativeContext(MFSession session) {
        return true;
    }

    /**
     * The parentheses limit the connection check to the ddx operations. Listing consumers and
     * describing the client always count as duplicates. For example, a disconnected tool returns
     * false for AlterDdxOperation and true for ListConsumersOperation.
     */
    @Override
    protected boolean isDuplicateOperation(Operation operation) {
        return operation instanceof ListConsumersOperation
            || operation instanceof DescribeClientOperation
            || isConnected() && (operation instanceof AlterDdxOperation
            || operation instanceof DescribeDdxOperation);
    }

    /**
     * Holds one action of a consumer definition. The statement text is kept only for toString.
     * validate runs against a prototype event when the consumer is added, and execute runs for
     * each delivered event.
     */
    static abstract class ConsumerAction {
        String statement;

        ConsumerAction(String statement) {
            this.statement = statement;
        }

        void validate(ImmutableEventDatagram event) throws Exception {
        }

        abstract void execute(ImmutableEventDatagram event);

        @Override
        public String toString() {
            return statement;
        }
    }

    /**
     * An inner class, so execute can print through the owning tool instance. The event is ignored,
     * and the same fixed text is printed every time.
     */
    class PrintTextAction extends ConsumerAction {
        String text;

        PrintTextAction(String statement, String text) {
            super(statement);
            this.text = text;
        }

        @Override
        void execute(ImmutableEventDatagram event) {
            SLANGTool.this.println(text);
        }
    }

    /**
     * With no path the whole event is printed as pretty JSON. With a path, only the value at that
     * path is printed.
     */
    class PrintEventAction extends ConsumerAction {
        String sdrPath;

        PrintEventAction(String statement, String sdrPath) {
            super(statement);
            this.sdrPath = sdrPath;
        }

        /**
         * Resolves the path against the prototype event when the consumer is added, so a bad path
         * makes addConsumer fail before the consumer is stored or started.
         */
        @Override
        void validate(ImmutableEventDatagram event) throws Exception {
            if (sdrPath != null) {
                ReferencePathManager manager = SLANGTool.this.getContext().getSDRManagerFactory().createManager();
                manager.getValueAtPath(sdrPath, event);
            }
        }

        @Override
        void execute(ImmutableEventDatagram event) {
            // Catching Throwable here keeps one failed action from stopping the other actions in
            // the listener's forEach. The error is printed instead.
            try {
                if (sdrPath == null) {
                    SLANGTool.this.println(SLANGTool.this.context.getJSONSerializer().withPrettyPrint(true).serialize(event));
                } else {
                    // A new path manager is created for each event, as validate also does.
                    ReferencePathManager manager = SLANGTool.this.getContext().getSDRManagerFactory().createManager();
                    SLANGTool.this.println(String.valueOf(manager.getValueAtPath(sdrPath, event)));
                }
            } catch (Throwable e) {
                SLANGTool.this.printError(SLANGTool.formatException(e));
            }
        }
    }

    /**
     * A consumer definition kept on the console side. isStarted tracks only what this tool has
     * started or stopped. The same actions list is passed to the listener when the consumer
     * starts.
     */
    static class ConsoleConsumer {
        String name;
        boolean async;
        String eventId;
        String eventSelector;
        EventScope eventScope;
        List<ConsumerAction> actions;
        boolean isStarted = false;

        ConsoleConsumer(String name, boolean async, String eventId, String eventSelector,
                        EventScope eventScope, List<ConsumerAction> actions, boolean isStarted) {
            this.name = name;
            this.async = async;
            this.eventId = eventId;
            this.eventSelector = eventSelector;
            this.eventScope = eventScope;
            this.actions = actions;
            this.isStarted = isStarted;
        }
    }

    /**
     * Keyed by consumer name and accessed only inside synchronized methods. Adding a consumer with
     * a name that already exists replaces the earlier entry in the map.
     */
    protected Map<String, ConsoleConsumer> consumers = new HashMap<>();

    /**
     * Checks run before anything is stored: a connection must exist, the event prototype is
     * imported if it is not cached, and every action is validated against the prototype's event. A
     * failure in any of these leaves the map unchanged. A consumer that is stored but not started
     * can be started later with startConsumer.
     */
    synchronized void addConsumer(String name, boolean async, String eventId, String selector,
                               EventScope scope, List<ConsumerAction> actions, boolean start) throws Exception {
        if (connection == null) {
            throw new FabricException("SLANG tool is not connected to sysplex.");
        }
        if (!context.getDatagramPrototypeCache().existsEventId(eventId)) {
            connection.importEventPrototype(eventId);
        }
        Pair<Prototype, ImmutableEventDatagram> event = getPrototype(eventId);
        for (ConsumerAction action : actions) {
            action.validate(event.second);
        }

        ConsoleConsumer consumer = new ConsoleConsumer(name, async, eventId, selector, scope, actions, start);
        consumers.put(name, consumer);
        if (start) {
            doStartConsumer(consumer);
        }
    }

    /**
     * The entry is removed before the connection drops the consumer. If dropConsumer throws, the
     * name is already gone from the map. dropConsumer is called even for consumers that were never
     * started.
     */
    synchronized void removeConsumer(String name) throws Exception {
        if (consumers.remove(name) != null) {
            connection.dropConsumer(name);
        }
        else {
            throw new FabricException ("Consumer not found.");
        }
    }

    /**
     * Returns the definition or throws "Consumer not found."; it never returns null.
     */
    synchronized ConsoleConsumer getConsumer(String name) throws Exception {
        ConsoleConsumer result = doGetConsumer(name);
        if (result == null) {
            throw new FabricException ("Consumer not found.");
        }
        return result;
    }

    /**
     * Returns a snapshot copy, so callers can iterate over it while consumers are added or
     * removed.
     */
    synchronized List<ConsoleConsumer> getConsumers() {
        return new ArrayList<ConsoleConsumer>(consumers.values());
    }

    /**
     * Fails for an unknown name or for a consumer that is already running. It returns the async
     * flag so the caller can decide how to report the start.
     */
    synchronized boolean startConsumer(String name) throws Exception {
        ConsoleConsumer cc = doGetConsumer(name);
        if (cc.isStarted) {
            throw new FabricException ("Consumer already started.");
        }

        doStartConsumer(cc);
        return cc.async;
    }

    /**
     * The listener gets the same actions list as the definition. isStarted is set only after
     * start() returns, so a failed start leaves the consumer marked as stopped. The interrupt
     * message is shown only for consumers not flagged async.
     */
    synchronized void doStartConsumer(ConsoleConsumer cc) throws Exception {
        EventAsyncConsumer consumer = connection.createEventAsyncConsumer(cc.name,
                new ConsumerListener(cc.actions), cc.eventId, cc.eventSelector, cc.eventScope, true);
        consumer.start();

        cc.isStarted = true;

        if (!cc.async) {
            showInterruptMessageForASyncCommand();
        }
    }

    static String getAsyncConsumerMessage() {
        return "\nOperation started in background. Use Ctrl+C to terminate the SLANG application.\n" +
               "All client operations will terminate on application exit.\n";
    }

    /**
     * Errors from dropping the consumer are logged and swallowed, and the flag is cleared anyway.
     * The definition stays in the map and can be restarted with startConsumer.
     */
    synchronized void stopConsumer(String name) throws Exception {
        ConsoleConsumer cc = doGetConsumer(name);
        if (!cc.isStarted) {
            throw new FabricException ("Consumer not started.");
        }

        try {
            connection.dropConsumer(name);
        } catch (Throwable e) {
            logException(e);
        }

        cc.isStarted = false;
    }

    /**
     * Not synchronized itself. Every caller shown holds the tool's lock, which also guards the
     * map.
     */
    private ConsoleConsumer doGetConsumer(String name) throws Exception {
        ConsoleConsumer result = consumers.get(name);
        if (result == null) {
            throw new FabricException ("Consumer not found.");
        }
        return result;
    }

    /**
     * For each delivered event, runs every action in list order, passing the same event to each
     * one.
     */
    private static class ConsumerListener implements FabricEventListener{
        List<ConsumerAction> actions;

        ConsumerListener(List<ConsumerAction> actions) {
            this.actions = actions;
        }

        @Override
        public void onEvent(ImmutableEventDatagram event) throws FabricEventException {
            actions.forEach(action -> action.execute(event));
        }
    }

    /**
     * Does nothing unless the OS is Windows and a charset is given. It sets the native code page
     * first and then the console encoding. Any failure, including a failed native call, is logged
     * and not thrown.
     */
    @Override
    public void setConsoleCCSID(Charset ccsid) throws UnsupportedEncodingException {
        if (JVM.isWindowsOS()) {
            if (ccsid != null) {
                try {
                    WindowsNativeLibrary.setCodePage(ccsid.name());
                    console.setEncoding(Charset.forName(ccsid.name()));
                } catch (Throwable e) {
                    logException(e);
                }
            }
        }
    }

}
