package com.alvitra.ds.persist;

/**
 * The state of the files of a dataspace store when it is opened, kept in its properties.
 */
public enum StoreFilesState {

    /** the files are closed and saved */
    NOT_MODIFIED,

    /** the files are open and the recovery log may hold changes */
    MODIFIED,

    /** a checkpoint wrote the new script (.log.new) but did not put it in place */
    MODIFIED_NEW,

    /** the store is new and has no files yet */
    NOT_MODIFIED_NEW
}
