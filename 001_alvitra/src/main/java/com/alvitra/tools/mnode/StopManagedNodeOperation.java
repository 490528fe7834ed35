/*
 * Stops a running managed node. It sends "shutdown" to the node over an SL session, then waits
 * first for a disconnect advisory and then for the node's lock file to be released. Both waits
 * share one timeout budget. The event receiver and session are opened in the stopper's constructor
 * before shutdown is sent. The node is marked stopped only after both waits succeed. close
 * releases both resources, and the operation marker is reset in every case.
 */
package com.alvitra.tools.mnode;

import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sef.EventReceiver;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.AbstractDSLOperation;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.slang.SLSession;

/**
 * The operation for stopping of one or all managed nodes.
 */
public class StopManagedNodeOperation extends AbstractStartStopNodeOperation {
	public static final String NAME = "stop managed node";
	/**
	 * Value is in seconds and is used when the definition's timeout is -1, giving 20000 ms.
	 */
	public static final long DEFAULT_TIMEOUT = 20;

	public StopManagedNodeOperation() {
		super(NAME,
				NAME + " <NodeName> - Stops the specified managed node.\n" +
				NAME + " all        - Stops all running managed nodes.\n\n" +
				"Optional parameters:\n" +
				"   timeout <Timeout> - Wait time (in seconds) for shutdown of the node, default is 20 seconds.\n" +
				"   with wait         - Executes this operation in blocking mode (until completion or timeout expiration).");
	}
	
	/**
	 * Left empty on purpose: this operation takes no parameters beyond timeout and wait mode.
	 */
	protected void setOtherParameters(DSLStatement dslStatement, AbstractDefinition definition) {
		//No other parameters
	}

	
	protected boolean isOperationAllowed(ManagedNode node) {
		return node.isRunning();
	}
		
	protected void doOperation(ManagedNode node, AbstractDefinition def, MFSession session) throws Exception {
		Definition definition = (Definition)def;
		if (node == null)
			throw new FabricException("Node not found.");

		if (!node.isRunning())
			throw new FabricException("Node is not running.");

		// Works like the start guard: currentOperation is cleared in the outer finally even if the
		// stopper constructor or the wait throws.
		if (node.currentOperation == ManagedNode.Operation.STOP)
			throw new FabricException("Stopping the node already in progress.");

		node.currentOperation = ManagedNode.Operation.STOP;
		NodeStopper stopper = null;
		try {
			try {
				if (definition.withWait)
					stopper = new SynchronousNodeStopper(node, definition);
				else
					stopper = new AsynchronousNodeStopper(node, definition, session);
				stopper.stopAndWait();
				
				// Runs only when stopAndWait returned without throwing, so a timed-out stop leaves
				// the node's state unchanged.
				callable.container.setStoppedState(node);
			} finally {
				if (stopper != null)
					stopper.close();
			}
		} finally {
			node.currentOperation = ManagedNode.Operation.NONE;
		}
	}
	
	private class NodeStopper extends AbstractNodeActor {
		protected EventReceiver receiver;
		protected SLSession slSession;
		
		NodeStopper(ManagedNode node, Definition definition) throws Exception { 
			super(node, definition);
			slSession = callable.container.createSLSession(node.getName());
			// Subscribing before shutdown is sent means a disconnect event sent right away is
			// still received; the selector also accepts forcible disconnects.
			receiver = getFabricConnection().createEventReceiver("Receiver", "advisory.fabric.Moderator",
					"(type = 'NODE_DISCONNECTED' OR type = 'NODE_DISCONNECTED_FORCIBLY') AND entity = '" + node.getName() + "'",
					EventScope.OBSERVABLE, true);
		}
		
		void stopAndWait() throws Exception {
			// The shared budget is measured from after this request returns.
			slSession.slangRequest("shutdown", 5000);
			long timeout = definition.timeout;
			if (timeout == -1)
				timeout = DEFAULT_TIMEOUT;
			
			timeout *= 1000;

			long startTime = System.currentTimeMillis();
			// Detach time is subtracted from the budget; for a 20000 ms budget, a detach after
			// 3000 ms leaves 17000 ms for shutdown.
			waitForDetach(timeout);
			long elapsedTime = System.currentTimeMillis() - startTime;
			waitForShutdown(timeout - elapsedTime);
		}
		
