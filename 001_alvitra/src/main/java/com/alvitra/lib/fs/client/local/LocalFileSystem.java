/*
 * Implements FileSystem over the local disk with java.io.File and java.nio.file. Most path-taking
 * methods first pass the path through normalize, which strips a leading "file:/" and collapses "."
 * and ".." parts. They then verify it with a check helper that throws IOException with a message
 * instead of returning false. Permissions are read and written as POSIX sets where the platform
 * supports them; otherwise only the owner's read, write and execute flags apply. list and delete
 * accept a trailing wildcard segment, which Wildcard parses.
 */
package com.alvitra.lib.fs.client.local;

import com.alvitra.ds.persist.RandomAccessInputStream;
import com.alvitra.lib.file.SimpleRandomAccessFile;
import com.alvitra.lib.fs.client.AbstractFileSystem;
import com.alvitra.lib.fs.client.FileInfo;
import com.alvitra.lib.fs.client.FilePermissions;
import com.alvitra.lib.utils.FileIOUtils;
import com.alvitra.lib.utils.UtilitiesException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;

/**
 * Local implementation of FileSystem
 *
 */
public class LocalFileSystem extends AbstractFileSystem {

    /**
     * Local access needs no session or resources, so open and close do nothing.
     */
    @Override
    public void open() throws IOException {}

    @Override
    public void close() throws IOException {}

    @Override
    public URI getPathURI(String path) throws IOException {
        // The canonical form resolves relative segments and symbolic links, so two spellings of
        // one file give the same URI; canonicalisation itself may throw IOException.
        return new File(path).getCanonicalFile().toURI();
    }

    @Override
    public FileInfo getInfo(String path) throws IOException {
        path = normalize(path);
        // A missing path raises IOException rather than yielding null.
        checkExists(path);

        File file = new File(path);

        FileInfo info = new FileInfo(file.getName(), file.getPath());
        info.setSize(file.length());
        info.setModificationTime(file.lastModified());
        info.setDirectory(file.isDirectory());

        info.setPermissions(getPermissions(file));

        info.setAbsolutePath(file.getAbsolutePath());

        // Owner and creation time are best effort: any failure, such as a store that cannot report
        // them, leaves those fields unset and still returns the rest.
        try {
            info.setOwner(Files.getOwner(file.toPath()).getName());
        }
        catch (Exception e) {}

        try {
            BasicFileAttributes view =
                    Files.getFileAttributeView(file.toPath(), BasicFileAttributeView.class)
                            .readAttributes();

            info.setCreationTime(view.creationTime().toMillis());
        }
        catch (Exception e) {}

        return info;
    }

    /**
     * Fills the same fields as the instance getInfo, for callers holding a File; the path is used
     * as given, without normalize.
     */
    public static FileInfo getInfo(File file) throws IOException{
        if  (!file.exists()) {
            throw new IOException("File or directory '"+ file.getPath()+"' doesn't exist.");
        }
        FileInfo info = new FileInfo(file.getName(), file.getPath());
        info.setSize(file.length());
        info.setModificationTime(file.lastModified());
        info.setDirectory(file.isDirectory());

        info.setPermissions(getPermissions(file));

        info.setAbsolutePath(file.getAbsolutePath());

        try {
            info.setOwner(Files.getOwner(file.toPath()).getName());
        }
        catch (Exception e) {}

        try {
            BasicFileAttributes view =
                    Files.getFileAttributeView(file.toPath(), BasicFileAttributeView.class)
                            .readAttributes();

            info.setCreationTime(view.creationTime().toMillis());
        } catch (Exception e) {
        }
        return info;
    }

    @Override
    public List<FileInfo> list(String path, boolean isRecursive) throws IOException {
        return list(path, isRecursive, new ArrayList<>());
    }

    private List<FileInfo> list(String path, boolean isRecursive, List<FileInfo> infos) throws IOException {
        Wildcard wildcard = null;
        if (Wildcard.isWildcard(path)) {
            // wildcard
            wildcard = Wildcard.extractWildcard(path);
            path = Wildcard.extractWildcardPath(path);
        }
        path = normalize(path);
        checkDirectoryExists(path);

        File file = new File(path);
        String[] names = null; // can be null in case of permission denied error
        try {
            names = file.list();
        }
        catch (Exception e) {
            throw new IOException(e);
        }

        // File.list returns null on an I/O error or denied access, and that case is reported as an
        // IOException.
        if (names == null) {
            throw new IOException("Errors occurred.");
        }

        for (String name: names) {
            // Info is fetched for every entry before filtering, because its directory flag decides
            // whether a non-matching entry is still descended into.
            FileInfo info0 = getInfo(path + File.separatorChar + name);
            if (wildcard != null && !wildcard.accept(name)) {
                // non-matching directories are not listed but still descended into
                if (!info0.isDirectory()) {
                    continue;
                }
            } else {
                infos.add(getInfo(path + File.separatorChar + name));
            }
            if (isRecursive && info0.isDirectory()) {
                String nextPath = new File(path, info0.getName()).getAbsolutePath();
                if (wildcard != null) {
                    nextPath = wildcard.format(nextPath);
                }
                list(nextPath, isRecursive, infos);
            }
        }

        return infos;
    }

