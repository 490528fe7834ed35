/*
 * Mutable per-session preferences: fetch size, transfer buffer size, file session context and data
 * object notation. The interface is cloneable so that a cloned session can hold its own copy.
 */
package com.alvitra.slex;

import com.alvitra.sdo.CloneableObject;
import com.alvitra.slex.file.SLFileSessionContext;

/**
 * Stores the session preferences.
 */
public interface SLSessionData extends CloneableObject
{
    int getFetchSize();

    void setFetchSize(int fetchSize);

    int getTransferBufferSize();

    void setTransferBufferSize(int transferBufferSize);

    SLFileSessionContext getSLFileSessionContext();

    void setSLFileSessionContext(SLFileSessionContext slFileSessionContext);

    void setDataObjectNotation(DataObjectNotation notation);

    DataObjectNotation getDataObjectNotation();

    /**
     * Notation types for returned data objects
     */
    public enum DataObjectNotation
    {
        /**
         * Constant names are what GetDataObjectNotationOperation reports, through toString.
         */
        xml,
        json,
        json_pretty,
        none
    }
}
