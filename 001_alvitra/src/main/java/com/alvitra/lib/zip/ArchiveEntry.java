package com.alvitra.lib.zip;

/**
 * Interface that an entry of our archive streams implements, whatever
 * the archive format
 * 
 */
public interface ArchiveEntry {

	/**
	 * Name of the entry, with '/' as separator
	 */
	public String getName();

	public boolean isDirectory();

	/**
	 * Uncompressed size of the entry, or -1 if it is not known
	 */
	public long getSize();
}
