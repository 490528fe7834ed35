package com.alvitra.sef.network.http.server.authentication.runtime.dao;

import com.alvitra.sef.network.http.server.authentication.runtime.ApiKeyErrorException;

/**
 * Unchecked error of the API key DAOs and of the dataspace accessors they run on.
 */
public class DaoException extends ApiKeyErrorException {

    public DaoException(String message) {
        super(message);
    }

    public DaoException(String message, Throwable exception) {
        super(message, exception);
    }
}
