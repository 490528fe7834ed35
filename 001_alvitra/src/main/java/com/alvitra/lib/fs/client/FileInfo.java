/*
 * Holds the attributes of one file-system entry in plain mutable fields, read through getters.
 * Values come either from the full constructor, which chains to the name-and-path one, or from
 * setters afterwards. The copy constructor chains to the full one and then copies the absolute
 * path, the only field the full constructor does not take.
 */
package com.alvitra.lib.fs.client;

/**
 * Description of a file or directory of a file system, as getInfo and list return it. The path
 * is the path the file system was given for the entry, the name its last part. Times are
 * milliseconds since the epoch, 0 when the file system does not know them.
 */
public class FileInfo {

    private String name;
    private String path;
    /**
     * Set only through setAbsolutePath or the copy constructor, so it stays null after either of
     * the other constructors.
     */
    private String absolutePath;
    private long size;
    private boolean directory;
    private long creationTime;
    private long modificationTime;
    private long accessTime;
    private FilePermissions permissions;
    private String owner;
    private String group;
    private String symlink;
    private long blockSize;
    private short replication;

    /**
     * Every other field keeps its Java default: sizes and times 0, permissions, owner and group
     * null, and directory false, so isFile reports true until setDirectory(true) is called.
     */
    public FileInfo(String name, String path) {
        this.name = name;
        this.path = path;
    }

    public FileInfo(String name, String path, long size, boolean isdir, long ctime, long mtime, long atime,
                    FilePermissions perm, String owner, String group, String symlink, long blocksize,
                    short replication) {
        // Chaining sets name and path the same way in both constructors.
        this(name, path);
        this.size = size;
        this.directory = isdir;
        this.creationTime = ctime;
        this.modificationTime = mtime;
        this.accessTime = atime;
        this.permissions = perm;
        this.owner = owner;
        this.group = group;
        this.symlink = symlink;
        this.blockSize = blocksize;
        this.replication = replication;
    }

    /**
     * Copies every value of the given info.
     */
    public FileInfo(FileInfo fileInfo) {
        // Only the reference to the FilePermissions object is copied, so both infos share it;
        // changing that object in place shows through both.
        this(fileInfo.name, fileInfo.path, fileInfo.size, fileInfo.directory, fileInfo.creationTime,
                fileInfo.modificationTime, fileInfo.accessTime, fileInfo.permissions, fileInfo.owner,
                fileInfo.group, fileInfo.symlink, fileInfo.blockSize, fileInfo.replication);
        // Assigned after the chained call because the full constructor has no parameter for it.
        this.absolutePath = fileInfo.absolutePath;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getAbsolutePath() {
        return absolutePath;
    }

    public void setAbsolutePath(String absolutePath) {
        this.absolutePath = absolutePath;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public boolean isDirectory() {
        return directory;
    }

    public void setDirectory(boolean directory) {
        this.directory = directory;
    }

    /**
     * Every entry that is not a directory counts as a file.
     */
    public boolean isFile() {
        // Derived from the directory flag alone, so it always gives the opposite of isDirectory.
        return !directory;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(long creationTime) {
        this.creationTime = creationTime;
    }

    public long getModificationTime() {
        return modificationTime;
    }

    public void setModificationTime(long modificationTime) {
        this.modificationTime = modificationTime;
    }

    public FilePermissions getPermissions() {
        return permissions;
    }

    public void setPermissions(FilePermissions permissions) {
        this.permissions = permissions;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getGroup() {
        return group;
    }

    public long getBlockSize() {
        return blockSize;
    }

    public short getReplication() {
        return replication;
    }
}
