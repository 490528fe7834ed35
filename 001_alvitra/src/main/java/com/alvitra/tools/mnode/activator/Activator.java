package com.alvitra.tools.mnode.activator;

import com.alvitra.Trace;
import com.alvitra.cli.tlp.FabricConnection;
import com.alvitra.lib.concurrent.FabricThreadManager;
import com.alvitra.lib.concurrent.ThreadPoolType;
import com.alvitra.lib.concurrent.worker.SingleTaskWorker;
import com.alvitra.lib.numalloc.LongNumberAllocatorSimple;
import com.alvitra.lib.timer.AbstractFabricTimerTask;
import com.alvitra.lib.timer.FabricTimer;
import com.alvitra.lib.timer.FabricTimerException;
import com.alvitra.lib.timer.FabricTimerManager;
import com.alvitra.lib.utils.Banner;
import com.alvitra.lib.utils.FileIOUtils;
import com.alvitra.lib.utils.JVM;
import com.alvitra.lib.utils.Pair;
import com.alvitra.lib.utils.StringUtils;
import com.alvitra.runtime.deploy.CtxDeploymentDescriptor;
import com.alvitra.runtime.mf.operation.frm.FrmFileReader;
import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.event.MapEvent;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLCallable;
import com.alvitra.sdo.operation.SLMessage;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.container.Container;
import com.alvitra.sef.container.ContainerLockSupport;
import com.alvitra.sef.container.ContainerLoggerParameters;
import com.alvitra.sef.container.FabricContainer;
import com.alvitra.sef.dispatcher.AbstractActivator;
import com.alvitra.sef.dispatcher.AbstractSpecialSLSession;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.network.tlp.Connection;
import com.alvitra.sef.network.tlp.DefaultConnectionStateHandler;
import com.alvitra.sef.network.tlp.acceptor.TLPAcceptor;
import com.alvitra.sef.security.SHA1DigestCalculator;
import com.alvitra.sef.security.SecurityManagerException;
import com.alvitra.sef.security.User;
import com.alvitra.sef.trace.TraceRecord;
import com.alvitra.slex.DSLComponent;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.UnsupportedRequestException;
import com.alvitra.tools.log.monitor.LogEventForwarderConfiguration;
import com.alvitra.tools.log.monitor.LogEventLocalForwarder;
import com.alvitra.tools.log.monitor.LogEventSource;
import com.alvitra.tools.log.monitor.LogMonitor;
import com.alvitra.tools.log.monitor.LogMonitorFactory;
import com.alvitra.tools.mnode.MNodeContainer;
import com.alvitra.tools.mnode.MNodeContainerFactory;
import com.alvitra.tools.mnode.Utils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

/**
 * Acts as container, command target and local log-event forwarder at once. Its instance state is
 * touched from acceptor threads, timer threads and the shutdown hook. The image, manifest and
 * logging helpers are static, and the launcher's upgrade path calls them without an Activator
 * instance.
 */
