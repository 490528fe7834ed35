/*
 * Gives FileSystem implementations default behaviour. The shorter overloads of mkdir,
 * createNewFile, create, open, openForRandomRead, append and openForWrite fill in default
 * permissions or the default buffer size, then forward to a fuller overload that a subclass
 * supplies. The create chain adds overwrite false, then default file permissions, then
 * getDefaultBufferSize, and ends at the four-argument form. Replication, block size and separator
 * get fixed answers that suit a file system without block storage.
 */
package com.alvitra.lib.fs.client;

import com.alvitra.ds.persist.RandomAccessInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileSystems;

public abstract class AbstractFileSystem implements FileSystem {
    /**
     * This is 4 * 1024 * 1024 = 4194304 bytes. The field is static and not final, so assigning it
     * changes what every instance returns unless getDefaultBufferSize is overridden.
     */
    public static int DEFAULT_BUFFER_SIZE = 4 * 1024 * 1024;

    public int getDefaultBufferSize() {
        return DEFAULT_BUFFER_SIZE;
    }

    @Override
    public void mkdir(String path) throws IOException {
        mkdir(path, FilePermissions.getDirDefault());
    }

    @Override
    public void createNewFile(String path) throws IOException {
        createNewFile(path, FilePermissions.getFileDefault());
    }

    @Override
    public OutputStream create(String path) throws IOException {
        return create(path, false);
    }

    @Override
    public OutputStream create(String path, boolean overwrite) throws IOException {
        return create(path, overwrite, FilePermissions.getFileDefault());
    }

    @Override
    public OutputStream create(String path, boolean overwrite, FilePermissions permissions) throws IOException {
        return create(path, overwrite, permissions, getDefaultBufferSize());
    }

    /**
     * replication and blockSize are ignored by default.
     */
    @Override
    public OutputStream create(String path, boolean overwrite, FilePermissions permissions, int bufferSize, int replication, long blockSize) throws IOException {
        return create(path, overwrite, permissions, bufferSize);
    }

    @Override
    public InputStream open(String path) throws IOException {
        return open(path, getDefaultBufferSize());
    }

    @Override
    public RandomAccessInputStream openForRandomRead(String fileName) throws IOException {
        return openForRandomRead(fileName, getDefaultBufferSize());
    }

    @Override
    public OutputStream append(String fileName) throws IOException {
        return append(fileName, getDefaultBufferSize());
    }

    @Override
    public OutputStream openForWrite(String fileName) throws IOException {
        return openForWrite(fileName, getDefaultBufferSize());
    }

    @Override
    public int getDefaultReplication(String path) throws IOException {
        return 1;
    }

    @Override
    public long getDefaultBlockSize(String path) throws IOException {
        return 0;
    }

    @Override
    public String separator() {
        // Takes the separator of the JVM's default file system, so the result depends on the host,
        // for example "/" on Unix-like systems.
        return FileSystems.getDefault().getSeparator();
    }
}