		void waitForDetach(long timeout) throws Exception {
			// A null return means no matching event arrived within the timeout.
			ImmutableEventDatagram event = receiver.receive(timeout);
			if (event == null)
				throw new FabricException("Operation timeout expired. Detach may have failed (see error log).");
		}

		void waitForShutdown(long timeout) throws Exception {
			// If detach used up the whole budget, the stop fails without checking the lock file.
			if (timeout <= 0)
				throw new FabricException("Operation timeout expired. Shutdown may have failed (see error log).");

			// One check before the loop lets a shutdown that has already finished return at once;
			// after that the lock is polled every 500 ms until endTime.
			if (!shutdownCompleted()) {
				long endTime = System.currentTimeMillis() + timeout;
				while (System.currentTimeMillis() < endTime) {
					if (shutdownCompleted())
						return;

					// Sleep half second
					Utils.sleep(500);
				}

				throw new FabricException("Operation timeout expired. Shutdown may have failed (see error log).");
			}
		}

		/**
		 * The node counts as stopped once its lock file is gone or is no longer held by another
		 * VM.
		 */
		private boolean shutdownCompleted() throws Exception {
			// Lock file doesn't exist or it has been removed => node stopped
			return (!remoteNodeLock.existsLockFile() || !remoteNodeLock.isLockedByAnotherVM());
		}

		void close() {
			if (receiver != null)
				receiver.close();
			slSession.close();
		}
	}
	
	private class SynchronousNodeStopper extends NodeStopper {
		
		SynchronousNodeStopper(ManagedNode node, Definition Definition) throws Exception { 
			super(node, Definition);
		}
	}

	/**
	 * The progress monitor sleeps between the detach and shutdown phases and is woken for the
	 * shutdown wait; close stops it if a phase throws.
	 */
	private class AsynchronousNodeStopper extends NodeStopper {
		private AbstractDSLOperation.ProgressMonitor progressMonitor;
		private MFSession session;
		
		AsynchronousNodeStopper(ManagedNode node, Definition definition, MFSession session) throws Exception {
			super(node, definition);
			this.session = session;
			progressMonitor = new AbstractDSLOperation.ProgressMonitor(StopManagedNodeOperation.this, session);
		}

		@Override
		void stopAndWait() throws Exception {
			raiseSLMessage("\nShutdown of node " + node.getName() + " initiated.", session);
			progressMonitor.start();
			super.stopAndWait();
		}

		@Override
		void waitForDetach(long timeout) throws Exception {
			raiseSLMessage("\nWaiting for node " + node.getName() + " to detach from sysplex...", session);
			super.waitForDetach(timeout);
			progressMonitor.sleep();
			raiseSLMessage("\nNode " + node.getName() + " successfully detached from sysplex.", session);
		}

		@Override
		void waitForShutdown(long timeout) throws Exception {
			raiseSLMessage("\nWaiting for node " + node.getName() + " to shutdown...", session);
			progressMonitor.wakeUp();
			super.waitForShutdown(timeout);
			
			progressMonitor.stop();
			raiseSLMessage("\nNode " + node.getName() + " successfully shut down.\n", session);
		}

		void close() {
			super.close();
			if (progressMonitor != null)
				progressMonitor.stop();
		}
	}

	protected AbstractDefinition createDefinition(String nodeName) {
		return new Definition(nodeName);
	}

	protected AbstractDefinition createDefinition(boolean isAll) {
		return new Definition(isAll);
	}
	
	public static class Definition extends AbstractDefinition {
		
		Definition(String nodeName) {
			super(NAME, nodeName);
		}

		Definition(boolean isAllNodes) {
			super(NAME, isAllNodes);
		}

		Definition(boolean isAllNodes, boolean asyncWithWait) {
			super(NAME, isAllNodes, asyncWithWait);
		}
		
		Definition(AbstractDefinition definition, boolean asyncWithWait) {
			super(NAME, definition);
			this.asyncWithWait = asyncWithWait;
		}
	}
}
