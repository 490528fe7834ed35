package com.alvitra.lib.zip;

import java.io.Closeable;
import java.io.IOException;

/**
 * Interface that an archive input stream implements with our
 * own custom methods
 * 
 */
public interface ArchiveInputStream extends Closeable {

	/**
	 * Moves to the next entry of the archive; read then returns the
	 * content of that entry
	 * 
	 * @return the next entry, or null when no entries remain
	 * @throws IOException
	 */
	public ArchiveEntry getNextArchiveEntry() throws IOException;

	/**
	 * Reads bytes of the current entry
	 * 
	 * @return number of bytes read, or -1 at the end of the entry
	 */
	public int read(byte[] bytes) throws IOException;
}
