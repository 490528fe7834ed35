/*
 * Alters an existing event trigger by passing the trigger's full syntax to the service, which must
 * act as an EventTriggerManagerDelegate. Parsing and the help text come from the shared
 * alter/create base class. This class supplies the operation object that carries the parsed
 * definition, and invoke reads that definition back. Two static text helpers change trigger
 * syntax: one removes a trailing ENABLED/DISABLED flag, and the other turns a leading ALTER into
 * CREATE while keeping its letter case.
 */
package com.alvitra.sef.service.mf.impl;

import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.EventTriggerManagerDelegate;
import com.alvitra.sef.evtrigger.EventTriggerDefinition;
import com.alvitra.sef.service.mf.operation.AlterEventTriggerOperation;
import com.alvitra.slex.MFSession;
import com.alvitra.tools.lexer.BufferUtils;

/**
 * This class represents implementation alter event trigger operation.
 */
public class AlterEventTriggerOperationImpl extends AbstractAlterCreateEventTriggerOperationImpl {
    public static final String NAME = "alter event trigger";

    public AlterEventTriggerOperationImpl() {
        // The name and the long help text, including the javadoc tags accepted inside the command,
        // go to the base constructor, which builds the syntax.
        super(NAME, "Alters existing event trigger on the specified component." +
                "See RPL syntax specification in corresponding docs." +
                "\n" +
                "\nJavadoc can be defined anywhere in command, preferable at the beginning and should be enclosed in /** and */." +
                "\nJavadoc extends standard html tags with the following tags:" +
                "\n" +
                "\n   Links:" +
                "\n      {@link type#<typename>}                                               - Link to semantic type with specified name." +
                "\n      {@link prototype#<eventId>}                                           - Link to event prototype with specified eventId." +
                "\n      {@link service#<ServiceType>.<ServiceName>}                           - Link to service with specified type and name." +
                "\n      {@link handler#<ServiceType>.<ServiceName>.<HandlerName>}             - Link to service event handler with specified type and name." +
                "\n      {@link collection#[<DataspaceType>].<DataspaceName>.<CollectionName>} - Link to collection in specified dataspace. Default dataspace type is TSPACE." +
                "\n      {@link function#[<DataspaceType>].<DataspaceName>.<FunctionName>}     - Link to function in specified dataspace. Default dataspace type is TSPACE." +
                "\n" +
                "\n   Code tag:" +
                "\n      {@code <some code>} - Formats specified code with specific font." +
                "\n" +
                "\n   Tags, in order they will be in result html:" +
                "\n      @author <authors>              - Authors in javadoc style." +
                "\n      @version <version>             - Version in javadoc style." +
                "\n      @copyright <copyright>         - Copyright in javadoc style." +
                "\n      @since <since version or date> - Since in javadoc style." +
                "\n      @see <link>                    - See also in javadoc style." +
                "\n      @anytag <any text>             - Any tag." +
                "\n      @raises <events>               - Raises events." +
                "\n      @todo <what todo>              - Todo." +
                "\n" +
                "\n    NOTE: Tags should be located at the end of javadoc. One tag ends where another tag starts.\n");

        syntax.setExamples(getEventTriggerSamples());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
        // The statement is the AlterEventTriggerOperation built by createEventTriggerOperation, so
        // this cast matches what parsing produced.
        EventTriggerDefinition definition = ((AlterEventTriggerOperation) statement).getTriggerDefinition();
        // The service object must implement EventTriggerManagerDelegate; otherwise this cast
        // throws ClassCastException.
        EventTriggerManagerDelegate delegate = (EventTriggerManagerDelegate) callable;
        delegate.alterEventTrigger(definition.getFullSyntax());
        return new SLResponse("Trigger '" + definition.getName() + "' successfully altered.");
    }


    /**
     * Removes trailing ENABLED/DISABLED flag from trigger syntax.
     *
     * @param triggerSyntax - trigger syntax.
     * @return trigger syntax without ENABLED/DISABLED flag.
     */
    public static String removeEnableDisableFlag(String triggerSyntax) {
        String matches = "enabled";
        StringBuilder builder = new StringBuilder(triggerSyntax);
        // Trailing whitespace is removed first, so the flag check looks at the real last word.
        while (builder.length() > 0 && BufferUtils.isSpace(builder.charAt(builder.length() - 1))) {
            builder.setLength(builder.length() - 1);
        }
        // The text must be longer than eight characters (the length of "disabled"); shorter text
        // is only trimmed.
        if (builder.length() > matches.length() + 1) {
            String s = builder.substring(builder.length() - (matches.length() + 1)).toLowerCase();
            // For "foo ENABLED", the last eight characters are " enabled", so seven are cut,
            // leaving "foo "; "x DISABLED" does not end with "enabled", so its eight-character
            // "disabled" is cut instead.
            if (s.toLowerCase().endsWith("enabled")) {
                builder.setLength(builder.length() - matches.length());
            } else if (s.toLowerCase().endsWith("disabled")) {
                builder.setLength(builder.length() - (matches.length() + 1));
            }
        }
        // A second trim removes the whitespace that separated the syntax from the removed flag.
        while (builder.length() > 0 && BufferUtils.isSpace(builder.charAt(builder.length() - 1))) {
            builder.setLength(builder.length() - 1);
        }
        return builder.toString();
    }

    /**
     * Replaces ALTER keyword with CREATE.
     *
     * @param triggerSyntax - trigger syntax.
     * @return trigger syntax with Create operation.
     */
    public static String replaceAlterWithCreate(String triggerSyntax) {
        final String keyWord = "alter";
        // pos is where BufferUtils.skipSpacesAndCommends stops when scanning from index 0.
        int pos = BufferUtils.skipSpacesAndCommends(triggerSyntax, 0);
        // Text too short to hold the keyword after pos is returned unchanged, which also keeps the
        // substring below in range.
        if (triggerSyntax.length() < pos + keyWord.length()) {
            return triggerSyntax;
        }
        if (!triggerSyntax.substring(pos, pos + keyWord.length()).equalsIgnoreCase(keyWord)) {
            return triggerSyntax;
        }
        String create = "create";
        // The replacement copies the case of the first two keyword letters: "ALTER" gives
        // "CREATE", "Alter" gives "Create", and "alter" or "aLTER" gives "create".
        if (Character.isUpperCase(triggerSyntax.charAt(pos))) {
            if (Character.isUpperCase(triggerSyntax.charAt(pos + 1))) {
                create = create.toUpperCase();
            } else {
                create = "Create";
            }
        }
        // Everything before pos and everything after the five keyword characters is kept; for
        // example "ALTER EVENT TRIGGER t" becomes "CREATE EVENT TRIGGER t".
        return (pos > 0 ? triggerSyntax.substring(0, pos) : "") + create + triggerSyntax.substring(pos + keyWord.length());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected SLStatement createEventTriggerOperation(EventTriggerDefinition definition) {
        // This hook wraps the parsed definition so that invoke can retrieve it with
        // getTriggerDefinition.
        return new AlterEventTriggerOperation(definition);
    }
}
