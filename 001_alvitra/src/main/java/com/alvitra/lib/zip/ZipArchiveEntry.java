package com.alvitra.lib.zip;

import java.io.File;
import java.util.zip.ZipEntry;

/**
 * Zip entry that can be used through the shared ArchiveEntry interface.
 */
public class ZipArchiveEntry extends ZipEntry implements ArchiveEntry
{
	public ZipArchiveEntry(String name) {
		super(name);
	}

	/**
	 * Entry for a file or directory to be added to a zip. A directory
	 * entry name gets a trailing '/', which is how zip marks directories,
	 * and the entry takes the file's modification time when the file exists.
	 */
	public ZipArchiveEntry(File inputFile, String entryName) {
		super(inputFile.isDirectory() && !entryName.endsWith("/") ? entryName + "/" : entryName);
		if (inputFile.exists()) {
			setTime(inputFile.lastModified());
		}
	}
}
