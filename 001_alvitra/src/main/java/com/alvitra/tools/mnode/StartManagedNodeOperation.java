/*
 * Starts a stopped managed node and waits until it joins the sysplex. doOperation checks the
 * node's state, marks it as starting and builds a synchronous or asynchronous launcher. The
 * launcher's constructor prepares the node: it checks the lock file, repairs the discovery link
 * and settings, synchronizes global variables, security and timezone, and subscribes to the node's
 * NODE_CONNECTED advisory. startProcess then launches the node and waitForJoin polls the lock
 * files and the join flag until success, failure or timeout. close drops the subscription, and the
 * operation marker is reset whatever happens.
 */
package com.alvitra.tools.mnode;

import com.alvitra.Trace;
import com.alvitra.omf.serializer.Serializer;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sef.EventConsumer;
import com.alvitra.sef.FabricEventListener;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.discovery.DiscoveryLink;
import com.alvitra.sef.discovery.DiscoveryModuleConfiguration;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.network.tlp.acceptor.TLPAcceptor;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.AbstractDSLOperation;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * The operation for starting of one or all managed nodes.
 */
public class StartManagedNodeOperation extends AbstractStartStopNodeOperation {
	public static final String NAME = "start managed node";
	/**
	 * Value is in seconds and is used when the definition's timeout is -1; waitForJoin turns the
	 * 180 into 180000 ms.
	 */
	public static final long DEFAULT_TIMEOUT = 3 * 60;

	public StartManagedNodeOperation() {
		super(NAME,
				NAME + " <NodeName> - Starts the specified managed node.\n" +
				NAME + " all        - Starts all stopped managed nodes.\n\n" +
				"Optional parameters:\n" +
				"   timeout   - Wait time (in seconds) for start-up of the node, default is 180 seconds.\n" +
				"   with wait - Executes this operation in blocking mode (until completion or timeout expiration).\n" +
				"   admin     - Initializes and starts an administrative HTTP acceptor with the specified URL.\n" +
				"               URL must have the following format: [$hostname:[(&lt;NetworkInterface&gt;):]]<Port>.\n" +
				"               Examples: <u>9999</u>, <u>$hostname:9999</u>, <u>$hostname:(eth0):9999</u>, <u>$hostname:(1):9999</u>.");
		addAdminModifier();
	}

	/**
	 * A node is eligible only in the STOPPED state, so running nodes or nodes in any other state
	 * are excluded.
	 */
	protected boolean isOperationAllowed(ManagedNode node) {
		return node.getState() == ManagedNode.State.STOPPED;
	}

	protected void doOperation(ManagedNode node, AbstractDefinition baseDefinition, MFSession session) throws Exception {
		Definition definition = (Definition)baseDefinition;

		//Check the definition
		if (definition.isAll && definition.adminURL != null)
			throw new ParsingException(getSyntaxErrorMessage("Parameters 'all' and 'admin' cannot be specified together."));

		if (node == null)
			throw new FabricException("Node not found.");

		if (node.isRunning())
			throw new FabricException("Node is already running.");

		// currentOperation guards against a second start of the same node; it is set below and
		// cleared in the outer finally so that a failure cannot leave the node stuck in START.
		if (node.currentOperation == ManagedNode.Operation.START)
			throw new FabricException("Start-up of the node already in progress.");

		// A node that is neither running nor cleanly stopped is refused, and the user is pointed
		// to 'kill node' instead.
		if (!callable.container.checkStoppedState(node))
			throw new FabricException("Node is in " + node.getState() + " state (probably shutdown failed before).\n       Operation 'kill node' can be used to kill the node.");

		node.currentOperation = ManagedNode.Operation.START;
		NodeLauncher launcher = null;
		
		// The inner finally closes the launcher even when startProcess or waitForJoin throws. The
		// outer finally also covers a launcher constructor that throws, in which case launcher
		// stays null.
		try {
			try {
				//Launch the node
				if (definition.withWait)
					launcher = new SynchronousNodeLauncher(node, definition, callable.container);
				else
					launcher = new AsynchronousNodeLauncher(node, definition, session, callable.container);
				
				// Returns null when the node was started through the activator, so setProcess then
				// receives null.
				Process process = launcher.startProcess(definition);
				// The join subscription was created in the launcher constructor before the process
				// started, so an early NODE_CONNECTED event is not missed.
				launcher.waitForJoin();
				
				node.setProcess(process);
			} finally {
				if (launcher != null)
					launcher.close();
			}
		} finally {
			node.currentOperation = ManagedNode.Operation.NONE;
		}
	}
	
