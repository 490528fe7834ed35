/*
 * Implements the 'upgrade' command, which replaces the management node software with a depot image
 * version. invoke validates the target and stores the definition on the session. prepare validates
 * the image and checks tnodes, and invokeLocal starts doUpgrade on its own thread. That thread
 * shuts the node down. On Windows it then starts a separate extract-mode process; elsewhere it
 * extracts the image to $STROOT and either shuts Activator down or relaunches the node and rejoins
 * the sysplex. progressMonitor, logWriter and shutdownInProgress are instance state shared with
 * that thread, and the overridden message methods copy messages into the upgrade log while
 * canRaiseSLMessage decides whether the session also gets them.
 */
package com.alvitra.tools.mnode.activator;

import com.alvitra.lib.concurrent.FabricThreadManager;
import com.alvitra.lib.utils.JVM;
import com.alvitra.lib.utils.Utils;
import com.alvitra.runtime.mf.operation.AtNodeOrAtDomainModifier;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.PseudoSLResponse;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.FabricException;
import com.alvitra.slex.AbstractMFSession;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.LongParameter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Implementation of <code>'upgrade'</code> operation.
 */
class UpgradeOperation extends AbstractUpgradeOperation {

    public static final String NAME = "upgrade";
    /**
     * Wait in seconds used separately for shutdown, launch and join; each call site multiplies it
     * by 1000, so 90 becomes 90000 ms.
     */
    private static final long DEFAULT_TIMEOUT = 90;

    /**
     * Created at the start of each upgrade thread and stopped and cleared in its finally block;
     * the step methods call it without a null check, so they run only inside that thread.
     */
    private ProgressMonitor progressMonitor;
    /**
     * Open only while the upgrade thread runs; writeInLog does nothing while it is null.
     */
    private FileWriter logWriter;
    /**
     * True only while shutdownMnode waits for the node to stop; while set, canRaiseSLMessage keeps
     * messages out of a targeted, non-broadcast session.
     */
    private boolean shutdownInProgress;
    
    UpgradeOperation() {
        createDSLSyntax(NAME);
        syntax.setAction("UPGRADE");
        
        syntax.addModifier(new Modifier("TO").addParameter(makeVersionParameter(true)).setSyntaxHintSpace());
        syntax.addModifier(new Modifier("SHUTDOWN", false));
        // Values below 10 are rejected by the parameter range.
        syntax.addModifier(new Modifier("TIMEOUT", false)
                .addParameter(new LongParameter("Timeout").setRange(10, Long.MAX_VALUE)));
        syntax.addModifier(new AtNodeOrAtDomainModifier(false, new NodeCompletionAdviser()));

        syntax.setDescription("Upgrades the software to the specified version.\n" +
                "It shutdowns the mnode, extracts the image to $STROOT directory, launches the mnode and joins the sysplex.");

        syntax.setSyntaxDescription("Optional parameters:\n\n" +
                "  shutdown - Shutdowns Activator (for all management nodes in Sysplex) after extracting the image.\n" +
                "             This mode is used if an upgrade of Activator itself is also required.\n" +
                "             Management node should be launched manually in this case.\n" +
                "  timeout  - Wait time (in seconds) for shutdown, launch and join the sysplex (separately for each operation).\n" +
                "             Default value is 90 seconds. Minimal possible value is 10 seconds.\n" +
                "  at node  - Executes this operation for the specified management node (it can be a current node).\n" +
                "             Note that upgrading only one node can be dangerous because of possible incompatibility of different versions.");

        syntax.setExamples("upgrade to 3.5.008.55_jdk8\n" +
                "upgrade to 3.5.008.55_jdk8 shutdown\n" +
                "upgrade to 3.5.008.55_jdk8 timeout 60\n" +
                "upgrade to 3.5.008.55_jdk8 at node Mnode2");
    }

