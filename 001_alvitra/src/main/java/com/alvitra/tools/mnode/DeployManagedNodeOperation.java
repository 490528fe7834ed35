/*
 * Deploys a new managed node from a Fabric Resource Module (FRM). convertDslToSl turns the command
 * into a Definition, and checkBeforeExecute rejects a name that is already a managed node or a
 * fabric node. execute then builds the node in "nodes/<name>": it extracts the FRM, refuses FRM
 * content that looks like a management container, and generates a deployment descriptor and config
 * file. It then sets acceptors, the directory table, the timezone and global variables, appends
 * the node to the table, runs any bundled slang scripts and raises a NODE_DEPLOYED advisory. On
 * failure a working directory created by this call is deleted, and a migration FRM is deleted in
 * every case.
 */
package com.alvitra.tools.mnode;

import com.alvitra.Trace;
import com.alvitra.cli.tlp.FabricConnection;
import com.alvitra.lib.utils.FileIOUtils;
import com.alvitra.omf.xml.XSerializer;
import com.alvitra.runtime.mf.operation.frm.FrmFileReader;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.deploy.DeploymentAdvisoryType;
import com.alvitra.sef.dispatcher.AbstractFrmNodeOperation;
import com.alvitra.sef.service.ServiceManifest;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.file.SLFileSessionContext;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.OperationTag;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.IdentifierParameter;
import com.alvitra.slex.lang.parameter.SLFilePathParameter;
import com.alvitra.slex.slang.SLSession;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

public class DeployManagedNodeOperation extends AbstractFrmNodeOperation<MNodeRuntimeContext> {
	
	private static final String NAME = "deploy managed node";
	
	/**
	 * forMigrate starts false, and only the two-argument constructor sets it, so the command path
	 * through convertDslToSl never produces a migration definition.
	 */
	public static class Definition extends AbstractFrmNodeOperation.Definition {
		/**
		 * When true, uploadFRM reads the FRM through the SERVER file context and execute deletes
		 * the FRM file in its finally block, whether deployment succeeded or not.
		 */
		private boolean forMigrate = false;
		
		Definition(String nodeName, String frmPath, boolean isAsync) {
			super(NAME, nodeName, frmPath, isAsync);
		}
		
		/**
		 * Migration definitions are always asynchronous and always marked forMigrate.
		 */
		Definition(String nodeName, String frmPath) {
			this(nodeName, frmPath, true);
			
			forMigrate = true;
		}
	}

	public DeployManagedNodeOperation() {
		createDSLSyntax(NAME);
		
		syntax.setAction("DEPLOY MANAGED NODE")
		.addActionParameter(new IdentifierParameter("NodeName"));
		
		// FrmPath is read unconditionally in convertDslToSl, so the FROM clause supplies a
		// parameter the conversion depends on.
		syntax.addModifier(new Modifier("FROM")
				.setName("FrmPathModifier")
				.addParameter(new SLFilePathParameter("FrmPath")).setSyntaxHintSpace());
		
		syntax.addModifier(new Modifier("WITH WAIT", false).setName("WithWait"));
		
		syntax.setDescription("Adds a new node to the list of managed nodes and extracts its configuration from the specified FRM." + "\n"
				+ "Automatically generates a deployment descriptor for the new node.");
		
		syntax.setExamples("deploy managed node TestNode1 from 'C:/Alvitra/resources/Node.frm'");
		
		syntax.addTag(OperationTag.mnode);
	}

	/**
	 * Deployment is permitted only for a node that is not running.
	 */
	boolean isOperationAllowed(ManagedNode node) {
		return !node.isRunning();
	}
	
	@Override
	public SLStatement convertDslToSl(DSLStatement dsl) throws ParsingException {
		// The async flag is the negation of WITH WAIT. For example, "deploy managed node N1 from
		// 'a.frm'" gives Definition("N1", "a.frm", true), and adding "with wait" gives false.
		return new Definition(dsl.getParameter("NodeName").getValue(), 
				dsl.getParameter("FrmPath").getValue(), !dsl.existsModifier("WithWait"));
	}
	
