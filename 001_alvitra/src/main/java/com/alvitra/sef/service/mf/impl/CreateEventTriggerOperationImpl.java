/*
 * Implements the CREATE EVENT TRIGGER command. The constructor registers the command name, the
 * help text and the example list with the inherited alter/create syntax.
 * createEventTriggerOperation supplies the statement type that wraps a parsed
 * EventTriggerDefinition. invoke sends that trigger's full definition text to the trigger manager
 * delegate. Parser failures that surface wrapped in a ServiceConfigurationException are unwrapped,
 * so the caller receives the parser's own exception. DescribeEventTriggerOperationImpl also
 * creates an instance of this class to re-parse stored trigger text.
 */
package com.alvitra.sef.service.mf.impl;

import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.EventTriggerManagerDelegate;
import com.alvitra.sef.evtrigger.EventTriggerDefinition;
import com.alvitra.sef.service.mf.operation.CreateEventTriggerOperation;
import com.alvitra.service.osf.config.ServiceConfigurationException;
import com.alvitra.slex.MFSession;
import com.alvitra.tools.parser.AbstractParserException;

/**
 *  Implementation of CREATE EVENT TRIGGER operation. Creates and compiles an event trigger.
 */
public class CreateEventTriggerOperationImpl extends AbstractAlterCreateEventTriggerOperationImpl
{

    /**
     * Operation name.
     */
    public static final String NAME = "create event trigger";

    /**
     * The name and help text go to the shared alter/create base. The text documents the javadoc
     * link forms and tags that a trigger definition may carry, listed in the order they appear in
     * the generated HTML.
     */
    public CreateEventTriggerOperationImpl()
    {
        super(NAME, "Creates and compiles new event trigger on the specified component.\n"
                + "See RPL syntax specification in corresponding docs.\n\n"
                + "Javadoc can be defined anywhere in command, preferable at the beginning and should be enclosed in /** and */.\n"
                + "Javadoc extends standard html tags with the following tags:\n\n"
                + "   Links:\n"
                + "      {@link type#<typename>}                                               - Link to semantic type with specified name.\n"
                + "      {@link prototype#<eventId>}                                           - Link to event prototype with specified eventId.\n"
                + "      {@link service#<ServiceType>.<ServiceName>}                           - Link to service with specified type and name.\n"
                + "      {@link handler#<ServiceType>.<ServiceName>.<HandlerName>}             - Link to service event handler with specified type and name.\n"
                + "      {@link collection#[<DataspaceType>].<DataspaceName>.<CollectionName>} - Link to collection in specified dataspace. Default dataspace type is TSPACE.\n"
                + "      {@link function#[<DataspaceType>].<DataspaceName>.<FunctionName>}     - Link to function in specified dataspace. Default dataspace type is TSPACE.\n\n"
                + "   Code tag:\n"
                + "      {@code <some code>} - Formats specified code with specific font.\n\n"
                + "   Tags, in order they will be in result html:\n"
                + "      @author <authors>              - Authors in javadoc style.\n"
                + "      @version <version>             - Version in javadoc style.\n"
                + "      @copyright <copyright>         - Copyright in javadoc style.\n"
                + "      @since <since version or date> - Since in javadoc style.\n"
                + "      @see <link>                    - See also in javadoc style.\n"
                + "      @anytag <any text>             - Any tag.\n"
                + "      @raises <events>               - Raises events.\n"
                + "      @todo <what todo>              - Todo.\n\n"
                + "    NOTE: Tags should be located at the end of javadoc. One tag ends where another tag starts.\n");

        // The example list comes from an inherited method rather than being written here.
        syntax.setExamples(getEventTriggerSamples());
    }

    /**
     * Wraps the parsed definition in a CreateEventTriggerOperation. invoke casts the statement
     * back to that type, so any other statement class fails there with ClassCastException.
     */
    @Override
    protected SLStatement createEventTriggerOperation(EventTriggerDefinition definition)
    {
        return new CreateEventTriggerOperation(definition);
    }

    @Override
    public SLResponse invoke(SLStatement definition, MFSession session, long timeout) throws Exception
    {
        EventTriggerDefinition triggerDefinition = ((CreateEventTriggerOperation) definition).getTriggerDefinition();

        // callable is the inherited target object, and this operation requires that it implements
        // EventTriggerManagerDelegate.
        EventTriggerManagerDelegate delegate = (EventTriggerManagerDelegate) callable;
        try
        {
            // The manager receives the definition's full text, not the parsed object. A parse
            // failure raised there can arrive wrapped in ServiceConfigurationException, which the
            // catch below handles.
            delegate.addEventTrigger(triggerDefinition.getFullSyntax());
        }
        catch (ServiceConfigurationException e)
        {
            // Only the direct cause is examined. A parser exception nested one level deeper stays
            // wrapped, and any other cause rethrows the original configuration exception
            // unchanged.
            if (e.getCause() instanceof AbstractParserException)
                throw (AbstractParserException) e.getCause();
            else
                throw e;
        }
        // The success message uses the name from the parsed definition, not anything returned by
        // the manager.
        return new SLResponse("Trigger '" + triggerDefinition.getName() + "' successfully created.");
    }
}