    @Override
    public void mkdir(String path, FilePermissions permissions) throws IOException {
        path = normalize(path);
        // Any existing entry at the path fails. mkdirs also creates missing parents, but the
        // permissions below are applied only to the last directory.
        checkNotExists(path);

        File file = new File(path);
        if (!file.mkdirs()) {
            throw new IOException("Directory creation failed.");
        }

        setPermissions(file, permissions != null ? permissions : FilePermissions.getDirDefault());
    }

    @Override
    public String createTempFile(String dir, String prefix, String suffix) throws IOException {
        // Not normalized; the file is created on disk and its path returned, and this throws if
        // dir does not exist.
        return Files.createTempFile(Paths.get(dir), prefix, suffix).toString();
    }

    @Override
    public void createNewFile(String path, FilePermissions permissions) throws IOException {
        path = normalize(path);
        checkNotExists(path);

        File file = new File(path);
        if (!file.createNewFile()) {
            throw new IOException("File creation failed.");
        }

        setPermissions(file, permissions != null ? permissions : FilePermissions.getFileDefault());
    }

    @Override
    public OutputStream create(String path, boolean overwriteExists, FilePermissions permissions, int bufferSize) throws IOException {
        path = normalize(path);

        File file = new File(path);
        // Overwrite deletes only a regular file; a directory at the path survives, and the next
        // check then throws.
        if (overwriteExists) {
            if (file.exists() && file.isFile()) {
                delete(path, false);
            }
            if (file.exists()) {
                throw new IOException("Failed to overwrite existing file.");
            }
        }

        // Without overwrite any existing entry fails here, so create never empties an existing
        // file.
        checkNotExists(path);

        // createNewFile returns false if the file appeared after the check, and that case fails as
        // well.
        if (!file.createNewFile()) {
            throw new IOException("File creation failed.");
        }

        setPermissions(file, permissions != null ? permissions : FilePermissions.getFileDefault());

        return new FileOutputStream(file);
    }

    @Override
    public OutputStream append(String path, int bufferSize) throws IOException {
        path = normalize(path);
        // Only an existing regular file can be appended to; the stream starts writing at its end.
        checkFileExists(path);

        return new FileOutputStream(path, true);
    }

    @Override
    public boolean delete(String path, boolean recursive) throws IOException {
        Wildcard wildcard = null;
        if (Wildcard.isWildcard(path)) {
            // wildcard
            wildcard = Wildcard.extractWildcard(path);
            path = Wildcard.extractWildcardPath(path);
        }
        path = normalize(path);


        if (wildcard != null) {
            final Wildcard finalWildcard = wildcard;
            // Recursive wildcard deletion goes to FileIOUtils, with the pattern as the name
            // filter.
            if (recursive) {
                FileIOUtils.deleteFileDir(new File(path), null, true, name -> finalWildcard.accept(name));
            }
            else {
                File filePath = new File(path);
                // Non-recursive: only direct children whose names match are deleted. The result of
                // each delete is not checked, and the method reports true either way.
                if (filePath.isDirectory()) {
                    for (File file: filePath.listFiles()) {
                        if (wildcard.accept(file.getName())) {
                            file.delete();
                        }
                    }
                }
            }
            return true;
        }
        if (recursive) {
            FileIOUtils.deleteFileDir(new File(path));
        } else {
            FileIOUtils.deleteFile(path);
        }

        // Without a wildcard, success means the path is gone afterwards, so deleting an absent
        // path also yields true.
        return !new File(path).exists();
    }

    @Override
    public boolean exists(String path) throws IOException {
        path = normalize(path);
        return new File(path).exists();
    }

    @Override
    public boolean isFile(String path) throws IOException {
        path = normalize(path);
        // Unlike isDirectory, a missing path throws here instead of returning false.
        checkExists(path);

        return new File(path).isFile();
    }

    @Override
    public boolean isDirectory(String path) throws IOException {
        path = normalize(path);
        return new File(path).exists() && new File(path).isDirectory();
    }

    @Override
    public InputStream open(String path, int bufferSize) throws IOException {
        path = normalize(path);
        checkFileExists(path);

        return new FileInputStream(path);
    }

    @Override
    public OutputStream openForWrite(String path, int bufferSize) throws IOException {
        path = normalize(path);

        // No existence check: the file is created if absent and emptied if present.
        return new FileOutputStream(path);
    }