	@Override
	protected void checkBeforeExecute(final AbstractFrmNodeOperation.Definition def, MFSession session) throws Exception {
		// The first argument is the condition that must hold (the name is not yet in the
		// managed-node table), with the message used when it does not.
		AddManagedNodeOperation.checkError(!callable.container.getManagedNodes().existsNode(def.getNodeName()), 
				"Managed node '" + def.getNodeName() + "' already exists.");
		
		// A name already known to the fabric is rejected too, even if it is absent from the
		// managed-node table.
		if (callable.getModerator().listFabricNodes().contains(def.getNodeName())) {
			throw new Exception("Node '" + def.getNodeName() + "' already exists in sysplex.");
		}
	}

	@Override
	protected SLResponse execute(final AbstractFrmNodeOperation.Definition def, final MFSession session, final long timeout) throws Exception {
		// The catch block deletes the working directory only while this is true; it turns false
		// when the directory already existed, so existing node files survive a failed deploy.
		boolean isNewNode = true;
		// The path is relative to the process working directory, e.g. node "N1" gives "nodes/N1".
		final File nodeWorkingDir = new File("nodes" + File.separator + def.getNodeName());
		try {
			final ManagedNode newNode = new ManagedNode();
			newNode.setName(def.getNodeName());
			newNode.setDir(nodeWorkingDir.getAbsolutePath());
			newNode.setDdx(new File(nodeWorkingDir, "deploy").getAbsolutePath());
			newNode.setLog(def.getNodeName() + ".log");
			newNode.setJavaHome(callable.container.getJavaHomePath());
			
			final ManagementNode newManagementNode = new ManagementNode(callable.getName());
			
			if (!nodeWorkingDir.exists()) {
				raiseSLMessage("\n" + "Creating working directory '" + nodeWorkingDir.getAbsolutePath() + "'..." + "\n", session);
				FileIOUtils.newFileDir(nodeWorkingDir.getAbsolutePath());
			} else {
				// For an existing directory, ManagementNodeFactory.checkObject is run before any
				// FRM file is written into it.
				isNewNode = false;
				ManagementNodeFactory.checkObject(newManagementNode, newNode);
			}
	
			// Extraction must come first: checkContainer reads Container.xdo from the extracted
			// files. Both casts require def to be this class's Definition.
			uploadFRM(nodeWorkingDir, (Definition) def, session);
			checkContainer(nodeWorkingDir, def.getNodeName(), session);
			
			//  add ddx file
			raiseSLMessage("Adding deployment descriptor..." + "\n", session);
			CreateManagedNodeOperation.generateDeploymentDescriptor(
					def.getNodeName(), nodeWorkingDir.getAbsolutePath(), callable.getDdx(), callable.getXSerializer());
			
			//  create conf file if it was not uploaded
			final File confFile = new File(nodeWorkingDir, def.getNodeName() + ".conf");
			// A .conf file shipped inside the FRM is kept; otherwise an empty one is created. Only
			// its bare name is stored, resolved against the node directory.
			if (!confFile.exists()) {
				raiseSLMessage("Creating config file \'" + confFile.getName() + "\'..." + "\n", session);
				confFile.createNewFile();
			}
			newNode.setJavaCfg(confFile.getName());

			raiseSLMessage("Copying ManagementNode object..." + "\n", session);
			// Runs after every path and javaCfg on newNode has been set.
			ManagementNodeFactory.copyObject(newManagementNode, newNode);

			//  collect acceptors info
			raiseSLMessage("Setting acceptors..." + "\n", session);
			CreateManagedNodeOperation.setAcceptors(callable, newNode, false);

			//  collect directory info
			raiseSLMessage("Setting Directory Table..." + "\n", session);
			CreateManagedNodeOperation.setDirectoryTable(callable, def.getNodeName(), nodeWorkingDir.getAbsolutePath(), false);

			//  timezone
			raiseSLMessage("Synchronizing timezone..." + "\n", session);
			CreateManagedNodeOperation.setTimezone(callable, newNode);
			
			//  global variables
			raiseSLMessage("Synchronizing global variables..." + "\n", session);
			SyncManagedOperation.syncGlobalVariables(callable, newNode);
			
			//  add to table
			raiseSLMessage("Adding managed node to table..." + "\n" + "\n", session);
			// The node is appended before executeScripts, because the tnode step issues "start
			// managed node" and "stop managed node" for this name.
			callable.container.getManagedNodes().appendNode(newNode);
			
			executeScripts(nodeWorkingDir, def, session);
			
			raiseDeploymentAdvisory(callable, DeploymentAdvisoryType.NODE_DEPLOYED, def.getNodeName(), callable.getName());
			
			return new SLResponse();
		} catch (Exception e) {
			// The exception is logged, the working directory is removed if this call created it,
			// and then the exception is rethrown to the caller.
			Trace.logException(this, e, true);
			//  delete working dir in case something was wrong
			if (isNewNode) {
				FileIOUtils.deleteFileDir(nodeWorkingDir);
			}
			throw e;
		} finally {
			// This runs on success and on failure, so a migration FRM is consumed exactly once.
			if (((Definition) def).forMigrate) {
				FileIOUtils.deleteFile(def.getFrmPath());
			}
		}
	}
	
