/*
 * Runs a management node that supervises a stored table of managed nodes and carries out commands
 * sent by activator sessions. doInit sets up, in order, the port ranges, the activator connection,
 * the log-forwarding consumer, the managed-node table, a periodic state monitor and a one-shot
 * auto-starter; doStart then runs them. Connect and disconnect callbacks and the monitor move each
 * node between RUNNING, DETACHED, SUSPECT and STOPPED while holding this container's lock, and
 * they raise an advisory on each change. Session commands (image upload, starting or stopping task
 * nodes, stopping management nodes, creating or dropping a cluster) send slang requests to this
 * node and to the other management nodes, and report progress to the session as SL messages.
 */
package com.alvitra.tools.mnode;

import com.alvitra.Trace;
import com.alvitra.cli.tlp.FabricConnection;
import com.alvitra.cli.tlp.FabricConnectionException;
import com.alvitra.lib.concurrent.FabricThreadManager;
import com.alvitra.lib.concurrent.worker.MonitorWorker;
import com.alvitra.lib.concurrent.worker.SingleTaskWorker;
import com.alvitra.lib.numalloc.LongNumberAllocatorSimple;
import com.alvitra.omf.java.JSerializerException;
import com.alvitra.omf.java.SerialSchema;
import com.alvitra.omf.java.SerialSupport;
import com.alvitra.repository.cache.TFCacheException;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.deploy.CtxDeploymentDescriptor;
import com.alvitra.runtime.deploy.DeployUtils;
import com.alvitra.runtime.deploy.StDeployGenerator;
import com.alvitra.runtime.mf.operation.AtNodeOrAtDomainModifier;
import com.alvitra.runtime.mf.operation.moderator.ListNodesOperation;
import com.alvitra.runtime.mf.operation.moderator.ShutdownOperation;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.OpaqueDatagram;
import com.alvitra.sdo.operation.PseudoSLResponse;
import com.alvitra.sdo.operation.SLFileMessage;
import com.alvitra.sdo.operation.SLMessage;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.EventAsyncConsumer;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.FabricRequestListener;
import com.alvitra.sef.container.ContainerFactory;
import com.alvitra.sef.container.ContainerLockSupport;
import com.alvitra.sef.dispatcher.AbstractMNodeContainer;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.exchange.FabricCluster;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.sef.moderator.RequestConsumerReference;
import com.alvitra.sef.trace.TraceConfigurator;
import com.alvitra.sef.trace.TraceRecord;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.file.SLFileUtils;
import com.alvitra.slex.file.SLFileUtilsFactory;
import com.alvitra.slex.slang.SLSession;
import com.alvitra.slex.slang.SLSessionException;
import com.alvitra.tools.log.monitor.LogEventSource;
import com.alvitra.tools.mnode.activator.Activator;
import com.alvitra.tools.mnode.activator.ActivatorMFSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The non-transient fields hold the container's configuration. The transient managers and workers
 * are rebuilt by doInit on every initialisation. Setters call onUpdate only when a value really
 * changes.
 */
public class MNodeContainer extends AbstractMNodeContainer {

    /**
     * Takes a value: the next command-line argument becomes the Java executable path.
     * parseOtherArg rejects a second occurrence.
     */
    public static final String JAVA_EXE_PATH_PARAMETER = "-java-exe-path";
    /**
     * A bare flag. When it is present, doStart does not start the managed-node auto-starter.
     */
    public static final String NO_AUTO_START_PARAMETER = "-no-auto-start";

    /**
     * The cast assumes the shared context was created as an MNodeRuntimeContext, which the
     * launcher's initRuntimeInstance arranges. Any other context type would throw a
     * ClassCastException here.
     */
    public static MNodeRuntimeContext getContext() {
        return (MNodeRuntimeContext) context;
    }

    /**
     * The launcher does all argument parsing and startup. Its two extra options are then read back
     * by the container through the launcher field.
     */
    public static void main(String[] args) {
        new MNodeLauncher().launch(args);
    }

    /**
     * Extends the base launcher with the two options above. The parsed values stay on this object,
     * and the container reads them later by casting launcher.
     */
    public static class MNodeLauncher extends ContainerLauncher {

        /**
         * Null unless -java-exe-path was given. Read by getJavaExePath and getJavaHomePath.
         */
        String javaExePath;
        boolean noAutoStart = false;

        @Override
        protected String getJavaParametersHelp() {
            return "";
        }

        @Override
        protected void printDescription(PrintStream out) {
            out.println("\n    TruFabric Management Node\n    Release " + Version.getVersion());
        }

        @Override
        protected void printJavaParametersDescription() {
        }

        /**
         * Returns the index of the last argument it consumed. Example: for args ["-java-exe-path",
         * "/opt/jdk/bin", "-x"] and iArg 0, it returns 1, so the caller continues at "-x".
         * Arguments it does not recognise are handed to the superclass unchanged.
         */
        @Override
        protected int parseOtherArg(String arg, String[] args, int iArg) {
            if (arg.equals(JAVA_EXE_PATH_PARAMETER)) {
                // A repeated option is a parsing error rather than a silent override.
                if (javaExePath != null) {
                    exit("Parsing error: several '" + JAVA_EXE_PATH_PARAMETER +
                        "' parameters specified.");
                }

                // Steps onto the value slot. When the option is the last argument, there is no
                // value and exit is called with a parsing error.
                iArg++;
                if (iArg >= args.length) {
                    exit("Parsing error: value of '" + JAVA_EXE_PATH_PARAMETER +
                        "' parameter missed.");
                }
                javaExePath = args[iArg];
            } else if (arg.equals(NO_AUTO_START_PARAMETER)) {
               noAutoStart = true;
            } else {
               return super.parseOtherArg(arg, args, iArg);
            }
            return iArg;
        }

        @Override
        protected String getExecutableName() {
            return "mnode";
        }

        @Override
        protected String getTraceFilename() {
            return "mnode.traces";
        }

        /**
         * Calls MNodeRuntimeContext.getInstance() only for its effect and discards the result.
         * getContext later relies on the context being of that type.
         */
        @Override
        protected void initRuntimeInstance() {
            MNodeRuntimeContext.getInstance();
        }

        @Override
        protected ContainerFactory getContainerFactory() {
            return new MNodeContainerFactory(RuntimeContext.getInstance());
        }

    }

    /**
     * Created at construction, replaced by setActivatorURL or doInit, and nulled by
     * onContextUnload. That is why almost every method that uses it checks it for null first.
     */
    ActivatorConnection activator = new ActivatorConnection();

    /**
     * The ports are boxed so that they can be null. initPort treats null the same as 0 ("not
     * specified") and substitutes the default.
     */
    Integer minTlpPort = DEFAULT_MIN_TLP_PORT;
    Integer maxTlpPort = DEFAULT_MAX_TLP_PORT;
    Integer minHttpPort = DEFAULT_MIN_HTTP_PORT;
    Integer maxHttpPort = DEFAULT_MAX_HTTP_PORT;

    transient ManagedNodes managedNodes;

    transient ManagedNodesStarter managedNodesStarter;

    transient StateMonitor stateMonitor;