    /**
     * Unlike the sync command, the current node is listed first, because an upgrade may target it.
     */
    private class NodeCompletionAdviser extends AbstractCompletionAdviser<Activator> {
        @Override
        protected List<String> doGetCompletions(String processedScript, MFSession session) {
            try {
                List<String> result = new ArrayList<>();
                result.add(callable.getNodeName());
                result.addAll(callable.getMnodeNames());
                return result;
            } catch (Exception e) {
                return new ArrayList<>();
            }
        }
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException {
        // Version is required by the grammar; Timeout falls back to DEFAULT_TIMEOUT, e.g. 'upgrade
        // to X timeout 60' gives 60, while omitting it gives 90.
        return new Definition(dslStatement.getParameter("Version").getValue(), dslStatement.existsModifier("SHUTDOWN"),
                dslStatement.existsParameter("Timeout") ? Long.parseLong(dslStatement.getParameter("Timeout").getValue()) : DEFAULT_TIMEOUT,
                AtNodeOrAtDomainModifier.getValue(dslStatement));
    }

    @Override
    public SLResponse invoke(final SLStatement statement, final MFSession session, final long timeout) throws Exception {
        // Cleared at every invocation so session output is not suppressed from the outset.
        shutdownInProgress = false;
        Definition definition = (Definition) statement;
        // Unlike sync, the current node is a valid target; any other name must appear among the
        // running management nodes.
        if (definition.nodeName != null && !definition.nodeName.equals(callable.getNodeName())
                && !callable.getMnodeNames().contains(definition.nodeName)) {
            throw new FabricException(definition.nodeName + " is not a running Management Node.");
        }
        ((ActivatorMFSession) session).setBroadcastDefinition((BroadcastDefinition) statement);
        return invoke(definition.nodeName, definition, session, timeout);
    }

    @Override
    protected SLResponse invokeRemote(String nodeName, final SLStatement statement, final AbstractMFSession session,
                                      final long timeout) throws Exception {
        // After the base remote call, a targeted node other than the current one with a session id
        // other than -1 gets a short notice and a plain SLResponse; every other case gets a
        // PseudoSLResponse.
        super.invokeRemote(nodeName, statement, session, timeout);
        Definition definition = (Definition) statement;
        if (definition.nodeName != null && !definition.nodeName.equals(callable.getNodeName()) &&
                ((ActivatorMFSession) session).getSessionId() != -1L) {
            raiseSLMessage("\n\nUpgrading node " + definition.nodeName + "...\n", session);
            raiseSLMessage("\nInformation about further steps will be available in the upgrade log.\n", session);
            return new SLResponse();
        }
        return new PseudoSLResponse();
    }

    @Override
    SLResponse invokeBroadcast(BroadcastDefinition definition, AbstractMFSession session, long timeout, String nodeName, SLResponse prepareResponse) throws Exception {
        // Forwards the command to the nodes through invokeBroadcastCommand and collects no
        // per-node result here.
        invokeBroadcastCommand(definition, session, timeout);
        return new PseudoSLResponse();
    }

    /**
     * Validates the image archives and checks the tnodes before the upgrade.
     */
    @Override
    void prepare(BroadcastDefinition statement, AbstractMFSession session, long timeout) throws Exception {
        Definition definition = (Definition) statement;

        raiseSLMessage("\nPreparing to upgrade...\n", session);
        // A non-empty set from checkImage aborts the upgrade before any node is shut down;
        // checkTnodes runs only after this check passes.
        Set<String> badNodes = checkImage(definition.nodeName, definition.version, session, timeout);
        if (!badNodes.isEmpty()) {
            throw new FabricException("Validating image archives failed.");
        }

        checkTnodes(definition.nodeName, session);
    }

    @Override
    SLResponse invokeLocal(BroadcastDefinition definition, AbstractMFSession session, long timeout) throws Exception {
        doUpgrade((Definition) definition, (ActivatorMFSession) session);
        return new PseudoSLResponse();
    }

