package com.alvitra.runtime.mf.operation.moderator;

import com.alvitra.lib.utils.StringUtils;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.dispatcher.AbstractModeratorOperation;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.moderator.ComponentReference;
import com.alvitra.sef.moderator.ModeratorUtils;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.ExpressionParameter;

import java.util.Collections;
import java.util.List;

/**
 * Show information about an event producer.
 */
public class DescribeProducerOperation extends AbstractModeratorOperation {
    /**
     * Operation name.
     */
    public static final String NAME = "describe producer";

    /**
     * Creates instance of the operation.
     */
    public DescribeProducerOperation() {
        super(false, true);
        createDSLSyntax(NAME);
        syntax.setAction("DESCRIBE PRODUCER").addActionParameter(new ExpressionParameter("ProducerName"));
        syntax.addModifier((AbstractModifier) new Modifier("EVENTS", false).setSyntaxHintSpace());
        syntax.setDescription(
            "describe producer        - Shows information about the specified event producer.\n" +
            "describe producer events - Shows information about all events bound to the specified event producer."
        );
        syntax.setSyntaxDescription(
            "Parameter ComponentName must have the following format: [<NodeName>://]<ComponentType>.<ComponentName>");
        syntax.addCompletionCommand("list producers");
    }

    /** {@inheritDoc} */
    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
        return new DescribeProducerOperation.Definition(
            statement.getParameter("ProducerName").getValue(),
            statement.existsModifier("EVENTS")
        );
    }

    /** {@inheritDoc} */
    @Override
    protected void doFillCompletionsList(DSLStatementSyntax.DSLStatementCompletion comp, MFSession session,List<String> completions) {
        try {
            // Completion failures are swallowed, so an error here gives fewer suggestions rather
            // than a failed command.
            for (ComponentReference component : callable.getModerator().getComponents(EventScope.INHERITED))
                if (component.hasBoundEventIds()) {
                    // The full name splits into node, type and name tokens; the type and name
                    // decide whether the component is a system one and is left out.
                    List<String> tokens = ModeratorUtils.splitComponentFullName(component.getName());
                    if (!AbstractListEndpointsOperation.isSystemComponent(tokens.get(1), tokens.get(2)))
                        completions.add(component.getName());
                }
        }
        catch (Exception e) {}
    }

    /** {@inheritDoc} */
    @Override
    public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
        ComponentReference component =
                callable.getModerator().lookupComponent(((DescribeProducerOperation.Definition)statement).getProducerName());
        // A component with no bound event IDs is not treated as a producer and gives the same
        // "Producer not found." reply as a missing one.
        return component != null && component.hasBoundEventIds() ?
                new SLResponse(createResult(component, ((Definition) statement).events)) :
                    new SLResponse("Producer not found.", false);
    }

    /**
     * Creates the result of the operation for specified component.
     * 
     * @param component Component reference object.
     * @param events <b>true</b> if result has to display events bound to the component instead
     *        of general information.
     * @return Result of the operation.
     * @throws Exception Operation invocation failed.
     */
    private static RowSet createResult(ComponentReference component, boolean events) throws Exception {
        RowSet result = new RowSet(createResultDescriptor(events));
        // With EVENTS the list of bound IDs is sorted in place; otherwise it is shown as
        // formatEventIds returns it, in the order the component gave it.
        List<String> eventIds = component.listBoundEventIds();
        if (events) {
            Collections.sort(eventIds);
            for (String eventId : eventIds)
                result.addToRowSet(new Object[]{StringUtils.wrapEventId(eventId)});
        }
        else {
            List<String> nameTokens = ModeratorUtils.splitComponentFullName(component.getName());
            // Tokens 0, 1 and 2 are node, type and name, as split by splitComponentFullName.
            result.addToRowSet(new Object[]{"Node", nameTokens.get(0)});
            result.addToRowSet(new Object[]{"Type", nameTokens.get(1)});
            result.addToRowSet(new Object[]{"Name", nameTokens.get(2)});
            // skipNull keeps a missing description from being shown as null.
            result.addToRowSet(new Object[]{"Description", skipNull(component.getDescription())});
            result.addToRowSet(new Object[]{"Model", component.getModel().toString()});
            result.addToRowSet(new Object[]{"Scope", component.getEventScope()});
            result.addToRowSet(new Object[]{"Address", component.getAddress()});
            result.addToRowSet(new Object[]{"Events", formatEventIds(eventIds)});
        }
        return result;
    }

    /**
     * Creates result descriptor for the operation.
     * 
     * @param events <b>true</b> if result will display events bound to the component
     *        instead of general information.
     * @return Result descriptor object.
     */
    private static RowMetaData createResultDescriptor(boolean events) {
        // The column layout must match the rows createResult adds: one column for event IDs, two
        // for properties.
        RowMetaData result = new RowMetaData();
        if (events)
            addColumn(result, "Event Id");
        else {
            addColumn(result, "Property");
            addColumn(result, "Value");
        }
        return result;
    }

    /**
     * Holds definition of this operation.
     */
    public static class Definition extends AbstractSLStatement {
        private String producerName;
        private boolean events = false;

        /**
         * Creates new instance of this operation definition.
         * 
         * @param producerName Name of the producer.
         * @param events <b>true</b> if result has to display events bound to the component
         *        instead of general information.
         */
        public Definition(String producerName, boolean events) {
            super(NAME);
            this.producerName = producerName;
            this.events = events;
        }

        /**
         * Returns name of the producer.
         * 
         * @return Name of the producer.
         */
        public String getProducerName() {
            return producerName;
        }

        /**
         * Returns <b>true</b> if result has to display events bound to the component
         * instead of general information.
         * 
         * @return <b>true</b> if result has to display events.
         */
        public boolean isEvents() {
            return events;
        }
    }
}
