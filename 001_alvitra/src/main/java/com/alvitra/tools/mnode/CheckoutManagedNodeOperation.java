/*
 * Checks out a managed node into a Fabric Resource Module (FRM) file and marks the node as checked
 * out by the session owner. doInvoke validates the node, sets its currentOperation to CHECKOUT and
 * builds a temporary FRM in the node directory. A running node produces it through a backup
 * request over an SL session, and a stopped node has it written locally by FrmFileWriter. On
 * success the file is downloaded to the requested path, the owner is recorded and saved, and an
 * advisory is raised. The temporary file is always deleted and currentOperation reset to NONE.
 */
package com.alvitra.tools.mnode;

import com.alvitra.cli.tlp.FabricConnection;
import com.alvitra.repository.cli.RepositoryAccessor;
import com.alvitra.runtime.mf.operation.frm.BackupNodeOperation;
import com.alvitra.runtime.mf.operation.frm.FrmFileWriter;
import com.alvitra.runtime.mf.operation.frm.FrmManifest;
import com.alvitra.sdo.operation.PseudoSLResponse;
import com.alvitra.sdo.operation.SLMessage;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.deploy.DeploymentAdvisoryType;
import com.alvitra.sef.dispatcher.AbstractBackupNodeOperation;
import com.alvitra.sef.dispatcher.AbstractFrmNodeOperation;
import com.alvitra.sef.dispatcher.AbstractOperation;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;
import com.alvitra.slex.lang.OperationTag;
import com.alvitra.slex.lang.parameter.IdentifierParameter;
import com.alvitra.slex.slang.SLMessageListener;
import com.alvitra.slex.slang.SLSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.stream.Collectors;

public class CheckoutManagedNodeOperation extends AbstractBackupNodeOperation<MNodeRuntimeContext> {

	private static final String NAME = "checkout managed node";
	
	public CheckoutManagedNodeOperation() {
		super(NAME);
		syntax.addActionParameter(new IdentifierParameter("NodeName"));
		syntax.setDescription("Checks out the specified node into the Fabric Resource Module file.");
		syntax.setExamples("checkout managed node Node1 at 'C:/Alvitra/resources/Node.frm'\n" +
				"checkout managed node Node1 manifest TestManifest at 'C:/Alvitra/resources/Node.frm' no data");
		syntax.addTag(OperationTag.mnode);
		syntax.addCompletionCommand("list managed nodes");
	}

	/**
	 * A node qualifies only when no operation is running (null or NONE) and no user has it checked
	 * out, the same two conditions doInvoke rejects with errors.
	 */
	boolean isOperationAllowed(ManagedNode mnode) {
		return (mnode.currentOperation == null || mnode.currentOperation == ManagedNode.Operation.NONE) &&
				mnode.getCheckedOutBy() == null;
	}
	
	/**
	 * Completion offers the names of managed nodes that pass isOperationAllowed; null entries in
	 * the list are skipped.
	 */
	@Override
	protected void doFillCompletionsList(DSLStatementSyntax.DSLStatementCompletion expectedType, MFSession session, List<String> result) {
		//1st param
		result.addAll(callable.getManagedNodes().stream()
				.filter(mnode -> mnode != null && isOperationAllowed(mnode))
				.map(ManagedNode::getName)
				.collect(Collectors.toList()));
	}
	
	@Override
	protected SLResponse execute(AbstractFrmNodeOperation.Definition definition, MFSession session, long timeout) throws Exception {
		return doInvoke(this, callable, (Definition) definition, session, timeout);
	}

