/*
 * Lists the event handlers the service reports, one row per handler name with its request and
 * response event ids. invoke gets the names from the callable and then fetches each handler by
 * name.
 */
package com.alvitra.sef.service.mf.impl;

import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.service.mf.operation.ListEventHandlersOperation;
import com.alvitra.service.osf.evh.EventHandler;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

public class ListEventHandlersOperationImpl
        extends AbstractServiceOperation {

    public static final String NAME = "list event handlers";

    public ListEventHandlersOperationImpl() {
        createDSLSyntax(NAME);
        syntax.setAction("LIST EVENT HANDLERS");
        syntax.setDescription("Returns list of event handlers.");
    }

    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
        return new ListEventHandlersOperation();
    }

    public SLResponse invoke(SLStatement definition, MFSession session, long timeout) throws Exception {
        RowSet result = new RowSet(createResultDescriptor());
        // Names and handlers come from two separate calls on the callable: one returns the name
        // list, and the second looks up each handler.
        for (String handlerName : callable.listEventHandlers()) {
            EventHandler handler = callable.getEventHandler(handlerName);
            result.addToRowSet(new Object[] {
                handlerName,
                handler.getRequestEventId(),
                handler.getResponseEventId()
            });
        }
        return new SLResponse(result);
    }

    /**
     * The column order here must match the three-element arrays built in invoke: name, request id,
     * response id.
     */
    static RowMetaData createResultDescriptor() {
        RowMetaData result = new RowMetaData(10);
        addColumn(result, "Event Handler");
        addColumn(result, "Request Event Id");
        addColumn(result, "Response Event Id");
        return result;
    }
}
