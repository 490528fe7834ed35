/*
 * Implements "list components" by overriding hooks of AbstractListEndpointsOperation: it supplies
 * the endpoint word "component", an optional "for <Owner>" modifier, and help and example text for
 * that modifier. invokeLocal fetches the components for the Definition's event scope and passes
 * them to the public static addComponents. addComponents sorts them and adds one nine-column row
 * per component that passes the system, sysadmin and owner filters. Definition adds the owner
 * filter to the inherited node, scope and all flag, and it can be built from parsed DSL or
 * directly.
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
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

import java.util.Collections;
import java.util.List;

public class ListComponentsOperation extends AbstractListEndpointsOperation {
    public static final String NAME = "list components";

    public ListComponentsOperation() {
        super( NAME );
    }

    @Override
    String  getEndpointName() {
        return "component";
    }

    @Override
    void addForModifier() {
        // The Owner identifier captured here is read back in the DSL-based Definition constructor;
        // without FOR, the owner filter stays null.
        syntax.addModifier( new Modifier( "FOR", false )
                .addParameter( new IdentifierParameter( "Owner" ) )
                .setSyntaxHintSpace() );
    }

    @Override
    String  getForDescription( String endpointsName ) {
        // The leading newline makes this text start on its own line when it is appended to the
        // syntax description.
        return "\n   for <Owner>        - Returns a list of " + endpointsName + " owned by the specified user or group.";
    }

    @Override
    String  getForExamples( String name ) {
        return "\n" + name + " for User1\n";
    }

    @Override
    public SLResponse invokeLocal( FabricNodeReference node, SLStatement statement, AbstractMFSession session, long timeout ) throws Exception {
        Definition definition = (Definition) statement;

        RowSet  result = new RowSet( createResultDescriptor() );

        // The event scope and all flag are inherited Definition fields; the owner is this
        // command's own filter.
        addComponents( session, getComponents( definition.eventScope ), definition.isAll, definition.owner, result );

        return new SLResponse( result );
    }

    /**
     * Sorts the caller's list in place before emitting rows, so callers must pass a mutable list.
     * Static and public, so other code can fill a row set that matches createResultDescriptor.
     */
    public static void  addComponents( MFSession session, List<ComponentReference> components, boolean isAll, String owner, RowSet result ) throws 
                                                                                                                                             Exception {
        Collections.sort( components );

        for ( ComponentReference component : components ) {
            // Null when the component has no security context; that null goes into both the
            // sysadmin check and the owner filter.
            final String owner2 = component.getSecurityContext() != null ? component.getSecurityContext().getOwnerName() : null;
            // The first three tokens become the Node, Type and Name columns; the Name token also
            // decides, together with the model, whether this is a system component.
            List<String>   nameTokens = ModeratorUtils.splitComponentFullName( component.getName() );
            if ( isAll( isAll, session ) ||
                    !isSystemComponent( component.getModel(), nameTokens.get( 2 ) ) ) {  // exclude system components
                // A row is added only when both the inherited sysadmin check for the component's
                // owner and the optional owner filter accept it.
                if ( checkSysadmin( session, owner2 ) && checkOwner( owner, owner2 ) )
                    result.addToRowSet( createRow( nameTokens, component ) );
            }
        }
    }

    /**
     * A null filter accepts every component. Otherwise matching ignores case, so "user1" matches
     * owner "User1". A component with no owner never matches a non-null filter, because
     * equalsIgnoreCase(null) returns false.
     */
    private static boolean  checkOwner( String owner, String owner2 ) {
        if ( owner == null )
            return true;
        return owner.equalsIgnoreCase( owner2 );
    }

    /**
     * Unlike the filter, which uses null for a missing owner, the Owner cell shows an empty string
     * when there is no security context.
     */
    private static Object[] createRow( List<String> nameTokens, ComponentReference component ) {
        return new Object[] {
                nameTokens.get( 0 ),
                nameTokens.get( 1 ),
                nameTokens.get( 2 ),
                skipNull( component.getDescription() ),
                component.getModel().toString(),
                component.getEventScope(),
                (component.getSecurityContext() != null) ? component.getSecurityContext().getOwnerName() : "",
                component.getAddress(),
                getCreationTime( component )
        };
    }

    /**
     * Nine columns in the same order as the array built by createRow.
     */
    public static RowMetaData   createResultDescriptor() {
        RowMetaData result = new RowMetaData();
        addColumn( result, "Node" );
        addColumn( result, "Type" );
        addColumn( result, "Name" );
        addColumn( result, "Description" );
        addColumn( result, "Model" );
        addColumn( result, "Scope" );
        addColumn( result, "Owner" );
        addColumn( result, "Address" );
        addColumn( result, "Created On" );
        return result;
    }

    @Override
    Definition createDefinition( DSLStatement dsl ) throws ParsingException {
        return new Definition( syntax, dsl);
    }

    public static class Definition extends AbstractListEndpointsOperation.Definition {
        /**
         * Null means no owner filter, so every component passing the other checks is listed.
         */
        private String   owner;

        Definition( DSLStatementSyntax syntax, DSLStatement dsl ) throws
                                                                ParsingException {
            super( NAME, syntax, dsl );
            this.owner = (dsl.existsParameter( "Owner" )) ? dsl.getParameter( "Owner" ).getValue() : null;
        }

        /**
         * Builds a Definition without parsing DSL, for callers that already know the owner, node,
         * scope and all flag.
         */
        public Definition(String owner, String nodeName, EventScope eventScope, boolean isAll) {
            super( NAME, nodeName, eventScope, isAll );
            this.owner = owner;
        }

        public String   getOwner() { return owner; }

    }

}