	/**
	 * Checks run in order: unknown node, busy node, already checked out. Each throws
	 * FabricException before the node's state is touched.
	 */
	static SLResponse doInvoke(AbstractOperation operation, MNodeRuntimeContext callable, Definition definition, MFSession session,
			long timeout) throws Exception {

		ManagedNode mnode = callable.container.getManagedNodes().getNode(definition.getNodeName());

		if (mnode == null) {
			throw new FabricException("Node not found.");
		}

		if (mnode.currentOperation != null && mnode.currentOperation != ManagedNode.Operation.NONE) {
			throw new FabricException("Checkout is not possible while other operation is in progress.");
		}
		
		if(mnode.getCheckedOutBy() != null) {
			throw new FabricException("Node already checked out by '" + mnode.getCheckedOutBy() + "' user. It should be either checked in or reverted.");
		}

		SLResponse response = new SLResponse();
		// Both checkout paths use this temporary file in the node directory, and the finally block
		// below deletes it.
		File tempFrm = new File(mnode.getDir() + "/tmp.frm");
		// Set before the try, so the finally block resets it to NONE even if getManifest or either
		// checkout path throws.
		mnode.currentOperation = ManagedNode.Operation.CHECKOUT;
		
		try {
			FrmManifest manifest = getManifest(callable, definition.getManifestName());
			response = (mnode.isRunning()) ? 
					checkoutOnlineNode(callable, definition, session, timeout, mnode, manifest, tempFrm)
					: checkoutOfflineNode(callable, definition, session, mnode, manifest, tempFrm);

			// The owner is recorded and saved only after a successful response and download; a
			// failing response is returned with the node left unmarked.
			if (response.isOK()) {
				//Short pause before the file is downloaded
				Utils.sleep(100);
				downloadFrm(session, tempFrm, createFrmPath(definition.getFrmPath()));
				mnode.setCheckedOutBy(session.getOwnerName());
				callable.container.getManagedNodes().save();
				raiseDeploymentAdvisory(callable, DeploymentAdvisoryType.NODE_CHECKED_OUT, definition.getNodeName(), callable.getName());
			}

		} finally {
			tempFrm.delete();
			mnode.currentOperation = ManagedNode.Operation.NONE;
		}

		return response;
	}

	/**
	 * Relays OK messages that carry text to the client session and keeps the latest non-OK message
	 * as errorMessage. An OK message with null text counts as completion and releases doWait.
	 */
	private static class MessageListener implements SLMessageListener {

		MFSession session;
		SLMessage errorMessage;
		volatile boolean isWaiting = true;

		MessageListener(MFSession session) {
			this.session = session;
		}

		@Override
		public void onMessage(SLMessage message) {
			try {
				if ((message.getText() == null) && (message.isOK())) {
					doNotify();
				} else if (message.isOK()) {
					sendSLMessage(message, session);
				} else {
					errorMessage = message;
				}
			} catch (FabricException e) {
				//Failures to relay the message are ignored
			}
		}

		/**
		 * The loop re-checks the flag after each wake-up, so only doNotify clearing isWaiting ends
		 * the wait.
		 */
		synchronized void doWait() throws Exception {
			while (isWaiting) {
				wait();
			}
		}

		/**
		 * Only the first call clears the flag and wakes waiters; later calls do nothing.
		 */
		synchronized void doNotify() {
			if (isWaiting) {
				isWaiting = false;
				notifyAll();
			}
		}

	}

	private static SLResponse checkoutOnlineNode(MNodeRuntimeContext callable, Definition definition, final MFSession session, long timeout,
			ManagedNode mnode, FrmManifest manifest, File tempFrm) throws Exception {
		SLResponse response = new SLResponse();
		// The timestamp suffix gives each call its own manifest name, placed under "resources/" in
		// the node's repository.
		final String tmpManifestName = "TempManifest_" + System.currentTimeMillis() + ".frmm";
		final String tmpManifestPath = "resources/" + tmpManifestName;
		SLSession slSession = null;
		FileInputStream inputFileStream = null;

		RepositoryAccessor tnodeAccessor = null;

		try {
			BackupNodeOperation.Definition backupNodeDefinition = new BackupNodeOperation.Definition(definition);

			// The manifest is uploaded only when one was named, and the backup request is pointed
			// at the temporary copy. The finally block deletes it through the same accessor.
			if (definition.getManifestName() != null) {
				tnodeAccessor = getFabricConnection(callable).getRepositoryAccessor(definition.getNodeName());
				uploadManifest(callable, tnodeAccessor, tmpManifestPath, manifest);
				backupNodeDefinition.setManifestName(tmpManifestName);
			}

			MessageListener listener = new MessageListener(session);
			slSession = getFabricConnection(callable).createSLSession(definition.getNodeName());
			slSession.setSLMessageListener(listener);

			// For an async request answered with a PseudoSLResponse, the thread blocks until the
			// listener sees completion. A stored error becomes a failing response from its text,
			// or from its exception when the text is null.
			SLResponse backupNodeResponse = slSession.slangRequest(backupNodeDefinition, timeout);

			if (definition.isAsync() && (backupNodeResponse instanceof PseudoSLResponse)) {
				listener.doWait();
				if (listener.errorMessage != null) {
					response = (listener.errorMessage.getText() != null) ?
							new SLResponse(listener.errorMessage.getText(), false) :
								new SLResponse(listener.errorMessage.getException());
				}
			} else {
				// A failing synchronous response is returned as is; the finally block still closes
				// the session and removes the temporary manifest.
				if (!backupNodeResponse.isOK()) {
					return backupNodeResponse;
				}
			}

		} finally {
			if (inputFileStream != null) {
				inputFileStream.close();
			}
			if (slSession != null) {
				slSession.close();
			}
			if (tnodeAccessor != null) {
				tnodeAccessor.deleteFile(tmpManifestPath);
			}
		}

		return response;
	}
	
