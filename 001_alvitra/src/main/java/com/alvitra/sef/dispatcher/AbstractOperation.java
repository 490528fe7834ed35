/*
 * Base for DSL operations on a runtime context that decides where a statement runs in the fabric
 * and provides shared helpers. Statements pass through invoke. Instant sessions and the local node
 * go to invokeLocal, which returns null here unless a subclass overrides it. A '*' target with
 * broadcasting allowed runs locally and then broadcasts, and other nodes are reached by name
 * through the context's exchange. The other helpers raise asynchronous SL messages as system
 * events, format sizes, suggest event ids and semantic types, reach schedulers, enforce the
 * 'file.allow_full_path' dataspace property and look up the management node.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.Trace;
import com.alvitra.cli.tlp.FabricConnection;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.RuntimeState;
import com.alvitra.sdo.OpaqueDatagram;
import com.alvitra.sdo.event.OpaqueDatagramFactory;
import com.alvitra.sdo.operation.SLMessage;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.evtrigger.function.types.Type;
import com.alvitra.sef.evtrigger.function.types.TypeFactory;
import com.alvitra.sef.moderator.ComponentReference;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.sef.moderator.FabricNodeRole;
import com.alvitra.sef.scheduler.Scheduler;
import com.alvitra.sef.scheduler.SchedulerState;
import com.alvitra.sef.security.SecurityManagerException;
import com.alvitra.sef.security.User;
import com.alvitra.slex.AbstractMFSession;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.AbstractDSLOperation;
import com.alvitra.slex.lang.completion.CompletionAdviser;
import com.alvitra.tools.mnode.ManagementNode;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class AbstractOperation<T extends AbstractRuntimeContext> extends AbstractDSLOperation<T>
                            implements LocalDSLOperation {

    protected AbstractOperation() {
        super();
    }

    protected AbstractOperation(boolean administrative, boolean diagnostic) {
        super(administrative, diagnostic);
    }

    /**
     * Needs both the inherited visibility and a session owned by a sysadmin.
     */
    public boolean isSysadminVisible(MFSession session) {
        return super.isVisible(session) && isSysadminSession(session);
    }

    /**
     * A null session is never sysadmin. Otherwise the owner is cast to User, so an owner of
     * another type throws ClassCastException.
     */
    protected boolean isSysadminSession(MFSession session) {
        return session != null && callable.securityManagerImpl.isSysadmin((User)session.getOwner());
    }

    /**
     * Single-target form: no broadcast and no management-node restriction.
     */
    protected SLResponse invoke(String target, SLStatement statement,
              MFSession session, long timeout) throws Exception {
        return invoke(target, statement, session, timeout, false, false);
    }

    protected SLResponse invoke(String target, SLStatement statement,
            MFSession session, long timeout, boolean broadcastAllowed, boolean mnodesOnly) throws Exception {
        // Hands this operation to the static router as the local executor.
        return invoke((T)callable, this, target, statement, session, timeout, broadcastAllowed, mnodesOnly);
    }

    /**
     * The order of the checks matters. session must be non-null because isInstant is checked
     * first, and an instant session runs locally even for '*' or a remote name. Example: target
     * "n2", a remote node that is not a management node, gives the failed response "n2 is not a
     * Management Node." when mnodesOnly is true. With mnodesOnly false the statement goes to
     * invokeRemote instead.
     */
    public static <T extends AbstractRuntimeContext> SLResponse invoke(T callable, LocalDSLOperation operation, String target, SLStatement statement,
              MFSession session, long timeout, boolean broadcastAllowed, boolean mnodesOnly) throws Exception {

        //Instant sessions are always executed locally
        if (session.isInstant()) {
            return operation.invokeLocal(callable.getModerator().getFabricNode(), statement, (AbstractMFSession)session, timeout);
        }

        // Without broadcastAllowed, '*' is looked up as an ordinary node name.
        if (broadcastAllowed && target != null && target.equals("*")) {
            // The local call runs first, and its response is passed to the broadcast handling
            // together with the context's name as the local node name.
            SLResponse res = operation.invokeLocal(callable.getModerator().getFabricNode(), statement, (AbstractMFSession)session, timeout);
            // The local response is returned; the broadcast result is discarded
            invokeBroadcast(callable, operation, statement, (AbstractMFSession)session, timeout, mnodesOnly, callable.getName(), res);
            return res;
        }

        // A null target means the local fabric node.
        FabricNodeReference node = (target != null ?
                    callable.getModerator().lookupFabricNode(target) : callable.getModerator().getFabricNode());
        // An unknown node name gives a failed response rather than an exception.
        if (node == null ) {
            return new SLResponse("Node not found.", false);
        }

        //LOCAL: Execute locally
        if (node.isLocal()) {
            return operation.invokeLocal(node, statement, (AbstractMFSession)session, timeout);
        }

        // This check comes after the local case, so a local node is never rejected by mnodesOnly.
        if (mnodesOnly && node.getRole() != FabricNodeRole.MANAGEMENT_NODE) {
            return new SLResponse(target + " is not a Management Node.", false);
        }

        // invoke remote
        return invokeRemote(callable, node, statement, (AbstractMFSession)session, timeout);
    }

    /**
     * Default gives null, and invoke returns that straight to the caller, so operations that run
     * locally override it.
     */
    public SLResponse invokeLocal(FabricNodeReference node, SLStatement statement, AbstractMFSession session, long timeout) throws Exception {
        return null;
    }

    protected SLResponse invokeLocal(SLStatement statement, AbstractMFSession session, long timeout) throws Exception {
        FabricNodeReference local =  callable.getModerator().getFabricNode();
        return invokeLocal(local, statement, session, timeout);
    }

    /**
     * Sends the statement to the node by name over the exchange. The static form below does the
     * same for a context that is passed in.
     */
    protected SLResponse invokeRemote(FabricNodeReference node, SLStatement statement, AbstractMFSession session,
            long timeout) throws Exception {
        return callable.exchange.invokeSlangRequest(node.getName(), statement, session, timeout);
    }

    protected static <T extends AbstractRuntimeContext> SLResponse invokeRemote(T callable, FabricNodeReference node, SLStatement statement, AbstractMFSession session,
        long timeout) throws Exception {
        return callable.exchange.invokeSlangRequest(node.getName(), statement, session, timeout);
    }

    /**
     * Gathers responses from the other nodes, or only from management nodes when mnodesOnly is
     * set, into a map, and processBroadcastResponse combines that map with the local response.
     */
    protected SLResponse invokeBroadcast(SLStatement statement, AbstractMFSession session, long timeout, boolean mnodesOnly,
            String localNode, SLResponse localResponse) throws Exception {
        Map<String, Object> map = callable.exchange.broadcastSlangRequest(statement, session, timeout, mnodesOnly);
        return processBroadcastResponse(localNode, localResponse, map);
    }

    protected static <T extends AbstractRuntimeContext> SLResponse invokeBroadcast(T callable, LocalDSLOperation operation, SLStatement statement, AbstractMFSession session, long timeout, boolean mnodesOnly,
              String localNode, SLResponse localResponse) throws Exception {

        Map<String, Object> map = callable.exchange.broadcastSlangRequest(statement, session, timeout, mnodesOnly);
        return operation.processBroadcastResponse(localNode, localResponse, map);
    }

    protected void doRaiseSLMessage(SLMessage message) {
        raiseSLMessage(message);
    }

    /**
     * While the runtime is active and the context initialized, a message that has a session name
     * becomes a global e.sys.sl.Message event and a message without one is dropped. In any other
     * state the message goes to AbstractSLANGTool.MESSAGE_LISTENER if that is set.
     */
    public static void raiseSLMessage(SLMessage message) {
        if (RuntimeState.isActive() && RuntimeContext.isInitialized()) {
            // Only async messages will be raised to the Message event.
            if (message.getSLSessionName() != null) {
                try {
                    OpaqueDatagram event = OpaqueDatagramFactory.getInstance().createEvent("e.sys.sl.Message");
                    event.setData(message);
                    // Example: component "c1" and session "s1" give the event key "c1:s1".
                    event.setEventKey(message.getComponentName() + ":" + message.getSLSessionName());
                    // Raise system event
                    ((AbstractRuntimeContext)RuntimeContext.getInstance()).getSystemConnection().raiseSystemEvent(event, EventScope.GLOBAL);
                } catch (Exception e) {
                    // Failures are only logged, so the caller never sees an exception from
                    // raising.
                    Trace.logException(AbstractOperation.class, e, true);
                    Trace.logError(AbstractOperation.class, "Raising of asynchronous SLMessage failed.");
                }
            }
        } else if (AbstractSLANGTool.MESSAGE_LISTENER != null) {
            AbstractSLANGTool.MESSAGE_LISTENER.onMessage(message);
        }
    }

    public enum Scale {
        BYTES,KB,MB,GB;

        private static final long Byte = 1;
        private static final long Kilobyte = 1024;
        private static final long Megabyte = Kilobyte * 1024;
        private static final long Gigabyte = Megabyte * 1024;

        /**
         * Example for 1536: BYTES gives "1536 bytes", KB gives "2 KB" because 1.5 rounds half up
         * with no decimals, and MB gives "0.00 MB". String.format uses the default locale, so the
         * decimal separator can differ.
         */
        public String format (long length) {
            // A negative length, such as -1 for an unknown size, prints "n/a" at every scale.
            if (length < 0) {
                return "n/a";
            }
            switch (this) {
                case BYTES:
                    return length + " bytes";
                case KB:
                    double kb = length / (double) Kilobyte;
                    return String.format("%.0f KB", kb);
                case MB:
                    double mb = length / (double) Megabyte;
                    return String.format("%.2f MB", mb);
                case GB:
                    double gb = length / (double) Gigabyte;
                    return String.format("%.2f GB", gb);
            }
            // Cannot be reached for the four existing constants, since each one returns inside the
            // switch.
            throw new RuntimeException("Invalid Scale!");
        }
    }

    protected FabricConnection getFabricConnection() {
        return callable.getSystemConnection();
    }

    /**
     * Inner class, so it reads event ids through the enclosing operation's context, and each call
     * builds a new list.
     */
    public class EventIdCompletionAdviser extends AbstractCompletionAdviser {

        public List<String> doGetCompletions(String script,MFSession session) {
            List<String> completions = new ArrayList<String>();
            getUserEventIds(completions);
            return completions;
        }


    }

    /**
     * Appends each cached event id that is neither reserved nor a system event, wrapped in
     * brackets. Example: "orders" becomes "[orders]".
     */
    protected void getUserEventIds(List<String> completions) {

        for (String eventId : callable.getDatagramPrototypeCache().listEventIds()) {
            if (!isReservedEvent(eventId) && !isSystemEvent(eventId)) {
                completions.add("[" + eventId + "]");
            }
        }

    }

    protected void addCompletionCommandInPreservedOrder(String completionCommand) {
        syntax.addCompletionCommand(completionCommand);
        setPreserveCompletionOrder();
    }

        /**
         * Maps a name through TypeFactory to the name of the matching Type. null, or a name
         * TypeFactory has no type for, comes back unchanged.
         */
        protected String resolveTypeName(String name) {

        String typeName = name != null ? name : name;
        if (typeName != null) {
            Type type  = TypeFactory.getType(typeName);
            if (type != null) {
                typeName = type.getName();
            }
        }

        return typeName;

    }

    /**
     * Offers the context's semantic types whatever the script or partial word, and reports itself
     * as not case-sensitive.
     */
    public static class SemanticTypeCompletionAdviser implements CompletionAdviser<RuntimeContext> {

        public List<String> getCompletions(String script, String partialWord, RuntimeContext callable, MFSession session) {
            return callable.getSemanticTypeCache().listSemanticTypes();
        }

        public boolean isCaseSensitive() {
            return false;
        }

    }

    /**
     * A timestamp of -1 means no creation time and prints "n/a".
     */
    protected static String getCreationTime(ComponentReference reference) {
        return (reference.getTimestamp() != -1 ? DATE_TIME_FORMAT.format(reference.getTimestamp()) : "n/a");
    }

    /**
     * Schedulers are found per user by the string form of the user's name.
     */
    protected Scheduler getScheduler(User user) {
        return callable.schedulerImpl.getScheduler(user.getName().toString());
    }

    protected Scheduler getScheduler(MFSession session) {
        return getScheduler((User)session.getOwner());
    }

    protected static Scheduler getScheduler(AbstractRuntimeContext context, User user) {
        return context.schedulerImpl.getScheduler(user.getName().toString());
    }

    protected static Scheduler getScheduler(AbstractRuntimeContext context, MFSession session) {
        return getScheduler(context, (User)session.getOwner());
    }

    /**
     * Throws unless the scheduler is ACTIVE, and the message names the current state.
     */
    protected void checkSchedulerReady() throws Exception {
        SchedulerState state = callable.schedulerImpl.getState();
        if (state != SchedulerState.ACTIVE) {
            throw new Exception("Scheduler not active (in " +state+" state)." );
        }
    }

    protected void recoverScheduler() throws Exception {
        callable.schedulerImpl.recover();
    }

    /**
     * Path.startsWith compares whole name elements. Example: startup dir "run" and file
     * "run/data/x.csv" give "data/x.csv", while "runner/x.csv" is returned unchanged.
     */
    protected Path getPathRelativeToWorkingDir(File file) {
        Path workingDir = new File(callable.getStartupDir()).toPath();
        Path pathToRelativize = file.toPath();
        if (pathToRelativize.startsWith(workingDir)) {
            pathToRelativize = workingDir.relativize(pathToRelativize);
        }

        return pathToRelativize;
    }

    protected boolean isFullPathAllowed() {
        return isFullPathAllowed((AbstractRuntimeContext)callable);
    }

    /**
     * True only when the dataspace property file.allow_full_path reads as true.
     */
    public static boolean isFullPathAllowed(AbstractRuntimeContext callable) {
        return callable.getDataspaceStore().getProperties().isPropertyTrue("file.allow_full_path");
    }

    protected void checkFullPathAllowed(boolean useAbsolutePath) throws Exception {
        checkFullPathAllowed((AbstractRuntimeContext)callable, useAbsolutePath);
    }

    /**
     * Relative paths always pass, and absolute paths need the property.
     */
    public static void checkFullPathAllowed(AbstractRuntimeContext callable, boolean useAbsolutePath) throws Exception {
        if (useAbsolutePath && !isFullPathAllowed(callable)) {
            throw new Exception("Absolute path not allowed. Check 'file.allow_full_path' dataspace property.");
        }
    }

    protected static void setGlobal(com.alvitra.repository.pkg.Package pkg, boolean global) {
        pkg.setGlobal(global);
    }

    protected static void setAutoload(com.alvitra.repository.pkg.Package pkg, boolean autoload) {
        pkg.setAutoload(autoload);
    }

    protected String getMnodeName(FabricNodeReference node) {
        ManagementNode mnode = getManagementNodeObject(node);
        return mnode != null ? mnode.getName() : null;
    }

    /**
     * Returns null for any node whose role is not TASK_NODE and on any lookup failure. For every
     * task node it gives the same ManagementNode object, looked up under "sys/mf".
     */
    protected ManagementNode getManagementNodeObject(FabricNodeReference node) {
        try {
            if (node.getRole() != FabricNodeRole.TASK_NODE) {
                return null;
            }
            return (ManagementNode)callable.getRepositoryAccessor().lookupObject("sys/mf", "ManagementNode");
        } catch (Exception e) {
            //lookup failures yield no management node
            return null;
        }
    }

    /**
     * Throws SecurityManagerException when the security manager rejects the credentials and
     * returns nothing on success.
     */
    protected void authenticate(String username, String password) throws SecurityManagerException {
        callable.securityManagerImpl.authenticate(username, password);
    }

}
