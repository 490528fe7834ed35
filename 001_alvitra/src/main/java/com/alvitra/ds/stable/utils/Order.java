package com.alvitra.ds.stable.utils;

/**
 * Sort direction of an index column or of a column in orderBy.
 */
public enum Order {
    ASC,
    DESC
}
