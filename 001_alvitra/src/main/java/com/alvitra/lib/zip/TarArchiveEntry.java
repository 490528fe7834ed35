package com.alvitra.lib.zip;

/**
 * Tar entry of the tar archive streams, read or written by the tar
 * implementation of commons-compress.
 */
class TarArchiveEntry implements ArchiveEntry
{
	private final org.apache.commons.compress.archivers.tar.TarArchiveEntry entry;

	TarArchiveEntry(org.apache.commons.compress.archivers.tar.TarArchiveEntry entry) {
		this.entry = entry;
	}

	public String getName() {
		return entry.getName();
	}

	public boolean isDirectory() {
		return entry.isDirectory();
	}

	public long getSize() {
		return entry.getSize();
	}

	org.apache.commons.compress.archivers.tar.TarArchiveEntry getTarEntry() {
		return entry;
	}
}
