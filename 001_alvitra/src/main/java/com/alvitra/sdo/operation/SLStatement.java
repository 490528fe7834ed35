package com.alvitra.sdo.operation;

/**
 * Names a statement.
 *
 * @param <T> the session type the statement is invoked in
 */
public interface SLStatement<T> {
    String getName();
}
