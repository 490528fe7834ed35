/*
 * Implements a moderator command that takes a bracketed event filter, looks up the matching event
 * cache through the moderator and returns its settings as a two-column property/value table. The
 * constructor registers the syntax and names "list event caches" as the completion command.
 * convertDslToSl wraps the parsed filter text in a Definition, and invoke casts the statement back
 * to that Definition, so statements given to invoke must come from this class. When no cache
 * matches, invoke returns a failed response with a message instead of a table.
 */
package com.alvitra.runtime.mf.operation.moderator;

import com.alvitra.lib.utils.StringUtils;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.dispatcher.AbstractModeratorOperation;
import com.alvitra.sef.moderator.EventCacheReference;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;
import com.alvitra.slex.lang.parameter.ExpressionParameter;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Show information about an {@link EventCache}.
 */
public class DescribeEventCacheOperation extends AbstractModeratorOperation {

    /**
     * Operation name.
     */
    public static final String NAME = "describe event cache";

    /**
     * Creates instance of the operation.
     */
    public DescribeEventCacheOperation() {
        super(false, true);
        createDSLSyntax(NAME);
        // The filter is delimited by '[' and ']', as in the example "describe event cache
        // [event.cache1]".
        syntax.setAction("DESCRIBE EVENT CACHE")
            .addActionParameter(new ExpressionParameter("EventFilter",'[',']'));
        syntax.setDescription("Shows information about the event cache for specified event filter.");
        syntax.setExamples("describe event cache [event.cache1]");
        syntax.addCompletionCommand("list event caches");
        setPreserveCompletionOrder();
    }

    /** {@inheritDoc} */
    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
        // The filter text is stored as given; it is not matched against any cache until invoke
        // runs.
        return new Definition(statement.getParameter("EventFilter").getValue());
    }

    /** {@inheritDoc} */
    @Override
    protected void doFillCompletionsList(DSLStatementSyntax.DSLStatementCompletion comp,
            MFSession session, List<String> completions) {
        // Cache names are sorted alphabetically before being added, so candidates reach the user
        // in that order.
        completions.addAll(callable.getModerator().listEventCaches().stream().sorted().collect(Collectors.toList()));
    }

    /** {@inheritDoc} */
    @Override
    public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
        // A statement of any other type fails here with a ClassCastException.
        Definition definition = (Definition) statement;
        EventCacheReference cache = callable.getModerator().lookupEventCache(definition.getEventFilter());
        // An unknown filter gives a failed response rather than an exception or an empty table.
        if (cache == null)
            return new SLResponse("Event Cache not found.", false);

        RowSet result = new RowSet(createResultDescriptor());
        // Rows appear in this fixed order; the filter is passed through StringUtils.wrapEventId
        // for display, and the threshold action is shown by its enum constant name.
        result.addToRowSet(new Object[]{"Event Filter", StringUtils.wrapEventId(cache.getEventFilter())});
        result.addToRowSet(new Object[]{"Max Size", cache.getMaxSize()});
        result.addToRowSet(new Object[]{"Threshold Action", cache.getThresholdAction().name()});
        result.addToRowSet(new Object[]{"Current Size", cache.getSize()});
        return new SLResponse(result);
    }

    /**
     * Creates result descriptor for the operation.
     * 
     * @return Result descriptor object.
     */
    static RowMetaData createResultDescriptor() {
        // Every row added in invoke must be a two-element array in the order property, value,
        // matching these two columns.
        RowMetaData result = new RowMetaData();
        addColumn(result, "Property");
        addColumn(result, "Value");
        return result;
    }

    /**
     * Holds definition of this operation.
     */
    public static class Definition extends AbstractSLStatement {
        /**
         * Package-private, so code in the same package can read it directly as well as through
         * getEventFilter.
         */
        String eventFilter;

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