    /**
     * Launches a thread for upgrading the software.
     */
    private void doUpgrade(final Definition definition, final ActivatorMFSession session) {
        FabricThreadManager.getInstance().createThread("FSYS:Activator.Upgrade", "Upgrades the software.", () -> {
            try {
                Utils.sleep(500);
                // A fresh monitor and log file are set up for each run; both are released in the
                // finally block below.
                progressMonitor = new ProgressMonitor(UpgradeOperation.this, session);
                // Opened before the first message, so every later raiseSLMessage in this run is
                // also copied to the upgrade log for this version.
                logWriter = new FileWriter(Activator.getUpgradeLogFile(definition.version));
                Activator.logInfo("Upgrading software to version " + definition.version + "...");
                raiseSLMessage("\n\nUpgrade started at " + Activator.DATE_FORMAT.format(new Date()) + ".\n", session);

                File image = Activator.getImageFile(definition.version);
                if (!image.exists()) {
                    // With withException true, processError throws, so a missing image goes to the
                    // catch block before the node is shut down.
                    processError("Image archive '" + image.getPath() + "' not found.", session, true);
                }

                shutdownMnode(definition, session);

                if (JVM.isWindowsOS()) {
                    // On Windows, the remaining steps are done by a separate process started in extract mode.
                    super.raiseSLMessage("\n\nWARNING: Current session will be disconnected after shut down of Activator.\nInformation about further steps will be available in the Upgrade log.\n", session);
                    callable.startProcessInExtractMode(definition);
                } else {
                    extractImage(image, session);

                    // In shutdown mode Activator itself stops after extraction; otherwise the node
                    // is relaunched and rejoins the sysplex.
                    if (definition.shutdown) {
                        shutdown(session);
                    } else {
                        launchMnode(definition, session);
                        joinSysplex(definition, session);
                    }
                    Activator.logInfo("Upgrade completed.");
                    raiseSLMessage("\n\nUpgrade completed at " + Activator.DATE_FORMAT.format(new Date()) + ".\n\n", session);
                    // In shutdown mode the null message is sent by the shutdown thread instead,
                    // after its own final message.
                    if (!definition.shutdown) raiseSLMessage(null, session);
                }
            } catch (Throwable e) {
                // Any failure, including a missing image or an unset STROOT, is logged and
                // reported to the session, followed by a null message.
                Activator.logException(e, "Upgrade failed.", true);
                raiseSLMessageError(Utils.formatException(e, "\n       "), session);
                raiseSLMessage(null, session);
            } finally {
                // Runs on success, on failure and after the Windows hand-off; clearing the fields
                // stops writeInLog from using a closed writer.
                if (progressMonitor != null) {
                    progressMonitor.stop();
                    progressMonitor = null;
                }
                if (logWriter != null) {
                    try {
                        logWriter.close();
                    } catch (IOException e) {
                    }
                    logWriter = null;
                }
            }
        }).start();
    }

    /**
     * Shuts down the current management node. If 'at node' names the current node and the operation
     * is not broadcast, the session is released before the shutdown.
     */
    private void shutdownMnode(Definition definition, ActivatorMFSession session) throws Exception {
        // A session id of -1 on a broadcast run gets a warning that the session will be
        // disconnected.
        if (session.getSessionId() == -1 && session.definition.isBroadcast()) {
            super.raiseSLMessage("\nWARNING: Current session will be disconnected after shut down of Management Node.\nInformation about further steps will be available in the Upgrade log.\n", session);
        }

        Activator.logInfo("Shutting down Management Node...");
        raiseSLMessage("\nShutting down Management Node...", session);

        // For a non-broadcast upgrade of the current node, the session gets a pointer to the log
        // and a null message, then a 100 ms pause, all before the shutdown starts.
        if (!definition.isBroadcast() && isTargetNode(definition)) {
            super.raiseSLMessage("\n\nInformation about further steps will be available in the Upgrade log.\n", session);
            super.raiseSLMessage(null, session);
            Utils.sleep(100);
        }

        try {
            // Set before the wait and cleared in finally, so session output is suppressed only
            // during the shutdown, even if shutdownMnodeWithWait throws.
            shutdownInProgress = true;
            progressMonitor.start();
            callable.shutdownMnodeWithWait(false, definition.timeout * 1000);
            progressMonitor.sleep();
            raiseOK(session);
            Utils.sleep(500);
        } finally {
            shutdownInProgress = false;
        }
    }

