/*
 * Runs as a monitor daemon that tails one source file and feeds what it reads to a
 * LogFileTableCollection, which is registered as the executor's listener. The source file and
 * rotation resolver must be set before start, which builds a FileTailerExecutor positioned from
 * the collection's offsets. Each doExecute pass reads until no bytes arrive or the poller is
 * stopped or suspended. Suspend only raises a flag; resume rebuilds the executor from the
 * collection's current offsets before clearing it.
 */
package com.alvitra.ds.schema.collection.fspace.table;

import com.alvitra.Trace;
import com.alvitra.lib.concurrent.worker.MonitorDaemonWorker;
import com.alvitra.sef.FabricException;
import com.alvitra.tools.tailer.impl.FileTailerExecutor;
import com.alvitra.tools.tailer.impl.FileTailerInputStream;
import com.alvitra.tools.tailer.impl.RotationResolver;

import java.nio.file.Path;

public class LogFileTablePoller extends MonitorDaemonWorker {
	private final LogFileTableCollection logFileTableCollection;
	private Path sourceFile;
	private RotationResolver rotationResolver;
	private FileTailerExecutor executor;
	private volatile boolean suspended = false;

	
	protected LogFileTablePoller(LogFileTableCollection logFileTableCollection, long checkInterval) throws FabricException {
		super("DSYS:"+LogFileTablePoller.class.getSimpleName()+"."+logFileTableCollection.getObjectName().getSchemaQualifiedStatementName(),
				"Polls log file.", checkInterval);
		this.logFileTableCollection = logFileTableCollection;
	}

	public Path getSourceFile() {
		return sourceFile;
	}

	/**
	 * Rejected once started, because the path is only read when the executor is built in start or
	 * resume.
	 */
	public void setSourceFile(Path sourceFile) {
		if(isStarted())
			throw new IllegalArgumentException("Log file poller is started.");
		
		this.sourceFile = sourceFile;
	}

	public void setRotationResolver(RotationResolver rotationResolver) {
		if(isStarted())
			throw new IllegalArgumentException("Log file poller is started.");
		
		this.rotationResolver = rotationResolver;
	}
	
	@Override
	public synchronized void start() {
		if(sourceFile==null)
			throw new IllegalArgumentException("Source file is not set.");
		
		// The executor must exist before super.start, since doExecute uses it without building
		// one.
		initExecutor();
		
		super.start();
	}

	@Override
	public void stop() {
		// The worker is stopped before the executor is closed and cleared, since doExecute reads
		// the executor on every pass.
		super.stop(1000);
		
		destroyExecutor();
	}

	private void initExecutor() {
		long bytesOffset = logFileTableCollection.getLastInsertedRecordOffset();
		// -1 means nothing has been inserted yet, so reading falls back to the collection's
		// configured start offset.
		if(bytesOffset==-1)
			bytesOffset = logFileTableCollection.getStartRecordOffset();
		
		// offset -2 starts at line 0, anything else at line 1
		int linesOffset = (bytesOffset==-2)?0:1;

		FileTailerInputStream inputStream = new FileTailerInputStream(sourceFile, linesOffset, rotationResolver);
		// Only positive offsets become a byte position; 0, -1 and -2 leave the stream at its line
		// offset. For example, a last inserted offset of 4096 gives line offset 1 and byte offset
		// 4096.
		if(bytesOffset>0)
			inputStream.setBytesOffset(bytesOffset);
		
		executor = new FileTailerExecutor(inputStream);
		executor.setMaxBlockSize(10*1024);
		executor.setMaxReadOnOneExecute(10*1024);
		executor.addListener(logFileTableCollection);		
	}

	private void destroyExecutor() {
		if(executor!=null) {
			executor.close();
			executor = null;
		}		
	}
	
	@Override
	protected synchronized void doExecute() throws FabricException, InterruptedException {
		while(isStarted() && !suspended) {
			try {
				final int totalRead = executor.execute();
				// An empty read still reports a zero-length block to the collection before the
				// pass ends.
				if(totalRead==0)
					logFileTableCollection.onNewBlock(null, 0);
				
				if(totalRead==0 || !isStarted() || suspended) { 
					return; // wait for new input
				}
			}
			catch(Exception x) {
				Trace.logException(this, x, true);
				// The exception is logged and then rethrown, so the worker still sees the failure.
				throw x;
			}
		}
	}
	
	public void suspend() {
		suspended = true;
	}

	/**
	 * Rebuilding the executor makes reading restart from the collection's latest inserted offset,
	 * not from wherever the old stream stopped; notifyAll then wakes any thread waiting on this
	 * poller's monitor.
	 */
	public synchronized void resume() {
		destroyExecutor();
		initExecutor();
		
		suspended=false;
		notifyAll();
	}

	public boolean isSuspended() {
		return suspended;
	}
	
}