    /**
     * Default ranges: TLP ports 6000 to 6999 and HTTP ports 8000 to 8999. These are used by
     * initPort and by the *Positive getters.
     */
    static final Integer DEFAULT_MIN_TLP_PORT = 6000;
    static final Integer DEFAULT_MAX_TLP_PORT = 6999;
    static final Integer DEFAULT_MIN_HTTP_PORT = 8000;
    static final Integer DEFAULT_MAX_HTTP_PORT = 8999;

    /**
     * Returns null after onContextUnload has dropped the activator.
     */
    public String getActivatorURL() {
        return activator != null ? activator.getUrl() : null;
    }

    /**
     * Returns true only when something changed. A null address is ignored. The comparison ignores
     * case, so "HOST:9000" replacing "host:9000" counts as unchanged and does not call onUpdate.
     * If the activator was dropped, a new connection is built around the address.
     */
    public boolean setActivatorURL(String newAdress) {
        if (newAdress != null) {
            if (activator == null) {
                activator = new ActivatorConnection(newAdress);
                onUpdate();
                return true;
            } else if (!newAdress.equalsIgnoreCase(getActivatorURL())) {
                activator.setUrl(newAdress);
                onUpdate();
                return true;
            }
        }
        return false;
    }

    /**
     * Unboxes the field, so it needs a non-null value. After doInit has run, initPort guarantees
     * one.
     */
    public int getMinTlpPort() {
        return minTlpPort;
    }

    /**
     * Falls back to the default for zero or negative values. Example: minTlpPort -1 gives 6000.
     * The stored field is left as it is.
     */
    int getMinTlpPortPositive() {
        return minTlpPort > 0 ? minTlpPort : DEFAULT_MIN_TLP_PORT;
    }

    /**
     * The Integer field is unboxed and compared numerically with the int argument. Setting the
     * current value again does nothing.
     */
    public void setMinTlpPort(int aMinTlpPort) {
        if (minTlpPort != aMinTlpPort) {
            minTlpPort = aMinTlpPort;
            onUpdate();
        }
    }

    public int getMaxTlpPort() {
        return maxTlpPort;
    }

    /**
     * Same fallback rule as above. Example: 0 gives 6999.
     */
    int getMaxTlpPortPositive() {
        return maxTlpPort > 0 ? maxTlpPort : DEFAULT_MAX_TLP_PORT;
    }

    public void setMaxTlpPort(int aMaxTlpPort) {
        if (maxTlpPort != aMaxTlpPort) {
            maxTlpPort = aMaxTlpPort;
            onUpdate();
        }
    }

    public int getMinHttpPort() {
        return minHttpPort;
    }

    /**
     * Same fallback rule. Example: -5 gives 8000.
     */
    int getMinHttpPortPositive() {
        return minHttpPort > 0 ? minHttpPort : DEFAULT_MIN_HTTP_PORT;
    }

    public void setMinHttpPort(int aMinHttpPort) {
        if (minHttpPort != aMinHttpPort) {
            minHttpPort = aMinHttpPort;
            onUpdate();
        }
    }

    public int getMaxHttpPort() {
        return maxHttpPort;
    }

    /**
     * Same fallback rule. Example: 0 gives 8999.
     */
    int getMaxHttpPortPositive() {
        return maxHttpPort > 0 ? maxHttpPort : DEFAULT_MAX_HTTP_PORT;
    }

    public void setMaxHttpPort(int aMaxHttpPort) {
        if (maxHttpPort != aMaxHttpPort) {
            maxHttpPort = aMaxHttpPort;
            onUpdate();
        }
    }

    /**
     * Reads the value parsed by MNodeLauncher. It is null when the option was not given.
     */
    String getJavaExePath() {
        return ((MNodeLauncher)launcher).javaExePath;
    }

    /**
     * Derives a Java home only when the configured path is an existing directory named "bin" (case
     * ignored) that has a parent. Example: "/opt/jdk/bin" gives "/opt/jdk". "/opt/jdk/bin/java"
     * gives null because it is not a directory, and so does a bin directory that does not exist.
     */
    String getJavaHomePath() {
        String javaExePath = getJavaExePath();
        if (javaExePath != null) {
            File file = new File(javaExePath);
            if (file.isDirectory() && file.getName().equalsIgnoreCase("bin") &&
                    file.getParentFile() != null) {
                return file.getParentFile().getAbsolutePath();
            }
        }
        return null;
    }

    /**
     * The order matters. Ports are validated first. The activator exists before the log consumer
     * is created, because the consumer's handler forwards through that field. The table is loaded
     * and checked before the two workers are built. The workers are only constructed here; doStart
     * starts them.
     */
    @Override
    public void doInit() throws FabricException {
        super.doInit();

        minTlpPort = initPort("minTlpPort", minTlpPort, DEFAULT_MIN_TLP_PORT);
        maxTlpPort = initPort("maxTlpPort", maxTlpPort, DEFAULT_MAX_TLP_PORT);
        minHttpPort = initPort("minHttpPort", minHttpPort, DEFAULT_MIN_HTTP_PORT);
        maxHttpPort = initPort("maxHttpPort", maxHttpPort, DEFAULT_MAX_HTTP_PORT);

        if (activator == null) {
            activator = new ActivatorConnection();
            // Marks the configuration as changed because a default connection was put in.
            isUpdated = true;
        }
        activator.init(this);

        createLogEventConsumer();

        managedNodes = new ManagedNodes();

        loadManagedNodes();

        managedNodes.check();

        stateMonitor = new StateMonitor();

        managedNodesStarter = new ManagedNodesStarter();
    }

    /**
     * Null or 0 gives the default, logs a warning and sets isUpdated. A negative value throws
     * FabricException. A positive value is returned unchanged. Example: minHttpPort null gives
     * 8000 plus a warning.
     */
    private int initPort(String configurationName, Integer port, Integer defaultPort)
            throws FabricException {
        if (port == null || port == 0) {
            logWarning("Parameter '" + configurationName + "' is not specified. Default value '" +
                defaultPort + "' will be used.");
            isUpdated = true;
            return defaultPort;
        } else {
            try {
                if (port < 0) {
                    throw new FabricException("Parameter '" + configurationName +
                        "' must be positive.");
                }
                return port;
            } catch (NumberFormatException ex) {
                throw new FabricException("Parameter '" + configurationName +
                    "' has invalid format.", ex);
            }
        }
    }

    /**
     * A cache failure is treated as an old-format table only when its cause chain contains a
     * JSerializerException. In every other case, and when the old-format load also fails, the
     * original TFCacheException is rethrown.
     */
    private void loadManagedNodes() throws FabricException {
        try {
            managedNodes.load(false);
        } catch(TFCacheException ex) {
            // Support loading from old format for backward compatibility
            Exception e = Utils.getCause(ex, JSerializerException.class);
            if (e != null) {
                logWarning("Trying to load system table 'ManagedNodes' from old format...");
                if (!loadOldManagedNodes()) {
                    throw ex;
                }
            } else {
                throw ex;
            }
        }
    }

    /**
     * Nulls the workers after dropping the log consumer, so a later doStop skips them through its
     * null checks.
     */
    @Override
    protected void doDestroy() {
        dropLogEventConsumer();
        managedNodesStarter = null;
        stateMonitor = null;
        super.doDestroy();
    }

