/*
 * Parses start/stop managed-node commands into definition statements and runs them on one named
 * node or on every allowed node. convertDslToSl turns the parsed DSL into an AbstractDefinition.
 * invoke then runs it either synchronously, collecting messages, or on a SingleTaskWorker thread
 * that reports through session messages. Both paths share OperationExecutor.doExecute, which walks
 * the nodes and hands each one to the subclass hooks isOperationAllowed and doOperation. A static
 * flag guarded by a static mutex lets only one such operation run at a time across all subclasses;
 * invoke sets it and doExecute's finally clears it.
 */
package com.alvitra.tools.mnode;

import com.alvitra.lib.concurrent.worker.SingleTaskWorker;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.PseudoSLResponse;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.container.ContainerLockSupport;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.IdentifierParameter;
import com.alvitra.slex.lang.parameter.LongParameter;
import com.alvitra.slex.lang.parameter.StringParameter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

abstract class AbstractStartStopNodeOperation extends AbstractMNodeOperation {

    /**
     * Static, so start and stop operations share one busy flag; it is set only inside invoke while
     * holding mutex and cleared in doExecute's finally, which in asynchronous mode runs on the
     * worker thread.
     */
    protected volatile static boolean inProgress = false;
    protected final static Object mutex = new Object();

    protected final static int MIN_PORT = 9999;
    protected final static int MAX_PORT = 65535;

    AbstractStartStopNodeOperation(String name, String description) {
        super(true, true);
        createDSLSyntax(name);

        // The action is the name upper-cased, so "stop managed node" becomes "STOP MANAGED NODE";
        // the choice modifier takes either one NodeName or ALL, which can also be typed as "*".
        syntax.setAction(name.toUpperCase())

                .addModifier(new ChoiceModifier()
                        .setSyntaxHintSpace()
                        .addParameter(new IdentifierParameter("NodeName"))
                        .addModifier(new Modifier("ALL").setAlias("*"))
                );
        addTimeoutModifier();
        syntax.addModifier(new Modifier("WITH WAIT", false)
                .setName("WithWait"));

        syntax.setDescription(description);
        setExamples(name);
        syntax.addCompletionCommand("list managed nodes");
    }

    protected void addTimeoutModifier() {
        syntax.addModifier(new Modifier("TIMEOUT", false).addParameter(new LongParameter("Timeout")));
    }

    /**
     * The constructor never calls this; a subclass that adds it must create
     * AbstractStartNodeDefinition instances, because setOtherParameters casts to that type when
     * ADMIN is present.
     */
    protected void addAdminModifier() {
        syntax.addModifier(new Modifier("ADMIN", false).addParameter(new StringParameter("URL")));
    }

    protected void setExamples(String name) {
        syntax.setExamples(name + " ExampleNode\n" +
                name + " all\n" +
                name + " ExampleNode timeout 10\n" +
                name + " ExampleNode with wait\n" +
                name + " ExampleNode timeout 10 with wait");
    }


    @Override
    protected void doFillCompletionsList(DSLStatementSyntax.DSLStatementCompletion completion,
                                         MFSession mfSession,
                                         List<String> completionsList) {
        // Offers only non-null nodes that the subclass would act on, so completions match what an
        // ALL run would touch.
        completionsList.addAll(((MNodeRuntimeContext) callable).getManagedNodes().
                stream().
                filter(mng -> mng != null && isOperationAllowed(mng)).
                map(ManagedNode::getName).
                collect(Collectors.toList()));
        // "all" goes first and only when at least one node name was found, so an empty node list
        // gives no completions at all.
        if (completionsList.size() > 0) completionsList.add(0, "all");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement statement)
            throws ParsingException {

        AbstractDefinition definition;

        // A missing NodeName, or one equal to "all" in any letter case, selects the all-nodes
        // definition.
        if (statement.existsParameter("NodeName") &&
                !statement.getParameter("NodeName").getValue().equalsIgnoreCase("ALL")) {
            definition = createDefinition(statement.getParameter("NodeName").getValue());
        } else {
            definition = createDefinition(true);
        }

        setTimeout(statement, definition);

        if (statement.existsModifier("WithWait")) {
            definition.withWait = true;
        }

        setOtherParameters(statement, definition);

        return definition;
    }

    /**
     * The Timeout parameter is parsed with Integer.parseInt, so a value outside int range throws
     * NumberFormatException out of convertDslToSl; without the modifier the definition keeps its
     * default of -1.
     */
    protected void setTimeout(DSLStatement statement, AbstractDefinition definition) {
        if (statement.existsParameter("Timeout"))
            definition.timeout = Integer.parseInt(statement.getParameter("Timeout").getValue());
    }

