package com.alvitra.sdo.rowset;

import com.alvitra.slex.SLSessionData;

/**
 * Abstract parameters class used to create client or server data grid.
 * It sets only parameters which must be understood by both
 * - client and server
 * Descendant classes contain additional parameters
 * Parameters are:
 * - fetchSize - default value is 0
 * - blobSize - default value is -1
 * - withBlobs - default value is true
 * - notation - default value is none
 * @param <T> descendant class type returned by the setters
 */
public abstract class AbstractRowSetFactory<T> {

    protected int fetchSize=0;

    //blobSize - the maximal size of BLOBS.
    //if blobSize==-1 the entire BLOBS are transfered
    protected int blobSize=-1;

    //withBlobs - a flag to control BLOBs transfering
    protected boolean withBlobs=true;

    /**
     * Default notation is none.
     */
    protected SLSessionData.DataObjectNotation notation=SLSessionData.DataObjectNotation.none;

    /**
     * Copies all values from factory.
     * This method is useful when source factory is instance of descendant class
     * @param factory factory which values will be copied.
     *          It can not be null
     * @return factory on which the method is called with assigned values from the source factory
     */
    public T set(AbstractRowSetFactory factory) {
        // Goes through the setters so that a descendant overriding them still sees each value.
        setFetchSize(factory.fetchSize);
        setBlobSize(factory.blobSize);
        setWithBlobs(factory.withBlobs);
        setNotation(factory.notation);
        // Unchecked cast; T must be the runtime class of this factory.
        return (T)this;
    }

    public T setFetchSize(int fetchSize) {
        this.fetchSize=fetchSize;
        return (T)this;
    }

    /**
     * This value can be -1, 0 or positive
     * -1 - means the size is not limited
     * @param blobSize - the maximal size of BLOBs
     * @return this factory
     */
    public T setBlobSize(int blobSize) {
        this.blobSize=blobSize;
        return (T)this;
    }

    public T setWithBlobs(boolean withBlobs) {
        this.withBlobs=withBlobs;
        return (T)this;
    }

    public SLSessionData.DataObjectNotation getNotation() {
        return notation;
    }

    public T setNotation(SLSessionData.DataObjectNotation notation) {
        this.notation=notation;
        return (T)this;
    }
}
