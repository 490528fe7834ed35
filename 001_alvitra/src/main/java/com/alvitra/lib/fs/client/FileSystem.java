package com.alvitra.lib.fs.client;

import com.alvitra.ds.persist.RandomAccessInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.List;

public interface FileSystem extends AutoCloseable {
    /**
     * Opens file system for io operations. This call should be paired with close.
     *
     * @throws IOException in case of IO error.
     */
    void open() throws IOException;

    /**
     * Closes file system.
     *
     * @throws IOException in case of IO error.
     */
    void close() throws IOException;

    /**
     * Gets path uri for path. Every fs uniquely identifies path with a scheme defining corresponding fs
     * followed by ":" and path. For instance, if fs is a mounted fs under folder mount, file aaa.txt will be identified
     * by path: fs:/mount/aaa.txt
     *
     * @param path to be converted to path uri.
     *
     * @return path uri
     *
     * @throws IOException in case path does not exist.
     */
    URI getPathURI(String path) throws IOException;

    /**
     * Retrieves file info.
     *
     * @param path on the underlying file system. Relative to the fs root.
     *
     * @return file info or null if path does not exist.
     *
     * @throws IOException in case of IO error.
     */
    FileInfo getInfo(String path) throws IOException;

    /**
     * Lists files in a folder non recursively.
     *
     * @param path: folder to be opened, relative to the folder root for this file system client.
     *
     * @return list of file info descriptors.
     *
     * @throws IOException if folder does not exist, has invalid type or an I/O error occurs.
     */
    default List<FileInfo> list(String path) throws IOException {
        // Non-recursive by default.
        return list(path, false);
    }

    /**
     * Lists files in a folder with optionally recursive files traversal.
     *
     * @param path: folder to be opened, relative to the folder root for this file system client.
     * @param recursive: true for recursive listing, false for non recursive.
     *
     * @return list of file info descriptors.
     *
     * @throws IOException if folder does not exist, has invalid type or an I/O error occurs.
     */
    List<FileInfo> list(String path, boolean recursive) throws IOException;

    /**
     * Creates a new directory. If directory already exists, this operation does nothing.
     *
     * @param path: directory to be created relative to the folder root for this file tree client
     *
     * @throws IOException: exception occured.
     */
    void mkdir(String path) throws IOException;

    /**
     * Creates a new directory. If directory already exists, this operation does nothing.
     *
     * @param path: directory to be created relative to the folder root for this file tree client
     * @param permissions
     *
     * @throws IOException: exception occured.
     */
    void mkdir(String path, FilePermissions permissions) throws IOException;

    /**
     * Creates a new temp file.
     *
     * @param prefix: temp file prefix.
     * @param suffix: temp file suffix.
     * @param path: directory where the file is created.
     *
     * @return temp file.
     *
     * @throws IOException: error.
     */
    String createTempFile(String prefix, String suffix, String path) throws IOException;

    /**
     * Creates a new empty file in specified path only if it does not exists.
     *
     * @param path to the new file.
     *
     * @throws IOException
     */
    void createNewFile(String path) throws IOException;

    /**
     * Creates a new empty file in specified path only if it does not exists.
     *
     * @param path to the new file.
     *
     * @throws IOException
     */
    void createNewFile(String path, FilePermissions permissions) throws IOException;

    OutputStream create(String path) throws IOException;

    OutputStream create(String path, boolean overwrite) throws IOException;

    OutputStream create(String path, boolean overwrite, FilePermissions permissions) throws IOException;

    OutputStream create(String path, boolean overwrite, FilePermissions permissions, int bufferSize) throws IOException;

    /**
     * For systems that does not support block storage replication and size should be ignored.
     *
     * @param path to the file.
     * @param overwrite: if true and file exists, it will be overwritten.
     * @param permissions: permissions used for the created file.
     * @param bufferSize
     * @param replication
     * @param blockSize
     *
     * @return output stream.
     *
     * @throws IOException
     */
    OutputStream create(String path, boolean overwrite, FilePermissions permissions, int bufferSize, int replication,
                        long blockSize) throws IOException;

    /**
     * Opens an existing file for appending.
     *
     * @param path to the file.
     *
     * @return the appending output stream.
     *
     * @throws IOException
     */
    OutputStream append(String path) throws IOException;

    OutputStream append(String path, int bufferSize) throws IOException;

    /**
     * Deletes file. If file is a directory and recursive is false, the file will not be deleted if it is not empty.
     * If recursive it true, all directories subtree will be deleted.
     *
     * @param path to file or directory (relative to the file tree root) to be deleted.
     * @param recursive: if true, directory subtree will be deleted.
     *
     * @return true if path is deleted successfully. If path does not exists, it return false,
     */
    boolean delete(String path, boolean recursive) throws IOException;

