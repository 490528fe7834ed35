/*
 * Builds a Fabric Resource Module backup of the running node. execute checks whether a full path
 * is allowed, generates the module into tmp.frm in the startup directory, and for non-transient
 * requests downloads it to the requested path and deletes it. generateFrm writes content in a
 * fixed order: working directory, optional deployment descriptor, .tfcache under an exclusive
 * TFCache transaction, .dscache under a datastore lock while a checkpoint thread runs, .htcache,
 * then scripts. The manifest is saved temporarily as manifest.frmm beside the node and removed in
 * a finally block. STORE_FIELD reads DataspaceManager's private store field by reflection and is
 * resolved once when the class loads.
 */
package com.alvitra.runtime.mf.operation.frm;

import com.alvitra.ds.CheckpointManager;
import com.alvitra.ds.DataspaceStore;
import com.alvitra.lib.concurrent.FabricThread;
import com.alvitra.lib.concurrent.FabricThreadManager;
import com.alvitra.lib.loader.Helper;
import com.alvitra.repository.cache.TFCache;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sef.dataspace.DataspaceManager;
import com.alvitra.sef.dataspace.Store;
import com.alvitra.sef.dispatcher.AbstractBackupNodeOperation;
import com.alvitra.sef.dispatcher.AbstractFrmNodeOperation;
import com.alvitra.sef.utils.Utils;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.file.SLFileSessionContext;
import com.alvitra.slex.lang.DSLStatement;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Backs up the current fabric node to a FRM file.
 * <p>
 * Backup is able to include the data dump of the node data as found in the {@code .dscache} directory. 
 * This is done by performing a checkpoint operation, locking the dataspaces, and then writing the resulting 
 * representation of the dataspaces to the FRM file. 
 * <p>
 * Backup is able to provide fine-grained control over what is included/excluded in the FRM file. 
 * See {@link AlterFrmManifestOperation}.
 * <p>
 * Backup is able to create encrypted and password protected FRM files. 
 * <p>
 * Backup is able to perform its work asynchronously or synchronously.
 * 				
 *
 */
public class BackupNodeOperation extends AbstractBackupNodeOperation<RuntimeContext>
{
	private static final String NAME = "backup";
	private static final String ALIAS = "backup node";
	private static final Field STORE_FIELD;
	
	static{
		// If the field lookup fails, class initialization fails, and the thrown RuntimeException
		// does not carry the original cause.
		try {
			STORE_FIELD = DataspaceManager.class.getDeclaredField("store");
			STORE_FIELD.setAccessible(true);
		} catch (Throwable t) {
			throw new RuntimeException("Initialization of "+BackupNodeOperation.class.getSimpleName()+" failed.");
		}
	}
	
	/**
	 * Creates the SLANG parsing definition that guides the parsing of the SLANG statement.
	 */
	public BackupNodeOperation()
	{
		super(NAME, ALIAS);
		
		this.syntax.
        	setDescription(
        			"Backs up the current node into the Fabric Resource Module file.");
		this.syntax.
        	setExamples(
        			"backup at 'C:/Alvitra/resources/Node.frm'"+"\n"+
        			"backup manifest TestManifest at 'C:/Alvitra/resources/Node.frm' no data");	
	}
	
