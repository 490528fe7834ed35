package com.alvitra.lib.zip;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

/**
 * Interface that an archive output stream implements with our
 * own custom methods
 * 
 */
public interface ArchiveOutputStream extends Closeable {
	
	/**
	 * Method used to register each file and its zip entry
	 * 
	 * @param entry
	 * @throws IOException
	 */
	public void putArchiveEntry(ArchiveEntry entry) throws IOException;
	
	/**
	 * Method used to signify the closing of an archive entry
	 * 
	 * @throws IOException
	 */
	public void closeArchiveEntry() throws IOException;
	
	/**
	 * Method used to create a new ArchiveEntry for which there
	 * is an implementation for each of the zip archivers
	 * 
	 * @param file
	 * @param entryName
	 * @return
	 */
	public ArchiveEntry createArchiveEntry(File file, String entryName) throws IOException;

	/**
	 * Method used to write bytes to archive entry
	 */
	public void write(byte[] bytes) throws IOException;
	
	/**
	 * Method used to write bytes with offset to archive entry 
	 */
	public void write(byte[] bytes, int offset, int length) throws IOException;
}
