package com.alvitra.lib.fs.client.repository;

import com.alvitra.ds.persist.RandomAccessInputStream;
import com.alvitra.lib.file.SimpleRandomAccessFile;
import com.alvitra.lib.fs.client.AbstractFileSystem;
import com.alvitra.lib.fs.client.FileInfo;
import com.alvitra.lib.fs.client.FilePermissions;
import com.alvitra.lib.fs.client.NodeTmpDirectory;
import com.alvitra.lib.fs.client.local.Wildcard;
import com.alvitra.lib.loader.net.tfcache.TFCacheURLHandler;
import com.alvitra.repository.RepositoryException;
import com.alvitra.repository.cli.RepositoryAccessor;
import com.alvitra.repository.cli.RepositoryAccessorException;
import com.alvitra.repository.filesystem.FSFile;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * FileSystem over the file repository of a node, reached through a repository accessor. Paths are
 * relative to the repository root, with '/' as separator. The repository stores whole files, so
 * a stream for writing collects the content in a node temporary file and stores it in the
 * repository when it is closed. Repository files have neither permissions nor a settable owner.
 */
public class RepositoryAccessorFileSystem extends AbstractFileSystem {

    private static final String SEPARATOR = "/";

    /**
     * Expiration of the files created here: they never expire.
     */
    private static final long NO_EXPIRATION = -1L;

    private static final SecureRandom random = new SecureRandom();

    private final RepositoryAccessor accessor;

    /**
     * The accessor belongs to the caller, which opens and closes it.
     */
    public RepositoryAccessorFileSystem(RepositoryAccessor accessor) {
        this.accessor = accessor;
    }

    @Override
    public void open() throws IOException {}

    @Override
    public void close() throws IOException {}

