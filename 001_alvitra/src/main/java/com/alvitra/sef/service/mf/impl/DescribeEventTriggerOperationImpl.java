/*
 * Implements DESCRIBE EVENT TRIGGER, which reports one trigger in a chosen mode: its full
 * definition text, its script body, the events it consumes and raises, its extracted
 * documentation, or a property table. convertDslToSl maps the optional mode and comment-stripping
 * modifiers into a DescribeEventTriggerOperation. invoke first checks that the trigger exists. It
 * then gets the trigger's definition from the trigger manager, re-parsing the stored syntax
 * through CreateEventTriggerOperationImpl when no definition object is held. Finally it builds a
 * row set whose columns depend on the mode. On these paths the inherited callable is cast both to
 * ServiceContext and to EventTriggerManagerDelegate, so it must implement both.
 */
package com.alvitra.sef.service.mf.impl;

import com.alvitra.Trace;
import com.alvitra.lib.utils.StringUtils;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.mf.admin.DatagramFactoryException;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.EventTriggerManagerDelegate;
import com.alvitra.sef.EventTriggerState;
import com.alvitra.sef.evtrigger.EventTriggerCompiledDefinition;
import com.alvitra.sef.evtrigger.EventTriggerDefinition;
import com.alvitra.sef.evtrigger.TriggerActionTime;
import com.alvitra.sef.service.ServiceContext;
import com.alvitra.sef.service.mf.operation.DescribeEventTriggerOperation;
import com.alvitra.service.osf.config.ActiveEvent;
import com.alvitra.service.osf.evh.EventHandler;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.IdentifierParameter;
import com.alvitra.tools.lexer.BufferUtils;

import java.util.List;

/**
 * DESCRIBE EVENT TRIGGER operation.
 */
public class DescribeEventTriggerOperationImpl extends AbstractServiceOperation
{
    /**
     * Operation name.
     */
    public static final String NAME = "describe event trigger";

    /**
     * Possible modes of describing trigger.
     */
    public enum DescribeMode
    {
        /**
         * DEF and DEFINITION share one branch in invoke. convertDslToSl uppercases the user's
         * token before valueOf, so a token such as "events" selects EVENTS.
         */
        DEF, DEFINITION, BODY, EVENTS, DOC, PROPERTIES;
    }

