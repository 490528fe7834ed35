/*
 * Restores a managed node from an FRM file by filling in the managed-node hooks of the generic
 * RestoreNodeOperation flow, which drives the actual restore steps. checkBeforeExecute looks up
 * the target node, rejects it if it is missing, running or checked out, and stores it on the local
 * Definition. getWorkingDir, getDdxFile and getNodeName then read that stored node, so they depend
 * on checkBeforeExecute having run first. Unloading and logging do nothing here, and loadNode only
 * raises a NODE_RESTORED deployment advisory.
 */
package com.alvitra.tools.mnode;

import com.alvitra.runtime.mf.operation.frm.RestoreNodeOperation;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.deploy.DeploymentAdvisoryType;
import com.alvitra.sef.dispatcher.AbstractFrmNodeOperation;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatementSyntax;
import com.alvitra.slex.lang.OperationTag;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

import java.io.File;
import java.util.List;
import java.util.Set;

/**
 * Loads('restore') managed node from an FRM file.
 *
 */
public class RestoreManagedNodeOperation extends RestoreNodeOperation<MNodeRuntimeContext> {
	public static final String NAME = "restore managed node";
	
	/**
	 * Node-name completion is backed by the "list managed nodes" command, and the tag groups this
	 * operation with the other managed-node commands.
	 */
	public RestoreManagedNodeOperation() {
		super(NAME);
		this.syntax.addCompletionCommand("list managed nodes");
		this.syntax.addTag(OperationTag.mnode);
	}

	@Override
	protected void doInit() {
		// Only the NodeName identifier and the optional WITH WAIT modifier (named "WithWait") are
		// declared here.
		this.syntax.addActionParameter(new IdentifierParameter("NodeName"));
		this.syntax.addModifier(new Modifier("WITH WAIT", false).setName("WithWait"));
		this.syntax.setDescription("Restores the specified managed node using the content of a specified Fabric Resource Module (FRM).\n"	+
			"It is expected that the FRM was created using a corresponding BACKUP command and contains\n" +
			"a full node image.\n\n" +
			"This operation erases all files in the node (and its storage cache) and loads all\n" +
			"contents from the specified FRM, performing a full, destructive load operation.\n" +
			"By default, the original deployment descriptor is retained and not replaced by the one from FRM.\n" +
			"Therefore, Node Name, Domain and Runtime Security Credentials of the target node are retained.\n\n" +
			"The node must be stopped and not be checked out.\n\n" +
			"If you want to replace existing files without erasing others, use 'import managed node' command\n" +
			"instead. If you want to fully replace the node content including the Deployment Descriptor, use\n" +
			"'undeploy/deploy managed node' commands instead.\n\n" +
			"Information about the operation steps and results is written to Restore.log file.");
		this.syntax.setExamples("restore managed node Node1 from 'C:/Alvitra/resources/Node1.frm'\n" +
				"restore managed node Node1 from 'C:/Alvitra/resources/Node1.frm' with wait\n" +
				"restore managed node Node1 from 'C:/Alvitra/resources/Node1.frm' password '123'");
		this.syntax.setInitialVersion("3.8 Build 24");
	}

	@Override
	protected String getOtherSyntaxDescription() {
		return "\n   with wait - Executes this operation in blocking mode (until completion or timeout expiration).\n";
	}
	
	@Override
	protected void doFillCompletionsList(DSLStatementSyntax.DSLStatementCompletion comp, MFSession session, List<String> completions) {
		// Offers the names of non-null nodes that are not running; checked-out state is not
		// filtered, so a checked-out node can still be completed and is then rejected by
		// checkBeforeExecute.
		for (ManagedNode node : callable.getManagedNodes()) {
			if ((node != null) && (!node.isRunning())) {
				completions.add(node.getName());
			}
		}
	}

	@Override
	protected Definition createDefinition(String nodeName, String frmPath, boolean isAsync, String password) {
		// Returns the nested Definition rather than the base one, so checkBeforeExecute and the
		// later hooks can cast to it and reach the node field.
		return new Definition(getName(), nodeName, frmPath, isAsync, password);
	}

