/*
 * Reads a file by request and reply: each operation builds an SLFileMessage carrying the filename,
 * the bytes processed so far and the remaining total, sends it through the raiser with the read
 * timeout, and uses the reply's length field as its result. open() must come before reading; it
 * opens the raiser and records the file length from the OPEN_FOR_READ reply. The metadata
 * operations open the raiser themselves, and all but delete turn a not-supported reply into
 * UnsupportedOperationException. close() sends CLOSE_READING, logs any failure, then closes the
 * raiser.
 */
package com.alvitra.slex.file;

import com.alvitra.Trace;
import com.alvitra.lib.fs.client.FilePermissions;
import com.alvitra.sdo.operation.SLFileMessage;
import com.alvitra.slex.lang.completion.DSLCompletion;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * SLFileInputStream is used for mediating FileInputStream of slcluster.
 * 
 *<code>
 *    // create an SLFileInputStream 
 *    SLFileInputStream fs = new SLFileInputStreamFactory().create(session,
 *    	filename);
 *    
 *    // open the stream
 *    fs.open();
 *     
 *    // do read 
 *    fs.read();
 *    
 *    // close the stream
 *    fs.close();
 *</code>
 *
 */
public class SLFileInputStream extends InputStream {
	/**
	 * Passed to the raiser as the timeout for every message; because the field is not final,
	 * changing it affects only streams constructed afterwards.
	 */
	public static long DEFAULT_TIMEOUT = -1;
	
	private String filename;
	private long readTimeout = DEFAULT_TIMEOUT;
	
	/**
	 * Starts true so close() before open() sends nothing; open() clears it before sending
	 * OPEN_FOR_READ, so even if that send throws, close() still sends CLOSE_READING and closes the
	 * raiser.
	 */
	private boolean isClosed = true;
	/**
	 * Stays -1 until open() stores the length from the reply.
	 */
	private long fileLength = -1;
	private long processedSize = 0;
	
	/**
	 * Total bytes the server reports as skipped; subtracted from fileLength so later messages
	 * report the remaining total, e.g. length 100 with 30 skipped sends 70.
	 */
	private long skipped = 0;
	
	private boolean isError = false;
	private boolean verbose = true;
	
	private SLFileMessageRaiser raiser;
	
	protected SLFileInputStream(SLFileMessageRaiser raiser, String filename) {
		this.raiser = raiser;
		this.filename = filename;
	}
	
	
	
	public long getReadTimeout() {
		return readTimeout;
	}
	
	
	public void setReadTimeout(long readTimeout) {
		this.readTimeout = readTimeout;
	}
	
	
	public SLFileInputStream open() throws IOException {
		// The raiser must be opened first, since the OPEN_FOR_READ message is sent through it.
		this.raiser.open();
		this.isClosed = false;
		SLFileMessage reply = this.raiseSLFileMessage(this.createFileMessage(
			SLFileMessage.FileOperation.OPEN_FOR_READ));
		
		// init the file length
		this.fileLength = reply.getLength();
		return this;
	}
	
	
	
	@Override
	public void close() {
		if (this.isClosed) {
			return; // has closed
		}
		
		try {
			this.raiseSLFileMessage(this.createFileMessage(
				SLFileMessage.FileOperation.CLOSE_READING));
		} catch (Exception e) {
			// The failure is only logged, so the raiser is still closed and the stream is marked
			// closed.
			Trace.logException(this, e, true);
		}
		
		this.raiser.close();
		this.isClosed = true;
	}
	
	
	
	public long getFileLength() {
		return this.fileLength;
	}
	
	
	@Override
	public int read() throws IOException {
		// always read one byte each time
		SLFileMessage req = this.createFileMessage(
			SLFileMessage.FileOperation.READ);
		req.setLength(1);
		
		SLFileMessage reply = this.raiseSLFileMessage(req);
		
		// any length other than 1 (e.g. -1 at end of file) is returned as is
		if (reply.getLength() != 1) {
			// Any length other than 1, such as -1 at end of file, is passed back unchanged, and
			// processedSize only grows when a byte actually arrives.
			return (int) reply.getLength();
		}
		
		this.processedSize += reply.getLength();
		// Masking maps the signed byte to 0..255, e.g. byte -1 becomes 255, so -1 stays free to
		// signal end of stream.
		return reply.getBytes()[0] & 0xFF;
	}
	
	
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		// These checks follow the InputStream contract, and a zero-length request returns before
		// any message is sent.
		if (b == null) {
			throw new NullPointerException();
		} else if ((off < 0) || (len < 0) || (len > b.length - off)) {
			throw new IndexOutOfBoundsException();
		} else if (len == 0) {
			return 0;
		}
		
		// always read at most len bytes each time
		SLFileMessage req = this.createFileMessage(
			SLFileMessage.FileOperation.READ);
		req.setLength(len);
		
		SLFileMessage reply = this.raiseSLFileMessage(req);
		