	/**
	 * Reads the extracted Container.xdo line by line and fails if any line contains "<activator"
	 * or "Port", e.g. a line "<activator ...>". If the file cannot be opened, the method returns
	 * and no check is made.
	 */
	private void checkContainer(final File nodeWorkingDir, final String nodeName, final MFSession session) throws Exception {
		BufferedReader file = null;
		
		raiseSLMessage("Checking node type..." + "\n", session);
		Utils.sleep(50L);
		
		try {
			try {
				file = new BufferedReader(new FileReader(new File(nodeWorkingDir, ".tfcache/objects/sys/container/Container.xdo")));
			} catch (Exception e) {
				return;
			}
			
			while (file.ready()) {
				final String l = file.readLine();
				if (l.contains("<activator") || l.contains("Port")) {
					throw new Exception("Node '" + nodeName + "' is Management Node. It cannot be added as managed node.");
				}
			}
		} finally {
			if (file != null) {
				file.close();
			}
		}
	}
	
	/**
	 * Streams the FRM from the client or the server file context and extracts it into the working
	 * directory, skipping EXCLUDED_PATHS.
	 */
	private void uploadFRM(final File nodeWorkingDir, final Definition def, final MFSession session) throws Exception {
		InputStream frmStream = null;
		FrmFileReader frmReader = null;
		
		try {
			//  upload FRM file
			raiseSLMessage("\n" + "Uploading Resource Module..." + "\n", session);
			Utils.sleep(50L);
			
			frmStream = def.forMigrate ? openFrmInputStream(session, def, SLFileSessionContext.SERVER) : openFrmInputStream(session, def);
			frmReader = new FrmFileReader(frmStream);
			frmReader.extractTo(nodeWorkingDir, EXCLUDED_PATHS);
			frmReader.close();
			
			raiseSLMessage("Resource Module Uploaded." + "\n" + "\n", session);
		} finally {
			if (frmReader != null) {
				frmReader.close();
			}
			
			if (frmStream != null) {
				frmStream.close();
			}
		}
	}
	
