/*
 * Plain mutable holder with no checks of its own: each setter stores the given value as it is, and
 * nothing ties the fields together, so a caller fills in what it found for the entity and leaves
 * the rest at null, zero or false.
 */
package com.alvitra.repository.cache;

import com.alvitra.repository.enums.LockType;

import java.util.Date;

/**
 * Details of one entity in the cache: its file data and its entry in the owners table.
 */
public class CacheArtifactInfo {

    private String pathInCache;
    private long size;
    /**
     * Both Date objects are kept by reference, so the getters return the very instances that were
     * set.
     */
    private Date creationTime;
    private Date lastModifiedTime;
    private String owner;
    /**
     * The array is kept by reference, so later changes the caller makes to it show through here.
     */
    private byte[] hash;
    private LockType modificationLock;
    private boolean locked;

    public void setPathInCache(String pathInCache) {
        this.pathInCache = pathInCache;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public Date getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(Date creationTime) {
        this.creationTime = creationTime;
    }

    public Date getLastModifiedTime() {
        return lastModifiedTime;
    }

    public void setLastModifiedTime(Date lastModifiedTime) {
        this.lastModifiedTime = lastModifiedTime;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public void setHash(byte[] hash) {
        this.hash = hash;
    }

    public void setModificationLock(LockType modificationLock) {
        this.modificationLock = modificationLock;
    }

    /**
     * True while the entity is held in the cache's lock table.
     */
    public void setLocked(boolean locked) {
        this.locked = locked;
    }
}
