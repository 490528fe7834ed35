/*
 * Plain data holder for one entry in a DropBox listing, a file or folder, with its path, node,
 * owner, type, organizations, limits, size and last-modified text. Some setters return this for
 * chaining while others are void, so a chain has to end before a void setter.
 */
package com.alvitra.sef.network.http.server.dropbox;

import java.util.Set;

public class DropBoxItem {

    private String name;
    private String nodeName;
    private String path;
    private boolean isFile;
    private boolean isDropBox;
    private FolderType type;
    /**
     * Until set, expiration and maxSize are -1 and size is 0.
     */
    private long expiration = -1;
    private long maxSize = -1;
    private long size = 0;
    private String owner;

    private String LastModified;

    private Set<String> organizations;

    public DropBoxItem() {
    }

    public String getName() {
        return name;
    }

    public DropBoxItem setName(String name) {
        this.name = name;
        return this;
    }

    public String getNodeName() {
        return nodeName;
    }

    public DropBoxItem setNodeName(String nodeName) {
        this.nodeName = nodeName;
        return this;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public FolderType getType() {
        return type;
    }

    public void setType(FolderType type) {
        this.type = type;
    }

    public boolean isFile() {
        return isFile;
    }

    public void setFile(boolean isFile) {
        this.isFile = isFile;
    }

    public boolean isDropBox() {
        return isDropBox;
    }

    public DropBoxItem setDropBox(boolean dropBox) {
        isDropBox = dropBox;
        return this;
    }

    public String getOwner() {
        return owner;
    }

    public DropBoxItem setOwner(String owner) {
        this.owner = owner;
        return this;
    }

    public long getExpiration() {
        return expiration;
    }

    public void setExpiration(long timeout) {
        this.expiration = timeout;
    }

    public long getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(long maxSize) {
        this.maxSize = maxSize;
    }

    public long geSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getLastModified() {
        return LastModified;
    }

    public void setLastModified(String LastModified) {
        this.LastModified = LastModified;
    }

    /**
     * Returns the stored set itself, not a copy, so a caller's changes show in this item.
     */
    public Set<String> getOrganizations() {
        return organizations;
    }

    /**
     * Keeps the given set as is, without copying, so later changes to it show here.
     */
    public void setOrganizations(Set<String> organizations) {
        this.organizations = organizations;
    }
}
