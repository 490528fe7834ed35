/*
 * Moves a managed node from this management node to another by packaging it into a resource module
 * file, uploading that file to the target, undeploying it here, and asking the target to deploy
 * it. One Definition statement drives both halves: invoke runs the source half while forSource is
 * true, and runs the target half once the statement has been flipped with setForTarget. The source
 * half checks everything up front on the caller's thread. It then does the slow work on a separate
 * thread, so invoke returns before the migration has finished.
 */
package com.alvitra.tools.mnode;

import com.alvitra.lib.concurrent.FabricThreadManager;
import com.alvitra.runtime.mf.operation.frm.FrmFileWriter;
import com.alvitra.runtime.mf.operation.frm.FrmManifest;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.PseudoSLResponse;
import com.alvitra.sdo.operation.SLFileMessage;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.dispatcher.AbstractBackupNodeOperation;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.slex.AbstractMFSession;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.file.SLFileUtils;
import com.alvitra.slex.file.SLFileUtilsFactory;
import com.alvitra.slex.lang.AbstractDSLOperation;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.stream.Collectors;

public class MigrateManagedNodeOperation extends AbstractMNodeOperation {

	private static final String NAME = "migrate managed node";

	public MigrateManagedNodeOperation() {
		// Completion for the managed node name offers only nodes that isOperationAllowed accepts,
		// so running nodes are still offered and are rejected later in doInvokeInSourceNode.
		super(true, false);
		createDSLSyntax(NAME);
		syntax.setAction("MIGRATE MANAGED NODE");
		syntax.addActionParameter(new IdentifierParameter("TnodeName").setCompletionAdviser(new AbstractDSLOperation.AbstractCompletionAdviser<MNodeRuntimeContext>() {
			@Override
			protected List<String> doGetCompletions(String processedScript, MFSession fabricSession) {
				// Null entries in the managed node list are skipped before isOperationAllowed
				// dereferences them.
				return MigrateManagedNodeOperation.this.callable.getManagedNodes().stream().filter(node -> (node != null && isOperationAllowed(node))).map(ManagedNode::getName)
				.collect(Collectors.toList());
			}
		}));
		syntax.addModifier(new Modifier("TO").addParameter(new IdentifierParameter("MnodeName").setCompletionAdviser(new AbstractDSLOperation.AbstractCompletionAdviser<MNodeRuntimeContext>() {
			@Override
			protected List<String> doGetCompletions(String processedScript, MFSession fabricSession) {
				// Offers the name of every management node reference the container holds.
				return MigrateManagedNodeOperation.this.callable.container.getMNodes().stream().map(FabricNodeReference::getName).collect(Collectors.toList());
			}
		})));
		syntax.setDescription("Migrates the specified managed node from the current management node to another management node.");
		syntax.setExamples(NAME + " Tnode1 to Mnode1");
	}

	/**
	 * True only when no other operation is in progress (null and NONE both count as idle) and
	 * nobody has the node checked out.
	 */
	boolean isOperationAllowed(ManagedNode node) {
		return (node.currentOperation == null || node.currentOperation == ManagedNode.Operation.NONE) && node.getCheckedOutBy() == null;
	}

	@Override
	public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException {
		return new Definition(
				dslStatement.getParameter("TnodeName").getValue(), 
				dslStatement.getParameter("MnodeName").getValue()
		);
	}

	@Override
	public SLResponse invoke(SLStatement slStatement, MFSession session, long timeout) throws Exception {
		// The same statement class serves both sides; a freshly parsed one has forSource true, so
		// a user command always starts on the source.
		Definition definition = (Definition) slStatement;
		if (definition.forSource)
			doInvokeInSourceNode(definition, session, timeout);
		else
			doInvokeInTargetNode(definition, session, timeout);
		// The real results are streamed to the session as SL messages, so only a placeholder
		// response is returned here.
		return new PseudoSLResponse();
	}
	