public class Activator extends AbstractActivator implements FabricContainer, DSLComponent<Activator>,
        LogEventLocalForwarder, SLCallable {

    //--    Nested Classes    ----------------------------------

    static class Launcher extends MNodeContainer.MNodeLauncher {
        /**
         * Upgrade modes arrive as the last of three values after -upgrade-mode. EXTRACT unpacks
         * the image and starts a RESTART process, EXTRACT_SHUTDOWN unpacks and exits, and RESTART
         * starts the Activator and managed node from already extracted files.
         */
        enum UpgradeMode {
          EXTRACT, EXTRACT_SHUTDOWN, RESTART
        };

        /**
         * Raw command line, kept for building child process command lines; in RESTART mode it is
         * trimmed of its four trailing upgrade tokens before any child is built from it.
         */
        String[] args;
        String javaExe;
        /**
         * Set by -no-mnode; start() then opens the acceptor without launching the managed node.
         */
        boolean noMnode = false;
        String activatorURL;
        /**
         * Optional -mnode-jar-path value. When it is null, makeMnodeArgs uses the activator
         * executable on Windows, or the jar under STROOT/platform/lib elsewhere.
         */
        String mnodeJarPath = null;

        UpgradeMode upgradeMode = null;
        String upgradeVersion = null;
        /**
         * Timeout in seconds from -upgrade-mode; restart() converts it to milliseconds for both
         * the node launch and the join request.
         */
        long upgradeTimeout = -1L;

        /**
         * Open only while runUpgradeMode runs; writeInLog does nothing while it is null.
         */
        private FileWriter logWriter;


        /**
         * The arguments are stored before parsing because makeMnodeArgs and the upgrade process
         * builders read this.args later.
         */
        public void launch(String[] args) {
            this.args = args;
            parseArgs(args);

            run();
        }

        @Override
        protected int parseOtherArg(String arg, String[] args, int index) {
            if(arg.equals(JAVA_EXE_PARAMETER)) {
                if(javaExe != null) {
                    exit("Parsing error: several '" + JAVA_EXE_PARAMETER + "' parameters specified.");
                }
                index++;
                if(index >= args.length) {
                    exit("Parsing error: value of '" + JAVA_EXE_PARAMETER + "' parameter missed.");
                }
                javaExe = args[index];
            }
            else if(arg.equalsIgnoreCase(MNODE_JAR_PATH_PARAMETER)) {
                if(mnodeJarPath != null) {
                    exit("Parsing error: several '" + MNODE_JAR_PATH_PARAMETER + "' parameters specified.");
                }
                index++;
                if(index >= args.length) {
                    exit("Parsing error: value of '" + MNODE_JAR_PATH_PARAMETER + "' parameter missed.");
                }
                mnodeJarPath = args[index];
            }
            else if(arg.equals(URL_PARAMETER)) {
                if(activatorURL != null) {
                    exit("Parsing error: several '" + URL_PARAMETER + "' parameters specified.");
                }
                index++;
                if(index >= args.length) {
                    exit("Parsing error: value of '" + URL_PARAMETER + "' parameter missed.");
                }
                activatorURL = args[index];
            }
            else if(arg.equals(NO_MNODE_PARAMETER)) {
                noMnode = true;
            }
            else if(arg.equals(UPGRADE_MODE_PARAMETER)) {
                if(upgradeMode != null) {
                    exit("Parsing error: several '" + UPGRADE_MODE_PARAMETER + "' parameters specified.");
                }
                index++;
                if(index >= args.length) {
                    exit("Parsing error: first value of '" + UPGRADE_MODE_PARAMETER + "' parameter missed.");
                }
                upgradeVersion = args[index];
                index++;
                if(index >= args.length) {
                    exit("Parsing error: second value of '" + UPGRADE_MODE_PARAMETER + "' parameter missed.");
                }
                // A non-numeric timeout surfaces here as NumberFormatException rather than through
                // exit.
                upgradeTimeout = Long.parseLong(args[index]);
                index++;
                if(index >= args.length) {
                    exit("Parsing error: third value of '" + UPGRADE_MODE_PARAMETER + "' parameter missed.");
                }
                // The mode is matched after upper-casing, so 'extract_shutdown' selects
                // EXTRACT_SHUTDOWN, and an unknown name throws IllegalArgumentException. Example:
                // -upgrade-mode 1.2 60 restart consumes three values and sets version 1.2, timeout
                // 60 and RESTART.
                upgradeMode = UpgradeMode.valueOf(args[index].toUpperCase());
            }
            else {
                return super.parseOtherArg(arg, args, index);
            }
            return index;
        }

        @Override
        protected String getLogFilename() {
            return deploymentDescriptor.getContextName() + "-activator.log";
        }

        @Override
        protected String getTraceFilename() {
            return "activator.traces";
        }

        @Override
        protected void run() {
            // Help and version output stay with the base launcher; every other mode starts either
            // an upgrade or a normal Activator.
            if(launchMode == LaunchMode.HELP || launchMode == LaunchMode.VERSION) {
                super.run();
            }
            else {
                try {
                    if(upgradeMode != null) {
                        // The upgrade runs on its own thread, and any failure there ends the JVM
                        // with status 1 through processError.
                        FabricThreadManager.getInstance().createThread("FSYS:Activator.Upgrade", "Upgrades the software.", () -> {
                            try {
                                initTraces();
                                // The 2000 ms pause is longer than the 200 ms after which a
                                // launching process exits in doShutdown.
                                Utils.sleep(2000L);
                                runUpgradeMode(upgradeMode, upgradeVersion);
                            }
                            catch (Throwable upgradeError) {
                                processError(upgradeError, "Activator in Upgrade mode");
                            }
                        }).start();
                    }
                    else {
                        initTracesAndPrintBanner();
                        // Construction fails before start() if the user, the storage directories
                        // or the acceptor cannot be set up, and the catch below then exits with
                        // status 1.
                        new Activator(this, getDeploymentDescriptor(), activatorURL, initShutdownInitiator).start(noMnode);
                    }
                }
                catch (Throwable exception) {
                    processError(exception, "Activator");
                }
            }
        }

        /**
         * Prints the stack trace and ends the JVM with status 1; it never returns to its caller.
         */
        private void processError(Throwable exception, String process) {
            exception.printStackTrace();
            System.err.println("Starting " + process + " failed.");
            System.exit(1);
        }

        private void runUpgradeMode(UpgradeMode upgradeMode, String upgradeVersion) throws Exception {
            // The per-version Upgrade.log is opened for append, so repeated attempts for one
            // version accumulate in one file; the finally block closes it and resets the field.
            logWriter = new FileWriter(getUpgradeLogFile(upgradeVersion), true);
            try {
                if(upgradeMode == UpgradeMode.EXTRACT || upgradeMode == UpgradeMode.EXTRACT_SHUTDOWN) {
                    File image = getImageFile(upgradeVersion);
                    if(!image.exists()) {
                        throw new Exception("Image archive '" + image.getPath() + "' not found.");
                    }
                    // STROOT must be set in the environment, because the image is unpacked over
                    // that tree.
                    final File stroot = new File(System.getenv("STROOT"));
                    logInfo("Extracting image '" + image.getName() + "' to '" + stroot.getAbsolutePath() + "'...");
                    writeInLog("\n\nExtracting image to '" + stroot.getAbsolutePath() + "'...");
                    extractImage(image, stroot, logWriter);
                    logInfo("Image extracted.");
                    writeInLog(" OK");

                    if(upgradeMode == UpgradeMode.EXTRACT_SHUTDOWN) {
                        writeInLog("\nShutting down...\n");
                        doShutdown();
                    }
                    else {
                        // After extraction this process starts a RESTART child, and once that
                        // child is alive it exits through doShutdown.
                        startProcessInRestartMode(upgradeVersion);
                    }
                }
                else { // UpgradeMode.RESTART
                    // Drops the four tokens added for the upgrade (flag, version, timeout, mode)
                    // so that makeMnodeArgs does not pass them to the managed node. Example:
                    // [-dir, /opt/x, -c, -upgrade-mode, 1.2, 60, RESTART] becomes [-dir, /opt/x,
                    // -c].
                    args = Arrays.copyOf(this.args, this.args.length - 4);
                    new Activator(this, getDeploymentDescriptor(), activatorURL, initShutdownInitiator).restart(upgradeTimeout);
                }
            }
            catch (Throwable exception) {
                // Records the failure in Upgrade.log before rethrowing to the thread started in
                // run(), which exits with status 1.
                writeInLog("\nERROR: " + exception.getMessage() + "\n");
                throw exception;
            }
            finally {
                if(logWriter != null) {
                    try {
                        logWriter.close();
                    }
                    catch (IOException io) {
                        // Ignore
                    }
                    logWriter = null;
                }
            }
        }

        /**
         * Relaunches the activator with the current arguments plus -upgrade-mode, the version, the
         * timeout and EXTRACT or EXTRACT_SHUTDOWN, chosen by definition.shutdown. If the child
         * starts, this process then exits.
         */
        void startProcessInExtractMode(UpgradeOperation.Definition definition) throws Exception {
            List<String> args = new ArrayList<>();
            initJavaExe();
            args.add(javaExe);
            args.add("-jar");
            args.add(getActivatorExe());
            Collections.addAll(args, this.args);
            args.add(UPGRADE_MODE_PARAMETER);
            args.add(definition.version);
            args.add(Long.toString(definition.timeout));
            args.add((definition.shutdown ? UpgradeMode.EXTRACT_SHUTDOWN : UpgradeMode.EXTRACT).name());
         
            doStartProcess(args, "Image Extraction");
        }

        /**
         * Runs the activator executable directly, with -dir set to the canonical working
         * directory, then this.args without its first two tokens and its last one, then RESTART.
         * Example: [a, b, -c, -upgrade-mode, 1.2, 60, EXTRACT] yields [-dir, cwd, -c,
         * -upgrade-mode, 1.2, 60, RESTART], so the version and timeout carry over.
         */
        void startProcessInRestartMode(String upgradeVersion) throws Exception {
            List<String> args = new ArrayList<>();
            args.add(getActivatorExe());
            args.add("-dir");
            args.add(new File(".").getCanonicalPath());
            args.addAll(Arrays.asList(this.args).subList(2, this.args.length - 1));
            args.add(UpgradeMode.RESTART.name());
         
            doStartProcess(args, "Restart Activator");
        }

        /**
         * This JVM exits only when the child is alive and no start error was reported. In every
         * other case a FabricException is thrown, wrapping error.first when present, and this
         * process keeps running.
         */
        private void doStartProcess(List<String> args, String process) throws Exception {
            logInfo("Starting " + process + " process...");
            logInfo(args.toString());
            Pair<Exception, Exception> error = new Pair<>(null, null);
            Process ps = Utils.startProcessAsChild(args.toArray(new String[0]), error);
            if(ps.isAlive() && error.first == null) {
                logInfo(process + " process started.");
                doShutdown();
            }
            else if(error.first != null) {
                throw new FabricException("Starting " + process + " process failed.", error.first);
            }
            else {
                throw new FabricException("Starting " + process + " process failed.");
            }
        }

        /**
         * Exits on a separate thread after 200 ms, so the calling thread returns before the JVM
         * ends with status 0.
         */
        private static void doShutdown() {
            FabricThreadManager.getInstance().createThread("FSYS:Activator.Shutdown", "Shutdown Activator.", () -> {
                Utils.sleep(200L);
                logInfo("Shutting down...");
                System.exit(0);
            }).start();
        }

        /**
         * Write failures are swallowed so that logging never interrupts an upgrade step.
         */
        private void writeInLog(String message) {
            try {
                if((logWriter != null) && (message != null)) {
                    logWriter.write(message);
                }
            } catch (IOException ioe) {
                // Ignore
            }
        }

        @Override
        protected void initTraces() throws Exception {
            // Clears logFilename before the inherited trace setup reads it.
            logFilename = null;
            super.initTraces();
        }

        /**
         * Platform-specific executable name used in the fallback paths of initJavaExe and compared
         * in getJavaHome.
         */
        private static final String JAVA_EXE = JVM.isWindowsOS() ? "java.exe" : "java";

        /**
         * Builds the managed node command line in this order: Java executable, JVM options,
         * classpath or jar, -java-exe-path, the launcher arguments minus those meant only for the
         * activator, and finally -log when logging is off.
         */
        private List<String> makeMnodeArgs() throws Exception {
            List<String> result = new ArrayList<>();

            initJavaExe();
            result.add(javaExe);
            addJavaArgs(result);

            String jarFile = mnodeJarPath;
            // On Windows the node class is started by name from a classpath entry that defaults to
            // the activator executable; elsewhere a jar is run directly with -jar.
            if(JVM.isWindowsOS()) {
                result.add("-cp");
                if(jarFile == null) {
                    jarFile = getActivatorExe();
                }
                addJarFile(jarFile, result);

                result.add("com.alvitra.tools.mnode.MNodeContainer");
            }
            else {
                result.add("-jar");
                if(jarFile == null) {
                    jarFile = System.getenv("STROOT") + "/platform/lib/" + getExecutableName() + ".jar";
                }
                addJarFile(jarFile, result);
            }

            // Passes the directory that holds the Java executable; when none is found the option
            // is left out and only a warning is logged.
            String javaExePath = getJavaHome();
            if(javaExePath != null) {
                result.add("-java-exe-path");
                result.add(javaExePath);
            }
            else {
                logInfo("WARNING: Impossible to find path to Java executable.");
            }

            for(int i = 0; i < args.length; i++) {
                String arg = args[i].toLowerCase();
                // Lower-casing first makes -C and -Console match as well.
                if(arg.equals("-c") || arg.equals("-console") || arg.equals(NO_MNODE_PARAMETER)) {
                    continue;
                }

                if(args[i].equalsIgnoreCase(URL_PARAMETER) || args[i].equalsIgnoreCase(JAVA_EXE_PARAMETER) ||
                        args[i].equalsIgnoreCase(MNODE_JAR_PATH_PARAMETER)) {
                    // Advancing i here also skips the option's value.
                    i++;
                }
                else {
                    result.add(args[i]);
                }
            }
            if(!logEnabled) {
                result.add("-log");
            }

            return result;
        }

        /**
         * Fails early with FabricException when the jar path does not exist, instead of starting a
         * JVM that cannot load it.
         */
        private void addJarFile(String jarFile, List<String> result) throws Exception {
            if(!new File(jarFile).exists()) {
                throw new FabricException("JAR file '" + jarFile + "' not found.");
            }

            result.add(jarFile);
        }

        /**
         * Keeps a configured executable only if that file exists. Otherwise it tries
         * STROOT/platform/jre/bin, then JAVA_HOME/bin, and finally the bare name java resolved
         * through the system path.
         */
        private void initJavaExe() {
            if(javaExe == null || !new File(javaExe).exists()) {
                javaExe = System.getenv("STROOT") + "/platform/jre/bin/" + JAVA_EXE;
                if(!new File(javaExe).exists()) {
                    if(System.getenv("JAVA_HOME") != null) {
                        javaExe = System.getenv("JAVA_HOME") + "/bin/" + JAVA_EXE;
                        if(!new File(javaExe).exists()) {
                            javaExe = "java";
                        }
                    }
                    else {
                        javaExe = "java";
                    }
                }
            }
        }

        /**
         * Path of the activator executable under STROOT/bin; it is passed after -jar in extract
         * mode and run directly in restart mode.
         */
        private String getActivatorExe() {
            return System.getenv("STROOT") + "/bin/" + getExecutableName() + ".exe";
        }

        /**
         * Returns the parent directory of javaExe when it names an existing file. A bare
         * executable name is first looked up with Utils.getExecutablePath, and the result is null
         * only when that lookup yields null.
         */
        private String getJavaHome() {
            String result = javaExe;
            if(result.equals(JAVA_EXE)) {
                result = Utils.getExecutablePath(JAVA_EXE);
            }
            if(result != null) {
                File file = new File(result);
                if(file.isFile() && file.getParentFile() != null) {
                    return file.getParentFile().getAbsolutePath();
                }
            }
            return result;
        }

        private void addJavaArgs(List<String> result) throws Exception {
            // On Java 9 and later these --add-opens options open internal JDK packages to unnamed
            // modules in the child node.
            if(JVM.is9()) {
                result.add("--add-opens=java.base/jdk.internal.loader=ALL-UNNAMED");
                result.add("--add-opens=java.base/sun.net.www=ALL-UNNAMED");
                result.add("--add-opens=java.base/sun.security.util=ALL-UNNAMED");
                result.add("--add-opens=java.base/sun.nio.ch=ALL-UNNAMED");
                result.add("--add-opens=java.base/jdk.internal.ref=ALL-UNNAMED");
                result.add("--add-opens=java.xml/com.sun.org.apache.xerces.internal.jaxp.datatype=ALL-UNNAMED");
                result.add("--add-opens=java.base/sun.net.www.protocol.jar=ALL-UNNAMED");
                result.add("--add-opens=java.base/sun.security.provider=ALL-UNNAMED");
                result.add("--add-opens=java.base/sun.reflect.generics.reflectiveObjects=ALL-UNNAMED");
                result.add("--add-opens=java.base/jdk.internal.misc=ALL-UNNAMED");
                result.add("--add-opens=java.base/sun.security.action=ALL-UNNAMED");
                result.add("--add-opens=java.base/sun.security.pkcs=ALL-UNNAMED");
                result.add("--add-opens=java.base/jdk.internal.reflect=ALL-UNNAMED");
                result.add("--add-opens=java.base/jdk.internal.access=ALL-UNNAMED");
                result.add("--add-opens=java.base/java.util=ALL-UNNAMED");
                result.add("--add-opens=java.base/java.text=ALL-UNNAMED");
                result.add("--add-opens=java.desktop/java.awt.font=ALL-UNNAMED");
                result.add("--add-opens=java.base/java.net=ALL-UNNAMED");
                result.add("--add-opens=java.base/java.lang=ALL-UNNAMED");
                result.add("--add-opens=java.base/sun.security.rsa=ALL-UNNAMED");
                result.add("--add-opens=java.base/sun.nio.cs=ALL-UNNAMED");
            }

            // mnode.conf in the working directory supplies extra JVM options. Each line not
            // starting with # is split on spaces and its tokens are appended in order, so '-Xmx2g
            // -Dx=1' adds two options.
            final File mnodeConf = new File("mnode.conf");
            if(mnodeConf.exists()) {
                try(final BufferedReader reader = new BufferedReader(new FileReader(mnodeConf))) {
                    while(reader.ready()) {
                        final String line = reader.readLine();
                        if(!line.startsWith("#")) {
                            result.addAll(StringUtils.splitWithoutEmptyTokens(line, ' '));
                        }
                    }
                }
            }
        }

        @Override
        protected void printDescription(PrintStream stream) {
            stream.println("\n    TruFabric Activator\n    Release " + Version.getVersion());
        }
    }

    /**
     * Set by the managed node through RESTART_MNODE or SHUTDOWN_ALL before it goes down, and read
     * by ShutdownWaiter once it has stopped.
     */
    enum ShutdownMode {
        NONE, RESTART, SHUTDOWN_ALL
    }

    /**
     * Started when the node's connection closes abnormally, and stopped when the node reconnects
     * with MNODE_CONNECT.
     */
    private class ShutdownWaiter extends SingleTaskWorker {

        ShutdownWaiter() {
            super("FSYS:Activator:ShutdownWaiter", "Waits for a shutdown of Management Node.");
        }

        @Override
        protected void doExecute() throws FabricException {
            // With a Process handle from startMnodeProcess it waits on that process. Without one,
            // as when this instance never launched the node, it polls the node lock instead.
            boolean success = mnodeProcess != null ? executeWithProcess() : executeWithoutProcess();
            if(success) {
                switch(shutdownMode) {
                    case NONE: {
                        logInfo("Management node shut down.");
                        break;
                    }
                    case RESTART: {
                        logInfo("Management node shut down. Restarting...");
                        // The restart reuses the 20000 ms start timeout. The mode is reset
                        // afterwards so a later plain shutdown is not treated as a restart.
                        startMnodeWithoutException(true);
                        shutdownMode = ShutdownMode.NONE;
                        break;
                    }
                    case SHUTDOWN_ALL: {
                        // The exit runs on its own thread after 500 ms, so this worker finishes
                        // before the JVM ends.
                        FabricThreadManager.getInstance().createThread("FSYS:Shutdown.Executor", "Shutdowns Activator.", () -> {
                            Utils.sleep(500L);
                            logInfo("Management node shut down. Exiting...");
                            System.exit(0);
                        }).start();
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
            else if(shutdownMode != ShutdownMode.NONE) {
                // A failed wait is reported only when a shutdown mode was requested; with NONE the
                // failure is the expected cancellation of the wait.
                logError("Waiting for shutdown of Management Node failed.");
            }
            // else: Expected error of waiting
        }

        private boolean executeWithProcess() {
            try {
                mnodeProcess.waitFor();
            }
            catch(InterruptedException ie) {
                return false; // Expected stopping of waiting
            }
            catch(Exception e) {
                logException(e);
                return false;
            }
            return true;
        }

        private boolean executeWithoutProcess() {
            try {
                // The node counts as running while another JVM holds the lock on the working
                // directory, which is checked once per second.
                ContainerLockSupport.RemoteNodeLock mnodeLock = ContainerLockSupport.getRemoteNodeLock("./");
                while(mnodeLock.isLockedByAnotherVM()) {
                    Thread.sleep(1000L);
                }
            }
            catch(InterruptedException ie) {
                return false; // Expected stopping of waiting
            }
            catch(Exception e) {
                logException(e);
                return false;
            }
            return true;
        }
    }

    /**
     * Registered as a JVM shutdown hook in the constructor, so System.exit calls and external
     * termination both lead to stop().
     */
    private class ShutdownHandler extends Thread {

        ShutdownHandler() {
            super("FSYS:Shutdown.Handler");
        }

        @Override
        public void run() {
            logInfo("Activator shutdown initiated.");
            Activator.this.stop();
        }
    }

    //--    Constants    -----------------------------------
     
    static final String JAVA_EXE_PARAMETER = "-java-exe";
    /**
     * These command-line options are read by Launcher.parseOtherArg and dropped by makeMnodeArgs.
     * The -upgrade-mode tokens are instead removed by trimming in RESTART mode.
     */
    static final String URL_PARAMETER = "-url";
    static final String NO_MNODE_PARAMETER = "-no-mnode";
    static final String MNODE_JAR_PATH_PARAMETER = "-mnode-jar-path";

    static final String UPGRADE_MODE_PARAMETER = "-upgrade-mode";

    /**
     * Used when neither -url nor the stored container file supplies an acceptor URL.
     */
    public static final String DEFAULT_URL = "tlp://localhost:6666";

    //--    Data Members    ----------------------------------

    private Launcher launcher;
    /**
     * Supplies the context name, the referral used as the domain, the security principal and
     * credentials, and the startup directory.
     */
    private CtxDeploymentDescriptor ctxDescriptor;
    private User user;
    private TLPAcceptor acceptor;
    /**
     * Non-null once the managed node has authenticated with MNODE_CONNECT, and cleared on its
     * abnormal close and in stop(); the request and event methods check it before use.
     */
    private ActivatorNetworkConnection mnodeConnection;

    // Management Node data members
    private final Map<Long, ActivatorNetworkConnection> connections = new ConcurrentHashMap<>();
    /**
     * Hands out the session id for each connection. That id is the key in connections and the
     * 8-byte prefix that onPacket uses to route packets.
     */
    private final LongNumberAllocatorSimple sessionIdAllocator = new LongNumberAllocatorSimple();
    private ActivatorLexiconProcessor lexiconProcessor;
    /**
     * Set only by startMnodeProcess; ShutdownWaiter and killMnode fall back to the node lock or
     * the PID when it is null.
     */
    private Process mnodeProcess;
    /**
     * PID reported by the node in its connect request; -1 means no PID has been reported, and
     * killMnode then uses the Process handle.
     */
    private long mnodePid = -1L;
    /**
     * Formatted cause of the last failed node start; a successful start resets it to null.
     */
    private String mnodeError;
    private ShutdownMode shutdownMode = ShutdownMode.NONE;
    private ShutdownWaiter shutdownWaiter;

    // Data members of Log Monitor
    private LogMonitorFactory logMonitorFactory;
    private LogMonitor logMonitor;
    /**
     * Volatile so that the unsynchronised first check in doAutoInitLogMonitor sees a value set
     * under MONITOR_MUTEX; once true, auto-initialisation never runs again.
     */
    private volatile boolean logMonitorAutoInitialized = false;

    private Map<String, String> nodeLogPaths = new HashMap<>();


    //--    Constructors    --------------------------------

    public static void main(String[] args) {
        // Entry point; all parsing and startup happen in Launcher.
        new Launcher().launch(args);
    }

    /**
     * The user is resolved before the acceptor so that authenticate has credentials to compare
     * against. Storage directories must already be in place or construction fails. The shutdown
     * hook is registered near the end, so stop() runs when the JVM shuts down.
     */
    private Activator(Launcher launcher, CtxDeploymentDescriptor ctxDescriptor, String url, boolean initShutdownInitiator) throws Exception {
        this.launcher = launcher;
        this.ctxDescriptor = ctxDescriptor;
        initUser();
        initAcceptor(initURL(url));
        initDSLProcessor();
        initStorage();
        logMonitorFactory = new LogMonitorFactory(LOG_MONITOR_DIR, getDomain(), ctxDescriptor.getContextName());

        Runtime.getRuntime().addShutdownHook(new ShutdownHandler());
        if(initShutdownInitiator) {
            initShutdownInitiator();
        }
    }

    private void initUser() throws Exception {
        user = getUser(ctxDescriptor.getSecurityPrincipal(), ctxDescriptor.getSecurityCredentials());
        logInfo("Runtime user is '" + user.getName() + "'.");
    }

    /**
     * The -url option takes priority, then the URL stored in the node's container file, then
     * DEFAULT_URL; the chosen value always passes through formatURL.
     */
    private String initURL(String userUrl) throws Exception {
        String url;
        if(userUrl == null) {
            url = getURLFromRepository();
            if(url == null) {
                logInfo("WARNING: Impossible to obtain URL for TLP acceptor from repository.");
                logInfo("Default URL for TLP acceptor will be used.");
                url = DEFAULT_URL;
            }
        }
        else {
            logInfo("Parameter '" + URL_PARAMETER + "' will be used to set URL for TLP acceptor.");
            url = userUrl;
        }
        url = formatURL(url);
        logInfo("URL for TLP acceptor is '" + url + "'.");
        return url;
    }

    /**
     * Reads the stored container only while no other JVM holds the node lock. Read errors are
     * logged without a stack trace and give null, which makes initURL fall back to the default.
     */
    private String getURLFromRepository() {
        File containerFile = new File(new File("."), ".tfcache/objects/sys/container/Container.xdo");
        try {
            if(!isMnodeStarted() && containerFile.exists()) {
                MNodeContainer container = getMNodeContainer(containerFile);
                if(container != null && container.getActivatorURL() != null) {
                    logInfo("URL for TLP acceptor obtained from repository.");
                    return container.getActivatorURL();
                }
            }
        }
        catch(Exception e) {
            logException(e, false);
            logError("Reading file '" + containerFile + "' failed.");
            return null;
        }
        return null;
    }

    /**
     * Builds the container through an anonymous factory whose doCreate deserialises the XML file,
     * after aliasing the type name Container to MNodeContainer.
     */
    private MNodeContainer getMNodeContainer(File containerFile) throws Exception {
        return (MNodeContainer)new MNodeContainerFactory(null) {

            @Override
            protected void addSemanticTypesAndAliases() throws Exception {
                super.addSemanticTypesAndAliases();
                Activator.this.realias("Container", MNodeContainer.class);
            }

            @Override
            protected MNodeContainer doCreate() throws FabricException {
                return (MNodeContainer)Utils.readObjectFromXML(containerFile.getAbsolutePath());
            }

        }.create();
    }

    private static String formatURL(String url) {
        return url.contains("://") ? url : FabricConnection.URL_PREFIX + url;
    }

    /**
     * Each accepted connection is created by this factory with ConnectionStateHandlerImpl, which
     * assigns a session id and a PacketHandlerImpl when the connection opens.
     */
    private void initAcceptor(String url) {
        acceptor = new TLPAcceptor();
        acceptor.setURL(url);
        acceptor.setConnectionFactory(new ActivatorNetworkConnection.ConnectionFactory(new ConnectionStateHandlerImpl(), ThreadPoolType.DYNAMIC, 10));
    }

    private void initDSLProcessor() {
        lexiconProcessor = new ActivatorLexiconProcessor(this);
        logInfo("DSL Processor initialized.");
    }

    /**
     * Reads shutdown commands from standard input. The standard shutdown command first asks the
     * managed node to shut everything down, while 'shutdown activator' stops only this process.
     */
    private void initShutdownInitiator() {
        new Container.StdinShutdownInitiator() {
            @Override
            protected void doShutdown(String command) {
                Activator.this.sendShutdown();
                super.doShutdown(command);
            }

            @Override
            protected void processOtherCommand(String command) {
                if(command.equals("shutdown activator")) {
                    super.doShutdown(command);
                }
            }
        }.start();
        logInfo("Stdin Shutdown Initiator enabled.");
    }

    /**
     * When all is set, SHUTDOWN_ALL is sent to the managed node before this process shuts down
     * with the command text 'shutdown all'; otherwise only 'shutdown' is issued.
     */
    void shutdown(boolean all) {
        if(all) {
            sendShutdown();
        }
        MNodeContainer.doShutdown(Activator.class, "shutdown" + (all ? " all" : ""));
    }

    void startProcessInExtractMode(UpgradeOperation.Definition definition) throws Exception {
        launcher.startProcessInExtractMode(definition);
    }

    //--    Public Methods of Container    --------------

    private void start(boolean noMnode) throws Exception {
        logInfo("Starting Activator...");

        // The acceptor must be running before the node is launched, because startMnode waits for
        // the node to connect back and authenticate, and that is what sets mnodeConnection.
        acceptor.start();
        if(!noMnode) {
            // A failed node start is only logged, so the Activator stays up and the node can be
            // started later.
            startMnodeWithoutException(true);
        }
        // Schedules log monitor auto-initialisation without waiting for the node.
        initLogMonitor();

        logInfo("Activator started.");
    }

    /**
     * Used in RESTART upgrade mode: it starts the node with -no-join and -no-auto-start and then
     * sends JOIN_SYSPLEX itself. Any failure propagates to runUpgradeMode, which logs it and
     * exits.
     */
    private void restart(long timeout) throws Exception {
        logInfo("Restarting Activator...");

        acceptor.start();
        initLogMonitor();

        // The timeout is in seconds; for example, 60 allows 60000 ms for the connect wait and
        // another 60000 ms for the join request.
        launchMnode(timeout);
        joinSysplex(timeout);

        logInfo("Activator restarted.");
    }

    private void launchMnode(long timeout) throws Exception {
        launcher.writeInLog("\n\nLaunching Management Node...");
        startMnodeForUpgrade(timeout * 1000L);
        launcher.writeInLog(" OK");
    }

    private void joinSysplex(long timeout) throws Exception {
        logInfo("Joining sysplex...");

        launcher.writeInLog("\n\nJoining Sysplex...");
        // A fixed 5000 ms pause comes after the node has connected and before the join request is
        // sent.
        Utils.sleep(5000L);
        invokeMNodeRequest(JOIN_SYSPLEX, null, timeout * 1000L);
        launcher.writeInLog(" OK");
    }

    /**
     * Runs from the shutdown hook and closes every session, including the node's, before stopping
     * the acceptor; errors are logged rather than thrown.
     */
    private void stop() {
        logInfo("Stopping Activator.");
        try {
            if(logMonitor != null) {
                doStopLogMonitor();
            }

            synchronized(connections) {
                // The map is cleared here because onClose removes entries only after abnormal
                // closes.
                connections.values().forEach(connection -> connection.close(true));
                connections.clear();
            }
            mnodeConnection = null;

            if(acceptor != null) {
                acceptor.stop();
            }
        }
        catch(Exception ex) {
            logException(ex);
        }
        logInfo("Activator stopped.");
    }

    //--    Public Methods of AbstractContainer    -----

    @Override
    public String getType() {
        return "Activator";
    }

    //--    Public Methods of ContainerIF    -----------

    @Override
    public Activator getCallable() {
        return this;
    }

    //--    Public Methods    -------------------

    @Override
    public ContainerLoggerParameters getLoggerParameters() {
        return null;
    }

    @Override
    public void printBanner(PrintStream stream) {
        launcher.printBanner(stream);
    }

    String getDomain() {
        return ctxDescriptor.getReferral();
    }

    String getNodeName() {
        return ctxDescriptor.getContextName();
    }

    String getUserName() {
        return ctxDescriptor.getSecurityPrincipal();
    }

    long getMnodePid() {
        return mnodePid;
    }

    String getMnodeError() {
        return mnodeError;
    }

    String getAccessPoint() {
        // Reports 'n/a' while no acceptor has been created.
        return acceptor != null ? acceptor.getAddress().toString() : "n/a";
    }

    //--    Methods of Management Node    ------------------

    private void startMnodeWithoutException(boolean ignoreAlreadyStarted) {
        try {
            // Uses a fixed 20000 ms wait for the node to connect back.
            startMnode(ignoreAlreadyStarted, 20000L);
        }
        catch(Exception ex) {
            logException(ex);
        }
    }

    /**
     * A running node is detected by its lock, not by mnodeConnection. When the node is already
     * running, ignoreAlreadyStarted decides between logging the fact and throwing.
     */
    void startMnode(boolean ignoreAlreadyStarted, long timeout) throws Exception {
        if(!isMnodeStarted()) {
            doStartMnode(launcher.makeMnodeArgs(), timeout);
        }
        else if (ignoreAlreadyStarted) {
            logInfo("Management Node is already started.");
        }
        else {
            throw new FabricException("Management Node is already running.");
        }
    }

    /**
     * Skips the running check and adds -no-join and -no-auto-start, which leaves the join to
     * joinSysplex after the node connects.
     */
    void startMnodeForUpgrade(long timeout) throws Exception {
        List<String> args = new ArrayList<>(launcher.makeMnodeArgs());
        args.add("-no-join");
        args.add("-no-auto-start");
        
        doStartMnode(args, timeout);
    }

    /**
     * Stores the failure text in mnodeError before rethrowing so that status queries can report
     * it; a successful start clears it.
     */
    private void doStartMnode(List<String> args, long timeout) throws Exception {
        try {
            logInfo("Starting Management Node...");
            startMnodeProcess(args);
            waitForMnodeConnection(timeout);
            mnodeError = null;
        }
        catch(Exception ex) {
            mnodeError = Utils.formatException(ex, "\n");
            throw ex;
        }
    }

    /**
     * Polls once per second until the node sets mnodeConnection; a 20000 ms timeout allows about
     * twenty checks before the timeout error.
     */
    private void waitForMnodeConnection(long timeout) throws Exception {
        long endTime = System.currentTimeMillis() + timeout;
        while(System.currentTimeMillis() < endTime && mnodeConnection == null) {
            Utils.sleep(1000L);
        }
        if(mnodeConnection == null) {
            throw new FabricException("Establishing connection with Management Node failed. Cause: Timeout expired.");
        }
    }

    /**
     * Only error.first is inspected; a process that died at once without a reported error still
     * produces a plain failure.
     */
    private void startMnodeProcess(List<String> args) throws Exception {
        logInfo(args.toString());
        Pair<Exception, Exception> error = new Pair<>(null, null);
        mnodeProcess = Utils.startProcessAsChild(args.toArray(new String[0]), error);
        if(mnodeProcess.isAlive()) {
            logInfo("Management Node started.");
        }
        else if(error.first != null) {
            throw new FabricException("Starting Management Node failed.", error.first);
        }
        else {
            throw new FabricException("Starting Management Node failed.");
        }
    }

    /**
     * Unlike shutdownMnodeWithWait, this throws when the node is not running.
     */
    void stopMnode(boolean force, long timeout) throws FabricException {
        if(isMnodeStarted()) {
            shutdownMnodeWithWait(force, timeout);
        }
        else {
            throw new FabricException("Management Node is not running.");
        }
    }

    /**
     * A forced stop kills the node and waits the whole timeout. Otherwise SHUTDOWN_ALL is sent and
     * half the timeout is allowed; a node still holding its lock is then killed and given the
     * other half. Example: 30000 ms gives 15000 ms to each phase. A node that is not running makes
     * this a silent no-op.
     */
    void shutdownMnodeWithWait(boolean force, long timeout) throws FabricException {
        if(isMnodeStarted()) {
            if(force) {
                if(killMnode()) {
                    waitForMnodeShutdown(timeout);
                }
                else {
                    throw new FabricException("Process of Management Node is not available.");
                }
            }
            else {
                sendShutdown();
                waitForMnodeShutdown(timeout / 2);
                if(isMnodeStarted()) {
                    killMnode();
                    waitForMnodeShutdown(timeout / 2);
                }
            }

            // Success is judged only by the node lock being released.
            if(isMnodeStarted()) {
                throw new FabricException("Shutting down Management Node failed.");
            }
        }
    }

    /**
     * Prefers the PID from the connect request, then the Process handle, and returns false only
     * when neither is known. Any kill failure is wrapped in FabricException.
     */
    private boolean killMnode() throws FabricException {
        try {
            if(mnodePid != -1L) {
                Utils.killProcess(mnodePid);
                return true;
            }
            else if(mnodeProcess == null) {
                return false;
            }
            else {
                mnodeProcess.destroyForcibly();
                return true;
            }
        }
        catch(Exception ex) {
            throw new FabricException("Killing process of Management Node failed.", ex);
        }
    }

    /**
     * Polls once per second, so it can return up to about a second after the deadline.
     */
    private void waitForMnodeShutdown(long timeout) {
        long endTime = System.currentTimeMillis() + timeout;
        while(System.currentTimeMillis() < endTime && isMnodeStarted()) {
            Utils.sleep(1000L);
        }
    }

    /**
     * An IOException while checking the lock counts as not running.
     */
    boolean isMnodeStarted() {
        try {
            return ContainerLockSupport.getRemoteNodeLock("./").isLockedByAnotherVM();
        }
        catch(IOException ioe) {
            return false;
        }
    }

    /**
     * Unlike hasConnection, this also requires the connection to still be open.
     */
    boolean isMnodeConnected() {
        return mnodeConnection != null && mnodeConnection.isOpened();
    }

    /**
     * Does nothing without a node connection; send failures are logged rather than thrown, so
     * callers go on with their own shutdown.
     */
    private void sendShutdown() {
        try {
            if(mnodeConnection != null) {
                invokeRequest(SHUTDOWN_ALL);
            }
        }
        catch(Exception ex) {
            logException(ex, "Sending command to Management Node failed.");
        }
    }

    /**
     * Uses the 5000 ms default request timeout, and the reply is cast without a check to a list of
     * names.
     */
    List<String> getTnodeNames() throws Exception {
        return (List<String>)invokeMNodeRequest(GET_TNODE_NAMES, null);
    }

    List<String> getMnodeNames() throws Exception {
        return (List<String>)invokeMNodeRequest(GET_MNODE_NAMES, null);
    }
    
    //--    Common Methods    ------------------------------

    void initStorage() throws FabricException {
        // checkDir throws for any of the three directories that does not exist after newFileDir,
        // and that failure is rewrapped here.
        try {
            logInfo("Initializing file storage...");
            checkDir(FileIOUtils.newFileDir(ROOT_DIR));
            checkDir(FileIOUtils.newFileDir(LOG_MONITOR_DIR));
            checkDir(FileIOUtils.newFileDir(UPGRADE_DIR));
            logInfo("File storage initialized.");
        }
        catch(Exception ex) {
            throw new FabricException("Initializing file storage failed.", ex);
        }
    }

    private static final byte[] EMPTY_BUFFER = new byte[1024];
     
    /**
     * Checks existence only, so a path that exists as a plain file passes.
     */
    private static void checkDir(File dir) throws FabricException {
        if(!dir.exists()) {
            throw new FabricException("Directory '" + dir.getAbsolutePath() + "' does not exist.");
        }
    }

    /**
     * Storage layout relative to the working directory: log monitor data goes under lm, and images
     * go under dist with one subdirectory per version.
     */
    private static final String ROOT_DIR = ".activator";
    private static final String LOG_MONITOR_DIR = ".activator/lm";
    private static final String UPGRADE_DIR = ".activator/dist";

    //--    Methods of Log Monitor    -------------------

    private final Object MONITOR_MUTEX = new Object();

    LogMonitor getLogMonitor() {
        return logMonitor;
    }

    /**
     * Registers a timer task named LogMonitor/AutoInit that calls autoInitLogMonitor; a failure to
     * create the timer is only logged.
     */
    private void initLogMonitor() {
        try {
            FabricTimerManager.getInstance().createTimer("LogMonitor", "AutoInit", new AbstractFabricTimerTask() {
                @Override
                public void execute(FabricTimer timer) {
                    autoInitLogMonitor();
                }
            }, 10000L, 1).start();
        }
        catch (FabricTimerException exception) {
            logException(exception, "Auto-starting Log Monitor failed.");
        }
    }

    /**
     * Called by the timer and on every node connect. It spawns a worker only while initialisation
     * is unfinished, so several workers may start before the flag is set; the double check in
     * doAutoInitLogMonitor limits the actual work to one run.
     */
    private void autoInitLogMonitor() {
        synchronized(MONITOR_MUTEX) {
            if(!logMonitorAutoInitialized) {
                FabricThreadManager.getInstance().createThread("FSYS:LogMonitor.AutoInit", "Initializes and auto-starts Log Monitor.", () -> {
                    Utils.sleep(500L);
                    doAutoInitLogMonitor();
                }).start();
            }
        }
    }

    /**
     * Loads the monitor if needed and starts it when its configuration requests auto-start. The
     * flag is set even after failures, so auto-initialisation is attempted only once per process.
     */
    private void doAutoInitLogMonitor() {
        if(!logMonitorAutoInitialized) {
            synchronized(MONITOR_MUTEX) {
                if(!logMonitorAutoInitialized) {
                    try {
                        if(logMonitor == null) {
                            loadLogMonitor();
                        }
                    }
                    catch(Throwable exception) {
                        // Load failures arrive wrapped, so the cause is logged when there is one.
                        logException(exception.getCause() != null ? exception.getCause() : exception, "Loading Log Monitor failed.");
                    }

                    try {
                        if(logMonitor != null && logMonitor.isAutoStart()) {
                            logInfo("Auto-starting Log Monitor...");
                            logMonitor.start();
                            logInfo("Log Monitor started.");
                        }
                    }
                    catch(Throwable exception) {
                        logException(exception, "Starting Log Monitor failed.");
                    }

                    logMonitorAutoInitialized = true;
                }
            }
        }
    }

    /**
     * Explicit start: it rejects a running monitor, loads one on demand, requires a forwarder
     * configuration, and fills in a default name before starting. Failures are logged without a
     * stack trace and rethrown.
     */
    void startLogMonitor() throws FabricException {
        synchronized(MONITOR_MUTEX) {
            try {
                logInfo("Starting Log Monitor...");
                if(logMonitor != null && logMonitor.isStarted()) {
                    throw new FabricException("Log Monitor is already running.");
                }
                else {
                    if(logMonitor == null) {
                        loadLogMonitor();
                    }
                    checkLogMonitor();
                    LogEventForwarderConfiguration configuration = logMonitor.getForwarderConfiguration();
                    if(configuration == null) {
                        throw new FabricException("Log Event Forwarder is not configured.");
                    }
                    if(checkName(configuration)) {
                        // The configuration is written back only when checkName changed its name.
                        logMonitor.setForwarderConfiguration(configuration);
                    }
                    logMonitor.start();
                    logInfo("Log Monitor started.");
                }
            }
            catch(FabricException ex) {
                logException(ex, "Starting Log Monitor failed.", false);
                throw ex;
            }
        }
    }

    /**
     * Creates the monitor from the factory, registers this Activator as its local forwarder,
     * attaches a source resolver built on this Activator, then initialises it; any failure is
     * wrapped in FabricException.
     */
    private void loadLogMonitor() throws FabricException {
        logInfo("Loading Log Monitor...");
        try {
            logMonitor = logMonitorFactory.create();
            logMonitor.setLocalForwarder(this);
            logMonitor.setSourceResolver(new ActivatorLogEventSourceResolver(this));
            logMonitor.init();
        }
        catch(Exception exception) {
            throw new FabricException("Loading Log Monitor failed.", exception);
        }
        logInfo("Log Monitor loaded.");
    }

    /**
     * Returns true only when it assigned the default name; domain d1 and node n1, for example,
     * give d1-n1. An existing name is left alone and false is returned.
     */
    boolean checkName(LogEventForwarderConfiguration configuration) {
        if(!configuration.hasName()) {
            configuration.setName(getLogMonitorName());
            return true;
        }
        return false;
    }

    String getLogMonitorName() {
        return getDomain() + '-' + getNodeName();
    }

    void stopLogMonitor() throws FabricException {
        synchronized(MONITOR_MUTEX) {
            try {
                checkLogMonitor();
                if(!logMonitor.isStarted()) {
                    throw new FabricException("Log Monitor is not running.");
                }
                else {
                    doStopLogMonitor();
                }
            }
            catch(FabricException ex) {
                logException(ex, "Stopping Log Monitor failed.", false);
                throw ex;
            }
        }
    }

    /**
     * The caller must ensure logMonitor is non-null; stop() and stopLogMonitor both check before
     * calling.
     */
    private void doStopLogMonitor() throws FabricException {
        logInfo("Stopping Log Monitor...");
        logMonitor.stop();
        logInfo("Log Monitor stopped.");
    }

    //--    Data Objects for Events and Commands    ------

    public static class LogEventData extends CloneableDataObject {
        /**
         * Message sent over the node connection for each forwarded trace record, together with its
         * source and event scope.
         */
        public LogEventSource source;
        public TraceRecord trace;
        public EventScope eventScope;

        public LogEventData(LogEventSource source, TraceRecord trace, EventScope eventScope) {
            this.source = source;
            this.trace = trace;
            this.eventScope = eventScope;
        }
    }

    //--    Implementation of LogEventLocalForwarder Interface    --------

    @Override
    public void raiseLogEvent(MapEvent event, EventScope eventScope) throws Exception {
        // Map events go through raiseEvent and so reach the node wrapped in EventData.
        raiseEvent(event, eventScope);
    }

    @Override
    public void raiseLogEvent(LogEventSource source, TraceRecord trace, EventScope eventScope) throws Exception {
        // Records are dropped without an error when no node connection exists.
        if(hasConnection()) {
            mnodeConnection.sendMessage(new LogEventData(source, trace, eventScope));
        }
    }

    private void checkLogMonitor() throws FabricException {
        if(logMonitor == null) {
            throw new FabricException("Log Monitor is not loaded.");
        }
    }

    //--    Methods for Images    ----------------------

    enum OS {WIN, LIN, MAC, SLR};

    /**
     * Any system not detected as Windows, macOS or Solaris is treated as Linux.
     */
    static OS getOS() {
        if(JVM.isWindowsOS()) {
            return OS.WIN;
        }
        else if(JVM.isMacOS()) {
            return OS.MAC;
        }
        else if(JVM.isSolarisOS()) {
            return OS.SLR;
        }
        else {
            return OS.LIN;
        }
    }

    /**
     * Image names are FCS_PREFIX plus version, OS suffix and extension. Unix images arrive gzipped
     * as .tar.gz and are stored as .tar, while Windows images are .zip both in transfer and in
     * storage.
     */
    private static final String FCS_PREFIX = "STRuntime_FCS_";
    private static final String WIN_SUFFIX = "_win"; // .zip
    private static final String LIN_SUFFIX = "_lin"; // .tar.gz
    private static final String MAC_SUFFIX = "_mac"; // .tar.gz
    private static final String SLR_SUFFIX = "_slr"; // .tar.gz
    private static final String WIN_EXT = ".zip";
    private static final String GZIP_EXT = ".gz";
    private static final String LIN_EXT = ".tar" + GZIP_EXT;
    private static final String MAC_EXT = ".tar" + GZIP_EXT;
    private static final String SLR_EXT = ".tar" + GZIP_EXT;
    private static final String LIN_TAR_EXT = ".tar";
    private static final String MAC_TAR_EXT = ".tar";
    private static final String SLR_TAR_EXT = ".tar";

    /**
     * Gives the transfer name with the compressed extension; on Linux, 1.2 becomes 1.2_lin.tar.gz.
     */
    static String makeFullFilename(String filename) {
        if(JVM.isWindowsOS()) {
            return filename + WIN_SUFFIX + WIN_EXT;
        }
        else if(JVM.isMacOS()) {
            return filename + MAC_SUFFIX + MAC_EXT;
        }
        else if(JVM.isSolarisOS()) {
            return filename + SLR_SUFFIX + SLR_EXT;
        }
        else {
            return filename + LIN_SUFFIX + LIN_EXT;
        }
    }

    static String makeImageFullFilename(String version) {
        return FCS_PREFIX + makeFullFilename(version);
    }

    /**
     * Gives the stored name: on Linux, version 1.2 becomes FCS_PREFIX + 1.2_lin.tar, whereas
     * makeImageFullFilename gives the .tar.gz form.
     */
    static String makeImageFilename(String version) {
        return makeImageFilename(version, getOS());
    }

    /**
     * The default branch can be reached only if an OS constant exists without a case here.
     */
    static String makeImageFilename(String version, OS os) {
        String prefix = FCS_PREFIX + version;
        switch(os) {
            case WIN: return prefix + WIN_SUFFIX + WIN_EXT;
            case LIN: return prefix + LIN_SUFFIX + LIN_TAR_EXT;
            case MAC: return prefix + MAC_SUFFIX + MAC_TAR_EXT;
            case SLR: return prefix + SLR_SUFFIX + SLR_TAR_EXT;
            default:
                throw new RuntimeException("Invalid OS!");
        }
    }

    static void checkImageFullFileExtension(String filename) throws FabricException {
        // && binds tighter than ||, so this reads: on Windows require .zip, and elsewhere require
        // .tar.gz.
        if(JVM.isWindowsOS() && !filename.endsWith(WIN_EXT) || !JVM.isWindowsOS() && !isUnixImage(filename)) {
            throw new FabricException("Image file extension does not match Operating System.");
        }
    }

    static boolean isUnixImage(String filename) {
        // All Unix variants share the .tar.gz extension, so this does not tell Linux, macOS and
        // Solaris images apart.
        return filename.endsWith(LIN_EXT);
    }

    static String extractUnixImageName(String filename) {
        // Strips the .gz suffix, so FCS_PREFIX + 1.2_lin.tar.gz becomes FCS_PREFIX + 1.2_lin.tar;
        // callers check isUnixImage first.
        return filename.substring(0, filename.length() - GZIP_EXT.length());
    }

    public static void completeImage(String version) throws FabricException {
        // For an image already stored in its version directory: it logs the image and regenerates
        // the manifest with an import date.
        completeImage(version, new File(getImageDir(version), makeImageFilename(version)), true);
    }

    /**
     * With a null version, the raw upload is decompressed, its version is read from Image.mf, and
     * it is moved into its version directory. With a known version the file is assumed to be in
     * place already. Returns the generated manifest, which is null when the archive cannot be
     * read.
     */
    static ImageManifest completeImage(String version, File rawImageFile, boolean deleteRawImage) throws FabricException {
        Map<String, String> manifestValues = null;
        if(version == null) {
            rawImageFile = decompressImage(rawImageFile, deleteRawImage);

            Pair<String, Map<String, String>> versionInfo = getVersion(rawImageFile);
            version = versionInfo.first;
            manifestValues = versionInfo.second;

            File imageDir = getImageDir(version);
            // mkdirs returns false when the directory already exists, so a failed move deletes
            // only a directory created here.
            boolean isNewDir = imageDir.mkdirs();

            try {
                FileIOUtils.move(rawImageFile, new File(imageDir, makeImageFilename(version)));
            }
            catch(Exception exception) {
                if(isNewDir) {
                    FileIOUtils.deleteFileDir(imageDir);
                }
                throw new FabricException("Moving image to local storage failed.", exception);
            }
        }

        logInfo("Image '" + makeImageFilename(version) + "' saved to storage.");

        return generateImageManifest(version, true, manifestValues);
    }

    /**
     * Files not ending in .tar.gz are returned unchanged. Otherwise the archive is gunzipped to a
     * sibling file without .gz, and the original is deleted when deleteRawImage is set.
     */
    private static File decompressImage(File rawImageFile, boolean deleteRawImage) throws FabricException {
        try {
            if(!isUnixImage(rawImageFile.getName())) {
                return rawImageFile;
            }
            else {
                File imageFile = new File(rawImageFile.getParentFile().getAbsolutePath(), extractUnixImageName(rawImageFile.getName()));
                try(GZIPInputStream inStream = new GZIPInputStream(new FileInputStream(rawImageFile));
                        FileOutputStream outStream = new FileOutputStream(imageFile)) {
                    FileIOUtils.copy(inStream, outStream);
                }
                if(deleteRawImage) {
                    rawImageFile.delete();
                }
                return imageFile;
            }
        }
        catch(Exception exception) {
            throw new FabricException("Decompression of image failed.", exception);
        }
    }

    /**
     * Requires Version, Build and JDK entries in the manifest. Example: Version=3.4, Build=120,
     * JDK=1.8 gives 3.4.120_jdk8.
     */
    private static Pair<String, Map<String, String>> getVersion(File imageFile) throws FabricException {
        Map<String, String> values = getImageManifestValues(imageFile.getAbsolutePath());
        if(values == null || !(values.containsKey("Version") && values.containsKey("Build") &&
                values.containsKey("JDK"))) {
            throw new FabricException("Extraction of version from image failed.");
        }
        return new Pair<>(values.get("Version") + '.' + values.get("Build") + "_jdk" + getJDK(values),
                values);
    }

    /**
     * Keeps the text after the first dot, so 1.8 becomes 8 and 17 stays 17.
     */
    private static String getJDK(Map<String, String> values) {
        String jdk = values.get("JDK");
        int dotIndex = jdk.indexOf('.');
        return dotIndex != -1 ? jdk.substring(dotIndex + 1) : jdk;
    }

    //--    Methods for the Image Depot    -------------

    void dropImage(String version) throws FabricException {
        // Deletes the whole version directory, including archive, manifest and upgrade log; a
        // missing directory or a failed delete raises FabricException.
        File dir = new File(UPGRADE_DIR, version);
        if(!dir.exists()) {
            throw new FabricException("Image not found in depot.");
        }
        else if(!FileIOUtils.deleteFileDir(dir)) {
            throw new FabricException("Deleting image failed.");
        }
        logInfo("Image '" + version + "' dropped.");
    }

    List<String> listImageVersions() {
        // Each subdirectory of the depot counts as one version, and plain files are ignored.
        return Arrays.stream(new File(UPGRADE_DIR).listFiles())
                .filter(File::isDirectory)
                .map(File::getName)
                .collect(Collectors.toList());
    }

    /**
     * Version strings are used directly as directory names under .activator/dist.
     */
    public static File getImageDir(String version) {
        return new File(UPGRADE_DIR, version);
    }

    public static File getImageFile(String version) {
        return new File(getImageDir(version), makeImageFilename(version));
    }

    static File getImageFile(String version, OS os) {
        return new File(getImageDir(version), makeImageFilename(version, os));
    }

    static FrmFileReader getImageReader(String filename) throws Exception {
        // The second argument tells the reader whether the archive is a zip, which is decided by
        // the .zip suffix.
        return new FrmFileReader(new FileInputStream(filename), filename.endsWith(WIN_EXT));
    }

    /**
     * Generates the manifest file the first time it is requested, then reads it back. Any read
     * failure is logged and yields an empty ImageManifest that is not marked valid.
     */
    static ImageManifest getImageManifest(String version) {
        File manifestFile = getImageManifestFile(version);
        if(!manifestFile.exists()) {
            generateImageManifest(version, false);
        }
        try {
            ImageManifest manifest = (ImageManifest)Utils.readObjectFromXML(manifestFile.getAbsolutePath());
            manifest.setValid();
            return manifest;
        }
        catch(FabricException exception) {
            // A missing manifest file is logged without its cause
            if(exception.getCause() instanceof FileNotFoundException) {
                exception = new FabricException(exception.getMessage());
            }
            logException(exception, "Obtaining image manifest for '" + version + "' failed.", false);
            return new ImageManifest();
        }
    }

    private static ImageManifest generateImageManifest(String version, boolean addImportDate) {
        return generateImageManifest(version, addImportDate, null);
    }

    /**
     * Copies the Image.mf entries, converting ReleaseDate from epoch milliseconds, then adds Name
     * and Archive and, when asked, ImportDate. If the image file is missing, an empty unvalidated
     * manifest is still written; if the archive is unreadable, null is returned and nothing is
     * written.
     */
    private static ImageManifest generateImageManifest(String version, boolean addImportDate, Map<String, String> manifestValues) {
        ImageManifest manifest = new ImageManifest();

        File imageFile = getImageFile(version);
        if(imageFile.exists()) {
            if(manifestValues == null) {
                manifestValues = getImageManifestValues(imageFile.getAbsolutePath());
                if(manifestValues == null) { // The image archive could not be read
                    return null;
                }
            }

            for(Map.Entry<String, String> entry : manifestValues.entrySet()) {
                if(entry.getKey().equals("ReleaseDate")) {
                    manifest.addProperty(entry.getKey(), convertDateValue(entry.getValue()));
                }
                else {
                    manifest.addProperty(entry.getKey(), entry.getValue());
                }
            }
            // Name and Archive are added after the archive's own entries.
            manifest.addProperty("Name", version);
            manifest.addProperty("Archive", imageFile.getName());
            if(addImportDate) {
                manifest.addProperty("ImportDate", DATE_FORMAT.format(new Date()));
            }
            manifest.setValid();
        }

        try {
            // Write failures are logged, and the in-memory manifest is returned anyway.
            Utils.writeObjectToXML(manifest, getImageManifestFile(version).getAbsolutePath());
            logInfo("Image manifest generated for '" + version + "'.");
        }
        catch(FabricException exception) {
            logException(exception, "Generating image manifest for '" + version + "' failed.", false);
        }

        return manifest;
    }

    private static File getImageManifestFile(String version) {
        return new File(getImageDir(version), "ImageManifest.xdo");
    }

    /**
     * Reads the Image.mf entry inside the archive as key=value lines. Lines are trimmed, comments
     * starting with # and blank lines are skipped, and lines that do not split into exactly two
     * tokens are ignored. Any error is logged and gives null, which callers treat as an unreadable
     * archive.
     */
    private static Map<String, String> getImageManifestValues(String filename) {
        Map<String, String> result = new HashMap<>();
        try {
            try(FrmFileReader frmReader = getImageReader(filename); 
                    BufferedReader manifestReader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(frmReader.getFile("Image.mf"))))) {
                while(manifestReader.ready()) {
                    String line = manifestReader.readLine().trim();
                    if(!line.startsWith("#") && !line.isEmpty()) {
                        List<String> tokens = StringUtils.split(line, '=');
                        if(tokens.size() == 2) {
                            result.put(tokens.get(0), tokens.get(1));
                        }
                    }
                }
            }
            return result;
        }
        catch(Exception exception) {
            logException(exception, false);
        }
        return null;
    }

    /**
     * Shared format for the ReleaseDate and ImportDate values: two-digit year, 24-hour time.
     */
    final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MM/dd/yy HH:mm:ss");

    //--    Commands and Events    --------------------------

    public static final byte MNODE_CONNECT = 1;
    /**
     * Request types carried on a connection. processRequest handles MNODE_CONNECT, CLIENT_CONNECT,
     * START_TNODE, COMMAND, RESTART_MNODE and SHUTDOWN_ALL and answers any other type with null;
     * this class itself sends COMMAND, REQUEST, BROADCAST_COMMAND and SHUTDOWN_ALL to the node.
     */
    public static final byte CLIENT_CONNECT = 2;
    public static final byte RESTART_MNODE = 3;
    public static final byte SHUTDOWN_ALL = 4;
    public static final byte START_TNODE = 5;
    public static final byte IMPORT_FILE = 6;
    public static final byte EXPORT_FILE = 7;
    public static final byte COMMAND = 8;
    public static final byte REQUEST = 9;
    public static final byte BROADCAST_COMMAND = 10;
    public static final byte BROADCAST_REQUEST = 11;
    public static final byte OPEN_FILE_RAISER = 12;
    public static final byte CLOSE_FILE_RAISER = 13;

    //--    Request IDs    ---------------------------------

    public static final int GET_NODE_LOGS = 1;
    /**
     * Request ids sent to the node inside MNodeRequestData under the REQUEST type; this class
     * itself sends JOIN_SYSPLEX, GET_TNODE_NAMES and GET_MNODE_NAMES.
     */
    public static final int UPLOAD_IMAGE = 2;
    public static final int GET_START_TNODES_TIMEOUT = 3;
    public static final int START_TNODES = 4;
    public static final int STOP_TNODES = 5;
    public static final int JOIN_SYSPLEX = 6;
    public static final int GET_TNODE_NAMES = 7;
    public static final int CHECK_TNODES = 8;
    public static final int STOP_MNODES = 9;
    public static final int LIST_NODES = 10;
    public static final int GET_MNODE_NAMES = 11;
    public static final int CREATE_CLUSTER = 12;
    public static final int DROP_CLUSTER = 13;
    public static final int RESTART_TNODES = 14;

    //--    Data Objects for Commands    ---------------

    public static class ImageData extends CloneableDataObject {
        /**
         * Pairs an image file name with a set of node names.
         */
        public String filename;
        public Set<String> nodes;

        public ImageData(String filename, Set<String> nodes) {
            this.filename = filename;
            this.nodes = nodes;
        }
    }

    public static class UploadImageCommandData extends CloneableDataObject {
        public ActivatorMFSession session;
        public Map<String, ImageData> images;
        public boolean withWait;

        UploadImageCommandData(ActivatorMFSession session, Map<String, ImageData> images, boolean withWait) {
            this.session = session;
            this.images = images;
            this.withWait = withWait;
        }
    }

    public static class NodesCommandData extends CloneableDataObject {
        public ActivatorMFSession session;
        public boolean atDomain;
        public long nodeTimeout;

        NodesCommandData(ActivatorMFSession session, boolean atDomain, long nodeTimeout) {
            this.session = session;
            this.atDomain = atDomain;
            this.nodeTimeout = nodeTimeout;
        }
    }

    /**
     * Every overload fails with FabricException before sending anything when no node connection
     * exists.
     */
    Object invokeRequest(byte type) throws Exception {
        checkConnection();
        return mnodeConnection.invokeRequest(type);
    }

    Object invokeRequest(byte type, Object data) throws Exception {
        checkConnection();
        return mnodeConnection.invokeRequest(type, data);
    }

    Object invokeRequest(byte type, Object data, long timeout) throws Exception {
        checkConnection();
        return mnodeConnection.invokeRequest(type, data, timeout);
    }

    Object invokeCommand(Object data, long timeout) throws Exception {
        // The node answers COMMAND with serialised bytes, which are unpacked with the node
        // connection's own codec.
        return mnodeConnection.unpack((byte[])invokeRequest(COMMAND, data, timeout));
    }

    Map<String, Object> invokeBroadcastCommand(Object data, long timeout) throws Exception {
        // The reply maps each key to serialised bytes, and each value is unpacked separately; a
        // null reply becomes an empty map.
        Map<String, byte[]> response = (Map<String, byte[]>)invokeRequest(BROADCAST_COMMAND, data, timeout);
        Map<String, Object> result = new HashMap<>();
        if(response != null) {
            for(Map.Entry<String, byte[]> entry : response.entrySet()) {
                result.put(entry.getKey(), mnodeConnection.unpack(entry.getValue()));
            }
        }
        return result;
    }

    //--    Data Objects for Requests to Management Node    -----------------------------

    public static class MNodeRequestData extends CloneableDataObject {
        /**
         * Wraps a request id and its payload, so many node operations share the single REQUEST
         * type.
         */
        public int requestId;
        public Object data;

        public MNodeRequestData(int requestId, Object data) {
            this.requestId = requestId;
            this.data = data;
        }
    }

    Object invokeMNodeRequest(int requestId, Object data) throws Exception {
        // Applies a default timeout of 5000 ms.
        return invokeMNodeRequest(requestId, data, 5000L);
    }

    Object invokeMNodeRequest(int requestId, Object data, long timeout) throws Exception {
        checkConnection();
        return mnodeConnection.invokeRequest(REQUEST, new MNodeRequestData(requestId, data), timeout);
    }

    //--    Data Objects for Events    ----------------

    public static class EventData extends CloneableDataObject {
        /**
         * Event message sent to the node together with its scope; raiseEvent and the map-event log
         * forwarder both use it.
         */
        public ImmutableEventDatagram event;
        public EventScope eventScope;

        public EventData(ImmutableEventDatagram event, EventScope eventScope) {
            this.event = event;
            this.eventScope = eventScope;
        }
    }

    //--    Public Methods    ------------------------------------------------

    public boolean isNativeContext(MFSession session) {
        // Only sessions of the ActivatorMFSession type created by this class count as native.
        return session instanceof ActivatorMFSession;
    }

    public String getStartupDir() {
        return ctxDescriptor.getStartupDir();
    }

    void raiseEvent(ImmutableEventDatagram event, EventScope eventScope) throws Exception {
        // Events are dropped without an error when the node is not connected.
        if(hasConnection()) {
            mnodeConnection.sendMessage(new EventData(event, eventScope));
        }
    }

    protected void raiseSLMessage(SLMessage message, ActivatorMFSession session) {
        doRaiseSLMessage(message, session);
    }

    protected void raiseSLMessage(String text, ActivatorMFSession session) {
        doRaiseSLMessage(text, true, session);
    }

    protected void raiseSLMessageError(String text, ActivatorMFSession session) {
        doRaiseSLMessage(text, false, session);
    }

    protected void raiseSLMessageError(Throwable exception, ActivatorMFSession session) {
        doRaiseSLMessage(new SLMessage(exception, session), session);
    }

    private void doRaiseSLMessage(String text, boolean isOK, ActivatorMFSession session) {
        doRaiseSLMessage(new SLMessage(text, isOK, session), session);
    }

    /**
     * Replies go to the session's own connection, tagged with its session id; for sessions relayed
     * by the node, that connection was set to the node connection in getMFSession. Closed
     * connections are skipped and send errors are logged.
     */
    private void doRaiseSLMessage(SLMessage message, ActivatorMFSession session) {
        try {
            if(session.connection.isOpened()) {
                session.connection.sendMessage(session.getSessionId(), message);
            }
        }
        catch(Exception ex) {
            logException(ex);
        }
    }

    /**
     * True as soon as the node has authenticated, even if the connection has stopped being open
     * since; isMnodeConnected also checks that it is open.
     */
    boolean hasConnection() {
        return mnodeConnection != null;
    }

    private void checkConnection() throws FabricException {
        if(!hasConnection()) {
            throw new FabricException("Connection with managed node is not established.");
        }
    }

    //--    Inner Classes    --------------------------------------------------

    private class ConnectionStateHandlerImpl extends DefaultConnectionStateHandler {

        @Override
        public void onOpen(Connection connection, boolean isOutgoing) throws FabricException {
            ActivatorNetworkConnection networkConnection = (ActivatorNetworkConnection)connection;
            networkConnection.setSessionId(sessionIdAllocator.getNumber());
            synchronized(connections) {
                connections.put(networkConnection.getSessionId(), networkConnection);
            }
            connection.setPacketHandler(new PacketHandlerImpl(networkConnection));
        }

        @Override
        public void onClose(Connection connection, boolean isNormal) {
            // Normal closes leave the map entry in place; only abnormal closes remove it here.
            if(!isNormal) {
                long sessionId = ((ActivatorNetworkConnection)connection).getSessionId();
                synchronized(connections) {
                    connections.remove(sessionId);
                }
                // Losing the node connection starts a ShutdownWaiter, which acts on the shutdown
                // mode once the node has stopped.
                if(connection == mnodeConnection) {
                    mnodeConnection = null;
                    logInfo("Connection to Management Node closed.");
                    shutdownWaiter = new ShutdownWaiter();
                    shutdownWaiter.start();
                }
                else {
                    logInfo("Session with client '" + sessionId + "' closed.");
                }
            }
        }
    }

    //--    Class CommandData    ---------------------------

    public static class CommandData extends CloneableDataObject {
        /**
         * Wraps a command relayed by the node together with the session it belongs to and,
         * optionally, a target node name.
         */
        public String nodeName;
        public MFSession mfSession;
        public Object data;

        public CommandData(MFSession mfSession, Object data) {
            this.mfSession = mfSession;
            this.data = data;
        }

        public CommandData(String nodeName, MFSession mfSession, Object data) {
            this(mfSession, data);
            this.nodeName = nodeName;
        }
    }

    //--    Class PacketHandlerImpl    -----------------------
    
    private class PacketHandlerImpl extends ActivatorNetworkConnection.DefaultPacketHandler {
        /**
         * Set only after CLIENT_CONNECT, so it is non-null on client connections and null on the
         * node connection; invokeCommand and getMFSession branch on this.
         */
        ActivatorMFSession mfSession;

        PacketHandlerImpl(Connection connection) {
            super(connection);
        }

        @Override
        protected Object processRequest(byte type, byte[] bytes, Object data, long timeout) throws FabricException {
            switch(type) {
                case MNODE_CONNECT: {
                    AbstractSpecialSLSession.ConnectReplyData reply = authenticate((AbstractSpecialSLSession.ConnectRequestData)data);
                    // Once authenticated, this connection becomes mnodeConnection. Its PID is kept
                    // for killMnode, a pending ShutdownWaiter is stopped, and log monitor
                    // auto-initialisation is triggered.
                    mnodeConnection = connection;
                    mnodePid =  ((AbstractSpecialSLSession.ConnectRequestData)data).pid;
                    if(shutdownWaiter != null) {
                        shutdownWaiter.stop();
                        shutdownWaiter = null;
                    }
                    logInfo("Session with Management Node established.");
                    autoInitLogMonitor();
                    return reply;
                }
                case CLIENT_CONNECT: {
                    AbstractSpecialSLSession.ConnectRequestData connectData = (AbstractSpecialSLSession.ConnectRequestData)data;
                    AbstractSpecialSLSession.ConnectReplyData reply = authenticate(connectData);
                    // The session name is derived from the connection's session id, and the
                    // displayed node name comes from the authentication reply.
                    mfSession = new ActivatorMFSession(ActivatorSLSessionImpl.getMFSessionName(connection.sessionId), connectData.componentName, reply.user, connectData.slSessionName,
                        connection, reply.nodeName + "[Activator]", connectData.fromSlangTool);
                    logInfo("Session with client '" + connectData.slSessionName + "' established.");
                    return reply;
                }
                case START_TNODE: {
                    return startTnodeProcess(data);
                }
                case COMMAND: {
                    return invokeCommand(data, timeout);
                }
                case RESTART_MNODE: {
                    shutdownMode = ShutdownMode.RESTART;
                    break;
                }
                case SHUTDOWN_ALL: {
                    shutdownMode = ShutdownMode.SHUTDOWN_ALL;
                    break;
                }
                default:
                    return null;
            }
            return null;
        }

        private AbstractSpecialSLSession.ConnectReplyData authenticate(AbstractSpecialSLSession.ConnectRequestData data) throws FabricException {
            try {
                // Both the user name and the SHA-1 digest, computed with the connection's security
                // key, must match the runtime user.
                if(!user.getName().equals(data.userName) || !SHA1DigestCalculator.authenticate(user, data.digest, connection.getSecurityKey())) {
                    throw new FabricException("Authentication failed: invalid user name or password.");
                }
            }
            catch(SecurityManagerException exception) {
                throw new FabricException("Opening session to Activator failed.", exception);
            }
            return new AbstractSpecialSLSession.ConnectReplyData(user, Activator.this.getDomain(), ctxDescriptor.getContextName(), Banner.getBanner());
        }

        /**
         * The payload is the full command line for the node process. A start failure is returned
         * as a FabricException object inside the reply rather than thrown.
         */
        private Object startTnodeProcess(Object data) {
            logInfo("Starting managed node...");
            try {
                List<String> tnodeArgs = (List<String>)data;
                logInfo(tnodeArgs.toString());

                Utils.startProcessAsChild(tnodeArgs.toArray(new String[0]));
            }
            catch(Exception exception) {
                logException(exception, "Starting managed node failed.");
                return new FabricException("Start-up of node failed. Cause: " + exception.toString() + '.');
            }
            logInfo("Managed node started.");
            return null;
        }

        /**
         * Runs the command through the lexicon processor. Every failure becomes an SLResponse
         * carrying the exception, and unsupported or unparsable requests are not logged.
         */
        private SLResponse invokeCommand(Object data, long timeout) {
            try {
                return doInvokeCommand(lexiconProcessor, getMFSession(data), mfSession != null ? data : ((CommandData)data).data, timeout);
            }
            catch(Throwable exception) {
                if (!(exception instanceof UnsupportedRequestException) && !(exception instanceof ParsingException)) {
                    logException(exception, "Processing SLANG operation failed.");
                }
                return new SLResponse(exception);
            }
        }

        /**
         * On the node connection the payload is a CommandData; its session is rebound to this
         * connection so that replies travel back through the node.
         */
        private MFSession getMFSession(Object data) {
            if(mfSession != null) { // for clients
                return mfSession;
            }
            else {
                ((ActivatorMFSession)((CommandData)data).mfSession).connection = connection;
                return ((CommandData)data).mfSession;
            }
        }

        @Override
        public void onPacket(byte[] packet) {
            try {
                ByteBuffer buffer = ByteBuffer.wrap(packet);
                ActivatorNetworkConnection connection = connections.get(buffer.getLong());
                if(connection != null) {
                    connection.sendMessage(packet);
                }
                else {
                    // The buffer position is already past the session id, so unpacking starts at
                    // the payload.
                    Object object = this.connection.unpack(buffer);
                    if(logMonitor != null && object instanceof MapEvent && ((MapEvent)object).getEventId().equals("event.log.monitor.Stream")) {
                        logMonitor.forwardExternalEvent((MapEvent)object);
                    }
                }
            }
            catch(Exception ex) {
                logException(ex, "Packet processing failed.");
            }
        }
    }

    //--    Package Methods    ----------------------------------------------

    static void logInfo(String message) {
        Trace.logInfo(Activator.class, message);
    }

    static void logException(Throwable exception) {
        logException(exception, true);
    }

    static void logException(Throwable exception, boolean printStackTrace) {
        Trace.logException(Activator.class, exception, printStackTrace);
    }

    static void logException(Throwable exception, String message) {
        logException(exception, message, true);
    }

    /**
     * Logs the exception first, then the message as a separate error line.
     */
    static void logException(Throwable exception, String message, boolean printStackTrace) {
        logException(exception, printStackTrace);
        logError(message);
    }

    static void logError(String message) {
        Trace.logError(Activator.class, message);
    }
    
    /**
     * Parses the value as epoch milliseconds, for example 1500000000000, and formats it with
     * DATE_FORMAT in the default time zone; null or unparsable input gives an empty string.
     */
    private static String convertDateValue(String value) {
        try {
            if(value == null) {
                return "";
            }
            return DATE_FORMAT.format(new Date(Long.parseLong(value)));
        }
        catch(Exception e) {
            logException(e);
        }
        return "";
    }

    //--    Methods for Images    --------------------

    static void extractImage(File imageFile, File targetDir, final FileWriter logWriter) throws IOException {
        // Zip handling is chosen by the .zip suffix. Everything under platform/jre is skipped, and
        // extraction progress goes to the given writer.
        boolean isWindows = imageFile.getName().endsWith(WIN_EXT);
        try (final FrmFileReader reader = new FrmFileReader(new FileInputStream(imageFile), isWindows)) {
            Set<String> excludedPaths = new HashSet<>();
            excludedPaths.add("platform/jre");
            reader.extractTo(targetDir, excludedPaths, logWriter);
        }
    }

    /**
     * Lives in the version directory, so dropImage removes it together with the image.
     */
    static File getUpgradeLogFile(String version) {
        return new File(getImageDir(version), "Upgrade.log");
    }
}