    /**
     * Only the exact command "shutdown all" is acted on. It first sends the activator request
     * through onShutdownAll and then performs the normal shutdown. Any other unknown command is
     * ignored.
     */
    @Override
    protected StdinShutdownInitiator createShutdownInitiator() {
        return new StdinShutdownInitiator() {

            @Override
            protected void processOtherCommand(String command) {
                if (command.equals("shutdown all")) {
                    onShutdownAll();
                    super.doShutdown(command);
                }
            }
        };
    }

    /**
     * Needs doInit to have created stateMonitor and managedNodesStarter. The activator and the
     * monitor always start; the auto-starter starts unless -no-auto-start was given.
     */
    @Override
    protected void doStart() {
        super.doStart();
        activator.start();
        stateMonitor.start();
        if (!((MNodeLauncher)launcher).noAutoStart) {
            managedNodesStarter.start();
        }
    }

    /**
     * Stops in the reverse order of doStart. Each field is checked for null because doDestroy or
     * onContextUnload may already have cleared it.
     */
    @Override
    protected void doStop() {
        if (managedNodesStarter != null) {
            managedNodesStarter.stop();
        }
        if (stateMonitor != null) {
            stateMonitor.stop();
        }
        if (activator != null) {
            activator.stop();
        }
        super.doStop();
    }

    /**
     * After this, getActivatorURL returns null, and sendMessage and invokeRequestToActivator do
     * nothing.
     */
    @Override
    protected void onContextUnload() {
        if (activator != null) {
            activator.destroy();
            activator = null;
        }
        super.onContextUnload();
    }

    /**
     * Sends request code 4, and only when an activator exists and reports itself ready.
     */
    void onShutdownAll() {
        if (activator != null && activator.isReady()) {
            invokeRequestToActivator((byte) 4);
        }
    }

    /**
     * Sends request code 3 without a readiness check. Failures are only logged by
     * invokeRequestToActivator.
     */
    void onRestart() {
        invokeRequestToActivator((byte) 3);
    }

    long getProcessID() {
        return getContext().getModerator().getFabricNode().getProcessID();
    }

    public String getUserName() {
        return getContext().getUserName();
    }

    public String getPassword() {
        return getContext().getPassword();
    }

    /**
     * These overrides only call the superclass. Declaring them here as protected also makes them
     * reachable from the other classes of this package, and the nested workers call several of
     * them.
     */
    @Override
    protected FabricConnection getFabricConnection() {
        return super.getFabricConnection();
    }

    @Override
    protected String getConnectionFullName(String nodeName) {
        return super.getConnectionFullName(nodeName);
    }

    @Override
    protected List<FabricNodeReference> getMNodes() {
        return super.getMNodes();
    }

    @Override
    protected ManagementNode getManagementNodeObject(String nodeContext) throws Exception {
        return super.getManagementNodeObject(nodeContext);
    }

    @Override
    protected SLSession createSLSession() throws FabricConnectionException, SLSessionException {
        return super.createSLSession();
    }

    @Override
    protected SLSession createSLSession(String nodeName) throws FabricConnectionException, SLSessionException {
        return super.createSLSession(nodeName);
    }

    @Override
    protected RequestConsumerReference createRequestConsumer(String consumerName, FabricRequestListener listener, EventScope scope) throws Exception {
        return super.createRequestConsumer(consumerName, listener, scope);
    }

    @Override
    public void dropSystemConsumer(String consumerName) {
        super.dropSystemConsumer(consumerName);
    }

    @Override
    protected void raiseEvent(ImmutableEventDatagram event, EventScope scope) throws Exception {
        super.raiseEvent(event, scope);
    }

    ManagedNodes getManagedNodes() {
        return managedNodes;
    }

    /**
     * Synchronised on the container, the same lock the StateMonitor holds, so a callback and a
     * monitor pass never update a node at the same time. Fabric nodes that are not in the managed
     * table are ignored.
     */
    synchronized void onNodeConnect(FabricNodeReference nodeReference) {
        ManagedNode mn = managedNodes.getNode(nodeReference.getName());
        if (mn != null) {
            mn.setLastAttachTime(System.currentTimeMillis());
            setRunningState(nodeReference, mn);
        }
    }

    /**
     * Decision order: if the node's lock file shows it stopped, the state becomes STOPPED.
     * Otherwise an intentional detach gives DETACHED, which the monitor turns into SUSPECT after a
     * minute. An unexpected disconnect gives SUSPECT at once. The detach time is recorded before
     * the decision, because the monitor measures from it.
     */
    synchronized void onNodeDisconnect(FabricNodeReference nodeReference, boolean intentionally) {
        ManagedNode mn = managedNodes.getNode(nodeReference.getName());
        if (mn != null) {
            mn.setLastDetachTime(System.currentTimeMillis());
            if (isNodeStopped(mn)) {
                setStoppedState(mn);
            } else if (intentionally) {
                mn.setState(ManagedNode.State.DETACHED);
                raiseStateAdvisory(mn);
            } else {
                setSuspectState(mn);
            }
        }
    }

    /**
     * Passes 60000 to MonitorWorker. Each pass re-derives every idle node's state from the fabric
     * and from its lock file.
     */
    private class StateMonitor extends MonitorWorker {

        protected StateMonitor() throws FabricException {
            super("FSYS:MNode:StateMonitor", "Monitors a state of managed nodes.", 60000);
        }

        /**
         * Holds the container lock for the whole pass and skips nodes with a start or stop in
         * progress. For each remaining node: a ready fabric node becomes RUNNING if it is not
         * already; a stopped lock makes it STOPPED if it is not already; otherwise a SUSPECT node
         * gets its advisory raised again on each pass, a DETACHED node is checked against its
         * timeout, and any other state becomes SUSPECT.
         */
        @Override
        protected void doExecute() throws FabricException {
            synchronized (MNodeContainer.this) {
                getManagedNodes().getNodes().stream()
                    .filter(managedNode -> !managedNode.isStartOrStopOperationInProgress())
                    .forEach(managedNode -> {
                        FabricNodeReference node = getFabricNode(managedNode.getName());
                        if (node != null && node.isReady()) {
                            if (!managedNode.isRunning()) {
                                setRunningState(node, managedNode);
                            }
                        } else if (isNodeStopped(managedNode)) {
                            if (managedNode.getState() != ManagedNode.State.STOPPED) {
                                setStoppedState(managedNode);
                            }
                        } else {
                            if (managedNode.getState() == ManagedNode.State.SUSPECT) {
                                raiseStateAdvisory(managedNode);
                            } else if (managedNode.getState() == ManagedNode.State.DETACHED) {
                                // a detached node turns suspect after a minute without reattaching
                                if (managedNode.lastDetachTime > 0 &&
                                    System.currentTimeMillis() - managedNode.lastDetachTime >= 60000) {
                                    setSuspectState(managedNode);
                                }
                            } else {
                                setSuspectState(managedNode);
                            }
                        }
                    });
            }
        }

    }

