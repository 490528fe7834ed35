/*
 * Defines the "list component accessors" command, which reports the accessor sessions open on one
 * component or on every component of a node. The constructor builds the grammar: an optional
 * component expression, the ACCESSORS keyword, an ALL flag and an at-node or at-domain target.
 * convertDslToSl turns a parsed statement into a Definition. invoke hands that Definition's node
 * name to an inherited invoke overload. invokeLocal then picks the sessions, sorts them, skips
 * system accessors unless "all" applies, and writes one eight-column row per session.
 */
package com.alvitra.runtime.mf.operation.moderator;

import com.alvitra.lib.dispatcher.ConsumerState;
import com.alvitra.runtime.mf.operation.AtNodeOrAtDomainModifier;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.moderator.AccessorSessionReference;
import com.alvitra.sef.moderator.ComponentReference;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.sef.moderator.ModeratorUtils;
import com.alvitra.slex.AbstractMFSession;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.OperationTag;
import com.alvitra.slex.lang.SyntaxHint;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.modifier.Subject;
import com.alvitra.slex.lang.parameter.ExpressionParameter;

import java.util.Collections;
import java.util.List;

public class ListComponentAccessorsOperation extends AbstractNodeOperation {
    public static final String NAME = "list component accessors";

    public ListComponentAccessorsOperation() {
        // Runs before every syntax.* call below, since each of them configures the inherited
        // syntax field.
        createDSLSyntax( NAME );

        syntax.setAction( "LIST" );

        // The exclusion value keeps the keyword ACCESSORS from being read as the optional
        // Component expression. So "list component accessors" parses with no component, and "list
        // component TSPACE.Test accessors" sets it to TSPACE.Test.
        syntax.setSubject( new Subject("COMPONENT")
                .addParameter( new ExpressionParameter( "Component" )
                        .setRequired( false )
                        .addExclusionValue("ACCESSORS")));

        syntax.addModifier( new Modifier( "ACCESSORS" )
                                .setIncludeToDefinition( true )
                                .setSyntaxHint( SyntaxHint.SPACE ));
        // ALL may also be written as "*"; convertDslToSl only checks that it is present and stores
        // that as Definition.isAll.
        syntax.addModifier( new Modifier( "ALL", false ).setAlias( "*" ).setSyntaxHintSpace() );
        // Supplies the "at node <Node>" and "at domain" target from the syntax description;
        // convertDslToSl reads it back through getNodeName.
        syntax.addModifier( new AtNodeOrAtDomainModifier() );

        syntax.setDescription(

                "Displays the resource Accessors currently opened into this component from other participants\n" +
                "(e.g client applications, Triggers, Actors, Function or Services).\n" +
                "This command allows users to see who is accessing the component.\n" +
                "It may be used in combination with other commands to discover resource usage patterns.\n" );

        syntax.setSyntaxDescription(

                "Optional parameters:\n\n" +
                "   <Component>    - Returns a list of component accessors opened into the specified component.\n" +
                "                    This parameter must have the following format: <ComponentType>.<ComponentName>.\n" +
                "   all            - Returns a list of all (system and non-system) component accessors.\n" +
                "   at node <Node> - Returns a list of component accessors in the specified node.\n" +
                "   at domain      - Returns a list of component accessors in the sysplex." );

        syntax.setExamples(

                "list component accessors\n" +
                "list component accessors at node TestNode\n" +
                "list component accessors at domain\n" +
                "list component accessors all\n" +
                "list component accessors all at node TestNode\n" +
                "list component TSPACE.Test accessors\n" +
                "list component TSPACE.Test accessors at domain" );

        syntax.addTag( OperationTag.accessor );
    }

    @Override
    public SLStatement  convertDslToSl( DSLStatement dsl ) throws
                                                          ParsingException
    {
        // A missing Component parameter becomes null, which makes invokeLocal list the accessors
        // of the whole node instead of a single component.
        return new Definition( getNodeName( dsl ),
                               (dsl.existsParameter( "Component" )) ? dsl.getParameter( "Component" ).getValue() : null,
                               dsl.existsModifier( "ALL" ) );
    }

