/*
 * Reports metadata errors in the row set code as an SDOException, built from a message, a cause,
 * or both.
 */
package com.alvitra.sdo.rowset;

import com.alvitra.sdo.SDOException;

public class MetaDataException extends SDOException {

    public MetaDataException(String error) {
        super(error);
    }

    public MetaDataException(String error, Throwable exception) {
        super(error, exception);
    }

    public MetaDataException(Throwable exception) {
        super(exception);
    }


}