    protected void setOtherParameters(DSLStatement statement, AbstractDefinition definition) {
        if (statement.existsModifier("ADMIN")) {
            ((AbstractStartNodeDefinition) definition).setAdminURL(statement.getParameter("URL").getValue());
        }
    }

    @Override
    public SLResponse invoke(SLStatement statement,
                             MFSession mfSession,
                             long timeoutMillis) throws Exception {

        // Checking and setting inProgress under one lock makes the test atomic; a second
        // concurrent invoke gets a refusal response instead of waiting.
        synchronized (mutex) {
            if (inProgress) {
                return new SLResponse("Operation with managed nodes is already in progress.", false);
            } else {
                inProgress = true;
            }

            AbstractDefinition definition = ((AbstractDefinition) statement);

            // The synchronous path runs the whole operation while still holding mutex.
            if (definition.withWait) {
                SynchronousOperationExecutor operationExecutor = new SynchronousOperationExecutor();
                SLResponse response;
                try {
                    operationExecutor.doExecute(definition, mfSession);
                    response = new SLResponse();
                } catch (Exception e) {
                    response = new SLResponse(e);
                }
                response.setMessages(operationExecutor.getMessages());
                return response;
            } else {
                // The worker clears inProgress when it finishes; if asyncWithWait is set, join
                // makes invoke wait for it, otherwise a PseudoSLResponse returns at once.
                AsynchronousOperationExecutor operationExecutor =
                        new AsynchronousOperationExecutor(this, (AbstractDefinition) statement, mfSession);
                operationExecutor.start();
                if (definition.asyncWithWait) {
                    operationExecutor.join();
                    return new SLResponse();
                } else {
                    return new PseudoSLResponse();
                }
            }
        }

    }

    protected abstract boolean isOperationAllowed(ManagedNode node);

    protected abstract void doOperation(ManagedNode node, AbstractDefinition definition, MFSession session) throws Exception;

    protected abstract AbstractDefinition createDefinition(String nodeName);

    protected abstract AbstractDefinition createDefinition(boolean isAll);

    abstract class OperationExecutor {

        protected void doExecute(AbstractDefinition definition, MFSession session) throws FabricException {
            // Waits one second before touching any node.
            Utils.sleep(1000);

            try {
                if (definition.isAll) {
                    List<ManagedNode> nodes = ((MNodeRuntimeContext) callable).getManagedNodes();
                    // Stopping walks the node list in reverse order, so nodes stop in the opposite
                    // order to how they are listed for starting.
                    if (getName().equals("stop managed node"))
                        Collections.reverse(nodes);
                    for (ManagedNode node : nodes) {
                        if (isOperationAllowed(node)) {
                            try {
                                doOperation(node, definition, session);
                                processSuccess(node.getName());
                                // Pauses one second after each successful node only; failed or
                                // skipped nodes add no delay.
                                Utils.sleep(1000);
                            } catch (Exception e) {
                                processException(node.getName(), e, session);
                            }
                        }
                    }
                } else {
                    try {
                        // The single-node path does not check isOperationAllowed and never calls
                        // processSuccess, so a synchronous single-node run returns no success
                        // message.
                        doOperation(((MNodeRuntimeContext) callable).container.getManagedNodes().getNode(definition.nodeName),
                                definition,
                                session);
                    } catch (Exception e) {
                        processException(definition.nodeName, e, session);
                    }
                }
                // A closing call with null node and exception; the synchronous executor ignores
                // it, while the asynchronous one sends a message with null text, and it is skipped
                // when asyncWithWait is set.
                if (!definition.asyncWithWait)
                    processException(null, null, session);
            } finally {
                // Runs even when processException throws, so a failed run still frees the next
                // invoke.
                inProgress = false;
            }
        }

        protected void processSuccess(String nodeName) throws FabricException {
        }

        protected abstract void processException(String nodeName, Exception e, MFSession session) throws FabricException;
    }

    class SynchronousOperationExecutor extends OperationExecutor {

        /**
         * Filled only by processSuccess; invoke copies it into the response on both success and
         * failure.
         */
        private List<String> messages = new ArrayList<>();

        SynchronousOperationExecutor() {
        }

        @Override
        protected void processSuccess(String nodeName) throws FabricException {
            // The verb is chosen from the operation name: any name containing "start" gives
            // "started", anything else gives "stopped".
            String operation = getName().contains("start") ? "started" : "stopped";
            messages.add("Node '" + nodeName + "' " + operation + ".");
        }