    /**
     * Checks if a file exists.
     *
     * @param path: to be checked, relative to the folder root for this file tree client.
     *
     * @return true if path exists, false otherwise.
     *
     * @throws IOException
     */
    boolean exists(String path) throws IOException;

    /**
     * Checks if a file is a regular file.
     *
     * @param path: to be checked, relative to the folder root for this file tree client.
     *
     * @return true if path is a regular file.
     *
     * @throws IOException: path does not exist or IO error occured.
     */
    boolean isFile(String path) throws IOException;

    /**
     * Checks if a file is a directory.
     *
     * @param path: to be checked, relative to the folder root for this file tree client.
     *
     * @return true if path is a directory.
     *
     * @throws IOException: path does not exist or IO error occured.
     */
    boolean isDirectory(String path) throws IOException;

    /**
     * Opens a specified file for reading.
     *
     * @param path of the file to be opened, relative to the folder root for this file tree client. If the file
     *                       does not exist, a non-retryable exception will be thrown.
     *
     * @return InputStream allowing access to file data. Stream should be closed after use.
     *
     * @throws IOException
     */
    InputStream open(String path) throws IOException;

    InputStream open(String path, int bufferSize) throws IOException;

    RandomAccessInputStream openForRandomRead(String path) throws IOException;

    RandomAccessInputStream openForRandomRead(String path, int bufferSize) throws IOException;

    /**
     * Opens a specified file for writing. If the file exists, it is overwritten.
     */
    OutputStream openForWrite(String path) throws IOException;

    OutputStream openForWrite(String path, int bufferSize) throws IOException;

    /**
     * Writes file to file system from specified input stream.
     *
     * @param path to the target file.
     * @param inputStream source.
     * @param bufferSize to be used for IO operations.
     *
     * @throws IOException: exception occurred.
     */
    default void writeFileFromInputStream(String path, InputStream inputStream, int bufferSize) throws IOException {
        // Implementations that support streaming writes must override this. The default always
        // fails.
        throw new IOException("writeFileFromInputStream is not implemented");
    }

    /**
     * Copies file in destination.
     *
     * @param source: path of the file to be copied.
     * @param target: path to the copy of the source file.
     *
     * @throws IOException: an error ocured.
     */
    void copy(String source, String target) throws IOException;

    /**
     * Renames a specified path, either folder of file, to a new name.
     *
     *
     * @param source: path of the file or folder to be renamed.
     * @param target: new file or folder name.
     *
     * @throws IOException
     */
    void rename(String source, String target) throws IOException;

    /**
     * Moves the specified file or folder subtree to a new location. If a file exist with the same target name, it is overwritten.
     *
     * @param source: path of the folder or file to be moved.
     * @param target: folder to move source to.
     *
     * @throws IOException
     */
    void move(String source, String target) throws IOException;

    /**
     * Sets user and group of a file or folder.
     *
     * @param path: relative path of to the file or folder for which the user and group are changed.
     * @param user
     * @param group
     *
     * @throws IOException
     */
    void setOwner(String path, String user, String group) throws IOException;

    /**
     * Sets access permissions for a folder or file on the target file system.
     *
     * @param path: relative path (to the underlying file system root) to the file or folder whose permissions are changed.
     * @param permissions: access permissions.
     *
     * @throws IOException: the operation fails.
     */
    void setPermissions(String path, FilePermissions permissions) throws IOException;

    /**
     * For systems that do not support file replication, return 1.
     *
     * @param path of a file.
     *
     * @return the replication factor of given path.
     *
     * @throws IOException
     */
    int getDefaultReplication(String path) throws IOException;

    /**
     * For systems that does not support block storage, this method should return 0.
     *
     * @param path: a file or folder.
     *
     * @return the block size of given path
     *
     * @throws IOException
     */
    long getDefaultBlockSize(String path) throws IOException;

    /**
     * Gets file separator to be used to separate file path components.
     *
     * @return file separator to be used to separate file path components.
     *
     * @throws IOException
     */
    String separator() throws IOException;

    /**
     * Gets file size.
     *
     * @param path of the file.
     *
     * @return file size or -1 if the file does not exist.
     *
     * @throws IOException
     */
    default long getSize(String path) throws IOException {
        // A null info means the path is missing, and it maps to -1.
        FileInfo finfo = getInfo(path);
        if (finfo == null) {
            return -1;
        }
        return finfo.getSize();
    }

    /**
     * Gets whether this fs uses local, in memory, resources. If a file system is maintained on memory,
     * this method should return true; otherwise and in doubt, it should return false.
     *
     * @return true if file system does not use remote resources.
     */
    boolean isLocal();

    /**
     * Truncates a file.
     *
     * @param path: path of the file whose length is changed.
     * @param length: new file length.
     *
     * @return new file length.
     *
     * @throws IOException
     */
    long truncate(String path, long length) throws IOException;
}
