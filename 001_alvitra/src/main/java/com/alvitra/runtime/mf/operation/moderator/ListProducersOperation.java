/*
 * Implements "list producers", which writes one row for each component that has bound event ids.
 * An optional EventId narrows this to the components bound to that id. Parsing goes through the
 * base class, which calls createDefinition; invokeLocal then reads the components for the
 * requested event scope, sorts them, and hands each qualifying one to fillResult. fillResult skips
 * system components unless isAll, given the flag and the session, returns true.
 */
package com.alvitra.runtime.mf.operation.moderator;

import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.moderator.ComponentReference;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.sef.moderator.ModeratorUtils;
import com.alvitra.slex.AbstractMFSession;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;

import java.util.Collections;
import java.util.List;

public class ListProducersOperation extends AbstractListEndpointsOperation {
    public static final String NAME = "list producers";

    public ListProducersOperation() {
        super( NAME );
    }

    @Override
    String getEndpointName() {
        return "event producer";
    }

    @Override
    public SLResponse invokeLocal(FabricNodeReference node, SLStatement statement, AbstractMFSession session, long timeout) throws Exception {
        final Definition definition = (Definition)statement;

        RowSet result = new RowSet( createResultDescriptor() );

        List<ComponentReference> components = getComponents( definition.eventScope );
        // Collections.sort orders the returned list in place using ComponentReference's natural
        // ordering, so rows come out in that order.
        Collections.sort( components );

        // The braceless nesting attaches the else to the eventId test. A component with no bound
        // ids is always skipped. With no EventId every remaining component is listed; with one,
        // only those bound to it.
        for ( ComponentReference component : components ) {
            if ( component.hasBoundEventIds() )
                if ( definition.eventId != null )
                {
                    if ( component.isBoundEventId( definition.eventId ) )
                        fillResult( component, definition, session, result );
                }
                else
                    fillResult( component, definition, session, result );
        }

        return new SLResponse( result );
    }

    /**
     * Splits the full name into node, type and name, applies the system-component filter, and
     * appends one six-value row.
     */
    private static void fillResult( ComponentReference component, Definition definition, MFSession session, RowSet result ) throws Exception {
        List<String> nameTokens = ModeratorUtils.splitComponentFullName( component.getName() );
        // Tokens: node, component type, component name.
        if ( isAll( definition.isAll(), session ) || ! isSystemComponent( component.getModel(), nameTokens.get( 2 ) ) )
        {
            // The Events column holds every id bound to the component as joined by formatEventIds,
            // not only the requested id.
            result.addToRowSet(
                nameTokens.get( 0 ),
                nameTokens.get( 1 ),
                nameTokens.get( 2 ),
                component.getModel().toString(),
                component.getEventScope(),
                formatEventIds( component.listBoundEventIds() ));
        }
    }

    /**
     * The six columns follow the argument order of addToRowSet in fillResult.
     */
    private static RowMetaData createResultDescriptor()
    {
        RowMetaData result = new RowMetaData();

        addColumn( result, "Node" );
        addColumn( result, "Type" );
        addColumn( result, "Name" );
        addColumn( result, "Model" );
        addColumn( result, "Scope" );
        addColumn( result, "Events" );

        return result;
    }

    @Override
    Definition createDefinition( DSLStatement dsl ) throws ParsingException
    {
        return new Definition( syntax, dsl );
    }

    public static class Definition extends AbstractListEndpointsOperation.Definition {
        private String eventId;

        /**
         * Used when parsing; EventId stays null when the parameter is absent, which invokeLocal
         * treats as "list every producer".
         */
        Definition( DSLStatementSyntax syntax, DSLStatement dsl ) throws ParsingException {
            super( NAME, syntax, dsl );

            eventId = dsl.existsParameter( "EventId" ) ? dsl.getParameter( "EventId" ).getValue() : null;
        }

        /**
         * Builds the statement directly without parsing, taking the same fields the parsing
         * constructor reads.
         */
        public Definition( String eventId, String nodeName, EventScope eventScope, boolean isAll )
        {
            super( NAME, nodeName, eventScope, isAll );
            this.eventId = eventId;
        }

        public String getEventId() {
            return eventId;
        }
    }
}
