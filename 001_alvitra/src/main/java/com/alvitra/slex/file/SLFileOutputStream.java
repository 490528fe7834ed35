package com.alvitra.slex.file;

import com.alvitra.Trace;
import com.alvitra.lib.fs.client.FilePermissions;
import com.alvitra.sdo.operation.SLFileMessage;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * SLFileOutputStream is used for mediate
 * FileOutputStream of slcluster.
 * 
 * <code>
 *    // create an SLFileOutputStream 
 *    SLFileOutputStream fs = new SLFileOutputStreamFactory().create(..);
 *    
 *    // set file size if needed
 *    fs.setFileSize(fileSize);
 *    
 *    // open the stream by different approaches
 *    fs.open();
 *    OR
 *    fs.openForAppend();
 *    OR
 *    fs.create();  // without overwrite
 *    OR
 *    fs.create(overwrite, permissions);  // with overwrite
 *     
 *    // do writing
 *    fs.write();
 *    
 *    // close the stream
 *    fs.close();
 * </code>
 *
 */
public class SLFileOutputStream extends OutputStream {
	public static final long DEFAULT_TIMEOUT = -1;
	
	private String filename;
	private long writeTimeout = DEFAULT_TIMEOUT;
	
	private boolean isClosed = true;
	/**
	 * -1 means the size is unknown. It is sent as the total length with every message, so it must
	 * be set before open or create to take effect.
	 */
	private long fileSize = -1;
	private long processedSize = 0;
	
	private boolean isError = false;
	private boolean verbose = true;
	
	private SLFileMessageRaiser raiser;
	
	protected SLFileOutputStream(SLFileMessageRaiser raiser, String filename) {
		this.raiser = raiser;
		this.filename = filename;
	}
	
	
	/**
	 * Gets the maximal time to wait for reply message of write operation
	 * 
	 * @return
	 * 		if negative, there will not be timeout. otherwise, it will be 
	 * 		maximal the value of milliseconds
	 */
	public long getWriteTimeout() {
		return writeTimeout;
	}
	
	
	/**
	 * Sets the maximal time to wait for reply message of write operation
	 * 
	 * @param writeTimeout
	 * 		if negative, there will not be timeout. otherwise, it will be 
	 * 		maximal the value of milliseconds
	 */
	public void setWriteTimeout(long writeTimeout) {
		this.writeTimeout = writeTimeout;
	}
	
	
	/**
	 * Gets the file length (it can be set by client program) 
	 * 
	 * @return
	 * 		the length of the file
	 */
	public long getFileSize() {
		return fileSize;
	}
	
	
	/**
	 * Sets the file length. (it is for client program use)
	 * 
	 * @param fileSize
	 * 		the file length to be set
	 */
	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}
	
	
	public SLFileOutputStream open() throws IOException {
		try {
			this.raiser.open();
			// Marked open before the request so close() still cleans up if the open fails.
			this.isClosed = false;
			this.raiseSLFileMessage(this.createFileMessage(
				SLFileMessage.FileOperation.OPEN_FOR_WRITE));
	
		} catch (FileNotFoundException e) {
			// A FileNotFoundException from the raiser is rewrapped as a plain IOException that
			// names the file.
			throw new IOException("Creation of file '" + this.filename + 
				"' failed.", e);
		}
		
		return this;
	}
	
	
	public SLFileOutputStream openForAppend() throws IOException {
		this.raiser.open();
		this.isClosed = false;
		this.raiseSLFileMessage(this.createFileMessage(
			SLFileMessage.FileOperation.OPEN_FOR_APPEND));
		
		return this;
	}
	
	
	public SLFileOutputStream create() throws IOException {
		// Defaults to no overwrite and null permissions.
		return this.create(false, null);
	}
	
	
	public SLFileOutputStream create(boolean overwrite, FilePermissions permissions) 
		throws IOException {
		
		try {
			this.raiser.open();
			this.isClosed = false;
			this.raiseSLFileMessage(
				this.createFileMessage(SLFileMessage.FileOperation.CREATE)
				.setOverwrite(overwrite).setPermissions(permissions));
			
		} catch (FileNotFoundException e) {
			throw new IOException("Creation of file '" + this.filename + 
				"' failed.", e);
		}
		
		return this;
	}
	
	
	@Override
	public void close() {
		// Repeated close calls are no-ops, and so is close() on a stream that was never opened.
		if (this.isClosed) {
			return; // has closed
		}
		
		try {
			this.raiseSLFileMessage(this.createFileMessage(
				SLFileMessage.FileOperation.CLOSE_WRITING));
		} catch (Exception e) {
			// A failed CLOSE_WRITING request is only logged, so the raiser is still released.
			Trace.logException(this, e, true);
		}
		
		this.raiser.close();
		this.isClosed = true;
	}
	
	
	@Override
	public void write(int b) throws IOException {
		// always write one byte each time
		SLFileMessage req = this.createFileMessage(
			SLFileMessage.FileOperation.WRITE);
		req.setLength(1);
		req.setBytes(new byte[] {(byte) (b & 0xFF)});
		
		this.raiseSLFileMessage(req);
		
		// processedSize counts only acknowledged bytes, because a failed raise throws before this
		// line.
		this.processedSize += 1;
	}
	
	
	@Override
	public void write(byte[] b, int off, int len)
		throws IOException 
	{
		if (b == null) {
			throw new NullPointerException();
		} else if ((off < 0) || (off > b.length) || (len < 0) ||
				((off + len) > b.length) || ((off + len) < 0)) {
			throw new IndexOutOfBoundsException();
		} else if (len == 0) {
			return;
		}
		
		// always write len byte
		SLFileMessage req = this.createFileMessage(
			SLFileMessage.FileOperation.WRITE);
		req.setLength(len);
		
		if (off != 0 || b.length != len) {
			// Copies only the slice, so the message never carries bytes outside off..off+len. For
			// example, off 2 and len 3 copies b[2..4].
			b = Arrays.copyOfRange(b, off, len + off);
		}
		// if b.length == len, off must be 0, in which case
		// we don't have to copy at all
		req.setBytes(b);
		
		this.raiseSLFileMessage(req);
		
		this.processedSize += len;
	}
	
	
	protected SLFileMessage raiseSLFileMessage(SLFileMessage message)
		throws IOException
	{
		return this.raiser.raise(message, this.writeTimeout);
	}
	
	
	protected SLFileMessage createFileMessage(
		SLFileMessage.FileOperation operation) 
	{
		SLFileMessage message = new SLFileMessage();
		message.setOperation(operation);
		
		message.setFilename(this.filename);
		message.setLengthTotal(this.fileSize);
		message.setLengthProcessed(this.processedSize);
		
		message.setVerbose(verbose);
		
		if (isError) {
			message.setError();
		}
		
		return message;
	}
	
	
	void setError() {
		this.isError = true;
	}
	
	
	public boolean isVerbose() {
		return verbose;
	}
	
	
	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}
	
}