		// End of file and empty replies return before processedSize is touched.
		if (reply.getLength() == -1) {
			return -1; // end of file
		} else if (reply.getLength() == 0) {
			return 0;
		}
		
		// otherwise, the length must be positive
		this.processedSize += reply.getLength();
		
		// The copy never exceeds len: a reply of 10 bytes for a request of 8 copies 8, although
		// processedSize has already added the reply's length of 10.
		len = Math.min((int) reply.getLength(), len);
		System.arraycopy(reply.getBytes(), 0, b, off, len);
		
		return len;
	}
	
	
	@Override
	public long skip(long n) throws IOException {
		SLFileMessage req = this.createFileMessage(
			SLFileMessage.FileOperation.SKIP);
		req.setLength(n);
		
		long toReturn = this.raiseSLFileMessage(req).getLength(); 
		
		// The reply's length is the count actually skipped, and adding it here shrinks the
		// remaining total in every later message.
		this.skipped += toReturn; // update length info
		return toReturn;
	}
	
	
	@Override
	public int available() throws IOException {
		SLFileMessage req = this.createFileMessage(
			SLFileMessage.FileOperation.AVAILABLE_FOR_READ);
		SLFileMessage reply = this.raiseSLFileMessage(req);

		// The server's long length is narrowed to int for the InputStream contract.
		return (int) reply.getLength();
	}
	
	
	protected boolean exists() throws IOException {
		this.raiser.open();
		
		SLFileMessage req = this.createFileMessage(
			SLFileMessage.FileOperation.EXISTS);
		SLFileMessage reply = this.raiseSLFileMessage(req);
		checkUnsupportedOperation(reply);
		
		// The reply encodes the boolean in its length field: 1 means the file exists, and any
		// other value means it does not.
		return reply.getLength() == 1; // true for exist, false for not exist
	}
	
	
	protected boolean isDirectory() throws IOException {
		this.raiser.open();
		
		SLFileMessage req = this.createFileMessage(
			SLFileMessage.FileOperation.IS_DIRECTORY);
		SLFileMessage reply = this.raiseSLFileMessage(req);
		checkUnsupportedOperation(reply);
		
		return reply.getLength() == 1;
	}
	
	
	protected List<String> listDirectory() throws IOException {
		this.raiser.open();
		
		SLFileMessage req = this.createFileMessage(
			SLFileMessage.FileOperation.LIST_DIRECTORY);
		SLFileMessage reply = this.raiseSLFileMessage(req);
		checkUnsupportedOperation(reply);
		
		List<String> toReturn = reply.getFiles();
		
		if (toReturn == null) {
			// A null list in the reply is treated as an empty directory.
			toReturn = new ArrayList<String>(); // empty directory
		}
		
		return toReturn;
	}
	
	
	protected void createDirectory() throws IOException {
		this.createDirectory(null);
	}
	
	
		
	protected void createDirectory(FilePermissions permissions) 
		throws IOException {
		
		this.raiser.open();
		
		SLFileMessage req = this.createFileMessage(
			SLFileMessage.FileOperation.CREATE_DIRECTORY);
		req.setPermissions(permissions);
		
		SLFileMessage reply = this.raiseSLFileMessage(req);
		checkUnsupportedOperation(reply);
	}
	
	
	
	protected void delete(boolean isRecursive) throws IOException {
		this.raiser.open();
		
		SLFileMessage req = this.createFileMessage(
			SLFileMessage.FileOperation.REMOVE);
		req.setRecursive(isRecursive);
		
		// Unlike the other metadata calls, the reply is not inspected here.
		this.raiseSLFileMessage(req);
	}
	
	
	protected DSLCompletion complete() throws IOException {
		this.raiser.open();
		
		SLFileMessage req = this.createFileMessage(
			SLFileMessage.FileOperation.COMPLETE);
		SLFileMessage reply = this.raiseSLFileMessage(req);
		checkUnsupportedOperation(reply);
		
		return reply.getDSLCompletion();
	}
	
	
	private void checkUnsupportedOperation(SLFileMessage reply) {
		// check whether the current operation is supported 
		if (reply.isNotSupported()) {
			throw new UnsupportedOperationException(reply.toString());
		}
	}
	
	
	protected SLFileMessage raiseSLFileMessage(SLFileMessage message) 
		throws IOException 
	{
		return this.raiser.raise(message, this.readTimeout);
	}
	
	
	protected SLFileMessage createFileMessage(
		SLFileMessage.FileOperation operation) 
	{
		SLFileMessage message = new SLFileMessage();
		message.setOperation(operation);
		message.setFilename(this.filename);
		message.setLengthProcessed(this.processedSize);
		// Before open() this is -1 minus skipped, since fileLength is still -1.
		message.setLengthTotal(this.fileLength - this.skipped);
		
		message.setVerbose(verbose);
		
		// Once setError() has run, every later message carries the error flag; nothing clears it.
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
