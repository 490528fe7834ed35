package com.alvitra.lib.file;

import java.io.IOException;

/**
 * This class defines an abstraction interface for access to binary and text file contents.
 */
public interface RandomAccessInterface {

	/**
	 * Total length for the file.
	 * @return returns file total length in bytes.
	 */
	long length() throws IOException;

	/**
	 * Set a file pointer in the specified position.
	 * @param index - zero based position within a file.
	 */
	void seek(long index) throws IOException;

	/**
	 * Returns the current position within a file.
	 * @return - offset within a file.
	 */
	long getFilePointer() throws IOException;

	/**
	 * Reads a single byte.
	 * @return single byte
	 */
	int read() throws IOException;

	/**
	 * Reads <code>len</code> of bytes from the file starting for <code>offset</code> into <code>buf</code>.
	 * This method is blocking and forces file pointer to move forward.
	 * @param buf - buffer to which data will be copied.
	 * @param offset - zero based offset for the destination buffer.
	 * @param len - number of bytes to read.
	 */
	void read(byte[] buf, int offset, int len) throws IOException;

	/**
	 * Write <code>len</code> of bytes from <code>buf</code> starting from <code>offset</code> in a file.
	 * This method is blocking and forces file pointer to move forward.
	 * If <code>readonly</code> interface is used, an error will be thrown.
	 * @param buf - byte buffer to write
	 * @param offset - zero based offset for byte buffer
	 * @param len - number of bytes to write.
	 */
	void write(byte[] buf, int offset, int len) throws IOException;

	/**
	 * Reads one <code>int</code> from a file.
	 * @return integer value from a file or throws an exception if EOF.
	 */
	int readInt() throws IOException;

	/**
	 * Writes a single <code>int</code> to a file.
	 * @param value - integer to write.
	 */
	void writeInt(int value) throws IOException;

	/**
	 * Read a <code>long</code> from a file.
	 * @return long value from a file or throws an exception if EOF.
	 */
	long readLong() throws IOException;

	/**
	 * Write a <code>long</code> to a file.
	 * @param value - long to write.
	 */
	void writeLong(long value) throws IOException;

	/**
	 * Flush underlying buffers and close file.
	 */
	void close() throws IOException;

	/**
	 * Returns <code>true</code> if file was open in readonly mode.
	 * @return <code>true</code> if file was open in readonly model.
	 */
	boolean isReadOnly();


	/**
	 * Carries no contract comment, so only its signature is defined here.
	 */
	void synch();

	/**
	 * Set file length to a specified size if current size is less than specified one.
	 * @param len - new file length.
	 * @return <code>true</code> if file length has not been changed.
	 */
	boolean ensureLength(long len);

	/**
	 * Set file length to a specified size.
	 * @param len - new file length.
	 * @return <code>true</code> if file length has been changed.
	 */
	boolean setLength(long len);

}