	/**
	 * Holds the per-start work shared by both launch modes: preparation in the constructor, then
	 * startProcess, waitForJoin and close, called in that order by doOperation.
	 */
	private class NodeLauncher extends AbstractNodeActor {
		protected EventConsumer nodeJoinedConsumer;
		/**
		 * Set by the event listener when NODE_CONNECTED arrives and read by the polling loop in
		 * waitForJoin.
		 */
		protected boolean nodeJoined = false;
		private MNodeContainer container;
		
		NodeLauncher(ManagedNode node, Definition definition, MNodeContainer container) throws Exception {
			super(node, definition);
			this.container = container;
			
			ManagementNode mNode = new ManagementNode(((MNodeRuntimeContext)callable).getName());
			ManagementNodeFactory.copyObject(mNode, node);
			
			// The lock check runs first, so a node that is already running aborts the start before
			// any file is changed.
			checkNodeLockFile();
			checkDiscoveryModuleLink();
			synchronize(node);
			
			FabricEventListener listener = (FabricEventListener)(ImmutableEventDatagram event) -> {
				nodeJoined = true;
			};
			
			// The selector keeps only NODE_CONNECTED events for this node; for a node named N1 it
			// reads "type = 'NODE_CONNECTED' AND entity = 'N1'".
			nodeJoinedConsumer = container.getFabricConnection().createEventConsumer("NodeJoinerConsumer", 
					listener, "advisory.fabric.Moderator",
					"type = 'NODE_CONNECTED' AND entity = '" + node.getName() + "'",
					EventScope.OBSERVABLE, true);
		}
		
		/**
		 * First adds a directory-table link for the node when none exists, then makes sure the
		 * node's own discovery module exists and points to the same fabric directory as the
		 * management node.
		 */
		private void checkDiscoveryModuleLink() throws Exception {
			//Check for link in DirectoryTable
			if (!((MNodeRuntimeContext)callable).getDiscoveryModule().getDirectoryTable().existsNode(node.getName())) {
				logWarning("Directory Table does not contain a link for managed node '" + node.getName() + "'. Adding link...");
				//Get TLP Address
				TLPAcceptor acceptor = ((MNodeRuntimeContext)callable).getTLPAcceptorFactory().lookupAcceptor("Default");
				// Without a Default acceptor no link is added; the error is only logged and
				// start-up goes on.
				if (acceptor != null) {
					((MNodeRuntimeContext)callable).getDiscoveryModule().getDirectoryTable().addLink(node.getName(), new DiscoveryLink(((MNodeRuntimeContext)callable).getName(), acceptor.getAddress().toString()));
				} else {
					Trace.logError(this, "Default TLP acceptor in management node does not exist. Link not added.");
				}
			}
			
			//Check for DirectoryPath in managed node's Discovery Module
			try {
				// Any exception in this block is logged and swallowed, so a failed discovery
				// update does not stop the node from starting.
				Serializer serializer = ((MNodeRuntimeContext)callable).getXSerializer();
				DiscoveryModuleConfiguration mnodeDiscovery = ((MNodeRuntimeContext)callable).getDiscoveryModuleFactory().getActiveModuleConfiguration();

				//Is there Discovery Module in managed node?
				File discoveryFile = new File(node.getDir() + "/.tfcache/objects/sys/discovery/DiscoveryModule.Default.xdo");
				// Marks a module that was just written from the management node's configuration,
				// so that it is rewritten with the corrected path below and no second warning is
				// printed.
				boolean recreating = false;
					
				if (!discoveryFile.exists()) {
					logWarning("Discovery Module does not exist in managed node '" + node.getName() + "'. Creating...");
					if (!discoveryFile.getParentFile().exists())
						discoveryFile.getParentFile().mkdirs();
					CreateManagedNodeOperation.writeDiscoveryModule(mnodeDiscovery, discoveryFile, serializer);
					recreating = true;
				}

				// Read the Discovery Module from the node
				DiscoveryModuleConfiguration discovery = CreateManagedNodeOperation.readDiscoveryModule(discoveryFile, serializer);
					
				Path fabricDirectory = CreateManagedNodeOperation.getFabricDirectory(discovery);
				if (fabricDirectory != null) { 
					//Add path to node installation directory (if there is a relative path)
					fabricDirectory = Paths.get(node.getDir()).toRealPath().resolve(fabricDirectory);
					
					// A path that does not exist counts as missing, which forces the replacement
					// below.
					if (!(new File(fabricDirectory.toString())).exists())
						fabricDirectory = null;
				}

				Path mnodeFabricDirectory = CreateManagedNodeOperation.getFabricDirectory(mnodeDiscovery).toRealPath();
				
				// The module is rewritten when it was just created, when its directory is missing,
				// or when isSameFile finds that both real paths name different directories.
				if (recreating || (fabricDirectory == null) || 
						!Files.isSameFile(fabricDirectory.toRealPath(), mnodeFabricDirectory)) {
					// Is it recreation? (In this case message is already printed)
					if (!recreating)
						logWarning("Path to Directory Table in managed node '" + node.getName() + "' is not the same as in management node. Replacing...");

					// Replace the Directory Table path in discovery descriptor
					CreateManagedNodeOperation.setFabricDirectory(callable, node.getName(), node.getDir(), discovery, mnodeFabricDirectory);

					// Write the Discovery Module to the managed node
					CreateManagedNodeOperation.writeDiscoveryModule(discovery, discoveryFile, serializer);
				}
			} catch (Exception e) {
				Trace.logException(StartManagedNodeOperation.class, e, true);
				Trace.logError(StartManagedNodeOperation.class, "Update Discovery Module in managed node '" + node.getName() + "' failed.");
			}
		}

