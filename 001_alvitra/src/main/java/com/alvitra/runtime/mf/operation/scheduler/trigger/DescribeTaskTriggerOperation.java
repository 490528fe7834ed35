/*
 * Implements DESCRIBE TASK TRIGGER. convertDslToSl records the optional node target alongside the
 * statement, and doInvoke hands that target to the inherited invoke. invokeLocal looks the trigger
 * up by the name in the statement and builds the answer. It returns a single-value row set for
 * DESCRIPTION, RPL or SELECTOR. With none of those, it returns a name/value summary of the
 * trigger's identity, timestamps, event filters, scope, dispatch mode and enabled state.
 */
package com.alvitra.runtime.mf.operation.scheduler.trigger;

import com.alvitra.runtime.mf.operation.AtNodeOrAtDomainModifier;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.sef.scheduler.AbstractSchedulerOperation;
import com.alvitra.sef.scheduler.EventTaskTrigger;
import com.alvitra.slex.AbstractMFSession;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.Modifier;

/**
 * SL operation: describes task trigger
 */
public class DescribeTaskTriggerOperation extends AbstractTaskTriggerOperation
{
    public final static String NAME = "describe task trigger";

    /**
     * Operation syntax constructor
     */
    public DescribeTaskTriggerOperation()
    {
        createDSLSyntax(NAME);
        // Passes a null filter to the name adviser, whereas disable passes true and alter and drop
        // pass false.
        setAction("DESCRIBE", null);

        // Adding modifiers
        syntax.addModifier((AbstractModifier)((ChoiceModifier)((ChoiceModifier)new ChoiceModifier(false).addModifier(new Modifier("DESCRIPTION"))).addModifier(new Modifier("RPL"))).addModifier(new Modifier("SELECTOR")));
        // Here the at node / at domain clause is built with false, unlike the no-argument form
        // used by set scheduler properties.
        syntax.addModifier(new AtNodeOrAtDomainModifier(false));

        // Set description
        syntax.setDescription("Shows information about the specified task trigger in the current node.");
        syntax.setSyntaxDescription("Optional parameters:\n" +
                                    "\n" +
                                    "   description - Shows the trigger description.\n" +
                                    "   rpl         - Shows the RPL script of the trigger.\n" +
                                    "   selector    - Shows a selector (when clause) used by the trigger to filter incoming events.");
        syntax.setExamples("describe task trigger Test\n" +
                           "describe task trigger Test description\n" +
                           "describe task trigger Test rpl\n" +
                           "describe task trigger Test selector");
    }

    /**
     * Converts DSL statement to SL
     * @param statement DSLStatement
     * @return Operation definition
     * @throws ParsingException Parsing error occurred
     */
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException
    {
        // The node target is captured at parse time, so doInvoke only has to read the field.
        return new Definition(NAME, statement, AtNodeOrAtDomainModifier.getValue(statement));
    }

    /**
     * Invoke operation
     * @param statement Operation definition
     * @param session   Operation session
     * @param timeout   Operation timeout
     * @return Operation result
     * @throws Exception Operation error occurred
     */
    protected SLResponse doInvoke(SLStatement statement, MFSession session, long timeout) throws Exception
    {
        // Uses the node target captured by convertDslToSl. The trailing flags are false, false,
        // whereas set scheduler properties passes true as the first.
        return invoke(((Definition)statement).nodeName, statement, session, timeout, false, false);
    }

    /**
     * Invokes operation locally
     * @param node      Fabric node reference
     * @param statement Operation definition
     * @param session   Operation session
     * @param timeout   Operation timeout
     * @return Operation result
     * @throws Exception Operation error occurred
     */
    public SLResponse invokeLocal(FabricNodeReference node, SLStatement statement, AbstractMFSession session, long timeout) throws Exception
    {
        // Get operation definition
        Definition definition = (Definition)statement;

        // Result row set
        RowSet result = null;

        // Get trigger object
        EventTaskTrigger trigger = getTrigger(definition.statement);

        // Process parameters

        if (definition.statement.existsModifier("DESCRIPTION"))
        {
            // The choice modifier allows at most one of DESCRIPTION, RPL and SELECTOR, and they
            // are tested in that order. Each yields a single value with skipNull applied to it.
            result = new RowSet(createResultDescriptorDescription());
            addValues(result, skipNull(trigger.getDescription()));
        }
        else if (definition.statement.existsModifier("RPL"))
        {
            result = new RowSet(createResultDescriptorRpl());
            addValues(result, skipNull(trigger.getScript()));
        }
        else if (definition.statement.existsModifier("SELECTOR"))
        {
            // Unlike the two branches above, the selector column comes from the generic
            // createResultDescriptor with the heading "Selector".
            result = new RowSet(createResultDescriptor("Selector"));
            addValues(result, skipNull(trigger.getEventSelector()));
        }
        else
        {
            // Default view: one row per property, with the label followed by the value.
            result = new RowSet(createSimpleResultDescriptor());
            addValues(result, "Name", trigger.getName());
            addValues(result, "Author", trigger.getAuthor());
            addValues(result, "Created On", formatDate(trigger.getCreationTime()));
            addValues(result, "Last Modified On", formatDate(trigger.getLastUpdateTime()));

            // Filter fields are null when the trigger was created without that clause or with "*",
            // so they pass through convertNull for display. Name, author, enums and the enabled
            // flag are shown as returned.
            addValues(result, "List", convertNull(trigger.getListName()));
            addValues(result, "Task", convertNull(trigger.getTaskName()));
            addValues(result, "Job", convertNull(trigger.getJobName()));
            addValues(result, "Node", convertNull(trigger.getNodeName()));
            addValues(result, "User", convertNull(trigger.getUserName()));
            addValues(result, "Event Scope", trigger.getEventScope());
            addValues(result, "Dispatch Mode", trigger.getDispatchMode());
            addValues(result, "Enabled", trigger.isEnabled());
        }

        // result has been set by exactly one of the four branches above before it is wrapped here.
        return new SLResponse(result);
    }

    // Operation definition
    protected static class Definition extends AbstractSchedulerOperation.Definition
    {
        /**
         * Package-visible so doInvoke can read the target directly.
         */
        String nodeName;

        Definition(String operationName, DSLStatement statement, String nodeName)
        {
            super(operationName, statement);
            this.nodeName = nodeName;
        }
    }
}