    @Override
    public URI getPathURI(String path) throws IOException {
        try {
            return new URI(TFCacheURLHandler.PROTOCOL_NAME, null, SEPARATOR + normalize(path), null);
        } catch (URISyntaxException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    @Override
    public FileInfo getInfo(String path) throws IOException {
        String repositoryPath = normalize(path);
        return toFileInfo(call(() -> accessor.getDetails(repositoryPath)));
    }

    @Override
    public List<FileInfo> list(String path, boolean isRecursive) throws IOException {
        Wildcard wildcard = null;
        if (Wildcard.isWildcard(path)) {
            wildcard = Wildcard.extractWildcard(path);
            path = Wildcard.extractWildcardPath(path);
        }
        return list(normalize(path), isRecursive, wildcard, new ArrayList<>());
    }

    /**
     * Depth-first, each directory before its content. Directories that the wildcard does not
     * accept are not listed but still descended into.
     */
    private List<FileInfo> list(String path, boolean isRecursive, Wildcard wildcard, List<FileInfo> infos) throws IOException {
        for (FSFile file : call(() -> accessor.getAllArtifactsDetails(path))) {
            FileInfo info = toFileInfo(file);
            if (wildcard == null || wildcard.accept(info.getName())) {
                infos.add(info);
            }
            if (isRecursive && info.isDirectory()) {
                list(info.getPath(), isRecursive, wildcard, infos);
            }
        }
        return infos;
    }

    /**
     * Creates the directory with any missing parents. Fails if the path exists.
     */
    @Override
    public void mkdir(String path, FilePermissions permissions) throws IOException {
        String repositoryPath = normalize(path);
        checkNotExists(repositoryPath);

        String parent = "";
        for (String name : repositoryPath.split(SEPARATOR)) {
            String directory = parent.length() == 0 ? name : parent + SEPARATOR + name;
            if (!exists(directory)) {
                call(() -> accessor.createDirectory(directory));
            }
            parent = directory;
        }
    }

    /**
     * Creates an empty file with a name not yet used in the directory, made of the prefix, a
     * random number and the suffix (".tmp" if null), and returns its path.
     */
    @Override
    public String createTempFile(String dir, String prefix, String suffix) throws IOException {
        String directory = normalize(dir);
        String path;
        do {
            String name = prefix + Long.toUnsignedString(random.nextLong()) + (suffix != null ? suffix : ".tmp");
            path = directory.length() == 0 ? name : directory + SEPARATOR + name;
        } while (exists(path));
        createNewFile(path, null);
        return path;
    }

    @Override
    public void createNewFile(String path, FilePermissions permissions) throws IOException {
        String repositoryPath = normalize(path);
        checkNotExists(repositoryPath);
        call(() -> {
            accessor.createFile(repositoryPath, new byte[0], NO_EXPIRATION);
            return null;
        });
    }

    /**
     * Creates an empty file, replacing an existing file if overwrite is set, and returns a stream
     * that stores its content on close.
     */
    @Override
    public OutputStream create(String path, boolean overwrite, FilePermissions permissions, int bufferSize) throws IOException {
        String repositoryPath = normalize(path);
        if (overwrite && exists(repositoryPath) && isFile(repositoryPath)) {
            delete(repositoryPath, false);
        }
        createNewFile(repositoryPath, permissions);
        return new RepositoryFileOutputStream(repositoryPath, false, bufferSize);
    }

    @Override
    public OutputStream append(String path, int bufferSize) throws IOException {
        String repositoryPath = normalize(path);
        checkFileExists(repositoryPath);
        return new RepositoryFileOutputStream(repositoryPath, true, bufferSize);
    }

    /**
     * A wildcard deletes the matching entries of its directory and always gives true. Otherwise
     * the result tells whether the path is gone; a path that does not exist gives false.
     */
    @Override
    public boolean delete(String path, boolean recursive) throws IOException {
        Wildcard wildcard = null;
        if (Wildcard.isWildcard(path)) {
            wildcard = Wildcard.extractWildcard(path);
            path = Wildcard.extractWildcardPath(path);
        }
        String repositoryPath = normalize(path);

        if (wildcard != null) {
            for (FSFile file : call(() -> accessor.getAllArtifactsDetails(repositoryPath))) {
                FileInfo info = toFileInfo(file);
                if (wildcard.accept(info.getName())) {
                    deleteArtifact(info.getPath(), info.isDirectory(), recursive);
                }
            }
            return true;
        }
        if (!exists(repositoryPath)) {
            return false;
        }
        deleteArtifact(repositoryPath, isDirectory(repositoryPath), recursive);
        return !exists(repositoryPath);
    }

    private void deleteArtifact(String repositoryPath, boolean directory, boolean recursive) throws IOException {
        call(() -> {
            if (directory) {
                accessor.deleteDirectory(repositoryPath, recursive);
            } else {
                accessor.deleteFile(repositoryPath);
            }
            return null;
        });
    }

    @Override
    public boolean exists(String path) throws IOException {
        String repositoryPath = normalize(path);
        return call(() -> accessor.existsFile(repositoryPath));
    }

    @Override
    public boolean isFile(String path) throws IOException {
        String repositoryPath = normalize(path);
        return call(() -> accessor.isFile(repositoryPath));
    }

    @Override
    public boolean isDirectory(String path) throws IOException {
        String repositoryPath = normalize(path);
        return exists(repositoryPath) && call(() -> accessor.isDirectory(repositoryPath));
    }

    @Override
    public InputStream open(String path, int bufferSize) throws IOException {
        String repositoryPath = normalize(path);
        checkFileExists(repositoryPath);
        return new ByteArrayInputStream(call(() -> accessor.getFileContentBytes(repositoryPath)));
    }

    /**
     * Reads a node temporary copy of the file, which is deleted when the stream is closed.
     */
    @Override
    public RandomAccessInputStream openForRandomRead(String path, int bufferSize) throws IOException {
        String repositoryPath = normalize(path);
        checkFileExists(repositoryPath);
        File copy = File.createTempFile("repository", ".tmp", NodeTmpDirectory.getNodeTmpDiretoryFile());
        try (OutputStream out = new FileOutputStream(copy)) {
            call(() -> {
                accessor.getFileContent(repositoryPath, out);
                return null;
            });
        } catch (IOException e) {
            copy.delete();
            throw e;
        }
        return new RandomAccessInputStream(new SimpleRandomAccessFile(copy.getPath(), true) {
            @Override
            public void close() throws IOException {
                try {
                    super.close();
                } finally {
                    copy.delete();
                }
            }
        });
    }

    /**
     * Creates the file or replaces its content; the stream stores the content on close.
     */
    @Override
    public OutputStream openForWrite(String path, int bufferSize) throws IOException {
        return new RepositoryFileOutputStream(normalize(path), false, bufferSize);
    }

    @Override
    public void writeFileFromInputStream(String path, InputStream inputStream, int bufferSize) throws IOException {
        // The input stream stays open; it belongs to the caller.
        try (OutputStream outputStream = openForWrite(path, bufferSize)) {
            inputStream.transferTo(outputStream);
        }
    }

    /**
     * Copies the file, replacing the content of an existing target.
     */
    @Override
    public void copy(String srcPath, String dstPath) throws IOException {
        String source = normalize(srcPath);
        String target = normalize(dstPath);
        checkFileExists(source);
        byte[] content = call(() -> accessor.getFileContentBytes(source));
        boolean targetExists = exists(target);
        call(() -> {
            if (targetExists) {
                accessor.updateFile(target, content);
            } else {
                accessor.createFile(target, content, NO_EXPIRATION);
            }
            return null;
        });
    }

    /**
     * Renames the file or directory to the target path, which must not exist.
     */
    @Override
    public void rename(String src, String dst) throws IOException {
        String source = normalize(src);
        String target = normalize(dst);
        call(() -> {
            accessor.renameArtifact(source, target);
            return null;
        });
    }

    /**
     * Moves the file or directory to the target path; a file at the target path is replaced.
     */
    @Override
    public void move(String src, String dst) throws IOException {
        String source = normalize(src);
        String target = normalize(dst);
        if (exists(target)) {
            call(() -> {
                accessor.deleteFile(target);
                return null;
            });
        }
        rename(source, target);
    }

    @Override
    public void setOwner(String path, String user, String group) throws IOException {
        // Repository files belong to the user of the accessor that stores them
        checkExists(normalize(path));
    }

    @Override
    public void setPermissions(String path, FilePermissions permissions) throws IOException {
        // Repository files have no permissions
        checkExists(normalize(path));
    }

    @Override
    public String separator() {
        return SEPARATOR;
    }

    @Override
    public boolean isLocal() {
        return false;
    }

    /**
     * Shortens the file to the given length; a length at or above its size leaves it unchanged.
     * Returns the resulting size.
     */
    @Override
    public long truncate(String path, long length) throws IOException {
        String repositoryPath = normalize(path);
        checkFileExists(repositoryPath);
        byte[] content = call(() -> accessor.getFileContentBytes(repositoryPath));
        if (length >= content.length) {
            return content.length;
        }
        call(() -> {
            accessor.updateFile(repositoryPath, Arrays.copyOf(content, (int) length));
            return null;
        });
        return length;
    }

    /**
     * Repository path of a path: separators turned into '/', "." and empty names dropped and ".."
     * resolved, without leading or trailing separator. The root is the empty path.
     */
    private static String normalize(String path) {
        if (path == null) {
            return "";
        }
        LinkedList<String> names = new LinkedList<>();
        for (String name : path.replace('\\', '/').split(SEPARATOR)) {
            if (name.equals("..")) {
                if (!names.isEmpty()) {
                    names.removeLast();
                }
            } else if (name.length() > 0 && !name.equals(".")) {
                names.add(name);
            }
        }
        return String.join(SEPARATOR, names);
    }

    private static FileInfo toFileInfo(FSFile file) {
        String path = normalize(file.getPath());
        FileInfo info = new FileInfo(path.substring(path.lastIndexOf('/') + 1), path);
        info.setAbsolutePath(SEPARATOR + path);
        info.setDirectory(file.isDirectory());
        info.setSize(file.getSize());
        info.setCreationTime(file.getCreationTimestamp());
        info.setModificationTime(file.getLastModified());
        info.setOwner(file.getOwnerId());
        info.setPermissions(file.isDirectory() ? FilePermissions.getDirDefault() : FilePermissions.getFileDefault());
        return info;
    }

    private void checkExists(String repositoryPath) throws IOException {
        if (!exists(repositoryPath)) {
            throw new IOException("File or directory '" + repositoryPath + "' doesn't exist.");
        }
    }

    private void checkNotExists(String repositoryPath) throws IOException {
        if (exists(repositoryPath)) {
            throw new IOException("File or directory '" + repositoryPath + "' already exists.");
        }
    }

    private void checkFileExists(String repositoryPath) throws IOException {
        checkExists(repositoryPath);
        if (!isFile(repositoryPath)) {
            throw new IOException("Path '" + repositoryPath + "' is not file.");
        }
    }

    /**
     * A call to the repository accessor.
     */
    private interface RepositoryCall<T> {
        T call() throws RepositoryAccessorException, RepositoryException;
    }

    /**
     * Runs the call, turning repository failures into IOException.
     */
    private static <T> T call(RepositoryCall<T> call) throws IOException {
        try {
            return call.call();
        } catch (RepositoryAccessorException | RepositoryException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Writes to a node temporary file and, on close, stores it as the content of the repository
     * file or appends it to that content.
     */
    private class RepositoryFileOutputStream extends FilterOutputStream {

        private final String repositoryPath;
        private final boolean append;
        private final File tempFile;
        private boolean closed;

        RepositoryFileOutputStream(String repositoryPath, boolean append, int bufferSize) throws IOException {
            this(repositoryPath, append, File.createTempFile("repository", ".tmp", NodeTmpDirectory.getNodeTmpDiretoryFile()), bufferSize);
        }

        private RepositoryFileOutputStream(String repositoryPath, boolean append, File tempFile, int bufferSize) throws IOException {
            super(new BufferedOutputStream(new FileOutputStream(tempFile), bufferSize));
            this.repositoryPath = repositoryPath;
            this.append = append;
            this.tempFile = tempFile;
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
        }

        @Override
        public void close() throws IOException {
            if (closed) {
                return;
            }
            closed = true;
            try {
                super.close();
                boolean fileExists = exists(repositoryPath);
                call(() -> {
                    if (append) {
                        accessor.appendFile(repositoryPath, tempFile);
                    } else if (fileExists) {
                        accessor.updateFile(repositoryPath, tempFile);
                    } else {
                        accessor.createFile(repositoryPath, tempFile, NO_EXPIRATION);
                    }
                    return null;
                });
            } finally {
                tempFile.delete();
            }
        }
    }
}
