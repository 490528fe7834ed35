package com.alvitra.sdo.operation;

/**
 * Names a statement.
 */
public interface SLStatement {
    String getName();
}
