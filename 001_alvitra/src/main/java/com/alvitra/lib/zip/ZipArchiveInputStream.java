/*
 * Reads zip archives through the ArchiveInputStream interface, handing back each entry as an
 * ArchiveEntry.
 */
package com.alvitra.lib.zip;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipArchiveInputStream extends ZipInputStream implements ArchiveInputStream
{
	public ZipArchiveInputStream(InputStream in) {
		super(in);
	}

	public ArchiveEntry getNextArchiveEntry() throws IOException {
		return (ArchiveEntry) super.getNextEntry();
	}

	/**
	 * ZipInputStream builds every entry here, which keeps the cast in getNextArchiveEntry valid.
	 */
	protected ZipEntry createZipEntry(String name) {
		return new ZipArchiveEntry(name);
	}
}