	/**
	 * mnode.slang runs directly against the node session. tnode.slang runs between "start managed
	 * node" and "stop managed node" requests, each with a 30000 ms timeout, sent over a management
	 * session that is closed afterwards.
	 */
	private void executeScripts(final File nodeWorkingDir, final AbstractFrmNodeOperation.Definition def, final MFSession clientSession) throws Exception {
		final XSerializer xSerializer = callable.getXSerializer();
		
		//  mnode script
		final File mnodeSlang = new File(nodeWorkingDir, "mnode.slang");
		if (mnodeSlang.exists()) {
			raiseSLMessage("Executing '" + "mnode.slang" + "' script..." + "\n", clientSession);
			executeScript(mnodeSlang, def.getNodeName());
		}
		
		//  tnode script
		final File tnodeSlang = new File(nodeWorkingDir, "tnode.slang");
		if (tnodeSlang.exists()) {
			raiseSLMessage("Executing '" + "tnode.slang" + "' script..." + "\n", clientSession);
			
			//  start node
			//  execute script
			//  stop node
			
			final SLSession mnodeSession = getFabricConnection(callable).createSLSession();
			try {
				
				//  check if we use service manifest
				//  if yes, disable it temporarily
				
				File serviceManifestFile = new File(nodeWorkingDir, ".tfcache/objects/sys/service/" 
							+ ServiceManifest.class.getSimpleName() + ".xdo");
				
				// When a ServiceManifest.xdo was extracted, the manifest is switched off on disk
				// for the duration of the script. The file is read again after the stop, so only
				// the original used flag is restored and any other changes written meanwhile are
				// kept.
				if (serviceManifestFile.exists()) {
					ServiceManifest sm = (ServiceManifest) xSerializer.deserialize(
							FileIOUtils.getFileContent(serviceManifestFile));
					
					boolean used = sm.isManifestUsed();
					sm.enableServiceManifest(false);
					
					FileIOUtils.putFile(serviceManifestFile.getParent(), 
							ServiceManifest.class.getSimpleName() + ".xdo", 
							xSerializer.serialize(sm).getBytes());
					
					mnodeSession.slangRequest("start managed node" + " " + def.getNodeName(), 30000L);
					executeScript(tnodeSlang, def.getNodeName());
					mnodeSession.slangRequest("stop managed node" + " " + def.getNodeName(), 30000L);

					sm = (ServiceManifest) xSerializer.deserialize(
							FileIOUtils.getFileContent(serviceManifestFile));

					sm.enableServiceManifest(used);
					
					FileIOUtils.putFile(serviceManifestFile.getParent(), 
							ServiceManifest.class.getSimpleName() + ".xdo", 
							xSerializer.serialize(sm).getBytes());
					
				} else {
					mnodeSession.slangRequest("start managed node" + " " + def.getNodeName(), 30000L);
					executeScript(tnodeSlang, def.getNodeName());
					mnodeSession.slangRequest("stop managed node" + " " + def.getNodeName(), 30000L);
				}
				
			} finally {
				mnodeSession.close();
			}
		}
	}
	
	/**
	 * Sends every line of the script, including empty ones, as a separate slang request with
	 * timeout 0 on a session opened for the node. The finally block closes the session and reader
	 * and deletes the script, so a script runs at most once.
	 */
	private void executeScript(final File script, final String nodeName) throws Exception {
		final BufferedReader scriptFile = new BufferedReader(new FileReader(script));
		final SLSession slSession = getFabricConnection(callable).createSLSession(nodeName);
		try {
			String command;
			while ((command = scriptFile.readLine()) != null) {
				slSession.slangRequest(command, 0);
			}
		} finally {
			slSession.close();
			scriptFile.close();
			script.delete();
		}
	}
	
	/**
	 * FRM entries under these relative paths are not extracted into the new node's directory.
	 */
	private static final Set<String> EXCLUDED_PATHS = new HashSet<String>();
	static {
		EXCLUDED_PATHS.add(".tfcache/objects/sys/mf");
		EXCLUDED_PATHS.add(".tfcache/objects/sys/security");
	}

	private static FabricConnection getFabricConnection(final MNodeRuntimeContext ctx) {
		return ctx.container.getFabricConnection();
	}
}