    /**
     * Extracts the image archive to $STROOT folder.
     */
    private void extractImage(File image, ActivatorMFSession session) throws Exception {
        // STROOT must be set: if getenv returns null, the File constructor throws
        // NullPointerException, which the upgrade thread reports as a failure.
        File stroot = new File(System.getenv("STROOT"));
        Activator.logInfo("Extracting image '" + image.getName() + "' to '" + stroot.getAbsolutePath() + "'...");
        raiseSLMessage("\n\nExtracting image to '" + stroot.getAbsolutePath() + "'...", session);
        progressMonitor.wakeUp();
        // Extraction output is written to the same upgrade log as the messages.
        Activator.extractImage(image, stroot, logWriter);
        progressMonitor.sleep();
        raiseOK(session);
    }

    /**
     * Launches Management Node.
     */
    private void launchMnode(Definition definition, ActivatorMFSession session) throws Exception {
        raiseSLMessage("\n\nLaunching Management Node...", session);
        progressMonitor.wakeUp();
        callable.startMnodeForUpgrade(definition.timeout * 1000);
        progressMonitor.sleep();
        raiseSLMessage(" OK", session);
    }

    /**
     * Waits for a while and joins sysplex.
     */
    private void joinSysplex(Definition definition, ActivatorMFSession session) throws Exception {
        Activator.logInfo("Joining sysplex...");
        raiseSLMessage("\n\nJoining Sysplex...", session);
        progressMonitor.wakeUp();
        // Waits a fixed 5 seconds after launch before sending the join request, which is given the
        // full timeout in milliseconds.
        Utils.sleep(5000);
        callable.invokeMNodeRequest(6, session, definition.timeout * 1000);
        progressMonitor.sleep();
        raiseSLMessage(" OK", session);
    }

    /**
     * Shuts down Activator in a separate thread.
     */
    private void shutdown(ActivatorMFSession session) {
        // Runs on its own thread so the upgrade thread can log completion first; the two 500 ms
        // pauses separate the final messages from callable.shutdown.
        FabricThreadManager.getInstance().createThread("FSYS:Activator.Shutdown", "Shutdown Activator.", () -> {
            Utils.sleep(500);
            raiseSLMessage("\nShutting down...\n", session);
            raiseSLMessage(null, session);
            Utils.sleep(500);
            callable.shutdown(false);
        }).start();
    }

    /**
     * Reports the message to the session and the log; with withException true it then throws,
     * ending the current step.
     */
    private void processError(String message, ActivatorMFSession session, boolean withException) throws Exception {
        raiseSLMessageError(message, session);
        if (withException) {
            throw new FabricException(message);
        }
    }

    @Override
    protected void raiseSLMessage(String message, MFSession session) {
        if (canRaiseSLMessage(session)) {
            super.raiseSLMessage(message, session);
        }
        writeInLog(message);
    }

    @Override
    protected void raiseSLMessageError(String message, MFSession session) {
        if (canRaiseSLMessage(session)) {
            super.raiseSLMessageError(message, session);
        }
        writeInLog("\nERROR: " + message + "\n");
    }

    private boolean canRaiseSLMessage(MFSession session) {
        Definition definition = (Definition) ((ActivatorMFSession) session).definition;
        // && binds tighter than ||, so output goes to the session when the run is broadcast, or
        // when it targets the current node and no shutdown is in progress.
        return definition.isBroadcast() || isTargetNode(definition) && !shutdownInProgress;
    }

    private void writeInLog(String message) {
        try {
            if (logWriter != null && message != null) {
                logWriter.write(message);
            }
        } catch (IOException e) {
        }
    }

    private boolean isTargetNode(Definition definition) {
        // A null nodeName never counts as the target, even though it means no 'at node' was given.
        return definition.nodeName != null && definition.nodeName.equals(callable.getNodeName());
    }

    /**
     * timeout is in seconds; shutdown selects stopping Activator instead of relaunching; nodeName
     * is null when no 'at node' target was given.
     */
    static class Definition extends BroadcastDefinition {
        String version;
        boolean shutdown;
        long timeout;
        String nodeName;

        Definition(String version, boolean shutdown, long timeout, String nodeName) {
            super(NAME, true, true);
            this.version = version;
            this.shutdown = shutdown;
            this.timeout = timeout;
            this.nodeName = nodeName;
        }
    }
}
