/*
 * Runs a single file operation inside a file transaction for each triggering event. invokeAction
 * resolves the event to a FileEvent, either the incoming one or one built from a macro-expanded
 * sourceFilePath, and then calls action. action optionally reads the file into a BytesEvent, runs
 * the subclass's doInTransaction, and commits. It returns either the content event or the file
 * event, recording success and errorMessage for callers. fileChangeEvent and processor are
 * instance state shared by these steps; action is synchronized on the instance so that concurrent
 * calls do not interleave around it.
 */
package com.alvitra.sef.evtrigger.file;

import com.alvitra.Trace;
import com.alvitra.lib.evfs.DirectoryMonitor;
import com.alvitra.lib.txfs.FileTransaction;
import com.alvitra.lib.txfs.exceptions.CommitException;
import com.alvitra.lib.txfs.exceptions.RollbackException;
import com.alvitra.lib.txfs.exceptions.TransactionException;
import com.alvitra.lib.txfs.mf.admin.FileResourceManagerFactory;
import com.alvitra.lib.utils.FileIOUtils;
import com.alvitra.lib.utils.MacroProcessor;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.enums.FileEventType;
import com.alvitra.sdo.enums.FileState;
import com.alvitra.sdo.event.BytesEvent;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.event.FileEvent;
import com.alvitra.sdo.excp.FabricEventException;
import com.alvitra.sdo.excp.ServiceFrameworkException;

import java.io.File;
import java.util.Random;
import java.util.Set;

abstract class AbstractTransactionalFileActionStrategy implements FileActionStrategy {

	
	/* temporary directory */
	protected String tempDirectory;
	protected FileEventType eventType;
	
	// The event used to trigger the action
	protected FileEvent fileChangeEvent;
	
	protected boolean success;
	protected boolean sendContent = false;
	protected String sourceFilePath = null;
	protected EventDatagramFactory datagramFactory = null;
	
	protected String errorMessage;
    protected MacroProcessor processor = new MacroProcessor();
	
	public AbstractTransactionalFileActionStrategy(String tempDirectory, boolean sendContent) {
		// Makes the working directory unique per instance by appending the current time in
		// milliseconds and a random long, which may be negative, to the given base, for example
		// base + "/" + millis + "-42".
		this.tempDirectory = tempDirectory+"/"+System.currentTimeMillis()+new Random().nextLong();
		this.sendContent = sendContent;
	}
	
	@Override
	public void setDatagramFactory(EventDatagramFactory datagramFactory) {
		this.datagramFactory = datagramFactory;
	}
	
	@Override
	public void setSourceFilePath(String sourceFilePath) {
		this.sourceFilePath = sourceFilePath;
	}
	
	@Override
	public boolean isSuccessed() {
		return success;
	}
	
	@Override
	public String getErrorMessage() {
		return errorMessage;
	}
	
	/**
	 * action to perform on a file
	 */
	public final synchronized ImmutableEventDatagram action() throws FabricEventException {
		Trace.logDebug(this, "Performing actual file action...");
		// Reset on each call, so isSuccessed reports only the most recent action.
		success = false;
		if (fileChangeEvent == null) throw new IllegalStateException("No event to process");		
        FileTransaction tx = null;
		try {
			// A failure to open the transaction is only logged here.
			tx = FileResourceManagerFactory.createTransaction("Transaction for " + fileChangeEvent.getName(), true);
		} catch (Exception e) {
			Trace.logException(this, e, true);
		}
		
		try {
			ImmutableEventDatagram content = null;
			if (sendContent) {
				// The content is read before doInTransaction runs, so the bytes reflect the file
				// before this action's own change.
				content = sendFileContent(fileChangeEvent.getAbsoluteFileName(), fileChangeEvent.getName());
			}
			doInTransaction(tx, fileChangeEvent);
			tx.commit(true);
			success = true;
			
			if (content != null) {
				return content;
			}
		} catch (CommitException e) {
			Trace.logException(this, e, true);
			try {
				success = false;
				errorMessage = e.getMessage();
				tx.rollback();
			} catch (RollbackException e2) {
				Trace.logException(this, e2, true);
				Trace.logError(this, "Can neither commit nor rollback transation: " + tx.toString());
			}
		} catch (Exception e) {
			Trace.logException(this, e, true);
			success = false;
			errorMessage = e.getMessage();
		} finally {
			File tempDir = new File(tempDirectory);
			// File.delete removes only an empty directory, so anything left in the temp directory
			// stays on disk.
			tempDir.delete();
		}
		Trace.logDebug(this, "Actual file action has been performed...");
		// Reached after any failure, or when no content was produced; the caller checks
		// isSuccessed and getErrorMessage to tell the two apart.
		return fileChangeEvent;

	}
	
