/*
 * Implements DESCRIBE ACCESSOR, which reports either the properties of one accessor or the sorted
 * event ids bound to it. The command takes a full accessor name and an optional EVENTS flag;
 * convertDslToSl stores both in a Definition. invoke looks the accessor up through the moderator,
 * takes a column layout from createResultDescriptor according to the flag, and fills rows that
 * match that layout. Name completion offers accessor names from the moderator, leaving out those
 * of system components.
 */
package com.alvitra.runtime.mf.operation.moderator;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.moderator.AccessorReference;
import com.alvitra.sef.moderator.ModeratorUtils;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;
import com.alvitra.slex.lang.OperationTag;
import com.alvitra.slex.lang.SyntaxHint;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.ExpressionParameter;

import java.util.Collections;
import java.util.List;

public class DescribeAccessorOperation extends AbstractNodeOperation
{
    public static final String NAME = "describe accessor";




    public DescribeAccessorOperation()
    {
        createDSLSyntax(NAME);

        syntax.setAction("DESCRIBE ACCESSOR").addActionParameter(new ExpressionParameter("AccessorName"));
        syntax.addModifier(new Modifier("EVENTS", false).setSyntaxHint(SyntaxHint.SPACE));
        syntax.setDescription("Shows information about an accessor with the specified name.");
        syntax.setSyntaxDescription("The name must be in the following format: [<NodeName>://]<ComponentType>.<ComponentName>:<AccessorName>\n" +
                "\n" +
                "Optional parameters:\n" +
                "\n" +
                "   events - Shows information about all events bound to the specified accessor (accessor can raise these events).");

        syntax.setExamples("describe accessor TestNode://Client_TLP.Example:Accessor1");
        syntax.addCompletionCommand("list accessors");
        syntax.addTag(OperationTag.accessor);
    }




    /**
     * Any exception while listing or splitting names is swallowed, so completion offers fewer or
     * no names instead of failing the command line.
     */
    @Override
    protected void doFillCompletionsList(DSLStatementSyntax.DSLStatementCompletion comp, MFSession session, List<String> completions)
    {
        try
        {
            List<String> accessorNames = callable.getModerator().listAccessors();

            for (String accessor : accessorNames)
            {
                List<String> tokens = ModeratorUtils.splitConsumerFullName(accessor);

                // Tokens at positions 1 and 2 of the split full name go to isSystemComponent, and
                // accessors for which it returns true are not offered.
                if (!isSystemComponent(tokens.get(1), tokens.get(2)))
                    completions.add(accessor);
            }
        }
        catch (Exception e)
        {
            // ignore
        }
    }






    @Override
    public SLStatement convertDslToSl(final DSLStatement statement) throws ParsingException
    {
        return new DescribeAccessorOperation.Definition(statement.getParameter("AccessorName").getValue(),
                statement.existsModifier("EVENTS"));
    }




    @Override
    public SLResponse invoke(SLStatement statement, MFSession session, long callTimeoutMillis) throws Exception
    {
        Definition definition = (Definition) statement;

        AccessorReference accessor = callable.getModerator().lookupAccessor(definition.accessorName);

        // An unknown name returns a message response instead of a row set or an exception.
        if (accessor == null)
            return new SLResponse("Accessor not found.", false);

        // The layout must come from the same flag as the branch below, because EVENTS rows hold
        // one value and property rows hold two.
        RowSet result = new RowSet(createResultDescriptor(definition.events));

        if (definition.events)
        {
            final List<String> eventIds = accessor.listBoundEventIds();

            // A null list is treated as no bound events and leaves a header-only row set; ids are
            // sorted in natural string order so the output order is stable.
            if (eventIds != null)
            {
                Collections.sort(eventIds);

                for (String eventId : eventIds)
                    result.addToRowSet(new Object[] {eventId});
            }
        }
        else
        {
            result.addToRowSet(new Object[] {"Node", ModeratorUtils.extractNodeName(accessor.getName())});
            result.addToRowSet(new Object[] {"Component", ModeratorUtils.extractComponentNameFromConsumerName(accessor.getName())});
            result.addToRowSet(new Object[] {"Accessor Name", accessor.getAccessorName()});
            // Reuses the listing command's formatting, so both commands show the accessed
            // component the same way.
            result.addToRowSet(new Object[] {"Accessed Component", ListAccessorsOperation.makeComponentName(accessor, false)});
            result.addToRowSet(new Object[] {"Model", (accessor.getComponentModel() != null ? accessor.getComponentModel() : "")});
            result.addToRowSet(new Object[] {"Scope", accessor.getEventScope()});
            result.addToRowSet(new Object[] {"Auto Switching", accessor.autoSwitching()});
            result.addToRowSet(new Object[] {"SLANG Session Name", skipNull(accessor.getSLSessionName())});
            result.addToRowSet(new Object[] {"Special SLANG Session", accessor.isSpecial()});
            result.addToRowSet(new Object[] {"Instant SLANG Session", accessor.isInstant()});
            result.addToRowSet(new Object[] {"State Listener", accessor.hasStateListener()});
            result.addToRowSet(new Object[] {"Available ", accessor.isAvailable()});
            result.addToRowSet(new Object[] {"Actual Node", skipNull(accessor.getActualNodeName())});
            // getSession is only called when the accessor is available; otherwise null is passed
            // to skipNull.
            result.addToRowSet(new Object[] {"Accessor Session", skipNull(accessor.isAvailable() ? accessor.getSession().getSessionName() : null)});

            List<String> events = accessor.listBoundEventIds();
            // Shows only whether any event is bound, true for a non-null, non-empty list; the ids
            // themselves need the EVENTS flag.
            result.addToRowSet(new Object[] {"Events", (events != null && !events.isEmpty())});
        }

        return new SLResponse(result);
    }






    /**
     * With events true there is one column, "Event Id"; with false there are two, "Property" and
     * "Value", matching the two-element rows of the property branch.
     */
    private static RowMetaData createResultDescriptor(boolean events)
    {
        RowMetaData result = new RowMetaData();

        if (events)
            addColumn(result, "Event Id");
        else
        {
            addColumn(result, "Property");
            addColumn(result, "Value");
        }

        return result;
    }






    /**
     * events starts as false, but the constructor always overwrites it with the parsed flag.
     */
    public static class Definition extends AbstractSLStatement
    {
        private String accessorName;
        private boolean events = false;


        public Definition(final String accessorName, final boolean events)
        {
            super(NAME);
            this.accessorName = accessorName;
            this.events = events;
        }


        public String getAccessorName()
        {
            return accessorName;
        }

        public boolean isEvents()
        {
            return events;
        }
    }
}
