/*
 * Passes each call straight to the wrapped file; the length setters log failures and return false,
 * while synch rethrows them unchecked.
 */
package com.alvitra.lib.file;

import com.alvitra.Trace;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;

/**
 * RandomAccessInterface over a plain java.io.RandomAccessFile.
 */
public class SimpleRandomAccessFile implements RandomAccessInterface {

	private final RandomAccessFile file;
	private final boolean readOnly;

	/**
	 * Opens the file for reading, or for reading and writing, creating it if it does not exist.
	 */
	public SimpleRandomAccessFile(String fileName, boolean readOnly) throws IOException {
		// In mode "r" any write or length change throws IOException.
		this.file = new RandomAccessFile(fileName, readOnly ? "r" : "rw");
		this.readOnly = readOnly;
	}

	@Override
	public long length() throws IOException {
		return file.length();
	}

	@Override
	public void seek(long index) throws IOException {
		file.seek(index);
	}

	@Override
	public long getFilePointer() throws IOException {
		return file.getFilePointer();
	}

	@Override
	public int read() throws IOException {
		return file.read();
	}

	@Override
	public void read(byte[] buf, int offset, int len) throws IOException {
		// readFully throws EOFException if the file ends before len bytes, whereas read() returns
		// -1 at the end.
		file.readFully(buf, offset, len);
	}

	@Override
	public void write(byte[] buf, int offset, int len) throws IOException {
		file.write(buf, offset, len);
	}

	@Override
	public int readInt() throws IOException {
		// Reads four bytes big-endian, the layout writeInt writes.
		return file.readInt();
	}

	@Override
	public void writeInt(int value) throws IOException {
		file.writeInt(value);
	}

	@Override
	public long readLong() throws IOException {
		return file.readLong();
	}

	@Override
	public void writeLong(long value) throws IOException {
		file.writeLong(value);
	}

	@Override
	public void close() throws IOException {
		file.close();
	}

	@Override
	public boolean isReadOnly() {
		return readOnly;
	}

	/**
	 * Forces the written content to the storage device.
	 */
	@Override
	public void synch() {
		try {
			// The interface method declares no IOException, so a failed sync is rethrown as
			// UncheckedIOException.
			file.getFD().sync();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public boolean ensureLength(long len) {
		try {
			// Only grows the file: with length 100, ensureLength(50) keeps 100 bytes, while
			// setLength(50) cuts it to 50.
			if (file.length() < len) {
				file.setLength(len);
			}
			return true;
		} catch (IOException e) {
			// The failure is logged and reported as false rather than thrown, so callers must
			// check the result.
			Trace.logException(this, e, false);
			return false;
		}
	}

	@Override
	public boolean setLength(long len) {
		try {
			file.setLength(len);
			return true;
		} catch (IOException e) {
			Trace.logException(this, e, false);
			return false;
		}
	}
}