		/**
		 * Refuses to start if another VM holds the lock. Otherwise it deletes the old lock and
		 * lock-fail files, so the polling in waitForJoin only sees files created by this start.
		 */
		private void checkNodeLockFile() throws Exception {
			// Is lock file locked (probably node was already started)?
			if (remoteNodeLock.isLockedByAnotherVM())
				throw new Exception("Node start-up failed. " + "Cause: Lock file already locked (probably node already started).");

			remoteNodeLock.removeLockFile();
			remoteNodeLock.removeLockFailFile();
			
			// If there is still lock file, then remove lock file operation failed
			if (remoteNodeLock.existsLockFile())
				throw new Exception("Node start-up failed. " + "Cause: Removing lock file failed.");
		}
		
		/**
		 * Pushes global variables and security settings to the node, then sets its timezone,
		 * before the node process is launched.
		 */
		private void synchronize(ManagedNode node) throws Exception {
			SyncManagedOperation.invoke(SyncManagedOperation.ManagedEntity.GLOBAL_VARIABLES, callable, node);
			SyncManagedOperation.invoke(SyncManagedOperation.ManagedEntity.SECURITY, callable, node);
			CreateManagedNodeOperation.setTimezone(callable, node);
		}
		
		Process startProcess(Definition definition) throws Exception {
			List<String> commandArgs = new ArrayList<>();
			Utils.fillCommandArgs(node, callable.getSTRootDir(), "-start", commandArgs);
			// The admin URL from the command takes precedence over the node's stored one. For
			// example, a stored 9999 with a given $hostname:8888 yields "-admin $hostname:8888".
			if (node.getAdmin() != null || definition.adminURL != null) {
				commandArgs.add("-admin");
				commandArgs.add(definition.adminURL != null ? definition.adminURL : node.getAdmin());
			}
			
			Trace.logInfo(this, commandArgs.toString());
			
			//If Activator is running start the node via the Activator
			if (container.activator != null && container.activator.isReady()) {
				Object reply = container.activator.invokeRequest((byte) 5, commandArgs);
				if (reply instanceof FabricException)
					throw (FabricException)reply;
				return null;
			}
			
			// Without a ready activator, the node is started as a child process of this JVM.
			return Utils.startProcessAsChild(commandArgs.toArray(new String[0]));
		}
		