    /**
     * Returns true when the node is already STOPPED, or when its lock shows it stopped (it is then
     * set to STOPPED and an advisory is raised). Returns false when the node still appears to be
     * running.
     */
    synchronized boolean checkStoppedState(ManagedNode managedNode) {
        if (managedNode.getState() != ManagedNode.State.STOPPED) {
            if (isNodeStopped(managedNode)) {
                setStoppedState(managedNode);
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * A node counts as stopped when its directory has no lock file, or when the lock is not held
     * by another VM. An IOException while checking counts as not stopped.
     */
    private static boolean isNodeStopped(ManagedNode managedNode) {
        ContainerLockSupport.RemoteNodeLock remoteNodeLock =
            ContainerLockSupport.getRemoteNodeLock(managedNode.getDir());
        try {
            return !remoteNodeLock.existsLockFile() || !remoteNodeLock.isLockedByAnotherVM();
        } catch(IOException ex) {
            return false;
        }
    }

    /**
     * Asks the managed node for its ManagementNode object. The node becomes RUNNING, with the
     * fabric node's process id, only if that object names this management node (case ignored). A
     * different name, a missing object or any exception leaves the state unchanged and is logged,
     * never thrown.
     */
    private void setRunningState(FabricNodeReference node, ManagedNode managedNode) {
        try {
            ManagementNode tnode = getManagementNodeObject(managedNode.getName());
            if (tnode != null) {
                if (getContext().getName().equalsIgnoreCase(tnode.getName())) {
                    managedNode.setState(ManagedNode.State.RUNNING);
                    managedNode.setPid(node.getProcessID());
                    raiseStateAdvisory(managedNode);
                } else {
                    logError("Wrong node name '" + tnode.getName() + "' in " +
                        "ManagementNode object of node '" + managedNode.getName() +
                        "' (expected '" + getContext().getName() + "'). Skipping status update...");
                }
            } else {
                logError("Obtaining ManagementNode object from node '" +
                    managedNode.getName() + "' failed. Skipping status update...");
            }
        } catch(Exception ex) {
            logException(ex);
            logError("Setting RUNNING state to managed node '" + managedNode.getName() +
                "' failed.");
        }
    }

    /**
     * STOPPED clears the process handle and sets the pid to -1. SUSPECT and DETACHED keep both.
     */
    void setStoppedState(ManagedNode managedNode) {
        managedNode.setState(ManagedNode.State.STOPPED);
        managedNode.setProcess(null);
        managedNode.setPid(-1);
        raiseStateAdvisory(managedNode);
    }

    private void setSuspectState(ManagedNode managedNode) {
        managedNode.setState(ManagedNode.State.SUSPECT);
        raiseStateAdvisory(managedNode);
    }

    /**
     * A failure to raise the advisory is logged only. The state change already made to the node
     * stays in place.
     */
    private void raiseStateAdvisory(ManagedNode managedNode) {
        try {
            raiseAdvisory(new ManagedNodeStateAdvisory(managedNode.getName(), managedNode.getState(),
                    managedNode.getPid()));
        } catch(Exception ex) {
            logException(ex);
            logError("Raising ManagedNodeStateAdvisory for managed node '" +
                managedNode.getName() + "' failed.");
        }
    }

    /**
     * A single-task worker that runs once per start. It waits one second, then opens one SL
     * session and requests each auto-start node in turn. Nodes already running or with an
     * operation in progress are skipped with an info log. One node's failure is logged and does
     * not stop the others.
     */
    private class ManagedNodesStarter extends SingleTaskWorker {

        protected ManagedNodesStarter() {
            super("FSYS:MNode.ManagedNodesStarter", "Starts managed nodes.");
        }

        @Override
        protected void doExecute() throws FabricException, InterruptedException {
            if (!managedNodes.isEmpty()) {
                List<ManagedNode> autoStartNodes = getManagedNodes().getNodes().stream()
                    .filter(ManagedNode::isAutoStart)
                    .collect(Collectors.toList());
                if (!autoStartNodes.isEmpty()) {
                    Thread.sleep(1000);
                    Trace.logInfo(this, "Auto starting managed nodes...");
                    SLSession slSessionContainer;
                    try {
                        // Without a session no node can be started, so the worker logs the failure
                        // and ends.
                        slSessionContainer = createSLSession();
                    } catch(Exception ex) {
                        logException(ex);
                        logError("Opening SLANG session failed.");
                        return;
                    }
                    for (ManagedNode managedNode : autoStartNodes) {
                        if (managedNode.isRunning()) {
                            logInfo("Managed node '" + managedNode.getName() +
                                "' already running.");
                        } else if (managedNode.isOperationInProgress()) {
                            logInfo("Operation " + managedNode.isOperationInProgress() +
                                " already running for managed node '" + managedNode.getName() + "'.");
                        } else {
                            logInfo("Starting managed node '" + managedNode.getName() + "'...");
                            try {
                                if (managedNode.getDelayBeforeStart() != 0) {
                                    try {
                                        // delayBeforeStart is in seconds. An interrupt during this
                                        // wait closes the shared session before propagating, which
                                        // ends the whole run.
                                        Thread.sleep(managedNode.getDelayBeforeStart() * 1000);
                                    } catch(InterruptedException ex) {
                                        slSessionContainer.close();
                                        throw ex;
                                    }
                                }
                                // Example: a startTimeout of 30 sends "start managed node n1
                                // timeout 30 with wait" and waits 40000 ms, ten seconds longer
                                // than the node's own start timeout.
                                SLResponse response = slSessionContainer.slangRequest(
                                    "start managed node "+ managedNode.getName() +
                                    " timeout " + managedNode.getStartTimeout() + " with wait",
                                    (managedNode.getStartTimeout() + 10) * 1000);
                                if (!response.isOK()) {
                                    logError("Staring managed node '" + managedNode.getName() +
                                        "' failed. Cause: " + (response.getText() != null ?
                                        response.getText() : response.getException()));
                                } else {
                                    logInfo("Managed node '" + managedNode.getName() +
                                        "' started.");
                                }
                            } catch(Exception ex) {
                                logException(ex);
                                logError("Staring managed node '" + managedNode.getName() +
                                    "' failed.");
                            }
                        }
                    }
                    // Reached after the loop because each per-node exception is caught inside it.
                    slSessionContainer.close();
                    Trace.logInfo(this, "Managed nodes started.");
                }
            }
        }

    }

    /**
     * A no-op without an activator. Any exception is logged together with an error line and is not
     * passed to the caller.
     */
    void invokeRequestToActivator(final byte request) {
        try {
            if (activator != null) {
                activator.invokeRequest(request);
            }
        } catch(Exception ex) {
            Trace.logException(this, ex, true);
            Trace.logError(this, "Sending command to Activator failed.");
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Object invokeRoutedContainerRequest(String containerName, byte[] request, long timeoutInMilliseconds) throws Exception {
        return super.invokeRoutedContainerRequest(containerName, request, timeoutInMilliseconds);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Map<String, Object> broadcastRoutedContainerRequest(byte[] request, long timeoutInMilliseconds) throws Exception {
        return super.broadcastRoutedContainerRequest(request, timeoutInMilliseconds);
    }

    /**
     * Routed requests go only through the activator. Without one, the call fails with a
     * FabricException instead of returning null.
     */
    @Override
    protected byte[] invokeRoutedRequest(byte[] request, long timeoutInMilliseconds) throws Exception {
        if (activator != null) {
            return activator.invokeRoutedRequest(request, timeoutInMilliseconds);
        }
        throw new FabricException("Connection with Activator is not established.");
    }

    /**
     * Both sendMessage forms drop the message silently when no activator exists.
     */
    void sendMessage(Object message) throws Exception {
        if (activator != null) {
            activator.sendMessage(message);
        }
    }

    void sendMessage(long sessionId, Object message) throws Exception {
        if (activator != null) {
            activator.sendMessage(sessionId, message);
        }
    }

    /**
     * Maps node names to absolute log paths. This node is included only when tracing has a log
     * file. A managed node's relative log path is resolved against that node's directory. Example:
     * dir "/srv/n1" and log "n1.log" give "/srv/n1/n1.log". A managed node with the same name as
     * this node would replace this node's entry.
     */
    Map<String, String> getNodeLogs() {
        Map<String, String> result = new HashMap<>();
        File logFile = TraceConfigurator.getInstance().getLogFile();
        if (logFile != null) {
            result.put(getContext().getName(), logFile.getAbsolutePath());
        }
        for (ManagedNode mnode : managedNodes.getNodes()) {
            File file = new File(mnode.getLog());
            result.put(
                mnode.getName(),
                file.isAbsolute() ? file.getAbsolutePath() :
                    new File(mnode.getDir() + "/" + mnode.getLog()).getAbsolutePath()
            );
        }
        return result;
    }

    /**
     * Unlike getNodeLogs, this first tries the log path as given, which resolves relative paths
     * against the process working directory. Only if that file does not exist is it resolved
     * against the node's directory. The result is canonicalised. An unknown name throws "Node not
     * found.".
     */
    File getLogFile(String nodeName) throws Exception {
        ManagedNode managedNode = getManagedNodes().getNode(nodeName);
        if (managedNode != null) {
            File file = new File(managedNode.getLog());
            if (!file.exists()) {
                file = new File(new File(managedNode.getDir()), managedNode.getLog());
            }
            return file.getCanonicalFile();
        }
        throw new Exception("Node not found.");
    }

    /**
     * Canonicalises the node's stored directory. Unknown names throw the same "Node not found."
     * exception.
     */
    File getWorkingDir(String nodeName) throws Exception {
        ManagedNode managedNode = getManagedNodes().getNode(nodeName);
        if (managedNode != null) {
            return new File(managedNode.getDir()).getCanonicalFile();
        }
        throw new Exception("Node not found.");
    }

    /**
     * Offers every managed node name as a completion. The scripts typed so far are not used to
     * filter the list.
     */
    static class NodeCompletionAdviser
        extends AtNodeOrAtDomainModifier.NodeCompletionAdviser<MNodeRuntimeContext> {

        @Override
        public List<String> getCompletions(String incompleteScript, String processedScript,
                MNodeRuntimeContext providerObject, MFSession session) {
            return providerObject.getManagedNodes().stream()
                .map(ManagedNode::getName)
                .collect(Collectors.toList());
        }

    }

    /**
     * In synchronous mode the upload runs on the caller's thread and a plain SLResponse is
     * returned when it is done. Otherwise a thread waits 500 ms, uploads, and then raises a
     * null-text message, as the other background commands do, while the caller gets a
     * PseudoSLResponse at once.
     */
    Object uploadImage(ActivatorMFSession session, Map<String, Activator.ImageData> images,
            boolean synchronous) {
        if (synchronous) {
            doUploadImage(session, images);
            return new SLResponse();
        } else {
            FabricThreadManager.getInstance()
                .createThread("FSYS:Activator.UploadImage",
                    "Uploads images to management nodes.",
                    () -> {
                        Utils.sleep(500);
                        doUploadImage(session, images);
                        raiseNullSLMessage(session);
                    }
                )
                .start();
            return new PseudoSLResponse();
        }
    }

   private void doUploadImage(ActivatorMFSession session, Map<String, Activator.ImageData> images) {
       // The list of management nodes is read once and reused for every image version in the map.
       List<FabricNodeReference> mnodes = getMNodes();
        for (Map.Entry<String, Activator.ImageData> imageEntry : images.entrySet()) {
            doUploadImage(mnodes, session, imageEntry.getKey(), imageEntry.getValue());
        }
   }

    /**
     * With a null node set, the image goes to every management node. Otherwise remove() both
     * selects and consumes names, so the caller's set shrinks to the names that matched no
     * management node. For each target the steps are: create the image directory, upload the file,
     * then validate it with a 5000 ms CompleteImageOperation request.
     */
    private void doUploadImage(List<FabricNodeReference> mnodes, ActivatorMFSession session,
            String version, Activator.ImageData imageData) {
        for (FabricNodeReference mnode : mnodes) {
            if (imageData.nodes == null || imageData.nodes.remove(mnode.getName())) {
                raiseSLMessage("\nSynchronizing image " + version + " in " + mnode.getName() + "...\n\n", session);
                try (FileInputStream fis = new FileInputStream(imageData.filename)) {
                    SLFileUtils fileUtils = (SLFileUtils)new SLFileUtilsFactory().create(
                        getConnectionFullName(mnode.getName()),
                        message -> {
                            raiseSLMessage(new SLMessage(((SLFileMessage) message).getText("upload"), session), session);
                        },
                        imageData.filename, session.getSLSessionData().getTransferBufferSize());
                    // The directory is named after the image version and created on the target
                    // before the file is sent into it.
                    fileUtils.createDirectory(Activator.getImageDir(version).getPath());
                    fileUtils.createFile(fis, fis.available(), true);
                    raiseSLMessage("\nValidating image...", session);
                    SLResponse sln = invokeSlangRequest(
                        mnode.getName(),
                        new CompleteImageOperation.Definition(version, true),
                        session,
                        5000
                    );
                    // A failed validation is raised only when the response carries an exception.
                    // Any Throwable from the steps is reported to the session, and the loop moves
                    // on to the next node.
                    if (!sln.isOK() && sln.getException() != null) {
                        throw sln.getException();
                    }
                    raiseSLMessage(" OK", session);
                    raiseSLMessage("\n\nImage " + version + " synchronized in " + mnode.getName() + ".\n", session);
                    Utils.sleep(100);
                } catch(Throwable ex) {
                    raiseSLMessageError(Utils.formatException(ex), session);
                }
            }
        }
    }

   /**
    * One statement instance is reused for every start request, local or domain-wide.
    */
   private static final SLStatement START_TNODES_STATEMENT =
        new StartManagedNodeOperation.Definition(true, true);

    private static final String START_TNODES_MESSAGE = "Starting task nodes";

    /**
     * atDomain chooses between starting only on this node, on the caller's thread, and starting on
     * this node and every other management node in the background.
     */
    Object startTnodes(ActivatorMFSession session, boolean atDomain, long timeout) {
        return atDomain ? startAllTnodes(session, timeout) : startTnodes(session, timeout);
    }

    /**
     * Runs on the caller's thread with a relay consumer open for the session, which is closed in
     * finally even on failure. broadcast is false, so no progress header is sent.
     */
    private Object startTnodes(ActivatorMFSession session, long timeout) {
        EventAsyncConsumer consumer = createSLMessageConsumer(session);
        try {
            doStartTnodes(getContext().getName(), session, timeout, false);
        } finally {
            if (consumer != null) {
                consumer.close();
            }
        }
        return new PseudoSLResponse();
    }

    /**
     * Starts on this node first and then on each other management node, all on one thread. A final
     * null message is raised only after every node has been handled.
     */
    private Object startAllTnodes(ActivatorMFSession session, long timeout) {
        FabricThreadManager.getInstance()
            .createThread("FSYS:Activator.StartTaskNodes",
                "Starts all task nodes in the sysplex.",
                () -> {
                    EventAsyncConsumer consumer = createSLMessageConsumer(session);
                    try {
                        doStartTnodes(getContext().getName(), session, timeout, true);
                        for (FabricNodeReference mnode : getMNodes()) {
                            doStartTnodes(mnode.getName(), session, timeout, true);
                        }
                        raiseNullSLMessage(session);
                    } finally {
                        if (consumer != null) {
                            consumer.close();
                        }
                    }
                }
            )
            .start();
        return new PseudoSLResponse();
    }

    /**
     * The request wait is sized from how many of that node's managed nodes are currently STOPPED.
     * Any failure is reported to the session with the node name and is never thrown.
     */
    private void doStartTnodes(String fabricNodeName, ActivatorMFSession session, long timeout,
            boolean broadcast) {
        if (broadcast) {
            raiseSLMessage(START_TNODES_MESSAGE, fabricNodeName, session);
        }
        try {
            invokeSlangRequest(fabricNodeName, START_TNODES_STATEMENT, session,
                calculateTimeout(fabricNodeName, session, ManagedNode.State.STOPPED, timeout));
        } catch(Exception ex) {
            raiseSLMessageError(ex.getMessage(), fabricNodeName, session);
        }
    }

    /**
     * Adds up the same per-node waits that the start path will use. Each term makes its own list
     * request. Example: timeout 30, with 2 stopped nodes locally (60000 ms) and one other
     * management node with none stopped (5000 ms), gives 65000 ms.
     */
    long getStartTnodesTimeout(ActivatorMFSession session, boolean atDomain, long timeout) {
        long result = calculateTimeout(getContext().getName(), session, ManagedNode.State.STOPPED, timeout);
        if (atDomain) {
            result += getMNodes().stream()
               .mapToLong(mnode ->
                   calculateTimeout(mnode.getName(), session, ManagedNode.State.STOPPED, timeout)
               ).sum();
        }
        return result;
    }

    private static final SLStatement STOP_TNODES_STATEMENT =
        new StopManagedNodeOperation.Definition(true, true);

    private static final String STOP_TNODES_MESSAGE = "Stopping task nodes";

    /**
     * The synchronous path runs on the caller's thread and raises no final null message. The
     * asynchronous path returns a PseudoSLResponse at once and raises one at the end. Either path
     * covers this node and every other management node.
     */
    Object stopTnodes(ActivatorMFSession session, boolean atDomain, long timeout, boolean sync) {
        if (sync) {
            doStopTnodes(session, timeout, false);
            return new SLResponse();
        } else {
            FabricThreadManager.getInstance()
                .createThread("FSYS:Activator.StopTaskNodes",
                    "Stops all task nodes in the sysplex.",
                    () -> {
                        doStopTnodes(session, timeout, true);
                    }
                )
                .start();
            return new PseudoSLResponse();
        }
    }

    /**
     * One relay consumer stays open across all nodes and is closed in finally.
     */
    private void doStopTnodes(ActivatorMFSession session, long timeout,
            boolean broadcastNullMessage) {
        EventAsyncConsumer consumer = createSLMessageConsumer(session);
        try {
            doStopTnodes(getContext().getName(), session, timeout);
            for (FabricNodeReference fabricNode : getMNodes()) {
                doStopTnodes(fabricNode.getName(), session, timeout);
            }
            if (broadcastNullMessage) {
                raiseNullSLMessage(session);
            }
        } finally {
            if (consumer != null) {
                consumer.close();
            }
        }
    }

    /**
     * Same pattern as doStartTnodes, but the wait is sized from the node's RUNNING managed nodes
     * and a progress header is always sent.
     */
    private void doStopTnodes(String fabricNodeName, ActivatorMFSession session, long timeout) {
        raiseSLMessage(STOP_TNODES_MESSAGE, fabricNodeName, session);
        try {
            invokeSlangRequest(fabricNodeName, STOP_TNODES_STATEMENT, session,
                calculateTimeout(fabricNodeName, session, ManagedNode.State.RUNNING, timeout));
        } catch(Exception ex) {
            raiseSLMessageError(ex.getMessage(), fabricNodeName, session);
        }
    }

    /**
     * Lists the node's managed nodes with a 5000 ms request and adds timeout seconds for each row
     * whose column 2 equals the state's name, then converts to milliseconds. Example: timeout 20
     * with two of three rows "RUNNING" gives 40000 ms. No matching rows gives 5000 ms. Any
     * exception, including a null in that column, gives 600000 ms.
     */
    private long calculateTimeout(String nodeName, ActivatorMFSession session,
            ManagedNode.State state, long timeout) {
        long timeoutSecond = 0;
        try {
            SLResponse sln =
                invokeSlangRequest(
                    nodeName,
                    new ListManagedNodesOperation.Definition(nodeName),
                    session,
                    5000
                );
            if (sln.getRowSet() != null) {
                RowSet rs = sln.getRowSet();
                rs.beforeFirst();
                while (rs.next()) {
                    if (rs.getString(2).equals(state.name())) {
                        timeoutSecond += timeout;
                    }
                }
            }
        } catch(Exception e) {
            return 600_000;
        }
        return timeoutSecond != 0 ? timeoutSecond * 1000 : 5_000;
    }

    /**
     * A FabricException from the superclass is rethrown unchanged. Any other exception is wrapped,
     * so callers only have to handle FabricException.
     */
    @Override
    protected void joinSysplex(ActivatorMFSession session) throws FabricException {
        try {
            super.joinSysplex(session);
        } catch (Exception ex) {
            if (ex instanceof FabricException) {
                throw (FabricException) ex;
            } else {
                throw new FabricException("Joining the sysplex failed.", ex);
            }
        }
    }

    public List<String> getTnodeNames() {
        return managedNodes.getNodes().stream()
            .map(ManagedNode::getName)
            .collect(Collectors.toList());
    }

    /**
     * Runs the listing locally through the lexicon processor with a 5000 ms limit. A null name
     * becomes "*", meaning all nodes. Any failure is wrapped in FabricException.
     */
    SLResponse checkTnodes(String nodeName, ActivatorMFSession session) throws FabricException {
        try {
            return getContext().getLexiconProcessor()
                .invoke(
                    new ListManagedNodesOperation.Definition(nodeName != null ? nodeName : "*"),
                    session,
                    5000
                );
        } catch(Exception ex) {
            throw new FabricException("Checking state of task nodes failed.", ex);
        }
    }

    private static final SLStatement STOP_MNODE_STATEMENT =
        new ShutdownOperation.Definition(false, null, ShutdownOperation.ShutdownMode.ALL);

    /**
     * The work runs in the background and a PseudoSLResponse is returned at once. Every other
     * management node is sent ALL mode first; this node goes last with a null mode, after the
     * others have been handled. This node's consumer is the one relaying their messages.
     */
    SLResponse stopMnodes(ActivatorMFSession session, long timeout) throws FabricException {
        FabricThreadManager.getInstance()
            .createThread("FSYS:Activator.StopManagementNodes",
                "Stops all management nodes in the sysplex.",
                () -> {
                    EventAsyncConsumer consumer = createSLMessageConsumer(session);
                    try {
                        for (FabricNodeReference fabricNode : getMNodes()) {
                            doStopMnode(fabricNode.getName(), session, timeout, ShutdownOperation.ShutdownMode.ALL);
                        }
                        doStopMnode(getContext().getName(), session, timeout, null);
                        raiseNullSLMessage(session);
                    } finally {
                        if (consumer != null) {
                            consumer.close();
                        }
                    }
                }
            )
            .start();
        return new PseudoSLResponse();
    }

    /**
     * The timeout is passed to the operation unchanged, while the request wait is twice that many
     * seconds. Example: 30 gives 60000 ms. Failures are reported to the session and are not
     * thrown.
     */
    private void doStopMnode(String fabricNodeName, ActivatorMFSession session, long timeout,
            ShutdownOperation.ShutdownMode shutdownMode) {
        raiseSLMessage("\nStopping management node " + fabricNodeName + "...\n", session);
        try {
             invokeSlangRequest(
                fabricNodeName,
                new ShutdownOperation.Definition(false, timeout, shutdownMode),
                session,
                timeout * 2 * 1000);
        } catch(Exception ex) {
            raiseSLMessageError(ex.getMessage(), fabricNodeName, session);
        }
     }

    /**
     * Static and shared by all instances. Each relay consumer gets a distinct numeric suffix, so
     * two sessions running at the same time never register the same consumer name.
     */
    private static final LongNumberAllocatorSimple SL_MESSAGE_CONSUMER_ALLOCATOR =
        new LongNumberAllocatorSimple();

    /**
     * Only sessions with an id other than -1 get a relay, which matches the routing in
     * raiseSLMessage. The consumer takes "e.sys.sl.Message" events whose key is
     * "component:slSessionName" and passes each payload to the session. It returns null for id -1
     * or on any failure, so callers must check for null before closing.
     */
    private EventAsyncConsumer createSLMessageConsumer(ActivatorMFSession session) {
        try {
            if (session.getSessionId() != -1) {
                EventAsyncConsumer asyncConsumer = createAsyncConsumer(
                    "SLMessageListener_Activator_" + SL_MESSAGE_CONSUMER_ALLOCATOR.getNumber(),
                    event -> {
                        try {
                            raiseSLMessage(
                                (SLMessage) ((OpaqueDatagram) event).getData(),
                                session);
                        } catch(Exception ex) {
                            logException(ex);
                        }
                    },
                    "e.sys.sl.Message",
                    "eventKey = '" + session.getComponentName() + ":" + session.getSLSessionName() + "'"
                );
                asyncConsumer.start();
                return asyncConsumer;
            }
        } catch(Exception ex) {
            logException(ex, "Creating SLMessage listener failed.");
        }
        return null;
    }

    /**
     * Queries this node with a 5000 ms limit. Non-fabric exceptions are wrapped as "Command
     * failed.".
     */
    SLResponse listNodes(ActivatorMFSession session) throws FabricException {
        try {
            return invokeSlangRequest(new ListNodesOperation.Definition(), session, 5000);
        } catch(Exception ex) {
            if (ex instanceof FabricException) {
                throw (FabricException) ex;
            } else {
                throw new FabricException("Command failed.", ex);
            }
        }
    }

    protected List<String> getMnodeNames() {
        return getMNodes().stream()
            .map(FabricNodeReference::getName)
            .collect(Collectors.toList());
    }

    /**
     * Precondition: the node is not yet clustered. The descriptor is stored and the local
     * deployment descriptor rewritten first; a failure there aborts before any managed node is
     * touched. Failures on a managed node are reported to the session and the loop continues, so
     * the cluster can end up applied to only some managed nodes.
     */
    void createCluster(ActivatorMFSession session, FabricCluster fabricCluster) throws FabricException {
        if (getContext().isClustered()) {
            throw new FabricException("Management node is already in cluster." +
                " Drop existing cluster first.");
        }

        try {
            MNodeFabricClusterFactory.putObjectToRepository(fabricCluster);
            updateDeploymentDescriptor(
                DeployUtils.getDdxLocation(getContext()), fabricCluster.getName(), true);
        } catch (Exception ex) {
            throw new FabricException("Storing cluster descriptor in management node failed.", ex);
        }

        for (ManagedNode managedNode : managedNodes.getNodes()) {
            try {
                MNodeFabricClusterFactory.copyObject(fabricCluster, managedNode);
                updateDeploymentDescriptor(
                    new File(AbstractMNodeOperation.getAbsoluteDdx(managedNode)),
                    fabricCluster.getName(), true);
            } catch (Exception ex) {
                raiseSLMessageError(ex.getMessage(), session);
                raiseSLMessageError("Storing cluster descriptor in tnode '" +
                    managedNode.getName() + " ' failed.", session);
            }
        }
    }

    /**
     * The reverse of createCluster, with the same order and failure rules. It requires the node to
     * be clustered.
     */
    void dropCluster(ActivatorMFSession session) throws FabricException {
        if (!getContext().isClustered()) {
            throw new FabricException("Management node is not in cluster.");
        }

        try {
            MNodeFabricClusterFactory.dropObjectFromRepository();
            updateDeploymentDescriptor(
                DeployUtils.getDdxLocation(getContext()), null, false);
        } catch (Exception ex) {
            throw new FabricException("Deleting cluster descriptor from management node failed.", ex);
        }

        for (ManagedNode managedNode : managedNodes.getNodes()) {
            try {
                MNodeFabricClusterFactory.removeObject(managedNode);
                updateDeploymentDescriptor(
                    new File(AbstractMNodeOperation.getAbsoluteDdx(managedNode)), null, false);
            } catch (Exception ex) {
                raiseSLMessageError(ex.getMessage(), session);
                raiseSLMessageError("Deleting cluster descriptor from tnode '" +
                    managedNode.getName() + " ' failed.", session);
            }
        }
     }

    /**
     * Read, change, write: loads the descriptor file, sets the cluster name and flag, and
     * regenerates the same file.
     */
    private void updateDeploymentDescriptor(File ddxLocation, String clusterName, boolean clusterEnabled)
            throws Exception {
        CtxDeploymentDescriptor deploymentDescriptor = DeployUtils.getDeploymentDescriptor(ddxLocation);
        deploymentDescriptor.setClusterName(clusterName);
        deploymentDescriptor.setClusterEnabled(clusterEnabled);
        StDeployGenerator.generate(ddxLocation, deploymentDescriptor);
    }

    private void raiseNullSLMessage(ActivatorMFSession session) {
        // The cast selects the String overload for the null text.
        raiseSLMessage((String)null, session);
    }

    /**
     * Null text is suppressed. Example: "Stopping task nodes" and "mn2" give "\nStopping task
     * nodes in mn2...\n".
     */
    private void raiseSLMessage(String text, String fabricNodeName, ActivatorMFSession session) {
        if (text != null) {
            raiseSLMessage("\n" + text + " in " + fabricNodeName + "...\n", session);
        }
    }

    /**
     * Same wrapping and null suppression as the progress form, but the text ends with "." and is
     * sent as an error message.
     */
    private void raiseSLMessageError(String text, String fabricNodeName, ActivatorMFSession session) {
        if (text != null) {
            raiseSLMessageError("\n" + text + " in " + fabricNodeName + ".\n", session);
        }
    }

    private void raiseSLMessage(String text, ActivatorMFSession session) {
        raiseSLMessage(new SLMessage(text, session), session);
    }

    private void raiseSLMessageError(String text, ActivatorMFSession session) {
        // The extra false argument to SLMessage is the only difference from the plain text form.
        raiseSLMessage(new SLMessage(text, false, session), session);
    }

    /**
     * Sessions with id -1 get the message raised as an event through the superclass. Other
     * sessions get it through the activator under their session id, and the message is dropped if
     * there is no activator. Exceptions are logged, never thrown, so a failed report does not
     * interrupt the command.
     */
    private void raiseSLMessage(SLMessage slMessage, ActivatorMFSession session) {
        try {
            if (session.getSessionId() != -1) {
                if (activator != null) {
                    activator.sendMessage(session.getSessionId(), slMessage);
                }
            } else {
                raiseSLMessage(slMessage);
            }
        } catch (Exception ex) {
            logException(ex);
        }
    }

    @Override
    protected void raiseSLMessage(SLMessage slMessage) throws Exception {
        super.raiseSLMessage(slMessage);
    }

    void raiseLogEvent(LogEventSource source, TraceRecord record, EventScope eventScope)
            throws Exception {
        // Converts the trace record into an event with the log-monitor helper and raises it in the
        // given scope.
        super.raiseEvent(com.alvitra.tools.log.monitor.Utils.createEvent(source, record), eventScope);
    }

    /**
     * Subscribes to "event.log.monitor.Stream" without a filter. Each event is reset and then
     * forwarded to the activator. If creation fails, the error is logged and the container runs
     * without forwarding.
     */
    void createLogEventConsumer() {
        try {
           EventAsyncConsumer asyncCosumer = createAsyncConsumer(
                "LogEventListener_Activator",
                event -> {
                    try {
                        resetEvent(event);
                        if (activator != null) {
                            activator.sendMessage(event);
                        }
                    } catch(Exception ex) {
                        logException(ex, "Forwarding Log event to Activator failed.");
                    }
                },
                "event.log.monitor.Stream",
                null
            );
            asyncCosumer.start();
        } catch (Exception ex) {
            logException(ex, "Creation consumer for Log Event forwarding failed.");
        }
    }

    private void dropLogEventConsumer() {
        // Must use the same consumer name that createLogEventConsumer registers.
        dropSystemConsumer("LogEventListener_Activator");
    }

    @Override
    protected void logError(String message) {
        // All logging, including logging from the nested workers, is recorded with
        // MNodeContainer.class as its source.
        Trace.logError(MNodeContainer.class, message);
    }

    @Override
    protected void logInfo(String message) {
        Trace.logInfo(MNodeContainer.class, message);
    }

    @Override
    protected void logDebug(String message) {
        Trace.logDebug(MNodeContainer.class, message);
    }

    @Override
    protected void logException(Throwable ex) {
        Trace.logException(MNodeContainer.class, ex, true);
    }

    /**
     * Logs the exception first and then the error line that explains it.
     */
    protected void logException(Throwable ex, String errorMessage) {
        logException(ex);
        logError(errorMessage);
    }

    protected void logWarning(String message) {
        // Warnings are written at info level and told apart only by the "WARNING: " prefix.
        logInfo("WARNING: " + message);
    }

    // Support loading from old format for backward compatibility
    private boolean loadOldManagedNodes() {
        // Tries the first old schema and then the second. It returns false only when both fail,
        // after logging both exceptions. The finally block puts the original serial support back
        // in every case.
        SemanticType semanticType = lookupSemanticClass(ManagedNode.class);
        SerialSupport serialSupport = getSerialSupport(semanticType);
        try {
            doLoadOldManagedNodes(semanticType, createSchema1ForManagedNode());
        } catch(Throwable ex) {
            try {
                doLoadOldManagedNodes(semanticType, createSchema2ForManagedNode());
            } catch(Throwable ex2) {
                logException(ex);
                logException(ex2, "Loading system table 'ManagedNodes' from old format failed.");
                return false;
            }
        } finally {
            setSerialSupport(semanticType, serialSupport);
        }
        return true;
    }

    /**
     * managedNodes is replaced only after the temporary table has both loaded and saved, so a
     * failed attempt leaves the current table untouched.
     */
    private void doLoadOldManagedNodes(SemanticType semanticType, SerialSchema serialSchema)
            throws Exception {
        setSerialSupport(semanticType, ManagedNode.class, serialSchema);
        ManagedNodes temporaryManagedNodes = new ManagedNodes();
        temporaryManagedNodes.load(false);
        temporaryManagedNodes.save();
        managedNodes = temporaryManagedNodes;
    }

    /**
     * Fourteen fields in alphabetical order, matching one stored layout.
     */
    private SerialSchema createSchema1ForManagedNode() {
        SerialSchema serialSchema = new SerialSchema();
        serialSchema.addField("autoStart", "java.lang.Boolean", false, false);
        serialSchema.addField("checkedOutBy", "java.lang.String", false, false);
        serialSchema.addField("ddx", "java.lang.String", false, false);
        serialSchema.addField("debug", "java.lang.Boolean", false, false);
        serialSchema.addField("delayBeforeStart", "java.lang.Integer", false, false);
        serialSchema.addField("dir", "java.lang.String", false, false);
        serialSchema.addField("execDir", "java.lang.String", false, false);
        serialSchema.addField("javaArgs", "java.lang.String", false, false);
        serialSchema.addField("javaCfg", "java.lang.String", false, false);
        serialSchema.addField("javaHome", "java.lang.String", false, false);
        serialSchema.addField("log", "java.lang.String", false, false);
        serialSchema.addField("logBroadcast", "java.lang.Boolean", false, false);
        serialSchema.addField("name", "java.lang.String", false, false);
        serialSchema.addField("startTimeout", "java.lang.Long", false, false);
        return serialSchema;
    }

    /**
     * The same fourteen fields plus a leading Integer "admin" field, matching the second stored
     * layout.
     */
    private SerialSchema createSchema2ForManagedNode() {
        SerialSchema serialSchema = new SerialSchema();
        serialSchema.addField("admin", "java.lang.Integer", false, false);
        serialSchema.addField("autoStart", "java.lang.Boolean", false, false);
        serialSchema.addField("checkedOutBy", "java.lang.String", false, false);
        serialSchema.addField("ddx", "java.lang.String", false, false);
        serialSchema.addField("debug", "java.lang.Boolean", false, false);
        serialSchema.addField("delayBeforeStart", "java.lang.Integer", false, false);
        serialSchema.addField("dir", "java.lang.String", false, false);
        serialSchema.addField("execDir", "java.lang.String", false, false);
        serialSchema.addField("javaArgs", "java.lang.String", false, false);
        serialSchema.addField("javaCfg", "java.lang.String", false, false);
        serialSchema.addField("javaHome", "java.lang.String", false, false);
        serialSchema.addField("log", "java.lang.String", false, false);
        serialSchema.addField("logBroadcast", "java.lang.Boolean", false, false);
        serialSchema.addField("name", "java.lang.String", false, false);
        serialSchema.addField("startTimeout", "java.lang.Long", false, false);
        return serialSchema;
    }

}
