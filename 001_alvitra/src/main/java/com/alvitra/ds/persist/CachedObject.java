package com.alvitra.ds.persist;

import com.alvitra.ds.io.rowio.RowOutputInterface;

/**
 * An object that a cache keeps by its position: rows of persistent and file tables and their
 * index nodes. Memory rows implement it too, with a position that is only a row number.
 */
public interface CachedObject {

    CachedObject[] emptyArray = new CachedObject[]{};

    /**
     * True for objects that never leave memory and have no file image.
     */
    boolean isMemory();

    void updateAccessCount(int count);

    int getAccessCount();

    void setStorageSize(int size);

    /**
     * The size of the file image in bytes, or 0 for memory objects.
     */
    int getStorageSize();

    int getPos();

    void setPos(int pos);

    /**
     * True while the object differs from its file image and must be saved.
     */
    boolean hasChanged();

    boolean isKeepInMemory();

    /**
     * Counts up or down the reasons to keep the object in the cache; returns false when the
     * object is no longer in memory.
     */
    boolean keepInMemory(boolean keep);

    boolean isInMemory();

    void setInMemory(boolean in);

    /**
     * Links the object again to the objects it refers to after it has been read.
     */
    void restore();

    /**
     * Releases the links of the object when it is removed from the cache.
     */
    void destroy();

    /**
     * The size of the image that out would write, without any padding.
     */
    int getRealSize(RowOutputInterface out);

    void write(RowOutputInterface out);

    Object[] getData();
}
