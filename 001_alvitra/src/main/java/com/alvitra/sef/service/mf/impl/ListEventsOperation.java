/*
 * Reports the events the service uses as a six-column table. invoke casts the callable to
 * ServiceContext and passes its active event list to the static createSLResponse. Because
 * createSLResponse is public and static, any list of ActiveEvent can be turned into the same
 * table. Null scope, selector and trigger values are shown as "-".
 */
package com.alvitra.sef.service.mf.impl;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.service.ServiceContext;
import com.alvitra.service.osf.config.ActiveEvent;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

import java.util.List;

public class ListEventsOperation extends AbstractServiceOperation {

    public static final String NAME = "list events";

    public ListEventsOperation() {
        createDSLSyntax(NAME);
        syntax.setAction("LIST EVENTS");
        syntax.setDescription("Returns list of events which service uses.");
    }

    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
        return new Definition();
    }

    public SLResponse invoke(SLStatement definition, MFSession session, long timeout) throws Exception {
        // If the callable is not a ServiceContext, this cast throws ClassCastException.
        return createSLResponse(((ServiceContext) callable).listActiveEvents());
    }

    public static SLResponse createSLResponse(List<ActiveEvent> activeEvents) throws Exception {
        RowSet rowSet = new RowSet(createResultDescriptor());

        // An empty list yields a response whose table has the column descriptor but no rows.
        for (ActiveEvent activeEvent : activeEvents) {
            // The array has six values in the same order as the columns in createResultDescriptor.
            // Event id, type and model go in as returned, even when null.
            rowSet.addToRowSet(new Object[]{
                    activeEvent.getEventId(),
                    activeEvent.getType(),
                    activeEvent.getEventScope() != null ? activeEvent.getEventScope() : "-",
                    activeEvent.getSelector() != null ? activeEvent.getSelector() : "-",
                    activeEvent.getTrigger() != null ? activeEvent.getTrigger() : "-",
                    activeEvent.getEventModel()
            });
        }

        return new SLResponse(rowSet);
    }

    static RowMetaData createResultDescriptor() {
        RowMetaData result = new RowMetaData(10);
        addColumn(result, "Event Id");
        addColumn(result, "Event Type");
        addColumn(result, "Event Scope");
        addColumn(result, "Event Selector");
        addColumn(result, "Trigger");
        addColumn(result, "Event Model");
        return result;
    }

    /**
     * Definition is an inner, non-static class, so each instance is tied to an enclosing
     * ListEventsOperation. getName returns the same NAME that is passed to the super constructor.
     */
    public class Definition extends AbstractSLStatement {

        public Definition() {
            super(ListEventsOperation.NAME);
        }

        public String getName() {
            return ListEventsOperation.NAME;
        }
    }
}
