package com.alvitra.ds.stable.index;

/**
 * Enumeration for all types of indexes.
 *
 *
 */
public enum SIndexType {

    /**
     * index is read-only.
     */
    READ_ONLY,
    /**
     * index is based on AVL tree that makes it possible to fastly modify it ad
     * modifications happends.
     */
    AVL;
}
