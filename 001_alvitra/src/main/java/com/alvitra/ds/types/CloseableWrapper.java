package com.alvitra.ds.types;

/**
 * A value wrapping a reference to an outside resource (a dataspace, service, server, runtime or
 * dropbox) that must be released when the value is no longer used.
 */
public interface CloseableWrapper {

    void close();
}
