package com.alvitra.lib.zip;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * Tar output stream for use by the unified archive output stream
 * interface in our archiver class.
 * 
 * A tar entry header holds the size of the entry, which is not known
 * when the entry is put: the content written may come from anywhere,
 * not only from the entry's file. So the content of each entry is kept
 * in a temporary file and written, with its header, when the entry is
 * closed.
 */
public class TarArchiveOutputStream implements ArchiveOutputStream
{
	private final org.apache.commons.compress.archivers.tar.TarArchiveOutputStream tar;

	private TarArchiveEntry entry;
	private File content;
	private OutputStream contentOutput;

	/**
	 * Closing this stream closes the given stream as well.
	 */
	public TarArchiveOutputStream(OutputStream out) {
		tar = new org.apache.commons.compress.archivers.tar.TarArchiveOutputStream(out);
		// Entry paths of an FRM file may be longer than 100 characters and
		// entries may be larger than 8 GB, which plain tar headers cannot hold.
		tar.setLongFileMode(org.apache.commons.compress.archivers.tar.TarArchiveOutputStream.LONGFILE_POSIX);
		tar.setBigNumberMode(org.apache.commons.compress.archivers.tar.TarArchiveOutputStream.BIGNUMBER_POSIX);
	}

	/**
	 * Entries for this stream must come from createArchiveEntry.
	 */
	public void putArchiveEntry(ArchiveEntry entry) throws IOException {
		this.entry = (TarArchiveEntry) entry;
		content = File.createTempFile("tar", ".entry");
		contentOutput = new BufferedOutputStream(new FileOutputStream(content));
	}

	public void closeArchiveEntry() throws IOException {
		try {
			contentOutput.close();
			org.apache.commons.compress.archivers.tar.TarArchiveEntry tarEntry = entry.getTarEntry();
			tarEntry.setSize(content.length());
			tar.putArchiveEntry(tarEntry);
			Files.copy(content.toPath(), tar);
			tar.closeArchiveEntry();
		} finally {
			content.delete();
			entry = null;
		}
	}

	/**
	 * The entry takes its name, type and modification time from the file;
	 * its size is the number of bytes written to it.
	 */
	public ArchiveEntry createArchiveEntry(File file, String entryName) throws IOException {
		return new TarArchiveEntry(new org.apache.commons.compress.archivers.tar.TarArchiveEntry(file, entryName));
	}

	public void write(byte[] bytes) throws IOException {
		contentOutput.write(bytes);
	}

	public void write(byte[] bytes, int offset, int length) throws IOException {
		contentOutput.write(bytes, offset, length);
	}

	/**
	 * Writes the end of the archive and closes the underlying stream.
	 */
	public void close() throws IOException {
		tar.close();
	}
}
