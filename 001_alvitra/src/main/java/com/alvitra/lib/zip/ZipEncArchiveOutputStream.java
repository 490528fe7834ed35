package com.alvitra.lib.zip;

import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Zip output stream subclass used inside our own ArchiveOutputStream
 * for adding encryption functionality via zip4j
 * 
 */
public class ZipEncArchiveOutputStream extends ZipOutputStream implements ArchiveOutputStream
{
	private String password; //encryption password
	
	/**
	 * Constructor requiring an output stream and the zip4j constructor
	 * 
	 * @param out
	 * @param password
	 */
	public ZipEncArchiveOutputStream(OutputStream out, String password) {
		super(out);
		this.password = password;
	}

	/**
	 * Abstract method implementation for putting a new archive entry into the
	 * zip
	 */
	public void putArchiveEntry(ArchiveEntry entry) throws IOException {
		// A fresh parameter set is built for each entry, so no settings carry over from the entry
		// before.
		ZipParameters parameters = new ZipParameters();
		// Works only with entries from createArchiveEntry below; any other ArchiveEntry throws
		// ClassCastException.
		File entryFile = ((ZipEncArchiveEntry) entry).getEntryFile();
		
		//Data for setting zip4j encryption parameters
		parameters.setEncryptFiles(true);
		// Encryption method 0 is passed as a bare number, so check its meaning in zip4j before
		// changing it.
		parameters.setEncryptionMethod(0);
		parameters.setPassword(this.password);
		//Extract path without file
		String rootPath = new File(((ZipEncArchiveEntry) entry).getEntryName()).getParent();
		// The parent directory of the entry name, for example "dir/sub" for "dir/sub/file.txt". It
		// is null when the name has no directory part.
		parameters.setRootFolderInZip(rootPath);
		
		//Attempt to put the next entry to the stream
		try {
			// Any failure, runtime ones included, is wrapped in IOException so that callers deal
			// with one exception type.
			this.putNextEntry(entryFile, parameters);
		} catch (Exception ex) {
			throw new IOException(ex);
		}
	}

	/**
	 * Abstract method implementation for closing the current archive entry
	 * in the zip
	 */
	public void closeArchiveEntry() throws IOException {
		// ZipException is wrapped so that the method keeps the IOException contract of the
		// interface.
		try {
			this.closeEntry();
		} catch (ZipException ex) {
			throw new IOException(ex);
		}
	}

	/**
	 * Abstract method implementation for creating a new ArchiveEntry and
	 * returning it
	 */
	public ArchiveEntry createArchiveEntry(File inputFile, String entryName)
			throws IOException {
		// Returns the subclass that records the file and name which putArchiveEntry reads back.
		return new ZipEncArchiveEntry(inputFile, entryName);
	}
	
	@Override
	public void close() throws IOException {
		// finish() runs before super.close() so that the archive is completed before the stream is
		// released. If finish throws, super.close() is skipped.
		try {
			this.finish();
			super.close();
		} catch (ZipException ex) {
			throw new IOException(ex);
		}
	}
}
