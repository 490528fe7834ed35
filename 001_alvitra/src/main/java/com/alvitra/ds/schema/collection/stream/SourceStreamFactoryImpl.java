/*
 * Holds the settings of one source stream definition and turns them into a create source stream
 * statement. Its Session-taking accessors store and return plain fields and never use the session.
 * getProxy hands out a SourceStreamFactory whose calls carry the same method names. getCreateSql
 * can be called repeatedly once source and query expression are set, and, except for file
 * descriptors, the raise event id; otherwise it throws DataspaceException.
 */
package com.alvitra.ds.schema.collection.stream;

import com.alvitra.cli.ds.CollectionType;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.schema.collection.AbstractCollectionFactoryImpl;
import com.alvitra.ds.schema.collection.stream.SourceStreamFactory.SourceStreamSource;
import com.alvitra.ds.session.Session;
import com.alvitra.sef.dii.AccessibleObjectProxy;

public class SourceStreamFactoryImpl extends AbstractCollectionFactoryImpl
{
    private SourceStreamSource source;
    private String expression;
    private String eventId;
    /**
     * -1 means unset: getCreateSql omits the interval clause, so an explicit -1 can never be
     * emitted.
     */
    private long interval = -1;
    private String streamStateEventId = null;
    private boolean isWithIndex = false;
    /**
     * Same -1 convention as interval, here for the parallel degree clause.
     */
    private int numberOfThreads = -1;
    
    public SourceStreamFactoryImpl() {
        super(CollectionType.SOURCE_STREAM);
    }

    public void setSource(Session session, SourceStreamSource source) {
        this.source = source;
    }

    public SourceStreamSource getSource(Session session) {
        return this.source;
    }

    public void setQueryExpression(Session session, String queryExpr) {
        this.expression = queryExpr;
    }

    public String getQueryExpression(Session session) {
        return this.expression;
    }

    public void setRaiseEventId(Session session, String eventId) {
        this.eventId = eventId;
    }

    public String getRaiseEventId(Session session) {
        return this.eventId;
    }

    public void setRaiseInterval(Session session, long interval) {
        this.interval = interval;
    }

    public long getRaiseInterval(Session session) {
        return this.interval;
    }
    
    public void setRaiseStreamStateEventId(Session session, String eventId) {
        this.streamStateEventId = eventId;
    }

    public String getRaiseStreamStateEventId(Session session) {
        return this.streamStateEventId;
    }

    public void setWithIndex(Session session, boolean value) {
        this.isWithIndex = value;
    }

    public Boolean isWithIndex(Session session) {
        return this.isWithIndex;
    }

    public void setParallelDegree(Session session, int threads) {
        this.numberOfThreads = threads;
    }

    public int getParallelDegree(Session session) {
        return this.numberOfThreads;
    }

   @Override
    public String getCreateSql(Session session, String name) {
        StringBuilder builder = new StringBuilder();
        builder.append("create source stream ").append(name).append(" from ");
        // The name and from have already been appended, but the builder is simply discarded when
        // this throws.
        if (source == null) {
            throw new DataspaceException("Source stream source table or event not set.");
        }
        // Example: TABLE, name s1, expression select * from t, event id e1 gives create source
        // stream s1 from table  as (select * from t) raise event on [e1], with the doubled space
        // from the two appends.
        if (source == SourceStreamSource.TABLE) {
            builder.append("table ");
        } else if (source == SourceStreamSource.EVENT) {
            builder.append(" event ");
        } else if (source == SourceStreamSource.FILE_DESCRIPTOR) {
            builder.append(" file descriptor ");
        }
        if (expression == null) {
            throw new DataspaceException("Source stream query expression not set.");
        }
        builder.append(" as (").append(expression).append(")");
        // Only table and event sources require the event id; for a file descriptor it is neither
        // checked nor appended.
        if (source != SourceStreamSource.FILE_DESCRIPTOR) {
            if (eventId == null) {
                throw new DataspaceException("Source stream rase event id not set.");
            }
            builder.append(" raise event on [").append(eventId).append("]");
        }
        // The optional clauses follow in a fixed order: interval, stream state event, index, then
        // parallel degree.
        if (interval != -1) {
            builder.append(" at interval ").append(interval);
        }
        if (streamStateEventId != null) {
            builder.append(" raise stream state event on [").append(streamStateEventId).append("]");
        }
        if (isWithIndex) {
            builder.append(" with index ");
        }
        if (numberOfThreads != -1) {
            builder.append(" parallel degree ").append(numberOfThreads);
        }
        return builder.toString();
    }

    @Override
    public AccessibleObjectProxy getProxy() { return new SourceStreamFactory(); }
}
