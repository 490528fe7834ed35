/*
 * Implements a command that removes the event cache for a bracketed event filter. invoke opens a
 * fabric connection, asks it to remove the cache for the Definition's filter and then closes it.
 * Success is reported as an empty response, and failures propagate as exceptions rather than as a
 * failed response.
 */
package com.alvitra.runtime.mf.operation.moderator;

import com.alvitra.cli.tlp.FabricConnection;
import com.alvitra.cli.tlp.FabricConnectionFactory;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.dispatcher.AbstractModeratorOperation;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.parameter.ExpressionParameter;

/**
 * Drop an existing {@link EventCache}.
 */
public class DropEventCacheOperation extends AbstractModeratorOperation {

    /**
     * Operation name.
     */
    public static final String NAME = "drop event cache";

    /**
     * Creates instance of the operation.
     */
    public DropEventCacheOperation() {
        createDSLSyntax(NAME);
        // The filter is delimited by '[' and ']', as in "drop event cache [event.cache1]".
        syntax.setAction("DROP EVENT CACHE")
            .addActionParameter(new ExpressionParameter("EventFilter",'[',']'));
        syntax.setDescription("Drops an existing event cache with specified event filter.");
        syntax.setExamples("drop event cache [event.cache1]");
    }

    /** {@inheritDoc} */
    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
        return new Definition(statement.getParameter("EventFilter").getValue());
    }

    /** {@inheritDoc} */
    @Override
    public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
        // A new connection is created and opened for each invocation.
        FabricConnection connection = new FabricConnectionFactory().createConnection();
        connection.open();
        // The finally block closes the connection even if the removal throws; open sits before the
        // try, so close is not reached when open itself fails.
        try {
            connection.removeEventCache(((Definition) statement).getEventFilter());
        }
        finally {
            connection.close();
        }
        // An empty response signals that the removal finished without an exception.
        return new SLResponse();
    }

    /**
     * Holds definition of this operation.
     */
    public static class Definition extends AbstractSLStatement {
        private String eventFilter;
        
        /**
         * Creates new instance of this operation definition.
         * 
         * @param eventFilter Event filter expression.
         */
        public Definition(String eventFilter) {
            super(NAME);
            this.eventFilter = eventFilter;
        }

        /**
         * Returns event filter expression.
         * 
         * @return Event filter expression.
         */
        public String getEventFilter() {
            return eventFilter;
        }
    }
}
