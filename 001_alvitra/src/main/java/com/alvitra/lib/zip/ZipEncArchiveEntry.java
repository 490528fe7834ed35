package com.alvitra.lib.zip;

import java.io.File;

/**
 * Subclass of the ZipArchiveEntry class. Adds functionality to remember
 * the entry file and entry name that are set in the constructor. This
 * functionality is needed in the instantiation of a ZipEncArchiveOutputStream
 *
 */
public class ZipEncArchiveEntry extends ZipArchiveEntry 
{
	/**
	 * Kept here because the encrypting stream needs the source file and the entry path, and cannot
	 * read them back from the parent class.
	 */
	private File   entryFile;
	private String entryName;
	
	/**
	 * Both values are stored exactly as passed, so a null file or name stays null.
	 */
	public ZipEncArchiveEntry(File inputFile, String entryName) {
		super(inputFile, entryName);
		this.entryFile = inputFile;
		this.entryName = entryName;
	}
	
	public File getEntryFile() {
		return this.entryFile;
	}
	
	public String getEntryName() {
		return this.entryName;
	}
}
