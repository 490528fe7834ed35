/*
 * Implements the "list event flows" command, which lists the producers and consumers linked to one
 * event id. convertDslToSl packs the parsed event id, event scope, node name and ALL flag into a
 * Definition. invoke then reads components and event consumers either from one node or, when the
 * node name is "*", from the moderator as a whole. It keeps producers bound to the event id and
 * consumers whose filter matches it, and writes each as a row of one shared nine-column row set.
 * System entries are dropped unless isAll, given the flag and the session, returns true.
 * Completion offers the known event ids wrapped in brackets.
 */
package com.alvitra.runtime.mf.operation.moderator;

import com.alvitra.runtime.mf.operation.AtNodeOrAtDomainModifier;
import com.alvitra.runtime.mf.operation.EventScopeModifier;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.dispatcher.ReservedNames;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.moderator.ComponentReference;
import com.alvitra.sef.moderator.EventConsumerReference;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.sef.moderator.ModeratorUtils;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.EventIdParameter;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class ListEventFlowsOperation extends AbstractNodeOperation {
    public static final String NAME = "list event flows";

    public ListEventFlowsOperation() {
        // Runs before any use of syntax below, since every following call configures the statement
        // syntax made for NAME.
        createDSLSyntax( NAME );

        // The parameter name "EventId" must stay equal to the name convertDslToSl looks up, or the
        // event id is read as null.
        syntax.setAction( "LIST EVENT FLOWS" )
              .addActionParameter( new EventIdParameter( "EventId" ) );

        syntax.addModifier( new AtNodeOrAtDomainModifier() );
        syntax.addModifier( new EventScopeModifier( false, EventScope.INHERITED ) );
        // convertDslToSl tests existsModifier("ALL"), so the modifier name must stay "ALL"; "*" is
        // only an alias that the parser accepts for it.
        syntax.addModifier( (AbstractModifier)new Modifier( "ALL", false ).setAlias( "*" ) );

        // Indents each line of the syntax description by two spaces, so every supported form reads
        // as "  list event flows ...".
        final String prefix = "  " + NAME;

        syntax.setDescription(
            "Returns a list of flows for the specified event." );

        syntax.setSyntaxDescription(
            "Parameter EventId should be put in [] characters.\n\n" + 
            "Optional parameters:\n\n" +
            "   at node     - Specifies the node.\n" +
            "   at domain   - Specifies the whole sysplex.\n" +
            "   event scope - Specifies the event scope (OBSERVABLE, GLOBAL, CLUSTER).\n" +
            "   all         - Specifies if system event flows will be included in the result list.\n\n" +
            "Supported operations:\n\n" +
            prefix + "                                        - List of non-system event flows with any event scope in the current node.\n" +
            prefix + " all                                    - List of all event flows with any event scope in the current node.\n" +
            prefix + " at node <NodeName>                     - List of non-system event flows with any event scope in the specified node.\n" +
            prefix + " at node <NodeName> all                 - List of all event flows with any event scope in the specified node.\n" +
            prefix + " at domain                              - List of non-system event flows with any event scope in the sysplex.\n" +
            prefix + " at domain all                          - List of all event flows with any event scope in the sysplex.\n" +
            prefix + " scope <Scope>                          - List of non-system event flows with the specified event scope in the current node.\n" +
            prefix + " scope <Scope> all                      - List of all event flows with the specified event scope in the current node.\n" +
            prefix + " at node <Node> event scope <Scope>     - List of non-system event flows with the specified event scope in the specified node.\n" +
            prefix + " at node <Node> event scope <Scope> all - List of all event flows with the specified event scope in the specified node.\n" +
            prefix + " at domain event scope <Scope>          - List of non-system event flows with the specified event scope in the sysplex.\n" +
            prefix + " at domain event scope <Scope> all      - List of all event flows with the specified event scope in the sysplex." );

        syntax.setExamples(
            "list event flows [stock.tic.ibm]\n" +
            "list event flows [option.price] at node Pricer.US\n" +
            "list event flows [event.connection.fail] all\n" +
            "list event flows [event.portal.notify] at domain\n" +
            "list event flows [event.portal.notify] at domain event scope global all" );

        syntax.addCompletionCommand( "list event prototypes" );
    }

    @Override
    public SLStatement convertDslToSl( DSLStatement dsl ) throws ParsingException {
        // The event id is null when no EventId parameter was given. The ALL flag is true only when
        // the modifier is present.
        return new Definition(
            dsl.existsParameter( "EventId" ) ? dsl.getParameter( "EventId" ).getValue() : null,
            EventScopeModifier.getValue( syntax, dsl ),
            getNodeName( dsl ),
            dsl.existsModifier( "ALL" ));
    }

    @Override
    public SLResponse invoke( SLStatement statement, MFSession session, long timeout ) throws Exception {
        final Definition definition = (Definition)statement;

        RowSet result = new RowSet( createResultDescriptor() );

        // A node name of exactly "*" leaves node null, so both lookups below go to the moderator
        // and cover every node. Any other name, including null, is passed to getNode.
        FabricNodeReference node = (definition.nodeName != null) && definition.nodeName.equals( "*" ) ?
            null :
            getNode( definition.nodeName );

        // The same node (or null) chooses the source for producers here and for consumers further
        // down, so both halves of the result cover the same scope.
        List<ComponentReference> components = node != null ?
            node.getComponents( definition.eventScope ) :
            callable.getModerator().getComponents( definition.eventScope );

        for ( ComponentReference component : components ) {
            if ( component.isBoundEventId( definition.eventId ) ) {
                // The full component name is split into node, component type and component name.
                // Index 2, the component name, goes with the model into the system-component test.
                List<String> nameTokens = ModeratorUtils.splitComponentFullName( component.getName() );
                // Tokens: node, component type, component name.
                if ( isAll( definition.isAll(), session ) || ! isSystemComponent( component.getModel(), nameTokens.get( 2 ) )) {
                    // In a producer row the Event column repeats the requested id. Consumer Name
                    // and Consumer Mode have no meaning for a producer, so they are filled with
                    // empty strings.
                    result.addToRowSet(
                        definition.eventId,
                        "Producer",
                        nameTokens.get( 0 ),
                        nameTokens.get( 1 ),
                        nameTokens.get( 2 ),
                        component.getModel(),
                        "",
                        "",
                        component.getEventScope() );
                }
            }
        }

        List<EventConsumerReference> consumers = node != null ?
            node.getEventConsumers( definition.eventScope ) :
            callable.getModerator().getEventConsumers( definition.eventScope );

        for ( EventConsumerReference consumer : consumers ) {
            if ( consumer.matchesEventId( definition.eventId ) ) {
                // The consumer full name gives four tokens. Because && binds tighter than ||,
                // every matching consumer is listed when isAll is true. Otherwise a consumer is
                // listed only when its component is not a system component and its consumer name
                // is not reserved.
                List<String> nameTokens = ModeratorUtils.splitConsumerFullName( consumer.getName() );

                // Tokens: node, component type, component name, consumer name.
                if ( isAll( definition.isAll(), session ) || ! AbstractListEndpointsOperation.isSystemComponent( nameTokens.get( 1 ), nameTokens.get( 2 ) ) &&
                    ! ReservedNames.isReserved( nameTokens.get( 3 ) )) {
                    // A consumer reference does not carry the component model, so the owning
                    // component is looked up by address to fill the Component Model column.
                    ComponentReference component = callable.getModerator().lookupComponent( consumer.getComponentAddress() );
                    // In a consumer row the Event column shows the consumer's own event filter
                    // rather than the requested id, so it can differ from what a producer row
                    // shows.
                    result.addToRowSet(
                        consumer.getEventFilter(),
                        "Consumer",
                        nameTokens.get( 0 ),
                        nameTokens.get( 1 ),
                        nameTokens.get( 2 ),
                        component.getModel(),
                        nameTokens.get( 3 ),
                        ModeratorUtils.getConsumerMode( consumer.getExchangeRole() ),
                        consumer.getEventScope() );
                }
            }
        }

        return new SLResponse( result );
    }

    /**
     * The nine column names follow the argument order of both addToRowSet calls in invoke. Adding,
     * removing or reordering a column means changing both calls as well.
     */
    static RowMetaData createResultDescriptor() {
        RowMetaData result = new RowMetaData();

        for ( String elem : Arrays.asList(
            "Event",
            "Role",
            "Node",
            "Component Type",
            "Component Name",
            "Component Model",
            "Consumer Name",
            "Consumer Mode",
            "Event Scope"
            ))
            addColumn( result, elem );

        return result;
    }

    @Override
    protected void doFillCompletionsList( DSLStatementSyntax.DSLStatementCompletion comp, MFSession session, List<String> completions ) {
        // Each cached event id is wrapped in brackets, so "stock.tic.ibm" becomes
        // "[stock.tic.ibm]". This matches the syntax description, which says EventId is written
        // inside [].
        completions.addAll(
            callable.getDatagramPrototypeCache().listEventIds().stream().
            map( eventId -> "[" + eventId + "]" ).
                collect( Collectors.toList() ));
    }

    /**
     * Parsed form of the command that invoke reads. The node name is kept by the parent Definition
     * together with NAME.
     */
    public static class Definition extends AbstractNodeOperation.Definition {
        private String eventId;
        private EventScope eventScope;
        private boolean isAll;

        public Definition( String eventId, EventScope eventScope, String nodeName, boolean isAll ) {
            super( NAME, nodeName );
            this.eventId = eventId;
            this.eventScope = eventScope;
            this.isAll = isAll;
        }

        public String getEventId() {
            return eventId;
        }

        public EventScope getEventScope() {
            return eventScope;
        }

        public boolean isAll() {
            return this.isAll;
        }
    }
}
