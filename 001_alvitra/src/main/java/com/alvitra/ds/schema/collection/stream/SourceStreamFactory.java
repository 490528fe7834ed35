/*
 * Client-side handle for configuring a source stream definition. It holds no state: every setter
 * passes its own method name and argument to the inherited invokeCollectionsMethod. Every getter
 * also passes the expected result class to invokeCollectionsMethodWithReturn. The names mirror the
 * Session-taking accessors of SourceStreamFactoryImpl, whose getProxy returns a new instance of
 * this class and whose getCreateSql turns the stored values into a create statement.
 */
package com.alvitra.ds.schema.collection.stream;

import com.alvitra.ds.schema.collection.AbstractCollectionFactory;

public class SourceStreamFactory extends AbstractCollectionFactory
{
    /**
     * Chooses the from clause of the generated statement; FILE_DESCRIPTOR is the one kind for
     * which no raise event id is required.
     */
    public enum SourceStreamSource { TABLE, EVENT, FILE_DESCRIPTOR }

    public void setSource(SourceStreamSource source) {
        invokeCollectionsMethod("setSource",source);
    }

    public SourceStreamSource getSource() {
        return invokeCollectionsMethodWithReturn("getSource",SourceStreamSource.class);
    }

    public void setQueryExpression(String queryExpr) {
        invokeCollectionsMethod("setQueryExpression",queryExpr);
    }

    public String getQueryExpression() {
        return invokeCollectionsMethodWithReturn("getQueryExpression",String.class);
    }

    public void setRaiseEventId(String eventId) {
        invokeCollectionsMethod("setRaiseEventId",eventId);
    }

    public String getRaiseEventId() {
        return invokeCollectionsMethodWithReturn("getRaiseEventId",String.class);
    }

    public void setRaiseInterval(long interval) {
        invokeCollectionsMethod("setRaiseInterval",interval);
    }

    /**
     * The implementation side defaults this to -1, which leaves the at interval clause out of the
     * SQL.
     */
    public long getRaiseInterval() {
        return invokeCollectionsMethodWithReturn("getRaiseInterval",Long.class);
    }
    
    public void setRaiseStreamStateEventId(String eventId) {
        invokeCollectionsMethod("setRaiseStreamStateEventId",eventId);
    }

    public String getRaiseStreamStateEventId() {
        return invokeCollectionsMethodWithReturn("getRaiseStreamStateEventId",String.class);
    }

    public void setWithIndex(boolean value) {
        invokeCollectionsMethod("setWithIndex",value);
    }

    public Boolean isWithIndex() {
        return invokeCollectionsMethodWithReturn("isWithIndex",Boolean.class);
    }
    
    public void setParallelDegree(int threads) {
        invokeCollectionsMethod("setParallelDegree",threads);
    }

    public int getParallelDegree() {
        return invokeCollectionsMethodWithReturn("getParallelDegree",Integer.class);
    }
}
