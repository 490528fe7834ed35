package com.alvitra.ds.schema;

/**
 * Marks a schema object whose changes are not written to the log of the store, such as a
 * collection whose rows come from an outside system.
 */
public interface NotLoggable {
}