	@Override
	protected void checkBeforeExecute(AbstractFrmNodeOperation.Definition definition, MFSession session)
			throws Exception {
		// verify if the node being restored is not running and not checked out
		ManagedNode existingNode = callable.container.getManagedNodes().getNode(definition.getNodeName());
		// The checks run in order (exists, not running, not checked out), and the first one that
		// fails ends the operation with a FabricException; only a node that passes all three is
		// stored on the definition.
		if (existingNode == null) {
			throw new FabricException("Node not found.");
		}
		if (existingNode.isRunning()) {
			throw new FabricException("Node is running");
		}
		if (existingNode.getCheckedOutBy() != null) {
			throw new FabricException("Node checked out by '" + existingNode.getCheckedOutBy() 
				+ "'. It should be either checked in or reverted.");
		}
		
		((Definition)definition).node = existingNode;
	}

	@Override
	protected File getWorkingDir(RestoreNodeOperation.Definition definition) throws Exception {
		// The cast only works because createDefinition built the nested Definition; the canonical
		// form resolves a relative or non-normalised node directory into one fixed absolute path.
		return new File(((Definition) definition).node.getDir()).getCanonicalFile();
	}

	@Override
	protected File getDdxFile(RestoreNodeOperation.Definition definition) throws Exception {
		// The deployment descriptor is taken as the "stdeploy.jar" file inside the node's absolute
		// DDX directory, as resolved by AbstractMNodeOperation.getAbsoluteDdx.
		return new File(AbstractMNodeOperation.getAbsoluteDdx(((Definition) definition).node), "stdeploy.jar").getCanonicalFile();
	}

	@Override
	protected String getNodeName(RestoreNodeOperation.Definition definition) {
		return ((Definition) definition).node.getName();
	}

	@Override
	protected void throwInvalidFrmException(String errorMessage) throws Exception {
		throw new FabricException(errorMessage);
	}

	@Override
	protected void unloadNode(RestoreNodeOperation.Definition definition, MFSession session) throws Exception {
		// for managed nodes, nothing to do
	}

	@Override
	protected void addExcludedFiles(File workingDir, Set<File> excludedFiles) {
		// ManagementNode.OBJECT_PATH, resolved against the node's working directory, is added to
		// the set the base flow treats as excluded.
		excludedFiles.add(new File(workingDir, ManagementNode.OBJECT_PATH));
	}

	@Override
	protected void deleteExcludedFiles(File frmDir) {
		// The base exclusions are removed first; File.delete returns false when the object file is
		// absent, and that result is ignored, so a missing file causes no error.
		super.deleteExcludedFiles(frmDir);
		// no object created for managed nodes, but it doesn't hurt the delete the files:
		new File(frmDir, ManagementNode.OBJECT_PATH).delete();
	}

	@Override
	protected void loadNode(RestoreNodeOperation.Definition definition, MFSession session) throws Exception {
		// No node is reloaded into memory; the only effect is the advisory, which carries the
		// restored node's name and this runtime context's name.
		raiseDeploymentAdvisory(callable, DeploymentAdvisoryType.NODE_RESTORED, definition.getNodeName(), callable.getName());
	}

	@Override
	protected boolean canRaiseSLMessage(MFSession session) {
		// Always allows SL messages, whatever the session.
		return true;
	}

	@Override
	// node log file does not exist
	protected File initLog(File workingDir) throws Exception {
		// Returns null because a managed node has no node log file, which matches writeInLog
		// discarding every message.
		return null;
	}

	@Override
	protected void writeInLog(String message) {
		// do nothing
	}

	/**
	 * Carries the ManagedNode found by checkBeforeExecute; the field stays null until that check
	 * has passed.
	 */
	static class Definition extends RestoreNodeOperation.Definition {
		ManagedNode node;

		Definition(String operationName, String nodeName, String frmPath, boolean isAsync, String password) {
			super(operationName, nodeName, frmPath, isAsync, password);
		}
	}
	
}