        @Override
        protected void processException(String nodeName, Exception e, MFSession session) throws FabricException {
            // Only a real exception aborts; the closing null call passes through silently.
            if (e != null) {
                throw new FabricException("Operation failed. Cause: " + e.getMessage());
            }
        }

        public List<String> getMessages() {
            return messages;
        }
    }

    class AsynchronousOperationExecutor extends SingleTaskWorker {

        AbstractDefinition definition;
        MFSession session;

        protected AsynchronousOperationExecutor(AbstractStartStopNodeOperation operation,
                                                AbstractDefinition definition,
                                                MFSession session) {
            // The task description embeds the operation name, for example "Executes 'stop managed
            // node' operation.".
            super("FSYS:AsynchronousOperationExecutor", "Executes '" + operation.getName() + "' operation.");
            this.definition = definition;
            this.session = session;
        }

        @Override
        protected void doExecute() throws FabricException {

            // This anonymous executor never throws from processException, so under ALL a failing
            // node is reported and the loop goes on to the next node.
            new OperationExecutor() {
                @Override
                protected void processException(String nodeName, Exception e, MFSession session) throws FabricException {
                    if (e != null) {
                        raiseSLMessageError(e.getMessage(), session);
                    } else {
                        raiseSLMessage(null, session);
                    }
                }
            }.doExecute(definition, session);

        }
    }

    /**
     * State shared by per-node actors; the remote lock is looked up from the node's directory when
     * the actor is built, so construction fails if that lookup throws.
     */
    protected static abstract class AbstractNodeActor {
        ManagedNode node;
        AbstractDefinition definition;
        ContainerLockSupport.RemoteNodeLock remoteNodeLock;

        AbstractNodeActor(ManagedNode node, AbstractDefinition definition) throws Exception {
            this.node = node;
            this.definition = definition;
            this.remoteNodeLock = ContainerLockSupport.getRemoteNodeLock(node.getDir());
        }
    }

    /**
     * Acts both as the parsed statement and as the run settings passed to every hook.
     */
    protected static class AbstractDefinition extends AbstractSLStatement {

        String nodeName;
        boolean isAll = false;
        /**
         * -1 is the value kept when no TIMEOUT is given.
         */
        int timeout = -1;
        boolean withWait = false;
        boolean asyncWithWait = false;

        AbstractDefinition(String actionName, String nodeName) {
            this(actionName, nodeName, -1, false);
        }

        AbstractDefinition(String actionName, String nodeName, int timeout, boolean withWait) {
            super(actionName);
            this.nodeName = nodeName;
            this.timeout = timeout;
            this.withWait = withWait;
        }

        AbstractDefinition(String actionName, boolean isAll) {
            this(actionName, isAll, -1, false);
        }

        /**
         * This constructor leaves nodeName null, timeout at -1 and withWait false; it is the only
         * one that sets asyncWithWait.
         */
        AbstractDefinition(String actionName, boolean isAll, boolean asyncWithWait) {
            super(actionName);
            this.isAll = isAll;
            this.asyncWithWait = asyncWithWait;
        }

        AbstractDefinition(String actionName, boolean isAll, int timeout, boolean withWait) {
            super(actionName);
            this.isAll = isAll;
            this.timeout = timeout;
            this.withWait = withWait;
        }

        /**
         * Copies all five settings under a new action name.
         */
        AbstractDefinition(String actionName, AbstractDefinition definition) {
            super(actionName);
            this.nodeName = definition.nodeName;
            this.isAll = definition.isAll;
            this.timeout = definition.timeout;
            this.withWait = definition.withWait;
            this.asyncWithWait = definition.asyncWithWait;
        }

    }

    protected static class AbstractStartNodeDefinition extends AbstractDefinition {
        /**
         * Set only when the ADMIN modifier is parsed; it stays null otherwise and is carried over
         * by the copy constructor.
         */
        String adminURL;

        AbstractStartNodeDefinition(String actionName, String nodeName) {
            super(actionName, nodeName);
        }

        AbstractStartNodeDefinition(String actionName, boolean isAll) {
            super(actionName, isAll);
        }

        AbstractStartNodeDefinition(String actionName, boolean isAll, boolean asyncWithWait) {
            super(actionName, isAll, asyncWithWait);
        }

        AbstractStartNodeDefinition(String actionName, AbstractStartNodeDefinition definition) {
            super(actionName, definition);
            this.adminURL = definition.adminURL;
        }

        void setAdminURL(String adminURL) {
            this.adminURL = adminURL;
        }
    }

}
