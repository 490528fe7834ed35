package com.alvitra.lib.jar;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.Manifest;

/**
 * Read access to the entries of a jar, either a jar file or a jar held open by the Runtime Cache.
 */
public class JarFile implements Closeable {

    private final ZipFile zipFile;

    public JarFile(File file) throws IOException {
        zipFile = ZipFile.builder().setFile(file).get();
    }

    /**
     * Reads a jar through a file that stays open, and keeps its position, when this jar is closed
     * (see TFCacheJarStorage).
     */
    public JarFile(RandomAccessFile file) throws IOException {
        zipFile = ZipFile.builder().setSeekableByteChannel(new RandomAccessFileChannel(file)).get();
    }

    /**
     * Names of all entries, directories included, in the order of the central directory.
     */
    public List<String> listEntries() {
        List<String> names = new ArrayList<String>();
        Enumeration<ZipArchiveEntry> entries = zipFile.getEntries();
        while (entries.hasMoreElements()) {
            names.add(entries.nextElement().getName());
        }
        return names;
    }

    public boolean existsEntry(String name) {
        return zipFile.getEntry(name) != null;
    }

    /**
     * Returns null when the jar has no entry of that name.
     */
    public JarArchiveEntry getEntry(String name) {
        ZipArchiveEntry entry = zipFile.getEntry(name);
        return entry != null ? new JarArchiveEntry(entry) : null;
    }

    /**
     * Returns the content of the entry, or null when the jar has no entry of that name.
     */
    public byte[] getEntryBytes(String name) throws IOException {
        ZipArchiveEntry entry = zipFile.getEntry(name);
        if (entry == null) {
            return null;
        }
        try (InputStream input = zipFile.getInputStream(entry)) {
            return input.readAllBytes();
        }
    }

    public InputStream getInputStream(JarArchiveEntry entry) throws IOException {
        return zipFile.getInputStream(entry.getZipEntry());
    }

    /**
     * Returns null when the jar has no manifest.
     */
    public Manifest getManifest() throws IOException {
        ZipArchiveEntry entry = zipFile.getEntry(java.util.jar.JarFile.MANIFEST_NAME);
        if (entry == null) {
            return null;
        }
        try (InputStream input = zipFile.getInputStream(entry)) {
            return new Manifest(input);
        }
    }

    @Override
    public void close() throws IOException {
        zipFile.close();
    }
}
