/*
 * Help response for drop box connections. Each constructor forwards to the base constructor of the
 * same shape, and only the event id and the title of the context operations column change.
 */
package com.alvitra.sef.dropbox.dsl;

import com.alvitra.sdo.operation.HelpSLResponse;

import java.util.Set;

public class DropBoxHelpSLResponse extends HelpSLResponse {
    /**
     * Returned by getEventId in place of the base response's id.
     */
    public static final String EVENT_ID = "e.sys.sl.DropBoxHelpResponse";

    public DropBoxHelpSLResponse() {
        super();
    }

    protected DropBoxHelpSLResponse(Set<String> contextOperations) {
        super(contextOperations);
    }

    protected DropBoxHelpSLResponse(Set<String> contextOperations, Set<String> foreignOperations) {
        super(contextOperations, foreignOperations);
    }

    protected DropBoxHelpSLResponse(Set<String> contextOperations, Set<String> foreignOperations, Set<String> sessionOperations) {
        super(contextOperations, foreignOperations, sessionOperations);
    }

    protected DropBoxHelpSLResponse(HelpSLResponse other) {
        super(other);
    }

    @Override
    public String getEventId() {
        return EVENT_ID;
    }

    @Override
    protected String getContextColumnName() {
        return "DropBox Commands";
    }
}
