/*
 * Marker type for closeable wrappers used as accessors.
 */
package com.alvitra.ds.types;

public interface AccessorTypeWrapper extends CloseableWrapper {
}
