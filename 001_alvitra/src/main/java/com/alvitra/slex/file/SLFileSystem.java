/*
 * Maps the generic file system API onto SL file messages. Most path operations build a fresh
 * SLFileUtils around the shared raiser and delegate to it, using the caller's buffer size for
 * stream operations and the configured transferBufferSize for the rest. Returned streams are
 * already opened by create, openForAppend or open, so each message has reached the server before
 * the caller gets them. Temp files, random access and truncate always throw IOException, and
 * close() closes the shared raiser.
 */
package com.alvitra.slex.file;

import com.alvitra.ds.persist.RandomAccessInputStream;
import com.alvitra.lib.fs.client.AbstractFileSystem;
import com.alvitra.lib.fs.client.FileInfo;
import com.alvitra.lib.fs.client.FilePermissions;
import com.alvitra.lib.utils.FileIOUtils;
import com.alvitra.lib.utils.UtilitiesException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.List;

/**
 * Implementation of {@link com.alvitra.lib.fs.client.FileSystem} that uses SL file messages to access
 * the SLCluster file system.
 *
 */
public class SLFileSystem extends AbstractFileSystem {

    /**
     * One raiser is shared by every SLFileUtils created here; close() closes it for all of them.
     */
    private final SLFileMessageRaiser raiser;
    private final int transferBufferSize;
    private final SLFileUtils slFileUtils;

    /**
     * SLFileSystem constructor
     *
     * @param raiser             The message raiser.
     * @param transferBufferSize Configurable Buffer size for partitioning of files.
     */
    SLFileSystem(final SLFileMessageRaiser raiser, final int transferBufferSize) {
        this.raiser = raiser;
        this.transferBufferSize = transferBufferSize;
        this.slFileUtils = new SLFileUtils(raiser, null, transferBufferSize);
    }

    /**
     * @return The transfer buffer size set for this session
     */
    @Override
    public int getDefaultBufferSize() {
        // This is the transfer size given at construction, not the per-call bufferSize that the
        // stream methods receive.
        return transferBufferSize;
    }

    /**
     * Nothing is set up here; the streams open the raiser in their own open calls.
     */
    @Override
    public void open() throws IOException {
    }

    @Override
    public void close() throws IOException {
        // The null check lets close() run for a system built without a raiser.
        if (raiser != null) {
            raiser.close();
        }
    }

    @Override
    public URI getPathURI(final String path) throws IOException {
        // Resolved with java.io.File on the local machine, not through the raiser, so it
        // canonicalizes against the local directory layout.
        return new File(path).getCanonicalFile().toURI();
    }

    @Override
    public FileInfo getInfo(final String path) throws IOException {
        return new SLFileUtils(raiser, path, transferBufferSize).getFileInfo(path);
    }

    @Override
    public List<FileInfo> list(final String path, final boolean isRecursive) throws IOException {
        return new SLFileUtils(raiser, path, transferBufferSize).list(path, isRecursive);
    }

    @Override
    public void mkdir(final String path, final FilePermissions permissions) throws IOException {
        new SLFileUtils(raiser, path, transferBufferSize).createDirectory(path, permissions);
    }

    @Override
    public String createTempFile(String dir, String prefix, String suffix) throws IOException {
        throw new IOException("createTempFile is not supported for SL file system");
    }

    @Override
    public void createNewFile(final String path, final FilePermissions permissions) throws IOException {
        new SLFileUtils(raiser, path, transferBufferSize).createNewFile(permissions);
    }


    @Override
    public OutputStream create(final String path, final boolean overwrite, final FilePermissions permissions,
                               final int bufferSize)
            throws IOException {
        // The returned stream has already sent CREATE with the overwrite flag and permissions, so
        // a creation failure surfaces here rather than on the first write.
        return new SLFileUtils(raiser, path, bufferSize).createSLFileOutputStream(path).create(overwrite, permissions);
    }

    @Override
    public OutputStream append(final String path, final int bufferSize) throws IOException {
        // OPEN_FOR_APPEND is sent before the stream is returned.
        return new SLFileUtils(raiser, path, bufferSize).createSLFileOutputStream(path).openForAppend();
    }

    @Override
    public OutputStream openForWrite(final String path, final int bufferSize) throws IOException {
        // OPEN_FOR_WRITE is sent before the stream is returned.
        return new SLFileUtils(raiser, path, bufferSize).createSLFileOutputStream(path).open();
    }

    @Override
    public void writeFileFromInputStream(final String path, final InputStream inputStream, final int bufferSize)
            throws IOException {
        // Resources close in reverse order: the buffered stream flushes and closes the SL stream,
        // and the later direct close returns early because the stream is already marked closed;
        // the input stream is left open for the caller.
        try (final OutputStream outputStream = new SLFileUtils(raiser, path, bufferSize).createSLFileOutputStream(path)
                .open();
                final BufferedOutputStream bufferedOutputStream =
                        new BufferedOutputStream(outputStream)) {
            FileIOUtils.copyLarge(inputStream, bufferedOutputStream);
        } catch (UtilitiesException e) {
            // Copy failures from the utility are rethrown as IOException to match the interface.
            throw new IOException(e);
        }
    }

    @Override
    public InputStream open(final String path, final int bufferSize) throws IOException {
        // The stream has already sent OPEN_FOR_READ and knows the file length when returned.
        return new SLFileUtils(raiser, path, bufferSize).createSLFileInputStream(path).open();
    }

    @Override
    public RandomAccessInputStream openForRandomRead(final String path, final int bufferSize) throws IOException {
        throw new IOException("Random access is not supported for SLFileSystem.");
    }

    @Override
    public boolean delete(final String path, final boolean recursive) throws IOException {
        new SLFileUtils(raiser, path, transferBufferSize).delete(path, recursive);
        // Returns true whenever the delete call does not throw.
        return true;
    }

    @Override
    public boolean exists(final String path) throws IOException {
        return new SLFileUtils(raiser, path, transferBufferSize).exists(path);
    }

    @Override
    public boolean isFile(final String path) throws IOException {
        // Each call costs a full info round trip through the raiser, as does isDirectory.
        final FileInfo info = getInfo(path);
        return info.isFile();
    }

    @Override
    public boolean isDirectory(final String path) throws IOException {
        final FileInfo info = getInfo(path);
        return info.isDirectory();
    }

    @Override
    public void copy(final String src, final String dst) throws IOException {
        new SLFileUtils(raiser, src, transferBufferSize).copy(src, dst);
    }

    @Override
    public void rename(final String src, final String dst) throws IOException {
        new SLFileUtils(raiser, src, transferBufferSize).rename(src, dst);
    }

    @Override
    public void move(final String src, final String dst) throws IOException {
        new SLFileUtils(raiser, src, transferBufferSize).move(src, dst);
    }

    @Override
    public void setOwner(final String path, final String username, final String groupname) throws IOException {
        new SLFileUtils(raiser, path, transferBufferSize).setOwner(username, groupname);
    }

    @Override
    public void setPermissions(final String path, final FilePermissions permissions) throws IOException {
        new SLFileUtils(raiser, path, transferBufferSize).setPermissions(permissions);
    }

    @Override
    public boolean isLocal() {
        // Always false, even when the raiser is not remote.
        return false;
    }

    @Override
    public long truncate(final String path, final long len) throws IOException {
        throw new IOException("truncate is not supported for SL file system");
    }
}
