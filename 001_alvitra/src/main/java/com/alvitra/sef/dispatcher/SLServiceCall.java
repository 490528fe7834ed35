/*
 * Data object that names one service operation from a fixed set, together with its positional
 * arguments, and travels under its own event id.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.sdo.CloneableDataObject;

final class SLServiceCall extends CloneableDataObject {

    /**
     * Event id under which these calls are raised.
     */
    static final String EVENT_ID = "e.sys.sl.ServiceCall";

    /**
     * Operations that can be requested; which arguments each one expects is agreed between whoever
     * builds and reads the call, and nothing here checks it.
     */
    enum Operation {
        INVOKE_BY_EVENT_HANDLER,
        LOOKUP_EVENT_HANDLER,
        LOOKUP_EVENT_HANDLER_BY_METHOD,
        IS_EVENT_HANDLER_VALID,
        GET_EVENT_HANDLERS,
        LIST_EVENT_HANDLERS,
        LIST_ACTIVE_EVENTS,
        GET_EVENT_HANDLER_PARAMETER_NAME,
        GET_EVENT_HANDLER_METHOD_INFO,

        ADD_EVENT_TRIGGER,
        ALTER_EVENT_TRIGGER,
        ENABLE_EVENT_TRIGGER,
        DISABLE_EVENT_TRIGGER,
        REMOVE_EVENT_TRIGGER,
        GET_EVENT_TRIGGER_DEFINITION,
        GET_EVENT_TRIGGER_SYNTAX,
        GET_EVENT_TRIGGER_DEFINITIONS,
        REMOVE_ALL_EVENT_TRIGGERS,
        GET_LAST_ERROR,
        GET_TRIGGER_STATE,
        GET_TRIGGER_ACTION_TIME,
        COMPILE_EVENT_TRIGGER,
        GET_TRIGGER_AUTO_ENABLE,
        SET_TRIGGER_AUTO_ENABLE,
        GET_EVENT_TRIGGER_DATA,


        LIST_EVENT_TRIGGERS,
        HAS_EVENT_TRIGGERS,
        EXIST_EVENT_TRIGGER,

        HAS_SINK_EVENTS,
        LIST_SINK_EVENTS,

        LIST_ACTIONABLE_EVENTS,
        HAS_ACTIONABLE_EVENTS,
        EXISTS_ACTIONABLE_EVENTS,
    }

    private Operation operation;
    private Object[] parameters;

    /**
     * Leaves operation and parameters null.
     */
    SLServiceCall() {
    }

    SLServiceCall(Operation operation, Object[] parameters) {
        this.operation = operation;
        this.parameters = parameters;
    }

    Operation getOperation() {
        return operation;
    }

    /**
     * Returns the stored array itself, so changes made by a caller show up in this object.
     */
    Object[] getParameters() {
        return parameters;
    }
}
