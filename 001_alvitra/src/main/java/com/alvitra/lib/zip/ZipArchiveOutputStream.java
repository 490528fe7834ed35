package com.alvitra.lib.zip;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Subclass of ZipOutputStream specifically for use by a unified
 * archive output stream interface in our archiver class
 * 
 */
public class ZipArchiveOutputStream extends ZipOutputStream implements ArchiveOutputStream
{
	/**
	 * Constructor for use in constructing an actual ZipArchiveOutputStream
	 * object
	 * 
	 * @param out
	 */
	public ZipArchiveOutputStream(OutputStream out) {
		// Passes the stream through unwrapped; buffering is left to the caller.
		super(out);
	}
	
	/**
	 * Method overload without stream constructor. Buffered file as stream
	 * 
	 * @param dest
	 */
	public ZipArchiveOutputStream(File dest) throws IOException {
		// Wraps the file in a buffer because the zip writer makes many small writes. Closing this
		// stream closes the file as well.
		super(new BufferedOutputStream(new FileOutputStream(dest)));
	}

	/**
	 * Abstract method implementation for putting a new archive entry into the
	 * zip
	 */
	public void putArchiveEntry(ArchiveEntry entry) throws IOException {
		// Throws ClassCastException unless the entry is a ZipEntry, such as one built by
		// createArchiveEntry below.
		this.putNextEntry((ZipEntry) entry);
	}

	/**
	 * Abstract method implementation for closing the current archive entry
	 * in the zip
	 */
	public void closeArchiveEntry() throws IOException {
		// Must be called before the next putArchiveEntry so that this entry's data and sizes are
		// finished.
		this.closeEntry();
	}

	/**
	 * Abstract method implementation for creating a new ArchiveEntry and
	 * returning it
	 */
	public ArchiveEntry createArchiveEntry(File inputFile, String entryName) throws IOException {
		// Entries for this stream should come from here, so that putArchiveEntry can cast them to
		// ZipEntry.
		return new ZipArchiveEntry(inputFile, entryName);
	}
}