    @Override
    public SLResponse   invoke( SLStatement statement, MFSession session, long timeout ) throws Exception {
        // The cast assumes the statement came from convertDslToSl; any other SLStatement type
        // fails with a ClassCastException.
        return invoke( ((Definition)statement).nodeName, statement, session, timeout, true, false );
    }

    @Override
    public SLResponse   invokeLocal( FabricNodeReference node, SLStatement statement, AbstractMFSession session, long timeout ) throws Exception {
        List<AccessorSessionReference>  sessions = null;
        Definition definition = (Definition) statement;
        if ( definition.componentName != null ) {
            // An unknown component name aborts the whole call with an exception rather than
            // returning an empty row set.
            ComponentReference component = callable.getModerator().getFabricNode().lookupComponent( definition.componentName );
            if ( component == null )
                throw new Exception( "Component not found." );
            sessions = component.getAccessorSessions( EventScope.INHERITED );
        }
        else {
            sessions = node.getAccessorSessions( EventScope.INHERITED );
        }
        // Sorts the returned list in place by the natural order of AccessorSessionReference, so
        // rows come out in that order.
        Collections.sort( sessions );


        RowSet  result = new RowSet( createResultDescriptor() );
        for ( AccessorSessionReference consumer : sessions ) {

            // Unless the inherited isAll check passes for the flag and session, accessors whose
            // accessor component is a system component are skipped. For example, plain "list
            // component accessors" hides them, while "... all" keeps them.
            if ( !isAll( ((Definition)statement).isAll, session ) &&
                    isSystemComponent( consumer.getAccessorComponentName() ) )
                continue;

            // A null state leaves both State and Time empty. Time is filled only for BUSY
            // sessions, as elapsed milliseconds: a session that started 1500 ms ago shows "1500".
            // The Component value is taken from the session name by two extraction steps.
            ConsumerState   status = consumer.getCurrentState();
            result.addToRowSet( new Object[] {
                    node.getName(),
                    ModeratorUtils.extractComponentName( ModeratorUtils.extractComponentNameFromConsumerName( consumer.getName() )),
                    consumer.getSessionName(),
                    consumer.getAccessorComponentName(),
                    consumer.getAccessorName(),
                    consumer.getEventScope(),
                    (status != null) ? status.getWorkingState().name() : "",
                    (status != null && status.getWorkingState() == ConsumerState.WorkingState.BUSY) ?
                            Long.toString( System.currentTimeMillis() - status.getStartTime()) : ""
            } );
        }

        return new SLResponse( result );
    }

    /**
     * Eight columns, whose order must match the Object[] built in invokeLocal.
     */
    private static RowMetaData  createResultDescriptor() {
        RowMetaData result = new RowMetaData();
        addColumn( result, "Node" );
        addColumn( result, "Component" );
        addColumn( result, "Session" );
        addColumn( result, "Accessor Component" );
        addColumn( result, "Accessor" );
        addColumn( result, "Scope" );
        addColumn( result, "State" );
        addColumn( result, "Time" );
        return result;
    }

/*---------------------------------------------------------------------------
    Operation definition nested class
 ----------------------------------------------------------------------------*/

    public static class Definition extends AbstractNodeOperation.Definition {
        /**
         * Null means no component was named, so the listing covers every accessor session on the
         * node.
         */
        private String      componentName;
        /**
         * Set from the presence of the ALL modifier; it is passed to the inherited isAll check
         * together with the session.
         */
        private boolean     isAll;

        public Definition( String nodeName, String componentName, boolean isAll ) {
            // Stores NAME as the statement name and the target node for routing; the two remaining
            // fields are specific to this command.
            super( NAME, nodeName );
            this.componentName = componentName;
            this.isAll = isAll;
        }

        public String getComponentName() {
            return componentName;
        }

        public boolean  isAll() {
            return isAll;
        }
    }

}
