/*
 * Searches a directory tree for node directories and adds each one found to this management node's
 * list of managed nodes. A node directory is one that holds a .tfcache subdirectory; the search
 * stops descending there and looks below it for stdeploy.jar as the deployment descriptor. The ALL
 * option first makes sure no managed node is running and clears the list. Without it, names
 * already in the list are skipped. Per-call counters live in instance fields, and invoke is
 * synchronized, so they are reset and read by one call at a time.
 */
package com.alvitra.tools.mnode;

import com.alvitra.lib.utils.FileIOUtils;
import com.alvitra.runtime.mf.operation.LocationModifier;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.FabricException;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.SyntaxHint;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.SLFilePathCompleter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ProvisionManagedNodesOperation extends AbstractMNodeOperation {

	private static final String NAME = "provision managed nodes";

	public ProvisionManagedNodesOperation() {
		super();
		createDSLSyntax(NAME);
		syntax.setAction("PROVISION MANAGED NODES");
		syntax.addModifier(new LocationModifier(false, new SLFilePathCompleter()).setSyntaxHint(SyntaxHint.SPACE));
		syntax.addModifier(new Modifier("ALL", false).setSyntaxHint(SyntaxHint.SPACE));
		syntax.setDescription(
				"Searches all nodes at the specified directory and adds the found nodes to the list of managed nodes." + 
				"\nUses the working directory for the search if the parameter 'Location' is not specified." +
				"\nAdds only new managed nodes by default.");
		syntax.setSyntaxDescription(
				"Parameters:\n" + 
				"\n   all - Clears the list of managed nodes and adds all the found nodes to it."
		); 
		syntax.setExamples(
				NAME + "\n" +
				NAME + " all\n" +
				NAME + " at 'C:/Alvitra/MNode1/Nodes'\n" +
				NAME + " at 'C:/Alvitra/MNode1/Nodes' all");
	}
	
	@Override
	public void activate(MNodeRuntimeContext callable) {
		super.activate(callable);
		try {
			// The working directory is stored in canonical form so that File.equals in
			// containsNode can match it against directories reached during the scan.
			workingDir = new File(callable.getStartupDir()).getCanonicalFile();
		} catch (IOException e) {
		}
	}

	@Override
	public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException {
		return new Definition(LocationModifier.getValue(dslStatement), dslStatement.existsModifier("ALL"));
	}

	@Override
	public synchronized SLResponse invoke(SLStatement slStatement, MFSession session, long timeout) throws Exception {
		Definition definition = (Definition) slStatement;
		// When no location is given, the search starts at the canonical startup directory set in
		// activate.
		File directory = definition.directory != null ? new File(definition.directory) : workingDir;
		if (! directory.isDirectory())
			return new SLResponse("'" + directory.getPath() + "' is not an existing directory.", false);
		if (definition.isAll) {
			// Running nodes are checked before clearing, so a refusal leaves the list untouched.
			checkExistingNodes();
			callable.container.getManagedNodes().clear();
		}
		found = false;
		nAddedNodes = 0;
		// Only without ALL are existing names skipped; with ALL the list was just cleared.
		addNodes(directory, ! definition.isAll, session);
		// found means at least one node directory was seen, even if none was added. For example,
		// three directories found with one already listed gives "2 nodes added.", while finding
		// none gives "Nodes not found.".
		return new SLResponse(found? nAddedNodes + " nodes added." : "Nodes not found.");
	}

	private void checkExistingNodes() throws Exception {
		for (ManagedNode node : callable.getManagedNodes())
			if (node != null) {
				if (node.isRunning())
					throw new FabricException("Some managed nodes are running.");
			}
	}

	private File workingDir;
	private boolean found;
	private int nAddedNodes;
	/**
	 * Directory names are compared in lower case, so a directory called .TFCache is skipped too.
	 */
	private static final Set<String> FORBIDDEN_DIRS = new HashSet<String>();

	static {
		FORBIDDEN_DIRS.add(".tfcache");
		FORBIDDEN_DIRS.add(".dscache");
		FORBIDDEN_DIRS.add(".htcache");
		FORBIDDEN_DIRS.add(".junk");
	}

	private void addNodes(File directory, boolean newOnly, MFSession session) throws Exception {
		// A node directory ends the recursion; only other directories are searched further.
		if (containsNode(directory))
			addNode(directory, newOnly, session);
		else {
			FileIOUtils.directorySublist(directory.getCanonicalPath(), false);
			for (File file : directory.listFiles())
				if (file.isDirectory() && ! FORBIDDEN_DIRS.contains(file.getName().toLowerCase())) {
					addNodes(file, newOnly, session);
				}
		}
	}

	private boolean containsNode(File directory) throws Exception {
		// The search root itself never counts as a node, even if it has a .tfcache directory.
		return ! directory.equals(workingDir) && new File(directory, ".tfcache").isDirectory();
	}

	private void addNode(File directory, boolean newOnly, MFSession session) throws Exception {
		// Set before the descriptor check, so a node that later fails still counts as found,
		// though not as added.
		found = true;
		raiseSLMessage("\nNode found at '" + directory.getCanonicalPath() + "'...", session);
		File ddx = findDeploymentDescriptor(directory);
		if (ddx == null)
			raiseSLMessage("\nERROR: Deployment descriptor not found.\n", session);
		else {
			ManagedNode node = new ManagedNode();
			node.setDir(directory.getAbsolutePath());
			// The descriptor is recorded as the directory that holds stdeploy.jar, not the jar
			// itself.
			node.setDdx(ddx.getParentFile().getAbsolutePath());
			try {
				AddManagedNodeOperation.checkDdx(node, callable);
				// The node name used here and below is read only after checkDdx has run on the
				// node.
				if (newOnly && ((MNodeRuntimeContext) callable).container.getManagedNodes().existsNode(node.getName()))
					raiseSLMessage("\nNode " + node.getName() + " already exists. Skipping...\n", session);
				else {
					node.setLog(node.getName() + ".log");
					ManagementNodeFactory.copyObject(new ManagementNode(callable.getName()), node);
					((MNodeRuntimeContext) callable).container.getManagedNodes().appendNode(node);
					nAddedNodes++;
					raiseSLMessage("\nNode " + node.getName() + " added.\n", session);
				}
			} catch (Exception exception) {
				// A failure for one node is reported and the scan carries on with the remaining
				// directories.
				raiseSLMessage("\nERROR: " + exception.getMessage() + "\n", session);
			}
		}
	}

	/**
	 * Files in a directory are checked before any subdirectory, and subdirectories are searched
	 * depth-first in listing order, so the first stdeploy.jar reached this way wins.
	 */
	private File findDeploymentDescriptor(File directory) {
		List<File> subdirs = new ArrayList<File>();
		for (File file : directory.listFiles()) {
			if (! file.isDirectory()) {
				if (file.getName().equals("stdeploy.jar"))
					return file;
			}
			else if (! FORBIDDEN_DIRS.contains(file.getName().toLowerCase()))
				subdirs.add(file);
		}
		for (File subdir : subdirs) {
			File ddx = findDeploymentDescriptor(subdir);
			if (ddx != null)
				return ddx;
		}
		return null;
	}

	public static class Definition extends AbstractSLStatement {

		private String directory;
		private boolean isAll;

		public Definition(String directory, boolean isAll) {
			super(NAME);
			this.directory = directory;
			this.isAll = isAll;
		}

		public String getDirectory() {
			return directory;
		}

		public boolean isNew() {
			return isAll;
		}
	}
}