    @Override
    public void writeFileFromInputStream(String path, InputStream inputStream, int bufferSize) throws IOException {
        path = normalize(path);

        // The destination is overwritten. Both output streams are closed on exit, and the input
        // stream is left for the caller to close.
        try (OutputStream outputStream = new FileOutputStream(path);
             BufferedOutputStream bos = new BufferedOutputStream(outputStream)) {

            FileIOUtils.copyLarge(inputStream, bos);
        } catch (UtilitiesException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void copy(String srcPath, String dstPath) throws IOException {
        srcPath = normalize(srcPath);
        dstPath = normalize(dstPath);
        // Only regular files can be copied; a FileIOUtils error is rethrown with only its message.
        checkFileExists(srcPath);

        try {
            FileIOUtils.copy(new File(srcPath), new File(dstPath));
        } catch (UtilitiesException e) {
            throw new IOException(e.getMessage());
        }
    }

    @Override
    public void rename(String src, String dst) throws IOException {
        src = normalize(src);
        dst = normalize(dst);

        checkFileExists(src);

        // A false result from renameFile becomes an IOException, so a failed rename never passes
        // silently.
        if (!FileIOUtils.renameFile(src, dst)) {
            throw new IOException("Rename failed.");
        }
    }

    @Override
    public void move(String src, String dst) throws IOException {
        src = normalize(src);
        dst = normalize(dst);

        checkFileExists(src);
        try {
            FileIOUtils.move(new File(src), new File(dst));
        } catch (UtilitiesException e) {
            throw new IOException(e.getMessage());
        }
    }

    @Override
    public void setOwner(String path, String user, String group) throws IOException {
        // Not implemented for local file system
    }

    @Override
    public void setPermissions(String path, FilePermissions permissions) throws IOException {
        path = normalize(path);
        checkExists(path);

        // Here null permissions are rejected, while mkdir, createNewFile and create substitute
        // defaults.
        if (permissions == null) {
            throw new IOException("Permissions is null.");
        }
        setPermissions(new File(path), permissions);
    }

    protected void checkExists(String path) throws IOException {
        if (!new File(path).exists()) {
            throw new IOException("File or directory '"+ path+"' doesn't exist.");
        }
    }

    /**
     * Null passes through as null. "a/./b/../c" becomes "a/c". "" or "." normalizes to an empty
     * string, which is replaced by "./" so File gets a usable relative path.
     */
    private String normalize(String path) throws IOException {
        if (path == null) {
            return null;
        }
        if (path.startsWith("file:/")) {
            path = path.substring("file:/".length());
        }

        path = Paths.get(path).normalize().toString();
        if (path.length() == 0) {
            path = "./";
        }
        return path;
    }

    /**
     * Existence and regular-file status are checked separately so that each gets its own message.
     */
    protected void checkFileExists(String path) throws IOException {
        File file = new File(path);
        if (!file.exists()) {
            throw new IOException("File '"+path+"' doesn't exist.");
        }
        if (!file.isFile()) {
            throw new IOException("Path '"+path+"' is not file.");
        }
    }

    protected void checkNotExists(String path) throws IOException {
        File file = new File(path);
        if (new File(path).exists()) {
            throw new IOException((file.isFile() ? "File '" : "Directory ") + path +"' already exists.");
        }
    }

    protected void checkDirectoryExists(String path) throws IOException {
        File file = new File(path);
        if (!file.exists()) {
            throw new IOException("Directory '"+ path+"' doesn't exist.");
        }
        // A path that exists as a file gets the same "doesn't exist" message as a missing one.
        if (!file.isDirectory()) {
            throw new IOException("Directory '"+path+"' doesn't exist.");
        }
    }

    private static FilePermissions getPermissions(File file) throws IOException {

        try {
            return FilePermissions.fromPosixFilePermissions(Files.getPosixFilePermissions(file.toPath()));
        }
        catch (UnsupportedOperationException e) {
            return new FilePermissions(
                    FilePermissions.Permission.create(file.canRead(), file.canWrite(), file.canExecute()),
                    FilePermissions.Permission.NONE,
                    FilePermissions.Permission.NONE);
        }
    }

    private void setPermissions(File file, FilePermissions permissions) throws IOException {
        try {
            // Where POSIX is unsupported, only the owner part is applied through File setters
            // whose results are not checked; group and others are dropped.
            Files.setPosixFilePermissions(file.toPath(), permissions.toPosixFilePermissions());
        }
        catch (UnsupportedOperationException e) {

            file.setReadable(permissions.getUserPermission().canRead());
            file.setWritable(permissions.getUserPermission().canWrite());
            file.setExecutable(permissions.getUserPermission().canExecute());
        }
    }

    @Override
    public RandomAccessInputStream openForRandomRead(String fileName, int bufferSize) throws IOException {
        // Opens by the name as given, with no normalize and no existence check.
        return new RandomAccessInputStream(new SimpleRandomAccessFile(fileName, true));
    }

    @Override
    public boolean isLocal() {
        return true;
    }

    @Override
    public long truncate(String fileName, long size) throws IOException {

        // Append mode keeps the act of opening from emptying the file. FileChannel.truncate leaves
        // the file unchanged when size is not smaller, so the return value is the resulting size.
        try (FileChannel outChannel = new FileOutputStream(new File(fileName), true).getChannel()) {
            return outChannel.truncate(size).size();
        }
    }
}