    public DescribeEventTriggerOperationImpl()
    {
        createDSLSyntax(NAME);
        syntax.setAction("DESCRIBE EVENT TRIGGER")
                .addActionParameter(new IdentifierParameter("TriggerName"));

        // The choices offered for mode are the DescribeMode constant names. When the modifier is
        // absent, convertDslToSl defaults to DEFINITION.
        syntax.addModifier((ChoiceModifier) new ChoiceModifier("mode").addPossibleValues(DescribeMode.class).setRequired(
                false));
        // An optional "comment" choice that groups NO COMMENT (named noComment) and NO DOC (named
        // nodoc). convertDslToSl queries the inner names, not "comment".
        syntax.addModifier((AbstractModifier) ((ChoiceModifier) new ChoiceModifier("comment").addModifier(
                (AbstractModifier) new Modifier("NO COMMENT").setName("noComment"))).addModifier(
                (AbstractModifier) new Modifier("NO DOC").setName("nodoc")).setRequired(false));

        syntax.setDescription("Provides information about the specified event trigger.");

        syntax.addCompletionCommand("list event triggers");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException
    {
        DescribeMode mode = DescribeMode.DEFINITION;
        if (statement.getModifier("mode").isPresent())
            mode = DescribeMode.valueOf(statement.getModifier("mode").getToken().toUpperCase());
        // Each flag is true only when its inner modifier was present. removeComments below turns
        // the two flags into the text filtering.
        return new DescribeEventTriggerOperation(statement.getParameter("TriggerName").getValue(), mode, statement.getModifier(
                "noComment").isPresent(), statement.getModifier("nodoc").isPresent());
    }

    @Override
    protected void doFillCompletionsList(DSLStatementSyntax.DSLStatementCompletion comp, MFSession session, List<String> completions)
    {
        EventTriggerManagerDelegate triggerManagerDelegate = (EventTriggerManagerDelegate) callable;
        // The candidates are every trigger name the manager reports, regardless of the completion
        // context.
        completions.addAll(triggerManagerDelegate.listEventTriggers());
    }

    /**
     * Returns result descriptor for event trigger definition text.
     * 
     * @param name
     *            define definition name.
     * @return result definition.
     */
    private static RowMetaData createResultDescriptorSimple(String name)
    {
        // A single-column descriptor whose header is the given name, for example "Body" in BODY
        // mode.
        RowMetaData result = new RowMetaData(10);
        addColumn(result, name);
        return result;
    }

    /**
     * Returns result descriptor for event trigger properties.
     * 
     * @return result descriptor for event trigger properties.
     */
    static RowMetaData createResultDescriptorProperties()
    {
        RowMetaData result = new RowMetaData(10);
        addColumn(result, "Property");
        addColumn(result, "Value");

        return result;
    }

    /**
     * Returns result descriptor for event trigger events.
     * 
     * @return result descriptor for event trigger events.
     */
    static RowMetaData createResultDescriptorEvents()
    {
        // Four columns, matching the event rows built in EVENTS mode: the wrapped event id, the
        // Actionable or Source type, the selector and the data model.
        RowMetaData result = new RowMetaData();
        addColumn(result, "Event");
        addColumn(result, "Type");
        addColumn(result, "Selector");
        addColumn(result, "Model");

        return result;
    }

    @Override
    public SLResponse invoke(SLStatement definition, MFSession session, long timeout) throws Exception
    {
        // Every DescribeMode constant has a case in the switch below, so each mode assigns a row
        // set here.
        RowSet result = null;
        DescribeEventTriggerOperation operation = (DescribeEventTriggerOperation) definition;

        ServiceContext handlersSource = (ServiceContext) callable;
        // Existence is checked on the service context before any definition lookup, so the
        // re-parse path runs only for triggers that the context knows.
        if (!handlersSource.existsEventTrigger(operation.getTriggerName()))
            return new SLResponse("Specified trigger '" + operation.getTriggerName() + "' does not exist.", false);

        // The definition is fetched once and shared by all modes.
        EventTriggerDefinition trigger = getOrCreateEventTriggerDefinition(operation);

        switch (operation.getMode())
        {
            case DEF:
            case DEFINITION:
                result = new RowSet(createResultDescriptorSimple("Definition"));
                // Applies the NO COMMENT or NO DOC option to the complete definition text.
                result.addToRowSet(new Object[] { removeComments(trigger.getFullSyntax(), operation) });
                break;

            case BODY:
                result = new RowSet(createResultDescriptorSimple("Body"));
                // BODY returns only the trigger script, filtered by the same comment options.
                result.addToRowSet(new Object[] { removeComments(trigger.getTriggerScript(), operation) });
                break;

            case EVENTS:
            {
                result = new RowSet(createResultDescriptorEvents());
                // A missing or empty selector becomes the literal "x". Below, "x" marks that the
                // trigger has no selector of its own, so a trigger whose selector is literally "x"
                // is treated the same way.
                String selector = trigger.getEventSelector();
                if (selector == null || selector.length() == 0)
                    selector = "x";
                String eventId;
                // For BEFORE triggers the consumed event is the handler's request event. The
                // reported selector therefore merges the handler's request selector with the
                // trigger's own selector.
                if (trigger.getTriggerActionTime() == TriggerActionTime.BEFORE)
                {
                    // A BEFORE trigger's handler name must resolve to a handler in this context,
                    // because its methods are called without a null check.
                    EventHandler handler = handlersSource.getEventHandler(trigger.getEventHandlerName());
                    // Example: a trigger selector "a > 1" with handler selector "b" gives "(b) &&
                    // (a > 1)". With no trigger selector the handler's selector is used alone.
                    // With neither selector, the check below restores "x".
                    if (selector.equals("x"))
                        selector = handler.getRequestSelector();
                    else if (handler.getRequestSelector() != null && handler.getRequestSelector().length() > 0)
                        selector = "(" + handler.getRequestSelector() + ") && (" + selector + ")";
                    if (selector == null || selector.length() == 0)
                        selector = "x";
                    eventId = handler.getRequestEventId();
                }
                else
                {
                    // Other action times report the trigger's own actionable event id and keep the
                    // selector computed above.
                    eventId = trigger.getActionableEventId();
                }
                // The first row is always the consumed event, typed Actionable. resolveEventModel
                // yields "Unknown" when no model can be resolved.
                result.addToRowSet(new Object[] { StringUtils.wrapEventId(eventId), ActiveEvent.ActiveEventType.Actionable.toString(),
                        selector, resolveEventModel(eventId) });

                // Raised events come only from a compiled definition. A definition that is not an
                // EventTriggerCompiledDefinition produces the actionable row alone.
                if (trigger instanceof EventTriggerCompiledDefinition)
                {
                    for (String raisedEventId : ((EventTriggerCompiledDefinition) trigger).getRaisedEventIds())
                    {
                        // Each raised event is listed as a Source row and repeats the same
                        // selector as the actionable row.
                        result.addToRowSet(new Object[] { StringUtils.wrapEventId(raisedEventId),
                                ActiveEvent.ActiveEventType.Source.toString(), selector, resolveEventModel(raisedEventId) });
                    }
                }
                break;
            }

            case DOC:
                result = new RowSet(createResultDescriptorSimple("Doc"));
                // DOC ignores the comment options and returns the javadoc extracted from the full
                // definition.
                result.addToRowSet(new Object[] { BufferUtils.extractUnwrappedJavaDoc(trigger.getFullSyntax()) });
                break;

            case PROPERTIES:
            {
                result = new RowSet(createResultDescriptorProperties());
                // These placeholders remain unless the definition is compiled, because raised
                // events and advisory capability are read only from the compiled form.
                String eventIds = "trigger not compiled";
                String advisoryCapable = "trigger not compiled";
                if (trigger instanceof EventTriggerCompiledDefinition)
                {
                    eventIds = ((EventTriggerCompiledDefinition) trigger).getRaisedEventIds().toString();
                    advisoryCapable = Boolean.toString(((EventTriggerCompiledDefinition) trigger).isAdvisoryCapable());
                }
                EventTriggerManagerDelegate delegate = (EventTriggerManagerDelegate) callable;
                EventTriggerState triggerState = delegate.getTriggerState(operation.getTriggerName());
                // A trigger for which the manager reports no state is shown as NOT_INITIALIZED. A
                // missing last error is shown as "---".
                if (triggerState == null)
                    triggerState = EventTriggerState.NOT_INITIALIZED;
                String lastError = delegate.getLastError(operation.getTriggerName());
                if (lastError == null)
                    lastError = "---";
                result.addToRowSet(new Object[] { "Name", operation.getTriggerName() });
                result.addToRowSet(new Object[] { "Event Scope", trigger.getEventScope() });
                result.addToRowSet(new Object[] { "Trigger Condition", trigger.getTriggerActionTime().toString() });
                // A null handler name and a null selector are each shown as "none".
                result.addToRowSet(new Object[] { "Event Handler Name",
                        trigger.getEventHandlerName() != null ? trigger.getEventHandlerName() : "none" });
                result.addToRowSet(new Object[] { "Actionable Event", StringUtils.wrapEventId(trigger.getActionableEventId()) });
                result.addToRowSet(new Object[] { "Source Events", eventIds });
                result.addToRowSet(new Object[] { "Advisory Capable", advisoryCapable });
                result.addToRowSet(new Object[] { "RPL Expression", trigger.getEventSelector() != null ? trigger.getEventSelector()
                        : "none" });
                result.addToRowSet(new Object[] { "State", triggerState });
                result.addToRowSet(new Object[] { "Last Error", lastError });
                break;
            }
        }

        // In every mode the response wraps the row set built by the matching case.
        return new SLResponse(result);
    }

    /**
     * Gets or creates new instance of event trigger definition.
     * 
     * @param operation
     *            instance of operation to describe.
     * @return instance of event trigger definition.
     * @throws Exception
     *             on errors.
     */
    private EventTriggerDefinition getOrCreateEventTriggerDefinition(DescribeEventTriggerOperation operation) throws Exception
    {
        // Prefers the definition object the manager already holds. A null result means only the
        // stored syntax text is available.
        EventTriggerDefinition trigger = ((EventTriggerManagerDelegate) callable).getEventTriggerDefinition(operation.getTriggerName());
        if (trigger == null)
        {
            // A new CreateEventTriggerOperationImpl is used purely as a parser, turning the stored
            // CREATE text into a DSL statement. Any parse error propagates out of invoke.
            DSLStatement statement = new CreateEventTriggerOperationImpl().parseDsl(
                    ((EventTriggerManagerDelegate) callable).getEventTriggerSyntax(operation.getTriggerName()));
            // The static parseEventTriggerSlangDefinition converts the DSL statement into a
            // definition, so every mode works the same whether or not the manager held one.
            trigger = CreateEventTriggerOperationImpl.parseEventTriggerSlangDefinition(statement);
        }
        return trigger;
    }

    /**
     * Removes comments from source code, if need to.
     * 
     * @param source
     *            source code.
     * @param operation
     *            source operation.
     * @return operated source string.
     */
    private String removeComments(String source, DescribeEventTriggerOperation operation)
    {
        // At most one filter is applied, and noComment takes precedence when both flags are set.
        // With neither flag set the source is returned unchanged.
        if (operation.isNoComment())
            source = BufferUtils.removeComments(source);
        else if (operation.isNodoc())
            source = BufferUtils.removeJavaDoc(source);
        return source;
    }

    /**
     * Tries to resolve event data model. If model not found, then "Unknown" is returned.
     * 
     * @param eventId
     *            event ID to get data model.
     * @return data model or "Unknown".
     */
    private Object resolveEventModel(String eventId)
    {
        try
        {
            // The model is looked up by event id in the runtime's datagram prototype cache.
            return RuntimeContext.getInstance().getDatagramPrototypeCache().getModel(eventId);
        }
        catch (DatagramFactoryException e)
        {
            // A missing model is only logged at debug level; it does not fail the describe.
            Trace.logDebug(this, "Event model not found for event [" + eventId + "]. Cause: " + e.getMessage());
        }
        // Returned only when the lookup throws DatagramFactoryException. Other exceptions
        // propagate to the caller.
        return "Unknown";
    }
}