	@Override
	protected SLResponse execute(AbstractFrmNodeOperation.Definition frmNodeDefinition, MFSession session, long timeout) throws Exception{
		Definition definitionStatement = (Definition)frmNodeDefinition;
		
		// In a SERVER file session the check receives whether the FRM path is absolute; in any
		// other session it receives false.
		checkFullPathAllowed(session.getSLSessionData().getSLFileSessionContext() == SLFileSessionContext.SERVER 
				? new File(definitionStatement.getFrmPath()).isAbsolute() : false);
		
		File node = new File(callable.getStartupDir());
		File tmpFrm = new File(node, "tmp.frm");
		
		// Removes any tmp.frm left in the startup directory before a new one is generated there.
		tmpFrm.delete();
		try{
			generateFrm(definitionStatement, session, node, getManifest(callable, definitionStatement.getManifestName()), tmpFrm);
			// Transient definitions, created only by the copy constructor, leave tmp.frm in the
			// node directory and skip the download. Non-transient ones always delete it, even when
			// generation fails.
			if (!definitionStatement.isTransient){
				downloadFrm(session, tmpFrm, createFrmPath(definitionStatement.getFrmPath()));
			}
		}finally{
			if (!definitionStatement.isTransient){
				tmpFrm.delete();
			}
		}
		
		Utils.sleep(100);
		return new SLResponse();
	}
	
	private void generateFrm(Definition definitionStatement, final MFSession session, File node, FrmManifest manifest, File file) throws Exception{
		FrmFileWriter writer = null;
		OutputStream stream = null;
		File frmm = null;
		try{
			raiseSLMessage("\nGenerating Resource Module...\n", session);

			stream = openFrmOutputStream(file);
			
			//save manifest to XML
			frmm = new File(node, "manifest.frmm");
			Utils.writeObjectToXML(manifest, frmm.getAbsolutePath());

			//create resource file
			String frmPassword = definitionStatement.getPassword();
			writer = new FrmFileWriter(file.getAbsolutePath(), stream, true, frmPassword);
			
			// Transient backups turn the MNode object exclusion off, so that object is written
			// too.
			if(definitionStatement.isTransient){
				writer.setExcludeMNodeObject(false);
			}
			
			//Ignore errors raised while adding individual files
			writer.setIgnoreAddFileErrors(true);
			
			//Add working directory
			raiseSLMessage("\nProcessing working directory...\n", session);
			writer.processRootDir(node, manifest);
			
			//Add deployment descriptor
			String deploymentDescriptorFile = System.getProperty("alvitra.runtime.deployment.dir");
			if (deploymentDescriptorFile != null){
				writer.addDeploymentDescriptor(new File(deploymentDescriptorFile), (String msg) -> raiseSLMessage(msg, session));
			}
			
	
			//Add *.tfcache
			raiseSLMessage("\nProcessing .tfcache directory...\n", session);
			TFCache tfCache = Helper.getTfCache();
			if (tfCache == null){
				throw new Exception("Unable to get access to TFCache.");
			}
			// Holds an exclusive TFCache transaction with a 2000 timeout while its content is
			// written. If anything throws before endXLocked, the finally block finds the
			// transaction still open and aborts it.
			try{
				writer.setTFCache(tfCache);
				tfCache.beginXLocked(callable, 2000);
				writer.processTfCache(node, manifest, tfCache);
				tfCache.endXLocked();
				writer.setTFCache(null);
			} finally {
				 if (tfCache.inXact()){
					 tfCache.abortXLocked();
				 }
			}
			
			//Add *.dscache
			raiseSLMessage("\nProcessing .dscache directory...\n", session);

			List<String> flobLocations = new ArrayList<String>();

			// FLOB locations are read from SYS_FLOBS before the datastore is locked. On failure an
			// error is reported and the backup continues with an empty location list.
			if (!definitionStatement.isWithoutData()){
				try (Connection con = this.callable.getDataspaceManager().getJDBCConnection(
						"SYS_FLOBS", session.getOwner().getSecurityContext());){
					Statement st = con.createStatement();
					st.execute("select LOCATION_PATH from FLOB_LOCATIONS");
					ResultSet rs = st.getResultSet();
					while (rs.next()){
						flobLocations.add(rs.getString(1));
					}
				} catch (Exception e) {
					raiseSLMessageError(e, session);
					raiseSLMessageError("Extracting dataspace FLOBs failed.\n", session);
				}
			}

			
			//Lock datastore and extract *.dscache
			Store store = (Store) STORE_FIELD.get(callable.getDataspaceManager());
			boolean datastoreLocked = false;

			CheckpointManager checkpointManager = ((DataspaceStore)store).getCheckpointManager();
			try {
				// The checkpoint thread is created here but started only after store.lock()
				// returns a non-null latch.
				final FabricThread checkpointThread = FabricThreadManager.getInstance().createThread(
						"SLANG.BackupNode:Checkpoint", "Performs checkpoint.", 
						() -> checkpointManager.getCheckpointExecutor().executeCheckpoint(null, definitionStatement.isWithoutDefrag(), false, 20000L));
				CountDownLatch lockLatch = store.lock();
				if (lockLatch != null){
					try {
						datastoreLocked = true;
						checkpointThread.start();

						// Dataspace content is extracted only if the latch reaches zero within
						// 60000 ms. Otherwise an error is reported and the backup continues
						// without dataspace data.
						if (lockLatch.await(60000, TimeUnit.MILLISECONDS)){
							if (definitionStatement.isWithoutData()){
								writer.extractDataspaceMetadata(node);
							}else{
								// With data, dataspace directories are filtered by the manifest
								// and FLOBs at the collected locations are added. Without data,
								// only metadata is extracted.
								writer.processDirWithNamespaces(node, FrmEntityType.DATASPACE, manifest);
								writer.extractDataspaceFlobs(node, flobLocations, manifest);
							}
						}else{
							raiseSLMessageError("Extracting dataspace data failed.\n", session);
						}
					}finally{
						store.unlock();
						datastoreLocked = false;
					}
					
					// Joining after unlocking keeps the operation from moving on while the
					// checkpoint thread is still running.
					if (checkpointThread.isRunning()){
						checkpointThread.join();
					}
				}else{
					raiseSLMessageError("Extracting dataspace data failed.\n", session);
				}
			}finally{
				// The flag is set back to false right after the inner unlock, so this second
				// unlock runs only if the inner path did not complete.
				if (datastoreLocked){
					store.unlock();
				}
			}
			
			//Add *.htcache
			raiseSLMessage("\nProcessing .htcache directory...\n", session);
			writer.processHtCacheDir(node, manifest);
			
			//Add scripts
			addScripts(definitionStatement, session, writer);
			
			// The writer is closed only on success, while the stream and the temporary manifest
			// file are released in the finally block.
			writer.close();
			
			raiseSLMessage("\nResource Module generated.\n", session);
		} finally {
			if (stream != null){
				stream.close();
			}
			if (frmm != null){
				frmm.delete();
			}
		}
	}
	
