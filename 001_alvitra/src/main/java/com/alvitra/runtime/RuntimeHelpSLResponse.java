/*
 * Help response for the runtime that reuses HelpSLResponse and fixes only its event id and its two
 * column titles. Context operations appear under "Runtime Commands" and foreign ones under
 * "Dataspace Commands". The constructors pass their operation sets, or an existing help response,
 * straight to the superclass.
 */
package com.alvitra.runtime;

import com.alvitra.sdo.operation.HelpSLResponse;

import java.util.Set;

public class RuntimeHelpSLResponse
        extends HelpSLResponse {

    /**
     * getEventId returns this value, so every instance reports it regardless of how it was built.
     */
    public static final String EVENT_ID = "e.sys.sl.RuntimeHelpResponse";

    public RuntimeHelpSLResponse() {
    }

    protected RuntimeHelpSLResponse(Set<String> contextOperations) {

        super(contextOperations);
    }

    protected RuntimeHelpSLResponse(Set<String> contextOperations, Set<String> foreignOperations) {

        super(contextOperations, foreignOperations);
    }

    protected RuntimeHelpSLResponse(Set<String> contextOperations, Set<String> foreignOperations, Set<String> sessionOperations) {

        super(contextOperations, foreignOperations, sessionOperations);
    }

    protected RuntimeHelpSLResponse(HelpSLResponse helpResponse) {

        super(helpResponse);
    }

    @Override
    public String getEventId() {

        return EVENT_ID;
    }

    @Override
    protected String getContextColumnName() {

        return "Runtime Commands";
    }

    @Override
    protected String getForeignColumnName() {

        return "Dataspace Commands";
    }

}
