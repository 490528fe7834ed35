/*
 * Forwards each FileSystem operation unchanged to one delegate given at construction, returning
 * its results and letting its IOExceptions propagate. No state of its own is kept. The order of
 * lifecycle calls, such as open before use and close after, belongs to the delegate, as does the
 * meaning of every argument. Each overload calls the delegate's overload with the same parameters,
 * so any difference between a delegate's overloads stays visible through the wrapper. A subclass
 * can override selected methods and inherit plain forwarding for the rest.
 */
package com.alvitra.lib.fs.client;

import com.alvitra.ds.persist.RandomAccessInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.List;

/**
 * Wrapper that delegates every call to another FileSystem implementation
 *
 */
public class FileSystemWrapper implements FileSystem {

    /**
     * Delegate that receives every call; it is set once in the constructor and never reassigned in
     * this class.
     */
    private FileSystem fileSystem;

    /**
     * Stores the delegate as given without any check, so a wrapper built with null throws
     * NullPointerException on its first forwarded call.
     */
    public FileSystemWrapper(FileSystem fileSystem) {
        this.fileSystem = fileSystem;
    }

    @Override
    public void open() throws IOException {
        // Lifecycle call of the delegate, separate from open(String), which returns a read stream
        // for one path.
        fileSystem.open();
    }

    @Override
    public void close() throws IOException {
        fileSystem.close();
    }

    @Override
    public URI getPathURI(String path) throws IOException {
        return fileSystem.getPathURI(path);
    }

    @Override
    public FileInfo getInfo(String path) throws IOException {
        return fileSystem.getInfo(path);
    }

    @Override
    public List<FileInfo> list(String path, boolean isRecursive) throws IOException {
        return fileSystem.list(path, isRecursive);
    }

    @Override
    public void mkdir(String path) throws IOException {
        fileSystem.mkdir(path);
    }

    @Override
    public void mkdir(String path, FilePermissions permissions) throws IOException {
        fileSystem.mkdir(path, permissions);
    }

    @Override
    public String createTempFile(String dir, String prefix, String suffix) throws IOException {
        return fileSystem.createTempFile(dir, prefix, suffix);
    }

    @Override
    public void createNewFile(String path) throws IOException {
        fileSystem.createNewFile(path);
    }

    @Override
    public void createNewFile(String path, FilePermissions permissions) throws IOException {
        fileSystem.createNewFile(path, permissions);
    }

    /**
     * Streams from the create, append and open methods are the delegate's own objects, passed back
     * without wrapping; the caller owns them and must close them.
     */
    @Override
    public OutputStream create(String path) throws IOException {
        return fileSystem.create(path);
    }

    @Override
    public OutputStream create(String path, boolean overwriteExists) throws IOException {
        return fileSystem.create(path, overwriteExists);
    }

    @Override
    public OutputStream create(String path, boolean overwriteExists, FilePermissions permissions) throws IOException {
        return fileSystem.create(path, overwriteExists, permissions);
    }

    @Override
    public OutputStream create(String path, boolean overwriteExists, FilePermissions permissions, int bufferSize) throws IOException {
        return fileSystem.create(path, overwriteExists, permissions, bufferSize);
    }

    @Override
    public OutputStream create(String path, boolean overwriteExists, FilePermissions permissions, int bufferSize, int replication, long blockSize) throws IOException {
        // All six arguments reach the delegate untouched; replication and block size matter only
        // if the delegate uses them.
        return fileSystem.create(path, overwriteExists, permissions, bufferSize, replication, blockSize);
    }

    @Override
    public OutputStream append(String path) throws IOException {
        return fileSystem.append(path);
    }

    @Override
    public OutputStream append(String path, int bufferSize) throws IOException {
        return fileSystem.append(path, bufferSize);
    }

    @Override
    public boolean delete(String path, boolean recursive) throws IOException {
        // The boolean is the delegate's own answer about whether the deletion took effect; nothing
        // is re-checked here.
        return fileSystem.delete(path, recursive);
    }

    @Override
    public boolean exists(String path) throws IOException {
        return fileSystem.exists(path);
    }

    @Override
    public boolean isFile(String path) throws IOException {
        return fileSystem.isFile(path);
    }

    @Override
    public boolean isDirectory(String path) throws IOException {
        return fileSystem.isDirectory(path);
    }

    @Override
    public InputStream open(String path) throws IOException {
        return fileSystem.open(path);
    }

    @Override
    public InputStream open(String path, int bufferSize) throws IOException {
        return fileSystem.open(path, bufferSize);
    }

    @Override
    public RandomAccessInputStream openForRandomRead(String path) throws IOException {
        return fileSystem.openForRandomRead(path);
    }

    @Override
    public RandomAccessInputStream openForRandomRead(String path, int bufferSize) throws IOException {
        return fileSystem.openForRandomRead(path, bufferSize);
    }

    @Override
    public OutputStream openForWrite(String path) throws IOException {
        return fileSystem.openForWrite(path);
    }

    @Override
    public OutputStream openForWrite(String path, int bufferSize) throws IOException {
        return fileSystem.openForWrite(path, bufferSize);
    }

    @Override
    public void writeFileFromInputStream(String path, InputStream is, int bufferSize) throws IOException {
        // The input stream is handed on as is; whether it is read to the end or closed depends on
        // the delegate.
        fileSystem.writeFileFromInputStream(path, is, bufferSize);
    }

    @Override
    public void copy(String srcPath, String dstPath) throws IOException {
        fileSystem.copy(srcPath, dstPath);
    }

    @Override
    public void rename(String src, String dst) throws IOException {
        fileSystem.rename(src, dst);
    }

    @Override
    public void move(String src, String dst) throws IOException {
        fileSystem.move(src, dst);
    }

    @Override
    public void setOwner(String path, String user, String group) throws IOException {
        fileSystem.setOwner(path, user, group);
    }

    @Override
    public void setPermissions(String path, FilePermissions permissions) throws IOException {
        fileSystem.setPermissions(path, permissions);
    }

    @Override
    public int getDefaultReplication(String path) throws IOException {
        return fileSystem.getDefaultReplication(path);
    }

    @Override
    public long getDefaultBlockSize(String path) throws IOException {
        return fileSystem.getDefaultBlockSize(path);
    }

    @Override
    public String separator() throws IOException{
        return fileSystem.separator();
    }

    @Override
    public long getSize(String fileName) throws IOException {
        return fileSystem.getSize(fileName);
    }

    @Override
    public boolean isLocal() {
        return fileSystem.isLocal();
    }

    @Override
    public long truncate(String fileName, long size) throws IOException {
        // Returns whatever the delegate reports for the truncated file, with no adjustment.
        return fileSystem.truncate(fileName, size);
    }
}
