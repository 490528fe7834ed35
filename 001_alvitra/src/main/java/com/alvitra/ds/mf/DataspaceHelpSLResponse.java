package com.alvitra.ds.mf;

import com.alvitra.sdo.operation.HelpSLResponse;

import java.util.Set;

/**
 * Subclass of the generic {@link com.alvitra.sdo.operation.HelpSLResponse}
 * object which allows a dataspace's SL session to respond to requests
 * for help information.
 */
public class DataspaceHelpSLResponse extends HelpSLResponse
{
    /**
     * The constant used to identify the event type.
     */
    public static final String EVENT_ID = "e.sys.sl.DataspaceHelpResponse";

    /**
     * Creates a new, empty help response object.
     */
    public DataspaceHelpSLResponse()
    {
        // The empty response still reports the dataspace event identifier, since getEventId does
        // not depend on the contents.
        super();
    }

    /**
     * Creates a new help response object containing the given set of dataspace
     * command name strings. 
     * 
     * @param contextOperations A set of dataspace command name strings.
     */
    protected DataspaceHelpSLResponse(Set<String> contextOperations)
    {
        super(contextOperations);
    }

    /**
     * Creates a new help response object containing the given sets of command name
     * strings categorized as dataspace commands and foreign (runtime context) commands.
     * 
     * @param contextOperations A set of dataspace command name strings.
     * @param foreignOperations A set of foreign command name strings.
     */
    protected DataspaceHelpSLResponse(Set<String> contextOperations, Set<String> foreignOperations)
    {
        super(contextOperations, foreignOperations);
    }

    /**
     * Creates a new help response object containing the given sets of command name
     * strings categorized as dataspace commands, foreign (runtime context) commands,
     * and session commands.
     * 
     * @param contextOperations A set of dataspace command name strings.
     * @param foreignOperations A set of foreign command name strings.
     * @param sessionOperations A set of session command name strings.
     */
    protected DataspaceHelpSLResponse(Set<String> contextOperations, Set<String> foreignOperations, Set<String> sessionOperations)
    {
        super(contextOperations, foreignOperations, sessionOperations);
    }

    /**
     * Creates a new help response object from a template help response object.
     * 
     * @param template The object to copy.
     */
    protected DataspaceHelpSLResponse(HelpSLResponse template)
    {
        super(template);
    }

    /**
     * Returns the event identifier string for the object.
     * 
     * @return The event ID string.
     */
    @Override
    public String getEventId()
    {
        // Overriding the identifier lets receivers tell a dataspace help response apart from the
        // generic help response type.
        return EVENT_ID;
    }

    /**
     * Returns the string naming the set of commands reserved by a dataspace
     * for its own use during session language interaction.
     * 
     * @return The dataspace session command set name.
     */
    @Override
    protected String getContextColumnName()
    {
        // Heading for the context set passed to the constructors; the base class decides how the
        // columns are laid out.
        return "Dataspace Commands";
    }

    /**
     * Returns the string naming the column of foreign commands returned in
     * response to a help request. The returned string indicates that these are
     * commands available on the Dataspace's runtime context.
     * 
     * @return The column name for the runtime context command set.
     */
    @Override
    protected String getForeignColumnName()
    {
        // The foreign set holds runtime-context commands, so the heading names them as runtime
        // rather than dataspace commands.
        return "Runtime Commands";
    }
}