		/**
		 * Works in two phases timed from the same start time. The first waits up to min(10 s,
		 * timeout) for a lock or lock-fail file. The second waits for the join event until the
		 * full timeout. For example, a timeout of -1 becomes 180000 ms with a 10000 ms first
		 * phase, while a timeout of 5 becomes 5000 ms with a 5000 ms first phase.
		 */
		void waitForJoin() throws Exception {
			long startTime = System.currentTimeMillis();
			long timeout = definition.timeout;
			if (timeout == -1)
				timeout = DEFAULT_TIMEOUT;
			
			timeout *= 1000;
			// Wait for lock file creation for long as 10 secs and poll each second
			long lockFileCreationTimeout = Math.min(10 * 1000, timeout);
			while (((System.currentTimeMillis() - startTime) < lockFileCreationTimeout) &&
							!remoteNodeLock.existsLockFile() && !remoteNodeLock.existsLockFailFile()) {
				// Sleep a second
				Thread.sleep(1000);
			}
	
			if (!remoteNodeLock.existsLockFile() && !remoteNodeLock.existsLockFailFile())
				throw new FabricException("Node start-up failed. " + "Lock file not created during 10 secs after start.");
	
			// Now wait until the node successfully starts or fails
			// (until sends 'NODE_CONNECTED' event, removes lock file or 'timeout' is reached)
			while (((System.currentTimeMillis() - startTime) < timeout) && !nodeJoined) {
				// A lock file that no other VM holds any longer means the node process ended; the
				// text of the lock-fail file, if present, becomes the error.
				if (!remoteNodeLock.isLockedByAnotherVM()) { // it seems that node failed to
																										// start
					String error = remoteNodeLock.getLockFailFileError();
					if ((error != null) && (error.length() != 0))
						error = "Node start-up failed. " + "Cause: " + error;
					else
						error = "Node start-up failed (see error log).";
					
					throw new FabricException(error);
				} else {
					// Sleep a second
					Thread.sleep(1000);
				}
			}
			
			// The timeout ran out while the node still held its lock but had not joined.
			if (!nodeJoined)
				throw new FabricException("Node started but not joined to the sysplex.");
		}
		
		/**
		 * Failures while dropping the consumer are only logged, so they do not hide the exception
		 * that brought control to doOperation's finally.
		 */
		void close() {
			if (nodeJoinedConsumer != null) {
				try {
					container.getFabricConnection().dropEventConsumer(nodeJoinedConsumer.getName());
				} catch (Exception e) {
					Trace.logException(StartManagedNodeOperation.class, e, true);
				}
			}
		}
	}
	
	/**
	 * Used with 'with wait'; it adds nothing to the base launcher and prints no progress.
	 */
	private class SynchronousNodeLauncher extends NodeLauncher {
		
		SynchronousNodeLauncher(ManagedNode node, Definition definition, MNodeContainer container) throws Exception { 
			super(node, definition, container);
		}
	}

	/**
	 * Reports progress to the session while waiting. If waitForJoin throws before it stops the
	 * monitor, close stops it.
	 */
	private class AsynchronousNodeLauncher extends NodeLauncher {
		private AbstractDSLOperation.ProgressMonitor progressMonitor;
		private MFSession session;
		
		AsynchronousNodeLauncher(ManagedNode node, Definition definition, MFSession session, MNodeContainer container) throws Exception { 
			super(node, definition, container);
			this.session = session;
			progressMonitor = new AbstractDSLOperation.ProgressMonitor(StartManagedNodeOperation.this, session);
		}
		
		void waitForJoin() throws Exception {
			raiseSLMessage("\nStart-up of node " + node.getName() + " initiated.\n" +
					"Waiting for node " + node.getName() + " to join the sysplex...", session);
			progressMonitor.start();
			
			super.waitForJoin();			
			
			progressMonitor.stop();
			raiseSLMessage("\nNode " + node.getName() + " successfully joined the sysplex.\n", session);
		}
		
		void close() {
			super.close();
			if (progressMonitor != null)
				progressMonitor.stop();
		}
	}
	
	/**
	 * Logged at info level with a WARNING prefix rather than through a separate warning level.
	 */
	private static void logWarning(String message) {
		Trace.logInfo(StartManagedNodeOperation.class, "WARNING: " + message);
	}

	protected AbstractDefinition createDefinition(String nodeName) {
		return new Definition(nodeName);
	}

	protected AbstractDefinition createDefinition(boolean isAll) {
		return new Definition(isAll);
	}
	
	/**
	 * A timeout of -1 means DEFAULT_TIMEOUT, as waitForJoin shows; the last constructor copies
	 * another start definition and replaces its timeout.
	 */
	public static class Definition extends AbstractStartNodeDefinition {
		
		Definition(String nodeName) {
			super(NAME, nodeName);
		}

		Definition(boolean isAllNodes) {
			super(NAME, isAllNodes);
		}

		Definition(boolean isAllNodes, boolean asyncWithWait) {
			super(NAME, isAllNodes, asyncWithWait);
		}
		
		Definition(AbstractStartNodeDefinition definition, int timeout) {
			super(NAME, definition);
			this.timeout = timeout;
		}
	}
}
