package com.alvitra.ds.result;

import org.hsqldb.result.ResultConstants;

/**
 * The result of a statement that starts work and returns before it is done, so that it has
 * neither rows nor a real update count. Its update count is -2, by which a JDBC client tells it
 * apart after the result has crossed the wire.
 */
public final class ResultPseudo extends Result {

    public static final ResultPseudo emptyResult = new ResultPseudo();

    private ResultPseudo() {
        super(ResultConstants.UPDATECOUNT, -2);
    }
}