	private void doInvokeInSourceNode(Definition definition, MFSession session, long timeout) throws Exception {
		// The validations are ordered so each error names the first blocking condition, and all of
		// them run before any file is written or the node is touched.
		ManagedNode tnode = ((MNodeRuntimeContext) callable).container.getManagedNodes().getNode(definition.tnodeName);
		if (tnode == null)
			throw new FabricException("Managed node not found.");
		if (tnode.currentOperation != null && tnode.currentOperation != ManagedNode.Operation.NONE)
			throw new FabricException("Migration of managed node is not possible while other operation is in progress.");
		if (tnode.getCheckedOutBy() != null)
			throw new FabricException("Managed node checked out by '" + tnode.getCheckedOutBy() + "'. It should be either checked in or reverted.");
		if (tnode.isRunning())
			throw new FabricException("Managed node is running.");
		FabricNodeReference mnode = callable.getModerator().lookupFabricNode(definition.mnodeName);
		if (mnode == null)
			throw new FabricException("Management node not found.");
		// Migrating to the node that is running this code is refused.
		if (mnode.getName().equals(callable.getName()))
			throw new FabricException("Management node specified is a current node.");
		
		FabricThreadManager.getInstance().createThread("FSYS:MNode.Migrate", 
				"Migrates '" + tnode.getName() + "' to '" + mnode.getName() + "'.", 
			() -> {
				// The module is named after the node, e.g. Tnode1 becomes Tnode1.frm inside the
				// node's own directory; the target side rebuilds the same name with
				// getFrmFilename.
				File frmFile = new File(tnode.getDir() + '/' + getFrmFilename(tnode.getName()));
				try {
					// The order matters: the node is undeployed only after its module has been
					// built and uploaded, so a failure in either earlier step leaves the node in
					// place here. Any exception skips all later steps.
					generateFRM(session, tnode, frmFile);
					uploadFRM(session, mnode, frmFile);
					undeployTnode(session, tnode);
					// Sends this statement, switched to target mode, to the chosen management
					// node, so that when it runs there invoke takes the target branch.
					invokeRemote(mnode, definition.setForTarget(), (AbstractMFSession) session, timeout);
				} catch (Throwable exception) {
					// Because this runs on a background thread, failures can only reach the user
					// as session messages. The error text is followed by a null message.
					raiseSLMessageError(Utils.formatException(exception), session);
					raiseSLMessage(null, session);
				} finally {
					// The local module file is deleted whether the migration succeeded or failed.
					frmFile.delete();
				}
		}).start();
	}
	
	private void generateFRM(MFSession session, ManagedNode node, File outputFile) throws Exception {
		raiseSLMessage("\nGenerating Resource Module...\n\n", session);
		try (OutputStream output = AbstractBackupNodeOperation.openFrmOutputStream(outputFile)) {
			FrmFileWriter writer = new FrmFileWriter(outputFile.getAbsolutePath(), output);
			// A serialized empty FrmManifest is stored as manifest.frmm ahead of the node's
			// content. Progress messages from the writer are forwarded to the session.
			writer.addFile("manifest.frmm", callable.getXSerializer().serialize(new FrmManifest()).getBytes());
			writer.generate(new File(node.getDir()), new File(node.getDdx()), new FrmManifest(), 
				(message) -> raiseSLMessage(message, session));
			writer.close();
		}
		raiseSLMessage("\nResource Module generated.\n", session);
	}
	
	private void uploadFRM(MFSession session, FabricNodeReference mnode, File source) throws Exception {
		raiseSLMessage("\nUploading Resource Module to " + mnode.getName() + "...\n\n", session);
		try (FileInputStream inputFileStream = new FileInputStream(source)) {
			// The upload target is resolved from the management node's name through the container.
			// The remote file keeps the local file name, which is what doInvokeInTargetNode
			// expects.
			SLFileUtils utils = (SLFileUtils) new SLFileUtilsFactory().create(
				((MNodeRuntimeContext) callable).container.getConnectionFullName(mnode.getName()),
				(message) -> raiseSLMessage(((SLFileMessage) message).getText("upload"), session),
				source.getName(), session.getSLSessionData().getTransferBufferSize());
			// The byte count passed is what available() reports on the freshly opened file stream.
			utils.createFile(inputFileStream, inputFileStream.available(), true);
		}
		raiseSLMessage("\nResource Module uploaded to " + mnode.getName() + ".\n", session);
	}
	
	private void undeployTnode(MFSession session, ManagedNode tnode) throws Exception {
		raiseSLMessage("\nDeleting managed node...", session);
		// Reuses the static undeploy routine directly instead of going through the lexicon
		// processor.
		UndeployManagedNodeOperation.doInvoke(callable, tnode.getName());
		raiseSLMessage("OK\n", session);
	}
	
	private void doInvokeInTargetNode(Definition definition, MFSession session, long timeout) throws Exception {
		raiseSLMessage("\nDeploying managed node to " + definition.mnodeName + "...\n", session);
		// On the target, deployment is delegated to the deploy operation and uses the module file
		// name the source uploaded.
		callable.getLexiconProcessor().invoke(
			new DeployManagedNodeOperation.Definition(definition.tnodeName, getFrmFilename(definition.tnodeName)), session, timeout);		
	}

	private String getFrmFilename(String tnodeName) {
		return tnodeName + ".frm";
	}
	
	public static class Definition extends AbstractSLStatement {

		private String tnodeName;
		private String mnodeName;
		/**
		 * Defaults to true; only setForTarget clears it.
		 */
		private boolean forSource = true;

		Definition(String tnodeName, String mnodeName) {
			super(NAME);
			this.tnodeName = tnodeName;
			this.mnodeName = mnodeName;
		}

		public String getTnodeName() {
			return tnodeName;
		}

		public String getMnodeName() {
			return mnodeName;
		}
		
		/**
		 * Changes this instance and returns it, so the same object is used in the remote call.
		 */
		Definition setForTarget() {
			forSource = false;
			return this;
		}
	}
}