	protected abstract void doInTransaction(FileTransaction tx, FileEvent changeEvent) throws TransactionException;
	

	public String getTempDirectory() {
		return tempDirectory;
	}	
	
	@Override
	public ImmutableEventDatagram invokeAction(final ImmutableEventDatagram event) throws FabricEventException
	{
		// Cleared first so that a failed resolution below cannot leave the previous call's event
		// in place.
		fileChangeEvent = null;
		if(event != null) {
			processor.setEvent(event);
		}
		try
		{
			if (event != null && event instanceof FileEvent) {		
				fileChangeEvent = (FileEvent) event;
			} else {
				if (sourceFilePath == null) {
					System.out.println("Not applicable");
					return event;
				}
			    FileEvent fileEvent = (FileEvent) datagramFactory.newEventInstance(FileEvent.class.getSimpleName());
			    // The path is macro-expanded against the incoming event, and the file is wrapped
			    // as a STATIC FileEvent. A null event skips setEvent above, so macros then use
			    // whatever event the processor already holds.
			    fileEvent.init(new File(processor.process(sourceFilePath)), FileState.STATIC);
			    fileChangeEvent = fileEvent;
			}
		} catch (Exception e) {
			Trace.logException(this, e, true);
			throw new FabricEventException( e);
		}
		
		try {
			return action();
		} catch (Exception e) {
			Trace.logException(this, e, true);
			throw new FabricEventException( e);
		}
	}	
	
	/**
	 * Creates a BytesEvent containing the file content as bytes
	 * 
	 * @param absoluteFileName The absolute name of the file including path information
	 * @param name The simple filename that was triggered by EventTrigger
	 */
	protected ImmutableEventDatagram sendFileContent(String absoluteFileName, String name) {
		Trace.logDebug(this, "Sending '"+absoluteFileName+"' file content as event...");
		try {
			// Returning null makes action fall back to returning the file event.
			if(datagramFactory == null) {
				Trace.logError(AbstractTransactionalFileActionStrategy.class, "Unable to send file content because EventDatagramFactory is NULL.");
				return null;
			}
			BytesEvent shipmentFile = (BytesEvent)datagramFactory.createEvent("event.file.Content");
			shipmentFile.setBytes(FileIOUtils.getFileContent(new File(absoluteFileName)));
			shipmentFile.setEventGroupId(fileChangeEvent.getEventGroupId());
			shipmentFile.setCorrelationIdAsBytes(fileChangeEvent.getCorrelationIdAsBytes());
			shipmentFile.setEventKey(fileChangeEvent.getEventKey());
			initEventProperties(shipmentFile);
			Trace.logDebug(this, "File '"+absoluteFileName+"' converted into BytesEvent and prepared for send.");
			return shipmentFile;
		} catch (Exception e) {
			Trace.logException(DirectoryMonitor.class, e, true);
			// An error datagram is returned in place of content; because it is non-null, action
			// returns it as its result.
			return new ServiceFrameworkException(6002, e.getMessage());
		}
	}
	
	protected void initEventProperties(BytesEvent byteDataEvent) {
		// Copies every property of the triggering event; a property that throws SDOException is
		// skipped, and the rest are still copied.
		Set<String> propNames = fileChangeEvent.getEventPropertyNames();
		for (String propName : propNames) {
			try {
				byteDataEvent.setEventObjectProperty(propName, fileChangeEvent.getEventObjectProperty(propName));
			} catch (SDOException e) {
				// Silently drop property
			}
		}
	}	


}
