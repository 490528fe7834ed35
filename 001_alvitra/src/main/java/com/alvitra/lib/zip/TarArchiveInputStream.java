package com.alvitra.lib.zip;

import java.io.IOException;
import java.io.InputStream;

/**
 * Tar input stream that hands out its entries through the shared
 * ArchiveInputStream interface.
 */
public class TarArchiveInputStream implements ArchiveInputStream
{
	private final org.apache.commons.compress.archivers.tar.TarArchiveInputStream tar;

	/**
	 * Closing this stream closes the given stream as well.
	 */
	public TarArchiveInputStream(InputStream in) {
		tar = new org.apache.commons.compress.archivers.tar.TarArchiveInputStream(in);
	}

	public ArchiveEntry getNextArchiveEntry() throws IOException {
		org.apache.commons.compress.archivers.tar.TarArchiveEntry entry = tar.getNextEntry();
		return entry != null ? new TarArchiveEntry(entry) : null;
	}

	public int read(byte[] bytes) throws IOException {
		return tar.read(bytes);
	}

	public void close() throws IOException {
		tar.close();
	}
}
