package com.alvitra.sef.dispatcher;

import com.alvitra.cli.tlp.FabricConnection;
import com.alvitra.lib.concurrent.worker.SingleTaskWorker;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.PseudoSLResponse;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.deploy.DeploymentAdvisory;
import com.alvitra.sef.deploy.DeploymentAdvisoryType;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.file.SLFileInputStream;
import com.alvitra.slex.file.SLFileInputStreamFactory;
import com.alvitra.slex.file.SLFileSessionContext;
import com.alvitra.slex.lang.AbstractDSLOperation;
import com.alvitra.slex.lang.OperationTag;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Abstract FRM node operation.
 * 
 */
public abstract class AbstractFrmNodeOperation<T extends RuntimeContext>
	extends AbstractOperation<T>
{
	/**
	 * Flag indicating whether operation is asynchronous.
	 */
	protected boolean isAsync = true;
	/**
	 * Progress monitor.
	 */
	protected AbstractDSLOperation.ProgressMonitor progressMonitor;
	
	/**
	 * Definition statement of FRM node operation.
	 * 
	 */
	public static class Definition extends AbstractSLStatement {
		
		private String nodeName;
		private String frmPath;
		private boolean isAsync = true;
		
		/**
		 * Constructor.
		 */
		protected Definition(String opName, String nodeName, String frmPath, boolean isAsync) {
			super(opName);
			this.nodeName = nodeName;
			this.frmPath = frmPath;
			this.isAsync = isAsync;
		}
		
		/**
		 * Returns node name.
		 * 
		 * @return Node name
		 */
		public String getNodeName() {
			return nodeName;
		}
		
		/**
		 * Returns FRM path.
		 * 
		 * @return FRM path
		 */
		public String getFrmPath() {
			return frmPath;
		}
		
		/**
		 * Returns flag indicating whether to execute the command asynchronously.
		 * 
		 * @return Flag indicating whether to execute the command asynchronously
		 */
		public boolean isAsync() {
			return isAsync;
		}
	}
	
	/**
	 * Constructor.
	 */
	protected AbstractFrmNodeOperation() {
	}
	
	/**
	 * Constructor.
	 * 
	 * @param isAdministrative Flag indicating whether operation is administrative
	 */
	protected AbstractFrmNodeOperation(boolean isAdministrative) {
		super(isAdministrative, false);
	}
	
	/**
	 * Creates DSL syntax and tags it as FRM operation.
	 * 
	 * @param opName Operation name
	 */
	protected void createDSLSyntax(String opName) {
		super.createDSLSyntax(opName);
		syntax.addTag(OperationTag.frm);
	}
	
	/**
	 * Invokes operation, asynchronously if the definition requests it.
	 */
	public SLResponse invoke(final SLStatement stmt, final MFSession session, long timeout) 
		throws Exception
	{
		final Definition definition = (Definition)stmt;
		
		// Async mode runs the checks on the caller's thread, so a validation failure still throws
		// to the caller before any worker starts.
		if (definition.isAsync()) {
			//preparation is executed synchronously
			checkBeforeExecute(definition, session);
			
			// The logger context is captured here because the worker thread does not share the
			// caller's thread-local state.
			final SLOperationLogger.SLOperationLoggerContext context = SLOperationLogger.getCurrentContext();
			
			SingleTaskWorker worker = 
				new SingleTaskWorker("FRM:AsyncOperation.Executor", "Executes FRM operation asynchronously.") {
					
					protected void doExecute() throws FabricException {
						progressMonitor = new AbstractDSLOperation.ProgressMonitor(AbstractFrmNodeOperation.this, session);
						try {
							SLOperationLogger.setCurrentContext(context);
							progressMonitor.start();
							SLResponse response = AbstractFrmNodeOperation.this.execute(definition, session, timeout);
							if (!response.isOK()) {
								// Stopping the monitor first keeps its output from interleaving
								// with the error message.
								stopProgressMonitor();
								if (response.getText() != null) {
									raiseSLMessageError(response.getText(), session);
								}
								else if (response.getException() != null) {
									raiseSLMessageError(response.getException(), session);
								}
							}
						}
						catch (Exception e)
						{
							stopProgressMonitor();
							raiseSLMessageError(e, session);
						}
						finally {
							// The monitor is stopped again here; this is harmless because
							// stopProgressMonitor nulls the field after the first stop.
							stopProgressMonitor();
							// A null message is always sent at the end to tell the session the
							// async operation has finished.
							raiseSLMessage(null, session);
							SLOperationLogger.unsetCurrentSession(session);
						}
					}
			};
			
			worker.start();
			
			// The real result reaches the session as messages, so the caller gets only a
			// placeholder response.
			return new PseudoSLResponse();
		}
		else {
			checkBeforeExecute(definition, session);
			return execute(definition, session, timeout);
		}
	}
	
	/**
	 * Checks operation before executing its main task.
	 * 
	 * @param definition Definition statement
	 * @param session MF session
	 * 
	 * @throws Exception
	 */
	protected void checkBeforeExecute(Definition definition, MFSession session) 
		throws Exception
	{
	}
	
	/**
	 * Executes operation.
	 * 
	 * @param definition Definition statement
	 * @param session MF session
	 * @param timeout Timeout
	 * 
	 * @throws Exception
	 */
	protected SLResponse execute(Definition definition, MFSession session, long timeout) 
		throws Exception
	{
		return new SLResponse();
	}
	
	/**
	 * Stops progress monitor if exists.
	 */
	protected void stopProgressMonitor() {
		// The field is nulled so later sleep, wake-up or stop calls become no-ops.
		if (progressMonitor != null) {
			progressMonitor.stop();
			progressMonitor = null;
		}
	}
	
	/**
	 * Sleeps progress monitor thread.
	 */
	protected void sleepProgressMonitor() {
		if (progressMonitor != null)
			progressMonitor.sleep();
	}
	
	/**
	 * Wakes up progress monitor thread.
	 */
	protected void wakeUpProgressMonitor() {
		if (progressMonitor != null)
			progressMonitor.wakeUp();
	}

	/**
	 * Raises deployment advisory.
	 * 
	 * @param callable Runtime callable
	 * @param advisoryType Advisory type
	 * @param nodeName Node name
	 * @param mnodeName Mnode name
	 */
	protected static <T extends AbstractRuntimeContext> void raiseDeploymentAdvisory(
			T callable, DeploymentAdvisoryType advisoryType, String nodeName, String mnodeName) 
		throws FabricException
	{
		try {
			FabricConnection twcliConn = callable.getFabricConnection();
			// Advisories are raised only through an AbstractFabricConnection; any other connection
			// type silently raises nothing.
			if (twcliConn instanceof AbstractFabricConnection) {
				((AbstractFabricConnection)twcliConn).raiseSystemAdvisory(
						new DeploymentAdvisory(advisoryType, nodeName, mnodeName),
						EventScope.GLOBAL);
			}
		}
		catch (Exception ex) {
			throw new FabricException("Raising of asynchronous SLMessage failed.", ex);
		}
	}
	
	/**
	 * Checks whether path of FRM file ends with ".frm" and appends the
	 * extension if necessary.
	 * 
	 * @param frmPath Original FRM path
	 * @return FRM path ending with ".frm"
	 */
	protected static String createFrmPath(String frmPath) {
		// The check ignores case, so "a.FRM" stays unchanged while "a" becomes "a.frm".
		if (!frmPath.toLowerCase().endsWith(".frm")) {
			return frmPath + ".frm";
		}
		return frmPath;
	}
	
	/**
	 * Creates and opens FRM file input stream.
	 * 
	 * @param session MF session
	 * @param definition Definition statement
	 * 
	 * @return Opened FRM file input stream
	 */
	protected InputStream openFrmInputStream(MFSession session, Definition definition) 
		throws Exception
	{
		return openFrmInputStream(
				session, definition, session.getSLSessionData().getSLFileSessionContext());
	}
	
	/**
	 * Creates and opens FRM file input stream.
	 * 
	 * @param session MF session
	 * @param definition Definition statement
	 * @param sessionContext Path resolving context
	 * 
	 * @return Opened FRM file input stream
	 */
	protected InputStream openFrmInputStream(
			MFSession session, Definition definition, SLFileSessionContext sessionContext)
		throws Exception
	{
		String frmPath = createFrmPath(definition.getFrmPath());
		
		SLFileInputStream frmInputStream = (SLFileInputStream)
			new SLFileInputStreamFactory().create(sessionContext, session, frmPath);
		
		//open FRM
		try {
			frmInputStream.open();
		}
		catch (IOException e) {
			// The IOException is rewrapped with the path, and only its message is kept.
			throw new Exception("Opening FRM file '" + frmPath + "' failed. Cause: " + e.getMessage());
		}
		
		// The buffer size comes from the session's transfer setting.
		return new BufferedInputStream(frmInputStream, session.getSLSessionData().getTransferBufferSize());
	}
}
