/*
 * Implements DESCRIBE EVENT HANDLER, which takes one handler name and returns that handler's
 * metadata as a two-column Property/Value row set. The constructor declares the syntax, and
 * convertDslToSl turns the parsed HandlerName into a DescribeEventHandlerOperation. invoke looks
 * the handler up through the inherited callable, cast to ServiceContext. Name completion lists the
 * handlers from that same context.
 */
package com.alvitra.sef.service.mf.impl;

import com.alvitra.lib.utils.StringUtils;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.service.ServiceContext;
import com.alvitra.sef.service.mf.operation.DescribeEventHandlerOperation;
import com.alvitra.service.osf.evh.EventHandler;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

import java.util.List;

/**
 * DESCRIBE EVENT HANDLER operation.
 */
public class DescribeEventHandlerOperationImpl extends AbstractServiceOperation
{
    /**
     * Operation name.
     */
    public static final String NAME = "describe event handler";

    /**
     * Public default constructor.
     */
    public DescribeEventHandlerOperationImpl()
    {
        createDSLSyntax(NAME);
        // HandlerName is the single positional parameter. convertDslToSl reads it back by this
        // exact key, so the two strings must match.
        syntax.setAction("DESCRIBE EVENT HANDLER")
                .addActionParameter(new IdentifierParameter("HandlerName"));
        syntax.setDescription("Provides meta information about the specified event handler.");

        syntax.addCompletionCommand("list event handlers");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException
    {
        // Only the raw identifier is kept here. Whether the handler exists is checked later, in
        // invoke.
        return new DescribeEventHandlerOperation(statement.getParameter("HandlerName").getValue());
    }

    @Override
    protected void doFillCompletionsList(DSLStatementSyntax.DSLStatementCompletion comp, MFSession session, List<String> completions)
    {
        // The candidates are every handler name the service context reports. The completion
        // request and the session are not consulted, so the list does not depend on what has been
        // typed.
        completions.addAll(((ServiceContext) callable).listEventHandlers());
    }

    /**
     * Returns result description.
     * 
     * @return result description.
     */
    static RowMetaData createResultDescriptor()
    {
        // Two columns, so each row added in invoke is a two-element array holding a label and a
        // value.
        RowMetaData result = new RowMetaData(10);
        addColumn(result, "Property");
        addColumn(result, "Value");

        return result;
    }

    @Override
    public SLResponse invoke(SLStatement definition, MFSession session, long timeout) throws Exception
    {
        RowSet result = new RowSet(createResultDescriptor());
        DescribeEventHandlerOperation operation = (DescribeEventHandlerOperation) definition;

        ServiceContext handlersSource = (ServiceContext) callable;
        // Existence is checked before getEventHandler is called. An unknown name therefore yields
        // a response flagged false instead of reaching the lookup.
        if (handlersSource.existsEventHandler(operation.getHandlerName()))
        {
            EventHandler handler = handlersSource.getEventHandler(operation.getHandlerName());

            result.addToRowSet(new Object[] { "Handler Name", handler.getHandlerName() });
            result.addToRowSet(new Object[] { "Method Name", handler.getMethodName() });
            // Both the request and the response event ids pass through StringUtils.wrapEventId for
            // display.
            result.addToRowSet(new Object[] { "Request EventId", StringUtils.wrapEventId(handler.getRequestEventId()) });
            String selector = handler.getRequestSelector();
            // The selector row is optional, so a described handler produces 8 rows when it has a
            // selector and 7 when it does not.
            if (selector != null)
                result.addToRowSet(new Object[] { "Request Selector", handler.getRequestSelector() });
            result.addToRowSet(new Object[] { "Request Type", handler.getRequestSemanticType() });
            result.addToRowSet(new Object[] { "Request SDR Path", handler.getRequestSDRPath() });
            result.addToRowSet(new Object[] { "Response EventId", StringUtils.wrapEventId(handler.getResponseEventId()) });
            result.addToRowSet(new Object[] { "Response Type", handler.getResponseSemanticType() });
        }
        else
            return new SLResponse("Specified handler '" + operation.getHandlerName() + "' does not exist.", false);

        // Reached only on the existing-handler path, which returns the rows as a tabular response.
        return new SLResponse(result);
    }
}
