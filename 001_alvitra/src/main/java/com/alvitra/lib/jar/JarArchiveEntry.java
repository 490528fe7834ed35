package com.alvitra.lib.jar;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;

/**
 * An entry of a {@link JarFile}.
 */
public class JarArchiveEntry {

    private final ZipArchiveEntry entry;

    JarArchiveEntry(ZipArchiveEntry entry) {
        this.entry = entry;
    }

    public String getName() {
        return entry.getName();
    }

    /**
     * Uncompressed size, or -1 when the archive does not tell it.
     */
    public long getSize() {
        return entry.getSize();
    }

    /**
     * The entry as read by the archive reader, which serves its content only for its own entries.
     */
    ZipArchiveEntry getZipEntry() {
        return entry;
    }
}