	/**
	 * Creates the "resources" directory if it is absent and removes any existing file at the path
	 * before writing the serialized manifest, encoded with String.getBytes() in the platform
	 * default charset.
	 */
	private static void uploadManifest(MNodeRuntimeContext callable, RepositoryAccessor accessor, final String tmpManifestPath, FrmManifest manifest) throws Exception {
		if (!accessor.existsFile("resources")) {
			accessor.createDirectory("resources");
		}
		if (accessor.existsFile(tmpManifestPath)) {
			accessor.deleteFile(tmpManifestPath);
		}

		byte[] content = callable.getXSerializer().serialize(manifest).getBytes();
		accessor.createFile(tmpManifestPath, content, 0);
	}

	private static SLResponse checkoutOfflineNode(MNodeRuntimeContext callable, Definition definition, final MFSession session,
			ManagedNode mnode, FrmManifest manifest, File tempFrm) throws Exception {
		// Running nodes go through the online path instead, so this guards against the node
		// starting after doInvoke chose this path.
		if (mnode.isRunning()) {
			throw new FabricException("Running node can not be checked out.");
		}

		OutputStream output = null;
		try {
			sendSLMessage("\nGenerating Resource Module...\n", session);
			output = openFrmOutputStream(tempFrm);
			FrmFileWriter writer = new FrmFileWriter(tempFrm.getAbsolutePath(), output);
			writer.setExcludeMNodeObject(false);
			// The serialized manifest is stored in the module as "manifest.frmm". generate then
			// reads the node directory and its ddx file and relays each progress message to the
			// session.
			writer.addFile("manifest.frmm", callable.getXSerializer().serialize(manifest).getBytes());
			writer.setWithoutData(definition.isWithoutData());

			writer.generate(new File(mnode.getDir()), new File(mnode.getDdx()), manifest, message -> sendSLMessage(message, session)); 

			addScripts(definition, session, writer);
			// The writer is closed before the underlying stream, which the finally block closes.
			writer.close();
			sendSLMessage("Resource Module generated.\n", session);
			
		} finally {
			if (output != null) {
				output.close();
			}
		}
		
		//Short pause before the file is downloaded
		Utils.sleep(100);
		return new SLResponse("Operation completed successfully.");
	}

	static FabricConnection getFabricConnection(MNodeRuntimeContext callable) {
		return callable.container.getFabricConnection();
	}
	
	@Override
	protected Definition createDefinition(DSLStatement statement, String frmPath, boolean isAsync, String manifestName,
			boolean withoutData, boolean withoutDefrag, String password) {
		// Only NodeName comes from the parsed statement; the other values are passed in by the
		// base class's parsing.
		return new Definition(statement.getParameter("NodeName").getValue(), frmPath, isAsync, manifestName, withoutData, withoutDefrag, password);
	}

	static class Definition extends AbstractBackupNodeOperation.Definition {

		Definition(String nodeName, String frmPath, boolean isAsync, String manifestName, boolean withoutData,
				boolean withoutDefrag, String password) {
			super(NAME, nodeName, frmPath, isAsync, manifestName, withoutData, withoutDefrag, password);
		}

		/**
		 * Copies every field of a backup definition, including the node and tnode scripts, which
		 * the main constructor does not take.
		 */
		Definition(BackupManagedNodeOperation.Definition definition) {
			this(definition.getNodeName(), definition.getFrmPath(), definition.isAsync(), definition.getManifestName(),
					definition.isWithoutData(), definition.isWithoutDefrag(), definition.getPassword());
			this.setMnodeScript(definition.getMnodeScript());
			this.setTnodeScript(definition.getTnodeScript());
		}

	}

}
