/*
 * Produces a table of the event triggers known to the trigger manager, one row per name with its
 * action time, state and last error. For each name it looks up the error, stored trigger data,
 * state and action time separately. It then overrides the reported state from the stored data
 * before adding the row. The inherited callable is cast to EventTriggerManagerDelegate, so it must
 * implement that interface.
 */
package com.alvitra.sef.service.mf.impl;

import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.EventTriggerManagerDelegate;
import com.alvitra.sef.EventTriggerState;
import com.alvitra.sef.evtrigger.TriggerActionTime;
import com.alvitra.sef.service.mf.operation.ListEventTriggersOperation;
import com.alvitra.service.osf.config.EventTriggerData;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

public class ListEventTriggersOperationImpl extends AbstractServiceOperation {

    public static final String NAME = "list event triggers";

    public ListEventTriggersOperationImpl() {
        createDSLSyntax(NAME);
        syntax.setAction("LIST EVENT TRIGGERS");
        syntax.setAlias("LIST TRIGGERS");
        syntax.setDescription("Returns list of event triggers.");
    }

    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
        return new ListEventTriggersOperation();
    }

    public SLResponse invoke(SLStatement definition, MFSession session, long timeout) throws Exception {
        RowSet result = new RowSet(createResultDescriptor());
        EventTriggerManagerDelegate triggerManagerDelegate = (EventTriggerManagerDelegate) callable;
        for (String triggerName : triggerManagerDelegate.listEventTriggers()) {
            String lastError = triggerManagerDelegate.getLastError(triggerName);
            // A trigger with no recorded error shows "---" in place of null.
            if (lastError == null) {
                lastError = "---";
            }

            EventTriggerData triggerData = triggerManagerDelegate.getEventTriggerData(triggerName);
            EventTriggerState triggerState = triggerManagerDelegate.getTriggerState(triggerName);
            TriggerActionTime triggerActionTime = triggerManagerDelegate.getTriggerActionTime(triggerName);

            // Stored data takes precedence over the state the manager reports. Missing data forces
            // INVALID, and data with auto-enable off forces DISABLED. The reported state is kept
            // only when data exists and auto-enable is on. For example, a trigger whose data has
            // autoEnable false is listed as DISABLED whatever state the manager returns.
            if (triggerData == null) {
                triggerState = EventTriggerState.INVALID;
            } else if (!triggerData.isAutoEnable()) {
                triggerState = EventTriggerState.DISABLED;
            }

            // The action time object itself goes into the row, while the state is converted with
            // name(). Both fall back to "UNKNOWN" when null.
            result.addToRowSet(new Object[]{
                triggerName,
                triggerActionTime != null ? triggerActionTime : "UNKNOWN",
                triggerState != null ? triggerState.name() : "UNKNOWN",
                lastError
            });
        }
        return new SLResponse(result);
    }

    static RowMetaData createResultDescriptor() {
        RowMetaData result = new RowMetaData(10);
        addColumn(result, "Event Trigger");
        addColumn(result, "Trigger Condition");
        addColumn(result, "State");
        addColumn(result, "Last Error");
        return result;
    }
}