	@Override
	protected Definition createDefinition(DSLStatement dslStatement, String frmPath, boolean isAsync, String manifestName,
			boolean isWithoutData, boolean isWithoutDefrag, String password) {
		return new Definition(frmPath, isAsync, manifestName, isWithoutData, isWithoutDefrag, password);
	}
	
	/**
	 * isTransient is true only for instances made by the copy constructor, which also copies the
	 * MNode and TNode scripts. createDefinition uses the package-private constructor, leaving
	 * isTransient false.
	 */
	public static class Definition extends AbstractBackupNodeOperation.Definition{
		private boolean isTransient = false;
		
		Definition(String frmPath, boolean isAsync, String manifestName, boolean isWithoutData,
				boolean isWithoutDefrag, String password){
			super(NAME, null, frmPath, isAsync, manifestName, isWithoutData, isWithoutDefrag, password);
		}
		public Definition(AbstractBackupNodeOperation.Definition definitionStatement){
			this(definitionStatement.getFrmPath(), definitionStatement.isAsync(), definitionStatement.getManifestName(), definitionStatement.isWithoutData(),
					definitionStatement.isWithoutDefrag(), definitionStatement.getPassword());
			this.setMnodeScript(definitionStatement.getMnodeScript());
			this.setTnodeScript(definitionStatement.getTnodeScript());
			this.isTransient = true;
		}
	}
}
