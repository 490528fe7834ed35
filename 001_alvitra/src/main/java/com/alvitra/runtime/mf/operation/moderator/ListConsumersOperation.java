/*
 * Implements "list consumers" and "list consumers request" on top of
 * AbstractListEndpointsOperation. It replaces the action, compact syntax, description and examples
 * with consumer-specific text and tags the command as session-related. invokeLocal takes either
 * the request consumers or the general consumers of the moderator's fabric node for the requested
 * scope, then passes them to the static addConsumers. addConsumers sorts them and may keep only
 * event consumers that match an event id. fillResult turns each remaining consumer that passes the
 * system and sysadmin checks into a row of strings, padded to the length of DESCRIPTOR_ELEMENTS.
 */
package com.alvitra.runtime.mf.operation.moderator;

import com.alvitra.lib.dispatcher.ConsumerState;
import com.alvitra.lib.utils.StringUtils;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.moderator.ComponentReference;
import com.alvitra.sef.moderator.ConsumerReference;
import com.alvitra.sef.moderator.EventConsumerReference;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.sef.moderator.Moderator;
import com.alvitra.sef.moderator.ModeratorUtils;
import com.alvitra.sef.moderator.RequestConsumerReference;
import com.alvitra.slex.AbstractMFSession;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;
import com.alvitra.slex.lang.OperationTag;
import com.alvitra.slex.lang.modifier.Modifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ListConsumersOperation extends AbstractListEndpointsOperation {
    public static final String NAME = "list consumers";

    public ListConsumersOperation() {
        super( NAME );
    }

    @Override
    protected void createDSLSyntax( String name ) {
        // The super call runs first, so the session tag is added to the syntax it configures.
        super.createDSLSyntax( name );
        syntax.addTag( OperationTag.session );
    }

    @Override
    String getEndpointName() {
        return "consumer";
    }

    @Override
    void setAction( String name ) {
        // The action is fixed to LIST CONSUMERS whatever name is passed. The optional REQUEST
        // keyword sets Definition.isRequest.
        syntax.setAction( "LIST CONSUMERS" )
                .addModifier( new Modifier( "REQUEST", false ).setSyntaxHintSpace() );
    }

    @Override
    void setCompactSyntax() {
        syntax.setCompactSyntax(

                "list consumers [request] [for <EventId>]\n" +
                "   [{at | @} {node <NodeName> | domain}]\n" +
	            "   [event scope {observable | global | cluster}]\n" +
                "   [all | *]\n" +
                "list consumers console\n" );
    }

    @Override
    String getMainDescription( String name, String endpointsName ) {
        return

                "list consumers         - Returns a list of non-system consumers in the current node.\n" +
                "list consumers request - Returns a list of non-system request consumers in the current node.\n" +
                "list consumers console - Returns a list of all special consumers in the SLANG tool console.\n";
    }

    @Override
    String getSpecificExamples() {
        return
                "\n" +
                "list consumers request\n" +
                "list consumers request all\n" +
                "list consumers request at node Sample2\n" +
                "list consumers request at domain all\n" +
                "list consumers console" ;
    }

    @Override
    public SLResponse   invokeLocal( FabricNodeReference node, SLStatement statement, AbstractMFSession session, long timeout ) throws Exception {
        Definition definition = (Definition) statement;

        RowSet  result = new RowSet( createResultDescriptor() );

        addConsumers( getConsumers( definition.isRequest, definition.eventScope ), definition, session, callable.getModerator(), result );

        return new SLResponse( result );
    }

    @SuppressWarnings("unchecked")
    private List<? extends ConsumerReference>   getConsumers( boolean isRequest, EventScope eventScope ) throws
                                                                                                             FabricException {
        // The raw List cast lets both branches share one wildcard return type; the suppressed
        // warning covers that unchecked conversion.
        return (isRequest) ?
                callable.getModerator().getFabricNode().getRequestConsumers( eventScope ) :
                (List) callable.getModerator().getFabricNode().getConsumers( eventScope );
    }

    /**
     * Generic, so event and request consumer lists can both be passed. The list is sorted in
     * place. A null definition disables the event-id filter and, through fillResult, the all flag.
     */
    public static <T extends ConsumerReference> void    addConsumers( List<T> consumers, Definition definition, MFSession session, Moderator moderator,
                                                                      RowSet result ) throws Exception {
        Collections.sort( consumers );

        for ( ConsumerReference consumer : consumers ) {
            // The event-id filter applies only to non-request listings that name an event id. In
            // that case only EventConsumerReference instances with matchesEventId true are kept,
            // and every other consumer type is dropped.
            if ( definition != null && !definition.isRequest && definition.eventId != null ) {
                if ( (consumer instanceof EventConsumerReference) && ((EventConsumerReference)consumer).matchesEventId( definition.eventId ) )
                    fillResult( consumer, definition, session, moderator, result );
            }
            else {
                fillResult( consumer, definition, session, moderator, result );
            }
        }
    }

    private static void fillResult( ConsumerReference consumer, Definition definition, MFSession session, Moderator moderator,
                                    RowSet result ) throws Exception {
        // A null definition is treated as all being false, so system consumers stay hidden unless
        // the inherited isAll check passes for the session.
        fillResult( consumer, (definition != null) && definition.isAll(), session, moderator, result );
    }

    private static void fillResult( ConsumerReference consumer, boolean isAll, MFSession session, Moderator moderator, RowSet result ) throws Exception {
        // Tokens 0 to 3 fill the Node, Component Type, Component Name and Consumer Name columns;
        // tokens 1 to 3 also decide whether the consumer is a system consumer.
        final List<String>  tokens = ModeratorUtils.splitConsumerFullName( consumer.getName() );

        if ( !isAll( isAll, session ) && isSystemConsumer( tokens.get( 1 ), tokens.get( 2 ), tokens.get( 3 ) ) )
            return;

        // A second filter on the component that owns the consumer; a consumer that fails it leaves
        // no row.
        if ( !checkSysadmin( consumer, moderator, session ) )
            return;

        List<String>    element = new ArrayList<String>( result.getRowMetaData().getColumnCount() );
        Collections.addAll( element,
                            tokens.get( 0 ),
                            tokens.get( 1 ),
                            tokens.get( 2 ),
                            tokens.get( 3 ),
                            ModeratorUtils.getConsumerMode( consumer.getExchangeRole() ),
                            consumer.getEventScope().name() );

        // Event consumers show their event ids, followed by " when (<selector>)" only if a
        // selector is set. Request consumers show the wrapped "#" marker instead.
        if ( consumer instanceof EventConsumerReference ) {
            element.add( getEventIds( (EventConsumerReference)consumer ) + ((((EventConsumerReference)consumer).getEventSelector() != null) ?
                                          " when (" + ((EventConsumerReference)consumer).getEventSelector() + ")" : "") );
        }
        else if ( consumer instanceof RequestConsumerReference ) {
            element.add( StringUtils.wrapEventId( "#" ) );
        }

        // State and Time are added only when a state exists, and Time only for BUSY consumers, in
        // elapsed milliseconds. Any cells left out are filled later by padding.
        ConsumerState status = consumer.getCurrentState();
        if ( status != null ) {
            element.add( status.getWorkingState().toString() );
            if ( status.getWorkingState() == ConsumerState.WorkingState.BUSY )
                element.add( Long.toString( System.currentTimeMillis() - status.getStartTime() ) );
        }
        // Pads the row up to nine cells. A non-busy event consumer has 8 cells and gets one empty
        // Time cell; one with no state has 7 cells and gets two.
        addEmptyElements( element, DESCRIPTOR_ELEMENTS.length );
        result.addToRowSet( element.toArray() );
    }

    /**
     * A consumer whose component address resolves to no component is always shown; otherwise the
     * inherited sysadmin check on that component decides.
     */
    static boolean  checkSysadmin( ConsumerReference consumer, Moderator moderator, MFSession session ) {
        ComponentReference component = moderator.lookupComponent( consumer.getComponentAddress() );
        if ( component == null )
            return true;
        return checkSysadmin( session, component );
    }

    /**
     * Column names in the same order in which fillResult appends cells; the array length is also
     * the padding target.
     */
    private static final String     DESCRIPTOR_ELEMENTS[] = new String[] {
            "Node",
            "Component Type",
            "Component Name",
            "Consumer Name",
            "Mode",
            "Scope",
            "Event",
            "State",
            "Time" };
    public static RowMetaData   createResultDescriptor() {
        RowMetaData result = new RowMetaData();
        for ( String descriptorElement : DESCRIPTOR_ELEMENTS )
            addColumn( result, descriptorElement );
        return result;
    }

    /**
     * Pads only when the row is shorter than size. A row that is already full or longer gives a
     * difference of zero or less, so nothing is added.
     */
    private static void addEmptyElements( List<String> row, int size ) {
        int difference = size - row.size();
        for ( int i = 0; i < difference; i++ )
            row.add( "" );
    }

    @Override
    Definition createDefinition( DSLStatement dsl ) throws ParsingException {
        return new Definition( syntax, dsl );
    }

    /*---------------------------------------------------------------------------
        Operation definition nested class
     ----------------------------------------------------------------------------*/

    public static class Definition extends AbstractListEndpointsOperation.Definition {
        /**
         * True when the REQUEST keyword was given; it selects request consumers and turns off the
         * event-id filter.
         */
        private boolean  isRequest;
        /**
         * Null means no event-id filter.
         */
        private String   eventId;

        Definition( DSLStatementSyntax syntax, DSLStatement dsl ) throws
                                                                  ParsingException {
            super( NAME, syntax, dsl );
            this.isRequest = dsl.existsModifier( "REQUEST" );
            this.eventId = (dsl.existsParameter( "EventId" )) ? dsl.getParameter( "EventId" ).getValue() : null;
        }

        /**
         * Builds a Definition without parsing DSL, for callers such as addConsumers users that
         * supply the fields directly.
         */
        public Definition( boolean isRequest, String eventId, String nodeName, EventScope eventScope, boolean isAll ) {
            super( NAME, nodeName, eventScope, isAll );
            this.isRequest = isRequest;
            this.eventId = eventId;
        }

        public boolean  isRequest() { return isRequest; }

        public String   getEventId() { return eventId; }
    }
}
