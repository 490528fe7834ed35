package com.alvitra.ds.jdbc;

import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.error.Error;
import com.alvitra.ds.result.Result;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;

/**
 * Makes the SQL exceptions and warnings of the JDBC classes from the errors of the engine.
 */
public final class Util {

    private Util() {}

    static SQLException sqlException(DataspaceException e) {
        return new SQLException(e.getMessage(), e.getSQLState(), e.getErrorCode(), e);
    }

    /** Makes the exception of the given error code of the engine. */
    static SQLException sqlException(int code) {
        return sqlException(Error.error(code));
    }

    static SQLException sqlException(int code, String add) {
        return sqlException(Error.error(code, add));
    }

    /** Makes the exception of an error result. */
    static SQLException sqlException(Result result) {
        return sqlException(result.getException());
    }

    static SQLWarning sqlWarning(Result result) {

        DataspaceException e = result.getException();

        return new SQLWarning(e.getMessage(), e.getSQLState(), e.getErrorCode(), e);
    }

    /** The exception of a JDBC method the driver does not support. */
    static SQLException notSupported() {

        DataspaceException e = Error.error(1500);

        return new SQLFeatureNotSupportedException(e.getMessage(), e.getSQLState(),
                e.getErrorCode());
    }

    public static SQLException invalidArgument() {
        return sqlException(423);
    }

    public static SQLException invalidArgument(String name) {
        return sqlException(423, name);
    }

    static SQLException nullArgument(String name) {
        return sqlException(423, name + ": null");
    }

    static SQLException outOfRangeArgument(String name) {
        return sqlException(423, name + ": out of range");
    }

    static SQLException connectionClosedException() {
        return sqlException(1353);
    }
}
